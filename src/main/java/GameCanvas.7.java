/*
 * Drives the game on its own thread and persists its data. run() loads assets, then repaints and
 * paces frames until screenId becomes -1, after which it frees images and ends the MIDlet. paint()
 * hands each frame to update(), but skips frames during start-up or while a transition is pending.
 * showNotify and hideNotify reset timers and input and toggle that transition flag. Record 1 of
 * the "ROK" record store holds settings and the ten-entry score table; later records hold game
 * snapshots. Each save method and its load method must keep the same byte layout, field for field.
 */
import com.alcatelonetouchx.CanvasPlus;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Screen transitions and pause handling, the run loop, the record store save and load
// of the score tables and game state, and some drawing helpers.
public final class GameCanvas extends CanvasPlus implements Runnable
{

	/**
	 * Set by loadGame to the empty flag of the last record it read, or false when nothing could be
	 * read.
	 */
	public static boolean loaded = false;
	public static boolean state = false;

	public static InputStream resourceStream;

	public static byte[][] byteTables;
	public static byte[][] animData;

	public static int tableCount;
	public static int counter = 0;

	public static boolean forcePause = false;

	public static Image backgroundImage = null;
	public static Image[] images = null;
	public static int[][] slotGrid = null;
	public static Graphics graphics = null;

	public long lastFrameTime = 0;
	public static long currentTime = 0;

	public static int frameCount = 0;

	public static int level = 0;
	public static boolean paused = false;

	public long lastHoldStamp = 0;

	public static Object currentScreen = null;

	public static boolean blinkToggle = true;

	public static boolean repaintNeeded = true;

	public static int loadCount;

	public static int dirtyMask = 0;

	public static String statusText = null;

	public static int bonusScore = 0;

	public static AnimLoader defaultSlot = new AnimLoader();
	public static AnimLoader bossAnim = new AnimLoader();

	/**
	 * loadGame and saveGame read and write progress and health on these entries, so both slots
	 * must be filled before either runs.
	 */
	public static Fighter[] fighters = new Fighter[2];
	/**
	 * checkPauseRequest and resumeFromPause reset both entries.
	 */
	public static Fighter[] savedFighters = new Fighter[2];

	public int pointerIndex;

	/**
	 * Saved in game snapshots; after a full load, actorState[1] == 6 picks the screen to resume
	 * on.
	 */
	public static int[] actorState = new int[2];
	public int[] actorDirection = new int[2];

	public static int[] ammo = new int[2];

	public static boolean overlayShown = false;

	public byte[] lives = new byte[2];
	public static boolean secondaryReady = false;

	public int[] slotOwners = new int[4];

	public static int gameState = 0;

	public int difficulty3 = -1;

	public static int levelIndex = 0;
	public int energy = 100;

	public int comboCount = 0;

	public static int difficulty = 0;
	public static int difficulty2 = 3;
	public static int gameSpeed = 1;

	public static boolean redrawNeeded = false;
	public static boolean hasItem3 = false;

	public int continueCount = 0;

	public static int timeLeft = 0;
	public byte flags = 3;
	public static int idleTimer = 0;
	public static int transitionFlag = 0;

	public static byte inputMode = 1;

	/**
	 * resumeFromPause consults this only when the current screen is one of 51, 65 or 69 to 73.
	 */
	public static byte pendingScreen;

	public static boolean active = false;

	public static boolean musicOn = true;
	/**
	 * The score table is ten parallel arrays indexed by rank. saveScores writes them in order, and
	 * loadScores rebuilds them in the same order.
	 */
	public static String[] names = new String[10];
	public static int[] scores = new int[10];
	public static byte[] characterIds = new byte[10];

	public static String[] highNames = new String[10];
	public static char[] initialChars = new char[10];
	public static byte[] levelsCleared = new byte[10];

	public static int entryCount = 0;
	public static int elapsedSeconds = 0;
	public static int target = 0;
	public static boolean hasSaveData = false;

	/**
	 * Indexed as [difficulty][levelIndex] at the end of loadGame, so both values must be in range
	 * after a load.
	 */
	public static int[][] stageBonus;

	public static long lastTickTime;

	public static int pressedKeys;
	public static int releasedKeys2;

	public static boolean dirty;

	public static int sceneY;

	public static boolean confirmShown;

	/**
	 * paint returns at once until run has finished initAssets.
	 */
	private boolean initializing = true;

	/**
	 * Cursors shared by the save and load loops. Because they are fields and not locals, a save
	 * and a load must never interleave.
	 */
	public int loopIndex;
	public int byteIndex;

	/**
	 * -1 ends the loop in run.
	 */
	public static byte screenId;

	public static boolean transitioning;

	/**
	 * Created only in run, so randomBetween works only after run has started.
	 */
	public static Random random;

	public static int randomValue;

	public static long frameStartTime;

	public static long challengeStart;

	public static long otherStart;

	public static boolean waitDoneA;

	public static boolean waitDoneB;

	/**
	 * saveGame writes into the existing array without allocating it. loadGame replaces it with the
	 * record it reads, so its length follows the last loaded record.
	 */
	public static byte[] saveBuffer;

	public static boolean hardMode;

	/**
	 * Needs at least 202 bytes: 12 header bytes plus 10 entries of 19 bytes each.
	 */
	public static byte[] saveRecord;
	/**
	 * loadScores writes six digits and five name bytes into these by index, so they must already
	 * hold at least 6 and 5 bytes.
	 */
	public static byte[] digits;
	public static byte[] tagBytes;

	public static Object savedScreenObj;

	public boolean facingLeft;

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

			// Screen 67 blocks the loop until 2500 ms after otherStart. waitDoneA is set once
			// challengeStart is also 2500 ms old.
			if (screenId == 67)
			{
				while (System.currentTimeMillis() - otherStart < 2500L)
				{
					Thread.yield();
					if (System.currentTimeMillis() - challengeStart >= 2500L)
					{
						waitDoneA = true;
					}
				}
			}

			// Screen 68 blocks the loop until 2500 ms after challengeStart.
			if (screenId == 68)
			{
				while (System.currentTimeMillis() - challengeStart < 2500L)
				{
					Thread.yield();
					if (System.currentTimeMillis() - challengeStart >= 2500L)
					{
						waitDoneB = true;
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
		lastTickTime = now;
		currentTime = now;
		frameStartTime = now;

		resetInputState();
		level = 1;
		dirtyMask = 511;

		// These screens set forcePause, so the next checkPauseRequest opens the pause screen.
		if (screenId == 19 || screenId == 31 || screenId == 30 || screenId == 39 || screenId == 40 || screenId == 42 || screenId == 43 || screenId == 33 || screenId == 46)
		{
			this.forcePause = true;
			idleTimer = 0;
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
			transitionFlag = 1;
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
	 * bytes, elapsedSeconds as four big-endian bytes, and target. Store 2 then adds ammo,
	 * continues, lives and progress; any other store adds health and difficulty. Each value is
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
			saveBuffer[loopIndex++] = (byte) pointerIndex;
			saveBuffer[loopIndex++] = (byte) difficulty2;
			saveBuffer[loopIndex++] = (byte) gameSpeed;
			saveBuffer[loopIndex++] = hasItem3 ? (byte) 1 : (byte) 0;
			saveBuffer[loopIndex++] = redrawNeeded ? (byte) 1 : (byte) 0;
			saveBuffer[loopIndex++] = musicOn ? (byte) 1 : (byte) 0;

			// Big-endian split; for example, 70000 is stored as 0, 1, 17, 112.
			saveBuffer[loopIndex++] = (byte) ((elapsedSeconds & 0xff000000) >> 24);
			saveBuffer[loopIndex++] = (byte) ((elapsedSeconds & 0x00ff0000) >> 16);
			saveBuffer[loopIndex++] = (byte) ((elapsedSeconds & 0x0000ff00) >> 8);
			saveBuffer[loopIndex++] = (byte) (elapsedSeconds & 0x000000ff);

			saveBuffer[loopIndex++] = (byte) target;

			if (storeIndex == 2)
			{
				saveBuffer[loopIndex++] = (byte) ((ammo[0] >> 24) & 0xff);
				saveBuffer[loopIndex++] = (byte) ((ammo[0] >> 16) & 0xff);
				saveBuffer[loopIndex++] = (byte) ((ammo[0] >> 8) & 0xff);
				saveBuffer[loopIndex++] = (byte) (ammo[0] & 0xff);

				saveBuffer[loopIndex++] = (byte) continueCount;
				saveBuffer[loopIndex++] = this.lives[0];
				saveBuffer[loopIndex++] = this.lives[1];

				saveBuffer[loopIndex++] = (byte) fighters[0].progress;
				saveBuffer[loopIndex++] = (byte) fighters[1].progress;
			}
			else
			{
				saveBuffer[loopIndex++] = (byte) fighters[0].health;
				saveBuffer[loopIndex++] = (byte) difficulty;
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
					pointerIndex = saveBuffer[loopIndex++];
					difficulty2 = saveBuffer[loopIndex++];
					gameSpeed = saveBuffer[loopIndex++];
					hasItem3 = saveBuffer[loopIndex++] == 1;
					redrawNeeded = saveBuffer[loopIndex++] == 1;
					// One byte sets both active and musicOn.
					active = musicOn = saveBuffer[loopIndex++] == 1;

					// Recompute elapsed seconds from bytes
					elapsedSeconds = 0;
					elapsedSeconds |= (saveBuffer[loopIndex++] & 0xff) << 24;
					elapsedSeconds |= (saveBuffer[loopIndex++] & 0xff) << 16;
					elapsedSeconds |= (saveBuffer[loopIndex++] & 0xff) << 8;
					elapsedSeconds |= (saveBuffer[loopIndex++] & 0xff);

					target = saveBuffer[loopIndex++];

					// -----------------------------
					// Store-specific continuation
					// -----------------------------
					if (storeIndex == 2)
					{
						// The top byte is masked with 0x7f, so the loaded ammo is never negative.
						ammo[0] = ((saveBuffer[loopIndex++] & 0x7f) << 24) | ((saveBuffer[loopIndex++] & 0xff) << 16)
								| ((saveBuffer[loopIndex++] & 0xff) << 8) | (saveBuffer[loopIndex++] & 0xff);

						continueCount = saveBuffer[loopIndex++];
						this.lives[0] = saveBuffer[loopIndex++];
						this.lives[1] = saveBuffer[loopIndex++];
						fighters[0].progress = saveBuffer[loopIndex++];
						fighters[1].progress = saveBuffer[loopIndex++];

						// In store 2, active is cleared whenever a continue was used or levelIndex
						// is 2 or more.
						if (continueCount > 0 || levelIndex >= 2)
						{
							active = false;
						}
					}
					else
					{
						fighters[0].health = saveBuffer[loopIndex++];
						energy = fighters[0].health;
						difficulty = saveBuffer[loopIndex++];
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

					comboCount = 0;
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
						secondaryReady = true;
						screenId = 11;
						active = false;
					}
					else
					{
						screenId = 19;
					}
				}
			}

			loadStore.closeRecordStore();

			// Runs after every successful open, even when wholeState is false, using whatever
			// difficulty and levelIndex hold at that point.
			fighters[1].bonus = stageBonus[difficulty][levelIndex];
		}
		catch (Exception e)
		{
		}

		loaded = flag;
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
			saveRecord[pos++] = (byte) difficulty;
			saveRecord[pos++] = (byte) difficulty2;
			saveRecord[pos++] = (byte) gameSpeed;
			saveRecord[pos++] = hasItem3 ? (byte) 1 : (byte) 0;
			saveRecord[pos++] = redrawNeeded ? (byte) 1 : (byte) 0;
			saveRecord[pos++] = musicOn ? (byte) 1 : (byte) 0;
			saveRecord[pos++] = flags;

			saveRecord[pos++] = (byte) ((bonusScore >> 24) & 0xff);
			saveRecord[pos++] = (byte) ((bonusScore >> 16) & 0xff);
			saveRecord[pos++] = (byte) ((bonusScore >> 8) & 0xff);
			saveRecord[pos++] = (byte) (bonusScore & 0xff);

			// Once true, hardMode stays true; otherwise it turns on when difficulty3 is 2 or more.
			hardMode = hardMode ? true : difficulty3 >= 2 ? true : false;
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
				saveRecord[pos++] = (byte) initialChars[this.loopIndex];

				tagBytes = highNames[this.loopIndex].getBytes();

				for (this.byteIndex = 0; this.byteIndex < 5; ++this.byteIndex)
				{
					saveRecord[pos++] = (byte) tagBytes[this.byteIndex];
				}

				saveRecord[pos++] = (byte) levelsCleared[this.loopIndex];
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
				return;
			}
			else
			{
				hasSaveData = false;
				byte[] record = store.getRecord(1);
				store.closeRecordStore();
				difficulty = record[pos++];
				difficulty2 = record[pos++];
				gameSpeed = record[pos++];
				hasItem3 = record[pos++] == 1;
				redrawNeeded = record[pos++] == 1;
				musicOn = record[pos++] == 1;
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
					initialChars[this.loopIndex] = (char) record[pos++];
					highNames[this.loopIndex] = "";

					for (this.byteIndex = 0; this.byteIndex < 5; ++this.byteIndex)
					{
						tagBytes[this.byteIndex] = record[pos++];
					}

					highNames[this.loopIndex] += this.toText(tagBytes);
					levelsCleared[this.loopIndex] = (byte) record[pos++];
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
	 * On screens 30, 39 and 42, names are redrawn only every third frame, and the whole screen is
	 * marked dirty afterward.
	 */
	public final void refreshPlayerNames()
	{
		if ((screenId == 30 || screenId == 39 || screenId == 42))
		{
			if (frameCount % 3 == 0)
			{
				this.drawPlayerNames(-1, 75);
				dirtyMask = 511;
			}
		}
	}

	/**
	 * Pauses when key bit 4194304 is set in pressedKeys and clear in releasedKeys2, when
	 * forcePause is set, or when gameState 5 shows its confirm. The previous screen id is kept in
	 * inputMode and the previous screen object in savedScreenObj. This canvas becomes current, on
	 * screen 3 in gameState 5 or screen 2 otherwise.
	 */
	public final void checkPauseRequest()
	{
		if ((pressedKeys & ~releasedKeys2 & 4194304) != 0 || forcePause || gameState == 5 && confirmShown)
		{
			inputMode = screenId;
			savedScreenObj = currentScreen;
			currentScreen = this;
			if (gameState == 5)
			{
				screenId = (byte) 3;
				level = 3;
			}
			else
			{
				screenId = (byte) 2;
				level = 3;
			}
			updateCamera();
			savedFighters[0].reset();
			savedFighters[1].reset();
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
				fighters[0].reset();
			}
		}
		else
		{
			savedFighters[0].reset();
			savedFighters[1].reset();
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
}
