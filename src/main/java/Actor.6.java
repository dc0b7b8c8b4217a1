/**
 * Actor holds per-actor route-following state plus many static tables that all actors share. The
 * move method is called once per step. It walks the actor toward its current route point and calls
 * advancePath for the next point. That point comes from one of three sources: a pattern row of
 * node ids resolved through findNode, the shared pathNodes list for the leader, or the actor's
 * PathFinder. isAtTarget and isPathFinished decide when a segment or a whole route ends, and on
 * arrival the type and state pick a follow-up, such as loading the next level's values into every
 * actor and rebuilding activeRecords. spawn builds actors from a level table and binds them to
 * idle entries of activeActors, which resetLevelData must allocate first.
 */
final class Actor
{
   static Actor[] slots = new Actor[4];
   static Actor   leader;
   static Actor   otherActor;
   static Actor   activeUnit;
   static Actor   hero;
   /**
    * Actors tested against the mover's position in move; the scan stops at the first null entry,
    * so live entries must be packed at the front.
    */
   static Actor[] chain;
   static int     sharedCounter;
   Actor       next;
   Actor       target;
   boolean     done;
   boolean     moving;
   int         facing2;

   private static int     trackedCount;
   public static Actor[]   activeSprites;
   public static int[]     columnOffsets;
   static boolean gameOver;
   private boolean      flagged;
   private boolean      held;
   private boolean      queued;
   private boolean      hidden;
   static int[]  stageStates = new int[5];
   private static int[] phaseLimits = new int[5];
   static boolean[] unlocked = new boolean[5];
   static int[][]   frameTable2;
   private static boolean[][] choiceMade = new boolean[5][2];
   public static boolean[] enabledFlags = { false, false, false, false };
   public static boolean[] keyPressed = { false, false, false, false };
   public static short[] frameIdsA = { 121, 122, 123, 124 };
   public static short[] altSpriteFrames = { 125, 126, 127, 128, 129 };
   public static boolean[] keyPressed2 = new boolean[2];
   public static boolean[] keyHeld = new boolean[2];
   int          animOffset;
   static String   currentText;
   private static boolean[] dirtyFlags = new boolean[2];
   private short[] hitBox;
   private int    angleStep;
   public PathFinder  pathFinder;
   int     frameIndex;
   int     cost;
   private int    activeAnim;

   private static int pathLimit2;
   private static int killCount;
   /**
    * Tile coordinates of the leader's route, read in order by advancePath using killCount as the
    * index; pathLimit2 is the number of valid entries.
    */
   private static int[][] pathNodes = new int[256][2];
   private int    lastTileX;
   private int    lastTileY;
   private int    goalX;
   private int    goalY;
   /**
    * Target x of the current route point in pixels; speed holds the matching target y, and goalX
    * and goalY hold the same point in tiles.
    */
   private int    maxY;
   private int    speed;

   private boolean      charging;

   private int    facing;
   private int    spawnDelay;
   private boolean      fading;
   /**
    * Queue of values in which an actor's lives2 is its index, or -1 when the actor has no entry;
    * unlinkFromQueue keeps it packed.
    */
   static int[]  pathTiles;
   static int    comboCount;

   int     lives2;
   private boolean      blocked;

   boolean      blocked2;
   private int[]  patternRow;
   private int    patternIndex;
   /**
    * Rows of x, y and node id; findNode looks route point ids up in the 40 rows allocated by
    * resetLevelData.
    */
   static int[][]     levelLayouts;
   /**
    * Route rows of 8 ints; setRoute reads column 7 as the slot a row belongs to and column 0 as
    * the start node id.
    */
   static int[][]     enemySlots;
   static int[][]   levelItems;
   static int[][]   levelEnemies;
   static int[] patrolRoute;
   static int[] routeDown;
   static int[] highScores;
   static int[] costs;
   static int[] routeStill;
   static int     maxUnits;
   static int     deaths;
   static int     ammoCount;
   static Actor[]     activeActors;
   static int     freeSlot;
   private int    assignedSlot;
   private static int     difficulty;

   static boolean     canSplit = true;

   Actor next2;
   private Actor partner;
   private int idleTicks;
   int kind2;
   int type;
   int posX;
   int posY;
   int animFrame2;
   int baseSpeed2;
   int variant;
   int actionCode;

   /**
    * Two ints per spawned actor, indexed by actorTotal times 2; spawn sets the first of each pair
    * to -1.
    */
   static int[]    damageTable;
   SoundPlayer     sprite;
   int     state;
   private int     slot = -1;
   int        animSet;
   boolean    doubleJump;
   /**
    * Packed copy of the cameraZoom records active for the current level, 5 ints each; activeCount
    * is the number of records.
    */
   static int[]        activeRecords;
   static int          activeCount;
   static int          maxStage;
   private boolean    charged;
   private int        lastHit;
   private static int[] savedValues;
   private static int[] savedOffsets;

   // Moves the actor along its route and handles what happens on arrival.
   private void move()
   {
      if (!this.isAtTarget())
      {
         // The 2 pixels subtracted here are added back by the identical check after the step, so
         // posY is only offset while distances are measured; both conditions must stay the same or
         // the actor drifts.
         if (this.type == 2 && this.state == 2 && (GameCanvas.inputX == 0 || GameCanvas.inputX == 3 || GameCanvas.inputX == 4))
         {
            this.posY -= 2;
         }

         // step is the length to cover this call. distance is whatever fastReciprocal returns for
         // the squared gap to the route point, and the code compares it with step as a length.
         int step = GameCanvas.fromFixed(Math.abs(this.spawnDelay * GameCanvas.fadeStep) >> GameConfig.speedShift);
         int dx = Math.abs(this.posX - this.maxY);
         int dy = Math.abs(this.posY - this.speed);
         int distance = GameCanvas.fastReciprocal(dx * dx + dy * dy);
         // The step would overshoot the current point, so the surplus is carried onto following
         // route points instead of stopping short.
         if (step > distance)
         {
            int fromX = this.maxY;
            int fromY = this.speed;
            int segment = 0;

            // Follow further route points until the step length is used up.
            while (!this.isPathFinished())
            {
               fromX = this.maxY;
               fromY = this.speed;
               this.advancePath();
               int segX = Math.abs(fromX - this.maxY);
               int segY = Math.abs(fromY - this.speed);
               segment = GameCanvas.fastReciprocal(segX * segX + segY * segY);
               distance += segment;
               // The loop also stops once activeAnim is 0 or below, which on a PathFinder route
               // means the last node has been taken.
               if (step <= distance || this.activeAnim <= 0)
               {
                  break;
               }
            }

            // If the step covers every point taken, the actor lands exactly on the last one.
            // Otherwise it is placed inside the last segment: with segment 10, distance 25 and
            // step 22, covered is 10 - 3 = 7, so it sits 7/10 of the way from fromX,fromY to the
            // point.
            if (step >= distance)
            {
               this.posX = this.maxY;
               this.posY = this.speed;
            }
            else
            {
               int covered = segment - (distance - step);
               this.posX = fromX + (this.maxY - fromX) * covered / segment;
               this.posY = fromY + (this.speed - fromY) * covered / segment;
            }

            // updateSpeed may change facing for the new point; the sprite is only refreshed when
            // it did.
            int oldFacing = this.facing;
            this.updateSpeed();
            if (this.facing != oldFacing)
            {
               this.updateSprite();
            }
         }
         else
         {
            // The step fits before the point, so the actor moves in proportion: with a 30-pixel x
            // gap, distance 30 and step 4, posX grows by 30*4/30 = 4. Integer division truncates,
            // and step equal to distance lands exactly on the point.
            this.posX += (this.maxY - this.posX) * step / distance;
            this.posY += (this.speed - this.posY) * step / distance;
         }

         if (this.type == 2 && this.state == 2 && (GameCanvas.inputX == 0 || GameCanvas.inputX == 3 || GameCanvas.inputX == 4))
         {
            this.posY += 2;
            // After the offset is removed, an actor left exactly 2 pixels off vertically at the
            // point's x is snapped onto it, so isAtTarget can succeed next call.
            if (this.posX == this.maxY && Math.abs(this.posY - this.speed) == 2)
            {
               this.posY = this.speed;
            }
         }

         // Each chain actor's box is its position plus hitBox x and y offsets, with hitBox 2 and 3
         // added as width and height; actionCode -22 skips the whole test.
         if (chain[0] != null && this.actionCode != -22)
         {
            for (int j = 0; j < chain.length && chain[j] != null; ++j)
            {
               int[] box = new int[4];
               box[0] = chain[j].posX + chain[j].hitBox[0];
               box[1] = chain[j].posY + chain[j].hitBox[1];
               box[2] = box[0] + chain[j].hitBox[2];
               box[3] = box[1] + chain[j].hitBox[3];
               if (GameCanvas.inRect(this.posX, this.posY, box))
               {
                  // Only chain sprites on track 0 or 2 react: they are moved to 1,1, and track 50
                  // plays when the mover is in state 2.
                  switch (chain[j].sprite.getTrack())
                  {
                  case 0:
                  case 2:
                     chain[j].sprite.setPosition(1, 1);
                     if (this.state == 2)
                     {
                        GameCanvas.playTrack(50);
                     }
                     break;
                  default:
                     break;
                  }

                  // Any hit resets both animation values to 1, whatever the chain sprite's track
                  // was.
                  this.animFrame2 = 1;
                  this.baseSpeed2 = this.animFrame2;
               }
            }
         }

         // Type 3 refreshes its sprite on every moving step and skips the rest of the method.
         if (this.type == 3)
         {
            this.updateSprite();
            return;
         }
      }
      else if (this.isPathFinished())
      {
         // The route has fully ended, so charging is cleared and the follow-up depends on type and
         // state.
         this.charging = false;
         if (this.type == 3)
         {
            if (GameCanvas.gameState == 1)
            {
               // In gameState 1 a type 3 arrival switches screens and parks the actor in state 20
               // instead of touching next; keyRepeat is set to -130.
               GameCanvas.setScreen(GameCanvas.currentScreen2 == 44 ? 2 : 3);
               this.applyState(20);
               GameCanvas.lastKey = 0;
               GameCanvas.keyRepeat = -130;
               return;
            }

            this.applyState(15);
            // This block reads next without a null check, so a type 3 actor must reach here with
            // next set.
            if (this.next.type == 12 && this.next.target != null)
            {
               this.next.target.enterState(8);
               this.applyState(11);
               this.next.blocked = false;
               this.next = null;
               return;
            }

            // The target is only taken over when no activeUnit exists, no action is done, this
            // actor is not fading, and next is done with a target whose animSet is 2.
            if (this.next.target != null && !this.fading && this.next.done && this.next.target.animSet == 2 && !GameCanvas.actionDone && activeUnit == null)
            {
               this.target = this.next.target;
               if (this.next.target.doubleJump)
               {
                  GameCanvas.setMode(this.next.type);
                  this.next.moving = true;
               }
               else
               {
                  this.next.target.setState(3);
               }

               this.next.blocked = false;
               this.next = null;
               this.applyState(12);
               return;
            }
         }
         else if (this.type == 2)
         {
            if (this.state == 2)
            {
               this.applyState(3);
               this.animFrame2 = 1;
               this.baseSpeed2 = this.animFrame2;
               return;
            }

            if (this.state == 11)
            {
               this.enterState(7);
               this.next = null;
               // Only the slot 0 actor becomes hero.target, and only while the hero has none.
               if (hero.target == null && this.slot == 0)
               {
                  hero.target = this;
                  return;
               }
            }
            else if (this.state == 14)
            {
               // A charged actor in state 14 restarts on the levelItems row chosen by lastHit in
               // state 13, so it keeps moving instead of finishing.
               if (this.charged)
               {
                  this.patternRow = levelItems[this.lastHit];
                  this.patternIndex = 0;
                  this.state = 13;
                  this.charged = false;
                  return;
               }
            }
            else if (this.state == 13 || this.state == 1)
            {
               // State 13 or 1 ends the actor; on deviceType 0 nothing else happens.
               this.removeFromList();
               if (GameCanvas.deviceType == 0)
               {
                  return;
               }

               if (GameCanvas.deviceType == 1)
               {
                  if (GameCanvas.bonusCount3 > 0)
                  {
                     GameCanvas.endMode = GameCanvas.defaultState;
                     leader.applyState(19);
                     return;
                  }

                  // stageTable holds 30 ints per level at fixed offsets; offset 1 is the livesLeft
                  // needed to advance.
                  if (GameCanvas.livesLeft < stageTable[GameCanvas.currentLevel2 * 30 + 1])
                  {
                     return;
                  }

                  GameCanvas.endMode = 0;
                  GameCanvas.livesLeft = 0;
                  // Every fifth level is not entered here: going from 4 to 5 gives 5 % 5 == 0, so
                  // the level drops back to 4 and nothing is loaded.
                  if (++GameCanvas.currentLevel2 % 5 == 0)
                  {
                     GameCanvas.currentLevel2--;
                     return;
                  }

                  // Load the new level's values into every actor of the list.
                  for (Actor actor = slots[1]; actor != null; actor = actor.next2)
                  {
                     // Values are stored minus 1, so a table entry of 0 gives -1. Types 5 to 9 use
                     // offsets 2, 4, 7, 9 and 11 plus variant, and switch on event group 0 to 4
                     // when the result is 0 or more.
                     switch (actor.type)
                     {
                     case 3:
                        actor.frameIndex = stageTable[GameCanvas.currentLevel2 * 30 + 24] - 1;
                        break;
                     case 4:
                        actor.cost = stageTable[GameCanvas.currentLevel2 * 30 + 14 + actor.variant] - 1;
                        break;
                     case 5:
                        actor.cost = stageTable[GameCanvas.currentLevel2 * 30 + 2 + actor.variant] - 1;
                        if (actor.cost >= 0)
                        {
                           activateEvents(0);
                        }
                        break;
                     case 6:
                        actor.cost = stageTable[GameCanvas.currentLevel2 * 30 + 4 + actor.variant] - 1;
                        if (actor.cost >= 0)
                        {
                           activateEvents(1);
                        }
                        break;
                     case 7:
                        actor.cost = stageTable[GameCanvas.currentLevel2 * 30 + 7 + actor.variant] - 1;
                        if (actor.cost >= 0)
                        {
                           activateEvents(2);
                        }
                        break;
                     case 8:
                        actor.cost = stageTable[GameCanvas.currentLevel2 * 30 + 9 + actor.variant] - 1;
                        if (actor.cost >= 0)
                        {
                           activateEvents(3);
                        }
                        break;
                     case 9:
                        actor.cost = stageTable[GameCanvas.currentLevel2 * 30 + 11 + actor.variant] - 1;
                        if (actor.cost >= 0)
                        {
                           activateEvents(4);
                        }
                        break;
                     case 22:
                        switch (actor.kind2)
                        {
                        case 0:
                           actor.frameIndex = stageTable[GameCanvas.currentLevel2 * 30 + 20] - 1;
                           break;
                        case 1:
                           actor.frameIndex = stageTable[GameCanvas.currentLevel2 * 30 + 21] - 1;
                           break;
                        case 2:
                           actor.frameIndex = stageTable[GameCanvas.currentLevel2 * 30 + 22] - 1;
                           break;
                        case 3:
                           actor.frameIndex = stageTable[GameCanvas.currentLevel2 * 30 + 23] - 1;
                           break;
                        default:
                           break;
                        }
                        break;
                     default:
                        break;
                     }

                     switch (actor.type)
                     {
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                        // A frameIndex of -1 is replaced by the new cost.
                        if (actor.frameIndex == -1)
                        {
                           actor.frameIndex = actor.cost;
                        }
                        break;
                     default:
                        break;
                     }

                     // Types 11, 22 and 3 have no sprite frame recomputed here.
                     if (actor.type != 11 && actor.type != 22 && actor.type != 3)
                     {
                        int track = actor.sprite.getTrack();
                        int frame = adjustFrame(actor, actor.frameIndex, track);
                        actor.sprite.setPosition(frame, -1);
                     }
                  }

                  // The five limits come from offsets 28, 25, 26, 29 and 27, an order unlike their
                  // index order.
                  phaseLimits[0] = stageTable[GameCanvas.currentLevel2 * 30 + 28] - 1;
                  phaseLimits[1] = stageTable[GameCanvas.currentLevel2 * 30 + 25] - 1;
                  phaseLimits[2] = stageTable[GameCanvas.currentLevel2 * 30 + 26] - 1;
                  phaseLimits[3] = stageTable[GameCanvas.currentLevel2 * 30 + 29] - 1;
                  phaseLimits[4] = stageTable[GameCanvas.currentLevel2 * 30 + 27] - 1;

                  for (int j = 0; j < 5; j++)
                  {
                     // A limit below 0 gives -1, exactly 0 gives 2 and above 0 gives 5; a table
                     // entry of 1 becomes limit 0 and so state 2.
                     stageStates[j] = phaseLimits[j] < 0 ? -1 : (phaseLimits[j] == 0 ? 2 : 5);
                  }

                  // rebuildActiveList runs after the loop above has called activateEvents, so the
                  // new activeRecords include the groups it switched on.
                  frameTable2 = collectUnlocked(false);
                  rebuildActiveList();
                  GameCanvas.inputEnabled = true;
                  return;
               }
            }
         }
         else if (this.type == 22)
         {
            if (this.state == 2)
            {
               this.applyState(15);
               this.animFrame2 = 1;
               this.baseSpeed2 = this.animFrame2;
               return;
            }

            if (this.state == 14)
            {
               // A type 22 actor finishing in state 14 enters state 12 raised by 10 pixels.
               this.applyState(12);
               this.posY -= 10;
               return;
            }
         }
      }
      else
      {
         // The actor stands on a route point but the route goes on, so the next point is taken
         // without moving this call.
         this.advancePath();
         int oldFacing = this.facing;
         this.updateSpeed();
         if (this.facing != oldFacing)
         {
            this.updateSprite();
         }
      }

   }



   /**
    * Without blocked2 this is an exact pixel match with the route point. With it, the tile match
    * only counts while activeAnim lies between 0 and angleStep and angleStep is not -1.
    */
   private boolean isAtTarget()
   {
      if (!this.blocked2)
      {
         return this.posX == this.maxY && this.posY == this.speed;
      }
      else
      {
         return this.angleStep != -1 && this.activeAnim >= 0 && this.activeAnim <= this.angleStep ? this.lastTileX == this.goalX && this.lastTileY == this.goalY : false;
      }
   }

   // Picks the next route point; tile coordinates are 8 pixels wide.
   private void advancePath()
   {
      // Pattern mode resolves the next node id through findNode, so each id must match a
      // levelLayouts row; when patternRow is null the point stays unchanged.
      if (!this.blocked2)
      {
         if (this.patternRow != null)
         {
            int[] node = findNode(this.patternRow[this.patternIndex]);
            this.maxY = node[0];
            this.speed = node[1];
            this.goalX = this.maxY / 8;
            this.goalY = this.speed / 8;
            ++this.patternIndex;
         }
      }
      else if (this == leader)
      {
         this.goalX = pathNodes[killCount][0];
         this.goalY = pathNodes[killCount][1];
         // Tiles are converted to the pixel centre: tile 3 gives 3 * 8 + 4 = 28.
         this.maxY = (this.goalX << 3) + 4;
         this.speed = (this.goalY << 3) + 4;
         ++killCount;
      }
      else
      {
         // PathFinder nodes are read from index activeAnim down toward 0, and the decrement comes
         // first, so index 0 is the final node.
         if (this.activeAnim > 0)
         {
            --this.activeAnim;
         }

         this.goalX = this.pathFinder.nodeX(this.activeAnim);
         this.goalY = this.pathFinder.nodeY(this.activeAnim);
         this.maxY = (this.goalX << 3) + 4;
         this.speed = (this.goalY << 3) + 4;
      }

   }

   private boolean isPathFinished()
   {
      if (!this.blocked2)
      {
         // A pattern route ends at a 65535 entry or once more than six points have been taken.
         return 65535 == this.patternRow[this.patternIndex] || this.patternIndex > 5;
      }
      else if (this == leader)
      {
         return killCount >= pathLimit2;
      }
      else
      {
         // Besides reporting, a finished PathFinder route snaps the actor onto the point, leaves
         // path mode and switches the PathFinder off, so this call changes state.
         boolean finished = this.isAtTarget() && this.activeAnim == 0;
         if (finished)
         {
            this.posX = this.maxY;
            this.posY = this.speed;
            this.blocked2 = false;
            this.pathFinder.setActive(false);
         }

         return finished;
      }
   }

   /**
    * Removes the actor's entry by shifting later entries left and writing -1 at the end:
    * [5,7,9,-1] with lives2 1 becomes [5,9,-1,-1]. comboCount never drops below 0.
    */
   private static void unlinkFromQueue(Actor actor)
   {
      if (actor.lives2 != -1)
      {
         for (int index = actor.lives2; index < pathTiles.length - 1; ++index)
         {
            pathTiles[index] = pathTiles[index + 1];
         }

         pathTiles[pathTiles.length - 1] = -1;
         comboCount = Math.max(comboCount - 1, 0);
         actor.lives2 = -1;
      }

   }

   /**
    * freeSlot becomes the first empty entry, or 3 when all four are taken.
    */
   static void findFreeSlot()
   {
      for (int index = 0; index < 4; ++index)
      {
         if (activeActors[index] == null)
         {
            freeSlot = index;
            return;
         }
         if (index == 3)
         {
            freeSlot = 3;
         }
      }

   }

   /**
    * Besides returning the first actor with no target and a frameIndex of 0 or more, this stores
    * its index in difficulty for setRoute; difficulty is 0 when none is found.
    */
   static Actor findIdleActor()
   {
      difficulty = 0;

      for (int index = 0; index < 4; ++index)
      {
         if (activeActors[index] != null && activeActors[index].target == null && activeActors[index].frameIndex >= 0)
         {
            difficulty = index;
            return activeActors[index];
         }
      }

      return null;
   }

   // Rows of the spawn table hold level, kind, value and chance; a chance of -1 marks a paired spawn.
   static Actor spawn(int kind)
   {
      Actor spawned = null;
      // Index 3 gets 201 plus the row's kind, index 5 gets the id 10000 + actorTotal, and index 7
      // gets the row's value.
      int[] params = new int[]{-1, -1, 1, 0, 0, 0, 0, 0};
      int[] table = GameCanvas.cameraX2;
      if (GameCanvas.deviceType == 1)
      {
         table = spawnTable;
      }

      int roll = GameCanvas.randomRange(0, 100);
      int rows = table.length / 4;
      int row = 0;
      boolean pickByChance = true;
      // This pass finds the first matching row with chance -1 and steps back one row, so for a -1
      // at row 2 the pair starts at row 1.
      if (canSplit && GameCanvas.animRunning)
      {
         boolean found = false;

         for (int r = 0; r < rows; ++r)
         {
            int level = table[r << 2];
            int chance = table[(r << 2) + 3];
            int matches = GameCanvas.deviceType == 1 ? (GameCanvas.inputX == level ? 1 : 0) : (GameCanvas.currentLevel2 == level ? 1 : 0);
            if (matches != 0 && chance == -1)
            {
               row = r;
               found = true;
               break;
            }
         }

         if (found)
         {
            --row;
            params[3] = 201 + table[(row << 2) + 1];
            params[7] = table[(row << 2) + 2];
            pickByChance = false;
         }
      }

      if (pickByChance)
      {
         // The first matching row whose chance exceeds roll wins, so chances act as rising
         // thresholds: with rows of 30 and 100, a roll of 45 takes the second. If no row matches,
         // row stays 0 and params[3] keeps 0.
         for (int r = 0; r < rows; ++r)
         {
            int level = table[r << 2];
            int chance = table[(r << 2) + 3];
            int matches = GameCanvas.deviceType == 1 ? (GameCanvas.inputX == level ? 1 : 0) : (GameCanvas.currentLevel2 == level ? 1 : 0);
            if (matches != 0 && roll < chance)
            {
               params[3] = 201 + table[(r << 2) + 1];
               params[7] = table[(r << 2) + 2];
               row = r;
               break;
            }
         }
      }

      if (GameCanvas.deviceType == 1)
      {
         if (findIdleActor() == null)
         {
            return null;
         }
      }
      else if (GameCanvas.deviceType == 0)
      {
         if (findIdleActor() == null)
         {
            return null;
         }
      }
      else if (GameCanvas.actorTotal >= GameCanvas.levelGoal || findIdleActor() == null || GameCanvas.gameOver)
      {
         return null;
      }

      int nextRow;
      // The spawn is paired when the row after the chosen one has chance -1.
      boolean paired = (nextRow = row + 1) < rows && table[(nextRow << 2) + 3] == -1;
      if (paired)
      {
         int idleCount = 0;

         for (int index = 0; index < 4; ++index)
         {
            if (activeActors[index] != null && activeActors[index].target == null && activeActors[index].frameIndex >= 0)
            {
               ++idleCount;
            }
         }

         // Each of the pair gets its own id and damageTable slot, and findIdleActor runs again
         // between the two creates so difficulty is current. Clearing canSplit makes later calls
         // skip the paired pass.
         if (canSplit && idleCount >= 2)
         {
            params[5] = 10000 + GameCanvas.actorTotal;
            damageTable[GameCanvas.actorTotal << 1] = -1;
            ++GameCanvas.actorTotal;
            Actor first = create(2, params, -1);
            first.idleTicks = 0;
            findIdleActor();
            params[0] = -1;
            params[1] = -1;
            params[2] = 0;
            params[3] = 201 + table[(nextRow << 2) + 1];
            params[4] = 0;
            params[5] = 10000 + GameCanvas.actorTotal;
            params[7] = table[(nextRow << 2) + 2];
            damageTable[GameCanvas.actorTotal << 1] = -1;
            ++GameCanvas.actorTotal;
            Actor second = create(2, params, -1);
            second.idleTicks = 1;
            first.partner = second;
            second.partner = first;
            canSplit = false;
         }
         else
         {
            // Without two idle actors a recursive spawn is tried, and this call still returns
            // null.
            boolean split = canSplit;
            canSplit = false;
            spawn(-11);
            canSplit = split;
         }
      }
      else
      {
         params[5] = 10000 + GameCanvas.actorTotal;
         damageTable[GameCanvas.actorTotal << 1] = -1;
         ++GameCanvas.actorTotal;
         spawned = create(2, params, -1);
         // actorTotal was raised before create, so ids and damageTable slots follow spawn order.
         if (GameCanvas.inputX == 1 && spawned.kind2 - 201 == 11 && !GameCanvas.boolSetA[1])
         {
            ++trackedCount;
         }
         else if (GameCanvas.inputX == 5 && spawned.kind2 - 201 == 17 && !GameCanvas.boolSetA[5])
         {
            activeSprites[trackedCount++] = spawned;
         }
      }

      return spawned;
   }

   private void setRoute(int route)
   {
      switch (route)
      {
      case 0:
         {
            // The new actor is linked both ways with an idle one and takes its slot index from
            // difficulty; if none is idle, assignedSlot keeps its old value.
            Actor idle = findIdleActor();
            if (idle != null)
            {
               this.assignedSlot = difficulty;
               this.next = idle;
               idle.target = this;
               this.animOffset = idle.animOffset;
               if (chain == null)
               {
                  this.animFrame2 = 1;
                  this.baseSpeed2 = this.animFrame2;
               }
            }

            int wantedSlot = this.assignedSlot;
            int[] candidates = new int[maxUnits];
            int count = 0;

            for (int unit = 0; unit < maxUnits; ++unit)
            {
               if (enemySlots[unit][7] == wantedSlot)
               {
                  candidates[count] = unit;
                  ++count;
               }
            }

            // One enemySlots row for the slot is picked at random, and the actor starts at that
            // row's first node.
            int pick = GameCanvas.randomRange(0, count);
            this.patternRow = enemySlots[candidates[pick]];
            int[] start = findNode(this.patternRow[0]);
            this.posX = start[0];
            this.posY = start[1];
            break;
         }
      case 1:
         {
            // deaths and ammoCount are used as the row counts for random picks from levelItems and
            // levelEnemies.
            int pick = GameCanvas.randomRange(0, deaths);
            this.patternRow = levelItems[pick];
            break;
         }
      case 2:
         {
            int pick = GameCanvas.randomRange(0, ammoCount);
            this.patternRow = levelEnemies[pick];
            break;
         }
      case 3:
         this.patternRow = patrolRoute;
         break;
      case 4:
         this.patternRow = routeDown;
         break;
      case 5:
         this.patternRow = highScores;
         break;
      case 6:
         this.patternRow = costs;
         break;
      case 7:
         this.patternRow = routeStill;
         break;
      default:
         break;
      }

      // Every route, including an unknown one, restarts at pattern index 0.
      this.patternIndex = 0;
   }

   static void resetLevelData()
   {
      // Counts are zeroed and fresh tables allocated; this must run before setRoute, findNode or
      // spawn read them.
      maxUnits = 0;
      deaths = 0;
      ammoCount = 0;
      levelLayouts = null;
      enemySlots = null;
      levelItems = null;
      levelEnemies = null;
      activeActors = null;
      patrolRoute = null;
      levelLayouts = new int[40][3];
      enemySlots = new int[30][8];
      levelItems = new int[10][8];
      levelEnemies = new int[10][8];
      activeActors = new Actor[4];
      patrolRoute = new int[8];
      routeDown = new int[8];
      highScores = new int[8];
      costs = new int[8];
      routeStill = new int[8];
   }

   /**
    * Returns the first of the 40 rows whose column 2 equals id, or null.
    */
   public static int[] findNode(int id)
   {
      for (int index = 0; index < 40; ++index)
      {
         if (levelLayouts[index][2] == id)
         {
            return levelLayouts[index];
         }
      }

      return null;
   }

   /**
    * cameraZoom holds 5-int records: column 0 is the group, column 1 the active flag, column 3 a
    * flag counted by rebuildActiveList, and column 4 the first level it applies to.
    */
   static void activateEvents(int group)
   {
      for (int index = 0; index < GameCanvas.cameraZoom.length / 5; ++index)
      {
         if (GameCanvas.cameraZoom[index * 5] == group)
         {
            GameCanvas.cameraZoom[index * 5 + 1] = 1;
            if (group == 1)
            {
               GameCanvas.cameraZoom[index * 5 + 3] = 1;
            }
         }
      }

   }

   /**
    * Only records whose level in column 4 has been reached count. maxStage counts runs of equal
    * groups whose first record has column 3 set, so three consecutive group-1 records add at most
    * 1.
    */
   static void rebuildActiveList()
   {
      maxStage = 0;
      activeCount = 0;

      for (int index = 0; index < GameCanvas.cameraZoom.length / 5; ++index)
      {
         if (GameCanvas.currentLevel2 >= GameCanvas.cameraZoom[index * 5 + 4])
         {
            if (GameCanvas.cameraZoom[index * 5 + 3] == 1 && (index == 0 || GameCanvas.cameraZoom[index * 5] != GameCanvas.cameraZoom[(index - 1) * 5]))
            {
               ++maxStage;
            }

            if (GameCanvas.cameraZoom[index * 5 + 1] == 1)
            {
               ++activeCount;
            }
         }
      }

      activeRecords = null;
      // The first pass fixes activeCount, so the copy pass fills the array exactly.
      activeRecords = new int[activeCount * 5];
      int filled = 0;

      for (int index = 0; index < GameCanvas.cameraZoom.length / 5 && filled < activeCount; ++index)
      {
         if (GameCanvas.currentLevel2 >= GameCanvas.cameraZoom[index * 5 + 4] && GameCanvas.cameraZoom[index * 5 + 1] == 1)
         {
            for (int field = 0; field < 5; ++field)
            {
               activeRecords[filled * 5 + field] = GameCanvas.cameraZoom[index * 5 + field];
            }

            ++filled;
         }
      }

   }

}
