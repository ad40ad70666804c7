/*
 * Accelerates, steers to full lock and back, spends a turbo so two remain, and brakes to a stop.
 * The test then moves the suspect into sight, sets its damage to 60, and rams it with Play.chase
 * until gamestate is 2 and the stage complete screen shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest
{
    @Test
    public void driveSteerTurboThenSightAndRamTheSuspectToWin()
    {
        Play.start();
        Game g = Play.race();
        SavageCanvas_NOKIAUI canvas = ChaseMIDlet.savagecanvas;
        assertTrue( g.otherCarObj.track_section >= 0 );
        canvas.keyPressed( Play.UP );
        Play.await( "speed", () -> g.track_inc > 4000 );
        canvas.keyPressed( Play.LEFT );
        Play.await( "full lock", () -> g.steering == 256 );
        canvas.keyReleased( Play.LEFT );
        Play.await( "the wheel back", () -> g.steering == 0 );
        Play.press( Play.SELECT );
        assertEquals( 100, g.nTurbo );
        Play.await( "the turbo spent", () -> g.nTurbos == 2 );
        // The clock must have dropped below 69 by the time the turbo is spent.
        assertTrue( g.timerh * 10 + g.timerl < 69 );
        assertTrue( g.pCurSection > 0 );
        canvas.keyPressed( Play.DOWN );
        Play.await( "the brake", () -> g.track_inc == 0 );
        canvas.keyPressed( Play.UP );
        Play.await( "speed", () -> g.track_inc > 9000 );

        g.enemyDistance = ( 1 << 15 ) + 1;
        Play.await( "the suspect", () -> g.bSighted );
        // The suspect must be sighted while at least 59 remain on the clock.
        assertTrue( g.timerh * 10 + g.timerl >= 59 );
        g.enemyObj.damage = 60;
        Play.chase( g, () -> g.gamestate == 2 );
        assertTrue( g.enemyObj.damage >= 64 );
        Play.await( "the stage complete", () -> Front.paintAction == 4 );
        // Winning the first stage leaves scoreLevel at 1.
        assertEquals( 1, ChaseMIDlet.scoreLevel );
    }
}
