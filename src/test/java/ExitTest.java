/*
 * Takes main menu entry 4 and waits for the MIDlet's thread to stop.
 */
import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitEndsTheMidlet()
    {
        Play.start();
        Play.choose( 4 );
        Play.await( "the MIDlet to end", () -> !ChaseMIDlet.thread.isAlive() );
    }
}
