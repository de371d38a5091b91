// Platform services: resources, images, tile layers, bit streams, the save record store, sine table, music and random numbers.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Static-only holder: every member is static, so the MIDlet, music player and bit-stream cursor
 * below are one shared copy for the whole program. init sets midlet and random; release stops
 * music and drops the MIDlet, listener and bit source.
 */
public class RandomSource {

    public static MIDlet midlet;
    public static Random random;
    public static PlayerListener playerListener;
    public static DirectGraphics directGraphics;

    // ---- music ----
    public static boolean loopMusic;
    /**
     * Starts true, so no music plays until setAudioEnabled(true) or toggleMute clears it, and
     * playMusic checks it first.
     */
    public static boolean muted = true;
    public static Player player;

    // ---- bit stream ----
    public static byte[] bitSource;
    /**
     * Absolute bit index into bitSource, shared by readBits and writeBits: byte bitPosition >> 3,
     * bit 7 - (bitPosition & 7) counted from the top; openBitstream resets it to 0.
     */
    public static int bitPosition;

    // ---- sine: 256 units per turn, 1.0 = 65536 ----
    public static final int[] SINE = new int[256];

    static {
        // Rounds sin(2 * pi * i / 256) * 65536 to the nearest int: SINE[0] = 0, SINE[64] = 65536,
        // SINE[192] = -65536.
        for (int i = 0; i < 256; i++)
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 128.0) * 65536.0 + 0.5);
    }

    public static void init(MIDlet m, int width, int height, int a, int b) {
        midlet = m;
        random = new Random();
    }

    // The sine table is built in place; the configuration table is not needed.
    public static void configure(int[] values, int[] b, int[] c) {
    }

    public static void release() {
        stopAudio();
        playerListener = null;
        midlet = null;
        bitSource = null;
    }

    public static void releaseCache(int level) {
        System.gc();
    }

    // ---- resources: id N is the jar entry "/N" ----

    public static ByteReader openReader(int id) {
        // A missing resource gives null here, unlike loadImage, which throws.
        byte[] bytes = readResource("/" + id);
        return bytes == null ? null : new ByteReader(bytes);
    }

    static byte[] readResource(String name) {
        InputStream in = null;
        try {
            in = RandomSource.class.getResourceAsStream(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            // Any read failure is reported as null, the same as an absent resource; finally still
            // closes the stream.
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
        }
    }

    public static int readLength(ByteReader r) {
        return r.data.length;
    }

    public static void skipHeader(ByteReader r) {
        // Only moves pos; the four header bytes are not checked.
        r.pos += 4;
    }

    public static byte[] readBytes(ByteReader r, int n) {
        byte[] out = new byte[n];
        // Copies the next n bytes; System.arraycopy throws if fewer than n remain, and pos then
        // stays where it was.
        System.arraycopy(r.data, r.pos, out, 0, n);
        r.pos += n;
        return out;
    }

    public static byte[] loadDataBytes(int id) {
        // No alternative palette data: buildImage then makes a plain copy.
        return null;
    }

    // ---- images ----

    public static ImageSet loadImage(int id, int flags) {
        byte[] bytes = readResource("/" + id);
        if (bytes == null)
            throw new IllegalArgumentException("missing image /" + id);
        // The ImageSet keeps the id, so buildImage can carry it over to derived images.
        return new ImageSet(Image.createImage(bytes, 0, bytes.length), id);
    }

    // New image: each visible pixel takes palette entry (red >> 4), keeping its alpha; null palette copies.
    public static ImageSet buildImage(ImageSet src, byte[] pal, int trans) {
        if (src == null || src.images == null || src.images[0] == null)
            return null;
        Image img = src.images[0];
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        if (pal != null) {
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                // Fully transparent pixels are left untouched, so the image outline survives
                // recoloring.
                if ((p >>> 24) == 0)
                    continue;
                // The palette index is the top four bits of red (bits 20-23), times 3 for the RGB
                // triple, so pal needs 48 bytes for all 16 entries. Example: 0xFFA53010 has red
                // 0xA5, index 10, k = 30; pal[30..32] become the new red, green and blue, and
                // alpha stays 0xFF.
                int k = ((p >> 20) & 15) * 3;
                px[i] = (p & 0xFF000000) | ((pal[k] & 255) << 16) | ((pal[k + 1] & 255) << 8) | (pal[k + 2] & 255);
            }
        }
        // true keeps the alpha channel of px in the new image; the source image is not changed.
        return new ImageSet(Image.createRGBImage(px, w, h, true), src.id);
    }

    public static void putColor(byte[] pal, int i, int argb) {
        // Stores entry i as red, green and blue bytes at i * 3, the layout buildImage reads; alpha
        // is dropped.
        pal[i * 3] = (byte) (argb >> 16);
        pal[i * 3 + 1] = (byte) (argb >> 8);
        pal[i * 3 + 2] = (byte) argb;
    }

    public static void release(ImageSet set) {
        if (set == null || set.images == null)
            return;
        // Clears the entries but keeps the array, so images[0] reads null afterwards and
        // buildImage returns null for this set.
        for (int i = 0; i < set.images.length; i++)
            set.images[i] = null;
    }

    // ---- tile layers ----

    public static void release(TileLayer layer) {
        if (layer == null)
            return;
        // Drops the cell, flag and tile arrays so they can be collected.
        layer.cells = null;
        layer.cellFlags = null;
        layer.tiles = null;
    }

    public static void setCell(TileLayer layer, int col, int row, int value, int flags, boolean set) {
        layer.setCell(col, row, value, flags);
    }

    public static void placeLayer(TileLayer layer, int x, int y, int w, int h) {
        // Only stores the values; nothing is drawn here.
        layer.viewX = x;
        layer.viewY = y;
        layer.viewW = w;
        layer.viewH = h;
    }

    public static void placeImage(TileLayer layer, int x, int y) {
        layer.imageX = x;
        layer.imageY = y;
    }

    public static void drawLayer(TileLayer layer, Graphics g, int x, int y) {
        if (layer != null)
            layer.draw(g, x, y);
    }

    // ---- bit stream, MSB first ----

    public static void openBitstream(byte[] source) {
        // Reads and writes then work on this array in place, starting again at bit 0.
        bitSource = source;
        bitPosition = 0;
    }

    public static int readBits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++, bitPosition++)
            v = (v << 1) | ((bitSource[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1);
        return v;
    }

    public static void writeBits(int v, int n) {
        for (int i = n - 1; i >= 0; i--, bitPosition++) {
            // Writes the low n bits of v, highest first, and clears the 0 bits so earlier contents
            // are overwritten. Example: writeBits(5, 3) at position 0 turns byte 0xFF into 0xBF.
            int mask = 0x80 >> (bitPosition & 7);
            if (((v >> i) & 1) != 0)
                bitSource[bitPosition >> 3] |= mask;
            else
                bitSource[bitPosition >> 3] &= ~mask;
        }
    }

    // ---- save: record 1 of record store "save" ----

    public static void readSaveRecord(byte[] buf) {
        RecordStore rs = null;
        try {
            // With false, a missing store throws RecordStoreNotFoundException, a
            // RecordStoreException, so buf keeps whatever the caller put in it.
            rs = RecordStore.openRecordStore("save", false);
            if (rs.getNumRecords() > 0) {
                byte[] rec = rs.getRecord(1);
                if (rec != null)
                    System.arraycopy(rec, 0, buf, 0, Math.min(rec.length, buf.length));
            }
        } catch (RecordStoreException e) {
        } finally {
            // Closes on every path, since each openRecordStore call must be matched by a close.
            close(rs);
        }
    }

    public static void writeSaveRecord(byte[] buf) {
        RecordStore rs = null;
        try {
            // true creates the store on the first save.
            rs = RecordStore.openRecordStore("save", true);
            // The first save adds the record, which gets id 1 in a newly created store; later
            // saves overwrite record 1 with the whole buffer.
            if (rs.getNumRecords() == 0)
                rs.addRecord(buf, 0, buf.length);
            else
                rs.setRecord(1, buf, 0, buf.length);
        } catch (RecordStoreException e) {
        } finally {
            close(rs);
        }
    }

    static void close(RecordStore rs) {
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    // ---- trigonometry ----

    public static int sineWave(int angle) {
        // angle & 255 wraps any int, negatives too: angle -64 reads SINE[192] = -65536.
        return SINE[angle & 255];
    }

    public static int polarX(long d, int a) {
        // Cosine through the quarter-turn shift (a + 64). The long product avoids int overflow
        // before the 16-bit shift. Example: polarX(1000, 128) reads SINE[192] = -65536 and returns
        // -1000.
        return (int) ((d * SINE[(a + 64) & 255]) >> 16);
    }

    public static int polarY(long d, int a) {
        // Example: polarY(1000, 64) = (1000 * 65536) >> 16 = 1000.
        return (int) ((d * SINE[a & 255]) >> 16);
    }

    // ---- music ----

    // Plays the MIDI file at path (its caller builds "/m" + page).
    public static void playMusic(MIDlet m, String path) {
        // While muted nothing is created, so there is no player to stop.
        if (muted)
            return;
        try {
            InputStream in = RandomSource.class.getResourceAsStream(path);
            if (in == null)
                return;
            Player p = Manager.createPlayer(in, "audio/midi");
            // Stored before realize and start, so stopAudio can still close it if a later step
            // throws.
            player = p;
            if (playerListener != null)
                p.addPlayerListener(playerListener);
            p.realize();
            // A loop count of -1 makes the player repeat without end.
            if (loopMusic)
                p.setLoopCount(-1);
            p.start();
        } catch (Throwable t) {
        }
    }

    public static void stopAudio() {
        Player p = player;
        // Cleared before stopping, so a second call finds null and returns at once.
        player = null;
        if (p == null)
            return;
        try {
            p.stop();
        } catch (Throwable t) {
        }
        // In a separate try, so close still runs when stop throws.
        try {
            p.close();
        } catch (Throwable t) {
        }
    }

    // True while muted.
    public static boolean isMuted() {
        return muted;
    }

    public static void setAudioEnabled(boolean on) {
        // Muting stops the current player at once; unmuting restarts nothing, and music only plays
        // again on the next playMusic call.
        muted = !on;
        if (muted)
            stopAudio();
    }

    // Toggles mute and returns the new muted state.
    public static boolean toggleMute() {
        // Passing the current muted value as on flips it: when muted is true, audio is enabled and
        // muted becomes false.
        setAudioEnabled(muted);
        return muted;
    }
}
