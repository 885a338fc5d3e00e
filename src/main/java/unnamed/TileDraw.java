/*
 * Drawing helpers on MIDP Graphics: one draws a transformed image region anchored at its top left,
 * and the other shows a sub-rectangle by clipping to the destination, offsetting the whole image,
 * then resetting the clip to 240 by 320.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileDraw {
    public static final short[] rotations = new short[]{0, 2, 1, 3};
    private static int[] cachedPixels = null;

    public static void drawTileRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, Graphics graphics) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawClippedImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, 0);
        graphics.setClip(0, 0, 240, 320);
    }
}
