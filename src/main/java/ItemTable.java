/**
 * Constant list of item identifiers, exposed as an implicitly static final interface field.
 */
interface ItemTable
{
	int[] itemIds = new int[] { 11 };
}
