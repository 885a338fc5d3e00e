/*
 * Models one actor on a 16-pixel tile grid whose behaviour is chosen by kind, with mode and state
 * acting as a per-frame state machine. load reads the start cell, kind, mode and route from a
 * stream, then applyFamily copies stats and an animation from the shared families table that
 * loadFamilies fills, so families and level must be set before it runs. Each frame, tick calls
 * updateMovement to move posX/posY toward targetX/targetY, resolve tile and entity overlaps and
 * fire level triggers; once the entity stands on its target, tick chooses the next step from a
 * step list, a waypoint list or a local grid search. paint draws the sprite and then advances mode
 * timers, attacks and monster AI. moveTo accepts a new target only while the entity is idle on its
 * current one, so most logic issues one step and waits for it to finish.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Entity
{

  /**
   * Animation data loaded in applyFamily; it supplies the collision rectangles read by getBounds
   * and the offsets read by getDepthY.
   */
  public Animation animation;

  /**
   * Plays sequences from animation; setAnimation replaces its sequence and restarts it at frame 0.
   */
  public AnimationPlayer anim;

  /**
   * Pixel position; load, snapToGrid and the waypoint code put it on cell centres, col * 16 + 8.
   */
  public int posX;

  public int posY;

  /**
   * Cells as (col, row) pairs read by load; kind 23 derives limits from them, kind 31 turns them
   * into a two-point loop, kind 45 faces and sends released entities to the first pair, and kind
   * 11's first pair is where a touching kind 1 walks.
   */
  short[][] route;

  /**
   * Starts empty and is filled from the stream in load, then replaced by the family name in
   * applyFamily.
   */
  StringBuffer label;

  String text;

  /**
   * Direction of each step, using the same 0 to 3 codes as facing; set by setPath and checked by
   * followPath before routeData.
   */
  public int[] stepDirs;

  /**
   * Number of tiles for each step, parallel to stepDirs.
   */
  private int[] stepDists;

  /**
   * Counts upward from -1 through stepDirs, but downward from routeData.length through routeData,
   * so waypoints are visited from last to first.
   */
  private int routeIndex;

  /**
   * Waypoints as (col, row); null means no waypoint route, and isFree then checks tiles normally.
   */
  public short[][] routeData;

  /**
   * Pixel the entity moves toward; while it equals posX/posY the entity is idle and moveTo will
   * accept a new target.
   */
  public int targetX;

  public int targetY;

  /**
   * Selects behaviour almost everywhere and is matched against LevelHeader.type in applyFamily.
   */
  public int kind;

  public int group;

  public int radius;

  /**
   * Pixels moved per tick; 0 stops all movement processing in updateMovement, and baseSpeed is
   * restored when a state 1 slide ends at the level edge.
   */
  public int speed;

  public int baseSpeed;

  public int hitPoints;

  public int attack;

  /**
   * 0 is normal movement; 1 is a forced slide begun by setState that keeps stepping in the facing
   * direction; 2 is a walk in which isFree ignores tiles and which returns to mode 0 on arrival.
   */
  public int state;

  public int defense;

  public int[] bounds;

  /**
   * Taken from the family; an entity whose passable is nonzero never blocks others in the collision
   * loop, and setAnimState sets it to 0 for mode 0 and to 1 for mode 1.
   */
  public int passable;

  /**
   * Main behaviour state: update ignores input in modes 1 and 11, updateMovement holds the entity
   * still in modes 1, 4, 5, 9 and 10, and paint drives most transitions between modes.
   */
  public int mode;

  /**
   * Remembers whether kind 1 touched a kind 26 or kind 33 entity, so the end of mode 5 in paint
   * can choose between next mode 3 and next mode 7.
   */
  public int touchedKind;

  public final int tileWidth = 96;

  public final int tileHeight = 64;

  /**
   * Consumed by interact on contact with kind 22: a value of 1 allows one slide.
   */
  public int energy;

  /**
   * Passed as the script argument whenever a trigger fires, and used by other entities as the
   * trigger id in notifyTrigger.
   */
  public int value;

  /**
   * Countdown for modes 1 and 3 that switches to mode 10 when it reaches exactly 0; mode 5 sets it
   * to -1 so that countdown does not end the mode.
   */
  public int delay;

  /**
   * Random sequence picked in applyFamily for kinds 37 to 39, reused by setAnimState when the
   * entity returns to mode 0.
   */
  int chosenAnim;

  // 0 up, 1 down, 2 left, 3 right
  int facing;

  LevelHeader family;

  /**
   * Shared table filled by loadFamilies; applyFamily searches it linearly for the first entry
   * whose type equals kind.
   */
  public static LevelHeader[] families;

  private boolean flag = false;

  /**
   * Shared current level; movement, collision, path search and tile drawing all read it, so it
   * must be assigned before any entity ticks.
   */
  public static Level level;

  /**
   * Trigger area the entity is inside, kept so a type 0 trigger fires once on entry and a type 1
   * trigger fires once on leaving.
   */
  public int[] hitRect = null;

  /**
   * Set when a kind 13 entity is pushed; while set, updateMovement sends the entity another tile
   * in its facing direction every time it arrives, and update ignores input, until a tile or
   * entity collision clears it.
   */
  private boolean stunned;

  /**
   * Slide length in frames set by setState; paint counts it down while the mode is 1 or 3 and
   * state is 1.
   */
  private int waitTicks;

  /**
   * Frame countdown for modes 4 and 9; update shortens it by 10 per key event, and startAttack and
   * startRecover set it to 40 for kind 1 or 200 for others.
   */
  private int cooldown;

  /**
   * Spawn pixel from load; monsters compute return paths to this cell.
   */
  private int homeX;

  private int homeY;

  /**
   * Read on GameMain.rival: counts cell changes of kind 1, and at 5 or more the rival searches a
   * new path to kind 1.
   */
  public int visits;

  public boolean chasing;

  /**
   * Cell box of kind 23's route, used to clamp roaming steps and to stop chasing once the hero
   * leaves it.
   */
  int[] limits;

  /**
   * Shared by several timers: roaming steps left, the seekTarget interval, the kind 90 frame, the
   * mode 7 duration and the mode 1 countdown of kinds 26 and 33.
   */
  int counter;

  /**
   * Three frames of equal width side by side; kind 90 draws one third of it and uses that third as
   * its box.
   */
  public static Image spriteSheet;

  /**
   * Indexed by the family's flagsB; index 0 gives speed 0, which makes updateMovement skip
   * movement entirely.
   */
  public static final int[] speedTable = {0, 6, 8, 16, 16};

  /**
   * Linked entity: the attack target while in mode 6, or for kind 90 the kind 45 entity that
   * released it and gets a life back in releaseTarget.
   */
  Entity owner;

  /**
   * Frames elapsed in mode 8; the sprite is drawn only on even values and the entity respawns when
   * this reaches 10.
   */
  public int frameTick;

  /**
   * For kind 45, the number of kind 90 entities it may have out at once; seekTarget takes one and
   * releaseTarget returns it.
   */
  public int lives = 5;

  /**
   * Respawn position used when mode 8 finishes; interact records it when kind 1 touches kind 26.
   */
  public int startX;

  public int startY;

  /**
   * Frame passed to drawFrame while kind 1 is in mode 9 with cooldown left: 0 on the first draw, 1
   * afterwards until it is reset.
   */
  private short flashed;

  /**
   * Mode adopted when a mode 10 or mode 12 animation finishes.
   */
  public int nextMode;

  /**
   * Stack of up to 20 cells for pathStep, each holding col, row and a mask of sides already tried
   * (bit 0 up, 1 down, 2 left, 3 right); a mask of 15 means every side is used up.
   */
  private byte[][] visited;

  private int visitedCount;

  /**
   * Bit of the side taken by the last pathStep move (1, 2, 4 or 8), used to mark the side the
   * entity came from.
   */
  private int lastDir;

  /**
   * Goal cell of the local search; tick ends the search when the entity stands on it.
   */
  private byte targetCol;

  private byte targetRow;

  /**
   * True while pathStep's local search is running; it also turns tile checks back on for an entity
   * that has routeData.
   */
  private boolean pathing;

  /**
   * Ring buffer of 20 cells with the same layout as visited, used by the chase logic in isInRange.
   */
  private byte[][] chaseCells;

  /**
   * Total chase steps taken; the slot used is chaseIndex modulo 20.
   */
  private int chaseIndex;

  /**
   * Lowest chase index still in the ring; it advances once chaseIndex passes the buffer length,
   * and backtracking below it ends the chase.
   */
  private int chaseBase;

  /**
   * Direction of the last keyed move; a change of direction snaps to the cell centre first, and -1
   * after a block forces the next key press to snap.
   */
  private int lastMoveDir;

  /**
   * While true, mode 12 also plays GameMain's effectAnim and waits for it before leaving the mode.
   */
  public boolean waitForEffect;

  /**
   * Set when a monster's way home is short; it stops tick's path following and lets the entity
   * roam instead.
   */
  boolean reached;

  static int[] sinTable = new int[256];

  /**
   * Shared buffer that markVisited draws collected tiles into.
   */
  static Graphics graphics;

  /**
   * Takes Level.bufferGraphics on the first construction only, so the buffer must exist before the
   * first Entity is created.
   */
  public Entity()
  {
    this.label = new StringBuffer();
    if(graphics == null)
    {
      graphics = Level.bufferGraphics;
    }
  }

  /**
   * Starts a state 1 slide at newSpeed lasting up to ticks frames; updateMovement keeps stepping
   * in the facing direction until a level edge, and paint ends the mode when the countdown runs
   * out. Example: touching kind 22 calls setState(8, 30).
   */
  public void setState(int newSpeed, int ticks)
  {
    this.state = 1;
    this.waitTicks = ticks;
    this.speed = newSpeed;
  }

  /**
   * Turns held keys into one-tile steps of 16 px through moveTo; because moveTo ignores requests
   * until the current step ends, holding a key gives steady tile-by-tile motion.
   */
  public void update()
  {
    if((this.mode != 1) && (!this.stunned) && (this.mode != 11))
    {
      // Mode 4 takes no movement; pressing either checked key takes 10 off the remaining recover
      // time.
      if(this.mode == 4)
      {
        if((GameMain.instance.isJustPressed(260)) || (GameMain.instance.isJustPressed(1032)))
        {
          this.cooldown -= 10;
        }
        return;
      }
      // In mode 9 the checked key drains the cooldown 10 at a time (never below 0) and restarts
      // the flash frame.
      if((this.mode == 9) && (this.cooldown > 0) && (GameMain.instance.isPressed(5243392)))
      {
        this.cooldown = Math.max(0, this.cooldown - 10);
        this.flashed = 0;
        return;
      }
      if(GameMain.instance.isPressed(260))
      {
        // Turning snaps to the cell centre first so the new axis stays on the grid; going straight
        // on keeps any sub-tile offset.
        if(this.lastMoveDir != 2)
        {
          snapToGrid();
        }
        moveTo(this.posX - 16, this.posY);
        this.lastMoveDir = 2;
      }
      else if(GameMain.instance.isPressed(1032))
      {
        if(this.lastMoveDir != 3)
        {
          snapToGrid();
        }

        moveTo(this.posX + 16, this.posY);
        this.lastMoveDir = 3;
      }
      else if(GameMain.instance.isPressed(65))
      {
        if(this.lastMoveDir != 0)
        {
          snapToGrid();
        }

        moveTo(this.posX, this.posY - 16);
        this.lastMoveDir = 0;
      }
      else if(GameMain.instance.isPressed(4098))
      {
        if(this.lastMoveDir != 1)
        {
          snapToGrid();
        }

        moveTo(this.posX, this.posY + 16);
        this.lastMoveDir = 1;
      }
      else if(GameMain.instance.isPressed(5243392))
      {}
    }
  }

  /**
   * Starts a local grid search toward the waypoint after the current one: it empties the 20-entry
   * visited stack, sets pathing so tick calls pathStep, and moves that waypoint into
   * targetCol/targetRow. At routeIndex 0 the previous goal cell is kept.
   */
  private void resetRoute()
  {
    this.visited = new byte[20][3];

    this.visitedCount = 0;

    this.pathing = true;
    if(this.routeIndex > 0)
    {
      this.routeIndex -= 1;
      this.targetCol = (byte)this.routeData[this.routeIndex][0];
      this.targetRow = (byte)this.routeData[this.routeIndex][1];
    }
    this.lastDir = 0;
  }

  /**
   * Picks one of four sequences by facing; it is used when kind 1 touches kind 26 or 33.
   */
  private void setDirectionAnim()
  {
    switch(this.facing)
    {
    case 0:
      setAnimation(22);
      break;
    case 1:
      setAnimation(4);
      break;
    case 2:
      setAnimation(21);
      break;
    case 3:
      setAnimation(23);
    }
  }

  /**
   * Reads one record: a length byte and that many chars for label, then kind, start column and row
   * (turned into cell centres, so column 3 gives 56), mode, and a count of signed (col, row) byte
   * pairs.
   */
  public void load(DataInputStream in)
    throws IOException
  {
    int nameLength = in.read();

    for(int i = 0; i < nameLength; i++)
    {
      this.label.append(in.readChar());
    }
    this.kind = in.readUnsignedByte();
    int startCol = in.readUnsignedByte();
    this.targetX = (this.posX = startCol * 16 + 8);

    this.homeX = this.posX;
    int startRow = in.readUnsignedByte();
    this.targetY = (this.posY = startRow * 16 + 8);

    this.homeY = this.posY;
    this.mode = in.readUnsignedByte();

    int routeLength = in.readUnsignedByte();
    this.route = new short[routeLength][2];
    for(int i = 0; i < routeLength; i++)
    {
      this.route[i][0] = in.readByte();
      this.route[i][1] = in.readByte();
    }
    // For kind 23 the route's cells become a box: route (2,5),(6,3) gives top 3, bottom 5, left 2,
    // right 6.
    if(this.kind == 23)
    {
      // limits: top row, bottom row, left column, right column
      this.limits = new int[4];

      this.limits[1] = (this.limits[0] = this.route[0][1]);

      this.limits[3] = (this.limits[2] = this.route[0][0]);
      for(int i = 0; i < this.route.length; i++)
      {
        if(this.route[i][0] < this.limits[2])
        {
          this.limits[2] = this.route[i][0];
        }
        if(this.route[i][0] > this.limits[3])
        {
          this.limits[3] = this.route[i][0];
        }
        if(this.route[i][1] < this.limits[0])
        {
          this.limits[0] = this.route[i][1];
        }
        if(this.route[i][1] > this.limits[1])
        {
          this.limits[1] = this.route[i][1];
        }
      }
    }
    else if(this.kind == 31)
    {
      // Kind 31 keeps only the first point and adds its own start cell, making a two-point route
      // that followPath loops over.
      short[] firstPoint = this.route[0];
      this.route = new short[2][2];
      this.route[0] = firstPoint;
      this.route[1][0] = (short)(this.posX / 16);
      this.route[1][1] = (short)(this.posY / 16);
    }
    else if(this.kind == 45)
    {
      // Kind 45 faces its first route point, comparing columns before rows, so a point both right
      // of and below it gives facing 3.
      if(this.route[0][0] > this.posX / 16)
      {
        this.facing = 3;
      }
      else if(this.route[0][0] < this.posX / 16)
      {
        this.facing = 2;
      }
      else if(this.route[0][1] > this.posY / 16)
      {
        this.facing = 1;
      }
      else if(this.route[0][1] < this.posY / 16)
      {
        this.facing = 0;
      }
    }
  }

  /**
   * Runs every frame for kind 45: every 15 frames, if lives remain, it activates the first kind 90
   * entity in mode 2, places it just ahead of this entity and sends it toward the first route
   * cell. The counter restarts whether or not one was found.
   */
  private void seekTarget()
  {
    this.counter += 1;
    if((this.lives > 0) && (this.counter >= 15))
    {
      for(int i = 0; i < level.entities.length; i++)
      {
        if((level.entities[i].kind != 90) || (level.entities[i].mode != 2))
        {
          continue;
        }
        this.mode = 12;
        this.nextMode = 0;
        level.entities[i].mode = 0;
        int destX = 0;
        int destY = 0;
        // Up and down place it 32 px away and clamp it to the level; left and right place it 48 px
        // sideways and 30 px higher, and the destination is raised by the same 30 px. Example:
        // facing 3 at (200, 100) places it at (248, 70).
        switch(this.facing)
        {
        case 0:
          level.entities[i].targetX = (level.entities[i].posX = this.posX);

          level.entities[i].targetY = (level.entities[i].posY = Math.max(0, this.posY - 32));

          destX = this.route[0][0] * 16 + 8;
          destY = this.route[0][1] * 16 + 8;
          break;
        case 1:
          level.entities[i].targetX = (level.entities[i].posX = this.posX);

          level.entities[i].targetY = (level.entities[i].posY = Math.min(level.heightPx, this.posY + 32));

          destX = this.route[0][0] * 16 + 8;
          destY = this.route[0][1] * 16 + 8;
          break;
        case 2:
          level.entities[i].targetY = (level.entities[i].posY = this.posY - 30);

          level.entities[i].targetX = (level.entities[i].posX = Math.max(0, this.posX - 48));

          destX = this.route[0][0] * 16 + 8;
          destY = this.route[0][1] * 16 + 8 - 30;
          break;
        case 3:
          level.entities[i].targetY = (level.entities[i].posY = this.posY - 30);

          level.entities[i].targetX = (level.entities[i].posX = Math.min(level.widthPx, this.posX + 48));

          destX = this.route[0][0] * 16 + 8;
          destY = this.route[0][1] * 16 + 8 - 30;
          break;
        }
        level.entities[i].moveTo(destX, destY);
        this.lives -= 1;
        level.entities[i].owner = this;

        level.entities[i].counter = 0;
        break;
      }

      this.counter = 0;
    }
  }

  /**
   * Called when a released kind 90 entity stops: in mode 0 it hands a life back to owner, hides
   * itself with mode 2 and drops the link; owner must be set while mode is 0.
   */
  private void releaseTarget()
  {
    if(this.mode == 0)
    {
      this.owner.lives += 1;
      this.mode = 2;

      this.owner = null;
    }
  }

  /**
   * Plays kind 90's three frames once: counter 0 to 1 draws the first third, 2 to 3 the second,
   * then it stays on the last, since counter stops advancing there and seekTarget resets it.
   */
  private void drawFrames(Graphics g, int offsetX, int offsetY)
  {
    switch(this.counter)
    {
    case 0:
    case 1:
      ImageDrawer.drawClipped(g, spriteSheet, 0, 0, spriteSheet.getWidth() / 3, spriteSheet.getHeight(), this.posX - offsetX, this.posY - offsetY);

      this.counter += 1;
      break;
    case 2:
    case 3:
      ImageDrawer.drawClipped(g, spriteSheet, spriteSheet.getWidth() / 3, 0, spriteSheet.getWidth() / 3, spriteSheet.getHeight(), this.posX - offsetX, this.posY - offsetY);

      this.counter += 1;
      break;
    default:
      ImageDrawer.drawClipped(g, spriteSheet, spriteSheet.getWidth() / 3 * 2, 0, spriteSheet.getWidth() / 3, spriteSheet.getHeight(), this.posX - offsetX, this.posY - offsetY);
    }
  }

  /**
   * Picks a random direction and allows 10 movement ticks before the next one; updateMovement
   * counts counter down for kinds 14 and 23.
   */
  private void wander()
  {
    int direction = GameUtils.randomInt(0, 3);
    this.counter = 10;
    moveInDirection(direction);
  }

  /**
   * Steps one tile in direction; with limits set, the target is clamped to the limits box, whose
   * cell numbers are multiplied by 16.
   */
  private void moveInDirection(int direction)
  {
    if(this.limits == null)
    {
      switch(direction)
      {
      case 0:
        moveTo(this.posX, this.posY - 16);
        break;
      case 1:
        moveTo(this.posX, this.posY + 16);
        break;
      case 2:
        moveTo(this.posX - 16, this.posY);
        break;
      case 3:
        moveTo(this.posX + 16, this.posY);
      }

    }
    else
    {
      switch(direction)
      {
      case 0:
        moveTo(this.posX, Math.max(this.limits[0] * 16, this.posY - 16));
        break;
      case 1:
        moveTo(this.posX, Math.min(this.limits[1] * 16, this.posY + 16));
        break;
      case 2:
        moveTo(Math.max(this.limits[2] * 16, this.posX - 16), this.posY);
        break;
      case 3:
        moveTo(Math.min(this.limits[3] * 16, this.posX + 16), this.posY);
      }
    }

    // If the step produced no movement, for example clamped at the box edge, counter drops to 0 so
    // a new direction is chosen at once.
    if((this.posX == this.targetX) && (this.posY == this.targetY))
    {
      this.counter = 0;
    }
  }

  /**
   * Reads a count byte and then that many LevelHeader records from /sprite_family.bin, found
   * through a byte array's class. Errors are only printed, so families may stay null or be partly
   * filled.
   */
  public void loadFamilies()
  {
    try
    {
      byte[] anchor = new byte[0];
      DataInputStream in = new DataInputStream(anchor.getClass().getResourceAsStream("/sprite_family.bin"));

      int count = in.readUnsignedByte();
      families = new LevelHeader[count];
      for(int i = 0; i < count; i++)
      {
        families[i] = new LevelHeader(this, in);
      }
      in.close();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Copies the first family whose type equals kind, loads its animation from a resource named by
   * the family's animation id (id 7 gives "/7.a"), and sets the starting sequence from kind, mode and
   * facing. With no matching family nothing is assigned and anim stays null.
   */
  public void applyFamily()
  {
    for(int i = 0; i < families.length; i++)
    {
      if(this.kind == families[i].type)
      {
        this.family = families[i];

        this.group = families[i].animationId;

        this.radius = families[i].radius;

        this.baseSpeed = (this.speed = speedTable[families[i].speedIndex]);

        this.hitPoints = families[i].hitPoints;

        this.attack = families[i].attack;

        this.state = families[i].state;

        this.defense = families[i].defense;

        this.bounds = families[i].extraValues;

        this.passable = families[i].passable;

        this.energy = families[i].energy;

        this.animation = GameUtils.loadResource(this.animation, "/" + this.family.animationId + ".a");

        this.anim = new AnimationPlayer(this.animation);

        this.label = families[i].name;

        this.text = families[i].label.toString();
        // Kinds 37, 38 and 39 each draw a random start sequence from their own row; for kind 38
        // that is one of 31 to 34, and chosenAnim keeps it for later.
        int[][] animRanges = { { 27, 28, 29, 30 }, { 31, 32, 33, 34 }, { 35, 36, 37, 38 } };
        switch(this.kind)
        {
        case 11:
          this.anim.sequence = 1;
          break;
        case 12:
          this.anim.sequence = 2;
          break;
        case 26:
          if(this.mode == 0)
          {
            this.anim.sequence = 0;
          }
          else
          {
            this.anim.sequence = 4;
          }

          break;
        case 32:
          this.anim.sequence = 3;
          break;
        case 33:
          if(this.mode == 0)
          {
            this.anim.sequence = 1;
          }
          else
          {
            this.anim.sequence = 4;
          }

          break;
        case 37:
          this.chosenAnim = GameUtils.randomInt(animRanges[0][0], animRanges[0][3]);
          if(this.mode == 0)
          {
            this.anim.sequence = (short)this.chosenAnim;
          }
          else
          {
            this.anim.sequence = 14;
          }

          break;
        case 38:
          this.chosenAnim = GameUtils.randomInt(animRanges[1][0], animRanges[1][3]);
          if(this.mode == 0)
          {
            this.anim.sequence = (short)this.chosenAnim;
          }
          else
          {
            this.anim.sequence = 15;
          }

          break;
        case 39:
          this.chosenAnim = GameUtils.randomInt(animRanges[2][0], animRanges[2][3]);
          if(this.mode == 0)
          {
            this.anim.sequence = (short)this.chosenAnim;
          }
          else
          {
            this.anim.sequence = 16;
          }

          break;
        case 40:
          if(this.mode == 0)
          {
            this.anim.sequence = 9;
          }
          else
          {
            this.anim.sequence = 17;
          }

          break;
        case 41:
          this.anim.sequence = 10;
          break;
        case 42:
          this.anim.sequence = 11;
          break;
        case 43:
          this.anim.sequence = 12;
          break;
        case 44:
          this.anim.sequence = 13;
          break;
        case 45:
          switch(this.facing)
          {
          case 0:
            this.anim.sequence = 2;
            break;
          case 1:
            this.anim.sequence = 0;
            break;
          case 2:
            this.anim.sequence = 1;
            break;
          case 3:
            this.anim.sequence = 3;
          }
        }

        // Kind 23 always starts in state 0 whatever the family says; kind 31 starts looping its
        // route right away, so load must run first.
        if(this.kind == 23)
        {
          this.state = 0;
        }
        else if(this.kind == 31)
        {
          setRoute(this.route);
        }
        return;
      }
    }
  }

  /**
   * Only for modes 0 and 7; mode 7 adds 37 to the sequence, so facing 0 plays 39 instead of 2.
   */
  private void updateDirectionAnim()
  {
    if((this.mode != 0) && (this.mode != 7)) return;

    int offset = 0;
    if(this.mode == 7)
    {
      offset = 37;
    }
    switch(this.facing)
    {
    case 0:
      setAnimation(2 + offset);
      break;

    case 1:
      setAnimation(0 + offset);
      break;

    case 2:
      setAnimation(3 + offset);
      break;

    case 3:
      setAnimation(1 + offset);
      break;
    }
  }

  /**
   * Advances one movement tick and then handles arrival, trigger areas, entity contacts, tile
   * blocking and per-kind roaming. checkCollisions switches off both entity and trigger checks.
   */
  public void updateMovement(boolean checkCollisions)
  {
    switch(this.mode)
    {
    case 1:
    case 4:
    case 5:
    case 9:
    case 10:
      return;
    }

    // Nothing moves while speed is 0, GameMain counts a freeze, gameState is 1 or 2, or a message
    // is showing.
    if((this.speed != 0) && (GameMain.instance.pauseTicks == 0) && (GameMain.instance.mode != 1) && (GameMain.instance.mode != 2) && (!GameCanvas.instance.showingMessage))
    {
      int oldX = this.posX;
      int oldY = this.posY;
      // Only one axis moves per tick, Y before X, and each move is clamped to the target so it
      // never overshoots: posY 100 toward 90 at speed 8 gives 92, then 90.
      if(this.targetY < this.posY)
      {
        this.posY = Math.max(this.targetY, this.posY - this.speed);
        this.facing = 0;
        updateFacing();

        // Kind 1 drags the camera so it stays 120 px below its top and 160 px from its left edge,
        // clamped to the level minus a 320 by 240 view.
        if((this.posY - 120 < GameMain.cameraY) && (this.kind == 1))
        {
          GameMain.cameraY = Math.max(0, GameMain.cameraY - this.speed);
        }
      }
      else if(this.targetY > this.posY)
      {
        this.posY = Math.min(this.targetY, this.posY + this.speed);
        if((this.posY - 120 > GameMain.cameraY) && (this.kind == 1))
        {
          GameMain.cameraY = Math.min(level.heightPx - 240, GameMain.cameraY + this.speed);
        }

        this.facing = 1;
        updateFacing();
      }
      else if(this.targetX < this.posX)
      {
        this.posX = Math.max(this.targetX, this.posX - this.speed);
        if((this.posX - 160 < GameMain.cameraX) && (this.kind == 1))
        {
          GameMain.cameraX = Math.max(0, GameMain.cameraX - this.speed);
        }

        this.facing = 2;
        updateFacing();
      }
      else if(this.targetX > this.posX)
      {
        this.posX = Math.min(this.targetX, this.posX + this.speed);
        if((this.posX - 160 > GameMain.cameraX) && (this.kind == 1) && (GameMain.cameraX < level.widthPx - 320))
        {
          GameMain.cameraX = Math.min(level.widthPx - 320, GameMain.cameraX + this.speed);
        }
        this.facing = 3;
        updateFacing();
      }

      // In state 2 the walk animation is held at frame 2 or lower.
      if((this.state == 2) && (this.anim.frameIndex > 2))
      {
        this.anim.frameIndex = 2;
      }

      if((this.targetX == this.posX) && (this.targetY == this.posY))
      {
        // A stunned entity keeps going one more tile in the same direction on every arrival until
        // something blocks it.
        if(this.stunned)
        {
          switch(this.facing)
          {
          case 0:
            moveTo(this.posX, this.posY - 16);
            break;
          case 1:
            moveTo(this.posX, this.posY + 16);
            break;
          case 2:
            moveTo(this.posX - 16, this.posY);
            break;
          case 3:
            moveTo(this.posX + 16, this.posY);
            break;
          }
        }
        else if(this.state == 1)
        {
          // A state 1 slide keeps going unless the mode is 3, and ends with baseSpeed restored
          // when the position equals a level edge (or, in mode 0, when paint's waitTicks run out).
          if(this.mode != 3)
          {
            switch(this.facing)
            {
            case 0:
              if(this.posY == 0)
              {
                this.state = 0;
                this.speed = this.baseSpeed;
              }
              else
              {
                moveTo(this.posX, this.posY - 16);
              }
              break;
            case 1:
              if(this.posY == level.heightPx)
              {
                this.state = 0;
                this.speed = this.baseSpeed;
              }
              else
              {
                moveTo(this.posX, this.posY + 16);
              }
              break;
            case 2:
              if(this.posX == 0)
              {
                this.state = 0;
                this.speed = this.baseSpeed;
              }
              else
              {
                moveTo(this.posX - 16, this.posY);
              }
              break;
            case 3:
              if(this.posX == level.widthPx)
              {
                this.state = 0;
                this.speed = this.baseSpeed;
              }
              else
              {
                moveTo(this.posX + 16, this.posY);
              }
              break;
            }
          }
        }
        else if(this.state == 2)
        {
          // The state 2 walk has arrived, so the entity returns to normal mode 0.
          this.state = 0;
          this.mode = 0;
          updateDirectionAnim();
        }
        else if((this.mode == 0) || (this.mode == 7))
        {
          // On normal arrival kind 12 keeps its animation, and kind 90 hides itself and returns
          // its owner's life.
          switch(this.kind)
          {
          case 12:
            break;
          case 90:
            releaseTarget();
            break;
          default:
            updateDirectionAnim();
          }
        }
      }

      // Box built from the positions before and after this tick, used for both entity and tile
      // tests.
      int[] sweptBounds = mergeBounds(getBounds(oldX, oldY), getBounds(this.posX, this.posY));
      if((checkCollisions) && (this.state == 0))
      {
        int centerX = sweptBounds[0] + sweptBounds[2] / 2;
        int centerY = sweptBounds[1] + sweptBounds[3] / 2;

        // Trigger areas are checked before entities, and only in state 0.
        checkCollision(centerX, centerY, sweptBounds);

        // Position taken after movement; the push-out below measures from it.
        int currentX = this.posX;
        int currentY = this.posY;
        // Two boxes overlap when their centres are closer than half the summed sizes on both axes:
        // widths 16 and 16 give 16, so centres 10 apart overlap by 6.
        for(int i = 0; i < level.entities.length; i++)
        {
          if((this != level.entities[i]) && (level.entities[i].mode != 2))
          {
            int[] otherBounds = level.entities[i].getBounds(level.entities[i].posX, level.entities[i].posY);

            int otherCenterX = otherBounds[0] + otherBounds[2] / 2;
            int otherCenterY = otherBounds[1] + otherBounds[3] / 2;
            int dx = Math.abs(centerX - otherCenterX);
            int halfWidth = sweptBounds[2] + otherBounds[2] >> 1;
            int dy = Math.abs(centerY - otherCenterY);
            int halfHeight = sweptBounds[3] + otherBounds[3] >> 1;

            // Another entity blocks only if its passable is 0, isKnockedDown is false for it, and the
            // pair is not kind 31 against kind 1; other overlaps still reach interact below.
            if((dx < halfWidth) && (dy < halfHeight))
            {
              // wind does not block the hero
              if((level.entities[i].passable == 0) && ((this.kind != 31) || (level.entities[i].kind != 1)) && (!isKnockedDown(level.entities[i])))
              {
                if(this.kind != 12)
                {
                  updateDirectionAnim();
                }
                // Blocked kind 90 entities hide; an entity on waypoints starts a local search
                // around the obstacle; one already searching whose current target is its goal cell
                // skips one more waypoint.
                if(this.kind == 90)
                {
                  releaseTarget();
                }
                else if((this.routeData != null) && (!this.pathing) && (this.kind != 31))
                {
                  resetRoute();
                }
                else if((this.pathing) && (this.targetX / 16 == this.targetCol) && (this.targetY / 16 == this.targetRow) && (!this.reached))
                {
                  this.routeIndex -= 1;
                  resetRoute();
                }

                // push back out of the other entity
                switch(this.facing)
                {
                // Moves back along the facing axis by the overlap and makes that the target, so
                // the entity stops just touching; lastMoveDir -1 makes the next key press snap.
                case 0:
                  this.posY = currentY + halfHeight - dy;
                  this.targetY = this.posY;
                  break;

                case 1:
                  this.posY = currentY - (halfHeight - dy);
                  this.targetY = this.posY;
                  break;

                case 2:
                  this.posX = currentX + halfWidth - dx;
                  this.targetX = this.posX;
                  break;

                case 3:
                  this.posX = currentX - (halfWidth - dx);
                  this.targetX = this.posX;
                  break;
                }
                this.lastMoveDir = -1;
                this.stunned = false;
              }
              // interact and notifyTrigger run for every overlap, blocking or not, and the trigger
              // id used is the other entity's value.
              interact(level.entities[i], dx, dy, halfWidth, halfHeight);
              notifyTrigger(level.entities[i].value);
            }
          }
        }
      }
      // Tile test on the swept box; isFree returns true outright in state 2 and for waypoint
      // walkers outside a search.
      if(!isFree(sweptBounds))
      {
        switch(this.kind)
        {
        case 1:
          // Kind 1 first tries a sideways step to a free lane next to it; only if there is none
          // does it fall back to half the distance moved.
          if(!tryAdjacentStep())
          {
            this.lastMoveDir = -1;
            tryMoveAlongAxis(oldX, oldY);
            switch(this.state)
            {
            case 0:
              updateDirectionAnim();
            }
            this.stunned = false;
          }

          break;
        default:
          // Kind 90 ignores tiles; kind 12 keeps its animation when blocked.
          if(this.kind != 90)
          {
            tryMoveAlongAxis(oldX, oldY);
            if(this.kind != 12)
            {
              switch(this.state)
              {
              case 0:
                updateDirectionAnim();
              }
            }
            this.stunned = false;
          }
        }
      }
      int row = this.posY / 16;
      int col = this.posX / 16;
      switch(this.kind)
      {
      case 1:
        // Each time kind 1 enters a new cell while the rival is in mode 0, the rival's visits
        // rise, and from 5 onward a rival in state 0 searches a path to kind 1's cell.
        if((GameMain.rival != null) && (GameMain.rival.mode == 0) && ((oldX / 16 != col) || (oldY / 16 != row)))
        {
          GameMain.rival.visits += 1;
          if((GameMain.rival.visits >= 5) && (GameMain.rival.state == 0))
          {
            GameMain.rival.findPathTo(row, col);
          }
        }
        break;
      case 14:
        // A kind 14 entity that has reached home roams: it picks a new direction when counter
        // reaches 0, otherwise repeats its facing step on each arrival.
        if(this.reached)
        {
          this.counter -= 1;
          if(this.counter == 0)
          {
            wander();
          }
          else if((this.targetX == this.posX) && (this.targetY == this.posY))
          {
            moveInDirection(this.facing);
          }
        }
        break;
      case 23:
        // Kind 23 roams inside its limits the same way whenever it is neither chasing nor on
        // waypoints.
        if((!this.chasing) && (this.routeData == null))
        {
          this.counter -= 1;
          if(this.counter == 0)
          {
            wander();
          }
          else if((this.targetX == this.posX) && (this.targetY == this.posY))
          {
            moveInDirection(this.facing);
          }
        }
        break;
      }
    }
  }

  /**
   * Returns true only for kinds 1, 14, 15 and 23 in mode 9; such entities do not block the mover.
   */
  private boolean isKnockedDown(Entity other)
  {
    switch(other.kind)
    {
    case 1:
    case 14:
    case 15:
    case 23:
      if(other.mode == 9)
      {
        return true;
      }
      break;
    }

    return false;
  }

  /**
   * Builds one box from the boxes before and after a step, taking each edge from one of them
   * according to facing, so the step is tested as a whole rather than only at its end.
   */
  private int[] mergeBounds(int[] oldBounds, int[] newBounds)
  {
    int[] merged = new int[4];

    switch(this.facing)
    {
    case 0:
      merged[0] = newBounds[0];
      merged[1] = newBounds[1];
      merged[2] = newBounds[2];
      merged[3] = (oldBounds[1] - newBounds[1]);
      break;
    case 1:
      merged[0] = oldBounds[0];
      merged[1] = Math.min(newBounds[1], oldBounds[1] + oldBounds[3]);
      merged[2] = newBounds[2];
      merged[3] = Math.max(newBounds[3], newBounds[1] - oldBounds[1]);

      break;
    case 2:
      merged[0] = newBounds[0];
      merged[1] = newBounds[1];
      merged[2] = (oldBounds[0] - newBounds[0]);
      merged[3] = oldBounds[3];

      break;
    case 3:
      merged[0] = Math.min(newBounds[0], oldBounds[0] + oldBounds[2]);
      merged[1] = oldBounds[1];
      merged[2] = Math.max(newBounds[2], newBounds[0] - oldBounds[0]);
      merged[3] = oldBounds[3];

    }

    return merged;
  }

  /**
   * After a blocked move, tries the point halfway back along the facing axis (y 100 to 92 tries
   * 96) and keeps it if free, or returns to the old position; either way the target is set to the
   * result so the step ends.
   */
  private void tryMoveAlongAxis(int oldX, int oldY)
  {
    switch(this.facing)
    {
    case 0:
    case 1:
    {
      int halfY = oldY + (this.posY - oldY >> 1);
      if(isFree(getBounds(oldX, halfY)))
      {
        this.posY = halfY;
        this.targetY = halfY;
      }
      else
      {
        this.posY = oldY;
        this.targetY = oldY;
      }
      break;
    }
    case 2:
    case 3:
    {
      int halfX = oldX + (this.posX - oldX >> 1);
      if(isFree(getBounds(halfX, oldY)))
      {
        this.posX = halfX;
        this.targetX = halfX;
      }
      else
      {
        this.posX = oldX;
        this.targetX = oldX;
      }
      break;
    }
    }
  }

  /**
   * One move of a depth-first search toward targetCol/targetRow over at most 20 cells: it records
   * the current cell, tries the untried free neighbour nearest the goal, and backtracks through
   * pathBack from dead ends.
   */
  private void pathStep()
  {
    // Standing on the cell at the top of the stack means pathBack brought us back here, so it is
    // popped; if it was already exhausted, backtracking continues.
    if((this.visitedCount > 0) && (this.visited[this.visitedCount - 1][0] == this.posX / 16) && (this.visited[this.visitedCount - 1][1] == this.posY / 16))
    {
      this.visitedCount -= 1;
      if(this.visited[this.visitedCount][2] == 15)
      {
        pathBack();
        return;
      }
    }
    else
    {
      // Once the stack is full the entity is sent back to the last slot's cell instead of
      // recording more.
      if(this.visitedCount >= this.visited.length)
      {
        this.visitedCount = (this.visited.length - 1);
        moveTo(this.visited[this.visitedCount][0] * 16 + 8, this.visited[this.visitedCount][1] * 16 + 8);
        return;
      }
      // A new cell: if the same cell appears earlier in the stack, the earlier copy gets the entry
      // side marked and its mask is copied, so sides tried before are not tried again.
      if(this.visited[this.visitedCount][2] == 0)
      {
        this.visited[this.visitedCount][0] = (byte)(this.posX / 16);
        this.visited[this.visitedCount][1] = (byte)(this.posY / 16);

        for(int i = 0; i < this.visitedCount; i++)
        {
          if((this.visited[i][0] == this.visited[this.visitedCount][0]) && (this.visited[i][1] == this.visited[this.visitedCount][1]))
          {
            switch(this.lastDir)
            {
            case 1:
              this.visited[i][2] |= 2;
              break;
            case 2:
              this.visited[i][2] |= 1;
              break;
            case 4:
              this.visited[i][2] |= 8;
              break;
            case 8:
              this.visited[i][2] |= 4;

            }
            this.visited[this.visitedCount][2] = this.visited[i][2];
          }
        }

        // block the side we came in from
        switch(this.lastDir)
        {
        case 1:
          this.visited[this.visitedCount][2] |= 2;
          break;
        case 2:
          this.visited[this.visitedCount][2] |= 1;
          break;
        case 4:
          this.visited[this.visitedCount][2] |= 8;
          break;
        case 8:
          this.visited[this.visitedCount][2] |= 4;

        }
      }
    }

    // Chooses among unmarked sides the free neighbour with the smallest squared distance to the
    // goal: from (5,5) toward (8,5), right at (6,5) scores 4 and up at (5,4) scores 10.
    int bestRow = -1;
    int bestCol = -1;
    int bestDistance = 1000;
    int col = -1;
    int row = -1;
    byte bestSide = 0;
    for(int side = 0; side < 4; side++)
    {
      if((this.visited[this.visitedCount][2] & 1 << side) == 0)
      {
        switch(side)
        {
        case 0:
          row = Math.max(0, this.visited[this.visitedCount][1] - 1);
          col = this.visited[this.visitedCount][0];
          break;
        case 1:
          row = Math.min(level.heightTiles, this.visited[this.visitedCount][1] + 1);
          col = this.visited[this.visitedCount][0];
          break;
        case 2:
          col = Math.max(0, this.visited[this.visitedCount][0] - 1);
          row = this.visited[this.visitedCount][1];
          break;
        case 3:
          col = Math.min(level.widthTiles, this.visited[this.visitedCount][0] + 1);
          row = this.visited[this.visitedCount][1];
        }

        int[] cellBounds = getBounds(col * 16, row * 16);
        int distance = Math.abs(col - this.targetCol) * Math.abs(col - this.targetCol) + Math.abs(row - this.targetRow) * Math.abs(row - this.targetRow);

        if((distance < bestDistance) && (isFree(cellBounds)))
        {
          bestDistance = distance;
          bestCol = col;
          bestRow = row;
          bestSide = (byte)(1 << side);
        }
      }
    }

    // The chosen side is marked on the current cell before stepping; at the last-but-one slot the
    // new top is marked 15 so the stack cannot grow further.
    if(bestCol != -1)
    {
      this.visited[this.visitedCount][2] |= bestSide;

      moveTo(bestCol * 16 + 8, bestRow * 16 + 8);
      this.lastDir = bestSide;
      this.visitedCount += 1;
      if(this.visitedCount == this.visited.length - 1)
      {
        this.visited[this.visitedCount][2] = 15;
      }
    }
    else
    {
      // No side left, so this cell is exhausted and the entity backs up one cell.
      this.visited[this.visitedCount][2] = 15;
      pathBack();
    }
  }

  /**
   * Clears the mask of the slot being left so it can be reused, pops, and walks back to the
   * previous cell's centre; with nothing left to pop the search ends and tick falls back to
   * followPath.
   */
  private void pathBack()
  {
    if(this.visitedCount > 0)
    {
      this.visited[this.visitedCount][2] = 0;
      this.visitedCount -= 1;
      moveTo(this.visited[this.visitedCount][0] * 16 + 8, this.visited[this.visitedCount][1] * 16 + 8);
    }
    else
    {
      this.pathing = false;
    }
  }

  /**
   * When blocked moving vertically it tries one tile left then right, and when blocked
   * horizontally one tile up then down; the first free lane shifts both position and target so the
   * step carries on there.
   */
  private boolean tryAdjacentStep()
  {
    switch(this.facing)
    {
    case 0:
    case 1:
      if(isFree(getBounds(this.posX - 16, this.posY)))
      {
        this.posX = Math.max(0, this.posX - 16);
        this.targetX = Math.max(0, this.targetX - 16);
        return true;
      }
      if(isFree(getBounds(this.posX + 16, this.posY)))
      {
        this.posX = Math.min(level.widthPx, this.posX + 16);
        this.targetX = Math.min(level.widthPx, this.targetX + 16);

        return true;
      }
      break;
    case 2:
    case 3:
      if(isFree(getBounds(this.posX, this.posY - 16)))
      {
        this.posY = Math.max(0, this.posY - 16);
        this.targetY = Math.max(0, this.targetY - 16);

        return true;
      }
      if(isFree(getBounds(this.posX, this.posY + 16)))
      {
        this.posY = Math.min(level.heightPx, this.posY + 16);
        this.targetY = Math.min(level.heightPx, this.targetY + 16);

        return true;
      }
    }
    return false;
  }

  /**
   * Runs the grid path search on GameMain.pathFinder: uses the goal cell or the first walkable
   * of its four neighbours, starts from GameMain.rival's cell, uses this entity's first animation
   * rectangle as footprint, and hands the result to the rival as waypoints. If no candidate is
   * walkable, the goal is used unchanged.
   */
  private void findPathTo(int row, int col)
  {
    GameMain.pathFinder.path.removeAllElements();
    GameMain.pathFinder.init();
    GameMain.pathFinder.mover = this;
    // the goal cell itself, then its four neighbours
    int[][] candidates = { { col, row }, { col + 1, row }, { col - 1, row }, { col, row + 1 }, { col, row - 1 } };
    for(int i = 0; i < candidates.length; i++)
    {
      if(GameMain.pathFinder.isWalkable(candidates[i][0], candidates[i][1]))
      {
        col = candidates[i][0];
        row = candidates[i][1];
        break;
      }
    }
    int[] rect = this.animation.getRect(0, 0);
    GameMain.pathFinder.findPath((short)(GameMain.rival.posY / 16), (short)(GameMain.rival.posX / 16), (short)row, (short)col, rect, this, false);
    GameMain.rival.setWaypoints(GameMain.pathFinder.path);
    GameMain.rival.visits = 0;
  }

  /**
   * Converts the box to a tile range, dropping an edge tile when the box ends within 3 px past a
   * boundary (right edge 48 gives 48 % 16 = 0, so column 2 rather than 3). Cells outside the level
   * block. In state 0 any 0xC000 bit blocks; otherwise only 0x8000 blocks.
   */
  private boolean isFree(int[] rect)
  {
    if((this.state != 2) && ((this.routeData == null) || ((this.routeData != null) && (this.pathing))))
    {
      int left = rect[0] / 16;
      int right = (rect[0] + rect[2]) / 16;
      if((rect[0] + rect[2]) % 16 <= 3)
      {
        right = Math.max(left, right - 1);
      }
      if(rect[0] % 16 >= 13)
      {
        left = Math.min(left + 1, right);
      }
      int top = rect[1] / 16;
      int bottom = (rect[1] + rect[3]) / 16;
      if((rect[1] + rect[3]) % 16 <= 3)
      {
        bottom = Math.max(top, bottom - 1);
      }
      if(rect[1] % 16 >= 13)
      {
        top = Math.min(top + 1, bottom);
      }
      boolean free = true;
      for(int row = top; row <= bottom; row++)
      {
        if((row >= level.tiles.length) || (row < 0))
        {
          free = false;
          break;
        }

        for(int col = left; col <= right; col++)
        {
          if((col >= level.tiles[row].length) || (col < 0))
          {
            free = false;
            break;
          }
          switch(this.state)
          {
          case 0:
            if((level.tiles[row][col] & 0xC000) != 0)
            {
              free = false;
            }
            break;
          default:
            if((level.tiles[row][col] & 0x8000) != 0)
            {
              return false;
            }
          }
        }
      }
      // For kind 1 in state 0 every call also collects tiles, including probe calls from
      // tryAdjacentStep and tryMoveAlongAxis, with the range reaching one row above the box.
      if((this.kind == 1) && (this.state == 0))
      {
        markVisited(left, right, top - 1, bottom);
      }
      return free;
    }
    return true;
  }

  /**
   * Collects each tile in the range that has the 0x800 bit: clears the bit, adjusts progress,
   * scores and the counter behind achievements at 50, 100 and 500, shows an effect, updates the
   * minimap, adds 10000 to Level.maxTime and redraws the tile in the shared buffer.
   */
  private void markVisited(int left, int right, int top, int bottom)
  {
    for(int row = top; row <= bottom; row++)
    {
      if((row < level.tiles.length) && (row >= 0))
      {
        for(int col = left; col <= right; col++)
        {
          if((col >= 0) && (col < level.tiles[row].length) && ((level.tiles[row][col] & 0x800) != 0))
          {
            level.tiles[row][col] &= 0xF7FF;
            GameMain.collectiblesLeft -= 1;
            GameMain.levelCollected += 1;
            GameMain.instance.score += 1;
            GameMain.bestStageB += 1;
            if(GameMain.bestStageB == 50)
            {
              GameMain.instance.awardMedal(0);
            }
            else if(GameMain.bestStageB == 100)
            {
              GameMain.instance.awardMedal(1);
            }
            else if(GameMain.bestStageB == 500)
            {
              GameMain.instance.awardMedal(2);
            }

            GameMain.instance.spawnEffect(col * 16 + 8, row * 16 + 8);

            GameMain.instance.markBlock(row, col, 60 / level.widthTiles, 60 / level.heightTiles);

            Level.maxTime += 10000L;
            // Buffer position wraps every 21 columns and 17 rows: the tile at column 25, row 3 is
            // redrawn at (64, 48).
            int tileY = row % 17 * 16;
            int tileX = col % 21 * 16;

            drawTile(level.tiles[row][col], tileX, tileY);
          }
        }
      }
    }
  }

  /**
   * The low 9 bits pick the tile image and bits 12 to 13 the transform: 0x2005 is image 5 with
   * transform 2. Transform 0 draws plainly, anchored at its top left.
   */
  private void drawTile(int tile, int x, int y)
  {
    short tileIndex = (short)(tile & 0x1FF);
    int transform = tile >>> 12 & 0x3;
    if(transform == 0)
    {
      graphics.drawImage(level.tileImages[tileIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      ImageDrawer.drawRegion(level.tileImages[tileIndex], 0, 0, 16, 16, Level.tileFlags[transform], x, y, graphics);
    }
  }

  /**
   * Applies the effect of touching other, chosen by other's kind; most cases act only when this is
   * kind 1.
   */
  private void interact(Entity other, int dx, int dy, int halfWidth, int halfHeight)
  {
    switch(other.kind)
    {
    case 1:
      // Other is kind 1, so the roles swap and kind 1's rules run with this as the touched entity.
      other.interact(this, dx, dy, halfWidth, halfHeight);

      break;
    case 11:
    {
      if(this.kind != 1) return;
      // Kind 1 walks in state 2, ignoring tiles, to the first cell of other's route, drops its
      // waypoints and takes mode 11; other plays sequence 0 in mode 12 and then returns to mode 0.
      short[][] exitRoute = other.route;
      this.state = 2;
      moveTo(exitRoute[0][0] * 16 + 8, exitRoute[0][1] * 16 + 8);
      this.routeData = null;
      this.mode = 11;
      other.mode = 12;
      other.nextMode = 0;
      other.anim.sequence = 0;
      other.anim.setSequence(0);

      break;
    }
    case 12:
      if(this.kind != 1) return;
      // Kind 1 pushes other out by the overlap in its own facing direction and gives it its own
      // speed; kinds 18 and 20 below are pushed the same way but only horizontally or only
      // vertically.
      switch(this.facing)
      {
      case 0:
        other.moveTo(other.posX, other.posY - (halfHeight - dy));

        break;
      case 1:
        other.moveTo(other.posX, other.posY + (halfHeight - dy));

        break;
      case 2:
        other.moveTo(other.posX - (halfWidth - dx), other.posY);

        break;
      case 3:
        other.moveTo(other.posX + (halfWidth - dx), other.posY);
      }

      other.speed = this.speed;

      break;
    case 13:
      // The kind 13 entity is stunned and sent one tile in this entity's facing direction, so it
      // keeps sliding until blocked.
      other.stunned = true;
      switch(this.facing)
      {
      case 0:
        other.moveTo(other.posX, other.posY - 16);
        break;
      case 1:
        other.moveTo(other.posX, other.posY + 16);
        break;
      case 2:
        other.moveTo(other.posX - 16, other.posY);
        break;
      case 3:
        other.moveTo(other.posX + 16, other.posY);
        break;
      }
      break;
    case 14:
    case 15:
    case 23:
      // Kind 1 in mode 7 touching an idle monster starts its attack: the monster becomes owner, a
      // facing sequence plays and paint handles mode 6.
      if((this.mode == 7) && (this.kind == 1) && (other.mode == 0))
      {
        System.out.println("攻击状态");
        this.owner = other;
        switch(this.facing)
        {
        case 0:
          setAnimation(12);
          break;
        case 1:
          setAnimation(10);
          break;
        case 2:
          setAnimation(17);
          break;
        case 3:
          setAnimation(11);
          break;
        }
        this.mode = 6;
      }
      break;
    case 18:
      switch(this.facing)
      {
      case 2:
        other.moveTo(other.posX - (halfWidth - dx), other.posY);
        break;
      case 3:
        other.moveTo(other.posX + (halfWidth - dx), other.posY);
        break;
      }

      other.speed = this.speed;

      break;
    case 20:
      switch(this.facing)
      {
      case 0:
        other.moveTo(other.posX, other.posY - (halfHeight - dy));
        break;
      case 1:
        other.moveTo(other.posX, other.posY + (halfHeight - dy));
      }

      other.speed = this.speed;

      break;
    case 22:
      // Uses this entity's energy: 1 is spent on a slide at speed 8 for up to 30 frames, started
      // one tile in the direction held in other's bounds[0].
      if(this.energy == 1)
      {
        this.energy = 0;
        setState(8, 30);
        if(other.bounds != null)
        {
          switch(other.bounds[0])
          {
          case 0:
            moveTo(this.posX, this.posY - 16);
            break;
          case 1:
            moveTo(this.posX, this.posY + 16);
            break;
          case 2:
            moveTo(this.posX - 16, this.posY);
            break;
          case 3:
            moveTo(this.posX + 16, this.posY);
            break;
          }
        }
      }
      break;
    case 24:
      // Kind 1 collects the star and hides it; collecting the last of GameMain.maxStars completes
      // the level.
      if(this.kind == 1)
      {
        GameMain.instance.progress += 1;
        other.mode = 2;
        if(GameMain.maxStars == GameMain.instance.progress)
        {
          GameMain.instance.endRound();
        }
      }
      break;
    case 25:
      // Any entity touching kind 25 adds 20 seconds to the remaining time and hides it.
      GameMain.instance.clockStart += 20000L;
      other.mode = 2;

      break;
    case 26:
      // Kind 1 freezes in mode 5 while other closes in mode 12 and then reopens after counter
      // reaches 0 in mode 1; touchedKind and the start position decide what kind 1 does afterwards
      // and where it respawns.
      if((other.mode == 0) && (this.kind == 1))
      {
        this.mode = 5;
        setDirectionAnim();
        other.mode = 12;
        other.nextMode = 1;
        other.counter = 50;
        other.setAnimation(18);
        this.touchedKind = 26;
        this.startX = this.posX;
        this.startY = this.posY;
      }

      break;
    case 31:
      if(this.kind != 1) return;
      // Only kind 1 in mode 0 is affected, and it enters mode 4 through startRecover.
      if(this.mode == 0)
      {
        startRecover();
      }

      break;
    case 33:
      // Same as kind 26 but other stays closed for 120 frames and no respawn point is recorded.
      if((other.mode == 0) && (this.kind == 1))
      {
        this.mode = 5;
        this.touchedKind = 33;
        setDirectionAnim();
        other.mode = 12;
        other.nextMode = 1;
        other.counter = 120;
        other.setAnimation(18);
      }

      break;
    case 90:
      // Kind 1 in mode 0 hides the kind 90 entity, giving its owner a life back, then recovers in
      // mode 4 showing sequence 8.
      if((this.kind == 1) && (this.mode == 0))
      {
        other.releaseTarget();
        startRecover();
        setAnimation(8);
      }
      break;
    default:

    }
  }

  /**
   * Brings the animation and passable in line with mode 0 or 1 for switchable kinds. Passable 0
   * makes the entity block and passable 1 lets others pass. Kinds 26 and 33 in mode 0 and kinds 37 to 40 in
   * mode 1 play a transition in mode 12, which paint finishes.
   */
  public void setAnimState()
  {
    switch(this.mode)
    {
    case 0:
      switch(this.kind)
      {
      case 26:
        setAnimation(19);
        this.nextMode = 0;
        this.mode = 12;
        break;
      case 33:
        setAnimation(20);
        this.mode = 12;
        this.nextMode = 0;
        break;
      case 37:
      case 38:
      case 39:
        setAnimation(this.chosenAnim);
        break;
      case 40:
        setAnimation(9);
      }
      this.passable = 0;
      break;
    case 1:
      switch(this.kind)
      {
      case 26:
      case 33:
        setAnimation(4);

        break;
      case 37:
        setAnimation(21);
        this.mode = 12;

        break;
      case 38:
        setAnimation(23);
        this.mode = 12;

        break;
      case 39:
        setAnimation(24);
        this.mode = 12;

        break;
      case 40:
        setAnimation(22);
        this.mode = 12;
      }
      this.passable = 1;

      break;
    }
  }

  /**
   * Accepts a target only while the entity is idle, then shifts it so the box stays inside the
   * level: a box 8 px left of x at x = 4 starts at -4, so the target becomes 8. Facing follows the
   * new target, vertical first, and is unchanged if the target equals the position.
   */
  private void moveTo(int x, int y)
  {
    if((this.posX != this.targetX) || (this.posY != this.targetY)) return;
    this.targetX = x;
    this.targetY = y;

    // keep the target inside the level
    int[] rect = getBounds(x, y);
    if(rect[0] < 0)
    {
      this.targetX += Math.abs(rect[0]);
    }
    else if(rect[0] + rect[2] > level.widthPx)
    {
      this.targetX -= rect[0] + rect[2] - level.widthPx;
    }

    if(rect[1] < 0)
    {
      this.targetY += Math.abs(rect[1]);
    }
    else if(rect[1] + rect[3] > level.heightPx)
    {
      this.targetY -= rect[1] + rect[3] - level.heightPx;
    }

    if(this.targetY < this.posY)
    {
      this.facing = 0;
    }
    else if(this.targetY > this.posY)
    {
      this.facing = 1;
    }
    else if(this.targetX < this.posX)
    {
      this.facing = 2;
    }
    else if(this.targetX > this.posX)
    {
      this.facing = 3;
    }

    updateFacing();
  }

  /**
   * Sets the walk sequence for facing and state, only in modes 0 and 7 and never for kind 12. Kind
   * 1 in mode 7 adds 13, state 1 always plays 7, and state 2 plays 6 except kind 1's own sequences
   * 18 to 20 for up, left and right.
   */
  private void updateFacing()
  {
    if((this.mode != 0) && (this.mode != 7) || (this.kind == 12)) return;
    int offset = 0;
    if((this.mode == 7) && (this.kind == 1))
    {
      offset = 13;
    }
    switch(this.facing)
    {
    case 0:
      switch(this.state)
      {
      case 0:
        setAnimation(2 + offset);
        break;
      case 1:
        setAnimation(7);
        break;
      case 2:
        if(this.kind == 1)
        {
          setAnimation(19);
        }
        else
        {
          setAnimation(6);
        }
        break;
      }
      break;
    case 1:
      switch(this.state)
      {
      case 0:
        setAnimation(0 + offset);
        break;
      case 1:
        setAnimation(7);
        break;
      case 2:
        setAnimation(6);
        break;
      }
      break;
    case 2:
      switch(this.state)
      {
      case 0:
        setAnimation(3 + offset);
        break;
      case 1:
        setAnimation(7);
        break;
      case 2:
        if(this.kind == 1)
        {
          setAnimation(18);
        }
        else
        {
          setAnimation(6);
        }
        break;
      }
      break;
    case 3:
      switch(this.state)
      {
      case 0:
        setAnimation(1 + offset);
        break;
      case 1:
        setAnimation(7);
        break;
      case 2:
        if(this.kind == 1)
        {
          setAnimation(20);
        }
        else
        {
          setAnimation(6);
        }
        break;
      }
      break;
    }
  }

  /**
   * Starts the script of the first type 2 trigger whose id equals triggerId and whose conditions
   * hold, passing this entity's value. It returns after that first match even when a running
   * callback prevents the start.
   */
  private void notifyTrigger(int triggerId)
  {
    for(int i = 0; i < level.triggers.length; i++)
    {
      if((level.triggers[i].kind == 2) && (level.triggers[i].entityId == triggerId) && (level.triggers[i].check((Vector)ResourceFile.globals[0])))
      {
        try
        {
          if((GameCanvas.instance.callback == null) || (GameCanvas.instance.callback.halted))
          {
            GameCanvas.instance.setCallback(level.script.createInvocation(i, new Object[] { new Integer(this.value) }));
          }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        return;
      }
    }
  }

  /**
   * True when first is null or any of its elements differs from second; only first.length elements
   * are compared.
   */
  private boolean isDifferent(int[] first, int[] second)
  {
    if(first == null)
    {
      return true;
    }
    for(int i = 0; i < first.length; i++)
    {
      if(first[i] != second[i])
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Element-wise equality over first's length; null compares unequal.
   */
  private boolean isSame(int[] first, int[] second)
  {
    if(first == null)
    {
      return false;
    }
    for(int i = 0; i < first.length; i++)
    {
      if(first[i] != second[i])
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Tests each trigger area with the same centre-overlap rule as entities. A type 0 trigger fires
   * on entry to an area not already in hitRect; a type 1 trigger fires when the box is outside an
   * area whose values equal hitRect. Scripts start only if no callback is running or it has
   * halted, and at most one fires per call.
   */
  private boolean checkCollision(int centerX, int centerY, int[] rect)
  {
    for(int i = 0; i < level.triggers.length; i++)
    {
      if(level.triggers[i].area != null)
      {
        int areaCenterX = level.triggers[i].area[0] + level.triggers[i].area[2] / 2;
        int areaCenterY = level.triggers[i].area[1] + level.triggers[i].area[3] / 2;
        int dx = Math.abs(centerX - areaCenterX);
        int halfWidth = rect[2] + level.triggers[i].area[2] >> 1;
        int dy = Math.abs(centerY - areaCenterY);
        int halfHeight = rect[3] + level.triggers[i].area[3] >> 1;

        if((dx < halfWidth) && (dy < halfHeight))
        {
          // entering the area
          if(isDifferent(this.hitRect, level.triggers[i].area) &&
          (level.triggers[i].kind == 0) &&
          ((GameCanvas.instance.callback == null) || (GameCanvas.instance.callback.halted)) &&
          (level.triggers[i].check((Vector)ResourceFile.globals[0])))
          {
            this.hitRect = level.triggers[i].area;
            try
            {
              GameCanvas.instance.setCallback(level.script.createInvocation(i, new Object[] { new Integer(this.value) }));
            }
            catch(Exception ex)
            {
              ex.printStackTrace();
            }
            return true;
          }
        }
        else if(level.triggers[i].kind == 1)
        {
          // leaving the area
          if(isSame(this.hitRect, level.triggers[i].area) &&
          ((GameCanvas.instance.callback == null) || (GameCanvas.instance.callback.halted)) &&
          (level.triggers[i].check((Vector)ResourceFile.globals[0])))
          {
            this.hitRect = null;
            try
            {
              GameCanvas.instance.setCallback(level.script.createInvocation(i, new Object[] { new Integer(this.value) }));
            }
            catch(Exception ex)
            {
              ex.printStackTrace();
            }
            return true;
          }
        }
        else if((level.triggers[i].kind == 0) && (this.hitRect == level.triggers[i].area))
        {
          this.hitRect = null;
        }
      }
    }
    return false;
  }

  /**
   * Runs movement, then once the entity is idle on its target, neither flag nor reached is set,
   * picks the next step: local search until its goal cell, kind 14 heading home while the hero is
   * in mode 9, or otherwise followPath.
   */
  public void tick(boolean checkCollisions)
  {
    updateMovement(checkCollisions);
    if((this.posX == this.targetX) && (this.posY == this.targetY) && (!this.flag) && (!this.reached))
    {
      if(this.pathing)
      {
        if((this.targetCol == this.posX / 16) && (this.targetRow == this.posY / 16))
        {
          this.pathing = false;

          followPath();
        }
        else
        {
          pathStep();
        }
      }
      else if((this.kind == 14) && (GameMain.hero.mode == 9))
      {
        findPathTo(this.homeY / 16, this.homeX / 16);
      }
      else
      {
        followPath();
      }
    }
  }

  /**
   * Kind 90 never changes sequence, and the sequence restarts only when it actually changes, so
   * calling this every frame does not reset the animation.
   */
  private void setAnimation(int sequence)
  {
    if(this.kind == 90) return;

    short previous = this.anim.sequence;
    this.anim.sequence = ((short)sequence);
    if(previous != this.anim.sequence)
    {
      this.anim.frameIndex = 0;
      this.anim.setSequence(sequence);
    }
  }

  /**
   * Advances whichever route is active. A step list takes the next step and, when used up, clears
   * itself, redraws and resumes the script callback. A waypoint list waits until the entity is on
   * the current waypoint's cell, then targets the next lower one; the route is dropped if mode is
   * not 0.
   */
  public void followPath()
  {
    if(this.stepDirs != null)
    {
      this.routeIndex += 1;
      if(this.routeIndex >= this.stepDists.length)
      {
        this.stepDirs = null;
        this.stepDists = null;
        GameCanvas.instance.requestRedraw();
        GameCanvas.instance.runCallback();
        return;
      }
      // Example: posY 56, direction 1 and distance 2 give a target of 56 + 32 + 8 = 96.
      int distance = this.stepDists[this.routeIndex];
      this.targetX = this.posX;
      this.targetY = this.posY;
      switch(this.stepDirs[this.routeIndex])
      {
      case 0:
        this.targetY = (this.posY - distance * 16 + 8);
        this.facing = 0;
        break;
      case 1:
        this.targetY = (this.posY + distance * 16 + 8);
        this.facing = 1;
        break;
      case 2:
        this.targetX = (this.posX - distance * 16 + 8);
        this.facing = 2;
        break;
      case 3:
        this.targetX = (this.posX + distance * 16 + 8);
        this.facing = 3;
      }

      updateFacing();
    }
    else if(this.routeData != null)
    {
      if(this.mode != 0)
      {
        this.routeData = null;
        if(this.kind == 23)
        {
          this.counter = 0;
        }
        return;
      }
      if(this.routeIndex < 0)
      {
        this.routeData = null;
        if(this.kind == 23)
        {
          this.counter = 0;
        }
        return;
      }
      // wait until the current waypoint is reached
      if((this.routeIndex < this.routeData.length) && ((this.posX / 16 != this.routeData[this.routeIndex][0]) || (this.posY / 16 != this.routeData[this.routeIndex][1])) && (this.kind != 31))
      {
        return;
      }
      this.routeIndex -= 1;
      // Past the first waypoint the route ends and the script resumes, except kind 31, which wraps
      // to the last index and loops forever.
      if(this.routeIndex < 0)
      {
        if(this.kind != 31)
        {
          this.routeData = null;
          if(this.kind == 23)
          {
            this.counter = 0;
          }
          GameCanvas.instance.requestRedraw();
          GameCanvas.instance.runCallback();
          return;
        }
        this.routeIndex = (this.routeData.length - 1);
      }
      this.targetX = (this.routeData[this.routeIndex][0] * 16 + 8);
      this.targetY = (this.routeData[this.routeIndex][1] * 16 + 8);
      if(this.targetY < this.posY)
      {
        this.facing = 0;
      }
      else if(this.targetY > this.posY)
      {
        this.facing = 1;
      }
      else if(this.targetX < this.posX)
      {
        this.facing = 2;
      }
      else if(this.targetX > this.posX)
      {
        this.facing = 3;
      }

      updateFacing();
    }
  }

  /**
   * dirs and dists hold Integers of equal length (dists may be longer); routeIndex -1 makes
   * followPath start at step 0.
   */
  public void setPath(Vector dirs, Vector dists)
  {
    this.stepDirs = new int[dirs.size()];
    this.stepDists = new int[dirs.size()];
    Integer entry;
    for(int i = 0; i < this.stepDirs.length; i++)
    {
      entry = (Integer)dirs.elementAt(i);
      this.stepDirs[i] = entry.intValue();
      entry = (Integer)dists.elementAt(i);
      this.stepDists[i] = entry.intValue();
    }
    this.routeIndex = -1;
    followPath();
  }

  /**
   * Ignores a null or empty vector; otherwise stores the cells and sets routeIndex to the length
   * so followPath begins at the last element, and ends any local search.
   */
  public void setWaypoints(Vector waypoints)
  {
    if((waypoints == null) || (waypoints.size() == 0)) return;
    this.routeData = new short[waypoints.size()][];
    for(int i = 0; i < this.routeData.length; i++)
    {
      this.routeData[i] = (short[])waypoints.elementAt(i);
    }
    this.routeIndex = this.routeData.length;
    this.pathing = false;
    followPath();
  }

  /**
   * Like setWaypoints but keeps the given array and leaves pathing unchanged; newRoute must not be
   * null.
   */
  public void setRoute(short[][] newRoute)
  {
    this.routeData = newRoute;
    this.routeIndex = this.routeData.length;
    followPath();
  }

  /**
   * Puts the hit entity into mode 9: kind 1 waits 40 frames and switches the status animation,
   * others wait 200. paint counts down, plays playGetUpAnim at 0, then returns to mode 0 when that
   * animation ends.
   */
  private void knockDown()
  {
    this.mode = 9;
    this.flashed = 0;
    if(this.kind == 1)
    {
      this.cooldown = 40;
      GameMain.instance.animPlayerG.sequence = 0;
      GameMain.instance.animPlayerG.setSequence(0);
    }
    else
    {
      this.cooldown = 200;
    }
    switch(this.facing)
    {
    case 0:
      setAnimation(34);
      break;
    case 1:
      setAnimation(32);
      break;
    case 2:
      setAnimation(33);
      break;
    case 3:
      setAnimation(35);
    }
  }

  /**
   * Plays sequences 28 to 31 by facing, on reaching 0 cooldown in mode 9.
   */
  private void playGetUpAnim()
  {
    switch(this.facing)
    {
    case 0:
      setAnimation(30);
      break;
    case 1:
      setAnimation(28);
      break;
    case 2:
      setAnimation(29);
      break;
    case 3:
      setAnimation(31);
    }
  }

  /**
   * Draws the entity offset by the camera and then runs its per-frame mode logic, so it must be
   * called once per frame for timers, attacks and monster AI to advance.
   */
  public void paint(Graphics g, int offsetX, int offsetY)
  {
    switch(this.kind)
    {
    // Kind 45 shows frame 0 when idle, animates in mode 12 and draws nothing in other modes.
    case 45:
      switch(this.mode)
      {
      case 0:
        this.anim.drawFrame(this.posX - offsetX, this.posY - offsetY, g, (short)0);
        break;
      case 12:
        this.anim.draw(this.posX - offsetX, this.posY - offsetY, g);
        break;
      }
      break;

    case 90:
      drawFrames(g, offsetX, offsetY);

      break;
    default:
      switch(this.mode)
      {
      case 8:
        // blink, then respawn at the start position
        if(this.frameTick % 2 == 0)
        {
          this.anim.drawFrame(this.posX - offsetX, this.posY - offsetY, g, (short)0);
        }
        this.frameTick += 1;
        if(this.frameTick == 10)
        {
          this.targetX = (this.posX = this.startX);
          this.targetY = (this.posY = this.startY);
          this.mode = 0;
          GameMain.instance.centerCamera();
        }
        break;
      case 9:
        // Kind 1 with cooldown left draws a still frame, 0 on the first draw and 1 after, instead
        // of animating.
        if((this.cooldown > 0) && (this.kind == 1))
        {
          this.anim.drawFrame(this.posX - offsetX, this.posY - offsetY, g, this.flashed);
          this.flashed = 1;
          break;
        }
        this.anim.draw(this.posX - offsetX, this.posY - offsetY, g);
        break;
      case 12:
        this.anim.draw(this.posX - offsetX, this.posY - offsetY, g);
        // Unless waitForEffect is set or the sequence has no cells, mode 12 only animates; otherwise
        // effectAnim plays too and, when it ends, the mode becomes nextMode and the script
        // resumes.
        if((!this.waitForEffect) && (this.animation.sequenceFrames[this.anim.sequence].length > 0))
        {
          break;
        }
        GameMain.instance.animPlayerJ.draw(this.posX - offsetX, this.posY - offsetY, g);
        if(GameMain.instance.animPlayerJ.isFinished())
        {
          this.waitForEffect = false;
          this.mode = this.nextMode;
          GameCanvas.instance.runCallback();
        }
        break;
      default:
        this.anim.draw(this.posX - offsetX, this.posY - offsetY, g);
      }
    }

    // Box at the current position, used for the blocked-tile check when a slide ends.
    int[] ownBounds = getBounds(this.posX, this.posY);

    if((this.mode != 1) && (this.mode != 3))
    {
      // Recovers after cooldown + 1 frames, so 40 gives 41.
      if(this.mode == 4)
      {
        this.cooldown -= 1;
        if(this.cooldown < 0)
        {
          this.mode = 0;
        }
      }
      else if(this.mode == 5)
      {
        // When the freeze animation ends, kind 1 moves to mode 10 and then to mode 3 (after kind
        // 26) or mode 7 (after kind 33); other kinds go to mode 1 with delay -1, so only waitTicks
        // can end it.
        if(this.anim.isFinished())
        {
          if(this.kind == 1)
          {
            switch(this.touchedKind)
            {
            case 26:
              this.mode = 10;
              setAnimation(9);
              this.nextMode = 3;
              break;
            case 33:
              this.mode = 10;
              this.nextMode = 7;
              setAnimation(9);
              break;
            }
          }
          else
          {
            this.mode = 1;
            this.delay = -1;
            updateDirectionAnim();
          }
        }
      }
      else if(this.mode == 6)
      {
        // The owner's box is taken at its own position. Near enough, frame 4 lands the hit and
        // any other frame just waits for the animation to end. Out of reach, monsters give up and
        // kind 1 finishes its attack.
        int[] targetBounds = this.owner.getBounds(this.owner.posX, this.owner.posY);
        int[] attackerBounds = getBounds(this.posX, this.posY);
        if(this.kind == 1)
        {
          System.out.println("攻击中");
        }
        if(isNear(this.owner.posX / 16, this.owner.posY / 16, attackerBounds, targetBounds))
        {
          if(this.anim.frameIndex == 4)
          {
            resolveContact();
          }
          else
          {
            finishAttack();
          }
        }
        else if(this.kind != 1)
        {
          this.mode = 0;
          snapToGrid();
          updateFacing();
        }
        else if(this.kind == 1)
        {
          finishAttack();
        }
      }
      else if(this.mode == 7)
      {
        // Mode 7 lasts counter frames (80 when entered from mode 10), then a sequence 9 transition
        // leads back to mode 0.
        this.counter -= 1;
        if(this.counter <= 0)
        {
          this.mode = 10;
          setAnimation(9);
          this.nextMode = 0;
        }
      }
      else if(this.mode == 9)
      {
        // Counts cooldown down; at 0 plays the facing sequence and moves to -1, and the entity
        // returns to mode 0 once that finishes.
        if(this.cooldown == 0)
        {
          playGetUpAnim();
          this.cooldown -= 1;
        }
        else if(this.cooldown < 0)
        {
          if(this.anim.isFinished())
          {
            this.mode = 0;
            setAnimation(0);
          }
        }
        else
        {
          this.cooldown -= 1;
        }
      }
      else if(this.mode == 10)
      {
        if(this.anim.isFinished())
        {
          // Runs when the transition animation ends. Returning to mode 0 from a slide resets state
          // and sends the entity to the mode 8 respawn if it stands on blocked tiles. Mode 3
          // starts a 40-frame slide at the current speed, and mode 7 lasts 80 frames.
          switch(this.nextMode)
          {
          case 0:
            this.mode = this.nextMode;
            if(this.state == 1)
            {
              this.state = 0;
              if(!isFree(ownBounds))
              {
                this.mode = 8;
                this.frameTick = 0;
                setAnimation(0);
              }
              updateDirectionAnim();
              break;
            }
            updateFacing();
            break;
          case 3:
            this.mode = this.nextMode;

            setState(this.speed, 40);

            this.delay = 40;

            setAnimation(7);
            break;
          case 7:
            this.mode = this.nextMode;

            this.counter = 80;
            updateFacing();
            break;
          }
        }
      }
      else if((this.mode == 12) && (this.anim.isFinished()) && (!this.waitForEffect))
      {
        // Ends a mode 12 transition by kind: kinds 37 to 40 settle in mode 1 with sequences 14 to
        // 17, and others take nextMode.
        switch(this.kind)
        {
        case 11:
          this.mode = this.nextMode;
          this.anim.sequence = 1;
          break;
        case 26:
          if(this.nextMode == 0)
          {
            setAnimation(0);
          }
          else
          {
            setAnimation(4);
          }
          this.mode = this.nextMode;
          break;
        case 33:
          if(this.nextMode == 0)
          {
            setAnimation(1);
          }
          else
          {
            setAnimation(4);
          }
          this.mode = this.nextMode;
          break;
        case 37:
          setAnimation(14);
          this.mode = 1;
          break;
        case 38:
          setAnimation(15);
          this.mode = 1;
          break;
        case 39:
          setAnimation(16);
          this.mode = 1;
          break;
        case 40:
          setAnimation(17);
          this.mode = 1;
          break;
        case 45:
          this.mode = this.nextMode;
          break;
        }
      }
      else if((this.mode == 0) && (this.state == 1) && (--this.waitTicks <= 0))
      {
        // A mode 0 slide ends as at a level edge when waitTicks runs out.
        this.state = 0;
        this.speed = this.baseSpeed;
      }
    }
    else if((this.kind != 26) && (this.kind != 33))
    {
      // Modes 1 and 3 end through a mode 10 transition when delay reaches exactly 0 or, in state
      // 1, when waitTicks runs out.
      this.delay -= 1;
      if(this.delay == 0)
      {
        this.mode = 10;
        this.nextMode = 0;
        setAnimation(9);
      }
      if(this.state == 1)
      {
        this.waitTicks -= 1;
        if(this.waitTicks <= 0)
        {
          this.mode = 10;
          this.nextMode = 0;
          setAnimation(9);
        }
      }
    }
    else
    {
      // Kinds 26 and 33 reopen after counter frames (50 or 120 from interact) with a mode 12
      // transition back to mode 0.
      this.counter -= 1;
      if(this.counter == 0)
      {
        this.mode = 12;
        this.nextMode = 0;
        switch(this.kind)
        {
        case 26:
          setAnimation(19);
          break;
        case 33:
          setAnimation(20);
          break;
        }
      }
    }

    // Idle monsters of kinds 14, 15 and 23 look for the hero. isInRange also drives the chase as a
    // side effect and returns true only once the hero is near.
    if(((this.kind == 15) || (this.kind == 23) || (this.kind == 14)) && (this.mode == 0) && (this.state == 0))
    {
      // Kind 23 stops chasing and roams once the hero stands outside its limits box.
      if((this.kind == 23) &&
      ((GameMain.hero.posX / 16 < this.limits[2]) || (GameMain.hero.posX / 16 > this.limits[3]) || (GameMain.hero.posY / 16 < this.limits[0]) || (GameMain.hero.posY / 16 > this.limits[1])))
      {
        if(this.chasing)
        {
          this.chasing = false;
          wander();
        }
      }
      else if(isInRange(GameMain.hero, 96) && (GameMain.hero.mode == 0))
      {
        // The monster stops, drops its waypoints and enters attack mode 6 with the hero as owner
        // and a facing sequence.
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.routeData = null;
        this.mode = 6;
        switch(this.facing)
        {
        case 0:
          setAnimation(12);
          break;
        case 1:
          setAnimation(10);
          break;
        case 2:
          setAnimation(17);
          break;
        case 3:
          setAnimation(11);
          break;
        }
        this.owner = GameMain.hero;
      }
      else if((this.kind == 14) && (this.routeData == null) && (!this.chasing) && (this.mode == 0))
      {
        // Kind 14 out of reach paths to the hero while the hero is in mode 0, otherwise back home
        // unless it has already reached home.
        if(GameMain.hero.mode == 0)
        {
          this.reached = false;
          findPathTo(GameMain.hero.posY / 16, GameMain.hero.posX / 16);
        }
        else if(!this.reached)
        {
          findPathTo(this.homeY / 16, this.homeX / 16);
        }
      }
    }

    // Roaming entities pick a new direction once counter has run down to 0.
    if((this.kind == 23) && (this.counter == 0) && (this.mode == 0) && (!this.chasing) && (this.state == 0))
    {
      wander();
    }
    else if((this.reached) && (this.counter == 0))
    {
      wander();
    }
    if(this.kind == 45)
    {
      seekTarget();
    }
  }

  /**
   * Waits for the attack animation to end; kind 1 returns to mode 7, others to mode 0.
   */
  private void finishAttack()
  {
    if(this.anim.isFinished())
    {
      if(this.kind == 1)
      {
        System.out.println("攻击结束");
      }
      if(this.kind == 1)
      {
        this.mode = 7;
        updateFacing();
      }
      else
      {
        this.mode = 0;
      }
    }
  }

  /**
   * Moves to the current cell's centre and stops there: 37 becomes 37 - 5 + 8 = 40.
   */
  private void snapToGrid()
  {
    this.targetX = (this.posX = this.posX - this.posX % 16 + 8);

    this.targetY = (this.posY = this.posY - this.posY % 16 + 8);
  }

  /**
   * Enters mode 4 for cooldown + 1 frames; kind 1 waits 40, switches the status animation and
   * plays sequence 36, others wait 200.
   */
  private void startRecover()
  {
    if(this.kind == 1)
    {
      this.cooldown = 40;
      GameMain.instance.animPlayerG.sequence = 1;
      GameMain.instance.animPlayerG.setSequence(1);
      setAnimation(36);
    }
    else
    {
      this.cooldown = 200;
    }

    this.mode = 4;
  }

  /**
   * Lands a hit: owner enters mode 9. A monster counts the hit toward achievements at 10 and 100,
   * then paths home from its cell; kind 1 instead scores 50, counts toward achievements at 10 and
   * 100, and returns to mode 7.
   */
  private void resolveContact()
  {
    this.owner.knockDown();
    snapToGrid();

    this.chasing = false;
    if(this.kind != 1)
    {
      GameMain.bestStageA += 1;
      if(GameMain.bestStageA == 10)
      {
        GameMain.instance.awardMedal(3);
      }
      else if(GameMain.bestStageA == 100)
      {
        GameMain.instance.awardMedal(4);
      }
      this.mode = 0;
      if(GameMain.pathFinder.path != null)
      {
        GameMain.pathFinder.path.removeAllElements();
      }
      int[] rect = this.animation.getRect(0, 0);

      GameMain.pathFinder.init();
      // The path search is started with the owner's box, and a monster standing on the owner's
      // cell starts from a neighbouring cell chosen by facing.
      GameMain.pathFinder.applyBounds(this.owner.getBounds(this.owner.posX, this.owner.posY));
      int col = this.posX / 16;
      int row = this.posY / 16;

      // step off the cell the target occupies
      if((this.owner.posX / 16 == col) && (this.owner.posY / 16 == row))
      {
        switch(this.facing)
        {
        case 0:
          row = Math.max(0, row - 1);
          break;
        case 1:
          row = Math.min(level.heightTiles - 1, row + 1);
          break;
        case 2:
          col = Math.min(level.widthTiles - 1, col + 1);
          break;
        case 3:
          col = Math.max(0, col - 1);
        }
      }

      GameMain.pathFinder.findPath((short)row, (short)col, (short)(this.homeY / 16), (short)(this.homeX / 16), rect, this, false);
      setAnimation(0);

      setWaypoints(GameMain.pathFinder.path);
      // A path of 5 cells or fewer is dropped, and the monster counts as home and roams instead.
      if((this.routeData == null) || (this.routeData.length <= 5))
      {
        this.reached = true;
        this.routeData = null;
      }
      this.counter = 0;
    }
    else
    {
      GameMain.bestStageC += 1;
      GameMain.instance.score += 50;
      if(GameMain.bestStageC == 10)
      {
        GameMain.instance.awardMedal(5);
      }
      else if(GameMain.bestStageC == 100)
      {
        GameMain.instance.awardMedal(6);
      }
      this.mode = 7;
      updateFacing();
    }
  }

  /**
   * Scales the position into a 60 by 60 area and draws a 3 px dot; posX of half widthPx gives 30 -
   * 10 + 262 = 282.
   */
  public void paintMinimapDot(Graphics g, int color)
  {
    int dotX = this.posX * 60 / level.widthPx - 10;
    int dotY = this.posY * 60 / level.heightPx;
    dotX += 262;
    dotY += 38;
    g.setColor(color);
    g.fillRect(dotX, dotY, 3, 3);
  }

  /**
   * True when this entity is within one column of col and the vertical gap between the boxes is at
   * most 16 px, or within one row of row with a horizontal gap of at most 16 px. Boxes 16 tall
   * whose centres are 40 apart leave a 24 px gap, so not near.
   */
  private boolean isNear(int col, int row, int[] ownBounds, int[] otherBounds)
  {
    int otherCenterX = otherBounds[0] + otherBounds[2] / 2;
    int otherCenterY = otherBounds[1] + otherBounds[3] / 2;
    int ownCenterX = ownBounds[0] + ownBounds[2] / 2;
    int ownCenterY = ownBounds[1] + ownBounds[3] / 2;

    if((Math.abs(this.posX / 16 - col) <= 1) && (Math.abs(otherCenterY - ownCenterY) - (ownBounds[3] + otherBounds[3] >> 1) <= 16))
    {
      return true;
    }
    if((Math.abs(this.posY / 16 - row) <= 1) && (Math.abs(otherCenterX - ownCenterX) - (ownBounds[2] + otherBounds[2] >> 1) <= 16))
    {
      return true;
    }
    return false;
  }

  /**
   * Starts a chase from the current cell with an empty ring of 20 cells.
   */
  private void startChase()
  {
    this.chasing = true;
    this.chaseCells = new byte[20][3];
    this.chaseCells[0][0] = ((byte)(this.posX / 16));
    this.chaseCells[0][1] = ((byte)(this.posY / 16));
    this.chaseIndex = 0;
    this.chaseBase = 0;
  }

  /**
   * Marks the side opposite the step bit, that is the side the cell was entered from: a step of 4
   * marks 8.
   */
  private void markSide(byte[] cell, int side)
  {
    switch(side)
    {
    case 1:
      cell[2] |= 2;
      break;
    case 2:
      cell[2] |= 1;
      break;
    case 4:
      cell[2] |= 8;
      break;
    case 8:
      cell[2] |= 4;
    }
  }

  /**
   * Returns true only when other (in mode 0 or 7) is within range plus half its size on both axes
   * and isNear holds. Otherwise, in range, non-kind-14 entities take one greedy chase step over
   * untried free neighbours by Manhattan distance, marking blocked sides and backtracking at dead
   * ends. Out of range, any chase stops.
   */
  private boolean isInRange(Entity other, int range)
  {
    int[] otherBounds = other.getBounds(other.posX, other.posY);
    int centerX = otherBounds[0] + otherBounds[2] / 2;
    int centerY = otherBounds[1] + otherBounds[3] / 2;
    if((Math.abs(centerX - this.posX) < range + otherBounds[2] / 2) && (Math.abs(centerY - this.posY) < range + otherBounds[3] / 2) && ((other.mode == 0) || (other.mode == 7)))
    {
      int[] ownBounds = getBounds(this.posX, this.posY);
      int otherCol = other.posX / 16;
      int otherRow = other.posY / 16;
      if(isNear(otherCol, otherRow, ownBounds, otherBounds))
      {
        return true;
      }
      if(this.kind == 14)
      {
        return false;
      }
      if(!this.chasing)
      {
        this.routeData = null;

        startChase();
      }
      if((this.targetX == this.posX) && (this.targetY == this.posY))
      {
        int current = this.chaseIndex % this.chaseCells.length;
        int[][] neighbours = { { this.chaseCells[current][0] * 16, (this.chaseCells[current][1] - 1) * 16 }, { this.chaseCells[current][0] * 16, (this.chaseCells[current][1] + 1) * 16 }, { (this.chaseCells[current][0] - 1) * 16, this.chaseCells[current][1] * 16 }, { (this.chaseCells[current][0] + 1) * 16, this.chaseCells[current][1] * 16 } };

        int bestX = -1;
        int bestY = -1;
        int bestDistance = 1000;
        int bestSide = 0;

        for(int side = 0; side < neighbours.length; side++)
        {
          if((neighbours[side][0] >= 0) && (neighbours[side][0] < level.widthPx) &&
          (neighbours[side][1] >= 0) && (neighbours[side][1] < level.heightPx) &&
          ((this.chaseCells[current][2] & 1 << side) == 0))
          {
            if(isFree(getBounds(neighbours[side][0], neighbours[side][1])))
            {
              int distance = Math.abs(otherCol - neighbours[side][0] / 16) + Math.abs(otherRow - neighbours[side][1] / 16);
              if(bestDistance > distance)
              {
                bestX = neighbours[side][0];
                bestY = neighbours[side][1];
                bestDistance = distance;
                bestSide = 1 << side;
              }
            }
            else
            {
              this.chaseCells[current][2] |= 1 << side;
            }
          }
        }

        // The chosen side is marked on the current cell, the new cell is stored with its entry
        // side marked, and older copies of the same cell in the ring are marked too.
        if((bestX >= 0) && (bestY >= 0))
        {
          this.chaseIndex += 1;
          if(this.chaseIndex >= this.chaseCells.length)
          {
            this.chaseBase += 1;
          }
          this.chaseCells[current][2] |= bestSide;

          int next = this.chaseIndex % this.chaseCells.length;
          this.chaseCells[next][0] = ((byte)(bestX / 16));
          this.chaseCells[next][1] = ((byte)(bestY / 16));
          markSide(this.chaseCells[next], bestSide);

          for(int i = this.chaseBase; i < this.chaseIndex; i++)
          {
            int cell = i % this.chaseCells.length;
            if((this.chaseCells[cell][0] == this.chaseCells[next][0]) && (this.chaseCells[cell][1] == this.chaseCells[next][1]))
            {
              markSide(this.chaseCells[cell], bestSide);
            }
          }

          moveTo(bestX, bestY);
        }
        else
        {
          // Dead end: the entity steps back one ring slot, and the chase ends when it falls back
          // to chaseBase.
          this.chaseIndex -= 1;
          if(this.chaseIndex <= this.chaseBase)
          {
            this.chasing = false;
            if(this.kind == 23)
            {
              wander();
            }
            return false;
          }
          moveTo(this.chaseCells[this.chaseIndex % this.chaseCells.length][0] * 16, this.chaseCells[this.chaseIndex % this.chaseCells.length][1] * 16);
        }
      }
    }
    else if(this.chasing)
    {
      this.chasing = false;
      if(this.kind == 23)
      {
        wander();
      }
    }
    return false;
  }

  /**
   * Kind 90 returns posY; others return y minus the current sequence's Y offset plus its bound
   * height.
   */
  public int getDepthY(int y)
  {
    switch(this.kind)
    {
    case 90:
      return this.posY;
    default:
      return y - this.animation.getOffsetY(this.anim.sequence) + this.animation.getBoundHeight(this.anim.sequence);
    }
  }

  /**
   * Returns {x, y, width, height} for a position: kind 11 uses the current sequence's offsets,
   * kind 12 the rectangle of its sequence's first cell, kind 90 one third of spriteSheet, and
   * others animation's first rectangle shifted by x and y. If that lookup throws, the exception is
   * printed and null is returned.
   */
  public int[] getBounds(int x, int y)
  {
    int[] arrayBounds = null;
    switch(this.kind)
    {
    case 11:
      arrayBounds = new int[] { x - this.animation.getOffsetX(this.anim.sequence), y - this.animation.getOffsetY(this.anim.sequence), this.animation.getBoundWidth(this.anim.sequence), this.animation.getBoundHeight(this.anim.sequence) };

      break;

    case 12:
      arrayBounds = this.animation.getRect(this.animation.sequenceFrames[this.anim.sequence][0], 0);

      arrayBounds[0] = (x + arrayBounds[0]);
      arrayBounds[1] = (y + arrayBounds[1]);

      break;
    case 90:
      arrayBounds = new int[] { x, y, spriteSheet.getWidth() / 3, spriteSheet.getHeight() };

      break;
    default:
      try
      {
        arrayBounds = this.animation.getRect(0, 0);

        arrayBounds[0] = (x + arrayBounds[0]);
        arrayBounds[1] = (y + arrayBounds[1]);
      }
      catch(Exception exc)
      {
        exc.printStackTrace();
      }
    }

    return arrayBounds;
  }
}
