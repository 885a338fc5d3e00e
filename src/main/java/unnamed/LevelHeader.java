/*
 * Decodes one fixed-order record from a stream: a type byte, a length-prefixed name of two-byte
 * chars, an unsigned short animation id, six single bytes, a counted list of extra bytes, two more
 * bytes and a length-prefixed label. Any exception is printed and stops decoding, which leaves
 * later fields at their defaults.
 */
package unnamed;

import java.io.DataInputStream;

public class LevelHeader {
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

	public LevelHeader(Entity owner, DataInputStream stream) {
		this.owner = owner;

		try {
			type = stream.readUnsignedByte();
			int nameLen = stream.read();
			name = new StringBuffer(nameLen);

			for (int i = 0; i < nameLen; ++i) {
				name.append(stream.readChar());
			}

			animationId = stream.readUnsignedShort();
			radius = stream.readUnsignedByte();
			speedIndex = stream.readUnsignedByte();
			hitPoints = stream.readUnsignedByte();
			attack = stream.readUnsignedByte();
			state = stream.readUnsignedByte();
			defense = stream.readUnsignedByte();
			int extraCount = stream.readUnsignedByte();
			// With a zero count, extraValues stays null rather than becoming an empty array.
			if (extraCount > 0) {
				extraValues = new int[extraCount];

				for (int i = 0; i < extraCount; ++i) {
					extraValues[i] = stream.readUnsignedByte();
				}
			}

			passable = stream.readUnsignedByte();
			energy = stream.readUnsignedByte();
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
