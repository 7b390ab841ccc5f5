import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone for the tests: MicroEmulator's headless device, 240x320, the record store in memory,
 * and a GameScreen that is never shown, driven a frame at a time as its loop would.
 */
final class Phone {
    /**
     * The emulator is booted once per JVM and shared by every test.
     */
    private static boolean started;

    final MIDlet midlet;
    final GameScreen game;
    final Image image = Image.createImage(240, 320);
    final Graphics g = image.getGraphics();

    Phone() throws Exception {
        this.midlet = new GameMIDlet();
        this.game = new GameScreen(this.midlet);
        // Only initialised, never shown, so no game thread runs and the tests drive every frame.
        this.game.onLifecycle(GameEngine.EVENT_INIT);
    }

    static synchronized void boot() throws Exception {
        if (!started) {
            Headless headless = new Headless();
            // Headless keeps its emulator private. Reflection lets it start with an in-memory
            // record store at 240x320.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            ((Common) field.get(headless)).initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            started = true;
        }
    }

    /** A new phone with the game started. */
    static Phone game() throws Exception {
        boot();
        return new Phone();
    }

    /** One turn of the game loop: keys and logic, then drawing. */
    void frame() {
        // Logic before drawing, in the same order as the game loop.
        game.updateGame();
        game.renderScene(g);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key with a frame between. */
    void press(int key) {
        game.keyPressed(key);
        // The key is down for exactly one turn, so one press is seen once.
        frame();
        game.keyReleased(key);
    }

    /** Holds a key down for n frames. */
    void hold(int key, int n) {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
    }

    /** Runs frames until the screen is reached; fails after max frames. */
    void until(int screen, int max) {
        for (int i = 0; i < max && game.screen != screen; i++) {
            frame();
        }
        if (game.screen != screen) {
            // An AssertionError makes JUnit report a failure, not an error.
            throw new AssertionError("screen " + game.screen + ", not " + screen);
        }
    }

    int pixel(int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so that pixels compare with 0xRRGGBB.
        return argb[0] & 0xffffff;
    }

    /** One move of a player who walks up to the first enemy and punches it. */
    void fight() {
        if (game.enemies.size() == 0) {
            frame();
            return;
        }
        Monster enemy = (Monster) game.enemies.elementAt(0);
        // Enemies are placed in level coordinates, while the player is placed on the screen.
        int x = enemy.posX - game.map.viewX;
        boolean left = x < GameScreen.currentX;
        // First line up to within 3 px of the enemy's row, then face it and close to within 50 px,
        // then punch.
        if (Math.abs(enemy.posY - GameScreen.currentY) > 3) {
            hold(enemy.posY < GameScreen.currentY ? UP : DOWN, 1);
        } else if (left == GameScreen.facingRight || Math.abs(x - GameScreen.currentX) > 50) {
            hold(left ? LEFT : RIGHT, 2);
        } else {
            // '5' punches, and three more frames let the punch play out.
            press('5');
            frames(3);
        }
    }

    /** Walks the player to a point of the level (x in the level, y on the screen). */
    void walkTo(int x, int y) {
        // Stops within 2 px down and 4 px across. Each direction is tried at most 300 times,
        // without failing if the point is not reached.
        for (int i = 0; i < 300 && Math.abs(GameScreen.currentY - y) > 2; i++) {
            hold(GameScreen.currentY > y ? UP : DOWN, 1);
        }
        for (int i = 0; i < 300 && Math.abs(game.map.viewX + GameScreen.currentX - x) > 4; i++) {
            hold(game.map.viewX + GameScreen.currentX > x ? LEFT : RIGHT, 1);
        }
    }

    /**
     * Negative key codes that the game reads as these keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    /** A new phone whose record store says that levels up to 3 are unlocked. */
    static Phone unlocked() throws Exception {
        boot();
        // Record 0 holds a big-endian int, here 3.
        GameEngine.saveRecord(0, new byte[] {0, 0, 0, 3});
        return new Phone();
    }

    /** From the start to play in a level, the curtain open. */
    void playLevel(int level) {
        toMenu();
        toLevelSelect();
        // The target must be selectable: asking for level 2 loops forever, because RIGHT passes
        // over it.
        while (GameScreen.level != level) {
            press(RIGHT);
        }
        play();
    }

    /** From the start to the main menu, sound off. */
    void toMenu() {
        until(2, 200);
        // BACK answers the sound question with no.
        press(BACK);
        until(3, 5);
        press(OK);
        until(4, 5);
    }

    /** From the main menu through the story to the level select. */
    void toLevelSelect() {
        press(OK);
        until(25, 200);
        press(OK);
        until(26, 5);
        press(OK);
        until(14, 5);
    }

    /** From the level select to play in the level shown, the curtain open. */
    void play() {
        press(OK);
        until(27, 5);
        start();
    }

    /** From the level intro to play, the curtain open. */
    void start() {
        press(OK);
        until(15, 100);
        // Up to 200 frames for the curtain to open.
        for (int i = 0; i < 200 && !game.gameStarted; i++) {
            frame();
        }
    }
}
