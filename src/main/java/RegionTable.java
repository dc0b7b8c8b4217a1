/**
 * Two four-element region arrays plus a flag set by a static method.
 */
interface RegionTable
{
	int[] regionA = new int[] { 160, 0, 38, 38 };

	int[] regionB = new int[] { 282, 0, 38, 38 };

	boolean regionInit = initRegion();

	static boolean initRegion()
	{
		return true;
	}
}
