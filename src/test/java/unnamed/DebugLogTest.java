package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Bytecode.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The debug log prints each record and keeps the newest 98. The path finder logs the
 * actor's kind and every step of a path it finds; two long paths found by a level script (API 102)
 * log more than 98 records.
 */
public class DebugLogTest {
	@BeforeClass
	public static void start() {
		Game.title(false);
	}

	@Test
	public void keepsTheNewestRecordsAndPrintsEach() {
		int[] findPath = {PUSH, 1, PUSH, 37, PUSH, 27, BUILTIN, 102, 3, POP}; // to 37,27: 62 steps
		int[] main = {FUNCTION, 0, 0, 0, POP, STOP};
		new TestLevel(40, 30, 300).entity(1, 20, 15, 0).entity(ScriptLevelTest.ACTOR, 1, 1, 0)
				.trigger(255, 0, 255, 0, 4)
				.script(new String[0], 1, new int[] {main.length}, Bytecode.join(main, findPath, findPath, new int[] {RETURN_NONE, STOP}))
				.play(95);
		List<String> printed = new ArrayList<>();
		for (String line : Game.output().split("\r?\n")) {
			if (line.matches("\\[debug\\] \\{.*\\} <\\d+ ms> lib\\.sheep\\.AStar .*")) {
				printed.add(line);
			}
		}
		assertEquals("the actor's kind and 62 steps, twice", 2 * 63, printed.size());
		assertTrue(printed.get(0).endsWith("spriteType=" + ScriptLevelTest.ACTOR));
		Object entries = Game.get(Game.type("unnamed.DebugLog"), "entries");
		List<String> kept = new ArrayList<>();
		for (Object record : (Vector<?>) Game.get(entries, "items")) {
			kept.add(record.toString());
		}
		assertEquals(printed.subList(printed.size() - 98, printed.size()), kept);
	}
}
