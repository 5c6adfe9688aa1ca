import javax.microedition.lcdui.Canvas;

/**
 * 主画布类：处理按键输入，并按当前游戏状态分发。
 */
public final class Player2 extends Canvas {
    /**
     * The value matches the map branch, case 7, in keyPressed.
     */
    protected static final byte STATE_MAP = 7;
    SmsPaymentScreen paymentScreen;
    /**
     * Startup runs -3, then -2, then 12, then -1 on single key presses. Each of these states
     * ignores which key was pressed.
     */
    static byte state = -3;
    /**
     * The back key in states 4, 5, 6, 11, 26, 34, 36, 38, 43 and 65 returns here.
     */
    static byte returnState = -3;
    /**
     * cursor is shared by several states, so its range depends on the state. It is 0..6 in 2, 0..5
     * in 3, below pageCount in 5 and 6, below shopOptionCount in 99, and below extraEntries.length
     * in 115.
     */
    static int cursor = 0;
    /**
     * While keyLock is positive, keyPressed ignores every key.
     */
    static byte keyLock;
    GameMain game;
    MusicPlayer menu = new MusicPlayer();
    byte nextState;
    byte systemMenuIndex;
    byte statusPage;
    byte itemCursor;
    /**
     * This is the row width of the candidate grid in state 53. Up and down move by this amount.
     */
    byte itemColumns = 4;
    byte[] candidateIds;
    byte[][] candidates;
    byte slotCursor;
    byte quantity;
    /**
     * This is the row width of the bag grid in states 25, 35 and 37.
     */
    int slotColumns = 6;
    static byte optionCursor;
    static byte optionMax;
    byte confirmChoice;
    byte targetCursor;
    boolean confirmed;
    boolean active;
    byte skillCursor;
    byte skillCount;
    boolean skillUsable;
    byte saveSlot;
    boolean saving;
    int stateTimer;
    byte itemCategory = 0;
    /**
     * While keyDelay is positive, keyPressed ignores every key.
     */
    static byte keyDelay = 0;
    String message;
    static boolean toggled = false;
    static int listCursor;
    static String[] listItems;
    static boolean cancelable;
    static boolean skipRequested;
    static byte interval = 15;
    static int pageCount;
    int[] shopOptions;
    static boolean keyHit;
    public static boolean firePressed = false;
    public static byte dialogPhase;
    public static boolean busy;
    byte pausedState;
    int recipeCursor;
    int recipeType;
    byte craftCount;
    byte craftMax;
    byte selectedEquip = -1;
    int enchantSlot;
    static int page;
    byte questIndex;
    /**
     * This bounds the shop cursor in state 99.
     */
    static byte shopOptionCount = 2;
    byte scrollOffset;
    int ticks;
    boolean triggered;
    int targetTick;
    int startTick;

    // 98/102/104/116/103 为全键盘上的 b/f/h/t/g，分别与下、左、右、上、确认键等效
    public void keyPressed(int keyCode) {
        // All input is dropped while keyDelay or keyLock is positive or busy is set. No state sees
        // the key then, and keyHit and firePressed stay untouched.
        if (keyDelay <= 0 && keyLock <= 0 && !busy) {
            // While a script runs, keys get through only if game.acceptsInput is set.
            if (GameMain.scriptRunning && !game.acceptsInput) {
                return;
            }
            // firePressed is raised before the state switch, so it is set even when the current
            // state ignores the key. -6 counts as fire here as well as -5 and 103. Nothing in this
            // method clears it.
            if (keyCode == -5 || keyCode == 103 || keyCode == -6) {
                firePressed = true;
            }
            // keyHit is set for every key that passes the gates above, including keys that no
            // state handles.
            keyHit = true;
            switch (state) {
                case -4:
                    setState((byte) -3);
                    return;
                case -3:
                    setState((byte) -2);
                    Signals.emit(253);
                    return;
                case -2:
                    setState((byte) 12);
                    return;
                case -1:
                    // In state -1 keys are ignored until cursor has reached 5. After that, any key
                    // goes to state 2.
                    if (cursor >= 5) {
                        setState((byte) 2);
                    }
                    return;
                case 0:
                    switch (keyCode) {
                        // Only -7 leaves state 0, and it zeroes stateTimer before entering state
                        // 1.
                        case -7:
                            stateTimer = 0;
                            setState((byte) 1);
                            return;
                        default:
                            return;
                    }
                case 2:
                    switch (keyCode) {
                        case -7:
                            Signals.emit(197);
                            setState((byte) 115);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            switch (cursor) {
                                case 0:
                                    saveSlot = 0;
                                    setState((byte) 43);
                                    return;
                                case 1:
                                    // newGame runs before the state change, and gameStarted is set
                                    // last.
                                    game.newGame();
                                    setState((byte) 0);
                                    GameMain.gameStarted = true;
                                    return;
                                case 2:
                                    setState((byte) 4);
                                    return;
                                case 3:
                                    setState((byte) 5);
                                    return;
                                case 4:
                                    setState((byte) 6);
                                    return;
                                case 5:
                                    setState((byte) 17);
                                    return;
                                case 6:
                                    GameMIDlet.instance.quit();
                                    return;
                                default:
                                    return;
                            }
                        // Right and down both advance, and left and up both go back, wrapping over
                        // 0..6. For example, 6 goes to 0.
                        case -4:
                        case 104:
                            cursor = cursor == 6 ? 0 : cursor + 1;
                            return;
                        case -3:
                        case 102:
                            cursor = cursor == 0 ? 6 : cursor - 1;
                            return;
                        case -2:
                        case 98:
                            cursor = cursor == 6 ? 0 : cursor + 1;
                            return;
                        case -1:
                        case 116:
                            cursor = cursor == 0 ? 6 : cursor - 1;
                            return;
                        default:
                            return;
                    }
                case 3:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            switch (cursor) {
                                case 0:
                                    setState((byte) 65);
                                    return;
                                case 1:
                                    // Entry 1 saves and always starts at slot 0. Entry 2 loads and
                                    // keeps the last saveSlot.
                                    saveSlot = 0;
                                    setState((byte) 11);
                                    return;
                                case 2:
                                    setState((byte) 43);
                                    return;
                                case 3:
                                    setState((byte) 4);
                                    return;
                                case 4:
                                    setState((byte) 5);
                                    return;
                                case 5:
                                    setState((byte) 18);
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 98:
                            cursor = cursor == 5 ? 0 : cursor + 1;
                            return;
                        case -1:
                        case 116:
                            cursor = cursor == 0 ? 5 : cursor - 1;
                            return;
                        default:
                            return;
                    }
                case 4:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState(returnState);
                            return;
                        case -4:
                        case 104:
                            // Volume moves in steps of 20 and holds at 100. For example, 80 goes
                            // to 100, which then stays. The new value is applied immediately.
                            MusicPlayer.volume = (byte) (MusicPlayer.volume == 100 ? 100 : MusicPlayer.volume + 20);
                            MusicPlayer.setVolume(MusicPlayer.volume);
                            return;
                        case -3:
                        case 102:
                            // Volume holds at 0 at the bottom. For example, 20 goes to 0.
                            MusicPlayer.volume = (byte) (MusicPlayer.volume == 0 ? 0 : MusicPlayer.volume - 20);
                            MusicPlayer.setVolume(MusicPlayer.volume);
                            return;
                        default:
                            return;
                    }
                case 5:
                case 6:
                    switch (keyCode) {
                        case -7:
                            setState(returnState);
                            return;
                        case -4:
                        case 104:
                            // Page browsing clamps at 0 and pageCount - 1 and does not wrap.
                            if (cursor < pageCount - 1) {
                                cursor++;
                            }
                            return;
                        case -3:
                        case 102:
                            if (cursor > 0) {
                                cursor--;
                            }
                            return;
                        default:
                            return;
                    }
                case 7:
                    game.handleKey(keyCode);
                    // game.handleKey above always gets the key first. The menu, gather and mount
                    // keys below apply only when control is enabled, the leader is ready, and
                    // actor 0 has action -1.
                    if (Flags.controlEnabled && GameMain.actors[GameMain.leaderIndex].ready && GameMain.actors[0].action == -1) {
                        switch (keyCode) {
                            case -7:
                                // The shop opens from the map unless SmsPaymentScreen.stage is 3.
                                if (SmsPaymentScreen.stage != 3) {
                                    setState((byte) 99);
                                }
                                return;
                            // State 44 is always entered with nextState naming what follows it: 32
                            // here, 65 for key 117, and 7 from the back key in state 32. nextState
                            // is written after setState(44) returns.
                            case -6:
                                setState((byte) 44);
                                nextState = 32;
                                return;
                            case -5:
                            case 103:
                                {
                                    // nearbyResource returns -1 when nothing is in reach, and then
                                    // the key does nothing.
                                    byte resource = GameMain.map.nearbyResource();
                                    if (resource != -1) {
                                        // On map 5, while flag 203 is 0, resources below 8 cannot
                                        // be gathered and only a tip is shown. Resources 8 and up
                                        // are gathered normally.
                                        if (GameMain.map.id == 5 && Flags.values[203] == 0 && resource < 8) {
                                            showTip(new String[]{"\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u91c7\u96c6\uff01"});
                                            return;
                                        }
                                        // The progress and text state are reset before entering
                                        // state 45. The leader's gathering flag is set only after
                                        // the state change.
                                        GameMain.map.progress = 0;
                                        StringUtil.reset();
                                        setState((byte) 45);
                                        GameMain.actors[GameMain.leaderIndex].gathering = true;
                                    }
                                    return;
                                }
                            case 109:
                                // Key 109 toggles mounting, and only while flag 33 is 1.
                                if (Flags.values[33] == 1) {
                                    // On map 32 the purchase check is skipped. Anywhere else, a
                                    // nonzero remainingCounts[7] blocks mounting with a message.
                                    if (GameMain.map.id != 32 && SmsPaymentScreen.remainingCounts[7] != 0) {
                                        showMessage(new String[]{"\u8bf7\u5148\u5728\u5546\u57ce\u8d2d\u4e70\u3010\u9a7e\u9a6d\u672f\u3011",
                                                "0\u53f7\u952e\u5f00\u542f/\u53d6\u6d88"});
                                        return;
                                    }
                                    // While flag 38 is nonzero, mounting also needs flag 44 to be
                                    // 1. Otherwise the key is silently ignored.
                                    if (Flags.values[38] != 0 && Flags.values[44] != 1) {
                                        return;
                                    }
                                    // GameMain.mounted is updated only after dismount() or mount()
                                    // returns.
                                    if (GameMain.mounted) {
                                        GameMain.dismount();
                                        GameMain.mounted = false;
                                        return;
                                    }
                                    GameMain.mount();
                                    GameMain.mounted = true;
                                }
                                return;
                            case 117:
                                setState((byte) 44);
                                nextState = 65;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 8:
                    setState((byte) 18);
                    return;
                case 9:
                    // State 9 restores pausedState by direct assignment, not through setState, so
                    // no entry handling in setState runs on resume.
                    state = pausedState;
                    MusicPlayer.resume();
                    return;
                case 10:
                case 21:
                case 51:
                    // These states react only to -5 and 103, by setting skipRequested. -6 does not
                    // skip.
                    switch (keyCode) {
                        case -5:
                        case 103:
                            skipRequested = true;
                            return;
                        default:
                            return;
                    }
                case 11:
                case 43:
                    switch (keyCode) {
                        // Back is ignored while saving is in progress.
                        case -7:
                            if (!saving) {
                                setState(returnState);
                            }
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // In state 11 confirm only raises saving. This handler writes nothing
                            // itself.
                            if (state == 11) {
                                saving = true;
                                return;
                            }
                            if (state == 43) {
                                // A successful load marks the game started and enters state 1. On
                                // failure the screen stays in 43 with a message.
                                if (loadSave(saveSlot, true)) {
                                    GameMain.gameStarted = true;
                                    setState((byte) 1);
                                    return;
                                }
                                showMessage(new String[]{"\u6ca1\u6709\u8bb0\u5f55"});
                            }
                            return;
                        case -2:
                        case -1:
                        case 98:
                        case 116:
                            // There are two slots, and up or down toggles between 0 and 1. They
                            // are locked while saving.
                            if (!saving) {
                                saveSlot = (byte) (saveSlot == 0 ? 1 : 0);
                            }
                            return;
                        default:
                            return;
                    }
                case 12:
                    switch (keyCode) {
                        // -7 mutes (volume 0) before starting track 1. Confirm starts it at the
                        // current volume. Both go on to state -1.
                        case -7:
                            MusicPlayer.setVolume(0);
                            MusicPlayer.volume = 0;
                            MusicPlayer.play(1, -1);
                            setState((byte) -1);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            MusicPlayer.play(1, -1);
                            setState((byte) -1);
                            return;
                        default:
                            return;
                    }
                case 19:
                    // In battle, state 19 passes every key to the battle handler.
                    GameMain.battle.handleKey(keyCode);
                    return;
                case 22:
                    switch (keyCode) {
                        case -7:
                            // Back works only when cancelable, and it leaves listCursor at -1 to
                            // mark the cancel. Confirm keeps the chosen index.
                            if (cancelable) {
                                setState((byte) 7);
                                listCursor = -1;
                            }
                            return;
                        case -6:
                        case -5:
                        case 103:
                            setState((byte) 7);
                            return;
                        case -2:
                        case 98:
                            // The list cursor clamps at both ends and needs listItems to be
                            // non-null.
                            listCursor = Math.min(listCursor + 1, listItems.length - 1);
                            return;
                        case -1:
                        case 116:
                            listCursor = Math.max(listCursor - 1, 0);
                            return;
                        default:
                            return;
                    }
                case 23:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            setState((byte) 29);
                            return;
                        case -4:
                        case 104:
                            // The member index wraps over the whole party.
                            GameMain.memberIndex = (byte) (GameMain.memberIndex == GameMain.party.length - 1 ? 0 : GameMain.memberIndex + 1);
                            return;
                        case -3:
                        case 102:
                            GameMain.memberIndex = (byte) (GameMain.memberIndex == 0 ? GameMain.party.length - 1 : GameMain.memberIndex - 1);
                            return;
                        default:
                            return;
                    }
                case 24:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            // Back from state 24 depends on returnState. 25 goes to 19 in battle,
                            // else 32. 33 and 35 go to 7. 37 goes to 19 in battle, else 7. Any
                            // other value goes to 32.
                            if (returnState == 25) {
                                setState(GameMain.inBattle ? (byte) 19 : (byte) 32);
                                return;
                            }
                            if (returnState == 33) {
                                setState((byte) 7);
                                return;
                            }
                            if (returnState == 35) {
                                setState((byte) 7);
                                return;
                            }
                            if (returnState == 37) {
                                setState(GameMain.inBattle ? (byte) 19 : (byte) 7);
                                return;
                            }
                            setState((byte) 32);
                            return;
                        case -6:
                            // -6 enters the bag grid and keeps the old slotCursor. Down (98/-2)
                            // resets it to 0 first.
                            setState((byte) 25);
                            return;
                        case -4:
                        case 104:
                            // There are three item categories, 0..2, with wraparound.
                            itemCategory = (byte) (itemCategory == 2 ? 0 : itemCategory + 1);
                            return;
                        case -3:
                        case 102:
                            itemCategory = (byte) (itemCategory == 0 ? 2 : itemCategory - 1);
                            return;
                        case -2:
                        case 98:
                            slotCursor = 0;
                            setState((byte) 25);
                            return;
                        default:
                            return;
                    }
                case 25:
                case 35:
                case 37:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            // Back from the bag grid picks a target by state. 25 goes to 19 in
                            // battle, else 32. 35 goes to 7. 37 goes to 19 in battle, else 7.
                            if (state == 25) {
                                setState(GameMain.inBattle ? (byte) 19 : (byte) 32);
                                return;
                            }
                            if (state == 33) {
                                setState((byte) 7);
                                return;
                            }
                            if (state == 35) {
                                setState((byte) 7);
                                return;
                            }
                            if (state == 37) {
                                setState(GameMain.inBattle ? (byte) 19 : (byte) 7);
                            }
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // Confirm branches by state. 25 opens the option list (26) with
                            // optionCursor and optionMax reset to 0. 35 goes to 36. 37 starts the
                            // quantity at 1 and goes to 38.
                            if (state == 25) {
                                optionCursor = 0;
                                optionMax = 0;
                                setState((byte) 26);
                                return;
                            }
                            if (state == 33) {
                                setState((byte) 34);
                                confirmChoice = 0;
                                return;
                            }
                            if (state == 35) {
                                setState((byte) 36);
                                return;
                            }
                            if (state == 37) {
                                quantity = 1;
                                setState((byte) 38);
                            }
                            return;
                        case -4:
                        case 104:
                            // Right stops at bagSize - 1 and never wraps. Every move resets page
                            // to 0.
                            slotCursor = (byte) (slotCursor + 1 < GameMain.bagSize ? slotCursor + 1 : (int) slotCursor);
                            page = 0;
                            return;
                        case -3:
                        case 102:
                            slotCursor = (byte) (slotCursor - 1 >= 0 ? slotCursor - 1 : (int) slotCursor);
                            page = 0;
                            return;
                        case -2:
                        case 98:
                            // Down moves one row of slotColumns and stays put if that would leave
                            // the bag. With 6 columns and bagSize 20, slot 13 moves to 19 and slot
                            // 14 stays.
                            slotCursor = (byte) (slotCursor + slotColumns < GameMain.bagSize ? slotCursor + slotColumns : (int) slotCursor);
                            page = 0;
                            return;
                        case -1:
                        case 116:
                            // Up from the top row (slotCursor < slotColumns) leaves the grid for
                            // the category bar in state 24. The cursor itself is left where it
                            // was.
                            if (slotCursor - slotColumns < 0) {
                                setState((byte) 24);
                            }
                            slotCursor = (byte) (slotCursor - slotColumns >= 0 ? slotCursor - slotColumns : (int) slotCursor);
                            page = 0;
                            return;
                        case 109:
                            page = (byte) (page == pageCount - 1 ? 0 : page + 1);
                            return;
                        default:
                            return;
                    }
                case 26:
                    switch (keyCode) {
                        case -7:
                            setState(returnState);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // Options in state 26: 0 goes back. 1 goes to the confirm in state 33
                            // when optionMax is 1, otherwise it calls organize(). 2 goes to 33. 3
                            // goes to 62.
                            switch (optionCursor) {
                                case 0:
                                    setState(returnState);
                                    return;
                                case 1:
                                    if (optionMax == 1) {
                                        setState((byte) 33);
                                        confirmChoice = 0;
                                        return;
                                    }
                                    organize();
                                    return;
                                case 2:
                                    setState((byte) 33);
                                    confirmChoice = 0;
                                    return;
                                case 3:
                                    setState((byte) 62);
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 98:
                            // The option cursor wraps over 0..optionMax inclusive. With optionMax
                            // 2, 2 goes to 0.
                            optionCursor = (byte) (optionCursor == optionMax ? 0 : optionCursor + 1);
                            return;
                        case -1:
                        case 116:
                            optionCursor = (byte) (optionCursor == 0 ? (int) optionMax : optionCursor - 1);
                            return;
                        default:
                            return;
                    }
                case 27:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 103:
                            // In state 27, choice 1 sorts the bag chosen by itemCategory: 0 is
                            // equipBag, 1 is itemBag, 2 is miscBag. Choice 0 returns to 25. Every
                            // path leaves confirmChoice at 0.
                            switch (confirmChoice) {
                                case -7:
                                    setState((byte) 25);
                                    break;
                                case 0:
                                    setState((byte) 25);
                                    break;
                                case 1:
                                    switch (itemCategory) {
                                        case 0:
                                            sortItems(GameMain.equipBag);
                                            confirmChoice = 0;
                                            return;
                                        case 1:
                                            sortItems(GameMain.itemBag);
                                            confirmChoice = 0;
                                            return;
                                        case 2:
                                            sortItems(GameMain.miscBag);
                                            confirmChoice = 0;
                                            return;
                                        default:
                                            confirmChoice = 0;
                                            return;
                                    }
                                default:
                                    break;
                            }
                            confirmChoice = 0;
                            return;
                        case -4:
                        case 104:
                            // Right picks choice 1 and left picks choice 0, without wrapping.
                            confirmChoice = 1;
                            return;
                        case -3:
                        case 102:
                            confirmChoice = 0;
                            return;
                        default:
                            return;
                    }
                case 28:
                case 39:
                    switch (keyCode) {
                        case -7:
                            if (state == 28) {
                                setState((byte) 25);
                                return;
                            }
                            if (state == 39) {
                                setState((byte) 29);
                            }
                            return;
                        case -6:
                        case -5:
                        case 103:
                            if (state == 28) {
                                // Column 2 of the selected itemBag row is used as the index into
                                // itemDefs. The target is party member targetCursor. If useItem
                                // returns false, a message is shown and confirmed stays unset.
                                if (!useItem(GameMain.itemDefs[GameMain.itemBag[slotCursor][2]], GameMain.characters[GameMain.party[targetCursor]])) {
                                    showMessage(new String[]{"\u8be5\u4eba\u7269\u72b6\u6001\u5df2\u6ee1"});
                                    return;
                                }
                                confirmed = true;
                                return;
                            }
                            if (state == 39) {
                                // confirmed takes castSkill's result, so a failed cast leaves the
                                // screen open.
                                confirmed = game.castSkill(GameMain.characters[GameMain.party[GameMain.memberIndex]],
                                        GameMain.skillDefs[GameMain.characters[GameMain.party[GameMain.memberIndex]].skills[skillCursor]], false);
                            }
                            return;
                        case -2:
                        case 98:
                            // The target wraps over the party.
                            targetCursor = (byte) (targetCursor == GameMain.party.length - 1 ? 0 : targetCursor + 1);
                            return;
                        case -1:
                        case 116:
                            targetCursor = (byte) (targetCursor == 0 ? GameMain.party.length - 1 : targetCursor - 1);
                            return;
                        default:
                            return;
                    }
                case 29:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 23);
                            skillCursor = 0;
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // Nothing happens for a member whose skills array is null.
                            if (GameMain.characters[GameMain.party[GameMain.memberIndex]].skills != null) {
                                // A usable skill opens target selection. The check for the -1
                                // entry below still runs afterwards.
                                if (skillUsable) {
                                    setState((byte) 39);
                                    targetCursor = 0;
                                }
                                // 光标在 -1 处为“技能升满”入口
                                if (skillCursor == -1) {
                                    // The max-all entry opens state 63 only while some skill is
                                    // below max and flag 127 is 1. Otherwise a message is shown.
                                    if (!allSkillsMaxed()) {
                                        if (Flags.values[127] == 1) {
                                            setState((byte) 63);
                                            return;
                                        }
                                        showMessage(new String[]{"\u6b64\u529f\u80fd\u6682\u672a\u5f00\u542f\uff01"});
                                        return;
                                    }
                                    showMessage(new String[]{"\u6280\u80fd\u5df2\u6ee1\u7ea7"});
                                    return;
                                }
                            }
                            return;
                        case -2:
                        case 98:
                            // The skill cursor clamps without wrapping, from -1 (the extra entry)
                            // up to skillCount - 1.
                            skillCursor = (byte) (skillCursor == skillCount - 1 ? skillCount - 1 : skillCursor + 1);
                            return;
                        case -1:
                        case 116:
                            skillCursor = (byte) (skillCursor == -1 ? -1 : skillCursor - 1);
                            return;
                        case 109:
                            page = (byte) (page == pageCount - 1 ? 0 : page + 1);
                            return;
                        default:
                            return;
                    }
                case 30:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // optionMax is set to 2 before entering state 52, so the equip options
                            // cycle over 0..2.
                            optionMax = 2;
                            setState((byte) 52);
                            return;
                        case -4:
                        case 104:
                            GameMain.memberIndex = (byte) (GameMain.memberIndex == GameMain.party.length - 1 ? 0 : GameMain.memberIndex + 1);
                            return;
                        case -3:
                        case 102:
                            GameMain.memberIndex = (byte) (GameMain.memberIndex == 0 ? GameMain.party.length - 1 : GameMain.memberIndex - 1);
                            return;
                        case -2:
                        case 98:
                            // The status screen has five pages, 0..4, with wraparound.
                            statusPage = (byte) (statusPage == 4 ? 0 : statusPage + 1);
                            return;
                        case -1:
                        case 116:
                            statusPage = (byte) (statusPage == 0 ? 4 : statusPage - 1);
                            return;
                        case 109:
                            page = (byte) (page == pageCount - 1 ? 0 : page + 1);
                            return;
                        default:
                            return;
                    }
                case 32:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 44);
                            nextState = 7;
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // The system menu has entries 0..5. Entries 3 and 4 are gated by flags
                            // 205 and 206.
                            switch (systemMenuIndex) {
                                case 0:
                                    setState((byte) 23);
                                    return;
                                case 1:
                                    setState((byte) 30);
                                    itemCursor = 0;
                                    return;
                                case 2:
                                    setState((byte) 24);
                                    return;
                                case 3:
                                    if (Flags.values[205] == 1) {
                                        setState((byte) 49);
                                        return;
                                    }
                                    showMessage(new String[]{"\u6b64\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                                    return;
                                case 4:
                                    if (Flags.values[206] == 1) {
                                        setState((byte) 50);
                                        // selectedEquip is cleared to -1 on entry, so no equipment
                                        // is chosen yet.
                                        selectedEquip = -1;
                                        return;
                                    }
                                    showMessage(new String[]{"\u6b64\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                                    return;
                                case 5:
                                    setState((byte) 3);
                                    return;
                                default:
                                    return;
                            }
                        case -4:
                        case 104:
                            systemMenuIndex = (byte) (systemMenuIndex == 5 ? 0 : systemMenuIndex + 1);
                            return;
                        case -3:
                        case 102:
                            systemMenuIndex = (byte) (systemMenuIndex == 0 ? 5 : systemMenuIndex - 1);
                            return;
                        default:
                            return;
                    }
                case 33:
                    switch (keyCode) {
                        case -7:
                            confirmChoice = 0;
                            setState((byte) 25);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // In state 33, choice 0 only sets confirmed. Choice 1 returns to 25.
                            // The choice always resets to 0 afterwards.
                            switch (confirmChoice) {
                                case 0:
                                    confirmed = true;
                                    break;
                                case 1:
                                    setState((byte) 25);
                                    break;
                                default:
                                    break;
                            }
                            confirmChoice = 0;
                            return;
                        case -4:
                        case 104:
                            confirmChoice = 1;
                            return;
                        case -3:
                        case 102:
                            confirmChoice = 0;
                            return;
                        default:
                            return;
                    }
                case 34:
                case 36:
                case 38:
                    switch (keyCode) {
                        case -7:
                            confirmChoice = 0;
                            setState(returnState);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // These three states share one confirm prompt. Back or choice 1
                            // returns to returnState.
                            switch (confirmChoice) {
                                case 0:
                                    confirmed = true;
                                    break;
                                case 1:
                                    setState(returnState);
                                    break;
                                default:
                                    break;
                            }
                            confirmChoice = 0;
                            return;
                        case -4:
                        case 104:
                            confirmChoice = 1;
                            return;
                        case -3:
                        case 102:
                            confirmChoice = 0;
                            return;
                        case -2:
                        case 98:
                            if (state == 38) {
                                // The quantity runs 1..9 with wraparound. Down lowers it (1 goes
                                // to 9) and up raises it (9 goes to 1).
                                quantity = (byte) (quantity == 1 ? 9 : quantity - 1);
                            }
                            return;
                        case -1:
                        case 116:
                            if (state == 38) {
                                quantity = (byte) (quantity == 9 ? 1 : quantity + 1);
                            }
                            return;
                        default:
                            return;
                    }
                case 42:
                    // Any key in state 42 moves dialogPhase from 4 to 10. Other phases ignore
                    // keys.
                    if (dialogPhase == 4) {
                        dialogPhase = 10;
                    }
                    return;
                case 48:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 14);
                            return;
                        case -6:
                            // The revive costs exactly 12000 gold, and the check is >=, so a
                            // balance of exactly 12000 is enough and leaves 0. The message is
                            // queued before the gold is taken, then the battle resumes in state
                            // 19.
                            if (GameMain.gold >= 12000) {
                                showMessage(new String[]{"\u6d88\u801712000\u91d1\u5e01\u590d\u6d3b",
                                        "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f\uff01"});
                                GameMain.gold -= 12000;
                                // 复活：我方全员恢复满状态，敌方存活单位各扣除一半最大生命（至少留 1）
                                for (int i = 0; i < GameMain.battle.allies.length; i++) {
                                    Fighter ally = GameMain.battle.allies[i];
                                    ally.hp = ally.maxHp;
                                    ally.mp = ally.maxMp;
                                    ally.setStatus((byte) 0);
                                }
                                for (int i = 0; i < GameMain.battle.enemies.length; i++) {
                                    Fighter enemy = GameMain.battle.enemies[i];
                                    if (enemy.hp > 0) {
                                        // Worked example of the halving: an enemy with hp 80 and
                                        // maxHp 100 drops to 30, and one with hp 30 drops to -20
                                        // and is lifted to 1. Integer division rounds down, so
                                        // maxHp 7 removes 3. Enemies already at 0 hp are skipped
                                        // and stay down.
                                        enemy.hp = enemy.hp - enemy.maxHp / 2;
                                        if (enemy.hp <= 0) {
                                            enemy.hp = 1;
                                        }
                                    }
                                }
                                setState((byte) 19);
                                return;
                            }
                            // When gold is short the player stays in state 48, and payment screen
                            // 8 opens on top of the message.
                            showMessage(new String[]{"\u94b1\u4e0d\u591f\u4e86"});
                            SmsPaymentScreen.open(8);
                            return;
                        default:
                            return;
                    }
                case 49:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // Crafting opens only if the recipe list for the current type is
                            // non-null. recipeCursor resets after the state change.
                            if (recipeType == 0 && GameMain.equipRecipes != null || recipeType == 1 && GameMain.itemRecipes != null) {
                                setState((byte) 54);
                                recipeCursor = 0;
                            }
                            return;
                        case -4:
                        case 104:
                            recipeType = recipeType == 1 ? 0 : 1;
                            return;
                        case -3:
                        case 102:
                            recipeType = recipeType == 0 ? 1 : 0;
                            return;
                        default:
                            return;
                    }
                case 50:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 32);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // collectEquipment leaves candidates null when nothing qualifies, and
                            // then only a message is shown.
                            collectEquipment();
                            if (candidates != null) {
                                setState((byte) 56);
                                itemCursor = 0;
                                return;
                            }
                            showMessage(new String[]{"\u6ca1\u6709\u5408\u9002\u7684\u88c5\u5907\uff01"});
                            return;
                        default:
                            return;
                    }
                case 52:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 30);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            switch (optionCursor) {
                                case 0:
                                    loadCandidates(equipableItems());
                                    itemCursor = 0;
                                    setState((byte) 53);
                                    return;
                                case 1:
                                    unequipAll(GameMain.characters[GameMain.party[GameMain.memberIndex]]);
                                    return;
                                case 2:
                                    setState((byte) 30);
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 98:
                            optionCursor = (byte) (optionCursor == optionMax ? 0 : optionCursor + 1);
                            return;
                        case -1:
                        case 116:
                            optionCursor = (byte) (optionCursor == 0 ? (int) optionMax : optionCursor - 1);
                            return;
                        default:
                            return;
                    }
                case 53:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 30);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // The member goes back to the status screen after equip() whatever it
                            // did.
                            equip(GameMain.characters[GameMain.party[GameMain.memberIndex]]);
                            setState((byte) 30);
                            return;
                        case -4:
                        case 104:
                            if (candidates != null) {
                                itemCursor = (byte) (itemCursor == candidates.length - 1 ? candidates.length - 1 : itemCursor + 1);
                            }
                            return;
                        case -3:
                        case 102:
                            if (candidates != null) {
                                itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                            }
                            return;
                        case -2:
                        case 98:
                            if (candidates != null) {
                                // The candidate grid is itemColumns wide. Down moves one row only
                                // when that lands inside candidates.
                                itemCursor = (byte) (itemCursor + itemColumns < candidates.length ? itemCursor + itemColumns : (int) itemCursor);
                            }
                            return;
                        case -1:
                        case 116:
                            if (candidates != null) {
                                // Up works only outside the first row. With 4 columns, cursor 5
                                // goes to 1 and cursor 3 stays.
                                itemCursor = (byte) (itemCursor / itemColumns > 0 ? itemCursor - itemColumns : (int) itemCursor);
                            }
                            return;
                        case 109:
                            page = (byte) (page == pageCount - 1 ? 0 : page + 1);
                            return;
                        default:
                            return;
                    }
                case 54:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 49);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // The first check requires at least one craftable unit. Both
                            // craftCount and craftMax then start at that count.
                            if (GameMain.craftableCount(recipeType == 0 ? (int) GameMain.equipRecipes[recipeCursor] : (int) GameMain.itemRecipes[recipeCursor]) > 0) {
                                craftCount = GameMain.craftableCount(recipeType == 0 ? (int) GameMain.equipRecipes[recipeCursor] : (int) GameMain.itemRecipes[recipeCursor]);
                                craftMax = craftCount;
                                setState((byte) 55);
                                return;
                            }
                            showMessage(new String[]{"\u6750\u6599\u4e0d\u8db3"});
                            return;
                        case -2:
                        case 98:
                            if (recipeType == 0 && GameMain.equipRecipes != null) {
                                // The recipe cursor clamps at the last entry of the active list
                                // and at 0. It does not wrap.
                                recipeCursor = recipeCursor == GameMain.equipRecipes.length - 1 ? GameMain.equipRecipes.length - 1 : recipeCursor + 1;
                            }
                            if (recipeType == 1 && GameMain.itemRecipes != null) {
                                recipeCursor = recipeCursor == GameMain.itemRecipes.length - 1 ? GameMain.itemRecipes.length - 1 : recipeCursor + 1;
                            }
                            return;
                        case -1:
                        case 116:
                            recipeCursor = recipeCursor == 0 ? 0 : recipeCursor - 1;
                            return;
                        case 109:
                            page = (byte) (page == pageCount - 1 ? 0 : page + 1);
                            return;
                        default:
                            return;
                    }
                case 55:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 54);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            craft();
                            return;
                        case -4:
                        case 104:
                            // The amount cycles 1..craftMax. With craftMax 3, 3 goes to 1 and 1
                            // goes back to 3.
                            craftCount = (byte) (craftCount == craftMax ? 1 : craftCount + 1);
                            return;
                        case -3:
                        case 102:
                            craftCount = (byte) (craftCount == 1 ? (int) craftMax : craftCount - 1);
                            return;
                        default:
                            return;
                    }
                case 56:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 50);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // candidateIds maps the list position to an index into
                            // GameMain.equipBag. selectedEquip keeps that index for the enchant
                            // screens that follow.
                            selectedEquip = candidateIds[itemCursor];
                            setState((byte) 57);
                            enchantSlot = 0;
                            return;
                        case -4:
                        case 104:
                            // Here the cursor clamps at both ends of candidates and does not wrap.
                            itemCursor = (byte) (itemCursor == candidates.length - 1 ? candidates.length - 1 : itemCursor + 1);
                            return;
                        case -3:
                        case 102:
                            itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                            return;
                        case 109:
                            page = (byte) (page == pageCount - 1 ? 0 : page + 1);
                            return;
                        default:
                            return;
                    }
                case 57:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 50);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            collectEnchantItems();
                            if (candidates != null) {
                                setState((byte) 58);
                                itemCursor = 0;
                                return;
                            }
                            showMessage(new String[]{"\u6ca1\u6709\u9644\u5370\u9053\u5177\uff01"});
                            return;
                        case -4:
                        case 104:
                            // Enchant slots sit in the equipment row at column enchantSlot*2+6, so
                            // slot 0 is column 6, slot 1 is 8 and slot 2 is 10. Moving right needs
                            // the next slot's column to be something other than -1. For example,
                            // from slot 0 it checks column 8. The slot never goes past 2.
                            if (enchantSlot < 2 && GameMain.equipBag[selectedEquip][(enchantSlot + 1) * 2 + 6] != -1) {
                                enchantSlot++;
                            }
                            return;
                        case -3:
                        case 102:
                            enchantSlot = (byte) (enchantSlot == 0 ? 0 : enchantSlot - 1);
                            return;
                        default:
                            return;
                    }
                case 58:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 57);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            setState((byte) 59);
                            return;
                        case -4:
                        case 104:
                            itemCursor = (byte) (itemCursor == candidates.length - 1 ? candidates.length - 1 : itemCursor + 1);
                            return;
                        case -3:
                        case 102:
                            itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                            return;
                        case 109:
                            page = (byte) (page == pageCount - 1 ? 0 : page + 1);
                            return;
                        default:
                            return;
                    }
                case 59:
                    switch (keyCode) {
                        case -11:
                        case -7:
                            setState((byte) 58);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            enchant();
                            return;
                        default:
                            return;
                    }
                case 60:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 103:
                            // A confirm counts only once more than 15 ticks have passed since
                            // startTick, and only the first such press counts. It sets targetTick
                            // randomRange(5, 30) ticks ahead of the current tick. Later presses
                            // are ignored while triggered stays true.
                            if (!triggered && this.ticks - startTick > 15) {
                                triggered = true;
                                targetTick = ticks + GameMain.randomRange(5, 30);
                            }
                            return;
                        default:
                            return;
                    }
                case 62:
                    // State 62 handles keys only in the trailing switch below.
                    break;
                case 63:
                    switch (keyCode) {
                        case -7:
                            setState((byte) 29);
                            break;
                        case -6:
                            // Maxing all skills costs 20000 gold. At exactly 20000 the purchase
                            // goes through and leaves 0. When gold is short, payment screen 8
                            // opens.
                            if (GameMain.gold >= 20000) {
                                GameMain.gold -= 20000;
                                maxAllSkills();
                                setState((byte) 29);
                                showMessage(new String[]{"\u5f53\u524d\u89d2\u8272\u6240\u6709\u6280\u80fd",
                                        "\u5df2\u5347\u81f3\u6ee1\u7ea7!"});
                                break;
                            }
                            SmsPaymentScreen.open(8);
                            break;
                        default:
                            break;
                    }
                    break;
                case 65:
                    switch (keyCode) {
                        case -7:
                            // Back first closes an open quest detail (confirmed). Only a second
                            // back press leaves the screen.
                            if (confirmed) {
                                confirmed = false;
                                return;
                            }
                            // A returnState of 44 means the quest screen was reached through state
                            // 44, so back goes straight to the map state 7 instead of returning to
                            // 44.
                            if (returnState == 44) {
                                setState((byte) 7);
                                return;
                            }
                            setState(returnState);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // A quest with nonzero status opens its detail view. Status 0 shows a
                            // message, and only when page is 1.
                            if (questStatus(questIndex) != 0) {
                                confirmed = true;
                                return;
                            }
                            if (page == 1) {
                                showMessage(new String[]{"\u8be5\u4efb\u52a1\u6682\u672a\u63a5\u53d7"});
                            }
                            return;
                        case -4:
                        case 104:
                            // Left and right both toggle page between 0 and 1, and are locked
                            // while a detail view is open.
                            if (!confirmed) {
                                page = page == 0 ? 1 : 0;
                            }
                            return;
                        case -3:
                        case 102:
                            if (!confirmed) {
                                page = page == 0 ? 1 : 0;
                            }
                            return;
                        case -2:
                        case 98:
                            if (!confirmed) {
                                // The quest list wraps over 17 entries, 0..16.
                                questIndex = questIndex == 16 ? (byte) 0 : (byte) (questIndex + 1);
                            }
                            return;
                        case -1:
                        case 116:
                            if (!confirmed) {
                                questIndex = questIndex == 0 ? (byte) 16 : (byte) (questIndex - 1);
                            }
                            return;
                        default:
                            return;
                    }
                case 99:
                    switch (keyCode) {
                        case -7:
                            if (GameMain.inBattle) {
                                setState((byte) 19);
                                return;
                            }
                            setState((byte) 7);
                            return;
                        case -6:
                        case -5:
                        case 103:
                            // Shop option 6 is decided per party member from level and remaining
                            // counts. Every other option opens its payment screen directly.
                            if (shopOptions[cursor] == 6) {
                                for (int i = 0; i < GameMain.party.length; i++) {
                                    // A member within 5 levels of Fighter.maxLevel opens payment 1
                                    // while remainingCounts[1] is nonzero.
                                    if (GameMain.characters[GameMain.party[i]].level + 5 > Fighter.maxLevel && SmsPaymentScreen.remainingCounts[1] != 0) {
                                        SmsPaymentScreen.open(1);
                                    } else if (!partyMaxLevel()) {
                                        SmsPaymentScreen.open(6);
                                    } else {
                                        showMessage(new String[]{"\u5168\u5458\u7b49\u7ea7\u5df2\u6ee1"});
                                    }
                                }
                                return;
                            }
                            SmsPaymentScreen.open(shopOptions[cursor]);
                            return;
                        case -2:
                        case 98:
                            // The shop cursor wraps over shopOptionCount entries.
                            cursor = cursor == shopOptionCount - 1 ? 0 : cursor + 1;
                            return;
                        case -1:
                        case 116:
                            cursor = cursor == 0 ? shopOptionCount - 1 : cursor - 1;
                            return;
                        default:
                            return;
                    }
                case 100:
                    // State 100 passes every key to the payment screen unfiltered.
                    paymentScreen.handleKey(keyCode);
                    return;
                case 115:
                    switch (keyCode) {
                        case -7:
                            // leaveExtras runs before the return to the title menu.
                            leaveExtras();
                            setState((byte) 2);
                            return;
                        case -6:
                            // Only -6 selects an extra. -5 and 103 do nothing here.
                            GameMIDlet.instance.selectExtra(cursor);
                            return;
                        case -4:
                        case 104:
                            // Each move resets scrollOffset. The cursor wraps over
                            // extraEntries.length.
                            scrollOffset = 0;
                            cursor = cursor == extraEntries.length - 1 ? 0 : cursor + 1;
                            return;
                        case -3:
                        case 102:
                            scrollOffset = 0;
                            cursor = cursor == 0 ? extraEntries.length - 1 : cursor - 1;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
            // 状态 62、63 处理完后到这里：返回键回到物品栏
            switch (keyCode) {
                // States 62 and 63 reach this switch, where -7 or -11 sets state 25.
                case -11:
                case -7:
                    setState((byte) 25);
                    break;
                default:
                    break;
            }
            return;
        }
    }
}
