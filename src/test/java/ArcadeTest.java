/*
 * Plays one arcade match against the computer in four steps that share the game started once in
 * start. Each step begins where the one before left the game, so the name-ascending order fixed on
 * the class is what keeps the chain working. Every step that ends a round waits for the next fight
 * on screen 31 before it returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* An arcade match against the computer, without the tutorial: its attacks, knock-out, time over and the continue screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {

    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.toMainMenu();
        p.toArcadeFight();
    }

    @Test
    public void a_theComputerAttacksWhenNear() throws Exception {
        assertTrue((Boolean) p.fighter(1, "isCpu"));
        p.walkTo(40);
        long end = System.currentTimeMillis() + 15000;
        // Keeps walking in for up to 15 seconds, since the fighters can drift apart, and stops as
        // soon as fighter 0 has lost any health from 100.
        while (p.fighterInt(0, "health") == 100 && System.currentTimeMillis() < end) {
            p.walkTo(40);
            Thread.sleep(100);
        }
        assertTrue(p.fighterInt(0, "health") < 100);
    }

    @Test
    public void b_aKnockOutEndsTheRoundForItsWinner() throws Exception {
        p.setFighter(1, "health", 1);
        long end = System.currentTimeMillis() + 45000;
        // With 1 health, fighter 1 falls to any landed hit. Fighter 0 is refilled on each pass, so
        // the round can only end one way.
        while (p.screen() == 31 && System.currentTimeMillis() < end) {
            p.setFighter(0, "health", 100);
            p.walkTo(30);
            p.press('5');
        }
        assertEquals(33, p.screen());
        assertEquals(1, p.fighterInt(0, "rank"));
        assertEquals(2, p.fighterInt(1, "rank"));
        assertEquals(1, ((byte[]) p.get("roundWins"))[0]);
        p.waitScreen(46, 10000);
        p.waitScreen(31, 30000);
    }

    @Test
    public void c_timeOverEndsTheRoundForTheHealthier() throws Exception {
        p.setFighter(0, "health", 40);
        p.setFighter(1, "health", 90);
        // When the clock runs out from 1, fighter 1 at 90 health beats fighter 0 at 40, takes rank
        // 1 and gets the round.
        p.set("timeLeft", 1);
        p.waitScreen(33, 5000);
        assertEquals(1, p.getInt("cursor"));
        assertEquals(3, p.fighterInt(0, "rank"));
        assertEquals(1, p.fighterInt(1, "rank"));
        assertEquals(1, ((byte[]) p.get("roundWins"))[1]);
        p.waitScreen(31, 30000);
    }

    @Test
    public void d_losingTheMatchOffersToContinue() throws Exception {
        p.setFighter(0, "health", 0);
        p.waitScreen(36, 20000);
        // FIRE on screen 36 continues the match with fighter 1's round wins and levelIndex both
        // back at 0.
        p.press(Phone.FIRE);
        p.waitScreen(31, 60000);
        assertEquals(0, ((byte[]) p.get("roundWins"))[1]);
        assertEquals(0, p.getInt("levelIndex"));
        assertEquals(0, Phone.paintFailures);
    }
}
