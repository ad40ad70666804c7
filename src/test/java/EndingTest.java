/*
 * Sets the saved stage, user_vars slot 7, to 4 while the logo shows, so the menu opens as menu 4.
 * The test first loses the fifth stage on time, which keeps the saved stage. It then wins the
 * stage with a cheat, after which the ending picture shows, the saved stage and its stored copy
 * return to 0, and the score reaches the initials box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest
{
    @Test
    public void winningTheFifthStageShowsTheEndingAndResetsTheSavedStage()
    {
        Play.toLogo();
        ChaseMIDlet.user_vars[ 7 ] = 4;
        Play.await( "the menu", () -> Front.paintAction == 2 );
        assertEquals( 4, ChaseMIDlet.menuscreen.cur_menu );
        // time up on the fifth stage: no ending, the stage stays saved for Continue
        Game lost = Play.race();
        lost.timerh = lost.timerl = 0;
        // The wait also ends if slot 7 drops to 0, so a wrong reset fails at the assert below
        // rather than timing out.
        Play.await( "the menu", () -> Front.paintAction == 2 || ChaseMIDlet.user_vars[ 7 ] == 0 );
        assertEquals( 4, ChaseMIDlet.user_vars[ 7 ] );
        Game g = Play.race();
        assertEquals( 4, g.level );
        Play.cheat( '6', '3', '9', '8' );
        Play.await( "the stage complete", () -> Front.paintAction == 4 );
        assertEquals( 5, ChaseMIDlet.menuscreen.stage );
        Play.press( Play.SELECT );
        Play.await( "the score", () -> ChaseMIDlet.menuscreen.bShowScore );
        Play.press( Play.SELECT );
        Front front = ChaseMIDlet.menuscreen;
        Play.await( "the ending", () -> front.bkSpr != null && front.bkSpr.nHeight == 160 );
        assertEquals( 0, ChaseMIDlet.user_vars[ 7 ] );
        int[] stored = new int[ 11 ];
        front.loadPrefs( "Prefs", stored );
        assertEquals( 0, stored[ 7 ] );
        Play.press( Play.SELECT );
        Play.await( "the initials box", () -> front.textBox != null );
        assertTrue( ChaseMIDlet.curScore >= 500000 );
    }
}
