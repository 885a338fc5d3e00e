/*
 * Calls the game's scoring and saving methods directly on the game thread, in the first story
 * level, and checks their results. The covered rules are minimap blocks, ranking insertion, the
 * time bonus and rank thresholds, and the record-store round trip. The minimap and time tests put
 * back what they changed; the ranking and store tests leave their last values in place. There is
 * no fixed method order, so the tests must not rely on each other.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules behind the round results and the saved records, called on the running game (in the first
 * story level) between two frames.
 */
public class ScoreRulesTest {
	/**
	 * The pixel values `markBlock` writes for a free tile and for a collectible tile.
	 */
	static final int FREE = -16711681, STAR = -65536;
	static Object game;
	static Class<?> main, level;

	@BeforeClass
	public static void start() {
		game = StoryPlay.startStory(Menus.coverMenu(false), true);
		main = Game.type("unnamed.GameMain");
		level = Game.type("unnamed.Level");
	}

	/** The minimap pixels that markBlock sets for one tile, after clearing the buffer. */
	static int[] markedAlone(int row, int col, int spanX, int spanY) {
		// A fresh 60 by 60 buffer, all zero, is set as the static pixelBuffer, so it holds only
		// what this one call draws.
		int[] buffer = new int[3600];
		Game.set(main, "pixelBuffer", buffer);
		Game.call(game, "markBlock", row, col, spanX, spanY);
		return buffer;
	}

	@Test
	public void aMinimapCellIsABlockOfSpanXBySpanYPixels() {
		Game.onGameThread(() -> {
			short[][] tiles = StoryPlay.tiles(game);
			int rows = tiles.length, cols = tiles[0].length;
			// One cell covers `60 / size` pixels each way, at least 1: 20 columns give 3, while 80
			// would give 0 and so 1.
			int spanX = Math.max(1, 60 / cols), spanY = Math.max(1, 60 / rows);
			int row = -1, col = -1;
			// Finds the first inner tile with none of the bits 0x8000, 0x4000 or 0x800 set.
			for (int r = 1; r < rows - 1 && row < 0; r++) {
				for (int c = 1; c < cols - 1 && row < 0; c++) {
					if ((tiles[r][c] & 0xC800) == 0) {
						row = r;
						col = c;
					}
				}
			}
			short tile = tiles[row][col];
			int[] expected = new int[3600];
			for (int y = 0; y < spanY; y++) {
				for (int x = 0; x < spanX; x++) {
					expected[(row * 60 / rows + y) * 60 + col * 60 / cols + x] = FREE;
				}
			}
			assertArrayEquals("a free tile", expected, markedAlone(row, col, spanX, spanY));
			// Adding 0x800 turns the tile collectible, so the same block is drawn in STAR.
			tiles[row][col] = (short) (tile | 0x800);
			assertArrayEquals("a collectible tile", replace(expected, FREE, STAR),
					markedAlone(row, col, spanX, spanY));
			tiles[row][col] = (short) (tile | 0x8000);
			assertArrayEquals("a blocking tile is not drawn", new int[3600], markedAlone(row, col, spanX, spanY));
			// Puts the tile back and rebuilds the minimap, so the running game draws the real
			// level again.
			tiles[row][col] = tile;
			Game.call(game, "buildMiniMap");
			return null;
		});
	}

	static int[] replace(int[] pixels, int from, int to) {
		// Works on a copy so the expected free-tile array stays unchanged.
		int[] result = pixels.clone();
		for (int i = 0; i < result.length; i++) {
			result[i] = result[i] == from ? to : result[i];
		}
		return result;
	}

	@Test
	public void theRankingKeepsTheFiveBestHighestFirst() {
		Game.onGameThread(() -> {
			// `insertRanking` stores the name currently in the name input, so the expected arrays
			// use it.
			String name = (String) Game.call(Game.get(game, "nameInput"), "getText");
			Game.set(main, "rankNames", null);
			Game.set(main, "rankScores", null);
			// With null arrays the insert creates a ranking of one entry.
			insert(50);
			assertArrayEquals(new String[] {name}, (String[]) Game.get(main, "rankNames"));
			assertArrayEquals(new int[] {50}, (int[]) Game.get(main, "rankScores"));

			Game.set(main, "rankNames", new String[] {"a", "b", "c"});
			Game.set(main, "rankScores", new int[] {90, 70, 30});
			insert(50);
			assertArrayEquals(new String[] {"a", "b", name, "c"}, (String[]) Game.get(main, "rankNames"));
			assertArrayEquals(new int[] {90, 70, 50, 30}, (int[]) Game.get(main, "rankScores"));

			Game.set(main, "rankNames", new String[] {"a", "b", "c", "d", "e"});
			Game.set(main, "rankScores", new int[] {90, 70, 50, 30, 10});
			// With five entries, 60 goes between 70 and 50 and the lowest, 10, falls off;
			// inserting 100 next puts it first and drops 30.
			insert(60);
			assertArrayEquals(new String[] {"a", "b", name, "c", "d"}, (String[]) Game.get(main, "rankNames"));
			assertArrayEquals(new int[] {90, 70, 60, 50, 30}, (int[]) Game.get(main, "rankScores"));
			insert(100);
			assertArrayEquals(new int[] {100, 90, 70, 60, 50}, (int[]) Game.get(main, "rankScores"));
			return null;
		});
	}

	static void insert(int totalScore) {
		Game.set(main, "totalScore", totalScore);
		Game.call(game, "insertRanking");
	}

	@Test
	public void timeBonusAndRankFollowTheShareOfTimeLeft() {
		Game.onGameThread(() -> {
			Object maxTime = Game.get(level, "maxTime"), timer = Game.get(level, "timer");
			Object collectibleCount = Game.get(main, "collectibleCount"), bonusBase = Game.get(game, "bonusBase");
			Object remaining = Game.get(game, "remainingTime");
			// With 1000 ms and a base of 100, the table shows the steps: 500 ms or more gives 200,
			// 400 gives 150, 300 gives 120, 200 gives 100, 100 gives 80, and below 100 gives 0.
			Game.set(level, "maxTime", 1000L);
			Game.set(game, "bonusBase", 100);
			long[] left = {1000, 500, 499, 400, 399, 300, 299, 200, 199, 100, 99, 0};
			int[] bonus = {200, 200, 150, 150, 120, 120, 100, 100, 80, 80, 0, 0};
			for (int i = 0; i < left.length; i++) {
				Game.set(game, "remainingTime", left[i]);
				assertEquals(left[i] + " ms of 1000 left", bonus[i], Game.call(game, "getTimeBonus"));
			}
			// the whole is the level's time and 10 s for each collectible tile: 60 s + 4 x 10 s
			Game.set(level, "timer", 60000L);
			Game.set(main, "collectibleCount", 4);
			long[] rankLeft = {40000, 39999, 30000, 29999, 20000, 19999, 10000, 9999, 0};
			// Of 100000 ms, 40000 or more gives rank 4, then 0, 1 and 2 for each lower 10000, and
			// 3 below 10000.
			int[] rank = {4, 0, 0, 1, 1, 2, 2, 3, 3};
			// Taken before the loop, so only the single rank-4 call adds to `comboCount`.
			int combo = Game.getInt(main, "comboCount");
			for (int i = 0; i < rankLeft.length; i++) {
				Game.set(game, "remainingTime", rankLeft[i]);
				assertEquals(rankLeft[i] + " ms of 100000 left", rank[i], Game.call(game, "getRank"));
			}
			assertEquals("only the best rank counts toward the medals", combo + 1, Game.getInt(main, "comboCount"));
			// Puts back every field the test changed.
			Game.set(level, "maxTime", maxTime);
			Game.set(level, "timer", timer);
			Game.set(main, "collectibleCount", collectibleCount);
			Game.set(game, "bonusBase", bonusBase);
			Game.set(game, "remainingTime", remaining);
			return null;
		});
	}

	@Test
	public void scoreLevelAndMedalsSurviveTheRecordStore() {
		Game.onGameThread(() -> {
			// bytes 0xD0 0xE0 0xF0 have the sign bit set
			Game.set(main, "totalScore", 0x00F0E0D0);
			Game.set(game, "level", 7);
			Game.call(game, "saveProgress");
			Game.set(main, "totalScore", 0);
			Game.set(game, "level", 0);
			Game.call(game, "loadProgress");
			assertEquals(0x00F0E0D0, Game.getInt(main, "totalScore"));
			assertEquals(7, Game.getInt(game, "level"));

			// 0x281 sets bits 0, 7 and 9, so several medals are saved and reloaded together.
			Game.set(main, "unlockedMask", 0x281);
			Game.call(game, "saveCredit");
			Game.set(main, "unlockedMask", 0);
			Game.call(main, "loadCredit");
			assertEquals(0x281, Game.getInt(main, "unlockedMask"));

			return null;
		});
	}
}
