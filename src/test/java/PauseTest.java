/*
 * Checks that frames stop in two cases: while another screen covers the menu, and while the race
 * is paused through the emulator's pauseApp. Each time, a value that otherwise keeps changing is
 * sampled 300 ms apart and must stay put. It must change again once the canvas is shown or the app
 * is started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
    @Test
    public void framesStopWhilePausedOrHiddenAndGoOnAfter() throws Exception
    {
        Play.start();
        Front menu = ChaseMIDlet.menuscreen;
        ChaseMIDlet.display.setCurrent( new Form( "other" ) );
        Play.await( "the canvas hidden", () -> ChaseMIDlet.savagecanvas.bAppPaused );
        Play.sleep( 200 ); // the frame under way when it was hidden ends
        int colour = menu.selection_colour;
        Play.sleep( 300 );
        assertEquals( colour, menu.selection_colour );
        ChaseMIDlet.display.setCurrent( ChaseMIDlet.savagecanvas );
        Play.await( "the menu going on", () -> menu.selection_colour != colour );

        Game g = Play.race();
        ChaseMIDlet.savagecanvas.keyPressed( Play.UP );
        Play.await( "speed", () -> g.track_inc > 2000 );
        MIDletBridge.getMIDletAccess().pauseApp();
        Play.sleep( 200 );
        // Weights section by 64 * 64 and stripe by 64, adds the offset, and compares the result as
        // one position.
        int place = g.pCurSection * 64 * 64 + g.track_stripe * 64 + g.track_offset;
        Play.sleep( 300 );
        assertEquals( place, g.pCurSection * 64 * 64 + g.track_stripe * 64 + g.track_offset );
        MIDletBridge.getMIDletAccess().startApp();
        // The 300 ms give the resumed race time to move the car.
        Play.sleep( 300 );
        assertNotEquals( place, g.pCurSection * 64 * 64 + g.track_stripe * 64 + g.track_offset );
    }
}
