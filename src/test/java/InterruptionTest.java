/*
 * Runs a shown GameScreen on its own loop and tests hideNotify and showNotify twice. In the menu,
 * hiding pauses the game, and showing it resumes with the menu music queued again. In play, hiding
 * leads to the pause menu (screen 12), and OK from there returns to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Hidden, the game pauses (into the pause menu in play); shown again, it resumes and its music starts again. */
public class InterruptionTest {
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to ten seconds, then asserts once more so a late success still
        // passes.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    static boolean fail(String why) {
        System.out.println(why);
        return false;
    }

    static void key(GameScreen game, int key, int screen) throws Exception {
        game.keyPressed(key);
        Thread.sleep(100);
        game.keyReleased(key);
        // fail prints the screen on each miss but returns false, so the wait goes on until the
        // time runs out.
        waitFor(() -> game.screen == screen || fail("screen " + game.screen));
    }

    @Test
    public void hiddenGamePausesAndResumesWhenShown() throws Exception {
        Phone.boot();
        GameMIDlet midlet = new GameMIDlet();
        GameScreen game = new GameScreen(midlet);
        Display.getDisplay(midlet).setCurrent(game);
        waitFor(() -> game.screen == 2);
        key(game, Phone.BACK, 3);
        key(game, Phone.OK, 4);
        game.hideNotify();
        waitFor(() -> game.paused);
        // Cleared first, so the 22 checked below can only have come from the resume.
        GameScreen.pendingSound = 0;
        game.showNotify();
        waitFor(() -> !game.paused);
        assertEquals(22, GameScreen.pendingSound); // the menu music again

        key(game, Phone.OK, 25);
        key(game, Phone.OK, 26);
        key(game, Phone.OK, 14);
        key(game, Phone.OK, 27);
        key(game, Phone.OK, 15);
        waitFor(() -> game.gameStarted);
        game.hideNotify();
        waitFor(() -> game.screen == 12);
        game.showNotify();
        waitFor(() -> !game.paused);
        key(game, Phone.OK, 15);
    }
}
