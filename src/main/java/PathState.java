/**
 * The grid path-finder of the units: an A* search over the shared occupancy grid, one byte per
 * cell indexed row * cols + col, where 0 is free and any other value (the game writes -1) is
 * blocked. Steps cost straightCost, diagonal steps diagonalCost, and every change of heading,
 * counted from the start direction, adds turnCost. Direction codes are 0 up, 1 down, 2 left,
 * 3 right, then 4 up-left, 5 up-right, 6 down-left and 7 down-right; 4 directions use only 0 to 3.
 * The found path is kept as nodes 0 to pathLength(): node 0 is the goal and node pathLength() the
 * start, so a unit walks it from pathLength() - 1 down to 0. With no path pathLength() is -1,
 * which keeps a unit from starting; node 0 is then the start cell.
 */
final class PathState
{
	private static final int[] DX = { 0, 0, -1, 1, -1, 1, -1, 1 };
	private static final int[] DY = { -1, 1, 0, 0, -1, -1, 1, 1 };

	/**
	 * Search scratch shared by every instance, since searches run one at a time on the game thread;
	 * mark is 0 unseen, 1 open and 2 closed, and arrival holds the direction a cell was entered by.
	 */
	private static int[] cost;
	private static int[] heap;
	private static int[] heapPos;
	private static byte[] mark;
	private static byte[] arrival;
	private static int heapSize;

	private int cols;
	private int rows;
	private byte[] grid;
	private int straightCost;
	private int diagonalCost;
	private int turnCost;
	private int dirs;
	private int goalX;
	private int goalY;
	private int length;
	private int[] nodeXs = new int[1];
	private int[] nodeYs = new int[1];
	private boolean inUse;

	void setup(int cols, int rows, byte[] grid, int straightCost, int diagonalCost, int turnCost, int dirCount)
	{
		this.cols = cols;
		this.rows = rows;
		this.grid = grid;
		this.straightCost = straightCost;
		this.diagonalCost = diagonalCost;
		this.turnCost = turnCost;
		this.dirs = (dirCount >= 8) ? 8 : 4;
		if (cost == null || cost.length < cols * rows)
		{
			cost = new int[cols * rows];
			heap = new int[cols * rows];
			heapPos = new int[cols * rows];
			mark = new byte[cols * rows];
			arrival = new byte[cols * rows];
		}
	}

	void search(int x0, int y0, int dir, int x1, int y1)
	{
		inUse = true;
		length = -1;
		nodeXs = new int[] { x0 };
		nodeYs = new int[] { y0 };
		if (x0 < 0 || y0 < 0 || x0 >= cols || y0 >= rows || x1 < 0 || y1 < 0 || x1 >= cols || y1 >= rows)
		{
			return;
		}
		for (int i = cols * rows - 1; i >= 0; --i)
		{
			mark[i] = 0;
		}
		goalX = x1;
		goalY = y1;
		int start = y0 * cols + x0;
		int goal = y1 * cols + x1;
		heapSize = 0;
		cost[start] = 0;
		arrival[start] = (byte) dir;
		mark[start] = 1;
		push(start);
		while (heapSize > 0)
		{
			int c = pop();
			mark[c] = 2;
			if (c == goal)
			{
				break;
			}
			int cx = c % cols;
			int cy = c / cols;
			for (int d = 0; d < dirs; ++d)
			{
				int nx = cx + DX[d];
				int ny = cy + DY[d];
				if (nx < 0 || ny < 0 || nx >= cols || ny >= rows)
				{
					continue;
				}
				int n = ny * cols + nx;
				// The goal may be entered even when marked; a diagonal may not cut a blocked corner.
				if (mark[n] == 2 || (grid[n] != 0 && n != goal) || (d >= 4 && (grid[cy * cols + nx] != 0 || grid[ny * cols + cx] != 0)))
				{
					continue;
				}
				int g = cost[c] + ((d < 4) ? straightCost : diagonalCost) + ((d != arrival[c]) ? turnCost : 0);
				if (mark[n] == 0 || g < cost[n])
				{
					cost[n] = g;
					arrival[n] = (byte) d;
					if (mark[n] == 0)
					{
						mark[n] = 1;
						push(n);
					}
					else
					{
						up(heapPos[n]);
					}
				}
			}
		}
		if (mark[goal] != 2)
		{
			return;
		}
		length = 0;
		for (int c = goal; c != start; c -= DY[arrival[c]] * cols + DX[arrival[c]])
		{
			++length;
		}
		nodeXs = new int[length + 1];
		nodeYs = new int[length + 1];
		for (int i = 0, c = goal; i <= length; c -= DY[arrival[c]] * cols + DX[arrival[c]], ++i)
		{
			nodeXs[i] = c % cols;
			nodeYs[i] = c / cols;
		}
	}

	int pathLength()
	{
		return length;
	}

	int nodeX(int i)
	{
		return nodeXs[i];
	}

	int nodeY(int i)
	{
		return nodeYs[i];
	}

	void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	/**
	 * Cost so far plus the octile (or, with 4 directions, Manhattan) distance to the goal.
	 */
	private int key(int c)
	{
		int dx = Math.abs(c % cols - goalX);
		int dy = Math.abs(c / cols - goalY);
		if (dirs == 4)
		{
			return cost[c] + (dx + dy) * straightCost;
		}
		int lo = Math.min(dx, dy);
		return cost[c] + lo * Math.min(diagonalCost, straightCost << 1) + (dx + dy - (lo << 1)) * straightCost;
	}

	private void push(int c)
	{
		heap[heapSize] = c;
		up(heapSize++);
	}

	private int pop()
	{
		int top = heap[0];
		if (--heapSize > 0)
		{
			heap[0] = heap[heapSize];
			down(0);
		}
		return top;
	}

	private void up(int i)
	{
		int c = heap[i];
		int k = key(c);
		while (i > 0 && key(heap[(i - 1) >> 1]) > k)
		{
			heap[i] = heap[(i - 1) >> 1];
			heapPos[heap[i]] = i;
			i = (i - 1) >> 1;
		}
		heap[i] = c;
		heapPos[c] = i;
	}

	private void down(int i)
	{
		int c = heap[i];
		int k = key(c);
		for (int ch = 2 * i + 1; ch < heapSize; ch = 2 * i + 1)
		{
			if (ch + 1 < heapSize && key(heap[ch + 1]) < key(heap[ch]))
			{
				++ch;
			}
			if (key(heap[ch]) >= k)
			{
				break;
			}
			heap[i] = heap[ch];
			heapPos[heap[i]] = i;
			i = ch;
		}
		heap[i] = c;
		heapPos[c] = i;
	}
}
