/*
 * Runs the title and menu flow. advanceLoading loads assets in four steps, one per frame, and then
 * starts the menu music. renderScreen dispatches on menuState; each case usually runs an input
 * handler and then draws. A transition sets animating and nextState. The draw methods then lower
 * the item offsets one step per frame, and once the last one reaches zero they copy nextState into
 * menuState. When not animating, the same methods raise the items back up. GameMain's static
 * fields carry timers, help, ranking and game-start state between this screen and GameMain.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.raldedex.Midlet;

public class MainScreen extends BaseScreen {
   public int menuState;                           // 菜单当前状态
   /**
    * Copied into menuState by drawMenuRow or drawCoverMenu only after the exit animation finishes,
    * not when it is set.
    */
   private int nextState;                          // 下一个状态
   /**
    * Cover menu cursor, wrapping within 0..items.length-1 (0..5 with six items).
    */
   private int selectedIndex;
   /**
    * mainChoice, optionChoice, settingChoice and confirmChoice each hold one of the two
    * choiceValues and flip between them on left/right.
    */
   private int mainChoice;
   private int optionChoice;
   private int settingChoice;
   private int confirmChoice;
   /**
    * Used both as the two-way choice values and as item indices. drawMenuRow highlights item 1 or
    * 3 and only animates the offsets of those two items. Value 1 picks the left half of an icon
    * strip and value 3 the right half.
    */
   int[] choiceValues = new int[] {1, 3};    // 选择结果
   /**
    * Ten images loaded at stage 10. Indices 0 and 1 are the selected and unselected label strips
    * of the cover menu; pairs 2/3, 4/5, 6/7 and 8/9 are the selected and unselected strips passed
    * to drawMenuRow.
    */
   private Image[] menuImages;
   private int frameCounter;
   /**
    * True while items slide out; blocks input in the cover and main menus and makes the draw
    * methods lower offsets instead of raising them.
    */
   boolean animating;
   String[] messageLines;                          // 消息文本行
   int messageType;                                // 消息类型（0=未通关, 1=挑战确认）
   /**
    * Per-item index 0..2 into the yPositions/yOffsets tables; allocated as all zeros at stage 30,
    * so items start lowered and rise in.
    */
   private int[] itemOffsets;                      // 菜单项偏移
   private Image[] coverImages;                           // 封面图像
   AnimationPlayer[] items;                       // 动画项
   Animation resources;                     // 精灵资源
   /**
    * banner, cornerRight and cornerLeft are loaded lazily by the dialog draw methods. The handlers
    * null them on leaving, because the exit dialog caches different corner images in the same
    * fields.
    */
   Image banner = null;                     // 横幅图
   Image cornerRight = null;               // 右角图
   Image cornerLeft = null;                // 左角图

   public MainScreen(int stateId) {
      this.menuState = stateId;
   }

   // 按键掩码：260 左，1032 右，5243392 确认，131072 / 65536 左右软键
   private void handleCoverMenu() {
      // Input is ignored mid-slide so a second choice cannot overwrite nextState before the first
      // transition is committed.
      if (this.animating) {
         return;
      }

      if (this.isJustPressed(260)) {
         --this.selectedIndex;
         // Moving left from 0 wraps to the last item, e.g. index 5 with six items.
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.items.length - 1;
         }

         this.items[this.selectedIndex].setSequence(0);
      } else if (this.isJustPressed(1032)) {
         ++this.selectedIndex;
         if (this.selectedIndex >= this.items.length) {
            this.selectedIndex = 0;
         }

         this.items[this.selectedIndex].setSequence(0);
      } else if (this.isJustPressed(5243392)) {
         // Most cases animate out first and preselect the submenu's choice. Case 2 (help) switches
         // at once with no animation. Case 3 preselects the sound choice that matches
         // MidiPlayer.enabled.
         switch (this.selectedIndex) {
            case 0:
               this.animating = true;
               this.nextState = 2;
               this.mainChoice = this.choiceValues[0];
               return;
            case 1:
               this.animating = true;
               this.nextState = 9;
               this.confirmChoice = this.choiceValues[0];
               return;
            case 2:
               this.menuState = 5;
               GameMain.resetTimers();
               return;
            case 3:
               this.animating = true;
               this.nextState = 8;
               if (MidiPlayer.enabled) {
                  this.settingChoice = this.choiceValues[0];
               } else {
                  this.settingChoice = this.choiceValues[1];
               }
               return;
            case 4:
               this.animating = true;
               this.nextState = 10;
               return;
            case 5:
               this.animating = true;
               this.nextState = 12;
         }
      }

   }

   @Override
   protected void renderScreen(Graphics g) {
      // Each case handles input before drawing. If a handler changes menuState, the old state
      // still finishes drawing this frame and the new one is drawn from the next frame.
      switch (this.menuState) {
         case 0:
            // 封面渐变
            if (this.frameCounter % 2 == 0) {
               g.drawImage(this.coverImages[1], 0, 0, 0);
            } else {
               g.drawImage(this.coverImages[2], 0, 0, 0);
            }

            ++this.frameCounter;
            g.drawImage(this.coverImages[0], 0, 0, 0);
            g.setColor(0);
            // Subtraction binds tighter than >>, so x is (320 - width) / 2; a 120-pixel string
            // lands at x = 100.
            g.drawString("按任意键继续", 320 - g.getFont().stringWidth("按任意键继续") >> 1, 240 - g.getFont().getHeight(), 0);
            // Mask -1 has every bit set, so it covers all key bits.
            if (this.isJustPressed(-1)) {
               this.menuState = 1;
            }
            break;
         case 1:
            // 封面菜单
            this.handleCoverMenu();
            this.drawCoverMenu(g);
            break;
         case 2:
            this.handleMainMenu();
            this.drawMenuRow(g, this.mainChoice, this.menuImages[2], this.menuImages[3]);
            break;
         case 3:
            // Ranking view: 65536 returns to the confirm menu (state 9).
            if (this.isJustPressed(65536)) {
               this.menuState = 9;
            }

            this.drawMenuRow(g, this.confirmChoice, this.menuImages[6], this.menuImages[7]);
            GameMain.drawRanking(g);
            break;
         case 4:
            // Medal map: with cursorState 1 the first back press only resets it to 0, and a second
            // press leaves to state 9.
            if (this.isJustPressed(65536)) {
               if (GameMain.cursorState == 1) {
                  GameMain.cursorState = 0;
               } else {
                  this.menuState = 9;
               }
            }

            this.drawMenuRow(g, this.confirmChoice, this.menuImages[6], this.menuImages[7]);
            GameMain.drawMedalMap(g);
            break;
         case 5:
            if (this.isJustPressed(65536)) {
               this.menuState = 1;
            }

            // Left or right toggles the help page and resets its scroll to the top.
            if (this.isJustPressed(260) || this.isJustPressed(1032)) {
               GameMain.showHelp = !GameMain.showHelp;
               GameMain.helpScrollY = 0;
            }

            this.drawCoverMenu(g);
            GameMain.drawHelp(g);
            break;
         case 6:
            this.handleMessage();
            this.drawMenuRow(g, this.mainChoice, this.menuImages[2], this.menuImages[3]);
            GameMain.drawMain(g, false);
            g.setColor(0);
            // Centres the message block vertically: 3 lines of 16-pixel font give startY = (240 -
            // 48) >> 1 = 96.
            int startY = 240 - this.messageLines.length * g.getFont().getHeight() >> 1;
            for (int i = 0; i < this.messageLines.length; ++i) {
               g.drawString(this.messageLines[i], 30 + 44, startY, 0);
               startY += g.getFont().getHeight();
            }

            // Phase ticks count every frame on this screen; when GameMain reports phaseDone, the
            // phase advances and the tick count restarts.
            ++GameMain.phaseTicks;
            if (GameMain.phaseDone) {
               GameMain.phaseDone = false;
               ++GameMain.phase;
               GameMain.phaseTicks = 0;
            }
            break;
         case 7:
            this.handleStartGame();
            this.drawMenuRow(g, this.optionChoice, this.menuImages[4], this.menuImages[5]);
            break;
         case 8:
            this.handleSoundMenu();
            this.drawMenuRow(g, this.settingChoice, this.menuImages[8], this.menuImages[9]);
            break;
         case 9:
            this.handleConfirmMenu();
            this.drawMenuRow(g, this.confirmChoice, this.menuImages[6], this.menuImages[7]);
            break;
         case 10:
            this.handleLinkDialog();
            this.drawLinkDialog(g);
            break;
         case 11:
            this.handleExitConfirm();
            this.drawExitDialog(g);
            break;
         case 12:
            this.handleQuitConfirm();
            this.drawQuitDialog(g);
      }

   }

   /**
    * Both branches set menuState and nextState to the same value, so the slide animation ends back
    * in that same state.
    */
   private void handleQuitConfirm() {
      if (this.isJustPressed(65536)) {
         this.animating = true;
         this.menuState = 1;
         this.nextState = 1;
         this.cornerRight = null;
         this.cornerLeft = null;
      }

      // 131072 moves on to the exit dialog; corners are cleared so drawExitDialog loads its own
      // images.
      if (this.isJustPressed(131072)) {
         this.animating = true;
         this.menuState = 11;
         this.nextState = 11;
         this.cornerRight = null;
         this.cornerLeft = null;
      }

   }

   private void drawQuitDialog(Graphics g) {
      // The cached images are loaded only if a field is null, so the first frame of the dialog
      // pays the load cost and later frames reuse them.
      if (this.cornerRight == null || this.cornerLeft == null) {
         try {
            this.cornerRight = Image.createImage("/011.png");
            this.cornerLeft = Image.createImage("/012.png");
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 320, 240);
      g.setColor(255, 255, 255);
      g.drawString("确认退出？", 120, 110, 0);
      // Corners are anchored to the bottom-left and bottom-right: x = 320 - width, y = 240 -
      // height.
      g.drawImage(this.cornerLeft, 0, 240 - this.cornerLeft.getHeight(), 0);
      g.drawImage(this.cornerRight, 320 - this.cornerRight.getWidth(), 240 - this.cornerRight.getHeight(), 0);
   }

   private void handleLinkDialog() {
      // 65536 goes back to the cover and drops all three cached images.
      if (this.isJustPressed(65536)) {
         this.animating = true;
         this.menuState = 1;
         this.nextState = 1;
         this.banner = null;
         this.cornerRight = null;
         this.cornerLeft = null;
      }

      // 131072 asks the MIDlet's platformRequest to handle a fixed URL request, then exits; a
      // ConnectionNotFoundException is printed and the exit still happens.
      if (this.isJustPressed(131072)) {
         this.animating = true;

         try {
            Midlet.instance.platformRequest("http://publisher.example/go/link");
         } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
         }

         GameCanvas.instance.exitGame();
      }

   }

   private void drawLinkDialog(Graphics g) {
      if (this.banner == null || this.cornerRight == null || this.cornerLeft == null) {
         try {
            this.banner = Image.createImage("/015.png");
            this.cornerRight = Image.createImage("/011.png");
            this.cornerLeft = Image.createImage("/012.png");
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 320, 240);
      // Centres the banner on the 320x240 screen: a 200x100 banner is drawn at (60, 70).
      int headX = 160 - (this.banner.getWidth() >> 1);
      int headY = 120 - (this.banner.getHeight() >> 1);
      g.drawImage(this.banner, headX, headY, 0);
      g.drawImage(this.cornerLeft, 0, 240 - this.cornerLeft.getHeight(), 0);
      g.drawImage(this.cornerRight, 320 - this.cornerRight.getWidth(), 240 - this.cornerRight.getHeight(), 0);
   }

   private void handleExitConfirm() {
      // 65536 exits directly; 131072 first passes the same request to the platform and then exits.
      if (this.isJustPressed(65536)) {
         this.animating = true;
         GameCanvas.instance.exitGame();
      }

      if (this.isJustPressed(131072)) {
         this.animating = true;

         try {
            Midlet.instance.platformRequest("http://publisher.example/go/link");
         } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
         }

         GameCanvas.instance.exitGame();
      }

   }

   private void drawExitDialog(Graphics g) {
      // Same layout as drawLinkDialog but with different corner images, loaded into the same
      // cached fields.
      if (this.banner == null || this.cornerRight == null || this.cornerLeft == null) {
         try {
            this.banner = Image.createImage("/015.png");
            this.cornerRight = Image.createImage("/013.png");
            this.cornerLeft = Image.createImage("/014.png");
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 320, 240);
      int headX = 160 - (this.banner.getWidth() >> 1);
      int headY = 120 - (this.banner.getHeight() >> 1);
      g.drawImage(this.banner, headX, headY, 0);
      g.drawImage(this.cornerLeft, 0, 240 - this.cornerLeft.getHeight(), 0);
      g.drawImage(this.cornerRight, 320 - this.cornerRight.getWidth(), 240 - this.cornerRight.getHeight(), 0);
   }

   private void handleSoundMenu() {
      // Left and right are checked first and flip the choice. Only if neither was pressed does
      // confirm or 131072 apply it. Only if that also failed does 65536 go back to the cover.
      if (!this.isJustPressed(260) && !this.isJustPressed(1032)) {
         if (this.isJustPressed(5243392) || this.isJustPressed(131072)) {
            // The first choice value turns music on and restarts the menu track; the second stops
            // playback. The screen stays on the sound menu either way.
            if (this.settingChoice == this.choiceValues[0]) {
               MidiPlayer.enabled = true;
               GameCanvas.instance.midiPlayer.play("/caidan.mid");
            } else {
               MidiPlayer.enabled = false;
               GameCanvas.instance.midiPlayer.stop();
            }
         } else if (this.isJustPressed(65536)) {
            this.animating = true;
            this.nextState = 1;
         }
      } else {
         this.settingChoice = this.settingChoice == this.choiceValues[0] ? this.choiceValues[1] : this.choiceValues[0];
      }
   }

   private void handleConfirmMenu() {
      if (!this.isJustPressed(260) && !this.isJustPressed(1032)) {
         if (this.isJustPressed(5243392) || this.isJustPressed(131072)) {
            // The first choice resets timers and shows the ranking (state 3); the second resets
            // GameMain state and shows the medal map (state 4).
            if (this.confirmChoice == this.choiceValues[0]) {
               this.menuState = 3;
               GameMain.resetTimers();
            } else {
               GameMain.resetState();
               this.menuState = 4;
            }
         } else if (this.isJustPressed(65536)) {
            this.animating = true;
            this.nextState = 1;
         }
      } else {
         this.confirmChoice = this.confirmChoice == this.choiceValues[0] ? this.choiceValues[1] : this.choiceValues[0];
      }
   }

   private void drawSideBars(Graphics g) {
      // Copies a 26-pixel-high slice, starting at row 7 of backImages[8], into both bottom
      // corners.
      int barWidth = GameMain.backImages[8].getWidth();
      int barHeight = 26;
      int leftBarX = 0;
      int rightBarX = 320 - barWidth;
      int barY = 240 - barHeight;
      GameUtils.drawSubImage(g, GameMain.backImages[8], 0, 7, barWidth, barHeight, 0, barY);
      GameUtils.drawSubImage(g, GameMain.backImages[8], 0, 7, barWidth, barHeight, rightBarX, barY);
      // (barWidth - iconWidth) >> 1 centres the icon in each bar: a 40-pixel bar and 20-pixel icon
      // give an offset of 10.
      int iconLeftX = leftBarX + (barWidth - GameMain.menuImages[1].getWidth() >> 1);
      int iconRightX = rightBarX + (barWidth - GameMain.menuImages[1].getWidth() >> 1);
      int iconY = barY + (barHeight - GameMain.menuImages[1].getHeight() >> 1);
      g.drawImage(GameMain.menuImages[1], iconLeftX, iconY, 0);
      g.drawImage(GameMain.menuImages[0], iconRightX, iconY, 0);
   }

   private void handleStartGame() {
      if (!this.isJustPressed(260) && !this.isJustPressed(1032)) {
         // Starts story mode. The new GameMain is handed to switchScreen, and its level and the
         // static totals are set on that same object right afterwards.
         if (this.isJustPressed(5243392) || this.isJustPressed(131072)) {
            GameMain gm = new GameMain();
            GameMain.challengeMode = 0;
            this.switchScreen(gm, false);
            GameMain.totalScore = 0;
            GameMain.bestStageC = 0;
            GameMain.bestStageA = 0;
            GameMain.bestStageB = 0;
            // The second option starts at level 0. The first option loads saved progress, and a
            // saved level of 9 is lowered to 8.
            if (this.optionChoice == this.choiceValues[1]) {
               gm.level = 0;
            } else {
               gm.loadProgress();
               if (gm.level == 9) {
                  gm.level = 8;
               }
            }
         } else if (this.isJustPressed(65536)) {
            this.animating = true;
            this.nextState = 2;
         }
      } else {
         this.optionChoice = this.optionChoice == this.choiceValues[0] ? this.choiceValues[1] : this.choiceValues[0];
      }
   }

   private void handleMessage() {
      // Type 0 only returns to the main menu. Type 1 starts a fresh game at level 0; challengeMode
      // was already set to 1 by handleMainMenu.
      switch (this.messageType) {
         case 0:
            if (this.isJustPressed(5243392) || this.isJustPressed(65536)) {
               this.menuState = 2;
            }
            break;
         case 1:
            if (this.isJustPressed(5243392) || this.isJustPressed(131072)) {
               GameMain gm = new GameMain();
               gm.level = 0;
               this.switchScreen(gm, false);
               GameMain.totalScore = 0;
               GameMain.bestStageC = 0;
               GameMain.bestStageA = 0;
               GameMain.bestStageB = 0;
            } else if (this.isJustPressed(65536)) {
               this.menuState = 2;
            }
      }

   }

   private void handleMainMenu() {
      if (this.animating) {
         return;
      }

      if (!this.isJustPressed(260) && !this.isJustPressed(1032)) {
         if (this.isJustPressed(5243392) || this.isJustPressed(131072)) {
            // The first choice opens the start options (state 7) with its first option
            // preselected. The second choice goes straight to the message screen (state 6) without
            // animating.
            if (this.mainChoice == this.choiceValues[0]) {
               this.optionChoice = this.choiceValues[0];
               this.animating = true;
               this.nextState = 7;
            } else {
               // splitAtChar breaks the chosen text into the lines case 6 centres and draws. The
               // text picks messageType 1 if GameMain.hasFinished() reports a finished run,
               // otherwise type 0.
               if (GameMain.hasFinished()) {
                  this.messageType = 1;
                  this.messageLines = GameUtils.splitAtChar("此为挑战关卡，请千万注意时间的控制，以一个最快的路线闯关吧！", '|', 160);
               } else {
                  this.messageType = 0;
                  this.messageLines = GameUtils.splitAtChar("请先通关剧情模式。", '|', 260);
               }

               GameMain.resetTimers();
               // Challenge setup runs whichever message is shown: timers reset, curtainHeight
               // taken from backImages[11] and challengeMode set to 1.
               GameMain.curtainHeight = GameMain.backImages[11].getHeight();
               GameMain.challengeMode = 1;
               this.menuState = 6;
            }
         } else if (this.isJustPressed(65536)) {
            this.animating = true;
            this.nextState = 1;
         }
      } else {
         this.mainChoice = this.mainChoice == this.choiceValues[0] ? this.choiceValues[1] : this.choiceValues[0];
      }
   }

   private void drawMenuRow(Graphics g, int selectedItem, Image selectedImg, Image unselectedImg) {
      // 封面图绘制（与 drawCoverMenu 相同）
      g.drawImage(this.coverImages[1], 0, 0, 0);
      g.drawImage(this.coverImages[0], 0, 0, 0);

      // 菜单参数
      int menuWidth = 38;
      int pairWidth = selectedImg.getWidth() / 2;  // 图标单个宽度
      // Six items 38 pixels apart start at x = (320 - 228) >> 1 = 46.
      int startX = (320 - menuWidth * this.items.length) >> 1;

      // 位置数组（与 drawCoverMenu 相同）
      int[] yPositions = new int[]{20, 80, 135};           // 菜单项 Y 坐标
      int[] yOffsets = new int[]{-111, -46, 9};             // Y 偏移
      int[] centerYOffsets = new int[]{0, 13, 30};          // 居中调整

      int imgXOffset = 0;

      // 绘制所有菜单项
      for (int i = 0; i < this.items.length; i++) {
         // selectedItem is a choice value, so it matches item index 1 or 3 directly.
         if (selectedItem == i) {
            // 动画播放与居中（同 drawCoverMenu）
            short frameIndex = this.items[i].frameIndex;
            // Frame 3 is held by drawing frame 2 instead, and a finished animation is parked on
            // frame 2, so the selected item settles on frame 2.
            if (this.items[i].frameIndex == 3) {
               this.items[i].drawFrame(startX, yPositions[this.itemOffsets[i]], g, (short)2);
               frameIndex = 2;
            } else {
               this.items[i].draw(startX, yPositions[this.itemOffsets[i]], g);
            }

            if (this.items[i].isFinished()) {
               this.items[i].frameIndex = 2;
            }

            // 根据索引确定图标偏移
            if (i == this.choiceValues[0]) {
               imgXOffset = 0;
            } else if (i == this.choiceValues[1]) {
               imgXOffset = pairWidth;
            }

            // Y坐标：基础偏移 + 居中调整（同 drawCoverMenu）
            GameUtils.drawSubImage(g, selectedImg, imgXOffset, 0, pairWidth, selectedImg.getHeight(),
                    startX + 9, centerYOffsets[frameIndex] + yOffsets[this.itemOffsets[i]]);
         } else {
            // 非选中项（同 drawCoverMenu）
            this.items[i].frameIndex = 0;
            this.items[i].draw(startX, yPositions[this.itemOffsets[i]], g);

            if (i == this.choiceValues[0]) {
               imgXOffset = 0;
            } else if (i == this.choiceValues[1]) {
               imgXOffset = pairWidth;
            }

            GameUtils.drawSubImage(g, unselectedImg, imgXOffset, 0, pairWidth, selectedImg.getHeight(),
                    startX + 9, yOffsets[this.itemOffsets[i]]);
         }

         startX += menuWidth;
      }

      this.drawSideBars(g);

      // 动画更新逻辑（只处理 choiceValues 中的两项）
      for (int i = 0; i < this.choiceValues.length; i++) {
         int choice = this.choiceValues[i];

         if (this.animating) {
            if (this.itemOffsets[choice] > 0) {
               --this.itemOffsets[choice];
               return;
            }

            if (this.itemOffsets[choice] == 0 && choice == this.choiceValues[this.choiceValues.length - 1]) {
               this.menuState = this.nextState;
               this.animating = false;
               return;
            }
         } else if (this.itemOffsets[choice] < yPositions.length - 1) {
            ++this.itemOffsets[choice];
            return;
         }
      }
   }

   private void drawCoverMenu(Graphics g) {
      g.drawImage(this.coverImages[1], 0, 0, 0);
      g.drawImage(this.coverImages[0], 0, 0, 0);
      int menuWidth = 50;
      int cellWidth = this.menuImages[0].getWidth() / this.items.length;
      // Six items 50 pixels apart start at x = (320 - 300) >> 1 = 10; each item i shows cell i of
      // the label strip, each cell being one sixth of the strip's width.
      int startX = (320 - menuWidth * this.items.length) >> 1;
      int[] yPositions = new int[]{20, 80, 135};
      int[] yOffsets = new int[]{-111, -46, 9};
      int[] centerYOffsets = new int[]{0, 13, 30};
      int imgIdx = 0;

      int i;
      for(i = 0; i < this.items.length; ++i) {
         if (this.selectedIndex == i) {
            short frameIndex = this.items[i].frameIndex;
            if (this.items[i].frameIndex == 3) {
               this.items[i].drawFrame(startX, yPositions[this.itemOffsets[i]], g, (short)2);
               frameIndex = 2;
            } else {
               this.items[i].draw(startX, yPositions[this.itemOffsets[i]], g);
            }

            if (this.items[i].isFinished()) {
               this.items[i].frameIndex = 2;
            }

            GameUtils.drawSubImage(g, this.menuImages[0], i * cellWidth, 0, cellWidth, this.menuImages[0].getHeight(), startX + 9, centerYOffsets[frameIndex] + yOffsets[this.itemOffsets[i]]);
         } else {
            this.items[i].frameIndex = 0;
            this.items[i].draw(startX, yPositions[this.itemOffsets[i]], g);
            GameUtils.drawSubImage(g, this.menuImages[1], i * cellWidth, 0, cellWidth, this.menuImages[1].getHeight(), startX + 9, yOffsets[this.itemOffsets[i]]);
         }

         startX += menuWidth;
      }

      // Same one-step-per-frame scheme as drawMenuRow but over all six items. Here the commit
      // happens in the same frame the last item reaches 0. If the last item is already at 0, the
      // commit happens immediately. Raising takes 6 × 2 = 12 frames.
      for(i = 0; i < this.itemOffsets.length; ++i) {
         if (this.animating) {
            if (this.itemOffsets[i] > 0) {
               --this.itemOffsets[i];
               if (this.itemOffsets[i] == 0 && i == this.itemOffsets.length - 1) {
                  this.menuState = this.nextState;
                  this.animating = false;
               }

               return;
            }

            if (this.itemOffsets[i] <= 0 && i == this.itemOffsets.length - 1) {
               this.itemOffsets[i] = 0;
               this.menuState = this.nextState;
               this.animating = false;
            }
         } else if (this.itemOffsets[i] < yPositions.length - 1) {
            ++this.itemOffsets[i];
            return;
         }
      }

   }

   public void advanceLoading() {
      // One stage runs per frame. An exception is printed and leaves loadStage unchanged, so the
      // failed stage is retried on the next frame.
      try {
         // Stops any playing music before the cover images load; the menu track starts again only
         // at stage 30.
         if (this.loadStage == 0) {
            GameCanvas.instance.midiPlayer.stop();
            if (this.coverImages == null) {
               this.coverImages = new Image[3];

               for(int i = 0; i < 3; ++i) {
                  this.coverImages[i] = GameUtils.loadImage(this.coverImages[i], "/cover_" + i + ".png");
               }
            }

            this.loadStage = 10;
         } else if (this.loadStage == 10) {
            if (this.menuImages == null) {
               this.menuImages = new Image[10];

               for(int i = 0; i < this.menuImages.length; ++i) {
                  this.menuImages[i] = GameUtils.loadImage(this.menuImages[i], "/menu" + i + ".png");
               }
            }

            this.loadStage = 20;
         } else if (this.loadStage == 20) {
            this.resources = GameUtils.loadResource(this.resources, "/48.a");
            // All six players are built on the single resource loaded just above.
            if (this.items == null) {
               this.items = new AnimationPlayer[6];

               for(int i = 0; i < this.items.length; ++i) {
                  this.items[i] = new AnimationPlayer(this.resources);
               }
            }

            this.loadStage = 30;
         } else if (this.loadStage == 30) {
            // Allocated only after items exists, since its length follows items.length.
            this.itemOffsets = new int[this.items.length];
            GameMain.loadImages();
            GameMain.loadResources();
            GameMain.loadCredit();
            this.loadStage = 100;
            GameCanvas.instance.midiPlayer.play("/caidan.mid");
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public void releaseResources() {
      int i;
      // Each image and the shared resource go through GameUtils.release and are nulled, so the
      // null checks in advanceLoading would load them again; the animation players are only
      // dropped.
      if (this.coverImages != null) {
         for(i = 0; i < this.coverImages.length; ++i) {
            GameUtils.release(this.coverImages[i]);
            this.coverImages[i] = null;
         }

         this.coverImages = null;
      }

      if (this.menuImages != null) {
         for(i = 0; i < this.menuImages.length; ++i) {
            GameUtils.release(this.menuImages[i]);
            this.menuImages[i] = null;
         }

         this.menuImages = null;
      }

      if (this.resources != null) {
         GameUtils.release(this.resources);
         this.resources = null;
      }

      this.items = null;
   }
}
