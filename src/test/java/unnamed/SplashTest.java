/*
 * Waits for the splash screen to ask for sound. It checks that the left soft key turns music on
 * and plays the splash tune, and that the right soft key turns it off. In both cases the title
 * screen follows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The splash screen asks for sound, then gives way to the title. */
public class SplashTest {
	@BeforeClass
	public static void start() {
		Game.start();
	}

	@Test
	public void leftSoftKeyTurnsMusicOnRightOffThenTitleFollows() {
		Object splash = Game.awaitScreen("unnamed.SplashScreen");
		// The test takes timer 25 as the moment the splash asks for sound.
		Game.await("the splash asks for sound", () -> Game.getInt(splash, "timer") == 25);
		Game.press(Game.SOFT_LEFT);
		Class<?> midi = Game.type("unnamed.MidiPlayer");
		assertTrue((Boolean) Game.get(midi, "enabled"));
		Game.await("the splash music plays", () -> Game.get(midi, "player") != null);
		Object canvas = Game.get(Game.type("unnamed.GameCanvas"), "instance");
		assertEquals("/sjm.mid", Game.get(Game.get(canvas, "midiPlayer"), "resourcePath"));
		Object title = Game.awaitScreen("unnamed.MainScreen");
		assertEquals("the title", 0, Game.getInt(title, "menuState"));

		// A new SplashScreen built on the game thread and switched in lets the right soft key be
		// tried in the same run, after the left one turned music on.
		Object again = Game.onGameThread(() -> Game.type("unnamed.SplashScreen").getConstructor().newInstance());
		Game.call(Game.type("unnamed.GameCanvas"), "switchScreen", again, false);
		Game.awaitScreen("unnamed.SplashScreen");
		Game.await("the splash asks for sound", () -> Game.getInt(again, "timer") == 25);
		Game.press(Game.SOFT_RIGHT);
		assertFalse((Boolean) Game.get(midi, "enabled"));
		Game.awaitScreen("unnamed.MainScreen");
		assertNull("no music plays", Game.get(midi, "player"));
	}
}
