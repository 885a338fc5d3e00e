package unnamed;

import javax.microedition.lcdui.Image;

/**
 * x and width are stored as short, so values outside -32768 to 32767 wrap. The Image constructor
 * leaves color at 0.
 */
class MenuItem {
   int color;

   short x = 0;
   short width = 0;
   Object content = null;
   String label = null;

    MenuItem(int x, int width, String content, int color, String label) {
        this.x = (short)x;
        this.width = (short)width;
        this.content = content;
        this.color = color;
        this.label = label;
    }

    MenuItem(int x, int width, Image content, String label) {
        this.x = (short)x;
        this.width = (short)width;
        this.content = content;
        this.label = label;
    }
}
