import javax.microedition.lcdui.Image;

/**
 * The text panel that script command '9' builds. The dialogue itself is drawn from currentText in
 * state 8, so the panel holds nothing.
 */
public final class StatusPanel {

    /**
     * Every argument is accepted and then dropped.
     */
    public StatusPanel(Image image, String[] lines, int x, int y, int targetX, int targetY, int dx, int dy,
            int speed, byte style) {
    }
}
