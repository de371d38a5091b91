// Generates the game's resources (placeholder art, sprite packs, silent music, font, texts, tables, maps,
// save header and the encrypted splash) into src/main/resources/. Layouts: DATA.md.
// Run from the repository root: java content/MakeContent.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class MakeContent {
    static final Path OUT = Paths.get("src/main/resources");
    static final int MAPS = 154, EVENTS = 72, ITEMS = 16, ENEMIES = 8; // maps 102..255, events 206..277
    static final int MAP = 0x4C594D47, LAYR = 0x4C415952, ZONE = 0x5A4F4E45, END = 0x454E4420, PLAY = 0x504C4159;
    static final int MENU_SPEC = 331, TILESET = 38;
    static final int AXE = 1, POTION = 8, GOLD = 10, KEY = 11, DOOR = 12, CRATE = 13; // object types
    static final int ENEMY = 60, OBJ = 69; // glyphMap rows: unit 1's animations, object type t at OBJ + t
    static final int ALLY = 101, NPC = 109; // glyphMap rows of the companion and the townsfolk (set f3)
    /**
     * The TreeSet holds each page once, in ascending order. A mutable copy is needed because
     * Set.of is immutable and more pages are added later.
     */
    static final Set<Integer> music = new TreeSet<>(Set.of(0, 5, 11, 15));

    public static void main(String[] args) throws Exception {
        // Set before any AWT class is used.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        splash();
        header();
        font(33, 318);
        tables();
        menus();
        play();
        // Must run last, because tables() and the map() calls in menus() and play() add pages to
        // music.
        for (int page : music) midi(page);
    }

    // ---- byte building and files ----

    static class B extends ByteArrayOutputStream {
        B u8(int... v) { for (int x : v) write(x); return this; }
        /**
         * write() keeps only the low 8 bits, so each shift picks out one byte and negative values
         * come out in two's complement: le(-1, 2) gives FF FF.
         */
        B le(int v, int n) { for (int i = 0; i < n; i++) write(v >> 8 * i); return this; }
        B be(int v, int n) { for (int i = n - 1; i >= 0; i--) write(v >> 8 * i); return this; }
        B add(byte[] b) { writeBytes(b); return this; }
    }

    /**
     * String.valueOf lets both numbers and names serve as file names.
     */
    static void put(Object name, byte[] data) throws IOException {
        Files.write(OUT.resolve(String.valueOf(name)), data);
    }

    static int[] rep(int times, int... row) {
        int[] a = new int[times * row.length];
        for (int i = 0; i < a.length; i++) a[i] = row[i % row.length];
        return a;
    }

    static int[] set(int[] a, int at, int... v) {
        System.arraycopy(v, 0, a, at, v.length);
        return a;
    }

    // commandTable column: type, key, then the value at quest steps 0, 1, ... (the last one holds for later steps)
    static void command(int[] cmd, int col, int type, int key, int... steps) {
        cmd[col] = type;
        cmd[58 + col] = key;
        // Rows are 58 entries wide: row 0 holds types, row 1 keys, and rows 2..42 quest steps
        // 0..40. With steps (-1, 217), step 0 gets -1 and steps 1..40 get 217. An empty steps list
        // makes the index -1 and throws.
        for (int s = 0; s < 41; s++) cmd[58 * (2 + s) + col] = steps[Math.min(s, steps.length - 1)];
    }

    // Arrays: [LE32 length of the rest][LE32 count][count elements, little-endian].
    static void array(int id, int size, int... v) throws IOException {
        // The length field counts the 4-byte count plus the elements: three shorts give 4 + 6 =
        // 10.
        B b = new B().le(4 + v.length * size, 4).le(v.length, 4);
        for (int x : v) b.le(x, size);
        put(id, b.toByteArray());
    }
    static void bytes(int id, int... v) throws IOException { array(id, 1, v); }
    static void shorts(int id, int... v) throws IOException { array(id, 2, v); }
    static void ints(int id, int... v) throws IOException { array(id, 4, v); }

    // Text, mode 0: byte 0 = 0, then ISO-8859-1 characters, lines separated by '\n'.
    static void text(int id, String... lines) throws IOException {
        // getBytes replaces characters outside ISO-8859-1 with '?'.
        put(id, new B().u8(0).add(String.join("\n", lines).getBytes("ISO-8859-1")).toByteArray());
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // Flat colour in the top `filled` rows, transparent below.
    static byte[] flat(int w, int h, int rgb, int filled) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        // With filled = 0 nothing is drawn and the image stays fully transparent, as for the
        // ground marker.
        g.fillRect(0, 0, w, filled);
        return png(img);
    }

    static void png(int id, int w, int h, int rgb) throws IOException { put(id, flat(w, h, rgb, h)); }

    // Silent MIDI: SMF type 0, one track holding only an end-of-track after 384 ticks.
    static void midi(int page) throws IOException {
        // The header has length 6, format 0, one track and 96 ticks per quarter note. The 5-byte
        // track holds the variable-length delta 0x83 0x00 (3 * 128 = 384 ticks, four quarter
        // notes) and then the meta event FF 2F 00.
        put("m" + page, new B().add("MThd".getBytes()).be(6, 4).be(0, 2).be(1, 2).be(96, 2)
                .add("MTrk".getBytes()).be(5, 4).u8(0x83, 0x00, 0xFF, 0x2F, 0x00).toByteArray());
    }

    static byte[] chunk(int tag, B body) {
        // The length counts the 8-byte tag-and-length header itself.
        return new B().le(tag, 4).le(body.size() + 8, 4).add(body.toByteArray()).toByteArray();
    }

    // Map with one LAYR (tile spec, tileset, zones {kind|value, x, y, w, h} in pixels); start event / music page -1 = none.
    static void map(int id, int startEvent, int page, int spec, int tileset, int[]... zones) throws IOException {
        B layr = new B().u8(0).be(spec, 2).u8(tileset);
        if (zones.length > 0) {
            B z = new B().u8(zones.length);
            // Positions and sizes are stored halved, so odd pixel values lose their low bit: 400
            // becomes 200. x and y take two bytes but w and h only one, so a zone can span at most
            // 510 px. The count byte allows at most 255 zones.
            for (int[] r : zones) z.be(r[0], 2).be(r[1] / 2, 2).be(r[2] / 2, 2).u8(r[3] / 2, r[4] / 2);
            layr.add(chunk(ZONE, z));
        }
        // Flag bit 0 marks a start event and bit 1 a music page; the 1 after the flags is a fixed
        // byte.
        B m = new B().u8((startEvent >= 0 ? 1 : 0) | (page >= 0 ? 2 : 0), 1);
        // Start events are stored relative to event 206, so 238 is written as 32.
        if (startEvent >= 0) m.be(startEvent - 206, 2);
        // Recording the page here is what makes main() write a MIDI file for it.
        if (page >= 0) { m.u8(page); music.add(page); }
        m.add(chunk(LAYR, layr)).add(chunk(END, new B()));
        // Same framing as chunk() with the MAP tag: the length includes the 8-byte header.
        put(id, new B().le(MAP, 4).le(m.size() + 8, 4).add(m.toByteArray()).toByteArray());
    }

    // Tile spec: cols x rows tiles of tw x th px, no per-cell bits; tile t = tileset cell t (missing = 0).
    static void tileSpec(int id, int cols, int rows, int tw, int th, int... tiles) throws IOException {
        // The length 15 + cells counts the 8-byte tag and length, the 7 header bytes and one byte
        // per cell. cols, rows, tw and th are single bytes, so each must stay below 256.
        B b = new B().le(PLAY, 4).le(15 + cols * rows, 4).u8(cols, rows, 0, 0, tw, th, 0);
        // Cells beyond the given array get tile 0, and every value is cut to one byte.
        for (int i = 0; i < cols * rows; i++) b.u8(i < tiles.length ? tiles[i] : 0);
        put(id, b.toByteArray());
    }

    // ---- splash: DATA.md 2.9 ----

    static String unscramble(String s) {
        char[] c = s.toCharArray();
        // Subtraction binds before XOR, so each char is decremented first and then XORed with its
        // index.
        for (int i = 0; i < c.length; i++) c[i] = (char) (c[i] - 1 ^ i);
        return new String(c);
    }

    static void splash() throws Exception {
        byte[] img = flat(176, 208, 0x102040, 208);
        byte[] key = (unscramble("nimkxk\u0080i") + unscramble("iaqh7bpc")).getBytes("ISO-8859-1");
        byte[] head = {2, 's', 'p', 'l', 'a', 's', 'h'};
        // Pads the 7 bytes to 8 with a trailing zero.
        head = Arrays.copyOf(head, 8);
        // Plaintext layout: big-endian image length, four 0xFF bytes, the image, then its 20-byte
        // digest.
        B plain = new B().be(img.length, 4).be(-1, 4).add(img);
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(head);
        // The appended SHA-1 covers the 8 head bytes fed in just above, then the length, the
        // marker and the image. It must be taken at this point, before anything else is added.
        plain.add(sha.digest(plain.toByteArray()));
        // The first digest() call reset the digest, so this starts fresh. The cipher key is SHA-1
        // over head bytes 1..7 (the name and its zero pad, without the leading 2) followed by the
        // key bytes, 20 bytes in all.
        sha.update(head, 1, 7);
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha.digest(key), "ARCFOUR"));
        // The 8-byte head is written unencrypted in front; only the plaintext and its digest are
        // encrypted.
        put("minisoyo.pak", new B().add(head).add(rc4.doFinal(plain.toByteArray())).toByteArray());
    }

    // ---- save header 22: DATA.md 2.8 (16-bit fields big-endian, read MSB first) ----

    static void header() throws IOException {
        // Both arrays are indexed by map id minus 102.
        int[] itemBase = new int[MAPS], enemyBase = new int[MAPS];
        itemBase[172 - 102] = 8;  // items: map 171 bits 0..7, map 172 bits 8..15
        enemyBase[172 - 102] = 4; // enemies: map 171 bits 0..3, map 172 bits 4..7
        // MAPS and EVENTS are written as single bytes, so each must stay below 256.
        B b = new B().u8(MAPS, EVENTS).be(ITEMS, 2).be(ENEMIES, 2);
        for (int v : itemBase) b.be(v, 2);
        for (int v : enemyBase) b.be(v, 2);
        // (72 + 7) / 8 = 9 bytes. Event 238 is bit 32, which lands in byte 4 with mask 0x80,
        // highest bit first.
        byte[] once = new byte[(EVENTS + 7) / 8]; // one-shot bit per event: the start event of map 172
        once[(238 - 206) / 8] |= 0x80 >> (238 - 206) % 8;
        put(22, b.add(once).toByteArray());
    }

    // ---- font: sheet 16 cells per row, cell index = character code; metrics [LE32 n][n bytes] ----

    static void font(int imageId, int metricsId) throws IOException {
        Font f = new Font("SansSerif", Font.BOLD, 9);
        int ch = 12, base = 9; // ink rows 1..10 plus a 1-px outline
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int cw = 0;
        // The cell width is the widest glyph from 33 to 255 plus 2 for the outline, and it must
        // fit the single metrics byte.
        for (int c = 33; c < 256; c++) cw = Math.max(cw, fm.charWidth(c));
        cw += 2;
        BufferedImage img = new BufferedImage(16 * cw, 16 * ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        // 516 = 4 header bytes plus a (code, width) pair for each of the 256 codes. Byte 0 stays
        // 0, and hidden codes keep a zero pair.
        byte[] m = new byte[516];
        m[1] = (byte) cw; m[2] = (byte) ch; m[3] = 16;
        for (int c = 33; c < 256; c++) {
            boolean hidden = c == 126 || c == 127 || c == 167 || c == 182 || c == 215 || (c >= 128 && c < 161);
            if (hidden) continue;
            int x = (c % 16) * cw, y = (c / 16) * ch;
            // The clip keeps the offset outline passes inside the cell, so they cannot mark
            // neighbouring glyphs.
            g.setClip(x, y, cw, ch);
            m[4 + 2 * c] = (byte) c;
            if (c >= 176 && c <= 179) { // arrows: 176 down (more), 177 right (cursor), 178 up, 179 left (bracket)
                int[] t = new int[][] {{1, 9, 5, 3, 3, 8}, {1, 1, 6, 1, 9, 5}, {1, 9, 5, 8, 8, 3}, {6, 6, 1, 1, 9, 5}}[c - 176];
                int[] px = {x + t[0], x + t[1], x + t[2]}, py = {y + t[3], y + t[4], y + t[5]};
                g.setColor(Color.WHITE); g.fillPolygon(px, py, 3);
                g.setColor(Color.BLACK); g.drawPolygon(px, py, 3);
                // The width is the rightmost triangle x plus 3: the down arrow reaches 9 and gets
                // 12.
                m[5 + 2 * c] = (byte) (Math.max(t[0], Math.max(t[1], t[2])) + 3);
                continue;
            }
            String s = String.valueOf((char) c);
            g.setColor(Color.BLACK);
            // Nine black passes at x+0..2 and baseline -1..+1 surround the white pass at x+1 on
            // the baseline, giving the 1-px outline.
            for (int d = 0; d < 9; d++) g.drawString(s, x + d % 3, y + base + d / 3 - 1);
            g.setColor(Color.WHITE);
            g.drawString(s, x + 1, y + base);
            // The advance plus 2 leaves room for the outline on both sides.
            m[5 + 2 * c] = (byte) (fm.charWidth(c) + 2);
        }
        m[4 + 2 * 32] = 32; m[5 + 2 * 32] = 6;   // space (the loader also forces 6)
        // The loop skips 215, so this pair is set only here.
        m[4 + 2 * 215] = 32; m[5 + 2 * 215] = 6; // invisible spacer
        put(imageId, png(img));
        put(metricsId, new B().le(m.length, 4).add(m).toByteArray());
    }

    // ---- tables 295..309: DATA.md 5.2 ----

    static void tables() throws IOException {
        // 36 bytes alternating 8 and 10.
        bytes(295, rep(18, POTION, GOLD));                   // itemData: random drop per pick, -1 none
        ints(296);                                           // configure(): unused
        // Each event gets 16 bytes, event e at (e - 217) * 16, so 231 starts at 224.
        int[] layout = new int[20 * 16];                     // layoutData, events 217..236
        set(layout, 0, 1, -1, 30, 30, 255, 1, 1, -1, 1, 2);   // 217 shop type 1, prices x 1
        set(layout, 16, 3, 20, 47, -1, 2, 5, 1, -1, 1, 2);    // 218 pays 5 money for a potion while fewer than 2
        set(layout, 14 * 16, 0, 30, 30, 30, 255, 0, 3, -1, 3, 2); // 231 save
        set(layout, 15 * 16, 0, 30, 30, 30, 255, 0, 1, -1, 1, 2); // 232 quit
        // Only the low 8 bits of each value are kept, so -1 and 255 are stored alike.
        bytes(297, layout);
        // Each unit gets 13 shorts, unit n at 13n.
        int[] unit = rep(64, 0, 0, -1, 0, 0, 0, 0, 0, 0, 1, 1, 0, -1); // unitTable, unit ids 0..63
        set(unit, 13, 4, ENEMY - 9, -1, 0, 0, 96, 20, 2, 0, 8, 3, 1 | 2 | 8, -1); // unit 1: melee walker, set f4
        set(unit, 26, 3, NPC - 9, -1, 0, 0, 0, 0, 0, 0, 1, 1, 0, -1);              // unit 2: townsman, set f3
        set(unit, 39, 4, ENEMY - 9, -1, 0, 0, 240, 20, 4, 0, 25, 0, 1 | 2 | 8, -1); // unit 3: fast brute, no cooldown
        set(unit, 52, 3, ALLY - 9, 4, 0, 0, 160, 20, 3, 0, 1, 2, 0, -1);           // unit 4: companion, itself as [2]
        shorts(298, unit);
        // Each unit gets 4 ints, unit n at 4n, and the set covers units 1..4.
        ints(299, set(rep(64, 1, 0, 0, 0), 4, 1, -7, 0, 4 | 0x200, 1, 0, 4, 1, 1, 100, 0, 4 | 0x200, 1, 0, 0x40 | 4, 4));
        // unit stats: defence 1; unit 1: bonus -7 (hits for 1), grid walker, melee; unit 2: no HP bar, NPC;
        // unit 3: bonus 100 (hits for an eighth of the HP); unit 4: ally without HP bar, grid walker
        int[] events = rep(41, -1, -1, 0, -1, -1);           // eventTable, quest steps 0..40
        set(events, 0, 0, 237, 1, -1, -1, 0, 277, 1, -1, 4); // step 0: talk ends it; step 1: time-up ends it, companion
        shorts(300, events);
        int[] cmd = rep(58 * 43, -1);                        // commandTable 58 columns x (2 + 41) rows
        command(cmd, 0, 0, 237, -1, 217);                    // the townsman offers his shop from step 1
        command(cmd, 1, 0, 252, -2, -2, -1);                 // the ending zone opens at step 2
        command(cmd, 2, 7, 173, 5, 5, -1);                   // map 173 counts 5 s down at steps 0 and 1
        command(cmd, 3, 3, 172, 4);                          // rain on map 172
        shorts(301, cmd);
        bytes(302, -1, 27);                                  // pageMap: a = caption line 0 of 208, b = image 27
        int[] frames = rep(132, 0);                          // frameTable: 36 (pack, palette) pairs + 10 attack rows
        // Sets f0..f5 use packs 320..325 and the rest get -1. Attack row a starts at 72 + 6a, and
        // rows 0 and 1 stay zero.
        for (int f = 0; f < 36; f++) set(frames, 2 * f, f < 6 ? 320 + f : -1, -1);
        for (int a = 2; a < 10; a++) set(frames, 72 + 6 * a, 10, 4, 2, 0x10, 3, 0); // push, recoil, shake, lunge 3 px
        shorts(303, frames);
        int[] scenes = {                                     // sceneData, modes 0..11: DATA.md 4
                11, -1, -1, 35, 1, 2, 0, 0, 0,
                2, 7, -1, 37, 1, 2, 0, 0, 207,
                4, 7, 0, 0, 1, 2, 0, 0, 207,
                2, 2, 0, 0, 1, 2, 2, 0, 209,
                8, 2, 0, 0, 1, 2, 0, 0, 212,
                4, 4, 0, 0, 1, 2, 15, 0, 212,
                2, 2, -1, 0, 2, 2, 0, 0, 211,
                -1, 2, 0, 0, 1, 2, 4, 0, 213,
                12, -1, -1, 0, -1, 2, 3, 1, 213,
                0, -1, 0, 0, -1, 2, 3, 0, 206,
                2, 2, 0, 0, 1, 2, 0, 0, 214,
                1, -1, -1, 36, 1, 2, 0, 0, 0};
        // Column 4 of each 9-byte mode row is a music page, with -1 meaning none.
        for (int m = 0; m < 12; m++) if (scenes[9 * m + 4] >= 0) music.add(scenes[9 * m + 4]); // pages 1, 2
        bytes(304, scenes);
        // Each type gets 5 shorts, type t at 5t. Column 1 is the type's glyphMap row minus 9.
        int[] rects = rep(32, 5, -1, 4, -1, -1);             // objectTable, object types 0..31: set f5, picked up
        for (int t = 0; t < 32; t++) rects[5 * t + 1] = OBJ - 9 + t;
        set(rects, 5 * DOOR + 2, 1 | 8, 47 + 4, 14);         // door: blocks, hit opens it with the key (item 12)
        set(rects, 5 * CRATE + 2, 1 | 8);                    // breakable: blocks, hit breaks it
        rects[5 * POTION] = rects[5 * GOLD] = 3;             // drops: set f3, loaded on every map (a drop loads none)
        shorts(305, rects);
        // Each type gets 2 ints, with its flags at 2t.
        ints(306, set(set(rep(32, 0, 0), 2 * DOOR, 0x8000), 2 * CRATE, 0x4000000)); // object flags
        int[] glyphs = set(rep(298, 0), 0, 0, 0, 0, 2);      // glyphMap; back overlays none
        set(glyphs, 29, 0, 4, 1, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 2, 0, 8); // f0 idle, walk, hurt, stages 0-9,
                                                             // recoil, -, death
        set(glyphs, 45, 0, 2, 4, 6, 8, 10, 12, 14);          // f3 hit effects
        set(glyphs, ENEMY, 0, 1, 6, 7, 8, 10, -1, 16);       // f4: idle, walk, hurt, icon, stunned, melee, ranged, death
        set(glyphs, ALLY, 20, 24, 20, 20, 20, 20, -1, 28);   // f3 companion
        set(glyphs, NPC, 32, 32, 32, 32, 32, 32, -1, 32);    // f3 townsman
        for (int t = 0; t < 32; t++) glyphs[OBJ + t] = t;    // f5 objects
        // Overrides the value the loop above just wrote, so it must stay after it.
        glyphs[OBJ + POTION] = 40;                           // f3 drops
        glyphs[OBJ + GOLD] = 44;
        // Clears the swing block first. Weapon w then gets a 10-entry row at 167 + 10w whose
        // entries 2..9 hold 4a, the f2 slots that pack 322 fills. Entries 0 and 1 of each row and
        // 247..256 stay -1.
        Arrays.fill(glyphs, 167, 257, -1);
        for (int w = 0; w < 8; w++) for (int a = 2; a < 10; a++) glyphs[167 + 10 * w + a] = 4 * a; // f2 swings
        set(glyphs, 281, 12);                                // f0 dash
        set(glyphs, 297, 16);                                // f0 world-map walk
        shorts(307, glyphs);
        bytes(308, 0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2);
        // Layout: 8 weapon rows of 11 from 0, 16 consumables of 4 from 104, 24 bytes from 168 and
        // 17 prices from 192. Entries 88..103 stay -1.
        int[] ability = rep(209, -1);                        // abilityTable
        for (int w = 0; w < 8; w++) set(ability, 11 * w, w, 0, 0, 0, 0, 0, 0, 0, 0, 255, 255);
        for (int s = 0; s < 16; s++) set(ability, 104 + 4 * s, -1, -1, 0, 9);
        set(ability, 104, POTION, 2, 128, 9, GOLD, -1, 0, 9); // consumable 0 potion heals half, 1 gold
        set(ability, 104 + 4 * 4, KEY, -1, 0, 1);            // consumable 4 (item 12) key
        set(ability, 168, 0, 1, 3, 2, 7, -1, -1, -1, 4, 5, 6, 7, -1, -1, -1, -1, 4, 5, 7, -1, -1, -1, -1, -1);
        Arrays.fill(ability, 192, 209, 10);                  // prices of items 0..16
        bytes(309, ability);
    }

    // ---- start-up and menus: DATA.md 4 ----

    static void menus() throws IOException {
        png(32, 128, 16, 0x305080);   // title bottom image
        put(34, flat(176, 64, 0x602020, 36)); // menu overlay: title bar, transparent below
        png(35, 96, 48, 0x208040);    // logo 1 (mode 0)
        png(36, 96, 48, 0x804020);    // logo 2 (mode 11)
        png(37, 144, 64, 0x4040A0);   // title banner (mode 1), even height
        png(TILESET, 16, 16, 0x182848);
        tileSpec(MENU_SPEC, 9, 7, 16, 16); // 144 x 112 panel
        map(178, -1, -1, MENU_SPEC, TILESET);
        map(179, -1, -1, MENU_SPEC, TILESET);
        map(180, -1, -1, MENU_SPEC, TILESET);
        text(206, "SOUND", "NO", "YES", "Enable sound?");
        text(207, "MENU", "", "", "", "PLAY", "HELP", "OPTIONS", "ABOUT", "EXIT", "PRESS FIRE",
                "Welcome, hero!", "Up/down to choose, fire to select");
        text(208, "Stranger");
        text(209, "HELP", "Up/down scrolls, * goes back",
                "Arrows walk.", "Fire attacks, talks and opens doors.", "Press fire again and again for a combo.",
                "0 swaps your two weapons.", "* opens the pause menu: items, weapons, save and quit.",
                "# turns the music on or off.", "Defeat enemies to gain XP and money.",
                "Each level raises your HP, attack and defence.", "Buy potions and upgrades in shops.",
                "Save at save points or from the pause menu.", "Talk to everyone you meet.", "Good luck!");
        text(211, "", "", "CREDITS", "Placeholder content", "", "Version ~~~~~~~~",
                "Thanks for playing!", "", "", "");
        text(212, "GAMES", "YES", "NO", "", "", "EMPTY", "HP ", "/", "%", "", "", "",
                "Choose a game", "0 deletes a game", "* goes back", "Delete this game?");
        text(213, "EXIT", "YES", "NO", "LOADING...", "Quit the game?");
        text(214, "OPTIONS", "ON", "OFF", "MUSIC", "SOUND", "Left/right changes, fire stores");
    }

    // ---- play ----

    static void play() throws IOException {
        String[] t = new String[85];                         // text 210: DATA.md 5.4
        Arrays.fill(t, "");
        set(t, 0, "Equip", "Use", "Quit", "Save", "Buy", "Sell", "Boost", "Close",
                "Sword", "Axe", "Spear", "Bow", "Staff", "Hammer", "Claws", "Whip",
                "Potion", "Gold", "Herb", "Bread", "Key", "Map", "Bomb", "Feather", "Gem");
        // Fills entries 32..48 from the names at 8..24.
        for (int i = 0; i < 17; i++) t[32 + i] = "About the " + t[8 + i].toLowerCase() + ".";
        set(t, 57, "x", "Lv", "", "Locked", "Done!", "Not possible", "HP", "LV", "XP", "NX", "AT", "DF",
                "$", "/", "Price", "New skill!");
        for (int i = 0; i < 8; i++) t[73 + i] = "Skill " + (i + 1);
        set(t, 82, "Enemies ahead!", "Fire: select", "*: back");
        text(210, t);
        text(244, "The door is locked.", "Find its key first.");
        text(245, "You have fallen...");
        text(217, "@zbbabxb", "YES", "NO", "Take a look!", "Come again.", "See my wares?"); // choices: DATA.md 2.5
        text(218, "@zbbabxb", "YES", "NO", "Here you are.", "Another time.", "A potion for ~ gold?");
        text(231, "@zbbabxb", "YES", "NO", "Game saved.", "Not saved.", "Save the game?");
        text(232, "@zbbabxb", "YES", "NO", "Farewell!", "Carry on.", "Quit to the title?");
        text(237, "@bWelcome, traveller.", "East of here lies", "the old road.", "Come back and see", "my shop any time.");
        text(238, "@aWho goes there?", "Nobody passes east", "and comes back.");
        text(252, "@bYou are back!", "Thank you for playing.");
        text(277, "Time is up!", "The way back is open.");
        png(27, 48, 80, 0x806040);                           // shop portrait
        put(55, flat(48, 10, 0, 0));                         // ground marker: blank
        sets();
        // Map 171: 30 x 20 tiles of 16 px; grey walls around, inside at x 160 and x 400 (door gap y 144..176).
        int[] tiles = new int[30 * 20];
        for (int i = 0; i < tiles.length; i++) {
            int c = i % 30, r = i / 30;
            // && binds before ||. The walls are column 10 in rows 4..13, and column 25 except rows
            // 9 and 10 (y 144..175), which form the door gap.
            boolean wall = c == 10 && r >= 4 && r < 14 || c == 25 && r != 9 && r != 10;
            // Tile 1 is the grey second tileset colour and tile 0 the floor.
            tiles[i] = c == 0 || c == 29 || r == 0 || r == 19 || wall ? 1 : 0;
        }
        tileSpec(330, 30, 20, 16, 16, tiles);
        put(39, tiles(0x305030, 0x808080));
        map(171, -1, 3, 330, 39,
                new int[] {0x0000, 16, 16, 208, 288}, new int[] {0x0000, 224, 16, 112, 288}, // floors west, middle,
                new int[] {0x0000, 336, 16, 128, 288},                                        // east with the room
                new int[] {0x2000, 160, 64, 16, 160},                                         // walls
                new int[] {0x2000, 400, 16, 16, 128}, new int[] {0x2000, 400, 176, 16, 128},
                new int[] {0x8000, 48, 144, 16, 16},                                          // player start (56, 152)
                new int[] {0x8000 | 1 << 5, 296, 136, 16, 16},                                // unit 1, kill bits 0, 1
                new int[] {0x8000 | 1 << 5 | 1, 376, 216, 16, 16},
                new int[] {0xC000 | GOLD << 6, 88, 80, 16, 16}, new int[] {0xC000 | POTION << 6 | 1, 88, 200, 16, 16},
                new int[] {0xC000 | AXE << 6 | 2, 120, 144, 16, 16},                          // weapon 1 pick-up
                new int[] {0xC000 | KEY << 6 | 3, 200, 40, 16, 16}, new int[] {0xC000 | CRATE << 6 | 4, 248, 80, 16, 16},
                new int[] {0xC000 | DOOR << 6 | 5, 400, 144, 16, 32},                         // door in the gap
                // bottom-left: door to 172 and the entry from it; seller (unit 2, talk 218), townsman (talk 237)
                new int[] {0x4000 | 172, 16, 272, 16, 32}, new int[] {0x5000 | 1 << 9 | 172, 40, 272, 16, 16},
                new int[] {0x8000 | 2 << 5 | 2, 64, 280, 16, 16}, new int[] {0xA000 | 218 - 206, 60, 272, 28, 32},
                new int[] {0x8000 | 2 << 5 | 3, 112, 280, 16, 16}, new int[] {0xA000 | 237 - 206, 100, 272, 44, 32});
        // 30 x 15 tiles of 16 px, walls around: 172 (start event 238 once, rain, door back, exit to 177, save point,
        // a brute in the corridor east), 173 (countdown, way back after it, ending zone), 177 (world map: exits to 173
        // and 172, encounters anywhere else), 147 (encounter).
        int[] border = new int[30 * 15];
        // i % 30 % 29 == 0 selects columns 0 and 29, which together with rows 0 and 14 frame the
        // map.
        for (int i = 0; i < border.length; i++) border[i] = i < 30 || i >= 30 * 14 || i % 30 % 29 == 0 ? 1 : 0;
        tileSpec(332, 30, 15, 16, 16, border);
        // 448 x 208 px is the 28 x 13 tile interior inside the border.
        int[] floor = {0x0000, 16, 16, 448, 208};
        put(53, tiles(0x504030, 0x808080));                  // tilesets of 172, 173, 177, 147
        put(54, tiles(0x602030, 0x808080));
        put(56, tiles(0x306080, 0x808080));
        put(57, tiles(0x403060, 0x808080));
        map(172, 238, 4, 332, 53, new int[] {0x0000, 16, 16, 208, 208}, new int[] {0x0000, 224, 128, 240, 32},
                new int[] {0x8000, 40, 96, 16, 16}, new int[] {0x5000 | 1 << 9 | 171, 40, 136, 16, 16},
                new int[] {0x4000 | 171, 16, 120, 16, 104}, new int[] {0x4000 | 177, 16, 16, 64, 16},
                new int[] {0x6000 | 2, 96, 136, 32, 32}, new int[] {0x8000 | 3 << 5, 400, 128, 16, 16});
        map(173, -1, 6, 332, 54, floor, new int[] {0x8000, 40, 96, 16, 16},
                new int[] {0x5000 | 1 << 9 | 177, 48, 104, 16, 16}, new int[] {0x4800 | 177, 16, 16, 16, 208},
                new int[] {0xA000 | 0x1000 | 252 - 206, 96, 96, 32, 32});
        map(177, -1, 7, 332, 56, floor, new int[] {0x8000, 232, 104, 16, 16},
                new int[] {0x5000 | 1 << 9 | 172, 48, 104, 16, 16}, new int[] {0x4000 | 173, 96, 96, 16, 32},
                new int[] {0x5000 | 2 << 9 | 173, 96, 144, 16, 16}, new int[] {0x4000 | 172, 96, 176, 16, 16},
                new int[] {0x4800 | 147, 16, 16, 448, 208});                                 // encounters anywhere
        map(147, -1, 8, 332, 57, floor, new int[] {0x8000, 232, 104, 16, 16}, new int[] {0x4000 | 177, 16, 16, 16, 208});
    }

    // Tileset: one flat 16 x 16 tile per colour, in a row.
    static byte[] tiles(int... rgb) throws IOException {
        BufferedImage img = new BufferedImage(16 * rgb.length, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.getGraphics();
        for (int i = 0; i < rgb.length; i++) { g.setColor(new Color(rgb[i])); g.fillRect(16 * i, 0, 16, 16); }
        return png(img);
    }

    // ---- sprite sets f0..f5, packs 320..325 (DATA.md 2.6); frame rows {attr, 14 boxes, parts {pair, cell, dx, dy}...} ----

    static int[] box(int... v) { return Arrays.copyOf(v, 14); }

    static int[] fr(int attr, int[] box, int... parts) {
        int[] f = new int[15 + parts.length];
        f[0] = attr;
        System.arraycopy(box, 0, f, 1, 14);
        System.arraycopy(parts, 0, f, 15, parts.length);
        return f;
    }

    static int[][] anim(int event, int[]... frames) {   // row 0 = {event frame}, 255 = none
        int[][] a = new int[frames.length + 1][];
        a[0] = new int[] {event};
        System.arraycopy(frames, 0, a, 1, frames.length);
        return a;
    }

    static int[][] times(int n, int[] f) {
        int[][] a = new int[n][];
        Arrays.fill(a, f);
        return a;
    }

    // Slot a holds animation a: [event frame][F][F x LE16 frame offset from the slot]; a record of F frames spills
    // over (2 + 2F) / 4 slots. Slots without an animation show one frame without parts.
    static void pack(int id, int slots, int[] images, Map<Integer, int[][]> anims) throws IOException {
        // Widens the table so the last record fits. A record of F frames takes 2 + 2F bytes,
        // rounded up to whole 4-byte slots: F = 5 gives a length of 6 and (12 + 3) / 4 = 3 slots.
        for (Map.Entry<Integer, int[][]> e : anims.entrySet())
            slots = Math.max(slots, e.getKey() + (2 * e.getValue().length + 3) / 4);
        // top is where the table starts (the count byte plus 2 bytes per image) and base is where
        // the frames start. Every offset is measured from the start of its own slot, top + 4a.
        int top = 1 + 2 * images.length, base = top + 4 * slots;
        // Frame data begins with one empty frame at base, and every slot without an animation
        // points to it.
        B head = new B().u8(images.length), table = new B(), frames = new B().add(frame(fr(0, box())));
        for (int img : images) head.u8(img - 23, 310 - 295);
        for (int a = 0; a < slots; a++) {
            int[][] an = anims.get(a);
            // A slot already covered by the spill of an earlier record must not start its own
            // animation. Such a clash stops the run and names the pack and slot.
            if (table.size() > 4 * a) { if (an != null) throw new IllegalStateException(id + " slot " + a); continue; }
            if (an == null) { table.u8(255, 1).le(base - top - 4 * a, 2); continue; }
            // The event frame and the frame count are one byte each, so F must stay below 256.
            table.u8(an[0][0], an.length - 1);
            for (int i = 1; i < an.length; i++) {
                // Offsets are 16-bit and le keeps only the low two bytes, so a pack larger than 64
                // KiB would wrap without notice.
                table.le(base + frames.size() - top - 4 * a, 2);
                frames.add(frame(an[i]));
            }
            while (table.size() % 4 != 0) table.u8(0);
        }
        put(id, head.add(table.toByteArray()).add(frames.toByteArray()).toByteArray());
    }

    static byte[] frame(int[] f) {
        // Each part is four ints after the 15-int head, so a trailing partial part is dropped.
        int parts = (f.length - 15) / 4;
        // Frame header: attribute, part count, then the fixed bytes 1 and 0.
        B b = new B().u8(f[0], parts, 1, 0);
        for (int p = 15; p < f.length; p += 4)
            b.u8(2 * f[p], 2 * f[p] + 1, (f[p + 2] < 0 ? 1 : 0) | (f[p + 3] < 0 ? 2 : 0),
                    Math.abs(f[p + 2]), Math.abs(f[p + 3]), f[p + 1], 0);
        // The 14 box bytes follow the parts. Negative values end up as two's-complement bytes, so
        // -10 is stored as 0xF6.
        for (int i = 1; i < 15; i++) b.u8(f[i]);
        return b.toByteArray();
    }

    static void sets() throws IOException {
        int[][] cells = {{12, 20}, {20, 12}, {24, 8}, {8, 8}, {96, 16}, {4, 4}, {16, 16}, {8, 12}, {16, 6}, {8, 6},
                {16, 32}, {10, 10}};
        // Seven zero bytes lead, then four bytes per cell: 0, 0, half the width and half the
        // height. {96, 16} gives 48, 8.
        B map = new B().add(new byte[7]);
        for (int[] c : cells) map.u8(0, 0, c[0] / 2, c[1] / 2);
        put(310, map.toByteArray());                         // cell map shared by all packs: cells at the image's top left
        int[] colours = {0x3060F0, 0xF0E060, 0xD0D0D0, 0xFF8000, 0xD02020,      // images 40..44: sets f0..f4
                0xF0D000, 0xF040F0, 0xE0E0E0, 0x40F0F0, 0x805020, 0xC0A060,      // 45..50: gold, potion, axe, key, door, crate
                0x30C040, 0xE0A0C0};                                             // 51, 52: companion, townsman
        for (int i = 0; i < colours.length; i++) png(40 + i, 96, 32, colours[i]);
        int[] body = box(-6, -10, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -10);
        int[] stand = fr(0, body, 0, 0, -6, -20), bob = fr(0, body, 0, 0, -6, -21), lying = fr(0, box(), 0, 1, -10, -12);
        Map<Integer, int[][]> f = new HashMap<>();            // f0 player: 0 idle, 1 hurt, 2 recoil, 4 walk, 8 death,
        // 12 dash, 16 world-map walk, 20 + 4a combo stage a (event frame 2), 747 dust
        f.put(0, anim(255, stand));
        f.put(1, anim(255, fr(0, body, 0, 0, -4, -20)));
        f.put(2, anim(255, fr(0, body, 0, 0, -8, -20)));
        f.put(4, anim(255, stand, bob, stand, bob));
        f.put(8, anim(255, lying, lying, lying));
        f.put(12, anim(255, bob, stand));
        f.put(16, anim(255, stand, bob));
        int[] lean = fr(0, body, 0, 0, -4, -20);
        for (int a = 0; a < 10; a++) f.put(20 + 4 * a, anim(2, stand, lean, lean, lean, stand));
        f.put(747, anim(255, times(3, fr(0, box(), 0, 5, -2, -4))));
        pack(320, 748, new int[] {40}, f);
        f.clear();                                           // f1 HUD: 92 bar icons, 110 level-up banner, 144 skills,
        // 171 marks, 192 items, 252 weapons, 328 ally mark
        int[] icon = fr(0, box(), 0, 3, -8, 0), dot = fr(0, box(), 0, 5, 0, 0);
        f.put(92, anim(255, times(5, icon)));
        f.put(110, anim(255, fr(0, box(), 0, 4, -48, -8)));
        f.put(144, anim(255, times(8, dot)));
        f.put(171, anim(255, times(6, dot)));
        f.put(192, anim(255, times(17, fr(0, box(), 0, 3, 0, 0))));
        f.put(252, anim(255, times(8, fr(0, box(), 0, 3, -4, 0))));
        f.put(328, anim(255, times(2, dot)));
        pack(321, 329, new int[] {41}, f);
        f.clear();                                           // f2 swings for stages 2..9, drawn at the body anchor
        int[] swing = fr(4, box(0, 0, 0, 0, 0, 0, 0, 0, 2, -22, 30, 2), 0, 2, 4, -4);
        for (int a = 2; a < 10; a++) f.put(4 * a, anim(255, fr(0, box(), 0, 2, 0, -8), swing, swing, swing, swing));
        pack(322, 40, new int[] {42}, f);
        f.clear();                                           // f3 hit effects, companion (20 idle, 24 walk, 28 death),
        // townsman (32), drops (40 potion, 44 gold), break effect (116)
        int[] pick = box(0, 0, 0, 0, 0, 0, 0, 0, -6, -10, 6, 0, 0, -6);
        int[] spark = fr(0, box(), 0, 11, -5, -10), small = fr(0, box(), 0, 5, -2, -8);
        for (int e = 0; e < 8; e++) f.put(2 * e, anim(255, spark, small, spark));
        int[] ally = fr(0, body, 1, 0, -6, -20);
        f.put(20, anim(255, ally));
        f.put(24, anim(255, ally, fr(0, body, 1, 0, -6, -21), ally, fr(0, body, 1, 0, -6, -21)));
        f.put(28, anim(255, times(3, fr(0, box(), 1, 1, -10, -12))));
        f.put(32, anim(255, fr(0, body, 2, 0, -6, -20)));
        f.put(40, anim(255, fr(0, pick, 4, 7, -4, -12)));
        f.put(44, anim(255, fr(0, pick, 3, 3, -4, -8)));
        f.put(116, anim(255, fr(0, box(), 0, 6, -8, -16), spark, spark, small));
        pack(323, 117, new int[] {43, 51, 52, 45, 46}, f);
        f.clear();                                           // f4 unit 1: idle, walk, hurt, icon, stunned, melee, death
        int[] foe = fr(0, body, 0, 0, -6, -20), step = fr(0, body, 0, 0, -6, -21);
        int[] hit = fr(4, box(-6, -10, 6, 0, 0, 0, 0, 0, -18, -24, 18, 6, 0, -10), 0, 0, -6, -18); // attack frame
        f.put(0, anim(255, foe));
        f.put(1, anim(255, foe, step, foe, step));
        f.put(6, anim(255, fr(0, body, 0, 0, -7, -20)));
        f.put(7, anim(255, fr(0, box(), 0, 3, -10, 0)));
        f.put(8, anim(255, fr(0, body, 0, 0, -5, -20)));
        f.put(10, anim(255, foe, step, step, hit, hit, foe));
        f.put(16, anim(255, lying, lying, lying));
        pack(324, 24, new int[] {44}, f);
        f.clear();                                           // f5 objects by type: own image per type
        f.put(AXE, anim(255, fr(0, pick, 2, 8, -8, -6)));
        f.put(KEY, anim(255, fr(0, pick, 3, 9, -4, -6)));
        f.put(DOOR, anim(255, fr(0, box(-8, -32, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16), 4, 10, -8, -32)));
        f.put(CRATE, anim(255, fr(0, box(-8, -12, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -8), 5, 6, -8, -16)));
        f.put(14, anim(255, fr(0, box(), 4, 8, -8, -6)));    // door opened
        pack(325, 32, new int[] {45, 46, 47, 48, 49, 50}, f);
    }

    static String[] set(String[] a, int at, String... v) {
        System.arraycopy(v, 0, a, at, v.length);
        return a;
    }
}
