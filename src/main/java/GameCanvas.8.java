/*
 * Runs a scripted two-stage fight sequence and a ten-row high-score table on a fixed 176 by 220
 * screen, keeping nearly all state in static fields that the methods share. advanceStep moves
 * fightKind forward and sets energies and start positions for each step. registerHit and
 * updateStep set at most one of nine achievedFlags for the current step, and resetState ends the
 * sequence or steps it back. loadTables must run once before findScoreRank or findRank, because it
 * parses byteTables into the parallel arrays those searches read.
 */
import com.alcatelonetouchx.CanvasPlus;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends CanvasPlus implements Runnable
{

    public static InputStream resourceStream;
    /**
     * Indexed byte tables; loadTables reads entries 113 to 142 as the names, six-digit scores and
     * character ids of the ten table rows.
     */
    public static byte byteTables[][];
    public static byte dataTables[][];
    public static Image[] images = null;
    public static Graphics graphics = null;
    public long lastFrameTime = 0L;
    public static int frameCount = 0;
    public static int actionCount = 0;
    public static int flashTimer = -1;
    /**
     * advanceStep sets all nine low bits (511), and registerHit can OR in the value 4.
     */
    public static int dirtyMask = 0;
    public static int messageSide = 0;
    public static AnimPlayer bulletAnim = new AnimPlayer();
    public static Fighter[] fighters = new Fighter[2];
    public int pointerIndex;
    public static int actorState[] = new int[2];
    public int actorDirection[] = new int[2];
    public static int ammo[] = new int[2];
    public static int gameState = 0;
    public int cursor = 0;
    public static int difficulty2 = 3;
    public static boolean redrawNeeded = false;
    public static int delay = -1;
    public static byte pendingScreen;
    public static boolean active = false;
    /**
     * Current step of the sequence; -1 before the first advanceStep, which raises it to 0.
     */
    public static int fightKind = -1;
    /**
     * When fightKind reaches this value, advanceStep calls resetState(true); it drops to 4 when
     * the second phase starts.
     */
    public static int endStep = 5;
    public static boolean bossFight = false;
    public static boolean secondPhase = false;
    /**
     * One flag per step: indices 0-4 for the five boss steps and 5-8 for the four second-phase
     * steps.
     */
    public static boolean achievedFlags[] = new boolean[9];
    public static boolean pressed = false;
    public static int baseMode = 0;
    public static int blinkCounter = 0;
    public static boolean recentreFlag = false;
    public static int bonus = 0;
    public static int cachedHealth = 0;
    public static boolean needsReload = false;
    public static String names[] = new String[10];
    public static int scores[] = new int[10];
    public static byte characterIds[] = new byte[10];
    public static String highNames[] = new String[10];
    /**
     * Holds small numbers rather than letters: loadTables fills 10 down to 1, and findRank
     * compares against them numerically.
     */
    public static char initialChars[] = new char[10];
    public static byte levelsCleared[] = new byte[10];
    public static int elapsedSeconds = 0;
    public static int hours = 0;
    public static int minutes = 0;
    public static int ranking = 0;
    public static int insertRank = 0;
    public static int bgX;
    public static boolean stateFlag;
    /**
     * Loop counters shared by loadTables, findRank and findScoreRank, so these calls must not
     * interleave.
     */
    public int loopIndex;
    public int byteIndex;
    public static byte screenId;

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
                active = false;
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
                fightKind = 0;
            }
        } else
        {
            delay = -1;
            active = false;
            pressed = false;
            if(bossFight)
            {
                bossFight = false;
                // fightKind is set to -1 so that the next advanceStep starts this phase at step 0.
                secondPhase = true;
                fightKind = -1;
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
        // Only a forced reset restores difficulty2 from baseMode.
        if(flag)
            difficulty2 = baseMode;
    }

    public final void advanceStep()
    {
        fightKind++;
        // In the second phase, step 2 is skipped when actorState[1] is 2, and bonus is credited
        // instead; for example fightKind goes from 1 to 2 and then to 3.
        if(secondPhase && fightKind == 2 && actorState[1] == 2)
        {
            bonus++;
            fightKind++;
        }
        frameCount = 20;
        dirtyMask = 511;
        // Boss steps set fighter 0's energy: 0 for steps 0 and 1, then 25, 50 and 100 for steps 2,
        // 3 and 4.
        if(bossFight)
        {
            if(fightKind < 2)
            {
                fighters[0].energy = 0;
                fighters[1].energy = 0;
            } else
            if(fightKind == 2)
                fighters[0].energy = 25;
            else
            if(fightKind == 3)
                fighters[0].energy = 50;
            else
            if(fightKind == 4)
                fighters[0].energy = 100;
            // Past step 4 in the second phase, fighter 1 is switched off and a four-step run
            // restarts at step 0.
            if(fightKind > 4 && secondPhase)
            {
                bossFight = false;
                fightKind = 0;
                fighters[1].setMode(3);
                fighters[1].enabled = false;
                endStep = 4;
            }
        } else
        if(secondPhase)
        {
            // Fighter 1 is enabled only in steps 1 and 2, and it has full energy from step 1 on.
            fighters[1].setMode(3);
            if(fightKind == 1 || fightKind == 2)
                fighters[1].enabled = true;
            else
                fighters[1].enabled = false;
            if(fightKind > 0)
                fighters[1].energy = 100;
        }
        // Start positions are bgX+59 and bgX+126; in second-phase step 2 each moves 29 outward, to
        // bgX+30 and bgX+155.
        fighters[0].posX = bgX + 38 + 21;
        fighters[1].posX = (bgX + 138) - 12;
        if(secondPhase && fightKind == 2)
        {
            fighters[0].posX -= 29;
            fighters[1].posX += 29;
            recentreFlag = false;
        }
        // Reaching endStep ends the run with a forced reset; with endStep 4 this happens after
        // steps 0 to 3.
        if(fightKind == endStep)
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
     * All goals are cleared first, so at most one flag stays set. Only the low three bits of k are
     * tested, and nothing happens while active is false.
     */
    public static final void registerHit(int k, int i, int j, boolean flag, Fighter fighter)
    {
        if(!active)
            return;
        int l = k & 7;
        clearHits();
        if(bossFight)
        {
            // Boss goals count only when j is 0 and delay is -1.
            if(j != 0 || delay != -1)
                return;
            if(l == 1 && fightKind == 0 && fighters[0].currentAnim == fighters[0].anims[19])
            {
                achievedFlags[0] = true;
                return;
            }
            if(l == 2 && fightKind == 1 && fighters[0].currentAnim == fighters[0].anims[20])
            {
                achievedFlags[1] = true;
                return;
            }
            if(fightKind == 2 && fighters[0].motion[1] == 0x20000)
            {
                achievedFlags[2] = true;
                return;
            }
            // Step 3 needs hit type 4; any other type sets fighter 0 back to 50 energy.
            if(fightKind == 3)
            {
                if(l == 4)
                    achievedFlags[3] = true;
                else
                    fighters[0].energy = 50;
                return;
            }
            // Step 4 needs flag to be true; otherwise fighter 0 returns to 100 energy and the
            // value 4 is added to dirtyMask.
            if(fightKind == 4)
            {
                if(flag)
                {
                    achievedFlags[4] = true;
                    return;
                }
                fighters[0].energy = 100;
                dirtyMask |= 4;
                return;
            }
        } else
        if(secondPhase)
        {
            if(j == 1 && fightKind == 0)
            {
                achievedFlags[5] = true;
                return;
            }
            if(fighter == fighters[0] && fightKind == 1)
            {
                achievedFlags[6] = true;
                return;
            }
            if(fighter == fighters[0] && fightKind == 2)
            {
                achievedFlags[7] = true;
                return;
            }
            // This second-phase goal is met once fighter 1 is at 50 energy or below.
            if(fighters[1].energy <= 50 && fightKind == 3)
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
            if(fightKind == 1)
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
                fighters[1].posX = (bgX + 138) - 12;
                recentreFlag = true;
            } else
            if(fightKind == 3)
                registerHit(0, fighters[1].energy, 0, false, null);
    }

    /**
     * For each side whose byteTables index is not -1, it draws animation 1 at (88, 220), unflipped
     * for i and flipped for j, and then passes that table to a with the side's coordinates.
     */
    public final void drawPlayerNames(int i, int j)
    {
        graphics.setClip(0, 0, 176, 220);
        bulletAnim.setAnimation(1);
        if(i != -1)
        {
            bulletAnim.flipped = false;
            bulletAnim.draw(88, 220, false);
            bulletAnim.flipped = true;
            a(byteTables[i], 1, 178, 20);
        }
        if(j != -1)
        {
            bulletAnim.flipped = true;
            bulletAnim.draw(88, 220, false);
            a(byteTables[j], 175, 178, 24);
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
        bulletAnim.flipped = true;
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
    public final String padNumber(int i)
    {
        if(i < 10)
            return (new StringBuffer()).append("00000").append(i).toString();
        if(i < 100)
            return (new StringBuffer()).append("0000").append(i).toString();
        if(i < 1000)
            return (new StringBuffer()).append("000").append(i).toString();
        if(i < 10000)
            return (new StringBuffer()).append("00").append(i).toString();
        if(i < 100000)
            return (new StringBuffer()).append("0").append(i).toString();
        else
            return (new StringBuffer()).append("").append(i).toString();
    }

    public static byte digits[];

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
            names[loopIndex] = a(byteTables[113 + loopIndex]);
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
            levelsCleared[loopIndex] = characterIds[loopIndex];
            // The default values 10, 9 and so on down to 1 keep the list descending, as findRank
            // expects.
            initialChars[loopIndex] = (char)(10 - loopIndex);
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
    public final String padTwo(int i)
    {
        return (new StringBuffer()).append(i >= 10 ? "" : "0").append(i).toString();
    }

    /**
     * Finds where i fits in the descending initialChars list and stores the slot in insertRank.
     * Zero never ranks. A larger value takes the first lower slot, and a tie takes the tied slot
     * unless that is the last one. With 10 down to 1, i = 7 gives slot 3 and i = 11 gives slot 0.
     */
    public final boolean findRank(int i)
    {
        insertRank = 0;
        if(i == 0)
            return false;
        loopIndex = 0;
        while(loopIndex < 10)
        {
            if(i > initialChars[loopIndex])
            {
                insertRank = loopIndex;
                return true;
            }
            if(i == initialChars[loopIndex] && loopIndex < 9)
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
     * Same search against scores; for example, if the first scores are 5000, 3000 and 1000, then i
     * = 4000 gives insertRank 1.
     */
    public final boolean findScoreRank(int i)
    {
        insertRank = 0;
        if(i == 0)
            return false;
        loopIndex = 0;
        while(loopIndex < 10)
        {
            if(i > scores[loopIndex])
            {
                insertRank = loopIndex;
                return true;
            }
            if(i == scores[loopIndex] && loopIndex < 9)
            {
                insertRank = loopIndex++;
                return true;
            }
            loopIndex++;
        }
        return false;
    }

	public static byte direction;
}
