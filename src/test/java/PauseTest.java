/*
 * Three ordered steps in one arcade fight, sharing the game started once in start. First, the
 * pause menu's toggles, help pages and exit prompt. Second, hiding and showing the canvas. Third,
 * a digit sequence that ends the round. Each step returns to the fight on screen 31 before the
 * next one runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* In a fight: the pause menu, a key sequence that ends the round, and hiding and showing the canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.toMainMenu();
        p.toArcadeFight();
    }

    @Test
    public void a_thePauseMenuTogglesShowsHelpAndResumes() throws Exception {
        p.press(Phone.RIGHT_SOFT);
        p.waitScreen(2, 3000);
        int time = p.getInt("timeLeft");
        Object sound = p.get("soundOn");
        Object music = p.get("musicOn");
        Object retire = p.get("retireEnabled");
        // RIGHT on the next two rows and FIRE on the third flip sound, music and retire.
        p.pressAll(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertNotEquals(sound, p.get("soundOn"));
        assertNotEquals(music, p.get("musicOn"));
        assertNotEquals(retire, p.get("retireEnabled"));
        p.pressAll(Phone.DOWN, Phone.FIRE);
        p.waitScreen(69, 3000);
        p.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitScreen(73, 3000);
        p.pressAll(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(2, p.getInt("tutorialPage"));
        p.press(Phone.LEFT_SOFT);
        p.waitScreen(69, 3000);
        p.press(Phone.LEFT_SOFT);
        p.waitScreen(2, 3000);
        p.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitScreen(51, 3000);
        p.press(Phone.FIRE);
        p.waitScreen(2, 3000);
        // The clock does not run while paused, so timeLeft is the same as when the pause opened.
        assertEquals(time, p.getInt("timeLeft"));
        // Sets menuCursor to 0 directly so that FIRE resumes the fight.
        p.set("menuCursor", 0);
        p.press(Phone.FIRE);
        p.waitScreen(31, 3000);
    }

    @Test
    public void b_hidingAndShowingResetsInputAndPausesTheFight() throws Exception {
        // Hides the canvas while RIGHT is held: hideNotify clears pressedKeys and sets
        // transitioning. showNotify clears transitioning, moves currentTime up to at least the
        // return time and opens the pause menu on 2.
        p.call("keyPressed", Phone.RIGHT);
        Thread.sleep(200);
        p.call("hideNotify");
        assertEquals(true, p.get("transitioning"));
        assertEquals(0, p.getInt("pressedKeys"));
        Thread.sleep(500);
        long hidden = System.currentTimeMillis();
        p.call("showNotify");
        assertEquals(false, p.get("transitioning"));
        assertEquals(true, ((Long) p.get("currentTime")) >= hidden);
        p.waitScreen(2, 3000);
        p.set("menuCursor", 0);
        p.press(Phone.FIRE);
        p.waitScreen(31, 3000);
        assertEquals(false, p.get("forcePause"));
    }

    @Test
    public void c_aKeySequenceEndsTheRoundAtOnce() throws Exception {
        int wins = ((byte[]) p.get("roundWins"))[0];
        // This sequence sets fighter 1's health to 0 and gives player 0 one more round win
        // straight away.
        p.pressAll('7', '9', '2', '8', '1', '3', '5');
        p.waitScreen(33, 3000);
        assertEquals(0, p.fighterInt(1, "health"));
        assertEquals(wins + 1, ((byte[]) p.get("roundWins"))[0]);
    }
}
