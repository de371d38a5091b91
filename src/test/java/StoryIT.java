// Play jobs P6-P14 and host calls H1-H2, each driven through the real MIDlet suite in a windowless phone.
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StoryIT {
    /** Map 171's bottom-left corner: the door to 172 at its left edge, the seller (218) and the townsman (237). */
    static final int TOWN_Y = 295, SELLER_X = 72, TOWNSMAN_X = 122;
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

    int state(int i) {
        return phone.getInt("GameScene", "sceneState[" + i + "]");
    }

    int scene(String field) {
        return phone.getInt("GameScene", field);
    }

    int view(String field) {
        return phone.getInt("GameView", field);
    }

    /** Byte i of the running game's save record, unsigned. */
    int save(int i) {
        return scene("saveData[" + i + "]") & 255;
    }

    /** Little-endian int at byte i of the running game's save record (16 play time, 20 money). */
    int saveInt(int i) {
        return save(i) | save(i + 1) << 8 | save(i + 2) << 16 | save(i + 3) << 24;
    }

    int hp() {
        return save(2) | save(3) << 8;
    }

    int map() {
        return save(27);
    }

    /** An int field of a game object, declared by its class or a base class. */
    static int field(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.getInt(o);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) throw e;
                }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int player(String name) {
        return field(phone.get("GameScene", "player"), name);
    }

    int x() {
        return player("x") >> 8;
    }

    int y() {
        return player("y") >> 8;
    }

    /** The companion (unit 4) if it is on the map. */
    Object companion() {
        for (int i = 1; i <= 12; i++) {
            Object u = phone.get("GameScene", "gameObjects[" + i + "]");
            if ((field(u, "flags") & 0x10) != 0 && field(u, "kind") == 1 && field(u, "unitType") == 4) return u;
        }
        return null;
    }

    /** Pixels of colour rgb painted in the rectangle [x0, x1) x [y0, y1). */
    int pixels(int rgb, int x0, int y0, int x1, int y1) {
        BufferedImage img = phone.screen();
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** Waits until screen m is built, painted once and takes keys. */
    void waitMode(int m) {
        Phone.waitFor("mode " + m, () -> phone.get("GameScreen", "gameCanvas") != null && mode() == m
                && (state(3) & 1) != 0 && (phone.getInt("GameScreen", "stateFlags") & 0x40) != 0, 10000);
    }

    /** Sound yes or no, logos skipped, title: the main menu. */
    void toMenu(boolean sound) {
        waitMode(9);
        if (sound) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitMode(0);
        phone.press(Phone.FIRE);
        waitMode(11);
        phone.press(Phone.FIRE);
        waitMode(1);
        phone.press(Phone.FIRE);
        waitMode(2);
    }

    /** Play, slot 0: empty, it starts a new game on map 171; used, it continues on map m. */
    void playSlot0(boolean sound, int m) {
        toMenu(sound);
        phone.press(Phone.FIRE);
        waitMode(4);
        phone.press(Phone.FIRE);
        waitPlay(m);
    }

    void newGame(boolean sound) {
        playSlot0(sound, 171);
    }

    /** Waits until map m is loaded and the player walks (no dialog). */
    void waitPlay(int m) {
        Phone.waitFor("play on map " + m, () -> mode() >= 12 && map() == m && (scene("stateBits") & 0x80) == 0
                && scene("menuMode") != 0 && scene("menuMode") != 7 && scene("menuMode") != 13, 15000);
        Phone.sleep(200);
    }

    /**
     * The key held up to ms, then a rest of four frames: walking on for 18 frames starts a dash, which ends in a slide
     * towards the player's facing, and three frames of rest reset that count.
     */
    void step(int key, long ms) {
        phone.press(key, ms);
        Phone.sleep(250);
    }

    /** Walks in steps until the player stands within 3 px of (x, y). */
    void walkTo(int tx, int ty) {
        for (int n = 0; n < 60; n++) {
            int dx = tx - x(), dy = ty - y();
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) return;
            if (Math.abs(dx) > 3) step(dx > 0 ? Phone.RIGHT : Phone.LEFT, Math.min(600, Math.abs(dx) * 12));
            else step(dy > 0 ? Phone.DOWN : Phone.UP, Math.min(600, Math.abs(dy) * 12));
        }
        fail("could not walk to " + tx + "," + ty + " from " + x() + "," + y());
    }

    /** Walks in steps of the key until cond holds. */
    void walkUntil(int key, BooleanSupplier cond) {
        for (int n = 0; n < 60 && !cond.getAsBoolean(); n++)
            step(key, 300);
        assertTrue("walked in vain", cond.getAsBoolean());
    }

    /** Walks in short steps of the key through a door until map m plays (a key still held would walk on there). */
    void walkInto(int key, int m) {
        for (int n = 0; n < 60 && map() != m; n++)
            step(key, 120);
        waitPlay(m);
    }

    /** From map 171's start: down to the corner, through its door to map 172, whose start dialog shows once. */
    void toMap172(boolean firstVisit) {
        walkTo(56, TOWN_Y);
        walkInto(Phone.LEFT, 172);
        if (firstVisit) {
            waitDialog(238);
            closeDialog();
        }
        waitPlay(172);
    }

    boolean inDialog() {
        return (scene("stateBits") & 0x80) != 0;
    }

    /** Waits until dialog id shows its text and takes keys. */
    void waitDialog(int id) {
        Phone.waitFor("dialog " + id, () -> inDialog() && view("dialogId") == id && view("phase") == 34, 10000);
        Phone.sleep(150);
    }

    /** Fire until the next page shows (a first press may only finish typing the current one). */
    void nextPage() {
        int page = view("scrollStep");
        for (int n = 0; n < 3 && view("scrollStep") == page; n++) {
            phone.press(Phone.FIRE);
            Phone.sleep(100);
        }
        assertEquals("next page", page + 1, view("scrollStep"));
    }

    /** Fire until the dialog has closed. */
    void closeDialog() {
        for (int n = 0; n < 10 && inDialog(); n++) {
            phone.press(Phone.FIRE);
            Phone.sleep(150);
        }
        Phone.waitFor("the dialog to close", () -> !inDialog(), 3000);
        Phone.sleep(200);
    }

    /** Answers a choice dialog's question: the cursor starts on NO, left moves it to YES. */
    void answer(boolean yes) {
        if (yes) phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        Phone.sleep(300);
    }

    /** Walks into the talk zone at (x, y) and fires until dialog id shows. */
    void talk(int tx, int ty, int id) {
        walkTo(tx, ty);
        Phone.waitUntil(() -> {
            phone.press(Phone.FIRE);
            return Phone.waitUntil(this::inDialog, 300);
        }, 5000);
        waitDialog(id);
    }

    /** A short tap in the pause or shop menu, which takes a key only after a frame without keys. */
    void tap(int key) {
        phone.press(key, 80);
        Phone.sleep(150);
    }

    /** Moves the cursor of the pause or shop menu (its options or its item list) to n; a held key repeats. */
    void cursorTo(int n) {
        for (int k = 0; k < 40 && (scene("shopCursor") & 255) != n; k++)
            tap((scene("shopCursor") & 255) < n ? Phone.DOWN : Phone.UP);
        assertEquals("menu cursor", n, scene("shopCursor") & 255);
    }

    /** Fire in the pause or shop menu; true if an action was done (its "done" message shows). */
    boolean select() {
        tap(Phone.FIRE);
        return (scene("shopFlags") & 4) != 0;
    }

    @Test
    public void talkTurnsPortraitPagesAdvancesTheQuestAndItsShopOfferOpensAShopThatBuysAndSells() {
        newGame(false);
        walkTo(56, TOWN_Y);
        talk(TOWNSMAN_X, TOWN_Y, 237);
        assertEquals("portrait b", 1, view("portraitIndex"));
        assertNotNull("portrait image loaded", phone.get("GameScene", "pageSprites[1]"));
        assertEquals("two pages", 2, view("totalSteps"));
        nextPage();
        assertEquals("quest step while talking", 0, save(29));
        closeDialog();
        assertEquals("the talk's end advances the quest step", 1, save(29));

        talk(TOWNSMAN_X, TOWN_Y, 217);
        answer(true);
        closeDialog();
        assertEquals("yes opens the shop", 11, scene("menuMode"));
        assertEquals("shop type 1", 1, scene("shopType"));
        select(); // buy: the item list
        cursorTo(8);
        assertTrue("buys a potion", select());
        assertEquals("price 10 x factor 1 paid", 90, saveInt(20));
        assertEquals("potion added", 1, save(47));
        select();
        tap(Phone.SOFT_LEFT);
        cursorTo(1);
        select(); // sell
        cursorTo(8);
        assertTrue("sells the potion", select());
        assertEquals("half the price back", 95, saveInt(20));
        assertEquals("potion sold", 0, save(47));
        select();
        tap(Phone.SOFT_LEFT);
        cursorTo(2);
        select(); // close
        Phone.waitFor("the shop to close", () -> scene("menuMode") == 1, 2000);
    }

    @Test
    public void paymentNeedsTheAnswersToSumUpAndStopsAtTheLimit() {
        newGame(false);
        walkTo(56, TOWN_Y);
        talk(SELLER_X, TOWN_Y, 218);
        answer(false);
        closeDialog();
        assertEquals("no weighs 2, not the sum 1: nothing paid", 100, saveInt(20));
        assertEquals(0, save(47));
        for (int potions = 1; potions <= 3; potions++) {
            talk(SELLER_X, TOWN_Y, 218);
            answer(true);
            closeDialog();
            assertEquals("yes pays 5 while fewer than 2 potions", 100 - 5 * Math.min(potions, 2), saveInt(20));
            assertEquals(Math.min(potions, 2), save(47));
        }
    }

    @Test
    public void pauseMenuShowsStatusEquipsUsesUpgradesSavesAndQuits() {
        newGame(false);
        walkUntil(Phone.RIGHT, () -> scene("menuMode") == 11);
        Phone.sleep(200);
        assertEquals("the axe's page opens on pick-up", 3, save(0));
        select();
        for (int n = 0; n < 5 && !(Boolean) phone.get("GameScene", "secondSlot"); n++)
            tap(Phone.RIGHT);
        assertTrue("equipped", select());
        assertEquals("axe as weapon B", 1, save(63));
        assertEquals("sword stays weapon A", 0, save(24));
        assertEquals("axe in hand", 1, save(15));
        select();
        tap(Phone.SOFT_LEFT);
        Phone.waitFor("the game", () -> scene("menuMode") == 1, 2000);

        walkTo(96, 215);
        assertEquals("potion picked up", 1, save(47));
        toMap172(true);
        walkUntil(Phone.RIGHT, () -> hp() < 9);
        phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the pause menu's status page", () -> scene("menuMode") == 11 && scene("shopType") == 0, 2000);
        int hurt = hp();
        assertTrue("hurt by the brute: " + hurt, hurt < 9 && hurt > 0);

        cursorTo(1);
        select(); // use
        cursorTo(8);
        assertTrue("potion used", select());
        assertTrue("HP rises from " + hurt, hp() > hurt);
        assertEquals("potion gone", 0, save(47));
        select();

        cursorTo(2);
        select(); // upgrade
        cursorTo(1);
        assertTrue("upgraded", select());
        assertEquals("axe level 2", 1, save(32));
        select();
        tap(Phone.SOFT_LEFT);

        cursorTo(3);
        select();
        waitDialog(231);
        answer(true);
        closeDialog();
        byte[] slot = Phone.record("save", 1);
        assertEquals("saved axe level", 1, slot[8 + 32]);
        assertEquals("saved HP", hp(), slot[8 + 2]);
        assertEquals("saved weapon B", 1, slot[8 + 63]);

        cursorTo(4);
        select();
        waitDialog(232);
        answer(true);
        closeDialog();
        waitMode(1);
    }

    @Test
    public void aPotionIsUsedOnlyBelowFullHealthAndOnlyWhileOneIsLeft() {
        newGame(false);
        walkTo(96, 152);
        walkTo(96, 215);
        assertEquals("potion picked up", 1, save(47));
        tap(Phone.SOFT_LEFT);
        cursorTo(1);
        select();
        cursorTo(8);
        assertFalse("full HP: not used", select());
        assertEquals(1, save(47));
        assertEquals(9, hp());
        select();
        cursorTo(9);
        assertFalse("no gold item to use", select());
    }

    @Test
    public void portalLoadsMap172AtItsEntryAndItsDoorLeadsBackToTheEntryOn171() {
        newGame(false);
        toMap172(true);
        assertEquals("entry from 171", 48, x(), 6);
        assertEquals(144, y());
        assertEquals("facing right", 1, player("facing"));
        assertEquals("came from", 171, save(28));
        walkInto(Phone.LEFT, 171);
        assertEquals("entry from 172", 48, x(), 6);
        assertEquals(280, y());
    }

    @Test
    public void savePointAndSaveAnswerWriteTheSlotThatContinuesAfterARestart() {
        newGame(false);
        toMap172(true);
        walkTo(112, 152);
        assertTrue("save point noted", (scene("stateBits") & 0x10000) != 0);
        walkInto(Phone.LEFT, 171);
        assertEquals("leaving writes the save point's map", 172, Phone.record("save", 1)[8 + 25] & 255);

        walkTo(56, 215);
        walkTo(96, 215);
        tap(Phone.SOFT_LEFT);
        cursorTo(3);
        select();
        waitDialog(231);
        answer(true);
        closeDialog();
        byte[] slot = Arrays.copyOfRange(Phone.record("save", 1), 8, 8 + scene("recordSize"));
        assertEquals("the save answer writes the potion", 1, slot[47]);

        phone.stop();
        phone = Phone.start();
        playSlot0(false, 172);
        assertEquals("at 172's start point", 48, x());
        assertEquals(104, y());
        for (int i : new int[] {0, 1, 2, 3, 20, 21, 47})
            assertEquals("saved byte " + i, slot[i] & 255, save(i));
        int time = (slot[16] & 255) | (slot[17] & 255) << 8;
        assertTrue("play time goes on from " + time, saveInt(16) >= time && saveInt(16) < time + 4);
    }

    @Test
    public void aDamagedSaveRecordFailsItsChecksumAndItsSlotsReadAsEmpty() throws Exception {
        newGame(false);
        phone.stop();
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] rec = store.getRecord(1);
        rec[8 + 20] ^= 1;
        store.setRecord(1, rec, 0, rec.length);
        store.closeRecordStore();
        phone = Phone.start();
        toMenu(false);
        phone.press(Phone.FIRE);
        waitMode(4);
        assertEquals("the checksum rejects the record: the slots show empty", 0, state(11));
    }

    @Test
    public void deathPlaysTheDyingShowsTheGameOverDialogAndReloadsTheLastSave() {
        newGame(false);
        toMap172(true);
        walkUntil(Phone.RIGHT, () -> player("actionState") == 4);
        assertEquals("the save point passed on the way is written", 172, save(25));
        waitDialog(245);
        assertEquals(0, hp());
        closeDialog();
        waitPlay(172);
        assertEquals("reloaded at the saved map's start point", 48, x());
        assertEquals(104, y());
        assertEquals("HP refilled", 9, hp());
    }

    @Test
    public void timedMapCountsDownThenItsDialogOpensTheWayBack() {
        newGame(false);
        toMap172(true);
        walkInto(Phone.UP, 177);
        walkInto(Phone.RIGHT, 173);
        assertEquals("timed map", 10, scene("menuMode"));
        assertEquals("5 s", 5 * 16, scene("timerTotal"));
        walkUntil(Phone.LEFT, () -> x() < 40);
        Phone.sleep(300);
        assertTrue("countdown drawn", pixels(0, 50, 28, 130, 38) > 20);
        assertTrue("counting", scene("timerElapsed") > 0);
        assertEquals("the way back stays shut while the time runs", 173, map());
        waitDialog(277);
        closeDialog();
        waitPlay(177);
        assertEquals("entry from 173", 104, x());
        assertEquals(152, y());
    }

    @Test
    public void worldMapWalksSlowlyUntilAnEncounterClosesTheBordersAndLoadsItsMap() {
        newGame(false);
        toMap172(true);
        int y = y();
        phone.press(Phone.UP, 400);
        int fast = y - y();
        walkInto(Phone.UP, 177);
        assertEquals("world map", 12, scene("menuMode"));
        y = y();
        phone.press(Phone.DOWN, 400);
        int slow = y() - y;
        assertTrue("slow " + slow + " vs " + fast, slow > 0 && slow * 3 < fast * 2);
        for (int n = 0; n < 60 && scene("menuMode") == 12; n++)
            phone.press(n / 4 % 2 == 0 ? Phone.UP : Phone.DOWN, 300);
        assertEquals("encounter", 13, scene("menuMode"));
        assertTrue("encounter text", (scene("stateBits") & 0x40) != 0);
        Phone.waitFor("the borders to close", () -> scene("shakeY") > 50, 3000);
        waitPlay(147);
    }

    @Test
    public void startDialogWithACaptionThenTheCompanionFollowsThroughTheRain() {
        newGame(false);
        walkTo(56, TOWN_Y);
        talk(TOWNSMAN_X, TOWN_Y, 237);
        closeDialog();
        Phone.waitFor("the companion of quest step 1", () -> companion() != null, 3000);
        walkTo(TOWNSMAN_X, 230);
        Phone.waitFor("the companion to follow", () -> Math.abs(field(companion(), "y") / 256 - y()) < 32, 5000);
        walkTo(56, TOWN_Y);
        walkInto(Phone.LEFT, 172);
        waitDialog(238);
        assertEquals("caption a", 0, view("portraitIndex"));
        assertNull("no portrait image: the caption shows", phone.get("GameScene", "pageSprites[0]"));
        closeDialog();
        Phone.waitFor("the companion on 172", () -> companion() != null, 3000);
        assertEquals("rain", 4, scene("flags"));
        assertTrue("rain drawn", pixels(0xBBBBBB, 0, 0, 176, 208) > 20);
    }

    @Test
    public void theMapStartDialogPlaysOnlyOnTheFirstVisit() {
        newGame(false);
        toMap172(true);
        walkInto(Phone.LEFT, 171);
        walkInto(Phone.LEFT, 172);
        Phone.sleep(1000);
        assertFalse("no dialog the second time", inDialog());
    }

    @Test
    public void theLastQuestStepLeadsToTheEndingTheCreditsAndTheMainMenu() {
        newGame(false);
        walkTo(56, TOWN_Y);
        talk(TOWNSMAN_X, TOWN_Y, 237);
        closeDialog();
        toMap172(true);
        walkInto(Phone.UP, 177);
        walkInto(Phone.RIGHT, 173);
        waitDialog(277);
        closeDialog();
        assertEquals("the time-up ends quest step 1", 2, save(29));
        walkUntil(Phone.RIGHT, this::inDialog);
        waitDialog(252);
        closeDialog();
        waitMode(6);
        waitMode(2);
    }

    Player music() {
        return (Player) phone.get("RandomSource", "player");
    }

    /** Waits until page n plays, looping or once, and returns its player. */
    Player waitMusic(int n, boolean loop) {
        Phone.waitFor("page " + n, () -> scene("lastPage") == n && music() != null, 5000);
        assertEquals("loops", loop, phone.get("RandomSource", "loopFlag"));
        assertEquals("started", Player.STARTED, music().getState());
        return music();
    }

    @Test
    public void eachScreenAndMapStartsItsPageLoopingAndAFixedPageOnce() {
        waitMode(9);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitMode(0);
        Player menus = waitMusic(1, true);
        phone.press(Phone.FIRE);
        waitMode(11);
        phone.press(Phone.FIRE);
        waitMode(1);
        phone.press(Phone.FIRE);
        waitMode(2);
        assertSame("logos, title and menu loop on one page", menus, music());
        for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitMode(6);
        waitMusic(2, true);
        assertEquals("the menus' player stopped and closed", Player.CLOSED, menus.getState());
        phone.press(Phone.SOFT_LEFT);
        waitMode(2);
        waitMusic(1, true);
        phone.press(Phone.FIRE);
        waitMode(4);
        phone.press(Phone.FIRE);
        waitPlay(171);
        waitMusic(3, true);
        walkUntil(Phone.RIGHT, () -> scene("menuMode") == 11);
        waitMusic(0, false);
    }

    @Test
    public void hashAndTheOptionsTurnTheMusicOnAndOff() {
        toMenu(false);
        assertNull("muted", music());
        phone.press(35);
        Player on = waitMusic(1, true);
        phone.press(35);
        assertNull("# stops the music", music());
        assertEquals(Player.CLOSED, on.getState());
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitMode(10);
        phone.press(Phone.RIGHT);
        on = waitMusic(1, true);
        phone.press(Phone.RIGHT);
        assertNull("the option stops the music", music());
        assertEquals(Player.CLOSED, on.getState());
    }

    /** Calls hideNotify or showNotify on the game canvas, as the host does when another screen covers it. */
    void notify(String name) throws Exception {
        Object canvas = phone.get("GameScreen", "gameCanvas");
        canvas.getClass().getMethod(name).invoke(canvas);
    }

    /** Game loop frames in 600 ms. */
    int ticks() {
        Phone.sleep(300);
        int t = view("animTick");
        Phone.sleep(600);
        return view("animTick") - t;
    }

    @Test
    public void pauseAndHideStopTheLoopAndTheMusicShowResumesAndDestroyReleasesAll() throws Exception {
        newGame(true);
        Player map = waitMusic(3, true);
        phone.pause();
        assertEquals("pauseApp stops the loop", 0, ticks());
        assertNull("and the music", music());
        assertEquals(Player.CLOSED, map.getState());
        phone.resume();
        assertTrue("startApp resumes the loop", ticks() > 5);
        map = waitMusic(3, true);

        notify("hideNotify");
        assertEquals("hideNotify stops the loop", 0, ticks());
        assertNull("and the music", music());
        assertEquals(Player.CLOSED, map.getState());
        notify("showNotify");
        assertTrue("showNotify resumes the loop", ticks() > 5);
        map = waitMusic(3, true);

        phone.stop();
        assertTrue(phone.destroyed());
        assertTrue("loop ended", (Boolean) phone.get("GameScreen", "loopFinished"));
        assertNull("canvas released", phone.get("GameScreen", "gameCanvas"));
        assertNull("save buffers released", phone.get("GameScene", "saveData"));
        assertNull("music released", music());
        assertEquals(Player.CLOSED, map.getState());
    }
}
