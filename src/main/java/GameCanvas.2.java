/*
 * Draws the fight HUD, a loading screen and a progress screen on a 176x220 canvas, and hands out
 * sprite slots, all through static fields shared across the class. Other code sets bits in
 * dirtyMask; drawHud repaints only the top-bar (y 0-28) and bottom-bar (y 193-203) regions those
 * bits name, then clears the mask. showMessage fills statusText and starts messageTimer, and
 * drawHud keeps setting the matching text bit until the timer runs out. drawLoadScreen paints its
 * fixed layout once while fadeIn is set and redraws its progress strip on every call. allocSprite
 * writes one slot across the parallel arrays spriteX through menuItems.
 */
import com.alcatelonetouchx.CanvasPlus;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends CanvasPlus
implements Runnable {
    public static boolean ready = false;
    public static int[] slotOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
    public static InputStream byteArrayInputStream;
    public static byte[][] byteTables;
    public static byte[][] animData;
    public static Graphics graphics = null;
    public static int actionCount = 0;
    public static Object currentScreen = null;
    public static int loadCount;
    /**
     * Bit map of HUD regions to repaint: 0x80 full frame, 1/2 health bars, 4/8 power bars,
     * 0x10/0x20 lives, 0x40 timer, 0x100 score, 0x200-0x1000 status text positions; drawHud zeroes
     * it after each pass.
     */
    public static int dirtyMask = 0;
    public static String statusText = null;
    /**
     * Chooses where statusText is drawn: 0 sets bit 0x200, 2 sets 0x800, 3 sets 0x1000, any other
     * value sets 0x400.
     */
    public static int messageSide = 0;
    /**
     * Frame count for which statusText is re-flagged; negative means no message is running.
     */
    public static int messageTimer = 0;
    public static AnimPlayer bigFont = new AnimPlayer();
    public static AnimPlayer bulletAnim = new AnimPlayer();
    public static AnimLoader iconAnim = new AnimLoader();
    public static AnimPlayer barPainter = new AnimPlayer();
    public static Fighter[] fighters = new Fighter[2];
    public static int[] actorState = new int[2];
    public int[] actorDirection = new int[2];
    public int[] spriteIds = new int[2];
    public static int[] ammo = new int[2];
    public byte[] lives = new byte[2];
    /**
     * When true, drawHud skips every right-hand element (second health and power bars, right
     * lives, bit 0x400 text) and draws a different title text.
     */
    public static boolean secondaryReady = false;
    public static int coin = 0;
    public static int gameState = 0;
    public static int levelIndex = 0;
    public int comboCount = 0;
    public int loadStep = 0;
    public static int difficulty2 = 3;
    public static int timeLeft = 0;
    /**
     * While not -1, drawHud draws bigFont each frame; countdown, if not -1, ends this after that
     * many frames.
     */
    public static int delay = -1;
    public static int countdown = -1;
    public static boolean active = false;
    public static int fightKind = -1;
    public static boolean flagB = false;
    public static boolean pressed = false;
    public static int cachedHealth = 0;
    public static int elapsedSeconds = 0;
    public static int target = 0;
    public static int ranking = 0;
    public static int cursor3;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spriteVelX;
    public static int[] spriteVelY;
    /**
     * Per-slot flags: 0 marks a free slot, bit 4 keeps an occupied slot from being reused, bit 1
     * makes the sprite copy its owner's animation.
     */
    public static int[] flags2;
    public static int[] groups;
    public static AnimPlayer[] menuItems;
    public static Fighter[] owners;
    public static byte[] copyBuffer;
    public static int copyLength;
    public static boolean confirmShown;
    public static boolean fadeIn;
    public static byte[] currentText;
    /**
     * Scratch counters shared by the drawing methods; byteIndex also carries the power-bar colour,
     * so neither holds a value between calls.
     */
    public int loopIndex;
    public int byteIndex;
    public static byte screenId;

    /*
     * Redraws the parts of the HUD flagged in dirtyMask, then clears the mask.
     */
    public final void drawHud() {
        // The banner faces like fighter 0 only when delay is 9; every other delay value forces it
        // to face right.
        if (delay != -1) {
            if (delay == 9) {
                bigFont.facingRight = fighters[0].facingRight;
            } else {
                bigFont.facingRight = true;
            }
            if (active) {
                if (fightKind == 0 && flagB) {
                    bigFont.setAnimation(8);
                }
                bigFont.draw(88, 106, false);
            } else {
                bigFont.draw(88, 84, false);
            }
            renderLayer(0, 0, 1, false, null);
            // Counts down one per drawHud call; on reaching 0 it turns the banner off by setting
            // delay back to -1.
            if (countdown != -1) {
                --countdown;
                if (countdown == 0) {
                    delay = -1;
                }
            }
        }
        // The timer runs only on screens 31, 39 and 42. showMessage sets it to 10, so the text bit
        // is re-set on the nine calls that leave it at 9 through 1; the call that reaches 0 clears
        // statusText, and the next one takes it to -1, which stops the countdown.
        if (messageTimer >= 0 && (screenId == 31 || screenId == 39 || screenId == 42)) {
            --messageTimer;
            if (messageTimer > 0) {
                if (messageSide == 3) {
                    dirtyMask |= 0x1000;
                } else if (messageSide == 2) {
                    dirtyMask |= 0x800;
                } else {
                    dirtyMask |= messageSide == 0 ? 512 : 1024;
                }
            } else {
                statusText = null;
            }
        }
        // Full-frame repaint of the top bar: blanks it and draws both health-bar outlines before
        // the bar fills further down paint over them.
        if ((dirtyMask & 0x80) != 0) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.setClip(0, 0, 176, 29);
            GameCanvas.graphics.fillRect(0, 0, 176, 29);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawRect(25, 20, 49, 8);
            if (!secondaryReady) {
                GameCanvas.graphics.drawRect(101, 20, 49, 8);
                if (gameState != 5) {
                    drawTextBytes(byteTables[37 + actorState[1]], 1, 100, 21, 36);
                } else {
                    drawTextBytes(byteTables[66], 1, 88, 1, 17);
                }
            } else {
                drawTextBytes(byteTables[54], 1, 172, 6, 24);
            }
        }
        // Score box; in gameState 5 it is never drawn, and in gameState 2 it shows target instead
        // of ammo[0].
        if ((dirtyMask & 0x100) != 0 && gameState != 5) {
            GameCanvas.graphics.setClip(0, 0, 176, 29);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(26, 0, 48, 19);
            String padding = "";
            int value = ammo[0];
            if (gameState == 2) {
                value = target;
            }
            // left-pad the value with zeros to six digits
            this.loopIndex = 100000;
            // Worked example: value 42 passes the tests at 100000, 10000, 1000 and 100, then fails
            // at 10, giving "000042"; value 0 stops at 1 with five zeros, giving "000000". Values
            // of a million or more get no padding.
            while (this.loopIndex > 1 && value < this.loopIndex) {
                padding = new StringBuffer().append(padding).append("0").toString();
                this.loopIndex /= 10;
            }
            GameCanvas.drawText(new StringBuffer().append(padding).append(value).toString(), 1, 70, 21, 40);
        }
        if ((dirtyMask & 1) != 0) {
            GameCanvas.graphics.setClip(0, 0, 176, 29);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(27, 22, 46, 5);
            // Health is scaled onto a 46-pixel bar: health 50 gives 23 pixels. Integer division
            // drops any health below 3 to 0, so the next line bumps it to 1 to keep a living
            // fighter's bar visible.
            this.loopIndex = 46 * fighters[0].health / 100;
            if (this.loopIndex == 0 && fighters[0].health > 0) {
                this.loopIndex = 1;
            }
            if (this.loopIndex > 0) {
                GameCanvas.graphics.setColor(0xFF0000);
                GameCanvas.graphics.fillRect(27, 22, this.loopIndex, 5);
                GameCanvas.graphics.setColor(0x9E1E1E);
                GameCanvas.graphics.drawLine(27, 22, 27 + (this.loopIndex - 1), 22);
                GameCanvas.graphics.drawLine(27, 26, 27 + (this.loopIndex - 1), 26);
                GameCanvas.graphics.setColor(0xFF4E3A);
                GameCanvas.graphics.drawLine(27, 24, 27 + (this.loopIndex - 1), 24);
            }
        }
        if ((dirtyMask & 2) != 0 && !secondaryReady) {
            GameCanvas.graphics.setClip(0, 0, 176, 29);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(103, 22, 46, 5);
            // Same scaling as the left bar, but this fill is anchored to the right edge: 23 pixels
            // start at 103 + 23 = 126 and end at 148.
            this.loopIndex = 46 * fighters[1].health / 100;
            if (this.loopIndex == 0 && fighters[1].health > 0) {
                this.loopIndex = 1;
            }
            if (this.loopIndex > 0) {
                GameCanvas.graphics.setColor(0xFF0000);
                GameCanvas.graphics.fillRect(103 + (46 - this.loopIndex), 22, this.loopIndex, 5);
                GameCanvas.graphics.setColor(0x9E1E1E);
                GameCanvas.graphics.drawLine(103 + (46 - this.loopIndex), 22, 148, 22);
                GameCanvas.graphics.drawLine(103 + (46 - this.loopIndex), 26, 148, 26);
                GameCanvas.graphics.setColor(0xFF4E3A);
                GameCanvas.graphics.drawLine(103 + (46 - this.loopIndex), 24, 148, 24);
            }
        }
        // Portraits are drawn after the health bars so they sit on top. The right one is mirrored
        // by clearing facingRight, which is set back afterwards because barPainter is shared.
        if ((dirtyMask & 0x80) != 0) {
            barPainter.frame = this.actorDirection[0];
            barPainter.setAnimation(5);
            barPainter.setCharacter(actorState[0]);
            barPainter.draw(88, 3, false);
            if (!secondaryReady) {
                barPainter.facingRight = false;
                barPainter.frame = this.actorDirection[1];
                barPainter.setAnimation(5);
                barPainter.setCharacter(actorState[1]);
                barPainter.draw(88, 3, false);
                barPainter.facingRight = true;
            }
        }
        // Timer box; with difficulty2 4 and a second fighter present it shows a stored text in
        // place of the number, and a negative timeLeft is shown as 0.
        if ((dirtyMask & 0x40) != 0 && gameState != 5) {
            GameCanvas.graphics.setClip(0, 0, 176, 29);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(75, 11, 26, 17);
            if (difficulty2 == 4 && !secondaryReady) {
                drawTextBytes(byteTables[28], 0, 88, 29, 33);
            } else {
                GameCanvas.drawText(new StringBuffer().append("").append(timeLeft < 0 ? 0 : timeLeft).toString(), 0, 88, 29, 33);
            }
        }
        // The bottom bar is blanked and its power-bar outlines drawn here so the power fills below
        // land inside them.
        if ((dirtyMask & 0x80) != 0) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.setClip(0, 193, 176, 11);
            GameCanvas.graphics.fillRect(0, 193, 176, 11);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawRect(32, 195, 39, 6);
            if (!secondaryReady) {
                GameCanvas.graphics.drawRect(104, 195, 39, 6);
            }
        }
        if ((dirtyMask & 4) != 0) {
            GameCanvas.graphics.setClip(0, 193, 176, 11);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(34, 197, 36, 3);
            // Colour steps with power: below 25, below 50, below 100, and 100 or more each get
            // their own colour.
            if (fighters[0].power < 25) {
                this.byteIndex = 0x586E88;
            } else if (fighters[0].power < 50) {
                this.byteIndex = 0xFF;
            } else if (fighters[0].power < 100) {
                this.byteIndex = 0xFF00FF;
            } else {
                this.byteIndex = 0xFF0000;
            }
            GameCanvas.graphics.setColor(this.byteIndex);
            // Power is scaled onto 36 pixels, so power 50 gives 18.
            this.loopIndex = 36 * fighters[0].power / 100;
            GameCanvas.graphics.fillRect(34, 197, this.loopIndex, 3);
        }
        if ((dirtyMask & 8) != 0 && !secondaryReady) {
            GameCanvas.graphics.setClip(0, 193, 176, 11);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(106, 197, 36, 3);
            if (fighters[1].power < 25) {
                this.byteIndex = 0x586E88;
            } else if (fighters[1].power < 50) {
                this.byteIndex = 0xFF;
            } else if (fighters[1].power < 100) {
                this.byteIndex = 0xFF00FF;
            } else {
                this.byteIndex = 0xFF0000;
            }
            GameCanvas.graphics.setColor(this.byteIndex);
            this.loopIndex = 36 * fighters[1].power / 100;
            // The right power bar grows leftward from its right edge: 18 pixels start at 106 + 18
            // = 124.
            GameCanvas.graphics.fillRect(106 + (36 - this.loopIndex), 197, this.loopIndex, 3);
        }
        try {
            if ((dirtyMask & 0x80) != 0) {
                // The image is loaded on each full-frame repaint and not kept; 33 is
                // Graphics.HCENTER | Graphics.BOTTOM, so it is centred on x 88 with its bottom at
                // y 203. Any load failure is ignored and only skips the image.
                Image image = Image.createImage("/magic.png");
                GameCanvas.graphics.drawImage(image, 88, 203, 33);
                System.gc();
            }
        } catch (Exception e) {
        }
        // Lives icons are skipped on screens 46, 2, 3, 51 and 65, while active is set, and while a
        // confirmation is shown. Each icon is 6 pixels from the last: left ones step right from 0,
        // right ones step left from 176.
        if (screenId != 46 && screenId != 2 && screenId != 3 && screenId != 51 && screenId != 65) {
            if ((dirtyMask & 0x10) != 0 && !active && !confirmShown) {
                GameCanvas.graphics.setClip(0, 193, 176, 11);
                barPainter.frame = 0;
                barPainter.setAnimation(3);
                this.loopIndex = 0;
                while (this.loopIndex < this.lives[0]) {
                    barPainter.draw(0 + this.loopIndex * 6, 220, false);
                    ++this.loopIndex;
                }
            }
            if ((dirtyMask & 0x20) != 0 && !secondaryReady && !active && !confirmShown) {
                GameCanvas.graphics.setClip(0, 193, 176, 11);
                barPainter.frame = 0;
                barPainter.setAnimation(3);
                barPainter.facingRight = false;
                this.loopIndex = 0;
                while (this.loopIndex < this.lives[1]) {
                    barPainter.draw(176 - this.loopIndex * 6, 220, false);
                    ++this.loopIndex;
                }
                barPainter.facingRight = true;
            }
        }
        // Status text is drawn with a full-screen clip because it lies below the top bar; each bit
        // is a different anchor point, picked through messageSide.
        if ((dirtyMask & 0x200) != 0) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.drawText(statusText, 0, 10, 46, 20);
        }
        if ((dirtyMask & 0x400) != 0 && !secondaryReady) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.drawText(statusText, 0, 166, 46, 24);
        }
        if ((dirtyMask & 0x800) != 0) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.drawText(statusText, 0, 88, 46, 17);
        }
        if ((dirtyMask & 0x1000) != 0) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.drawText(statusText, 1, 166, 32, 24);
        }
        // With both pressed and active set, the overlay replaces the screen-31 animation; its x
        // depends on whether gameState is 6.
        if (pressed && active) {
            drawOverlay(gameState == 6 ? 20 : 78, 76);
        } else if (screenId == 31) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            bulletAnim.setAnimation(1);
            bulletAnim.facingRight = true;
            bulletAnim.draw(88, 220, false);
        }
        // Clearing the mask means nothing is repainted on the next call unless code sets bits
        // again.
        dirtyMask = 0;
    }

    /*
     * Sets the status text for the given side; text ids 59-64 carry a value from the fighter or coin count.
     */
    public static final void showMessage(int side, int textId) {
        // Messages are accepted only on screens 31, 39 and 42 and only while active is false;
        // otherwise the call does nothing.
        if (!active && (screenId == 31 || screenId == 39 || screenId == 42)) {
            // Id 60 appends the fighter's percent after the text, id 59 puts its hitCount first,
            // ids 61-64 put coin first, and any other id uses the text alone.
            if (textId == 60) {
                try {
                    // If decoding fails the exception is swallowed and statusText keeps its old
                    // value, yet the side and timer below are still set, so the old text is shown
                    // again.
                    statusText = new StringBuffer().append(new String(byteTables[textId], "UTF-8")).append(" ").append(fighters[side].percent)
                            .append(" %").toString();
                } catch (Exception e) {
                }
            } else if (textId == 59) {
                try {
                    statusText = new StringBuffer().append(fighters[side].hitCount).append(" ").append(new String(byteTables[textId], "UTF-8"))
                            .toString();
                } catch (Exception e) {
                }
            } else if (textId != 62 && textId != 61 && textId != 63 && textId != 64) {
                try {
                    statusText = new String(byteTables[textId], "UTF-8");
                } catch (Exception e) {
                }
            } else {
                try {
                    statusText = new StringBuffer().append(coin).append(" ").append(new String(byteTables[textId], "UTF-8")).toString();
                } catch (Exception e) {
                }
            }
            messageSide = side;
            messageTimer = 10;
            // Id 60 always goes to position 3 (bit 0x1000), whatever side was passed.
            if (textId == 60) {
                messageSide = 3;
            }
        }
    }

    /**
     * Draws the pre-fight loading screen: the full layout (bands, both portraits, names and the
     * texts indexed by spriteIds) only while fadeIn is set, and then the progress strip on every
     * call.
     */
    public final void drawLoadScreen() {
        if (fadeIn) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 176, 220);
            GameCanvas.graphics.setColor(0x232376);
            GameCanvas.graphics.fillRect(0, 17, 176, 54);
            GameCanvas.graphics.fillRect(0, 120, 176, 54);
            GameCanvas.graphics.setColor(0x868686);
            GameCanvas.drawText(decodeText(byteTables[74]), 1, 88, 179, 17);
            bulletAnim.setAnimation(12);
            bulletAnim.draw(88, 102, false);
            bulletAnim.setAnimation(13);
            this.loopIndex = actorState[0];
            bulletAnim.setCharacter(this.loopIndex);
            // Portrait frames are capped at 1, so a direction of 2 or more uses frame 1.
            bulletAnim.frame = this.actorDirection[0] > 1 ? 1 : this.actorDirection[0];
            bulletAnim.draw(-6, 0, false);
            currentText = byteTables[37 + this.loopIndex];
            GameCanvas.drawText(decodeText(currentText).toUpperCase(), 0, 10, 82, 6);
            bulletAnim.setAnimation(14);
            this.byteIndex = actorState[1];
            bulletAnim.setCharacter(this.byteIndex);
            // The right portrait uses cachedHealth as its frame while active, or on level 1 with
            // flagB set.
            if (active || levelIndex == 1 && flagB) {
                bulletAnim.frame = cachedHealth;
            } else {
                bulletAnim.frame = this.actorDirection[1] > 1 ? 1 : this.actorDirection[1];
            }
            bulletAnim.draw(182, 210, false);
            currentText = byteTables[37 + this.byteIndex];
            GameCanvas.drawText(decodeText(currentText).toUpperCase(), 0, 166, 180, 10);
            currentText = byteTables[41 + this.spriteIds[0]];
            copyToBuffer(currentText, 1, 116, 60);
            drawStyledText(copyBuffer, copyLength, 1, 118, 42, 3);
            currentText = byteTables[41 + this.spriteIds[1]];
            copyToBuffer(currentText, 1, 116, 60);
            drawStyledText(copyBuffer, copyLength, 1, 58, 145, 3);
            currentText = null;
            // Clearing fadeIn makes later calls redraw only the progress strip; set it again to
            // repaint the whole layout.
            fadeIn = false;
            GameCanvas.gcPause();
        }
        GameCanvas.graphics.setColor(0x868686);
        GameCanvas.graphics.fillRect(63, 199, 50, 2);
        // comboCount is shown as a share of 11 steps on a 50-pixel strip: 5 steps gives 50 * 5 /
        // 11 = 22 pixels.
        if (this.comboCount > 0) {
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.fillRect(63, 199, 50 * this.comboCount / 11, 2);
        }
        GameCanvas.gcPause();
    }

    /**
     * Blanks the whole screen, then draws the percentage bar and its caption on it.
     */
    public final void drawProgressScreen(int n) {
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        this.drawProgressBar(n);
    }

    /**
     * n is a percentage of a 50-pixel strip at y 190: n 40 fills 20 pixels, and n of 0 or less
     * leaves only the grey track.
     */
    public final void drawProgressBar(int n) {
        GameCanvas.graphics.setColor(0x868686);
        GameCanvas.graphics.fillRect(63, 190, 50, 2);
        if (n > 0) {
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.fillRect(63, 190, 50 * n / 100, 2);
        }
        GameCanvas.graphics.setColor(0x868686);
        GameCanvas.drawText(decodeText(byteTables[74]), 1, 88, 170, 17);
        System.gc();
    }

    /*
     * Takes a free sprite slot (or, failing that, one without flag 4) out of 12; returns -1 if none.
     */
    public static final int allocSprite(Fighter fighter, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        // Parameters: n and n2 are the position, n3 and n4 the velocity, n5 the animation, n6 the
        // group and n7 the flags stored for the slot. The parallel arrays must already hold at
        // least 12 entries, with menuItems filled in.
        int n8;
        // First pass takes the lowest slot whose flags are 0.
        for (n8 = 0; n8 < 12 && flags2[n8] != 0; ++n8) {
        }
        if (n8 >= 12) {
            // If every slot is busy, the second pass overwrites the lowest slot without bit 4, so
            // only slots flagged 4 are protected from reuse.
            for (n8 = 0; n8 < 12 && (flags2[n8] & 4) != 0; ++n8) {
            }
            if (n8 >= 12) {
                // All 12 slots hold bit 4, so nothing is changed and the caller gets -1.
                return -1;
            }
        }
        GameCanvas.spriteX[n8] = n;
        GameCanvas.spriteY[n8] = n2;
        GameCanvas.spriteVelX[n8] = n3;
        GameCanvas.spriteVelY[n8] = n4;
        GameCanvas.flags2[n8] = n7;
        GameCanvas.owners[n8] = fighter;
        GameCanvas.groups[n8] = n6;
        // With flag bit 1 the sprite reuses the owner's animation source and current frame;
        // otherwise it draws from iconAnim.
        if ((GameCanvas.flags2[n8] & 1) != 0) {
            GameCanvas.menuItems[n8].source = fighter.anim.source;
            GameCanvas.menuItems[n8].frame = fighter.anim.frame;
        } else {
            GameCanvas.menuItems[n8].source = iconAnim;
        }
        if (fighter != null) {
            GameCanvas.menuItems[n8].facingRight = fighter.anim.facingRight;
            // Velocity is given for a right-facing owner and flipped here: vx 3 becomes -3 when
            // the owner faces left.
            if (!fighter.facingRight) {
                int[] nArray = spriteVelX;
                int n10 = n8;
                nArray[n10] = nArray[n10] * -1;
            }
        }
        // The animation is set last, after the source is chosen, and finished is cleared so the
        // reused slot starts playing again.
        GameCanvas.menuItems[n8].setAnimation(n5);
        GameCanvas.menuItems[n8].finished = false;
        return n8;
    }
}
