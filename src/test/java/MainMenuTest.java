/*
 * Up from entry 0 wraps to the last entry, 4, and Down wraps back to 0. The right soft key leaves
 * menu 1 for menu 0 with entry 3 selected, the entry that opened it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void movesWrapsTakesAndSoftKeyTakesTheLastEntry()
    {
        Play.start();
        Front menu = ChaseMIDlet.menuscreen;
        Play.menuKey( Play.UP );
        assertEquals( 4, menu.cur_selection );
        Play.menuKey( Play.DOWN );
        assertEquals( 0, menu.cur_selection );
        Play.choose( 3 );
        assertEquals( 1, menu.cur_menu );
        Play.menuKey( Play.SOFT_RIGHT );
        assertEquals( 0, menu.cur_menu );
        assertEquals( 3, menu.cur_selection );
    }
}
