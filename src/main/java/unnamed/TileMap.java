/*
 * Loads one scene from a packed resource and renders it each frame. loadScene reads the tile grid,
 * buildings, sprites, portals and script in a fixed stream order, cuts the tile sets into 16-pixel
 * tiles and builds the draw table, so it must run before paint. Tiles live in a 256 by 352
 * off-screen buffer that wraps both ways, and the static cachedX and cachedY record which tile
 * block it holds. Scrolling therefore redraws only the strips that came into view before the
 * buffer is copied onto the 240 by 320 screen. paint then draws and moves sprites, re-sorts them
 * by depth and draws the minimap panel with markers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * loadScene sets this to the scene's stored unsigned short times 1000, and timeLeft starts
     * equal to it.
     */
    public static long timeLimit = 0L;
    public static long timeLeft = 0L;
    /**
     * Holds one row per sprite: a kind and a sprite array index. paint acts on rows of kind 1 in
     * table order, and sortSprites refills the table.
     */
    private int[][] drawOrderTable;
    /**
     * Holds 16 by 22 tiles, one more column and two more rows than the screen shows, so a view
     * starting mid-tile still fits. World pixel (px, py) sits at buffer (px % 256, py % 352).
     */
    static Image tileBuffer = Image.createImage(256, 352);
    public static Graphics tileBufferGraphics = tileBuffer.getGraphics();
    static final int[] mirrorModes = {0, 2, 1, 1};
    /**
     * Indexed by a tile's two flip bits. With the MIDP transform values, 1 maps to 2 (horizontal
     * mirror), 2 maps to 1 (mirror turned 180 degrees, a vertical flip) and 3 maps to 3 (a
     * 180-degree turn).
     */
    public static final short[] flipModes = new short[]{0, 2, 1, 3};
    /**
     * loadScene reads the resource named by this number plus ".scn".
     */
    public static int sceneId = 29;
    public boolean loaded = false;
    public short columns;
    public short rows;
    public short pixelWidth;
    public short pixelHeight;
    public short musicId;
    public String sceneName;
    /**
     * Indexed [row][column]. The low 9 bits are the image index, with 511 meaning no image. Bit 11
     * (2048) marks a tile that is counted and drawn with an overlay, and bits 12 and 13 pick the
     * flip.
     */
    public short[][] tiles;
    public short[] tileSetIds;
    public Image[] tileImages;
    public Script script;
    public Sprite[] sprites;
    public Portal[] portals;
    public short[] buildingSequences;
    public short[][] buildingPositions;
    public byte[] buildingFlags;
    public static Hashtable imageCache = new Hashtable();
    /**
     * Tile column and row of the block held in tileBuffer, or -1 when nothing is cached. Because
     * these are static, every map shares this one cache.
     */
    static int cachedX = -1;
    static int cachedY = -1;

    /**
     * Copies a width by height block from buffer position (srcX, srcY) to (destX, destY). It clips
     * to the destination and shifts the whole buffer, anchored at its top left. The clip is reset to
     * the full screen afterwards, so any clip the caller set is lost.
     */
    private static final void drawClippedRegion(int srcX, int srcY, int width, int height, int destX, int destY, Graphics graphics) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(tileBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    private final void paintTilesAt(Graphics graphics, int x, int y) {
        // These are the tiles under the view's top left corner, so x 300, y 400 gives column 18,
        // row 25.
        int column = x / 16;
        int row = y / 16;
        // With a valid cache only the strips that came into view are drawn. Otherwise the whole 16
        // by 22 block is painted.
        if (cachedY != -1 && cachedX != -1) {
            int newRow = cachedY;
            int newColumn = cachedX;
            if (column != cachedX) {
                newColumn = column;
            }

            if (row != cachedY) {
                newRow = row;
            }

            // redraw the columns that scrolled into view
            if (newColumn != cachedX) {
                int fromColumn;
                int toColumn;
                // Moving left draws the new columns up to the old left edge, and moving right
                // draws past the old 16-column block. Going from cachedX 10 to 12 draws columns 26
                // and 27 over the 22 rows starting at the new row.
                if (newColumn < cachedX) {
                    fromColumn = newColumn;
                    toColumn = cachedX;
                } else {
                    fromColumn = cachedX + 16;
                    toColumn = newColumn + 16;
                }

                this.drawTileRange(fromColumn, newRow, toColumn, newRow + 22);
            }

            // redraw the rows that scrolled into view
            if (newRow != cachedY) {
                int fromRow;
                int toRow;
                // Rows follow the same pattern against the 22-row height, so going from cachedY 5
                // to 7 draws rows 27 and 28.
                if (newRow < cachedY) {
                    fromRow = newRow;
                    toRow = cachedY;
                } else {
                    fromRow = cachedY + 22;
                    toRow = newRow + 22;
                }

                int fromColumn;
                int toColumn;
                // Row strips cover only the columns shared by the old and new blocks, because
                // newly scrolled columns were already drawn at full height. Going from cachedX 10
                // to 12 gives columns 12 to 25.
                if (newColumn == cachedX) {
                    fromColumn = cachedX;
                    toColumn = cachedX + 16;
                } else if (newColumn < cachedX) {
                    fromColumn = cachedX;
                    toColumn = newColumn + 16;
                } else {
                    fromColumn = newColumn;
                    toColumn = cachedX + 16;
                }

                this.drawTileRange(fromColumn, fromRow, toColumn, toRow);
            }

            cachedY = newRow;
            cachedX = newColumn;
        } else {
            this.drawTileRange(column, row, column + 16, row + 22);
            cachedX = column;
            cachedY = row;
        }

        // the buffer wraps around, so the view is copied in four parts
        int offsetX = x % 256;
        // The copy uses four rectangles: the buffer from the offsets onward, then its left edge,
        // top edge and top left corner fill the rest of the screen. With x 300, y 400 the offsets
        // are 44 and 48, so the first part is 212 by 304 and the others fill the last 28 columns
        // and 16 rows.
        int offsetY = y % 352;
        int firstWidth = 256 - offsetX;
        int firstHeight = 352 - offsetY;
        drawClippedRegion(offsetX, offsetY, firstWidth, firstHeight, 0, 0, graphics);
        drawClippedRegion(0, offsetY, 240 - firstWidth, firstHeight, firstWidth, 0, graphics);
        drawClippedRegion(offsetX, 0, firstWidth, 320 - firstHeight, 0, firstHeight, graphics);
        drawClippedRegion(0, 0, 240 - firstWidth, 320 - firstHeight, firstWidth, firstHeight, graphics);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Finds a sprite by the index it got at load time. sortSprites reorders the array, so array
     * position and index can differ. Returns -1 when no sprite has that index.
     */
    public int findSpriteIndex(int index) {
        for(int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i].index == index) {
                return i;
            }
        }

        return -1;
    }

    public void paint(Graphics graphics, int x, int y) {
        this.paintTilesAt(graphics, x, y);
        int slot = 0;

        int spriteIndex;
        while(slot < this.drawOrderTable.length) {
            spriteIndex = this.drawOrderTable[slot][1];
            // Only rows of kind 1 are acted on, and any other kind just advances the slot.
            switch(this.drawOrderTable[slot][0]) {
                default:
                    ++slot;
                    break;
                case 1:
                    // Sprites in state 2 are neither drawn nor moved. A drawn sprite follows its
                    // path if it has one, otherwise its return path, otherwise it steps toward
                    // targetX and targetY when not already there.
                    if (this.sprites[spriteIndex].state != 2) {
                        this.sprites[spriteIndex].paint(graphics, x, y);
                        this.sprites[spriteIndex].depthAt(this.sprites[spriteIndex].y);
                        if (this.sprites[spriteIndex].path != null) {
                            this.sprites[spriteIndex].followPath(false);
                        } else if (this.sprites[spriteIndex].returnPath != null) {
                            this.sprites[spriteIndex].followPath(true);
                        } else if (this.sprites[spriteIndex].x != this.sprites[spriteIndex].targetX || this.sprites[spriteIndex].y != this.sprites[spriteIndex].targetY) {
                            this.sprites[spriteIndex].moveToTarget(true);
                        }
                    }

                    ++slot;
            }
        }

        // Sorting after the moves puts the next frame's table in the new depth order.
        this.sortSprites();
        // barY sits one frame height below the frame row, so both HUD frames end exactly at the
        // bar's top edge.
        int frameHeight = GameCanvas.hudFrames[2][3];
        int barX = 170;
        int barY = 31 + frameHeight;
        // Centers the bar image and its mirrored copy around the 60-pixel minimap. The copy is
        // drawn right-anchored at x 230. A 40-pixel bar image gives an offset of (80 -
        // 60) / 2 = 10.
        int barOffset = (GameCanvas.barImage.getWidth() * 2 - 60) / 2;
        ResourceCache.drawFrame(graphics, GameCanvas.hudSheet, GameCanvas.hudFrames, 2, barX + 5, barY - frameHeight);
        ResourceCache.drawFrame(graphics, GameCanvas.hudSheet, GameCanvas.hudFrames, 2, barX + 60 - 12, barY - frameHeight);
        graphics.drawImage(GameCanvas.barImage, barX - barOffset, barY, 0);
        ResourceCache.drawRegion(graphics, GameCanvas.barImage, 0, 0, GameCanvas.barImage.getWidth(), GameCanvas.barImage.getHeight(), 2, 230, barY, Graphics.TOP | Graphics.RIGHT);
        // Copies a 60 by 60 block of pixelBuffer, with row stride 60 and alpha, to x 170 one pixel
        // below the bar top.
        graphics.drawRGB(GameCanvas.pixelBuffer, 0, 60, barX, barY + 1, 60, 60, true);
        int i = 0;

        // Types 1, 14, 15, 23 and 24 get a map marker in one of three colours. Sprites in state 2
        // and all other types get none.
        while(i < this.sprites.length) {
            if (this.sprites[i].state != 2) {
                switch(this.sprites[i].type) {
                    case 1:
                        this.sprites[i].drawMarker(graphics, 16711680);
                        break;
                    case 14:
                    case 15:
                    case 23:
                        this.sprites[i].drawMarker(graphics, 0);
                        break;
                    case 24:
                        this.sprites[i].drawMarker(graphics, 15584256);
                        break;
                    default:
                        break;
                }
            }

            ++i;
        }

    }

    /**
     * These sprites stay ahead of the depth order in sortSprites. Types 3, 32 and 41 to 44 always
     * qualify, and types 37 to 40 qualify only while their state is 1.
     */
    private boolean isOverlaySprite(Sprite sprite) {
        switch(sprite.type) {
            case 3:
            case 32:
            case 41:
            case 42:
            case 43:
            case 44:
                return true;
            case 37:
            case 38:
            case 39:
            case 40:
                if (sprite.state == 1) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Reorders sprites in place, then refills drawOrderTable. Overlay sprites gather at the front,
     * other sprites follow in rising depthAt(y) order, and sprites with a positive removalTimer
     * move to the end and fall outside count.
     */
    private void sortSprites() {
        int count = this.sprites.length;

        // leading overlay sprites keep their place
        int index;
        for(index = 0; index < this.sprites.length && this.isOverlaySprite(this.sprites[index]); ++index) {
        }

        int otherDepth = 0;
        while(index < count) {
            // A pending removal rotates to the array end and count shrinks. The same index is then
            // checked again, because the next sprite has shifted into it. The last array element
            // is left in place.
            if (this.sprites[index].removalTimer > 0) {
                if (index < this.sprites.length - 1) {
                    Sprite sprite = this.sprites[index];
                    System.arraycopy(this.sprites, index + 1, this.sprites, index, this.sprites.length - index - 1);
                    this.sprites[this.sprites.length - 1] = sprite;
                    --count;
                    continue;
                }
            } else if (!this.isOverlaySprite(this.sprites[index]) || index <= 0) {
                // This is an insertion step: scan back to the first earlier sprite that is no
                // deeper or is an overlay, and insert just after it. Equal depths keep their
                // order. A sprite shallower than every earlier one goes to index 0.
                int depth = this.sprites[index].depthAt(this.sprites[index].y);
                int other = index - 1;
                while(true) {
                    if (other < 0) {
                        break;
                    }

                    otherDepth = this.sprites[other].depthAt(this.sprites[other].y);
                    if (depth >= otherDepth || this.isOverlaySprite(this.sprites[other])) {
                        if (other < index - 1) {
                            Sprite sprite = this.sprites[index];
                            System.arraycopy(this.sprites, other + 1, this.sprites, other + 2, index - other - 1);
                            this.sprites[other + 1] = sprite;
                        }
                        break;
                    }

                    if (other == 0 && depth < otherDepth) {
                        Sprite sprite = this.sprites[index];
                        System.arraycopy(this.sprites, 0, this.sprites, 1, index - other);
                        this.sprites[0] = sprite;
                        break;
                    }

                    --other;
                }
            } else {
                // An overlay found after the leading run moves to index 0, so later overlays end
                // up ahead of earlier ones.
                Sprite sprite = this.sprites[index];
                System.arraycopy(this.sprites, 0, this.sprites, 1, index);
                this.sprites[0] = sprite;
            }

            ++index;
        }

        int spriteSlot = 0;
        int otherSlot = 0;

        // Because otherSlot stays 0, row i always becomes {1, i}. paint therefore draws sprites in
        // sorted array order, including the removal-pending tail past count.
        for(int i = 0; i < this.drawOrderTable.length; ++i) {
            if (spriteSlot >= count) {
                if (otherSlot < 0) {
                    this.drawOrderTable[i][0] = 0;
                    this.drawOrderTable[i][1] = otherSlot;
                    ++otherSlot;
                } else {
                    this.drawOrderTable[i][0] = 1;
                    this.drawOrderTable[i][1] = spriteSlot;
                    ++spriteSlot;
                }
            } else if (otherSlot == 0) {
                this.drawOrderTable[i][0] = 1;
                this.drawOrderTable[i][1] = spriteSlot;
                ++spriteSlot;
            } else if (this.sprites[spriteSlot].depthAt(this.sprites[spriteSlot].y) < otherDepth) {
                this.drawOrderTable[i][0] = 1;
                this.drawOrderTable[i][1] = spriteSlot;
                ++spriteSlot;
            } else {
                this.drawOrderTable[i][0] = 0;
                this.drawOrderTable[i][1] = otherSlot;
                ++otherSlot;
            }
        }

    }

    /**
     * Reads a resource under "/" one byte at a time, grows the array by 1024 whenever it is full,
     * then trims it to the exact length. A 1500-byte resource grows to 2048 and is cut to 1500,
     * and an empty one gives a zero-length array.
     */
    public byte[] readResource(String name) throws IOException {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
        int length = 0;
        byte[] data = new byte[1024];

        int read;
        while((read = stream.read()) != -1) {
            if (length == data.length) {
                byte[] old = data;
                data = new byte[data.length + 1024];
                System.arraycopy(old, 0, data, 0, old.length);
            }

            data[length] = (byte)(read & 255);
            ++length;
        }
        stream.close();

        if (length < data.length) {
            byte[] old = data;
            data = new byte[length];
            System.arraycopy(old, 0, data, 0, length);
        }

        return data;
    }

    /**
     * Each read must match the file layout in order, since only the counts tell how many records
     * follow. Any exception is printed and loading stops there, leaving the fields read so far.
     */
    public void loadScene() {
        try {
            String path = sceneId + ".scn";
            byte[] data = this.readResource(path);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            // The name length is one byte, and each character takes two bytes through readChar.
            int nameLength = stream.read();
            StringBuffer name = new StringBuffer(nameLength);

            int i;
            for(i = 0; i < nameLength; ++i) {
                name.append(stream.readChar());
            }

            this.sceneName = name.toString();
            this.musicId = stream.readShort();
            int tileSetCount = stream.readUnsignedByte();
            this.tileSetIds = new short[tileSetCount];

            for(i = 0; i < tileSetCount; ++i) {
                this.tileSetIds[i] = stream.readShort();
            }

            // This starts empty and is filled once the stream is parsed and the tile set images
            // are read.
            this.tileImages = new Image[0];
            this.columns = stream.readShort();
            this.rows = stream.readShort();
            this.pixelWidth = (short)(this.columns * 16);
            this.pixelHeight = (short)(this.rows * 16);
            timeLimit = stream.readUnsignedShort() * 1000;
            timeLeft = timeLimit;
            GameCanvas.savedCount = 0;
            // Tiles are stored row by row. Each tile with bit 2048 adds to savedCount, which also
            // becomes startScore.
            this.tiles = new short[this.rows][this.columns];

            for(i = 0; i < this.rows; ++i) {
                for(int column = 0; column < this.columns; ++column) {
                    this.tiles[i][column] = (short)stream.readUnsignedShort();
                    if ((this.tiles[i][column] & 2048) != 0) {
                        ++GameCanvas.savedCount;
                    }
                }
            }

            GameCanvas.startScore = GameCanvas.savedCount;
            short buildingSpriteCount = (short)stream.read();
            Animation[] buildingSprites = new Animation[buildingSpriteCount];

            for(i = 0; i < buildingSpriteCount; ++i) {
                buildingSprites[i] = this.loadSprite(stream.readShort() + ".bs");
            }

            short buildingCount = stream.readShort();
            this.buildingSequences = new short[buildingCount];
            this.buildingPositions = new short[buildingCount][2];
            this.buildingFlags = new byte[buildingCount];

            for(i = 0; i < buildingCount; ++i) {
                // Each building record is a skipped byte, a sequence byte, two shorts and a flag byte.
                stream.read();
                this.buildingSequences[i] = (short)stream.read();
                this.buildingPositions[i][0] = stream.readShort();
                this.buildingPositions[i][1] = stream.readShort();
                this.buildingFlags[i] = (byte)stream.read();
            }

            byte spriteCount = stream.readByte();
            this.sprites = new Sprite[spriteCount];
            int extraCount = 0;
            GameCanvas.totalCount = 0;

            // Type 14 becomes GameCanvas.hud, type 24 adds to totalCount, and each type 45
            // reserves 5 extra sprites.
            for(i = 0; i < spriteCount; ++i) {
                this.sprites[i] = new Sprite();
                this.sprites[i].index = i;
                this.sprites[i].load(stream);
                if (this.sprites[i].type == 14) {
                    GameCanvas.hud = this.sprites[i];
                } else if (this.sprites[i].type == 45) {
                    extraCount += 5;
                } else if (this.sprites[i].type == 24) {
                    ++GameCanvas.totalCount;
                }
            }

            // append the extra sprites needed by sprites of type 45
            if (extraCount > 0) {
                Sprite[] oldSprites = this.sprites;
                this.sprites = new Sprite[oldSprites.length + extraCount];
                System.arraycopy(oldSprites, 0, this.sprites, 0, oldSprites.length);
                i = oldSprites.length;

                while(i < this.sprites.length) {
                    // Extras are created as type 90 in state 2, with indexes following the loaded
                    // sprites, so two type 45 sprites add 10.
                    this.sprites[i] = new Sprite();
                    this.sprites[i].index = i;
                    this.sprites[i].type = 90;
                    this.sprites[i].state = 2;
                    this.sprites[i].mode = 1;
                    this.sprites[i].appearance = Sprite.appearances[2];
                    ++i;
                }
            }

            // Portals and then the script read the rest of the stream.
            int portalCount = stream.readUnsignedShort();
            this.portals = new Portal[portalCount];

            for(i = 0; i < portalCount; ++i) {
                this.portals[i] = new Portal(this, stream);
            }

            this.script = new Script(this.sceneName, stream);
            stream.close();

            // cut every tile set into 16x16 tiles
            for(i = 0; i < this.tileSetIds.length; ++i) {
                // Each tile set is a strip whose width/16 tiles are appended, so tile numbers run
                // on across sets. With a 160-pixel first set, the second set starts at tile 10,
                // and tile 11 is cut at x 16*11 - 160 = 16.
                data = this.readResource(this.tileSetIds[i] + ".ts");
                stream = new DataInputStream(new ByteArrayInputStream(data));
                Image tileSet = Image.createImage(stream);
                Image[] oldImages = this.tileImages;
                this.tileImages = new Image[oldImages.length + tileSet.getWidth() / 16];
                System.arraycopy(oldImages, 0, this.tileImages, 0, oldImages.length);
                int tile = oldImages.length;

                while(tile < this.tileImages.length) {
                    this.tileImages[tile] = Image.createImage(tileSet, 16 * tile - oldImages.length * 16, 0, 16, 16, 0);
                    ++tile;
                }

            }

            if (this.sprites != null && this.sprites.length > 0) {
                // The static shared frames load only while still null, through the first sprite.
                if (Sprite.sharedFrames == null) {
                    this.sprites[0].loadSharedFrames();
                }

                i = 0;

                while(i < this.sprites.length) {
                    this.sprites[i].init();
                    ++i;
                }
            }

            // The table is sized to the final sprite count, extras included, before the first
            // sort.
            this.drawOrderTable = new int[this.sprites.length][2];
            this.sortSprites();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
        }
    }

    /**
     * Reads a short animation id and fetches "/<id>.a" through ResourceCache, then reads one more
     * byte and ignores it. Returns null on any failure.
     */
    public Animation loadSprite(String name) {
        try {
            byte[] data = this.readResource(name);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            short animationId = stream.readShort();
            Animation animation = ResourceCache.cachedAnimation(null, "/" + animationId + ".a");
            stream.read();
            stream.close();
            return animation;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws tiles from (fromColumn, fromRow) up to, but not including, (toColumn, toRow) into
     * tileBuffer, with the range clamped to the map. Buffer positions wrap, so column 15 lands at
     * x 240 and column 16 at x 0. A start past the end draws nothing.
     */
    private final void drawTileRange(int fromColumn, int fromRow, int toColumn, int toRow) {
        if (toRow > this.rows) {
            toRow = this.rows;
        }

        if (toColumn > this.columns) {
            toColumn = this.columns;
        }

        if (fromColumn < 0) {
            fromColumn = 0;
        }

        if (fromRow < 0) {
            fromRow = 0;
        }

        int startY = fromRow * 16 % 352;
        int startX = fromColumn * 16 % 256;
        int drawY = startY;

        for(int row = fromRow; row < toRow; ++row) {
            int drawX = startX;

            for(int column = fromColumn; column < toColumn; ++column) {
                this.drawTile(drawX, drawY, this.tiles[row][column], tileBufferGraphics);
                drawX += 16;
                if (drawX >= 256) {
                    drawX -= 256;
                }
            }

            drawY += 16;
            if (drawY >= 352) {
                drawY -= 352;
            }
        }

    }

    /**
     * Image index 511 fills the cell with a solid colour. Flip bits of 0 draw the image directly,
     * and any other value goes through drawRegion with the transform from flipModes.
     */
    public void drawTile(int x, int y, int tile, Graphics graphics) {
        int overlayFlag = 2048;
        short imageIndex = (short)(tile & 511);
        if (imageIndex < 511) {
            int flip = tile >>> 12 & 3;
            if (flip == 0) {
                graphics.drawImage(this.tileImages[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                TileDraw.drawTileRegion(this.tileImages[imageIndex], 0, 0, 16, 16, flipModes[flip], x, y, graphics);
            }

            // Draws one third of scoreImage over the tile, chosen by difficulty and clipped to the
            // buffer. A 48-pixel image with difficulty 2 uses the 16-pixel frame at x 32.
            if ((tile & overlayFlag) != 0) {
                int frameWidth = GameCanvas.scoreImage.getWidth() / 3;
                int frameX = GameCanvas.difficulty * GameCanvas.scoreImage.getWidth() / 3;
                int frameY = 0;
                int frameHeight = GameCanvas.scoreImage.getHeight();
                ResourceCache.drawSpriteRegionClipped(graphics, GameCanvas.scoreImage, frameX, frameY, frameWidth, frameHeight, x, y, 256, 352);
            }
        } else {
            graphics.setColor(4442604);
            graphics.fillRect(x, y, 16, 16);
        }

    }

    /**
     * Repaints the full 16 by 22 tile block at pixel (x, y) and records it, so the next
     * paintTilesAt nearby draws only new strips.
     */
    public final void scrollTo(int x, int y) {
        cachedX = -1;
        cachedY = -1;
        int column = x / 16;
        int row = y / 16;
        this.drawTileRange(column, row, column + 16, row + 22);
        cachedX = column;
        cachedY = row;
    }
}
