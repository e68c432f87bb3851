/*
 * Wins the first arcade fight so that levelIndex moves to 1, then quits through the pause menu.
 * Choosing arcade again must offer screen 59: one choice resumes the same level and opponent, the
 * other starts anew, after which the saved match is no longer offered.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* A saved arcade match: leaving it and choosing arcade again offers to resume it or to start anew. */
public class SavedMatchTest {

    Phone p;

    private void quitMatch() throws Exception {
        p.press(Phone.RIGHT_SOFT);
        p.waitScreen(2, 3000);
        // The sixth pause entry opens screen 65, where UP then FIRE leads back to the main menu.
        p.pressAll(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitScreen(65, 3000);
        p.pressAll(Phone.UP, Phone.FIRE);
        p.waitScreen(6, 60000);
    }

    @Test
    public void aLeftMatchResumesWhereItStoodOrStartsAnew() throws Exception {
        p = Phone.toMainMenu();
        p.toArcadeFight(Phone.RIGHT);
        // Zeroes the opponent's health until levelIndex leaves 0, so the match has progress to
        // resume.
        while (p.getInt("levelIndex") == 0) {
            if (p.screen() == 31) {
                p.setFighter(1, "health", 0);
            }
            Thread.sleep(50);
        }
        p.waitScreen(31, 60000);
        int opponent = ((int[]) p.get("actorState"))[1];
        quitMatch();

        p.press(Phone.FIRE);
        p.waitScreen(59, 3000);
        // Screen 59 opens with the cursor on entry 1, the resume choice.
        assertEquals(1, p.getInt("menuCursor"));
        p.press(Phone.FIRE);
        p.waitScreen(31, 60000);
        assertEquals(1, p.getInt("levelIndex"));
        assertEquals(1, ((int[]) p.get("actorState"))[0]);
        assertEquals(opponent, ((int[]) p.get("actorState"))[1]);
        quitMatch();

        p.press(Phone.FIRE);
        p.waitScreen(59, 3000);
        // Entry 0 leads to screen 60, whose right soft key goes on to 7. Afterwards, choosing
        // arcade opens 7 directly, because no saved match is offered any more.
        p.pressAll(Phone.UP, Phone.FIRE);
        p.waitScreen(60, 3000);
        p.press(Phone.RIGHT_SOFT);
        p.waitScreen(7, 3000);
        p.press(Phone.LEFT_SOFT);
        p.waitScreen(6, 3000);
        p.press(Phone.FIRE);
        p.waitScreen(7, 3000);
    }
}
