import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Canvas {

    /** Font height, used for text layout. */
    public static int fontHeight = font.getHeight();
    protected static final byte ROW_COUNT = 5;
    protected static final byte COL_COUNT = 7;

    static byte screenState = -3;
    /** Frame counter, also used as the page or row index of the current screen. */
    static int animFrame = 0;
    public static int blinkTick = 0;

    GameMain game;
    MusicPlayer menu = new MusicPlayer();
    int panelY = 18;
    byte stateByte;
    byte stepByte;
    boolean enabled;

    byte pendingState = 0;
    String message;
    static String titleText;
    static int menuCursor;
    static String footerText;
    static String[] menuItems;
    /** One entry per character of the parsed text. */
    static String[] saveNames2;
    /** Colour code per character of the parsed text. */
    static char[] lineColors;
    static int scrollStart;
    static int scrollEnd;
    static int creditsTick;
    static int textLineBase;
    /** Portrait id of the dialog speaker, -1 for none. */
    static int counter;
    /** 0 draws the portrait as is, anything else mirrored. */
    static int dialogKind;
    static boolean skipFlag;
    static int linesPerPage = 10;
    /** Cell size of the screen wipes. */
    static byte iconCount = 15;
    static byte wipeStep;

    int[] itemTypes = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 1, 2, 0, 0,
            2, 0, 0, 2, 0, 0, 2, 0, 0, 2,
            0, 0, 2, 0, 2, 0, 2, 0, 2, 0 };

    static int pageCount;
    int itemsPerPage = 9;
    int[] shopItemIds;

    byte[][] buttonRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 } };
    static int globalIndex;
    static byte classCount = 2;
    boolean ready;
    int tries;
    int charIndex;

    private void drawStatusBar(Graphics graphics) {
        if (game.runPendingAction()) {
            setState((byte) 13);
            MapView.camX = GameMain.viewport.clampCamX(game.npcs[game.activeNpc].posX + 8);
            MapView.camY = GameMain.viewport.clampCamY(game.npcs[game.activeNpc].posY - 8);
        } else {
            MapView.setCamera(0, 0);
            if (game.pendingStep != 1) {
                String[] split = splitText(message, 11);
                for (int i = 0; i < split.length; i++) {
                    ResourceGraphics.queueText((byte) 4, split[i], 160, 30 + i * 20, 33,
                            16775337, 3);
                }
            } else {
                // On step 1 a random help text is chosen and stored. Later steps split and draw
                // that same stored message.
                String string = helpTexts[GameMain.randomUpTo(helpTexts.length - 1)];
                message = string;
            }
            ResourceGraphics.queueImage(23, 72, 150, 36, (byte) 0, 3);
            ResourceGraphics.queueImageRegion(162, 86, 170, 0, 0, 148, 25, 20, (byte) 0, 3);
            // The bar is 98 px wide when pendingStep reaches 40, using integer division. For
            // example, step 20 gives 49 px.
            ResourceGraphics.queueImageRegion(162, 111, 177, 25, 25, game.pendingStep * 98 / 40, 10, 20, (byte) 0,
                    3);
        }
    }

    public static void drawWrappedText(String text, int x, int y, int color, int priority, int wrapAt, int anchor) {
        int start = 0;
        int j = 0;
        int length = text.length();
        int end;
        do {
            // Chunks are wrapAt characters, spaced 22 px apart. For example, 25 characters at
            // wrapAt 10 draw 0-10, 10-20 and 20-25 at y, y+22 and y+44.
            end = Math.min(start + wrapAt, length);
            ResourceGraphics.queueText((byte) 4, text.substring(start, end), x, y + j * 22, anchor, color,
                    priority);
            start = end;
        } while (end < length && ++j != 0);
    }

    public void drawOptionList(int x, int y, int priority) {
        // The popup is 7 characters wide plus a 2 px border on each side, and is centred on the
        // 320x240 screen.
        int popupW = 7 * Player2.fontHeight + 4;
        int popupH = menuItems.length * Player2.fontHeight + 4;
        int left = x + (320 - popupW) / 2;
        int top = y + (240 - popupH) / 2;
        drawFramePanel((short) 262, buttonRects, left, top, popupW, popupH, 15062383, priority, false);
        ResourceGraphics.queueRoundRect((byte) 1, left + 2, top + 2 + menuCursor * Player2.fontHeight,
                popupW - 4, Player2.fontHeight, true, 20, 150095, priority);
        for (int i = 0; i < menuItems.length; i++) {
            ResourceGraphics.queueText((byte) 4, menuItems[i], left + popupW / 2, top + 2 + Player2.fontHeight / 2 + i * Player2.fontHeight,
                    33, i == menuCursor ? 16760832 : 7208956, priority);
        }

        // footerText is compared with the literal string "null", which is used as the no-footer
        // marker.
        if (!footerText.equals("null")) {
            drawTitleBar(x, y + 240, priority, false);
            drawWrappedText(footerText, x + 10,
                    y + 240 - 35 + Player2.fontHeight / 2,
                    16777104, priority, 10, 36);
        }
    }

    static void drawTitleBar(int x, int y, int priority, boolean isDialog) {
        if (isDialog) {
            // Dialog title tiles are each one font height wide: a left cap, one tile per title
            // character, then the cap image mirrored on the right.
            int len = titleText.length();
            ResourceGraphics.queueImageRegion(189, x, y - 46, 0, 0, fontHeight, 26, 36, (byte) 0, priority);// 左常量
            for (int i = 0; i < len; i++) {// 中常量
                ResourceGraphics.queueImageRegion(189, x + fontHeight + i * fontHeight, y - 46, 20, 0,
                        fontHeight, 26, 36, (byte) 0, priority);
            }

            ResourceGraphics.queueImageRegion(189, x + len * fontHeight, y - 46, 0, 0, fontHeight, 26, 36, (byte) 1,
                    priority);// 右常量
        }
        ResourceGraphics.queueImage(254, x, y - 47, 20, (byte) 0, priority);
        ResourceGraphics.queueImage(254, x + 160, y - 47, 20, (byte) 1, priority);

    }

    public static int colorForCode(char code) {
        switch (code) {
            case 'A':
                return 7208956;
            case 'B':
                return 0xff0000;
            case 'C':
                return 16740120;
            // Unknown codes fall back to the same colour as 'A'.
            default:
                return 7208956;
        }
    }

    /**
     * Splits text into single characters; "#X" switches the colour code of the
     * following characters to X.
     */
    public static void parseColoredText(String raw) {
        // Each '#' removes itself and the code character after it from the output, so every '#'
        // must be followed by exactly one non-'#' code. For example, "ab#Bcd" has length 6 and
        // gives 4 entries: a and b with 'A', c and d with 'B'.
        int len = raw.length();
        int count = len;

        for (int i = 0; i < len; i++) {
            if (raw.charAt(i) == '#') {
                count -= 2;
            }
        }

        saveNames2 = new String[count];
        lineColors = new char[count];

        int dst = 0;
        // Text before the first '#' uses code 'A', which is drawn plain rather than outlined.
        char colorFlag = 'A';

        for (int i = 0; i < len; i++) {
            char ch = raw.charAt(i);

            if (ch == '#') {
                i++;
                colorFlag = raw.charAt(i);
            } else {
                saveNames2[dst] = ch + "";
                lineColors[dst] = colorFlag;
                dst++;
            }
        }
    }

    public static void showDialog(int portrait, int side, String title, String raw, boolean typewriter) {
        counter = portrait;
        dialogKind = side;
        scrollStart = 0;
        scrollEnd = 0;
        titleText = title;
        if (!titleText.equals("null")) {
        }
        textLineBase = scrollStart;
        parseColoredText(raw);
        setState(typewriter ? (byte) 21 : (byte) 10);
    }

    public static void drawDialog(int originX, int originY, int priority) {
        int total = saveNames2.length;

        if (skipFlag) {
            skipFlag = false;
            // This is checked before paging, so a skip press once every character is visible
            // closes the dialog instead of opening an empty page.
            if (scrollEnd >= total) {
                closeDialog();
                return;
            }

            // Each page holds 20 characters (two lines of 10). A skip press while the page is
            // still typing reveals the rest of the page, and a press on a full page moves on to
            // the next one. For example, with 45 characters the pages are 0-19, 20-39 and 40-44.
            if (scrollEnd < scrollStart + 10 * 2) {
                scrollEnd = Math.min(scrollStart + 10 * 2, total);
            } else {
                scrollStart = scrollEnd;
            }
        }

        drawTitleBar(originX, originY + 240, 5000, true);

        int textX = originX + fontHeight / 2;
        int textY = originY + 240 - 34 + fontHeight / 2;

        // titleText uses the same "null" string to mean no speaker name.
        if (!titleText.equals("null")) {
            ResourceGraphics.queueTextOutline((byte) 4, titleText, textX + 2, textY - 23, 36, 3091200,
                    16777104, priority + 1);// 姓名

        }

        if (counter != -1) {
            final String headPrefix = "head";
            // Portrait 12 reuses the head4 image. Both 12 and 4 draw a cropped region, and 12 adds
            // two extra pieces on top.
            String assetName = headPrefix + ((counter == 12) ? "4" : String.valueOf(counter));
            short headIndex = GameMain.findStringIndex(assetName);
            if (headIndex != -1 && counter < 13) {
                if (counter != 12 && counter != 4) {
                    // The portrait is right-aligned to the screen edge. Portrait 7 is pushed 35 px
                    // further right.
                    ResourceGraphics.queueImage(headIndex, originX + (320 - ResourceGraphics.getImage(headIndex).getWidth()) + ((counter == 7) ? 35 : 0),
                            originY + 240 - 47, 36,
                            dialogKind == 0 ? (byte) 0 : (byte) 1, priority);// 头像
                } else {
                    int srcY = 0;
                    int srcH = 157;
                    int srcX = 39;
                    int srcW = 122;
                    ResourceGraphics.queueImageRegion(headIndex, originX + 320 - ResourceGraphics.getImage(headIndex).getWidth() + srcX,
                            originY + 240 - 47, srcX, srcY,
                            srcW, srcH, 36,
                            dialogKind == 0 ? (byte) 0 : (byte) 1, priority);// 头像1

                    if (counter == 12) {
                        ResourceGraphics.queueImageRegion(headIndex, originX + 320 - ResourceGraphics.getImage(headIndex).getWidth() + 99,
                                originY + 240 - 47, 0, 17, 39, 73, 36,
                                dialogKind == 0 ? (byte) 0 : (byte) 1, priority);// 头像1
                        ResourceGraphics.queueImageRegion(headIndex, originX + 320 - ResourceGraphics.getImage(headIndex).getWidth() + 130, originY + 240 - 114, 9, 103, 21, 37,
                                36,
                                dialogKind == 0 ? (byte) 0 : (byte) 1, priority);// 头像1
                    }
                }
            }
        }

        int lineIndex = 0;
        int segStart;
        int segEnd = segStart = scrollStart;
        // This is a do-while, so it runs at least once. When scrollEnd equals scrollStart it draws
        // nothing and exits, because segEnd is clamped to scrollEnd.
        do {
            segEnd = Math.min(segStart + 10, scrollEnd);
            for (int i = segStart; i < segEnd; i++) {
                // Characters with any colour code other than 'A' are drawn with a black outline.
                if (lineColors[i] != 'A') {
                    ResourceGraphics.queueTextOutline((byte) 4, saveNames2[i],
                            textX + (i - segStart) * Player2.fontHeight,
                            textY + 20 * lineIndex, 36,
                            0x0, colorForCode(lineColors[i]), priority);
                } else {

                    ResourceGraphics.queueText((byte) 4, saveNames2[i],
                            textX + (i - segStart) * Player2.fontHeight,
                            textY + 20 * lineIndex, 36,
                            colorForCode('A'), priority);
                }
            }
            segStart = segEnd;
            lineIndex++;

        } while (segEnd < scrollEnd);

        // Typewriter reveal adds one character per frame until the current page or the text runs
        // out. The skip branch above is what moves scrollStart.
        if (scrollEnd < Math.min(scrollStart + 10 * 2, total)) {
            scrollEnd++;
        }
    }

    public static void closeDialog() {
        setState((byte) 7);
    }

    public static void showMessage(String raw, boolean typewriter) {
        scrollStart = 0;
        scrollEnd = 0;
        creditsTick = 0;
        textLineBase = scrollStart;
        parseColoredText(raw);
        setState(typewriter ? (byte) 21 : (byte) 51);
    }

    public static void drawCreditsScroll(int originX, int originY, int priority) {
        int total = saveNames2.length;
        // The reveal adds one character per frame from 0, so the screen closes about 40 frames
        // after the last character appears.
        if (creditsTick > total + 40) {
            closeDialog();
            return;
        }

        drawFrame(0, 4999);

        int textX = originX + 72 + fontHeight / 2;
        int textY = originY + 34 + fontHeight / 2;

        int lineIndex = 0;
        int segStart;
        int segEnd = segStart = scrollStart;
        do {
            // Credits have no page limit. All revealed characters are drawn in rows of
            // linesPerPage characters.
            segEnd = Math.min(segStart + linesPerPage, scrollEnd);
            for (int i = segStart; i < segEnd; i++) {
                if (lineColors[i] != 'A') {
                    ResourceGraphics.queueTextOutline((byte) 4, saveNames2[i],
                            textX + (i - segStart) * Player2.fontHeight,
                            textY + 20 * lineIndex, 36,
                            0x0, colorForCode(lineColors[i]), priority);
                } else {

                    ResourceGraphics.queueText((byte) 4, saveNames2[i],
                            textX + (i - segStart) * Player2.fontHeight,
                            textY + 20 * lineIndex, 36,
                            colorForCode('A'), priority);
                }
            }
            segStart = segEnd;
            lineIndex++;

        } while (segEnd < scrollEnd);
        if (scrollEnd < total) {
            scrollEnd++;
        }
        creditsTick++;
    }

    private void drawFadeIn(Graphics graphics) {
        if (animFrame <= 8) {
            // This is a grid of 15 px cells, 17 rows by 22 columns. Each black square grows 2 px
            // per frame around its cell centre. At frame 8 it is 16 px wide and covers the cell,
            // and from frame 9 on a single full-screen fill replaces the grid.
            for (int row = 0; row < 240 / iconCount + 1; row++) {
                for (int col = 0; col < 320 / iconCount + 1; col++) {
                    ResourceGraphics.queueRoundRect((byte) 1, MapView.camX + col * iconCount + iconCount / 2 - animFrame,
                            MapView.camY + row * iconCount + iconCount / 2 - animFrame, animFrame * 2, animFrame * 2,
                            true, 20, 0, 9999);
                }
            }
        } else {
            ResourceGraphics.queueRoundRect((byte) 1, MapView.camX, MapView.camY, 320, 240, true, 20, 0, 9999);
            // The next state depends on context: menu, then battle (story battles restore the
            // fighters first, and a wiped party goes to state 8), then a finished cutscene, then
            // the map.
            if (GameMain.inMenu) {
                setState((byte) 16);
            } else if (GameMain.inBattle) {
                if (BattleScreen.storyBattle) {
                    GameMain.restoreFighters();
                    setState((byte) 41);
                } else if (game.battle.isPartyWiped()) {
                    setState((byte) 8);
                } else {
                    setState((byte) 41);
                }
            } else if (game.cutsceneDone) {
                setState((byte) 8);
            } else {
                setState((byte) 1);
            }
        }
        animFrame++;
    }

    private void drawWaitScreen() {
        if (animFrame == 1) {
            game.startShake(2, 16777215);
        }

        if (animFrame >= 6) {
            MapView.setCamera(0, 0);
            game.showTextAt(0, 9000);
            ResourceGraphics.queueText((byte) 4, "请稍候", MapView.camX + 160,
                MapView.camY + 240 - 50,
                    33, 16777215, 9000);
            ResourceGraphics.queueText((byte) 4, "0号键自动战斗", MapView.camX + 160,
                MapView.camY + 240 - 30,
                    33, 16777215, 9000);

            // The wait text is shown on frames 6 and 7. The battle round starts only on frame 7,
            // one frame after the text first appears.
            if (animFrame == 7) {
                game.startBattleRound();
                setState((byte) 40);
            }
        }
        animFrame++;
    }

    private void enterLevel() {
        game.resetAllFighters();
        // Fighters are reset just before this call, so their released data can be reclaimed here.
        System.gc();
        GameMain.inBattle = false;
        MapView.camX = GameMain.viewport.clampCamX(game.npcs[game.activeNpc].posX + 8);
        MapView.camY = GameMain.viewport.clampCamY(game.npcs[game.activeNpc].posY - 8);

        menu.play(GameMain.viewport.bgmId, -1);

        // Fighters at zero or below are set back to 1.
        for (int i = 0; i < game.fighters.length; i++) {
            if (game.fighters[i].hp <= 0) game.fighters[i].hp = 1;
        }

        for (int i = 0; i < game.battle.enemyUnits.length; i++) {
            // A wealth-god enemy outside a story battle always triggers state 60. The return makes
            // the message appear only once even if several enemies qualify.
            if (game.battle.enemyUnits[i].wealthGod && !BattleScreen.storyBattle) {
                showMessages(new String[]{"财神显灵啦！"});
                resetBattle();
                setState((byte) 60);
                return;
            }
        }
        // Otherwise there is a 10% chance of the same event, and never in a story battle.
        if (ResourceGraphics.rollPercent(10) && !BattleScreen.storyBattle) {
            showMessages(new String[]{"财神显灵啦！"});
            resetBattle();
            setState((byte) 60);
        } else {
            setState((byte) 13);
        }
    }

    private void onTransitionDone() {
        if (advanceWipe()) {
            setState((byte) 19);
            game.battle.setState((byte) 0);
        }
    }

    /**
     * Render the column wipe and advance its progress.
     * @return true once the wipe has finished
     */
    static boolean advanceWipe() {
        byte cols = (byte) (320 / iconCount + 1);
        int lead = 3;
        // cols is 320/15+1 = 22, so the wipe reports done once wipeStep passes 22 + 15/3 = 27,
        // after 28 drawn frames. wipeStep goes back to 0 so the next wipe starts fresh.
        if (wipeStep > cols + iconCount / lead) {
            wipeStep = 0;
            GameMain.transitionActive = false;
            return true;
        }
        for (int col = 0; col < cols; col++) {
            // Column col starts closing on step col. Its width drops 3 px per step from 12 and is
            // clamped at 0 after 4 steps, while its left edge slides right by the same 3 px.
            if (wipeStep >= col) {
                ResourceGraphics.queueRoundRect((byte) 1,
                        MapView.camX + lead * (wipeStep - col) + col * iconCount, MapView.camY,
                        Math.max(0, 12 - (wipeStep - col) * lead), 240, true, 20, 0, 9999);
            } else {
                // Columns that have not started yet stay fully black across their whole 15 px
                // cell.
                ResourceGraphics.queueRoundRect((byte) 1, MapView.camX + col * iconCount, MapView.camY,
                        iconCount, 240, true, 20, 0, 9999);
            }
        }
        wipeStep++;
        return false;
    }

    private void drawWipeScreen(Graphics graphics) {
        if (advanceWipe()) {
            setState((byte) 15);
            game.pendingStep = 0;
        }
    }

    public void drawPagedMenu(int x, int y, String[] items, int pageSize, int color, int priority) {
        // This is a rounded-up page count. For example, 23 items at 11 per page give 3 pages. An
        // empty list still gives 1 page, because -1/pageSize truncates to 0.
        pageCount = (items.length - 1) / pageSize + 1;

        if (animFrame >= pageCount || animFrame < 0) {
            // This wraps the page index one step past either end (-1 becomes the last page,
            // pageCount becomes 0). It is only correct for indexes in [-pageCount, 2*pageCount).
            animFrame = (animFrame + pageCount) % pageCount;
        }

        int start = animFrame * pageSize;
        for (int i = 0; i < pageSize && start + i < items.length; i++) {
            ResourceGraphics.queueText((byte) 4, items[start + i], x, y + i * 19, 36, color,
                    priority);
        }

        if (animFrame != 0) {// left
            ResourceGraphics.queueText((byte) 4, "<<", MapView.camX + 160 - 4,
                    MapView.camY + 240 - 4,
                    40, blinkTick % 3 == 0 ? 16777215 : 16711680, priority);
        }
        if (animFrame != pageCount - 1) {// right
            ResourceGraphics.queueText((byte) 4, ">>", MapView.camX + 160 + 4,
                    MapView.camY + 240 - 4,
                    36, blinkTick % 3 == 0 ? 16777215 : 16711680, priority);
        }
    }

    private void drawAboutScreen(int x, int y) {

        drawDualFrame(x, y, 320, 240, 0, 0, 0);
        drawFramePanel((short) 263, buttonRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFramePanel((short) 262, buttonRects, x + 8, y + 50, 304, 164, 15062383, 1, false);
        ResourceGraphics.queueText((byte) 4, "关于", x + 160, y + 10 + 16, 33, 0,
                1);

        drawPagedMenu(x + 18, MapView.camY + 50 + 25, creditsLines, 11, 16777157, 9000);
        drawNavButtons(-1, 1, false);
    }

    /**
     * Paint the soft-key buttons from image 261.
     *
     * @param left  index (0..3) of the left button image, or -1 to skip it
     * @param right index (0..3) of the right button image, or -1 to skip it
     * @param battle true to use the second set of anchor coordinates
     */
    public void drawNavButtons(int left, int right, boolean battle) {
        // These are source rectangles (x, y, w, h) of four 41x19 buttons stacked vertically in
        // image 261. left and right index into them.
        byte[][] btns = { { 0x0, 0x0, 41, 19 }, { 0x0, 19, 41, 19 }, { 0x0, 38, 41, 19 },
                { 0x0, 57, 41, 19 } };
        // Each row holds left x, left y, right x and right y. Row 1 is used when battle is true.
        int[][] btnIds = { { 1, 239, 277, 239 },
                { 74, 222, 205, 222 } };

        if (left != -1) {
            int x = MapView.camX + btnIds[battle ? 1 : 0][0], y = MapView.camY + btnIds[battle ? 1 : 0][1];
            ResourceGraphics.queueImageBytes(261, x,
                    y + ((game.inBattle || screenState == 37 || screenState == 35) ? -28 : 0),
                    btns[left], 36, (byte) 0, 9999);

        }
        if (right != -1) {
            int x = MapView.camX + btnIds[battle ? 1 : 0][2], y = MapView.camY + btnIds[battle ? 1 : 0][3];
            ResourceGraphics.queueImageBytes(261, x,
                    y + ((game.inBattle || screenState == 37 || screenState == 35) ? -28 : 0),
                    btns[right], 36, (byte) 0, 9999);

        }
    }

    private void drawHelpScreen(int x, int y) {

        drawDualFrame(x, y, 320, 240, 0, 0, 0);
        drawFramePanel((short) 263, buttonRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFramePanel((short) 262, buttonRects, x + 8, y + 50, 304, 164, 15062383, 1, false);

        itemsPerPage = 7;
        pageCount = (storyLines.length - 1) / itemsPerPage + 1;

        if (animFrame >= pageCount || animFrame < 0) {
            animFrame = (animFrame + pageCount) % pageCount;
        }

        int start = animFrame * itemsPerPage;
        ResourceGraphics.queueText((byte) 4, "帮助", x + 160, y + 10 + 16, 33, 0,
                1);
        for (int i = 0; i < itemsPerPage && start + i < storyLines.length; i++) {
            int[] colors = { 16777157, 7679249, 7208956 };
            ResourceGraphics.queueText((byte) 4, storyLines[start + i], x + 18, MapView.camY + 50 + 22 + i * 19,
                    36, colors[itemTypes[i + animFrame * itemsPerPage]],
                    1);
        }

        if (animFrame != 0) {// left
            ResourceGraphics.queueText((byte) 4, "<<", MapView.camX + 160 - 4,
                    MapView.camY + 240 - 2,
                    40, blinkTick % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (animFrame != pageCount - 1) {// right
            ResourceGraphics.queueText((byte) 4, ">>", MapView.camX + 160 + 4,
                    MapView.camY + 240 - 2,
                    36, blinkTick % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        drawNavButtons(-1, 1, false);
    }

    public void drawShopMenu(int x, int y) {

        // The tick rate is 60 when remainingCounts[1] is 0, and 30 otherwise.
        Fighter.tickRate = (byte) ((SmsPaymentScreen.remainingCounts[1] == 0) ? 60 : 30);

        ResourceGraphics.queueRoundRect((byte) 1, MapView.camX, MapView.camY, 320, 240, true, 20, 0,
                0);
        shopItemIds = new int[] { 1 + 1, 5 + 1, 6 + 1 };

        drawBackground(1);
        SmsPaymentScreen.overlayShown = false;
        String[] labels = { "三倍历练", "购买等级", "驾驭术" };
        // classCount limits how many labels are drawn, so only the first classCount entries
        // appear.
        for (int i = 0; i < classCount; i++) {
            int sx = x + 160 - 80;
            int sy = y + panelY + 25 + i * 22;
            drawLabelButton(sx, sy, 160, 20, 11, animFrame == i,
                    labels[i] + (((i == 0 && SmsPaymentScreen.remainingCounts[2] == 0) || (i == 2 && SmsPaymentScreen.remainingCounts[7] == 0)) ? "已开通" : ""));

        }

        ResourceGraphics.queueText((byte) 4, "商   城", 160 + x, y + 10, 33, 16637824,
                1);

        drawDialogButtons("查看", "取消");

    }

    private void drawSoundSettings(int x, int y) {

        drawDualFrame(x, y, 320, 240, 0, 0, 0);
        drawFramePanel((short) 263, buttonRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawFramePanel((short) 262, buttonRects, x + 8, y + 50, 304, 164, 16777215, 1, false);
        ResourceGraphics.queueText((byte) 4, "声音设置", x + 160, y + 10 + 16, 33, 16777157,
                1);
        ResourceGraphics.queueText((byte) 4, "音量", x + 160 - 40, y + 240 / 2 + 4, 33, 16777157,
                1);
        ResourceGraphics.queueText((byte) 4, MusicPlayer.volume + "%", x + 160 + 30, y + 240 / 2 + 4,
                33, 16777157, 1);
        drawScrollArrow(x + 160 + 30 - 35, y + 240 / 2 + 4, 3, 1);
        drawScrollArrow(x + 160 + 30 + 35, y + 240 / 2 + 4, 1, 1);
        drawNavButtons(-1, 1, false);
    }


}
