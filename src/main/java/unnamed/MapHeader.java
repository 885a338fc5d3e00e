package unnamed;

import java.io.DataInputStream;

public class MapHeader
{
	// header data
	int formatVersion;
	StringBuffer name;
	int count;
	int widthCells;
	int heightCells;
	int cellSize;

	int paletteSize;
	int tileCount;
	int animCount;
	int[] animTable;
	
	int initialState;
	int maxState;
	StringBuffer label;

	private final Entity game;
	
	// loads the header data
	public MapHeader(Entity g, DataInputStream dis)
	{
		// save reference to game
		game = g;
		
		// If a read fails, the fields read so far keep their values and the rest stay 0 or null.
		try 
		{
			// read in the header data
			formatVersion = dis.readUnsignedByte();
			// read() returns -1 at end of stream, and a negative capacity makes the StringBuffer
			// constructor throw.
			int len = dis.read();

			name = new StringBuffer(len);
			
			for (int i = 0; i < len; i++) {
				// Each character is a two-byte char, so the name takes len * 2 bytes.
				name.append(dis.readChar());
			}

			count = dis.readUnsignedShort();
			widthCells = dis.readUnsignedByte();
			heightCells = dis.readUnsignedByte();

			cellSize = dis.readUnsignedByte();
			paletteSize = dis.readUnsignedByte();
			tileCount = dis.readUnsignedByte();
			animCount = dis.readUnsignedByte();

			int animTableLength = dis.readUnsignedByte();
			// A table length of zero leaves animTable null.
			if (animTableLength > 0)
			{
				animTable = new int[animTableLength];
				
				for (int i = 0; i < animTableLength; i++)
					animTable[i] = dis.readUnsignedByte();
			}

			initialState = dis.readUnsignedByte();
			maxState = dis.readUnsignedByte();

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
