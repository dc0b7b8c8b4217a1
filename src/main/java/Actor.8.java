/**
 * Turns one row of level data into a configured actor, and keeps shared per-level state in static
 * fields. spawn copies position and animation values from the row and picks a sprite. It then runs
 * setup for the actor's type, and on deviceType 0 or 1 replaces frameIndex with a value from
 * frameTable. After that it sets up bounds and grid arrays and passes each grid cell the actor
 * covers to handleGridClick(2). Static references such as leader, hero, slotB to slotE, cooldowns
 * and levelIndex are written during spawning, so a later spawn of the same kind replaces an
 * earlier one.
 */
final class Actor {

  static Actor[] slots = new Actor[4];
  private static int levelIndex;
  private static int[] cooldowns = new int[4];
  private boolean attacking;
  /**
   * leader is set by type 3 actors, hero by type 12, and slotB to slotE by type 22 actors with
   * kind2 0 to 3 whose level column is not negative.
   */
  static Actor leader, slotB, slotC, slotD, slotE, hero;
  private int animStep;
  int frameX, facing2, facing3;
  private int ammo;
  private boolean enabled;
  private int timeLimit;
  int status;
  static int[][] frameTable2;
  public static short[] altSpriteFrames = {125, 126, 127, 128, 129};
  public static boolean[] exitOpen = new boolean[1];
  public static boolean[] fastMode = new boolean[1];
  int frameIndex, initialFrameIndex;
  boolean atLimit;
  private int cooldown3;
  static String currentText;
  private static boolean[] dirtyFlags = new boolean[2];
  private short[] hitBox;
  /**
   * cellCoords carries each grid cell to handleGridClick; lastCell and nextCoords start at -1 only
   * for types 2, 3 and 22.
   */
  private int cellCoords[], lastCell[], nextCoords[];
  private int direction, frameCounter, animFrame, shotDelay, bombRadius, angleStep;
  public PathFinder pathFinder;
  int animOffset, cooldown2, kind2, type, posX, posY, animFrame2, baseSpeed2, variant;
  private int cooldown;
  int actionCode;
  private int homeX2, frameRate, flashTimer;
  SoundPlayer sprite;
  private SoundPlayer anim, gunSprite, baseSprite;
  int homeX, homeY;
  private int cursor, shieldTimer, speedBoost, jumpCount;
  private boolean armed;
  /**
   * Hold the heroTopY passed in for types -10 and -20, which fillSlots then receives.
   */
  private static int queuedSpecialA, moveDir;
  static int specialCount;
  private static int[] costTable, levelIndexes;

  // Builds an actor from level data; the special types -10 and -20 only set up state and yield null.
  public static Actor spawn(int entityType, int data[], int heroTopY) {
    Actor actor = new Actor();
    actor.type = entityType;
    if (actor.type == -10) queuedSpecialA = heroTopY;
    if (actor.type == -20) moveDir = heroTopY;
    actor.actionCode = data[5];
    actor.anim = null;
    actor.facing2 = -1;
    actor.frameX = -1;
    actor.facing3 = -1;
    actor.cooldown2 = -1;
    actor.posX = data[0];
    actor.posY = data[1];
    actor.animFrame2 = data[2];
    int spriteIndex;
    // A result of -1 means no sprite is made and sprite stays null.
    if ((spriteIndex = getSpriteIndex(actor.type, data)) != -1) {
    // Indexes 91 and 89 load sprite 88; the remapped value is also what the type 24 check further
    // down compares.
    if (spriteIndex == 91 || spriteIndex == 89) spriteIndex = 88;
      actor.sprite = new SoundPlayer(GameCanvas.sprites[spriteIndex], actor.posX, actor.posY);
      actor.sprite.setPosition(data[4], -1);
    }

    switch (actor.type) {
    case -20:
      specialCount = 0;
      levelIndexes = new int[5];
      fillSlots(false, actor.posX / 8, actor.posY / 8, moveDir);
      break;
    case -10:
      costTable = new int[5];
      fillSlots(true, actor.posX / 8, actor.posY / 8, queuedSpecialA);
      break;
    case 2:
      actor.homeX = actor.posX;
      actor.homeY = actor.posY;
      actor.kind2 = data[3];
      actor.cooldown = data[7];
      actor.gunSprite = new SoundPlayer(GameCanvas.sprites[32], actor.posX, actor.posY);
      actor.anim = new SoundPlayer(GameCanvas.sprites[33], actor.posX, actor.posY);
      actor.baseSprite = new SoundPlayer(GameCanvas.sprites[32], actor.posX, actor.posY);
      actor.sprite.setVolume(data[7]);
      actor.sprite.getSequence().setIndex(data[7]);
      // An actionCode of 10000 or more gives state 2 and resets the timers; -22 gives state 1;
      // anything else gives state 3. For example, an introTimer of 1000 gives homeX2 = 20.
      if (actor.actionCode >= 10000) {
        actor.homeX2 = GameCanvas.introTimer / 50;
        actor.frameRate = GameCanvas.menuFadeStep / 50;
        actor.flashTimer = 0;
        actor.cursor = -1;
        actor.shieldTimer = -1;
        actor.speedBoost = -1;
        actor.jumpCount = -1;
        actor.armed = false;
        actor.applyState(2);
      } else if (actor.actionCode == -22) actor.applyState(1);
      else  actor.applyState(3);
      // On deviceType 1, rolls below 5 give ammo 1, rolls 5 to 9 give 2, and other rolls give 3;
      // every other device always gets 3.
      if (GameCanvas.deviceType == 1) {
        int roll;
        if ((roll = GameCanvas.randomRange(0, 100)) < 5) actor.ammo = 1;
        else if (roll < 10) actor.ammo = 2;
        else actor.ammo = 3;
      } else actor.ammo = 3;
      actor.timeLimit = 45000;
      break;
    case 3:
      // A data[7] of 0 gives -1, otherwise data[7] - 1 (3 gives 2). atLimit is true only while
      // frameIndex is below this value.
      if (data[7] == 0) actor.cooldown3 = -1;
      else actor.cooldown3 = data[7] - 1;
      // Type 3 reads level column 36 into both the static levelIndex and frameIndex, then falls
      // through into the group below.
      levelIndex = actor.frameIndex = GameCanvas.levelData2[GameCanvas.currentLevel][36];
      actor.atLimit = actor.frameIndex < actor.cooldown3;
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
      // The check is needed because type 3 arrives by fall-through: only type 3 becomes leader
      // with state 15, type 12 becomes hero, and 13 to 21 only stop here.
      if (actor.type == 3) {
        leader = actor;
        actor.applyState(15);
      } else if (actor.type == 12) hero = actor;
      break;
    case 1:
    case 24:
    case 26:
      break;
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 11:
      if (data[7] == 0) actor.cooldown3 = -1;
      else actor.cooldown3 = data[7] - 1;
      actor.variant = data[8];
      if (actor.type == 5 || actor.type == 6 || actor.type == 7 || actor.type == 8 || actor.type == 9) actor.baseSprite = new SoundPlayer(GameCanvas.sprites[32], actor.posX, actor.posY);
      // Each type reads its own column base plus variant: 4 uses 14, 5 uses 11, 6 uses 18, 7 uses
      // 21, 8 uses 24, 9 uses 27. Type 6 with variant 1 reads column 19. Type 11 keeps frameIndex
      // 0.
      switch (actor.type) {
      case 4:
        actor.frameIndex = GameCanvas.levelData2[GameCanvas.currentLevel][14 + actor.variant];
        break;
      case 5:
        actor.frameIndex = GameCanvas.levelData2[GameCanvas.currentLevel][11 + actor.variant];
        break;
      case 6:
        actor.frameIndex = GameCanvas.levelData2[GameCanvas.currentLevel][18 + actor.variant];
        break;
      case 7:
        actor.frameIndex = GameCanvas.levelData2[GameCanvas.currentLevel][21 + actor.variant];
        break;
      case 8:
        actor.frameIndex = GameCanvas.levelData2[GameCanvas.currentLevel][24 + actor.variant];
        break;
      case 9:
        actor.frameIndex = GameCanvas.levelData2[GameCanvas.currentLevel][27 + actor.variant];
        break;
      }
      actor.atLimit = actor.frameIndex < actor.cooldown3;
      if (actor.type == 4) actor.animOffset = data[6];
      // Replaces the starting sprite position from data[4] with one derived from frameIndex and
      // the sprite's track.
      actor.sprite.setPosition(adjustFrame(actor, actor.frameIndex, actor.sprite.getTrack()), -1);

      // attacking is set only when data[9] is 1 and frameIndex is -1.
      actor.attacking = data[9] == 1 && actor.frameIndex == -1;
      break;
    case 22:
      actor.homeX = actor.posX;
      actor.homeY = actor.posY;
      actor.kind2 = data[6];
      actor.animStep = -1;
      // Column 32 + kind2 fills both the shared cooldowns entry and frameIndex; a kind2 outside 0
      // to 3 throws ArrayIndexOutOfBoundsException.
      cooldowns[actor.kind2] = actor.frameIndex = GameCanvas.levelData2[GameCanvas.currentLevel][32 + actor.kind2];
      if (actor.frameIndex == -1) {
        if (data[7] == 0) actor.cooldown3 = -1;
        else actor.cooldown3 = data[7] - 1;
      } else actor.cooldown3 = data[7] - 1;
      // A negative column puts the sprite at position 0 and leaves every slot reference unchanged;
      // otherwise the actor takes the slot for its kind2 and the sprite goes to position 1.
      if (GameCanvas.levelData2[GameCanvas.currentLevel][32 + actor.kind2] < 0) actor.sprite.setPosition(0, -1);
      else {
        switch (actor.kind2) {
        case 0:
          slotB = actor;
          break;
        case 1:
          slotC = actor;
          break;
        case 2:
          slotD = actor;
          break;
        case 3:
          slotE = actor;
          break;
        }
        actor.sprite.setPosition(1, -1);
      }
      actor.atLimit = actor.frameIndex < actor.cooldown3;
      actor.attacking = data[9] == 1 && actor.frameIndex == -1;
      break;
    default:
      // Unknown types become -1, which skips the later type switches, but they still take part in
      // the grid pass and are added to the list.
      actor.type = -1;
    }
    // Each level has 30 entries in frameTable, and the stored value is one more than the frame.
    // For example, with currentLevel2 2, type 4 and variant 1, index 75 is read and frameIndex =
    // frameTable[75] - 1. Types 5 to 9 call activateEvents 0 to 4 when the result is 0 or more.
    if (GameCanvas.deviceType == 1 || GameCanvas.deviceType == 0) {
      switch (actor.type) {
      case 3:
        actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 24] - 1;
        break;
      case 4:
        actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 14 + actor.variant] - 1;
        break;
      case 5:
        actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 2 + actor.variant] - 1;
        if (actor.frameIndex >= 0) activateEvents(0);
        break;
      case 6:
        actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 4 + actor.variant] - 1;
        if (actor.frameIndex >= 0) activateEvents(1);
        break;
      case 7:
        actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 7 + actor.variant] - 1;
        if (actor.frameIndex >= 0) activateEvents(2);
        break;
      case 8:
        actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 9 + actor.variant] - 1;
        if (actor.frameIndex >= 0) activateEvents(3);
        break;
      case 9:
        actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 11 + actor.variant] - 1;
        if (actor.frameIndex >= 0) activateEvents(4);
        break;
      case 22:
        switch (actor.kind2) {
        case 0:
          actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 20] - 1;
          break;
        case 1:
          actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 21] - 1;
          break;
        case 2:
          actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 22] - 1;
          break;
        case 3:
          actor.frameIndex = frameTable[GameCanvas.currentLevel2 * 30 + 23] - 1;
          break;
        }
      }
      // Moves the sprite to match the replaced frameIndex; types 11, 22 and 3 and actors with no
      // sprite are skipped.
      if (actor.type != 11 && actor.type != 22 && actor.type != 3 && actor.sprite != null) {
        int trackId = actor.sprite.getTrack();
        int frameIdx = adjustFrame(actor, actor.frameIndex, trackId);
        actor.sprite.setPosition(frameIdx, -1);
      }
    }
    switch (actor.type) {
    case 1:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 24:
      // Except on deviceType 1, a zero animFrame2 becomes -1 for these types; types 9, 20 and 21
      // always get 1.
      if (actor.animFrame2 == 0 && GameCanvas.deviceType != 1) actor.animFrame2 = -1;
      break;
    case 9:
    case 20:
    case 21:
      actor.animFrame2 = 1;
      break;
    }
    if (actor.type == 24 && (spriteIndex == 118 || spriteIndex == 119 || spriteIndex == 127 || spriteIndex == 130 || spriteIndex == 132 || spriteIndex == 142 || spriteIndex == 137 || spriteIndex == 117)) actor.animFrame2 = 1;
    // baseSpeed2 and initialFrameIndex record the values after every override above.
    actor.baseSpeed2 = actor.animFrame2;
    actor.initialFrameIndex = actor.frameIndex;
    // The grid pass below reads hitBox, so bounds must be updated first.
    actor.updateBounds();
    actor.cellCoords = new int[2];
    actor.lastCell = new int[2];
    actor.nextCoords = new int[2];
    // Types 2, 3 and 22 get -1 cell markers, fixed starting values for movement and timing, and
    // their own PathFinder.
    if (actor.type == 2 || actor.type == 3 || actor.type == 22) {
      actor.lastCell[0] = -1;
      actor.lastCell[1] = -1;
      actor.nextCoords[0] = -1;
      actor.nextCoords[1] = -1;
      actor.direction = 3;
      actor.frameCounter = 10;
      actor.animFrame = 14;
      actor.shotDelay = 10;
      actor.bombRadius = 4;
      actor.angleStep = -1;
      actor.pathFinder = new PathFinder();
    }
    // first and target refer to the same actor.
    Actor first = actor;
    Actor target = actor;
    if (first.type != 18 && first.type != 17 && first.type != 1 && first.type != 19 && first.type != 20 && first.type != 21 && first.type != 2 && first.type != 3 && first.type != 12 && first.type != 23
      && target.type != 22) {
      // The hitBox is shrunk by 8 pixels on each side, converted to 8-pixel cells and clamped to
      // columns 0 to 49 and rows 0 to 29. For example, left 48 and width 16 give columns 6 to 8.
      int left = first.posX + first.hitBox[0] + 8;
      int top = first.posY + first.hitBox[1] + 8;
      int width = first.hitBox[2] - 16;
      int height = first.hitBox[3] - 16;
      int col1 = left / 8;
      int col2 = (left + width) / 8;
      int row1 = top / 8;
      int row2 = (top + height) / 8;
      int startCol = Math.max(col1, 0);
      int startRow = Math.max(row1, 0);
      int endCol = Math.min(col2, 49);
      int endRow = Math.min(row2, 29);
      for (int col = startCol; col <= endCol; col++) {
        for (int row = startRow; row <= endRow; row++) {
          target.cellCoords[0] = col;
          target.cellCoords[1] = row;
          target.handleGridClick(2);
        }
      }
    }
    // Types -10 and -20 end here, after fillSlots and the grid pass but before being listed.
    if (entityType == -10 || entityType == -20) return null;
    addToList(actor, 1);
    return actor;
  }

}
