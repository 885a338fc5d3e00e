package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Offsets are stored as short, so values outside -32768 to 32767 wrap. The Image constructor
 * leaves category at 0.
 */
class MenuItem {
   int category;

   short offsetX = 0;
   short offsetY = 0;
   Object content = null;
   String caption = null;

    MenuItem(int x, int y, String content, int category, String caption) {
        this.offsetX = (short)x;
        this.offsetY = (short)y;
        this.content = content;
        this.category = category;
        this.caption = caption;
    }

    MenuItem(int x, int y, Image content, String caption) {
        this.offsetX = (short)x;
        this.offsetY = (short)y;
        this.content = content;
        this.caption = caption;
    }
}
