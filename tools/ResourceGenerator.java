/*
 * Writes every resource the game loads, each to a file named by its numeric id in one directory:
 * solid-colour PNGs, frame sets, animation sets, a string table, silent WAV sounds and levels
 * packed as a bit stream. main sets the shared static dir first and then runs each writer once, in
 * a fixed order. A frame set's picture is stored under the frame id plus 10000, which is how
 * fonts, menus, props and characters pair the two. Frame and animation data go through
 * DataOutputStream, so multi-byte values are big-endian. Levels go through Bits, which packs
 * values most significant bit first, and Group, which holds one entity type's entries.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources, one file per id, in the formats that Resources, StringTable and
 * GameEngine.levelLoadResource read. Placeholder art only: each image is one flat colour.
 * Run: java tools/ResourceGenerator.java src/main/resources
 */
public class ResourceGenerator {
    /**
     * The output folder, set once in main before any writer runs; png() and write() both resolve
     * file names against it.
     */
    static File dir;

    public static void main(String[] args) throws IOException {
        // Falls back to src/main/resources when no argument is given, creating the folder if
        // needed.
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        images();
        fonts();
        menus();
        props();
        characters();
        strings();
        sounds();
        levels();
    }

    // ---- images: id, width, height, colour
    static void images() throws IOException {
        // Each row holds id, width, height and an RGB colour without alpha.
        int[][] list = {
            {1054, 120, 60, 0x3050a0}, {5127, 200, 100, 0xa03030}, {2063, 10, 8, 0xffffff}, {2057, 10, 8, 0xffffff},
            {4106, 240, 320, 0x602020}, {4101, 26, 26, 0xc0a060}, {4104, 20, 10, 0x909090}, {4105, 20, 10, 0xd0d0d0},
            {5145, 12, 12, 0xff8000}, {5146, 16, 14, 0xff6000}, {5147, 18, 16, 0xff4000}, {5143, 40, 12, 0xffd000},
            {1044, 40, 20, 0x00c000}, {4102, 24, 24, 0xc00000}, {5135, 200, 220, 0x403020},
            {5154, 220, 110, 0x304060}, {5155, 160, 20, 0xc06030}, {5144, 200, 40, 0x605040},
            {5136, 220, 110, 0x403060}, {5137, 160, 20, 0xc06030},
            {5126, 200, 56, 0x305030}, {5148, 200, 56, 0x503030}, {5153, 200, 56, 0x303050},
            {5128, 8, 8, 0x808080}, {5129, 8, 8, 0x808080}, {5131, 8, 8, 0x808080},
            {5149, 8, 8, 0x808080}, {5150, 8, 8, 0x808080}, {5151, 8, 8, 0x808080}, {5152, 8, 8, 0x808080},
            {4098, 8, 8, 0x808080}, {2055, 12, 16, 0x808080}, {2056, 12, 16, 0x808080}, {4099, 12, 16, 0xffff00},
            {4100, 12, 16, 0xffff00}, {5138, 200, 30, 0x502020}, {5139, 160, 20, 0xc03030},
            {5140, 200, 30, 0x205020}, {5141, 160, 20, 0x30c030}, {2061, 160, 20, 0x30c030}, {6144, 200, 30, 0x205020},
            // level tilesets: 16x16 tiles, one per image
            {20000, 16, 16, 0x5a4a3a}, {20001, 16, 16, 0x4a5a3a}, {20002, 16, 16, 0x3a3a5a},
        };
        for (int[] image : list) {
            // OR-ing in 0xff000000 makes every colour fully opaque.
            png(image[0], image[1], image[2], 0xff000000 | image[3]);
        }
    }

    /**
     * Fills every pixel with one colour and saves a PNG whose file name is just the id, with no
     * extension.
     */
    static void png(int id, int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", new File(dir, String.valueOf(id)));
    }

    // ---- frame sets: image id, count, then per tile x, y, width, height, offset x, offset y
    static void frames(int id, int imageId, int[][] tiles) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Every value goes out as a 16-bit short: image id, tile count, then six shorts per tile.
        out.writeShort(imageId);
        out.writeShort(tiles.length);
        for (int[] tile : tiles) {
            for (int v : tile) {
                out.writeShort(v);
            }
        }
        write(id, bytes);
    }

    /** Fonts: 95 glyphs from ' ', plain blocks with a column of space, the space glyph empty. */
    static void fonts() throws IOException {
        // Each row is frame id, colour, glyph width and glyph height.
        int[][] fonts = {{2051, 0xffffffff, 7, 10}, {2049, 0xffffffff, 8, 11}, {2050, 0xffffe060, 7, 10}};
        for (int[] font : fonts) {
            int w = font[2];
            int h = font[3];
            // Two glyph cells side by side; only the right one is filled, minus its last column
            // and row, which leave the gap between glyphs.
            BufferedImage image = new BufferedImage(w * 2, h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h - 1; y++) {
                for (int x = w; x < 2 * w - 1; x++) {
                    image.setRGB(x, y, font[1]);
                }
            }
            ImageIO.write(image, "png", new File(dir, String.valueOf(font[0] + 10000)));
            int[][] tiles = new int[95][];
            for (int i = 0; i < 95; i++) {
                // Tile 0, the space, points at the empty left cell, and every other glyph at the
                // filled right cell.
                tiles[i] = new int[] {i == 0 ? 0 : w, 0, w, h, 0, 0};
            }
            frames(font[0], font[0] + 10000, tiles);
        }
    }

    // ---- animation sets
    static final int LOOP = -1;
    static final int ONCE = 1;

    /** An animation: loop count, then tile and duration index of each cell. */
    static int[] anim(int loops, int... cells) {
        int[] a = new int[cells.length + 1];
        a[0] = loops;
        System.arraycopy(cells, 0, a, 1, cells.length);
        return a;
    }

    /** Headers, cells, durations (ms), then per tile its boxes (type, x, y, width, height). */
    static void animations(int id, int[][] anims, int[] durations, int[][] boxes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(anims.length);
        int offset = 0;
        for (int[] a : anims) {
            // Cells come in (tile, duration index) pairs after the loop count; STAND has 4 values
            // after it, so 2 cells.
            int cells = (a.length - 1) / 2;
            // One int per animation: cell count in the low 10 bits, loop count in bits 10 to 15,
            // and the first cell's index from bit 16; offset accumulates, so STAND's cells start
            // at 0 and the next animation's at 2.
            out.writeInt(cells | (a[0] & 63) << 10 | offset << 16);
            offset += cells;
        }
        // The total cell count precedes the cells themselves.
        out.writeShort(offset);
        for (int[] a : anims) {
            for (int i = 1; i < a.length; i += 2) {
                // The tile index sits in the top 10 bits of the cell int, so it must stay below
                // 1024; a byte duration index follows.
                out.writeInt(a[i] << 22);
                out.writeByte(a[i + 1]);
            }
        }
        out.writeShort(durations.length);
        for (int d : durations) {
            out.writeShort(d);
        }
        out.writeShort(boxes.length);
        for (int[] b : boxes) {
            // Box count is values / 5, so each box array must be whole groups of type, x, y, width
            // and height.
            out.writeByte(b.length / 5);
            for (int v : b) {
                out.writeShort(v);
            }
        }
        write(id, bytes);
    }

    static void menus() throws IOException {
        // labels 0-4 the rows (2 sound on), 5 sound off; 6-11 the same, selected; each row 50 px lower
        BufferedImage image = new BufferedImage(80, 20, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 80; x++) {
                // Top 10 rows light, bottom 10 yellow: labels 0 to 5 cut the top band and labels 6
                // to 11 the bottom one.
                image.setRGB(x, y, y < 10 ? 0xffe0e0e0 : 0xffffd000);
            }
        }
        ImageIO.write(image, "png", new File(dir, String.valueOf(15124)));
        int[][] labels = new int[12][];
        int[] rows = {0, 1, 2, 3, 4, 2};
        for (int i = 0; i < 12; i++) {
            // Offset x -40 centres the 80 px label; e.g. label 9 takes row 9 % 6 = 3, so y offset
            // 150, cut from y 10.
            labels[i] = new int[] {0, i < 6 ? 0 : 10, 80, 10, -40, rows[i % 6] * 50};
        }
        frames(5124, 15124, labels);
        int[][] labelAnims = new int[12][];
        int[][] labelBoxes = new int[12][];
        for (int i = 0; i < 12; i++) {
            // Each label is its own one-cell looping animation on tile i, using the single 1000 ms
            // duration.
            labelAnims[i] = anim(LOOP, i, 0);
            labelBoxes[i] = new int[0];
        }
        animations(5121, labelAnims, new int[] {1000}, labelBoxes);
        // buttons: tile 0 a button, tiles 1 and 2 the cursor around the chosen one
        png(15123, 128, 34, 0xff804020);
        // Tile 0 is the 120x30 button centred on its point; tiles 1 and 2 are slightly larger
        // frames offset below it.
        frames(5123, 15123, new int[][] {{0, 0, 120, 30, -60, -15}, {0, 0, 128, 34, -64, 18}, {0, 0, 124, 32, -62, 19}});
        // One looping animation alternating tiles 1 and 2 every 300 ms, with an empty box list for
        // each of the three tiles.
        animations(5120, new int[][] {anim(LOOP, 1, 0, 2, 0)}, new int[] {300}, new int[][] {{}, {}, {}});
        // level select: one tile, animations 0-7
        png(14097, 100, 60, 0xff406080);
        frames(4097, 14097, new int[][] {{0, 0, 100, 60, -50, 0}});
        int[][] select = new int[8][];
        for (int i = 0; i < 8; i++) {
            select[i] = anim(LOOP, 0, 0);
        }
        // Eight animations, all showing the single tile 0.
        animations(4096, select, new int[] {1000}, new int[][] {{}});
    }

    static void props() throws IOException {
        int[] ids = {1030, 1031, 1033, 3072, 3073, 3074, 3075, 3076, 3077, 3078, 3079, 3080, 3081, 3082, 5122};
        for (int i = 0; i < ids.length; i++) {
            // Each prop gets its own shade, e.g. index 2 (1033) is 0x404040 + 2 * 0x0a0806 =
            // 0x54504c; 5122 is a white 20x20 tile instead.
            int color = ids[i] == 5122 ? 0xffffffff : 0xff000000 | (0x404040 + i * 0x0a0806);
            int w = ids[i] == 5122 ? 20 : 24;
            int h = ids[i] == 5122 ? 20 : 32;
            png(ids[i] + 10000, w, h, color);
            frames(ids[i], ids[i] + 10000, new int[][] {{0, 0, w, h, 0, 0}});
        }
    }

    // ---- characters: standing tiles 30x70 from the feet; attack tiles reach 60 px to the front
    static final int[] BODY = {0, -15, -70, 30, 70};

    static int[] attack(boolean facesRight) {
        // Adds a type-1 box 45x20 at y -60; facing right it spans 15 to 60, facing left -60 to
        // -15, its mirror.
        return new int[] {0, -15, -70, 30, 70, 1, facesRight ? 15 : -60, -60, 45, 20};
    }

    /**
     * Writes a character: tiles 0-9 standing, 10-14 attacking, 15-19 lying, 20 and up standing
     * (tile 20 the shooter's shot, 47 the player's); anims lists each animation's kind.
     */
    static void character(int id, int framesId, int color, boolean facesRight, int tileCount, int[][] anims) throws IOException {
        // One 60x70 picture per character; every tile cuts from its top-left corner, and only size
        // and offset differ.
        png(framesId + 10000, 60, 70, color);
        int[][] tiles = new int[tileCount][];
        int[][] boxes = new int[tileCount][];
        for (int t = 0; t < tileCount; t++) {
            if (t >= 10 && t < 15) {
                // Attack tiles are 50 wide; offset -15 facing right or -35 facing left puts the
                // extra 20 px in front.
                tiles[t] = new int[] {0, 0, 50, 70, facesRight ? -15 : -35, -70};
                boxes[t] = attack(facesRight);
            } else if (t >= 15 && t < 20) {
                // Lying tiles are 60x20, centred on x and resting on the feet, with a box of the
                // same size.
                tiles[t] = new int[] {0, 0, 60, 20, -30, -20};
                boxes[t] = new int[] {0, -30, -20, 60, 20};
            } else {
                tiles[t] = new int[] {0, 0, 30, 70, -15, -70};
                boxes[t] = BODY;
            }
        }
        frames(framesId, framesId + 10000, tiles);
        // Duration index 0 is 100 ms and 1 is 60 ms; only the walking cells use index 1.
        animations(id, anims, new int[] {100, 60}, boxes);
    }

    static final int[] STAND = anim(LOOP, 0, 0, 1, 0);
    static final int[] WALK = anim(LOOP, 2, 1, 3, 1, 2, 1, 3, 1);
    /**
     * Tiles 0, 10, 11, 0 at 100 ms each, a one-shot 400 ms punch.
     */
    static final int[] ATTACK = anim(ONCE, 0, 0, 10, 0, 11, 0, 0, 0);
    static final int[] HURT = anim(ONCE, 4, 0, 5, 0);
    /**
     * Falls through tiles 4 and 15, then stays on lying tile 16 for three cells.
     */
    static final int[] FALL = anim(ONCE, 4, 0, 15, 0, 16, 0, 16, 0, 16, 0);
    static final int[] GET_UP = anim(ONCE, 16, 0, 4, 0);

    static void characters() throws IOException {
        // Eight 60 ms walking cells played once, 480 ms in all.
        int[] walkOnce = anim(ONCE, 2, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1, 2, 1, 3, 1);
        // Tile 47 needs at least 48 tiles, which the player gets.
        int[] shoot = anim(ONCE, 21, 0, 47, 0, 21, 0);
        // The list position is the animation index; e.g. 18 is the five-cell special that PlayTest
        // expects after 0.
        character(1025, 1035, 0xff2060c0, true, 48, new int[][] {
            STAND, walkOnce, WALK, ATTACK, ATTACK, ATTACK, shoot, HURT, FALL, FALL,
            GET_UP, ATTACK, walkOnce, anim(LOOP, 21, 0), ATTACK, anim(ONCE, 6, 0, 7, 0, 6, 0), HURT, FALL,
            anim(ONCE, 10, 0, 12, 0, 13, 0, 14, 0, 10, 0)});
        // Uses tiles 20 and 21, which is why the enemies get 22 tiles.
        int[] enemyShot = anim(ONCE, 21, 0, 20, 0, 20, 0, 21, 0);
        // enemy kinds 0, 1 (shooter) and 3: 0 idle, 1 walk, 2 hurt, 3 hit, 4 and 5 attacks,
        // 6 falls, 7 walk, 8 and 9 back off, 10 shot, 11 falls, 12 back off, 13 attack, 15 idle; 14 the shooter's
        // idle, and the recoil after a landed hit (state 10 waits for it to end), so it plays once
        int[][] kind0 = {STAND, WALK, HURT, HURT, ATTACK, ATTACK, FALL, WALK,
            HURT, HURT, enemyShot, FALL, HURT, ATTACK, HURT, STAND};
        // Kind 0 and the shooter, 1027 and 1028, share one animation list and differ only in
        // colour.
        character(1027, 1038, 0xffa04040, false, 22, kind0);
        character(1028, 1039, 0xff806020, false, 22, kind0);
        // kind 3 idles in 6 and walks in 8 while it has its weapon; 7 and 11 fall and attack
        character(1026, 1037, 0xff60a060, false, 22, new int[][] {STAND, WALK, HURT, HURT, ATTACK, ATTACK,
            STAND, FALL, WALK, HURT, enemyShot, ATTACK, FALL, HURT, HURT, STAND});
        // the boss: 0, 1, 6, 7, 11 and 12 loop; 2 falls; 3, 4, 5 and 9 attack; 8 and 10 hurt
        character(1024, 1032, 0xff602080, false, 22, new int[][] {STAND, WALK, FALL, ATTACK, ATTACK, ATTACK,
            WALK, STAND, HURT, ATTACK, HURT, WALK, WALK, STAND, STAND, STAND});
    }

    // ---- strings: a count, then each as UTF
    static void strings() throws IOException {
        // Slots left null are written as empty strings, so every index keeps its position.
        String[] texts = new String[91];
        texts[0] = "Do you want sound?";
        texts[1] = "Do you really want to quit the game?";
        texts[2] = "Reset the high scores?";
        texts[15] = "HELP";
        texts[17] = "ABOUT";
        texts[20] = "HIGH SCORES";
        texts[21] = "INFO";
        texts[28] = "Fight your way through the city. Move with 2, 4, 6, 8 or the arrows. Punch with 5 or fire, "
                + "kick with 7, round kick with 9, dodge with 1 and 3. Hits fill your rage meter: when it is full, "
                + "0 unleashes the rage special. Pick up the guns that shooters drop and fire with 5. "
                + "Medkits restore your health. Clear every wave to move on.";
        texts[29] = "A side-scrolling fighting game for MIDP 2.0 phones. Version 1.0. "
                + "All art, sound and text in this build are placeholders.";
        texts[30] = "Information about the game.";
        texts[33] = "Notice.";
        texts[60] = "You have defeated the boss and taken the city. The game is complete!";
        texts[61] = "Game over.";
        texts[62] = "The story";
        texts[63] = "The story goes on";
        texts[64] = "Level 1";
        texts[65] = "Level 2";
        texts[66] = "Level 3";
        texts[67] = "Level 4";
        texts[68] = "A young man arrives at the port with nothing but his fists. The gangs that rule the city "
                + "do not welcome strangers.";
        texts[69] = "He fights his way up from the docks, through the market, to the factory where the boss "
                + "waits. Every street he clears makes him stronger, and every gang he beats wants revenge. "
                + "Only one of them can rule the city.";
        texts[70] = "The port. Learn to fight, then clear the docks of the gang that runs them. "
                + "Walk on when the arrow shows.";
        texts[71] = "The market. Shooters guard the stalls: knock them down and take their guns. "
                + "Medkits restore your health.";
        texts[72] = "The hospital.";
        texts[73] = "The factory. The boss waits at the end. He will run and come back stronger: "
                + "beat him three times.";
        texts[80] = "You have fallen.";
        texts[82] = "The port is yours. The market is open to you now.";
        texts[83] = "The market is yours. The factory is open to you now.";
        texts[86] = "Move with 2, 4, 6, 8 or the arrows. Hold left or right to run.";
        texts[87] = "Punch with 5 or fire. Press 5 after a punch for combos.";
        texts[88] = "Dodge with 1 and 3.";
        texts[89] = "Kick with 7, round kick with 9.";
        texts[90] = "Your rage meter is full: press 0 for the rage special.";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Count as a short, then each string through writeUTF, a 2-byte length followed by its
        // bytes.
        out.writeShort(texts.length);
        for (String text : texts) {
            out.writeUTF(text == null ? "" : text);
        }
        write(2064, bytes);
    }

    /** Sounds: a short silent WAV each, 8 kHz 8-bit mono. */
    static void sounds() throws IOException {
        int[] ids = {4107, 4108, 4109, 6145, 6146, 6147, 6148, 6149};
        // 1600 samples at 8000 Hz last 0.2 s.
        int samples = 1600;
        for (int id : ids) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("RIFF");
            // WAV fields are little-endian while DataOutputStream is big-endian, so each field is
            // byte-reversed; the RIFF size is the 36 header bytes after it plus the data.
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            // Byte rate 8000: 8000 samples a second, one byte each.
            out.writeInt(Integer.reverseBytes(8000));
            // Block align 1 and 8 bits per sample for 8-bit mono.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++) {
                // 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
                out.writeByte(128);
            }
            write(id, bytes);
        }
    }

    // ---- levels, in the bit format of GameEngine.levelLoadResource
    static final class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int buffer;
        int count;

        void put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                buffer = buffer << 1 | (value >>> i & 1);
                // A full byte goes out at once and the buffer starts empty again.
                if (++count == 8) {
                    bytes.write(buffer);
                    buffer = 0;
                    count = 0;
                }
            }
        }

        void marker() {
            // 37 in 6 bits is the marker the reader checks after a block.
            put(37, 6);
        }

        ByteArrayOutputStream done() {
            // Pads the last byte with zero bits; bits still pending are lost unless done() is
            // called.
            while (count != 0) {
                put(0, 1);
            }
            return bytes;
        }
    }

    /** An entity group: type, then per entity x, y and the bits its callback reads. */
    static final class Group {
        final int type;
        /**
         * Each entity is x, y, then the values its type's callback reads.
         */
        final List<int[]> entities = new ArrayList<>();

        Group(int type) {
            this.type = type;
        }

        Group add(int... entity) {
            entities.add(entity);
            return this;
        }
    }

    /**
     * A level: tileset (one solid tile), a map of columns x 20 rows with the floor from row
     * 13 down, and entity groups; stops carry stop, flags, last wave; waves the wave and 8 kinds.
     */
    static void level(int id, int tileset, int columns, Group... groups) throws IOException {
        Bits b = new Bits();
        b.put(0x80, 8);
        b.put(0, 1);
        // The 0 bit means no global entity, as RulesTest's hand-built streams show; the tileset
        // number then takes 8 bits.
        b.put(1, 1);
        b.put(tileset, 8);
        b.put(1, 12);
        // The image id goes in 17 bits as 20000 + tileset, matching the tileset images written in
        // images().
        b.put(20000 + tileset, 17);
        b.put(16, 10);
        b.put(16, 10);
        b.put(1, 1);
        b.put(21, 10);
        b.put(1, 12);
        b.put(1, 4);
        b.put(1, 1);
        b.put(0, 1);
        b.marker();
        int rows = 20;
        // Columns and rows take 12 bits each, then one bit per cell, row by row, with 1 from row
        // 13 down.
        b.put(columns, 12);
        b.put(rows, 12);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                b.put(y >= 13 ? 1 : 0, 1);
            }
        }
        b.put(1, 1);
        int stride = 4096;
        // Positions are packed as y * stride + x with stride 4096, so x must stay below 4096.
        b.put(stride, 16);
        b.put(0, 10);
        b.put(0, 10);
        // Group count in 10 bits; each group then gives its type in 10 bits and its entity count
        // in 12.
        b.put(groups.length, 10);
        b.put(24, 5);
        for (Group g : groups) {
            // Entities are stored as 24-bit differences from the previous packed position, so
            // sorting keeps the differences non-negative; e.g. stops at x 480 and 720 with y 0
            // give 480, then 240.
            g.entities.sort((p, q) -> (p[1] * stride + p[0]) - (q[1] * stride + q[0]));
            b.put(g.type, 10);
            b.put(g.entities.size(), 12);
            int position = 0;
            for (int[] e : g.entities) {
                int p = e[1] * stride + e[0];
                b.put(p - position, 24);
                position = p;
            }
            for (int[] e : g.entities) {
                // Type 12 carries three 16-bit fields; type 13 a 16-bit wave number and eight
                // 3-bit kind values, each 0 to 7; other types carry only their position.
                if (g.type == 12) {
                    b.put(e[2], 16);
                    b.put(e[3], 16);
                    b.put(e[4], 16);
                } else if (g.type == 13) {
                    b.put(e[2], 16);
                    for (int k = 3; k < 11; k++) {
                        b.put(e[k], 3);
                    }
                }
            }
            // Each group ends with a marker.
            b.marker();
        }
        write(id, b.done());
    }

    static void levels() throws IOException {
        // level 0: kinds 0 and 3 (wave values 1 and 4)
        level(1058, 0, 46,
            new Group(12).add(480, 0, 0, 1, 0).add(720, 0, 1, 1, 1),
            new Group(13).add(0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0).add(0, 0, 1, 4, 0, 0, 0, 0, 1, 0, 0),
            new Group(15).add(100, 290).add(400, 290),
            new Group(16).add(300, 300).add(600, 300),
            new Group(18).add(200, 200).add(650, 200));
        // level 1: kinds 1 and 3 (2 and 4), medkits and props
        Group[] props = new Group[10];
        int[] propTypes = {1, 4, 5, 6, 7, 8, 9, 10, 11, 17};
        for (int i = 0; i < props.length; i++) {
            props[i] = new Group(propTypes[i]).add(40 + i * 90, 170);
        }
        Group[] groups1 = new Group[13];
        groups1[0] = new Group(12).add(480, 0, 0, 1, 1).add(960, 0, 1, 1, 2);
        groups1[1] = new Group(13).add(0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0).add(0, 0, 1, 4, 0, 0, 0, 0, 2, 0, 0)
            .add(0, 0, 2, 0, 0, 0, 0, 4, 0, 2, 0);
        // Two entities of type 2 in the second level, the same type as the single one in the
        // third.
        groups1[2] = new Group(2).add(300, 265).add(700, 265);
        System.arraycopy(props, 0, groups1, 3, props.length);
        // The second level uses tileset 1 and is 61 columns wide.
        level(3095, 1, 61, groups1);
        // level 3: kinds 1, 3 and the boss (2, 4 and 3); the boss comes back in three phases
        level(1057, 2, 46,
            new Group(12).add(480, 0, 0, 1, 0).add(720, 0, 1, 1, 3),
            new Group(13).add(0, 0, 0, 0, 4, 0, 0, 2, 0, 0, 0).add(0, 0, 1, 0, 0, 0, 0, 3, 0, 0, 0)
                .add(0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0).add(0, 0, 3, 0, 0, 0, 0, 3, 0, 0, 0),
            new Group(2).add(600, 275));
    }

    static void write(int id, ByteArrayOutputStream bytes) throws IOException {
        // Each file is written whole and closed even when writing fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)))) {
            bytes.writeTo(out);
        }
    }
}
