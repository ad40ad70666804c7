/*
 * Switches three options in menu 3 off and one back on, then starts a game and reads the eleven
 * stored prefs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void togglesAreKeptInPrefsWhenTheMenuIsLeft()
    {
        Play.start();
        Front menu = ChaseMIDlet.menuscreen;
        Play.choose( 1 );
        assertEquals( 3, menu.cur_menu );
        Play.choose( 0 );
        Play.choose( 1 );
        Play.choose( 2 );
        assertEquals( 0, ChaseMIDlet.user_vars[ 6 ] );
        assertEquals( 0, ChaseMIDlet.user_vars[ 10 ] );
        assertEquals( 0, ChaseMIDlet.user_vars[ 9 ] );
        Play.choose( 1 );
        assertEquals( 1, ChaseMIDlet.user_vars[ 10 ] );
        Play.choose( 3 );
        Play.choose( 0 );
        Play.await( "the briefing", () -> Front.paintAction == 3 );
        int[] stored = new int[ 11 ];
        menu.loadPrefs( "Prefs", stored );
        // The first six slots hold the key codes UP, DOWN, LEFT, RIGHT, SOFT_RIGHT and SELECT, and
        // slots 6, 9 and 10 hold the toggles as left.
        assertArrayEquals( new int[] { -1, -2, -3, -4, -7, -5, 0, 0, 0, 0, 1 }, stored );
    }
}
