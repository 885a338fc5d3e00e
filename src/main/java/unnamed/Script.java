/*
 * Parses one compiled script blob: a string table, the size of the shared globals table, two
 * tables of code offsets, then bytecode. The constructor reads a 2-byte unsigned length prefix and
 * parses that many bytes; any failure is printed, leaving the fields null. Multi-byte counts are
 * little-endian.
 */
package unnamed;

import java.io.DataInputStream;

public class Script {
    String name = null;
    byte[] code = null;
    public static Object globals[] = null;
    String strings[] = null;
    int offsets[] = null;
    ScriptFunction handlers[] = null;
    boolean loaded = false;

    public Script(String name, DataInputStream stream) {
        this.name = name;
        try {
            byte data[] = new byte[stream.readUnsignedShort()];

            stream.readFully(data);
            parse(data);
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    public void parse(byte data[]) {

        int p = 0;
        strings = new String[(data[p++] & 0xff) | ((data[p++] & 0xff) << 8)];
        for (int i = 0; i < strings.length; i++) {
            // The first byte sets how wide the length is: 0 gives 1 byte, 1 gives 2 bytes, higher
            // gives 4. Each character then takes 2 bytes, high byte first, so a length of 5 reads
            // 10 bytes.
            int utflen = data[p++];
            int len = data[p++] & 255;
            if (utflen > 0)
                len |= (data[p++] & 255) << 8;
            if (utflen > 1)
                len |= ((data[p++] & 255) << 16) | ((data[p++] & 255) << 24);

            StringBuffer buffer = new StringBuffer();
            for (int j = 0; j < len; j++) {
                char c = (char) (((data[p++] & 255) << 8) | (data[p++] & 255));
                buffer.append(c);
            }
            strings[i] = buffer.toString();

        }

        // Static, so every Script shares one globals table, and the last parse replaces it.
        globals = new Object[(data[p++] & 0xff) | ((data[p++] & 0xff) << 8)];
        // n1 offsets of 2 bytes each are followed by n2 offsets of 4 bytes each, stored in one
        // array.
        int n1 = (data[p++] & 0xff) | ((data[p++] & 0xff) << 8);
        int n2 = (data[p++] & 0xff) | ((data[p++] & 0xff) << 8);
        offsets = new int[n1 + n2];
        handlers = new ScriptFunction[offsets.length];
        for (int i = 0; i < n1; i++)
            offsets[i] = (data[p++] & 0xff) | ((data[p++] & 0xff) << 8);

        for (int i = 0; i < n2; i++) {
            offsets[i + n1] = (data[p++] & 0xff) | ((data[p++] & 0xff) << 8)
                    | ((data[p++] & 0xff) << 16) | (data[p++] << 24);
        }

        // Everything after the header is the bytecode.
        code = new byte[data.length - p];
        System.arraycopy(data, p, code, 0, code.length);

        new Task(this);
    }

    public Task createHandler(int n, Object params[]) {
        Task t = new Task(handlers[n], params);
        return t;
    }
}
