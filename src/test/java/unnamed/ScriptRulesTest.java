/*
 * Builds one level whose script, run as the level loads, leaves in globals 1 to 13 the results of
 * arithmetic, comparisons, a loop, short-circuit values, calls and list and dict operations, which
 * the interpreter tests read back. The three function bodies sit after MAIN's STOP, so they run
 * only when called. Six kind-3 triggers hold the conditions that check() tests on the game thread
 * against a given vector. The one-shot test reloads the level at its end, which clears the bits it
 * used up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Bytecode.*;
import static unnamed.ScriptLevelTest.global;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the level scripts rest on: the interpreter's operators, jumps and calls (a test level's
 * script body, run by the game as it loads the level, leaves its results in globals), and the
 * conditions of the level's triggers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptRulesTest {
	/**
	 * Each opcode and operand is one element, and jumps count elements from just past their
	 * operand: JUMP_IF_FALSE 16 skips the 16-element loop body, and JUMP -23 goes back over that
	 * body and the 7-element head to GLOBAL 5. str(global 11) comes before pop('k'), so the text
	 * still shows the key.
	 */
	static final int[] MAIN = {
			// global 1: arithmetic, left operand first
			PUSH, 10, PUSH, 3, SUB, PUSH, 20, PUSH, 4, DIV, PUSH, 17, PUSH, 5, MOD, PUSH, 2, PUSH, 10, POW,
			PUSH, 1, PUSH, 4, SHL, PUSH, 200, PUSH, 2, SHR, PUSH, 6, PUSH, 7, MUL, PUSH, 5, NEG, PUSH, 12, ADD,
			PUSH, 100, PUSH, 1, SUB, PUSH, 2, SUB, LIST, 9, STORE_GLOBAL, 1,
			PUSH_STRING, 0, PUSH_STRING, 1, ADD, STORE_GLOBAL, 2,
			// global 3: comparisons
			PUSH, 3, PUSH, 5, LT, PUSH, 5, PUSH, 3, LT, PUSH, 3, PUSH, 3, LE, PUSH, 5, PUSH, 3, GT,
			PUSH, 3, PUSH, 5, GT, PUSH, 3, PUSH, 4, GE, PUSH, 4, PUSH, 4, EQ, PUSH, 4, PUSH, 4, NE,
			PUSH_STRING, 3, PUSH_STRING, 4, LT, PUSH, 0, NOT, LIST, 10, STORE_GLOBAL, 3,
			// global 4 = 1 + 2 + ... + 10 in a loop over global 5
			PUSH, 0, STORE_GLOBAL, 4, PUSH, 1, STORE_GLOBAL, 5,
			GLOBAL, 5, PUSH, 10, LE, JUMP_IF_FALSE, 16,
			GLOBAL, 4, GLOBAL, 5, ADD, STORE_GLOBAL, 4, GLOBAL, 5, PUSH, 1, ADD, STORE_GLOBAL, 5, JUMP, -23,
			// global 6: 0 or 5, 3 or 5, 0 and 5, 3 and 5, 9 if 1 else 8, 9 if 0 else 8
			PUSH, 0, OR_JUMP, 2, PUSH, 5, PUSH, 3, OR_JUMP, 2, PUSH, 5,
			PUSH, 0, AND_JUMP, 2, PUSH, 5, PUSH, 3, AND_JUMP, 2, PUSH, 5,
			PUSH, 1, JUMP_IF_TRUE, 4, PUSH, 8, JUMP, 2, PUSH, 9,
			PUSH, 0, JUMP_IF_TRUE, 4, PUSH, 8, JUMP, 2, PUSH, 9, LIST, 6, STORE_GLOBAL, 6,
			// global 10: subtract(10, 3), factorial(5), 100 + triple(4)
			FUNCTION, 0, 2, 2, STORE_GLOBAL, 7, FUNCTION, 1, 1, 1, STORE_GLOBAL, 8, FUNCTION, 2, 1, 2, STORE_GLOBAL, 9,
			PUSH, 10, PUSH, 3, GLOBAL, 7, CALL, 2, PUSH, 5, GLOBAL, 8, CALL, 1,
			PUSH, 100, PUSH, 4, GLOBAL, 9, CALL, 1, ADD, LIST, 3, STORE_GLOBAL, 10,
			// global 0 = [0, 9, 4], the list trigger conditions read; global 12: its len, [1], a dict's
			// item, membership in the dict and in the list
			PUSH, 0, PUSH, 0, LIST, 2, STORE_GLOBAL, 0, PUSH, 9, GLOBAL, 0, PUSH, 1, STORE_ITEM,
			GLOBAL, 0, PUSH, 4, BUILTIN, 1, 2, POP, GLOBAL, 0, BUILTIN, 0, 1, GLOBAL, 0, PUSH, 1, SUBSCRIPT,
			DICT, STORE_GLOBAL, 11, PUSH, 5, GLOBAL, 11, PUSH_STRING, 2, STORE_ITEM,
			GLOBAL, 11, PUSH_STRING, 2, SUBSCRIPT, PUSH_STRING, 2, GLOBAL, 11, IN, PUSH, 4, GLOBAL, 0, IN,
			LIST, 5, STORE_GLOBAL, 12,
			// global 13: [7, 8].pop(), [6, 7][-1], range(5, 2), str(global 11), global 11.pop('k')
			PUSH, 7, PUSH, 8, LIST, 2, BUILTIN, 4, 1, PUSH, 6, PUSH, 7, LIST, 2, PUSH, 1, NEG, SUBSCRIPT,
			PUSH, 5, PUSH, 2, BUILTIN, 20, 2, GLOBAL, 11, BUILTIN, 22, 1, GLOBAL, 11, PUSH_STRING, 2, BUILTIN, 4, 2,
			LIST, 5, STORE_GLOBAL, 13, STOP};
	/**
	 * Returns local 0 minus local 1, so subtract(10, 3) giving 7 shows the arguments land in the
	 * locals in push order.
	 */
	static final int[] SUBTRACT = {LOCAL, 0, LOCAL, 1, SUB, RETURN};
	/**
	 * When n <= 1, JUMP_IF_FALSE 3 is not taken and PUSH 1, RETURN gives 1. Otherwise it returns n
	 * times the call through global 8, which MAIN sets before the first call.
	 */
	static final int[] FACTORIAL = {LOCAL, 0, PUSH, 1, LE, JUMP_IF_FALSE, 3, PUSH, 1, RETURN,
			LOCAL, 0, LOCAL, 0, PUSH, 1, SUB, GLOBAL, 8, CALL, 1, MUL, RETURN};
	/**
	 * Keeps 2n in local 1 and then adds n: triple(4) is 8 + 4 = 12, and with the 100 pushed before
	 * the call the sum is 112.
	 */
	static final int[] TRIPLE = {LOCAL, 0, PUSH, 2, MUL, STORE_LOCAL, 1, LOCAL, 1, LOCAL, 0, ADD, RETURN};

	@BeforeClass
	public static void start() {
		Game.title(false);
		play();
	}

	/** Triggers of kind 3 (never started by the game) carrying the conditions under test. */
	static Object play() {
		// The function offsets follow the join order MAIN, SUBTRACT, FACTORIAL, TRIPLE, so
		// reordering the join means reordering these sums.
		int offset = MAIN.length;
		// Kind 3 reads a 16-bit target, here 0. The tests read var 245 as one-shot bit 0, 254 as
		// bit 9 and 246 as bit 1. The 14 globals cover indices 0 to 13.
		return new TestLevel(20, 15, 100).entity(1, 2, 2, 0)
				.trigger(255, 0, 255, 0, 3, 0)
				.trigger(1, 7, 255, 0, 3, 0)
				.trigger(0, 5, 1, 7, 3, 0)
				.trigger(245, 0, 255, 0, 3, 0)
				.trigger(254, 0, 255, 0, 3, 0)
				.trigger(246, 0, 1, 7, 3, 0)
				.script(new String[] {"ab", "c", "k", "a", "b"}, 14,
						new int[] {offset, offset + SUBTRACT.length, offset + SUBTRACT.length + FACTORIAL.length},
						Bytecode.join(MAIN, SUBTRACT, FACTORIAL, TRIPLE, new int[] {STOP}))
				.play(92);
	}

	/**
	 * Element i of the vector is what a condition on var i compares. With no values the vector is
	 * empty, and triggers without an element test still pass.
	 */
	static boolean check(int trigger, Integer... vector) {
		Object map = Game.get(Game.get(Game.type("unnamed.GameMain"), "instance"), "map");
		Object t = ((Object[]) Game.get(map, "triggers"))[trigger];
		return Game.onGameThread(() -> (Boolean) Game.call(t, "check", new Vector<>(Arrays.asList(vector))));
	}

	@Test
	public void interpreterOperatorsTakeTheLeftOperandFirst() {
		assertEquals("10-3, 20/4, 17%5, 2**10, 1<<4, 200>>2, 6*7, -5+12, 100-1-2",
				"[7, 5, 2, 1024, 16, 50, 42, 7, 97]", global(1).toString());
		assertEquals("abc", global(2));
		assertEquals("3<5, 5<3, 3<=3, 5>3, 3>5, 3>=4, 4==4, 4!=4, 'a'<'b', not 0",
				"[1, 0, 1, 1, 0, 0, 1, 0, 1, 1]", global(3).toString());
	}

	@Test
	public void interpreterJumpsCallsAndLists() {
		assertEquals("the loop sums 1..10", 55, global(4));
		assertEquals("or / and keep the deciding value; jump if true", "[5, 3, 0, 5, 9, 8]", global(6).toString());
		assertEquals("arguments in order, recursion, locals, caller's operands kept", "[7, 120, 112]", global(10).toString());
		assertEquals("[0, 9, 4]", global(0).toString());
		assertEquals("len, subscript, dict item, in dict, in list", "[3, 9, 5, 1, 1]", global(12).toString());
		assertEquals("pop, negative subscript, empty range, dict as text, dict pop",
				"[8, 7, [], {'k': 5}, 5]", global(13).toString());
	}

	@Test
	public void triggerConditionsNoneElementAndBoth() {
		assertTrue("var 255: no test", check(0));
		assertTrue("element 1 must be 7", check(1, 5, 7));
		assertFalse(check(1, 7, 5));
		assertTrue("element 0 must be 5 and element 1 7", check(2, 5, 7));
		assertFalse(check(2, 5, 8));
		assertFalse(check(2, 4, 7));
	}

	@Test
	public void triggerOneShotBitsHoldOncePerLevelLoad() {
		assertTrue("bit 0 the first time", check(3));
		// The first check used up bit 0.
		assertFalse("not again", check(3));
		assertTrue("bit 9 is its own", check(4));
		assertFalse(check(4));
		// A failing element test leaves the one-shot bit unused, so the next matching vector still
		// passes once.
		assertFalse("element 1 is not 7", check(5, 0, 5));
		assertTrue("so bit 1 was not used up", check(5, 0, 7));
		assertFalse(check(5, 0, 7));
		// Writes and opens level 92 again.
		play();
		assertTrue("a new load clears the bits", check(3));
		assertTrue(check(4));
	}
}
