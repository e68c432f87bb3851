/*
 * Starts the jar on empty record stores and checks the loading screen 0 and the sound question on
 * screen 1. It checks the tables, images and fighters loaded by then, and that answering with the
 * second entry leaves sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The MIDlet starts on the phone and GameCanvas's thread runs its first screens. */
public class StartTest {

    @Test
    public void theMidletStartsTheCanvasThreadWhichLoadsAndAsksAboutSound() throws Exception {
        Phone p = Phone.start();
        p.waitScreen(0, 10000);
        p.waitScreen(1, 60000);
        assertEquals(215, ((byte[][]) p.get("byteTables")).length);
        assertNotNull(((Object[]) p.get("images"))[9]);
        assertNotNull(((Object[]) p.get("fighters"))[1]);
        assertTrue(((String) p.call("toText", ((byte[][]) p.get("helpLines"))[1])).endsWith(" 1.0.0"));
        // On screen 1, '8' moves menuCursor to 1; FIRE on that entry goes to 66 with soundOn
        // false.
        p.press('8');
        assertEquals(1, p.getInt("menuCursor"));
        p.press(Phone.FIRE);
        p.waitScreen(66, 5000);
        assertEquals(false, p.get("soundOn"));
    }
}
