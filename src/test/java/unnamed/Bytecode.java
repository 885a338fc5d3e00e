package unnamed;

/**
 * Opcode numbers of Interpreter.execute, for writing test scripts (TestLevel.script). Operands
 * follow the opcode: one byte unless said; jump offsets count from the byte after the operand.
 */
interface Bytecode {
	int STOP = 0, PUSH = 2, PUSH_STRING = 5, POP = 8, STORE_ITEM = 10, LOCAL = 11, GLOBAL = 13,
			STORE_LOCAL = 15, STORE_GLOBAL = 17, DUP = 19, LIST = 21, NONE = 23;
	int ADD = 24, SUB = 25, SUBSCRIPT = 26, SHL = 27, SHR = 28, MOD = 32, POW = 33, MUL = 34,
			DIV = 35, DICT = 36, NEG = 54;
	/** JUMP: signed offset. OR_JUMP / AND_JUMP keep the deciding value; JUMP_IF_* pop it. */
	int JUMP = 41, OR_JUMP = 43, AND_JUMP = 45, JUMP_IF_TRUE = 47, JUMP_IF_FALSE = 49, NOT = 51;
	int LT = 55, LE = 56, GT = 57, GE = 58, EQ = 59, NE = 60, IN = 63;
	/** BUILTIN id argc: builtins below 100 (0 len, 1 append), GameCanvas.dispatchApi above. */
	int BUILTIN = 61;
	/** FUNCTION id nparams nlocals pushes the function; CALL argc calls the one on top. */
	int RETURN = 65, RETURN_NONE = 66, FUNCTION = 67, CALL = 69;

	/** Joins code pieces, so a function's offset is the length of what comes before it. */
	static int[] join(int[]... pieces) {
		int length = 0;
		for (int[] piece : pieces) {
			length += piece.length;
		}
		int[] code = new int[length];
		int at = 0;
		for (int[] piece : pieces) {
			System.arraycopy(piece, 0, code, at, piece.length);
			at += piece.length;
		}
		return code;
	}
}
