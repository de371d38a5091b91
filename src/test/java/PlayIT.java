// Play jobs P1-P5 on the start map 171, and the damage, level and wall rules they rest on, through the real MIDlet suite.
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayIT {
    static final int SOUND = 9, LOGO1 = 0, LOGO2 = 11, TITLE = 1, MENU = 2, SLOTS = 4, GAME = 12;
    static final int LOADING = 0, PLAYING = 1, INVENTORY = 11;                 // GameScene.menuMode
    static final int ENEMY = 1, OBJECT = 3;                                    // Unit.kind
    static final int POTION = 8, GOLD = 10, CRATE = 13;                        // object types on map 171
    static final int LEVEL_UP = 5, DYING = 20;                                 // actionState
    static final int YELLOW = 0xFFFF00, GREEN = 0x00FF00, CYAN = 0x00FFFF;     // HUD bar fills
    static final int DIALOG = 0x80;                                            // GameScene.stateBits
    Phone phone;

    @Before
    public void start() {
        Phone.wipe();
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    int mode() {
        return phone.getInt("GameScreen", "mode");
    }

    int scene(String field) {
        return phone.getInt("GameScene", field);
    }

    void waitMode(int m) {
        Phone.waitFor("mode " + m, () -> phone.get("GameScreen", "gameCanvas") != null && mode() == m
                && (scene("sceneState[3]") & 1) != 0 && (phone.getInt("GameScreen", "stateFlags") & 0x40) != 0, 10000);
    }

    /** Sound off, logos skipped, title, play: the save slots with the cursor on the first, empty slot. */
    void toSlots() {
        waitMode(SOUND);
        phone.press(Phone.FIRE);
        waitMode(LOGO1);
        phone.press(Phone.FIRE);
        waitMode(LOGO2);
        phone.press(Phone.FIRE);
        waitMode(TITLE);
        phone.press(Phone.FIRE);
        waitMode(MENU);
        phone.press(Phone.FIRE);
        waitMode(SLOTS);
    }

    void startInSlot() {
        phone.press(Phone.FIRE);
        Phone.waitFor("map 171 loaded", () -> mode() >= GAME && scene("menuMode") == PLAYING, 10000);
    }

    void newGame() {
        toSlots();
        startInSlot();
    }

    byte[] save() {
        return (byte[]) phone.get("GameScene", "saveData");
    }

    /** Little-endian value of n bytes at saveData[i]. */
    int le(int i, int n) {
        byte[] s = save();
        int v = 0;
        for (int k = n - 1; k >= 0; k--) v = v << 8 | s[i + k] & 255;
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
        return save()[1] & 255;
    }

    Object player() {
        return phone.get("GameScene", "player");
    }

    /** An int field of a game object, declared in its class or a superclass. */
    static int field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return ((Number) f.get(o)).intValue();
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(o.getClass().getName() + "." + name);
    }

    /** A method of the game, on target or (target null) static in the MIDlet's class className. */
    Object call(Object target, String className, String method, Object... args) {
        try {
            Class<?> c = target != null ? target.getClass()
                    : Class.forName(className, true, phone.get("GameScreen", "gameCanvas").getClass().getClassLoader());
            for (Class<?> k = c; k != null; k = k.getSuperclass())
                for (Method m : k.getDeclaredMethods())
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
            throw new IllegalArgumentException(c.getName() + "." + method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int calcDamage(int attack, int bonus, int defense, int level) {
        return (Integer) call(null, "GameScene", "calcDamage", attack, bonus, defense, -1, false, level);
    }

    int px() {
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
        return Math.abs((field(u, "x") >> 8) - px()) + Math.abs((field(u, "y") >> 8) - py());
    }

    Object nearestEnemy() {
        Object best = null;
        for (Object u : units(ENEMY, -1))
            if (field(u, "actionState") != DYING && (best == null || distance(u) < distance(best))) best = u;
        return best;
    }

    /** The nearest enemy on screen; when none is, walks to where the map's next living enemy was last. */
    Object findEnemy() {
        for (int n = 0; n < 4 && nearestEnemy() == null; n++) {
            short[] tx = (short[]) phone.get("GameScene", "trackX"), ty = (short[]) phone.get("GameScene", "trackY");
            int[] tf = (int[]) phone.get("GameScene", "trackFlags");
            for (int i = 0; i < tf.length; i++)
                if ((tf[i] >> 24 & 255) == ENEMY && (tf[i] & 0x11) == 0) {
                    walkTo(tx[i], ty[i]);
                    break;
                }
        }
        Object e = nearestEnemy();
        assertNotNull("an enemy left on the map", e);
        return e;
    }

    /**
     * An arrow held holdMs (at most 16 frames), then all keys up for 4 frames: holding an arrow 18 frames, or pressing
     * one again within 3 frames, makes the player run.
     */
    void step(int key, long holdMs) {
        phone.press(key, Math.min(holdMs, 1000));
        Phone.sleep(250);
    }

    /**
     * Walks to within 4 px of (tx, ty), x first, 5 px a frame; when something (an enemy) is in the way, steps aside
     * and past it. False when still blocked, or when a menu or dialog opens.
     */
    boolean walkTo(int tx, int ty) {
        int still = 0, detours = 0;
        for (int n = 0; n < 60 && scene("menuMode") == PLAYING && (scene("stateBits") & DIALOG) == 0; n++) {
            int x = px(), y = py(), dx = tx - x, dy = ty - y;
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) return true;
            boolean across = Math.abs(dx) > 4;
            int ahead = across ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            if (still == 2) {
                if (++detours > 4) return false;
                boolean first = detours % 2 == 1;
                step(across ? (first ? Phone.UP : Phone.DOWN) : (first ? Phone.LEFT : Phone.RIGHT), 300 * ((detours + 1) / 2));
                step(ahead, 400);
                still = 0;
                continue;
            }
            step(ahead, Math.max(100, Math.abs(across ? dx : dy) * 12));
            still = px() == x && py() == y ? still + 1 : 0;
        }
        return false;
    }

    /** Steps of 400 ms in one direction until the player no longer moves; where he stopped (x or y). */
    int walkUntilStopped(int key) {
        boolean across = key == Phone.LEFT || key == Phone.RIGHT;
        for (int n = 0, last = -1; n < 20; n++) {
            step(key, 400);
            int now = across ? px() : py();
            if (now == last) return now;
            last = now;
        }
        throw new AssertionError("the player never stopped");
    }

    void walk(int tx, int ty) {
        int x = px(), y = py();
        assertTrue("walk from (" + x + "," + y + ") to (" + tx + "," + ty + ") ended at (" + px() + "," + py() + ")",
                walkTo(tx, ty));
    }

    /**
     * Blows of fire held holdMs at enemy e until it is dying or until holds (checked between blows); fails after a
     * minute. The swing's attack box reaches 2..30 px ahead and 22 px up to 2 px down, enemy bodies are 12 x 10 px:
     * the player steps up beside the enemy when it is out of that reach, and turns to it.
     */
    void fight(Object e, long holdMs, BooleanSupplier until) {
        long end = System.currentTimeMillis() + 60000;
        while (field(e, "health") > 0 && !until.getAsBoolean()) {
            assertTrue("the player died", hp() > 0 && scene("menuMode") == PLAYING);
            assertTrue("a minute of fighting left enemy HP " + field(e, "health") + ", XP " + xp() + ", HP " + hp(),
                    System.currentTimeMillis() < end);
            int dx = (field(e, "x") >> 8) - px(), dy = (field(e, "y") >> 8) - py(), side = dx >= 0 ? 1 : 3;
            if (Math.abs(dx) > 32 || dy < -20 || dy > 10) walkTo(px() + dx - (side == 1 ? 18 : -18), py() + dy);
            if (Math.abs(dx) > 3 && field(player(), "facing") != side) phone.press(side == 1 ? Phone.RIGHT : Phone.LEFT, 40);
            phone.press(Phone.FIRE, holdMs);
            Phone.sleep(60);
        }
    }

    /**
     * Reads its probes every 2 ms in a thread of its own until closed; keeps each reading unlike the one before, and
     * the time it was first read at (in the reading's last element, ms since the watch started).
     */
    static final class Watch implements AutoCloseable {
        private final List<int[]> readings = new ArrayList<>();
        private final long start = System.currentTimeMillis();
        private final AtomicBoolean done = new AtomicBoolean();
        private final Thread thread;

        Watch(IntSupplier... probes) {
            thread = new Thread(() -> {
                while (!done.get()) {
                    try {
                        int[] r = new int[probes.length + 1];
                        for (int i = 0; i < probes.length; i++) r[i] = probes[i].getAsInt();
                        synchronized (readings) {
                            int[] last = readings.isEmpty() ? null : readings.get(readings.size() - 1);
                            if (last == null || !Arrays.equals(Arrays.copyOf(last, probes.length), Arrays.copyOf(r, probes.length))) {
                                r[probes.length] = (int) (System.currentTimeMillis() - start);
                                readings.add(r);
                            }
                        }
                    } catch (RuntimeException e) {
                        // not there yet
                    }
                    Phone.sleep(2);
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        List<int[]> readings() {
            synchronized (readings) {
                return new ArrayList<>(readings);
            }
        }

        /** Distinct values of probe p in the order first read. */
        List<Integer> values(int p) {
            List<Integer> v = new ArrayList<>();
            for (int[] r : readings()) if (!v.contains(r[p])) v.add(r[p]);
            return v;
        }

        @Override
        public void close() {
            done.set(true);
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Pixels of the screen in a w x h box at (x, y), as painted in two frames alike (no half-painted frame). */
    int[] pixels(int x, int y, int w, int h) {
        int[] last = null;
        for (int i = 0; i < 20; i++) {
            Phone.sleep(70);
            int[] now = phone.screen().getRGB(x, y, w, h, null, 0, w);
            if (Arrays.equals(now, last)) return now;
            last = now;
        }
        throw new AssertionError("screen box at (" + x + "," + y + ") never the same in two frames");
    }

    /** Filled pixels of the HUD's HP, XP and energy bars (yellow, green, cyan rows from x 12). */
    int[] bars() {
        int[][] bars = { { YELLOW, 7 }, { GREEN, 13 }, { CYAN, phone.getInt("GameView", "tickBase") - 8 } };
        int[] n = new int[3];
        for (int b = 0; b < 3; b++)
            for (int c : pixels(12, bars[b][1], 68, 1)) if ((c & 0xFFFFFF) == bars[b][0]) n[b]++;
        return n;
    }

    /** The HUD's text line from x0 to x1: the level number left of x 40, the money right of x 56. */
    int[] hudText(int x0, int x1) {
        return pixels(x0, 16, x1 - x0, 10);
    }

    /** Down, then right until the door's wall: to (393, 252), below enemy B. */
    void toLowerRight() {
        phone.press(Phone.DOWN, 1200);
        phone.press(Phone.RIGHT, 2500);
    }

    @Test
    public void p1MapLoadsInStepsPlayerStartsAndWalksViewScrollsHudShowsTheStats() {
        toSlots();
        List<Integer> steps = new ArrayList<>();
        try (Watch w = new Watch(this::mode, () -> scene("menuMode"), () -> scene("phase"))) {
            startInSlot();
            for (int[] r : w.readings()) if (r[0] >= GAME && r[1] == LOADING && !steps.contains(r[2])) steps.add(r[2]);
        }
        assertTrue("load steps one a frame: " + steps, steps.containsAll(Arrays.asList(1, 2, 3)));
        assertEquals("at the start point", Arrays.asList(56, 152), Arrays.asList(px(), py()));
        assertEquals("level 1, 9 HP, no XP, 100 money", Arrays.asList(0, 9, 0, 100), Arrays.asList(level(), hp(), xp(), money()));
        int[] bars = bars();
        assertEquals("HUD HP bar full", 64, bars[0]);
        assertEquals("HUD XP bar empty", 0, bars[1]);
        assertTrue("HUD energy bar full: " + bars[2], bars[2] >= 63);
        assertTrue("HUD level drawn", Arrays.stream(hudText(22, 40)).anyMatch(c -> (c & 0xFFFFFF) == 0xFFFFFF));
        assertTrue("HUD money drawn", Arrays.stream(hudText(56, 90)).anyMatch(c -> (c & 0xFFFFFF) == 0xFFFFFF));

        step(Phone.UP, 300);
        int up = py();
        assertTrue("up walks up: y " + up, up < 152);
        step(Phone.DOWN, 300);
        assertTrue("down walks down: y " + py(), py() > up);
        assertEquals("the map border (x 16) stops the player", 22, walkUntilStopped(Phone.LEFT));
        int view = phone.getInt("GameView", "layerData[10]");
        walk(104, py());
        assertTrue("the view scrolls with the player", phone.getInt("GameView", "layerData[10]") > view);
    }

    @Test
    public void wallStopsThePlayerFromTheLeftFromBelowAndFromTheRight() {
        newGame(); // wall W1: x 160..176, y 64..224; the player's body: x -6..6, y -10..0, 5 px a frame
        walk(56, 184);
        assertEquals("stopped left of the wall", 160 - 7, walkUntilStopped(Phone.RIGHT));
        walk(153, 252);
        for (int n = 0; n < 12 && px() != 168; n++) step(px() < 168 ? Phone.RIGHT : Phone.LEFT, 40);
        assertEquals("square under the wall", 168, px());
        assertEquals("stopped below the wall", 224 + 10, walkUntilStopped(Phone.UP));
        walk(200, 234);
        walk(200, 150);
        assertEquals("stopped right of the wall", 176 + 6, walkUntilStopped(Phone.LEFT));
    }

    @Test
    public void p2FireChainsTheComboAndHitsEnemiesThatChaseAndHitThePlayer() {
        newGame();
        assertTrue("no enemy in play at the start", units(ENEMY, -1).isEmpty());
        toLowerRight();
        Object b = nearestEnemy();
        assertNotNull("enemy B comes into play on screen", b);
        int bx = field(b, "x"), by = field(b, "y"), x = px();
        int damage = calcDamage(scene("unitTable[22]"), scene("stringOffsets[5]"), field(player(), "defense"), 1);
        Phone.waitFor("an enemy's blow", () -> hp() < 9, 15000);
        assertEquals("HP after an enemy's blow", 9 - damage, hp());
        assertTrue("enemy B walked up to the player", field(b, "x") != bx || field(b, "y") != by);
        Phone.sleep(500);
        assertTrue("the player recoils: x " + x + " -> " + px(), Math.abs(px() - x) >= 16);
        assertEquals("HUD HP bar", (9 - damage) * 64 / 9, bars()[0]);

        Object e = nearestEnemy();
        List<Integer> stages;
        try (Watch w = new Watch(() -> field(player(), "animState"))) {
            fight(e, Phone.HOLD_MS, () -> w.values(0).contains(4));
            stages = w.values(0);
        }
        assertTrue("combo stages 2, 3, 4 in turn: " + stages,
                stages.indexOf(2) >= 0 && stages.indexOf(2) < stages.indexOf(3) && stages.indexOf(3) < stages.indexOf(4));
        int health = field(e, "health");
        assertTrue("enemy hurt: HP " + health, health < 375);
        assertEquals("enemy HP bar: max, now", Arrays.asList(375, health),
                Arrays.asList(scene("statusValues[3]"), scene("statusValues[2]")));
    }

    @Test
    public void p3EnemyDeathGivesItsLevelInXpAndDropsAnItem() {
        newGame();
        toLowerRight();
        Object e = findEnemy();
        int alive = 0;
        try (Watch w = new Watch(() -> field(e, "health"), this::xp)) {
            fight(e, 300, () -> false);
            for (int[] r : w.readings()) if (r[0] > 0) alive = r[1];
        }
        assertEquals("the dead enemy flies off", DYING, field(e, "actionState"));
        Phone.waitFor("the enemy gone", () -> field(e, "kind") != ENEMY || (field(e, "flags") & 0x10) == 0, 5000);
        List<Object> drops = new ArrayList<>(units(OBJECT, POTION));
        drops.addAll(units(OBJECT, GOLD));
        assertFalse("an item dropped", drops.isEmpty());
        int from = le(9, 4);
        assertEquals("HUD XP bar", (xp() - from) * 64 / (scene("score") - from), bars()[1]);
        assertTrue("XP for the last blow and the kill (enemy level 25): " + (xp() - alive), xp() - alive >= 2 + 25);
    }

    @Test
    public void p4PickUpsAddMoneyItemsAndAWeaponCrateBreaksDoorNeedsItsKey() {
        newGame();
        int money = money();
        int[] moneyText = hudText(56, 90);
        walk(56, 95);
        walk(96, 95);
        Phone.waitFor("gold picked up", () -> money() > money, 2000);
        assertTrue("gold adds 3..500: " + (money() - money), money() - money >= 3 && money() - money <= 500);
        Phone.waitFor("gold gone", () -> units(OBJECT, GOLD).isEmpty(), 2000);
        assertFalse("HUD money redrawn", Arrays.equals(moneyText, hudText(56, 90)));

        walkTo(128, 159);
        Phone.waitFor("inventory open", () -> scene("menuMode") == INVENTORY, 2000);
        assertEquals("the axe unlocks weapon 1", 3, save()[0]);
        Phone.sleep(200);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("inventory closed", () -> scene("menuMode") == PLAYING, 2000);

        walkTo(96, 215);
        Phone.waitFor("potion picked up", () -> save()[47] == 1, 2000);

        walk(96, 40);
        walk(392, 40);
        walk(392, 160);
        phone.press(Phone.RIGHT, 40);
        phone.press(Phone.FIRE);
        Phone.waitFor("locked-door dialog", () -> (scene("stateBits") & DIALOG) != 0, 3000);
        assertEquals("locked-door dialog", 244, phone.getInt("GameView", "dialogId"));
        for (int i = 0; i < 10 && (scene("stateBits") & DIALOG) != 0; i++) {
            phone.press(Phone.FIRE);
            Phone.sleep(300);
        }
        assertEquals("fire closes the dialog", 0, scene("stateBits") & DIALOG);
        phone.press(Phone.RIGHT, 400);
        assertTrue("the locked door blocks: x " + px(), px() < 400);

        walk(392, 40);
        walkTo(208, 40);
        walkTo(208, 55);
        Phone.waitFor("key picked up", () -> save()[51] == 1, 2000);

        walk(230, 40);
        walk(230, 96);
        phone.press(Phone.RIGHT, 600);
        assertTrue("the crate blocks: x " + px(), px() < 248);
        phone.press(Phone.FIRE);
        Phone.waitFor("crate broken", () -> units(OBJECT, CRATE).isEmpty(), 3000);
        walk(280, 96); // through where the crate stood

        walk(392, 96);
        walk(392, 160);
        phone.press(Phone.RIGHT, 40);
        phone.press(Phone.FIRE);
        Phone.sleep(300);
        walk(441, 173); // in the room behind the opened door
    }

    @Test
    public void p5XpPastTheThresholdRaisesTheLevelAndStatsWithABanner() {
        newGame();
        int[] levelText = hudText(22, 40);
        int defense = field(player(), "defense");
        toLowerRight();
        List<int[]> readings;
        try (Watch w = new Watch(this::level, this::xp, () -> field(player(), "actionState"), this::hp)) {
            for (int k = 0; k < 2 && level() == 0; k++) fight(findEnemy(), Phone.HOLD_MS, () -> level() > 0);
            Phone.waitUntil(() -> level() > 0, 3000);
            assertEquals("level after the fights, XP " + xp(), 1, level());
            Phone.waitFor("the level-up banner shown and over", () -> w.values(2).contains(LEVEL_UP)
                    && field(player(), "actionState") != LEVEL_UP, 5000);
            readings = w.readings();
        }
        for (int[] r : readings) assertTrue("level " + r[0] + " at " + r[1] + " XP", r[0] == 0 || r[1] >= 1000);
        assertEquals("max HP", 10, field(player(), "maxEnergy"));
        assertTrue("defence raised", field(player(), "defense") > defense);
        assertEquals("next level at", 1220, scene("score"));
        int up = 0;
        while (readings.get(up)[0] == 0) up++;
        int banner = up, end;
        while (readings.get(banner)[2] != LEVEL_UP) banner++;
        for (end = banner; readings.get(end)[2] == LEVEL_UP; end++)
            assertEquals("HP refilled, the banner holds the fight", 10, readings.get(end)[3]);
        assertTrue("banner right at the level-up", readings.get(banner)[4] - readings.get(up)[4] < 100);
        int ms = readings.get(end)[4] - readings.get(banner)[4];
        assertTrue("banner shown " + ms + " ms, 32 frames of 62 ms expected", ms > 1500 && ms < 3500);
        assertFalse("HUD level redrawn", Arrays.equals(levelText, hudText(22, 40)));
    }

    @Test
    public void damageIsOnePlusAttackTimesLevelFactorOverDefence() {
        waitMode(SOUND);
        assertEquals("attack 0 + 1, defence 1", 2, calcDamage(0, 1, 1, 0));
        assertEquals("enemy level 25, bonus -24 on player defence 2", 1, calcDamage(25, -24, 2, 1));
        assertEquals("factor 1 + level/10 applied before the division", 6, calcDamage(3, 4, 4, 25));
        assertEquals("level 19: factor 2", 1 + 7 * 2 / 3, calcDamage(3, 4, 3, 19));
        assertEquals("defence 5 against 1", Arrays.asList(5, 21), Arrays.asList(calcDamage(20, 0, 5, 0), calcDamage(20, 0, 1, 0)));
    }

    @Test
    public void nextLevelAtLTimesLPlusOneTimes110Plus1000AndNotBelow() {
        newGame();
        for (int l : new int[] { 0, 1, 2, 3, 10, 97 })
            assertEquals("threshold of level " + l, l * (l + 1) * 110 + 1000, (int) (Integer) call(null, "GameScene", "wobble", l));
        Object p = player();
        call(p, null, "addExperience", 999);
        assertEquals("level at 999 XP", 0, level());
        call(p, null, "addExperience", 1);
        assertEquals("level at 1000 XP", 1, level());
        assertEquals("XP at the level's start", 1000, le(9, 4));
        assertEquals("next level at", 1220, scene("score"));
        call(p, null, "addExperience", 219);
        assertEquals("level at 1219 XP", 1, level());
        call(p, null, "addExperience", 1);
        assertEquals("level at 1220 XP", 2, level());
        assertEquals("next level at", 1660, scene("score"));
    }
}
