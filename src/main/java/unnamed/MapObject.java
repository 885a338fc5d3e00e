package unnamed;

import javax.microedition.lcdui.Image;

class MapObject {
   int groupId;
   short tileX = 0;
   short tileY = 0;
   Object payload = null;
   String label = null;

   MapObject(int x, int y, String pay, int gid, String lab) {
      this.tileX = (short)x;
      this.tileY = (short)y;
      this.payload = pay;
      this.groupId = gid;
      this.label = lab;
   }

   MapObject(int x, int y, Image img, String lab) {
      this.tileX = (short)x;
      this.tileY = (short)y;
      this.payload = img;
      this.label = lab;
   }
}
