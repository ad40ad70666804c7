import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivingRulesTest
{
    @Test
    public void keysClockTurboAndAutoAccelerate()
    {
        Play.start();
        Game g = Play.race();
        SavageCanvas_NOKIAUI canvas = ChaseMIDlet.savagecanvas;

        // a press clears the opposite direction; the hard keys drive too
        canvas.keyPressed( Play.UP );
        canvas.keyPressed( Play.DOWN );
        // dir bits: 1 left, 2 right, 4 up, 8 down; a press of DOWN drops a held UP.
        assertEquals( 8, g.dir );
        canvas.keyReleased( Play.DOWN );
        canvas.keyPressed( '2' );
        canvas.keyPressed( '4' );
        // '2' accelerates and '4' steers left, like UP and LEFT.
        assertEquals( 4 | 1, g.dir );
        canvas.keyPressed( '6' );
        assertEquals( 4 | 2, g.dir );
        canvas.keyReleased( '6' );
        canvas.keyReleased( '2' );
        assertEquals( 0, g.dir );

        // the clock: units count down, then the tens
        g.timerh = 1;
        g.timerl = 0;
        Play.await( "the tens", () -> g.timerh == 0 );
        assertEquals( 9, g.timerl );

        // a turbo run is not restarted while it lasts
        canvas.keyPressed( Play.UP );
        Play.press( Play.SELECT );
        Play.await( "the turbo run", () -> g.nTurbo < 98 );
        Play.press( Play.SELECT );
        // A second SELECT during the run does not reset nTurbo to 100.
        assertTrue( g.nTurbo < 98 );
        // Only a turbo takes track_inc past 16384.
        Play.await( "more than full speed", () -> g.track_inc > 16384 );

        // auto-accelerate: a released accelerate key stays held
        ChaseMIDlet.user_vars[ 8 ] = 1;
        canvas.keyReleased( Play.UP );
        // With auto-accelerate on, releasing UP keeps 4, and a released DOWN keeps 8.
        assertEquals( 4, g.dir );
        canvas.keyPressed( Play.DOWN );
        canvas.keyReleased( Play.DOWN );
        assertEquals( 8, g.dir );
        Play.await( "a stop", () -> g.track_inc == 0 );
        // Off again, a release clears the direction.
        ChaseMIDlet.user_vars[ 8 ] = 0;
        canvas.keyPressed( Play.UP );
        canvas.keyReleased( Play.UP );
        assertEquals( 0, g.dir );
    }
}
