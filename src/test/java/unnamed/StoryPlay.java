package unnamed;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.microemu.MIDletBridge;

/**
 * Goes where a player goes: from the splash through the cover menu into a story level, skips its
 * opening with the left soft key, and walks the hero cell by cell to the stars (kind 24).
 */
final class StoryPlay {
	/** Directions up, down, left, right: row and column steps, arrow keys and letter keys. */
	static final int[] ROW_STEP = {-1, 1, 0, 0}, COL_STEP = {0, 0, -1, 1};
	static final int[] ARROWS = {Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT};
	static final int[] LETTERS = {Game.KEY_UP, Game.KEY_DOWN, Game.KEY_LEFT, Game.KEY_RIGHT};

	private StoryPlay() {
	}

	/** From the cover menu: story, then new game or continue; returns the GameMain in play. */
	static Object startStory(Object menu, boolean newGame) {
		Game.await("the cover menu is loaded", () -> Game.getInt(menu, "loadStage") >= 100);
		Game.await("the cover menu is idle", () -> !(Boolean) Game.get(menu, "animating"));
		Game.press(Game.FIRE);
		Game.await("the story or challenge menu", () -> Game.getInt(menu, "menuState") == 2);
		Game.press(Game.FIRE);
		Game.await("the new game or continue menu", () -> Game.getInt(menu, "menuState") == 7);
		if (newGame) {
			Game.press(Game.LEFT);
		}
		Game.press(Game.FIRE);
		return skipToPlay(Game.awaitScreen("unnamed.GameMain"));
	}

	/** Skips a level's opening with the left soft key and waits until the hero can move. */
	static Object skipToPlay(Object game) {
		long end = System.currentTimeMillis() + 30000;
		while (Game.getInt(game, "loadStage") < 100 || Game.getInt(game, "stage") != 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the opening was not skipped");
			}
			if (Game.getInt(game, "loadStage") >= 100) {
				Game.press(Game.SOFT_LEFT);
			}
			Game.frames(5);
		}
		Game.await("the level fades in", () -> Game.getInt(game, "stepIndex") <= 0 && Game.getInt(game, "mode") == 0);
		return game;
	}

	/** From the end of a round with all stars: past the banner and the figures to the next level. */
	static void onToNextLevel(Object game) {
		Game.await("the banner ends", () -> Game.getInt(game, "pauseTicks") == 0);
		Game.press(Game.FIRE);
		Game.await("the figures are all shown", () -> Game.getInt(Game.type("unnamed.GameMain"), "phase") >= 6);
		int level = Game.getInt(game, "level");
		Game.press(Game.FIRE);
		Game.await("the next level", () -> Game.getInt(game, "level") == level + 1);
		skipToPlay(game);
	}

	/** Moves the level's clock, which runs from clockStart, on by the level's whole time. */
	static void runOutOfTime(Object game) {
		Game.onGameThread(() -> {
			Game.set(game, "clockStart", (Long) Game.get(game, "clockStart") - (Long) Game.get(Game.type("unnamed.Level"), "maxTime"));
			return null;
		});
		Game.await("the time is up", () -> Game.getInt(game, "mode") == 3);
	}

	static Object hero() {
		return Game.get(Game.type("unnamed.GameMain"), "hero");
	}

	static int row(Object entity) {
		return Game.getInt(entity, "posY") / 16;
	}

	static int col(Object entity) {
		return Game.getInt(entity, "posX") / 16;
	}

	static short[][] tiles(Object game) {
		return (short[][]) Game.get(Game.get(game, "map"), "tiles");
	}

	static boolean free(Object game, int row, int col) {
		short[][] tiles = tiles(game);
		return row >= 0 && col >= 0 && row < tiles.length && col < tiles[0].length && (tiles[row][col] & 0xC000) == 0;
	}

	/** True if a star (kind 24), taken or not, is at the cell. */
	static boolean starAt(Object game, int row, int col) {
		for (Object entity : (Object[]) Game.get(Game.get(game, "map"), "entities")) {
			if (Game.getInt(entity, "kind") == 24 && row(entity) == row && col(entity) == col) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Taps a key (pressed and released before the next frame, so it is seen in one frame only) and
	 * waits until the hero stands still again; true if it changed cell.
	 */
	static boolean step(int key) {
		Object hero = hero();
		int row = row(hero), col = col(hero);
		Game.awaitNoKeys();
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Game.frames(1);
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end && (row(hero) == row && col(hero) == col
				|| Game.getInt(hero, "posX") != Game.getInt(hero, "targetX") || Game.getInt(hero, "posY") != Game.getInt(hero, "targetY"))) {
			Game.frames(1);
		}
		return row(hero) != row || col(hero) != col;
	}

	/** The first direction on a shortest free path from the hero to a star still out, or -1. */
	static int towardStar(Object game) {
		short[][] tiles = tiles(game);
		boolean[][] star = new boolean[tiles.length][tiles[0].length];
		for (Object entity : (Object[]) Game.get(Game.get(game, "map"), "entities")) {
			if (Game.getInt(entity, "kind") == 24 && Game.getInt(entity, "mode") != 2) {
				star[row(entity)][col(entity)] = true;
			}
		}
		int[][] firstDir = new int[tiles.length][tiles[0].length];
		for (int[] line : firstDir) {
			Arrays.fill(line, -2);
		}
		Object hero = hero();
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		queue.add(new int[] {row(hero), col(hero)});
		firstDir[row(hero)][col(hero)] = -1;
		while (!queue.isEmpty()) {
			int[] cell = queue.poll();
			if (star[cell[0]][cell[1]]) {
				return firstDir[cell[0]][cell[1]];
			}
			for (int dir = 0; dir < 4; dir++) {
				int r = cell[0] + ROW_STEP[dir], c = cell[1] + COL_STEP[dir];
				if (free(game, r, c) && firstDir[r][c] == -2) {
					firstDir[r][c] = firstDir[cell[0]][cell[1]] == -1 ? dir : firstDir[cell[0]][cell[1]];
					queue.add(new int[] {r, c});
				}
			}
		}
		return -1;
	}

	/** Walks to the nearest star still out until it is taken, using arrows and letter keys in turn. */
	static void collectStar(Object game) {
		int before = Game.getInt(game, "progress");
		long end = System.currentTimeMillis() + 30000;
		for (int count = 0; Game.getInt(game, "progress") == before && Game.getInt(game, "mode") == 0; count++) {
			int dir = towardStar(game);
			if (dir < 0 || System.currentTimeMillis() > end) {
				throw new AssertionError("no way to a star");
			}
			step(count % 2 == 0 ? ARROWS[dir] : LETTERS[dir]);
		}
	}

	/** Collects every star; the round ends with the last one. */
	static void collectAllStars(Object game) {
		while (Game.getInt(game, "mode") == 0) {
			collectStar(game);
		}
	}
}
