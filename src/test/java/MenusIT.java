// Start and menu jobs (M1-M12), each driven through the real MIDlet suite in a windowless phone.
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * Reads game state through the inherited helpers (state, view, scene, slot, mode) and checks
 * painted pixels through Phone, so every assertion sees the game after real key presses and
 * frames.
 */
public class MenusIT extends GameDriver {
    /** Starts a new game in slot s (written to the record store), then switches the phone off and on. */
    void newGameThenRestartAtSlots(int s) {
        toSlots();
        // Playing in slot s writes the new game to the record store; restart then relaunches, so
        // the slot screen shows only what was stored.
        play(s, 171);
        restart();
        toSlots();
    }

    /** The three slot rows of the slot screen, right of the cursor, as painted. */
    int[][] slotRows() {
        // Rows start 20 pixels right of a block layerData[4] wide that is centred in the area, and
        // run to the area's right edge. Example: areaWidth 240 and layerData[4] 160 give x = 60
        // and w = 180.
        int x = (view("areaWidth") - view("layerData[4]")) / 2 + 20, w = view("areaWidth") - x;
        int[][] rows = new int[3][];
        // Each row is 22 pixels high, with rows 24 apart starting from the y in state(17); pixels
        // waits until two frames paint alike.
        for (int s = 0; s < 3; s++) rows[s] = phone.pixels(x, state(17) + 24 * s, w, 22);
        return rows;
    }

    /** The screen's rows from y down to its bottom, as painted. */
    int[] below(int y) {
        return phone.pixels(0, y, view("areaWidth"), view("areaHeight") - y);
    }

    /** Black (text outline) pixels in a part of the screen. */
    static int ink(int[] pixels) {
        // Alpha is masked off, so black counts whatever its alpha.
        return (int) Arrays.stream(pixels).filter(c -> (c & 0xFFFFFF) == 0).count();
    }

    @Test
    public void splashDecryptsAndDecodesTheGuardTableThenAsksForSound() {
        // Expected contents of SplashCanvas.stringTable, compared as a whole.
        int[] decoded = { 13630, 61013, 52254, 61203, 60464, 51997, 41571, 5771, 1410, 61013, 51997, 10214, 64725, 29971,
                43404, 36319, 49734, 52254, 38604, 61013 };
        assertNull("on the splash", phone.get("GameScreen", "gameCanvas"));
        phone.pause(); // the host pauses and resumes the MIDlet before the splash has ended
        phone.resume();
        waitMode(SOUND);
        assertFalse("splash image missing: the MIDlet ended", phone.destroyed());
        assertArrayEquals(decoded, (int[]) phone.get("SplashCanvas", "stringTable"));
        // Phone.stop below fails if destroyApp has not returned within a minute or the MIDlet's
        // threads keep running.
        restart();
        phone.stop(); // the host ends the MIDlet before the splash has ended
    }

    @Test
    public void soundPromptYesTurnsAudioOnThenShowsTheLogos() {
        waitMode(SOUND);
        // state(18) holds the prompt cursor; the presses check that DOWN and UP each move it by
        // one.
        assertEquals("NO is preselected", 0, state(18));
        phone.press(DOWN);
        assertEquals(1, state(18));
        phone.press(UP);
        assertEquals(0, state(18));
        // Leaves the cursor on item 1, which FIRE then chooses; the muted check below shows it is
        // YES.
        phone.press(DOWN);
        phone.press(FIRE);
        waitMode(LOGO1);
        assertFalse("YES leaves audio muted", (Boolean) phone.get("RandomSource", "muted"));
    }

    @Test
    public void logosShowFor32FramesEachAndFireSkipsThem() {
        waitMode(SOUND);
        phone.press(FIRE);
        waitMode(LOGO1);
        // state(7) is read as the logo's remaining frames.
        int left = state(7);
        long shown = phone.frame();
        assertNotNull("logo banner", phone.get("GameScene", "bannerSprite"));
        // Accepts 27 to 32, since a few frames can run between reaching LOGO1 and this read.
        assertTrue("logo timer of 32 frames: " + left, left > 26 && left <= 32);
        waitMode(LOGO2);
        long frames = phone.frame() - shown;
        // The frames until LOGO2 must match the remaining timer, allowing one frame early and
        // three late. Example: left = 30 accepts 29 to 33.
        assertTrue("first logo shown " + frames + " more frames, " + left + " left on its timer", frames >= left - 1 && frames <= left + 3);
        assertNotNull("logo banner", phone.get("GameScene", "bannerSprite"));
        long skip = phone.frame();
        phone.press(FIRE);
        waitMode(TITLE);
        // Fewer than 10 frames from FIRE to the title shows the second logo's timer was not waited
        // out.
        assertTrue("fire skips the second logo", phone.frame() - skip < 10);
    }

    @Test
    public void titleBlinksPressLineHashShowsVersionAndFireOpensMenu() {
        toTitle(false);
        // Example: screenHeight 320 gives bottom = 224.
        int bottom = (view("screenHeight") >> 1) + 64; // below the banner: gradient and text only
        int[] pressLine = null, blank = null;
        // Samples up to 24 frames, stopping once a strip with ink and a strip without have both
        // been seen.
        for (int i = 0; i < 24 && (pressLine == null || blank == null); i++, phone.frames(1)) {
            int[] now = below(bottom);
            if (ink(now) > 0) pressLine = now; else blank = now;
        }
        assertTrue("press line blinks (on " + (pressLine != null) + ", off " + (blank != null) + ")", pressLine != null && blank != null);

        // Key code 35 is '#'.
        phone.press(35);
        assertTrue("# shows the version", (state(3) & 0x1000000) != 0);
        int[] version = below(bottom);
        assertTrue("version line drawn", ink(version) > 0);
        assertFalse("the version line replaced the press line", Arrays.equals(pressLine, version));
        // While bit 0x1000000 of state(3) stays set, the strip must not change from frame to
        // frame.
        for (int i = 0; i < 8; i++) {
            phone.frames(1);
            if ((state(3) & 0x1000000) != 0) assertArrayEquals("version line stays while shown", version, below(bottom));
        }
        Phone.waitFor("the version to give way to the press line", () -> (state(3) & 0x1000000) == 0);

        phone.press(FIRE);
        waitMode(MENU);
    }

    @Test
    public void mainMenuCursorWrapsAndTickerScrolls() {
        toMenu(false);
        // state(26) is read as the ticker's x; five frames must move it.
        int tickerX = state(26);
        phone.frames(5);
        assertNotEquals("ticker scrolls", tickerX, state(26));
        phone.press(UP);
        // Five items: UP from 0 wraps to 4, and DOWN from 4 wraps back to 0.
        assertEquals("cursor wraps to the last item", 4, state(18));
        phone.press(DOWN);
        assertEquals("cursor wraps to the first item", 0, state(18));
        open(3, ABOUT);
        phone.press(Phone.SOFT_LEFT);
        waitMode(MENU);
    }

    @Test
    public void helpScrollsDownAndUpThenGoesBack() {
        toMenu(false);
        open(1, HELP);
        // Checks bit 0x40000 of state(3); the message shows bits 16-23 of state(11) as the page's
        // row count.
        assertTrue("help body fits its page of " + (state(11) >> 16 & 255) + " rows: nothing to scroll",
                (state(3) & 0x40000) != 0);
        phone.press(DOWN);
        phone.press(DOWN);
        // state(15) is read as the scroll row: two DOWNs give 2, and one UP gives 1.
        assertEquals("scrolled down", 2, state(15));
        phone.press(UP);
        assertEquals("scrolled up", 1, state(15));
        // Key code 42 is '*'.
        phone.press(42);
        waitMode(MENU);
    }

    @Test
    public void optionsToggleMusicAndSoundAndFireStoresSoundAcrossRestarts() {
        toMenu(false);
        open(2, OPTIONS);
        // Read first, so each toggle is checked against the starting value.
        boolean muted = (Boolean) phone.get("RandomSource", "muted");
        phone.press(RIGHT);
        assertEquals("music toggled", !muted, phone.get("RandomSource", "muted"));
        int sound = scene("soundFlag");
        // DOWN moves to the sound row, where LEFT flips soundFlag between 0 and 1.
        phone.press(DOWN);
        phone.press(LEFT);
        assertEquals("sound toggled", sound ^ 1, scene("soundFlag"));
        phone.press(FIRE);
        byte[] save = Phone.record("save", 1);
        assertNotNull("fire writes the save record", save);
        // Only the first four bytes are checked: 6, 12, 0, then the new sound flag.
        assertArrayEquals(new byte[] { 6, 12, 0, (byte) (sound ^ 1) }, Arrays.copyOf(save, 4));
        assertEquals("fire stays in the options", OPTIONS, mode());
        restart();
        waitMode(SOUND);
        // Seen already at the sound prompt after the relaunch, so it came back from the save
        // record.
        assertEquals("sound option loaded after a restart", sound ^ 1, scene("soundFlag"));
    }

    @Test
    public void aboutTurnsCreditPagesWithTheSuiteVersionThenReturns() {
        toMenu(false);
        open(3, ABOUT);
        // The credits text as the view holds it must contain the suite version and no '~'.
        String credits = new String((char[]) phone.get("GameView", "textChars"));
        assertTrue(credits, credits.contains("Version 1.0.0"));
        assertFalse("placeholder left: " + credits, credits.contains("~"));
        assertEquals("first page", 2, state(15));
        long shown = phone.frame();
        // state(15) goes from 2 to 6 for the second page, and more than 40 frames must pass first.
        Phone.waitFor("the second page", () -> state(15) == 6);
        assertTrue("page shown " + (phone.frame() - shown) + " frames, 48 expected", phone.frame() - shown > 40);
        waitMode(MENU);
    }

    @Test
    public void exitNoGoesBackYesEndsTheMidlet() {
        toMenu(false);
        // UP from the first item wraps to the last one, the exit entry.
        phone.press(UP);
        phone.press(FIRE);
        waitMode(EXIT);
        // DOWN and FIRE choose the second answer and return to the menu; later, FIRE on the first
        // answer ends the MIDlet.
        phone.press(DOWN);
        phone.press(FIRE);
        waitMode(MENU);
        assertFalse(phone.destroyed());
        phone.press(UP);
        phone.press(FIRE);
        waitMode(EXIT);
        phone.press(FIRE);
        Phone.waitFor("notifyDestroyed", phone::destroyed);
    }

    @Test
    public void slotsShowEmptyThenTheStoredGameWhichAnEmptySlotStarted() {
        toSlots();
        // state(11) is read as whether a save exists: 0 before any game.
        assertEquals("no save yet", 0, state(11));
        int[][] rows = slotRows();
        assertArrayEquals("three empty slots look alike", rows[0], rows[1]);
        assertArrayEquals("three empty slots look alike", rows[0], rows[2]);
        // '0' on empty slot 0 must neither change the mode nor create record 1.
        phone.press('0');
        phone.frames(5);
        assertEquals("0 on an empty slot does nothing", SLOTS, mode());
        assertNull("0 on an empty slot writes nothing", Phone.record("save", 1));

        phone.press(DOWN);
        // FIRE on empty slot 1 starts a game there; bit 0 of slot(n)[0] marks a used slot.
        phone.press(FIRE);
        assertEquals("slot 1 used", 1, slot(1)[0] & 1);
        assertEquals("slot 0 empty", 0, slot(0)[0] & 1);
        assertEquals("slot 2 empty", 0, slot(2)[0] & 1);
        waitPlay(171);

        restart();
        toSlots();
        // After the relaunch state(11) is 1, and only row 1 paints differently.
        assertEquals("save found", 1, state(11));
        rows = slotRows();
        assertArrayEquals("slots 0 and 2 still empty", rows[0], rows[2]);
        assertFalse("slot 1 shows the stored game", Arrays.equals(rows[0], rows[1]));
    }

    @Test
    public void deleteSlotNoKeepsItYesErasesItFromTheRecordStore() {
        newGameThenRestartAtSlots(0);
        // '0' opens the delete prompt: DOWN then FIRE keeps the slot, and FIRE alone erases it.
        phone.press('0');
        waitMode(DELETE);
        phone.press(DOWN);
        phone.press(FIRE);
        waitMode(SLOTS);
        assertEquals("no keeps the slot", 1, slot(0)[0] & 1);
        phone.press('0');
        waitMode(DELETE);
        phone.press(FIRE);
        waitMode(SLOTS);
        assertEquals("yes erases the slot", 0, slot(0)[0] & 1);
        int[][] rows = slotRows();
        // Erased slot 0 must paint like slot 1, which was never used.
        assertArrayEquals("erased slot shows empty", rows[1], rows[0]);
    }

    @Test
    public void loadingAUsedSlotHandsOverToTheGame() {
        newGameThenRestartAtSlots(2);
        // Two DOWNs move the cursor from slot 0 to slot 2.
        phone.press(DOWN);
        phone.press(DOWN);
        phone.press(FIRE);
        Phone.waitFor("the game", () -> mode() >= GAME);
        // previousMode shows the LOADING screen came in between.
        assertEquals("through the loading screen", LOADING, phone.getInt("GameScreen", "previousMode"));
        assertEquals("continued slot", 2, scene("currentSlot"));
        // Byte 25 of the slot's data, read unsigned, gives the map to expect.
        assertEquals("on the saved map", slot(2)[25] & 255, map());
    }
}
