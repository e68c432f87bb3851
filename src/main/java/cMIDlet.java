import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet the phone starts: it makes the one GameCanvas current and starts its thread, whose
 * run loop does the rest and calls destroyApp when it ends.
 */
public class cMIDlet extends MIDlet {

    public static cMIDlet instance;
    /** The one canvas; Fighter compares boxes through its findCollision. */
    public GameCanvas canvas;

    public cMIDlet() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
