import javax.microedition.lcdui.Canvas;

/**
 * A canvas that draws the inventory detail, action menus, skill panels and the discard dialog. The
 * static paging and action fields are shared by every instance.
 */
public final class Player2 extends Canvas {

    public static int fontHeight = font.getHeight();

    protected static final byte MODE_LEARN = 2;

    protected static final byte COL_COUNT = 7;

    protected static final byte dialogSprite = 53;

    static byte NO_ITEM = -3;

    public static int blinkTick;

    static {
        blinkTick = 0;
    }

    static byte mode;

    GameMain game;

    int panelX = 72;
    int panelY = 18;

    byte buyMode;

    byte selectedIndex3;

    static int maxLevel = 10;

    int columns = 6;

    static byte actionMode;
    static byte actionCount;

    byte[] pendingIds;

    byte pressMode;

    boolean dirty;

    static int pageCount;

    int itemsPerPage = 9;

    byte[][] buttonRects = {{0, 0, 16, 16}, {16, 0, 16, 16},
            {32, 0, 16, 16}};

    static int pageIndex;

    byte frameCounter2;

    private void drawDetail(int x, int y, byte[] entry, int layer) {
        if (entry == null) {
            return;
        }
        byte flag = entry[0];
        byte itemIndex = entry[2];
        byte type = entry[1];
        short value = 0;
        int wrapWidth = 7;
        String label = "";
        // Flag 0 marks an empty slot. Nothing is drawn for it, not even the price or the name.
        if (flag == 0) {
            return;
        }
        switch (type) {
            case 0: {
                // The shown value is a percentage of the price, truncated. With maxLevel 10, a
                // price of 250 shows 25. The result is narrowed to short.
                value = (short) (this.game.equipments[itemIndex].price * maxLevel
                        / 100);
                label = this.game.equipments[itemIndex].name;

                this.game.buildItemDescription(entry);
                // This overwrites the shared itemsPerPage field (default 9). Any later reader of
                // the field sees 2 after a detail view.
                this.itemsPerPage = 2;
                // This rounds up to whole pages of two lines each, so 5 lines give 3 pages. With
                // no lines, (0 - 1) / 2 truncates to 0, so the count is 1 and the modulo below
                // never divides by zero.
                pageCount = (GameMain.pendingLines.length - 1)
                        / this.itemsPerPage + 1;
                if (pageIndex >= pageCount || pageIndex < 0) {
                    // A step of one past either end wraps around. With 3 pages, -1 becomes 2 and 3
                    // becomes 0. Because this is a remainder, an index more than one full cycle
                    // below zero would stay negative.
                    pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
                }
                int first = pageIndex * this.itemsPerPage;
                int[] colors = {0x9F7134, 0x999999, 0x339933};
                for (int j = 0; j < this.itemsPerPage
                        && first + j < GameMain.pendingLines.length; j++) {
                    // pendingKinds must stay within 0..2 because it indexes colors.
                    ResourceGraphics.queueText((byte) 4,
                            GameMain.pendingLines[first + j], x,
                            y + 29 + fontHeight / 2 + j * 20,
                            36, colors[GameMain.pendingKinds[first + j]], layer);

                }
                if (pageCount > 1) {
                    drawPageArrow(1, x + 130, y + 63, layer);
                }
                break;
            }
            case 1: {
                value = (short) (this.game.items[itemIndex].price * maxLevel
                        / 100);
                label = this.game.items[itemIndex].name;
                String[] lines;
                // Items from 62 up append the description of item id - 62, taken from just after
                // its first "】". If that mark is missing, indexOf gives -1, cut becomes 0, and the
                // whole text is appended.
                if (itemIndex >= 62) {
                    int cut = this.game.items[itemIndex - 62].description.indexOf("】")
                            + 1;
                    lines = this.splitText(this.game.items[itemIndex].description
                            + this.game.items[itemIndex - 62].description.substring(cut),
                            wrapWidth);
                } else {
                    lines = this.splitText(this.game.items[itemIndex].description,
                            wrapWidth);
                }

                this.itemsPerPage = 2;
                pageCount = (lines.length - 1) / this.itemsPerPage + 1;
                if (pageIndex >= pageCount || pageIndex < 0) {
                    pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
                }
                int first = pageIndex * this.itemsPerPage;
                for (int j = 0; j < this.itemsPerPage
                        && first + j < lines.length; j++) {
                    ResourceGraphics.queueText((byte) 4, lines[first + j], x, y
                            + 29 + fontHeight / 2 + j * 20,
                            36, 0x9F7134, layer);
                }
                if (pageCount > 1) {
                    drawPageArrow(1, x + 130, y + 63, layer);
                }
                break;
            }
            case 2: {
                value = (short) (this.game.rawItems[itemIndex].price * maxLevel
                        / 100);
                label = this.game.rawItems[itemIndex].name;
                String[] lines2 = this.splitText(
                        this.game.rawItems[itemIndex].description, wrapWidth);

                this.itemsPerPage = 2;
                pageCount = (lines2.length - 1) / this.itemsPerPage + 1;
                if (pageIndex >= pageCount || pageIndex < 0) {
                    pageIndex = (byte) ((pageIndex + pageCount) % pageCount);
                }
                int first = pageIndex * this.itemsPerPage;
                for (int j = 0; j < this.itemsPerPage
                        && first + j < lines2.length; j++) {
                    ResourceGraphics.queueText((byte) 4, lines2[first + j], x, y
                            + 29 + fontHeight / 2 + j * 20,
                            36, 0x9F7134, layer);
                }
                if (pageCount > 1) {
                    drawPageArrow(1, x + 130, y + 63, layer);
                }
                break;
            }
        }
        ResourceGraphics.queueImage(182, x + 95, y + 12, 36, (byte) 0, layer);
        ResourceGraphics.drawNumber(value, 270, 0, x + 114, y + 12, 6, 7, 1, 3,
                layer);
        ResourceGraphics.queueText((byte) 4, label, x, y + 9 + fontHeight / 2,
                36, 0xFFEB7B, layer);
    }

    /**
     * Rows in the arrow strip are 13 pixels apart (12 plus 1), so index selects the row.
     */
    private void drawPageArrow(int index, int x, int y, int layer) {
        // blinks: the frame switches every three ticks
        ResourceGraphics.queueImageRegion(195, x - 6, y,
                Player2.blinkTick % 6 > 2 ? 0 : 12, index * (12 + 1), 12, 13,
                36, (byte) 0, layer);
    }

    private void drawFrame(int x, int y, int layer) {
        ResourceGraphics.queueRoundRect((byte) 1, x, y, 29, 17, false, 20, 0x0,
                layer);
        ResourceGraphics.queueRoundRect((byte) 1, x + 1, y + 1, 28, 16, true,
                20, 0xDE8334, layer);
    }

    private void drawOptionList(int x, int y, byte[] options, int layer) {
        for (int i = 0; i < options.length; i++) {
            drawFrame(x, y + i * 17, layer);
            ResourceGraphics
                    .queueImageRegion(
                            268,
                            x + 15 - 11,
                            y + 9 - 5 + i * 17,
                            0,
                            options.length == 2 ? (i == 1 ? 2 : 0) * 11
                                    : options[i] * 11, 23, 11, 20,
                            (byte) 0, layer + 1);
        }
        // The highlight follows the static actionMode, one 17-pixel row per step.
        ResourceGraphics.queueRoundRect((byte) 1, x + 2, y + actionMode * 17 + 2,
                26, 14, true, 20, 0x722511, layer);
    }

    void drawSlot(int x, int y, byte[][] slots) {
        byte flag = slots[this.selectedIndex3][0];
        byte kind = slots[this.selectedIndex3][1];
        byte id = slots[this.selectedIndex3][2];

        // An empty slot switches to the NO_ITEM state instead of opening a menu.
        if (flag == 0) {
            setState(NO_ITEM);
            return;
        }
        int count = getSlotCount(kind, id);
        // actionCount is the highest selectable row index, one less than the option count.
        actionCount = (byte) (count - 1);
        // Columns 0-3 open the menu to the right of the cell and the remaining columns open it to
        // the left, so it stays on the panel.
        int offX = this.selectedIndex3 % this.columns < 4 ? 45 : -9;
        // Fewer rows are drawn lower down. Both 3 and 4 options use 43.
        int offY = count == 1 ? 61 : (count == 2 ? 52 : 43);

        byte[] rows = count == 3 ? new byte[] {0, 1, 2} : new byte[] {0, 1};

        // Consumables 45..59 always get a four-entry list with sprite rows 0, 1, 2 and 6, whatever
        // getSlotCount returned.
        if (kind == 1 && id >= 45 && id <= 59) {
            drawOptionList(x + this.panelX + offX + this.selectedIndex3 % this.columns
                    * 22, y + this.panelY + offY, new byte[] {0, 1, 2,
                    6}, 10);
        } else {
            drawOptionList(x + this.panelX + offX + this.selectedIndex3 % this.columns
                    * 22, y + this.panelY + offY, rows, 10);
        }
    }

    /**
     * Maps a skill id to the first id of its group. Ids outside every range, such as 12-15, 31 and
     * 47 up, give 0.
     */
    byte groupBase(int id) {
        if (id >= 1 && id <= 4)
            return 1;
        if (id >= 5 && id <= 7)
            return 5;
        if (id >= 8 && id <= 11)
            return 8;
        if (id >= 16 && id <= 19)
            return 16;
        if (id >= 20 && id <= 23)
            return 20;
        if (id >= 24 && id <= 26)
            return 24;
        if (id >= 27 && id <= 30)
            return 27;
        if (id >= 32 && id <= 35)
            return 32;
        if (id >= 36 && id <= 39)
            return 36;
        if (id >= 40 && id <= 42)
            return 40;
        if (id >= 43 && id <= 46)
            return 43;
        return 0;
    }

    /**
     * Group starts 1, 8, 16, 20, 27, 32, 36 and 43 span four ids. All others, including the 0
     * returned for ungrouped ids, span three.
     */
    int getGroupWidth(int id) {
        switch (id) {
            case 1:
            case 8:
            case 16:
            case 20:
            case 27:
            case 32:
            case 36:
            case 43:
                return 4;
            case 5:
            case 24:
            case 40:
                return 3;
            default:
                return 3;
        }
    }

    void drawInfoPanel(int x, int y, int extra, int layer) {
        byte id = this.game.recipeBag[this.selectedIndex3][2];
        byte group = groupBase(this.game.items[id].skillId);
        drawFramePanel((short) 262, this.buttonRects, x, y, 320, 240,
                0xE5D56F, layer, false);
        // Items up to 55 list every skill in the group of their linked skill, wrapped at 15.
        // Higher items show only their own skill, wrapped at 10.
        if (id <= 55) {
            String[] names = new String[getGroupWidth(group)];
            String[][] lines = new String[names.length][];
            for (int i = group; i < getGroupWidth(group) + group; i++) {
                names[i - group] = this.game.skills[i].description;
            }
            for (int i = 0; i < names.length; i++) {
                lines[i] = splitText(names[i], 15);
            }
            for (int i = 0; i < lines.length; i++) {
                for (int j = 0; j < lines[i].length; j++) {
                    ResourceGraphics.queueText((byte) 4, lines[i][j], x + 23, y
                                    + 15 + fontHeight / 2
                                    + j * 20 + i
                                    * 20 * lines[i].length,
                            36, 0xFFFFC5, layer);
                }

            }
        } else {

            String[] lines = splitText(
                    this.game.skills[this.game.items[id].skillId].description, 10);
            for (int i = 0; i < lines.length; i++) {
                ResourceGraphics.queueText((byte) 4, lines[i], x + 23, y + 15
                                + fontHeight / 2 + i * 20,
                        36, 0xFFFFC5, layer);
            }

        }
        drawNavButtons(-1, 1, false);
    }

    void refreshPending() {
        this.pendingIds = null;
        for (int i = 0; i < this.game.fighters[this.game.party[this.game.phase]].skillIds.length; i++) {
            if (this.game.fighters[this.game.party[this.game.phase]].skillIds[i] >= 47
                    && this.game.fighters[this.game.party[this.game.phase]].skillIds[i] <= 50) {
                this.pendingIds = GameMain.appendByte(
                        this.pendingIds,
                        this.game.fighters[this.game.party[this.game.phase]].skillIds[i]);
            }
        }
    }

    void loadGroupData() {
        // This must run before skillIds is replaced below. It saves the fighter's skills 47..50,
        // which are re-learned at the end so the reset does not drop them.
        refreshPending();
        switch (this.game.party[this.game.phase]) {
            case 0:
                // When flag 20 is set, party member 0 gets skill 12 as a fifth skill.
                // checkGroupComplete uses the same rule.
                if (Flags.values[20] == 1) {
                    this.game.fighters[this.game.party[this.game.phase]].skillIds = new byte[] {
                            0, 4, 7, 11, 12};
                } else {
                    this.game.fighters[this.game.party[this.game.phase]].skillIds = new byte[] {
                            0, 4, 7, 11, };
                }
                this.game.items[45].skillId = 4;
                this.game.items[45].skillLevel = 4;
                this.game.items[46].skillId = 7;
                this.game.items[46].skillLevel = 3;
                this.game.items[47].skillId = 11;
                this.game.items[47].skillLevel = 4;
                break;
            case 1:
                this.game.fighters[this.game.party[this.game.phase]].skillIds = new byte[] {
                        15, 19, 23, 26, 30};
                this.game.items[48].skillId = 19;
                this.game.items[48].skillLevel = 4;
                this.game.items[49].skillId = 23;
                this.game.items[49].skillLevel = 4;
                this.game.items[50].skillId = 26;
                this.game.items[50].skillLevel = 3;
                this.game.items[51].skillId = 30;
                this.game.items[51].skillLevel = 4;
                break;
            case 2:
                this.game.fighters[this.game.party[this.game.phase]].skillIds = new byte[] {
                        31, 35, 39, 42, 46};
                this.game.items[52].skillId = 35;
                this.game.items[52].skillLevel = 4;
                this.game.items[53].skillId = 39;
                this.game.items[53].skillLevel = 4;
                this.game.items[54].skillId = 42;
                this.game.items[54].skillLevel = 3;
                this.game.items[55].skillId = 46;
                this.game.items[55].skillLevel = 4;
                break;

        }
        if (this.pendingIds != null) {
            for (int i = 0; i < this.pendingIds.length; i++) {
                this.game.learnIfAbsent(
                        this.game.fighters[this.game.party[this.game.phase]],
                        this.pendingIds[i]);
            }
        }
    }

    boolean checkGroupComplete() {
        byte[] expected = {0};
        byte matches = 0;
        switch (this.game.party[this.game.phase]) {
            case 0:
                if (Flags.values[20] == 1) {
                    expected = new byte[] {0, 4, 7, 11, 12};
                } else
                    expected = new byte[] {0, 4, 7, 11};
                break;
            case 1:
                expected = new byte[] {15, 19, 23, 26, 30};
                break;
            case 2:
                expected = new byte[] {31, 35, 39, 42, 46};
                break;

        }
        // Counts every pair of an expected id and a learned id that match.
        for (int i = 0; i < expected.length; i++) {
            for (int j = 0; j < this.game.fighters[this.game.party[this.game.phase]].skillIds.length; j++) {
                if (this.game.fighters[this.game.party[this.game.phase]].skillIds[j] == expected[i]) {
                    matches++;
                }
            }
        }
        System.out.println("num::::::::" + matches);
        // Party member 0 without flag 20 has only four expected skills. Every other case needs
        // five. A duplicate id in skillIds counts once per copy.
        if (Flags.values[20] == 0 && this.game.party[this.game.phase] == 0) {
            return matches == 4;
        } else {
            return matches == 5;
        }
    }

    /**
     * Equipment (kind 0) and raw items (kind 2) always offer 2 actions. Items of category 6 offer
     * 4, items of use type 2 or 3 offer 3, and the rest offer 2.
     */
    int getSlotCount(byte kind, byte id) {
        if (kind == 0 || kind == 2)
            return 2;
        if (this.game.items[id].category == 6) {
            return 4;
        }
        if (this.game.items[id].useType == 3
                || this.game.items[id].useType == 2) {
            return 3;
        } else {
            return 2;
        }

    }

    void selectSlot(byte[][] slots) {
        byte flag = slots[this.selectedIndex3][0];
        byte kind = slots[this.selectedIndex3][1];
        byte id = slots[this.selectedIndex3][2];
        // The row is removed before the state change, so selectedIndex3 now refers to whatever row
        // moved into its place.
        GameMain.removeRowAt(this.selectedIndex3, slots);
        setState((byte) 25);
    }

    private void drawDiscardDialog(int x, int y, byte[][] slots, int layer) {
        int offX = 110;
        int offY = 88;
        drawFramePanel((short) 262, this.buttonRects, x + offX, y + offY, 100,
                64, 0xE5D56F, layer, false);
        byte flag = slots[this.selectedIndex3][0];
        byte kind = slots[this.selectedIndex3][1];
        byte id = slots[this.selectedIndex3][2];
        String label = "";
        String text;
        switch (kind) {
            case 0:
                text = this.game.equipments[id].name;
                break;
            case 1:
                // Stacked items show their count, taken from the flag byte, after an "X".
                // Equipment shows only its name.
                text = this.game.items[id].name + "X" + flag;
                break;
            default:
                text = this.game.rawItems[id].name + "X" + flag;
                break;
        }
        ResourceGraphics.queueText((byte) 4, "确定丢弃", x + offX + 50, y
                        + offY + 12, 33, 0x0, layer);
        ResourceGraphics.queueText((byte) 4, text, x + offX + 50, y + offY
                + 32, 33, 0x752D11, layer);
        drawToggle(x, y + offY + 43, 10, 1, layer);
        for (int i = 0; i < 2; i++) {
            drawFrame(x + offX + 15 + i * 40, y + offY + 43, layer);
        }
        ResourceGraphics.queueImageRegion(268, x + offX + 19, y + offY + 46,
                this.pressMode == 0 ? 23 : 0, 0, 23, 11, 20, (byte) 0,
                layer + 1);
        ResourceGraphics.queueImageRegion(268, x + offX + 19 + 40, y + offY
                + 46, this.pressMode == 1 ? 23 : 0, 33, 23, 11, 20,
                (byte) 0, layer + 1);
        // pressMode 0 or 1 picks the button. The highlight moves 40 pixels per step, matching the
        // button spacing above.
        ResourceGraphics.queueRoundRect((byte) 1, x + offX + 17 + this.pressMode
                * 40, y + offY + 45, 26, 14, true, 20, 0xF5FB, layer + 1);
    }

    private void drawToggle(int x, int y, int width, int state, int layer) {
        // Centres two frames inside a 260-pixel span. With width 10, left is 125 and the second
        // frame is 40 pixels further right.
        int left = (260 - width) / 2;
        for (int i = 0; i < 2; i++) {
            drawFrame(x + left + i * (width + 30), y, layer);
        }
        ResourceGraphics.queueRoundRect((byte) 1, x + left + 2 + this.pressMode
                * (width + 30), y + 2, 26, 14, true, 20, 0x722511, layer);
        // state swaps which of the two sprite rows, 0 and 33, each button shows.
        ResourceGraphics.queueImageRegion(268, x + left + 3, y + 3, 0,
                state == 0 ? 33 : 0, 23, 11, 20, (byte) 0, layer);
        ResourceGraphics.queueImageRegion(268, x + left + 3 + (width + 30),
                y + 3, 0, state == 0 ? 0 : 33, 23, 11, 20, (byte) 0, layer);
    }

    /**
     * True only if the id equals one of the party entries, which are checked in order.
     */
    boolean isKnownId(int id) {
        for (int i = 0; i < this.game.party.length; i++) {
            if (id == this.game.party[i])
                return true;
        }
        return false;
    }

}
