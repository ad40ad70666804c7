/*
 * Loads resources through a SavageScreen tied to the running MIDlet's canvas and checks them
 * against known contents. Each test opens a bundle by id first, then reads string arrays, int
 * arrays, raw bytes or sprites from it. The second test also checks how sheets are cut into frames
 * and what prescaling leaves behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest
{
    static SavageScreen screen;

    /** A screen of its own, while the MIDlet waits in its menu (MicroEmulator makes the images). */
    @BeforeClass
    public static void idleAtTheMenu()
    {
        Play.start();
        screen = new SavageScreen()
        {
            public void saveState()
            {
            }
        };
        screen.pCanvas = ChaseMIDlet.savagecanvas;
    }

    @Test
    public void idsFindTheirDataForwardBackwardAndAcrossBundles() throws Exception
    {
        // Ids are read out of ascending order (8328404, then 3020100, then 26870811, then
        // 14488453), so lookups run both ways through the bundle.
        screen.resOpenBundle( 351456, 0 );
        assertEquals( "Loading", screen.resLoadStringArray( 8328404 )[ 13 ] );
        assertArrayEquals( new int[] { -1, -2, -3, -4, -7, -5, 1, 0, 0, 1, 1 }, screen.resLoadIntArray( 3020100 ) );
        assertEquals( 96, Sprite.load( 1, 1, 26870811, -1, screen, 0 ).nWidth );
        assertEquals( 26, screen.resLoadStringArray( 14488453 ).length );
        screen.resOpenBundle( 126113, 0 );
        assertArrayEquals( new int[] { 0, 1, 0, 1, 1 }, screen.resLoadIntArray( 1443727 ) );
        // two bytes of padding after the values add no value
        assertEquals( 5, screen.resLoadIntArray( 1443727 + ( 2 << 16 ) ).length );
        byte[] track = screen.resLoad( 80740369 );
        assertEquals( 1232, track.length );
        // At 11 bytes a section, the stride RoadObjTest's track also uses, the 1232 bytes hold 112
        // sections, and this reads byte 1 of section 9.
        assertEquals( 2, track[ 9 * 11 + 1 ] );
        assertEquals( -32, screen.resLoad( 4259840 )[ 0 ] );
    }

    @Test
    public void sheetsAreCutIntoFramesAndScaled() throws Exception
    {
        screen.resOpenBundle( 351456, 0 );
        Sprite car = Sprite.load( 9, 1, 68292737, -1, screen, 2 );
        assertEquals( 40, car.nWidth );
        // Nine frames in one row, each 40 wide, so frame 8 starts at 8 * 40 = 320.
        assertEquals( 320, car.frameX[ 8 ] );
        Sprite skid = Sprite.load( 2, 8, 33362526, -1, screen, 2 );
        assertEquals( 4, skid.nHeight );
        // Frames are numbered row by row: with 2 columns, frame 15 is in row 7, at 7 * 4 = 28.
        assertEquals( 28, skid.frameY[ 15 ] );

        Sprite suspect = Sprite.load( 1, 1, 25759114, -1, screen, 48 );
        suspect.prescaleCar( 4 );
        assertEquals( 48, suspect.nWidth );
        assertEquals( 12, suspect.nFrames );
        assertEquals( 36, suspect.frameWidth[ 3 ] );
        assertEquals( 30 - 22, suspect.frameY[ 3 ] );
        assertArrayEquals( new byte[] { 2, 2, 5, 5, 8, 8, 11, 11 }, suspect.sequences[ 2 ] );
        // The cast is needed because 0xFE22 as an int is 65058, while the array holds the same
        // bits as a negative short.
        assertEquals( ( short ) 0xFE22, suspect.imgPixels[ 0 ][ 0 ] );

        Sprite tree = Sprite.load( 1, 1, 3149680, -1, screen, 48 );
        tree.prescaleObj( 8 );
        assertEquals( 8, tree.nFrames );
        assertEquals( 3, tree.frameWidth[ 7 ] );
        assertEquals( 40 - 5, tree.frameY[ 7 ] );
        // Frame 7 is 3 wide and, by its 15 pixels, 5 high, which is the 5 subtracted from 40 for
        // its frameY.
        assertEquals( 3 * 5, tree.imgPixels[ 7 ].length );
    }
}
