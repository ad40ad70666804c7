/*
 * Times the start from the logo. The title (action 1) must appear no sooner than 2000 ms, with its
 * music played once, and the main menu then shows "New game" first and "Exit" fifth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoThenTitleWithMusicThenMenu()
    {
        long started = System.currentTimeMillis();
        Play.toLogo();
        assertEquals( 0, ChaseMIDlet.menuscreen.action );
        Play.await( "the title", () -> ChaseMIDlet.menuscreen.action == 1 );
        assertTrue( System.currentTimeMillis() - started >= 2000 );
        assertEquals( 1, ChaseMIDlet.savagecanvas.sounds[ ChaseMIDlet.menuscreen.hTitleMusic ].timesPlayed );
        Play.await( "the main menu", () -> Front.paintAction == 2 );
        assertEquals( "New game", Front.menu_items[ 0 ][ 0 ] );
        assertEquals( "Exit", Front.menu_items[ 0 ][ 4 ] );
    }
}
