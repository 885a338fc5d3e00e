/*
 * Renders the title-side pages and turns isPressed key masks and touches, read from the static
 * GameCanvas2 pointer fields, into state changes that take effect on the next frame. Cover, tab
 * and prompt images come from ResourceCache through loadAssets, which must run before states 0 and
 * 10 draw, and unloadAssets gives those references back. The pages in states 5, 6 and 4444 instead
 * load their own images with Image.createImage on every frame. Credits and key help share one
 * scroll offset and bound. Most touch handlers zero the pointer after use. Choosing to play in
 * state 1 hands control to a new GameMain through switchScreen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.raldedex.Midlet;

/**
 * Title-side screen driven by state: 0 tab menu, 1 new/continue choice, 2 credits, 3 key help, 5
 * and 4444 image pages with soft-key corners, 6 exit confirmation, 10 flashing cover. renderScreen draws
 * the page and reads input on every frame.
 */
public class GameScreen extends BaseScreen {
    /**
     * Values other than the handled cases match no branch, so renderScreen draws nothing for them.
     */
    public int state;
    /**
     * Index 2 is the tab body whose width sets the tab pitch; indexes 0 and 1 are icon strips for
     * the selected tab and for the others, sliced 24 px per tab.
     */
    public Image[] menuImages;
    public Image[] coverImages;
    /**
     * Tab index 0 to 4; the state 0 handler wraps it at both ends.
     */
    public int menuSelection;
    /**
     * Shared by credits and key help. maxScroll holds the value from whichever of the two pages
     * was drawn last, and leaving either page resets scrollOffset to 0.
     */
    int scrollOffset, maxScroll;
    /**
     * Marks the red choice in state 1; true starts at level 0, false continues from saved
     * progress.
     */
    public boolean newGameSelected = true;
    public Image backgroundImage;
    public Image cornerImageRight;
    public Image cornerImageLeft;
    /**
     * Flips on every frame of state 10 to alternate the backdrop image.
     */
    public boolean flashToggle;
    public Image pushAnyKeyImage;

    /**
     * stateId becomes the first state.
     */
    public GameScreen(int stateId) {
        this.state = stateId;
    }

    /**
     * Draws five tabs starting at leftMargin. The width of menuImages[2] is the tab pitch. The
     * selected tab is drawn full height at y 0. The others are drawn 10 px higher and clipped 10
     * px shorter, so they appear lowered. After the loop the clip is left at the last tab's icon
     * window.
     */
    public void drawMenu(Graphics g) {
        // coverImages[1] is the backdrop and coverImages[0] is drawn over it, the same layering
        // state 10 uses.
        g.drawImage(this.coverImages[1], 0, 0, 0);
        g.drawImage(this.coverImages[0], 0, 0, 0);
        int leftMargin = 7;
        for (int i = 0; i < 5; ++i) {
            if (this.menuSelection == i) {
                g.setClip(i * this.menuImages[2].getWidth() + leftMargin, 0, this.menuImages[2].getWidth(), this.menuImages[2].getHeight());
                g.drawImage(this.menuImages[2], i * this.menuImages[2].getWidth() + leftMargin, 0, 0);
                // The icon strip is drawn i*24 px left of a 24 px clip window, so tab i shows
                // strip x i*24 to i*24+23; with a 40 px pitch, tab 2's window starts at x 92 and
                // the strip at x 44, exposing strip x 48 to 71.
                g.setClip(i * this.menuImages[2].getWidth() + 5 + leftMargin, 8, 24, 79);
                g.drawImage(this.menuImages[0], i * this.menuImages[2].getWidth() + 5 - i * 24 + leftMargin, 12, 0);
            } else {
                g.setClip(i * this.menuImages[2].getWidth() + leftMargin, 0, this.menuImages[2].getWidth(), this.menuImages[2].getHeight() - 10);
                g.drawImage(this.menuImages[2], i * this.menuImages[2].getWidth() + leftMargin, -10, 0);
                g.setClip(i * this.menuImages[2].getWidth() + 5 + leftMargin, 10, 24, 79);
                g.drawImage(this.menuImages[1], i * this.menuImages[2].getWidth() + 5 - i * 24 + leftMargin, 10, 0);
            }
        }
    }

    /**
     * Paints black, then the help lines as one scrollable column, clipped above the bottom band
     * that holds the return label.
     */
    public void drawKeyHelp(Graphics g) {
        String[] items = new String[] {
            "",
            "按键说明",
            "手机导向键",
            "上  上移",
            "下  下移",
            "左  左移",
            "右  右移",
            "中  确定",
            "",
            "左软键",
            "系统选单",
            "右软键",
            "返回上一步",
            "数字键部分",
            "2 上移",
            "8 下移",
            "4 左移",
            "6 右移",
            "5 确定",
            ""
        };
        int count = items.length;
        int step = 5;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The bound counts 23 px per line: 20 lines give (460 - 320) / 5 = 28 steps. A list short
        // enough to fit gives a negative bound, and then scrollKeyHelp never steps forward.
        this.maxScroll = (count * 23 - 320) / step;
        // Cuts text off at y 297 so scrolled lines never overlap the label drawn below.
        g.setClip(0, 0, 240, 297);
        for(int i=0; i < count; ++i) {
            g.setColor(0xFFFFFF);
            // Each line is centred on x 120 with its bottom at y.
            // Rows are 21 px apart and move up 5 px per scroll step.
            g.drawString(items[i], 120, 25 + i * 21 - scrollOffset * step, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // Full-screen clip again so the label at y 315 is not cut off.
        g.setClip(0, 0, 240, 320);
        // x comes from the string width, so the label ends 5 px before
        // the right edge.
        g.drawString("返回", 240 - UiConstants.defaultFont.stringWidth("返回") - 5, 315, Graphics.LEFT | Graphics.BASELINE);
    }


    /**
     * Runs before drawKeyHelp in renderScreen, so the bound it checks is the maxScroll from the
     * previous draw. The 65 mask steps back and 4098 steps forward, one 5 px step per frame, never
     * below 0.
     */
    public void scrollKeyHelp() {
        // back key or a touch in the bottom-right corner leaves the page
        if(this.isPressed(65536) || GameCanvas2.pointerX > 190 && GameCanvas2.pointerY > 270) {
            // Zeroing the pointer keeps the same touch from being handled again on the next frame.
            GameCanvas2.pointerX = 0;
            GameCanvas2.pointerY = 0;
            this.state = 0;
            // The next scrolling page opens at the top.
            this.scrollOffset = 0;
        } else if(this.isPressed(65)) {
            if(this.scrollOffset > 0) {
                --this.scrollOffset;
            }
        } else if((this.isPressed(4098)) &&
                (this.scrollOffset < this.maxScroll)) {
                ++this.scrollOffset;
            }
        }

    /**
     * Same layout and scroll rules as drawKeyHelp, with its own lines.
     */
    public void drawCredits(Graphics g) {
        String[] lines = {
                "咕噜咕噜",
                "大冒险",
                "v1.0",
                "发行商",
            "某某示例",
            "游戏",
            "工作室",
            "客服电话",
            "000-",
            "00000000",
            "客服邮箱",
            "support",
            "@publisher",
            ".example",
            "更多精彩",
            "请访问",
            "http://www.",
            "publisher",
            ".example"
        };
        int count = lines.length;
        int step = 5;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // 19 lines give (437 - 320) / 5 = 23 after integer division.
        maxScroll = (count * 23 - 320) / step;
        g.setClip(0, 0, 240,297);
        for(int i=0; i < count; ++i) {
            g.setColor(0xFFFFFF);
            g.drawString(lines[i], 120, 25 + i * 21 - scrollOffset * step, Graphics.HCENTER | Graphics.BOTTOM);
        }

        g.setClip(0, 0, 240, 320);
        g.drawString("返回", 240 - UiConstants.defaultFont.stringWidth("返回") - 5, 315, Graphics.LEFT | Graphics.BASELINE);
    }

    /**
     * Same rules as scrollKeyHelp; both move the one shared scrollOffset.
     */
    public void scrollCredits() {
        // back key or a touch in the bottom-right corner leaves the page
        if(this.isPressed(65536) || GameCanvas2.pointerX > 190 && GameCanvas2.pointerY > 270) {
            GameCanvas2.pointerX = 0;
            GameCanvas2.pointerY = 0;
            this.state = 0;
            this.scrollOffset = 0;
        } else if(this.isPressed(65)) {
            if(this.scrollOffset > 0) {
                --this.scrollOffset;
            }
        } else if((this.isPressed(4098)) &&
                (this.scrollOffset < this.maxScroll)) {
                ++this.scrollOffset;
            }
        }

    /**
     * Shows the two choices on black. The selected one is red (0xFF0000) and the other white, on
     * rows 140 and 160.
     */
    public void drawTitleMenu(Graphics ctx) {
        ctx.setColor(0);
        ctx.fillRect(0, 0, 240, 320);
        if(this.newGameSelected) {
            ctx.setColor(16711680);
        } else {
            ctx.setColor(0xFFFFFF);
        }

        ctx.drawString("新的游戏",
                120 - UiConstants.defaultFont.stringWidth("新的游戏") / 2,
                140,
                0);
        if(this.newGameSelected) {
            ctx.setColor(0xFFFFFF);
        } else {
            ctx.setColor(16711680);
        }

        ctx.drawString("继续游戏", 120 - UiConstants.defaultFont.stringWidth("新的游戏") / 2, 160, 0);
    }

    /**
     * Each field loads only while it is null, so repeated calls take no extra cache references.
     * loadStage reaches 100 only if the whole block finishes.
     */
    public void loadAssets() {
        try {
            if(this.coverImages == null) {
                this.coverImages = new Image[3];
                int i = 0;
                while(i < 3) {
                    // Passing the null slot makes cachedImage either load /cover_0.png to
                    // /cover_2.png or share an already cached copy, taking one reference each
                    // time.
                    this.coverImages[i] = ResourceCache.cachedImage(this.coverImages[i],  "/cover_" + i + ".png");
                    ++i;
                }
            }

            if(this.pushAnyKeyImage == null) {
                this.pushAnyKeyImage = ResourceCache.cachedImage(this.pushAnyKeyImage,  "/title_pushanykey.png");
            }

            if(this.menuImages == null) {
                this.menuImages = new Image[3];
                int i;
                for(i = 0; i < this.menuImages.length; ++i) {
                    this.menuImages[i] = ResourceCache.cachedImage(this.menuImages[i],  "/menu" + i + ".png");
                }
            }

            this.loadStage = 100;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives back the one reference per slot that loadAssets took, then nulls every field so a
     * later loadAssets loads them again.
     */
    public void unloadAssets() {
        ResourceCache.release(this.coverImages);
        ResourceCache.release(this.menuImages);
        if(this.coverImages != null) {
            for(int i=0; i < this.coverImages.length; ++i) {
                ResourceCache.release(this.coverImages[i]);
                this.coverImages[i] = null;
            }

            this.coverImages = null;
        }

        if(this.pushAnyKeyImage != null) {
            ResourceCache.release(this.pushAnyKeyImage);
            this.pushAnyKeyImage = null;
        }

        if(this.menuImages != null) {
            int i = 0;
            while(i < this.menuImages.length) {
                ResourceCache.release(this.menuImages[i]);
                this.menuImages[i] = null;
                ++i;
            }

            this.menuImages = null;
        }
    }

    /**
     * State changes made here take effect on the next call. The rest of the current frame still
     * runs the branch it entered.
     */
    protected void renderScreen(Graphics g) {
        switch(this.state) {
            case 0: {
                this.drawMenu(g);
                // The 4 mask moves to the previous tab and 8 to the next, wrapping between 0 and
                // 4.
                if(this.isPressed(4)) {
                    if(this.menuSelection == 0) {
                        this.menuSelection = 4;
                    } else {
                        --this.menuSelection;
                    }
                } else if(this.isPressed(8)) {
                    if(this.menuSelection == 4) {
                        this.menuSelection = 0;
                    } else {
                        ++this.menuSelection;
                    }
                } else if(this.isPressed(1048576)) {
                    // Tabs map in order to states 1, 2, 3, 5 and 6; no tab leads to state 4.
                    switch(this.menuSelection) {
                        case 0: {
                            this.state = 1;
                            break;
                        }
                        case 1: {
                            this.state = 2;
                            break;
                        }
                        case 2: {
                            this.state = 3;
                            break;
                        }
                        case 3: {
                            this.state = 5;
                            break;
                        }
                        case 4: {
                            this.state = 6;
                            break;
                        }
                    }
                }

                break;
            }
            case 1: {
                this.drawTitleMenu(g);
                // Either of the masks 1 and 2 flips the choice, since there are only two.
                if(this.isPressed(1) || this.isPressed(2)) {
                    this.newGameSelected = !this.newGameSelected;
                }
                // The loading text is drawn into this frame before the new canvas takes over. The
                // static totals are reset for both new and continued games; only level
                // differs.
                if(this.isPressed(5243392)) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0xFFFFFF);
                    g.drawString("载入中。。。", (240 - UiConstants.defaultFont.stringWidth("载入中。。。")) / 2, 150, 0);
                    GameMain game = new GameMain();
                    // challengeMode and the score totals are statics on GameMain, so they are set
                    // on the class, while level is set on the new instance.
                    GameMain.challengeMode = 0;
                    this.switchScreen(game, false);
                    GameMain.totalScore = 0;
                    GameMain.bestStageC = 0;
                    GameMain.bestStageA = 0;
                    GameMain.bestStageB = 0;
                    if(this.newGameSelected) {
                        game.level = 0;
                    } else {
                        game.loadProgress();
                        // A saved level of 7 is continued as 6.
                        if(game.level == 7) {
                            game.level = 6;
                        }
                    }
                }

                break;
            }
            case 2: {
                // Scrolling runs before drawing, so a step shows in the same frame.
                this.scrollCredits();
                this.drawCredits(g);
                if((this.isPressed(65536)) ||
                        (GameCanvas2.pointerX > 190) &&
                        (GameCanvas2.pointerY > 270)) {
                    GameCanvas2.pointerX = 0;
                    GameCanvas2.pointerY = 0;
                    this.state = 0;
                }
                break;
            }
            case 3: {
                this.scrollKeyHelp();
                this.drawKeyHelp(g);
                if((this.isPressed(65536)) ||
                        (GameCanvas2.pointerX > 190) &&
                        (GameCanvas2.pointerY > 270)) {
                    GameCanvas2.pointerX = 0;
                    GameCanvas2.pointerY = 0;
                    this.state = 0;
                }
                break;
            }
            case 5: {
                // These fields are nulled and reloaded on every frame of this page. They take no
                // ResourceCache references, and unloadAssets leaves them alone.
                this.backgroundImage = null;
                this.cornerImageRight = null;
                this.cornerImageLeft = null;

                try {
                    this.backgroundImage = Image.createImage("/16.png");
                    this.cornerImageRight = Image.createImage("/12.png");
                    this.cornerImageLeft = Image.createImage("/13.png");
                }
                catch(IOException e) {
                    System.out.println("error picture");
                    e.printStackTrace();
                }

                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                // The background is centred on (120, 160); the corner images sit flush with the
                // bottom-left and bottom-right screen corners.
                g.drawImage(this.backgroundImage, 120 - this.backgroundImage.getWidth() / 2, 160 - this.backgroundImage.getHeight() / 2, 0);
                g.drawImage(this.cornerImageLeft, 0, 320 - this.cornerImageLeft.getHeight(), 0);
                g.drawImage(this.cornerImageRight, 240 - this.cornerImageRight.getWidth(), 320 - this.cornerImageRight.getHeight(), 0);

                // right soft key / bottom-right touch goes back, left soft key / bottom-left touch opens the page
                if(this.isPressed(65536) || GameCanvas2.pointerX > 190 && GameCanvas2.pointerY > 270) {
                    GameCanvas2.pointerX = 0;
                    GameCanvas2.pointerY = 0;
                    this.state = 0;
                } else if(this.isPressed(131072) || GameCanvas2.pointerX < 50 && GameCanvas2.pointerY > 270) {
                    try {
                        // Any exception from the request is ignored, and finally stops
                        // GameCanvas2.instance whether or not the request succeeded.
                        Midlet.instance.platformRequest("http://wap.shouji.com.cn/?from=game\n");
                    }
                    catch(Exception e) {
                    }
                    finally {
                        GameCanvas2.instance.stop();
                    }
                }

                break;
            }

            case 6:
                // This page has no background; only the two corner images are reloaded each frame.
                this.backgroundImage = null;
                this.cornerImageRight = null;
                this.cornerImageLeft = null;

                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);

                g.setColor(255, 255, 255);
                // The question is centred on (120, 160) using the current font's width and height.
                g.drawString("是否退出？", 120 - g.getFont().stringWidth("是否退出？") / 2, 160 - g.getFont().getHeight() / 2, 0);
                try {
                    this.cornerImageLeft = Image.createImage("/12.png");
                    this.cornerImageRight = Image.createImage("/13.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                g.drawImage(this.cornerImageLeft, 0, 320 - this.cornerImageLeft.getHeight(), 0);
                g.drawImage(this.cornerImageRight, 240 - this.cornerImageRight.getWidth(), 320 - this.cornerImageRight.getHeight(), 0);
                // left soft key / bottom-left touch returns to the menu, right soft key / bottom-right touch confirms
                if(this.isPressed(131072) || GameCanvas2.pointerX < 50 && GameCanvas2.pointerY > 270) {
                    this.backgroundImage = null;
                    this.cornerImageRight = null;
                    GameCanvas2.pointerX = 0;
                    GameCanvas2.pointerY = 0;
                    this.state = 0;
                } else if(this.isPressed(65536) || GameCanvas2.pointerX > 190 && GameCanvas2.pointerY > 270) {
                    GameCanvas2.pointerX = 0;
                    GameCanvas2.pointerY = 0;
                    // Confirming does not stop at once: state 4444 shows one more page, and both
                    // of its choices stop the canvas.
                    this.state = 4444;
                }
                break;

            // Needs coverImages and pushAnyKeyImage from loadAssets before this state is first
            // drawn.
            case 10: {
                // Toggling on each frame alternates coverImages[1] and [2] under the fixed
                // coverImages[0] layer.
                this.flashToggle = !this.flashToggle;
                if(this.flashToggle) {
                    g.drawImage(this.coverImages[1], 0, 0, 0);
                } else {
                    g.drawImage(this.coverImages[2], 0, 0, 0);
                }

                g.drawImage(this.coverImages[0], 0, 0, 0);
                // Shift binds looser than subtraction, so each coordinate is (screen size - image
                // size) / 2; a 100 px wide image lands at x 70.
                g.drawImage(this.pushAnyKeyImage, 240 - this.pushAnyKeyImage.getWidth() >> 1, 320 - this.pushAnyKeyImage.getHeight() >> 1, 0);
                // -1 sets every bit of the mask passed to isPressed.
                if(this.isPressed(-1)) {
                    this.state = 0;
                }

                break;
            }
            case 4444:
                // Same centred layout as state 5, reloaded on every frame the same way.
                this.backgroundImage = null;
                this.cornerImageRight = null;
                this.cornerImageLeft = null;

                try {
                    this.backgroundImage = Image.createImage("/16.png");
                    this.cornerImageRight = Image.createImage("/14.png");
                    this.cornerImageLeft = Image.createImage("/15.png");
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.backgroundImage, 120 - this.backgroundImage.getWidth() / 2, 160 - this.backgroundImage.getHeight() / 2, 0);
                g.drawImage(this.cornerImageLeft, 0, 320 - this.cornerImageLeft.getHeight(), 0);
                g.drawImage(this.cornerImageRight, 240 - this.cornerImageRight.getWidth(), 320 - this.cornerImageRight.getHeight(), 0);

                if(this.isPressed(65536) || GameCanvas2.pointerX > 190 && GameCanvas2.pointerY > 270) {
                    // The 65536 mask or a bottom-right touch stops the canvas directly; the other
                    // choice stops it after the platform request.
                    GameCanvas2.instance.stop();
                } else if(this.isPressed(131072) || GameCanvas2.pointerX < 50 && GameCanvas2.pointerY > 270) {
                    try {
                        Midlet.instance.platformRequest("http://wap.shouji.com.cn/?from=game\n");
                    }
                    catch(Exception e) {
                    }
                    finally {
                        GameCanvas2.instance.stop();
                    }
                }

                break;
        }
    }

    /**
     * Does nothing; images from loadAssets are given back only through unloadAssets.
     */
    public void dispose() {
    }
}
