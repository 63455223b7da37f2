import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The animations of one sprite sheet, read from a .dat file of big-endian shorts: cell width,
 * cell height, animation count, then per animation its frame count and one (frame id, hold) pair
 * per frame. Frame id n is the n-th cell of the sheet, left to right and then top to bottom.
 */
public final class AnimData {
    int[][] frames;
    int[] frameCounts;
    private int cellWidth;
    private int cellHeight;

    /**
     * Reads the whole file and then closes the stream; the hold of each frame follows its id.
     */
    public void load(DataInputStream in) {
        try {
            cellWidth = in.readShort();
            cellHeight = in.readShort();
            int count = in.readShort();
            frames = new int[count][];
            frameCounts = new int[count];
            for (int anim = 0; anim < count; anim++) {
                frameCounts[anim] = in.readShort();
                // Two shorts per frame: 3 frames give an array of 6, with frame ids at even
                // indices and holds at odd ones.
                frames[anim] = new int[frameCounts[anim] << 1];
                for (int i = 0; i < frames[anim].length; i++) {
                    frames[anim][i] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Draws the frame with its bottom on footY: facing right it starts at x, facing left (below
     * 0) it is mirrored and ends at x. A null sheet draws nothing.
     */
    public void drawFrame(Graphics g, Image image, int x, int footY, int frameId, int facing) {
        if (image == null) {
            return;
        }
        // With a 96-pixel-wide sheet of 32-pixel cells, columns is 3, so frame id 4 is column 1 of
        // row 1.
        int columns = image.getWidth() / cellWidth;
        int left = facing < 0 ? x - cellWidth : x;
        int top = footY - cellHeight;
        // The clip keeps neighbouring cells of the sheet out of the drawing, and it stays set
        // after this returns.
        g.setClip(left, top, cellWidth, cellHeight);
        g.drawRegion(image, frameId % columns * cellWidth, frameId / columns * cellHeight, cellWidth, cellHeight,
                facing < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
