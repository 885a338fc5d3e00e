/*
 * Keeps one shared copy of each loaded image or animation in a static doubly linked list keyed by
 * path, with a reference count per entry. cachedImage and cachedAnimation either raise the count
 * of an existing entry or load a new entry and append it. release finds the entry by object
 * identity and unlinks it when its count is 1 or less. All list state is static, so all callers
 * share the same entries. The drawing helpers clip the Graphics to a destination rectangle so that
 * only one region of a sprite sheet shows, then reset the clip.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceCache {
    private static final Random random = new Random();
    
    static {
        random.setSeed(System.currentTimeMillis());
    }

    private static long[] seedBuffer;
    /**
     * The list runs from head to tail through nextNode. size counts linked nodes, and removeNode
     * uses it to recognise the last one.
     */
    static CacheNode head;
    static CacheNode tail;
    static int size;

    /**
     * Maps a random int onto max - min + 1 values starting at min: for min 3, max 5 and a draw of
     * -7, abs gives 7, 7 % 3 = 1, and 1 + 3 = 4.
     */
    public static final int randomInt(int min, int max) {
    	return (Math.abs(random.nextInt()) % (max-min+1))+min;
    }

    /**
     * Linear search by path using equals; nodes whose path was cleared are skipped.
     */
    private static CacheNode findByKey(String key) {
        for (CacheNode curr = head; curr != null; curr = curr.nextNode) {
            if (curr.resourcePath == null) continue;
            if (!curr.resourcePath.equals(key)) continue;
            return curr;
        }
        return null;
    }

    /**
     * Matches by identity, not equals, so only the exact object handed out by cachedImage or
     * cachedAnimation is found.
     */
    private static CacheNode findByValue(Object value) {
        for (CacheNode curr = head; curr != null; curr = curr.nextNode) {
            if (curr.cachedResource == null || curr.cachedResource != value) continue;
            return curr;
        }
        return null;
    }

    private static void append(CacheNode node) {
        if (head == tail && head == null) {
            head = tail = node;
        } else {
            tail.nextNode = node;
            node.prevNode = tail;
            tail = node;
        }
        ++size;
    }

    public static Image ensureImage(String path, Image image) {
        if (path == null) {
            return null;
        }
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return image;
        }
        return image;
    }

    /**
     * A non-null image is returned unchanged, so callers can pass their field and load only while
     * it is null. A failed load still stores a node with a null resource under path, so later
     * calls for that path return null and add to its count.
     */
    public static Image cachedImage(Image image, String path) {
        if (path == null) {
            return null;
        }
        if (image == null) {
            CacheNode node = findByKey(path);
            if (node != null) {
                ++node.refCount;
            } else {
                node = new CacheNode();
                try {
                    node.cachedResource = Image.createImage(path);
                }
                catch (Exception e) {
                    System.out.println(path);
                }
                ++node.refCount;
                node.resourcePath = path;
                ResourceCache.append(node);
            }
            return (Image)node.cachedResource;
        }
        return image;
    }

    /**
     * Same sharing rules as cachedImage, with the node holding an Animation built by load(path).
     */
    public static Animation cachedAnimation(Animation animation, String path) {
        if (path == null) {
            return null;
        }
        if (animation == null) {
            CacheNode node = findByKey(path);
            if (node != null) {
                ++node.refCount;
            } else {
                node = new CacheNode();
                try {
                    Animation created = new Animation();
                    created.load(path);
                    node.cachedResource = created;
                } catch (Exception e) {
                    System.out.println(path);
                }
                ++node.refCount;
                node.resourcePath = path;
                append(node);
            }
            return (Animation)node.cachedResource;
        }
        return animation;
    }

    private static void removeNode(CacheNode node) {
        if (node == head) {
            if (ResourceCache.size > 1) {
                head = node.nextNode;
            } else {
                tail = null;
                head = null;
            }
        } else if (node == tail) {
            tail = node.prevNode;
        } else {
            CacheNode prev = node.prevNode;
            prev.nextNode = node.nextNode;
            node.nextNode.prevNode = prev;
        }
        node.cachedResource = null;
        node.prevNode = null;
        node.resourcePath = null;
        node.nextNode = null;
        --ResourceCache.size;
    }

    /**
     * Each cachedImage or cachedAnimation hit needs one matching release: a count above 1 is
     * decremented, and the last release unlinks the node. Null and unknown objects are ignored.
     */
    public static void release(Object resource) {
        if (resource == null) {
            return;
        }
        CacheNode node = ResourceCache.findByValue(resource);
        if (node == null) {
            return;
        }
        if (node.refCount > 1) {
            --node.refCount;
            return;
        }
        ResourceCache.removeNode(node);
    }

    
    /**
     * The sheet holds numDigits equal cells, with '0' at cell 0. With a 110 px sheet, 11 cells and
     * spacing 2, "12" at x 5 draws cell 1 at x 5 and cell 2 at x 17, then returns 29.
     */
    public static int drawDigits(Graphics g, Image digits, int numDigits, String number, int x, int y, int spacing) {
        int digitWidth = digits.getWidth() / numDigits;
        int height = digits.getHeight();
        int drawX = x;
        for (int i = 0; i < number.length(); ++i) {
            int digit;
            // '/', '+' and '-' share the glyph after the ten digits
            if (number.charAt(i) == '/' || (number.charAt(i) == '+' || number.charAt(i) == '-')) {
                digit = 10;
            } else {
                digit = number.charAt(i) - 48;
            }
            ResourceCache.drawSpriteRegion(g, digits, digitWidth * digit, 0, digitWidth, height, drawX, y);
            drawX += digitWidth + spacing;
        }
        return drawX;
    }

    /**
     * The whole sprite is offset so the source point lands on the destination and the clip hides
     * the rest; srcX 20 and destX 17 draw the sprite at x -3. The clip is then reset to 240 x 320.
     */
    public static void drawSpriteRegion(Graphics g, Image sprite, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY) {
        g.setClip(destX, destY, srcWidth, srcHeight);
        g.drawImage(sprite, destX - srcX, destY - srcY, 0);
        g.setClip(0, 0, 240, 320);
    }

    public static void drawSpriteRegionClipped(Graphics g, Image sprite, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY, int clipWidth, int clipHeight) {
        g.setClip(destX, destY, srcWidth, srcHeight);
        g.drawImage(sprite, destX - srcX, destY - srcY, 0);
        // Resets the clip to a caller-given size instead of the full 240 x 320 screen.
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Each frames row is read as srcX, srcY, width, height.
     */
    public static void drawFrame(Graphics g, Image sprite, int[][] frames, int frameIndex, int destX, int destY) {
        int[] frame = frames[frameIndex];
        ResourceCache.drawSpriteRegion(g, sprite, frame[0], frame[1], frame[2], frame[3], destX, destY);
    }

    /**
     * Passes straight to Graphics.drawRegion, whose transform argument can rotate or mirror the
     * region.
     */
    public static void drawRegion(Graphics g, Image sprite, int srcX, int srcY, int srcWidth, int srcHeight, int rotate, int destX, int destY, int anchor) {
        g.drawRegion(sprite, srcX, srcY, srcWidth, srcHeight, rotate, destX, destY, anchor);
    }
}
