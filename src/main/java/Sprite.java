/*
 * Keeps one game object's state and steps through animations packed in the byte array frameData.
 * setFrame picks an animation and reads its frame count, and loadFrame copies the current frame's
 * attribute byte and collision boxes into hitbox, scaled by 256. paint draws through
 * GameView.drawSprite and then advances one frame with resetDirty. hitbox holds three boxes of
 * left, top, right, bottom plus an anchor point, always kept flipped to match the transform in
 * frame. Bit 0 of solidFlags marks a finished loop or a true drawSprite result, and bit 1 a
 * non-empty first box.
 */
import javax.microedition.lcdui.Graphics;

// Base of every game object: position, state, animation playback and collision boxes.
public class Sprite {
    public int flags;
    public int x;
    public int y;
    public int actionState;
    public int kind;
    /**
     * Fourteen values, each a signed byte times 256: boxes at 0, 4 and 8 as left, top, right,
     * bottom, then the anchor x and y.
     */
    public int[] hitbox;
    public int camOffsetX;
    public int camOffsetY;
    public byte[] frameData;
    public int frameCode;
    public byte frame;
    public int drawX;
    public int drawY;
    public int dirIndex;
    public byte dirMask;
    public int solidFlags;
    public int eventFrame;
    public int frameIndex;
    public int frameAttr;
    public int drawFlags;
    public int timer;
    public int targetSpeedX;
    public int targetSpeedY;
    public int trackIndex;
    public int health;
    public int id;
    public int sizeW;
    public int sizeH;
    public int frameCount;
    public int spriteMode;

    public Sprite() {
        hitbox = new int[14];
    }

    public void setFrame(short a) {
        if (frameData == null || a < 0) {
            return;
        }
        // Header slot of animation a: one byte, then two per entry counted by frameData[0], then
        // four per animation. Example: frameData[0] = 3 and a = 2 give 1 + 6 + 8 = 15, and the
        // frame count is read from byte 16.
        frameCode = 1 + (frameData[0] << 1) + (a << 2);
        frameCount = frameData[frameCode + 1] & 255;
        frameIndex = 0;
        // Clears the loop-ended bit, since the new animation starts again at frame 0.
        solidFlags &= ~1;
        loadFrame();
    }

    public void setFrameBits(byte d, byte t) {
        dirMask = d;
        // The boxes already carry the old transform, so only the axes whose bit changed are
        // flipped.
        int changed = frame ^ t;
        frame = t;
        flipBoxes(changed);
    }

    public void setTint(int tint) {
    }

    public void draw(Graphics g, int px, int py) {
        if (frameData == null) {
            return;
        }
        GameView.maxX = 0;
        GameView.maxY = 0;
        // Recovers the animation number by undoing setFrame's formula: with frameData[0] = 3 and
        // frameCode 15, (15 - 1 - 6) >> 2 = 2.
        int anim = (frameCode - 1 - (frameData[0] << 1)) >> 2;
        if (GameView.drawSprite(g, px, py, anim, frameIndex, -1, true, frame, frameData)) {
            solidFlags |= 1;
        } else {
            solidFlags &= ~1;
        }
        // Takes the extent drawSprite leaves in GameView.maxX and maxY, which were zeroed above so
        // an earlier sprite's values do not carry over.
        sizeW = GameView.maxX;
        sizeH = GameView.maxY;
    }

    public void resetDirty() {
        if (frameData == null || frameCount == 0) {
            return;
        }
        // On the last frame it wraps to 0 and sets bit 0, so callers can tell a loop has finished;
        // any other step clears the bit.
        if (frameIndex >= frameCount - 1) {
            solidFlags |= 1;
            frameIndex = 0;
        } else {
            solidFlags &= ~1;
            frameIndex++;
        }
        loadFrame();
    }

    public void paint(Graphics g) {
        if ((flags & 1) != 0 && frameData != null) {
            // Positions have 8 fraction bits, so >> 8 gives pixels, and the scene's shake offset
            // is added on top.
            draw(g, GameScene.shakeX + ((drawX + camOffsetX) >> 8), GameScene.shakeY + ((drawY + camOffsetY) >> 8));
        }
        // The animation advances only when flags bits 1 and 2 are both clear; otherwise the sprite
        // holds its frame.
        if ((flags & 6) == 0) {
            resetDirty();
        }
    }

    public int getAnchor(int n) {
        int ax;
        int ay;
        if (n >= 0 && n < 3) {
            // Midpoint of box n in pixels: the sum >> 9 both halves it and removes the 256 scale.
            // Example: left -1024 and right 3072 give 2048 >> 9 = 4.
            ax = (hitbox[n * 4] + hitbox[n * 4 + 2]) >> 9;
            ay = (hitbox[n * 4 + 1] + hitbox[n * 4 + 3]) >> 9;
        } else {
            ax = hitbox[12] >> 8;
            ay = hitbox[13] >> 8;
        }
        // x goes in the high 16 bits and y is masked into the low 16, so a negative y cannot spill
        // into x.
        return (ax << 16) | (ay & 0xffff);
    }

    public int hitTest(Sprite s, int px, int py) {
        // An empty third box (left equal to right) never hits.
        if (hitbox[8] == hitbox[10]) {
            return -1;
        }
        int[] b = s.hitbox;
        // This sprite's third box, placed at (px, py), is tested against the first box of s at
        // (s.x, s.y); touching edges count as overlap.
        if (px + hitbox[10] >= s.x + b[0] && py + hitbox[11] >= s.y + b[1]
                && px + hitbox[8] <= s.x + b[2] && py + hitbox[9] <= s.y + b[3]) {
            return 0;
        }
        return -1;
    }

    public void setFrameIndex(int n) {
        if (frameData == null || frameCount == 0) {
            return;
        }
        // loadFrame clamps n into 0 .. frameCount - 1.
        frameIndex = n;
        loadFrame();
    }

    public void release() {
        frameData = null;
    }

    public void unload(boolean keep) {
    }

    public void reset() {
        actionState = 0;
        timer = 0;
        camOffsetX = 0;
        camOffsetY = 0;
    }

    public void loadStats(int[] stats) {
    }

    // Reads event frame, attributes and boxes of frame frameIndex of the current animation.
    private void loadFrame() {
        byte[] d = frameData;
        int h = frameCode;
        int i = frameIndex;
        // The clamp keeps the offset-table read within the frameCount entries.
        if (i >= frameCount) {
            i = frameCount - 1;
        }
        if (i < 0) {
            i = 0;
        }
        int p = h + 2 + (i << 1);
        // The frame record lies at an offset from the animation header, stored low byte first in
        // the two bytes at p.
        int f = h + ((d[p + 1] & 255) << 8) + (d[p] & 255);
        frameAttr = d[f] & 255;
        eventFrame = (d[h] & 255) << 16;
        // A third byte of 1 means boxes follow, after the 4-byte head plus 7 bytes for each entry
        // counted by d[f + 1].
        if (d[f + 2] == 1) {
            int b = f + 4 + 7 * (d[f + 1] & 255);
            for (int k = 0; k < 14; k++) {
                hitbox[k] = d[b + k] << 8;
            }
        } else {
            for (int k = 0; k < 14; k++) {
                hitbox[k] = 0;
            }
        }
        // The raw data is untransformed, so the current transform is applied once here.
        flipBoxes(frame);
        if (hitbox[0] != hitbox[2]) {
            solidFlags |= 2;
        } else {
            solidFlags &= ~2;
        }
    }

    // Bit 2 of the transform mirrors x, bit 1 flips y, as drawSprite places the parts.
    private void flipBoxes(int t) {
        for (int axis = 0; axis < 2; axis++) {
            if ((t & (2 >> axis)) != 0) {
                for (int k = axis; k < 12; k += 4) {
                    int v = hitbox[k];
                    // Mirroring swaps the two edges and negates them, keeping left <= right: left
                    // -4 and right 12 become left -12 and right 4.
                    hitbox[k] = -hitbox[k + 2];
                    hitbox[k + 2] = -v;
                }
                hitbox[12 + axis] = -hitbox[12 + axis];
            }
        }
    }
}
