import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** An error in the game loop is saved and shown; the next start shows the saved log until '#'. */
public class CrashLogTest {
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void errorIsSavedShownAndTheNextStartShowsTheLog() throws Exception {
        Phone.boot();
        final GameMIDlet midlet = new GameMIDlet();
        final GameScreen first = new GameScreen(midlet);
        Display.getDisplay(midlet).setCurrent(first);
        waitFor(() -> first.screen >= 1);
        first.screen = 15; // play without a level loaded: drawing it fails
        waitFor(() -> GameEngine.gameThread == null);
        waitFor(() -> "FATAL ERROR".equals(Display.getDisplay(midlet).getCurrent().getTitle()));
        // Record -7 holds the log as UTF-16BE text.
        String log = new String(GameEngine.loadRecord(-7), "UTF-16BE");
        assertTrue(log, log.contains("During tickGameLogic()"));

        final GameScreen next = new GameScreen(midlet);
        Display.getDisplay(midlet).setCurrent(next);
        Thread.sleep(1500);
        assertEquals(0, next.screen); // the log covers the game, which waits
        // The saved log is deleted once it is shown, so it appears only on one start.
        assertEquals(0, GameEngine.loadRecord(-7).length);
        // '#' dismisses the log, and the game then carries on.
        next.keyPressed('#');
        next.keyReleased('#');
        waitFor(() -> next.screen >= 1);
    }
}
