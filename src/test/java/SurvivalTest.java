/*
 * Plays survival, gameState 2, for two matches of one round each, leaving fighter 0 at 30 health
 * every time. It checks that the streak grows and that health carries over with a bonus. It then
 * loses, so the two wins go into the table under the default name.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* Survival: one round a match, health carried from one match to the next, the count of wins, the wins table. */
public class SurvivalTest {

    @Test
    public void oneRoundMatchesCarryHealthAndCountWins() throws Exception {
        Phone p = Phone.toMainMenu();
        p.pressAll(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitScreen(7, 3000);
        assertEquals(2, p.getInt("gameState"));
        p.press(Phone.FIRE);
        p.waitScreen(9, 3000);
        p.press(Phone.FIRE);
        for (int match = 1; match <= 2; match++) {
            p.waitScreen(31, 60000);
            assertEquals(1, p.getInt("winTarget"));
            p.setFighter(0, "health", 30);
            p.setFighter(1, "health", 0);
            // Waits for levelIndex to reach the match number; winStreak matches it, and energy
            // keeps the 30.
            p.waitInt("levelIndex", match, 30000);
            assertEquals(match, p.getInt("winStreak"));
            assertEquals(30, p.getInt("energy"));
            p.waitScreen(31, 60000);
            // The next fight starts with 30 plus 5 for each of 11 - match: 80 after match 1 and 75
            // after match 2.
            assertEquals(30 + (11 - match) * 5, p.fighterInt(0, "health"));
        }
        p.setFighter(0, "health", 0);
        p.waitScreen(37, 60000);
        p.press(Phone.FIRE);
        p.waitScreen(53, 3000);
        p.press(Phone.RIGHT_SOFT);
        p.waitScreen(14, 3000);
        // The two wins go to survivalWins slot 8, with the unedited name AAAAA stored followed by
        // a space.
        assertEquals(2, ((char[]) p.get("survivalWins"))[8]);
        assertEquals("AAAAA ", ((String[]) p.get("highNames"))[8]);
    }
}
