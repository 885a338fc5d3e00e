/*
 * Runs a stack-based bytecode language whose values are Integer, String, Vector (list), Hashtable
 * (dict), ScriptFunction and ResourceFile objects, with a shared NONE sentinel for None.
 * Constructing from a ResourceFile loads its data and, when the file is not yet marked loaded,
 * runs its module code once; constructing from a ScriptFunction builds an initial call frame and
 * enters execute. execute decodes one opcode at a time from bytecode at pc, keeping operands,
 * locals and call frames on the single stack array, and hands unknown builtin ids to
 * GameCanvas.instance.dispatchApi. Execution ends on opcode 0, or returns early when a dispatched
 * builtin asks to halt, leaving pc and the stack in place so run can continue later. Static
 * helpers str, repr, truthy, contains and compare supply the language's printing, truth,
 * membership and ordering rules.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Each instance owns one value stack. Frames for nested script calls live on that same stack:
 * params and locals, then saved localBase, saved pc and the caller's ResourceFile, which the
 * return opcodes pop back in reverse order.
 */
public class Interpreter
{ 
	/**
	 * Sentinel for the script's None value; every check uses ==, so only this one instance counts
	 * as None.
	 */
	static public final Object NONE = new Object();
  
	/**
	 * Shared by all interpreters and seeded from the clock, so builtin random results differ
	 * between runs.
	 */
	static private final Random random = new Random(System.currentTimeMillis());
	public ResourceFile code = null;
	public boolean halted = true;
	/**
	 * Cached copy of code.data; every place that changes code (load, call, return) also reassigns
	 * this so the two stay in step.
	 */
	private byte[] bytecode = null;
	/**
	 * Holds operands, locals and call frames; starts at 64 slots and grows by 4 at a time in push.
	 */
	public Object[] stack = null;
	/**
	 * Index of the topmost slot; -1 means empty.
	 */
	private int top = 0;
	private int pc = 0;
	/**
	 * Return value of the current builtin call: opcode 61 resets it to NONE before each call and
	 * pushes it afterward. It is public, and the interpreter itself is passed to dispatchApi.
	 */
	public Object result;
	/**
	 * Stack index of local 0 for the running function; local n is stack[localBase + n].
	 */
	private int localBase = 0;
	/**
	 * Runs the file's module-level code immediately when the file is not yet marked loaded; that
	 * run uses canHalt false, so a halt request there becomes an error.
	 */
	public Interpreter(ResourceFile code)
	{
		load(code);
	}
	/**
	 * Resets the stack to a fresh 64-slot array and pc to 0, discarding any previous frames.
	 * Module init runs from offset 0 until opcode 0 sets code.loaded, so a later load of the same
	 * file skips it.
	 */
	private void load(ResourceFile code)
	{
		this.stack = new Object[64];
		this.top = -1;
		this.localBase = 0;

		this.code = code;
		this.bytecode = code.data;
		this.pc = 0;
		this.halted = false;
		if (!this.code.loaded)
		{
			execute(false);
		}
	}
	/**
	 * Package-private entry for running a ScriptFunction from Java; the call runs to its stop or
	 * to a halt before the constructor returns.
	 */
	Interpreter(ScriptFunction f, Object[] params)
	{
	  callFunction(f, params);
	}
	private void callFunction(ScriptFunction f, Object[] params)
	{
		// Marked inactive for the duration of the script; opcode 0 sets active back to true.
		GameMain.instance.active = false;
		// If the owner's module code has not run yet, load runs it here before the function
		// starts, and that run's opcode 0 also sets active back to true.
		load(f.owner);
		// The function body starts at its offset rather than at 0.
		pc = f.offset;
		// Arguments become the first locals: when top is -1, two params land in stack[0] and
		// stack[1] and top becomes 1.
		if (params != null)
		{
			System.arraycopy(params, 0, stack, top + 1, params.length);
			top += params.length;
		}
		// Pads the remaining locals with NONE up to localCount; e.g. localBase 0, localCount 4 and
		// two params give max 3, so slots 2 and 3 receive NONE.
		int max = localBase + f.localCount - 1;
		while (top < max)
		{
			push(NONE);
		}
		// Builds the same three-slot frame opcode 69 pushes; the saved pc is the owner's last
		// byte, so when the function returns, execution resumes there.
		pushInt(localBase);
		pushInt(code.data.length - 1);
		push(code);
		// Recorded just before running; opcode 0 calls accumulateTime when the script stops.
		GameMain.instance.pauseStart = System.currentTimeMillis();
		run();
	}
	/**
	 * Grows the array by four slots whenever it is full and refuses once its length is past 2048:
	 * at 2048 one more growth to 2052 still happens, and the next full push throws. The checked
	 * Exception leaves unchecked through rethrow, so push needs no throws clause.
	 */
	public void push(Object o)
	{
		try
		{
			if (top + 1 >= stack.length)
			{
				if (stack.length > 2 * 1024)
				{
					throw new Exception("stack overflow");
				}
				Object[] arr = new Object[stack.length + 4];
				System.arraycopy(stack, 0, arr, 0, stack.length);
				stack = arr;
			}
			stack[++top] = o;	
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}	
	}
	/**
	 * All script ints are boxed Integer objects, which is what the casts in execute expect.
	 */
	public void pushInt(int value)
	{
		push(new Integer(value));
	}
	/**
	 * On an empty stack the read of index -1 throws ArrayIndexOutOfBoundsException.
	 */
	public Object pop()
	{
		return stack[top--];
	}
	/**
	 * Discards count slots without clearing them, so the dropped objects stay referenced until
	 * overwritten.
	 */
	public void drop(int count)
	{
		top -= count;
	}
	public Object peek()
	{
		return stack[top];
	}
	/**
	 * The slot is removed even when it does not hold an Integer, because top-- runs before the
	 * cast; such a value is reported with a stack trace and read as 0.
	 */
	public int popInt()
	{
		try
		{
			return ((Integer)stack[top--]).intValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * Gives the script-level type name used in error messages and by builtin 38; any Java class
	 * not listed maps to 'unknown'.
	 */
	private static String typeName(Object object)
	{
		if (object == NONE)
		{
			return "None";
		}
		else if (object instanceof Integer)
		{
			return "int";
		}
		else if (object instanceof String)
		{
			return "str";
		}
		else if (object instanceof Vector)
		{
			return "list";
		}
		else if (object instanceof Hashtable)
		{
			return "dict";
		}
		else if (object instanceof ScriptFunction)
		{
			return "function";
		}
		else if (object instanceof ResourceFile)
		{
			return "code";
		}
		else
		{
			return "unknown";
		}
	}
	/**
	 * Copies elements from begin up to but excluding end into a new Vector. Integer.MAX_VALUE
	 * stands for 'from the start' or 'to the end', so slice(v, MAX, MAX) is a full shallow copy;
	 * the element objects themselves are shared.
	 */
	public static final Vector slice(Vector vec, int begin, int end)
	{
		if (begin == Integer.MAX_VALUE)
		{
			begin = 0;
		}
		if (end == Integer.MAX_VALUE)
		{
			end = vec.size();
		}
		Vector result = new Vector();
		for (int i = begin; i < end; i++)
		{
			result.addElement(vec.elementAt(i));
		}
		return result;
	}
	/**
	 * Resumes execution at the current pc with halting allowed; since pc and stack survive a halt,
	 * calling it again continues from the next instruction.
	 */
	public void run()
	{
		execute(true);
	}
	/**
	 * Each loop iteration reads the opcode at pc and advances pc past it and its operands;
	 * multi-byte operands are little-endian. It leaves only through opcode 0, a halt from
	 * dispatchApi, or an exception. canHalt is false during module init, where a halt becomes an
	 * error. Any Exception is printed and rethrown unchanged.
	 */
	public void execute(boolean canHalt)
	{
		try
		{	
			boolean halt;
			int res, res1, res2, c, index;
			Object obj1, obj2, obj3;
			halt = false;
			while (true)
			{ 
				// Traces every opcode to standard output.
				System.out.println("OP:" + bytecode[pc]);
				switch (bytecode[pc++])
				{
					case 0: // stop
						// Marks the file's module code as run so load will not repeat it, and
						// flags the interpreter halted.
						code.loaded = true;
						halted = true;
						GameMain.instance.active = true;
						GameMain.instance.accumulateTime();
						return;
					case 2: // push unsigned byte
						// Operand byte read as unsigned, e.g. 0xFF pushes 255, not -1.
						pushInt((0xFF & bytecode[pc++]));
						break;
					case 3: // push unsigned 16-bit value
						// Low byte first: bytes 0x34 0x12 push 0x1234 (4660).
						pushInt((0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8));
						break;
					case 4: // push 32-bit value
						// Four bytes, low first; the top byte's sign bit becomes the int's sign,
						// so this is the only constant push here that can yield a negative value.
						pushInt((0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8)
								|((0xFF & bytecode[pc++])<<16)
								|((0xFF & bytecode[pc++])<<24));
						break;
					case 5: // push string
						// Index into the current file's string table, so switching code on call or
						// return also switches which table is read.
						push(code.strings[(0xFF & bytecode[pc++])]);
						break;
					case 6: // push string, 16-bit index
						push(code.strings[(0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8)]);
						break;
					case 8: // pop
						pop();
						break;
					case 9: // unpack
						// Requires exactly res items; a string unpacks into one-character strings.
						// Items are pushed first to last, so the last item ends on top.
						res = (0xFF & bytecode[pc++]);
						obj1 = pop();
						if (obj1 instanceof String)
						{
							String str = (String)obj1;
							if (res > str.length())
							{
								throw new Exception("need " + res + " values to unpack");
							}
							else
							{
								if (res < str.length())
								{
									throw new Exception("too many values to unpack");
								}
								for (int i = 0; i < res; i++)
								{
									push(String.valueOf(str.charAt(i)));
								}
							}
						}
						else if (obj1 instanceof Vector)
						{
							Vector vec = (Vector)obj1;
							if (res > vec.size())
							{
								throw new Exception("need " + res + " values to unpack");
							}
							else
							{
								if (res < vec.size())
								{
									throw new Exception("too many values to unpack");
								}
								for (int i = 0; i < res; i++)
								{
									push(vec.elementAt(i));
								}
							}
						}
						else
						{
							throw new Exception("'" + typeName(obj1) + "' object is unsubscriptable");
						}
						break;
					case 10: // store item
						// Operand order, top first: key or index, container, value; so the value
						// was pushed first.
						obj1 = pop();
						obj2 = pop();
						obj3 = pop();
						if (obj2 instanceof Vector)
						{
							Vector vec = (Vector)obj2;
							index = ((Integer)obj1).intValue();
							// Negative list indices are wrapped by adding the size until
							// non-negative, e.g. -1 on a 3-element list stores at 2.
							while (index < 0)
							{
								index += vec.size();
							}
							vec.setElementAt(obj3, index);
						}
						else if (obj2 instanceof Hashtable)
						{
							Hashtable table = (Hashtable)obj2;
							// Lists and dicts are rejected as keys; anything else, functions
							// included, goes into the Hashtable under Java equals and hashCode.
							if (obj1 instanceof Hashtable || obj1 instanceof Vector)
							{
								throw new Exception("'" + typeName(obj1) + "' object is unhashable");
							}
							else
							{
								table.put(obj1, obj3);
							}
						}
						else
						{
							throw new Exception("'" + typeName(obj2) + "' object is unsubscriptable");
						}
						break;
					case 11: // push local
						// Local slots are relative to the current frame; the operand is the
						// local's number.
						push(stack[localBase + (0xFF & bytecode[pc++])]);
						break;
					case 12: // push local, 16-bit index
						push(stack[localBase + ((0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8))]);
						break;
					case 13: // push global
						// Globals live in one static array on ResourceFile, shared by every file
						// and every interpreter.
						push(ResourceFile.globals[(0xFF & bytecode[pc++])]);
						break;
					case 14: // push global, 16-bit index
						push(ResourceFile.globals[(0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8)]);
						break;
					case 15: // store local
						index = localBase + (0xFF & bytecode[pc++]);
						stack[index] = pop();
						break;
					case 16: // store local, 16-bit index
						index = localBase + ((0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8));
						stack[index] = pop();
						break;
					case 17: // store global
						index = (0xFF & bytecode[pc++]);
						ResourceFile.globals[index] = pop();
						break;
					case 18: // store global, 16-bit index
						index = (0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8);
						ResourceFile.globals[index] = pop();
						break;
					case 19: // duplicate top
						push(peek());
						break;
					case 20: // duplicate top n times
						res = (0xFF & bytecode[pc++]);
						// Leaves res+1 references to the same object on the stack: the original
						// plus res copies.
						obj1 = peek();
						for (int i = 0; i < res; i++)
						{
							push(obj1);
						}
						break;
					case 21: // build list
					{
						res = (0xFF & bytecode[pc++]);
						Vector vec = new Vector(res);
						// Collects the top res values bottom-up, so stack a, b, c with res 3 gives
						// [a, b, c].
						for (int i = 0, j = top - res + 1; i < res; i++, j++)
						{
							vec.addElement(stack[j]);
						}
						drop(res);
						push(vec);
						break;
					}
					case 22: // build list, 16-bit size
					{
						res = (0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8);
						Vector vec = new Vector(res);
						for (int i = 0, j = top - res + 1; i < res; i++, j++)
						{
							vec.addElement(stack[j]);
						}
						drop(res);
						push(vec);
						break;
					}
					case 23: // push None
						push(NONE);
						break;
					case 24: // add
						obj1 = pop();
						obj2 = pop();
						// The right operand, popped first, picks the operation; the left one is
						// then cast to that same type, so a mismatched left operand ends in a
						// ClassCastException from the cast.
						if (obj1 instanceof Integer)
						{
							pushInt(((Integer)obj2).intValue() + ((Integer)obj1).intValue());
						}
						else if (obj1 instanceof String)
						{
							push(((String)obj2) + ((String)obj1));
						}
						else if (obj1 instanceof Vector)
						{
							// List addition builds a new list: a copy of the left list followed by
							// the right's items, e.g. [1] + [2, 3] gives [1, 2, 3] and neither
							// input changes.
							Vector vec1 = (Vector)obj1;
							Vector vec2 = slice((Vector)obj2, Integer.MAX_VALUE, Integer.MAX_VALUE);
							for (int i = 0; i < vec1.size(); i++)
							{
								vec2.addElement(vec1.elementAt(i));
							}
							push(vec2);
						}
						else
						{
							throw new Exception("unsupported operand type(s) for +: '" + typeName(obj2) + "' and '" + typeName(obj1) + "'");
						}
						break;
					case 25: // subtract
						// Top of stack is the right operand for this and the other int operators:
						// pushing 7 then 2 gives 5.
						res1 = popInt();
						pushInt(popInt() - res1);
						break;
					case 26: // subscript
						obj1 = pop();
						obj2 = pop();
						if (obj2 instanceof Vector)
						{
							if (obj1 instanceof Integer)
							{
								index = ((Integer)obj1).intValue();
							}
							else
							{
								throw new Exception("list indices must be integers");
							}
							Vector vec2 = (Vector)obj2;
							// A negative index is wrapped only once here, e.g. -1 on size 3 reads
							// 2.
							if (index < 0)
							{
								index += vec2.size();
							}
							push(vec2.elementAt(index));
						}
						else if (obj2 instanceof String)
						{
							if (obj1 instanceof Integer)
							{
								index = ((Integer)obj1).intValue();
							}
							else
							{
								throw new Exception("list indices must be integers");
							}
							String str = (String)obj2;
							if (index < 0)
							{
								index += str.length();
							}
							// Indexing a string gives a one-character string.
							push(String.valueOf(str.charAt(index)));
						}
						else if (obj2 instanceof Hashtable)
						{
							Hashtable table = (Hashtable)obj2;
							push(table.get(obj1));
						}
						else
						{
							throw new Exception("'" + typeName(obj2) + "' object is unsubscriptable");
						}
						break;
					case 27: // shift left
						res1 = popInt();
						// Shift count is the top value: pushing 1 then 4 gives 16.
						pushInt(popInt() << res1);
						break;
					case 28: // shift right
						res1 = popInt();
						pushInt(popInt() >> res1);
						break;
					case 29: // and
						res1 = popInt();
						pushInt(popInt() & res1);
						break;
					case 30: // xor
						res1 = popInt();
						pushInt(popInt() ^ res1);
						break;
					case 31: // or
						res1 = popInt();
						pushInt(popInt() | res1);
						break;
					case 32: // modulo
						res1 = popInt();
						// Java's % and / (opcode 35) truncate toward zero, so -7 % 2 gives -1 and
						// -7 / 2 gives -3.
						pushInt(popInt() % res1);
						break;
					case 33: // power
					{
						// Exponent is on top, base below; repeated multiplication in a long, then
						// cut to int. A zero or negative exponent yields 1; 2 ** 10 gives 1024.
						res1 = popInt();
						res2 = popInt();
						long power = 1;
						while (res1 > 0)
						{
							power *= res2;
							res1--;
						}
						pushInt((int)power);
						break;
					}
					case 34: // multiply
						res1 = popInt();
						// Only the right operand must be an int; a list on the left is repeated,
						// e.g. [1, 2] * 2 gives [1, 2, 1, 2], and a count of 0 gives an empty
						// list.
						obj1 = pop();
						if (obj1 instanceof Integer)
						{
							pushInt(((Integer)obj1).intValue() * res1);
						}
						else if (obj1 instanceof Vector)
						{
							Vector vec1 = (Vector)obj1;
							Vector vec2 = new Vector(vec1.size() * res1);
							for (int i = 0; i < res1; i++)
							{
								for (int j = 0; j < vec1.size(); j++)
								{
									vec2.addElement(vec1.elementAt(j));
								}
							}
							push(vec2);
						}
						else
						{
							throw new Exception("unsupported operand type(s) for +: '" + typeName(obj1) + "' and 'int'");
						}
						break;
					case 35: // divide
						res1 = popInt();
						pushInt(popInt() / res1);
						break;
					case 36: // new dict
						push(new Hashtable());
						break;
					case 37: // print n values
						res = (0xFF & bytecode[pc++]);
						// Values print in push order, each followed by a space, and are then
						// dropped; the newline is a separate opcode.
						for (int i = top - res + 1; i <= top; i++)
						{
							System.out.print(str(stack[i]));
							System.out.print(" ");
						}
						drop(res);
						break;
					case 38: // print newline
						System.out.println();
						break;
					case 39: // swap top two
						obj1 = stack[top];
						stack[top] = stack[top - 1];
						stack[top - 1] = obj1;
						break;
					case 40: // rotate top three
						// Moves the top value under the next two: bottom-to-top a, b, c becomes c,
						// a, b.
						obj1 = stack[top];
						stack[top] = stack[top - 1];
						stack[top - 1] = stack[top - 2];
						stack[top - 2] = obj1;
						break;
					case 41: // relative jump, signed byte offset
						// The byte is sign-extended, so 0xFE jumps back 2; offsets count from the
						// byte after the operand.
						res = bytecode[pc++];
						pc += res;
						break;
					case 42: // relative jump, signed 16-bit offset
						// Only the low byte is masked; the high byte keeps its sign, making a
						// signed 16-bit offset, e.g. 0xFE 0xFF gives -2.
						res = (0xFF & bytecode[pc++])|(bytecode[pc++]<<8);
						pc += res;
						break;
					case 43: // jump if true keeping value, else pop
						// Conditional jump offsets are unsigned and forward only. This and 44 give
						// or-style short circuits: a true value stays as the expression's result
						// and is jumped past, while a false one is dropped so the right side can
						// replace it.
						res = (0xFF & bytecode[pc++]);
						if (truthy(stack[top]))
						{
							pc += res;
						}
						else
						{
							pop();
						}
						break;
					case 44:
						res = (0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8);
						if (truthy(stack[top]))
						{
							pc += res;
						}
						else
						{
							pop();
						}
						break;
					case 45: // jump if false keeping value, else pop
						// The and-style counterpart of 43: a false value stays and is jumped past,
						// a true one is dropped.
						res = (0xFF & bytecode[pc++]);
						if (truthy(stack[top]))
						{
							pop();
						}
						else
						{
							pc += res;
						}
						break;
					case 46:
						res = (0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8);
						if (truthy(stack[top]))
						{
							pop();
						}
						else
						{
							pc += res;
						}
						break;
					case 47: // pop and jump if true
						res = (0xFF & bytecode[pc++]);
						// The tested value is popped whichever way the branch goes.
						if (truthy(stack[top]))
						{
							pc += res;
						}
						pop();
						break;
					case 48:
						res = (0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8);
						if (truthy(stack[top]))
						{
							pc += res;
						}
						pop();
						break;
					case 49: // pop and jump if false
						res = (0xFF & bytecode[pc++]);
						if (!truthy(stack[top]))
						{
							pc += res;
						}
						pop();
						break;
					case 50:
						res = (0xFF & bytecode[pc++])|((0xFF & bytecode[pc++])<<8);
						if (!truthy(stack[top]))
						{
							pc += res;
						}
						pop();
						break;
					case 51: // not
						// Result is an int 1 or 0, as are all comparison results below.
						pushInt(truthy(pop()) ? 0 : 1);
						break;
					case 53: // bitwise invert
						pushInt(~popInt());
						break;
					case 54: // negate
						pushInt(-popInt());
						break;
					case 55: // <
						obj1 = pop();
						obj2 = pop();
						// The right operand was pushed last, so compare(obj2, obj1) is left
						// against right.
						pushInt(compare(obj2, obj1) < 0 ? 1 : 0);
						break;
					case 56: // <=
						obj1 = pop();
						obj2 = pop();
						pushInt(compare(obj2, obj1) <= 0 ? 1 : 0);
						break;
					case 57: // >
						obj1 = pop();
						obj2 = pop();
						pushInt(compare(obj2, obj1) > 0 ? 1 : 0);
						break;
					case 58: // >=
						obj1 = pop();
						obj2 = pop();
						pushInt(compare(obj2, obj1) >= 0 ? 1 : 0);
						break;
					case 59: // ==
						obj1 = pop();
						obj2 = pop();
						pushInt(compare(obj2, obj1) == 0 ? 1 : 0);
						break;
					case 60: // !=
						obj1 = pop();
						obj2 = pop();
						pushInt(compare(obj2, obj1) != 0 ? 1 : 0);
						break;
					case 61: // call builtin function: id, argument count
						// Two operand bytes: builtin id, then argument count. Arguments occupy
						// stack[index] through stack[top], the first argument at index.
						c = (0xFF & bytecode[pc++]);
						res = (0xFF & bytecode[pc++]);
						index = top - res + 1;
						// Builtins that only mutate (append, reverse, sort, insert, remove) leave
						// this NONE, so the script sees None.
						result = NONE;
						switch (c)
						{
							case 0: // len
								obj1 = stack[index];
								if (obj1 instanceof Vector)
								{
									result = new Integer(((Vector)obj1).size());
								}
								else if (obj1 instanceof String)
								{
									result = new Integer(((String)obj1).length());
								}
								else if (obj1 instanceof Hashtable)
								{
									result = new Integer(((Hashtable)obj1).size());
								}
								else
								{
									throw new Exception("object of type '" + typeName(obj1) + "' has no len()");
								}
								break;
							case 1: // append
								obj1 = stack[index];
								if (!(obj1 instanceof Vector))
								{
									throw new Exception("'" + typeName(obj1) + "' object has no attribute 'append'");
								}
								((Vector)obj1).addElement(stack[index + 1]);
								break;
							case 2: // reverse
							{
								obj1 = stack[index];
								if (!(obj1 instanceof Vector))
								{
									throw new Exception("'" + typeName(obj1) + "' object has no attribute 'append'");
								}
								Vector list = (Vector)obj1;
								if (list.size() > 1)
								{
									// Swaps pairs from both ends up to the middle; with 5 items
									// half is 2, swapping 0 with 4 and 1 with 3 while 2 stays.
									int half = list.size() / 2;
									int low = 0;
									int high = list.size() - 1;
									while (low < half)
									{
										obj2 = list.elementAt(low);
										list.setElementAt(list.elementAt(high), low);
										list.setElementAt(obj2, high);
										low++;
										high--;
									}
								}
								break;
							}
							case 3: // sort
							{
								obj1 = stack[index];
								if (!(obj1 instanceof Vector))
								{
									throw new Exception("'" + typeName(obj1) + "' object has no attribute 'append'");
								}
								Vector list = (Vector)obj1;
								// In-place sort with compare: each pass moves the largest of slots
								// 0..i into slot i. Mixed types order by Java class name, so
								// Integers come before Strings.
								for (int i = list.size() - 1; i > 0; i--)
								{
									for (int j = 0; j < i; j++)
									{
										if (compare(list.elementAt(i), list.elementAt(j)) < 0)
										{
											obj2 = list.elementAt(i);
											list.setElementAt(list.elementAt(j), i);
											list.setElementAt(obj2, j);
										}
									}
								}
								break;
							}
							case 4: // pop
								obj1 = stack[index];
								if (obj1 instanceof Vector)
								{
									Vector list = (Vector)obj1;
									// With one argument the last element is popped; a negative
									// position is wrapped by adding the size until non-negative.
									// For a dict, the key is removed and its value returned.
									int position = res == 1 ? -1 : ((Integer)stack[index + 1]).intValue();
									while (position < 0)
									{
										position += list.size();
									}
									result = list.elementAt(position);
									list.removeElementAt(position);
								}
								else if (obj1 instanceof Hashtable)
								{
									result = ((Hashtable)obj1).remove(stack[index + 1]);
								}
								else
								{
									throw new Exception("'" + typeName(obj1) + "' object has no attribute 'pop'");
								}
								break;
							case 5: // insert
							{
								obj1 = stack[index];
								if (!(obj1 instanceof Vector))
								{
									throw new Exception("'" + typeName(obj1) + "' object has no attribute 'insert'");
								}
								Vector list = (Vector)obj1;
								int position = ((Integer)stack[index + 1]).intValue();
								// Position goes straight to Vector.insertElementAt, so it must lie
								// between 0 and size; negatives are not wrapped.
								list.insertElementAt(stack[index + 2], position);
								break;
							}
							case 6: // count
								obj1 = stack[index];
								if (obj1 instanceof Vector)
								{
									// List counting uses compare, so items of different classes
									// never match and counting over dicts reaches compare's 'can
									// not compare' error.
									Object item = stack[index + 1];
									Vector list = (Vector)obj1;
									int counter = 0;
									for (int i = list.size() - 1; i >= 0; i--)
									{
										Object obj = list.elementAt(i);
										if (compare(obj, item) == 0)
										{
											counter++;
										}
									}
									result = new Integer(counter);
								}
								else if (obj1 instanceof String)
								{
									String text = (String)obj1;
									String sub = (String)stack[index + 1];
									int counter = 0;
									int from = 0;
									// Counts non-overlapping occurrences: searching 'aa' in 'aaaa'
									// resumes after each match and gives 2.
									for (int subLength = sub.length(), found;	
										(found = text.indexOf(sub, from)) != -1; counter++)
									{
										from = found + subLength;
									}
									result = new Integer(counter);
								}
								else
								{
									throw new Exception("'" + typeName(obj1) + "' object has no attribute 'count'");
								}
								break;
							case 7: // index
								obj1 = stack[index];
								if (obj1 instanceof Vector)
								{
									Vector list = (Vector)obj1;
									Object item = stack[index + 1];
									// The optional third argument is the starting position; the
									// result is -1 when the item is absent, not an error.
									int start = res == 2 ? 0 : ((Integer)stack[index + 2]).intValue();
									result = new Integer(list.indexOf(item, start));
								}
								else if (obj1 instanceof String)
								{
									String text = (String)obj1;
									String sub = (String)stack[index + 1];
									int start = res == 2 ? 0 : ((Integer)stack[index + 2]).intValue();
									result = new Integer(text.indexOf(sub, start));
								}
								else
								{
									throw new Exception("'" + typeName(obj1) + "' object has no attribute 'index'");
								}
								break;
							case 9: // sum
							{
								// Every element must be an Integer; an empty list sums to 0.
								Vector list = (Vector)stack[index];
								int sum = 0;
								for (int i = list.size() - 1; i >= 0; i--)
								{
									sum += ((Integer)list.elementAt(i)).intValue();
								}
								result = new Integer(sum);
								break;
							}
							case 12: // remove
								obj1 = stack[index];
								if (!(obj1 instanceof Vector))
								{
									throw new Exception("'" + typeName(obj1) + "' object has no attribute 'remove'");
								}
								((Vector)obj1).removeElement(stack[index + 1]);
								break;
							case 13: // copy
								obj1 = stack[index];
								if (obj1 instanceof Vector)
								{
									// Copies are shallow: a new list or dict holding the same
									// element objects; strings and ints are returned as they are.
									result = slice((Vector)obj1, Integer.MAX_VALUE, Integer.MAX_VALUE);
								}
								else if (obj1 instanceof String || obj1 instanceof Integer)
								{
									result = obj1;
								}
								else if (obj1 instanceof Hashtable)
								{
									Hashtable table = (Hashtable)obj1;
									Hashtable copy = new Hashtable();
									for (Enumeration e1 = table.keys(); e1.hasMoreElements();)
									{
										Object key = e1.nextElement();
										copy.put(key, table.get(key));
									}
									result = copy;
								}
								else
								{
									throw new Exception("copy action not supported for type'" + typeName(obj1) + "'");
								}
								break;
							case 15: // random
								// With one argument returns 0 up to but excluding it; with none,
								// any int, negatives included.
								result = new Integer(res == 1 ? random.nextInt(((Integer)stack[index]).intValue()) : random.nextInt());
								break;
							case 16: // abs
							{
								result = new Integer(Math.abs(((Integer)stack[index]).intValue()));
								break;
							}
							case 17: // chr
							{
								int charCode = ((Integer)stack[index]).intValue();
								// Accepts 0 through 65535 and returns a one-character string.
								if (charCode < 0 || charCode > 65535)
								{
									throw new Exception("chr() arg not in range(65535)");
								}
								result = String.valueOf((char)charCode);
								break;
							}
							case 18: // int, with optional base
							{
								String str1 = (String)stack[index];
								// The optional second argument is the radix, e.g. int('ff', 16)
								// gives 255; an unparsable string throws NumberFormatException.
								result = new Integer(res == 2 ? Integer.parseInt(str1, ((Integer)stack[index + 1]).intValue()) : Integer.parseInt(str1));
								break;
							}
							case 19: // hex
								// Lowercase hex without prefix; negatives come out as 32-bit two's
								// complement, e.g. -1 gives ffffffff.
								result = Integer.toHexString(((Integer)stack[index]).intValue());
								break;
							case 20: // range
							{
								int begin, end, step;
								if (res == 1)
								{
									begin = 0; 
									end = ((Integer)stack[index]).intValue();
									step = 1;
								}
								else if (res == 2)
								{
									begin = ((Integer)stack[index]).intValue();
									end = ((Integer)stack[index + 1]).intValue();
									step = 1; 
								} 
								else
								{
									begin = ((Integer)stack[index]).intValue();
									end = ((Integer)stack[index + 1]).intValue(); 
									step = ((Integer)stack[index + 2]).intValue();  
								}
								// Count is the ceiling of (end - begin) / step for either sign of
								// step: range(0, 5, 2) gives (5 + 2 - 1) / 2 = 3, so 0, 2, 4;
								// range(5, 0, -2) gives (-5 - 2 + 1) / -2 = 3, so 5, 3, 1. An
								// empty range gives 0 or less and the loop adds nothing.
								int count = (end - begin + step + (step > 0 ? -1 : 1)) / step;
								// Math.max keeps the initial capacity from going negative, which
								// the Vector constructor would reject.
								Vector values = new Vector(Math.max(count, 0));
								for (int i = 0; i < count; i++)
								{
									values.addElement(new Integer(begin));
									begin += step;
								}
								result = values;
								break;
							}
							case 21: // current time, optionally divided
							{
								long tick = System.currentTimeMillis();
								// Milliseconds cut to int; with one argument the long is divided
								// before the cut, e.g. dividing by 1000 gives seconds.
								result = new Integer((int)(res == 1 ? tick / ((Integer)stack[index]).intValue() : tick));
								break;
							}
							case 22: // str
								result = str(stack[index]);
								break;
							case 25: // ord
							{
								obj1 = stack[index];
								if (!(obj1 instanceof String))
								{
									throw new Exception("ord() expected string of length 1, but '" + typeName(obj1) + "' found");
								}
								String str1 = (String)obj1;
								if (str1.length() != 1)
								{
									throw new Exception("ord() expected string of length 1, but string of length " + str1.length() + " found");
								}
								// Pushes the char's code as an int, the inverse of chr.
								result = new Integer(str1.charAt(0));
								break;
							}
							case 36: // split string into characters
							{
								String source = (String)stack[index];
								Vector chars = new Vector();
								for (int i = 0; i < source.length(); i++)
								{
									chars.addElement(source.substring(i, i + 1));
								}
								result = chars;
								break;
							}
							// Id 37 does nothing and returns None.
							case 37:
								break;
							case 38: // type
								result = typeName(stack[index]);
								break;
							case 39: // keys
							{
								Hashtable table = (Hashtable)stack[index];
								Vector keys = new Vector();
								// Keys, values and items all follow the Hashtable's enumeration
								// order, not insertion order.
								for (Enumeration e = table.keys(); e.hasMoreElements();)
								{
									keys.addElement(e.nextElement());
								}
								result = keys;
								break;
							}
							case 40: // values
							{
								Hashtable table = (Hashtable)stack[index];
								Vector values = new Vector();
								for (Enumeration e = table.elements(); e.hasMoreElements();)
								{
									values.addElement(e.nextElement());
								}
								result = values;
								break;
							}
							case 41: // items
							{
								Hashtable table = (Hashtable)stack[index];
								Vector items = new Vector();
								Vector pair;
								for (Enumeration e = table.keys(); e.hasMoreElements();)
								{
									Object key = e.nextElement();
									obj1 = table.get(key);
									// Each item is a new two-element list [key, value].
									pair = new Vector();
									pair.addElement(key);
									pair.addElement(obj1);
									items.addElement(pair);
								}
								result = items;
								break;
							}
							default:
								// Every other id goes to the game canvas with the whole stack, the
								// argument count and the first-argument index; its boolean answer
								// decides whether execution pauses after this instruction.
								halt = GameCanvas.instance.dispatchApi(c, stack, res, index, this);
								break;
						}
						// Arguments are popped only after the builtin runs and exactly one result
						// is then pushed, so a call with n arguments shrinks the stack by n - 1.
						for (int i = 0; i < res; i++)
						{
							pop();
						}
						push(result);
						if (halt)
						{
							// Halting returns with pc past this instruction and the result on top,
							// so run resumes from there; module init (canHalt false) turns a halt
							// request into an error instead.
							if (!canHalt)
							{
								throw new Exception("can not halt() in module init");
							}
							return;
						}
						break;
					case 63: // in
						// The sequence is on top and the element under it, so 'x in s' pushes x
						// first.
						obj1 = pop();
						obj2 = pop();
						pushInt(contains(obj2, obj1));
						break;
					case 64: // not in
						obj1 = pop();
						pushInt(1 - contains(pop(), obj1));
						break;
					case 65: // return value
					{
						// Unwinds the frame built by opcode 69 or callFunction: the value on top,
						// then saved code, pc and localBase, popped in reverse of how they were
						// pushed.
						obj1 = pop();
						// Captured before localBase is restored: it is the callee's first argument
						// slot, and everything from there up is discarded, so with localBase 8 the
						// return value ends up in slot 8.
						index = localBase;
						ResourceFile file = (ResourceFile)pop();
						// Returning into another file switches bytecode too, so the saved pc is
						// read against the caller's own data.
						if (file != code)
						{
							code = file;
							bytecode = file.data;
						}
						pc = popInt();
						localBase = popInt();
						while (top >= index)
						{
							pop();
						}
						push(obj1);
						break;
					}
					case 66: // return None
					{
						index = localBase;
						ResourceFile file = (ResourceFile)pop();
						if (file != code)
						{
							code = file;
							bytecode = file.data;
						}
						pc = popInt();
						localBase = popInt();
						while (top >= index)
						{
							pop();
						}
						push(NONE);
						break;
					}
					case 67: // define function
						// Three unsigned operand bytes go to the ScriptFunction constructor as
						// shorts; the function records the current file as its owner.
						push(new ScriptFunction(code,
							(short)((0xFF & bytecode[pc++])),
							(short)((0xFF & bytecode[pc++])),
							(short)((0xFF & bytecode[pc++]))));
						break;
					case 69: // call function
						res = (0xFF & bytecode[pc++]);
						// The function object sits above its arguments, so it was pushed last.
						ScriptFunction function = (ScriptFunction)pop();
						if (res != function.paramCount)
						{ 
							throw new Exception(function.describe() + " takes " +
							 	function.paramCount + " params (" + res + " given)");
						}
						// Example: top 9 with 2 arguments and localCount 4 gives index 8 and c 11,
						// so slots 10 and 11 get NONE and the frame (localBase, pc, code) lands at
						// 12, 13 and 14.
						index = top - res + 1;
						c = index + function.localCount - 1;
						while (top < c)
						{
							push(NONE);
						}
						pushInt(localBase);
						// pc already points past the operand, so the callee's return continues
						// with the next instruction.
						pushInt(pc);
						push(code);
						localBase = index;
						pc = function.offset;
						if (code != function.owner)
						{
							code = function.owner;
							bytecode = function.owner.data;
						}
						break;
					case 70: // full slice copy
						obj1 = pop();
						// Strings are immutable and pushed back as they are; lists get a fresh
						// shallow copy.
						if (obj1 instanceof String)
						{
							push(obj1);
						}
						else if (obj1 instanceof Vector)
						{
							push(slice((Vector)obj1, Integer.MAX_VALUE, Integer.MAX_VALUE));
						}
						else
						{
							throw new Exception("'" + 
									typeName(obj1) + "' object is unsubscriptable");
						}
						break;
					case 71: // slice from begin index
						res1 = popInt();
						obj1 = pop();
						if (obj1 instanceof String)
						{
							String str = (String)obj1;
							// Negative bounds wrap by adding the length until non-negative, e.g.
							// 'hello'[-2:] starts at 3 and gives 'lo'.
							while (res1 < 0)
							{
								res1 += str.length();
							}
							push(str.substring(res1));
						}
						else if (obj1 instanceof Vector)
						{
							Vector vec = (Vector)obj1;
							while (res1 < 0)
							{
								res1 += vec.size();
							}
							Vector vec1 = new Vector();
							for (int i = res1; i < vec.size(); i++)
							{
								vec1.addElement(vec.elementAt(i));
							}
							push(vec1);
						}
						else
						{
							throw new Exception("'" + typeName(obj1) + "' object is unsubscriptable");
						}
						break;
					case 72: // slice up to end index
						res1 = popInt();
						obj1 = pop();
						if (obj1 instanceof String)
						{
							String str = (String)obj1;
							while (res1 < 0)
							{
								res1 += str.length();
							}
							push(str.substring(0, res1));
						}
						else if (obj1 instanceof Vector)
						{
							Vector vec = (Vector)obj1;
							while (res1 < 0)
							{
								res1 += vec.size();
							}
							// Lists use slice from 0, e.g. [1, 2, 3][:-1] wraps the end to 2 and
							// gives [1, 2].
							push(slice(vec, 0, res1));
						}
						else
						{
							throw new Exception("'" + typeName(obj1) + "' object is unsubscriptable");
						}
						break;
					case 73: // slice between begin and end index
						// End is on top, begin below it: 'hello'[1:-1] wraps the end to 4 and
						// gives 'ell'.
						res2 = popInt();
						res1 = popInt();
						obj1 = pop();
						if (obj1 instanceof String)
						{ 
							String str = (String)obj1;
							while (res1 < 0)
							{
								res1 += str.length();
							}
							while (res2 < 0)
							{
								res2 += str.length();
							}
							push(str.substring(res1, res2));
						}
						else if (obj1 instanceof Vector)
						{
							Vector vec = (Vector)obj1;
							while (res1 < 0)
							{
								res1 += vec.size();
							}
							while (res2 < 0)
							{
								res2 += vec.size();
							}
							push(slice(vec, res1, res2));
						}
						else
						{
							throw new Exception("'" + typeName(obj1) + "' object is unsubscriptable");
						}
						break;						
					// Only the opcode byte is consumed, so any operand bytes of an unknown opcode
					// would be read as the next opcodes.
					default:
						// unknown opcodes are skipped
						break;
				}
			}
		}
		catch (Exception t)
		{
			// Prints the trace, then rethrows the same object; rethrow lets checked exceptions
			// leave without a throws clause.
			t.printStackTrace();
			throw rethrow(t);
		}
	}
	/**
	 * Quotes strings for display inside lists and dicts: printable ASCII other than backslash is
	 * kept, common control characters get escapes, anything else becomes \x plus two hex digits. A
	 * string that both starts and ends with a single quote is wrapped in double quotes instead;
	 * other values fall back to str.
	 */
	private static final String repr(Object object)
	{
		// Null is refused outright, so a list or dict holding Java null cannot be printed.
		if (object == null)
		{
			throw new NullPointerException("object should not be null");
		}
		if (object instanceof String)
		{
			String str = (String)object;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < str.length(); i++)
			{
				char ch = str.charAt(i);
				if (ch >= ' ' && ch <= '~' && ch != '\\')
				{
					buffer.append(ch);
				}
				else if (ch == '\n')
				{
					buffer.append("\\n");
				}
				else if (ch == '\r')
				{
					buffer.append("\\r");
				}
				else if (ch == '\t')
				{
					buffer.append("\\t");
				}
				else if (ch == '\\')
				{
					buffer.append("\\\\");
				}
				else
				{
					buffer.append("\\x");
					// Adding 256 forces at least three hex digits so the last two are zero-padded:
					// char 7 gives 0x107, and its last two digits make \x07.
					String hex = Integer.toHexString(ch + 256);
					buffer.append(hex.substring(hex.length() - 2));
				}
			}
			String result = buffer.toString();
			if (str.length() > 0 && str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'')
			{
				return "\"" + result + "\"";
			}
			else
			{
				return "'" + result + "'";
			}
		}
		return str(object);
	}
	/**
	 * Display form used by print and builtin 22: strings appear bare, while lists and dicts use
	 * repr for their contents, so 'a' alone prints as a but inside a list prints as ['a'].
	 */
	private static final String str(Object object)
	{
		if (object == NONE)
		{
			return "None";
		}
		if (object instanceof String)
		{
			return (String)object;
		}
		if (object instanceof Integer)
		{
			return String.valueOf(object);
		}
		if (object instanceof Vector)
		{
			StringBuffer buffer = new StringBuffer();
			Vector vec = (Vector)object;
			buffer.append("[");
			for (int i = 0; i < vec.size(); i++)
			{
				if (i > 0)
				{
					buffer.append(", ");
				}
				buffer.append(repr(vec.elementAt(i)));
			}
			buffer.append("]");
			return buffer.toString();
		}
		if (object instanceof Hashtable)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("{");
			boolean first = true;
			Hashtable table = (Hashtable)object;
			// Entry order follows the Hashtable's enumeration.
			for (Enumeration e = table.keys(); e.hasMoreElements();)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					buffer.append(", ");
				}
				Object key = e.nextElement();
				buffer.append(repr(key));
				buffer.append(": ");
				buffer.append(repr(table.get(key)));
			}
			buffer.append("}");
			return buffer.toString();
		}
		if (object instanceof ScriptFunction)
		{
			ScriptFunction function = (ScriptFunction)object;
			return "<function object in "
				+ function.owner.name + "(" + function.offset + ")>";
		}
		if (object instanceof ResourceFile)
		{
			ResourceFile file = (ResourceFile)object;
			return "<code object: " + file.name + ">";
		}
		return "<unknown type: '" + object.getClass().getName() + "'>";
	}
	/**
	 * None, 0, '' and [] are false; any other value, a dict included even when empty, is true.
	 */
	private static final boolean truthy(Object object)
	{
		if (object == null)
		{
			throw new NullPointerException("object should not be null");
		}
		if (object == NONE)
		{ 
			return false;
		}
		if (object instanceof Integer)
		{
			return ((Integer)object).intValue() != 0;
		}
		if (object instanceof String)
		{
			return ((String)object).length() != 0;
		}
		if (object instanceof Vector)
		{
			return ((Vector)object).size() != 0;
		}
		return true;
	}
	/**
	 * Returns 1 or 0 for use as a script int. Lists match by Java equals, strings by substring
	 * (the element must then be a String), dicts by key; any other sequence gives 0.
	 */
	private static final int contains(Object element, Object sequence)
	{
		int result = 0;
		if (sequence instanceof Vector)
		{
			Vector vec = (Vector)sequence;
			if (vec.indexOf(element) != -1)
			{
				result = 1;
			}
		}
		else if (sequence instanceof String)
		{
			String str = (String)sequence;
			String str2 = (String)element;
			if (str.indexOf(str2) != -1)
			{
				result = 1;
			}
		}
		else if (sequence instanceof Hashtable)
		{
			Hashtable table = (Hashtable)sequence;
			if (table.containsKey(element))
			{
				result = 1;
			}
		}
		return result;
	}
	
	/**
	 * Ordering used by comparisons, sort and count: None sorts below everything and equals only
	 * itself. Values of different classes order by their Java class names, so any Integer is less
	 * than any String ('java.lang.Integer' before 'java.lang.String') and two such values are
	 * never equal.
	 */
	private static final int compare(Object a, Object b)
	{
		if (a == NONE && b == NONE)
		{
			return 0;
		}
		if (a == NONE)
		{
			return -1;
		}
		if (b == NONE)
		{
			return 1;
		}

		if (a.getClass() != b.getClass())
		{
			return compare(a.getClass().getName(), b.getClass().getName());
		}

		if (a instanceof Integer)
		{
			int ia = ((Integer)a).intValue();
			int ib = ((Integer)b).intValue();
			return ia < ib ? -1 : ia == ib ? 0 : 1;
		}
		else if (a instanceof String)
		{
			String sa = (String)a;
			String sb = (String)b;

			// Characters compare one by one over the common prefix; if all match, the shorter
			// string is smaller, e.g. 'ab' against 'abc' gives 2 - 3 = -1.
			for (int i = 0; i < sa.length(); i++)
			{
				if (i < sb.length())
				{
					char charA = sa.charAt(i);
					char charB = sb.charAt(i);
					
					if (charA > charB)
					{
						return 1;
					}
					
					if (charA < charB)
					{
						return -1;
					}
				}
			}
			return sa.length() - sb.length();
		}
		else if (a instanceof Vector)
		{
			Vector va = (Vector)a;
			Vector vb = (Vector)b;
			
			// Lists compare element by element recursively, then by size, the same way as strings.
			for (int i = 0; i < va.size(); i++)
			{
				if (i < vb.size())
				{
					int c = compare(va.elementAt(i), vb.elementAt(i));
					if (c != 0)
					{
						return c;
					}
				}
			}
			return va.size() - vb.size();
		}
		else
		{ 
			// Dicts, functions and code objects of the same class cannot be ordered; even == on
			// two dicts ends here.
			throw rethrow(new Exception("can not compare type '" 
					+ typeName(a) + "' and '" + typeName(b) + "'" ));
		}
	}
	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at each call site, so the cast is unchecked and the
		// original exception object propagates as is; the declared return is never reached and
		// only lets callers write throw rethrow(t).
		throw (T)thrown;
	}
}
