interface SpriteIndexTable
{
	/**
	 * Constant index lists. Entries of -1 in spriteB mark unused positions.
	 */
	int[] spriteA = new int[] { 6, 7, 8, 15, 16, 17, 24, 25, 26, 27, 28, 29,
			30 };

	int[] spriteB = new int[] { -1, -1, -1, 49, 106, 107, 109, 108, 110,
			111, 112, 153, 114, 103, 104, 105, 113, 115, 116, 117, 118,
			119 };

	int[] spriteC = new int[] { 103, 104, 105, 115, 116, 117, 118, 119, 124,
			125, 122, 126, 123, 127, 130, 131, 132, 120, 133, 134, 135,
			136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147,
			148, 149, 150 };
	
	int[] tableD = new int[] { 119, 120, 121, 128, 129, 130 };
	
	int[] spriteE = new int[] { 12, 13, 14, 15, 16, 17, 18 };
	
	int[] tableF = new int[] { 468, 469, 470, 471, 472, 473, 474 };
	
	int[] spriteG = new int[] { 50, 51, 52, 53, 54, 55, 56, 57, 58,
			59, 60, 61, 62, 63, 64, 65, 66, 67, 68 };
	
	int[] tableH = new int[] { 88, 89, 91, 92 };

	// Alternate sprite of each unit class, parallel to spriteG (GameCanvas load stages 43/51/52).
	// Its data is not in any source; -1 = no alternate sprite.
	int[] altSprites = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1 };

	// Entries of pack "/5" loaded as the four map images (stage 47); blocks 0-2, 7 and 8-14
	// have other readers, so 3-6 are the unread ones.
	int[] hudImages = new int[] { 3, 4, 5, 6 };
}
