import javax.microedition.lcdui.Canvas;

public final class Player2 extends Canvas {
    public static int fontHeight = Player2.font.getHeight();
    protected static final byte COL_COUNT = 7;
    protected static final byte TAB_HEIGHT = 40;
    static byte NO_ITEM = -3;
    public static int blinkTick = 0;
    GameMain game;
    int width = 72;
    int height = 18;
    byte buyMode;
    byte optionCount = 4;
    byte tabCount = 3;
    byte[][] mapCollision;
    byte[] slotIndex;
    byte selectedIndex3;
    static int maxLevel = 10;
    byte[][] sellSlots;
    byte[][] archiveData;
    byte shopType;
    byte actionType;
    int columns = 6;
    int rows = 3;
    boolean confirmed;
    boolean dirty;
    byte gameState = 0;
    static boolean hasSave = false;
    static int counter;
    static byte iconCount = 15;
    byte[][] bagWindow = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    int frameIndex;
    int frameTimer = 0;

    void rebuildSlots() {
        // Both arrays are cleared first, so a missing bag leaves them null.
        this.mapCollision = null;
        this.slotIndex = null;

        if (GameMain.recipeBag == null) {
            System.out.println("背包空！！！");
            return;
        }
        // mapCollision is a packed copy of the qualifying bag rows, and slotIndex holds the
        // original bag index of each packed row. Both loops fill the first free position in the
        // same order, so mapCollision[j] matches slotIndex[j]. Unused slotIndex entries stay -1.
        this.mapCollision = new byte[GameMain.bagSize][3];
        this.slotIndex = new byte[GameMain.bagSize];
        for (int i = 0; i < this.slotIndex.length; ++i) {
            this.slotIndex[i] = -1;
        }

        for (int i = 0; i < GameMain.bagSize; ++i) {
            // Only rows with a nonzero count, type 1 and an item kind of 1 or 3 are kept.
            if (GameMain.recipeBag[i][0] != 0 && GameMain.recipeBag[i][1] == 1 && (this.game.items[GameMain.recipeBag[i][2]].kind == 1 || this.game.items[GameMain.recipeBag[i][2]].kind == 3)) {

                for (int j = 0; j < this.mapCollision.length; ++j) {
                    // A count of 0 marks an unused row.
                    if (this.mapCollision[j][0] == 0) {
                        this.mapCollision[j][0] = GameMain.recipeBag[i][0];
                        this.mapCollision[j][1] = GameMain.recipeBag[i][1];
                        this.mapCollision[j][2] = GameMain.recipeBag[i][2];
                        break;
                    }
                }

                for (int j = 0; j < this.slotIndex.length; ++j) {
                    if (this.slotIndex[j] == -1) {
                        this.slotIndex[j] = (byte) i;
                        break;
                    }
                }
            }
        }
    }

    //滚动位置标记，按页码在范围内均匀分布
    private void drawDistributedMarker(final int x, final int y, final int page, final int pageCount, final int range, final int layer) {
        int icon2Height = Painter.getImage(258).getHeight();
        // Integer division can leave a gap at the bottom, so the last page is pinned to range
        // minus the icon height. A pageCount of 1 or less uses step 0, which avoids dividing by
        // zero. Example: range 60, icon height 10, 6 pages gives step 10, so pages 0 to 4 sit at
        // 0, 10, 20, 30 and 40, and page 5 at 50.
        int step = (pageCount <= 1) ? 0 : ((range - icon2Height) / (pageCount - 1));
        int markY = 0;
        if (page == pageCount - 1) {
            markY = range - icon2Height;
        } else {
            markY = page * step;
        }
        Painter.queueImage(258, x - 4, y + markY, 20, (byte) 0, layer);
    }

    private void drawSlotGrid(final int x, final int y, final byte[][] slots, final int layer) {
        if (slots == null) {
            return;
        }
        // Each row is [count, type, id]. Rows with count 0 are empty and draw nothing. Type 0 is
        // equipment, 1 is items and 2 is raw items.
        for (int slot = 0; slot < slots.length; ++slot) {
            final byte count = slots[slot][0];
            final byte type = slots[slot][1];
            final byte id = slots[slot][2];
            byte icon = 0; /*图标索引*/
            if (count != 0) {
                switch (type) {
                    case 0: {
                        icon = this.game.equipments[id].iconIndex;  /*武器图标索引*/
                        break;
                    }
                    case 1: {
                        icon = this.game.items[id].iconIndex;  /*道具图标索引*/
                        break;
                    }
                    case 2: {
                        icon = this.game.rawItems[id].iconIndex;  /*材料图标索引*/
                        break;
                    }
                    default:
                        break;
                }
                // One page holds columns * rows = 18 cells. A cursor below 18 shows the first
                // page; otherwise only slots 18 and up are drawn. They are shifted back by 18, so
                // slot 20 lands at column 2, row 0.
                if (this.selectedIndex3 < this.columns * this.rows) {  /*光标在第一页*/
                    if (slot < this.columns * this.rows) {
                        Painter.queueImageRegion(157, x + slot % this.columns * 22, y + slot / this.columns * 22, icon * 16, 0, 16, 16, 20, (byte) 0, layer);
                        if (count != 1) {
                            Painter.queueNumber(count, 270, 0, x + 10 + slot % this.columns * 22, y + 16 + slot / this.columns * 22, 6, 7, 1, 1, layer);
                        }
                    }
                } /*光标在第二页*/ else if (slot >= this.columns * this.rows) {
                    Painter.queueImageRegion(157, x + (slot - this.columns * this.rows) % this.columns * 22, y + (slot - this.columns * this.rows) / this.columns * 22, icon * 16, 0, 16, 16, 20, (byte) 0, layer);
                    if (count != 1) {
                        Painter.queueNumber(count, 270, 0, x + 10 + (slot - this.columns * this.rows) % this.columns * 22, y + 16 + (slot - this.columns * this.rows) / this.columns * 22, 6, 7, 1, 1, layer);
                    }
                }
            }
        }
    }

    void drawSellPanel(final int x, final int y, final byte[][] slots, final int layer) {
        Painter.queueImageRegion(170, x, y + 37, 0, 17, 176, 167, 20, (byte) 0, layer);
        this.drawSlotGrid(x + 24, y + 44, slots, layer);  /*1.背包网格*/
        if (slots != null) {
            this.drawDetail(x + 20, y + 100 + 15, slots[this.selectedIndex3], layer);
        } /*2.底部详情框*/
        //光标
        this.drawIcon(x + 32 + this.selectedIndex3 % this.columns * 22,
                y + 8 + 44 + ((this.selectedIndex3 < this.columns * this.rows)
                        ? (this.selectedIndex3 / this.columns) : ((this.selectedIndex3 - this.columns * this.rows) / this.columns)) * 22, 1, layer);
        // The marker follows the cursor's row (index / columns), spread over 6 positions in a
        // 60-pixel range.
        this.drawDistributedMarker(x + 157, y + 45, this.selectedIndex3 / this.columns, 6, 60, layer);
        this.drawCoinBadge(x + 46, y + 177 + 23, layer);
        this.drawNavButtons(0, 1, true);
    }

    /*背包网格界面*/
    void drawBrowsePanel(final int x, final int y, final int layer) {
        this.drawEquipSlot(x, y, layer);

        Painter.queueImage(170, x, y + 21, 20, (byte) 0, layer);
        this.drawCoinBadge(x + 46, y + 177 + 23, layer);
        this.drawNavButtons(0, 1, true);
        if (this.gameState == 0) {
            this.drawSlotGrid(x + 24, y + 44, this.game.skillBag, layer);
        } else if (this.gameState == 1) {
            this.drawSlotGrid(x + 24, y + 44, this.game.recipeBag, layer);
        } else {
            this.drawSlotGrid(x + 24, y + 44, this.game.materialBag, layer);
        }
    }

    //分类标签页
    void drawTabPanel(final int x, final int y, final int layer) {
        this.drawBrowsePanel(x + this.width, y + this.height, layer);
        // The tab cursor moves 50 pixels per gameState value.
        this.drawIcon(x + this.width + 32 + 6 + this.gameState * 50, y + this.height + 29, 1, layer);  /*光标*/

        this.drawDistributedMarker(x + this.width + 157, y + this.height + 45, 0, 6, 60, layer);
    }

    void drawSlotPanel(final int x, final int y, final int layer) {
        drawFrame(0, layer);
        this.drawBrowsePanel(x + this.width, y + this.height, layer);

        this.drawIcon(x + this.width + 32 + this.selectedIndex3 % this.columns * 22,
                y + this.height + 52 + ((this.selectedIndex3 < this.columns * this.rows)
                        ? (this.selectedIndex3 / this.columns) : ((this.selectedIndex3 - this.columns * this.rows) / this.columns)) * 22, 1, layer);

        this.drawDistributedMarker(x + this.width + 157, y + this.height + 45, this.selectedIndex3 / this.columns, 6, 60, layer);
        // gameState 0, 1 and 2 select the skill, recipe and material bag, matching
        // drawBrowsePanel.
        if (this.gameState == 0) {
            this.drawDetail(x + this.width + 20, y + this.height + 115, this.game.skillBag[this.selectedIndex3], layer);
        }
        if (this.gameState == 1) {
            this.drawDetail(x + this.width + 20, y + this.height + 115, this.game.recipeBag[this.selectedIndex3], layer);
        }
        if (this.gameState == 2) {
            this.drawDetail(x + this.width + 20, y + this.height + 115, this.game.materialBag[this.selectedIndex3], layer);
        }
    }

    void drawCoinBadge(final int x, final int y, final int layer) {
        // blinkTick % 4 picks one of four 12-pixel-wide coin frames.
        Painter.queueImageRegion(181, x, y, Player2.blinkTick % 4 * 12, 0, 12, 12, 36, (byte) 0, layer);
        Painter.queueNumber(GameMain.gold, 269, 0, x + 25, y - 1, 8, 10, 0, 3, layer);
    }

    void drawCoinLabel(final int x, final int y, final int layer) {
        Painter.queueImage(182, x, y, 36, (byte) 0, layer);
        Painter.queueNumber(GameMain.gold, 269, 0, x + 16, y - 1, 8, 10, 0, 3, layer);
    }

    //出售确认界面
    private void drawItemDetail(final int x, final int y, final byte[][] slots, final int layer) {
        final byte count = slots[this.selectedIndex3][0];
        final byte type = slots[this.selectedIndex3][1];
        final byte id = slots[this.selectedIndex3][2];
        if (count == 0) {
            setState(Player2.NO_ITEM);
            return;
        }
        int basePrice = 0;
        if (type == 0) {
            basePrice = this.game.equipments[id].price / 10;
        } else if (type == 1) {
            basePrice = this.game.items[id].price;
        } else {
            basePrice = this.game.rawItems[id].price;
        }
        // Sell price is basePrice * maxLevel / 100, which is 10% while maxLevel is 10. Equipment
        // is already divided by 10. Example: equipment price 500 gives basePrice 50, then 50 * 10
        // / 100 = 5 per item.
        final short price = (short) (basePrice * Player2.maxLevel / 100);
        StringBuffer sb = new StringBuffer();
        String itemName;
        if (type == 0) {
            itemName = this.game.equipments[id].name;
        } else if (type == 1) {
            // Item ids of 62 and above are shown with a "-配方" suffix. The purchase message at the
            // bulk buy uses the same rule.
            if (id >= 62) {
                StringBuffer sb2 = new StringBuffer();
                itemName = sb2.append(this.game.items[id].name).append("-配方").toString();
            } else {
                itemName = this.game.items[id].name;
            }
        } else {
            itemName = this.game.rawItems[id].name;
        }
        final String label = sb.append(itemName).append("×").append(count).toString();
        this.drawFramePanel((short) 262, this.bagWindow, x + this.width + 15, y + this.height + 55, 144, 64, 15062383, layer, false);
        Painter.queueText((byte) 4, new StringBuffer().append("以").append(price * count).append("两出售").toString(), x + 160, y + this.height + 67, 33, 14582580, layer);
        Painter.queueText((byte) 4, label, x + 160, y + this.height + 82, 33, 7679249, layer);
        this.drawToggle(x, y + this.height + 95, 10, 0, layer);
        if (this.confirmed) {
            final GameMain game = this.game;
            // Selling always pays at least 1, even when the rounded price times count is 0.
            game.gold += Math.max(1, price * count);
            this.game.consumeRow(slots, this.selectedIndex3, count, (byte) 33, true);
            setState((byte) 25);
            this.showMessages(new String[]{new StringBuffer().append("获得金钱").append(Math.max(1, price * count)).append("两").toString()});
            // This runs on every draw pass, so confirmed is cleared to make the sale happen only
            // once per confirmation.
            this.confirmed = false;
        }
    }

    public void setSellItems(final byte[] ids) {
        this.sellSlots = new byte[GameMain.bagSize][3];
        // Rows past ids.length keep count 0, so they read as empty.
        for (int i = 0; i < ids.length; ++i) {
            this.sellSlots[i][0] = 1;
            this.sellSlots[i][1] = 0;
            this.sellSlots[i][2] = ids[i];
        }
    }

    public void drawSellPage(final int x, final int y, final byte[][] slots, final int layer) {
        this.drawSellPanel(x + this.width, y + this.height - 25, slots, layer);
    }

    public void buySelected(final int x, final int y, final int layer) {
        final byte count = this.archiveData[this.selectedIndex3][0];
        final byte type = this.archiveData[this.selectedIndex3][1];
        final byte id = this.archiveData[this.selectedIndex3][2];
        if (count == 0) {
            setState(Player2.NO_ITEM);
            return;
        }
        final short price = (short) (this.game.equipments[id].price * Player2.maxLevel / 100);
        final String name = this.game.equipments[id].name;
        this.drawFramePanel((short) 262, this.bagWindow, x + 88, y + 88, 144, 64, 15062383, layer, false);
        Painter.queueText((byte) 4, new StringBuffer().append("以").append(price).append("两购买").toString(), x + 88 + 72, y + 88 + 12, 33, 14582580, layer);
        Painter.queueText((byte) 4, name, x + 88 + 72, y + 88 + 32, 33, 7679249, layer);
        this.drawToggle(x, y + 88 + 43, 10, 0, layer);
        if (this.confirmed) {
            if (count == 0) {
                setState((byte) 35);
                this.confirmed = false;
                return;
            }
            // Bag room is checked before gold, so a full bag never charges. Short gold leaves the
            // bag untouched and calls SmsPaymentScreen.resumeSend(8).
            if (this.game.hasRoom(this.game.skillBag)) {
                if (this.game.gold >= price) {
                    this.game.gold -= price;
                    this.game.addRecipeEntry(this.archiveData[this.selectedIndex3], this.game.skillBag);
                    this.showMessages(new String[]{new StringBuffer().append("买入 ").append(name).append("×").append(count).toString()});
                } else {
                    this.showMessages(new String[]{"钱不够了"});
                    SmsPaymentScreen.resumeSend(8);
                }
            } else {
                this.showMessages(new String[]{"包裹已经满了"});
            }
            // Every confirmed attempt returns to state 35 and clears confirmed, whatever the
            // outcome.
            setState((byte) 35);
            this.confirmed = false;
        }
    }

    public void initBuyItems(final byte[] ids) {
        // Shop type 0 rows take 12 bytes: count, type, id, three stat bonuses, then three holes of
        // two bytes each. The other shop types take only count, type and id.
        this.archiveData = new byte[GameMain.bagSize][(this.shopType == 0) ? 12 : 3];
        for (int i = 0; i < ids.length; ++i) {
            if (this.shopType == 0) {
                // Each bonus has a magnitude from randomUpTo of the range field and a sign chosen
                // by randomUpTo(9) < 5. A zero range gives no bonus.
                final byte atkBonus = (byte) ((this.game.equipments[i].atkRange == 0) ? 0 : (this.game.randomUpTo(this.game.equipments[i].atkRange) * ((this.game.randomUpTo(9) < 5) ? 1 : -1)));
                final byte defBonus = (byte) ((this.game.equipments[i].defRange == 0) ? 0 : (this.game.randomUpTo(this.game.equipments[i].defRange) * ((this.game.randomUpTo(9) < 5) ? 1 : -1)));
                final byte spdBonus = (byte) ((this.game.equipments[i].spdRange == 0) ? 0 : (this.game.randomUpTo(this.game.equipments[i].spdRange) * ((this.game.randomUpTo(9) < 5) ? 1 : -1)));
                byte[] bits = new byte[12];
                bits[0] = 1;
                bits[1] = 0;
                bits[2] = ids[i];  /*装备编号*/
                bits[3] = atkBonus;  /*攻击力浮动*/
                bits[4] = defBonus;  /*防御力浮动*/
                bits[5] = spdBonus;  /*速度浮动*/
                // -1 in bytes 6, 8 and 10 marks a hole that does not exist.
                bits[6] = -1;
                bits[7] = 0;
                bits[8] = -1;
                bits[9] = 0;
                bits[10] = -1;
                bits[11] = 0;
                final byte slotCount = this.game.countFreeSlotsFew();
                if (slotCount > 0) {
                    // This opens slotCount holes by setting their first byte to 0. Example:
                    // slotCount 2 sets bytes 6 and 8.
                    for (int j = 6; j < slotCount * 2 + 6; j += 2) {
                        bits[j] = 0;
                    }
                    // 随机生成孔位属性，每孔两字节
                    for (int k = 6; k < Math.min(slotCount, this.game.slotLimit(slotCount)) * 2 + 6; k += 2) {
                        bits[k] = (byte) this.game.randomRange(32, 44);
                        bits[k + 1] = this.game.countFreeSlotsSmall();
                    }
                }

                for (int j = 0; j < bits.length; ++j) {
                    this.archiveData[i][j] = bits[j];
                }
            } else {
                this.archiveData[i][0] = 1;
                this.archiveData[i][1] = this.shopType;
                this.archiveData[i][2] = ids[i];
            }
        }
    }

    public void buyInBulk(final int x, final int y, final int layer) {
        final byte count = this.archiveData[this.selectedIndex3][0];
        final byte type = this.archiveData[this.selectedIndex3][1];
        final byte id = this.archiveData[this.selectedIndex3][2];
        if (count == 0) {
            setState(Player2.NO_ITEM);
            return;
        }
        short price = 0;
        String name = "";
        switch (this.shopType) {
            case 1: {
                price = (short) (this.game.items[id].price * Player2.maxLevel / 100);
                name = this.game.items[id].name;
                break;
            }
            case 2: {
                price = (short) (this.game.rawItems[id].price * Player2.maxLevel / 100);
                name = this.game.rawItems[id].name;
                break;
            }
        }
        this.drawFramePanel((short) 262, this.bagWindow, x + 88, y + 88, 155, 64, 15062383, layer, false);
        // actionType is the quantity chosen, so the shown total is price * actionType.
        Painter.queueText((byte) 4, new StringBuffer().append("以").append(price * this.actionType).append("两购买").toString(), x + 88 + 72, y + 88 + 12, 33, 14582580, layer);
        Painter.queueNumber(this.actionType, 269, 0, x + 88 + 72 - 35, y + 88 + 37, 8, 10, 0, 1, layer);
        this.drawScrollArrow(x + 88 + 72 - 20, y + 88 + 32 - 5, 0, layer);
        this.drawScrollArrow(x + 88 + 72 - 20, y + 88 + 32 + 5, 2, layer);
        Painter.queueText((byte) 4, name, x + 88 + 72 + 5, y + 88 + 32 + Player2.fontHeight / 2, 36, 7679249, layer);
        this.drawToggle(x, y + 88 + 43, 10, 0, layer);
        if (this.confirmed) {
            if (count == 0) {
                setState((byte) 37);
                this.confirmed = false;
                return;
            }
            if (this.game.hasRoom((this.shopType == 1) ? this.game.recipeBag : this.game.materialBag)) {
                if (this.game.gold >= price * this.actionType) {
                    final GameMain game = this.game;
                    game.gold -= price * this.actionType;
                    // The new entry's count is the chosen quantity. Its type equals shopType, so
                    // shop 1 fills the recipe bag and shop 2 the material bag.
                    this.game.addRecipeEntry(new byte[]{this.actionType, this.shopType, id}, (this.shopType == 1) ? this.game.recipeBag : this.game.materialBag);
                    this.showMessages(new String[]{new StringBuffer().append("买入 ").append(name).append((id >= 62) ? "-配方" : "").append("×").append(this.actionType).toString()});
                } else {
                    this.showMessages(new String[]{"钱不够了"});
                    SmsPaymentScreen.resumeSend(8);
                }
            } else {
                this.showMessages(new String[]{"包裹已经满了"});
            }
            // During battle, control returns to the battle state 12 instead of this screen's state
            // 37.
            if (GameMain.inBattle) {
                this.game.battle.setState((byte) 12);
            } else {
                setState((byte) 37);
            }
            this.confirmed = false;
        }
    }
}
