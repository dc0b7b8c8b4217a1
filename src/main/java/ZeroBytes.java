interface ZeroBytes
{
	/**
	 * Five zero bytes shared as a constant.
	 */
	byte[] zeros = new byte[] { 0, 0, 0, 0, 0 };
}
