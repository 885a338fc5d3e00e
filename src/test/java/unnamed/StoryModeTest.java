/*
 * Walks the menus from the cover through story and challenge modes and checks the levels, hero,
 * saved records and messages each path gives. main and game carry the menu and the level from one
 * test to the next, so the tests depend on running in name order. Each test starts where the
 * previous one left off. Saved progress and the story-finished mark are written on the game thread
 * to steer later tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode (new game, continue) and challenge mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryModeTest {
	private static Object main;
	private static Object game;

	/** Record 1 of a RecordStore the game keeps, or null when it holds none. */
	private static byte[] savedRecord(String name) throws Exception {
		// Opening with create set to true makes a missing store empty, so the result is null
		// rather than an exception.
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} finally {
			store.closeRecordStore();
		}
	}

	/** From the cover menu: the start item, then story (choice 0) or challenge (choice 1) in its row. */
	private static void chooseMode(int choice) {
		Menus.choose(main, 0);
		Menus.await(main, 2);
		int[] choices = (int[]) Game.get(main, "choiceValues");
		// One RIGHT press suits a row of two choices: if the current item is not the wanted one,
		// it is the other one.
		if (Game.getInt(main, "mainChoice") != choices[choice]) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
	}

	@BeforeClass
	public static void start() {
		main = Menus.coverMenu(false);
	}

	@Test
	public void a_newGamePlaysThePrologueSkippedByLeftSoftKeyThenLevel43WithItsHeroAndSavesProgress() throws Exception {
		chooseMode(0);
		Menus.await(main, 7);
		// The default item here is continue (b_ takes it with FIRE alone), so RIGHT selects new
		// game.
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		game = Menus.level();
		assertEquals("the prologue plays", 1, Game.getInt(game, "stage"));
		Game.await("the prologue's first text shows", () -> Game.getInt(game, "stepIndex") > 0);
		// The first left soft key skips the story part (sceneStep reaches 1), and the second ends
		// the prologue.
		Game.press(Game.SOFT_LEFT);
		Game.await("the story part is skipped", () -> Game.getInt(game, "sceneStep") >= 1);
		Game.press(Game.SOFT_LEFT);
		Game.await("the level begins", () -> Game.getInt(game, "stage") == 0);
		assertEquals(43, Game.getInt(Game.type("unnamed.Level"), "mapId"));
		Object hero = Game.get(Game.type("unnamed.GameMain"), "hero");
		assertNotNull("the hero", hero);
		assertEquals(1, Game.getInt(hero, "kind"));
		assertTrue(Arrays.asList((Object[]) Game.get(Game.get(game, "map"), "entities")).contains(hero));
		// A new game writes a one-byte level index and a four-byte score, both zero.
		assertArrayEquals("level 0 saved", new byte[] {0}, savedRecord("gulu_level"));
		assertArrayEquals("score 0 saved", new byte[4], savedRecord("guluPlan"));
	}

	@Test
	public void b_continueBringsBackTheSavedLevelAndTotalScore() {
		Class<?> gameMain = Game.type("unnamed.GameMain");
		Game.onGameThread(() -> {
			// The level and score are set and saved in one game-thread call, so continue must read
			// them back: level 3 loads map 19.
			Game.set(game, "level", 3);
			Game.set(gameMain, "totalScore", 4321);
			return Game.call(game, "saveProgress");
		});
		main = Menus.leaveLevel();
		chooseMode(0);
		Menus.await(main, 7);
		Game.press(Game.FIRE);
		game = Menus.level();
		assertEquals(3, Game.getInt(game, "level"));
		assertEquals(19, Game.getInt(Game.type("unnamed.Level"), "mapId"));
		assertEquals(4321, Game.getInt(gameMain, "totalScore"));
	}

	@Test
	public void c_challengeBeforeTheStoryIsFinishedAsksToFinishItFirst() {
		// Level 3, where b_ left off, opens with a cutscene that must be skipped before the menus
		// can be reached.
		Game.press(Game.SOFT_LEFT);
		Game.await("the cutscene is skipped", () -> Game.getInt(game, "stage") == 0);
		main = Menus.leaveLevel();
		chooseMode(1);
		Menus.await(main, 6);
		assertEquals(0, Game.getInt(main, "messageType"));
		assertTrue(String.join("", (String[]) Game.get(main, "messageLines")).contains("请先通关剧情模式"));
		Class<?> utils = Game.type("unnamed.GameUtils");
		// Trailing delimiters make no empty pieces, and a string of only delimiters makes none at
		// all.
		assertEquals("a run of delimiters at the end", 1, ((String[]) Game.call(utils, "splitAtChar", "ab|||", '|', 260)).length);
		assertEquals(0, ((String[]) Game.call(utils, "splitAtChar", "|||", '|', 260)).length);
		Game.press(Game.FIRE);
		Menus.await(main, 2);
		Game.press(Game.SOFT_RIGHT);
		Menus.await(main, 1);
	}

	@Test
	public void d_challengeAfterTheStoryIsFinishedLoadsLevelOrderBWithoutCutscene() {
		// Once the story is marked finished, the challenge message has type 1, and FIRE goes on to
		// the level instead of back.
		Game.onGameThread(() -> Game.call(game, "saveFinish"));
		chooseMode(1);
		Menus.await(main, 6);
		assertEquals(1, Game.getInt(main, "messageType"));
		Game.press(Game.FIRE);
		game = Menus.level();
		assertEquals("no cutscene", 0, Game.getInt(game, "stage"));
		assertEquals(1, Game.getInt(Game.type("unnamed.GameMain"), "challengeMode"));
		assertEquals(40, Game.getInt(Game.type("unnamed.Level"), "mapId"));
		// The challenge starts from a score of 0 even though 4321 was saved in b_.
		assertEquals(0, Game.getInt(Game.type("unnamed.GameMain"), "totalScore"));
		assertFalse(Game.output().contains("Exception"));
	}
}
