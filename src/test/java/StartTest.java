import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The phone starts the MIDlet, which shows GameScreen; its loop runs to the sound question. */
public class StartTest {
    @Test
    public void midletShowsTheGameWhichReachesTheSoundQuestion() throws Exception {
        Phone.boot();
        GameMIDlet midlet = new GameMIDlet();
        midlet.startApp();
        // Waits at most 5 s (100 x 50 ms) for a screen to show, then 10 s more for screen 2.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        GameScreen game = (GameScreen) Display.getDisplay(midlet).getCurrent();
        for (int i = 0; i < 200 && game.screen != 2; i++) {
            Thread.sleep(50);
        }
        assertTrue(game.screen == 2);
    }
}
