import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ForkRulesTest
{
    /** Holds the car left (side 1) or right (side -1) of the middle until the section is reached. */
    static void keepSideUntil( Game g, int side, int section )
    {
        Play.await( "section " + section, () -> {
            if ( !g.bSpin )
                g.offset_x = side * 30 - g.curSeparation - g.route_offset;
            // pCurSection is a byte offset into 11-byte sections: section 7 is 77.
            return g.pCurSection == section * 11;
        } );
    }

    @Test
    public void theSignShowsBeforeTheForkAndBothSidesLeadOn()
    {
        Play.start();
        Game g = Play.race();
        int closure = Game.closureRate;
        // Infinite time, so the long drive cannot run out of time.
        Play.cheat( '8', '4', '6', '3' );
        ChaseMIDlet.savagecanvas.keyPressed( Play.UP );
        // stage 1: the sign on section 7, the fork on 8 and 9; the suspect's side (left) leads to
        // 10..12, the other to 13..15; both go on to 16
        keepSideUntil( g, 1, 7 );
        Play.await( "the route sign", () -> g.bFork );
        keepSideUntil( g, 1, 9 );
        assertFalse( g.bFork );
        keepSideUntil( g, 1, 10 );
        keepSideUntil( g, 1, 16 );
        // The suspect's side leaves closureRate unchanged.
        assertEquals( closure, Game.closureRate );

        keepSideUntil( g, -1, 9 );
        int sky = g.bgSpr.x;
        keepSideUntil( g, -1, 13 );
        // the fork runs straight, so the sky keeps still on this side too
        assertEquals( sky, g.bgSpr.x );
        // The other side costs 100.
        assertEquals( closure - 100, Game.closureRate );
        keepSideUntil( g, -1, 16 );

        // the penalty ends with the race: save and quit, then a new game (entry 1 of menu 4)
        Play.press( Play.SOFT_RIGHT );
        Play.await( "the menu", () -> Front.paintAction == 2 );
        Play.race( 1 );
        // A new game sets closureRate to 284 whatever penalty came before.
        assertEquals( 284, Game.closureRate );
    }
}
