/**
 * Holds the per-object state of a game actor (sprite, hit box, grid route, speed and facing) and a
 * large set of static state that menu and dialog routines share. drawMenuItems lays out a row of
 * item icons; on screens 41 or 42 a held icon calls setPending, which sets cheatMode and fills
 * lastSprite or pendingIndex. While that is set, drawTitle paints a confirm dialog with a cost,
 * and stepActor reads the two dialog buttons. On confirm, stepActor deducts the cost from
 * GameCanvas.cursorStep, advances the actor's frameIndex or the stage's state, and writes the
 * result into GameCanvas.levelData2. Instance methods edit a 50x30 byte grid from clicks, run the
 * PathFinder over it, then choose speed, facing and the matching sprite track toward the goal
 * tile.
 */
final class Actor {
    static Actor[] slotActors = new Actor[4];
    private static int frameCount;
    /**
     * Indexed by kind2 of type-22 actors, so kind2 must stay in 0..3; stepActor stores each one's
     * confirmed frameIndex here.
     */
    private static int[] cooldowns = new int[4];
    private boolean marked;
    static Actor leader;
    static Actor slotB;
    static Actor slotC;
    static Actor slotD;
    static Actor slotE;
    /**
     * Filled by updateBounds with type-21 actors while pendingCount is below its length;
     * pendingCount is the number of filled entries.
     */
    static Actor[] chain;
    static int pendingCount;
    static boolean globalFlag;
    static int[] sharedInts = new int[40];
    static int sharedCount;

    Actor next;

    Actor target;

    boolean selected;
    int stateValue;
    int subState;
    private static boolean visibleFlag;
    private static boolean lockedFlag;
    private boolean dirty;
    private boolean falling;
    int variant2;
    private boolean frozen;
    private boolean boosted;
    private boolean bounded;
    private boolean repositioned;
    /**
     * One state per stage id, indexed by item id or pendingIndex. A confirm in stepActor moves 0
     * to 2, and 2 or 3 to 5.
     */
    static int[] stageStates = new int[5];
    static boolean[] unlocked = new boolean[5];
    static int[][] frameTable2;
    /**
     * Sets the icon size in drawMenuItems (step = attackTicks + 2). At 24 the row counts as fully
     * expanded and clicks are tested.
     */
    private static int attackTicks;
    /**
     * Vertical lift subtracted from the icon row's y. Clicks are tested only when it equals
     * attackWindow.
     */
    private static int attackPhase;
    private static int bonusValue;
    static int difficulty2;
    private static int attackWindow = 0;
    /**
     * Eight particles, each {x, y, sprite frame}, set by resetParticle and moved by
     * updateParticles.
     */
    private static int[][] choiceCosts = new int[8][3];
    /**
     * False until updateParticles has seeded all eight particles. Clearing it makes the next call
     * reseed them.
     */
    public static boolean debugMode;
    public static boolean[] stageFlags = new boolean[5];

    /** The current frame in animation. */
    int frameIndex;
    boolean atLimit;
    /**
     * Upper bound for frameIndex: stepActor sets atLimit to true while frameIndex is below it.
     */
    private int cooldown3;
    /**
     * Target frameIndex that advanceStep jumps to.
     */
    int cost;

    /**
     * Set by setPending and cleared by either dialog button in stepActor, so it is true while the
     * confirm dialog is pending.
     */
    static boolean cheatMode;
    static Actor lastSprite;
    /**
     * Stage index for a dialog opened without an actor. It is -1 when the dialog belongs to an
     * actor.
     */
    private static int pendingIndex;
    static String currentText;
    static short[] glyphWidths = null;
    /**
     * Cancel button: [0] drives the pressed look in drawTitle, [1] marks it activated for the
     * current stepActor call.
     */
    private static boolean[] dirtyFlags = new boolean[2];
    /**
     * Confirm button, with the same layout as dirtyFlags.
     */
    private static boolean[] playButtonState = new boolean[2];

    /**
     * Normally {x, y, width, height}. When the sprite position is negative, it holds the
     * sequence's whole coordinate table instead.
     */
    private short[] hitBox;
    private int baseIndex;
    /**
     * Row-major 50x30 grid (index = y * 50 + x), where 0 is free and -1 is blocked. It is shared
     * by every actor and passed to PathFinder.init.
     */
    private static byte[] gridCells;
    /**
     * cellCoords is the clicked cell, lastCell the route start and nextCoords the goal; -1 in
     * either coordinate means unset.
     */
    private int[] cellCoords;
    private int[] lastCell;
    private int[] nextCoords;
    /**
     * Start direction handed to pathFinder.search. Its cycle depends on directionCount being 4 or
     * 8.
     */
    private int direction;
    private int frameCounter;
    private int animFrame;
    private int shotDelay;
    private int directionCount;
    /**
     * Length of the last computed path, or -1 after any grid click or resetRoute.
     */
    private int angleStep;
    public PathFinder pathFinder;
    int animOffset;
    private static int pathLimit2;
    private static int killCount;
    /**
     * Path points collected for the leader. At most 256 entries, with pathLimit2 giving how many
     * are valid.
     */
    private static int[][] pathNodes = new int[256][2];

    private int lastTileX;
    private int lastTileY;
    private int goalX;
    private int goalY;
    private int facing;
    private boolean attacking;

    private static int baseSpeed = GameCanvas.toFixed(20);  // 速率的基准
    /**
     * Speed multiplier is scaleX / scaleY, applied to baseSpeed in updateSpeed.
     */
    private int scaleX = 1;
    private int scaleY = 1;
    private int spawnDelay;
    private int fadeAccum = 0;

    boolean blocked2;
    static int[] sharedIndices;
    int kind2;
    int type;       // 角色种类。
    int posX;
    int posY;
    int variant;
    /**
     * moveTicks is the signed horizontal speed and knockback the signed vertical speed, both set
     * in updateSpeed.
     */
    private int moveTicks;
    private int knockback;

    /** The sprite that is used to draw the actor.  */
    SoundPlayer sprite;

    /**
     * Per stage: [cost when its state is 0, cost when its state is 2 or 3], read when the dialog
     * has no actor.
     */
    private static int[][] enemyTable = {{1000, 3000}, {1500, 4000}, {1000, 2000}, {2000, 2000}, {2800, 7777}};

    /**
     * Draws the icon row and returns true when an icon was held this frame. The click test runs
     * only once the row is fully expanded and at rest.
     */
    private static boolean drawMenuItems(final int centerX, int y, int[][] items) {
        if (items == null) {
            return false;
        }

        int count = items.length;
        // On screen 44, now or last, only one slot is laid out, and the loop below draws only
        // items whose id is 3.
        if (GameCanvas.currentScreen2 == 44 || GameCanvas.lastState == 44) {
            count = 1;
        }
        boolean result = false;
        final int step = attackTicks + 2;           // 方块的大小
        // Centers the row: its total width is count * step + 2. Example: attackTicks 24 gives step
        // 26; three items make 80, so centerX 160 with no offset starts at 120, then 134 after the
        // half + gap shift below.
        int x = centerX - ((count * step + 2) >> 1) - GameCanvas.offsetX2;
        final int spr = 6;
        final int half = (attackTicks >> 1);
        final int gap = 2;
        if (GameCanvas.inputX == 5) {
            y -= 10;
        }
        if (GameCanvas.inputX == 0) {
            x = 60;
            y -= 9;
        } else if (GameCanvas.inputX == 4) {
            x = x + (15) ;
        }else {
            x = x + (half + gap) ;
        }
        if (GameCanvas.currentScreen2 == 44 || GameCanvas.lastState == 44) {
            x = 60;
            y += 9;
        }

        // Picks the background panel frame by item count: 1–2 gives 0, 3 gives 1, 4–5 gives 2, and
        // any other count keeps 0.
        int index = 0;
        switch(count) {
            case 1:
            case 2: index = 0;break;
            case 3: index = 1;break;
            case 4:
            case 5: index = 2;break;
        }
        if (GameCanvas.inputX == 5) {
            GameCanvas.sprites[30].paint(GameCanvas.screenGraphics, index, x - 20, y - 120 - 20, 0);
        } else {
            GameCanvas.sprites[30].paint(GameCanvas.screenGraphics, index, x - 20, y - 70, 0);
        }


        for (int i = 0; i < items.length; i++) {
            if (GameCanvas.currentScreen2 == 44
                    || GameCanvas.lastState == 44) {
                if (items[i][0] != 3) {
                    continue;
                }
            }

            // Each item id owns six frames, and items[i][1] chooses among them.
            int frame = items[i][0] * spr + items[i][1];
            if (attackPhase == attackWindow) {
                if (attackTicks == 24) {        // 完全展开，检查有没有被点击。
                    int dx = 0;
                    if (items.length == 1) {
                        dx = 9;
                    }
                    // Touch box of 24x33 around the icon, widened by 9 and recentred when the row
                    // has a single item.
                    final int[] rect = {x - 12 - dx / 2, y - attackPhase - 12 - 4, dx + 24, 33};
                    if (GameCanvas.isHeld(rect[0], rect[1], rect[2], rect[3])) {
                        if (GameCanvas.currentScreen2 == 41 || GameCanvas.currentScreen2 == 42) {
                            // && binds tighter than ||, so states 0 and 3 always open the dialog
                            // while state 2 also needs unlocked.
                            if (stageStates[items[i][0]] == 0
                                    || stageStates[items[i][0]] == 3
                                    || stageStates[items[i][0]] == 2
                                    && unlocked[items[i][0]]) {
                                setPending(null, true, items[i][0]);
                            }
                        } else {
                            // Outside the dialog screens, when gameState is positive, the held
                            // item sets the difficulty and bonus and shows the previous frame.
                            // Example: id 2 with sub-value 4 reads paletteIndex[4 + 1] =
                            // paletteIndex[5].
                            if (GameCanvas.gameState > 0) {
                                frame--;
                                difficulty2 = items[i][0];
                                bonusValue = GameCanvas.paletteIndex[(difficulty2 << 1) + ((items[i][1] >> 1) - 1)] * 1000;
                            }
                        }

                        result = true;
                    }
                }
            }
            GameCanvas.sprites[24].paint(GameCanvas.screenGraphics, frame, x, y - attackPhase, 0);

            // Skipped items leave x alone because the continue comes before this step, so drawn
            // icons stay packed.
            x += step;
        }

        return result;
    }

    /**
     * Respawns one particle. Indices 0–3 and 4–7 form two staggered columns that spread further
     * right with the index, and the frame comes from the block of four chosen by difficulty2.
     */
    private static void resetParticle(int i) {
        choiceCosts[i][2] = (difficulty2 << 2) + GameCanvas.randomRange(0, 3);
        if (i <= 3) {
            choiceCosts[i][0] = GameCanvas.randomRange(60, 120) + GameCanvas.randomRange(60, 120) * i;
        } else {
            choiceCosts[i][0] = GameCanvas.randomRange(120, 180) + GameCanvas.randomRange(60, 120) * (i - 4);
        }
        // With difficulty2 0 particles start at or above the top edge, since they fall; otherwise
        // they start lower, since they rise.
        if (i > 3) {
            if (difficulty2 == 0) {
                choiceCosts[i][1] = 0;
            } else {
                choiceCosts[i][1] = 120;
            }
        } else {
            if (difficulty2 == 0) {
                choiceCosts[i][1] = -30;
            } else {
                choiceCosts[i][1] = 90;
            }
        }
    }
    private static void updateParticles() {


        if (debugMode == false) {
            for (int i = 0; i < 8; i++) {
                resetParticle(i);
            }
            debugMode = true;
        }

        // Base vertical speed per difficulty2. Values outside 0..4 keep 100.
        int dir = 100;
        switch (difficulty2) {
            case 0: dir = 60;           // moving down from top.
                   break;

            case 1:
            case 2:
            case 4: dir = -80;
                    break;

            case 3: dir = -120;         // moving up from bottom.
                    break;
        }

        for (int i = 0; i < 8; i++) {
            GameCanvas.sprites[34].paint(GameCanvas.screenGraphics, choiceCosts[i][2], choiceCosts[i][0], choiceCosts[i][1], 0);
            // 速度要有变化性。
            if ( i == 1 || i == 7) {
                choiceCosts[i][1] += dir * 8 / 100;
            } else if ( i ==5 || i == 6) {
                choiceCosts[i][1] += dir * 12 / 100;
            } else if ( i ==2 || i == 4) {
                choiceCosts[i][1] += dir * 10 / 100;
            } else {
                choiceCosts[i][1] += dir * 6 / 100;
            }

            // Respawn happens past the edge they move toward: y above 120 for falling particles, y
            // below 0 for rising ones.
            if (difficulty2 == 0) {

                if (choiceCosts[i][1] > 120) {
                    resetParticle(i);
                }
            } else if (choiceCosts[i][1] < 0) {
                resetParticle(i);
            }
        }
    }

    /**
     * Maps a frame step to a sprite track. Type 4 adds animOffset except on screen 41 (step 2 with
     * offset 1 gives 7). Types 5–9 use the step itself for 0..2. Any other case returns the frame
     * passed in.
     */
    static int adjustFrame(Actor actor, int frameIndex, int frame) {
        switch ( actor.type) {
            case 4:
                switch (frameIndex) {
                    case 0:
                        frame = frameIndex + (GameCanvas.currentScreen2 == 41 ? 0 : actor.animOffset);
                        break;
                    case 1:
                    case 2:
                        frame = frameIndex * 3 + (GameCanvas.currentScreen2 == 41 ? 0 : actor.animOffset);
                        break;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                switch (frameIndex) {
                    case 0:
                    case 1:
                    case 2:
                        frame = frameIndex;
                        break;
                }
                break;
        }
        return frame;
    }

    /**
     * Opens the confirm dialog. With darken false, pendingIndex stays -1 and the dialog relies on
     * the actor for its cost.
     */
    private static void setPending(Actor actor, boolean darken, int kind) {
        cheatMode = true;
        lastSprite = actor;
        pendingIndex = -1;
        if (darken) {
            pendingIndex = kind;
        }
    }


    static void stepActor(Actor actor) {
        // The cost comes from lookupValue for an actor. For a stage it is enemyTable column 0 when
        // the state is 0 and column 1 when it is 2 or 3.
        int cost = 0;
        if (actor != null) {
            cost = lookupValue(actor);
        } else {
            int index = -1;
            for (int i = 0; i < 5; i++) {
                if (stageStates[pendingIndex] == 0) {
                    index = 0;
                } else {
                    if (stageStates[pendingIndex] == 3 || stageStates[pendingIndex] == 2) {
                        index = 1;
                    }
                }
            }
            cost = enemyTable[pendingIndex][index];
        }

        // Cancel button at (186, 125, 46, 70), ignored on screen 42. While a drag is in progress,
        // the pressed look follows whether the pointer is still over it.
        if (GameCanvas.currentScreen2 != 42) {
            if (GameCanvas.isHeld(186, 125, 46, 70)) {
                dirtyFlags[0] = true;
            } else {
                if (GameCanvas.isDragging()) {
                    dirtyFlags[0] = GameCanvas.hitsSprite(186, 125, 46, 70);
                }
            }

            // isInsideZone turns the button into an activation for this call and drops its pressed
            // look.
            if (GameCanvas.isInsideZone(186, 125, 46, 70)) {
                dirtyFlags[1] = true;
                dirtyFlags[0] = false;
            }
        }
        // Cancel closes the dialog and drops its text and wrap data, with a sound and cleared key
        // state.
        if (dirtyFlags[1]) {
            cheatMode = false;
            lastSprite = null;
            pendingIndex = -1;
            currentText = null;
            glyphWidths = null;
            GameCanvas.playSound(24);
            dirtyFlags[1] = false;
            GameCanvas.clearKeyState();
        }

        if (GameCanvas.isHeld(90, 125, 46, 70)) {
            playButtonState[0] = true;
        } else {
            if (GameCanvas.isDragging()) {
                playButtonState[0] = GameCanvas.hitsSprite(90, 125, 46, 70);
            }
        }

        if (GameCanvas.isInsideZone(90, 125, 46, 70)) {
            playButtonState[1] = true;
            playButtonState[0] = false;
        }

        // Confirm spends the cost from cursorStep and bumps brightness, which is stored at slot
        // 381 of the level's data.
        if (playButtonState[1]) {
            GameCanvas.playSound(28);
            GameCanvas.cursorStep = GameCanvas.cursorStep - cost;
            GameCanvas.brightness++;
            if (actor != null) {
                if (actor.marked) {
                    actor.marked = false;
                }
                // Type 11 keeps its sprite track and type 22 always goes to track 1. Others take
                // the track adjustFrame gives for the next frameIndex, so the sprite has to be
                // updated before the increment.
                if (actor.type != 11) {
                    if (actor.type == 22) {
                        actor.sprite.setPosition(1, -1);
                    } else {
                        int frame = actor.sprite.getTrack();
                        frame = adjustFrame(actor, actor.frameIndex + 1, frame);
                        actor.sprite.setPosition(frame, -1);
                    }
                }
                actor.frameIndex++;
                actor.atLimit = actor.frameIndex < actor.cooldown3;
                cheatMode = false;
                lastSprite = null;

                // Stores the new frameIndex in the level's data row at a per-type base plus
                // variant. Type 3 also mirrors it in frameCount, and type 22 records the actor in
                // slotB..slotE by kind2.
                switch (actor.type) {
                   case 3:
                       GameCanvas.levelData2[GameCanvas.currentLevel][36] = frameCount = actor.frameIndex;
                       break;
                   case 4:
                       GameCanvas.levelData2[GameCanvas.currentLevel][14 + actor.variant] = actor.frameIndex;
                       break;
                   case 5:
                       GameCanvas.levelData2[GameCanvas.currentLevel][11 + actor.variant] = actor.frameIndex;
                       break;
                   case 6:
                       GameCanvas.levelData2[GameCanvas.currentLevel][18 + actor.variant] = actor.frameIndex;
                       break;
                   case 7:
                       GameCanvas.levelData2[GameCanvas.currentLevel][21 + actor.variant] = actor.frameIndex;
                       break;
                   case 8:
                       GameCanvas.levelData2[GameCanvas.currentLevel][24 + actor.variant] = actor.frameIndex;
                       break;
                   case 9:
                       GameCanvas.levelData2[GameCanvas.currentLevel][27 + actor.variant] = actor.frameIndex;
                       break;
                   case 22:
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
                       cooldowns[actor.kind2] = actor.frameIndex;
                       GameCanvas.levelData2[GameCanvas.currentLevel][32 + actor.kind2] = actor.frameIndex;
                       break;
               }
            } else {
                // Stage dialog: the state moves forward, frameTable2 is rebuilt from
                // collectUnlocked, and the new state is saved at slot 37 plus the stage index.
                if (stageStates[pendingIndex] == 0) {
                    stageStates[pendingIndex] = 2;
                } else {
                    if (stageStates[pendingIndex] == 3 || stageStates[pendingIndex] == 2) {
                        stageStates[pendingIndex] = 5;
                    }
                }
                frameTable2 = collectUnlocked(true);
                GameCanvas.levelData2[GameCanvas.currentLevel][37 + pendingIndex] = stageStates[pendingIndex];
                cheatMode = false;
                lastSprite = null;
            }
            GameCanvas.levelData2[GameCanvas.currentLevel][381] = GameCanvas.brightness;
            playButtonState[1] = false;
        }

        // An abort clears both pressed looks so no button stays drawn as held.
        if (GameCanvas.abortRequested) {
            playButtonState[0] = false;
            dirtyFlags[0] = false;
        }
    }

    /**
     * Paints the dialog each frame. The cost is found the same way as in stepActor, so both show
     * and charge the same amount.
     */
    static void drawTitle(Actor actor) {
        int cost = 0;
        if (actor != null) {
            cost = lookupValue(actor);
        } else {
            int index = -1;
            for (int i = 0; i < 5; i++) {
                if (stageStates[pendingIndex] == 0) {
                    index = 0;
                }
                if (stageStates[pendingIndex] == 3 || stageStates[pendingIndex] == 2) {
                    index = 1;
                }
            }
            cost = enemyTable[pendingIndex][index];
        }

        int w = GameCanvas.sprites[19].getWidth(13);
        int h = GameCanvas.sprites[19].getHeight(13);
        // Subtraction binds before >>, so this is (320 - w) / 2. Example: w = 200 puts the panel
        // at x = 60.
        GameCanvas.sprites[19].paint(GameCanvas.screenGraphics, 13, 320 - w >> 1, 240 - h >> 1, 0);

        final int width = GameCanvas.sprites[19].getWidth(6);
        currentText = GameCanvas.describeKey(143);
        // Text is wrapped to the width of frame 6, drawn with spacing 10, and the previous line
        // height is restored afterwards.
        glyphWidths = GameCanvas.sprites[163].wrapText(currentText, width, 999999);
        int oldSpacing = GameCanvas.sprites[163].getLineHeight();
        GameCanvas.sprites[163].setSpacing(10);
        GameCanvas.sprites[163].drawText(GameCanvas.screenGraphics, currentText, glyphWidths, 160, 49 + 42, 0, 9999,3);
        GameCanvas.sprites[163].setAlign(0);
        GameCanvas.sprites[163].drawText(GameCanvas.screenGraphics, GameCanvas.formatNumber(cost), 160, 71 + 42, 3);
        GameCanvas.sprites[163].setAlign(0);
        GameCanvas.sprites[163].setSpacing(oldSpacing);

        // Confirm uses frame 1 when pressed, else 0; cancel uses frame 3 when pressed, else 2.
        GameCanvas.sprites[0].paint(GameCanvas.screenGraphics, playButtonState[0] ? 1 : 0, 90, 125, 0);
        GameCanvas.sprites[0].paint(GameCanvas.screenGraphics, dirtyFlags[0] ? 3 : 2, 186, 125, 0);
    }

    /**
     * Only ever moves frameIndex forward to cost, when it is non-negative, below cost and there is
     * no target. It then syncs the sprite track and re-enables input.
     */
    private void advanceStep() {
        if (frameIndex >= 0 && cost > frameIndex && target == null) {
            frameIndex = cost;
            int frame = sprite.getTrack();
            frame = adjustFrame(this, frameIndex, frame);
            sprite.setPosition(frame, -1);
            GameCanvas.inputEnabled = true;
        }
    }
    /**
     * Rebuilds hitBox from the sprite's sequence. Without a sprite or sequence it stays four
     * zeros.
     */
    private void updateBounds() {
        //以下是碰撞区域的处理
        hitBox = null;
        hitBox = new short[4];
        Sprite sequence = null;
        if (sprite != null && (sequence = sprite.getSequence()) != null) {
            final int[] bounds = new int[4];
            sequence.getBounds(0, 0, bounds, 0);
            // Type 21 takes the raw sequence bounds at the origin, joins chain while there is
            // room, and skips the padding below.
            if (type == 21) {
                for (int i = 0; i < 4; i++) {
                    hitBox[i] = (short)bounds[i];
                }
                if (pendingCount < chain.length) {
                    chain[pendingCount++] = this;
                }
                return;
            }

            // A negative position copies the entire coordinate table; otherwise it copies the four
            // values at position * 4.
            int index = sprite.getPosition();
            if (index < 0) {
                hitBox = null;
                // bit 0x400 selects the short coordinate table
                if ((sequence.flags & 0x400) == 0) {
                    hitBox = new short[sequence.coords.length];
                } else {
                    hitBox = new short[sequence.coordsWide.length];
                }
                for (int i = 0; i < hitBox.length; i++) {
                    if ((sequence.flags & 0x400) == 0) {
                        hitBox[i] = (short)sequence.coords[i];
                    } else {
                        hitBox[i] = sequence.coordsWide[i];
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if ((sequence.flags & 0x400) == 0) {
                        hitBox[i] = (short)sequence.coords[(index<<2) + i];
                    } else {
                        hitBox[i] = sequence.coordsWide[(index<<2) + i];
                    }
                }
            }
            // 最小宽度为25，居中扩展。
            if (hitBox[2] < 25) {
                hitBox[0] -= 25 - hitBox[2] >> 1;
                hitBox[2] = 25;
            }

            // Type 2 keeps baseIndex from its current track's frame. It also grows the box by a
            // quarter of its size, centred: width 40 gains 10 and x moves 5 left.
            if (type == 2) {
                int frame = sequence.findFrame(sprite.getTrack(), 0);
                baseIndex = sequence.coordsWide[(frame << 2) + 1];

                int wExtended = hitBox[2] * 100 / 400;
                int hExtended = hitBox[3] * 100 / 400;

                hitBox[0] -= wExtended / 2;
                hitBox[1] -= hExtended / 2;
                hitBox[2] += wExtended;
                hitBox[3] += hExtended;
            } else if (type == 16) {
                // The padding is not symmetric: x moves 4 left but width grows 9, and height grows
                // 18, so the box extends further right and down.
                hitBox[0] -= 4;
                hitBox[1] -= 4;
                hitBox[2] += 9;
                hitBox[3] += 18;
            } else if (type == 25) {
                hitBox[0] -= 4;
                hitBox[1] -= 4;
                hitBox[2] += 9;
                hitBox[3] += 9;
            } else if (type == 12) {
                hitBox[0] -= 10;
                hitBox[1] -= 10;
                hitBox[2] += 20;
                hitBox[3] += 20;
            } else if (type == 23) {
                hitBox[0] -= 3;
                hitBox[1] -= 3;
                hitBox[2] += 6;
                hitBox[3] += 6;
            } else if (type == 16) {
                hitBox[0] -= 2;
                hitBox[1] -= 2;
                hitBox[2] += 4;
                hitBox[3] += 4;
            }
        }
    }

    /**
     * Advances the start direction one step in a fixed cycle: 3, 1, 2, 0 for four directions, and
     * 3, 7, 1, 6, 2, 4, 0, 5 for eight. Other values stay as they are.
     */
    private void rotateDirection() {
        if (directionCount == 4) {        /*四方向*/
            if (direction == 3) {
                direction = 1;
            } else if (direction == 1) {
                direction = 2;
            } else if (direction == 2) {
                direction = 0;
            } else if (direction == 0) {
                direction = 3;
            }
        } else if (directionCount == 8) {        /*八方向*/
            if (direction  == 3) {
                direction = 7;
            } else if (direction == 7) {
                direction = 1;
            } else if (direction == 1) {
                direction = 6;
            } else if (direction == 6) {
                direction = 2;
            } else if (direction == 2) {
                direction = 4;
            } else if (direction == 4) {
                direction = 0;
            } else if (direction == 0) {
                direction = 5;
            } else if (direction == 5) {
                direction = 3;
            }
        }
    }
    /**
     * tilePx selects the edit mode: 0 places the start, 1 the goal, 2 toggles an obstacle.
     * Clicking the current start in any mode rotates its direction.
     */
    private void handleGridClick(int tilePx) {
        switch (tilePx) {
            case 0:
                if (cellCoords[0] == nextCoords[0] && cellCoords[1] == nextCoords[1]) {
                } else {
                    if (cellCoords[0] == lastCell[0] && cellCoords[1] == lastCell[1]) {
                        rotateDirection();
                    } else {
                        // A freshly placed start always begins facing 3. A click on the goal cell
                        // leaves the start untouched.
                        direction = 3;
                    }
                    lastCell[0] = cellCoords[0];
                    lastCell[1] = cellCoords[1];
                }
                break;
            case 1:
                if (cellCoords[0] == lastCell[0] && cellCoords[1] == lastCell[1]) {
                    rotateDirection();
                } else if (cellCoords[0] == nextCoords[0] && cellCoords[1] == nextCoords[1]) {
                } else {
                    nextCoords[0] = cellCoords[0];
                    nextCoords[1] = cellCoords[1];
                }
                break;
            case 2:
                if (cellCoords[0] == lastCell[0] && cellCoords[1] == lastCell[1]) {
                    rotateDirection();
                } else if (cellCoords[0] == nextCoords[0] && cellCoords[1] == nextCoords[1]) {
                } else {
                    // toggle the cell between free (0) and blocked (-1)
                    final int index = cellCoords[1] * 50 + cellCoords[0];
                    if (gridCells[index] == -1) {
                        gridCells[index] = 0;
                    } else {
                        gridCells[index] = -1;
                    }
                }
                break;
        }
        // Any click discards the last path length, so computeRoute must run again before the route
        // is used.
        if (angleStep != -1) {
            angleStep = -1;
        }
    }


    /**
     * Allocates a fresh 50x30 grid with every cell free, which also clears the obstacles of every
     * actor sharing it.
     */
    static void clearGrid() {
        gridCells = new byte[50 * 30];
        for (int i = 0; i < gridCells.length; i++) {
            gridCells[i] = 0;
        }
    }

    /**
     * Marking start and goal as -1 makes computeRoute skip the search until both are placed again.
     */
    private void resetRoute() {
        lastCell[0] = -1;
        lastCell[1] = -1;
        nextCoords[0] = -1;
        nextCoords[1] = -1;
        angleStep = -1;
    }

    /**
     * blocked2 ends true only when a search actually ran.
     */
    private void computeRoute() {
        blocked2 = false;
        Actor curr = this;
        boolean flag1 =
                !(curr.lastCell[0] == -1 || curr.lastCell[1] == -1
                        || curr.nextCoords[0] == -1 || curr.nextCoords[1] == -1);
        if (flag1) {
            // The grid must be re-initialised before every search because clicks change gridCells
            // between calls.
            pathFinder.init(50, 30, gridCells, frameCounter, animFrame, shotDelay, directionCount);
            pathFinder.search(lastCell[0], lastCell[1], direction, nextCoords[0], nextCoords[1]);
            angleStep = pathFinder.getLength();
            blocked2 = true;
            if (this == leader) {
                // collect the turning points of the path, walking it backwards
                final int len = angleStep;
                // Walks the path from its last node toward node 0. When a node differs from the
                // last recorded point in both x and y, it records node i + 1 instead.
                int lastX = -1, lastY = -1;
                int index = 0;
                pathLimit2 = 0;
                for (int i = len; i -- > 0; ) {
                    int x = pathFinder.getNodeX(i);
                    int y = pathFinder.getNodeY(i);
                    if (lastX != x && lastY != y) {
                        lastX = pathFinder.getNodeX(i + 1);
                        lastY = pathFinder.getNodeY(i + 1);
                        pathNodes[index][0] = lastX;
                        pathNodes[index][1] = lastY;
                        index++;
                    }
                }
                // Node 0 is always appended last, so pathLimit2 counts it. killCount restarts at 1
                // for the new list.
                pathNodes[index][0] = pathFinder.getNodeX(0);
                pathNodes[index][1] = pathFinder.getNodeY(0);
                pathLimit2 = index + 1;
                killCount = 1;
            }
        }
    }

    /**
     * Speed is baseSpeed times scaleX / scaleY. Type 3 first gets 5/4. For types 2, 3 and 22,
     * frameIndex 1 gives 14/10 and 2 gives 18/10, while difficulty2 3 always gives 3/1. Example:
     * type 3 at frameIndex 2 is baseSpeed * 5/4 * 18/10.
     */
    private void updateSpeed() {
        /*动画速率变化*/
        spawnDelay = baseSpeed;
        scaleX = 1;
        scaleY = 1;
        if (type == 3
                || type == 2
                || type == 22) {
            if (type == 3) {
                spawnDelay = spawnDelay * 5 / 4;
            }
            if (frameIndex == 1) {
                if (difficulty2 == 3) {
                    scaleX = 3;
                    scaleY = 1;
                } else {
                    scaleX = 14;
                    scaleY = 10;
                }
            } else if (frameIndex == 2) {
                if (difficulty2 == 3) {
                    scaleX = 3;
                    scaleY = 1;
                } else {
                    scaleX = 18;
                    scaleY = 10;
                }
            } else {
                if (difficulty2 == 3) {
                    scaleX = 3;
                    scaleY = 1;
                }
            }
        }
        spawnDelay = spawnDelay * scaleX / scaleY;

        // The vertical facing is set first and the horizontal one overwrites it. An axis with no
        // distance keeps its previous speed and facing.
        if (goalY > lastTileY) {
            facing = 3;
            knockback = spawnDelay;
        }
        if (goalY < lastTileY) {
            facing = 0;
            knockback = -spawnDelay;
        }
        int verticalFacing = facing;
        if (goalX > lastTileX) {
            facing = 2;
            moveTicks = spawnDelay;
        }
        if (goalX < lastTileX) {
            facing = 1;
            moveTicks = -spawnDelay;
        }
        int horizontalFacing = facing;
        int abs1 = Math.abs(goalX - lastTileX);
        int abs2 = Math.abs(goalY - lastTileY);

        // The larger distance wins, and ties go to horizontal. Example: dx 5, dy -2 faces 2.
        facing = abs1 >= abs2 ? horizontalFacing : verticalFacing;
        int dir = facing;
        Actor curr = this;
        int absMove = curr.moveTicks < 0 ? -curr.moveTicks : curr.moveTicks;
        int absKnock = curr.knockback < 0 ? -curr.knockback : curr.knockback;
        // The dominant axis gets the larger of the two magnitudes, signed by the facing; the other
        // axis keeps its value.
        int moveDir = absMove > absKnock ? (curr.moveTicks < 0 ? -curr.moveTicks : curr.moveTicks) : (curr.knockback < 0 ? -curr.knockback : curr.knockback);
        if (dir == 3) {
            curr.knockback = moveDir;
        } else if (dir == 0) {
            curr.knockback = -moveDir;
        } else if (dir == 2) {
            curr.moveTicks = moveDir;
        } else if (dir == 1) {
            curr.moveTicks = -moveDir;
        }   /*移动方向变化*/
    }

    /** 更新角色的贴图。 */
    private void updateSprite() {

        int requiredFrame = 0, currentFrame = 0;
        currentFrame = sprite.getTrack();

        // Type 2 uses 0 + facing when attacking and 9 + facing otherwise. Type 3 maps one of eight
        // angles to a track, with y negated because screen y grows downward. Type 22 uses 2 +
        // facing, and other types use 0.
        if (type == 2) {
            requiredFrame = (attacking ? 0 : 9) + facing;
        } else if (type == 3) {
            requiredFrame = 4;
            switch(GameCanvas.angleOf(goalX - lastTileX, -(goalY - lastTileY))) {
                case 0: requiredFrame = 6; break;
                case 1: requiredFrame = 30; break;
                case 2: requiredFrame = 4; break;
                case 3: requiredFrame = 31; break;
                case 4: requiredFrame = 5; break;
                case 5: requiredFrame = 28; break;
                case 6: requiredFrame = 7; break;
                case 7: requiredFrame = 29; break;
            }
        } else if (type == 22) {
            requiredFrame = 2 + facing;
        }
        // Setting the track only when it differs keeps a running animation from restarting every
        // call; fadeAccum restarts with it.
        if (requiredFrame != currentFrame) {
            sprite.setPosition(requiredFrame, -1);
            fadeAccum = 0;
        }
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
