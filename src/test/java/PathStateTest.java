/*
 * Checks PathState's search on a byte grid where a column of -1 cells forms a wall, with 4 and 8
 * directions, and with no gap in the wall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The units' path search over the occupancy grid (0 free, -1 blocked). */
public class PathStateTest
{
	/**
	 * Row-major grid, with column wallX blocked on each row but gapY; a gapY of -1 leaves no gap.
	 */
	private static byte[] gridWithWall(int cols, int rows, int wallX, int gapY)
	{
		byte[] grid = new byte[cols * rows];
		for (int y = 0; y < rows; y++)
		{
			if (y != gapY)
			{
				grid[y * cols + wallX] = -1;
			}
		}
		return grid;
	}

	@Test
	public void pathGoesRoundTheWallThroughFreeNeighbours()
	{
		for (int dirs = 4; dirs <= 8; dirs += 4)
		{
			byte[] grid = gridWithWall(12, 7, 5, 6);
			PathState path = new PathState();
			path.setup(12, 7, grid, 10, 14, 5, dirs);
			path.search(1, 1, 3, 10, 1);
			int len = path.pathLength();
			// Both ends lie on row 1 and the only gap is on row 6, so the route must detour and
			// take more than the straight 9 steps.
			assertTrue(len > 9);
			assertEquals(10, path.nodeX(0));
			assertEquals(1, path.nodeY(0));
			assertEquals(1, path.nodeX(len));
			assertEquals(1, path.nodeY(len));
			for (int i = 0; i < len; i++)
			{
				int dx = Math.abs(path.nodeX(i) - path.nodeX(i + 1));
				int dy = Math.abs(path.nodeY(i) - path.nodeY(i + 1));
				assertTrue(dx <= 1 && dy <= 1 && dx + dy > 0 && (dirs == 8 || dx + dy == 1));
				// Every node before the last must be a free cell, so the path never crosses the
				// wall.
				assertEquals(0, grid[path.nodeY(i) * 12 + path.nodeX(i)]);
			}
		}
	}

	@Test
	public void noPathGivesMinusOne()
	{
		PathState path = new PathState();
		path.setup(12, 7, gridWithWall(12, 7, 5, -1), 10, 14, 5, 8);
		path.search(1, 1, 3, 10, 1);
		assertEquals(-1, path.pathLength());
		path.search(1, 1, 3, 12, 1);
		assertEquals(-1, path.pathLength());
	}
}
