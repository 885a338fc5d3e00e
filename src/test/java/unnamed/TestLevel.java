package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Test data: writes a level in the format Level.loadMap reads (see DATA.md) into the test
 * classpath, for what the shipped plain levels don't hold (scripts, triggers, other kinds).
 * The map is walled all round; tile 0 is floor, tile 1 (with 0x8000) wall.
 */
final class TestLevel {
	static final int FLOOR = 0, WALL = 0x8000 | 1;

	private final int[][] tiles;
	private final int seconds;
	private int entityCount, triggerCount;
	private final ByteArrayOutputStream entities = new ByteArrayOutputStream();
	private final ByteArrayOutputStream triggers = new ByteArrayOutputStream();
	private byte[] script = {0, 0, 0, 0, 0, 0, 0, 0, 0};

	TestLevel(int width, int height, int seconds) {
		this.seconds = seconds;
		tiles = new int[height][width];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				boolean edge = row == 0 || col == 0 || row == height - 1 || col == width - 1;
				tiles[row][col] = edge ? WALL : FLOOR;
			}
		}
	}

	TestLevel tile(int col, int row, int value) {
		tiles[row][col] = value;
		return this;
	}

	/** An entity record; its index in the level is its id. Route: col, row pairs. */
	TestLevel entity(int kind, int col, int row, int mode, int... route) {
		DataOutputStream out = new DataOutputStream(entities);
		try {
			out.writeByte(0);
			out.writeByte(kind);
			out.writeByte(col);
			out.writeByte(row);
			out.writeByte(mode);
			out.writeByte(route.length / 2);
			for (int value : route) {
				out.writeByte(value);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		entityCount++;
		return this;
	}

	/**
	 * A trigger record: the two conditions (var 255 = none), its kind, then what that kind reads
	 * (kinds 0/1: s16 delay and four s8 tiles; 2/3: s16 target; 5: s32; 4: nothing).
	 */
	TestLevel trigger(int var0, int expected0, int var1, int expected1, int kind, int... rest) {
		DataOutputStream out = new DataOutputStream(triggers);
		try {
			out.writeByte(var0);
			out.writeByte(var1);
			out.writeInt(expected0);
			out.writeInt(expected1);
			out.writeByte(kind);
			if (kind == 0 || kind == 1) {
				out.writeShort(rest[0]);
				for (int i = 1; i <= 4; i++) {
					out.writeByte(rest[i]);
				}
			} else if (kind == 2 || kind == 3) {
				out.writeShort(rest[0]);
			} else if (kind == 5) {
				out.writeInt(rest[0]);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		triggerCount++;
		return this;
	}

	/**
	 * The script block as ResourceFile.parse reads it: the strings, the global count, the code
	 * offsets of functions 0..n-1 (function i is trigger i's), then the bytecode, which runs from
	 * its start at load until opcode 0 and must end with opcode 0.
	 */
	TestLevel script(String[] strings, int globals, int[] functionOffsets, int... code) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeShortLE(out, strings.length);
		for (String s : strings) {
			out.write(1);
			writeShortLE(out, s.length());
			for (char c : s.toCharArray()) {
				out.write(c >> 8);
				out.write(c);
			}
		}
		writeShortLE(out, globals);
		writeShortLE(out, functionOffsets.length);
		writeShortLE(out, 0);
		for (int offset : functionOffsets) {
			writeShortLE(out, offset);
		}
		for (int b : code) {
			out.write(b);
		}
		script = out.toByteArray();
		return this;
	}

	private static void writeShortLE(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	/** Writes the level as /<id>.scn beside the test classes, where the game looks it up. */
	void write(int id) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(0);
			out.writeShort(1);
			out.writeByte(1);
			out.writeShort(shippedTileset());
			out.writeShort(tiles[0].length);
			out.writeShort(tiles.length);
			out.writeShort(seconds);
			for (int[] row : tiles) {
				for (int tile : row) {
					out.writeShort(tile);
				}
			}
			out.writeByte(0);
			out.writeShort(0);
			out.writeByte(entityCount);
			entities.writeTo(out);
			out.writeShort(triggerCount);
			triggers.writeTo(out);
			out.writeShort(script.length);
			out.write(script);
			try (FileOutputStream file = new FileOutputStream(new File("target/test-classes", id + ".scn"))) {
				bytes.writeTo(file);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Writes the level and opens it as the challenge menu opens a level (MainScreen.handleMessage:
	 * a new GameMain at level 0 with challengeMode 1), levelOrderB[0] pointed at it; returns the
	 * GameMain once the level runs.
	 */
	Object play(int id) {
		write(id);
		seeTestLevels();
		Class<?> gameMain = Game.type("unnamed.GameMain");
		((int[]) Game.get(gameMain, "levelOrderB"))[0] = id;
		Object screen = Game.onGameThread(() -> {
			Object created = gameMain.getConstructor().newInstance();
			Game.set(created, "level", 0);
			Game.set(gameMain, "challengeMode", 1);
			Game.call(Game.type("unnamed.GameCanvas"), "switchScreen", created, false);
			return created;
		});
		Game.await("the level runs", () -> Game.screen() == screen && Game.getInt(screen, "loadStage") >= 100);
		return screen;
	}

	/** Lets the MIDlet class loader, which looks only where the game's classes are, find test levels. */
	static void seeTestLevels() {
		try {
			URLClassLoader loader = (URLClassLoader) Game.type("unnamed.Level").getClassLoader();
			URL url = new File("target/test-classes").toURI().toURL();
			if (!Arrays.asList(loader.getURLs()).contains(url)) {
				Game.call(loader, "addURL", url);
			}
		} catch (MalformedURLException e) {
			throw new AssertionError(e);
		}
	}

	/** The tileset of the shipped level 43. */
	private static int shippedTileset() throws IOException {
		try (DataInputStream in = new DataInputStream(TestLevel.class.getResourceAsStream("/43.scn"))) {
			in.skipBytes(in.readUnsignedByte() * 2 + 2);
			in.readUnsignedByte();
			return in.readShort();
		}
	}
}
