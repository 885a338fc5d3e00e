/*
 * Drives the records screens through the cover menu: the ranking and the medal map. Name order
 * matters. The first test needs an empty ranking. The second plays two short rounds, unlocking
 * medal 4 in the first, and enters a name after each. The third relies on that saved medal. `main`
 * holds the current MainScreen and is replaced each time the menu is reached again. Drawn names
 * and scores are found by scanning screen lines for the two colours GameMain.drawRanking uses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The records (ranking and medal map). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {
	/**
	 * Replaced each time the cover menu is reached again, since `Game.awaitScreen` may return a
	 * new MainScreen.
	 */
	private static Object main;
	private static Class<?> gameMain;
	/** The colours GameMain.drawRanking writes names and scores in. */
	private static final int NAME = 0x62FFED, SCORE_OUTLINE = 0xA06477;

	@BeforeClass
	public static void start() {
		main = Menus.coverMenu(false);
		gameMain = Game.type("unnamed.GameMain");
	}

	/** From the cover menu: records, then the ranking (choice 0) or the medal map (choice 1). */
	private static void openRecords(int choice) {
		// Records is cover menu item 1 (`menuState` 9). The right key picks the medal map, so the
		// ranking shows as state 3 and the map as state 4, which `3 + choice` expresses.
		Menus.choose(main, 1);
		Menus.await(main, 9);
		if (choice == 1) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		Menus.await(main, 3 + choice);
		// `phase` of 3 or more means the records are drawn; two more frames let the screen pixels
		// catch up before they are read.
		Game.await("the records are drawn", () -> Game.getInt(gameMain, "phase") >= 3);
		Game.frames(2);
	}

	private static void closeRecords() {
		// The first right soft key goes back to the records menu (9), the second to the cover menu
		// (1).
		Game.press(Game.SOFT_RIGHT);
		Menus.await(main, 9);
		Game.press(Game.SOFT_RIGHT);
		main = Menus.await(main, 1);
	}

	/** Whether a line of the screen holds a pixel of the colour between two columns. */
	private static boolean lineHolds(int[] screen, int y, int fromX, int toX, int rgb) {
		for (int x = fromX; x < toX; x++) {
			// The screen is 320 pixels wide; the top byte is masked off before comparing.
			if ((screen[y * 320 + x] & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a new story game, unlocks a medal in it (unless -1), ends its round as the level's end does with the
	 * given total score before the round's own, enters a name with one key and goes back to the cover menu.
	 */
	private static void playRoundAndEnterName(int totalScore, int nameKey, int medal) {
		// Cover menu item 0 leads through states 2 and 7, where the right key and fire start the
		// story game.
		Menus.choose(main, 0);
		Menus.await(main, 2);
		Game.press(Game.FIRE);
		Menus.await(main, 7);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Object game = Menus.level();
		// The left soft key is pressed only once text shows, then again after `sceneStep`
		// advances, skipping both story parts until the level is played (`stage` 0, `stepIndex`
		// 0).
		Game.await("the prologue's first text shows", () -> Game.getInt(game, "stepIndex") > 0);
		Game.press(Game.SOFT_LEFT);
		Game.await("the story part is skipped", () -> Game.getInt(game, "sceneStep") >= 1);
		Game.press(Game.SOFT_LEFT);
		Game.await("the level is played", () -> Game.getInt(game, "stage") == 0 && Game.getInt(game, "stepIndex") == 0);
		if (medal >= 0) {
			// Runs on the game thread, since it changes game state directly; the medal screen is
			// `mode` 4, and fire returns to play.
			Game.onGameThread(() -> Game.call(game, "awardMedal", medal));
			assertEquals("the medal is shown", 4, Game.getInt(game, "mode"));
			Game.press(Game.FIRE);
			Game.await("back in the level", () -> Game.getInt(game, "mode") == 0);
		}
		Game.onGameThread(() -> {
			// Setting `totalScore` before `endRound` makes it the score before this round's own,
			// so the saved total is the given value plus the round's score.
			Game.set(gameMain, "totalScore", totalScore);
			return Game.call(game, "endRound");
		});
		Game.press(Game.FIRE);
		// Waits for both `showNameInput` and a drawn `phase` so the name key is not pressed too
		// early.
		Game.await("the name is asked for", () -> (Boolean) Game.get(game, "showNameInput") && Game.getInt(gameMain, "phase") >= 3);
		Game.press(nameKey);
		Game.press(Game.SOFT_LEFT);
		Game.await("the ranking shows", () -> (Boolean) Game.get(game, "showRanking"));
		Game.press(Game.SOFT_RIGHT);
		main = Menus.await(Game.awaitScreen("unnamed.MainScreen"), 1);
	}

	@Test
	public void a_rankingSaysNoRecordsWhenEmpty() {
		openRecords(0);
		assertNull("no records", Game.get(gameMain, "rankScores"));
		int[] screen = Game.pixels();
		for (int y = 60; y < 200; y++) {
			assertFalse("no names on line " + y, lineHolds(screen, y, 94, 140, NAME));
		}
		assertFalse(Game.output().contains("Exception"));
		closeRecords();
	}

	@Test
	public void b_rankingShowsSavedNamesAndScoresInOrder() {
		playRoundAndEnterName(100, 't', 4);
		// Read after the round, so it includes the round's own score on top of 100; the second
		// round starts from 300.
		int first = Game.getInt(gameMain, "totalScore");
		playRoundAndEnterName(300, 'y', -1);
		int second = Game.getInt(gameMain, "totalScore");
		assertTrue(second > first);
		// Clearing both arrays before `loadRanking` proves the two entries come from storage. The
		// higher score's name is listed first.
		Game.onGameThread(() -> {
			Game.set(gameMain, "rankNames", null);
			Game.set(gameMain, "rankScores", null);
			return Game.call(gameMain, "loadRanking");
		});
		assertArrayEquals(new String[] {"咕噜d", "咕噜a"}, (String[]) Game.get(gameMain, "rankNames"));
		assertArrayEquals(new int[] {second, first}, (int[]) Game.get(gameMain, "rankScores"));
		openRecords(0);
		int[] screen = Game.pixels();
		int nameLines = 0, scoreLines = 0;
		for (int y = 60; y < 200; y++) {
			nameLines += lineHolds(screen, y, 94, 140, NAME) ? 1 : 0;
			// Scores are found by their outline colour in columns 200 to 244, names in columns 94
			// to 139.
			scoreLines += lineHolds(screen, y, 200, 245, SCORE_OUTLINE) ? 1 : 0;
		}
		assertTrue("names are written", nameLines > 0);
		assertTrue("scores are written", scoreLines > 0);
		closeRecords();
	}

	@Test
	public void c_medalMapCursorMovesBetweenTenMedalsFireShowsOneUnlockedStayUnlocked() {
		openRecords(1);
		assertEquals(0, Game.getInt(gameMain, "cursor"));
		// Clearing the mask and reloading it from storage must give only bit 4 (16), the medal the
		// second test unlocked.
		Game.set(gameMain, "unlockedMask", 0);
		Game.onGameThread(() -> Game.call(gameMain, "loadCredit"));
		assertEquals("medal 4 is kept unlocked, the others locked", 1 << 4, Game.getInt(gameMain, "unlockedMask"));
		// Each key is paired with the cursor expected after it, starting from 0 and ending on
		// medal 5.
		int[] keys = {Game.RIGHT, Game.UP, Game.RIGHT, Game.DOWN, Game.LEFT, Game.LEFT, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.UP};
		int[] cursor = {3, 1, 2, 6, 5, 4, 7, 8, 9, 8, 5};
		for (int i = 0; i < keys.length; i++) {
			Game.press(keys[i]);
			assertEquals("after key " + i, cursor[i], Game.getInt(gameMain, "cursor"));
		}
		Game.press(Game.FIRE);
		// Fire on the cursor's medal sets `cursorState` 1; the right soft key returns to 0 while
		// `menuState` stays 4, the map.
		assertEquals("medal 5 is shown", 1, Game.getInt(gameMain, "cursorState"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals("back to the map", 0, Game.getInt(gameMain, "cursorState"));
		assertEquals(4, Game.getInt(main, "menuState"));
		closeRecords();
	}
}
