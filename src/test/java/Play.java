import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs ChaseMIDlet in a headless MicroEmulator inside the test JVM (system class loader, record
 * stores in memory) and plays it through the canvas's keys, as the host does.
 */
public class Play
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and waits for the main menu. */
    public static void start()
    {
        Headless.main( new String[] { "--usesystemclassloader", "ChaseMIDlet" } );
        await( "the main menu", () -> Front.paintAction == 2 );
    }

    public static void await( String what, BooleanSupplier condition )
    {
        long end = System.currentTimeMillis() + 60000;
        while ( !condition.getAsBoolean() )
        {
            if ( System.currentTimeMillis() > end )
                fail( "waited in vain for " + what );
            sleep( 5 );
        }
    }

    public static void sleep( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch ( InterruptedException e )
        {
            throw new RuntimeException( e );
        }
    }

    public static void press( int key )
    {
        ChaseMIDlet.savagecanvas.keyPressed( key );
        ChaseMIDlet.savagecanvas.keyReleased( key );
    }

    /** A key in a menu, once the menu loop has taken the one before. */
    public static void menuKey( int key )
    {
        await( "the menu to take a key", () -> Front.nKeyAction == 0 );
        press( key );
        await( "the menu to take a key", () -> Front.nKeyAction == 0 );
    }

    /** Takes entry n of the menu shown. */
    public static void choose( int n )
    {
        while ( ChaseMIDlet.menuscreen.cur_selection != n )
            menuKey( DOWN );
        menuKey( SELECT );
    }
}
