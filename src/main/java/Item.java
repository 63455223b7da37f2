import javax.microedition.lcdui.Image;

/**
 * A piece of scenery placed by script command '@'. Its type is the id the script gives, and its
 * picture, /item&lt;id&gt;.png, is a strip of square frames (one frame when the picture is taller
 * than wide); paint() steps the frame of the animated types.
 */
public final class Item {
    int x;
    int y;
    int width;
    int height;
    int type;
    Image[] frames;
    int frameCount;
    int frame;
    int frameTimer;

    public Item(int id, byte tag) {
        type = id;
        frames = new Image[1];
        frames[0] = GameCanvas.getCachedImage(GameCanvas.loader, "/item" + id + ".png");
        height = frames[0].getHeight();
        // A picture 64 wide and 16 high holds 4 square frames. A picture taller than wide gives 0,
        // which is raised to one frame.
        frameCount = Math.max(1, frames[0].getWidth() / height);
        width = frames[0].getWidth() / frameCount;
    }
}
