/*
 * Runs one level of the game and the screens wrapped around it. advanceLoading picks the map
 * (levelOrderA by the saved level in story mode, levelOrderB in challenge mode) and builds the
 * Level, path finder, minimap and images, then either starts a cutscene chosen by level or enters
 * play directly. renderScreen runs each frame and dispatches on stage: 0 draws play through
 * drawGame, whose mode field selects the pause menu, help, medal map, medal banner or results, and
 * other stage values run cutscene state machines driven by sceneStep and the shared counter
 * stepIndex. The panel screens share the static phase, phaseTicks, phaseDone, scrollY and
 * curtainHeight, which drawMain or drawMainAlt advance and which resetTimers or openPauseMenu
 * rewind before a panel is shown. The round clock is the pair clockStart and pauseStart, and total
 * score, level, medals, ranking and a finish flag are kept in separate RecordStores as record 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameMain extends BaseScreen {
  /**
   * Left and top edge of the view in map pixels during play, and the horizontal scroll offset in
   * cutscenes; clampCamera keeps it within 0..widthPx-320 and 0..heightPx-240.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Destination of a moveStep 1 camera pan; the prologue also reuses targetX as its pan goal.
   */
  public int targetX;
  public int targetY;
  /**
   * Destination of a moveStep 2 pan, set by centerCamera to the clamped view around the hero.
   */
  public int clampX;
  public int clampY;
  /**
   * Camera pan state read by stepToward: 0 idle, 1 heading to targetX/targetY, 2 heading to
   * clampX/clampY; when a pan ends drawGame reactivates the screen and runs the pending callback.
   */
  public int moveStep;
  public Level map;
  public static PathFinder pathFinder;
  public static Entity hero;
  public static GameMain instance;
  public static int tickCount;
  public static int frameCount;
  public static int stageTimer;
  public static int stageBonus;
  /**
   * Millisecond time at which the round clock started; 0 means it has not started yet, and
   * getTimeText then reports no elapsed time.
   */
  public long clockStart;
  /**
   * Starts at 100, but advanceLoading replaces it with collectibleCount plus a full-time bonus
   * before getTimeBonus is used for scoring.
   */
  public int bonusBase = 100;
  public int score = 0;
  /**
   * Count shown as progress/maxStars in the HUD; a round with progress below maxStars returns to
   * the main screen instead of advancing the level.
   */
  public int progress;
  /**
   * Frames the centred result image stays up after endRound (set to 30); the confirm key cuts it
   * short.
   */
  int pauseTicks;
  /**
   * Milliseconds left when the round ended; 0 once the clock ran out.
   */
  public long remainingTime;
  public static Image scoreImage;
  /**
   * 60x60 pixel buffer (3600 ints) built by buildMiniMap, row-major with 60 ints per row.
   */
  public static int[] pixelBuffer;
  public static Entity rival;
  public static int collectibleCount;
  public static int collectiblesLeft;
  /**
   * One row of minimap pixels, blockW wide, copied per minimap row for free tiles;
   * collectibleColors plays the same role for tiles with bit 0x800.
   */
  public int[] freeColors;
  public int[] collectibleColors;
  /**
   * Index of the current level: into levelOrderA in story mode, taken modulo levelOrderB's length
   * in challenge mode; saved as a single byte.
   */
  public int level;
  /**
   * Map ids for the ten story levels in play order; levelOrderB is cycled in challenge mode.
   */
  public static final int[] levelOrderA = {43, 46, 39, 19, 44, 21, 25, 26, 27, 28};
  public static final int[] levelOrderB = {40, 42, 41, 32, 31};
  /**
   * Set by onHide when the screen is hidden during a message, the results or the pause menu,
   * instead of opening the pause menu.
   */
  public boolean pendingGameOver;
  public boolean pendingRetry;
  public boolean pendingExit;
  static Image[] backImages;
  Image[] fontImages;
  Image abcdsImage;
  Image[] resultImages;
  Image[] cloudImages;
  public static Image[] blockImages;
  /**
   * Three clouds, each {image index, x, y} in map pixels.
   */
  int[][] cloudPositions;
  static Image[] menuImages;
  static Image[] inputImages;
  static Image z5Image;
  /**
   * 320x240 overlay drawn with alpha over the game to darken it behind panels.
   */
  static int[] dimPixels;
  static Image[] judgeImages;
  static Image[] iconImages;
  static Image focusImage;
  static Image addImage;
  Image nameBanner;
  int bannerX;
  /**
   * Screen positions of the ten medal icons; moveCursor searches these, and stagePositions gives
   * the matching focus-frame positions, a few pixels up and left.
   */
  static final int[] stageX = {38, 100, 155, 84, 40, 93, 145, 43, 106, 158};
  static final int[] stageY = {62, 45, 77, 93, 131, 149, 123, 193, 194, 175};
  static final int[][] stagePositions = { {  37,  60 }, {  98,  43 }, { 153,  75 }, {  82,  91 }, {  38, 129 }, {  92, 147 }, { 143, 121 }, {  41, 191 },
      { 105, 202 }, { 157, 175 } };
  /**
   * Selected medal 0..9 on the medal map; cursorState is 0 while browsing and 1 while a medal's
   * details are shown.
   */
  static int cursor;
  static int cursorState;
  static String[][] creditLines;
  /**
   * Vertical scroll of a medal's detail text, in pixels.
   */
  static int scrollOffset;
  /**
   * Bit i set once medal i is awarded; stored as four little-endian bytes in the "guluCredit"
   * store.
   */
  static int unlockedMask;
  Image flowerImage;
  /**
   * Collectibles gathered in the current level, counted up on the results screen.
   */
  public static int levelCollected;
  /**
   * Visible height of the curtain image backImages[11], grown by an eighth of its height per frame
   * from phase 2.
   */
  static int curtainHeight;
  /**
   * Vertical offset of the sliding panel: resetTimers sets 216 and phase 0 lowers it by 80 per
   * frame, 216, 136, 56, 0, so the slide takes three frames.
   */
  private static int scrollY;
  /**
   * Panel animation step: 0 slide in, 1 shake, 2 curtain, 3 and up content; the results screen
   * uses 3 to 6 for its counters and rank.
   */
  static int phase;
  /**
   * Values shown on the results screen while they count up to levelCollected and score.
   */
  private int shownCollected;
  private int shownScore;
  /**
   * Per-frame increments for the results counters, value/15 but at least 1, so each count takes
   * about 15 frames.
   */
  private int collectedStep;
  private int scoreStep;
  static int phaseTicks;
  /**
   * Raised during a frame to move to the next phase; the drawing method checks it at the end of
   * the frame and resets phaseTicks.
   */
  static boolean phaseDone;
  Image[] backgroundImages;
  public static Animation animSetA;
  public static AnimationPlayer animPlayerA;
  public static Animation animSetB;
  public static AnimationPlayer animPlayerB;
  public static Animation animSetC;
  public static AnimationPlayer animPlayerC;
  public static Animation animSetD;
  public static AnimationPlayer animPlayerD;
  public static Animation animSetE;
  public static AnimationPlayer animPlayerE;
  Animation animSetF;
  AnimationPlayer animPlayerF;
  public Animation animSetG;
  public AnimationPlayer animPlayerG;
  Animation animSetH;
  /**
   * Pool of ten score effects; a player whose sequence is 1 is a free slot, and fxData holds {x,
   * y, rise} for each slot.
   */
  AnimationPlayer[] fxPlayers;
  int[][] fxData;
  AnimationPlayer animPlayerH;
  Animation animSetI;
  AnimationPlayer animPlayerI;
  Animation animSetJ;
  public AnimationPlayer animPlayerJ;
  Image smokeImage;
  int stageState;
  Animation animSetK;
  AnimationPlayer animPlayerK;
  AnimationPlayer animPlayerL;
  /**
   * Hero position in cutscene coordinates; the hero walks left until heroX reaches minX.
   */
  private int heroX;
  private int heroY;
  private int minX;
  /**
   * Shared cutscene counter: bar height for fadeBars and unfadeBars, smoke frame, text fade ticks
   * or exchange count, so every step that starts one of these resets it first; enterStage sets 120
   * so the play screen opens with bars.
   */
  private int stepIndex;
  /**
   * Anchor of the door characters in cutscenes; the prologue moves it to 240 pixels left of the
   * hero.
   */
  int doorX = 69;
  int doorY = 135;
  /**
   * 0 during play, 1 to 10 for the cutscene chosen by level in loadStageImages.
   */
  private int stage;
  /**
   * Current step of the running cutscene's state machine.
   */
  private int sceneStep;
  /**
   * Six colours from white (16777215) to black (0), used by drawFadingText.
   */
  private int[] fadeColors = {16777215, 13948116, 9408398, 6184799, 4144959, 0};
  /**
   * Story text as paragraphs, each split into display lines; paragraphIndex and firstLine select
   * the two lines on screen.
   */
  private String[][] storyLines;
  private int paragraphIndex;
  private int firstLine;
  private final int baseCount;
  private int lineCount;
  /**
   * Five sparkle slots, each {image half 1 or 2, or 0 when free, x, y}.
   */
  private int[][] sparkles;
  private int sparkleTick;
  /**
   * Kind passed to enterStage: 0 after opening scenes 1 to 3 and in challenge mode, 1 or 2 after
   * the later scenes.
   */
  public static int stageKind;
  /**
   * 0 selects story mode with saved progress and cutscenes; any other value cycles levelOrderB and
   * starts play at once.
   */
  public static int challengeMode;
  /**
   * Sub-screen of play: 0 playing, 1 pause menu, 2 medal map, 3 results, 4 medal banner, 5 help;
   * prevMode keeps the mode to return to after the banner.
   */
  public int mode;
  public int prevMode;
  public int menuCursor;
  /**
   * Score summed over rounds; saved as four little-endian bytes in the "guluPlan" store and
   * compared with the ranking.
   */
  public static int totalScore;
  /**
   * Time the clock was frozen, or 0 while it runs; getTimeText stops counting at it and
   * accumulateTime folds the pause into clockStart.
   */
  public long pauseStart;
  NameEntry nameInput;
  int judgeIndex;
  /**
   * Parallel name and score arrays ordered by score, highest first; both null when no ranking
   * record exists.
   */
  static String[] rankNames;
  static int[] rankScores;
  boolean showNameInput;
  boolean showRanking;
  public static int bestStageA;
  public static int bestStageB;
  public static int bestStageC;
  /**
   * Number of rounds that earned getRank's top result (4); values 3, 5 and 10 award medals 7, 8
   * and 9.
   */
  public static int comboCount;
  /**
   * Medal index shown by drawResult.
   */
  int awardedMedal;
  public static int maxStars;
  public static int bestRank;
  /**
   * Which help page is shown: true for the controls list, false for the scrolling about text.
   */
  public static boolean showHelp;
  static final String[] helpLines = { "[操作说明]", "方向键上/2   上", "方向键下/8   下 ", "方向键左/4   左 ", "方向键右/6   右", "确定键/5    确定", "左软键   系统菜单 ", "右软键   返回  " };
  /**
   * Scroll of the about page, 4 pixels every 6 frames up to 80.
   */
  static int helpScrollY;
  static int creditTick;
  static final String[] aboutLines = { "[游戏关于]", "咕噜咕噜大冒险v1.0", "示例软件科技", "有限责任公司", "客服热线 ", "000-00000000", "客服信箱", "support@studio", ".example", "更多精彩请登录", "http://www.studio", ".example" };
  /**
   * When false, drawTime draws the seconds one lower with dotImage; formatTime sets it each frame.
   */
  boolean blinkColon;
  /**
   * Source rectangles {x, y, width, height} in hudSheet drawn through GameUtils.drawFrame; entry 2
   * is the same 6x7 tile drawPillar repeats.
   */
  public static int[][] hudLayout = { { 0, 0, 27, 26 }, { 28, 0, 23, 26 }, { 53, 1, 6, 7 } };
  Image timeFrame;
  Image digitImage;
  Image dotImage;
  Image fontSmall;
  public static Image hudSheet;
  public static Image hudImage1;
  Image colonImage;

  static {
    // The help screen opens on the controls page.
    showHelp = true;
  }

  /**
   * Registers this screen as the static instance so static drawing code and endRound can reach it;
   * the path finder is shared through a static field.
   */
  public GameMain() {
    baseCount = 2;
    pathFinder = new PathFinder();
    instance = this;
  }

  /**
   * Reads totalScore back from the first four bytes of record 1 in "guluPlan", low byte first,
   * then the level from "gulu_level"; the bytes are ORed into the current totalScore rather than
   * assigned.
   */
  public void loadProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore("guluPlan", true);
      if (store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        for (int index = 0;index < 4;index++) {
          // The mask strips the sign extension of the byte: a stored 0xF0 reads as -16, becomes
          // 0xFFFFFFF0 at shift 0, and the mask keeps only 0xF0. Bytes {0x10, 0x27, 0, 0} give
          // 0x2710, that is 10000.
          totalScore |= record[index] << (index * 8) & (255 << (index * 8));
        }
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    level = loadLevel();
  }

  /**
   * Writes totalScore as four bytes, lowest first, over record 1 or as a new first record, then
   * saves the level through saveLevel.
   */
  public void saveProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore("guluPlan", true);
      byte[] bs = new byte[4];
      for (int index = 0;index < 4;index++) {
        bs[index] = (byte)(totalScore >>> (index * 8) & 0xff);
      }
      if (store.getNumRecords() > 0) {
        store.setRecord(1, bs, 0, 4);
      }
      else {
        store.addRecord(bs, 0, 4);
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    saveLevel();
  }

  /**
   * Awards a medal only the first time: sets its bit, saves the mask, switches to the banner (mode
   * 4) with the banner starting just off the left edge, and freezes the clock; true tells the
   * caller to stop its own handling this frame.
   */
  public boolean awardMedal(int index) {
    if ((unlockedMask & (1 << index)) == 0) {
      awardedMedal = index;
      prevMode = mode;
      mode = 4;
      bannerX = -nameBanner.getWidth();
      unlockedMask |= 1 << index;
      saveCredit();
      pauseStart = System.currentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Loads the medal resources once each, testing for null, while the focus frame reloads every
   * call; the two icon sheets hold ten cells side by side, one per medal, locked in iconImages[0]
   * and unlocked in iconImages[1].
   */
  public static void loadResources() throws IOException {
    if (judgeImages == null) {
      judgeImages = new Image[10];
      for (int index = 0;index < judgeImages.length;index++) {
        judgeImages[index] = GameUtils.loadImage(judgeImages[index], new StringBuffer().append("/judge_").append(index).append(".png").toString());
      }
    }
    if (iconImages == null) {
      iconImages = new Image[2];
      iconImages[0] = GameUtils.loadImage(iconImages[0], "/icon_0.png");
      iconImages[1] = GameUtils.loadImage(iconImages[1], "/icon_1.png");
    }
    if (creditLines == null) {
      // Reads at most 787 bytes of the credit text, decodes them as UTF-8 and drops the first
      // character before splitting.
      byte[] bs = new byte[787];
      DataInputStream stream = new DataInputStream(bs.getClass().getResourceAsStream("/creditInfo.txt"));
      stream.read(bs);
      stream.close();
      // Splits the text at '|' into one entry per medal, and each entry is passed to splitAtChar
      // again with 155 to give the rows drawn for that medal in drawMedalMap.
      String[] ss = GameUtils.splitAtChar(new String(bs, "UTF-8").substring(1), '|', 10000);
      creditLines = new String[ss.length][];
      for (int index = 0;index < creditLines.length;index++) {
        creditLines[index] = GameUtils.splitAtChar(ss[index], '|', 155);
      }
    }
    focusImage = GameUtils.loadImage(focusImage, "/focus.png");
  }

  public static void resetState() {
    resetTimers();
    cursor = 0;
    cursorState = 0;
  }

  /**
   * Moves the medal cursor by direction: key masks 4 and 8 look only at medals with smaller or
   * larger x where the horizontal gap exceeds the vertical one, masks 1 and 2 at smaller or larger
   * y where the vertical gap is larger, and the smallest sum of gaps wins. From medal 0 (38,62)
   * with mask 8, medal 3 (84,93) scores 46+31=77 and beats medal 1's 62+17=79. With no candidate
   * the cursor stays.
   */
  private static void moveCursor() {
    int selected = cursor;
    int bestDist = 1000;
    int[] xs = stageX;
    int[] ys = stageY;
    if (GameCanvas.consumeKeyPress(4)) {
      for (int k = 0;k < ys.length;k++) {
        int dx = Math.abs(xs[k] - xs[cursor]);
        int dy = Math.abs(ys[k] - ys[cursor]);
        int dist = dx + dy;
        if ((k != cursor) && (xs[k] < xs[cursor]) && (dx > dy) && (bestDist > dist)) {
          bestDist = dist;
          selected = k;
        }
      }
      cursor = selected;
    }
    else if (GameCanvas.consumeKeyPress(8)) {
      for (int k = 0;k < ys.length;k++) {
        int dx = Math.abs(xs[k] - xs[cursor]);
        int dy = Math.abs(ys[k] - ys[cursor]);
        int dist = dx + dy;
        if ((k != cursor) && (xs[k] > xs[cursor]) && (dx > dy) && (bestDist > dist)) {
          bestDist = dist;
          selected = k;
        }
      }
      cursor = selected;
    }
    else if (GameCanvas.consumeKeyPress(1)) {
      for (int k = 0;k < ys.length;k++) {
        int dx = Math.abs(xs[k] - xs[cursor]);
        int dy = Math.abs(ys[k] - ys[cursor]);
        int dist = dx + dy;
        if ((k != cursor) && (ys[k] < ys[cursor]) && (dx < dy) && (bestDist > dist)) {
          bestDist = dist;
          selected = k;
        }
      }
      cursor = selected;
    }
    else if (GameCanvas.consumeKeyPress(2)) {
      for (int k = 0;k < ys.length;k++) {
        int dx = Math.abs(xs[k] - xs[cursor]);
        int dy = Math.abs(ys[k] - ys[cursor]);
        int dist = dx + dy;
        if ((k != cursor) && (ys[k] > ys[cursor]) && (dx < dy) && (bestDist > dist)) {
          bestDist = dist;
          selected = k;
        }
      }
      cursor = selected;
    }
    else if (((GameCanvas.consumeKeyPress(5243392)) || (GameCanvas.consumeKeyPress(131072))) && (cursorState == 0)) {
      cursorState++;
      curtainHeight = 0;
    }
  }

  /**
   * Draws the help panel: from phase 3 either the controls list with a page marker or the about
   * text scrolling inside a window as tall as the controls list; the panel phase advances at the
   * end of the frame.
   */
  public static void drawHelp(Graphics graphics) {
    drawMain(graphics, true);
    if ((phase >= 3) && (showHelp)) {
      // Centres on the width of the second help line, shifted 20 pixels left, and centres the
      // eight help lines vertically; the about page reuses the same box.
      int x1 = ((320 - GameConfig.font.stringWidth(helpLines[1])) >> 1) - 20;
      int y1 = (240 - (GameConfig.font.getHeight() * helpLines.length)) >> 1;
      graphics.setColor(2309737);
      for (int i = 0;i < helpLines.length;i++) {
        graphics.drawString(helpLines[i], x1, y1, 0);
        y1 += GameConfig.font.getHeight();
      }
      graphics.setColor(0);
      graphics.drawString("<<下一页>> 1/2", x1, y1 + 5, 0);
    }
    else if ((phase >= 3) && (!showHelp)) {
      int x1 = ((320 - GameConfig.font.stringWidth(helpLines[1])) >> 1) - 20;
      int y1 = (240 - (GameConfig.font.getHeight() * helpLines.length)) >> 1;
      graphics.setColor(2309737);
      // The clip window fits the eight help lines, so the twelve about lines overflow and are
      // revealed by helpScrollY.
      graphics.setClip(x1 - 1, y1 - 1, 190, (GameConfig.font.getHeight() * helpLines.length) + 1);
      for (int i = 0;i < aboutLines.length;i++) {
        graphics.drawString(aboutLines[i], x1, y1 - helpScrollY, 0);
        y1 += GameConfig.font.getHeight();
      }
      graphics.setColor(0);
      graphics.setClip(x1 - 1, ((240 - (GameConfig.font.getHeight() * helpLines.length)) >> 1) + 5 + (GameConfig.font.getHeight() * helpLines.length) - 1, 190, GameConfig.font.getHeight() + 1);
      graphics.drawString("<<上一页>> 2/2", x1, ((240 - (GameConfig.font.getHeight() * helpLines.length)) >> 1) + 5 + (GameConfig.font.getHeight() * helpLines.length), 0);
      // Every sixth frame the about text rises 4 pixels, stopping at 80.
      if (++creditTick >= 6) {
        creditTick %= 6;
        helpScrollY += 4;
        if (helpScrollY > 80) {
          helpScrollY = 80;
        }
      }
    }
    // phaseDone may have been set by drawMain during this frame; the phase moves on only here,
    // after everything is drawn.
    phaseTicks++;
    if (phaseDone) {
      phaseDone = false;
      phase++;
      phaseTicks = 0;
    }
  }

  /**
   * Draws the medal map on the panel raised 20 pixels: browsing state shows every medal icon,
   * locked or unlocked from the two sheets, plus the focus frame; detail state shows the selected
   * medal's icon, title image and scrolling text.
   */
  public static void drawMedalMap(Graphics graphics) {
    int yShift = 20;
    drawMainAlt(graphics, true);
    if (phase >= 3) {
      // Width of one medal cell: the icon sheet width divided by the ten medals.
      int iw = iconImages[0].getWidth() / stageX.length;
      switch (cursorState) {
        default:
          break;
        case 0:
          moveCursor();
          for (int i = 0;i < stageX.length;i++) {
            if (i == cursor) {
              graphics.drawImage(focusImage, stagePositions[i][0] + 44, stagePositions[i][1] - yShift, 0);
            }
            if ((unlockedMask & (1 << i)) != 0) {
              GameUtils.drawSubImage(graphics, iconImages[1], iw * i, 0, iw, iconImages[0].getHeight(), stageX[i] + 44, stageY[i] - yShift);
            }
            else {
              GameUtils.drawSubImage(graphics, iconImages[0], iw * i, 0, iw, iconImages[0].getHeight(), stageX[i] + 44, stageY[i] - yShift);
            }
          }
          drawFrame(graphics, true, true);

          break;
        // Detail view; either of the two key masks returns to browsing.
        case 1:
          if ((GameCanvas.consumeKeyPress(65536)) || (GameCanvas.consumeKeyPress(5243392))) {
            cursorState -= 1;
          }
          int xCell = 88;
          int yCell = 56 - yShift;
          if ((unlockedMask & (1 << cursor)) != 0) {
            GameUtils.drawSubImage(graphics, iconImages[1], iw * cursor, 0, iw, iconImages[0].getHeight(), xCell, yCell);
          }
          else {
            GameUtils.drawSubImage(graphics, iconImages[0], iw * cursor, 0, iw, iconImages[0].getHeight(), xCell, yCell);
          }
          int xText = xCell + (5 + iw);
          int yText = yCell + ((iconImages[0].getHeight() - judgeImages[cursor].getHeight()) >> 1);
          graphics.drawImage(judgeImages[cursor], xText, yText, 0);
          int yBody = yText + (5 + judgeImages[cursor].getHeight());
          drawBar(xText, yBody, judgeImages[cursor].getWidth(), graphics);
          yBody += 30;
          graphics.setClip(0, yBody, 320, 120);
          int yLine = yBody - scrollOffset;
          int xLine = 84;
          graphics.setColor(2309737);
          for (int k = 0;k < creditLines[cursor].length;k++) {
            graphics.drawString(creditLines[cursor][k], xLine, yLine, 0);
            yLine += GameConfig.font.getHeight();
          }
          // Scrolls 2 pixels per frame while the text runs past the 120-pixel window, so a long
          // text stops with its last line at the window's bottom.
          if (yLine > (yBody + 120)) {
            scrollOffset += 2;
          }
          // A short text, whose end is at most 90 pixels into the window, is reset to no scroll;
          // this also clears an offset left from a longer text viewed before.
          if (yLine <= (yBody + 90)) {
            scrollOffset = 0;
          }
          graphics.setClip(0, 0, 320, 240);
          drawFrame(graphics, false, true);
          break;
      }
    }
    phaseTicks++;
    if (phaseDone) {
      phase++;
      phaseDone = false;
      phaseTicks = 0;
    }
  }

  /**
   * Marks the game as finished by storing a single byte 1 in "gulu_finish"; hasFinished only
   * checks whether that record exists.
   */
  public void saveFinish() {
    try {
      RecordStore store = RecordStore.openRecordStore("gulu_finish", true);
      byte[] bs = new byte[1];
      bs[0] = 1;
      if (store.getNumRecords() > 0) {
        store.setRecord(1, bs, 0, 1);
      }
      else {
        store.addRecord(bs, 0, 1);
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static boolean hasFinished() {
    boolean found = false;
    try {
      RecordStore store = RecordStore.openRecordStore("gulu_finish", true);
      if (store.getNumRecords() > 0) {
        found = true;
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return found;
  }

  /**
   * Saves the level as one signed byte, so values above 127 would read back negative.
   */
  public void saveLevel() {
    try {
      RecordStore store = RecordStore.openRecordStore("gulu_level", true);
      byte[] bs = new byte[1];
      bs[0] = (byte)this.level;
      if (store.getNumRecords() > 0) {
        store.setRecord(1, bs, 0, 1);
      }
      else {
        store.addRecord(bs, 0, 1);
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the saved level, or 0 when nothing is stored or the store fails.
   */
  public static int loadLevel() {
    byte value = 0;
    try {
      RecordStore store = RecordStore.openRecordStore("gulu_level", true);
      if (store.getNumRecords() > 0) {
        value = store.getRecord(1)[0];
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return value;
  }

  /**
   * Stores the ranking as an int count followed by a UTF name and an int score per entry,
   * replacing record 1; nothing is written while the ranking is empty.
   */
  public void saveRanking() {
    if ((rankScores == null) || (rankScores.length <= 0))
      return;
    try {
      RecordStore store = RecordStore.openRecordStore("gulu", true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(stream);
      dataOut.writeInt(rankScores.length);
      for (int index = 0;index < rankScores.length;index++) {
        dataOut.writeUTF(rankNames[index]);
        dataOut.writeInt(rankScores[index]);
      }
      byte[] bs = stream.toByteArray();
      dataOut.close();
      if (store.getNumRecords() > 0) {
        store.setRecord(1, bs, 0, bs.length);
      }
      else {
        store.addRecord(bs, 0, bs.length);
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reads the format written by saveRanking; with no record both arrays become null, which
   * drawRanking shows as no entries and endRound treats as beatable.
   */
  public static void loadRanking() {
    try {
      RecordStore store = RecordStore.openRecordStore("gulu", true);
      if (store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        ByteArrayInputStream stream = new ByteArrayInputStream(record);
        DataInputStream dataIn = new DataInputStream(stream);
        int count = dataIn.readInt();
        rankNames = new String[count];
        rankScores = new int[count];
        for (int index = 0;index < count;index++) {
          rankNames[index] = dataIn.readUTF();
          rankScores[index] = dataIn.readInt();
        }
        dataIn.close();
      }
      else {
        rankNames = null;
        rankScores = null;
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Stores unlockedMask in "guluCredit" as four bytes, lowest first, the same layout as
   * totalScore.
   */
  private void saveCredit() {
    try {
      RecordStore store = RecordStore.openRecordStore("guluCredit", true);
      byte[] bs = new byte[4];
      for (int index = 0;index < 4;index++) {
        bs[index] = (byte)(unlockedMask >>> (index * 8) & 0xff);
      }
      if (store.getNumRecords() > 0) {
        store.setRecord(1, bs, 0, 4);
      }
      else {
        store.addRecord(bs, 0, 4);
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * ORs the stored four bytes into unlockedMask, masking each against sign extension like
   * loadProgress.
   */
  public static void loadCredit() {
    try {
      RecordStore store = RecordStore.openRecordStore("guluCredit", true);
      if (store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        for (int index = 0;index < 4;index++) {
          unlockedMask |= record[index] << (index * 8) & (255 << (index * 8));
        }
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Moves clockStart forward by the paused span so elapsed time excludes the pause: clockStart
   * 10000, paused at 40000 and resumed at 45000 gives 15000, and elapsed stays 30000 across the
   * pause.
   */
  public void accumulateTime() {
    clockStart += System.currentTimeMillis() - pauseStart;
    pauseStart = 0L;
  }

  /**
   * Draws each cloud shifted by the view offset and moves it 2 pixels left per call.
   */
  public void drawClouds(Graphics graphics, int offX, int offY) {
    for (int i = 0;i < cloudPositions.length;i++) {
      graphics.drawImage(cloudImages[cloudPositions[i][0]], cloudPositions[i][1] - offX, cloudPositions[i][2] - offY, 0);
      cloudPositions[i][1] -= 2;
      // Once a cloud is fully past the left edge it restarts at the map's right edge with a random
      // image and a random height at least 40 pixels above the map bottom.
      if (cloudPositions[i][1] < -cloudImages[cloudPositions[i][0]].getWidth()) {
        cloudPositions[i][1] = map.widthPx;
        cloudPositions[i][0] = GameUtils.randomInt(0, cloudImages.length - 1);
        cloudPositions[i][2] = GameUtils.randomInt(0, map.heightPx - 40);
      }
    }
  }

  /**
   * Each frame: stage 0 draws play and, while the opening bars still cover the screen, shrinks
   * them; any other stage runs a cutscene.
   */
  protected void renderScreen(Graphics graphics) {
    switch (stage) {
      default:
        drawStage(graphics);
        return;
      case 0:
        drawGame(graphics);
        // unfadeBars reports true when the bars are gone (four frames from enterStage's 120), and
        // the clock starts then; afterwards stepIndex is 0 so this runs no more.
        if ((stepIndex > 0) && (unfadeBars(graphics))) {
          clockStart = System.currentTimeMillis();
        }
    }
  }

  /**
   * Medal banner: slides in 30 pixels per frame until centred and shows the medal's icon and title
   * image; confirm returns to the previous mode and restarts the clock.
   */
  private void drawResult(Graphics graphics) {
    if ((isJustPressed(5243392)) || (isJustPressed(131072))) {
      mode = prevMode;
      accumulateTime();
    }
    int y1 = (240 - nameBanner.getHeight()) >> 1;
    int x1 = (320 - nameBanner.getWidth()) >> 1;
    bannerX = Math.min(bannerX + 30, x1);
    graphics.drawImage(nameBanner, bannerX, y1, 0);
    int iw = iconImages[0].getWidth() / stageX.length;
    GameUtils.drawSubImage(graphics, iconImages[1], iw * awardedMedal, 0, iw, iconImages[1].getHeight(), bannerX + 15, y1 + 10);
    int yJudge = y1 + (nameBanner.getHeight() - 10 - judgeImages[awardedMedal].getHeight());
    graphics.drawImage(judgeImages[awardedMedal], bannerX + ((nameBanner.getWidth() - judgeImages[awardedMedal].getWidth()) >> 1), yJudge, 0);
  }

  /**
   * Called when the screen is hidden: during play or the medal map it opens the pause menu,
   * otherwise it records a pending flag for the message, results or menu state, and it stops the
   * music in every case.
   */
  public void onHide() {
    if ((currentState != Integer.MIN_VALUE) && (!GameCanvas.instance.showingMessage) && (mode != 3) && (mode != 1))
      openPauseMenu();
    else if ((currentState != Integer.MIN_VALUE) && (GameCanvas.instance.showingMessage))
      pendingGameOver = true;
    else if ((currentState != Integer.MIN_VALUE) && (mode == 3))
      pendingRetry = true;
    else if ((currentState != Integer.MIN_VALUE) && (mode == 1))
      pendingExit = true;
    GameCanvas.instance.midiPlayer.stop();
  }

  /**
   * One frame of play: draws the map, updates the hero, advances any camera pan, draws the hero
   * marker, bottom bar and HUD, then the screen for the current mode.
   */
  private void drawGame(Graphics graphics) {
    map.render(graphics, cameraX, cameraY);
    updateHero();
    // When a pan reaches its destination the screen becomes active again and the callback waiting
    // on the camera runs.
    if (moveStep != 0) {
      moveStep = stepToward();
      if (moveStep == 0) {
        active = true;
        GameCanvas.instance.runCallback();
      }
    }
    // In hero modes 4 and 9 an extra animation is drawn 30 pixels above the hero.
    if ((hero.mode == 4) || (hero.mode == 9)) {
      animPlayerG.draw(hero.posX - cameraX, hero.posY - cameraY - 30, graphics);
    }
    graphics.drawImage(menuImages[4], 0, 240 - menuImages[4].getHeight(), 0);
    drawHud(graphics);
    switch (mode) {
      case 1:
        drawMenu(graphics);
        break;
      case 2:
        if (isJustPressed(65536)) {
          openPauseMenu();
        }

        drawMedalMap(graphics);
        break;
      case 3:
        // Confirm on the results screen acts in stages: cut the result image short, then jump the
        // counting animation to its end, then award combo medals, then leave the results.
        if ((!pendingRetry) && (isJustPressed(5243392))) {
          if (pauseTicks > 0) {
            pauseTicks = 0;
          }
          else if ((!showNameInput) && (!showRanking)) {
            if (phase < 6) {
              // skip the counting animation and show the final figures at once
              phase = 6;
              shownCollected = levelCollected;
              shownScore = score;
              scrollY = 0;
              curtainHeight = backImages[11].getHeight();
            }
            else {
              // Only the first matching combo medal is awarded; when one is awarded the break
              // leaves results handling, and after the banner the results screen returns so the
              // next confirm continues.
              if (((comboCount == 3) && (awardMedal(7))) || ((comboCount == 5) && (awardMedal(8))) || ((comboCount == 10) && (awardMedal(9)))) {
                break;
              }
              // Below maxStars the round counts as lost and play returns to the main screen;
              // otherwise the level advances and loadStage drops back to 0 from the 100
              // advanceLoading left.
              if (progress < maxStars) {
                switchScreen(new MainScreen(1), false);
              }
              else {
                level++;
                loadStage = 0;
              }
            }
          }
        }
        // For the first 30 frames after endRound only the result image shows: image 1 when
        // progress fell short, image 0 otherwise.
        if (pauseTicks > 0) {
          pauseTicks -= 1;
          if (progress < maxStars) {
            graphics.drawImage(resultImages[1], (320 - resultImages[1].getWidth()) >> 1, (240 - resultImages[1].getHeight()) >> 1, 0);
            break;
          }
          graphics.drawImage(resultImages[0], (320 - resultImages[0].getWidth()) >> 1, (240 - resultImages[0].getHeight()) >> 1, 0);
          break;
        }
        // After the result image, name entry takes priority, then the ranking, which any of three
        // keys closes, then the stats tally.
        if (showNameInput) {
          drawNameInput(graphics);
          break;
        }
        if (showRanking) {
          if ((isJustPressed(131072)) || (isJustPressed(5243392)) || (isJustPressed(65536))) {
            switchScreen(new MainScreen(1), false);
          }
          drawRanking(graphics);
          break;
        }
        drawStats(graphics);
        break;
      case 4:
        drawResult(graphics);
        break;
      // Help: mask 65536 returns to the pause menu, masks 260 or 1032 flip pages and reset the
      // about scroll.
      case 5:
        if (isJustPressed(65536)) {
          mode = 1;
        }
        if ((isJustPressed(260)) || (isJustPressed(1032))) {
          showHelp = (!showHelp);
          helpScrollY = 0;
        }
        drawHelp(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Draws the ranking panel from phase 3: a title, a dashed bar and one outlined row per entry,
   * name on the left and score in a column placed for four digits.
   */
  public static void drawRanking(Graphics graphics) {
    drawMain(graphics, true);
    if (phase >= 3) {
      int yTitle = 51;
      graphics.drawImage(z5Image, (320 - z5Image.getWidth()) >> 1, yTitle, 0);
      int yRow = yTitle + (5 + z5Image.getHeight());
      drawBar(84, yRow, 160, graphics);
      yRow += 10;
      if (rankScores == null) {
        graphics.setColor(0);
        graphics.drawString("没有记录", (320 - GameConfig.font.stringWidth("没有记录")) >> 1, (240 - GameConfig.font.getHeight()) >> 1, 0);
      }
      else {
        int xName = 94;
        int xScore = 280 - GameConfig.font.stringWidth("9999") - 35;
        for (int k = 0;k < rankNames.length;k++) {
          GameUtils.drawOutlinedText(graphics, rankNames[k], xName, yRow, 6162877, 6488045, 0);
          GameUtils.drawOutlinedText(graphics, new StringBuffer().append("").append(rankScores[k]).toString(), xScore, yRow, 10511479, 16777215, 0);
          yRow += GameConfig.font.getHeight() + 10;
        }
      }
    }
    drawFrame(graphics, false, true);
    if (phaseDone) {
      phaseDone = false;
      phase++;
      phaseTicks = 0;
    }
    phaseTicks++;
  }

  /**
   * Inserts the current totalScore under the entered name, keeping scores in descending order, and
   * saves. Ties go below existing equal scores because the comparison is strict.
   */
  private void insertRanking() {
    String name = nameInput.getText();
    if (rankNames != null) {
      // With fewer than five entries the list grows by one at the first lower score; endRound
      // opens name entry only when totalScore beats the last entry, so such a position is found.
      if (rankNames.length < 5) {
        int index = 0;
        while (true) {
          if (index >= rankNames.length) {
            saveRanking();
            return;
          }
          if (rankScores[index] < totalScore) {
            String[] oldNames = rankNames;
            rankNames = new String[rankNames.length + 1];
            int[] oldScores = rankScores;
            rankScores = new int[rankScores.length + 1];
            System.arraycopy(oldNames, 0, rankNames, 0, index);
            System.arraycopy(oldScores, 0, rankScores, 0, index);
            rankNames[index] = name;
            rankScores[index] = totalScore;
            System.arraycopy(oldNames, index, rankNames, index + 1, oldNames.length - index);
            System.arraycopy(oldScores, index, rankScores, index + 1, oldNames.length - index);
            saveRanking();
            return;
          }
          index++;
        }
      }
      // With five or more entries the list keeps its length and the last entry falls off: scores
      // {900,700,500,300,100} with 600 become {900,700,600,500,300}.
      for (int index = 0;index < rankNames.length;index++) {
        if (rankScores[index] < totalScore) {
          String[] oldNames = rankNames;
          rankNames = new String[rankNames.length];
          int[] oldScores = rankScores;
          rankScores = new int[rankScores.length];
          System.arraycopy(oldNames, 0, rankNames, 0, index);
          System.arraycopy(oldScores, 0, rankScores, 0, index);
          rankNames[index] = name;
          rankScores[index] = totalScore;
          System.arraycopy(oldNames, index, rankNames, index + 1, oldNames.length - index - 1);
          System.arraycopy(oldScores, index, rankScores, index + 1, oldNames.length - index - 1);
          break;
        }
      }
    }
    else {
      // First ranking entry when no record existed.
      rankNames = new String[1];
      rankNames[0] = name;
      rankScores = new int[1];
      rankScores[0] = totalScore;
    }
    saveRanking();
  }

  /**
   * Name entry panel: mask 131072 commits the name to the ranking and restarts the panel animation
   * for the ranking screen.
   */
  private void drawNameInput(Graphics graphics) {
    if (isJustPressed(131072)) {
      insertRanking();
      resetTimers();
      showNameInput = false;
      showRanking = true;
    }
    else if ((isJustPressed(65536))) {
    }

    drawMain(graphics, true);
    if (phase >= 3) {
      int x1 = 81;
      int y1 = 109;
      graphics.setColor(0);
      graphics.drawString("请输入名字:", x1, y1, 0);
      int y2 = y1 + (2 + graphics.getFont().getHeight());
      graphics.drawImage(inputImages[1], x1, y2, 0);
      int y3 = y2 + inputImages[1].getHeight();
      x1 += 15;
      graphics.drawImage(inputImages[0], x1, y3, 0);
      x1 += 10;
      y3 += 10;
      nameInput.paint(graphics, x1, y3);
      drawFrame(graphics, true, true);
    }
    if (phaseDone) {
      phaseDone = false;
      phase++;
      phaseTicks = 0;
    }
    phaseTicks++;
  }

  /**
   * Rewinds the shared panel animation: panel below the screen at 216, phase 0, curtain closed.
   */
  public static void resetTimers() {
    scrollY = 216;
    phase = 0;
    phaseTicks = 0;
    curtainHeight = 0;
    phaseDone = false;
  }

  /**
   * Ends the round: freezes the remaining time, adds the time bonus to score and score to
   * totalScore, computes the rank, and prepares the results counters and the 30-frame result
   * image.
   */
  public void endRound() {
    mode = 3;
    // Remaining time is maxTime minus elapsed, not below 0.
    remainingTime = Math.max(0L, Level.maxTime - System.currentTimeMillis() + instance.clockStart);
    score += getTimeBonus();
    totalScore += score;
    judgeIndex = getRank();
    resetTimers();
    shownCollected = 0;
    shownScore = 0;
    // A score of 300 gives a step of 20, reaching the total in 15 frames; a score under 15 steps
    // by 1.
    scoreStep = Math.max(1, score / 15);
    collectedStep = Math.max(1, levelCollected / 15);
    phaseDone = false;
    pauseTicks = 30;
    // Name entry is offered only when progress is below maxStars and totalScore beats the lowest
    // ranking entry or there is no ranking yet.
    if ((progress < maxStars) && ((rankScores == null) || (rankScores[rankScores.length - 1] < totalScore)))
      showNameInput = true;
    else
      showNameInput = false;
    showRanking = false;
  }

  /**
   * Bonus from the share of time left, in whole percent: 50 or more doubles bonusBase, 40 gives
   * 150%, 30 gives 120%, 20 gives 100%, 10 gives 80%, less gives 0.
   */
  public int getTimeBonus() {
    // With maxTime 120000 and 50000 left this is 41, so a bonusBase of 100 yields 150.
    long percentLeft = remainingTime * 100L / Level.maxTime;
    int value = 0;
    if (percentLeft >= 50L) {
      value = bonusBase * 2;
    }
    else if (percentLeft >= 40L) {
      value = bonusBase * 150 / 100;
    }
    else if (percentLeft >= 30L) {
      value = bonusBase * 120 / 100;
    }
    else if (percentLeft >= 20L) {
      value = bonusBase;
    }
    else if (percentLeft >= 10L) {
      value = bonusBase * 80 / 100;
    }
    return value;
  }

  /**
   * Rank from remaining time against a total of Level.timer plus 10000 per collectible: at least
   * 40% returns 4 and counts toward comboCount, then 30%, 20% and 10% return 0, 1, 2, and less
   * returns 3. Each call has the comboCount side effect.
   */
  public int getRank() {
    // With a total of 100000, 35000 remaining meets the 30000 threshold and returns 0.
    long total = Level.timer + collectibleCount * 10000;
    if (remainingTime >= ((total * 40L) / 100L)) {
      comboCount += 1;
      return 4;
    }
    if (remainingTime >= ((total * 30L) / 100L)) {
      return 0;
    }
    if (remainingTime >= ((total * 20L) / 100L)) {
      return 1;
    }
    if (remainingTime >= ((total * 10L) / 100L)) {
      return 2;
    }
    return 3;
  }

  /**
   * Moves the camera up to 10 pixels per axis toward the pan target without overshooting and
   * returns 0 once both axes arrive: from 0 toward 25 it goes 10, 20, 25.
   */
  private int stepToward() {
    switch (moveStep) {
      case 1:
        if (targetX < cameraX)
          cameraX = Math.max(targetX, cameraX - 10);
        else if (targetX > cameraX)
          cameraX = Math.min(targetX, cameraX + 10);
        if (targetY < cameraY)
          cameraY = Math.max(targetY, cameraY - 10);
        else if (targetY > cameraY)
          cameraY = Math.min(targetY, cameraY + 10);
        if ((targetX == cameraX) && (targetY == cameraY))
          return 0;
        break;
      case 2:
        if (clampX < cameraX)
          cameraX = Math.max(clampX, cameraX - 10);
        else if (clampX > cameraX)
          cameraX = Math.min(clampX, cameraX + 10);
        if (clampY < cameraY)
          cameraY = Math.max(clampY, cameraY - 10);
        else if (clampY > cameraY) {
          cameraY = Math.min(clampY, cameraY + 10);
        }
        if ((clampX == cameraX) && (clampY == cameraY))
          return 0;
        break;
    }
    return moveStep;
  }

  /**
   * Suspends the screen and starts a moveStep 2 pan to a view centred on the hero, limited by the
   * map edges.
   */
  public void centerCamera() {
    active = false;
    moveStep = 2;
    clampX = Math.max(0, hero.posX - 160);
    clampX = Math.min(map.widthPx - 320, clampX);
    clampY = Math.max(0, hero.posY - 120);
    clampY = Math.min(map.heightPx - 240, clampY);
  }

  /**
   * The hero only updates while playing with no message shown and the opening bars gone; mask
   * 131072 opens the pause menu instead of updating that frame.
   */
  private void updateHero() {
    if ((GameCanvas.instance.showingMessage) || (stepIndex > 0))
      return;
    if (mode != 0)
      return;
    if (isJustPressed(131072)) {
      openPauseMenu();
      return;
    }
    hero.update();
  }

  /**
   * Opens the pause menu with the panel animation rewound to its start and the clock frozen from
   * now.
   */
  private void openPauseMenu() {
    GameCanvas.instance.midiPlayer.stop();
    menuCursor = 0;
    mode = 1;
    scrollY = 216;
    phase = 0;
    curtainHeight = 0;
    phaseDone = false;
    phaseTicks = 0;
    pauseStart = System.currentTimeMillis();
  }

  /**
   * Pause menu input: masks 65 and 4098 move through four items with wrap-around, confirm runs the
   * item, and mask 65536 resumes. Input is ignored while a retry or exit is pending.
   */
  private void handleMenuInput() {
    if ((pendingRetry) || (pendingExit))
      return;
    if (isJustPressed(65)) {
      if (menuCursor > 0)
        menuCursor -= 1;
      else
        menuCursor = 3;
    }
    else if (isJustPressed(4098)) {
      if (menuCursor < 3)
        menuCursor += 1;
      else
        menuCursor = 0;
    }
    else if ((isJustPressed(5243392)) || (isJustPressed(131072))) {
      // Items: 0 resume play and the clock, 1 help with a fresh panel, 2 toggle music, 3 quit to
      // the main screen.
      switch (menuCursor) {
        case 0:
          mode = 0;
          accumulateTime();
          GameCanvas.instance.midiPlayer.replay();
          break;
        case 1:
          mode = 5;
          resetTimers();
          break;
        case 2:
          MidiPlayer.enabled = !MidiPlayer.enabled;
          if (MidiPlayer.enabled)
            GameCanvas.instance.midiPlayer.play("/youxinei.mid");
          else
            GameCanvas.instance.midiPlayer.stop();
          break;
        case 3:
          switchScreen(new MainScreen(1), false);
      }
    }
    else if (isJustPressed(65536)) {
      mode = 0;
      accumulateTime();
      GameCanvas.instance.midiPlayer.replay();
    }
  }

  /**
   * Builds the 60x60 minimap: each tile paints a block of pixels whose colour depends on its flag
   * bits, then the outer rows and columns are set to the background colour.
   */
  private void buildMiniMap() {
    pixelBuffer = new int[3600];
    int colorBg = 16770580;
    int colorBlue = -16711681;
    int colorRed = -65536;
    int index = 0;
    // Block size in pixels per tile, at least 1: a 20x15 tile map gives blocks 3 wide and 4 high.
    int blockW = Math.max(1, 60 / map.widthTiles);
    int blockH = Math.max(1, 60 / map.heightTiles);
    freeColors = new int[blockW];
    collectibleColors = new int[blockW];
    for (int k = 0;k < blockW;k++) {
      freeColors[k] = colorBlue;
      collectibleColors[k] = colorRed;
    }
    // Pixels no tile paints keep the initial 0.
    for (int k = 0;k < map.tiles.length;k++) {
      for (int j = 0;j < map.tiles[k].length;j++) {
        markBlock(k, j, blockW, blockH);
      }
    }
    // The top and bottom rows are filled from one 60-pixel row, and the loop below sets the first
    // and last pixel of each row.
    int[] sky = new int[60];
    for (int k = 0;k < sky.length;k++) {
      sky[k] = colorBg;
    }
    System.arraycopy(sky, 0, pixelBuffer, 0, 60);
    System.arraycopy(sky, 0, pixelBuffer, pixelBuffer.length - 60, 60);
    for (int k = 0;k < 60;k++) {
      pixelBuffer[index] = colorBg;
      pixelBuffer[index + 60 - 1] = colorBg;
      index += 60;
    }
  }

  /**
   * Draws the soft-key plates at the bottom corners: the left with menuImages[1] centred on it,
   * the right mirrored with menuImages[0].
   */
  private static void drawFrame(Graphics graphics, boolean drawLeft, boolean drawRight) {
    if (drawLeft) {
      int x1 = 1;
      int y1 = 203;
      graphics.drawImage(backImages[8], x1, y1, 0);
      int x2 = x1 + ((backImages[8].getWidth() - menuImages[1].getWidth()) >> 1);
      y1 += 10;
      graphics.drawImage(menuImages[1], x2, y1, 0);
    }
    if (drawRight) {
      int x1 = 320 - backImages[8].getWidth() - 10;
      int y1 = 203;
      GameUtils.drawRegionImage(graphics, backImages[8], 0, 0, backImages[8].getWidth(), backImages[8].getHeight(), Sprite.TRANS_MIRROR, x1, y1, 0);
      y1 += 10;
      int x2 = x1 + ((backImages[8].getWidth() - menuImages[0].getWidth()) >> 1);
      graphics.drawImage(menuImages[0], x2, y1, 0);
    }
  }

  /**
   * Pause menu panel: input is handled before drawing so a change shows the same frame; from phase
   * 2 one item is revealed per frame.
   */
  private void drawMenu(Graphics graphics) {
    handleMenuInput();
    drawMain(graphics, true);
    if (phase >= 2) {
      // The highlighted sheet menuImages[3] and the plain sheet menuImages[2] each hold five rows;
      // items 0, 1 and 3 use rows 0, 1 and 4, and item 2 uses row 3 with music on and row 2 with
      // it off.
      int lineH = menuImages[3].getHeight() / 5;
      int xItem = 320 - menuImages[3].getWidth() >> 1;
      int yItem = ((240 - ((lineH + 15) * 4)) >> 1) + 20;
      int lineH2 = menuImages[2].getHeight() / 5;
      int frameRow = 0;
      // At phase p items 0 to p-2 are drawn and phaseDone is raised for the next one, so phase 5
      // shows all four and stops advancing.
      for (int k = 0;k < 4;k++) {
        if (phase - 2 < k) {
          phaseDone = true;
          break;
        }
        if (k == 2) {
          int sheetRow;
          if (MidiPlayer.enabled)
            sheetRow = 3;
          else {
            sheetRow = 2;
          }
          if (k == menuCursor)
            GameUtils.drawSubImage(graphics, menuImages[3], 0, lineH * sheetRow, menuImages[3].getWidth(), lineH, xItem, yItem);
          else
            GameUtils.drawSubImage(graphics, menuImages[2], 0, lineH2 * sheetRow, menuImages[2].getWidth(), lineH2, 320 - menuImages[2].getWidth() >> 1, yItem);
          frameRow = 4;
        }
        else {
          if (k == menuCursor)
            GameUtils.drawSubImage(graphics, menuImages[3], 0, lineH * frameRow, menuImages[3].getWidth(), lineH, xItem, yItem);
          else
            GameUtils.drawSubImage(graphics, menuImages[2], 0, lineH2 * frameRow, menuImages[2].getWidth(), lineH2, 320 - menuImages[2].getWidth() >> 1, yItem);
          frameRow++;
        }
        drawBar(xItem - 20, yItem + lineH + 5, menuImages[3].getWidth() + 40, graphics);
        yItem += lineH + 15;
      }
      drawFrame(graphics, true, true);
    }
    // Shifts the origin back down by scrollY, the counterpart of drawMain's upward shift.
    graphics.translate(0, scrollY);
    phaseTicks++;
    if (phaseDone) {
      phaseDone = false;
      phase++;
      phaseTicks = 0;
    }
  }

  /**
   * Paints one tile's block in the minimap. Tile coordinates scale by 16-pixel tiles into 60
   * cells: the first index maps to a row through heightPx, the second to a column through widthPx.
   * On a 240x320 pixel map tile [5][10] lands at row 20, column 30, offset 1230.
   */
  public void markBlock(int x, int y, int w, int h) {
    int cellX = x * 16 * 60 / map.heightPx;
    int cellY = y * 16 * 60 / map.widthPx;
    int spanX = Math.max(1, w);
    int spanY = Math.max(1, h);
    int pos = cellX * 60 + cellY;
    // Tiles with bit 0x800 use the collectible colour; tiles with neither 0x4000 nor 0x8000 set
    // use the free colour, and other tiles are left unpainted.
    if ((map.tiles[x][y] & 0x800) != 0) {
      for (int row = 0;row < spanY;row++) {
        System.arraycopy(collectibleColors, 0, pixelBuffer, pos, spanX);
        pos += 60;
      }
    }
    else if ((map.tiles[x][y] & 0xC000) == 0)
      for (int row = 0;row < spanY;row++) {
        System.arraycopy(freeColors, 0, pixelBuffer, pos, spanX);
        pos += 60;
      }
  }

  /**
   * Runs the cutscene for the current stage and, except in stage 10, labels the skip option in the
   * bottom-left corner.
   */
  private void drawStage(Graphics graphics) {
    switch (stage) {
      case 1:
        drawPrologue(graphics);
        break;
      case 2:
      case 3:
      case 5:
      case 6:
      case 8:
      case 9:
        drawOpening(graphics);
        break;
      case 4:
      case 7:
        drawCutscene(graphics);
        break;
      case 10:
        drawIntro(graphics);
        break;
      default:
        break;
    }
    if (stage != 10) {
      graphics.setColor(16777215);
      graphics.drawString("跳过", 0, 240 - GameConfig.font.getHeight(), 0);
    }
  }

  /**
   * Draws one frame of the five-frame smoke at a point and advances stepIndex; true after the
   * fifth frame, so callers reset stepIndex to 0 first.
   */
  private boolean drawStep(Graphics graphics, int x, int y) {
    // Each pair is the {x, width} of a frame in smokeImage.
    int[][] stepRects = { { 0, 38 }, { 37, 58 }, { 93, 62 }, { 156, 62 }, { 219, 62 } };
    GameUtils.drawSubImage(graphics, smokeImage, stepRects[stepIndex][0], 0, stepRects[stepIndex][1], smokeImage.getHeight(), x - cameraX - 30, y - 30);
    stepIndex += 1;
    if (stepIndex == 5) {
      return true;
    }
    return false;
  }

  /**
   * Final cutscene (stage 10): the hero meets the door character, a smoke puff, a centred
   * animation with fading text, the hero shaken by a second puff, then a dedication on black; it
   * ends by saving the finish flag and returning to the main screen.
   */
  private void drawIntro(Graphics graphics) {
    // During step 9 the view jitters one pixel diagonally, alternating with stepIndex.
    if (sceneStep == 9) {
      if (stepIndex % 2 == 0)
        graphics.translate(-1, -1);
      else
        graphics.translate(1, 1);
    }
    AnimationPlayer playerI = animPlayerI;
    AnimationPlayer playerD = animPlayerD;
    if (sceneStep < 4) {
      drawBackground(graphics, false);
      playerD.draw(doorX - cameraX, doorY, graphics);
      if (sceneStep >= 3)
        animPlayerL.drawFrame(doorX - 5 - cameraX, doorY + 30, graphics, (short) 3);
      else
        animPlayerL.drawFrame(doorX - 5 - cameraX, doorY + 30, graphics, (short) 2);
    }
    else if ((sceneStep >= 4) && (sceneStep <= 9))
      drawBackground(graphics, false);
    else {
      drawBackground(graphics, false);
      animPlayerH.draw(heroX - 40 - cameraX, heroY, graphics);
    }
    // Steps 0 to 3 walk the hero in and play eight exchanges (four back-and-forths) with the door
    // character; later steps each wait for an animation, smoke or fade before moving on.
    switch (sceneStep) {
      case 0:
        heroX = Math.max(minX, heroX - 5);
        if (heroX == minX) {
          sceneStep += 1;
        }
        break;
      case 1:
        animPlayerA.frameIndex = 0;
        if (playerD.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerA.sequence = 9;
          animPlayerA.setSequence(9);
          playerI.sequence = 1;
          playerI.setSequence(1);
        }
        break;
      case 2:
        if (playAnim(graphics, playerI, 8)) {
          sceneStep += 1;
          stepIndex = 0;
          playerI.sequence = 0;
          playerD.sequence = 0;
          playerD.setSequenceScaled(0, (short) 3);
          animPlayerA.sequence = 1;
          animPlayerA.setSequence(1);
        }
        break;
      case 3:
        if (playerD.isFinished()) {
          sceneStep += 1;
        }
        break;
      case 4:
        if (drawStep(graphics, doorX, doorY)) {
          sceneStep += 1;
          animPlayerK.sequence = 1;
          animPlayerK.setSequence(1);
          stepIndex = 0;
          animPlayerA.sequence = 6;
          animPlayerA.setSequence(6);
        }
        break;
      case 5:
        animPlayerK.draw(160, 120, graphics);
        if (animPlayerK.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
          firstLine = 0;
        }
        break;
      case 6:
        animPlayerK.drawFrame(160, 120, graphics, (short) 4);
        // The text fades through six warm tones instead of fadeColors.
        if (drawFadingText(graphics, 70, 90, new int[] { 16777215, 16702942, 16630981, 16552340, 16480379, 16406106 })) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerK.sequence = 0;
          animPlayerK.setSequence(0);
        }
        break;
      case 7:
        animPlayerK.draw(160, 120, graphics);
        if (animPlayerK.isFinished()) {
          sceneStep += 1;
          animPlayerA.sequence = 6;
          animPlayerA.setSequenceScaled(6, (short) 12);
        }
        break;
      case 8:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
        }
        break;
      case 9:
        if (drawStep(graphics, heroX - 40, heroY - 30)) {
          sceneStep += 1;
          animPlayerH.sequence = 8;
          animPlayerH.setSequenceScaled(8, (short) 3);
          animPlayerA.sequence = 1;
          animPlayerA.setSequence(1);
        }
        break;
      case 10:
        if (animPlayerH.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
        }
        break;
      case 11:
        if (fadeBars(graphics)) {
          sceneStep += 1;
          storyLines = new String[1][];
          // The dedication is wrapped to 280 pixels and shown as a single paragraph in step 12.
          storyLines[0] = GameUtils.splitLines("此作品献给那些在追逐梦想道路上奔跑的咕噜们。。。", 280, GameConfig.font);
          stepIndex = 0;
          paragraphIndex = 0;
          firstLine = 0;
        }
        break;
      case 12:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);

        // Centres the wrapped lines vertically: (240 - lines * height) / 2, since the minus binds
        // before the shift.
        if (drawFadingText(graphics, 20, 240 - (storyLines[0].length * GameConfig.font.getHeight()) >> 1, fadeColors)) {
          sceneStep += 1;
          stepIndex = 0;
        }
        break;
      case 13:
        if (fadeBars(graphics)) {
          // The finish flag is stored before leaving, so hasFinished reports it from then on.
          saveFinish();
          switchScreen(new MainScreen(1), false);
        }
    }
  }

  /**
   * One exchange between the hero and another character: on even stepIndex it waits for the hero's
   * animation to reach frame 3, on odd stepIndex it draws the other character 60 pixels left of
   * the hero while holding the hero on frame 0 until it finishes. Each exchange adds 2 to
   * stepIndex, so target 8 means four exchanges.
   */
  private boolean playAnim(Graphics graphics, AnimationPlayer player, int target) {
    switch (stepIndex % 2) {
      case 0:
        if (animPlayerA.frameIndex == 3) {
          stepIndex += 1;
          player.setSequence(1);
        }
        break;
      case 1:
        player.draw(heroX - cameraX - 60, heroY, graphics);
        animPlayerA.frameIndex = 0;
        if (player.isFinished()) {
          stepIndex += 1;
          animPlayerB.sequence = 0;
          animPlayerB.setSequence(0);
          if (stepIndex == target) {
            return true;
          }
        }
        break;
    }
    return false;
  }

  /**
   * Mask 131072 jumps to the closing fade, step 11, unless it is already running.
   */
  private void skipCutscene() {
    if ((isJustPressed(131072)) && (sceneStep < 11)) {
      sceneStep = 11;
      stepIndex = 0;
    }
  }

  /**
   * Cutscenes 4 and 7: the same sequence with different characters, the door character greeting, a
   * smoke puff swapping it for another, a second exchange and the hero walking off right; it ends
   * by entering play with kind 2 or 1.
   */
  private void drawCutscene(Graphics graphics) {
    skipCutscene();
    AnimationPlayer player1 = null;
    AnimationPlayer player2 = null;
    AnimationPlayer player3 = null;
    AnimationPlayer player4 = null;
    // player3 stands at the door before the smoke and player4 after it; player1 and player2 are
    // the characters met in the two exchanges.
    switch (stage) {
      case 4:
        player1 = animPlayerE;
        player3 = animPlayerB;
        player2 = animPlayerF;
        player4 = animPlayerC;
        break;
      case 7:
        player1 = animPlayerF;
        player3 = animPlayerC;
        player2 = animPlayerI;
        player4 = animPlayerD;
    }
    if (sceneStep <= 4) {
      drawBackground(graphics, false);
      player3.draw(doorX - cameraX, doorY, graphics);
      if (sceneStep >= 3)
        animPlayerL.drawFrame(doorX - 5 - cameraX, doorY + 30, graphics, (short) 3);
      else
        animPlayerL.drawFrame(doorX - 5 - cameraX, doorY + 30, graphics, (short) 2);
    }
    else if (sceneStep == 5) {
      drawBackground(graphics, false);
    }
    else {
      drawBackground(graphics, false);
      player4.draw(doorX - cameraX, doorY, graphics);
    }
    switch (sceneStep) {
      case 0:
        heroX = Math.max(minX, heroX - 5);
        if (heroX == minX) {
          sceneStep += 1;
        }
        break;
      case 1:
        animPlayerA.frameIndex = 0;
        if (player3.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerA.sequence = 9;
          animPlayerA.setSequence(9);
          player1.sequence = 1;
          player1.setSequence(1);
        }
        break;
      case 2:
        if (playAnim(graphics, player1, 8)) {
          sceneStep += 1;
          stepIndex = 0;
          player1.sequence = 0;
          player3.sequence = 0;
          player3.setSequenceScaled(0, (short) 3);
        }
        break;
      case 3:
        animPlayerA.frameIndex = 0;
        if (player3.isFinished()) {
          animPlayerA.sequence = 1;
          animPlayerA.setSequenceScaled(1, (short) 3);
          sceneStep += 1;
          stepIndex = 0;
        }
        break;
      case 4:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
        }
        break;
      case 5:
        // Same five smoke frames as drawStep, at the door.
        int[][] stepRects = { { 0, 38 }, { 37, 58 }, { 93, 62 }, { 156, 62 }, { 219, 62 } };
        GameUtils.drawSubImage(graphics, smokeImage, stepRects[stepIndex][0], 0, stepRects[stepIndex][1], smokeImage.getHeight(), doorX - cameraX - 30, doorY - 30);
        stepIndex += 1;
        if (stepIndex == 5) {
          sceneStep += 1;
          player4.sequence = 2;
          player4.setSequence(2);
          animPlayerA.sequence = 6;
          animPlayerA.setSequenceScaled(6, (short) 20);
        }
        break;
      case 6:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          animPlayerA.sequence = 2;
          animPlayerA.setSequence(2);
        }
        break;
      case 7:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerA.sequence = 9;
          animPlayerA.setSequence(9);
          player2.sequence = 1;
          player2.setSequence(1);
        }
        break;
      case 8:
        if (playAnim(graphics, player2, 2)) {
          sceneStep += 1;
          player4.sequence = 0;
          player4.setSequence(0);
          animPlayerA.sequence = 1;
          animPlayerA.setSequenceScaled(1, (short) 3);
        }
        break;
      case 9:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          animPlayerA.sequence = 11;
          animPlayerA.setSequence(11);
        }
        break;
      case 10:
        // The hero walks off right until 340 pixels past the view's left edge, beyond the
        // 320-pixel screen.
        heroX += 5;
        if (heroX - cameraX >= 340) {
          stepIndex = 0;
          sceneStep += 1;
        }
        break;
      case 11:
        // When the bars close, play starts with the kind tied to this scene.
        if (fadeBars(graphics)) {
          switch (stage) {
            case 4:
              enterStage(2);
              break;
            case 7:
              enterStage(1);
          }
        }
    }
  }

  /**
   * Walks the hero left and moves the view so the hero stays at screen x 280: heroX 10000 gives
   * cameraX 9720.
   */
  private void walkHeroIn() {
    heroX = Math.max(minX, heroX - 5);
    cameraX = heroX - 320 + 40;
  }

  /**
   * Sparkles rising from the lower left: every 7th tick a random slot is tried, and if free a
   * sparkle starts at y 170 with a random x up to 160; each moves 2 right and 2 up per frame and
   * frees its slot below y 40, about 65 frames.
   */
  private void drawSparkle(Graphics graphics) {
    sparkleTick += 1;
    // sparkleTick resets only when a sparkle starts, so after a busy slot is picked the next try
    // waits until the counter is a multiple of 7 again.
    if (sparkleTick % 7 == 0) {
      int index = GameUtils.randomInt(0, sparkles.length - 1);
      if (sparkles[index][0] == 0) {
        sparkles[index][0] = GameUtils.randomInt(1, 2);
        sparkles[index][1] = GameUtils.randomInt(0, 160);
        sparkles[index][2] = 170;
        sparkleTick = 0;
      }
    }
    // flowerImage holds two sparkle images side by side; value 1 picks the left half and 2 the
    // right.
    int halfW = flowerImage.getWidth() >> 1;
    for (int k = 0;k < sparkles.length;k++) {
      if (sparkles[k][0] != 0) {
        GameUtils.drawSubImage(graphics, flowerImage, (sparkles[k][0] - 1) * halfW, 0, halfW, flowerImage.getHeight(), sparkles[k][1], sparkles[k][2]);
        sparkles[k][1] += 2;
        sparkles[k][2] -= 2;
        if (sparkles[k][2] < 40)
          sparkles[k][0] = 0;
      }
    }
  }

  /**
   * Draws the cutscene scene: a back layer, the door character when asked, the hero, a front
   * layer, sparkles, and black bars above and below the letterboxed image.
   */
  private void drawBackground(Graphics graphics, boolean drawPlayer) {
    int yBase = 240 - backgroundImages[0].getHeight() >> 1;
    // Both layers wrap horizontally: with a 320-wide image and cameraX 9720 the shift is 120, so
    // source columns 120 to 320 go at x 0 and 0 to 120 at x 200.
    int shift = Math.abs(cameraX % backgroundImages[0].getWidth());
    GameUtils.drawSubImage(graphics, backgroundImages[0], shift, 0, backgroundImages[0].getWidth() - shift, backgroundImages[0].getHeight(), 0, yBase);
    GameUtils.drawSubImage(graphics, backgroundImages[0], 0, 0, shift, backgroundImages[0].getHeight(), backgroundImages[0].getWidth() - shift, yBase);
    if (drawPlayer) {
      animPlayerB.draw(doorX - cameraX, doorY, graphics);
    }
    // Characters are drawn between the layers so the front layer covers them.
    animPlayerA.draw(heroX - cameraX, heroY, graphics);
    int yLayer = yBase + (backgroundImages[0].getHeight() - backgroundImages[1].getHeight());
    GameUtils.drawSubImage(graphics, backgroundImages[1], shift, 0, backgroundImages[1].getWidth() - shift, backgroundImages[1].getHeight(), 0, yLayer);
    GameUtils.drawSubImage(graphics, backgroundImages[1], 0, 0, shift, backgroundImages[1].getHeight(), backgroundImages[1].getWidth() - shift, yLayer);
    drawSparkle(graphics);
    int yTop = 240 - backgroundImages[0].getHeight() >> 1;
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, yTop);
    int yBottom = yTop + backgroundImages[0].getHeight();
    graphics.setColor(0);
    graphics.fillRect(0, yBottom, 320, 240 - yBottom);
  }

  /**
   * Sets up cutscene stage 1 to 10: positions, animation sequences, the door prop animation and,
   * for stages 1 and 10, the story text; the scene starts at step 0.
   */
  private void loadStage(int stageIndex) {
    this.stage = stageIndex;
    sparkles = new int[5][3];
    heroY = 153;
    paragraphIndex = 0;
    switch (this.stage) {
      case 1:
        // The prologue starts the hero far to the right and walks it left to x 300.
        heroX = 10000;
        minX = 300;
        cameraX = heroX - 320 + 40;
        animPlayerB.sequence = 2;
        animPlayerB.setSequence(2);
        animPlayerA.sequence = 0;
        animPlayerA.setSequence(0);
        // Three paragraphs split at '|', each wrapped to 280 pixels.
        String[] paragraphs = GameUtils.splitAtChar("在距离地球955光年的地方有一个咕噜咕噜星球，|我们故事的主角就是这个星球上的一种可爱生物——“咕噜”!|我们的咕噜和往常一样正在悠闲的散步。。。", '|', 10000);
        storyLines = new String[paragraphs.length][];
        for (int i = 0;i < storyLines.length;i++) {
          storyLines[i] = GameUtils.splitLines(paragraphs[i], 280, GameConfig.font);
        }
        lineCount = 0;
        animPlayerL = new AnimationPlayer(animSetE);
        break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        // With doorX 69 the view starts at 9, the hero 20 pixels past the right edge at 349, and
        // it stops at 189.
        cameraX = doorX - 60;
        minX = doorX + 120;
        heroX = cameraX + 320 + 20;
        animPlayerB.sequence = 2;
        animPlayerB.setSequence(2);
        animPlayerC.sequence = 2;
        animPlayerC.setSequence(2);
        animPlayerD.sequence = 2;
        animPlayerD.setSequence(2);
        animPlayerA.sequence = 0;
        animPlayerA.setSequence(0);
        switch (this.stage) {
          case 2:
          case 3:
          case 4:
            animPlayerL = new AnimationPlayer(animSetE);
            break;
          case 5:
          case 6:
          case 7:
            animPlayerL = new AnimationPlayer(animSetF);
            break;
          case 8:
          case 9:
          case 10:
            animPlayerL = new AnimationPlayer(animSetI);
            break;
          default:
            break;
        }
        // Only the last scene loads its centre animation and two lines of text wrapped to 180
        // pixels.
        if (this.stage == 10) {
          animSetK = GameUtils.loadResource(animSetK, "/54.a");
          animPlayerK = new AnimationPlayer(animSetK);
          String[] ss = { "也许我们每个人都曾经怀揣着梦想,", "但当遇到挫折和迷茫的时候我们是否还会坚定不移的守护和追逐我们的梦想呢?" };
          storyLines = new String[ss.length][];
          for (int i = 0;i < storyLines.length;i++) {
            storyLines[i] = GameUtils.splitLines(ss[i], 180, GameConfig.font);
          }
          animPlayerH = new AnimationPlayer(animSetA);
        }
        break;
      default:
        enterStage(0);
    }
    sceneStep = 0;
    stepIndex = 0;
  }

  /**
   * Mask 131072 jumps to the closing fade, step 9, unless it is already running.
   */
  private void skipOpening() {
    if ((isJustPressed(131072)) && (sceneStep < 9)) {
      sceneStep = 9;
      stepIndex = 0;
    }
  }

  /**
   * Opening scenes 2, 3, 5, 6, 8 and 9: the hero walks in, plays eight exchanges with the door
   * character, runs a few reaction animations and walks off right; the closing fade enters play
   * with kind 0, 2 or 1 for each pair.
   */
  private void drawOpening(Graphics graphics) {
    AnimationPlayer player1 = null;
    AnimationPlayer player2 = null;
    skipOpening();
    switch (stage) {
      case 2:
      case 3:
        drawBackground(graphics, true);
        player1 = animPlayerB;
        player2 = animPlayerE;
        break;
      case 8:
      case 9:
        drawBackground(graphics, false);
        animPlayerD.draw(doorX - cameraX, doorY, graphics);
        player1 = animPlayerD;
        player2 = animPlayerI;
        break;
      case 5:
      case 6:
        drawBackground(graphics, false);
        animPlayerC.draw(doorX - cameraX, doorY, graphics);
        player1 = animPlayerC;
        player2 = animPlayerF;
    }

    // From step 3 on, the first scene of each pair (2, 5, 8) shows prop frame 1 and the second
    // shows frame 2; before that only the second scene shows the prop, at frame 1.
    if (sceneStep >= 3)
      if ((stage != 2) && (stage != 5) && (stage != 8))
        animPlayerL.drawFrame(doorX - 5 - cameraX, doorY + 30, graphics, (short) 2);
      else
        animPlayerL.drawFrame(doorX - 5 - cameraX, doorY + 30, graphics, (short) 1);
    else if ((stage == 3) || (stage == 6) || (stage == 9)) {
      animPlayerL.drawFrame(doorX - 5 - cameraX, doorY + 30, graphics, (short) 1);
    }
    switch (sceneStep) {
      case 0:
        heroX = Math.max(minX, heroX - 5);
        if (heroX == minX) {
          sceneStep += 1;
        }
        break;
      case 1:
        animPlayerA.frameIndex = 0;
        if (player1.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerA.sequence = 9;
          animPlayerA.setSequence(9);
          player2.sequence = 1;
          player2.setSequence(1);
        }
        break;
      case 2:
        // Same exchange as playAnim, inline, ending after eight steps; the method returns here
        // because nothing follows this step.
        switch (stepIndex % 2) {
          case 0:
            if (animPlayerA.frameIndex == 3) {
              stepIndex += 1;
              player2.setSequence(1);
            }
            return;
          case 1:
            player2.draw(heroX - cameraX - 60, heroY, graphics);
            animPlayerA.frameIndex = 0;
            if (player2.isFinished()) {
              stepIndex += 1;
              player1.sequence = 0;
              player1.setSequence(0);
              if (stepIndex == 8) {
                sceneStep += 1;
                stepIndex = 0;
                player2.sequence = 0;
                player1.sequence = 0;
                player1.setSequenceScaled(0, (short) 3);
              }
            }
            return;
          default:
            return;
        }
      case 3:
        animPlayerA.frameIndex = 0;
        if (player1.isFinished()) {
          animPlayerA.sequence = 1;
          animPlayerA.setSequenceScaled(1, (short) 3);
          sceneStep += 1;
          stepIndex = 0;
        }
        break;
      case 4:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          animPlayerA.sequence = 3;
          animPlayerA.setSequence(3);
          player1.sequence = 2;
          player1.setSequence(2);
        }
        break;
      case 5:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          animPlayerA.sequence = 10;
          animPlayerA.setSequence(10);
        }
        break;
      case 6:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          animPlayerA.sequence = 1;
          animPlayerA.setSequenceScaled(1, (short) 3);
        }
        break;
      case 7:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          animPlayerA.sequence = 11;
          animPlayerA.setSequence(11);
        }
        break;
      case 8:
        heroX += 5;
        if (heroX - cameraX >= 340) {
          stepIndex = 0;
          sceneStep += 1;
        }
        break;
      // Once the bars close, the scene pair decides the kind of play entered.
      case 9:
        if (fadeBars(graphics))
          switch (stage) {
            case 2:
            case 3:
              enterStage(0);
              break;
            case 5:
            case 6:
              enterStage(2);
              break;
            case 8:
            case 9:
              enterStage(1);
          }
    }
  }

  /**
   * Mask 131072 during the opening text jumps to step 1 with the bars fully closed; later it jumps
   * to the closing fade, step 13.
   */
  private void skipPrologue() {
    if (isJustPressed(131072)) {
      if (sceneStep == 0) {
        sceneStep += 1;
        stepIndex = 120;
        animPlayerA.sequence = 0;
        animPlayerA.setSequence(0);
      }
      else if (sceneStep < 13) {
        sceneStep = 13;
        stepIndex = 0;
      }
    }
  }

  // fades the story text in and out, two lines at a time; true once all paragraphs were shown
  private boolean drawFadingText(Graphics graphics, int x, int y, int[] colors) {
    // Each colour holds for five frames; with six colours the text goes through the array
    // backwards over 30 frames and forwards over the next 30, then the next two lines begin. With
    // fadeColors the text rises from black to white and sinks back to black.
    stepIndex += 1;
    int fadeStep = stepIndex / 5;
    if (fadeStep < colors.length) {
      graphics.setColor(colors[colors.length - 1 - fadeStep]);
    }
    else if (fadeStep < colors.length * 2) {
      graphics.setColor(colors[fadeStep - colors.length]);
    }
    else {
      // Moves two lines on within the paragraph, or to the next paragraph once none remain.
      if (this.firstLine + 2 < storyLines[paragraphIndex].length) {
        this.firstLine += 2;
      }
      else {
        paragraphIndex++;
        this.firstLine = 0;
      }
      stepIndex = 0;
      graphics.setColor(colors[colors.length - 1]);
    }
    // Finishes before drawing once every paragraph has been shown.
    if (paragraphIndex >= storyLines.length) {
      return true;
    }
    // Draws up to two lines, stopping at the paragraph's end when it has an odd number.
    for (int line = this.firstLine;line < this.firstLine + 2 && line != storyLines[paragraphIndex].length;line++) {
      graphics.drawString(storyLines[paragraphIndex][line], x, y + (line - this.firstLine) * GameConfig.font.getHeight(), 0);
    }
    return false;
  }

  /**
   * Prologue (stage 1): story text on black, then the hero walks in as bars open; the view pans
   * left to show the door character and back, the hero reaches it, they meet, and the hero walks
   * off right before play starts with kind 0.
   */
  private void drawPrologue(Graphics graphics) {
    skipPrologue();
    if (sceneStep >= 1) {
      if (sceneStep >= 2)
        drawBackground(graphics, true);
      else
        drawBackground(graphics, false);
    }
    switch (sceneStep) {
      case 0:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        // Centres the current paragraph's lines vertically: (240 - lines * height) / 2.
        if (drawFadingText(graphics, 20, 240 - (storyLines[paragraphIndex].length * GameConfig.font.getHeight()) >> 1, fadeColors)) {
          sceneStep += 1;
          stepIndex = 120;
          animPlayerA.sequence = 0;
          animPlayerA.setSequence(0);
        }
        break;
      case 1:
        walkHeroIn();
        if (unfadeBars(graphics)) {
          sceneStep += 1;
          stepIndex = 0;
        }
        break;
      case 2:
        walkHeroIn();
        stepIndex += 1;
        if (stepIndex == 20) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerA.sequence = 2;
          animPlayerA.setSequenceScaled(2, (short) 1);
        }
        break;
      case 3:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          // The door character is placed 240 pixels left of the hero, and the pan goes 60 pixels
          // left of it, not below 0.
          doorX = heroX - 240;
          animPlayerB.sequence = 2;
          animPlayerB.setSequence(2);
          stepIndex = 0;
          targetX = Math.max(doorX - 60, 0);
        }
        break;
      case 4:
        // Pans 10 pixels per frame until the target, then holds five frames before panning back.
        cameraX -= 10;
        cameraX = Math.max(cameraX, targetX);
        if (cameraX == targetX) {
          stepIndex += 1;
          if (stepIndex == 5) {
            sceneStep += 1;
            targetX = heroX - 320 + 40;
            stepIndex = 0;
          }
        }
        break;
      case 5:
        cameraX += 10;
        cameraX = Math.min(cameraX, targetX);
        if (cameraX == targetX) {
          stepIndex += 1;
          if (stepIndex == 5) {
            sceneStep += 1;
            animPlayerA.sequence = 0;
            animPlayerA.setSequence(0);
            minX = doorX + 120;
          }
        }
        break;
      case 6:
        walkHeroIn();
        if (heroX == minX) {
          sceneStep += 1;
          animPlayerA.sequence = 3;
          animPlayerA.setSequenceScaled(3, (short) 1);
          stepIndex = 0;
        }
        break;
      case 7:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          animPlayerA.sequence = 9;
          animPlayerA.setSequenceScaled(9, (short) 1);
          animPlayerE.sequence = 1;
          animPlayerE.setSequence(1);
          stepIndex = 0;
        }
        break;
      case 8:
        // The met character appears once the hero's animation reaches frame 3; when stepIndex
        // reaches 2 the hero is pinned to frame 0, and the step ends when the character's
        // animation finishes.
        if (animPlayerA.frameIndex == 3) {
          stepIndex += 1;
        }
        if ((stepIndex <= 1) && (animPlayerA.isFinished())) {
          stepIndex += 1;
        }
        else if (stepIndex == 2) {
          animPlayerA.frameIndex = 0;
        }
        if (stepIndex >= 1) {
          animPlayerE.draw(heroX - cameraX - 60, heroY, graphics);
        }
        if (animPlayerE.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerB.sequence = 0;
          animPlayerB.setSequenceScaled(0, (short) 2);
          animPlayerA.sequence = 2;
          animPlayerA.setSequence(2);
        }
        break;
      case 9:
        if (animPlayerB.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerA.sequence = 5;
          animPlayerA.setSequence(5);
        }
        break;
      case 10:
        if (animPlayerA.isFinished()) {
          animPlayerA.sequence = 1;
          animPlayerA.setSequenceScaled(1, (short) 3);
          sceneStep += 1;
          stepIndex = 0;
        }
        break;
      case 11:
        if (animPlayerA.isFinished()) {
          sceneStep += 1;
          stepIndex = 0;
          animPlayerA.sequence = 11;
          animPlayerA.setSequence(11);
        }
        break;
      // Walks off right at 10 pixels per frame until 350 pixels past the view's left edge.
      case 12:
        heroX += 10;
        if (heroX - cameraX > 350) {
          stepIndex = 0;
          sceneStep += 1;
        }
        break;
      case 13:
        if (fadeBars(graphics)) {
          enterStage(0);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Closes black bars from top and bottom, 30 pixels each per frame from stepIndex 0: 30, 60, 90,
   * 120, and true on the fourth frame when they meet.
   */
  private boolean fadeBars(Graphics graphics) {
    stepIndex += 30;
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, stepIndex);
    graphics.fillRect(0, 240 - stepIndex, 320, stepIndex);
    if (stepIndex >= 120) {
      return true;
    }
    return false;
  }

  /**
   * Opens the bars again from stepIndex 120: draws 90, 60 and 30, then returns true at 0 without
   * drawing.
   */
  private boolean unfadeBars(Graphics graphics) {
    stepIndex -= 30;
    if (stepIndex <= 0) {
      return true;
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, 320, stepIndex);
    graphics.fillRect(0, 240 - stepIndex, 320, stepIndex);
    return false;
  }

  /**
   * Starts a score effect at a map point in the first free slot; with all ten slots busy the
   * effect is dropped.
   */
  public void spawnEffect(int x, int y) {
    for (int k = 0;k < fxPlayers.length;k++) {
      if (fxPlayers[k].sequence == 1) {
        fxPlayers[k].sequence = 0;
        fxPlayers[k].setSequence(0);
        fxData[k][0] = x;
        fxData[k][1] = y;
        fxData[k][2] = 0;
        return;
      }
    }
  }

  /**
   * Draws each running effect: its animation, then the add image and the digits "10" rising one
   * pixel per frame above it.
   */
  public void drawEffects(Graphics graphics, int offX, int offY) {
    for (int k = 0;k < fxPlayers.length;k++) {
      if (fxPlayers[k].sequence != 0)
        continue;
      fxPlayers[k].draw(fxData[k][0] - offX, fxData[k][1] - offY, graphics);
      // A finished effect frees its slot but still draws its label this frame.
      if (fxPlayers[k].isFinished()) {
        fxPlayers[k].sequence = 1;
      }
      fxData[k][2] += 1;
      graphics.drawImage(addImage, fxData[k][0] - offX, fxData[k][1] - fxData[k][2] - offY, 0);
      GameUtils.drawDigits(graphics, fontSmall, 11, "10", fxData[k][0] - offX + addImage.getWidth(), fxData[k][1] - fxData[k][2] - offY, 1);
    }
  }

  /**
   * Centres the view on the hero, then limits it to the map; the upper limit is applied last.
   */
  private void clampCamera() {
    cameraX = (hero.posX - 160);
    cameraX = Math.max(0, cameraX);
    cameraX = Math.min(map.widthPx - 320, cameraX);
    cameraY = (hero.posY - 120);
    cameraY = Math.max(0, cameraY);
    cameraY = Math.min(map.heightPx - 240, cameraY);
  }

  /**
   * Loads the shared panel images once each, testing for null, builds the dim overlay, and reloads
   * the ranking from storage.
   */
  public static void loadImages() {
    if (dimPixels == null) {
      // 320x240 pixels, each 0x40000000: black with alpha 0x40, so the overlay darkens the game
      // without hiding it.
      dimPixels = new int[76800];
      for (int i = 0;i < dimPixels.length;i++) {
        dimPixels[i] = 1073741824;
      }
    }
    z5Image = GameUtils.loadImage(z5Image, "/z5.png");
    if (backImages == null) {
      backImages = new Image[14];
      for (int i = 0;i < backImages.length;i++) {
        backImages[i] = GameUtils.loadImage(backImages[i], new StringBuffer().append("/back_").append(i).append(".png").toString());
      }
    }
    if (inputImages == null) {
      inputImages = new Image[2];
      inputImages[0] = GameUtils.loadImage(inputImages[0], "/input0.png");
      inputImages[1] = GameUtils.loadImage(inputImages[1], "/input1.png");
    }
    hudSheet = GameUtils.loadImage(hudSheet, "/5.png");
    if (menuImages == null) {
      menuImages = new Image[5];
      for (int i = 0;i < menuImages.length;i++) {
        menuImages[i] = GameUtils.loadImage(menuImages[i], new StringBuffer().append("/menu_").append(i).append(".png").toString());
      }
    }
    loadRanking();
  }

  /**
   * Prepares a level: chooses and loads the map, links the path finder and entities to it, finds
   * the hero, loads images and effects, starts the opening scene or play, computes bonusBase and
   * starts the music. Ends by zeroing score, collectibles and clock and setting loadStage to 100.
   */
  public void advanceLoading() {
    // Story mode saves totalScore and level at the start of each level.
    if (challengeMode == 0) {
      Level.mapId = levelOrderA[level];
      saveProgress();
    }
    else {
      Level.mapId = levelOrderB[(level % levelOrderB.length)];
    }
    GameCanvas.instance.midiPlayer.stop();
    map = new Level();
    map.loadMap();
    pathFinder.clearAll();
    pathFinder.loadWalkMap(map.tiles);
    pathFinder.init();
    Entity.level = map;
    nameInput = new NameEntry(4);
    try {
      buildMiniMap();
      stageBonus = 0;
      stageTimer = 0;
      frameCount = 0;
      tickCount = 0;
      // The hero is the first entity of kind 1.
      for (int i = 0;i < map.entities.length;i++) {
        if (map.entities[i].kind != 1)
          continue;
        hero = map.entities[i];
        break;
      }

      if (blockImages == null) {
        blockImages = new Image[2];
        blockImages[0] = GameUtils.loadImage(blockImages[0], "/block_0.png");
        blockImages[1] = GameUtils.loadImage(blockImages[1], "/block_1.png");
      }
      addImage = GameUtils.loadImage(addImage, "/add.png");
      loadImages();
      loadResources();
      animSetH = GameUtils.loadResource(animSetH, "/55.a");
      // Ten effect players, all marked free with sequence 1.
      fxPlayers = new AnimationPlayer[10];
      fxData = new int[10][3];
      for (int i = 0;i < fxPlayers.length;i++) {
        fxPlayers[i] = new AnimationPlayer(animSetH);
        fxPlayers[i].sequence = 1;
      }

      animSetG = GameUtils.loadResource(animSetG, "/56.a");
      animPlayerG = new AnimationPlayer(animSetG);
      animSetJ = GameUtils.loadResource(animSetJ, "/57.a");
      animPlayerJ = new AnimationPlayer(animSetJ);
      progress = 0;
      scoreImage = GameUtils.loadImage(scoreImage, "/score.png");
      nameBanner = GameUtils.loadImage(nameBanner, "/nameB.png");
      Entity.spriteSheet = GameUtils.loadImage(Entity.spriteSheet, "/pao.png");
      if (rival != null) {
        rival.counter = 0;
      }
      if (resultImages == null) {
        resultImages = new Image[2];
        resultImages[0] = GameUtils.loadImage(resultImages[0], "/result0.png");
        resultImages[1] = GameUtils.loadImage(resultImages[1], "/result1.png");
      }
      loadHudImages();
      if (fontImages == null) {
        fontImages = new Image[4];
        for (int i = 0;i < fontImages.length;i++) {
          fontImages[i] = GameUtils.loadImage(fontImages[i], new StringBuffer().append("/font_").append(i).append(".png").toString());
        }
      }
      abcdsImage = GameUtils.loadImage(abcdsImage, "/abcds.png");
      if (cloudImages == null) {
        cloudImages = new Image[3];
        for (int i = 0;i < cloudImages.length;i++) {
          cloudImages[i] = GameUtils.loadImage(cloudImages[i], new StringBuffer().append("/cloud").append(i).append(".png").toString());
        }
      }
      cloudPositions = new int[3][3];
      for (int i = 0;i < cloudPositions.length;i++) {
        cloudPositions[i][0] = GameUtils.randomInt(0, cloudImages.length - 1);
        cloudPositions[i][1] = GameUtils.randomInt(map.widthPx, 0);
        cloudPositions[i][2] = GameUtils.randomInt(0, map.heightPx - 40);
      }
      // Story mode runs the cutscene for this level before play; challenge mode enters play
      // directly with kind 0.
      if (challengeMode == 0)
        loadStageImages();
      else {
        enterStage(0);
      }
      // getTimeBonus is evaluated with full time left, which is at least 50%, so it doubles
      // bonusBase, here collectibleCount: 20 collectibles give 20 + 40 = 60.
      bonusBase = collectibleCount;
      remainingTime = Level.maxTime;
      bonusBase += getTimeBonus();
      // A callback is registered for each trigger of kind 4.
      for (int i = 0;i < map.triggers.length;i++) {
        if (map.triggers[i].kind != 4)
          continue;
        try {
          GameCanvas.instance.setCallback(map.script.createInvocation(i, null));
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      GameCanvas.instance.midiPlayer.play("/youxinei.mid");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    score = 0;
    levelCollected = 0;
    // A zero clockStart keeps the timer at full time until renderScreen starts it when the opening
    // bars are gone.
    clockStart = 0L;
    loadStage = 100;
  }

  /**
   * Loads the four animation sets shared by the cutscenes and gives each a fresh player.
   */
  public static void loadActors() {
    animSetA = GameUtils.loadResource(animSetA, "/42.a");
    animPlayerA = new AnimationPlayer(animSetA);
    animSetB = GameUtils.loadResource(animSetB, "/43.a");
    animPlayerB = new AnimationPlayer(animSetB);
    animSetC = GameUtils.loadResource(animSetC, "/50.a");
    animPlayerC = new AnimationPlayer(animSetC);
    animSetD = GameUtils.loadResource(animSetD, "/49.a");
    animPlayerD = new AnimationPlayer(animSetD);
  }

  /**
   * Loads cutscene images and animations and starts the scene for the level: level n plays stage
   * n+1, and levels outside 0 to 9 enter play directly.
   */
  private void loadStageImages() {
    if (backgroundImages == null) {
      backgroundImages = new Image[2];
      backgroundImages[0] = GameUtils.loadImage(backgroundImages[0], "/back0.png");
      backgroundImages[1] = GameUtils.loadImage(backgroundImages[1], "/back1.png");
    }
    flowerImage = GameUtils.loadImage(flowerImage, "/flower.png");
    loadActors();
    smokeImage = GameUtils.loadImage(smokeImage, "/smoke.png");
    stageState = 0;
    animSetE = GameUtils.loadResource(animSetE, "/46.a");
    animPlayerE = new AnimationPlayer(animSetE);
    animSetF = GameUtils.loadResource(animSetF, "/51.a");
    animPlayerF = new AnimationPlayer(animSetF);
    animSetI = GameUtils.loadResource(animSetI, "/52.a");
    animPlayerI = new AnimationPlayer(animSetI);
    firstLine = 0;
    switch (level) {
      case 0:
        loadStage(1);
        break;
      case 1:
        loadStage(2);
        break;
      case 2:
        loadStage(3);
        break;
      case 3:
        loadStage(4);
        break;
      case 4:
        loadStage(5);
        break;
      case 5:
        loadStage(6);
        break;
      case 6:
        loadStage(7);
        break;
      case 7:
        loadStage(8);
        break;
      case 8:
        loadStage(9);
        break;
      case 9:
        loadStage(10);
        break;
      default:
        enterStage(0);
    }
  }

  /**
   * Switches to play: unpaused, mode 0, view centred on the hero with no pan pending, map scrolled
   * to it, bars closed for renderScreen to open, progress reset.
   */
  private void enterStage(int kind) {
    pauseStart = 0L;
    mode = 0;
    stage = 0;
    stageKind = kind;
    clampCamera();
    targetX = cameraX;
    targetY = cameraY;
    map.scrollTo(cameraX, cameraY);
    stepIndex = 120;
    progress = 0;
  }

  /**
   * Builds the time text: elapsed time, frozen at pauseStart while paused and 0 before the clock
   * starts. When it reaches maxTime the round ends once; after the round the frozen remainingTime
   * is shown.
   */
  private String getTimeText() {
    long elapsed = System.currentTimeMillis() - clockStart;
    if (pauseStart != 0L) {
      elapsed = pauseStart - clockStart;
    }
    if (clockStart == 0L) {
      elapsed = 0L;
    }
    String text;
    if (elapsed >= Level.maxTime) {
      text = "00:00";
      remainingTime = 0L;
      if (mode != 3) {
        mode = 3;
        endRound();
      }
    }
    else {
      long timeLeft;
      if (mode == 3)
        timeLeft = remainingTime;
      else {
        timeLeft = Level.maxTime - elapsed;
      }
      text = formatTime(timeLeft);
    }
    return text;
  }

  /**
   * Splits milliseconds into minutes and seconds without padding: 95500 gives "1:35". blinkColon
   * goes false in the last 32 seconds whenever the millisecond part is below 500.
   */
  private String formatTime(long time) {
    long minutes = time / 1000L / 60L;
    long seconds = (time % 60000L) / 1000L;
    long millis = (time % 60000L) % 1000L;
    if ((minutes == 0L) && (seconds <= 31L) && (millis < 500L))
      blinkColon = false;
    else {
      blinkColon = true;
    }
    return new StringBuffer().append(minutes).append(":").append(seconds).toString();
  }

  /**
   * Draws the time as two-digit minutes, the colon image and two-digit seconds; "0:7" becomes 00
   * and 07.
   */
  private void drawTime(String time, int x, int y, Graphics graphics) {
    String minutesText = time.substring(0, time.indexOf(':'));
    if (minutesText.length() == 1) {
      minutesText = new StringBuffer().append("0").append(minutesText).toString();
    }
    String secondsText = time.substring(time.indexOf(':') + 1);
    if (secondsText.length() == 1) {
      secondsText = new StringBuffer().append("0").append(secondsText).toString();
    }
    int xAfter = GameUtils.drawDigits(graphics, digitImage, 10, minutesText, x, y, 0);
    graphics.drawImage(colonImage, xAfter, y, 0);
    int xAfterColon = xAfter + colonImage.getWidth();
    if (blinkColon) {
      GameUtils.drawDigits(graphics, digitImage, 10, secondsText, xAfterColon, y, 0);
    }
    else {
      // While blinkColon is false the seconds are drawn one lower with dotImage, 3 pixels higher,
      // so 07 shows as 06; at 00 there is no lower value and the normal digits are drawn.
      int prev = Integer.parseInt(secondsText) - 1;
      if (prev < 0) {
        blinkColon = true;
        GameUtils.drawDigits(graphics, digitImage, 10, secondsText, xAfterColon, y, 0);
      }
      else {
        String prevText = Integer.toString(prev);
        if (prevText.length() == 1) {
          prevText = new StringBuffer().append("0").append(prevText).toString();
        }
        GameUtils.drawDigits(graphics, dotImage, 10, prevText, xAfterColon, y - 3, 0);
      }
    }
  }

  /**
   * Draws the HUD: a stretched panel on the left with the time and a panel 10 pixels wider on the
   * right with progress/maxStars, plus the decorative frames from hudSheet.
   */
  public void drawHud(Graphics graphics) {
    String time = getTimeText();
    int x1 = 5;
    int y1 = 6;
    int wBox = timeFrame.getWidth() + 10;
    GameUtils.drawFrame(graphics, hudSheet, hudLayout, 2, 31, 0);
    GameUtils.drawFrame(graphics, hudSheet, hudLayout, 2, wBox - 30, 0);
    int xMid = 250;
    GameUtils.drawFrame(graphics, hudSheet, hudLayout, 2, xMid + 5, 0);
    GameUtils.drawFrame(graphics, hudSheet, hudLayout, 2, xMid + 60 - 12, 0);
    drawPanel(graphics, timeFrame, x1, y1, wBox);
    GameUtils.drawFrame(graphics, hudSheet, hudLayout, 1, 0, 0);
    // digitImage holds ten digit cells side by side, and the offset centres four of them in the
    // time frame.
    int xTime = (timeFrame.getWidth() - (4 * (digitImage.getWidth() / 10))) / 2;
    int yTime = (timeFrame.getHeight() - digitImage.getHeight()) / 2 - 2;
    drawTime(time, x1 + xTime, y1 + yTime, graphics);
    wBox += 10;
    int xScore = 320 - wBox;
    int yScore = 6;
    drawPanel(graphics, timeFrame, xScore, yScore, wBox);
    GameUtils.drawFrame(graphics, hudSheet, hudLayout, 0, xScore - 5, yScore - 5);
    int xCount = xScore + (15 + hudLayout[0][2]);
    int yCount = yScore + yTime;
    // For example "3/5" when progress is 3 and maxStars is 5.
    String countText = new StringBuffer().append(Integer.toString(progress)).append("/").append(Integer.toString(maxStars)).toString();
    GameUtils.drawDigits(graphics, fontSmall, 11, countText, xCount, yCount, 1);
  }

  /**
   * Results tally: four labelled rows, revealed one per phase from 3 to 6 (collected, score, time
   * left, rank). Each counter climbs by its step and waits five frames at its target before the
   * next phase.
   */
  public void drawStats(Graphics graphics) {
    drawMain(graphics, true);
    int x = 90;
    int y = 71;
    // Each row's value is drawn 100 pixels right of its label and 3 pixels lower; rows are 43
    // pixels apart.
    for (int i = 0;i < fontImages.length;i++) {
      graphics.drawImage(fontImages[i], x, y, 0);
      drawBar(x + 3, y + 28, 144, graphics);
      x += 100;
      y += 3;
      switch (i) {
        default:
          break;
        case 0:
          if (phase >= 3) {
            GameUtils.drawDigits(graphics, fontSmall, 11, new StringBuffer().append("").append(shownCollected).toString(), x, y, 1);
            if (phase == 3) {
              if (shownCollected == levelCollected) {
                if (phaseTicks >= 5) {
                  phaseDone = true;
                }
              }
              else {
                shownCollected = Math.min(levelCollected, shownCollected + collectedStep);
                if (shownCollected == levelCollected) {
                  phaseTicks = 0;
                }
              }
            }
          }
          break;
        case 1:
          if (phase >= 4) {
            GameUtils.drawDigits(graphics, fontSmall, 11, new StringBuffer().append("").append(shownScore).toString(), x, y, 1);
            if (phase == 4) {
              if (shownScore == score) {
                if (phaseTicks >= 5) {
                  phaseDone = true;
                }
              }
              else {
                shownScore = Math.min(score, shownScore + scoreStep);
                if (shownScore == score) {
                  phaseTicks = 0;
                }
              }
            }
          }
          break;
        case 2:
          if (phase >= 5) {
            drawTime(formatTime(remainingTime), x - 10, y, graphics);
            if ((phase == 5) && (phaseTicks >= 15)) {
              phaseDone = true;
            }
          }
          break;
        case 3:
          if (phase >= 6) {
            // abcdsImage holds five rank cells side by side, indexed by getRank's result 0 to 4.
            int w = abcdsImage.getWidth() / 5;
            GameUtils.drawSubImage(graphics, abcdsImage, judgeIndex * w, 0, w, abcdsImage.getHeight(), x, y);
          }

          break;
      }

      y += 40;
      x = 90;
    }
    int xBar = 320 - backImages[8].getWidth() >> 1;
    int yBar = 283;
    graphics.drawImage(backImages[8], xBar, yBar, 0);
    int xSub = xBar + ((backImages[8].getWidth() - backImages[10].getWidth()) >> 1);
    yBar += 10;
    graphics.drawImage(backImages[10], xSub, yBar, 0);
    graphics.translate(0, scrollY);
    if (phaseDone) {
      phaseDone = false;
      phase++;
      phaseTicks = 0;
    }
    phaseTicks++;
  }

  public static void drawBar(int x, int y, int w, Graphics graphics) {
    graphics.setColor(16777215);
    while (w > 0) {
      graphics.fillRect(x, y, Math.min(13, w), 4);
      w -= 17;
      x += 17;
    }
  }

  /**
   * White column 10 pixels wide with the 6x7 tile from hudSheet repeated down it and the last tile
   * clipped; height 28 takes four tiles.
   */
  private static void drawPillar(int x, int y, int h, Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(x, y, 10, h);
    x += 2;
    while (h > 0) {
      ImageDrawer.drawClipped(graphics, hudSheet, 53, 1, 6, Math.min(7, h), x, y);
      h -= 7;
      y += 7;
    }
  }

  /**
   * Draws the common panel and advances its animation: shifts the origin up by scrollY, dims the
   * game, draws pillars and the top bar, and from phase 2 opens the curtains and adds decorations.
   * Phase 0 slides the panel up and phase 1 shakes it.
   */
  public static void drawMain(Graphics graphics, boolean drawCurtain) {
    graphics.translate(0, -scrollY);
    graphics.drawRGB(dimPixels, 0, 320, 0, 0, 320, 240, true);
    int x1 = 55;
    int y1 = 27;
    // The top bar is 219 pixels wide: an end piece, middle tiles filling the remainder with the
    // last one clipped, and the mirrored end piece.
    int wLeft = 219 - (backImages[12].getWidth() * 2);
    drawPillar(48, 0, 28, graphics);
    drawPillar(183, 0, 28, graphics);
    graphics.drawImage(backImages[12], x1, y1, 0);
    int x2 = x1 + backImages[12].getWidth();
    while (wLeft > 0) {
      if (wLeft >= backImages[13].getWidth()) {
        graphics.drawImage(backImages[13], x2, y1, 0);
        wLeft -= backImages[13].getWidth();
        x2 += backImages[13].getWidth();
      }
      else {
        ImageDrawer.drawClipped(graphics, backImages[13], 0, 0, wLeft, backImages[13].getHeight(), x2, y1);
        wLeft = 0;
      }
    }
    ImageDrawer.drawRegion(backImages[12], 0, 0, backImages[12].getWidth(), backImages[12].getHeight(), Sprite.TRANS_MIRROR, x2, y1, graphics);
    graphics.drawImage(backImages[6], 71, 43, 0);
    graphics.drawImage(backImages[7], 151, 156, 0);
    if (phase >= 2) {
      if (drawCurtain) {
        // Each curtain strip keeps its bottom edge at 3 plus the image height while it grows
        // upward, with the right one mirrored.
        ImageDrawer.drawClipped(graphics, backImages[11], 0, 0, backImages[11].getWidth(), curtainHeight, 44, 3 + (backImages[11].getHeight() - curtainHeight));
        ImageDrawer.drawRegion(backImages[11], 0, 0, backImages[11].getWidth(), curtainHeight, Sprite.TRANS_MIRROR, 246, 3 + (backImages[11].getHeight() - curtainHeight), graphics);
      }
      // Grows by an eighth of the curtain's height per frame, so it opens in eight frames.
      curtainHeight = Math.min(backImages[11].getHeight(), curtainHeight + (backImages[11].getHeight() / 8));
      if (curtainHeight == backImages[11].getHeight()) {
        if (drawCurtain) {
          graphics.drawImage(backImages[1], 62, 28, 0);
          graphics.drawImage(backImages[3], 217, 28, 0);
          graphics.drawImage(backImages[9], 87, 7, 0);
          int[][] arr = { { 18, 84, 0 }, { 202, 130, 2 }, { 200, 190, 2 } };
          for (int k = 0;k < arr.length;k++) {
            ImageDrawer.drawRegion(backImages[0], 0, 0, backImages[0].getWidth(), backImages[0].getHeight(), arr[k][2], arr[k][0] + 44, arr[k][1], graphics);
          }
        }
        // In phase 2 a fully open curtain ends the phase; panels that raise phaseDone themselves
        // can move on sooner.
        if (phase == 2)
          phaseDone = true;
      }
    }
    // Each row is {x, y, transform, image index}; transform 2 is Sprite.TRANS_MIRROR and 0 draws
    // unchanged.
    int[][] arr = { { 1, 198, 0, 2 }, { 1, 228, 2, 4 }, { 22, 262, 0, 5 } };
    for (int k = 0;k < arr.length;k++) {
      ImageDrawer.drawRegion(backImages[arr[k][3]], 0, 0, backImages[arr[k][3]].getWidth(), backImages[arr[k][3]].getHeight(), arr[k][2], arr[k][0] + 44, arr[k][1], graphics);
    }
    int[][] arr1 = { { 171, 238, 0, 2 }, { 206, 227, 0, 4 }, { 189, 261, 0, 5 } };
    for (int k = 0;k < arr1.length;k++) {
      ImageDrawer.drawRegion(backImages[arr1[k][3]], 0, 0, backImages[arr1[k][3]].getWidth(), backImages[arr1[k][3]].getHeight(), arr1[k][2], arr1[k][0] + 44, arr1[k][1], graphics);
    }
    // Slides the panel up 80 pixels per frame until scrollY reaches 0.
    if (phase == 0) {
      scrollY = Math.max(0, scrollY - 80);
      if (scrollY == 0)
        phaseDone = true;
    }
    else if (phase == 1) {
      // Shake: 5 up, 5 down, then rest on ticks 1 to 3, ending the phase at tick 5.
      switch (phaseTicks) {
        case 1:
          scrollY = -5;
          break;
        case 2:
          scrollY = 5;
          break;
        case 3:
          scrollY = 0;
      }
      if (phaseTicks >= 5)
        phaseDone = true;
    }
  }

  /**
   * Same panel as drawMain with the bar, decorations and curtains drawn 20 pixels higher, as the
   * medal map needs.
   */
  public static void drawMainAlt(Graphics graphics, boolean drawCurtain) {
    int yShift = 20;
    graphics.translate(0, -scrollY);
    graphics.drawRGB(dimPixels, 0, 320, 0, 0, 320, 240, true);
    int x2 = 55;
    int y2 = 27 - yShift;
    int wLeft = 219 - (backImages[12].getWidth() * 2);
    drawPillar(48, 0, 28, graphics);
    drawPillar(183, 0, 28, graphics);
    graphics.drawImage(backImages[12], x2, y2, 0);
    int x3 = x2 + backImages[12].getWidth();
    while (wLeft > 0) {
      if (wLeft >= backImages[13].getWidth()) {
        graphics.drawImage(backImages[13], x3, y2, 0);
        wLeft -= backImages[13].getWidth();
        x3 += backImages[13].getWidth();
      }
      else {
        ImageDrawer.drawClipped(graphics, backImages[13], 0, 0, wLeft, backImages[13].getHeight(), x3, y2);
        wLeft = 0;
      }
    }
    ImageDrawer.drawRegion(backImages[12], 0, 0, backImages[12].getWidth(), backImages[12].getHeight(), Sprite.TRANS_MIRROR, x3, y2, graphics);
    graphics.drawImage(backImages[6], 71, 43 - yShift, 0);
    graphics.drawImage(backImages[7], 151, 156 - yShift, 0);
    if (phase >= 2) {
      if (drawCurtain) {
        ImageDrawer.drawClipped(graphics, backImages[11], 0, 0, backImages[11].getWidth(), curtainHeight, 44, 3 + (backImages[11].getHeight() - curtainHeight) - yShift);
        ImageDrawer.drawRegion(backImages[11], 0, 0, backImages[11].getWidth(), curtainHeight, Sprite.TRANS_MIRROR, 246, 3 + (backImages[11].getHeight() - curtainHeight) - yShift, graphics);
      }
      curtainHeight = Math.min(backImages[11].getHeight(), curtainHeight + (backImages[11].getHeight() / 8));
      if (curtainHeight == backImages[11].getHeight()) {
        if (drawCurtain) {
          graphics.drawImage(backImages[1], 62, 28 - yShift, 0);
          graphics.drawImage(backImages[3], 217, 28 - yShift, 0);
          graphics.drawImage(backImages[9], 87, 7 - yShift, 0);
          int[][] arr = { { 18, 84, 0 }, { 202, 130, 2 }, { 200, 190, 2 } };
          for (int k = 0;k < arr.length;k++) {
            ImageDrawer.drawRegion(backImages[0], 0, 0, backImages[0].getWidth(), backImages[0].getHeight(), arr[k][2], arr[k][0] + 44, arr[k][1] - yShift, graphics);
          }
        }
        if (phase == 2)
          phaseDone = true;
      }
    }
    int[][] arr = { { 1, 198, 0, 2 }, { 1, 228, 2, 4 }, { 22, 262, 0, 5 } };
    for (int k = 0;k < arr.length;k++) {
      ImageDrawer.drawRegion(backImages[arr[k][3]], 0, 0, backImages[arr[k][3]].getWidth(), backImages[arr[k][3]].getHeight(), arr[k][2], arr[k][0] + 44, arr[k][1] - yShift, graphics);
    }
    int[][] arr1 = { { 171, 238, 0, 2 }, { 206, 227, 0, 4 }, { 189, 261, 0, 5 } };
    for (int k = 0;k < arr1.length;k++) {
      ImageDrawer.drawRegion(backImages[arr1[k][3]], 0, 0, backImages[arr1[k][3]].getWidth(), backImages[arr1[k][3]].getHeight(), arr1[k][2], arr1[k][0] + 44, arr1[k][1] - yShift, graphics);
    }
    if (phase == 0) {
      scrollY = Math.max(0, scrollY - 80);
      if (scrollY == 0)
        phaseDone = true;
    }
    else if (phase == 1) {
      switch (phaseTicks) {
        case 1:
          scrollY = -5;
          break;
        case 2:
          scrollY = 5;
          break;
        case 3:
          scrollY = 0;
      }
      if (phaseTicks >= 5)
        phaseDone = true;
    }
  }

  /**
   * Loads the HUD images: frame, digits, lowered digits, small font and colon.
   */
  public void loadHudImages() {
    try {
      timeFrame = GameUtils.loadImage(timeFrame, "/0.png");
      hudImage1 = GameUtils.loadImage(hudImage1, "/1.png");
      digitImage = GameUtils.loadImage(digitImage, "/2.png");
      dotImage = GameUtils.loadImage(dotImage, "/3.png");
      fontSmall = GameUtils.loadImage(fontSmall, "/4.png");
      colonImage = GameUtils.loadImage(colonImage, "/6.png");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Three-slice panel of width w: the image's left third, its middle column repeated 2 pixels at a
   * time, and its right part placed at the end.
   */
  public void drawPanel(Graphics graphics, Image image, int x, int y, int w) {
    int partW = image.getWidth() / 3;
    int height = image.getHeight();
    GameUtils.drawSubImage(graphics, image, 0, 0, partW, height, x, y);
    int xMid = x + partW;
    int filled = 0;
    // With a 30-pixel image (thirds of 10) and w 50, the middle is repeated 15 times covering 30
    // pixels and the right part lands at x+40.
    while (filled + partW * 2 < w) {
      GameUtils.drawSubImage(graphics, image, partW, 0, 2, height, xMid, y);
      filled += 2;
      xMid += 2;
    }
    GameUtils.drawSubImage(graphics, image, partW * 2, 0, image.getWidth() - 2 * partW, height, x + w - partW, y);
  }

  /**
   * Drops the map and the minimap buffer.
   */
  public void releaseResources() {
    map = null;
    pixelBuffer = null;
  }
}
