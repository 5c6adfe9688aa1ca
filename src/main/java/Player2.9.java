import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Canvas {
    public static int fontHeight = ((Player2)null).font.getHeight();

    protected static final byte MODE_LEARN = 2;
    protected static final byte ROW_COUNT = 5;
    protected static final byte COL_COUNT = 7;
    protected static final byte STATE_JOIN = 16;
    protected static final byte STATE_WAIT = 58;
    SmsPaymentScreen player;
    static byte screenState = (byte)-3;
    static int animFrame = 0;
    public static int blinkTick = 0;

    static byte mode;
    GameMain game;
    MusicPlayer menu = new MusicPlayer();

    int panelX = 72;
    int panelY = 18;
    byte buyMode;
    byte listIndex;
    byte gridCols = 4;
    byte gridRows = 3;
    byte[] equipped;
    byte[][] candidates;
    boolean dirty;
    byte menuChoice = 0;
    static int counter;
    static byte iconCount = 15;
    static int pageCount;
    int itemsPerPage = 9;
    static boolean keyHeld;
    boolean rightHeld = false;
    boolean upHeld = false;
    static boolean downHeld = false;
    static boolean fireHeld = false;
    public static boolean fireKey = false;
    public static byte messageTick;
    public static String[] messages;
    public static boolean gameOver;
    static int spriteCount;
    byte lastState;
    int tickerPos = 0;
    byte[][] buttonRects = {
            {0, 0, 16, 16},
            {16, 0, 16, 16},
            {32, 0, 16, 16}
    };
    int buyIndex;
    int materialKind;
    byte quantity;
    byte selectedCard = -1;
    int enchantLevel;
    static int pageIndex;
    int animStep = 0;
    int frameCounter;

    public void keyReleased(int keyCode) {
        // Any key release clears every held flag, not only the flag for that key.
        keyHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        fireHeld = false;
        fireKey = false;
        switch (screenState) {
        case 7:
            game.onCharKey(keyCode);
            break;
        default:
            break;
        }
    }

    private void drawReturningPrompt(int xOf, int yOf) {
        drawFrame(0, 1);
        int margin = 90;
        int top = 108;
        drawFramePanel((short)262, buttonRects, xOf + margin, yOf + top, 140, 24, 15062383, 1, false);
        ResourceGraphics.queueText((byte)4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", xOf + margin + 70, yOf + top + 12, 33, 7208956, 2);
        // Cleanup runs only on the frame where animFrame is 1, so the prompt has already been
        // queued once at frame 0 before the heavier work.
        if (animFrame == 1) {
            if (MapView.showNotice) {
                game.clearWorld();
            } else {
                ResourceGraphics.releaseUnusedTiles(new int[0]);
            }
        }
        animFrame++;
        // The prompt stays up until animFrame passes 10, then the screen switches to state 2.
        if (animFrame > 10) {
            setState((byte)2);
        }
    }

    /**
     * This overlays messages without changing state. drawMessages clears gameOver when the slide
     * finishes.
     */
    public static void showMessages(String[] text) {
        messageTick = 0;
        messages = text;
        gameOver = true;
    }

    public static void startMessages(String[] text) {
        messageTick = 0;
        messages = text;
        setState((byte)42);
    }

    public void drawMessages() {
        if (messages == null) {
            return;
        }
        int n = messages.length;
        // Each line is 20 px tall plus 4 px of padding. For example, 2 lines give a height of 44,
        // so the box top is camY + 98 around a centre at camY + 120.
        int boxHeight = 4 + 20 * n;
        // Horizontal offset per tick: the box slides in from the right (160, 80, 40), holds at 0,
        // then slides out to the left. Ticks above 15 are clamped to the last entry.
        int[] shift = {160, 80, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, -80, -160, -320};
        drawFramePanel((short)262, buttonRects, MapView.camX + shift[Math.min(messageTick, 15)], MapView.camY + 120 - boxHeight / 2, 320, boxHeight, 15062383, 9999, false);
        for (int i = 0; i < n; i++) {
            ResourceGraphics.queueText((byte)4, messages[i], MapView.camX + 160 + shift[Math.min(messageTick, 15)], MapView.camY + 120 - boxHeight / 2 + 12 + i * 20, 33, 7208956, 9999);
        }
        if (screenState == 42) {
            // In state 42 the tick stops at 4, the slot where the shift is 0, so the box stays
            // centred. This method never moves it past 4 by itself.
            if (messageTick < 4 || messageTick > 4) {
                messageTick++;
            }
        } else {
            messageTick++;
        }
        // After 15 ticks the overlay ends. Only a message started from state 42 changes state,
        // going to 19 in battle and to 7 otherwise.
        if (messageTick >= 15) {
            messageTick = 0;
            gameOver = false;
            if (screenState == 42) {
                GameMain game2 = game;
                setState(GameMain.inBattle ? (byte)19 : (byte)7);
            }
        }
    }

    private void drawSortedSprites(Graphics g) {
        // Sorting before drawing makes lower layers paint first and higher layers paint on top.
        sortSpriteOrder();
        spriteCount = ResourceGraphics.queueCount;
        for (int i = 0; i < ResourceGraphics.queueCount; i++) {
            ResourceGraphics.drawQueuedEntry(g, ResourceGraphics.queueSlots[i]);
        }
        // The queue is emptied after each draw so the next frame starts with no entries.
        ResourceGraphics.queueCount = 0;
    }

    // Insertion sort of the queued slots by their layer
    private void sortSpriteOrder() {
        int i = 0;
        for (int j = 1; j < ResourceGraphics.queueCount; j++) {
            if (ResourceGraphics.layer[ResourceGraphics.queueSlots[j]] >= ResourceGraphics.layer[ResourceGraphics.queueSlots[j - 1]]) {
                continue;
            }
            i = ResourceGraphics.queueSlots[j];
            int k = j - 1;
            // A do-while is safe here because the test above has already shown that slot j-1 has a
            // higher layer than slot j, so at least one shift is always needed.
            do {
                ResourceGraphics.queueSlots[k + 1] = ResourceGraphics.queueSlots[k];
            } while (--k >= 0 && ResourceGraphics.layer[i] < ResourceGraphics.layer[ResourceGraphics.queueSlots[k]]);
            ResourceGraphics.queueSlots[k + 1] = i;
        }
    }

    public void showNotify() {
        // The screen remembers the interrupted state and switches to state 9. States 9 and 100 are
        // excluded so lastState is not overwritten with 9 and state 100 keeps its place.
        if (screenState > 0 && screenState != 9 && screenState != 100) {
            lastState = screenState;
            screenState = 9;
        }
        if (screenState == 100) {
            MusicPlayer musicPlayer = menu;
            musicPlayer.resume();
        }
        repaint();
    }

    public void hideNotify() {
        MusicPlayer musicPlayer = menu;
        musicPlayer.stop();
        repaint();
    }

    void drawTicker(int x, int y, int w, int h, String s) {
        tickerPos = drawScrollingText(x, y, w, h, s, tickerPos);
    }

    static int drawScrollingText(int x, int y, int w, int h, String message, int pos) {
        int i = 0;
        int n = message.length();
        // A stored position can be past the end when the message has changed to a shorter one, so
        // it restarts from 0.
        if (pos >= n + w) {
            pos = 0;
        }
        char[] buffer = new char[n];
        buffer = message.toCharArray();
        // This draws the window of w characters that ends at pos, 18 px per character. As pos runs
        // from 0 to n+w-1, the text enters from the right and has fully left before it wraps.
        for (i = pos - w; i < pos; i++) {
            if (i >= 0 && i < n) {
                ResourceGraphics.queueText((byte)4, new String(new char[] {buffer[i]}), x + (i - pos + w) * 18, y + fontHeight / 2, 36, 16777215, 9550);
            }
        }
        // The text advances one step every h blink ticks. h must not be 0, or the modulo throws
        // ArithmeticException.
        if (blinkTick % h == 0) {
            pos++;
            if (pos >= n + w) {
                pos = 0;
            }
        }
        return pos;
    }

    /**
     * frame[0] is the corner tile, frame[1] the vertical edge tile and frame[2] the horizontal
     * edge tile. frame[0][2] and frame[0][3] give the tile width and height. The last byte
     * argument selects a mirrored variant for each side and corner.
     */
    public void drawFramePanel(short g, byte[][] frame, int x, int y, int w, int h, int color, int depth, boolean resetTimer) {

        ResourceGraphics.queueRoundRect((byte)1, x + 3, y + 3, w - 6, h - 6, true, 20, 2558464, depth);
        // This counts the edge tiles between the two corners. A remainder adds one tile that
        // overlaps the far corner, so no gap is left. For example, w=140 with 16 px tiles gives
        // 140/16-2=6, plus 1 for the remainder of 12, which makes 7 tiles.
        byte cols = (byte)(w / frame[0][2] - 2);
        byte rows = (byte)(h / frame[0][3] - 2);
        if (w % frame[0][2] != 0) {
            cols += 1;
        }
        if (h % frame[0][3] != 0) {
            rows += 1;
        }
        for (int i = 0; i < cols; i++) {
            ResourceGraphics.queueImageBytes(g, x + frame[0][2] + i * frame[0][2], y, frame[2], 20, (byte)0, depth);
            ResourceGraphics.queueImageBytes(g, x + frame[0][2] + i * frame[0][2], y + h - frame[0][3], frame[2], 20, (byte)2, depth);
        }
        for (int i = 0; i < rows; i++) {
            ResourceGraphics.queueImageBytes(g, x, y + frame[0][3] + i * frame[0][3], frame[1], 20, (byte)0, depth);
            ResourceGraphics.queueImageBytes(g, x + w - frame[0][2], y + frame[0][3] + i * frame[0][3], frame[1], 20, (byte)1, depth);
        }
        ResourceGraphics.queueImageBytes(g, x, y, frame[0], 20, (byte)0, depth);
        ResourceGraphics.queueImageBytes(g, x + w - frame[0][2], y, frame[0], 20, (byte)1, depth);
        ResourceGraphics.queueImageBytes(g, x, y + h - frame[0][3], frame[0], 20, (byte)2, depth);
        ResourceGraphics.queueImageBytes(g, x + w - frame[0][2], y + h - frame[0][3], frame[0], 20, (byte)3, depth);
    }

    void drawItemPanel(int xOf, int yOf, int p) {
        drawFrame(0, p);
        drawEquipSlot(xOf, yOf, p);
        ResourceGraphics.queueImage(171, xOf, yOf + 21, 20, (byte)0, p);
        drawNavButtons(2, 1, true);
    }

    void drawTabPanel2(int xOf, int yOf, int p) {
        drawItemPanel(xOf + panelX, yOf + panelY, p);
        drawIcon(xOf + panelX + 105 + materialKind * 42, yOf + panelY + 38, 1, p);
        drawItemRow(xOf + panelX + 7, yOf + panelY + 43, materialKind == 0 ? GameMain.learnedRecipesA : GameMain.learnedRecipesB, p);
    }

    void drawDetailPanel(int xOf, int yOf, int p) {
        drawItemPanel(xOf + panelX, yOf + panelY, p);
        drawIcon(xOf + panelX + 105 + materialKind * 42, yOf + panelY + 38, 1, p);
        drawItemRow(xOf + panelX + 7, yOf + panelY + 43, materialKind == 0 ? GameMain.learnedRecipesA : GameMain.learnedRecipesB, p);
        int rows = 4;
        if ((materialKind == 0 && GameMain.learnedRecipesA != null)
                || (materialKind == 1 && GameMain.learnedRecipesB != null)) {
            drawOptionList(xOf + panelX + 82, yOf + panelY + 72, materialKind == 0 ? (int) GameMain.learnedRecipesA[buyIndex] : (int) GameMain.learnedRecipesB[buyIndex], p);
            // The cursor row matches the 25 px spacing and 4-row pages used by drawItemRow.
            drawIcon(xOf + panelX + 42, yOf + panelY + 43 + buyIndex % rows * 25, 1, p);
            drawRecipeList(xOf + panelX + 9, yOf + panelY + 152, materialKind == 0 ? GameMain.learnedRecipesA[buyIndex] : GameMain.learnedRecipesB[buyIndex], p);
            drawDistributedMarker(xOf + panelX + 71, yOf + panelY + 32, buyIndex, materialKind == 0 ? GameMain.learnedRecipesA.length : GameMain.learnedRecipesB.length, 97, p);
        }
    }

    void drawQuantityDialog(int xOf, int yOf, int p) {
        int boxX = 96;
        int boxY = 88;
        drawFramePanel((short)262, buttonRects, MapView.camX + boxX, MapView.camY + boxY, 128, 64, 15062383, p, false);
        ResourceGraphics.queueText((byte)4, "\u8bf7\u9009\u62e9\u6570\u91cf", xOf + boxX + 64, yOf + boxY + 14, 33, 16777215, p);
        // Two-digit quantities are shifted 6 px to keep the number centred.
        ResourceGraphics.drawNumber(quantity, 191, 0, xOf + boxX + (quantity > 9 ? 66 : 60), yOf + boxY + 40, 13, 14, 1, 1, p);
        ResourceGraphics.queueImageRegion(261, xOf + boxX + 2, yOf + boxY + 62, 0, 0, 41, 19, 36, (byte)0, p);
        ResourceGraphics.queueImageRegion(261, xOf + boxX + 85, yOf + boxY + 62, 0, 19, 41, 19, 36, (byte)0, p);
        drawScrollArrow(xOf + boxX + 64 - 30, yOf + boxY + 33, 3, p);
        drawScrollArrow(xOf + boxX + 64 + 30, yOf + boxY + 33, 1, p);
    }

    void applyRewardItems() {
        Formula entry = GameMain.formulas[materialKind == 0 ? GameMain.learnedRecipesA[buyIndex] : GameMain.learnedRecipesB[buyIndex]];
        // Materials are stored as (kind, count) pairs and each cost scales with quantity.
        for (int i = 0; i < entry.materials.length; i += 2) {
            // 99 marks a gold cost instead of a material
            if (entry.materials[i] == 99) {
                GameMain game3 = game;
                GameMain.gold -= 300 * quantity;
                continue;
            }
            byte row = GameMain.findRowByKind(GameMain.materialBag, entry.materials[i]);
            game.consumeRow(GameMain.materialBag, row, (int) entry.materials[i + 1] * quantity, (byte)0, false);
        }
        // A catalystKind of 99 means the formula needs no catalyst.
        if (entry.catalystKind != 99) {
            byte row = GameMain.findRowByKind(GameMain.recipeBag, entry.catalystKind);
            game.consumeRow(GameMain.recipeBag, row, (int) entry.catalystCount * quantity, (byte)0, false);
        }
        GameMain game8 = game;
        GameMain.addRecipeEntry(new byte[] {quantity, 1, entry.resultId}, GameMain.recipeBag);
        showMessages(new String[] {"\u5f97\u5230" + GameMain.items[entry.resultId].name + "X" + quantity});
        setState((byte)54);
    }

    void drawRecipeList(int xOf, int yOf, byte idx, int p) {
        // This overwrites the shared itemsPerPage field as a side effect.
        itemsPerPage = 2;
        String[] lines = splitText(new String("\u914d\u5236" + GameMain.formulas[idx].name + "," + GameMain.items[GameMain.formulas[idx].resultId].description), 8);
        // The page count rounds up at 2 lines per page. For example, 5 lines give 3 pages, and an
        // empty array still gives 1.
        pageCount = (lines.length - 1) / itemsPerPage + 1;
        // An index one step out of range wraps around: -1 becomes the last page and pageCount
        // becomes 0.
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (byte)((pageIndex + pageCount) % pageCount);
        }
        int start = pageIndex * itemsPerPage;
        for (int i = 0; i < itemsPerPage && start + i < lines.length; i++) {
            ResourceGraphics.queueText((byte)4, lines[start + i], xOf, yOf + fontHeight / 2 + i * 20, 36, 16777215, p);
        }
        if (pageCount > 1) {
            drawPageArrow(1, xOf + 150, yOf + 30, p);
        }
    }

    void drawItemRow(int xOf, int yOf, byte[] arr, int p) {
        if (arr == null) {
            return;
        }
        int height = 4;
        // This shows the block of 4 rows that contains buyIndex. For example, buyIndex 6 shows
        // rows 4 to 7.
        for (int i = buyIndex / height * height; i < Math.min(arr.length, buyIndex / height * height + height); i++) {
            ResourceGraphics.queueText((byte)4, GameMain.formulas[arr[i]].name, xOf, yOf + fontHeight / 2 + (i - buyIndex / height * height) * 25, 36, 16777215, p);
        }
    }

    void drawOptionList(int xOf, int yOf, int idx, int p) {
        int[] rowColors = {0, 16711680};
        game.buildFormulaRequirements(idx);
        for (int i = 0; i < GameMain.formulaLines.length; i++) {
            // formulaKinds entries index rowColors, so only the values 0 and 1 are valid.
            ResourceGraphics.queueText((byte)4, GameMain.formulaLines[i], xOf, yOf + fontHeight / 2 + i * 25, 36, rowColors[GameMain.formulaKinds[i]], p);
        }
    }

    void drawCardFrame(int xOf, int yOf, int p) {
        drawFrame(0, p);
        short[][] cardPositions = {{30, 89, 146}, {66, 40, 66}};
        drawEquipSlot(xOf, yOf, p);
        ResourceGraphics.queueImage(169, xOf, yOf + 21, 20, (byte)0, p);
        if (selectedCard != -1) {
            ResourceGraphics.queueImageRegion(157, xOf + 81, yOf + 82, GameMain.itemTypes[GameMain.skillBag[selectedCard][2]].icon * 16, 0, 16, 16, 36, (byte)0, p);
            for (int i = 6; i < GameMain.skillBag[selectedCard].length; i += 2) {
                // A slot id of -1 means the slot is absent and nothing is drawn for it.
                if (GameMain.skillBag[selectedCard][i] == -1) {
                    continue;
                }
                ResourceGraphics.queueImageRegion(62, xOf + cardPositions[0][(i - 6) / 2] - 11, yOf + cardPositions[1][(i - 6) / 2] + 11, GameMain.skillBag[selectedCard][i] == 0 ? 23 : 0, 110, 22, 22, 36, (byte)0, p);
            }
        }
        drawNavButtons(0, 1, true);
    }

    /**
     * candidates and equipped are built as parallel arrays. Rows with a count of 0 and skills
     * whose first slot is -1 are left out.
     */
    void rebuildCardIndex() {
        candidates = null;
        equipped = null;
        for (int i = 0; i < GameMain.skillBag.length; i++) {
            GameMain game2 = game;
            if (GameMain.skillBag[i][0] == 0) {
                continue;
            }
            GameMain game3 = game;
            if (GameMain.skillBag[i][6] == -1) {
                continue;
            }
            GameMain game4 = game;
            byte[][] tmp = candidates;
            GameMain game5 = game;
            candidates = GameMain.appendRow(tmp, GameMain.skillBag[i]);
            GameMain game6 = game;
            equipped = GameMain.appendByte(equipped, (byte)i);
        }
    }

    /**
     * Only recipeBag rows holding items of type 8 are listed as candidates.
     */
    void rebuildStoneIndex() {
        candidates = null;
        equipped = null;
        for (int i = 0; i < GameMain.recipeBag.length; i++) {
            GameMain game2 = game;
            if (GameMain.recipeBag[i][0] == 0) {
                continue;
            }
            GameMain game3 = game;
            Item[] arr = GameMain.items;
            GameMain game4 = game;
            if (arr[GameMain.recipeBag[i][2]].type != 8) {
                continue;
            }
            GameMain game5 = game;
            byte[][] tmp = candidates;
            GameMain game6 = game;
            candidates = GameMain.appendRow(tmp, GameMain.recipeBag[i]);
            GameMain game7 = game;
            equipped = GameMain.appendByte(equipped, (byte)i);
        }
    }

    void drawCardWithIcon(int xOf, int yOf, int p) {
        drawCardFrame(xOf + panelX, yOf + panelY, p);
        drawIcon(xOf + panelX + 89, yOf + panelY + 74, 1, p);
    }

    void drawCardSlots(int xOf, int yOf, int p) {
        drawCardFrame(xOf + panelX, yOf + panelY, p);
        drawSealSlots(xOf + panelX, yOf + panelY, p);
        drawDetail(xOf + panelX + 10, yOf + panelY + 122, candidates[listIndex], p);
    }

    void drawCardStats(int xOf, int yOf, int p) {
        drawCardFrame(xOf + panelX, yOf + panelY, p);
        // Enchant slots sit at skillBag indices 6, 8 and 10 with their counts at 7, 9 and 11, so
        // enchantLevel must be 0 to 2.
        byte value = GameMain.skillBag[selectedCard][enchantLevel * 2 + 7];
        byte magicId = GameMain.skillBag[selectedCard][enchantLevel * 2 + 6];
        ResourceGraphics.queueText((byte)4, new StringBuffer().append("[").append(magicId == 0 ? "\u7a7a" : GameMain.items[magicId].name).append("]").toString(), xOf + panelX + 10, yOf + panelY + 122 + 9 + fontHeight / 2, 36, 16771963, p);
        if (GameMain.skillBag[selectedCard][enchantLevel * 2 + 6] != 0) {
            ResourceGraphics.queueText((byte)4, new StringBuffer().append("\u6570\u91cf\uff1a").append(value).toString(), xOf + panelX + 10, yOf + panelY + 122 + 9 + fontHeight / 2 + 20, 36, 10449204, p);
            String[] attrLabels = { "", "\u751f\u547d", "\u5185\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u95ea\u907f", "\u53cd\u51fb", "\u8fde\u51fb", "\u7206\u51fb", "\u53cd\u5f39", "\u5438\u8840", "\u4e2d\u6bd2", "\u6bd2\u6297", "\u660f\u6297" };
            ResourceGraphics.queueText((byte)4, new StringBuffer().append(attrLabels[GameMain.items[magicId].attribute]).append("+").append((int) GameMain.items[magicId].attributeBonus * value).toString(), xOf + panelX + 10, yOf + panelY + 122 + 9 + fontHeight / 2 + 20 * 2, 36, 10449204, p);
        }
        short[][] offsets = { { 30, 89, 146 }, { 66, 40, 66 } };
        drawIcon(xOf + panelX + offsets[0][enchantLevel], yOf + panelY + offsets[1][enchantLevel], 1, p);
    }

    void drawCardPreview(int xOf, int yOf, int p) {
        drawCardFrame(xOf + panelX, yOf + panelY, p);
        drawSealSlots(xOf + panelX, yOf + panelY, p);
        drawDetail(xOf + panelX + 10, yOf + panelY + 122, candidates[listIndex], p);
    }

    void drawSealDialog(int xOf, int yOf, int p) {
        drawCardPreview(xOf, yOf, p);
        int boxX = 96;
        int boxY = 88;
        drawFramePanel((short)262, buttonRects, MapView.camX + boxX, MapView.camY + boxY, 128, 64, 15062383, p, false);
        String[] msgArr = null;
        if (isSameSeal()) {
            msgArr = new String[] {"\u9644\u5370\uff1a" + GameMain.items[candidates[listIndex][2]].name };
        } else {
            msgArr = new String[] {"\u9644\u5370\uff1a" + GameMain.items[candidates[listIndex][2]].name,
                    "\u4f1a\u66ff\u6362" + GameMain.items[GameMain.skillBag[selectedCard][enchantLevel * 2 + 6]].name };
        }
        for (int i = 0; i < msgArr.length; i++) {
            ResourceGraphics.queueText((byte)4, msgArr[i], xOf + boxX + 64, yOf + boxY + 14 + i * 20, 33, 16777215, p);
        }
        ResourceGraphics.queueImageRegion(261, xOf + boxX + 2, yOf + boxY + 62, 0, 0, 41, 19, 36, (byte)0, p);
        ResourceGraphics.queueImageRegion(261, xOf + boxX + 85, yOf + boxY + 62, 0, 19, 41, 19, 36, (byte)0, p);
    }

    /**
     * An empty slot (id 0) or the same seal counts as the same seal. Either way applySeal stacks
     * the count instead of resetting it.
     */
    boolean isSameSeal() {
        byte current = GameMain.skillBag[selectedCard][enchantLevel * 2 + 6];
        byte chosen = candidates[listIndex][2];
        if (current == 0 || current == chosen) {
            return true;
        }
        return false;
    }

    void applySeal() {
        byte magicId = candidates[listIndex][2];
        if (isSameSeal()) {
            GameMain.skillBag[selectedCard][enchantLevel * 2 + 7] += 1;
        } else {
            GameMain.skillBag[selectedCard][enchantLevel * 2 + 7] = 1;
        }
        GameMain.skillBag[selectedCard][enchantLevel * 2 + 6] = (byte)magicId;
        // equipped maps each candidate back to its recipeBag row. Both arrays must be rebuilt
        // after consuming, since rows may have changed.
        game.consumeRow(GameMain.recipeBag, equipped[listIndex], 1, (byte)0, false);
        setState((byte)57);
    }

    void drawSealSlots(int xOf, int yOf, int p) {
        int cellsPerRow = 6;
        // This shows the block of 6 candidates that contains listIndex, spaced 22 px apart.
        for (int i = listIndex / cellsPerRow * cellsPerRow;
             i < Math.min(candidates.length, listIndex / cellsPerRow * cellsPerRow + cellsPerRow);
             i++) {
            byte count = candidates[i][0];
            byte kind = candidates[i][1];
            byte col = candidates[i][2];
            byte icon = 0;
            // Only kinds 0 and 1 set an icon; any other kind falls back to icon 0.
            if (kind == 0) {
                icon = GameMain.itemTypes[col].icon;
            } else if (kind == 1) {
                icon = GameMain.items[col].icon;
            }
            ResourceGraphics.queueImageRegion(157, xOf + 25 + (i - listIndex / cellsPerRow * cellsPerRow) * 22, yOf + 96, (int) icon * 16, 0, 16, 16, 20, (byte)0, p);
            // Stack counts appear only for more than one item.
            if (count > 1) {
                ResourceGraphics.drawNumber(count, 270, 0, xOf + 35 + (i - listIndex / cellsPerRow * cellsPerRow) * 22, yOf + 112, 6, 7, 1, 1, p);
            }
            if (listIndex / cellsPerRow * cellsPerRow != 0) {
                drawScrollArrow(xOf + 14, yOf + 104, 3, p);
            }
            if (candidates.length > listIndex / cellsPerRow * cellsPerRow + cellsPerRow) {
                drawScrollArrow(xOf + 162, yOf + 104, 1, p);
            }
            drawIcon(xOf + 33 + listIndex % cellsPerRow * 22, yOf + 104, 1, p);
        }
    }
}
