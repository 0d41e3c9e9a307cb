/*
 * Runs the MIDlet lifecycle: the first startApp creates the GameScreen, starts it on its own
 * thread and shows it. destroyApp calls GameScreen.changeState(0) and releases the display and
 * canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TS extends MIDlet {

    public static long instanceCount = 2306707302802587649L;
    public static TS instance;
    static GameScreen canvas;

    public TS() {
        instance = this;
        instanceCount += 1;
    }

    public final void startApp() {
        // The null check keeps one canvas and one thread when startApp runs again after a pause.
        if (canvas == null) {
            canvas = new GameScreen();
            (new Thread(canvas)).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
        GameScreen.changeState(0);
        Display.getDisplay(this).setCurrent(null);
        canvas = null;
    }
}
