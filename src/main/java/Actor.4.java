/**
 * Actor is one game entity: its type, level, position, sprite and timers, plus static state that
 * all actors share, such as shop prices, stage unlock values and the shared clipping rectangles.
 * draw turns the world position into screen space by subtracting Game.offsetX2 and
 * Game.pendingAction. On screens 41 and 42 it also draws a shop card. It then clips drawing
 * against rectangles in routeBuffer, plays the sprite and draws a floating marker in three phases.
 * The static helpers read the level data into stageStates, list the unlocked stages and step the
 * attack-window counters that resetIntro sets up.
 */
final class Actor {
  static Actor[] slots = new Actor[4];
  
  private static int menuVolume;
  
  private static int[] cooldowns = new int[4];
  
  private boolean attacking;
  
  private boolean active2;
  
  private boolean alerted = false;
  
  static Actor leader;
  
  static Actor slotB;
  
  static Actor slotC;
  
  static Actor slotD;
  
  static Actor activeUnit;
  
  static Actor hero;
  
  static Actor[] chain;
  
  static int pendingCount;
  
  static boolean paused;
  
  /**
   * Holds rectangles as groups of four ints (x, y, width, height). draw reads the first
   * frameCounter2 groups, so the 40 ints hold at most 10 rectangles.
   */
  static int[] routeBuffer = new int[40];
  
  static int frameCounter2;
  
  Actor next;
  
  Actor target;
  
  boolean moving;
  
  boolean fired;
  
  int facing3;
  
  private boolean[] buttonPressed = new boolean[2];
  
  private static boolean bonusClaimed;
  
  public static int[] columnOffsets;
  
  private int hitPoints;
  
  private static boolean flashing;
  
  private static int nextId;
  
  private int maxScore;
  
  private int lastDir;
  
  private int lastX;
  
  private int lastY;
  
  private int ammo;
  
  private int flashMode;
  
  private boolean charging2;
  
  private boolean dirty;
  
  private int cooldown2;
  
  int given;
  
  static boolean gameOver;
  
  private int deathTimer;
  
  private boolean active;
  
  /**
   * One value per stage slot, with -1 meaning none. loadUnlocks fills it from the level data,
   * collectUnlocked reads it, and stepFade clears the slot at difficulty2.
   */
  static int[] stageStates = new int[5];
  
  static int[][] stageSpawnTable;
  
  private static int attackTicks;
  
  private static int attackPhase;
  
  private static int bonusValue;
  
  static int difficulty2;
  
  private static int attackWindow = 0;
  
  public static boolean[] fastMode = new boolean[1];
  
  int level;
  
  boolean atLimit;
  
  int cost;
  
  static String currentText;
  
  static short[] glyphWidths = null;
  
  private static boolean[] dirtyFlags = new boolean[2];
  
  /**
   * Read as x offset, y offset, width and height relative to posX/posY when draw tests this actor
   * against routeBuffer.
   */
  private short[] hitBox;
  
  private boolean charging;
  
  private boolean exhausted;
  
  private int scaleX = 1;
  
  private int scaleY = 1;
  
  private int fadeAccum = 0;
  
  int lives2;
  
  static int[] highScores;
  
  private Actor partner;
  
  int kind2;
  
  int type;
  
  int posX;
  
  int posY;
  
  int id;
  
  int variant;
  
  int actionCode;
  
  SoundPlayer sprite;
  
  boolean aggro;
  
  int homeX;
  
  int homeY;
  
  int state;
  
  int animSet;
  
  private int dropChance;
  
  /**
   * Rows are picked by kind2, and lookupValue reads column level+1 only for type 22 with level <=
   * 0. For example, kind2 1 at level 0 gives 6000, and at level -1 gives 4000.
   */
  private static int[][] itemTable = new int[][] { { 2500, 5000 }, { 4000, 6000 }, { 3000, 5000 }, { 3000, 4000 } };
  
  /**
   * -1 means idle, and 0, 1 and 2 are the appear, hold and rise phases of the marker in draw.
   * dirTicks counts frames within the current phase.
   */
  private int dirState = -1;
  
  private int dirTicks = 0;
  
  // Reads the number enclosed by a leading pair of '%' in a text entry, or -1 when there is none.
  private static int frameIndexToWorldX(int localFrameIndex) {
    // An empty entry skips the loop and gives -1. For "%12%..." the first closing '%' ends the
    // number, giving 12. Text between the signs that is not an integer makes Integer.valueOf throw
    // NumberFormatException.
    String str = Game.describeKey(localFrameIndex);
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(0) != '%')
        return -1; 
      if (str.charAt(0) == '%')
        for (int j = 1; j < str.length(); j++) {
          if (str.charAt(j) == '%')
            return Integer.valueOf(str.substring(1, j)); 
        }  
    } 
    return -1;
  }
  
  /**
   * Gives the price shown on a shop card. Type 22 reads itemTable and stays 0 once level is above
   * 0. Type 3 indexes priceTable by level, and every other type by level + 1.
   */
  private static int lookupValue(Actor paramActor) {
    int i = 0;
    if (paramActor.type == 22) {
      if (paramActor.level <= 0)
        i = itemTable[paramActor.kind2][paramActor.level + 1]; 
    } else if (paramActor.type == 3) {
      i = priceTable[paramActor.type][paramActor.level];
    } else {
      i = priceTable[paramActor.type][paramActor.level + 1];
    } 
    return i;
  }
  
  private void draw() {
    if (this.sprite == null)
      return; 
    // Screen coordinates of the actor. The shop-card branch below replaces them with fixed card
    // positions.
    int i = this.posX - Game.offsetX2;
    int j = this.posY - Game.pendingAction;
    if (Game.currentScreen2 == 41 || Game.currentScreen2 == 42) {
      int iconFrame;
      int i1;
      // The caption under the buy button uses text entry 139 for an owned level (level >= 0) and
      // 140 otherwise.
      String str1 = (this.level >= 0) ? Game.describeKey(139) : Game.describeKey(140);
      switch (this.type) {
        case 4:
          i = columnOffsets[this.variant] - Game.offsetX2 - 51;
          j = 120 - Game.pendingAction;
          // Text keys come in pairs: the caption is at i1 and the icon number at i1 + 1. Level -1,
          // 0 and 1 give 375, 377 and 379.
          i1 = 375 + (this.level + 1 << 1);
          iconFrame = frameIndexToWorldX(i1 + 1);
          // Level 2 counts as fully upgraded. No price or button is drawn, and the overlay switch
          // further down draws frame 21 instead.
          if (this.level != 2) {
            Game.sprites[162]
              .drawString(Game.screenGraphics, Game.formatNumber(lookupValue(this)), i, j + 18, 3);
            Game.sprites[163]
              .drawString(Game.screenGraphics, Game.describeKey(i1), i, j + 40, 3);
            if (iconFrame != -1)
              Game.sprites[20]
                .drawFrame(Game.screenGraphics, iconFrame, i, j + 56, 0); 
            // The button shows frame 19 unless atLimit is set and Game.cursorStep covers the
            // price. In that case it shows 16 while buttonPressed[0] holds, otherwise 15.
            Game.sprites[20].drawFrame(Game.screenGraphics, (this.atLimit && Game.cursorStep >= lookupValue(this)) ? (this.buttonPressed[0] ? 16 : 15) : 19, i, 195, 0);
            Game.sprites[162]
              .drawString(Game.screenGraphics, str1, i, 203, 3);
          } 
          break;
        case 3:
          i = 230 - Game.offsetX2 - 51;
          j = 130 - Game.pendingAction;
          i1 = 425 + (this.level + 1 << 1);
          iconFrame = frameIndexToWorldX(i1 + 1);
          if (this.level != 2) {
            Game.sprites[162]
              .drawString(Game.screenGraphics, Game.formatNumber(lookupValue(this)), i, j + 15, 3);
            Game.sprites[163]
              .drawString(Game.screenGraphics, Game.describeKey(i1), i, j + 30, 3);
            if (iconFrame != -1)
              Game.sprites[20]
                .drawFrame(Game.screenGraphics, iconFrame, i, j + 45, 0); 
            Game.sprites[20].drawFrame(Game.screenGraphics, (this.atLimit && Game.cursorStep >= lookupValue(this)) ? (this.buttonPressed[0] ? 16 : 15) : 19, i, 195, 0);
            Game.sprites[162]
              .drawString(Game.screenGraphics, str1, i, 203, 3);
          } 
          break;
        case 22:
          i = 230 - Game.offsetX2 - 51;
          j = 130 - Game.pendingAction;
          // Each kind2 owns four keys. For example, kind2 1 at level 0 gives 431 + 4 + 2 = 437.
          // For this type the top level is 1, not 2.
          i1 = 431 + (this.kind2 << 2) + (this.level + 1 << 1);
          iconFrame = frameIndexToWorldX(i1 + 1);
          if (this.level != 1) {
            Game.sprites[162]
              .drawString(Game.screenGraphics, Game.formatNumber(lookupValue(this)), i, j + 15, 3);
            Game.sprites[163]
              .drawString(Game.screenGraphics, Game.describeKey(i1), i, j + 30, 3);
            if (iconFrame != -1)
              Game.sprites[20]
                .drawFrame(Game.screenGraphics, iconFrame, i, j + 45, 0); 
            Game.sprites[20].drawFrame(Game.screenGraphics, (this.atLimit && Game.cursorStep >= lookupValue(this)) ? (this.buttonPressed[0] ? 16 : 15) : 19, i, 195, 0);
            Game.sprites[162]
              .drawString(Game.screenGraphics, str1, i, 203, 3);
          } 
          break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          i = Game.colorBuffer[this.variant] - Game.offsetX2 - 51;
          j = 110 - Game.pendingAction;
          // Type 5 uses level without the +1. Types 6 to 9 each own six keys from 385, so type 7
          // at level 0 gives 385 + 6 + 2 = 393.
          if (this.type == 5) {
            i1 = 381 + (this.level << 1);
          } else {
            i1 = 385 + (this.type - 6) * 6 + (this.level + 1 << 1);
          } 
          iconFrame = frameIndexToWorldX(i1 + 1);
          if (this.level != 2) {
            Game.sprites[162]
              .drawString(Game.screenGraphics, Game.formatNumber(lookupValue(this)), i, j + 36, 3);
            // The caption is wrapped to the width of button frame 15. The line spacing is set to 9
            // only for this drawing and restored from i3 afterwards, so other text drawn with
            // sprite 163 keeps its spacing.
            int i2 = Game.sprites[20].getFrameWidth(15);
            currentText = Game.describeKey(i1);
            int i3 = Game.sprites[163].getLineSpacing();
            glyphWidths = Game.sprites[163].wrapText(currentText, i2, 999999);
            Game.sprites[163].setLineSpacing(9);
            Game.sprites[163]
              .drawWrappedText(Game.screenGraphics, currentText, glyphWidths, i, j + 51, 0, 9999, 3);
            if (iconFrame != -1)
              Game.sprites[20]
                .drawFrame(Game.screenGraphics, iconFrame, i, j + 69, 0); 
            Game.sprites[20].drawFrame(Game.screenGraphics, (this.atLimit && Game.cursorStep >= lookupValue(this)) ? (this.buttonPressed[0] ? 16 : 15) : 19, i, 195, 0);
            Game.sprites[162]
              .drawString(Game.screenGraphics, str1, i, 203, 3);
            Game.sprites[163].setLineSpacing(i3);
          } 
          break;
        default:
          break;
      } 
    } 
    // Decides whether the normal sprite drawing further down is skipped by returning early.
    switch (this.type) {
      case 2:
        // While this is activeUnit or its partner, the sprite is anchored at the home point.
        // Drawing stops here whenever that point lies inside the 320 by 240 screen or
        // Game.inputEnabled is set.
        if (activeUnit == this || (activeUnit != null && activeUnit.partner != null && activeUnit.partner == this)) {
          if (this.facing3 != -1 && this.sprite.getTrack() != 0)
            this.sprite.setPosition(0, -1); 
          this.sprite.setOffset(this.homeX - Game.offsetX2, this.homeY - Game.pendingAction);
          if (Game.isOnScreen(this.homeX - Game.offsetX2, this.homeY - Game.pendingAction, 0, 0, 320, 240) || Game.inputEnabled)
            return; 
        } 
        // Any other type 2 actor first tries the one-shot draw at home. If it does not draw,
        // control falls through into the overlap clipping shared with types 3 and 22.
        if (activeUnit != this && (activeUnit == null || activeUnit.partner == null || activeUnit.partner != this) && handleClick(this.homeX, this.homeY))
          return; 
        // fall through
      case 3:
      case 22:
        if (this.state == 2 || this.state == 13 || this.state == 1) {
          // The hit box is turned into corner form {left, top, right, bottom}. Each routeBuffer
          // rectangle below gets the same form so rectsOverlap can compare them.
          int[] arrayOfInt = { this.posX + this.hitBox[0], this.posY + this.hitBox[1] };
          arrayOfInt = new int[] { arrayOfInt[0], arrayOfInt[1], arrayOfInt[0] + this.hitBox[2], arrayOfInt[1] + this.hitBox[3] };
          int[] arrayOfInt1 = new int[4];
          for (int b2 = 0; b2 < frameCounter2; b2++) {
            arrayOfInt1 = new int[] { routeBuffer[b2 << 2], routeBuffer[(b2 << 2) + 1] };
            arrayOfInt1 = new int[] { arrayOfInt1[0], arrayOfInt1[1], arrayOfInt1[0] + routeBuffer[(b2 << 2) + 2], arrayOfInt1[1] + routeBuffer[(b2 << 2) + 3] };
            if (Game.rectsOverlap(arrayOfInt1, arrayOfInt)) {
              // Records which edge of the rectangle the hit box sticks out past: 0 left, 1 right,
              // 2 top, 3 bottom, tested in that order. It stays -1 when the box lies fully inside.
              byte b = -1;
              if (arrayOfInt[0] < arrayOfInt1[0]) {
                b = 0;
              } else if (arrayOfInt[2] > arrayOfInt1[2]) {
                b = 1;
              } else if (arrayOfInt[1] < arrayOfInt1[1]) {
                b = 2;
              } else if (arrayOfInt[3] > arrayOfInt1[3]) {
                b = 3;
              } 
              // The current track is mapped to a direction group k. Type 2 uses tracks 0–3 and
              // 9–12, the other types 4–7 and 28–31. An unlisted track leaves k at 0.
              int b1 = this.sprite.getTrack();
              int k = 0;
              if (this.type == 2) {
                if (b1 == 11 || b1 == 2) {
                  k = 0;
                } else if (b1 == 10 || b1 == 1) {
                  k = 1;
                } else if (b1 == 12 || b1 == 3) {
                  k = 2;
                } else if (b1 == 9 || b1 == 0) {
                  k = 3;
                } 
              } else if (b1 == 6 || b1 == 30 || b1 == 29) {
                k = 0;
              } else if (b1 == 5 || b1 == 31 || b1 == 28) {
                k = 1;
              } else if (b1 == 7) {
                k = 2;
              } else if (b1 == 4) {
                k = 3;
              } 
              // limit drawing to the part of the screen outside the overlapping area
              if (k == 0 || k == 1) {
                // For groups 0 and 1, only b == 0 selects the region left of the rectangle. Every
                // other b, including -1, selects the region to its right.
                if (b == 0) {
                  Game.drawBox(0, 0, arrayOfInt1[0] - Game.offsetX2, 240);
                } else {
                  Game.drawBox(arrayOfInt1[2] - Game.offsetX2, 0, 320 - (arrayOfInt1[2] - Game.offsetX2), 240);
                } 
              } else if (k == 2) {
                Game.drawBox(0, 0, 320, arrayOfInt1[1]);
              } else if (k == 3) {
                Game.drawBox(0, arrayOfInt1[3], 320, 240 - arrayOfInt1[3]);
              } 
            } 
          } 
        } 
        break;
      case 4:
        // An unowned type 4 (level < 0) is not drawn once Game.gameState is above 0.
        if (Game.gameState > 0 && this.level < 0)
          return; 
        break;
      case 10:
      case 12:
        // Types 10 and 12 draw only through the one-shot handleClick at their own position. When
        // it fires, the rest of draw is skipped.
        if (handleClick(this.posX, this.posY))
          return; 
        break;
      case 26:
        return;
      default:
        break;
    } 
    // A type 2 actor with actionCode -22 after gameOver shows frame deathTimer of its sequence
    // instead of playing the sprite.
    if (this.type == 2 && this.actionCode == -22 && gameOver) {
      Sprite sequence = this.sprite.getSequence();
      sequence.drawFrame(Game.screenGraphics, this.deathTimer, i, j, 0);
    } else if (this.type != 22 || Game.levelData2[Game.currentLevel][32 + this.kind2] != -1 || Game.gameState <= 0) {
      if (this.type == 3) {
        // Type 3 takes its volume from the static menuVolume, and type 22 from cooldowns[kind2].
        // Each is applied to both the sprite and its sequence.
        this.sprite.setVolume(menuVolume);
        this.sprite.getSequence().setVolume(menuVolume);
      } else if (this.type == 22) {
        this.sprite.setVolume(cooldowns[this.kind2]);
        this.sprite.getSequence().setVolume(cooldowns[this.kind2]);
      } 
      // Types 23 and 25 appear only while they are activeUnit.
      if ((this.type != 23 && this.type != 25) || activeUnit == this) {
        this.sprite.setOffset(i, j);
        // A charging actor plays its track over 500 * scaleY / scaleX ms, which is 500 with the
        // default scales of 1. fadeAccum grows by Game.fadeStep each frame and drops back to 0
        // once the last frame is reached.
        if (this.charging && (this.type == 3 || this.type == 2 || this.type == 22)) {
          if (this.type == 2)
            this.sprite.getSequence().setVolume(this.sprite.getVolume()); 
          if (drawAnimation(this.sprite.getSequence(), this.sprite.getTrack(), i, j, 0, this.fadeAccum, 500 * this.scaleY / this.scaleX)) {
            this.fadeAccum = 0;
          } else {
            this.fadeAccum += Game.fadeStep;
          } 
        } else if ((Game.isOnScreen(this.sprite.offsetX, this.sprite.offsetY, 0, 0, 320, 240) || Game.inputEnabled) && (
          this.type != 2 || activeUnit != this || !this.aggro || !Game.touchEnabled)) {
          this.sprite.sendEvents();
        } 
      } 
    } 
    // Shop overlays go on top of the sprite. When attacking, Game.currentBoard's sprite is
    // advanced by Game.fadeStep and drawn with a per-type offset from the card.
    if (Game.currentScreen2 == 41 || Game.currentScreen2 == 42)
      switch (this.type) {
        case 4:
          if (this.level == 2)
            Game.sprites[20].drawFrame(Game.screenGraphics, 21, i, j + 37, 0); 
          if (this.attacking && Game.currentBoard != null) {
            Game.currentBoard.sprite.setOffset(i + 4, j - 20);
            Game.currentBoard.sprite.update(Game.fadeStep);
            Game.currentBoard.sprite.sendEvents();
          } 
          break;
        case 3:
          if (this.level == 2)
            Game.sprites[20].drawFrame(Game.screenGraphics, 21, i, j + 37, 0); 
          break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          if (this.level == 2)
            Game.sprites[20].drawFrame(Game.screenGraphics, 21, i, j + 37, 0); 
          if (this.attacking && Game.currentBoard != null) {
            Game.currentBoard.sprite.setOffset(i, j);
            Game.currentBoard.sprite.update(Game.fadeStep);
            Game.currentBoard.sprite.sendEvents();
          } 
          break;
        case 22:
          if (this.level == 1)
            Game.sprites[20].drawFrame(Game.screenGraphics, 21, i, j + 37, 0); 
          if (this.attacking && Game.currentBoard != null) {
            Game.currentBoard.sprite.setOffset(i, j - 40);
            Game.currentBoard.sprite.update(Game.fadeStep);
            Game.currentBoard.sprite.sendEvents();
          } 
          break;
        default:
          break;
      }  
    if (this.type == 2) {
      // The marker appears only for type 2 actors other than activeUnit while flashMode is
      // non-zero. flashMode -1 (i2 = 1) switches to sprite 35 frames 9 and up and cuts phases 0
      // and 1 to one tick each.
      boolean bool = (this.flashMode != 0);
      if (bool && activeUnit != this) {
        String str;
        this.lastX = this.posX;
        this.lastY = this.posY;
        int k = this.lastX - Game.offsetX2;
        int i1 = this.lastY - Game.pendingAction;
        int dir = this.lastDir;
        int i2 = (this.flashMode == -1) ? 1 : 0;
        int i3 = i1;
        // Direction 0 places the marker 80 pixels above the actor. Direction 1 places the score
        // text 60 pixels above hero, whichever actor is being drawn.
        switch (dir) {
          case 0:
            i3 = i1 - 80;
            break;
          case 1:
            i3 = hero.posY - Game.pendingAction - 60;
            break;
          default:
            break;
        } 
        // three phases: appear, hold, then rise and fade out
        if (this.dirState == 0) {
          // Phase 0 spans ticks up to 10. (dirTicks << 8) / 10 is 0 only at tick 0, so nothing is
          // drawn on that tick.
          if (this.dirTicks <= 10) {
            if (i2 == 0 && (this.dirTicks << 8) / 10 > 0)
              switch (dir) {
                case 0:
                  Game.sprites[35].drawFrame(Game.screenGraphics, 18, k, i3, 0);
                  break;
                case 1:
                  // Shows Game.menuFadeStep and the remainder maxScore - Game.menuFadeStep, each
                  // run through Game.formatNumber and joined by "+".
                  str = (new StringBuffer()).append(Game.formatNumber(Game.menuFadeStep)).append("+").append(Game.formatNumber(this.maxScore - Game.menuFadeStep)).toString();
                  Game.sprites[162]
                    .drawString(Game.screenGraphics, str, k, i3, 17);
                  break;
                default:
                  break;
              }  
            if (this.dirTicks == 10 || 1 == i2) {
              this.dirState = 1;
              this.dirTicks = 0;
            } 
          } 
        } else if (this.dirState == 1) {
          // The hold phase keeps the marker still and ends at tick 6.
          if (this.dirTicks <= 6) {
            if (i2 == 0) {
              switch (dir) {
                case 0:
                  Game.sprites[35].drawFrame(Game.screenGraphics, 18, k, i3, 0);
                  break;
                case 1:
                  str = (new StringBuffer()).append(Game.formatNumber(Game.menuFadeStep)).append("+").append(Game.formatNumber(this.maxScore - Game.menuFadeStep)).toString();
                  Game.sprites[162]
                    .drawString(Game.screenGraphics, str, k, i3, 17);
                  break;
                default:
                  break;
              } 
            } else {
              Game.sprites[35].drawFrame(Game.screenGraphics, 9, k, i3, 0);
            } 
            if (this.dirTicks == 6 || 1 == i2) {
              this.dirState = 2;
              this.dirTicks = 0;
            } 
          } 
        } else if (this.dirState == 2 && 
          this.dirTicks <= 16) {
          if ((16 - this.dirTicks << 8) / 16 > 0) {
            int i4 = i3 - (this.dirTicks << 1);
            if (i2 == 0) {
              switch (dir) {
                case 0:
                  Game.sprites[35].drawFrame(Game.screenGraphics, 18, k, i4, 0);
                  break;
                case 1:
                  str = (new StringBuffer()).append(Game.formatNumber(Game.menuFadeStep)).append("+").append(Game.formatNumber(this.maxScore - Game.menuFadeStep)).toString();
                  Game.sprites[162]
                    .drawString(Game.screenGraphics, str, k, i4, 17);
                  break;
                default:
                  break;
              } 
            } else {
              int m = Math.min(5, this.dirTicks);
              Game.sprites[35].drawFrame(Game.screenGraphics, m + 9, k, i4, 0);
            } 
          } 
          // Clearing flashMode stops the marker block from running again until something sets it
          // once more.
          if (this.dirTicks == 16) {
            this.dirState = -1;
            this.dirTicks = 0;
            this.flashMode = 0;
          } 
        } 
        // A phase change sets dirTicks to 0 just before this increment, so every new phase starts
        // at tick 1.
        this.dirTicks++;
      } 
    } 
    // A type 2 actor in animSet 2 shows the next actor's lives2 as frame lives2 + 3 of sprite 36,
    // over frame 2.
    if (this.type == 2 && this.next != null && this.next.lives2 >= 0 && this.animSet == 2) {
      Game.sprites[36].drawFrame(Game.screenGraphics, 2, this.posX - Game.offsetX2, this.posY - Game.pendingAction, 0);
      Game.sprites[36]
        .drawFrame(Game.screenGraphics, this.next.lives2 + 3, this.posX - Game.offsetX2, this.posY - Game.pendingAction, 0);
    } 
    if (this == hero && this.lives2 >= 0 && hero.target != null && hero.target.animSet == 7 && leader.state != 11) {
      Game.sprites[36].drawFrame(Game.screenGraphics, 2, this.posX - Game.offsetX2, this.posY - Game.pendingAction, 0);
      Game.sprites[36]
        .drawFrame(Game.screenGraphics, this.lives2 + 3, this.posX - Game.offsetX2, this.posY - Game.pendingAction, 0);
    } else if (this == hero && flashing) {
      nextId += Game.fadeStep;
      if (drawAnimation(Game.sprites[32], 7, i, j, 0, nextId, 1000))
        flashing = false; 
    } 
    // Since type must equal 16, the type != 1 test is always true. Only difficulty2 being set
    // decides whether drawStage is called.
    if (this.type != 1 && this.type == 16 && difficulty2 != -1)
      drawStage(); 
    // Ends with a box covering the full 400 by 240 area, after any partial boxes set earlier in
    // this call.
    Game.drawBox(0, 0, 400, 240);
  }
  
  /**
   * Arms the one-shot draw and adds one hit point. While dropChance is already 1, repeated calls
   * change nothing until handleClick clears it.
   */
  private void activate() {
    if (this.dropChance == 0) {
      this.dropChance = 1;
      this.hitPoints++;
    } 
  }
  
  /**
   * When armed by activate, draws the sprite once at the given world point, disarms and returns
   * true. Otherwise it draws nothing and returns false.
   */
  private boolean handleClick(int paramInt1, int paramInt2) {
    int i = paramInt1 - Game.offsetX2;
    int j = paramInt2 - Game.pendingAction;
    if (1 == this.dropChance) {
      this.dropChance = 0;
      this.sprite.setOffset(i, j);
      this.sprite.sendEvents();
      return true;
    } 
    return false;
  }
  
  private void drawAt(int paramInt1, int paramInt2) {
    int i = paramInt1 - Game.offsetX2;
    int j = paramInt2 - Game.pendingAction;
    this.sprite.setOffset(i, j);
    this.sprite.sendEvents();
  }
  
  /**
   * Packs id into the bits from 20 up and posY into the bits from 10 up; posX is left out. For
   * example, id 2 and posY 5 give 2097152 + 5120 = 2102272. A posY of 1024 or more overlaps the id
   * bits.
   */
  private int packedPosition() { return (this.id << 20) + (this.posY << 10); }
  
  /**
   * Counts down by Game.fadeStep plus paramInt, and does nothing on screen 44 or after gameOver.
   * For example, 100 - (40 + 70) = -10 expires the timer, which then restarts at 45000.
   */
  private void updateTimer(int paramInt) {
    if (Game.currentScreen2 == 44 || gameOver)
      return; 
    this.cooldown2 -= Game.fadeStep + paramInt;
    if (this.cooldown2 <= 0) {
      this.active = false;
      this.charging2 = true;
      this.dirty = true;
      // ammo - 1 < 2 holds for ammo of 2 or less, and that case calls reload(false, -1). ammo
      // itself is not decremented here, only clamped at 0.
      if (this.ammo - 1 < 2) {
        this.exhausted = true;
        reload(false, -1);
      } 
      if (this.ammo < 0)
        this.ammo = 0; 
      this.cooldown2 = 45000;
    } 
  }
  
  // Draws the frame of the animation that matches the elapsed share of the duration; true once the last frame is reached.
  static boolean drawAnimation(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
    // paramInt5 is the elapsed time and paramInt6 the duration, which must be non-zero. With 8
    // frames and a duration of 500, an elapsed time of 250 draws frame 4, and 470 reaches frame 7
    // and returns true.
    boolean bool = false;
    int i = paramSprite.getFrameCount(paramInt1);
    int k = paramInt5 * i / paramInt6;
    if (k >= i - 1) {
      k = i - 1;
      bool = true;
    } 
    paramSprite.drawAnimationFrame(Game.screenGraphics, paramInt1, k, paramInt2, paramInt3, 0);
    return bool;
  }
  
  /**
   * Copies level data columns 37 to 41 into stageStates. Since -1 is copied as -1 either way,
   * every value passes through unchanged.
   */
  static void loadUnlocks() {
    for (int b = 0; b < 5; b++) {
      if (Game.levelData2[Game.currentLevel][b + 37] != -1) {
        stageStates[b] = Game.levelData2[Game.currentLevel][b + 37];
      } else {
        stageStates[b] = -1;
      } 
    } 
  }
  
  /**
   * With true, entries of 0 and above count; with false, only entries above 0. Rows are {slot,
   * value} in slot order, and null comes back when none qualify. For example, {-1, 0, 3, -1, 2}
   * gives three rows for true and two for false.
   */
  static int[][] collectUnlocked(boolean paramBoolean) {
    int threshold = paramBoolean ? -1 : 0;
    int count = 0;
    for (int b = 0; b < 5; b++) {
      if (stageStates[b] > threshold)
        count++; 
    } 
    if (count == 0)
      return null; 
    int[][] arrayOfInt = new int[count][2];
    int row = 0;
    for (int b1 = 0; b1 < 5; b1++) {
      if (stageStates[b1] > threshold) {
        arrayOfInt[row][0] = b1;
        arrayOfInt[row][1] = stageStates[b1];
        row++;
      } 
    } 
    return arrayOfInt;
  }
  
  /**
   * Distance from 110 beyond 200 shrinks the window by a third of the excess, and the window is
   * capped at 50. For example, paramInt1 410 and paramInt2 30 give a distance of 300 and an excess
   * of 100, so 30 + 10 - 33 = 7, with attackPhase 3.
   */
  private static void resetIntro(int paramInt1, int paramInt2) {
    attackTicks = 0;
    int i = 110 - paramInt1;
    i = (i > 0) ? i : -i;
    i = (i - 200 > 0) ? (i - 200) : 0;
    attackWindow = (paramInt2 + 10 - i * 100 / 300 < 50) ? (paramInt2 + 10 - i * 100 / 300) : 50;
    attackPhase = attackWindow >> 1;
    bonusValue = 0;
    difficulty2 = -1;
  }
  
  /**
   * true raises attackTicks by 4 up to 24 and attackPhase by 12 up to attackWindow. false lowers
   * them to 0 and to half the window, and clears the stage slot chosen by difficulty2 when one is
   * set.
   */
  private static void stepFade(boolean paramBoolean) {
    if (paramBoolean) {
      attackTicks = Math.min(attackTicks + 4, 24);
      attackPhase = Math.min(attackPhase + 12, attackWindow);
    } else {
      attackTicks = Math.max(attackTicks - 4, 0);
      attackPhase = Math.max(attackPhase - 12, attackWindow >> 1);
      if (difficulty2 != -1)
        stageStates[difficulty2] = -1; 
    } 
  }
}
