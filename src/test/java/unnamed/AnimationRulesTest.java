package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of Animation.readFrom and its bounds: a small .a file (one embedded PNG, two frames with
 * collision rects, two sequences) read by the game's own class.
 */
public class AnimationRulesTest {
	private static Object animation;
	private static byte[] png;

	@BeforeClass
	public static void parse() throws Exception {
		Game.start();
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", image);
		png = image.toByteArray();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(4 | 16); // embedded PNGs, collision rects
		out.writeByte(1); // one image
		write(out, 2, 0, 0, 4, 4, 4, 0, 2, 6); // its entries: 0 is 4x4, 1 is 2x6
		out.writeByte(2); // two frames
		write(out, 1, 8, 8, 0, 2, 3, 1, 0, 0, 16, 16); // frame 0: anchor 8,8, entry 0 at 2,3; rect 0,0,16,16
		// frame 1: with a transform byte per piece, anchor 4,4, entry 0 at 6,5 (transform 1),
		// entry 1 at 12,2 (transform 3); rect 1,2,6,7
		write(out, 0x82, 4, 4, 0, 6, 5, 1, 1, 12, 2, 3, 1, 1, 2, 6, 7);
		out.writeByte(2); // two sequences
		write(out, 2, 0, 1, 1, 1); // sequence 0: frame 0 then frame 1, one tick each
		write(out, 1, 1, 0x80 | 0x20 | 2, 0xFD); // sequence 1: frame 1 mirrored, 2 ticks, dx -3
		out.writeInt(png.length);
		out.write(png);
		animation = read(bytes.toByteArray());
	}

	private static Object read(byte[] bytes) {
		return Game.onGameThread(() -> {
			Object created = Game.type("unnamed.Animation").getConstructor().newInstance();
			Game.call(created, "readFrom", new DataInputStream(new ByteArrayInputStream(bytes)));
			return created;
		});
	}

	private static void write(DataOutputStream out, int... values) throws IOException {
		for (int value : values) {
			out.writeByte(value);
		}
	}

	@Test
	public void readsFramesSequencesAndTheEmbeddedImage() {
		assertEquals(2, Game.getInt(animation, "sequenceCount"));
		assertArrayEquals(new short[] {0, 1}, ((short[][]) Game.get(animation, "sequenceFrames"))[0]);
		assertArrayEquals(new byte[] {2}, ((byte[][]) Game.get(animation, "stepTicks"))[1]);
		assertEquals(-3, ((short[][]) Game.get(animation, "stepDx"))[1][0]);
		assertTrue(((boolean[][]) Game.get(animation, "mirrored"))[1][0]);
		assertArrayEquals(new short[] {0, 6, 5, 1, 12, 2}, ((short[][]) Game.get(animation, "partsData"))[1]);
		assertArrayEquals(new byte[] {1, 3}, ((byte[][]) Game.get(animation, "partExtras"))[1]);
		Object[] images = (Object[]) Game.get(animation, "images");
		assertEquals(16, Game.call(images[0], "getWidth"));
	}

	/** Each sequence's box starts from the first piece of its first frame and grows over all its pieces. */
	@Test
	public void boundsCoverEveryPieceOfEverySequenceFrame() {
		int[][] bounds = (int[][]) Game.get(animation, "bounds");
		assertArrayEquals("sequence 0, over both frames", new int[] {2, 2, 12, 7}, bounds[0]);
		assertArrayEquals("sequence 1, not stretched to 0,0", new int[] {6, 2, 8, 7}, bounds[1]);
		assertEquals(8, Game.call(animation, "getBoundWidth", 1));
		assertEquals(7, Game.call(animation, "getBoundHeight", 1));
		assertEquals(4, Game.call(animation, "getOffsetY", 1));
		assertEquals(-1, Game.call(animation, "getBoundHeight", 2));
	}

	/** Flag 128: each image's entry count and each piece's entry index take two bytes. */
	@Test
	public void flag128ReadsShortEntryCountsAndIndices() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		write(out, 4 | 128, 1); // embedded PNGs, s16 entries; one image
		out.writeShort(2);
		write(out, 0, 0, 4, 4, 4, 0, 2, 6); // entry 0 is 4x4, 1 is 2x6
		write(out, 1, 1, 8, 8); // one frame: one piece, anchor 8,8
		out.writeShort(1);
		write(out, 3, 4, 1, 1, 0, 1); // entry 1 at 3,4; one sequence: frame 0, one tick
		out.writeInt(png.length);
		out.write(png);
		Object parsed = read(bytes.toByteArray());
		assertEquals(2, ((short[][]) Game.get(parsed, "entries")).length);
		assertArrayEquals(new short[] {1, 3, 4}, ((short[][]) Game.get(parsed, "partsData"))[0]);
	}

	@Test
	public void collisionRectIsRelativeToTheFrameAnchor() {
		assertArrayEquals(new int[] {-8, -8, 16, 16}, (int[]) Game.call(animation, "getRect", 0, 0));
		assertArrayEquals(new int[] {-3, -2, 6, 7}, (int[]) Game.call(animation, "getRect", 1, 0));
	}
}
