package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Trigger {
    public int[] opcodes;
    public int[] expected;
    public int kind;
    public int[] params;
    public int jumpTarget;
    public int value;
    public int delay;
    private final Level owner;

    public Trigger(Level owner, DataInputStream stream) {
        this.owner = owner;
        this.opcodes = new int[2];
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

        for(int i = 0; i < this.opcodes.length; ++i) {
            // opcodes 245..254 are one-shot conditions tracked as bits in GameMain.stageBonus, set
            // only when the whole condition holds
            if (this.opcodes[i] >= 245 && this.opcodes[i] < 255) {
                int bit = this.opcodes[i] - 245;
                if ((GameMain.stageBonus & 1 << bit) == 0) {
                    condition &= true;
                    oneShotBits |= 1 << bit;
                } else {
                    condition &= false;
                }
            } else if (this.opcodes[i] < 255) {
                Integer value = (Integer)vector.elementAt(this.opcodes[i]);
                condition = condition && value.intValue() == this.expected[i];
            }
        }

        if (condition) {
            GameMain.stageBonus |= oneShotBits;
        }
        return condition;
    }

    public void readFrom(DataInputStream stream) throws IOException {
        this.opcodes[0] = stream.readByte() & 255;
        this.opcodes[1] = stream.readByte() & 255;
        this.expected[0] = stream.readInt();
        this.expected[1] = stream.readInt();
        this.kind = stream.readByte();
        switch(this.kind) {
            case 0:
            case 1:
                this.delay = stream.readShort();
                this.params = new int[4];

                for(int i = 0; i < 4; ++i) {
                    this.params[i] = stream.readByte();
                }

                this.params[0] *= 16;
                this.params[1] *= 16;
                this.params[2] = this.params[2] * 16 - this.params[0];
                this.params[3] = this.params[3] * 16 - this.params[1];
                break;
            case 2:
            case 3:
                this.jumpTarget = stream.readShort();
                break;
            case 4:
            default:
                break;
            case 5:
                this.value = stream.readInt();
        }

    }
}
