/**
 * Constant list of frame identifiers, exposed as an implicitly static final interface field.
 */
interface FrameTable
{
	int[] frameIds = new int[] { 2, 3, 6 };
}
