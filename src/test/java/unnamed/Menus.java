package unnamed;

/** Ways through the menus that several menu tests take, with the keys a player presses. */
final class Menus {
	private Menus() {
	}

	/** The cover menu, reached from the title with a key, music on or off. */
	static Object coverMenu(boolean music) {
		Object main = Game.title(music);
		Game.press(Game.FIRE);
		return await(main, 1);
	}

	/** Waits until the shown MainScreen is in the state and takes keys (its rows no longer animate). */
	static Object await(Object main, int menuState) {
		Game.await("menu state " + menuState, () -> Game.screen() == main && Game.getInt(main, "menuState") == menuState
				&& !(Boolean) Game.get(main, "animating"));
		return main;
	}

	/** Moves the cover menu to an item with the right key and fires it. */
	static void choose(Object main, int item) {
		for (int presses = 0; presses < 6 && Game.getInt(main, "selectedIndex") != item; presses++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
	}

	/** Leaves a level through its own menu (left soft key, last item) back to the cover menu. */
	static Object leaveLevel() {
		Object level = Game.screen();
		Game.await("the level takes keys", () -> Game.getInt(level, "mode") == 0 && Game.getInt(level, "stepIndex") == 0
				&& !(Boolean) Game.get(Game.get(Game.type("unnamed.GameCanvas"), "instance"), "showingMessage"));
		Game.press(Game.SOFT_LEFT);
		Game.await("the level's menu", () -> Game.getInt(level, "mode") == 1);
		Game.press(Game.UP);
		Game.await("the last item", () -> Game.getInt(level, "menuCursor") == 3);
		Game.press(Game.FIRE);
		Object main = Game.awaitScreen("unnamed.MainScreen");
		return await(main, 1);
	}

	/** The GameMain that a menu choice starts, once loaded. */
	static Object level() {
		return Game.awaitScreen("unnamed.GameMain");
	}
}
