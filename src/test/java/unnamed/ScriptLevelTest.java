package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Bytecode.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level scripts. A kind-4 trigger's function runs at load and drives the script APIs,
 * waiting where they wait (message box, camera pan, key sequence, walk, mode transition); area and
 * touch triggers start their functions as the hero walks, subject to their conditions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptLevelTest {
	/** A plain walking actor kind (sprite_family.bin). */
	static final int ACTOR = 13;

	@BeforeClass
	public static void title() {
		Game.title(false);
	}

	static Object canvas() {
		return Game.get(Game.type("unnamed.GameCanvas"), "instance");
	}

	/** The entity whose value (its record's index; the level re-sorts the array) is id. */
	static Object entity(int id) {
		for (Object entity : (Object[]) Game.get(Game.get(Game.get(Game.type("unnamed.GameMain"), "instance"), "map"), "entities")) {
			if (Game.getInt(entity, "value") == id) {
				return entity;
			}
		}
		throw new AssertionError("no entity " + id);
	}

	static Object global(int index) {
		return ((Object[]) Game.get(Game.type("unnamed.ResourceFile"), "globals"))[index];
	}

	static int cameraX() {
		return Game.getInt(Game.type("unnamed.GameMain"), "cameraX");
	}

	static int cameraY() {
		return Game.getInt(Game.type("unnamed.GameMain"), "cameraY");
	}

	static boolean flag(String name) {
		return (Boolean) Game.get(canvas(), name);
	}

	@Test
	public void a_areaAndTouchTriggersFireByTheirConditions() {
		int[] main = {FUNCTION, 0, 1, 1, POP, FUNCTION, 1, 1, 1, POP, FUNCTION, 2, 1, 1, POP, FUNCTION, 3, 1, 1, POP,
				PUSH, 0, LIST, 1, STORE_GLOBAL, 0, LIST, 0, STORE_GLOBAL, 1, STOP};
		int[] touch = {PUSH, 1, GLOBAL, 0, PUSH, 0, STORE_ITEM}; // global 0 [0] = 1
		int at = main.length, size = log(0).length;
		int[] code = Bytecode.join(main, log(10), log(1), log(2), touch, log(3), new int[] {STOP});
		new TestLevel(20, 15, 300).entity(1, 2, 7, 0).entity(37, 11, 7, 0)
				.trigger(255, 0, 255, 0, 1, 0, 5, 7, 6, 8) // leaving area A
				.trigger(255, 0, 255, 0, 0, 0, 5, 7, 6, 8) // entering area A
				.trigger(0, 1, 255, 0, 0, 0, 8, 7, 9, 8) // entering area B once global 0 [0] is 1
				.trigger(245, 0, 255, 0, 2, 1) // touching actor 1, once a level
				.script(new String[0], 2, new int[] {at, at + size, at + 2 * size, at + 3 * size},
						code)
				.play(91);
		Object hero = entity(0);
		Game.await("the level starts", () -> Game.getInt(Game.get(Game.type("unnamed.GameMain"), "instance"), "stepIndex") == 0);
		Game.walk(Game.RIGHT, "the hero touches actor 1", () -> ((Vector<?>) global(1)).contains(3));
		Game.hold(Game.RIGHT, 10);
		assertEquals("A entered and left, B not yet, actor 1 touched once", "[1, 10, 3]", global(1).toString());
		Game.walk(Game.LEFT, "the hero walks back into B", () -> ((Vector<?>) global(1)).size() > 3 || Game.getInt(hero, "posX") / 16 < 8);
		assertEquals("B now entered", "[1, 10, 3, 2]", global(1).toString());
	}

	@Test
	public void b_scriptAtLoadDrivesTheApis() {
		int[] script = {
				PUSH, 0, PUSH, 2, PUSH, 7, BUILTIN, 112, 3, POP, // hero's attack = 7
				PUSH, 0, PUSH, 2, BUILTIN, 113, 2, STORE_GLOBAL, 1, // global 1 = hero's attack
				PUSH, 1, PUSH, 12, PUSH, 8, BUILTIN, 103, 3, POP, // actor 1 to cell 12,8
				BUILTIN, 109, 0, POP, // letterbox
				PUSH_STRING, 0, PUSH, 1, BUILTIN, 100, 2, POP, // message at actor 1, wait
				PUSH, 30, PUSH, 20, BUILTIN, 110, 2, POP, // pan the camera to cell 30,20, wait
				PUSH_STRING, 0, PUSH, 1, BUILTIN, 100, 2, POP,
				BUILTIN, 111, 0, POP, // camera back to the hero, letterbox off, wait
				PUSH, 30, PUSH_STRING, 1, BUILTIN, 105, 2, POP, // keys up, right, fire within 30 frames
				PUSH, 1, PUSH, 1, LIST, 1, PUSH, 2, LIST, 1, BUILTIN, 101, 3, POP, // actor 1: 2 down, wait
				PUSH, 2, PUSH, 2, BUILTIN, 114, 2, POP, // actor 2 to mode 2 (gone) after mode 12, wait
				PUSH, 2, BUILTIN, 115, 1, STORE_GLOBAL, 2, // global 2 = actor 2's mode
				BUILTIN, 116, 0, POP, // hint bubble, wait
				PUSH, 3, PUSH, 25, PUSH, 10, BUILTIN, 102, 3, POP, // actor 3 finds its way to 25,10
				RETURN_NONE};
		int[] main = {FUNCTION, 0, 0, 0, POP, STOP};
		new TestLevel(40, 30, 300).entity(1, 5, 5, 0).entity(ACTOR, 10, 5, 0).entity(ACTOR, 15, 5, 0).entity(ACTOR, 20, 5, 0)
				.trigger(255, 0, 255, 0, 4)
				.script(new String[] {"Hello", "urf"}, 3, new int[] {main.length}, Bytecode.join(main, script, new int[] {STOP}))
				.play(90);
		Object hero = entity(0), first = entity(1), second = entity(2), third = entity(3);
		Game.await("the first message", () -> flag("showingMessage"));
		assertEquals("API 112 sets the third argument", 7, Game.getInt(hero, "attack"));
		assertEquals("API 113 reads it", 7, global(1));
		assertEquals("API 103 places actor 1", 12 * 16 + 8, Game.getInt(first, "posX"));
		assertEquals(8 * 16 + 8, Game.getInt(first, "posY"));
		assertTrue("API 109", flag("letterboxed"));
		assertEquals(0, cameraX());

		Game.press(Game.FIRE);
		Game.await("the pan ends and the next message shows", () -> flag("showingMessage"));
		assertEquals(320, cameraX());
		assertEquals(200, cameraY());

		Game.press(Game.FIRE);
		Game.await("the key sequence", () -> flag("sequenceActive"));
		assertEquals("API 111 brings the camera back", 0, cameraX());
		assertEquals(0, cameraY());
		assertFalse(flag("letterboxed"));
		Game.press(Game.UP);
		Game.await("the first key counts", () -> Game.getInt(canvas(), "keySequenceIndex") == 1);
		Game.await("too slow: the sequence starts over", () -> Game.getInt(canvas(), "keySequenceIndex") == 0);
		assertTrue(flag("sequenceActive"));
		Game.press(Game.UP);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.await("the hint bubble", () -> flag("showingMessage"));
		assertEquals("the bubble of API 116", 1, Game.getInt(canvas(), "mode"));
		assertEquals("API 101: 2 down (+8, as followPath steps)", 8 * 16 + 8 + 40, Game.getInt(first, "posY"));
		assertNull(Game.get(first, "stepDirs"));
		assertEquals("API 114", 2, Game.getInt(second, "mode"));
		assertEquals("API 115", 2, global(2));
		assertEquals("the hero stayed while the script waited", 5 * 16 + 8, Game.getInt(hero, "posX"));

		Game.press(Game.FIRE);
		Game.await("actor 3 walks to 25,10", () -> Game.getInt(third, "posX") == 25 * 16 + 8
				&& Game.getInt(third, "posY") == 10 * 16 + 8);
		assertTrue("the script ran to its end", (Boolean) Game.get(Game.get(canvas(), "callback"), "halted"));
		assertFalse(Game.output().contains("Exception"));
	}

	@Test
	public void c_aMessageBoxTakesNewTextInPlaceOfTheOld() {
		Object view = Game.onGameThread(() -> Game.type("unnamed.RichTextView").getConstructor(String.class, int.class, int.class)
				.newInstance("one\ntwo\nthree", 100, 0));
		Game.onGameThread(() -> Game.call(view, "setText", "four"));
		assertEquals(1, Game.call(view, "getLineCount"));
	}

	/** global 1 .append(n) */
	static int[] log(int n) {
		return new int[] {GLOBAL, 1, PUSH, n, BUILTIN, 1, 2, POP, RETURN_NONE};
	}
}
