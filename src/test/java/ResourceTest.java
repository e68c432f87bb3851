/*
 * Reads the game's generated resources by calling the canvas's own loaders, then drives AnimLoader
 * and AnimPlayer objects made through the MIDlet's class loader. All tests share one game that was
 * started on empty record stores and stopped at screen 1 before any menu, so the defaults are
 * still in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/* The generated resources read as the game reads them, and animations play as their callers expect. */
public class ResourceTest {

    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.start();
        p.waitScreen(1, 60000);
    }

    @Test
    public void textsHelpPagesAndTheDefaultScoreTableRead() throws Exception {
        byte[][] texts = (byte[][]) p.get("byteTables");
        // toText turns a byte table into a String; table 1 reads "Arcade".
        assertEquals("Arcade", p.call("toText", texts[1]));
        assertTrue(((String) p.call("toText", texts[154])).indexOf("\"!\"") > 0);
        assertEquals(56, ((byte[][]) p.get("helpLines")).length);
        p.call("loadTables");
        assertEquals("KAI  ", ((String[]) p.get("names"))[0]);
        assertEquals(50000, ((int[]) p.get("scores"))[0]);
        assertEquals(2000, ((int[]) p.get("scores"))[9]);
        assertEquals(3, ((byte[]) p.get("characterIds"))[3]);
        assertEquals(10, ((char[]) p.get("survivalWins"))[0]);
        assertEquals(33, ((short[][]) p.get("glyphMeta"))[0]['A']);
        assertEquals(10, ((short[][]) p.get("glyphIndex"))[0][1]);
        // Each loadPak here is followed by closePak before the next one.
        p.call("loadPak", "/SFX.pak", 8);
        p.call("closePak");
        // Slot 8 reads 44 + 800 = 844 after SFX.pak is loaded there. Slot 5 is still 0 after
        // BGM.pak is loaded into slot 4.
        assertEquals(44 + 800, ((int[]) p.get("pakSizes"))[8]);
        p.call("loadPak", "/BGM.pak", 4);
        p.call("closePak");
        assertEquals(0, ((int[]) p.get("pakSizes"))[5]);
    }

    @Test
    public void profilesScriptsAndImagesReadIntoTheirSlots() throws Exception {
        Object[] fighters = (Object[]) p.get("fighters");
        // Loads profile and script 2 into fighter slot 1; the header's first byte then reads 2.
        p.call("loadActor", 1, 2);
        p.call("loadScript", 1, 2);
        assertEquals(2, ((byte[]) Phone.field(fighters[1], "header"))[0]);
        assertEquals(20, ((byte[]) Phone.field(fighters[1], "stats"))[3]);
        short[][] script = (short[][]) Phone.field(fighters[1], "script");
        assertEquals(22, script.length);
        // The value packs 19 into the high byte and 9 into the low byte: 19 * 256 + 9 = 4873.
        assertEquals(19 << 8 | 9, script[19][0]);
        // Storing image 38 returns 1, records 38 in slotGrid[10][1] and holds a 64-wide image.
        // With 5 as the fourth argument, the call returns -1.
        assertEquals(1, p.call("loadImage", "/SPRITE1.pak", 38, 10, 1, 3));
        assertEquals(38, ((int[][]) p.get("slotGrid"))[10][1]);
        assertEquals(64, ((Object[]) p.get("images"))[38].getClass().getMethod("getWidth").invoke(((Object[]) p.get("images"))[38]));
        assertEquals(-1, p.call("loadImage", "/SPRITE1.pak", 38, 10, 5, 3));
    }

    @Test
    public void anAnimationCountsItsFramesDownThenLoopsOrFinishes() throws Exception {
        Object loader = p.make("AnimLoader");
        Phone.invoke(loader, "loadAnim", "/ANIM1.pak", 1);
        assertEquals(1, Phone.field(loader, "animIndex"));
        Object player = p.make("AnimPlayer");
        Phone.setField(player, "loader", loader);
        Phone.invoke(player, "setAnimation", 9);
        int[] frames = new int[8];
        for (int i = 0; i < 8; i++) {
            frames[i] = (Integer) Phone.field(player, "frameIndex");
            Phone.invoke(player, "draw", 100, 181, true);
        }
        // frameIndex is read before each draw. Frames 0 and 1 each last two draws, and the
        // non-looping animation then stays on frame 2 with finished set.
        assertEquals("[0, 0, 1, 1, 2, 2, 2, 2]", java.util.Arrays.toString(frames));
        assertTrue((Boolean) Phone.field(player, "finished"));
        Phone.invoke(player, "setAnimation", 1);
        Phone.setField(player, "looping", true);
        for (int i = 0; i < 8; i++) {
            Phone.invoke(player, "draw", 100, 181, true);
        }
        // With looping on, eight draws of animation 1 come back to frame 0, and finished stays
        // false.
        assertEquals(0, Phone.field(player, "frameIndex"));
        assertFalse((Boolean) Phone.field(player, "finished"));
        // release clears the frames and sets animIndex back to -1.
        Phone.invoke(loader, "release");
        assertNull(Phone.field(loader, "frames"));
        assertEquals(-1, Phone.field(loader, "animIndex"));
    }

    @Test
    public void boxesArePlacedAroundTheDrawingPointAndMirrored() throws Exception {
        Object loader = p.make("AnimLoader");
        Phone.invoke(loader, "loadAnim", "/ANIM2.pak", 0);
        Object player = p.make("AnimPlayer");
        Phone.setField(player, "loader", loader);
        Phone.invoke(player, "setAnimation", 9);
        Phone.invoke(player, "setFrame", 1);
        Phone.invoke(player, "draw", 100, 181, true);
        assertEquals(1, Phone.field(player, "attackBoxCount"));
        // At x 100 facing right, the attack box sits 22 to the right, at 122. Facing left mirrors
        // it to 100 - 22 = 78.
        assertEquals(122, ((int[]) Phone.field(player, "attackBoxX"))[0]);
        assertEquals(141, ((int[]) Phone.field(player, "attackBoxY"))[0]);
        assertEquals(6, ((int[]) Phone.field(player, "attackBoxDamage"))[0]);
        assertEquals(153, ((int[]) Phone.field(player, "bodyBoxY"))[0]);
        Phone.invoke(player, "setFrame", 1);
        Phone.setField(player, "facingRight", false);
        Phone.invoke(player, "draw", 100, 181, true);
        assertEquals(78, ((int[]) Phone.field(player, "attackBoxX"))[0]);
        Object target = p.make("AnimPlayer");
        Phone.setField(target, "loader", loader);
        Phone.invoke(target, "setAnimation", 0);
        Phone.invoke(target, "draw", 64, 181, true);
        // findCollision returns the hitting box's damage, 6, when the target is drawn at x 64. It
        // returns -1 once the target is drawn at x 50.
        assertEquals(6, p.call("findCollision", player, target));
        Phone.invoke(target, "draw", 50, 181, true);
        assertEquals(-1, p.call("findCollision", player, target));
        assertNotNull(loader);
    }
}
