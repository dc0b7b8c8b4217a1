interface Assets
{
	/**
	 * Clip played while a boost of each category (Unit.commandType, 0 to 4) runs. Its values are
	 * in no source file; -1 plays nothing.
	 */
	int[] assetList = new int[] { -1, -1, -1, -1, -1 };
}
