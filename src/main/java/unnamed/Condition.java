package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Condition 
{
	// the two variables involved in the comparison
	// indexes should be from 0 to 244
	// index 255 is ignored
	// indexes from 245 to 254 are used for the coin system
	public int[] operands;
	public int[] operandValues;

	// the type of condition, decides which of the fields below are read
	// 0, 1: offset and bounds
	// 2, 3: shortParam
	// 5: intParam
	public int opType;

	// the position and size in the map to check collision
	public int[] bounds; // [OX,OY,OW,OH]
	
	// read for condition types 2 and 3
	public int shortParam;
	
	// read for condition type 5
	public int intParam;

	// read for condition types 0 and 1
	public int offset;
	
	// the reference to the parent item
	private final Level owner;

	// initialize the object
	public Condition(Level parent, DataInputStream input)
	{
		owner = parent;

		operands = new int[2];
		operandValues = new int[2];

		try {
			read(input);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// check if the condition is met
	public boolean evaluate(Vector vars)
	{
		boolean result = true;
		int coins = 0;
		
		for (int o = 0; o < operands.length; o++)
		{
			// get the opcode value to check
			if (operands[o] >= 245 && operands[o] < 255)
			{
				// get the coin index
				int index = operands[o] - 245;

				// Operands 245–254 map to bits 0–9 of GameMain.stageBonus, e.g. 247 is mask 4. The first
				// evaluation that passes as a whole sets the bit; later evaluations of that coin fail.
				if ((GameMain.stageBonus & (1 << index)) == 0)
				{
					// Leaves result unchanged; only a coin that was already collected can make it
					// false.
					result &= true;
					
					// the coin goes into the overall value once the whole condition holds
					coins |= (1 << index);
				}
				else
				{
					result &= false;
				}
				
			}
			else if (operands[o] < 255)
			{
				// get the opcode value from the vector
				int v1 = ((Integer)vars.elementAt(operands[o])).intValue();
				
				// check if the operand is equal to the desired value
				result = result && (v1 == operandValues[o]);
			}
		}
		
		if (result)
			GameMain.stageBonus |= coins;

		// Two operands of 255 check nothing, so the result is true.
		return result;
	}

	// reads the condition data
	public void read(DataInputStream input) 
		throws IOException 
	{
		// the variables tested
		operands[0] = input.readByte() & 0xFF;
		// Masking makes each operand 0–255, so 255 and the coin range can be reached.
		operands[1] = input.readByte() & 0xFF;
		
		// the values to test for
		operandValues[0] = input.readInt();
		operandValues[1] = input.readInt();

		// read in the condition type
		opType = input.readByte();

		// load the remaining data based on the condition type
		switch (opType)
		{
		// Types 4 and above 5 read no extra bytes.
		case 0:
		case 1:
			offset = input.readShort(); 
	
			// read in the area to check for collision
			bounds = new int[4];
			
			// OX,OY,OW,OH
			for (int i = 0; i < 4; i++)
				bounds[i] = input.readByte();
			
			// convert OX, OY, OW, OH to screen values
			bounds[0] *= 16;
			bounds[1] *= 16;
			// OW and OH are stored as end cells and become pixel sizes, e.g. OX=2, OW=5 gives
			// x=32, width 80-32=48.
			bounds[2] = bounds[2] * 16 - bounds[0];
			bounds[3] = bounds[3] * 16 - bounds[1];
			break;
			
		case 2:
		case 3:
			shortParam = input.readShort();
			break;
			
		case 5:
			intParam = input.readInt();
			break;
			
		}
	}
}
