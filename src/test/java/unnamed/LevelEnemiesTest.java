/*
 * Plays small test levels to check three kinds of enemy. Each test builds a TestLevel, plays it
 * through LevelObjectsTest.play, finds entities by kind and follows their mode values: 5 and 7 are
 * the power-up steps, 6 is the hero's attack, 9 is a monster that was hit, and 4 is the hero
 * knocked back. The tests run in name order, and after each one the captured output must contain
 * no exception.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.LevelObjectsTest.entity;
import static unnamed.LevelObjectsTest.mode;
import static unnamed.LevelObjectsTest.play;
import static unnamed.StoryPlay.col;
import static unnamed.StoryPlay.row;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level's enemies: a power-up and the hero's attack, a cannon's balls, and a monster
 * that finds its way to the hero around a wall.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEnemiesTest {
	@BeforeClass
	public static void start() {
		Game.title(false);
	}

	/**
	 * Output collects over the whole run, so once one exception is printed every later test fails
	 * here as well.
	 */
	@After
	public void nothingFailed() {
		assertFalse(Game.output().contains("Exception"));
	}

	@Test
	public void a_aPowerUpLetsTheHeroAttackAMonster() {
		// The power-up (kind 33) lies two tiles below the hero and the monster (kind 15) lies to
		// the right, so walking down and then right reaches both.
		play(new TestLevel(20, 15, 600).entity(1, 3, 5, 0).entity(33, 3, 7, 0).entity(15, 13, 6, 0), 84);
		Object hero = LevelObjectsTest.hero, powerUp = entity(33), monster = entity(15);
		Object game = LevelObjectsTest.game;
		// The key is held only until the hero takes the power-up; the powered-up mode 7 comes
		// without keys.
		Game.walk(Game.DOWN, "the hero takes the power-up", () -> mode(hero) == 5);
		Game.await("the hero is powered up", () -> mode(hero) == 7);
		assertEquals("the power-up is spent for a while", 1, mode(powerUp));
		assertEquals(0, mode(monster));
		// The attack works only while powered up, and the hit adds 50 to a score that starts at 0.
		Game.walk(Game.RIGHT, "the hero attacks", () -> mode(hero) == 6);
		Game.await("the attack lands", () -> mode(monster) == 9);
		assertEquals(50, Game.getInt(game, "score"));
		Game.await("the attack ends", () -> mode(hero) == 7);
	}

	@Test
	public void b_aCannonFiresBallsThatKnockTheHeroBack() {
		// The hero stands in column 5, seven rows below the cannon (kind 45) and in its line of
		// fire.
		play(new TestLevel(20, 15, 600).entity(1, 5, 10, 0).entity(45, 5, 3, 0, 5, 13), 87);
		Object hero = LevelObjectsTest.hero, cannon = entity(45);
		Object[] entities = (Object[]) Game.get(Game.get(LevelObjectsTest.game, "map"), "entities");
		// The seven entities are the hero, the cannon and the five balls.
		assertEquals("five balls wait hidden", 7, entities.length);
		// The check runs on the game thread so that all of a ball's fields come from the same
		// frame.
		Game.await("a ball flies", () -> Game.onGameThread(() -> {
			for (Object ball : entities) {
				// A kind-90 entity in mode 0 is a ball in flight.
				if (Game.getInt(ball, "kind") == 90 && mode(ball) == 0) {
					assertSame(cannon, Game.get(ball, "owner"));
					// 5 * 16 + 8 is the centre of column 5, and 3 * 16 + 8 is the centre of the
					// cannon's row.
					assertEquals("from below the cannon", 5 * 16 + 8, Game.getInt(ball, "posX"));
					assertTrue(Game.getInt(ball, "posY") > 3 * 16 + 8);
					assertEquals("down its route", Game.getInt(ball, "posX"), Game.getInt(ball, "targetX"));
					// The target lies past row 10, the hero's row, so the ball flies through the
					// hero.
					assertTrue(Game.getInt(ball, "targetY") > 10 * 16);
					// lives counts the balls the cannon still holds: one flies and 4 remain, and
					// 887 waits for it to go back to 5.
					assertEquals("the cannon has one ball fewer", 4, Game.getInt(cannon, "lives"));
					return true;
				}
			}
			return false;
		}));
		Game.await("a ball hits the hero", () -> mode(hero) == 4);
		Game.await("the ball comes back", () -> Game.getInt(cannon, "lives") == 5);
		Game.await("the hero gets up", () -> mode(hero) == 0);
	}

	@Test
	public void c_aMonsterFindsItsWayAroundAWallToTheHero() {
		// The hero is at 5,3 and the monster (kind 14) is at 14,3, with a wall in column 10 from
		// row 1 to row 10 between them.
		TestLevel level = new TestLevel(20, 15, 600).entity(1, 5, 3, 0).entity(14, 14, 3, 0);
		for (int row = 1; row <= 10; row++) {
			level.tile(10, row, TestLevel.WALL);
		}
		play(level, 88);
		Object hero = LevelObjectsTest.hero, monster = entity(14);
		assertSame(monster, Game.get(Game.type("unnamed.GameMain"), "rival"));
		// The tiles are read live, so each check below sees the current map.
		short[][] tiles = (short[][]) Game.get(Game.get(LevelObjectsTest.game, "map"), "tiles");
		int[] lowest = {0};
		Game.await("the monster reaches the hero and attacks", () -> {
			// The tile under the monster must never have bit 0x8000 set.
			assertEquals("never inside a wall", 0, tiles[row(monster)][col(monster)] & 0x8000);
			// Tracks the deepest row reached; a value over 10 means the monster passed below the
			// wall's end.
			lowest[0] = Math.max(lowest[0], row(monster));
			return mode(monster) == 6;
		});
		assertTrue("it went round below the wall", lowest[0] > 10);
		// Next to the hero means within one tile on one axis and within two on the other.
		assertTrue("next to the hero", Math.abs(col(monster) - col(hero)) <= 1 && Math.abs(row(monster) - row(hero)) <= 2
				|| Math.abs(row(monster) - row(hero)) <= 1 && Math.abs(col(monster) - col(hero)) <= 2);
	}
}
