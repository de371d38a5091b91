// What the job tests share: a phone with no saved data for each test, the game's state, the way to each screen,
// and walking, fighting, dialogs and the pause and shop menus, all counted in the game's own frames.
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;

public abstract class GameDriver {
    static final int SOUND = 9, LOGO1 = 0, LOGO2 = 11, TITLE = 1, MENU = 2, HELP = 3, SLOTS = 4, DELETE = 5,
            ABOUT = 6, EXIT = 7, LOADING = 8, OPTIONS = 10, GAME = 12;               // GameScreen.mode
    static final int MAP_LOADING = 0, PLAYING = 1, TIMED = 10, SHOP = 11, WORLD = 12, ENCOUNTER = 13; // GameScene.menuMode
    static final int ENEMY = 1, OBJECT = 3, TOWNSMAN = 2, COMPANION = 4;          // Unit.kind; unitType
    static final int DIALOG = 0x80;                                                 // GameScene.stateBits
    static final int DONE = 4, REFUSED = 8;                                         // GameScene.shopFlags
    static final int DYING = 20;                                                    // Unit.actionState
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;
    /** Map 171's bottom-left corner: the door to 172 at its left edge, the seller (218) and the townsman (237). */
    static final int TOWN_Y = 295, SELLER_X = 72, TOWNSMAN_X = 122;
    Phone phone;

    @Before
    public void start() {
        // Wiping before start gives every test an empty record store.
        Phone.wipe();
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * No wipe here, so the record store survives, as across a power cycle.
     */
    void restart() {
        phone.stop();
        phone = Phone.start();
    }

    int mode() {
        return phone.getInt("GameScreen", "mode");
    }

    int scene(String field) {
        return phone.getInt("GameScene", field);
    }

    int state(int i) {
        return scene("sceneState[" + i + "]");
    }

    int view(String field) {
        return phone.getInt("GameView", field);
    }

    /** Byte i of the running game's save record, unsigned. */
    int save(int i) {
        return scene("saveData[" + i + "]") & 255;
    }

    /** Little-endian value of n bytes at byte i of the running game's save record (16 play time, 20 money). */
    int le(int i, int n) {
        int v = 0;
        // The highest byte is shifted in first: bytes 0x10, 0x27 give 0x2710 = 10000.
        for (int k = n - 1; k >= 0; k--) v = v << 8 | save(i + k);
        return v;
    }

    int hp() {
        return le(2, 2);
    }

    int xp() {
        return le(5, 4);
    }

    int money() {
        return le(20, 4);
    }

    int level() {
        return save(1);
    }

    int map() {
        return save(27);
    }

    /** Save slot s as stored in record 1 of the record store "save" (a header of 8 bytes, then the slots). */
    byte[] slot(int s) {
        int size = scene("recordSize");
        // With a record size of 30, slot 2 spans bytes 68..98.
        return Arrays.copyOfRange(Phone.record("save", 1), 8 + s * size, 8 + (s + 1) * size);
    }

    /** A field of a game object, declared in its class or a superclass. */
    static Field declared(Object o, String name) {
        // Searches superclasses, since fields such as x are declared on Sprite.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new IllegalArgumentException(o.getClass().getName() + "." + name);
    }

    /** An int field of a game object. */
    static int field(Object o, String name) {
        try {
            // Going through Number also reads byte and short fields.
            return ((Number) declared(o, name).get(o)).intValue();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets an int field of a game object. */
    static void set(Object o, String name, int value) {
        try {
            // setInt only fits int or wider fields; narrower ones throw.
            declared(o, name).setInt(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Object player() {
        return phone.get("GameScene", "player");
    }

    int px() {
        // Positions are stored in 1/256 px.
        return field(player(), "x") >> 8;
    }

    int py() {
        return field(player(), "y") >> 8;
    }

    /** Units in play (gameObjects 1..12) of a kind, and of a type unless type is -1. */
    List<Object> units(int kind, int type) {
        List<Object> list = new ArrayList<>();
        Object[] all = (Object[]) phone.get("GameScene", "gameObjects");
        for (int i = 1; i <= 12; i++)
            if ((field(all[i], "flags") & 0x10) != 0 && field(all[i], "kind") == kind
                    && (type < 0 || field(all[i], "unitType") == type))
                list.add(all[i]);
        return list;
    }

    int distance(Object u) {
        // Manhattan distance in pixels.
        return Math.abs((field(u, "x") >> 8) - px()) + Math.abs((field(u, "y") >> 8) - py());
    }

    /** The nearest living enemy in play (not the townsman or the companion, not a defeated one), or null. */
    Object nearestEnemy() {
        Object best = null;
        for (Object u : units(ENEMY, -1))
            if (field(u, "unitType") != TOWNSMAN && field(u, "unitType") != COMPANION && field(u, "actionState") != DYING
                    && field(u, "health") > 0 && (best == null || distance(u) < distance(best))) best = u;
        return best;
    }

    /** Waits until screen m is built, painted once and takes keys. */
    void waitMode(int m) {
        Phone.waitFor("mode " + m, () -> phone.get("GameScreen", "gameCanvas") != null && mode() == m
                && (state(3) & 1) != 0 && (phone.getInt("GameScreen", "stateFlags") & 0x40) != 0);
    }

    /** Sound yes or no, logos skipped: the title. */
    void toTitle(boolean sound) {
        waitMode(SOUND);
        // The sound prompt starts on NO; DOWN moves it to YES.
        if (sound) phone.press(DOWN);
        phone.press(FIRE);
        waitMode(LOGO1);
        phone.press(FIRE);
        waitMode(LOGO2);
        phone.press(FIRE);
        waitMode(TITLE);
    }

    /** The main menu with its cursor on the first item. */
    void toMenu(boolean sound) {
        toTitle(sound);
        phone.press(FIRE);
        waitMode(MENU);
    }

    /** Main menu item (0 play .. 4 exit) chosen with the cursor; waits for its screen. */
    void open(int item, int screen) {
        for (int i = 0; i < item; i++) phone.press(DOWN);
        phone.press(FIRE);
        waitMode(screen);
    }

    /** The save slots, sound off, with the cursor on the first slot. */
    void toSlots() {
        toMenu(false);
        open(0, SLOTS);
    }

    /** Fire on slot s of the slot screen: an empty slot starts a new game on map 171, a used one continues on map m. */
    void play(int s, int m) {
        for (int i = 0; i < s; i++) phone.press(DOWN);
        phone.press(FIRE);
        waitPlay(m);
    }

    /** A new game in slot 0, sound off. */
    void newGame() {
        toSlots();
        play(0, 171);
    }

    /** Waits until map m is loaded and the player walks (no dialog). */
    void waitPlay(int m) {
        Phone.waitFor("play on map " + m, () -> mode() >= GAME && map() == m && !inDialog()
                && scene("menuMode") != MAP_LOADING && scene("menuMode") != 7 && scene("menuMode") != ENCOUNTER);
        // Two more frames let play run before the first key.
        phone.frames(2);
    }

    boolean walking() {
        int m = scene("menuMode");
        return (m == PLAYING || m == TIMED || m == WORLD) && !inDialog();
    }

    /** An arrow held n frames (at most 14), then four frames without keys: 18 frames held, or a new press within 3 frames, start a run. */
    void step(int key, int n) {
        // At most 14 held frames plus 4 idle ones keep a hold under 18 frames and the next press
        // beyond 3, so a step never starts a run.
        phone.hold(key, Math.min(n, 14));
        phone.frames(4);
    }

    /** Steps of the arrow until cond holds. */
    void walkUntil(int key, BooleanSupplier cond) {
        // Gives up after 60 steps and fails below.
        for (int n = 0; n < 60 && !Phone.holds(cond); n++) {
            phone.holdUntil(key, cond, 14);
            phone.frames(4);
        }
        assertTrue("walked in vain: at (" + px() + "," + py() + "), HP " + hp(), Phone.holds(cond));
    }

    /** Steps of the arrow until the player no longer moves; where he stopped (x or y). */
    int walkUntilStopped(int key) {
        boolean across = key == LEFT || key == RIGHT;
        // last starts at -1 so the first step never counts as stopped.
        for (int n = 0, last = -1; n < 20; n++) {
            step(key, 7);
            int now = across ? px() : py();
            if (now == last) return now;
            last = now;
        }
        throw new AssertionError("the player never stopped");
    }

    /** Steps of the arrow through a door until map m plays; the key is let go as its loading starts. */
    void walkInto(int key, int m) {
        walkUntil(key, () -> map() == m || scene("menuMode") == MAP_LOADING);
        waitPlay(m);
    }

    boolean walkTo(int tx, int ty) {
        return walkTo(tx, ty, true);
    }

    /**
     * Walks to within 4 px of (tx, ty), x first, 5 px a frame; first fights an enemy within 40 px or one that has hit
     * the player (if fights); when blocked, steps aside and past what is in the way. False when still blocked, or when
     * a menu or dialog opens.
     */
    boolean walkTo(int tx, int ty, boolean fights) {
        int still = 0, detours = 0, health = hp();
        for (int n = 0; n < 80 && walking(); n++) {
            int x = px(), y = py(), dx = tx - x, dy = ty - y;
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) return true;
            // Moves across until within 4 px, then along.
            boolean across = Math.abs(dx) > 4;
            int ahead = across ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), goal = across ? tx : ty;
            Object e = fights ? nearestEnemy() : null;
            // The baseline health detects a hit taken since the last check.
            if (e != null && (distance(e) < 40 || hp() < health)) { // enemies chase within 96 px and hit within 20
                fight(e, () -> false);
                phone.frames(1); // a turn whose enemy fell before its first blow
                health = hp();
                still = 0;
                continue;
            }
            // After two frames without moving, detours alternate sides and grow: UP 5, DOWN 5, UP
            // 10, DOWN 10 frames; a fifth attempt gives up.
            if (still == 2) {
                if (++detours > 4) return false;
                boolean first = detours % 2 == 1;
                step(across ? (first ? UP : DOWN) : (first ? LEFT : RIGHT), 5 * ((detours + 1) / 2));
                step(ahead, 7);
                still = 0;
                continue;
            }
            // Holds for the remaining distance at 5 px a frame, capped at 14, releasing within 2
            // px of the goal: 37 px gives 8 frames.
            phone.holdUntil(ahead, () -> Math.abs((across ? px() : py()) - goal) <= 2, Math.min(14, Math.abs(goal - (across ? x : y)) / 5 + 1));
            phone.frames(4);
            still = px() == x && py() == y ? still + 1 : 0;
        }
        return false;
    }

    /** walkTo that must arrive; the failure says where the player ended and what was near. */
    void walk(int tx, int ty) {
        boolean arrived = walkTo(tx, ty);
        Object e = arrived ? null : nearestEnemy();
        assertTrue("walk to (" + tx + "," + ty + ") ended at (" + px() + "," + py() + "), menuMode " + scene("menuMode")
                + ", HP " + hp() + (e == null ? "" : ", enemy at (" + (field(e, "x") >> 8) + "," + (field(e, "y") >> 8) + ")"),
                arrived);
    }

    /**
     * Blows of fire held n frames at enemy e until it is dying or until holds (checked between blows); fails after
     * 1200 frames. The swing's attack box reaches 2..30 px ahead and 22 px up to 2 px down, enemy bodies are
     * 12 x 10 px: the player steps up to 28 px beside the enemy when it is out of that reach (short of the locked
     * door when the enemy stands before it), and turns to it.
     */
    void fight(Object e, int n, BooleanSupplier until) {
        long end = phone.frame() + 1200;
        while (true) {
            if (inDialog() && view("dialogId") == 244) { // a swing reached the locked door (east wall): away from it
                closeDialog();
                step(LEFT, 7);
            }
            if (field(e, "health") <= 0 || field(e, "actionState") == DYING || until.getAsBoolean()) return;
            assertTrue("the player died", hp() > 0 && scene("menuMode") == PLAYING);
            assertTrue("1200 frames of fighting left enemy HP " + field(e, "health") + ", XP " + xp() + ", HP " + hp(),
                    phone.frame() < end);
            // side uses the facing values, 1 for right and 3 for left.
            int dx = (field(e, "x") >> 8) - px(), dy = (field(e, "y") >> 8) - py(), side = dx >= 0 ? 1 : 3;
            // Out of reach means more than 32 px across, or more than 20 px above or 10 px below.
            // Passing false keeps walkTo from starting another fight.
            if (Math.abs(dx) > 32 || dy < -20 || dy > 10) walkTo(px() + dx - (side == 1 ? 28 : -28), py() + dy, false);
            // Within 3 px, no turn is needed.
            if (Math.abs(dx) > 3 && field(player(), "facing") != side) phone.hold(side == 1 ? RIGHT : LEFT, 1);
            phone.hold(FIRE, n);
            phone.frames(1);
        }
    }

    void fight(Object e, BooleanSupplier until) {
        fight(e, 2, until);
    }

    /** Calls hideNotify or showNotify on the game canvas, as the host does when another screen covers it. */
    void notify(String name) throws Exception {
        Object canvas = phone.get("GameScreen", "gameCanvas");
        canvas.getClass().getMethod(name).invoke(canvas);
    }

    /** Whether the game loop stands still: no more than the frame under way runs while its pause (500 ms) passes twice. */
    boolean loopStopped() {
        long f = phone.frame();
        // 1200 ms covers two 500 ms pauses.
        Phone.sleep(1200);
        return phone.frame() - f <= 1;
    }

    boolean inDialog() {
        return (scene("stateBits") & DIALOG) != 0;
    }

    /** Waits until dialog id shows its text and takes keys. */
    void waitDialog(int id) {
        Phone.waitFor("dialog " + id, () -> inDialog() && view("dialogId") == id && view("phase") == 34);
        phone.frames(2);
    }

    /** Fire until the next page shows (a first press may only finish typing the current one). */
    void nextPage() {
        int page = view("scrollStep");
        // At most three presses; the assertion reports one that never turns.
        for (int n = 0; n < 3 && view("scrollStep") == page; n++) {
            phone.press(FIRE);
            phone.frames(3, () -> view("scrollStep") != page);
        }
        assertEquals("next page", page + 1, view("scrollStep"));
    }

    /** Fire until the dialog has closed. */
    void closeDialog() {
        for (int n = 0; n < 10 && inDialog(); n++) {
            phone.press(FIRE);
            phone.frames(3, () -> !inDialog());
        }
        assertFalse("the dialog closed", inDialog());
        phone.frames(3);
    }

    /** Answers a choice dialog's question: the cursor starts on NO, left moves it to YES. */
    void answer(boolean yes) {
        if (yes) phone.press(LEFT);
        phone.press(FIRE);
        phone.frames(5);
    }

    /** Walks into the talk zone at (x, y) and fires until dialog id shows. */
    void talk(int tx, int ty, int id) {
        walk(tx, ty);
        for (int n = 0; n < 10 && !inDialog(); n++) {
            phone.press(FIRE);
            phone.frames(5, this::inDialog);
        }
        waitDialog(id);
    }

    /** A key in the pause or shop menu, which takes a key only after a frame without keys (Fighter.flags 0x20000). */
    void tap(int key) {
        // Waits up to 8 frames for the menu to be ready, then holds until it takes the key, for at
        // most 1 frame.
        phone.frames(8, () -> (field(player(), "flags") & 0x20000) != 0);
        phone.holdUntil(key, () -> (field(player(), "flags") & 0x20000) == 0, 1);
        phone.frames(1);
    }

    /** Moves the cursor of the pause or shop menu (its options or its item list) to n. */
    void cursorTo(int n) {
        // At most 40 taps, then the assertion reports where the cursor stopped.
        for (int k = 0; k < 40 && (scene("shopCursor") & 255) != n; k++)
            tap((scene("shopCursor") & 255) < n ? DOWN : UP);
        assertEquals("menu cursor", n, scene("shopCursor") & 255);
    }

    /** Fire in the pause or shop menu; DONE when an action was done, REFUSED when it was not possible, else 0. */
    int select() {
        tap(FIRE);
        return scene("shopFlags") & (DONE | REFUSED);
    }
}
