/*
 * Fights the training partner in five ordered steps that share the game opened on the training
 * menu in start. Each step after the first opens the training menu with the right soft key, sets
 * the partner's kind and action through trainingPartner, resumes, and then presses the moves.
 * Action 0 is used for the hit tests, and action 4 for the guard tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* Fights against the training partner, driven by the keys: hits, guards, the fireball and the throw. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingFightTest {

    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.toMainMenu();
        p.toTraining();
    }

    /**
     * The right soft key in a training fight opens the training menu on screen 3.
     */
    private void pause() throws Exception {
        p.press(Phone.RIGHT_SOFT);
        p.waitScreen(3, 3000);
    }

    @Test
    public void a_aPunchLowersTheFoesHealthAndRaisesPower() throws Exception {
        p.trainingPartner(0, 0);
        p.walkTo(34);
        // A landed punch lowers the foe's health, raises the puncher's power and adds to player
        // 0's score.
        int power = p.fighterInt(0, "power");
        p.press('5');
        Thread.sleep(400);
        assertTrue(p.fighterInt(1, "health") < 100);
        assertTrue(p.fighterInt(0, "power") > power);
        assertTrue(((int[]) p.get("playerScores"))[0] > 0);
    }

    @Test
    public void b_aGuardTurnsThePunchAway() throws Exception {
        pause();
        p.trainingPartner(0, 4);
        Thread.sleep(300);
        p.walkTo(34);
        int health = p.fighterInt(1, "health");
        p.press('5');
        Thread.sleep(400);
        assertEquals(health, p.fighterInt(1, "health"));
        // With action 4, the punch leaves health unchanged, and the partner plays the action in
        // slot 3.
        assertTrue(p.doing(1, 3));
    }

    @Test
    public void c_aFireballHitsFromAfarAndComesBackToItsThrower() throws Exception {
        pause();
        p.trainingPartner(0, 0);
        // A negative dx walks left until the fighters are at least 100 apart, so only a projectile
        // can reach.
        p.walkTo(-100);
        int health = p.fighterInt(1, "health");
        int own = p.fighterInt(0, "health");
        // '0' then '5' throws a fireball. While it flies, projectileSlot names its sprite slot,
        // and flags2 reads 0x47 at that slot.
        p.pressAll('0', '5');
        Thread.sleep(300);
        int slot = p.fighterInt(0, "projectileSlot");
        assertTrue(slot >= 0);
        assertEquals(0x47, ((int[]) p.get("flags2"))[slot]);
        long end = System.currentTimeMillis() + 4000;
        // projectileSlot returns to -1 once the fireball is gone, and the thrower's own health is
        // unchanged.
        while (p.fighterInt(0, "projectileSlot") >= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(p.fighterInt(1, "health") < health);
        assertEquals(-1, p.fighterInt(0, "projectileSlot"));
        assertEquals(own, p.fighterInt(0, "health"));
    }

    @Test
    public void d_aGuardedFireballOnlyChipsAndTurnsBack() throws Exception {
        pause();
        p.trainingPartner(0, 4);
        int health = p.fighterInt(1, "health");
        p.pressAll('0', '5');
        Thread.sleep(300);
        int slot = p.fighterInt(0, "projectileSlot");
        long end = System.currentTimeMillis() + 3000;
        // Waits for bit 0x80 in the fireball's flags2; its x speed is then negative, so it is
        // heading back.
        while ((((int[]) p.get("flags2"))[slot] & 0x80) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(((int[]) p.get("spriteVelX"))[slot] < 0);
        // A guarded fireball takes exactly 1 health.
        assertEquals(health - 1, p.fighterInt(1, "health"));
    }

    @Test
    public void e_aThrowCarriesTheFoeAndKnocksItDown() throws Exception {
        pause();
        p.trainingPartner(0, 0);
        // Waits before walking, so that the partner is ready again after the previous fight.
        Thread.sleep(1500);
        p.walkTo(30);
        int health = p.fighterInt(1, "health");
        p.press('3');
        Thread.sleep(100);
        // At 30 apart, '3' makes the partner play slot 16 within 100 ms, then slot 5, with less
        // health than before.
        assertTrue(p.doing(1, 16));
        long end = System.currentTimeMillis() + 3000;
        while (!p.doing(1, 5) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(p.doing(1, 5));
        assertTrue(p.fighterInt(1, "health") < health);
        assertEquals(0, Phone.paintFailures);
    }
}
