// Start and menu jobs (M1-M12), each driven through the real MIDlet suite in a windowless phone.
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenusIT {
    static final int SOUND = 9, LOGO1 = 0, LOGO2 = 11, TITLE = 1, MENU = 2, HELP = 3, SLOTS = 4, DELETE = 5,
            ABOUT = 6, EXIT = 7, LOADING = 8, OPTIONS = 10, GAME = 12;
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

    /** Waits until screen m is built, painted once and takes keys. */
    void waitMode(int m) {
        Phone.waitFor("mode " + m, () -> phone.get("GameScreen", "gameCanvas") != null && mode() == m
                && (state(3) & 1) != 0 && (phone.getInt("GameScreen", "stateFlags") & 0x40) != 0, 10000);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) phone.press(key);
    }

    /** Sound off, logos skipped: the title. */
    void toTitle() {
        waitMode(SOUND);
        phone.press(Phone.FIRE);
        waitMode(LOGO1);
        phone.press(Phone.FIRE);
        waitMode(LOGO2);
        phone.press(Phone.FIRE);
        waitMode(TITLE);
    }

    /** The main menu with its cursor on the first item. */
    void toMainMenu() {
        toTitle();
        phone.press(Phone.FIRE);
        waitMode(MENU);
    }

    /** Main menu item (0 play .. 4 exit) chosen with the cursor; waits for its screen. */
    void open(int item, int screen) {
        press(Phone.DOWN, item);
        phone.press(Phone.FIRE);
        waitMode(screen);
    }

    void restart() {
        phone.stop();
        phone = Phone.start();
    }

    /** Starts a new game in an empty slot (written to the record store), then switches the phone off and on. */
    void newGameThenRestartAtSlots(int slot) {
        toMainMenu();
        open(0, SLOTS);
        press(Phone.DOWN, slot);
        phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> mode() >= GAME, 5000);
        restart();
        toMainMenu();
        open(0, SLOTS);
    }

    /** Byte i of save slot s in record 1 of store "save" (header of 8 bytes, then the slots). */
    byte slotByte(int s, int i) {
        return Phone.record("save", 1)[8 + s * phone.getInt("GameScene", "recordSize") + i];
    }

    /** The three slot rows of the slot screen, right of the cursor, as painted. */
    int[][] slotRows() {
        int x = (phone.getInt("GameView", "areaWidth") - phone.getInt("GameView", "layerData[4]")) / 2 + 20;
        Phone.sleep(200);
        BufferedImage img = phone.screen();
        int[][] rows = new int[3][];
        for (int s = 0; s < 3; s++)
            rows[s] = img.getRGB(x, state(17) + 24 * s, img.getWidth() - x, 22, null, 0, img.getWidth() - x);
        return rows;
    }

    /** Black (text outline) pixels from row y down to the bottom of the screen. */
    int ink(int y) {
        BufferedImage img = phone.screen();
        int n = 0;
        for (int r = y; r < img.getHeight(); r++)
            for (int c = 0; c < img.getWidth(); c++)
                if ((img.getRGB(c, r) & 0xFFFFFF) == 0) n++;
        return n;
    }

    @Test
    public void splashDecryptsAndDecodesTheGuardTableThenAsksForSound() {
        int[] decoded = { 13630, 61013, 52254, 61203, 60464, 51997, 41571, 5771, 1410, 61013, 51997, 10214, 64725, 29971,
                43404, 36319, 49734, 52254, 38604, 61013 };
        waitMode(SOUND);
        assertFalse("splash image missing: the MIDlet ended", phone.destroyed());
        assertArrayEquals(decoded, (int[]) phone.get("SplashCanvas", "stringTable"));
    }

    @Test
    public void soundPromptYesTurnsAudioOnThenShowsTheLogos() {
        waitMode(SOUND);
        assertEquals("NO is preselected", 0, state(18));
        phone.press(Phone.DOWN);
        assertEquals(1, state(18));
        phone.press(Phone.UP);
        assertEquals(0, state(18));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitMode(LOGO1);
        assertFalse("YES leaves audio muted", (Boolean) phone.get("RandomSource", "muted"));
    }

    @Test
    public void logosShowForTwoSecondsEachAndFireSkipsThem() {
        waitMode(SOUND);
        phone.press(Phone.FIRE);
        waitMode(LOGO1);
        long shown = System.currentTimeMillis();
        assertNotNull("logo banner", phone.get("GameScene", "bannerSprite"));
        waitMode(LOGO2);
        long ms = System.currentTimeMillis() - shown;
        assertTrue("first logo shown " + ms + " ms, 32 frames expected", ms > 1500 && ms < 4000);
        assertNotNull("logo banner", phone.get("GameScene", "bannerSprite"));
        long skip = System.currentTimeMillis();
        phone.press(Phone.FIRE);
        waitMode(TITLE);
        assertTrue("fire skips the second logo", System.currentTimeMillis() - skip < 1000);
    }

    @Test
    public void titleBlinksPressLineHashShowsVersionAndFireOpensMenu() {
        toTitle();
        int bottom = (phone.getInt("GameView", "tickBase") >> 1) + 64; // below the banner: gradient and text only
        boolean on = false, off = false;
        for (int i = 0; i < 12; i++, Phone.sleep(70)) {
            if (ink(bottom) > 0) on = true; else off = true;
        }
        assertTrue("press line blinks (on " + on + ", off " + off + ")", on && off);

        phone.press(35);
        assertTrue("# shows the version", (state(3) & 0x1000000) != 0);
        assertEquals("1.0.0", new String((char[]) phone.get("GameScene", "versionText")).trim());
        Phone.sleep(300);
        int version = ink(bottom);
        assertTrue("version line drawn", version > 0);
        Phone.sleep(500);
        assertEquals("version line stays while shown", version, ink(bottom));
        Phone.waitFor("the version to give way to the press line", () -> (state(3) & 0x1000000) == 0, 6000);

        phone.press(Phone.FIRE);
        waitMode(MENU);
    }

    @Test
    public void mainMenuCursorOpensEachScreenAndTickerScrolls() {
        toMainMenu();
        int tickerX = state(26);
        Phone.sleep(300);
        assertNotEquals("ticker scrolls", tickerX, state(26));
        phone.press(Phone.UP);
        assertEquals("cursor wraps to the last item", 4, state(18));
        phone.press(Phone.DOWN);
        assertEquals("cursor wraps to the first item", 0, state(18));
        int[] screens = { SLOTS, HELP, OPTIONS, ABOUT, EXIT };
        for (int item = 0; item < screens.length; item++) {
            press(Phone.DOWN, item);
            assertEquals(item, state(18));
            phone.press(Phone.FIRE);
            waitMode(screens[item]);
            phone.press(Phone.SOFT_LEFT);
            waitMode(MENU);
        }
    }

    @Test
    public void helpScrollsDownAndUpThenGoesBack() {
        toMainMenu();
        open(1, HELP);
        assertTrue("help body fits its page of " + (state(11) >> 16 & 255) + " rows: nothing to scroll",
                (state(3) & 0x40000) != 0);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals("scrolled down", 2, state(15));
        phone.press(Phone.UP);
        assertEquals("scrolled up", 1, state(15));
        phone.press(Phone.SOFT_LEFT);
        waitMode(MENU);
    }

    @Test
    public void optionsToggleMusicAndSoundAndFireStoresSoundAcrossRestarts() {
        for (int round = 0; round < 2; round++) {
            toMainMenu();
            open(2, OPTIONS);
            boolean muted = (Boolean) phone.get("RandomSource", "muted");
            phone.press(Phone.RIGHT);
            assertEquals("music toggled", !muted, phone.get("RandomSource", "muted"));
            int sound = phone.getInt("GameScene", "soundFlag");
            phone.press(Phone.DOWN);
            phone.press(Phone.LEFT);
            assertEquals("sound toggled", sound ^ 1, phone.getInt("GameScene", "soundFlag"));
            phone.press(Phone.FIRE);
            byte[] save = Phone.record("save", 1);
            assertNotNull("fire writes the save record", save);
            assertArrayEquals(new byte[] { 6, 12, 0, (byte) (sound ^ 1) }, Arrays.copyOf(save, 4));
            assertEquals("fire stays in the options", OPTIONS, mode());
            restart();
            waitMode(SOUND);
            assertEquals("sound option loaded after a restart", sound ^ 1, phone.getInt("GameScene", "soundFlag"));
        }
    }

    @Test
    public void aboutTurnsCreditPagesWithTheSuiteVersionThenReturns() {
        toMainMenu();
        open(3, ABOUT);
        String credits = new String((char[]) phone.get("GameView", "textChars"));
        assertTrue(credits, credits.contains("Version 1.0.0"));
        assertFalse("placeholder left: " + credits, credits.contains("~"));
        assertEquals("first page", 2, state(15));
        long shown = System.currentTimeMillis();
        Phone.waitFor("the second page", () -> state(15) == 6, 6000);
        long ms = System.currentTimeMillis() - shown;
        assertTrue("page shown " + ms + " ms, 48 frames expected", ms > 2000);
        waitMode(MENU);
    }

    @Test
    public void exitNoGoesBackYesEndsTheMidlet() {
        toMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        waitMode(EXIT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitMode(MENU);
        assertFalse(phone.destroyed());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        waitMode(EXIT);
        phone.press(Phone.FIRE);
        Phone.waitFor("notifyDestroyed", phone::destroyed, 5000);
    }

    @Test
    public void slotsShowEmptyThenTheStoredGameWhichAnEmptySlotStarted() {
        toMainMenu();
        open(0, SLOTS);
        assertEquals("no save yet", 0, state(11));
        int[][] rows = slotRows();
        assertArrayEquals("three empty slots look alike", rows[0], rows[1]);
        assertArrayEquals("three empty slots look alike", rows[0], rows[2]);
        phone.press('0');
        Phone.sleep(300);
        assertEquals("0 on an empty slot does nothing", SLOTS, mode());
        assertNull("0 on an empty slot writes nothing", Phone.record("save", 1));

        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("slot 1 used", 1, slotByte(1, 0) & 1);
        assertEquals("slot 0 empty", 0, slotByte(0, 0) & 1);
        assertEquals("slot 2 empty", 0, slotByte(2, 0) & 1);
        Phone.waitFor("the game", () -> mode() >= GAME, 5000);

        restart();
        toMainMenu();
        open(0, SLOTS);
        assertEquals("save found", 1, state(11));
        rows = slotRows();
        assertArrayEquals("slots 0 and 2 still empty", rows[0], rows[2]);
        assertFalse("slot 1 shows the stored game", Arrays.equals(rows[0], rows[1]));
    }

    @Test
    public void deleteSlotNoKeepsItYesErasesItFromTheRecordStore() {
        newGameThenRestartAtSlots(0);
        phone.press('0');
        waitMode(DELETE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitMode(SLOTS);
        assertEquals("no keeps the slot", 1, slotByte(0, 0) & 1);
        phone.press('0');
        waitMode(DELETE);
        phone.press(Phone.FIRE);
        waitMode(SLOTS);
        assertEquals("yes erases the slot", 0, slotByte(0, 0) & 1);
        int[][] rows = slotRows();
        assertArrayEquals("erased slot shows empty", rows[1], rows[0]);
    }

    @Test
    public void loadingAUsedSlotHandsOverToTheGame() {
        newGameThenRestartAtSlots(2);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> mode() >= GAME, 5000);
        assertEquals("through the loading screen", LOADING, phone.getInt("GameScreen", "previousMode"));
        assertEquals("continued slot", 2, phone.getInt("GameScene", "currentSlot"));
        assertEquals("on the saved map", slotByte(2, 25), phone.getInt("GameScene", "saveData[27]"));
    }
}
