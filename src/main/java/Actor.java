/**
 * Keeps every game object in four singly linked lists headed by slots and chained through next2,
 * and drives them each frame. updateAll moves objects whose packed position changed to a new place
 * in their list, then ticks them. drawAll renders the lists in two modes chosen by
 * GameCanvas.currentScreen2. During play, each object draws itself or a sprite override, and types
 * 5 to 9 can play an attack animation. On screens 41 and 42, only object types whose flag is set
 * are drawn, and type 16 draws a purchase panel that reads pointer input and calls setPending. The
 * panel's per-stage state lives in shared static arrays (stageStates, unlocked, choiceMade,
 * enemyTable, itemX, frameTable2), which other code reads and writes too.
 */
final class Actor {
    /**
     * Heads of the four actor lists, walked through next2; both updateAll and drawAll visit them
     * in slot order 0 to 3.
     */
    static Actor[] slots = new Actor[4];
    private static int activeTotal;
    private static int[] cooldowns = new int[4];
    private boolean attacking;
    private boolean active2;
    private boolean alerted = false;
    private int elapsed = 0;
    static Actor leader;
    static Actor slotB;
    static Actor slotC;
    static Actor slotD;
    static Actor slotE;
    private int lives;
    private Actor parent;
    static Actor activeUnit;
    static Actor hero;
    static Actor[] chain;
    static int pendingCount;
    static boolean paused;
    static int[] routeBuffer = new int[40];
    static int frameCounter2;
    Actor next;
    Actor target;
    boolean done;
    boolean moving;
    boolean fired;
    private int animStep;
    int frameX;
    int facing2;
    int facing3;
    /**
     * For types 5 to 9, a value of 1 makes drawAll play baseSprite each frame while done is set
     * and activeUnit is null; drawAll sets it back to 0 once that animation finishes.
     */
    private int attackCooldown = 0;
    private boolean[] buttonPressed = new boolean[2];
    private static int adjacentFoes;
    public static Actor[] activeSprites;
    private static int roundCount;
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
    int facing4;
    private boolean falling;
    private boolean frozen;
    private int lastTick;
    private int chargeTime;
    static boolean gameOver;
    private int deathTimer;
    private boolean boosted;
    private boolean bounded;
    private boolean collidable;
    private boolean fireHeld;
    private boolean active;
    /**
     * Per-stage state read by the type 16 panel: 0 gives tier 0 and the board animation, 2 or 3
     * give tier 1, and a stage counts as owned at 5, or at 2 for stage 4.
     */
    static int[] stageStates = new int[5];
    private static int[] phaseLimits = new int[5];
    /**
     * Lets a stage in state 2 be offered for purchase on the panel; stages in state 0 or 3 are
     * offered without it.
     */
    static boolean[] unlocked = new boolean[5];
    /**
     * Panel rows: column 0 is a stage index into stageStates, unlocked, choiceMade and enemyTable,
     * and column 1 picks a frame within that stage's six frames and chooses label 139 or 140.
     */
    static int[][] frameTable2;
    private static int attackTicks;
    private static int attackPhase;
    private static int bonusValue;
    static int difficulty2;
    private static int attackWindow = 0;
    public static boolean attackReady;
    /**
     * Horizontal centre of each panel column, indexed by the row number in frameTable2 rather than
     * by stage.
     */
    public static int[] itemX;
    /**
     * Per stage, index 0 is the button highlight and index 1 a confirm request that drawAll acts
     * on and clears in the same frame.
     */
    private static boolean[][] choiceMade = new boolean[5][2];
    private static int[][] choiceCosts = new int[8][3];
    public static boolean debugMode;
    public static boolean[] enabledFlags = {false, false, false, false};
    public static boolean[] keyPressed = {false, false, false, false};
    public static short[] frameIdsA = {121, 122, 123, 124};
    public static boolean[] enemyAlive = new boolean[5];
    /**
     * On screens 41 and 42, actor types 5 to 9 are drawn only while achieved[type - 5] is set.
     */
    public static boolean[] achieved = new boolean[5];
    public static short[] altSpriteFrames = {125, 126, 127, 128, 129};
    public static boolean[] itemAlive = new boolean[4];
    /**
     * On screens 41 and 42, a type 22 actor is drawn only while the entry at its kind2 is set.
     */
    public static boolean[] itemActive = new boolean[4];
    public static short[] itemFrames = {130, 131, 132, 133};
    public static boolean[] exitOpen = new boolean[1];
    /**
     * Index 0 gates drawing of the type 4 boxed panel on screens 41 and 42.
     */
    public static boolean[] fastMode = new boolean[1];
    public static short[] doorFrames = {134};
    public static boolean[] keyPressed2 = new boolean[2];
    /**
     * Index 0 gates type 3 actors and index 1 gates the type 16 purchase panel on screens 41 and
     * 42.
     */
    public static boolean[] keyHeld = new boolean[2];
    public static short[] switchFrames = {137, 138};
    int frameIndex;
    int deathAnim;
    boolean atLimit;
    private int cooldown3;
    int cost;
    /**
     * While set, the purchase panel ignores all pointer input but still draws.
     */
    static boolean cheatMode;
    static Actor lastSprite;
    private static int pendingIndex;
    /**
     * Scratch for panel text, overwritten for every unowned row drawn, so after a frame it holds
     * only the last row's label.
     */
    static String currentText;
    static short[] glyphWidths = null;
    private static boolean[] dirtyFlags = new boolean[2];
    private static boolean[] playButtonState = new boolean[2];
    private short[] hitBox;
    private int baseIndex;
    private static byte[] gridCells;
    private int[] cellCoords;
    private int[] lastCell;
    private int[] nextCoords;
    private int direction;
    private int frameCounter;
    private int animFrame;
    private int shotDelay;
    private int bombRadius;
    private int angleStep;
    public PathFinder pathFinder;
    int animOffset;
    private static int pathLimit2;
    private static int killCount;
    private static int[][] pathNodes = new int[256][2];
    private int lastTileX;
    private int lastTileY;
    private int activeAnim;
    private int goalX;
    private int goalY;
    private int maxY;
    private int speed;
    private boolean charged;
    private int facing;
    private boolean exhaustedFlag;
    private static int baseSpeed = GameCanvas.toFixed(20);
    private int scaleX = 1;
    private int scaleY = 1;
    private int spawnDelay;
    private int fadeAccum = 0;
    private boolean fading2;
    static int[] pathTiles;
    static int comboCount;
    int lives2;
    private boolean blocked2;
    boolean blocked3;
    private int[] patternRow;
    private int patternIndex;
    static int[][] levelLayouts;
    static int[][] enemySlots;
    static int[][] levelItems;
    static int[][] levelEnemies;
    static int[] patrolRoute;
    static int[] routeDown;
    static int[] highScores;
    static int[] costs;
    static int[] routeStill;
    static int maxUnits;
    static int deaths;
    static int ammoCount;
    static int kills;
    static Actor[] activeActors;
    static int freeSlot;
    private int assignedSlot;
    private static int difficulty;
    static boolean canSplit = true;
    static int[] prices;
    static byte[] frameTable = {9, 5, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9,
            6, 2, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 7, 2, 2, 2, 1, 0,
            1, 1, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 8, 2, 2, 2, 2, 0, 2, 1, 0, 0, 0, 0,
            0, 2, 1, 0, 0, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 9, 2, 2, 2, 2, 0, 2, 2, 0, 0, 0, 0, 0, 2, 2, 0, 0, 1,
            2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 6, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1,
            0, 0, 0, 0, 0, 9, 7, 2, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9,
            8, 2, 2, 2, 1, 0, 1, 1, 1, 1, 0, 0, 0, 2, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 9, 2, 2, 2, 2, 0,
            2, 1, 1, 1, 0, 0, 0, 2, 1, 1, 0, 1, 2, 1, 0, 0, 0, 2, 0, 0, 0, 0, 1, 9, 10, 2, 2, 2, 2, 0, 2, 2, 2, 2, 0, 0,
            0, 2, 2, 2, 0, 2, 3, 1, 0, 0, 0, 2, 0, 1, 0, 0, 1, 9, 7, 1, 1, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0,
            0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 8, 2, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1,
            0, 0, 0, 0, 0, 9, 9, 2, 2, 2, 1, 0, 2, 1, 1, 1, 0, 0, 0, 2, 1, 1, 0, 1, 2, 1, 0, 0, 0, 2, 0, 0, 0, 0, 1, 9,
            10, 2, 2, 2, 2, 0, 2, 2, 2, 1, 0, 0, 0, 2, 2, 1, 0, 1, 3, 1, 0, 0, 0, 2, 0, 1, 0, 0, 1, 9, 11, 2, 2, 2, 2,
            0, 2, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 2, 3, 1, 1, 0, 0, 2, 0, 1, 0, 1, 1, 9, 8, 1, 1, 1, 1, 0, 1, 0, 1, 0, 0,
            0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 9, 2, 1, 2, 1, 0, 1, 1, 1, 0, 0, 0, 0, 2, 1, 0, 0,
            0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 10, 2, 2, 2, 2, 0, 2, 1, 1, 1, 1, 0, 0, 2, 2, 0, 0, 1, 2, 1, 1, 0, 0,
            2, 0, 1, 0, 0, 1, 9, 11, 2, 2, 2, 2, 1, 2, 1, 2, 1, 1, 1, 0, 2, 2, 1, 0, 1, 2, 1, 1, 0, 0, 2, 0, 1, 0, 0, 1,
            9, 12, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 0, 2, 2, 2, 0, 2, 3, 1, 1, 0, 0, 2, 1, 1, 0, 1, 1, 9, 9, 1, 1, 1, 1,
            0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 10, 2, 1, 2, 1, 0, 1, 1, 1, 1, 1,
            0, 0, 2, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 11, 2, 2, 2, 2, 1, 2, 1, 1, 1, 1, 1, 0, 2, 1, 1, 0,
            1, 2, 1, 1, 0, 0, 2, 0, 1, 0, 0, 1, 9, 12, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 1, 0, 2, 2, 2, 0, 1, 2, 1, 1, 0, 0,
            2, 1, 1, 0, 1, 1, 9, 13, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 2, 2, 2, 2, 2, 2, 2, 2, 1, 0, 2, 1, 1, 1, 1, 1,
            9, 10, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 11, 2, 2, 2,
            1, 0, 2, 1, 2, 1, 2, 1, 0, 2, 1, 1, 0, 1, 1, 1, 0, 0, 0, 2, 0, 1, 0, 0, 1, 9, 12, 2, 2, 2, 1, 1, 2, 2, 2, 2,
            2, 2, 0, 2, 2, 2, 0, 1, 2, 1, 1, 0, 0, 2, 1, 1, 0, 1, 1, 9, 13, 3, 3, 2, 2, 2, 3, 2, 3, 2, 2, 2, 1, 2, 2, 2,
            2, 2, 2, 1, 1, 1, 0, 2, 1, 1, 1, 1, 1, 9, 14, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 2, 3, 2, 2, 1,
            1, 3, 1, 1, 1, 1, 1};
    static int[] spawnTable = {0, 1, 0, 50, 0, 0, 0, 100, 1, 4, 0, 50, 1, 11, 0, 100, 2, 7, 0, 50, 2, 11, 0, 100, 3, 1, 0, 50,
            3, 7, 0, 100, 4, 2, 0, 50, 4, 7, 0, 100, 5, 2, 0, 50, 5, 17, 0, 100, 6, 0, 0, 50, 6, 17, 0, 100};
    /**
     * Link to the next actor in the same slot list; updateAll also reuses it to chain actors
     * waiting to be re-inserted.
     */
    Actor next2;
    private Actor owner;
    private Actor partner;
    private int idleTicks;
    private int pathLimit;
    int kind2;
    private int lastFrame = -1;
    int type;
    int posX;
    int posY;
    int animFrame2;
    int baseSpeed2;
    int variant;
    private int moveTicks;
    private int knockback;
    /**
     * Last packedPosition value seen by updateAll; a differing value triggers removal and
     * re-insertion.
     */
    private int lastState;
    private int cooldown;
    int actionCode;
    private int homeX2;
    private int frameRate;
    private int flashTimer;
    static int[] damageTable;
    SoundPlayer sprite;
    private SoundPlayer anim;
    private SoundPlayer gunSprite;
    private SoundPlayer baseSprite;
    boolean aggro;
    boolean inWater;
    int homeX;
    int homeY;
    private int collisionW;
    private int collisionH;
    int offsetX;
    int offsetY;
    /**
     * Two pairs of (actionCode, flag); a pair whose flag is 1 makes matching actors of types 5 to
     * 9 show sprite in place of their normal drawing, and a zero first entry turns the check off.
     */
    private static int[] activeSlots = new int[4];
    int state;
    private int slot = -1;
    int animSet;
    private int kind;
    private int cursor;
    boolean doubleJump;
    int pointsValue;
    private int dropChance;
    private static int[][] stageSpawnTable = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1500, 3000, 5000, 77777},
            {200, 1000, 2500, 77777}, {200, 1000, 4000, 77777}, {800, 1500, 5000, 77777}, {800, 1500, 4000, 77777},
            {800, 2000, 5000, 77777}, {800, 2000, 4000, 77777}, {1000, 2000, 4000, 7000, 777777},
            {200, 600, 1000, 1500, 77777}};
    /**
     * Panel prices per stage, column 0 for tier 0 and column 1 for tier 1; stage 1 in state 0
     * costs 1500, and in state 2 or 3 it costs 4000.
     */
    private static int[][] enemyTable = {{1000, 3000}, {1500, 4000}, {1000, 2000}, {2000, 2000}, {2800, 7777}};
    private static int[][] itemTable = {{2500, 5000}, {4000, 6000}, {3000, 5000}, {3000, 4000}};
    static int[] activeRecords;
    static int activeCount;
    static int maxStage;
    private int shieldTimer;
    private int speedBoost;
    private int jumpCount;
    private boolean armed;
    private int bounce;
    private int dirState = -1;
    private int dirTicks = 0;
    private boolean charged2;
    private int lastHit;
    private static int queuedSpecialA;
    private static int moveDir;
    static int levelStart;
    static int bitmask;
    private static int[] costTable;
    private static int[] levelIndexes;

    // Re-links every actor whose packed position changed, then ticks all actors of each list.
    static void updateAll() {
        // Each slot is finished completely, re-filing and then ticking, before the next slot
        // starts.
        for (int slot = 0; slot < 4; slot++) {
            int index = slot;
            Actor actor = slots[index];
            Actor pending = null;

            for (Actor nextActor; actor != null; actor = nextActor) {
                // The successor is read first because a moved actor's next2 is overwritten to push
                // it onto the pending chain.
                nextActor = actor.next2;
                int newState;
                // The assignment inside the test stores the new value, so an actor is re-filed
                // once per change rather than every frame.
                if ((newState = actor.packedPosition()) != actor.lastState) {
                    actor.lastState = newState;
                    // Removing and re-adding in two passes keeps this walk from meeting an actor
                    // it has just re-inserted.
                    actor.removeFromList();
                    actor.next2 = pending;
                    // pending works as a stack, so moved actors are re-added in the reverse of the
                    // order they were found.
                    pending = actor;
                }
            }

            for (Actor nextPending; pending != null; pending = nextPending) {
                // Read before the actor is handed to addToList, so the pending walk does not
                // depend on what addToList leaves in next2.
                nextPending = pending.next2;
                addToList(pending, index);
            }

            // Ticking starts again from the list head, so re-filed actors are ticked as well; each
            // successor is read first in case tickState relinks the walker.
            Actor walker = slots[slot];

            for (Actor nextWalker; walker != null; walker = nextWalker) {
                nextWalker = walker.next2;
                // Type 25 actors stay in the lists and can still be drawn, but are never ticked
                // here.
                if (walker.type != 25) {
                    walker.tickState();
                }
            }
        }
    }

    /**
     * Draws each slot list in turn. The menu pass at the end runs for a slot right after that
     * slot's main drawing, so a later slot's actors draw over earlier menus.
     */
    static void drawAll() {
        for (int slot = 0; slot < 4; slot++) {
            int index = slot;
            Actor actor = slots[index];
            // Screens 41 and 42 take the panel branch below even when gameState is 0; all other
            // screens draw only while gameState is above 0.
            if (GameCanvas.currentScreen2 != 41 && GameCanvas.currentScreen2 != 42) {
                if (GameCanvas.gameState > 0) {
                    for (; actor != null; actor = actor.next2) {
                        // In gameState 1, types 3 to 11 and 22 have animFrame2 reset to baseSpeed2
                        // every frame before the visibility test below.
                        if (GameCanvas.gameState == 1) {
                            switch (actor.type) {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 22:
                                    actor.animFrame2 = actor.baseSpeed2;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // set when the actor is shown only through its sprite this frame
                        boolean replaced = false;
                        if (activeSlots[0] != 0) {
                            switch (actor.type) {
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    // Pair 0 reads activeSlots[0] and [1], and pair 1 reads [2]
                                    // and [3]; with activeSlots {7, 1, 0, 0}, every type 5 to 9
                                    // actor with actionCode 7 draws its sprite at its
                                    // camera-relative position.
                                    for (int pair = 0; pair < 2; pair++) {
                                        if (actor.actionCode == activeSlots[pair << 1] && activeSlots[(pair << 1) + 1] == 1
                                                && actor.frameIndex >= 0) {
                                            actor.sprite.setOffset(actor.posX - GameCanvas.cameraX, actor.posY - GameCanvas.cameraY);
                                            actor.sprite.sendEvents();
                                            replaced = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A negative animFrame2 or frameIndex hides the actor. Replaced actors
                        // skip normal drawing but still reach the attack animation step below.
                        if (!replaced && actor.animFrame2 >= 0 && actor.frameIndex >= 0) {
                            actor.draw();
                            actor.drawExtras();
                            // For type 9 the target's extras are drawn over the actor. When lives2
                            // is non-negative and the target's animSet is 2, sprite 36 frame 2 is
                            // drawn and then frame lives2 + 3, so lives2 of 1 shows frame 4.
                            if (actor.type == 9 && actor.target != null) {
                                actor.target.drawExtras();
                                if (actor.lives2 >= 0 && actor.target.animSet == 2) {
                                    GameCanvas.sprites[36].draw(GameCanvas.screenGraphics, 2, actor.posX - GameCanvas.cameraX, actor.posY - GameCanvas.cameraY, 0);
                                    GameCanvas.sprites[36].draw(GameCanvas.screenGraphics, actor.lives2 + 3, actor.posX - GameCanvas.cameraX, actor.posY - GameCanvas.cameraY, 0);
                                }
                            }
                        }

                        switch (actor.type) {
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // Plays even for actors hidden or replaced above, as long as done
                                // is set and no activeUnit exists.
                                if (1 == actor.attackCooldown && activeUnit == null && actor.done) {
                                    actor.baseSprite.setOffset(actor.posX - GameCanvas.cameraX, actor.posY - GameCanvas.cameraY);
                                    actor.baseSprite.sendEvents();
                                    if (actor.baseSprite.isFinished()) {
                                        actor.attackCooldown = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                // Each type here has its own flag. Cases that draw a boxed panel break out of the
                // switch to reach the closing full-screen drawBox; the rest continue straight to
                // the next actor.
                for (; actor != null; actor = actor.next2) {
                    switch (actor.type) {
                        case 3:
                            if (keyHeld[0]) {
                                actor.draw();
                            }
                            continue;
                        case 4:
                            if (fastMode[0]) {
                                GameCanvas.drawBox(75, 64, 255, 165);
                                actor.draw();
                                break;
                            }
                            continue;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            if (achieved[actor.type - 5]) {
                                actor.draw();
                            }
                            continue;
                        case 16:
                            if (keyHeld[1]) {
                                GameCanvas.drawBox(75, 64, 255, 165);
                                int[][] table = frameTable2;

                                // One panel column per row of frameTable2; the loop counter
                                // indexes itemX, while column 0 of the row indexes the per-stage
                                // arrays.
                                for (int expandedAction = 0; expandedAction < table.length; ++expandedAction) {
                                    int price = 0;
                                    int tier = -1;
                                    int freeFlag = 0;
                                    // A state other than 0, 2 or 3 leaves tier at -1; only state 0
                                    // sets freeFlag.
                                    if (stageStates[table[expandedAction][0]] == 0) {
                                        tier = 0;
                                        freeFlag = 1;
                                    } else if (stageStates[table[expandedAction][0]] == 3 || stageStates[table[expandedAction][0]] == 2) {
                                        tier = 1;
                                    }

                                    // Owned rows keep a price of 0, skip all input handling, and
                                    // draw a single marker in place of the price, text and button.
                                    int targetState = table[expandedAction][0] == 4 ? 2 : 5;
                                    int ownedFlag;
                                    if ((ownedFlag = stageStates[table[expandedAction][0]] == targetState ? 1 : 0) == 0) {
                                        // Stage 3 in state 3 has tier 1 and a price of 2000; stage
                                        // 4 in state 0 costs 2800.
                                        price = enemyTable[table[expandedAction][0]][tier];
                                    }

                                    int hasExtra = table[expandedAction][1] > 0 ? 1 : 0;
                                    // Each stage has six consecutive frames in sprites[24]; the
                                    // row {2, 1} gives frame 13.
                                    int frameId = table[expandedAction][0] * 6 + table[expandedAction][1];
                                    // By precedence this reads as state 0, or state 3, or state 2
                                    // with unlocked set; only rows meeting it take input and can
                                    // show the active button.
                                    int lockedFlag = stageStates[table[expandedAction][0]] == 0 || stageStates[table[expandedAction][0]] == 3 || stageStates[table[expandedAction][0]] == 2 && unlocked[table[expandedAction][0]] ? 1 : 0;
                                    int[] values = new int[8];
                                    if (ownedFlag == 0 && lockedFlag != 0) {
                                        // values[0..3] is the button rectangle: x at itemX - 46, y
                                        // 178, and sprites[20] frame 15 enlarged by 22 each way.
                                        // values[4..7] is the icon rectangle centred on itemX at y
                                        // -27, sized to sprites[24] frame 0.
                                        values[0] = itemX[expandedAction] - 11 - 87 + 52;
                                        values[1] = 178;
                                        values[2] = GameCanvas.sprites[20].getFrameWidth(15) + 22;
                                        values[3] = GameCanvas.sprites[20].getFrameHeight(15) + 22;
                                        values[6] = GameCanvas.sprites[24].getFrameWidth(0);
                                        values[7] = GameCanvas.sprites[24].getFrameHeight(0);
                                        values[4] = itemX[expandedAction] - values[6] / 2;
                                        values[5] = -27;
                                        // Input counts only when the pointer or drag x is past 75.
                                        if ((GameCanvas.getPointerX() > 75 || GameCanvas.getDragX() > 75) && !cheatMode) {
                                            // Holding sets the highlight. Dragging sets it to
                                            // whether the drag hits the button and, on a hit,
                                            // clears every other stage's highlight, so only one
                                            // button shows highlighted.
                                            if (GameCanvas.isHeld(values[0], values[1], values[2], values[3])) {
                                                choiceMade[table[expandedAction][0]][0] = true;
                                            } else if (GameCanvas.isDragging()) {
                                                choiceMade[table[expandedAction][0]][0] = GameCanvas.hitsSprite(values[0], values[1], values[2], values[3]);
                                                if (choiceMade[table[expandedAction][0]][0]) {
                                                    for (int j2 = 0; j2 < choiceMade.length; ++j2) {
                                                        if (j2 != table[expandedAction][0]) {
                                                            choiceMade[j2][0] = false;
                                                        }
                                                    }
                                                }
                                            }

                                            // A release in the zone turns the highlight into a
                                            // confirm request for this stage.
                                            if (GameCanvas.isInsideZone(values[0], values[1], values[2], values[3])) {
                                                choiceMade[table[expandedAction][0]][1] = true;
                                                choiceMade[table[expandedAction][0]][0] = false;
                                            }

                                            // The request is cleared whether or not the price is
                                            // met, so an unaffordable confirm is dropped rather
                                            // than kept. An affordable one plays track 23 before
                                            // setPending.
                                            if (choiceMade[table[expandedAction][0]][1]) {
                                                if (GameCanvas.cursorStep >= price) {
                                                    GameCanvas.playTrack(23);
                                                    setPending(null, true, table[expandedAction][0]);
                                                }

                                                choiceMade[table[expandedAction][0]][1] = false;
                                            }

                                            // Holding the icon rectangle buys directly, without
                                            // the sound, and this test repeats on every frame the
                                            // hold lasts.
                                            if (GameCanvas.isHeld(values[4], values[5], values[6], values[7]) && GameCanvas.cursorStep >= price) {
                                                setPending(null, true, table[expandedAction][0]);
                                            }

                                            // An abort clears only the highlight; any confirm
                                            // request was already handled above.
                                            if (GameCanvas.abortRequested) {
                                                choiceMade[table[expandedAction][0]][0] = false;
                                            }
                                        }
                                    }

                                    // The stage picture is drawn for every row, owned or not.
                                    GameCanvas.sprites[24].draw(GameCanvas.screenGraphics, frameId, itemX[expandedAction], 100, 0);
                                    if (ownedFlag == 0) {
                                        int iconFrame;
                                        int spriteIdx;
                                        if (table[expandedAction][0] == 4) {
                                            // spriteIdx chooses the text key. Stage 4 always uses
                                            // 463; other stages use 447 + stage * 4 + tier * 2, so
                                            // stage 2 at tier 1 gives 457. The following key is
                                            // turned into the icon frame.
                                            spriteIdx = 463;
                                        } else {
                                            spriteIdx = 447 + (table[expandedAction][0] << 2) + (tier << 1);
                                        }

                                        iconFrame = parseFrameIndex(spriteIdx + 1);
                                        GameCanvas.sprites[163].setFrame(0);
                                        GameCanvas.sprites[162].draw(GameCanvas.screenGraphics, GameCanvas.formatNumber(price), itemX[expandedAction], 125, 3);
                                        GameCanvas.sprites[163].setFrame(0);
                                        int textWidth = GameCanvas.sprites[20].getFrameWidth(15);
                                        currentText = GameCanvas.describeKey(spriteIdx);
                                        // The anchor saved here is restored after the labels, so
                                        // the change to anchor 9 does not leak into later uses of
                                        // sprites[163].
                                        int savedAnchor = GameCanvas.sprites[163].getCurrentFrame();
                                        // Text is wrapped to the width of the button frame, so
                                        // label width follows that sprite.
                                        glyphWidths = GameCanvas.sprites[163].layoutText(currentText, textWidth, 999999);
                                        GameCanvas.sprites[163].setAnchor(9);
                                        GameCanvas.sprites[163].drawText(GameCanvas.screenGraphics, currentText, glyphWidths, itemX[expandedAction], 145, 0, 9999, 3);
                                        // A result of -1 from parseFrameIndex means this key has
                                        // no icon to draw.
                                        if (iconFrame != -1) {
                                            GameCanvas.sprites[20].draw(GameCanvas.screenGraphics, iconFrame, itemX[expandedAction], 169, 0);
                                        }

                                        // Button frame: 16 when highlighted and 15 otherwise, but
                                        // only if the row is offered and cursorStep covers the
                                        // price; any other case shows 19.
                                        GameCanvas.sprites[20].draw(GameCanvas.screenGraphics, lockedFlag != 0 && GameCanvas.cursorStep >= price ? (choiceMade[table[expandedAction][0]][0] ? 16 : 15) : 19, itemX[expandedAction], 195, 0);
                                        // Label 139 when column 1 of the row is above 0, otherwise
                                        // 140.
                                        GameCanvas.sprites[162].draw(GameCanvas.screenGraphics, hasExtra != 0 ? GameCanvas.describeKey(139) : GameCanvas.describeKey(140), itemX[expandedAction], 203, 3);
                                        GameCanvas.sprites[163].setAnchor(savedAnchor);
                                        // Rows whose stage is in state 0 also play the current
                                        // board's sprite over the picture, advanced by fadeStep
                                        // each frame.
                                        if (freeFlag != 0 && GameCanvas.currentBoard != null) {
                                            GameCanvas.currentBoard.sprite.setOffset(itemX[expandedAction], 100);
                                            GameCanvas.currentBoard.sprite.advance(GameCanvas.fadeStep);
                                            GameCanvas.currentBoard.sprite.sendEvents();
                                        }
                                    } else {
                                        GameCanvas.sprites[20].draw(GameCanvas.screenGraphics, 21, itemX[expandedAction] + 3, 145, 0);
                                    }
                                }
                                break;
                            }
                            continue;
                        case 22:
                            // kind2 indexes the four-entry itemActive array, so it must lie
                            // between 0 and 3.
                            if (itemActive[actor.kind2]) {
                                actor.draw();
                            }
                            continue;
                        default:
                            continue;
                    }

                    // only reached after a boxed panel was drawn
                    GameCanvas.drawBox(0, 0, 320, 240);
                }
            }

            // Type 16 actors draw their menu items when attackReady is set and their state is 16,
            // or on screens 41 and 42 regardless of state; in either case gameState must be above
            // 0.
            if (GameCanvas.gameState > 0) {
                for (Actor menuActor = slots[index]; menuActor != null; menuActor = menuActor.next2) {
                    if (menuActor.type == 16 && (attackReady && menuActor.state == 16 || GameCanvas.currentScreen2 == 41 || GameCanvas.currentScreen2 == 42)) {
                        drawMenuItems(menuActor.posX, menuActor.posY, frameTable2);
                    }
                }
            }
        }
    }
}
