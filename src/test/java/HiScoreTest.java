/*
 * Enters 250000 at level 2 with initials ZZ and checks the new top row above the default rows. It
 * waits for all four rows, then blanks row 0 in memory and reloads the table to show that the
 * entry was stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HiScoreTest
{
    @Test
    public void aBeatenEntryAsksForInitialsAndTheTableIsStored()
    {
        Play.toLogo();
        ChaseMIDlet.curScore = 250000;
        ChaseMIDlet.scoreLevel = 2;
        Play.answerInitials( "ZZ" );
        Front menu = ChaseMIDlet.menuscreen;
        Play.await( "the table", () -> Front.paintAction == 6 );
        assertArrayEquals( new String[] { "ZZ", "AAA", "B B", "C C" }, ChaseMIDlet.hiScoreNames );
        assertArrayEquals( new int[] { 250000, 0, 0, 0 }, ChaseMIDlet.hiScores );
        assertArrayEquals( new int[] { 2, 0, 0, 0 }, ChaseMIDlet.hiScoreLevels );
        Play.await( "the four rows", () -> menu.anim_stage == 3 );
        Play.press( Play.SELECT );
        Play.await( "the menu", () -> Front.paintAction == 2 );
        ChaseMIDlet.hiScores[ 0 ] = 0;
        ChaseMIDlet.hiScoreNames[ 0 ] = "";
        // loadHiScores must restore the row that was blanked just above.
        menu.loadHiScores();
        assertEquals( 250000, ChaseMIDlet.hiScores[ 0 ] );
        assertEquals( "ZZ", ChaseMIDlet.hiScoreNames[ 0 ] );
    }
}
