/*
 * Enters two cheat codes during a race through Play.cheat, which releases '*' and then each digit.
 * It checks infinite time and arcade mode, then checks that the instructions opened from the menu
 * begin with an arcade line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest
{
    @Test
    public void infiniteTimeAndArcadeModeWithItsInstructions()
    {
        Play.start();
        Game g = Play.race();
        Play.cheat( '8', '4', '6', '3' );
        assertTrue( g.bInfiniteTime );
        Play.sleep( 1500 );
        // The clock is held as tens in timerh and units in timerl, so 6 * 10 + 9 = 69 after 1.5 s
        // means it has not moved.
        assertEquals( 69, g.timerh * 10 + g.timerl );
        int gaugeY = g.damageSpr.y;
        Play.cheat( '1', '9', '8', '8' );
        assertTrue( g.bArcadeMode && ChaseMIDlet.bArcadeMode );
        // Arcade mode raises the damage gauge by 12 pixels.
        assertEquals( gaugeY - 12, g.damageSpr.y );

        Play.press( Play.SOFT_RIGHT );
        Play.await( "the menu", () -> Front.paintAction == 2 );
        Play.choose( 4 );
        Play.choose( 0 );
        Play.await( "the instructions", () -> Front.paintAction == 7 );
        assertEquals( "Arcade mode!", ChaseMIDlet.menuscreen.szLines[ 0 ] );
    }
}
