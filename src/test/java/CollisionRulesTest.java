/*
 * Parks the other car just ahead in the player's lane so a hit must follow. The test then checks
 * the collision sound, the loss of speed, the sideways bump and the vibration. It next drives
 * under turbo into a roadside object and checks that the spin leaves the car stopped in the middle
 * of the road.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class CollisionRulesTest
{
    @Test
    public void hittingTrafficSlowsShakesAndVibratesAndARoadsideObjectSpins()
    {
        Play.start();
        Game g = Play.race();
        ChaseMIDlet.savagecanvas.keyPressed( Play.UP );
        Play.await( "speed", () -> g.track_inc > 6000 && g.track_stripe < 3 );
        int speed = g.track_inc;
        road_obj car = g.otherCarObj;
        // With its speeds zeroed, the car is put one segment ahead of the player on the same
        // section. Its lateral target is 8 minus the player's summed offset, and horz_offset holds
        // that value shifted left by 8.
        car.aicounter = 1000;
        car.speed = car.cur_speed = 0;
        car.target_x = 8 - ( g.offset_x + g.curSeparation + g.route_offset );
        car.horz_offset = car.target_x << 8;
        car.distance = 0;
        car.track_offset = g.track_offset;
        car.track_segment = g.track_stripe + 1;
        car.track_section = g.pCurSection;
        Play.await( "the hit", () -> DeviceControl.vibrating );
        assertEquals( 1, ChaseMIDlet.savagecanvas.sounds[ g.hCollisionSnd ].timesPlayed );
        // The hit must cost more than 1000 of the speed measured before it.
        assertTrue( g.track_inc < speed - 1000 );
        assertTrue( g.horz_bump > 0 );
        Play.await( "the vibration to stop", () -> !DeviceControl.vibrating );

        // a roadside object hit at speed spins the car back to the middle of the road
        Play.press( Play.SELECT );
        Play.await( "turbo speed", () -> g.track_inc > 12000 );
        Play.await( "a spin", () -> {
            // Each poll forces the player's summed lateral position past the first slice's width
            // plus the object offset, out on the roadside, until a spin starts.
            g.offset_x = -( g.slices_a[ 0 ].nWidth + Game.object_offset[ 0 ] ) - g.curSeparation - g.route_offset;
            return g.bSpin;
        } );
        Play.await( "the spin to end", () -> !g.bSpin );
        assertEquals( 0, g.track_inc );
        // After the spin, the summed offset offset_x + curSeparation + route_offset is back at 0,
        // with the speed also at 0.
        assertEquals( 0, g.offset_x + g.curSeparation + g.route_offset );
    }
}
