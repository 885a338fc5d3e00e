/*
 * Abstract base for screens that are driven one frame at a time by drawFrame. Until loadStage
 * reaches 100, drawFrame draws a loading screen and calls advanceLoading. After that, it commits
 * any pending state change and calls renderScreen. Key queries go through GameCanvas, but return
 * false whenever the last drawFrame call marked the screen inactive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen implements GameConfig {
   protected int currentState;
   protected int previousState;
   protected int pendingState;
   protected int loadStage;
   public boolean active;

   protected BaseScreen() {
      this.currentState = -1;
      // Integer.MIN_VALUE means no change is pending; commitState puts it back after moving the
      // pending value into currentState.
      this.pendingState = Integer.MIN_VALUE;
      this.loadStage = 0;
      this.active = true;
   }

   protected void switchScreen(BaseScreen nextScreen, boolean instant) {
      GameCanvas.switchScreen(nextScreen, instant);
   }

   private void commitState() {
      this.previousState = this.currentState;
      this.currentState = this.pendingState;
      this.pendingState = Integer.MIN_VALUE;
   }

   public final void drawFrame(boolean active, Graphics g) {
      this.active = active;
      if (this.loadStage < 100) {
         // The loading frame is drawn before the load step runs, so the default advanceLoading
         // (which jumps straight to 100) still shows one loading frame.
         this.drawLoadingScreen(g);
         this.advanceLoading();
      } else {
         // 提交状态切换
         if (this.pendingState != Integer.MIN_VALUE) {
            this.commitState();
         }
         this.renderScreen(g);
      }
   }

   public final boolean isPressed(int keyMask) {
      return this.active && GameCanvas.wasKeyPressed(keyMask);
   }

   public final boolean isJustPressed(int keyMask) {
      return this.active && GameCanvas.consumeKeyPress(keyMask);
   }

   protected void drawLoadingScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 320, 240);
      g.setColor(255, 255, 255);
      g.drawString("游戏载入中...", 115, 110, 0);
   }

   protected abstract void renderScreen(Graphics g);

   public void advanceLoading() {
      this.loadStage = 100;
   }

   public void releaseResources() {
   }

   public void onHide() {
   }
}
