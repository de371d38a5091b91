// Play jobs P1-P5 on the start map 171, and the damage, level and wall rules they rest on, through the real MIDlet suite.
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;
import org.junit.Test;

/**
 * Each test steers the running game through GameDriver helpers (newGame, walk, step, fight, phone,
 * scene, field, units) and reads its fields by name; the constants below are values compared with
 * those fields and with screen pixels.
 */
public class PlayIT extends GameDriver {
    /**
     * Type values passed to units(OBJECT, ...) to count potions, gold and crates lying on the map.
     */
    static final int POTION = 8, GOLD = 10, CRATE = 13;                        // object types on map 171
    /**
     * Values of the player's actionState field: SWING is waited out after a combo, and LEVEL_UP
     * marks the banner that p5 times.
     */
    static final int SWING = 3, LEVEL_UP = 5;                                  // actionState
    /**
     * Callers mask pixels with 0xFFFFFF before comparing, so only the low 24 RGB bits have to
     * match these values.
     */
    static final int YELLOW = 0xFFFF00, GREEN = 0x00FF00, CYAN = 0x00FFFF;     // HUD bar fills

    /** A method of the game, on target or (target null) static in the MIDlet's class className. */
    Object call(Object target, String className, String method, Object... args) {
        // Searches the class and then each superclass, taking the first declared method with the
        // given name and argument count; parameter types are not compared, so two overloads with
        // the same count resolve to whichever getDeclaredMethods lists first.
        try {
            // For a static call, the class is resolved through the game canvas's class loader, so
            // the test gets the class as the running MIDlet's loader sees it.
            Class<?> c = target != null ? target.getClass()
                    : Class.forName(className, true, phone.get("GameScreen", "gameCanvas").getClass().getClassLoader());
            for (Class<?> k = c; k != null; k = k.getSuperclass())
                for (Method m : k.getDeclaredMethods())
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                        // Lets private and package-private game methods be called; invoke unboxes
                        // the boxed int and boolean arguments into the primitive parameters.
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
            // Reached when no class in the hierarchy declares a method with that name and count.
            throw new IllegalArgumentException(c.getName() + "." + method);
        } catch (ReflectiveOperationException e) {
            // Wraps both access failures and InvocationTargetException, so an exception thrown
            // inside the game method arrives as the cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Always passes -1 and false as the fourth and fifth arguments; the Integer result is unboxed
     * on return.
     */
    int calcDamage(int attack, int bonus, int defense, int level) {
        return (Integer) call(null, "GameScene", "calcDamage", attack, bonus, defense, -1, false, level);
    }

    /** The nearest enemy on screen; when none is, walks to where the map's next living enemy was last. */
    Object findEnemy() {
        // At most four rounds. Each round re-reads the track arrays, walks to the first matching
        // entry and then retests for an enemy on screen.
        for (int n = 0; n < 4 && nearestEnemy() == null; n++) {
            short[] tx = (short[]) phone.get("GameScene", "trackX"), ty = (short[]) phone.get("GameScene", "trackY");
            int[] tf = (int[]) phone.get("GameScene", "trackFlags");
            for (int i = 0; i < tf.length; i++)
                if ((tf[i] >> 24 & 255) == ENEMY && (tf[i] & 0x11) == 0) {
                    // Only the first match is walked to in a round; if no enemy shows there, the
                    // next round picks the same entry again unless its flags changed.
                    walkTo(tx[i], ty[i]);
                    break;
                }
        }
        Object e = nearestEnemy();
        // After four rounds without an enemy in view, the test fails here.
        assertNotNull("an enemy left on the map", e);
        return e;
    }

    /**
     * Reads its probes in a thread of its own until closed; keeps each reading unlike the one before, and the game
     * frame it was first read at (in the reading's last element, frames since the watch started).
     */
    final class Watch implements AutoCloseable {
        /**
         * Guarded by its own monitor: the poller appends to it, and readings() copies it, under
         * the same lock.
         */
        private final List<int[]> readings = new ArrayList<>();
        /**
         * The frame at construction; each kept reading stores the frames elapsed since then,
         * narrowed to int.
         */
        private final long start = phone.frame();
        /**
         * Set by close to end the poll loop.
         */
        private final AtomicBoolean done = new AtomicBoolean();
        private final Thread thread;

        Watch(IntSupplier... probes) {
            thread = new Thread(() -> {
                while (!done.get()) {
                    try {
                        // The extra last slot holds the frame offset, which is left out of the
                        // change comparison.
                        int[] r = new int[probes.length + 1];
                        for (int i = 0; i < probes.length; i++) r[i] = probes[i].getAsInt();
                        synchronized (readings) {
                            int[] last = readings.isEmpty() ? null : readings.get(readings.size() - 1);
                            // Only the probe values are compared, so a reading equal to the last
                            // kept one is dropped however many frames have passed; the first
                            // reading is always kept.
                            if (last == null || !Arrays.equals(Arrays.copyOf(last, probes.length), Arrays.copyOf(r, probes.length))) {
                                // The frame is stamped only on kept readings, so it marks when the
                                // values first took this form.
                                r[probes.length] = (int) (phone.frame() - start);
                                readings.add(r);
                            }
                        }
                    } catch (RuntimeException e) {
                        // not there yet
                    }
                    // Pauses between polls; a value that changes and changes back between two
                    // polls is never recorded.
                    Phone.sleep(1);
                }
            });
            // A daemon thread, so a poller that is never closed does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        List<int[]> readings() {
            synchronized (readings) {
                // Returns a copy, so callers can iterate while the poller keeps appending.
                return new ArrayList<>(readings);
            }
        }

        /** Distinct values of probe p in the order first read. */
        List<Integer> values(int p) {
            // Keeps first-seen order. For example, probe values 9, 7, 9, 5 give [9, 7, 5].
            List<Integer> v = new ArrayList<>();
            for (int[] r : readings()) if (!v.contains(r[p])) v.add(r[p]);
            return v;
        }

        @Override
        public void close() {
            done.set(true);
            try {
                // Joining means no reading is added after close returns, so readings() taken
                // afterwards is final.
                thread.join();
            } catch (InterruptedException e) {
                // An interrupted join is rethrown unchecked so that close keeps the AutoCloseable
                // signature without a checked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Filled pixels of the HUD's HP, XP and energy bars (yellow, green, cyan rows from x 12). */
    int[] bars() {
        // Each pair is a fill colour and the screen row scanned; the energy row is 8 px above the
        // screen height read from the view.
        int[][] bars = { { YELLOW, 7 }, { GREEN, 13 }, { CYAN, view("screenHeight") - 8 } };
        int[] n = new int[3];
        // Counts exact colour matches over 68 px from x 12; p1 expects 64 for a full HP bar.
        for (int b = 0; b < 3; b++)
            for (int c : phone.pixels(12, bars[b][1], 68, 1)) if ((c & 0xFFFFFF) == bars[b][0]) n[b]++;
        return n;
    }

    /** The HUD's text line from x0 to x1: the level number left of x 40, the money right of x 56. */
    int[] hudText(int x0, int x1) {
        // A 10-row strip from y 16. Callers keep a copy and later compare it with Arrays.equals to
        // detect a redraw.
        return phone.pixels(x0, 16, x1 - x0, 10);
    }

    /** Down, then right until the door's wall: to (393, 252), below enemy B. */
    void toLowerRight() {
        // Moves vertically first at the current x, then walks right until blocked.
        walkTo(px(), 252);
        walkUntilStopped(RIGHT);
    }

    @Test
    public void p1MapLoadsInStepsPlayerStartsAndWalksViewScrollsHudShowsTheStats() {
        toSlots();
        List<Integer> steps = new ArrayList<>();
        // Polls the driver mode, the scene's menuMode and its phase while play loads map 171 from
        // slot 0.
        try (Watch w = new Watch(this::mode, () -> scene("menuMode"), () -> scene("phase"))) {
            play(0, 171);
            // Collects, in first-seen order, each phase seen while the mode is GAME or later and
            // menuMode is MAP_LOADING.
            for (int[] r : w.readings()) if (r[0] >= GAME && r[1] == MAP_LOADING && !steps.contains(r[2])) steps.add(r[2]);
        }
        // containsAll ignores order and allows other phase values as well.
        assertTrue("load steps one a frame: " + steps, steps.containsAll(Arrays.asList(1, 2, 3)));
        assertEquals("at the start point", Arrays.asList(56, 152), Arrays.asList(px(), py()));
        // level() counts from 0, so the game's first level reads 0 here.
        assertEquals("level 1, 9 HP, no XP, 100 money", Arrays.asList(0, 9, 0, 100), Arrays.asList(level(), hp(), xp(), money()));
        int[] bars = bars();
        assertEquals("HUD HP bar full", 64, bars[0]);
        assertEquals("HUD XP bar empty", 0, bars[1]);
        // The energy bar may fall one pixel short of the HP bar's 64.
        assertTrue("HUD energy bar full: " + bars[2], bars[2] >= 63);
        // Checks only that some white pixel lies in the strip, not which digits are drawn.
        assertTrue("HUD level drawn", Arrays.stream(hudText(22, 40)).anyMatch(c -> (c & 0xFFFFFF) == 0xFFFFFF));
        assertTrue("HUD money drawn", Arrays.stream(hudText(56, 90)).anyMatch(c -> (c & 0xFFFFFF) == 0xFFFFFF));

        step(UP, 5);
        int up = py();
        assertTrue("up walks up: y " + up, up < 152);
        step(DOWN, 5);
        assertTrue("down walks down: y " + py(), py() > up);
        // 22 is the border at x 16 plus the 6 px half-width of the body, so the body's left edge
        // rests on the border.
        assertEquals("the map border (x 16) stops the player", 22, walkUntilStopped(LEFT));
        // The view's layerData[10] serves as the scroll value and must grow after the walk right
        // to x 104.
        int view = view("layerData[10]");
        walk(104, py());
        assertTrue("the view scrolls with the player", view("layerData[10]") > view);
    }

    @Test
    public void wallStopsThePlayerFromTheLeftAndFromBelow() {
        newGame(); // wall W1: x 160..176, y 64..224; the player's body: x -6..6, y -10..0, 5 px a frame
        walk(56, 184);
        // The body reaches x + 6 and must stay left of 160, so x stops at 153, which is 160 - 7.
        assertEquals("stopped left of the wall", 160 - 7, walkUntilStopped(RIGHT));
        walk(153, 252);
        // At most 12 single-frame steps toward x 168, stepping back if one overshoots.
        for (int n = 0; n < 12 && px() != 168; n++) step(px() < 168 ? RIGHT : LEFT, 1);
        assertEquals("square under the wall", 168, px());
        // 234 is the wall's bottom at 224 plus the 10 px the body reaches above y.
        assertEquals("stopped below the wall", 224 + 10, walkUntilStopped(UP));
    }

    @Test
    public void p2FireChainsTheComboAndHitsEnemiesThatChaseAndHitThePlayer() {
        newGame();
        // A type of -1 lists enemies of any type.
        assertTrue("no enemy in play at the start", units(ENEMY, -1).isEmpty());
        walk(px(), 252);
        // Runs right along y 252 until some enemy is nearest on screen.
        walkUntil(RIGHT, () -> nearestEnemy() != null); // enemy B comes into play on screen
        Object b = nearestEnemy();
        int bx = field(b, "x"), by = field(b, "y"), kick = 0;
        // The expected blow: the enemy's unitTable[22] and unitStats[5] against the player's
        // defense, at level 1.
        int damage = calcDamage(scene("unitTable[22]"), scene("unitStats[5]"), field(player(), "defense"), 1);
        try (Watch w = new Watch(this::hp, () -> field(player(), "xVelocity"))) {
            // Stops at the first HP loss or at x 393, 7 px short of the wall at 400.
            walkUntil(RIGHT, () -> hp() < 9 || px() >= 400 - 7); // below B, at the door's wall
            // The blow may land after the walk ends, so this waits until the watch has recorded HP
            // below 9.
            Phone.waitFor("an enemy's blow", () -> w.values(0).stream().anyMatch(hp -> hp < 9));
            // Two more frames so the poller can record the recoil velocity.
            phone.frames(2);
            // kick takes the xVelocity of the first reading with HP below 9; if that velocity is
            // 0, the next such reading's value is taken.
            for (int[] r : w.readings()) if (r[0] < 9 && kick == 0) kick = r[1];
        }
        assertEquals("HP after an enemy's blow", 9 - damage, hp());
        // Calls the enemy's one-argument calcDamage. 9 >> 3 is 1, an eighth of max HP 9, rounded
        // down.
        assertEquals("a blow over an eighth of max HP is cut to an eighth", 9 >> 3, call(b, null, "calcDamage", 1));
        assertTrue("enemy B walked up to the player", field(b, "x") != bx || field(b, "y") != by);
        // the blow pushes him back 16 px in its first frame (an enemy behind him can stop that move)
        assertEquals("the player recoils against his facing", field(player(), "facing") == 1 ? -4096 : 4096, kick);
        // Integer division: a damage of 1 gives 8 * 64 / 9 = 56 px.
        assertEquals("HUD HP bar", (9 - damage) * 64 / 9, bars()[0]);

        // Takes whichever enemy is nearest now, which need not be B.
        Object e = nearestEnemy();
        List<Integer> stages;
        try (Watch w = new Watch(() -> field(player(), "animState"))) {
            fight(e, () -> w.values(0).contains(4));
            stages = w.values(0);
        }
        // indexOf works on first-seen values, so stages 2, 3 and 4 must first appear in that
        // order.
        assertTrue("combo stages 2, 3, 4 in turn: " + stages,
                stages.indexOf(2) >= 0 && stages.indexOf(2) < stages.indexOf(3) && stages.indexOf(3) < stages.indexOf(4));
        Phone.waitFor("the last blow struck", () -> field(player(), "actionState") != SWING);
        // For example, unitTable[22] = 2 gives a max of 30.
        int health = field(e, "health"), max = 15 * scene("unitTable[22]"); // HP 15 x level
        assertTrue("enemy hurt: HP " + health, health < max);
        // statusValues[0] holds the id of the unit whose HP bar shows, which may not be e.
        Object shown = units(ENEMY, -1).stream().filter(u -> field(u, "id") == scene("statusValues[0]")).findFirst()
                .orElseThrow(() -> new AssertionError("the HP bar shows no enemy in play")); // the one struck last
        // statusValues[3] and [2] must match that unit's max HP and its current health.
        assertEquals("enemy HP bar: max, now", Arrays.asList(max, field(shown, "health")),
                Arrays.asList(scene("statusValues[3]"), scene("statusValues[2]")));
    }

    @Test
    public void anEnemyRoamingUnseenRestsWhenItsStepsAreDone() throws Exception {
        newGame();
        walk(px(), 252);
        walkUntil(RIGHT, () -> nearestEnemy() != null);
        Object e = nearestEnemy();
        // Stops the game loop, so no frame overwrites the fields set below before the direct
        // update call.
        notify("hideNotify");
        assertTrue(loopStopped());
        set(e, "y", field(e, "y") - (7 << 12)); // 7 tiles up: out of the player's sight (96 px)
        set(e, "flags", field(e, "flags") & ~0x60); // not alerted
        set(e, "actionState", 2); // roaming, at the end of a tile with one step left
        set(e, "moveBudget", 0);
        set(e, "waitTimer", 0);
        set(e, "counter", 1);
        // One update with the loop stopped, so the asserted state comes from this single call.
        call(e, null, "update");
        assertEquals("the enemy rests", 1, field(e, "actionState"));
    }

    @Test
    public void p3EnemyDeathGivesItsLevelInXpAndDropsAnItem() {
        newGame();
        toLowerRight();
        Object e = findEnemy();
        int alive = 0;
        try (Watch w = new Watch(() -> field(e, "health"), this::xp)) {
            // The stop condition is never true, so fight ends on its own while the watch records
            // health and XP.
            fight(e, 5, () -> false);
            // alive ends as the XP of the last reading with health above 0, which is before the
            // killing blow's gain is counted.
            for (int[] r : w.readings()) if (r[0] > 0) alive = r[1];
        }
        assertEquals("the dead enemy flies off", DYING, field(e, "actionState"));
        // Gone means the unit slot holds another kind, or flags bit 0x10 is clear.
        Phone.waitFor("the enemy gone", () -> field(e, "kind") != ENEMY || (field(e, "flags") & 0x10) == 0);
        List<Object> drops = new ArrayList<>(units(OBJECT, POTION));
        drops.addAll(units(OBJECT, GOLD));
        assertFalse("an item dropped", drops.isEmpty());
        // For example, with from 1000, levelUpXp 1220 and XP 1110, the bar is 110 * 64 / 220 = 32
        // px.
        int from = le(9, 4);
        assertEquals("HUD XP bar", (xp() - from) * 64 / (scene("levelUpXp") - from), bars()[1]);
        // For example, an enemy whose unitTable[22] is 2 must give at least 4 XP.
        assertTrue("XP for the last blow and the kill (the enemy's level): " + (xp() - alive), xp() - alive >= 2 + scene("unitTable[22]"));
    }

    @Test
    public void p4PickUpsAddMoneyItemsAndAWeaponCrateBreaksDoorNeedsItsKey() {
        newGame();
        int money = money();
        // Kept so the later redraw check has the pixels from before the pickup.
        int[] moneyText = hudText(56, 90);
        walk(56, 95);
        walk(96, 95);
        Phone.waitFor("gold picked up", () -> money() > money);
        assertTrue("gold adds 3..500: " + (money() - money), money() - money >= 3 && money() - money <= 500);
        Phone.waitFor("gold gone", () -> units(OBJECT, GOLD).isEmpty());
        assertFalse("HUD money redrawn", Arrays.equals(moneyText, hudText(56, 90)));

        // Walking onto the axe opens the inventory, which runs as menuMode SHOP.
        walkTo(128, 159);
        Phone.waitFor("inventory open", () -> scene("menuMode") == SHOP);
        assertEquals("the axe unlocks weapon 1", 3, save(0));
        // Two soft-left taps leave the inventory.
        tap(Phone.SOFT_LEFT);
        tap(Phone.SOFT_LEFT);
        Phone.waitFor("inventory closed", () -> scene("menuMode") == PLAYING);

        walkTo(96, 215);
        Phone.waitFor("potion picked up", () -> save(47) == 1);

        walk(96, 40);
        walk(392, 40);
        walk(392, 160);
        // One frame pushing right faces the door before FIRE.
        phone.hold(RIGHT, 1);
        phone.press(FIRE);
        Phone.waitFor("locked-door dialog", this::inDialog);
        assertEquals("locked-door dialog", 244, view("dialogId"));
        closeDialog();
        // Seven frames pushing right without the key; x must stay below 400.
        phone.hold(RIGHT, 7);
        assertTrue("the locked door blocks for 7 frames: x " + px(), px() < 400);

        walk(392, 40);
        walkTo(208, 40);
        walkTo(208, 55);
        Phone.waitFor("key picked up", () -> save(51) == 1);

        walk(230, 40);
        walk(230, 96);
        // Ten frames pushing into the crate; x must stay below 248.
        phone.hold(RIGHT, 10);
        assertTrue("the crate blocks for 10 frames: x " + px(), px() < 248);
        phone.press(FIRE);
        Phone.waitFor("crate broken", () -> units(OBJECT, CRATE).isEmpty());
        walk(280, 96); // through where the crate stood

        walk(392, 96);
        walk(392, 160);
        // With the key held (save byte 51 is 1), FIRE while facing the door and five frames of
        // waiting come before the walk to x 441.
        phone.hold(RIGHT, 1);
        phone.press(FIRE);
        phone.frames(5);
        walk(441, 173); // in the room behind the opened door
    }

    @Test
    public void p5XpPastTheThresholdRaisesTheLevelAndStatsWithABanner() {
        newGame();
        // Kept so the later redraw check has the level digits from before the level-up.
        int[] levelText = hudText(22, 40);
        int defense = field(player(), "defense");
        toLowerRight();
        Object e = findEnemy();
        // Adds 999 - xp(), which leaves XP at exactly 999.
        call(player(), null, "addExperience", 999 - xp()); // one short: the XP of the next blow crosses the threshold
        List<int[]> readings;
        // Watch columns: 0 level, 1 XP, 2 actionState, 3 HP, and 4 the frame offset.
        try (Watch w = new Watch(this::level, this::xp, () -> field(player(), "actionState"), this::hp)) {
            fight(e, () -> level() > 0);
            assertEquals("level after the blow, XP " + xp(), 1, level());
            // Waits until LEVEL_UP has been seen and the latest kept reading has moved past it.
            Phone.waitFor("the level-up banner shown and over, as the watch read it", () -> w.values(2).contains(LEVEL_UP)
                    && w.readings().get(w.readings().size() - 1)[2] != LEVEL_UP);
            readings = w.readings();
        }
        // Every reading shows level 0 or XP of at least 1000, so the level never rose below the
        // threshold.
        for (int[] r : readings) assertTrue("level " + r[0] + " at " + r[1] + " XP", r[0] == 0 || r[1] >= 1000);
        assertEquals("max HP", 10, field(player(), "maxEnergy"));
        assertTrue("defence raised", field(player(), "defense") > defense);
        assertEquals("next level at", 1220, scene("levelUpXp"));
        // up is the first reading at level 1, banner is the first LEVEL_UP reading at or after it,
        // and end is the first reading after that run.
        int up = 0;
        while (readings.get(up)[0] == 0) up++;
        int banner = up, end;
        while (readings.get(banner)[2] != LEVEL_UP) banner++;
        // Each reading in the banner run must show HP 10.
        for (end = banner; readings.get(end)[2] == LEVEL_UP; end++)
            assertEquals("HP refilled, the banner holds the fight", 10, readings.get(end)[3]);
        // The banner must begin within 2 frames of the level change.
        assertTrue("banner right at the level-up", readings.get(banner)[4] - readings.get(up)[4] <= 2);
        // For example, a banner from frame 100 to frame 132 gives 32.
        int frames = readings.get(end)[4] - readings.get(banner)[4];
        assertTrue("banner shown " + frames + " frames, 32 expected", frames >= 30 && frames <= 35);
        assertFalse("HUD level redrawn", Arrays.equals(levelText, hudText(22, 40)));
    }

    @Test
    public void damageIsOnePlusAttackTimesLevelFactorOverDefence() {
        // Only waits for the sound screen before the static call; no game is started.
        waitMode(SOUND);
        assertEquals("factor 1 + level/10 applied before the division", 6, calcDamage(3, 4, 4, 25));
    }

    @Test
    public void theLevelRisesAtTheThresholdAndNotBelow() {
        newGame();
        Object p = player();
        // 999 XP leaves the level at 0, one more XP reaches 1000 and level 1, and le(9, 4) then
        // reads 1000.
        call(p, null, "addExperience", 999);
        assertEquals("level at 999 XP", 0, level());
        call(p, null, "addExperience", 1);
        assertEquals("level at 1000 XP", 1, level());
        assertEquals("XP at the level's start", 1000, le(9, 4));
    }
}
