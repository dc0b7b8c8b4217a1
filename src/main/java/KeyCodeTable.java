/**
 * Constant list of five key codes, shared through an implicitly static final field.
 */
interface KeyCodeTable {
	int[] keyCodes = { 17, 18, 20, 21, 19 };
}
