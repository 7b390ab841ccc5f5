/*
 * Tests the menu screens frame by frame on a test phone by screen number. Screens 0 and 1 open the
 * game for 50 frames each, 2 asks about sound, 3 is the title and 4 the main menu. Screen 6 is
 * help and 9 about, while 25, 26 and 14 lead through the story to level select, and 27 is the
 * level intro. Checks read pixels of the drawn frame and the game's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, sound question, title, main menu, help and about, new game to the level intro. */
public class MenuTest {
    @Test
    public void splashAndLogoShowFiftyFramesEachThenTheSoundQuestion() throws Exception {
        Phone p = Phone.game();
        // After 49 frames the first screen is still up; the 50th frame moves on.
        p.frames(49);
        assertEquals(0, p.game.screen);
        p.frame();
        assertEquals(1, p.game.screen);
        p.frames(50);
        assertEquals(2, p.game.screen);
    }

    @Test
    public void okTurnsSoundOnAndOnePressPassesOneScreen() throws Exception {
        Phone p = Phone.game();
        p.until(2, 200);
        p.press(Phone.OK);
        assertTrue(GameScreen.soundOn);
        // A few frames after the answer the title shows, and a single FIRE press there opens the
        // menu.
        p.frames(3);
        assertEquals(3, p.game.screen);
        p.press(Phone.FIRE);
        assertEquals(4, p.game.screen);
    }

    @Test
    public void backTurnsSoundOff() throws Exception {
        Phone p = Phone.game();
        p.until(2, 200);
        p.press(Phone.BACK);
        assertFalse(GameScreen.soundOn);
        assertEquals(3, p.game.screen);
    }

    @Test
    public void menuMovesOneRowAPressWrapsAndOpensTheChoice() throws Exception {
        Phone p = Phone.game();
        p.toMenu();
        // the cursor frames the chosen row: row 0 at y 28..62, row 4 at 228..262
        p.frame();
        // Samples the cursor colour at row 0's top edge; row n's top is at 28 + 50n, so the checks
        // use y 229 for row 4 and 79 for row 1.
        int cursor = p.pixel(61, 29);
        // UP from row 0 wraps to row 4.
        p.press(Phone.UP);
        p.frame();
        assertEquals(cursor, p.pixel(61, 229));
        assertTrue(cursor != p.pixel(61, 29));
        // Two DOWNs from row 4 wrap around to row 1.
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.frame();
        assertEquals(cursor, p.pixel(61, 79));
        // Sound (row 2) toggles at once and stays in the menu
        p.press(Phone.DOWN);
        p.press(Phone.OK);
        p.frame();
        assertTrue(GameScreen.soundOn);
        assertEquals(4, p.game.screen);
        // Help (row 1): the others slide away, then the help opens
        p.press(Phone.UP);
        p.press(Phone.OK);
        assertEquals(4, p.game.screen);
        p.until(6, 20);
    }

    @Test
    public void helpAndAboutSlideInScrollAndGoBack() throws Exception {
        Phone p = Phone.game();
        p.toMenu();
        p.press(Phone.DOWN);
        p.press(Phone.OK);
        p.until(6, 20);
        p.frames(20);
        // The panel has slid fully in once its offset is no longer positive.
        assertTrue(p.game.panelOffset <= 0);
        // the down arrow shows while there is more below; down scrolls a line
        assertEquals(0xffffff, p.pixel(112, 267));
        int top = GameScreen.textTop;
        p.press(Phone.DOWN);
        p.frame();
        // Scrolling one line moves the top of the text upward.
        assertTrue(GameScreen.textTop < top);
        assertEquals(1, GameScreen.scrollLine);
        p.press(Phone.UP);
        assertEquals(0, GameScreen.scrollLine);
        p.press(Phone.BACK);
        assertEquals(4, p.game.screen);
        // About: row 3
        p.press(Phone.UP);
        p.press(Phone.UP);
        p.press(Phone.OK);
        p.until(9, 20);
        p.press(Phone.BACK);
        assertEquals(4, p.game.screen);
    }

    @Test
    public void newGameLeadsThroughTheStoryToTheUnlockedLevelsAndTheirIntro() throws Exception {
        Phone p = Phone.unlocked();
        p.toMenu();
        p.toLevelSelect();
        // Level select starts at level 0; RIGHT goes to 1, then 3, and stays at 3, and LEFT goes
        // back to 1.
        assertEquals(0, GameScreen.level);
        p.press(Phone.RIGHT);
        assertEquals(1, GameScreen.level);
        p.press(Phone.RIGHT);
        assertEquals(3, GameScreen.level);
        p.press(Phone.RIGHT);
        assertEquals(3, GameScreen.level);
        p.press(Phone.LEFT);
        assertEquals(1, GameScreen.level);
        p.press(Phone.OK);
        assertEquals(27, p.game.screen);
        p.frame();
        assertTrue(p.game.level1IntroImage != null);
        // BACK on the level intro leaves the game on that screen.
        p.press(Phone.BACK);
        assertEquals(27, p.game.screen);
    }

    @Test
    public void levelSelectBackReturnsToTheMenu() throws Exception {
        Phone p = Phone.game();
        p.toMenu();
        p.toLevelSelect();
        p.press(Phone.BACK);
        assertEquals(4, p.game.screen);
    }
}
