/*
 * Plays the help-menu tutorial from the main menu through both parts with key presses on a Phone,
 * checking after each goal that the tutorial step moves on. The shared field part1 must be flipped
 * between the parts, because meet compares it with the bossFight flag each loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The tutorial demo from the help menu: every goal of both parts is met with the keys. */
public class TutorialTest {

    Phone p;

    private int step() throws Exception {
        return p.getInt("tutorialStep");
    }

    /** Does a goal's keys until the tutorial moves past step `from`. */
    private void meet(int from, int closeTo, int... keys) throws Exception {
        // A 20-second deadline makes a goal that never completes end in the failing assert instead
        // of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (step() == from && p.get("bossFight").equals(Boolean.valueOf(part1)) && System.currentTimeMillis() < end) {
            // No keys are pressed while frameCount is 20 or more or a bonus is active; the loop
            // only waits.
            if (p.getInt("frameCount") >= 20 || p.get("bonusActive").equals(Boolean.TRUE)) {
                Thread.sleep(50);
                continue;
            }
            if (closeTo > 0) {
                p.walkTo(closeTo);
            }
            for (int key : keys) {
                p.press(key);
                Thread.sleep(150);
            }
            Thread.sleep(900);
        }
        // The last goal of a part passes by bossFight changing, not by the step moving.
        assertTrue("goal " + from + " of part " + (part1 ? 1 : 2), step() != from || !p.get("bossFight").equals(Boolean.valueOf(part1)));
    }

    boolean part1 = true;

    @Test
    public void eachGoalOfBothPartsCanBeMet() throws Exception {
        p = Phone.toMainMenu();
        p.pressAll(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitScreen(69, 3000);
        p.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitScreen(47, 60000);
        assertEquals(6, p.getInt("gameState"));
        assertEquals(0, step());
        meet(0, 30, '5');
        meet(1, 30, '1');
        meet(2, 0, '0', '5');
        meet(3, 0, '0', '1');
        meet(4, 0, '0', '3');
        assertFalse((Boolean) p.get("bossFight"));
        assertTrue((Boolean) p.get("secondPhase"));
        // Must precede the part-two meet calls.
        part1 = false;
        meet(0, 30, '3');
        meet(1, 0, '0', '5');
        meet(2, 0, '0', '5');
        meet(3, 30, '3');
        assertEquals(9, p.getInt("tutorialCount"));
        assertEquals(0, Phone.paintFailures);
        p.waitScreen(6, 60000);
    }
}
