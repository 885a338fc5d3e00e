package unnamed;

import java.io.DataInputStream;

public class LevelHeader {
	int type;
	StringBuffer name;
	int length;
	int flagsA;
	int flagsB;
	int mode;
	int firstParam;
	int secondParam;
	int thirdParam;
	int[] extraValues;
	int speed;
	int priority;
	StringBuffer label;
	private final Entity owner;

	public LevelHeader(Entity owner, DataInputStream stream) {
		this.owner = owner;

		try {
			type = stream.readUnsignedByte();
			int nameLen = stream.read();
			name = new StringBuffer(nameLen);

			for (int i = 0; i < nameLen; ++i) {
				name.append(stream.readChar());
			}

			length = stream.readUnsignedShort();
			flagsA = stream.readUnsignedByte();
			flagsB = stream.readUnsignedByte();
			mode = stream.readUnsignedByte();
			firstParam = stream.readUnsignedByte();
			secondParam = stream.readUnsignedByte();
			thirdParam = stream.readUnsignedByte();
			int extraCount = stream.readUnsignedByte();
			if (extraCount > 0) {
				extraValues = new int[extraCount];

				for (int i = 0; i < extraCount; ++i) {
					extraValues[i] = stream.readUnsignedByte();
				}
			}

			speed = stream.readUnsignedByte();
			priority = stream.readUnsignedByte();
			int labelLen = stream.read();
			label = new StringBuffer(labelLen);

			for (int i = 0; i < labelLen; ++i) {
				label.append(stream.readChar());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
