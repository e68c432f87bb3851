/*
 * Starts free battle with the tutorial off and moves the cursor on screen 10 to entry 2. It then
 * checks that slot 1 of actorState holds 2 and that beating that opponent sets its bit in
 * unlockMask.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Free battle: the opponent is picked on screen 10, and a beaten opponent is marked. */
public class FreeBattleTest {

    @Test
    public void thePickedOpponentIsFoughtAndMarkedWhenBeaten() throws Exception {
        Phone p = Phone.toMainMenu();
        p.set("tutorialOn", false);
        p.pressAll(Phone.DOWN, Phone.FIRE);
        p.waitScreen(9, 3000);
        p.press(Phone.FIRE);
        p.waitScreen(10, 3000);
        while (p.getInt("cursor") != 2) {
            p.press(Phone.RIGHT);
        }
        p.press(Phone.FIRE);
        p.waitScreen(31, 60000);
        assertEquals(2, ((int[]) p.get("actorState"))[1]);
        assertEquals(1, p.getInt("gameState"));
        // Zeroes the opponent's health on each fight screen until the game is back on screen 9.
        // From a fresh start, the mask then holds only bit 2, so 1 << 2 = 4.
        while (p.screen() != 9) {
            if (p.screen() == 31) {
                p.setFighter(1, "health", 0);
            }
            Thread.sleep(50);
        }
        assertTrue((p.getInt("unlockMask") & 1 << 2) != 0);
        assertEquals(4, p.getInt("unlockMask"));
    }
}
