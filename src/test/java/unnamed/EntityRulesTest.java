/*
 * Checks which tiles Entity.isFree counts as covered by a box of pixels, using a 24x18 level of
 * 16-pixel tiles. Walls stand at columns 2 and 13 of row 5 and at rows 2 and 13 of column 5, and
 * each probe box sits at x or y 80 (the middle of column or row 5), so each box can touch at most
 * one wall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Entity.isFree: which tiles a box {x, y, width, height} covers. */
public class EntityRulesTest {
	/**
	 * isFree is called on the hero, which serves only as the object that receives the call.
	 */
	private static Object hero;

	@BeforeClass
	public static void start() {
		Game.title(false);
		// The hero starts at tile 8,8, away from all four walls.
		LevelObjectsTest.play(new TestLevel(24, 18, 600).entity(1, 8, 8, 0)
				.tile(13, 5, TestLevel.WALL).tile(2, 5, TestLevel.WALL)
				.tile(5, 13, TestLevel.WALL).tile(5, 2, TestLevel.WALL), 80);
		hero = LevelObjectsTest.hero;
	}

	private static boolean isFree(int x, int y, int width, int height) {
		// The array is cast to Object so that the varargs call passes it as one argument and does
		// not spread it.
		return Game.onGameThread(() -> (Boolean) Game.call(hero, "isFree", (Object) new int[] {x, y, width, height}));
	}

	@Test
	public void boxStartingInTheLast3PixelsOfATileSkipsThatTile() {
		// A box starting 13 or more pixels into a tile skips that tile: at x 46 and 45 the wall in
		// column 2 is ignored, but at x 44 it blocks.
		assertEquals("x 46 is 14 px into column 2 (a wall)", true, isFree(2 * 16 + 14, 80, 16, 16));
		assertEquals("y 46 is 14 px into row 2 (a wall)", true, isFree(80, 2 * 16 + 14, 16, 16));
		assertEquals("x 45 is 13 px into column 2", true, isFree(2 * 16 + 13, 80, 16, 16));
		assertEquals("x 44 is 12 px into column 2", false, isFree(2 * 16 + 12, 80, 16, 16));
	}

	@Test
	public void boxStartingEarlyInColumnOrRow13KeepsIt() {
		// x 210 to 229 covers columns 13 and 14, and the wall in column 13 counts because the box
		// starts only 2 pixels into it.
		assertEquals("x 210 is 2 px into column 13 (a wall)", false, isFree(13 * 16 + 2, 80, 20, 16));
		assertEquals("y 210 is 2 px into row 13 (a wall)", false, isFree(80, 13 * 16 + 2, 16, 20));
	}

	@Test
	public void boxEndingWithin3PixelsPastATileEdgeSkipsTheNextTile() {
		// A box from x 192 of width 19 reaches only 3 pixels into column 13 and is free, while a
		// box of width 20 reaches 4 pixels in and is blocked.
		assertEquals("ends 3 px into column 13 (a wall)", true, isFree(12 * 16, 80, 19, 16));
		assertEquals("ends 4 px into column 13", false, isFree(12 * 16, 80, 20, 16));
	}

	@Test
	public void cellsOutsideTheLevelBlock() {
		// x -16 is column -1, and y 288 is row 18, one past the last row, and both count as
		// blocked.
		assertEquals(false, isFree(-16, 80, 16, 16));
		assertEquals(false, isFree(80, 18 * 16, 16, 16));
		assertEquals(true, isFree(80, 80, 16, 16));
	}
}
