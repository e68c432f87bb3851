/*
 * Walks the main menu row by row. Each row is opened, any sub-pages it has are visited, and the
 * left soft key returns to screen 6. After that, the exit row is used twice: once declined, and
 * once confirmed, which ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Every menu screen, reached with the keys from the main menu and left again; exit ends the MIDlet. */
public class MenusTest {

    @Test
    public void everyMenuScreenShowsAndExitEndsTheMidlet() throws Exception {
        Phone p = Phone.toMainMenu();
        p.press(Phone.FIRE);
        p.waitScreen(7, 3000);
        p.pressAll(Phone.DOWN, Phone.FIRE);
        p.waitScreen(9, 3000);
        assertEquals(1, p.getInt("course"));
        p.press(Phone.LEFT_SOFT);
        p.waitScreen(6, 3000);
        // Each pair is a menu row counted from 1 and the screen it opens; cursorRow counts from 0,
        // so row 2 needs cursorRow 1. Row 2's screen 8 moves on to 9, so the wait checks for 9
        // instead.
        int[][] rows = {{2, 8}, {5, 69}, {6, 13}, {7, 14}, {8, 16}, {9, 17}};
        for (int[] row : rows) {
            while (p.getInt("cursorRow") != row[0] - 1) {
                p.press(Phone.DOWN);
            }
            p.press(Phone.FIRE);
            p.waitScreen(row[1] == 8 ? 9 : row[1], 3000);
            if (row[1] == 69) {
                for (int page : new int[] {70, 71, 72}) {
                    // Pages 70 and 71 sit at menuIndex 0 and 1, while page 72 sits at index 3.
                    while (p.getInt("menuIndex") != (page == 72 ? 3 : page - 70)) {
                        p.press(Phone.DOWN);
                    }
                    p.press(Phone.FIRE);
                    p.waitScreen(page, 3000);
                    p.press(Phone.LEFT_SOFT);
                    p.waitScreen(69, 3000);
                }
            } else if (row[1] == 16) {
                p.pressAll(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
                assertEquals(2, p.getInt("helpPage"));
                p.press(Phone.LEFT);
                assertEquals(1, p.getInt("helpPage"));
            } else if (row[1] == 17) {
                p.press(Phone.FIRE);
                assertEquals(17, p.getInt("inputMode"));
            }
            p.press(Phone.LEFT_SOFT);
            p.waitScreen(6, 3000);
        }
        assertEquals(0, Phone.paintFailures);
        // cursorRow 9 is the exit row. FIRE there shows screen 51; FIRE on 51 returns to the menu
        // at once, while UP then FIRE ends the MIDlet.
        while (p.getInt("cursorRow") != 9) {
            p.press(Phone.UP);
        }
        p.press(Phone.FIRE);
        p.waitScreen(51, 3000);
        p.press(Phone.FIRE);
        assertEquals(6, p.screen());
        p.press(Phone.FIRE);
        p.waitScreen(51, 3000);
        p.pressAll(Phone.UP, Phone.FIRE);
        Thread.sleep(1000);
        // After the exit, the images are released and the emulator's current MIDlet is no longer
        // this one.
        assertNull(p.get("images"));
        assertTrue(p.midlet != org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
