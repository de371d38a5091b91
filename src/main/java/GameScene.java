/*
 * Static state for a Java ME game: menu scenes built from the sceneData table (initLevel,
 * buildLevel, updateLevel, paintLevel, onKey, releaseLevel), the in-map loop (initStatus,
 * loadStep, updateGame, paintGame, onGameKey), a shop screen, dialogs, floating effects, particles
 * and a save store of three slots. Nearly all state sits in public static fields shared with
 * GameView, GameScreen and RandomSource, and the packed words sceneState[3], stateBits, shopCursor
 * and shopFlags carry most of the control flow between methods. Each method first compares one
 * guard field with an entry of SplashCanvas.stringTable and returns at once, with false, 0 or
 * nothing, when they differ. Save bytes live in saveBuffer as an 8-byte header followed by three
 * records of recordSize bytes, while saveData holds the working copy of the record in play.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene {
	/**
	 * Music page waiting to be started, -1 for none; queueMusic sets it together with bit 1 of
	 * pageFlags and playQueuedMusic consumes both.
	 */
	public static int pendingPage = -1;
	/**
	 * Page most recently started; while RandomSource.loopMusic is set, a request for this same
	 * page is held back instead of restarting it.
	 */
	private static int lastPage = -1;
	private static int pageFlags = 0;

	public static ImageSet overlaySprite;
	public static ImageSet bannerSprite;
	/**
	 * Banner wave speed used by paintLevel; initLevel starts it at 2048 and each painted frame
	 * subtracts 32, wrapping to 256 once it drops below 1.
	 */
	public static int scrollStep;
	/**
	 * Control block of the current menu scene (33 ints). [3] is the flag word, [0] and [1] the
	 * accept and back target modes, [4] key options, [18] the selected row, [14] the row or line
	 * count, [15] the scroll line, [16] and [17] the menu x and top y, [25] the music page, [26]
	 * to [29] the bottom ticker and [32] the font slot.
	 */
	public static int[] sceneState;
	/**
	 * Menu entries; in mode 2 each short holds the target mode in its high byte and a text id in
	 * its low byte, in mode 10 it holds a plain text id.
	 */
	public static short[] menuItems;
	public static int selectedSlot;
	/**
	 * Zero-terminated copy of the version string, parsed into versionLines so drawWrappedText can
	 * print it as text index 0.
	 */
	public static char[] versionText;
	public static int[] versionLines;

	public static int[] unitStats;
	public static int[] objectFlags;
	public static short[] frameTable;
	public static short[] glyphMap;
	public static byte[] dirOrders;
	public static short[] unitTable;
	public static short[] objectTable;
	public static byte[] itemData;
	public static short[] commandTable;
	public static short[] eventTable;
	public static byte[] layoutData;
	public static byte[] abilityTable;
	public static byte[] sceneData;
	public static byte[] pageMap;
	public static int phase;
	public static char[] captionChars;
	public static int[] captionLines;

	public static Sprite[] gameObjects;
	public static ImageSet[] sprites;
	public static int[] soundIds;
	public static int[] tmpState;

	/**
	 * Effect positions packed as x << 16 | (y & 0xFFFF); -1 marks a free slot.
	 */
	public static int[] effectSlots;
	/**
	 * Effect words: bits 0-7 life or frame, bits 8-13 kind, bits 14-15 mode, bits 16-31 the
	 * absolute value shown by number effects.
	 */
	public static int[] effectTimers;
	public static int effectCursor;
	public static short[] trackX;
	public static short[] trackY;
	/**
	 * One word per spawn point: 0x1 unused, 0x2 a unit is spawned, 0x4 inside the active view this
	 * tick, 0x10 suppressed by markTracks; bits 8-15 unit id, 16-23 object slot, 24-31 kind.
	 */
	public static int[] trackFlags;
	public static int[] trackHealth;
	public static int[] trackOwner;
	public static int activeEffects;
	public static int activeSpecial;

	/**
	 * Game-loop flag word; among others 0x80 dialog open, 0x4 world paused, 0x8 map change
	 * requested, 0x10 freeze timer running, 0x200 clear the screen on the next paint, 0x400000 a
	 * frame has been painted since the last reset.
	 */
	public static int stateBits;
	/**
	 * In-map state machine read by updateGame: 0 loading, 1/10/12 play, 4 and 8 leave the game, 5
	 * reload from the slot, 7 and 13 change map, 9 play without HUD, 11 shop.
	 */
	public static int menuMode;
	public static int pauseTimer;
	public static Fighter player;

	/**
	 * Depth-sort list rebuilt every tick: slot << 24 | type << 16 | signed 16-bit depth, with type
	 * 0 for the player and 1 for units.
	 */
	public static int[] drawOrder;
	public static int drawCount;
	public static int pendingLevel;
	public static int actionTimer;

	public static ImageSet[] pageSprites;

	public static int slideX;
	public static char[] dialogChars;
	public static int[] dialogLines;
	/**
	 * Map feature bits from lookupScript(3, map), clamped to 0 when negative; initParticles and
	 * drawParticles pick the particle style from bits 0x4, 0x80 and 0x200.
	 */
	public static int flags;
	/**
	 * Twelve particles of seven ints each: x, y, size or x step, speed or y step, line dx, line dy
	 * and life.
	 */
	public static int[] particles;
	public static int nextMap;
	public static int selectedItem;
	public static int levelUpXp;
	public static int flashColor;
	public static int hpBarWidth;
	public static int xpBarWidth;
	public static int borderInsetX;
	public static int borderInsetY;
	/**
	 * Status bar values: [0] object slot of the sprite owner, [1] glyph index offset, [2] current
	 * value, [3] maximum; a zero maximum hides the bar.
	 */
	public static short[] statusValues;
	public static int answerTotal;
	public static int timerTotal;
	public static int timerElapsed;
	public static int shakeX = 0;
	public static int shakeY = 0;
	public static boolean secondSlot;
	public static int priceFactor;
	public static int shopType;
	public static int shopFlags;
	/**
	 * Shop cursor: bit 31 shop open, bit 30 item list focused, bits 20-23 chosen option, 16-19
	 * option count, 8-15 item count, 0-7 the row under the cursor.
	 */
	public static int shopCursor;
	public static int shopScroll;
	public static int centerX;
	public static int centerY;

	public static byte[] saveHeader;
	public static byte[] saveData;
	/**
	 * Persistent image of all slots: an 8-byte header (magic bytes, soundFlag, 32-bit checksum)
	 * followed by three records of recordSize bytes.
	 */
	public static byte[] saveBuffer;
	public static int recordSize;
	public static int saveSize;
	public static int currentSlot;
	/**
	 * Byte offsets inside a record of the bit sections that initSave lays out after the 72 value
	 * bytes.
	 */
	public static int eventFlagsOffset;
	public static int enemyFlagsOffset;
	public static int pairFlagsOffset;
	public static int mapFlagsOffset;
	public static int mapCount;
	public static int eventEntryCount;
	public static int itemEntryCount;
	public static int enemyEntryCount;
	public static int pairEntryCount;
	public static int soundFlag;

	/**
	 * Guard values; the digit ending each name is the SplashCanvas.stringTable index it is
	 * compared with at the top of the methods that use it.
	 */
	public static int guardPaint0 = 13630;
	public static int guardTick1 = 61013;
	public static int guardLoad2 = 52254;
	public static int guardInit3 = 61203;
	public static int guardScene4 = 60464;
	public static int guardPaint5 = 51997;
	public static int guardUpdate6 = 41571;
	public static int guardDraw7 = 5771;

	/**
	 * Asks for a music page to be started by playQueuedMusic and returns true only when page is
	 * not -1. Bit 2 of flagBits turns on looping, which also makes a repeat request for the
	 * playing page wait; bit 4 forgets lastPage so even the same page restarts. Example:
	 * queueMusic(5, 6) loops and clears lastPage, so page 5 is replayed.
	 */
	public static boolean queueMusic(int page, int flagBits) {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return false;
		if (page != -1) {
			pendingPage = page;
			pageFlags |= 1;
			RandomSource.loopMusic = (flagBits & 2) != 0;
			if ((flagBits & 4) != 0)
				lastPage = -1;
			return true;
		}
		return false;
	}

	/**
	 * Starts the queued page once: clears the request bit, remembers it as lastPage, stops current
	 * audio and plays resource "/m" plus the page number, so page 3 becomes "/m3". A looping
	 * request for the page already playing leaves the bit set and stays pending.
	 */
	public static void playQueuedMusic() {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;
		if ((pageFlags & 1) != 0 && pendingPage != -1
				&& (!RandomSource.loopMusic || pendingPage != lastPage)) {
			pageFlags &= ~1;
			lastPage = pendingPage;
			RandomSource.stopAudio();
			RandomSource.playMusic(GameScreen.midlet, new StringBuffer(4)
					.append("/m").append(lastPage).toString());
			System.gc();
		}
	}

	/**
	 * Stops audio and clears both page records and the request bit, so nothing queued earlier
	 * starts afterwards.
	 */
	public static void stopMusic() {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return;
		RandomSource.stopAudio();
		RandomSource.loopMusic = false;
		lastPage = -1;
		pendingPage = -1;
		pageFlags &= ~1;
	}

	/**
	 * Sets up the menu scene for GameScreen.mode from its 9-byte row in sceneData, adds the mode's
	 * own flag word and options in the switch, then lays it out with buildLevel.
	 */
	public static void initLevel() {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		// Default drawing area is the whole screen; mode 1 narrows it below.
		GameView.areaWidth = GameView.screenWidth;
		GameView.areaHeight = GameView.screenHeight;
		GameView.originX = 0;
		GameView.originY = 0;
		scrollStep = 256 << 3;
		sceneState = new int[33];

		// Row layout: byte 0 accept mode, 1 back mode, 2 title text, 3 banner image (unsigned), 4
		// music page, 5 background choice, 6 body text, 7 row count, 8 text resource (unsigned).
		// Mode 2 reads bytes 18 to 26.
		int base = GameScreen.mode * 9;
		sceneState[0] = sceneData[base + 0];
		sceneState[1] = sceneData[base + 1];
		sceneState[5] = sceneData[base + 2];
		sceneState[6] = sceneData[base + 3] & 0xFF;
		sceneState[13] = sceneData[base + 6];
		sceneState[14] = sceneData[base + 7];
		sceneState[9] = sceneData[base + 8] & 0xFF;
		sceneState[25] = sceneData[base + 4];
		sceneState[32] = 0;

		// Flag 2 requests looping, so re-entering a scene with the page already playing does not
		// restart the music.
		queueMusic(sceneState[25], 2);

		byte flag = sceneData[base + 5];
		// Background colour for full repaints: value 1 gives white (0xFFFFFF), anything else
		// black.
		if (flag == 1)
			sceneState[8] = 16777215;
		else if (flag == 2)
			sceneState[8] = 0;
		else
			sceneState[8] = 0;

		switch (GameScreen.mode) {
		case 0:
		case 11:
			sceneState[3] = 24;
			sceneState[7] = 32;
			sceneState[4] = 5;
			break;
		case 1:
			// Caps the area at 240 by 240 and centres it; a 320 by 240 screen gets originX 40 and
			// originY 0.
			GameView.areaWidth = Math.min(240, GameView.screenWidth);
			GameView.areaHeight = Math.min(240, GameView.screenHeight);
			GameView.originX = (GameView.screenWidth - GameView.areaWidth) >> 1;
			GameView.originY = (GameView.screenHeight - GameView.areaHeight) >> 1;
			sceneState[3] = 272631688;
			sceneState[4] = 3;
			// Copies the version into a zero-terminated char array and lets GameView parse it, so
			// paintHud can later swap it in as a text source.
			String version = "1.0.0";
			versionText = new char[version.length() + 1];
			int k = 0;
			while (k < version.length()) {
				versionText[k] = version.charAt(k);
				k++;
			}
			versionText[k] = 0;
			GameView.textChars = versionText;
			GameView.parseLineOffsets();
			versionLines = GameView.lineOffsets;
			break;
		case 2:
			sceneState[3] = 13568;
			sceneState[4] = 2;
			sceneState[21] = 2;
			sceneState[22] = 3;
			sceneState[20] = 10;
			sceneState[11] = 11;
			break;
		case 3:
			sceneState[3] = 135424;
			sceneState[4] = 2;
			sceneState[21] = 1;
			sceneState[22] = 3;
			sceneState[20] = 1;
			break;
		case 4:
			sceneState[3] = 4265216;
			sceneState[18] = 0;
			sceneState[14] = 3;
			// [11] records whether the stored save passes checkSave; handleAction and paintHud
			// show slot details only when it is 1.
			sceneState[11] = checkSave() ? 1 : 0;
			sceneState[21] = 3;
			sceneState[22] = 3;
			sceneState[20] = (GameScreen.mode == 4) ? 12 : 9;
			break;
		case 5:
			sceneState[3] = 20736;
			sceneState[11] = 13;
			break;
		case 6:
			sceneState[3] = 8389632;
			sceneState[4] = 4;
			sceneState[7] = 48;
			sceneState[21] = 1;
			sceneState[22] = 3;
			sceneState[20] = 1;
			break;
		case 7:
			sceneState[3] = 21760;
			sceneState[11] = 13;
			sceneState[12] = 0;
			break;
		case 8:
			sceneState[3] = 2228224;
			break;
		case 9:
			sceneState[3] = 536891648;
			sceneState[11] = 13;
			break;
		case 10:
			sceneState[3] = 4266240;
			sceneState[4] = 2;
			sceneState[21] = 1;
			sceneState[22] = 3;
			sceneState[20] = 5;
			break;
		default:
			break;
		}
		// Layout needs the table values above, so it runs after every field is filled.
		buildLevel();
	}

	/**
	 * Undoes initLevel and buildLevel. Once sceneState is null, updateLevel, paintLevel and onKey
	 * do nothing until initLevel runs again.
	 */
	public static void releaseLevel() {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		versionText = null;
		versionLines = null;
		RandomSource.release(overlaySprite);
		overlaySprite = null;
		RandomSource.release(bannerSprite);
		bannerSprite = null;
		GameView.releaseMap();
		sceneState = null;
		menuItems = null;
		GameView.resetTextState();
	}

	/**
	 * Turns the flag word in sceneState[3] into loaded images, text and layout: 0x1000 title bar
	 * art, 0x8 banner, 0x400/0x800 a per-mode HUD, and one of 0x2000 list menu, 0x4000 yes/no
	 * question or 0x20000 scrolling text.
	 */
	public static void buildLevel() {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		// Row pitch is the font line height minus 1 plus the extra spacing in [11]; maxRows is
		// what fits below the 72 reserved pixels. Example: area 240, line height 14, spacing 11
		// gives lr 24 and maxRows (168 / 24) - 1 = 6.
		int lr = (GameView.lineHeight(sceneState[32]) - 2) + 1
				+ sceneState[11];
		int maxRows = (GameView.areaHeight - 72) / lr - 1;

		if (sceneState == null)
			return;

		if ((sceneState[3] & 0x1000) != 0)
			overlaySprite = RandomSource.loadImage(34, 0);
		if ((sceneState[3] & 0x8) != 0) {
			// With 0x80 the banner progress [10] starts at -64 so paintLevel animates it in; a
			// value of -1 in [19] asks for vertical centring of the banner.
			bannerSprite = RandomSource.loadImage(sceneState[6], 0);
			if ((sceneState[3] & 0x80) != 0)
				sceneState[10] = -64;
			if (sceneState[19] == -1)
				sceneState[19] = (GameView.areaHeight - bannerSprite.images[0]
						.getHeight()) >> 1;
		}

		if (sceneState[9] != 0)
			GameView.loadTextResource(sceneState[9]);

		if ((sceneState[3] & 0xC00) != 0)
			prepareLevel();

		// List menu: 0x10000 lets onKey move [18]; too many rows pin the top at 6, otherwise
		// computeOffset centres them. [16] becomes the left edge that centres the widest item,
		// e.g. widest 100 in an area of 240 gives 70.
		if ((sceneState[3] & 0x2000) != 0) {
			sceneState[3] |= 0x10000;
			sceneState[18] = 0;
			loadMenuItems();
			sceneState[14] = menuItems.length;
			if (sceneState[14] > maxRows)
				sceneState[17] = 6;
			else
				sceneState[17] = computeOffset(lr * sceneState[14]);
			sceneState[16] = 0;
			for (int i = 0; i < menuItems.length; i++) {
				int width = GameView.measureLine(sceneState[32],
						menuItems[i] & 0xFF);
				if (width > sceneState[16])
					sceneState[16] = width;
			}
			sceneState[16] = (GameView.areaWidth - sceneState[16]) >> 1;
		} else if ((sceneState[3] & 0x4000) != 0) {
			sceneState[4] &= ~0x1;
			sceneState[4] |= 0x2;
			GameView.drawWrappedText(null, sceneState[13], 0, 0,
					0x2 | 0x8 | 0x1, GameView.areaWidth, 0, sceneState[32]);
			sceneState[14] = 3;
			if (sceneState[14] > maxRows)
				sceneState[17] = 11 + 25;
			else
				sceneState[17] = computeOffset(lr * sceneState[14]);
			sceneState[18] = 0;
		} else if ((sceneState[3] & 0x20000) != 0) {
			// Scrolling text: [11] packs row count, maxRows and width into the width argument that
			// drawWrappedText takes, and its result is the line count. Text longer than a screen
			// turns on arrows (0x40000) and [14] becomes the furthest scroll line; shorter text is
			// centred and not scrollable.
			sceneState[11] = ((sceneState[14] & 0xFF) << 24) | ((maxRows & 0xFF) << 16)
					| GameView.areaWidth;
			sceneState[15] = 0;
			sceneState[14] = GameView.drawWrappedText(null, sceneState[13], 0,
					0, 0x2 | 0x8 | 0x1, sceneState[11], 0, sceneState[32]);
			if (sceneState[14] >= maxRows) {
				sceneState[17] = (11 + 25) + lr;
				sceneState[14] -= maxRows;
				sceneState[3] |= 0x40000;
			} else {
				sceneState[17] = computeOffset(sceneState[19]
						+ lr * sceneState[14]);
				sceneState[14] = 0;
			}
		}
		// [22] above 0 starts the bottom ticker; paintLevel draws it only when bit 2 of [22] - 1
		// is set, so 3 draws it and 1 or 2 do not.
		if (sceneState[22] > 0) {
			int step = sceneState[22] - 1;
			startScroll(sceneState[20], sceneState[21], (step & 2) != 0);
		}
		// Marks the scene active and due for a full repaint, drops keys pressed during setup and
		// clears GameScreen bit 0x40 so updateLevel cannot leave before paintLevel has drawn once.
		sceneState[3] |= (0x1 | 0x20) | 0x40;
		GameView.flags = 0;
		GameScreen.stateFlags &= ~0x40;
	}

	/**
	 * Per-tick logic of the menu scene; returns true only when the scene ends with no next mode,
	 * after setting GameScreen bit 0x100.
	 */
	public static boolean updateLevel() {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return false;

		if (sceneState == null)
			return false;

		// GameScreen bit 0x40000 re-queues the scene music with flag 6 (loop and force restart)
		// and is cleared once the request is accepted.
		if ((GameScreen.stateFlags & 0x40000) != 0) {
			if (queueMusic(sceneState[25], 6))
				GameScreen.stateFlags &= ~0x40000;
		}
		sceneState[24]++;
		if ((sceneState[3] & 0x1) != 0) {
			// Bit 0x8000000 hands every tick to prepareLevel instead of the normal handling.
			if ((sceneState[3] & 0x8000000) != 0) {
				prepareLevel();
				return false;
			}
			// [7] counts ticks down; at zero it calls applyBonus when 0x800000 is set and
			// auto-accepts when 0x10 is set.
			if (sceneState[7] > 0) {
				sceneState[7]--;
				if (sceneState[7] <= 0) {
					sceneState[7] = 0;
					if ((sceneState[3] & 0x800000) != 0)
						applyBonus();
					if ((sceneState[3] & 0x10) != 0)
						sceneState[3] |= 2;
				}
			}
			// Leaves only after a paint (0x40) and an accept (0x2) or back (0x4) request. Accept,
			// or back with no back target, uses [0]; back uses [1].
			if ((GameScreen.stateFlags & 0x40) != 0
					&& (sceneState[3] & 0x6) != 0) {
				GameScreen.stateFlags |= (0x2 | 0x8);
				sceneState[3] &= ~0x1;

				if ((sceneState[3] & 0x2) != 0 || sceneState[1] == -1)
					GameScreen.pendingMode = sceneState[0];
				else
					GameScreen.pendingMode = sceneState[1];
				// releaseLevel clears sceneState, so nothing after this line may read it.
				releaseLevel();
				if (GameScreen.pendingMode == -1) {
					GameScreen.stateFlags |= 0x100;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Draws the active menu scene. Static parts are drawn only on frames flagged 0x40, while the
	 * ticker and banner wave animate on every frame that reaches them.
	 */
	public static void paintLevel(Graphics graphics) {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return;

		if (sceneState != null && (sceneState[3] & 0x1) != 0) {
			int lr = (GameView.lineHeight(sceneState[32]) - 2) + 1;

			// Tells updateLevel that a frame has been painted, which it waits for before switching
			// modes.
			GameScreen.stateFlags |= 0x40;

			// Full repaint: fills the screen with the background colour; 0x200 keeps 0x20 set,
			// otherwise it is dropped after one frame.
			if ((sceneState[3] & 0x40) != 0) {
				graphics.setColor(sceneState[8]);
				graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
				if ((sceneState[3] & 0x200) == 0)
					sceneState[3] &= ~0x20;
			}
			// Scroll arrows at the right edge: glyph 178 at the top while lines are scrolled off
			// above, glyph 176 at the bottom while more remain below; drawChar with null graphics
			// only measures the glyph width.
			if ((sceneState[3] & 0x40000) != 0) {
				if (sceneState[15] > 0) {
					char icon = (char) 178;
					int a = GameView.areaWidth
							- GameView.drawChar(null, icon, 0, 0,
									sceneState[32], -1);
					GameView.drawChar(graphics, icon, a, 11 + 25,
							sceneState[32], -1);
				}
				if (sceneState[15] < sceneState[14]) {
					char icon = (char) 176;
					int a = GameView.areaWidth
							- GameView.drawChar(null, icon, 0, 0,
									sceneState[32], -1);
					GameView.drawChar(graphics, icon, a, GameView.areaHeight
							- GameView.lineHeight(sceneState[32]) - 2,
							sceneState[32], -1);
				}
			}
			if ((sceneState[3] & 0x1000) != 0) {
				if ((sceneState[3] & 0x40) != 0) {
					if ((sceneState[3] & 0x20000000) == 0)
						drawTitleBar(graphics, GameView.areaWidth,
								GameView.areaHeight, false);
					if (sceneState[5] != -1) {
						// Centres the title inside the rightmost 130 pixels: area 240 and text
						// width 60 give x = 110 + 35 = 145.
						int x = GameView.areaWidth - 130
								+ ((130 - GameView.measureLine(sceneState[32],
										sceneState[5])) >> 1);
						GameView.drawWrappedText(graphics, sceneState[5], x,
								12 + ((36 - lr) >> 1), 0, 0, 0, sceneState[32]);
					}
				}
				if (sceneState[22] > 0
						&& ((sceneState[22] - 1) & 0x2) != 0)
					advanceScroll(graphics);
			}
			// Everything below is static and drawn only on full repaint frames.
			if ((sceneState[3] & 0x40) == 0)
				return;
			if ((sceneState[3] & 0x400) != 0)
				paintHud(graphics);
			if ((sceneState[3] & 0x8) != 0) {
				// Wave-in banner: progress [10] grows by the shrinking scrollStep up to 65536, and
				// the amplitude argument (65536 - progress) >> 8 falls to 0 as it completes. First
				// frame: scrollStep 2016, progress 1952, amplitude 248.
				if ((sceneState[3] & 0x80) != 0) {
					int width = bannerSprite.images[0].getWidth();
					int height = bannerSprite.images[0].getHeight();
					scrollStep -= 32;
					if (scrollStep < 1)
						scrollStep = 256;
					if (sceneState[10] + scrollStep <= 256 << 8)
						sceneState[10] += scrollStep;
					else
						sceneState[10] = 256 << 8;
					GameView.drawWaveStrip(
							graphics,
							GameView.originX
									+ ((GameView.areaWidth - width) >> 1),
							GameView.originY
									+ -26
									+ ((GameView.areaHeight - height) >> 1),
							bannerSprite, 0x2,
							((256 << 8) - sceneState[10]) >> 8, 256 >> 5,
							scrollStep >> 2);
				} else
					GameView.drawAnchoredImage(graphics, bannerSprite,
							(byte) (0x4 | 0x8 | 0x1 | 0x2));
			}
			// List menu: the selected row gets glyph 177 18 pixels left of the text, bobbing
			// sideways with RandomSource.sineWave, and its text moves 8 pixels right; rows advance
			// by lr plus the spacing in [11].
			if ((sceneState[3] & 0x2000) != 0) {
				int lineY = 0;
				int rowY = sceneState[17] + 6;
				for (int row = 0; row < menuItems.length; row++, lineY++) {
					if (row == sceneState[18]) {
						char icon = (char) 177;
						GameView
								.drawChar(
										graphics,
										icon,
										GameView.originX
												+ 0
												+ ((RandomSource
														.sineWave(GameView.animTick * 32) * 3) >> 16)
												+ sceneState[16] - 18,
										GameView.originY + rowY + 0,
										GameView.fontSlot, -1);
					}
					GameView.drawWrappedText(graphics,
							menuItems[row] & 0xFF,
							sceneState[16]
									+ (14 + ((row == sceneState[18]) ? 8 : 0)),
							rowY, 0, 0, 0, sceneState[32]);
					rowY += lr + sceneState[11];
				}
			} else if ((sceneState[3] & 0x4000) != 0) {
				int indent = 26;
				int textY = GameView.drawWrappedText(graphics, sceneState[13],
						GameView.areaWidth >> 1, sceneState[17] + 6, 0x2 | 0x8 | 0x1,
						GameView.areaWidth, 0, sceneState[32])
						+ (lr - 6);
				int optionX = ((GameView.areaWidth - GameView.measureLine(
						sceneState[32], 0x2)) / 2)
						- indent;
				textY += sceneState[12];
				char icon = (char) 177;
				GameView.drawChar(
						graphics,
						icon,
						GameView.originX
								+ optionX
								+ 6
								+ ((RandomSource.sineWave(GameView.animTick * 32) * 3) >> 16),
						GameView.originY + textY + 0 + (sceneState[18] == 0 ? 0 : 1)
								* (lr + sceneState[11]), GameView.fontSlot, -1);
				optionX += indent;
				GameView.drawWrappedText(graphics, 1, optionX
						+ (sceneState[18] == 0 ? 8 : 0), textY, 0, 0, 0,
						sceneState[32]);
				textY += lr + sceneState[11];
				GameView.drawWrappedText(graphics, 2, optionX
						+ (sceneState[18] != 0 ? 8 : 0), textY, 0, 0, 0,
						sceneState[32]);
			} else if ((sceneState[3] & 0x20000) != 0) {
				// Scrolling text starts at line [15] and reuses the packed width from buildLevel;
				// the returned value is kept in [23].
				sceneState[23] = GameView.drawWrappedText(graphics,
						sceneState[13], GameView.areaWidth >> 1, sceneState[17],
						0x2 | 0x8 | 0x1, sceneState[11], sceneState[15],
						sceneState[32]);
			}
			if ((sceneState[3] & 0x800) != 0)
				paintHud(graphics);
			if ((sceneState[3] & 0x4000000) != 0)
				drawLabel(graphics, GameView.areaWidth >> 1,
						GameView.areaHeight - 20, GameView.areaWidth - (18 * 2),
						0);
			// Without 0x100 the repaint request is dropped, so later frames skip the static parts;
			// 0x200000 auto-accepts right after the first paint.
			if ((sceneState[3] & 0x100) == 0)
				sceneState[3] &= ~0x40;
			if ((sceneState[3] & 0x200000) != 0)
				sceneState[3] |= 0x2;
		}
	}

	/**
	 * Handles a key for the active menu scene. GameView.flags 4 moves up and 8 down, keys -6 and
	 * 42 (the star key code) act as back, and -7 or GameView.flags 1 as accept.
	 */
	public static void onKey(int key) {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		if (sceneState != null && (sceneState[3] & 0x1) != 0) {
			if ((sceneState[3] & 0x400000) != 0) {
				// With 0x400000 the mode's own handler sees the key first; a true result would
				// consume it.
				if (handleAction(key, GameView.flags))
					return;
			}
			if (key != -6 && key != 42) {
				if (GameView.flags == 0x4) {
					if ((sceneState[3] & 0x10000) != 0) {
						// Moving up from row 0 wraps to the last row, e.g. with 5 rows it jumps to
						// row 4; down from the last row wraps to 0.
						sceneState[18]--;
						if (sceneState[18] < 0)
							sceneState[18] = (sceneState[14]) - 1;
					} else if ((sceneState[3] & 0x40000) != 0) {
						if (sceneState[15] > 0)
							sceneState[15]--;
					} else if ((sceneState[3] & 0x4000) != 0)
						sceneState[18] = 0;
				} else if (GameView.flags == 0x8) {
					if ((sceneState[3] & 0x10000) != 0) {
						sceneState[18]++;
						if (sceneState[18] >= sceneState[14])
							sceneState[18] = 0;
					} else if ((sceneState[3] & 0x40000) != 0) {
						if (sceneState[15] < sceneState[14])
							sceneState[15]++;
					} else if ((sceneState[3] & 0x4000) != 0)
						sceneState[18] = 1;
				} else if (key == -7 || GameView.flags == 1) {
					// Accept is ignored while 0x80000 is set. A list entry stores its high byte as
					// the accept target, so entry (4 << 8) + 4 leads to mode 4.
					if ((sceneState[3] & 0x80000) == 0) {
						if ((sceneState[4] & 0x1) != 0)
							sceneState[3] |= 0x2;
						else if ((sceneState[3] & 0x2000) != 0) {
							sceneState[0] = (menuItems[sceneState[18]] >> 8);
							sceneState[3] |= 0x2;
						} else if ((sceneState[3] & (0x4000 | 0x10000)) != 0)
							handleSelection();
					}
				}
			} else if ((sceneState[3] & 0x180000) != 0
					|| (sceneState[4] & 0x2) != 0)
				sceneState[3] |= 0x4;
			else if ((sceneState[4] & 0x4) != 0)
				sceneState[3] |= 0x2;

			// Any key handled here forces a full repaint on the next frame.
			sceneState[3] |= 0x40 | 0x20;
		}
	}

	/**
	 * Builds the list for mode 2 only: five entries leading to modes 4, 3, 10, 6 and 7 with text
	 * ids 4 to 8; in other modes menuItems stays as it was.
	 */
	public static void loadMenuItems() {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		if (GameScreen.mode == 2) {
			menuItems = new short[5];
			menuItems[0] = (4 << 8) + 4;
			menuItems[1] = (3 << 8) + 5;
			menuItems[2] = (10 << 8) + 6;
			menuItems[3] = (6 << 8) + 7;
			menuItems[4] = (7 << 8) + 8;
		}
	}

	/**
	 * Acts on the confirmed row in modes 4, 5, 7 and 9.
	 */
	public static void handleSelection() {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		switch (GameScreen.mode) {
		case 4:
			// Byte 0 bit 1 of a record marks a used slot. An empty slot gets a fresh record
			// written and the header rebuilt; a used slot is loaded into saveData and its resume
			// map [25]/[26] copied to current/previous [27]/[28]. Both go on to mode 8.
			currentSlot = sceneState[18];
			if ((readSaveBits(currentSlot, 0, 8) & 0x1) == 0) {
				resetSave();
				writeSection(currentSlot, 1);
				writeSave();
			} else {
				writeSection(currentSlot, 0);
				saveData[27] = saveData[25];
				saveData[28] = saveData[26];
			}
			sceneState[11] = checkSave() ? 1 : 0;
			sceneState[0] = 8;
			sceneState[3] |= 0x2;
			break;
		case 5:
		case 7:
		case 9:
			// Row 0 is the first answer: mode 5 clears the slot's first byte to free it, writes
			// the header and returns to mode 4, mode 9 turns audio off; row 1 in mode 9 turns
			// audio back on, elsewhere it backs out when a back target exists.
			if (sceneState[18] == 0) {
				if (GameScreen.mode == 5) {
					writeSaveBits(selectedSlot, 0, 0, 8);
					writeSave();
					sceneState[0] = 4;
				} else if (GameScreen.mode == 9) {
					RandomSource.setAudioEnabled(false);
					stopMusic();
				}
				sceneState[3] |= 0x2;
			} else {
				if (GameScreen.mode == 9) {
					RandomSource.setAudioEnabled(true);
					GameScreen.requestUpdate(true);
					sceneState[3] |= 0x2;
				} else if (sceneState[1] != -1)
					sceneState[3] |= 0x4;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Mode-specific setup called from buildLevel when a HUD flag is set, and every tick while
	 * 0x8000000 is set.
	 */
	public static void prepareLevel() {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		switch (GameScreen.mode) {
		case 1:
			overlaySprite = RandomSource.loadImage(32, 0);
			// Banner y scales with the area: 24/320 of 240 gives 18.
			sceneState[19] = (GameView.areaHeight * 24) / 320;
			break;
		case 2:
			// Loads a map chunk as layer 0 sized to the layer's own width and height (layerData[4]
			// and [5]); paintHud draws it centred.
			GameView.loadMapChunk(178, -1, -1);
			GameView.setLayerBounds(0, GameView.layerData[4],
					GameView.layerData[5]);
			RandomSource.placeImage(GameView.layers[0], 0, 0);
			GameView.setLayerPosition(0, 0, 0, true, false);
			break;
		case 4:
			GameView.loadMapChunk(180, -1, -1);
			GameView.setLayerBounds(0, GameView.layerData[4],
					GameView.layerData[5]);
			GameView.setLayerPosition(0, 0, 0, true, false);
			break;
		case 7:
			GameView.loadMapChunk(179, -1, -1);
			GameView.setLayerBounds(0, GameView.layerData[4],
					GameView.layerData[5]);
			GameView.setLayerPosition(0, 0, 0, true, false);
			break;
		case 6:
			// Credits-style text: [14] is its line count and [15] the first shown line; GameScreen
			// bit 0x4000 is consumed and sends accept to mode 2.
			sceneState[14] = GameView.lineOffsets.length;
			sceneState[15] = 2;
			if ((GameScreen.stateFlags & 0x4000) != 0) {
				sceneState[0] = 2;
				GameScreen.stateFlags &= ~0x4000;
			}
			// MIDlet-Version is the standard application property holding the suite version; it
			// fills the text's placeholder.
			GameView.fillPlaceholders(0, 0, 0, GameScreen.midlet
					.getAppProperty("MIDlet-Version"));
			break;
		case 10: {
			// Two options, text ids 3 and 4, read by handleAction and paintHud for mode 10.
			int count = 1;
			count++;
			menuItems = new short[count];
			int idx = 0;
			menuItems[idx++] = 3;
			menuItems[idx++] = 4;
			sceneState[14] = menuItems.length;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs when the scene countdown reaches zero. Mode 6 advances the text by four lines, restarts
	 * 48 ticks and accepts once past the end; with 10 lines it shows from 2, 6, then accepts at
	 * 10. Mode 1 hides the version text again.
	 */
	public static void applyBonus() {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return;

		if (GameScreen.mode == 6) {
			sceneState[3] |= (0x20 | 0x40);
			sceneState[7] = 48;
			sceneState[15] = sceneState[15] + 4;
			if (sceneState[15] >= sceneState[14])
				sceneState[3] |= 0x2;
		} else if (GameScreen.mode == 1)
			sceneState[3] &= ~0x1000000;
	}

	/**
	 * Mode-specific keys. Mode 4: key 48 ('0') on a used slot opens mode 5 for that slot, back
	 * leaves. Mode 1: key 35 ('#') shows the version for 48 ticks, and applyBonus hides it when
	 * the countdown ends.
	 */
	public static boolean handleAction(int key, byte action) {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return false;

		if (GameScreen.mode == 4) {
			if (key == 0x30) {
				if (sceneState[11] != 0) {
					if ((readSaveBits(sceneState[18], 0, 8) & 1) != 0) {
						selectedSlot = sceneState[18];
						sceneState[0] = 5;
						sceneState[3] |= 0x2;
					}
				}
			} else if (GameScreen.mode == 4
					&& (key == -6 || key == 42))
				sceneState[3] |= 0x4;
		} else if (GameScreen.mode == 1) {
			if (key == 35) {
				sceneState[3] |= 0x1000000 | 0x800000;
				sceneState[7] = 48;
			}
		} else if (GameScreen.mode == 10) {
			// Mode 10: action 16 or 32 toggles the selected option; item 3 toggles mute and
			// re-queues the music when sound comes back on, item 4 flips bit 0 of soundFlag. Keys
			// -7, 8 and 53 instead write the header, which stores soundFlag.
			if (key != -7 && key != 8 && key != 53) {
				if (action == 16 || action == 32) {
					switch (menuItems[sceneState[18]] & 0xFF) {
					case 3:
						if (RandomSource.toggleMute() == false) {
							queueMusic(sceneState[25], 6);
						}
						break;
					case 4:
						soundFlag ^= 1;
						break;
					default:
						break;
					}
				}
			} else
				writeSave();
		}
		return false;
	}

	/**
	 * Draws the per-mode content behind or over the scene layout; modes not listed draw nothing.
	 */
	public static void paintHud(Graphics graphics) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		switch (GameScreen.mode) {
		case 1: {
			// Mode 1: a gradient from 64 pixels below the middle to the bottom and the overlay
			// image centred near the bottom.
			GameView.drawHorizontalGradient(graphics, 0,
					(GameView.screenHeight >> 1) + 64, GameView.areaWidth,
					GameView.screenHeight - ((GameView.screenHeight >> 1) + 64),
					16777215, 48127, 16);
			int lr = (GameView.lineHeight(sceneState[32]) - 2) + 1;
			int width = overlaySprite.images[0].getWidth();
			int y = GameView.screenHeight - lr - 2;
			graphics.drawImage(overlaySprite.images[0],
					GameView.screenWidth - width >> 1, y - 4, 20);
			graphics.setColor(0);
			int savedX = GameView.originX;
			int baseY = GameView.areaHeight - lr;
			// The version is drawn by pointing GameView's text source at it and restoring the
			// previous source right after; otherwise text 9 blinks with bit 4 of animTick.
			if ((sceneState[3] & 0x1000000) != 0 && versionText != null) {
				char[] savedChars = GameView.textChars;
				int[] savedLines = GameView.lineOffsets;
				GameView.textChars = versionText;
				GameView.lineOffsets = versionLines;
				GameView.drawWrappedText(graphics, 0, GameView.areaWidth >> 1,
						baseY - 24, 0x2 | 0x8 | 0x1, GameView.areaWidth, 0,
						sceneState[32]);
				GameView.textChars = savedChars;
				GameView.lineOffsets = savedLines;
			} else if ((GameView.animTick & 4) != 0)
				GameView.drawWrappedText(graphics, 9, GameView.areaWidth >> 1,
						baseY - 24, 0x2 | 0x8 | 0x1, 0x1 << 16
								| GameView.areaWidth, 0, sceneState[32]);
		}
			break;
		case 2: {
			// Shift binds looser than minus here, so x = (areaWidth - layer width) / 2, centring
			// the layer; [17] keeps its top for the scene layout.
			int x = GameView.areaWidth - GameView.layerData[4] >> 1;
			int rowY = computeOffset(GameView.layerData[5]);
			GameView.drawLayer(0, graphics, GameView.originX + x,
					GameView.originY + rowY, false);
			sceneState[17] = rowY;
		}
			break;
		case 4: {
			int x = GameView.areaWidth - GameView.layerData[4] >> 1;
			int rowY = computeOffset(GameView.layerData[5]);
			GameView.drawLayer(0, graphics, GameView.originX + x,
					GameView.originY + rowY, false);
			sceneState[17] = rowY;
			// Three slot rows 24 pixels apart, values read straight from saveBuffer. Bytes 2-3
			// form a 16-bit little-endian value, the same field paintGame reads through readShort.
			for (int slot = 0; slot < 3; slot++) {
				if (slot == sceneState[18]) {
					char icon = (char) 177;
					GameView.drawChar(
							graphics,
							icon,
							GameView.originX
									+ x
									- 0
									+ ((RandomSource
											.sineWave(GameView.animTick * 32) * 3) >> 16),
							GameView.originY + rowY + 4, GameView.fontSlot, -1);
				}
				if (sceneState[11] != 0 && (readSaveBits(slot, 0, 8) & 1) != 0) {
					int value = (((readSaveBits(slot, 3, 8) & 0xFF) << 8) + (readSaveBits(
							slot, 2, 8) & 0xFF));
					int a = GameView.drawWrappedText(graphics, 6, x + 24,
							rowY + 0, 65536, 0, 0, sceneState[32]);
					a = GameView.drawNumber(graphics, value, a, rowY + 0,
							0, false, -1, sceneState[32]);
					a = GameView.drawWrappedText(graphics, 7, a, rowY + 0,
							65536, 0, 0, sceneState[32]);
					GameView.drawNumber(graphics, maxEnergyForLevel((readSaveBits(
							slot, 1, 8) & 0xFF)), a, rowY + 0, 0, false, -1,
							sceneState[32]);
					// Byte 4 is shown as a percentage of 220, so 110 shows 50; bytes 16-19 form a
					// little-endian 32-bit value that drawTime prints as hours and minutes.
					a = GameView.drawNumber(graphics,
							(readSaveBits(slot, 4, 8) & 0xFF) * 100 / 220,
							x + 90, rowY + 5, 0, false, 14, sceneState[32]);
					GameView.drawWrappedText(graphics, 8, a, rowY + 5,
							65536, 0, 0, sceneState[32]);
					int time = ((readSaveBits(slot, 16 + 3, 8) & 0xFF) << 24)
							+ ((readSaveBits(slot, 16 + 2, 8) & 0xFF) << 16)
							+ ((readSaveBits(slot, 16 + 1, 8) & 0xFF) << 8)
							+ (readSaveBits(slot, 16 + 0, 8) & 0xFF);
					drawTime(graphics, time, x + 40, rowY + 10, true, true,
							false, false);
				} else {
					// An empty slot shows text 5 centred within 66 pixels.
					int textOffset = x
							+ 16
							+ ((66 - GameView.measureLine(
									sceneState[32], 5)) >> 1);
					GameView.drawWrappedText(graphics, 5, textOffset, rowY
							+ 0 + 4, 0, 0, 0, sceneState[32]);
				}
				rowY += 24;
			}
		}
			break;
		case 6: {
			int lr = (GameView.lineHeight(sceneState[32]) - 2) + 1;
			// Shows up to four lines from [15] in a vertically centred block: lr 13 in an area of
			// 240 starts at y 94.
			int y = GameView.areaHeight - (4 * lr) >> 1;
			int i = 0;
			while ((sceneState[15] + i < GameView.lineOffsets.length)
					&& (i < 4)) {
				GameView.drawWrappedText(graphics, sceneState[15] + i,
						GameView.areaWidth >> 1, y, 0x2 | 0x8 | 0x1, 0, 0,
						sceneState[32]);
				i++;
				y += lr;
			}
		}
			break;
		case 7: {
			int x = GameView.areaWidth - GameView.layerData[4] >> 1;
			int rowY = computeOffset(GameView.layerData[5]);
			GameView.drawLayer(0, graphics, GameView.originX + x,
					GameView.originY + rowY, false);
			sceneState[17] = rowY;
		}
			break;
		case 10: {
			// Mode 10 layout: label column as wide as the widest option, then bracket 179, value
			// text 1 (on) or 2 (off), bracket 177; the whole row is centred and the brackets are
			// drawn only for the selected row.
			int w1 = GameView.measureLine(sceneState[32], 1);
			int w2 = GameView.measureLine(sceneState[32], 2);
			int i = 0;
			int maxW = 0;
			while (i < menuItems.length) {
				int w3 = GameView.measureLine(sceneState[32], menuItems[i]);
				if (w3 > maxW)
					maxW = w3;
				i++;
			}
			int total = maxW
					+ Math.max(w1, w2)
					+ (GameView.drawChar(null, (char) 179, 0, 0,
							sceneState[32], -1) * 2) + 10 + 12;
			int startX = GameView.areaWidth - total >> 1;
			int rowH = GameView.lineHeight(sceneState[32]) - 2 + 1 + 13;
			int rowY = computeOffset(rowH * menuItems.length);
			i = 0;
			int icon = 0;
			while (i < menuItems.length) {
				int cx = startX;
				GameView.drawWrappedText(graphics, menuItems[i], cx, rowY, 0,
						0, 0, sceneState[32]);
				char bracket = (char) 179;
				int valueX = GameView.drawChar(
						sceneState[18] == i ? graphics : null, bracket, cx
								+ (maxW + 10), rowY, sceneState[32], -1);
				valueX += 4;
				switch (menuItems[i]) {
				case 3:
					icon = !RandomSource.isMuted() ? 1 : 2;
					break;
				case 4:
					icon = (soundFlag & 1) != 0 ? 1 : 2;
					break;
				default:
					break;
				}
				int endX = GameView.drawWrappedText(graphics, icon, valueX, rowY,
						65536, 0, 0, sceneState[32]);
				endX += 4;
				bracket = (char) 177;
				GameView.drawChar(sceneState[18] == i ? graphics : null,
						bracket, endX, rowY, sceneState[32], -1);
				i++;
				rowY += rowH;
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the left 176 by 64 pixels of the overlay image, right-aligned to x at the top of the
	 * area; nothing is drawn when flag is true.
	 */
	public static void drawTitleBar(Graphics graphics, int x, int y,
			boolean flag) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		if (overlaySprite == null)
			return;

		int swc = 12;
		int cols = ((x + swc) - 1) / swc;
		int offset = 0;
		for (int c = cols; c > 0; c--)
			offset += swc;
		if (!flag) {
			int sx = 0;
			int sy = 0;
			int sw = 176;
			graphics.drawRegion(overlaySprite.images[0], sx, sy, sw, 64, 0,
					GameView.originX + x - sw, GameView.originY, 20);
		}
	}

	/**
	 * Draws the bobbing glyph 177 at the right end of a width-wide label centred on x.
	 */
	public static void drawLabel(Graphics graphics, int x, int y, int width,
			int extra) {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		if (overlaySprite == null)
			return;

		graphics.setColor(sceneState[8]);
		int lx = GameView.originX + x - (width >> 1) - 18 - extra;
		char icon = (char) 177;
		GameView.drawChar(
				graphics,
				icon,
				GameView.originX
						+ x
						+ (width >> 1)
						+ extra
						+ ((RandomSource.sineWave(GameView.animTick * 32) * 3) >> 16),
				GameView.originY + y, GameView.fontSlot, -1);
	}

	/**
	 * Ticker state: [29] packs count << 16 | first text id, [28] the current text, [26] its x in
	 * 8.8 fixed point starting at the right edge, [27] the negated text width where it has fully
	 * left. Area 240 gives [26] = 61440.
	 */
	public static void startScroll(int value, int count, boolean flag) {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return;

		sceneState[29] = ((count & 0xFFFF) << 16) | (value & 0xFFFF);
		sceneState[28] = 0;
		sceneState[26] = (GameView.areaWidth) << 8;
		sceneState[27] = -GameView.measureLine(sceneState[32], (value + sceneState[28])) << 8;
	}

	/**
	 * Moves the ticker 4 pixels per call; once the text is off the left edge the next text,
	 * counted modulo the count, restarts at the right. Returns true on the call that switched
	 * text.
	 */
	public static boolean advanceScroll(Graphics graphics) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return false;

		boolean wrapped = false;
		int count = (sceneState[29] >> 16);
		int y = (GameView.areaHeight)
				- ((GameView.lineHeight(sceneState[32]) - 2) + 1);
		sceneState[26] -= (256 << 2);
		if (sceneState[26] < sceneState[27]) {
			wrapped = true;
			sceneState[28]++;
			if (sceneState[28] >= count)
				sceneState[28] = 0;
			sceneState[26] = (GameView.areaWidth) << 8;
			sceneState[27] = -GameView.measureLine(sceneState[32],
					((sceneState[29] & 0xFFFF) + sceneState[28])) << 8;
		}
		int x = sceneState[26] >> 8;
		GameView.drawWrappedText(graphics, (sceneState[28] + (sceneState[29] & 0xFFFF)),
				x, y, 0, 0, 0, sceneState[32]);
		return wrapped;
	}

	/**
	 * Top y that centres a block of size pixels between a 64-pixel title bar and a one-line strip
	 * at the bottom. Area 240, line height 14, size 100: 64 + (240 - 64 - 100 - 13) / 2 = 95.
	 * Question scenes drop the bottom strip, mode 9 questions and mode 8 drop both.
	 */
	public static int computeOffset(int size) {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return 0;

		boolean overlayTop = false;
		boolean overlayBottom = false;
		if ((sceneState[3] & 0x4000) != 0) {
			if (GameScreen.mode == 9) {
				overlayTop = false;
				overlayBottom = false;
			} else {
				overlayTop = true;
				overlayBottom = false;
			}
		} else {
			if (GameScreen.mode == 8) {
				overlayTop = false;
				overlayBottom = false;
			} else {
				overlayTop = true;
				overlayBottom = true;
			}
		}

		int topPad = overlayTop ? 64 : 0;
		int bottomPad = overlayBottom ? ((GameView.lineHeight(sceneState[32]) - 2) + 1)
				: 0;
		return topPad
				+ ((GameView.areaHeight - topPad - size - bottomPad) >> 1);
	}

	/**
	 * Loads the game tables by resource id, keeps text resource 208 as the caption source used by
	 * paintCaption, then creates the game objects.
	 */
	public static void loadResources() {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return;

		unitStats = GameView.readIntArray(299);
		objectFlags = GameView.readIntArray(306);
		frameTable = GameView.readShortArray(303);
		glyphMap = GameView.readShortArray(307);
		dirOrders = GameView.readByteArray(308);
		unitTable = GameView.readShortArray(298);
		objectTable = GameView.readShortArray(305);
		itemData = GameView.readByteArray(295);
		commandTable = GameView.readShortArray(301);
		eventTable = GameView.readShortArray(300);
		layoutData = GameView.readByteArray(297);
		abilityTable = GameView.readByteArray(309);
		sceneData = GameView.readByteArray(304);
		pageMap = GameView.readByteArray(302);
		GameView.loadTextResource(208);
		captionChars = GameView.textChars;
		captionLines = GameView.lineOffsets;
		createObjects();
	}

	public static void unloadResources() {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return;

		unitStats = null;
		objectFlags = null;
		frameTable = null;
		glyphMap = null;
		dirOrders = null;
		unitTable = null;
		objectTable = null;
		itemData = null;
		commandTable = null;
		eventTable = null;
		layoutData = null;
		abilityTable = null;
		sceneData = null;
		pageMap = null;
		captionChars = null;
		captionLines = null;
		destroyObjects();
	}

	/**
	 * Object slot 0 is the player Fighter and slots 1 to 12 are Units. soundIds holds 36 resource
	 * handles from GameView.loadResource indexed by frame id; releaseSprites(true) marks them all
	 * unloaded.
	 */
	public static void createObjects() {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		sprites = new ImageSet[2];
		soundIds = new int[9 * 4];
		tmpState = new int[10];
		gameObjects = new Sprite[13];
		gameObjects[0] = new Fighter();
		for (int i = 0; i < 12; i++)
			gameObjects[1 + i] = new Unit(1 + i);
		releaseSprites(true);
	}

	public static void destroyObjects() {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return;

		if (gameObjects != null) {
			for (int i = 0; i < gameObjects.length; i++) {
				if (gameObjects[i] != null) {
					gameObjects[i].release();
					gameObjects[i] = null;
				}
			}
		}
		gameObjects = null;
		sprites = null;
		soundIds = null;
		tmpState = null;
	}

	// Loads the level in several steps, one per call.
	public static void loadStep() {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		// Each call runs one phase and advances it: 0 common graphics, player and effects; 1 map
		// and tracks; 2 track graphics and positions; 3 finishLoad. finishLoad changes menuMode
		// away from 0, so updateGame stops calling this; map changes restart at phase 1 to keep
		// the player.
		switch (phase) {
		case 0:
			releaseSprites(true);
			loadCommonSprites();
			startPlayer();
			initEffects(16);
			break;
		case 1:
			resetGame();
			initTracks();
			break;
		case 2:
			buildTracks(2);
			// Pass 2 loads graphics, pass 3 fills positions, and markTracks needs the kinds
			// written by pass 3.
			buildTracks(3);
			markTracks();
			break;
		case 3:
			finishLoad();
			break;
		default:
			break;
		}
		phase++;
	}

	/**
	 * keep = true only marks every handle as -1; false first releases the two images and every
	 * loaded resource.
	 */
	public static void releaseSprites(boolean keep) {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		if (!keep && sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				RandomSource.release(sprites[i]);
				sprites[i] = null;
			}
		}
		if (soundIds != null) {
			for (int i = 0; i < soundIds.length; i++) {
				if (!keep)
					GameView.releaseResource(soundIds[i], 0x3);
				soundIds[i] = -1;
			}
		}
	}

	public static void loadCommonSprites() {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return;

		// frameTable holds pairs of resource id and variant; the first four frames are loaded into
		// handles 0-3, which releaseMapObjects frees only when keep is set.
		sprites[0] = RandomSource.loadImage(48 + 7, 0);
		sprites[1] = RandomSource.loadImage(18 + 9, 0);
		int off = 0;
		for (int i = 0; i < 4; i++) {
			soundIds[i] = GameView.loadResource(frameTable[off + 0], -1, 0x3);
			off += 2;
		}
	}

	/**
	 * Counts the spawnable collision rects (five shorts each): enemy rects (0x8000) with a
	 * non-zero unit id and object rects (0xC000) without bit 0x1000. The track arrays get that
	 * size with every entry unused until buildTracks pass 3 fills them.
	 */
	public static void initTracks() {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return;

		int count = 0;
		int idx = 0;
		for (int i = 0; i < GameView.collisionCount; i++) {
			int kind = GameView.collisionRects[idx] & 0xe000;
			if ((kind == 32768 && (GameView.collisionRects[idx] & 0x7e0) >> 5 != 0)
					|| (kind == 49152 && (GameView.collisionRects[idx] & 0x1000) == 0))
				count++;
			idx += 5;
		}
		trackFlags = new int[count];
		trackHealth = new int[count];
		trackOwner = new int[count];
		trackX = new short[count];
		trackY = new short[count];
		for (int i = 0; i < count; i++)
			trackFlags[i] = 0x1;
		for (int i = 0; i < 12; i++) {
			Unit unit = ((Unit) gameObjects[1 + i]);
			if (unit != null)
				unit.reset();
		}
	}

	/**
	 * Frees map objects and then drops every object reference, including the player in slot 0.
	 */
	public static void releaseTracks() {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		releaseMapObjects(true);
		for (int i = 0; i < 12; i++)
			gameObjects[1 + i] = null;
		for (int i = 0; i < 1; i++)
			gameObjects[i] = null;
	}

	/**
	 * Always frees the map-specific handles 4-35, unloads the units and drops the track arrays;
	 * keep also frees handles 0-3 and unloads the player.
	 */
	public static void releaseMapObjects(boolean keep) {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		if (keep) {
			for (int i = 0; i < 4; i++) {
				GameView.releaseResource(soundIds[i], 0x3);
				soundIds[i] = -1;
			}
			for (int i = 0; i < 1; i++) {
				if (gameObjects[i] != null)
					gameObjects[i].unload(keep);
			}
		}
		for (int i = 4; i < soundIds.length; i++) {
			GameView.releaseResource(soundIds[i], 0x3);
			soundIds[i] = -1;
		}
		for (int i = 0; i < 12; i++) {
			if (gameObjects[1 + i] != null)
				gameObjects[1 + i].unload(keep);
		}
		trackFlags = null;
		trackHealth = null;
		trackOwner = null;
		trackX = null;
		trackY = null;
	}

	/**
	 * Scans the collision rects for spawn points in the same order as initTracks. The header short
	 * holds the type in bits 13-15 and data below; pass 2 loads graphics, pass 3 records
	 * positions.
	 */
	public static void buildTracks(int pass) {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		int found = 0;
		int saveIndex = -1;
		int unitId = -1;
		int kind = -1;
		short frameId = -1;
		short frameVariant = -1;
		int reward = 0;
		int num = 0;
		int rect = 0;
		for (int i = 0; i < GameView.collisionCount; i++, rect += 5) {
			int data = GameView.collisionRects[rect] & 0x1fff;
			switch (GameView.collisionRects[rect] & 0xe000) {
			case 32768:
				// Enemy: unit id in bits 5-10, index within the map in bits 0-4. Stats bit 1 makes
				// kind 2; otherwise kind 1, whose id lookupScript may replace for the current
				// story step.
				unitId = (data & 0x7e0) >> 5;
				if (unitId == 0)
					continue;
				if ((unitStats[unitId * 4 + 3] & 1) != 0)
					kind = 2;
				else {
					kind = 1;
					if (lookupScript(1, unitId) >= 0)
						unitId = lookupScript(1, unitId);
				}
				// Map numbers are offset by 102: the starting map byte -85 reads as 171, giving
				// map index 69.
				saveIndex = enemyFlagIndex((saveData[27] & 0xFF) - 102,
						(data & 0x1f) >> 0);
				// 0x400 notes that the map has a unit with stats bit 2; 0x800 that one of them is
				// already defeated, in which case the point is skipped.
				if ((unitStats[unitId * 4 + 3] & 2) != 0)
					stateBits |= 0x400;
				if (GameView.getBit(saveData, saveIndex, 0, 1,
						enemyFlagsOffset)) {
					if ((stateBits & 0x400) != 0)
						stateBits |= 0x800;
					continue;
				}
				frameId = unitTable[unitId * 13 + 0];
				frameVariant = frameTable[frameId * 2 + 1];
				reward = unitTable[unitId * 13 + 9] * 15;
				found = 1;
				break;
			case 49152:
				kind = 3;
				// Object: id in bits 6-10, index in bits 0-5; it is skipped when objectFlags bit
				// 0x4000 is set or its bit in the record section at offset 72 is already set.
				unitId = (data & 0x7c0) >> 6;
				if ((objectFlags[unitId * 2 + 0] & 0x4000) != 0)
					continue;
				saveIndex = itemFlagIndex((saveData[27] & 0xFF) - 102,
						(data & 0x3f) >> 0);
				if (GameView.getBit(saveData, saveIndex, 0, 1, 72))
					continue;
				frameId = objectTable[unitId * 5 + 0];
				frameVariant = frameTable[frameId * 2 + 1];
				reward = 0;
				found = 1;
				break;
			default:
				break;
			}
			if (found != 0) {
				found = 0;
				// A frame id of -1 ends the whole scan, so later spawn points are never processed.
				if (frameId == -1)
					return;
				switch (pass) {
				case 2:
					// Each frame's graphics load once, cached in soundIds; a kind 1 enemy also
					// loads the frame of the unit linked in its column 2.
					if (soundIds[frameId] == -1) {
						short resId = frameTable[frameId * 2 + 0];
						soundIds[frameId] = GameView.loadResource(resId,
								frameVariant, 3);
					}
					if (kind == 1) {
						unitId = unitTable[unitId * 13 + 2];
						if (unitId != -1) {
							frameId = unitTable[unitId * 13 + 0];
							frameVariant = frameTable[frameId * 2 + 1];
							short resId = frameTable[frameId * 2 + 0];
							soundIds[frameId] = GameView.loadResource(resId,
									frameVariant, 3);
						}
					}
					break;
				case 3: {
					// Spawn point is the rect's horizontal centre just above its bottom; the
					// reward is column 9 of the unit row times 15.
					int x = (GameView.collisionRects[rect + 1] + GameView.collisionRects[rect + 3]) >> 1;
					int y = GameView.collisionRects[rect + 4] - 1;
					trackX[num] = (short) x;
					trackY[num] = (short) y;
					trackFlags[num] = ((kind & 0xFF) << 24)
							| ((unitId & 0xFF) << 8) | 0;
					trackHealth[num] = reward;
					trackOwner[num] = saveIndex;
					num++;
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Marks the unit's spawn point unused so updateTracks never spawns it again.
	 */
	public static void releaseTrack(Unit unit) {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return;

		if (unit.trackIndex != -1)
			trackFlags[unit.trackIndex] |= 0x1;
	}

	/**
	 * Streams map units in and out by view. Spawn points inside a zone rect overlapping the
	 * player's window are flagged in view; units whose points left view are despawned and their
	 * state stored; points in view without a unit are spawned.
	 */
	public static void updateTracks() {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return;

		int baseX = GameView.layerData[10];
		int baseY = GameView.layerData[11];
		int maxX = baseX + GameView.layerData[12];
		// The window is layerData[10..13]; its bottom is shortened by the player's height before
		// testing overlap.
		int maxY = baseY + GameView.layerData[13] - player.sizeH;
		for (int i = 0; i < trackFlags.length; i++)
			trackFlags[i] &= ~0x4;
		int rect = 0;
		for (int i = 0; i < GameView.collisionCount; i++) {
			// Zone rects have type bits 0; reading the four edges after skipping the header also
			// advances rect by five, as the other branch does.
			if ((GameView.collisionRects[rect] & 0xe000) == 0) {
				rect++;
				short left = GameView.collisionRects[rect++];
				short top = GameView.collisionRects[rect++];
				short right = GameView.collisionRects[rect++];
				short bottom = GameView.collisionRects[rect++];
				if (maxX >= left && maxY >= top && baseX <= right
						&& baseY <= bottom) {
					for (int j = 0; j < trackFlags.length; j++) {
						if ((trackFlags[j] & (0x4 | 0x1)) == 0
								&& trackX[j] >= left && trackX[j] <= right
								&& trackY[j] >= top && trackY[j] <= bottom)
							trackFlags[j] |= 0x4;
					}
				}
			} else
				rect += 5;
		}

		for (int i = 0; i < trackFlags.length; i++) {
			if ((trackFlags[i] & 0x1) == 0
					&& (trackFlags[i] & 0x2) != 0
					&& (trackFlags[i] & 0x4) == 0) {
				int slot = ((trackFlags[i] >> 16) & 0xFF);
				Unit unit = (Unit) gameObjects[slot];
				// Units in action states 4 or 8 get their remaining counter times velocity applied
				// first, so the stored position is where the move would end.
				if ((unit.actionState & (0x4 | 0x8)) != 0) {
					unit.x += (unit.counter * unit.velX);
					unit.y += (unit.counter * unit.velY);
				}
				trackHealth[i] = (unit.health);
				trackX[i] = (short) (unit.x >> 8);
				trackY[i] = (short) (unit.y >> 8);
				unit.stopMoving();
				notifyDeath(-1, null);
				trackFlags[i] &= ~0x2;
				// The status bar is cleared when the leaving unit's maxHealth is at least its
				// maximum; flag 0x40000 retires the spawn point for good.
				if (unit.maxHealth >= statusValues[3]) {
					statusValues[3] = 0;
				}
				if ((unit.flags & 0x4 << 16) != 0) {
					releaseTrack(unit);
				}
			}
		}

		for (int i = 0; i < trackFlags.length; i++) {
			// Spawns only for entries that are in view, not already spawned, not unused and not
			// suppressed (0x11 covers 0x1 and 0x10); with no free unit slot the rest wait for the
			// next tick.
			if ((trackFlags[i] & 0x11) == 0
					&& (trackFlags[i] & 0x2) == 0
					&& (trackFlags[i] & 0x4) != 0) {
				int kind = ((trackFlags[i] >> 24) & 0xFF);
				int owner = ((trackFlags[i] >> 8) & 0xFF);
				int slot = spawnTrack(trackX[i] << 8, trackY[i] << 8, kind,
						-1, owner, trackOwner[i], true);
				if (slot == -1)
					return;
				Unit unit = (Unit) gameObjects[slot];
				unit.trackIndex = ((byte) i);
				unit.saveIndex = trackOwner[i];
				unit.health = trackHealth[i];
				// Bits 16-23 record the unit's object slot so the despawn pass can find it.
				trackFlags[i] &= ~(0xFF << 16);
				trackFlags[i] |= ((slot & 0xFF) << 16);
				trackFlags[i] |= 0x2;
			}
		}
	}

	/**
	 * Gives an object its kind and frame data from a loaded resource handle, with sprite mode 2
	 * and tint -65536.
	 */
	public static void setupObject(int kind, int index, int resource) {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		gameObjects[index].kind = (kind);
		gameObjects[index].frameData = ((byte[]) GameView
				.getResource(resource));
		gameObjects[index].spriteMode = 2;
		gameObjects[index].setTint(-65536);
	}

	public static void initEffects(int count) {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		effectSlots = new int[count];
		effectTimers = new int[count];
		for (int i = 0; i < effectSlots.length; i++)
			effectSlots[i] = -1;
		effectCursor = 0;
		activeEffects = 0;
		activeSpecial = 0;
	}

	public static void clearEffects() {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return;

		effectSlots = null;
		effectTimers = null;
	}

	/**
	 * Adds an effect. Mode 0 is a floating number; any other mode is a sprite effect, limited to 7
	 * at once. The search stops at a suitable slot or after a full loop, so with none found the
	 * slot at the cursor is overwritten.
	 */
	public static void spawnEffect(int value, int x, int y, int kind,
			int spread, int param, int mode) {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		int idx = 0;
		// Three or more numbers already showing: reuse the next slot whose stored mode is 0 rather
		// than looking for a free one.
		if (mode == 0 && activeEffects >= 3) {
			while (idx < effectSlots.length) {
				if (((effectTimers[effectCursor] >> 14) & 0x3) == 0)
					break;
				idx++;
				effectCursor++;
				if (effectCursor >= effectSlots.length)
					effectCursor = 0;
			}
		} else {
			if (mode != 0 && activeSpecial >= 7)
				return;
			while (idx < effectSlots.length) {
				if (effectSlots[effectCursor] == -1)
					break;
				idx++;
				effectCursor++;
				if (effectCursor >= effectSlots.length)
					effectCursor = 0;
			}
		}
		if (mode == 0) {
			effectTimers[effectCursor] = 0xA;
			// Number effects start with life 10, a random x jitter centred on zero spanning
			// spread, and y lifted by param.
			int off = GameView.randomInRange(0, spread) - (spread >> 1);
			effectSlots[effectCursor] = (((x + off) << 16) | (y - param) & 0xFFFF);
			activeEffects++;
		} else {
			effectTimers[effectCursor] = (param & 0xFF);
			effectSlots[effectCursor] = (((x) << 16) | (y) & 0xFFFF);
			activeSpecial++;
		}
		// Packs kind into bits 8-13 and mode into bits 14-15 above the life or frame byte.
		effectTimers[effectCursor] |= ((((mode & 0x3) << 6) | (kind & 0x3F)) << 8);
		effectTimers[effectCursor] |= ((Math.abs(value) & 0xFFFF) << 16);
	}

	public static void resetEffects() {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		effectCursor = 0;
		activeEffects = 0;
		activeSpecial = 0;
		for (int i = 0; i < effectSlots.length; i++)
			effectSlots[i] = -1;
	}

	/**
	 * Draws and advances every effect. Numbers draw their digits and sprite 87 after them, rise 5
	 * pixels per frame and vanish after 10 frames, about 50 pixels. Sprite effects (mode 2 sprite
	 * 747, mode 3 sprite 116) advance a frame until drawSprite reports the animation done.
	 */
	public static void drawEffects(Graphics graphics) {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		boolean done = false;
		int shift = 0;
		for (int i = 0; i < effectSlots.length; i++) {
			if (effectSlots[i] != -1) {
				int ex = ((effectSlots[i]) >> 16);
				int ey = ((effectSlots[i]) & 0xFFFF);
				int sx = GameView.originX + centerX + GameView.getLayerDeltaX(0, ex);
				int sy = GameView.originY + centerY + GameView.getLayerDeltaY(0, ey);
				int value = (effectTimers[i] & ~0xFFFF) >> 16;
				// This reads bits 14-15, the mode given to spawnEffect, not the kind bits.
				int kind = ((effectTimers[i]) >> 14) & 0x3;
				if (kind == 0) {
					int life = (effectTimers[i]) & 0xFF;
					GameView.drawSprite(graphics, GameView.drawNumber(graphics,
							value, sx + shift - GameView.originX, sy
									- GameView.originY, 0, false, -1, 0), sy
							- GameView.originY, 87, 0, -1, true, 0,
							(byte[]) GameView.getResource(soundIds[1]));
					if (--life <= 0) {
						effectSlots[i] = -1;
						activeEffects--;
					} else {
						ey -= 5;
						effectSlots[i] = (effectSlots[i] & ~0xFFFF)
								+ (ey & 0xFFFF);
						effectTimers[i] = (effectTimers[i] & ~0xFF)
								+ (life & 0xFF);
					}
				} else {
					// The byte cast keeps the frame counter signed, so a param above 127 starts
					// negative.
					int life = ((byte) (effectTimers[i] & 0xFF));
					int ident = -1;
					int snd = -1;
					if (kind == 2) {
						ident = 747;
						snd = 0;
					} else if (kind == 3) {
						ident = 116;
						snd = 3;
					}
					if (ident != -1) {
						done = GameView.drawSprite(graphics,
								centerX + GameView.getLayerDeltaX(0, ex),
								centerY + GameView.getLayerDeltaY(0, ey),
								ident, life, -1, true, 0,
								(byte[]) GameView.getResource(soundIds[snd]));
						if (!done)
							life++;
					}
					if (done) {
						effectSlots[i] = -1;
						activeSpecial--;
					} else {
						effectTimers[i] = (effectTimers[i] & ~0xFF)
								+ (life & 0xFF);
						effectSlots[i] = ((ex << 16) | (ey & 0xFFFF));
					}
				}
			}
		}
	}

	/**
	 * Recomputes suppression (0x10) for used spawn points: enemies kind 1 and 2 query lookupScript
	 * types 1 and 4, objects type 2. -2 suppresses; kind 2 is also suppressed when the result
	 * names another map, unless it is -1.
	 */
	public static void markTracks() {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return;

		for (int i = 0; i < trackFlags.length; i++) {
			if ((trackFlags[i] & 0x1) == 0) {
				int script = -2;
				int kind = ((trackFlags[i] >> 24) & 0xFF);
				int bit;
				if (kind == 1)
					bit = 1;
				else if (kind == 2)
					bit = 4;
				else if (kind == 3)
					bit = 2;
				else
					continue;
				script = lookupScript(bit, ((trackFlags[i] >> 8) & 0xFF));
				if (script == -2 || (kind == 2 && (saveData[27] & 0xFF) != script && script != -1))
					trackFlags[i] |= 0x10;
				else
					trackFlags[i] &= ~0x10;
			}
		}
	}

	/**
	 * Starts a game session: dialog text 210, HUD and particle buffers, one portrait slot per
	 * pageMap entry, an area capped at 240 by 240, and state bits for clearing the screen (0x200),
	 * recomputing the bars (0x2) and dropping held keys after loading (0x1). menuMode and phase 0
	 * make updateGame run loadStep from the first phase.
	 */
	public static void initStatus() {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		GameView.loadTextResource(210);
		dialogChars = GameView.textChars;
		dialogLines = GameView.lineOffsets;
		statusValues = new short[4];
		particles = new int[12 * 7];
		drawOrder = new int[20];
		pageSprites = new ImageSet[pageMap.length];
		pendingLevel = -1;
		GameScreen.stateFlags &= ~0x4000;
		// nextMap starts at the previous-map byte of the record.
		nextMap = saveData[28] & 0xFF;
		GameView.areaWidth = Math.min(240, GameView.screenWidth);
		GameView.areaHeight = Math.min(240, GameView.screenHeight);
		GameView.originX = (GameView.screenWidth - GameView.areaWidth) >> 1;
		GameView.originY = (GameView.screenHeight - GameView.areaHeight) >> 1;
		stateBits = 512 | 0x2 | 0x1;
		menuMode = 0;
		phase = 0x0;
	}

	/**
	 * Ends the session and frees everything initStatus and loading created.
	 */
	public static void shutdown() {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		unloadMap(true);
		releaseSprites(false);
		clearEffects();
		player = null;
		releasePortraits();
		GameView.resetTextState();
		dialogChars = null;
		dialogLines = null;
		statusValues = null;
		particles = null;
		drawOrder = null;
		pageSprites = null;
		System.gc();
		menuMode = 0x0;
	}

	/**
	 * Frees the map and its objects, asks for a black clear on the next paint, and returns true
	 * when resumeIfNeeded wrote a save.
	 */
	public static boolean unloadMap(boolean keep) {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return false;

		GameView.releaseMap();
		releaseMapObjects(keep);
		if (overlaySprite != null) {
			RandomSource.release(overlaySprite);
			overlaySprite = null;
		}
		stateBits |= 512;
		return resumeIfNeeded();
	}

	/**
	 * State bit 0x10000 requests a save: the current map becomes the resume map with no previous
	 * map, and the record is written to its slot.
	 */
	public static boolean resumeIfNeeded() {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return false;

		if ((stateBits & 0x0001 << 16) != 0) {
			stateBits &= ~(0x0001 << 16);
			saveData[25] = saveData[27];
			saveData[26] = -1;
			saveGame();
			return true;
		}
		return false;
	}

	/**
	 * Sets up the player from handle 0, resets its state and stats, and computes the next level
	 * threshold, e.g. level 0 needs 1000.
	 */
	public static void startPlayer() {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		setupObject(0, 0, soundIds[0 * 4 + 0]);
		gameObjects[0].reset();
		tmpState[0] = 0;
		tmpState[1] = 0;
		gameObjects[0].loadStats(tmpState);
		player = ((Fighter) gameObjects[0]);
		player.resetState();
		levelUpXp = xpForLevel((saveData[1] & 0xFF));
		stateBits |= 0x0002;
	}

	/**
	 * Sets up the current map: story variables, first-visit progress, map chunk, centring, timers,
	 * the pending map event and feature flags. Nothing happens when the current map byte is -1.
	 */
	public static void resetGame() {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		if (saveData[27] == -1)
			return;
		stateBits &= ~0x204540;
		// Entering a map counts as event type 3 for the story step table.
		updateVar(3, (saveData[27] & 0xFF));
		saveData[30] = 0;
		// A map's first visit sets its bit and increments the progress byte 4.
		if (!GameView.getBit(saveData, (saveData[27] & 0xFF) - 102, 0x0,
				0x1, mapFlagsOffset)) {
			GameView.setBit(saveData, (saveData[27] & 0xFF) - 102, 0x0,
					0x1, mapFlagsOffset);
			saveData[4]++;
		}
		GameView.loadMapChunk((saveData[27] & 0xFF), -1,
				eventTable[(saveData[29]) * 5 + 3]);
		GameView.setLayerBounds(0, GameView.areaWidth, GameView.areaHeight);
		// Centres the map in the area: area 240 and map width 200 give centerX 20.
		centerX = (GameView.areaWidth - GameView.layerData[12]) >> 1;
		centerY = (GameView.areaHeight - GameView.layerData[13]) >> 1;

		RandomSource.placeImage(GameView.layers[0], GameView.originX
				+ centerX, GameView.originY + centerY);
		GameView.buildWalkGrid(0);
		timerTotal = 0;
		timerElapsed = 0;
		answerTotal = 0;
		borderInsetX = 0;
		borderInsetY = 0;
		statusValues[3] = 0;
		actionTimer = 0;
		// Map events map to dialog ids from 206; lookupScript may cancel (-2) or redirect it, and
		// an event whose save bit is already set is dropped.
		if (GameView.mapEvent == -1)
			pendingLevel = -1;
		else
			pendingLevel = GameView.mapEvent + 206;

		int script = lookupScript(0, pendingLevel);
		if (script == -2
				|| GameView.getBit(saveData, pendingLevel - 206, 0x0,
						0x1, eventFlagsOffset))
			pendingLevel = -1;
		else if (script > -1)
			pendingLevel = (script);

		flags = lookupScript(3, (saveData[27] & 0xFF));
		if (flags <= 0)
			flags = 0;
		// Feature bit 0x80 loads image 25, which drawParticles uses for its animated sprites.
		if ((flags & 0x80) != 0)
			overlaySprite = RandomSource.loadImage(25, 0);
		else
			overlaySprite = null;
	}

	/**
	 * Requests a map change and returns true when refused. Target packs the map in bits 0-8, an
	 * entry point in bits 9-10 and a return flag in bit 11: 0x0A05 is map 5, entry 1, returning.
	 */
	public static boolean requestMapChange(int target) {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return false;

		boolean returning = (target & 0x800) != 0;
		int entry = target >> 9 & 3;
		if (returning) {
			// A return is refused in mode 12 toward the previous map, and whenever state bit
			// 0x100000 is clear.
			if ((target & 0x1ff) == (saveData[28] & 0xFF) && menuMode == 12)
				return true;
			if ((stateBits & 0x100000) == 0)
				return true;
			stateBits |= 0x40;
		} else {
			stateBits &= ~0x40;
		}
		int script = lookupScript(6, target & 0x1ff);
		if (script >= 0)
			nextMap = script;
		else
			nextMap = target & 0x1ff;
		// In mode 12 at story step 30, a zero from randomInRange(0, 16) diverts the change to map
		// 147.
		if (menuMode == 12 && saveData[29] == 30 && GameView.randomInRange(0, 16) == 0)
			nextMap = 147;
		nextMap |= (entry & 3) << 9;
		// 0x8 makes updateGame switch maps and 0x200 clears the screen; clearing 0x1000 lets
		// dialog portraits trigger their music again.
		stateBits |= 0x208;
		stateBits &= ~0x901000;
		player.flags &= ~0x8220;
		return false;
	}

	/**
	 * Last loading phase: resets draw order, enters the player into the map, primes particles and
	 * tracks, picks menuMode from the map and queues the map music.
	 */
	public static void finishLoad() {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return;

		stateBits &= 0xfefffffb;
		player.flags &= ~0x80000;
		for (int i = 0; i < drawOrder.length; i++)
			drawOrder[i] = 0;
		drawCount = 0;
		player.enterLevel();
		initParticles();
		updateTracks();
		resetEffects();
		updateMenuMode();
		boolean musicIdle = !queueMusic(GameView.mapMusic, 2);
		// Nothing pending and no new music: cached resources are released and garbage collected
		// while nothing is playing.
		if (pendingLevel == -1 && musicIdle) {
			RandomSource.releaseCache(2);
			System.gc();
		}
		stateBits |= 2;
		// Bit 1, set by initStatus, drops input held during the first load only.
		if ((stateBits & 1) != 0)
			GameView.flags = 0;
		stateBits &= ~1;
	}

	/**
	 * In-map key handling. An open dialog gets the key; the shop reacts only every 8th tick unless
	 * player flag 0x20000 is set; other non-play modes ignore keys.
	 */
	public static void onGameKey(int key) {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		if ((stateBits & 0x80) != 0) {
			GameView.handleKeyInput(key);
		} else if (menuMode != 1 && menuMode != 10 && menuMode != 12) {
			if (menuMode == 11) {
				if ((player.flags & 0x20000) == 0) {
					if (GameView.animTick % 8 != 0)
						return;
					if ((player.flags & 0x20000) != 0)
						return;
				}
				onShopKey(key, false);
			}
		} else if (key != -6 && key != 42 || menuMode == 9) {
			// Accept at a portal queues its event (206 plus the portal's low 12 bits) once a frame
			// has painted (0x400000), unless lookupScript cancels it or it was seen; key 48 sets
			// player flag 0x80000000.
			if ((GameView.flags & 1) != 0 && (player.flags & 0x800000) == 0) {
				if (GameView.portalIndex != -1 && (stateBits & 0x80) == 0
						&& (stateBits & 0x400000) != 0) {
					actionTimer = 0;
					pendingLevel = 206 + ((GameView.portalIndex & 0xffff) >> 0 & 0xfff);
					int script = lookupScript(0, pendingLevel);
					if (script != -2
							&& !GameView.getBit(saveData, pendingLevel - 206, 0, 1, eventFlagsOffset)) {
						if (script > -1)
							pendingLevel = script;
					} else {
						pendingLevel = -1;
					}
				}
			} else if (key == 48) {
				player.flags |= 0x80000000;
			}
		} else {
			// Back opens the shop, but only while the 16-bit value at record bytes 2-3 is above 0.
			shopCursor = 0;
			if (GameView.readShort(saveData, 2) > 0)
				menuMode = 11;
		}
	}

	/**
	 * One in-map tick. Returns true when it loaded, reloaded or left, so the caller can skip other
	 * work that tick.
	 */
	public static boolean updateGame() {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return false;

		// Record bytes 16-19 count every 16th tick, the play time shown on the slot screen.
		if (GameView.animTick % 16 == 0) {
			int playTime = GameView.readInt32(saveData, 16);
			playTime++;
			GameView.writeInt32(saveData, 16, playTime);
		}
		if ((GameScreen.stateFlags & 0x40000) != 0 && (stateBits & 0x400) == 0
				&& queueMusic(GameView.mapMusic, 6))
			GameScreen.stateFlags &= ~0x40000;
		if ((stateBits & 0x80) != 0) {
			// updateDialog returns false while the dialog runs; phase 31 loads portraits and
			// rewards, phase 33 scores an answer packed in charState. The dialog text source is
			// restored afterwards.
			if (!GameView.updateDialog()) {
				if (GameView.phase == 31) {
					prepareDialog();
					GameView.phase = 34;
				} else if (GameView.phase == 33) {
					answerDialog(GameView.dialogId, GameView.charState >> 8 & 0xff,
							GameView.charState & 0xff, (GameView.charState >> 16 & 0xff) == 0);
				}
				GameView.setTextSource(dialogChars, dialogLines);
			} else {
				endDialog();
			}
		}
		// World logic runs with no dialog open, or with one whose render flag 1 is set.
		if ((stateBits & 0x80) == 0 || (stateBits & 0x80) != 0 && (GameView.renderFlags & 1) != 0) {
			switch (menuMode) {
			case 0:
				loadStep();
				return true;
			case 1:
			case 10:
			case 12:
				break;
			case 4:
				GameScreen.pendingMode = 6;
				GameScreen.stateFlags |= 0x400a;
				shutdown();
				return true;
			// Reloads the slot: the resume map captured before the reload becomes the current map,
			// and play time survives the reload; phase 1 rebuilds the map without resetting the
			// player state again.
			case 5: {
				unloadMap(false);
				byte savedMap = saveData[25];
				int playTime = GameView.readInt32(saveData, 16);
				writeSection(currentSlot, 0);
				GameView.writeInt32(saveData, 16, playTime);
				saveGame();
				saveData[27] = savedMap;
				saveData[28] = -1;
				player.resetState();
				phase = 1;
				menuMode = 0;
				stateBits &= ~0x10;
				return true;
			}
			case 13:
				// Border close: insets grow by timerElapsed pixels per tick, starting at 20 and
				// shrinking by 2 while above 3; once closed the counter runs down to -32 as a
				// pause, then the map change proceeds.
				if (!closeBorders(timerElapsed)) {
					if (timerElapsed > 3)
						timerElapsed -= 2;
					return false;
				}
				timerElapsed--;
				if (timerElapsed > -32)
					return false;
				// fall through
			case 7:
				if (unloadMap(false))
					System.gc();
				stateBits &= ~8;
				// The current map becomes the previous one and nextMap's low 9 bits the new one;
				// entry bits 9-10 are dropped here.
				saveData[28] = saveData[27];
				saveData[27] = (byte) (nextMap & 0x1ff);
				phase = 1;
				menuMode = 0;
				return true;
			case 8:
				resumeIfNeeded();
				GameScreen.pendingMode = 1;
				GameScreen.stateFlags |= 0xa;
				shutdown();
				return true;
			case 9:
				stateBits |= 0x80000;
				break;
			case 11: {
				// Shop navigation runs every 6th tick unless player flag 0x20000 is set; each
				// direction flag is passed on with its own key code.
				if ((player.flags & 0x20000) == 0) {
					if (GameView.animTick % 6 != 0) {
						player.checkKeysReleased();
						return false;
					}
					if ((player.flags & 0x20000) != 0) {
						player.checkKeysReleased();
						return false;
					}
				}
				if ((GameView.flags & 4) != 0)
					onShopKey(1, true);
				else if ((GameView.flags & 8) != 0)
					onShopKey(6, true);
				else if ((GameView.flags & 0x20) != 0)
					onShopKey(5, true);
				else if ((GameView.flags & 0x10) != 0)
					onShopKey(2, true);
				player.checkKeysReleased();
				return false;
			}
			default:
				return false;
			}
			// With the world not paused, the event countdown can fire the pending event, but not
			// while 0x2 (set by finishLoad, cleared by paintGame) or 0x100 is set, so it waits for
			// the first painted frame.
			if ((stateBits & 4) == 0) {
				actionTimer--;
				if (actionTimer <= 0) {
					actionTimer = 0;
					if ((stateBits & 0x102) == 0)
						triggerPendingEvent();
				}
				if ((stateBits & 0x80) != 0)
					return false;
				// A negative pauseTimer, as startDialog sets, never reaches zero here, so that
				// freeze lasts until setFreeze(false, ...) is called.
				if ((stateBits & 0x10) != 0) {
					pauseTimer--;
					if (pauseTimer == 0) {
						pauseTimer = 0;
						setFreeze(false, 0, false);
					}
				}
				drawCount = 0;
				if ((stateBits & 4) == 0)
					player.updateCamera();
				player.move();
				player.drawX = (centerX << 8) + GameView.getLayerFixedX(0, player.x);
				player.drawY = (centerY << 8) + GameView.getLayerFixedY(0, player.y);
				// The player's entry has slot and type 0 and its layer-relative y as depth.
				drawOrder[drawCount++] = 0 | GameView.getLayerDeltaY(0, player.y >> 8) & 0xffff;
				// Column 4 of the current story row names a companion; spawnCompanion sets player
				// flag 0x80000, so it spawns once per map load.
				short companion = eventTable[saveData[29] * 5 + 4];
				if (companion >= 0 && (player.flags & 0x80000) == 0 && menuMode != 12)
					spawnCompanion(companion);
				for (int i = 0; i < 12; i++) {
					Unit unit = (Unit) gameObjects[1 + i];
					if ((unit.flags & 0x10) != 0) {
						if ((stateBits & 4) == 0)
							unit.update();
						if ((unit.flags & 0x10) != 0) {
							unit.drawX = (centerX << 8) + GameView.getLayerFixedX(0, unit.x);
							unit.drawY = (centerY << 8) + GameView.getLayerFixedY(0, unit.y);
							// Spawnable units write their position back to their spawn point so a
							// despawn and respawn keeps it.
							if ((unit.kind == 3 || unit.kind == 1 || unit.kind == 2) && unit.trackIndex != -1
									&& unit.saveIndex != -1 && (trackFlags[unit.trackIndex] & 1) == 0) {
								trackX[unit.trackIndex] = (short) (unit.x >> 8);
								trackY[unit.trackIndex] = (short) (unit.y >> 8);
							}
							// Units with depth below 1024 join the sort; the rest are painted
							// after effects in paintGame.
							if (unit.depth < 1024)
								drawOrder[drawCount++] = (1 + i & 0xff) << 24 | 0x10000 | unit.depth & 0xffff;
						}
					}
				}
				if (menuMode == 10) {
					if ((saveData[30] & 0xff) > 250)
						saveData[30] = -6;
					if (player.actionState != 5)
						timerElapsed++;
					if (timerElapsed > timerTotal || (saveData[30] & 0xff) >= 250) {
						timerElapsed = 0;
						stateBits |= 0x100000;
						if ((saveData[27] & 0xff) != 168 && (saveData[27] & 0xff) != 199)
							startDialog(277);
						else
							startDialog(236);
					}
				}
				// A map change request goes straight to mode 7, except in mode 12 where mode 13
				// closes the borders first and a return restores dialog text and queues page 5.
				if ((stateBits & 8) != 0) {
					if (menuMode != 12) {
						menuMode = 7;
					} else {
						if ((stateBits & 0x40) != 0) {
							GameView.setTextSource(dialogChars, dialogLines);
							queueMusic(5, 2);
						}
						timerElapsed = 20;
						menuMode = 13;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Paints the in-map frame: map, sorted objects, effects, particles, borders and HUD in play
	 * modes, the shop in mode 11, and the dialog on top.
	 */
	public static void paintGame(Graphics graphics) {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return;

		if ((stateBits & 0x200) != 0) {
			stateBits &= ~0x200;
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		}
		// While a dialog is open, render flag 1 lets the world keep updating under it.
		if ((stateBits & 0x80) != 0)
			GameView.renderFlags |= 1;
		// The shop is painted only in mode 11, and under an open dialog only when not yet fully
		// drawn.
		if (menuMode != 12 && menuMode != 1 && menuMode != 9 && menuMode != 10 && menuMode != 13) {
			if (menuMode == 11 && ((stateBits & 0x80) == 0 || (shopFlags & 1) == 0))
				paintShop(graphics);
		} else {
			GameView.drawLayer(0, graphics, GameView.originX + shakeX + centerX,
					GameView.originY + shakeY + centerY, false);
			if ((stateBits & 0x4000000) != 0 || player.actionState == 4) {
				stateBits &= 0xfbffffff;
				graphics.setColor(flashColor);
				graphics.fillRect(GameView.originX, GameView.originY, GameView.screenWidth, GameView.screenHeight);
			}
			drawSorted(graphics);
			drawEffects(graphics);
			for (int i = 0; i < 12; i++) {
				Unit unit = (Unit) gameObjects[1 + i];
				if ((unit.flags & 0x10) != 0 && unit.depth >= 1024)
					unit.paint(graphics);
			}
			shakeY = 0;
			shakeX = 0;
			drawParticles(graphics, 0);
			graphics.setColor(0);
			// Black bars mask everything outside the centred map, widened by the border insets
			// during the closing transition.
			int borderX = GameView.originX + centerX;
			graphics.fillRect(0, 0, borderX + 1 + borderInsetX, GameView.screenHeight);
			graphics.fillRect(GameView.screenWidth - borderX - 1 - borderInsetX, 0, borderX + 1 + borderInsetX, GameView.screenHeight);
			int borderY = GameView.originY + centerY;
			graphics.fillRect(0, 0, GameView.screenWidth, borderY + 1 + borderInsetY);
			graphics.fillRect(0, GameView.screenHeight - borderY - 1 - borderInsetX, GameView.screenWidth, borderY + 1 + borderInsetX);
			if (menuMode == 13 && (stateBits & 0x40) != 0) {
				int textWidth = GameView.measureLine(0, 82);
				GameView.drawVerticalGradient(graphics, 0, (GameView.screenHeight >> 1) + 2, GameView.screenWidth, 15, 88,
						48127, 16);
				if ((GameView.animTick & 4) != 0)
					GameView.drawSprite(graphics, (GameView.screenWidth >> 1) - GameView.originX,
							(GameView.screenHeight >> 1) - 8 - GameView.originY, 171, 5, -1, true, 0,
							(byte[]) GameView.getResource(soundIds[1]));
				GameView.drawWrappedText(graphics, 82, (GameView.screenWidth - textWidth >> 1) - GameView.originX,
						(GameView.screenHeight >> 1) + 3 - GameView.originY, 0, 0, 0, 0);
			}
			// HUD coordinates are absolute, so the origin is zeroed and restored afterwards;
			// 0x80000 (mode 9) hides the HUD.
			if ((stateBits & 0x80000) == 0) {
				int savedX = GameView.originX;
				int savedY = GameView.originY;
				GameView.originY = 0;
				GameView.originX = 0;
				if ((stateBits & 2) != 0) {
					// Bars are recomputed only when bit 2 asks. The 64-pixel bar shows progress
					// from the value at byte 9 to levelUpXp: 1000 to 1220 with 1110 gives 32. A
					// zero span gives 0.
					xpBarWidth = levelUpXp - GameView.readInt32(saveData, 9) == 0 ? 0
							: (GameView.readInt32(saveData, 5) - GameView.readInt32(saveData, 9)) * 64
									/ (levelUpXp - GameView.readInt32(saveData, 9));
					hpBarWidth = GameView.readShort(saveData, 2) * 64 / player.maxEnergy;
				}
				int frame;
				// Frame 3 marks that the active item equals the first slot [24], frame 4 that it
				// does not.
				if (saveData[15] == saveData[24])
					frame = 3;
				else
					frame = 4;
				GameView.drawSprite(graphics, GameView.screenWidth >> 1, 4, 252, saveData[15], -1, true, 0,
						(byte[]) GameView.getResource(soundIds[1]));
				GameView.drawSprite(graphics, GameView.screenWidth >> 1, 4, 171, frame, -1, true, 0,
						(byte[]) GameView.getResource(soundIds[1]));
				GameView.drawFrame(graphics, 16777215, 12255232, GameView.originX + 10, GameView.originY + 4, 68, 7, 1);
				graphics.setColor(16776960);
				graphics.fillRect(GameView.originX + 10 + 2, GameView.originY + 4 + 2, hpBarWidth, 3);
				GameView.drawSprite(graphics, 10, 1, 92, 0, -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
				int textX = 4;
				int textY = 16;
				GameView.drawNumber(graphics, 1 + (saveData[1] & 0xff), textX + 22, textY, 0, false, -1, 0);
				GameView.drawFrame(graphics, 16777215, 0, 10, 11, 68, 5, 1);
				graphics.setColor(65280);
				graphics.fillRect(12, 13, xpBarWidth, 1);
				GameView.drawSprite(graphics, 4, 18, 92, 1, -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
				GameView.drawSprite(graphics, 40, 18, 92, 2, -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
				GameView.drawNumber(graphics, GameView.readInt32(saveData, 20), textX + 56, textY, 0, false, -1, 0);
				GameView.drawFrame(graphics, 16777215, 0, 10, GameView.screenHeight - 10, 68, 5, 1);
				graphics.setColor(65535);
				graphics.fillRect(12, GameView.screenHeight - 10 + 2, player.stamina * 64 / 64, 1);
				GameView.drawSprite(graphics, 10, GameView.screenHeight - 10 - 3, 92, 3, -1, true, 0,
						(byte[]) GameView.getResource(soundIds[1]));
				if ((stateBits & 0x200000) != 0) {
					GameView.drawSprite(graphics, 3, 35, 92, 4, -1, true, 0,
							(byte[]) GameView.getResource(soundIds[1]));
					if ((player.flags & 0x2000) == 0)
						stateBits &= ~0x200000;
				}
				if (statusValues[3] != 0) {
					int color = 16776960;
					short barMax;
					short barValue;
					// Right-aligned status bar at most 64 pixels wide: a maximum of 64 or more
					// caps the fill at 64 and blends its colour; max 40 with value 25 draws a
					// 40-pixel frame filled 25 pixels from the right.
					if (statusValues[3] / 64 >= 1) {
						barMax = 64;
						if (statusValues[2] > 64) {
							barValue = 64;
							color = GameView.blendColor(16776960, 65535, 256 * statusValues[2] / 256);
						} else {
							barValue = statusValues[2];
						}
					} else {
						barMax = statusValues[3];
						barValue = statusValues[2];
					}
					int barX = savedX + GameView.areaWidth - barMax - 6;
					int barY = 4;
					GameView.drawFrame(graphics, 16777215, 0, barX, barY, 68, 7, 1);
					graphics.setColor(color);
					graphics.fillRect(barX + barMax - barValue + 2, barY + 2, barValue, 3);
					GameView.drawSprite(graphics, savedX + GameView.areaWidth, barY - 4, glyphMap[statusValues[1] + 3],
							0, -1, true, 0, gameObjects[statusValues[0]].frameData);
				}
				if (menuMode == 10) {
					// The remaining ticks divided by 16 give the seconds passed to drawTime.
					int timeX = (GameView.areaWidth >> 1) - 15;
					drawTime(graphics, (timerTotal - timerElapsed) / 16, timeX, 24, false, false, true, true);
				}
				if (player.actionState == 5)
					GameView.drawSprite(graphics, GameView.screenWidth >> 1, GameView.screenHeight >> 1, 110, 0, -1, true,
							0, (byte[]) GameView.getResource(soundIds[1]));
				GameView.originX = savedX;
				GameView.originY = savedY;
			}
			stateBits &= ~2;
		}
		if ((stateBits & 0x80) != 0
				&& GameView.drawDialog(graphics, GameView.animTick, 0, GameView.screenHeight - GameView.boxHeight))
			paintDialog(graphics);
		// Marks that a frame was painted; portal actions in onGameKey wait for it.
		stateBits |= 0x400000;
	}

	/**
	 * Opens a shop: options are read from the type's row of 8 in abilityTable at 168 up to the
	 * first negative entry. The count fills both the option count and the item count, so the
	 * cursor first moves among options.
	 */
	public static void openShop(int type) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		int count;
		for (count = 0; count < 8 && abilityTable[type * 8 + 168 + count] >= 0; count++) {
		}
		shopFlags &= ~1;
		shopType = type;
		shopCursor = 0x80000000 | count << 16 | count << 8;
	}

	/**
	 * Paints the shop. shopFlags bit 1 records that the full screen is drawn; later frames redraw
	 * only panels whose state bits changed: 0x2 upgrade info, 0x4 success text 61, 0x8 failure
	 * text 62, 0x10 slot choice, 0x20 skill info.
	 */
	public static void paintShop(Graphics graphics) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		boolean selectedOwned = false;
		int rowHeight = 13;
		GameView.setTextSource(dialogChars, dialogLines);
		// A shop never opened gets type 0.
		if ((shopCursor & 0x80000000) == 0)
			openShop(0);
		int optionCount = (shopCursor & 0xf0000) >> 16;
		int option = (shopCursor & 0xf00000) >> 20;
		byte action = abilityTable[168 + shopType * 8 + ((shopCursor & 0xf00000) >> 20)];
		int item = (shopCursor & 0xff) >> 0;
		int x = 0 + GameView.originX;
		int y = 0 + GameView.originY;
		int w = GameView.areaWidth - 0;
		int h = GameView.areaHeight - 0;
		if ((shopFlags & 1) == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(x, y, w, h);
		}
		x += 2;
		y += 2;
		w -= 4;
		h -= 4;
		if ((shopFlags & 1) == 0) {
			graphics.setColor(175);
			graphics.fillRect(x, y, w, h);
			GameView.drawFrame(graphics, 16777215, 175, x + 48, y - 2, w - 48, 84, 2);
			graphics.drawImage(sprites[1].images[0], x, y, 20);
		}
		if ((shopFlags & 1) == 0 || (shopFlags & 0x10) != 0) {
			GameView.drawFrame(graphics, 16777215, (shopFlags & 0x10) == 0 ? 64 : 52479, x - 2, y + 82 - 36, 52, 36, 2);
		}
		// Six stat rows of 13 pixels with alternating colours, each label followed by a colon and
		// its value.
		if ((shopFlags & 1) == 0) {
			int lineH = 13;
			for (int row = 0; row < 6; row++) {
				graphics.setColor((row & 1) == 0 ? 175 : 223);
				graphics.fillRect(x + 52, y + row * lineH, w - 56 - 48, lineH);
				GameView.drawWrappedText(graphics, 63 + row, x + 52 - GameView.originX,
						y + row * lineH - GameView.originY, 0, 0, 0, 0);
				GameView.drawChar(graphics, ':', x + 70 - GameView.originX, y + row * lineH - GameView.originY, 0, -1);
				switch (row) {
				case 0: {
					int nx = GameView.drawNumber(graphics, GameView.readShort(saveData, 2), x + 76 - GameView.originX,
							y - GameView.originY, 0, false, -1, 0);
					GameView.drawWrappedText(graphics, 70, nx, y - GameView.originY, 0, 0, 0, 0);
					GameView.drawNumber(graphics, player.maxEnergy, nx + 4, y - GameView.originY, 0, false, -1, 0);
					break;
				}
				case 1:
					GameView.drawNumber(graphics, saveData[1] + 1, 76 + x - GameView.originX,
							y - GameView.originY + row * lineH, 0, false, -1, 0);
					break;
				case 2:
					GameView.drawNumber(graphics, GameView.readInt32(saveData, 5), 76 + x - GameView.originX,
							y - GameView.originY + row * lineH, 0, false, -1, 0);
					break;
				case 3:
					GameView.drawNumber(graphics, levelUpXp, 76 + x - GameView.originX,
							y - GameView.originY + row * lineH, 0, false, -1, 0);
					break;
				case 4:
					GameView.drawNumber(graphics, player.attackPower, 76 + x - GameView.originX,
							y - GameView.originY + row * lineH, 0, false, -1, 0);
					break;
				case 5:
					GameView.drawNumber(graphics, player.defense, 76 + x - GameView.originX,
							y - GameView.originY + row * lineH, 0, false, -1, 0);
					break;
				default:
					break;
				}
			}
		}
		// The two equipped items from bytes 24 and 63; in slot choice an arrow bobs over the one
		// selected by secondSlot.
		if ((shopFlags & 1) == 0 || (shopFlags & 0x10) != 0) {
			GameView.drawSprite(graphics, x + 4 - GameView.originX, 14 + y + 82 - 36 - GameView.originY, 192,
					saveData[24], -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
			GameView.drawNumber(graphics, 1, 9 + x - GameView.originX, 12 + y + 82 - 36 - 8 - GameView.originY, 0,
					false, -1, 0);
			GameView.drawSprite(graphics, x + 4 + 22 - GameView.originX, 14 + y + 82 - 36 - GameView.originY, 192,
					saveData[63], -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
			GameView.drawNumber(graphics, 2, 9 + x - GameView.originX + 22, 12 + y + 82 - 36 - 8 - GameView.originY,
					0, false, -1, 0);
			if ((shopFlags & 0x10) != 0)
				GameView.drawSprite(graphics, x + 12 + (secondSlot ? 22 : 0) - GameView.originX,
						14 + y + 82 - 36 + (RandomSource.sineWave(GameView.animTick * 32) >> 16) - GameView.originY,
						171, 1, -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
		}
		if ((shopFlags & 1) == 0 || ((shopFlags & 4) != 0 | (shopFlags & 2) != 0)) {
			int moneyX = w - 56;
			GameView.drawFrame(graphics, 16777215, 0, x + moneyX, y - 17 + 82, 56, 16, 1);
			GameView.drawWrappedText(graphics, 69, x + 3 + moneyX - GameView.originX,
					y + 2 - 16 + 82 - GameView.originY, 0, 0, 0, 0);
			GameView.drawNumber(graphics, GameView.readInt32(saveData, 20), x + 0 + moneyX + 28 - GameView.originX,
					y + 2 - 16 + 82 - GameView.originY, 0, false, -1, 0);
		}
		// The option menu is drawn while the options have focus, with the chosen option
		// highlighted.
		if ((shopCursor & 0x40000000) == 0 || (shopFlags & 1) == 0) {
			int menuX = GameView.originX + 0 + 2;
			int menuY = GameView.originY + 0 + 2;
			int menuOffset = w - 56;
			graphics.setColor(16777215);
			graphics.fillRect(menuX + menuOffset, menuY, 56, 66);
			graphics.setColor(175);
			graphics.fillRect(menuX + menuOffset + 1, menuY, 55, 65);
			int entry = 0;
			while (entry < optionCount) {
				if (entry == option) {
					graphics.setColor(52479);
					graphics.fillRect(menuX + menuOffset + 1, menuY, 55, rowHeight);
					if ((shopCursor & 0x40000000) == 0)
						GameView.drawSprite(graphics, menuX + menuOffset - GameView.originX + 3
								+ (RandomSource.sineWave(GameView.animTick * 32) * 2 >> 16),
								menuY - GameView.originY + 1, 171, 0, -1, true, 0,
								(byte[]) GameView.getResource(soundIds[1]));
				}
				GameView.drawWrappedText(graphics, 0 + abilityTable[shopType * 8 + 168 + entry],
						menuX + menuOffset + 14 - GameView.originX - 2, menuY - GameView.originY, 0, 0, 0, 0);
				entry++;
				menuY += rowHeight;
			}
		}
		if ((shopFlags & 1) == 0 || (shopCursor & 0x40000000) != 0 && (shopFlags & 0x10) == 0) {
			// Visible rows of 24 pixels: area 240 gives h 236 and (236 - 82 - 76 + 24 + 4 - 1) /
			// 28 = 3; the first row is clamped so the 17-item list never scrolls past its end.
			int visibleRows = (h - 82 - 76 + 24 + 4 - 1) / 28;
			int first = (shopCursor & 0x40000000) != 0 ? shopScroll : 0;
			if (first >= 17 - visibleRows)
				first = 17 - visibleRows;
			int listX = GameView.originX + 0 + 2;
			int listY = GameView.originY + 0 + 2;
			listY += 82;
			int labelWidth = GameView.measureLine(0, 58) + 30 + 16;
			int entry = first;
			int shown = 0;
			while (shown < visibleRows && entry < 17) {
				byte price = abilityTable[192 + entry];
				if (entry == item && (shopCursor & 0x40000000) != 0) {
					graphics.setColor(52479);
					graphics.fillRect(listX, listY, w, 24);
					graphics.setColor(16777215);
					graphics.drawLine(listX, listY, listX + w, listY);
					graphics.drawLine(listX, listY + 24 - 1, listX + w, listY + 24 - 1);
					if (item > 0)
						GameView.drawSprite(graphics, w - 7 + 0, listY + 1, 171, 1, -1, true, 0,
								(byte[]) GameView.getResource(soundIds[1]));
					if (item < 16)
						GameView.drawSprite(graphics, w - 7 + 0, listY + 12, 171, 2, -1, true, 0,
								(byte[]) GameView.getResource(soundIds[1]));
				} else {
					graphics.setColor((entry & 1) == 0 ? 64 : 32);
					graphics.fillRect(listX, listY, w, 24);
				}
				boolean owned;
				// Items 0-7 are owned by their bit in byte 0, others by a non-zero count at byte
				// 39 + item; in buy or sell with a non-negative price every item is shown.
				if (entry < 8)
					owned = (saveData[0] & 1 << entry) != 0;
				else if (action != 4 && action != 5 || price < 0)
					owned = saveData[39 + entry] != 0;
				else
					owned = true;
				if (owned) {
					if (item == entry)
						selectedOwned = true;
					GameView.drawSprite(graphics, listX + 4 - GameView.originX, listY + 4 - GameView.originY, 252,
							entry, -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
					GameView.drawWrappedText(graphics, 8 + entry, listX + 24 + 4 - GameView.originX,
							listY + 2 + 0 - GameView.originY, 0, 0, 0, 0);
					if (entry == saveData[24])
						GameView.drawSprite(graphics, listX + 4 - GameView.originX, listY + 4 - GameView.originY, 171,
								3, -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
					if (entry == saveData[63])
						GameView.drawSprite(graphics, listX + 4 - GameView.originX, listY + 4 - GameView.originY, 171,
								4, -1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
					// Items 0-7 show their count (text 57) and level plus one (text 58, level at
					// byte 31 + item); priced items show only the count.
					if (entry < 8) {
						int countX = GameView.drawWrappedText(graphics, 57, listX + w - labelWidth - GameView.originX,
								listY + 1 + 24 - rowHeight - GameView.originY, 65536, 0, 0, 0);
						GameView.drawNumber(graphics, saveData[39 + entry], countX + 2,
								listY + 24 - rowHeight - GameView.originY, 0, false, -1, 0);
						int levelX = GameView.drawWrappedText(graphics, 58, listX + w - labelWidth - GameView.originX,
								listY + 2 - GameView.originY, 65536, 0, 0, 0);
						GameView.drawNumber(graphics, saveData[31 + entry] + 1, levelX + 2,
								listY + 1 - GameView.originY, 0, false, -1, 0);
					} else if (price > 0) {
						int countX = GameView.drawWrappedText(graphics, 57, listX + w - labelWidth - GameView.originX,
								listY + 1 + 24 - rowHeight - GameView.originY, 65536, 0, 0, 0);
						GameView.drawNumber(graphics, saveData[39 + entry], countX + 2,
								listY + 24 - rowHeight - GameView.originY, 0, false, -1, 0);
					}
				} else {
					GameView.drawSprite(graphics, listX + 4 - GameView.originX, listY + 4 - GameView.originY, 192, 8,
							-1, true, 0, (byte[]) GameView.getResource(soundIds[1]));
					GameView.drawWrappedText(graphics, 60, listX + 24 + 4 - GameView.originX,
							listY + (24 - rowHeight >> 1) - GameView.originY, 0, 0, 0, 0);
				}
				entry++;
				shown++;
				listY += 24;
			}
			int infoY = GameView.originY + 0 + 2 + 82 + visibleRows * 24;
			int infoWidth = w - 6;
			GameView.drawFrame(graphics, 16777215, 175, listX - 2, infoY, w + 3,
					h - (82 + visibleRows * 24) + 2 - 16, 2);
			if ((shopCursor & 0x40000000) != 0 && selectedOwned) {
				byte selectedAction = abilityTable[168 + shopType * 8 + ((shopCursor & 0xf00000) >> 20)];
				// Price is the table price times priceFactor, shown for buy, sell at half and
				// upgrade of items 0-7; otherwise the item description (text 32 + item) is shown.
				int cost = abilityTable[192 + item] * priceFactor;
				if (cost > 0 && (selectedAction == 4 || selectedAction == 5 || item < 8 && selectedAction == 6)) {
					int costX = listX + (w - 64);
					GameView.drawWrappedText(graphics, 71, costX + 3, infoY + 3, 0, 0x1030000 | infoWidth, 0, 0);
					GameView.drawNumber(graphics, selectedAction == 5 ? cost >> 1 : cost,
							costX + 3 - GameView.originX + 30, infoY + 0 + 3, 0, false, -1, 0);
				} else {
					GameView.drawWrappedText(graphics, 32 + item, listX + 3 - GameView.originX,
							infoY + 3 - GameView.originY, 0, 0x1030000 | infoWidth, 0, 0);
				}
			}
		}
		int boxX = -1 + GameView.originX;
		int boxY = 0 + GameView.originY;
		if ((shopFlags & 4) == 0 && (shopFlags & 8) == 0) {
			if ((shopFlags & 2) != 0)
				paintSkillInfo(graphics, w, h, boxX - GameView.originX, boxY - GameView.originY, 170, 0, true, item);
			else if ((shopFlags & 0x20) != 0)
				paintSkillInfo(graphics, w, h, boxX - GameView.originX, boxY - GameView.originY, 170, 0, false, item);
		} else {
			int message = (shopFlags & 4) != 0 ? 61 : 62;
			int messageWidth = GameView.measureLine(0, message);
			GameView.drawFrame(graphics, 16777215, 175, boxX + (w - (messageWidth + 16) >> 1) + 2,
					boxY + (h - 24 >> 1), messageWidth + 2 + 8, 24, 2);
			GameView.drawWrappedText(graphics, message, boxX - 1 + (w - messageWidth >> 1) - GameView.originX,
					boxY - 1 + 6 + (h - 24 >> 1) - GameView.originY, 0, 0, 0, 0);
		}
		if ((shopFlags & 1) == 0) {
			int keyX = 2;
			int keyY = 2 + h - 16;
			GameView.drawWrappedText(graphics, 83, keyX + 2, keyY + 2, 0, 0, 0, 0);
			GameView.drawWrappedText(graphics, 84, keyX + 2 + (w >> 1), keyY + 2, 0, 0, 0, 0);
		}
		// Later frames repaint only the changed parts.
		shopFlags |= 1;
	}

	public static void paintSkillInfo(Graphics graphics, int width, int height, int x, int y, int boxWidth,
			int lines, boolean upgrade, int item) {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		// Upgrade shows the skill set reached at level 4 (column 7) or at other levels column 8 of
		// the item's 11-byte row; otherwise the skills already learned from byte 64 + item.
		int boxX = x + ((width - 170 >> 1) + 2);
		byte skills;
		if (upgrade) {
			int column;
			if (saveData[item + 31] == 4)
				column = 7;
			else
				column = 8;
			skills = abilityTable[item * 11 + column];
		} else {
			skills = saveData[item + 64];
		}
		// First pass measures the text, second pass draws it.
		for (int pass = 0; pass <= 1; pass++) {
			if (pass == 1) {
				// The box gets 11 pixels per counted line plus 24 and is centred vertically within
				// height.
				y += height - (lines * 11 + 16) >> 1;
				GameView.drawFrame(graphics, 16777215, 175, boxX + GameView.originX, y + GameView.originY, boxWidth,
						lines * 11 + 24, 2);
				if (!upgrade) {
					GameView.drawSprite(graphics, boxX + 2, y + 2, 252, item, -1, true, 0,
							(byte[]) GameView.getResource(soundIds[1]));
					GameView.drawWrappedText(graphics, 8 + item, 12 + boxX + 7, y + 2, 0,
							0x1000000 | boxWidth - 12 - 14, 0, 0);
					y += 15;
				}
			}
			for (int bit = 0; bit <= 7; bit++) {
				// Each set bit adds one line (two with the upgrade header) plus the wrapped line
				// count from drawWrappedText.
				if ((skills & 1 << bit) != 0) {
					if (pass == 0) {
						if (upgrade)
							lines++;
						lines++;
						lines += GameView.drawWrappedText(null, 73 + bit, boxX + 7, y, 0,
								0x1000000 | boxWidth - 12 - 14, 0, 0);
					} else {
						if (upgrade) {
							GameView.drawSprite(graphics, boxX + 2, y + 2, 171, 5, -1, true, 0,
									(byte[]) GameView.getResource(soundIds[1]));
							GameView.drawWrappedText(graphics, 72, boxX + 7, y + 2, 0,
									0x1000000 | boxWidth - 12 - 14, 0, 0);
							y += 15;
						}
						GameView.drawSprite(graphics, boxX + 4, y + 8, 144, bit, -1, true, 0,
								(byte[]) GameView.getResource(soundIds[1]));
						y = GameView.drawWrappedText(graphics, 73 + bit, boxX + 7 + 12, y + 2, 0,
								0x1000000 | boxWidth - 12 - 14, 0, 0);
					}
				}
			}
		}
	}

	/**
	 * Shop input: navigate = true comes from updateGame with direction flags in GameView.flags,
	 * false from onGameKey with accept or back. Nothing happens while the shop is closed.
	 */
	public static void onShopKey(int key, boolean navigate) {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return;

		if ((shopCursor & 0x80000000) == 0)
			return;
		int count = (shopCursor & 0xf0000) >> 16;
		int option = (shopCursor & 0xf00000) >> 20;
		int itemCount = (shopCursor & 0xff00) >> 8;
		int item = (shopCursor & 0xff) >> 0;
		if (navigate) {
			if ((shopFlags & 0x10) == 0 && (shopFlags & 0x20) == 0 && (shopFlags & 2) == 0) {
				// Up and down move the row, scrolling when the cursor passes the first or the last
				// visible row; in slot choice left or right toggles secondSlot.
				if ((GameView.flags & 4) != 0) {
					if (item > 0) {
						shopFlags &= ~0xe;
						if (item <= shopScroll)
							shopScroll--;
						item--;
						shopCursor &= ~0xff;
						shopCursor |= item << 0;
					}
				} else if ((GameView.flags & 8) != 0 && (shopFlags & 0x20) == 0 && item < itemCount - 1) {
					shopFlags &= ~0x2e;
					int visibleRows = (GameView.areaHeight - 0 - 4 - 82 - 76 + 24 + 4 - 1) / 28;
					if (item >= shopScroll + visibleRows - 1)
						shopScroll++;
					item++;
					shopCursor &= ~0xff;
					shopCursor |= item << 0;
				}
			} else if ((GameView.flags & 0x20) != 0 || (GameView.flags & 0x10) != 0) {
				secondSlot = !secondSlot;
			}
			// Before the list has focus the row is the option cursor, so it is copied into bits
			// 20-23 as the chosen option.
			if ((shopCursor & 0x40000000) == 0) {
				shopCursor &= ~0xf00000;
				shopCursor |= item << 20;
			}
		} else {
			byte action = abilityTable[168 + shopType * 8 + option];
			if ((GameView.flags & 1) != 0) {
				if ((shopFlags & 4) == 0 && (shopFlags & 8) == 0 && (shopFlags & 2) == 0 && (shopFlags & 0x10) == 0) {
					// Options: 0 equip, 4 buy, 5 sell, 6 upgrade, 1 use, 2 and 3 open dialogs 232
					// and 231, 7 close.
					switch (action) {
					case 0:
					case 4:
					case 5:
					case 6: {
						int money = GameView.readInt32(saveData, 20);
						int cost = abilityTable[192 + item] * priceFactor;
						// With skill info showing, accept moves to slot choice and forces a full
						// redraw.
						if ((shopFlags & 0x20) != 0) {
							shopFlags |= 0x10;
							shopFlags &= ~0x20;
							shopFlags &= ~1;
							break;
						}
						// The first accept gives the list focus: bit 30, 17 items (0x11 << 8) and
						// row 0.
						if ((shopCursor & 0x40000000) == 0) {
							shopScroll = 0;
							shopCursor &= ~0xffff;
							shopCursor |= 0x40001100;
							break;
						}
						if (action == 0) {
							if (item < 8) {
								if ((saveData[0] & 1 << item) != 0) {
									shopFlags |= 0x20;
									break;
								}
								shopFlags |= 8;
								break;
							}
							shopFlags |= 8;
							break;
						}
						if (action == 6) {
							// Upgrade needs a count above the level and enough money; it spends
							// level + 1 from the count and raises the level. Level 2 with count 5
							// ends with count 2 at level 3; reaching 4 or 9 shows the upgrade
							// info.
							if (saveData[item + 39] > saveData[item + 31] && cost <= money && item < 8) {
								addMoney(-cost);
								saveData[item + 39] -= saveData[item + 31] + 1;
								saveData[item + 31]++;
								if (saveData[item + 31] == 4) {
									shopFlags |= 2;
									break;
								}
								if (saveData[item + 31] == 9) {
									shopFlags |= 2;
									break;
								}
								shopFlags |= 4;
								break;
							}
							shopFlags |= 8;
							break;
						}
						if (action == 4) {
							// Buying refuses items 0-7 not yet owned, prices above the money or
							// not positive, and counts already at 99.
							if (item < 8 && ((saveData[0] & 1 << item) == 0 || item >= 8) || cost > money || cost <= 0
									|| saveData[item + 39] >= 99) {
								shopFlags |= 8;
								break;
							}
							addMoney(-cost);
							saveData[item + 39]++;
							shopFlags |= 4;
							break;
						}
						if (action == 5) {
							if (saveData[item + 39] > 0 && cost > 0) {
								// Selling refunds half the price, rounded down by the shift.
								addMoney(cost >> 1);
								saveData[item + 39]--;
								shopFlags |= 4;
								break;
							}
							shopFlags |= 8;
						}
						break;
					}
					case 1:
						if ((shopCursor & 0x40000000) == 0) {
							shopScroll = 0;
							shopCursor &= ~0xffff;
							shopCursor |= 0x40001100;
							break;
						}
						shopFlags |= 8;
						if (item >= 8 && saveData[item + 39] != 0) {
							// Use: items from 8 have 4-byte rows at 104. Target 2 heals by
							// maxEnergy times the amount over 256, capped: max 40 with amount 128
							// adds 20. Other targets add the amount to that record byte.
							byte target = abilityTable[(item - 8) * 4 + 104 + 1];
							if (target != -1) {
								switch (target) {
								case 2: {
									int hp = GameView.readShort(saveData, 2);
									if (hp < player.maxEnergy) {
										int healed = hp
												+ (player.maxEnergy * (abilityTable[(item - 8) * 4 + 104 + 2] & 0xff) >> 8);
										if (healed > player.maxEnergy)
											healed = player.maxEnergy;
										GameView.writeShort(saveData, 2, (short) healed);
										saveData[item + 39]--;
										stateBits |= 2;
										shopFlags &= ~8;
										shopFlags |= 4;
									}
									break;
								}
								default:
									saveData[target] += abilityTable[(item - 8) * 4 + 104 + 2];
									saveData[item + 39]--;
									shopFlags &= ~8;
									shopFlags |= 4;
									break;
								}
							}
						}
						break;
					case 2:
						startDialog(232);
						break;
					case 3:
						startDialog(231);
						break;
					case 7:
						shopFlags &= ~1;
						updateMenuMode();
						break;
					default:
						break;
					}
				} else {
					// Accept while a message, slot choice or upgrade info shows dismisses it.
					// After a success outside buy, sell and upgrade focus returns to the options;
					// slot choice equips the row; upgrade info applies the new skills.
					if ((shopFlags & 4) != 0 && action != 4 && action != 5 && action != 6) {
						shopCursor &= 0xbfff0000;
						shopCursor |= count << 8 | option << 0;
					}
					if ((shopFlags & 0x10) != 0) {
						saveData[secondSlot ? 63 : 24] = (byte) item;
						saveData[15] = (byte) item;
						shopFlags &= ~0x10;
						shopFlags |= 4;
					} else if ((shopFlags & 2) != 0) {
						if (saveData[item + 31] == 4)
							saveData[64 + item] |= abilityTable[item * 11 + 7];
						else if (saveData[item + 31] == 9)
							saveData[64 + item] |= abilityTable[item * 11 + 8];
					} else {
						shopFlags &= ~0xc;
					}
					player.updateStats();
					shopFlags &= ~0x33;
				}
			} else if (key == 42 || key == -6) {
				// Back applies a pending upgrade, clears the message states, then leaves the list
				// for the options or closes the shop.
				if ((shopFlags & 2) != 0) {
					if (saveData[item + 31] == 4)
						saveData[64 + item] |= abilityTable[item * 11 + 7];
					else if (saveData[item + 31] == 9)
						saveData[64 + item] |= abilityTable[item * 11 + 8];
				}
				shopFlags &= ~0x3f;
				if ((shopCursor & 0x40000000) != 0) {
					if ((shopFlags & 0x10) == 0) {
						// Keeps the open bit and the option fields, clears list focus, and puts
						// the option count and option back into the low bytes.
						shopCursor &= 0xbfff0000;
						shopCursor |= count << 8 | option << 0;
					} else {
						shopFlags &= ~0x10;
					}
				} else {
					shopFlags &= ~1;
					updateMenuMode();
				}
			}
		}
	}

	// Sorts the queued objects by depth and draws them.
	public static void drawSorted(Graphics graphics) {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return;

		if (drawCount == 0)
			return;
		// Exchange sort on the signed 16-bit depth, ascending, so lower depths are drawn first and
		// end up behind.
		for (int i = 0; i < drawCount - 1; i++) {
			for (int j = i + 1; j < drawCount; j++) {
				int first = drawOrder[i];
				int second = drawOrder[j];
				if ((short) (first & 0xffff) > (short) (second & 0xffff)) {
					drawOrder[i] = second;
					drawOrder[j] = first;
				}
			}
		}
		for (int i = 0; i < drawCount; i++) {
			int entry = drawOrder[i];
			int type = entry >> 16 & 0xff;
			int slot = entry >> 24;
			switch (type) {
			case 0:
				if (menuMode != 9)
					player.paint(graphics);
				break;
			case 1:
				((Unit) gameObjects[slot]).paint(graphics);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Freezes or releases the active units. A zero duration does nothing when freezing; 0x20
	 * records that this call froze the player so only that freeze is undone.
	 */
	public static void setFreeze(boolean freeze, int duration, boolean includePlayer) {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return;

		if (freeze) {
			if (duration == 0)
				return;
			pauseTimer = duration;
			stateBits |= 0x10;
			if (includePlayer && (player.flags & 2) == 0) {
				stateBits |= 0x20;
				player.flags |= 2;
			}
		} else {
			if ((stateBits & 0x20) != 0)
				player.flags &= ~2;
			stateBits &= ~0x30;
		}
		for (int i = 0; i < 12; i++) {
			Unit unit = (Unit) gameObjects[1 + i];
			if ((unit.flags & 0x10) != 0) {
				if (freeze)
					unit.flags |= 2;
				else
					unit.flags &= ~2;
			}
		}
	}

	/**
	 * Shakes by alternating the sign each tick; paintGame resets the offsets after drawing, so a
	 * shake lasts only while this is called every frame.
	 */
	public static void shakeScreen(boolean horizontal, boolean vertical, int amount) {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return;

		if (horizontal) {
			if ((GameView.animTick & 1) != 0)
				shakeX = amount;
			else
				shakeX = -amount;
		}
		if (vertical) {
			if ((GameView.animTick & 1) != 0)
				shakeY = amount;
			else
				shakeY = -amount;
		}
	}

	/**
	 * Starts a unit in the first free object slot and returns its index 1-12, or -1. Types 1-3 may
	 * use all 12 slots, others only the first 9.
	 */
	public static int spawnTrack(int x, int y, int type, int variant, int unitId, int saveIndex, boolean flag) {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return 0;

		int limit;
		if (type <= 3)
			limit = 12;
		else
			limit = 9;
		int i = 0;
		while (i < limit) {
			Unit unit = (Unit) gameObjects[1 + i];
			if ((unit.flags & 0x10) != 0) {
				i++;
				continue;
			}
			unit.flags &= ~0x600020;
			unit.camOffsetX = 0;
			unit.camOffsetY = 0;
			unit.timer = 0;
			switch (type) {
			case 3:
			case 6:
				// Types 3 and 6 without an id pick one at random from itemData; -1 there gives no
				// spawn.
				if (unitId == -1) {
					int pick = GameView.randomInRange(0, 35);
					unitId = itemData[pick];
				}
				if (unitId == -1)
					return -1;
				// fall through
			case 1:
			case 2:
				unit.moveTo(x, y, type, unitId, saveIndex, flag);
				break;
			case 4:
			case 7:
			case 8:
				unit.startAction(type, x, y, variant, unitId, saveIndex);
				break;
			default:
				break;
			}
			return 1 + i;
		}
		return -1;
	}

	public static boolean hasFreeUnit() {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return false;

		for (int i = 0; i < 12; i++) {
			if ((((Unit) gameObjects[1 + i]).flags & 0x10) == 0)
				return true;
		}
		return false;
	}

	public static int countActiveUnits() {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return 0;

		int count = 0;
		// A unit counts only when both flags 0x10 and 0x400 are set.
		for (int i = 0; i < 12; i++) {
			if ((((Unit) gameObjects[1 + i]).flags & 0x410) == 1040)
				count++;
		}
		return count;
	}

	/**
	 * Picks the play mode from the map: map 177 is mode 12; otherwise the timer from
	 * lookupScript(7) times 16 ticks selects 9 for 0, 10 for positive and 1 for negative. A value
	 * of 30 gives 480 ticks shown as 30 seconds.
	 */
	public static void updateMenuMode() {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		int map = saveData[27] & 0xff;
		timerTotal = lookupScript(7, map) * 16;
		if (map == 177) {
			player.stateTimer = 24;
			menuMode = 12;
		} else if (timerTotal == 0) {
			menuMode = 9;
		} else if (timerTotal > 0) {
			menuMode = 10;
		} else {
			menuMode = 1;
		}
		stateBits &= ~0x80000;
	}

	/**
	 * Opens a dialog: freezes world and player with no time limit, sets the player's frame unless
	 * in action state 4 and sets dialog bit 0x80.
	 */
	public static void startDialog(int dialog) {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		answerTotal = 0;
		setFreeze(true, -1, true);
		player.clearPhaseBits();
		if (player.actionState != 4)
			player.setFrame(glyphMap[29]);
		stateBits |= 0x80;
		GameView.initDialogState(dialog, -1, GameView.screenWidth, 0, 0, 0);
	}

	/**
	 * Closes a dialog and restores play or the shop. Dialogs 252 and 245 lead to modes 4 and 5,
	 * and a quit request from answerDialog (0x20000) to mode 8. 0x1000000 left set by a refused
	 * answer skips the story update.
	 */
	public static void endDialog() {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		player.setIdle();
		setFreeze(false, 0, false);
		if (menuMode != 11)
			updateMenuMode();
		else
			shopFlags &= ~1;
		if (GameView.dialogId == 252) {
			menuMode = 4;
		} else if (GameView.dialogId == 245) {
			menuMode = 5;
		} else if ((stateBits & 0x20000) != 0) {
			menuMode = 8;
			stateBits &= ~0x20000;
		}
		stateBits &= ~0x80;
		stateBits |= 0x200;
		releasePortraits();
		if ((stateBits & 0x1000000) == 0) {
			updateVar(0, GameView.dialogId);
			hideDisabledUnits();
		}
		// Clearing 0x400000 makes portal actions wait for the next painted frame.
		stateBits &= ~0x400000;
		player.loadImages();
		RandomSource.releaseCache(2);
		System.gc();
	}

	public static void triggerPendingEvent() {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		if (pendingLevel != -1) {
			triggerEvent(pendingLevel);
			pendingLevel = -1;
		}
	}

	/**
	 * Shows an event dialog. Events with a header bit set are one-shot: the first time marks them
	 * seen, later triggers show nothing.
	 */
	public static void triggerEvent(int event) {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		boolean show = true;
		if (readEventFlag(event)) {
			if (GameView.getBit(saveData, event - 206, 0, 1, eventFlagsOffset))
				show = false;
			else
				GameView.setBit(saveData, event - 206, 0, 1, eventFlagsOffset);
		}
		// Unseen events 217-236 with layout type 6 whose required stat is met pay their reward
		// into byte 30, count as progress and show dialog 236 instead.
		if (!GameView.getBit(saveData, event - 206, 0, 1, eventFlagsOffset) && event >= 217 && event < 237) {
			int base = (event - 217) * 16;
			byte type = layoutData[0 + base];
			byte required = layoutData[4 + base];
			byte stat = layoutData[1 + base];
			int reward = layoutData[5 + base] & 0xff;
			if (type == 6 && required <= saveData[stat]) {
				saveData[30] = (byte) reward;
				GameView.setBit(saveData, event - 206, 0, 1, eventFlagsOffset);
				saveData[4]++;
				event = 236;
			}
		}
		if (show)
			startDialog(event);
	}

	/**
	 * Runs when a dialog's text is ready: loads its portraits and applies rewards of dialogs
	 * 217-236.
	 */
	public static void prepareDialog() {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return;

		if (GameView.savedText == null)
			return;
		for (int i = 0; i < pageSprites.length; i++)
			pageSprites[i] = null;
		// "@x" in the dialog text names a portrait to load.
		for (int i = 0; i < GameView.savedText.length; i++) {
			if (GameView.savedText[i] == '@') {
				// Setting bit 0x20 folds capitals to lower case, so both "@c" and "@C" load
				// portrait 2.
				int portrait = (GameView.savedText[++i] | 0x20) - 97;
				if (portrait < pageSprites.length && pageSprites[portrait] == null) {
					if (pageMap[portrait] != -1)
						pageSprites[portrait] = RandomSource.loadImage(pageMap[portrait] & 0xff, 0);
					else
						pageSprites[portrait] = null;
				}
			}
		}
		if (GameView.dialogId >= 217 && GameView.dialogId < 237) {
			int base = (GameView.dialogId - 217) * 16;
			int type = layoutData[0 + base] & 0xff;
			int stat = layoutData[2 + base] & 0xff;
			byte countStat = layoutData[7 + base];
			int amount = layoutData[5 + base] & 0xff;
			int gain = layoutData[3 + base] & 0xff;
			// Maps 168 and 199 force the amount to 2; placeholders show amount times count, and
			// type 5 grants money or stat gain directly.
			if ((saveData[27] & 0xff) == 168 || (saveData[27] & 0xff) == 199)
				amount = 2;
			int count;
			if (countStat == -1)
				count = 1;
			else
				count = saveData[countStat] & 0xff;
			GameView.fillPlaceholders(0, 0, amount * count, null);
			if (type == 5) {
				if (stat == 20)
					addMoney(count * amount);
				else
					saveData[stat] += gain;
				unlockItems();
			}
			saveData[30] = 0;
		}
	}

	/**
	 * Draws the speaker's portrait bottom-aligned above the dialog box, or a caption line when the
	 * index has no image.
	 */
	public static void paintDialog(Graphics graphics) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		if (GameView.portraitIndex < 0)
			return;
		int bottom = GameView.screenHeight - GameView.boxHeight;
		if (GameView.portraitIndex < pageSprites.length && pageSprites[GameView.portraitIndex] != null) {
			int height = pageSprites[GameView.portraitIndex].images[0].getHeight();
			int width = pageSprites[GameView.portraitIndex].images[0].getWidth();
			// Render flag 0x40 moves the portrait to the other side; on the right it is drawn
			// mirrored (transform 2).
			if ((GameView.renderFlags & 0x40) != 0) {
				if (slideX == 0)
					slideX = GameView.screenWidth - width;
				else
					slideX = 0;
				GameView.renderFlags &= ~0x40;
				GameView.renderFlags |= 1;
			}
			int transform = slideX == 0 ? 0 : 2;
			graphics.drawRegion(pageSprites[GameView.portraitIndex].images[0], 0, 0, width, height, transform, slideX,
					bottom - height, 20);
		} else {
			paintCaption(graphics, bottom);
		}
		// Certain portraits queue their music once; bit 0x1000 latches until requestMapChange
		// clears it.
		if (GameView.portraitIndex >= 0 && GameView.portraitIndex < pageSprites.length && (stateBits & 0x1000) == 0) {
			if (GameView.portraitIndex == 14) {
				stateBits |= 0x1000;
				queueMusic(0, 0);
			} else if (GameView.portraitIndex != 8 && GameView.portraitIndex != 11 && GameView.portraitIndex != 17) {
				if (GameView.portraitIndex == 19) {
					stateBits |= 0x1000;
					queueMusic(11, 0);
				}
			} else {
				stateBits |= 0x1000;
				queueMusic(15, 0);
			}
		}
	}

	/**
	 * Draws the caption for the portrait index in a box above the dialog, switching the text
	 * source to the captions and back.
	 */
	public static void paintCaption(Graphics graphics, int bottom) {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return;

		if (captionLines != null && GameView.portraitIndex < captionLines.length) {
			GameView.setTextSource(captionChars, captionLines);
			int boxHeight = GameView.lineHeight(0) - 2 + 3;
			int boxY = bottom - boxHeight;
			graphics.setColor(128);
			graphics.fillRect(0, boxY, GameView.screenWidth, boxHeight);
			graphics.setColor(16777215);
			graphics.drawRect(0, boxY, GameView.screenWidth - 1, boxHeight);
			GameView.drawWrappedText(graphics, GameView.portraitIndex, 2, boxY - GameView.originY + 2, 0, 0, 0, 0);
			GameView.setTextSource(dialogChars, dialogLines);
		}
	}

	public static void releasePortraits() {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		if (pageSprites != null) {
			for (int i = 0; i < pageSprites.length; i++) {
				RandomSource.release(pageSprites[i]);
				pageSprites[i] = null;
			}
		}
	}

	/**
	 * Scores one answer of dialogs 217-236. Layout bytes: 0 type, 1 cost stat (20 means money), 2
	 * target stat, 3 source stat, 4 limit, 5 cost, 6 expected score, 7 count stat; each step adds
	 * a signed score from 8 + (step - 1) * 2 or the byte after.
	 */
	public static void answerDialog(int dialog, int step, int steps, boolean positive) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		stateBits |= 0x1000000;
		int base = (dialog - 217) * 16;
		byte type = layoutData[0 + base];
		byte costStat = layoutData[1 + base];
		int available;
		if (costStat == 20)
			available = GameView.readInt32(saveData, costStat);
		else if (costStat == -1)
			available = 255;
		else
			available = saveData[costStat];
		byte targetStat = layoutData[2 + base];
		int current;
		if (targetStat == 20)
			current = GameView.readInt32(saveData, targetStat);
		else
			current = saveData[targetStat];
		byte sourceStat = layoutData[3 + base];
		int limit = layoutData[4 + base] & 0xff;
		int cost = layoutData[5 + base] & 0xff;
		byte expected = layoutData[6 + base];
		byte countStat = layoutData[7 + (GameView.dialogId - 217) * 16];
		byte count;
		if (countStat == -1)
			count = 1;
		else
			count = saveData[countStat];
		int answer = (step - 1) * 2 + base;
		if (positive)
			answerTotal += layoutData[8 + answer];
		else
			answerTotal += layoutData[9 + answer];
		// After the last step it is accepted only if the score matches, the target is below its
		// limit and cost times count is affordable (cost 10, count 3 needs 30); type 4 also needs
		// the exact amount.
		if (step >= steps) {
			boolean accepted;
			if (available != cost && type == 4 || available < cost * count || current >= limit
					|| answerTotal != expected) {
				accepted = false;
			} else {
				accepted = true;
				// Types 0 and 3 pay and then raise, set or copy the target; types 1 and 2 open a
				// shop priced by cost.
				if (type == 3 || type == 0) {
					if (costStat == 20)
						addMoney(-cost * count);
					else
						saveData[costStat] -= cost * count;
					if (targetStat == 20)
						addMoney(sourceStat);
					else if (sourceStat == -1)
						saveData[targetStat]++;
					else
						saveData[targetStat] = saveData[sourceStat];
				}
				if (type == 2 || type == 1) {
					priceFactor = cost;
					openShop(type);
					menuMode = 11;
				}
				stateBits &= 0xfeffffff;
			}
			// For type 0 the score also chooses the exit: 0 quits, 1 saves and quits, 3 saves.
			if (type == 0) {
				switch (answerTotal) {
				case 0:
					stateBits |= 0x20000;
					break;
				case 1:
					stateBits |= 0x20000;
					saveGame();
					break;
				case 3:
					saveGame();
					break;
				default:
					break;
				}
			}
			// pendingAction tells the dialog what follows: 3 accepted, 4 refused, 2 the next
			// question.
			if (accepted)
				GameView.pendingAction = 3;
			else
				GameView.pendingAction = 4;
			player.updateStats();
			unlockItems();
		} else {
			GameView.pendingAction = 2;
		}
	}

	/**
	 * Items 0-7 with a non-zero count become owned and gain their base skills from column 6.
	 */
	public static void unlockItems() {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		for (int i = 0; i < 8; i++) {
			if (saveData[i + 39] != 0) {
				saveData[0] |= 1 << i + 0;
				saveData[64 + i] |= abilityTable[i * 11 + 6];
			}
		}
	}

	/**
	 * Damage is 1 + (attack + bonus) * (1 + level / 10) / defense with integer division: 20, 4, 6
	 * at level 15 gives 9. Defense must be non-zero or the division throws ArithmeticException.
	 */
	public static int calcDamage(int attack, int bonus, int defense, int unused, boolean flag, int level) {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return 0;

		return 1 + (attack + bonus) * (1 + level / 10) / defense;
	}

	/**
	 * Records a defeated unit with unit flag bit 2 and a negative health: sets its save bit,
	 * counts progress, advances the story and re-evaluates suppression.
	 */
	public static void notifyDeath(int health, Unit unit) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		if (unit != null && health < 0 && (unit.flagsA & 2) != 0) {
			GameView.setBit(saveData, unit.saveIndex, 0, 1, enemyFlagsOffset);
			saveData[4]++;
			updateVar(1, unit.unitType);
			markTracks();
		}
	}

	/**
	 * Disables units whose kind maps to a lookupScript answer of -2 for the current story step,
	 * using the same kind mapping as markTracks.
	 */
	public static void hideDisabledUnits() {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		for (int i = 0; i < 12; i++) {
			Unit unit = (Unit) gameObjects[1 + i];
			int kind = unit.kind;
			if (kind == 1)
				kind = 1;
			if (kind == 2)
				kind = 4;
			if (kind == 3)
				kind = 2;
			switch (lookupScript(kind, unit.unitType)) {
			case -2:
				unit.flags &= ~0x10;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Places the companion 32 pixels (8192 in 8.8 fixed point) ahead of the player, clamped to the
	 * map and moved back to the player's x on a blocked cell.
	 */
	public static void spawnCompanion(int unitIndex) {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		int x = player.x + (player.facing == 1 ? 8192 : -8192);
		int y = player.y;
		if (x < 0)
			x = 0;
		if (x > GameView.layerData[4] << 8)
			x = GameView.layerData[4] - 1 << 8;
		if (GameView.getWalkCell(0, x, y) != 0)
			x = player.x;
		short unitId = unitTable[unitIndex * 13 + 2];
		if (unitId != -1)
			spawnTrack(x, y, 1, -1, unitId, -1, false);
		player.flags |= 0x80000;
	}

	/**
	 * Advances the story: eventTable has 41 rows of 5 (type, value, step, ...). A row matching the
	 * current step moves it by step and counts progress; a non-positive step on another row
	 * subtracts it, raising the step by its magnitude.
	 */
	public static void updateVar(int type, int value) {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		for (int i = 0; i <= 40; i++) {
			int base = i * 5;
			short entryType = eventTable[base];
			if (eventTable[base + 1] == value && entryType == type) {
				short step = eventTable[base + 2];
				if (saveData[29] == i) {
					saveData[29] += step;
					saveData[4]++;
					stateBits |= 0x100000;
				} else if (step <= 0) {
					saveData[29] -= step;
					stateBits |= 0x100000;
				}
			}
		}
	}

	/**
	 * commandTable is 58 columns by rows: row 0 types, row 1 values, rows 2 and on the results per
	 * story step. A match at column 5 at step 3 reads index 5 + 5 * 58 = 295; no match returns -1.
	 */
	public static int lookupScript(int type, int value) {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return 0;

		short result = -1;
		for (int i = 0; i < 58; i++) {
			short entryType = commandTable[i];
			if (commandTable[i + 58] == value && entryType == type) {
				result = commandTable[i + (2 + saveData[29]) * 58];
				break;
			}
		}
		return result;
	}

	/**
	 * Grows both insets by step and reports true once the vertical inset reaches half the area
	 * height.
	 */
	public static boolean closeBorders(int step) {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return false;

		if (borderInsetY >= GameView.areaHeight >> 1)
			return true;
		borderInsetX += step;
		borderInsetY += step;
		return false;
	}

	/**
	 * Money is capped at 9999.
	 */
	public static void addMoney(int amount) {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		int money = GameView.readInt32(saveData, 20);
		if (money + amount > 9999)
			GameView.writeInt32(saveData, 20, 9999);
		else
			GameView.writeInt32(saveData, 20, money + amount);
	}

	/**
	 * Seeds the twelve particles: bits 4 and 0x200 scatter them over the map window widened by 48
	 * pixels on each side, with sizes and speeds by style; bit 0x80 places them around the player
	 * with staggered lives.
	 */
	public static void initParticles() {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		if ((flags & 4) != 0 || (flags & 0x200) != 0) {
			for (int i = 0; i < 84; i += 7) {
				int layer = 0;
				particles[i + 0] = GameView.randomInRange(GameView.layerData[layer + 10] - 48,
						48 + GameView.layerData[layer + 10] + GameView.layerData[layer + 12]);
				particles[i + 1] = GameView.randomInRange(GameView.layerData[layer + 11],
						GameView.layerData[layer + 11] + GameView.layerData[layer + 13]);
				particles[i + 2] = GameView.randomInRange(4, 5);
				int size;
				int speed;
				if ((flags & 0x200) != 0) {
					size = GameView.randomInRange(1, 3);
					particles[i + 2] = size;
					speed = size + 2;
					particles[i + 3] = speed;
				} else {
					size = GameView.randomInRange(4, 5);
					particles[i + 2] = size;
					speed = GameView.randomInRange(32, 40);
					particles[i + 3] = speed;
				}
				int length = GameView.randomInRange(80, 200);
				particles[i + 4] = length * size >> 8;
				particles[i + 5] = length * speed >> 8;
				particles[i + 6] = 32;
			}
		}
		if ((flags & 0x80) != 0) {
			for (int i = 0; i < 84; i += 7) {
				respawnParticle(i);
				particles[i + 6] = GameView.randomInRange(0, 18);
			}
		}
	}

	/**
	 * Puts a particle 100-160 pixels (25600-40960 in 8.8) from the player at a random angle out of
	 * 256, moving back toward the player at a random fraction of that offset.
	 */
	public static void respawnParticle(int index) {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		int distance = GameView.randomInRange(25600, 40960);
		int angle = GameView.randomInRange(0, 256);
		int dx = RandomSource.polarX((long) distance, angle);
		int dy = RandomSource.polarY((long) distance, angle);
		particles[index + 0] = player.x + dx;
		particles[index + 1] = player.y + dy;
		particles[index + 2] = -(dx * GameView.randomInRange(0, 2) >> 8);
		particles[index + 3] = -(dy * GameView.randomInRange(0, 2) >> 8);
	}

	/**
	 * Draws and advances the particles. Bit 0x80 animates 72 by 24 frames from the overlay image
	 * and respawns after 18 ticks; bits 4 and 0x200 draw lines or crosses and recycle particles
	 * that leave the window or stop.
	 */
	public static void drawParticles(Graphics graphics, int layer) {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return;

		if ((flags & 0) != 0)
			return;
		if ((flags & 0x80) != 0) {
			for (int i = 0; i < 84; i += 7) {
				particles[i + 6]++;
				int px = GameView.originX + centerX + (GameView.getLayerFixedX(0, particles[i + 0]) >> 8);
				int py = GameView.originY + centerY + (GameView.getLayerFixedY(0, particles[i + 1]) >> 8);
				graphics.drawRegion(overlaySprite.images[0], 0, particles[i + 6] / 3 * 24, 72, 24, 0, px, py, 20);
				if (particles[i + 6] > 18) {
					respawnParticle(i);
					particles[i + 6] = 0;
				}
				particles[i + 0] += particles[i + 2];
				particles[i + 1] += particles[i + 3];
			}
		} else if ((flags & 4) != 0 || (flags & 0x200) != 0) {
			if ((flags & 4) != 0)
				graphics.setColor(12303291);
			else
				graphics.setColor(15658751);
			for (int i = 0; i < 84; i += 7) {
				int px = GameView.originX + centerX + (GameView.getLayerFixedX(0, particles[i + 0] << 8) >> 8);
				int py = GameView.originY + centerY + (GameView.getLayerFixedY(0, particles[i + 1] << 8) >> 8);
				particles[i + 6]--;
				int endX;
				int endY;
				if (particles[i + 6] > 0) {
					endX = px + particles[i + 4];
					endY = py + particles[i + 5];
				} else {
					endX = px;
					endY = py;
				}
				if ((flags & 0x200) != 0) {
					graphics.fillRect(px - (particles[i + 2] >> 1), py, particles[i + 2] + (particles[i + 2] >> 1),
							particles[i + 2] - (particles[i + 2] >> 1));
					if (particles[i + 2] > 1)
						graphics.fillRect(px, py - (particles[i + 2] >> 1), particles[i + 2] - (particles[i + 2] >> 1),
								particles[i + 2] + (particles[i + 2] >> 1));
					endX = (RandomSource.sineWave((i << 1) + py / particles[i + 3] * 28) >> 16) * particles[i + 2];
					particles[i + 0] += endX;
					particles[i + 1] += particles[i + 3];
				} else {
					graphics.drawLine(px, py, endX, endY);
					particles[i + 0] += particles[i + 2];
					particles[i + 1] += particles[i + 3];
				}
				int layerIndex = 0;
				if (particles[i + 0] < GameView.layerData[layerIndex + 10] - 48
						|| particles[i + 0] > GameView.layerData[layerIndex + 10] + GameView.layerData[layerIndex + 12] + 48
						|| endX == px
						|| particles[i + 1] > GameView.layerData[layerIndex + 11] + GameView.layerData[layerIndex + 13]) {
					particles[i + 6] = 32;
					particles[i + 0] = GameView.randomInRange(GameView.layerData[layerIndex + 10] - 48,
							48 + GameView.layerData[layerIndex + 10] + GameView.layerData[layerIndex + 12]);
					particles[i + 1] = GameView.layerData[layerIndex + 11];
				}
			}
		}
		if ((flags & 0x10) != 0)
			shakeScreen(true, true, 4);
	}

	/**
	 * Hit feedback: shakes the axes enabled for the player's animation state (6-short rows from 72
	 * in frameTable) by hitCount / 8 and alternates a black and red flash, then adds a mode 3
	 * sprite effect at a jittered point.
	 */
	public static void applyHitEffect(int x, int y, int spreadX, int spreadY, boolean showEffect, boolean shake) {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		if (shake) {
			shakeScreen(frameTable[72 + 6 * player.animState + 4] != 0, frameTable[72 + 6 * player.animState + 5] != 0,
					player.hitCount >> 3);
			if ((GameView.animTick & 1) != 0) {
				flashColor = 0;
				stateBits |= 0x4000000;
			}
			if ((GameView.animTick & 1) == 0) {
				flashColor = 16711680;
				stateBits |= 0x4000000;
			}
		}
		if (showEffect)
			spawnEffect(0, x + (GameView.randomInRange(0, spreadX) - (spreadX >> 1) << 8) >> 8,
					y + (GameView.randomInRange(0, spreadY) - (spreadY >> 1) << 8) >> 8, 0, 0, 0, 3);
	}

	/**
	 * Prints a duration: 3725 seconds with hours and minutes gives 1h02. The fraction part comes
	 * from the timer globals.
	 */
	public static void drawTime(Graphics graphics, int seconds, int x, int y, boolean hours, boolean minutes,
			boolean secs, boolean fraction) {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		if (hours) {
			x = GameView.drawNumber(graphics, seconds / 3600, x, y, 2, false, -1, 0);
			if (minutes)
				x = GameView.drawChar(graphics, 'h', x, y, 0, -1);
			seconds -= seconds / 3600 * 3600;
		}
		if (minutes) {
			x = GameView.drawNumber(graphics, seconds / 60, x, y, 2, false, -1, 0);
			if (secs)
				x = GameView.drawChar(graphics, ':', x, y, 0, -1);
			seconds -= seconds / 60 * 60;
		}
		if (secs) {
			x = GameView.drawNumber(graphics, seconds, x, y, 2, false, -1, 0);
			if (fraction)
				x = GameView.drawChar(graphics, ':', x, y, 0, -1);
		}
		if (fraction)
			GameView.drawNumber(graphics, ((timerTotal - timerElapsed << 8) / 16 - (seconds << 8)) * 100 >> 8, x, y,
					2, false, -1, 0);
	}

	/**
	 * 110 * level * (level + 1) + 1000: level 2 needs 1660.
	 */
	public static int xpForLevel(int level) {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return 0;

		return (level * (level + 1)) * 110 + 1000;
	}

	/**
	 * level + 9, so level 0 gives 9.
	 */
	public static int maxEnergyForLevel(int level) {
		if (guardUpdate6 != SplashCanvas.stringTable[6])
			return 0;

		return level + 2 * 3 + 3;
	}

	/**
	 * Reads the save header resource (map, event, item and enemy counts) and lays out one record;
	 * a missing resource leaves the counts at 0 and a 72-byte record.
	 */
	public static void initSave() {
		if (guardTick1 != SplashCanvas.stringTable[1])
			return;

		ByteReader reader = RandomSource.openReader(22);
		if (reader != null) {
			saveHeader = RandomSource.readBytes(reader,
					RandomSource.readLength(reader));
			reader.data = null;
			RandomSource.openBitstream(saveHeader);
			mapCount = RandomSource.readBits(8);
			eventEntryCount = RandomSource.readBits(8);
			itemEntryCount = RandomSource.readBits(16);
			enemyEntryCount = RandomSource.readBits(16);
			pairEntryCount = 3;
		}

		// One save record: 72 bytes of values followed by bit sections.
		recordSize = 72 + (1 * itemEntryCount + 7 >> 3);
		// Each section is rounded up to whole bytes: 100 items, 40 events, 200 enemies, 3 pairs,
		// 80 maps give 72 + 13 + 5 + 25 + 1 + 10 = 126 bytes, 378 for three slots.
		eventFlagsOffset = recordSize;
		recordSize += 1 * eventEntryCount + 7 >> 3;
		enemyFlagsOffset = recordSize;
		recordSize += 1 * enemyEntryCount + 7 >> 3;
		pairFlagsOffset = recordSize;
		recordSize += 2 * pairEntryCount + 7 >> 3;
		mapFlagsOffset = recordSize;
		recordSize += 1 * mapCount + 7 >> 3;
		saveSize = 3 * recordSize;

		saveBuffer = new byte[saveSize + 8];
		saveData = new byte[recordSize];
		resetSave();
		loadSaveBuffer();
		// Without a valid stored save soundFlag defaults to 1.
		if (!checkSave()) {
			soundFlag = 1;
		}
	}

	public static void releaseSave() {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		saveHeader = null;
		saveData = null;
		saveBuffer = null;
	}

	/**
	 * Valid only with magic bytes 6, 12, 0 and a 32-bit checksum equal to the signed sum of all
	 * record bytes; soundFlag is loaded from the header even when invalid.
	 */
	public static boolean checkSave() {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return false;

		RandomSource.openBitstream(saveBuffer);
		RandomSource.bitPosition = 0;
		byte b1 = (byte) RandomSource.readBits(8);
		byte b2 = (byte) RandomSource.readBits(8);
		byte b3 = (byte) RandomSource.readBits(8);
		soundFlag = (byte) RandomSource.readBits(8);
		int check = (RandomSource.readBits(16) << 16)
				+ RandomSource.readBits(16);
		return (b1 == 6 && b2 == 12 && b3 == 0)
				&& sumSaveBytes(0x8, saveSize) == check;
	}

	/**
	 * Mode 0 loads the slot's record into saveData, mode 1 stores saveData into the slot; the
	 * caller still has to run writeSave to persist it.
	 */
	public static void writeSection(int slot, int mode) {
		if (guardInit3 != SplashCanvas.stringTable[3])
			return;

		RandomSource.openBitstream(saveBuffer);
		RandomSource.bitPosition = (8 + recordSize * slot) << 3;
		if (mode == 0) {
			for (int i = 0; i < recordSize; i++)
				saveData[i] = (byte) RandomSource.readBits(8);
		} else if (mode == 1) {
			for (int i = 0; i < recordSize; i++)
				RandomSource.writeBits((saveData[i] & 0xFF), 8);
		}
	}

	public static void loadSaveBuffer() {
		if (guardDraw7 != SplashCanvas.stringTable[7])
			return;

		RandomSource.readSaveRecord(saveBuffer);
	}

	/**
	 * offset is a byte offset within the slot's record.
	 */
	public static int readSaveBits(int slot, int offset, int bits) {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return 0;

		RandomSource.openBitstream(saveBuffer);
		RandomSource.bitPosition = (8 + recordSize * slot + offset) << 3;
		return RandomSource.readBits(bits);
	}

	public static void writeSaveBits(int slot, int offset, int value, int bits) {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return;

		RandomSource.openBitstream(saveBuffer);
		RandomSource.bitPosition = (8 + recordSize * slot + offset) << 3;
		RandomSource.writeBits(value, bits);
	}

	/**
	 * Rebuilds the header with the current checksum after records change, then persists the
	 * buffer.
	 */
	public static void writeSave() {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return;

		RandomSource.openBitstream(saveBuffer);
		RandomSource.bitPosition = 0;
		RandomSource.writeBits(6, 8);
		RandomSource.writeBits(12, 8);
		RandomSource.writeBits(0, 8);
		RandomSource.writeBits(soundFlag, 8);
		int sum = sumSaveBytes((0x8), saveSize);
		RandomSource.writeBits((sum >> 16), 16);
		RandomSource.writeBits((sum & 0xFFFF), 16);
		RandomSource.writeSaveRecord(saveBuffer);
	}

	public static void saveGame() {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return;

		loadSaveBuffer();
		writeSection(currentSlot, 1);
		writeSave();
	}

	/**
	 * Adds bytes as signed values, so a byte 0xFF counts as -1.
	 */
	public static int sumSaveBytes(int start, int count) {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return 0;

		int sum = 0;
		for (int i = (start); i < (start + count); i++)
			sum += saveBuffer[i];
		return sum;
	}

	/**
	 * Header layout: 6 bytes, mapCount 16-bit item bases, mapCount 16-bit enemy bases, then one
	 * bit per event starting at event 206.
	 */
	public static boolean readEventFlag(int event) {
		if (guardLoad2 != SplashCanvas.stringTable[2])
			return false;

		RandomSource.openBitstream(saveHeader);
		RandomSource.bitPosition = ((6 + mapCount * 4) << 3) + (event - 206);
		return RandomSource.readBits(1) != 0;
	}

	/**
	 * Base index of the map's items from the header plus the index within the map.
	 */
	public static int itemFlagIndex(int map, int index) {
		if (guardPaint0 != SplashCanvas.stringTable[0])
			return 0;

		RandomSource.openBitstream(saveHeader);
		RandomSource.bitPosition = (6 + map * 2) << 3;
		return index + RandomSource.readBits(16);
	}

	/**
	 * The enemy table follows the item table, hence the mapCount * 2 skip.
	 */
	public static int enemyFlagIndex(int map, int index) {
		if (guardScene4 != SplashCanvas.stringTable[4])
			return 0;

		RandomSource.openBitstream(saveHeader);
		RandomSource.bitPosition = (6 + mapCount * 2 + map * 2) << 3;
		return index + RandomSource.readBits(16);
	}

	/**
	 * A fresh record: item 0 owned with skill bits 0x11, money 100, current and resume map 171
	 * (byte -85), no previous map, and energy at the level 0 maximum.
	 */
	public static void resetSave() {
		if (guardPaint5 != SplashCanvas.stringTable[5])
			return;

		for (int i = 0; i < saveData.length; i++)
			saveData[i] = 0;
		saveData[0] = 0x0001;
		saveData[1] = 0;
		saveData[39] = 0;
		saveData[64] = 0x0001 | 0x0010;
		saveData[4] = 0;
		saveData[13] = 1;
		saveData[14] = 1;
		saveData[15] = 0;

		saveData[25] = -85;
		saveData[26] = -1;
		saveData[27] = -85;
		saveData[28] = -1;
		GameView.writeInt32(saveData, 20, 100);
		GameView.writeInt32(saveData, 9, 0);
		GameView.writeInt32(saveData, 5, 0);
		levelUpXp = xpForLevel((saveData[1] & 0xFF));
		GameView.writeShort(saveData, 2, (short) maxEnergyForLevel((saveData[1] & 0xFF)));
	}
}
