// Play jobs P6-P14 and host calls H1-H2, each driven through the real MIDlet suite in a windowless phone.
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Extends GameDriver; the tests use its constants (TOWN_Y, TOWNSMAN_X, SELLER_X) and its helpers
 * talk, answer, select, cursorTo and waitDialog to drive dialogs and menus.
 */
public class StoryIT extends GameDriver {
    Object companion() {
        // Returns the first enemy-kind unit of type COMPANION, or null when none is in play;
        // callers poll for a non-null result.
        return units(ENEMY, COMPANION).stream().findFirst().orElse(null);
    }

    /** Whether, within ten frames, a frame shows more than 20 pixels of colour rgb in [x0, x1) x [y0, y1). */
    boolean shows(int rgb, int x0, int y0, int x1, int y1) {
        // phone.frames(10, ...) tests each of up to ten frames; a frame passes with 21 or more
        // exact RGB matches, counted after masking alpha.
        return phone.frames(10, () -> {
            BufferedImage img = phone.screen();
            int n = 0;
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++)
                    if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
            return n > 20;
        });
    }

    /** From map 171's start: down to the corner, through its door to map 172, whose start dialog shows once. */
    void toMap172(boolean firstVisit) {
        // Goes down to TOWN_Y first, so the walk left reaches the door to 172.
        walk(56, TOWN_Y);
        walkInto(LEFT, 172);
        // Dialog 238 opens only on the first visit, so later calls pass false.
        if (firstVisit) {
            waitDialog(238);
            closeDialog();
        }
        waitPlay(172);
    }

    /** Picks up the axe right of the start, which opens the inventory, and closes it. */
    void takeTheAxe() {
        // Walks right until the axe pickup switches menuMode to SHOP.
        walkUntil(RIGHT, () -> scene("menuMode") == SHOP);
        tap(Phone.SOFT_LEFT);
        tap(Phone.SOFT_LEFT);
        Phone.waitFor("the game", () -> scene("menuMode") == PLAYING);
    }

    @Test
    public void talkTurnsPortraitPagesAdvancesTheQuestAndItsShopBuysSellsAndUpgrades() {
        newGame();
        // Takes the axe first, so the upgrade step below has an axe to upgrade.
        takeTheAxe();
        walk(56, TOWN_Y);
        talk(TOWNSMAN_X, TOWN_Y, 237);
        assertEquals("portrait b", 1, view("portraitIndex"));
        assertNotNull("portrait image loaded", phone.get("GameScene", "pageSprites[1]"));
        assertEquals("two pages", 2, view("totalSteps"));
        nextPage();
        // Quest step byte 29 is still 0 while the dialog is open; it changes only when the dialog
        // closes.
        assertEquals("quest step while talking", 0, save(29));
        closeDialog();
        assertEquals("the talk's end advances the quest step", 1, save(29));

        talk(TOWNSMAN_X, TOWN_Y, 217);
        answer(true);
        closeDialog();
        assertEquals("yes opens the shop", SHOP, scene("menuMode"));
        assertEquals("shop type 1", 1, scene("shopType"));
        // The first select opens the buy list; cursorTo(8) then points at the potion.
        select(); // buy: the item list
        cursorTo(8);
        assertEquals("buys a potion", DONE, select());
        // 100 - 10 = 90.
        assertEquals("price 10 x factor 1 paid", 90, money());
        assertEquals("potion added", 1, save(47));
        // select dismisses the result, and soft-left returns to the shop's top menu.
        select();
        tap(Phone.SOFT_LEFT);
        cursorTo(1);
        select(); // sell
        cursorTo(8);
        assertEquals("sells the potion", DONE, select());
        // 90 + 5, half the price of 10.
        assertEquals("half the price back", 95, money());
        assertEquals("potion sold", 0, save(47));
        select();
        tap(Phone.SOFT_LEFT);
        cursorTo(2);
        select(); // upgrade
        cursorTo(1);
        assertEquals("upgrades the axe", DONE, select());
        assertEquals("axe level 2", 1, save(32));
        // 95 - 10 = 85.
        assertEquals("price 10 paid", 85, money());
        select();
        tap(Phone.SOFT_LEFT);
        cursorTo(3);
        select(); // close
        Phone.waitFor("the shop to close", () -> scene("menuMode") == PLAYING);
    }

    @Test
    public void aTalkZoneBelowTheLayoutTableOpensItsDialog() {
        newGame();
        // Sets the pending value directly instead of walking into the zone; dialog 208 must then
        // open.
        phone.set("GameScene", "pendingLevel", 206 + 2); // fire in talk zone 2
        waitDialog(208);
        closeDialog();
    }

    @Test
    public void paymentNeedsTheAnswersToSumUpAndStopsAtTheLimit() {
        newGame();
        // Picks up one potion, so save byte 47 is 1 before the talks.
        walk(96, 215); // a potion
        walk(56, TOWN_Y);
        talk(SELLER_X, TOWN_Y, 218);
        answer(false);
        closeDialog();
        // Answering no leaves money at 100.
        assertEquals("no weighs 2, not the sum 1: nothing paid", 100, money());
        // Both passes answer yes. On the first, at 1 potion, 5 is paid (95) and potions become 2;
        // on the second, at 2 potions, nothing is paid, so money stays 95 and potions stay 2.
        for (int potions = 2; potions <= 3; potions++) {
            talk(SELLER_X, TOWN_Y, 218);
            answer(true);
            closeDialog();
            assertEquals("yes pays 5 while fewer than 2 potions", 95, money());
            assertEquals(2, save(47));
        }
    }

    @Test
    public void pauseMenuShowsStatusEquipsUsesSavesAndQuits() {
        newGame();
        walkUntil(RIGHT, () -> scene("menuMode") == SHOP);
        select();
        // At most five right taps, until GameScene.secondSlot is true.
        for (int n = 0; n < 5 && !(Boolean) phone.get("GameScene", "secondSlot"); n++) tap(RIGHT);
        assertEquals("equipped", DONE, select());
        assertEquals("axe as weapon B", 1, save(63));
        assertEquals("sword stays weapon A", 0, save(24));
        assertEquals("axe in hand", 1, save(15));
        select();
        tap(Phone.SOFT_LEFT);
        Phone.waitFor("the game", () -> scene("menuMode") == PLAYING);

        walk(96, 215); // a potion
        toMap172(true);
        walkUntil(RIGHT, () -> hp() < 9);
        // Key code 42, the '*' key, opens the pause menu.
        phone.press(42);
        Phone.waitFor("the pause menu's status page", () -> scene("menuMode") == SHOP && scene("shopType") == 0);
        int hurt = hp();
        // Hurt, but not dead, before the potion is used.
        assertTrue("hurt by the brute: " + hurt, hurt < 9 && hurt > 0);

        cursorTo(1);
        select(); // use
        cursorTo(8);
        assertEquals("potion used", DONE, select());
        assertTrue("HP rises from " + hurt, hp() > hurt);
        assertEquals("potion gone", 0, save(47));
        select();

        cursorTo(2);
        select();
        waitDialog(231);
        answer(true);
        closeDialog();
        // The slot bytes read after saving must match the live HP and weapon B.
        byte[] slot = slot(0);
        assertEquals("saved HP", hp(), slot[2]);
        assertEquals("saved weapon B", 1, slot[63]);

        // Quit, confirmed in dialog 232, returns to the title.
        cursorTo(3);
        select();
        waitDialog(232);
        answer(true);
        closeDialog();
        waitMode(TITLE);
    }

    @Test
    public void aPotionIsUsedOnlyBelowFullHealthAndOnlyWhileOneIsLeft() {
        newGame();
        walk(96, 152);
        walk(96, 215);
        // Soft-left opens the menu; the use list is at cursor 1.
        tap(Phone.SOFT_LEFT);
        cursorTo(1);
        select();
        cursorTo(8);
        // At full HP the potion is refused and the count stays 1.
        assertEquals("full HP: not possible", REFUSED, select());
        assertEquals(1, save(47));
        select();
        cursorTo(9);
        assertEquals("no gold item to use", REFUSED, select());
    }

    @Test
    public void aDropsSetIsLoadedOnAMapWithoutObjects() {
        newGame();
        toMap172(true); // a killed enemy's drop spawns without loading its set (GameScene.spawnTrack)
        byte[] drops = (byte[]) phone.get("GameScene", "itemData");
        for (byte t : drops)
            if (t != -1) assertNotEquals("set of drop type " + t + " loaded", -1, scene("soundIds[" + scene("objectTable[" + 5 * t + "]") + "]"));
    }

    @Test
    public void portalLoadsMap172AtItsEntryAndItsDoorLeadsBackToTheEntryOn171() {
        newGame();
        toMap172(true);
        // The double overload with delta 6: x must be within 48 ± 6.
        assertEquals("entry from 171", 48, px(), 6);
        assertEquals(144, py());
        assertEquals("facing right", 1, field(player(), "facing"));
        assertEquals("came from", 171, save(28));
        walkInto(LEFT, 171);
        assertEquals("entry from 172", 48, px(), 6);
        assertEquals(280, py());
    }

    @Test
    public void savePointAndSaveAnswerWriteTheSlotThatContinuesAfterARestart() {
        newGame();
        toMap172(true);
        walk(112, 152);
        assertTrue("save point noted", (scene("stateBits") & 0x10000) != 0);
        walkInto(LEFT, 171);
        // The byte is masked with & 255 because 172 stored as a signed byte reads -84.
        assertEquals("leaving writes the save point's map", 172, slot(0)[25] & 255);

        walk(56, 215);
        walk(96, 215);
        tap(Phone.SOFT_LEFT);
        cursorTo(2);
        select();
        waitDialog(231);
        answer(true);
        closeDialog();
        // Copied before the restart, so the continued game can be compared with it.
        byte[] slot = slot(0);
        assertEquals("the save answer writes the potion", 1, slot[47]);

        restart();
        toSlots();
        play(0, 172);
        // Continuing puts the player at 172's start point, not at its entry from 171.
        assertEquals("at 172's start point", 48, px());
        assertEquals(104, py());
        // Each byte is compared unsigned.
        for (int i : new int[] {0, 1, 2, 3, 20, 21, 47})
            assertEquals("saved byte " + i, slot[i] & 255, save(i));
        // Two bytes, little-endian: for example 0x2C and 0x01 give 300.
        int time = (slot[16] & 255) | (slot[17] & 255) << 8;
        // The time read back must be at least the saved time and less than 4 above it.
        assertTrue("play time goes on from " + time, le(16, 4) >= time && le(16, 4) < time + 4);
    }

    @Test
    public void aDamagedSaveRecordFailsItsChecksumAndItsSlotsReadAsEmpty() throws Exception {
        newGame();
        // The phone is stopped before the test reopens the record store itself.
        phone.stop();
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] rec = store.getRecord(1);
        // Flips one bit of record byte 28, which is 8 + 20.
        rec[8 + 20] ^= 1;
        store.setRecord(1, rec, 0, rec.length);
        store.closeRecordStore();
        // A fresh phone, so the suite reads the damaged record from the start.
        phone = Phone.start();
        toSlots();
        assertEquals("the checksum rejects the record: the slots show empty", 0, state(11));
    }

    @Test
    public void deathPlaysTheDyingShowsTheGameOverDialogAndReloadsTheLastSave() {
        newGame();
        toMap172(true);
        walkUntil(RIGHT, () -> field(player(), "actionState") == 4);
        // Dying occurs on the walk right, after the save point has been passed.
        assertEquals("the save point passed on the way is written", 172, save(25));
        waitDialog(245);
        assertEquals(0, hp());
        closeDialog();
        waitPlay(172);
        // The reload puts the player at the start point, not at the entry.
        assertEquals("reloaded at the saved map's start point", 48, px());
        assertEquals(104, py());
        assertEquals("HP refilled", 9, hp());
    }

    @Test
    public void timedMapCountsDownThenItsDialogOpensTheWayBack() {
        newGame();
        toMap172(true);
        walkInto(UP, 177);
        walkInto(RIGHT, 173);
        assertEquals("timed map", TIMED, scene("menuMode"));
        // Counts 16 per second: 5 s is 80.
        assertEquals("5 s", 5 * 16, scene("timerTotal"));
        walkUntil(LEFT, () -> px() < 40);
        // Looks for black pixels in x 50..130, y 28..38.
        assertTrue("countdown drawn", shows(0, 50, 28, 130, 38));
        assertTrue("counting", scene("timerElapsed") > 0);
        assertEquals("the way back stays shut while the time runs", 173, map());
        waitDialog(277);
        closeDialog();
        waitPlay(177);
        assertEquals("entry from 173", 104, px());
        assertEquals(152, py());
    }

    @Test
    public void worldMapWalksSlowlyUntilAnEncounterClosesTheBordersAndLoadsItsMap() {
        newGame();
        toMap172(true);
        int y = py();
        phone.hold(UP, 6);
        int fast = y - py();
        walkInto(UP, 177);
        assertEquals("world map", WORLD, scene("menuMode"));
        y = py();
        phone.hold(DOWN, 6);
        int slow = py() - y;
        // slow * 3 < fast * 2 means under two thirds: fast 30 allows slow at most 19.
        assertTrue("slow " + slow + " vs " + fast + " in 6 frames", slow > 0 && slow * 3 < fast * 2);
        // At most 60 holds of up to 5 frames each, switching between up and down every 4 holds,
        // until menuMode leaves WORLD.
        for (int n = 0; n < 60 && scene("menuMode") == WORLD; n++)
            phone.holdUntil(n / 4 % 2 == 0 ? UP : DOWN, () -> scene("menuMode") != WORLD, 5);
        assertEquals("encounter", ENCOUNTER, scene("menuMode"));
        assertTrue("encounter text", (scene("stateBits") & 0x40) != 0);
        // Waits for the border inset to pass 50 before the encounter map 147 loads.
        Phone.waitFor("the borders to close", () -> scene("borderInsetY") > 50);
        waitPlay(147);
    }

    @Test
    public void startDialogWithACaptionThenTheCompanionFollowsThroughTheRain() {
        newGame();
        walk(56, TOWN_Y);
        talk(TOWNSMAN_X, TOWN_Y, 237);
        closeDialog();
        Phone.waitFor("the companion of quest step 1", () -> companion() != null);
        walk(TOWNSMAN_X, 230);
        // The companion's y >> 8 is compared with the player's y and must be within 32 px.
        Phone.waitFor("the companion to follow", () -> Math.abs((field(companion(), "y") >> 8) - py()) < 32);
        walk(56, TOWN_Y);
        walkInto(LEFT, 172);
        waitDialog(238);
        assertEquals("caption a", 0, view("portraitIndex"));
        assertNull("no portrait image: the caption shows", phone.get("GameScene", "pageSprites[0]"));
        closeDialog();
        Phone.waitFor("the companion on 172", () -> companion() != null);
        assertEquals("rain", 4, scene("flags"));
        // Looks for rain-grey pixels anywhere in 176 × 208.
        assertTrue("rain drawn", shows(0xBBBBBB, 0, 0, 176, 208));
    }

    @Test
    public void theMapStartDialogPlaysOnlyOnTheFirstVisit() {
        newGame();
        toMap172(true);
        walkInto(LEFT, 171);
        walkInto(LEFT, 172);
        // Checks 16 frames; no dialog may open in any of them.
        assertFalse("no dialog the second time", phone.frames(16, this::inDialog));
    }

    @Test
    public void theLastQuestStepLeadsToTheEndingTheCreditsAndTheMainMenu() {
        newGame();
        walk(56, TOWN_Y);
        talk(TOWNSMAN_X, TOWN_Y, 237);
        closeDialog();
        toMap172(true);
        walkInto(UP, 177);
        walkInto(RIGHT, 173);
        waitDialog(277);
        closeDialog();
        assertEquals("the time-up ends quest step 1", 2, save(29));
        // Walking right ends when a dialog opens, which must be 252.
        walkUntil(RIGHT, this::inDialog);
        waitDialog(252);
        closeDialog();
        // The credits screen comes first, then the main menu.
        waitMode(ABOUT);
        waitMode(MENU);
    }

    Player music() {
        return (Player) phone.get("RandomSource", "player");
    }

    /** Waits until page n plays, looping or once, and returns its player. */
    Player waitMusic(int n, boolean loop) {
        // Waits for both the page number and a player to be present, since they may be set in
        // different frames.
        Phone.waitFor("page " + n, () -> scene("lastPage") == n && music() != null);
        assertEquals("loops", loop, phone.get("RandomSource", "loopMusic"));
        assertEquals("started", Player.STARTED, music().getState());
        return music();
    }

    @Test
    public void eachScreenAndMapStartsItsPageLoopingAndAFixedPageOnce() {
        // DOWN then FIRE leaves the sound screen, and page 1 must then loop.
        waitMode(SOUND);
        phone.press(DOWN);
        phone.press(FIRE);
        waitMode(LOGO1);
        Player menus = waitMusic(1, true);
        phone.press(FIRE);
        waitMode(LOGO2);
        phone.press(FIRE);
        waitMode(TITLE);
        phone.press(FIRE);
        waitMode(MENU);
        // assertSame: the logo, title and menu screens keep one player object.
        assertSame("logos, title and menu loop on one page", menus, music());
        open(3, ABOUT);
        waitMusic(2, true);
        assertEquals("the menus' player stopped and closed", Player.CLOSED, menus.getState());
        phone.press(Phone.SOFT_LEFT);
        waitMode(MENU);
        waitMusic(1, true);
        open(0, SLOTS);
        play(0, 171);
        // Page 3 loops on map 171.
        waitMusic(3, true);
        walkUntil(RIGHT, () -> scene("menuMode") == SHOP);
        // The inventory opening plays page 0 once.
        waitMusic(0, false);
    }

    @Test
    public void hashTurnsTheMusicOnAndOff() {
        // With toMenu(false) no player exists, so music() is null.
        toMenu(false);
        assertNull("muted", music());
        // Key code 35 is '#'; pressing it again closes the player.
        phone.press(35);
        Player on = waitMusic(1, true);
        phone.press(35);
        assertNull("# stops the music", music());
        assertEquals(Player.CLOSED, on.getState());
    }

    @Test
    public void pauseStopsTheLoopAndTheMusicHidePausesTheLoopShowResumesAndDestroyReleasesAll() throws Exception {
        toMenu(true);
        open(0, SLOTS);
        play(0, 171);
        Player map = waitMusic(3, true);
        // Pausing must stop the loop and close the map's player.
        phone.pause();
        assertTrue("pauseApp stops the loop", loopStopped());
        assertNull("and the music", music());
        assertEquals(Player.CLOSED, map.getState());
        phone.resume();
        // Five frames of waiting before page 3 must be playing again.
        phone.frames(5);
        map = waitMusic(3, true);

        // hideNotify stops the loop, and showNotify then lets five frames run.
        notify("hideNotify");
        assertTrue("hideNotify stops the loop", loopStopped());
        notify("showNotify");
        phone.frames(5);

        // Stopping the phone destroys the MIDlet, which must end the loop and null the canvas, the
        // save buffer and the player.
        phone.stop();
        assertTrue(phone.destroyed());
        assertTrue("loop ended", (Boolean) phone.get("GameScreen", "loopFinished"));
        assertNull("canvas released", phone.get("GameScreen", "gameCanvas"));
        assertNull("save buffers released", phone.get("GameScene", "saveData"));
        assertNull("music released", music());
        assertEquals(Player.CLOSED, map.getState());
    }
}
