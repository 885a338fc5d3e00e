package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for drawing parts of images.
 */
public class ImageDrawer
{


    public static final short[] indexMap = {0, 2, 1, 3};

	private static int[] p_buffer = null;

    public static void drawRegion( Image image, int x_src, int y_src, int width, int height, int transform, int x, int y, Graphics g )
    {
        g.drawRegion( image, x_src, y_src, width, height, transform, x, y, Graphics.LEFT|Graphics.TOP );
    }

    /**
     * Draws the w x h area at (x, y) of the image at (tx, ty) by clipping,
     * then resets the clip to the full 320x240 screen.
     */
    public static void drawClipped( Graphics g, Image image, int x, int y, int w, int h, int tx, int ty )
    {
        g.setClip( tx, ty, w, h );
        g.drawImage( image, tx - x, ty - y, 0 );
        g.setClip(0,0, 320,240);
    }

}
