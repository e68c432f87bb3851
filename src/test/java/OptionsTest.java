/*
 * Changes every option on screen 13 and saves them with the right soft key. The game is then
 * restarted on the same record stores to check that the settings were kept. Finally it changes
 * some of them again and leaves with the left soft key, which must drop those changes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* Options: each setting changes; the right soft key saves them for the next start, the left soft key drops the changes. */
public class OptionsTest {

    /**
     * Option rows in the order the loop below walks them: row i changes SETTINGS[i].
     */
    private static final String[] SETTINGS = {"difficulty", "gameSpeed", "soundSetting", "musicSetting", "retireEnabled", "fullPower", "tutorialOn"};

    private Object[] settings(Phone p) throws Exception {
        Object[] values = new Object[SETTINGS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = p.get(SETTINGS[i]);
        }
        return values;
    }

    private void openOptions(Phone p) throws Exception {
        while (p.getInt("cursorRow") != 5) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
        p.waitScreen(13, 3000);
    }

    @Test
    public void settingsChangeAndAreSavedOrDropped() throws Exception {
        Phone p = Phone.toMainMenu();
        openOptions(p);
        Object[] before = settings(p);
        // RIGHT changes the current row and DOWN moves to the next, so each of the seven values
        // must differ from before.
        for (int row = 0; row < 7; row++) {
            p.press(Phone.RIGHT);
            p.press(Phone.DOWN);
        }
        Object[] changed = settings(p);
        for (int i = 0; i < before.length; i++) {
            assertEquals(SETTINGS[i], false, before[i].equals(changed[i]));
        }
        p.press(Phone.RIGHT_SOFT);
        p.waitScreen(6, 3000);
        // Saving also applies the sound and music rows to soundOn and musicOn.
        assertEquals(changed[3], p.get("musicOn"));
        assertEquals(changed[2], p.get("soundOn"));
        p.stop();

        p = Phone.restart();
        p.waitScreen(1, 60000);
        for (int i : new int[] {0, 1, 4, 5, 6}) {
            assertEquals(SETTINGS[i], changed[i], p.get(SETTINGS[i]));
        }
        p.pressAll(Phone.FIRE);
        p.waitScreen(66, 3000);
        p.press(Phone.FIRE);
        p.waitScreen(6, 3000);
        openOptions(p);
        Object[] saved = settings(p);
        // Changes difficulty, game speed and full power, the only three rows checked below.
        p.pressAll(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        p.press(Phone.LEFT_SOFT);
        p.waitScreen(6, 3000);
        for (int i : new int[] {0, 1, 5}) {
            assertEquals(SETTINGS[i], saved[i], p.get(SETTINGS[i]));
        }
    }
}
