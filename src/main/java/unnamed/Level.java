/*
 * Loads one map from the resource named by mapId and draws it each frame. loadMap reads the
 * header, the tiles, the units (split into buildingList and buildings by their flag), the
 * entities, the triggers and the script, then slices tileset images into 16x16 tiles. The tiles
 * are cached in a 336x272 back buffer that wraps around, indexed by world position modulo its
 * size: drawView redraws only the rows and columns newly scrolled into view and copies the buffer
 * to the 320x240 screen in four pieces. render layers the tiles, buildingList, effects, then
 * drawOrder, then clouds and the HUD. sortEntities rebuilds drawOrder after every frame. loadMap
 * must have run before render, since it creates tiles, buildings and drawOrder.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Level
{

    /**
     * sortEntities reorders this array every frame, so an array index does not identify an entity;
     * each entity's value holds its load index instead.
     */
    public Entity[] entities;
    public short heightPx;
    public short widthPx;
    public short[][] tiles;
    /**
     * One row per drawable item, as {kind, index}: kind 0 indexes buildings and unitPositions,
     * kind 1 indexes entities. loadMap sizes it to entities plus buildings, so each item gets
     * exactly one slot.
     */
    private int[][] drawOrder;
    public Trigger[] triggers;
    /**
     * Tile column and row of the area currently cached in the back buffer. -1 means the cache is
     * invalid, so the next drawView redraws it all. These are static, so every Level shares one
     * cache.
     */
    static int viewRow = -1, viewCol = -1;
   
    /**
     * 336x272 holds 21x17 tiles, one column and two rows more than the 20x15 tiles of the 320x240
     * screen, so the edge tiles of a view scrolled by part of a tile are already cached. Both
     * sizes are multiples of 16, so the wrapping in drawTiles always lands on a tile boundary.
     */
    static Image backBuffer = Image.createImage(336, 272);
    public static Graphics bufferGraphics = backBuffer.getGraphics();
    
    static final int[] layerOrder = { 0, 2, 1, 1 };
    /**
     * Indexed by the 2-bit transform field (bits 12 and 13) of a tile value in drawTile; index 0
     * is drawn without a transform.
     */
    public static final short[] tileFlags = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
    public ResourceFile script;
    /**
     * After loadMap this holds the units whose flag is not 1. It is parallel, index by index, to
     * unitTypes and unitPositions, and sortEntities merges it by depth with the entities.
     */
    static 	CoordMapper[] buildings;

    /**
     * loadMap reads the resource "<mapId>.scn".
     */
    public static int mapId = 29;
    public String name;
    public short version;
    public short[] tilesetIds;
    /**
     * Holds the 16x16 tiles of every tileset in order, appended one after another, so the tile id
     * in a map cell indexes across all tilesets together.
     */
    public Image[] tileImages;
    public short widthTiles;
    public short heightTiles;
    /**
     * In milliseconds: the map stores seconds, and loadMap multiplies them by 1000. maxTime keeps
     * the starting value.
     */
    public static long timer;
    public static long maxTime; 
    /**
     * One entry per unit in the order the units were read. A value of 1 marks a unit that
     * extractBuildings moves to buildingList. The array is not shrunk after the split.
     */
    public byte[] buildingFlags;
    public short[] unitTypes;
    public short[][] unitPositions;
    public short[] buildingIds;
    public short[][] buildingPositions;
    /**
     * Units with flag 1. render draws them before the effects and before everything in drawOrder,
     * so they always lie beneath those.
     */
    CoordMapper[] buildingList;
    public boolean active = false;
    public static Hashtable cache = new Hashtable();
	 
	
	/**
	 * A linear search on value, because sortEntities moves entities around. Returns -1 when no
	 * entity has that id.
	 */
	public int indexOfEntity(int id) {
		for(int i=0;i<entities.length;i++) {
			if(entities[i].value == id) {
				return i;
			}
		}
		return -1;
	}
    
    /**
     * Draws the whole buffer offset by (destX - sourceX, destY - sourceY), so the source point
     * lands on the destination point, and the clip limits the copy to the rectangle. The clip is
     * then reset to the full screen for later drawing.
     */
    private static final void clipDraw(int sourceX, int sourceY, int width, int height, int destX, int destY, Graphics g) {
        
        // draw clipped subimage
        g.setClip(destX, destY, width, height);
        g.drawImage(backBuffer, destX - sourceX, destY - sourceY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 320, 240);
       
    }

    /**
     * A pixel position maps to a tile by division by 16; for example viewX 40 gives column 2.
     */
    private final void drawView(Graphics g, int viewX, int viewY) {
        
        final int newCol = viewX / 16;
        final int newRow = viewY / 16;
        
        
        // The first call after a reset fills the whole 21x17 tile area.
        if(viewRow == -1 || viewCol == -1) {
            // draw everything
            drawTiles(newCol, newRow, newCol + (336/16), newRow + (272/16));
            viewCol = newCol;
            viewRow = newRow;
        }
        else {
            // Only the tiles that came into view are drawn. Because of the wrap, they overwrite
            // the buffer slots of the tiles that scrolled out.
            int drawCol = viewCol, drawRow = viewRow;
            
            // insert new tiles as they pop into view
            if(newCol != viewCol) {
                drawCol = newCol;
            }
            if(newRow != viewRow) {
                drawRow = newRow;
            }
            
            // check for horizontal drift
            if(drawCol != viewCol) {
                // draw left side or right side of screen?
                final int startX, startY = drawRow;
                final int endX, endY = drawRow + (272/16);
                
                // For example, moving from viewCol 5 to drawCol 4 draws column 4 only. Moving from
                // 5 to 6 draws column 26 (5 + 21), whose buffer x, (26*16)%336 = 80, is the slot
                // column 5 held.
                if(drawCol < viewCol) {
                    // new columns on the left
                    startX = drawCol ;
                    endX = viewCol;
                }
                else {
                    // new columns on the right
                    startX = viewCol + (336/16);
                    endX = drawCol + (336/16);
                }
                
                // draw tiles clipped to screen
                drawTiles(startX, startY, endX, endY);
            }
            
            // check for vertical drift
            if(drawRow != viewRow) {
                // draw top side or bottom in full?
                final int startX, startY;
                // This pass draws the new rows only across the columns the old and new views
                // share. The horizontal pass has already drawn the new columns over the full new
                // height, so the corner is not drawn twice.
                final int endX, endY;
                
                // draw new top row or bottom row all the way across
                if(drawRow < viewRow) {
                    // new rows on top
                    startY = drawRow;
                    endY = viewRow;
                }
                else {
                    // new rows at the bottom
                    startY = viewRow + (272/16);
                    endY = drawRow + (272/16);
                }
                // compute full width
                if(drawCol == viewCol) {
                    // same as standard draw range
                    startX = viewCol;
                    endX = viewCol + (336/16);
                }
                else if(drawCol < viewCol) {
                    // on left
                    startX = viewCol;
                    endX = drawCol + (336/16);
                }
                else {
                    // on right
                    startX = drawCol;
                    endX = viewCol + (336/16);
                }
                
                // draw tiles clipped to screen
                drawTiles(startX, startY, endX, endY);
            }
            
            
            // record new top-left   
            viewRow = drawRow;
            // From here on, the cache holds tiles drawCol..drawCol+20 and drawRow..drawRow+16.
            viewCol = drawCol;
            
        }
        
        
        
        // blit buffer draw everything in world space
        // but clip to viewport
        
        // compute quadrant rectangles
        final int vpX = viewX % 336;
        // (vpX, vpY) is where the view's top-left pixel sits in the wrapped buffer, and width1 and
        // height1 are the distances from there to the buffer's right and bottom edges. For
        // example, viewX 400 gives vpX 64 and width1 272: screen x 0..271 comes from buffer x 64,
        // and screen x 272..319 wraps to buffer x 0.
        final int vpY = viewY % 272;
        final int width1 = 336 - vpX;
        final int height1 = 272 - vpY;
        
        // draw 4 quadrants
        clipDraw(vpX, vpY, width1, height1, 0, 0, g);
        clipDraw(0, vpY, 320 - width1, height1, width1, 0, g);
        clipDraw(vpX, 0, width1, 240 - height1, 0, height1, g);
        clipDraw(0, 0, 320 - width1, 240 - height1, width1, height1, g);
       
        g.setClip(0, 0, 320, 240);
    }

    /**
     * The drawing order sets the layering: tiles, flag-1 buildings, effects, the depth-sorted
     * buildings and entities, clouds, the gauge, and finally the minimap dots.
     */
    public void render(Graphics g, int viewX, int viewY)
    {
        // draw base tiles
        drawView(g, viewX, viewY);
        
        if (buildingList != null)
        {
            for (int i = 0; i < buildingList.length; i++)
            {
                buildingList[i].table.draw(buildingPositions[i][0] - viewX, buildingPositions[i][1] - viewY, g);
            }
        }
        
        GameMain.instance.drawEffects(g, viewX, viewY);

        for (int i = 0; i < drawOrder.length; i++)
        {
            switch (drawOrder[i][0])
            {
            case 1: // entity
                // draw it
                final int index = drawOrder[i][1];
                // Entities in mode 2, such as the spare ones loadMap appends, are neither drawn
                // nor advanced.
                if (entities[index].mode != 2)
                {
                    entities[index].paint(g, viewX, viewY);
                    entities[index].getDepthY(entities[index].posY);
                    
                    // Entities move as part of rendering: a step list or a route advances through
                    // tick, and otherwise a partial move toward targetX and targetY is finished.
                    if (entities[index].stepDirs != null)
                    {
                        entities[index].tick(false);
                    }
                    else if (entities[index].routeData != null)
                    {
                        entities[index].tick(true);
                    }
                    else
                    {
                        // advance partial step if necessary
                        if ((entities[index].targetX != entities[index].posX || entities[index].posY != entities[index].targetY))
                        {
                            entities[index].updateMovement(true);
                        }
                    }
                }
                break;
            case 0: // building
            {
                // draw the static structure
                final int id = drawOrder[i][1];
                // Unit positions are in world pixels; subtracting the view gives screen
                // coordinates.
                buildings[id].table.draw(unitPositions[id][0] - viewX, unitPositions[id][1] - viewY, g);
                buildings[id].getDepthY(unitPositions[id][1], buildings[id].table.sequence);
                break;
            }
            }
        }

        // Sorting after drawing means the next frame's order reflects the moves made while
        // painting this one.
        sortEntities();

        // draw clouds on top of everything
        GameMain.instance.drawClouds(g, viewX, viewY);

        
        // draw progress bar
        final short hudFrameIndex = 2;
        // Column 3 of HUD layout row 2 gives the vertical offset shared by the gauge pieces.
        final int gaugeY = GameMain.hudLayout[hudFrameIndex][3];
        final int gaugeStart = 250;
        final int gaugeFrameY = 31;
        
        // Centres two copies of hudImage1 on the 60-pixel gauge that starts at x 250. For example,
        // an image 40 wide gives 250 - (80-60)/2 = 240.
        final int gaugeFrameX = gaugeStart - (GameMain.hudImage1.getWidth()*2-60)/2;
        GameUtils.drawFrame(g, GameMain.hudSheet, GameMain.hudLayout, hudFrameIndex, gaugeStart + 5,gaugeFrameY);
        GameUtils.drawFrame(g, GameMain.hudSheet, GameMain.hudLayout, hudFrameIndex, gaugeStart+60-12,gaugeFrameY);
        
        g.drawImage(GameMain.hudImage1, gaugeFrameX, gaugeFrameY+gaugeY, 0);
        // The mirrored copy is anchored by its top-right corner at x 310, so it closes the right
        // side of the gauge.
        GameUtils.drawRegionImage(g, GameMain.hudImage1, 0 ,0,GameMain.hudImage1.getWidth(), GameMain.hudImage1.getHeight(), Sprite.TRANS_MIRROR, 310, gaugeFrameY+gaugeY, Graphics.TOP | Graphics.RIGHT);
        final int gaugeLen = 60;
        // Draws a 60x60 block from pixelBuffer, which starts at offset 0 with a scan length of 60,
        // blending with its alpha channel.
        g.drawRGB(GameMain.pixelBuffer, 0, gaugeLen, gaugeStart, gaugeFrameY + gaugeY + 1, gaugeLen, 60, true);

        // draw markers
        for(int i = 0; i < entities.length; i++) {
            if(entities[i].mode == 2) {
                continue;
            }
            
            // Kind 1 gets a red dot, kinds 14, 15 and 23 black, kind 24 0xedcc00; other kinds get
            // no dot.
            switch(entities[i].kind) {
            case 1:
            	entities[i].paintMinimapDot(g, 0xff0000);
            	break;
            case 14:
            case 15:
            case 23:
            	entities[i].paintMinimapDot(g, 0x000000);
            	break;
            case 24:
            	entities[i].paintMinimapDot(g, 0xedcc00);
            	break;
            }
        }
        
    }

    /**
     * Kinds 3, 32 and 41 to 44 are always pinned; kinds 37 to 40 are pinned only while in mode 1.
     */
    private boolean isPinned(Entity e) {
        // if it's always on top, leave it there
        switch(e.kind) {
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
            if(e.mode == 1) {
                return true;
            }
            break;
        }
        
        return false;
    }
    
    /**
     * Three phases: skip the pinned entities already at the front, insertion-sort the rest by
     * depth, then merge them with the buildings into drawOrder. For example, depths [pinned, 50,
     * 80, 30] become [pinned, 30, 50, 80]: 30 moves back past 80 and 50 and stops at the pinned
     * entity.
     */
    private void sortEntities() {
        
        int i;
        int len = entities.length;
        
        // skip the pinned entities at the front
        for(i = 0; i < entities.length && isPinned(entities[i]); i++) {
        }
        
        int pos;
        Entity te = null;
        
        // order the remaining entities, bottom to top
        while(i < len) {
            // check for pending delay
            if(entities[i].delay > 0) {
                // move it to end!
                if(i < entities.length-1) {
                    te = entities[i];
                    System.arraycopy(entities, i+1, entities, i, entities.length-i-1);
                    entities[entities.length-1] = te;
                    len--;
                    continue;
                }
            }
            else if(!isPinned(entities[i]) || i <= 0) {
                // insert by depth
                final int entityDepth = entities[i].getDepthY(entities[i].posY);
                // Scans backward while the entity is shallower than its neighbour. A pinned
                // neighbour stops the scan, so nothing sorts ahead of a pinned entity.
                for(pos = i-1; pos >=0; pos--) {
                    final int depth = entities[pos].getDepthY(entities[pos].posY);
                    
                    // compare depth values
                    if(entityDepth < depth && !isPinned(entities[pos])) {
                        if(pos == 0) {
                            // insert at beginning
                            Entity temp2 = entities[i];
                            System.arraycopy(entities, 0, entities, 1, i-pos);
                            entities[0] = temp2;
                            break;
                        }
                    }
                    else {
                        // insert right after this one
                        if(pos < i-1) {
                            Entity temp2 = entities[i];
                            System.arraycopy(entities, pos+1, entities, pos+2, i-pos-1);
                            entities[pos+1] = temp2;
                        }
                        break;
                    } 
                }
            }
            else {
                // swap pinned entity to front
                te = entities[i];
                // A pinned entity found past the front is shifted to index 0, which keeps all
                // pinned entities at the start.
                System.arraycopy(entities, 0, entities, 1, i);
                entities[0] = te;
            }
            i++;
        }
        
        // merge buildings and entities
        int b = 0; // next building to insert
        int e = 0; // next moving entity to insert
        
        // Merges two depth-ordered lists. An entity goes before the next building only when it is
        // strictly shallower, so ties draw the building first. Once the sorted entities run out,
        // the remaining buildings follow, then the delayed entities past len.
        for(i = 0; i < drawOrder.length; i++) {
            // check for out-of-entities/buildings
            if(e >= len) {
                if(b < buildings.length) {
                    // add buildings
                    drawOrder[i][0] = 0;
                    drawOrder[i][1] = b++;
                }
                else {
                    // done with both?
                    drawOrder[i][0] = 1;
                    drawOrder[i][1] = e++;
                }
            }
            else if(b == buildings.length) {
                // insert entity
                drawOrder[i][0] = 1;
                drawOrder[i][1] = e++;
            }
            else if(entities[e].getDepthY(entities[e].posY) < buildings[b].getDepthY(unitPositions[b][1], buildings[b].table.sequence)) {
                // insert moving entity before next building
                drawOrder[i][0] = 1;
                drawOrder[i][1] = e++;
            }   
            else  {
                // draw building first
                drawOrder[i][0] = 0;
                drawOrder[i][1] = b++;
            }
        }
       
    }

    /**
     * Reads the whole resource byte by byte, growing the buffer by 1024 whenever it fills, then
     * trims it to the exact size. For example, 1500 bytes grow the buffer to 2048 and are trimmed
     * to 1500; an empty resource gives a zero-length array.
     */
    public byte[] readResource(String path) throws IOException
    {
        // A missing resource makes getResourceAsStream return null, so the first read throws;
        // loadMap and loadSprite catch that.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + path));

        int c, i = 0;
        boolean proceed = true;

        byte[] buffer = new byte[1024];

        while (proceed)
        {
            // expand buffer if necessary
            if (i == buffer.length)
            {
                byte[] newBuffer = new byte[i + 1024];
                System.arraycopy(buffer, 0, newBuffer, 0, i);
                buffer = newBuffer;
            }

            c = in.read();

            if (c == -1)
            {
                proceed = false;
            }
            else
            {
                buffer[i] = (byte) (c & 0xff);
                i++;
            }
        } // end while
        in.close();

        // final correction
        if (i < buffer.length)
        {
            byte[] newBuffer = new byte[i];
            System.arraycopy(buffer, 0, newBuffer, 0, newBuffer.length);
            buffer = newBuffer;
        }

        return buffer;
    }

  
    
    /**
     * numExtracted must equal the number of flag-1 units, as loadMap counts them. Both output
     * groups keep the units' relative order.
     */
    private void extractBuildings(int numExtracted) {
        // allocate building arrays
    	buildingIds = new short[numExtracted];
    	buildingPositions = new short[numExtracted][];
    	buildingList = new CoordMapper[numExtracted];
    	
    	
        // keep the old arrays
        final short[] oldUnits = unitTypes;
        final short[][] oldPositions = unitPositions;
        final CoordMapper[] oldTables = buildings;
        
        int remaining = oldTables.length - numExtracted;
        // allocate new arrays
        unitTypes = new short[remaining];
        unitPositions = new short[remaining][];
        buildings = new CoordMapper[remaining];
        
        // copy, removing buildings from loop
        int bi = 0;
        int ui = 0;
        for(int i = 0; i < oldTables.length; i++) {
        	if(buildingFlags[i] == 1) {
        		// copy it to building arrays
        		buildingIds[bi] = oldUnits[i];
        		buildingPositions[bi] = oldPositions[i];
        		buildingList[bi] = oldTables[i];
        		bi++;
        	} else {
        		// copy it to other arrays
        		unitTypes[ui] = oldUnits[i];
                unitPositions[ui] = oldPositions[i];
                buildings[ui] = oldTables[i];
                ui++;
        	}
        }
    }
    
    /**
     * Reads the .scn stream in this order: name, version, tileset ids, size, timer, tiles,
     * building animations, units, entities, triggers, script. Any exception is printed and ends
     * loading early, leaving the later fields unset.
     */
    public void loadMap()
    {
        try
        {
            DataInputStream mapIn;

            final String mapPath = "/" + mapId + ".scn";
            System.out.println("-load map path=" + mapPath);

            byte[] mapData = readResource(mapId + ".scn");
            ByteArrayInputStream bin = new ByteArrayInputStream(mapData);
            mapIn = new DataInputStream(bin);

            // read name
            int len = mapIn.read();
            StringBuffer sb = new StringBuffer(len);

            for (int i = 0; i < len; i++)
            {
                sb.append(mapIn.readChar());
            }

            name = sb.toString();

            // read version
            version = mapIn.readShort();

            // read tileset images
            int tilesetCount = mapIn.readUnsignedByte();
            tilesetIds = new short[tilesetCount];

            for (int i = 0; i < tilesetCount; i++)
            {
                tilesetIds[i] = mapIn.readShort();
                System.out.println("-ts id=" + tilesetIds[i]);
            }

            tileImages = new Image[0];
            
            // read array dimensions
            widthTiles = mapIn.readShort();
            heightTiles = mapIn.readShort();

            // Each tile is 16 pixels square.
            widthPx = (short) (widthTiles * 16);
            heightPx = (short) (heightTiles * 16);

            // read timer
            timer = mapIn.readUnsignedShort() * 1000;
            maxTime=timer;
            GameMain.collectiblesLeft=0;
            // read tiles
            tiles = new short[heightTiles][widthTiles];

            for (int row = 0; row < heightTiles; row++)
            {
                for (int col = 0; col < widthTiles; col++)
                {
                    tiles[row][col] = (short) mapIn.readUnsignedShort();
                    // Bit 0x800 is the same flag drawTile uses for its overlay, so this counts the
                    // tiles that show it.
                    if ((tiles[row][col] & 0x800) != 0) GameMain.collectiblesLeft++;
                }
            }
            GameMain.collectibleCount=GameMain.collectiblesLeft;
            short anims = (short) mapIn.read();
            Animation[] animations = new Animation[anims];

            // load buildings sprites
            for (int i = 0; i < anims; i++)
            {
                // Each animation comes from a "<id>.bs" file through loadSprite.
                animations[i] = loadSprite(mapIn.readShort()+".bs");
            }

            // read buildings array
            short numBuildings = mapIn.readShort();
            buildings = new CoordMapper[numBuildings];

            System.out.println(" \u5efa\u7b51:size="+numBuildings);
            unitTypes = new short[numBuildings];
            unitPositions = new short[numBuildings][2];
            buildingFlags = new byte[numBuildings];
            int moveCount=0;
            for (int i = 0; i < numBuildings; i++)
            {
                // read building type
                final int animIndex = mapIn.read();
                unitTypes[i] = (short) mapIn.read();

                // read world position
                unitPositions[i][0] = mapIn.readShort();
                unitPositions[i][1] = mapIn.readShort();
                // read building flags
                buildingFlags[i] = (byte)mapIn.read();
                if(buildingFlags[i]==1) moveCount++;
                
                // create building
                buildings[i] = new CoordMapper(animations[animIndex]);
                // set frame as source
                buildings[i].table.setSequence(unitTypes[i]);
            }
            // Units with flag 1 are moved out of the buildings arrays before drawOrder is sized,
            // so drawOrder covers only the rest.
            if(moveCount>0) extractBuildings(moveCount);
            

            // read entities count
            int entityCount = mapIn.readByte();
            entities = new Entity[entityCount];
            int offset=0;
            GameMain.maxStars=0;

            // read entities
            for (int i = 0; i < entityCount; i++)
            {
                entities[i] = new Entity();
                entities[i].value = i;
                entities[i].load(mapIn);
                // Kind 14 becomes the rival, each kind 45 reserves five spare entity slots, and
                // each kind 24 adds one to maxStars.
                if (entities[i].kind == 14) {
                    GameMain.rival = entities[i];
                }
                else if (entities[i].kind == 45){
                    offset+=5;
                }
                else if (entities[i].kind == 24) {
                	GameMain.maxStars++;
                }

            }
            if (offset > 0)
            {
                final Entity[] en = entities;
                entities = new Entity[en.length + offset];

                System.arraycopy(en, 0, entities, 0, en.length);

                // fill in the extra ones
                for (int i = en.length; i < entities.length; i++)
                {

                    // Spares start in mode 2, so render and the markers skip them until their mode
                    // changes.
                    entities[i] = new Entity();
                    entities[i].value = i;
                    entities[i].kind = 90;
                    entities[i].mode = 2;
                    entities[i].passable=1;
                    entities[i].speed=Entity.speedTable[2];
                }
            }

            // read triggers
            int triggerCount = mapIn.readUnsignedShort();
            triggers = new Trigger[triggerCount];

            for (int i = 0; i < triggerCount; i++)
            {
                triggers[i] = new Trigger(this, mapIn);
            }

            // read script
            script = new ResourceFile(name, mapIn);
            mapIn.close();
            mapIn = null;

            // load tileset images
            for (int i = 0; i < tilesetIds.length; i++)
            {
                mapData = readResource(tilesetIds[i] + ".ts");
                bin = new ByteArrayInputStream(mapData);
                mapIn = new DataInputStream(bin);
                // A tileset is sliced along its top row only. For example, a 160-wide image adds
                // 10 tiles; if 5 tiles came before it, ids 5..14 map to x 0..144.
                Image tilesetImage = Image.createImage(mapIn);
                mapData = null;
                mapIn = null;
                bin = null;

                // slice tileset image
                final Image[] oldArray = tileImages;

                final int tilesX = tilesetImage.getWidth() / 16;
                tileImages = new Image[oldArray.length + tilesX];

                System.arraycopy(oldArray, 0, tileImages, 0, oldArray.length);

                // slice remaining
                for (int j = oldArray.length; j < tileImages.length; j++)
                {
                    // create tile from tileset
                    tileImages[j] = Image.createImage(tilesetImage, 16 * j - 16 * oldArray.length, 0, 16, 16, Sprite.TRANS_NONE);
                }
                tilesetImage = null;
            }

            // init entities
            if (entities != null && entities.length > 0)
            {
                // Families are static, so they load once through the first entity; every entity,
                // spares included, then applies its family.
                if (Entity.families == null)
                {
                    entities[0].loadFamilies();
                }

                for (int i = 0; i < entities.length; i++)
                {
                	entities[i].applyFamily();
                }

            }
                        
            
            System.out.println("buildingSprite="+buildings.length);
            // Sized here so that sortEntities can fill every slot.
            drawOrder = new int[entities.length + buildings.length][2];
            sortEntities();
            
            

        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(e.toString());
        }
    }

    /**
     * A .bs file starts with a short animation id, and the animation is loaded from "/<id>.a". The
     * byte after it is read and discarded. Returns null on any failure.
     */
    public Animation loadSprite(String file)
    {
        DataInputStream in;
        try
        {
            byte[] data = readResource(file);
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            in = new DataInputStream(bin);

            short animId = in.readShort();
            Animation sprite = GameUtils.loadResource(null, "/" + animId + ".a");
            in.read();

            in.close();
            return sprite;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * <p>Draws the tiles from x1,y1 through x2-1,y2-1 into the
     * back buffer, clamped to the map bounds.</p>
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    private final void drawTiles(int x1, int y1, int x2, int y2) {
       
        // The end bounds are exclusive and clamped to the map size; the start bounds are clamped
        // to 0.
        if(y2 > heightTiles) {
            y2 = heightTiles;
        }
        
        if(x2 > widthTiles) {
            x2 = widthTiles;
        }
        
        if(x1 < 0) {
            x1 = 0;
        }
        if(y1 < 0) {
            y1 = 0;
        }
        // Tile x1 goes to buffer x (x1*16)%336; for example, column 25 lands at 64. The per-tile
        // wrap below keeps the same mapping, since 336 and 272 are whole tiles.
        final int startY = (y1 * 16)%272;  
        final int startX = (x1 * 16)%336;
        int currX = startX, currY = startY;
        
        // draw each row
        for(int y = y1; y < y2; y++) {
            currX = startX;
            
            // draw each column
            for(int x = x1; x < x2; x++) {
                drawTile(currX, currY, tiles[y][x], bufferGraphics);
                currX += 16;
                if(currX >= 336) {
                    currX -= 336;
                }
            }
            currY += 16;
            if(currY >= 272) {
                currY -= 272;
            }
        }
        
    }

    /**
     * The low 9 bits are the tile id, bit 11 adds the overlay, and bits 12 and 13 select the
     * transform. For example, 0x1805 draws tile 5 mirrored with the overlay. The id 511 means no
     * tile and fills the cell with a solid colour.
     */
    public void drawTile(int tx, int ty, int data, Graphics g)
    {
        final int flag = 2048;
        final short tileId = (short) (data & 511);

        if (tileId < 511)
        {
            // get transform code
            final int transform = (data >>> 12) & 3;

            // draw right side up
            if (transform == 0)
            {
                g.drawImage(tileImages[tileId], tx, ty, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // draw transformed tile
                ImageDrawer.drawRegion(tileImages[tileId], 0, 0, 16, 16, tileFlags[transform], tx, ty, g);
            }

            if ((data & flag) != 0)
            {
                // The overlay is one third of scoreImage's width, chosen by stageKind, clipped to
                // the 336x272 buffer.
                GameUtils.drawSubImageClipped(g, GameMain.scoreImage, GameMain.stageKind
                        * GameMain.scoreImage.getWidth() / 3, 0, GameMain.scoreImage.getWidth()/3, GameMain.scoreImage.getHeight(), tx, ty, 336, 272);
            }
        }
        else
        {
            // solid fill
            g.setColor(0x43c9ec);
            g.fillRect(tx, ty, 16, 16);
        }
    }

    // redraw the whole buffered view
    public final void scrollTo(int viewX, int viewY) {
        // Forces a full redraw of the 21x17 tiles at the new position, for jumps the incremental
        // drift in drawView should not handle. Setting viewCol and viewRow afterwards means a
        // drawView at the same position draws no tiles.
        viewCol = -1;
        viewRow = -1;
        
        final int col = viewX/16;
        final int row = viewY/16;
        
        // draw all visible tiles
        drawTiles(col, row, col + (336/16), row + (272/16));
        
        viewCol = col;
        viewRow = row;
    }
}
