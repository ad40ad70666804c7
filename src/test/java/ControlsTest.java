/*
 * Turns on auto-accelerate and redefines a key through the controls menu, and checks that the
 * press-a-key prompt is painted in red. It then reaches the briefing and reads the stored prefs
 * back to confirm that both values were kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ControlsTest
{
    @Test
    public void autoAccelerateAndARedefinedKeyAreKeptInPrefs()
    {
        Play.start();
        Front menu = ChaseMIDlet.menuscreen;
        // Main entry 3 opens menu 1, and its entry 1 opens menu 2.
        Play.choose( 3 );
        Play.choose( 1 );
        assertEquals( 2, menu.cur_menu );
        Play.choose( 0 );
        assertEquals( 1, ChaseMIDlet.user_vars[ 8 ] );
        Play.menuKey( Play.DOWN );
        Play.press( Play.SELECT );
        Play.await( "the press-a-key prompt", () -> Front.paintAction == 5 );
        SavageCanvas_NOKIAUI canvas = ChaseMIDlet.savagecanvas;
        Image screen = Image.createImage( canvas.nWidth, canvas.nHeight );
        canvas.paint( screen.getGraphics() );
        int[] band = new int[ canvas.nWidth * 16 ];
        // Copies a 16-pixel band centred vertically, so its top row is (nHeight - 16) / 2.
        screen.getRGB( band, 0, canvas.nWidth, 0, ( canvas.nHeight - 16 ) >> 1, canvas.nWidth, 16 );
        // the prompt is drawn in the selection colour, 0xff0000 with a pulsing green
        assertTrue( "the prompt is painted", Arrays.stream( band ).anyMatch( rgb -> ( rgb & 0xff00ff ) == 0xff0000 ) );
        // The key pressed at the prompt is stored in user_vars slot 0 as its character code.
        Play.press( '0' );
        Play.await( "the controls menu", () -> Front.paintAction == 2 );
        assertEquals( '0', ChaseMIDlet.user_vars[ 0 ] );
        Play.menuKey( Play.SOFT_RIGHT );
        assertEquals( 1, menu.cur_menu );
        Play.menuKey( Play.SOFT_RIGHT );
        Play.choose( 0 );
        Play.await( "the briefing", () -> Front.paintAction == 3 );
        // The prefs record holds eleven values, in the same slots as user_vars.
        int[] stored = new int[ 11 ];
        menu.loadPrefs( "Prefs", stored );
        assertEquals( '0', stored[ 0 ] );
        assertEquals( 1, stored[ 8 ] );
    }
}
