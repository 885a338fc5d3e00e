/*
 * Plays the first story level through the real menus, then the second. A class-wide setup starts
 * the story once and keeps `game` and `hero` for both tests, and name order makes the second test
 * continue from the first. The first test walks into each open neighbour cell and back, checking
 * the hero's drawing in the screen pixels, then walks to a wall and takes every star until the
 * round ends. The second test moves on a level and lets the time run out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.StoryPlay.col;
import static unnamed.StoryPlay.free;
import static unnamed.StoryPlay.row;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing a level of the story, from its first step to the end of the round. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {
	static Object game, hero;

	@BeforeClass
	public static void start() {
		game = StoryPlay.startStory(Menus.coverMenu(false), true);
		hero = StoryPlay.hero();
	}

	/**
	 * Screen pixels are 320 wide in row-major order; masking to the low 24 bits drops the top byte
	 * before colours are compared. For (40, 24) the index is 24 * 320 + 40 = 7720.
	 */
	static int colourAt(int x, int y) {
		return Game.pixels()[y * 320 + x] & 0xFFFFFF;
	}

	@Test
	public void a_theHeroWalksStopsAtWallsAndTakesTheStarsUntilTheRoundEnds() {
		assertEquals(0, Game.getInt(game, "level"));
		int walked = 0;
		for (int dir = 0; dir < 4; dir++) {
			int row = row(hero), col = col(hero), toRow = row + StoryPlay.ROW_STEP[dir], toCol = col + StoryPlay.COL_STEP[dir];
			// Only cells that are free and hold no star are tried, so walking there and back never
			// changes `progress`.
			if (free(game, toRow, toCol) && !StoryPlay.starAt(game, toRow, toCol)) {
				// Waits until the hero's cell and the target cell differ in colour, so the hero
				// has been drawn before both colours are taken.
				Game.await("the hero is drawn", () -> colourAt(col * 16 + 8, row * 16 + 8) != colourAt(toCol * 16 + 8, toRow * 16 + 8));
				int heroColour = colourAt(col * 16 + 8, row * 16 + 8), floor = colourAt(toCol * 16 + 8, toRow * 16 + 8);
				assertTrue("an arrow key walks", StoryPlay.step(StoryPlay.ARROWS[dir]));
				assertEquals(toRow * 16 + 8, Game.getInt(hero, "posY"));
				assertEquals(toCol * 16 + 8, Game.getInt(hero, "posX"));
				Game.await("the hero is drawn where it went", () -> colourAt(toCol * 16 + 8, toRow * 16 + 8) == heroColour
						&& colourAt(col * 16 + 8, row * 16 + 8) == floor);
				// `dir ^ 1` swaps 0 with 1 and 2 with 3. The letter key for that direction must
				// bring the hero back to the start cell, as the next assertions check.
				assertTrue("a letter key walks", StoryPlay.step(StoryPlay.LETTERS[dir ^ 1]));
				assertEquals(row, row(hero));
				assertEquals(col, col(hero));
				walked++;
			}
		}
		// Fails if no neighbour was open, since then no walking was checked.
		assertTrue(walked > 0);

		// `step` returns false once the hero cannot move; the 64 cap fails the test rather than
		// looping forever.
		for (int steps = 0; StoryPlay.step(Game.LEFT); steps++) {
			assertTrue(steps < 64);
		}
		assertFalse("a wall stops the hero", free(game, row(hero), col(hero) - 1));
		assertEquals(col(hero) * 16 + 8, Game.getInt(hero, "posX"));

		int stars = Game.getInt(Game.type("unnamed.GameMain"), "maxStars");
		assertTrue(stars > 0);
		// Counting starts past whatever `progress` already holds. With 3 stars and none taken,
		// `mode` stays 0 after stars 1 and 2 and turns 3 after star 3.
		for (int taken = Game.getInt(game, "progress") + 1; taken <= stars; taken++) {
			StoryPlay.collectStar(game);
			assertEquals("the HUD's count", taken, Game.getInt(game, "progress"));
			assertEquals(taken < stars ? 0 : 3, Game.getInt(game, "mode"));
		}
		for (Object entity : (Object[]) Game.get(Game.get(game, "map"), "entities")) {
			// A star entity (kind 24) counts as taken when its `mode` is 2.
			assertTrue("every star is taken", Game.getInt(entity, "kind") != 24 || Game.getInt(entity, "mode") == 2);
		}
		assertTrue("the round ends with its banner", Game.getInt(game, "pauseTicks") > 0);
		int row = row(hero), col = col(hero);
		Game.hold(Game.RIGHT, 5);
		assertEquals("no more walking", col, col(hero));
		assertEquals(row, row(hero));
		assertFalse(Game.output().contains("Exception"));
	}

	@Test
	public void b_runningOutOfTimeEndsTheRound() {
		// Depends on the round ended by the first test.
		StoryPlay.onToNextLevel(game);
		assertEquals("the next level", 1, Game.getInt(game, "level"));
		assertEquals(0, Game.getInt(game, "progress"));

		StoryPlay.runOutOfTime(game);
		// `remainingTime` is a long field, so it is compared with the boxed `0L`.
		assertEquals(0L, Game.get(game, "remainingTime"));
		assertTrue(Game.getInt(game, "progress") < Game.getInt(Game.type("unnamed.GameMain"), "maxStars"));
		assertTrue("the round ends with its banner", Game.getInt(game, "pauseTicks") > 0);
		// Fetched again after the level change; the class-wide `hero` is not reused here.
		Object hero = StoryPlay.hero();
		int col = col(hero);
		Game.hold(Game.LEFT, 5);
		assertEquals("no more walking", col, col(hero));
		assertFalse(Game.output().contains("Exception"));
	}
}
