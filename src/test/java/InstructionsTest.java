/*
 * Opens the instructions through menu 1, entry 0. It checks that the joined text names the keys
 * and that no line is empty or still holds a '%'. It then checks that the text scrolls upward and
 * that the right soft key returns to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest
{
    @Test
    public void keyNamesReplaceThePlaceholdersAndTheTextScrollsUntilTheRightSoftKey()
    {
        Play.start();
        Front menu = ChaseMIDlet.menuscreen;
        Play.choose( 3 );
        Play.choose( 0 );
        Play.await( "the instructions", () -> Front.paintAction == 7 );
        // Joins the first len lines with spaces and collapses runs of spaces, so phrases wrapped
        // across lines can be matched whole.
        String text = String.join( " ", java.util.Arrays.copyOf( menu.szLines, menu.len ) ).replaceAll( " +", " " );
        assertTrue( text, text.startsWith( "Catch the suspect" ) );
        assertTrue( text, text.contains( "Hold Up to speed up and Down to brake. Steer with Left and Right." ) );
        assertTrue( text, text.contains( "Select fires a turbo" ) && text.contains( "R Softkey saves the race" ) );
        for ( int i = 0; i < menu.len; i++ )
            assertTrue( menu.szLines[ i ], menu.szLines[ i ].length() > 0 && menu.szLines[ i ].indexOf( '%' ) < 0 );
        int iy = menu.iy;
        // iy must fall by more than 5 from its first value.
        Play.await( "the text to scroll up", () -> menu.iy < iy - 5 );
        Play.press( Play.SOFT_RIGHT );
        Play.await( "the menu again", () -> Front.paintAction == 2 );
        assertEquals( 0, ChaseMIDlet.menuscreen.cur_menu );
    }
}
