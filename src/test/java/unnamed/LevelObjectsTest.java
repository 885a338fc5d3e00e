/*
 * Checks how each kind of level object behaves against the hero, each test in a small level built
 * with TestLevel and driven by held or walked keys. `play` opens a level, waits for it to fade in
 * and then fetches the hero. After that, `game` and `hero` are shared by the helpers and
 * assertions of the running test. Object state is read by reflection through Game (positions,
 * `mode`, `state`, `energy`). An `@After` check fails any test whose captured output mentions an
 * exception.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.StoryPlay.col;
import static unnamed.StoryPlay.row;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level's objects: a pushed box, a booster, a launcher, a door opened by script and a
 * warp, each in its own test level, the hero moved with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelObjectsTest {
	/** Water: a floor tile that blocks in state 0 only. */
	static final int WATER = 0x4000;
	/**
	 * Static and overwritten by every `play` call, so `entity` and `mode` always read from the
	 * level opened last.
	 */
	static Object game, hero;

	@BeforeClass
	public static void start() {
		// The same call Menus.coverMenu makes with its music flag, here false, made once before
		// every test.
		Game.title(false);
	}

	/** Opens the level and waits until it has faded in and takes keys. */
	static void play(TestLevel level, int id) {
		// The returned game object is kept so the fade-in wait below and `entity` can read its
		// fields.
		game = level.play(id);
		Game.await("the level fades in", () -> Game.getInt(game, "stepIndex") <= 0);
		// Read only after the fade-in, from a static field of GameMain, so it is the hero of the
		// level just opened.
		hero = Game.get(Game.type("unnamed.GameMain"), "hero");
	}

	/**
	 * Linear scan of the map's entities that returns the first one of the kind, so with duplicates
	 * the earliest in the array wins; an AssertionError naming the kind fails the test instead of
	 * a null reaching later reads.
	 */
	static Object entity(int kind) {
		for (Object entity : (Object[]) Game.get(Game.get(game, "map"), "entities")) {
			if (Game.getInt(entity, "kind") == kind) {
				return entity;
			}
		}
		throw new AssertionError("no entity of kind " + kind);
	}

	/** The record of sprite_family.bin for a kind. */
	static Object family(int kind) {
		// Same first-match scan as `entity`, over the static `families` array of Entity, matching
		// its `type` field.
		for (Object family : (Object[]) Game.get(Game.type("unnamed.Entity"), "families")) {
			if (Game.getInt(family, "type") == kind) {
				return family;
			}
		}
		throw new AssertionError("no family of kind " + kind);
	}

	static int mode(Object entity) {
		return Game.getInt(entity, "mode");
	}

	@After
	public void nothingFailed() {
		// Runs after each test, so one test's logged exception fails that test even when its own
		// assertions passed.
		assertFalse(Game.output().contains("Exception"));
	}

	@Test
	public void a_theHeroPushesABoxUpToAWall() {
		// `entity` takes kind, column, row: the hero (kind 1) starts at column 3 and the box (kind
		// 12) at column 12, both on row 5.
		play(new TestLevel(20, 15, 600).entity(1, 3, 5, 0).entity(12, 12, 5, 0), 81);
		Object box = entity(12);
		Game.walk(Game.RIGHT, "the box is pushed to column 18", () -> col(box) == 18);
		// Ten more frames of the right key show the box does not move past column 18 once it is
		// stopped.
		Game.hold(Game.RIGHT, 10);
		// Cell centres are `cell * 16 + 8`: column 18 gives 296 and row 5 gives 88.
		assertEquals("the wall at column 19 stops it", 18 * 16 + 8, Game.getInt(box, "posX"));
		assertEquals(5 * 16 + 8, Game.getInt(box, "posY"));
		assertEquals("the hero stays behind it", 17, col(hero));
	}

	@Test
	public void b_aBoosterSendsTheHeroSlidingOnInItsDirection() {
		// The booster's direction comes from its family record; the step and key tables are
		// indexed the same way, 0 up, 1 down, 2 left, 3 right.
		int direction = ((int[]) Game.get(family(22), "extraValues"))[0];
		int[] colStep = {0, 0, -1, 1}, rowStep = {-1, 1, 0, 0}, keys = {Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT};
		// The hero starts three cells before the booster at (10, 7), against its direction. For
		// direction 3 (right), column step 1 puts the hero at column 7, row 7.
		play(new TestLevel(20, 15, 600).entity(1, 10 - 3 * colStep[direction], 7 - 3 * rowStep[direction], 0)
				.entity(22, 10, 7, 0), 82);
		assertEquals("the hero may be boosted", 1, Game.getInt(hero, "energy"));
		Game.walk(keys[direction], "the hero reaches the booster", () -> Game.getInt(hero, "state") == 1);
		// The expected end cells, (10, 1), (10, 13), (1, 7) and (18, 7), are the cells next to the
		// edges of the 20 by 15 level; `posX == targetX` makes sure the slide has stopped and is
		// not just passing.
		Game.await("the hero slides to the wall", () -> col(hero) == new int[] {10, 10, 1, 18}[direction]
				&& row(hero) == new int[] {1, 13, 7, 7}[direction] && Game.getInt(hero, "posX") == Game.getInt(hero, "targetX"));
		assertEquals("the boost is spent", 0, Game.getInt(hero, "energy"));
		Game.await("the slide ends", () -> Game.getInt(hero, "state") == 0);
		// Once `state` is back to 0, `speed` must equal `baseSpeed` again.
		assertEquals("at the hero's own speed", Game.getInt(hero, "baseSpeed"), Game.getInt(hero, "speed"));
	}

	@Test
	public void c_aLauncherLetsTheHeroCrossWaterThenLand() {
		TestLevel level = new TestLevel(20, 15, 600).entity(1, 3, 5, 0).entity(26, 5, 5, 0);
		// Columns 7 and 8 are water on every inner row, so the hero can only get past them by
		// being launched.
		for (int row = 1; row < 14; row++) {
			level.tile(7, row, WATER).tile(8, row, WATER);
		}
		play(level, 83);
		Object launcher = entity(26);
		// `mode` 5 is the hero inside the launcher, then `mode` 3 with `state` 1 while it is
		// launched.
		Game.walk(Game.RIGHT, "the hero gets in", () -> mode(hero) == 5);
		assertNotEquals("the launcher closes", 0, mode(launcher));
		Game.await("the hero is launched", () -> mode(hero) == 3 && Game.getInt(hero, "state") == 1);
		// Column 10 is two cells past the water, so a landing before it would have put the hero on
		// water.
		Game.walk(Game.RIGHT, "the hero is past the water", () -> col(hero) >= 10);
		Game.await("the hero lands", () -> mode(hero) == 0);
		assertEquals(0, Game.getInt(hero, "state"));
		assertTrue(col(hero) >= 10);
		Game.await("the launcher opens again", () -> mode(launcher) == 0);
	}

	@Test
	public void d_aScriptOpensADoorWhenTheHeroStepsOnASwitch() {
		TestLevel level = new TestLevel(20, 15, 600).entity(1, 3, 5, 0).entity(37, 8, 5, 0);
		for (int row = 1; row < 14; row++) {
			// Column 8 is wall on every inner row except row 5, the door's cell, so the door is
			// the only way across.
			level.tile(8, row, row == 5 ? TestLevel.FLOOR : TestLevel.WALL);
		}
		// The wall below (7, 5) makes walking down from the switch stop on row 5, in line with the
		// door.
		level.tile(7, 6, TestLevel.WALL);
		// Trigger 0, the switch at cell (7, 4), runs function 0: API 114 (set state) door 1 to 1.
		level.trigger(255, 0, 255, 0, 0, 0, 7, 4, 8, 5).script(new String[0], 1, new int[] {6},
				67, 0, 1, 1, 8, 0, // define function 0 (1 parameter), stop
				2, 1, 2, 1, 61, 114, 2, 8, 66, 0); // function 0: push 1, push 1, API 114, pop, return
		play(level, 85);
		Object door = entity(37);
		Game.walk(Game.RIGHT, "the hero is at the door", () -> col(hero) == 7);
		Game.hold(Game.RIGHT, 5);
		// Five frames of holding right against the closed door (`mode` 0) leave the hero at column
		// 7.
		assertEquals("the closed door stops the hero", 7, col(hero));
		assertEquals(0, mode(door));
		// Stepping up onto the switch at (7, 4) fires trigger 0. Its script sets the door's state,
		// and `passable` turns 1 before the door's `mode` shows it open.
		Game.walk(Game.UP, "the switch opens the door", () -> Game.getInt(door, "passable") == 1);
		Game.await("the door is open", () -> mode(door) == 1);
		Game.walk(Game.DOWN, "the hero is back before the door", () -> Game.getInt(hero, "posY") == 5 * 16 + 8);
		Game.walk(Game.RIGHT, "the hero goes through", () -> col(hero) >= 10);
	}

	@Test
	public void e_aWarpTakesTheHeroAcrossAWallToItsRouteCell() {
		// The warp (kind 11) at (5, 5) takes two more values, column 14 and row 9, the route cell
		// the test expects the hero to reach.
		TestLevel level = new TestLevel(20, 15, 600).entity(1, 3, 5, 0).entity(11, 5, 5, 0, 14, 9);
		for (int row = 1; row < 14; row++) {
			// The wall on column 9 spans every inner row, so the hero can reach column 14 only
			// through the warp.
			level.tile(9, row, TestLevel.WALL);
		}
		play(level, 86);
		Object warp = entity(11);
		// `mode` 11 is the hero being warped; the end check requires the centre of cell (14, 9),
		// pixels (232, 152).
		Game.walk(Game.RIGHT, "the hero steps on the warp", () -> mode(hero) == 11);
		Game.await("the hero walks to the route cell", () -> mode(hero) == 0 && Game.getInt(hero, "state") == 0
				&& Game.getInt(hero, "posX") == 14 * 16 + 8 && Game.getInt(hero, "posY") == 9 * 16 + 8);
		Game.await("the warp is back", () -> mode(warp) == 0);
	}
}
