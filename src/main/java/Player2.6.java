import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Canvas {
    protected static final Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static final int keyFire = -5;
    public static final byte charGreen = 103;
    public static final byte charBlue = 98;
    protected static final byte ROW_COUNT = 5;
    protected static final byte COL_COUNT = 7;
    protected static final byte STATE_JOIN = 16;
    protected static final byte ROW_HEIGHT = 18;
    protected static final byte modeCredits = 27;
    protected static final byte modeStory = 30;
    protected static final byte modeArchive = 35;
    protected static final byte TAB_HEIGHT = 40;
    protected static final byte kindB = 43;
    SmsPaymentScreen player;
    /**
     * Painting starts in state -3, so the first screen shown is the splash drawn in the -3 branch
     * of drawLoadingScreen.
     */
    static byte screenState = -3;
    static int animFrame = 0;
    public static int blinkTick = 0;
    static byte mode;
    GameMain game;
    int panelX = 72;
    int panelY = 18;
    byte[][] candidates;
    byte selectedIndex3;
    byte[][] archiveData;
    byte actionType;
    byte charIndex;
    boolean actionPending;
    boolean dirty;
    byte selectedSlot;
    byte pageIndex2;
    boolean busy;
    int introScroll;
    byte menuChoice = 0;
    static byte blockTimer = 0;
    static byte mode2;
    static final byte maxSlots = 10;
    static int counter;
    static byte iconCount = 15;
    public static boolean gameOver;
    boolean pauseRequested = false;
    /**
     * Three 16-pixel-square source regions, side by side.
     */
    byte[][] buttonRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    int buyIndex;
    byte quantity;
    protected static final byte kindC = 65;
    static byte slotCount = 2;
    /**
     * These arrays are sized from slotCount once, at class load. Changing slotCount later does not
     * resize them.
     */
    static byte[][] recordInfo = new byte[slotCount][4];
    static String[] saveNames = new String[slotCount];
    static byte[][] saveMembers = new byte[slotCount][];
    byte saveStep;
    byte frameCounter2;
    int rainSpacing = 8;
    public final byte kind;
    boolean needRepaint;
    int deadline;
    int charSeed;

    void drawOptionsMenu(int n, int n2, int n3) {
        this.drawDualFrame(n, n2, 176, 204, 537191, 8191991, n3);
        this.drawFramePanel((short) 262, this.buttonRects, n + 4, n2 + 24, 168, 94, 15062383, n3, false);
        this.drawFramePanel((short) 262, this.buttonRects, n + 4, n2 + 120, 168, 69, 15062383, n3, false);
        int n4 = 0;
        while (n4 < 4) {
            // Four option rows, 22 pixels apart, sit inside the upper panel.
            ResourceGraphics.queueRectFill((byte) 0, n + 80, n2 + 27 + n4 * 22, 76, 20, 4, 4, true, 20, 6141155, n3);
            ++n4;
        }
        this.drawNavButtons(0, 1, true);
    }

    private void useItem(int n, int n2, Skill skill, int n3) {
        byte targetType = skill.targetType;
        this.drawPartyPanel(n, n2, targetType, n3);
        // The effect and the cost apply only after the target is confirmed. targetType 1 hits the
        // member at charIndex, 2 hits every party member, and any other value skips the effect but
        // still charges the cost.
        if (this.actionPending) {
            if (targetType == 1) {
                this.applyEffect(GameMain.fighters[GameMain.party[this.charIndex]], skill);
            } else if (targetType == 2) {
                for (int n4 = 0; n4 < GameMain.party.length; ++n4) {
                    this.applyEffect(GameMain.fighters[GameMain.party[n4]], skill);
                }
            }
            // The cost is charged once to the acting fighter at game.phase, however many targets
            // were affected.
            this.game.applySkillCost(this.game.fighters[this.game.party[this.game.phase]], skill);
        }
    }

    /**
     * Adds the adjusted first cost entry straight to hp, with no bound applied here. Clearing
     * actionPending makes each confirmation act only once per frame.
     */
    void applyEffect(Fighter fighter, Skill skill) {
        fighter.hp += this.game.adjustValue(skill.costs[0], fighter.level, 0);
        this.actionPending = false;
    }

    public static String[] splitText(final String s, final int n) {
        // This is a ceiling division. For example, length 10 with n 4 gives 2 + 1 = 3 chunks of 4,
        // 4 and 2 characters. An empty string gives an empty array, and n of 0 throws
        // ArithmeticException. The count is held in a byte, so the text must split into at most
        // 127 chunks.
        final byte b = (byte) (s.length() / n + ((s.length() % n != 0) ? 1 : 0));
        final String[] array = new String[b];
        for (byte b2 = 0; b2 < b; ++b2) {
            // Math.min trims the last chunk to the remaining characters.
            array[b2] = s.substring(b2 * n, Math.min(b2 * n + n, s.length()));
        }
        return array;
    }

    public static void fillScreen(final Graphics g, final int color) {
        g.setColor(color);
        // The screen is assumed to be a fixed 320 by 240.
        g.fillRect(0, 0, 320, 240);
    }

    public static void drawFrame(final int n, final int n2) {
        // Drawn at the camera position, so the frame always covers the visible screen.
        ResourceGraphics.queueRect((byte) 1, MapView.camX, MapView.camY, 320, 240, 20, n, n2);
    }

    public void drawArchiveScreen(final int n, final int n2, final int n3) {
        this.drawBackground(n3);
        int n4 = 0;
        while (n4 < slotCount) {
            // Each save slot occupies a 90-pixel row. Member names within a slot are 55 pixels
            // apart.
            this.drawFramePanel((short) 263, this.buttonRects, n + this.panelX + 4, n2 + this.panelY + 24 + n4 * 90, 168, 86, 15062383, n3, false);
            ResourceGraphics.queueRoundRect((byte) 1, n + this.panelX + 14, n2 + this.panelY + 34 + n4 * 90, 148, 70, true, 20, 14582580, n3);
            // A nonzero second field, shown as the day, marks the slot as holding a save. The four
            // fields print as month, day, hour and minute.
            if (recordInfo[n4][1] != 0) {
                int n5 = 0;
                while (n5 < saveMembers[n4].length) {
                    ResourceGraphics.queueTextOutline((byte) 4, this.game.fighters[saveMembers[n4][n5]].displayName, n + this.panelX + 12 + n5 * 55, n2 + this.panelY + 58 + n4 * 90, 36, 14654, 16760832, n3);
                    ++n5;
                }
                ResourceGraphics.queueTextOutline((byte) 4, new StringBuffer().append(recordInfo[n4][0]).append("月").append(recordInfo[n4][1]).append("日").append(recordInfo[n4][2]).append("时").append(recordInfo[n4][3]).append("分").toString(), n + this.panelX + 12, n2 + this.panelY + 100 + n4 * 90, 36, 14654, 16760832, n3);
            } else {
                ResourceGraphics.queueTextOutline((byte) 4, new StringBuffer().append("存档").append(n4).append("： 空").toString(), n + this.panelX + 12, n2 + this.panelY + 50 + n4 * 90, 36, 14654, 16760832, n3);
            }
            ++n4;
        }
        // The cursor icon follows pageIndex2 down the same 90-pixel rows.
        this.drawIcon(n + this.panelX + 4, n2 + this.panelY + 45 + 90 * this.pageIndex2, 1, n3);
        if (this.busy) {
            // The saving panel is queued one step above this screen's last argument, so it sits
            // over the slot rows while busy.
            this.drawSavingPanel(n, n2, n3 + 1);
        }
        this.drawNavButtons(0, 1, false);
    }

    void drawSavingPanel(final int n, final int n2, final int n3) {
        final int n4 = 110;
        final int n5 = 100;
        this.drawFramePanel((short) 262, this.buttonRects, n + n4, n2 + n5, 100, 40, 15062383, n3, false);
        ResourceGraphics.queueText((byte) 4, "保存中", n + n4 + 50, n2 + n5 + 14, 33, 15461355, n3);
        // progress bar filled in eighths of saveStep
        ResourceGraphics.queueRoundRect((byte) 1, n + n4 + 10, n2 + n5 + 40 - 6, 80 * this.saveStep / 8, 3, true, 20, 16711680, n3);
        ResourceGraphics.queueRoundRect((byte) 1, n + n4 + 10, n2 + n5 + 40 - 6, 80, 3, false, 20, 0, n3);
        // One save step runs per painted frame while busy. When the slot reports done, the step
        // count and busy flag reset so the panel disappears on the next frame.
        if (this.saveSlotStep(this.pageIndex2)) {
            this.saveStep = 0;
            this.busy = false;
        }
    }

    private void showCredits() {
        // The camera is reset so the fixed coordinates centre the text on screen.
        MapView.setCamera(0, 0);
        final String[] array = {"辛苦了", "敬请期待下一部", "感谢使用！"};
        int n = 0;
        while (n < array.length) {
            ResourceGraphics.queueText((byte) 4, array[n], 160, 90 + n * 20, 33, 16777215, 20);
            ++n;
        }
        // After 30 frames the credits give way to state 18. The shared animFrame counter is not
        // reset here.
        if (++Player2.animFrame >= 30) {
            setState((byte) 18);
        }
    }

    private void drawIntroStory(final int n, final int n2) {
        final String[] array = {"       相传八百年前，", "曹操为避免死后墓穴", "遭贼人盗窃，亲率足", "足一整支军队将自己", "生前所收刮的钱财统", "统藏于一隐秘的地方，", "而事后整支军队却无", "故失踪。曹操死后，", "街头巷尾尽流传【欲", "寻宝藏先取观音】八", "字真言，世人尽四处", "寻其宝藏，但无一所", "获，也始终无人能解", "析这八字真言……", ""};
        // The background image is queued as three bands, so the top and bottom bands can take a
        // different final argument from the middle band and the scrolling text.
        ResourceGraphics.queueImageRegion(196, n, n2, 0, 0, 320, 34, 20, (byte) 0, 2);
        ResourceGraphics.queueImageRegion(196, n, n2 + 34, 0, 34, 320, 200, 20, (byte) 0, 1);
        int n3 = 0;
        while (n3 < array.length) {
            // Lines start just below the screen and rise one pixel per frame with introScroll, 19
            // pixels apart. The x offset centres a width of nine font heights, for example (320 -
            // 16 * 9) / 2 = 88 for a 16-pixel font.
            ResourceGraphics.queueTextOutline((byte) 4, array[n3], n + (320 - fontHeight * 9) / 2, n2 + (240 - this.introScroll - 40) + 22 + n3 * 19, 36, 6357045, 16646078, 1);
            ++n3;
        }
        ResourceGraphics.queueImageRegion(196, n, n2 + 200, 0, 200, 320, 62, 20, (byte) 0, 2);
        int n4 = 0;
        while (n4 < 4) {
            // blinkTick % 8 / 2 steps through 0 to 3 every two frames, picking one of four
            // 80-pixel-wide frames. Four copies tile the 320-pixel width.
            ResourceGraphics.queueImageRegion(96, n + n4 * 80, n2 + 240 - 67, blinkTick % 8 / 2 * 80, 0, 80, 67, 20, (byte) 0, 2);
            ++n4;
        }
        ResourceGraphics.queueText((byte) 4, "跳过", n + 320 - 35, n2 + 240 - 5, 36, 16777215, 2);
        // After 400 frames the scroll resets for the next showing and the intro hands over to
        // state 1.
        if (++this.introScroll > 400) {
            this.introScroll = 0;
            setState((byte) 1);
        }
    }

    private void drawLoadingScreen(final Graphics g, final int n) {
        switch (n) {
            case -1: {
                // The data loaders run in this fixed order within one frame. initFighters comes
                // after the item and skill tables, and initParticles runs last.
                if (Player2.animFrame == 1) {
                    this.game.loadDataFiles();
                    this.game.loadFormulaData();
                    this.game.loadRawItems();
                    this.game.loadEquipData();
                    this.game.loadItems();
                    this.game.loadSkillData();
                    this.game.initFighters();
                    this.initParticles();
                }
                if (Player2.animFrame == 2) {
                    ResourceGraphics.getImage(196);
                    ResourceGraphics.getImage(96);
                    // initSaveData must run before both loadRecord calls, and readSaveData after
                    // them, all within the same frame.
                    this.initSaveData();
                    this.loadRecord(0, false);
                    this.loadRecord(1, false);
                    this.readSaveData();
                }
                // The counter is bumped before the test, so frame 1 loads the data tables and
                // frame 2 the images and save records, and the 14th call is the last one that
                // draws. The following call goes through the key handler instead.
                if (++Player2.animFrame < 15) {
                    fillScreen(g, 0);
                    ResourceGraphics.queueText((byte) 4, "加载中", 160, 120, 32 | 1, 16777215, 10);
                    break;
                }
                // Code 48 is Canvas.KEY_NUM0. Passing it to keyPressed leaves the loading screen
                // the same way a key press would.
                this.keyPressed(48);
                break;
            }
            case -2: {
                if (++Player2.animFrame < 30) {
                    fillScreen(g, 0);
                    g.drawImage(ResourceGraphics.getImage(23), 160, 120, 1 | 2);
                    break;
                }
                this.keyPressed(48);
                break;
            }
            case -3: {
                // The screen is cleared before the test, so the frame that advances is also drawn
                // black.
                fillScreen(g, 0);
                if (++Player2.animFrame < 20) {
                    g.drawImage(ResourceGraphics.getImage(253), 160, 120, 1 | 2);
                    break;
                }
                this.keyPressed(48);
                break;
            }
            case -4: {
                // State -4 only fills white and never advances on its own.
                fillScreen(g, 16777215);
                break;
            }
        }
    }

    protected void paint(final Graphics g) {
        // mode and blockTimer count down one step per painted frame and stop at zero. blinkTick is
        // the frame clock the blinking prompts read.
        if (Player2.mode > 0) {
            --Player2.mode;
        }
        g.setFont(Player2.font);
        if (Player2.blockTimer > 0) {
            --Player2.blockTimer;
        }
        ++Player2.blinkTick;
        if (Player2.gameOver) {
            this.drawMessages();
        }
        // Scripts, effects and shake advance before the state is drawn. drawSortedSprites runs
        // after the switch, so queued sprites are drawn over whatever the state painted.
        if (this.game.scriptDone) {
            this.game.runScriptSequence();
        }
        Effects.paint(g);
        this.game.tickShake();
        switch (Player2.screenState) {
            case 23: {
                this.drawDetailPanel(MapView.camX, MapView.camY, this.game.fighters[this.game.party[this.game.phase]]);
                break;
            }
            case 28: {
                this.drawFrame(0, 10);
                this.useOnTarget(MapView.camX, MapView.camY, 10);
                break;
            }
            case 39: {
                this.drawFighterInfo(this.game.fighters[this.game.party[this.game.phase]], MapView.camX, MapView.camY, 1, false);
                this.drawItemDetail(MapView.camX, MapView.camY, this.game.skills[this.game.fighters[this.game.party[this.game.phase]].skillIds[this.selectedSlot]], 10);
                break;
            }
            case 32: {
                fillScreen(g, 0);
                this.drawPartyList(MapView.camX, MapView.camY, 1);
                break;
            }
            case 22: {
                this.game.updateNpcs();
                this.game.paintScene(g);
                this.drawOptionList(MapView.camX, MapView.camY, 5000);
                break;
            }
            case 65: {
                this.drawPopupPanel(MapView.camX, MapView.camY);
                break;
            }
            case 24: {
                this.drawTabPanel(MapView.camX, MapView.camY, 2);
                break;
            }
            case 56: {
                this.drawCardSlots(MapView.camX, MapView.camY, 1);
                break;
            }
            case 53: {
                this.drawInventoryGrid(MapView.camX, MapView.camY, this.game.fighters[this.game.party[this.game.phase]], this.candidates, 1);
                break;
            }
            case 30: {
                this.drawMemberPanel(MapView.camX, MapView.camY, this.game.fighters[this.game.party[this.game.phase]]);
                break;
            }
            case 14: {
                this.drawFadeIn(g);
                break;
            }
            case 54: {
                this.drawItemListPanel(MapView.camX, MapView.camY, 1);
                break;
            }
            case 44: {
                this.showWaitScreen();
                break;
            }
            case 21: {
                this.game.battle.begin();
                this.drawDialog(MapView.camX, MapView.camY, 5000);
                break;
            }
            case 19: {
                this.game.battle.prepare();
                this.game.battle.begin();
                break;
            }
            case 2: {
                fillScreen(g, 0);
                this.paintMain(g);
                break;
            }
            case 42: {
                if (this.game.inBattle) {
                    this.game.battle.begin();
                } else {
                    this.game.paintScene(g);
                }
                this.drawMessages();
                break;
            }
            case 12: {
                this.drawSoundPrompt(g);
                break;
            }
            case 57: {
                this.drawCardStats(MapView.camX, MapView.camY, 1);
                break;
            }
            case 33:
            case 34: {
                this.drawSlotPanel(MapView.camX, MapView.camY, 2);
                if (this.menuChoice == 0) {
                    this.drawBagDetail(MapView.camX, MapView.camY, this.game.skillBag, 10);
                    break;
                }
                if (this.menuChoice == 1) {
                    this.drawBagDetail(MapView.camX, MapView.camY, this.game.recipeBag, 2);
                    break;
                }
                this.drawBagDetail(MapView.camX, MapView.camY, this.game.materialBag, 2);
                break;
            }
            case 40: {
                this.game.battle.prepare();
                this.game.battle.begin();
                this.onTransitionDone();
                break;
            }
            case 63: {
                this.drawRewardScreen();
                break;
            }
            case 9: {
                fillScreen(g, 0);
                g.setColor((this.blinkTick % 3 == 0) ? 16711680 : 16777215);
                g.drawString("暂 停", 160, 120, 16 | 1);
                g.drawString("按任意键返回", 160, 140, 16 | 1);
                // Clearing the request here stops state 7 from jumping straight back to the pause
                // screen once play resumes.
                this.pauseRequested = false;
                break;
            }
            case 13: {
                this.game.paintScene(g);
                this.game.updateNpcs();
                this.drawWipeScreen(g);
                break;
            }
            case 45: {
                this.game.updateFrame();
                this.game.paintScene(g);
                this.game.viewport.scroll();
                break;
            }
            case 60: {
                this.drawBoard(MapView.camX, MapView.camY, 2);
                break;
            }
            case 62: {
                this.drawColoredPanel(MapView.camX, MapView.camY, 16711935, 10);
                break;
            }
            case 15: {
                this.enterGame(g);
                this.game.paintScene(g);
                break;
            }
            case 16: {
                fillScreen(g, 0);
                this.showCredits();
                break;
            }
            case 17: {
                fillScreen(g, 0);
                this.drawExitPrompt(MapView.camX, MapView.camY);
                break;
            }
            case 18: {
                fillScreen(g, 0);
                this.drawReturningPrompt(MapView.camX, MapView.camY);
                break;
            }
            case 4: {
                this.drawSoundSettings(MapView.camX, MapView.camY);
                break;
            }
            case 100: {
                this.player.drawScreen(g, MapView.camX, MapView.camY);
                break;
            }
            case 41: {
                this.enterLevel();
                break;
            }
            case 8: {
                fillScreen(g, 0);
                this.drawGameOver(MapView.camX, MapView.camY);
                break;
            }
            case 0: {
                fillScreen(g, 0);
                this.drawIntroStory(MapView.camX, MapView.camY);
                break;
            }
            case 5: {
                this.drawHelpScreen(MapView.camX, MapView.camY);
                break;
            }
            case 6: {
                this.drawAboutScreen(MapView.camX, MapView.camY);
                break;
            }
            case 10: {
                this.game.updateNpcs();
                this.game.paintScene(g);
                this.drawDialog(MapView.camX, MapView.camY, 5000);
                break;
            }
            case 3: {
                this.drawPanel(g, MapView.camX, MapView.camY);
                break;
            }
            case 1: {
                fillScreen(g, 0);
                this.drawStatusBar(g);
                break;
            }
            case 20: {
                this.game.paintScene(g);
                this.drawWaitScreen();
                break;
            }
            case 7: {
                this.game.updateFrame();
                this.game.paintScene(g);
                // The pause takes effect only after this frame's scene has been drawn.
                if (this.pauseRequested) {
                    Player2.screenState = 9;
                    break;
                }
                break;
            }
            case 55: {
                this.drawItemListPanel(MapView.camX, MapView.camY, 1);
                this.drawQuantityDialog(MapView.camX, MapView.camY, 2);
                break;
            }
            case 52: {
                this.drawSelectionBox(MapView.camX, MapView.camY);
                break;
            }
            case 48: {
                this.drawPagedMessage(MapView.camX, MapView.camY);
                break;
            }
            case 26: {
                this.drawSlotPanel(MapView.camX, MapView.camY, 2);
                if (this.menuChoice == 0) {
                    this.drawSlot(MapView.camX, MapView.camY, this.game.skillBag);
                    break;
                }
                if (this.menuChoice == 1) {
                    this.drawSlot(MapView.camX, MapView.camY, this.game.recipeBag);
                    break;
                }
                this.drawSlot(MapView.camX, MapView.camY, this.game.materialBag);
                break;
            }
            case 25: {
                this.drawSlotPanel(MapView.camX, MapView.camY, 2);
                break;
            }
            case 99: {
                this.drawShopMenu(MapView.camX, MapView.camY);
                break;
            }
            case -1:
            case -2:
            case -3:
            case -4: {
                this.drawLoadingScreen(g, Player2.screenState);
                break;
            }
            case 35: {
                this.game.paintScene(g);
                this.drawInfoPanel(MapView.camX, MapView.camY, this.archiveData, 2000);
                break;
            }
            case 37: {
                this.game.paintScene(g);
                this.drawInfoPanel(MapView.camX, MapView.camY, this.archiveData, 2000);
                break;
            }
            case 36: {
                this.buySelected(MapView.camX, MapView.camY, 10);
                break;
            }
            case 38: {
                this.buyInBulk(MapView.camX, MapView.camY, 10);
                break;
            }
            case 43:
            case 11: {
                this.drawArchiveScreen(MapView.camX, MapView.camY, 10);
                break;
            }
            case 27: {
                if (this.menuChoice == 0) {
                    this.drawDiscardDialog(MapView.camX, MapView.camY, this.game.skillBag, 2);
                    break;
                }
                if (this.menuChoice == 1) {
                    this.drawDiscardDialog(MapView.camX, MapView.camY, this.game.recipeBag, 2);
                    break;
                }
                this.drawDiscardDialog(MapView.camX, MapView.camY, this.game.materialBag, 2);
                break;
            }
            case 51: {
                this.drawCreditsScroll(MapView.camX, MapView.camY, 5000);
                break;
            }
            case 115: {
                this.drawSelectScreen(g, MapView.camX, MapView.camY);
                break;
            }
            case 29: {
                this.drawDetailPanel(MapView.camX, MapView.camY, this.game.fighters[this.game.party[this.game.phase]]);
                this.drawFighterInfo(this.game.fighters[this.game.party[this.game.phase]], MapView.camX, MapView.camY, 2, false);
                break;
            }
            case 59: {
                this.drawSealDialog(MapView.camX, MapView.camY, 2);
                break;
            }
            case 49: {
                this.drawTabPanel2(MapView.camX, MapView.camY, 1);
                break;
            }
            case 50: {
                this.drawCardWithIcon(MapView.camX, MapView.camY, 1);
                break;
            }
            case 58: {
                this.drawCardPreview(MapView.camX, MapView.camY, 1);
                break;
            }
        }
        this.drawSortedSprites(g);
    }

    private void enterGame(final Graphics g) {
        // Entering play also blocks input for three frames through blockTimer.
        setState((byte) 7);
        Player2.blockTimer = 3;
        this.game.animFrame = 0;
        this.game.animating = true;
    }

    private void drawGameOver(final int n, final int n2) {
        final int n3 = 120;
        final int n4 = 108;
        this.drawFramePanel((short) 262, this.buttonRects, n + n3, n2 + n4, 80, 24, 15062383, 1, false);
        ResourceGraphics.queueText((byte) 4, "游戏失败", n + 160, n2 + n4 + 12, 33, 7208956, 2);
        // The prompt is white on one frame in three and grey otherwise.
        ResourceGraphics.queueText((byte) 4, "按任意键回主菜单", n + 160, n2 + 240 - 30, 33, (Player2.blinkTick % 3 == 0) ? 16777215 : 12301493, 2);
    }
}
