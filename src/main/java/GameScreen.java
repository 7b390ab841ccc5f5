/*
 * Runs a side-scrolling fighting game on a 240 by 320 canvas as a state machine keyed by the byte
 * field screen. Each tick updateGame reads keys through handleInput, which switches screens and
 * calls enterScreen to set up each new screen's text, resources and music; during play it also
 * runs spawnWave, updatePlayer and the enemy updates. renderScene draws the current screen and,
 * during play, first resolves hits between player and enemy collision boxes. A level loads one
 * piece per loading frame through loadLevelStep, whose loadLevel call feeds map, stop and wave
 * data back through the levelCallback methods. Player position, health, rage and ammo sit in
 * static fields that all these paths share.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameEngine implements Drawable
{
    /**
     * Three bitmap fonts chosen by the small font code that drawText and drawWrapped take: 0 is
     * regular, 1 the alternate font and 2 the bold one used for soft-key labels and titles.
     */
    private BitmapFont fontRegular;
    private BitmapFont fontAlt;
    private BitmapFont fontBold;
    /**
     * Set to 1, 0 or -1 by the hit code in renderScene according to which attack frame landed the
     * finishing blow, and to -1 by traceShot; it is public and static, and nothing in this class
     * reads it back.
     */
    public static int knockback = -1;
    private TextBox textBox;
    private StringTable strings;
    private SoundPlayer soundPlayer;
    /**
     * Width in world pixels of the current stop's stretch, so the stretch runs from stopX -
     * stageWidth to stopX. spawnWave sets it to the gap between two stops' x values, and
     * drawLoading starts it at one screen, 240.
     */
    public int stageWidth = 0;
    /**
     * Shared generator created on EVENT_INIT; randomBetween dereferences it, so it must not be
     * called before that event.
     */
    public static Random random;
    public static Image logoImage;
    public static Image splashImage;
    /**
     * Frame counter for the splash and logo screens, each of which moves on when the counter
     * reaches a multiple of 50. drawSplash does not reset it, so the logo counts from 51 to 100,
     * again 50 frames.
     */
    public static int splashTicks;
    /**
     * Vertical positions for the story and level-intro artwork, set by enterScreen for screens 25,
     * 26 and 27.
     */
    public static int headerY;
    public static int titleY;
    /**
     * drawSoftKeys skips the left or the right label while the matching field is -1.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Whether music may play. The timer task in playSound checks it when it runs, not when it is
     * scheduled, so turning sound off also silences a sound still waiting out its 500 ms delay.
     */
    public static boolean soundOn;
    /**
     * Current screen id. It selects both the renderScene branch that draws and the handleInput
     * branch that reads keys, for example 0 splash, 1 logo, 2 sound question, 4 main menu, 12
     * pause, 14 level select, 15 play, 27 level intro, 29 retry and 31 loading. Code that changes
     * it then calls enterScreen so the new screen's setup runs.
     */
    public byte screen = 0;
    public static int tickTime;
    /**
     * Current level index. Only 0, 1 and 3 have content: every step forward turns 2 into 3 and
     * every step back turns 2 into 1, and loadLevelStep and releaseLevel do nothing for 2.
     */
    public static byte level = 0;
    /**
     * While this is 1, spawnWave returns right after its lane adjustment without spawning or
     * advancing waves.
     */
    public byte spawnLock;
    /**
     * True while the player holds a picked-up gun; updatePlayer clears it whenever ammo is 0 or
     * less, and each shot spends one ammo.
     */
    public static boolean armed = false;
    public static boolean playerDown = false;
    public static int ammo = 0;
    /**
     * Projectile objects used here as pickups, with x in world pixels, y on screen and an ammo
     * amount; handleInput collects or discards them and drawPickups shows them.
     */
    public static Vector pickups;
    /**
     * onLifecycle sets trackCount to 4 and fills tracks with the values 75 to 78.
     */
    public static int trackCount;
    public static int[] tracks;
    /**
     * Highest level index the level-select screen may move right to; loaded from record 0 at start
     * and saved back by enterScreen when a level is completed.
     */
    public static int unlockedLevel;
    /**
     * Item range of the current menu; drawMainMenu and drawOptions draw menuLast - menuFirst + 1
     * items, so 14..18 gives the five main-menu entries and 0..1 the two option entries.
     */
    public static int menuFirst;
    public static int menuLast;
    public static int menuSpacing;
    /**
     * Titles on the level-select screen, indexed directly by level, so slot 2 exists even though
     * play skips that level.
     */
    public String[] levelNames = {"Birth of a Don", "Rise to Power", "Fires of Vengeance", "The Final Revenge"};
    /**
     * drawPickups switches pickupImage between the A and B images so pickups blink; pickupImageA's
     * size is also the pickup's hit area in handleInput.
     */
    public static Image pickupImage;
    public static Image pickupImageA;
    public static Image pickupImageB;
    /**
     * String-table id and y position of the body text for the current screen, both set by
     * enterScreen.
     */
    public static int textId;
    public static int textY;
    /**
     * Rage meter in pixels of the 68-wide bar. Each finishing blow adds 10 while it is below 68
     * and rage is not active; reaching 68 while unarmed turns rageActive on, after which
     * updatePlayer drains 1 every 4 ticks until it is 1 or 0.
     */
    public static int rage = 0;
    public int rageBarX = 33;
    public int rageBarY = 18;
    /**
     * While true, holding left or right runs at once and the special key triggers the rage attack
     * (state 20); picking up a gun clears it.
     */
    public static boolean rageActive = false;
    /**
     * Arrow drawn during play after a stop is cleared, while the player walks on to the next stop.
     */
    public Image goArrow;
    /**
     * Top and bottom screen y of the band the player may walk in; loadLevelStep sets them per
     * level and spawnWave narrows them on level 3 at stop 3.
     */
    public static int laneTop;
    public static int laneBottom;
    /**
     * World x that spawnWave compares against to choose spawn points while inArena is set.
     */
    public static int arenaEntryX = 1007;
    private boolean showGoArrow;
    public int goArrowOffset;
    public boolean bossVisible = false;
    public int bossHealth = 0;
    /**
     * Prop frame arrays named after the entity type numbers whose positions
     * levelCallbackLocalEntity stores; only frame 0 of each is drawn, by drawForeground on level
     * 0, placeProps on level 1 and drawMedkits for medkits.
     */
    public Frame[] type15Frames;
    public Frame[] type16Frames;
    public Frame[] type18Frames;
    public Frame[] medkitFrames;
    public Frame[] type1Frames;
    public Frame[] type4Frames;
    public Frame[] type5Frames;
    public Frame[] type6Frames;
    public Frame[] type7Frames;
    public Frame[] type8Frames;
    public Frame[] type9Frames;
    public Frame[] type10Frames;
    public Frame[] type11Frames;
    public Frame[] type17Frames;
    /**
     * Animation layers indexed by Monster kind, which is a wave slot value minus 1; loadLevelStep
     * fills only the kinds each level's waves use.
     */
    public Layer[] enemyAnimations;
    /**
     * Four flags cleared at load time; onLifecycle replaces the array with a new all-false one on
     * every lifecycle event.
     */
    public boolean[] tutorialSteps;
    /**
     * Cycles 1, 2, 3, 0 with each unarmed punch press.
     */
    public int punchCycle = 1;
    /**
     * Pickup blink counter that wraps after 20.
     */
    private int blinkTimer;
    /**
     * False while the player walks to the next stop after a stop is cleared; updateGame then calls
     * walkToNextStop instead of the combat updates, and spawnWave holds back the next wave.
     */
    private boolean playerTookPosition = true;
    /**
     * Set by movePlayer each tick from the facing: 0 moves or scrolls right, 1 left.
     */
    private int moveDirection;
    /**
     * Parallel high-score tables kept in descending score order by insertHighScore; the name and
     * score at one index belong together.
     */
    public static String[] highScoreNames = {"JACK", "JOHN", "JANE"};
    public static int[] highScores = {400, 200, 100};
    public static int score;
    public static String playerName = "ANON";
    /**
     * Four-letter name being edited on screen 16; cursor indexes it from 0 to 3 and currentChar is
     * the letter under the cursor.
     */
    public static StringBuffer nameBuffer = new StringBuffer("ANON");
    public static int cursor;
    public static int cursorBlink;
    public static char currentChar = 'A';
    /**
     * Tutorial step: 30, 31, 34, 35 and 36 each show a popup and limit the allowed moves, and 37
     * ends the tutorial; advanceTutorial steps through them in that order.
     */
    public static byte tutorialState = 30;
    /**
     * walkTicks counts ticks of an auto-walk and walkStarting marks that the walk animation still
     * has to be chosen; savedAmmo keeps ammo across the walk and walkToNextStop writes it back on
     * arrival.
     */
    public int walkTicks = 0;
    public boolean walkStarting = true;
    public int savedAmmo;
    /**
     * Focus-swap state for updateEnemies: swapTimer counts from 1 up to 50 and then resets, and
     * swapFirst and swapSecond are the two lanes the focus toggles between.
     */
    public int swapTimer;
    public int swapFirst;
    public int swapSecond;
    public int previousEnemyX;
    /**
     * World x bounds of the arena; isInsideArena is true strictly between them, and clamped
     * enemies are kept inside.
     */
    public static int arenaLeft = 1072;
    public static int arenaRight = 1296;
    /**
     * Set by movePlayer when a knocked-back player meets the screen edge; while it is true,
     * handleInput skips the movement and attack keys.
     */
    public boolean edgeBlocked;
    /**
     * Counted down once per play tick in handleInput while above 0.
     */
    public int attackCooldown;
    /**
     * Code of the last released direction or punch key (1, 6, 2, 5 or 21), a negative code when
     * released while running or during frame 3, and 0 when no combo is open; comboTimer is the
     * ticks left to continue the combo.
     */
    public byte comboKey;
    public byte comboTimer;
    /**
     * True from an attack press until the attack lands once; the hit code and traceShot clear it,
     * so one swing damages one enemy once.
     */
    public boolean attacking;
    /**
     * Counts chained punches; any hit contact resets it to 0.
     */
    public static int comboCount;
    /**
     * Whether a tutorial popup is showing and select advances it.
     */
    public boolean popupVisible = true;
    public static boolean tutorialFlag = false;
    /**
     * Counts drawn play frames and wraps at 150; handleInput resets it when select is pressed
     * during the tutorial.
     */
    public int tutorialTicks = 0;
    /**
     * Player feet position in screen pixels; the world x is map.viewX + currentX.
     */
    public static int currentX;
    public static int currentY;
    /**
     * Player facing; it also picks the direction of movement, dodging and the push applied to
     * enemies.
     */
    public static boolean facingRight;
    /**
     * Player action code set from keys in handleInput and turned into animation frames by
     * updatePlayer: 0 idle, 1 and 2 up and down, 3 and 4 walking left and right, 5 and 6 running,
     * 10 to 12 kicks, 13 to 15 the punch chain, 16 dodge, 20 rage attack, 21 armed standing, 26
     * shooting, 30 downed and -1 hurt. lastState is the previous non-zero code, read when chaining
     * punches.
     */
    public static byte currentState;
    public static byte lastState;
    /**
     * Player animation set and sprite; the sprite is public static and rebuilt on each level load.
     */
    public Layer playerAnimations;
    public static TileSprite player;
    /**
     * Live enemies in drawing order, sorted by y each tick; enemyFocus holds one Boolean per lane
     * index, and the true entry tells that enemy's update it has the focus.
     */
    public Vector enemies;
    public Vector enemyFocus;
    /**
     * Index into stops and global index into waves; currentWave starts at -1 so the first
     * spawnWave call uses wave 0.
     */
    public byte currentStop;
    public byte currentWave;
    public Image rageFlameSmall;
    public Image rageFlameMedium;
    public Image rageFlameLarge;
    public Image rageLabel;
    public static Image bossIcon;
    /**
     * Loading progress, advanced by 2 each loading frame; loadLevelStep acts on particular even
     * values and play starts once it passes 20.
     */
    public int loadStep = 0;
    public int loadingDots = 0;
    /**
     * Blink counters: the lit level-select arrows show one frame in ten, and PRESS OK shows for 10
     * of every 21 frames.
     */
    public static byte arrowBlink;
    public static byte pressOkBlink;
    /**
     * Sound id the next timer task plays; the task reads this field when it runs, so two playSound
     * calls within 500 ms both play the later id.
     */
    public static int pendingSound;
    /**
     * Single timer thread for delayed sounds; EVENT_DEATH cancels it, after which schedule throws
     * IllegalStateException and playSound drops the request.
     */
    private final Timer soundTimer = new Timer();
    /**
     * Set while the canvas is wider than 240 pixels and renderScene shows the unsupported-mode
     * message instead of the game.
     */
    public static boolean unsupportedMode;
    /**
     * Scrolled-text state: scrollLine counts lines scrolled, textTop is the y the text is painted
     * from, textLines the wrapped line count and visibleLines how many lines fit.
     */
    public static int scrollLine;
    public static int textTop;
    public static int textLines;
    public static int visibleLines;
    /**
     * Height last given to the text clip, always a whole number of lines.
     */
    public int textHeight = 0;
    public Image scrollUpImage;
    public Image scrollDownImage;
    /**
     * Set once the high-score table has been reset, which hides the RESET label on screen 7.
     */
    public boolean scoresReset = false;
    public Frame[] menuFrames;
    public Layer menuLabels;
    public Layer menuButtons;
    public TileSprite menuCursor;
    /**
     * Centre x for the pause items; pauseItemY moves down 30 per item while drawing and is put
     * back to 120 afterwards.
     */
    private int pauseMenuX = 120;
    /**
     * Highlighted item shared by the main, options and pause menus; each menu wraps it at its own
     * bounds.
     */
    private static int selection = 0;
    /**
     * Set when a main-menu item is chosen; the buttons then slide away and the choice takes effect
     * once menuSlide passes 200 + selection * 40.
     */
    public boolean menuConfirmed;
    public int menuSlide = 0;
    public String[] pauseItems = new String[3];
    private static int pauseItemY = 120;
    /**
     * Scratch arrays of five collision boxes that probe fills for the player and for the enemy
     * being tested.
     */
    public CollisionBox[] playerBoxes;
    public CollisionBox[] enemyBoxes;
    /**
     * False while the opening curtain is still moving; meanwhile only the player animates and no
     * waves spawn.
     */
    public boolean gameStarted = false;
    /**
     * bossCleared and forceNextWave enter spawnWave's call condition in updateGame; forceNextWave
     * also makes spawnWave advance a wave while enemies remain.
     */
    public boolean bossCleared = false;
    public boolean forceNextWave;
    /**
     * Tick 0 to 14 of the rage flame animation: small for 0-5, medium for 6-10, large with the
     * label for 11-14.
     */
    public int flameFrame = 0;
    /**
     * Inner edges of the two black 160-pixel curtain halves that open 3 pixels per frame at the
     * start of a level.
     */
    public int curtainTop = 0;
    public int curtainBottom = 160;
    public Image titleImage;
    public Image storyImage;
    public Image panelImage;
    /**
     * Ticks while rage is active, wrapping at 100; rage drains on each multiple of 4.
     */
    public int rageTicks = 0;
    /**
     * Horizontal pixels the player moves this tick, chosen by updatePlayer from the animation
     * frame; previousY is the y before this tick's vertical move so it can be undone when an enemy
     * is crossed.
     */
    public int moveStep;
    public int previousY;
    /**
     * A nonzero value marks a knockback in progress: movePlayer then sets edgeBlocked at the
     * screen edge, and updatePlayer ends frame 16 only at 0.
     */
    public int knockbackTicks = 0;
    /**
     * World x of the right edge of the current stop; the view never scrolls right past stopX -
     * 240.
     */
    public int stopX = 240;
    /**
     * map.viewX before movePlayer minus map.viewX after it, so a scroll right by 5 leaves -5.
     */
    public static int scrollDelta = 0;
    /**
     * Blocked directions set by checkEnemyBlocking each tick; movePlayer clears all four before
     * checking, and updatePlayer reads and clears them.
     */
    public boolean blockedDown;
    public boolean blockedUp;
    public boolean blockedRight;
    public boolean blockedLeft;
    /**
     * True while the fight is in the arena; canMove and spawnWave then use the arena bounds
     * instead of the tile map.
     */
    public static boolean inArena;
    public byte[][] stageFlags;
    public Image levelArrowRight;
    public Image levelArrowLeft;
    public Image levelArrowLeftLit;
    public Image levelArrowRightLit;
    public Image hudImage;
    public Image storyBackground1;
    public Image storyBackground2;
    public Image storyCaption1;
    public Image storyCaption2;
    public Image level0IntroImage;
    public Image level1IntroImage;
    public Image level3IntroImage;
    public Image retryBackground;
    public Image retryCaption;
    public Frame[] levelSelectFrames;
    public Layer levelSelectAnimations;
    public TileSprite levelPreview;
    public Image completeBackground;
    public Image completeCaption;
    public Image levelClearCaption;
    public Image levelClearBackground;
    public int tilesetImageId;
    /**
     * Solid flag per tile id, filled by levelCallbackTilesetEntity; tile 0 starts out solid.
     */
    public boolean[] solidTiles;
    public int tileWidth;
    public int tileHeight;
    public int viewWidth;
    public int viewHeight;
    public int mapColumns;
    public int mapRows;
    public CellLayer map;
    /**
     * Solid flag per map cell, indexed [column][row], copied from solidTiles as cells arrive;
     * canMove reads it.
     */
    public boolean[][] solidMap;
    /**
     * One row per stop: [0] world x of the stop's right edge, [1] y, [2] flags and [3] the last
     * global wave index fought there, the last two cut to a byte.
     */
    public int[][] stops;
    /**
     * One row per wave with eight slots; a slot holds Monster kind + 1, or 0 when empty, and slots
     * 0-3 enter from the left and 4-7 from the right.
     */
    public byte[][] waves;
    public int[] type14X;
    public int[] type14Y;
    public int[] type15X;
    public int[] type15Y;
    public int[] type16X;
    public int[] type16Y;
    public int[] type18X;
    public int[] type18Y;
    public int[] medkitX;
    public int[] medkitY;
    public int type14Count;
    public int type15Count;
    public int type18Count;
    public int type16Count;
    public int medkitCount;
    public int[] type0X;
    public int[] type0Y;
    public int[] type1X;
    public int[] type1Y;
    public int[] type4X;
    public int[] type4Y;
    public int[] type5X;
    public int[] type5Y;
    public int[] type6X;
    public int[] type6Y;
    public int[] type7X;
    public int[] type7Y;
    public int[] type8X;
    public int[] type8Y;
    public int[] type9X;
    public int[] type9Y;
    public int[] type10X;
    public int[] type10Y;
    public int[] type11X;
    public int[] type11Y;
    public int[] type17X;
    public int[] type17Y;
    public int type0Count;
    public int type1Count;
    public int type4Count;
    public int type5Count;
    public int type6Count;
    public int type7Count;
    public int type8Count;
    public int type9Count;
    public int type10Count;
    public int type11Count;
    public int type17Count;
    /**
     * Health bar position and height; its width equals health in pixels, so full health 95 fills
     * the 95-pixel background.
     */
    public int healthBarX;
    public int healthBarY;
    public int healthBarHeight;
    /**
     * Player health, full at 95; most enemy hits take 2, and 0 or less downs the player.
     */
    public static int health;
    /**
     * Vertical offset of the sliding panel on the help, about and exit screens, counting down from
     * 175 by 10 per frame.
     */
    public int panelOffset;

    static
    {
        health = 95;
    }

    /**
     * Sets up stageFlags as five rows of {1, 0} and places the health bar at 32,13 with a height
     * of 4.
     */
    public GameScreen(MIDlet midlet)
    {
        super(midlet);
        stageFlags = new byte[][] {{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}};
        healthBarX = 32;
        healthBarY = 13;
        healthBarHeight = 4;
    }

    /**
     * Reacts to engine lifecycle events, then hands each to the base class. EVENT_INIT registers
     * the eight sounds and loads fonts, strings and shared images; pausing or showing while on
     * screen 15 switches to the pause menu; EVENT_RESTORE replays the music for the current
     * screen; EVENT_DEATH cancels the sound timer.
     */
    public final void onLifecycle(int event)
    {
        if (event == EVENT_INIT) {
            // Sound ids 17 to 24 are registered here; playSound takes these ids.
            soundPlayer = new SoundPlayer(this, 25);
            soundPlayer.add(17, 4107, -1, 0);
            soundPlayer.add(18, 4108, -1, 0);
            soundPlayer.add(19, 4109, -1, 0);
            soundPlayer.add(20, 6145, -1, 0);
            soundPlayer.add(21, 6146, -1, 0);
            soundPlayer.add(22, 6147, -1, 0);
            soundPlayer.add(23, 6148, -1, 0);
            soundPlayer.add(24, 6149, -1, 0);
            random = new Random();
            logoImage = Resources.loadImage(1054);
            splashImage = Resources.loadImage(5127);
            scrollUpImage = Resources.loadImage(2063);
            scrollDownImage = Resources.loadImage(2057);
            titleImage = Resources.loadImage(4106);
            fontRegular = BitmapFont.create(Resources.loadFrames(2051));
            fontBold = BitmapFont.create(Resources.loadFrames(2049));
            fontAlt = BitmapFont.create(Resources.loadFrames(2050));
            textBox = new TextBox(this);
            strings = new StringTable(2064);
            BitmapFont.setColor(1, 16711680);
            // Four increments leave trackCount at 4, one per track value filled below.
            trackCount = 0;
            trackCount++;
            trackCount++;
            trackCount++;
            trackCount++;
            tracks = new int[trackCount];
            // Mode 0 reads the saved unlockedLevel, or 0 when no record exists.
            syncProgress(0);
            int index = 0;
            // Each pass writes four entries, so this relies on trackCount being a multiple of
            // four; with 4 it runs once.
            while (index < trackCount) {
                tracks[index++] = 75;
                tracks[index++] = 76;
                tracks[index++] = 77;
                tracks[index++] = 78;
            }
        } else if (event == EVENT_PAUSE) {
            // A pause during play resets the scrolled text and enters the pause menu, screen 12.
            stopSound();
            if (screen == 15) {
                scrollLine = 0;
                textTop = 0;
                screen = 12;
                enterScreen();
            }
        } else if (event == EVENT_SHOW) {
            if (screen == 15) {
                scrollLine = 0;
                textTop = 0;
                screen = 12;
                enterScreen();
            }
        } else if (event == EVENT_DEATH) {
            // Cancelling drops pending sound tasks; later schedule calls throw and playSound
            // catches that.
            soundTimer.cancel();
        } else if (event == EVENT_RESTORE) {
            // Music is replayed only for the title, the main menu and play; during play the track
            // follows the level.
            switch (screen) {
                case 3:
                    playSound(17);
                    break;
                case 4:
                    playSound(22);
                    break;
                case 15:
                    if (level == 0) {
                        playSound(18);
                        break;
                    }
                    if (level == 1) {
                        playSound(19);
                        break;
                    }
                    if (level == 3) {
                        playSound(21);
                    }
                    break;
                default:
                    break;
            }
        }
        // A new all-false array is made on every event, not only at start, so earlier values do
        // not survive a lifecycle event.
        tutorialSteps = new boolean[4];
        // The base handler runs last, after this class has reacted to the event.
        super.onLifecycle(event);
    }

    /**
     * Draws the name-entry screen: a box sized to four W's, the widest four-letter name, centred
     * on screen, the name inside it, and an underline under the letter at cursor that shows on
     * every other frame.
     */
    private void drawNameEntry(Graphics graphics)
    {
        clearScreen(graphics);
        score = 300;
        cursorBlink++;
        int boxWidth = fontRegular.stringWidth("WWWW");
        int boxHeight = fontRegular.stringHeight("WWWW");
        drawText(graphics, "Enter your Name", 120, 160 - boxHeight / 2 - 30, 17, 0);
        drawText(graphics, playerName, 120 - boxWidth / 2, 160 - boxHeight / 2, 20, 0);
        graphics.setColor(16777215);
        drawRect(graphics, 120 - boxWidth / 2 - 2, 160 - boxHeight / 2 - 3, boxWidth + 4, boxHeight + 7);
        if (cursorBlink % 2 == 0) {
            graphics.setColor(65280);
            // The underline begins after the width of the letters before cursor and is as wide as
            // the letter at cursor; for cursor 2 it starts after two letters.
            graphics.fillRect(120 - boxWidth / 2 + fontRegular.substringWidth(playerName, 0, cursor), 160 + boxHeight / 2 + 1,
                    fontRegular.substringWidth(playerName, cursor, 1), 3);
        }
        drawText(graphics, new StringBuffer("Your Score: ").append(score).toString(), 120, 200, 17, 0);
        drawSoftKeys(graphics);
    }

    /**
     * Puts score into the first place it strictly beats, shifting lower entries down and dropping
     * the last. With {400, 200, 100} and score 300, i is 1, 200 moves to index 2 and the table
     * becomes {400, 300, 200}. A score of 0, or one that only ties, is not inserted.
     */
    private static void insertHighScore()
    {
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] < score && score != 0) {
                for (int j = highScores.length - 1; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                }
                highScoreNames[i] = playerName;
                highScores[i] = score;
                return;
            }
        }
    }

    /**
     * Puts the player and wave flags back to a fresh start; loadLevelStep calls it on every load
     * step.
     */
    private void resetPlayerState()
    {
        armed = false;
        Monster.bossPhase = 0;
        health = 95;
        ammo = 0;
        rage = 0;
        rageActive = false;
        inArena = false;
        bossCleared = false;
        forceNextWave = false;
        playerDown = false;
        walkStarting = true;
        playerTookPosition = true;
    }

    // mode 0 loads the unlocked level from the record store, mode 1 saves it
    private void syncProgress(int mode)
    {
        // Record 0 holds one int; readBuffer is cleared after use, and a missing record gives 0.
        if (mode == 0) {
            GameEngine.readBuffer = GameEngine.loadRecord(0);
            GameEngine.readPos = 0;
            if (GameEngine.readBuffer != null) {
                unlockedLevel = GameEngine.readInt();
            } else {
                unlockedLevel = 0;
            }
            GameEngine.readBuffer = null;
            return;
        }
        if (mode == 1) {
            // The value is written into a fresh 256-byte buffer that is stored as record 0 and
            // then dropped.
            GameEngine.writeBuffer = new byte[256];
            GameEngine.writePos = 0;
            GameEngine.writeInt(unlockedLevel);
            GameEngine.saveRecord(0, GameEngine.writeBuffer);
            GameEngine.writeBuffer = null;
        }
    }

    /**
     * Per-tick update. Keys are read on every screen except play before the curtain opens; during
     * play either the current stop's fight runs or the player walks to the next stop, and the
     * tutorial has its own update path.
     */
    public final void updateGame()
    {
        tickTime = super.frameTime;
        if (gameStarted || screen != 15) {
            updateKeys();
            handleInput();
        }
        // The tutorial exists only on level 0, so the flag is cleared on any other level.
        if (tutorialFlag && level != 0) {
            tutorialFlag = false;
        }
        switch (screen) {
            case 14:
                return;
            case 15:
                if (!gameStarted) {
                    updatePlayer();
                    return;
                }
                if (!tutorialFlag) {
                    // On levels other than 2 this runs every tick and spawnWave itself checks
                    // whether the enemy list is empty; on level 2 it runs only for a forced arena
                    // wave or an empty list.
                    if (level != 2 || inArena && !bossCleared && forceNextWave || enemies.size() == 0) {
                        spawnWave();
                    }
                    // spawnWave may have switched to the level-complete or game-complete screen
                    // and released the level, so nothing below may run.
                    if (screen != 15) {
                        return;
                    }
                    // Fight while at a stop; otherwise walk on to the next one.
                    if (playerTookPosition) {
                        updatePlayer();
                        updateEnemies();
                        sortEnemies();
                        return;
                    }
                    walkToNextStop();
                    return;
                }
                updatePlayer();
                updateTutorialEnemies();
                break;
            default:
                break;
        }
    }

    /**
     * Walks the player to the next stop, one tick per call. It eases y one pixel a tick toward the
     * middle of the lane, brings x to about 120 and then scrolls the view 4 pixels a tick until
     * the player's world x reaches the stop's x minus half its width. With stop x 720 and
     * stageWidth 240 it stops once map.viewX + currentX is at least 600. Returns true on arrival
     * and restores the saved ammo.
     */
    private boolean walkToNextStop()
    {
        facingRight = true;
        // When the walk animation has finished, setting the same frame again restarts it so the
        // walk loops.
        if (!player.advance(tickTime)) {
            player.setFrame(player.frameIndex);
        }
        // At the start of a walk the walking frame is chosen (12 armed, 1 unarmed) and ammo is
        // saved; once the player stands right of 120 on the middle line, the standing frame is set
        // and walkStarting is armed again.
        if (walkStarting && (currentX <= 120 || currentY != (laneTop + laneBottom) / 2)) {
            savedAmmo = ammo;
            if (armed) {
                player.setFrame(12);
            } else {
                player.setFrame(1);
            }
            walkStarting = false;
        } else if (currentX > 120 && currentY == (laneTop + laneBottom) / 2) {
            walkStarting = true;
            if (armed) {
                player.setFrame(13);
            } else {
                player.setFrame(0);
            }
        }
        walkTicks++;
        // With currentStop 0 there is nothing to walk to, so the player counts as in position.
        if (currentStop == 0) {
            playerTookPosition = true;
            return true;
        }
        player.setPosX(currentX);
        player.setPosY(currentY);
        if (currentY < (laneTop + laneBottom) / 2 - 5) {
            currentY++;
        } else if (currentY > (laneTop + laneBottom) / 2 + 5) {
            currentY--;
        }
        // The player steps right 3 pixels until past 117; right of 120 the player steps back 4
        // while the view moves 4, so the world position is unchanged while the player drifts left
        // on screen.
        if (currentX <= 117) {
            currentX += 3;
        } else if (currentX > 120) {
            currentX -= 4;
            map.setViewPosition(map.viewX + 4, map.viewY);
        } else {
            // Arrival is checked only in the 118 to 120 band; otherwise the view keeps scrolling.
            if (map.viewX + currentX >= stops[currentStop][0] - stageWidth / 2) {
                ammo = savedAmmo;
                playerTookPosition = true;
                walkStarting = true;
                walkTicks = 0;
                return true;
            }
            map.setViewPosition(map.viewX + 4, map.viewY);
        }
        return false;
    }

    /**
     * On select while a popup is up, moves to the next tutorial step (30, 31, 34, 35, 36, 37) and,
     * from step 31 on, makes sure one practice enemy of kind 0 exists at 260,240 with focus on
     * lane 0.
     */
    private void advanceTutorial()
    {
        if (isSelectPressed()) {
            if (popupVisible) {
                switch (tutorialState) {
                    case 30:
                        tutorialState = 31;
                        popupVisible = true;
                        break;
                    case 31:
                        tutorialState = 34;
                        popupVisible = true;
                        break;
                    case 34:
                        tutorialState = 35;
                        popupVisible = true;
                        break;
                    case 35:
                        tutorialState = 36;
                        popupVisible = true;
                        break;
                    case 36:
                        tutorialState = 37;
                        break;
                    default:
                        break;
                }
                if (tutorialState != 30 && enemies.size() == 0) {
                    enemies.addElement(new Monster((byte) 0, 260, 240, (byte) 100, enemyAnimations[0], (byte) 0, enemies.size()));
                    enemyFocus.addElement(new Boolean(true));
                    Monster.focusLane = 0;
                }
            }
            redraw();
        }
    }

    /**
     * Fills the whole 240 by 320 screen with black; every screen here assumes that size.
     */
    private static void clearScreen(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Shows the logo on white for 50 frames, then frees the image and moves to the sound question,
     * screen 2.
     */
    private void drawLogo(Graphics graphics)
    {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        drawImage(graphics, logoImage, 120, 130, 17);
        if (++splashTicks % 50 == 0) {
            logoImage = null;
            splashTicks = 0;
            screen = 2;
            enterScreen();
        }
    }

    /**
     * First screen: shows the splash image for 50 frames, then frees it and moves to the logo,
     * screen 1, leaving splashTicks at 50 for the logo's own % 50 test.
     */
    private void drawSplash(Graphics graphics)
    {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 240, 320);
        drawImage(graphics, splashImage, 120, 130, 17);
        if (++splashTicks % 50 == 0) {
            splashImage = null;
            screen = 1;
            enterScreen();
        }
    }

    /**
     * Updates every enemy for one tick. A first pass handles focus swaps and lets each enemy
     * narrow the nearest distance; a second pass rebuilds enemyFocus so only Monster.focusLane is
     * true; a third pass removes dead enemies (state -1) and updates the rest with the player's
     * world x, keeping clamped enemies inside the arena.
     */
    private void updateEnemies()
    {
        if (screen == 29) {
            return;
        }
        // Enemies work in world coordinates, so the player's screen x is offset by the view.
        int worldX = map.viewX + currentX;
        // Once started, swapTimer counts each tick and resets after 50, allowing a new swap.
        if (swapTimer > 0) {
            swapTimer++;
        }
        if (swapTimer > 50) {
            swapTimer = 0;
        }
        int nearest = 240;
        for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster) enemies.elementAt(i);
            // A kind-1 enemy in state 6 has its shooting flag cleared once its sprite shows tile
            // 20.
            if (enemy.kind == 1 && enemy.state == 6 && enemy.sprite.getTileIndex() == 20 && enemy.shooting) {
                enemy.shooting = false;
            }
            // Any dead enemy cancels a pending focus swap.
            if (enemy.state == -1) {
                swapTimer = 0;
            } else {
                // When one of several enemies is in state 7 or 8, the first such tick stores its
                // lane, moves focus to another front enemy (index 1 if this is index 0, else index
                // 0) and starts the timer. A later such tick while the timer runs swaps focus
                // between the two stored lanes if this enemy holds it. Both cases break, so
                // enemies after it skip findNearestTarget this tick.
                if (enemies.size() > 1 && (enemy.state == 8 || enemy.state == 7)) {
                    if (swapTimer == 0) {
                        swapFirst = enemy.lane;
                        if (i == 0) {
                            Monster.focusLane = ((Monster) enemies.elementAt(1)).lane;
                        } else {
                            Monster.focusLane = ((Monster) enemies.elementAt(0)).lane;
                        }
                        swapSecond = Monster.focusLane;
                        swapTimer++;
                        break;
                    }
                    if (enemy.lane == Monster.focusLane) {
                        if (Monster.focusLane == swapFirst) {
                            Monster.focusLane = swapSecond;
                        } else {
                            Monster.focusLane = swapFirst;
                        }
                    }
                    swapTimer = 0;
                    break;
                }
                // Each enemy receives the smallest distance so far, starting at 240, and returns
                // the new smallest, so later enemies see earlier enemies' results.
                nearest = enemy.findNearestTarget(worldX, currentY, nearest);
            }
        }
        // Every flag is cleared and then only the focused lane is set; focusLane has to be a valid
        // index into enemyFocus, which holds one entry per enemy.
        for (int i = 0; i < enemies.size(); i++) {
            enemyFocus.setElementAt(new Boolean(false), i);
        }
        if (enemies.size() == 0) {
            Monster.focusLane = 0;
        }
        if (enemyFocus.size() > 0) {
            enemyFocus.setElementAt(new Boolean(true), Monster.focusLane);
        }
        for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster) enemies.elementAt(i);
            // Removing shifts later enemies down, so i is stepped back to visit the one that moved
            // into this slot. If the removed enemy had focus, focus goes to the first remaining
            // enemy's lane.
            if (enemy.state == -1) {
                enemies.removeElementAt(i);
                bossVisible = false;
                if (enemies.size() > 0 && ((Boolean) enemyFocus.elementAt(enemy.lane)).booleanValue()) {
                    enemyFocus.setElementAt(new Boolean(false), enemy.lane);
                    Monster.focusLane = ((Monster) enemies.elementAt(0)).lane;
                    enemyFocus.setElementAt(new Boolean(true), Monster.focusLane);
                    for (int j = 0; j < enemies.size(); j++) {
                        enemyFocus.setElementAt(new Boolean(false), j);
                    }
                    enemyFocus.setElementAt(new Boolean(true), Monster.focusLane);
                }
                i--;
            } else {
                // The hit code in renderScene sets previousEnemyX again before it uses it.
                previousEnemyX = enemy.posX;
                enemy.update(worldX, currentY, map.viewX, map.viewY, ((Boolean) enemyFocus.elementAt(enemy.lane)).booleanValue());
                // A clamped enemy that has left the arena is put one pixel inside the nearer wall.
                if (!isInsideArena(enemy.posX) && enemy.clamped) {
                    if (enemy.posX >= arenaRight) {
                        enemy.posX = arenaRight - 1;
                    } else {
                        enemy.posX = arenaLeft + 1;
                    }
                }
            }
        }
    }

    // orders enemies by y so nearer ones are drawn later
    private void sortEnemies()
    {
        if (screen == 29) {
            return;
        }
        // Bubble sort by ascending posY: each pass moves the largest remaining y to the end, so
        // enemies lower on screen are drawn later and appear in front.
        for (int i = 0; i < enemies.size(); i++) {
            for (int j = 0; j < enemies.size() - 1 - i; j++) {
                if (((Monster) enemies.elementAt(j)).posY > ((Monster) enemies.elementAt(j + 1)).posY) {
                    Monster enemy = (Monster) enemies.elementAt(j);
                    Object focus = enemyFocus.elementAt(j);
                    enemyFocus.setElementAt(enemyFocus.elementAt(j + 1), j);
                    enemyFocus.setElementAt(focus, j);
                    enemies.setElementAt(enemies.elementAt(j + 1), j);
                    enemies.setElementAt(enemy, j + 1);
                }
            }
        }
    }

    /**
     * Reads this tick's key presses once and acts by screen. Branches that change screen and then
     * break fall through to the shared enterScreen and redraw at the end; branches that return
     * either did that themselves or changed nothing.
     */
    private void handleInput()
    {
        boolean select = isSelectPressed();
        boolean back = isBackPressed();
        boolean up = isUpPressed();
        boolean down = isDownPressed();
        boolean left = isLeftPressed();
        boolean right = isRightPressed();
        boolean fire = isCenterPressed();
        switch (screen) {
            case 2:
                if (select) {
                    soundOn = true;
                    splashTicks = 0;
                    screen = 3;
                    redraw();
                    enterScreen();
                    return;
                }
                if (back) {
                    soundOn = false;
                    splashTicks = 0;
                    screen = 3;
                    redraw();
                    enterScreen();
                    return;
                }
                return;
            case 3:
                // Fire or select leaves the title for the main menu.
                if (!fire && !select) {
                    return;
                }
                screen = 4;
                titleImage = null;
                break;
            case 4:
                scrollLine = 0;
                textTop = 0;
                // Up and down wrap selection over the five items 0 to 4, and only before an item
                // is chosen.
                if (up && !menuConfirmed) {
                    selection--;
                    if (selection < 0) {
                        selection = 4;
                    }
                    redraw();
                }
                if (down && !menuConfirmed) {
                    selection++;
                    if (selection > 4) {
                        selection = 0;
                    }
                    redraw();
                }
                if (select) {
                    menuConfirmed = true;
                }
                // After a choice this waits until drawMainMenu's slide has pushed menuSlide past
                // 200 + selection * 40, so item 3 acts once it exceeds 320; the sound item, 2,
                // acts at once without waiting.
                if (menuSlide <= 200 + selection * 40 && (!menuConfirmed || selection != 2)) {
                    return;
                }
                menuConfirmed = false;
                menuSlide = 0;
                switch (selection) {
                    case 0:
                        screen = 25;
                        panelImage = null;
                        enterScreen();
                        redraw();
                        return;
                    case 1:
                        screen = 6;
                        enterScreen();
                        redraw();
                        return;
                    case 2:
                        // The sound item toggles in place and restarts the menu music when turned
                        // on.
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopSound();
                        }
                        if (soundOn && screen == 4) {
                            playSound(22);
                        }
                        redraw();
                        return;
                    case 3:
                        screen = 9;
                        enterScreen();
                        redraw();
                        return;
                    case 4:
                        screen = 11;
                        enterScreen();
                        redraw();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
            case 9:
            case 10:
                // Help, about and info text scrolls only once the panel has finished sliding in.
                if (panelOffset <= 0) {
                    scrollText();
                }
                if (back) {
                    screen = 4;
                    break;
                }
                return;
            case 7:
                if (select) {
                    screen = 19;
                    enterScreen();
                    redraw();
                }
                if (back) {
                    screen = 4;
                    break;
                }
                return;
            case 8:
                // The options menu wraps over two items: 0 toggles sound and 1 opens the reset
                // confirmation.
                if (up) {
                    selection--;
                    redraw();
                    if (selection < 0) {
                        selection = 1;
                        redraw();
                    }
                }
                if (down) {
                    selection++;
                    redraw();
                    if (selection > 1) {
                        selection = 0;
                        redraw();
                    }
                }
                if (select) {
                    switch (selection) {
                        case 0:
                            soundOn = !soundOn;
                            redraw();
                            break;
                        case 1:
                            screen = 7;
                            enterScreen();
                            selection = 0;
                            redraw();
                            break;
                        default:
                            break;
                    }
                }
                if (back) {
                    screen = 4;
                    enterScreen();
                    selection = 0;
                    redraw();
                    return;
                }
                return;
            case 11:
                // Confirming exit hands EVENT_DEATH to the base class's handleVisibility.
                if (select) {
                    handleVisibility(EVENT_DEATH);
                }
                if (back) {
                    screen = 4;
                    enterScreen();
                    selection = 0;
                    redraw();
                    return;
                }
                return;
            case 12:
                // The pause menu stops sound every tick; up and down wrap over its three items.
                stopSound();
                if (up) {
                    selection--;
                    redraw();
                    if (selection < 0) {
                        selection = 2;
                        redraw();
                    }
                }
                if (down) {
                    selection++;
                    redraw();
                    if (selection > 2) {
                        selection = 0;
                        redraw();
                    }
                }
                if (select && !menuConfirmed) {
                    switch (selection) {
                        case 0:
                            screen = 15;
                            enterScreen();
                            redraw();
                            return;
                        case 1:
                            soundOn = !soundOn;
                            redraw();
                            return;
                        // Main menu from pause frees the story, intro and level resources and
                        // reloads the menu graphics before entering screen 4.
                        case 2:
                            screen = 4;
                            releaseStory();
                            releaseLevelIntro();
                            selection = 0;
                            releaseLevel();
                            level++;
                            if (level == 2) {
                                level = 3;
                            }
                            loadMenu();
                            enterScreen();
                            selection = 0;
                            redraw();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 13:
                return;
            case 14:
                scrollLine = 0;
                textTop = 0;
                // Right moves up only as far as unlockedLevel and left down to 0, both skipping
                // level 2, so the choices are 0, 1 and 3.
                if (isRightPressed() && level < 3 && level < unlockedLevel) {
                    level++;
                    if (level == 2) {
                        level = 3;
                    }
                    selectLevelPreview();
                }
                if (isLeftPressed() && level > 0) {
                    level--;
                    if (level == 2) {
                        level = 1;
                    }
                }
                // Select goes to the level intro, loading its image and freeing the level-select
                // graphics first.
                if (isSelectPressed()) {
                    System.gc();
                    screen = 27;
                    loadLevelIntro();
                    releaseLevelSelect();
                    enterScreen();
                    redraw();
                }
                if (isBackPressed()) {
                    screen = 4;
                    releaseLevelSelect();
                    enterScreen();
                    redraw();
                }
                // Redraw whenever keys changed so the choice and the arrows update.
                if (super.keysChangedLastFrame) {
                    redraw();
                    return;
                }
                return;
            case 15:
                // scrollLine is cleared each play tick, so tutorial text drawn by drawScrollText
                // restarts at the top.
                scrollLine = 0;
                if (select && tutorialFlag) {
                    textTop = 0;
                    tutorialTicks = 0;
                }
                // lastState keeps the most recent non-zero action, which the punch chain below
                // reads.
                lastState = currentState != 0 ? currentState : lastState;
                // comboTimer counts the ticks left in the combo window; when it runs out the combo
                // resets and lastState becomes 15, so the next chained punch starts again at 13.
                if (comboTimer > 0) {
                    comboTimer--;
                } else {
                    comboKey = 0;
                    lastState = 15;
                    comboCount = 0;
                }
                if (attackCooldown > 0) {
                    attackCooldown--;
                }
                // A pickup is collected when the player has no gun and no ammo, is below state 21
                // and not in frames 15 or 16, and a 10-pixel-high box above the feet overlaps it;
                // pickups left behind the stop's left edge are dropped. i is stepped back after
                // each removal.
                for (int i = 0; i < pickups.size(); i++) {
                    Projectile pickup = (Projectile) pickups.elementAt(i);
                    if (!armed && ammo <= 0 && currentState < 21 && player.frameIndex != 16 && player.frameIndex != 15
                            && intersects(currentX - player.getWidth(0) / 2, currentY - 10, player.getWidth(0),
                            10, pickup.x - map.viewX, pickup.y, pickupImageA.getWidth(), pickupImageA.getHeight())) {
                        currentState = 21;
                        player.setFrame(13);
                        armed = true;
                        ammo = pickup.amount;
                        pickups.removeElementAt(i--);
                        rageActive = false;
                    } else if (pickup.x < stopX - stageWidth) {
                        pickups.removeElementAt(i--);
                    }
                }
                if (player.frameIndex == 3) {
                    comboKey = -1;
                }
                // Movement and attack keys are read only outside states 29, 30 and -1 and outside
                // shooting frame 6, and further only outside frames 3 and 7 and while edgeBlocked
                // is clear. Later checks overwrite currentState, so an attack pressed this tick
                // wins over movement.
                if (currentState != 29 && player.frameIndex != 6 && currentState != 30 && currentState != -1) {
                    if (player.frameIndex != 3 && !edgeBlocked && player.frameIndex != 7) {
                        currentState = 0;
                        // Keys 1 or 18 move up and 6 or 24 move down, each only while inside the
                        // lane band.
                        if ((isKeyHeld((byte) 1) || isKeyHeld((byte) 18)) && currentY > laneTop) {
                            currentState = 1;
                        }
                        if ((isKeyHeld((byte) 6) || isKeyHeld((byte) 24)) && currentY < laneBottom) {
                            currentState = 2;
                        }
                        // Left or right starts a walk, or a run when frame 2 already shows; with
                        // rage active the player always runs.
                        if (isKeyHeld((byte) 2) || isKeyHeld((byte) 20)) {
                            if (!rageActive) {
                                currentState = 3;
                                facingRight = false;
                                if (player.frameIndex == 2) {
                                    currentState = 5;
                                }
                            } else {
                                currentState = 5;
                                facingRight = false;
                                if (player.frameIndex != 2) {
                                    player.setFrame(2);
                                }
                            }
                        }
                        if (isKeyHeld((byte) 5) || isKeyHeld((byte) 22)) {
                            if (!rageActive) {
                                currentState = 4;
                                facingRight = true;
                                if (player.frameIndex == 2) {
                                    currentState = 6;
                                }
                            } else {
                                currentState = 6;
                                if (player.frameIndex != 2) {
                                    player.setFrame(2);
                                }
                                facingRight = true;
                            }
                        }
                        // The special key works only while rage is active.
                        if (isSpecialPressed() && rageActive) {
                            currentState = 20;
                            attacking = true;
                            redraw();
                        }
                        if (!facingRight) {
                            // Kick keys map by facing: facing left, round kick is state 10 and
                            // kick 11; facing right, round kick is 12 and kick 10.
                            if (isRoundKickPressed()) {
                                System.out.println("ROUND KICK");
                                currentState = 10;
                                attacking = true;
                                redraw();
                            }
                            if (isKickPressed()) {
                                currentState = 11;
                                attacking = true;
                                redraw();
                            }
                        } else {
                            if (isRoundKickPressed()) {
                                System.out.println("ROUND KICK");
                                currentState = 12;
                                attacking = true;
                                redraw();
                            }
                            if (isKickPressed()) {
                                currentState = 10;
                                attacking = true;
                                redraw();
                            }
                        }
                        // Punch with a loaded gun shoots, state 26. Unarmed, a punch soon after a
                        // negative comboKey or while running becomes a kick (12 facing right, 11
                        // left); within 5 ticks of releasing punch it chains 13, 14, 15 by
                        // lastState; otherwise it starts at 13. Example: punch, release it
                        // (comboKey 21, comboTimer 5) and punch again within 5 ticks with
                        // lastState 13 to get 14.
                        if (fire || isPunchPressed()) {
                            if (armed && ammo > 0) {
                                currentState = 26;
                                redraw();
                            } else {
                                if (comboKey < 0 && comboTimer > 0 || player.frameIndex == 2) {
                                    currentState = facingRight ? (byte) 12 : (byte) 11;
                                } else if (comboKey == 21) {
                                    switch (lastState) {
                                        case 13:
                                            currentState = 14;
                                            break;
                                        case 14:
                                            currentState = 15;
                                            break;
                                        default:
                                            currentState = 13;
                                            break;
                                    }
                                    comboTimer = 5;
                                    comboCount++;
                                } else {
                                    currentState = 13;
                                }
                                punchCycle++;
                                if (punchCycle > 3) {
                                    punchCycle = 0;
                                }
                                attacking = true;
                                redraw();
                            }
                        }
                        if (isDodgeLeftPressed()) {
                            currentState = 16;
                            attacking = true;
                            facingRight = false;
                            redraw();
                        }
                        if (isDodgeRightPressed()) {
                            attacking = true;
                            facingRight = true;
                            currentState = 16;
                            redraw();
                        }
                    }
                    // While these animations show, the frame forces the matching state, so key
                    // handling cannot switch actions mid-animation.
                    if (player.frameIndex == 5) {
                        currentState = 13;
                    }
                    if (player.frameIndex == 18) {
                        currentState = 20;
                    }
                    if (player.frameIndex == 11) {
                        currentState = 10;
                    }
                    if (player.frameIndex == 14) {
                        currentState = 14;
                    }
                    if (player.frameIndex == 4) {
                        currentState = 15;
                    }
                    if (player.frameIndex == 15) {
                        currentState = 16;
                    }
                    // Key releases record which key came up last in comboKey, and the 5-tick
                    // window opens only when no combo was open. Releasing left or right while
                    // running stores the negated code.
                    if (isKeyReleased((byte) 1) || isKeyReleased((byte) 18)) {
                        if (comboKey == 0) {
                            comboTimer = 5;
                        }
                        comboKey = 1;
                    }
                    if (isKeyReleased((byte) 6) || isKeyReleased((byte) 24)) {
                        if (comboKey == 0) {
                            comboTimer = 5;
                        }
                        comboKey = 6;
                    }
                    if (isKeyReleased((byte) 2) || isKeyReleased((byte) 20)) {
                        if (comboKey == 0) {
                            comboTimer = 5;
                        }
                        comboKey = 2;
                        if (player.frameIndex == 2) {
                            comboKey = -2;
                        }
                    }
                    if (isKeyReleased((byte) 5) || isKeyReleased((byte) 22)) {
                        if (comboKey == 0) {
                            comboTimer = 5;
                        }
                        comboKey = 5;
                        if (player.frameIndex == 2) {
                            comboKey = -5;
                        }
                    }
                    if (isKeyReleased((byte) 28) || isKeyReleased((byte) 21)) {
                        if (comboKey == 0) {
                            comboTimer = 5;
                        }
                        comboKey = 21;
                    }
                }
                // Back during the tutorial skips to its final step; otherwise it frees menu and
                // retry graphics and pauses.
                if (isBackPressed()) {
                    if (tutorialFlag) {
                        tutorialState = 37;
                        break;
                    }
                    releaseMenu();
                    releaseRetry();
                    screen = 12;
                    break;
                }
                return;
            // Name entry: up cycles A to Z, then a space, then A again, and down runs the other
            // way, so 'Z' up gives ' ' and ' ' up gives 'A'. Left and right move the cursor over
            // the four letters.
            case 16:
                if (up) {
                    if (currentChar == ' ') {
                        currentChar = 'A';
                    } else if (currentChar < 'Z') {
                        currentChar++;
                    } else {
                        currentChar = ' ';
                    }
                    nameBuffer.setCharAt(cursor, currentChar);
                    playerName = nameBuffer.toString();
                    redraw();
                }
                if (down) {
                    if (currentChar == ' ') {
                        currentChar = 'Z';
                    } else if (currentChar > 'A') {
                        currentChar--;
                    } else {
                        currentChar = ' ';
                    }
                    nameBuffer.setCharAt(cursor, currentChar);
                    playerName = nameBuffer.toString();
                    redraw();
                }
                if (left && cursor > 0) {
                    cursor--;
                    currentChar = nameBuffer.charAt(cursor);
                    redraw();
                }
                if (right && cursor < 3) {
                    cursor++;
                    currentChar = nameBuffer.charAt(cursor);
                    redraw();
                }
                // Select stores the name, inserts the score and shows screen 7.
                if (select) {
                    playerName = nameBuffer.toString();
                    insertHighScore();
                    screen = 7;
                    break;
                }
                return;
            case 17:
                if (select) {
                    screen = 14;
                    loadLevelSelect();
                    break;
                }
                return;
            case 18:
                // Leaving game over steps the level forward, skipping 2, frees the level and
                // returns to the main menu.
                if (select) {
                    level++;
                    if (level == 2) {
                        level = 3;
                    }
                    releaseLevel();
                    screen = 4;
                    break;
                }
                return;
            case 19:
                if (select) {
                    // Reset installs new arrays, so any other reference to the old arrays keeps
                    // the old values.
                    highScoreNames = new String[] {"JACK", "JOHN", "JANE"};
                    highScores = new int[] {400, 300, 100};
                    scoresReset = true;
                    screen = 7;
                    enterScreen();
                    redraw();
                }
                if (back) {
                    screen = 7;
                    scoresReset = false;
                    enterScreen();
                    return;
                }
                return;
            case 25:
                // Story pages: 25 leads to 26, and 26 frees the story art and opens level select.
                if (select) {
                    screen = 26;
                    break;
                }
                return;
            case 26:
                scrollText();
                if (select) {
                    releaseStory();
                    screen = 14;
                    loadLevelSelect();
                    break;
                }
                return;
            case 27:
                scrollText();
                // Starting a level frees all menu-side graphics, sets tutorialFlag (updateGame
                // clears it again on levels other than 0) and runs load step 0, since
                // enterScreen(27) put loadStep back to 0.
                if (select) {
                    releaseMenu();
                    releaseLevelIntro();
                    releaseLevelSelect();
                    releaseRetry();
                    releaseLevelComplete();
                    tutorialFlag = true;
                    screen = 31;
                    loadLevelStep();
                    break;
                }
                return;
            case 28:
                if (select) {
                    screen = 4;
                    break;
                }
                return;
            case 29:
                // The level is released on every tick spent here. Select undoes the level++ that
                // updatePlayer made when the player went down: dying on level 1 raised it to 3,
                // and this takes it to 2 and then 1. Health is set to 80 here and enterScreen(27)
                // then sets it to 95.
                releaseLevel();
                if (select) {
                    level--;
                    if (level == 2) {
                        level = 1;
                    }
                    releaseRetry();
                    loadLevelIntro();
                    health = 80;
                    screen = 27;
                    enterScreen();
                    redraw();
                }
                // Back steps the level forward once more, skipping 2, and returns to the main
                // menu.
                if (back) {
                    health = 80;
                    level++;
                    if (level == 2) {
                        level = 3;
                    }
                    releaseLevel();
                    screen = 4;
                    break;
                }
                return;
            default:
                return;
        }
        enterScreen();
        redraw();
    }

    /**
     * Shows the preview frame for the level: 1, 3, 5 or 7 for levels 0 to 3.
     */
    private void selectLevelPreview()
    {
        switch (level) {
            case 0:
                levelPreview.setFrame(1);
                return;
            case 1:
                levelPreview.setFrame(3);
                return;
            case 2:
                levelPreview.setFrame(5);
                return;
            case 3:
                levelPreview.setFrame(7);
                break;
            default:
                break;
        }
    }

    /**
     * Loading screen, called once per frame: runs the load step for the current loadStep and adds
     * 2, so a level loads over steps 0, 2, ... 20 and play starts when loadStep passes 20. Dots
     * appear after 5, 11 and 16 frames and the count resets after 25.
     */
    private void drawLoading(Graphics graphics)
    {
        // The first frame repeats step 0, which handleInput already ran when leaving the intro.
        loadLevelStep();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        clearScreen(graphics);
        loadingDots++;
        drawWrapped(graphics, "Loading", 240, 125, textY, 17, 2);
        if (loadingDots > 5) {
            drawWrapped(graphics, ".", 240, 150, textY, 17, 2);
        }
        if (loadingDots > 11) {
            drawWrapped(graphics, "    .", 240, 150, textY, 17, 2);
        }
        if (loadingDots > 16) {
            drawWrapped(graphics, "       .", 240, 150, textY, 17, 2);
        }
        if (loadingDots > 25) {
            loadingDots = 0;
        }
        loadStep += 2;
        // Play starts with a 240-pixel stage that ends at world x 240.
        if (loadStep > 20) {
            stopX = 240;
            stageWidth = 240;
            screen = 15;
            enterScreen();
        }
        enterScreen();
    }

    // loads the current level a piece at a time, driven by loadStep
    private void loadLevelStep()
    {
        // Every step, not only the first, reloads the HUD images, resets player state and puts the
        // player at x 80 in the middle of the lane; only the switch on loadStep does step-specific
        // work, and steps without a case do nothing.
        gameStarted = false;
        curtainTop = 0;
        curtainBottom = 160;
        System.out.println(new StringBuffer("Load Game ").append(gameStarted).toString());
        hudImage = Resources.loadImage(4101);
        pickupImageA = Resources.loadImage(4104);
        pickupImageB = Resources.loadImage(4105);
        rageFlameSmall = Resources.loadImage(5145);
        rageFlameMedium = Resources.loadImage(5146);
        rageFlameLarge = Resources.loadImage(5147);
        rageLabel = Resources.loadImage(5143);
        resetPlayerState();
        switch (level) {
            case 0:
                laneTop = 225;
                laneBottom = 260;
                enemyFocus = new Vector(0);
                currentX = 80;
                currentY = (laneTop + laneBottom) / 2;
                // Level 0: step 0 starts the tutorial at step 30, 2 builds the player, 4 loads
                // enemy kinds 0 and 3, 6 to 10 the prop frames and arrow, 12 fresh lists and box
                // arrays, and 14 the map and stop data.
                switch (loadStep) {
                    case 0:
                        tutorialFlag = true;
                        popupVisible = true;
                        tutorialState = 30;
                        return;
                    case 2:
                        playerAnimations = Resources.loadAnimationSet(1025);
                        playerAnimations.frames = Resources.loadFrames(1035);
                        player = new TileSprite(playerAnimations);
                        currentState = 0;
                        player.setFrame(currentState);
                        facingRight = true;
                        return;
                    case 4:
                        enemyAnimations = new Layer[4];
                        enemyAnimations[0] = Resources.loadAnimationSet(1027);
                        enemyAnimations[0].frames = Resources.loadFrames(1038);
                        enemyAnimations[3] = Resources.loadAnimationSet(1026);
                        enemyAnimations[3].frames = Resources.loadFrames(1037);
                        return;
                    case 6:
                        type15Frames = Resources.loadFrames(1030);
                        return;
                    case 8:
                        type16Frames = Resources.loadFrames(1031);
                        type18Frames = Resources.loadFrames(1033);
                        return;
                    case 10:
                        goArrow = Resources.loadImage(1044);
                        return;
                    case 12:
                        enemies = new Vector(0);
                        pickups = new Vector(0);
                        playerBoxes = CollisionBox.createArray(null, 5);
                        enemyBoxes = CollisionBox.createArray(null, 5);
                        return;
                    case 14:
                        currentStop = 0;
                        currentWave = -1;
                        // loadLevel drives the levelCallback methods that build map, solidMap,
                        // stops and waves; currentWave -1 makes the first spawnWave use wave 0.
                        loadLevel(1058);
                        for (int i = 0; i < 4; i++) {
                            tutorialSteps[i] = false;
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                laneTop = 245;
                laneBottom = 305;
                currentX = 80;
                currentY = (laneTop + laneBottom) / 2;
                // Level 1 spreads the same work over steps 2 to 18, loading enemy kinds 1 and 3
                // and the medkit and prop frames.
                switch (loadStep) {
                    case 0:
                        return;
                    case 2:
                        enemyFocus = new Vector(0);
                        return;
                    case 4:
                        playerAnimations = Resources.loadAnimationSet(1025);
                        playerAnimations.frames = Resources.loadFrames(1035);
                        player = new TileSprite(playerAnimations);
                        currentState = 0;
                        return;
                    case 6:
                        player.setFrame(currentState);
                        facingRight = true;
                        medkitFrames = Resources.loadFrames(5122);
                        return;
                    case 8:
                        enemyAnimations = new Layer[4];
                        enemyAnimations[1] = Resources.loadAnimationSet(1028);
                        enemyAnimations[1].frames = Resources.loadFrames(1039);
                        enemyAnimations[3] = Resources.loadAnimationSet(1026);
                        enemyAnimations[3].frames = Resources.loadFrames(1037);
                        return;
                    case 10:
                        Resources.loadFrames(3072);
                        type1Frames = Resources.loadFrames(3073);
                        type4Frames = Resources.loadFrames(3075);
                        type5Frames = Resources.loadFrames(3076);
                        type6Frames = Resources.loadFrames(3077);
                        return;
                    case 12:
                        type7Frames = Resources.loadFrames(3078);
                        type8Frames = Resources.loadFrames(3079);
                        type9Frames = Resources.loadFrames(3080);
                        type10Frames = Resources.loadFrames(3081);
                        return;
                    case 14:
                        type11Frames = Resources.loadFrames(3082);
                        type17Frames = Resources.loadFrames(3074);
                        goArrow = Resources.loadImage(1044);
                        return;
                    case 16:
                        enemies = new Vector(0);
                        pickups = new Vector(0);
                        playerBoxes = CollisionBox.createArray(null, 5);
                        enemyBoxes = CollisionBox.createArray(null, 5);
                        return;
                    case 18:
                        currentStop = 0;
                        currentWave = -1;
                        loadLevel(3095);
                        for (int i = 0; i < 4; i++) {
                            tutorialSteps[i] = false;
                        }
                        return;
                    default:
                        return;
                }
            case 2:
                return;
            case 3:
                laneTop = 256;
                laneBottom = 315;
                currentX = 80;
                currentY = (laneTop + laneBottom) / 2;
                // Level 3 loads enemy kinds 1, 2 and 3 and the medkits at step 6, and the map with
                // the boss icon at step 18; steps 8 to 12 do nothing.
                switch (loadStep) {
                    case 0:
                        return;
                    case 2:
                        enemyFocus = new Vector(0);
                        return;
                    case 4:
                        playerAnimations = Resources.loadAnimationSet(1025);
                        playerAnimations.frames = Resources.loadFrames(1035);
                        player = new TileSprite(playerAnimations);
                        currentState = 0;
                        player.setFrame(currentState);
                        facingRight = true;
                        return;
                    case 6:
                        enemyAnimations = new Layer[4];
                        medkitFrames = Resources.loadFrames(5122);
                        enemyAnimations[1] = Resources.loadAnimationSet(1028);
                        enemyAnimations[1].frames = Resources.loadFrames(1039);
                        enemyAnimations[2] = Resources.loadAnimationSet(1024);
                        enemyAnimations[2].frames = Resources.loadFrames(1032);
                        enemyAnimations[3] = Resources.loadAnimationSet(1026);
                        enemyAnimations[3].frames = Resources.loadFrames(1037);
                        return;
                    case 8:
                        return;
                    case 14:
                        goArrow = Resources.loadImage(1044);
                        return;
                    case 16:
                        enemies = new Vector(0);
                        pickups = new Vector(0);
                        playerBoxes = CollisionBox.createArray(null, 5);
                        enemyBoxes = CollisionBox.createArray(null, 5);
                        return;
                    case 18:
                        currentStop = 0;
                        currentWave = -1;
                        loadLevel(1057);
                        for (int i = 0; i < 4; i++) {
                            tutorialSteps[i] = false;
                        }
                        bossIcon = Resources.loadImage(4102);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Stops whatever the sound player is playing.
     */
    public final void stopSound()
    {
        soundPlayer.stop();
    }

    /**
     * Boss bar: an 85-wide black background at x 125 and a red bar growing left from x 210 by 2
     * pixels per health point, so health 20 fills x 170 to 210.
     */
    private void drawBossHealth(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(125, 18, 85, 10);
        graphics.setColor(16711680);
        graphics.fillRect(210 - bossHealth * 2, 18, bossHealth * 2, 10);
        drawImage(graphics, bossIcon, 240 - bossIcon.getWidth() - 3, 3, 20);
    }

    /**
     * Schedules a sound to start 500 ms later on the timer thread and does nothing on the pause
     * screen. The task checks soundOn when it runs, stops the current sound and plays
     * pendingSound; errors from the sound player are printed, and a cancelled timer makes the
     * request a no-op.
     */
    private void playSound(int sound)
    {
        if (screen == 12) {
            return;
        }
        pendingSound = sound;
        try {
            soundTimer.schedule(new TimerTask() {
                public final void run() {
                    try {
                        if (!soundOn) {
                            return;
                        }
                        stopSound();
                        soundPlayer.setEnabled(true);
                        soundPlayer.play(pendingSound);
                    } catch (Throwable e) {
                        System.out.println(new StringBuffer("Error in IASDK.start ").append(e).toString());
                    }
                }
            }, 500L);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws one frame for the current screen. During play it first tests every enemy near the
     * player's row for overlaps between the player's and the enemy's collision boxes and applies
     * damage, pushes and reactions, then calls drawGame.
     */
    public final void renderScene(Graphics graphics)
    {
        if (tutorialTicks == 150) {
            tutorialTicks = 0;
        }
        // A canvas wider than 240 is not supported: sound stops, play switches to the pause menu
        // and only a message is drawn until the width is 240 or less again.
        if (getWidth() > 240) {
            unsupportedMode = true;
            stopSound();
            if (screen == 15) {
                selection = 0;
                scrollLine = 0;
                textTop = 0;
                tutorialTicks = 0;
                screen = 12;
                enterScreen();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 500, 500);
            drawText(graphics, "The Game Does Not Support", 160, 100, 17, 2);
            drawText(graphics, "This Mode.", 160, 120, 17, 2);
            redraw();
            return;
        }
        if (unsupportedMode) {
            unsupportedMode = false;
        }
        switch (screen) {
            case 0:
                drawSplash(graphics);
                return;
            case 1:
                drawLogo(graphics);
                return;
            case 2:
                drawSoundQuestion(graphics);
                return;
            case 3:
                drawTitle(graphics);
                return;
            case 4:
                drawMainMenu(graphics);
                return;
            case 5:
                return;
            case 6:
                drawHelp(graphics);
                return;
            case 7:
                return;
            case 8:
                drawOptions(graphics);
                return;
            case 9:
                drawAbout(graphics);
                return;
            case 10:
                drawInfo(graphics);
                return;
            case 11:
                drawExitConfirm(graphics);
                return;
            case 12:
                drawPauseMenu(graphics);
                break;
            case 13:
                return;
            case 14:
                drawLevelSelect(graphics);
                graphics.setColor(16777215);
                drawText(graphics, "SELECT", 5, 305, 20, 2);
                drawText(graphics, "BACK", 205, 305, 20, 2);
                return;
            case 15:
                if (gameStarted) {
                    tutorialTicks++;
                }
                // Collision boxes follow the latest sprite frames before testing.
                player.updateBounds();
                for (int i = 0; i < enemies.size(); i++) {
                    Monster enemy = (Monster) enemies.elementAt(i);
                    enemy.sprite.updateBounds();
                    // Only enemies within 5 pixels of the player's y are tested, or within 10
                    // during frame 3.
                    if (Math.abs(player.posY - enemy.sprite.posY) <= 5 || player.frameIndex == 3 && Math.abs(player.posY - enemy.sprite.posY) <= 10) {
                        // Box set 1 is used as the attack box and set 0 as the body box by the two
                        // tests below.
                        for (int attackBox = 0; attackBox < 2; attackBox++) {
                            for (int targetBox = 0; targetBox < 2; targetBox++) {
                                if (checkHit(attackBox, targetBox, enemy)) {
                                    // Any contact ends the punch chain count.
                                    comboCount = 0;
                                    // player's attack box touched the enemy's body
                                    if (attackBox == 1 && targetBox == 0 && (enemy.frameCount == 0 || enemy.frameCount > 10 || currentState == 20) && attacking) {
                                        previousEnemyX = enemy.posX;
                                        if (facingRight) {
                                            enemy.posX += 10;
                                        } else {
                                            enemy.posX -= 10;
                                        }
                                        if (enemy.clamped && !isInsideArena(enemy.posX)) {
                                            enemy.posX = previousEnemyX;
                                        }
                                        // At 1 health or less, kind 2 shows frame 2 in state 8 and
                                        // other kinds go to state 5 with knockback chosen by
                                        // attack frame (1 for frame 18, 0 for frames 3 or 11, -1
                                        // otherwise). Each such blow adds 10 rage while below 68,
                                        // so 60 becomes 70 and rage turns on if the player is
                                        // unarmed.
                                        if (enemy.health <= 1) {
                                            if (enemy.kind == 2) {
                                                enemy.sprite.setFrame(2);
                                                enemy.state = 8;
                                            } else {
                                                if (player.frameIndex == 18) {
                                                    knockback = 1;
                                                } else if (player.frameIndex != 3 && player.frameIndex != 11) {
                                                    knockback = -1;
                                                } else {
                                                    knockback = 0;
                                                }
                                                enemy.state = 5;
                                            }
                                            if (rage < 68 && !rageActive) {
                                                rage += 10;
                                            }
                                            if (rage >= 68 && !armed) {
                                                rageActive = true;
                                            }
                                        } else if (enemy.kind != 2) {
                                            if (player.frameIndex != 3 && player.frameIndex != 11) {
                                                if (player.frameIndex == 18) {
                                                    if (armed && ammo > 0) {
                                                        enemy.state = 8;
                                                    } else {
                                                        enemy.state = 9;
                                                    }
                                                } else if (enemy.sprite.frameIndex != 3) {
                                                    enemy.state = 8;
                                                }
                                            } else {
                                                enemy.state = 7;
                                            }
                                        } else {
                                            // Kind 2 goes to state 7, or to 8 below 10 health
                                            // unless Monster.bossPhase is 3.
                                            enemy.state = 7;
                                            if (Monster.bossPhase != 3 && enemy.health < 10) {
                                                enemy.state = 8;
                                            }
                                            if (enemy.kind == 0) {
                                                enemy.flinched = true;
                                            }
                                        }
                                        // The sprite follows the enemy's new screen x, and
                                        // attacking is cleared so the swing hits once; break
                                        // leaves the target-box loop.
                                        enemy.sprite.setPosX(enemy.posX - map.viewX);
                                        attacking = false;
                                        break;
                                    }
                                    // enemy's attack box touched the player's body
                                    if (targetBox == 1 && attackBox == 0 && enemy.attackPending) {
                                        // On level 2 the push also needs canMove to allow it.
                                        if (level != 2 || canMove(map.viewX + currentX, currentY, 2)) {
                                            if (enemy.facingRight && currentX < 215) {
                                                currentX += 5;
                                            } else if (currentX > 25) {
                                                currentX -= 5;
                                            }
                                        }
                                        // Kinds 0 and 3 may switch to frame 14 in state 10 on
                                        // contact. Kind 2 in frame 5 sets state 27 without damage,
                                        // and in frame 4 returns to state 2 at its sprite's world
                                        // position. Other kinds change nothing here.
                                        switch (enemy.kind) {
                                            case 0:
                                                if (!enemy.flinched) {
                                                    enemy.sprite.setFrame(14);
                                                    enemy.state = 10;
                                                    enemy.flinched = true;
                                                }
                                                if (health > 0) {
                                                    player.setFrame(7);
                                                }
                                                currentState = -1;
                                                health -= 2;
                                                break;
                                            case 2:
                                                if (enemy.sprite.frameIndex == 5) {
                                                    currentState = 27;
                                                    break;
                                                }
                                                if (enemy.sprite.frameIndex == 4) {
                                                    currentState = 29;
                                                    enemy.posX = enemy.sprite.posX + map.viewX;
                                                    enemy.state = 2;
                                                    currentState = -1;
                                                    health -= 2;
                                                    if (health > 4) {
                                                        player.setFrame(7);
                                                    }
                                                    break;
                                                }
                                                if (health > 0) {
                                                    player.setFrame(7);
                                                }
                                                currentState = -1;
                                                health -= 2;
                                                break;
                                            case 3:
                                                if (enemy.sprite.frameIndex == 11) {
                                                    enemy.sprite.setFrame(14);
                                                    enemy.state = 10;
                                                }
                                                if (health > 0) {
                                                    player.setFrame(7);
                                                }
                                                currentState = -1;
                                                health -= 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (health <= 0) {
                                            playerDown = true;
                                        }
                                        player.setPosX(currentX);
                                        if (currentX < enemy.posX - map.viewX) {
                                            facingRight = true;
                                        } else {
                                            facingRight = false;
                                        }
                                        enemy.attackPending = false;
                                    }
                                }
                            }
                        }
                    }
                }
                drawGame(graphics);
                // The go arrow bobs 4 to 9 pixels right of x 190 while the player walks to the
                // next stop.
                if (showGoArrow && !playerTookPosition) {
                    goArrowOffset++;
                    drawImage(graphics, goArrow, 190 + goArrowOffset + 4, 80, 20);
                    if (goArrowOffset > 5) {
                        goArrowOffset = 0;
                        return;
                    }
                }
                break;
            case 16:
                drawNameEntry(graphics);
                return;
            case 17:
                drawLevelComplete(graphics);
                return;
            case 18:
                drawGameOver(graphics);
                return;
            case 19:
            case 20:
                drawMessage(graphics);
                return;
            case 21:
                drawNotice(graphics);
                return;
            case 22:
                return;
            case 23:
                return;
            case 24:
                return;
            case 25:
                drawStory(graphics);
                return;
            case 26:
                drawStoryContinued(graphics);
                return;
            case 27:
                drawLevelIntro(graphics);
                return;
            case 28:
                drawGameComplete(graphics);
                return;
            case 29:
                drawRetry(graphics);
                return;
            case 31:
                drawLoading(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Paints string stringIndex wrapped to width and clipped to a whole number of lines within
     * height, starting at textTop, so scrolling only moves the start y. With height 150 and
     * 14-pixel lines, 140 pixels and 10 lines show. Scroll arrows appear below when lines remain
     * beyond either edge, placed by screen.
     */
    private void drawScrollText(Graphics graphics, int stringIndex, int top, int width, int height)
    {
        textBox.setText(fontRegular, strings.get(stringIndex), width);
        // textTop is reset to top only while unscrolled, so scrolled text keeps its offset between
        // frames.
        if (scrollLine == 0) {
            textTop = top;
        }
        int visibleHeight = height / textBox.lineHeight() * textBox.lineHeight();
        textHeight = visibleHeight;
        graphics.setClip(0, top, 240, visibleHeight);
        textBox.paint(graphics, 120 - textBox.width / 2, textTop, 17);
        // The clip goes back to the full screen for later drawing.
        graphics.setClip(0, 0, 240, 320);
        textLines = textBox.lineCount();
        visibleLines = visibleHeight / textBox.lineHeight();
        if (textLines > visibleLines + scrollLine) {
            if (screen != 26 && screen != 27) {
                if (screen == 15) {
                    drawImage(graphics, scrollDownImage, 118, top + visibleHeight + 4, 24);
                } else {
                    drawImage(graphics, scrollDownImage, 118, top + visibleHeight + 15, 24);
                }
            } else {
                drawImage(graphics, scrollDownImage, 118, top + visibleHeight + 10, 24);
            }
        }
        if (scrollLine > 0) {
            if (screen == 26 || screen == 27) {
                drawImage(graphics, scrollUpImage, 128, top + visibleHeight + 10, 24);
                return;
            }
            if (screen == 15) {
                drawImage(graphics, scrollUpImage, 128, top + visibleHeight + 4, 24);
                return;
            }
            drawImage(graphics, scrollUpImage, 128, top + visibleHeight + 15, 24);
        }
    }

    /**
     * Wraps text to width in the chosen font and paints it; with anchor 17 x is the centre, so the
     * left edge is x minus half the wrapped width. An unknown font code leaves the previous text
     * in textBox.
     */
    private void drawWrapped(Graphics graphics, String text, int width, int x, int y, int anchor, int font)
    {
        switch (font) {
            case 0:
                textBox.setText(fontRegular, text, width);
                break;
            case 1:
                textBox.setText(fontAlt, text, width);
                break;
            case 2:
                textBox.setText(fontBold, text, width);
                break;
            default:
                break;
        }
        textBox.paint(graphics, anchor == 17 ? x - textBox.width / 2 : x, y, anchor);
    }

    /**
     * Moves scrolled text one line per press, down only while lines remain below and up only while
     * scrolled. During play the alternate up and down keys also scroll.
     */
    private void scrollText()
    {
        if (isDownPressed()) {
            if (textLines > visibleLines + scrollLine) {
                scrollLine++;
                textTop -= textBox.lineHeight();
            }
        } else if (isUpPressed() && scrollLine > 0) {
            scrollLine--;
            textTop += textBox.lineHeight();
        }
        if (screen == 15) {
            if (isAltDownPressed()) {
                if (textLines > visibleLines + scrollLine) {
                    scrollLine++;
                    textTop -= textBox.lineHeight();
                    return;
                }
            } else if (isAltUpPressed() && scrollLine > 0) {
                scrollLine--;
                textTop += textBox.lineHeight();
            }
        }
    }

    /**
     * Draws one unwrapped line; font 1 is alternate, 2 bold, anything else regular.
     */
    private void drawText(Graphics graphics, String text, int x, int y, int anchor, int font)
    {
        switch (font) {
            case 1:
                fontAlt.drawString(graphics, text, x, y, anchor);
                return;
            case 2:
                fontBold.drawString(graphics, text, x, y, anchor);
                return;
            default:
                fontRegular.drawString(graphics, text, x, y, anchor);
                return;
        }
    }

    /**
     * Draws the soft-key labels for the current screen at the bottom corners. The left key shows
     * OK on screens 4, 8, 12, 17, 25, 26, 27 and 28, YES on 2 and 29, and YES on unlisted screens
     * outside the tutorial; the right key shows NO on 2, 11, 19 and 29 and BACK on the text
     * screens. During a tutorial popup it shows NEXT or OK and SKIP.
     */
    private void drawSoftKeys(Graphics graphics)
    {
        graphics.setColor(16777215);
        if (leftSoftKey != -1) {
            if (screen == 25) {
                drawText(graphics, "OK", 5, 305, 20, 2);
            }
            if (screen == 7 && !scoresReset) {
                graphics.drawString("RESET", 5, 305, 20);
            }
            // PRESS OK shows for counts 0 to 9 of a 0 to 20 cycle, 10 of every 21 frames.
            if (screen == 3) {
                if (pressOkBlink < 10) {
                    drawText(graphics, "PRESS OK", 100, 305, 20, 2);
                }
                pressOkBlink++;
                if (pressOkBlink > 20) {
                    pressOkBlink = 0;
                }
            }
            if (screen != 4 && screen != 8 && screen != 26 && screen != 27 && screen != 2 && screen != 17 && screen != 29 && screen != 28 && screen != 12) {
                if (screen != 6 && screen != 9 && screen != 7 && screen != 10 && screen != 11 && screen != 25 && screen != 3 && !tutorialFlag) {
                    graphics.setColor(16777215);
                    drawText(graphics, "YES", 5, 305, 20, 2);
                }
            } else {
                graphics.setColor(16777215);
                if (screen != 2 && screen != 29) {
                    drawText(graphics, "OK", 5, 305, 20, 2);
                } else {
                    drawText(graphics, "YES", 5, 305, 20, 2);
                }
            }
        }
        if (rightSoftKey != -1 && (screen == 2 || screen == 11 || screen == 19 || screen == 29)) {
            graphics.setColor(16777215);
            drawText(graphics, "NO", 215, 305, 20, 2);
        } else if (rightSoftKey != -1 && (screen == 6 || screen == 9 || screen == 8 || screen == 10 || screen == 7)) {
            drawText(graphics, "BACK", 205, 305, 20, 2);
        }
        if (tutorialFlag && screen != 4 && screen != 2 && screen != 3 && screen != 6 && screen != 9 && screen != 10 && screen != 8) {
            graphics.setColor(16777215);
            if (popupVisible && screen == 15) {
                switch (tutorialState) {
                    case 36:
                    case 37:
                        drawText(graphics, "OK", 5, 305, 20, 2);
                        break;
                    default:
                        drawText(graphics, "NEXT", 5, 305, 20, 2);
                        break;
                }
                drawText(graphics, "SKIP", 210, 305, 20, 2);
            }
        }
    }

    /**
     * Sound question: string textId centred on a black screen with YES and NO.
     */
    private void drawSoundQuestion(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        clearScreen(graphics);
        drawWrapped(graphics, strings.get(textId), 180, 120, 160, 17, 0);
        drawSoftKeys(graphics);
    }

    /**
     * Title image with the blinking PRESS OK label.
     */
    private void drawTitle(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        drawImage(graphics, titleImage, 0, 0, 20);
        drawSoftKeys(graphics);
    }

    /**
     * Loads the menu tile frames, labels, buttons and the cursor sprite that every menu screen
     * paints.
     */
    private void loadMenu()
    {
        menuFrames = GameEngine.loadTiles(5124);
        menuLabels = GameEngine.loadLayer(5121);
        menuLabels.frames = menuFrames;
        menuButtons = GameEngine.loadLayer(5120);
        menuButtons.frames = GameEngine.loadTiles(5123);
        menuCursor = new TileSprite(menuButtons);
        menuCursor.setFrame(0);
        Resources.loadImage(5151);
        Resources.loadImage(5152);
        Resources.loadImage(5149);
        Resources.loadImage(5150);
    }

    /**
     * Draws the main menu. Idle, every item but the selected one shows a button at y 45 + i * 50
     * with its label, and the cursor and highlighted label mark the selection, with the sound item
     * showing its on or off frame. After a choice the other items slide off and the cursor rises.
     */
    private void drawMainMenu(Graphics graphics)
    {
        clearScreen(graphics);
        if (!menuConfirmed) {
            for (int i = 0; i <= menuLast - menuFirst; i++) {
                if (i != selection) {
                    menuButtons.frame(0).paint(graphics, 120, 45 + i * 50, 0);
                }
                if (i == 2) {
                    if (soundOn) {
                        menuLabels.frame(2).paint(graphics, 120, 40, 0);
                    } else {
                        menuLabels.frame(5).paint(graphics, 120, 40, 0);
                    }
                } else {
                    menuLabels.frame(i).paint(graphics, 120, 40, 0);
                }
            }
            menuCursor.paint(graphics, 120, 10 + selection * 50, 0);
            menuCursor.advance(tickTime);
            if (selection == 2) {
                if (soundOn) {
                    menuLabels.frame(8).paint(graphics, 120, 40, 0);
                } else {
                    menuLabels.frame(11).paint(graphics, 120, 40, 0);
                }
            } else {
                menuLabels.frame(selection + 6).paint(graphics, 120, 40, 0);
            }
            drawSoftKeys(graphics);
            return;
        }
        // the other buttons slide off while the chosen one moves to the top
        for (int i = 0; i <= menuLast - menuFirst; i++) {
            // menuSlide grows 5 per item per frame, so 25 each frame with five items; even items
            // slide right and odd ones left.
            menuSlide += 5;
            if (i != selection) {
                menuButtons.frame(0).paint(graphics, 120 + (i % 2 == 0 ? menuSlide : -menuSlide), 45 + i * 50, 0);
                menuLabels.frame(i).paint(graphics, 120 + (i % 2 == 0 ? menuSlide : -menuSlide), 40, 0);
            }
        }
        // The cursor rises by half of menuSlide until it reaches y 10; for item 3 it starts at 160
        // and arrives when menuSlide is about 300.
        if (10 + selection * 50 - menuSlide / 2 > 0) {
            menuCursor.paint(graphics, 120, 10 + selection * 50 - menuSlide / 2, 0);
            menuCursor.advance(tickTime);
            menuLabels.frame(selection + 6).paint(graphics, 120, 40 - menuSlide / 2, 0);
            return;
        }
        menuCursor.paint(graphics, 120, 10, 0);
        menuCursor.advance(tickTime);
        menuLabels.frame(selection + 6).paint(graphics, 120, 40 - selection * 50, 0);
    }

    /**
     * Draws the three pause items 30 pixels apart from y 120, the selected one in bold; the sound
     * item reads SOUND ON or SOUND OFF from soundOn. pauseItemY is put back to 120 so the next
     * frame starts at the top.
     */
    private void drawPauseMenu(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        pauseItems[0] = "RESUME";
        pauseItems[1] = "SOUND ON";
        pauseItems[2] = "MAIN MENU";
        for (int i = 0; i < 3; i++) {
            if (selection == i) {
                if (selection == 1) {
                    if (soundOn) {
                        drawWrapped(graphics, "SOUND ON", 120, pauseMenuX, pauseItemY, 17, 2);
                    } else {
                        drawWrapped(graphics, "SOUND OFF", 120, pauseMenuX, pauseItemY, 17, 2);
                    }
                } else {
                    drawWrapped(graphics, pauseItems[selection], 120, pauseMenuX, pauseItemY, 17, 2);
                }
                pauseItemY += 30;
            } else {
                if (i == 1) {
                    if (soundOn) {
                        drawWrapped(graphics, "SOUND ON", 120, pauseMenuX, pauseItemY, 17, 0);
                    } else {
                        drawWrapped(graphics, "SOUND OFF", 120, pauseMenuX, pauseItemY, 17, 0);
                    }
                } else {
                    drawWrapped(graphics, pauseItems[i], 120, pauseMenuX, pauseItemY, 17, 0);
                }
                pauseItemY += 30;
            }
        }
        pauseItemY = 120;
        drawSoftKeys(graphics);
    }

    /**
     * Help screen: the panel slides up and string 28 scrolls inside it, moving with the panel.
     */
    private void drawHelp(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        clearScreen(graphics);
        graphics.setColor(16777215);
        drawPanel(graphics);
        menuCursor.paint(graphics, 120, 10, 0);
        menuCursor.advance(tickTime);
        menuLabels.frame(7).paint(graphics, 120, -10, 0);
        drawScrollText(graphics, 28, 110 + panelOffset, 150, 150);
        drawSoftKeys(graphics);
    }

    /**
     * Options screen; it draws only the black background while menuConfirmed is set.
     */
    private void drawOptions(Graphics graphics)
    {
        clearScreen(graphics);
        if (!menuConfirmed) {
            for (int i = 0; i <= menuLast - menuFirst; i++) {
                if (i != selection) {
                    menuButtons.frame(0).paint(graphics, 120, 45 + i * 50, 0);
                }
                if (i == 0) {
                    if (soundOn) {
                        menuLabels.frame(2).paint(graphics, 120, 40, 0);
                    } else {
                        menuLabels.frame(3).paint(graphics, 120, 40, 0);
                    }
                } else if (i == 1) {
                    menuLabels.frame(4).paint(graphics, 120, 40, 0);
                }
            }
            menuCursor.paint(graphics, 120, 10 + selection * 50, 0);
            menuCursor.advance(tickTime);
            if (selection == 0) {
                if (soundOn) {
                    menuLabels.frame(8).paint(graphics, 120, 40, 0);
                } else {
                    menuLabels.frame(9).paint(graphics, 120, 40, 0);
                }
            } else if (selection == 1) {
                menuLabels.frame(10).paint(graphics, 120, 40, 0);
            }
            drawSoftKeys(graphics);
        }
    }

    /**
     * About screen: the sliding panel with string 29 scrolling inside.
     */
    private void drawAbout(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        clearScreen(graphics);
        graphics.setColor(16777215);
        drawPanel(graphics);
        menuCursor.paint(graphics, 120, 10, 0);
        menuCursor.advance(tickTime);
        menuLabels.frame(9).paint(graphics, 120, -110, 0);
        drawScrollText(graphics, 29, 120 + panelOffset, 150, 140);
        drawSoftKeys(graphics);
    }

    /**
     * Info screen: the textId text, then string 30 scrolled below it.
     */
    private void drawInfo(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        clearScreen(graphics);
        graphics.setColor(16777215);
        drawWrapped(graphics, strings.get(textId), 240, 120, textY, 17, 1);
        drawScrollText(graphics, 30, 100, 150, 140);
        drawSoftKeys(graphics);
    }

    /**
     * Exit confirmation inside the panel, with fixed YES and NO labels.
     */
    private void drawExitConfirm(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        clearScreen(graphics);
        drawPanel(graphics);
        menuCursor.paint(graphics, 120, 10, 0);
        menuCursor.advance(tickTime);
        menuLabels.frame(10).paint(graphics, 120, -160, 0);
        drawWrapped(graphics, strings.get(textId), 180, 120, textY + 30, 17, 0);
        drawText(graphics, "YES", 5, 305, 20, 2);
        drawText(graphics, "NO", 215, 305, 20, 2);
    }

    /**
     * Plain message screen for textId, used by screens 19 and 20.
     */
    private void drawMessage(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        clearScreen(graphics);
        drawWrapped(graphics, strings.get(textId), 180, 120, textY, 17, 0);
        drawSoftKeys(graphics);
    }

    /**
     * First story page: background and caption at headerY and titleY, a picture, and string 68
     * scrolling below.
     */
    private void drawStory(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImage(graphics, storyBackground1, 120, headerY + 10, 17);
        drawImage(graphics, storyCaption1, 120, titleY + 5, 17);
        drawImage(graphics, storyImage, 120, 182, 17);
        graphics.setColor(204, 106, 60);
        drawScrollText(graphics, 68, 225, 150, 100);
        drawText(graphics, "NEXT", 5, 305, 20, 2);
    }

    /**
     * Second story page with string 69 scrolling below its art.
     */
    private void drawStoryContinued(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImage(graphics, storyBackground2, 120, headerY + 5, 17);
        drawImage(graphics, storyCaption2, 120, titleY + 5, 17);
        drawScrollText(graphics, 69, 180, 150, 100);
        drawSoftKeys(graphics);
    }

    /**
     * Level intro art and text for level 0, 1 or 3, using strings 70, 71 and 73 in that order.
     */
    private void drawLevelIntro(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (level) {
            case 0:
                drawImage(graphics, level0IntroImage, 120, titleY, 17);
                drawScrollText(graphics, 70, textY, 150, 150);
                break;
            case 1:
                drawImage(graphics, level1IntroImage, 120, titleY, 17);
                drawScrollText(graphics, 71, textY, 150, 150);
                break;
            case 3:
                drawImage(graphics, level3IntroImage, 120, titleY, 17);
                drawScrollText(graphics, 73, textY, 150, 150);
                break;
            default:
                break;
        }
        drawSoftKeys(graphics);
    }

    /**
     * Notice screen: textId text on black.
     */
    private void drawNotice(Graphics graphics)
    {
        clearScreen(graphics);
        drawWrapped(graphics, strings.get(textId), 180, 120, textY, 17, 0);
        drawSoftKeys(graphics);
    }

    /**
     * Game-complete art with the textId text inside a 190 by 80 frame at 27,185.
     */
    private void drawGameComplete(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImage(graphics, completeBackground, 120, 25, 17);
        drawImage(graphics, completeCaption, 120, 60, 17);
        graphics.setColor(204, 106, 60);
        drawRect(graphics, 27, 185, 190, 80);
        drawWrapped(graphics, strings.get(textId), 180, 120, textY + 65, 17, 0);
        drawSoftKeys(graphics);
    }

    /**
     * Level-complete art and the textId text set by enterScreen.
     */
    private void drawLevelComplete(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImage(graphics, levelClearCaption, 120, 60, 17);
        drawImage(graphics, levelClearBackground, 120, 25, 17);
        drawWrapped(graphics, strings.get(textId), 160, 120, textY + 55, 17, 0);
        drawSoftKeys(graphics);
    }

    /**
     * Retry screen: art, the textId text and a TRY AGAIN? prompt answered by YES and NO.
     */
    private void drawRetry(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawImage(graphics, retryBackground, 120, 25, 17);
        drawImage(graphics, retryCaption, 120, 60, 17);
        drawWrapped(graphics, strings.get(textId), 180, 120, textY + 55, 17, 0);
        drawWrapped(graphics, "TRY AGAIN?", 180, 120, 275, 17, 0);
        drawSoftKeys(graphics);
    }

    private void drawGameOver(Graphics graphics)
    {
        clearScreen(graphics);
        graphics.setColor(204, 106, 60);
        graphics.drawString("GAME OVER PAGE", 120, 160, 17);
        drawSoftKeys(graphics);
    }

    /**
     * Tutorial popup: a dark box with the text for the current step; steps 32 and 37 show only the
     * box.
     */
    private void drawTutorialPopup(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.setColor(107, 24, 8);
        graphics.fillRect(14, 55, 210, 90);
        switch (tutorialState) {
            case 30:
                drawScrollText(graphics, 86, 80, 175, 90);
                return;
            case 31:
                drawScrollText(graphics, 87, 70, 175, 90);
                return;
            case 32:
                return;
            case 34:
                drawScrollText(graphics, 88, 80, 175, 90);
                return;
            case 35:
                drawScrollText(graphics, 89, 80, 175, 90);
                return;
            case 36:
                drawScrollText(graphics, 90, 80, 175, 90);
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether any player box of set attackBox overlaps any enemy box of set targetBox.
     * probe fills the scratch array with boxes relative to the sprite and returns their count, and
     * each box is moved to screen space by its sprite's position. The enemy boxes are probed again
     * for each player box, so their offsets are added once; a hit stops only the inner loop.
     */
    private boolean checkHit(int attackBox, int targetBox, Monster enemy)
    {
        boolean hit = false;
        int playerCount = player.probe(playerBoxes, attackBox);
        for (int i = 0; i < playerCount; i++) {
            CollisionBox playerBox = playerBoxes[i];
            playerBox.x += player.posX;
            playerBox.y += player.posY;
            int enemyCount = enemy.sprite.probe(enemyBoxes, targetBox);
            int j = 0;
            while (j < enemyCount) {
                CollisionBox enemyBox = enemyBoxes[j];
                enemyBox.x += enemy.sprite.posX;
                enemyBox.y += enemy.sprite.posY;
                if (!playerBox.intersects(enemyBox)) {
                    j++;
                    continue;
                }
                hit = true;
                break;
            }
        }
        return hit;
    }

    private void redraw()
    {
        requestRepaint();
    }

    /**
     * Key helpers map key codes to actions; the dodges use 17 and 19.
     */
    private boolean isDodgeLeftPressed()
    {
        return isKeyPressed((byte) 17);
    }

    /**
     * Alternate up accepts key 18 or 1; scrollText uses it during play.
     */
    private boolean isAltUpPressed()
    {
        if (!isKeyPressed((byte) 18) && !isKeyPressed((byte) 1)) {
            return false;
        }
        return true;
    }

    private boolean isDodgeRightPressed()
    {
        return isKeyPressed((byte) 19);
    }

    /**
     * Punch accepts key 21 or 8.
     */
    private boolean isPunchPressed()
    {
        if (!isKeyPressed((byte) 21) && !isKeyPressed((byte) 8)) {
            return false;
        }
        return true;
    }

    private boolean isKickPressed()
    {
        return isKeyPressed((byte) 23);
    }

    private boolean isAltDownPressed()
    {
        if (!isKeyPressed((byte) 24) && !isKeyPressed((byte) 6)) {
            return false;
        }
        return true;
    }

    private boolean isRoundKickPressed()
    {
        return isKeyPressed((byte) 25);
    }

    private boolean isSpecialPressed()
    {
        return isKeyPressed((byte) 16);
    }

    private boolean isUpPressed()
    {
        return isKeyPressed((byte) 1);
    }

    private boolean isDownPressed()
    {
        return isKeyPressed((byte) 6);
    }

    private boolean isLeftPressed()
    {
        return isKeyPressed((byte) 2);
    }

    private boolean isRightPressed()
    {
        return isKeyPressed((byte) 5);
    }

    /**
     * Select accepts key 27 or 8, so key 8 counts as select, centre and punch in the same tick.
     */
    private boolean isSelectPressed()
    {
        if (!isKeyPressed((byte) 27) && !isKeyPressed((byte) 8)) {
            return false;
        }
        return true;
    }

    private boolean isBackPressed()
    {
        return isKeyPressed((byte) 29);
    }

    private boolean isCenterPressed()
    {
        return isKeyPressed((byte) 8);
    }

    /**
     * Paints one play frame in layer order: map and props for the level, pickups, the tutorial
     * popup and player while in the tutorial, enemies with the player slotted in by y, level 3's
     * foreground and boss bar, the opening curtain, the HUD, and a green arrow at the bottom right
     * outside the tutorial.
     */
    private void drawGame(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        switch (level) {
            case 0:
                map.setStaticCapacity(1000);
                map.paint(graphics);
                drawForeground(graphics);
                break;
            case 1:
                map.setStaticCapacity(1000);
                placeProps();
                map.paint(graphics);
                drawMedkits(graphics);
                break;
            case 3:
                map.setStaticCapacity(1000);
                placeProps();
                map.paint(graphics);
                drawMedkits(graphics);
                break;
            default:
                break;
        }
        drawPickups(graphics);
        // Tracks whether the loop below has painted the player yet.
        int playerDrawn = 0;
        if (tutorialFlag) {
            if (tutorialFlag && popupVisible && gameStarted) {
                drawTutorialPopup(graphics);
            }
            drawPlayer(graphics);
            drawSoftKeys(graphics);
            if (gameStarted) {
                drawRageBar(graphics);
            }
        }
        // the player is drawn between the enemies in front of and behind it
        for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster) enemies.elementAt(i);
            // Enemies are sorted by y, so the player is drawn before the first enemy lower on
            // screen; at equal y the player goes first unless the enemy is in state 2 or 3.
            if (playerDrawn == 0 && enemy.posY > currentY) {
                drawPlayer(graphics);
                playerDrawn = 1;
            }
            if (playerDrawn == 0 && enemy.posY == currentY && enemy.state != 2 && enemy.state != 3) {
                drawPlayer(graphics);
                playerDrawn = 1;
            }
            enemy.draw(graphics, map.viewX, map.viewY);
            // bossVisible is set by kind-2 enemies and cleared when the first enemy is another
            // kind; the boss bar shows the last kind-2 enemy's health.
            if (enemy.kind == 2) {
                bossVisible = true;
            } else if (i == 0) {
                bossVisible = false;
            }
            if (enemy.kind == 2) {
                bossHealth = enemy.health;
            }
        }
        if (playerDrawn == 0) {
            drawPlayer(graphics);
        }
        if (level == 3) {
            drawForeground(graphics);
            if (bossVisible && playerTookPosition && gameStarted) {
                drawBossHealth(graphics);
            }
        }
        // The two halves start at y 0 and 160 and move 3 pixels a frame; after 54 frames
        // curtainTop passes -160 and play begins.
        if (!gameStarted) {
            graphics.setColor(0);
            graphics.fillRect(0, curtainTop, 240, 160);
            graphics.fillRect(0, curtainBottom, 240, 160);
            curtainTop -= 3;
            curtainBottom += 3;
            if (curtainTop < -160 || curtainBottom > 320) {
                gameStarted = true;
            }
        }
        if (gameStarted) {
            drawHealthBar(graphics);
            drawRageBar(graphics);
            drawImage(graphics, hudImage, 3, 3, 20);
            // The flame cycles over 15 frames: small for 0-5, medium for 6-10, large with the
            // label for 11-14.
            if (rageActive) {
                if (flameFrame <= 5) {
                    drawImage(graphics, rageFlameSmall, 45, 35, 20);
                } else if (flameFrame > 5 && flameFrame <= 10) {
                    drawImage(graphics, rageFlameMedium, 41, 33, 20);
                } else if (flameFrame > 10) {
                    drawImage(graphics, rageFlameLarge, 41, 32, 20);
                    drawImage(graphics, rageLabel, 100, 40, 20);
                }
                flameFrame++;
                if (flameFrame >= 15) {
                    flameFrame = 0;
                }
            }
        }
        if (!tutorialFlag) {
            graphics.setColor(65280);
            // Five lines of width 10, 8, 6, 4 and 2 centred on x 235 form a downward triangle from
            // y 313 to 317.
            for (int i = 0; i < 5; i++) {
                drawClippedLine(graphics, 235 - (5 - i), 313 + i, 235 + (5 - i), 313 + i);
            }
        }
    }

    /**
     * Level 0 only: type-15 items move at one third of the scroll speed, while the other props
     * move with the map.
     */
    private void drawForeground(Graphics graphics)
    {
        switch (level) {
            case 0:
                int scroll = map.viewX;
                for (int i = 0; i < type15X.length; i++) {
                    type15Frames[0].paint(graphics, type15X[i] - scroll / 3, type15Y[i], 0);
                }
                for (int i = 0; i < type16X.length; i++) {
                    type16Frames[0].paint(graphics, type16X[i] - map.viewX, type16Y[i], 0);
                }
                for (int i = 0; i < type18X.length; i++) {
                    type18Frames[0].paint(graphics, type18X[i] - map.viewX, type18Y[i], 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws medkits at their world x minus the view x. Touching one while below 95 health restores
     * 95 and moves the medkit to y -100, far above the lane band, so it cannot be touched again.
     */
    private void drawMedkits(Graphics graphics)
    {
        for (int i = 0; i < medkitX.length; i++) {
            if (intersects(currentX - player.getWidth(0) / 2, currentY - 10, player.getWidth(0), 10, medkitX[i] - map.viewX, medkitY[i], 20, 20) && health != 95) {
                medkitY[i] = -100;
                health = 95;
            } else {
                medkitFrames[0].paint(graphics, medkitX[i] - map.viewX, medkitY[i], 0);
            }
        }
    }

    /**
     * Blinks pickups over a 21-frame cycle, image B for counts up to 10 and A after, and skips
     * pickups at or left of the screen's left edge.
     */
    private void drawPickups(Graphics graphics)
    {
        if (pickups.size() > 0) {
            blinkTimer++;
            if (blinkTimer > 10) {
                pickupImage = pickupImageA;
            } else {
                pickupImage = pickupImageB;
            }
            if (blinkTimer > 20) {
                blinkTimer = 0;
            }
            for (int i = 0; i < pickups.size(); i++) {
                Projectile pickup = (Projectile) pickups.elementAt(i);
                if (pickup.x - map.viewX > 0) {
                    drawImage(graphics, pickupImage, pickup.x - map.viewX, pickup.y, 20);
                }
            }
        }
    }

    private void drawPlayer(Graphics graphics)
    {
        if (!facingRight) {
            player.setFlags(2);
        } else {
            player.setFlags(0);
        }
        player.paintSprite(graphics);
        graphics.setColor(16711680);
        // draws the bullet trace while the shooting frame is shown
        if (player.frameIndex == 6 && player.getTileIndex() == 47) {
            graphics.setColor(192, 192, 192);
            int targetX = traceShot();
            if (facingRight) {
                drawClippedLine(graphics, currentX + 28, currentY - 63, targetX, currentY - 63);
                return;
            }
            drawClippedLine(graphics, currentX - 28, currentY - 63, targetX, currentY - 63);
        }
    }

    /**
     * The black background is 68 wide, the full rage; the yellow bar is rage pixels wide and
     * starts one pixel left of it.
     */
    private void drawRageBar(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(rageBarX, rageBarY + 2, 68, 4);
        graphics.setColor(247, 197, 45);
        for (int i = 0; i < rage; i++) {
            graphics.fillRect(rageBarX - 1, rageBarY + 2, rage, 4);
        }
    }

    // returns the screen x where the shot stops and damages the enemy it hits
    private int traceShot()
    {
        // Takes the first enemy in list order within 5 pixels of the player's y and in front of
        // the player; as the list is sorted by y, this need not be the nearest in x. While
        // attacking is set the shot damages it once: kind 2 loses 10 and other kinds 2.
        for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster) enemies.elementAt(i);
            if (Math.abs(currentY - enemy.posY) <= 5 && (currentX - (enemy.posX - map.viewX) < 0 && facingRight || currentX - (enemy.posX - map.viewX) > 0 && !facingRight)) {
                if (attacking && enemy.health >= 0) {
                    knockback = -1;
                    if (enemy.kind == 2) {
                        enemy.health -= 10;
                        if (enemy.health > 0) {
                            // A kind-2 enemy below 15 health goes to state 8 unless
                            // Monster.bossPhase is 3; otherwise it shows frame 8 in state 7. At 0
                            // or less it shows frame 2 in state 8.
                            if (enemy.health < 15 && Monster.bossPhase != 3) {
                                enemy.state = 8;
                            } else if (enemy.sprite.frameIndex != 8) {
                                enemy.sprite.setFrame(8);
                                enemy.state = 7;
                            }
                        } else if (enemy.sprite.frameIndex != 2) {
                            enemy.sprite.setFrame(2);
                            enemy.state = 8;
                        }
                    } else {
                        enemy.health -= 2;
                        if (enemy.health > 0) {
                            if (enemy.sprite.frameIndex != 3) {
                                enemy.sprite.setFrame(3);
                                enemy.state = 8;
                            }
                        } else if (enemy.sprite.frameIndex != 6) {
                            enemy.sprite.setFrame(6);
                            enemy.state = 5;
                        }
                    }
                    attacking = false;
                }
                // The result is a screen x; with no target the shot runs to the screen edge, 240
                // facing right or 0 facing left.
                return enemy.posX - map.viewX;
            }
        }
        if (facingRight) {
            return 240;
        }
        return 0;
    }

    /**
     * Runs once when a screen is entered: stops sound, then sets the screen's text id and y, loads
     * its resources and starts its music. Screen 17 also advances the level and saves progress,
     * and screen 27 resets health and rage for the level about to load.
     */
    private void enterScreen()
    {
        stopSound();
        switch (screen) {
            case 2:
                textId = 0;
                textY = 140;
                break;
            case 4:
                menuFirst = 14;
                menuLast = 18;
                menuSpacing = 30;
                // Entering the main menu resets level to 0.
                level = 0;
                menuSlide = 0;
                playSound(22);
                loadMenu();
                break;
            case 6:
                textId = 15;
                textY = 20;
                selection = 0;
                // The panel starts 175 pixels low and drawPanel slides it up.
                panelOffset = 175;
                loadPanel();
                break;
            case 7:
                textId = 20;
                textY = 20;
                break;
            case 8:
                menuFirst = 0;
                menuLast = 1;
                menuSpacing = 25;
                break;
            case 9:
                textId = 17;
                textY = 20;
                selection = 0;
                panelOffset = 175;
                loadPanel();
                break;
            case 10:
                textId = 21;
                textY = 20;
                selection = 0;
                break;
            case 11:
                textId = 1;
                textY = 140;
                loadPanel();
                break;
            case 12:
                menuFirst = 0;
                menuLast = 2;
                menuSpacing = 25;
                break;
            case 15:
                switch (level) {
                    case 0:
                        playSound(18);
                        break;
                    case 1:
                        playSound(19);
                        break;
                    case 3:
                        playSound(21);
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                releaseLevel();
                loadLevelComplete();
                playSound(23);
                switch (level) {
                    case 0:
                        textId = 82;
                        break;
                    case 1:
                        textId = 83;
                        break;
                    default:
                        break;
                }
                // The finished level is stepped past, skipping 2, and unlockedLevel rises to it if
                // lower: finishing level 1 sets level to 3 and saves 3 when 1 was the highest
                // unlocked.
                level++;
                if (level == 2) {
                    level = 3;
                }
                if (unlockedLevel < level && level <= 3) {
                    unlockedLevel = level;
                    syncProgress(1);
                }
                textY = 140;
                break;
            case 18:
                textId = 61;
                textY = 140;
                // Screens 18 and 21 both set ammo to 5.
                ammo = 5;
                break;
            case 19:
                textId = 2;
                textY = 140;
                break;
            case 21:
                textId = 33;
                textY = 140;
                ammo = 5;
                break;
            case 25:
                textId = 62;
                textY = 20;
                headerY = 52;
                titleY = 28;
                loadStory();
                break;
            case 26:
                textId = 63;
                textY = 20;
                headerY = 52;
                titleY = 28;
                loadStory();
                break;
            case 27:
                // A new level load starts from step 0 with full health and no rage.
                loadStep = 0;
                health = 95;
                rageActive = false;
                rage = 0;
                switch (level) {
                    case 0:
                        textId = 64;
                        break;
                    case 1:
                        textId = 65;
                        break;
                    case 3:
                        textId = 67;
                        break;
                    default:
                        break;
                }
                textY = 90;
                headerY = 54;
                titleY = 27;
                break;
            case 28:
                textId = 60;
                textY = 140;
                loadGameComplete();
                playSound(23);
                break;
            case 29:
                releaseLevel();
                loadRetry();
                playSound(24);
                textY = 140;
                textId = 80;
                break;
            case 31:
                textY = 160;
                break;
            default:
                break;
        }
        // Title music starts after the per-screen setup.
        switch (screen) {
            case 3:
                playSound(17);
                break;
            default:
                break;
        }
    }

    private void loadPanel()
    {
        panelImage = Resources.loadImage(5135);
    }

    /**
     * Loads the intro art for the level; level 2 loads nothing.
     */
    private void loadLevelIntro()
    {
        switch (level) {
            case 0:
                Resources.loadImage(5128);
                level0IntroImage = Resources.loadImage(5126);
                return;
            case 1:
                Resources.loadImage(5129);
                level1IntroImage = Resources.loadImage(5148);
                return;
            case 2:
                return;
            case 3:
                Resources.loadImage(5131);
                level3IntroImage = Resources.loadImage(5153);
                break;
            default:
                break;
        }
    }

    private void releaseLevelIntro()
    {
        level0IntroImage = null;
        level1IntroImage = null;
        level3IntroImage = null;
    }

    /**
     * Loads both story pages' backgrounds, captions and picture.
     */
    private void loadStory()
    {
        storyBackground1 = Resources.loadImage(5154);
        storyImage = Resources.loadImage(5144);
        storyBackground2 = Resources.loadImage(5136);
        storyCaption1 = Resources.loadImage(5155);
        storyCaption2 = Resources.loadImage(5137);
    }

    /**
     * Drops the story art together with the panel and title images.
     */
    private void releaseStory()
    {
        storyBackground1 = null;
        storyBackground2 = null;
        storyCaption1 = null;
        storyCaption2 = null;
        panelImage = null;
        titleImage = null;
        storyImage = null;
    }

    /**
     * Sets to null the current level's player, enemies, focus list, arrow and prop frames and the
     * map; on levels 0 and 1 the map's static capacity is set to 0 first, and level 2 keeps
     * everything.
     */
    private void releaseLevel()
    {
        hudImage = null;
        switch (level) {
            case 0:
                playerAnimations = null;
                player = null;
                enemyAnimations = null;
                enemies = null;
                enemyFocus = null;
                goArrow = null;
                type15Frames = null;
                type16Frames = null;
                type18Frames = null;
                if (map != null) {
                    map.setStaticCapacity(0);
                }
                map = null;
                return;
            case 1:
                playerAnimations = null;
                player = null;
                enemyAnimations = null;
                enemies = null;
                enemyFocus = null;
                goArrow = null;
                type1Frames = null;
                type4Frames = null;
                type5Frames = null;
                type6Frames = null;
                type7Frames = null;
                type8Frames = null;
                type9Frames = null;
                type10Frames = null;
                type11Frames = null;
                type17Frames = null;
                if (map != null) {
                    map.setStaticCapacity(0);
                }
                map = null;
                return;
            case 2:
                return;
            case 3:
                playerAnimations = null;
                player = null;
                enemyAnimations = null;
                enemies = null;
                enemyFocus = null;
                map = null;
                return;
            case 4:
                playerAnimations = null;
                player = null;
                enemyAnimations = null;
                enemies = null;
                enemyFocus = null;
                map = null;
                break;
            default:
                break;
        }
    }

    // moves on to the next wave or stop once the current enemies are gone
    private void spawnWave()
    {
        // On level 3 at stop 3 the lanes become 260 to 315, on every call.
        if (level == 3 && currentStop == 3) {
            laneTop = 260;
            laneBottom = 315;
        }
        if (spawnLock == 1) {
            return;
        }
        // A new wave starts only when no enemies remain or forceNextWave is set. Once currentWave
        // passes the stop's last wave, [3], the stop ends, the player must walk on and stageWidth
        // becomes the gap between the two stops' x, for example 480 for stops at 480 and 960.
        if (enemies.size() == 0 || forceNextWave) {
            currentWave++;
            if (currentStop == 0) {
                stageWidth = stops[currentStop][0];
            }
            if (currentWave > stops[currentStop][3]) {
                currentStop++;
                if (forceNextWave) {
                    forceNextWave = false;
                    // A forced advance past the final stop is undone and nothing else happens.
                    if (currentStop == stops.length) {
                        currentStop--;
                        return;
                    }
                }
                playerTookPosition = false;
                if (currentStop < stops.length) {
                    stageWidth = stops[currentStop][0] - stops[currentStop - 1][0];
                }
                showGoArrow = true;
            } else {
                forceNextWave = false;
            }
            System.out.println(new StringBuffer(" playerTookPosition ").append(playerTookPosition).toString());
            // Past the last stop the level is over: level 3 goes to game complete (28), others
            // release the level and go to level complete (17).
            if (currentStop >= stops.length) {
                playerTookPosition = true;
                if (level == 3) {
                    screen = 28;
                    enterScreen();
                    return;
                }
                screen = 17;
                releaseLevel();
                enterScreen();
                Monster.focusLane = 0;
            } else {
                stopX = stops[currentStop][0];
            }
            // While the player walks, the wave index is stepped back, so each tick repeats the
            // same increment until arrival and the next stop starts with the wave after the last
            // one fought. Example: stop 0 ends at wave 2, currentWave stays 2 during the walk, and
            // wave 3 spawns on arrival.
            if (!playerTookPosition) {
                currentWave--;
                return;
            }
            if (screen == 17) {
                return;
            }
            // enemyFocus is rebuilt with one null entry per enemy still alive, then one Boolean
            // per new enemy, true only for the first enemy in the list.
            enemyFocus.removeAllElements();
            enemyFocus.setSize(enemies.size());
            // Each nonzero slot spawns Monster kind slot - 1 with that kind's animation. Outside
            // the arena slots 0-3 start 40 pixels beyond the stage's left edge and slots 4-7 40
            // beyond stopX, at lane y Drawable.laneY[i % 4]; for stopX 960 and stageWidth 480 that
            // is x 440 or 1000.
            for (int i = 0; i <= 7; i++) {
                if (waves[currentWave][i] != 0) {
                    if (!inArena) {
                        enemies.addElement(new Monster((byte) (waves[currentWave][i] - 1), i <= 3 ? stopX - stageWidth - 40 : stopX + 40, Drawable.laneY[i % 4],
                                (byte) 100, enemyAnimations[waves[currentWave][i] - 1], (byte) 0, enemies.size()));
                    } else if (map.viewX < arenaEntryX + 100) {
                        enemies.addElement(new Monster((byte) (waves[currentWave][i] - 1), stopX + 40 + i * 5, i % 2 == 0 ? 210 : 220,
                                (byte) 100, enemyAnimations[waves[currentWave][i] - 1], (byte) 0, enemies.size()));
                    } else if (map.viewX + currentX > arenaEntryX + 225) {
                        enemies.addElement(new Monster((byte) (waves[currentWave][i] - 1), stopX - stageWidth - 40 - i * 5, i % 2 == 0 ? 210 : 220,
                                (byte) 100, enemyAnimations[waves[currentWave][i] - 1], (byte) 0, enemies.size()));
                    } else {
                        enemies.addElement(new Monster((byte) (waves[currentWave][i] - 1), i <= 3 ? stopX - stageWidth - 40 : stopX + 40,
                                i % 2 == 0 ? 210 : 230, (byte) 100, enemyAnimations[waves[currentWave][i] - 1], (byte) 0, enemies.size()));
                    }
                    enemyFocus.addElement(enemies.size() < 2 ? new Boolean(true) : new Boolean(false));
                }
            }
            Monster.focusLane = 0;
        }
    }

    /**
     * Tutorial enemy update: removes dead enemies, moving focus to index 0, and updates the rest
     * with the player's screen x.
     */
    private void updateTutorialEnemies()
    {
        for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster) enemies.elementAt(i);
            if (enemy.state == -1) {
                enemies.removeElementAt(i);
                if (enemies.size() > 0 && ((Boolean) enemyFocus.elementAt(enemy.lane)).booleanValue()) {
                    enemyFocus.setElementAt(new Boolean(false), enemy.lane);
                    enemyFocus.setElementAt(new Boolean(true), 0);
                    Monster.focusLane = ((Monster) enemies.elementAt(0)).lane;
                }
                i--;
            } else {
                enemy.update(currentX, currentY, map.viewX, map.viewY, ((Boolean) enemyFocus.elementAt(enemy.lane)).booleanValue());
            }
        }
    }

    // limits the player's moves to the ones the current tutorial step teaches
    private void restrictTutorialMoves()
    {
        // Step 30 allows only walking and running (1-6); 31 adds kicks 11-12 and punches 13-15 and
        // turns a late walk frame into a run; 34 allows the dodge (16) and walking; 35 kicks 10-12
        // and walking; 36 the rage attack with rage held full; 37 ends the tutorial, resets health
        // and rage, removes the practice enemy and spawns the first wave.
        switch (tutorialState) {
            case 30:
                if (currentState >= 1 && currentState <= 6) {
                    return;
                }
                currentState = 0;
                return;
            case 31:
                if ((currentState < 13 || currentState > 14) && (currentState < 13 || currentState > 15) && (currentState < 11 || currentState > 12) && (currentState < 1 || currentState > 6)) {
                    currentState = 0;
                }
                if (currentState == 4 && player.frameIndex == 1 && player.cellIndex >= 7) {
                    currentState = 6;
                }
                if (currentState == 3 && player.frameIndex == 1 && player.cellIndex >= 7) {
                    currentState = 5;
                }
                return;
            case 34:
                if (currentState != 16 && (currentState < 1 || currentState > 4)) {
                    currentState = 0;
                    return;
                }
                break;
            case 35:
                if (currentState != 10 && (currentState < 11 || currentState > 12) && (currentState < 1 || currentState > 4)) {
                    currentState = 0;
                    return;
                }
                break;
            case 36:
                if (currentState != 20 && (currentState < 1 || currentState > 4)) {
                    currentState = 0;
                }
                rage = 68;
                rageActive = true;
                return;
            case 37:
                tutorialFlag = false;
                popupVisible = false;
                health = 95;
                rage = 0;
                if (enemies.size() > 0) {
                    enemies.removeElementAt(0);
                }
                rageActive = false;
                spawnWave();
                break;
            default:
                break;
        }
    }

    /**
     * Advances the player one tick: steps the animation, drains rage, applies tutorial limits,
     * maps currentState to animation frames and back when an animation ends, picks the horizontal
     * step for the current frame, then calls movePlayer. playing is false once the current
     * animation has finished.
     */
    private void updatePlayer()
    {
        boolean playing = player.advance(tickTime);
        if (ammo <= 0) {
            armed = false;
        }
        // While Monster.bossLeaving is set the player just stands.
        if (Monster.bossLeaving) {
            player.setFrame(0);
            return;
        }
        if (rageActive && !tutorialFlag) {
            rageTicks++;
            if (rage > 0 && rageTicks % 4 == 0) {
                rage--;
            }
            // Rage ends at 1 or 0.
            if (rage <= 0 || rage == 1) {
                rageActive = false;
                rage = 0;
            }
            if (rageTicks >= 100) {
                rageTicks = 0;
            }
        }
        if (tutorialFlag) {
            restrictTutorialMoves();
            advanceTutorial();
        }
        // A hurt player (-1) recovers when the hurt animation ends or frame 0 shows: downed if
        // playerDown, armed standing with a gun, idle otherwise.
        if (currentState == -1 && (!playing || player.frameIndex == 0)) {
            if (playerDown) {
                currentState = 30;
            } else if (armed) {
                player.setFrame(13);
                currentState = 21;
            } else {
                player.setFrame(0);
                currentState = 0;
            }
        }
        // When the down animation, frame 8, ends the retry screen opens; level is stepped forward
        // first because the retry handler steps it back before reloading.
        if (player.frameIndex == 8 && !playing) {
            screen = 29;
            level++;
            if (level == 2) {
                level = 3;
            }
            playerDown = false;
            enterScreen();
            currentState = 0;
            return;
        }
        if (currentState == 30 && player.frameIndex != 8) {
            player.setFrame(8);
        }
        // A walk into an enemy on that side is stopped back to idle.
        if (currentState == 3 && blockedLeft || currentState == 4 && blockedRight) {
            currentState = 0;
            player.setFrame(1);
            blockedLeft = false;
            blockedRight = false;
        }
        if (currentState == 0) {
            if (armed && ammo > 0) {
                if (player.frameIndex != 13) {
                    player.setFrame(13);
                }
            } else if (player.frameIndex != 0) {
                player.setFrame(0);
            }
        }
        if (currentState >= 1 && currentState <= 4) {
            if (armed && ammo > 0) {
                if (player.frameIndex != 12) {
                    player.setFrame(12);
                }
            } else if (player.frameIndex != 1) {
                player.setFrame(1);
            }
        }
        // A horizontal walk whose animation finished becomes a run, so holding left or right runs
        // after one walk cycle.
        if ((player.frameIndex == 1 || player.frameIndex == 12) && !playing) {
            if (currentState >= 3 && currentState <= 4) {
                currentState = facingRight ? (byte) 6 : (byte) 5;
                player.setFrame(2);
            } else if (armed && ammo > 0) {
                if (player.frameIndex != 12) {
                    player.setFrame(12);
                }
            } else if (player.frameIndex != 1) {
                player.setFrame(1);
            }
        }
        if (currentState >= 5 && currentState <= 6 && player.frameIndex != 2) {
            player.setFrame(2);
        }
        if (currentState >= 11 && currentState <= 12 && player.frameIndex != 3) {
            player.setFrame(3);
        }
        if (currentState == 20 && player.frameIndex != 18) {
            player.setFrame(18);
        }
        // Attack animations return to frame 0 when done, and punch states 13 to 15 start only from
        // frame 0, so each chain step waits for the previous punch to end.
        if (player.frameIndex == 3 && !playing) {
            player.setFrame(0);
        }
        if (player.frameIndex == 18 && !playing) {
            player.setFrame(0);
            currentState = 0;
        }
        if (player.frameIndex == 0) {
            if (currentState == 13 && player.frameIndex != 5) {
                player.setFrame(5);
            }
            if (currentState == 14 && player.frameIndex != 14) {
                player.setFrame(14);
            }
            if (currentState == 15 && player.frameIndex != 4) {
                player.setFrame(4);
            }
        }
        if (player.frameIndex == 5 && !playing) {
            player.setFrame(0);
        }
        if (player.frameIndex == 14 && !playing) {
            player.setFrame(0);
        }
        if (player.frameIndex == 4 && !playing) {
            player.setFrame(0);
        }
        if (player.frameIndex == 15 && !playing) {
            currentState = 0;
            player.setFrame(0);
        }
        if (currentState == 16 && player.frameIndex != 15) {
            player.setFrame(15);
        }
        if (player.frameIndex == 16 && knockbackTicks == 0) {
            player.setFrame(0);
        }
        if (currentState == 21 && player.frameIndex != 6 && player.frameIndex != 13) {
            player.setFrame(13);
        }
        if (currentState >= 22 && currentState <= 25 && !playing) {
            player.setFrame(12);
        }
        // After a shot the player returns to armed standing, or to unarmed idle when out of ammo.
        if (!playing && player.frameIndex == 6) {
            attacking = false;
            if (ammo <= 0) {
                armed = false;
                currentState = 0;
                player.setFrame(0);
            } else {
                player.setFrame(13);
                currentState = 21;
            }
        }
        // Entering the shot animation spends one ammo and sets attacking for traceShot.
        if (currentState == 26 && player.frameIndex != 6) {
            player.setFrame(6);
            attacking = true;
            if (ammo > 0) {
                ammo--;
            }
        }
        if (currentState == 10 && player.frameIndex != 11) {
            player.setFrame(11);
        }
        // When the frame-11 kick ends, the sprite's x is copied back into currentX.
        if (player.frameIndex == 11 && !playing) {
            currentX = player.posX;
            player.setFrame(0);
        }
        if (currentState == 27 && player.frameIndex != 9) {
            player.setFrame(9);
        }
        // Frames 17 and 9 lead to state 28, which plays frame 10; when frame 10 ends the player is
        // idle and faces the other way.
        if (player.frameIndex == 17 && !playing) {
            currentState = 28;
            facingRight = !facingRight;
            currentX = player.posX;
        }
        if (currentState == 29 && player.frameIndex != 17) {
            player.setFrame(17);
        }
        if (player.frameIndex == 9 && !playing) {
            currentState = 28;
        }
        if (player.frameIndex == 10 && !playing) {
            System.out.println(new StringBuffer("Get 111up").append(facingRight).toString());
            currentState = 0;
            facingRight = !facingRight;
            System.out.println(new StringBuffer("Get up").append(facingRight).toString());
        }
        if (currentState == 28 && player.frameIndex != 10) {
            player.setFrame(10);
        }
        moveStep = 0;
        previousY = currentY;
        // moveStep by frame: walking 5 (vertical walks instead move y by 3 and zero the step),
        // running 7, frames 9 and 17 6, frame 11 1, and 0 for standing attacks. On level 2 canMove
        // can veto vertical walking.
        switch (player.frameIndex) {
            case 1:
            case 12:
                moveStep = 5;
                if (level == 2 && !canMove(currentX + map.viewX, currentY, 1)) {
                    break;
                }
                if (currentState == 1 || currentState == 22) {
                    if (!blockedUp) {
                        currentY -= 3;
                    } else {
                        blockedUp = false;
                    }
                    moveStep = 0;
                }
                if (currentState != 2 && currentState != 23) {
                    break;
                }
                if (!blockedDown) {
                    currentY += 3;
                } else {
                    blockedDown = false;
                }
                moveStep = 0;
                break;
            case 2:
                moveStep = 7;
                break;
            case 4:
            case 5:
            case 14:
                moveStep = 0;
                break;
            case 9:
                moveStep = 6;
                break;
            case 10:
                moveStep = 0;
                break;
            case 11:
                moveStep = 1;
                break;
            case 13:
                if (level == 2 && !canMove(currentX + map.viewX, currentY, 1)) {
                    break;
                }
                currentY += moveStep;
                if (currentY < laneTop || currentY > laneBottom) {
                    currentY -= moveStep;
                }
                moveStep = 0;
                break;
            case 15:
                moveStep = 0;
                break;
            case 17:
                moveStep = 6;
                break;
            default:
                break;
        }
        movePlayer();
    }

    private void checkEnemyBlocking()
    {
        // Checks only the first enemy within 5 pixels of the player's row that is not in state 5
        // or 8, then returns. distance is where the player would stand after this step relative to
        // it; within 30 pixels for kind 1 or 40 for others the player is blocked toward it and a
        // walk stops. Example: facing right at 100 with the enemy at 135 and moveStep 5, distance
        // is -30 and the right is blocked.
        for (int i = 0; i < enemies.size(); i++) {
            Monster enemy = (Monster) enemies.elementAt(i);
            if (Math.abs(enemy.sprite.posY - player.posY) <= 5 && enemy.state != 5 && enemy.state != 8) {
                int distance;
                if (facingRight) {
                    distance = moveStep + player.posX - enemy.sprite.posX;
                } else {
                    distance = player.posX - moveStep - enemy.sprite.posX;
                }
                // A dodging player, state 16, is not blocked.
                if (currentState != 16) {
                    if (enemy.kind == 1 ? Math.abs(distance) <= 30 : Math.abs(distance) <= 40) {
                        if (player.posX != 0) {
                            if (distance < 0) {
                                blockedRight = true;
                            } else {
                                blockedLeft = true;
                            }
                            if (player.posY - enemy.sprite.posY < 0) {
                                blockedDown = true;
                            }
                            if (player.posY - enemy.sprite.posY > 0) {
                                blockedUp = true;
                            }
                            if (player.frameIndex == 1 || player.frameIndex == 2) {
                                player.setFrame(0);
                                currentState = 0;
                            }
                            if (player.frameIndex == 12) {
                                player.setFrame(13);
                                currentState = 21;
                            }
                        }
                        // If this tick's vertical step crossed the enemy's y, it is undone.
                        if (enemy.sprite.posY > currentY && enemy.sprite.posY < previousY || enemy.sprite.posY < currentY && enemy.sprite.posY > previousY) {
                            currentY = previousY;
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    // moves the player or scrolls the map, keeping inside the current stop
    private void movePlayer()
    {
        // Moving right, from screen x 80 the view scrolls instead, never past stopX - 240, so the
        // view's right edge stays at stopX; otherwise the player walks up to x 215. A second step
        // pulls a player right of 80 back while scrolling the same amount. Moving left mirrors
        // this with x 160, x 25 and the left bound stopX - stageWidth. Example: stopX 960, viewX
        // 715 and moveStep 7 give viewX 720.
        scrollDelta = map.viewX;
        // A stopX of 0 is treated as one stage width.
        if (stopX == 0) {
            stopX = stageWidth;
        }
        int leftBound = stopX - stageWidth;
        blockedLeft = false;
        blockedRight = false;
        blockedUp = false;
        blockedDown = false;
        checkEnemyBlocking();
        // On level 2 canMove can block horizontal movement entirely; otherwise the direction
        // follows facing.
        if (level != 2 || canMove(currentX + map.viewX, currentY, 0)) {
            moveDirection = -1;
            if (currentState == 29 && !facingRight) {
                moveDirection = 0;
            } else if (currentState == 29 && facingRight) {
                moveDirection = 1;
            }
            if (moveDirection == -1) {
                if (facingRight) {
                    moveDirection = 0;
                } else {
                    moveDirection = 1;
                }
            }
            switch (moveDirection) {
                case 0:
                    if (currentState != 0) {
                        if (currentX >= 80 && map.viewX != stopX - 240) {
                            map.setViewPosition(Math.min(map.viewX + moveStep, stopX - 240), map.viewY);
                        } else if (currentX < 215) {
                            currentX += moveStep;
                        } else if (moveStep != 0 && currentState != 1 && currentState != 2 && currentState != 29) {
                            if (armed) {
                                player.setFrame(13);
                            } else {
                                player.setFrame(0);
                            }
                            if (knockbackTicks > 0) {
                                edgeBlocked = true;
                            }
                        }
                    }
                    if (currentX > 80 && map.viewX < stopX - 240) {
                        map.setViewPosition(Math.min(map.viewX + moveStep, stopX - 240), map.viewY);
                        currentX -= moveStep;
                    }
                    break;
                case 1:
                    if (currentState != 0) {
                        if (currentX <= 160 && map.viewX > leftBound) {
                            map.setViewPosition(Math.max(map.viewX - moveStep, leftBound), map.viewY);
                        } else {
                            if (currentX > 25) {
                                currentX -= moveStep;
                            } else if (moveStep != 0 && currentState != 1 && currentState != 2 && currentState != 29) {
                                if (armed) {
                                    player.setFrame(13);
                                } else {
                                    player.setFrame(0);
                                }
                                if (knockbackTicks > 0) {
                                    edgeBlocked = true;
                                }
                            }
                        }
                    }
                    if (currentX < 160 && map.viewX > leftBound) {
                        map.setViewPosition(Math.max(map.viewX - moveStep, leftBound), map.viewY);
                        currentX += moveStep;
                    }
                    break;
                default:
                    break;
            }
        }
        player.setPosX(currentX);
        // The sprite's y is not updated in states 16, 27 and 29.
        if (currentState != 27 && currentState != 16 && currentState != 29) {
            player.setPosY(currentY);
        }
        scrollDelta -= map.viewX;
    }

    /**
     * Strictly inside: 1072 and 1296 themselves count as outside.
     */
    private static boolean isInsideArena(int x)
    {
        if (x > arenaLeft && x < arenaRight) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the player may move; every caller uses it only on level 2. In the arena it
     * allows positions inside, moves back inward from a wall and any mode-1 check. Outside, mode 0
     * tests the next column to the right, mode 1 the row above or below in the walking direction,
     * and mode 2 is allowed.
     */
    private boolean canMove(int worldX, int y, int mode)
    {
        if (inArena) {
            if (worldX > arenaLeft && worldX < arenaRight) {
                return true;
            }
            if (worldX <= arenaLeft && facingRight && mode != 2 || worldX >= arenaRight && !facingRight && mode != 2 || mode == 1) {
                return true;
            }
            return false;
        }
        int onWalkway = 0;
        int column = worldX / tileWidth;
        // A walkway band at y 216 to 254 left of column 135 lets the player pass solid tiles.
        if (y > 215 && y < 255 && column < 135) {
            onWalkway = 1;
        }
        int row = y / tileHeight;
        switch (mode) {
            case 0:
                // Moving right into a solid column is blocked off the walkway; the bounds check
                // keeps column + 1 inside the map.
                if (column > 0 && column < mapColumns - 1 && row >= 0 && row < mapRows && solidMap[column + 1][row]) {
                    if (onWalkway == 0 && facingRight) {
                        return false;
                    }
                    return true;
                }
                break;
            case 1:
                if (onWalkway != 0) {
                    return true;
                }
                if (row > 0 && row < mapRows - 1
                        && (solidMap[column][row - 1] && (currentState == 1 || currentState == 22) || solidMap[column][row + 1] && (currentState == 2 || currentState == 23))) {
                    return false;
                }
                // Column 126 blocks vertical movement off the walkway.
                if (column == 126) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns a value from min to max inclusive: for 3 and 5 the remainder by 3 is -2 to 2, its
     * absolute value 0 to 2, plus 3.
     */
    public static int randomBetween(int min, int max)
    {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    private void releaseLevelSelect()
    {
        levelArrowLeft = null;
        levelArrowRight = null;
        levelArrowLeftLit = null;
        levelArrowRightLit = null;
        levelSelectFrames = null;
        levelSelectAnimations = null;
        levelPreview = null;
    }

    /**
     * Loads the level-select arrows and preview animation, then builds the preview sprite and
     * shows the current level's frame.
     */
    private void loadLevelSelect()
    {
        Resources.loadImage(4098);
        levelArrowLeft = Resources.loadImage(2055);
        levelArrowRight = Resources.loadImage(2056);
        levelArrowLeftLit = Resources.loadImage(4099);
        levelArrowRightLit = Resources.loadImage(4100);
        levelSelectFrames = Resources.loadFrames(4097);
        levelSelectAnimations = Resources.loadAnimationSet(4096);
        levelSelectAnimations.frames = levelSelectFrames;
        Resources.release();
        levelPreview = new TileSprite();
        levelPreview.layer = levelSelectAnimations;
        selectLevelPreview();
    }

    /**
     * Loads the retry art that drawRetry paints.
     */
    private void loadRetry()
    {
        retryBackground = Resources.loadImage(5138);
        retryCaption = Resources.loadImage(5139);
    }

    private void releaseRetry()
    {
        retryBackground = null;
        retryCaption = null;
    }

    /**
     * Loads the game-complete art.
     */
    private void loadGameComplete()
    {
        completeBackground = Resources.loadImage(5140);
        completeCaption = Resources.loadImage(5141);
    }

    /**
     * Loads the level-complete art.
     */
    private void loadLevelComplete()
    {
        levelClearCaption = Resources.loadImage(2061);
        levelClearBackground = Resources.loadImage(6144);
    }

    private void releaseLevelComplete()
    {
        levelClearCaption = null;
        levelClearBackground = null;
    }

    /**
     * Draws the heading, the current level's name and the arrows; an exception is printed and the
     * frame continues.
     */
    private void drawLevelSelect(Graphics graphics)
    {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            drawWrapped(graphics, "Select Level", 150, 125, 140, 17, 2);
            drawWrapped(graphics, levelNames[level], 150, 125, 180, 17, 0);
            drawLevelArrows(graphics);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
    }

    /**
     * Lit arrows blink one frame in ten, only toward a level the player can move to: left above
     * level 0, right below level 3 and below unlockedLevel.
     */
    private void drawLevelArrows(Graphics graphics)
    {
        drawImage(graphics, levelArrowLeft, 40, 175, 20);
        drawImage(graphics, levelArrowRight, 190, 175, 20);
        if (level != 0 && arrowBlink % 10 == 0) {
            drawImage(graphics, levelArrowLeftLit, 40, 175, 20);
        }
        if (level != 3 && unlockedLevel > level && arrowBlink % 10 == 0) {
            drawImage(graphics, levelArrowRightLit, 190, 175, 20);
        }
        arrowBlink++;
    }

    /**
     * First level callback: checks the tileset number and entity type, sizes solidTiles for tile
     * ids 0 to tileCount with tile 0 solid, and keeps the image id and tile size that
     * levelCallbackTileGridHeader needs.
     */
    public final void levelCallbackTilesetHeader(int tileset, int tileCount, int tilesetImageId, int tileWidth, int tileHeight, int entityType)
    {
        System.out.println(new StringBuffer(" xxxxZZZZ ").append(tileset).toString());
        if (tileset != 0 && tileset != 1 && tileset != 2) {
            throw new IllegalStateException("Sorry, we were expecting a different tileset");
        }
        if (entityType != 21) {
            throw new IllegalStateException("Sorry, we were expecting TilesetEntity instances1");
        }
        solidTiles = new boolean[tileCount + 1];
        solidTiles[0] = true;
        this.tilesetImageId = tilesetImageId;
        System.out.println(new StringBuffer(" tempImageResourceId ").append(this.tilesetImageId).toString());
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /**
     * Reads one solid flag for the tile from the level stream; called once per tile after the
     * header.
     */
    public final void levelCallbackTilesetEntity(int entityType, int tile)
    {
        if (entityType != 21) {
            throw new IllegalStateException("Sorry, we were expecting TilesetEntity instance");
        }
        solidTiles[tile] = levelReadBoolean();
    }

    /**
     * Creates the map view, no larger than the screen, with the tileset image, plus an all-clear
     * solidMap; the tileset header must come first.
     */
    public final void levelCallbackTileGridHeader(int mapColumns, int mapRows)
    {
        this.mapColumns = mapColumns;
        this.mapRows = mapRows;
        viewWidth = Math.min(getScreenWidth(), mapColumns * tileWidth);
        viewHeight = Math.min(getScreenHeight(), mapRows * tileHeight);
        map = CellLayer.create(viewWidth, viewHeight);
        map.setTiles(mapColumns, mapRows, Resources.loadImage(tilesetImageId), tileWidth, tileHeight);
        solidMap = new boolean[mapColumns][];
        for (int i = 0; i < mapColumns; i++) {
            solidMap[i] = new boolean[mapRows];
        }
    }

    /**
     * Sets one cell and copies its tile's solid flag into solidMap.
     */
    public final void levelCallbackTileGridEntity(int column, int row, int tile)
    {
        map.setCell(column, row, tile);
        solidMap[column][row] = solidTiles[tile];
    }

    /**
     * Allocates an entity type's position arrays with count slots and resets its counter before
     * its entities arrive; type 12 sizes stops and type 13 waves. Unknown types throw.
     */
    public final void levelCallbackLocalHeader(int type, int count)
    {
        System.out.println(" levelCallbackLocalHeader ");
        switch (type) {
            case 0:
                type0X = new int[count];
                type0Y = new int[count];
                type0Count = 0;
                return;
            case 1:
                type1X = new int[count];
                type1Y = new int[count];
                type1Count = 0;
                return;
            case 2:
                medkitX = new int[count];
                medkitY = new int[count];
                medkitCount = 0;
                return;
            case 4:
                type4X = new int[count];
                type4Y = new int[count];
                type4Count = 0;
                return;
            case 5:
                type5X = new int[count];
                type5Y = new int[count];
                type5Count = 0;
                return;
            case 6:
                type6X = new int[count];
                type6Y = new int[count];
                type6Count = 0;
                return;
            case 7:
                type7X = new int[count];
                type7Y = new int[count];
                type7Count = 0;
                return;
            case 8:
                type8X = new int[count];
                type8Y = new int[count];
                type8Count = 0;
                return;
            case 9:
                type9X = new int[count];
                type9Y = new int[count];
                type9Count = 0;
                return;
            case 10:
                type10X = new int[count];
                type10Y = new int[count];
                type10Count = 0;
                return;
            case 11:
                type11X = new int[count];
                type11Y = new int[count];
                type11Count = 0;
                return;
            case 12:
                stops = new int[count][4];
                return;
            case 13:
                System.out.println(new StringBuffer(" xxxx ").append(count).toString());
                waves = new byte[count][8];
                return;
            case 14:
                type14X = new int[count];
                type14Y = new int[count];
                type14Count = 0;
                return;
            case 15:
                type15X = new int[count];
                type15Y = new int[count];
                type15Count = 0;
                return;
            case 16:
                type16X = new int[count];
                type16Y = new int[count];
                type16Count = 0;
                return;
            case 17:
                type17X = new int[count];
                type17Y = new int[count];
                type17Count = 0;
                return;
            case 18:
                type18X = new int[count];
                type18Y = new int[count];
                type18Count = 0;
                return;
            default:
                System.out.println(new StringBuffer(" DEFAULT ").append(type).append("::::").append(count).toString());
                throw new IllegalStateException("Sorry, expecting either a LocalEntityLandscape or a LocalEntityTeleport");
        }
    }

    /**
     * Stores one entity. Position types append x and y at their counter, so more entities than the
     * header's count throw ArrayIndexOutOfBoundsException.
     */
    public final void levelCallbackLocalEntity(int type, int x, int y)
    {
        switch (type) {
            case 0:
                levelReadBits(0);
                type0X[type0Count] = x;
                type0Y[type0Count] = y;
                type0Count++;
                return;
            case 1:
                levelReadBits(0);
                type1X[type1Count] = x;
                type1Y[type1Count] = y;
                type1Count++;
                return;
            case 2:
                levelReadBits(0);
                medkitX[medkitCount] = x;
                medkitY[medkitCount] = y;
                medkitCount++;
                return;
            case 4:
                levelReadBits(0);
                type4X[type4Count] = x;
                type4Y[type4Count] = y;
                type4Count++;
                return;
            case 5:
                levelReadBits(0);
                type5X[type5Count] = x;
                type5Y[type5Count] = y;
                type5Count++;
                return;
            case 6:
                levelReadBits(0);
                type6X[type6Count] = x;
                type6Y[type6Count] = y;
                type6Count++;
                return;
            case 7:
                levelReadBits(0);
                type7X[type7Count] = x;
                type7Y[type7Count] = y;
                type7Count++;
                return;
            case 8:
                levelReadBits(0);
                type8X[type8Count] = x;
                type8Y[type8Count] = y;
                type8Count++;
                return;
            case 9:
                levelReadBits(0);
                type9X[type9Count] = x;
                type9Y[type9Count] = y;
                type9Count++;
                return;
            case 10:
                levelReadBits(0);
                type10X[type10Count] = x;
                type10Y[type10Count] = y;
                type10Count++;
                return;
            case 11:
                levelReadBits(0);
                type11X[type11Count] = x;
                type11Y[type11Count] = y;
                type11Count++;
                return;
            case 12: {
                // A stop record names its own index and reads three 16-bit fields; flags and the
                // last wave are cut to a byte, so values above 127 become negative.
                int stop = levelReadBits(16);
                int flags = levelReadBits(16);
                int lastWave = levelReadBits(16);
                stops[stop][0] = x;
                stops[stop][1] = y;
                stops[stop][2] = (byte) flags;
                stops[stop][3] = (byte) lastWave;
                return;
            }
            case 13: {
                // A wave record reads its index and eight 3-bit slots of 0 to 7, so a slot can
                // name at most seven Monster kinds.
                int wave = levelReadBits(16);
                waves[wave][0] = (byte) levelReadBits(3);
                waves[wave][1] = (byte) levelReadBits(3);
                waves[wave][2] = (byte) levelReadBits(3);
                waves[wave][3] = (byte) levelReadBits(3);
                waves[wave][4] = (byte) levelReadBits(3);
                waves[wave][5] = (byte) levelReadBits(3);
                waves[wave][6] = (byte) levelReadBits(3);
                waves[wave][7] = (byte) levelReadBits(3);
                return;
            }
            case 14:
                levelReadBits(0);
                type14X[type14Count] = x;
                type14Y[type14Count] = y;
                type14Count++;
                return;
            case 15:
                levelReadBits(0);
                type15X[type15Count] = x;
                type15Y[type15Count] = y;
                type15Count++;
                return;
            case 16:
                levelReadBits(0);
                type16X[type16Count] = x;
                type16Y[type16Count] = y;
                type16Count++;
                return;
            case 17:
                levelReadBits(0);
                type17X[type17Count] = x;
                type17Y[type17Count] = y;
                type17Count++;
                return;
            case 18:
                levelReadBits(0);
                type18X[type18Count] = x;
                type18Y[type18Count] = y;
                type18Count++;
                return;
            default:
                throw new IllegalStateException("Sorry, expecting either a LocalEntityLandscape or a LocalEntityTeleport");
        }
    }

    /**
     * On level 1 adds every prop at its level position to the map with frame 0 of its type; level
     * 0 draws its props in drawForeground instead.
     */
    private void placeProps()
    {
        switch (level) {
            case 0:
                return;
            case 1:
                for (int i = 0; i < type4X.length; i++) {
                    map.addEntity(type4Frames[0], type4X[i], type4Y[i], 0);
                }
                for (int i = 0; i < type5X.length; i++) {
                    map.addEntity(type5Frames[0], type5X[i], type5Y[i], 0);
                }
                for (int i = 0; i < type6X.length; i++) {
                    map.addEntity(type6Frames[0], type6X[i], type6Y[i], 0);
                }
                for (int i = 0; i < type7X.length; i++) {
                    map.addEntity(type7Frames[0], type7X[i], type7Y[i], 0);
                }
                for (int i = 0; i < type8X.length; i++) {
                    map.addEntity(type8Frames[0], type8X[i], type8Y[i], 0);
                }
                for (int i = 0; i < type9X.length; i++) {
                    map.addEntity(type9Frames[0], type9X[i], type9Y[i], 0);
                }
                for (int i = 0; i < type10X.length; i++) {
                    map.addEntity(type10Frames[0], type10X[i], type10Y[i], 0);
                }
                for (int i = 0; i < type11X.length; i++) {
                    map.addEntity(type11Frames[0], type11X[i], type11Y[i], 0);
                }
                for (int i = 0; i < type17X.length; i++) {
                    map.addEntity(type17Frames[0], type17X[i], type17Y[i], 0);
                }
                for (int i = 0; i < type1X.length; i++) {
                    map.addEntity(type1Frames[0], type1X[i], type1Y[i], 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A black 95-pixel background with a red bar as wide as health, so 47 health fills about half.
     */
    private void drawHealthBar(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(healthBarX, healthBarY, 95, healthBarHeight);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(healthBarX, healthBarY, health, healthBarHeight);
    }

    /**
     * Slides the panel up 10 pixels a frame from 175; it stops at -5 after 18 frames, and text
     * scrolling is enabled once the offset is 0 or less.
     */
    private void drawPanel(Graphics graphics)
    {
        if (panelOffset > 0) {
            panelOffset -= 10;
        }
        drawImage(graphics, panelImage, 120, 85 + panelOffset, 17);
    }

    /**
     * Drops the menu graphics; loadMenu must run again before a menu screen is drawn.
     */
    private void releaseMenu()
    {
        menuFrames = null;
        menuLabels = null;
        menuButtons = null;
        menuCursor = null;
    }
}
