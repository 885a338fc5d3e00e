/*
 * Plays the last story level through to the ending and checks the saved finish record. A GameMain
 * instance's own save code puts the stored level at 8, so starting the story continues there. The
 * test then collects every star, passes the banner and the figures with FIRE, waits until the
 * ending scene reaches step 12, and checks that the game returned to the cover menu with the
 * finish saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Finishing the last story level plays the ending and saves the finish record. */
public class EndingTest {
	@Test
	public void finishingTheLastStoryLevelPlaysTheEndingAndSavesTheFinish() {
		Object menu = Menus.coverMenu(false);
		Class<?> main = Game.type("unnamed.GameMain");
		// Nothing may be saved as finished yet, otherwise the final assert would prove nothing.
		assertFalse((Boolean) Game.call(main, "hasFinished"));
		// the game's own save code records the last level before the ending; "continue" goes there
		Game.onGameThread(() -> {
			// A fresh GameMain is used only to call saveLevel with level 8.
			Object saver = main.getConstructor().newInstance();
			Game.set(saver, "level", 8);
			Game.call(saver, "saveLevel");
			return null;
		});
		Object game = StoryPlay.startStory(menu, false);
		assertEquals(8, Game.getInt(game, "level"));
		// Level 8 loads map 27.
		assertEquals(27, Game.getInt(Game.type("unnamed.Level"), "mapId"));

		StoryPlay.collectAllStars(game);
		Game.await("the banner ends", () -> Game.getInt(game, "pauseTicks") == 0);
		Game.press(Game.FIRE);
		// Each FIRE waits for its screen first, because a press made earlier could be taken by the
		// screen before.
		Game.await("the figures are all shown", () -> Game.getInt(main, "phase") >= 6);
		Game.press(Game.FIRE);
		Game.await("the ending", () -> Game.getInt(game, "level") == 9 && Game.getInt(game, "stage") == 10);
		Game.await("the ending plays to its last words", () -> Game.getInt(game, "sceneStep") >= 12);
		Object title = Game.awaitScreen("unnamed.MainScreen");
		assertEquals("the cover menu", 1, Game.getInt(title, "menuState"));
		assertTrue("the finish is saved", (Boolean) Game.call(main, "hasFinished"));
		// loadLevel gives 9, so a later start continues from just before the ending rather than at
		// level 8.
		assertEquals("the next start continues before the ending", 9, Game.call(main, "loadLevel"));
		assertFalse(Game.output().contains("Exception"));
	}
}
