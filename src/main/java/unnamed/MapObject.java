/*
 * Holds an item at a horizontal position with a width, both narrowed to short, carrying a label
 * and either a text string with a color or an image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class MapObject {
   int color;
   short x = 0;
   short width = 0;
   Object payload = null;
   String label = null;

   MapObject(int x, int width, String text, int color, String label) {
      this.x = (short)x;
      this.width = (short)width;
      this.payload = text;
      this.color = color;
      this.label = label;
   }

   MapObject(int x, int width, Image image, String label) {
      this.x = (short)x;
      this.width = (short)width;
      this.payload = image;
      this.label = label;
   }
}
