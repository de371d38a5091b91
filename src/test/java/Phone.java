// Test driver: runs the MIDlet suite jar in a headless MicroEmulator and plays it through keys, like a phone user.
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Drives one emulated phone per JVM. Keys, frames and reads all go through the MIDlet's own
 * display, event thread and class loader.
 */
public final class Phone {
    /** Key codes of MicroEmulator's default device; Canvas.getGameAction maps the first five to UP..FIRE. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final String JAR = System.getProperty("phone.jar", "target/game-1.0.0.jar");
    public static final File RMS = new File(System.getProperty("phone.rms", "target/phone-rms")).getAbsoluteFile();
    private static Common emulator;
    private final MIDlet midlet;
    private final MIDletAccess access;
    private final Map<String, Field> fields = new HashMap<>();
    /**
     * Only the "frames" thread writes this; volatile so that test threads see each update without
     * locking.
     */
    private volatile long frame;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.access = MIDletBridge.getMIDletAccess(midlet);
        // Counting starts before any key is sent, so frame waits are measured from the MIDlet's
        // start.
        countFrames();
    }

    /** One emulator per JVM, as Headless sets it up, but with record stores kept as files in RMS. */
    private static synchronized Common emulator() {
        if (emulator == null) {
            // Set before Headless is built, so the AWT code it loads sees no screen.
            System.setProperty("java.awt.headless", "true");
            // Headless keeps its emulator in a private field, so reflection reads it out.
            emulator = (Common) read(field(Headless.class, "emulator"), new Headless());
            emulator.setRecordStoreManager(new FileRecordStoreManager() {
                // Every suite's record stores go to the single RMS folder, which is what wipe and
                // record work on.
                protected File getSuiteFolder() { return RMS; }
            });
        }
        return emulator;
    }

    public static Phone start() { return start(JAR); }

    /** Opens the suite jar in a new class loader and starts its first MIDlet; startApp has run on return. */
    public static synchronized Phone start(String jar) {
        File f = new File(jar);
        // Fails before the emulator is touched, naming the absolute path and the build step that
        // makes the jar.
        if (!f.isFile()) throw new IllegalStateException("no MIDlet suite jar " + f.getAbsolutePath() + " (mvn package)");
        Common c = emulator();
        c.initParams(new ArrayList<>(Arrays.asList(f.getAbsolutePath())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        c.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // If the jar's MIDlet did not come up, the current MIDlet is the launcher, or one whose
        // context is gone because it ended.
        if (m == null || m instanceof Launcher || MIDletBridge.getMIDletContext(m) == null)
            throw new IllegalStateException("MIDlet from " + jar + " did not start, or ended in startApp (see log)");
        return new Phone(m);
    }

    /** Deletes every record store, so a test starts with no saved data. */
    public static void wipe() {
        File[] files = RMS.listFiles();
        // A missing folder means there is nothing to wipe. Only plain entries directly in RMS are
        // deleted.
        if (files != null) for (File file : files) file.delete();
    }

    /** A record read through the RMS API as the game reads it; null if the store or the record does not exist. */
    public static byte[] record(String store, int id) {
        // Makes sure the file-backed store manager is installed before the RMS API is called.
        emulator();
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // Closed in finally, so each open is matched by a close even when getRecord throws.
            try { return rs.getRecord(id); } finally { rs.closeRecordStore(); }
        } catch (RecordStoreNotFoundException | InvalidRecordIDException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key down, then up, each through the display's event queue to the current Displayable. */
    public void down(int keyCode) {
        display().keyPressed(keyCode);
        settle();
    }

    public void up(int keyCode) {
        // The key press may have ended the MIDlet, leaving no display to deliver the release to.
        if (access.getDisplayAccess() == null) return; // the key ended the MIDlet
        display().keyReleased(keyCode);
        settle();
    }

    /** The key held for one frame, then a frame without keys. */
    public void press(int keyCode) {
        // The free frame after the release lets the game see the key go up before any next key.
        hold(keyCode, 1);
        frames(1);
    }

    /** The key held while n game frames run. */
    public void hold(int keyCode, int n) {
        holdUntil(keyCode, () -> false, n);
    }

    /** The key held until cond holds (checked as the frames run) or n frames have run; whether cond holds. */
    public boolean holdUntil(int keyCode, BooleanSupplier cond, int n) {
        // The key stays down for all the frames, and the release is sent only afterwards.
        down(keyCode);
        boolean met = frames(n, cond);
        up(keyCode);
        return met;
    }

    /** Waits while n game frames run (one frame is done when GameView.animTick has moved and the frame is drawn). */
    public void frames(int n) {
        frames(n, () -> false);
    }

    /** Waits while up to n game frames run, or until cond holds; whether it holds. Fails when the loop stalls. */
    public boolean frames(int n, BooleanSupplier cond) {
        // Counts n frames from now, not from the MIDlet's start.
        long end = frame + n;
        for (long last = frame, stall = System.currentTimeMillis(); ; sleep(1)) {
            if (holds(cond)) return true;
            // Reads as (n frames done and bit 0 of stateFlags clear) or destroyed. While that bit
            // is set, the wait runs past n frames. cond is checked once more before returning.
            if (frame >= end && (intField("GameScreen", "stateFlags") & 1) == 0 || destroyed()) return holds(cond);
            // Any new frame resets the stall clock, so only a frame count that stays still for 60
            // s fails.
            if (frame != last) {
                last = frame;
                stall = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stall > 60000) {
                throw new AssertionError("no game frame for 60 s (mode " + intField("GameScreen", "mode") + ")");
            }
        }
    }

    /** Game frames run since the MIDlet started, counted from GameView.animTick (which each new screen zeroes). */
    public long frame() {
        return frame;
    }

    /** Counts the game's frames in a thread of its own while the MIDlet runs. */
    private void countFrames() {
        Thread t = new Thread(() -> {
            int last = 0;
            // Stops once the MIDlet's context is gone.
            while (MIDletBridge.getMIDletContext(midlet) != null) {
                int now = intField("GameView", "animTick");
                // A drop in animTick means it restarted from 0, so now + 1 frames ran. For
                // example, last 37 and now 2 adds 3 (for 0, 1, 2).
                if (now != last) frame += now > last ? now - last : now + 1;
                last = now;
                sleep(1);
            }
        }, "frames");
        t.setDaemon(true);
        t.start();
    }

    private int intField(String className, String name) {
        try {
            return (Integer) get(className, name);
        } catch (RuntimeException e) {
            // Any failure reads as 0: class not loaded, field missing, or value not an Integer.
            return 0; // not loaded yet
        }
    }

    /** Waits until the display's event thread has handled all that is queued (keys, repaints). */
    public void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens once they are
        // handled.
        display().getDisplay().callSerially(done::countDown);
        // Also stops without error if the MIDlet loses its display while waiting.
        for (long end = System.currentTimeMillis() + 60000; done.getCount() > 0 && access.getDisplayAccess() != null; sleep(5))
            if (System.currentTimeMillis() > end) throw new AssertionError("display event thread is stuck");
    }

    private DisplayAccess display() {
        DisplayAccess da = access.getDisplayAccess();
        if (da == null) throw new IllegalStateException("MIDlet has no Display (not shown yet, or ended)");
        return da;
    }

    /** A static field of a MIDlet class as the MIDlet's own class loader has it; "name[3]" reads an array element. */
    public Object get(String className, String field) {
        int b = field.indexOf('[');
        Object v = read(staticField(className, b < 0 ? field : field.substring(0, b)), null);
        // For "layerData[10]" this reads field layerData, then element 10. The text must end with
        // ']'.
        return b < 0 ? v : Array.get(v, Integer.parseInt(field.substring(b + 1, field.length() - 1)));
    }

    /** Sets a static int field of a MIDlet class, as the game's own key thread sets it. */
    public void set(String className, String field, int value) {
        try {
            staticField(className, field).setInt(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field staticField(String className, String name) {
        // Locked because the frame thread, Watch threads and the test thread all look fields up.
        synchronized (fields) {
            Field f = fields.get(className + "." + name);
            if (f == null) {
                try {
                    // The suite's classes live in the MIDlet's class loader, so they must be
                    // resolved there; initialize=true runs their static setup first.
                    f = field(Class.forName(className, true, midlet.getClass().getClassLoader()), name);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(className, e);
                }
                fields.put(className + "." + name, f);
            }
            return f;
        }
    }

    public int getInt(String className, String field) {
        Object v = get(className, field);
        // A char field is read as its code value.
        return v instanceof Character ? (Character) v : ((Number) v).intValue();
    }

    /** True once the MIDlet has called notifyDestroyed. */
    public boolean destroyed() {
        // Reads the private "destroyed" flag of the platform's MIDlet class.
        return (Boolean) read(field(MIDlet.class, "destroyed"), midlet);
    }

    public void pause() {
        access.pauseApp();
    }

    public void resume() {
        try {
            access.startApp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * destroyApp(true) as the host calls it (unless the MIDlet has ended already); waits for its threads to end.
     * A destroyApp that has not returned after a minute is reported, and the MIDlet is ended as a phone ends it.
     */
    public void stop() {
        // A null context means the MIDlet has already ended, so destroyApp is not called again.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            Exception[] failure = new Exception[1];
            // Runs on its own daemon thread, so a hanging destroyApp can be timed out and cannot
            // keep the JVM alive.
            Thread host = new Thread(() -> {
                try {
                    access.destroyApp(true);
                } catch (Exception e) {
                    // Carried out through the array. join makes the write visible to this thread.
                    failure[0] = e;
                }
            }, "destroyApp");
            host.setDaemon(true);
            host.start();
            try {
                host.join(60000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (host.isAlive()) {
                // Ends the MIDlet before failing, so later tests are not left with it running.
                midlet.notifyDestroyed();
                throw new AssertionError("destroyApp did not return within a minute (has the game loop died? see the log)");
            }
            if (failure[0] != null) throw new IllegalStateException(failure[0]);
        }
        waitFor("the MIDlet's threads to end", () -> !MIDletThread.hasRunningThreads(null));
    }

    /** A copy of the screen as last painted, or null before the first paint. */
    public BufferedImage screen() {
        NoUiDisplayComponent dc = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
        J2SEMutableImage img = (J2SEMutableImage) dc.getDisplayImage();
        if (img == null) return null;
        BufferedImage src = (BufferedImage) img.getImage();
        // Copies the raster, so later paints do not change the returned image.
        return new BufferedImage(src.getColorModel(), src.copyData(null), false, null);
    }

    /** Pixels of the screen in a w x h box at (x, y), as painted in two frames alike (no half-painted frame). */
    public int[] pixels(int x, int y, int w, int h) {
        int[] last = null;
        // At least two reads happen, because the first is compared with null. Up to 40 reads are
        // taken, one frame apart.
        for (int i = 0; i < 40; i++, frames(1)) {
            // ARGB values, row by row, with w values per row.
            int[] now = screen().getRGB(x, y, w, h, null, 0, w);
            if (Arrays.equals(now, last)) return now;
            last = now;
        }
        throw new AssertionError("screen box at (" + x + "," + y + ") never the same in two frames");
    }

    /** Whether cond holds; an exception (state not there yet) counts as false. */
    public static boolean holds(BooleanSupplier cond) {
        try {
            return cond.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Polls cond until it holds; fails after a minute. */
    public static void waitFor(String what, BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 60000; !holds(cond); sleep(5))
            if (System.currentTimeMillis() > end) throw new AssertionError("waited a minute in vain for " + what);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            // The fields read this way are private or package-private.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(c.getName() + "." + name, e);
        }
    }

    private static Object read(Field f, Object owner) {
        try {
            return f.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
