/*
 * Paints two full-screen 800x480 info pages onto the shared screenGraphics. paintStory shows the
 * entry chosen by dpadDirection, and paintSelection shows the entry chosen by actionCooldown. Both
 * fill and tile a background, centre a panel frame, and draw portraits. They then lay out a title
 * with font sprite 152 and body text with font sprite 153, overriding each font's line spacing and
 * restoring it afterwards. Portrait subframes come from enemySpawnTable, read as groups of four
 * ints matched against currentLevel4, so screenGraphics, sprites and these tables must be filled
 * before either method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	private static int[] intTable;
	private static int[] auxTable;
	private static int[] extraTable;
	static int[] cellOffsets;
	static int[] enemySpawnTable;
	private static int dpadDirection;
	private static int actionCooldown;
	private static boolean[] dataTable5;
	private static short[] shortTable;
	private static boolean[] soundOn;
	private static Unit actorSlotD;
	static int currentLevel4;
	public static Sprite[] sprites;
	public static Graphics screenGraphics = null;

	private static void paintStory() {
		fillPixels(-2145246686);
		drawTiledRect(screenGraphics, 0, 0, 800, 480);
		int bgW = sprites[12].getFrameWidth(0);
		int bgH = sprites[12].getFrameHeight(0);
		// Shift binds looser than minus, so this is (800 - bgW) / 2, which centres the panel; for
		// example, bgW 600 gives x 100.
		sprites[12].drawFrame(screenGraphics, 0, 800 - bgW >> 1, 480 - bgH >> 1, 0, 0, 0);
		// Values of 17 and above pick a sprite 34 frame counting from zero; lower values use the
		// default sprite 21 panel.
		if (dpadDirection >= 17) {
			sprites[34].drawFrame(screenGraphics, dpadDirection - 17, 400, 240, 0, 0, 0);
		} else {
			sprites[21].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);
		}
		int titleW = sprites[12].getFrameWidth(16);
		sprites[12].drawFrame(screenGraphics, 16, 800 - titleW >> 1, 8, 0, 0, 0);
		sprites[15].drawFrame(screenGraphics, dataTable5[0] ? 1 : 0, 400, 245, 0, 0, 0);
		if (dpadDirection < 17) {
			int sIdx = dpadDirection;
			int portraitFrame = GameData.spriteIds[sIdx];
			// Entries 12 and 13 draw two portraits side by side at x 380 and 420 from consecutive
			// spriteIds; entry 12 uses ids 12 and 13, while entry 13 is shifted one on and uses
			// ids 14 and 15.
			if (dpadDirection == 12 || dpadDirection == 13) {
				if (dpadDirection == 13) {
					sIdx++;
					portraitFrame = GameData.spriteIds[sIdx];
				}
				int nextFrame = GameData.spriteIds[sIdx + 1];
				sprites[portraitFrame].drawAnimFrame(screenGraphics, 14, 0, 380, 225, 0, 0, 0);
				sprites[nextFrame].drawAnimFrame(screenGraphics, 14, 0, 420, 225, 0, 0, 0);
			} else {
				// Above 13 the index skips two, past the extra id used by the pair entries, so
				// dpadDirection 14 reads spriteIds[16].
				if (dpadDirection > 13) {
					portraitFrame = GameData.spriteIds[sIdx += 2];
				}
				int portraitSubframe = 0;
				int perPage = enemySpawnTable.length / 4;
				// entries are groups of four ints: level, slot, frame, ...
				for (int j = 0; j < perPage; ++j) {
					// The last matching entry wins; if none matches, the subframe stays 0.
					if (currentLevel4 != enemySpawnTable[j << 2] || sIdx != enemySpawnTable[(j << 2) + 1]) continue;
					portraitSubframe = enemySpawnTable[(j << 2) + 2];
				}
				sprites[portraitFrame].setFrame(portraitSubframe);
				sprites[portraitFrame].drawAnimFrame(screenGraphics, 14, 0, 400, 225, 0, 0, 0);
			}
		}
		// Below 17, each entry owns three consecutive strings from 144 (title, description, extra
		// line), so entry 2 uses 150, 151 and 152; from 17 on, each owns two strings from 234, so
		// 18 uses 236 and 237.
		int entryStr = 144 + dpadDirection * 3;
		int descStr = 145 + dpadDirection * 3;
		if (dpadDirection >= 17) {
			entryStr = 234 + (dpadDirection - 17) * 2;
			descStr = 235 + (dpadDirection - 17) * 2;
		}
		Unit.label = GameCanvas.getStringAt(entryStr);
		Unit.label1Glyphs = sprites[152].layoutText(Unit.label, titleW - 15, false);
		int labelLS = sprites[152].getLineSpacing();
		// lineSpacing is a field shared by every user of this font, so it is saved first and
		// restored right after drawing.
		sprites[152].lineSpacing = 30;
		sprites[152].drawText(screenGraphics, Unit.label, Unit.label1Glyphs, 400, 52, 0, 9999, 3, -1);
		sprites[152].lineSpacing = labelLS;
		sprites[12].getFrameWidth(6);
		Unit.label = GameCanvas.getStringAt(descStr);
		if (dpadDirection < 17) {
			// The third string of the entry is appended on a new line after the separator text,
			// and drawText receives it as part of the body.
			Unit.label = new StringBuffer().append(Unit.label).append("\n\\1 ").append(GameCanvas.getStringAt(146 + dpadDirection * 3)).toString();
		}
		int prevFrame = sprites[153].getFrame();
		// Layout runs with frame 0 of sprite 153, and the previous frame is put back afterwards.
		sprites[153].setFrame(0);
		Unit.label1Glyphs = sprites[153].layoutText(Unit.label, 330, false);
		int dataLS = sprites[153].getLineSpacing();
		sprites[153].lineSpacing = 24;
		sprites[153].drawText(screenGraphics, Unit.label, Unit.label1Glyphs, 400, 311, 0, 9999, 3, -1);
		sprites[153].lineSpacing = dataLS;
		sprites[153].setFrame(prevFrame);
		sprites[152].drawString(screenGraphics, GameCanvas.getStringAt(277), 400, 445, 3);
	}

	private static void paintSelection() {
		fillPixels(-2145246686);
		drawTiledRect(screenGraphics, 0, 0, 800, 480);
		int bgW = sprites[12].getFrameWidth(0);
		int bgH = sprites[12].getFrameHeight(0);
		sprites[12].drawFrame(screenGraphics, 0, 800 - bgW >> 1, 480 - bgH >> 1, 0, 0, 0);
		sprites[21].drawFrame(screenGraphics, 0, 400, 240, 0, 0, 0);
		int titleW = sprites[12].getFrameWidth(16);
		sprites[12].drawFrame(screenGraphics, 16, 232, 4, 0, 0, 0);
		sprites[15].drawFrame(screenGraphics, dataTable5[0] ? 1 : 0, 400, 245, 0, 0, 0);
		int frame1 = -1;
		int frame3 = -1;
		int portraitFrame = -1;
		// Maps actionCooldown to title and body string ids. Cases 0 to 3 step by 4 from 195/196,
		// and cases 7 to 10 step by 4 from 197/198 (8 gives 201/202). Case 4 is fixed at 211/212,
		// and cases 5 and 6 give 213/214 and 215/216. Values outside 0 to 10 leave all three at
		// -1.
		switch (actionCooldown) {
			case 0: 
			case 1: 
			case 2: 
			case 3: {
				portraitFrame = 16;
				frame1 = 195 + (actionCooldown << 2);
				frame3 = 196 + (actionCooldown << 2);
				break;
			}
			case 4: {
				portraitFrame = 16;
				frame1 = 211;
				frame3 = 212;
				break;
			}
			case 7: 
			case 8: 
			case 9: 
			case 10: {
				portraitFrame = 16;
				frame1 = 197 + (actionCooldown - 7 << 2);
				frame3 = 198 + (actionCooldown - 7 << 2);
				break;
			}
			case 5: 
			case 6: {
				portraitFrame = 101 + (actionCooldown - 5);
				frame1 = 211 + (actionCooldown - 4 << 1);
				frame3 = 212 + (actionCooldown - 4 << 1);
				break;
			}
		}
		// Any portrait other than 16 takes this branch, and it draws the level's second spawn
		// entry plus the portrait sprite.
		if (portraitFrame != 16) {
			int[] frame2 = new int[4];
			int[] frame4 = new int[4];
			int entrySize = enemySpawnTable.length / 4;
			int subStageIdx = 0;
			// collect slot and frame of every entry for the current level
			for (int j = 0; j < entrySize; ++j) {
				int enemyLevel = enemySpawnTable[j << 2];
				if (currentLevel4 != enemyLevel) continue;
				frame2[subStageIdx] = enemySpawnTable[(j << 2) + 1];
				frame4[subStageIdx] = enemySpawnTable[(j << 2) + 2];
				++subStageIdx;
			}
			int nPortraitFrame = GameData.spriteIds[frame2[1]];
			sprites[nPortraitFrame].setFrame(frame4[1]);
			sprites[nPortraitFrame].drawAnimFrame(screenGraphics, 14, 0, 300, 250, 0, 0, 0);
			// Cases 5 and 6 select sprite 25 frames 55 and 56.
			sprites[25].drawFrame(screenGraphics, 55 + (actionCooldown - 5), 280, 86, 0, 0, 0);
			sprites[21].drawFrame(screenGraphics, 1, 400, 130, 0, 0, 0);
			sprites[portraitFrame].drawFrame(screenGraphics, 0, 486, 180, 0, 0, 0);
		} else {
			sprites[104].drawFrame(screenGraphics, 0, 280, 200, 0, 0, 0);
			// Sprite 16 holds six frames per entry: offset 2 for cases 0 to 4 and offset 5 for
			// cases 7 to 10, counted from 7. So case 3 gives frame 20, and case 8 gives frame 11.
			sprites[portraitFrame].drawFrame(screenGraphics, (actionCooldown > 6 ? actionCooldown - 7 : actionCooldown) * 6 + (actionCooldown > 6 ? 5 : 2), 312, 112, 0, 0, 0);
		}
		Unit.label = GameCanvas.getStringAt(frame1);
		Unit.label1Glyphs = sprites[152].layoutText(Unit.label, titleW - 15, false);
		int labelLS = sprites[152].getLineSpacing();
		sprites[152].lineSpacing = 30;
		sprites[152].drawText(screenGraphics, Unit.label, Unit.label1Glyphs, 400, 52, 0, 9999, 3, -1);
		sprites[152].lineSpacing = labelLS;
		Unit.label = GameCanvas.getStringAt(frame3);
		Unit.label1Glyphs = sprites[153].layoutText(Unit.label, 330, false);
		int dataLS = sprites[153].getLineSpacing();
		sprites[153].lineSpacing = 24;
		sprites[153].drawText(screenGraphics, Unit.label, Unit.label1Glyphs, 400, 311, 0, 9999, 3, -1);
		sprites[153].lineSpacing = dataLS;
		sprites[152].drawString(screenGraphics, GameCanvas.getStringAt(277), 400, 445, 3);
		// The corner icon shows frame 12 when soundOn[0] is set, and frame 11 otherwise.
		sprites[12].drawFrame(screenGraphics, soundOn[0] ? 12 : 11, 15, 15, 0, 0, 0);
	}
}
