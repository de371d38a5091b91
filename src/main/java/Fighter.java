/*
 * Runs one fighter sprite frame by frame: move() reads the direction and action bits of
 * GameView.flags, steps the sprite through handleInput and moveTo against the tile walk grid,
 * drives the attack chain through updateBehavior and updateMoveState, and tests the twelve units
 * in GameScene.gameObjects[1..12] with attackNearby. Positions, hitboxes, velocities and camera
 * offsets are 1/256-pixel fixed point once enterLevel has run. Level, experience, energy and the
 * active character index live in shared GameScene.saveData bytes. The flags word, actionState,
 * animState and hitCount carry state between calls, and paint stores the positions that the next
 * move() and paintEffects use.
 */
import javax.microedition.lcdui.Graphics;

public class Fighter extends Sprite {
    /**
     * Walk countdown. Each walking moveTo step lowers it, and at zero or below startRunning fires.
     * 18 is the rest value. move() sets it to -3 on a key release, so the next three frames form
     * the double-tap window that handleInput checks with stateTimer < 0.
     */
    public int stateTimer;
    /**
     * Current move of the attack chain. It selects row 72 + animState*6 of GameScene.frameTable
     * and body frame glyphMap[32 + animState]. Steps 2 to 4 are chained by repeated action
     * presses, 5 to 8 follow up, down or side input, and 9 is set by switchCharacter.
     */
    public int animState;
    /**
     * Energy ceiling computed by updateStats. applyDamage clamps the stored energy at saveData
     * offset 2 to it.
     */
    public int maxEnergy;
    public int attackPower;
    public int defense;
    /**
     * Frames during which input bits have stayed non-zero. Reaching 10 while a move runs turns on
     * guarding (0x400), and calcHitDamage adds holdFrames*4*animState.
     */
    public int holdFrames;
    /**
     * Upward speed of the airborne arc in fixed point. checkLanding subtracts 400 from it per call
     * and moves camOffsetY by it.
     */
    public int fallSpeed;
    /**
     * Knockback velocity that moveTo adds to each step while flag 0x80 is set, decaying by 1536
     * per call.
     */
    public int xVelocity;
    public int yVelocity;
    /**
     * Displacement for this frame. handleInput sets it from the target speeds, and moveTo
     * overwrites it with the step it actually tried.
     */
    public int pushX;
    public int pushY;
    /**
     * Stun and recover counter. move() lowers positive values and raises negative ones by one per
     * frame. Positive values blink or hide the sprite and hold states 7 and 8 until the counter
     * reaches zero.
     */
    public int hitCount;
    /**
     * Horizontal facing: 1 for the positive-x direction and 3 for negative x, as set by
     * handleInput. enterLevel may also set 0 or 2 from an entry record.
     */
    public int facing;
    /**
     * Position at the last paint. move() builds the attack box from it, so the hit test uses the
     * position last drawn.
     */
    public int prevX;
    public int prevY;
    /**
     * Fixed-point screen anchor of both overlay sprites, refreshed in paint.
     */
    public int screenX;
    public int screenY;
    /**
     * Position inside the last crossed map-change trigger, as a fraction 0..255 of its width and
     * height. checkTerrain writes it, and enterLevel reads it to place the sprite at the same
     * relative point of the matching entry.
     */
    public int entryFracX;
    public int entryFracY;
    /**
     * Guard gauge from 0 to 64. Guarding drains one per frame and blocked hits drain more. It
     * refills one per frame with ability bit 64, or on odd ticks while idle.
     */
    public int stamina;
    /**
     * Camera lead bits: 1 for negative y, 4 for positive y, 8 for negative x and 2 for positive x.
     * updateCamera only moves the view while some bit is set.
     */
    public int moveFlags;
    /**
     * Horizontal camera lead, clamped to ±8192 (32 pixels).
     */
    public int xOffset;
    /**
     * Smoothed camera x, which updateCamera eases toward x + xOffset.
     */
    public int targetX;
    public int lastY;
    /**
     * Per-call step of the camera lead. It is reset to 4096 when a new direction starts, capped at
     * 6144, and decayed by 256 per call to a floor of 512.
     */
    public int accel;
    /**
     * Overlay drawn while flag 0x200 is set; its hitbox[8..11] is the attack box. release() nulls
     * both overlays together, and unload relies on that by testing only this one.
     */
    public Sprite frontSprite = new Sprite();
    /**
     * Second overlay, drawn while flag 0x8000 is set, at the same screen anchor.
     */
    public Sprite backSprite = new Sprite();
    // Tamper-check values; each method does nothing unless its value matches SplashCanvas.stringTable at the same index
    public static int KEY_8 = 1410;
    public static int KEY_9 = 61013;
    public static int KEY_10 = 51997;
    public static int KEY_11 = 10214;
    public static int KEY_12 = 64725;
    public static int KEY_13 = 29971;

    /**
     * Places the sprite at v[0], v[1] without scaling. It replaces the whole flags word with bit 0
     * alone, so any earlier state bits are dropped, and it starts stamina full at 64.
     */
    public void loadStats(int[] v) {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return;
        }
        x = v[0];
        y = v[1];
        flags = 1;
        dirIndex = 1;
        facing = 1;
        stamina = 64;
    }

    public void release() {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return;
        }
        super.release();
        // Both overlays are released and nulled together. unload only tests frontSprite before it
        // uses backSprite, so the two must stay paired.
        if (frontSprite != null) {
            frontSprite.release();
            frontSprite = null;
        }
        if (backSprite != null) {
            backSprite.release();
            backSprite = null;
        }
    }

    public void unload(boolean clearStats) {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return;
        }
        // Tint 0 clears the -65536 tint that loadImages applies.
        setTint(0);
        // When the flag is true the frame data is dropped, so loadImages must run again before any
        // setFrame on these sprites.
        if (clearStats) {
            frameData = null;
        }
        if (frontSprite != null) {
            frontSprite.setTint(0);
            backSprite.setTint(0);
            if (clearStats) {
                frontSprite.frameData = null;
                backSprite.frameData = null;
            }
        }
    }

    public void resetState() {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return;
        }
        // Returns the sprite to a fresh ready state. 18 restarts the walk-to-run countdown, and
        // clearing 0x200 hides the front overlay until a move picks a frame for it.
        stateTimer = 18;
        flags |= 0x1;
        actionState = 0;
        holdFrames = 0;
        flags &= -513;
        camOffsetX = 0;
        camOffsetY = 0;
        // updateStats must run before the write so that maxEnergy already matches the current
        // level. The write then refills the stored energy to full.
        updateStats();
        GameView.writeShort(GameScene.saveData, 2, (short) maxEnergy);
    }

    public void loadImages() {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return;
        }
        // Overlay frame data comes from the resources that soundIds[2] and soundIds[3] name. It
        // must be in place before updateBehavior sets overlay frames.
        frontSprite.frameData = (byte[]) GameView.getResource(GameScene.soundIds[2]);
        backSprite.frameData = (byte[]) GameView.getResource(GameScene.soundIds[3]);
        frontSprite.setTint(-65536);
        backSprite.setTint(-65536);
        // The front overlay stays hidden until updateBehavior finds a glyphMap entry other than -1
        // for it.
        flags &= -513;
    }

    public int calcHitDamage(Unit target, boolean knockback, int power, int character, int mode) {
        if (KEY_9 != SplashCanvas.stringTable[9]) {
            return 0;
        }
        // calcDamage gets the level from saveData[1], the given power and the target's defense.
        // The last argument grows with both hold time and move: holdFrames 5 at animState 3 gives
        // 5*4*3 = 60.
        return GameScene.calcDamage(GameScene.saveData[1] & 255, power, Unit.defenseOf(target), 0, knockback, (holdFrames * 4) * animState);
    }

    public void addExperience(int xp) {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return;
        }
        // No experience is earned at level 98 or above, so the 255 guard below can never refuse a
        // level-up reached from here.
        if ((GameScene.saveData[1] & 255) >= 98) {
            return;
        }
        // Bit 1 of stateBits is raised whenever stored energy, experience or stats change.
        GameScene.stateBits |= 2;
        // Experience is a 32-bit value at saveData offset 5. At most one level is gained per call:
        // with a threshold of 100, 95 + 30 = 125 reaches the next level once, and the new
        // threshold is only checked on the next gain.
        int newXP = GameView.readInt32(GameScene.saveData, 5) + xp;
        GameView.writeInt32(GameScene.saveData, 5, newXP);
        if (newXP >= GameScene.levelUpXp) {
            if ((GameScene.saveData[1] & 255) < 255) {
                GameScene.saveData[1] = (byte) ((GameScene.saveData[1] & 255) + 1);
            }
            // The total is also stored at offset 9. Then the threshold is recomputed for the new
            // level, stats are rebuilt and energy is refilled.
            GameView.writeInt32(GameScene.saveData, 9, newXP);
            GameScene.levelUpXp = GameScene.xpForLevel(GameScene.saveData[1] & 255);
            updateStats();
            GameView.writeShort(GameScene.saveData, 2, (short) maxEnergy);
            // actionState 5 with timer 32 runs the 32-frame level-up sequence in move().
            actionState = 5;
            timer = 32;
        }
    }

    public void updateStats() {
        if (KEY_13 != SplashCanvas.stringTable[13]) {
            return;
        }
        int level = GameScene.saveData[1] & 255;
        maxEnergy = GameScene.maxEnergyForLevel(level);
        GameScene.levelUpXp = GameScene.xpForLevel(GameScene.saveData[1] & 255);
        GameScene.stateBits |= 2;
        // attackPower = 1 + ((base + (12*level + 4)/10) * scale >> 8). base comes from
        // saveData[character + 31] and scale from byte 9 of the character's 11-byte abilityTable
        // row. With base 10, level 5 and scale 128: (10 + 6) * 128 >> 8 = 8, so attackPower is 9.
        attackPower = 1 + ((((GameScene.saveData[GameScene.saveData[15] + 31] + ((12 * level) + 4) / 10) * (GameScene.abilityTable[(GameScene.saveData[15] * 11) + 9] & 255)) >> 8));
        // Same shape, with double the level weight, byte 10 of the row and +2. Base 10, level 5
        // and scale 128 give (10 + 12) * 128 >> 8 = 11, so defense is 13.
        defense = 2 + ((((GameScene.saveData[GameScene.saveData[15] + 31] + ((24 * level) + 4) / 10) * (GameScene.abilityTable[(GameScene.saveData[15] * 11) + 10] & 255)) >> 8));
    }

    public void enterLevel() {
        if (KEY_13 != SplashCanvas.stringTable[13]) {
            return;
        }
        // The wanted entry side comes from bits 9-10 of nextMap, and the wanted entry id from
        // saveData[28].
        int startDir = (GameScene.nextMap >> 9) & 3;
        int startSlot = GameScene.saveData[28] & 255;
        timer = 0;
        camOffsetX = 0;
        camOffsetY = 0;
        // Clears 0x20, 0x40, 0x80, 0x800, 0x1000, 0x4000 and 0x2000000 (swing, hit, knockback,
        // running and airborne state) before placing the sprite.
        flags &= 0xfdffa71f;
        flags |= 1;
        actionState = 0;
        int mode = 0;
        int rec = 0;
        int idx = 0;
        int found = -1;
        // collisionRects holds five shorts per record: a packed header, then x1, y1, x2 and y2 in
        // pixels. The header's top three bits give the type and its low 13 bits an id.
        while (idx < GameView.collisionCount) {
            int recA = GameView.collisionRects[rec] & 8191;
            int recB = GameView.collisionRects[rec] & 57344;
            // A type 16384 record with id bit 12 set and its low nine bits equal to the wanted
            // slot is an exact entry and ends the search. A type 32768 record whose id bits 5-10
            // are zero is a fallback; the last fallback seen is kept while scanning goes on.
            if (recB != 16384 || (recA & 4096) == 0) {
                if (recB == 32768 && ((recA & 2016) >> 5) == 0) {
                    found = idx;
                    mode = 1;
                }
            } else if ((recA & 511) == startSlot) {
                found = idx;
                mode = 0;
                break;
            }
            idx++;
            rec += 5;
        }
        if (found != -1) {
            int p = found * 5;
            // Bits 9-10 of the header give the side that the entry faces.
            int kind = (GameView.collisionRects[p++] >> 9) & 3;
            short x1 = GameView.collisionRects[p++];
            short y1 = GameView.collisionRects[p++];
            short x2 = GameView.collisionRects[p++];
            short y2 = GameView.collisionRects[p++];
            if (mode == 1) {
                // A fallback entry puts the sprite at the centre of the rect, since *128 >> 8 is
                // half the span. For example, x1 100 and x2 140 give 120.
                x = x1 + (((x2 - x1) * 128) >> 8);
                y = y1 + (((y2 - y1) * 128) >> 8);
            } else {
                // An entry whose side differs from the requested one is also centred. On a
                // matching side, the coordinate along the edge reuses the fraction saved by
                // checkTerrain: crossing at entryFracX 64 of a 40-pixel rect lands 10 pixels in.
                if (kind != startDir) {
                    x = x1 + (((x2 - x1) * 128) >> 8);
                    y = y1 + (((y2 - y1) * 128) >> 8);
                } else if (kind != 0 && kind != 2) {
                    x = x1 + (((x2 - x1) * 128) >> 8);
                    y = y1 + (((y2 - y1) * this.entryFracY) >> 8);
                } else {
                    x = x1 + (((x2 - x1) * this.entryFracX) >> 8);
                    y = y1 + (((y2 - y1) * 128) >> 8);
                }
                // The sprite then faces the entry side and shows frame glyphMap[29].
                facing = kind;
                dirIndex = kind;
                setFrameBits((byte) (1 << dirIndex), (byte) GameScene.glyphMap[0 + dirIndex]);
                setFrame(GameScene.glyphMap[29]);
            }
        }
        // The camera lead starts in the facing direction.
        moveFlags = 1 << facing;
        // Converts the pixel position to the 1/256-pixel fixed point that the rest of the class
        // uses. targetX starts at the lead position, so the camera does not ease in from
        // elsewhere.
        x <<= 8;
        y <<= 8;
        targetX = x + xOffset;
        lastY = y;
        // 1280 is the walking target speed; startRunning doubles it to 2560.
        targetSpeedY = 1280;
        targetSpeedX = 1280;
        // drawX and drawY must be set before updateCamera and paint read them.
        drawX = (GameScene.centerX << 8) + GameView.getLayerFixedX(0, x);
        drawY = (GameScene.centerY << 8) + GameView.getLayerFixedY(0, y);
        updateCamera();
        // loadImages, setIdle and clearPhaseBits reset the overlays, speeds and latched input.
        // actionState is forced back to 0 after setIdle sets it to 1.
        loadImages();
        setIdle();
        clearPhaseBits();
        pushY = 0;
        pushX = 0;
        actionState = 0;
    }

    public void startSwing() {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return;
        }
        // Marks a swing (0x20) and clears the hit-landed bit 0x100, so attackNearby may land a new
        // hit, then enters actionState 3.
        flags |= 32;
        stateTimer = 18;
        flags &= -257;
        actionState = 3;
    }

    public void land() {
        if (KEY_9 != SplashCanvas.stringTable[9]) {
            return;
        }
        // Clears 0x20, 0x40, 0x80, 0x200, 0x400, 0x8000 and 0x2000000: swing, knockback, both
        // overlays, guard and airborne state.
        flags &= 0xfdff791f;
        animState = 0;
        camOffsetY = 0;
        // Running resumes only when a direction bit (4, 8, 16 or 32) is held and at least one
        // target speed is the running 2560. Otherwise the sprite goes idle.
        if (((GameView.flags & 4) == 0 && (GameView.flags & 8) == 0 && (GameView.flags & 16) == 0 && (GameView.flags & 32) == 0) || (targetSpeedX != 2560 && targetSpeedY != 2560)) {
            setIdle();
            actionState = 0;
        } else {
            startRunning();
        }
    }

    /**
     * Picks the next move of a chain from the latched phase bits and the active character's
     * ability byte saveData[character + 64]. It returns false when animState was set to a
     * follow-up, and true when the chain ends. Each branch refuses to repeat the current
     * animState, so pressing the same follow-up a second time ends the chain.
     */
    public boolean updateMoveState() {
        if (KEY_9 != SplashCanvas.stringTable[9]) {
            return false;
        }
        boolean result = false;
        int save = GameScene.saveData[15] + 64;
        // Only acts while a move is in its active part: animState 2, a landed hit (0x100),
        // guarding (0x400), airborne (0x2000000), standing contact (0x40000) or recoil state 8.
        if (animState == 2 && (flags & 0x100) == 0 || (flags & 0x100) != 0 || (flags & 0x400) != 0 || (flags & 0x2000000) != 0
                || (flags & 0x40000) != 0 || actionState == 8) {
            // Phase bit 0x4000000 means the action bit was the latest input latched by
            // updateFlags.
            if ((flags & 0x4000000) != 0) {
                // With contact flag 0x40000 and ability 0x10 the sprite goes airborne. fallSpeed
                // 5632 starts the upward arc that checkLanding plays out.
                if ((flags & 0x40000) != 0 && (GameScene.saveData[save] & 0x10) != 0) {
                    flags |= 0x2100000;
                    flags &= ~0x40400;
                    fallSpeed = 5632;
                    animState = 1;
                    holdFrames = 0;
                } else if (animState < 4 && animState >= 2 && (flags & 0x100) != 0
                        && ((solidFlags & 1) != 0 || ((eventFrame >> 16) & 255) == frameIndex && animState == 2)) {
                    // From animState 2 or 3 with a landed hit, the chain advances once the
                    // animation has finished, or at step 2 once the event frame is reached; for
                    // example, step 3 goes to 4. Step 4 has no successor, so the chain restarts at
                    // 2.
                    animState++;
                    flags |= 0x100000;
                } else {
                    animState = 2;
                    flags |= 0x100000;
                }
            } else if ((solidFlags & 1) != 0 && (flags & 0x100) != 0 || (flags & 0x400) != 0 || actionState == 8 || (flags & 0x2000000) != 0) {
                // The other directions only chain after an animation finished with a hit, or while
                // guarding, recoiling or airborne. Phase bit 0x8000000 (input bit 4) gives the air
                // launch as above, or else animState 5 when ability bit 4 (or 0x10 with contact)
                // allows it and the sprite is grounded.
                if ((flags & 0x8000000) != 0) {
                    if ((flags & 0x40000) != 0 && (GameScene.saveData[save] & 0x10) != 0) {
                        fallSpeed = 5632;
                        flags |= 0x2100000;
                        flags &= ~0x40000;
                        animState = 1;
                    } else if (animState != 5 && ((GameScene.saveData[save] & 4) != 0 || (GameScene.saveData[save] & 0x10) != 0 && (flags & 0x40000) != 0)
                            && (flags & 0x2000000) == 0) {
                        animState = 5;
                    } else {
                        result = true;
                        animState = 0;
                    }
                } else if ((flags & 0x10000000) != 0) {
                    // Phase bit 0x10000000 (input bit 8) gives animState 8 with ability bit 8. In
                    // the air it also requests a frame reload through 0x100000.
                    if (animState != 8 && (GameScene.saveData[save] & 8) != 0) {
                        if ((flags & 0x2000000) != 0) {
                            flags |= 0x100000;
                        }
                        animState = 8;
                    } else {
                        result = true;
                        animState = 0;
                    }
                } else if ((flags & 0x20000000) != 0 && (flags & 0x2000000) == 0) {
                    // The side phase bits pick 6 or 7 depending on whether the input points with
                    // or against facing. Move 7 also sets moveFlags to 0, which stops updateCamera
                    // from following, and pushes the lead 8192 to one side.
                    if (facing == 3 && animState != 7 && (GameScene.saveData[save] & 2) != 0) {
                        animState = 7;
                        moveFlags = 0;
                        targetX = x + xOffset;
                        xOffset = 8192;
                    } else if (facing == 1 && animState != 6 && (GameScene.saveData[save] & 1) != 0) {
                        animState = 6;
                    } else {
                        result = true;
                        animState = 0;
                    }
                } else if ((flags & 0x40000000) != 0 && (flags & 0x2000000) == 0) {
                    if (facing == 3 && animState != 6 && (GameScene.saveData[save] & 1) != 0) {
                        animState = 6;
                    } else if (facing == 1 && animState != 7 && (GameScene.saveData[save] & 2) != 0) {
                        animState = 7;
                        moveFlags = 0;
                        targetX = x + xOffset;
                        xOffset = -8192;
                    } else {
                        result = true;
                        animState = 0;
                    }
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Counts consecutive frames with any GameView input bit set, skipping the count while
     * guarding. All bits clear resets it.
     */
    public void countHeldFrames() {
        if (KEY_13 != SplashCanvas.stringTable[13]) {
            return;
        }
        if (GameView.flags != 0 && (flags & 1024) == 0) {
            holdFrames++;
        }
        if (GameView.flags == 0) {
            holdFrames = 0;
        }
    }

    /**
     * Runs one frame of the attack state and returns true only after the chain has ended and
     * land() was called. Frame loading waits for flag 0x1000, which this method sets once it loads
     * a move's frames. Any change of animState must therefore be paired with 0x100000 to reload
     * them.
     */
    public boolean updateBehavior() {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return false;
        }
        boolean result = false;
        int anim = 4 + (animState * 4);
        // For characters whose abilityTable byte 1 is 1 (except character 3), each frame of an
        // unfinished move adds one to hitCount. move() takes one away per frame, so the counter
        // does not run down during such moves.
        if (GameScene.abilityTable[(GameScene.saveData[15] * 11) + 1] == 1 && actionState != 8 && (solidFlags & 1) == 0 && GameScene.saveData[15] != 3) {
            hitCount++;
        }
        // The first frame of an attack enters state 3 through startSwing.
        if ((flags & 32) == 0 && (flags & 4096) == 0) {
            startSwing();
        }
        // Input is latched into phase bits after keys were released, or when no phase bit 27-31 is
        // latched and action is not held.
        if ((flags & 0x20000) != 0 || (flags & 0xf8000000) == 0 && (GameView.flags & 1) == 0) {
            updateFlags();
        }
        if ((flags & 256) == 0) {
            countHeldFrames();
        }
        // Guarding costs one stamina per frame.
        if ((flags & 1024) != 0) {
            stamina--;
        }
        // Chain step: it runs while guarding, or once a loaded move finishes, or when it reaches
        // its event frame at animState 2 with action held.
        if ((flags & 1024) != 0
                || (flags & 4096) != 0 && ((solidFlags & 1) != 0 || ((eventFrame >> 16) & 255) == frameIndex && animState == 2 && (GameView.flags & 1) != 0)) {
            flags &= ~0x2000;
            // frameCode encodes the frame index as (frameCode - 1 - 2*frameData[0]) >> 2; for
            // example, frameData[0] 3 and frameCode 19 give (19 - 1 - 6) >> 2 = 3. Every frame
            // comparison in the class uses this decode. Finishing on frame glyphMap[39] turns the
            // sprite around into animState 4 and flips the camera lead.
            if (((frameCode - 1) - (frameData[0] << 1)) >> 2 == GameScene.glyphMap[39] && (solidFlags & 1) != 0) {
                facing = facing == 1 ? 3 : 1;
                dirIndex = facing;
                setFrameBits((byte) (1 << dirIndex), (byte) GameScene.glyphMap[0 + facing]);
                animState = 4;
                flags |= 0x102000;
                result = false;
                leadCamera();
            } else if ((solidFlags & 1) != 0 || (flags & 0x20000) != 0 || (flags & 1024) != 0) {
                // When the chain ends, bit 31 switches character, airborne leads to animState 1,
                // and guarding with action held leads to animState 0. Otherwise the behaviour only
                // ends on a finished animation.
                result = updateMoveState();
                if (result) {
                    result = false;
                    if ((flags & 0x80000000) != 0) {
                        switchCharacter();
                        flags |= 0x100000;
                    } else if ((flags & 0x2000000) != 0) {
                        flags |= 0x100000;
                        animState = 1;
                    } else if ((solidFlags & 1) != 0 && (GameView.flags & 1) != 0 && (flags & 1024) != 0) {
                        animState = 0;
                        flags |= 0x100000;
                    } else if ((solidFlags & 1) != 0) {
                        result = true;
                    }
                } else {
                    flags |= 0x100000;
                }
            }
        }
        // A finished animation clears the hit-landed bit, so the next move may hit again.
        if ((solidFlags & 1) != 0) {
            flags &= -257;
        }
        // Bit 0x40 is dropped while guarding with keys held.
        if ((flags & 131072) == 0 && (flags & 64) != 0 && (flags & 1024) != 0) {
            flags &= -65;
        }
        // First frame of a behaviour (0x1000 clear): choose the opening move.
        if ((flags & 4096) == 0) {
            if ((flags & 0x80000000) == 0) {
                if ((flags & 0x40000) != 0 && (GameView.flags & 1) != 0) {
                    updateMoveState();
                } else if ((flags & 1024) != 0) {
                    animState = 0;
                } else if ((GameView.flags & 1) != 0 && (flags & 0x2000000) == 0) {
                    // A press while running, or while frame glyphMap[42] shows, opens with
                    // animState 4 and turns running (0x4000) off. Any other press opens with
                    // animState 2.
                    if ((flags & 0x4000) == 0 && ((frameCode - 1) - (frameData[0] << 1)) >> 2 != GameScene.glyphMap[42]) {
                        animState = 2;
                    } else {
                        flags |= 0x102000;
                        animState = 4;
                        flags &= ~0x4000;
                    }
                }
                // Airborne drops the guard and restarts the upward arc at 5632.
                if ((flags & 0x2000000) != 0) {
                    short frame = GameScene.glyphMap[29];
                    flags &= -1025;
                    fallSpeed = 5632;
                }
            } else {
                switchCharacter();
                flags &= -1025;
            }
        } else if ((GameView.flags & 1) != 0 && (flags & 0x20000) == 0 && (solidFlags & 1) != 0 && (flags & 0x2000000) == 0) {
            result = false;
            // Holding action for 10 or more frames while a grounded move finishes turns on
            // guarding, with a frame reload.
            if (holdFrames >= 10) {
                flags |= 0x100400;
                animState = 0;
            }
        }
        // Loads the frames for a new behaviour or a requested change, using body frame glyphMap[32
        // + animState]. It clears 0x80, 0x100 and all phase bits 26-31, and sets 0x1000 so it runs
        // once per move.
        if ((flags & 4096) == 0 || (!result && (flags & 0x100000) != 0)) {
            flags &= ~0x104000;
            short frame2 = GameScene.glyphMap[23 + animState + 9];
            flags &= 0x3fffe7f;
            flags |= 4096;
            setFrame(frame2);
            // The guard survives only when the new frame is animState 0's frame.
            if (((frameCode - 1) - (frameData[0] << 1)) >> 2 != GameScene.glyphMap[32]) {
                flags &= -1025;
            }
            frontSprite.setFrameBits((byte) (1 << dirIndex), (byte) GameScene.glyphMap[0 + dirIndex]);
            // The front overlay frame is glyphMap[167 + 10*character + animState]; character 2 at
            // animState 3 reads entry 190. -1 means none, which hides the overlay and with it the
            // attack box.
            int frontIndex = 158 + (10 * GameScene.saveData[15]) + animState + 9;
            if (GameScene.glyphMap[frontIndex] != -1) {
                frontSprite.setFrame(GameScene.glyphMap[frontIndex]);
                flags |= 512;
            } else {
                flags &= -513;
            }
            backSprite.setFrameBits((byte) (1 << dirIndex), (byte) GameScene.glyphMap[0 + dirIndex]);
            // The back overlay uses glyphMap[247 + animState]. Its show bit 0x8000 is cleared by
            // land and by move's walking branch.
            int backIndex = 238 + animState + 9;
            if (GameScene.glyphMap[backIndex] != -1) {
                backSprite.setFrame(GameScene.glyphMap[backIndex]);
                flags |= 32768;
            }
        }
        // Effects and knockback run on every frame of a behaviour. A finished chain then hands
        // control back to walking through land().
        updateEffects();
        if ((flags & 128) != 0) {
            moveTo(0, 0, dirIndex, false);
        }
        if (result) {
            land();
            flags &= ~0x440;
            return true;
        }
        return false;
    }

    public void switchCharacter() {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return;
        }
        // The guard ends, and animState 9 marks the switch.
        flags &= -1025;
        animState = 9;
        // Swaps the active character between saveData[24] and saveData[63]. When the current index
        // equals saveData[24], the value at 63 becomes active; any other index becomes
        // saveData[24]. For example, with 24 = 2 and 63 = 5, 2 becomes 5 and 5 becomes 2.
        GameScene.saveData[15] = GameScene.saveData[GameScene.saveData[15] == GameScene.saveData[24] ? 63 : 24];
        // Contact flag plus the new character's 0x10 ability continues in the air. Otherwise a
        // body contact found by move()'s probe (0x800000) latches the action phase and restarts at
        // animState 3.
        if ((flags & 262144) != 0 && (GameScene.saveData[GameScene.saveData[15] + 64] & 16) != 0) {
            flags |= 33554432;
            flags &= -262145;
        } else if ((flags & 8388608) != 0) {
            flags |= 67108864;
            animState = 3;
        }
        // Stats are rebuilt from the new character's table rows.
        updateStats();
    }

    /**
     * Tests the box (x1, y1)-(x2, y2) against units gameObjects[1..12]. Mode 3 is move()'s body
     * probe and only records contact flags. Other modes resolve hits by this sprite's attack box,
     * touches by the units' own boxes, and, when a Unit is passed, hits dealt with that unit's
     * stats. hit is reset for each unit, so the result reports the last unit examined.
     */
    public boolean attackNearby(int x1, int y1, int x2, int y2, Unit attacker, int mode) {
        if (KEY_12 != SplashCanvas.stringTable[12]) {
            return false;
        }
        boolean hit = false;
        int canHit = 1;
        // After a hit has landed in this swing (0x100), no further hit is allowed except in probe
        // mode 3.
        if ((flags & 0x100) != 0 && mode != 3) {
            canHit = 0;
        }
        for (int i = 0; i < 12; i++) {
            boolean touched = false;
            hit = false;
            Unit other = (Unit) GameScene.gameObjects[1 + i];
            // The passed unit itself, units in actionState 20 and units with flag 0x40000 are
            // skipped entirely.
            if (attacker != other && other.actionState != 20 && (other.flags & 0x40000) == 0) {
                // The box test needs an active unit (0x10), a non-empty box (x1 != x2; move()
                // passes all zeros when no overlay is shown) and a hittable draw flag. Heights
                // must be within 16384 (64 pixels) of this sprite's camOffsetY, unless the unit
                // has flagsB 0x100 and this sprite is airborne.
                if ((other.flags & 0x10) != 0 && (mode == 3 || (canHit != 0 && attacker == null || attacker != null) && actionState != 8 && x1 != x2
                        && ((other.drawFlags & 8) != 0 || (other.drawFlags & 0x20) != 0 && (other.frameAttr & 4) != 0)
                        && (other.camOffsetY >= camOffsetY - 16384 && other.camOffsetY <= camOffsetY + 16384
                                || (other.flagsB & 0x100) != 0 && (flags & 0x2000000) != 0))) {
                    int box = 0;
                    // Units with drawFlags 0x20 are tested with their second rectangle,
                    // hitbox[8..11], instead of [0..3].
                    if ((other.drawFlags & 0x20) != 0) {
                        box = 8;
                    }
                    // The overlap test is inclusive. A unit whose box has zero width can never be
                    // hit.
                    if (other.x + other.hitbox[2 + box] >= x1 && other.y + other.hitbox[3 + box] >= y1
                            && other.x + other.hitbox[0 + box] <= x2 && other.y + other.hitbox[1 + box] <= y2) {
                        hit = true;
                    }
                    if (other.x + other.hitbox[2 + box] == other.x + other.hitbox[0 + box]) {
                        hit = false;
                    }
                    // Hitting a kind 3 object outside probe mode runs interact instead of dealing
                    // damage.
                    if (hit && mode != 3 && other.kind == 3 && (other.drawFlags & 4) == 0) {
                        interact(other);
                        continue;
                    }
                    // Probe mode only records contact. It sets 0x800000 for touching a unit that
                    // is not kind 2 or 3, and 0x40000 when grounded against a unit raised by at
                    // least 16384 or marked flagsB 0x100.
                    if (mode == 3 && hit) {
                        if ((other.flagsB & 0x40) == 0 && other.kind != 2 && other.kind != 3) {
                            flags |= 0x800000;
                            if (animState != 6 && animState != 7) {
                                // 0xfeffffff clears 0x1000000, the in-bounds bit that moveTo
                                // checks before it keeps knockback going.
                                flags &= 0xfeffffff;
                            }
                        }
                        if ((flags & 0x2000000) == 0 && ((other.flags & 0x200000) != 0 && other.camOffsetY <= -16384 || (other.flagsB & 0x100) != 0)) {
                            flags |= 0x40000;
                        }
                        continue;
                    }
                    if (mode == 3) {
                        continue;
                    }
                }
                // Touch test without a passed Unit. A unit's own attack can reach this sprite
                // unless this sprite is airborne or in move 6 or 7, or the unit has flagsA
                // 0x10000.
                if (attacker == null && (flags & 0x2000000) == 0 && animState != 6 && animState != 7 && (other.flagsA & 0x10000) == 0) {
                    int ownLeft = x + hitbox[0];
                    int ownTop = y + hitbox[1];
                    int ownRight = x + hitbox[2];
                    int ownBottom = y + hitbox[3];
                    Sprite target;
                    // Units with a weapon entry in unitTable (column 12 not -1) are tested through
                    // their weaponSprite.
                    if (other.kind != 3 && (other.flags & 0x80000) == 0) {
                        if (GameScene.unitTable[other.unitType * 13 + 12] != -1 && (other.flagsB & 0x200) == 0) {
                            target = other.weaponSprite;
                        } else {
                            target = other;
                        }
                    } else {
                        target = other;
                    }
                    // A touch counts for unhit kind 1 or 3 units that have a non-empty attack box
                    // (or flagsA 0x200 units in state 4) and whose hitTest against this sprite
                    // succeeds.
                    if ((other.flagsB & 0x40) == 0 && (other.flagsB & 1) == 0 && (other.kind == 1 || other.kind == 3) && ((other.flagsA & 0x200) == 0
                            && target.hitbox[10] != target.hitbox[8] || (other.flagsA & 0x200) != 0 && other.actionState == 4)
                            && target.hitTest(this, other.x, other.y) != -1 && (other.flags & 0x200000) == 0) {
                        // Collectable units (drawFlags 4) are picked up on touch, and kind 3 never
                        // deals damage.
                        if ((other.drawFlags & 4) != 0) {
                            collect(other);
                        }
                        if (other.kind == 3) {
                            continue;
                        }
                        // Only a unit with drawFlags 2 that is not in state 22 or 3 can strike,
                        // and not while 0x40 is still set from the last hit. 0x800 then records
                        // the touch for updateEffects.
                        if (other.actionState != 22 && other.actionState != 3 && (flags & 0x40) == 0 && (other.drawFlags & 2) != 0) {
                            flags |= 0x800;
                            touched = true;
                        }
                    }
                }
                if (hit || touched) {
                    // With a passed Unit, damage is dealt using that unit's stats from unitTable
                    // and unitStats.
                    if (attacker != null) {
                        if ((other.flags & 0x200000) == 0 && (other.flags & 0x400000) == 0) {
                            // Mode 5 puts flagsB 0x40 units straight into state 21. Otherwise
                            // flagsB 0x10 units enter state 21 when randomInRange(0, 255) is at
                            // most unitTable column 8, so a higher column value makes this
                            // likelier.
                            if (mode == 5 && (other.flagsB & 0x40) != 0) {
                                other.actionState = 21;
                                other.refreshAnim();
                            } else {
                                if ((other.flagsB & 0x10) != 0 && GameView.randomInRange(0, 255) <= GameScene.unitTable[other.unitType * 13 + 8]) {
                                    other.actionState = 21;
                                    other.refreshAnim();
                                    other.waitTimer -= 4;
                                }
                                if (other.actionState != 21) {
                                    int damage = GameScene.calcDamage(GameScene.unitTable[attacker.unitType * 13 + 9], GameScene.unitStats[attacker.unitType * 4 + 1], Unit.defenseOf(other), -1,
                                            (attacker.flagsA & 2) != 0, 1);
                                    if ((other.flagsA & 0x800000) != 0) {
                                        damage = 0;
                                    }
                                    other.tick++;
                                    // Units with flagsA 0x10000 take no damage here. Others lose
                                    // energy and gain 2 wait frames. On even animTicks they may be
                                    // launched (0x200000, speed 4608) when the passed unit has
                                    // flagsB 0x80.
                                    if ((other.flagsA & 0x10000) == 0) {
                                        other.takeDamage(x, y, damage, true, GameScene.selectedItem, 5, Unit.defenseOf(other));
                                        other.waitTimer += 2;
                                        if ((attacker.flagsB & 0x80) != 0 && (other.flags & 0x200000) == 0 && (GameView.animTick & 1) == 0
                                                && (other.flags & 0x200000) == 0) {
                                            other.flags |= 0x200000;
                                            other.flags &= ~0x400000;
                                            other.speed = 4608;
                                        }
                                        GameScene.spawnTrack(other.x, other.y + attacker.camOffsetY, 4, 1028, 2, 0, false);
                                    }
                                }
                            }
                        }
                    } else if (other.kind == 1) {
                        // This sprite's attack wins when it hit without being touched, or when
                        // both happened and hitCount is at most the unit's waitTimer. Otherwise
                        // the unit's touch wins, in the else branch below.
                        if (hit && touched && hitCount <= other.waitTimer || hit && !touched) {
                            // An exact tie against a flagsA 0x200 unit is a clash. push =
                            // frameTable[72 + animState*6] + 16 is added to the unit, which enters
                            // state 22. Unless this sprite is in move 6 or 7, push is also added
                            // to its hitCount and it enters recoil state 8.
                            if (hit && touched && hitCount == other.waitTimer && (other.flagsA & 0x200) != 0 && other.actionState != 22) {
                                int push = GameScene.frameTable[72 + animState * 6 + 0] + 16;
                                other.waitTimer += push;
                                other.actionState = 22;
                                if (animState != 6 && animState != 7) {
                                    hitCount += push;
                                    actionState = 8;
                                }
                            } else {
                                // A clean hit may still be blocked. The unit turns to state 21
                                // when it is free (waitTimer <= 0, or tick >= 10 for flagsA 2
                                // units), grounded and not launched, the move is heavy enough, and
                                // the random roll against unitTable column 8 succeeds.
                                if (!touched && (other.flags & 0x80000) == 0 && (other.flagsB & 0x10) != 0
                                        && (other.waitTimer <= 0 || (other.flagsA & 2) != 0 && other.tick >= 10) && other.actionState != 22
                                        && other.camOffsetY == 0 && (other.flags & 0x400000) == 0 && (other.flags & 0x200000) == 0 && animState != 6
                                        && animState != 7 && ((other.flagsA & 2) != 0 || GameScene.saveData[15] != 3 && animState > 2)
                                        && (GameView.randomInRange(0, 255) <= GameScene.unitTable[other.unitType * 13 + 8] || (other.flagsA & 2) != 0 && other.tick >= 10)) {
                                    hitCount = 0;
                                    other.actionState = 21;
                                    other.refreshAnim();
                                }
                                // A blocked hit flashes and pushes both apart by frameTable[row +
                                // 1]. This sprite's hitCount goes up by that recoil, the unit's
                                // waitTimer is set to -(recoil + 4), and this sprite enters recoil
                                // state 8 with a jitter.
                                if (other.actionState == 21 && ((flags & 0x2000) == 0 || (other.flagsA & 2) != 0 && other.tick >= 10)
                                        && (frame != other.frame || (other.flagsA & 2) != 0)) {
                                    GameScene.stateBits |= 0x4000000;
                                    GameScene.flashColor = 16777215;
                                    short recoil = GameScene.frameTable[72 + animState * 6 + 1];
                                    hitCount += recoil;
                                    other.waitTimer = -(recoil + 4);
                                    actionState = 8;
                                    jitter();
                                } else {
                                    // When this hit lands on a unit in state 21, stateBits
                                    // 0x200000 is raised, and the unit drops an item unless
                                    // stateBits 0x800000 is set.
                                    if (other.actionState == 21) {
                                        GameScene.stateBits |= 0x200000;
                                        if ((GameScene.stateBits & 0x800000) == 0) {
                                            other.dropItem();
                                        }
                                    }
                                    int damage = calcHitDamage(other, attacker != null, attackPower, GameScene.saveData[15], mode);
                                    // Damage becomes 0 for flagsA 0x800000 units without ability
                                    // 0x80, for flagsB 8 units unless the character is 3, and for
                                    // the light steps animState 0 and 1.
                                    if ((other.flagsA & 0x800000) != 0 && (GameScene.saveData[GameScene.saveData[15] + 64] & 0x80) == 0
                                            || (other.flagsB & 8) != 0 && GameScene.saveData[15] != 3 || animState < 2) {
                                        damage = 0;
                                    }
                                    // flagsA 0x10000 units fall only to a heavy move (animState >
                                    // 2) by a character with ability 0x80.
                                    if ((other.flagsA & 0x10000) != 0 && (GameScene.saveData[GameScene.saveData[15] + 64] & 0x80) != 0 && animState > 2) {
                                        other.onDefeated();
                                    } else if ((other.flagsA & 0x10000) == 0) {
                                        other.tick++;
                                        // Each hit gives 2 + tick/8 experience, so the hit that
                                        // brings tick to 17 gives 4.
                                        addExperience(2 + (other.tick >> 3));
                                        // The unit's waitTimer grows by 3 + frameTable[row]. Row
                                        // entries 2, 4 and 5 set the screen shake strength and
                                        // axes.
                                        other.waitTimer += 3 + GameScene.frameTable[72 + animState * 6 + 0];
                                        if (GameScene.saveData[15] == 6 && (other.flagsA & 2) == 0 && animState > 2) {
                                            other.flagsB |= 1;
                                        }
                                        GameScene.shakeScreen(GameScene.frameTable[72 + 6 * animState + 4] != 0, GameScene.frameTable[72 + 6 * animState + 5] != 0,
                                                GameScene.frameTable[72 + 6 * animState + 2]);
                                        // animState 5 launches the unit with speed waitTimer *
                                        // 512, capped at 4608: waitTimer 5 gives 2560, while 10
                                        // would give 5120 and is capped. animState 8 instead lifts
                                        // it by 3072 and sets 0x400000.
                                        if (animState == 5) {
                                            other.flags |= 0x200000;
                                            other.flags &= ~0x400000;
                                            other.speed = other.waitTimer << 1 << 8;
                                            if (other.speed > 4608) {
                                                other.speed = 4608;
                                            }
                                        } else if (animState == 8 && (other.flags & 0x400000) == 0) {
                                            other.camOffsetY -= 3072;
                                            other.speed -= 4608;
                                            other.flags &= ~0x200000;
                                            other.flags |= 0x400000;
                                        }
                                        // After a ground hit this sprite keeps an upward fallSpeed
                                        // of 5632. In the air it matches the unit's speed, so both
                                        // rise together.
                                        if ((flags & 0x2000000) == 0 && (other.flagsB & 0x100) == 0) {
                                            fallSpeed = 5632;
                                        } else {
                                            fallSpeed = other.speed;
                                        }
                                    }
                                    // Damage reaches normal units, and reaches flagsA 0x10000
                                    // units only through heavy moves of abilityTable type 1
                                    // characters or when unitType is 29. Stun is holdFrames + 1 +
                                    // 10 * frameTable[row + 2].
                                    if ((other.flagsA & 0x10000) == 0 || (other.flagsA & 0x10000) != 0
                                            && (animState > 2 && GameScene.abilityTable[GameScene.saveData[15] * 11 + 1] == 1 || other.unitType == 29)) {
                                        other.takeDamage(x, y, damage, animState == 3 || animState == 4, GameScene.selectedItem,
                                                holdFrames + (1 + GameScene.frameTable[72 + 6 * animState + 2] * 10), Unit.defenseOf(other));
                                    }
                                }
                                // The first connection of a swing freezes the game briefly, unless
                                // a block flash happened this frame. 0x100 then bars further hits
                                // until the animation finishes.
                                if ((flags & 0x100) == 0 && (GameScene.stateBits & 0x4000000) == 0 && animState != 8) {
                                    GameScene.setFreeze(true, 1, true);
                                }
                                flags |= 0x100;
                            }
                            if (hit) {
                                int effect;
                                // Effect id 4 marks a block, 0 a light step, and otherwise
                                // animState - 2 (animState 5 gives 3).
                                if (other.actionState == 21) {
                                    effect = 4;
                                } else if (animState <= 2) {
                                    effect = 0;
                                } else {
                                    effect = animState - 2;
                                }
                                GameScene.spawnTrack(other.x + other.hitbox[12], y + camOffsetY + hitbox[13], 4, 1028, effect, other.frame, false);
                            }
                        } else {
                            // The unit's touch wins, and damage comes from the unit's calcDamage
                            // against this sprite's defense.
                            int damage = other.calcDamage(defense);
                            // The hit lands when the sprite is neither guarding nor on idle frame
                            // glyphMap[29], when the guard cannot absorb it (stamina - damage <=
                            // 0), or when both share a frame and the unit lacks flagsA 2.
                            if (((frameCode - 1) - (frameData[0] << 1)) >> 2 != GameScene.glyphMap[29] && (flags & 0x400) == 0 || stamina - damage <= 0
                                    || frame == other.frame && (other.flagsA & 2) == 0) {
                                if ((flags & 0x400) != 0) {
                                    // A broken guard empties stamina.
                                    stamina = 0;
                                    flags &= ~0x400;
                                }
                                // Hit stun gives six frames of hitCount, state 7, and knockback
                                // away from facing: facing 1 is pushed by -4096.
                                hitCount += 6;
                                land();
                                actionState = 7;
                                GameScene.spawnTrack(x, y + camOffsetY, 4, 1027, 0, 0, false);
                                applyDamage(damage, true, GameScene.selectedItem, facing == 1 ? -4096 : 4096, 0);
                            } else {
                                GameScene.stateBits |= 0x4000000;
                                GameScene.flashColor = 16777215;
                                // The guard holds. Stamina pays 1 + 2*damage (damage 3 costs 7),
                                // hitCount -6 makes move() count back up for six frames, and units
                                // without flagsA 2 are pushed into state 22.
                                stamina -= 1 + damage * 2;
                                flags |= 0x420;
                                hitCount -= 6;
                                if ((other.flagsA & 2) == 0) {
                                    other.waitTimer += 6;
                                    other.actionState = 22;
                                }
                                GameScene.spawnTrack(x, y + hitbox[13], 4, 1028, 4, other.frame, false);
                            }
                        }
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Subtracts amount from the stored energy at saveData offset 2, clamped to 0..maxEnergy;
     * negative amounts heal. Returns true only when energy is 0 or less and the fall state was
     * entered.
     */
    public boolean applyDamage(int amount, boolean knockback, int stun, int kickX, int kickY) {
        if (KEY_9 != SplashCanvas.stringTable[9]) {
            return false;
        }
        if (amount != 0) {
            int energy = GameView.readShort(GameScene.saveData, 2) - amount;
            if (energy < 0) {
                energy = 0;
            } else if (energy > maxEnergy) {
                energy = maxEnergy;
            }
            GameView.writeShort(GameScene.saveData, 2, (short) energy);
            GameScene.stateBits |= 2;
            // The hurt sound only plays for real damage and when bit 0 of soundFlag is set.
            if (amount > 0 && (GameScene.soundFlag & 1) != 0) {
                SoundPlayer.play(Sounds.hurt);
            }
        }
        // This check runs even when amount is 0, so a knockback-only call at zero energy also
        // enters state 4.
        if (GameView.readShort(GameScene.saveData, 2) <= 0) {
            // State 4 drives move()'s fall sequence: fallSpeed 2560 for checkLanding, a sideways
            // push opposite facing, and both overlays hidden by clearing 0x8200.
            fallSpeed = 2560;
            xVelocity = facing == 1 ? -5376 : 5376;
            GameScene.stateBits |= 0x10;
            GameScene.resumeIfNeeded();
            timer = 16;
            actionState = 4;
            flags &= ~0x8200;
            return true;
        }
        // Knockback sets 0x80 so that moveTo applies the velocity. 0x40 marks real damage and bars
        // the next touch in attackNearby while it stays set.
        if (knockback) {
            flags |= 0x80;
            if (amount > 0) {
                flags |= 0x40;
            }
            // While running and not swinging, the push follows dirIndex at 4096 (0: y -4096, 2: y
            // +4096, 3: x -4096, 1: x +4096) and the given kick is ignored. A dirIndex outside
            // 0..3 leaves the velocity unchanged.
            if ((flags & 0x4000) != 0 && (flags & 0x20) == 0) {
                if (dirIndex == 0) {
                    yVelocity = -4096;
                } else if (dirIndex == 2) {
                    yVelocity = 4096;
                } else if (dirIndex == 3) {
                    xVelocity = -4096;
                } else if (dirIndex == 1) {
                    xVelocity = 4096;
                }
            } else {
                xVelocity = kickX;
                yVelocity = kickY;
            }
        }
        return false;
    }

    public void interact(Unit target) {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return;
        }
        // flagsA 0x4000000 objects are destroyed. If they have a saveIndex, their bit is first set
        // in the save bit area at offset 72 and saveData[4] is incremented.
        if ((target.flagsA & 0x4000000) != 0) {
            if (target.saveIndex != -1) {
                GameScene.saveData[4]++;
                GameView.setBit(GameScene.saveData, target.saveIndex, 0, 1, 72);
            }
            target.destroy(true, true);
        } else if ((target.flagsA & 0x8000) != 0) {
            // objectTable has five shorts per unit type. Column 3 names a saveData byte that must
            // be non-zero, and column 4 a frame to switch to.
            short key = GameScene.objectTable[target.unitType * 5 + 3];
            short frame = GameScene.objectTable[target.unitType * 5 + 4];
            if (key != -1) {
                // A zero requirement byte stops the sprite through land() and sets pendingLevel
                // 244. A met requirement swaps the object to its frame, only when its current
                // frame index differs from the low byte.
                if (GameScene.saveData[key] == 0) {
                    land();
                    GameScene.pendingLevel = 244;
                } else if (frame != -1 && ((target.frameCode - 1) - (target.frameData[0] << 1)) >> 2 != (frame & 0xff)) {
                    target.setFrame(frame);
                }
            } else if (frame != -1 && ((target.frameCode - 1) - (target.frameData[0] << 1)) >> 2 != (frame & 0xff)) {
                target.setFrame(frame);
            }
        }
    }

    public int collect(Unit target) {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return 0;
        }
        // Records the pickup in the save bit area and applies its effect, then hands the object to
        // the track calls and flyToPlayer. Always returns 0.
        if (target.saveIndex != -1) {
            GameScene.saveData[4]++;
            GameView.setBit(GameScene.saveData, target.saveIndex, 0, 1, 72);
        }
        int slot = 0;
        // Each of the 16 slots is checked first as an item (abilityTable entry 104 + slot*4) and
        // then as a character (abilityTable[slot*11]). The first match ends the loop.
        while (slot < 16) {
            if (GameScene.abilityTable[104 + slot * 4 + 0] == target.unitType) {
                // Unit type 10 gives randomInRange(3, 500) money. Other items raise the count at
                // saveData[47 + slot], up to the cap in column 3 of the item entry.
                if (10 == target.unitType) {
                    GameScene.addMoney(GameView.randomInRange(3, 500));
                } else if (GameScene.saveData[slot + 47] < GameScene.abilityTable[104 + slot * 4 + 3]) {
                    GameScene.saveData[slot + 47]++;
                }
                break;
            }
            if (GameScene.abilityTable[slot * 11 + 0] != target.unitType) {
                slot++;
                continue;
            }
            // A character pickup raises saveData[39 + slot]. If bit slot of saveData[0] is clear,
            // menu mode 11 opens with that slot selected.
            GameScene.saveData[slot + 39]++;
            if ((GameScene.saveData[0] & 1 << slot + 0) == 0) {
                GameScene.queueMusic(0, 0);
                GameScene.unlockItems();
                GameScene.saveData[4]++;
                GameScene.openShop(0);
                GameScene.shopScroll = slot;
                GameScene.shopCursor |= 0;
                GameScene.shopCursor |= slot << 0;
                GameScene.shopCursor |= 0x40000000;
                GameScene.shopFlags |= 0x20;
                GameScene.menuMode = 11;
            }
            break;
        }
        GameScene.releaseTrack(target);
        GameScene.updateVar(2, target.unitType);
        GameScene.markTracks();
        target.flyToPlayer();
        return 0;
    }

    /**
     * Checks the body box against map hits. Returns true only for a wall type other than 1 or 2.
     */
    public boolean checkTerrain() {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return false;
        }
        boolean result = false;
        if (GameView.countHits(x + hitbox[0], y + hitbox[1], x + hitbox[2], y + hitbox[3]) != 0) {
            // A portal index packs a flag in bit 12 and an id in bits 0-11. pendingLevel becomes
            // id + 206 (id 5 gives 211), except while stateBits 0x80 is set, and it is reset to -1
            // when no script exists for it or its event flag is already set.
            if (GameView.portalIndex != -1 && (GameScene.stateBits & 0x80) == 0 && ((GameView.portalIndex & 0xffff) >> 0 & 0x1000) != 0) {
                GameScene.actionTimer = 0;
                GameScene.pendingLevel = ((GameView.portalIndex & 0xffff) >> 0 & 0xfff) + 206;
                if (GameScene.lookupScript(0, GameScene.pendingLevel) == -2 || GameView.getBit(GameScene.saveData, GameScene.pendingLevel - 206, 0, 1, GameScene.eventFlagsOffset)) {
                    GameScene.pendingLevel = -1;
                    result = false;
                }
            }
            // triggerIndex packs a zone in its low 16 bits and a collision record number in its
            // high 16 bits.
            short zone = (short) (GameView.triggerIndex >> 0 & 0xffff);
            if (zone != -1) {
                // When requestMapChange returns false, the position inside the trigger's rectangle
                // is saved as 0..255 fractions for enterLevel.
                if (GameScene.requestMapChange(zone)) {
                    result = false;
                } else {
                    // rec++ skips the header short of the five-short record.
                    int rec = (short) (GameView.triggerIndex >> 16 & 0xffff) * 5;
                    rec++;
                    short x1 = GameView.collisionRects[rec++];
                    short y1 = GameView.collisionRects[rec++];
                    short x2 = GameView.collisionRects[rec++];
                    short y2 = GameView.collisionRects[rec++];
                    int width = x2 - x1;
                    int height = y2 - y1;
                    // A zero-width or zero-height rect uses 1, so the divisions below cannot
                    // divide by zero.
                    if (width == 0) {
                        width = 1;
                    }
                    if (height == 0) {
                        height = 1;
                    }
                    // Fraction = (pixel - x1) * 256 / width, so pixel 130 in 100..140 gives
                    // 30*256/40 = 192. Positions outside the rect are clamped to 0..255.
                    entryFracX = ((x >> 8) - x1 << 8) / width;
                    entryFracY = ((y >> 8) - y1 << 8) / height;
                    if (entryFracY > 255) {
                        entryFracY = 255;
                    }
                    if (entryFracY < 0) {
                        entryFracY = 0;
                    }
                    if (entryFracX > 255) {
                        entryFracX = 255;
                    }
                    if (entryFracX < 0) {
                        entryFracX = 0;
                    }
                }
            }
            if (GameView.wallIndex != -1) {
                switch (GameView.wallIndex) {
                    // Wall type 1 sets stateBits 0x4000 and heals 1 energy on each check. Type 2
                    // sets 0x14000 only when 0x4000 is not already set.
                    case 1:
                        GameScene.stateBits |= 0x4000;
                        applyDamage(-1, false, 0, 0, 0);
                        result = false;
                        break;
                    case 2:
                        if ((GameScene.stateBits & 0x4000) == 0) {
                            GameScene.stateBits |= 0x14000;
                        }
                        result = false;
                        break;
                    default:
                        result = true;
                        break;
                }
            }
        } else {
            // Leaving all hits clears 0x4000, so the next type 2 contact can raise 0x14000 again.
            GameScene.stateBits &= ~0x4000;
            result = false;
        }
        return result;
    }

    /**
     * Returns true and sets 0x20000 when none of input bits 1, 4, 8, 16 or 32 (mask 0x3d) is held;
     * otherwise clears the flag and returns false.
     */
    public boolean checkKeysReleased() {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return false;
        }
        if ((GameView.flags & 0x3d) == 0) {
            flags |= 131072;
            return true;
        }
        flags &= -131073;
        return false;
    }

    /**
     * Keeps bits 0-25 and clears the phase bits 26-31 that updateFlags latches.
     */
    public void clearPhaseBits() {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return;
        }
        flags &= 67108863;
    }

    /**
     * Latches the highest-priority held input as a single phase bit: 1 gives 0x4000000, 4 gives
     * 0x8000000, 8 gives 0x10000000, 16 gives 0x20000000 and 32 gives 0x40000000. Each mask also
     * clears the other bits 26-30 and bit 31.
     */
    public void updateFlags() {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return;
        }
        if ((GameView.flags & 1) != 0) {
            flags |= 67108864;
            flags &= 134217727;
        } else if ((GameView.flags & 4) != 0) {
            flags |= 134217728;
            flags &= 0xbffffff;
        } else if ((GameView.flags & 8) != 0) {
            flags |= 268435456;
            flags &= 335544319;
        } else if ((GameView.flags & 16) != 0) {
            flags |= 536870912;
            flags &= 603979775;
        } else if ((GameView.flags & 32) != 0) {
            flags |= 1073741824;
            flags &= 1140850687;
        } else if ((flags & Integer.MIN_VALUE) != 0) {
            // With nothing held the latch stays, except that a set bit 31 clears bits 26-30.
            flags &= 0x83ffffff;
        }
    }

    /**
     * Doubles the target speeds, zeroes stateTimer and sets running bit 0x4000. Clearing the phase
     * bits means a later double-tap has to start from scratch.
     */
    public void startRunning() {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return;
        }
        targetSpeedY = 2560;
        targetSpeedX = 2560;
        stateTimer = 0;
        actionState = 2;
        flags |= 16384;
        clearPhaseBits();
    }

    /**
     * Alternates camOffsetX by ±1024 (4 pixels), using bit 0x10000 to track the side, so two calls
     * return to the start: 0, then 1024, then 0.
     */
    public void jitter() {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return;
        }
        flags ^= 65536;
        if ((flags & 65536) != 0) {
            camOffsetX += 1024;
        } else {
            camOffsetX -= 1024;
        }
    }

    /**
     * Turns held direction bits into pushX, pushY and camera-lead bits, and returns the move
     * direction, or -1 when none is held. Nothing moves while airborne (0x2000000).
     */
    public int handleInput() {
        if (KEY_12 != SplashCanvas.stringTable[12]) {
            return 0;
        }
        int dir = -1;
        pushX = 0;
        pushY = 0;
        if ((flags & 33554432) == 0) {
            // Bit 4 moves toward negative y at the target speed and bit 8 toward positive y.
            // Vertical moves return the current facing as the direction.
            if ((GameView.flags & 4) != 0) {
                moveFlags &= -5;
                // Vertical lead bits replace the horizontal ones only when no horizontal bit is
                // held. accel resets to 4096 when the lead direction is new.
                if ((GameView.flags & 32) == 0 && (GameView.flags & 16) == 0) {
                    if ((moveFlags & 1) == 0) {
                        accel = 4096;
                    }
                    moveFlags &= -11;
                    moveFlags |= 1;
                }
                dir = this.facing;
                // Pressing against the latched phase bit drops to idle. Pressing the same
                // direction again after a release while stateTimer is still negative starts
                // running; for example, a release at stateTimer 10 sets -3, and a press on the
                // next frame runs.
                if ((flags & 268435456) != 0) {
                    setIdle();
                } else if ((flags & 134217728) != 0 && (flags & 131072) != 0 && stateTimer < 0) {
                    startRunning();
                }
                pushY = -targetSpeedY;
            } else if ((GameView.flags & 8) != 0) {
                moveFlags &= -2;
                if ((GameView.flags & 32) == 0 && (GameView.flags & 16) == 0) {
                    if ((moveFlags & 4) == 0) {
                        accel = 4096;
                    }
                    moveFlags &= -11;
                    moveFlags |= 4;
                }
                dir = this.facing;
                if ((flags & 134217728) != 0) {
                    setIdle();
                } else if ((flags & 268435456) != 0 && (flags & 131072) != 0 && stateTimer < 0) {
                    startRunning();
                }
                pushY = targetSpeedY;
            }
            // Horizontal bits are checked after the vertical ones and override the returned
            // direction and facing. Both axes can push in the same frame.
            if ((GameView.flags & 16) != 0) {
                if ((moveFlags & 8) == 0) {
                    accel = 4096;
                }
                moveFlags |= 8;
                moveFlags &= -3;
                pushX = -targetSpeedX;
                dir = 3;
                this.facing = 3;
                if ((flags & 1073741824) != 0) {
                    setIdle();
                } else if ((flags & 536870912) != 0 && (flags & 131072) != 0 && stateTimer < 0) {
                    startRunning();
                }
            } else if ((GameView.flags & 32) != 0) {
                if ((moveFlags & 2) == 0) {
                    accel = 4096;
                }
                moveFlags |= 2;
                moveFlags &= -9;
                pushX = targetSpeedX;
                dir = 1;
                this.facing = 1;
                if ((flags & 536870912) != 0) {
                    setIdle();
                } else if ((flags & 1073741824) != 0 && (flags & 131072) != 0 && stateTimer < 0) {
                    startRunning();
                }
            }
        }
        return dir;
    }

    /**
     * Returns to walking: actionState 1 and the latch cleared. Speed becomes 1280 with stateTimer
     * 18, or 512 in menuMode 12, where the timer is left alone. Clears running 0x4000 and
     * knockback 0x80.
     */
    public void setIdle() {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return;
        }
        this.actionState = 1;
        clearPhaseBits();
        if (GameScene.menuMode != 12) {
            this.targetSpeedY = 1280;
            this.targetSpeedX = 1280;
            this.stateTimer = 18;
        } else {
            this.targetSpeedY = 512;
            this.targetSpeedX = 512;
        }
        flags &= -16513;
    }

    /**
     * Per-frame update that always returns 0. Flag 2 skips it completely.
     */
    public int move() {
        if (KEY_11 != SplashCanvas.stringTable[11]) {
            return 0;
        }
        if ((flags & 2) != 0) {
            return 0;
        }
        // Outside the fall state, the body box hitbox[4..7] is probed in mode 3. This refreshes
        // the contact bits 0x800000 and 0x40000, which are cleared just before the probe.
        if (this.actionState != 4) {
            int bx1 = this.x + this.hitbox[4];
            int by1 = this.y + this.hitbox[5];
            int bx2 = this.x + this.hitbox[6];
            int by2 = this.y + this.hitbox[7];
            // 0x1000000 is set while the body box lies inside the layer width layerData[4]. When
            // it does not, knockback is cancelled.
            if (bx1 > 0 && bx2 <= GameView.layerData[4] << 8) {
                flags |= 0x1000000;
            } else {
                flags &= ~0x80;
            }
            flags &= ~0x840000;
            attackNearby(bx1, by1, bx2, by2, null, 3);
            // A hitCount at or below zero shows all three sprites, and at exactly zero the jitter
            // offset is reset.
            if (this.hitCount <= 0) {
                this.frontSprite.flags &= ~4;
                this.backSprite.flags &= ~4;
                flags &= ~4;
                if (this.hitCount == 0) {
                    this.camOffsetX = 0;
                }
            }
            // While hitCount is positive, the sprites are hidden in state 8 and toggled every
            // frame otherwise (setHidden(false) flips bit 4), then hitCount counts down. States 7
            // and 8 also shake.
            if (this.hitCount > 0) {
                setHidden(this.actionState == 8);
                this.hitCount--;
                if (this.actionState == 8 || this.actionState == 7) {
                    jitter();
                }
            } else if (this.hitCount < 0) {
                this.hitCount++;
            }
        }
        switch (this.actionState) {
            // Fall state entered from applyDamage. Knockback slides the sprite, checkLanding plays
            // out fallSpeed, and dialog 245 starts on touchdown. Every other animTick spawns a
            // track at the sprite.
            case 4: {
                flags &= ~0x8320;
                GameScene.flashColor = 16711680;
                if ((GameView.animTick & 1) == 0) {
                    GameScene.spawnTrack(this.x + this.hitbox[12], this.y + this.hitbox[13] + this.camOffsetY, 4, 1028, 1, this.frame, false);
                }
                moveTo(0, 0, this.dirIndex, false);
                this.yVelocity = 0;
                if (checkLanding()) {
                    GameScene.startDialog(245);
                }
                short frame = GameScene.glyphMap[44];
                // The fall frame glyphMap[44] is set only once; returning early avoids restarting
                // its animation every frame.
                if (((this.frameCode - 1) - (this.frameData[0] << 1)) >> 2 == frame && this.dirMask == 1 << this.dirIndex) {
                    return 0;
                }
                setFrameBits((byte) (1 << this.dirIndex), (byte) GameScene.glyphMap[0 + this.dirIndex]);
                setFrame(frame);
                return 0;
            }
            case 5:
                // Level-up state entered from addExperience. For timer frames the game stays
                // frozen with a full-screen hit effect. At the end, each kind 1 unit without
                // flagsB 0x40 is launched at speed 4608, delayed 24 frames and dealt 1 damage.
                this.timer--;
                if (this.timer <= 0) {
                    GameScene.setFreeze(false, 0, false);
                    for (int i = 0; i < 12; i++) {
                        Unit other = (Unit) GameScene.gameObjects[1 + i];
                        if (other.kind == 1 && (other.flagsB & 0x40) == 0) {
                            other.speed = 4608;
                            other.flags |= 0x200000;
                            other.waitTimer += 24;
                            this.hitCount = 0;
                            other.takeDamage(this.x, this.y, 1, false, 9, 1, Unit.defenseOf(other));
                        }
                    }
                    this.actionState = 0;
                    return 0;
                }
                for (int i = 0; i < 12; i++) {
                    if (((Unit) GameScene.gameObjects[1 + i]).kind != 1) {}
                }
                GameScene.setFreeze(true, 1, false);
                GameScene.applyHitEffect((GameView.screenWidth >> 1) + GameView.layerData[10] - (GameView.originX + GameScene.centerX) << 8,
                        (GameView.screenHeight >> 1) + GameView.layerData[11] - (GameView.originY + GameScene.centerY) << 8, GameView.screenWidth, GameView.screenHeight,
                        true, true);
                return 0;
            case 6:
                // State 6 waits out timer, then re-arms it to 6.
                this.timer--;
                if (this.timer <= 0) {
                    this.timer = 6;
                    this.actionState = 0;
                }
                return 0;
            case 7: {
                // Hit stun continues knockback and effects on frame glyphMap[31] until hitCount
                // has counted down to 0 above.
                updateEffects();
                if ((flags & 128) != 0) {
                    moveTo(0, 0, this.dirIndex, false);
                }
                short frame = GameScene.glyphMap[31];
                this.targetSpeedY = 1280;
                this.targetSpeedX = 1280;
                flags &= ~0x8200;
                if (((this.frameCode - 1) - (this.frameData[0] << 1)) >> 2 != frame) {
                    setFrame(frame);
                }
                if (this.hitCount == 0) {
                    setIdle();
                    this.actionState = 0;
                    flags &= ~0x840;
                }
                return 0;
            }
            case 8:
                // Recoil state. At hitCount 0 it lands if action is released, or restarts a swing
                // at animState 0 if action is held.
                countHeldFrames();
                flags &= -32769;
                if (this.hitCount == 0) {
                    if ((GameView.flags & 1) == 0) {
                        land();
                    } else {
                        startSwing();
                        this.animState = 0;
                    }
                }
                updateFlags();
                // A side follow-up (6 or 7) chosen during recoil cancels the recoil at once and
                // falls through to the walking code.
                if (!updateMoveState() && (this.animState == 6 || this.animState == 7)) {
                    startSwing();
                    flags |= 1048576;
                    this.hitCount = 0;
                    break;
                }
                // While recoiling, the attack box still follows the front overlay at the current
                // position.
                if (this.hitCount > 0) {
                    int ax1;
                    int ay1;
                    int ax2;
                    int ay2;
                    if ((flags & 512) != 0) {
                        ax1 = this.x + this.frontSprite.hitbox[8];
                        ay1 = this.y + this.frontSprite.hitbox[9];
                        ax2 = this.x + this.frontSprite.hitbox[10];
                        ay2 = this.y + this.frontSprite.hitbox[11];
                    } else {
                        ay2 = 0;
                        ax2 = 0;
                        ay1 = 0;
                        ax1 = 0;
                    }
                    attackNearby(ax1, ay1, ax2, ay2, null, 0);
                    return 0;
                }
                break;
            default:
                break;
        }
        // Stamina refills one per frame for characters with ability bit 64.
        if (this.stamina < 64 && (GameScene.saveData[GameScene.saveData[15] + 64] & 64) != 0) {
            this.stamina++;
        }
        this.dirIndex = this.facing;
        // menuMode 12 and 13 use the simplified walking in the else branch.
        if (GameScene.menuMode != 12 && GameScene.menuMode != 13) {
            // While airborne, the arc is advanced and land() runs on touchdown.
            if ((flags & 33554432) != 0 && checkLanding()) {
                land();
            }
            // The attack behaviour runs when action, guard, swing or bit 31 is active. The walking
            // code below then only follows in the same frame if updateBehavior returns true.
            if (this.actionState != 7 && ((flags & Integer.MIN_VALUE) != 0 || (GameView.flags & 1) != 0 || (flags & 1024) != 0 || (flags & 32) != 0) && !updateBehavior()) {
                checkKeysReleased();
            } else {
                // Walking clears both overlays, the guard, the swing and 0x40.
                flags &= ~0x8660;
                int dir = handleInput();
                updateFlags();
                // Releasing keys mid-countdown (stateTimer 1..17) opens a three-frame double-tap
                // window: -3 counts up to 0, where the latch is cleared and the timer is reset to
                // 18.
                if (checkKeysReleased() && this.stateTimer > 0 && this.stateTimer != 18) {
                    this.stateTimer = -3;
                }
                if (this.stateTimer < 0) {
                    this.stateTimer++;
                }
                if (this.stateTimer == 0) {
                    clearPhaseBits();
                    this.stateTimer = 18;
                }
                // A held action bit suppresses walking for this frame. Otherwise the frame-loaded
                // bit 0x1000 and holdFrames are cleared, so the next press starts a fresh move.
                if (GameView.flags != 1 && (GameView.flags & 1) == 0) {
                    flags &= -4097;
                    this.holdFrames = 0;
                } else {
                    dir = -1;
                }
                // Unit overlap is checked unless a touch (0x800) is pending.
                if ((flags & 2048) == 0) {
                    isBlockedByUnit(this.x + this.hitbox[0], this.y + this.hitbox[1], this.x + this.hitbox[2], this.y + this.hitbox[3]);
                }
                // Knockback motion runs outside swings, and once it ends the touch bit 0x800 is
                // cleared.
                if ((flags & 128) != 0 && (flags & 32) == 0) {
                    moveTo(0, 0, this.dirIndex, false);
                }
                if ((flags & 128) == 0) {
                    flags &= -2049;
                }
                // Standing still shows frame glyphMap[29] when airborne or idle. Idle odd ticks
                // restore stamina and, with ability 32, 1 energy. After running it shows
                // glyphMap[42] instead, which also ends running.
                if (dir == -1) {
                    this.actionState = 0;
                    short frame;
                    if ((flags & 33554432) != 0) {
                        frame = GameScene.glyphMap[29];
                    } else if ((flags & 16384) == 0 && (flags & 128) == 0) {
                        if ((flags & 32) == 0 && (GameView.animTick & 1) != 0) {
                            if (this.stamina < 64) {
                                this.stamina++;
                            }
                            if ((GameScene.saveData[GameScene.saveData[15] + 64] & 32) != 0) {
                                applyDamage(-1, false, 0, 0, 0);
                            }
                        }
                        frame = GameScene.glyphMap[29];
                    } else {
                        if ((flags & 128) == 0) {
                            updateEffects();
                        }
                        frame = GameScene.glyphMap[42];
                        flags &= -16385;
                    }
                    setFrameBits((byte) (1 << this.dirIndex), (byte) GameScene.glyphMap[0 + this.dirIndex]);
                    // Speeds return to walking, and the frame is set only when it changes and no
                    // behaviour frame (0x1000) is loaded.
                    if (((this.frameCode - 1) - (this.frameData[0] << 1)) >> 2 != frame) {
                        this.targetSpeedY = 1280;
                        this.targetSpeedX = 1280;
                        if ((flags & 4096) == 0) {
                            setFrame(frame);
                        }
                    }
                } else {
                    // Walking keeps state 2 if running and otherwise uses 1. moveTo applies the
                    // push unless knockback owns the motion.
                    if (this.actionState != 2) {
                        this.actionState = 1;
                    }
                    if ((flags & 128) == 0) {
                        moveTo(this.pushX, this.pushY, dir, true);
                    }
                }
            }
            int ax1;
            int ay1;
            int ax2;
            int ay2;
            // The attack box comes from the front overlay's hitbox[8..11] at the last painted
            // position. With no overlay shown, the zero box is rejected by attackNearby's x1 != x2
            // test.
            if ((flags & 512) != 0) {
                ax1 = this.prevX + this.frontSprite.hitbox[8];
                ay1 = this.prevY + this.frontSprite.hitbox[9];
                ax2 = this.prevX + this.frontSprite.hitbox[10];
                ay2 = this.prevY + this.frontSprite.hitbox[11];
            } else {
                ay2 = 0;
                ax2 = 0;
                ay1 = 0;
                ax1 = 0;
            }
            attackNearby(ax1, ay1, ax2, ay2, null, 0);
            if (this.actionState != 4) {
                checkTerrain();
            }
        } else {
            // Simplified mode: full stamina, fixed frame glyphMap[297], slow speed 512 and no
            // attacks.
            this.stamina = 64;
            setFrameBits((byte) (1 << this.dirIndex), (byte) GameScene.glyphMap[0 + this.dirIndex]);
            short frame = GameScene.glyphMap[297];
            if (((this.frameCode - 1) - (this.frameData[0] << 1)) >> 2 != frame && (flags & 4096) == 0) {
                setFrame(frame);
            }
            int dir = handleInput();
            this.actionState = 0;
            if (dir != -1) {
                this.targetSpeedY = 512;
                this.targetSpeedX = 512;
                moveTo(this.pushX, this.pushY, dir, true);
                // stateTimer counts steps down to 0. From then on, each step sets stateBits
                // 0x100000 when randomInRange(0, 24) returns 0 and clears it otherwise.
                if (this.stateTimer > 0 && (flags & 32) == 0) {
                    this.stateTimer--;
                }
                if (GameView.randomInRange(0, 24) == 0 && this.stateTimer == 0) {
                    GameScene.stateBits |= 0x100000;
                } else {
                    GameScene.stateBits &= -1048577;
                }
            }
            if (this.actionState != 4) {
                checkTerrain();
            }
        }
        return 0;
    }

    /**
     * Returns true at the first solid unit whose box overlaps inclusively and whose height is
     * within 16384 of this sprite's. A solid unit has solidFlags 2, is active, has drawFlags 1 and
     * is not in state 3. Units in state 21 or 22 do not block moves 6 and 7.
     */
    public boolean isBlockedByUnit(int x1, int y1, int x2, int y2) {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return false;
        }
        boolean blocked = false;
        for (int i = 0; i < 12; i++) {
            Unit other = (Unit) GameScene.gameObjects[1 + i];
            if ((other.solidFlags & 2) != 0 && (other.flags & 0x10) != 0 && other.actionState != 3
                    && (other.actionState != 22 && other.actionState != 21 || animState != 7 && animState != 6)
                    && other.camOffsetY >= camOffsetY - 16384 && other.camOffsetY <= camOffsetY + 16384
                    && other.x + other.hitbox[2] >= x1 && other.y + other.hitbox[3] >= y1 && other.x + other.hitbox[0] <= x2
                    && other.y + other.hitbox[1] <= y2 && (other.drawFlags & 1) != 0) {
                return true;
            }
        }
        return blocked;
    }

    /**
     * Reads row 72 + animState*6 of frameTable. Column 3 holds effect bits, and columns 4 and 5
     * hold a push in pixels.
     */
    public void updateEffects() {
        if (KEY_12 != SplashCanvas.stringTable[12]) {
            return;
        }
        int row = 72 + animState * 6;
        // Spawns an effect at anchor 1 while grounded, either in hit stun (state 7) or during a
        // swing when bit 2 is set, bit 4 is set at the event frame, or bit 8 is set during
        // in-bounds knockback.
        if ((flags & 0x2000000) == 0 && (actionState == 7 || (flags & 0x20) != 0 && (((eventFrame >> 16) & 255) == frameIndex && (GameScene.frameTable[row + 3] & 4) != 0
                || (GameScene.frameTable[row + 3] & 2) != 0 || (GameScene.frameTable[row + 3] & 8) != 0 && (flags & 0x80) != 0 && (flags & 0x1000000) != 0))) {
            // getAnchor packs x in the high 16 bits and a signed y in the low 16 bits.
            int anchorX = getAnchor(1) >> 16;
            short anchorY = (short) getAnchor(1);
            GameScene.spawnEffect(0, anchorX + (x >> 8), anchorY + (y >> 8), 0, 0, 0, 2);
        }
        // The move push applies during a swing without knockback when bit 0x80 is set, bit 0x10 at
        // the event frame, bit 0x40 with a touch (0x800), or bit 0x20 after a hit. Running
        // (0x4000) always pushes.
        if ((flags & 0x80) == 0 && (flags & 0x20) != 0 && ((GameScene.frameTable[row + 3] & 0x80) != 0
                || ((eventFrame >> 16) & 255) == frameIndex && (GameScene.frameTable[row + 3] & 0x10) != 0
                || (flags & 0x800) != 0 && (GameScene.frameTable[row + 3] & 0x40) != 0 || (flags & 0x100) != 0 && (GameScene.frameTable[row + 3] & 0x20) != 0)
                || (flags & 0x4000) != 0) {
            flags &= ~0x800;
            // Pixels become fixed point, and x is mirrored when not facing 1: column 4 = 6 gives
            // 1536, or -1536 when facing 3. applyDamage with amount 0 turns this into knockback,
            // but uses dirIndex instead while running outside a swing.
            xVelocity = GameScene.frameTable[row + 4] << 8;
            yVelocity = GameScene.frameTable[row + 5] << 8;
            if (facing != 1) {
                xVelocity = -xVelocity;
            }
            applyDamage(0, true, -1, xVelocity, yVelocity);
        }
    }

    /**
     * camOffsetY is the height above ground and is negative while airborne. Each call applies
     * gravity 400 to fallSpeed and moves by it, so from 5632 the sprite climbs for 14 calls (5232
     * down to 32) before descending. On touchdown it clamps to 0 and returns true.
     */
    public boolean checkLanding() {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return false;
        }
        // While a hit has landed (0x100), gravity pauses, holding the sprite in the air.
        if ((flags & 0x100) == 0) {
            fallSpeed -= 400;
            // The rise stops once y + camOffsetY would come within 16384 (64 pixels) of the map
            // top.
            if (camOffsetY - fallSpeed - 16384 + y > 0) {
                camOffsetY -= fallSpeed;
            } else {
                camOffsetY = camOffsetY;
            }
        }
        if (camOffsetY >= 0) {
            camOffsetY = 0;
            return true;
        }
        return false;
    }

    /**
     * Tries a step of (dx, dy) in fixed point plus any knockback, clamps it to the map, resolves
     * tile collisions at the four body-box corners, and commits it unless a unit blocks. Returns
     * false only for corner patterns it cannot resolve (6, 9 and 15), and true otherwise, even
     * when a unit blocked the step.
     */
    public boolean moveTo(int dx, int dy, int dir, boolean move) {
        if (KEY_8 != SplashCanvas.stringTable[8]) {
            return false;
        }
        int oldLeft = this.x + this.hitbox[0];
        int oldTop = this.y + this.hitbox[1];
        int oldRight = this.x + this.hitbox[2];
        int oldBottom = this.y + this.hitbox[3];
        // During knockback or the fall, velocity is added to the step and decays by 1536 per call,
        // snapping to ±256 below that. xVelocity 4096 moves by 4096, 2560 and 1024, then stops on
        // the next call. It also stops at once when out of bounds and not touching or guarding.
        if ((flags & 128) != 0 || this.actionState == 4) {
            if (Math.abs(this.yVelocity) <= 256 && Math.abs(this.xVelocity) <= 256
                    || ((flags & 16777216) == 0 && (flags & 2048) == 0 && (flags & 1024) == 0)) {
                this.xVelocity = 0;
                this.yVelocity = 0;
                flags &= ~0x880;
            } else {
                dx += this.xVelocity;
                dy += this.yVelocity;
                if (Math.abs(this.xVelocity) > 1536) {
                    this.xVelocity -= this.xVelocity > 0 ? 1536 : -1536;
                } else if (this.xVelocity != 0) {
                    this.xVelocity = this.xVelocity > 0 ? 256 : -256;
                }
                if (Math.abs(this.yVelocity) > 1536) {
                    this.yVelocity -= this.yVelocity > 0 ? 1536 : -1536;
                } else if (this.yVelocity != 0) {
                    this.yVelocity = this.yVelocity > 0 ? 256 : -256;
                }
            }
        }
        int nx1 = this.x + dx;
        int ny1 = this.y + dy;
        int nx2 = nx1 + this.hitbox[0];
        int ny2 = ny1 + this.hitbox[1];
        int nx3 = nx1 + this.hitbox[2];
        int ny3 = ny1 + this.hitbox[3];
        // Picks the walk animation unless hidden, guarding, falling or in menu 12: airborne
        // glyphMap[33], running 281 (with dust at the event frame), after a release 42, else 30.
        // The frame is only restarted when it or the direction changes, so a held walk keeps
        // animating.
        if ((flags & 4) == 0 && (flags & 1024) == 0 && this.actionState != 4 && GameScene.menuMode != 12) {
            short frame;
            if ((flags & 33554432) != 0) {
                frame = GameScene.glyphMap[33];
            } else if (this.actionState == 2) {
                frame = GameScene.glyphMap[281];
                if (((this.eventFrame >> 16) & 255) == this.frameIndex) {
                    GameScene.spawnEffect(0, this.x >> 8, this.y >> 8, 0, 0, 0, 2);
                }
            } else if ((flags & 131072) != 0 && this.actionState != 2) {
                frame = GameScene.glyphMap[42];
            } else {
                frame = GameScene.glyphMap[30];
            }
            if ((flags & 32) == 0) {
                setFrameBits((byte) (1 << this.dirIndex), (byte) GameScene.glyphMap[0 + this.dirIndex]);
                if (((this.frameCode - 1) - (this.frameData[0] << 1)) >> 2 != frame || this.dirMask != 1 << dir) {
                    this.dirIndex = dir;
                    setFrameBits((byte) (1 << this.dirIndex), (byte) GameScene.glyphMap[0 + this.dirIndex]);
                    setFrame(frame);
                }
            }
        }
        this.pushX = dx;
        this.pushY = dy;
        int mapCols = GameView.layerData[1];
        int mapRows = GameView.layerData[2];
        int tileW = GameView.layerData[6];
        int tileH = GameView.layerData[7];
        int minX = 0;
        int minY = 0;
        // Map bounds in fixed point: 20 columns of 16-pixel tiles give maxX = 320 << 8 = 81920. A
        // box edge at 82000 is shifted back by 81 to 81919, inside the last tile.
        int maxX = mapCols * tileW << 8;
        int maxY = mapRows * tileH << 8;
        if (nx2 < minX) {
            int shift = nx2 - minX;
            nx1 -= shift;
            nx2 -= shift;
            nx3 -= shift;
        } else if (nx3 >= maxX) {
            int shift2 = (nx3 - maxX) + 1;
            nx1 -= shift2;
            nx2 -= shift2;
            nx3 -= shift2;
        }
        if (ny2 < minY) {
            int shift3 = ny2 - minY;
            ny1 -= shift3;
            ny2 -= shift3;
            ny3 -= shift3;
        } else if (ny3 >= maxY) {
            int shift4 = (ny3 - maxY) + 1;
            ny1 -= shift4;
            ny2 -= shift4;
            ny3 -= shift4;
        }
        // Tile coordinates of the box corners. walkGrid values with low bits 1 or 2 are solid, and
        // bound collects them as 1 top-left, 2 top-right, 4 bottom-left and 8 bottom-right.
        int cx1 = (nx2 >> 8) / tileW;
        int cy1 = (ny2 >> 8) / tileH;
        int cx2 = (nx3 >> 8) / tileW;
        int cy2 = (ny3 >> 8) / tileH;
        int bound = 0;
        int t1 = GameView.walkGrid[(cy1 * mapCols) + cx1] & 3;
        if (t1 == 1 || t1 == 2) {
            bound |= 1;
        }
        int t2 = GameView.walkGrid[(cy1 * mapCols) + cx2] & 3;
        if (t2 == 1 || t2 == 2) {
            bound |= 2;
        }
        int t3 = GameView.walkGrid[(cy2 * mapCols) + cx1] & 3;
        if (t3 == 1 || t3 == 2) {
            bound |= 4;
        }
        int t4 = GameView.walkGrid[(cy2 * mapCols) + cx2] & 3;
        if (t4 == 1 || t4 == 2) {
            bound |= 8;
        }
        int dy2 = 0;
        int dx2 = 0;
        // maxSpeed is the sideways nudge used to slide round a single solid corner: 1024 normally
        // and 512 in menu 12.
        int maxSpeed = GameScene.menuMode != 12 ? 1024 : 512;
        if (bound != 0) {
            // With one solid corner, if the box already overlapped that tile column before the
            // step, the contact came vertically and the box is pushed out vertically, with a
            // sideways nudge when it overlaps the tile by 12 pixels or less. Otherwise it is
            // pushed out sideways, with a vertical nudge under the same rule.
            if (bound == 8) {
                int edgeX = cx2 * tileW << 8;
                if (oldRight > edgeX) {
                    int edgeDist = nx3 - edgeX;
                    dy2 = ny3 - (((cy2 * tileH) - 1) << 8);
                    if (edgeDist >> 8 <= 12) {
                        dx2 = maxSpeed;
                    }
                } else {
                    int edgeDist = ny3 - (cy2 * tileH << 8);
                    dx2 = nx3 - (((cx2 * tileW) - 1) << 8);
                    if (edgeDist >> 8 <= 12) {
                        dy2 = maxSpeed;
                    }
                }
            } else if (bound == 4) {
                int edgeX = (((cx1 * tileW) + tileW) - 1) << 8;
                if (oldLeft < edgeX) {
                    int edgeDist = edgeX - nx2;
                    dy2 = ny3 - (((cy2 * tileH) - 1) << 8);
                    if (edgeDist >> 8 <= 12) {
                        dx2 = -maxSpeed;
                    }
                } else {
                    int edgeDist = ny2 - (cy2 * tileH << 8);
                    dx2 = nx2 - ((cx1 * tileW) + tileW << 8);
                    if (edgeDist >> 8 <= 12) {
                        dy2 = maxSpeed;
                    }
                }
            } else if (bound == 2) {
                int edgeX = cx2 * tileW << 8;
                if (oldRight > edgeX) {
                    int edgeDist = nx3 - edgeX;
                    dy2 = ny2 - ((cy1 * tileH) + tileH << 8);
                    if (edgeDist >> 8 <= 12) {
                        dx2 = maxSpeed;
                    }
                } else {
                    int edgeDist = ((((cy1 * tileH) + tileH) - 1) << 8) - ny3;
                    dx2 = nx3 - (((cx2 * tileW) - 1) << 8);
                    if (edgeDist >> 8 <= 12) {
                        dy2 = -maxSpeed;
                    }
                }
            } else if (bound == 1) {
                int edgeX = (((cx1 * tileW) + tileW) - 1) << 8;
                if (oldLeft < edgeX) {
                    int edgeDist = edgeX - nx2;
                    dy2 = ny2 - ((cy1 * tileH) + tileH << 8);
                    if (edgeDist >> 8 <= 12) {
                        dx2 = -maxSpeed;
                    }
                } else {
                    int edgeDist = ((((cy1 * tileH) + tileH) - 1) << 8) - ny2;
                    dx2 = nx2 - ((cx1 * tileW) + tileW << 8);
                    if (edgeDist >> 8 <= 12) {
                        dy2 = -maxSpeed;
                    }
                }
            } else if (bound == 12) {
                // Two solid corners on one side push the box out along one axis, and three corners
                // push along both. Bound 12 with tileH 16 and the bottom edge in row 10 moves the
                // edge to pixel 159, just above that row.
                dy2 = ny3 - (((cy2 * tileH) - 1) << 8);
            } else if (bound == 10) {
                dx2 = nx3 - (((cx2 * tileW) - 1) << 8);
            } else if (bound == 5) {
                dx2 = nx2 - ((cx1 * tileW) + tileW << 8);
            } else if (bound == 3) {
                dy2 = ny2 - ((cy1 * tileH) + tileH << 8);
            } else if (bound == 11) {
                dy2 = ny2 - ((cy1 * tileH) + tileH << 8);
                dx2 = nx3 - (((cx2 * tileW) - 1) << 8);
            } else if (bound == 14) {
                dy2 = ny3 - (((cy2 * tileH) - 1) << 8);
                dx2 = nx3 - (((cx2 * tileW) - 1) << 8);
            } else if (bound == 13) {
                dy2 = ny3 - (((cy2 * tileH) - 1) << 8);
                dx2 = nx2 - ((cx1 * tileW) + tileW << 8);
            } else if (bound == 7) {
                dy2 = ny2 - ((cy1 * tileH) + tileH << 8);
                dx2 = nx2 - ((cx1 * tileW) + tileW << 8);
            } else {
                return false;
            }
        }
        int ny12 = ny1 - dy2;
        int ny22 = ny2 - dy2;
        int ny32 = ny3 - dy2;
        int nx12 = nx1 - dx2;
        int nx22 = nx2 - dx2;
        int nx32 = nx3 - dx2;
        // The corrected step is committed only when no solid unit overlaps the new body box.
        if (!isBlockedByUnit(nx12 + this.hitbox[0], ny12 + this.hitbox[1], nx12 + this.hitbox[2], ny12 + this.hitbox[3])) {
            this.x = nx12;
            this.y = ny12;
        }
        // Each ordinary walking step counts stateTimer down, so 18 steps from rest switch to
        // running.
        if ((flags & 128) == 0 && this.actionState != 4 && GameScene.menuMode != 12) {
            this.stateTimer--;
            if (this.stateTimer <= 0) {
                startRunning();
            }
        }
        return true;
    }

    /**
     * Points the camera lead toward facing and resets accel to 4096.
     */
    public void leadCamera() {
        if (KEY_12 != SplashCanvas.stringTable[12]) {
            return;
        }
        if (this.facing == 1) {
            moveFlags |= 2;
            moveFlags &= -9;
        } else {
            moveFlags |= 8;
            moveFlags &= -3;
        }
        accel = 4096;
    }

    /**
     * Eases the view toward the sprite plus the lead. While moveFlags is 0, only updateTracks
     * runs.
     */
    public void updateCamera() {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return;
        }
        int camX;
        int camY;
        if (GameScene.menuMode == 12 || GameScene.menuMode == 13) {
            camX = x;
            camY = y;
        } else {
            // In play the view aims at x + xOffset and 16 pixels above y, following the airborne
            // height.
            camX = x + xOffset;
            camY = (y - 4096) + camOffsetY;
        }
        accel = accel >= 6144 ? 6144 : accel;
        if (moveFlags != 0) {
            if (targetX != camX) {
                // Halves the gap on each call and snaps within 512 (2 pixels): targetX 10000
                // moving toward 12000 goes 11000, 11500, 11750 and so on.
                targetX -= (targetX - camX) >> 1;
                if (Math.abs(targetX - camX) <= 512) {
                    targetX = camX;
                }
                if (GameScene.menuMode == 12 || GameScene.menuMode == 13) {
                    GameView.setLayerPosition(0, x >> 8, y >> 8, false, true);
                } else {
                    GameView.setLayerPosition(0, targetX >> 8, camY >> 8, false, true);
                }
            } else {
                GameView.setLayerPosition(0, camX >> 8, camY >> 8, false, true);
            }
            // The lead grows by accel toward the held side up to ±8192 and otherwise shrinks
            // toward 0. accel then decays by 256 to a floor of 512, so the lead moves fast at
            // first and slower later.
            if ((moveFlags & 8) != 0) {
                xOffset -= accel;
                if (xOffset < -8192) {
                    xOffset = -8192;
                }
            } else if ((moveFlags & 2) != 0) {
                xOffset += accel;
                if (xOffset > 8192) {
                    xOffset = 8192;
                }
            } else if (xOffset > 0) {
                if (xOffset - accel > 0) {
                    xOffset -= accel;
                } else {
                    xOffset = 0;
                }
            } else if (xOffset < 0) {
                if (xOffset + accel < 0) {
                    xOffset += accel;
                } else {
                    xOffset = 0;
                }
            }
            accel -= 256;
            if (accel < 512) {
                accel = 512;
            }
        }
        GameScene.updateTracks();
    }

    /**
     * Position bookkeeping runs only in play mode. prevX and prevY record the painted position
     * that the next move() uses for the attack box, and screenX and screenY hold the overlay
     * anchor derived from camOffset and hitbox[12..13].
     */
    public void paint(Graphics g) {
        if (KEY_10 != SplashCanvas.stringTable[10]) {
            return;
        }
        if (GameScene.menuMode != 12 && GameScene.menuMode != 13) {
            if ((flags & 1) != 0) {
                int ix = GameScene.shakeX + GameView.originX + (drawX >> 8) - 24;
                int iy = GameScene.shakeY + GameView.originY + (drawY >> 8) - 5;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The image sits 24 pixels left of and
                // 5 pixels above drawX/drawY, plus shake.
                g.drawImage(GameScene.sprites[0].images[0], ix, iy, 20);
            }
            prevX = x;
            prevY = y;
            screenX = (GameScene.centerX << 8) + GameView.getLayerFixedX(0, camOffsetX + x + hitbox[12]);
            screenY = (GameScene.centerY << 8) + GameView.getLayerFixedY(0, camOffsetY + y + hitbox[13]);
        }
        // The body is painted first, so the overlays drawn by paintEffects appear over it.
        super.paint(g);
        if (GameScene.menuMode != 12 && GameScene.menuMode != 13) {
            paintEffects(g);
        }
    }

    /**
     * Draws each shown overlay at the shared screen anchor plus shake. Dirty state is reset only
     * when neither flag bit 2 nor bit 4 is set.
     */
    public void paintEffects(Graphics g) {
        if (KEY_9 != SplashCanvas.stringTable[9]) {
            return;
        }
        if ((flags & 512) != 0) {
            this.frontSprite.draw(g, GameScene.shakeX + (screenX >> 8), GameScene.shakeY + (screenY >> 8));
            if ((flags & 2) == 0 && (flags & 4) == 0) {
                this.frontSprite.resetDirty();
            }
        }
        if ((flags & 32768) != 0) {
            this.backSprite.draw(g, GameScene.shakeX + (screenX >> 8), GameScene.shakeY + (screenY >> 8));
            if ((flags & 2) == 0 && (flags & 4) == 0) {
                this.backSprite.resetDirty();
            }
        }
    }

    /**
     * true forces bit 4 on the body and both overlays, and false flips it on all three, so
     * repeated false calls make the sprite blink. The three bits stay in step only while they
     * start out equal.
     */
    public void setHidden(boolean hidden) {
        if (KEY_13 != SplashCanvas.stringTable[13]) {
            return;
        }
        if (hidden) {
            this.frontSprite.flags |= 4;
            this.backSprite.flags |= 4;
            flags |= 4;
            return;
        }
        flags ^= 4;
        this.frontSprite.flags ^= 4;
        this.backSprite.flags ^= 4;
    }
}
