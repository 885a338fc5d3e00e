/*
 * Full-screen canvas that drives the game. Its own thread calls repaint and serviceRepaints about
 * every 80 ms, and paint then samples keys, swaps in any pending screen, draws the current screen
 * and layers overlays on top: letterbox bars, continue prompts, a speech bubble or the
 * key-sequence hint. Input events only set bitmasks, which updateKeys turns into per-frame press
 * edges that are read through consumeKeyPress and wasKeyPressed. Scripts reach the game through
 * dispatchApi, which edits entities, camera and overlay state on the current GameMain. A completed
 * key sequence resumes the script through runCallback. Key state and the current screen are static
 * and shared.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.raldedex.Midlet;

public class GameCanvas extends Canvas implements Runnable, GameConfig {
	/**
	 * Tail direction 0..3, picked by showMessage from its placement candidates; drawMessage uses
	 * it to choose the tail's corner and rotation.
	 */
	int cursorDir;
	
	static BaseScreen currentScreen = null;
	
	/**
	 * Set by switchScreen to the outgoing screen when saveCurrent is true, otherwise null.
	 */
	static BaseScreen pausedScreen = null;
	/**
	 * Screen to install at the start of the next paint, so a switch never happens in the middle of
	 * a frame.
	 */
	static BaseScreen pendingScreen = null;
	public static boolean paused = false;
	
	static int gameSpeed = 1;
	
	private RichTextView messageBox;
	public static GameCanvas instance;
	
	public boolean showingMessage;

	/**
	 * Frames left in the key-sequence challenge; drawHint decrements it once per frame, and
	 * reaching -1 ends a round.
	 */
	public int countdown;
	public int countdownStart;
	/**
	 * Masks the player must press in order, built by API call 105.
	 */
	public int[] keySequence;
	public int keySequenceIndex;
	public boolean sequenceActive;
	
	boolean letterboxed;
    
	final int limit = 100;
	
	public Interpreter callback;
	
	/**
	 * World pixel position of the message box; drawMessage subtracts the camera offset to place it
	 * on screen.
	 */
	int posX, posY;
	/**
	 * Message layout: 0 anchors a bubble near an entity with one tail, 1 uses a fixed spot with
	 * two tails.
	 */
	int mode;

	public MidiPlayer midiPlayer;

	/**
	 * Masks pressed since the last updateKeys; cleared every frame, so it holds only this frame's
	 * press events.
	 */
	private static int keysDown;
	private static int keysHeld; // current bitmask of held keys
	private static int keysPressedNow; // keys newly pressed since last update
	/**
	 * keysDown as it stood at the previous updateKeys, used to find new press edges.
	 */
	private static int keysPrevious;
	private static int lastKeyMask;
	/**
	 * Counts back-to-back presses of the same mask; reset when a different key is pressed, or when
	 * the last key was down in neither this frame nor the previous one.
	 */
	private static int sameKeyFrames;
	private static int keysTapped;
	private static int keysTapPending;
	private static int keysTyped;
	private static int keysPending;
	public static int pointerX;
	public static int pointerY;
	
	/**
	 * Full-screen mode, instance and currentScreen are set before the thread starts, because run
	 * begins repainting at once and paint reads this static state.
	 */
	public GameCanvas(BaseScreen defaultScreen) {
		
		setFullScreenMode(true);
		
		
		midiPlayer = new MidiPlayer();
		
		instance = this;
		currentScreen = defaultScreen;
		new Thread(this).start();
	}

	/**
	 * Runs one frame of the key-sequence challenge and draws its hint. With countdownStart 3, the
	 * countdown reads 2, 1 and 0 on three frames that accept keys, and on the fourth frame it
	 * reads -1 and the round is judged. Wrong keys are ignored rather than resetting progress.
	 */
	private void drawHint(Graphics g) {
		
    	countdown--;
    	if (countdown >= 0) {
    		if (consumeKeyPress(keySequence[keySequenceIndex])) {
    			keySequenceIndex ++;
    			if (keySequenceIndex == keySequence.length) { // success!
    				// Forcing 0 makes the next frame's decrement reach -1, so completion is
    				// handled one frame later in the else branch.
    				countdown = 0;
    			}
    		}
    	} else {
    		if (keySequenceIndex == keySequence.length) { // whole sequence entered
    			sequenceActive = false;
    			currentScreen.active = true;
    			GameCanvas.instance.runCallback();
    		} else { // retry
    			// Time ran out with keys still missing, so the whole sequence restarts with the
    			// full countdown.
    			countdown = countdownStart;
    			keySequenceIndex = 0;
    		}
    	}
    	
		g.setColor(0xFF0000);		
		// Centred on the 320x240 screen: x = (320 - text width) / 2 and y = (240 - font height) /
		// 2, halved with a shift.
		g.drawString("\u9700\u8981\u8fde\u7eed\u6309\u952e", (320 - g.getFont().stringWidth("\u9700\u8981\u8fde\u7eed\u6309\u952e")) >> 1, (240 - g.getFont().getHeight()) >> 1, 0);
	}

	public void hideNotify(){
		// This guard makes onHide run once per interruption, even if hideNotify is called again
		// before showNotify.
		if(!paused){
			if (currentScreen != null) {
				currentScreen.onHide();
			}
			paused = true;
		}
	}
	
	public void showNotify(){
		if(paused){
			// Clears every key mask, so nothing pressed or held before the interruption carries
			// into the resumed game.
			resetKeys();
			paused = false;
		}
	}
	
	/**
	 * Executes script API call id, reading arguments upward from stack[top] and writing any value
	 * it returns into vm.result. Cases that break end at return false, and the others return true
	 * directly; count appears only in the error for an unknown id.
	 */
	public boolean dispatchApi(int id, Object[] stack, int count, int top, Interpreter vm) {
        switch (id) {
        case 100: {
            	mode = 0;
            	
                Object text = stack[top];
                Integer spriteID = (Integer) stack[top + 1];
                
                GameMain game = (GameMain) currentScreen;
                
                int index = game.map.indexOfEntity(spriteID.intValue());
                
                posX = game.map.entities[index].posX;
                posY = game.map.entities[index].posY;
                    
                instance.showMessage((String)text);
                // showMessage sets currentScreen.active to true, so clearing it has to come after
                // that call.
                currentScreen.active = false;
                
                return true;
        }
        case 101: {        	
        	if(!(currentScreen instanceof GameMain)){
        		return true;
        	}
        	
        	GameMain game = (GameMain) currentScreen;

        	int spriteID = ((Integer) stack[top]).intValue();
        	       	
        	// Matches the entity's value field directly and stops at the first match; if nothing
        	// matches, nothing changes.
        	for (int i = 0; i < game.map.entities.length; i ++) {
        		if (game.map.entities[i].value == spriteID) {
        			game.map.entities[i].setPath((Vector) stack[top + 1], (Vector) stack[top + 2]);
        			break;
        		}
        	}

            return true;
        }
        case 102: {
        	if(!(currentScreen instanceof GameMain)){
        		break;
        	}
        	
        	GameMain game = (GameMain) currentScreen;
        	
        	
        	GameMain.pathFinder.init();
        	
            int spriteID = ((Integer) stack[top]).intValue();
            
            int targetCol = ((Integer) stack[top + 1]).intValue();
            int targetRow = ((Integer) stack[top + 2]).intValue();
            
            if(GameMain.pathFinder.path != null){
            	GameMain.pathFinder.path.removeAllElements();
            }
            
            // There is no break here, so every entity with this value gets its own search, each
            // starting from a re-initialised path finder.
            for (int i = 0; i < game.map.entities.length; i ++) {
            	if (game.map.entities[i].value == spriteID) {
            		GameMain.pathFinder.init();
            		
            		GameMain.pathFinder.mover = game.map.entities[i];
            		
            		int[] bounds = game.map.entities[i].animation.getRect(0, 0);
            		
            		// Pixel position divided by 16 gives the tile. findPath takes the row before
            		// the column, while the script passes the column before the row.
            		GameMain.pathFinder.findPath((short)(game.map.entities[i].posY / 16),
            				(short)(game.map.entities[i].posX / 16), 
            				(short)targetRow, (short)targetCol, 
            				bounds, game.map.entities[i], false);
            		
            		game.map.entities[i].setWaypoints(GameMain.pathFinder.path);
            	}
            }
        	
            break;
        }
        case 103: {
            GameMain game = (GameMain) currentScreen;
            
            int spriteID = ((Integer) stack[top]).intValue();
            int x = ((Integer) stack[top + 1]).intValue();
            int y = ((Integer) stack[top + 2]).intValue();
            
            int index = game.map.indexOfEntity(spriteID);
            // Converts a tile to its pixel centre: tile 3 gives 3*16+8 = 56. Target and position
            // are set to the same value.
            game.map.entities[index].targetX = x * 16 + 8;
            game.map.entities[index].posX = game.map.entities[index].targetX;
            
            game.map.entities[index].targetY = y * 16 + 8;
            game.map.entities[index].posY = game.map.entities[index].targetY;
            break;
        }
        case 104:	      	
        	break;
            
        case 105: // 连续按键
        	currentScreen.active = false;
        	
        	sequenceActive = true;
        	          	
        	// Auto-unboxed count of frames allowed per attempt; countdownStart keeps it for
        	// retries.
        	countdownStart = countdown = (Integer) stack[top];
        	
            String s = (String) stack[top + 1];
            
        	
        	keySequence = new int[s.length()];
        	keySequenceIndex = 0;
        	// Letters map to the same bit values that keyToMask returns for key codes -1 (u), -2
        	// (d), -3 (l), -4 (r) and -5 (f), so consumeKeyPress can compare them directly. Any
        	// other character leaves 0 in its slot.
        	for (int i=0; i<s.length(); i++) {
        		char c = s.charAt(i);
        		switch (c) {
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
        		case 'f':
        		case 'F':
        			keySequence[i] = 1048576;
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
        case 109: 
        	letterboxed = true;
            break;
        case 110: {
            if(!(currentScreen instanceof GameMain)){
        		return true;
        	}
            GameMain game = (GameMain) currentScreen;
            
            // Converts the tile to pixels, then finds the top-left that centres that point in a
            // 320x240 view, clamped to the map. With dstX 80, the raw value 80-160 = -80 becomes
            // 0. On a map 640 px wide with dstX 560, the raw value 400 is capped at 640-320 = 320.
            // max runs last, so a map narrower than the view yields 0.
            int dstX = ((Integer) stack[top]).intValue() * 16;
            int dstY = ((Integer) stack[top + 1]).intValue() * 16;
                
            game.targetX = Math.min(game.map.widthPx - 320, dstX - 320/2);
            game.targetX = Math.max(0, game.targetX);
            game.targetY = Math.min(game.map.heightPx - 240, dstY - 240/2);
            game.targetY = Math.max(0, game.targetY);
            
            game.moveStep = 1;
            currentScreen.active = false;
            return true;
        }
        case 111: {
            if(!(currentScreen instanceof GameMain)){
        		return true;
        	}
        	GameMain game = (GameMain) currentScreen;
        	
        	letterboxed = false;
            game.centerCamera();
            return true;
        }
        case 112: {
        	GameMain game = (GameMain) currentScreen;
        	
            int spriteID = (Integer) stack[top];
            int type = (Integer) stack[top + 1];
            
            int value = (Integer) stack[top + 2];
            
            int index = game.map.indexOfEntity(spriteID);
            
            // Type codes 0..6 select the stat; any other type writes nothing.
            switch(type) {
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
        }

        case 113: {
            GameMain game = (GameMain) currentScreen;
            int spriteID = (Integer) stack[top];
            
            int type = (Integer) stack[top + 1];
            
            int index = game.map.indexOfEntity(spriteID);
            
            // Uses the same type codes as 112; an unmatched type leaves vm.result as it was.
            switch(type) {
            case 0:
            	vm.result = new Integer(game.map.entities[index].hitPoints);
            	break;
            case 1:
            	vm.result = new Integer(game.map.entities[index].speed);
            	break;
            case 2:
            	vm.result = new Integer(game.map.entities[index].attack);
            	break;
            case 3:
            	vm.result = new Integer(game.map.entities[index].defense);
            	break;
            case 4:
            	vm.result = new Integer(game.map.entities[index].radius);
            	break;
            case 5:
            	vm.result = new Integer(game.map.entities[index].lives);
            	break;
            case 6:
            	vm.result = new Integer(game.map.entities[index].energy);
            	break;
            }
        	
        	break;
        }
        case 114: {// set sprite status
            
        	GameMain game = (GameMain) currentScreen;
        	
            int spriteID = ((Integer) stack[top]).intValue();
            
            int state = ((Integer) stack[top + 1]).intValue();
            
            int index = game.map.indexOfEntity(spriteID);
            
            // delay starts at 20 and is overwritten with -1 for the kinds listed below.
            game.map.entities[index].mode = state;
            game.map.entities[index].delay = 20;
            // The listed kinds take the new mode immediately. Every other kind stores it in
            // nextMode, is put in mode 12 with waitForEffect set, and the shared animPlayerJ
            // restarts at sequence 0.
            switch(game.map.entities[index].kind)
            {
            case 26:
            case 33:
            case 37:
            case 38:
            case 39:
            case 40:           
            	game.map.entities[index].setAnimState();
            	game.map.entities[index].delay = -1;
            	break;
            default:
            	game.map.entities[index].nextMode = game.map.entities[index].mode;
            	game.map.entities[index].waitForEffect = true;
            	game.map.entities[index].mode = 12;
            	GameMain.instance.animPlayerJ.setSequence(0);
            	
            	return true;
            }
            
            break;
        }
        case 115: {// get sprite state
            
        	GameMain game = (GameMain) currentScreen;
        	
            int spriteID = ((Integer) stack[top]).intValue();
            int index = game.map.indexOfEntity(spriteID);
            // Reports the stored mode field, so right after call 114 on a deferred kind this
            // returns 12, not the requested state.
            vm.result = new Integer(game.map.entities[index].mode);
            break;
        }
        case 116:
            mode = 1;
            // Mode 1 bubble at a fixed world position; showMessage skips its placement search when
            // mode is 1.
            posX = 48;
            posY = 47 ;
            
            instance.showMessage("\u6b64\u5904\u8868\u793a\u6e38\u620f\u65f6\u95f4\u548c\u6240\u83b7\u5f97\u7684\u5494\u5494\u6570");
            currentScreen.active = false;
            return true;
        default:
            // sneakyThrow throws the checked Exception itself; the outer throw only satisfies the
            // compiler's flow analysis.
            throw sneakyThrow(new Exception("unknown api: " + id + "(" + count + ")"));
        }
        
        return false;
	}
	
	public void paint(Graphics g) {
    	
		g.setFont(font);
    	
    	// Keys are sampled first, so every read this frame, by the screen and by the overlays,
    	// sees the same press edges.
    	updateKeys();

    	if (pendingScreen != null) {
    		// The old screen releases its resources before the pending one replaces it.
    		currentScreen.releaseResources();
    		currentScreen = pendingScreen;
    		pendingScreen = null;
    	}
    	
    	try {
    		currentScreen.drawFrame(currentScreen.active, g);

			if( letterboxed ) {
				g.setColor(0x000000);
				// Bars 40 px high at the top and bottom leave a 320x160 strip visible.
				g.fillRect(0, 0, 320, 40);
				g.fillRect(0, 200, 320, 40);
			}

			if( GameMain.instance != null ) {
				if( GameMain.instance.pendingRetry ) {
	        		drawContinuePrompt(g);
	    			// A mask of -1 has every bit set, so any newly pressed key, including unmapped
	    			// ones, dismisses the prompt.
	    			if (consumeKeyPress(-1)) {
	    				GameMain.instance.pendingRetry = false;
	    				midiPlayer.replay();
	    			}
	    		}
	    		else if( GameMain.instance.pendingExit ) {
	    			drawContinuePrompt(g);
	    			if (consumeKeyPress(-1)) {
	    				GameMain.instance.pendingExit = false;
	    			}
	    		}
			}

    		if (showingMessage) {
    			if( !GameMain.instance.pendingGameOver )
    				drawMessage(g);
    			else {
    				drawContinuePrompt(g);
	    			if (consumeKeyPress(-1)) {
	    				GameMain.instance.pendingGameOver = false;
	    				midiPlayer.replay();
	    			}
    			}
    		}
    		else if (sequenceActive) {
    			drawHint(g);
    		}
    	} catch (Exception e) {
    		DebugLog.log("debug", "org.raldedex.MainCanvas", 457, e);
    	}
	}
	
	private void drawContinuePrompt(Graphics g) {
		g.setColor(0);
		// Blanks the whole 320x240 screen and draws a fixed prompt string in white.
		g.fillRect(0, 0, 320, 240);
		g.setColor(0xFFFFFF);
		g.drawString("按任意键继续游戏", 90, 110, 0);
	}
	
	private void drawMessage(Graphics g) {
		
		// The box is 7 + 110 + 7 pixels wide: a left cap, a tiled middle taken from source x 10,
		// and the left cap mirrored on the right. It starts 5 px up and left of posX/posY.
		int sliceWidth = 54;
		int startX = 10;
		int remainingWidth = 110;
		
		int drawX = posX - 5 - GameMain.cameraX;
        int drawY = posY - 5 - GameMain.cameraY;
                    
		int renderX;
		
	    //Draw the left part
	    GameUtils.drawSubImage(g, GameMain.blockImages[1], 0, 0, 7, GameMain.blockImages[1].getHeight(), drawX, drawY);
	    
	    renderX = drawX + 7;
	    
	    // Draw the middle part
	    while( remainingWidth > 0 ) {
	        if( remainingWidth > sliceWidth ) {
				GameUtils.drawSubImage(g, GameMain.blockImages[1], startX, 0, sliceWidth, GameMain.blockImages[1].getHeight(), renderX, drawY);
	            renderX += sliceWidth;
	        } else {
				GameUtils.drawSubImage(g, GameMain.blockImages[1], startX, 0, remainingWidth, GameMain.blockImages[1].getHeight(), renderX, drawY);
	            renderX += remainingWidth;
	        }
	        remainingWidth -= sliceWidth;
	    }
	    
	    // Draw the right part
		GameUtils.drawRegionImage(g, GameMain.blockImages[1], 0, 0, 7, GameMain.blockImages[1].getHeight(), Sprite.TRANS_MIRROR, renderX, drawY, 0);
	    
	    // Mode 0 draws one tail whose placement depends on cursorDir: 0 and 1 sit at posX+100, 2
	    // and 3 at posX; 0 and 2 hang below the box, 1 and 3 sit above it.
	    if (mode == 0) {	    	
	    	// Draw the tail
	    	switch (cursorDir) {
	    		case 0: {
	    			// left up
	    			int drawTailX = posX + 100 - GameMain.cameraX;
	    			int drawTailY = posY + GameMain.blockImages[1].getHeight() - GameMain.cameraY - 5;
	    			GameUtils.drawRegionImage(g, GameMain.blockImages[0], 0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT180, drawTailX, drawTailY, 0);
	    			break;
	    		}
	    		case 1: {
	    			// left down
	    			int drawTailX = posX + 100 - GameMain.cameraX;
	    			int drawTailY = posY - 5 - GameMain.blockImages[0].getHeight() - GameMain.cameraY;
	    			GameUtils.drawRegionImage(g, GameMain.blockImages[0], 0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_NONE, drawTailX, drawTailY, 0);
	    			break;
	    		}
	    		case 2: {
	    			// right up
	    			int drawTailX = posX - GameMain.cameraX;
	    			int drawTailY = posY + GameMain.blockImages[1].getHeight() - GameMain.cameraY - 5;
	    			GameUtils.drawRegionImage(g, GameMain.blockImages[0], 0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT90, drawTailX, drawTailY, 0);
	    			break;
	    		}
	    		case 3: {
	    			// right down
	    			int drawTailX = posX - GameMain.cameraX;
	    			int drawTailY = posY - GameMain.cameraY - 5 - GameMain.blockImages[0].getHeight();
	    			GameUtils.drawRegionImage(g, GameMain.blockImages[0], 0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_ROT90, drawTailX, drawTailY, 0);
	    			break;
	    		}
	    	}
	    	
		} else {

			// right down
			int drawTailX = posX - GameMain.cameraX;
			int drawTailY = posY - GameMain.cameraY - 5 - GameMain.blockImages[0].getHeight();
			GameUtils.drawRegionImage(g, GameMain.blockImages[0], 0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_ROT90, drawTailX, drawTailY, 0);

			// left down
			drawTailX = posX + 100 - GameMain.cameraX;
			drawTailY = posY - 5 - GameMain.blockImages[0].getHeight() - GameMain.cameraY;
			GameUtils.drawRegionImage(g, GameMain.blockImages[0], 0, 0, GameMain.blockImages[0].getWidth(), GameMain.blockImages[0].getHeight(), Sprite.TRANS_NONE, drawTailX, drawTailY, 0 );
	    }

		messageBox.paint(posX - GameMain.cameraX, posY - GameMain.cameraY, g);
	}

	/**
	 * Resumes the stored interpreter unless it is missing or halted; exceptions are printed so the
	 * current frame still finishes.
	 */
	public void runCallback() {
		try {
			if (callback != null && !callback.halted) {
				callback.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only sets the flag; no repaint is issued here.
	 */
	public void requestRedraw() {
		if (currentScreen != null) {
			currentScreen.active = true;
		}
	}
	
	
	public void showMessage(String s) {
		if (mode == 0) {
			// Placement candidates in try order, each {x, y, cursorDir}: at the position, 100 px
			// left, one box height up, and up-left. They are converted to screen coordinates, and
			// the first whose 110 x (box + tail) rectangle lies fully inside 320x240 is kept. For
			// example, posX 250 with camera 0 fails the first (250+110 >= 320) and, if its y fits,
			// takes the second at x 150 with cursorDir 1. If none fits, posX, posY and cursorDir
			// stay as they were.
			int[][] candidates = {{posX, posY, 3}, {posX - 100, posY, 1}, {posX, posY - GameMain.blockImages[1].getHeight(), 2}, {posX - 100, posY - GameMain.blockImages[1].getHeight(), 0}};
			
			int viewportHeight = GameMain.blockImages[1].getHeight() + GameMain.blockImages[0].getHeight();
			int viewportWidth = 110;
			
			for (int i = 0; i < candidates.length; i++) {
				candidates[i][0] -= GameMain.cameraX;
				candidates[i][1] -= GameMain.cameraY;
				
				if (candidates[i][0] >= 0 && candidates[i][1] >= 0 && candidates[i][0] + viewportWidth < 320 && candidates[i][1] + viewportHeight < 240) {
					posX = candidates[i][0] + GameMain.cameraX;
					posY = candidates[i][1] + GameMain.cameraY;
					cursorDir = candidates[i][2];
					break;
				}
			}
		}

		messageBox = null;
		// Text is wrapped to a width of 100 and shown three lines high.
		messageBox = new RichTextView(s, 100, 0);

		messageBox.setViewport(3*lineSpacing, true, 0xffffff);
		showingMessage = true;
		if (currentScreen != null) {
			currentScreen.active = true;
		}
	}
	
	public void setCallback(Interpreter interp) {
		callback = interp;
	}
	
	/**
	 * Only records the request; paint performs the swap at the start of its next frame.
	 */
	public static void switchScreen(BaseScreen toScreen, boolean saveCurrent) {
		pendingScreen = toScreen;
		pausedScreen = saveCurrent ? currentScreen : null;
	}
	
	/**
	 * Frame loop: serviceRepaints makes paint finish before timing continues, and the loop then
	 * yields until 80 ms after the frame started, capping the rate at about 12.5 frames per
	 * second. A frame that takes longer than 80 ms goes straight into the next one.
	 */
	public void run() {
        long frameStart = 0;
	 
	    while (true) {
			frameStart = System.currentTimeMillis();
	            
	    	repaint();
	    	serviceRepaints();
	    	        	
	        long frameDeadline = frameStart+80;
	            
	        while (frameDeadline >= System.currentTimeMillis()) {
				Thread.yield();
	        }
	    }
	}

	public void exitGame(){
		// Set before destroyApp, so the paused state is already in place while the app shuts down.
		paused = true;
		try{
			Midlet.instance.destroyApp(false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void resetKeys() {
		keysPressedNow = 0;
		keysHeld = 0;
		keysDown = 0;
		lastKeyMask = 0;
		keysPrevious = 0;
		keysPending = 0;
		keysTyped = 0;
		keysTapPending = 0;
		keysTapped = 0;
		sameKeyFrames = 0;
	}

	/** Called once per frame to make newly pressed keys visible. */
	private static void updateKeys() {
		// A press edge is a bit that is in keysDown now but was not in the previous frame. Because
		// keysDown is cleared every frame, a key whose press events arrive in two consecutive
		// frames only yields an edge in the first.
		keysPressedNow = (~keysPrevious) & keysDown;
		if ((keysDown & lastKeyMask) == 0 && (keysPrevious & lastKeyMask) == 0) {
			sameKeyFrames = 0;
		}
		keysPrevious = keysDown;
		keysDown = 0;
	}

	/**
	 * Each press sets its bit in every mask. sameKeyFrames becomes 0 on the first press of a key
	 * and then 1, 2 and so on for repeats of that same key.
	 */
	public void keyPressed(int keyCode) {
		int keyMask = keyToMask(keyCode);
		keysDown |= keyMask;
		keysHeld |= keyMask;
		keysTapped |= keyMask;
		keysTapPending |= keyMask;
		keysTyped |= keyMask;
		keysPending |= keyMask;
		sameKeyFrames++;
		if (lastKeyMask != keyMask) {
			sameKeyFrames = 0;
		}
		lastKeyMask = keyMask;
	}

	/** Repeat events only extend the held state; they should not create synthetic key-press edges. */
	public void keyRepeated(int keyCode) {
		keysHeld |= keyToMask(keyCode);
	}
	
	public void keyReleased(int keyCode) {
		keysHeld &= ~keyToMask(keyCode);
	}
	
	
	/**
	 * True when the key has a press edge or is held. A tapped key is filtered once: on a held key,
	 * the first call returns true and clears keysTapPending, the second returns false and clears
	 * keysTapped, and later calls follow the held state again.
	 */
	public static boolean wasKeyPressed(int keyMask) {
		boolean hasPressedEdge = (keysPressedNow & keyMask) != 0;
		boolean isHeld = (keysHeld & keyMask) != 0;
		boolean active = hasPressedEdge || isHeld;

		if (active && (keysTapped & keyMask) != 0) {
			if ((keysTapPending & keyMask) != 0) {
				keysTapPending &= ~keyMask;
			} else {
				keysTapped &= ~keyMask;
				active = false;
			}
		}
		return active;
	}


	/**
	 * Returns true once per edge: the matched bits are removed from keysPressedNow, so a second
	 * call in the same frame returns false. A mask of several bits matches if any of them is newly
	 * pressed, and all of them are cleared.
	 */
	public static boolean consumeKeyPress(int keyMask) {
		if ((keysPressedNow & keyMask) != 0) {
			keysPressedNow &= ~keyMask;
			return true;
		}
		return false;
	}

	/**
	 * Unlisted codes map to Integer.MIN_VALUE, a single top bit, so they only match masks that
	 * include that bit, such as -1.
	 */
	private static final int keyToMask(int keyCode) {
		switch (keyCode) {
			// Soft keys, select and arrows
			case -7: return 65536;
			case -6: return 131072;
			case -5: return 1048576;
			case -4: return 8;
			case -3: return 4;
			case -2: return 2;
			case -1: return 1;
			// '#', '*' and letter keys
			case KEY_POUND: return 32768;
			case KEY_STAR: return 16384;
			case 98: return 4096;
			case 102: return 256;
			case 103: return 512;
			case 104: return 1024;
			case 109: return 16;
			case 110: return 8192;
			case 114: return 32;
			case 116: return 64;
			case 118: return 2048;
			case 121: return 128;
			default:
				return Integer.MIN_VALUE; // 不参与，处理不好的键
		}
	}

    /**
     * Touches in the bottom-left 60x40 corner act as key code -6 and those in the bottom-right
     * corner as -7. The bounds are exclusive, so x = 0 or y = 200 does not count.
     */
    protected void pointerPressed(int x, int y) {
    	pointerX = x;
    	pointerY = y;
    	if( x > 0 && x < 60 && y > 200 && y < 240 ) {
    		keyPressed(-6);
    	}

    	if( x > 260 && x < 320 && y > 200 && y < 240 ) {
    		keyPressed(-7);
    	}
    }

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
