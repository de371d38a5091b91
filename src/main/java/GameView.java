/*
 * Shared static state and helpers for a MIDP game screen: drawing offset by originX and originY, a
 * held-key bitmask, bitmap-font text with wrapping and placeholders, a paged dialog state machine,
 * a slot-keyed resource cache, resource readers, and map loading into tile layers, collision
 * rectangles and a walk grid. Fonts need allocateSlots and loadSlot first, cached resources need
 * allocateResourceTable, and maps load by calling loadMapChunk until it returns false. The dialog
 * runs initDialogState, then updateDialog each tick with drawDialog and handleKeyInput, swapping
 * its saved text into the shared textChars and lineOffsets. Each method first compares a guardSeed
 * field with a SplashCanvas.stringTable entry and returns 0, false, null or nothing on mismatch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameView {

    public static int  screenWidth;
    public static int  screenHeight;

    /**
     * Width of the region drawAnchoredImage aligns an image within; areaHeight below is its
     * height.
     */
    public static int  areaWidth;

    public static int  areaHeight;
    /**
     * Screen offset added to every draw position by the drawing and text methods; the text methods
     * subtract it again from the x they return.
     */
    public static int  originX;
    public static int  originY;
    /**
     * Bounding box filled by drawSprite; once it returns, maxX and maxY hold the box width and
     * height, not its right and bottom edges.
     */
    public static int  minX;
    public static int  minY;
    public static int  maxX;
    public static int  maxY;

    /**
     * Held-action bits kept by setActionFlag: 1 fire, 4 up, 8 down, 16 left, 32 right; number keys
     * 1, 3, 7 and 9 set two bits at once.
     */
    public static byte flags;

    /**
     * Set to true by setActionFlag only on a press, never on a release.
     */
    public static boolean flagsChanged;

    public static int  lastKeyCode;

    /**
     * Frame counter read by drawWaveStrip for the wave phase and by the dialog for its blinking
     * page mark and bobbing option arrow.
     */
    public static int  animTick;

    public static int  mode = 0;

    /**
     * Ten-char scratch that drawNumber fills with digits in reverse order; fillPlaceholders reads
     * it back from the end.
     */
    public static char[] digitBuffer;
    /**
     * Strip of 24-pixel icons; an '@' followed by a letter in text draws icon letter - 'a', and
     * measureLine and drawTextRun give icons width only when this is loaded.
     */
    public static ImageSet iconSet;

    /**
     * Text shared by all text methods, ending in a '\0' that parseLineOffsets stops at.
     */
    public static char[] textChars;

    /**
     * One int per line: length in the upper 16 bits, start index in textChars in the lower 16; for
     * example 0x00050003 is 5 chars starting at index 3.
     */
    public static int[]  lineOffsets;

    /**
     * Typewriter state: drawTextRun counts drawn glyphs here and stops drawing once the count
     * reaches a nonzero visibleLimit, setting truncated.
     */
    public static int  charCounter;

    public static int  visibleLimit;

    public static boolean truncated;

    /**
     * Per font slot, the glyph atlas image and, in dataSlots, a metric table: byte 1 cell width,
     * byte 2 cell height, byte 3 cells per atlas row, then two bytes per char code at 4 + code * 2
     * holding the atlas cell and the advance.
     */
    public static ImageSet[] imageSets;

    public static Object[]   dataSlots;
    /**
     * Dialog state for updateDialog: 30 load text, 32 and 33 transitions, 34 showing pages, 35
     * finished, 36 reached through pendingAction 5.
     */
    public static int  phase;
    /**
     * Dialog bits: 1 asks for a redraw, 16 makes option 0 the default choice, 32 switches option
     * input to fire and key -6, 64 marks a portrait change seen by drawTextPage.
     */
    public static int  renderFlags;
    public static int  dialogId;
    public static int  cursorSlot;
    public static int  charState;
    /**
     * Current page within the totalSteps pages that drawDialogText counts when given no Graphics.
     */
    public static int  scrollStep;
    public static int  totalSteps;
    /**
     * Letter index read after an '@' at the top of a page by drawTextPage; -1 until one is seen.
     */
    public static int  portraitIndex;
    /**
     * When nonzero, bit n set shows line n and a clear bit hides it; zero shows every line.
     */
    public static int  shownLineMask;
    /**
     * Choice outcome checked in phase 33 of updateDialog: 1 ends the dialog, 2 moves to the next
     * option step, 3 and 4 jump to fixed lines, 5 moves to phase 36.
     */
    public static int  pendingAction;

    /**
     * Dialog box size in pixels; boxHeight is set by initDialogState to fit three text rows.
     */
    public static int  boxWidth;

    public static int  boxHeight;

    /**
     * Font cell height less 2; dialog rows are drawn lineHeight + 1 pixels apart.
     */
    public static int  lineHeight;

    public static int  fontSlot;

    public static int  textColor;

    /**
     * Glyph limit for the dialog typewriter: drawDialog adds 2 per frame, 0 means no limit, and
     * drawTextPage drops it to 0 once a page draws without truncation.
     */
    public static int  revealCount;

    /**
     * portraitIndex as it was when drawTextPage started, compared at its end to set renderFlags
     * bit 64.
     */
    public static int prevSelect;

    public static int  layerCount;

    /**
     * Resume point for loadMapChunk: layer number in the upper 16 bits, byte offset into mapBytes
     * in the lower 16.
     */
    public static int  loadCursor;

    public static int  collisionCount;
    /**
     * Results of countHits, -1 when none: triggerIndex and portalIndex hold the entry index in the
     * upper 16 bits and its value in the lower 16; wallIndex holds the value only.
     */
    public static int  triggerIndex;

    public static int  wallIndex;

    public static int  portalIndex;

    /**
     * The dialog's own text, put back into textChars and lineOffsets before each update and draw,
     * since other text methods may replace those fields between calls.
     */
    public static char[] savedText;

    public static int[]  savedLineOffsets;
    /**
     * Resource cache: a slot is free when its key is -1 and its object null; keys are (kind << 16)
     * + (short) id, or (short) id for a negative kind.
     */
    private static int[]     resourceKeys = null;
    private static Object[] resourceCache = null;
    /**
     * 19 ints per layer: 0 flags (1 has collision, 2 and 4 from the layer spec), 1 columns, 2
     * rows, 3 cell count, 4-5 pixel size, 6-7 tile size, 8-9 maximum scroll, 10-11 scroll
     * position, 12-13 view size, 14 tiles per image row, 17 image id, 18 the last spec byte.
     */
    public static int[]        layerData;

    public static TileLayer[]  layers;

    /**
     * Two images per layer: index layer * 2 holds the tile image, layer * 2 + 1 an optional second
     * build of it.
     */
    public static ImageSet[]   layerImages;

    /**
     * Whole map file while loadMapChunk reads it; null before a map starts and after the end chunk
     * or an error.
     */
    public static byte[] mapBytes;

    public static int mapEvent;
    public static int mapMusic;

    /**
     * Five shorts per entry: a word with the kind in its top three bits, bit 12 a flag and the low
     * 13 bits a value, then left, top, right and bottom in pixels.
     */
    public static short[]  collisionRects;

    public static Object[] layerCache;

    /**
     * One byte per map cell, row-major; the low two bits are the walk class read by getWalkCell.
     */
    public static byte[] walkGrid;

    public static int guardSeedA = 43404;
    public static int guardSeedB = 36319;
    public static int guardSeedC = 49734;
    public static int guardSeedD = 52254;

    /**
     * Fixed-point shift: positions passed to the layer, walk and hit methods carry 8 fraction
     * bits, so 256 is one pixel.
     */
    private static final int SCALE_BITS = 8;

    /**
     * Tags compared with readInt32 results: the file start, the end chunk, a tile-layer chunk, a
     * collision sub-chunk and the layer spec header.
     */
    private static final int MAP_MAGIC = 1280920903;
    private static final int MAP_END = 1162757152;
    private static final int MAP_TILE = 1279351122;
    private static final int MAP_COLLISION = 1515146821;
    private static final int LAYER_INFO = 1347174745;

    /**
     * Draws the first image of image inside the area at originX and originY by align bits: 1 top,
     * 4 bottom, both together centred vertically; 8 left, 2 right, both together centred
     * horizontally. With neither bit of a pair set that offset stays 0.
     */
    public static void drawAnchoredImage(Graphics graphics, ImageSet image, byte align) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        int width  = image.images[0].getWidth();

        int height = image.images[0].getHeight();

        int offsetX = 0;

        int offsetY = 0;

        if ((align & 5) == 5) {
            // Example: areaHeight 100 and image height 40 give offsetY 30.
            offsetY = (areaHeight - height) >> 1;

        } else if ((align & 1) != 0) {
            offsetY = 0;

        } else if ((align & 4) != 0) {
            offsetY = areaHeight - height;

        }

        if ((align & 10) == 10) {
            offsetX = (areaWidth - width) >> 1;

        } else if ((align & 8) != 0) {
            offsetX = 0;

        } else if ((align & 2) != 0) {
            offsetX = areaWidth - width;

        }

        int drawX = offsetX + originX;

        int drawY = offsetY + originY;

        graphics.drawImage(image.images[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Maps a game action or number key to action bits and sets or clears them in flags; an
     * unmapped code gives bit 0, so a press of it only records lastKeyCode and flagsChanged.
     */
    public static void setActionFlag(int action, boolean set) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        byte currentFlags = flags;

        int bit = 0;

        if (action == Canvas.FIRE || action == Canvas.KEY_NUM5) {
            bit = 1;

        } else if (action == Canvas.UP) {
            bit = 4;

        } else if (action == Canvas.DOWN) {
            bit = 8;

        } else if (action == Canvas.LEFT) {
            bit = 16;

        } else if (action == Canvas.RIGHT) {
            bit = 32;

        } else if (action == Canvas.KEY_NUM1) {
            // Diagonal keys: KEY_NUM1 sets up and left, 4 | 16 = 20.
            bit = 4 | 16;

        } else if (action == Canvas.KEY_NUM3) {
            bit = 4 | 32;

        } else if (action == Canvas.KEY_NUM7) {
            bit = 8 | 16;

        } else if (action == Canvas.KEY_NUM9) {
            bit = 8 | 32;

        }

        byte newFlags;

        if (set) {
            flagsChanged = true;

            lastKeyCode  = action;

            newFlags = (byte) (currentFlags | bit);

        } else {
            // A release clears every bit the code maps to, so releasing key 1 also drops a held up
            // or left.
            newFlags = (byte) (currentFlags & ~bit);

        }

        if (flags != newFlags) {
            flags = newFlags;

        }
    }
    /**
     * Returns a value from min to max inclusive; for min 3 and max 5 the modulus is 3, giving 3, 4
     * or 5.
     */
    public static int randomInRange(int min, int max) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return 0;

        return min + Math.abs(RandomSource.random.nextInt()) % (max - min + 1);
    }

    /**
     * Draws frame index of sequence frame from a sprite table loaded by loadResource type 3, whose
     * image and cell-map references were rewritten into cache slots. Only parts whose tag byte
     * equals filter are drawn, or all for -1. Returns true when index was at or past the last
     * frame, clamping it there, and leaves the drawn bounds in minX to maxY.
     */
    public static boolean drawSprite(Graphics graphics, int dx, int dy, int frame, int index, int filter, boolean mirrored, int flipBits, byte[] data) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return false;

        boolean clamped = false;

        // Skips the count byte and data[0] two-byte resource entries, then four bytes per
        // sequence; with data[0] 3 and frame 2 the header is at 1 + 6 + 8 = 15. Byte 1 of it is
        // the frame count.
        int headerOff  = 1 + ((data[0] & 255) << 1) + (frame << 2);

        int frameCount = data[headerOff + 1] & 255;

        // Example: with 4 frames, index 3 and index 9 both draw frame 3 and return true.
        if (index >= frameCount - 1) {
            index   = frameCount - 1;

            clamped = true;

        }

        int ptrOff = headerOff + 2 + (index << 1);

        // Little-endian 16-bit offset of this frame's part list, counted from the sequence header.
        int partOff = headerOff + ((data[ptrOff + 1] & 255) << 8) + (data[ptrOff] & 255);

        int partCount = data[partOff + 1] & 255;

        // Byte 1 of the part list is the part count; parts start four bytes in, seven bytes each:
        // image ref, map ref, flags, x offset, y offset, map cell, tag.
        partOff += 4;

        if (partCount == 0) return clamped;

        // Reset only when the frame has parts, so an empty frame keeps the previous bounds.
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = -1;
        maxY = -1;

        for (int p = 0; p < partCount; p++) {
            if ( filter == -1 || filter == (data[partOff + 6] & 255)) {
                int imgA = data[partOff + 0] & 255;

                int imgB = data[partOff + 1] & 255;

                // The refs index the table's own entry bytes, which hold cache slots after
                // loadResource rewrote them.
                ImageSet   part = (ImageSet)   getResource(data[1 + imgA]);

                byte[] map  = (byte[])   getResource(data[1 + imgB]);

                // Each map cell is four bytes, x, y, width and height, stored halved and doubled
                // here.
                int cell = (data[partOff + 5] & 255) << 2;

                int srcX = (map[cell] & 255) << 1;
                int srcY = (map[cell + 1] & 255) << 1;
                int srcW = (map[cell + 2] & 255) << 1;
                int srcH = (map[cell + 3] & 255) << 1;

                int flipState = 0;

                // Part flag 16 mirrors horizontally and 32 flips vertically; the XOR with flipBits
                // lets a whole-sprite flip cancel a part's own flip.
                if ((data[partOff + 2] & 16) != 0) {
                    flipState |= Sprite.TRANS_MIRROR;
                }
                if ((data[partOff + 2] & 32) != 0) {
                    flipState |= Sprite.TRANS_MIRROR_ROT180;
                }
                int drawFlip = flipState ^ flipBits;

                int posX = originX + dx;
                int posY = originY + dy;

                // Offsets apply only when mirrored is true; flags 1 and 2 negate them. Under a
                // horizontal flip the part is placed left of the anchor: dx 100, offset 10 and
                // width 16 put it at originX + 74.
                if (mirrored) {
                    int offX = ((data[partOff + 2] & 1) != 0) ? -(data[partOff + 3] & 255) :
                                (data[partOff + 3] & 255);
                    int offY = ((data[partOff + 2] & 2) != 0) ? -(data[partOff + 4] & 255) :
                                (data[partOff + 4] & 255);

                    if ((flipBits & Sprite.TRANS_MIRROR) != 0) {
                        posX -= offX + srcW;
                    } else {
                        posX += offX;

                    }

                    if ((flipBits & Sprite.TRANS_MIRROR_ROT180) != 0) {
                        posY -= offY + srcH;
                    } else {
                        posY += offY;

                    }
                }
                graphics.drawRegion(part.images[0], srcX, srcY, srcW, srcH, drawFlip, posX,
                                    posY, Graphics.TOP | Graphics.LEFT);

                int xShift = 0;
                int yShift = 0;

                int extentW = srcW;
                int extentH = srcH;

                // Flag 64 draws a mirrored copy beside the part, on the side set by both flips,
                // doubling its width in the bounds; 128 does the same vertically, and both
                // together add the diagonal copy.
                if ((data[partOff + 2] & 64) != 0) {
                    if ((flipBits & Sprite.TRANS_MIRROR) != 0) {
                        xShift = ((data[partOff + 2] & 16) != 0) ? srcW : -srcW;

                    } else {
                        xShift = ((data[partOff + 2] & 16) != 0) ? -srcW : srcW;

                    }
                    extentW <<= 1;

                    graphics.drawRegion(part.images[0], srcX, srcY, srcW, srcH,
                                        drawFlip ^ Sprite.TRANS_MIRROR, posX + xShift,
                                        posY, Graphics.TOP | Graphics.LEFT);
                }
                if ((data[partOff + 2] & 128) != 0) {
                    if ((flipBits & Sprite.TRANS_MIRROR_ROT180) != 0) {
                        yShift = ((data[partOff + 2] & 32) != 0) ? srcH : -srcH;

                    } else {
                        yShift = ((data[partOff + 2] & 32) != 0) ? -srcH : srcH;

                    }
                    extentH <<= 1;

                    graphics.drawRegion(part.images[0], srcX, srcY, srcW, srcH,
                                        drawFlip ^ Sprite.TRANS_MIRROR_ROT180, posX,
                                        posY + yShift, Graphics.TOP | Graphics.LEFT);
                }
                if ((data[partOff + 2] & 192) == 192) {
                    graphics.drawRegion(part.images[0], srcX, srcY, srcW, srcH,
                                        drawFlip ^ (Sprite.TRANS_MIRROR_ROT180 | Sprite.TRANS_MIRROR),
                                        posX + xShift, posY + yShift, Graphics.TOP | Graphics.LEFT);
                }
                // A copy drawn to the left or above moves the bounds origin onto it.
                if (xShift < 0) {
                    posX += xShift;
                }
                if (yShift < 0) {
                    posY += yShift;
                }
                if (posX < minX) {
                    minX = posX;
                }
                if (posY < minY) {
                    minY = posY;
                }
                if (posX + extentW > maxX) {
                    maxX = posX + extentW;
                }
                if (posY + extentH > maxY) {
                    maxY = posY + extentH;
                }
            }
            partOff += 7;
        }
        // Turns the right and bottom edges into width and height.
        maxX = maxX - minX;

        maxY = maxY - minY;

        return clamped;
    }
    /**
     * Little-endian: bytes 01 02 03 04 give 0x04030201.
     */
    public static int readInt32(byte[] data, int pos) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return 0;

        return ((data[pos + 3] & 255) << 24) + ((data[pos + 2] & 255) << 16) + ((data[pos + 1] & 255) << 8) + (data[pos] & 255);
    }
    /**
     * Unsigned little-endian 16-bit read, 0 to 65535.
     */
    public static int readShort(byte[] data, int pos) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return 0;

        return ((data[pos + 1] & 255) << 8) + (data[pos] & 255);
    }
    /**
     * Writes value in the byte order readInt32 reads it back.
     */
    public static void writeInt32(byte[] data, int pos, int value) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return;

        data[pos + 3] = (byte) ((value >> 24) & 255);

        data[pos + 2] = (byte) ((value >> 16) & 255);

        data[pos + 1] = (byte) ((value >> 8) & 255);

        data[pos + 0] = (byte) (value & 255);
    }
    public static void writeShort(byte[] data, int pos, short value) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return;

        data[pos + 1] = (byte) ((value >> 8) & 255);

        data[pos + 0] = (byte) (value & 255);
    }
    /**
     * Bits packed row-major, most significant bit first, from data[base]. Example width 10, row 1,
     * col 3: bit 13, byte base + 1, mask 4.
     */
    public static boolean getBit(byte[] data, int row, int col, int width, int base) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return false;

        int bit = row * width + col;

        return (data[base + (bit >> 3)] & (1 << (7 - bit % 8))) != 0;
    }
    public static void setBit(byte[] data, int row, int col, int width, int base) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return;

        int bit = row * width + col;

        data[base + (bit >> 3)] |= 1 << (7 - bit % 8);
    }
    /**
     * Mixes each RGB channel weight/256 of the way toward colorB, weight clamped to 0..256; alpha
     * is dropped. Channels 200 and 100 at weight 128 give 100 + 50 = 150. Each term is shifted on
     * its own, so a result can fall one below the exact mix.
     */
    public static int blendColor(int colorA, int colorB, int weight) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return 0;
        if (weight < 0) {
            weight = 0;
        } else if (weight > 256) {
            weight = 256;
        }
        return ((((colorA >> 16) & 255) * (256 - weight) >> 8) + (((colorB >> 16) & 255) * weight >> 8) << 16) | ((((colorA >> 8) & 255) * (256 - weight) >> 8) + (((colorB >> 8) & 255) * weight >> 8) << 8) | (((colorA & 255) * (256 - weight) >> 8) + ((colorB & 255) * weight >> 8));
    }

    /**
     * Draws the image in horizontal strips of stripHeight, each shifted sideways by a sine of its
     * height fraction plus phaseStep * animTick, scaled by scale / 256, then multiplied by
     * amplitude and shifted down 16 bits.
     */
    public static void drawWaveStrip(Graphics graphics, int x, int y, ImageSet image, int stripHeight, int amplitude, int phaseStep, int scale) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        int offset = phaseStep * animTick;

        int width  = image.images[0].getWidth();

        int height = image.images[0].getHeight();

        int sy = 0;

        int count = 0;

        int rowIndex = 0;

        while (sy < height) {
            int shift = ((RandomSource.sineWave((((sy << 8) / height + offset) * scale) >> 8) * amplitude) >> 16);

            graphics.drawRegion(image.images[0], 0, sy, width, stripHeight, Sprite.TRANS_NONE, x + shift, y + sy, Graphics.TOP | Graphics.LEFT);

            sy += stripHeight;

            count++;
        }
    }
    /**
     * Fills steps + 1 side-by-side columns of width / steps pixels, the blend weight rising 255 /
     * steps per column; with 16 steps the weights run 0 to 240, so colorB is never fully reached.
     */
    public static void drawVerticalGradient(Graphics graphics, int x, int y, int width, int height, int colorA, int colorB, int steps) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        int stepW = width / steps;

        int stepC = 255 / steps;

        int t = 0;

        int offset = 0;

        for (int s = 0; s <= steps; s++) {
            graphics.setColor(blendColor(colorA, colorB, t));

            graphics.fillRect(x + offset, y, stepW, height);

            offset += stepW;

            t += stepC;
        }
    }
    /**
     * Fills bands of height / steps pixels from the top while the offset stays within height, the
     * weight rising 255 / steps per band. In drawDialog a 46-pixel height with 16 steps gives 24
     * bands of 2 pixels, and weights past 256 clamp to colorB.
     */
    public static void drawHorizontalGradient(Graphics graphics, int x, int y, int width, int height, int colorA, int colorB, int steps) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return;

        int stepH = height / steps;

        int stepC = 255 / steps;

        int t = 0;

        int offset = 0;

        int count = 0;

        while (offset <= height) {
            graphics.setColor(blendColor(colorA, colorB, t));

            graphics.fillRect(x, y + offset, width, stepH);

            offset += stepH;

            t += stepC;

            count++;
        }
    }
    /**
     * Fills the whole rectangle in outerColor, then a rectangle inset border pixels on each side
     * in innerColor.
     */
    public static void drawFrame(Graphics graphics, int outerColor, int innerColor, int x, int y, int width, int height, int border) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return;

        graphics.setColor(outerColor);

        graphics.fillRect(x, y, width, height);

        graphics.setColor(innerColor);

        graphics.fillRect(x + border, y + border, width - (border << 1), height - (border << 1));
    }
    /**
     * Creates count font slots for loadSlot; a visibleLimit of 0 turns off the typewriter limit.
     */
    public static void allocateSlots(int count) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        imageSets   = new ImageSet[count];

        dataSlots   = new Object[count];

        digitBuffer = new char[10];

        visibleLimit = 0;
    }
    public static void releaseAll() {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        // Must run before the arrays are nulled, since releaseSlot walks imageSets.
        releaseSlot(-1);
        imageSets    = null;
        dataSlots    = null;
        digitBuffer  = null;

        if (iconSet != null) {
            RandomSource.release(iconSet);
            iconSet = null;
        }
        clearText();
    }
    /**
     * Loads a font slot: the atlas image plus a metric table read after a four-byte little-endian
     * length.
     */
    public static void loadSlot(int slot, int imageId, int resourceId) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        imageSets[slot] = RandomSource.loadImage(imageId, 0);

        ByteReader reader = RandomSource.openReader(resourceId);

        int length = ((reader.data[reader.pos++] & 255)) + ((reader.data[reader.pos++] & 255) << 8) + ((reader.data[reader.pos++] & 255) << 16) + ((reader.data[reader.pos++] & 255) << 24);

        dataSlots[slot] = RandomSource.readBytes(reader, length);

        reader.data = null;

        byte[] bytes = (byte[]) dataSlots[slot];

        // At 4 + code * 2 + 1 these are the advances of codes 32 (space) and 215, both forced to
        // 6.
        bytes[69]  = 6;
        bytes[435] = 6;
    }
    /**
     * Frees one font slot, or all of them for -1, and then drops the current text in every case.
     */
    public static void releaseSlot(int slot) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        for (int i = 0; i < imageSets.length; i++) {
            if (slot == -1 || slot == i) {
                if (imageSets[i] != null) {
                    RandomSource.release(imageSets[i]);
                    imageSets[i] = null;
                }
                if (dataSlots[i] != null) {
                    byte[] bytes = (byte[]) dataSlots[i];
                    dataSlots[i] = null;
                }
            }
        }
        clearText();
    }
    public static void clearText() {
        if (guardSeedC != SplashCanvas.stringTable[16]) return;

        textChars   = null;

        lineOffsets = null;
    }
    /**
     * Points the text methods at the given arrays; they are assigned, not copied.
     */
    public static void setTextSource(char[] text, int[] offsets) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        textChars   = text;

        lineOffsets = offsets;
    }
    /**
     * Reads and decompresses a text resource into textChars and rebuilds lineOffsets, returning
     * the line count.
     */
    public static int loadTextResource(int resourceId) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return 0;

        ByteReader reader = RandomSource.openReader(resourceId);

        byte[] bytes = RandomSource.readBytes(reader, RandomSource.readLength(reader));

        reader.data = null;

        reader      = null;

        textChars   = decompressText(bytes, bytes.length);

        bytes       = null;

        return parseLineOffsets();
    }
    /**
     * Two passes: count lines ended by '\n', by the first '\0' or by the array end, then fill
     * packed length and start entries. Example 'AB\nC\0' gives 2 << 16 | 0 and 1 << 16 | 3. Start
     * offsets must stay below 65536 to fit.
     */
    public static int parseLineOffsets() {
        if (guardSeedA != SplashCanvas.stringTable[14]) return 0;

        lineOffsets = null;

        if (textChars == null) return 0;

        int length = textChars.length;

        int pos  = 0;

        int lineCount = 0;

        while (pos < length) {
            char ch = textChars[pos++];

            // A '\0' or the last char ends the final line and the scan.
            if (ch == '\0' || pos >= length) {
                lineCount++;

                break;
            }
            if (ch == '\n') {
                lineCount++;
            }
        }
        if (lineCount > 0) {
            lineOffsets = new int[lineCount];

            int lineIndex = 0;

            int scan = 0;

            int scanPos = 0;

            lineOffsets[lineIndex] = 0;

            while (scanPos < length) {
                char ch = textChars[scanPos++];

                if (ch == '\n' || ch == '\0' || scanPos >= length) {
                    // upper 16 bits: line length, lower 16 bits: start offset
                    lineOffsets[lineIndex] |= ((scanPos - lineOffsets[lineIndex] - 1) << 16);

                    if (++lineIndex < lineCount) {
                        lineOffsets[lineIndex] = scanPos;

                    }
                    if (ch == '\0') break;

                }
            }
        }
        return lineCount;
    }
    /**
     * Cell height byte of the slot's metric table.
     */
    public static int lineHeight(int slot) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return 0;

        return ((byte[]) dataSlots[slot])[2];
    }

    /**
     * Pixel width of one line: advance - 1 per glyph, zero-advance glyphs skipped, and '@' with
     * its letter as 23 when iconSet is loaded. Returns 0 with no text or a line past the end.
     */
    public static int measureLine(int slot, int line) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return 0;

        if (textChars == null || line >= lineOffsets.length) return 0;

        byte[] bs = null;

        int width = 0;

        int len = (lineOffsets[line] >> 16);

        int start = (lineOffsets[line] & 65535);

        bs = (byte[]) dataSlots[slot];

        for (int i = 0; i < len; i++) {
            int code = (textChars[start + i] & 255);

            if (code== '@') {
                i++;

                if (iconSet != null) {
                    width += 24;
                    width -= 1;
                }
            } else {
                byte advance = bs[4 + code * 2 + 1];

                if (advance != 0) {
                    width += advance;
                    width -= 1;
                }
            }
        }
        return width;
    }
    /**
     * Draws one glyph at x, y relative to the origin and returns the pen x after it, advance - 1
     * further on. A fieldWidth other than -1 centres the glyph: width 12 and advance 8 move it 2
     * right and return x + 9. Codes 32, 215 and 182 only advance, and a null graphics just
     * measures.
     */
    public static int drawChar(Graphics graphics, char c, int x, int y, int slot, int fieldWidth) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return 0;

        int code = (c & 255);

        byte[] bs = (byte[]) dataSlots[slot];

        byte advance = bs[4 + code * 2 + 1];

        if (advance > 0) {
            if (fieldWidth != -1) {
                x += (((fieldWidth - advance) >> 1));

            }
            if (c != ' ' && c != 215 && c != 182 && graphics != null) {
                byte cellW = bs[1];

                byte cellH = bs[2];

                // Atlas lookup: cell 37 with 16 cells per row and width 8 is row 2, column 5,
                // source x 40 and source y 2 * cell height.
                int cell = (bs[4 + code * 2 + 0] & 255);

                int row = (cell / bs[3]);

                int col = ((cell - row * bs[3]) * cellW);

                graphics.drawRegion(imageSets[slot].images[0], col, row * cellH, cellW, cellH, Sprite.TRANS_NONE, (originX + x), (originY + y), Graphics.TOP | Graphics.LEFT);
            }
            x += advance;

            x -= 1;
        }
        return x;
    }

    /**
     * Draws text from lineIndex, wrapping at the low 16 bits of packed; its top byte limits how
     * many source lines are used, the next byte how many rows may be drawn. style low byte 11
     * centres, 15 centres both ways, byte 1 adds row gap, byte 2 nonzero returns the last x
     * instead of y. With null graphics it returns the row count.
     */
    public static int drawWrappedText(Graphics graphics, int lineIndex, int x, int y, int style, int packed, int startRow, int slot) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return 0;

        int pageLimit = (packed >> 24);

        int rowBudget = ((packed >> 16) & 255);

        int wrapWidth = (packed & 65535);

        if (textChars == null) return 0;

        byte[] bs = (byte[]) dataSlots[slot];

        int lineStep = (bs[2] + 1);

        int endLine;

        // Uses pageLimit lines only when that many remain; otherwise runs to the last line.
        if (pageLimit > 0 && lineIndex + pageLimit <= lineOffsets.length) {
            endLine = pageLimit + lineIndex;

        } else {
            endLine = lineOffsets.length;

        }

        byte gap = (byte) ((style >> 8) & 255);

        int lineChars = (lineOffsets[lineIndex] >> 16);

        int lineStart = (lineOffsets[lineIndex] & 65535);

        int drawn  = 0;

        int resultX;

        if (wrapWidth != 0) {
            while (true) {
                int seg = 0;
                resultX = x;
                // An empty line still takes a row when it is at or past startRow.
                if (lineChars == 0) {
                    if (graphics != null && (endLine == 0 || (endLine != 0 && drawn >= startRow))) {
                        y += (lineStep + gap);
                        if (endLine != 0 && rowBudget != 0) {
                            if (--rowBudget <= 0) {
                                return ((style >> 16) & 255) == 0 ? y : resultX;
                            }
                        }
                    }
                    drawn++;
                }
                while (seg < lineChars) {
                    int segY = y;
                    int width = 0;
                    int split = 0;
                    resultX = 0;
                    int segEnd = seg;
                    int end;
                    // Measures ahead until wrapWidth: '§' and '~' take no room, '@' with its
                    // letter takes 24, '¶' forces a break, and each space records the last place
                    // to break.
                    for (end = seg; end < lineChars; end++) {
                        char ch = textChars[lineStart + end];

                        if (ch == '\u00a7' || ch == '~') continue;

                        if (ch ==  '@') {
                            end++;
                            width += 24;

                        } else {
                            if (ch == '\u00b6') {
                                segEnd = end - 1;
                                split  = width;
                                break;
                            }
                            if (ch == ' ') {
                                split = width;
                                segEnd = end - 1;
                            }
                            width += ((bs[4 + ((ch & 255) << 1) + 1] - 1));
                        }
                        if (width >= wrapWidth) break;
                    }
                    // The rest of the line fits; otherwise, with no space to break at, the row is
                    // cut inside the word at end + 1.
                    if (end >= lineChars) {
                        segEnd = lineChars - 1;
                        split  = width;
                    } else if (segEnd == seg) {
                        segEnd  = end + 1;
                        split = width;
                    }
                    // Rows before startRow are counted but not drawn, so startRow works as a row
                    // scroll.
                    if (graphics != null && (endLine == 0 || (endLine != 0 && drawn >= startRow))) {
                        int segLen = segEnd - seg + 1;

                        int drawX = x;
                        switch (style & 255) {
                            case 11:
                                drawX = x - (split >> 1);
                                break;

                            case 15:
                                drawX = x - (split >> 1);
                                segY = y - ((lineStep + gap) >> 1);
                                break;
                        }
                        resultX = drawTextRun(graphics, textChars, lineStart + seg, segLen, drawX, segY, slot);
                        y += (lineStep + gap);
                        if (endLine != 0 && rowBudget != 0) {
                            if (--rowBudget <= 0) {
                                return ((style >> 16) & 255) == 0 ? y : resultX;
                            }
                        }
                    }
                    // Skips the break char, a space or '¶', before the next row.
                    seg = segEnd + 2;

                    drawn++;
                }
                lineIndex++;
                if (lineIndex >= endLine) break;

                lineChars = (lineOffsets[lineIndex] >> 16);

                lineStart = (lineOffsets[lineIndex] & 65535);
            }
        } else {
            // Without a wrap width only lineIndex is drawn, unwrapped, aligned by its measured
            // width.
            resultX  = x;
            int measured = measureLine(slot, lineIndex);
            switch (style & 255) {
                case 11:
                    x -= (measured >> 1);
                    break;

                case 15:
                    x -= (measured >> 1);
                    y -= (lineStep >> 1);
                    break;
            }
            if (graphics != null) {
                resultX = drawTextRun(graphics, textChars, lineStart, lineChars, x, y, slot);

            }
            y += (lineStep + gap);
        }
        if (graphics != null) {
            return ((style >> 16) & 255) == 0 ? y : resultX;
        } else {
            return drawn;
        }
    }
    /**
     * Draws length chars from start at the origin offset and returns the pen x relative to the
     * origin. '@' with a letter draws icon letter - 'a' from iconSet; codes 167 and 126 are
     * skipped with no width; space and 215 move the pen only.
     */
    public static int drawTextRun(Graphics graphics, char[] text, int start, int length, int x, int y, int slot) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return 0;

        int drawX = x + originX;

        int drawY = y + originY;

        int end = start + length;

        truncated = false;

        byte[] bs = (byte[]) dataSlots[slot];

        byte cellW = bs[1];

        byte cellH = bs[2];

        for (int i = start; i < end; i++) {
            int code = (text[i] & 255);

            if (code == 64) {
                i++;

                int icon = text[i] - 97;

                if (iconSet != null) {
                    graphics.drawRegion(iconSet.images[0], icon * 24, 0, 24, 24, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    drawX += 24;
                    drawX -= 1;
                }
            } else if (code != 167 && code != 126) {
                byte advance = bs[4 + code * 2 + 1];

                if (advance != 0) {
                    if (code != ' ' && code != 215) {
                        int cell = (bs[4 + code * 2 + 0] & 255);

                        int row  = (cell / bs[3]);

                        int col  = ((cell - row * bs[3]) * cellW);

                        int srcY = row * cellH;

                        // Past a nonzero visibleLimit glyphs are counted but not drawn, and the
                        // pen keeps moving so layout matches the full text.
                        if (visibleLimit != 0 && charCounter >= visibleLimit) {
                            truncated = true;

                        } else {
                            graphics.drawRegion(imageSets[slot].images[0], col, srcY, cellW, cellH, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);

                        }
                        charCounter++;
                    }
                    drawX += advance;
                    drawX -= 1;
                }
            }
        }
        return drawX - originX;
    }
    /**
     * Draws value in the font, zero-padded to minDigits counting any minus sign. Digits are built
     * in reverse in digitBuffer: -42 with minDigits 4 gives '2', '4', '0', '-' and draws '-042'.
     * widthHint -2 returns the char count without drawing, -1 draws from x, other values centre
     * within that width.
     */
    public static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, boolean flag, int widthHint, int slot) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return 0;

        int digits = 0;

        int negative = 0;

        int penX = x + originX;

        int penY = y + originY;

        if (value < 0) {
            negative = 1;
            value    = -value;
        }
        if (value == 0) {
            digitBuffer[digits++] = '0';
        } else {
            while (value > 0) {
                digitBuffer[digits++] = (char) ((48) + (value % 10));
                value /= 10;
            }
        }
        if (minDigits > 0 && minDigits - digits - negative > 0) {
            for (int pad = 0; pad < Math.min(minDigits - digits - negative, 10); pad++) {
                digitBuffer[digits++] = '0';
            }
        }
        if (negative != 0) {
            digitBuffer[digits++] = '-';
        }
        // Returns before dataSlots is read, so this mode needs only digitBuffer.
        if (widthHint == -2) return digits;

        byte[] bs = (byte[]) dataSlots[slot];

        if (widthHint != -1) {
            int total = 0;

            int k = digits;

            while (--k >= 0) {
                byte advance = bs[4 + digitBuffer[k] * 2 + 1];

                if (advance != 0) {
                    total += advance;
                    total -= 1;
                }
            }
            penX += ((widthHint - total) >> 1);

        }
        while (--digits >= 0) {
            char c = digitBuffer[digits];

            byte advance = bs[4 + c * 2 + 1];

            if (advance != 0) {
                if (graphics != null) {
                    byte cellW = bs[1];

                    byte cellH = bs[2];

                    int cell = (bs[4 + c * 2 + 0] & 255);

                    int row  = (cell / bs[3]);

                    int col  = ((cell - row * bs[3]) * cellW);

                    graphics.drawRegion(imageSets[slot].images[0], col, row * cellH, cellW, cellH, Sprite.TRANS_NONE, penX, penY, Graphics.TOP | Graphics.LEFT);
                }
                penX += advance;

                penX -= 1;
            }
        }
        return penX - originX;
    }
    /**
     * Fills the targetIndex-th run of '~' chars, counted from startLine, with number or text, in
     * place in textChars. Leftover '~' become '§', which drawTextRun skips: 'Got ~~~~ coins' with
     * 42 and index 0 becomes 'Got 42§§ coins', drawn as 'Got 42 coins'. A run shorter than the
     * value cuts it off.
     */
    public static void fillPlaceholders(int startLine, int targetIndex, int number, String text) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        int digitPos;

        int spare = 0;

        int replaced = 0;

        int pendingSeen  = 0;

        int placeholderCounter = 0;

        char[] cs = null;

        if (text == null) {
            // Only counts the digits; they stay in digitBuffer in reverse order.
            digitPos = drawNumber(null, number, 0, 0, 0, true, -2, 0);

        } else {
            digitPos = 0;

            cs = text.toCharArray();
        }
        for (int li = startLine; li < lineOffsets.length; li++) {
            int len = (lineOffsets[li] >> 16);

            int start = (lineOffsets[li] & 65535);

            for (int k = 0; k < len; k++) {
                if (textChars[start + k] == '~') {
                    if (placeholderCounter == targetIndex) {
                        replaced = 1;

                        if (text == null) {
                            if (--digitPos >= 0) {
                                textChars[start + k] = digitBuffer[digitPos];

                            } else {
                                textChars[start + k] = '\u00a7';

                            }
                        } else if (digitPos < text.length()) {
                            textChars[start + k] = cs[digitPos++];

                        } else {
                            textChars[start + k] = '\u00a7';

                        }
                    } else if (pendingSeen == 0) {
                        pendingSeen = 1;

                    }
                } else {
                    // A non-'~' char after the filled run ends the work; after any other run it
                    // advances the run counter.
                    if (replaced != 0) break;

                    if (pendingSeen != 0) {
                        placeholderCounter++;

                        pendingSeen = 0;
                    }
                }
            }
            if (replaced != 0) return;

        }
    }
    /**
     * Prepares a dialog: phase 30 makes the next updateDialog load text resource start. The box
     * fits three rows plus 8 pixels: a cell height of 14 gives lineHeight 12 and boxHeight 47.
     * revealCount 1 starts the typewriter.
     */
    public static void initDialogState(int start, int cursor, int width, int font, int color, int renderMask) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        fontSlot = font;

        lineHeight   = lineHeight(font) - 2;

        boxWidth     = width;

        boxHeight    = 8 + ((lineHeight + 1) * 3);

        cursorSlot   = cursor;

        dialogId    = start;

        phase      = 30;

        renderFlags = renderMask;

        renderFlags &= ~64;

        prevSelect  = -1;

        portraitIndex    = -1;

        pendingAction   = 0;

        textColor     = color;

        charState    = 0;

        revealCount   = 1;
    }
    /**
     * Clears the line mask, the saved dialog text and the shared text.
     */
    public static void resetTextState() {
        if (guardSeedC != SplashCanvas.stringTable[16]) return;

        shownLineMask   = 0;

        savedText        = null;

        savedLineOffsets = null;

        clearText();
    }
    /**
     * Acts only in phase 34. With no choice shown, fire or down first finishes the reveal, and a
     * second press restarts it and advances a page. With a choice and bit 32 clear, left alone
     * selects option 0, right alone option 1, fire advances; with bit 32 set, fire picks 0 and key
     * -6 picks 1, each advancing.
     */
    public static void handleKeyInput(int key) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        if (phase != 34) return;

        int first = (charState & 255);

        int second = ((charState >> 8) & 255);

        // charState 0 or 16777216, no options, or step 0 all mean no choice is on screen.
        if (charState == 0 || charState == 16777216 || first == 0 || second <= 0) {
            if ((flags & (1 | 8)) != 0) {
                if (revealCount != 0) {
                    revealCount = 0;

                } else {
                    revealCount = 1;
                    scrollStep++;

                }
                renderFlags |= 1;
            }
        } else if ((renderFlags & 32) == 0) {
            // Exact compare: the choice moves only when left or right is the only held bit.
            if (flags == 16) {
                charState &= 65535;

                renderFlags |= 1;
            } else if (flags == 32) {
                charState = 65536 | charState & 65535;

                renderFlags |= 1;
            } else if ((flags & 1) != 0) {
                scrollStep++;
                renderFlags |= 1;
            }
        } else if ((flags & 1) != 0) {
            charState &= 65535;

            scrollStep++;
            renderFlags |= 1;
        } else if (key == -6) {
            charState |= 65536;

            scrollStep++;
            renderFlags |= 1;
        }
    }
    /**
     * Steps the dialog once and returns true only when it has finished. Phases 31 and 36 have no
     * case here, so a call in them only restores the text source.
     */
    public static boolean updateDialog() {
        if (guardSeedA != SplashCanvas.stringTable[14]) return false;

        // Restores the dialog's text first, since other text may have replaced the shared fields.
        setTextSource(savedText, savedLineOffsets);
        switch (phase) {
            case 30:
                loadTextResource(dialogId);
                savedText        = textChars;
                savedLineOffsets = lineOffsets;
                charState      = 0;
                scrollStep        = 0;
                // With null Graphics, drawDialogText returns the page count.
                totalSteps       = drawDialogText(null, 0, 0, 0);
                renderFlags      |= 1;
                phase          = 31;
                break;

            case 32:
                phase = 34;
                break;

            case 33:
                if (pendingAction != 0) {
                    int first = (charState & 255);

                    int second = ((charState >> 8) & 255);

                    // Letters 2 and 3 of the '@z' header, 'a' as 0, give the sizes of the two line
                    // blocks that actions 3 and 4 lead to.
                    int ca = (((textChars[2]) | 32) - 97);

                    int cb = (((textChars[3]) | 32) - 97);

                    if (pendingAction == 1 || ca == 0 && cb == 0) {
                        phase = 35;
                    } else if (pendingAction == 5) {
                        phase = 36;
                    } else {
                        // Next option step, with the default selection reset from renderFlags bit
                        // 16.
                        if (pendingAction == 2) {
                            second++;
                            charState = ((renderFlags & 16) != 0 ? 0 : 1) << 16 | (((second & 255)) << 8)        | (first & 255);
                        } else {
                            // Leaves choice mode and shows a single line: 3 is the first line
                            // after the header and the two labels, 3 + ca the first after the ca
                            // block.
                            charState  = 16777216;

                            if (pendingAction == 3 && ca > 0) {
                                cursorSlot = 3;
                            } else if (pendingAction == 4 && cb > 0) {
                                cursorSlot = 3 + ca;
                            } else {
                                phase = 35;
                            }
                        }
                        totalSteps  = drawDialogText(null, 0, 0, 0);

                        scrollStep   = 0;
                        renderFlags |= 1;
                        phase     = 34;
                        pendingAction = 0;
                    }
                }
                break;

            case 34:
                // After the last page: no options ends; step 0 moves to step 1; a step past the
                // count ends; otherwise phase 33 waits for pendingAction.
                if (scrollStep >= totalSteps) {
                    int first = (charState & 255);

                    if (first == 0) {
                        phase = 35;
                    } else {
                        int second = ((charState >> 8) & 255);

                        if (second > first) {
                            phase = 35;
                        } else if (second == 0) {
                            second++;
                            charState = ((renderFlags & 16) != 0 ? 0 : 1) << 16 | (((second & 255)) << 8) | (first & 255);
                            totalSteps    = drawDialogText(null, 0, 0, 0);
                            scrollStep    = 0;
                            renderFlags  |= 1;
                        } else {
                            phase = 33;
                        }
                    }
                }
                break;

            case 35:
                resetTextState();
                return true;
        }
        return false;
    }
    /**
     * Draws the white box and gradient in every phase but 35, and the text only in phase 34;
     * returns false only in phase 35. Box fills use absolute x and y while the text calls add the
     * origin, hence the subtraction.
     */
    public static boolean drawDialog(Graphics graphics, int unusedArg, int x, int y) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return false;

        if (phase == 35) return false;

        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(x, y, boxWidth, boxHeight);
        drawHorizontalGradient(graphics, x + 2, y + 2, boxWidth - 4, boxHeight - 4, 0x80, 0x0000BBFF, 16);
        setTextSource(savedText, savedLineOffsets);

        if (phase != 34) return true;

        renderFlags &= ~1;

        int shownSteps  = scrollStep;

        // The step passes totalSteps after the last page, so the last page stays shown.
        if (shownSteps >= totalSteps) {
            shownSteps = totalSteps - 1;
        }
        drawDialogText(graphics, x - originX, y - originY, shownSteps);

        // Reveals two more glyphs per frame; drawTextPage has already zeroed this if nothing was
        // cut.
        if (revealCount != 0) {
            revealCount += 2;
        }
        // The '°' more-pages mark sits at the bottom right while pages remain, hidden on every
        // 20th tick.
        if (totalSteps > 1 && scrollStep < totalSteps - 1 && animTick % 20 != 0) {
            drawChar(graphics, '\u00b0', x + boxWidth - drawChar(null, '\u00b0', 0, 0, fontSlot, -1) - originX - 2, y + boxHeight - lineHeight - originY, fontSlot, -1);
        }
        return true;
    }
    public static int drawDialogText(Graphics graphics, int x, int y, int line) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return 0;

        int startLine;

        int markD;

        int optionCount = 0;

        int optionStep = 0;

        int selectedOption = 0;

        // "@z" header: choice dialog layout encoded in the following letters
        if ((charState & 16777216) == 0 && ((lineOffsets[0] >> 16) >= 7) && textChars[0] == '@' && (((textChars[1]) | 32) == 'z')) {
            int ca = (((textChars[2]) | 32) - 97);

            int cb = (((textChars[3]) | 32) - 97);

            markD = (((textChars[4]) | 32) - 97);

            optionCount = (((textChars[5]) | 32) - 97);

            optionStep = ((charState >> 8) & 255);

            selectedOption = ((charState >> 16) & 255);
            // No intro block: starts straight at option step 1.
            if (optionStep == 0 && markD == 0) {
                optionStep++;
                charState = ((renderFlags & 16) != 0 ? 0 : 1) << 16 | (((optionStep & 255)) << 8)        | (optionCount & 255);
            }
            if (optionStep == 0) {
                startLine = 3 + ca + cb;
                charState         = ((renderFlags & 16) != 0 ? 0 : 1) << 16 | optionCount;
            } else if (optionStep > optionCount) {
                // -1 marks that every step has been shown.
                return -1;
            } else {
                startLine = 3 + markD + ca + cb + (optionStep - 1);
                // A header too short for this step's letter gives a one-line block.
                if (4 + optionStep >= (lineOffsets[0] >> 16)) {
                    markD = 1;

                } else {
                    markD = (((textChars[6 + optionStep]) | 32) - 97);

                }
            }

        } else if (cursorSlot == -1) {
            startLine = 0;
            markD = -1;

        } else {
            startLine = cursorSlot;
            markD = 1;

        }
        int bottom = drawTextPage(graphics, x + 4, y + 4, line, boxWidth - 8, startLine, markD);
        if ((renderFlags & 32) == 0 && graphics != null && optionCount != 0 && optionStep > 0 && scrollStep >= totalSteps - 1) {
            int arrowWidth = drawChar(null, '\u00b1', 0, 0, textColor, -1) * 2;
            int optionWidth  = measureLine(fontSlot, 2);
            bottom       += (((y + boxHeight - lineHeight - 1 - bottom) >> 1));

            if (selectedOption == 0) {
                drawChar(graphics, '\u00b1', (x + 6) + (((RandomSource.sineWave(animTick * 32) * 3) >> 16)), bottom, textColor, -1);

            }
            drawTextRun(graphics, textChars, lineOffsets[1] & 65535, lineOffsets[1] >> 16, (x - 6) + 6 + arrowWidth, bottom, fontSlot);
            if (selectedOption == 1) {
                drawChar(graphics, '\u00b1', (x + boxWidth - optionWidth - arrowWidth - 6) + ((RandomSource.sineWave(animTick * 32) * 3) >> 16), bottom, textColor, -1);

            }
            drawTextRun(graphics, textChars, lineOffsets[2] & 65535, lineOffsets[2] >> 16, (x - 6) + boxWidth - optionWidth - 6, bottom, fontSlot);
        }
        return bottom;
    }
    /**
     * Lays lines from startLine out into pages of three rows wrapped to maxWidth and draws only
     * page targetLine. lineLimit -1 runs to the last line, otherwise that many lines. With null
     * graphics it returns the page count, including a part-filled last page; otherwise the y below
     * the last drawn row.
     */
    public static int drawTextPage(Graphics graphics, int x, int y, int targetLine, int maxWidth, int startLine, int lineLimit) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return 0;

        int pageClosed = 0;

        int clipped = 0;

        int line  = startLine;

        int lastLine = (lineLimit == -1 ? -1 : startLine + lineLimit - 1);

        // Remembered so a portrait change during this call sets renderFlags bit 64 at the end.
        prevSelect = portraitIndex;

        byte[] bs = (byte[]) dataSlots[fontSlot];

        charCounter = 0;

        // Typewriter limit for this call only; reset to 0 on the way out.
        visibleLimit = revealCount;

        int page = 0;

        int iconBreak = 0;

        int rowInPage = 0;

        do {
            int lineChars = (lineOffsets[line] >> 16);

            int lineStart = (lineOffsets[line] & 65535);

            int segStart = 0;
            int segEnd = 0;

            // with a line mask set, only lines whose bit is set are shown
            if (shownLineMask != 0 && (shownLineMask & 1 << line) == 0) {
                segStart = lineChars;
            }
            rows: while (segStart < lineChars) {
                pageClosed = 0;
                int rowWidth = 0;
                int pos = segStart;
                while (true) {
                    if (pos < lineChars) {
                        // An '@' at the top of a page sets portraitIndex from the next letter and
                        // takes no width; later in a page it closes the page so that row starts
                        // the next one.
                        if (textChars[lineStart + pos] == '@') {
                            pos++;
                            int advance = 0;
                            if (rowWidth + advance < maxWidth) {
                                rowWidth += advance;
                                if (rowInPage == 0) {
                                    if (graphics != null) {
                                        portraitIndex = (textChars[lineStart + pos] | 32) - 97;
                                    }
                                    pos++;
                                    continue;
                                }
                                iconBreak = 1;
                            }
                        } else {
                            // Records the char before each space as the last word end.
                            if (textChars[lineStart + pos] == ' ') {
                                segEnd = pos - 1;
                            }
                            // Keeps adding glyph advance - 1 while the row stays under maxWidth.
                            int advance = (bs[4 + ((textChars[lineStart + pos] & 255) << 1) + 1] & 255) - 1;
                            if (rowWidth + advance < maxWidth) {
                                rowWidth += advance;
                                pos++;
                                continue;
                            }
                        }
                    }
                    if (pos >= lineChars) {
                        segEnd = lineChars - 1;
                    }
                    if (iconBreak == 0) {
                        if (graphics != null && page == targetLine) {
                            drawTextRun(graphics, textChars, lineStart + segStart, segEnd - segStart + 1, x, y, fontSlot);

                            if (truncated) {
                                clipped = 1;
                            }
                            y += (lineHeight + 1);
                        }
                        // Skips the space that ended the row.
                        segStart = segEnd + 2;
                    }
                    // Three rows per page; an '@' break closes the page early without moving
                    // segStart, so its row is laid out again on the new page.
                    if (++rowInPage < 3 && iconBreak == 0) {
                        continue rows;
                    }
                    rowInPage = 0;
                    iconBreak = 0;
                    page++;
                    pageClosed = 1;
                    // Drawing stops once the wanted page is done.
                    if (graphics != null && page > targetLine) {
                        break;
                    }
                    continue rows;
                }
                break;
            }
            if (graphics != null && page > targetLine) break;

            line++;
        } while (lastLine == -1 && line < lineOffsets.length || lastLine != -1 && line <= lastLine);
        // Nothing was cut by the typewriter, so the page is fully shown and revealCount drops to
        // 0.
        if (graphics != null && clipped == 0) {
            revealCount = 0;

        }
        // A page left open by the last row still counts.
        if (pageClosed == 0) {
            page++;

        }
        charCounter = 0;
        visibleLimit = 0;
        if (prevSelect != -1 && prevSelect != portraitIndex) {
            renderFlags |= 64;

        }
        return graphics == null ? page : y;
    }
    /**
     * Makes count empty cache slots, each with key -1 and a null object.
     */
    public static void allocateResourceTable(int count) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return;

        resourceKeys  = new int[count];

        resourceCache = new Object[count];

        for (int i = 0; i < count; i++) {
            resourceKeys[i] = -1;

            resourceCache[i] = null;

        }
    }
    /**
     * Drops both table arrays; cached images are not passed to RandomSource.release here.
     */
    public static void releaseResourceTable() {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        resourceKeys  = null;
        if (resourceCache != null) {
            for (int i = 0; i < resourceCache.length; i++) {
                resourceCache[i] = null;

            }
        }
        resourceCache = null;
    }
    /**
     * Returns the slot holding id under kind, or -1. Example kind 2 and id 300: key 2 << 16 + 300
     * = 131372; a negative kind uses 300 alone. Ids are cast to short, so 32768 and above turn
     * negative.
     */
    public static int findResourceSlot(int id, int kind) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return 0;

        int key = kind < 0 ? (short) id : (kind << 16) + (short) id;
        for (int i = 0; i < resourceKeys.length; i++) {
            if (resourceKeys[i] == key && resourceCache[i] != null) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Returns the slot for id under kind, loading it when absent: type 0 image, 1 image recoloured
     * by palette kind, 3 sprite table with its parts, 4 open reader, 5 palette; other types return
     * -1. A cached key match returns at once whatever type is asked for.
     */
    public static int loadResource(int id, int kind, int type) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return 0;

        int slot;

        int foundImage;

        int foundFont;

        int key = kind < 0 ? (short) id : (kind << 16) + (short) id;
        for (int i = 0; i < resourceKeys.length; i++) {
            if (resourceKeys[i] == key && resourceCache[i] != null) {
                return i;
            }
        }
        slot = findFreeSlot();

        switch (type) {
            case 3:
                ByteReader reader = RandomSource.openReader(id);

                byte[] bs = RandomSource.readBytes(reader, RandomSource.readLength(reader));

                reader.data = null;

                resourceCache[slot] = bs;

                // Keys the table's slot before the loop, so findFreeSlot inside it cannot hand
                // that slot out again.
                resourceKeys[slot] = key;

                int count = (bs[0] & 255);

                // Each entry is two bytes: an image id as 23 + low 7 bits, bit 7 asking for a copy
                // recoloured by palette kind, and a cell map id as 295 + byte. Both bytes are
                // overwritten with cache slot numbers, which drawSprite reads; stored as bytes,
                // slots must stay below 128.
                for (int entry = 1; entry < 1 + count * 2; entry += 2) {
                    int imageId = 23 + (bs[entry] & 127);

                    foundImage = (bs[entry] & 128) != 0 ? findResourceSlot(imageId, kind) :  findResourceSlot(imageId, -1);

                    if (foundImage == -1) {
                        int newSlot = findFreeSlot();

                        ImageSet image = RandomSource.loadImage(imageId, 0);

                        // With kind -1 the plain image is cached, under the same plain key the
                        // lookup above used.
                        if ((bs[entry] & 128) != 0 &&  kind != -1) {
                            resourceCache[newSlot] = RandomSource.buildImage(image, loadPalette(kind), -1);

                            RandomSource.release(image);

                        } else {
                            resourceCache[newSlot] = image;

                        }
                        resourceKeys[newSlot] = (kind < 0 ? (short) imageId : (kind << 16) + (short) imageId);

                        bs[entry] = (byte) newSlot;

                    } else {
                        bs[entry] = (byte) foundImage;

                    }
                    int fontId = 295 + (bs[entry + 1] & 255);

                    foundFont = (findResourceSlot(fontId, -1));

                    if (foundFont == -1) {
                        int newSlot = findFreeSlot();

                        resourceCache[newSlot] = loadRawBytes(fontId);

                        resourceKeys[newSlot] = (short) fontId;

                        bs[entry + 1] = (byte) newSlot;

                    } else {
                        bs[entry + 1] = (byte) foundFont;

                    }
                }
                return slot;

            case 0:
                resourceCache[slot] = RandomSource.loadImage(id, 0);

                break;

            case 1:
                ImageSet image = RandomSource.loadImage(id, 0);

                resourceCache[slot] = RandomSource.buildImage(image, loadPalette(kind), -1);

                RandomSource.release(image);

                break;

            case 4:
                resourceCache[slot] = RandomSource.openReader(id);

                break;

            case 5:
                resourceCache[slot] = loadPalette(id);

                break;

            default:
                return -1;

        }
        resourceKeys[slot] = key;

        return slot;
    }

    public static Object getResource(int slot) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return null;

        return resourceCache[slot];
    }
    /**
     * Frees slot and marks it unused; type picks how: images are released, readers lose their
     * data, and a sprite table also frees its image and map slots numbered above its own. Slots
     * numbered below it stay cached. A negative slot is ignored.
     */
    public static void releaseResource(int slot, int type) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        if (slot < 0) return;

        if (type == 0 || type == 1) {
            RandomSource.release((ImageSet) resourceCache[slot]);

        } else if (type == 4) {
            ((ByteReader) resourceCache[slot]).data = null;

        } else if (type == 3) {
            byte[] bs = (byte[]) resourceCache[slot];

            int end = 1 + ((bs[0] & 255)) * 2;

            for (int entry = 1; entry < end; entry += 2) {
                byte imageSlot = bs[entry];

                byte mapSlot = bs[entry + 1];

                if (imageSlot > slot) {
                    RandomSource.release((ImageSet) resourceCache[imageSlot]);

                    resourceKeys[imageSlot] = -1;

                    resourceCache[imageSlot] = null;

                }
                if (mapSlot > slot) {
                    resourceKeys[mapSlot] = -1;

                    resourceCache[mapSlot] = null;

                }
            }
        }
        resourceKeys[slot] = -1;

        resourceCache[slot] = null;

    }
    /**
     * Returns the first slot with key -1 and no object, or -1 when the table is full.
     */
    public static int findFreeSlot() {
        if (guardSeedA != SplashCanvas.stringTable[14]) return 0;

        for (int i = 0; i < resourceKeys.length; i++) {
            if (resourceKeys[i] == -1 && resourceCache[i] == null) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Opens resource id, skips its header and reads a block sized by a four-byte little-endian
     * count.
     */
    public static byte[] readByteArray(int id) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return null;

        ByteReader reader = RandomSource.openReader(id);

        RandomSource.skipHeader(reader);

        byte[] bs = RandomSource.readBytes(reader, (reader.data[reader.pos++] & 255) + ((reader.data[reader.pos++]& 255) << 8) + ((reader.data[reader.pos++] & 255) << 16) + ((reader.data[reader.pos++] & 255) << 24));

        reader.data = null;

        return bs;
    }
    /**
     * Reads a little-endian count, then that many little-endian 16-bit values.
     */
    public static short[] readShortArray(int id) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return null;

        ByteReader reader = RandomSource.openReader(id);

        RandomSource.skipHeader(reader);

        int count = (reader.data[reader.pos++] & 255) + ((reader.data[reader.pos++] & 255) << 8) + ((reader.data[reader.pos++] & 255) << 16) + ((reader.data[reader.pos++] & 255) << 24);

        short[] shorts = new short[count];
        for (int i = 0; i < count; i++) {
            shorts[i] = (short) (reader.data[reader.pos++] & 255);

            shorts[i] += (short) ((reader.data[reader.pos++] & 255) << 8);

        }
        reader.data = null;
        return shorts;
    }
    /**
     * Same layout with 32-bit values.
     */
    public static int[] readIntArray(int id) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return null;

        ByteReader reader = RandomSource.openReader(id);

        RandomSource.skipHeader(reader);

        int count = (reader.data[reader.pos++] & 255) + ((reader.data[reader.pos++] & 255) << 8) + ((reader.data[reader.pos++] & 255) << 16) + ((reader.data[reader.pos++] & 255) << 24);

        int[] ints = new int[count];

        for (int i = 0; i < count; i++) {
            ints[i]  = reader.data[reader.pos++] & 255;

            ints[i] += ((reader.data[reader.pos++] & 255) << 8);

            ints[i] += ((reader.data[reader.pos++] & 255) << 16);

            ints[i] += ((reader.data[reader.pos++] & 255) << 24);

        }
        reader.data = null;
        return ints;
    }
    /**
     * Builds a 16-colour palette from 48 bytes of RGB triples; entry 0 has its alpha cleared, the
     * others are opaque.
     */
    public static byte[] loadPalette(int id) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return null;

        ByteReader reader = RandomSource.openReader(id);

        RandomSource.skipHeader(reader);

        byte[] bs = RandomSource.readBytes(reader, 12 * 4);

        byte[] palette = new byte[12 * 4];

        RandomSource.putColor(palette, 0, (0xff000000 | ((bs[0] & 255) & 255) << 16 | ((bs[1] & 255) & 255) << 8 | (bs[2] & 255) & 255) & 0x00ffffff);

        for (int i = 1; i < 16; i++) {
            RandomSource.putColor(palette, i, 0xff000000 | ((bs[i * 3] & 255) & 255) << 16 |  // 红
                                              ((bs[i * 3 + 1] & 255) & 255) << 8 | // 绿
                                              (bs[i * 3 + 2] & 255) & 255);        // 蓝

        }
        reader.data = null;
        return palette;
    }
    /**
     * Discards seven leading bytes, then reads a length-prefixed block shortened by seven.
     */
    public static byte[] loadRawBytes(int id) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return null;

        ByteReader reader = RandomSource.openReader(id);

        for (int i = 0; i < 7; i++) {
            byte skipped = reader.data[reader.pos++];

        }
        byte[] bs = RandomSource.readBytes(reader, RandomSource.readLength(reader) - 7);

        reader.data = null;

        return bs;
    }
    /**
     * Turns a text resource into chars ending in '\0'. Mode byte 0: the following bytes are chars
     * as they stand. Otherwise the mode byte is a dictionary size, followed by a bit width, a
     * big-endian char count, the dictionary from byte 4 and a bitstream after it.
     */
    public static char[] decompressText(byte[] bs, int length) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return null;

        char[]    cs   = null;

        int    pos  = 0;

        int    dataStart = 4;

        byte   mode = bs[pos++];

        if (mode == 0) {
            cs = new char[length + 1];
            // Copies length - 1 bytes; the last two array slots stay zero.
            for (int i = 0; i < length - 1; i++) {
                cs[i] = (char) (bs[pos++] & 255);

            }
            cs[length] = '\0';
        } else {
            int index;
            int run;
            byte bitsWidth = bs[pos++];
            int count = ((bs[pos++] & 255) << 8) + (bs[pos++] & 255);
            cs   = new char[count + 1];
            RandomSource.openBitstream(bs);
            RandomSource.bitPosition = (dataStart + mode) << 3;
            for (index = 0; index < count; index++) {
                // Flag 1: a bitsWidth-bit dictionary index follows. Flag 0: zero bits are counted,
                // up to bitsWidth, until a 1, and the count is the index. With width 3, after the
                // 0 flag, 1 gives entry 0, 01 entry 1 and 000 entry 3.
                if (RandomSource.readBits(1) != 0) {
                    cs[index] = (char) (bs[dataStart + RandomSource.readBits(bitsWidth)] & 255);

                } else {
                    for (run = 0; run < bitsWidth; run++) {
                        if (RandomSource.readBits(1) != 0) break;

                    }
                    cs[index] = (char) (bs[dataStart + run] & 255);

                }
            }
            cs[index] = '\0';
        }
        return cs;
    }

    /**
     * Empties every map field and resets the hit results to -1, without releasing layer images.
     */
    public static void resetMapState() {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        layerData          = null;
        layers         = null;
        layerImages      = null;
        mapBytes           = null;
        collisionRects         = null;
        walkGrid           = null;
        layerCount     = 0;
        collisionCount  = 0;
        loadCursor       = 0;
        triggerIndex  = -1;
        wallIndex   = -1;
        portalIndex    = -1;
        mapEvent = -1;
        mapMusic = -1;
    }
    public static void releaseMap() {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        clearMapLayers();
    }
    /**
     * Drops the collision, walk and map data and releases each layer image pair and tile layer.
     */
    public static void clearMapLayers() {
        if (guardSeedD != SplashCanvas.stringTable[17]) return;

        collisionRects        = null;

        collisionCount = 0;

        mapBytes          = null;

        walkGrid          = null;

        if (layerCache != null) {
            for (int i = 0; i < layerCache.length;  i++) {
                layerCache[i] = null;

            }
        }
        layerCache = null;
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i += 2) {
                for (int k = 0; k < (2); k++) {
                    RandomSource.release(layerImages[i + k]);

                    layerImages[i + k] = null;

                }
            }
            layerImages = null;
        }
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    RandomSource.release(layers[i]);

                }
                layers[i] = null;

            }
            layers = null;
        }
        layerData         = null;

        layerCount    = 0;
    }

    /**
     * Sets a layer's view size and its maximum scroll; layer 0's view is capped at the map's pixel
     * size. Example: a map 320 wide with a 176 view gives maximum scroll 144.
     */
    public static void setLayerBounds(int layer, int x, int y) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        int baseIdx = layer * (4+3+3+9);

        if (layer == 0) {
            if (x > layerData[baseIdx + 4]) x = layerData[baseIdx + 4];
            if (y > layerData[baseIdx + 5]) y = layerData[baseIdx + 5];
        }
        layerData[baseIdx + 12] = x;
        layerData[baseIdx + 13] = y;
        layerData[baseIdx + 8] = layerData[baseIdx + 4] - layerData[baseIdx + 12];
        layerData[baseIdx + 9] = layerData[baseIdx + 5] - layerData[baseIdx + 13];
    }

    /**
     * Sets the scroll position and places the tile layer. With centered false, x and y move back
     * by half the view, so they name the view centre: x 100 with a 176 view scrolls to 12. clamp
     * keeps the position between 0 and the maximum scroll.
     */
    public static void setLayerPosition(int layer, int x, int y, boolean centered, boolean clamp) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        int baseIdx = layer * (4+3+3+9);
        int idx  = layer * (1);

        layerData[baseIdx + 10] = x;
        layerData[baseIdx + 11] = y;
        if (!centered) {
            layerData[baseIdx + 10] -= layerData[baseIdx + 12] >> 1;
            layerData[baseIdx + 11] -= layerData[baseIdx + 13] >> 1;
        }
        if (clamp) {
            if (layerData[baseIdx + 10] < 0) layerData[baseIdx + 10] = 0;
            else if (layerData[baseIdx + 10] > layerData[baseIdx + 8]) layerData[baseIdx + 10] = layerData[baseIdx + 8];

            if (layerData[baseIdx + 11] < 0) layerData[baseIdx + 11] = 0;
            else if (layerData[baseIdx + 11] > layerData[baseIdx + 9]) layerData[baseIdx + 11] = layerData[baseIdx + 9];
        }
        RandomSource.placeLayer(layers[idx], layerData[baseIdx + 10], layerData[baseIdx + 11],
                            layerData[baseIdx + 12], layerData[baseIdx + 13]);
    }

    public static void drawLayer(int layer, Graphics graphics, int x, int y, boolean centered) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return;

        int baseIdx = layer * (4+3+3+9);
        if (centered) {
            // Minus binds tighter than shift, so this is (x - view width) / 2: x 240 with view 176
            // gives 32.
            x = x - layerData[baseIdx + 12] >> 1;
            y = y - layerData[baseIdx + 13] >> 1;
        }
        RandomSource.drawLayer(layers[layer * (1)], graphics, x, y);
    }
    /**
     * Converts a map x to a position relative to the layer's scroll.
     */
    public static int getLayerDeltaX(int layer, int x) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return 0;

        return x - layerData[(4+3+3+9) * layer + 10];
    }
    public static int getLayerDeltaY(int layer, int y) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return 0;

        return y - layerData[(4+3+3+9) * layer + 11];
    }
    /**
     * Same in fixed point, with the pixel fraction dropped: 0x1280 (pixel 18) with scroll 10 gives
     * 8 << 8.
     */
    public static int getLayerFixedX(int layer, int x) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return 0;

        return ((x >> SCALE_BITS) - layerData[(4+3+3+9) * layer + 10]) << SCALE_BITS;
    }
    public static int getLayerFixedY(int layer, int y) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return 0;

        return ((y >> SCALE_BITS) - layerData[(4+3+3+9) * layer + 11]) << SCALE_BITS;
    }
    /**
     * Snaps a fixed-point x to its tile centre: tile 16 and pixel 37 give pixel 40.
     */
    public static int snapLayerX(int layer, int x) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return 0;

        int tile = layerData[(4+3+3+9) * layer + 6];
        return (((x >> SCALE_BITS) / tile) * tile + (tile >> 1)) << SCALE_BITS;
    }
    public static int snapLayerY(int layer, int y) {
        if (guardSeedD != SplashCanvas.stringTable[17]) return 0;

        int tile = layerData[(4+3+3+9) * layer + 7];
        return (((y >> SCALE_BITS) / tile) * tile + (tile >> 1)) << SCALE_BITS;
    }
    /**
     * Reads the map one chunk per call, keeping its place in loadCursor; returns true while more
     * remains, false at the end chunk or on an error. The first call reads the header: magic, a
     * skipped word, a flags byte, the layer count, an optional big-endian event id (flag 1) and
     * music byte (flag 2). extra, when not -1, replaces a tile chunk's palette id.
     */
    public static boolean loadMapChunk(int resourceId, int layerIndex, int extra) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return false;

        int converted = 0;

        int layer;

        int pos;

        byte[] bs = null;

        if (mapBytes == null) {
            mapEvent         = -1;
            mapMusic         = -1;
            ByteReader reader = RandomSource.openReader(resourceId);
            if (reader == null) return false;

            mapBytes = RandomSource.readBytes(reader, RandomSource.readLength(reader));
            reader.data = null;
            layer = 0;
            pos = 0;
            loadCursor = 0;

            int magicValue = readInt32(mapBytes, pos);

            pos += 4;

            readInt32(mapBytes, pos);

            pos += 4;
            // A wrong magic or no layers drops the data and fails.
            if (magicValue != MAP_MAGIC) {
                mapBytes = null;
                return false;
            }
            int flagsByte = (mapBytes[pos++] & 255);
            layerCount = (mapBytes[pos++] & 255);
            if ((flagsByte & 1) != 0) {
                mapEvent = ((mapBytes[pos] & 255) << 8) | (mapBytes[pos + 1] & 255);
                pos += 2;
            }
            if ((flagsByte & 2) != 0) {
                mapMusic = (mapBytes[pos++] & 255);
            }
            if (layerCount == 0) {
                mapBytes = null;
                return false;
            }
            layers     = new TileLayer[layerCount * (1)];
            layerImages = new ImageSet[layerCount * (2)];
            layerData         = new int[layerCount * (4+3+3+9)];
        } else {
            pos = loadCursor & 65535;

            layer = loadCursor >> 16;

        }
        int chunkId = readInt32(mapBytes, pos);

        if (chunkId == MAP_END) {
            mapBytes = null;
            return false;
        }
        if (chunkId == MAP_TILE) {
            // The chunk length is little-endian and counted from the chunk start, so it includes
            // the 8-byte header; the ids inside are big-endian.
            int chunkEnd = pos + readInt32(mapBytes, pos + 4);

            pos += 8;
            int flagsByte = (mapBytes[pos++] & 255);

            int tileSpecId = ((mapBytes[pos] & 255) << 8) | (mapBytes[pos + 1] & 255);

            pos += 2;
            int imageId    = (mapBytes[pos++] & 255);

            ImageSet image = RandomSource.loadImage(imageId, 0);

            // The palette id is present only with flag 1, and is skipped even when extra overrides
            // it.
            if ((flagsByte & 1) != 0 || extra != -1) {
                int alt;
                if (extra != -1) {
                    alt = extra;
                } else {
                    alt = ((mapBytes[pos] & 255) << 8) | (mapBytes[pos + 1] & 255);
                }
                if ((flagsByte & 1) != 0) {
                    pos += 2;
                }
                bs      = loadPalette(alt);

                layerImages[layer * 2] = RandomSource.buildImage(image, bs, layerIndex);

                converted      = 1;
            } else {
                layerImages[layer * 2] = image;
            }
            // A bad layer spec clears every layer loaded so far and ends loading.
            if (!setupLayer(layer, tileSpecId, (layerImages[layer * (2)]), layerIndex)) {
                clearMapLayers();
                mapBytes = null;
                return false;
            }
            // Layer spec bit 2 with no palette builds a second image from the image's own data
            // bytes into the pair's second entry.
            if ((layerData[layer * (4+3+3+9) + 0] & 2) != 0 && bs == null) {
                byte[] altBytes = RandomSource.loadDataBytes(image.id);
                layerImages[layer * 2 + 1] =  RandomSource.buildImage(image, altBytes, layerIndex);
            }
            // The recoloured build replaces the source image, which is then released.
            if (converted != 0) {
                RandomSource.release(image);
                image = null;
            }
            layerData[layer * (4+3+3+9) + 17] = imageId;
            // Walks sub-chunks up to chunkEnd: collision data is parsed, the rest skipped by their
            // lengths.
            while (pos < chunkEnd) {
                if (readInt32(mapBytes, pos) == MAP_COLLISION) {
                    pos = readCollisionData(layer, mapBytes, pos);
                } else {
                    pos += readInt32(mapBytes, pos + 4);
                }
            }
            layer++;
        } else {
            pos += readInt32(mapBytes, pos + 4);

        }
        // Positions above 65535 do not fit the cursor's lower 16 bits.
        loadCursor = layer << 16 | (pos & 65535);
        return true;
    }

    /**
     * Reads the layer spec resource and builds the TileLayer for layerIndex. After the tag and an
     * 8-byte header come columns, rows, bits per cell, flags, tile width, tile height and one more
     * byte; flag 1 stores tile sizes as powers of two, so 4 means 16. Then one byte per cell, tile
     * index + 1, then depthBits per cell in a bitstream.
     */
    private static boolean setupLayer(int layerIndex, int tileSpec, ImageSet image, int extra) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return false;

        int bitA = 0;
        int bitB = 0;

        int baseIdx = layerIndex * (4+3+3+9);
        int idx  = layerIndex * (1);

        ByteReader reader = RandomSource.openReader(tileSpec);

        byte[] bs = RandomSource.readBytes(reader, RandomSource.readLength(reader));

        reader.data = null;
        reader  = null;

        int pos = 0;

        if (readInt32(bs, pos) != LAYER_INFO) return false;

        pos += 8;

        int cols   = (bs[pos + 0] & 255);

        int rows   = (bs[pos + 1] & 255);

        byte depthBits   = bs[pos + 2];

        int flagsLayer = (bs[pos + 3] & 255);

        int shiftX   = (bs[pos + 4] & 255);

        int shiftY   = (bs[pos + 5] & 255);

        int lastCol = (bs[pos + 6] & 255);

        pos+= 7;

        layerData[baseIdx + 18] = lastCol;

        if ((flagsLayer & 1) != 0) {
            shiftX = (1 << shiftX);

            shiftY = (1 << shiftY);

        }
        layerData[baseIdx + 1] = cols;
        layerData[baseIdx + 2] = rows;
        layerData[baseIdx + 6] = shiftX;
        layerData[baseIdx + 7] = shiftY;
        // Map size in cells and pixels: 20 columns of 16-pixel tiles is 320 pixels wide.
        layerData[baseIdx + 3] = cols * rows;
        layerData[baseIdx + 4] = cols * shiftX;
        layerData[baseIdx + 5] = rows * shiftY;

        layerData[baseIdx + 14] = image.images[0].getWidth() / shiftX;

        layerData[baseIdx + 16] = 0;

        layerData[baseIdx + 10] = 0;

        layerData[baseIdx + 11] = 0;

        layers[idx] =  new TileLayer(cols, rows, image, shiftX, shiftY);

        // Flag 4: cell bits 0 and 1 become cell flags 2 and 1, and the two tested bits move up to
        // 4 and 8. Flag 2 turns bitA into cell flag 8; without it bitB is 1.
        if ((flagsLayer & 4) != 0) {
            layerData[baseIdx + 0] |= 4;

            bitA = 1 << 2;

            bitB = 1 << 3;

        } else {
            bitA = 1;

            bitB = 1 << 1;

        }

        if ((flagsLayer & 2) != 0) {
            layerData[baseIdx + 0] |= 2;

        } else {
            bitB = 1;

        }
        RandomSource.openBitstream(bs);

        // The bitstream starts right after the cell bytes.
        RandomSource.bitPosition = (pos + cols * rows) << 3;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int cellValue = 1 + (bs[pos++] & 255);

                int cellFlags = 0;

                if (depthBits != 0) {
                    int cellBits = RandomSource.readBits(depthBits);

                    // Flag 8 leaves cells with bitB unset in the layer; the cell byte was already
                    // consumed above, so both streams stay in step.
                    if ((flagsLayer & 8) != 0 && (cellBits & bitB) != 0) {
                        continue;
                    }
                    if ((flagsLayer & 4) != 0) {
                        if ((cellBits & 1) != 0) {
                            cellFlags |= 2;
                        }
                        if ((cellBits & 2) != 0) {
                            cellFlags |= 1;
                        }
                    }
                    if ((flagsLayer & 2) != 0 && (cellBits & bitA) != 0) {
                        cellFlags |= 8;
                    }
                }
                RandomSource.setCell(layers[idx], col, row, cellValue, cellFlags, true);
            }
        }
        RandomSource.openBitstream(null);

        return true;
    }

    /**
     * Parses a collision sub-chunk into collisionRects and returns the position after it. After an
     * 8-byte header come a count byte and 7 bytes per entry: big-endian word, big-endian x and y,
     * then width and height bytes, all but the word doubled. Example: x 50 and width 10 give left
     * 100 and right 120.
     */
    public static int readCollisionData(int layerIndex, byte[] bs, int pos) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return 0;

        if (readInt32(bs, pos) != MAP_COLLISION) return pos;

        pos += 8;

        collisionCount = (bs[pos++] & 255);

        if (collisionCount == 0) return pos;

        // Marks the layer as having collision data.
        layerData[layerIndex * (4+3+3+9) + 0] |= 1;

        collisionRects = new short[collisionCount * (0+5)];

        int entry = 0;
        int slot  = 0;
        while (entry < collisionCount) {
            collisionRects[slot] = (short) (((  bs[pos] & 255) << 8)|(bs[pos + 1] & 255));

            pos += 2;

            collisionRects[slot + 1] = (short) ((((bs[pos] & 255) << 8)|(bs[pos + 1] & 255)) << 1);

            pos += 2;

            collisionRects[slot + 2] = (short) ((((bs[pos] & 255) << 8)|(bs[pos + 1] & 255)) << 1);

            pos += 2;

            collisionRects[slot + 3] = (short) (collisionRects[slot + 1] + ((bs[pos++] & 255) << 1));

            collisionRects[slot + 4] = (short) (collisionRects[slot + 2] + ((bs[pos++] & 255) << 1));

            entry++;
            slot += 0+5;
        }
        return pos;
    }
    /**
     * Tests a fixed-point rectangle against each collision entry and records the first overlapping
     * trigger, wall and portal; returns how many of the three were found, 0 to 3. Kinds 0, 1, 4, 6
     * and 7 never count.
     */
    public static int countHits(int left, int top, int right, int bottom) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return 0;

        int slot = 0;

        int hits  = 0;

        int index = 0;

        int qLeft = left >> SCALE_BITS;
        int qRight = right >> SCALE_BITS;
        int qTop = top >> SCALE_BITS;
        int qBottom = bottom >> SCALE_BITS;
        triggerIndex = -1;
        wallIndex = -1;
        portalIndex = -1;
        while (index < collisionCount) {
            // 57344 masks the top three bits, the kind; 8191 keeps the value below them.
            int kind = collisionRects[slot] & 57344;
            if (kind == 0 || kind == 8192 || kind == 57344 || kind == (4 << 13)) {
                slot += (0+5);
                index++;
            } else {
                int value = collisionRects[slot++] &8191;

                short objLeft = collisionRects[slot++];

                short objTop = collisionRects[slot++];

                short objRight = collisionRects[slot++];

                short objBottom = collisionRects[slot++];

                // Edges that touch count as overlap; the test is in whole pixels.
                if (qRight < objLeft || qBottom < objTop || qLeft > objRight || qTop > objBottom) {
                    index++;
                    continue;
                }
                switch (kind) {
                    case (2 << 13):
                        // A trigger whose value has bit 12 set is ignored.
                        if (triggerIndex == -1 && (value & 4096) == 0) {
                            triggerIndex = (index & 65535) << 16 | (value & 65535) << 0;
                            hits++;
                        }
                        break;

                    case (3 << 13):
                        if (wallIndex == -1) {
                            wallIndex = value;
                            hits++;
                        }
                        break;

                    case (5 << 13):
                        if (portalIndex == -1) {
                            portalIndex = index << 16 | value & 65535;
                            hits++;
                        }
                        break;
                }
                index++;
            }
        }
        return hits;
    }
    /**
     * Builds walkGrid for a layer from the collision entries: each cell starts at 1, then four
     * passes overwrite covered cells, later passes winning. Kind 0 sets 0; kind 1 sets 1, or 3
     * with word bit 0; kind 0 with bit 12 sets 4, read as class 0; kind 6 with bit 12 sets 2 plus
     * value bits 6-10 moved to bit 2 and up.
     */
    public static boolean buildWalkGrid(int layerIndex) {
        if (guardSeedA != SplashCanvas.stringTable[14]) return false;

        int maskBits = 0;
        int walkValue = 0;

        int base = (4+3+3+9) * layerIndex;
        walkGrid = new byte[layerData[base + 3]];
        for (int i = 0; i < walkGrid.length; i++) {
            walkGrid[i] = 1;
        }
        for (int pass = 0; pass < 4; pass++) {
            switch (pass) {
                case 1:
                    maskBits  = (1 << 13);
                    walkValue = 1;
                    break;

                case 0:
                    maskBits = (0 << 13);
                    walkValue = 0;
                    break;

                case 2:
                    maskBits = (0 << 13);
                    walkValue = 4;
                    break;

                case 3:
                    maskBits = (6 << 13);
                    walkValue = 2;
                    break;
            }
            int counted = 0;

            int cursor = 0;
            while (counted < collisionCount) {
                if ((collisionRects[cursor] & 57344) != maskBits) {
                    cursor += 0+5;
                } else {
                    // Passes 2 and 3 take only entries with bit 12 set.
                    if ((pass != 2 || (collisionRects[cursor] & 4096) != 0) && (pass != 3 || (collisionRects[cursor] & 4096) != 0)) {
                        if (pass == 1) {
                            if ((collisionRects[cursor] & 1) == 0) {
                                walkValue = 1;
                            } else {
                                walkValue = 3;
                            }
                        }
                        int value = collisionRects[cursor++] & 8191;

                        if (pass == 3) {
                            // Example value 192: bits 6-10 give 3, so the cell holds 2 | 3 << 2 =
                            // 14.
                            walkValue = (walkValue & 3) | (value & 1984) >> 6 << 2;
                        }
                        // Left and top floor to a tile; right and bottom round to the nearest tile
                        // edge. Tile 16, left 20 and right 50 cover columns 1 and 2.
                        int x1 = collisionRects[cursor++] / layerData[base + 6];

                        int y1 = collisionRects[cursor++] / layerData[base + 7];

                        int x2 = (collisionRects[cursor++] + (layerData[base + 6] >> 1)) / layerData[base + 6];

                        int y2 = (collisionRects[cursor++] + (layerData[base + 7] >> 1)) / layerData[base + 7];

                        // Clamps to the grid; the cell loops stop before x2 and y2.
                        if (x1 > layerData[base + 1]) {
                            x1 = layerData[base + 1];
                        }
                        if (x2 > layerData[base + 1]) {
                            x2 = layerData[base + 1];
                        }
                        if (y1 > layerData[base + 2]) {
                            y1 = layerData[base + 2];
                        }
                        if (y2 > layerData[base + 2]) {
                            y2 = layerData[base + 2];
                        }
                        for (int row = y1; row < y2; row++) {
                            int rowStart = row * layerData[base + 1];
                            for (int col = x1; col < x2; col++) {
                                walkGrid[rowStart + col] = (byte) walkValue;
                            }
                        }
                    } else {
                        cursor += 0+5;
                    }
                }
                counted++;
            }
        }
        return true;
    }
    /**
     * Sets the cell under a fixed-point point; points outside the grid are ignored.
     */
    public static void setWalkCell(int layer, int x, int y, byte value) {
        if (guardSeedB != SplashCanvas.stringTable[15]) return;

        int base = (4+3+3+9) * layer;
        int col = (x >> SCALE_BITS) / layerData[base + 6];
        int row = (y >> SCALE_BITS) / layerData[base + 7];
        if (col >= 0 && col < layerData[base + 1] && row >= 0 && row < layerData[base + 2]) {
            walkGrid[row * layerData[base + 1] + col] = value;
        }
    }
    /**
     * Walk class of the cell under a fixed-point point; outside the grid reads as 1.
     */
    public static int getWalkCell(int layer, int x, int y) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return 0;

        int base = (4+3+3+9) * layer;
        int col = (x >> SCALE_BITS) / layerData[base + 6];
        int row = (y >> SCALE_BITS) / layerData[base + 7];
        if (col >= 0 && col < layerData[base + 1] && row >= 0 && row < layerData[base + 2]) {
            return walkGrid[row * layerData[base + 1] + col] & 3;
        }
        return 1;
    }
    /**
     * Starts from all bits set and clears one per blocked cell: 16 the cell itself, 1 above, 4
     * below, 2 right, 8 left. Class 0 blocks, and class 3 too when strict. Example: class 0 above
     * and to the right gives -1 & ~1 & ~2 = -4.
     */
    public static int getWalkNeighborMask(int layer, int x, int y, boolean strict) {
        if (guardSeedC != SplashCanvas.stringTable[16]) return 0;

        int col;

        int row;

        int idx;

        int mask = -1;

        int base = (4+3+3+9) * layer;
        col = (x >> SCALE_BITS) / layerData[base + 6];
        row = (y >> SCALE_BITS) / layerData[base + 7];
        if (col < layerData[base + 1] && row < layerData[base + 2]) {
            idx = row * layerData[base + 1] + col;
            if ((walkGrid[idx] & 3) == 0 || (walkGrid[idx] & 3) == 3 && strict) {
                mask &= ~16;
            }
        }
        row--;
        if (row >= 0) {
            idx = row * layerData[base + 1] + col;
            if ((walkGrid[idx] & 3) == 0 || (walkGrid[idx] & 3) == 3 && strict) {
                mask &= ~1;
            }
        }
        row += 2;
        if (row < layerData[base + 2]) {
            idx = row * layerData[base + 1] + col;
            if ((walkGrid[idx] & 3) == 0 || (walkGrid[idx] & 3) == 3 && strict) {
                mask &= ~4;
            }
        }
        // Back to the original row, one column right; the next step moves two columns left for the
        // left neighbour.
        row--;
        col++;
        if (row >= 0 && col < layerData[base + 1]) {
            idx = row * layerData[base + 1] + col;
            if ((walkGrid[idx] & 3) == 0 || (walkGrid[idx] & 3) == 3 && strict) {
                mask &= ~2;
            }
        }
        col -= 2;
        if (row >= 0 && col >= 0 && col < layerData[base + 1]) {
            idx = row * layerData[base + 1] + col;
            if ((walkGrid[idx] & 3) == 0 || (walkGrid[idx] & 3) == 3 && strict) {
                mask &= ~8;
            }
        }
        return mask;
    }
}
