import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** On a screen wider than 240 the game says that it does not support the mode. */
public class WideScreenTest {
    @Test
    public void widerScreenShowsTheMessage() throws Exception {
        Phone.boot();
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        // The display is resized first, so this Phone's game is built 320 wide.
        Phone p = new Phone();
        assertEquals(320, p.game.getWidth());
        p.frames(3);
        assertTrue(GameScreen.unsupportedMode);
        assertEquals(0, p.game.screen); // the game waits
        boolean red = false;
        // Only columns 0-239 of row 104 are searched; one pure red pixel is enough.
        for (int x = 0; x < 240; x++) {
            red |= p.pixel(x, 104) == 0xff0000;
        }
        assertTrue(red);
    }
}
