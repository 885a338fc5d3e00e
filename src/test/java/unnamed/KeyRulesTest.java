/*
 * Checks how GameCanvas turns key events into per-frame state. Each test runs all its steps in one
 * onGameThread call, feeding keyPressed, keyReleased and keyRepeated directly and calling
 * updateKeys as a frame. consumeKeyPress should report a new press once, while wasKeyPressed
 * should report the key as long as it is held.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of GameCanvas's key state, run on the game's event thread so that no frame comes between
 * the steps: each call of updateKeys stands for one frame.
 */
public class KeyRulesTest {
	/**
	 * Key masks used by the checks below; ANY is -1, which has every bit set, so it matches any
	 * key.
	 */
	static final int FIRE = 5243392, LEFT = 260, ANY = -1;
	static Object canvas;
	static Class<?> type;

	@BeforeClass
	public static void start() {
		Game.start();
		type = Game.type("unnamed.GameCanvas");
		canvas = Game.get(type, "instance");
	}

	static void frame() {
		// Each call stands for one frame of the game loop.
		Game.call(type, "updateKeys");
	}

	static boolean seen(int mask) {
		// True at most once for a press within its frame; a second call in the same frame gives
		// false.
		return (Boolean) Game.call(type, "consumeKeyPress", mask);
	}

	static boolean held(int mask) {
		// True while the key counts as held, and it can be asked any number of times.
		return (Boolean) Game.call(type, "wasKeyPressed", mask);
	}

	@Test
	public void aPressIsSeenOnceInOneFrameAndHeldKeysStayPressed() {
		Game.onGameThread(() -> {
			Game.call(canvas, "keyPressed", Game.KEY_FIRE);
			frame();
			assertTrue("the letter key 5 is fire", seen(FIRE));
			assertFalse("seen only once in its frame", seen(FIRE));
			assertTrue(held(FIRE));
			frame();
			// Its result is ignored because this frame may report the key as not held.
			held(FIRE); // the frame after a press may skip once, so that a tap makes one step
			for (int i = 0; i < 5; i++) {
				frame();
				assertFalse("no new press while held", seen(ANY));
				assertTrue("still pressed while held", held(FIRE));
			}
			Game.call(canvas, "keyReleased", Game.KEY_FIRE);
			frame();
			assertFalse("released", held(FIRE));

			// An empty frame comes first, because a press is new only if the frame before saw no
			// keys.
			frame();
			Game.call(canvas, "keyPressed", Game.KEY_FIRE);
			frame();
			assertTrue("a second press is a new press", seen(FIRE));
			Game.call(canvas, "keyReleased", Game.KEY_FIRE);
			frame();
			return null;
		});
	}

	@Test
	public void aTapReleasedBeforeTheFrameIsStillSeenOnce() {
		Game.onGameThread(() -> {
			// Pressed and released before any frame: the next frame must still report the tap both
			// as held and as a new press, and the frame after must report neither.
			Game.call(canvas, "keyPressed", Game.LEFT);
			Game.call(canvas, "keyReleased", Game.LEFT);
			frame();
			assertTrue(held(LEFT));
			assertTrue(seen(LEFT));
			frame();
			assertFalse(held(LEFT));
			assertFalse(seen(LEFT));
			return null;
		});
	}

	@Test
	public void repeatEventsKeepAKeyHeldWithoutNewPresses() {
		Game.onGameThread(() -> {
			Game.call(canvas, "keyPressed", Game.KEY_LEFT);
			frame();
			assertTrue("the letter key 4 is left", seen(LEFT));
			for (int i = 0; i < 4; i++) {
				// A frame comes between the repeats, and no repeat may count as a new press.
				frame();
				Game.call(canvas, "keyRepeated", Game.KEY_LEFT);
				frame();
				assertFalse("a repeat is no new press", seen(ANY));
			}
			assertTrue(held(LEFT));
			Game.call(canvas, "keyReleased", Game.KEY_LEFT);
			frame();
			assertFalse(held(LEFT));
			return null;
		});
	}
}
