/*
 * Draws the two soft key labels and runs one pending menu action, sharing all state through static
 * fields. setSoftKeys stores the label indices that drawSoftKeys reads. resetMenu arms a pending
 * action by setting isSoundOn and clearing finished. processPendingAction acts only once finished
 * is also set: it applies gameMode, rebuilds the flag arrays from the Unit lists for modes 41 and
 * 42, then sets gameMode to -1 so the action runs only once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements GameListener, Runnable
{
  private static int[] pixelBuffer;
  static int[] cellColors;
  static int[] cellOffsets;
  /**
   * String index for the left soft key, drawn at x 3; -1 hides it and -2 draws a bar instead.
   */
  private static int cursorIndex;
  /**
   * String index for the right soft key, drawn at x 797, using the same -1 and -2 codes as the
   * left key.
   */
  private static int levelHeightTiles;
  private static boolean paused;
  private static int[] columnY;
  private static int[] angleTableA;
  private static int[] angleTableB;
  private static int[] bulletYTable;
  private static int[] currentMenu;
  private static int gameMode;
  private static int comboCount;
  private static int menuItemCount;
  private static boolean isSoundOn;
  private static boolean finished;
  private static boolean gameSpeedShift;
  private static int animFrame;
  private static int menuState;
  private static Image titleImage;
  private static boolean cheatUnlocked;
  private static short[] charTable;
  private static boolean[] blockedFlags;
  private static boolean[] climbableFlags;
  private static boolean[] enemyAwake;
  private static boolean[] deadlyFlags;
  private static boolean[] achievementDone;
  /**
   * Five rows indexed by unit state minus 5, with columns indexed by the unit's columnIndex.
   */
  private static boolean[][] blockedGrid;
  private static boolean[] isBackgroundDrawn;
  /**
   * Filled with evenly spaced positions in processPendingAction; its first entry seeds layerCount.
   */
  private static int[] comboTimers;
  private static int layerCount;
  private static boolean canDrop;
  static boolean needsRedraw2;

  private static void setSoftKeys(int rightKey, int leftKey, boolean pausedFlag)
  {
    // The parameters cross over: leftKey feeds cursorIndex and rightKey feeds levelHeightTiles.
    cursorIndex = leftKey;
    levelHeightTiles = rightKey;
    paused = pausedFlag;
  }
  
  // Draws the left and right soft key labels; -1 draws nothing, -2 draws a bar
  private static void drawSoftKeys()
  {
    // Skips drawing until the sprite array and its label font at slot 152 exist.
    if ((sprites == null) || (sprites[152] == null)) {
      return;
    }
    sprites[152].setFrame(0);
    int i;
    String label;
    if (cursorIndex != -1) {
      if (cursorIndex == -2)
      {
        screenGraphics.setColor(16777215);
        drawSlantedBar(10, 469, 1, 10);
      }
      else
      {
        label = getStringAt(i = cursorIndex);
        sprites[152].drawString(screenGraphics, label, 3, 477, 36);
      }
    }
    if (levelHeightTiles != -1) {
      if (levelHeightTiles == -2)
      {
        screenGraphics.setColor(16777215);
        drawSlantedBar(789, 469, 1, 10);
      }
      else
      {
        label = getStringAt(i = levelHeightTiles);
        sprites[152].drawString(screenGraphics, label, 797, 477, 40);
      }
    }
  }
  
  private static void resetMenu()
  {
    finished = false;
    isSoundOn = true;
    comboCount = 0;
    menuItemCount = currentMenu.length;
    gameSpeedShift = false;
    // Compares array references, not contents, so only these four menu arrays start the animator.
    if ((currentMenu == columnY) || (currentMenu == bulletYTable) || (currentMenu == angleTableB) || (currentMenu == angleTableA))
    {
      int i = 0;
      Animator.start(i);
    }
  }
  
  private static boolean processPendingAction()
  {
    if ((!isSoundOn) || (!finished))
    {
      // Both flags must be set; otherwise input is discarded and needsRedraw2 is cleared, so a
      // redraw request never outlives an unarmed action.
      resetInput();
      needsRedraw2 = false;
      return false;
    }
    // Modes above 0 other than 3 wait until needsRedraw2 is set; returning false at the end leaves
    // the action armed for a later call.
    if ((gameMode <= 0) || (gameMode == 3) || (needsRedraw2))
    {
      setLevel(gameMode);
      if ((gameMode != 6) && (gameMode != 13)) {
        if (gameMode == 43)
        {
          setGameState(1);
        }
        else if ((gameMode == 41) || (gameMode == 42))
        {
          int k = sprites[13].getFrameWidth(11);
          for (int m = 0; m < comboTimers.length; m++) {
            // Spacing is the frame width plus 8; with a width of 20 the entries become 185, 213,
            // 241 and so on.
            comboTimers[m] = (185 + m * (k + 8));
          }
          layerCount = comboTimers[0];
          canDrop = true;
          // Every flag is cleared first so that only the units walked below can set one.
          for (int m = 0; m < isBackgroundDrawn.length; m++) {
            isBackgroundDrawn[m] = false;
          }
          for (int m = 0; m < deadlyFlags.length; m++) {
            deadlyFlags[m] = false;
          }
          for (int m = 0; m < blockedFlags.length; m++) {
            blockedFlags[m] = false;
          }
          for (int m = 0; m < climbableFlags.length; m++) {
            climbableFlags[m] = false;
          }
          for (int m = 0; m < enemyAwake.length; m++) {
            enemyAwake[m] = false;
          }
          for (int m = 0; m < achievementDone.length; m++) {
            achievementDone[m] = false;
          }
          for (int m = 0; m < blockedGrid.length; m++) {
            for (int n = 0; n < blockedGrid[m].length; n++) {
              blockedGrid[m][n] = false;
            }
          }
          // Walks the four linked unit lists, saving nextUnit before the current unit is handled.
          for (int m = 0; m < 4; m++)
          {
            Unit unit = Unit.units[m];
            Unit nextUnit = null;
            while (unit != null)
            {
              nextUnit = unit.nextUnit;
              switch (unit.state)
              {
              case 11: 
                achievementDone[0] = unit.canRecruit2;
                break;
              case 3: 
                achievementDone[1] = unit.canRecruit2;
                break;
              case 16: 
                for (int i1 = 0; i1 < Unit.mapTiles.length; i1++)
                {
                  // Becomes true as soon as any map tile's cooldown value is 0 or 3, or is 2 with
                  // that tile unlocked; the loop stops at the first such tile.
                  achievementDone[2] = ((Unit.cooldownTimers[Unit.mapTiles[i1][0]] == 0) || (Unit.cooldownTimers[Unit.mapTiles[i1][0]] == 3) || ((Unit.cooldownTimers[Unit.mapTiles[i1][0]] == 2) && (Unit.unlocked[Unit.mapTiles[i1][0]])));
                  if (achievementDone[2]) {
                    break;
                  }
                }
                break;
              case 10: 
              case 4: 
                if (unit.state == 4) {
                  isBackgroundDrawn[unit.columnIndex] = unit.canRecruit2;
                } else if (unit.state == 10) {
                  deadlyFlags[1] = unit.canRecruit2;
                }
                break;
              case 22: 
                enemyAwake[unit.classIndex] = unit.canRecruit2;
                break;
              case 5: 
              case 6: 
              case 7: 
              case 8: 
              case 9: 
                // States 5 to 9 map to grid rows 0 to 4.
                blockedGrid[(unit.state - 5)][unit.columnIndex] = unit.canRecruit2;
                break;
              }
              // The second switch derives summary flags after each unit is recorded:
              // deadlyFlags[0] is true if any isBackgroundDrawn entry is set, and climbableFlags
              // for a row is true if any cell in that row is set.
              switch (unit.state)
              {
              case 4: 
                for (int i2 = 0; i2 < isBackgroundDrawn.length; i2++)
                {
                  deadlyFlags[0] = false;
                  if (isBackgroundDrawn[i2])
                  {
                    deadlyFlags[0] = true;
                    break;
                  }
                }
                break;
              case 5: 
              case 6: 
              case 7: 
              case 8: 
              case 9: 
                for (int i3 = 0; i3 < blockedGrid[(unit.state - 5)].length; i3++)
                {
                  climbableFlags[(unit.state - 5)] = false;
                  if (blockedGrid[(unit.state - 5)][i3])
                  {
                    climbableFlags[(unit.state - 5)] = true;
                    break;
                  }
                }
                break;
              }
              unit = nextUnit;
            }
          }
        }
      }
      // Leaving mode 6 from menu state 10 revokes cheatUnlocked.
      if ((menuState == 10) && (gameMode == 6)) {
        cheatUnlocked = false;
      }
      if ((gameMode == 43) || (gameMode == 44) || (gameMode == 41) || (gameMode == 42))
      {
        // Modes 41 to 44 rebuild the unit list and restart the animation from frame 0.
        Unit.buildList();
        animFrame = 0;
      }
      // Disarms the action so it cannot repeat until resetMenu runs again.
      isSoundOn = false;
      gameMode = -1;
      return true;
    }
    return false;
  }
  
  public static Sprite[] sprites;
  public static Graphics screenGraphics = null;
}
