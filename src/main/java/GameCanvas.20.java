/*
 * Draws four full-screen tutorial panels on an 800×480 layout: a drag-and-drop panel, a scrolling
 * option list, a row of choice slots, and a five-slot animated result panel. Each panel draws the
 * same header frames from sprites[12], wraps a string from getStringAt() with sprites[152], and
 * poses the class sprite of Unit.focusUnit.linkedUnit, writing that pose back into its dragOffset
 * field. All state is static and shared, so the slide offsets and blink counters advance once per
 * draw call. The interactive flag picks between the input view and a result view that slides or
 * poses the character. When the matching achievement flag is clear, a hint bubble is drawn last,
 * on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas
  implements GameListener, Runnable
{
  private static int[] pixelBuffer;
  static int[] cellColors;
  static int[] cellOffsets;
  private static short[] charTable;
  private static int audioPitch;
  private static boolean choiceA;
  private static boolean choiceB;
  private static boolean choiceC;
  private static boolean choiceD;
  private static boolean[] audioChannelActive;
  static int audioBufferSize;
  private static boolean hideHud;
  private static int animFrame2;
  private static int audioFadeTimer;
  private static int audioFadeDuration;
  private static int[] audioGainTable;
  private static int[] audioPanTable;
  /**
   * Horizontal slide of the drag panel, kept between 0 and 138; drawDragPanel changes it by 20 on
   * each call.
   */
  private static int dragOffsetX;
  private static int dragOffsetY;
  /**
   * While set, slot audioFadeDuration is left out of the slot column and drawn instead at the
   * position in audioPanTable.
   */
  private static boolean dragging;
  private static int optionCount;
  private static int listCursor;
  /**
   * Horizontal slide of the option panel; it only moves toward -134 and is never reset in this
   * code.
   */
  private static int optionMenuIndex;
  private static int optionMenuCount;
  /**
   * Its length sets how many choice slots drawChoicePanel draws; entry 0 gives the base frame,
   * nonzero adds 4.
   */
  private static int[] eventQueue;
  private static int[] eventTimes;
  private static boolean isMenuItemSelected;
  private static int completedCount;
  /**
   * Holds x,y pairs per result slot, so slot s reads indexes 2s and 2s+1.
   */
  private static int[] eventData;
  /**
   * Set once a result slot's animation reaches frame 4; that slot is then no longer drawn.
   */
  private static boolean[] enemyDead;
  private static int[] enemyHp;
  private static boolean[] bossDefeated;
  private static boolean[] menuItemFocusFlags;
  private static int[] menuSubItemIndices;
  public static Sprite[] sprites;
  private static boolean achievementA;
  private static boolean achievementB;
  private static boolean achievementC;
  private static boolean achievementD;
  public static Graphics screenGraphics = null;
  static int screenHeight = Config.SCREEN_HEIGHT;
  private static int frameCount;
  
  private static void drawDragPanel(boolean interactive)
  {
    int textId = 12;
    int pose = 1;
    if (dragging)
    {
      // audioFadeDuration is the dragged slot, so the table maps that slot to the character pose.
      pose = audioGainTable[audioFadeDuration];
      Unit.focusUnit.linkedUnit.dragOffset = pose;
    }
    sprites[12].drawFrame(screenGraphics, 5, 400 - dragOffsetX, 240, 0, 0, 0);
    for (int slot = 0; slot < 5; slot++)
    {
      int x = 650 - dragOffsetX;
      int y = 95 + slot * 70;
      if ((!dragging) || (slot != audioFadeDuration)) {
        sprites[29].drawFrame(screenGraphics, slot + 6, x, y, 0, 0, 0);
      }
    }
    if (interactive)
    {
      // Interactive calls slide the panel back by 20 per frame down to 0 and drop the lift offset
      // at once.
      if ((dragOffsetX -= 20) < 0) {
        dragOffsetX = 0;
      }
      dragOffsetY = 0;
    }
    else
    {
      // Result calls slide out by 20 per frame, giving 20, 40 … 120, then 138 on the seventh call,
      // and lift the dragged item by 3 per frame up to 20.
      if ((dragOffsetX += 20) > 138) {
        dragOffsetX = 138;
      }
      if ((dragOffsetY += 3) > 20) {
        dragOffsetY = 20;
      }
      // The message follows the pose only in the result view; any pose other than 0, 1 or 2 keeps
      // text 12.
      if (pose == 0) {
        textId = 13;
      } else if (pose == 1) {
        textId = 11;
      } else if (pose == 2) {
        textId = 8;
      }
    }
    sprites[12].drawFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
    sprites[12].drawFrame(screenGraphics, 16, 232, 4, 0, 0, 0);
    // classIndex is offset by 201 to index the class table, so it must be at least 201.
    int classSprite = Tables.classSprites[(Unit.focusUnit.linkedUnit.classIndex - 201)];
    sprites[classSprite].setPalette(audioBufferSize);
    sprites[classSprite].drawFrame(screenGraphics, pose, 370, 420, 0, 0, 0);
    sprites[30].drawFrame(screenGraphics, 0, 490, 195, 0, 0, 0);
    sprites[30].drawFrame(screenGraphics, 1 + audioFadeTimer, 490, 195, 0, 0, 0);
    // Text wraps to the header frame's width less 15 px. Line spacing is forced to 30 for this
    // draw and then restored, so other users of the shared font keep their spacing.
    int textWidth = sprites[12].getFrameWidth(16) - 15;
    Unit.label = getStringAt(textId);
    Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
    int savedSpacing = sprites[152].getLineSpacing();
    sprites[152].lineSpacing = 30;
    sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
    sprites[152].lineSpacing = savedSpacing;
    if (dragging)
    {
      sprites[29].setPalette(1);
      int dragX = audioPanTable[0];
      int dragY = audioPanTable[1] - dragOffsetY;
      // keep the dragged item inside the drop area
      int clampedX = dragX > 660 ? 660 : dragX < 280 ? 280 : dragX;
      int clampedY = dragY > 396 ? 396 : dragY < 100 ? 100 : dragY;
      sprites[29].drawFrame(screenGraphics, 6 + audioFadeDuration, clampedX, clampedY, 0, 0, 0);
      sprites[29].setPalette(0);
    }
    Graphics target = screenGraphics;
    boolean onScreen = true;
    // target was just set to screenGraphics, so onScreen stays true whatever Config.rotated
    // is.
    if ((Config.rotated) && (target != screenGraphics)) {
      onScreen = false;
    }
    // The clip limits the next frame to a 120×300 column starting at 435,140; the two later calls
    // restore the full 800×480 screen.
    setClipRect(target, 435, 140, 120, 300, onScreen, screenHeight);
    // Tests bit (classIndex − 201) of the constant mask; a clear bit selects frame 0 and a set bit
    // selects frame 1.
    boolean locked = (0xE2DC & 1 << Unit.focusUnit.linkedUnit.classIndex - 201) == 0;
    int classOffset = classSprite - Tables.classSprites[0];
    // Each class owns three consecutive palette entries. For example, class offset 2 with
    // audioBufferSize 1 reads entry 7.
    sprites[31].setPalette(menuSubItemIndices[(classOffset * 3 + audioBufferSize)]);
    sprites[31].drawFrame(screenGraphics, locked ? 0 : 1, 500, 325 - dragOffsetY, 0, 0, 0);
    target = screenGraphics;
    onScreen = true;
    if ((Config.rotated) && (target != screenGraphics)) {
      onScreen = false;
    }
    setClipRect(target, 0, 0, 800, 480, onScreen, screenHeight);
    target = screenGraphics;
    onScreen = true;
    if ((Config.rotated) && (target != screenGraphics)) {
      onScreen = false;
    }
    setClipRect(target, 0, 0, 800, 480, onScreen, screenHeight);
    sprites[12].drawFrame(screenGraphics, 4, 400, 240, 0, 0, 0);
    if (!achievementA) {
      drawBubble(-1, 350, 2, 280);
    }
  }
  
  private static void drawOptionPanel(boolean interactive)
  {
    int textId = 15;
    sprites[12].drawFrame(screenGraphics, 5, 400 + optionMenuIndex, 240, 0, 0, 0);
    // The up arrow shows only below the last entry (audioPitch − 1). For the first 40 frames it
    // blinks, with frame 12 for counts 0–9 and 13 for 10–19, then shows pressed state from
    // choiceC.
    if (listCursor < audioPitch - 1)
    {
      int upFrame;
      if ((!hideHud) && (animFrame2 < 40))
      {
        upFrame = animFrame2 % 20 < 10 ? 12 : 13;
        animFrame2 += 1;
      }
      else
      {
        upFrame = !choiceC ? 12 : 13;
      }
      sprites[32].drawFrame(screenGraphics, upFrame, 596 + optionMenuIndex, 100, 0, 0, 0);
      sprites[32].setPalette(0);
    }
    if (listCursor > 0)
    {
      int downFrame = !choiceD ? 14 : 15;
      sprites[32].drawFrame(screenGraphics, downFrame, 596 + optionMenuIndex, 277, 0, 0, 0);
      sprites[32].setPalette(0);
    }
    sprites[12].drawFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
    sprites[12].drawFrame(screenGraphics, 16, 232, 4, 0, 0, 0);
    if (listCursor != -1) {
      // The text compares the cursor with optionCount: above gives 18, below gives 17, equal gives
      // 19. A cursor of −1 keeps 15.
      if (listCursor > optionCount) {
        textId = 18;
      } else if (listCursor < optionCount) {
        textId = 17;
      } else {
        textId = 19;
      }
    }
    int textWidth = sprites[12].getFrameWidth(16) - 15;
    Unit.label = getStringAt(textId);
    Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
    int savedSpacing = sprites[152].getLineSpacing();
    sprites[152].lineSpacing = 30;
    sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
    sprites[152].lineSpacing = savedSpacing;
    if (interactive)
    {
      // Cursor −1 uses frame 6, and cursor n uses 7+n; for example, cursor 2 gives frame 9.
      int cursorFrame = listCursor == -1 ? 6 : 7 + listCursor;
      sprites[32].drawFrame(screenGraphics, cursorFrame, 267, 370, 0, 0, 0);
      sprites[32].drawFrame(screenGraphics, 1 + optionCount, 267, 370, 0, 0, 0);
      // The marker rises 21 px per step of optionCount.
      sprites[32].drawFrame(screenGraphics, 0, 372, 223 - optionCount * 21, 0, 0, 0);
    }
    else if ((optionMenuIndex -= 20) < -134)
    {
      optionMenuIndex = -134;
    }
    // The character shows pose 0 only when the cursor sits on optionCount, otherwise pose 2.
    int pose = listCursor == optionCount ? 0 : 2;
    Unit.focusUnit.linkedUnit.dragOffset = pose;
    if (!interactive)
    {
      int classSprite = Tables.classSprites[(Unit.focusUnit.linkedUnit.classIndex - 201)];
      sprites[classSprite].setPalette(audioBufferSize);
      sprites[classSprite].drawFrame(screenGraphics, pose, 400, 420, 0, 0, 0);
      sprites[12].drawFrame(screenGraphics, 4, 400, 240, 0, 0, 0);
    }
    if ((interactive) && (listCursor != -1))
    {
      sprites[15].drawFrame(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
      sprites[152].drawString(screenGraphics, getStringAt(16), 400, 445, 3);
    }
    if ((!achievementB) && (!hideHud)) {
      drawBubble(-1, 351, 2, 80);
    }
  }
  
  private static void drawChoicePanel(boolean interactive)
  {
    int textId = 21;
    if (!interactive)
    {
      // In the result view, text 22 appears only when every slot is done.
      if (optionMenuCount == eventQueue.length) {
        textId = 22;
      } else {
        textId = 8;
      }
    }
    int pose = 2;
    // Pose 2 means nothing is done, 1 means some slots are done, and 0 means all slots are done.
    if (optionMenuCount > 0)
    {
      pose = 1;
      if (optionMenuCount == eventQueue.length) {
        pose = 0;
      }
    }
    Unit.focusUnit.linkedUnit.dragOffset = pose;
    sprites[12].drawFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
    sprites[12].drawFrame(screenGraphics, 16, 232, 4, 0, 0, 0);
    int textWidth = sprites[12].getFrameWidth(16) - 15;
    Unit.label = getStringAt(textId);
    Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
    int savedSpacing = sprites[152].getLineSpacing();
    sprites[152].lineSpacing = 30;
    sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
    sprites[152].lineSpacing = savedSpacing;
    int classSprite = Tables.classSprites[(Unit.focusUnit.linkedUnit.classIndex - 201)];
    sprites[classSprite].setPalette(audioBufferSize);
    sprites[classSprite].drawFrame(screenGraphics, pose, 400, 415, 0, 0, 0);
    sprites[12].drawFrame(screenGraphics, 4, 400, 240, 0, 0, 0);
    sprites[33].drawFrame(screenGraphics, 12, 400, 115, 0, 0, 0);
    for (int slot = 0; slot < eventQueue.length; slot++)
    {
      int slotFrame = eventTimes[slot];
      // Slots already passed use frame 3 and get the overlay frame 13; the rest use their
      // eventTimes value. Slot s sits at x = 315 + 52s.
      if (slot < optionMenuCount) {
        slotFrame = 3;
      }
      slotFrame = (eventQueue[slot] == 0 ? 0 : 4) + slotFrame;
      sprites[33].drawFrame(screenGraphics, slotFrame, 315 + slot * 52, 115, 0, 0, 0);
      if (slot < optionMenuCount) {
        sprites[33].drawFrame(screenGraphics, 13, 315 + slot * 52, 115, 0, 0, 0);
      }
    }
    if (interactive)
    {
      int leftFrame;
      int rightFrame;
      if ((!hideHud) && (animFrame2 < 40))
      {
        leftFrame = animFrame2 % 20 < 10 ? 8 : 9;
        rightFrame = animFrame2 % 20 < 10 ? 10 : 11;
        animFrame2 += 1;
      }
      else
      {
        leftFrame = !choiceA ? 8 : 9;
        rightFrame = !choiceB ? 10 : 11;
      }
      sprites[33].drawFrame(screenGraphics, leftFrame, 275, 300, 0, 0, 0);
      sprites[33].drawFrame(screenGraphics, rightFrame, 525, 300, 0, 0, 0);
      // Until an item is selected, frame 14 marks the button for the next slot: the right button
      // when its queue entry is 0, the left otherwise.
      if ((!isMenuItemSelected) && (optionMenuCount < eventQueue.length))
      {
        boolean hintRight = eventQueue[optionMenuCount] == 0;
        sprites[33].drawFrame(screenGraphics, 14, hintRight ? 525 : 275, 300, 0, 0, 0);
      }
    }
    if ((interactive) && (optionMenuCount != -1))
    {
      sprites[15].drawFrame(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
      sprites[152].drawString(screenGraphics, getStringAt(20), 400, 445, 3);
    }
    if ((!achievementC) && (!hideHud)) {
      drawBubble(-1, 352, 430, 20);
    }
  }
  
  private static void drawAchievements(boolean interactive)
  {
    int textId = 23;
    if (interactive)
    {
      if (completedCount > 0)
      {
        // Progress text runs 24–27 for 1–4 completions and becomes 28 at 5. The result view shows
        // 10 at 5, otherwise 8.
        textId = 24 + completedCount - 1;
        if (completedCount == 5) {
          textId = 28;
        }
      }
    }
    else if (completedCount == 5) {
      textId = 10;
    } else {
      textId = 8;
    }
    int pose = 2;
    // Pose stays 2 up to three completions, becomes 1 at four, and becomes 0 at five.
    if (completedCount > 3)
    {
      pose = 1;
      if (completedCount == 5) {
        pose = 0;
      }
    }
    Unit.focusUnit.linkedUnit.dragOffset = pose;
    sprites[12].drawFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
    sprites[12].drawFrame(screenGraphics, 16, 232, 4, 0, 0, 0);
    if (interactive)
    {
      int textWidth = sprites[12].getFrameWidth(16) - 15;
      Unit.label = getStringAt(textId);
      Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
      int savedSpacing = sprites[152].getLineSpacing();
      sprites[152].lineSpacing = 30;
      sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
      sprites[152].lineSpacing = savedSpacing;
      sprites[35].drawFrame(screenGraphics, 0, 400, 260, 0, 0, 0);
      for (int slot = 0; slot < 5; slot++) {
        if (!enemyDead[slot])
        {
          int slotFrame = 0;
          if (bossDefeated[slot])
          {
            // enemyHp rises by one each frame. While the slot's flag is clear the frame is 4 −
            // hp%5, counting down; once the frame reaches 0 the flag is set and the frame becomes
            // hp%5, counting up. Reaching frame 4 ends the slot, which also happens at once if
            // hp%5 is 0 while the flag is clear.
            if (menuItemFocusFlags[slot]) {
              slotFrame = enemyHp[slot] % 5;
            } else {
              slotFrame = 4 - enemyHp[slot] % 5;
            }
            int currentFrame = frameCount;
            if (0 == 0)
            {
              enemyHp[slot]++;
              if (slotFrame == 0) {
                menuItemFocusFlags[slot] = true;
              } else if (slotFrame == 4)
              {
                menuItemFocusFlags[slot] = false;
                enemyDead[slot] = true;
              }
            }
          }
          int x = eventData[(slot << 1)];
          int y = eventData[((slot << 1) + 1)];
          // Sheet frames 1–5 match animation steps 0–4.
          sprites[35].drawFrame(screenGraphics, slotFrame + 1, x, y, 0, 0, 0);
        }
      }
      // This reduces to: at least one completion, and either achievementD is set or all five are
      // complete.
      if ((completedCount > 0) && ((achievementD) || ((completedCount == 5) && (!achievementD))))
      {
        sprites[15].drawFrame(screenGraphics, audioChannelActive[0] ? 1 : 0, 400, 240, 0, 0, 0);
        sprites[152].drawString(screenGraphics, getStringAt(29), 400, 445, 3);
      }
    }
    else
    {
      int textWidth = sprites[12].getFrameWidth(16) - 15;
      Unit.label = getStringAt(textId);
      Unit.labelGlyphs = sprites[152].wrapText(Unit.label, textWidth, false);
      int savedSpacing = sprites[152].getLineSpacing();
      sprites[152].lineSpacing = 30;
      sprites[152].drawWrappedText(screenGraphics, Unit.label, Unit.labelGlyphs, 400, 52, 0, 9999, 3, -1);
      sprites[152].lineSpacing = savedSpacing;
      int classSprite = Tables.classSprites[(Unit.focusUnit.linkedUnit.classIndex - 201)];
      sprites[classSprite].setPalette(audioBufferSize);
      sprites[classSprite].drawFrame(screenGraphics, pose, 400, 415, 0, 0, 0);
      sprites[12].drawFrame(screenGraphics, 4, 400, 240, 0, 0, 0);
    }
    // Without achievementD, the bubble depends on progress: 353 for none, 354 for partial, and the
    // two-string bubble 355/356 for all five.
    if (!achievementD)
    {
      if (completedCount == 0)
      {
        drawBubble(-1, 353, 440, 30);
        return;
      }
      if ((completedCount > 0) && (completedCount < 5))
      {
        drawBubble(-1, 354, 440, 30);
        return;
      }
      if (completedCount == 5) {
        drawBubble(355, 356, 5, 120);
      }
    }
  }
}
