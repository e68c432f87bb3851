/*
 * Loads game resources from .pak archives and drives music and sound players for the canvas. Every
 * loader calls loadPak to open an archive and move the shared resourceStream to one entry, reads
 * that entry's fields, then calls closePak. The only exception is the in-memory SPRITE1 copy,
 * which stays open and is rewound on each use. The archive header is cached in static fields
 * across calls, keyed by currentPath. updateActor and runEvent are step dispatchers that return 1
 * for a handled step and -1 for an unknown one. The audio methods stop every started player before
 * starting another, so only one plays at a time.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends CanvasPlus implements Runnable {
    public byte clearIndex;
    /**
     * loopIndex, byteIndex and diffX are scratch fields shared by the loaders. loadImage
     * overwrites loopIndex, so a caller must not count on these keeping their values across a call
     * to another loader.
     */
    public int loopIndex;
    public int byteIndex;
    public int diffX;

    /**
     * One animation loader per actor. updateActor step 0 reloads an actor's animation only when
     * the loader's animIndex differs from the one wanted.
     */
    public static AnimLoader[] buttons = new AnimLoader[2];

    public static AnimLoader defaultSlot = new AnimLoader();

    public static int actionCount = 0;

    public static int hintTimer = -1;

    public static int[] actorState = new int[2];

    public int[] actorDirection = new int[2];

    public static String statusText = null;

    public static boolean holdReady = false;

    public static int loadCount;

    public static boolean musicPlaying = false;

    public static Image[] images = null;

    public static boolean secondaryReady = false;

    public int loadStep = 0;

    public static int[][] slotGrid = null;

    /**
     * Work area for loadImage. An entry's first part, its chosen frame and its second part must
     * fit here together, within 20480 bytes.
     */
    public static byte[] buffer = new byte[20480];

    public static int difficulty = 0;
    public static int levelIndex2 = 0;

    public static int bonus = 0;

    /**
     * animMap, sequenceMap and spriteMap are indexed by an actor's actorState, so that state must
     * stay between 0 and 3.
     */
    public static byte[] animMap = new byte[] { 0, 1, 2, 3 };
    public static byte[] sequenceMap = new byte[] { 0, 1, 2, 3 };
    public static byte[] spriteMap = new byte[] { 6, 7, 9, 8 };
    public static byte turn;

    public static Sprite[] menuItems;
    public static int mode;
    public static int bgX;
    public static int bgY;

    /**
     * The single stream all loaders read from. loadPak sets it and closePak closes it, so only one
     * entry can be read at a time.
     */
    public static InputStream resourceStream;
    /**
     * Whole copy of SPRITE1.pak held in memory. While this is set, loadPak rewinds it instead of
     * opening the resource, and loadImage leaves it open afterwards.
     */
    public static ByteArrayInputStream spriteCache;

    /**
     * Names the archive whose header is cached in pakCount, pakOffsets, headerSize and pakSizes.
     * It is compared by reference, which matches because callers pass the same string literals.
     */
    public static String currentPath;
    public static short[][] glyphMeta;
    public static short[][] glyphIndex;

    public static int pakCount;
    public static int[] pakOffsets;
    public static int headerSize;
    /**
     * Entry sizes taken from the difference between consecutive offsets. loadBgm and loadSfx size
     * their read buffers from these values.
     */
    public static int[] pakSizes;

    public static boolean autoFight;
    public static boolean autoSkip;

    /**
     * Five MIDI players, one per track, created on demand by loadBgm. sfxPlayers holds WAV players
     * created by loadSfx.
     */
    public static Player[] bgmPlayers;
    public static Player[] sfxPlayers;

    public static byte[] copyBuffer;
    public static int copyLength;

    public static Fighter[] fighters = new Fighter[2];
    public static int counter = 0;
    public static byte[][] animData;
    public static byte[][] byteTables;

    public static byte[] currentText;

    public static int[] slotOrder = new int[] { 0, 2, 1, 3, 5, 4, 7, 6 };

    /**
     * Builds a reverse lookup for one font. The entry starts with a code count and a maximum code,
     * both little-endian shorts, then three shorts kept in glyphIndex, then the codes themselves.
     * Any read error is swallowed, and the archive is still closed afterwards.
     */
    public final void loadGlyphs() {
        glyphMeta = new short[1][];
        glyphIndex = new short[1][3];

        loadPak("/FONT.pak", 0);
        try {
            loopIndex = 0;
            while (loopIndex < 1) {
                // all values are 16-bit little-endian
                diffX = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                // The table is sized to the largest code plus one, so every code read below can
                // index it directly.
                glyphMeta[loopIndex] = new short[(resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8) + 1];

                byteIndex = 0;
                while (byteIndex < 3) {
                    glyphIndex[loopIndex][byteIndex] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                    byteIndex++;
                }

                byteIndex = 0;
                while (byteIndex < diffX) {
                    // Maps each code to its position in the list. For example, if the first code
                    // read is 65, glyphMeta[0][65] becomes 0.
                    glyphMeta[loopIndex][resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8] = (short) byteIndex;
                    byteIndex++;
                }
                loopIndex++;
            }
        } catch (Exception ex) {
        }
        closePak();
    }

    /**
     * Reads an actor's profile entry: 4 header bytes, 4 parameter bytes, 4 two-byte pairs and 13
     * extra bytes, 29 bytes in all. The offset argument selects the entry in PROFILE.pak.
     */
    public final void loadActor(int actor, int offset) {
        loadPak("/PROFILE.pak", 0 + offset);
        try {
            fighters[actor].header = new byte[4];
            resourceStream.read(fighters[actor].header);

            fighters[actor].params = new byte[4];
            resourceStream.read(fighters[actor].params);
            // Only actor 0's parameters are scaled. Difficulty 0 doubles them, and difficulty 1
            // multiplies by 3/2 (10 becomes 15). Any other difficulty leaves them unchanged.
            // Results wrap around at the byte range, so 100 doubled gives -56.
            if (actor == 0) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    if (difficulty == 0)
                        fighters[0].params[loopIndex] *= 2;
                    else if (difficulty == 1)
                        fighters[0].params[loopIndex] = (byte) (fighters[0].params[loopIndex] * 3 / 2);
                    loopIndex++;
                }
            }

            fighters[actor].pairs = new byte[4][2];
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                resourceStream.read(fighters[actor].pairs[loopIndex]);
            }

            fighters[actor].extra = new byte[13];
            resourceStream.read(fighters[actor].extra);
        } catch (Exception ex) {
        }
        closePak();
    }

    /**
     * Drops the actor's profile arrays so memory can be reclaimed. The script and data arrays are
     * left alone; resetScene clears those separately.
     */
    public static final void clearActor(int actor) {
        fighters[actor].header = null;
        fighters[actor].params = null;
        fighters[actor].extra = null;
        if (fighters[actor].pairs != null) {
            for (int i = 0; i < 4; i++) {
                fighters[actor].pairs[i] = null;
            }
        }
        fighters[actor].pairs = null;
        System.gc();
    }

    /**
     * Reads a script entry: a record count, then four shorts per record. Fields 1 to 3 of every
     * record together give the length of the data block that follows.
     */
    public final void loadScript(int actor, int offset) {
        loadPak("/SCRIPT.pak", 0 + offset);
        try {
            byteIndex = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);

            diffX = 0;

            fighters[actor].script = new short[byteIndex][];
            for (loopIndex = 0; loopIndex < byteIndex; loopIndex++) {
                fighters[actor].script[loopIndex] = new short[4];
                fighters[actor].script[loopIndex][0] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                fighters[actor].script[loopIndex][1] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                fighters[actor].script[loopIndex][2] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                fighters[actor].script[loopIndex][3] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                // For example, records (a,3,4,5) and (b,1,0,2) give a data block of 15 bytes.
                // Field 0 never counts toward the length.
                diffX += fighters[actor].script[loopIndex][1];
                diffX += fighters[actor].script[loopIndex][2];
                diffX += fighters[actor].script[loopIndex][3];
            }

            fighters[actor].data = new byte[diffX];
            resourceStream.read(fighters[actor].data);
        } catch (Exception ex) {
        }
        closePak();
    }

    /**
     * One loading step for an actor. Step 0 loads the animation, 1 the script, 2 the profile and 4
     * the sprite. Step 3 does nothing. Every known step returns 1, even if its load failed.
     */
    public final int updateActor(int index, int action) {
        switch (action) {
            case 0:
                loopIndex = actorState[index];
                loopIndex = animMap[loopIndex];
                if (buttons[index].animIndex != loopIndex) {
                    // Animations 0 and 1 come from ANIM1 at the same index. Animations 2 and 3
                    // come from ANIM2 at the index minus 2, so animation 3 is ANIM2 entry 1.
                    buttons[index].loadAnim((loopIndex >= 2) ? "/ANIM2.pak" : "/ANIM1.pak",
                            (loopIndex >= 2) ? (loopIndex - 2) : loopIndex);
                    System.gc();
                }
                return 1;

            case 1:
                // A script that is already loaded is kept. So is actor 1's whenever secondaryReady
                // is set.
                if (fighters[index].data != null
                        || index == 1 && secondaryReady) {
                    return 1;
                }
                loopIndex = actorState[index];
                loopIndex = sequenceMap[loopIndex];
                loadScript(index, loopIndex);
                System.gc();
                return 1;

            case 2:
                if (fighters[index].header != null)
                    return 1;
                loopIndex = actorState[index];
                // States above 3 share profile entry 3.
                if (loopIndex >= 3)
                    loopIndex = 3;
                loadActor(index, loopIndex);
                fighters[index].spriteSlot = index;
                System.gc();
                return 1;

            case 3:
                return 1;
            case 4:
                // Actor 0's sprite is reloaded whenever its slot is empty. Actor 1's is reloaded
                // only while secondaryReady is false. The sheet comes from spriteMap and the frame
                // from the actor's direction.
                if ((!secondaryReady && images[36 + index] == null)
                        || (index == 0 && images[36] == null)) {
                    byteIndex = spriteMap[actorState[index]];
                    diffX = actorDirection[index];
                    loadImage("/SPRITE1.pak", 36 + index, byteIndex, diffX, 3);
                }
                return 1;
        }

        return -1;
    }

    /**
     * Builds one image from an entry with three length fields. The first part goes at the start of
     * buffer, the chosen frame next, and the second part last; then the bytes are decoded. It
     * returns 1 on success and -1 on a short read, a frame beyond the count, or a decode failure.
     */
    public final int loadImage(String path, int imageIndex, int sheet, int frame, int flags) {
        int firstLen, secondLen, thirdLen;

        try {
            if (images[imageIndex] != null) {
                images[imageIndex] = null;
                gcPause();
            }

            // Sheets at or above base are taken from the archive with base subtracted. For
            // example, SPRITE2 sheet 24 is entry 5. TILESET1 uses base 1 and sends every sheet
            // from 1 upward to TILESET2, so sheet 3 becomes TILESET2 entry 2.
            int base = 19;
            if (path.compareTo("/TILESET1.pak") == 0) {
                base = 1;
                if (sheet >= 1)
                    path = "/TILESET2.pak";
            }

            loadPak(path, (sheet >= base) ? (sheet - base) : sheet);

            firstLen = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            secondLen = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            thirdLen = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;

            // the image is assembled as: first part, selected frame, second part
            if (resourceStream.read(buffer, 0, firstLen) != firstLen)
                return -1;

            // The second part is stored after a gap of thirdLen bytes, leaving room for the frame.
            // With firstLen 100 and thirdLen 200, it starts at offset 300.
            if (resourceStream.read(buffer, firstLen + thirdLen, secondLen) != secondLen)
                return -1;

            int count = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            // A frame equal to the count is still accepted; only a larger frame is rejected.
            if (count < frame)
                return -1;

            // Frames are stored back to back, each thirdLen bytes long. Frame 2 with thirdLen 200
            // skips 400 bytes.
            if (frame != 0)
                resourceStream.skip((frame * thirdLen));
            if (resourceStream.read(buffer, firstLen, thirdLen) != thirdLen) {
                return -1;
            }
        } catch (Exception ex) {
            return -1;
        }

        // The cached sprite stream stays open so loadPak can rewind it on the next call.
        if (resourceStream != spriteCache)
            closePak();

        try {
            images[imageIndex] = Image.createImage(buffer, 0, firstLen + thirdLen + secondLen);
            // Flag bit 0 records which image slot holds this sheet and frame. If bit 1 is clear,
            // the slot is also written for all four frames of the sheet.
            if ((flags & 0x1) != 0) {
                slotGrid[sheet][frame] = imageIndex;
            }

            if ((flags & 0x1) != 0 && (flags & 0x2) == 0) {
                for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                    slotGrid[sheet][loopIndex] = imageIndex;
                }
            }
        } catch (Exception ex) {
            return -1;
        }
        gcPause();
        return 1;
    }

    /**
     * One loading step of scene setup, selected by event number. Most steps load a single sprite
     * image into a fixed slot, and many do nothing. Every known step returns 1; an unknown one
     * returns -1.
     */
    public final int runEvent(int event) {
        switch (event) {
            case 0:
                clearSpriteFlags();
                loadScores();
                // turn counts how many times the setup has been started.
                turn++;
                int temp = 0;
                renderView(2, 1);

                bgX = -72;
                bgY = 9;

                return 1;

            case 1:
                return 1;

            case 2:
                return 1;

            case 3:
                loadImage("/SPRITE1.pak", 11, 2, 0, 1);
                return 1;

            case 4:
                loadImage("/SPRITE1.pak", 19, 6, 0, 1);
                return 1;

            case 5:
                loadImage("/SPRITE1.pak", 20, 9, 0, 1);
                return 1;

            case 6:
                loadImage("/SPRITE1.pak", 21, 7, 0, 1);
                return 1;

            case 7:
                return 1;

            case 8:
                return 1;

            case 9:
                loadImage("/SPRITE1.pak", 35, 1, 0, 1);
                return 1;

            case 10:
                loadImage("/SPRITE1.pak", 24, 8, 3, 3);
                return 1;

            case 11:
                loadImage("/SPRITE1.pak", 25, 8, 0, 3);
                return 1;

            case 12:
                return 1;

            case 13:
                return 1;

            case 14:
                loadImage("/SPRITE1.pak", 28, 6, 2, 3);
                return 1;

            case 15:
                loadImage("/SPRITE1.pak", 29, 9, 2, 3);
                return 1;

            case 16:
                loadImage("/SPRITE1.pak", 30, 7, 2, 3);
                return 1;

            case 17:
                return 1;

            case 18:
                return 1;

            case 19:
                loadImage("/SPRITE1.pak", 33, 8, 2, 3);
                return 1;

            case 20:
                return 1;

            case 21:
                loadImage("/SPRITE1.pak", 12, 10, 0, 1);
                return 1;

            case 22:
                loadImage("/SPRITE1.pak", 13, 11, 0, 1);
                return 1;

            case 23:
                loadImage("/SPRITE1.pak", 14, 12, 0, 1);
                return 1;

            case 24:
                return 1;

            case 25:
                return 1;

            case 26:
                loadImage("/SPRITE1.pak", 17, 13, 0, 1);
                return 1;

            case 27:
                return 1;

            case 28:
                // Points three menu sprites at the shared default loader and starts their
                // animations. Items 9 and 10 repeat.
                menuItems[0].loader = defaultSlot;
                menuItems[0].play(17);
                menuItems[9].loader = defaultSlot;
                menuItems[9].play(2);
                menuItems[9].looping = true;
                menuItems[10].loader = defaultSlot;
                menuItems[10].play(3);
                menuItems[10].looping = true;
                return 1;

            case 29:
                return 1;

            case 30:
                // Loads all music before a sheet from SPRITE2. Sheet 24 is entry 5 there, because
                // of the base of 19 in loadImage.
                loadAllBgm();
                loadImage("/SPRITE2.pak", 9, 24, 0, 1);
                return 1;
        }

        return -1;
    }

    /**
     * Reads a text entry: a block count, a table of block lengths, then the blocks in order. On a
     * read error, whatever was built so far is returned, or null if the count itself failed.
     */
    public static final byte[][] readTextBlocks(int index) {
        byte[][] textBlocks = null;
        loadPak("/TEXT.pak", index);
        try {
            short diffX;
            textBlocks = new byte[diffX = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8)][];

            short[] lengths = new short[diffX];
            for (int i = 0; i < diffX; i++) {
                lengths[i] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
            }

            for (int i = 0; i < diffX; i++) {
                byte[] block = new byte[lengths[i]];
                resourceStream.read(block);
                textBlocks[i] = block;
            }
        } catch (Exception ex) {
        }

        try {
            // The stream is closed here directly; currentPath keeps the cached TEXT.pak header for
            // the next call.
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
        System.gc();
        return textBlocks;
    }

    /**
     * Releases everything a scene loaded: image slots 0 and 8 to 35, the current text, both
     * actors' scripts and profiles, their animations and the music.
     */
    public static final void resetScene() {

        for (int i = 8; i <= 35; i++)
            images[i] = null;

        images[0] = null;
        images[9] = null;
        images[10] = null;

        currentText = null;

        fighters[0].data = null;
        fighters[0].script = null;

        fighters[1].data = null;
        fighters[1].script = null;

        clearActor(0);
        clearActor(1);

        buttons[0].release();
        buttons[1].release();

        // releaseAllFinished stops started players first. closeBgm skips started players, so this
        // order lets it close them all.
        releaseAllFinished();

        closeBgm();

        System.gc();
        gcPause();
    }

    /**
     * Reads up to 65000 bytes of SPRITE1.pak into memory once. Later SPRITE1 loads then read from
     * memory instead of the resource.
     */
    public static final void openSpriteCache() {
        if (spriteCache != null)
            return;
        try {
            resourceStream = "".getClass().getResourceAsStream("/SPRITE1.pak");
            byte[] bytes = new byte[65000];
            resourceStream.read(bytes);
            spriteCache = new ByteArrayInputStream(bytes);
            resourceStream.close();
            resourceStream = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    public static final void closeSpriteCache() {
        try {
            if (spriteCache != null) {
                spriteCache.close();
                spriteCache = null;
                gcPause();
            }
        } catch (Exception ex) {
        }
    }

    // Opens a .pak archive and positions the stream at the start of the given entry
    public static final void loadPak(String path, int index) {
        try {
            // SPRITE1 reuses the cached copy when it exists. reset returns a ByteArrayInputStream
            // to its start, which it keeps as the mark until another is set.
            if (path.compareTo("/SPRITE1.pak") == 0 && spriteCache != null) {
                resourceStream = spriteCache;
                resourceStream.reset();
            } else {
                resourceStream = path.getClass().getResourceAsStream(path);
            }

            int base = 0;
            // When the archive changes, its header is parsed here: a 2-byte count, then one 4-byte
            // little-endian offset per entry, measured from the end of the header.
            if (path != currentPath) {
                currentPath = path;

                pakCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                // For example, 3 entries give a header of 2 + 12 = 14 bytes.
                headerSize = 2 + (pakCount << 2);

                for (int j = 0; j < pakCount; j++) {
                    pakOffsets[j] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                            | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                    // Entry j-1's size is the gap to the next offset.
                    if (j != 0)
                        pakSizes[j - 1] = pakOffsets[j] - pakOffsets[j - 1];
                }
            } else {
                // header already known, so it still has to be skipped
                base = headerSize;
            }

            // A freshly opened stream is at the start of the file, so a cached header must be
            // skipped as well. With a 14-byte header and an offset of 3000, 3014 bytes are
            // consumed: two chunks of 1024 and then 966.
            int remaining = base + pakOffsets[index];
            byte[] chunk = new byte[1024];
            while (remaining > 1024) {
                resourceStream.read(chunk, 0, 1024);
                remaining -= 1024;
            }

            if (remaining > 0) {
                resourceStream.read(chunk, 0, remaining);
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Ends an entry read. Close failures are ignored and the stream reference is dropped either
     * way.
     */
    public static final void closePak() {
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
        gcPause();
    }

    /**
     * Releases all 45 image slots and the array itself. images must be assigned again before
     * loadImage or resetScene are used.
     */
    public final void clearImages() {
        for (clearIndex = 0; clearIndex < 45; clearIndex++) {
            images[clearIndex] = null;
        }
        images = null;
        System.gc();
    }

    /**
     * Loads a music entry whole into memory and wraps it in a realized MIDI player. The byte array
     * is sized from pakSizes, which loadPak filled in.
     */
    public static final void loadBgm(int track) {
        if (track < 0 || track > 5)
            return;
        if (bgmPlayers == null)
            bgmPlayers = new Player[5];
        try {
            loadPak("/BGM.pak", track);
            byte[] bytes = new byte[pakSizes[track]];
            resourceStream.read(bytes);
            closePak();
            ByteArrayInputStream i = new ByteArrayInputStream(bytes);
            bgmPlayers[track] = Manager.createPlayer(i, "audio/midi");
            bgmPlayers[track].realize();
        } catch (Exception ex) {
        }
    }

    public final void loadAllBgm() {
        for (int i = 0; i < 5; i++) {
            loadBgm(i);
        }
    }

    /**
     * Loads a sound entry whole into memory and wraps it in a realized WAV player.
     */
    public static final void loadSfx(int index) {
        if (index < 0 || index > 9)
            return;
        if (sfxPlayers == null)
            sfxPlayers = new Player[9];
        try {
            loadPak("/SFX.pak", index);
            byte[] bytes = new byte[pakSizes[index]];
            resourceStream.read(bytes);
            closePak();
            ByteArrayInputStream i = new ByteArrayInputStream(bytes);
            sfxPlayers[index] = Manager.createPlayer(i, "audio/x-wav");
            sfxPlayers[index].realize();
        } catch (Exception ex) {
        }
    }

    public final void loadAllSfx() {
        for (int i = 0; i < 9; i++) {
            loadSfx(i);
        }
    }

    /**
     * Plays only while autoFight is set, and loads the track on demand. The loop count follows
     * MMAPI rules: -1 repeats without end.
     */
    public static final void playBgm(int index, int loop, int unused) {
        if (!autoFight)
            return;

        if (index < 0 || index >= 5)
            return;
        if (bgmPlayers == null || bgmPlayers[index] == null)
            loadBgm(index);

        try {
            // Stopping every started player first means this track replaces whatever was playing.
            // Prefetch must come before start.
            boolean finished = releaseAllFinished();
            bgmPlayers[index].prefetch();
            if (finished)
                bgmPlayers[index].setLoopCount(loop);
            bgmPlayers[index].start();
        } catch (Exception ex) {
            new StringBuffer().append("err ").append(ex.getMessage()).toString();
        }
    }

    public static final void playSfx(int index, int loop, int unused1, int unused2) {
        // no sound effects while track 3 or 4 is playing
        if (bgmPlayers != null)
            if ((bgmPlayers[3] != null && (bgmPlayers[3].getState() == 400))
                    || (bgmPlayers[4] != null && (bgmPlayers[4].getState() == 400)))
                return;

        // Sound effects play only while autoSkip is set. The check above suppresses them while
        // music track 3 or 4 is started (MMAPI state 400).
        if (!autoSkip)
            return;

        if (index < 0 || index >= 9)
            return;

        try {
            // Releasing first also stops any other started music track, so a sound effect cuts off
            // the music.
            releaseAllFinished();
            sfxPlayers[index].prefetch();
            sfxPlayers[index].setLoopCount(loop);
            sfxPlayers[index].start();
        } catch (Exception ex) {
            new StringBuffer().append("err ").append(ex.getMessage()).toString();
        }
    }

    public static final boolean releaseAllFinished() {
        return releaseFinishedPlayers(true, true);
    }

    /**
     * State 400 is STARTED and state 300 is PREFETCHED in MMAPI. Stopping a started player moves
     * it to prefetched, and then deallocate drops it to realized. Every existing player therefore
     * ends up realized, and failures on single players are ignored.
     */
    public static final boolean releaseFinishedPlayers(boolean sfx, boolean bgm) {
        try {
            if (bgm && bgmPlayers != null) {
                for (int i = 0; i < 5; i++) {
                    if (bgmPlayers[i] != null) {
                        if (bgmPlayers[i].getState() == 400) {
                            try {
                                bgmPlayers[i].stop();
                            } catch (Exception ex) {
                            }
                        }
                        if (bgmPlayers[i].getState() == 300) {
                            try {
                                bgmPlayers[i].deallocate();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }

            if (sfx && sfxPlayers != null) {
                for (int i = 0; i < 9; i++) {
                    if (sfxPlayers[i] != null) {
                        if (sfxPlayers[i].getState() == 400) {
                            try {
                                sfxPlayers[i].stop();
                            } catch (Exception ex) {
                            }
                        }
                        if (sfxPlayers[i].getState() == 300) {
                            try {
                                sfxPlayers[i].deallocate();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
            // Returns true unless an error escapes the loops, so the caller sees whether the sweep
            // ran to its end.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Closes and drops every music player that is not started. Started ones are kept and stay
     * playable.
     */
    public static final void closeBgm() {
        try {
            if (bgmPlayers == null)
                return;
            for (int i = 0; i < 5; i++) {
                if (bgmPlayers[i] != null)
                    if (bgmPlayers[i].getState() == 400)
                        continue;
                    else {
                        bgmPlayers[i].close();
                        bgmPlayers[i] = null;
                    }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the whole of src into copyBuffer and records its length; offset, count and mode do
     * not affect the copy. copyBuffer must hold at least src.length bytes.
     */
    public static final void copyToBuffer(byte[] src, int offset, int count, int mode) {
        int length = src.length;
        for (int i = 0; i < length; i++)
            copyBuffer[i] = src[i];

        copyLength = length;
    }

    /**
     * Returns true when every character is below 128, including for an empty string, and stops at
     * the first one that is not.
     */
    public static final boolean isAscii(String s) {
        boolean isAscii = true;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = s.charAt(i)) >= 128) {
                isAscii = false;
                break;
            }
        }
        return isAscii;
    }
}
