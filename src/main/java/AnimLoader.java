import java.io.InputStream;

/*
 * One animation set, read from an entry of an animation archive. An animation is a list of
 * frames; each frame is kept as the shorts it is stored as (all little-endian):
 * sheet, source x, source y, width, height, offset x, offset y, duration in draws (0: it stays),
 * the attack box count and per box centre x, centre y, half width, half height and damage, then
 * the body box count and per box centre x, centre y, half width and half height.
 */
public class AnimLoader {

    public short[][][] frames;
    /**
     * The set's number as updateActor compares it: ANIM1 entries are 0 and 1, ANIM2 entries 2 and
     * 3; -1 while nothing is loaded.
     */
    public int animIndex = -1;

    /**
     * Reads entry index of path; the caller closes the archive.
     */
    public void load(String path, int index) {
        GameCanvas.loadPak(path, index);
        try {
            InputStream in = GameCanvas.resourceStream;
            frames = new short[readShort(in)][][];
            for (int a = 0; a < frames.length; a++) {
                frames[a] = new short[readShort(in)][];
                for (int f = 0; f < frames[a].length; f++) {
                    short[] head = new short[9];
                    for (int i = 0; i < 9; i++) {
                        head[i] = readShort(in);
                    }
                    short[] attack = new short[head[8] * 5];
                    for (int i = 0; i < attack.length; i++) {
                        attack[i] = readShort(in);
                    }
                    int bodyCount = readShort(in);
                    short[] frame = new short[10 + attack.length + bodyCount * 4];
                    System.arraycopy(head, 0, frame, 0, 9);
                    System.arraycopy(attack, 0, frame, 9, attack.length);
                    frame[9 + attack.length] = (short) bodyCount;
                    for (int i = 10 + attack.length; i < frame.length; i++) {
                        frame[i] = readShort(in);
                    }
                    frames[a][f] = frame;
                }
            }
        } catch (Exception e) {
            frames = null;
        }
    }

    public void loadAnim(String path, int index) {
        load(path, index);
        GameCanvas.closePak();
        animIndex = (path.indexOf("ANIM2") >= 0 ? 2 : 0) + index;
    }

    public void release() {
        frames = null;
        animIndex = -1;
    }

    static short readShort(InputStream in) throws Exception {
        int lo = in.read();
        int hi = in.read();
        if (hi < 0) {
            throw new java.io.EOFException();
        }
        return (short) (lo | hi << 8);
    }
}
