/*
 * Ends the first stage with the key sequence 6, 3, 9, 8, then checks the stage-complete screen
 * (paintAction 4) with its score and text. Two SELECT presses then pass through the score to the
 * next briefing (paintAction 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageCompleteTest
{
    @Test
    public void bonusAndStageTextThenTheNextBriefing()
    {
        Play.start();
        Play.race();
        Play.cheat( '6', '3', '9', '8' );
        Play.await( "the stage complete", () -> Front.paintAction == 4 );
        Front front = ChaseMIDlet.menuscreen;
        assertEquals( 1, front.stage );
        assertEquals( 100000, ChaseMIDlet.curScore );
        // Passing suspect_text as the message shows the actual text if the check fails.
        assertTrue( front.suspect_text, front.suspect_text.startsWith( "The robber is behind bars." ) );
        Play.press( Play.SELECT );
        Play.await( "the score", () -> front.bShowScore );
        Play.press( Play.SELECT );
        Play.await( "the next briefing", () -> Front.paintAction == 3 );
        assertTrue( ChaseMIDlet.menuscreen.suspect_text.startsWith( "Suspect two:" ) );
    }
}
