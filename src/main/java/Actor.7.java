/**
 * Drives one game actor through numbered states and keeps the progress, route and animation data
 * that go with them. applyState sets the main state in state and starts route, sprite or link
 * work. setState sets the sub-state in animSet2. Its advanceCursor path picks the next five-int
 * record from the shared activeRecords table, and setMode turns that record's group into a mode.
 * queueAnimation combines state, animSet2, mode, the exhausted flag and next.kind2 into a sprite
 * animation index, which it either plays at once or keeps in pendingAnim. The static fields (the
 * slots chains, leader and slotB to slotE, bitmask, the record table and counters) are shared by
 * every actor, so a call on one actor can change what another actor sees.
 */
final class Actor {

    /**
     * Heads of four actor chains linked through nextActor; advanceCursor walks only the chain at
     * slots[1].
     */
    static Actor[] slots = new Actor[4];
    /**
     * applyState(2) and applyState(11) compare this against leader and slotB to slotE by identity
     * to pick a route or a partner.
     */
    static Actor leader;
    static Actor slotB;
    static Actor slotC;
    static Actor slotD;
    static Actor slotE;
    private int lives;
    private Actor parent;
    static Actor hero;
    static int sharedCounter;
    Actor next;
    Actor target;
    boolean done;
    boolean marked;
    private int linkedCode;
    int pendingAnim;
    private static int adjacentFoes;
    private static boolean flashing;
    private static int nextId;
    private int maxScore;
    private int activeAnim;
    private int lastX;                   // posX just before last move
    private int lastY;                   // posY just before last move
    private int ammo;
    private int flashMode;
    private int moveCooldown;
    int facing;
    private boolean frozen;
    private boolean boosted;
    private boolean paused;
    private boolean bounded;
    private boolean locked;
    private boolean stunned;
    static int difficulty;
    public static short[] offScreenFrames = {121, 122, 123, 124};
    public static short[] xPositions = {125, 126, 127, 128, 129};
    private static boolean[] switchFlags = new boolean[2];
    private int[] cellCoords;
    private int angleStep;
    int animStep;
    private int angleTarget;
    private boolean charging;
    private boolean exhausted;
    private boolean blocked;
    private int[] patternRow;
    private int patternIndex;
    /**
     * Each row is a pattern; applyState(13) picks one at random and passes its first element to
     * findNode.
     */
    static int[][] levelItems;
    static int deaths;
    Actor nextActor;                     // link in the chain starting at slots[i]
    private Actor next2;
    int typeCode;
    int kind2;
    int posX;
    int posY;
    int actionCode;
    private int homeX2;
    private int frameRate;
    private int flashTimer;
    SoundPlayer sprite;
    int anchorX;
    int anchorY;
    private static int[] counters = new int[4];
    int state;
    /**
     * -1 means no bit of bitmask is claimed yet; allocateBit moves it to a lower free bit.
     */
    private int slot = -1;
    int animSet2;
    private int kind;
    private int activetoo;
    boolean doubleJump;
    int recordFlag;
    /**
     * Field 0 is a group from 0 to 4 mapped to modes 5 to 9, field 2 is copied to recordFlag, and
     * field 3 equal to 1 makes a record eligible as a jump target.
     */
    static int[] activeRecords;          // five ints per record
    static int activeCount;
    static int initialSpeedBoost;
    private int shieldTimer;
    private int speedBoost;
    private int jumpCount;
    private boolean armed;
    private int bounce;
    private int dirState = -1;
    private int dirTicks = 0;
    private boolean charged;
    private int lastHit;
    static int levelStart;
    /**
     * Uses only the low four bits, one per claimed slot value.
     */
    static int bitmask;
    private static int[] workTable;
    private static int[] workTable2;

    // Picks the next record for this actor, taking over a linked actor's progress when it is further ahead.
    private void advanceCursor() {
        // Set to 1 when progress is copied from next2, which skips the whole selection below.
        int advanced = 0;
        int cursor = activetoo + 1;
        // On screen 44 both limits are fixed at 2; on other screens they come from homeX2 and
        // frameRate.
        int maxAct = MidletMain.currentScreen == 44 ? 2 : homeX2;
        int maxItemCnt = MidletMain.currentScreen == 44 ? 2 : frameRate;

        // When the linked actor next2 is further ahead, this actor jumps to next2's own record,
        // not one past it, and takes over its counters.
        if (next2 != null && next2.activetoo > activetoo) {
            cursor = next2.activetoo;
            jumpCount = next2.jumpCount;
            shieldTimer = next2.shieldTimer;
            speedBoost = next2.speedBoost;
            advanced = 1;
        }

        if (advanced == 0) {
            if (activetoo < 0) {
                cursor = 0;
            }

            // A negative shieldTimer restarts the pair, reloading speedBoost from
            // initialSpeedBoost.
            if (shieldTimer < 0) {
                shieldTimer = 0;
                speedBoost = initialSpeedBoost;
            }

            // Arms when the remaining boost equals the records still allowed. For example,
            // maxItemCnt 3, flashTimer 1 and speedBoost 2 arm it. Nothing shown here clears armed
            // again.
            if (speedBoost == maxItemCnt - flashTimer && speedBoost > 0) {
                armed = true;
            }

            int[] candidates = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
            int candidateCount = 0;
            int match = -1;

            // Only later records qualify: field 3 must be 1, and unlockLevel must reach the
            // threshold stored at the record's index times 5 plus 4.
            for (int index = activetoo + 1; index < activeCount; ++index) {
                if (activeRecords[index * 5 + 3] == 1 && MidletMain.unlockLevel >= activeRecords[index * 5 + 4]) {
                    candidates[candidateCount++] = index;
                }
            }

            // match ends as the last candidate whose group equals the first candidate's group. For
            // example, candidates 3, 5 and 6 with groups 2, 2 and 1 give match 5. With no
            // candidates it stays -1.
            for (int index = 0; index < candidateCount; ++index)
                if (activeRecords[candidates[0] * 5] == activeRecords[candidates[index] * 5])
                    match = candidates[index];

            jumpCount = match;

            // Control mode 2 with option 2 or 9 forces the cursor to record 0 or 1 and bypasses
            // the search.
            if (MidletMain.controlMode == 2 && (MidletMain.selectedOption == 2 || MidletMain.selectedOption == 9)) {
                if (MidletMain.selectedOption == 2) {
                    cursor = 0;
                } else if (MidletMain.selectedOption == 9) {
                    cursor = 1;
                }
            } else {
                if (!armed) {
                    // limit is an exclusive bound; a known jump target stops the search just after
                    // it.
                    int limit = activeCount;
                    if (jumpCount != -1) {
                        limit = jumpCount + 1;
                    }

                    // bounce counts the passes the search below needs.
                    bounce = 0;

                    int firstFit = -1;
                    int candidate = cursor;
                    boolean found = false;

                    // Random picks until one fits, then a sequential scan from the start position.
                    for (boolean randomPick = true; ; ) {
                        // In the random phase each pass draws from candidate up to limit. After
                        // the first fit, picked walks upward from candidate, and running past
                        // limit falls back to firstFit.
                        ++bounce;
                        int picked = randomPick ? MidletMain.randomRange(candidate, limit) : candidate;

                        if (!randomPick) {
                            if (candidate++ >= limit) {
                                cursor = firstFit;
                                break;
                            }
                        }

                        // A record fits when at least maxAct minus flashTimer records remain from
                        // it. For example, activeCount 10, maxAct 3 and flashTimer 1 accept
                        // indices up to 8.
                        if (activeCount - picked >= maxAct - flashTimer) {
                            if (randomPick) {
                                firstFit = picked;
                                randomPick = false;
                            }

                            // Same group-to-kind mapping that setMode uses below.
                            int wantedKind = -1;
                            switch (activeRecords[picked * 5]) {
                                case 0:
                                    wantedKind = 5;
                                    break;
                                case 1:
                                    wantedKind = 6;
                                    break;
                                case 2:
                                    wantedKind = 7;
                                    break;
                                case 3:
                                    wantedKind = 8;
                                    break;
                                case 4:
                                    wantedKind = 9;
                                    break;
                                default:
                                    break;
                            }

                            // A pick is accepted only if some actor in the slots[1] chain that is
                            // not done has the matching kind2.
                            for (Actor actor = slots[1]; actor != null; actor = actor.nextActor) {
                                if (actor.kind2 == wantedKind && !actor.done) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                cursor = picked;
                                break;
                            }
                        }
                    }
                } else {
                    // When armed, the actor goes straight to the jump target; with no target (-1)
                    // it returns and leaves every field unchanged.
                    cursor = jumpCount;

                    if (jumpCount == -1) {
                        return;
                    }
                }
            }
        }

        // Past the last record the run ends with applyState(11), but only once flashTimer has
        // reached maxAct.
        if (cursor >= activeCount) {
            if (flashTimer >= maxAct) {
                applyState(11);
            }

            return;
        }

        int sameGroup = 0;

        // sameGroup is 1 when a double-jump record follows a record of the same group; that case
        // is finished at the end of this method.
        doubleJump = activeRecords[cursor * 5 + 2] == 1 || activeRecords[cursor * 5] == 1 || activeRecords[cursor * 5] == 4;
        if (doubleJump && activetoo >= 0)
            if (activeRecords[cursor * 5] == activeRecords[activetoo * 5])
                sameGroup = 1;

        activetoo = cursor;

        // Reaching the jump target by the actor's own selection, not by copying from next2, moves
        // one unit from speedBoost to shieldTimer.
        if (activetoo == jumpCount && advanced == 0) {
            shieldTimer++;
            speedBoost--;
        }

        recordFlag = activeRecords[activetoo * 5 + 2];

        switch (activeRecords[cursor * 5]) {
            case 0:
                setMode(5);
                break;
            case 1:
                setMode(6);
                break;
            case 2:
                setMode(7);
                break;
            case 3:
                setMode(8);
                break;
            case 4:
                setMode(9);
                break;
            default:
                break;
        }

        // Two records of the same group in a row skip straight to sub-state 2 and unlink next from
        // the queue.
        if (sameGroup != 0) {
            setState(2);
            updateAnimation();
            unlinkFromQueue(next);
        }
    }

    /**
     * Sub-state 1 selects a record; sub-states 2 and 3 play a sound and refresh the animation;
     * sub-state 4 finishes a record. advanceCursor can call setState(2), so these calls nest.
     */
    final void setState(int newState) {
        animSet2 = newState;
        switch (newState) {
            case 1:
                advanceCursor();
                return;
            case 2:
            case 3:
                // next must be non-null here; its kind2 of 6 suppresses track 54.
                if (next.kind2 != 6) {
                    MidletMain.playTrack(54);
                }

                this.queueAnimation(false, -1);
                break;
            case 4:
                // Only facing 0 and facing 2 move; facing 0 gives +1 and facing 2 gives -1, and
                // any other facing leaves ammo and flashMode unchanged.
                if (this.facing == 0) {
                    applyMove(1, 0);
                } else if (this.facing == 2) {
                    applyMove(-1, 0);
                }

                this.moveCooldown = 45000;
                ++this.flashTimer;
                // flashTimer counts finished records. Reaching the limit (2 on screen 44,
                // frameRate elsewhere) ends the run through state 11; otherwise the next record is
                // picked.
                if (this.flashTimer >= (MidletMain.currentScreen == 44 ? 2 : frameRate)) {
                    this.applyState(11);
                } else {
                    this.advanceCursor();
                }

                this.queueAnimation(false, -1);
                return;
            default:
                break;
        }
    }


    /**
     * The sign of direction sets flashMode and changes ammo: positive adds one up to 5, and
     * negative subtracts one down to 1 when bounded or 0 otherwise. For example, bounded ammo 1
     * with direction -1 stays at 1. Zero also resets dirState to -1.
     */
    private void applyMove(int direction, int anim) {
        this.dirState = 0;
        this.dirTicks = 0;
        if (direction < 0) {
            this.flashMode = -1;
            --this.ammo;

            if (this.bounded) {
                if (this.ammo <= 0) {
                    this.ammo = 1;
                }
            } else if (this.ammo < 0) {
                this.ammo = 0;
            }
        } else if (direction > 0) {
            this.flashMode = 1;
            this.ammo = Math.min(5, this.ammo + 1);
        } else {
            this.flashMode = 0;
            this.dirState = -1;
        }

        this.activeAnim = anim;
        // Keeps the position from before this move.
        this.lastX = this.posX;
        this.lastY = this.posY;
    }

    // Claims the lowest free bit of bitmask for this actor, undoing the claim if it would jump ahead of others.
    private void allocateBit() {
        // highestBit ends as the index of the highest set bit. For example, bitmask 0b0101 gives
        // 2, and an empty mask gives -1.
        int previousSlot = this.slot;
        int remaining = bitmask;
        int highestBit = -1;

        while (remaining > 0) {
            remaining >>= 1;
            ++highestBit;
        }

        int previousMask = bitmask;
        int bit = 0;

        // Takes the first clear bit that is either a first claim or lower than the current slot,
        // and frees the old bit. Slot 0 never moves.
        while (bit < 4) {
            if ((bitmask >> bit & 1) == 0 && (this.slot == -1 || this.slot > 0 && bit < this.slot)) {
                bitmask |= 1 << bit;
                bitmask &= ~(1 << this.slot);
                this.slot = bit;
                break;
            }

            ++bit;
        }

        boolean restore = false;

        // The move is undone if any bit set before the call lies between the new and old slot. For
        // example, mask 0b1010 with slot 3 moving to bit 0 finds bit 1 set and restores the claim.
        // On a first claim, a new bit below highestBit is undone the same way.
        if (previousSlot != -1) {
            bit = this.slot + 1;

            while (true) {
                if (bit >= previousSlot) {
                    break;
                }

                if ((previousMask & 1 << bit) != 0) {
                    restore = true;
                    break;
                }

                ++bit;
            }
        } else if (this.slot >= 0 && this.slot < highestBit) {
            restore = true;
        }

        if (restore) {
            this.slot = previousSlot;
            bitmask = previousMask;
        }
    }

    /**
     * Records the new sub-state in animSet2. Case 8 is accepted only for slot 0; any other slot
     * reverts to the previous value.
     */
    private void enterState(int newState) {
        int previous = this.animSet2;
        this.animSet2 = newState;

        switch (newState) {
            case 5:
                return;
            case 6:
                return;
            case 7: {
                int anim = this.exhausted ? 5 : 14;
                this.sprite.setPosition(anim, -1);
                return;
            }
            case 8:
                if (this.slot == 0) {
                    flashing = true;
                    nextId = 0;
                    MidletMain.animating = true;
                    MidletMain.animOffset = 0;
                    // Integer arithmetic: menuFadeStep 200 and ammo 3 give 200 + 2000 / 100 = 220.
                    this.maxScore = MidletMain.menuFadeStep + MidletMain.menuFadeStep * 5 * (this.ammo - 1) / 100;
                    this.applyMove(1, 1);
                    this.dirState = 1;
                    this.sprite.setPosition(22, 1);
                    return;
                }

                this.animSet2 = previous;
                return;
            case 9:
                // Case 9 restarts the route through state 13 and clears hero's target.
                this.applyState(13);
                Actor.hero.target = null;
                if (this.ammo >= 5) {
                    int code = this.typeCode;
                    int track = -1;

                    // typeTrackMap is read as (code, value) pairs; the last pair whose code equals
                    // typeCode minus 201 wins, and its value 0 selects track 45 while any other
                    // value selects 47.
                    for (int pair = 0; pair < MidletMain.typeTrackMap.length / 2; ++pair) {
                        if (code - 201 == MidletMain.typeTrackMap[pair << 1]) {
                            track = MidletMain.typeTrackMap[(pair << 1) + 1];
                        }
                    }

                    if (track != -1) {
                        MidletMain.playTrack(track == 0 ? 45 : 47);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setMode(int mode) {
        this.kind = mode;
        this.updateAnimation();
    }

    // Picks the animation for the current state; when deferred it is stored in pendingAnim instead of played.
    final void queueAnimation(boolean deferred, int modeOverride) {
        // pendingAnim is cleared first, so a call that plays immediately also drops any earlier
        // deferred choice.
        this.pendingAnim = -1;
        int anim;
        // Main state 11 overrides every sub-state and mode.
        if (this.state == 11) {
            anim = this.exhausted ? 5 : 14;

            if (!deferred) {
                this.sprite.setPosition(anim, -1);
                return;
            }

            this.pendingAnim = anim;
            return;
        }

        // Sub-state 1 offsets by animStep only when playing at once; a deferred call falls through
        // to the mode-based choice.
        if (this.animSet2 == 1 && !deferred) {
            this.sprite.setPosition((this.exhausted ? 6 : 15) + this.animStep, -1);
            return;
        }

        anim = this.exhausted ? 5 : 14;

        // Sub-state 3 follows next's kind2; other sub-states use this actor's mode, or next's
        // kind2 in sub-state 4. A modeOverride other than -1 wins over both.
        if (this.animSet2 == 3) {
            switch (next.kind2) {
                case 5:
                    anim = 27;
                    break;
                case 6:
                    anim = this.exhausted ? 28 : 29;
                    break;
                case 7:
                    anim = this.exhausted ? 5 : 14;
                    break;
                case 8:
                    anim = 12;
                    break;
                case 9:
                    anim = 12;
                    break;
                default:
                    break;
            }
        } else {
            int mode = this.kind;

            if (this.animSet2 == 4) {
                mode = next.kind2;
            }

            if (modeOverride != -1) {
                mode = modeOverride;
            }

            switch (mode) {
                case 5:
                    anim = this.exhausted ? 6 : 15;
                    break;
                case 6:
                    anim = this.exhausted ? 28 : 29;
                    break;
                case 7:
                    anim = this.exhausted ? 5 : 14;
                    break;
                case 8:
                    anim = this.exhausted ? 5 : 14;
                    break;
                case 9:
                    anim = this.exhausted ? 5 : 14;
                    break;
                default:
                    break;
            }
        }

        if (!deferred) {
            this.sprite.setPosition(anim, -1);
            return;
        }

        this.pendingAnim = anim;
    }

    private int getMode() {
        return this.kind;
    }

    /**
     * States 1, 2 and 13 choose a route and then always run advancePath, updateSpeed and
     * updateSprite in that order.
     */
    final void applyState(int newState) {
        this.state = newState;
        switch (newState) {
            case 1:
            case 2:
            case 13:
                switch (newState) {
                    case 1:
                        this.setRoute(2);
                        break;
                    case 2:
                        if (this == leader) {
                            this.setRoute(3);
                            break;
                        }

                        if (this == slotB) {
                            this.setRoute(4);
                            break;
                        }

                        if (this == slotC) {
                            this.setRoute(5);
                            break;
                        }

                        if (this == slotD) {
                            this.setRoute(6);
                            break;
                        }

                        if (this == slotE) {
                            this.setRoute(7);
                            int lastPeak = -1;

                            for (int index = 0; index < 6 && (short) this.patternRow[index] > 0; ++index) {
                                lastPeak = this.patternRow[index];
                            }

                            break;
                        }

                        // An actor that is none of the named static actors gets route 0 and four
                        // lives.
                        this.setRoute(0);
                        this.lives = 4;
                        break;
                    case 13: {
                        // Restart: pick a new pattern and route from the current cell to its first node
                        if (MidletMain.inputX == 1 && typeCode - 201 == 11) {
                            adjacentFoes--;
                        }

                        // Restart picks a random pattern row from levelItems and starts at its
                        // first node.
                        this.lastHit = MidletMain.randomRange(0, deaths);
                        this.patternRow = levelItems[lastHit];
                        this.patternIndex = 0;
                        this.charged = true;

                        int firstNode = patternRow[0];

                        int[] result = findNode(firstNode);

                        this.resetRoute();
                        // Start cell is the pixel position divided by 8; for example, posX 203
                        // gives column 25.
                        this.cellCoords[0] = this.posX / 8;
                        this.cellCoords[1] = this.posY / 8;
                        this.handleGridClick(0);

                        int column = result[0];
                        int row = result[1];

                        // The target node is converted to 8-pixel cells and clamped to column 49
                        // and row 29.
                        column /= 8;
                        row /= 8;
                        column = Math.min(column, 49);
                        row = Math.min(row, 29);
                        this.cellCoords[0] = column;
                        this.cellCoords[1] = row;
                        if (this.cellCoords[1] << 3 >= 240) {
                            this.cellCoords[1] = 29;
                        }

                        if (this.cellCoords[0] << 3 >= 400) {
                            this.cellCoords[0] = 49;
                        }

                        this.handleGridClick(1);
                        this.computeRoute();
                        this.blocked = true;
                        // When the computed route has an angleStep and the actor is not already
                        // charging, it switches to state 14. In that case advancePath, updateSpeed
                        // and updateSprite run once inside state 14 and once more below.
                        if (!this.charging && this.angleStep != -1) {
                            this.charging = true;
                            this.angleTarget = this.angleStep;
                            this.applyState(14);
                        }
                        break;
                    }
                    default:
                        break;
                }

                this.advancePath();
                this.updateSpeed();
                this.updateSprite();
                return;
            case 3:
            case 4:
            case 5:
                // States 3 to 5 anchor the actor at its current position and then select the next
                // record through sub-state 1.
                this.anchorX = this.posX;
                this.anchorY = this.posY;
                this.sprite.setPosition((this.exhausted ? 6 : 15) + this.animStep, -1);
                this.setState(1);
                return;
            case 11:
                // For kind2 2, the first of slotB to slotE whose linkedCode equals next's
                // actionCode is reset to state 15 and unlinked. Without such a partner, leader
                // goes to state 15 and next leaves the queue.
                if (this.kind2 == 2) {
                    this.updateAnimation();
                    this.enterState(5);
                    Actor partner = null;

                    if (slotB != null && slotB.linkedCode == next.actionCode) {
                        partner = slotB;
                    } else if (slotC != null && slotC.linkedCode == next.actionCode) {
                        partner = slotC;
                    } else if (slotD != null && slotD.linkedCode == next.actionCode) {
                        partner = slotD;
                    } else if (slotE != null && slotE.linkedCode == next.actionCode) {
                        partner = slotE;
                    }

                    if (partner != null) {
                        partner.applyState(15);
                        partner.target = null;
                        partner.linkedCode = -1;
                        return;
                    }

                    leader.applyState(15);
                    unlinkFromQueue(next);
                    return;
                }

                if (this.kind2 == 3) {
                    int anim = -1;

                    // levelStart 0 to 3 selects the finishing animation; other values pass -1.
                    switch (levelStart) {
                        case 0:
                            anim = 9;
                            break;
                        case 1:
                            anim = 14;
                            break;
                        case 2:
                        case 3:
                            anim = 8;
                            break;
                        default:
                            break;
                    }

                    this.sprite.setPosition(anim, 1);
                }
                break;
            case 12:
                if (this.kind2 == 3) {
                    this.sprite.setPosition(25, -1);
                    return;
                }
                break;
            case 14:
                this.advancePath();
                this.updateSpeed();
                this.updateSprite();
                return;
            case 15:
                if (this.kind2 == 2) {
                    this.sprite.setPosition(this.exhausted ? 5 : 14, -1);
                    return;
                }

                if (this.kind2 == 3) {
                    this.sprite.setPosition(0, -1);
                    return;
                }

                if (this.kind2 == 22) {
                    this.sprite.setPosition(1, -1);
                    return;
                }
                break;
            case 17:
                // The effect is chosen from EffectTable by the difficulty index.
                MidletMain.playEffect(EffectTable.effects[difficulty]);
                return;
            case 19:
                this.sprite.setPosition(1, 1);
                return;
            case 20:
                this.sprite.setPosition(2, 1);
                return;
            default:
                break;
        }
    }
}
