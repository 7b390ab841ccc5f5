/*
 * Checks the lower-level rules on the generated resources: TileSprite timing and box probing on
 * the player's animation set, the punch combo through raw key events, two Monster behaviours
 * driven by calling update directly, and GameEngine's level reader. Tests that do not reach play
 * set GameScreen.tickTime and the lane bounds before they build a Monster. The level reader is
 * tried on the generated level 1058 and on two short bit streams that level() writes next to the
 * other resources. loadError turns the reader's RuntimeException into its message so the tests can
 * match the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The rules the game rests on: animations, hit boxes, combos, Monster's states and the level reader. */
public class RulesTest {
    static Layer player() {
        // Animation set 1025 and frame set 1035 are the ids the generator writes for the player.
        Layer layer = Resources.loadAnimationSet(1025);
        layer.frames = Resources.loadFrames(1035);
        return layer;
    }

    @Test
    public void animationsPlayOnceOrLoop() throws Exception {
        Phone.boot();
        TileSprite sprite = new TileSprite(player());
        // Durations index 0 is 100 ms, so the four-cell punch lasts 400 ms in all.
        sprite.setFrame(5); // a punch: tiles 0, 10, 11, 0, 100 ms each
        // 150 ms is past cell 0 (0-100) and inside cell 1, tile 10; a further 200 reaches 350,
        // inside cell 3.
        assertTrue(sprite.advance(150));
        assertEquals(10, sprite.getTileIndex());
        assertTrue(sprite.advance(200));
        // At 450 ms the one-shot punch has ended; it stays on its last cell, 3, and further
        // advances return false.
        assertFalse(sprite.advance(100));
        assertFalse(sprite.advance(1000));
        assertEquals(3, sprite.cellIndex);
        sprite.setFrame(0); // standing: tiles 0 and 1, looping
        // 1150 ms of 100 ms cells is 11 whole cells plus 50 ms; 11 is odd, so the loop is on its
        // second tile, 1.
        assertTrue(sprite.advance(1150));
        assertEquals(1, sprite.getTileIndex());
    }

    @Test
    public void attackBoxesFaceTheWayTheSpriteFaces() throws Exception {
        Phone.boot();
        TileSprite sprite = new TileSprite(player());
        sprite.setFrame(5);
        sprite.advance(150);
        // Five boxes to fill; probe returns how many boxes of the asked type the current tile has.
        CollisionBox[] boxes = CollisionBox.createArray(null, 5);
        assertEquals(1, sprite.probe(boxes, 1));
        assertEquals(15, boxes[0].x);
        assertEquals(45, boxes[0].width);
        // Flag 2 mirrors the boxes: x 15 with width 45 becomes -(15 + 45) = -60.
        sprite.setFlags(2);
        assertEquals(1, sprite.probe(boxes, 1));
        assertEquals(-60, boxes[0].x);
        // The body box, type 0, spans -15 to 15, so its mirror is -(-15 + 30) = -15, unchanged.
        assertEquals(1, sprite.probe(boxes, 0));
        assertEquals(-15, boxes[0].x);
    }

    @Test
    public void aPunchReleasedAsItEndsAndPressedAgainChainsTheNextPunch() throws Exception {
        Phone p = Phone.game();
        p.playLevel(0);
        p.press(Phone.OK); // the tutorial's punch step: the practice enemy does not fight back
        // keyPressed without a release keeps 5 held through the whole punch.
        p.game.keyPressed('5');
        p.frame();
        assertEquals(5, GameScreen.player.frameIndex);
        while (GameScreen.player.cellIndex < 3) {
            p.frame();
        }
        // 5 is held into the last cell and six frames more, then released as the punch ends.
        p.frames(6);
        p.game.keyReleased('5');
        while (GameScreen.player.frameIndex == 5) {
            p.frame();
        }
        // A fresh press after animation 5 has finished chains into animation 14 and counts one
        // combo.
        p.press('5');
        p.frame();
        assertEquals(14, GameScreen.player.frameIndex);
        assertEquals(1, GameScreen.comboCount);
    }

    @Test
    public void aKnockedDownShooterDropsItsGunAndGetsUpHurt() throws Exception {
        Phone p = Phone.game();
        Layer layer = Resources.loadAnimationSet(1028);
        layer.frames = Resources.loadFrames(1039);
        GameScreen.pickups = new Vector();
        GameScreen.tickTime = 10;
        GameScreen.laneTop = 245;
        GameScreen.laneBottom = 305;
        // Kind 1 is the shooter, placed at y 270, between laneTop and laneBottom.
        Monster shooter = new Monster((byte) 1, 300, 270, (byte) 100, layer, (byte) 0, 0);
        shooter.state = 9;
        for (int i = 0; i < 200 && shooter.state == 9; i++) {
            // The shooter is driven out of state 9 by update calls alone; the loop bound keeps a
            // stuck state from hanging the test.
            shooter.update(200, 270, 100, 0, true);
        }
        // Getting up leaves state 1 with health 3 and no ammo, and the gun becomes a pickup
        // holding 5, placed 10 px above the shooter's y.
        assertEquals(1, shooter.state);
        assertEquals(3, shooter.health);
        assertEquals(0, shooter.ammo);
        Projectile gun = (Projectile) GameScreen.pickups.elementAt(0);
        assertEquals(5, gun.amount);
        assertEquals(shooter.posY - 10, gun.y);
        // knocked back inside an arena, between its edges: the gun drops where it fell
        GameScreen.inArena = true;
        GameScreen.arenaLeft = 0;
        GameScreen.arenaRight = 480;
        shooter = new Monster((byte) 1, 300, 270, (byte) 100, layer, (byte) 0, 0);
        shooter.state = 7;
        // Knocked back in state 7 inside the arena's edges, it again loses its ammo, and the
        // second pickup lies at the shooter's x.
        for (int i = 0; i < 200 && shooter.state == 7; i++) {
            shooter.update(200, 270, 100, 0, true);
        }
        assertEquals(0, shooter.ammo);
        assertEquals(2, GameScreen.pickups.size());
        assertEquals(shooter.posX, ((Projectile) GameScreen.pickups.elementAt(1)).x);
    }

    @Test
    public void theBossWaitsWhileThePlayerIsDown() throws Exception {
        Phone.boot();
        Layer layer = Resources.loadAnimationSet(1024);
        layer.frames = Resources.loadFrames(1032);
        GameScreen.tickTime = 10;
        GameScreen.laneTop = 256;
        GameScreen.laneBottom = 315;
        Monster boss = new Monster((byte) 2, 200, 280, (byte) 100, layer, (byte) 0, 0);
        GameScreen.currentState = 30; // the player lies dead
        boss.update(170, 280, 100, 0, true); // in reach, on the player's row
        assertEquals(0, boss.state);
        GameScreen.currentState = 0;
        // With the player up again, two updates take the boss into state 3, an attack.
        boss.update(170, 280, 100, 0, true);
        boss.update(170, 280, 100, 0, true);
        assertEquals(3, boss.state); // the player up again: the boss attacks
    }

    @Test
    public void levelFileIsDecodedIntoTheScreensCallbacks() throws Exception {
        Phone p = Phone.game();
        // Level 1058's second stop is (720, 0, 1, 1, 1); its second wave has 4 in the first kind
        // slot and 1 in the sixth, so waves rows hold the eight kind values without the wave
        // number.
        p.game.loadLevel(1058);
        assertEquals(720, p.game.stops[1][0]);
        assertEquals(1, p.game.stops[1][3]);
        assertEquals(4, p.game.waves[1][0]);
        assertEquals(1, p.game.waves[1][5]);
        // The second entity of group 15 sits at (400, 290); the map is 46 columns wide.
        assertEquals(400, p.game.type15X[1]);
        assertEquals(290, p.game.type15Y[1]);
        assertEquals(46, p.game.mapColumns);
    }

    /** Writes a level resource: value and bit count pairs, most significant bit first. */
    static void level(int id, int... bits) throws Exception {
        // 64 bytes hold the short streams these tests write; bytes past the last bit stay zero.
        byte[] bytes = new byte[64];
        int n = 0;
        for (int i = 0; i < bits.length; i += 2) {
            for (int b = bits[i + 1] - 1; b >= 0; b--, n++) {
                // Bit n goes to byte n / 8 at position 7 - n % 8, so the first pair, 0x80 in 8
                // bits, fills byte 0 with 1000 0000.
                bytes[n >> 3] |= (bits[i] >>> b & 1) << (7 - (n & 7));
            }
        }
        // Writes in the folder that holds resource 2064, the string table, so loadLevel finds the
        // new id among the game's resources.
        File dir = new File(RulesTest.class.getResource("/2064").toURI()).getParentFile();
        FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)));
        out.write(bytes);
        out.close();
    }

    /**
     * Returns the RuntimeException's message, or an empty string when the level loads.
     */
    static String loadError(Phone p, int id) {
        try {
            p.game.loadLevel(id);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return "";
    }

    @Test
    public void levelReaderRejectsAWrongMarkerAndAnUnknownTileset() throws Exception {
        Phone p = Phone.game();
        // markers on, a global entity of 10 bits, then 36 where the marker 37 belongs
        level(9001, 0x80, 8, 1, 1, 0, 10, 36, 6);
        assertTrue(loadError(p, 9001).contains("Wrong number of bits read in levelCallbackGlobalEntity()"));
        // no global entity, a tileset numbered 3
        level(9002, 0x80, 8, 0, 1, 1, 1, 3, 8);
        assertTrue(loadError(Phone.game(), 9002).contains("expecting a different tileset"));
    }
}
