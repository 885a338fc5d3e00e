/*
 * Tests the in-game menu and what happens when the host hides and shows the canvas during a story
 * level started with music on. The tests run in name order and share game: a_ ends on the title
 * screen, and b_ starts a new story from there. The tests follow the level's mode: 0 is play, 1
 * the menu, 5 help, and 3 is the state the retry prompt leads to. promptShown tells the key prompt
 * apart from the menu by the pixels on screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu; hiding and showing the game in a level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelMenuTest {
	static Object game;
	static Class<?> main, midi;

	@BeforeClass
	public static void start() {
		// Sound on from the splash, so the music is playing when the menu opens.
		game = StoryPlay.startStory(Menus.coverMenu(true), true);
		main = Game.type("unnamed.GameMain");
		midi = Game.type("unnamed.MidiPlayer");
	}

	static int mode() {
		return Game.getInt(game, "mode");
	}

	@Test
	public void a_theMenuResumesShowsHelpTogglesMusicAndGoesBackToTheTitle() {
		Game.press(Game.SOFT_LEFT);
		assertEquals("the menu", 1, mode());
		assertNull("the music stops", Game.get(midi, "player"));
		// The play time before the pause, kept to check that the clock does not run while the menu
		// is open.
		long played = (Long) Game.get(game, "pauseStart") - (Long) Game.get(game, "clockStart");

		// Menu item 1 is help.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("help", 5, mode());
		boolean page = (Boolean) Game.get(main, "showHelp");
		Game.press(Game.RIGHT);
		assertEquals("the other page", !page, Game.get(main, "showHelp"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(1, mode());

		// Item 2 toggles the music: FIRE turns it off and the letter key for fire turns it back
		// on.
		Game.press(Game.KEY_DOWN);
		assertEquals(2, Game.getInt(game, "menuCursor"));
		Game.press(Game.FIRE);
		assertFalse("music off", (Boolean) Game.get(midi, "enabled"));
		Game.press(Game.KEY_FIRE);
		assertTrue("music on", (Boolean) Game.get(midi, "enabled"));
		assertNotNull(Game.get(midi, "player"));

		// Two ups go back to item 0, resume.
		Game.press(Game.UP);
		Game.press(Game.KEY_UP);
		Game.press(Game.FIRE);
		assertEquals("resumed", 0, mode());
		long now = System.currentTimeMillis();
		// Passes only if clockStart moved on by the time spent in the menu: for example, with 4000
		// ms played and 10 s in the menu, now minus clockStart has to stay under 5500 ms.
		assertTrue("the clock stood still in the menu", now - (Long) Game.get(game, "clockStart") - played < 1500);
		assertNotNull(Game.get(midi, "player"));
		Object hero = StoryPlay.hero();
		int x = Game.getInt(hero, "posX"), y = Game.getInt(hero, "posY");
		// Tries up to four directions, since a wall may block one of them.
		for (int dir = 0; dir < 4 && x == Game.getInt(hero, "posX") && y == Game.getInt(hero, "posY"); dir++) {
			StoryPlay.step(StoryPlay.ARROWS[dir]);
		}
		assertTrue("the hero walks again", x != Game.getInt(hero, "posX") || y != Game.getInt(hero, "posY"));

		Game.press(Game.SOFT_LEFT);
		// From item 0, UP wraps to item 3, and FIRE there leaves for the title.
		Game.press(Game.UP);
		assertEquals("wraps to the last item", 3, Game.getInt(game, "menuCursor"));
		Game.press(Game.FIRE);
		Object title = Game.awaitScreen("unnamed.MainScreen");
		assertEquals("the cover menu", 1, Game.getInt(title, "menuState"));
		assertFalse(Game.output().contains("Exception"));
	}

	/** The canvas's notify calls, as the host makes them when it hides and shows the canvas. */
	static void canvasNotify(String call) {
		// The notify method is called on the game thread, then two frames let the screen redraw.
		Game.onGameThread(() -> Game.call(Game.get(Game.type("unnamed.GameCanvas"), "instance"), call));
		Game.frames(2);
	}

	/** The "press any key" prompt: a black screen but for the line of text at y 110. */
	static boolean promptShown() {
		// A pixel is lit when its RGB part, ignoring alpha, is not zero; i / 320 is its row.
		int[] screen = Game.pixels();
		int lit = 0;
		for (int i = 0; i < screen.length; i++) {
			if ((screen[i] & 0xFFFFFF) != 0) {
				// Any lit pixel outside rows 105 to 135 means the screen is not the prompt.
				if (i / 320 < 105 || i / 320 > 135) {
					return false;
				}
				lit++;
			}
		}
		// An all-black screen is not the prompt either.
		return lit > 0;
	}

	@Test
	public void b_hidingOpensTheMenuOrAsksForAKey() {
		// Restarts the story from the title screen that a_ left.
		game = StoryPlay.startStory(Game.screen(), true);
		// Hiding during play opens the menu, stops the music and pauses the canvas.
		canvasNotify("hideNotify");
		assertEquals("hidden in play: the menu", 1, mode());
		assertNull("the music stops", Game.get(midi, "player"));
		assertTrue((Boolean) Game.get(Game.type("unnamed.GameCanvas"), "paused"));
		canvasNotify("showNotify");
		assertEquals(1, mode());
		assertFalse("the menu, no prompt", promptShown());

		// Hiding while the menu is open asks for a key instead.
		canvasNotify("hideNotify");
		assertTrue("hidden in the menu: a prompt", (Boolean) Game.get(game, "pendingExit"));
		canvasNotify("showNotify");
		assertTrue(promptShown());
		// The first FIRE only ends the prompt and leaves the cursor on resume, so the second FIRE
		// resumes play.
		Game.press(Game.FIRE);
		assertFalse((Boolean) Game.get(game, "pendingExit"));
		assertFalse(promptShown());
		assertEquals("the key only ends the prompt", 1, mode());
		assertEquals(0, Game.getInt(game, "menuCursor"));
		Game.press(Game.FIRE);
		assertEquals(0, mode());

		// Once the round has been lost, hiding sets the retry prompt and stops the music.
		StoryPlay.runOutOfTime(game);
		canvasNotify("hideNotify");
		assertTrue("hidden after the round: a prompt", (Boolean) Game.get(game, "pendingRetry"));
		assertNull(Game.get(midi, "player"));
		canvasNotify("showNotify");
		assertTrue(promptShown());
		// Any key ends this prompt; the music plays again and the level goes to mode 3.
		Game.press(Game.KEY_LEFT);
		assertFalse((Boolean) Game.get(game, "pendingRetry"));
		assertNotNull("the music plays again", Game.get(midi, "player"));
		assertFalse(promptShown());
		assertEquals(3, mode());
		assertFalse(Game.output().contains("Exception"));
	}
}
