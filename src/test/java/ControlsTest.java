import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ControlsTest
{
    @Test
    public void autoAccelerateAndARedefinedKeyAreKeptInPrefs()
    {
        Play.start();
        Front menu = ChaseMIDlet.menuscreen;
        Play.choose( 3 );
        Play.choose( 1 );
        assertEquals( 2, menu.cur_menu );
        Play.choose( 0 );
        assertEquals( 1, ChaseMIDlet.user_vars[ 8 ] );
        Play.menuKey( Play.DOWN );
        Play.press( Play.SELECT );
        Play.await( "the press-a-key prompt", () -> Front.paintAction == 5 );
        Play.press( '0' );
        Play.await( "the controls menu", () -> Front.paintAction == 2 );
        assertEquals( '0', ChaseMIDlet.user_vars[ 0 ] );
        Play.menuKey( Play.SOFT_RIGHT );
        assertEquals( 1, menu.cur_menu );
        Play.menuKey( Play.SOFT_RIGHT );
        Play.choose( 0 );
        Play.await( "the briefing", () -> Front.paintAction == 3 );
        int[] stored = new int[ 11 ];
        menu.loadPrefs( "Prefs", stored );
        assertEquals( '0', stored[ 0 ] );
        assertEquals( 1, stored[ 8 ] );
    }
}
