/**
 * Runs the per-frame behaviour of game objects through one updateState pass that branches first on
 * type and then on state. Each pass advances the attached animation players and builds absolute
 * bounds from hitBox. Draggable units (type 2) can be picked up by the pointer and dropped onto
 * matching targets (types 5–10, 12). Targets queue themselves in pathTiles and send the leader or
 * a helper walker (types 3, 22) along 8 px grid routes, and type 16 drives an overlay. Shared
 * statics carry the held unit (activeUnit), occupied slots (bitmask), the queue (pathTiles,
 * comboCount) and the drop preview (activeSlots).
 */
final class Actor {

    /**
     * Slot 1 heads a list of target actors linked through next2. A dropped unit with a partner
     * searches this list for a second free target.
     */
    static Actor[] slots = new Actor[4];
    private static int[] slotCounts = new int[4];
    private boolean active2;
    private boolean releasePending = false;
    /**
     * Walker that serves queued targets. It is routed next to the first pathTiles entry, and it
     * receives applyState(19) whenever the collected total reaches the goal.
     */
    static Actor leader;
    /**
     * Helper walkers for target types 5, 7 and 8, in that order.
     */
    static Actor slotB;
    static Actor slotC;
    static Actor slotD;
    private int lastHeldType;
    private Actor parent;
    /**
     * Unit currently held by the pointer, or null. It is set when a unit is grabbed and cleared
     * when the unit is dropped onto a target or released back home.
     */
    static Actor activeUnit;
    static Actor hero;
    static Actor[] actorPool;
    static int globalCounter;
    /**
     * Set once a drag event has moved a held unit; a drop is only committed onto a target while
     * this is true.
     */
    static boolean dragMoved;
    static int sharedIndex;
    /**
     * For a unit, the target it is placed on; for a walker, the target it is travelling to or
     * serving. It is cleared together with that target's done and target fields when the unit
     * leaves.
     */
    Actor next;
    /**
     * For a target, the unit placed on it, paired with done. For a walker, the unit whose target
     * it is serving.
     */
    Actor target;
    /**
     * True while a unit is placed on this target.
     */
    boolean done;
    boolean moving;
    boolean skipRelease;
    private int animStep;
    int frameX;
    int facing2;
    int facing3;
    private int actionDone = 0;
    private boolean[] dirtyFlags = new boolean[2];
    private static int adjacentFoes;
    public static Actor[] activeSprites;
    private static int nearbyCount;
    private static boolean attackRequested;
    private int hp;
    private static boolean sharedFlag;
    private int maxScore;
    private int ammo;
    private boolean toggled;
    private int cooldown;
    int releaseResult;
    private boolean optionFlag;
    private boolean extraFlag;
    static boolean pendingHit;
    private int savedFrame;
    private boolean boosted;
    private boolean holdFlag;
    private boolean bounded;
    private boolean pressedB;
    private boolean active;
    static boolean[] stageFlags = new boolean[5];
    static int[][] costTable;
    private static int attackPhase;
    private static int attackStep;
    private static int attackTicks;
    static int difficulty2;
    private static int attackLength = 0;
    public static boolean attackReady;
    public static boolean attackArmed;
    public static short[] specialIds = {121, 122, 123, 124};
    public static boolean[] eventFlags = new boolean[5];
    public static boolean[] slotFlags = new boolean[4];
    public static boolean[] holdFlags = new boolean[1];
    public static boolean[] waitFlags = new boolean[1];
    int frameIndex;
    int subIndex;
    private static boolean[] modeFlags = new boolean[2];
    /**
     * Box relative to x and y, as left offset, top offset, width and height.
     */
    private short[] hitBox;
    /**
     * Two-element grid cell scratch. It is filled with the start cell before handleGridClick(0)
     * and with the destination before handleGridClick(1); computeRoute then plans between them.
     */
    private int[] cellCoords;
    private int[] lastCell;
    /**
     * Route result read after computeRoute. The value -1 means no route; animSet 5 only starts
     * moving when it is above zero.
     */
    private int routeStep;
    int orderValue;
    private int lastTileX;
    private int lastTileY;
    private int routeTarget;
    private boolean charging;
    private boolean exhausted;
    private boolean fading;
    /**
     * Queue of actionCode values in the order targets were tapped. comboCount entries are in use,
     * and an actor's lives2 holds its index here, or -1 when it is not queued.
     */
    static int[] pathTiles;
    static int comboCount;
    int lives2;
    private boolean blocked;
    boolean locked;
    static int[] patrolRoute;
    static int[] routeBuffer;
    static int spawnTotal;
    static int spawnIndex;
    static int spawnTimer;
    Actor next2;
    private Actor partner;
    private int idleTicks;
    private int pathLimit;
    int kind2;
    int type;
    int x;
    int y;
    int speed;
    int baseSpeed;
    int variant;
    private int rewardValue;
    int actionCode;
    static int[] damageTable;
    SoundPlayer sprite;
    private SoundPlayer anim;
    private SoundPlayer gunSprite;
    private SoundPlayer baseSprite;
    boolean aggro;
    boolean inWater;
    /**
     * Position to return to when a drag is released without a drop. It is captured at grab time
     * and overwritten with the target position on a successful drop.
     */
    int homeX;
    int hmY; // home y
    /**
     * Pointer position minus home position at grab time, so the unit keeps its place under the
     * pointer. Grabbing at 120,90 a unit homed at 110,80 keeps it 10 px left of and above the
     * pointer.
     */
    private int grabOffsetX;
    private int grabOffsetY;
    int offsetY;
    int offsetX;
    /**
     * Current drop preview. Entries 0 and 1 hold the hovered target's actionCode and a set flag;
     * entries 2 and 3 hold the same for the partner's target. All four are zeroed when the drop
     * completes or the preview ends.
     */
    private static int[] activeSlots = new int[4];
    int state;
    /**
     * Parking slot index: -1 for none, -2 once the actor has finished in animSet 8. Its bit in
     * bitmask marks the slot as occupied.
     */
    private int slot = -1;
    int animSet;
    private int dragOrder;
    boolean doubleJump;
    private boolean charged;
    /**
     * Direction used by animSet 10: 0 adds 16 to x, 1 subtracts 16 from x, 2 subtracts 16 from y
     * and 3 adds 16 to y.
     */
    private static int exitDirection;
    static int turnMode;
    /**
     * One bit per occupied slot; slot 2 is the bit with value 4. The leader's state 11 ends only
     * when every bit is clear.
     */
    static int bitmask;
    private static int[] tempValues;
    private static int[] tempOrder;

    /**
     * Returns at once from gameState 8 upward. Otherwise the animation players advance first, then
     * advanceStep and updateBounds run, and only after that are this frame's bounds built for the
     * type handlers.
     */
    private void updateState() {
        if (GameCanvas.gameState >= 8) {
            return;
        }


        // The held unit's own sprite is not advanced while it follows the pointer; the other three
        // players always advance by frameCounter.
        if (sprite != null && activeUnit != this) {
            sprite.advance(GameCanvas.frameCounter);
        }
        if (anim != null) {
            anim.advance(GameCanvas.frameCounter);
        }
        if (gunSprite != null) {
            gunSprite.advance(GameCanvas.frameCounter);
        }
        if (baseSprite != null) {
            baseSprite.advance(GameCanvas.frameCounter);
        }
        
        // Zeroed every frame before the handlers run; the grab code calls activate() only while it
        // is zero or less.
        hp = 0;
        
        advanceStep();
        updateBounds();
  
        // activeBounds holds absolute left, top, right and bottom, unlike hitBox, whose last two
        // entries are sizes. For example, x=100, y=100 with hitBox {-8,-20,16,20} gives
        // {92,80,108,100}; inRect and rectsOverlap take this form.
        int[] activeBounds = new int[4];
        activeBounds[0] = x + hitBox[0];
        activeBounds[1] = y + hitBox[1];
        activeBounds[2] = activeBounds[0] + hitBox[2];
        activeBounds[3] = activeBounds[1] + hitBox[3];
        
        int mx = GameCanvas.getPointerX();
        int my = GameCanvas.getPointerY();

        // Once gameState is above zero and deviceType is not 1, target types 4 to 10 whose
        // frameIndex has dropped to -1 leave the list. They skip the rest of the update, including
        // the closing goal check.
        if (GameCanvas.gameState > 0 && GameCanvas.deviceType != 1) {
            boolean remove = false;
            
            switch (type) {
                case 4: remove = (frameIndex == -1); break;
                case 5: case 6: case 7: case 8: case 9: case 10:
                    remove = (frameIndex == -1);
                    break;
            }
            
            if (remove) {
                removeFromList();
                return;
            }
        }

        // The label lets the walker handlers leave every nested switch at once and skip their
        // applyState(15) reset. Execution then continues with the goal check after this switch.
        stateSwitch:
        switch (type) {
            // Type -1 is removed without further handling.
            case -1:
                removeFromList();
                break;

            // Type 16 overlay: state 16 runs it open, 17 counts attackTicks down, and 18 closes
            // it. Every other state, including 15, waits for a tap.
            case 16: {
                // On screen 44 the overlay stays inert until livesLeft2 reaches 10.
                if (GameCanvas.currentScreen2 == 44 && GameCanvas.livesLeft2 < 10) return;
                
                switch (state) {
                    case 16: {
                        // A true result from drawMenuItems consumes the frame before any tap or
                        // timer checks.
                        if (drawMenuItems(x, y, costTable)) return;

                        // While difficulty2 is -1, a tap inside the bounds shifted by offsetX2 and
                        // pendingAction closes the overlay through state 18 and clears the key
                        // state.
                        if (difficulty2 == -1 && GameCanvas.isInsideZone(activeBounds[0] - GameCanvas.offsetX2, activeBounds[1] - GameCanvas.pendingAction, hitBox[2], hitBox[3]) && GameCanvas.currentScreen2 != 44) {
                            applyState(18);
                            attackReady = false;
                            GameCanvas.clearKeyState();
                            return;
                        }

                        // A release outside the unshifted bounds cancels attackReady; it only
                        // starts closing when difficulty2 is -1.
                        if (GameCanvas.abortRequested && !GameCanvas.isInsideZone(activeBounds[0], activeBounds[1], hitBox[2], hitBox[3]) && GameCanvas.currentScreen2 != 44) {
                            attackReady = false;
                            if (difficulty2 == -1) {
                                applyState(18);
                            }
                            return;
                        }

                        // With attackTicks at 10000 or more, stepFade(false) runs until
                        // attackPhase is 0 and attackStep reaches half of attackLength, and then
                        // state 17 starts. For attackLength 8 that point is step 4.
                        if (attackTicks >= 10000) {
                            if (attackPhase == 0 && attackStep == attackLength >> 1) {
                                applyState(17);
                                break;
                            }
                            stepFade(false);
                            return;
                        }

                        // Below 10000 ticks, stepFade(true) runs until attackPhase is 24 and
                        // attackStep equals attackLength; after that the state holds without
                        // stepping.
                        if (attackPhase != 24 || attackStep != attackLength) {
                            stepFade(true);
                            return;
                        }
                    }
                    break;

                    case 17: {
                        // frameCounter is subtracted on each update, so 10000 ticks with a
                        // frameCounter of 40 run out after 250 updates.
                        attackTicks -= GameCanvas.frameCounter;
                        attackRequested = true;
                        // pendingHit holds only while difficulty2 is 0; a type 2 unit in state 1
                        // does not call move() while it is set.
                        pendingHit = difficulty2 == 0;
                        
                        // On screen 44 the countdown never ends here. Elsewhere, expiry resets
                        // difficulty2, pendingHit and attackArmed and returns to state 15.
                        if (attackTicks <= 0 && GameCanvas.currentScreen2 != 44) {
                            difficulty2 = -1;
                            pendingHit = false;
                            attackArmed = false;
                            applyState(15);
                        }
                    }
                    break;

                    case 18: {
                        // Closing repeats stepFade(false) until the same half-length point used
                        // for the switch to state 17, then goes to state 15.
                        if (attackPhase != 0 || attackStep != attackLength >> 1) {
                            stepFade(false);
                            return;
                        }

                        applyState(15);
                    }
                    break;

                    default: {
                        // A tap inside the shifted bounds, during gameState 5 or on screen 44,
                        // builds costTable. The overlay opens, with its sound and attackReady,
                        // only when collectUnlocked returns non-null.
                        if (GameCanvas.isInsideZone(activeBounds[0] - GameCanvas.offsetX2, activeBounds[1] - GameCanvas.pendingAction, hitBox[2], hitBox[3]) && (GameCanvas.gameState == 5 || GameCanvas.currentScreen2 == 44)) {
                            costTable = null;
                            costTable = collectUnlocked(false);

                            if (costTable != null) {
                                GameCanvas.playTrack(22);
                                applyState(16);
                                openMenuAt(activeBounds[0], activeBounds[1]);
                                attackReady = true;
                            }
                        }
                    }
                    break;
                }
            }
            break;

            // Type 2 is a draggable unit: the pointer can pick it up, and releasing it over a
            // target of the needed type places it there.
            case 2: {
                // Tile coordinates use 8 px cells; for example, x=85 gives tile 10.
                lastTileX = x / 8;
                lastTileY = y / 8;

                if (next != null) {

                    // Outside deviceTypes 0 and 1, each of these blocks fires at most once. It
                    // requires isVibrating to be clear and its own boolSetA flag to be unset, then
                    // sets both. It writes 1 into a per-level levelData2 entry, stores the
                    // incremented volume at entry 376 and saves the slot.
                    if (GameCanvas.deviceType != 1 && GameCanvas.deviceType != 0) {
                        if (GameCanvas.inputX == 0 && next.type == 4 && kind2 - 201 == 2 && state == 3 && !GameCanvas.isVibrating && !GameCanvas.boolSetA[0]) {
                            GameCanvas.isVibrating = true;
                            GameCanvas.boolSetA[0] = true;
                            GameCanvas.levelData2[GameCanvas.currentLevel][382] = 1;
                            GameCanvas.levelData2[GameCanvas.currentLevel][376] = ++GameCanvas.volume;
                            GameCanvas.saveSlot(GameCanvas.currentLevel);
                        }

                        if (GameCanvas.inputX == 1 && kind2 - 201 == 11 && state > 2 && difficulty2 == 3 && adjacentFoes >= 2 && !GameCanvas.isVibrating && !GameCanvas.boolSetA[1]) {
                            GameCanvas.isVibrating = true;
                            GameCanvas.boolSetA[1] = true;
                            GameCanvas.levelData2[GameCanvas.currentLevel][383] = 1;
                            GameCanvas.levelData2[GameCanvas.currentLevel][376] = ++GameCanvas.volume;
                            GameCanvas.saveSlot(GameCanvas.currentLevel);
                        }

                        // For inputX 5, the count covers activeSprites entries whose attached
                        // target is type 9, and only while adjacentFoes is positive. Three or more
                        // trigger the block once and clear the array.
                        if (GameCanvas.inputX == 5) {
                            nearbyCount = 0;
                            
                            if (adjacentFoes > 0) {
                                for (int i = 0; i < activeSprites.length; i++) {
                                    if (activeSprites[i] != null && activeSprites[i].next != null && activeSprites[i].next.type == 9) {
                                        nearbyCount++;
                                    }
                                }
                            }

                            if (nearbyCount >= 3 && !GameCanvas.isVibrating && !GameCanvas.boolSetA[5]) {
                                GameCanvas.isVibrating = true;
                                GameCanvas.boolSetA[5] = true;
                                GameCanvas.levelData2[GameCanvas.currentLevel][387] = 1;
                                GameCanvas.levelData2[GameCanvas.currentLevel][376] = ++GameCanvas.volume;
                                GameCanvas.saveSlot(GameCanvas.currentLevel);

                                for (int i = 0; i < activeSprites.length; i++) {
                                    activeSprites[i] = null;
                                }
                                nearbyCount = 0;
                            }
                        }
                    }

                    // These flags come from the attached target's frameIndex. For types 4, 6 and
                    // 9, frame 1 sets active and frame 2 sets pressedB; for types 5, 7 and 8,
                    // frame 2 sets active. Both flags later choose the timer delay.
                    switch (next.type) {
                        case 4:
                        case 6:
                        case 9:
                            if (next.frameIndex == 1) {
                                active = true;
                            } else if (next.frameIndex == 2) {
                                active = false;
                                pressedB = true;
                            } else {
                                active = false;
                                pressedB = false;
                            }
                            break;

                        case 5:
                        case 7:
                        case 8:
                            if (next.frameIndex == 2) {
                                active = true;
                            } else {
                                active = false;
                                pressedB = false;
                            }
                            break;

                        default:
                            active = false;
                            pressedB = false;
                            break;
                    }
                }

                // bounded makes this applyMove run at most once per unit: when it has ammo, is in
                // state 3 or later, and difficulty2 is 1.
                if (ammo > 0 && state >= 3 && difficulty2 == 1 && !bounded) {
                    applyMove(1, 0);
                    bounded = true;
                }


                // When ammo runs out, unless the unit is already in state 13 or charged, it leaves
                // its target and frees its slot bit if parked. It then counts toward bonusCount3,
                // checks the goal and enters state 13. Its partner gets the same treatment, and
                // the update ends.
                if (ammo <= 0 && state != 13 && !charged) {
                    if (next != null) {
                        unlinkFromQueue(next);
                        next.done = false;
                        next.target = null;
                        next = null;
                    }

                    if (state == 11) {
                        if (hero.target == this) {
                            hero.target = null;
                        }
                        // Frees this slot's bit; slot 2 clears the bit with value 4.
                        bitmask &= ~(1 << slot);
                    }

                    GameCanvas.bonusCount3++;
                    if (GameCanvas.deviceType != 1 && GameCanvas.deviceType != 0) {
                        if (GameCanvas.gameOver) {
                            // The goal compares collected plus bonus actors with actorTotal after
                            // gameOver, and with levelGoal before it. Reaching it puts the leader
                            // into state 19.
                            if (GameCanvas.coinCount2 + GameCanvas.bonusCount3 >= GameCanvas.actorTotal) {
                                leader.applyState(19);
                            }
                        } else {
                            if (GameCanvas.coinCount2 + GameCanvas.bonusCount3 >= GameCanvas.levelGoal) {
                                leader.applyState(19);
                            }
                        }
                    }

                    applyState(13);
                    updateAnimation();

                    if (partner != null) {
                        if (partner.next != null) {
                            unlinkFromQueue(partner.next);
                            partner.next.done = false;
                            partner.next.target = null;
                            partner.next = null;
                        }

                        if (partner.state == 11) {
                            if (hero.target == partner) {
                                hero.target = null;
                            }
                            bitmask &= ~(1 << partner.slot);
                        }

                        GameCanvas.bonusCount3++;
                        if (GameCanvas.deviceType != 1 && GameCanvas.deviceType != 0) {
                            if (GameCanvas.gameOver) {
                                if (GameCanvas.coinCount2 + GameCanvas.bonusCount3 >= GameCanvas.actorTotal) {
                                    leader.applyState(19);
                                }
                            } else {
                                if (GameCanvas.coinCount2 + GameCanvas.bonusCount3 >= GameCanvas.levelGoal) {
                                    leader.applyState(19);
                                }
                            }
                        }

                        // Marks the partner so that, once its ammo is above 2, it clears the flag
                        // and calls queueAnimation(false, -1).
                        partner.exhausted = true;
                        partner.applyState(13);
                        partner.updateAnimation();
                    }

                    return;
                }


                switch (state) {
                    case 1: {
                        // State 1 moves unless pendingHit is set. With difficulty2 0 and
                        // actionCode -22 it stores the sprite position once, guarded by boosted.
                        if (!pendingHit) {
                            move();
                        }

                        if (difficulty2 == 0 && !boosted && actionCode == -22) {
                            savedFrame = sprite.getPosition();
                            boosted = true;
                        }
                    }
                    break;

                    case 2: {
                        // With a partner and nonzero idleTicks, state 2 returns without moving
                        // while pathLimit counts up to 15. It then falls through to move(), like
                        // states 13 and 14.
                        if (partner != null && idleTicks != 0 && pathLimit < 15) {
                            pathLimit++;
                            return;
                        }
                    }

                    case 13:
                    case 14:
                        move();
                        break;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        // States 3 to 10 read the attached target through next; nothing happens
                        // while that target is moving.
                        if (next.moving) {
                            return;
                        }

                        // Once ammo climbs above 2, the exhausted mark set by a partner's ammo
                        // running out is cleared and queueAnimation(false, -1) plays.
                        if (exhausted && ammo > 2) {
                            exhausted = false;
                            queueAnimation(false, -1);
                        }

                        // The timer delay is -12 when pressedB is set or difficulty2 is 2.
                        // Otherwise it is -12 when active and 0 when not; animSet 3 skips the
                        // timer.
                        if (animSet != 3) {
                            int delay = 0;
                            if (!pressedB && difficulty2 != 2) {
                                if (active) {
                                    delay = -12;
                                }
                            } else {
                                delay = -12;
                            }
                            updateTimer(delay);
                        }

                        switch (animSet) {
                            case 1:
                            case 4: {
                                // Bounds of the attached target, so pressing on the target also
                                // picks up its unit.
                                int[] heldBounds = new int[4];
                                heldBounds[0] = next.x + next.hitBox[0];
                                heldBounds[1] = next.y + next.hitBox[1];
                                heldBounds[2] = next.hitBox[2] + heldBounds[0];
                                heldBounds[3] = next.hitBox[3] + heldBounds[1];

                                // The partner blocks dragging while it is attached and either in
                                // animSet 3 or parked in state 11 with animSet 8.
                                boolean partnerBusy = partner != null && partner.next != null
                                        && (partner.animSet == 3 || partner.state == 11 && partner.animSet == 8);

                                // Dragging requires no blocking partner and no pending actionDone.
                                // It also requires this dragOrder to be negative or not above the
                                // partner's, and no held actor other than a type 2 unit; otherwise
                                // the update ends below.
                                if (!partnerBusy && !GameCanvas.actionDone && (partner == null || dragOrder < 0 || dragOrder <= partner.dragOrder)
                                        && (activeUnit == null || activeUnit.type == 2)) {

                                    // released while being dragged: snap back home
                                    if (GameCanvas.abortRequested && activeUnit == this) {
                                        // frameX, facing2 and facing3 at -1 mean no drop preview.
                                        // Speed and offsets return to their resting values, and
                                        // activeUnit is released.
                                        aggro = false;
                                        inWater = false;
                                        x = homeX;
                                        y = hmY;
                                        speed = baseSpeed;
                                        facing3 = -1;
                                        facing2 = -1;
                                        frameX = -1;
                                        offsetX = 0;
                                        offsetY = 0;
                                        activeUnit = null;

                                        // Units still on a target call queueAnimation(false, -1),
                                        // the same call that ends a drop preview.
                                        if (next != null) {
                                            queueAnimation(false, -1);
                                        }

                                        if (partner != null) {
                                            partner.x = partner.homeX;
                                            partner.y = partner.hmY;
                                            partner.speed = partner.baseSpeed;
                                            partner.facing3 = -1;
                                            partner.facing2 = -1;
                                            partner.frameX = -1;
                                            partner.offsetX = 0;
                                            partner.offsetY = 0;

                                            if (partner.next != null) {
                                                partner.queueAnimation(false, -1);
                                            }
                                        }
                                        return;
                                    }

                                    // A press grabs this unit when nothing is held and the press
                                    // is inside its own bounds, or whenever the press is inside
                                    // its target's bounds.
                                    if (GameCanvas.isPointerPressed() && (activeUnit == null && GameCanvas.inRect(mx, my, activeBounds) || GameCanvas.inRect(mx, my, heldBounds))) {
                                        homeX = x;
                                        hmY = y;
                                        offsetX = 0;
                                        offsetY = 0;
                                        startDrag();
                                        aggro = true;
                                        inWater = true;
                                        grabOffsetX = mx - homeX;
                                        grabOffsetY = my - hmY;
                                        // Speed 1000 is used while held; cancelling or dropping
                                        // restores baseSpeed.
                                        speed = 1000;
                                        activeUnit = this;

                                        if (hp <= 0) {
                                            activate();
                                        }

                                        if (partner != null) {
                                            partner.startDrag();
                                            partner.homeX = partner.x;
                                            partner.hmY = partner.y;
                                            partner.grabOffsetX = mx - partner.homeX;
                                            partner.grabOffsetY = my - partner.hmY;
                                            partner.speed = 1000;

                                            // Half the horizontal gap is split between the pair in
                                            // opposite directions. For example, x=100 and
                                            // partner.x=140 give half 20, so this unit gets +20
                                            // and the partner -20. During drop testing, offsetY is
                                            // added to the held unit's horizontal bound.
                                            int half = Math.abs((x - partner.x) / 2);
                                            if (x < partner.x) {
                                                offsetY = half;
                                                partner.offsetY = -half;
                                            } else {
                                                offsetY = -half;
                                                partner.offsetY = half;
                                            }

                                            if (hp <= 0) {
                                                partner.activate();
                                            }
                                        }
                                    }

                                    // A drag that starts inside the bounds also grabs. It uses
                                    // drag rather than pointer coordinates and counts as movement
                                    // at once.
                                    if (GameCanvas.isPointerDragged() && activeUnit == null) {
                                        int dragX = GameCanvas.getDragX();
                                        int dragY = GameCanvas.getDragY();

                                        if (GameCanvas.inRect(dragX, dragY, activeBounds)) {
                                            homeX = x;
                                            hmY = y;
                                            offsetX = 0;
                                            offsetY = 0;
                                            startDrag();
                                            aggro = true;
                                            inWater = true;
                                            grabOffsetX = dragX - homeX;
                                            grabOffsetY = dragY - hmY;
                                            speed = 1000;
                                            activeUnit = this;
                                            dragMoved = true;

                                            if (hp <= 0) {
                                                activate();
                                            }

                                            if (partner != null) {
                                                partner.startDrag();
                                                partner.homeX = partner.x;
                                                partner.hmY = partner.y;
                                                partner.grabOffsetX = dragX - partner.homeX;
                                                partner.grabOffsetY = dragY - partner.hmY;
                                                partner.speed = 1000;

                                                int half = Math.abs((x - partner.x) / 2);
                                                if (x < partner.x) {
                                                    offsetY = half;
                                                    partner.offsetY = -half;
                                                } else {
                                                    offsetY = -half;
                                                    partner.offsetY = half;
                                                }

                                                if (hp <= 0) {
                                                    partner.activate();
                                                }
                                            }
                                        }
                                    }

                                    // The held unit and its partner follow the drag point minus
                                    // their own grab offsets.
                                    if (GameCanvas.isPointerDragged() && activeUnit == this && inWater) {
                                        x = GameCanvas.getDragX() - grabOffsetX;
                                        y = GameCanvas.getDragY() - grabOffsetY;
                                        dragMoved = true;

                                        if (partner != null) {
                                            partner.x = GameCanvas.getDragX() - partner.grabOffsetX;
                                            partner.y = GameCanvas.getDragY() - partner.grabOffsetY;
                                        }
                                    }
                                    break;
                                }
                                // Reached when the drag conditions fail; the rest of the update is
                                // skipped.
                                return;
                            }

                            case 2:
                                // On a release, this records the type of the target it sits on
                                // whenever that type changed.
                                if (GameCanvas.abortRequested && lastHeldType != next.type) {
                                    lastHeldType = next.type;
                                }
                                break;

                            case 3:
                                // A pending release resolves once. skipRelease on the target
                                // swallows it. Otherwise releaseResult becomes 0 when the target's
                                // helper walker has a positive frameIndex, detaching that helper,
                                // or 1 when not. setState(4) follows in all three cases.
                                if (releasePending) {
                                    if (next.skipRelease) {
                                        next.skipRelease = false;
                                    } else if (next.parent != null && next.parent.frameIndex > 0) {
                                        releaseResult = 0;
                                        next.parent = null;
                                    } else {
                                        releaseResult = 1;
                                    }
                                    setState(4);
                                    releasePending = false;
                                }
                                break;
                        }
                    }
                    break;

                    case 11: {
                        // refreshSlot may move the unit to another slot; the old value lets
                        // animSet 7 notice the change.
                        int oldSlot = slot;

                        refreshSlot();

                        switch (animSet) {
                            case 5: {
                                // animSet 5 plans a route to its slot cell. It starts from the
                                // cell just above the middle of its target's top edge, or of an 8
                                // px box centred on itself when unattached.
                                if (slot != -1) {
                                    resetRoute();

                                    int cx = x - 4;
                                    int cy = y - 4;
                                    short cw = 8;

                                    if (next != null) {
                                        cx = next.x + next.hitBox[0];
                                        cy = next.y + next.hitBox[1];
                                        cw = next.hitBox[2];
                                    }

                                    int tx1 = cx / 8;
                                    int tx2 = (cx + cw) / 8;
                                    int ty1 = cy / 8;

                                    int clamp1 = Math.max(tx1, 0);
                                    int clamp2 = Math.max(ty1, 0);
                                    int clamp3 = Math.min(tx2, 49);

                                    // Addition binds before the shift, so this is the midpoint
                                    // column. For example, cx=96 and cw=32 give tiles 12 and 16
                                    // and column 14, and cy=160 gives row 19.
                                    cellCoords[0] = clamp3 + clamp1 >> 1;
                                    cellCoords[1] = clamp2 - 1;
                                    handleGridClick(0);

                                    cellCoords[0] = getSlot(false, slot, true);
                                    cellCoords[1] = getSlot(false, slot, false);
                                    handleGridClick(1);

                                    computeRoute();

                                    // charging makes the start happen once and only for a
                                    // non-empty route. The unit then leaves its target and takes
                                    // the first path step.
                                    if (!charging && routeStep > 0) {
                                        charging = true;
                                        routeTarget = routeStep;
                                        enterState(6);

                                        if (next != null) {
                                            next.done = false;
                                            next.target = null;
                                            next = null;
                                        }

                                        advancePath();
                                        syncPathX();
                                        syncPathY();
                                    }
                                }
                            }
                            break;

                            case 6:
                                move();
                                break;

                            case 7: {
                                // animSet 7 heads for its slot cell. If the slot changed, or the
                                // tile is exactly two cells away in a straight line, it switches
                                // to animSet 10 for a 16 px step. For example, tile 10 with slot
                                // column 12 on the same row gives gdx 2 and gdy 0.
                                active2 = true;

                                int tx = x / 8;
                                int ty = y / 8;

                                cellCoords[0] = getSlot(false, slot, true);
                                cellCoords[1] = getSlot(false, slot, false);

                                int gdx = Math.abs(tx - cellCoords[0]);
                                int gdy = Math.abs(ty - cellCoords[1]);

                                // Only slot 0 switches here. On the slot cell it waits for the
                                // leader to be parked in state 11 before entering animSet 8; off
                                // the cell it re-plans through animSet 5.
                                if (oldSlot == slot && (gdx != 2 || gdy != 0) && (gdx != 0 || gdy != 2)) {
                                    if (slot == 0) {
                                        if (tx == cellCoords[0] && ty == cellCoords[1]) {
                                            if (leader.state == 11) {
                                                enterState(8);
                                            }
                                        } else {
                                            enterState(5);
                                        }
                                    }

                                    updateTimer(0);

                                    // Releasing inside its bounds queues the hero's actionCode
                                    // once, while the hero is unqueued and pathTiles has room.
                                    if (GameCanvas.abortRequested && !GameCanvas.actionDone && GameCanvas.inRect(GameCanvas.getReleaseX(), GameCanvas.getReleaseY(), activeBounds)
                                            && hero.lives2 == -1 && comboCount < pathTiles.length) {

                                        hero.lives2 = comboCount;
                                        hero.blocked = false;

                                        pathTiles[comboCount] = hero.actionCode;
                                        comboCount++;
                                        hero.activate();
                                    }
                                    break;
                                }

                                enterState(10);
                                return;
                            }

                            case 8: {
                                active2 = false;

                                // When the sprite finishes, the slot bit is freed, slot becomes
                                // -2, and a kind2 and rewardValue pair is stored at twice
                                // coinCount2. With coinCount2 at 3, they go to indices 6 and 7.
                                if (sprite.isFinished()) {
                                    bitmask &= ~(1 << slot);
                                    slot = -2;

                                    damageTable[GameCanvas.coinCount2 << 1] = kind2;
                                    damageTable[(GameCanvas.coinCount2 << 1) + 1] = rewardValue;

                                    GameCanvas.coinCount2++;
                                    GameCanvas.livesLeft++;

                                    if (GameCanvas.deviceType != 1 && GameCanvas.deviceType != 0) {
                                        if (GameCanvas.gameOver) {
                                            if (GameCanvas.coinCount2 + GameCanvas.bonusCount3 >= GameCanvas.actorTotal) {
                                                leader.applyState(19);
                                            }
                                        } else {
                                            if (GameCanvas.coinCount2 + GameCanvas.bonusCount3 >= GameCanvas.levelGoal) {
                                                leader.applyState(19);
                                            }
                                        }
                                    }

                                    if (GameCanvas.deviceType != 0 && GameCanvas.deviceType != 1) {
                                        GameCanvas.cursorStep += maxScore;
                                    }

                                    // maxScore is always added to comboCount; cursorStep also gets
                                    // it outside deviceTypes 0 and 1.
                                    GameCanvas.comboCount += maxScore;

                                    // On deviceType 1, a higher comboCount replaces the per-level
                                    // best stored at 182 plus inputX and is saved.
                                    if (GameCanvas.deviceType == 1 && GameCanvas.comboCount > GameCanvas.levelData2[GameCanvas.currentLevel][182 + GameCanvas.inputX]) {
                                        GameCanvas.levelData2[GameCanvas.currentLevel][182 + GameCanvas.inputX] = GameCanvas.comboCount;
                                        GameCanvas.saveSlot(GameCanvas.currentLevel);
                                    }


                                    enterState(9);
                                }
                            }
                            break;

                            case 10: {
                                active2 = false;

                                // Each step moves exactly 16 px, two tiles, then returns to
                                // animSet 7 with the target link dropped. Slot 0 becomes the
                                // hero's target if the hero has none.
                                switch (exitDirection) {
                                    case 0:
                                        x += 16;
                                        break;

                                    case 1:
                                        x -= 16;
                                        break;

                                    case 2:
                                        y -= 16;
                                        break;

                                    case 3:
                                        y += 16;
                                        break;
                                }

                                next = null;

                                if (slot == 0 && hero.target == null) {
                                    hero.target = this;
                                }

                                enterState(7);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12: {
                // Targets act only while not moving, with frameIndex not -1, and during gameState
                // 2 or from gameState 5 upward. When this fails, the return at the end of this
                // case also skips the closing goal check.
                if (!moving && frameIndex != -1 && (GameCanvas.gameState >= 5 || GameCanvas.gameState == 2)) {

                    // Screen 44 restricts which targets react, by variant and livesLeft2.
                    if (GameCanvas.currentScreen2 == 44) {
                        if (variant != 0) return;

                        if (GameCanvas.livesLeft2 == 2 && type != 5) {
                            return;
                        }

                        if (type == 12 && GameCanvas.livesLeft2 != 8 && GameCanvas.livesLeft2 != 16) {
                            return;
                        }

                        if (type == 6 && (GameCanvas.livesLeft2 == 10 || GameCanvas.livesLeft2 == 11)) {
                            return;
                        }
                    }

                    // ok2 is the helper walker for this target type: slotB for 5, slotC for 7,
                    // slotD for 8. ok1 says the helper is free, meaning not charging and animStep
                    // -1. A helper is only considered for an occupied target whose unit is not
                    // doubleJump; type 10 has no case here, so it gets no helper.
                    boolean ok1 = false;
                    Actor ok2 = null;

                    if (done && !target.doubleJump || type == 10) {
                        if (GameCanvas.currentScreen2 != 44) {
                            switch (type) {
                                case 5:
                                    ok2 = slotB;
                                    if (slotB != null) {
                                        if (!slotB.charging && slotB.animStep == -1) {
                                            ok1 = true;
                                        }
                                    }
                                    break;

                                case 7:
                                    ok2 = slotC;
                                    if (slotC != null) {
                                        if (!slotC.charging && slotC.animStep == -1) {
                                            ok1 = true;
                                        }
                                    }
                                    break;

                                case 8:
                                    ok2 = slotD;
                                    if (slotD != null) {
                                        if (!slotD.charging && slotD.animStep == -1) {
                                            ok1 = true;
                                        }
                                    }
                                    break;
                            }
                        }
                    }

                    // An idle helper in state 15 routes from its own tile to the cell right of and
                    // above this target's bottom-right corner.
                    if (ok1 && ok2 != null && (done && target.animSet == 2 || type == 10) && ok2.state == 15) {
                        ok2.resetRoute();
                        ok2.cellCoords[0] = ok2.x / 8;
                        ok2.cellCoords[1] = ok2.y / 8;
                        ok2.handleGridClick(0);

                        int ox = x + hitBox[0];
                        int oy = y + hitBox[1];
                        short ow = hitBox[2];
                        short oh = hitBox[3];

                        // Tiles are clamped to the 50 by 30 grid. For example, ox+ow=200 and
                        // oy+oh=150 give tile 25,18 and destination cell 26,17.
                        int tx = (ox + ow) / 8;
                        int ty = (oy + oh) / 8;

                        tx = (tx < 49) ? tx : 49;
                        ty = (ty < 29) ? ty : 29;

                        ok2.cellCoords[0] = tx + 1;
                        ok2.cellCoords[1] = ty - 1;

                        // Cells whose pixel position reaches 240 or 400 are pulled back to the
                        // last row, 29, or the last column, 49.
                        if (ok2.cellCoords[1] << 3 >= 240) {
                            ok2.cellCoords[1] = 29;
                        }
                        if (ok2.cellCoords[0] << 3 >= 400) {
                            ok2.cellCoords[0] = 49;
                        }

                        ok2.handleGridClick(1);
                        ok2.computeRoute();

                        blocked = true;

                        // A found route starts the helper in state 14, heading to this target;
                        // fading is set when the target is empty or has no unit. If the helper
                        // already stands on lastCell, it switches straight to state 12.
                        if (!ok2.charging && ok2.routeStep != -1) {
                            ok2.charging = true;
                            ok2.routeTarget = ok2.routeStep;
                            ok2.applyState(14);
                            ok2.next = this;
                            ok2.fading = false;

                            if (!done || target == null) {
                                ok2.fading = true;
                            }
                        } else if (ok2.cellCoords[0] == ok2.lastCell[0] && ok2.cellCoords[1] == ok2.lastCell[1]) {
                            ok2.applyState(12);
                        }

                        // Either way the helper adopts this target's actionCode and unit. parent
                        // lets a later release resolution detach it.
                        ok2.animStep = actionCode;
                        ok2.target = target;
                        parent = ok2;
                    }

                    if (done) {
                        // An occupied target's hit area reaches 25 px higher; for example, a top
                        // of 80 becomes 55.
                        activeBounds[1] -= 25;
                    }

                    // An empty target that is first in the queue calls unlinkFromQueue on itself,
                    // except for types 10 and 12.
                    if (lives2 == 0 && actionCode == pathTiles[0] && !done && type != 12 && type != 10) {
                        unlinkFromQueue(this);
                    }

                    // If the queue has shifted, lives2 is searched again so it points at this
                    // actionCode's current index.
                    if (lives2 > 0 && actionCode != pathTiles[lives2]) {
                        for (int li = 0; li < pathTiles.length; li++) {
                            if (pathTiles[li] == actionCode) {
                                lives2 = li;
                                break;
                            }
                        }
                    }

                    // The first queued target sends the leader once, unless it is already blocked
                    // or the leader is charging. The leader starts from its current tile.
                    if (actionCode == pathTiles[0] && !blocked && !leader.charging) {
                        leader.resetRoute();

                        if (leader != null) {
                            leader.cellCoords[0] = leader.x / 8;
                            leader.cellCoords[1] = leader.y / 8;
                            leader.handleGridClick(0);
                        }

                        int lcx = leader.cellCoords[0];
                        int lcy = leader.cellCoords[1];

                        int ox, oy;
                        short ow, oh;

                        // Type 12 aims at a patrolRoute node instead of its own box. If entry 5 is
                        // not 0xFFFF, the last entry is used; otherwise it is the entry before the
                        // first 0xFFFF, for example index 2 for {a, b, c, 0xFFFF, ...}. The node
                        // has zero size.
                        if (type == 12) {
                            int pi;
                            for (pi = 0; pi <= 5; pi++) {
                                if ((patrolRoute[pi] ^ 0xFFFF) == 0) {
                                    pi--;
                                    break;
                                }
                                if ((patrolRoute[5] ^ 0xFFFF) != 0) {
                                    pi = 5;
                                    break;
                                }
                            }

                            int nodeBounds[] = findNode(patrolRoute[pi]);
                            ox = nodeBounds[0];
                            oy = nodeBounds[1];
                            ow = 0;
                            oh = 0;
                        } else {
                            ox = x + hitBox[0];
                            oy = y + hitBox[1];
                            ow = hitBox[2];
                            oh = hitBox[3];
                        }

                        int tx = (ox + ow) / 8;
                        int ty = (oy + oh) / 8;

                        tx = (tx < 49) ? tx : 49;
                        ty = (ty < 29) ? ty : 29;

                        // The destination is one row above the target by default; type 12 with
                        // turnMode 1, 2 or 3 uses the row below.
                        int adjY = -1;

                        if (type == 12) {
                            switch (turnMode) {
                                case 0: adjY = -1; break;
                                case 1: adjY = 1; break;
                                case 2:
                                case 3: adjY = 1; break;
                            }
                        }

                        leader.cellCoords[0] = tx + 1;
                        leader.cellCoords[1] = ty + adjY;

                        if (leader.cellCoords[1] << 3 >= 240) {
                            leader.cellCoords[1] = 29;
                        }
                        if (leader.cellCoords[0] << 3 >= 400) {
                            leader.cellCoords[0] = 49;
                        }

                        // Computed before the route is planned: it is true when the leader already
                        // stands on the destination, which triggers the arrival handling below.
                        boolean atDest = (lcx == leader.cellCoords[0] && lcy == leader.cellCoords[1]);

                        leader.handleGridClick(1);
                        leader.computeRoute();

                        blocked = true;

                        // A new route starts only when the leader is not charging; fading is set
                        // when the target is empty or has no unit.
                        if (leader != null && !leader.charging && leader.routeStep != -1) {
                            leader.charging = true;
                            leader.routeTarget = leader.routeStep;
                            leader.applyState(14);
                            leader.next = this;
                            leader.fading = false;

                            if (!done || target == null) {
                                leader.fading = true;
                            }
                        }

                        if (atDest) {
                            // On type 12 arrival, a parked unit in state 11 with animSet 7 moves
                            // on to animSet 8 and the leader parks in state 11. The sound plays
                            // and the update ends either way.
                            if (type == 12) {
                                if (target != null && target.state == 11 && target.animSet == 7) {
                                    target.enterState(8);
                                    leader.applyState(11);
                                    blocked = false;
                                    leader.next = null;
                                }
                                GameCanvas.playTrack(28);
                                return;
                            }

                            // Other targets hand their unit to the leader only when occupied by an
                            // animSet 2 unit while nothing is held. A doubleJump unit sets the
                            // canvas mode and freezes this target through moving, instead of
                            // receiving setState(3).
                            if (done && target != null && !GameCanvas.actionDone && target.animSet == 2 && activeUnit == null) {
                                leader.target = target;

                                if (!target.doubleJump) {
                                    leader.target.setState(3);
                                } else {
                                    GameCanvas.setMode(type);
                                    moving = true;
                                }

                                blocked = false;
                                leader.next = null;
                                leader.applyState(12);
                            }
                        }
                    }

                    // A release on the target queues it, but only when nothing is held, no action
                    // is pending, its unit is not in animSet 4, and no helper was chosen this
                    // frame.
                    if (GameCanvas.abortRequested && activeUnit == null && !GameCanvas.actionDone) {
                        boolean holderBusy = false;

                        if (target != null && target.animSet == 4) {
                            holderBusy = true;
                        }

                        if (!holderBusy && ok2 == null && GameCanvas.inRect(GameCanvas.getReleaseX(), GameCanvas.getReleaseY(), activeBounds)) {
                            if (target == null) {
                                return;
                            }

                            if (target != null && (target.animSet == 2 || target.state == 11 && target.animSet == 7)) {
                                boolean partnerOk = (target.partner != null && target.partner.next != null
                                        && (target.partner.animSet == 2 || (target.partner.state == 11 && target.partner.animSet == 7)));

                                // Queueing needs lives2 at -1, so a target is never queued twice,
                                // and free space in pathTiles. The partner's target joins right
                                // after when both units are ready.
                                if ((target.partner == null || partnerOk || type == 12) && lives2 == -1 && comboCount < pathTiles.length) {
                                    lives2 = comboCount;
                                    blocked = false;
                                    pathTiles[comboCount] = actionCode;
                                    comboCount++;

                                    if (type != 12) {
                                        target.activate();
                                        if (type != 10) {
                                            GameCanvas.playTrack(27);
                                        }
                                    } else {
                                        activate();
                                        GameCanvas.playTrack(27);
                                    }
                                }

                                if (partnerOk) {
                                    Actor partnerMon = target.partner.next;
                                    if (partnerMon.lives2 == -1 && comboCount < pathTiles.length) {
                                        partnerMon.lives2 = comboCount;
                                        partnerMon.blocked = false;
                                        pathTiles[comboCount] = partnerMon.actionCode;
                                        comboCount++;

                                        if (partnerMon.type != 12) {
                                            target.partner.activate();
                                        }
                                    }
                                }
                            } else if (lives2 == -1 && comboCount == 0 && leader.routeStep == -1) {
                                blocked = false;
                                pathTiles[0] = actionCode;
                            }
                        }
                    }

                    // Drop testing runs on a release while a unit with actionCode 10000 or more is
                    // held.
                    if (activeUnit != null && activeUnit.actionCode >= 10000 && GameCanvas.abortRequested) {
                        // A local box is built from the held sprite's current frame, using the
                        // first box when the position is negative, and shifted by that frame's
                        // offsets. The field hitBox is not used here.
                        short hitBox[] = new short[4];
                        Sprite seq = activeUnit.sprite.getSequence();

                        if (seq != null) {
                            int frame = activeUnit.sprite.getPosition();

                            if (frame < 0) {
                                // copy so the sprite's own box data is left untouched
                                for (int bi = 0; bi < 4; bi++) {
                                    hitBox[bi] = seq.boxes[bi];
                                }
                            } else {
                                for (int bi = 0; bi < 4; bi++) {
                                    hitBox[bi] = seq.boxes[(frame << 2) + bi];
                                }
                            }

                            int anim = activeUnit.sprite.getTrack();
                            int step = activeUnit.sprite.getStep();

                            hitBox[0] += seq.frameOffsetX(anim, step);
                            hitBox[1] += seq.frameOffsetY(anim, step);
                        }

                        // The box grows by a fifth of its size on each side. For example, width 50
                        // gives padX 10, so the left edge moves 10 left and the width becomes 70.
                        int padX = hitBox[2] / 5;
                        int padY = hitBox[3] / 5;

                        hitBox[0] -= padX;
                        hitBox[1] -= padY;
                        hitBox[2] += padX << 1;
                        hitBox[3] += padY << 1;

                        int unitBounds[] = new int[4];

                        // offsetY shifts the horizontal edge and offsetX the vertical one,
                        // matching how the grab code spreads a pair.
                        unitBounds[0] = activeUnit.x + hitBox[0] + activeUnit.offsetY;
                        unitBounds[1] = activeUnit.y + hitBox[1] + activeUnit.offsetX;
                        unitBounds[2] = unitBounds[0] + hitBox[2];
                        unitBounds[3] = unitBounds[1] + hitBox[3];

                        if (GameCanvas.rectsOverlap(unitBounds, activeBounds)) {
                            Actor ok3 = null;

                            // An empty target that matches the held unit's needed type sets up a
                            // preview. A partnered unit also needs another empty target of the
                            // same type, with a different actionCode, from the slots[1] list;
                            // otherwise no preview happens.
                            if (!done && activeUnit.getNeededType() == type) {
                                if (activeUnit.partner != null) {
                                    for (Actor partnerMon = slots[1]; partnerMon != null; partnerMon = partnerMon.next2) {
                                        if (partnerMon.type == type && !partnerMon.done && partnerMon.actionCode != actionCode) {
                                            activeUnit.partner.frameX = partnerMon.x;
                                            activeUnit.partner.facing2 = partnerMon.y + 5;
                                            activeUnit.partner.queueAnimation(true, type);
                                            ok3 = partnerMon;
                                            activeSlots[2] = ok3.actionCode;
                                            activeSlots[3] = 1;
                                            break;
                                        }
                                    }
                                }

                                if (activeUnit.partner == null || activeUnit.partner != null && ok3 != null) {
                                    aggro = true;
                                    activeUnit.frameX = x;
                                    activeUnit.facing2 = y + 5;
                                    activeUnit.queueAnimation(true, type);
                                    activeSlots[0] = actionCode;
                                    activeSlots[1] = 1;
                                }
                            }

                            // The drop commits only after movement and, for a pair, only when a
                            // second target was found. The unit moves onto the target, 5 px lower
                            // unless type 9, leaves any previous target, and both sides are linked
                            // through next, target and done.
                            if (!done && GameCanvas.abortRequested && activeUnit.getNeededType() == type && dragMoved
                                    && (activeUnit.partner == null || activeUnit.partner != null && ok3 != null)) {
                                activeUnit.x = activeUnit.homeX = x;
                                activeUnit.y = activeUnit.hmY = (type == 9) ? y : y + 5;
                                aggro = false;
                                activeUnit.facing2 = -1;
                                activeUnit.frameX = -1;
                                activeUnit.facing3 = -1;
                                activeUnit.setMode(type);
                                activeUnit.setState(2);

                                activeUnit.updateAnimation();

                                if (activeUnit.next != null) {
                                    activeUnit.next.done = false;
                                    activeUnit.next.target = null;
                                }

                                done = true;
                                target = activeUnit;
                                activeUnit.next = this;
                                activeUnit.offsetX = 0;
                                activeUnit.offsetY = 0;
                                activeUnit.aggro = false;
                                activeUnit.inWater = false;
                                activeUnit.speed = activeUnit.baseSpeed;
                                // cooldown restarts at 45000 and actionDone marks the target that
                                // received this drop.
                                activeUnit.cooldown = 45000;
                                actionDone = 1;

                                GameCanvas.playTrack(53);

                                baseSprite.setPosition(8, 1);

                                if (ok3 != null) {
                                    activeUnit.partner.x = activeUnit.partner.homeX = ok3.x;
                                    activeUnit.partner.y = activeUnit.partner.hmY = (type == 9) ? ok3.y : ok3.y + 5;
                                    activeUnit.partner.facing2 = -1;
                                    activeUnit.partner.frameX = -1;
                                    activeUnit.partner.facing3 = -1;
                                    activeUnit.partner.setMode(type);
                                    activeUnit.partner.setState(2);

                                    activeUnit.partner.updateAnimation();

                                    if (activeUnit.partner.next != null) {
                                        activeUnit.partner.next.done = false;
                                        activeUnit.partner.next.target = null;
                                    }

                                    ok3.done = true;
                                    ok3.target = activeUnit.partner;
                                    activeUnit.partner.next = ok3;
                                    activeUnit.partner.offsetX = 0;
                                    activeUnit.partner.offsetY = 0;
                                    activeUnit.partner.speed = activeUnit.partner.baseSpeed;
                                    activeUnit.partner.cooldown = 45000;
                                    ok3.actionDone = 1;
                                    ok3.baseSprite.setPosition(8, 1);
                                }

                                // Clearing activeUnit and the preview array ends the drag.
                                activeUnit = null;
                                for (int si = 0; si < activeSlots.length; si++) {
                                    activeSlots[si] = 0;
                                }
                            }
                            // An overlap ends this target's update here, so the preview cleanup
                            // below only runs on targets the unit is not over.
                            break;
                        }

                        // A target that set the preview but no longer overlaps clears the preview
                        // marks on the unit, its partner and activeSlots.
                        if (aggro) {
                            aggro = false;

                            if (activeUnit.next != null) {
                                activeUnit.queueAnimation(false, -1);
                            }

                            activeUnit.facing3 = -1;
                            activeUnit.facing2 = -1;
                            activeUnit.frameX = -1;

                            if (activeUnit.partner != null) {
                                if (activeUnit.partner.next != null) {
                                    activeUnit.partner.queueAnimation(false, -1);
                                }

                                activeUnit.partner.facing3 = -1;
                                activeUnit.partner.facing2 = -1;
                                activeUnit.partner.frameX = -1;
                            }

                            for (int si = 0; si < activeSlots.length; si++) {
                                activeSlots[si] = 0;
                            }
                        }
                    }
                    break;
                }
                return;
            }

            // Type 22 is a helper walker sent by a target of its type. It routes there in state
            // 14, then in state 12 handles the unit on that target.
            case 22: {
                lastTileX = x / 8;
                lastTileY = y / 8;

                switch (state) {
                    case 2:
                    case 14:
                        move();
                        break;

                    case 12: {
                        // animSet 2 calls setState(3) on a unit that is not doubleJump and keeps
                        // waiting; a doubleJump unit ends the visit. animSet 3 starts track 6
                        // once, then waits for it to finish when the unit's target is type 5,
                        // otherwise for animSet to change. animSet 4 ends the visit at once.
                        if (target != null) {
                            switch (target.animSet) {
                                case 2:
                                    if (!target.doubleJump) {
                                        target.setState(3);
                                        break stateSwitch;
                                    }
                                    break;

                                case 3:
                                    if (sprite.getTrack() != 6) {
                                        int idx = -1;
                                        if (target.next.type == 5) {
                                            idx = 2;
                                        }
                                        sprite.setPosition(6, idx);
                                        break stateSwitch;
                                    }
                                    if (target.next.type == 5 && sprite.isFinished()) {
                                        break;
                                    }
                                    break stateSwitch;

                                case 4:
                                    break;

                                default:
                                    break stateSwitch;
                            }

                            // Ending a visit puts the helper in state 15 and sets animStep to -1,
                            // which makes it eligible for the next target.
                            applyState(15);
                            target = null;
                            animStep = -1;
                        }
                    }
                    break;
                }
            }
            break;

            case 21: {
                // Type 21 moves to the next track whenever one finishes: 1 to 3, 3 to 2, and 2
                // back to 0.
                int track = sprite.getTrack();

                if (sprite.isFinished()) {
                    switch (track) {
                        case 1:
                            sprite.setPosition(3, 1);
                            break;

                        case 2:
                            sprite.setPosition(0, -1);
                            break;

                        case 3:
                            sprite.setPosition(2, 1);
                            break;
                    }
                }
            }
            break;

            case 3: {
                lastTileX = x / 8;
                lastTileY = y / 8;

                // comboDone ends the level for the leader. It enters state 15, cursorStep gains
                // 10000, screen 6 shows, and bonusShown is set; clearing the flag makes this
                // happen once.
                if (GameCanvas.comboDone) {
                    applyState(15);
                    GameCanvas.cursorStep += 10000;

                    GameCanvas.setScreen(6);

                    GameCanvas.playTrack(33);

                    GameCanvas.comboDone = false;
                    GameCanvas.bonusShown = true;
                }

                switch (state) {
                    case 2: {
                        move();

                        // The camera offset is the leader's x minus 160, clamped to 0..80; for
                        // example, x=300 gives 80 and x=100 gives 0.
                        GameCanvas.offsetX2 = x - 160;

                        if (GameCanvas.offsetX2 < 0) {
                            GameCanvas.offsetX2 = 0;
                        }

                        GameCanvas.offsetX2 = (GameCanvas.offsetX2 > 80) ? 80 : GameCanvas.offsetX2;

                        // On screen 43 outside deviceTypes 0 and 1, the entry at
                        // levelData2[0][389] is written and saved only the first time.
                        if (GameCanvas.currentScreen2 == 43 && GameCanvas.deviceType != 1 && GameCanvas.deviceType != 0) {
                            if (GameCanvas.levelData2[0][389] == 0) {
                                GameCanvas.levelData2[0][389] = 1;
                                GameCanvas.saveSlot(0);
                            }
                        }
                    }
                    break;

                    case 11: {
                        int track = sprite.getTrack();

                        // Tracks 9, 14, 8 and 17 restart when they finish, so they loop while the
                        // leader is parked.
                        if (track == 9 || track == 14 || track == 8 || track == 17) {
                            if (sprite.isFinished()) {
                                sprite.setPosition(track, -1);
                            }
                        }

                        // Once no slot bit remains, the leader enters state 15 and the hero leaves
                        // the queue.
                        if (bitmask == 0) {
                            applyState(15);
                            unlinkFromQueue(hero);
                        }
                    }
                    break;

                    case 12: {
                        if (target != null) {
                            switch (target.animSet) {
                                case 3:
                                    // This is the same visit handling as the helper but with track
                                    // 26. On leaving, the unit on the target leaves the queue.
                                    if (sprite.getTrack() != 26) {
                                        int idx = -1;
                                        if (target.next.type == 5) {
                                            idx = 1;
                                        }
                                        sprite.setPosition(26, idx);
                                        break stateSwitch;
                                    }
                                    if (target.next.type == 5 && sprite.isFinished()) {
                                        break;
                                    }
                                    break stateSwitch;

                                case 4:
                                    break;

                                default:
                                    break stateSwitch;
                            }

                            applyState(15);
                            unlinkFromQueue(target.next);
                        }
                    }
                    break;

                    case 14:
                        move();
                        break;

                    case 15: {
                        // In state 15 the route is reset every frame, and the served target is
                        // unblocked so it can call the leader again.
                        resetRoute();

                        if (next != null) {
                            next.blocked = false;
                        }
                    }
                    break;

                    case 19: {
                        // After the sprite finishes, the result is judged. Below the threshold,
                        // fadeLevel2 or levelGoal times introTimer on deviceType 0, screen 8
                        // shows; otherwise screen 6 shows, apart from the two bonus checks.
                        if (sprite.isFinished()) {
                            applyState(15);

                            if (GameCanvas.comboCount < GameCanvas.fadeLevel2 && GameCanvas.deviceType != 0 || GameCanvas.comboCount < GameCanvas.levelGoal * GameCanvas.introTimer && GameCanvas.deviceType == 0) {
                                GameCanvas.setScreen(8);
                            } else if (GameCanvas.deviceType != 1 && GameCanvas.deviceType != 0) {
                                // inputX 4 needs 120% of levelGoal times menuFadeStep; for
                                // example, levelGoal 50 and menuFadeStep 2 give 120.
                                int item = GameCanvas.currentLevel2 % 5;
                                int count;

                                if (GameCanvas.inputX == 4) {
                                    if (!GameCanvas.boolSetA[4]) {
                                        count = (GameCanvas.levelGoal * GameCanvas.menuFadeStep * 120) / 100;

                                        if (GameCanvas.comboCount >= count) {
                                            // eli counts 1 plus the other entries at 342 to 346
                                            // equal to 4. Since index item is skipped, eli reaches
                                            // 5 only when the four other entries are all 4.
                                            int eli = 1;
                                            for (int li = 0; li < 5; li++) {
                                                if (li != item) {
                                                    if (GameCanvas.levelData2[GameCanvas.currentLevel][342 + li] == 4) {
                                                        eli++;
                                                    }
                                                }
                                            }

                                            if (eli < 5) {
                                                GameCanvas.setScreen(6);
                                            } else {
                                                if (!GameCanvas.isVibrating) {
                                                    GameCanvas.isVibrating = true;
                                                    GameCanvas.boolSetA[4] = true;
                                                    GameCanvas.levelData2[GameCanvas.currentLevel][386] = 1;
                                                    GameCanvas.levelData2[GameCanvas.currentLevel][376] = ++GameCanvas.volume;
                                                    GameCanvas.saveSlot(GameCanvas.currentLevel);

                                                    // The bonus records itself once, then state 21 waits
                                                    // for isVibrating to clear before showing screen 6.
                                                    leader.applyState(21);
                                                }
                                            }
                                        } else {
                                            GameCanvas.setScreen(6);
                                        }
                                    } else {
                                        GameCanvas.setScreen(6);
                                    }
                                } else {
                                    if (GameCanvas.inputX == 6) {
                                        if (!GameCanvas.boolSetA[6]) {
                                            // inputX 6 grants the bonus only while attackRequested
                                            // is still false, meaning the type 16 state 17 never
                                            // ran, and comboCount reaches frameTicks.
                                            if (!attackRequested && GameCanvas.comboCount >= GameCanvas.frameTicks) {
                                                if (!GameCanvas.isVibrating) {
                                                    GameCanvas.isVibrating = true;
                                                    GameCanvas.boolSetA[6] = true;
                                                    GameCanvas.levelData2[GameCanvas.currentLevel][388] = 1;
                                                    GameCanvas.levelData2[GameCanvas.currentLevel][376] = ++GameCanvas.volume;
                                                    GameCanvas.saveSlot(GameCanvas.currentLevel);

                                                    leader.applyState(21);
                                                }
                                            } else {
                                                GameCanvas.setScreen(6);
                                            }
                                        } else {
                                            GameCanvas.setScreen(6);
                                        }
                                    } else {
                                        GameCanvas.setScreen(6);
                                    }
                                }
                            } else {
                                GameCanvas.setScreen(6);
                            }
                        }
                    }
                    break;

                    case 20: {
                        if (sprite.isFinished()) {
                            applyState(15);
                        }
                    }
                    break;

                    case 21: {
                        // State 21 moves to screen 6 only when boolSetA[4] or boolSetA[6] is set
                        // and isVibrating has cleared.
                        if (GameCanvas.boolSetA[4] || GameCanvas.boolSetA[6]) {
                            if (!GameCanvas.isVibrating) {
                                GameCanvas.setScreen(6);
                            }
                        }
                    }
                    break;
                }
            }
            break;
        }

        // After any handler that did not return, outside deviceTypes 0 and 1, reaching actorTotal
        // during gameOver calls leader.applyState(19) on every frame while the condition holds.
        if (GameCanvas.deviceType != 1 && GameCanvas.deviceType != 0) {
            if (GameCanvas.gameOver) {
                if (GameCanvas.coinCount2 + GameCanvas.bonusCount3 >= GameCanvas.actorTotal) {
                    leader.applyState(19);
                }
            }
        }

    }
}
