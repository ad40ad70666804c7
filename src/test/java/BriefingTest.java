/*
 * Starts a new game from the main menu and checks the briefing: the suspect text, one play of
 * sound 0, the car shown in growing steps, then two Select presses that lead to the race on level
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BriefingTest
{
    @Test
    public void radioCallTextAndCarRevealThenTwoKeysStartTheRace()
    {
        Play.start();
        Play.choose( 0 );
        Play.await( "the briefing", () -> Front.paintAction == 3 );
        Front menu = ChaseMIDlet.menuscreen;
        assertTrue( menu.suspect_text, menu.suspect_text.startsWith( "Suspect one:" ) );
        assertEquals( 1, ChaseMIDlet.savagecanvas.sounds[ 0 ].timesPlayed );
        Play.await( "the car to show", () -> menu.clip_height > 2 && menu.text_offset > -100 );
        Play.press( Play.SELECT );
        // After the first Select the test waits until clip_height equals the sprite's full height,
        // which must be 30.
        Play.await( "the whole car", () -> menu.clip_height == menu.enemySpr.nHeight );
        assertEquals( 30, menu.clip_height );
        Play.press( Play.SELECT );
        Play.await( "the race", () -> ChaseMIDlet.gamescreen != null && ChaseMIDlet.gamescreen.paintAction == 1 );
        assertEquals( 0, ChaseMIDlet.gamescreen.level );
    }
}
