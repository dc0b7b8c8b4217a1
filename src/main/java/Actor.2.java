/**
 * Actor keeps game units in four sorted linked lists, chooses their animation tracks, draws them
 * with an ammo pip gauge, and hit-tests their on-screen buttons. Actors join a list through
 * addToList and leave through removeFromList, which keep the next2/owner links and lastFrame in
 * step; updateAll2 and clearAll walk the same lists. updateAnimation must run before render,
 * because it sets the active2 flag that render checks before drawing anything. updateButtons reads
 * shared static gates (keyHeld, fastMode, achieved, itemActive) and queues a unit through
 * setPending once lookupValue(this) is met. fillSlots writes the static costTable or levelIndexes
 * arrays, and getSlot later reads levelIndexes according to moveDir.
 */
final class Actor {
    /**
     * Heads of the four lists, one per slot; each list is linked forward through next2 and
     * backward through owner, and is ordered by the key cached in lastState.
     */
    static Actor[] slots = new Actor[4];
    private boolean active2;
    private boolean alerted = false;
    private int elapsed = 0;
    static Actor currentActor;
    static Actor previousActor;
    static Actor pendingActor;
    private Actor linkedActor;
    static Actor activeUnit;
    static Actor[] actorPool;
    static boolean actorsEnabled;
    static int[] valueBuffer = new int[40];
    static int actorCount;
    Actor next;
    Actor target;
    boolean moving;
    boolean fired;
    int frameX;
    int facing2;
    int facing3;
    /**
     * Index 0 is set while a press or drag is on the button point; index 1 is set once the pointer
     * is inside the release zone, and is consumed when the action fires.
     */
    private boolean[] buttonPressed = new boolean[2];
    public static int[] columnOffsets;
    private int ammo;
    private boolean charging2;
    private boolean dirty;
    private int cooldown2;
    private boolean falling;
    private boolean frozen;
    private int lastTick;
    private int chargeTime;
    private boolean bounded;
    private boolean fireHeld;
    private boolean active;
    static boolean[] slotFlags = new boolean[5];
    static int difficulty2;
    public static short[] frameIds = {121, 122, 123, 124};
    public static boolean[] achieved = new boolean[5];
    public static boolean[] itemActive = new boolean[4];
    public static boolean[] fastMode = new boolean[1];
    public static boolean[] keyHeld = new boolean[2];
    int frameIndex;
    boolean atLimit;
    private int cooldown3;
    int stepCount;
    private static boolean[] pathBlocked = new boolean[2];
    private short[] hitBox;
    private int baseIndex;
    private boolean exhausted;
    boolean blocked2;
    static int[] costs;
    static int[] prices;
    Actor next2;
    private Actor owner;
    private Actor partner;
    int kind2;
    /**
     * Slot index of the list this actor is linked into, or -1 while it is in no list;
     * removeFromList uses it to find the list head.
     */
    private int lastFrame = -1;
    int type;
    int posX;
    int posY;
    int animFrame2;
    int baseSpeed2;
    int variant;
    /**
     * packedPosition() value cached when the actor was inserted, so the sort key stays the same
     * while the actor is linked.
     */
    private int lastState;
    int actionCode;
    SoundPlayer sprite;
    private SoundPlayer anim;
    private SoundPlayer gunSprite;
    private SoundPlayer baseSprite;
    boolean aggro;
    int offsetX;
    int offsetY;
    int state;
    int animSet;
    private int kind;
    private int cursor;
    boolean doubleJump;
    int pointsValue;
    private static int moveDir;
    private static int[] costTable;
    private static int[] levelIndexes;

    /**
     * Skips the whole pass on screens 41 and 42 or when gameState is zero or negative, so nothing
     * is drawn over those screens.
     */
    static void updateAll2() {
        if (GameCanvas.currentScreen2 == 41 || GameCanvas.currentScreen2 == 42 || GameCanvas.gameState <= 0) {
            return;
        }
        // Background sprite chosen by inputX, drawn first at the origin so the actors below are
        // painted over it.
        if (GameCanvas.sprites[12 + GameCanvas.inputX] != null) {
            GameCanvas.sprites[12 + GameCanvas.inputX].drawFrame(GameCanvas.activeGraphics, 0, 0, 0, 0);
        }
        // Slots are drawn in index order and each list front to back, so later slots and later
        // list entries appear on top.
        for (int slot = 0; slot < 4; slot++) {
            for (Actor actor = slots[slot]; actor != null; actor = actor.next2) {
                switch (actor.type) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // For types 4 to 11 the draw test below sees baseSpeed2, so those actors
                        // are drawn only when baseSpeed2 is -1.
                        actor.animFrame2 = actor.baseSpeed2;
                        break;
                    default:
                        break;
                }
                // An actor is drawn only when animFrame2 is -1 and frameIndex is non-negative.
                if (actor.animFrame2 == -1 && actor.frameIndex >= 0) {
                    actor.draw();
                }
            }
        }
    }

    /**
     * Empties every slot by unlinking heads one at a time.
     */
    static void clearAll() {
        for (int slot = 0; slot < 4; slot++) {
            int s = slot;
            // Each removeFromList on the head moves slots[s] to the following node, so this loop
            // ends once that list is empty.
            while (slots[s] != null) {
                slots[s].removeFromList();
            }
        }
    }

    // Inserts the actor into the slot's list, kept sorted by packedPosition().
    private static void addToList(Actor actor, int slot) {
        // The slot and key are stored first, because removeFromList needs lastFrame and the search
        // below compares against lastState.
        actor.lastFrame = slot;
        actor.lastState = actor.packedPosition();
        Actor prev = null;
        Actor next;
        // Stops at the first node whose key is not smaller, so a new actor goes in front of
        // existing actors with an equal key; with keys 3, 5, 5, 8, a new key 5 is placed between 3
        // and the first 5.
        for (next = slots[slot]; next != null && actor.lastState > next.lastState; next = next.next2) {
            prev = next;
        }
        // Both links of the new node are set before its neighbours are pointed at it, keeping the
        // list consistent in both directions.
        actor.owner = prev;
        actor.next2 = next;
        // With no predecessor the actor becomes the new head of the slot.
        if (prev == null) {
            slots[slot] = actor;
        } else {
            prev.next2 = actor;
        }
        if (next != null) {
            next.owner = actor;
        }
    }

    /**
     * Meant for a linked actor: if lastFrame is -1 and owner is null, the head update reads
     * slots[-1] and throws ArrayIndexOutOfBoundsException.
     */
    final void removeFromList() {
        // A node with an owner is in the middle or at the tail, so its predecessor skips over it;
        // a node without one is the head.
        if (owner != null) {
            owner.next2 = next2;
        } else {
            slots[lastFrame] = next2;
        }
        if (next2 != null) {
            next2.owner = owner;
        }
        // Resetting the links and lastFrame marks the actor as unlinked, so it can be passed to
        // addToList again.
        lastFrame = -1;
        next2 = null;
        owner = null;
    }

    /**
     * Maps a sprite kind id plus its data record to a sprite index, or returns -1 for ids with no
     * table (10, 11, 23 and anything else unlisted).
     */
    public static int getSpriteIndex(int id, int[] data) {
        int index = -1;
        switch (id) {
            case 1:
                index = SpriteIndexTable.kind1Sprites[data[6]];
                break;
            case 2:
                // Kind 2 entries are numbered from 201, so data[3] = 203 reads entry 2; values
                // below 201 give a negative index and throw.
                index = SpriteIndexTable.kind2Sprites[data[3] - 201];
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // For these ids the shared table is indexed by the id itself rather than by a
                // field of data.
                index = SpriteIndexTable.commonSprites[id];
                break;
            case 21:
                index = SpriteIndexTable.kind21Sprites[data[6]];
                break;
            case 22:
                index = SpriteIndexTable.kind22Sprites[data[6]];
                break;
            case 24:
                index = SpriteIndexTable.kind24Sprites[data[6]];
                break;
            default:
                break;
        }
        return index;
    }

    /**
     * Picks the body track (animA) and weapon track (animB) and sets active2, which render checks
     * before it draws anything.
     */
    private void updateAnimation() {
        int animA = -1;
        int animB = -1;
        active2 = true;
        Actor self = this;
        // Only kinds 5 to 9 have tracks; for example kind 7 with animSet 2 and doubleJump false
        // gives body 15 and weapon 1. Any other kind clears active2 and leaves both tracks at -1.
        switch (kind) {
            case 5:
                animA = animSet == 2 ? 9 : 0;
                animB = 0;
                break;
            case 6:
                if (animSet == 2) {
                    if (pointsValue == 0) {
                        animA = 10;
                    } else {
                        animA = 17;
                    }
                } else {
                    animA = 1;
                }
                animB = 2;
                break;
            case 7:
                if (animSet == 2) {
                    if (doubleJump) {
                        animA = 11;
                    } else {
                        animA = 15;
                    }
                } else {
                    animA = 2;
                }
                animB = 1;
                break;
            case 8:
                if (animSet == 2) {
                    if (doubleJump) {
                        animA = 12;
                    } else {
                        animA = 16;
                    }
                } else {
                    animA = 3;
                }
                animB = 3;
                break;
            case 9:
                animA = animSet == 2 ? 13 : 4;
                animB = 4;
                break;
            default:
                active2 = false;
                break;
        }
        // State overrides come after the kind choice and replace the body track; state 11 wins
        // over the exhausted check.
        if (state == 11) {
            animA = 14;
        } else if ((state == 13 || state == 14) && exhausted) {
            animA = 5;
        }
        // When linked to a partner, the actor with the higher cursor shows track 7; on equal
        // cursors, outside state 11, the partner is switched to this actor's body track.
        if (partner != null && cursor >= 0 && !exhausted) {
            if (cursor > partner.cursor) {
                animA = 7;
            } else if (cursor == partner.cursor && state != 11) {
                partner.anim.setPosition(animA, -1);
            }
        }
        // baseSprite always gets track 9; anim, gunSprite and baseSprite must all be set before
        // this runs.
        anim.setPosition(animA, -1);
        gunSprite.setPosition(animB, -1);
        baseSprite.setPosition(9, -1);
    }

    /**
     * Draws the actor only after updateAnimation has set active2, and only for type 2 actors with
     * an anim player.
     */
    private void render() {
        if (active2 && type == 2 && anim != null) {
            // States 1 and 2, and state 13 while not exhausted, draw nothing at all.
            if (state == 1 || state == 2 || (state == 13 && !exhausted)) {
                return;
            }
            // The active unit and its partner are moved to their draw positions before drawing:
            // position plus offset, or frameX/facing2 when both are set.
            if (activeUnit != null && activeUnit == this && type == 2 && aggro) {
                if (partner != null) {
                    if (partner.facing3 != -1 && partner.sprite.getTrack() != partner.facing3) {
                        partner.sprite.setPosition(partner.facing3, -1);
                    }
                    int ux = partner.posX;
                    int vy = partner.posY;
                    int dx = ux + partner.offsetX;
                    int dy = vy + partner.offsetY;
                    // The override needs both values to differ from -1; one value alone is ignored
                    // here.
                    if (partner.frameX != -1 && partner.facing2 != -1) {
                        dx = partner.frameX;
                        dy = partner.facing2;
                    }
                    partner.moveTo(dx, dy);
                }
                if (facing3 != -1 && sprite.getTrack() != facing3) {
                    sprite.setPosition(facing3, -1);
                }
                int ux = posX;
                int vy = posY;
                int dx = ux + offsetX;
                int dy = vy + offsetY;
                if (frameX != -1 && facing2 != -1) {
                    dx = frameX;
                    dy = facing2;
                }
                moveTo(dx, dy);
            }
            // The ammo gauge is drawn only for units other than the active unit and its partner,
            // and not in state 13.
            if (type == 2 && (activeUnit == null || (activeUnit != null && activeUnit != this && activeUnit.partner != this)) && state != 13) {
                Actor self = this;
                // Also skipped on screen 43 in game state 8, once actionDone is set, or when the
                // gauge anchor lies outside the 320 by 240 view.
                if ((GameCanvas.currentScreen2 != 43 || GameCanvas.gameState != 8) && !GameCanvas.actionDone &&
                        GameCanvas.isOnScreen(self.posX + 10 - GameCanvas.offsetX2, self.posY - GameCanvas.pendingAction, 0, 0, 320, 240)) {
                    // Defaults give the plain pip: frame 25 for full pips, anim kind 3 and static
                    // frame 6 for the current pip; bounded, fireHeld and active switch to other
                    // sets.
                    int baseFrame = 25;
                    int animKind = 3;
                    int param = 6;
                    if (self.bounded) {
                        baseFrame = 16;
                        if (self.ammo <= 1) {
                            animKind = 2;
                            param = 16;
                        } else if (self.fireHeld) {
                            animKind = 1;
                            param = 10;
                        } else if (self.active) {
                            animKind = 1;
                            param = 10;
                        }
                    } else if (self.fireHeld) {
                        baseFrame = 8;
                        animKind = 1;
                        param = 10;
                    } else if (self.active) {
                        animKind = 1;
                        param = 10;
                    }
                    // A difficulty2 other than -1 overrides the choices above for every gauge
                    // drawn in this frame.
                    if (difficulty2 != -1) {
                        switch (difficulty2) {
                            case 0:
                                baseFrame = 24;
                                animKind = 4;
                                param = 24;
                                break;
                            case 2:
                                baseFrame = 8;
                                animKind = 1;
                                param = 10;
                                break;
                            case 4:
                                // Difficulty2 value 4 sets bounded on the actor itself, so later
                                // frames take the bounded path even after difficulty2 changes.
                                self.bounded = true;
                                baseFrame = 16;
                                if (self.ammo <= 1) {
                                    animKind = 2;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Gauge anchor in screen space, the same point passed to the visibility test
                    // above.
                    int x = self.posX + 10 - GameCanvas.offsetX2;
                    int y = self.posY - GameCanvas.pendingAction;
                    // Five pips drawn right to left; the one at 5 - ammo is animated.
                    for (int slot = 0; slot < 5; slot++) {
                        int frame = baseFrame;
                        // Slots below 5 - ammo are spent and use frame 23; with ammo 3, slots 0
                        // and 1 are spent, slot 2 is animated and slots 3 and 4 are full. With
                        // ammo 0 no slot is animated, and above 5 every slot is full.
                        if (slot < 5 - self.ammo) {
                            frame = 23;
                        }
                        if (slot == 5 - self.ammo) {
                            self.frozen = false;
                            int timeBase = GameCanvas.difficulty;
                            // With cooldown2 at or below 11250 the pip loops on a doubled
                            // GameCanvas.difficulty clock, except for a bounded actor down to one
                            // ammo.
                            if (self.cooldown2 <= 11250 && (!self.bounded || self.bounded && self.ammo > 1)) {
                                timeBase = GameCanvas.difficulty << 1;
                                self.frozen = true;
                            }
                            // chargeTime grows by fadeStep on every frame the gauge is drawn, and
                            // drives the charge and fall animations.
                            self.chargeTime += GameCanvas.fadeStep;
                            // A pending charge plays anim 0 over 1000; once drawAnimation returns
                            // true the flags clear, applyMove(-1, 0) runs and both timers restart.
                            if (self.charging2 && self.dirty) {
                                if (self.ammo > 1) {
                                    if (drawAnimation(GameCanvas.sprites[34], 0, x, y, 0, self.chargeTime, 1000)) {
                                        self.charging2 = false;
                                        self.dirty = false;
                                        self.applyMove(-1, 0);
                                        self.lastTick = GameCanvas.difficulty;
                                        self.chargeTime = 0;
                                    }
                                } else if (self.bounded) {
                                    self.charging2 = false;
                                    self.dirty = false;
                                    self.lastTick = GameCanvas.difficulty;
                                    self.chargeTime = 0;
                                } else {
                                    if (drawAnimation(GameCanvas.sprites[34], 0, x, y, 0, self.chargeTime, 1000)) {
                                        self.charging2 = false;
                                        self.dirty = false;
                                        self.applyMove(-1, 0);
                                        self.lastTick = GameCanvas.difficulty;
                                        self.chargeTime = 0;
                                    }
                                }
                            } else {
                                // Every 5000 units of GameCanvas.difficulty since lastTick a fall
                                // animation starts; falling blocks a restart until drawAnimation
                                // returns true.
                                if (GameCanvas.difficulty - self.lastTick >= 5000 && !self.falling) {
                                    self.falling = true;
                                    self.lastTick = GameCanvas.difficulty;
                                    timeBase = 0;
                                    self.chargeTime = 0;
                                }
                                // The frozen loop uses timeBase modulo 1000 as its clock, the fall
                                // uses chargeTime; otherwise the static frame param is drawn.
                                if (self.falling || self.frozen) {
                                    if (drawAnimation(GameCanvas.sprites[34], animKind, x, y, 0, self.frozen ? timeBase % 1000 : self.chargeTime, 1500)) {
                                        self.falling = false;
                                    }
                                } else {
                                    GameCanvas.sprites[34].drawFrame(GameCanvas.screenGraphics, param, x, y, 0);
                                }
                            }
                        } else {
                            // A bounded gauge always shows frame 16 in its last slot, whatever the
                            // ammo.
                            if (self.bounded && slot == 4) {
                                frame = 16;
                            } else if (slot > 5 - self.ammo) {
                                frame = 25;
                                if (self.fireHeld) {
                                    frame = 8;
                                }
                                if (difficulty2 != -1) {
                                    switch (difficulty2) {
                                        case 0:
                                            frame = 24;
                                            break;
                                        case 2:
                                            frame = 8;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            GameCanvas.sprites[34].drawFrame(GameCanvas.screenGraphics, frame, x, y, 0);
                        }
                        // Each pip is 5 pixels left of the previous one, so five pips span 20
                        // pixels leftward from the anchor.
                        x -= 5;
                    }
                }
            }
            // In state 11 with animSet 8 or 9 the body is not drawn; the gauge above still is.
            if (type == 2 && state == 11 && (animSet == 8 || animSet == 9)) {
                return;
            }
            // animSet 3 reads next.type and next.target, so both must be set for such an actor.
            if (animSet == 3) {
                // A next of type 7 raises the base and weapon sprites by 20 pixels.
                int yShift = (next.type == 7) ? -20 : 0;
                baseSprite.setOffset(posX - GameCanvas.offsetX2, posY + yShift - GameCanvas.pendingAction);
                baseSprite.sendEvents();
                gunSprite.setOffset(posX - GameCanvas.offsetX2, posY + yShift - GameCanvas.pendingAction);
                gunSprite.sendEvents();
                // The alert timer is held while a dialog is open.
                if (!GameCanvas.dialogOpen) {
                    elapsed += GameCanvas.fadeStep;
                }
                // Timeout is 6000, 4000 for next types 5, 7 and 8 with frameIndex above 0, and
                // 1000 whenever next.target has doubleJump, which wins over both.
                if (anim.getTrack() != 8) {
                    int timeout = 6000;
                    switch (next.type) {
                        case 5:
                        case 7:
                        case 8:
                            if (next.frameIndex > 0) {
                                timeout = 4000;
                            }
                            break;
                        default:
                            break;
                    }
                    if (next.target.doubleJump) {
                        timeout = 1000;
                    }
                    if (!alerted) {
                        int ox = -100;
                        int oy = -100;
                        // For next types other than 5 and 8 the alert is drawn at (-100, -100),
                        // off screen, so only its timing takes effect.
                        if (next.type == 5 || next.type == 8) {
                            ox = posX - GameCanvas.offsetX2;
                            oy = posY + 7 - GameCanvas.pendingAction;
                        }
                        // When the alert animation returns true, track 55 plays unless next is
                        // type 6, and alerted stops further alerts.
                        if (drawAnimation(GameCanvas.sprites[33], 8, ox, oy, 0, elapsed, timeout)) {
                            if (next.type != 6) {
                                GameCanvas.playTrack(55);
                            }
                            alerted = true;
                            elapsed = 0;
                        }
                    }
                }
            } else {
                // Unlike the moveTo override, frameX and facing2 each replace only their own axis
                // here.
                int px = (frameX != -1 ? frameX : posX + offsetX - GameCanvas.offsetX2);
                int py = (facing2 != -1 ? facing2 : posY + offsetY - GameCanvas.pendingAction);
                int flip;
                // flip is 1 when exhausted or frozen; that selects shadow frame 17, otherwise 18.
                int frameId = (flip = (!exhausted && !frozen ? 0 : 1)) != 0 ? 17 : 18;
                // animSet 1 and 4 use per-kind frame pairs instead, the first of each pair for the
                // flipped case.
                if (animSet == 1 || animSet == 4) {
                    Actor self = this;
                    switch (kind) {
                        case 5:
                            frameId = flip != 0 ? 32 : 33;
                            break;
                        case 6:
                            frameId = flip != 0 ? 42 : 43;
                            break;
                        case 7:
                            frameId = flip != 0 ? 37 : 38;
                            break;
                        case 8:
                            frameId = flip != 0 ? 22 : 23;
                            break;
                        case 9:
                            frameId = flip != 0 ? 27 : 28;
                            break;
                        default:
                            break;
                    }
                }
                // The shadow frame and the body animation share one anchor, shifted 2 pixels right
                // and baseIndex down.
                GameCanvas.sprites[33].drawFrame(GameCanvas.screenGraphics, frameId, px + 2, py + baseIndex, 0);
                anim.setOffset(px + 2, py + baseIndex);
            }
            // animSet 3 sent events only for its base and weapon sprites, so anim's events are
            // sent here only for the other sets.
            if (animSet != 3) {
                anim.sendEvents();
            }
        }
    }

    /**
     * Puts the offsets back to -10 and, for type 2, turns sprite back to track 5.
     */
    private void reset() {
        offsetX = -10;
        offsetY = -10;
        if (type == 2) {
            sprite.setPosition(5, -1);
        }
    }

    /**
     * Builds five values: four spaced 4 apart ((k << 1) << 1 is 4k) and one end value. Mode 0 with
     * start 100 gives 100, 96, 92, 88, end.
     */
    private static void fillSlots(boolean first, int start, int end, int mode) {
        int[] values = new int[5];
        switch (mode) {
            case 0:
                // Modes 0 and 1 step down or up from start and store end last; modes 2 and 3 step
                // from end and store start last. Other modes leave five zeros.
                for (int k = 0; k < 4; k++) {
                    values[k] = start - ((k << 1) << 1);
                }
                values[4] = end;
                break;
            case 1:
                for (int k = 0; k < 4; k++) {
                    values[k] = start + ((k << 1) << 1);
                }
                values[4] = end;
                break;
            case 2:
                for (int k = 0; k < 4; k++) {
                    values[k] = end + ((k << 1) << 1);
                }
                values[4] = start;
                break;
            case 3:
                for (int k = 0; k < 4; k++) {
                    values[k] = end - ((k << 1) << 1);
                }
                values[4] = start;
                break;
            default:
                break;
        }
        // A new array is stored every call, replacing the old one rather than changing it.
        if (first) {
            costTable = values;
            return;
        }
        levelIndexes = values;
    }

    /**
     * Reads levelIndexes, so fillSlots(false, ...) must have run first; index must be 0 to 4.
     */
    private static int getSlot(boolean first, int index, boolean flag) {
        int result = -1;
        int[] levels = levelIndexes;
        int mode;
        // moveDir 0 or 1 returns the indexed value when flag is set, else the last entry; moveDir
        // 2 or 3 swaps that choice; any other moveDir returns -1.
        switch (mode = moveDir) {
            case 0:
            case 1:
                result = flag ? levels[index] : levels[4];
                break;
            case 2:
            case 3:
                result = flag ? levels[4] : levels[index];
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Runs updateBounds first because the rectangles below take their width and height from
     * hitBox[2] and hitBox[3].
     */
    final void updateButtons() {
        updateBounds();
        int[] rect = new int[4];
        int[] point = new int[2];
        // The button point area is sprite 20 frame 15 padded by 22 pixels in each direction.
        int hitX = GameCanvas.sprites[20].getFrameWidth(15) + 22;
        int hitY = GameCanvas.sprites[20].getFrameHeight(15) + 22;
        switch (type) {
            case 3:
                // This rectangle is centered on x 180 and y 100: with hitBox width 40, rect[0] is
                // 230 - 20 - 50 = 160.
                rect[0] = 230 - hitBox[2] / 2 - 50;
                rect[1] = 190 - hitBox[3] / 2 - 90;
                rect[2] = hitBox[2];
                rect[3] = hitBox[3];
                point[0] = 132;
                point[1] = 178;
                // Type 3 reacts only while keyHeld[0] is set and frameIndex is below cooldown3.
                if (keyHeld[0] && frameIndex < cooldown3) {
                    if (GameCanvas.isHeld(point[0], point[1], hitX, hitY)) {
                        buttonPressed[0] = true;
                    } else if (GameCanvas.isDragging()) {
                        // A drag keeps the press only while it stays over the button point.
                        buttonPressed[0] = GameCanvas.hitsSprite(point[0], point[1], hitX, hitY);
                    }
                    // Entering the zone turns the press into an armed release in index 1.
                    if (GameCanvas.isInsideZone(point[0], point[1], hitX, hitY)) {
                        buttonPressed[0] = false;
                        buttonPressed[1] = true;
                    }
                    // The armed release fires once atLimit is set and cursorStep reaches
                    // lookupValue(this): it plays track 23, queues the unit and disarms.
                    if (buttonPressed[1] && atLimit && GameCanvas.cursorStep >= lookupValue(this)) {
                        GameCanvas.playTrack(23);
                        setPending(this, false, -1);
                        buttonPressed[1] = false;
                    }
                    // Holding the hitBox rectangle queues the unit under the same checks, without
                    // sound and without touching buttonPressed.
                    if (GameCanvas.isHeld(rect[0], rect[1], rect[2], rect[3]) && atLimit && GameCanvas.cursorStep >= lookupValue(this)) {
                        setPending(this, false, -1);
                    }
                    // An abort clears the press but leaves an armed release in place.
                    if (GameCanvas.abortRequested) {
                        buttonPressed[0] = false;
                        return;
                    }
                }
                break;
            case 4:
                // Type 4 buttons sit in columns chosen by variant: with column 200 and width 30,
                // rect[0] is 135 and the point x is 102.
                rect[0] = columnOffsets[variant] - hitBox[2] / 2 - 50;
                rect[1] = 190 - hitBox[3] / 2 - 84;
                rect[2] = hitBox[2];
                rect[3] = hitBox[3];
                point[0] = columnOffsets[variant] - 11 - 87;
                point[1] = 178;
                // Type 4 needs fastMode[0] and a pointer or drag x beyond 75, as well as
                // frameIndex below cooldown3.
                if ((GameCanvas.getPointerX() > 75 || GameCanvas.getDragX() > 75) && fastMode[0] && frameIndex < cooldown3) {
                    if (GameCanvas.isHeld(point[0], point[1], hitX, hitY)) {
                        buttonPressed[0] = true;
                    } else if (GameCanvas.isDragging()) {
                        buttonPressed[0] = GameCanvas.hitsSprite(point[0], point[1], hitX, hitY);
                        // A drag onto this button clears the press of every other actor of the
                        // same type with a different actionCode, so only one of them shows as
                        // pressed.
                        if (buttonPressed[0]) {
                            for (int s = 0; s < 4; s++) {
                                Actor other = slots[s];
                                Object unused = null;
                                while (other != null) {
                                    Actor nextOther = other.next2;
                                    if (other.type == type && other.actionCode != actionCode) {
                                        other.buttonPressed[0] = false;
                                    }
                                    other = nextOther;
                                }
                            }
                        }
                    }
                    if (GameCanvas.isInsideZone(point[0], point[1], hitX, hitY)) {
                        buttonPressed[1] = true;
                        buttonPressed[0] = false;
                    }
                    if (buttonPressed[1] && atLimit && GameCanvas.cursorStep >= lookupValue(this)) {
                        GameCanvas.playTrack(23);
                        setPending(this, false, -1);
                        buttonPressed[1] = false;
                    }
                    if (GameCanvas.isHeld(rect[0], rect[1], rect[2], rect[3]) && atLimit && GameCanvas.cursorStep >= lookupValue(this)) {
                        setPending(this, false, -1);
                    }
                    if (GameCanvas.abortRequested) {
                        buttonPressed[0] = false;
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Types 5 to 9 place their columns from GameCanvas.colorBuffer[variant], one pixel
                // further left and 10 pixels lower than type 3.
                rect[0] = GameCanvas.colorBuffer[variant] - hitBox[2] / 2 - 51;
                rect[1] = 190 - hitBox[3] / 2 - 80;
                rect[2] = hitBox[2];
                rect[3] = hitBox[3];
                point[0] = GameCanvas.colorBuffer[variant] - 11 - 87;
                point[1] = 178;
                // Each of types 5 to 9 has its own gate: type 5 reads achieved[0] and type 9 reads
                // achieved[4].
                if (achieved[type - 5] && frameIndex < cooldown3) {
                    if (GameCanvas.isHeld(point[0], point[1], hitX, hitY)) {
                        buttonPressed[0] = true;
                    } else if (GameCanvas.isDragging()) {
                        buttonPressed[0] = GameCanvas.hitsSprite(point[0], point[1], hitX, hitY);
                        if (buttonPressed[0]) {
                            for (int s = 0; s < 4; s++) {
                                Actor other = slots[s];
                                Object unused = null;
                                while (other != null) {
                                    Actor nextOther = other.next2;
                                    if (other.type == type && other.actionCode != actionCode) {
                                        other.buttonPressed[0] = false;
                                    }
                                    other = nextOther;
                                }
                            }
                        }
                    }
                    if (GameCanvas.isInsideZone(point[0], point[1], hitX, hitY)) {
                        buttonPressed[0] = false;
                        buttonPressed[1] = true;
                    }
                    if (buttonPressed[1] && atLimit && GameCanvas.cursorStep >= lookupValue(this)) {
                        GameCanvas.playTrack(23);
                        setPending(this, false, -1);
                        buttonPressed[1] = false;
                    }
                    if (GameCanvas.isHeld(rect[0], rect[1], rect[2], rect[3]) && atLimit && GameCanvas.cursorStep >= lookupValue(this)) {
                        setPending(this, false, -1);
                    }
                    if (GameCanvas.abortRequested) {
                        buttonPressed[0] = false;
                        return;
                    }
                }
                break;
            case 22:
                rect[0] = 230 - hitBox[2] / 2 - 50;
                rect[1] = 190 - hitBox[3] / 2 - 90;
                rect[2] = hitBox[2];
                rect[3] = hitBox[3];
                point[0] = 132;
                point[1] = 178;
                // Type 22 uses the type 3 layout, gated by itemActive[kind2], so kind2 must be 0
                // to 3.
                if (itemActive[kind2] && frameIndex < cooldown3) {
                    if (GameCanvas.isHeld(point[0], point[1], hitX, hitY)) {
                        buttonPressed[0] = true;
                    } else if (GameCanvas.isDragging()) {
                        buttonPressed[0] = GameCanvas.hitsSprite(point[0], point[1], hitX, hitY);
                    }
                    if (GameCanvas.isInsideZone(point[0], point[1], hitX, hitY)) {
                        buttonPressed[1] = true;
                        buttonPressed[0] = false;
                    }
                    if (buttonPressed[1] && atLimit && GameCanvas.cursorStep >= lookupValue(this)) {
                        GameCanvas.playTrack(23);
                        setPending(this, false, -1);
                        buttonPressed[1] = false;
                    }
                    if (GameCanvas.isHeld(rect[0], rect[1], rect[2], rect[3]) && atLimit && GameCanvas.cursorStep >= lookupValue(this)) {
                        setPending(this, false, -1);
                    }
                    if (GameCanvas.abortRequested) {
                        buttonPressed[0] = false;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
