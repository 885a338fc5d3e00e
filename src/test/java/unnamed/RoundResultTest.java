/*
 * Checks the end of a story round and the name entry that follows. The class setup starts the
 * story once, and the two tests share `game` in name order. The first takes every star in three
 * levels, checking the counted score, the best rank and the combo that awards and saves medal 7.
 * It leaves the game in level 3, where the second runs out of time and types a name key by key.
 * That name is then checked in the saved ranking.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The round's results and medals; the high score's name entry and ranking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundResultTest {
	static Object game;
	static Class<?> main;

	@BeforeClass
	public static void start() {
		game = StoryPlay.startStory(Menus.coverMenu(false), true);
		main = Game.type("unnamed.GameMain");
	}

	/**
	 * `phase` is a static field of GameMain that steps through the result screens; 3 or more is
	 * taken as drawn, 5 counted, 6 ranked.
	 */
	static int phase() {
		return Game.getInt(main, "phase");
	}

	@Test
	public void a_theResultsCountUpRankAndAwardAMedalForThreeFastRounds() {
		// the score comes from the collectible tiles (0x800) on the hero's way to the stars
		assertTrue("the level holds collectible tiles", Game.getInt(main, "collectibleCount") > 0);
		StoryPlay.collectAllStars(game);
		int score = Game.getInt(game, "score");
		assertTrue(score > 5);
		// This is the first round of the game, so the total equals this round's score.
		assertEquals("the round's score is added up", score, Game.getInt(main, "totalScore"));
		Game.await("the banner ends", () -> Game.getInt(game, "pauseTicks") == 0);
		TreeSet<Integer> shown = new TreeSet<>();
		// The wait's condition runs on each poll, so every `shownScore` seen is collected; the
		// TreeSet keeps them distinct and sorted.
		Game.await("the score is counted", () -> {
			shown.add(Game.getInt(game, "shownScore"));
			return phase() >= 5;
		});
		assertEquals("the score counts up to the round's score", score, Game.getInt(game, "shownScore"));
		// At least three distinct values starting from 0 show the score was counted up, not shown
		// at once.
		assertTrue("counted in steps: " + shown, shown.size() > 2 && shown.first() == 0);
		Game.await("the rank is shown", () -> phase() >= 6);
		int rank = Game.getInt(game, "judgeIndex");
		assertEquals("a fast round has the best rank", 4, rank);
		assertEquals(1, Game.getInt(main, "comboCount"));
		Game.press(Game.FIRE);
		Game.await("the next level", () -> Game.getInt(game, "level") == 1);
		// Only the first level is left with fire here; the next two are passed with StoryPlay
		// helpers.
		StoryPlay.skipToPlay(game);

		StoryPlay.collectAllStars(game);
		StoryPlay.onToNextLevel(game);
		StoryPlay.collectAllStars(game);
		// Three best-rank rounds in a row give `comboCount` 3, after which fire past the figures
		// shows medal 7.
		assertEquals(3, Game.getInt(main, "comboCount"));
		Game.await("the banner ends", () -> Game.getInt(game, "pauseTicks") == 0);
		Game.press(Game.FIRE);
		Game.await("the figures are all shown", () -> phase() >= 6);
		Game.press(Game.FIRE);
		assertEquals("the medal is shown", 4, Game.getInt(game, "mode"));
		assertEquals("the medal for three fast rounds", 7, Game.getInt(game, "awardedMedal"));
		// Clearing and reloading the mask on the game thread proves bit 7 (128) was saved; the
		// typed call returns the mask as an Integer.
		assertEquals("the medal is saved", 1 << 7, (int) Game.<Integer>onGameThread(() -> {
			Game.set(main, "unlockedMask", 0);
			Game.call(main, "loadCredit");
			return Game.getInt(main, "unlockedMask");
		}));
		Game.press(Game.FIRE);
		assertEquals("back to the results", 3, Game.getInt(game, "mode"));
		Game.press(Game.FIRE);
		// After the medal, fire returns to the results (`mode` 3) and the next fire skips to level
		// 3, two past level 1.
		Game.await("the next level", () -> Game.getInt(game, "level") == 3);
		StoryPlay.skipToPlay(game);
		assertFalse(Game.output().contains("Exception"));
	}

	static void assertName(String expected) {
		// Reads the current text of the name input field.
		assertEquals(expected, Game.call(Game.get(game, "nameInput"), "getText"));
	}

	@Test
	public void b_aHighScoreAsksForANameAndEntersTheRanking() {
		assertTrue(StoryPlay.step(Game.RIGHT));
		// The cell to the right of the start holds a collectible tile, so one step gives a score
		// of 1.
		assertEquals("a tile is collected on the way", 1, Game.getInt(game, "score"));
		StoryPlay.runOutOfTime(game);
		// The ranking holds nothing yet, so any score asks for a name.
		assertTrue("a first score is a high score", (Boolean) Game.get(game, "showNameInput"));
		Game.press(Game.FIRE);
		Game.await("the name entry is shown", () -> phase() >= 3);
		assertName("咕噜");
		Game.press(Game.KEY_UP);
		Game.press(Game.KEY_UP);
		assertName("咕噜b");
		// The next key is pressed only once `repeatTimer` is below 0, so it adds a letter and does
		// not change the one just typed.
		Game.await("the letter is taken", () -> Game.getInt(Game.get(game, "nameInput"), "repeatTimer") < 0);
		Game.press(Game.KEY_RIGHT);
		assertName("咕噜bm");
		// The left key deletes the last letter before `n` adds one.
		Game.press(Game.LEFT);
		assertName("咕噜b");
		Game.press('n');
		assertName("咕噜bw");

		Game.press(Game.SOFT_LEFT);
		assertTrue("the ranking is shown", (Boolean) Game.get(game, "showRanking"));
		String[] names = {"咕噜bw"};
		int[] scores = {Game.getInt(main, "totalScore")};
		// One entry only: the typed name with the total score.
		assertArrayEquals(names, (String[]) Game.get(main, "rankNames"));
		assertArrayEquals(scores, (int[]) Game.get(main, "rankScores"));
		// `rankNames` is cleared and reloaded to prove the entry was stored, not only kept in
		// memory.
		Game.onGameThread(() -> {
			Game.set(main, "rankNames", null);
			Game.call(main, "loadRanking");
			return null;
		});
		assertArrayEquals("the ranking is saved", names, (String[]) Game.get(main, "rankNames"));
		assertArrayEquals(scores, (int[]) Game.get(main, "rankScores"));
		// the right soft key: fire, which the ranking also names, is taken by the results' own check first
		Game.press(Game.SOFT_RIGHT);
		Object menu = Game.awaitScreen("unnamed.MainScreen");
		assertEquals("back to the menu", 1, Game.getInt(menu, "menuState"));
		assertFalse(Game.output().contains("Exception"));
	}
}
