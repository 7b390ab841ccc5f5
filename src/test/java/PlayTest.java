/*
 * Drives the first level through a Phone helper with key presses and frames, then checks
 * GameScreen's screen numbers, static fields and pixels at each stage. The stages are loading into
 * play, the tutorial popups, damage and rage, walking between stops to level complete and its
 * saved record, dying and retrying, and the pause menu. Each test builds its own Phone.game(), and
 * five of the six reach play through playLevel(0). Health, rage, tutorialState and soundOn are
 * static fields of GameScreen, so the tests read them, and set health, on the class rather than on
 * p.game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In the first level: loading, tutorial, fighting, waves and stops, death, pause. */
public class PlayTest {
    @Test
    public void loadingStepsThroughTheLevelThenPlayOpensBehindACurtain() throws Exception {
        Phone p = Phone.game();
        p.toMenu();
        p.toLevelSelect();
        p.press(Phone.OK);
        p.press(Phone.OK);
        // Screen 31 comes before the level is read; only after p.until do map, stops and waves
        // exist.
        assertEquals(31, p.game.screen);
        p.until(15, 20);
        // Level 1058 as ResourceGenerator writes it has two stop entities and two wave entities,
        // so each array holds two rows.
        assertTrue(p.game.map != null && p.game.stops.length == 2 && p.game.waves.length == 2);
        assertFalse(p.game.gameStarted);
        p.frame();
        // One frame after loading the play screen is black at this point while gameStarted is
        // still false.
        assertEquals(0, p.pixel(120, 100)); // the curtain
        p.frames(60);
        // Sixty frames later gameStarted is set and the floor, the solid tile the generator puts
        // in the lower map rows, shows through.
        assertTrue(p.game.gameStarted);
        assertTrue(p.pixel(120, 300) != 0); // the floor
    }

    @Test
    public void tutorialTeachesAMoveAPopupThenTheFirstWaveComes() throws Exception {
        Phone p = Phone.game();
        p.playLevel(0);
        assertTrue(GameScreen.tutorialFlag);
        // Each OK on a popup advances tutorialState: 30, then 31, then 34, 35 and 36, and finally
        // 37.
        assertEquals(30, GameScreen.tutorialState);
        // While the movement popup is up, 5 leaves currentState at 0, so no punch starts.
        p.press('5'); // the first popup teaches moving only
        assertEquals(0, GameScreen.currentState);
        p.press(Phone.OK);
        assertEquals(31, GameScreen.tutorialState);
        assertEquals(1, p.game.enemies.size()); // the practice enemy
        // In the punch step 5 does act: currentState becomes 13.
        p.press('5');
        assertEquals(13, GameScreen.currentState);
        int[] steps = {34, 35, 36};
        for (int i = 0; i < steps.length; i++) {
            // Ten frames pass before each OK is pressed.
            p.frames(10);
            p.press(Phone.OK);
            assertEquals(steps[i], GameScreen.tutorialState);
        }
        p.frames(10);
        assertTrue(GameScreen.rageActive); // the last popup fills the meter for the special
        // With the meter full, 0 plays player animation 18, the five-cell rage special in the
        // generator's player list.
        p.press('0');
        assertEquals(18, GameScreen.player.frameIndex);
        p.frames(10);
        p.press(Phone.OK);
        assertEquals(37, GameScreen.tutorialState);
        // One frame after the last popup the tutorial ends and wave 0 spawns a single enemy of
        // kind 0, the first wave of level 1058.
        p.frame();
        assertFalse(GameScreen.tutorialFlag);
        assertEquals(0, p.game.currentWave);
        assertEquals(1, p.game.enemies.size());
        assertEquals(0, ((Monster) p.game.enemies.elementAt(0)).kind);
    }

    @Test
    public void punchesHurtEnemiesTheyHurtThePlayerAndKillsFillTheRage() throws Exception {
        Phone p = Phone.game();
        p.playLevel(0);
        p.press(Phone.BACK); // skip the tutorial
        // attack tiles with two attack boxes, the first out of reach: the second still lands
        for (int t = 10; t < 15; t++) {
            // Tiles 10 to 14 are the player's attack tiles; each gets the body box and two type-1
            // boxes, the first at y -200, far above any enemy, so a landed hit shows the second
            // box is tested too.
            GameScreen.player.layer.boxes[t] = new short[] {0, -15, -70, 30, 70, 1, 15, -200, 45, 20, 1, 15, -60, 45, 20};
        }
        Monster enemy = (Monster) p.game.enemies.elementAt(0);
        // Loops until both the enemy's health has dropped from 4 and the player's from 95, bounded
        // so a fight that never lands fails on the asserts instead of hanging.
        for (int i = 0; i < 2000 && (enemy.health == 4 || GameScreen.health == 95); i++) {
            p.fight();
        }
        assertTrue(enemy.health < 4);
        assertTrue(GameScreen.health < 95);
        // Fights on until the enemy's state is -1; the kill must have added at least 10 rage.
        for (int i = 0; i < 2000 && enemy.state != -1; i++) {
            p.fight();
        }
        assertTrue(GameScreen.rage >= 10);
    }

    @Test
    public void clearedWavesLeadThroughTheStopsToLevelCompleteWhichSavesTheNextLevel() throws Exception {
        Phone p = Phone.game();
        p.playLevel(0);
        p.press(Phone.BACK);
        // Clearing the first wave moves currentStop from 0 to 1.
        for (int i = 0; i < 5000 && p.game.currentStop == 0; i++) {
            p.fight();
        }
        assertEquals(1, p.game.currentStop);
        p.frame();
        // The go arrow is image 1044, drawn in flat 0x00c000.
        assertEquals(0x00c000, p.pixel(210, 90)); // the go arrow
        // No key is pressed: the frames alone carry the view past x 480, the first stop, where the
        // second wave's two enemies appear.
        for (int i = 0; i < 500 && p.game.enemies.size() == 0; i++) {
            p.frame(); // the player walks on by himself
        }
        assertTrue(p.game.map.viewX >= 480);
        assertEquals(2, p.game.enemies.size());
        for (int i = 0; i < 8000 && p.game.screen == 15; i++) {
            p.fight();
        }
        // Clearing the last wave leads to screen 17, and slot 0's record then holds 1 at index 3.
        assertEquals(17, p.game.screen);
        assertEquals(1, GameEngine.loadRecord(0)[3]);
        p.press(Phone.OK);
        // OK on that screen goes to screen 14 with GameScreen.level moved on to 1.
        assertEquals(14, p.game.screen);
        assertEquals(1, GameScreen.level);
    }

    @Test
    public void deathOffersARetryOfTheLevelOrTheMenu() throws Exception {
        Phone p = Phone.game();
        p.playLevel(0);
        p.press(Phone.BACK);
        // With health 2 the first wave's enemy finishes the player without any input; the loop
        // runs while play (screen 15) lasts.
        GameScreen.health = 2;
        for (int i = 0; i < 3000 && p.game.screen == 15; i++) {
            p.frame();
        }
        assertEquals(29, p.game.screen);
        // On screen 29 OK is the retry: screen 27 with level still 0, and p.start() enters play
        // again.
        p.press(Phone.OK);
        assertEquals(27, p.game.screen);
        assertEquals(0, GameScreen.level);
        p.start();
        p.press(Phone.BACK);
        GameScreen.health = 2;
        for (int i = 0; i < 3000 && p.game.screen == 15; i++) {
            p.frame();
        }
        // This time BACK leaves to screen 4.
        p.press(Phone.BACK);
        assertEquals(4, p.game.screen);
    }

    @Test
    public void backPausesAndThePauseMenuResumesTogglesSoundOrLeaves() throws Exception {
        Phone p = Phone.game();
        p.playLevel(0);
        p.press(Phone.BACK);
        // The first BACK skips the tutorial and the second opens the pause screen 12.
        p.press(Phone.BACK);
        assertEquals(12, p.game.screen);
        p.press(Phone.OK);
        assertEquals(15, p.game.screen);
        // BACK reopens the pause menu; DOWN then OK on the second item leaves soundOn true.
        p.press(Phone.BACK);
        p.press(Phone.DOWN);
        p.press(Phone.OK);
        assertTrue(GameScreen.soundOn);
        // The third item leaves play for screen 4.
        p.press(Phone.DOWN);
        p.press(Phone.OK);
        assertEquals(4, p.game.screen);
    }
}
