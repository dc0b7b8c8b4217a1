/*
 * Draws a paged, 12-page help screen and handles the per-phase work of two menu screens, all
 * through static state shared with the rest of the game. drawPage uses bonusCount as the page
 * index and reads that page's title and body strings as a run of indices from gaugeSteps. It lays
 * them out with sprite sheet 153 and places icons beside the text. updateState and
 * checkNameAvailability branch on a phase code: 1 updates and 2 paints, while updateState also
 * uses 0 to reset its fade values and 3 to drop its menu reference. sprites and screenGraphics
 * must be set before any drawing call, and Unit.label and Unit.labelGlyphs are overwritten as
 * scratch space.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    /**
     * Current help page, 0 to 11; drawPage shows it as bonusCount + 1 over a fixed 12.
     */
    private static int bonusCount;
    /**
     * Start index of each page's strings; an entry past the last page is needed, because a page's
     * body ends just before the next page's start.
     */
    private static int[] gaugeSteps;
    private static boolean[] buttonPressed2;
    static boolean needsRedraw2;
    private static Animator currentMenu2;
    private static int[] valueTable;
    private static int[] indexTable;
    private static int[] lookupTable;
    private static int[] dataTable;
    static int[] sharedTable;
    private static short[] shortTable;
    public static SpriteSheet[] sprites;
    private static int fadeDirection;
    private static int fadeLevel;
    /**
     * Null until set elsewhere; every draw call here goes through it, so it must be set before
     * painting.
     */
    public static Graphics screenGraphics = null;
    static int screenHeight = Config.SCREEN_HEIGHT;
    static int cursorOffset;
    /**
     * Per-sheet settings rows; drawPage writes row 11 on page 9, so this must be filled before
     * that page is shown.
     */
    static int[][] spriteSettings = null;

    // Draws the current help page: title, page-specific icons and text, and the page number.
    private static void drawPage() {
        // The first string of the page's run is the title and the rest are body lines; for
        // example, if gaugeSteps[3] is 40 and gaugeSteps[4] is 45, the title is string 40 and the
        // body is strings 41 to 44.
        String bigText = getStringAt(gaugeSteps[bonusCount]);
        String[] smallText = new String[gaugeSteps[bonusCount + 1] - gaugeSteps[bonusCount] - 1];
        for (int i = 0; i < smallText.length; i++) {
            // Page 11 keeps its own line breaks, while every other page turns newlines into spaces
            // so that measureText's 620- or 350-pixel wrap decides where lines break.
            if (bonusCount == 11) {
                smallText[i] = getStringAt(gaugeSteps[bonusCount] + 1 + i);
            } else
                smallText[i] = getStringAt(gaugeSteps[bonusCount] + 1 + i).replace('\n', ' ');
        }
        sprites[152].drawText(screenGraphics, bigText, 400, 89, 3);
        // Saved because most cases force lineSpacing to 24; it is restored at the end so other
        // users of sheet 153 keep their spacing.
        int lineSpacing = sprites[153].getHeight();
        switch (bonusCount) {
            case 0:
                // The body is joined into one string, so the whole block is wrapped and drawn as
                // one unit at the same centre point as the title's x.
                Unit.label = "";
                for (int i = 0; i < smallText.length; i++)
                    Unit.label += smallText[i] + "\n";
                Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                sprites[153].lineSpacing = 24;
                sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
                break;
            case 1:
                // Five pairs of icons run in two rows 50 pixels apart, at x 100, 150, and so on up
                // to 300; the text goes in a right-hand column at x 540, with 120 pixels between
                // items.
                for (int i = 0; i < 5; i++) {
                    sprites[25].drawFrame(screenGraphics, 52 + i, 100 + i * 50, 105, 0, 0, 0);
                    sprites[34].drawFrame(screenGraphics, 9 + i, 100 + i * 50, 155, 0, 0, 0);
                }
                sprites[25].drawFrame(screenGraphics, 53, 140, 235, 0, 0, 0);
                sprites[34].drawFrame(screenGraphics, 14, 160, 365, 0, 0, 0);
                sprites[34].drawFrame(screenGraphics, 10, 220, 295, 0, 0, 0);
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].measureText(Unit.label, 350, false);
                    sprites[153].lineSpacing = 24;
                    sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 540, 135 + i * 120, 0, 9999, 17, -1);
                }
                break;
            case 2:
                for (int i = 0; i < 6; i++) {
                    sprites[25].drawFrame(screenGraphics, 57 + i, 256 + i * 50, 115, 0, 0, 0);
                }
                int x2 = 0;
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                    sprites[153].lineSpacing = 24;
                    sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 200 + x2 * 30, 0, 9999, 3, -1);
                    // The next line's y advances by whatever SpriteSheet.charWidths[0] holds after
                    // this draw; if it is 2, the second line is drawn at 200 + 2 * 30 = 260.
                    x2 += SpriteSheet.charWidths[0];
                }
                break;
            case 3:
            case 4:
                Unit.label = "";
                for (int i = 0; i < smallText.length; i++)
                    Unit.label += smallText[i] + ((i % 2 == 1) ? "\n\n" : "\n");
                Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                sprites[153].lineSpacing = 24;
                sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
                break;
            case 5:
                int rowCount;
                int offsetY = 0;
                // Only even-indexed lines get an icon. This page needs exactly four body lines:
                // with three, offset[1] is never filled, and with five, index 2 overruns the
                // two-entry arrays and offset3.
                int[] offset = new int[rowCount = smallText.length / 2];
                int[] offset2 = new int[rowCount];
                int[] offset3 = {20, 7};
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                    sprites[153].lineSpacing = 24;
                    sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 165 + offsetY * 34, 0, 9999, 17, -1);
                    offsetY += SpriteSheet.charWidths[0];
                    if (i % 2 == 0) {
                        int rowCount2;
                        sprites[153].wrapText(Unit.label, null);
                        // wrapText sets SpriteSheet.lastTextWidth, so the icon sits half the
                        // text's width right of centre plus a margin; for a text width of 200 and
                        // margin 20, the icon x is 400 + 120 = 520.
                        offset[rowCount2 = i / 2] = SpriteSheet.lastTextWidth / 2 + offset3[rowCount2];
                        // Records the y step after the increment, so (offset2 - 1) * 34 points
                        // back to this line's row when the step is 1.
                        offset2[i / 2] = offsetY;
                    }
                }
                sprites[18].drawFrame(screenGraphics, 0, 400 + offset[0], 165 + (offset2[0] - 1) * 34 + 30, 0, 0, 0);
                sprites[19].drawFrame(screenGraphics, 2, 400 + offset[1], 165 + (offset2[1] - 1) * 34, 0, 0, 0);
                break;
            case 6:
                int offsetY2 = 0;
                // Same layout as page 5, with 38-pixel rows and 30-pixel margins; it likewise
                // needs exactly four body lines.
                int[] offset4 = new int[rowCount = smallText.length / 2];
                int[] offset5 = new int[rowCount];
                int[] offset6 = {30, 30};
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                    sprites[153].lineSpacing = 24;
                    sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 165 + offsetY2 * 38, 0, 9999, 17, -1);
                    offsetY2 += SpriteSheet.charWidths[0];
                    if (i % 2 == 0) {
                        int rowCount3;
                        sprites[153].wrapText(Unit.label, null);
                        offset4[rowCount3 = i / 2] = SpriteSheet.lastTextWidth / 2 + offset6[rowCount3];
                        offset5[i / 2] = offsetY2;
                    }
                }
                sprites[16].drawFrame(screenGraphics, 20, 400 + offset4[0], 165 + (offset5[0] - 1) * 38 + 15, 0, 0, 0);
                sprites[16].drawFrame(screenGraphics, 2, 400 + offset4[1], 165 + (offset5[1] - 1) * 38 + 15, 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    // Alternate small frames are lifted 10 pixels, which gives a zigzag run of
                    // four frames, 20 pixels apart, to the right of each icon.
                    int bonusCount2 = ((i % 2) == 0) ? -10 : 0;
                    sprites[13].drawFrame(screenGraphics, 9, 400 + offset4[0] + 35 + i * 20, 165 + (offset5[0] - 1) * 38 + bonusCount2 + 15, 0, 0, 0);
                    sprites[13].drawFrame(screenGraphics, 7, 400 + offset4[1] + 35 + i * 20, 165 + (offset5[1] - 1) * 38 + bonusCount2 + 15, 0, 0, 0);
                }
                break;
            case 7:
                int offsetY3 = 0;
                // Three icons are read back, so this page needs exactly six body lines; five
                // leaves offset7[2] out of range, and seven overruns at index 3.
                int[] offset7 = new int[rowCount = smallText.length / 2];
                int[] offset8 = new int[rowCount];
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                    sprites[153].lineSpacing = 24;
                    sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 110 + offsetY3 * 42, 0, 9999, 17, -1);
                    offsetY3 += SpriteSheet.charWidths[0];
                    if (i % 2 == 0) {
                        int rowCount4;
                        sprites[153].wrapText(Unit.label, null);
                        offset7[rowCount4 = i / 2] = SpriteSheet.lastTextWidth / 2 + 30;
                        offset8[i / 2] = offsetY3;
                    }
                }
                sprites[16].drawFrame(screenGraphics, 7, 400 + offset7[0], 110 + (offset8[0] - 1) * 42 + 15, 0, 0, 0);
                sprites[16].drawFrame(screenGraphics, 13, 400 + offset7[1], 110 + (offset8[1] - 1) * 42 + 15, 0, 0, 0);
                sprites[16].drawFrame(screenGraphics, 25, 400 + offset7[2], 110 + (offset8[2] - 1) * 42 + 15, 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    int bonusCount3 = ((i % 2) == 0) ? -10 : 0;
                    sprites[13].drawFrame(screenGraphics, 1, 400 + offset7[0] + 35 + i * 20, 110 + (offset8[0] - 1) * 42 + bonusCount3 + 15, 0, 0, 0);
                    sprites[13].drawFrame(screenGraphics, 0, 400 + offset7[1] + 35 + i * 20, 110 + (offset8[1] - 1) * 42 + bonusCount3 + 15, 0, 0, 0);
                    sprites[13].drawFrame(screenGraphics, 2, 400 + offset7[2] + 35 + i * 20, 110 + (offset8[2] - 1) * 42 + bonusCount3 + 15, 0, 0, 0);
                }
                break;
            case 8:
                int offsetY4 = 0;
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                    sprites[153].lineSpacing = 24;
                    sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 105 + offsetY4 * 30, 0, 9999, 17, -1);
                    offsetY4 += SpriteSheet.charWidths[0];
                }
                break;
            case 9:
                // Sheet 11's settings are changed only around the seven frames and reverted right
                // after, so later draws of sheet 11 are not affected.
                enableFlag(11, false);
                spriteSettings[11][1] = 150;
                spriteSettings[11][2] = 1000;
                for (int i = 0; i < 7; i++) {
                    // Odd frames 1, 3, ... 13 are spaced 80 pixels apart from x 160, and every odd
                    // i is 30 pixels lower, so they zigzag.
                    sprites[11].drawFrame(screenGraphics, (i << 1) + 1, 160 + i * 80, 190 + (i % 2) * 30, 0, 0, 0);
                }
                disableFlag(11, false);
                int offsetY5 = 0;
                for (int i = 0; i < smallText.length; i++) {
                    Unit.label = smallText[i];
                    Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                    sprites[153].lineSpacing = 24;
                    sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 272 + offsetY5 * 30, 0, 9999, 3, -1);
                    offsetY5 += SpriteSheet.charWidths[0];
                }
                break;
            case 10:
                for (int i = 0; i < 5; i++) {
                    // The y offsets for the five frames are 0, 55, 115, 55 and 0, so the middle
                    // frame sits lowest and the frames form a curve.
                    int bonusCount4 = (i == 1 || i == 3) ? 55 : ((i == 2) ? 115 : 0);
                    sprites[10].drawFrame(screenGraphics, (i << 1) + 1, 160 + i * 120, 260 + bonusCount4, 0, 0, 0);
                }
                Unit.label = "";
                for (int i = 0; i < smallText.length; i++)
                    Unit.label += smallText[i] + "\n";
                Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                sprites[153].lineSpacing = 24;
                sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 146, 0, 9999, 3, -1);
                sprites[41].drawAnimation(screenGraphics, 1, 5, 400, 290, 0, 0, 0);
                break;
            case 11:
                Unit.label = "";
                for (int i = 0; i < smallText.length; i++)
                    Unit.label += smallText[i] + "\n\n";
                Unit.labelGlyphs = sprites[153].measureText(Unit.label, 620, false);
                sprites[153].lineSpacing = 24;
                sprites[153].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 240, 0, 9999, 3, -1);
                break;
        }
        // The page counter is drawn in paint mode 2 and then mode 0 is restored; page 0 shows
        // "1/12".
        sprites[153].setPaintMode(2);
        sprites[153].drawText(screenGraphics, (bonusCount + 1) + "/" + 12, 700, 380, 3);
        sprites[153].setPaintMode(0);
        sprites[153].lineSpacing = lineSpacing;
    }

    /**
     * Phase 0 resets the fade values and starts clip 0, phase 1 handles input, phase 2 paints, and
     * phase 3 releases the menu.
     */
    private void updateState(int paramInt) {
        if (paramInt == 0) {
            fadeDirection = 1;
            fadeLevel = 0;
            playClip(0, 0, false);
        }
        if (paramInt == 1) {
            // A click or the needsRedraw2 flag moves to level 6 and sets cell 0 for every frame of
            // sheet 2 from 49 upward; the null check skips this when sheet 2 is not loaded.
            if (consumeClick() || needsRedraw2) {
                setLevel(6);
                if (sprites[2] != null) {
                    int frameCount = sprites[2].frameCount;
                    for (int i = 49; i < frameCount; i++) {
                        sprites[2].setCell(0, i);
                    }
                }
            }
            // Keeps the menu's frame in step with cursorOffset on every update.
            if (currentMenu2 != null)
                currentMenu2.setFrame(cursorOffset);
        }
        if (paramInt == 2) {
            clearScreen(0);
            renderMenu(1);
            // Bit 0x200 of the clock flips every 512 milliseconds, so the prompt from string 15
            // blinks on and off at that rate.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                if (Config.rotated) {
                    setClipRect(screenGraphics, 0, 0, 800, 480, (screenGraphics == screenGraphics), screenHeight);
                } else {
                    setClipRect(screenGraphics, 0, 0, 800, 480, true, screenHeight);
                }
                drawLabel(152, getStringAt(15), 400, 410, 3);
            }
            // String 179 is drawn on every paint, below the blinking prompt.
            drawLabel(152, getStringAt(179), 400, 465, 3);
        }
        if (paramInt == 3) {
            currentMenu2 = null;
        }
    }

    private static String currentDialogue;
    private static String[] slotNames;
    private static boolean isAnimating;

    private void checkNameAvailability(int paramInt) {
        if (paramInt == 1) {
            // Compares against every slot name except the last, and stops at the first match. An
            // empty currentDialogue never matches, and currentDialogue must be non-null here.
            for (int i = 0; i < slotNames.length - 1; i++) {
                if ((currentDialogue.length() > 0) && (currentDialogue.equals(slotNames[i]))) {
                    isAnimating = true;
                    break;
                }
                // Cleared after each miss, so the flag ends true only on a match. With one slot
                // name or none the loop never runs, and the flag keeps its old value.
                isAnimating = false;
            }
        }
        if (paramInt == 2) {
            renderMenu(6);
            // String 39 is drawn over menu 6 only while the last phase-1 check found a matching
            // name.
            if (isAnimating) {
                sprites[153].setPaintMode(2);
                sprites[153].drawText(screenGraphics, getStringAt(39), 635, 126, 3);
                sprites[153].setPaintMode(0);
            }
        }
    }

    private static int[] cellColors;

}
