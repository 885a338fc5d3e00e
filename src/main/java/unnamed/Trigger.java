/*
 * Decodes a trigger record from a stream and evaluates its two-slot condition against a vector of
 * Integer values and one-shot bits. The constructor reads the record at once; an exception is
 * printed and leaves later fields at their defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Trigger {
    public int[] vars;
    public int[] expected;
    public int kind;
    public int[] area;
    public int entityId;
    public int value;
    public int delay;
    private final Level owner;

    public Trigger(Level owner, DataInputStream stream) {
        this.owner = owner;
        this.vars = new int[2];
        this.expected = new int[2];

        try {
            this.readFrom(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean check(Vector vector) {
        boolean condition = true;
        int oneShotBits = 0;

        // A slot holding 255 is skipped, and any lower value below 245 indexes the vector and must
        // equal the matching expected value. For example, var 247 uses bit 2 and fails if that bit
        // is already set.
        for(int i = 0; i < this.vars.length; ++i) {
            // vars 245..254 are one-shot conditions tracked as bits in GameMain.stageBonus, set
            // only when the whole condition holds
            if (this.vars[i] >= 245 && this.vars[i] < 255) {
                int bit = this.vars[i] - 245;
                if ((GameMain.stageBonus & 1 << bit) == 0) {
                    oneShotBits |= 1 << bit;
                } else {
                    condition &= false;
                }
            } else if (this.vars[i] < 255) {
                Integer value = (Integer)vector.elementAt(this.vars[i]);
                condition = condition && value.intValue() == this.expected[i];
            }
        }

        if (condition) {
            GameMain.stageBonus |= oneShotBits;
        }
        return condition;
    }

    public void readFrom(DataInputStream stream) throws IOException {
        // Masking keeps slots in 0 to 255, so 255 can serve as the skip value.
        this.vars[0] = stream.readByte() & 255;
        this.vars[1] = stream.readByte() & 255;
        this.expected[0] = stream.readInt();
        this.expected[1] = stream.readInt();
        this.kind = stream.readByte();
        switch(this.kind) {
            case 0:
            case 1:
                this.delay = stream.readShort();
                this.area = new int[4];

                for(int i = 0; i < 4; ++i) {
                    this.area[i] = stream.readByte();
                }

                // Area bytes are in 16-pixel units and become x, y, width and height: bytes 2, 3,
                // 5, 4 give 32, 48, 48, 16.
                this.area[0] *= 16;
                this.area[1] *= 16;
                this.area[2] = this.area[2] * 16 - this.area[0];
                this.area[3] = this.area[3] * 16 - this.area[1];
                break;
            case 2:
            case 3:
                this.entityId = stream.readShort();
                break;
            case 4:
            // Kind 4 and unknown kinds carry no payload.
            default:
                break;
            case 5:
                this.value = stream.readInt();
        }

    }
}
