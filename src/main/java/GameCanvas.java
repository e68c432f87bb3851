/*
 * A two-fighter game canvas whose state lives almost entirely in static fields, read and written
 * from many places. startShake arms a time-limited camera shake, and updateCamera consumes it
 * while drawing the backdrop of the play area, a 176 by 164 strip starting at y 29. Each frame,
 * updateCamera either paints flat colour bands or moves the camera after both fighters, clamps it,
 * jitters it while a shake is live, and draws the background image with fills above and below it.
 * The caller must set graphics and advance currentTime first, and fighters[0] and fighters[1] must
 * be non-null whenever tracking runs.
 */
import com.alcatelonetouchx.CanvasPlus;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
        extends CanvasPlus
        implements Runnable {

    /**
     * Set by loadGame to the empty flag of the last record it read, or false when nothing could be
     * read.
     */
    public static boolean resumeMatch = false;
    public static boolean ready = false;
    /**
     * The single stream all loaders read from. loadPak sets it and closePak closes it, so only one
     * entry can be read at a time.
     */
    public static InputStream resourceStream;
    public static short[][] glyphIndex;
    public static short[][] glyphMeta;
    /**
     * Indexed byte tables; loadTables reads entries 113 to 142 as the names, six-digit scores and
     * character ids of the ten table rows.
     */
    public static byte[][] byteTables;
    public static byte[][] helpLines;
    public static int helpPage;
    public static int tutorialPage = 0;
    public static boolean forcePause = false;
    /**
     * Drawn by updateCamera with its top-left corner at (-cameraX, -cameraY), so a larger camera
     * value scrolls the image left or up.
     */
    public static Image backgroundImage = null;
    // ANIMATION RESOURCES
    // loaded sprite and tile images
    public static Image[] images = null;
    /**
     * initAssets allocates this as 26 rows of 4 ints.
     */
    public static int[][] slotGrid = null;
    /**
     * updateCamera draws through this and changes its clip and colour, so it must be non-null
     * before that call.
     */
    public static Graphics graphics = null;
    /**
     * updateSprites reads its lowest bit, so bit 0x10 gravity applies only on even ticks.
     */
    // frame counter
    public static int animTick = 0;
    public long lastFrameTime = 0L;
    /**
     * startShake and updateCamera measure the shake window against this value, so it has to be
     * advanced before either runs in a frame.
     */
    public static long currentTime = 0L;
    public static int frameCount = 0;
    public static int actionCount = 0;
    public static int transitionTicks = 0;
    public static int overlayStage = 0;
    public static boolean autoMove = false;
    public static boolean holdReady = false;
    public long lastHoldStamp = 0L;
    public static Object currentScreen = null;
    public static boolean blinkToggle = true;
    public static boolean repaintNeeded = true;
    /**
     * While negative, updateCamera draws the background image; any value of zero or more is used
     * as a solid colour that covers the whole play area instead.
     */
    public static int flashColor = -1;
    public static int flashTimer = -1;
    /**
     * Used with stageVariant as the row and column of skyColors and groundColors, so both must
     * stay between 0 and 2.
     */
    public static int stageIndex;
    public static int stageVariant;
    public static int hintTimer = -1;
    /**
     * Bit map of HUD regions to repaint: 0x80 full frame, 1/2 health bars, 4/8 power bars,
     * 0x10/0x20 roundWins, 0x40 timer, 0x100 score, 0x200-0x1000 status text positions; drawHud zeroes
     * it after each pass.
     */
    /**
     * updateSprites sets bit 0x100 whenever a carried fighter's health reaches zero.
     */
    /**
     * advanceStep sets all nine low bits (511), and registerHit can OR in the value 4.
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
    public static String headerText;
    public static boolean carryScore = false;
    public static int bonusScore = 0;
    // ANIMATION OBJECTS
    /**
     * One animation loader per actor. updateActor step 0 reloads an actor's animation only when
     * the loader's animIndex differs from the one wanted.
     */
    public static AnimLoader[] actorAnims = new AnimLoader[2];
    public static AnimPlayer bigFont = new AnimPlayer();
    public static AnimLoader menuAnims = new AnimLoader();
    public static AnimPlayer bulletAnim = new AnimPlayer();
    public static AnimLoader effectAnims = new AnimLoader();
    public static AnimPlayer sparkAnim = new AnimPlayer();
    public static AnimLoader hudAnims = new AnimLoader();
    public static AnimPlayer barPainter = new AnimPlayer();
    /**
     * updateCamera reads posX and posY from both entries whenever tracking is on, so neither may
     * be null then.
     */
    // GAME STATE
    // 2-slot fighter array
    /**
     * loadGame and saveGame read and write progress and health on these entries, so both slots
     * must be filled before either runs.
     */
    public static Fighter[] fighters = new Fighter[2];
    /**
     * checkPauseRequest and resumeFromPause reset both entries.
     */
    public static Fighter[] savedFighters = new Fighter[2];
    public int continuesLeft;
    // HERO STATS
    /**
     * Saved in game snapshots; after a full load, actorState[1] == 6 picks the screen to resume
     * on.
     */
    public static int[] actorState = new int[2];
    public int[] actorDirection = new int[2];
    public int[] spriteIds = new int[2];
    /**
     * playerScores and rewards are indexed by the owner's playerIndex, and both gain 3000 when a carried
     * fighter is beaten.
     */
    public static int[] playerScores = new int[2];
    public static int[] rewards = new int[2];
    public static int[] statLines = new int[7];
    public static boolean bonusAdded = false;
    public byte[] roundWins = new byte[2];
    /**
     * When true, drawHud skips every right-hand element (second health and power bars, right
     * roundWins, bit 0x400 text) and draws a different title text.
     */
    public static boolean bonusStage = false;
    public static int score = 0;
    /**
     * Counts projectiles that leave past the left edge without reflecting, and non-reflecting
     * projectiles stopped by a fighter in attackNearby.
     */
    public static int missCount;
    public int[] slotOwners = new int[4];
    public static int gameState = 0;
    public int clearedCourse = -1;
    public static int levelIndex = 0;
    public int energy = 100;
    public int loadStep = 0;
    public int cursor = 0;
    public static int menuIndex = 0;
    public int cursorRow = 0;
    public static int savedCursor = -1;
    public int roundWinner = 0;
    public static int fighterGap = 100;
    /**
     * Work area for loadImage. An entry's first part, its chosen frame and its second part must
     * fit here together, within 20480 bytes.
     */
    public static byte[] buffer = new byte[20480];
    public static int course = 0;
    public static int difficulty = 3;
    public static int gameSpeed = 1;
    public static boolean fullPower = false;
    public static boolean retireEnabled = false;
    public int winTarget = 0;
    public int continueCount = 0;
    public static int timeLeft = 0;
    /**
     * While not -1, drawHud draws bigFont each frame; countdown, if not -1, ends this after that
     * many frames.
     */
    public static int delay = -1;
    public static int countdown = -1;
    /**
     * Any value other than -1 makes updateCamera paint both colour bands instead of the stage,
     * whatever backdropLayers holds.
     */
    public static int backdropIndex = -1;
    public static int[] choiceValues = new int[2];
    /**
     * Bit flags. Bits 0x1 and 0x2 start set. handleDirectionInput moves them into 0x4 and 0x8 and
     * records 0x20 and 0x40. drawCharacterSelect reads 0x1, 0x4 and 0x8.
     */
    public byte flags = 3;
    /**
     * Grid geometry is recomputed every frame by both option menus. tileWidth and tileHeight hold
     * one panel tile's width and height.
     */
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    public static int gridX = 0;
    public static int gridY = 0;
    public static int gridSize = 0;
    /**
     * Both option menus use this as the highlighted row. The arrow moves 19 px per row.
     */
    public static int menuCursor = 0;
    public static int dialogSel = 0;
    public static byte inputMode = 1;
    /**
     * resumeFromPause consults this only when the current screen is one of 51, 65 or 69 to 73.
     */
    public static byte pendingScreen;
    public static boolean tutorialActive = false;
    /**
     * Current step of the sequence; -1 before the first advanceStep, which raises it to 0.
     */
    public static int tutorialStep = -1;
    /**
     * When tutorialStep reaches this value, advanceStep calls resetState(true); it drops to 4 when
     * the second phase starts.
     */
    public static int endStep = 5;
    public static boolean bossFight = false;
    public static boolean secondPhase = false;
    public static boolean bonusActive = false;
    /**
     * One flag per step: indices 0-4 for the five boss steps and 5-8 for the four second-phase
     * steps.
     */
    public static boolean[] achievedFlags = new boolean[9];
    public static boolean pressed = false;
    /**
     * Bit 1 and bit 2 choose the band groups for the next banded backdrop; updateCamera resets
     * this to 0 after painting, so the bits must be set again before every frame that needs them.
     */
    public static int backdropLayers = 0;
    public static int savedDifficulty = 0;
    public static int blinkCounter = 0;
    public static boolean recentreFlag = false;
    public static int bonusTicks = 0;
    public static boolean tutorialOn = true;
    public static int tutorialCount = 0;
    public static int cachedHealth = 0;
    public static boolean needsReload = false;
    /**
     * The score table is ten parallel arrays indexed by rank. saveScores writes them in order, and
     * loadScores rebuilds them in the same order.
     */
    public static String[] names = new String[10];
    public static int[] scores = new int[10];
    public static byte[] characterIds = new byte[10];
    public static String[] highNames = new String[10];
    /**
     * The survival table's win counts, kept as chars: loadTables fills 10 down to 1, and findRank
     * compares against them numerically.
     */
    public static char[] survivalWins = new char[10];
    public static byte[] highCharacterIds = new byte[10];
    public static int scrollRows = 0;
    public static int listMode = 0;
    public static int entryCount = 0;
    public static int elapsedSeconds = 0;
    public static int winStreak = 0;
    public static int hours = 0;
    public static int minutes = 0;
    public static int ranking = 0;
    public static String statsLine1 = null;
    public static String statsLine2 = null;
    public static boolean newRecord = false;
    public static String enteredName = null;
    public static int nameCursor = 0;
    public static char[] charBuffer = new char[1];
    public static int insertRank = 0;
    public static boolean hasSaveData = false;
    /**
     * animMap, sequenceMap and spriteMap are indexed by an actor's actorState, so that state must
     * stay between 0 and 3.
     */
    public static byte[] animMap = {
        0, 1, 2, 3
    };
    public static byte[] sequenceMap = {
        0, 1, 2, 3
    };
    public static byte[] fighterSprites = {
        22, 20, 21, 19
    };
    public static byte[] spriteMap = {
        6, 7, 9, 8
    };
    public static byte[] fighterAnims = {
        10, 12, 11, 13
    };
    /**
     * Row i lists the three values from 0 to 3 other than i.
     */
    public static byte[][] stageTable = new byte[][] {
        {
            1, 2, 3
        },
        {
            0, 2, 3
        },
        {
            1, 0, 3
        },
        {
            0, 2, 1
        }
    };
    public static byte turn = -1;
    public static byte[][] stageSettings = new byte[][] {
        {
            1, 0
        },
        {
            0, 0
        },
        {
            2, 0
        }
    };
    // Fill colour above the background image, per stage and variant
    public static int[][] skyColors = new int[][] {
        {
            0x362F2D, 0x362F2D, 0x362F2D
        },
        {
            0x5E9551, 0x5E9551, 0x5E9551
        },
        {
            0x343332, 0x343332, 0x343332
        }
    };
    // Fill colour below the background image, per stage and variant
    public static int[][] groundColors = new int[][] {
        {
            0x000000, 0x000000, 0x000000
        },
        {
            0x000000, 0x000000, 0x000000
        },
        {
            0x000000, 0x000000, 0x000000
        }
    };
    /**
     * Indexed as [course][levelIndex] at the end of loadGame, so both values must be in range
     * after a load.
     */
    public static int[][] stageBonus = new int[][] {
        {
            0x08, 0x04, 0x04, 0x00, 0x04, 0x05, 0x00, 0x0A, 0x0F, 0x12
        },
        {
            0x2A, 0x03, 0x04, 0x00, 0x06, 0x07, 0x00, 0x08, 0x0B, 0x04
        },
        {
            0x3C, 0x03, 0x04, 0x00, 0x07, 0x08, 0x00, 0x08, 0x08, 0x0A
        },
        {
            0x50, 0x01, 0x02, 0x00, 0x03, 0x03, 0x00, 0x03, 0x04, 0x04
        }
    };
    public static byte[][] levelData = new byte[][] {
        {
            0x00, 0x01, 0x02, 0x03, 0x04
        },
        {
            0x00, 0x05
        },
        {
            0x00, 0x06, 0x07
        },
        {
            0x08, 0x09
        }
    };
    public static short[] roundTimes = new short[] {
        30, 45, 60, 99, 0
    };
    public static byte[] startMeter = new byte[] {
        26, 42, 52
    };
    /**
     * Time, on the currentTime scale, until which updateCamera adds random offsets of up to
     * shakeAmplitude pixels to the camera.
     */
    public static long shakeUntil = 0L;
    public static int shakeAmplitude = 0;
    /**
     * Camera position before any shake offset, recorded by updateCamera each frame that tracking
     * runs and by the round setup. Tracking starts from it, so no shake offset carries over.
     */
    public int cameraBaseX;
    public int cameraBaseY;
    /**
     * When false, updateCamera leaves cameraX and cameraY where they are and only redraws at that
     * position.
     */
    public boolean introDone = true;
    // SPRITE SLOTS (12 each)
    // screen X positions
    public static int[] spriteX = new int[12];
    // screen Y positions
    public static int[] spriteY = new int[12];
    // horizontal velocities
    public static int[] spriteVelX = new int[12];
    // vertical velocities
    public static int[] spriteVelY = new int[12];
    /**
     * Per-slot flags: 0 marks a free slot, bit 4 keeps an occupied slot from being reused, bit 1
     * makes the sprite copy its owner's animation.
     */
    /**
     * A value of 0 marks a free slot. Bits read here: 2 moves only while fighters[0].moveState is
     * negative, 4 collides with projectiles and fighters, 8 adds gravity every frame, 0x10 every
     * other frame, 0x20 bounces at y 181, 0x40 may be reflected once, and 0x80 marks that
     * reflection. 0x100 and 0x200 carry a fighter, and 0x400 pins the slot between the fighters.
     */
    // per-slot behaviour flags
    public static int[] flags2 = new int[12];
    // animation ids
    public static int[] groups = new int[12];
    /**
     * Created in loadStage case 15; their box data feeds findCollision and Fighter.checkHit.
     */
    public static AnimPlayer[] spriteAnims;
    // fighter that spawned the slot
    public static Fighter[] owners = new Fighter[12];
    // fighter carried along by the slot
    public static Fighter[] projectiles = new Fighter[12];
    // INPUT HANDLING
    public static int keyPresses;
    public static int keyReleases;
    public static int pressedKeys;
    /**
     * Keys pressed and released in the same batch; updateInputState clears them from pressedKeys one
     * frame later.
     */
    public static int releasedKeys;
    /**
     * pressedKeys as it was before the latest updateInputState.
     */
    public static int lastHeld;
    public static boolean skipEnabled = false;
    /**
     * Set to the index of the last key sequence completed in keyPressed.
     */
    public static byte pendingAction = -1;
    /**
     * Every value is a single bit, so a pattern entry can be tested against a bitmask.
     */
    public static final int[][] keySequences = {
            {16384, 65536, 512, 32768, 256, 1024},
            {256, 1024, 32768, 512, 16384, 65536},
            {8192, 16384, 256, 2048, 65536, 1024},
            {2048, 65536, 1024, 8192, 16384, 256}
    };
    /**
     * Index of the sequence being matched, or -1 or below while none is in progress; sequencePos is
     * the element matched last.
     */
    public static byte sequenceState = -1;
    public static byte sequencePos = -1;
    public static boolean dirty = true;
    // LAYOUT
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * After tracking, updateCamera keeps this between 0 and 142, and it is also clamped again
     * after shake is added.
     */
    /**
     * spawnSprite splits the area from here into lanes 44 pixels wide.
     */
    public static int cameraX = 0;
    /**
     * Starts at the same -7 offset that updateCamera subtracts from its vertical target.
     */
    public static int cameraY = -7;
    /**
     * Whole copy of SPRITE1.pak held in memory. While this is set, loadPak rewinds it instead of
     * opening the resource, and loadImage leaves it open afterwards.
     */
    public static ByteArrayInputStream spriteCache = null;
    /**
     * Names the archive whose header is cached in pakCount, pakOffsets, headerSize and pakSizes.
     * It is compared by reference, which matches because callers pass the same string literals.
     */
    public static String currentPath;
    public static int pakCount;
    public static int[] pakOffsets = new int[50];
    public static int headerSize;
    /**
     * Entry sizes taken from the difference between consecutive offsets. loadBgm and loadSfx size
     * their read buffers from these values.
     */
    public static int[] pakSizes = new int[50];
    public static boolean musicSetting = false;
    public static boolean musicOn = false;
    public static boolean soundSetting = false;
    public static boolean soundOn = false;
    /**
     * Five MIDI players, one per track, created on demand by loadBgm. sfxPlayers holds WAV players
     * created by loadSfx.
     */
    public static Player[] bgmPlayers;
    public static Player[] sfxPlayers;
    public static byte[] copyBuffer = new byte[1024];
    public static int copyLength;
    public static Font italicFont = CanvasPlus.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static Font smallFont = CanvasPlus.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font smallFont2 = CanvasPlus.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font systemFont = CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        byte[] smallIds = {7, 8, 9, 10};
        byte[] extendedIds = {7, 8, 9, 10, 11, 3};
        boolean[] soundReady = {false, false, false, false, false};
        short[] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        short[] stepTable = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
        };
        byte[] riffHeader = {82, 73, 70, 70};
        byte[] waveHeader = {87, 65, 86, 69};
        byte[] fmtHeader = {102, 109, 116, 32};
        byte[] dataHeader = {100, 97, 116, 97};
        byte[] fmtLength = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] numChannels = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        CanvasPlus.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public int scrollTop = 0;
    /**
     * Counts drawCharacterSelect calls. The test value mod 4 below 2 gives a two-on, two-off blink.
     */
    public static long deadline;
    public static boolean confirmShown;
    public static int ticksLeft;
    public static int roundTime;
    public static boolean flashMessage;
    public static int unlockMask;
    public static boolean fadeIn = true;
    /**
     * paint returns at once until run has finished initAssets.
     */
    private boolean initializing = true;
    public static byte[] currentText;
    public byte clearIndex;
    /**
     * Scratch value reused by updateCamera, first as the eased horizontal step and then as band
     * positions, so it holds nothing useful between calls.
     */
    public int delta;
    /**
     * Scratch value in updateCamera for the height of the ground band.
     */
    public int groundHeight;
    public int diffX;
    public int diffY;
    /**
     * updateCamera never moves the camera while this equals 2, 3, 51, 65 or 69 to 73.
     */
    /**
     * Selects layout variants. 9 and 10 change the main menu, 66 turns on outlined text, and 6, 7,
     * 13 and 59 pick the dialog title.
     */
    /**
     * -1 ends the loop in run.
     */
    public static byte screenId = 68;
    public static byte direction = 1;
    public static boolean transitioning = false;
    /**
     * Created only in run, so randomBetween works only after run has started.
     */
    public static Random random = null;
    public static int randomValue = 0;
    public static long frameStartTime;
    public static long splogoStart;
    public static long monternetStart;
    public static boolean monternetDone = false;
    public static boolean splogoDone = false;
    public static Image splogoImage;
    public static Image monternetImage;
    /**
     * saveGame writes into the existing array without allocating it. loadGame replaces it with the
     * record it reads, so its length follows the last loaded record.
     */
    public static byte[] saveBuffer = new byte[33];
    public static boolean hardMode;
    /**
     * Needs at least 202 bytes: 12 header bytes plus 10 entries of 19 bytes each.
     */
    public static byte[] saveRecord = new byte[207];
    /**
     * loadScores writes six digits and five name bytes into these by index, so they must already
     * hold at least 6 and 5 bytes.
     */
    public static byte[] digits = new byte[6];
    public static byte[] tagBytes = new byte[5];
    public static Object savedScreenObj = null;
    /**
     * Set true only around the left-hand drawArrow calls of the option menus and cleared right
     * after.
     */
    public boolean facingLeft;
    /**
     * Scratch counters shared by the drawing methods; byteIndex also carries the power-bar colour,
     * so neither holds a value between calls.
     */
    // LOOP VARS
    /**
     * loopIndex, byteIndex and diffX are scratch fields shared by the loaders. loadImage
     * overwrites loopIndex, so a caller must not count on these keeping their values across a call
     * to another loader.
     */
    /**
     * Cursors shared by the save and load loops. Because they are fields and not locals, a save
     * and a load must never interleave.
     */
    /**
     * Loop counters shared by loadTables, findRank and findScoreRank, so these calls must not
     * interleave.
     */
    public int loopIndex;
    public int byteIndex;
    /**
     * Scratch values shared by the drawing methods. workValue also carries into the next
     * drawCharacterSelect call, where the blink test reads it before it is reassigned.
     */
    public int workIndex;
    public int workValue;
    public int workStage;
    public int previewIndex;

    /**
     * Kind 0 gives a milder 800-unit shake of 4 pixels, and any other kind gives 1000 units at 6
     * pixels. Each call replaces the deadline rather than extending it, so a kind 0 shake started
     * during a longer one can end it early. For example, with currentTime 5000 and kind 1,
     * shakeUntil becomes 6000 and shakeAmplitude 6.
     */
    public static final void startShake(int kind) {
        int duration;
        int amplitude;

        if (kind == 0) {
            duration = 800;
            amplitude = 4;
        }
        else {
            duration = 1000;
            amplitude = 6;
        }

        shakeUntil = currentTime + duration;
        shakeAmplitude = amplitude;
    }

    public final void updateCamera() {
        // The banded backdrop is used when a backdrop index is set, or when tutorialActive is true and
        // gameState is 0 or 6; every other case draws the stage background.
        if (backdropIndex != -1 || (tutorialActive && (gameState == 0 || gameState == 6)))
        {
            // Clips to the play area from y 29 to 193, so the last band, which reaches y 197, is
            // cut off at the bottom.
            graphics.setClip(0, 29, 176, 164);
            if (backdropIndex != -1) {
                // Forces both band groups on, so the whole area from y 29 down is painted.
                backdropLayers = 1 | 0x2;
            }
            // Bit 1 paints the upper bands, bit 2 the lower bands
            if ((backdropLayers & 1) != 0) {
                graphics.setColor(0x10003E);
                graphics.fillRect(0, 29, 176, 31);
            }
            if ((backdropLayers & 1) != 0) {
                graphics.setColor(0x220082);
                graphics.fillRect(0, 60, 176, 25);
            }
            if ((backdropLayers & 1) != 0) {
                graphics.setColor(0x3300C5);
                graphics.fillRect(0, 85, 176, 9);
            }
            if ((backdropLayers & 0x2) != 0) {
                graphics.setColor(0x3300C5);
                graphics.fillRect(0, 94, 176, 17);
            }
            if ((backdropLayers & 0x2) != 0) {
                graphics.setColor(0x4200FF);
                graphics.fillRect(0, 111, 176, 86);
            }
            backdropLayers = 0;
        } else {
            // The empty branch skips all camera movement for these screens, or when following is
            // off, but the code below still draws at the current camera position.
            if (screenId == 2 || screenId == 3 || screenId == 51 || screenId == 65 || screenId == 69 || screenId == 70 || screenId == 71 || screenId == 72 || screenId == 73 || !introDone) {}
            else {
                cameraX = cameraBaseX;
                // Each fighter is checked in turn. If it is left of the view, the camera snaps so
                // the fighter sits on the left edge. Within 40 pixels of the edge, the camera
                // eases by at most 2 pixels toward the spot that centres the midpoint of both
                // fighters. For example, at posX 50 and 150 the target is (200-176)/2 = 12, so
                // from cameraX 20 the step of -8 is clamped to -2 and cameraX becomes 18.
                if (fighters[0].posX < cameraX) {
                    cameraX -= cameraX - fighters[0].posX;
                } else if (fighters[0].posX < cameraX + 40) {
                    delta = (fighters[0].posX + fighters[1].posX - 176) / 2 - cameraX;
                    if (delta < -2) {
                        delta = -2;
                    } else if (delta > 2) {
                        delta = 2;
                    }
                    cameraX += delta;
                } else if (fighters[0].posX > cameraX + 176) {
                    cameraX += fighters[0].posX - (cameraX + 176);
                } else if (fighters[0].posX > cameraX + 176 - 40) {
                    delta = (fighters[0].posX + fighters[1].posX - 176) / 2 - cameraX;
                    if (delta < -2) {
                        delta = -2;
                    } else if (delta > 2) {
                        delta = 2;
                    }
                    cameraX += delta;
                }
                // Fighter 1 is checked after fighter 0, so when both are at opposite edges the
                // later adjustment decides the final position.
                if (fighters[1].posX < cameraX) {
                    cameraX -= cameraX - fighters[1].posX;
                } else if (fighters[1].posX < cameraX + 40) {
                    delta = (fighters[1].posX + fighters[0].posX - 176) / 2 - cameraX;
                    if (delta < -2) {
                        delta = -2;
                    } else if (delta > 2) {
                        delta = 2;
                    }
                    cameraX += delta;
                } else if (fighters[1].posX > cameraX + 176) {
                    cameraX += fighters[1].posX - (cameraX + 176);
                } else if (fighters[1].posX > cameraX + 176 - 40) {
                    delta = (fighters[1].posX + fighters[0].posX - 176) / 2 - cameraX;
                    if (delta < -2) {
                        delta = -2;
                    } else if (delta > 2) {
                        delta = 2;
                    }
                    cameraX += delta;
                }
                // Limits horizontal scrolling to 0 to 142 before the shake is applied.
                if (cameraX > 142) {
                    cameraX = 142;
                } else if (cameraX < 0) {
                    cameraX = 0;
                }
                // Aims at half the fighters' average height, less 90. For example, with both at
                // posY 100 the result is 200/4 - 90 = -40, which the floor lifts to -30 and the
                // offset below turns into -37.
                cameraY = (fighters[0].posY + fighters[1].posY) / 4 - 90;

                if (cameraY < -30) {
                    cameraY = -30;
                }
                // The floor of -30 is applied before this offset, so the lowest value tracking can
                // produce is -37, and there is no upper limit.
                cameraY -= 7;
                cameraBaseX = cameraX;
                cameraBaseY = cameraY;
                // Both axes get an independent random offset between plus and minus shakeAmplitude
                // for as long as the deadline has not passed.
                if (currentTime < shakeUntil) {
                    cameraX = cameraBaseX + randomBetween( -shakeAmplitude,  shakeAmplitude);
                    cameraY = cameraBaseY + randomBetween( -shakeAmplitude,  shakeAmplitude);
                }

                // Clamps horizontal position again because the shake offset can push it past 0 or
                // 142; the vertical position is not clamped after the shake.
                if (cameraX > 142) {
                    cameraX = 142;
                } else if (cameraX < 0) {
                    cameraX = 0;
                }

            }
            viewX = cameraX;
            viewY = cameraY;
            graphics.setClip(0, 29, 176, 164);
            if (flashColor < 0) {
                graphics.drawImage(backgroundImage, -cameraX, -cameraY, Graphics.LEFT | Graphics.TOP);
                // This is the gap between the clip top at y 29 and the image top at -cameraY. For
                // example, at cameraY -37 it is 8, so y 29 to 37 gets the sky colour; at -29 or
                // above there is no gap to fill.
                delta = -cameraY - 29;
                if (delta > 0) {
                    graphics.setColor(skyColors[stageIndex][stageVariant]);
                    graphics.fillRect(0, 29, 176, delta);
                }
                // This is the row 186 pixels below the image top, and the gap from it to the clip
                // bottom at 193 gets the ground colour. At cameraY 10 that row is 176, so 17 rows
                // are filled; at -37 it is 223 and nothing is filled.
                delta = -cameraY + 186;
                groundHeight = 193 - delta;
                if (groundHeight > 0) {
                    graphics.setColor(groundColors[stageIndex][stageVariant]);

                    graphics.fillRect(0, delta, 176, groundHeight);
                }
            } else {
                // A flash colour replaces the whole stage, image and fills alike, for as long as
                // flashColor stays non-negative.
                graphics.setColor(flashColor);
                graphics.fillRect(0, 29, 176, 164);
            }
            return;
        }


    }

    /*
     * Draws the fight HUD, a loading screen and a progress screen on a 176x220 canvas, and hands out
     * sprite slots, all through static fields shared across the class. Other code sets bits in
     * dirtyMask; drawHud repaints only the top-bar (y 0-28) and bottom-bar (y 193-203) regions those
     * bits name, then clears the mask. showMessage fills statusText and starts messageTimer, and
     * drawHud keeps setting the matching text bit until the timer runs out. drawLoadScreen paints its
     * fixed layout once while fadeIn is set and redraws its progress strip on every call. allocSprite
     * writes one slot across the parallel arrays spriteX through spriteAnims.
     */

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
            if (tutorialActive) {
                if (tutorialStep == 0 && secondPhase) {
                    bigFont.setAnimation(8);
                }
                bigFont.draw(88, 106, false);
            } else {
                bigFont.draw(88, 84, false);
            }
            registerHit(0, 0, 1, false, null);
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
            if (!bonusStage) {
                GameCanvas.graphics.drawRect(101, 20, 49, 8);
                if (gameState != 5) {
                    drawBytesText(byteTables[37 + actorState[1]], 1, 100, 21, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    drawBytesText(byteTables[66], 1, 88, 1, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                drawBytesText(byteTables[54], 1, 172, 6, Graphics.RIGHT | Graphics.TOP);
            }
        }
        // Score box; in gameState 5 it is never drawn, and in gameState 2 it shows winStreak instead
        // of playerScores[0].
        if ((dirtyMask & 0x100) != 0 && gameState != 5) {
            GameCanvas.graphics.setClip(0, 0, 176, 29);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(26, 0, 48, 19);
            String padding = "";
            int value = playerScores[0];
            if (gameState == 2) {
                value = winStreak;
            }
            // left-pad the value with zeros to six digits
            this.loopIndex = 100000;
            // Worked example: value 42 passes the tests at 100000, 10000, 1000 and 100, then fails
            // at 10, giving "000042"; value 0 stops at 1 with five zeros, giving "000000". Values
            // of a million or more get no padding.
            while (this.loopIndex > 1 && value < this.loopIndex) {
                padding = padding + "0";
                this.loopIndex /= 10;
            }
            GameCanvas.drawText(padding + value, 1, 70, 21, Graphics.RIGHT | Graphics.BOTTOM);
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
        if ((dirtyMask & 2) != 0 && !bonusStage) {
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
            barPainter.paletteBase = this.actorDirection[0];
            barPainter.setAnimation(5);
            barPainter.setFrame(actorState[0]);
            barPainter.draw(88, 3, false);
            if (!bonusStage) {
                barPainter.facingRight = false;
                barPainter.paletteBase = this.actorDirection[1];
                barPainter.setAnimation(5);
                barPainter.setFrame(actorState[1]);
                barPainter.draw(88, 3, false);
                barPainter.facingRight = true;
            }
        }
        // Timer box; with difficulty 4 and a second fighter present it shows a stored text in
        // place of the number, and a negative timeLeft is shown as 0.
        if ((dirtyMask & 0x40) != 0 && gameState != 5) {
            GameCanvas.graphics.setClip(0, 0, 176, 29);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(75, 11, 26, 17);
            if (difficulty == 4 && !bonusStage) {
                drawBytesText(byteTables[28], 0, 88, 29, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                GameCanvas.drawText(String.valueOf(timeLeft < 0 ? 0 : timeLeft), 0, 88, 29, Graphics.HCENTER | Graphics.BOTTOM);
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
            if (!bonusStage) {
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
        if ((dirtyMask & 8) != 0 && !bonusStage) {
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
                GameCanvas.graphics.drawImage(image, 88, 203, Graphics.HCENTER | Graphics.BOTTOM);
                System.gc();
            }
        } catch (Exception e) {
        }
        // Lives icons are skipped on screens 46, 2, 3, 51 and 65, while tutorialActive is set, and while a
        // confirmation is shown. Each icon is 6 pixels from the last: left ones step right from 0,
        // right ones step left from 176.
        if (screenId != 46 && screenId != 2 && screenId != 3 && screenId != 51 && screenId != 65) {
            if ((dirtyMask & 0x10) != 0 && !tutorialActive && !confirmShown) {
                GameCanvas.graphics.setClip(0, 193, 176, 11);
                barPainter.paletteBase = 0;
                barPainter.setAnimation(3);
                this.loopIndex = 0;
                while (this.loopIndex < this.roundWins[0]) {
                    barPainter.draw(0 + this.loopIndex * 6, 220, false);
                    ++this.loopIndex;
                }
            }
            if ((dirtyMask & 0x20) != 0 && !bonusStage && !tutorialActive && !confirmShown) {
                GameCanvas.graphics.setClip(0, 193, 176, 11);
                barPainter.paletteBase = 0;
                barPainter.setAnimation(3);
                barPainter.facingRight = false;
                this.loopIndex = 0;
                while (this.loopIndex < this.roundWins[1]) {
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
            GameCanvas.drawText(statusText, 0, 10, 46, Graphics.LEFT | Graphics.TOP);
        }
        if ((dirtyMask & 0x400) != 0 && !bonusStage) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.drawText(statusText, 0, 166, 46, Graphics.RIGHT | Graphics.TOP);
        }
        if ((dirtyMask & 0x800) != 0) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.drawText(statusText, 0, 88, 46, Graphics.HCENTER | Graphics.TOP);
        }
        if ((dirtyMask & 0x1000) != 0) {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.drawText(statusText, 1, 166, 32, Graphics.RIGHT | Graphics.TOP);
        }
        // With both pressed and tutorialActive set, the overlay replaces the screen-31 animation; its x
        // depends on whether gameState is 6.
        if (pressed && tutorialActive) {
            drawSoftKeys(gameState == 6 ? 20 : 78, 76);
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
     * Sets the status text for the given side; text ids 59-64 carry a value from the fighter or score count.
     */
    public static final void showMessage(int side, int textId) {
        // Messages are accepted only on screens 31, 39 and 42 and only while tutorialActive is false;
        // otherwise the call does nothing.
        if (!tutorialActive && (screenId == 31 || screenId == 39 || screenId == 42)) {
            // Id 60 appends the fighter's percent after the text, id 59 puts its hitCount first,
            // ids 61-64 put score first, and any other id uses the text alone.
            if (textId == 60) {
                try {
                    // If decoding fails the exception is swallowed and statusText keeps its old
                    // value, yet the side and timer below are still set, so the old text is shown
                    // again.
                    statusText = new String(byteTables[textId], "UTF-8") + " " + fighters[side].percent + " %";
                } catch (Exception e) {
                }
            } else if (textId == 59) {
                try {
                    statusText = fighters[side].hitCount + " " + new String(byteTables[textId], "UTF-8");
                } catch (Exception e) {
                }
            } else if (textId != 62 && textId != 61 && textId != 63 && textId != 64) {
                try {
                    statusText = new String(byteTables[textId], "UTF-8");
                } catch (Exception e) {
                }
            } else {
                try {
                    statusText = score + " " + new String(byteTables[textId], "UTF-8");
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
            GameCanvas.drawText(toText(byteTables[74]), 1, 88, 179, Graphics.HCENTER | Graphics.TOP);
            bulletAnim.setAnimation(12);
            bulletAnim.draw(88, 102, false);
            bulletAnim.setAnimation(13);
            this.loopIndex = actorState[0];
            bulletAnim.setFrame(this.loopIndex);
            // Portrait frames are capped at 1, so a direction of 2 or more uses frame 1.
            bulletAnim.paletteBase = this.actorDirection[0] > 1 ? 1 : this.actorDirection[0];
            bulletAnim.draw(-6, 0, false);
            currentText = byteTables[37 + this.loopIndex];
            GameCanvas.drawText(toText(currentText).toUpperCase(), 0, 10, 82, Graphics.LEFT | Graphics.VCENTER);
            bulletAnim.setAnimation(14);
            this.byteIndex = actorState[1];
            bulletAnim.setFrame(this.byteIndex);
            // The right portrait uses cachedHealth as its frame while tutorialActive, or on level 1 with
            // secondPhase set.
            if (tutorialActive || levelIndex == 1 && secondPhase) {
                bulletAnim.paletteBase = cachedHealth;
            } else {
                bulletAnim.paletteBase = this.actorDirection[1] > 1 ? 1 : this.actorDirection[1];
            }
            bulletAnim.draw(182, 210, false);
            currentText = byteTables[37 + this.byteIndex];
            GameCanvas.drawText(toText(currentText).toUpperCase(), 0, 166, 180, Graphics.RIGHT | Graphics.VCENTER);
            currentText = byteTables[41 + this.spriteIds[0]];
            copyToBuffer(currentText, 1, 116, 60);
            drawStyledText(copyBuffer, copyLength, 1, 118, 42, Graphics.HCENTER | Graphics.VCENTER);
            currentText = byteTables[41 + this.spriteIds[1]];
            copyToBuffer(currentText, 1, 116, 60);
            drawStyledText(copyBuffer, copyLength, 1, 58, 145, Graphics.HCENTER | Graphics.VCENTER);
            currentText = null;
            // Clearing fadeIn makes later calls redraw only the progress strip; set it again to
            // repaint the whole layout.
            fadeIn = false;
            GameCanvas.gcPause();
        }
        GameCanvas.graphics.setColor(0x868686);
        GameCanvas.graphics.fillRect(63, 199, 50, 2);
        // loadStep is shown as a share of 11 steps on a 50-pixel strip: 5 steps gives 50 * 5 /
        // 11 = 22 pixels.
        if (this.loadStep > 0) {
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.fillRect(63, 199, 50 * this.loadStep / 11, 2);
        }
        GameCanvas.gcPause();
    }

    /**
     * Blanks the whole screen, then draws the percentage bar and its caption on it.
     */
    public final void drawProgressScreen(int percent) {
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 176, 220);
        this.drawProgressBar(percent);
    }

    /**
     * percent is a percentage of a 50-pixel strip at y 190: percent 40 fills 20 pixels, and percent of 0 or less
     * leaves only the grey track.
     */
    public final void drawProgressBar(int percent) {
        GameCanvas.graphics.setColor(0x868686);
        GameCanvas.graphics.fillRect(63, 190, 50, 2);
        if (percent > 0) {
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.fillRect(63, 190, 50 * percent / 100, 2);
        }
        GameCanvas.graphics.setColor(0x868686);
        GameCanvas.drawText(toText(byteTables[74]), 1, 88, 170, Graphics.HCENTER | Graphics.TOP);
        System.gc();
    }

    /*
     * Takes a free sprite slot (or, failing that, one without flag 4) out of 12; returns -1 if none.
     */
    public static final int allocSprite(Fighter fighter, int x, int y, int velX, int velY, int anim, int group, int slotFlags) {
        // The parallel arrays must already hold at least 12 entries, with spriteAnims filled in.
        int slot;
        // First pass takes the lowest slot whose flags are 0.
        for (slot = 0; slot < 12 && flags2[slot] != 0; ++slot) {
        }
        if (slot >= 12) {
            // If every slot is busy, the second pass overwrites the lowest slot without bit 4, so
            // only slots flagged 4 are protected from reuse.
            for (slot = 0; slot < 12 && (flags2[slot] & 4) != 0; ++slot) {
            }
            if (slot >= 12) {
                // All 12 slots hold bit 4, so nothing is changed and the caller gets -1.
                return -1;
            }
        }
        GameCanvas.spriteX[slot] = x;
        GameCanvas.spriteY[slot] = y;
        GameCanvas.spriteVelX[slot] = velX;
        GameCanvas.spriteVelY[slot] = velY;
        GameCanvas.flags2[slot] = slotFlags;
        GameCanvas.owners[slot] = fighter;
        GameCanvas.groups[slot] = group;
        // With flag bit 1 the sprite reuses the owner's animation source and current frame;
        // otherwise it draws from effectAnims.
        if ((GameCanvas.flags2[slot] & 1) != 0) {
            GameCanvas.spriteAnims[slot].loader = fighter.animPlayer.loader;
            GameCanvas.spriteAnims[slot].paletteBase = fighter.animPlayer.paletteBase;
        } else {
            GameCanvas.spriteAnims[slot].loader = effectAnims;
        }
        if (fighter != null) {
            GameCanvas.spriteAnims[slot].facingRight = fighter.animPlayer.facingRight;
            // Velocity is given for a right-facing owner and flipped here: vx 3 becomes -3 when
            // the owner faces left.
            if (!fighter.facingRight) {
                spriteVelX[slot] = -spriteVelX[slot];
            }
        }
        // The animation is set last, after the source is chosen, and finished is cleared so the
        // reused slot starts playing again.
        GameCanvas.spriteAnims[slot].setAnimation(anim);
        GameCanvas.spriteAnims[slot].finished = false;
        return slot;
    }

    /*
     * Runs a sprite system of 12 slots kept in parallel static arrays, with fighter collision
     * handling, staged asset loading and key input buffered into bit masks. The spawn helpers fill a
     * slot through allocSprite with a fixed set of behaviour bits, and updateSprites moves every used
     * slot each frame and frees it when it leaves the field or its animation ends. attackNearby then
     * tests colliding slots against one fighter and may reflect, stop, destroy or take over each
     * projectile. findCollision is shared by both and compares attack boxes with body boxes. Key
     * events collect into keyPresses and keyReleases until updateInputState folds them into
     * pressedKeys. The instance fields loopIndex, byteIndex, diffX and diffY are scratch space used
     * by several methods.
     */

    /**
     * Steps every used slot once. It applies the motion of its bits, then gravity and bounce, and
     * then decides whether the slot leaves the field, collides with another slot or finishes its
     * animation.
     */
    public final void updateSprites() {
      outer:
      for (int slot = 0; slot < 12; slot++) {
        // Only the exact value 2048 is skipped; 2048 combined with other bits is still updated.
        if (flags2[slot] == 0 || flags2[slot] == 2048) {
          continue;
        }
        // On these screens slots are only repositioned, with no physics, and display modes 32 and 33
        // skip even that.
        if (screenId == 2 || screenId == 3 || screenId == 51 || screenId == 65 || screenId == 69 || screenId == 70 || screenId == 71 || screenId == 72 || screenId == 73) {
          if (inputMode == 32 || inputMode == 33) {
            continue;
          }
          spriteAnims[slot].draw(spriteX[slot], spriteY[slot], true);
          continue;
        }
        // When moveState is not negative, a bit-2 slot falls through to the 0x400, 0x100 and 0x200
        // tests instead.
        if ((flags2[slot] & 2) != 0 && fighters[0].moveState < 0) {
          spriteX[slot] += spriteVelX[slot];
          spriteY[slot] += spriteVelY[slot];
        } else if ((flags2[slot] & 1024) != 0) {
          // Pins the slot to the left fighter's x plus half of fighterGap. For example, fighterGap 100
          // with fighters at 40 and 120 gives x 90 and y 183.
          loopIndex = fighterGap / 2;
          loopIndex += ((fighters[0].posX > fighters[1].posX) ? fighters[1].posX : fighters[0].posX);
          spriteX[slot] = loopIndex;
          spriteY[slot] = 183;
        } else if ((flags2[slot] & 256) != 0) {
          spriteX[slot] += spriteVelX[slot];
          spriteY[slot] += spriteVelY[slot];
          (projectiles[slot]).posX += spriteVelX[slot];
          (projectiles[slot]).posY += spriteVelY[slot];
          // Horizontal motion stops within 30 pixels of either field edge. With viewX 0 that is posX
          // 30 or less, or 146 or more.
          if ((projectiles[slot]).posX <= viewX + 30 || (projectiles[slot]).posX >= viewX + 176 - 30) {
            spriteVelX[slot] = 0;
          }
          if ((projectiles[slot]).posY < 81) {
            spriteVelY[slot] = 0;
          }
          // The carry ends when time runs out (except at difficulty 4), when the carried fighter's
          // health is gone, or when its actionTimer reaches the owner's stats[3]. The slot is then
          // freed and both fighters switch action.
          if ((difficulty != 4 && timeLeft <= 0) || (projectiles[slot]).health <= 0 || (projectiles[slot]).actionTimer >= owners[slot].stats[3]) {
            flags2[slot] = 0;
            (projectiles[slot]).setAction((projectiles[slot]).actions[5]);
            owners[slot].setAction(owners[slot].actions[1]);
            if ((projectiles[slot]).health <= 0) {
              // The reward applies only to the health case, not to a timeout.
              rewards[owners[slot].playerIndex] += 3000;
              playerScores[owners[slot].playerIndex] += 3000;
              dirtyMask |= 0x100;
            }
          }
        } else if ((flags2[slot] & 512) != 0) {
          (projectiles[slot]).posX += spriteVelX[slot];
          (projectiles[slot]).posY += spriteVelY[slot];
          // Bit 0x200 moves only the carried fighter, not the slot's own position, and it has no
          // horizontal clamp.
          if ((projectiles[slot]).posY < 121) {
            spriteVelY[slot] = 0;
          }
          if ((difficulty != 4 && timeLeft <= 0) || (projectiles[slot]).health <= 0 || (projectiles[slot]).actionTimer >= owners[slot].stats[3]) {
            flags2[slot] = 0;
            (projectiles[slot]).setAction((projectiles[slot]).actions[5]);
            owners[slot].setAction(owners[slot].actions[1]);
            if ((projectiles[slot]).health <= 0) {
              rewards[owners[slot].playerIndex] += 3000;
              playerScores[owners[slot].playerIndex] += 3000;
              dirtyMask |= 0x100;
            }
          }
        }
        // 0x8: gravity every frame, 0x10: gravity every other frame
        if ((flags2[slot] & 0x8) != 0 || ((flags2[slot] & 0x10) != 0 && (animTick & 0x1) == 0)) {
          spriteVelY[slot]++;
        }
        // 0x20: bounce off the floor
        if ((flags2[slot] & 0x20) != 0 && spriteY[slot] > 181) {
          spriteY[slot] = 181;
          // Reverses and keeps three quarters of the speed, with integer division rounding toward
          // zero. For example, velY 5 becomes -15 and then -3.
          spriteVelY[slot] *= -3;
          spriteVelY[slot] /= 4;
        }
        // Past the left edge a reflectable slot turns back once, and any other slot is freed and
        // counted as a miss; past the right edge it is freed without a miss.
        if (spriteX[slot] < viewX) {
          if ((flags2[slot] & 0x40) != 0 && (flags2[slot] & 0x80) == 0) {
            spriteAnims[slot].setAnimation(groups[slot]);
            spriteVelX[slot] *= -1;
            // Setting 0x80 makes the next exit free the slot instead of reflecting it again.
            flags2[slot] |= 0x80;
            owners[slot].projectileState = 1;
          } else {
            flags2[slot] = 0;
            missCount++;
          }
        } else if (spriteX[slot] > viewX + 176) {
          if ((flags2[slot] & 0x40) != 0 && (flags2[slot] & 0x80) == 0) {
            spriteAnims[slot].setAnimation(groups[slot]);
            spriteVelX[slot] *= -1;
            flags2[slot] |= 0x80;
            owners[slot].projectileState = 1;
          } else {
            flags2[slot] = 0;
          }
        } else if (spriteY[slot] < 0) {
          flags2[slot] = 0;
        } else if (spriteY[slot] > 186) {
          flags2[slot] = 0;
        } else {
          // Positions the animation before the collision test so that its boxes are current.
          spriteAnims[slot].draw(spriteX[slot], spriteY[slot], true);
          if ((flags2[slot] & 0x4) != 0) {
            // two opposing projectiles cancel or reflect each other
            for (int other = slot + 1; other < 12; other++) {
              // Only later slots are tested, so each pair is checked once per frame. The product of
              // velocities is zero or less when they move toward each other or one is still.
              if ((flags2[other] & 0x4) != 0 && spriteVelX[slot] * spriteVelX[other] <= 0 && ((findCollision(spriteAnims[slot], spriteAnims[other])) != -1)) {
                if ((flags2[slot] & 0x40) != 0) {
                  spriteAnims[slot].setAnimation(groups[slot]);
                  spriteVelX[slot] *= -1;
                  flags2[slot] |= 0x80;
                  owners[slot].projectileState = 1;
                } else {
                  // Clearing bit 4 removes the slot from further collisions, and from then on it is
                  // freed when its animation finishes.
                  flags2[slot] &= 0xFFFFFFFB;
                  spriteAnims[slot].setAnimation(groups[slot]);
                  spriteVelX[slot] = 0;
                  spriteVelY[slot] = 0;
                }
                if ((flags2[other] & 0x40) != 0) {
                  spriteAnims[other].setAnimation(groups[other]);
                  spriteVelX[other] *= -1;
                  flags2[other] |= 0x80;
                  owners[other].projectileState = 1;
                  // Moving to the next slot means each slot collides with at most one other per
                  // frame.
                  continue outer;
                }
                flags2[other] &= 0xFFFFFFFB;
                spriteAnims[other].setAnimation(groups[other]);
                spriteVelX[other] = 0;
                spriteVelY[other] = 0;
                continue outer;
              }
            }
            // Slots still colliding skip the finished test, so only bit 4 being cleared lets them
            // expire.
            continue;
          }
          if (spriteAnims[slot].finished) {
            flags2[slot] = 0;
          }
        }
      }
    }

    /**
     * Frees all 12 slots; it uses loopIndex as its counter.
     */
    public final void clearSpriteFlags() {
      for (loopIndex = 0; loopIndex < 12; ) {
        flags2[loopIndex] = 0;
        loopIndex++;
      }
    }

    // returns the damage of the first attack box of the attacker that overlaps a body box of the target, or -1
    public final int findCollision(AnimPlayer attacker, AnimPlayer target) {
      // Attack boxes form the outer loop, so the earliest attack box wins. A damage of 0 still
      // differs from -1.
      for (loopIndex = 0; loopIndex < attacker.attackBoxCount; loopIndex++) {
        for (byteIndex = 0; byteIndex < target.bodyBoxCount; byteIndex++) {
          diffX = attacker.attackBoxX[loopIndex] - target.bodyBoxX[byteIndex];
          if (diffX < 0) {
            diffX *= -1;
          }
          diffY = attacker.attackBoxY[loopIndex] - target.bodyBoxY[byteIndex];
          if (diffY < 0) {
            diffY *= -1;
          }
          // Strict comparison means boxes that only touch do not hit. With centres 10 apart and half
          // widths 4 and 6 there is no hit.
          if (diffX < attacker.attackBoxHalfWidth[loopIndex] + target.bodyBoxHalfWidth[byteIndex] && diffY < attacker.attackBoxHalfHeight[loopIndex] + target.bodyBoxHalfHeight[byteIndex]) {
            return attacker.attackBoxDamage[loopIndex];
          }
        }
      }
      return -1;
    }

    /**
     * Checks colliding slots against one fighter. A foreign projectile at any distance sets
     * threatened, and the method returns after the first slot that hits or is deflected.
     */
    public final void attackNearby(Fighter fighter) {
      fighter.threatened = 0;
      for (int i = 0; i < 12; i++) {
        if ((flags2[i] & 0x4) == 0) {
          continue;
        }
        if (owners[i] != fighter) {
          fighter.threatened = 1;
          // Only projectiles within 164 pixels horizontally are tested, and reflectable ones pass
          // false as the last argument.
          if (Math.abs(spriteX[i] - fighter.posX) < 164) {
            if ((flags2[i] & 0x40) != 0) {
              loopIndex = fighter.checkHit(spriteAnims[i], true, false);
            } else {
              loopIndex = fighter.checkHit(spriteAnims[i], true, true);
            }
            // A positive result is a hit and -1 is a deflection; zero and other values leave the
            // slot alone.
            if (loopIndex > 0) {
              fighter.flags |= 0x40;
              if ((flags2[i] & 0x40) != 0) {
                // A reflectable projectile turns back only once and only while fighterGap exceeds 82;
                // otherwise it is destroyed and its owner gets projectileState 2.
                if ((flags2[i] & 0x80) == 0 && fighterGap > 82) {
                  spriteAnims[i].setAnimation(groups[i]);
                  spriteVelX[i] *= -1;
                  flags2[i] |= 0x80;
                  owners[i].projectileState = 1;
                  return;
                }
                owners[i].projectileState = 2;
                owners[i].projectileSlot = -1;
                flags2[i] = 0;
                spriteVelX[i] = 0;
                spriteVelY[i] = 0;
                return;
              }
              // Projectiles from an owner in hero mode 3 stop colliding but keep moving and
              // animating.
              if (actorState[owners[i].playerIndex] == 3) {
                flags2[i] &= 0xFFFFFFFB;
                return;
              }
              flags2[i] &= 0xFFFFFFFB;
              spriteAnims[i].setAnimation(groups[i]);
              spriteVelX[i] = 0;
              spriteVelY[i] = 0;
              missCount++;
              return;
            }
            if (loopIndex == -1) {
              // deflected: the projectile now belongs to this fighter
              fighter.deflected = 1;
              // Snaps the projectile to the fighter and reverses it at 1.5 times the speed, so velX
              // 4 becomes -12 and then -6.
              spriteX[i] = fighter.posX;
              spriteVelX[i] *= -3;
              spriteVelX[i] /= 2;
              spriteAnims[i].facingRight = fighter.animPlayer.facingRight;
              // The new owner changes which fighters treat it as foreign, so it can now hit its
              // former owner.
              owners[i] = fighter;
              return;
            }
            continue;
          }
          continue;
        }
        // A fighter's own projectile can hit it only after being reflected, and such a hit consumes
        // it.
        if ((flags2[i] & 0x80) != 0) {
          loopIndex = fighter.checkHit(spriteAnims[i], false, false);
          if (loopIndex > 0) {
            owners[i].projectileState = 2;
            owners[i].projectileSlot = -1;
            flags2[i] = 0;
            spriteVelX[i] = 0;
            spriteVelY[i] = 0;
            return;
          }
          continue;
        }
      }
    }

    /**
     * Lanes above 3 are clamped to 3. x is chosen at random within the 44-pixel lane, for example 98
     * to 142 for cameraX 10 and lane 2, and y is 5 with flags 1|2.
     */
    public static final int spawnSprite(Fighter f, int lane, int velX, int velY, int group) {
      if (lane > 3) {
        lane = 3;
      }
      int extraFlags = 0;
      int laneLeft = cameraX + lane * 44;
      return allocSprite(f, randomBetween(laneLeft, laneLeft + 44), 5, velX, velY, group, 0, 3);
    }

    /**
     * Places a motionless slot at a random point in the given rectangle, with flags 2.
     */
    public static final int spawnLinked(Fighter f, int minX, int minY, int maxX, int maxY, int group) {
      return allocSprite(f, randomBetween(minX, maxX), randomBetween(minY, maxY), 0, 0, group, 0, 2);
    }

    /**
     * Gravity adds bit 8 to flags 1|2.
     */
    public static final int spawnWithFlag(Fighter f, int x, int y, int velX, int velY, int group, boolean withGravity) {
      if (withGravity) {
        return allocSprite(f, x, y, velX, velY, group, 0, 11);
      }
      return allocSprite(f, x, y, velX, velY, group, 0, 3);
    }

    public static final int spawnFromArgs(Fighter f, int x, int y, int velX, int velY, int group) {
      return allocSprite(f, x, y, velX, velY, group, 0, 2);
    }

    /**
     * Flags 1|2|4 make the slot collide; the slot index is discarded.
     */
    public static final void spawnAtPos(Fighter f, int x, int y, int velX, int velY, int group, int extraFlag) {
      allocSprite(f, x, y, velX, velY, group, extraFlag, 7);
    }

    /**
     * Flags 1|2|4|0x40 make it reflectable, and the slot index is kept so attackNearby and
     * releaseSprite can free it.
     */
    public static final void setLinkedSprite(Fighter f, int x, int y, int velX, int velY, int group, int extraFlag) {
      f.projectileSlot = allocSprite(f, x, y, velX, velY, group, extraFlag, 71);
    }

    /**
     * Spawns 52 pixels ahead of the companion in the direction it faces, with velY negated. The slot
     * carries the companion, and resetting actionTimer restarts the carry's stats[3] limit.
     */
    public static final void spawnProjectile(Fighter src, int velX, int velY, int group) {
      Fighter companion = src.opponent;
      int spawnX;
      if (companion.facingRight) {
        spawnX = companion.posX + 52;
      } else {
        spawnX = companion.posX - 52;
      }
      int slot = allocSprite(src, spawnX, companion.posY, velX, velY * -1, group, 0, 257);
      projectiles[slot] = companion;
      src.projectileSlot = slot;
      companion.actionTimer = 0;
      companion.setAction(companion.actions[16]);
    }

    /**
     * Uses the companion's x but the source's y, with bit 0x200 so only the companion moves.
     */
    public static final void spawnProjectileRight(Fighter src, int velX, int velY, int group) {
      Fighter companion = src.opponent;
      int slot = allocSprite(src, companion.posX, src.posY, velX, velY * -1, group, 0, 513);
      projectiles[slot] = companion;
      src.projectileSlot = slot;
      companion.actionTimer = 0;
      companion.setAction(companion.actions[16]);
    }

    public static final void spawnHero(Fighter f, int group) {
      // viewX + 88 is the middle of the 176-pixel field, and 181 matches the floor height used for
      // bouncing.
      f.projectileSlot = allocSprite(f, viewX + 88, 181, 0, 0, group, 0, 1);
    }

    /**
     * projectileSlot must be a valid slot index; -1 would throw ArrayIndexOutOfBoundsException.
     */
    public static final void releaseSprite(Fighter f) {
      flags2[f.projectileSlot] = 0;
      f.projectileSlot = -1;
    }

    public final void initAssets() {
      images = new Image[45];
      for (loopIndex = 0; loopIndex < 45; loopIndex++) {
        images[loopIndex] = null;
      }
      slotGrid = new int[26][];
      for (loopIndex = 0; loopIndex < 26; loopIndex++) {
        slotGrid[loopIndex] = new int[4];
      }
      loadGlyphs();
      // Three loaders read blocks 0 to 2 of the same pak file before it is closed, and bigFont and
      // barPainter share hudAnims's data.
      loadPak("/BASIC_ANIM.pak", 0);
      effectAnims.load("/BASIC_ANIM.pak", 0);
      sparkAnim.loader = effectAnims;
      hudAnims.load("/BASIC_ANIM.pak", 1);
      bigFont.loader = hudAnims;
      barPainter.loader = hudAnims;
      menuAnims.load("/BASIC_ANIM.pak", 2);
      bulletAnim.loader = menuAnims;
      closePak();
      openSpriteCache();
      byteTables = readTextBlocks(0);
    }

    /**
     * Each index does one loading step and the empty cases do nothing. Case 15 must run before
     * updateSprites or attackNearby use spriteAnims.
     */
    public final void loadStage(int index) {
      switch (index) {
        case 0:
          // The 320 by 186 off-screen buffer that renderView draws the tileset into.
          backgroundImage = Image.createImage(320, 186);
          gcPause();
          break;
        case 1:
          break;
        case 2:
          break;
        case 3:
          loadImage("/SPRITE1.pak", 3, 15, 0, 1);
          break;
        case 4:
          loadImage("/SPRITE1.pak", 41, 4, 0, 1);
          break;
        case 5:
          loadImage("/SPRITE1.pak", 42, 18, 0, 1);
          break;
        case 6:
          loadImage("/SPRITE1.pak", 44, 3, 0, 1);
          break;
        case 7:
          break;
        case 8:
          loadImage("/SPRITE1.pak", 43, 17, 0, 1);
          break;
        case 9:
          loadImage("/SPRITE1.pak", 4, 16, 0, 1);
          break;
        case 10:
          loadImage("/SPRITE1.pak", 7, 14, 0, 1);
          break;
        case 11:
          loadImage("/SPRITE1.pak", 5, 5, 0, 1);
          break;
        case 12:
          loadImage("/SPRITE1.pak", 6, 0, 0, 1);
          break;
        case 13:
          fighters[0] = new Fighter();
          fighters[1] = new Fighter();
          break;
        case 14:
          helpLines = readTextBlocks(1);
          // Appends the MIDlet version to the second text block, stored back as bytes.
          helpLines[1] = (toText(helpLines[1]) + " " + cMIDlet.instance.getAppProperty("MIDlet-Version")).getBytes();
          actorAnims[0] = new AnimLoader();
          actorAnims[1] = new AnimLoader();
          break;
        case 15:
          spriteAnims = new AnimPlayer[12];
          for (loopIndex = 0; loopIndex < 12; loopIndex++) {
            spriteAnims[loopIndex] = new AnimPlayer();
          }
          break;
        case 16:
          loadAllSfx();
          break;
        default:
          break;
      }
    }

    public final void logMemory(String msg) {
      System.out.println(msg);
      // Shifting right by 10 reports free memory in kilobytes.
      System.out.println("Free memory:" + (Runtime.getRuntime().freeMemory() >> 10));
    }

    public static final void gcPause() {
      System.gc();
      // An interrupted sleep is ignored and the pause just ends early.
      try {
        Thread.sleep(200L);
      } catch (Exception exception) {}
    }

    public final void keyPressed(int keyCode) {
      if (!dirty) {
        switch (keyCode) {
          case -1:
            keyCode = -1;
            break;
          case -2:
            keyCode = -2;
            break;
          case -3:
            keyCode = -3;
            break;
          case -4:
            keyCode = -4;
            break;
          case -5:
            keyCode = -5;
            break;
          case -6:
            keyCode = -6;
            break;
          case -7:
            keyCode = -7;
            break;
          default:
            break;
        }
      }
      // Codes map through keyCodeToMask, so an unknown code adds nothing.
      keyPresses |= keyCodeToMask(keyCode);
      // track key sequences on these screens
      if ((screenId >= 30 && screenId <= 33) || (screenId >= 38 && screenId <= 40)) {
        // The first sequence whose opening mask matches is chosen.
        if (sequenceState <= -1) {
          for (byte seq = 0; seq < keySequences.length; seq++) {
            if (keySequences[seq][0] == keyCodeToMask(keyCode)) {
              sequencePos = 0;
              sequenceState = seq;
              return;
            }
          }
          return;
        }
        // Completion is recorded on the press after the final element matched, whatever key it is. A
        // three-element sequence needs four presses.
        if (sequencePos >= keySequences[sequenceState].length - 1) {
          pendingAction = sequenceState;
          sequencePos = -1;
          sequenceState = -1;
          return;
        }
        // A mismatch only aborts; the mismatched key does not start a new sequence.
        if (keySequences[sequenceState][++sequencePos] != keyCodeToMask(keyCode)) {
          sequencePos = -1;
          sequenceState = -1;
          return;
        }
      }
    }

    public final void keyReleased(int keyCode) {
      if (!dirty) {
        switch (keyCode) {
          case -1:
            keyCode = -1;
            break;
          case -2:
            keyCode = -2;
            break;
          case -3:
            keyCode = -3;
            break;
          case -4:
            keyCode = -4;
            break;
          case -5:
            keyCode = -5;
            break;
          case -6:
            keyCode = -6;
            break;
          case -7:
            keyCode = -7;
            break;
          default:
            break;
        }
      }
      // Releases are only recorded here and take effect at the next updateInputState.
      keyReleases |= keyCodeToMask(keyCode);
    }

    private static final int keyCodeToMask(int keyCode) {
      // Negative and positive codes map alike, codes 6 and 8 share one bit, and anything else gives
      // 0.
      switch (Math.abs(keyCode)) {
        case 48:
          return 131072;
        case 42:
          return 262144;
        case 51:
          return 1024;
        case 52:
          return 2048;
        case 53:
          return 4096;
        case 54:
          return 8192;
        case 55:
          return 16384;
        case 56:
          return 0x8000;
        case 57:
          return 65536;
        case 35:
          return 524288;
        case 1:
          return 1;
        case 2:
          return 2;
        case 5:
          return 16;
        case 6:
        case 8:
          return 2097152;
        case 7:
          return 4194304;
        case 3:
          return 4;
        case 4:
          return 8;
        case 49:
          return 256;
        case 50:
          return 512;
        default:
          return 0;
      }
    }

    private static final void updateInputState() {
      lastHeld = pressedKeys;
      // Releases are removed before new presses are added, so a key pressed and released in the same
      // batch still reads as held.
      pressedKeys &= ~keyReleases;
      pressedKeys &= ~releasedKeys;
      // keys pressed and released within the same frame stay down for one more frame
      releasedKeys = keyPresses & keyReleases;
      pressedKeys |= keyPresses;
      keyPresses = 0;
      keyReleases = 0;
    }

    public static final void resetInputState() {
      // keyPresses and keyReleases are kept, so events already queued still apply at the next
      // update.
      lastHeld = pressedKeys = releasedKeys = 0;
    }

    public final int renderView(int newViewX, int newViewY) {
      stageIndex = newViewX;
      stageVariant = newViewY;
      if (tutorialActive && gameState == 6) {
        return 1;
      }
      // Loads the tileset into images[0] and returns 1 in every case.
      loadImage("/TILESET1.pak", 0, newViewX, newViewY, 0);
      Graphics g = backgroundImage.getGraphics();
      g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
      for (int i = 0; i < images[0].getWidth(); i++) {
        // Each one-pixel clip at x = width + i shows source column width - 1 - i, so a mirrored copy
        // is drawn to the right. With width 160, x 160 shows column 159 and x 319 shows column 0.
        g.setClip((images[0]).getWidth() + i, 0, 1, (images[0]).getHeight());
        g.drawImage(images[0], 1 + 2 * i, 0, Graphics.LEFT | Graphics.TOP);
      }
      // The tileset is dropped once it has been drawn into the buffer, so the collection can free
      // it.
      images[0] = null;
      gcPause();
      System.gc();
      return 1;
    }

    /*
     * Loads game resources from .pak archives and drives music and sound players for the canvas. Every
     * loader calls loadPak to open an archive and move the shared resourceStream to one entry, reads
     * that entry's fields, then calls closePak. The only exception is the in-memory SPRITE1 copy,
     * which stays open and is rewound on each use. The archive header is cached in static fields
     * across calls, keyed by currentPath. updateActor and runEvent are step dispatchers that return 1
     * for a handled step and -1 for an unknown one. The audio methods stop every started player before
     * starting another, so only one plays at a time.
     */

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
            // Only actor 0's parameters are scaled. Difficulty 0 doubles them, and course 1
            // multiplies by 3/2 (10 becomes 15). Any other course leaves them unchanged.
            // Results wrap around at the byte range, so 100 doubled gives -56.
            if (actor == 0) {
                loopIndex = 0;
                while (loopIndex < 4) {
                    if (course == 0)
                        fighters[0].params[loopIndex] *= 2;
                    else if (course == 1)
                        fighters[0].params[loopIndex] = (byte) (fighters[0].params[loopIndex] * 3 / 2);
                    loopIndex++;
                }
            }

            fighters[actor].pairs = new byte[4][2];
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                resourceStream.read(fighters[actor].pairs[loopIndex]);
            }

            fighters[actor].stats = new byte[13];
            resourceStream.read(fighters[actor].stats);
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
        fighters[actor].stats = null;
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
                if (actorAnims[index].animIndex != loopIndex) {
                    // Animations 0 and 1 come from ANIM1 at the same index. Animations 2 and 3
                    // come from ANIM2 at the index minus 2, so animation 3 is ANIM2 entry 1.
                    actorAnims[index].loadAnim((loopIndex >= 2) ? "/ANIM2.pak" : "/ANIM1.pak",
                            (loopIndex >= 2) ? (loopIndex - 2) : loopIndex);
                    System.gc();
                }
                return 1;

            case 1:
                // A script that is already loaded is kept. So is actor 1's whenever bonusStage
                // is set.
                if (fighters[index].data != null
                        || index == 1 && bonusStage) {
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
                fighters[index].playerIndex = index;
                System.gc();
                return 1;

            case 3:
                return 1;
            case 4:
                // Actor 0's sprite is reloaded whenever its slot is empty. Actor 1's is reloaded
                // only while bonusStage is false. The sheet comes from spriteMap and the frame
                // from the actor's direction.
                if ((!bonusStage && images[36 + index] == null)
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
        } finally {
            // The cached sprite stream stays open so loadPak can rewind it on the next call.
            if (resourceStream != spriteCache)
                closePak();
        }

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
                renderView(2, 1);

                cameraX = -72;
                cameraY = 9;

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
                spriteAnims[0].loader = menuAnims;
                spriteAnims[0].setAnimation(17);
                spriteAnims[9].loader = menuAnims;
                spriteAnims[9].setAnimation(2);
                spriteAnims[9].looping = true;
                spriteAnims[10].loader = menuAnims;
                spriteAnims[10].setAnimation(3);
                spriteAnims[10].looping = true;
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

        actorAnims[0].release();
        actorAnims[1].release();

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
                // The last entry runs to the end of the archive.
                pakSizes[pakCount - 1] = resourceStream.available() - pakOffsets[pakCount - 1];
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
     * Plays only while musicOn is set, and loads the track on demand. The loop count follows
     * MMAPI rules: -1 repeats without end.
     */
    public static final void playBgm(int index, int loop, int unused) {
        if (!musicOn)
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
        }
    }

    public static final void playSfx(int index, int loop, int unused1, int unused2) {
        // no sound effects while track 3 or 4 is playing
        if (bgmPlayers != null)
            if ((bgmPlayers[3] != null && (bgmPlayers[3].getState() == 400))
                    || (bgmPlayers[4] != null && (bgmPlayers[4].getState() == 400)))
                return;

        // Sound effects play only while soundOn is set. The check above suppresses them while
        // music track 3 or 4 is started (MMAPI state 400).
        if (!soundOn)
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

    /*
     * Draws the game's menu screens and text onto a shared static Graphics, and tracks a flag byte
     * that records results. Text is stored as UTF-8 byte arrays in byteTables and decoded before
     * drawing. drawText draws it in one of three fonts with an optional outline; when isAscii accepts
     * the string, drawWrappedText instead lays out characters one by one in the small font. The menu
     * drawers share static animation players and the scratch fields workIndex, workValue and
     * previewIndex, so a value left by one call is read in the next frame. The fonts, graphics,
     * byteTables and animation players must be set before any draw method runs.
     */

    /**
     * Returns one more than the number of newlines. An empty string counts as one line, and a
     * trailing newline adds an empty last line.
     */
    public static final int countLines(String text) {
      int count = 1;
      int len = text.length();
      for (int i = 0; i < len; i++)
      {
        char c = text.charAt(i);
        if (c != '\n') {
          continue;
        }
        count++;
      }
      return count;
    }

    /**
     * Selects the font by type: 0 bold, 1 medium, 2 large, anything else the platform default. The
     * isAscii result is discarded here.
     */
    public static final int measureText(String text, int type) {
      isAscii(text);
      Font f = null;

      switch (type) {
          case 0: {
              f = italicFont;
              break;
          }
          case 1: {
              f = smallFont;
              break;
          }
          case 2: {
              f = smallFont2;
              break;
          }
          default: {
              f = Font.getDefaultFont();
              break;
          }
      }

      return f.stringWidth(text);
    }

    public static final int textWidth(byte[] data, int type) {
      return textWidthWithFont(data, data.length, type);
    }

    /**
     * Decodes the first len bytes as UTF-8. If decoding throws, the width of the literal "Error" is
     * measured instead, so callers always get a number.
     */
    public static final int textWidthWithFont(byte[] data, int len, int type) {
      String s = "Error";
      try
      {
        s = new String(data, 0, len, "UTF-8");
      }
      catch (Exception ex) {}
      return measureText(s, type);
    }

    /**
     * Strings accepted by isAscii go to the per-character small-font path, which ignores type. All
     * other strings are drawn line by line in the font and colours chosen by type.
     */
    public static final void drawText(String s, int type, int dstX, int dstY, int anchor) {
      if (isAscii(s)) {
        drawWrappedText(s.getBytes(), s.getBytes().length, type, dstX, dstY, anchor);
        return;
      }

      int currentY = dstY + 2;

      // glyphColor is drawn last, over the outline drawn in outlineColor.
      int glyphColor = 16766478;
      int outlineColor = 10354688;
      Font f = null;

      switch (type) {
          case 0: {
              glyphColor = 16766478;
              outlineColor = 10354688;
              f = italicFont;
              break;
          }
          case 1: {
              glyphColor = 16777215;
              outlineColor = 4325631;
              f = smallFont;
              break;
          }
          case 2: {
              glyphColor = 16766478;
              outlineColor = 10354688;
              f = smallFont2;
              break;
          }
          default: {
              glyphColor = 16777215;
              outlineColor = 16777215;
              f = Font.getDefaultFont();
              break;
          }
      }

      int lines = countLines(s);

      int lineHeight = f.getHeight();
      // Each line is drawn separately, and drawString rejects VCENTER, so block anchors become TOP.
      // A centred block moves up by half its height, and a BOTTOM one by its full height. Example: 3
      // lines of 12 px with VCENTER start 18 px above dstY + 2.
      if ((anchor & Graphics.VCENTER) != 0)
      {
        currentY -= lines * lineHeight / 2;
        anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }
      else if ((anchor & Graphics.BOTTOM) != 0)
      {
        currentY -= lines * lineHeight;
        anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
      }
      graphics.setFont(f);
      int start = 0;
      int newline = 0;
      int slen = s.length();
      // The do-while always runs once, so an empty string draws one empty line. A trailing newline
      // ends the loop without an extra line, even though countLines counted one.
      do
      {
        // The last line has no newline, so it ends at the string length.
        if ((newline = s.indexOf('\n', start)) == -1) {
          newline = s.length();
        }
        graphics.setColor(outlineColor);
        // Outline the line by drawing it shifted in all eight directions
        if (screenId == 66) {
            {
              graphics.drawString(s.substring(start, newline), dstX - 1, currentY, anchor);

              graphics.drawString(s.substring(start, newline), dstX, currentY - 1, anchor);
              graphics.drawString(s.substring(start, newline), dstX + 1, currentY, anchor);
              graphics.drawString(s.substring(start, newline), dstX, currentY + 1, anchor);
              graphics.drawString(s.substring(start, newline), dstX - 1, currentY - 1, anchor);
              graphics.drawString(s.substring(start, newline), dstX - 1, currentY + 1, anchor);
              graphics.drawString(s.substring(start, newline), dstX + 1, currentY - 1, anchor);
              graphics.drawString(s.substring(start, newline), dstX + 1, currentY + 1, anchor);
            }
        }

        graphics.setColor(glyphColor);
        graphics.drawString(s.substring(start, newline), dstX, currentY, anchor);

        start = newline + 1;
        currentY += f.getHeight();
      } while (start < slen);
    }

    /**
     * On a decoding failure the exception's text is returned in place of the content, so callers
     * never see an exception.
     */
    public static final String decodeUtf8(byte[] data, int len) {
      try {
        return new String(data, 0, len, "UTF-8");
      } catch (Exception ex) {
        return ex.toString();
      }
    }

    public static final String toText(byte[] data) {
      return decodeUtf8(data, data.length);
    }

    public static final void drawBytesText(byte[] data, int type, int dstX, int dstY, int anchor) {
      drawStyledText(data, data.length, type, dstX, dstY, anchor);
    }

    /**
     * Falls back to drawing the literal "Error" when decoding fails.
     */
    public static final void drawStyledText(byte[] data, int len, int type, int dstX, int dstY, int anchor) {
      String s = "Error";
      try {
        s = new String(data, 0, len, "UTF-8");
      } catch (Exception ex) {}
      drawText(s, type, dstX, dstY, anchor);
    }

    // The type argument is not used; this path always draws with the small font, one character at a time.
    public static final void drawWrappedText(byte[] data, int len, int type, int dstX, int dstY, int anchor) {
      graphics.setFont(systemFont);
      graphics.setColor(16777215);
      // blockHeight is 20 px plus 20 per newline. firstLineWidth sums only the characters before the
      // first newline, while blockHeight is still 20.
      int blockHeight = 20;
      int firstLineWidth = 0;
      int currentX = dstX;
      int currentY = dstY;
      try
      {
        String s = new String(data, 0, len, "UTF-8");
        for (int i = 0; i < s.length(); i++)
        {
          char c = s.charAt(i);
          if (c == '\n')
          {
            blockHeight += 20;
          }
          else if (blockHeight == 20)
          {
            firstLineWidth += systemFont.charWidth(c);
          }
        }

        // For the first line, RIGHT shifts left by the width minus one and HCENTER by half the
        // width. The vertical shift uses the whole block height. Example: "AB\nC" is 40 px tall, so
        // VCENTER starts it 20 px higher.
        if ((anchor & Graphics.RIGHT) != 0) {
          currentX -= (firstLineWidth - 1);
        } else if ((anchor & Graphics.HCENTER) != 0) {
          currentX -= (firstLineWidth >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
          currentY -= blockHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
          currentY -= (blockHeight >> 1);
        }

        for (int i = 0; i < s.length(); i++)
        {
          char c = s.charAt(i);

          // Spaces only advance the pen, by their small-font width.
          if (c == ' ')
          {
            currentX += systemFont.charWidth(c);
          }
          else if (c == '\n')
          {
            // Each newline returns the pen to dstX. The next line's width, measured up to the
            // following newline, then reapplies the horizontal anchor, so every line is aligned on
            // its own.
            currentX = dstX;
            int nextLineWidth = 0;
            for (int j = i + 1; j < s.length(); j++)
            {
              char next = s.charAt(j);
              if (next == '\n')
              {
                break;
              }
              nextLineWidth += systemFont.charWidth(next);
            }
            if ((anchor & Graphics.RIGHT) != 0) {
              currentX -= (nextLineWidth - 1);
            } else if ((anchor & Graphics.HCENTER) != 0) {
              currentX -= (nextLineWidth >> 1);
            }
            currentY += 20;
          }
          else
          {
            graphics.drawChar(c, currentX, currentY, Graphics.LEFT | Graphics.TOP);
            currentX += systemFont.charWidth(c);
          }
        }
      } catch (Exception ex) {}
    }

    /**
     * Draws byte text in font type 1.
     */
    public static final void drawTextDefault(byte[] data, int dstX, int dstY, int anchor) {
      drawBytesText(data, 1, dstX, dstY, anchor);
    }

    /**
     * Draws one frame of the character select (screens 9 and 10) and advances its blink and preview cycles. Item 3 gets
     * palette 3 when flags bit 0x1 is set. Palette 2 overrides it when gameState is 1, the item's
     * unlockMask bit is set and screenId is not 9.
     */
    public final void drawCharacterSelect()
    {
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setClip(0, 0, 176, 220);
      // All later drawing is clipped to the band from y 20 to 184.
      drawBytesText(byteTables[36], 0, 88, 10, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setClip(0, 20, 176, 164);
      graphics.drawImage(backgroundImage, cameraX, cameraY, Graphics.LEFT | Graphics.TOP);
      graphics.setColor(6425600);
      graphics.fillRect(0, 125, 176, 35);
      bulletAnim.setAnimation(7);
      workIndex = 0;
      while (workIndex < 5)
      {
        if ((workIndex == 3) && ((flags & 0x1) != 0))
        {
          bulletAnim.paletteBase = 3;
        }
        else
        {
          bulletAnim.paletteBase = 0;
        }
        if ((gameState == 1) && ((unlockMask & 1 << workIndex) != 0) && (screenId != 9))
        {
          bulletAnim.paletteBase = 2;
        }
        bulletAnim.setFrame(workIndex);
        bulletAnim.draw(88, 0, false);
        workIndex++;
      }
      bulletAnim.paletteBase = 0;
      bulletAnim.setAnimation(5);
      bulletAnim.draw(88, 220, false);
      // On screen 9 this frame follows cursor and shows in two frames out of four. Elsewhere
      // it shows actorState[0] steadily.
      workIndex = screenId == 9 ? cursor : actorState[0];
      bulletAnim.setAnimation(8);
      bulletAnim.setFrame(workIndex);
      deadline += 1L;
      if ((deadline % 4L < 2L) || (screenId != 9)) {
        bulletAnim.draw(88, 0, false);
      }
      workIndex = gameState == 4 ? 9 : 10;
      bulletAnim.setAnimation(workIndex);
      workIndex = screenId == 9 ? 0 : cursor;
      bulletAnim.setFrame(workIndex);
      // Hidden only in the blink's off phase, when screenId is 10, gameState is 1 or 5, and
      // workValue is at most 1. workValue still holds last frame's preview at this point.
      if ((deadline % 4L < 2L) || (screenId != 10) || (workValue > 1) || ((gameState != 5) && (gameState != 1))) {
        bulletAnim.draw(88, 0, false);
      }
      // These are the bits handleDirectionInput sets, each shown as one frame of animation 11.
      if (blinkToggle)
      {
        if ((flags & 0x4) != 0)
        {
          bulletAnim.setAnimation(11);
          bulletAnim.setFrame(0);
          bulletAnim.draw(88, 0, false);
        }
        if ((flags & 0x8) != 0)
        {
          bulletAnim.setAnimation(11);
          bulletAnim.setFrame(1);
          bulletAnim.draw(88, 0, false);
        }
      }
      // Index 4 cycles the preview through the entries, skipping locked ones
      if (cursor != 4)
      {
        previewIndex = cursor;
      }
      else if (blinkToggle)
      {
        previewIndex = previewIndex == 3 ? 0 : previewIndex + 1;
        if ((previewIndex == 4) && ((flags & 0x1) != 0)) {
          previewIndex = 0;
        }
        if ((gameState == 1) && (unlockMask != 0))
        {
          workIndex = 0;
          // The workIndex counter bounds the search to four steps, so the loop stops even when every
          // bit is set.
          while ((workIndex < 4) && (((unlockMask & 1 << previewIndex) != 0 && (screenId != 9)) || ((previewIndex == 4) && ((flags & 0x1) != 0))))
          {
            previewIndex = (previewIndex + 1) % 4;
            workIndex++;
          }
        }
      }
      // Animation 6 is drawn twice at the same spot: first as is, then with unmirrored false for the
      // second frame. unmirrored is restored to true afterwards because the player is shared.
      bulletAnim.setAnimation(6);
      workIndex = screenId == 9 ? previewIndex : actorState[0];
      bulletAnim.setFrame(workIndex);
      bulletAnim.draw(88, 207, false);
      workValue = screenId == 9 ? 0 : previewIndex;
      bulletAnim.facingRight = false;
      bulletAnim.setFrame(workValue);
      bulletAnim.draw(88, 207, false);
      bulletAnim.facingRight = true;

      // Labels come from byteTables entries 37 onward, indexed by the two frames just drawn, at
      // opposite edges.
      drawText(toText(byteTables[37 + workIndex]).toUpperCase(), 0, 10, 119, Graphics.LEFT | Graphics.BOTTOM);
      drawText(toText(byteTables[37 + workValue]).toUpperCase(), 0, 166, 119, Graphics.RIGHT | Graphics.BOTTOM);

      graphics.setClip(0, 20, 176, 164);
      spriteAnims[0].facingRight = true;
      spriteAnims[0].draw(154, 105, false);
      drawSoftKeys(20, 77);
    }

    /**
     * Clears the screen and draws the title chosen by screenId; other screens get no title. Draws
     * the background and corner animation in the y 20–184 band, then blacks out y 184–204 with a
     * full-screen clip.
     */
    public final void drawDialog()
    {
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      switch (screenId)
      {
      case 7: 
        drawText(headerText, 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
        break;
      case 59: 
        drawText(headerText, 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
        break;
      case 6: 
        drawBytesText(byteTables[153], 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
        break;
      case 13: 
        drawBytesText(byteTables[11], 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
      }
      graphics.setClip(0, 20, 176, 164);

      graphics.drawImage(backgroundImage, cameraX, cameraY, Graphics.LEFT | Graphics.TOP);

      spriteAnims[0].facingRight = true;
      spriteAnims[0].draw(154, 105, false);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0);
      graphics.fillRect(0, 184, 176, 20);
    }

    /**
     * Shows five consecutive byteTables entries, starting at scrollTop + 1, one every 20 px from y
     * 64. byteTables must hold entries through scrollTop + 5.
     */
    public final void drawListMenu()
    {
      drawDialog();
      graphics.setClip(0, 48, 176, 116);
      actionCount += 1;
      for (int i = 0; i < 5; i++)
      {
        int stringId = scrollTop + i + 1;
        int w = textWidth(byteTables[stringId], 1);
        // cursorRow is absolute, so the scroll offset is subtracted before comparing. If the cursor
        // is outside the window, no bullets are drawn.
        if (i == cursorRow - scrollTop)
        {
          bulletAnim.setAnimation(4);
          // Frame 0 shows for 2 of every 5 animTick values and frame 1 for the other 3.
          bulletAnim.setFrame(animTick % 5 < 2 ? 0 : 1);
          bulletAnim.facingRight = true;
          // Bullets sit about 25 px beyond the text on each side. Example: with w = 60, the left one
          // is at (176-60-50)/2 = 33 and the right one at (176+60+54)/2 = 145.
          bulletAnim.draw((176 - w - 50) / 2, 64 + i * 20 - 6, false);
          bulletAnim.facingRight = false;
          bulletAnim.setFrame(animTick % 5 < 2 ? 0 : 1);
          bulletAnim.draw((176 + w + 54) / 2, 64 + i * 20 - 6, false);
          bulletAnim.facingRight = true;
        }
        drawTextDefault(byteTables[stringId], 88, 64 + i * 20, Graphics.HCENTER | Graphics.VCENTER);
      }
    }

    public final void drawInGameMenu()
    {
      updateCamera();
      // Shift binds looser than subtraction, so this is 2 + (2 << (3 - t)) with t clamped at 0. t =
      // 3 gives 4 tiles per side, 2 gives 6, 1 gives 10 and 0 gives 18.
      gridSize = 2 + (2 << 3 - (transitionTicks < 0 ? 0 : transitionTicks));
      barPainter.setAnimation(7);
      barPainter.setFrame(0);
      tileWidth = barPainter.frameWidth;
      tileHeight = barPainter.frameHeight;
      // The grid is centred on 176 px horizontally, and vertically in the 164 px band below a 29 px
      // offset.
      gridX = (176 - gridSize * tileWidth) / 2;
      gridY = (164 - gridSize * tileHeight) / 2 + 29;
      graphics.setClip(0, 0, 176, 220);
      for (int i = 0; i < gridSize; i++) {
        for (int j = 0; j < gridSize; j++) {
          barPainter.draw(gridX + j * tileWidth, gridY + i * tileHeight, false);
        }
      }
      // While the panel is still opening, only the tiles are drawn.
      if (transitionTicks > 0) {
        return;
      }
      drawTextDefault(byteTables[143], 44, 45, Graphics.LEFT | Graphics.TOP);
      drawTextDefault(byteTables[144], 44, 64, Graphics.LEFT | Graphics.TOP);

      // Each toggle shows entry 149 when on and 150 when off.
      drawTextDefault(byteTables[soundOn ? 149 : 150], 124, 64, Graphics.LEFT | Graphics.TOP);

      drawTextDefault(byteTables[145], 44, 83, Graphics.LEFT | Graphics.TOP);

      drawTextDefault(byteTables[musicOn ? 149 : 150], 124, 83, Graphics.LEFT | Graphics.TOP);

      drawTextDefault(byteTables[146], 44, 102, Graphics.LEFT | Graphics.TOP);

      drawTextDefault(byteTables[retireEnabled ? 149 : 150], 124, 102, Graphics.LEFT | Graphics.TOP);
      drawTextDefault(byteTables[5], 44, 121, Graphics.LEFT | Graphics.TOP);
      drawTextDefault(byteTables[147], 44, 140, Graphics.LEFT | Graphics.TOP);
      drawTextDefault(byteTables[148], 44, 159, Graphics.LEFT | Graphics.TOP);
      graphics.setColor(16777215);
      graphics.drawRect(gridX, gridY, gridSize * tileWidth + 1, gridSize * tileHeight + 1);
      // The row arrow's y is 53 + 19 per row, matching the 19 px label spacing.
      drawArrow(35, 53 + menuCursor * 19);
      // Rows 1 to 3 are toggles and get arrows on both sides of their value
      if ((menuCursor <= 3) && (menuCursor >= 1))
      {
        graphics.setColor(16777215);
        facingLeft = true;

        // The mirrored left arrow sits before the value. Both arrows move 2 px outward in alternate
        // blink phases.
        drawArrow(118 - 2 * (animTick % 5 < 2 ? 0 : 1), 53 + menuCursor * 19);
        facingLeft = false;
        int valueWidth = 0;
        switch (menuCursor)
        {
        case 1: 
          valueWidth = soundOn ? 149 : 150;
          break;
        case 2: 
          valueWidth = musicOn ? 149 : 150;
          break;
        case 3: 
          valueWidth = retireEnabled ? 149 : 150;
        }
        try
        {
          // Until here valueWidth holds a text index; after this it holds the value's pixel width, so the
          // right arrow lands just past the value text that starts at x 124.
          valueWidth = textWidth(byteTables[valueWidth], 1);
        }
        catch (Exception ex)
        {
          System.out.println("Exception found using stringWidth when drawing ingame menu : " + ex);
        }
        graphics.setColor(16777215);
        drawArrow(124 + valueWidth + 2 * (animTick % 5 < 2 ? 0 : 1), 53 + menuCursor * 19);
      }
      drawSideBars(true, true);
    }

    /**
     * Follows the in-game menu's pattern, but the panel is two tile rows shorter (18 by 16 when
     * fully open). Values are right-aligned at x 147.
     */
    public final void drawTrainingMenu()
    {
      updateCamera();
      gridSize = 2 + (2 << 3 - (transitionTicks < 0 ? 0 : transitionTicks));
      barPainter.setAnimation(7);
      barPainter.setFrame(0);
      tileWidth = barPainter.frameWidth;
      tileHeight = barPainter.frameHeight;

      gridX = (176 - gridSize * tileWidth) / 2;
      gridY = (164 - (gridSize - 2) * tileHeight) / 2 + 29 + 3;
      for (int i = 0; i < gridSize - 2; i++) {
        for (int j = 0; j < gridSize; j++) {
          barPainter.draw(gridX + j * tileWidth, gridY + i * tileHeight, false);
        }
      }
      if (transitionTicks > 0) {
        return;
      }
      // Centred halfway between y 29 and the panel top.
      drawTextDefault(byteTables[186], 88, (gridY + 29) / 2, Graphics.HCENTER | Graphics.VCENTER);
      drawTextDefault(byteTables[143], 29, 53, Graphics.LEFT | Graphics.TOP);

      workIndex = choiceValues[0];
      workValue = choiceValues[1];
      // The second value shown is the levelData entry of both choices, not choiceValues[1] itself.
      workStage = levelData[workIndex][workValue];
      drawTextDefault(byteTables[157], 29, 72, Graphics.LEFT | Graphics.TOP);
      drawTextDefault(byteTables[159 + workIndex], 147, 72, Graphics.RIGHT | Graphics.TOP);
      drawTextDefault(byteTables[158], 29, 91, Graphics.LEFT | Graphics.TOP);
      drawTextDefault(byteTables[163 + workStage], 147, 91, Graphics.RIGHT | Graphics.TOP);
      drawTextDefault(byteTables[5], 29, 110, Graphics.LEFT | Graphics.TOP);
      drawTextDefault(byteTables[147], 29, 129, Graphics.LEFT | Graphics.TOP);
      drawTextDefault(byteTables[148], 29, 148, Graphics.LEFT | Graphics.TOP);
      graphics.setColor(16777215);
      graphics.drawRect(gridX, gridY, gridSize * tileWidth + 1, (gridSize - 2) * tileHeight + 1);

      drawArrow(20, 61 + menuCursor * 19);
      // Rows 1 and 2 are choices and get arrows on both sides of their value
      if ((menuCursor <= 2) && (menuCursor >= 1))
      {
        int valueWidth = 0;
        switch (menuCursor)
        {
        case 1: 
          valueWidth = 159 + workIndex;
          break;
        case 2: 
          valueWidth = 163 + workStage;
        }
        try
        {
          // Values are right-aligned, so the left arrow sits valueWidth px left of x 144 and tracks the
          // value's width. The right arrow stays at x 152.
          valueWidth = textWidth(byteTables[valueWidth], 1);
        }
        catch (Exception ex)
        {
          System.out.println("Exception found using stringWidth when drawing training menu : " + ex);
        }
        graphics.setColor(16777215);

        facingLeft = true;

        drawArrow(144 - valueWidth - 2 * (animTick % 5 < 2 ? 0 : 1), 61 + menuCursor * 19);
        facingLeft = false;
        graphics.setColor(16777215);
        drawArrow(152 + 2 * (animTick % 5 < 2 ? 0 : 1), 61 + menuCursor * 19);
      }
      drawSideBars(true, true);
    }

    /**
     * Converts pending bits 0x1 and 0x2 into shown bits 0x4 and 0x8 according to clearedCourse. Returns
     * 56 for 0x1, 57 for 0x2, 58 for both, or -1, and always calls saveScores.
     */
    public final byte handleDirectionInput() {
      int value1 = -1;
      // Mode 0 can only consume 0x1, and it records 0x40.
      if (clearedCourse == 0)
      {
        if ((flags & 0x1) != 0) {
          value1 = 56;
        }
        flags = ((byte)(flags | 0x40));
      }
      else if (clearedCourse == 1)
      {
        // In mode 1, an earlier mode-0 call (0x40) switches the check to 0x2; otherwise 0x1 is
        // checked. 0x20 is recorded either way.
        if ((flags & 0x40) != 0)
        {
          if ((flags & 0x2) != 0) {
            value1 = 57;
          }
        }
        else if ((flags & 0x1) != 0) {
          value1 = 56;
        }
        flags = ((byte)(flags | 0x20));
      }
      else if (clearedCourse == 2)
      {
        // Mode 2 consumes both bits when both are set, and it clears 0x10.
        if (((flags & 0x1) != 0) && ((flags & 0x2) != 0)) {
          value1 = 58;
        } else if ((flags & 0x1) != 0) {
          value1 = 56;
        } else if ((flags & 0x2) != 0) {
          value1 = 57;
        }
        flags = ((byte)(flags & 0xFFFFFFEF));
      }
      // Example: flags 3 in mode 2 returns 58. Both low bits are cleared and 0x4|0x8 set, leaving
      // 12.
      if (value1 == 58)
      {
        flags = ((byte)(flags & 0xFFFFFFFE));
        flags = ((byte)(flags | 0x4));

        flags = ((byte)(flags & 0xFFFFFFFD));
        flags = ((byte)(flags | 0x8));
      }
      else if (value1 == 56)
      {
        flags = ((byte)(flags & 0xFFFFFFFE));
        flags = ((byte)(flags | 0x4));
      }
      else if (value1 == 57)
      {
        flags = ((byte)(flags & 0xFFFFFFFD));
        flags = ((byte)(flags | 0x8));
      }
      saveScores();
      return (byte)value1;
    }

    /**
     * Clears the pending per-round choices and clearedCourse. gameState, flags and the menu positions
     * are left unchanged.
     */
    public final void resetState() {
      bonusStage = false;
      tutorialActive = false;
      levelIndex = 0;
      countdown = -1;
      delay = -1;
      secondPhase = false;
      clearedCourse = -1;
    }

    public final void update() {
        currentTime = System.currentTimeMillis();

        holdReady = false;
        if (currentTime - lastFrameTime > 25L) {
            animTick++;
            lastFrameTime = currentTime;

            if (currentTime - lastHoldStamp > 1000L) {
                holdReady = true;
                lastHoldStamp = currentTime;
            }
        }

        blinkToggle = !blinkToggle;
        updateInputState();

        // Tick counters down outside of the menu and overlay screens
        if (screenId != 2 && screenId != 3 && screenId != 51 && screenId != 65
       && screenId != 69 && screenId != 70 && screenId != 71 && screenId != 72 && screenId != 73) {
            if (frameCount >= 0) {
                frameCount--;
            }
            if (flashTimer >= 0) {
                if ((--flashTimer) < 0) {
                    flashColor = -1;
                }
            }
            if (hintTimer >= 0) {
                if ((--hintTimer) < 0) {
                    currentScreen = null;
                }
            }
        }
        switch (screenId) {
        case 0: // Init step
            splogoImage = null;
            if (fadeIn) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                if (images[40] != null) {
                    graphics.drawImage(images[40], 88 - images[40].getWidth() / 2, 102 - images[40].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                }
                images[40] = null;
                fadeIn = false;
                gcPause();
            }
            int result = 0;
            if (cursor < 21) {
                loadStage(cursor);
            } else {

                result = runEvent(cursor - 21);
            }
            drawProgressBar(2 * cursor - 5);
            if (result == -1) {

                fadeIn = true;
                screenId = 1;
                images[40] = null;
                System.gc();
            } else {
                cursor++;
            }
            break;
        case 1:
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(0xffffff);
            drawBytesText(byteTables[72], 1, 81, 98, Graphics.LEFT | Graphics.TOP);

            drawBytesText(byteTables[73], 1, 81, 118, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[71], 1, 88, 42, Graphics.TOP | Graphics.HCENTER);
            drawArrow(69, 107 + menuCursor * 20);
            drawSoftKeys(-1, 77);
            if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 1;
                }
            } else if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                menuCursor = (menuCursor + 1) % 2;
            } else if ((pressedKeys & ~lastHeld & 0x401010) != 0) {
                loadScores();

                if (hasSaveData) {
                    loadTables();
                    difficulty = 2;
                    saveScores();
                }
                screenId = 66;
                musicOn = menuCursor == 0;
                soundOn = menuCursor == 0;
                menuCursor = 0;
                cursor = 0;
                playBgm(2, 1, 100);
            }
            break;

        case 2: // In-game menu
            if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                menuCursor = (menuCursor + 1) % 7;
                transitionTicks = 0;
            } else if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = inputMode;
                transitionTicks = -1;
                currentScreen = savedScreenObj;

            } else if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 6;
                }
                transitionTicks = 0;
            } else if ((pressedKeys & ~lastHeld & 0x401010) != 0
             || (menuCursor >= 1 && menuCursor <= 3 && (pressedKeys & ~lastHeld & 0x280c) != 0)) {

                switch (menuCursor) {
                case 0:
                    screenId = inputMode;
                    transitionTicks = -1;
                    currentScreen = savedScreenObj;
                    break;

                case 1:

                    transitionTicks = 0;
                    soundOn = !soundOn;

                    if (!soundOn) {
                        releaseAllFinished();
                    }

                    break;

                case 2:

                    transitionTicks = 0;
                    musicOn = !musicOn;
                    if (!musicOn) {
                        releaseAllFinished();

                    }
                    break;
                case 3:
                    transitionTicks = 0;
                    retireEnabled = !retireEnabled;
                    break;

                case 4:
                    pendingScreen = inputMode;
                    inputMode = screenId;
                    repaintNeeded = true;
                    screenId = 69;
                    break;
                case 5:
                    pendingScreen = inputMode;
                    inputMode = screenId;
                    repaintNeeded = true;
                    screenId = 65;
                    dialogSel = 1;
                    overlayStage = 1;
                    break;

                case 6:
                    pendingScreen = inputMode;
                    inputMode = screenId;
                    screenId = 51;
                    dialogSel = 1;
                    overlayStage = 1;
                    break;
                default:
                    break;
                }
            }
            if (screenId != inputMode) {
                if (transitionTicks == 3) {
                    menuCursor = 0;
                }
                drawInGameMenu();
                forcePause = false;
                if (transitionTicks >= 0) {
                    transitionTicks--;
                }
            } else {

                resetInputState();
                dirtyMask = 0x1ff;
                drawHud();
            }
            break;

        case 3: // In-game menu, training mode

            if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                menuCursor = menuCursor == 5 ? 0 : menuCursor + 1;
                transitionTicks = 0;
            } else if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                confirmShown = false;
                screenId = inputMode;
                transitionTicks = -1;
                currentScreen = savedScreenObj;

            } else if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                menuCursor = menuCursor == 0 ? 5 : menuCursor - 1;
                transitionTicks = 0;
            } else if ((pressedKeys & ~lastHeld & 0x401010) != 0
             || ((menuCursor == 1 || menuCursor == 2) && (pressedKeys & ~lastHeld & 0x280c) != 0)) {
                confirmShown = false;
                switch (menuCursor) {
                case 0:
                    screenId = inputMode;
                    transitionTicks = -1;
                    currentScreen = savedScreenObj;
                    break;
                case 1:
                    loopIndex = choiceValues[0];
                    if ((pressedKeys & ~lastHeld & 0x200804) != 0) {
                        loopIndex = loopIndex == 0 ? 3 : loopIndex - 1;
                    } else {
                        loopIndex = loopIndex == 3 ? 0 : loopIndex + 1;
                    }
                    choiceValues[0] = loopIndex;
                    choiceValues[1] = 0;
                    transitionTicks = 0;
                    frameCount = 20;
                    break;

                case 2:
                    loopIndex = choiceValues[0];
                    byteIndex = choiceValues[1];
                    currentText = levelData[loopIndex];
                    if ((pressedKeys & ~lastHeld & 0x200804) != 0) {
                        byteIndex = byteIndex == 0 ? currentText.length - 1 : byteIndex - 1;
                    } else {
                        byteIndex = byteIndex == currentText.length - 1 ? 0 : byteIndex + 1;
                    }
                    choiceValues[1] = byteIndex;
                    transitionTicks = 0;
                    frameCount = 20;
                    break;
                case 3:

                    pendingScreen = inputMode;
                    inputMode = screenId;
                    repaintNeeded = true;
                    screenId = 69;
                    break;
                case 4:
                    pendingScreen = inputMode;
                    inputMode = screenId;
                    repaintNeeded = true;
                    screenId = 65;
                    dialogSel = 1;
                    overlayStage = 1;
                    break;

                case 5:
                    pendingScreen = inputMode;
                    inputMode = screenId;
                    screenId = 51;
                    dialogSel = 1;
                    overlayStage = 1;
                    break;
                default:
                    break;
                }
            }
            if (screenId != inputMode) {
                if (transitionTicks == 3) {
                    menuCursor = 0;
                }
                drawTrainingMenu();

                forcePause = false;
                if (transitionTicks >= 0) {
                    transitionTicks--;
                }
            } else {

                resetInputState();
                dirtyMask = 0x1ff;
                drawHud();
            }
            break;
        case 4: // Load step
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            if (cursor == 0) {
                for (loopIndex = 8; loopIndex <= 40; loopIndex++) {
                    images[loopIndex] = null;
                }
                fighters[0].image = null;
                fighters[0].hitImage = null;
                fighters[1].image = null;
                fighters[1].hitImage = null;
                clearActor(0);
                clearActor(1);
                actorAnims[0].release();
                actorAnims[1].release();
                releaseAllFinished();
                closeBgm();
                System.gc();
            }
            if (runEvent(cursor) > 0) {
                drawProgressBar(10 + 3 * cursor);
                cursor++;
                break;
            }
            if (direction == -1) {
                screenId = 5;

            } else {
                cursor = 0;
                screenId = direction;
                if (screenId == 10) {
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        if ((unlockMask & (1 << loopIndex)) == 0) {
                            cursor = loopIndex;
                            break;
                        }
                    }
                }
            }
            break;
        case 5:

            closeSpriteCache();
            statsLine1 = null;
            statsLine2 = null;
            enteredName = null;
            statusText = null;
            spriteAnims[0].setAnimation(17);

            if (inputMode != 66) {
                playBgm(2, 1, 100);
            }
            if (savedCursor == -1) {
                cursor = 1;
            } else {
                cursor = savedCursor - cursorRow;
            }

            screenId = 6;
            currentScreen = null;
            ticksLeft = 3;
            loadScores();
            roundWins[1] = 0;
            roundWins[0] = 0;
            continueCount = 0;
            winStreak = 0;
            playerScores[1] = 0;
            playerScores[0] = 0;
            inputMode = screenId;
        case 6: // Main menu
            drawListMenu();
            drawSoftKeys(-1, 77);

            if (ticksLeft > 0) {
                resetInputState();
            }
            ticksLeft--;
            if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                if (cursorRow >= 9) {
                    cursorRow = 0;
                } else {
                    cursorRow++;
                }
                if (cursorRow - scrollTop == 5 || (cursorRow - scrollTop == -5 && scrollTop < 6)) {
                    scrollTop = (scrollTop + 1 + 6) % 6;
                }
                break;
            } else if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                if (cursorRow > 0) {
                    cursorRow--;
                } else {
                    cursorRow = 9;
                }
                if ((cursorRow - scrollTop == -1 || cursorRow - scrollTop == 9) && scrollTop < 6) {
                    scrollTop = (scrollTop - 1 + 6) % 6;
                }
                break;
            }

            if ((pressedKeys & ~lastHeld & 0x401030) != 0) {
                actionCount = 0;
                cursor += cursorRow;
                resetState();
                savedDifficulty = difficulty;
                savedCursor = cursor;
                if (cursor == 1) {
                    releaseAllFinished();
                    playSfx(1, 1, 100, 10);
                    gameState = 0;
                    continuesLeft = 2;
                    headerText = toText(byteTables[1 + gameState]).toUpperCase();
                    screenId = 7;
                    menuCursor = course;
                    if (tutorialOn) {
                        tutorialActive = true;
                        tutorialCount = 0;
                    }

                } else if (cursor == 4) {

                    gameState = 5;
                    difficulty = 4;
                    screenId = 8;
                    choiceValues[0] = 0;
                    choiceValues[1] = 0;
                    retireEnabled = false;
                    confirmShown = true;

                } else if (cursor == 2) {

                    unlockMask = 0;
                    gameState = 1;

                    screenId = 8;
                } else if (cursor == 3) {

                    gameState = 2;
                    energy = 100;

                    headerText = toText(byteTables[1 + gameState]).toUpperCase();
                    screenId = 7;
                    menuCursor = course;
                } else if (cursor == 6) {
                    // Options

                    releaseAllFinished();
                    playSfx(1, 1, 100, 10);
                    screenId = 12;
                } else if (cursor == 5) {

                    releaseAllFinished();

                    inputMode = screenId;

                    screenId = 69;
                } else if (cursor == 7) {
                    releaseAllFinished();
                    playSfx(1, 1, 100, 10);

                    scrollRows = 4;
                    listMode = 0;
                    inputMode = screenId;
                    screenId = 14;

                } else if (cursor == 8) {
                    releaseAllFinished();
                    playSfx(1, 1, 100, 10);
                    inputMode = -1;
                    screenId = 15;
                } else if (cursor == 9) {

                    releaseAllFinished();
                    playSfx(1, 1, 100, 10);
                    inputMode = screenId;
                    screenId = 17;

                } else if (cursor == 10) {

                    releaseAllFinished();
                    playSfx(1, 1, 100, 10);
                    cursor -= cursorRow;

                    pendingScreen = inputMode;

                    inputMode = screenId;
                    repaintNeeded = true;
                    screenId = 51;

                    dialogSel = 1;
                    overlayStage = 1;
                    break;
                }

                switch (cursor) {
                case 1:
                case 2:
                case 4:
                case 3:
                    previewIndex = 0;
                    if (cursor != 2) {
                        actorState[0] = 0;
                    }
                    actorState[1] = 0;
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        slotOwners[loopIndex] = -1;
                    }
                    if ((cursor == 1 || cursor == 3)
                     && loadGame(false, (gameState == 0) ? 2 : 3)) {
                        menuCursor = 1;
                        screenId = 59;
                    }
                    cursor = 1;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    break;
                }
            }
            break;

        case 7:
            actionCount++;
            drawDialog();
            graphics.setClip(0, 0, 176, 220);
            for (int j = 0; j < 3; j++) {
                int textIndex = 21 + j;
                int textWidth = textWidth(byteTables[textIndex], 1);
                if (j == menuCursor) {
                    // Arrows on both sides of the selected entry
                    bulletAnim.setAnimation(4);
                    bulletAnim.setFrame((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.facingRight = true;
                    bulletAnim.draw((176 - textWidth - 50) / 2, 102 + j * 20 - 6 - 20, false);
                    bulletAnim.facingRight = false;
                    bulletAnim.setFrame((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.draw((176 + textWidth + 50) / 2, 102 + j * 20 - 6 - 20, false);
                    bulletAnim.facingRight = true;

                }

                drawBytesText(byteTables[textIndex], 1, 88, 102 + j * 20 - 20, Graphics.HCENTER | Graphics.VCENTER);
            }

            drawSoftKeys(20, 77);

            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = 5;
            } else if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                menuCursor = menuCursor == 2 ? 0 : menuCursor + 1;
            } else if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                menuCursor = menuCursor == 0 ? 2 : menuCursor - 1;
            } else if ((pressedKeys & ~lastHeld & 0x401010) != 0) {

                screenId = 8;
                course = 0 + menuCursor;
                if (gameState == 0) {
                    saveScores();
                }
                continueCount = 0;
                bonusScore = 0;
                roundWins[0] = 0;
                roundWins[1] = 0;
            }
            break;
        case 8: // Character select
            playBgm(1, -1, 100);
            screenId = 9;
            cursor = 0;
            autoMove = false;
            spriteAnims[0].setAnimation(17);
            resetInputState();
        case 9:
        case 10:
            bulletAnim.facingRight = true;
            drawCharacterSelect();

            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                confirmShown = false;
                screenId = 5;
                playSfx(1, 1, 100, 10);
                loadScores();
                if ((flags & 4) != 0) {
                    flags &= ~4;
                }
                if ((flags & 8) != 0) {
                    flags &= ~8;
                }
                saveScores();
                break;
            }

            if (skipEnabled && (pressedKeys & ~lastHeld & 0x40000) != 0) {
                flags = 0;
            }

            byteIndex = 0; // 1 = scroll, 2 or 3 = select

            if (screenId == 10 && gameState != 1 && gameState != 5) {
                // Second fighter is picked automatically
                if (screenId == 10 && (gameState == 0 || gameState == 1 || gameState == 2) && (animTick & 3) == 0) {
                    if (actorState[1] == cursor) {
                        previewIndex = actorState[1];
                        byteIndex = 2 + actorDirection[1];
                    } else {
                        cursor = actorState[1];
                    }
                }
            } else {
                if (autoMove || (pressedKeys & ~lastHeld & 0x8203) != 0) {
                    byteIndex = 1;
                    diffX = cursor;
                    if (cursor == 0 || cursor == 3) {
                        cursor = cursor > 2 ? cursor - 3 : cursor + 3;
                    }
                    if (cursor == 2 || cursor == 4) {
                        cursor = cursor > 2 ? cursor - 2 : cursor + 2;
                    }
                    if (cursor == 1) {
                        cursor = 4;
                    }
                    if (cursor == 3 && ((flags & 1) != 0 || gameState == 3)) {
                        cursor = 4;
                    }
                }

                if (autoMove || (pressedKeys & ~lastHeld & 0x804) != 0) {

                    int step = cursor > 2 ? 2 : 3;

                    cursor = (cursor == 0 || cursor == 3) ? (cursor + (step - 1)) : (cursor - 1);
                    if (cursor == 3 && (flags & 1) != 0) {
                        cursor--;
                    }
                    byteIndex = 1;

                    if (gameState == 1) {
                        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                            if (screenId != 9) {
                                if ((unlockMask & (1 << cursor)) == 0 && (cursor != 6 || (flags & 2) == 0)
                                        && (cursor != 5 || (flags & 1) == 0)) {
                                    break;
                                }
                                cursor = (cursor / 4) * 4 + ((cursor - 1 + 4) % 4);
                            }
                        }

                    }
                }
                if (autoMove || (pressedKeys & ~lastHeld & 0x2008) != 0) {

                    int step = cursor > 2 ? 2 : 3;

                    cursor = (cursor == 2 || cursor == 4) ? (cursor - (step - 1)) : (cursor + 1);

                    if (cursor == 3 && (flags & 1) != 0) {
                        cursor++;
                    }
                    byteIndex = 1;

                    if (gameState == 1) {
                        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                            if (screenId != 9) {
                                if ((unlockMask & (1 << cursor)) == 0 && (cursor != 6 || (flags & 2) == 0)
                                        && (cursor != 5 || (flags & 1) == 0)) {
                                    break;
                                }
                                cursor = (cursor / 4) * 4 + ((cursor + 1) % 4);
                            }
                        }
                    }
                }
                autoMove = false;

                if ((pressedKeys & ~lastHeld & 0x401010) != 0) {
                    byteIndex = 2;
                } else if ((pressedKeys & ~lastHeld & 0x20020) != 0) {
                    byteIndex = 3;
                }

                if (byteIndex > 1 && (flags & 4) != 0 || byteIndex > 1 && (flags & 8) != 0) {

                    int savedIndex = byteIndex;
                    loadScores();
                    if ((flags & 4) != 0) {
                        flags &= ~4;
                    }
                    if ((flags & 8) != 0) {
                        flags &= ~8;
                    }
                    saveScores();
                    byteIndex = savedIndex;
                }

                if (byteIndex == 1 && cursor == 4) {
                    previewIndex = 0;
                }
            }
            if (byteIndex > 1) {

                if (gameState != 1) {
                    playSfx(1, 1, 100, 10);
                }

                if (screenId == 9) {
                    actorState[0] = previewIndex;
                    actorDirection[0] = byteIndex == 2 ? 0 : 1;
                } else if (screenId == 10) {
                    actorState[1] = previewIndex;
                    actorDirection[1] = 1 - (actorDirection[0]);
                    if (gameState == 5) {
                        actorDirection[1] = 2;
                    }
                    blinkToggle = false;
                    drawCharacterSelect();
                }
                if (screenId == 9) {

                    if (gameState != 0 && gameState != 3 && gameState != 2) {
                        autoMove = true;
                        cursor = 0;
                        screenId = 10;

                    } else {
                        screenId = 11;
                    }
                    cursor = 0;

                } else {

                    for (loopIndex = 8; loopIndex <= 40; loopIndex++) {
                        images[loopIndex] = null;
                    }
                    images[9] = null;
                    fighters[0].image = null;
                    fighters[0].hitImage = null;
                    images[10] = null;
                    fighters[1].image = null;
                    fighters[1].hitImage = null;
                    releaseAllFinished();
                    gcPause();
                    if (gameState == 3) {
                        screenId = 44;
                    } else {
                        screenId = 19;
                    }
                    if (!carryScore) {
                        playerScores[0] = 0;
                    }

                    playerScores[1] = 0;
                }
            }
            break;
        case 11: // Pick the opponent
            if (gameState == 0) {
                loopIndex = stageTable[actorState[0]][levelIndex];
            } else {
                loopIndex = stageTable[actorState[0]][levelIndex % 2];
            }
            if (loopIndex >= 7 && loopIndex <= 10) {

                if (gameState == 2 && levelIndex >= 7) {
                    actorDirection[1] = 1 - (actorDirection[0]);
                    actorState[1] = slotOwners[loopIndex - 7];

                } else {

                    int opponent = randomBetween(0, 2);
                    if (opponent == actorState[0]) {
                        break;
                    }
                    if (loopIndex >= 8 && opponent == slotOwners[0]) {
                        break;
                    }
                    if (loopIndex >= 9 && opponent == slotOwners[1]) {
                        break;
                    }
                    if (loopIndex >= 10 && opponent == slotOwners[2]) {
                        break;

                    }

                    actorDirection[1] = 1 - (actorDirection[0]);
                    actorState[1] = opponent;

                    slotOwners[loopIndex - 7] = actorState[1];
                }
            } else if (loopIndex == 11) {
                if (actorState[0] == 3) {
                    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                        for (byteIndex = 0; byteIndex < 4; byteIndex++) {
                            if (slotOwners[byteIndex] == loopIndex) {
                                break;
                            }
                        }
                        if (byteIndex == 4) {
                            diffX = loopIndex;
                            break;
                        }
                    }
                    actorDirection[1] = 1 - (actorDirection[0]);
                    actorState[1] = diffX;
                } else {
                    actorDirection[1] = 1 - (actorDirection[0]);
                    actorState[1] = actorState[0];
                }
            } else {
                actorState[1] = loopIndex;
                if (actorState[1] == actorState[0]) {
                    actorDirection[1] = 1 - (actorDirection[0]);
                } else {
                    actorDirection[1] = 0;
                }
            }
            if (levelIndex == 0) {

                if (gameState == 0 || gameState == 2) {
                    saveGame(true, (gameState == 0) ? 2 : 3);
                }
                autoMove = true;
                cursor = 0;
                screenId = 10;
                cursor = actorState[1];
                break;
            }

            bonusStage = actorState[1] == 6;
            if (bonusStage) {
                screenId = 21;
            } else {
                screenId = 19;
            }

            if (gameState == 0 || gameState == 2) {

                saveGame(true, (gameState == 0) ? 2 : 3);
            }

            break;

        case 12:
            screenId = 13;
            cursor = 0;
            musicSetting = musicOn;
            soundSetting = soundOn;

        case 13: // Options
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            drawBytesText(byteTables[11], 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, 20, 176, 164);
            drawDialog();

            drawBytesText(byteTables[14], 1, 24, 25, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[24 + difficulty], 1, 152, 25, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[15], 1, 24, 45, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[33 + gameSpeed], 1, 152, 45, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[16], 1, 24, 65, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(soundSetting) ? 29 : 30], 1, 152, 65, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[17], 1, 24, 85, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(musicSetting) ? 29 : 30], 1, 152, 85, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[18], 1, 24, 105, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(retireEnabled) ? 29 : 30], 1, 152, 105, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[19], 1, 24, 125, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(fullPower) ? 32 : 31], 1, 152, 125, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[5], 1, 24, 145, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(tutorialOn) ? 29 : 30], 1, 152, 145, Graphics.RIGHT | Graphics.TOP);

            bulletAnim.setAnimation(4);
            bulletAnim.draw(0, 25 + (cursor) * 20 + 2, false);
            bulletAnim.setFrame((animTick % 5 < 2) ? 0 : 1);
            bulletAnim.draw(148, 25 + (cursor) * 20 + 2, false);

            int index = 0;

            switch (cursor) {
            case 0:
                index = 24 + difficulty;
                break;
            case 1:
                index = 33 + gameSpeed;
                break;
            case 2:
                index = (soundSetting) ? 29 : 30;
                break;

            case 3:
                index = (musicSetting) ? 29 : 30;
                break;
            case 4:
                index = (retireEnabled) ? 29 : 30;
                break;
            case 5:
                index = (fullPower) ? 32 : 31;
                break;
            case 6:
                index = (tutorialOn) ? 29 : 30;
                break;
            default:
                break;
            }
            try {
                index = textWidth(byteTables[index], 1);
            } catch (Exception e) {

                System.out.println("Exception found using stringWidth " + "when drawing option screen : " + e);

            }
            bulletAnim.facingRight = false;
            bulletAnim.setFrame((animTick % 5 < 2) ? 0 : 1);
            bulletAnim.draw(152 - index + 7, 25 + (cursor) * 20 + 2, false);
            bulletAnim.facingRight = true;

            drawSoftKeys(20, 187);

            if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                cursor = (cursor + 1) % 7;
            } else if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                cursor = ((cursor - 1) + 7) % 7;
            } else if ((pressedKeys & ~lastHeld & 0x200000) != 0) {

                loadScores();
                screenId = 5;
            } else if ((pressedKeys & ~lastHeld & 0x400000) != 0) {

                soundOn = soundSetting;
                musicOn = musicSetting;

                saveScores();
                loadScores();
                screenId = 5;

            } else if ((pressedKeys & ~lastHeld & 0x381c) != 0) {
                if (cursor == 0) {
                    if ((pressedKeys & ~lastHeld & 0x3018) != 0) {
                        difficulty = difficulty == 4 ? 0 : difficulty + 1;
                    } else {
                        difficulty = difficulty == 0 ? 4 : difficulty - 1;
                    }

                } else if (cursor == 1) {
                    if ((pressedKeys & ~lastHeld & 0x3018) != 0) {
                        gameSpeed = gameSpeed == 2 ? 0 : gameSpeed + 1;
                    } else {
                        gameSpeed = gameSpeed == 0 ? 2 : gameSpeed - 1;
                    }

                } else if (cursor == 2) {
                    soundSetting = !soundSetting;
                    if (!soundSetting) {
                        releaseFinishedPlayers(true, false);
                    }

                } else if (cursor == 3) {
                    musicSetting = !musicSetting;
                    if (!musicSetting) {

                        releaseFinishedPlayers(false, true);
                    }
                } else if (cursor == 4) {
                    retireEnabled = !retireEnabled;
                } else if (cursor == 5) {
                    fullPower = !fullPower;

                } else if (cursor == 6) {

                    tutorialOn = !tutorialOn;
                }
            }
            break;

        case 14: // High scores

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            graphics.setClip(0, 20, 176, 164);

            graphics.drawImage(backgroundImage, cameraX, cameraY, Graphics.LEFT | Graphics.TOP);

            graphics.setColor(0);
            graphics.fillRect(0, 184, 176, 20);
            graphics.setClip(0, 0, 176, 220);

            String title = toText(byteTables[1]).toUpperCase();

            if (listMode > 1) {
                title = toText(byteTables[3]).toUpperCase();
            }

            drawText(title + " " + toText(byteTables[100]), 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
            bulletAnim.setFrame(0);
            bulletAnim.setAnimation(7);
            bulletAnim.paletteBase = 0;

            // Entries 0-9 are the score table, 10-19 the second table
            for (loopIndex = listMode * 5; loopIndex < listMode * 5 + (5 - scrollRows); loopIndex++) {
                int yPos = (scrollRows * 29) + 20 + 15 + (loopIndex - (listMode * 5)) * 29;
                String str = "";
                byte characterId;
                int rankIndex;
                String stringScore;
                String nameText;
                if (loopIndex < 10) {
                    characterId = characterIds[loopIndex];
                    rankIndex = loopIndex;
                    stringScore = padNumber(scores[loopIndex]);
                    nameText = str + names[loopIndex];
                } else {
                    characterId = highCharacterIds[loopIndex - 10];
                    rankIndex = loopIndex - 10;
                    stringScore = "" + (int) survivalWins[loopIndex - 10] + " "
                            + toText(byteTables[survivalWins[loopIndex - 10] > '\u0001' ? 193 : 194]);
                    nameText = str + highNames[loopIndex - 10];
                }

                bulletAnim.setFrame(characterId);

                if (characterId < 3) {
                    bulletAnim.draw(68 - (51 * (characterId - 0)) + 20, yPos - 34, false);
                } else {
                    bulletAnim.draw(68 - (102 * (characterId - 3)) + 20, yPos - (34 + 37), false);
                }

                if (rankIndex < 4) {
                    drawText("" + (rankIndex + 1) + toText(byteTables[102 + rankIndex]), 1, 6, yPos, Graphics.LEFT | Graphics.TOP);
                } else {
                    drawText("" + (rankIndex + 1) + toText(byteTables[105]), 1, 6, yPos, Graphics.LEFT | Graphics.TOP);
                }
                drawText(stringScore, 1, 60, yPos, Graphics.LEFT | Graphics.TOP);
                drawText(nameText, 1, 128, yPos, Graphics.LEFT | Graphics.TOP);
            }

            if (listMode < 3) {
                drawSoftKeys(101, 76);
            } else {
                drawSoftKeys(101, -1);
            }

            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                if (ready) {
                    headerText = toText(byteTables[1 + gameState]).toUpperCase();
                    screenId = 7;
                } else {
                    screenId = 5;
                }
                ready = false;
                winStreak = 0;
            } else if ((pressedKeys & ~lastHeld & 0x400000) != 0) {
                if (listMode < 3) {
                    listMode++;
                    scrollRows = 4;
                }
            } else if (scrollRows > 0) {
                scrollRows--;
            }
            break;
        case 15:
            helpPage = 0;
            screenId = 16;
            resetInputState();
        case 16:
            graphics.setClip(0, 0, 176, 220);
            drawDialog();

            drawSoftKeys(101, (helpPage < 6) ? 76 : -1);
            for (loopIndex = 0; loopIndex < 8 && loopIndex + helpPage * 8 < helpLines.length; loopIndex++) {
                drawBytesText(helpLines[loopIndex + helpPage * 8], 1, 88, 20 + loopIndex * 20, Graphics.HCENTER | Graphics.TOP);
            }

            if ((pressedKeys & ~lastHeld & 0x400008) != 0) {
                if (helpPage < 6) {
                    cursor = 1;
                    helpPage++;
                }
            } else if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = 5;
            } else if ((pressedKeys & ~lastHeld & 4) != 0) {
                if (helpPage == 0) {
                    screenId = 5;
                } else if (helpPage > 0) {
                    helpPage--;
                    cursor = 1;
                }
            }
            break;
        case 17:
            if (inputMode == 6) {
                if (fadeIn) {

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    try {
                        Image image = Image.createImage("/ubi.png");
                        graphics.drawImage(image, 88, 68, Graphics.HCENTER | Graphics.VCENTER);
                        drawBytesText(byteTables[199], 1, 88, 136, Graphics.HCENTER | Graphics.TOP);
                    } catch (Exception e) {
                    }
                    System.gc();
                    drawSoftKeys(-1, 76);
                    fadeIn = false;
                }
                if ((pressedKeys & ~lastHeld & 0x401010) != 0) {
                    inputMode = 17;
                }
            } else {

                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawBytesText(byteTables[200], 1, 88, 25, Graphics.HCENTER | Graphics.TOP);

                drawSoftKeys(101, -1);
                if ((pressedKeys & ~lastHeld & 0x200000) != 0) {

                    screenId = 5;
                    fadeIn = true;

                }
            }
            break;
        case 19: // Begin loading

            closeBgm();

            resetScene();
            statusText = null;
            System.gc();

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            loopIndex = actorState[0];
            byteIndex = actorState[1];
            diffX = actorDirection[0] > 1 ? 1 : actorDirection[0];
            diffY = actorDirection[1] > 1 ? 1 : actorDirection[1];

            spriteIds[0] = (loopIndex << 1) + randomBetween(0, 2);
            spriteIds[1] = (byteIndex << 1) + randomBetween(0, 2);

            loadImage("/SPRITE1.pak", 38, fighterAnims[loopIndex], diffX, 3);
            loadImage("/SPRITE1.pak", 39, fighterAnims[byteIndex], diffY, 3);
        case 20:
            loadStep = 0;
            screenId = 21;

            if (gameState == 2) {
                secondPhase = false;
                tutorialActive = false;
            }
            if (tutorialActive || (levelIndex == 1 && secondPhase)) {
                cachedHealth = actorDirection[1];
                actorDirection[1] = 2;
            }
            if (!bonusStage && !needsReload && gameState != 6) {
                drawLoadScreen();
            } else {

                drawProgressScreen(0);
            }
            break;
        case 21:

            resetScene();

            screenId = 22;
            cursor = 0;
            break;
        case 22: // Load both fighters

            logMemory("loadstep" + loadStep);

            if (images[9] == null) {
                loopIndex = fighterSprites[actorState[0]];
                fighters[0].animPlayer.paletteBase = actorDirection[0];

                loadImage(((loopIndex >= 19) ? "/SPRITE2.pak" : "/SPRITE1.pak"), 9, loopIndex, actorDirection[0], 3);
                diffX = actorState[0];
                if (diffX == 3) {

                    fighters[0].animPlayer.paletteBase = 0;
                    diffX = fighterSprites[3];
                    slotGrid[diffX][0] = 9;
                } else if (diffX == 1) {
                    fighters[0].animPlayer.paletteBase = 0;

                    diffX = fighterSprites[1];
                    slotGrid[diffX][0] = 9;

                }
                gcPause();
            }

            if (images[10] == null) {

                loopIndex = fighterSprites[actorState[1]];
                fighters[1].animPlayer.paletteBase = actorDirection[1];
                loadImage((loopIndex >= 19) ? "/SPRITE2.pak" : "/SPRITE1.pak", 10, loopIndex, actorDirection[1], 3);

                diffX = actorState[1];
                if (diffX == 3) {
                    fighters[1].animPlayer.paletteBase = 1;
                    diffX = fighterSprites[3];
                    slotGrid[diffX][1] = 10;

                    diffX = fighterSprites[3];
                    slotGrid[diffX][0] = 9;
                    slotGrid[diffX][1] = 10;
                } else if (diffX == 1) {
                    fighters[1].animPlayer.paletteBase = 1;

                    diffX = fighterSprites[1];
                    slotGrid[diffX][1] = 10;

                    diffX = fighterSprites[1];
                    slotGrid[diffX][0] = 9;
                    slotGrid[diffX][1] = 10;
                }
                gcPause();
            }
            if (cursor < 4) {
                loadStep++;
                cursor++;
            } else {
                cursor = 0;
                screenId = 23;
            }
            if (!bonusStage && !needsReload && gameState != 6) {
                drawLoadScreen();

            } else {

                if (tutorialActive) {
                    drawProgressScreen(loadStep * 100 / 13);
                } else {
                    drawProgressScreen(loadStep * 100 / 26);
                }

            }
            break;

        case 23: // Pick and load the stage
            if (gameState == 0) {
                if ((flags & 0x10) == 0) {
                    loopIndex = stageSettings[levelIndex][0];
                    byteIndex = stageSettings[levelIndex][1];
                } else {
                    loopIndex = randomBetween(0, 3);
                    byteIndex = randomBetween(0, 2) + 1;
                    if (loopIndex == 0) {
                        byteIndex++;
                    }
                }
            } else if (gameState == 3) {
                loopIndex = stageSettings[levelIndex][0];
                byteIndex = stageSettings[levelIndex][1];
            } else {
                loopIndex = randomBetween(0, 3);
                byteIndex = randomBetween(0, 2);
            }

            loadStep++;
            if (tutorialActive) {
                cursor = 0;
                screenId = 24;
            } else if (renderView(loopIndex, byteIndex) > 0) {
                cursor = 0;
                screenId = 24;
            }

            if (!bonusStage && !needsReload && gameState != 6) {
                drawLoadScreen();
            } else {
                drawProgressScreen(40);

            }

            break;
        case 24:

            logMemory("loadstep" + loadStep);

            if (updateActor(1, cursor) > 0 && updateActor(0, cursor) > 0) {

                loadStep++;
                cursor++;
                if (!bonusStage && !needsReload && gameState != 6) {
                    drawLoadScreen();

                } else {

                    drawProgressScreen(loadStep * 100 / 11);
                }
                break;
            }

            needsReload = false;
            cursor = 0;
            screenId = 27;

            fadeIn = true;
            break;
        case 27:
            fighters[0].animPlayer.loader = actorAnims[0];
            fighters[0].animPlayer.setAnimation(0);
            fighters[1].animPlayer.loader = actorAnims[1];
            fighters[1].animPlayer.setAnimation(0);
            if (fullPower) {
                fighters[0].power = 100;

                fighters[1].power = 100;

            } else if (!resumeMatch || continueCount == 0) {
                fighters[0].power = 0;

                fighters[1].power = 0;
            }
            if (levelIndex == 0 && !resumeMatch) {
                elapsedSeconds = 0;
                winStreak = 0;
                newRecord = false;
            }
            screenId = 28;
            break;
        case 28:
            fighters[0].isCpu = false;
            fighters[0].setMode(0);
            if (gameState == 4) {
                fighters[1].isCpu = false;
                fighters[0].setMode(1);
                fighters[1].setMode(2);
            } else if (gameState == 5) {
                fighters[1].isCpu = false;
                fighters[1].setMode(3);

            } else {
                fighters[1].isCpu = true;
                fighters[1].setMode(3);
            }
            if (tutorialActive) {
                fighters[1].isCpu = false;
                fighters[0].setMode(0);
                fighters[1].setMode(3);
            }
            if (gameState == 2) {
                winTarget = 1;
            } else {
                winTarget = gameSpeed + 1;
            }

            if (gameState == 0 || gameState == 3) {
                if (levelIndex == 0) {
                    fighters[1].meter = stageBonus[course][levelIndex];
                }
                fighters[1].meter += stageBonus[course][levelIndex + 1];

            } else if (gameState == 2 || gameState == 1) {
                if (levelIndex == 0) {
                    fighters[1].meter = startMeter[course];
                }
                fighters[1].meter += (100 - startMeter[course]) / 21;
                if (fighters[1].meter > 100) {
                    fighters[1].meter = 100;
                }
            }
            for (loopIndex = 0; loopIndex < 7; loopIndex++) {
                statLines[loopIndex] = 0;
            }

            if (!resumeMatch) {
                roundWins[0] = 0;
                roundWins[1] = 0;
            }
            screenId = 29;
            break;

        case 29: // Round setup

            forcePause = false;
            flashMessage = false;

            flashTimer = -1;
            flashColor = -1;
            introDone = false;

            cameraX = 72;
            cameraY = -7;

            viewX = cameraX;
            cameraBaseX = cameraX;
            viewY = cameraY;

            dirtyMask = 0x1ff;
            statusText = null;

            messageTimer = -1;

            clearSpriteFlags();

            cursor = 0;

            rewards[0] = 0;
            rewards[1] = 0;
            for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                statLines[loopIndex] = 0;
            }

            currentScreen = null;

            fighters[0].setActive(true);
            fighters[0].posX = cameraX + 38;
            fighters[0].posY = 181;
            fighters[0].facingRight = true;
            fighters[0].opponent = fighters[1];
            fighters[0].currentAnim = -1;

            fighters[0].animPlayer.looping = true;

            if (gameState == 2 && (levelIndex != 0 || continueCount != 0)) {
                fighters[0].health = energy;

                loopIndex = (11 - levelIndex) * 5 * 100 / 100;
                if (loopIndex > 0) {
                    fighters[0].health += loopIndex;
                }

                if (fighters[0].health > 100) {
                    fighters[0].health = 100;
                }
            } else {
                fighters[0].health = 100;
            }

            fighters[1].setActive(true);

            fighters[1].posX = cameraX + 138;
            fighters[1].posY = 181;
            fighters[1].facingRight = false;

            fighters[1].opponent = fighters[0];
            fighters[1].currentAnim = -1;
            fighters[1].animPlayer.looping = true;
            fighters[1].health = 100;

            fighters[0].setAction(0);
            if (!bonusStage) {
                fighters[1].setAction(0);

            }
            fighters[0].step();
            if (!bonusStage) {
                fighters[1].step();
            }

            roundTime = timeLeft = roundTimes[difficulty];

            savedFighters[0] = fighters[1];
            savedFighters[1] = fighters[0];

            if (actorState[1] == 6) {

                screenId = 38;
            } else {

                if (gameState == 0 && levelIndex == 1 && secondPhase) {
                    tutorialActive = true;
                }

                if (tutorialActive && (gameState == 0 || gameState == 6)) {

                    screenId = 47;

                    savedDifficulty = difficulty;
                    difficulty = 4;

                    fighters[1].power = 0;
                    fighters[0].power = 0;

                    tutorialStep = 0;
                    frameCount = 50;
                    clearHits();
                    bonusActive = false;

                    fighters[0].posX = cameraX + 38 + 21;
                    fighters[1].posX = cameraX + 138 - 12;

                    if (continueCount == 0) {
                        if (levelIndex == 0) {
                            endStep = 5;
                            bossFight = true;
                            secondPhase = false;
                        } else if (levelIndex == 1) {
                            endStep = 4;
                            tutorialActive = true;
                            bossFight = false;
                            secondPhase = true;
                        }
                        fighters[1].isCpu = false;
                        fighters[0].setMode(0);
                        fighters[1].setMode(3);
                    }
                    backdropLayers = 3;
                } else {
                    frameCount = -1;
                    screenId = 30;
                    cameraY = -67;
                    playBgm(0, 1, 100);

                }
            }
            break;

        case 30: // Round intro
            checkPauseRequest();

            if (cursor != 0) {
                fighters[0].step();
                fighters[1].step();
            }

            updateCamera();

            if (cursor != 0) {
                savedFighters[0].animate();
                savedFighters[1].animate();
            }
            drawHud();

            if (cameraY != -7) {
                cameraY += 2;
            }

            if (cameraY > -27 && cursor == 0) {
                cursor = 1;
                frameCount = 60;
            } else if (cameraY == -7 && !introDone) {
                introDone = true;
            }
            if (cursor == 0) {
                break;
            }

            if (skipEnabled && (pressedKeys & ~lastHeld & 0x40000) != 0) {
                frameCount = -1;
            }

            if (screenId == 30) {
                if (frameCount > 20) {

                    graphics.setClip(0, 0, 176, 220);
                    barPainter.paletteBase = 0;
                    barPainter.setAnimation(0);
                    barPainter.setFrame(continueCount);

                    if (gameState != 5 && gameState != 2) {
                        barPainter.draw(88, 102, false);
                    }
                    refreshSoftKeys();
                } else if (frameCount > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    barPainter.paletteBase = 0;
                    barPainter.setAnimation(1);
                    barPainter.draw(88, 102, false);
                    refreshSoftKeys();
                } else {
                    screenId = 31;
                    dirtyMask = 0;
                    if (gameState == 5) {
                        frameCount = 20;
                    }
                }
            }

            keyPresses = 0;
            break;
        case 47:
        case 31: // Fight
            if (screenId != 47) {
                checkPauseRequest();

                switch (pendingAction) {
                case 0:
                    fighters[1].health = 0;
                    pendingAction = -1;
                    break;
                case 1:
                    fighters[0].health = 0;
                    pendingAction = -1;
                    break;
                case 2:
                    fighters[1].health = 0;
                    break;
                case 3:
                    fighters[0].health = 0;
                    break;
                default:
                    break;
                }
            }

            if (secondPhase && tutorialStep == 2) {

                fighters[1].power = 100;
            }
            if (gameState == 5) {
                fighters[1].power = 25;
                dirtyMask |= 8;
            }

            fighterGap = Math.abs(fighters[0].posX - fighters[1].posX);

            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                if (fighters[loopIndex].isCpu) {
                    if (tutorialActive) {
                        if (blinkCounter == 30) {

                            fighters[loopIndex].pauseTick();
                            blinkCounter = 0;
                        }
                        if (frameCount < 20) {
                            blinkCounter++;
                        }
                    } else {
                        fighters[loopIndex].react();
                    }
                } else if (gameState == 5 && loopIndex == 1) {
                    fighters[loopIndex].celebrate();
                } else {
                    fighters[loopIndex].idle();
                }
            }

            updateStep();

            // Choose the drawing order of the two fighters
            if (fighters[0].health != 0 && fighters[0].stunTimer < 0) {
                savedFighters[0] = fighters[0];
                savedFighters[1] = fighters[1];
            } else {
                if (fighters[1].health == 0 && fighters[0].stunTimer < 0) {
                    if (savedFighters[1] == fighters[0] && fighters[1].animPlayer.frameIndex > 0) {
                        savedFighters[0] = fighters[0];
                        savedFighters[1] = fighters[1];
                    } else if (savedFighters[1] == fighters[1] && fighters[0].animPlayer.frameIndex > 0) {
                        savedFighters[0] = fighters[1];
                        savedFighters[1] = fighters[0];
                    }
                } else {
                    savedFighters[0] = fighters[1];
                    savedFighters[1] = fighters[0];
                }
            }

            attackNearby(fighters[0]);
            attackNearby(fighters[1]);

            if (fighters[0].checkHit(fighters[1].animPlayer, true, true) == -1) {
                fighters[0].state = 2;
            } else if (fighters[1].checkHit(fighters[0].animPlayer, true, true) == -1) {
                fighters[1].state = 2;
            }

            if (currentScreen == null) {
                fighters[0].step();
                fighters[1].step();
            } else if (currentScreen == fighters[0]) {
                fighters[0].step();
            } else if (currentScreen == fighters[1]) {
                fighters[1].step();
            }

            if (screenId == 31 && holdReady && currentScreen == null) {
                timeLeft--;
                dirtyMask |= 0x40;
            }

            updateCamera();

            if (screenId == 47) {
                if (bossFight) {
                    if (tutorialStep < 2) {
                        fighters[0].power = 0;
                        fighters[1].power = 0;
                    }
                    if (tutorialStep == 2 && fighters[0].power > 25) {
                        fighters[0].power = 25;
                    } else if (tutorialStep == 3 && fighters[0].power > 50) {
                        fighters[0].power = 50;
                    } else if (tutorialStep == 4 && fighters[0].power > 100) {
                        fighters[0].power = 100;
                    }
                }
                if (frameCount >= 20) {

                    backdropLayers = 3;
                }
                if (frameCount < bonusTicks && frameCount >= 20 && bonusActive) {

                    if ((frameCount & 3) == 0) {
                        drawBytesText(byteTables[67], 0, 88, 59, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (frameCount == 20) {
                        bonusActive = false;
                        clearHits();
                        advanceStep();
                        if (screenId != 47) {
                            break;
                        }
                    }
                }

                if (frameCount < 20) {

                    if (bossFight) {

                        if (frameCount == 19) {
                            currentText = byteTables[175 + tutorialStep];
                            if (tutorialStep < 2) {
                                copyToBuffer(currentText, 1, 121, 60);
                            } else {
                                copyToBuffer(currentText, 1, 160, 60);
                            }
                        }
                        drawBytesText(byteTables[173], 0, 88, 37, Graphics.HCENTER | Graphics.TOP);

                        drawStyledText(copyBuffer, copyLength, 1, 8, 59, Graphics.TOP | Graphics.LEFT);

                    } else if (secondPhase) {

                        if (frameCount == 19) {
                            currentText = byteTables[180 + tutorialStep];
                            if (tutorialStep == 0) {
                                copyToBuffer(currentText, 1, 115, 60);
                            } else if (tutorialStep == 1) {
                                copyToBuffer(currentText, 1, 175, 60);
                            } else {
                                copyToBuffer(currentText, 1, 160, 60);
                            }
                        }
                        drawBytesText(byteTables[174], 0, 88, 37, Graphics.HCENTER | Graphics.TOP);

                        if (tutorialStep == 1) {

                            drawStyledText(copyBuffer, copyLength, 1, 8, 59, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawStyledText(copyBuffer, copyLength, 1, 8, 59, Graphics.TOP | Graphics.LEFT);
                        }

                        if (tutorialStep == 0) {
                            bigFont.setAnimation(9);
                            bigFont.setFrame(0);
                            bigFont.draw(137, 94, false);
                            bigFont.draw(137 + bigFont.frameWidth + 3, 94, false);
                        }

                        fighters[0].power = 0;
                    }
                }

                backdropLayers = 2;
                backdropLayers |= 1;
                pressed = true;
            }

            savedFighters[0].animate();
            savedFighters[1].animate();

            if (screenId == 47) {

                if (bossFight && (tutorialStep == 2 || tutorialStep == 3 || tutorialStep == 4)
                        && savedFighters[1].currentAnim == savedFighters[1].actions[1]) {
                    savedFighters[1].power = (tutorialStep == 2) ? 25 : ((tutorialStep == 3) ? 50 : 100);
                    dirtyMask |= 0x4;
                }

                if (frameCount < 20) {

                    for (int j = 0; j < 9; j++) {

                        if (achievedFlags[j]) {
                            bonusActive = true;
                            backdropLayers = 3;
                            if (achievedFlags[4]) {
                                bonusTicks = 140;
                            } else if (achievedFlags[5]) {
                                bonusTicks = 70;
                            } else {
                                bonusTicks = 60;
                            }
                            tutorialCount++;
                            if (tutorialCount == 9) {
                                tutorialOn = false;
                            }
                            frameCount = bonusTicks;
                        }
                    }

                    if ((pressedKeys & ~lastHeld & 0x400000) != 0) {
                        advanceStep();

                        fighters[0].stunTimer = -1;
                        fighters[0].hitCount = -1;

                        currentScreen = null;
                        drawHud();

                        break;
                    } else if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                        resetState(true);
                        delay = -1;
                        countdown = -1;

                        break;
                    }
                }
            }

            updateSprites();

            savedFighters[0].drawSpark();
            savedFighters[1].drawSpark();

            if (recentreFlag) {
                recentreFlag = false;
                fighters[0].posX = cameraX + 38 + 21;

            }

            drawHud();
            if (gameState == 3 && levelIndex == stageTable[0].length - 1) {
                spriteAnims[0].draw(154, 105, false);
            }

            if (screenId == 47) {
                break;
            }

            if (gameState == 5) {

                timeLeft = -1;
                if (fighters[0].health < 20) {
                    fighters[0].health = 100;
                    dirtyMask |= 1;
                }
                if (fighters[1].health < 20) {
                    fighters[1].health = 100;
                    dirtyMask |= 2;
                }
                break;
            }

            if (difficulty != 4 && timeLeft <= 0
             || fighters[0].health <= 0 || fighters[1].health <= 0) {

                if (difficulty != 4 && timeLeft <= 0) {
                    // Time over
                    cursor = 1;
                } else {
                    cursor = 0;
                }

                fighters[0].setActive(false);
                fighters[1].setActive(false);

                delay = -1;
                countdown = -1;
                statusText = null;
                messageTimer = -1;

                if (cursor == 0) {
                    flashColor = 0xff0000;
                    flashTimer = -1;
                    currentScreen = this;
                }

                if (fighters[0].health < fighters[1].health) {

                    roundWinner = 1;

                    roundWins[1]++;

                    fighters[1].rank = 1;
                    savedFighters[0] = fighters[1];
                    savedFighters[1] = fighters[0];
                    if (cursor == 1) {
                        fighters[0].rank = 3;
                    } else {
                        fighters[0].rank = 2;
                        if (fighters[1].health == 100 && !fighters[1].isCpu) {
                            statLines[6]++;
                            if (statLines[6] == 2) {
                                statLines[2] = 60 * 60;
                            } else {
                                statLines[2] = 60 * 15;
                            }
                        }
                    }

                } else if (fighters[0].health > fighters[1].health) {
                    roundWinner = 0;

                    roundWins[0]++;

                    fighters[0].rank = 1;
                    savedFighters[0] = fighters[0];
                    savedFighters[1] = fighters[1];

                    if (gameState == 2) {
                        energy = fighters[0].health;
                    }

                    if (cursor == 1) {
                        fighters[1].rank = 3;
                    } else {
                        fighters[1].rank = 2;

                        if (fighters[0].health == 100 && !fighters[0].isCpu) {
                            statLines[6]++;
                            if (statLines[6] == 2) {
                                statLines[2] = 60 * 60;
                            } else {
                                statLines[2] = 60 * 15;
                            }
                        }
                    }

                } else {
                    // Double KO
                    roundWinner = -1;

                    if (fighters[0].health > 0) {
                        fighters[0].rank = 3;
                        fighters[1].rank = 3;
                    } else {
                        fighters[0].rank = 2;
                        fighters[1].rank = 2;
                    }
                }

                if (cursor == 1) {
                    currentScreen = null;
                    flashColor = -1;
                    flashTimer = -1;
                    for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                        fighters[loopIndex].hitCount = -1;
                        fighters[loopIndex].step();
                        fighters[loopIndex].stunTimer = -1;

                        if ((fighters[loopIndex].flags & (1 << 16)) != 0) {

                            fighters[loopIndex].setAction(fighters[loopIndex].actions[1]);
                        }
                    }

                }

                dirtyMask |= (0x10 | 0x20);
                frameCount = (cursor == 0) ? 50 : 60;
                screenId = 33;
            }

            break;

        // Time over / KO
        case 33:

            if (cursor == 0 && flashColor != -1) {

                flashColor = (flashColor == 0xff0000) ? 0xffffff : 0xff0000;

            }
            updateCamera();

            savedFighters[0].animate();
            savedFighters[1].animate();
            drawHud();

            if (cursor == 0 && flashColor != -1) {

                if (frameCount < 25 && flashMessage) {
                    if (frameCount % 4 < 2) {
                        drawTextDefault(byteTables[201], 88, 46, Graphics.HCENTER | Graphics.TOP);
                    }
                    flashColor = 0xff0000;
                }
                if (frameCount < 40) {
                    if (frameCount == 39) {
                        playSfx(1, 1, 100, 10);
                    }
                    graphics.setClip(0, 0, 176, 220);
                    barPainter.paletteBase = 0;
                    barPainter.setAnimation(2);
                    barPainter.setFrame(0);
                    barPainter.draw(88, 102, false);

                }
                if (frameCount < 30) {
                    if (frameCount == 29) {
                        playSfx(1, 1, 100, 10);
                    }
                    graphics.setClip(0, 0, 176, 220);

                    barPainter.paletteBase = 0;

                    barPainter.setAnimation(2);

                    barPainter.setFrame(1);

                    barPainter.draw(88, 102, false);

                }

                if (frameCount < 0) {

                    frameCount = 30;
                    flashColor = -1;

                    currentScreen = null;
                    if (fighters[0].rank == 1) {
                        playBgm(3, 1, 100);
                    } else {
                        playBgm(4, 1, 100);

                    }
                    break;
                }

            } else if (cursor != 0 && frameCount == 60 - 1) {
                playBgm(4, 1, 100);
            }

            if (flashColor == -1) {
                fighters[0].step();
                fighters[1].step();

                if (backdropIndex != -1) {
                    fighters[0].setAction(fighters[0].actions[1]);
                    fighters[1].setAction(fighters[1].actions[1]);
                    backdropIndex = -1;
                    delay = -1;
                    countdown = -1;
                }
                if (statLines[2] != 0 && frameCount < 15) {

                    graphics.setClip(0, 0, 176, 220);
                    drawTextDefault(byteTables[51], 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (cursor == 0 && frameCount > 15 || cursor == 1 && frameCount < 30) {
                    graphics.setClip(0, 0, 176, 220);
                    if (roundWinner == 0) {
                        drawTextDefault(byteTables[52], 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (roundWinner == 1) {
                        drawTextDefault(byteTables[53], 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        drawTextDefault(byteTables[50], 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }

            if (cursor == 1 && frameCount > 30) {
                graphics.setClip(0, 0, 176, 220);
                drawTextDefault(byteTables[49], 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
            }

            if (skipEnabled && (pressedKeys & ~lastHeld & 0x40000) != 0) {
                flashColor = -1;
                frameCount = -1;
            }

            if (flashColor == -1 && frameCount < 0) {
                cursor = 1;

                loadStep = 0;
                bonusAdded = false;

                if ((gameState == 0 || gameState == 1 || gameState == 2) && roundWinner == 0) {
                    screenId = 46;

                    statLines[0] = fighters[roundWinner].health * 55;
                    statLines[1] = (timeLeft <= 0) ? 0 : (timeLeft * 60);
                    statLines[3] = rewards[roundWinner];

                    statLines[4] = 0;
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        statLines[4] += statLines[loopIndex];
                    }

                    // Bonus rank
                    if (statLines[4] >= 19000) {
                        statLines[5] = 5;

                    } else if (statLines[4] >= 16000) {
                        statLines[5] = 4;
                    } else if (statLines[4] >= 13000) {
                        statLines[5] = 3;
                    } else if (statLines[4] >= 11000) {
                        statLines[5] = 2;
                    } else if (statLines[4] >= 8000) {
                        statLines[5] = 1;
                    } else {
                        statLines[5] = 0;
                    }
                } else {
                    screenId = 34;

                }
            }
            checkPauseRequest();

            break;

        case 34:

            if (roundWinner == 0 || roundWinner == 1) {
                continueCount++;
            }

            switch (pendingAction) {
            case 2:
                roundWins[0] = (byte) winTarget;
                break;
            case 3:
                roundWins[1] = (byte) winTarget;
                break;
            default:
                break;
            }
            if (roundWins[0] < winTarget && roundWins[1] < winTarget && !bonusStage) {
                // Next round
                screenId = 29;
            } else {
                screenId = 35;
            }
            elapsedSeconds += roundTime - timeLeft;
            if (roundWinner == 0) {
                winStreak++;
            }

            if (gameState == 0 || gameState == 2) {

                saveGame(true, ((gameState == 0) ? 2 : 3));
            }

            fighters[0].animPlayer.setAnimation(0);
            fighters[1].animPlayer.setAnimation(0);

            break;
        case 35: // Match over

            switch (pendingAction) {
            case 2:
                roundWins[0] = (byte) winTarget;
                if (gameState == 0) {
                    levelIndex = 2;
                }
                pendingAction = -1;
                break;
            case 3:
                roundWins[1] = (byte) winTarget;
                pendingAction = -1;
                break;
            default:
                break;
            }

            if (gameState == 0) {

                if (roundWins[0] < winTarget && !bonusStage) {

                    if (continuesLeft > 0) {
                        screenId = 36;
                        continuesLeft--;
                        roundWins[1] = 0;
                        roundWins[0] = 0;
                        continueCount = 0;
                        saveGame(true, 2);
                    } else {
                        saveGame(false, 2);
                        direction = 37;
                        frameCount = 20;
                        screenId = 48;
                    }
                    cursor = 0;
                } else {
                    levelIndex++;
                    if (levelIndex == 1 && tutorialOn) {
                        tutorialActive = true;
                    }
                    if (levelIndex == 3) {
                        clearedCourse = course;
                        if (gameState == 0) {
                            saveGame(false, 2);
                            dialogSel = 0;
                            direction = handleDirectionInput();
                            if (direction == -1) {
                                if (course < 2) {
                                    direction = 54;
                                } else {
                                    direction = 55;
                                }
                            }
                            screenId = 48;
                        }
                    } else {
                        screenId = 11;
                        cursor = 0;
                    }
                }
            } else if (gameState == 2) {
                if (roundWins[0] >= winTarget) {
                    levelIndex++;
                    screenId = 11;
                    cursor = 0;
                } else {
                    direction = 37;
                    frameCount = 60;
                    screenId = 48;
                }
            } else if (gameState == 1) {
                screenId = 48;
                if (roundWins[0] >= winTarget) {
                    unlockMask = unlockMask | (1 << actorState[1]);

                    if ((unlockMask & 0x1f) == 0x1f
                     && ((unlockMask & 0x8) != 0)
                      == ((flags & 1) == 0)) {
                        clearedCourse = course;
                        direction = handleDirectionInput();
                    } else {
                        direction = 8;
                    }
                } else {
                    direction = 37;
                    frameCount = 60;
                }

            }

            roundWins[0] = 0;
            roundWins[1] = 0;
            continueCount = 0;

            if (screenId != 48) {
                // Free the second fighter
                images[10] = null;
                images[39] = null;
                images[37] = null;
                fighters[1].image = null;
                fighters[1].hitImage = null;
                clearActor(1);
                actorAnims[1].release();
                System.gc();
            }

            break;
        case 36: // Continue?

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            graphics.setColor(0xffffff);
            bulletAnim.paletteBase = actorDirection[0];
            bulletAnim.setAnimation(15);
            bulletAnim.setFrame(actorState[0]);
            bulletAnim.draw(88, 112, false);

            drawSoftKeys(-1, 77);
            drawText(toText(byteTables[82]), 1, 88, 96, Graphics.HCENTER | Graphics.TOP);
            drawText(String.valueOf(continuesLeft + 1), 1, 88, 96, Graphics.HCENTER | Graphics.TOP);

            drawBytesText(byteTables[81], 1, 88, 116, Graphics.HCENTER | Graphics.TOP);

            drawBytesText(byteTables[149], 1, 78, 144, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[150], 1, 78, 164, Graphics.LEFT | Graphics.TOP);

            bulletAnim.setAnimation(4);
            bulletAnim.draw(52, 144 + cursor * 18, false);

            if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                cursor = (cursor == 1) ? 0 : 1;
            }
            if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                cursor = (cursor == 1) ? 0 : 1;
            } else if ((pressedKeys & ~lastHeld & 0x401010) != 0) {
                if (cursor == 1) {
                    saveGame(false, 2);
                    clearedCourse = -1;
                    direction = 37;
                    frameCount = 60;
                    screenId = 48;
                } else {
                    screenId = 19;
                }
                playSfx(1, 1, 100, 10);
                System.gc();
            }
            break;
        case 37:
            carryScore = false;
            if (frameCount >= 0) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0xffffff);
                drawBytesText(byteTables[80], 1, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
            }

            saveGame(false, (gameState == 0) ? 2 : 3);

            if (!(frameCount >= 0 && ((pressedKeys & ~lastHeld & 0x1030) == 0) || screenId == 56 || screenId == 57)) {

                if ((gameState == 0 && findScoreRank(playerScores[0])) || (gameState == 2 && findRank(winStreak))) {

                    screenId = 52;
                    break;
                }

                if (ready) {
                    headerText = toText(byteTables[1 + gameState]).toUpperCase();
                    screenId = 7;
                } else {
                    screenId = 5;
                }

                ready = false;
                winStreak = 0;
            }
            break;
        case 38:
        case 41:
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                fighters[1].header[loopIndex] = 0;
            }
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                fighters[1].params[loopIndex] = 0;
            }
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                fighters[1].pairs[loopIndex][0] = -10;
                fighters[1].pairs[loopIndex][1] = -10;
            }
            for (loopIndex = 0; loopIndex < 13; loopIndex++) {
                fighters[1].stats[loopIndex] = 0;
            }

            dirtyMask = 0x1ff;
            timeLeft = 30;
            roundTime = 30;
            score = 0;
            missCount = 0;
            frameCount = 60;

            if (screenId == 38) {
                screenId = 39;
            } else {
                screenId = 42;
            }
            break;
        case 39:
            break;
        case 43:
        case 40: // Stage bonus tally
            fighters[1].health = -1;

            updateCamera();
            fighters[0].animate();
            fighters[0].step();
            updateSprites();

            if (cursor < 4) {
                if (cursor == 1 && loadStep < statLines[0]) {
                    loadStep++;
                } else if (cursor == 2 && loadStep < statLines[1]) {
                    loadStep += 2;
                } else if (cursor > 2 && loadStep < statLines[cursor - 1]) {
                    loadStep += 500;
                } else {
                    cursor++;
                    if (cursor != 5) {
                        loadStep = 0;
                    } else {

                        loadStep = 40;
                        playerScores[0] += statLines[3];
                        dirtyMask = 0x1ff;
                        bonusAdded = true;

                    }
                }
            } else {
                if (loadStep - 16 > 0) {
                    loadStep -= 16;
                } else {

                    loadStep = 0;
                }
            }

            graphics.setClip(0, 0, 176, 220);

            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                if (loopIndex == 0 && screenId == 40) {
                    drawBytesText(byteTables[89], 1, 24, 48 + loopIndex * 15, Graphics.LEFT | Graphics.TOP);
                } else if (loopIndex == 0 && screenId == 43) {
                    drawBytesText(byteTables[90], 1, 24, 48 + loopIndex * 15, Graphics.LEFT | Graphics.TOP);
                } else {
                    drawBytesText(byteTables[90 + loopIndex], 1, 24, 48 + loopIndex * 15, Graphics.LEFT | Graphics.TOP);
                }
                if (loopIndex == cursor - 1 && cursor < 4) {

                    byteIndex = loadStep;
                } else if (loopIndex > cursor - 1) {
                    byteIndex = 0;
                } else {
                    byteIndex = statLines[loopIndex];
                }
                if (loopIndex == 1) {
                    drawText("" + byteIndex + "%", 1, 152, 48 + loopIndex * 15, Graphics.RIGHT | Graphics.TOP);
                } else {
                    drawText("" + byteIndex, 1, 152, 48 + loopIndex * 15, Graphics.RIGHT | Graphics.TOP);
                }
            }

            if (cursor == 4) {
                loopIndex = statLines[4];

                drawBytesText(byteTables[88], 1, 24, 108, Graphics.LEFT | Graphics.TOP);

                drawBytesText(byteTables[94 + loopIndex], 0, 152 + loadStep, 108, Graphics.RIGHT | Graphics.TOP);

                barPainter.setAnimation(14);
                barPainter.setFrame(loopIndex);
                barPainter.draw(152 + loadStep + 5, 108, false);

                if (loadStep == 0 && (frameCount < 0 || (pressedKeys & ~lastHeld & 0x9000) != 0)) {

                    if (!bonusAdded) {
                        playerScores[0] += statLines[3];
                        bonusAdded = true;
                    }
                    screenId = 34;
                }
            } else {
                if ((pressedKeys & ~lastHeld & 0x9000) != 0) {
                    cursor = 4;
                    loadStep = 0;
                    frameCount = -1;
                    dirtyMask = 0x1ff;
                }
            }
            drawHud();
            checkPauseRequest();

            break;
        case 42:
            break;
        case 46: // Round bonus tally

            updateCamera();

            if (cursor < 5) {
                deadline = currentTime + 3000L;

                if (loadStep + 500 < statLines[cursor - 1]) {
                    loadStep += 500;
                } else {
                    cursor++;
                    if (cursor != 5) {
                        loadStep = 0;
                    } else {
                        loadStep = 40;
                    }
                    if (cursor == 2) {
                        dirtyMask = 0x1ff;

                    } else if (cursor == 4) {
                        dirtyMask = 0x1ff;
                    } else if (cursor == 5) {
                        playerScores[0] += statLines[4];
                        dirtyMask = 0x1ff;
                        bonusAdded = true;
                    }
                }
            } else {
                if (loadStep - 16 > 0) {
                    loadStep -= 16;
                } else {

                    loadStep = 0;
                }
            }

            graphics.setClip(0, 0, 176, 220);

            for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                drawBytesText(byteTables[83 + loopIndex], 0, 24, 48 + loopIndex * 22, Graphics.LEFT | Graphics.TOP);
                if (loopIndex == cursor - 1 && cursor < 5) {

                    byteIndex = loadStep;
                } else if (loopIndex > cursor - 1) {
                    byteIndex = 0;
                } else {
                    byteIndex = statLines[loopIndex];
                }

                drawText("" + byteIndex, 0, 152, 48 + loopIndex * 22, Graphics.RIGHT | Graphics.TOP);
            }

            if (cursor == 5) {
                loopIndex = statLines[5];

                drawBytesText(byteTables[88], 0, 24, 158, Graphics.LEFT | Graphics.TOP);

                String rankText = "";
                try {
                    rankText = new String(byteTables[94 + loopIndex], "UTF-8");
                } catch (Exception e) {
                }

                drawText(rankText, 0, 152 + loadStep, 158, Graphics.RIGHT | Graphics.TOP);

                graphics.setClip(0, 0, 176, 220);

                barPainter.paletteBase = 0;
                barPainter.setAnimation(14);
                barPainter.setFrame(loopIndex);
                barPainter.draw(152 + loadStep + 3, 159, false);
                if (loadStep == 0 && (currentTime > deadline || (pressedKeys & ~lastHeld & 0x609010) != 0)) {

                    screenId = 34;

                }
                bonusScore = playerScores[0];

            } else {

                if ((pressedKeys & ~lastHeld & 0x9000) != 0) {
                    cursor = 5;
                    loadStep = 0;
                    frameCount = -1;

                    if (!bonusAdded) {
                        playerScores[0] += statLines[4];
                    }
                    dirtyMask = 0x1ff;
                }
            }
            drawHud();
            break;
        case 48:
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            drawProgressBar(10);
            difficulty = savedDifficulty;
            resetScene();

            screenId = 4;
            cursor = 0;
            break;
        case 65:
        case 51: // Quit confirmation overlay
            if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                dialogSel = (dialogSel + 1) % 2;
            } else if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                dialogSel--;
                if (dialogSel < 0) {
                    dialogSel = 1;
                }
            } else if ((pressedKeys & ~lastHeld & 0x601010) != 0) {
                if (dialogSel == 0 && ((pressedKeys & ~lastHeld & 0x200000) == 0)) {
                    if (screenId == 51) {
                        screenId = -1;
                    } else {
                        direction = -1;
                        screenId = 48;
                    }

                    currentScreen = null;
                    playSfx(1, 1, 100, 10);

                } else if (dialogSel == 1 || (pressedKeys & ~lastHeld & 0x200000) != 0) {
                    if (inputMode == 2 || inputMode == 3) {
                        overlayStage = 0;
                        transitionTicks = 0;
                        resetInputState();
                    }
                    screenId = inputMode;
                    inputMode = pendingScreen;
                    break;
                }
            }

            if (repaintNeeded) {
                transitionTicks = 0;

                if (inputMode == 6) {
                    drawListMenu();
                } else if (inputMode == 2) {
                    drawInGameMenu();
                    dirtyMask = 0x1ff;
                } else if (inputMode == 3) {
                    drawTrainingMenu();
                    dirtyMask = 0x1ff;
                }

                repaintNeeded = false;
            }

            if (overlayStage == 1) {

                graphics.setColor(0);
                if (screenId == 51 || screenId == -1) {

                    graphics.fillRect(0, 124 + 20, 176, 16);
                } else {

                    graphics.fillRect(0, 115 + 20, 176, 35);

                }
            }

            if (overlayStage >= 2) {

                graphics.setColor(0);
                if (screenId == 51 || screenId == -1) {

                    graphics.fillRect(0, 104 + 20, 176, 54);
                } else {
                    graphics.fillRect(0, 95 + 20, 176, 73);
                }
            }

            if (overlayStage >= 3) {

                if (screenId == 51 || screenId == -1) {

                    currentText = byteTables[151];
                } else {
                    currentText = byteTables[152];
                }

                int yPos = (screenId != 51 && screenId != -1) ? 115 + 10 : 124 + 10;
                copyToBuffer(currentText, 1, 112, 34 + 20);
                drawStyledText(copyBuffer, copyLength, 1, 12, yPos, Graphics.TOP | Graphics.LEFT);

                drawBytesText(byteTables[149], 1, 136, yPos, Graphics.LEFT | Graphics.TOP);
                drawBytesText(byteTables[150], 1, 136, yPos + 19, Graphics.LEFT | Graphics.TOP);

                graphics.setColor(0xffffff);
                drawArrow(123, yPos + 9 + dialogSel * 19);
                currentText = null;

                drawSideBars(true, true);

            }
            overlayStage++;

            break;

        case 52: // Enter name
            splitTime();

            statsLine1 = toText(byteTables[107]) + padTwo(hours) + toText(byteTables[106]) + padTwo(minutes) + toText(byteTables[106]) + padTwo(ranking);

            statsLine2 = toText(byteTables[108]) + winStreak;

            String stringData = toText(byteTables[109]) + padNumber(scores[0]);

            if (gameState == 0 && playerScores[0] > scores[0]) {
                newRecord = true;
                stringData = toText(byteTables[109]) + padNumber(playerScores[0]);

            } else if (gameState == 2 && winStreak > survivalWins[0]) {
                newRecord = true;

                stringData = toText(byteTables[109]) + winStreak + " " + toText(byteTables[winStreak > 1 ? 193 : 194]);

            }

            enteredName = toText(byteTables[112]);
            nameCursor = 0;
            screenId = 53;

            currentScreen = null;
        case 53:

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            graphics.setClip(0, 20, 176, 164);

            graphics.drawImage(backgroundImage, cameraX, cameraY, Graphics.LEFT | Graphics.TOP);

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 184, 176, 20);
            int xPos = 88 - measureText(enteredName, 1) / 2;

            // Centre of the character under the cursor
            int xPos2 = xPos + (measureText(enteredName.substring(0, nameCursor), 1) + measureText(enteredName.substring(nameCursor, nameCursor + 1), 1) / 2);

            spriteAnims[9].draw(xPos2, 161, false);
            spriteAnims[10].draw(xPos2, 168, false);

            drawBytesText(byteTables[100], 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
            barPainter.setFrame(0);
            barPainter.setAnimation(5);
            barPainter.setFrame(actorState[0]);

            barPainter.draw(176 - barPainter.frameWidth / 2, 21, false);
            drawText(statsLine1, 1, 88, 48, Graphics.HCENTER | Graphics.TOP);
            drawText(statsLine2, 1, 88, 68, Graphics.HCENTER | Graphics.TOP);

            if (gameState == 0) {
                stringData = toText(byteTables[109]) + " " + playerScores[0];
                drawText(stringData, 1, 88, 88, Graphics.HCENTER | Graphics.TOP);

            }
            if (newRecord) {
                drawBytesText(byteTables[110], 1, 88, 108, Graphics.HCENTER | Graphics.TOP);
            }

            drawBytesText(byteTables[111], 1, 88, 128, Graphics.HCENTER | Graphics.TOP);

            drawText(enteredName, 1, 88, 155, Graphics.HCENTER | Graphics.TOP);

            drawSoftKeys(101, 76);

            if ((pressedKeys & ~lastHeld & 0x2008) != 0) {
                nameCursor = (nameCursor + 1) % 5;
            } else if ((pressedKeys & ~lastHeld & 0x804) != 0) {
                nameCursor += -1;
                if (nameCursor < 0) {
                    nameCursor = 4;
                }
            } else if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                charBuffer[0] = enteredName.charAt(nameCursor);

                charBuffer[0] += -1;

                if (charBuffer[0] < 'A') {
                    charBuffer[0] = '_';
                }

                if (charBuffer[0] + 1 == '_') {
                    charBuffer[0] = 'Z';
                }
                enteredName = enteredName.substring(0, nameCursor) + new String(charBuffer) + enteredName.substring(nameCursor + 1, enteredName.length());
            } else if ((pressedKeys & ~lastHeld & 0x8002) != 0) {

                charBuffer[0] = enteredName.charAt(nameCursor);

                charBuffer[0] += 1;
                if (charBuffer[0] - 1 == '_') {
                    charBuffer[0] = 'A';
                }

                if (charBuffer[0] > 'Z') {
                    charBuffer[0] = '_';
                }

                enteredName = enteredName.substring(0, nameCursor) + new String(charBuffer) + enteredName.substring(nameCursor + 1, enteredName.length());

            }
            if ((pressedKeys & ~lastHeld & 0x400000) != 0) {
                {
                    enteredName = enteredName + ' ';

                    enteredName = enteredName.replace('_', ' ');

                    if (gameState == 0) {
                        for (int slot = 9; slot > insertRank; slot--) {
                            names[slot] = names[slot - 1];
                            scores[slot] = scores[slot - 1];
                            characterIds[slot] = characterIds[slot - 1];
                        }

                        names[insertRank] = enteredName;

                        scores[insertRank] = playerScores[0];

                        if (scores[insertRank] > 999999) {
                            scores[insertRank] = 999999;
                        }
                        characterIds[insertRank] = (byte) actorState[0];
                        listMode = 0;
                    } else {
                        for (int slot = 9; slot > insertRank; slot--) {
                            highNames[slot] = highNames[slot - 1];
                            survivalWins[slot] = survivalWins[slot - 1];
                            highCharacterIds[slot] = highCharacterIds[slot - 1];
                        }
                        highNames[insertRank] = enteredName;
                        survivalWins[insertRank] = (char) winStreak;

                        if (survivalWins[insertRank] > '\u00ff') {
                            survivalWins[insertRank] = '\u00ff';
                        }
                        highCharacterIds[insertRank] = (byte) actorState[0];
                        listMode = 2;
                    }
                    enteredName = null;
                    saveScores();
                    scrollRows = 4;
                    inputMode = screenId;
                    screenId = 14;
                }
            }

            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                if (ready) {
                    headerText = toText(byteTables[1 + gameState]).toUpperCase();
                    screenId = 7;
                } else {
                    screenId = 5;
                }

                ready = false;
                winStreak = 0;
            }

            break;
        case 54:
        case 55:
            graphics.setClip(0, 0, 176, 220);
            drawDialog();
            bulletAnim.setAnimation(13);
            bulletAnim.setFrame(actorState[0]);
            bulletAnim.paletteBase = actorDirection[0];

            if (screenId == 54) {
                bulletAnim.draw(51, -16, false);
                String template = null;
                String courseName = null;
                String message = "";
                try {
                    template = new String(byteTables[154], "UTF-8");
                    courseName = new String(byteTables[21 + course], "UTF-8");
                    // The course name replaces the "!" marker of the template
                    int markerIndex = template.indexOf("\"!\"");

                    message = template.substring(0, markerIndex);
                    message += courseName;

                    message += template.substring(markerIndex + 3, template.length());
                    message += "\n";
                    message += new String(byteTables[155], "UTF-8");

                } catch (Exception e) {
                }

                drawText(message, 1, 88, 64, Graphics.HCENTER | Graphics.TOP);
                drawBytesText(byteTables[149], 1, 79, 146, Graphics.LEFT | Graphics.TOP);
                drawBytesText(byteTables[150], 1, 79, 146 + 19, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0xffffff);
                drawArrow(66, 146 + 9 + dialogSel * 19);
                if ((pressedKeys & ~lastHeld & 0x8002) != 0) {
                    dialogSel = (dialogSel + 1) % 2;
                } else if ((pressedKeys & ~lastHeld & 0x201) != 0) {
                    dialogSel--;

                    if (dialogSel < 0) {
                        dialogSel = 1;
                    }
                } else if ((pressedKeys & ~lastHeld & 0x60101c) != 0) {
                    if (dialogSel == 0) {
                        loadScores();

                        course++;
                        saveScores();
                        carryScore = true;
                        menuCursor = course;
                        frameCount = -1;
                        ready = true;
                        screenId = 37;
                        currentScreen = null;
                        resetState();
                        cursor = 1;

                        if (tutorialOn) {
                            tutorialActive = true;
                            tutorialCount = 0;
                        }
                        break;
                    } else {

                        frameCount = -1;
                        screenId = 37;
                        break;
                    }
                }
            } else {
                bulletAnim.draw(51, 12, false);

                copyToBuffer(byteTables[156], 1, 171, 220);
                drawStyledText(copyBuffer, copyLength, 1, 88, 92, Graphics.HCENTER | Graphics.TOP);

                if ((pressedKeys & ~lastHeld & 0x60101c) != 0) {

                    direction = handleDirectionInput();
                    frameCount = -1;
                    screenId = 37;

                }
            }

            drawSoftKeys(-1, 76);

            break;
        case 56:
        case 57:
        case 58:

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            graphics.setClip(0, 20, 176, 164);

            drawDialog();

            bulletAnim.setAnimation(15);
            if (screenId == 56) {
                bulletAnim.setFrame(3);
            }
            bulletAnim.draw(88, 114, false);

            copyToBuffer(byteTables[184], 1, 171, 220);
            drawStyledText(copyBuffer, copyLength, 1, 88, 102, Graphics.HCENTER | Graphics.TOP);

            drawSoftKeys(-1, 76);

            if ((pressedKeys & ~lastHeld & 0x60101c) != 0) {
                if (gameState != 0 && gameState != 2) {
                    screenId = 8;
                } else if (course < 2) {
                    screenId = 54;
                } else {
                    screenId = 55;
                }
            }

            break;
        case 59: // Resume saved game?
            actionCount++;

            drawDialog();
            for (int j = 0; j < 2; j++) {
                int textIndex = 188 + j;
                int textWidth = textWidth(byteTables[textIndex], 1);
                if (j == menuCursor) {
                    bulletAnim.setAnimation(4);

                    bulletAnim.setFrame((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.facingRight = true;
                    bulletAnim.draw((176 - textWidth - 50) / 2, 102 + j * 20 - 10 - 6, false);

                    bulletAnim.facingRight = false;
                    bulletAnim.setFrame((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.draw((176 + textWidth + 50) / 2, 102 + j * 20 - 10 - 6, false);
                }
                drawBytesText(byteTables[textIndex], 1, 88, 102 + j * 20 - 10, Graphics.HCENTER | Graphics.VCENTER);
            }

            drawSoftKeys(20, 77);
            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = 5;
                playSfx(1, 1, 100, 10);
            } else if ((pressedKeys & ~lastHeld & 0x8203) != 0) {
                menuCursor = (menuCursor + 1) % 2;

            } else if ((pressedKeys & ~lastHeld & 0x401010) != 0) {
                if (menuCursor == 0) {

                    screenId = 60;
                } else {

                    loadGame(true, (gameState == 0) ? 2 : 3);

                    playSfx(1, 1, 100, 10);

                }
            }
            break;
        case 60:

            drawDialog();
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);

            loopIndex = 124;

            graphics.fillRect(0, loopIndex, 176, 80);

            drawBytesText(byteTables[190], 1, 88, loopIndex + 20, Graphics.HCENTER | Graphics.VCENTER);
            drawBytesText(byteTables[191], 1, 88, loopIndex + 40, Graphics.HCENTER | Graphics.VCENTER);
            drawBytesText(byteTables[192], 1, 88, loopIndex + 60, Graphics.HCENTER | Graphics.VCENTER);

            drawSoftKeys(73, 72);

            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = 59;
            } else if ((pressedKeys & ~lastHeld & 0x400000) != 0) {

                winStreak = 0;
                playerScores[0] = playerScores[1] = 0;
                saveGame(false, (gameState == 0) ? 2 : 3);
                headerText = toText(byteTables[1 + gameState]).toUpperCase();
                screenId = 7;

                playSfx(1, 1, 100, 10);
            }
            break;
        case 66: // Title screen

            graphics.drawImage(images[9], (176 - images[9].getWidth()) / 2, 0, Graphics.LEFT | Graphics.TOP);
            deadline += 1L;
            if (deadline % 6L != 0L) {
                drawBytesText(byteTables[202], 1, 88, 163, Graphics.HCENTER | Graphics.TOP);
            }

            if ((pressedKeys & ~lastHeld) != 0) {
                images[9] = null;
                images[10] = null;
                gcPause();
                inputMode = screenId;
                direction = -1;
                screenId = 5;
                menuCursor = 0;
                cursor = 0;
            }
            break;
        case 67:
            monternetStart = System.currentTimeMillis();
            if (fadeIn) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                try {
                    monternetImage = Image.createImage("/monternet.png");

                    graphics.drawImage(monternetImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception e) {
                }
                fadeIn = false;

                monternetImage = null;
            } else {
                gcPause();
            }
            if (monternetDone) {
                fadeIn = true;

                screenId = 68;
            }
            break;
        case 68:

            monternetImage = null;

            splogoStart = System.currentTimeMillis();
            if (fadeIn) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                try {
                    splogoImage = Image.createImage("/splogo.png");

                    graphics.drawImage(splogoImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception e) {
                }
                fadeIn = false;
                splogoImage = null;
            } else {
                gcPause();
            }
            if (splogoDone) {
                fadeIn = true;

                screenId = 0;
                loadImage("/INIT.pak", 40, 0, 0, 0);
            }
            break;
        case 69:

            cursor = 0;
            if (inputMode == 6) {
                drawDialog();
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
            }
            graphics.setClip(0, 0, 176, 220);
            drawBytesText(byteTables[5], 1, 88, 1, Graphics.HCENTER | Graphics.TOP);

            for (int i = 0; i < 4; i++) {
                drawBytesText(byteTables[203 + i], 1, 88, 50 + i * 20, Graphics.HCENTER | Graphics.TOP);
                int textWidth = textWidth(byteTables[203 + i], 1);
                if (i == menuIndex) {
                    bulletAnim.setAnimation(4);
                    bulletAnim.setFrame((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.facingRight = true;
                    bulletAnim.draw((176 - textWidth - 50) / 2, 50 + i * 20 + 3, false);
                    bulletAnim.facingRight = false;
                    bulletAnim.setFrame((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.draw((176 + textWidth + 54) / 2, 50 + i * 20 + 3, false);
                    bulletAnim.facingRight = true;
                }
            }

            drawSoftKeys(101, 187);
            if ((pressedKeys & ~lastHeld & 0xa00a) != 0) {
                menuIndex = (menuIndex + 1) % 4;
            } else if ((pressedKeys & ~lastHeld & 0xa05) != 0) {
                menuIndex = ((menuIndex - 1) + 4) % 4;
            } else if ((pressedKeys & ~lastHeld & 0x401010) != 0) {
                if (menuIndex == 0) {
                    screenId = 70;
                } else if (menuIndex == 1) {
                    screenId = 71;
                } else if (menuIndex == 3) {
                    screenId = 72;
                } else if (menuIndex == 2) {

                    releaseAllFinished();
                    if (inputMode == 6) {
                        // Demo fight started from the main menu
                        gameState = 6;
                        screenId = 20;
                        tutorialCount = 0;
                        tutorialActive = true;
                        levelIndex = -1;
                        bossFight = true;
                        secondPhase = true;
                        endStep = 9;
                        actorState[0] = 0;
                        actorDirection[0] = 0;
                        playerScores[0] = 0;

                        actorState[1] = 0;
                        actorDirection[1] = 2;
                        for (loopIndex = 8; loopIndex <= 40; loopIndex++) {
                            images[loopIndex] = null;
                        }

                        releaseAllFinished();
                        closeBgm();
                        System.gc();
                        resetInputState();

                    } else {
                        screenId = 73;
                    }

                }

                menuIndex = 0;
            } else if ((pressedKeys & ~lastHeld & 0x200000) != 0) {

                if (inputMode == 6) {
                    screenId = 5;
                } else {
                    screenId = inputMode;
                    inputMode = pendingScreen;
                }
                menuIndex = 0;
            }

            if (repaintNeeded) {
                transitionTicks = 0;

                if (inputMode == 6) {
                    drawListMenu();
                } else if (inputMode == 2) {
                    drawInGameMenu();
                    dirtyMask = 0x1ff;
                } else if (inputMode == 3) {
                    drawTrainingMenu();
                    dirtyMask = 0x1ff;
                }

                repaintNeeded = false;
            }

            break;
        case 70:
            if (inputMode == 6) {
                drawDialog();
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
            }
            graphics.setClip(0, 0, 176, 220);
            drawBytesText(byteTables[207], 0, 8, 21, Graphics.LEFT | Graphics.TOP);
            drawSoftKeys(101, -1);
            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = 69;
            }
            break;
        case 71:
            if (inputMode == 6) {
                drawDialog();
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
            }
            graphics.setClip(0, 0, 176, 220);
            drawBytesText(byteTables[208], 0, 8, 21, Graphics.LEFT | Graphics.TOP);

            drawSoftKeys(101, -1);
            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = 69;
            }
            break;
        case 72:
            if (inputMode == 6) {
                drawDialog();
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
            }
            graphics.setClip(0, 0, 176, 220);
            drawBytesText(byteTables[209], 0, 8, 21, Graphics.LEFT | Graphics.TOP);
            drawSoftKeys(101, -1);
            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = 69;
            }
            break;
        case 73:
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            if (tutorialPage == 2) {
                drawBytesText(byteTables[211], 0, 88, 18, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawBytesText(byteTables[210], 0, 88, 18, Graphics.HCENTER | Graphics.TOP);
            }

            drawBytesText(byteTables[212 + tutorialPage], 0, 8, 38, Graphics.LEFT | Graphics.TOP);
            drawSoftKeys(101, (tutorialPage < 2) ? 76 : -1);
            if ((pressedKeys & ~lastHeld & 0x401010) != 0 && tutorialPage < 2) {
                tutorialPage = (tutorialPage + 1) % 3;
            }

            if ((pressedKeys & ~lastHeld & 0x200000) != 0) {
                screenId = 69;
                tutorialPage = 0;
            }
            break;
        default:
            break;
        }
    }

    /*
     * Drives the game on its own thread and persists its data. run() loads assets, then repaints and
     * paces frames until screenId becomes -1, after which it frees images and ends the MIDlet. paint()
     * hands each frame to update(), but skips frames during start-up or while a transition is pending.
     * showNotify and hideNotify reset timers and input and toggle that transition flag. Record 1 of
     * the "ROK" record store holds settings and the ten-entry score table; later records hold game
     * snapshots. Each save method and its load method must keep the same byte layout, field for field.
     */
    // Screen transitions and pause handling, the run loop, the record store save and load
    // of the score tables and game state, and some drawing helpers.

    /**
     * Consumes the flag set by beginTransition: it marks the whole screen dirty and returns to
     * full-screen mode once, then repaints every time.
     */
    public final void refreshScreen()
    {
        if (transitioning)
        {
            transitioning = false;
            dirtyMask = 511;
            setFullScreenMode(true);
        }
        repaint();
    }

    public final void beginTransition()
    {
        transitioning = true;
    }

    /**
     * The canvas's own thread. Clearing initializing after initAssets is what lets paint start
     * drawing.
     */
    public final void run()
    {
        this.setCommandListener(null);
        this.setFullScreenMode(true);

        this.initAssets();
        this.initializing = false;
        random = new Random(System.currentTimeMillis());

        while (screenId != -1)
        {
            Thread.yield();
            frameStartTime = System.currentTimeMillis();

            // While a transition is pending, paint would return anyway, so no repaint is
            // requested.
            if (!transitioning)
            {
                repaint();
                serviceRepaints();
            }

            // Screen 67 blocks the loop until 2500 ms after monternetStart. monternetDone is set once
            // splogoStart is also 2500 ms old.
            if (screenId == 67)
            {
                while (System.currentTimeMillis() - monternetStart < 2500L)
                {
                    Thread.yield();
                    if (System.currentTimeMillis() - splogoStart >= 2500L)
                    {
                        monternetDone = true;
                    }
                }
            }

            // Screen 68 blocks the loop until 2500 ms after splogoStart.
            if (screenId == 68)
            {
                while (System.currentTimeMillis() - splogoStart < 2500L)
                {
                    Thread.yield();
                    if (System.currentTimeMillis() - splogoStart >= 2500L)
                    {
                        splogoDone = true;
                    }
                }
            }

            // Screens 20 to 26 and 62 skip the frame cap below and loop as fast as yield allows.
            if (screenId >= 20 && screenId <= 26 || screenId == 62)
            {

            }
            else
            {
                // hold each frame to at least 45 ms
                while (System.currentTimeMillis() - frameStartTime < 45L)
                {
                    Thread.yield();
                }
            }
        }

        // Runs only after screenId is -1: images are freed first, then the MIDlet is destroyed.
        this.clearImages();

        cMIDlet.instance.destroyApp(true);

    }

    /**
     * Resets every timestamp to now, so elapsed-time checks do not count the hidden interval as
     * one long frame.
     */
    public final void showNotify()
    {
        repaintNeeded = true;

        long now = System.currentTimeMillis();
        lastFrameTime = now;
        this.lastHoldStamp = now;
        deadline = now;
        currentTime = now;
        frameStartTime = now;

        resetInputState();
        transitionTicks = 1;
        dirtyMask = 511;

        // These screens set forcePause, so the next checkPauseRequest opens the pause screen.
        if (screenId == 19 || screenId == 31 || screenId == 30 || screenId == 39 || screenId == 40 || screenId == 42 || screenId == 43 || screenId == 33 || screenId == 46)
        {
            forcePause = true;
            menuCursor = 0;
        }

        switch (screenId)
        {
        case 6:
            playBgm(2, 1, 100);
            break;

        case 8:
        case 9:
        case 10:
            playBgm(1, -1, 100);
            break;

        case 30:
            playBgm(0, 1, 80);
            break;

        default:
            break;
        }

        if (screenId == 51 || screenId == 65)
        {
            dialogSel = 1;
        }

        // Clears the transition flag left by hideNotify, which lets run and paint draw again.
        refreshScreen();
    }

    /**
     * Sets the transition flag, so run stops requesting repaints and paint ignores calls until
     * showNotify.
     */
    public final void hideNotify()
    {
        this.releaseAllFinished();
        this.beginTransition();
        resetInputState();
    }

    /**
     * Exceptions thrown from update are caught here, so one bad frame does not end the thread.
     */
    public final void paint(Graphics g)
    {
        if (this.initializing)
            return;

        if (transitioning)
            return;

        graphics = g;

        try
        {
            update();
        }
        catch (Exception e)
        {
            gcPause();

            logMemory("out of memory");

            e.printStackTrace();
            e.getMessage();
        }
    }

    /**
     * Returns a value from min up to max - 1 when max > min. For example, min 3, max 7 and nextInt
     * -10 give 10 % 4 = 2, so the result is 5.
     */
    public static final int randomBetween(int min, int max)
    {
        if (max == min)
        {
            return max;
        }
        else
        {
            randomValue = random.nextInt();
            if (randomValue < 0)
            {
                randomValue *= -1;
            }
            return min + randomValue % (max - min);
        }
    }

    /**
     * Snapshot layout: byte 0 is the empty flag, bytes 1 to 4 are slot owners, then the state
     * bytes, elapsedSeconds as four big-endian bytes, and winStreak. Store 2 then adds playerScores,
     * continues, roundWins and progress; any other store adds health and course. Each value is
     * narrowed to one byte, so only -128 to 127 come back unchanged. Failures are swallowed, so a
     * failed save is silent.
     */
    public final void saveGame(boolean empty, int storeIndex)
    {
        try
        {
            loopIndex = 1;
            byteIndex = 0;

            while (byteIndex < 4)
            {
                saveBuffer[loopIndex++] = (byte) slotOwners[byteIndex];

                byteIndex++;
            }

            saveBuffer[loopIndex++] = (byte) levelIndex;
            saveBuffer[loopIndex++] = (byte) actorState[0];
            saveBuffer[loopIndex++] = (byte) actorDirection[0];
            saveBuffer[loopIndex++] = (byte) actorState[1];
            saveBuffer[loopIndex++] = (byte) actorDirection[1];
            saveBuffer[loopIndex++] = (byte) continuesLeft;
            saveBuffer[loopIndex++] = (byte) difficulty;
            saveBuffer[loopIndex++] = (byte) gameSpeed;
            saveBuffer[loopIndex++] = retireEnabled ? (byte) 1 : (byte) 0;
            saveBuffer[loopIndex++] = fullPower ? (byte) 1 : (byte) 0;
            saveBuffer[loopIndex++] = tutorialOn ? (byte) 1 : (byte) 0;

            // Big-endian split; for example, 70000 is stored as 0, 1, 17, 112.
            saveBuffer[loopIndex++] = (byte) ((elapsedSeconds & 0xff000000) >> 24);
            saveBuffer[loopIndex++] = (byte) ((elapsedSeconds & 0x00ff0000) >> 16);
            saveBuffer[loopIndex++] = (byte) ((elapsedSeconds & 0x0000ff00) >> 8);
            saveBuffer[loopIndex++] = (byte) (elapsedSeconds & 0x000000ff);

            saveBuffer[loopIndex++] = (byte) winStreak;

            if (storeIndex == 2)
            {
                saveBuffer[loopIndex++] = (byte) ((playerScores[0] >> 24) & 0xff);
                saveBuffer[loopIndex++] = (byte) ((playerScores[0] >> 16) & 0xff);
                saveBuffer[loopIndex++] = (byte) ((playerScores[0] >> 8) & 0xff);
                saveBuffer[loopIndex++] = (byte) (playerScores[0] & 0xff);

                saveBuffer[loopIndex++] = (byte) continueCount;
                saveBuffer[loopIndex++] = this.roundWins[0];
                saveBuffer[loopIndex++] = this.roundWins[1];

                saveBuffer[loopIndex++] = (byte) fighters[0].power;
                saveBuffer[loopIndex++] = (byte) fighters[1].power;
            }
            else
            {
                saveBuffer[loopIndex++] = (byte) fighters[0].health;
                saveBuffer[loopIndex++] = (byte) course;
            }

            RecordStore store = RecordStore.openRecordStore("ROK", true);

            // With only the score record present, saving to store 3 first adds a placeholder
            // record with flag 0. That way the next add becomes record 3.
            if (storeIndex == 3)
            {
                if (store.getNumRecords() == 1)
                {
                    saveBuffer[0] = 0;
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            }

            saveBuffer[0] = empty ? (byte) 1 : (byte) 0;

            // Adds when the store has exactly storeIndex - 1 records, otherwise overwrites. With
            // an empty store and storeIndex 2, setRecord throws and the save is lost, so
            // saveScores must create record 1 first.
            if (store.getNumRecords() == storeIndex - 1)
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            else
                store.setRecord(storeIndex, saveBuffer, 0, saveBuffer.length);

            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the empty flag of record storeIndex, or false when the record does not exist. Only
     * when wholeState is true does it read the rest, in the exact order saveGame wrote it.
     */
    public final boolean loadGame(boolean wholeState, int storeIndex)
    {
        boolean flag = false;

        try
        {
            RecordStore loadStore = RecordStore.openRecordStore("ROK", true);

            if (loadStore.getNumRecords() < storeIndex)
            {
                flag = false;
            }
            else
            {
                saveBuffer = loadStore.getRecord(storeIndex);

                loopIndex = 0;

                // ============================================================
                // 1. Always read the empty flag (first byte)
                // ============================================================
                flag = saveBuffer[loopIndex++] == 1;

                // ============================================================
                // 2. If full-state load, read all gameplay data
                // ============================================================
                if (wholeState)
                {
                    // -----------------------------
                    // Slot owners
                    // -----------------------------
                    byteIndex = 0;
                    while (byteIndex < 4)
                    {
                        slotOwners[byteIndex] = saveBuffer[loopIndex++];
                        byteIndex++;
                    }

                    // -----------------------------
                    // Core gameplay state
                    // -----------------------------
                    levelIndex = saveBuffer[loopIndex++];
                    actorState[0] = saveBuffer[loopIndex++];
                    actorDirection[0] = saveBuffer[loopIndex++];
                    actorState[1] = saveBuffer[loopIndex++];
                    actorDirection[1] = saveBuffer[loopIndex++];
                    continuesLeft = saveBuffer[loopIndex++];
                    difficulty = saveBuffer[loopIndex++];
                    gameSpeed = saveBuffer[loopIndex++];
                    retireEnabled = saveBuffer[loopIndex++] == 1;
                    fullPower = saveBuffer[loopIndex++] == 1;
                    // One byte sets both tutorialActive and tutorialOn.
                    tutorialActive = tutorialOn = saveBuffer[loopIndex++] == 1;

                    // Recompute elapsed seconds from bytes
                    elapsedSeconds = 0;
                    elapsedSeconds |= (saveBuffer[loopIndex++] & 0xff) << 24;
                    elapsedSeconds |= (saveBuffer[loopIndex++] & 0xff) << 16;
                    elapsedSeconds |= (saveBuffer[loopIndex++] & 0xff) << 8;
                    elapsedSeconds |= (saveBuffer[loopIndex++] & 0xff);

                    winStreak = saveBuffer[loopIndex++];

                    // -----------------------------
                    // Store-specific continuation
                    // -----------------------------
                    if (storeIndex == 2)
                    {
                        // The top byte is masked with 0x7f, so the loaded score is never negative.
                        playerScores[0] = ((saveBuffer[loopIndex++] & 0x7f) << 24) | ((saveBuffer[loopIndex++] & 0xff) << 16)
                                | ((saveBuffer[loopIndex++] & 0xff) << 8) | (saveBuffer[loopIndex++] & 0xff);

                        continueCount = saveBuffer[loopIndex++];
                        this.roundWins[0] = saveBuffer[loopIndex++];
                        this.roundWins[1] = saveBuffer[loopIndex++];
                        fighters[0].power = saveBuffer[loopIndex++];
                        fighters[1].power = saveBuffer[loopIndex++];

                        // In store 2, tutorialActive is cleared whenever a continue was used or levelIndex
                        // is 2 or more.
                        if (continueCount > 0 || levelIndex >= 2)
                        {
                            tutorialActive = false;
                        }
                    }
                    else
                    {
                        fighters[0].health = saveBuffer[loopIndex++];
                        energy = fighters[0].health;
                        course = saveBuffer[loopIndex++];
                    }

                    // -----------------------------
                    // Drop cached sprite images
                    // -----------------------------
                    images[9] = null;
                    // Drops the references in image slots 8 through 37 so they can be collected.
                    // loopIndex is reused here as the slot index once parsing is done.
                    images[10] = null;
                    images[2 * 18] = null;
                    images[2 * 18 + 1] = null;

                    loadStep = 0;
                    loopIndex = 8;

                    while (loopIndex <= 35)
                    {
                        images[loopIndex] = null;
                        loopIndex++;
                    }

                    // -----------------------------
                    // Resume to next logical screen
                    // -----------------------------
                    if (actorState[1] == 6)
                    {
                        bonusStage = true;
                        screenId = 11;
                        tutorialActive = false;
                    }
                    else
                    {
                        screenId = 19;
                    }
                }
            }

            loadStore.closeRecordStore();

            // Runs after every successful open, even when wholeState is false, using whatever
            // course and levelIndex hold at that point.
            fighters[1].meter = stageBonus[course][levelIndex];
        }
        catch (Exception e)
        {
        }

        resumeMatch = flag;
        return flag;
    }

    /**
     * Record 1 layout: seven setting bytes, bonusScore in four big-endian bytes, the hardMode
     * byte, then ten 19-byte entries. Each entry has 6 score digits, 5 name bytes, a character id,
     * an initial, 5 high-name bytes and levels cleared.
     */
    public final void saveScores()
    {
        int pos = 0;
        try
        {
            RecordStore store = RecordStore.openRecordStore("ROK", true);
            saveRecord[pos++] = (byte) course;
            saveRecord[pos++] = (byte) difficulty;
            saveRecord[pos++] = (byte) gameSpeed;
            saveRecord[pos++] = retireEnabled ? (byte) 1 : (byte) 0;
            saveRecord[pos++] = fullPower ? (byte) 1 : (byte) 0;
            saveRecord[pos++] = tutorialOn ? (byte) 1 : (byte) 0;
            saveRecord[pos++] = flags;

            saveRecord[pos++] = (byte) ((bonusScore >> 24) & 0xff);
            saveRecord[pos++] = (byte) ((bonusScore >> 16) & 0xff);
            saveRecord[pos++] = (byte) ((bonusScore >> 8) & 0xff);
            saveRecord[pos++] = (byte) (bonusScore & 0xff);

            // Once true, hardMode stays true; otherwise it turns on when clearedCourse is 2 or more.
            hardMode = hardMode || clearedCourse >= 2;
            saveRecord[pos++] = hardMode ? (byte) 1 : (byte) 0;

            String scoreText = null;
            entryCount = 0;

            for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex)
            {
                // Only the first six bytes of padNumber's text are stored, and loadScores parses
                // exactly six digits back.
                scoreText = this.padNumber(scores[this.loopIndex]);
                digits = scoreText.getBytes();

                for (this.byteIndex = 0; this.byteIndex < 6; ++this.byteIndex)
                {
                    saveRecord[pos++] = digits[this.byteIndex];
                }

                // Every name must encode to at least five bytes, or the copy runs past the end of
                // tagBytes.
                tagBytes = names[this.loopIndex].getBytes();

                for (this.byteIndex = 0; this.byteIndex < 5; ++this.byteIndex)
                {
                    saveRecord[pos++] = tagBytes[this.byteIndex];
                }

                saveRecord[pos++] = (byte) characterIds[this.loopIndex];
                saveRecord[pos++] = (byte) survivalWins[this.loopIndex];

                tagBytes = highNames[this.loopIndex].getBytes();

                for (this.byteIndex = 0; this.byteIndex < 5; ++this.byteIndex)
                {
                    saveRecord[pos++] = (byte) tagBytes[this.byteIndex];
                }

                saveRecord[pos++] = (byte) highCharacterIds[this.loopIndex];
                entryCount++;
            }

            // Record 1 is created only when the store is empty, which makes the score record the
            // first one. Later calls overwrite it.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(saveRecord, 0, saveRecord.length);
            }
            else
            {
                store.setRecord(1, saveRecord, 0, saveRecord.length);
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }

        System.gc();
    }

    /**
     * hasSaveData is set to true when the store has no records, and to false once record 1 has
     * been read.
     */
    public final void loadScores()
    {
        int pos = 0;

        try
        {
            RecordStore store;

            if ((store = RecordStore.openRecordStore("ROK", true)).getNumRecords() == 0)
            {
                hasSaveData = true;
                store.closeRecordStore();
                return;
            }
            else
            {
                hasSaveData = false;
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                course = record[pos++];
                difficulty = record[pos++];
                gameSpeed = record[pos++];
                retireEnabled = record[pos++] == 1;
                fullPower = record[pos++] == 1;
                tutorialOn = record[pos++] == 1;
                flags = record[pos++];

                // As in loadGame, the top byte is masked with 0x7f, so bonusScore loads as a
                // non-negative value.
                bonusScore = ((record[pos++] & 0x7f) << 24) | ((record[pos++] & 0xff) << 16) | ((record[pos++] & 0xff) << 8)
                        | (record[pos++] & 0xff);

                hardMode = record[pos++] == 1;
                entryCount = 0;

                for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex)
                {
                    scores[this.loopIndex] = 0;
                    int place = 100000;

                    // scores are stored as six ASCII digits
                    for (this.byteIndex = 0; this.byteIndex < 6; ++this.byteIndex)
                    {
                        // Converts an ASCII digit to its value by subtracting 48. For example,
                        // "001250" adds 1000, 200 and 50 for a total of 1250.
                        digits[this.byteIndex] = (byte) (record[pos++] - 48);
                        scores[this.loopIndex] += place * digits[this.byteIndex];
                        place /= 10;
                    }

                    names[this.loopIndex] = "";

                    for (this.byteIndex = 0; this.byteIndex < 5; ++this.byteIndex)
                    {
                        tagBytes[this.byteIndex] = record[pos++];
                    }

                    names[this.loopIndex] += this.toText(tagBytes);
                    characterIds[this.loopIndex] = (byte) record[pos++];
                    survivalWins[this.loopIndex] = (char) record[pos++];
                    highNames[this.loopIndex] = "";

                    for (this.byteIndex = 0; this.byteIndex < 5; ++this.byteIndex)
                    {
                        tagBytes[this.byteIndex] = record[pos++];
                    }

                    highNames[this.loopIndex] += this.toText(tagBytes);
                    highCharacterIds[this.loopIndex] = (byte) record[pos++];
                    entryCount++;
                }
            }
        }
        catch (Exception e)
        {
        }

        System.gc();
    }

    /**
     * On screens 30, 39 and 42, the soft-key labels are redrawn only every third frame, and the whole
     * screen is marked dirty afterward.
     */
    public final void refreshSoftKeys()
    {
        if ((screenId == 30 || screenId == 39 || screenId == 42))
        {
            if (frameCount % 3 == 0)
            {
                this.drawSoftKeys(-1, 75);
                dirtyMask = 511;
            }
        }
    }

    /**
     * Pauses when key bit 4194304 is set in pressedKeys and clear in lastHeld, when
     * forcePause is set, or when gameState 5 shows its confirm. The previous screen id is kept in
     * inputMode and the previous screen object in savedScreenObj. This canvas becomes current, on
     * screen 3 in gameState 5 or screen 2 otherwise.
     */
    public final void checkPauseRequest()
    {
        if ((pressedKeys & ~lastHeld & 4194304) != 0 || forcePause || gameState == 5 && confirmShown)
        {
            inputMode = screenId;
            savedScreenObj = currentScreen;
            currentScreen = this;
            if (gameState == 5)
            {
                screenId = (byte) 3;
                transitionTicks = 3;
            }
            else
            {
                screenId = (byte) 2;
                transitionTicks = 3;
            }
            updateCamera();
            savedFighters[0].animate();
            savedFighters[1].animate();
            this.updateSprites();
            dirtyMask = 511;
        }
    }

    /**
     * Chooses what to reset from where the pause began. Screens 30, 31, 33 and 46 reset both saved
     * fighters; screens 39, 40, 42 and 43 reset fighters[0] only. On screens 51, 65 and 69 to 73,
     * pendingScreen is tested instead.
     */
    public final void resumeFromPause()
    {
        updateCamera();

        if (inputMode != 31 && inputMode != 30 && inputMode != 33 && inputMode != 46
                && (screenId != 51 && screenId != 65 && screenId != 69 && screenId != 70 && screenId != 71 && screenId != 72 && screenId != 73
                        || pendingScreen != 31 && pendingScreen != 30 && pendingScreen != 33 && pendingScreen != 46))
        {
            if (inputMode == 39 || inputMode == 40 || inputMode == 42 || inputMode == 43
                    || (screenId == 51 || screenId == 65 || screenId == 69 || screenId == 70 || screenId == 71 || screenId == 72 || screenId == 73)
                            && (pendingScreen == 39 || pendingScreen == 42 || pendingScreen == 43 || pendingScreen == 40))
            {
                fighters[0].animate();
            }
        }
        else
        {
            savedFighters[0].animate();
            savedFighters[1].animate();
        }

        this.updateSprites();
        drawHud();
    }

    /**
     * Draws an arrow pointing left when facingLeft is set, otherwise right. For cx 50 and cy 20
     * facing right, the body spans x 51 to 55 and the outline spans x 50 to 56. The outline color
     * stays set for later drawing.
     */
    public final void drawArrow(int cx, int cy)
    {

        int dir = facingLeft ? -1 : 1;

        // Filled body
        graphics.fillTriangle(cx + 1 * dir, // base top
                cy - 5, cx + 1 * dir, // base bottom
                cy + 5, cx + 5 * dir, // tip
                cy // tip
        );

        // Outline
        graphics.setColor(4391423);

        // back edge
        graphics.drawLine(cx, cy - 5 - 1, cx, cy + 5 + 1);
        // upper diagonal
        graphics.drawLine(cx, cy - 5 - 1, cx + 6 * dir, cy);
        // lower diagonal
        graphics.drawLine(cx, cy + 5 + 1, cx + 6 * dir, cy);
    }

    /*
     * Runs a scripted two-stage fight sequence and a ten-row high-score table on a fixed 176 by 220
     * screen, keeping nearly all state in static fields that the methods share. advanceStep moves
     * tutorialStep forward and sets energies and start positions for each step. registerHit and
     * updateStep set at most one of nine achievedFlags for the current step, and resetState ends the
     * sequence or steps it back. loadTables must run once before findScoreRank or findRank, because it
     * parses byteTables into the parallel arrays those searches read.
     */

    /**
     * In gameState 6, the flag or an active second phase clears input and moves to screen 48,
     * while a boss fight without the flag rolls into a four-step second phase at step 0. In any
     * other state it steps back one level, restores actorDirection[1] from cachedHealth, drops
     * images 10 and 37, sets needsReload and moves to screen 20.
     */
    public final void resetState(boolean flag)
    {
        if(gameState == 6)
        {
            if(secondPhase || flag)
            {
                secondPhase = false;
                tutorialActive = false;
                pressed = false;
                direction = -1;
                screenId = 48;
                cursor = 0;
            } else
            if(bossFight)
            {
                secondPhase = true;
                bossFight = false;
                endStep = 4;
                tutorialStep = 0;
            }
        } else
        {
            delay = -1;
            tutorialActive = false;
            pressed = false;
            if(bossFight)
            {
                bossFight = false;
                // tutorialStep is set to -1 so that the next advanceStep starts this phase at step 0.
                secondPhase = true;
                tutorialStep = -1;
            } else
            if(secondPhase)
            {
                secondPhase = false;
                cursor = 0;
            }
            actorDirection[1] = cachedHealth;
            images[10] = null;
            images[37] = null;
            needsReload = true;
            cursor = 0;
            screenId = 20;
        }
        // Only a forced reset restores difficulty from savedDifficulty.
        if(flag)
            difficulty = savedDifficulty;
    }

    public final void advanceStep()
    {
        tutorialStep++;
        // In the second phase, step 2 is skipped when actorState[1] is 2, and tutorialCount is credited
        // instead; for example tutorialStep goes from 1 to 2 and then to 3.
        if(secondPhase && tutorialStep == 2 && actorState[1] == 2)
        {
            tutorialCount++;
            tutorialStep++;
        }
        frameCount = 20;
        dirtyMask = 511;
        // Boss steps set fighter 0's energy: 0 for steps 0 and 1, then 25, 50 and 100 for steps 2,
        // 3 and 4.
        if(bossFight)
        {
            if(tutorialStep < 2)
            {
                fighters[0].power = 0;
                fighters[1].power = 0;
            } else
            if(tutorialStep == 2)
                fighters[0].power = 25;
            else
            if(tutorialStep == 3)
                fighters[0].power = 50;
            else
            if(tutorialStep == 4)
                fighters[0].power = 100;
            // Past step 4 in the second phase, fighter 1 is switched off and a four-step run
            // restarts at step 0.
            if(tutorialStep > 4 && secondPhase)
            {
                bossFight = false;
                tutorialStep = 0;
                fighters[1].setMode(3);
                fighters[1].enabled = false;
                endStep = 4;
            }
        } else
        if(secondPhase)
        {
            // Fighter 1 is enabled only in steps 1 and 2, and it has full energy from step 1 on.
            fighters[1].setMode(3);
            if(tutorialStep == 1 || tutorialStep == 2)
                fighters[1].enabled = true;
            else
                fighters[1].enabled = false;
            if(tutorialStep > 0)
                fighters[1].power = 100;
        }
        // Start positions are cameraX+59 and cameraX+126; in second-phase step 2 each moves 29 outward, to
        // cameraX+30 and cameraX+155.
        fighters[0].posX = cameraX + 38 + 21;
        fighters[1].posX = (cameraX + 138) - 12;
        if(secondPhase && tutorialStep == 2)
        {
            fighters[0].posX -= 29;
            fighters[1].posX += 29;
            recentreFlag = false;
        }
        // Reaching endStep ends the run with a forced reset; with endStep 4 this happens after
        // steps 0 to 3.
        if(tutorialStep == endStep)
            resetState(true);
        blinkCounter = 0;
    }

    public static final void clearHits()
    {
        for(int i = 0; i < 9; i++)
            achievedFlags[i] = false;

        blinkCounter = 0;
    }

    /**
     * All goals are cleared first, so at most one flag stays set. Only the low three bits of hitType are
     * tested, and nothing happens while tutorialActive is false.
     */
    public static final void registerHit(int hitType, int damage, int j, boolean ultimate, Fighter fighter)
    {
        if(!tutorialActive)
            return;
        int type = hitType & 7;
        clearHits();
        if(bossFight)
        {
            // Boss goals count only when j is 0 and delay is -1.
            if(j != 0 || delay != -1)
                return;
            if(type == 1 && tutorialStep == 0 && fighters[0].currentAnim == fighters[0].actions[19])
            {
                achievedFlags[0] = true;
                return;
            }
            if(type == 2 && tutorialStep == 1 && fighters[0].currentAnim == fighters[0].actions[20])
            {
                achievedFlags[1] = true;
                return;
            }
            if(tutorialStep == 2 && fighters[0].motion[1] == 0x20000)
            {
                achievedFlags[2] = true;
                return;
            }
            // Step 3 needs hit type 4; any other type sets fighter 0 back to 50 energy.
            if(tutorialStep == 3)
            {
                if(type == 4)
                    achievedFlags[3] = true;
                else
                    fighters[0].power = 50;
                return;
            }
            // Step 4 needs ultimate to be true; otherwise fighter 0 returns to 100 energy and the
            // value 4 is added to dirtyMask.
            if(tutorialStep == 4)
            {
                if(ultimate)
                {
                    achievedFlags[4] = true;
                    return;
                }
                fighters[0].power = 100;
                dirtyMask |= 4;
                return;
            }
        } else
        if(secondPhase)
        {
            if(j == 1 && tutorialStep == 0)
            {
                achievedFlags[5] = true;
                return;
            }
            if(fighter == fighters[0] && tutorialStep == 1)
            {
                achievedFlags[6] = true;
                return;
            }
            if(fighter == fighters[0] && tutorialStep == 2)
            {
                achievedFlags[7] = true;
                return;
            }
            // This second-phase goal is met once fighter 1 is at 50 energy or below.
            if(fighters[1].power <= 50 && tutorialStep == 3)
                achievedFlags[8] = true;
        }
    }

    /**
     * Acts only in the second phase outside a boss fight. In step 1 it zeroes fighter 0's timers
     * and recoil and holds fighter 1 at its start position; in step 3 it checks the energy goal
     * through registerHit.
     */
    public static final void updateStep()
    {
        if(!bossFight && secondPhase)
            if(tutorialStep == 1)
            {
                fighters[0].moveTimer = 0;
                fighters[0].attackTimer = 0;
                fighters[0].comboCount = 0;
                fighters[0].jumpTimer = 0;
                fighters[0].hitTimer = 0;
                fighters[0].stunTimer = 0;
                fighters[0].chargeTimer = 0;
                fighters[0].guardTimer = 0;
                fighters[0].recoil = 0;
                fighters[1].posX = (cameraX + 138) - 12;
                recentreFlag = true;
            } else
            if(tutorialStep == 3)
                registerHit(0, fighters[1].power, 0, false, null);
    }

    /**
     * Draws the two soft-key labels. For each side whose byteTables index is not -1, it draws
     * animation 1 at (88, 220), flipped for leftLabel and unflipped for rightLabel, and then passes
     * that table to drawTextDefault with the side's coordinates.
     */
    public final void drawSoftKeys(int leftLabel, int rightLabel)
    {
        graphics.setClip(0, 0, 176, 220);
        bulletAnim.setAnimation(1);
        if(leftLabel != -1)
        {
            bulletAnim.facingRight = false;
            bulletAnim.draw(88, 220, false);
            bulletAnim.facingRight = true;
            drawTextDefault(byteTables[leftLabel], 1, 178, Graphics.LEFT | Graphics.TOP);
        }
        if(rightLabel != -1)
        {
            bulletAnim.facingRight = true;
            bulletAnim.draw(88, 220, false);
            drawTextDefault(byteTables[rightLabel], 175, 178, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Draws frame 1 of animation 16 at (8, 192) when flag is set and frame 0 at (156, 192) when
     * flag1 is set, both flipped.
     */
    public final void drawSideBars(boolean flag, boolean flag1)
    {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 220, 25, 0);
        graphics.fillRect(151, 220, 25, 0);
        bulletAnim.setAnimation(16);
        bulletAnim.facingRight = true;
        if(flag)
        {
            graphics.fillRect(0, 220, 25, 0);
            bulletAnim.setFrame(1);
            bulletAnim.draw(8, 192, false);
        }
        if(flag1)
        {
            graphics.fillRect(151, 220, 25, 0);
            bulletAnim.setFrame(0);
            bulletAnim.draw(156, 192, false);
        }
    }

    /**
     * Pads with zeros to six characters; for example 42 gives 000042 and 123456 is unchanged,
     * while values of a million or more come out longer.
     */
    public final String padNumber(int value)
    {
        if(value < 10)
            return "00000" + value;
        if(value < 100)
            return "0000" + value;
        if(value < 1000)
            return "000" + value;
        if(value < 10000)
            return "00" + value;
        if(value < 100000)
            return "0" + value;
        else
            return String.valueOf(value);
    }

    /**
     * Scores are added onto their existing values, so this relies on scores starting at zero and
     * must run only once.
     */
    public final void loadTables()
    {
        loopIndex = 0;
        for(; loopIndex < 10; loopIndex++)
        {
            digits = byteTables[123 + loopIndex];
            names[loopIndex] = toText(byteTables[113 + loopIndex]);
            // six ASCII digits, most significant first
            int i = 100000;
            byteIndex = 0;
            for(; byteIndex < 6; byteIndex++)
            {
                // For example, the ASCII text 001250 gives 1250.
                scores[loopIndex] += i * (digits[byteIndex] - 48);
                i /= 10;
            }

            characterIds[loopIndex] = (byte)(byteTables[133 + loopIndex][0] - 48);
            highNames[loopIndex] = new String(names[loopIndex]);
            highCharacterIds[loopIndex] = characterIds[loopIndex];
            // The default values 10, 9 and so on down to 1 keep the list descending, as findRank
            // expects.
            survivalWins[loopIndex] = (char)(10 - loopIndex);
        }

        // Releases the last table reference and requests a collection to free memory.
        digits = null;
        System.gc();
    }

    // Splits elapsedSeconds into hours, minutes and the remaining seconds (stored in ranking).
    public final void splitTime()
    {
        // For example, 3725 gives hours 1, minutes 2 and 5 in ranking.
        int i = elapsedSeconds;
        hours = elapsedSeconds / 3600;
        i -= 3600 * hours;
        minutes = i / 60;
        i -= 60 * minutes;
        ranking = i;
    }

    /**
     * For example, 7 gives 07 and 12 stays 12.
     */
    public final String padTwo(int value)
    {
        return (value >= 10 ? "" : "0") + value;
    }

    /**
     * Finds where wins fits in the descending survivalWins list and stores the slot in insertRank.
     * Zero never ranks. A larger value takes the first lower slot, and a tie takes the tied slot
     * unless that is the last one. With 10 down to 1, wins = 7 gives slot 3 and wins = 11 gives slot 0.
     */
    public final boolean findRank(int wins)
    {
        insertRank = 0;
        if(wins == 0)
            return false;
        loopIndex = 0;
        while(loopIndex < 10)
        {
            if(wins > survivalWins[loopIndex])
            {
                insertRank = loopIndex;
                return true;
            }
            if(wins == survivalWins[loopIndex] && loopIndex < 9)
            {
                // The post-increment still stores the tied index, not the next one.
                insertRank = loopIndex++;
                return true;
            }
            loopIndex++;
        }
        return false;
    }

    /**
     * Same search against scores; for example, if the first scores are 5000, 3000 and 1000, then points
     * = 4000 gives insertRank 1.
     */
    public final boolean findScoreRank(int points)
    {
        insertRank = 0;
        if(points == 0)
            return false;
        loopIndex = 0;
        while(loopIndex < 10)
        {
            if(points > scores[loopIndex])
            {
                insertRank = loopIndex;
                return true;
            }
            if(points == scores[loopIndex] && loopIndex < 9)
            {
                insertRank = loopIndex++;
                return true;
            }
            loopIndex++;
        }
        return false;
    }

}
