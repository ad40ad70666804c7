/*
 * Zeroes both timer fields once the car is moving, which brings on time up (action 254 or more)
 * with one play of its sound. The car then slows to zero and the menu returns, with gamestate 0
 * and the game screen dropped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TimeUpTest
{
    @Test
    public void theCarStopsAndTheMenuComesBack()
    {
        Play.start();
        Game g = Play.race();
        ChaseMIDlet.savagecanvas.keyPressed( Play.UP );
        Play.await( "speed", () -> g.track_inc > 3000 );
        g.timerh = 0;
        g.timerl = 0;
        Play.await( "time up", () -> g.action >= 254 );
        assertEquals( 1, ChaseMIDlet.savagecanvas.sounds[ g.hTimeUpSnd ].timesPlayed );
        Play.await( "the car to stop", () -> g.track_inc == 0 );
        Play.await( "the menu", () -> Front.paintAction == 2 );
        assertEquals( 0, g.gamestate );
        assertNull( ChaseMIDlet.gamescreen );
    }
}
