import javax.microedition.lcdui.Canvas;

public final class Player2 extends Canvas {

	public static int fontHeight = Player2.lskFont.getHeight();

	protected static final byte MODE_LEARN = 2;

	protected static final byte COLUMN_COUNT = 7;

	GameMain game;

	int panelX = 72;
	int panelY = 18;

	byte recipeIndex;
	byte listIndex;
	byte charIndex;
	boolean canUse;
	boolean effectApplied;
	boolean alreadyLearned;

	byte max;// 当前选中的技能索引
	byte skillCount;
	boolean canLearn;

	static boolean globalFlag = false;
	static byte animationStep = 15;

	static int act;
	int itemsPerPage = 9;
	byte[][] buttonRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 } };
	static int page;
	int cursor = 0;
	int phase;

	private void useSelectedItem() {
		switch (GameMain.items[(GameMain.recipeBag[recipeIndex][2])].effectType) {

		case 0:
		case 1:
		case 2:
		case 5:
		case 9:
		case 10:
			// These effects need a party member chosen first. charIndex starts at the first
			// member, and canUse stays false so handlePartyTarget applies nothing yet.
			setState((byte) 28);
			charIndex = 0;
			canUse = false;

			break;

		case 6:
			byte target = GameMain.items[GameMain.recipeBag[recipeIndex][2]].targetType; // 目标类型
			// Target types 10, 11 and 12 bind the item to fighters 0, 1 and 2. The row is consumed
			// only if applyEffect set effectApplied.
			if (target == 10 && isKnownId(0)) {
				applyEffect(GameMain.fighters[0], GameMain.items[GameMain.recipeBag[recipeIndex][2]]);
				if (effectApplied) {
					game.consumeRow(GameMain.recipeBag, recipeIndex, 1, (byte) 25, true);
				}
				break;
			}
			if (target == 11 && isKnownId(1)) {
				applyEffect(GameMain.fighters[1], GameMain.items[GameMain.recipeBag[recipeIndex][2]]);
				if (effectApplied) {
					game.consumeRow(GameMain.recipeBag, recipeIndex, 1, (byte) 25, true);
				}
				break;
			}
			if (target == 12 && isKnownId(2)) {
				applyEffect(GameMain.fighters[2], GameMain.items[GameMain.recipeBag[recipeIndex][2]]);
				if (effectApplied) {
					game.consumeRow(GameMain.recipeBag, recipeIndex, 1, (byte) 25, true);
				}
				break;
			}
			if (target == 1) { // 1:单个队友
				setState((byte) 28);
				charIndex = 0;
				canUse = false;

				break;
			}
			showMessages(new String[] { "该人物不在队伍中" });
			break;
		case 11:
			byte id = GameMain.recipeBag[this.recipeIndex][2];
			// Recipe ids 62-83 need flag 205 and ids 84-106 need flag 206. The effect always goes
			// to fighters[0].
			if (GameState.flags[205] != 1 || id < 62 || id > 83) {
				if (GameState.flags[206] != 1 || id < 84 || id > 106) {
					showMessages(new String[] { "暂时无法使用此配方" });
				} else {
					applyEffect(GameMain.fighters[0], GameMain.items[GameMain.recipeBag[this.recipeIndex][2]]);
				}
			} else {
				applyEffect(GameMain.fighters[0], GameMain.items[GameMain.recipeBag[this.recipeIndex][2]]);
			}
			break;
		default:

			break;

		}
	}

	/**
	 * This draws the party panel on every call but applies the item only while canUse is set.
	 * Skill items (effect 6) are consumed only when effectApplied is set. Other items are consumed
	 * once, even when applied to the whole party.
	 */
	private void handlePartyTarget(int i, int j, int g) {

		final byte at = GameMain.items[GameMain.recipeBag[recipeIndex][2]].targetType;

		drawPartyPanel(i, j, at, g);

		if (canUse) {

			if (at == (byte) 1) // 单个队友
			{

				applyEffect(GameMain.fighters[GameMain.party[charIndex]],
						GameMain.items[GameMain.recipeBag[recipeIndex][2]]);

			} else if (at == (byte) 2) // 全体队友
			{
				for (int i2 = 0; i2 < GameMain.party.length; i2++) {
					applyEffect(GameMain.fighters[GameMain.party[i2]],
							GameMain.items[GameMain.recipeBag[recipeIndex][2]]);
				}

			}

			if (GameMain.items[GameMain.recipeBag[recipeIndex][2]].effectType == (byte) 6) {

				// For an all-party item, effectApplied holds the result for the last member only.
				if (effectApplied) {
					game.consumeRow(GameMain.recipeBag, recipeIndex, 1, (byte) 25, true);
				}

			} else {
				game.consumeRow(GameMain.recipeBag, recipeIndex, 1, (byte) 25,
						true);
			}
		}
	}

	private void drawPartyPanel(int i, int j, int mode, int g) {

		int i1 = 95;
		int j1 = 45;

		drawBackground(g);
		for (int k1 = 0; k1 < GameMain.party.length; k1++) {

			ResourceGraphics.queueImage(255, i + i1 - 15, j + j1
					+ k1
					* 57, 20, (byte) 0, g);

			ResourceGraphics.drawNumber(
					GameMain.fighters[GameMain.party[k1]].level,191, 0, i + i1 + 90, j + j1
							+ 21 + k1 * 57, 13, 14, 1, 1, g);
			
			this.drawUnitInfo(GameMain.fighters[GameMain.party[k1]], i + i1 - 5, j + j1 + 2
					+ (k1 * 57), 0, g);
			drawStatRow(i + i1 + 64, j + j1 + 22 + k1 * 57, 1,
					GameMain.fighters[GameMain.party[k1]].hp, GameMain.fighters[GameMain.party[k1]].maxHp, g);
			drawStatRow(i + i1 + 64, j + j1 + 34 + k1 * 57, 2,
					GameMain.fighters[GameMain.party[k1]].mp, GameMain.fighters[GameMain.party[k1]].maxMp, g);

		}
		// Mode 1 frames the row at charIndex, and modes 10-12 frame rows 0-2. MODE_LEARN frames
		// every row, and other modes frame none. Rows are 57 pixels apart.
		if (mode == 1) {
			drawBorder(i + i1 - 15, j + j1 + charIndex * 57, 155, 48, g, 1, 0, true);
		} else if (mode == 0x0a) {
			drawBorder(i + i1 - 15, j + j1, 155, 48, g, 1, 0, true);
		} else if (mode == 0x0b) {
			drawBorder(i + i1 - 15, j + j1 + 57, 155, 48, g, 1, 0, true);
		} else if (mode == 0x0c) {
			drawBorder(i + i1 - 15, j + j1 + 114, 155, 48, g, 1, 0, true);
		} else if (mode == MODE_LEARN) {

			for (int k1 = 0; k1 < GameMain.party.length; k1++) {
				drawBorder(i + i1 - 15, j + j1 + k1 * 57, 155, 48, g, 1, 0, true);

			}
		}

	}

	public void applyEffect(Fighter fighter1, Item itemx) {
		switch (itemx.effectType) {

		case 0:

			fighter1.hp += this.game.adjustValue(itemx.param, fighter1.maxHp, itemx.amount);
			break;
		case 1:
			fighter1.mp += this.game.adjustValue(itemx.param, fighter1.maxMp, itemx.amount);
			break;

		case 2:

			// These are flat amounts: param is added to hp and amount to mp.
			fighter1.hp += itemx.param;
			fighter1.mp += itemx.amount;
			break;

		// param picks the stat column: 1→1, 2→2, 3→7, 4→8, 5→10, 6→6, 7→9, 8→11. Other params
		// change nothing, but stats are still recalculated.
		case 5:// 永久提升玩家参数

			switch (itemx.param) {
			case 0x01:
				FighterData.stats[fighter1.dataId][1] += itemx.amount;
				showMessages(new String[] { fighter1.name + "永久提升" + itemx.amount + "点生命" });

				break;
			case 0x02:
				FighterData.stats[fighter1.dataId][2] += itemx.amount;
				showMessages(new String[] { fighter1.name + "永久提升" + itemx.amount + "点内力" });

				break;
			case 0x03:
				FighterData.stats[fighter1.dataId][7] += itemx.amount;
				showMessages(new String[] { fighter1.name + "永久提升" + itemx.amount + "点闪避" });
				break;
			case 0x04:
				FighterData.stats[fighter1.dataId][8] += itemx.amount;
				showMessages(new String[] { fighter1.name + "永久提升" + itemx.amount + "点反击" });

				break;
			case 0x05:
				FighterData.stats[fighter1.dataId][10] += itemx.amount;

				showMessages(new String[] { fighter1.name + "永久提升" + itemx.amount + "点连击" });
				break;
			case 0x06:
				FighterData.stats[fighter1.dataId][6] += itemx.amount;
				showMessages(new String[] { fighter1.name + "永久提升" + itemx.amount + "点暴击" });

				break;

			case 0x07:
				FighterData.stats[fighter1.dataId][9] += itemx.amount;
				showMessages(new String[] { fighter1.name + "永久提升" + itemx.amount + "点反弹" });

				break;
			case 0x08:
				FighterData.stats[fighter1.dataId][11] += itemx.amount;
				showMessages(new String[] { fighter1.name + "永久提升" + itemx.amount +"点吸血" });

				break;
			}
			fighter1.recalcStats();
			break;

		case 6: // 6:学习技能
			// Params 47 to 50 are learned once and never levelled. Every other param is learned
			// when amount is 0 and levelled up otherwise.
			if (itemx.param < 47 || itemx.param > 50) {

				if (itemx.amount == 0) {
					GameMain.learnIfAbsent(fighter1, itemx.param);
					showMessages(new String[] { fighter1.name + "学会" + GameMain.skills[itemx.param].name });
					effectApplied = true;
					// After a param below 47 is learned, the Item object's amount becomes 1, so
					// its next use levels the skill.
					if (itemx.param < 47) {
						itemx.amount++;

					}

				} else {
					// Skill levels use consecutive ids, so a level-up moves each matching skill id
					// and the item's own param to the next id. For example, param 8 at amount 1
					// becomes 9 at amount 2. Buffs stop at amount 4.
					if (isBuffSkill(itemx)) {

						if (itemx.amount < 4) {
							for (int iIndex = 0; iIndex < fighter1.skillIds.length; iIndex++) {
								if (fighter1.skillIds[iIndex] == itemx.param) {
									fighter1.skillIds[iIndex]++;
								}
							}
							itemx.amount++;
							itemx.param++;
							showMessages(new String[] {
									GameMain.skills[itemx.param].name + "升到" + itemx.amount + "级" });
							effectApplied = true;

						} else {
							effectApplied = false;
							showMessages(new String[] { "该技能已满级" });
						}
					} else if (isAttackSkill(itemx)) {

						// Attack ranges are three ids wide, so these stop at amount 3.
						if (itemx.amount < 3) {
							for (int iIndex = 0; iIndex < fighter1.skillIds.length; iIndex++) {
								if (fighter1.skillIds[iIndex] == itemx.param) {
									fighter1.skillIds[iIndex]++;
								}
							}
							itemx.amount++;
							itemx.param++;
							showMessages(new String[] {
									GameMain.skills[itemx.param].name + "升到" + itemx.amount + "级" });
							effectApplied = true;

						} else {
							effectApplied = false;
							showMessages(new String[] { "该技能已满级" });
						}
					} else {
						showMessages(new String[] { "目标不符合" });

					}
				}
			} else {
				// 已学会的技能不再重复学习
				int iIndex = 0;
				// alreadyLearned ends true only when the fighter already has this skill. In that
				// case effectApplied is false and the row is not consumed.
				while (iIndex < fighter1.skillIds.length) {
					if (fighter1.skillIds[iIndex] != itemx.param) {
						alreadyLearned = false;
						iIndex++;
						continue;
					}
					showMessages(new String[] { fighter1.name + "已经学会" + GameMain.skills[itemx.param].name });
					effectApplied = false;
					alreadyLearned = true;
					break;
				}
				if (!alreadyLearned) {
					GameMain.learnIfAbsent(fighter1, itemx.param);
					showMessages(new String[] { fighter1.name + "学会" + GameMain.skills[itemx.param].name });
					effectApplied = true;
					alreadyLearned = false;
				}
			}
			break;
		case 11:
				switch (itemx.amount) {
				case 0:
					game.learnRecipe((byte)0, (byte)itemx.param, itemx);
					fighter1.hp = Math.min(fighter1.hp, fighter1.maxHp);
					fighter1.mp = Math.min(fighter1.mp, fighter1.maxMp);
					canUse = false;
					return;
				case 1:
					game.learnRecipe((byte)1, (byte)itemx.param, itemx);
					fighter1.hp = Math.min(fighter1.hp, fighter1.maxHp);
					fighter1.mp = Math.min(fighter1.mp, fighter1.maxMp);
					canUse = false;
					return;
				default:
					fighter1.hp = Math.min(fighter1.hp, fighter1.maxHp);
					fighter1.mp = Math.min(fighter1.mp, fighter1.maxMp);
					canUse = false;
					return;
				}
		case 9:
			// The mp gain is taken from hp before hp is lowered. With hp 200, amount 50 and param
			// 20, mp gains 100 and hp drops to 160. Integer division truncates.
			fighter1.mp += ((fighter1.hp * itemx.amount) / 100);
			fighter1.hp -= ((fighter1.hp * itemx.param) / 100);

			break;

		case 10:
			// This mirrors case 9: the hp gain uses mp before mp is lowered.
			fighter1.hp += ((fighter1.mp * itemx.amount) / 100);
			fighter1.mp -= ((fighter1.mp * itemx.param) / 100);

			break;

		}

		// Every path caps hp and mp at their maximums and clears canUse, including the early
		// returns of case 11. This stops handlePartyTarget from applying the item again until
		// canUse is set.
		fighter1.hp = Math.min(fighter1.hp, fighter1.maxHp);
		fighter1.mp = Math.min(fighter1.mp, fighter1.maxMp);
		canUse = false;

	}

	/**
	 * Buff ranges are 1-4, 8-11, 16-23, 27-30, 32-39 and 43-46. These are blocks of four ids,
	 * matching the amount cap of 4.
	 */
	boolean isBuffSkill(Item item) {
		if ((item.param >= 8 && item.param < 12) || (item.param >= 1 && item.param < 5)
				|| (item.param >= 16 && item.param < 24) || (item.param >= 27 && item.param < 31)
				|| (item.param >= 32 && item.param < 40) || (item.param >= 43 && item.param < 47)) {

			return true;

		}

		return false;
	}

	/**
	 * Attack ranges are 5-7, 24-26 and 40-42.
	 */
	boolean isAttackSkill(Item item) {
		if ((item.param >= 5 && item.param < 8) || (item.param >= 24 && item.param < 27)
				|| (item.param >= 40 && item.param < 43)) {

			return true;

		}

		return false;
	}

	/**
	 * For all-party restore items the party totals are compared, so the item is refused only when
	 * every member is full. Effect 2 is refused only when both hp and mp are full.
	 */
	boolean isUsefulOn(Item item, Fighter fighter) {
		if ((item.targetType == 2 && item.effectType == 0) || (item.targetType == 2 && item.effectType == 1)
				|| (item.targetType == 2 && item.effectType == 2)) {
			int totalHp = 0;
			int totalMp = 0;
			int totalMaxHp = 0;
			int totalMaxMp = 0;
			for (int k = 0; k < GameMain.party.length; k++) {
				totalHp += GameMain.fighters[GameMain.party[k]].hp;
				totalMp += GameMain.fighters[GameMain.party[k]].mp;
				totalMaxHp += GameMain.fighters[GameMain.party[k]].maxHp;
				totalMaxMp += GameMain.fighters[GameMain.party[k]].maxMp;
			}
			if ((totalMaxHp == totalHp && item.effectType == 0)) {
				return false;
			} else if ((totalMaxMp == totalMp && item.effectType == 1)) {
				return false;
			} else if ((totalMaxMp == totalMp && totalMaxHp == totalHp && item.effectType == 2)) {
				return false;
			}

			return true;

		}
		// Effects 0 and 10 raise hp, and 1 and 9 raise mp, so each is refused when that value is
		// already at maximum. Any other effect is allowed.
		switch (item.effectType) {

		case (byte) 0x00:
		case (byte) 0x0a:
			if (fighter.hp == fighter.maxHp) {
				return false;
			}
			break;
		case (byte) 0x01:
		case (byte) 0x09:
			if (fighter.mp == fighter.maxMp) {
				return false;
			}
			break;
		default:

			return true;

		}

		return true;
	}

	/**
	 * The image index m is read only when flag is true, so callers pass -1 with flag false. With
	 * flag false, a k by l rect is filled in colour n instead of drawing four corner pieces.
	 */
	public void drawBorder(int i, int j, int k, int l, int g, int m, int n, boolean flag) {
		short[] images = { 266, 267 };
		if (flag) {
			ResourceGraphics.queueImage(images[m], i - 2, j - 2, 20, (byte) 0, g);
			ResourceGraphics.queueImage(images[m], i + k - 6, j - 2, 20, (byte) 1, g);
			ResourceGraphics.queueImage(images[m], i - 2, j + l - 6, 20, (byte) 2, g);
			ResourceGraphics.queueImage(images[m], i + k - 6, j + l - 6, 20, (byte) 3, g);

		} else {
			ResourceGraphics.queueRectFill((byte) 0x00, i, j, k, l, 2, 2, true,20, n, g);

		}

	}

	void drawDetailPanel(Fighter fighter, int i, int j, int g, boolean flag) {
		int displayWidth = 146;
		drawFramePanel(
				(short)263,
				this.buttonRects, 
				i + panelX + 15, 
				j + Player2.this.panelY + 22, 
				displayWidth,
				162,
				0xe5d56f,
				g,
				false
				);

		ResourceGraphics.queueRoundRect(
				(byte)0x01,
				i + Player2.this.panelX + 15 + 15, 
				j + Player2.this.panelY + 22 + 13, 
				displayWidth - 26, 
				140, 
				true,
				20,
				0xde8334,
				g
				);
		
		displayWidth = 130;
		drawFramePanel(
				(short)262,
				this.buttonRects, 
				i + panelX + 8 + 15, 
				j + Player2.this.panelY + 22 + 100, 
				displayWidth, 
				55, 
				0xe5d56f,
				g,
				false
				);

		drawSkillList(fighter, i + panelX, j + panelY + 60, g, flag);

	}

	void drawSkillList(Fighter fighter, int i, int j, int g, boolean flag) {

		int i1 = 5;
		// Description pages show two lines each, replacing the default of nine.
		this.itemsPerPage = 2;
		skillCount = 0;

		if (fighter.skillIds == null) {
			canLearn = false;
			return;
		}

		skillCount = (byte) fighter.skillIds.length;
		// flag lists four skills per page, otherwise three.
		int perRow = flag ? 4 : 3;
		String[] st;
		if (max != -1) {
			canLearn = this.game.canUseSkill(fighter, GameMain.skills[(fighter.skillIds[max])], flag);
			drawBorder(i + 30 - 2, flag ? j - 28 + 22 * (max % perRow) : j - 6 + 22 * (max % perRow), 120, 20, g,
					-1, 0x722511, false);

			ResourceGraphics.queueImage(187, i + 114, flag ? j - 11 + 22 * (max % perRow) : j + 12 + 22 * (max % perRow),36, (byte) 0, g);

			ResourceGraphics.drawNumber(GameMain.skills[(fighter.skillIds[max])].cost, 193, 0, i + 128, flag ? j - 13 + 22 * (max % perRow) : j + 10 + 22 * (max % perRow), 6, 7, 1, 3, g);

			if ((fighter.skillIds[max]) == 14 || (fighter.skillIds[max]) == 12) {
				ResourceGraphics.queueImageRegion(193, i + 128 + 14, flag ? j - 13 + 22 * (max % perRow) : j + 10 + 22 * (max % perRow), 66, 0, 6, 7, 36, (byte) 0, g);
			}

			String st1 = GameMain.skills[(fighter.skillIds[max])].description;

			st = splitText(st1, i1);
			// Five wrapped lines give (5 - 1) / 2 + 1 = 3 pages. An out-of-range page wraps
			// around, so page -1 becomes act - 1. page and act are static and shared by all
			// instances.
			Player2.this.act = (st.length - 1) / Player2.this.itemsPerPage + 1;

			if (Player2.this.page >= Player2.this.act || Player2.this.page < 0) {// 判断是否需要换页
				Player2.this.page = (byte) ((Player2.this.page + Player2.this.act) % Player2.this.act);// 重置页码
			}

			int startIndex = Player2.this.page * Player2.this.itemsPerPage;

			for (int i2 = 0; i2 < itemsPerPage && startIndex + i2 < st.length; i2++) {
				ResourceGraphics.queueText(
						(byte)0x04, 
						st[startIndex + i2],
						i + 32, 
						j + 80 + fontHeight / 2 + i2 * 20, 
						36, 
						0x9f7134,
						g);

			}

		} else {
			// Here max is -1, so the border sits 28 pixels above j.
			drawBorder(i + 30 - 2, j + 28 * max,120, 20, g, -1, 0x722511, false);

			// 提示
			st = new String[] { "瞬间学会并", "提升人物所", "有技能至满", "级" };

		}

		// With max at -1, Java division truncates toward zero. So -1 / perRow is 0 and the first
		// perRow skills are listed.
		for (int k1 = (max / perRow) * perRow; k1 < Math.min(fighter.skillIds.length, (max / perRow) * perRow + perRow); k1++) {

			ResourceGraphics.queueText(
					(byte)0x04,
					GameMain.skills[(fighter.skillIds[k1])].name,
					i + 32, 
					flag ? j - 10 + 22 * (k1 - (max / perRow) * perRow) : j + 12 + 22 * (k1 - (max / perRow) * perRow), 
					36, 
					0, 
					g);

		}

		// 处理自动换行的文本
		Player2.this.act = (st.length - 1) / Player2.this.itemsPerPage + 1;

		if (Player2.this.page >= Player2.this.act || Player2.this.page < 0) {// 判断是否需要换页
			Player2.this.page = (byte) ((Player2.this.page + Player2.this.act) % Player2.this.act);// 重置页码
		}
		int startIndex = Player2.this.page * Player2.this.itemsPerPage;

		for (int i2 = 0; i2 < itemsPerPage && startIndex + i2 < st.length; i2++) {
			ResourceGraphics.queueText(
					(byte)0x04,
					st[startIndex + i2],
					i + 32,
					j + 80 + fontHeight / 2 + i2					* 20,
					36,
					0x9f7134,
					g);
		}

		if (fighter.skillIds.length > 1) {
			drawDistributedMarker(i + 130 + 27, j, max == -1 ? 0 : max, fighter.skillIds.length, 50, g);

		}
		if (!flag) {
			ResourceGraphics.queueImage(251, i + 60,j - 10,36, (byte) 0,g);

		}

		// Page arrows appear only when the description spans more than one page.
		if (Player2.this.act > 1) { // 仅当需要书页翻转时绘制箭头

			drawPageArrow(1,i + 100 + 30, j + 108 + 5, g);
		}
	}

}
