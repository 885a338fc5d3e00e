/*
 * Loads a compiled script resource: a length-prefixed blob whose header holds a string table, the
 * size of the shared global slot array and a table of procedure offsets, followed by raw data.
 * parse decodes the header in that order, copies the remainder into data and then constructs an
 * Interpreter over this file. createInvocation later wraps one procedure with its arguments.
 */
package unnamed;

import java.io.DataInputStream;

public class ResourceFile {

	String name = null;
	byte[] data = null;
	/**
	 * Static, so each parse replaces the globals array for every ResourceFile.
	 */
	public static Object[] globals = null;
	String[] strings = null; // string table
	int[] offsets = null;
	ScriptFunction[] procs = null; // procedure table
	boolean loaded = false;
	
	public ResourceFile(String name, DataInputStream in) {
		this.name = name;
		
		try {
			// DataInputStream reads this length prefix big-endian, while every field inside the
			// blob is little-endian. A failure is printed and leaves the fields unset.
			byte[] bytes = new byte[in.readUnsignedShort()];
			
			in.readFully(bytes);
			parse(bytes);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void parse(byte[] bytes) {
        int offset = 0;
        strings = new String[(bytes[offset ++] & 0xFF) | ((bytes[offset ++] & 0xFF) << 8)];

        for (int i = 0; i < strings.length; i ++) {
            // mode picks the width of the length field: 0 gives one byte, 1 gives two, and
            // anything above 1 gives four. For example, bytes 0x2C 0x01 under mode 1 give 300.
            int mode = bytes[offset ++];
            
            int length = (bytes[offset ++] & 0xFF);
            if (mode > 0) {
                length |= ((bytes[offset ++] & 0xFF) << 8);
            }
            if (mode > 1) {
                length |= ((bytes[offset ++] & 0xFF) << 16) | ((bytes[offset ++] & 0xFF) << 24);
            }
            
            StringBuffer buffer = new StringBuffer();
            for (int j = 0; j < length; j ++) {
                // Each character is two bytes, high byte first.
                buffer.append((char) (((bytes[offset ++] & 0xFF) << 8) | (bytes[offset ++] & 0xFF)));
            }
            strings[i] = buffer.toString();
        }

        globals = new Object[(bytes[offset ++] & 0xFF) | ((bytes[offset ++] & 0xFF) << 8)];
        
        int count1 = (bytes[offset ++] & 0xFF) | ((bytes[offset ++] & 0xFF) << 8);
        int count2 = (bytes[offset ++] & 0xFF) | ((bytes[offset ++] & 0xFF) << 8);
        
        offsets = new int[count1 + count2];
        procs = new ScriptFunction[offsets.length];
        
        for (int i = 0; i < count1; i ++) {
            offsets[i] = (bytes[offset ++] & 0xFF) | ((bytes[offset ++] & 0xFF) << 8);
        }
        
        for (int i = 0; i < count2; i ++) {
            offsets[i + count1] = (bytes[offset ++] & 0xFF) | ((bytes[offset ++] & 0xFF) << 8) | ((bytes[offset ++] & 0xFF) << 16) | ((bytes[offset ++]) << 24);
        }
        
        data = new byte[bytes.length - offset];
        System.arraycopy(bytes, offset, data, 0, data.length);
        
        new Interpreter( this);
	}

	public Interpreter createInvocation(int index, Object[] args) {
		return new Interpreter(procs[index], args);
	}
}
