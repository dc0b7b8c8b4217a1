/*
 * Holds the game screen's shared static state and runs several subsystems frame by frame: a table
 * of sprite slots and a table of Animator entries that are loaded or released on request, a
 * scrolling text menu, a horizontal open/close fade, and the reset of per-map stat rows.
 * setSlotState and markSlot only record requests. flushSlots, applySlots and hasPendingLoads carry
 * them out later, and a flush call makes at most one actual load, so loading can be spread over
 * frames. setItemList must run before moveSelection or drawItemList, because both read the
 * itemFlags, itemCount and cursor fields it sets. updateFade advances fadeLevel, and
 * drawBackground turns that value into the width of its clip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable
{
    private static int[] pixelBuffer;

    private static int[] bufferY;

    static int[] cellColors;

    static int[] cellOffsets;

    static int[] dataTable16;

    /**
     * 物品列表
     */
    private static int[] itemList;

    public static int screenState;

    public static int currentLevelIndex;

    private static int[] columnY;

    private static int[] angleTableE;

    private static int[] currentMenu;

    private static int gameMode;

    private static int comboCount;

    private static int queueSize;

    private static boolean finished;

    private static boolean gameSpeedShift;

    private static int playerXPosition;

    private static int playerVelocityX;

    private static String statusText;

    /**
     * Request byte for each sprite slot. Bits 1, 2 and 4 are the load, unload and hold requests.
     * Bits 8, 16, 32 and 128 choose buildWidget options and stay set after a load completes.
     */
    private static byte[] tileBytes;

    /**
     * Animation bitmask that goes with each slot request. It is stored as a short, so a full 65535
     * mask reads back as -1 and is compared only after masking with 0xffff.
     */
    private static short[] creditStyles;

    /**
     * Animator request for each entry below 83. Bits 1 or 4 ask for a load, bits 2 or 8 ask for an
     * unload, and zero means there is nothing to do.
     */
    private static byte[] byteTable;

    /**
     * Number of live entries at the front of itemFlags; removeItem lowers it by one.
     */
    private static int itemCount;

    /**
     * Saved cursor positions that setItemList reads when it restores a list's selection.
     */
    private static int[] counterB;

    /**
     * Menu entries. The low 28 bits are a string index for getStringAt, bit 31 disables the entry,
     * bit 30 draws an icon and bit 29 picks the highlight style.
     */
    private static int[] itemFlags;

    /**
     * Index of the selected menu entry.
     */
    private static int cameraX;

    /**
     * Index of the first visible menu row.
     */
    private static int cameraY;

    /**
     * Number of visible menu rows; setItemList sets it to 9.
     */
    private static int cameraTargetY;

    /**
     * Action to run when a fade-out reaches zero. Any nonzero value starts that fade-out. Actions
     * 1 and 4 change level; actions 2 and 3 set flagToggle and then fade back in.
     */
    private static int pendingAction;

    private static boolean flagToggle;

    private static byte[][] levelBytes;

    public static int[][] playerStats;

    static Image overlayImage;

    static int bestScore;

    static int drawX;

    static int drawY;

    static int bonusCount;

    static int bonusCount2;

    static boolean hasCheered;

    private static boolean[] buttonPressed;

    private static Animator currentMenu2;

    private static short[] charTable;

    private static Unit actorSlotD;

    private static int forcedAction;

    static boolean needsRedraw2;

    private static Image[] gameImages;

    /**
     * One sprite per slot, indexed like tileBytes; null while the slot is not loaded.
     */
    public static Sprite[] sprites;

    /**
     * Fade state: positive grows fadeLevel, negative shrinks it, zero means idle.
     */
    private static int fadeDirection;

    /**
     * Fade progress from 0 to 300, which drawBackground scales to a clip width of up to 800.
     */
    private static int fadeLevel;

    private static boolean needsRedraw;

    private static boolean hasIcon;

    public static Graphics screenGraphics = null;

    static int screenHeight = Config.SCREEN_HEIGHT;

    /**
     * Amount added to or taken from fadeLevel on each updateFade call.
     */
    static int cursorOffset;

    /**
     * Offset passed along with the decoded data to Animator.loadFromData.
     */
    static int assetReadPosition;

    /**
     * Steps through the queued stage list in currentMenu, passing currentMenu[comboCount] to
     * loadStage on every call while entries remain. A failing load is printed and the counters
     * still move on. While gameSpeedShift is set, a call only adds one to playerXPosition and the
     * same entry is loaded again next time.
     */
    private static void gotoQueuedMode()
    {
        try
        {
            if (comboCount < queueSize)
            {
                loadStage(currentMenu[comboCount]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (!finished)
        {
            if (gameSpeedShift)
            {
                playerXPosition++;
                return;
            }
            if (comboCount < queueSize)
            {
                comboCount++;
            }
            playerXPosition = 0;
            if (comboCount >= queueSize)
            {
                if (playerVelocityX > 5)
                {
                    finished = true;
                }
                playerVelocityX++;
            }
            // Input and the redraw flag are cleared only on calls that moved the queue on, never
            // while gameSpeedShift holds.
            resetInput();
            needsRedraw2 = false;
        }
    }

    /**
     * Builds a sprite of type i with animation mask j through buildWidget. Loading is always on,
     * cache and shared mode are off, and flag1 decides whether the sprite is kept loaded.
     */
    private static Sprite createWidget(int i, int j, boolean flag, boolean flag1)
    {
        return buildWidget(i, j, 0, 0, true, flag1, false, false);
    }

    /**
     * Loads the sprite data for stream type, then loads one animation for each set bit of
     * widgetMask, with bit l giving animation l. When flag is false, no animation is loaded at
     * all. flag2 marks the sprite cached, flag3 switches to loadAnimationShared, and flag together
     * with flag1 keeps the sprite loaded.
     */
    private static Sprite buildWidget(int type, int widgetMask, int j, int k, boolean flag,
            boolean flag1, boolean flag2, boolean flag3)
    {
        Sprite s1 = new Sprite();
        s1.load(decodeStream(type), 0);
        if (flag2)
        {
            s1.setCached(true);
        }
        for (int l = 0; widgetMask >> l != 0; l++)
        {
            if ((widgetMask >> l & 1) == 0)
            {
                continue;
            }
            if (!flag)
            {
                continue;
            }
            if (flag3)
            {
                s1.loadAnimationShared(l, 0, -1, false);
                continue;
            }
            // The second argument is 0 except for animation 1 of type 6, which gets 24. For
            // example, mask 0b11 on type 6 loads animation 0 with 0 and animation 1 with 24.
            int val = 0;
            if (type == 6)
            {
                switch (l)
                {
                    case 1:
                        val = 24;
                        break;
                }
            }
            s1.loadAnimation(l, val, -1, -1);
        }

        if (flag && flag1)
        {
            s1.setKeepLoaded(true);
        }
        return s1;
    }

    // 依次处理slot，某个slot未处理完成时停止
    private static boolean flushSlots()
    {
        // Returns true while requests remain after the pass stops. For example, with unloads at 3
        // and 7 and a load at 5, slot 3 is applied, the load at 5 returns false and ends the pass,
        // and true is returned because 7 is still pending.
        int i = findNextSlot(0);
        for (boolean done = i == -1; !done;)
        {
            boolean applied = applySlot(i);
            i = findNextSlot(i + 1);
            done = !applied || i == -1;
        }

        if (i < 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Applies every pending request in one call. The search restarts at the same index each time,
     * so the loop moves on only because applySlot clears bit 1 or 2 of the slot it handled.
     */
    private static void applySlots()
    {
        for (int i = findNextSlot(0); i != -1; i = findNextSlot(i))
        {
            applySlot(i);
        }
    }

    // 位1: 待加载，位2: 待卸载，位4: 保持
    private static boolean applySlot(int si)
    {
        // Returns true for a finished unload or a hold, and false after a load or when nothing was
        // done. That false is what makes flushSlots stop after one load.
        boolean b = false;
        if ((tileBytes[si] & 1) != 0)
        {
            if (sprites[si] == null)
            {
                boolean par1 = (tileBytes[si] & 8) != 0;
                boolean par2 = (tileBytes[si] & 16) != 0;
                boolean par3 = (tileBytes[si] & 32) != 0;
                boolean par4 = (tileBytes[si] & 128) != 0;
                sprites[si] = buildWidget(si, creditStyles[si], 0, 0, par1, par2, par3, par4);
                // Only the low three bits are cleared, which keeps option bits 8 to 128;
                // setSlotState and getSlotMask read those bits later.
                tileBytes[si] &= 0xf8;
            }
        }
        else if ((tileBytes[si] & 2) != 0)
        {
            // A full 65535 mask releases the whole sprite and zeroes the slot. Any other mask
            // unloads only the animations that are both requested and present: mask 0x0005 with
            // animations 0 and 1 loaded unloads animation 0 only.
            if ((creditStyles[si] & 0xffff) == 65535)
            {
                sprites[si].release();
                sprites[si] = null;
                tileBytes[si] = 0;
            }
            else
            {
                int wm = getSlotMask(si);
                for (int wc = 0; wc < 16; wc++)
                {
                    if ((wm & creditStyles[si] & 1 << wc) != 0)
                    {
                        sprites[si].unloadAnimation(wc, -1);
                    }
                }

                tileBytes[si] &= 0xfd;
            }
            // Both unload paths use up the mask, so the next request for this slot starts from an
            // empty mask.
            creditStyles[si] = 0;
            b = true;
        }
        else if ((tileBytes[si] & 4) != 0)
        {
            b = true;
        }
        return b;
    }

    /**
     * Requests a full unload of slots 0 to 149, except slot 11 and any slot that carries hold bit
     * 4 or bit 64. The requests take effect only when they are flushed.
     */
    private static void resetSlots()
    {
        for (int i = 0; i < 150; i++)
        {
            if ((tileBytes[i] & 68) == 0 && i != 11)
            {
                setSlotState(i, 65535, 1, 0);
            }
        }
    }

    /**
     * Requests animation 0 of slot idx with option bits 8 and 16, so its animation is loaded and
     * kept loaded. It then applies that request at once while resource "/7" is selected, instead
     * of waiting for a flush.
     */
    private static void showPage(int idx, int a1, int a2, int a3)
    {
        setSlotState(idx, 1, 0, 24);
        setResourceName("/7");
        applySlot(idx);
        releaseResources();
    }

    /**
     * Records a request for a slot and replaces any earlier one. The mode gives bit 1 << mode (0
     * load, 1 unload, 2 hold), funcVals adds the option bits and val becomes the mask. For
     * example, (5, 3, 0, 8) stores tileBytes[5] = 9 and creditStyles[5] = 3.
     */
    private static void setSlotState(int slotIdx, int val, int mode, int funcVals)
    {
        if (mode == 0)
        {
            // A load request is dropped when the sprite already exists and has every requested
            // animation and every requested option bit.
            boolean b0 = (~getSlotMask(slotIdx) & val) != 0;
            boolean b1 = (~(tileBytes[slotIdx] & 0xfffffff8) & funcVals) != 0;
            if (sprites[slotIdx] != null && !b0 && !b1)
            {
                return;
            }
        }
        else if (mode == 1)
        {
            // An unload first cancels a load that is still pending; if the slot has no sprite,
            // nothing more is recorded.
            if ((tileBytes[slotIdx] & 1) != 0)
            {
                tileBytes[slotIdx] = 0;
            }
            if (sprites[slotIdx] == null)
            {
                return;
            }
        }
        tileBytes[slotIdx] = (byte) (1 << mode | funcVals);
        creditStyles[slotIdx] = (short) val;
    }

    /**
     * Returns the first slot from si up to 156 that has a load or unload request, or -1. Held
     * slots are never returned.
     */
    private static int findNextSlot(int si)
    {
        for (int i = si; i < 157; i++)
        {
            if ((tileBytes[i] & 3) != 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts slots whose load request is still pending; a completed load has bit 1 cleared and is
     * not counted.
     */
    private static int countActiveSlots()
    {
        int c = 0;
        for (int i = 0; i < 157; i++)
        {
            if ((tileBytes[i] & 1) != 0)
            {
                c++;
            }
        }
        return c;
    }

    /**
     * Builds a 16-bit mask of the slot's animations that are loaded, or merely cached when the
     * slot has option bit 32. An empty slot gives 0.
     */
    private static int getSlotMask(int si)
    {
        if (sprites[si] == null)
        {
            return 0;
        }
        int res = 0;
        for (int i = 0; i < 16; i++)
        {
            if (sprites[si].isLoaded(i)
                    || ((tileBytes[si] & 32) != 0 && sprites[si].isCached(i)))
            {
                res |= 1 << i;
            }
        }

        return res;
    }

    /**
     * Works through Animator requests the same way flushSlots works through slots: loadSlot
     * returns false after an actual load attempt, which ends the pass. The result is true while a
     * nonzero entry remains past the stopping point.
     */
    private static boolean hasPendingLoads()
    {
        int nearby = findNextPending(0);
        for (boolean end = nearby == -1; !end;)
        {
            boolean loaded = loadSlot(nearby);
            nearby = findNextPending(nearby + 1);
            end = !loaded || nearby == -1;
        }

        if (nearby >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean loadSlot(int si)
    {
        boolean b = false;
        // A zero entry needs no work, and returning true lets the pass continue.
        if (byteTable[si] == 0)
        {
            return true;
        }
        if ((byteTable[si] & 5) != 0)
        {
            if (Animator.isLoaded(si))
            {
                return true;
            }
            try
            {
                // Entries below 50 load directly from path "/3". Higher entries read stream 17 +
                // (si - 50) of resource "/3", so entry 52 reads stream 19, and the resource is
                // released straight after.
                if (si < 50)
                {
                    Animator.loadFromPath("/3", si, false);
                }
                else
                {
                    setResourceName("/3");
                    byte buf[] = decodeStream(17 + (si - 50));
                    Animator.loadFromData(buf, assetReadPosition, si, false);
                    releaseResources();
                }
                // Only bit 1 is cleared, so an entry loaded through bit 4 stays nonzero and later
                // passes take the already-loaded return. On an exception the byte is left as it
                // was, so a later pass tries again.
                byteTable[si] &= 0xfe;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if ((byteTable[si] & 10) != 0)
        {
            // An unload request counts as done when the entry is not loaded. The request byte is
            // left unchanged in both cases.
            if (!Animator.isLoaded(si))
            {
                return true;
            }
            try
            {
                Animator.unload(si);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            b = true;
        }
        return b;
    }

    /**
     * Sets a plain load request for an Animator entry that is not yet loaded, replacing any other
     * bits in its byte.
     */
    private static void markSlot(int si, int par1)
    {
        if (Animator.isLoaded(si))
        {
            return;
        }
        byteTable[si] = 1;
    }

    /**
     * Returns the first nonzero entry from si up to 82, or -1.
     */
    private static int findNextPending(int si)
    {
        for (int i = si; i < 83; i++)
        {
            if (byteTable[i] != 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts only entries with a load request on bit 1; requests made through bit 4 are not
     * counted.
     */
    private static int countPending()
    {
        int c = 0;
        for (int i = 0; i < 83; i++)
        {
            if ((byteTable[i] & 1) != 0)
            {
                c++;
            }
        }
        return c;
    }

    /**
     * Installs a menu: keeps list for labels, copies it into itemFlags (which must hold
     * list.length entries) and restores the cursor. The cursor comes from counterB[itemIndex], or
     * 0 for a negative index, and falls back to 0 when it lies past the end. The view then scrolls
     * so the cursor sits on the last of 9 rows: cursor 12 gives top row 4, with rows 4 to 12
     * visible.
     */
    private static void setItemList(int itemIndex, int list[], int offsetY)
    {
        itemList = list;
        itemCount = list.length;
        for (int i = 0; i < itemCount; i++)
        {
            itemFlags[i] = list[i];
        }

        cameraY = 0;
        cameraTargetY = 9;
        cameraX = itemIndex >= 0 ? counterB[itemIndex] : 0;
        if (cameraX > itemCount)
        {
            cameraX = 0;
        }
        if (cameraX > cameraTargetY - 1)
        {
            cameraY = cameraX - (cameraTargetY - 1);
        }
    }

    /**
     * Deletes an entry equal to val by shifting the later entries down one place. The shift reads
     * itemFlags[i + 1] up to index itemCount, so the array needs one spare slot. itemCount then
     * drops by one, and the cursor and view are clamped as in setItemList.
     */
    private static void removeItem(int val, boolean dup)
    {
        boolean removed = false;
        for (int i = 0; i < itemCount; i++)
        {
            if (itemFlags[i] == val)
            {
                itemFlags[i] |= 0x80000000;
                removed = true;
            }
            if (removed)
            {
                itemFlags[i] = itemFlags[i + 1];
            }
        }

        if (removed)
        {
            itemCount--;
            if (cameraX > itemCount)
            {
                cameraX = 0;
            }
            if (cameraX > cameraTargetY - 1)
            {
                cameraY = cameraX - (cameraTargetY - 1);
            }
        }
    }

    /**
     * Replaces the first entry equal to oldVal. The comparison includes flag bits, so a disabled
     * entry does not match its plain value.
     */
    private static void replaceItem(int oldVal, int newVal)
    {
        for (int i = 0; i < itemCount; i++)
        {
            if (itemFlags[i] == oldVal)
            {
                itemFlags[i] = newVal;
                return;
            }
        }

    }

    /**
     * The cursor moves up on keys 1 or 8 and down on keys 2 or 14. forcedAction overrides the key
     * unless it is -1, and the view scrolls to keep the cursor inside the visible rows.
     */
    private static void moveSelection()
    {
        int op = lastPressedKey();
        if (forcedAction != -1)
        {
            op = forcedAction;
        }

        // 向上移动，跳过已禁用的项
        if (op == 1 || op == 8)
        {
            do
            {
                if (--cameraX < cameraY)
                {
                    cameraY--;
                }
                if (cameraX < 0)
                {
                    cameraX = itemCount - 1;
                    // Wrapping past the top jumps to the last entry and shows the final page: with
                    // 12 entries the cursor becomes 11 and the top row becomes 3.
                    cameraY = 0 > itemCount - cameraTargetY ? 0 : itemCount - cameraTargetY;
                }
            } while ((itemFlags[cameraX] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
        // 向下移动，跳过已禁用的项
        if (op == 2 || op == 14)
        {
            do
            {
                if (++cameraX > cameraY + cameraTargetY - 1)
                {
                    cameraY++;
                }
                // Wrapping past the bottom goes back to entry 0 with the view at the top.
                if (cameraX == itemCount)
                {
                    cameraX = 0;
                    cameraY = 0;
                }
            } while ((itemFlags[cameraX] & 0x80000000) == 0x80000000);
            needsRedraw = true;
        }
    }

    /**
     * Moves fadeLevel by cursorOffset on each call and returns true on the call where the fade
     * ends, either fully open at 300 or closed at 0. A nonzero pendingAction with no fade running
     * starts a close. At 0 the action runs and is cleared, and actions 2 and 3 open the fade
     * again.
     */
    private static boolean updateFade(boolean finished)
    {
        if (pendingAction != 0 && fadeDirection == 0)
        {
            fadeDirection = -1;
        }
        if (fadeDirection > 0)
        {
            fadeLevel += cursorOffset;
            needsRedraw = true;
            if (fadeLevel > 300)
            {
                fadeLevel = 300;
                fadeDirection = 0;
                return true;
            }
        }
        else if (fadeDirection < 0)
        {
            fadeLevel -= cursorOffset;
            needsRedraw = true;
            if (fadeLevel <= 0)
            {
                fadeLevel = 0;
                fadeDirection = 0;
                // Actions 4 and 1 both play clip 18 after changing level; action 4 goes to
                // gameMode and action 1 to level 4.
                if (pendingAction == 4)
                {
                    setLevel(gameMode);
                    playClip(1, 18, false);
                }
                else if (pendingAction == 1)
                {
                    setLevel(4);
                    playClip(1, 18, false);
                }
                else if (pendingAction == 2)
                {
                    flagToggle = true;
                    fadeDirection = 1;
                }
                else if (pendingAction == 3)
                {
                    flagToggle = false;
                    fadeDirection = 1;
                }
                pendingAction = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the framed panel clipped to a centred band whose width follows the fade. fadeLevel 150
     * gives width 400 starting at x 200, and 300 gives the full 800.
     */
    private static void drawBackground(int par1, int par2)
    {
        int width = 800 * fadeLevel / 300;
        int posX = 800 - width >> 1;
        Graphics g = screenGraphics;
        boolean fullClip = true;
        if (Config.rotated && g != screenGraphics)
        {
            fullClip = false;
        }
        setClipRect(g, posX, 0, width, 480, fullClip, screenHeight);
        fillPixels(-2147483393);
        // The body and header strips are filled first and then both are outlined in white, so the
        // outlines sit on top of the fill.
        drawTiledRect(screenGraphics, 10, 40, 780, 420);
        drawTiledRect(screenGraphics, 10, 10, 780, 20);
        screenGraphics.setColor(16777215);
        drawRectMirrored(screenGraphics, 10, 40, 780, 420);
        drawRectMirrored(screenGraphics, 10, 10, 780, 20);
    }

    /**
     * Draws up to 9 visible rows starting at cameraY, 21 pixels apart, between two slanted bars.
     * The first row sits at 250 - (rows - 1) * 10, so nine rows run from y 170 to y 338. The style
     * of sprite 152 is saved at the start and restored at the end.
     */
    private static void drawItemList(int par1)
    {
        Graphics g = screenGraphics;
        int max = cameraTargetY;
        if (itemCount < cameraTargetY)
        {
            max = itemCount;
        }
        int i = 250 - (max - 1) * 10;
        screenGraphics.setColor(16777215);
        drawSlantedBar(400, i - 16, 0, 5);
        int codei1 = sprites[152].getStyle();
        for (int pri = 0; pri < (itemCount < cameraTargetY ? itemCount : cameraTargetY); pri++)
        {
            int draw = (cameraY + pri) % itemCount;
            if (draw < 0)
            {
                i += 21;
            }
            else
            {
                String s1;
                if (itemList != null)
                {
                    int codej = itemFlags[draw] & 0xfffffff;
                    s1 = getStringAt(codej);
                }
                else
                {
                    // When there is no list, each label is string 0 followed by the row's 1-based
                    // number.
                    s1 = new StringBuffer().append(getStringAt(0)).append(" ").append(draw + 1).toString();
                }
                sprites[152].layoutText(s1.toUpperCase(),
                        null);
                // layoutText sets Sprite.lastTextHeight, which sizes the selection band around the
                // row's y.
                int fontH = Sprite.lastTextHeight;
                // 样式: 0 选中, 1 普通, 2 禁用, 3 高亮
                if ((itemFlags[draw] & 0x80000000) == 0x80000000)
                {
                    sprites[152].setStyle(2);
                }
                else if (pri + cameraY == cameraX)
                {
                    sprites[152].setStyle(0);
                    if ((itemFlags[draw] & 0x20000000) == 0x20000000)
                    {
                        sprites[152].setStyle(3);
                    }
                    // The selected row is backed by two gradient halves, 390 and 389 pixels wide,
                    // that meet at x 401.
                    int fillTop = i - (fontH >> 1);
                    fillGradientRect(11, fillTop, 780 >> 1, fontH, 2236962, -1, 8);
                    fillGradientRect(11 + (780 >> 1), fillTop, (780 >> 1) - 1, fontH, 2236962, -1, 4);
                }
                else
                {
                    sprites[152].setStyle(1);
                    if ((itemFlags[draw] & 0x20000000) == 0x20000000)
                    {
                        sprites[152].setStyle(3);
                    }
                }
                if ((itemFlags[draw] & 0x40000000) == 0x40000000)
                {
                    hasIcon = Renderer.drawImage(screenGraphics, gameImages[1], 779, i + 2, 24);
                }
                sprites[152].drawText(screenGraphics, s1.toUpperCase(),
                        400, i, 3);
                i += 21;
            }
        }
        // Steps back to the last drawn row so the lower bar sits 16 pixels below it.
        i -= 21;
        sprites[152].setStyle(codei1);
        g.setColor(16777215);
        drawSlantedBar(400, i + 16, 1, 5);
    }

    /**
     * Resets the stats of map mapIndex, which must be 0 to 3. playerStats gets a fresh zeroed row
     * of 394 ints and levelBytes keeps its existing byte row, and the same start values go into
     * both. Because the levelBytes row is kept between calls, indexes not written here keep their
     * old bytes there, while in playerStats they are 0. playerStats itself must already be
     * allocated.
     */
    private static void initMap(int mapIndex)
    {
        if (levelBytes == null)
        {
            levelBytes = new byte[4][394];
        }
        if (levelBytes[mapIndex] == null)
        {
            levelBytes[mapIndex] = new byte[394];
        }
        playerStats[mapIndex] = new int[394];
        playerStats[mapIndex][14] = levelBytes[mapIndex][14] = 0;
        playerStats[mapIndex][15] = levelBytes[mapIndex][15] = 0;
        playerStats[mapIndex][16] = levelBytes[mapIndex][16] = -1;
        playerStats[mapIndex][17] = levelBytes[mapIndex][17] = -1;

        playerStats[mapIndex][11] = levelBytes[mapIndex][11] = 0;
        playerStats[mapIndex][12] = levelBytes[mapIndex][12] = 0;
        playerStats[mapIndex][13] = levelBytes[mapIndex][13] = -1;
        playerStats[mapIndex][18] = levelBytes[mapIndex][18] = 0;
        playerStats[mapIndex][19] = levelBytes[mapIndex][19] = 0;
        playerStats[mapIndex][20] = levelBytes[mapIndex][20] = -1;
        playerStats[mapIndex][21] = levelBytes[mapIndex][21] = 0;
        playerStats[mapIndex][22] = levelBytes[mapIndex][22] = 0;
        playerStats[mapIndex][23] = levelBytes[mapIndex][23] = -1;
        playerStats[mapIndex][24] = levelBytes[mapIndex][24] = 0;
        playerStats[mapIndex][25] = levelBytes[mapIndex][25] = -1;
        playerStats[mapIndex][26] = levelBytes[mapIndex][26] = -1;
        playerStats[mapIndex][27] = levelBytes[mapIndex][27] = 0;
        playerStats[mapIndex][28] = levelBytes[mapIndex][28] = -1;
        playerStats[mapIndex][29] = levelBytes[mapIndex][29] = -1;
        playerStats[mapIndex][30] = levelBytes[mapIndex][30] = -1;
        playerStats[mapIndex][31] = levelBytes[mapIndex][31] = -1;
        playerStats[mapIndex][32] = levelBytes[mapIndex][32] = -1;
        playerStats[mapIndex][33] = levelBytes[mapIndex][33] = -1;
        playerStats[mapIndex][34] = levelBytes[mapIndex][34] = -1;

        playerStats[mapIndex][35] = levelBytes[mapIndex][35] = -1;
        playerStats[mapIndex][36] = levelBytes[mapIndex][36] = 0;
        playerStats[mapIndex][37] = levelBytes[mapIndex][37] = -1;
        playerStats[mapIndex][38] = levelBytes[mapIndex][38] = -1;
        playerStats[mapIndex][39] = levelBytes[mapIndex][39] = -1;
        playerStats[mapIndex][40] = levelBytes[mapIndex][40] = 2;
        playerStats[mapIndex][41] = levelBytes[mapIndex][41] = -1;
        // Each pass also clears the next three bytes, so levelBytes is zeroed over 42 to 79 while
        // playerStats covers only 42 to 76. The loop at 182 does the same for 182 to 191.
        for (int i = 0; i < 35; i++)
        {
            playerStats[mapIndex][i + 42] = levelBytes[mapIndex][i + 42] = 0;
            levelBytes[mapIndex][i + 42 + 1] = 0;
            levelBytes[mapIndex][i + 42 + 2] = 0;
            levelBytes[mapIndex][i + 42 + 3] = 0;
        }

        for (int i = 0; i < 7; i++)
        {
            playerStats[mapIndex][i + 182] = levelBytes[mapIndex][i + 182] = 0;
            levelBytes[mapIndex][i + 182 + 1] = 0;
            levelBytes[mapIndex][i + 182 + 2] = 0;
            levelBytes[mapIndex][i + 182 + 3] = 0;
        }

        for (int i = 0; i < 35; i++)
        {
            playerStats[mapIndex][i + 322] = levelBytes[mapIndex][i + 322] = 0;
        }

        // Only playerStats gets 1 at index 322; levelBytes keeps 0 there.
        playerStats[mapIndex][322] = 1;
        playerStats[mapIndex][357] = levelBytes[mapIndex][357] = 0;
        playerStats[mapIndex][358] = levelBytes[mapIndex][358] = 0;
        playerStats[mapIndex][359] = levelBytes[mapIndex][359] = 0;
        playerStats[mapIndex][360] = levelBytes[mapIndex][360] = 0;
        playerStats[mapIndex][361] = levelBytes[mapIndex][361] = 0;
        playerStats[mapIndex][362] = levelBytes[mapIndex][362] = 0;
        // Indexes 363 to 372 are cleared in levelBytes only.
        for (int i = 0; i < 10; i++)
        {
            levelBytes[mapIndex][i + 363] = 0;
        }

        playerStats[mapIndex][377] = levelBytes[mapIndex][377] = 0;
        playerStats[mapIndex][378] = levelBytes[mapIndex][378] = 0;
        playerStats[mapIndex][379] = levelBytes[mapIndex][379] = 0;
        playerStats[mapIndex][380] = levelBytes[mapIndex][380] = 0;
        playerStats[mapIndex][376] = levelBytes[mapIndex][376] = 0;
        playerStats[mapIndex][381] = levelBytes[mapIndex][381] = 0;
        for (int i = 0; i < 7; i++)
        {
            playerStats[mapIndex][i + 382] = levelBytes[mapIndex][i + 382] = 0;
        }

        playerStats[mapIndex][389] = levelBytes[mapIndex][389] = 0;
        // Index 391 starts at 1 in both arrays, while index 390 is not written.
        playerStats[mapIndex][391] = levelBytes[mapIndex][391] = 1;
    }

}
