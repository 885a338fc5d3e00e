/*
 * A full-screen game canvas that runs its own thread, repainting about every 80 ms until stop is
 * called, after which it destroys the MIDlet. Each paint samples the key bitmasks, swaps in any
 * pending screen, draws the current screen, then draws the letterbox bars, the message popup or
 * the key-sequence prompt. Script calls from an Interpreter arrive through dispatchApi, which
 * moves entities, reads and writes their stats, pans the camera, opens popups or starts a timed
 * key challenge. Key events collect into static bitmasks that updateKeys turns into per-frame
 * edges for consumeKeyPress and isKeyHeld.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.raldedex.Midlet;

public class GameCanvas2 extends Canvas
        implements Runnable, UiConstants {
    /**
     * Set by showMessage from the chosen placement; when focusMode is 0, drawMessage uses it to
     * pick where and how the pointer image is drawn.
     */
    int actionIndex;
    /**
     * While set, drawMessage blanks the screen with a prompt instead of the popup, and clears this
     * once any key edge is consumed.
     */
    public static boolean waitingAnyKey;
    /**
     * Shared with setScreen and paint: setScreen only fills pendingScreen, and paint makes it
     * current at the start of the next frame.
     */
    static BaseScreen currentScreen = null;
    static BaseScreen previousScreen = null;
    static BaseScreen pendingScreen = null;
    public static boolean hidden;
    private boolean stopped;
    private RichTextView messageBox;
    public static GameCanvas2 instance;
    public static boolean showingMessage;
    /**
     * Frames left in the key challenge, decremented once per paint; countdownStart is the value it
     * restarts from on timeout.
     */
    public int countdown;
    public int countdownStart;
    /**
     * Masks the challenge expects, in order, in the same bit layout as keyCodeToMask;
     * sequenceIndex is the next one awaited.
     */
    public int[] keySequence;
    public int sequenceIndex;
    public boolean sequenceActive;
    /**
     * When true, paint draws black 40-px bars across the top and bottom of the 240x320 area.
     */
    boolean overlayVisible;
    final int waitLimit = 100;
    /**
     * Run by runCallback once a key challenge is completed.
     */
    public Interpreter callback;

    /**
     * focusX and focusY are the popup anchor in map pixels; cameraX and cameraY are subtracted
     * when drawing. focusMode 0 lets showMessage search for a placement, 1 keeps the anchor fixed.
     */
    int focusX, focusY, focusMode;
    /**
     * Bits of keys pressed since the last frame; updateKeys moves them to keysPrevious and clears
     * this.
     */
    private static int keysCurrent;
    /**
     * Bits of keys held down: set on press and repeat, cleared on release.
     */
    private static int keysRepeat;
    /**
     * Bits pressed in the latest sample but not the one before; consumeKeyPress clears each bit it
     * reports.
     */
    private static int keysEdge;
    private static int keysPrevious;
    /**
     * lastKey is the mask of the most recent press; repeatCount counts back-to-back presses of
     * that same key.
     */
    private static int lastKey;
    private static int repeatCount;
    /**
     * Set on every press; isKeyHeld uses it with keysTappedPending to report a fresh press once,
     * skip one call, then report steadily.
     */
    private static int keysTapped;

    private static int keysTappedPending;

    private static int keysTappedSelect;

    private static int keysTappedAlt;
    /**
     * Position of the last pointer press; release resets both to 0.
     */
    public static int pointerX;
    public static int pointerY;

    /**
     * The thread starts at once, so painting can begin before the constructor's caller continues.
     */
    public GameCanvas2(BaseScreen screen) {
        setFullScreenMode(true);
        instance = this;
        currentScreen = screen;
        new Thread(this).start();
    }

    /**
     * Each frame, a matching key edge advances the sequence while time remains. Example: countdown
     * 30 and two keys, both pressed in frames 1 and 2: countdown is set to 0, frame 3 takes it to
     * -1 with the index at the end, so the screen is reactivated and the callback runs.
     */
    private void drawKeyPrompt(Graphics graphics) {
        countdown--;
        if (countdown >= 0) {
            if (consumeKeyPress(keySequence[sequenceIndex])) {
                sequenceIndex++;
                // Ending the window at 0 makes the next frame's decrement go negative and take the
                // completion branch.
                if (sequenceIndex == keySequence.length)
                    countdown = 0;
            }
        } else if (sequenceIndex == keySequence.length) {
            sequenceActive = false;
            currentScreen.active = true;
            instance.runCallback();
        } else {
            // Timing out with keys still missing restarts the whole sequence with the full time,
            // so the challenge repeats until completed.
            countdown = countdownStart;
            sequenceIndex = 0;
        }
        graphics.setColor(16711680);
        // Centres the prompt in 240x320 using the current font; >> 1 halves the leftover space.
        graphics.drawString("\u9700\u8981\u8fde\u7eed\u6309\u952e", (240 - graphics.getFont()
                .stringWidth("\u9700\u8981\u8fde\u7eed\u6309\u952e")) >> 1, (320 - graphics.getFont().getHeight()) >> 1, 0);
    }

    public void hideNotify() {
        // Guarded so onHide runs once per hide, even if the platform reports hiding twice.
        if (!hidden) {
            if (currentScreen != null)
                currentScreen.onHide();
            hidden = true;
        }
    }

    /**
     * Clearing all key state means keys pressed or held while hidden do not show up as presses
     * afterwards.
     */
    public void showNotify() {
        if (hidden) {
            resetInput();
            hidden = false;
        }
    }

    /**
     * Cases that return directly yield true; those that break yield false. Unknown ids throw.
     * Every throwable, including a ClassCastException from a currentScreen that is not a
     * GameMain, leaves unwrapped through rethrow.
     */
    public boolean dispatchApi(int apiId, Object[] args, int argCount, int argStart, Interpreter task) {
        try {
            switch (apiId) {

                // showMessage sets currentScreen.active to true, so the deactivation must come
                // after it. Arguments are the message text and then the entity id.
                case 100:
                    focusMode = 0;
                    Object message = args[argStart];
                    Integer spriteId = (Integer) args[argStart + 1];
                    GameMain game = (GameMain) currentScreen;
                    int index = game.map.indexOfEntity(spriteId.intValue());
                    focusX = game.map.entities[index].posX;
                    focusY = game.map.entities[index].posY;
                    instance.showMessage((String) message);
                    currentScreen.active = false;
                    return true;

                // Hands the two Vectors to the first entity whose value matches; a non-GameMain
                // screen or no match does nothing, but the call still returns true.
                case 101:
                    if (currentScreen instanceof GameMain) {
                        game = (GameMain) currentScreen;
                        spriteId = (Integer) args[argStart];

                        for (index = 0; index < game.map.entities.length; index++)
                            if (game.map.entities[index].value == spriteId.intValue()) {
                                game.map.entities[index].setPath(
                                        (Vector) args[argStart + 1], (Vector) args[argStart + 2]);
                                break;
                            }
                    }
                    return true;

                // Searches a path from the entity's tile to the target tile. Tiles are 16 px and
                // findPath takes the row before the column: posX 40 and posY 72 give row 4, column
                // 2. The loop does not stop at the first match, so every matching entity gets a
                // path.
                case 102:
                    if (currentScreen instanceof GameMain) {
                        game = (GameMain) currentScreen;

                        GameMain.pathFinder.init();
                        spriteId = (Integer) args[argStart];
                        Integer targetCol = (Integer) args[argStart + 1];
                        Integer targetRow = (Integer) args[argStart + 2];
                        if (GameMain.pathFinder.path != null) {
                            GameMain.pathFinder.path.removeAllElements();
                        }
                        for (index = 0; index < game.map.entities.length; index++)
                            if (game.map.entities[index].value == spriteId.intValue()) {
                                GameMain.pathFinder.init();

                                GameMain.pathFinder.mover = game.map.entities[index];

                                int bounds[] = game.map.entities[index].animation.getRect(0, 0);
                                GameMain.pathFinder.findPath(
                                        (short) (game.map.entities[index].posY / 16),
                                        (short) (game.map.entities[index].posX / 16),
                                        (short) targetRow.intValue(),
                                        (short) targetCol.intValue(),
                                        bounds, game.map.entities[index], false);

                                game.map.entities[index].setWaypoints(GameMain.pathFinder.path);

                            }

                    }
                    break;

                // Places the entity at the centre of a tile and sets its target to the same point:
                // tile (2, 3) gives pixel (40, 56).
                case 103:
                    game = (GameMain) currentScreen;
                    spriteId = (Integer) args[argStart];
                    Integer tileX = (Integer) args[argStart + 1];
                    Integer tileY = (Integer) args[argStart + 2];

                    index = game.map.indexOfEntity(spriteId.intValue());
                    game.map.entities[index].targetX =
                            game.map.entities[index].posX = tileX.intValue() * 16 + 8;
                    game.map.entities[index].targetY =
                            game.map.entities[index].posY = tileY.intValue() * 16 + 8;
                    break;
                case 104:
                    break;

                // Starts a key challenge: the first argument is the time in frames and the second
                // a string of letters. Each of u, d, l, r and f, in either case, becomes one mask,
                // so "UDF" gives {1, 2, 0x100000}.
                case 105:
                    currentScreen.active = false;
                    sequenceActive = true;
                    countdownStart = countdown = ((Integer) args[argStart]).intValue();

                    String keys = (String) args[argStart + 1];
                    keySequence = new int[keys.length()];
                    sequenceIndex = 0;
                    for (int i = 0; i < keys.length(); i++) {
                        switch (keys.charAt(i)) {
                            case 'f':
                            case 'F':
                                keySequence[i] = 0x100000;
                                break;

                            case 'u':
                            case 'U':
                                keySequence[i] = 1;
                                break;

                            case 'd':
                            case 'D':
                                keySequence[i] = 2;
                                break;

                            case 'l':
                            case 'L':
                                keySequence[i] = 4;
                                break;

                            case 'r':
                            case 'R':
                                keySequence[i] = 8;
                                break;
                        }
                    }
                    return true;

                case 106:
                    break;
                case 107:
                    break;
                case 108:
                    break;

                // The bars stay on until call 111 clears them.
                case 109:
                    overlayVisible = true;
                    break;

                // Pans the camera so the tile sits at the screen centre, clamped to the map.
                // Example on a 480x640 map with tile (3, 20): x is 48 - 120 = -72, clamped to 0; y
                // is 320 - 160 = 160, inside the limit of 320. If the map is smaller than the
                // screen, max makes the result 0.
                case 110:
                    if (currentScreen instanceof GameMain) {
                        game = (GameMain) currentScreen;

                        int pixelX = ((Integer) args[argStart]).intValue() * 16;
                        int pixelY = ((Integer) args[argStart + 1]).intValue() * 16;

                        game.targetX = Math.min(game.map.widthPx - 240, pixelX - 120);
                        game.targetX = Math.max(0, game.targetX);
                        game.targetY = Math.min(game.map.heightPx - 320, pixelY - 160);
                        game.targetY = Math.max(0, game.targetY);
                        game.moveStep = 1;

                        currentScreen.active = false;
                    }
                    return true;

                case 111:
                    if (currentScreen instanceof GameMain) {
                        game = (GameMain) currentScreen;
                        overlayVisible = false;
                        game.centerCamera();
                    }
                    return true;

                // Arguments are the entity id, the field number and the new value.
                case 112:
                    game = (GameMain) currentScreen;
                    Integer entity = (Integer) args[argStart];
                    Integer field = (Integer) args[argStart + 1];
                    Integer valueObj = (Integer) args[argStart + 2];

                    index = game.map.indexOfEntity(entity.intValue());
                    int value = valueObj.intValue();
                    // Fields 0 to 6 select hitPoints, speed, attack, defense, radius, lives and energy;
                    // any other field changes nothing.
                    switch (field.intValue()) {
                        case 0:
                            game.map.entities[index].hitPoints = value;
                            break;

                        case 1:
                            game.map.entities[index].speed = value;
                            break;

                        case 2:
                            game.map.entities[index].attack = value;
                            break;

                        case 3:
                            game.map.entities[index].defense = value;
                            break;

                        case 4:
                            game.map.entities[index].radius = value;
                            break;

                        case 5:
                            game.map.entities[index].lives = value;
                            break;

                        case 6:
                            game.map.entities[index].energy = value;
                            break;
                    }
                    break;

                // Writes the chosen stat to task.result; an unknown field leaves task.result as it
                // was.
                case 113:
                    game = (GameMain) currentScreen;
                    entity = (Integer) args[argStart];
                    field = (Integer) args[argStart + 1];

                    index = game.map.indexOfEntity(entity.intValue());
                    switch (field.intValue()) {
                        case 0:
                            task.result = new Integer(game.map.entities[index].hitPoints);
                            break;

                        case 1:
                            task.result = new Integer(game.map.entities[index].speed);
                            break;

                        case 2:
                            task.result = new Integer(game.map.entities[index].attack);
                            break;

                        case 3:
                            task.result = new Integer(game.map.entities[index].defense);
                            break;

                        case 4:
                            task.result = new Integer(game.map.entities[index].radius);
                            break;

                        case 5:
                            task.result = new Integer(game.map.entities[index].lives);
                            break;

                        case 6:
                            task.result = new Integer(game.map.entities[index].energy);
                            break;
                    }
                    break;

                // Sets the mode with a delay of 20, then handles the entity's kind.
                case 114:
                    game = (GameMain) currentScreen;
                    spriteId = (Integer) args[argStart];
                    Integer newState = (Integer) args[argStart + 1];

                    index = game.map.indexOfEntity(spriteId.intValue());
                    game.map.entities[index].mode = newState.intValue();
                    game.map.entities[index].delay = 20;
                    // The listed kinds reset at once with delay -1. All other kinds keep the
                    // requested state in nextMode and enter mode 12 with waitForEffect set.
                    switch (game.map.entities[index].kind) {
                        case 40:
                        case 39:
                        case 38:
                        case 37:
                        case 33:
                        case 26:
                            game.map.entities[index].setAnimState();
                            game.map.entities[index].delay = -1;
                            break;
                        default:
                            game.map.entities[index].nextMode = game.map.entities[index].mode;
                            game.map.entities[index].waitForEffect = true;
                            game.map.entities[index].mode = 12;
                            return true;
                    }
                    break;

                case 115:
                    game = (GameMain) currentScreen;
                    spriteId = (Integer) args[argStart];

                    index = game.map.indexOfEntity(spriteId.intValue());
                    task.result = new Integer(game.map.entities[index].mode);
                    break;

                // A fixed-position popup at map pixel (48, 47); focusMode 1 skips the placement
                // search and makes drawMessage draw two pointers.
                case 116:
                    focusMode = 1;
                    focusX = 48;
                    focusY = 47;
                    instance.showMessage("\u6b64\u5904\u8868\u793a\u6e38\u620f\u65f6\u95f4\u548c\u6240\u83b7\u5f97\u7684\u5494\u5494\u6570");
                    currentScreen.active = false;
                    return true;

                default:
                    throw new Exception("unknown api: " + apiId + "(" + argCount + ")");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
        // Only cases that end with break reach here, so they report false.
        return false;
    }

    /**
     * Keys are sampled before any drawing, so consumeKeyPress calls made during this frame see
     * this frame's edges. A screen swap happens only at frame start, never during a draw.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(defaultFont);
        updateKeys();

        if (pendingScreen != null) {
            currentScreen.releaseResources();
            currentScreen = pendingScreen;
            pendingScreen = null;
        }
        try {
            currentScreen.drawFrame(currentScreen.active, graphics);

            if (overlayVisible) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 40);
                graphics.fillRect(0, 280, 240, 40);
            }
            // A message takes precedence: while it shows, the key prompt is not drawn and its
            // countdown does not advance.
            if (showingMessage) {
                drawMessage(graphics);
            } else if (sequenceActive) {
                drawKeyPrompt(graphics);
            }
        } catch (Exception ex) {
            // Exceptions are logged and the frame is dropped; the paint thread keeps running.
            Log.log("debug", "org.raldedex.MainCanvas", 425, ex);
        }
    }

    private void drawMessage(Graphics graphics) {
        if (waitingAnyKey) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", (240 - UiConstants.defaultFont.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed")) / 2, 150, 0);
            // The mask -1 has every bit set, so any key edge matches, including unmapped keys with
            // the sign bit.
            if (consumeKeyPress(-1))
                waitingAnyKey = false;
            return;
        }
        // The frame is a 7-px left cap, a body of 110 px copied from source x 10 in slices of at
        // most 54 px, and the cap mirrored on the right. The slices are 54, 54 and 2, so the frame
        // is 124 px wide, starting 5 px up and left of the focus.
        int sliceWidth = 54;

        int sourceX = 10;
        int remainingWidth = 110;

        int drawX = focusX - 5 - GameMain.cameraX;
        int drawY = focusY - 5 - GameMain.cameraY;

        ResourceCache.drawSpriteRegion(graphics, GameMain.blockImages[1],
                0, 0, 7, GameMain.blockImages[1].getHeight(), drawX, drawY);
        drawX += 7;
        for (; remainingWidth > 0; remainingWidth -= sliceWidth) {
            if (remainingWidth > sliceWidth) {
                ResourceCache.drawSpriteRegion(graphics, GameMain.blockImages[1],
                        sourceX, 0, sliceWidth, GameMain.blockImages[1].getHeight(), drawX, drawY);
                drawX += sliceWidth;
                continue;
            }
            ResourceCache.drawSpriteRegion(graphics, GameMain.blockImages[1],
                    sourceX, 0, remainingWidth, GameMain.blockImages[1].getHeight(), drawX, drawY);
            drawX += remainingWidth;
        }
        // The right cap reuses the left cap's 7-px slice, drawn mirrored.
        ResourceCache.drawRegion(graphics, GameMain.blockImages[1],
                0, 0, 7, GameMain.blockImages[1].getHeight(), Sprite.TRANS_MIRROR, drawX, drawY, 0);

        // Cases 0 and 2 put the pointer below the frame, 1 and 3 above it; 0 and 1 put it 100 px
        // right of the focus, 2 and 3 at the focus. An actionIndex outside 0 to 3 draws no
        // pointer.
        if (focusMode == 0) {
            switch (actionIndex) {
                case 0:
                    drawX = focusX + 100 - GameMain.cameraX;
                    drawY = focusY + GameMain.blockImages[1].getHeight() - GameMain.cameraY - 5;
                    ResourceCache.drawRegion(graphics, GameMain.blockImages[0],
                            0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 0);
                    break;

                case 1:
                    drawX = focusX + 100 - GameMain.cameraX;
                    drawY = focusY - 5 - GameMain.blockImages[0].getHeight() - GameMain.cameraY;
                    ResourceCache.drawRegion(graphics, GameMain.blockImages[0],
                            0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_NONE, drawX, drawY, 0);
                    break;

                case 2:
                    drawX = focusX - GameMain.cameraX;
                    drawY = focusY + GameMain.blockImages[1].getHeight() - GameMain.cameraY - 5;
                    ResourceCache.drawRegion(graphics, GameMain.blockImages[0],
                            0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT90, drawX, drawY, 0);
                    break;

                case 3:
                    drawX = focusX - GameMain.cameraX;
                    drawY = focusY - GameMain.cameraY - 5 - GameMain.blockImages[0].getHeight();
                    ResourceCache.drawRegion(graphics, GameMain.blockImages[0],
                            0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_ROT90, drawX, drawY, 0);
                    break;
            }
        } else {
            drawX = focusX - GameMain.cameraX;
            drawY = focusY - GameMain.cameraY - 5 - GameMain.blockImages[0].getHeight();
            int tailX = focusX + 100 - GameMain.cameraX;
            int tailY = focusY - 5 - GameMain.blockImages[0].getHeight() - GameMain.cameraY;
            ResourceCache.drawRegion(graphics, GameMain.blockImages[0],
                    0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_ROT90, drawX, drawY, 0);
            ResourceCache.drawRegion(graphics, GameMain.blockImages[0],
                    0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_NONE, tailX, tailY, 0);
        }

        messageBox.paint(focusX - GameMain.cameraX, focusY - GameMain.cameraY, graphics);
    }

    /**
     * Exceptions are printed and swallowed, so a failing callback does not interrupt the frame
     * that finished the key challenge.
     */
    public void runCallback() {
        try {
            if (callback != null && !callback.halted)
                callback.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void markDirty() {
        if (currentScreen != null)
            currentScreen.active = true;
    }

    public void showMessage(String text) {

        // Tries four anchors in order: at the focus, 100 px left, one frame height up, then both.
        // The first where a 110-px-wide popup fits inside the 240x320 screen wins and sets
        // actionIndex. If none fits, the focus and actionIndex stay unchanged. Example: focus at
        // screen x 180 fails the first test (290 >= 240), but 100 px left gives 80 + 110 = 190,
        // which passes if y fits.
        if (focusMode == 0) {
            int candidates[][] = {
                    {
                            focusX, focusY, 3
                    },
                    {
                            focusX - 100, focusY, 1
                    },
                    {
                            focusX, focusY - GameMain.blockImages[1].getHeight(), 2
                    },
                    {
                            focusX - 100, focusY - GameMain.blockImages[1].getHeight(), 0
                    }
            };
            int popupHeight = GameMain.blockImages[1].getHeight() + GameMain.blockImages[0].getHeight();
            int popupWidth = 110;
            for (int i = 0; i < candidates.length; i++) {
                candidates[i][0] -= GameMain.cameraX;
                candidates[i][1] -= GameMain.cameraY;
                if (candidates[i][0] >= 0 && candidates[i][1] >= 0 && candidates[i][0] + popupWidth < 240 && candidates[i][1] + popupHeight < 320) {
                    focusX = candidates[i][0] + GameMain.cameraX;
                    focusY = candidates[i][1] + GameMain.cameraY;
                    actionIndex = candidates[i][2];
                    break;
                }
            }
        }
        messageBox = null;
        messageBox = new RichTextView(text, 100, 0);

        // The text viewport is three padded lines tall.
        messageBox.setViewport(lineHeightPadded * 3, true, 16777215);

        showingMessage = true;
        if (currentScreen != null)
            currentScreen.active = true;
    }

    public void setCallback(Interpreter callback) {
        this.callback = callback;
    }

    /**
     * The swap is deferred to the next paint; previousScreen keeps the current screen only when
     * keepPrevious is true.
     */
    public static void setScreen(BaseScreen screen, boolean keepPrevious) {
        pendingScreen = screen;
        previousScreen = keepPrevious ? currentScreen : null;
    }

    /**
     * Each frame repaints and waits for the paint to finish, then busy-yields until 80 ms after
     * the frame began, so painting time counts toward the interval.
     */
    public void run() {
        long deadline = 0L;
        do {
            if (stopped)
                break;
            long now = System.currentTimeMillis();

            repaint();
            serviceRepaints();

            deadline = now + 80L;

            while (deadline >= System.currentTimeMillis())
                Thread.yield();
        } while (true);
        try {
            Midlet.instance.destroyApp(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes effect at the next loop check, after which run destroys the MIDlet.
     */
    public void stop() {
        stopped = true;
    }

    private void resetInput() {
        keysEdge = 0;
        keysRepeat = 0;
        keysCurrent = 0;
        lastKey = 0;
        keysPrevious = 0;
        keysTappedAlt = 0;
        keysTappedSelect = 0;
        keysTappedPending = 0;
        keysTapped = 0;
        repeatCount = 0;
    }

    /**
     * Because keysCurrent holds only presses made since the last sample, a key pressed in two
     * frames in a row gives an edge only the first time. repeatCount resets once lastKey is absent
     * from both samples.
     */
    private static void updateKeys() {
        keysEdge = ~keysPrevious & keysCurrent;

        if ((keysCurrent & lastKey) == 0 && (keysPrevious & lastKey) == 0)
            repeatCount = 0;

        keysPrevious = keysCurrent;
        keysCurrent = 0;
    }

    protected void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        pointerX = 0;
        pointerY = 0;
    }

    /**
     * A press of a new key resets repeatCount to 0; a second press of the same key makes it 1.
     */
    public void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);

        keysCurrent |= mask;
        keysRepeat |= mask;
        keysTapped |= mask;
        keysTappedPending |= mask;
        keysTappedSelect |= mask;
        keysTappedAlt |= mask;
        repeatCount++;

        if (lastKey != mask)
            repeatCount = 0;
        lastKey = mask;
    }

    public void keyRepeated(int keyCode) {
        keysRepeat |= keyCodeToMask(keyCode);
    }

    public void keyReleased(int keyCode) {
        keysRepeat &= ~keyCodeToMask(keyCode);
    }

    /**
     * Trace for one press held down: the first call clears Pending and returns true, the second
     * clears Tapped and returns false, and later calls return true while the key stays held.
     */
    public static boolean isKeyHeld(int mask) {
        boolean held = (keysEdge & mask) != 0 || (keysRepeat & mask) != 0;

        if (held && (keysTapped & mask) != 0) {
            if ((keysTappedPending & mask) != 0) {
                keysTappedPending &= ~mask;
            } else {
                keysTapped &= ~mask;
                held = false;
            }
        }
        return held;
    }

    /**
     * Each edge bit is reported once; a mask with several bits consumes all of those that are set.
     */
    public static boolean consumeKeyPress(int mask) {
        if ((keysEdge & mask) != 0) {
            keysEdge &= ~mask;
            return true;
        }
        return false;
    }

    private static final int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            // The digit keys, '*' and '#', each mapped to its own bit.
            case KEY_NUM0:
                return 16;

            case KEY_NUM1:
                return 32;

            case KEY_NUM2:
                return 64;

            case KEY_NUM3:
                return 128;

            case KEY_NUM4:
                return 256;

            case KEY_NUM5:
                return 512;

            case KEY_NUM6:
                return 1024;

            case KEY_NUM7:
                return 2048;

            case KEY_NUM8:
                return 4096;

            case KEY_NUM9:
                return 8192;

            case KEY_STAR:
                return 16384;

            case KEY_POUND:
                return 32768;

            // The negative codes sit outside the Canvas key constants. Codes -1 to -4 give bits 1
            // to 8 and -5 gives 0x100000, the masks that call 105 writes for u, d, l, r and f.
            case -1:
                return 1;

            case -2:
                return 2;

            case -3:
                return 4;

            case -4:
                return 8;

            case -7:
                return 65536;

            case -6:
                return 131072;

            case -5:
                return 1048576;
        }
        // Any unmapped code sets only the sign bit, which a mask of -1 still matches.
        return 0x80000000;
    }

    // Rethrows any throwable without wrapping, so checked exceptions pass through undeclared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
