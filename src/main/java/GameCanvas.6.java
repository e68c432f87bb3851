import com.alcatelonetouchx.CanvasPlus;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends CanvasPlus implements Runnable {

    public static boolean resumeMatch = false;
    public static boolean ready = false;
    public static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    public static InputStream resourceStream;
    public static short[][] shortTables;
    public static byte[][] byteTables;
    public static byte[][] animData;
    public static int counter;
    public static int counter2 = 0;
    public static boolean paused = false;
    public static Image backgroundImage = null;
    public static Image[] images = null;
    public static int[][] slotGrid = null;
    public static Graphics graphics = null;
    public static int animTick = 0;
    public long lastFrameTime = 0L;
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
    public static int flashColor = -1;
    public static int flashTimer = -1;
    public static int stepValue;
    public static int hintTimer = -1;
    public static int dirtyMask = 0;
    public static String messageText = null;
    public static int bonusValue = 0;
    public static int messageTimer = 0;
    public static String headerText;
    public static boolean carryScore = false;
    public static int bonusScore = 0;
    public static SpriteBank[] buttons = new SpriteBank[2];
    public static AnimPlayer bigFont = new AnimPlayer();
    public static SpriteBank menuBank = new SpriteBank();
    public static AnimPlayer bulletAnim = new AnimPlayer();
    public static AnimPlayer iconAnim = new AnimPlayer();
    public static SpriteBank hudBank = new SpriteBank();
    public static AnimPlayer barPainter = new AnimPlayer();
    public static Fighter[] fighters = new Fighter[2];
    public static Fighter[] savedFighters = new Fighter[2];
    public int pointerIndex;
    public static int actorState[] = new int[2];
    public int actorDirection[] = new int[2];
    public int spriteIds[] = new int[2];
    public static int ammo[] = new int[2];
    public static int rewards[] = new int[2];
    public static int statLines[] = new int[7];
    public static boolean bonusAdded = false;
    public byte roundWins[] = new byte[2];
    public static boolean bonusStage = false;
    public static int bonusTimer = 0;
    public static int bonusCount;
    public int slotOwners[] = new int[4];
    public static int gameState = 0;
    public int clearedCourse = -1;
    public static int levelIndex = 0;
    public int energy = 100;
    public int difficulty3 = 0;
    public int cursor = 0;
    public static int menuIndex = 0;
    public int cursorRow = 0;
    public static int savedCursor = -1;
    public int roundWinner = 0;
    public static int centerX = 100;
    public static byte[] ioBuffer = new byte[20480];
    public static int course = 0;
    public static int difficulty = 3;
    public static int gameSpeed = 1;
    public static boolean fullPower = false;
    public static boolean retireEnabled = false;
    public int winTarget = 0;
    public int continueCount = 0;
    public static int timeLeft = 0;
    public static int delay = -1;
    public static int countdown = -1;
    public static int pendingPose = -1;
    public static int[] choiceValues = new int[2];
    public byte flags = 3;
    public static int layerIndex = 0;
    public static int menuCursor = 0;
    public static int dialogSel = 0;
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
    public static int fightPhase = 0;
    public static int missCount = 0;
    public static int pauseCounter = 0;
    public static boolean recenter = false;
    public static int bonusTicks = 0;
    public static boolean musicOn = true;
    public static int tutorialCount = 0;
    public static int cachedHealth = 0;
    public static boolean needsReload = false;
    public static String[] names = new String[10];
    public static int[] scores = new int[10];
    public static byte characterIds[] = new byte[10];
    public static String[] highNames = new String[10];
    public static char[] initialChars = new char[10];
    public static byte[] highCharacterIds = new byte[10];
    public static int scrollRows = 0;
    public static int listMode = 0;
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
    public static byte[] fighterSprites = {22, 20, 21, 19};
    public static byte[] fighterAnims = {10, 12, 11, 13};
    public static byte[][] stageTable;
    public static byte[][] stageSettings;
    public static int[][] stageBonus;
    public static byte[][] levelData;
    public static short[] roundTimes;
    public static byte[] startMeter;
    public static int frameValue;
    public boolean introDone = true;
    public static AnimPlayer[] menuItems;
    public static int shakeOffset;
    public static int pressedKeys;
    public static int releasedKeys2;
    public static boolean skipEnabled;
    public static byte pendingAction;
    public static boolean optionFlag;
    public static int laneX;
    public static int sceneY;
    public static int bgX;
    public static int bgY;
    public static String statusText;
    public static boolean coinsEdit;
    public static boolean coins;
    public static boolean goodGame5Edit;
    public static boolean goodGame5;
    public static byte[] copyBuffer;
    public static int copyLength;
    public int hoverPosition = 0;
    public static long deadline;
    public static boolean bossSelect;
    public static int ticksLeft;
    public static int maxHealth;
    public static boolean flashMessage;
    public static int unlockMask;
    public static boolean fadeIn;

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
            carImage = null;
            if (fadeIn) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                if (images[40] != null) {
                    graphics.drawImage(images[40], 88 - images[40].getWidth() / 2, 102 - images[40].getHeight() / 2, 20);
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
            drawPlayerNames(-1, 77);
            if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 1;
                }
            } else if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                menuCursor = (menuCursor + 1) % 2;
            } else if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0) {
                loadScores();

                if (hasSaveData) {
                    loadTables();
                    difficulty = 2;
                    saveScores();
                }
                screenId = 66;
                coins = menuCursor == 0;
                goodGame5 = menuCursor == 0;
                menuCursor = 0;
                cursor = 0;
                playBgm(2, 1, 100);
            }
            break;

        case 2: // In-game menu
            if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                menuCursor = (menuCursor + 1) % 7;
                transitionTicks = 0;
            } else if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                screenId = inputMode;
                transitionTicks = -1;
                currentScreen = savedScreenObj;

            } else if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 6;
                }
                transitionTicks = 0;
            } else if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0
             || (menuCursor >= 1 && menuCursor <= 3 && (pressedKeys & ~releasedKeys2 & 0x280c) != 0)) {

                switch (menuCursor) {
                case 0:
                    screenId = inputMode;
                    transitionTicks = -1;
                    currentScreen = savedScreenObj;
                    break;

                case 1:

                    transitionTicks = 0;
                    goodGame5 = !goodGame5;

                    if (!goodGame5) {
                        releaseAllFinished();
                    }

                    break;

                case 2:

                    transitionTicks = 0;
                    coins = !coins;
                    if (!coinsEdit) {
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
                paused = false;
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

            if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                menuCursor = menuCursor == 5 ? 0 : menuCursor + 1;
                transitionTicks = 0;
            } else if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                bossSelect = false;
                screenId = inputMode;
                transitionTicks = -1;
                currentScreen = savedScreenObj;

            } else if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                menuCursor = menuCursor == 0 ? 5 : menuCursor - 1;
                transitionTicks = 0;
            } else if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0
             || ((menuCursor == 1 || menuCursor == 2) && (pressedKeys & ~releasedKeys2 & 0x280c) != 0)) {
                bossSelect = false;
                switch (menuCursor) {
                case 0:
                    screenId = inputMode;
                    transitionTicks = -1;
                    currentScreen = savedScreenObj;
                    break;
                case 1:
                    loopIndex = choiceValues[0];
                    if ((pressedKeys & ~releasedKeys2 & 0x200804) != 0) {
                        loopIndex = loopIndex == 0 ? 4 : loopIndex - 1;
                    } else {
                        loopIndex = loopIndex == 4 ? 0 : loopIndex + 1;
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
                    if ((pressedKeys & ~releasedKeys2 & 0x200804) != 0) {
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

                paused = false;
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
                buttons[0].release();
                buttons[1].release();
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
            messageText = null;
            menuItems[0].setFrame(17);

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
            target = 0;
            ammo[1] = 0;
            ammo[0] = 0;
            inputMode = screenId;
        case 6: // Main menu
            drawTitleMenu();
            drawPlayerNames(-1, 77);

            if (ticksLeft > 0) {
                resetInputState();
            }
            ticksLeft--;
            if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                if (cursorRow >= 9) {
                    cursorRow = 0;
                } else {
                    cursorRow++;
                }
                if (cursorRow - hoverPosition == 5 || (cursorRow - hoverPosition == -5 && hoverPosition < 6)) {
                    hoverPosition = (hoverPosition + 1 + 6) % 6;
                }
                break;
            } else if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                if (cursorRow > 0) {
                    cursorRow--;
                } else {
                    cursorRow = 9;
                }
                if ((cursorRow - hoverPosition == -1 || cursorRow - hoverPosition == 9) && hoverPosition < 6) {
                    hoverPosition = (hoverPosition - 1 + 6) % 6;
                }
                break;
            }

            if ((pressedKeys & ~releasedKeys2 & 0x401030) != 0) {
                actionCount = 0;
                cursor += cursorRow;
                resetMatch();
                missCount = difficulty;
                savedCursor = cursor;
                if (cursor == 1) {
                    releaseAllFinished();
                    playSfx(1, 1, 100, 10);
                    gameState = 0;
                    pointerIndex = 2;
                    headerText = toText(byteTables[1 + gameState]).toUpperCase();
                    screenId = 7;
                    menuCursor = course;
                    if (musicOn) {
                        active = true;
                        tutorialCount = 0;
                    }

                } else if (cursor == 4) {

                    gameState = 5;
                    difficulty = 4;
                    screenId = 8;
                    choiceValues[0] = 0;
                    choiceValues[1] = 0;
                    retireEnabled = false;
                    bossSelect = true;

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
                    selection = 0;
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
                    bulletAnim.setFrame(4);
                    bulletAnim.setPalette((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.mirrored = true;
                    bulletAnim.drawAt((176 - textWidth - 50) / 2, 102 + j * 20 - 6 - 20, false);
                    bulletAnim.mirrored = false;
                    bulletAnim.setPalette((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.drawAt((176 + textWidth + 50) / 2, 102 + j * 20 - 6 - 20, false);
                    bulletAnim.mirrored = true;

                }

                drawBytesText(byteTables[textIndex], 1, 88, 102 + j * 20 - 20, 3);
            }

            drawPlayerNames(20, 77);

            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                screenId = 5;
            } else if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                menuCursor = menuCursor == 2 ? 0 : menuCursor + 1;
            } else if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                menuCursor = menuCursor == 0 ? 2 : menuCursor - 1;
            } else if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0) {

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
            menuItems[0].setFrame(17);
            resetInputState();
        case 9:
        case 10:
            bulletAnim.mirrored = true;
            drawCharacterSelect();

            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                bossSelect = false;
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

            if (skipEnabled && (pressedKeys & ~releasedKeys2 & 0x40000) != 0) {
                flags = 0;
            }

            byteIndex = 0; // 1 = scroll, 2 or 3 = select

            if (screenId == 10 && gameState != 1 && gameState != 5) {
                // Second fighter is picked automatically
                if (screenId == 10 && (gameState == 0 || gameState == 1 || gameState == 2) && (animTick & 3) == 0) {
                    if (actorState[1] == cursor) {
                        selection = actorState[1];
                        byteIndex = 2 + actorDirection[1];
                    } else {
                        cursor = actorState[1];
                    }
                }
            } else {
                if (autoMove || (pressedKeys & ~releasedKeys2 & 0x8203) != 0) {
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

                if (autoMove || (pressedKeys & ~releasedKeys2 & 0x804) != 0) {

                    int step = cursor > 2 ? 2 : 3;

                    cursor = (cursor == 0 || cursor == 3) ? (cursor + (step - 1)) : (cursor - 1);
                    if (cursor == 3 && (flags & 1) != 0) {
                        cursor--;
                    }
                    byteIndex = 1;

                    if (gameState == 1) {
                        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                            if (screenId != 9 && screenId != 10) {
                                if ((unlockMask & (1 << cursor)) == 0 && (cursor != 6 || (flags & 2) == 0)
                                        && (cursor != 5 || (flags & 1) == 0)) {
                                    break;
                                }
                                cursor = (cursor / 4) * 4 + ((cursor - 1 + 4) % 4);
                            }
                        }

                    }
                }
                if (autoMove || (pressedKeys & ~releasedKeys2 & 0x2008) != 0) {

                    int step = cursor > 2 ? 2 : 3;

                    cursor = (cursor == 2 || cursor == 4) ? (cursor - (step - 1)) : (cursor + 1);

                    if (cursor == 3 && (flags & 1) != 0) {
                        cursor++;
                    }
                    byteIndex = 1;

                    if (gameState == 1) {
                        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                            if (screenId != 9 && screenId != 10) {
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

                if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0) {
                    byteIndex = 2;
                } else if ((pressedKeys & ~releasedKeys2 & 0x20020) != 0) {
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
                    selection = 0;
                }
            }
            if (byteIndex > 1) {

                if (gameState != 1) {
                    playSfx(1, 1, 100, 10);
                }

                if (screenId == 9) {
                    actorState[0] = selection;
                    actorDirection[0] = byteIndex == 2 ? 0 : 1;
                } else if (screenId == 10) {
                    actorState[1] = selection;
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
                        ammo[0] = 0;
                    }

                    ammo[1] = 0;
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
            coinsEdit = coins;
            goodGame5Edit = goodGame5;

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
            drawBytesText(byteTables[(goodGame5Edit) ? 29 : 30], 1, 152, 65, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[17], 1, 24, 85, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(coinsEdit) ? 29 : 30], 1, 152, 85, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[18], 1, 24, 105, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(retireEnabled) ? 29 : 30], 1, 152, 105, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[19], 1, 24, 125, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(fullPower) ? 32 : 31], 1, 152, 125, Graphics.RIGHT | Graphics.TOP);

            drawBytesText(byteTables[5], 1, 24, 145, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[(musicOn) ? 29 : 30], 1, 152, 145, Graphics.RIGHT | Graphics.TOP);

            bulletAnim.setFrame(4);
            bulletAnim.drawAt(0, 25 + (cursor) * 20 + 2, false);
            bulletAnim.setPalette((animTick % 5 < 2) ? 0 : 1);
            bulletAnim.drawAt(148, 25 + (cursor) * 20 + 2, false);

            int index = 0;

            switch (cursor) {
            case 0:
                index = 24 + difficulty;
                break;
            case 1:
                index = 33 + gameSpeed;
                break;
            case 2:
                index = (goodGame5Edit) ? 29 : 30;
                break;

            case 3:
                index = (coinsEdit) ? 29 : 30;
                break;
            case 4:
                index = (retireEnabled) ? 29 : 30;
                break;
            case 5:
                index = (fullPower) ? 32 : 31;
                break;
            case 6:
                index = (musicOn) ? 29 : 30;
                break;
            default:
                break;
            }
            try {
                index = textWidth(byteTables[index], 1);
            } catch (Exception e) {

                System.out.println("Exception found using stringWidth " + "when drawing option screen : " + e);

            }
            bulletAnim.mirrored = false;
            bulletAnim.setPalette((animTick % 5 < 2) ? 0 : 1);
            bulletAnim.drawAt(152 - index + 7, 25 + (cursor) * 20 + 2, false);
            bulletAnim.mirrored = true;

            drawPlayerNames(20, 187);

            if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                cursor = (cursor + 1) % 7;
            } else if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                cursor = ((cursor - 1) + 7) % 7;
            } else if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {

                loadScores();
                screenId = 5;
            } else if ((pressedKeys & ~releasedKeys2 & 0x400000) != 0) {

                goodGame5 = goodGame5Edit;
                coins = coinsEdit;

                saveScores();
                loadScores();
                screenId = 5;

            } else if ((pressedKeys & ~releasedKeys2 & 0x381c) != 0) {
                if (cursor == 0) {
                    if ((pressedKeys & ~releasedKeys2 & 0x3018) != 0) {
                        difficulty = difficulty == 4 ? 0 : difficulty + 1;
                    } else {
                        difficulty = difficulty == 0 ? 4 : difficulty - 1;
                    }

                } else if (cursor == 1) {
                    if ((pressedKeys & ~releasedKeys2 & 0x3018) != 0) {
                        gameSpeed = gameSpeed == 2 ? 0 : gameSpeed + 1;
                    } else {
                        gameSpeed = gameSpeed == 0 ? 2 : gameSpeed - 1;
                    }

                } else if (cursor == 2) {
                    goodGame5Edit = !goodGame5Edit;
                    if (!goodGame5Edit) {
                        releaseFinishedPlayers(true, false);
                    }

                } else if (cursor == 3) {
                    coinsEdit = !coinsEdit;
                    if (!coinsEdit) {

                        releaseFinishedPlayers(false, true);
                    }
                } else if (cursor == 4) {
                    retireEnabled = !retireEnabled;
                } else if (cursor == 5) {
                    fullPower = !fullPower;

                } else if (cursor == 6) {

                    musicOn = !musicOn;
                }
            }
            break;

        case 14: // High scores

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            graphics.setClip(0, 20, 176, 164);

            graphics.drawImage(backgroundImage, bgX, bgY, 20);

            graphics.setColor(0);
            graphics.fillRect(0, 184, 176, 20);
            graphics.setClip(0, 0, 176, 220);

            String title = toText(byteTables[1]).toUpperCase();

            if (listMode > 1) {
                title = toText(byteTables[3]).toUpperCase();
            }

            drawText(title + " " + toText(byteTables[100]), 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
            bulletAnim.setLayer(0);
            bulletAnim.setFrame(7);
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
                    stringScore = "" + (int) initialChars[loopIndex - 10] + " "
                            + toText(byteTables[initialChars[loopIndex - 10] > '\u0001' ? 193 : 194]);
                    nameText = str + highNames[loopIndex - 10];
                }

                bulletAnim.setPalette(characterId);

                if (characterId < 3) {
                    bulletAnim.drawAt(68 - (51 * (characterId - 0)) + 20, yPos - 34, false);
                } else {
                    bulletAnim.drawAt(68 - (102 * (characterId - 3)) + 20, yPos - (34 + 37), false);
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
                drawPlayerNames(101, 76);
            } else {
                drawPlayerNames(101, -1);
            }

            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                if (ready) {
                    headerText = toText(byteTables[1 + gameState]).toUpperCase();
                    screenId = 7;
                } else {
                    screenId = 5;
                }
                ready = false;
                target = 0;
            } else if ((pressedKeys & ~releasedKeys2 & 0x400000) != 0) {
                if (listMode < 3) {
                    listMode++;
                    scrollRows = 4;
                }
            } else if (scrollRows > 0) {
                scrollRows--;
            }
            break;
        case 15:
            counter = 0;
            screenId = 16;
            resetInputState();
        case 16:
            graphics.setClip(0, 0, 176, 220);
            drawDialog();

            drawPlayerNames(101, (counter < 6) ? 76 : -1);
            for (loopIndex = 0; loopIndex < 8 && 0 + loopIndex + counter * 8 < animData.length; loopIndex++) {
                drawBytesText(animData[0 + loopIndex + counter * 8], 1, 88, 20 + loopIndex * 20, Graphics.HCENTER | Graphics.TOP);
            }

            if ((pressedKeys & ~releasedKeys2 & 0x400008) != 0) {
                if (counter < 6) {
                    cursor = 1;
                    counter++;
                }
            } else if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                screenId = 5;
            } else if ((pressedKeys & ~releasedKeys2 & 4) != 0) {
                if (counter == 0) {
                    screenId = 5;
                } else if (counter > 0) {
                    counter--;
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
                    drawPlayerNames(-1, 76);
                    fadeIn = false;
                }
                if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0) {
                    inputMode = 17;
                }
            } else {

                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawBytesText(byteTables[200], 1, 88, 25, Graphics.HCENTER | Graphics.TOP);

                drawPlayerNames(101, -1);
                if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {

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
            difficulty3 = 0;
            screenId = 21;

            if (gameState == 2) {
                flagB = false;
                active = false;
            }
            if (active || (levelIndex == 1 && flagB)) {
                cachedHealth = actorDirection[1];
                actorDirection[1] = 2;
            }
            if (!bonusStage && !needsReload && gameState != 6) {
                drawLoadScreen();
            } else {

                progressBar(0);
            }
            break;
        case 21:

            resetScene();

            screenId = 22;
            cursor = 0;
            break;
        case 22: // Load both fighters

            logMemory("loadstep" + difficulty3);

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
                difficulty3++;
                cursor++;
            } else {
                cursor = 0;
                screenId = 23;
            }
            if (!bonusStage && !needsReload && gameState != 6) {
                drawLoadScreen();

            } else {

                if (active) {
                    progressBar(difficulty3 * 100 / 13);
                } else {
                    progressBar(difficulty3 * 100 / 26);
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

            difficulty3++;
            if (active) {
                cursor = 0;
                screenId = 24;
            } else if (renderView(loopIndex, byteIndex) > 0) {
                cursor = 0;
                screenId = 24;
            }

            if (!bonusStage && !needsReload && gameState != 6) {
                drawLoadScreen();
            } else {
                progressBar(40);

            }

            break;
        case 24:

            logMemory("loadstep" + difficulty3);

            if (updateActor(1, cursor) > 0 && updateActor(0, cursor) > 0) {

                difficulty3++;
                cursor++;
                if (!bonusStage && !needsReload && gameState != 6) {
                    drawLoadScreen();

                } else {

                    progressBar(difficulty3 * 100 / 11);
                }
                break;
            }

            needsReload = false;
            cursor = 0;
            screenId = 27;

            fadeIn = true;
            break;
        case 27:
            fighters[0].animPlayer.loader = buttons[0];
            fighters[0].animPlayer.setFrame(0);
            fighters[1].animPlayer.loader = buttons[1];
            fighters[1].animPlayer.setFrame(0);
            if (fullPower) {
                fighters[0].power = 100;

                fighters[1].power = 100;

            } else if (!resumeMatch || continueCount == 0) {
                fighters[0].power = 0;

                fighters[1].power = 0;
            }
            if (levelIndex == 0 && !resumeMatch) {
                elapsedSeconds = 0;
                target = 0;
                newRecord = false;
            }
            screenId = 28;
            break;
        case 28:
            fighters[0].isCpu = false;
            fighters[0].setAnim(0);
            if (gameState == 4) {
                fighters[1].isCpu = false;
                fighters[0].setAnim(1);
                fighters[1].setAnim(2);
            } else if (gameState == 5) {
                fighters[1].isCpu = false;
                fighters[1].setAnim(3);

            } else {
                fighters[1].isCpu = true;
                fighters[1].setAnim(3);
            }
            if (active) {
                fighters[1].isCpu = false;
                fighters[0].setAnim(0);
                fighters[1].setAnim(3);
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

            paused = false;
            flashMessage = false;

            flashTimer = -1;
            flashColor = -1;
            introDone = false;

            bgX = 72;
            bgY = -7;

            laneX = bgX;
            sceneY = bgY;

            dirtyMask = 0x1ff;
            messageText = null;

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
            fighters[0].posX = bgX + 38;
            fighters[0].posY = 181;
            fighters[0].faceRight = true;
            fighters[0].opponent = fighters[1];
            fighters[0].lockedIdx = -1;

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

            fighters[1].posX = bgX + 138;
            fighters[1].posY = 181;
            fighters[1].faceRight = false;

            fighters[1].opponent = fighters[0];
            fighters[1].lockedIdx = -1;
            fighters[1].animPlayer.looping = true;
            fighters[1].health = 100;

            fighters[0].setPose(0);
            if (!bonusStage) {
                fighters[1].setPose(0);

            }
            fighters[0].step();
            if (!bonusStage) {
                fighters[1].step();
            }

            maxHealth = timeLeft = roundTimes[difficulty];

            savedFighters[0] = fighters[1];
            savedFighters[1] = fighters[0];

            if (actorState[1] == 6) {

                screenId = 38;
            } else {

                if (gameState == 0 && levelIndex == 1 && flagB) {
                    active = true;
                }

                if (active && (gameState == 0 || gameState == 6)) {

                    screenId = 47;

                    missCount = difficulty;
                    difficulty = 4;

                    fighters[1].power = 0;
                    fighters[0].power = 0;

                    fightKind = 0;
                    frameCount = 50;
                    clearHits();
                    bonusActive = false;

                    fighters[0].posX = bgX + 38 + 21;
                    fighters[1].posX = bgX + 138 - 12;

                    if (continueCount == 0) {
                        if (levelIndex == 0) {
                            endStep = 5;
                            bossFight = true;
                            flagB = false;
                        } else if (levelIndex == 1) {
                            endStep = 4;
                            active = true;
                            bossFight = false;
                            flagB = true;
                        }
                        fighters[1].isCpu = false;
                        fighters[0].setAnim(0);
                        fighters[1].setAnim(3);
                    }
                    fightPhase = 3;
                } else {
                    frameCount = -1;
                    screenId = 30;
                    bgY = -67;
                    playBgm(0, 1, 100);

                }
            }
            break;

        case 30: // Round intro
            checkPause();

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

            if (bgY != -7) {
                bgY += 2;
            }

            if (bgY > -27 && cursor == 0) {
                cursor = 1;
                frameCount = 60;
            } else if (bgY == -7 && !introDone) {
                introDone = true;
            }
            if (cursor == 0) {
                break;
            }

            if (skipEnabled && (pressedKeys & ~releasedKeys2 & 0x40000) != 0) {
                frameCount = -1;
            }

            if (screenId == 30) {
                if (frameCount > 20) {

                    graphics.setClip(0, 0, 176, 220);
                    barPainter.paletteBase = 0;
                    barPainter.setFrame(0);
                    barPainter.setPalette(continueCount);

                    if (gameState != 5 && gameState != 2) {
                        barPainter.drawAt(88, 102, false);
                    }
                    drawRoundLabel();
                } else if (frameCount > 0) {
                    graphics.setClip(0, 0, 176, 220);
                    barPainter.paletteBase = 0;
                    barPainter.setFrame(1);
                    barPainter.drawAt(88, 102, false);
                    drawRoundLabel();
                } else {
                    screenId = 31;
                    dirtyMask = 0;
                    if (gameState == 5) {
                        frameCount = 20;
                    }
                }
            }

            shakeOffset = 0;
            break;
        case 47:
        case 31: // Fight
            if (screenId != 47) {
                checkPause();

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

            if (flagB && fightKind == 2) {

                fighters[1].power = 100;
            }
            if (gameState == 5) {
                fighters[1].power = 25;
                dirtyMask |= 8;
            }

            centerX = Math.abs(fighters[0].posX - fighters[1].posX);

            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                if (fighters[loopIndex].isCpu) {
                    if (active) {
                        if (pauseCounter == 30) {

                            fighters[loopIndex].pauseTick();
                            pauseCounter = 0;
                        }
                        if (frameCount < 20) {
                            pauseCounter++;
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
            if (fighters[0].hp != 0 && fighters[0].stunTimer < 0) {
                savedFighters[0] = fighters[0];
                savedFighters[1] = fighters[1];
            } else {
                if (fighters[1].hp == 0 && fighters[0].stunTimer < 0) {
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
                    if (fightKind < 2) {
                        fighters[0].power = 0;
                        fighters[1].power = 0;
                    }
                    if (fightKind == 2 && fighters[0].power > 25) {
                        fighters[0].power = 25;
                    } else if (fightKind == 3 && fighters[0].power > 50) {
                        fighters[0].power = 50;
                    } else if (fightKind == 4 && fighters[0].power > 100) {
                        fighters[0].power = 100;
                    }
                }
                if (frameCount >= 20) {

                    fightPhase = 3;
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
                            currentText = byteTables[175 + fightKind];
                            if (fightKind < 2) {
                                copyToBuffer(currentText, 1, 121, 60);
                            } else {
                                copyToBuffer(currentText, 1, 160, 60);
                            }
                        }
                        drawBytesText(byteTables[173], 0, 88, 37, Graphics.HCENTER | Graphics.TOP);

                        drawStyledText(copyBuffer, copyLength, 1, 8, 59, Graphics.TOP | Graphics.LEFT);

                    } else if (flagB) {

                        if (frameCount == 19) {
                            currentText = byteTables[180 + fightKind];
                            if (fightKind == 0) {
                                copyToBuffer(currentText, 1, 115, 60);
                            } else if (fightKind == 1) {
                                copyToBuffer(currentText, 1, 175, 60);
                            } else {
                                copyToBuffer(currentText, 1, 160, 60);
                            }
                        }
                        drawBytesText(byteTables[174], 0, 88, 37, Graphics.HCENTER | Graphics.TOP);

                        if (fightKind == 1) {

                            drawStyledText(copyBuffer, copyLength, 1, 8, 59, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawStyledText(copyBuffer, copyLength, 1, 8, 59, Graphics.TOP | Graphics.LEFT);
                        }

                        if (fightKind == 0) {
                            bigFont.setFrame(9);
                            bigFont.setLayer(0);
                            bigFont.drawAt(137, 94, false);
                            bigFont.drawAt(137 + bigFont.width + 3, 94, false);
                        }

                        fighters[0].power = 0;
                    }
                }

                fightPhase = 2;
                fightPhase |= 1;
                pressed = true;
            }

            savedFighters[0].animate();
            savedFighters[1].animate();

            if (screenId == 47) {

                if (bossFight && (fightKind == 2 || fightKind == 3 || fightKind == 4)
                        && savedFighters[1].lockedIdx == savedFighters[1].frames[1]) {
                    savedFighters[1].power = (fightKind == 2) ? 25 : ((fightKind == 3) ? 50 : 100);
                    dirtyMask |= 0x4;
                }

                if (frameCount < 20) {

                    for (int j = 0; j < 9; j++) {

                        if (achievedFlags[j]) {
                            bonusActive = true;
                            fightPhase = 3;
                            if (achievedFlags[4]) {
                                bonusTicks = 140;
                            } else if (achievedFlags[5]) {
                                bonusTicks = 70;
                            } else {
                                bonusTicks = 60;
                            }
                            tutorialCount++;
                            if (tutorialCount == 9) {
                                musicOn = false;
                            }
                            frameCount = bonusTicks;
                        }
                    }

                    if ((pressedKeys & ~releasedKeys2 & 0x400000) != 0) {
                        advanceStep();

                        fighters[0].stunTimer = -1;
                        fighters[0].hitCount = -1;

                        currentScreen = null;
                        drawHud();

                        break;
                    } else if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                        quitMatch(true);
                        delay = -1;
                        countdown = -1;

                        break;
                    }
                }
            }

            drawEffects();

            savedFighters[0].update2();
            savedFighters[1].update2();

            if (recenter) {
                recenter = false;
                fighters[0].posX = bgX + 38 + 21;

            }

            drawHud();
            if (gameState == 3 && levelIndex == stageTable[0].length - 1) {
                menuItems[0].drawAt(154, 105, false);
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
                messageText = null;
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

                        if ((fighters[loopIndex].flagsBits & (1 << 16)) != 0) {

                            fighters[loopIndex].setPose(fighters[loopIndex].frames[1]);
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
                    barPainter.setFrame(2);
                    barPainter.setPalette(0);
                    barPainter.drawAt(88, 102, false);

                }
                if (frameCount < 30) {
                    if (frameCount == 29) {
                        playSfx(1, 1, 100, 10);
                    }
                    graphics.setClip(0, 0, 176, 220);

                    barPainter.paletteBase = 0;

                    barPainter.setFrame(2);

                    barPainter.setPalette(1);

                    barPainter.drawAt(88, 102, false);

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

                if (pendingPose != -1) {
                    fighters[0].setPose(fighters[0].frames[1]);
                    fighters[1].setPose(fighters[1].frames[1]);
                    pendingPose = -1;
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

            if (skipEnabled && (pressedKeys & ~releasedKeys2 & 0x40000) != 0) {
                flashColor = -1;
                frameCount = -1;
            }

            if (flashColor == -1 && frameCount < 0) {
                cursor = 1;

                difficulty3 = 0;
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
            checkPause();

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
            elapsedSeconds += maxHealth - timeLeft;
            if (roundWinner == 0) {
                target++;
            }

            if (gameState == 0 || gameState == 2) {

                saveGame(true, ((gameState == 0) ? 2 : 3));
            }

            fighters[0].animPlayer.setFrame(0);
            fighters[1].animPlayer.setFrame(0);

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

                    if (pointerIndex > 0) {
                        screenId = 36;
                        pointerIndex--;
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
                    if (levelIndex == 1 && musicOn) {
                        active = true;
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
                buttons[1].release();
                System.gc();
            }

            break;
        case 36: // Continue?

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            graphics.setColor(0xffffff);
            bulletAnim.paletteBase = actorDirection[0];
            bulletAnim.setFrame(15);
            bulletAnim.setPalette(actorState[0]);
            bulletAnim.drawAt(88, 112, false);

            drawPlayerNames(-1, 77);
            drawText(toText(byteTables[82]), 1, 88, 96, Graphics.HCENTER | Graphics.TOP);
            drawText(String.valueOf(pointerIndex + 1), 1, 88, 96, Graphics.HCENTER | Graphics.TOP);

            drawBytesText(byteTables[81], 1, 88, 116, Graphics.HCENTER | Graphics.TOP);

            drawBytesText(byteTables[149], 1, 78, 144, Graphics.LEFT | Graphics.TOP);
            drawBytesText(byteTables[150], 1, 78, 164, Graphics.LEFT | Graphics.TOP);

            bulletAnim.setFrame(4);
            bulletAnim.drawAt(52, 144 + cursor * 18, false);

            if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                cursor = (cursor == 1) ? 0 : 1;
            }
            if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                cursor = (cursor == 1) ? 0 : 1;
            } else if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0) {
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

            if (!(frameCount >= 0 && ((pressedKeys & ~releasedKeys2 & 0x1030) == 0) || screenId == 56 || screenId == 57)) {

                if ((gameState == 0 && checkScoreRank(ammo[0])) || (gameState == 2 && findRank(target))) {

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
                target = 0;
            }
            break;
        case 38:
        case 41:
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                fighters[1].counters2[loopIndex] = 0;
            }
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                fighters[1].counters[loopIndex] = 0;
            }
            for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                fighters[1].boxes[loopIndex][0] = -10;
                fighters[1].boxes[loopIndex][1] = -10;
            }
            for (loopIndex = 0; loopIndex < 13; loopIndex++) {
                fighters[1].stats[loopIndex] = 0;
            }

            dirtyMask = 0x1ff;
            timeLeft = 30;
            maxHealth = 30;
            bonusTimer = 0;
            bonusCount = 0;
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
            drawEffects();

            if (cursor < 4) {
                if (cursor == 1 && difficulty3 < statLines[0]) {
                    difficulty3++;
                } else if (cursor == 2 && difficulty3 < statLines[1]) {
                    difficulty3 += 2;
                } else if (cursor > 2 && difficulty3 < statLines[cursor - 1]) {
                    difficulty3 += 500;
                } else {
                    cursor++;
                    if (cursor != 5) {
                        difficulty3 = 0;
                    } else {

                        difficulty3 = 40;
                        ammo[0] += statLines[3];
                        dirtyMask = 0x1ff;
                        bonusAdded = true;

                    }
                }
            } else {
                if (difficulty3 - 16 > 0) {
                    difficulty3 -= 16;
                } else {

                    difficulty3 = 0;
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

                    byteIndex = difficulty3;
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

                drawBytesText(byteTables[94 + loopIndex], 0, 152 + difficulty3, 108, Graphics.RIGHT | Graphics.TOP);

                barPainter.setFrame(14);
                barPainter.setPalette(loopIndex);
                barPainter.drawAt(152 + difficulty3 + 5, 108, false);

                if (difficulty3 == 0 && (frameCount < 0 || (pressedKeys & ~releasedKeys2 & 0x9000) != 0)) {

                    if (!bonusAdded) {
                        ammo[0] += statLines[3];
                        bonusAdded = true;
                    }
                    screenId = 34;
                }
            } else {
                if ((pressedKeys & ~releasedKeys2 & 0x9000) != 0) {
                    cursor = 4;
                    difficulty3 = 0;
                    frameCount = -1;
                    dirtyMask = 0x1ff;
                }
            }
            drawHud();
            checkPause();

            break;
        case 42:
            break;
        case 46: // Round bonus tally

            updateCamera();

            if (cursor < 5) {
                deadline = currentTime + 3000L;

                if (difficulty3 + 500 < statLines[cursor - 1]) {
                    difficulty3 += 500;
                } else {
                    cursor++;
                    if (cursor != 5) {
                        difficulty3 = 0;
                    } else {
                        difficulty3 = 40;
                    }
                    if (cursor == 2) {
                        dirtyMask = 0x1ff;

                    } else if (cursor == 4) {
                        dirtyMask = 0x1ff;
                    } else if (cursor == 5) {
                        ammo[0] += statLines[4];
                        dirtyMask = 0x1ff;
                        bonusAdded = true;
                    }
                }
            } else {
                if (difficulty3 - 16 > 0) {
                    difficulty3 -= 16;
                } else {

                    difficulty3 = 0;
                }
            }

            graphics.setClip(0, 0, 176, 220);

            for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                drawBytesText(byteTables[83 + loopIndex], 0, 24, 48 + loopIndex * 22, Graphics.LEFT | Graphics.TOP);
                if (loopIndex == cursor - 1 && cursor < 5) {

                    byteIndex = difficulty3;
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

                drawText(rankText, 0, 152 + difficulty3, 158, Graphics.RIGHT | Graphics.TOP);

                graphics.setClip(0, 0, 176, 220);

                barPainter.paletteBase = 0;
                barPainter.setFrame(14);
                barPainter.setPalette(loopIndex);
                barPainter.drawAt(152 + difficulty3 + 3, 159, false);
                if (difficulty3 == 0 && (currentTime > deadline || (pressedKeys & ~releasedKeys2 & 0x609010) != 0)) {

                    screenId = 34;

                }
                bonusScore = ammo[0];

            } else {

                if ((pressedKeys & ~releasedKeys2 & 0x9000) != 0) {
                    cursor = 5;
                    difficulty3 = 0;
                    frameCount = -1;

                    if (!bonusAdded) {
                        ammo[0] += statLines[4];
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
            difficulty = missCount;
            resetScene();

            screenId = 4;
            cursor = 0;
            break;
        case 65:
        case 51: // Quit confirmation overlay
            if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                dialogSel = (dialogSel + 1) % 2;
            } else if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                dialogSel--;
                if (dialogSel < 0) {
                    dialogSel = 1;
                }
            } else if ((pressedKeys & ~releasedKeys2 & 0x601010) != 0) {
                if (dialogSel == 0 && ((pressedKeys & ~releasedKeys2 & 0x200000) == 0)) {
                    if (screenId == 51) {
                        screenId = -1;
                    } else {
                        direction = -1;
                        screenId = 48;
                    }

                    currentScreen = null;
                    playSfx(1, 1, 100, 10);

                } else if (dialogSel == 1 || (pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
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
                    drawTitleMenu();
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
            calcPlayTime();

            statsLine1 = toText(byteTables[107]) + padTwo(hours) + toText(byteTables[106]) + padTwo(minutes) + toText(byteTables[106]) + padTwo(ranking);

            statsLine2 = toText(byteTables[108]) + target;

            String stringData = toText(byteTables[109]) + padNumber(scores[0]);

            if (gameState == 0 && ammo[0] > scores[0]) {
                newRecord = true;
                stringData = toText(byteTables[109]) + padNumber(ammo[0]);

            } else if (gameState == 2 && target > initialChars[0]) {
                newRecord = true;

                stringData = toText(byteTables[109]) + target + " " + toText(byteTables[target > 1 ? 193 : 194]);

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

            graphics.drawImage(backgroundImage, bgX, bgY, 20);

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 184, 176, 20);
            int xPos = 88 - measureText(enteredName, 1) / 2;

            // Centre of the character under the cursor
            int xPos2 = xPos + (measureText(enteredName.substring(0, nameCursor), 1) + measureText(enteredName.substring(nameCursor, nameCursor + 1), 1) / 2);

            menuItems[9].drawAt(xPos2, 161, false);
            menuItems[10].drawAt(xPos2, 168, false);

            drawBytesText(byteTables[100], 0, 88, 1, Graphics.HCENTER | Graphics.TOP);
            barPainter.setLayer(0);
            barPainter.setFrame(5);
            barPainter.setPalette(actorState[0]);

            barPainter.drawAt(176 - barPainter.width / 2, 21, false);
            drawText(statsLine1, 1, 88, 48, Graphics.HCENTER | Graphics.TOP);
            drawText(statsLine2, 1, 88, 68, Graphics.HCENTER | Graphics.TOP);

            if (gameState == 0) {
                stringData = toText(byteTables[109]) + " " + ammo[0];
                drawText(stringData, 1, 88, 88, Graphics.HCENTER | Graphics.TOP);

            }
            if (newRecord) {
                drawBytesText(byteTables[110], 1, 88, 108, Graphics.HCENTER | Graphics.TOP);
            }

            drawBytesText(byteTables[111], 1, 88, 128, Graphics.HCENTER | Graphics.TOP);

            drawText(enteredName, 1, 88, 155, Graphics.HCENTER | Graphics.TOP);

            drawPlayerNames(101, 76);

            if ((pressedKeys & ~releasedKeys2 & 0x2008) != 0) {
                nameCursor = (nameCursor + 1) % 5;
            } else if ((pressedKeys & ~releasedKeys2 & 0x804) != 0) {
                nameCursor += -1;
                if (nameCursor < 0) {
                    nameCursor = 4;
                }
            } else if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                charBuffer[0] = enteredName.charAt(nameCursor);

                charBuffer[0] += -1;

                if (charBuffer[0] < 'A') {
                    charBuffer[0] = '_';
                }

                if (charBuffer[0] + 1 == '_') {
                    charBuffer[0] = 'Z';
                }
                enteredName = enteredName.substring(0, nameCursor) + new String(charBuffer) + enteredName.substring(nameCursor + 1, enteredName.length());
            } else if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {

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
            if ((pressedKeys & ~releasedKeys2 & 0x400000) != 0) {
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

                        scores[insertRank] = ammo[0];

                        if (scores[insertRank] > 999999) {
                            scores[insertRank] = 999999;
                        }
                        characterIds[insertRank] = (byte) actorState[0];
                        listMode = 0;
                    } else {
                        for (int slot = 9; slot > insertRank; slot--) {
                            highNames[slot] = highNames[slot - 1];
                            initialChars[slot] = initialChars[slot - 1];
                            highCharacterIds[slot] = highCharacterIds[slot - 1];
                        }
                        highNames[insertRank] = enteredName;
                        initialChars[insertRank] = (char) target;

                        if (initialChars[insertRank] > '\u00ff') {
                            initialChars[insertRank] = '\u00ff';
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

            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                if (ready) {
                    headerText = toText(byteTables[1 + gameState]).toUpperCase();
                    screenId = 7;
                } else {
                    screenId = 5;
                }

                ready = false;
                target = 0;
            }

            break;
        case 54:
        case 55:
            graphics.setClip(0, 0, 176, 220);
            drawDialog();
            bulletAnim.setFrame(13);
            bulletAnim.setPalette(actorState[0]);
            bulletAnim.paletteBase = actorDirection[0];

            if (screenId == 54) {
                bulletAnim.drawAt(51, -16, false);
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
                if ((pressedKeys & ~releasedKeys2 & 0x8002) != 0) {
                    dialogSel = (dialogSel + 1) % 2;
                } else if ((pressedKeys & ~releasedKeys2 & 0x201) != 0) {
                    dialogSel--;

                    if (dialogSel < 0) {
                        dialogSel = 1;
                    }
                } else if ((pressedKeys & ~releasedKeys2 & 0x60101c) != 0) {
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
                        resetMatch();
                        cursor = 1;

                        if (musicOn) {
                            active = true;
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
                bulletAnim.drawAt(51, 12, false);

                copyToBuffer(byteTables[156], 1, 171, 220);
                drawStyledText(copyBuffer, copyLength, 1, 88, 92, Graphics.HCENTER | Graphics.TOP);

                if ((pressedKeys & ~releasedKeys2 & 0x60101c) != 0) {

                    direction = handleDirectionInput();
                    frameCount = -1;
                    screenId = 37;

                }
            }

            drawPlayerNames(-1, 76);

            break;
        case 56:
        case 57:
        case 58:

            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            graphics.setClip(0, 20, 176, 164);

            drawDialog();

            bulletAnim.setFrame(15);
            if (screenId == 56) {
                bulletAnim.setPalette(3);
            } else {
                bulletAnim.drawAt(88, 114, false);
            }

            copyToBuffer(byteTables[184], 1, 171, 220);
            drawStyledText(copyBuffer, copyLength, 1, 88, 102, Graphics.HCENTER | Graphics.TOP);

            drawPlayerNames(-1, 76);

            if ((pressedKeys & ~releasedKeys2 & 0x60101c) != 0) {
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
                    bulletAnim.setFrame(4);

                    bulletAnim.setPalette((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.mirrored = true;
                    bulletAnim.drawAt((176 - textWidth - 50) / 2, 102 + j * 20 - 10 - 6, false);

                    bulletAnim.mirrored = false;
                    bulletAnim.setPalette((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.drawAt((176 + textWidth + 50) / 2, 102 + j * 20 - 10 - 6, false);
                }
                drawBytesText(byteTables[textIndex], 1, 88, 102 + j * 20 - 10, Graphics.HCENTER | Graphics.VCENTER);
            }

            drawPlayerNames(20, 77);
            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                screenId = 5;
                playSfx(1, 1, 100, 10);
            } else if ((pressedKeys & ~releasedKeys2 & 0x8203) != 0) {
                menuCursor = (menuCursor + 1) % 2;

            } else if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0) {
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

            drawPlayerNames(73, 72);

            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                screenId = 59;
            } else if ((pressedKeys & ~releasedKeys2 & 0x400000) != 0) {

                target = 0;
                ammo[0] = ammo[1] = 0;
                saveGame(false, (gameState == 0) ? 2 : 3);
                headerText = toText(byteTables[1 + gameState]).toUpperCase();
                screenId = 7;

                playSfx(1, 1, 100, 10);
            }
            break;
        case 66: // Title screen

            graphics.drawImage(images[9], (176 - images[9].getWidth()) / 2, 0, 20);
            deadline += 1L;
            if (deadline % 6L != 0L) {
                drawBytesText(byteTables[202], 1, 88, 163, Graphics.HCENTER | Graphics.TOP);
            }

            if ((pressedKeys & ~releasedKeys2) != 0) {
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
            otherStart = System.currentTimeMillis();
            if (fadeIn) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                try {
                    roadImage = Image.createImage("/monternet.png");

                    graphics.drawImage(roadImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception e) {
                }
                fadeIn = false;

                roadImage = null;
            } else {
                gcPause();
            }
            if (waitDoneA) {
                fadeIn = true;

                screenId = 68;
            }
            break;
        case 68:

            roadImage = null;

            challengeStart = System.currentTimeMillis();
            if (fadeIn) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 220);
                try {
                    carImage = Image.createImage("/splogo.png");

                    graphics.drawImage(carImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception e) {
                }
                fadeIn = false;
                carImage = null;
            } else {
                gcPause();
            }
            if (waitDoneB) {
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
                    bulletAnim.setFrame(4);
                    bulletAnim.setPalette((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.mirrored = true;
                    bulletAnim.drawAt((176 - textWidth - 50) / 2, 50 + i * 20 + 3, false);
                    bulletAnim.mirrored = false;
                    bulletAnim.setPalette((animTick % 5 < 2) ? 0 : 1);
                    bulletAnim.drawAt((176 + textWidth + 54) / 2, 50 + i * 20 + 3, false);
                    bulletAnim.mirrored = true;
                }
            }

            drawPlayerNames(101, 187);
            if ((pressedKeys & ~releasedKeys2 & 0xa00a) != 0) {
                menuIndex = (menuIndex + 1) % 4;
            } else if ((pressedKeys & ~releasedKeys2 & 0xa05) != 0) {
                menuIndex = ((menuIndex - 1) + 4) % 4;
            } else if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0) {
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
                        active = true;
                        levelIndex = -1;
                        bossFight = true;
                        flagB = true;
                        endStep = 9;
                        actorState[0] = 0;
                        actorDirection[0] = 0;
                        ammo[0] = 0;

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
            } else if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {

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
                    drawTitleMenu();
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
            drawPlayerNames(101, -1);
            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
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

            drawPlayerNames(101, -1);
            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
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
            drawPlayerNames(101, -1);
            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                screenId = 69;
            }
            break;
        case 73:
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            if (counter2 == 2) {
                drawBytesText(byteTables[211], 0, 88, 18, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawBytesText(byteTables[210], 0, 88, 18, Graphics.HCENTER | Graphics.TOP);
            }

            drawBytesText(byteTables[212 + counter2], 0, 8, 38, Graphics.LEFT | Graphics.TOP);
            drawPlayerNames(101, (counter2 < 2) ? 76 : -1);
            if ((pressedKeys & ~releasedKeys2 & 0x401010) != 0 && counter2 < 2) {
                counter2 = (counter2 + 1) % 3;
            }

            if ((pressedKeys & ~releasedKeys2 & 0x200000) != 0) {
                screenId = 69;
                counter2 = 0;
            }
            break;
        default:
            break;
        }
    }

}
