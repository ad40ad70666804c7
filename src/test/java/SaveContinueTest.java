/*
 * Drives a race to its third section (pCurSection 2 * 11), then leaves to the menu with SELECT and
 * SOFT_RIGHT. user_vars[7] is 0x80 and the menu is 4 until the next race resumes, which clears the
 * flag and restores the section, the turbo count and the timer, each to within 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest
{
    @Test
    public void theSavedRaceIsResumedFromTheMenu()
    {
        Play.start();
        Game saved = Play.race();
        ChaseMIDlet.savagecanvas.keyPressed( Play.UP );
        Play.await( "the third section", () -> saved.pCurSection == 2 * 11 );
        Play.press( Play.SELECT );
        Play.press( Play.SOFT_RIGHT );
        Play.await( "the menu", () -> Front.paintAction == 2 );
        assertEquals( 4, ChaseMIDlet.menuscreen.cur_menu );
        assertEquals( 0x80, ChaseMIDlet.user_vars[ 7 ] );

        Game resumed = Play.race();
        assertEquals( 0, resumed.level );
        assertEquals( 0, ChaseMIDlet.user_vars[ 7 ] );
        assertEquals( saved.pCurSection, resumed.pCurSection );
        assertEquals( saved.nTurbo - 1, resumed.nTurbo, 1 );
        assertTrue( resumed.track_inc > 0 );
        assertEquals( saved.timerh * 10 + saved.timerl, resumed.timerh * 10 + resumed.timerl, 1 );
    }
}
