/*
 * Checks the default record tables on a first start. It then ends an arcade game with 45000 points
 * and enters a name on screen 53. The new row must be placed second, push the old second row down,
 * and survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Records: the default tables on a first start, and a good arcade game's name and score put in place. */
public class RecordsTest {

    @Test
    public void aGoodArcadeGameEntersItsNameIntoTheTable() throws Exception {
        Phone p = Phone.toMainMenu();
        assertEquals("KAI  ", ((String[]) p.get("names"))[0]);
        assertEquals(40000, ((int[]) p.get("scores"))[1]);
        assertEquals("RENA ", ((String[]) p.get("highNames"))[1]);
        assertEquals(9, ((char[]) p.get("survivalWins"))[1]);
        p.toArcadeFight();
        ((int[]) p.get("playerScores"))[0] = 45000;
        // Fighter 0 loses every round until screen 36 comes up.
        while (p.screen() != 36) {
            if (p.screen() == 31) {
                p.setFighter(0, "health", 0);
            }
            Thread.sleep(50);
        }
        Thread.sleep(300);
        p.pressAll(Phone.DOWN, Phone.FIRE);
        p.waitScreen(37, 60000);
        p.press(Phone.FIRE);
        p.waitScreen(53, 3000);
        assertEquals(1, p.getInt("insertRank"));
        // DOWN and UP step the letter under the cursor, and RIGHT moves on. Starting from AAAAA:
        // DOWN gives B, two DOWNs at the second place give C, and one UP at the third place goes
        // from A to the underscore.
        p.pressAll(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP);
        assertEquals("BC_AA", p.get("enteredName"));
        p.press(Phone.RIGHT_SOFT);
        p.waitScreen(14, 3000);
        // The underscore is stored as a space, and a space is added after the five letters.
        assertEquals("BC AA ", ((String[]) p.get("names"))[1]);
        assertEquals(45000, ((int[]) p.get("scores"))[1]);
        assertEquals(40000, ((int[]) p.get("scores"))[2]);
        assertTrue(((String[]) p.get("names"))[2].startsWith("RENA"));
        p.stop();
        p = Phone.restart();
        p.waitScreen(1, 60000);
        assertEquals(45000, ((int[]) p.get("scores"))[1]);
    }
}
