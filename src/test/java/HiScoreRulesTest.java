/*
 * Fills a four-row score table directly, then enters a score of 300 at level 5 with empty
 * initials.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class HiScoreRulesTest
{
    @Test
    public void anEqualScoreRanksBelowLowerEntriesShiftAndNoInitialsAreDots()
    {
        Play.toLogo();
        System.arraycopy( new int[] { 400, 300, 200, 100 }, 0, ChaseMIDlet.hiScores, 0, 4 );
        System.arraycopy( new int[] { 4, 3, 2, 1 }, 0, ChaseMIDlet.hiScoreLevels, 0, 4 );
        System.arraycopy( new String[] { "A", "B", "C", "D" }, 0, ChaseMIDlet.hiScoreNames, 0, 4 );
        ChaseMIDlet.scoreLevel = 5;
        ChaseMIDlet.curScore = 300;
        Play.answerInitials( "" );
        Play.await( "the table", () -> Front.paintAction == 6 );
        // 300 ties row 1, so it goes in below that row at row 2. The old 200 shifts to row 3 and
        // 100 drops off, and the empty initials become three dots.
        assertArrayEquals( new int[] { 400, 300, 300, 200 }, ChaseMIDlet.hiScores );
        assertArrayEquals( new int[] { 4, 3, 5, 2 }, ChaseMIDlet.hiScoreLevels );
        assertArrayEquals( new String[] { "A", "B", "...", "C" }, ChaseMIDlet.hiScoreNames );
    }
}
