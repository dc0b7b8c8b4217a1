/**
 * Two constant int arrays holding level identifiers and level data values.
 */
interface LevelTable
{
	int[] levelIds = new int[] { 2, 49 };

	int[] levelData = new int[] { -1, 3, 2, 4, 19, 61, 55, 55, 55, 64, 51, 54, 5 };
}
