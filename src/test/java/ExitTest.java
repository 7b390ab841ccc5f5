/*
 * Walks to the main menu's exit choice on a test phone: BACK on the exit screen returns to the
 * menu, and OK ends the MIDlet and the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The exit question; NO returns to the menu, YES ends the MIDlet. */
public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
        Phone p = Phone.game();
        p.toMenu();
        p.press(Phone.UP);
        p.press(Phone.OK);
        p.until(11, 30);
        p.press(Phone.BACK);
        assertEquals(4, p.game.screen);
        p.press(Phone.UP);
        p.press(Phone.OK);
        p.until(11, 30);
        p.press(Phone.OK);
        // MIDlet's private destroyed flag, read by reflection, shows that the game asked to be
        // destroyed.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(p.midlet));
        assertEquals(null, GameEngine.gameThread);
    }
}
