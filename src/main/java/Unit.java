/*
 * Runs one scene object or enemy through its whole life: loading from tables, a per-frame state
 * machine, taking damage, defeat, removal and drawing. loadStats fills the fields from GameScene
 * rows picked by unitType: 13 columns in unitTable, 4 in unitStats, 5 in objectTable and 2 in
 * objectFlags. update runs once a frame and branches on actionState, calling moveToward, moveStep
 * and stepToward to move, tryEnterChase and shoot to attack, and onDefeated and destroy to finish.
 * Positions and speeds are fixed point with 8 fractional bits, so x >> 8 is a pixel. Units mark
 * their grid cell on walk layer 0 and share status through GameScene.stateBits, statusValues and
 * saveData. Every method first compares guard18 or guard19 with a SplashCanvas.stringTable entry
 * and, on a mismatch, returns at once with 0, false or no effect.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Bits of flags as this class uses them: update and paint do nothing unless 0x10 is set, and
 * stopMoving clears it. 0x40 is set once the player has been sensed and is kept until loadStats or
 * startAction rewrites flags. 0x20 marks a knockback slide, 0x40000 defeat, and 0x200000 and
 * 0x400000 the two airborne phases. 0x200 and 0x800000 mean a target was in reach this frame.
 */
public class Unit extends Sprite {

    // Integrity values compared with SplashCanvas.stringTable before each call.
    public static int guard18 = 38604;

    /**
     * Checked against stringTable entry 19 in the same way; each method tests either this field or
     * guard18.
     */
    public static int guard19 = 61013;
    /**
     * Row used for GameScene.frameTable (two entries per row) and GameScene.soundIds; loadStats
     * copies it from column 0 of the object or unit table.
     */
    public int imageIndex;
    /**
     * Row number into unitTable, unitStats, objectTable and objectFlags; each table has its own
     * row width, so the column offset is unitType times that width.
     */
    public int unitType;
    /**
     * A value of -1 means no track slot: loadStats then sets flags bit 0x400 and trackIndex -1,
     * and destroy, onDefeated and update skip their track writes.
     */
    public int saveIndex;
    /**
     * Offset into GameScene.glyphMap; refreshAnim adds an animation slot (0 to 7) to it, and a
     * slot holding -1 means the unit has no such animation.
     */
    public int animBase;
    /**
     * Offset into glyphMap for the frame bits of each direction 0 to 3; it is 0 for kind 3
     * objects.
     */
    public int dirBase;
    /**
     * Values follow directionTo and the dirMask bits in update: 0 moves toward smaller y, 1 toward
     * larger x, 2 toward larger y, 3 toward smaller x.
     */
    public int direction; // 方向
    /**
     * Behaviour bits from unitStats column 3 for units or objectFlags column 0 for objects;
     * loadStats and startAction reset them.
     */
    public int flagsA;
    /**
     * Second behaviour bit set, from unitStats column 2 or objectFlags column 1; bits 0x40 and 1
     * make the unit target other units instead of the player.
     */
    public int flagsB;
    /**
     * Tick count at which states 13 and 18 end; state 20 sets it to 48 or 6.
     */
    public int timeoutLimit;
    /**
     * Frames left in the push (12) and re-align (19) slides, or walking legs left before a grid
     * unit goes idle in state 2.
     */
    public int counter;
    /**
     * For kind 1 it is 15 times unitTable column 9; for kind 2 it is -1, which makes takeDamage
     * return false with no effect.
     */
    public int maxHealth;
    /**
     * Frame count for states 13 and 18, compared with timeoutLimit; takeDamage also passes it as
     * the first argument of spawnEffect.
     */
    public int tick;
    /**
     * Frames before an attack is allowed, set to 16 times unitTable column 10; for example a
     * column value of 3 gives 48. Only the idle state 1 counts it down.
     */
    public int cooldown;
    /**
     * Fixed-point horizontal speed; moveStep clamps it to plus or minus 5376 (21 pixels) and slows
     * it toward zero.
     */
    public int velX;
    public int velY;
    /**
     * Last step actually applied, written by moveStep and by stepToward.
     */
    public int stepX;
    public int stepY;
    /**
     * Bit d set means the neighbour cell in direction d is not walkable, as returned by
     * getWalkNeighborMask for the current position.
     */
    public int blockedMask;
    /**
     * Fixed-point distance left in the current one-cell walking leg; moveToward starts it at one
     * cell height and update subtracts targetSpeedX each frame.
     */
    public int moveBudget;
    /**
     * Draw-order value taken from the layer row of y; state 10 forces 1028.
     */
    public int depth;
    /**
     * Vertical speed used by applyGravity; it drops by 128 or 256 each call and is added to by
     * onDefeated.
     */
    public int speed;
    /**
     * Positive values are a stun that counts down with jitter, capped at 24 (or 2 with flagsB
     * 0x400); negative values count up to zero.
     */
    public int waitTimer;
    /**
     * glyphMap offset, minus 9, of the weapon frame chosen by refreshAnim; -1 stops the weapon
     * being set or drawn.
     */
    public int animId;
    /**
     * Child sprite drawn over the unit when unitTable column 12 is not -1; release sets it to
     * null.
     */
    public Sprite weaponSprite = new Sprite();

    /**
     * Reads column 0 of the unit's unitStats row.
     */
    public static int defenseOf(Unit unit) {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return 0;
        }
        return GameScene.unitStats[unit.unitType * 4 + 0];
    }

    /**
     * id is the slot number passed to GameScene.setupObject and stored in statusValues[0] when
     * this unit owns the status bar.
     */
    public Unit(int id) {
        this.id = id;
    }

    /**
     * Deactivates the unit before the base release; weaponSprite is then set to null, so a second
     * call does not release it again.
     */
    public void release() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        stopMoving();
        super.release();
        if (weaponSprite != null) {
            weaponSprite.release();
            weaponSprite = null;
        }
    }

    /**
     * Clears the tint on the unit and its weapon so both objects can be reused; with dropData the
     * frame data is dropped too and must be loaded again before the next draw.
     */
    public void unload(boolean dropData) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        stopMoving();
        setTint(0);
        if (dropData) {
            frameData = null;
        }
        if (weaponSprite != null) {
            weaponSprite.setTint(0);
            if (dropData) {
                weaponSprite.frameData = null;
            }
        }
    }

    /**
     * Besides the base reset, clears kind and both behaviour bit sets, so update and loadStats see
     * a blank object.
     */
    public void reset() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        super.reset();
        kind = 0;
        flagsA = 0;
        flagsB = 0;
    }

    /**
     * stats holds x, y, kind, unitType and saveIndex in that order, the same layout moveTo writes
     * into GameScene.tmpState. Kind 3 reads the object tables; kinds 1 and 2 read the unit tables.
     * For example, unitType 5 uses unitTable entries 65 to 77.
     */
    public void loadStats(int[] stats) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        x = stats[0];
        y = stats[1];
        kind = (byte) stats[2];
        unitType = stats[3];
        saveIndex = stats[4];
        // 17 sets bit 0x10, without which update and paint do nothing, and bit 1, which states 13
        // and 18 toggle each frame; all other flag bits, including the sensed bit 0x40, are
        // cleared.
        flags = 17;
        if (saveIndex == -1) {
            flags |= 0x400;
            trackIndex = -1;
        }
        flagsA = 0;
        flagsB = 0;
        if (kind == 3) {
            imageIndex = GameScene.objectTable[unitType * 5 + 0];
            flagsA = GameScene.objectFlags[unitType * 2 + 0];
            flagsB = GameScene.objectFlags[unitType * 2 + 1];
            // -64 clears the low six draw bits before the table value is merged in; several
            // methods use the same mask to drop them.
            drawFlags = (drawFlags & -64) | GameScene.objectTable[unitType * 5 + 2];
            dirBase = 0;
        } else if (kind == 1 || kind == 2) {
            imageIndex = GameScene.unitTable[unitType * 13 + 0];
            cooldown = 16 * GameScene.unitTable[unitType * 13 + 10];
            // animBase is nine entries past column 1, the same +9 shift applied to frame ids
            // elsewhere in glyphMap lookups.
            animBase = GameScene.unitTable[unitType * 13 + 1] + 9;
            flagsA = GameScene.unitStats[unitType * 4 + 3];
            flagsB = GameScene.unitStats[unitType * 4 + 2];
            drawFlags = (drawFlags & -64) | GameScene.unitTable[unitType * 13 + 11];
            // Units with a weapon column load the weapon's frame data from the resource held in
            // soundIds[2].
            if (GameScene.unitTable[unitType * 13 + 12] != -1) {
                weaponSprite.frameData = (byte[]) GameView.getResource(GameScene.soundIds[2]);
                weaponSprite.setTint(0xffff0000);
            }
            if (kind == 2) {
                maxHealth = -1;
            } else {
                maxHealth = 15 * GameScene.unitTable[unitType * 13 + 9];
            }
            // Kind 3 objects are not assigned maxHealth here, so health takes the value left in
            // maxHealth from any earlier use of this object.
            flags &= ~4;
        }
        health = maxHealth;
        // Both facing fields start at direction 2, toward larger y.
        direction = 2;
        dirIndex = 2;
    }

    /**
     * Clearing bit 0x10 (-17 is ~16) is what takes the unit out of update and paint; it also
     * returns to state 0 and drops the low draw bits.
     */
    public void stopMoving() {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        flags &= -17;
        actionState = 0;
        drawFlags &= -64;
    }

    /**
     * Gives up the track slot unless the unit has none, may leave a drop, then either turns into a
     * state 8 effect or deactivates.
     */
    public void destroy(boolean withEffect, boolean drop) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        if ((flags & 0x400) == 0) {
            GameScene.releaseTrack(this);
        }
        // Drops only when drop is requested, no drop is already pending (stateBits 0x800000,
        // cleared when a state 10 flyer reaches the player), the kind is 1 or 3, flagsA bit 2 is
        // clear and unitType is not 36.
        if (drop && (GameScene.stateBits & 0x800000) == 0 && (kind == 1 || kind == 3) && (flagsA & 2) == 0 && unitType != 36) {
            dropItem();
        }
        if (withEffect) {
            // startAction with 7 takes its non-4 branch, so the unit becomes state 8 with frame
            // 116 and update destroys it once solidFlags bit 0 is set.
            startAction(7, x, y, -1, 0, 0);
        } else {
            stopMoving();
        }
    }

    /**
     * A kind 1 unit that has not yet dropped (flags 0x80000) uses its weapon column as the track
     * id. When the save byte for that id is already nonzero, the drop falls back to -1 on every
     * third animTick; otherwise 0x80000 is set, which also stops paint drawing the weapon.
     */
    public void dropItem() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        short trackId = -1;
        if (kind == 1 && (flags & 0x80000) == 0) {
            trackId = GameScene.unitTable[unitType * 13 + 12];
        }
        if (trackId != -1) {
            if (GameScene.saveData[39 + trackId] != 0 && (GameView.animTick % 3) == 0) {
                trackId = -1;
            } else {
                flags |= 0x80000;
            }
        } else {
            trackId = -1;
        }
        // Spawns the type 3 track at the unit and marks a drop as pending in stateBits, which
        // blocks further drops until the flyer clears it.
        GameScene.spawnTrack(x, y, 3, -1, trackId, -1, false);
        GameScene.stateBits |= 0x800000;
    }

    /**
     * Chooses the next behaviour after a state ends. It resets timer and state and clears the
     * knockback bit 0x20, then sets an object frame or picks idle, walk, re-align or defeat for a
     * unit. It also refreshes the walk cell and the cached draw position.
     */
    public void pickNewTarget() {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        timer = 0;
        actionState = 0;
        flags &= -33;
        if (kind == 3) {
            short frameId = GameScene.objectTable[unitType * 5 + 1];
            if (frameId != -1) {
                flags &= ~4;
                setFrame(GameScene.glyphMap[frameId + 9]);
            }
        } else if (kind == 1 || kind == 2) {
            // A defeated unit (0x40000) goes straight to onDefeated instead of choosing a state.
            if ((flags & 0x40000) == 0) {
                if ((flagsA & 4) != 0) {
                    // Grid units (flagsA 4) choose only when exactly on a cell snap point;
                    // otherwise they slide back to it first.
                    if (x == GameView.snapLayerX(0, x) && y == GameView.snapLayerY(0, y)) {
                        // Bit 0x8000 is set by the idle state when its timer ends with no target
                        // in reach, so an idle period is followed by a walk.
                        if ((flags & 0x8000) == 0) {
                            actionState = 1;
                            timer = GameView.randomInRange(cooldown, cooldown + 16);
                            counter = GameView.randomInRange(2, 6);
                        } else {
                            actionState = 2;
                            // Walking speed is one less than unitTable column 7, in pixels, for
                            // the first leg; a unit that has sensed the player (0x40) gets 1024 (4
                            // pixels) more.
                            targetSpeedY = GameScene.unitTable[unitType * 13 + 7] - 1 << 8;
                            targetSpeedX = targetSpeedY;
                            if ((flags & 0x40) != 0) {
                                targetSpeedX += 1024;
                                targetSpeedY += 1024;
                            }
                            int roll = RandomSource.random.nextInt() & 0xff;
                            // roll % 4 * 4 picks one of four 4-entry rows of dirOrders as the
                            // direction preference for this leg.
                            moveToward(roll % 4 * 4, roll, direction);
                            flags &= -32769;
                        }
                    } else {
                        actionState = 19;
                        // Quarter of the offset from the snap point, removed over 4 frames by
                        // state 19; an offset of 1280 gives 320 a frame, and update then snaps
                        // exactly.
                        targetSpeedX = (x - GameView.snapLayerX(0, x)) >> 2;
                        targetSpeedY = (y - GameView.snapLayerY(0, y)) >> 2;
                        counter = 4;
                    }
                } else {
                    actionState = 1;
                    // Idle time is a random value from cooldown upward, and counter sets how many
                    // walking legs follow before the next idle.
                    timer = GameView.randomInRange(cooldown, cooldown + 16);
                    counter = GameView.randomInRange(2, 6);
                }
                refreshAnim();
            } else {
                onDefeated();
            }
        }
        // Units with draw bit 0x10 mark their cell as occupied (1) on walk layer 0; onDefeated
        // writes 0 back.
        if ((drawFlags & 0x10) != 0 && (flags & 0x40000) == 0) {
            GameView.setWalkCell(0, GameView.snapLayerX(0, x), GameView.snapLayerY(0, y), (byte) 1);
        }
        drawX = GameView.getLayerFixedX(0, x);
        drawY = GameView.getLayerFixedY(0, y);
    }

    /**
     * Turns this object into a short effect at the given position. Action 4 becomes state 7 with a
     * glyphMap frame; any other action becomes state 8 with frame 116. The pose is mirrored (bits
     * 8 and 2) when the player faces direction 3. A depthValue of -1 derives depth from the row.
     */
    public void startAction(int action, int posX, int posY, int depthValue, int frameOffset, int extra) {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        int drawBits = 0;
        imageIndex = -1;
        x = posX;
        y = posY;
        int savedExtra = extra;
        int spare = 0;
        int alpha = -1;
        flags = 17;
        waitTimer = 0;
        flagsA = 0;
        flagsB = 0;
        short frameId;
        int pose;
        if (action == 4) {
            actionState = 7;
            imageIndex = 3;
            frameId = GameScene.glyphMap[36 + frameOffset + 9];
            pose = GameScene.player.facing == 3 ? 2 : 0;
        } else {
            actionState = 8;
            imageIndex = 3;
            frameId = 116;
            pose = GameScene.player.facing == 3 ? 2 : 0;
        }
        // Binds the object slot to the resource loaded for imageIndex 3 before any frame is set
        // from it.
        GameScene.setupObject(action, id, GameScene.soundIds[imageIndex]);
        drawX = GameView.getLayerFixedX(0, x);
        drawY = GameView.getLayerFixedY(0, y);
        drawFlags = (drawFlags & -64) | drawBits;
        setTint(0xffff0000);
        if ((flags & 0x1000) != 0) {
            refreshAnim();
        } else {
            flags &= ~4;
            if (pose == 0) {
                setFrameBits((byte) 0, (byte) pose);
            } else {
                setFrameBits((byte) 8, (byte) pose);
            }
            setFrame(frameId);
            if (alpha != -1) {
                setFrameIndex(alpha);
                flags |= 4;
            }
        }
        if (depthValue == -1) {
            depth = updateDepth();
        } else {
            depth = depthValue;
        }
    }

    /**
     * Reinitialises this unit in place as a new kind and type, through the same tmpState layout
     * loadStats reads. With reload it first loads the resource pair from frameTable. It then binds
     * the slot and picks a starting state, and returns true whenever the guard passes.
     */
    public boolean moveTo(int posX, int posY, int newKind, int type, int target, boolean reload) {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return false;
        }
        waitTimer = 0;
        GameScene.tmpState[0] = posX;
        GameScene.tmpState[1] = posY;
        GameScene.tmpState[2] = newKind;
        GameScene.tmpState[3] = type;
        GameScene.tmpState[4] = target;
        loadStats(GameScene.tmpState);
        short resourceSecond;
        if (kind != 1 && kind != 2) {
            int frameBase = 64;
            resourceSecond = GameScene.frameTable[imageIndex * 2 + 1];
        } else {
            int frameBase = 0;
            resourceSecond = GameScene.frameTable[imageIndex * 2 + 1];
        }
        if (reload) {
            short resourceFirst = GameScene.frameTable[imageIndex * 2 + 0];
            // Stores the loaded resource in soundIds so setupObject and later loads of the same
            // imageIndex find it.
            GameScene.soundIds[imageIndex] = GameView.loadResource(resourceFirst, resourceSecond, 3);
        }
        GameScene.setupObject(kind, id, GameScene.soundIds[imageIndex]);
        pickNewTarget();
        return true;
    }

    /**
     * Puts a unit into defeat state 20. It marks its track, frees its walk cell and throws it
     * horizontally at 5376 in the player's facing direction (facing 1 gives plus). It also clears
     * the status bar value when this unit was the one shown, and sets bit 0x40000 so pickNewTarget
     * and update treat it as defeated.
     */
    public void onDefeated() {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        if ((flags & 0x400) == 0) {
            GameScene.trackFlags[trackIndex] |= 0x10;
        }
        if ((drawFlags & 0x10) != 0) {
            GameView.setWalkCell(0, GameView.snapLayerX(0, x), GameView.snapLayerY(0, y), (byte) 0);
        }
        speed += 2560;
        drawFlags &= -64;
        velX = GameScene.player.facing == 1 ? 5376 : -5376;
        if (maxHealth >= GameScene.statusValues[3]) {
            GameScene.statusValues[3] = 0;
        }
        flags |= 262144;
        counter = 0;
        GameScene.stateBits |= 0x4000000;
        actionState = 20;
        refreshAnim();
    }

    /**
     * Applies a hit and returns true, or false when maxHealth is -1. It spawns an effect at the
     * hitbox centre, 32 pixels (8192) above the unit, and subtracts damage unless save byte 27 is
     * 199 or flagsA 0x800000 is set. Health is clamped to 0 to maxHealth, the status bar is
     * updated, and the unit is defeated, pushed or knocked back.
     */
    public boolean takeDamage(int hitX, int hitY, int damage, boolean knockback, int effectType, int hitWidth, int hitHeight) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return false;
        }
        int roll = RandomSource.random.nextInt() & 0xff;
        if (maxHealth == -1) {
            return false;
        }
        int centerX = (hitbox[0] + hitbox[2]) >> 1;
        int centerY = (hitbox[1] + hitbox[3]) >> 1;
        GameScene.spawnEffect(tick, (x + centerX + camOffsetX) >> 8, (y + centerY + camOffsetY - 8192) >> 8, effectType, sizeW >> 2, sizeH >> 2, 0);
        if ((GameScene.saveData[27] & 255) != 199 && (flagsA & 0x800000) == 0) {
            health -= damage;
        } else {
            // When damage is blocked, the hit counter in save byte 30 still goes up; a blocked hit
            // with positive damage raises it twice.
            GameScene.saveData[30] = (byte) (GameScene.saveData[30] + 1);
        }
        if (health < 0) {
            health = 0;
        } else if (health > maxHealth) {
            health = maxHealth;
        }
        // The bar shows the unit whose maxHealth is at least the one already shown, unless flagsB
        // bit 4 excludes it; the four status values are id, animBase, health and maxHealth.
        if (maxHealth >= GameScene.statusValues[3] && (flagsB & 4) == 0) {
            GameScene.stateBits |= 2;
            GameScene.statusValues[0] = (short) id;
            GameScene.statusValues[1] = (short) animBase;
            GameScene.statusValues[2] = (short) health;
            GameScene.statusValues[3] = (short) maxHealth;
        }
        if (damage > 0) {
            GameScene.saveData[30] = (byte) (GameScene.saveData[30] + 1);
        }
        if (health <= 0) {
            onDefeated();
        } else if ((flagsA & 0x10000) != 0) {
            // Pushable units (flagsA 0x10000) are pushed only from states with bits 4 and 8 clear,
            // so a unit already in push state 12 is not pushed again.
            if ((actionState & 12) == 0) {
                startPush(GameScene.player.facing);
            }
        } else if (knockback && (flagsA & 8) != 0 && (flags & 0x20) == 0) {
            // Bit 0x20 lets one knockback run at a time; update calls moveStep each frame and
            // pickNewTarget once moveStep reports the slide stopped.
            flags |= 0x20;
            int push = 2560;
            if (GameScene.player.facing == 3) {
                velX += -push;
            } else {
                velX += push;
            }
        }
        return true;
    }

    /**
     * Tries to slide the unit one cell width (layerData[6] pixels) in the given facing. The move
     * happens only if the target cell is free: occupancy moves to the new cell and state 12 covers
     * the distance in 4 quarter steps. A 16-pixel cell gives velX 4096, so 1024 a frame.
     */
    public void startPush(int facing) {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        velY = 0;
        velX = 0;
        if (facing == 3) {
            velX = -(GameView.layerData[6] << 8);
        } else {
            velX = GameView.layerData[6] << 8;
        }
        if (GameView.getWalkCell(0, x + velX, y + velY) == 0) {
            int cellX = GameView.snapLayerX(0, x);
            int cellY = GameView.snapLayerY(0, y);
            GameView.setWalkCell(0, cellX, cellY, (byte) 0);
            GameView.setWalkCell(0, cellX + velX, cellY + velY, (byte) 1);
            actionState = 12;
            counter = 4;
            velX >>= 2;
            velY >>= 2;
        }
        refreshAnim();
    }

    /**
     * Starts state 10 at speed 3072; update adds 256 a frame and steers the unit toward a point 48
     * pixels (12288) above the player.
     */
    public void flyToPlayer() {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        drawFlags &= -64;
        targetSpeedX = 3072;
        actionState = 10;
    }

    /**
     * Per-frame step for an active unit (0x10 set, bit 2 clear). It does contact hits and
     * transforms first, then the airborne and stun phases, then the actionState switch. Last come
     * object frame holding, target sensing, and the idle and walk logic for kinds 1 and 2. Every
     * path returns 0; several states return early and skip sensing and depth.
     */
    public int update() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return 0;
        }
        int roll = RandomSource.random.nextInt() & 0xff;
        if ((flags & 0x10) != 0 && (flags & 2) == 0) {
            // flagsA 0x1000000 units hit with type 5 on frames whose attribute has bit 4; flagsB 1
            // units hit with type 6 every frame.
            if ((flagsA & 0x1000000) != 0 && (frameAttr & 4) != 0) {
                hitNearbyUnits(5);
            }
            // Byte 2 of eventFrame names the frame of the animation that triggers the event, here
            // a screen shake.
            if ((flagsA & 2) != 0 && (eventFrame >> 16 & 0xff) == frameIndex) {
                GameScene.shakeScreen(true, true, 4);
            }
            if ((flagsB & 1) != 0) {
                hitNearbyUnits(6);
            }
            // Each frame there is a chance, whenever randomInRange(0, 256) returns 0, that the
            // flagsB 1 hitting mode switches off for good.
            if ((flagsB & 1) != 0 && GameView.randomInRange(0, 256) == 0) {
                flagsB &= ~1;
            }
            if ((flagsB & 0x400) != 0 && waitTimer > 2) {
                waitTimer = 2;
            }
            // Once solidFlags bit 0 is set, flagsA 0x100000 units change form: into the type in
            // unitTable column 2 if it has one, else into a state 8 effect if flagsA 0x200000,
            // else they deactivate.
            if ((flagsA & 0x100000) != 0 && (solidFlags & 1) != 0) {
                if ((flags & 0x400) == 0) {
                    GameScene.trackFlags[trackIndex] |= 0x10;
                }
                waitTimer = 0;
                if (GameScene.unitTable[unitType * 13 + 2] != -1) {
                    moveTo(x, y, 1, GameScene.unitTable[unitType * 13 + 2], saveIndex, false);
                } else if ((flagsA & 0x200000) != 0) {
                    startAction(14, x, y, -1, 0, 0);
                } else {
                    destroy(false, false);
                }
            }
            // Defeated units and pushable ones (flagsA 0x10000) skip the airborne, stun and
            // knockback handling.
            if ((flags & 0x40000) == 0 && (flagsA & 0x10000) == 0) {
                // While airborne, units that have a hurt animation (slot 2) switch to state 3 and
                // freeze their animation frame by setting bit 4.
                if (((flags & 0x400000) != 0 || (flags & 0x200000) != 0) && GameScene.glyphMap[animBase + 2] != -1 && this.actionState != 3) {
                    this.actionState = 3;
                    refreshAnim();
                    flags |= 4;
                }
                if ((flags & 0x400000) != 0) {
                    // The launch phase ends on landing: nearby units are hit and the speed becomes
                    // minus a quarter. For example, landing at -3000 bounces up at 750, and the
                    // bounce phase 0x200000 begins.
                    if (!applyGravity()) {
                        return 0;
                    }
                    hitNearbyUnits(6);
                    speed = -speed >> 2;
                    flags |= 0x200000;
                    flags &= ~0x400000;
                } else if ((flags & 0x200000) != 0) {
                    // During the bounce phase, units without flagsA 0x10000000 shake and skip the
                    // rest of the frame until applyGravity reports landing.
                    if (applyGravity()) {
                        flags &= ~0x200000;
                    } else if ((flagsA & 0x10000000) == 0) {
                        jitter();
                        flags |= 4;
                        return 0;
                    }
                } else if (waitTimer > 0) {
                    // A stun longer than 24 frames is shortened, and the hurt animation starts
                    // unless already in state 3 or 22.
                    if (waitTimer > 24) {
                        waitTimer = 24;
                    }
                    if (GameScene.glyphMap[animBase + 2] != -1 && this.actionState != 3 && this.actionState != 22) {
                        this.actionState = 3;
                        refreshAnim();
                    }
                    if ((flagsA & 0x10000000) == 0) {
                        jitter();
                        flags |= 4;
                    }
                    // The stun does not count down in state 13, so there the shake lasts until
                    // that state ends.
                    if (this.actionState != 13) {
                        waitTimer--;
                        if (waitTimer == 0) {
                            tick = 0;
                            flags &= ~4;
                        }
                    }
                } else {
                    // With no stun, the shake offset is cleared and a negative waitTimer counts
                    // back up toward zero.
                    camOffsetX = 0;
                    tick = 0;
                    if (waitTimer < 0) {
                        waitTimer++;
                        flags &= ~4;
                    }
                }
                // Knockback ends when moveStep reports the speed reached zero; pickNewTarget then
                // clears 0x20 itself as well.
                if ((flags & 0x20) != 0 && moveStep()) {
                    flags &= ~0x20;
                    pickNewTarget();
                }
            }
            switch (this.actionState) {
                case 3:
                case 22:
                    // Hurt states end once the stun has run out.
                    if (waitTimer <= 0) {
                        pickNewTarget();
                    }
                    break;
                case 4:
                    if ((flagsB & 0x40) != 0) {
                        hitNearbyUnits(6);
                    }
                    // Melee state 4 ends when solidFlags bit 0 is set, unless flagsA 0x40000000
                    // keeps it going.
                    if ((solidFlags & 1) != 0 && (flagsA & 0x40000000) == 0) {
                        pickNewTarget();
                    }
                    break;
                case 6:
                    // stateBits 0x40000 records whether the unit now in shooting state 6 has
                    // flagsA bit 2; the attack gating in state 1 reads it.
                    if ((flagsA & 2) != 0) {
                        GameScene.stateBits |= 0x40000;
                    } else {
                        GameScene.stateBits &= ~0x40000;
                    }
                    if ((solidFlags & 1) != 0) {
                        // flagsA 0x40000000 units deactivate at the end of their shooting
                        // animation; bit 0x20000 set here also blocks the ranged choice in
                        // tryEnterChase.
                        if ((flagsA & 0x40000000) != 0) {
                            flags |= 0x20000;
                            destroy(false, false);
                        }
                        pickNewTarget();
                        break;
                    }
                    // Shots fire on the event frame named in byte 2 of eventFrame, and only when
                    // not stunned unless flagsA 0x10000000.
                    if ((eventFrame >> 16 & 0xff) == frameIndex && (waitTimer == 0 || (flagsA & 0x10000000) != 0)) {
                        shoot(roll);
                    }
                    break;
                case 7:
                    if ((solidFlags & 1) != 0) {
                        stopMoving();
                    }
                    return 0;
                case 8:
                    if ((solidFlags & 1) != 0) {
                        destroy(false, false);
                    }
                    break;
                case 10:
                    {
                        int goalX = GameScene.player.x;
                        // The goal is the player's position 48 pixels higher; once the flyer is at
                        // or above that row it clears the pending-drop bit and deactivates.
                        int goalY = GameScene.player.y - 12288;
                        targetSpeedX += 256;
                        stepToward(goalX, goalY, targetSpeedX);
                        if (y <= goalY) {
                            GameScene.stateBits &= ~0x800000;
                            stopMoving();
                        }
                        depth = 1028;
                        return 0;
                    }
                case 12:
                    // Push slide: velX was already cut to a quarter cell by startPush, so 4 frames
                    // cover one cell before a new state is chosen.
                    x += velX;
                    counter--;
                    if (counter <= 0) {
                        counter = 0;
                        velY = 0;
                        velX = 0;
                        pickNewTarget();
                    }
                    depth = GameView.getLayerDeltaY(0, y >> 8);
                    return 0;
                case 13:
                    // When state 13 times out, onDefeated runs and control falls into the state 18
                    // code, where the same timeout test also deactivates the unit in this frame.
                    if (tick >= this.timeoutLimit) {
                        GameScene.notifyDeath(-1, this);
                        GameScene.stateBits &= ~0x100;
                        GameScene.player.flags &= ~2;
                        onDefeated();
                    }
                    // falls through
                case 18:
                    // Bit 0 of flags flips every frame in both states until tick reaches
                    // timeoutLimit; before that a hit effect covers the hitbox centre, with the
                    // last argument true only in state 13.
                    flags ^= 1;
                    if (tick >= this.timeoutLimit) {
                        GameScene.notifyDeath(-1, this);
                        destroy(false, false);
                    } else {
                        GameScene.applyHitEffect(x + (hitbox[0] + hitbox[2] >> 1), y + camOffsetY + (hitbox[1] + hitbox[3] >> 1), sizeW, sizeH, true, this.actionState == 13);
                    }
                    tick++;
                    return 0;
                case 19:
                    // Re-align slide: subtracting the quarter offset 4 times brings the unit to
                    // the snap point, which is then set exactly.
                    x -= targetSpeedX;
                    y -= targetSpeedY;
                    counter--;
                    if (counter <= 0) {
                        x = GameView.snapLayerX(0, x);
                        y = GameView.snapLayerY(0, y);
                        pickNewTarget();
                    }
                    break;
                case 20:
                    {
                        // Defeat state: fixes the frame for the current facing, ends any stun, and
                        // awards unitTable column 9 as experience unless menuMode is 9.
                        frame = (byte) GameScene.glyphMap[0 + getDirIndex()];
                        waitTimer = 0;
                        flags &= ~6;
                        if (GameScene.menuMode != 9) {
                            GameScene.player.addExperience(GameScene.unitTable[unitType * 13 + 9]);
                        }
                        if ((flagsA & 2) != 0) {
                            // Units with flagsA bit 2 defeat every other active kind 1, 10 or 11
                            // unit in the 12 object slots that lacks flagsB 0x40. This happens
                            // only once, while stateBits 0x100 is clear.
                            if ((GameScene.stateBits & 0x100) == 0 && (flagsA & 2) != 0) {
                                for (int i = 0; i < 12; i++) {
                                    Unit other = (Unit) GameScene.gameObjects[1 + i];
                                    if (other != this && (other.flags & 0x10) != 0 && (other.flagsB & 0x40) == 0
                                            && (other.kind == 1 || other.kind == 10 || other.kind == 11)) {
                                        GameScene.notifyDeath(-1, null);
                                        other.onDefeated();
                                    }
                                }
                            }
                            // Then state 13 runs 48 ticks with player flag 2 and stateBits 0x100
                            // set, the animation frozen (bit 4) and music queued.
                            GameScene.stateBits |= 0x100;
                            GameScene.player.flags |= 2;
                            drawFlags &= -64;
                            this.actionState = 13;
                            timer = 0;
                            tick = 1;
                            this.timeoutLimit = 48;
                            flags |= 4;
                            GameScene.queueMusic(0, 0);
                        } else if ((flagsA & 0x40000) == 0 && (flags & 0x200000) == 0 && (flags & 0x400000) == 0) {
                            if ((GameView.animTick & 1) == 0) {
                                GameScene.spawnTrack(x + hitbox[12], y + hitbox[13] + camOffsetY, 4, 1028, 1, frame, false);
                            }
                            moveStep();
                            velY = 0;
                            GameScene.notifyDeath(-1, this);
                            if (applyGravity()) {
                                destroy(true, true);
                            }
                        } else {
                            // Airborne units and flagsA 0x40000 units instead flash through state
                            // 18 for 6 ticks with speed 4608.
                            this.actionState = 18;
                            timer = 0;
                            tick = 1;
                            this.timeoutLimit = 6;
                            flags |= 4;
                            speed = 4608;
                        }
                        return 0;
                    }
                case 21:
                    // State 21 waits out waitTimer, then tries an attack if flagsB 0x20 is set,
                    // else picks a new state.
                    if (waitTimer == 0) {
                        camOffsetX = 0;
                        if ((flagsB & 0x20) != 0) {
                            tryEnterChase(roll);
                            flags &= ~4;
                        } else {
                            pickNewTarget();
                        }
                    }
                    return 0;
                default:
                    break;
            }
            // Kind 3 objects whose animation has more than one frame stay on the last frame after
            // solidFlags bit 0 is set, unless flagsA 0x8000 is set.
            if (kind == 3 && (solidFlags & 1) != 0 && (flagsA & 0x8000) == 0 && (this.frameData[frameCode + 1] & 0xff) > 1) {
                setFrameIndex(frameCount - 1);
            }
            if (this.actionState != 4 && (kind == 1 || kind == 2)) {
                Unit nearest = null;
                // The sensed bit 0x100 and the in-reach bits 0x200 and 0x800000 are recomputed
                // from zero each frame.
                flags &= ~0x800300;
                // Units with flagsB 0x40 or 1 target the nearest active kind 1 unit within
                // unitTable column 5 pixels. Candidates must lack flagsB 0x40, have no airborne or
                // defeated bits and lack flagsA 0x10. Squared pixel distances are compared, so a
                // range of 40 accepts a unit 30 across and 20 down (1300 < 1600).
                if ((flagsB & 0x40) != 0 || (flagsB & 1) != 0) {
                    short range = GameScene.unitTable[unitType * 13 + 5];
                    int bestDist = range * range;
                    for (int i = 0; i < 12; i++) {
                        Unit other = (Unit) GameScene.gameObjects[1 + i];
                        if (other != this && (other.flags & 0x10) != 0 && (other.kind != 1 || (other.flagsB & 0x40) == 0) && other.kind == 1
                                && (other.flags & 0x200000) == 0 && (other.flags & 0x400000) == 0 && (other.flags & 0x40000) == 0
                                && (other.flagsA & 0x10) == 0) {
                            int distX = Math.abs((x >> 8) - (other.x >> 8));
                            int distY = Math.abs((y >> 8) - (other.y >> 8));
                            int dist = distX * distX + distY * distY;
                            short limit = GameScene.unitTable[unitType * 13 + 5];
                            if (dist < limit * limit && dist < bestDist) {
                                bestDist = dist;
                                nearest = other;
                            }
                        }
                    }
                    if (nearest != null) {
                        setFrameBits(dirMask, (byte) GameScene.glyphMap[dirBase + directionTo(nearest.x, nearest.y)]);
                        if (animId != -1 && GameScene.unitTable[unitType * 13 + 12] != -1) {
                            this.weaponSprite.setFrameBits(dirMask, frame);
                            this.weaponSprite.setFrame(GameScene.glyphMap[animId + 9]);
                        }
                        flags |= 0x100;
                        // In reach means the target's hitbox overlaps this unit's attack box,
                        // hitbox entries 4 to 7 offset by the unit position.
                        if (nearest.x + nearest.hitbox[2] >= x + hitbox[4] && nearest.y + nearest.hitbox[3] >= y + hitbox[5]
                                && nearest.x + nearest.hitbox[0] <= x + hitbox[6] && nearest.y + nearest.hitbox[1] <= y + hitbox[7]) {
                            flags |= 0x800000;
                            flags |= 0x200;
                        }
                    }
                }
                // The player is checked when the unit does not target units, or when it does but
                // found none this frame.
                if (((flagsB & 0x40) != 0 || (flagsB & 1) != 0) && nearest == null || (flagsB & 0x40) == 0 && (flagsB & 1) == 0) {
                    int distX = Math.abs((x >> 8) - (GameScene.player.x >> 8));
                    int distY = Math.abs((y >> 8) - (GameScene.player.y >> 8));
                    int dist = distX * distX + distY * distY;
                    short range = GameScene.unitTable[unitType * 13 + 5];
                    if (dist < range * range) {
                        flags |= 0x100;
                        if (this.actionState != 4 && this.actionState != 6 && this.actionState != 22) {
                            setFrameBits(dirMask, (byte) GameScene.glyphMap[dirBase + directionTo(GameScene.player.x, GameScene.player.y)]);
                        }
                        if (animId != -1 && GameScene.unitTable[unitType * 13 + 12] != -1) {
                            this.weaponSprite.setFrameBits(dirMask, frame);
                            this.weaponSprite.setFrame(GameScene.glyphMap[animId + 9]);
                        }
                        // An attack box with equal left and right edges counts as empty, and reach
                        // is then the squared distance against unitTable column 6 pixels.
                        if (hitbox[4] != hitbox[6]) {
                            if (GameScene.player.x + GameScene.player.hitbox[2] >= x + hitbox[4] && GameScene.player.y + GameScene.player.hitbox[3] >= y + hitbox[5]
                                    && GameScene.player.x + GameScene.player.hitbox[0] <= x + hitbox[6] && GameScene.player.y + GameScene.player.hitbox[1] <= y + hitbox[7]) {
                                flags |= 0x800000;
                                // For unit-targeting units, a player in reach causes a new state
                                // to be chosen instead of an attack, except during re-alignment in
                                // the box case.
                                if ((flagsB & 0x40) == 0 && (flagsB & 1) == 0) {
                                    flags |= 0x200;
                                } else if (this.actionState != 19) {
                                    pickNewTarget();
                                }
                            }
                        } else {
                            short reach = GameScene.unitTable[unitType * 13 + 6];
                            if (dist < reach * reach) {
                                flags |= 0x800000;
                                if ((flagsB & 0x40) == 0 && (flagsB & 1) == 0) {
                                    flags |= 0x200;
                                } else {
                                    pickNewTarget();
                                }
                            }
                        }
                    }
                }
                // Bit 0x40 is set the first time anything is sensed; it then makes moveToward head
                // for the player and getDirIndex face the player.
                if ((flags & 0x100) != 0 && (flags & 0x40) == 0) {
                    flags |= 0x40;
                    refreshAnim();
                }
                if (cooldown < 0) {
                    cooldown = 0;
                }
                if (this.actionState == 1) {
                    // Idle: when timer ends a new state is chosen, with 0x8000 set when nothing is
                    // in reach so grid units then walk. Before that, once the cooldown is over and
                    // a target is in reach, the unit tries to attack.
                    cooldown--;
                    timer--;
                    if (timer <= 0) {
                        if ((flags & 0x800000) == 0) {
                            flags |= 0x8000;
                        }
                        pickNewTarget();
                    } else if (cooldown <= 0 && (flags & 0x200) != 0) {
                        // With stateBits 0x400 set, flagsA 0x8000000 units attack only if they
                        // have flagsA bit 2, no unit is shooting as one of those and no units are
                        // active. Without flagsA bit 2, they attack only while such a shooter is
                        // active.
                        if ((GameScene.stateBits & 0x400) != 0) {
                            if ((flagsA & 0x8000000) == 0) {
                                tryEnterChase(roll);
                            } else if ((flagsA & 2) != 0 && (GameScene.stateBits & 0x40000) == 0 && GameScene.countActiveUnits() == 0
                                    || (flagsA & 2) == 0 && (GameScene.stateBits & 0x40000) != 0) {
                                tryEnterChase(roll);
                            }
                        } else {
                            tryEnterChase(roll);
                        }
                    }
                } else if (this.actionState == 2 && (flags & 0x20) == 0) {
                    int moveY = 0;
                    int moveX = 0;
                    if (waitTimer > 0) {
                        targetSpeedY = 0;
                        targetSpeedX = 0;
                    } else {
                        // Walking speed is unitTable column 7 pixels a frame, or zero while
                        // stunned, applied along the single direction bit in dirMask.
                        targetSpeedX = targetSpeedY = GameScene.unitTable[unitType * 13 + 7] << 8;
                    }
                    if ((dirMask & 1) != 0) {
                        moveY = -targetSpeedY;
                    } else if ((dirMask & 4) != 0) {
                        moveY = targetSpeedY;
                    }
                    if ((dirMask & 8) != 0) {
                        moveX = -targetSpeedX;
                    } else if ((dirMask & 2) != 0) {
                        moveX = targetSpeedX;
                    }
                    // Each leg ends once one cell height has been spent. For a 16-pixel cell and
                    // column 7 of 2 the budget is 4096: 8 frames move 512 each and the ninth
                    // frame, at -512, snaps and ends the leg.
                    this.moveBudget -= targetSpeedX;
                    if (this.moveBudget >= 0) {
                        x += moveX;
                        y += moveY;
                        if (x < 0) {
                            x = 0;
                        } else if (x > GameView.layerData[4] << 8) {
                            x = GameView.layerData[4] << 8;
                        }
                        if (y < 0) {
                            y = 0;
                        } else if (y > GameView.layerData[5] << 8) {
                            y = GameView.layerData[5] << 8;
                        }
                    } else {
                        // At the end of a leg the unit snaps to the cell and attacks or re-chooses
                        // when a target is in reach.
                        x = GameView.snapLayerX(0, x);
                        y = GameView.snapLayerY(0, y);
                        this.moveBudget = 0;
                        if ((flags & 0x200) != 0) {
                            if (tryEnterChase(roll)) {
                                pickNewTarget();
                            }
                        } else if ((flags & 0x800000) != 0) {
                            pickNewTarget();
                        }
                        // A unit that has not sensed the player counts its legs down and, when
                        // counter runs out, rests in state 1 for a random timer with a new leg
                        // count.
                        if ((flags & 0x40) == 0) {
                            counter--;
                            if (counter <= 0) {
                                counter = GameView.randomInRange(2, 6);
                                timer = GameView.randomInRange(0, 16);
                                this.actionState = 1;
                            }
                        }
                        if (this.actionState == 2) {
                            // Still walking, the next leg keeps the current direction's row of
                            // dirOrders as its preference.
                            moveToward(direction * 4, roll, direction);
                        }
                    }
                    refreshAnim();
                }
            }
            updateDepth();
            return 0;
        }
        return 0;
    }

    /**
     * Chooses between a ranged and a melee attack and enters it if the unit has that animation.
     * Each allowed choice is stored as a code in its own byte of choices, and roll % count picks a
     * byte. With both allowed, choices is 0x102; roll 7 gives 7 % 2 = 1, which selects byte 1,
     * code 1, melee. Returns whether a state was entered.
     */
    public boolean tryEnterChase(int roll) {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return false;
        }
        boolean entered = false;
        int count = 0;
        int shift = 0;
        int choices = 0;
        int idle = GameScene.hasFreeUnit() ? 1 : 0;
        // The ranged choice (code 2) needs flagsA 0x30 and a free unit slot. Bit 0x20000 must be
        // clear. The active unit count plus 1, or plus 3 with flagsA 0x20, must stay under 3.
        if ((flagsA & 0x30) != 0 && GameScene.countActiveUnits() + ((flagsA & 0x20) != 0 ? 3 : 1) < 3 && idle != 0 && (flags & 131072) == 0) {
            choices = 2 << shift;
            shift += 8;
            count++;
        }
        if ((flagsA & 0x200) != 0) {
            choices |= 1 << shift;
            count++;
        }
        if (count > 0) {
            switch ((choices >> ((roll % count) << 3)) & 255) {
                case 1:
                    // Melee enters state 4 only if animation slot 5 exists; ranged enters state 6
                    // only if slot 6 exists.
                    if (GameScene.glyphMap[animBase + 5] != -1) {
                        actionState = 4;
                        entered = true;
                    }
                    break;
                case 2:
                    if (GameScene.glyphMap[animBase + 6] != -1) {
                        actionState = 6;
                        entered = true;
                    }
                    break;
                default:
                    break;
            }
        }
        if (entered) {
            // Bit 0x1000000 lasts until the end of the next paint, which clears it.
            flags |= 0x1000000;
            refreshAnim();
            cooldown = 16 * GameScene.unitTable[unitType * 13 + 10];
        }
        return entered;
    }

    /**
     * Fires the projectile type in unitTable column 2 when fewer than 6 units are active, then
     * restarts the cooldown whether or not anything spawned.
     */
    public void shoot(int roll) {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        short trackId = GameScene.unitTable[unitType * 13 + 2];
        if (trackId != -1 && GameScene.countActiveUnits() < 6) {
            int offsetX = 0;
            int offsetY = 0;
            if ((flagsA & 2) == 0) {
                // The muzzle offset from columns 3 and 4 is measured from the hitbox centre and
                // mirrored when frame bit 2 is set; flagsA bit 2 units fire from the anchor in
                // hitbox entries 12 and 13.
                int muzzleX = GameScene.unitTable[unitType * 13 + 3] << 8;
                int muzzleY = GameScene.unitTable[unitType * 13 + 4] << 8;
                if ((frame & 2) != 0) {
                    muzzleX = -muzzleX;
                }
                offsetX = muzzleX + ((hitbox[0] + hitbox[2]) >> 1);
                offsetY = muzzleY + ((hitbox[1] + hitbox[3]) >> 1);
            } else {
                offsetX = hitbox[12];
                offsetY = hitbox[13];
            }
            int spawnX = offsetX + x;
            int spawnY = offsetY + y;
            if (spawnX < 0) {
                spawnX = 0;
            } else if (spawnX >= GameView.layerData[4] << 8) {
                spawnX = (GameView.layerData[4] - 1) << 8;
            }
            // Spawns up to three projectiles and stops early when a spawn returns -1; flagsA 0x10
            // limits the volley to one, since the test runs after each spawn.
            for (int i = 0; i < 3 && GameScene.spawnTrack(spawnX, spawnY, 1, -1, trackId, -1, false) != -1 && (flagsA & 0x10) == 0; i++) {
            }
        }
        cooldown = 16 * GameScene.unitTable[unitType * 13 + 10];
    }

    /**
     * flagsA 0x20000000 fixes the facing at 1. A unit that has sensed the player faces it, except
     * with flagsA 0x2000 or in defeat state 20. Otherwise it keeps direction.
     */
    public int getDirIndex() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return 0;
        }
        int dir;
        if ((flagsA & 0x20000000) != 0) {
            dir = 1;
        } else if ((flags & 0x40) != 0 && (flagsA & 0x2000) == 0 && (flagsA & 0x20000000) == 0 && actionState != 20) {
            dir = directionTo(GameScene.player.x, GameScene.player.y);
        } else {
            dir = direction;
        }
        return dir;
    }

    /**
     * Picks the dominant axis of the offset, and ties go horizontal. For a unit at (0, 0) and a
     * target at (300, -500), diffY 500 dominates and is positive, giving 0, the smaller-y
     * direction.
     */
    public int directionTo(int targetX, int targetY) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return 0;
        }
        int diffX = x - targetX;
        int diffY = y - targetY;
        return (flagsA & 0x20000000) != 0 ? 1 : Math.abs(diffX) < Math.abs(diffY) ? diffY > 0 ? 0 : 2 : diffX > 0 ? 3 : 1;
    }

    /**
     * Maps actionState to an animation slot and a weapon animation and applies them only when
     * something changed. Walk and re-align use slot 1, hurt and push slot 2, melee slot 5, shoot
     * slot 6, defeat slot 7 and state 21 slot 4; other states use slot 0. A missing slot falls
     * back to slot 0.
     */
    public void refreshAnim() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        short weapon = GameScene.unitTable[unitType * 13 + 12];
        int animSlot;
        switch (actionState) {
            case 2:
            case 19:
                animSlot = 1;
                animId = 256 + weapon;
                break;
            case 3:
            case 12:
                animSlot = 2;
                animId = 256 + weapon;
                break;
            case 4:
                animId = 264 + weapon;
                animSlot = 5;
                break;
            case 6:
                animSlot = 6;
                animId = 256 + weapon;
                break;
            case 20:
                animId = -1;
                animSlot = 7;
                break;
            case 21:
                animSlot = 4;
                animId = 158 + (weapon * 10);
                break;
            default:
                animId = 256 + weapon;
                animSlot = 0;
                break;
        }
        int dirIndex = getDirIndex();
        short frameId = GameScene.glyphMap[animBase + animSlot];
        if (frameId == -1) {
            frameId = GameScene.glyphMap[animBase + 0];
        }
        // The current frame id is recovered from frameCode by removing the frame data header and
        // dividing by 4. Setting the frame only when this id or the direction bits differ keeps a
        // running animation from restarting every frame.
        if (((frameCode - (1 + (this.frameData[0] << 1))) >> 2) != frameId || frame != GameScene.glyphMap[dirBase + dirIndex]) {
            // Units that target the player turn toward it first, unless the player's animState is
            // 7.
            if ((flagsB & 64) == 0 && (flagsB & 1) == 0 && GameScene.player.animState != 7) {
                setFrameBits(dirMask, (byte) GameScene.glyphMap[dirBase + directionTo(GameScene.player.x, GameScene.player.y)]);
            }
            setFrame(frameId);
            if (animId != -1 && GameScene.unitTable[unitType * 13 + 12] != -1) {
                weaponSprite.setFrameBits(dirMask, frame);
                weaponSprite.setFrame(GameScene.glyphMap[animId + 9]);
            }
        }
    }

    /**
     * Chooses the direction of the next one-cell leg from the free neighbours. An unsensed unit
     * tries the four dirOrders entries at orderBase in order, rotated by one when seed % 6 is 0;
     * seed 12 tries entries 1, 2, 3, 0. With no free direction it stops and idles.
     */
    public void moveToward(int orderBase, int seed, int fallbackFacing) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        blockedMask = GameView.getWalkNeighborMask(0, x, y, false);
        flags &= -129;
        moveBudget = GameView.layerData[7] << 8;
        byte dir;
        if ((flags & 64) == 0) {
            int shift = seed % 6 == 0 ? 1 : 0;
            byte first = GameScene.dirOrders[orderBase + (shift + 0) % 4];
            byte second = GameScene.dirOrders[orderBase + (shift + 1) % 4];
            byte third = GameScene.dirOrders[orderBase + (shift + 2) % 4];
            byte fourth = GameScene.dirOrders[orderBase + (shift + 3) % 4];
            if ((blockedMask & (1 << first)) == 0) {
                dir = first;
            } else if ((blockedMask & (1 << second)) == 0) {
                dir = second;
            } else if ((blockedMask & (1 << third)) == 0) {
                dir = third;
            } else if ((blockedMask & (1 << fourth)) == 0) {
                dir = fourth;
            } else {
                dir = -1;
            }
        } else {
            // Centre of the grid cell the player stands in.
            int goalX = (GameScene.player.x >> 8) / GameView.layerData[6] * GameView.layerData[6] + (GameView.layerData[6] >> 1) << 8;
            // Cell size is layerData[6] by layerData[7] pixels; the goal is the middle of the
            // player's cell, back in fixed point.
            int goalY = (GameScene.player.y >> 8) / GameView.layerData[7] * GameView.layerData[7] + (GameView.layerData[7] >> 1) << 8;
            int distX = Math.abs(x - goalX);
            int distY = Math.abs(y - goalY);
            // Within one leg of the goal on both axes, no move is made.
            if (distX < moveBudget && distY < moveBudget) {
                dir = -1;
            } else {
                int firstToward;
                int firstAway;
                int secondToward;
                int secondAway;
                // The larger x distance is followed first only on even seeds; otherwise the unit
                // tries the vertical step toward the player first. Either way the other
                // toward-step comes second, then the two away-steps.
                if (distX > distY && (seed & 1) == 0) {
                    if (y < GameScene.player.y) {
                        firstToward = 2;
                        firstAway = 0;
                    } else {
                        firstToward = 0;
                        firstAway = 2;
                    }
                    if (x < GameScene.player.x) {
                        secondToward = 1;
                        secondAway = 3;
                    } else {
                        secondToward = 3;
                        secondAway = 1;
                    }
                } else {
                    if (x < GameScene.player.x) {
                        firstToward = 1;
                        firstAway = 3;
                    } else {
                        firstToward = 3;
                        firstAway = 1;
                    }
                    if (y < GameScene.player.y) {
                        secondToward = 2;
                        secondAway = 0;
                    } else {
                        secondToward = 0;
                        secondAway = 2;
                    }
                }
                if ((blockedMask & (1 << secondToward)) == 0) {
                    dir = (byte) secondToward;
                } else if ((blockedMask & (1 << firstToward)) == 0) {
                    dir = (byte) firstToward;
                } else if ((blockedMask & (1 << firstAway)) == 0) {
                    dir = (byte) firstAway;
                } else if ((blockedMask & (1 << secondAway)) == 0) {
                    dir = (byte) secondAway;
                } else {
                    dir = -1;
                }
            }
        }
        // Stuck: bit 0x80 is set, the budget is emptied and the unit idles in state 1 for 10, 15
        // or 20 frames; seed 7 gives 7 % 3 = 1, so 15.
        if (dir == -1) {
            flags |= 128;
            moveBudget = 0;
            dirIndex = fallbackFacing;
            actionState = 1;
            timer = 10 + (5 * (seed % 3));
        } else {
            direction = dir;
            // dirMask is the single bit for the chosen direction, which the walking state turns
            // into a signed x or y step.
            dirMask = (byte) (1 << dir);
        }
    }

    /**
     * Moves by the clamped velocity, bouncing off blocked cells and area limits, then slows the
     * speed. It returns true on the call that brings the speed to zero.
     */
    public boolean moveStep() {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return false;
        }
        boolean z = false;
        if (velX >= 5376) {
            velX = 5376;
        } else if (velX <= -5376) {
            velX = -5376;
        }
        if (velY >= 5376) {
            velY = 5376;
        } else if (velY <= -5376) {
            velY = -5376;
        }
        int newX = x + velX;
        int newY = y + velY;
        if (velX != 0) {
            // A blocked cell or a limit keeps the old coordinate and reverses the velocity. The
            // horizontal limits are layerData[10] and layerData[10] + layerData[12] pixels, and
            // the vertical ones are 0 and areaHeight. flagsA 0x10000000 units ignore these limits
            // but not blocked cells.
            if (GameView.getWalkCell(0, newX, newY) != 0) {
                newX = x;
                velX = -velX;
            } else if (newX >> 8 <= GameView.layerData[10] && (flagsA & 0x10000000) == 0) {
                newX = x;
                velX = -velX;
            } else if (newX >> 8 >= GameView.layerData[10] + GameView.layerData[12] && (flagsA & 0x10000000) == 0) {
                newX = x;
                velX = -velX;
            }
        }
        if (velY != 0) {
            if (GameView.getWalkCell(0, newX, newY) != 0) {
                newY = y;
                velY = -velY;
            } else if (newY >= GameView.areaHeight << 8 && (flagsA & 0x10000000) == 0) {
                newY = y;
                velY = -velY;
            } else if (newY <= 0 && (flagsA & 0x10000000) == 0) {
                newY = y;
                velY = -velY;
            }
        }
        // Whatever the limits allowed, the position is kept inside the layer size given by
        // layerData[4] and layerData[5] pixels.
        if (newX < 0) {
            newX = 0;
        } else if (newX >= GameView.layerData[4] << 8) {
            newX = (GameView.layerData[4] - 1) << 8;
        }
        if (newY < 0) {
            newY = 0;
        } else if (newY >= GameView.layerData[5] << 8) {
            newY = (GameView.layerData[5] - 1) << 8;
        }
        x = newX;
        y = newY;
        // Only x slows when both are moving. Each call removes 768, a remainder below 256 becomes
        // 256, and 256 or less becomes zero, returning true. For example 2560 goes 1792, 1024,
        // 256, 0 over four calls.
        if (velX != 0) {
            if (Math.abs(velX) <= 256) {
                z = true;
                velX = 0;
            } else if (Math.abs(velX) - 768 < 256) {
                velX = velX > 0 ? 256 : -256;
            } else {
                velX -= velX > 0 ? 768 : -768;
            }
        } else if (velY != 0) {
            if (Math.abs(velY) <= 256) {
                z = true;
                velY = 0;
            } else if (Math.abs(velY) - 768 < 256) {
                velY = velY > 0 ? 256 : -256;
            } else {
                velY -= velY > 0 ? 768 : -768;
            }
        }
        stepX = velX;
        stepY = velY;
        return z;
    }

    /**
     * Moves toward the target by a budget of stepSpeed >> 8 pixel steps and returns true on
     * arrival or when the result touches the layer edge. Nearly vertical or horizontal offsets
     * (under 8 on the other axis) move straight by up to half of stepSpeed.
     */
    public boolean stepToward(int targetX, int targetY, int stepSpeed) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return false;
        }
        boolean arrived = false;
        int newX = x;
        int newY = y;
        int diffX = targetX - newX;
        int diffY = targetY - newY;
        int signX = diffX < 0 ? -1 : 1;
        int signY = diffY < 0 ? -1 : 1;
        int absX = Math.abs(diffX);
        int absY = Math.abs(diffY);
        if (absX == 0 && absY == 0) {
            arrived = true;
        } else if (absX < 8) {
            int min = Math.min(absY, stepSpeed >> 1);
            if (absY != 0) {
                newY += min * signY;
            }
            stepY = min * signY;
        } else if (absY < 8) {
            int min = Math.min(absX, stepSpeed >> 1);
            if (absX != 0) {
                newX += min * signX;
            }
            stepX = min * signX;
        } else {
            // Line walk toward the target, limited by the step budget.
            int curX = x;
            int curY = y;
            // Each step is one pixel (256) on the major axis, plus one on the minor axis when the
            // error term says so; a diagonal step costs two from the budget.
            int unitX = newX > targetX ? -256 : 256;
            int unitY = newY > targetY ? -256 : 256;
            int budget = stepSpeed >> 8;
            if (absX >= absY) {
                int straight = absY << 1;
                int diagonal = straight - (absX << 1);
                int error = straight - absX;
                for (; absX >= 0 && budget > 0; absX--) {
                    // The saved position is the one before the last advance, so the unit stops one
                    // step short of where the loop ends.
                    newX = curX;
                    newY = curY;
                    curX += unitX;
                    budget--;
                    if (error > 0) {
                        curY += unitY;
                        budget--;
                        error += diagonal;
                    } else {
                        error += straight;
                    }
                }
                // Once the major axis reaches or passes the target, the minor axis is snapped to
                // the target too and arrival is reported.
                if (unitX > 0) {
                    if (newX >= targetX) {
                        arrived = true;
                        newY = targetY;
                    }
                } else if (newX <= targetX) {
                    arrived = true;
                    newY = targetY;
                }
            } else {
                int straight = absX << 1;
                int diagonal = straight - (absY << 1);
                int error = straight - absY;
                for (; absY >= 0 && budget > 0; absY--) {
                    newX = curX;
                    newY = curY;
                    curY += unitY;
                    budget--;
                    if (error > 0) {
                        curX += unitX;
                        budget--;
                        error += diagonal;
                    } else {
                        error += straight;
                    }
                }
                if (unitY > 0) {
                    if (newY >= targetY) {
                        arrived = true;
                        newX = targetX;
                    }
                } else if (newY <= targetY) {
                    arrived = true;
                    newX = targetX;
                }
            }
        }
        // Reaching the layer edge also counts as arrival, so a flyer whose goal lies off the layer
        // still ends.
        if (newX <= 0) {
            arrived = true;
        } else if (newX >= GameView.layerData[4] << 8) {
            arrived = true;
        }
        if (newY <= 0) {
            arrived = true;
        } else if (newY >= GameView.layerData[5] << 8) {
            arrived = true;
        }
        x = newX;
        y = newY;
        updateDepth();
        return arrived;
    }

    /**
     * Stores and returns the draw-order value for the unit's pixel row on layer 0.
     */
    public int updateDepth() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return 0;
        }
        depth = GameView.getLayerDeltaY(0, y >> 8);
        return depth;
    }

    /**
     * Draws an active unit: the marker image when flagsA 0x20000 is set or while stunned, then the
     * body, then the flagsB 1 overlay and the weapon.
     */
    public void paint(Graphics graphics) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return;
        }
        boolean showMarker = false;
        if ((flagsA & 131072) != 0) {
            showMarker = true;
        }
        if ((flags & 16) == 0) {
            return;
        }
        if (showMarker || waitTimer > 0) {
            int markerX = (GameView.originX + (drawX >> 8)) - 24;
            int markerY = (GameView.originY + (drawY >> 8)) - 5;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the marker sits 24 pixels left of and 5
            // above the draw position, shifted with the screen shake.
            graphics.drawImage(GameScene.sprites[0].images[0], markerX + GameScene.shakeX, markerY + GameScene.shakeY, 20);
        }
        // The weapon anchor offsets are read before the base paint and passed to drawChild.
        int anchorX = hitbox[12];
        int anchorY = hitbox[13];
        super.paint(graphics);
        if ((flagsB & 1) != 0) {
            // The overlay alternates between two frames of sprite 328 on odd and even animTick and
            // sits sizeH pixels above the unit's shifted position.
            GameView.drawSprite(graphics, GameScene.centerX + GameView.getLayerDeltaX(0, x >> 8), (GameScene.centerY + GameView.getLayerDeltaY(0, (y + camOffsetY) >> 8)) - sizeH, 328, GameView.animTick & 1, -1, true, 0, (byte[]) GameView.getResource(GameScene.soundIds[1]));
        }
        // Only kind 1 units show the weapon, and not after they have dropped their item (0x80000).
        if (kind == 1 && GameScene.unitTable[unitType * 13 + 12] != -1 && animId != -1 && (flags & 524288) == 0) {
            drawChild(graphics, weaponSprite, animId, anchorX, anchorY);
        }
        // Clears 0x1000000, set when tryEnterChase entered an attack, so that bit lasts from
        // attack start to the next draw.
        flags &= 0xfeffffff;
    }

    /**
     * Damage this unit deals to a target of the given defense, from unitTable column 9 and
     * unitStats column 1. It is capped at one eighth of the player's maxEnergy; with 800 the cap
     * is 100.
     */
    public int calcDamage(int defense) {
        if (guard19 != SplashCanvas.stringTable[19]) {
            return 0;
        }
        int damage = GameScene.calcDamage(GameScene.unitTable[unitType * 13 + 9], GameScene.unitStats[unitType * 4 + 1], defense, -1, (flagsA & 2) != 0, 1);
        if (damage > (GameScene.player.maxEnergy >> 3)) {
            damage = GameScene.player.maxEnergy >> 3;
        }
        return damage;
    }

    /**
     * Flips bit 0x10000 and moves camOffsetX by 4 pixels the matching way, so repeated calls shake
     * the unit between two offsets.
     */
    public void jitter() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        flags ^= 0x10000;
        if ((flags & 0x10000) != 0) {
            camOffsetX += 1024;
        } else {
            camOffsetX -= 1024;
        }
    }

    /**
     * Uses the weapon's hit box when the unit has a weapon, else its own, taking entries 8 to 11
     * as a rectangle relative to the unit position.
     */
    public void hitNearbyUnits(int hitType) {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        Sprite source;
        if (GameScene.unitTable[unitType * 13 + 12] != -1) {
            source = this.weaponSprite;
        } else {
            source = this;
        }
        GameScene.player.attackNearby(x + source.hitbox[8], y + source.hitbox[9], x + source.hitbox[10], y + source.hitbox[11], this, hitType);
    }

    /**
     * Draws a child sprite at the unit's screen position plus the given offsets, computed in fixed
     * point and converted to pixels once; its dirty state is cleared unless flags bit 2 or 4 is
     * set.
     */
    public void drawChild(Graphics graphics, Sprite sprite, int anim, int offsetX, int offsetY) {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return;
        }
        sprite.draw(graphics, ((GameScene.centerX << 8) + camOffsetX + offsetX + GameView.getLayerFixedX(0, x)) >> 8, ((GameScene.centerY << 8) + camOffsetY + offsetY + GameView.getLayerFixedY(0, y)) >> 8);
        if ((flags & 2) == 0 && (flags & 4) == 0) {
            sprite.resetDirty();
        }
    }

    /**
     * Advances the vertical arc by one frame; camOffsetY below zero is height above the ground.
     * Speed drops 256 a frame, or only 128 while the player has flags 0x100 and 0x2000000, which
     * also holds the height still. On reaching the ground it clears the offset, spawns a landing
     * effect and returns true.
     */
    public boolean applyGravity() {
        if (guard18 != SplashCanvas.stringTable[18]) {
            return false;
        }
        speed -= 128;
        int playerFlags = GameScene.player.flags;
        fall: {
            if ((playerFlags & 0x100) != 0) {
                int currentFlags = GameScene.player.flags;
                if ((currentFlags & 0x2000000) != 0) {
                    break fall;
                }
            }
            speed -= 128;
            // The height changes only while the shifted y stays more than 64 pixels (16384) below
            // the top. For example, -5120 with speed -1024 becomes -1280 and then -3840.
            if (camOffsetY - speed - 16384 + y > 0) {
                camOffsetY -= speed;
            } else {
                camOffsetY = camOffsetY;
            }
        }
        if (camOffsetY >= 0) {
            camOffsetY = 0;
            GameScene.spawnEffect(0, x, y, 0, 0, 0, 2);
            return true;
        }
        return false;
    }
}
