/*
 * Static drawing, text-wrapping, random-number and resource-cache helpers for the game. The cache
 * is a doubly linked list held in the static head, tail and size fields. loadImage and
 * loadResource share one entry per path and raise its count, and release lowers the count and
 * unlinks the entry when it reaches zero. Each successful load of a path therefore needs one
 * matching release of the returned object before the entry is freed.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {
   private static final Random random = new Random();
   private static long[] longBuffer;
   /**
    * Both ends are null only when the list is empty, which addEntry tests; cacheSize lets
    * removeEntry tell whether the head is the sole entry.
    */
   static ListNode cacheTail;
   static ListNode cacheHead;
   static int cacheSize;

   static {
      random.setSeed(System.currentTimeMillis());
      longBuffer = null;
   }

   /**
    * Each character is drawn in outlineColor one pixel left, right, above and below, then in
    * fillColor on top. Orientation 0 advances x by the character width, and any other value moves
    * y down by the font height. Both are measured with GameConfig.font, not the font set on g.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int orientation) {
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         g.setColor(outlineColor);
         g.drawChar(chars[i], x + 1, y, 0);
         g.drawChar(chars[i], x - 1, y, 0);
         g.drawChar(chars[i], x, y + 1, 0);
         g.drawChar(chars[i], x, y - 1, 0);
         g.setColor(fillColor);
         g.drawChar(chars[i], x, y, 0);
         if (orientation == 0) {
            x += GameConfig.font.charWidth(chars[i]);
         } else {
            y += GameConfig.font.getHeight();
         }
      }

   }

   /**
    * The cap passed here makes wrapText's limit of (maxSegments - 1) * 2 offsets far larger than
    * its offsets array for realistic text, so no last line is left unwrapped.
    */
   public static String[] splitLines(String input, int maxWidth, Font font) {
      return wrapText(input, maxWidth, font, 715827882);
   }

   /**
    * Breaks at each delimiter, which is dropped, and wherever the GameConfig.font width would
    * exceed maxLineWidth; null or empty text prints a message and returns null. With delimiter '|'
    * and a wide limit, "ab|cd" emits "ab" when right reaches the '|', and "cd" when right reaches
    * the end.
    */
   public static String[] splitAtChar(String text, char delimiter, int maxLineWidth) {
      if (text != null && !text.equals("")) {
         Vector lines = new Vector();
         int left = 0;
         int right = 0;
         Font font = GameConfig.font;

         while(right < text.length()) {
            // skip a run of delimiters
            if (text.charAt(left) == delimiter) {
               while(right < text.length() && text.charAt(right) == delimiter) {
                  ++right;
               }

               left = right;
               continue;
            }

            char cd = text.charAt(right);
            // The character at right - 1 made the line too wide, so it starts the next line; right
            // does not move, and the new line is measured again.
            if (left < right && font.stringWidth(text.substring(left, right)) > maxLineWidth) {
               lines.addElement(text.substring(left, right - 1));
               left = right - 1;
            } else {
               if (cd == delimiter && left < right) {
                  lines.addElement(text.substring(left, right));
                  left = right + 1;
                  ++right;
               }

               ++right;
               // At the end of the text, an over-wide remainder is split into all but its last
               // character, and that character alone.
               if (right == text.length() && font.stringWidth(text.substring(left, right)) > maxLineWidth && left < right) {
                  lines.addElement(text.substring(left, right - 1));
                  lines.addElement(text.substring(right - 1));
               } else if (right == text.length() && left < right) {
                  lines.addElement(text.substring(left, right));
                  break;
               }
            }
         }

         String[] strArr = new String[lines.size()];

         for(int i = 0; i < strArr.length; ++i) {
            strArr[i] = (String)lines.elementAt(i);
         }

         return strArr;
      } else {
         System.out.println("传入的字符串为空，或者位空串，返回空指针");
         return null;
      }
   }

   /**
    * segmentEnds holds start/end offset pairs: slot 0 is the first start, and each break appends
    * an end and then the next start. With 8-pixel characters and maxWidth 20, "abcd" overflows at
    * 'c' (width 24), giving pairs (0,2),(2,4) and the lines "ab" and "cd".
    */
   public static String[] wrapText(String text, int maxWidth, Font font, int maxSegments) {
      int textLength = text.length();
      if (textLength == 0) {
         return new String[0];
      } else {
         int segmentCount = 1;
         // Once this many offsets are stored the scan stops, and the last line takes the rest of
         // the text unwrapped; maxSegments 2 stops at the first break and yields two lines.
         int maxShort = (maxSegments - 1) * 2;
         char[] charArray = text.toCharArray();
         short pos = 0;
         int lineWidth = 0;
         int charWidth = 0;
         int delimiterPos = 0;
         // pairs of start/end offsets, one pair per line
         short[] segmentEnds = new short[textLength * 2 + 2];
         segmentEnds[0] = 0;

         while(pos < textLength) {
            if (charArray[pos] == '\n') {
               segmentEnds[segmentCount++] = pos;
               segmentEnds[segmentCount++] = (short)(pos + 1);
               lineWidth = 0;
            } else {
               charWidth = font.charWidth(charArray[pos]);
               lineWidth += charWidth;
               // The overflowing character's offset is both the end and the next start, so it
               // opens the new line and its width seeds lineWidth.
               if (lineWidth > maxWidth) {
                  segmentEnds[segmentCount++] = pos;
                  segmentEnds[segmentCount++] = pos;
                  lineWidth = charWidth;
               }
            }

            ++pos;
            if (segmentCount >= maxShort) {
               break;
            }
         }

         // Text ending in '\n' leaves a start equal to its length that would open an empty line,
         // so that start is dropped: "ab\n" stores 0,2,3, keeps 0,2 and gives "ab". Otherwise the
         // length closes the last line.
         if (segmentEnds[segmentCount - 1] == textLength) {
            --segmentCount;
         } else {
            segmentEnds[segmentCount++] = (short)textLength;
         }

         String[] segments = new String[segmentCount / 2];

         for(int i = segments.length - 1; i >= 0; --i) {
            segments[i] = new String(charArray, segmentEnds[i << 1], segmentEnds[(i << 1) + 1] - segmentEnds[i << 1]);
         }
         return segments;
      }
   }

   /**
    * The modulus is the count of values from min to max: min 3 and max 5 give abs(n) % 3 + 3, so
    * 3, 4 or 5.
    */
   public static final int randomInt(int min, int max) {
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   private static ListNode findEntryByKey(String key) {
      for(ListNode entry = cacheHead; entry != null; entry = entry.next) {
         if (entry.path != null && entry.path.equals(key)) {
            return entry;
         }
      }

      return null;
   }

   private static ListNode findEntryByResource(Object resource) {
      for(ListNode entry = cacheHead; entry != null; entry = entry.next) {
         if (entry.data != null && entry.data == resource) {
            return entry;
         }
      }

      return null;
   }

   private static void addEntry(ListNode entry) {
      if (cacheHead == cacheTail && cacheHead == null) {
         cacheTail = entry;
         cacheHead = entry;
      } else {
         cacheTail.next = entry;
         entry.prev = cacheTail;
         cacheTail = entry;
      }

      ++cacheSize;
   }

   /**
    * A non-null currentImage is returned as is, without touching the cache. Otherwise a cached
    * path is shared with its count raised, or a new entry starts at count 1. If createImage
    * throws, the path is printed and the entry is still cached with null data, so this and later
    * loads of that path return null.
    */
   public static Image loadImage(Image currentImage, String url) {
      ListNode entry;

      if (url == null) {
         return null;
      } else {
         if (currentImage == null) {
            entry = findEntryByKey(url);
            if (entry != null) {
               ++entry.refCount;
            } else {
               entry = new ListNode();

               try {
                  entry.data = Image.createImage(url);
               } catch (Exception e) {
                  System.out.println(url);
               }

               ++entry.refCount;
               entry.path = url;
               addEntry(entry);
            }

            currentImage = (Image)entry.data;
         }

         return currentImage;
      }
   }

   public static Animation loadResource(Animation currentResource, String url) {
      ListNode entry;

      if (url == null) {
         return null;
      } else {
         if (currentResource == null) {
            entry = findEntryByKey(url);
            if (entry != null) {
               ++entry.refCount;
            } else {
               entry = new ListNode();

               try {
                  Animation newResource = new Animation();
                  newResource.load(url);
                  entry.data = newResource;
               } catch (Exception e) {
                  System.out.println(url);
               }

               ++entry.refCount;
               entry.path = url;
               addEntry(entry);
            }

            currentResource = (Animation)entry.data;
         }

         return currentResource;
      }
   }

   /**
    * When the head being removed is the only entry, both ends become null so addEntry sees an
    * empty list again. The entry's fields are then cleared and the count lowered.
    */
   private static void removeEntry(ListNode entry) {
      if (entry == cacheHead) {
         if (cacheSize > 1) {
            cacheHead = entry.next;
         } else {
            cacheTail = null;
            cacheHead = null;
         }
      } else if (entry == cacheTail) {
         cacheTail = entry.prev;
      } else {
         ListNode prevEntry = entry.prev;
         prevEntry.next = entry.next;
         entry.next.prev = prevEntry;
      }

      entry.data = null;
      entry.prev = null;
      entry.path = null;
      entry.next = null;
      --cacheSize;
   }

   /**
    * Matching is by reference, so only the exact object a load returned is found. Null and
    * uncached objects are ignored.
    */
   public static void release(Object resource) {
      if (resource != null) {
         ListNode entry = findEntryByResource(resource);
         if (entry != null) {
            if (entry.refCount > 1) {
               --entry.refCount;
            } else {
               removeEntry(entry);
            }
         }
      }
   }

   /**
    * img is a strip of digitCount equal-width glyphs, with '0' to '9' at indices 0 to 9. For
    * example, a 110-pixel strip with digitCount 11 gives 10-pixel glyphs. Drawing "12" at x 0 with
    * spacing 2 uses source x 10, then 20, and returns 24, the x after the last glyph and its
    * spacing.
    */
   public static int drawDigits(Graphics g, Image img, int digitCount, String text, int x, int y, int spacing) {
      int i = 0;
      int digitWidth = img.getWidth() / digitCount;
      int digitHeight = img.getHeight();
      int value = 0;

      for(i = 0; i < text.length(); ++i) {
         // '/', '+' and '-' share the glyph after the digits
         if (text.charAt(i) != '/' && text.charAt(i) != '+' && text.charAt(i) != '-') {
            value = text.charAt(i) - 48;
         } else {
            value = 10;
         }

         drawSubImage(g, img, digitWidth * value, 0, digitWidth, digitHeight, x, y);
         x += digitWidth + spacing;
      }

      return x;
   }

   /**
    * Clips to the destination rectangle and draws the whole image shifted by (offsetX - x, offsetY
    * - y), so only the source rectangle at (x, y) shows. The clip is then reset to a fixed 320 by
    * 240 area, not to the caller's clip.
    */
   public static void drawSubImage(Graphics g, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
      g.setClip(offsetX, offsetY, width, height);
      g.drawImage(image, offsetX - x, offsetY - y, 0);
      g.setClip(0, 0, 320, 240);
   }

   public static void drawSubImageClipped(Graphics g, Image image, int x, int y, int width, int height, int offsetX, int offsetY, int maxWidth, int maxHeight) {
      g.setClip(offsetX, offsetY, width, height);
      g.drawImage(image, offsetX - x, offsetY - y, 0);
      g.setClip(0, 0, maxWidth, maxHeight);
   }

   /**
    * Each framesData row holds the source x, y, width and height of one frame.
    */
   public static void drawFrame(Graphics g, Image image, int[][] framesData, int frameIndex, int offsetX, int offsetY) {
      drawSubImage(g, image, framesData[frameIndex][0], framesData[frameIndex][1], framesData[frameIndex][2], framesData[frameIndex][3], offsetX, offsetY);
   }

   public static void drawRegionImage(Graphics g, Image img, int x, int y, int width, int height, int rotation, int oX, int oY, int anchor) {
      g.drawRegion(img, x, y, width, height, rotation, oX, oY, anchor);
   }
}
