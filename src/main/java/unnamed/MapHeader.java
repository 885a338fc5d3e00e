/*
 * Reads one fixed-order record from a DataInputStream into package-visible fields when it is
 * constructed. Strings are stored as a length byte followed by that many chars. Any read error is
 * printed, and every field after the failing read keeps its default.
 */
package unnamed;

import java.io.DataInputStream;

public class MapHeader
{
	// sprite family data
	int type;
	StringBuffer name;
	int animationId;
	int radius;
	int speedIndex;
	int hitPoints;

	int attack;
	int state;
	int defense;
	int[] extraValues;
	
	int passable;
	int energy;
	StringBuffer label;

	private final Entity owner;
	
	// loads the sprite family data
	public MapHeader(Entity owner, DataInputStream dis)
	{
		// save reference to the owner
		this.owner = owner;
		
		try 
		{
			// read in the sprite family data
			type = dis.readUnsignedByte();
			// One byte gives the char count, so a name holds at most 255 chars, and each char
			// takes two bytes.
			int len = dis.read();

			name = new StringBuffer(len);
			
			for (int i = 0; i < len; i++) {
				name.append(dis.readChar());
			}

			animationId = dis.readUnsignedShort();
			radius = dis.readUnsignedByte();
			speedIndex = dis.readUnsignedByte();

			hitPoints = dis.readUnsignedByte();
			attack = dis.readUnsignedByte();
			state = dis.readUnsignedByte();
			defense = dis.readUnsignedByte();

			// The count is followed by that many one-byte values, e.g. 2, 5, 9 gives {5, 9}.
			int extraCount = dis.readUnsignedByte();
			// A table length of zero leaves extraValues null.
			if (extraCount > 0)
			{
				extraValues = new int[extraCount];
				
				for (int i = 0; i < extraCount; i++)
					extraValues[i] = dis.readUnsignedByte();
			}

			passable = dis.readUnsignedByte();
			energy = dis.readUnsignedByte();

			// The label uses the same length-prefixed layout as the name.
			len = dis.read();
			label = new StringBuffer(len);
			
			for (int i = 0; i < len; i++) {
				label.append(dis.readChar());
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
