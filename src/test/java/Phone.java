import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts the built jar on MicroEmulator's headless phone, as the phone itself loads it, and reaches
 * the running game: its static fields through the MIDlet's class loader, and keys through the
 * canvas's keyPressed and keyReleased, as the phone delivers them.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final MIDlet midlet;
    public final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = midlet.getClass().getField("canvas").get(midlet);
    }

    /** How many frames failed to paint: GameCanvas.paint logs "out of memory" for each. */
    public static int paintFailures;

    static {
        System.setOut(new java.io.PrintStream(System.out, true) {
            public void println(String line) {
                if ("out of memory".equals(line)) {
                    paintFailures++;
                }
                super.println(line);
            }
        });
    }

    /** Starts the game on empty record stores. */
    public static Phone start() throws Exception {
        delete(new File("target/rms"));
        return restart();
    }

    private static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }

    /** Starts the game with the record stores (under target/rms) that an earlier start left. */
    public static Phone restart() throws Exception {
        File home = new File("target/rms").getAbsoluteFile();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", new File("target/fighters.jar").getAbsolutePath()});
        Object emulator = MIDletBridge.getMicroEmulator();
        Field exit = emulator.getClass().getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(emulator, false);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("cMIDlet")) {
                return new Phone(m);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the game and waits for the main menu, having answered the sound question. */
    public static Phone toMainMenu() throws Exception {
        Phone p = start();
        p.waitScreen(1, 60000);
        p.press(FIRE);
        p.waitScreen(66, 5000);
        p.press(FIRE);
        p.waitScreen(6, 5000);
        return p;
    }

    /** From the main menu into an arcade fight with the tutorial off, pressing `pick` keys on the select screen. */
    public void toArcadeFight(int... pick) throws Exception {
        set("tutorialOn", false);
        press(FIRE);
        waitScreen(7, 3000);
        press(FIRE);
        waitScreen(9, 3000);
        pressAll(pick);
        press(FIRE);
        waitScreen(31, 60000);
    }

    /** From the main menu into training, on the training menu that opens first. */
    public void toTraining() throws Exception {
        pressAll(DOWN, DOWN, DOWN, FIRE);
        waitScreen(9, 5000);
        press(FIRE);
        waitScreen(10, 5000);
        press(FIRE);
        waitScreen(3, 60000);
    }

    /** On the training menu: the partner's choice row 1 and action row 2, then resume. */
    public void trainingPartner(int kind, int action) throws Exception {
        set("menuCursor", 1);
        while (((int[]) get("choiceValues"))[0] != kind) {
            press(RIGHT);
        }
        press(DOWN);
        while (((int[]) get("choiceValues"))[1] != action) {
            press(RIGHT);
        }
        pressAll(UP, UP, FIRE);
        waitScreen(31, 10000);
    }

    /** Walks fighter 0 with the keys until the fighters stand at most dx apart, or at least -dx. */
    public void walkTo(int dx) throws Exception {
        int key = dx > 0 ? RIGHT : LEFT;
        long end = System.currentTimeMillis() + 8000;
        call("keyPressed", key);
        while (dx > 0 ? distance() > dx : distance() < -dx) {
            if (System.currentTimeMillis() > end) {
                break;
            }
            Thread.sleep(10);
        }
        call("keyReleased", key);
        Thread.sleep(200);
    }

    public int distance() throws Exception {
        return Math.abs(fighterInt(0, "posX") - fighterInt(1, "posX"));
    }

    /** The slot of a script record, as the fighter's actions map it. */
    public boolean doing(int fighter, int slot) throws Exception {
        return fighterInt(fighter, "currentAnim") == ((int[]) fighter(fighter, "actions"))[slot];
    }

    public Object get(String field) throws Exception {
        return field(canvas, field);
    }

    /** A field of any object of the game, found in its class. */
    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    public static Object invoke(Object o, String method, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A new object of one of the game's classes, as the phone loaded it. */
    public Object make(String className) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
    }

    public int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    public void set(String field, Object value) throws Exception {
        setField(canvas, field, value);
    }

    public Object call(String method, Object... args) throws Exception {
        return invoke(canvas, method, args);
    }

    /** A field of one of the two fighters. */
    public Object fighter(int index, String field) throws Exception {
        return field(((Object[]) get("fighters"))[index], field);
    }

    public int fighterInt(int index, String field) throws Exception {
        return ((Number) fighter(index, field)).intValue();
    }

    public void setFighter(int index, String field, Object value) throws Exception {
        setField(((Object[]) get("fighters"))[index], field, value);
    }

    public int screen() throws Exception {
        return getInt("screenId");
    }

    /** Presses and releases a key (a MIDP key code, or a character such as '5'). */
    public void press(int code) throws Exception {
        hold(code, 130);
    }

    public void hold(int code, long ms) throws Exception {
        call("keyPressed", code);
        Thread.sleep(ms);
        call("keyReleased", code);
        Thread.sleep(130);
    }

    public void pressAll(int... codes) throws Exception {
        for (int c : codes) {
            press(c);
        }
    }

    public void waitScreen(int id, long ms) throws Exception {
        waitInt("screenId", id, ms);
        Thread.sleep(250);
    }

    /** Waits for an int field of the game to reach a value: a screen that lasts one frame can pass between two looks. */
    public void waitInt(String field, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (getInt(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " " + getInt(field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a screen, pressing a key every so often. */
    public void pressUntil(int code, int id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + ", not " + id);
            }
            press(code);
        }
    }

    /** Ends the game as its own exit does. */
    public void stop() throws Exception {
        set("screenId", (byte) -1);
        Thread.sleep(500);
    }
}
