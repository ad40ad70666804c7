/*
 * Checks that a race is stored in the GameState record when the canvas is hidden by another
 * Displayable, and again when the MIDlet is destroyed. In both cases action becomes 256 and
 * user_vars[7] becomes 0x80. savedSection reads the stored pCurSection back so it can be compared
 * with the live one.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveRulesTest
{
    /** pCurSection in the stored race: after 22 ints, 8 booleans and 12 more ints. */
    static int savedSection() throws Exception
    {
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( RecordStore.openRecordStore( "GameState", false ).getRecord( 1 ) ) );
        // 22 * 4 + 8 + 12 * 4 = 144 bytes precede the int read here.
        in.skipBytes( 22 * 4 + 8 + 12 * 4 );
        return in.readInt();
    }

    @Test
    public void aRaceIsSavedWhenTheMidletIsHiddenOrDestroyed() throws Exception
    {
        Play.start();
        Game g = Play.race();
        ChaseMIDlet.savagecanvas.keyPressed( Play.UP );
        Play.await( "the second section", () -> g.pCurSection == 11 );
        ChaseMIDlet.display.setCurrent( new Form( "a call" ) );
        Play.await( "the race saved", () -> g.action == 256 );
        assertEquals( 0x80, ChaseMIDlet.user_vars[ 7 ] );
        assertEquals( 11, savedSection() );
        ChaseMIDlet.display.setCurrent( ChaseMIDlet.savagecanvas );
        Play.await( "the menu", () -> Front.paintAction == 2 );
        assertEquals( 4, ChaseMIDlet.menuscreen.cur_menu );

        Game resumed = Play.race();
        ChaseMIDlet.savagecanvas.keyPressed( Play.UP );
        Play.await( "the third section", () -> resumed.pCurSection == 22 );
        MIDletBridge.getMIDletAccess().destroyApp( true );
        // These are checked straight after destroyApp returns, with no wait, so the save must
        // already be done inside that call.
        assertEquals( 256, resumed.action );
        assertEquals( 0x80, ChaseMIDlet.user_vars[ 7 ] );
        assertEquals( 22, savedSection() );
    }
}
