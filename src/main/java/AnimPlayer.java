import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * Plays one animation of an AnimLoader: the frame shown, its timing, its colour variant and
 * mirroring, and the attack and body boxes of the last draw.
 */
public class AnimPlayer {

    public AnimLoader loader;
    /** The colour variant: the column of GameCanvas.slotGrid the image is taken from. */
    public int paletteBase;
    /** true: drawn as stored; false: mirrored about the drawing point. */
    public boolean facingRight = true;
    public boolean looping;
    public boolean finished;
    public int animation;
    public int frameIndex;
    public int frameWidth;
    public int frameHeight;
    private short[] frame;
    private int ticks;

    public int attackBoxCount;
    public int[] attackBoxX = new int[4];
    public int[] attackBoxY = new int[4];
    public int[] attackBoxHalfWidth = new int[4];
    public int[] attackBoxHalfHeight = new int[4];
    public int[] attackBoxDamage = new int[4];
    public int bodyBoxCount;
    public int[] bodyBoxX = new int[4];
    public int[] bodyBoxY = new int[4];
    public int[] bodyBoxHalfWidth = new int[4];
    public int[] bodyBoxHalfHeight = new int[4];

    /** Starts animation n at frame 0. */
    public void setAnimation(int n) {
        animation = n;
        finished = false;
        setFrame(0);
    }

    /** Shows frame n of the current animation. */
    public void setFrame(int n) {
        frameIndex = n;
        ticks = 0;
        frame = null;
        if (loader != null && loader.frames != null && animation >= 0 && animation < loader.frames.length
                && n >= 0 && n < loader.frames[animation].length) {
            frame = loader.frames[animation][n];
            frameWidth = frame[3];
            frameHeight = frame[4];
        }
    }

    public int frameCount() {
        return loader == null || loader.frames == null || animation >= loader.frames.length ? 0 : loader.frames[animation].length;
    }

    /**
     * Draws the frame at x, y (play-field coordinates when inField, else screen coordinates), sets
     * the boxes around x, y and counts the frame down.
     */
    public void draw(int x, int y, boolean inField) {
        if (frame == null) {
            setFrame(frameIndex);
            if (frame == null) {
                attackBoxCount = 0;
                bodyBoxCount = 0;
                return;
            }
        }
        int dir = facingRight ? 1 : -1;
        int sx = x - (inField ? GameCanvas.viewX : 0);
        int sy = y - (inField ? GameCanvas.viewY : 0);
        int w = frame[3];
        int h = frame[4];
        int left = facingRight ? sx + frame[5] : sx - frame[5] - w;
        int[][] grid = GameCanvas.slotGrid;
        Image image = null;
        if (grid != null && frame[0] >= 0 && frame[0] < grid.length && GameCanvas.images != null) {
            image = GameCanvas.images[grid[frame[0]][paletteBase & 3]];
        }
        if (image != null && w > 0 && h > 0 && frame[1] + w <= image.getWidth() && frame[2] + h <= image.getHeight()) {
            GameCanvas.graphics.drawRegion(image, frame[1], frame[2], w, h,
                    facingRight ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, left, sy + frame[6], 20);
        }
        int p = 9;
        attackBoxCount = Math.min(frame[8], 4);
        for (int i = 0; i < frame[8]; i++, p += 5) {
            if (i < 4) {
                attackBoxX[i] = x + dir * frame[p];
                attackBoxY[i] = y + frame[p + 1];
                attackBoxHalfWidth[i] = frame[p + 2];
                attackBoxHalfHeight[i] = frame[p + 3];
                attackBoxDamage[i] = frame[p + 4];
            }
        }
        int bodies = frame[p++];
        bodyBoxCount = Math.min(bodies, 4);
        for (int i = 0; i < bodyBoxCount; i++, p += 4) {
            bodyBoxX[i] = x + dir * frame[p];
            bodyBoxY[i] = y + frame[p + 1];
            bodyBoxHalfWidth[i] = frame[p + 2];
            bodyBoxHalfHeight[i] = frame[p + 3];
        }
        if (frame[7] > 0 && ++ticks >= frame[7]) {
            if (frameIndex + 1 < frameCount()) {
                setFrame(frameIndex + 1);
            } else if (looping) {
                setFrame(0);
            } else {
                finished = true;
                ticks = 0;
            }
        }
    }
}
