/*
 * Starts the game: the first startApp creates the only GameCanvas and every startApp shows it,
 * while the static instance lets game code end the MIDlet through exitGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one GameCanvas, shown on the MIDlet's display.
 */
public final class ARPGMIDlet extends MIDlet {

    static ARPGMIDlet instance;
    private GameCanvas canvas;

    public ARPGMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // Made once and kept, so a later startApp shows the same canvas with its state intact.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exitGame() {
        instance.notifyDestroyed();
    }
}
