import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs ChaseMIDlet in a headless MicroEmulator inside the test JVM (system class loader, record
 * stores in memory) and plays it through the canvas's keys, as the host does.
 */
public class Play
{
    /**
     * Key codes the canvas takes for arrows, select and soft keys; number keys are passed as their
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and waits for its first picture, the logo (its settings are loaded by then). */
    public static void toLogo()
    {
        // The MIDlet runs on its own threads, so tests poll its state with await.
        Headless.main( new String[] { "--usesystemclassloader", "ChaseMIDlet" } );
        await( "the logo", () -> Front.paintAction == 1 );
    }

    /** Starts the MIDlet and waits for the main menu. */
    public static void start()
    {
        toLogo();
        await( "the main menu", () -> Front.paintAction == 2 );
    }

    public static void await( String what, BooleanSupplier condition )
    {
        // Each wait fails the test after 60 seconds, naming what it waited for.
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
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException( e );
        }
    }

    /**
     * Pressed and released at once; a held key needs keyPressed and keyReleased called directly.
     */
    public static void press( int key )
    {
        ChaseMIDlet.savagecanvas.keyPressed( key );
        ChaseMIDlet.savagecanvas.keyReleased( key );
    }

    /** A key in a menu, once the menu loop has taken the one before. */
    public static void menuKey( int key )
    {
        // nKeyAction 0 means the menu loop has taken the last key; waiting on both sides keeps
        // presses from merging or getting lost.
        await( "the menu to take a key", () -> Front.nKeyAction == 0 );
        press( key );
        await( "the menu to take a key", () -> Front.nKeyAction == 0 );
    }

    /** From the main menu, a new game through its briefing into the race; returns the race. */
    public static Game race()
    {
        return race( 0 );
    }

    /** Takes menu entry n, which leads to a race (through its briefing); returns the race. */
    public static Game race( int n )
    {
        choose( n );
        await( "the briefing", () -> Front.paintAction == 3 );
        press( SELECT );
        // The first SELECT shows the whole car, the second starts the race.
        await( "the whole car", () -> ChaseMIDlet.menuscreen.clip_height == ChaseMIDlet.menuscreen.enemySpr.nHeight );
        press( SELECT );
        await( "the race", () -> ChaseMIDlet.gamescreen != null && ChaseMIDlet.gamescreen.paintAction == 1 );
        return ChaseMIDlet.gamescreen;
    }

    /**
     * Drives at the suspect: accelerator held, turbos used, steering keys held toward its lane,
     * until the condition holds.
     */
    public static void chase( Game g, BooleanSupplier condition )
    {
        SavageCanvas_NOKIAUI canvas = ChaseMIDlet.savagecanvas;
        canvas.keyPressed( UP );
        int held = 0;
        long end = System.currentTimeMillis() + 60000;
        while ( !condition.getAsBoolean() )
        {
            if ( System.currentTimeMillis() > end )
                fail( "the suspect got away" );
            // Fires a turbo only when none is running and some are left.
            if ( g.nTurbo == 0 && g.nTurbos > 0 )
                press( SELECT );
            // The player's place across the road relative to the suspect's lane; more than 4
            // either side steers.
            int error = g.offset_x + g.curSeparation + g.route_offset + ( g.enemyObj.horz_offset >> 8 );
            int key = error > 4 ? RIGHT : error < -4 ? LEFT : 0;
            // Keys change only when the wanted direction does, so a held key is not pressed again
            // every 10 ms.
            if ( key != held )
            {
                if ( held != 0 )
                    canvas.keyReleased( held );
                if ( key != 0 )
                    canvas.keyPressed( key );
                held = key;
            }
            sleep( 10 );
        }
    }

    /** Answers the initials box once it is shown, as the host does: its string, then OK. */
    public static void answerInitials( String initials )
    {
        Front menu = ChaseMIDlet.menuscreen;
        await( "the initials box", () -> menu.textBox != null && menu.textBox.isShown() );
        menu.textBox.setString( initials );
        // Calls commandAction directly, as the host does when OK is chosen.
        menu.commandAction( menu.okCmd, menu.textBox );
    }

    /** Releases '*' and then the keys, in a race. */
    public static void cheat( char... keys )
    {
        // Only releases are sent; '*' first opens the cheat entry.
        ChaseMIDlet.savagecanvas.keyReleased( '*' );
        for ( char key : keys )
            ChaseMIDlet.savagecanvas.keyReleased( key );
    }

    /** Takes entry n of the menu shown. */
    public static void choose( int n )
    {
        // Always moves DOWN, relying on the menu wrapping to reach entries above.
        while ( ChaseMIDlet.menuscreen.cur_selection != n )
            menuKey( DOWN );
        menuKey( SELECT );
    }
}
