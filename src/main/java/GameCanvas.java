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

public final class GameCanvas
        extends CanvasPlus
        implements Runnable {

    public static boolean loaded = false;
    public static boolean ready = false;
    /**
     * A permutation of 0 to 7 that swaps the pairs 1 and 2, 4 and 5, and 6 and 7, leaving 0 and 3
     * in place.
     */
    public static int[] slotOrder = new int[] {
        0, 2, 1, 3, 5, 4, 7, 6
    };
    public static InputStream resourceStream;
    public static short[][] glyphIndex;
    public static short[][] glyphMeta;
    public static byte[][] byteTables;
    public static byte[][] animData;
    public static int cursor2;
    public static int counter = 0;
    public static boolean forcePause = false;
    /**
     * Drawn by updateCamera with its top-left corner at (-cameraX, -cameraY), so a larger camera
     * value scrolls the image left or up.
     */
    public static Image backgroundImage = null;
    public static Image[] images = null;
    public static int[][] slotGrid = null;
    /**
     * updateCamera draws through this and changes its clip and colour, so it must be non-null
     * before that call.
     */
    public static Graphics graphics = null;
    public static int animTick = 0;
    public long lastFrameTime = 0L;
    /**
     * startShake and updateCamera measure the shake window against this value, so it has to be
     * advanced before either runs in a frame.
     */
    public static long currentTime = 0L;
    public static int frameCount = 0;
    public static int actionCount = 0;
    public static int level = 0;
    public static int overlayStage = 0;
    public static boolean paused = false;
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
    public static int dirtyMask = 0;
    public static String statusText = null;
    public static int messageSide = 0;
    public static int messageTimer = 0;
    public static String headerText;
    public static boolean levelCleared = false;
    public static int bonusScore = 0;
    public static AnimLoader[] buttons = new AnimLoader[2];
    public static AnimPlayer bigFont = new AnimPlayer();
    public static AnimLoader defaultSlot = new AnimLoader();
    public static AnimPlayer bulletAnim = new AnimPlayer();
    public static AnimLoader iconAnim = new AnimLoader();
    public static AnimPlayer flashAnim = new AnimPlayer();
    public static AnimLoader bossAnim = new AnimLoader();
    public static AnimPlayer barPainter = new AnimPlayer();
    /**
     * updateCamera reads posX and posY from both entries whenever tracking is on, so neither may
     * be null then.
     */
    public static Fighter[] fighters = new Fighter[2];
    public static Fighter[] savedFighters = new Fighter[2];
    public int pointerIndex;
    public static int[] actorState = new int[2];
    public int[] actorDirection = new int[2];
    public int[] spriteIds = new int[2];
    public static int[] ammo = new int[2];
    public static int[] rewards = new int[2];
    public static int[] statLines = new int[7];
    public static boolean musicPlaying = false;
    public byte[] lives = new byte[2];
    public static boolean secondaryReady = false;
    public static int score = 0;
    public static int missCount;
    public int[] slotOwners = new int[4];
    public static int gameState = 0;
    public int difficulty3 = -1;
    public static int levelIndex = 0;
    public int energy = 100;
    public int comboCount = 0;
    public int cursorColumn = 0;
    public static int menuIndex = 0;
    public int cursorRow = 0;
    public static int savedCursor = -1;
    public int loadStep = 0;
    public static int maxValue = 100;
    public static byte[] buffer = new byte[20480];
    public static int difficulty = 0;
    public static int difficulty2 = 3;
    public static int gameSpeed = 1;
    public static boolean redrawNeeded = false;
    public static boolean hasItem3 = false;
    public int winTarget = 0;
    public int continueCount = 0;
    public static int timeLeft = 0;
    public static int delay = -1;
    public static int countdown = -1;
    public static int timeMinutes;
    public static int timeSeconds;
    /**
     * Any value other than -1 makes updateCamera paint both colour bands instead of the stage,
     * whatever backdropLayers holds.
     */
    public static int backdropIndex = -1;
    public static int scrollOffset;
    public static int[] choiceValues = new int[2];
    public byte flags = 3;
    public static int tileWidth = 0;
    public static int levelIndex2 = 0;
    public static int gridX = 0;
    public static int gridY = 0;
    public static int gridSize = 0;
    public static int idleTimer = 0;
    public static int roundCount = 0;
    public static byte inputMode = 1;
    public static byte pendingScreen;
    public static boolean active = false;
    public static int fightKind = -1;
    public static int endStep = 5;
    public static boolean bossFight = false;
    public static boolean flagB = false;
    public static boolean bonusActive = false;
    public static boolean[] achievedFlags = new boolean[9];
    public static boolean pressed = false;
    /**
     * Bit 1 and bit 2 choose the band groups for the next banded backdrop; updateCamera resets
     * this to 0 after painting, so the bits must be set again before every frame that needs them.
     */
    public static int backdropLayers = 0;
    public static int baseMode = 0;
    public static int blinkCounter = 0;
    public static boolean recentreFlag = false;
    public static int bonusTicks = 0;
    public static boolean musicOn = true;
    public static int bonus = 0;
    public static int cachedHealth = 0;
    public static boolean needsReload = false;
    public static String[] names = new String[10];
    public static int[] scores = new int[10];
    public static byte[] characterIds = new byte[10];
    public static String[] highNames = new String[10];
    public static char[] initialChars = new char[10];
    public static byte[] charSlots = new byte[10];
    public static int scrollRows = 0;
    public static int listMode = 0;
    public static int entryCount = 0;
    public static int elapsedSeconds = 0;
    public static int target = 0;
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
    public static short[] levelSpeeds = new short[] {
        30, 45, 60, 99, 0
    };
    public static byte[] startHealth = new byte[] {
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
     * runs.
     */
    public int cameraBaseX;
    public int cameraBaseY;
    /**
     * When false, updateCamera leaves cameraX and cameraY where they are and only redraws at that
     * position.
     */
    public boolean cameraFollow = true;
    public static int[] spriteX = new int[12];
    public static int[] spriteY = new int[12];
    public static int[] spriteVelX = new int[12];
    public static int[] spriteVelY = new int[12];
    public static int[] flags2 = new int[12];
    public static int[] groups = new int[12];
    public static AnimPlayer[] animPlayers;
    public static Fighter[] owners = new Fighter[12];
    public static Fighter[] projectiles = new Fighter[12];
    public static int count;
    public static int startCount;
    public static int alpha;
    public static int len;
    public static int summon;
    public static boolean skipAllowed = false;
    public static byte pendingAction = -1;
    /**
     * Every value is a single bit, so a pattern entry can be tested against a bitmask.
     */
    public static final int[][] comboPatterns = {
            {16384, 65536, 512, 32768, 256, 1024},
            {256, 1024, 32768, 512, 16384, 65536},
            {8192, 16384, 256, 2048, 65536, 1024},
            {2048, 65536, 1024, 8192, 16384, 256}
    };
    public static byte sequenceState = -1;
    public static byte sequencePos = -1;
    public static boolean dirty = true;
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * After tracking, updateCamera keeps this between 0 and 142, and it is also clamped again
     * after shake is added.
     */
    public static int cameraX = 0;
    /**
     * Starts at the same -7 offset that updateCamera subtracts from its vertical target.
     */
    public static int cameraY = -7;
    public static ByteArrayInputStream spriteCache = null;
    public static String currentPath;
    public static int pakCount;
    public static int[] pakOffsets = new int[50];
    public static int headerSize;
    public static int[] pakSizes = new int[50];
    public static boolean defenseOn = false;
    public static boolean autoFight = false;
    public static boolean autoPlay = false;
    public static boolean autoSkip = false;
    public static Player[] bgmPlayers;
    public static Player[] sfxPlayers;
    public static byte[] audioBuffer = new byte[1024];
    public static int bufIndex;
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

    public int unlockMask = 0;
    public static long lastTickTime;
    public static boolean readyToPlay;
    public static int winnerIndex;
    public static int loserIndex;
    public static boolean gotAchievement;
    public static int scoreColor;
    public static boolean fadeIn = true;
    private boolean hudVisible = true;
    public static byte[] currentText;
    public byte clearIndex;
    /**
     * Scratch value reused by updateCamera, first as the eased horizontal step and then as band
     * positions, so it holds nothing useful between calls.
     */
    public int delta;
    /**
     * Scratch value in updateCamera for a sky colour or the height of the ground band.
     */
    public int temp;
    public int fillColor;
    public int diffX;
    public int diffY;
    /**
     * updateCamera never moves the camera while this equals 2, 3, 51, 65 or 69 to 73.
     */
    public static byte screenId = 68;
    public static byte direction = 1;
    public static boolean transitioning = false;
    public static Random random = null;
    public static int randomValue = 0;
    public static long frameStartTime;
    public static long frameTime;
    public static long otherStart;
    public static boolean waitDoneA = false;
    public static boolean waitDoneB = false;
    public static Image carImage;
    public static Image roadImage;
    public static byte[] saveBuffer = new byte[33];
    public static boolean hardMode;
    public static byte[] saveRecord = new byte[207];
    public static byte[] digits = new byte[6];
    public static byte[] tagBytes = new byte[5];
    public static Object savedScreenObj = null;
    public boolean facingLeft;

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
        // The banded backdrop is used when a backdrop index is set, or when active is true and
        // gameState is 0 or 6; every other case draws the stage background.
        if (backdropIndex != -1 || (active && (gameState == 0 || gameState == 6)))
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
            if (screenId == 2 || screenId == 3 || screenId == 51 || screenId == 65 || screenId == 69 || screenId == 70 || screenId == 71 || screenId == 72 || screenId == 73 || !cameraFollow) {}
            else {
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
            viewY = cameraY - 0;
            graphics.setClip(0, 29, 176, 164);
            if (flashColor < 0) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates place the image's
                // top-left corner.
                graphics.drawImage(backgroundImage, 0 - cameraX, 0 - cameraY, 20);
                // This is the gap between the clip top at y 29 and the image top at -cameraY. For
                // example, at cameraY -37 it is 8, so y 29 to 37 gets the sky colour; at -29 or
                // above there is no gap to fill.
                delta = 0 - cameraY - 29;
                if (delta > 0) {
                    temp = skyColors[stageIndex][stageVariant];
                    graphics.setColor(temp);
                    graphics.fillRect(0, 29, 176, delta);
                }
                // This is the row 186 pixels below the image top, and the gap from it to the clip
                // bottom at 193 gets the ground colour. At cameraY 10 that row is 176, so 17 rows
                // are filled; at -37 it is 223 and nothing is filled.
                delta = 0 - cameraY + 186;
                temp = 193 - delta;
                if (temp > 0) {
                    fillColor = groundColors[stageIndex][stageVariant];
                    graphics.setColor(fillColor);

                    graphics.fillRect(0, delta, 176, temp);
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

}
