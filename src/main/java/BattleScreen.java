/*
 * Runs a turn-based battle between a party and an enemy group as a state machine held in state.
 * updateBattle advances the logic once per tick, handleKey turns key presses into menu, target,
 * item, skill and shop choices, and render draws the scene and also drives the result screen. A
 * round loops through STATE_TURN_ORDER, which picks a pending counter or the fastest unacted unit,
 * then STATE_TURN_START, which ticks ailments. It then goes to STATE_MENU or STATE_ENEMY_ACTION,
 * and finally STATE_EXECUTE or STATE_ITEM_USE plays the action before finishTurn returns to
 * STATE_TURN_ORDER. The acting unit is addressed by currentUnitIndex, and an action is built in
 * order: loadSkill or loadItem sets currentSkill or currentItem and actionType, collectActingUnits
 * fills targetUnits, then prepareTargets rolls hits and damages. Many fields are static and reused
 * as counters in several states, so stepCounter and selectedIndex must be reset whenever the state
 * changes.
 */
import java.util.Vector;

public final class BattleScreen {

	/**
	 * Static, so constructing another BattleScreen replaces the GameMain seen through every
	 * instance.
	 */
	static GameMain game;
	Player2 player;
	/**
	 * Filled by initBattle. Party ids below GameMain.fighters.length share those Fighter objects,
	 * so HP, level and exp changes made in battle stay on them afterwards.
	 */
	Fighter playerUnits[], enemyUnits[];

	Skill currentSkill;

	private Item currentItem;
	/**
	 * Overloaded cursor: the action menu slot 0 to 4 in STATE_MENU, the chosen unit index in
	 * STATE_TARGET, a tick counter in STATE_START and on defeat, and the phase marker of the
	 * victory screen. setState zeroes it on each transition.
	 */
	static int selectedIndex = 0;
	/**
	 * Extra enemy indexes for multi-target types 7 to 9, recomputed by drawTargetSelection on each
	 * frame of target selection. The value -1 means no extra target, and the values are copied
	 * into secondIndex and the fields after it on confirm.
	 */
	static int secondTarget = 0;
	static int thirdTarget = 0;
	static int fourthTarget = 0;
	/**
	 * Target type copied from the loaded skill or item. By how the code treats it: 0 is the actor
	 * itself, 1 one living ally, 2 all living allies, 3 one opponent, 4 all living opponents, 5
	 * one fallen ally, 6 every unit on both sides, and 7 to 9 one opponent plus up to one, two or
	 * three more.
	 */
	byte actionType;

	static final byte ACTION_LIMIT = 10;

	/**
	 * Tick count inside the current state. The skill, item, ailment and result steps key off it,
	 * and setState does not reset it, so callers set it to 0 themselves when they change state.
	 */
	static int stepCounter = 0;
	/**
	 * setState copies the old value into previousState. STATE_TARGET uses it to know which list
	 * opened it, so confirm and soft-left can act on that list.
	 */
	byte state = 0;
	byte previousState = 0;
	/**
	 * Set by updateResult: 1 after a victory, and on defeat 0 or 2 as noPartyAlive decides.
	 */
	public static int result;

	/**
	 * Raised by setState; STATE_MENU reacts to keys only while it is set.
	 */
	private boolean stateFresh = true;

	/**
	 * Checked before menu slot 3 loads the flee skill 52.
	 */
	static boolean canEscape = true;
	/**
	 * In a story battle a wiped party goes to the result screen instead of Player2 state 48, and
	 * menu slot 4 shows a message instead of calling SmsPaymentScreen.resumeSend(4).
	 */
	static boolean storyBattle = false;
	/**
	 * Key 0 first clears this flag in every state. In STATE_MENU the toggle that follows then
	 * flips it back, so key 0 in the menu always turns auto battle on.
	 */
	static boolean autoBattle;
	/**
	 * Raised by endRoundIfDone when a round completes; pickEnemySkillSlot reads it modulo each
	 * pattern's period.
	 */
	static int turnCount;
	/**
	 * While set, updateBattle only animates units, drawHud stops after the backdrop, and render
	 * darkens the screen.
	 */
	static boolean battleOver;
	/**
	 * Outcome of the 30 percent flee roll made during the escape animation.
	 */
	static boolean escaped = false;

	static byte pendingCode = -1;

	/**
	 * State ids of the battle state machine. The value 8 is not used, and STATE_EXECUTE (5) is
	 * numbered below STATE_TURN_START (6), so the numeric order does not follow the turn flow.
	 */
	protected static final byte STATE_NONE          = -1;
	protected static final byte STATE_START         = 0;
	protected static final byte STATE_TURN_ORDER    = 1;
	protected static final byte STATE_MENU          = 2;
	protected static final byte STATE_ENEMY_ACTION  = 3;
	protected static final byte STATE_TARGET        = 4;
	protected static final byte STATE_TURN_START    = 6;
	protected static final byte STATE_EXECUTE       = 5;
	protected static final byte STATE_ITEM_LIST     = 7;
	protected static final byte STATE_ITEM_USE      = 9;

	protected static final byte STATE_SKILL_LIST    = 10;
	protected static final byte STATE_RESULT        = 11;
	protected static final byte STATE_SHOP          = 12;
	protected static final byte STATE_SHOP_QUANTITY = 13;

	protected static final byte STATE_HELP_PANEL    = 14;

	/**
	 * Pixel offsets for unit placement. COLUMN_80 is also the divisor in calcDodgeTier and
	 * calcCritTier.
	 */
	public static final short COLUMN_40 = 40;
	public static final short COLUMN_65 = 65;
	public static final short COLUMN_80 = 80;
	public static final short COLUMN_90 = 90;
	public static final short COLUMN_110 = 110;
	public static final short COLUMN_130 = 130;
	public static final short COLUMN_140 = 140;
	public static final short COLUMN_170 = 170;
	/**
	 * Recomputed by countAliveEnemies before use. canCycleTargets and secondTargetIndex refresh it
	 * as a side effect, and the target keys then wrap on it.
	 */
	byte livingEnemies;
	/**
	 * Position of selectedIndex inside selectableTargets while cycling through enemy targets.
	 */
	byte targetSlot;
	byte selectableTargets[];
	byte selectableCount;
	// percentage of max MP consumed per round while transformed
	byte transformCostPercent = 10;
	/**
	 * Dialog lines for the current result phase. A null value means the phase found nothing to
	 * show, and the phase ends on its next call.
	 */
	String[] messages;
	/**
	 * Raised on each drawMessages call and held at the last slide index, 3.
	 */
	int scrollFrame;
	/**
	 * Set once the full-bag notice has been shown. The next drop pass that meets a full bag then
	 * yields no message and ends the drop phase.
	 */
	boolean bagFull = false;

	/**
	 * Reward multipliers, reset to 1 and recomputed on every updateRewards call.
	 */
	byte expFactor = 1;
	byte goldFactor = 1;

	/**
	 * Exp that updateRewards adds here when limitsOfPointCode[1] is non-zero and the first party
	 * member is at the Fighter.DEFAULT_HEIGHT cap. It is zeroed when the victory exits through
	 * SmsPaymentScreen.resumeSend(1).
	 */
	static short bonusExp = 0;

	public static final byte MAX_LEVEL = 40;
	/**
	 * Targets fixed at confirm time. collectActingUnits reads these rather than the live cursor
	 * fields, which drawTargetSelection keeps recomputing.
	 */
	byte pickedIndex;
	byte secondIndex = 0;
	byte thirdIndex = 0;
	byte fourthIndex = 0;
	/**
	 * Raised by finishTurn after a regular turn; runSkillAction clears it on each tick of an
	 * action.
	 */
	boolean confirmed;

	/**
	 * Ticks since the hit phase began. applySkillHits compares it with currentSkill.effectIds to
	 * decide when each hit lands, and finishTurn and tryComboAttack reset it.
	 */
	private int hitFrame;

	boolean retreating = false;

	/**
	 * Per-frame offsets for floating numbers. Row 0 keeps x unchanged and row 1 lifts y up to 35
	 * pixels. The row length of 9 is the lifetime checked in drawFloatingTexts.
	 */
	byte floatOffsets[][] = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, -12, -18, -26, -30, -32, -35, -35, -35}};

	/**
	 * Holds int[5] entries of amount, type, x, y and frame; addFloatingText appends them and
	 * drawFloatingTexts ages and removes them.
	 */
	Vector floatingTexts = new Vector();

	/**
	 * Banner images indexed by MapView.battleBgId, which must therefore be 0 or 1.
	 */
	public static final short[] bannerImageIds = {0, 2};

	/**
	 * Units hit by the current action, built by collectActingUnits. prepareTargets fills their
	 * damages, and aimCounterAtAttacker may replace slot 0 so that a pending counter strikes back.
	 */
	Fighter targetUnits[];
	// index of the acting unit; values of 10 and above address enemyUnits
	byte currentUnitIndex = 0;
	/**
	 * Skill list of the normal form, kept by changeForm while a transformation has replaced it.
	 */
	byte[] savedSkillIds;
	/**
	 * Set by changeForm. It lets the saved skill list survive a second transformation and switches
	 * the party's basic attack to skill 13.
	 */
	boolean isTransformed = false;

	/**
	 * Takes Player2.instance, so that instance must exist before a battle screen is built.
	 */
	public BattleScreen(GameMain gameMain)
	{
		game = gameMain;
		player = Player2.instance;
	}

	/**
	 * Draws a 168-wide dialog centred on screen, with six centred lines and confirm and cancel
	 * labels at the bottom corners. The key handling for this panel is the STATE_HELP_PANEL case
	 * of handleKey.
	 */
	void drawHelpPanel()
	{
		// Centring: a 240-pixel-wide screen gives (240 - 168) / 2 = 36.
		short dialogX = (short)((MapView.screenW - 168) / 2);
		short dialogY = (short)((MapView.screenH - 120) / 2);

		String helpLines[] = new String[]{"禁招：血祭乾坤",
										  "残食世间一切生灵",
										  "只需2元",
										  "即可秒杀一切敌人",
										  "还可赠送您8000金币",
										  "推荐BOSS战使用"};
		// The last line uses a different colour value from the first five, and the index matches
		// helpLines.
		int fontColor[] = {16460587, 16460587, 16460587, 16460587, 16460587, 4587368};

		player.drawFramePanel((short)262, player.buttonRects, MapView.camX + dialogX, MapView.camY + dialogY,
				168, 140, 15062383, 1000, false);

		for(int i = 0; i < helpLines.length; i++)
		{
			ResourceGraphics.queueTextOutline((byte)4, helpLines[i],
						MapView.camX + dialogX + 84,
						MapView.camY + dialogY + 10 + i * 20,
						33,
						2828842,
						fontColor[i],
						1000);
		}

		ResourceGraphics.queueTextOutline((byte)4, "确定",
						MapView.camX + dialogX + 3,
						MapView.camY + dialogY + 120 - 2 + 20,
						36,
						2828842,
						16775337,
						1000);
		ResourceGraphics.queueTextOutline((byte)4, "取消",
						MapView.camX + dialogX + 168 - 2,
						MapView.camY + dialogY + 120 - 2 + 20,
						40,
						2828842,
						16775337,
						1000);
	}

	/**
	 * Party ids 0 to 2 reuse GameMain.fighters, so HP, exp and skills carry over; higher ids load a
	 * temporary hero.
	 */
	public void initBattle(byte party[], byte enemyIds[])
	{
		playerUnits = new Fighter[party.length];
		for(int i = 0; i < party.length; i++)
		{
			// Ids at or above the fighters length get a fresh Fighter from loadHero, which lives
			// only as long as this battle.
			if (party[i] < GameMain.fighters.length)
			{
				playerUnits[i] = GameMain.fighters[party[i]];
			}
			else
			{
				playerUnits[i] = new Fighter(game);
				playerUnits[i].loadHero(party[i]);
			}
		}

		enemyUnits = new Fighter[enemyIds.length];
		for(int i = 0; i < enemyIds.length; i++)
		{
			enemyUnits[i] = new Fighter(game);
			enemyUnits[i].loadEnemy(enemyIds[i]);
		}

		// layoutUnits also resets per-battle flags and status on both sides, so units carried over
		// from GameMain.fighters start clean.
		layoutUnits();
		resetUnitFlags();

		autoBattle = false;
		escaped = false;
		GameMain.inBattle = true;
		turnCount = 0;

		confirmed = false;
	}

	/**
	 * Drops the unit arrays and the current skill and item. The static fields and targetUnits keep
	 * their values until the next initBattle.
	 */
	public void release()
	{
		playerUnits = null;
		enemyUnits = null;
		currentSkill = null;
		currentItem = null;
	}

	/**
	 * Places 1 to 3 party members on the right and 1 to 5 enemies on the left; other counts keep
	 * their old positions. homeX and homeY keep these spots so units can return after moving.
	 */
	private void layoutUnits()
	{
		// Positions are measured from the right screen edge for the party and from the left for
		// enemies. Example: on a 240-wide screen a lone hero stands at x 200, y 130.
		switch(playerUnits.length)
		{
			case 1:
			playerUnits[0].posX = MapView.screenW - COLUMN_40;
			playerUnits[0].posY = COLUMN_130;
			break;

			case 2:
			playerUnits[0].posX = MapView.screenW - COLUMN_65;
			playerUnits[0].posY = COLUMN_130;
			playerUnits[1].posX = MapView.screenW - COLUMN_40;
			playerUnits[1].posY = COLUMN_90;
			break;

			case 3:
			playerUnits[0].posX = MapView.screenW - COLUMN_65;
			playerUnits[0].posY = COLUMN_130;
			playerUnits[1].posX = MapView.screenW - COLUMN_40;
			playerUnits[1].posY = COLUMN_90;
			playerUnits[2].posX = MapView.screenW - COLUMN_40 - 5;
			playerUnits[2].posY = COLUMN_170;
			break;

			default:
			break;
		}

		switch(enemyUnits.length)
		{
			case 1:
			enemyUnits[0].posX = COLUMN_65;
			enemyUnits[0].posY = COLUMN_130;
			break;

			case 2:
			enemyUnits[0].posX = COLUMN_65;
			enemyUnits[0].posY = COLUMN_110;
			enemyUnits[1].posX = COLUMN_65;
			enemyUnits[1].posY = COLUMN_140;
			break;

			case 3:
			enemyUnits[0].posX = COLUMN_65;
			enemyUnits[0].posY = COLUMN_110;
			enemyUnits[1].posX = COLUMN_40;
			enemyUnits[1].posY = COLUMN_130;
			enemyUnits[2].posX = COLUMN_65;
			enemyUnits[2].posY = COLUMN_140;
			break;

			case 4:
			enemyUnits[0].posX = COLUMN_40;
			enemyUnits[0].posY = COLUMN_110;
			enemyUnits[1].posX = COLUMN_40;
			enemyUnits[1].posY = COLUMN_140;
			enemyUnits[2].posX = COLUMN_80;
			enemyUnits[2].posY = COLUMN_140;
			enemyUnits[3].posX = COLUMN_80;
			enemyUnits[3].posY = COLUMN_110;
			break;

			case 5:
			enemyUnits[0].posX = COLUMN_65;
			enemyUnits[0].posY = COLUMN_90;
			enemyUnits[1].posX = COLUMN_40;
			enemyUnits[1].posY = COLUMN_130;
			enemyUnits[2].posX = COLUMN_65;
			enemyUnits[2].posY = COLUMN_170;
			enemyUnits[3].posX = COLUMN_80;
			enemyUnits[3].posY = COLUMN_140;
			enemyUnits[4].posX = COLUMN_80;
			enemyUnits[4].posY = COLUMN_110;
			break;

			default:
			break;
		}

		// The home position is copied after placement so that move-in attacks and a failed escape
		// can return the unit there.
		for (int i = 0; i < playerUnits.length; ++i)
		{
			playerUnits[i].homeX = playerUnits[i].posX;
			playerUnits[i].homeY = playerUnits[i].posY;

			playerUnits[i].critical = false;
			playerUnits[i].hit = false;
			playerUnits[i].damages = null;
			playerUnits[i].isEnemy = false;
			playerUnits[i].hasActed = false;
			playerUnits[i].counterReady = false;

			playerUnits[i].setState((byte)0);
			// A random start frame puts the party's idle animations out of step.
			playerUnits[i].frameIndex = GameMain.randomUpTo(7);
			clearStatus(playerUnits[i]);
		}

		for (int i = 0; i < enemyUnits.length; i++)
		{
			enemyUnits[i].homeX = enemyUnits[i].posX;
			enemyUnits[i].homeY = enemyUnits[i].posY;

			enemyUnits[i].critical = false;
			enemyUnits[i].hit = false;
			enemyUnits[i].damages = null;
			enemyUnits[i].isEnemy = true;
			// Enemies become eligible for updateDrops here, and a successful drop clears the flag.
			enemyUnits[i].canDrop = true;
			enemyUnits[i].hasActed = false;
			enemyUnits[i].counterReady = false;

			enemyUnits[i].setState((byte)0);
			clearStatus(enemyUnits[i]);
		}
	}

	/**
	 * Clears per-action hit, critical and damage data on both sides. finishTurn calls it so that
	 * damages from one action cannot reach the next.
	 */
	private void resetUnitFlags()
	{
		for(int i = 0; i < playerUnits.length; i++)
		{
			playerUnits[i].critical = false;
			playerUnits[i].hit = false;
			playerUnits[i].damages = null;
		}

		for(int i = 0; i < enemyUnits.length; i++)
		{
			enemyUnits[i].critical = false;
			enemyUnits[i].hit = false;
			enemyUnits[i].damages = null;
		}
	}

	/**
	 * Counts enemies with HP above 0 into livingEnemies.
	 */
	private void countAliveEnemies()
	{
		livingEnemies = 0;
		for (int i = 0; i < enemyUnits.length; ++i)
		{
			if (enemyUnits[i].hp > 0)
			{
				++livingEnemies;
			}
		}
	}

	/**
	 * Decides whether up and down step through living enemies. Types 1 and 5 aim at allies
	 * instead. Types 7, 8 and 9 hit 2, 3 or 4 enemies and stop cycling once fewer than 3, 4 or 5
	 * are alive, because the group then already covers them all.
	 */
	private boolean canCycleTargets()
	{
		if(actionType == 5 || actionType == 1)
		{
			return false;
		}
		// Besides counting, this refreshes livingEnemies, which the key handler uses as the wrap
		// bound for targetSlot.
		countAliveEnemies();

		switch(actionType)
		{
			case 7:
				if (livingEnemies < 3)
				{
					return false;
				}
				break;

			case 8:
				if (livingEnemies < 4)
				{
					return false;
				}
				break;

			case 9:
				if (livingEnemies < 5)
				{
					return false;
				}
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * selectableTargets holds the indexes of living enemies in order and is exactly livingEnemies
	 * long. The key handlers step through it with targetSlot.
	 */
	byte[] collectSelectableTargets()
	{
		countAliveEnemies();

		selectableTargets = new byte[livingEnemies];

		selectableCount = 0;
		for (byte i = 0; i < enemyUnits.length; ++i)
		{
			if (enemyUnits[i].hp > 0)
			{
				selectableTargets[selectableCount] = i;

				// Keeps selectableCount within the length of selectableTargets.
				if (selectableCount < livingEnemies)
				{
					++selectableCount;
				}
			}
		}

		return selectableTargets;
	}

	/**
	 * Routes a key to the current state. Only the menu, target, item list, skill list, result,
	 * shop, shop quantity and help states react; in the other states a key only affects
	 * autoBattle.
	 */
	public void handleKey(int key)
	{
		// Runs before the switch, so in the menu the toggle below undoes this clear and switches
		// auto battle on.
		if(key == Player2.KEY_NUM0)
		{
			autoBattle = false;
		}

		switch(state)
		{
			case STATE_MENU:
			if(stateFresh)
			{
				switch(key)
				{
					case Player2.KEY_SOFT_RIGHT:
					case Player2.KEY_SELECT:
					case Player2.KEY_NUM5:
						// Slot 0 opens the skill list (STATE_SKILL_LIST), slot 1 the item list
						// (STATE_ITEM_LIST) and slot 2 the shop list (STATE_SHOP). Slot 3
						// tries to flee with skill 52.
						switch(selectedIndex)
						{
							case 0:
								player.skillCursor = 0;
								setState(STATE_SKILL_LIST);
								break;

							case 1:
								player.skillCursor = 0;
								player.slotCursor = 0;
								player.rebuildSlots();
								setState(STATE_ITEM_LIST);
								break;

							case 2:
								player.shopType = 1;
								player.initBuyItems(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
								player.slotCursor = 0;
								Player2.maxLevel = 150;
								setState(STATE_SHOP);
								break;

							case 3:
								if(canEscape)
								{
									loadSkill(52);
									setState(STATE_EXECUTE);
									stepCounter = 0;
									escaped = false;
								}
								else
								{
									Player2.showMessage(new String[]{"不能逃跑！"});
								}
								break;

							case 4:
								if(!storyBattle)
								{
									SmsPaymentScreen.resumeSend(4);
								}
								else
								{
									Player2.showMessage(new String[]{"剧情战斗，无需使用"});
								}
								break;

							default:
								break;
						}
						break;

					case Player2.KEY_RIGHT:
					case Player2.KEY_NUM6:
						// Menu slots form a cross around slot 4: 0 at the top, 1 left, 2 bottom
						// and 3 right. Right moves 1 to 4 to 3 and wraps 3 back to 1, while right
						// from 0 or 2 goes to the centre.
						selectedIndex = selectedIndex == 3 ? 1 : selectedIndex == 4 ? 3 : 4;
						break;

					case Player2.KEY_LEFT:
					case Player2.KEY_NUM4:
						// Left is the mirror image: 3 to 4 to 1, wrapping 1 back to 3.
						selectedIndex = selectedIndex == 1 ? 3 : selectedIndex == 4 ? 1 : 4;
						break;

					case Player2.KEY_DOWN:
					case Player2.KEY_NUM8:
						// Down runs 0 to 4 to 2, wrapping 2 back to 0; from 1 or 3 it goes to the
						// centre.
						selectedIndex = selectedIndex == 2 ? 0 : selectedIndex == 4 ? 2 : 4;
						break;

					case Player2.KEY_UP:
					case Player2.KEY_NUM2:
						// Up runs 2 to 4 to 0, wrapping 0 back to 2.
						selectedIndex = selectedIndex == 0 ? 2 : selectedIndex == 4 ? 0 : 4;
						break;

					case Player2.KEY_NUM0:
						autoBattle = !autoBattle;
						break;

					default:
						break;
				}
			}
			break;

			case STATE_TARGET:
			switch(key)
			{
				case Player2.KEY_TOUCH:
				case Player2.KEY_SOFT_LEFT:
					// Returns to whichever list or menu opened the selection.
					setState(previousState);
					break;

				case Player2.KEY_SOFT_RIGHT:
				case Player2.KEY_SELECT:
				case Player2.KEY_NUM5:
					switch(previousState)
					{
						case STATE_MENU:
						case STATE_SKILL_LIST:
							// canTarget rejects skill 48 outright, so that skill is admitted here
							// only while no enemy has status row 8 active; every other skill must
							// pass canTarget.
							if((playerUnits[currentUnitIndex].skillIds[player.skillCursor] == 48 && noEnemyTransformed())
							|| canTarget(actionType, selectedIndex))
							{
								// Snapshots the cursor and the extra targets from the last
								// drawTargetSelection. It then builds targets, rolls hits and
								// damage, and pays the skill cost after prepareTargets, just
								// before the action plays.
								pickedIndex = (byte)selectedIndex;
								secondIndex = (byte)secondTarget;
								thirdIndex = (byte)thirdTarget;
								fourthIndex = (byte)fourthTarget;

								collectActingUnits(actionType);
								prepareTargets(playerUnits[currentUnitIndex]);
								setState(STATE_EXECUTE);
								stepCounter = 0;
								game.paySkillCost(playerUnits[currentUnitIndex], currentSkill);
							}
							else if(playerUnits[currentUnitIndex].skillIds[player.skillCursor] == 48)
							{
								Player2.showMessage(new String[]{"暂时无法使用变形术"});
							}
							else
							{
								Player2.showMessage(new String[]{"目标不符合"});
							}
							break;

						// From the item list, the item is spent as soon as the target is accepted,
						// before it plays in STATE_ITEM_USE.
						case STATE_ITEM_LIST:
							if(canTarget(actionType, selectedIndex))
							{
								// isUsefulOn gets the enemy at selectedIndex for enemy-side types
								// 3, 4 and 7 to 9, and the party member at that index otherwise. A
								// false result blocks the use with a message.
								if(player.isUsefulOn(GameMain.items[GameMain.itemBag[player.slotIndex[player.slotCursor]][2]],
										actionType == 3 || actionType == 4 || actionType >= 7 ?
										enemyUnits[selectedIndex] : playerUnits[selectedIndex]))
								{
									pickedIndex = (byte)selectedIndex;
									secondIndex = (byte)secondTarget;
									thirdIndex = (byte)thirdTarget;
									fourthIndex = (byte)fourthTarget;

									collectActingUnits(actionType);
									stepCounter = 0;
									// The bag slot is reached through player.slotIndex, and one
									// unit of the item is removed before the use animation starts.
									game.consumeFromBag(GameMain.itemBag, player.slotIndex[player.slotCursor], 1, (byte)0, false);
									setState(STATE_ITEM_USE);
								}
								else
								{
									Player2.showMessage(new String[]{"状态已满"});
								}
							}
							else
							{
								Player2.showMessage(new String[]{"目标不符合"});
							}
							break;

						default:
							break;
					}
					break;

				case Player2.KEY_DOWN:
				case Player2.KEY_NUM8:
					if(canCycleTargets())
					{
						// Wraps over livingEnemies, which canCycleTargets has just refreshed. With
						// 3 living enemies, slot 2 moves to 0 and selectedIndex becomes the first
						// living enemy's index.
						targetSlot = (byte)(targetSlot == livingEnemies - 1 ? 0 : targetSlot + 1);
						selectedIndex = selectableTargets[targetSlot];
					}
					else if(actionType == 5 || actionType == 1)
					{
						// Ally types wrap over the whole party, fallen members included, so a
						// revive can reach them.
						selectedIndex = selectedIndex == playerUnits.length - 1 ? 0 : selectedIndex + 1;
					}
					break;

				case Player2.KEY_UP:
				case Player2.KEY_NUM2:
					if(canCycleTargets())
					{
						targetSlot = (byte)(targetSlot == 0 ? livingEnemies - 1 : targetSlot - 1);
						selectedIndex = selectableTargets[targetSlot];
					}
					else if(actionType == 5 || actionType == 1)
					{
						selectedIndex = selectedIndex == 0 ? playerUnits.length - 1 : selectedIndex - 1;
					}
					break;

				default:
					break;
			}
			break;

			case STATE_ITEM_LIST:
			switch(key)
			{
				case Player2.KEY_TOUCH:
				case Player2.KEY_SOFT_LEFT:
					setState(STATE_MENU);
					break;

				case Player2.KEY_SOFT_RIGHT:
				case Player2.KEY_SELECT:
				case Player2.KEY_NUM5:
					if(player.selectionValid)
					{
						loadItem(GameMain.itemBag[player.slotIndex[player.slotCursor]][2]);
						setState(STATE_TARGET);
						// setState zeroes selectedIndex, so the default target is chosen after it,
						// then syncTargetSlot lines targetSlot up with that enemy.
						selectedIndex = chooseTargetIndex();
						syncTargetSlot();
					}
					break;

				case Player2.KEY_RIGHT:
				case Player2.KEY_NUM6:
					// Grid movement: left and right step by 1, up and down by slotColumns, and a
					// move leaving 0 to itemCount - 1 is ignored. Example: with 4 columns and
					// itemCount 10, down from 7 is ignored and down from 5 reaches 9.
					player.slotCursor = (byte)((player.slotCursor + 1) < GameMain.itemCount ?
							player.slotCursor + 1 :
								player.slotCursor);
					break;

				case Player2.KEY_LEFT:
				case Player2.KEY_NUM4:
					player.slotCursor = (byte)((player.slotCursor - 1) >= 0 ?
							player.slotCursor - 1 :
								player.slotCursor);
					break;

				case Player2.KEY_DOWN:
				case Player2.KEY_NUM8:
					player.slotCursor = (byte)((player.slotCursor + player.slotColumns) < GameMain.itemCount ?
							player.slotCursor + player.slotColumns :
								player.slotCursor);
					break;

				case Player2.KEY_UP:
				case Player2.KEY_NUM2:
					player.slotCursor = (byte)((player.slotCursor - player.slotColumns) >= 0 ?
							player.slotCursor - player.slotColumns :
								player.slotCursor);
					break;

				case Player2.KEY_NUM0:
					// Cycles pages and wraps from pageCount - 1 to 0.
					Player2.pageIndex = (byte)((Player2.pageIndex == Player2.pageCount - 1) ? 0 : Player2.pageIndex + 1);
					break;

				default:
					break;
			}
			break;

			case STATE_SKILL_LIST:
			switch(key)
			{
				case Player2.KEY_TOUCH:
				case Player2.KEY_SOFT_LEFT:
					setState(STATE_MENU);
					break;

				case Player2.KEY_SOFT_RIGHT:
				case Player2.KEY_SELECT:
				case Player2.KEY_NUM5:
					if(playerUnits[currentUnitIndex].skillIds != null && player.selectionValid)
					{
						// While Flags.values[201] is 1, only the first skill in the list can be
						// chosen.
						if(Flags.values[201] == 1 && player.skillCursor != 0)
						{
							Player2.showMessage(new String[]{"你暂时无法使用技能"});
						}
						else
						{
							loadSkill(playerUnits[currentUnitIndex].skillIds[player.skillCursor]);

							// A non-zero target type opens target selection. Type 0 acts at once
							// on the actor. With Flags.values[119] at 0, an effectId 9 skill is
							// routed to SmsPaymentScreen.resumeSend(9) while limitsOfPointCode[9]
							// is non-zero. With the flag set, effectId 9 needs playerUnits[0] to
							// hold the transform cost, e.g. 25 MP of a 250 maxMp.
							if(actionType != 0)
							{
								setState(STATE_TARGET);
								selectedIndex = chooseTargetIndex();
								syncTargetSlot();
							}
							else if(Flags.values[119] == 0)
							{
								if(SmsPaymentScreen.limitsOfPointCode[9] != 0 && currentSkill.effectId == 9)
								{
									SmsPaymentScreen.resumeSend(9);
								}
								else
								{
									selectedIndex = chooseTargetIndex();
									pickedIndex = (byte)selectedIndex;
									collectActingUnits(actionType);
									prepareTargets(playerUnits[currentUnitIndex]);
									setState(STATE_EXECUTE);
									stepCounter = 0;
									game.paySkillCost(playerUnits[currentUnitIndex], currentSkill);
								}
							}
							else if(playerUnits[0].mp < transformCostPercent * playerUnits[0].maxMp / 100
									&& currentSkill.effectId == 9)
							{
								Player2.showMessage(new String[]{"内力不足"});
							}
							else
							{
								selectedIndex = chooseTargetIndex();
								pickedIndex = (byte)selectedIndex;
								collectActingUnits(actionType);
								prepareTargets(playerUnits[currentUnitIndex]);
								setState(STATE_EXECUTE);
								stepCounter = 0;
								game.paySkillCost(playerUnits[currentUnitIndex], currentSkill);
							}
						}
					}
					break;

				case Player2.KEY_DOWN:
				case Player2.KEY_NUM8:
					// Clamped, not wrapped: down stops at skillCount - 1 and up at 0.
					player.skillCursor = (byte)((player.skillCursor == player.skillCount - 1) ? player.skillCount - 1 : player.skillCursor + 1);
					break;

				case Player2.KEY_UP:
				case Player2.KEY_NUM2:
					player.skillCursor = (byte)((player.skillCursor == 0) ? 0 : player.skillCursor - 1);
					break;

				case Player2.KEY_NUM0:
					Player2.pageIndex = (byte)((Player2.pageIndex == Player2.pageCount - 1) ? 0 : Player2.pageIndex + 1);
					break;

				default:
					break;
			}
			break;

			case STATE_RESULT:
			// A press within the first 3 ticks of a result phase is ignored. Once accepted,
			// selectedIndex moves on by one and stepCounter 0 makes the phase build its next
			// message.
			if(stepCounter >= 3)
			{
				selectedIndex++;
				stepCounter = 0;
				scrollFrame = 0;
			}
			break;

			case STATE_SHOP:
			switch(key)
			{
				case Player2.KEY_TOUCH:
				case Player2.KEY_SOFT_LEFT:
					setState(STATE_MENU);
					break;

				case Player2.KEY_SOFT_RIGHT:
				case Player2.KEY_SELECT:
				case Player2.KEY_NUM5:
					// Only a slot whose archiveData entry is non-zero opens the quantity dialog,
					// with player.actionType starting at 1.
					if(player.archiveData[player.slotCursor][0] != 0)
					{
						player.actionType = 1;
						setState(STATE_SHOP_QUANTITY);
					}
					break;

				case Player2.KEY_RIGHT:
				case Player2.KEY_NUM6:
					player.slotCursor = (byte)((player.slotCursor + 1) < GameMain.itemCount ?
							player.slotCursor + 1 :
								player.slotCursor);
					break;

				case Player2.KEY_LEFT:
				case Player2.KEY_NUM4:
					player.slotCursor = (byte)((player.slotCursor - 1) >= 0 ?
							player.slotCursor - 1 :
								player.slotCursor);
					break;

				case Player2.KEY_DOWN:
				case Player2.KEY_NUM8:
					player.slotCursor = (byte)((player.slotCursor + player.slotColumns) < GameMain.itemCount ?
							player.slotCursor + player.slotColumns :
								player.slotCursor);
					break;

				case Player2.KEY_UP:
				case Player2.KEY_NUM2:
					player.slotCursor = (byte)((player.slotCursor - player.slotColumns) >= 0 ?
							player.slotCursor - player.slotColumns :
								player.slotCursor);
					break;

				case Player2.KEY_NUM0:
					Player2.pageIndex = (byte)((Player2.pageIndex == Player2.pageCount - 1) ? 0 : Player2.pageIndex + 1);
					break;

				default:
					break;
			}
			break;

			case STATE_SHOP_QUANTITY:
			switch(key)
			{
				case Player2.KEY_SOFT_LEFT:
					player.confirmChoice = 0;
					setState(STATE_SHOP);
					break;

				case Player2.KEY_SOFT_RIGHT:
				case Player2.KEY_SELECT:
				case Player2.KEY_NUM5:
					// Choice 0 raises player.confirmed and stays on this screen, and choice 1 goes
					// back to the shop. In both cases the choice resets to 0.
					switch(player.confirmChoice)
					{
						case 0:
						player.confirmed = true;
						break;

						case 1:
						setState(STATE_SHOP);
						break;

						default:
						break;
					}
					player.confirmChoice = 0;
					break;

				case Player2.KEY_RIGHT:
				case Player2.KEY_NUM6:
					player.confirmChoice = 1;
					break;

				case Player2.KEY_LEFT:
				case Player2.KEY_NUM4:
					player.confirmChoice = 0;
					break;

				case Player2.KEY_DOWN:
				case Player2.KEY_NUM8:
					// Steps player.actionType between 1 and 9, wrapping 1 to 9 on down and 9 to 1
					// on up.
					player.actionType = (byte)((player.actionType == 1) ? 9 : player.actionType - 1);
					break;

				case Player2.KEY_UP:
				case Player2.KEY_NUM2:
					player.actionType = (byte)((player.actionType == 9) ? 1 : player.actionType + 1);
					break;

				default:
					break;
			}
			break;

			case STATE_HELP_PANEL:
			switch(key)
			{
				case Player2.KEY_SOFT_LEFT:
					setState(STATE_MENU);
					break;

				case Player2.KEY_SOFT_RIGHT:
					// Soft-right calls SmsPaymentScreen.resumeSend(4), the same call menu slot 4
					// makes outside story battles.
					SmsPaymentScreen.resumeSend(4);
					break;

				default:
					break;
			}
			break;

			default:
			break;
		}
	}

	/**
	 * Skill id of a plain attack by kind: kind 0 uses 0, or 13 while isTransformed, kind 1 uses 15
	 * and kind 2 uses 31. Other kinds get 0. Counters and autoAttack both use it.
	 */
	private byte basicAttackSkill(Fighter unit) {
		switch (unit.kind) {
		case 0:
			if (isTransformed) {
				return 13;
			}
			return 0;
		case 1:
			return 15;
		case 2:
			return 31;
		default:
			return 0;
		}
	}

	public void updateBattle()
	{
		// Every unit animates before the battleOver check, so units keep moving after the state
		// machine stops.
		GameMain.tick();

		for(int i = 0; i < playerUnits.length; i++)
		{
			playerUnits[i].updateHero();
		}

		for(int i = 0; i < enemyUnits.length; i++)
		{
			enemyUnits[i].updateEnemy();
		}

		if(battleOver)
		{
			return;
		}

		switch(state)
		{
		case STATE_START:
			// STATE_START uses selectedIndex as a delay of 10 ticks before the first turn order.
			if (++selectedIndex >= 10) {
				setState(STATE_TURN_ORDER);
			}
			break;
		case STATE_TURN_ORDER:
			// Turns run only while both sides have a living unit. This guarantees the random
			// target loops in pickActionTarget and randomLivingEnemy can finish.
			if (!playerTeamDown() && !enemyTeamDown())
			{
				collectSelectableTargets();

				// Pending counters take priority over the normal turn order. A counter uses the
				// form's basic attack for party members and skillIds[0] for enemies, against the
				// targetUnits left by aimCounterAtAttacker.
				if (findCounterUnit() != -1) {
					// A counter jumps the queue without consuming the round. findCounterUnit
					// returns the last counter-ready unit, with enemies scanned after the party,
					// and indexes of 10 and above mean enemyUnits[index - 10].
					currentUnitIndex = findCounterUnit();
					if (currentUnitIndex < 10) {
						loadSkill(basicAttackSkill(playerUnits[currentUnitIndex]));
						prepareTargets(playerUnits[currentUnitIndex]);
					} else {
						loadSkill(enemyUnits[currentUnitIndex - 10].skillIds[0]);
						prepareTargets(enemyUnits[currentUnitIndex - 10]);
					}
					setState(STATE_EXECUTE);
					stepCounter = 0;
				} else {
					// With no counter pending, the round ends once no living unit is left unacted.
					// turnCount then rises, the transform MP is charged and acted flags clear,
					// before the fastest unit is picked for the new round.
					if (endRoundIfDone()) {
						consumeTransformMp();
						resetActedFlags();
					}
					currentUnitIndex = pickFastestUnit();

					setState(STATE_TURN_START);
				}
				stepCounter = 0;
			}
			else if (playerTeamDown() && !storyBattle)
			{
				// A wiped party outside a story battle hands control to Player2 state 48; a story
				// battle defeat and a won battle both go to STATE_RESULT.
				Player2.setState((byte)48);
			}
			else
			{
				setState(STATE_RESULT);
				stepCounter = 0;
			}
			stepCounter = 0;
			break;
		case STATE_MENU:
			// Auto battle acts only when the turn has reached the menu, so ailments are still
			// processed first.
			if (autoBattle) {
				autoAttack();
			}
			break;
		case STATE_ENEMY_ACTION:
			startEnemyAction();
			break;
		case STATE_EXECUTE:
			// Dispatches the action to the acting unit; indexes of 10 and above map to
			// enemyUnits[index - 10].
			runSkillAction(currentUnitIndex < 10 ? playerUnits[currentUnitIndex] : enemyUnits[currentUnitIndex - 10]);
			break;
		case STATE_TURN_START:
			updateAilments(currentUnitIndex < 10 ? playerUnits[currentUnitIndex] : enemyUnits[currentUnitIndex - 10]);
			break;
		case STATE_ITEM_USE:
			runItemAction(playerUnits[currentUnitIndex]);
			break;
		default:
			break;
		}
	}

	/**
	 * Charges transformCostPercent of max MP once per round while playerUnits[0] is kind 3 and
	 * transformed. Example: maxMp 300 costs 30, so 50 MP drops to 20, which is under 30, and the
	 * form reverts with effect 29. With under one charge left, no charge is made.
	 */
	void consumeTransformMp() {
		if ((playerUnits[0].kind == 3) && (isTransformed)
				&& (playerUnits[0].mp >= transformCostPercent * playerUnits[0].maxMp / 100)) {
			playerUnits[0].mp -= transformCostPercent * playerUnits[0].maxMp / 100;
			if (playerUnits[0].mp < transformCostPercent * playerUnits[0].maxMp / 100) {
				EffectManager.addEffect(playerUnits[0].posX, playerUnits[0].posY, 29, 0, 2000);
				changeForm(0, 0);
			}
		}
	}

	/**
	 * Follows the same build, roll and execute path as a confirmed menu attack on a random living
	 * enemy. No paySkillCost call is made here.
	 */
	private void autoAttack() {
		loadSkill(basicAttackSkill(playerUnits[currentUnitIndex]));
		pickedIndex = randomLivingEnemy();
		collectActingUnits(actionType);
		prepareTargets(playerUnits[currentUnitIndex]);
		setState(STATE_EXECUTE);
		stepCounter = 0;
	}

	/**
	 * True when no party member has HP above 0.
	 */
	boolean noPartyAlive()
	{
		for(int i = 0; i < playerUnits.length; i++)
		{
			if(playerUnits[i].hp > 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Gives the unit 9 zeroed pairs of {counter, strength}. Row 2 ticks in updateAilments, rows 4
	 * and 8 skip turns, rows 3 and 5 add percent bonuses to dodge and attack, and row 6 reflects
	 * hits in applySkillHits.
	 */
	void clearStatus(Fighter unit)
	{
		unit.status = new short[9][2];
	}

	/**
	 * Called from render on every frame in STATE_RESULT. On victory, selectedIndex picks the
	 * phase: 0 rewards, 1 to 49 drops, 50 to 99 level ups, and 100 or more leaves the battle. Once
	 * stepCounter reaches 3, a key press bumps selectedIndex and restarts the phase. Drops and
	 * level ups therefore repeat one message per press until a pass finds nothing and jumps ahead.
	 */
	private void updateResult()
	{
		// Status is wiped on every frame of the result screen, so no ailment is carried out of the
		// battle.
		for(int i = 0; i < enemyUnits.length; i++)
		{
			clearStatus(enemyUnits[i]);
		}

		for(int i = 0; i < playerUnits.length; i++)
		{
			clearStatus(playerUnits[i]);
		}

		if(playerTeamDown())
		{
			player.showHint("战斗失败！");

			// Defeat waits 10 frames on the hint before leaving through Player2 state 14.
			if(++selectedIndex >= 10)
			{
				selectedIndex = 0;

				if(noPartyAlive() == true){
					result = 0;
				}else{
					result = 2;
				}
				Player2.setState((byte)14);
				changeForm(0, 0);
			}
		}
		else
		{
			player.showHint("战斗胜利！");

			if(selectedIndex == 0)
			{
				updateRewards();
			}
			else if(selectedIndex >= 1 && selectedIndex < 50)
			{
				updateDrops();
			}
			else if(selectedIndex >= 50)
			{
				updateLevelUp();
			}

			if(selectedIndex >= 100)
			{
				stepCounter = 0;
				result = 1;

				if(SmsPaymentScreen.limitsOfPointCode[1] != 0
				&& game.anyReachedLevel())
				{
					SmsPaymentScreen.resumeSend(1);
					bonusExp = 0;
				}
				else
				{
					Player2.setState((byte)14);
				}

				// Whether the party returns to normal form after a victory depends on
				// Flags.values[38] and [44].
				if(Flags.values[38] == 0 || Flags.values[44] == 1)
				{
					changeForm(0, 0);
				}
			}
		}
	}

	/**
	 * Draws the current messages sliding in from the right. stepCounter 0 to 3 picks the offsets
	 * offsetX, half of it, a quarter, then 0. Example: a 240-wide screen gives dialogX 36 and
	 * offsetX 102, so the dialog comes in at 102, 51, 25 and 0.
	 */
	private void drawMessages()
	{
		if(messages == null)
		{
			return;
		}

		int lineCount = messages.length;
		// 4 pixels of padding plus 20 per line, so three lines make a 64-pixel dialog.
		int height = 4 + 20 * lineCount;
		short dialogX = (short)((MapView.screenW - 168) / 2);
		short dialogY = (short)((MapView.screenH - height) / 2);

		int offsetX;

		offsetX = (MapView.screenW - dialogX) / 2;
		int slideOffsets[] = {offsetX, offsetX / 2, offsetX / 4, 0};

		player.drawFramePanel((short)262, player.buttonRects,
				MapView.camX + dialogX + slideOffsets[Math.min(stepCounter, 3)],
				MapView.camY + dialogY, 168, height, 15062383, 9999, false);

		for(int i = 0; i < lineCount; i++)
		{
			ResourceGraphics.queueText((byte)4, messages[i],
						MapView.camX + dialogX + 84 + slideOffsets[Math.min(stepCounter, 3)],
						MapView.camY + dialogY + 12 + i * 20,
						33,
						7208956,
						9999);
		}

		// scrollFrame stops at index 3; the slide itself follows stepCounter.
		scrollFrame++;

		if(scrollFrame >= slideOffsets.length)
		{
			scrollFrame = slideOffsets.length - 1;
		}
	}

	/**
	 * Each pass levels at most one member by one level and stops at the first candidate. A member
	 * far past the threshold therefore levels again on the following key presses. A pass with no
	 * candidate leaves messages null, and the next call jumps to phase 100, which leaves the
	 * result screen.
	 */
	private void updateLevelUp()
	{
		if(stepCounter == 0)
		{
			messages = null;
			for(int i = 0; i < playerUnits.length; i++)
			{
				// Fighter.DEFAULT_HEIGHT is the level cap here and in updateRewards.
				if(playerUnits[i].experience >= playerUnits[i].expToNext
				&& playerUnits[i].level < Fighter.DEFAULT_HEIGHT)
				{
					// Surplus exp carries over: 130 exp against a threshold of 100 leaves 30 after
					// the level rises. HP and MP then refill to the new maxima.
					playerUnits[i].experience -= playerUnits[i].expToNext;
					playerUnits[i].level++;
					playerUnits[i].level = (byte)Math.min(playerUnits[i].level, Fighter.DEFAULT_HEIGHT);
					playerUnits[i].recalculateStats();
					playerUnits[i].hp = playerUnits[i].maxHp;
					playerUnits[i].mp = playerUnits[i].maxMp;
					messages = new String[]{playerUnits[i].name + "升到" + playerUnits[i].level + "级"};

					break;
				}
			}
		}
		else
		{
			// A message was built on the first call, so this branch only draws it until a key
			// press restarts the phase.
			if(messages == null)
			{
				selectedIndex = 100;
				stepCounter = 0;
				return;
			}
			drawMessages();
		}
		stepCounter++;
	}

	/**
	 * Each enemy with canDrop set rolls a chance of 30 per pass, and the first success ends the pass;
	 * canDrop then goes false, so an enemy drops once. With a full bag the notice is drawn once
	 * and sets bagFull. The next pass that meets a full bag yields no message and ends the phase.
	 */
	private void updateDrops()
	{
		if(stepCounter == 0)
		{
			messages = null;
			for(int i = 0; i < enemyUnits.length; i++)
			{
				// The 30 percent roll is made before canDrop is checked, so it is also drawn for
				// enemies that have already dropped.
				if(ResourceGraphics.rollPercent(30)
				&& enemyUnits[i].canDrop)
				{
					if(game.hasBagSpace(GameMain.materialBag))
					{
						// Adds the entry {1, 2, dropMaterial} to GameMain.materialBag, then names
						// the material in the message.
						GameMain.addToBag(new byte[]{1, 2, enemyUnits[i].dropMaterial}, GameMain.materialBag);
						messages = new String[]{"获得材料" + GameMain.rawItems[enemyUnits[i].dropMaterial].name};
						enemyUnits[i].canDrop = false;
						break;
					}
					else if(bagFull)
					{
						messages = null;
					}
					else
					{
						messages = new String[]{"包裹已满"};
					}
				}
			}
		}
		else
		{
			if(messages == null)
			{
				bagFull = false;
				selectedIndex = 50;
				stepCounter = 0;
				return;
			}
			drawMessages();
			// Seeing the full-bag text marks bagFull, so the next pass with a full bag ends the
			// phase instead of repeating the notice.
			if(messages[0].endsWith("包裹已满"))
			{
				bagFull = true;
			}
		}
		stepCounter++;
	}

	/**
	 * Gold and exp are granted only at stepCounter 0; later calls just draw the summary. Rewards
	 * triple when SmsPaymentScreen.limitsOfPointCode[2] or [3] is 0. They drop to 0 in a no-reward battle
	 * while limitsOfPointCode[1] is non-zero. Example: enemies worth 40 and 25 exp at factor 3 give each
	 * eligible member 195.
	 */
	private void updateRewards()
	{
		// Factors are recomputed on every call, but only the stepCounter 0 call grants anything,
		// so later summary frames cannot pay twice.
		expFactor = 1;
		goldFactor = 1;

		if(SmsPaymentScreen.limitsOfPointCode[2] == 0)
		{
			expFactor = 3;
		}

		if(SmsPaymentScreen.limitsOfPointCode[3] == 0)
		{
			goldFactor = 3;
		}

		if(stepCounter == 0)
		{
			// When game.anyReachedLevel is true and limitsOfPointCode[1] is non-zero, both factors
			// become 0, so the summary shows zero rewards.
			if(game.anyReachedLevel()
			&& SmsPaymentScreen.limitsOfPointCode[1] != 0)
			{
				goldFactor = 0;
				expFactor = 0;
			}

			// totalGoldGain and totalExpGain sum in a short, and gold is added once for the whole
			// party.
			GameMain.gold += totalGoldGain() * goldFactor;

			for(int i = 0; i < playerUnits.length; i++)
			{
				// Fallen members and members at the level cap gain no exp, and each eligible
				// member gets the full total.
				if(playerUnits[i].hp > 0 && playerUnits[i].level < Fighter.DEFAULT_HEIGHT)
				{
					playerUnits[i].experience += totalExpGain() * expFactor;
				}
			}
			messages = new String[]{"战斗胜利", "获得历练" + (totalExpGain() * expFactor) + "点", "获得金钱" + (totalGoldGain() * goldFactor) + "两"};
			if(SmsPaymentScreen.limitsOfPointCode[1] != 0)
			{
				if(GameMain.fighters[GameMain.party[0]].level >= Fighter.DEFAULT_HEIGHT)
				{
					bonusExp += totalExpGain() * expFactor;
				}
			}
		}
		else
		{
			drawMessages();
		}

		stepCounter++;
	}

	/**
	 * Draws the actor's skill list 15 pixels above offsetY.
	 */
	private void drawSkillPanel(Fighter unit, int offsetX, int offsetY, int anchor)
	{
		int dialogW = 72;
		int dialogH = 18;

		player.drawSkillList(unit, offsetX, offsetY - 15, anchor, true);
	}

	/**
	 * Draws the usable items next to the screen origin.
	 */
	private void drawItemList(int x, int y, int layer)
	{
		player.drawSellPanel(x + 72, y + 18 - 25, player.usableItems, layer);
		// Refreshed on every frame. An empty slot, whose first entry is 0, leaves selectionValid
		// false, and the confirm key in STATE_ITEM_LIST needs it true.
		player.selectionValid = player.usableItems[player.slotCursor][0] != 0;
	}

	/**
	 * Turn-start sequence keyed on stepCounter. Ticks 0 to 14 play poison (hint, effect at 1,
	 * damage at 4), ticks 15 to 21 show a stun or transformation hint, and at 22 the counters
	 * tick. An absent ailment jumps the counter ahead, so a unit with no ailments reaches tick 22
	 * on its first call.
	 */
	private void updateAilments(Fighter unit)
	{
		if(stepCounter < 15)
		{
			if(unit.status[2][0] != 0)
			{
				player.showHint(unit.name + "毒发");

				if (stepCounter == 1) {
					EffectManager.addEffect(unit.posX, unit.posY, 34, 0, unit.posY + 31);
				}

				if(stepCounter == 4)
				{
					applyPoisonTick(unit);
				}
			}
			else
			{
				stepCounter = 15;
			}
		}

		if(stepCounter >= 15)
		{
			if(unit.status[4][0] > 0)
			{
				player.showHint(unit.name + "昏迷中");
			}
			else if(unit.status[8][0] > 0)
			{
				player.showHint(unit.name + "被变形");
			}
			else
			{
				stepCounter = 22;
			}
		}

		// Stun takes precedence: only its counter drops that turn, and the turn is lost through
		// finishTurn. Row 8 works the same way when no stun is present.
		if(stepCounter >= 22)
		{
			if(unit.status[4][0] > 0)
			{
				unit.status[4][0]--;
				expireStatus(unit);
				finishTurn(unit);
				return;
			}

			if(unit.status[8][0] > 0)
			{
				unit.status[8][0]--;
				expireStatus(unit);
				finishTurn(unit);
				return;
			}

			// Rows 3 and 5, the dodge and attack bonuses, count down only on turns the unit
			// actually gets to act.
			if(unit.status[3][0] > 0)
			{
				unit.status[3][0]--;
			}

			if(unit.status[5][0] > 0)
			{
				unit.status[5][0]--;
			}

			expireStatus(unit);
			setState(unit.isEnemy ? STATE_ENEMY_ACTION : STATE_MENU);
			stepCounter = 0;
		}
		stepCounter++;
	}

	/**
	 * Resets each row whose counter has reached 0, which also drops its strength. Rows tagged 99
	 * first restore the saved sprite. Call it after any decrement so expired rows stop applying.
	 */
	void expireStatus(Fighter unit)
	{
		for(int i = 0; i < unit.status.length; i++)
		{
			if(unit.status[i][0] == 0)
			{
				// 99 marks a transformation that restores the default look when it ends
				if(unit.status[i][1] == 99)
				{
					unit.spriteId = game.savedSpriteId;
					unit.clipData = game.savedClips;
					unit.frameData = game.savedFrames;
					EffectManager.addEffect(unit.posX, unit.posY, 29, 0, unit.posY + 30);
				}
				unit.status[i] = new short[2];
			}
		}
	}

	/**
	 * Handles a whole enemy decision in one tick: choose a skill and target, gather targets, roll
	 * hits and damage, then execute. No skill cost is paid on this path.
	 */
	private void startEnemyAction()
	{
		byte index = (byte)(currentUnitIndex - 10);
		selectSkillFor(enemyUnits[index]);

		collectActingUnits(actionType);

		prepareTargets(enemyUnits[index]);
		stepCounter = 0;
		setState(STATE_EXECUTE);
	}

	/**
	 * Sets currentSkill, actionType and pickedIndex for the enemy's turn.
	 */
	private void selectSkillFor(Fighter enemy)
	{
		byte skillSlot = pickEnemySkillSlot(enemy.aiType, enemy);
		// An index past the end of skillIds is logged and replaced with slot 0.
		if(skillSlot > enemy.skillIds.length - 1)
		{
			System.out.println(enemy.name + " skillType: " + skillSlot + "   出错！！！");
			skillSlot = 0;
		}

		loadSkill(enemy.skillIds[skillSlot]);
		pickedIndex = pickActionTarget(actionType);
	}

	/**
	 * Returns an index into unit.skillIds chosen by aiType and turnCount. Example: type 1 has a
	 * period of 8, so turn 5 uses skill 2, turns 3 and 6 use skill 1, and other turns use skill 0.
	 * selectSkillFor resets an out-of-range index to 0.
	 */
	byte pickEnemySkillSlot(int aiType, Fighter unit)
	{
		switch (aiType)
		{
		case 0:
			// Type 0 uses slot 0 on a 40 percent roll and otherwise a slot from
			// GameMain.randomUpTo(skillIds.length - 1), which may also be 0.
			return (byte)(ResourceGraphics.rollPercent(40) ? 0 : GameMain.randomUpTo(unit.skillIds.length - 1));
		case 1:
			int period = 8;
			if (turnCount % period == 5)
			{
				return 2;
			}
			if ((turnCount % period == 3) || (turnCount % period == 6))
			{
				return 1;
			}
			return 0;

		case 2:
			if (turnCount % 5 == 3)
			{
				return 1;
			}
			return 0;

		case 3:
			period = 7;
			if (turnCount % period == 3) {
				return 2;
			}
			if (turnCount % period == 5) {
				return 1;
			}
			return 0;

		case 4:
			period = 8;
			if ((turnCount % period == 2) || (turnCount % period == 4)) {
				return 1;
			}
			if (turnCount % period == 6) {
				return 2;
			}
			// Slot 3 is used only on turn 7 of 8 and only below 30 percent HP: a maxHp of 500
			// needs HP under 150.
			if ((turnCount % period == 7) &&
				(unit.hp < unit.maxHp * 30 / 100)) {
				return 3;
			}
			return 0;

		case 5:
			period = 5;
			if (turnCount % period == 2) {
				return 1;
			}
			if (turnCount % period == 3) {
				return 2;
			}
			return 0;

		case 6:
			period = 7;
			if (turnCount % period == 3) {
				return 1;
			}
			if (turnCount % period == 6) {
				return 2;
			}
			if (turnCount % period == 2) {
				return 3;
			}
			return 0;

		case 7:
			period = 6;
			if (turnCount % period == 3) {
				return 1;
			}
			if (turnCount % period == 0) {
				return 2;
			}
			return 0;

		case 8:
			period = 4;
			if (turnCount % period == 2) {
				return 1;
			}
			if (turnCount % period == 0) {
				return 2;
			}
			return 0;

		case 9:
			period = 9;
			if (turnCount % period == 3) {
				return 1;
			}
			if (turnCount % period == 5) {
				return 2;
			}
			if (turnCount % period == 7) {
				return 3;
			}
			return 0;

		case 10:
			period = 5;
			if (turnCount % period == 2) {
				return 1;
			}
			if (turnCount % period == 4) {
				return 2;
			}
			return 0;

		default:
			return 0;
		}
	}

	/**
	 * Scales base by percentage, then on a critical by a factor from GameMain.randomRange(140,
	 * 160) percent. Example: base 80 at 150 gives 120, and a critical factor of 150 makes 180.
	 */
	private int computeDamage(int base, int percentage, boolean critical)
	{
		int damage = base * percentage / 100;
		int multiplier;
		if (critical) {
			multiplier = GameMain.randomRange(140, 160);
		} else {
			multiplier = 100;
		}
		return damage * multiplier / 100;
	}

	/**
	 * Takes percentage of base with integer division first, then doubles it on a critical: maxHp
	 * 400 at 25 gives 100, or 200.
	 */
	private int scaleByPercent(int base, int percentage, boolean critical)
	{
		return base * percentage / 100 * (critical ? 2 : 1);
	}

	/**
	 * Attack minus a quarter of defense, raised by status[5][1] percent. Example: attack 60,
	 * defense 40 and bonus 50 give 50 + 25 = 75. A defense above four times the attack gives a
	 * negative value.
	 */
	short calcAttack(Fighter attacker, Fighter defender)
	{
		return (short)((attacker.attack - defender.defense / 4) + (attacker.attack - defender.defense / 4) * attacker.status[5][1] / 100);
	}

	/**
	 * Dodge is raised by status[3][1] percent, then divided by 80 into the value passed to
	 * ResourceGraphics.rollPercent: dodge 800 with a bonus of 25 gives 12. COLUMN_80 is the divisor
	 * here, so changing it changes this too.
	 */
	byte calcDodgeTier(Fighter unit)
	{
		return (byte)((unit.dodgeRate + unit.dodgeRate * unit.status[3][1] / 100) / COLUMN_80);
	}

	/**
	 * critRate 400 gives a 5 percent critical chance.
	 */
	byte calcCritTier(Fighter unit)
	{
		return (byte)(unit.critRate / COLUMN_80);
	}

	short calcDefense(Fighter unit)
	{
		return (short)(unit.attack * (100 + unit.attack) / 100);
	}

	/**
	 * Fills one damage per skill parameter, one for each hit.
	 */
	private void computeDamages(Fighter attacker, Fighter target, Skill skill)
	{
		for(int i = 0; i < skill.params.length; i++)
		{
			// Kind 0 uses the parameters as flat amounts, doubled on a critical. Kinds 1 to 3 go
			// through calcAttack and computeDamage, floored at 1 for a non-zero parameter, plus
			// GameMain.randomUpTo(3). Kind 4 takes a share of the target's maxHp. A missed
			// target's entry is not applied, because applyDamage and healUnit return early on a
			// miss.
			if (skill.damageKind == 0)
			{
				target.damages[i] = target.hit ?
				skill.params[i] * (attacker.critical ? 2 : 1) : 0;
			}
			else
			{
				switch (skill.damageKind)
				{
					case 1:
					case 2:
					case 3:
					target.damages[i] = Math.max((skill.params[i] == 0 ? 0 : 1)
					, target.hit ? computeDamage(calcAttack(attacker, target), skill.params[i], attacker.critical) : 0)
					+ GameMain.randomUpTo(3);
					break;

					case 4:
					target.damages[i] = target.hit ? scaleByPercent(target.maxHp, skill.params[i], attacker.critical) : 0;
					break;

					default:
					target.damages[i] = 0;
					break;
				}
			}
		}
	}

	/**
	 * Divides by 80 to get the chance passed to ResourceGraphics.rollPercent: 400 gives 5.
	 */
	byte toTier(int value) {
		return (byte)(value / 80);
	}

	/**
	 * Scans the party and then the enemies for counterReady, keeping the last match, so an enemy
	 * at slot i comes back as i + 10. Returns -1 when no unit is waiting to counter.
	 */
	private byte findCounterUnit()
	{
		byte index = -1;
		for(int i = 0; i < playerUnits.length; i++)
		{
			if(playerUnits[i].counterReady)
			{
				index = (byte)i;
			}
		}
		for(int i = 0; i < enemyUnits.length; i++)
		{
			if(enemyUnits[i].counterReady)
			{
				index = (byte)(i + 10);
			}
		}

		return index;
	}

	/**
	 * Allocates fresh damages for each target, rolls hit and critical, then computes damage. Each
	 * target's damage uses that target's own critical roll. attacker.critical keeps the roll of
	 * the last target, and applyDamage later reads that value.
	 */
	void prepareTargets(Fighter attacker)
	{
		for(int i = 0; i < targetUnits.length; i++)
		{
			targetUnits[i].damages = new int[currentSkill.params.length];
			// Non-physical kinds hit any living target, and type 5 also hits fallen allies, with
			// no critical.
			if(currentSkill.damageKind != 1)
			{
				targetUnits[i].hit = targetUnits[i].hp > 0
				|| (actionType == 5);
				attacker.critical = false;
			}
			else
			{
				// A physical hit lands on a living target unless the dodge roll succeeds, and
				// targets with row 4 or row 8 active cannot dodge.
				targetUnits[i].hit = (!ResourceGraphics.rollPercent(calcDodgeTier(targetUnits[i]))
				|| targetUnits[i].status[4][0] != 0
				|| targetUnits[i].status[8][0] != 0)
				&& targetUnits[i].hp > 0;
				attacker.critical = ResourceGraphics.rollPercent(calcCritTier(attacker)) && targetUnits[i].hit;
			}

			computeDamages(attacker, targetUnits[i], currentSkill);
		}
	}

	/**
	 * Applies one hit of damage and handles the critical flash, counter arming, hit effect,
	 * knock-out and floating number.
	 */
	private void applyDamage(Fighter targetUnit, int damage, boolean critical, boolean lastHit, boolean attackerCountering)
	{
		if (!targetUnit.hit)
		{
			return;
		}

		// Row 6 absorbs the hit here, and applySkillHits then reflects it.
		if(targetUnit.status[6][0] != 0)
		{
			return;
		}
		targetUnit.hp -= damage;

		if (critical && currentSkill.damageKind == 1)
		{
			EffectManager.addEffect(targetUnit.posX, targetUnit.posY,
						17,
						targetUnit.isEnemy ? 0 : 1,
						targetUnit.posY + 30);

			game.fillScreen(16711680, 350);
		}
		// A counter is armed only on the last hit of a single-target physical skill against a
		// survivor, never by a counter itself, with a chance of counterRate / 80.
		if(currentSkill.damageKind == 1
		&& lastHit
		&& targetUnit.hp > 0
		&& !attackerCountering
		&& currentSkill.targetType == 3
		&& targetUnit.counterRate != 0
		&& ResourceGraphics.rollPercent(toTier(targetUnit.counterRate)))
		{
			targetUnit.counterReady = true;
		}
		// animTypes 1, 4, 5 and 8 play their effect from runSkillAction, so only the other types
		// add a per-target effect here.
		if (currentSkill.effectId != 0
		&& currentSkill.animType != 4
		&& currentSkill.animType != 5
		&& currentSkill.animType != 8
		&& currentSkill.animType != 1)
		{
			EffectManager.addEffect(targetUnit.posX, targetUnit.posY,
						currentSkill.effectId,
						targetUnit.isEnemy ? 0 : 1,
						targetUnit.posY + 30 + 1);
		}
		// A knock-out is handled on the last hit only, so earlier hits of a multi-hit skill can
		// push HP to 0 or below without a knock-out.
		if (targetUnit.hp <= 0 && lastHit)
		{
			targetUnit.hp = 0;

			// State 4 is the state set on a knock-out, so this check stops a second lethal hit
			// from replaying the knock-back.
			if(targetUnit.state != 4)
			{
				addFloatingText(Math.abs(damage), 3, targetUnit.posX, targetUnit.posY);

				targetUnit.setAnchor(GameMain.randomRange(10, 12), GameMain.randomUpTo(20) * (GameMain.randomUpTo(1) == 0 ? -1 : 1));
				if(targetUnit.kind == 3 && !targetUnit.isEnemy){
					changeForm(0, 0);
				}
				targetUnit.setState((byte)4);
			}
		}
		else
		{
			targetUnit.setState((byte)2);
			if(critical)
			{
				addFloatingText(Math.abs(damage), 3, targetUnit.posX, targetUnit.posY);
			}
			else
			{
				addFloatingText(Math.abs(damage), 0, targetUnit.posX, targetUnit.posY);
			}
		}
	}

	/**
	 * Adds HP up to maxHp, shows a heal number and applies the skill kind's status effect to the
	 * healed unit.
	 */
	private void healUnit(Fighter targetUnit, int healValue)
	{
		if(!targetUnit.hit)
		{
			return;
		}

		targetUnit.hp += healValue;
		targetUnit.hp = Math.min(targetUnit.hp, targetUnit.maxHp);

		addFloatingText(Math.abs(healValue), 1, targetUnit.posX, targetUnit.posY);
		game.applyStatusEffect(currentSkill.kind, targetUnit);
	}

	/**
	 * confirmed is raised only for a regular turn, not a counter. Clears hit and damage data
	 * and restarts the hit-frame count for the next action.
	 */
	private void finishTurn(Fighter unit)
	{
		if(!unit.counterReady)
		{
			confirmed = true;
		}

		unit.counterReady = false;
		unit.hasActed = true;
		setState(STATE_TURN_ORDER);

		hitFrame = 0;

		resetUnitFlags();

		stepCounter = 0;
	}

	/**
	 * Applies one poison tick and ends the unit's turn at once when the tick is lethal.
	 */
	private void applyPoisonTick(Fighter unit)
	{
		// status[2][1] percent of maxHp, at least 1: maxHp 350 at 8 deals 28.
		short damage = (short)Math.max(1, unit.maxHp * unit.status[2][1] / 100);
		unit.hp -= damage;

		addFloatingText(damage, 0, unit.posX, unit.posY);
		setUnitAnim(unit, (byte)2);

		unit.status[2][0]--;

		if(unit.hp <= 0)
		{
			unit.setAnchor(GameMain.randomRange(10, 12), GameMain.randomUpTo(20) * (GameMain.randomUpTo(1) == 0 ? -1 : 1));
			setUnitAnim(unit, (byte)4);
			unit.hp = 0;
			finishTurn(unit);
		}
		else
		{
			setUnitAnim(unit, (byte)2);
		}
	}

	/**
	 * Plays the current skill for the acting unit according to animType. This method advances
	 * stepCounter only from 2 on. Status effects and the sound land at 2, and at 8 the turn ends
	 * unless tryComboAttack restarts it. Escape jumps to 3 and so skips the status step.
	 */
	private void runSkillAction(Fighter unit)
	{
		// Cleared on every tick of the action; finishTurn raises it again at the end.
		confirmed = false;

		switch (currentSkill.animType)
		{
			case 0:
			// Melee: the actor is anchored 40 pixels in front of the first target. applySkillHits
			// runs on each tick while at step 0, so hitFrame can reach every entry of effectIds.
			if(stepCounter == 0)
			{
				unit.setAnchor(targetUnits[0].posX + (targetUnits[0].isEnemy ? 40 : -40), targetUnits[0].posY);
				setUnitAnim(unit, (byte)5);

				if(currentSkill.damageKind == 1
				&& !targetUnits[0].hit)
				{
					setUnitAnim(targetUnits[0], (byte)7);
				}
				applySkillHits(unit);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter == 1)
			{
				setUnitAnim(unit, (byte)6);
			}
			break;

			case 1:
			// Cast in place, with a screen-wide effect at step 1.
			if(stepCounter == 0)
			{
				setUnitAnim(unit, (byte)8);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter == 1)
			{
				if(currentSkill.effectId != 0)
				{
					game.playSkillEffect(currentSkill.effectId, unit.isEnemy ? 1 : 0);
				}
				applySkillHits(unit);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter >= 2)
			{
				setUnitAnim(unit, (byte)0);
			}
			break;

			case 3:
			if(stepCounter == 0)
			{
				setUnitAnim(unit, (byte)12);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter == 1)
			{
				setUnitAnim(unit, (byte)0);
				if(currentSkill.effectId != 0)
				{
					game.playTargetEffect(currentSkill.effectId, targetUnits, unit.isEnemy ? 1 : 0);
				}
				applySkillHits(unit);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter == 3 && unit.isEnemy)
			{
				setUnitAnim(unit, (byte)6);
			}
			break;

			case 4:
			case 5:
			if(stepCounter == 0)
			{
				setUnitAnim(unit, (byte)12);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter == 1)
			{
				setUnitAnim(unit, (byte)1);

				if(currentSkill.effectId != 0)
				{
					if(currentSkill.animType == 4)
					{
						game.playTargetEffect(currentSkill.effectId, targetUnits, unit.isEnemy ? 1 : 0);
					}
					else
					{
						game.playSkillEffect(currentSkill.effectId, unit.isEnemy ? 1 : 0);
					}
				}
				applySkillHits(unit);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter >= 2)
			{
				if(unit.isEnemy)
				{
					if(stepCounter == 3)
					{
						setUnitAnim(unit, (byte)6);
					}
				}
				else
				{
					setUnitAnim(unit, (byte)0);
				}
			}
			break;

			case 6:
			if(stepCounter == 0)
			{
				setUnitAnim(unit, (byte)13);
				player.showHint(currentSkill.name);
				// The 30 percent flee roll is made at frame 1 of the flee animation. From frame 9,
				// a success leaves through Player2 state 14. A failure shows a message, returns
				// the unit home when the animation ends and jumps to step 3, past the status step.
				if(unit.frameIndex == 1)
				{
					escaped = ResourceGraphics.rollPercent(30);
				}
				if(unit.frameIndex >= 9)
				{
					if(escaped)
					{
						unit.setState((byte)0);

						Player2.setState((byte)14);
						if(Flags.values[38] == 0
						|| Flags.values[44] == 1)
						{
							changeForm(0, 0);
						}
						break;
					}

					if(unit.frameIndex == 9)
					{
						Player2.showMessage(new String[]{"逃跑失败！"});
					}

					if(unit.frameIndex >= unit.frameSeq.length - 1)
					{
						unit.setState((byte)0);
						unit.posX = unit.homeX;
						unit.posY = unit.homeY;
						stepCounter = 3;
					}
				}
			}
			break;

			case 7:
			if(stepCounter == 0)
			{
				setUnitAnim(unit, (byte)12);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter == 1)
			{
				setUnitAnim(unit, (byte)12);

				// With an effect, playerUnits[0] turns into form 3. Without one it reverts to form
				// 0, and the extra increment lets the shared steps below start this same tick.
				if(currentSkill.effectId != 0)
				{
					game.playTargetEffect(currentSkill.effectId, targetUnits, unit.isEnemy ? 1 : 0);
					changeForm(0, 3);
				}
				else
				{
					EffectManager.addEffect(playerUnits[0].posX, playerUnits[0].posY, 29, 0, 2000);
					changeForm(0, 0);
					stepCounter++;
				}

				player.showHint(currentSkill.name);
			}
			else if(stepCounter >= 2)
			{
				setUnitAnim(unit, (byte)0);
			}
			break;

			case 8:
			if (stepCounter == 0)
			{
				unit.setAnchor(targetUnits[0].posX + (targetUnits[0].isEnemy ? 40 : -40), targetUnits[0].posY);
				setUnitAnim(unit, (byte)8);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter == 1)
			{
				if(currentSkill.effectId != 0)
				{
					game.playTargetEffect(currentSkill.effectId, targetUnits, unit.isEnemy ? 1 : 0);
				}
				applySkillHits(unit);
				player.showHint(currentSkill.name);
			}
			else if(stepCounter >= 2)
			{
				setUnitAnim(unit, (byte)6);
			}
			break;

			default:
			break;
		}

		// Step 2 applies the skill's statuses and kind effect once. Steps 2 to 7 then run one per
		// tick before the turn can end at 8.
		if(stepCounter >= 2)
		{
			if(stepCounter == 2)
			{
				applyStatusToTargets(targetUnits);
				game.applyStatusEffect(currentSkill.kind, targetUnits[0]);
			}
			stepCounter++;
		}

		// At step 8 a successful combo restarts from step 0. Otherwise a transformed party whose
		// MP fell below one charge reverts, the turn ends, and any counter armed by this action is
		// aimed at this attacker.
		if(stepCounter >= 8 && !tryComboAttack(unit))
		{
			if(isTransformed
			&& playerUnits[0].mp < transformCostPercent * playerUnits[0].maxMp / 100)
			{
				EffectManager.addEffect(playerUnits[0].posX, playerUnits[0].posY, 29, 0, 2000);
				changeForm(0, 0);
			}
			finishTurn(unit);
			aimCounterAtAttacker(unit);
		}
	}

	/**
	 * applyDamage arms a counter on the primary target. Pointing targetUnits[0] back at the
	 * attacker makes that counter hit the unit that attacked, because STATE_TURN_ORDER starts counters
	 * with prepareTargets on the existing targetUnits and collects no new targets. This must run
	 * after the turn ends and before the next STATE_TURN_ORDER tick.
	 */
	void aimCounterAtAttacker(Fighter attacker)
	{
		if(targetUnits != null
		&& targetUnits[0].counterReady)
		{
			targetUnits[0] = attacker;
		}
	}

	/**
	 * A combo: repeats the attacker's own skill on the same targets. It is rolled on
	 * comboRate/80 after a physical hit that left the primary target alive, and damage is
	 * re-rolled. The floating text passes amount 1 because addFloatingText drops zero, and type 2
	 * draws an image instead of digits.
	 */
	boolean tryComboAttack(Fighter attacker)
	{
		if(currentSkill.damageKind == 1
		&& targetUnits[0].hp > 0
		&& targetUnits[0].hit
		&& ResourceGraphics.rollPercent(toTier(attacker.comboRate)))
		{
			prepareTargets(attacker);

			stepCounter = 0;
			hitFrame = 0;

			addFloatingText(1, 2, attacker.posX, attacker.posY);
			return true;
		}
		return false;
	}

	/**
	 * Called once per frame of the hit phase. hitFrame counts these calls, and each matching entry
	 * of currentSkill.effectIds applies damages[i] to every target. Per hit, only the first of
	 * life steal, status 6 return or thorns applies. Life steal returns 20 percent of the hit, so
	 * 150 gives 30. Status 6 sends a hit below 10000 back to the attacker and a larger one onto
	 * the shielded unit itself, then is used up. Thorns return 10 percent but never drop the
	 * attacker below 1 HP. Any hit ends a transformation on the target.
	 */
	private void applySkillHits(Fighter attacker)
	{
		for(int i = 0; i < currentSkill.effectIds.length; i++)
		{
			if(hitFrame == currentSkill.effectIds[i])
			{
				for(int j = 0; j < targetUnits.length; j++)
				{
					if(currentSkill.damageKind == 4)
					{
						healUnit(targetUnits[j], targetUnits[j].damages[i]);

						// Healing also puts the target back in state 0, so a revived or hit-posed
						// ally stands again.
						if(targetUnits[j].state != 0)
						{
							targetUnits[j].setState((byte)0);
						}
					}
					else
					{
						applyDamage(targetUnits[j], targetUnits[j].damages[i], attacker.critical,
									i == (currentSkill.effectIds.length - 1), attacker.counterReady);
						// Life steal, reflection and thorns are tried in that order, and only the
						// first that applies runs for this hit.
						if(targetUnits[j].hit
						&& currentSkill.damageKind == 1
						&& ResourceGraphics.rollPercent(toTier(attacker.lifeStealRate)))
						{
							int healAmount = targetUnits[j].damages[i] * 20 / 100;
							attacker.hp += healAmount;
							attacker.hp = Math.min(attacker.hp, attacker.maxHp);
							addFloatingText(Math.abs(healAmount), 1, attacker.posX + 10, attacker.posY);
						}
						else if(targetUnits[j].hit && targetUnits[j].status[6][0] != 0)
						{
							int returnedDamage = targetUnits[j].damages[i];

							// Reflected damage goes back to the attacker only when it is under
							// 10000; a larger hit lands on the shielded unit itself.
							if(targetUnits[j].damages[i] < 10000)
							{
								attacker.hp -= returnedDamage;
								addFloatingText(Math.abs(returnedDamage), 3, attacker.posX + 10, attacker.posY);
							}
							else
							{
								targetUnits[j].hp -= returnedDamage;
								addFloatingText(Math.abs(returnedDamage), 3, targetUnits[j].posX + 10, targetUnits[j].posY);
							}

							attacker.hp = Math.max(attacker.hp, 0);

							EffectManager.addEffect(targetUnits[j].isEnemy ? targetUnits[j].posX + 25 : targetUnits[j].posX - 30, targetUnits[j].posY - 5, 5, targetUnits[j].isEnemy ? 1 : 0, targetUnits[j].posY - 5 + 31);

							targetUnits[j].status[6][0] = 0;
							expireStatus(targetUnits[j]);

							// If the reflected hit knocks out the attacker, its turn ends here and
							// game.shakeFrames is zeroed.
							if(attacker.hp <= 0)
							{
								finishTurn(attacker);

								game.shakeFrames = 0;
							}
						}
						else if(targetUnits[j].hit
						&& currentSkill.damageKind == 1
						&& ResourceGraphics.rollPercent(toTier(targetUnits[j].thornRate)))
						{
							int thornDamage = targetUnits[j].damages[i] * 10 / 100;

							attacker.hp -= thornDamage;

							if(attacker.hp <= 0)
							{
								attacker.hp = 1;
							}
							addFloatingText(Math.abs(thornDamage), 4, attacker.isEnemy ? attacker.posX - 10 : attacker.posX + 20, attacker.posY);
						}
						if(targetUnits[j].hit
						&& targetUnits[j].status[8][0] != 0)
						{
							targetUnits[j].status[8][0] = 0;
							targetUnits[j].status[8] = new short[2];
							EffectManager.addEffect(targetUnits[j].posX, targetUnits[j].posY, 29, 0, targetUnits[j].posY + 31);
							targetUnits[j].spriteId = game.savedSpriteId;
							targetUnits[j].clipData = game.savedClips;
							targetUnits[j].frameData = game.savedFrames;
						}
					}
				}
			}
		}
		hitFrame++;
	}

	/**
	 * For each target that passes canApplyStatus, writes power as the counter and the skill's
	 * level as the strength of row statusType.
	 */
	private void applyStatusToTargets(Fighter targets[])
	{
		for(int i = 0; i < targets.length; i++)
		{
			if(canApplyStatus(targets[i], currentSkill) == false)
			{
				continue;
			}
			targets[i].status[currentSkill.statusType][0] = currentSkill.power;
			targets[i].status[currentSkill.statusType][1] = currentSkill.level;
		}
	}

	/**
	 * Decides whether the current skill's status lands on one target.
	 */
	private boolean canApplyStatus(Fighter target, Skill skill)
	{
		if(skill.damageKind == 1
		&& currentUnitIndex < 10)
		{
			// currentSkill is the shared GameMain.skills entry, so this chance stays on that
			// skill. Example: statusRate 240 gives 3 percent.
			currentSkill.statusChance = toTier(playerUnits[currentUnitIndex].statusRate);
		}
		// The status needs a non-zero type, a hit, the chance roll, a living target, and a row
		// that is empty or holds a level no higher than the skill's. Poison and stun then also
		// face a resist roll at resist / 80.
		if(skill.statusType != 0
		&& target.hit
		&& ResourceGraphics.rollPercent(currentSkill.statusChance)
		&& (target.status[currentSkill.statusType][0] == 0
		|| target.status[currentSkill.statusType][1] <= currentSkill.level)
		&& target.hp > 0)
		{
			switch(skill.statusType)
			{
				case 2:
				return !ResourceGraphics.rollPercent(toTier(target.poisonResist));

				case 4:
				return !ResourceGraphics.rollPercent(toTier(target.stunResist));

				default:
				return true;
			}
		}
		return false;
	}

	/**
	 * Items with statKind 64 or 75 to 81 play as that skill. Others run on stepCounter: pose at 0,
	 * effect at 9, HP gain at 14, MP gain at 18, end at 26. A zero gain skips ahead to the next
	 * stage.
	 */
	private void runItemAction(Fighter unit)
	{
		if((currentItem.statKind >= 75 && currentItem.statKind <= 81)
		  || currentItem.statKind == 64)
		{
			// loadSkill replaces actionType with the skill's type, but targetUnits from item
			// selection are kept for the skill.
			loadSkill(currentItem.statKind);
			prepareTargets(playerUnits[currentUnitIndex]);
			setState(STATE_EXECUTE);
		}
		else
		{
			if(stepCounter == 0)
			{
				setUnitAnim(unit, (byte)12);
			}
			if(stepCounter == 9)
			{
				setUnitAnim(unit, (byte)0);

				for(int i = 0; i < targetUnits.length; i++)
				{
					EffectManager.addEffect(targetUnits[i].posX, targetUnits[i].posY, 16, 0, targetUnits[i].posY + 31);
				}
			}
			if(stepCounter >= 14)
			{
				for(int i = 0; i < targetUnits.length; i++)
				{
					if(stepCounter == 14)
					{
						// primaryEffect is given maxHp and mp. A zero gain jumps to 17, which the
						// increment below turns into 18, the MP stage.
						short gain = (short)game.primaryEffect(currentItem, targetUnits[i].maxHp, targetUnits[i].mp);

						if(gain != 0)
						{
							addFloatingText(gain, 1, targetUnits[i].posX, targetUnits[i].posY);
							targetUnits[i].hp += gain;
							targetUnits[i].hp = Math.min(targetUnits[i].hp, targetUnits[i].maxHp);

							game.applyItemPenalty(currentItem, targetUnits[i]);
						}
						else
						{
							// Skips the remaining HP-stage ticks.
							stepCounter = 17;
						}
					}

					if(stepCounter == 18)
					{
						short gain = (short)game.secondaryEffect(currentItem, targetUnits[i].maxMp, targetUnits[i].hp);

						if(gain != 0)
						{
							addFloatingText(gain, 1, targetUnits[i].posX, targetUnits[i].posY);
							targetUnits[i].mp += gain;
							targetUnits[i].mp = Math.min(targetUnits[i].mp, targetUnits[i].maxMp);

							game.applyItemPenalty(currentItem, targetUnits[i]);
						}
						else
						{
							// 25 plus the increment reaches 26, so the item finishes on this same
							// tick.
							stepCounter = 25;
						}
					}
				}
			}
			++stepCounter;
			if(stepCounter >= 26)
			{
				// The item's effectType status applies to the first target only.
				game.applyStatusEffect(currentItem.effectType, targetUnits[0]);
				finishTurn(unit);
			}
		}
	}

	/**
	 * Avoids restarting an animation that is already playing.
	 */
	private void setUnitAnim(Fighter targetUnit, byte state)
	{
		if(targetUnit.state != state)
		{
			targetUnit.setState(state);
		}
	}

	/**
	 * Entry layout is amount, type, x, y and frame. Each entry lives 9 frames and rises by
	 * floatOffsets row 1. Numbers are centred: three digits of width 12 plus 1-pixel gaps span 38
	 * pixels.
	 */
	private void drawFloatingTexts()
	{
		for(int i = 0; i < floatingTexts.size(); i++)
		{
			int entry[] = (int[])floatingTexts.elementAt(i);
			int regionWidth = 12;
			int regionHeight = 14;
			int imgId = 0;

			switch(entry[1])
			{
				case 0:
					imgId = 13;
					regionWidth = 12;
					regionHeight = 14;
				break;

				case 1:
					imgId = 14;
					regionWidth = 12;
					regionHeight = 14;
				break;

				case 2:
					imgId = 156;
					regionWidth = 36;
					regionHeight = 18;
				break;

				case 3:
					imgId = 97;
					regionWidth = 15;
					regionHeight = 21;
				break;

				case 4:
					imgId = 269;
					regionWidth = 8;
					regionHeight = 10;
				break;

				default:
				break;
			}

			// type 2 is a single image rather than a number
			if(entry[1] != 2)
			{
				// Capped at 99999 before drawing.
				entry[0] = Math.min(99999, entry[0]);
				byte numDigits = (byte)ResourceGraphics.digitCount(entry[0]);
				ResourceGraphics.drawNumber(entry[0], imgId, 0,
								entry[2] - (regionWidth * numDigits + (numDigits - 1)) / 2 + floatOffsets[0][entry[4]],
								entry[3] + floatOffsets[1][entry[4]], regionWidth, regionHeight, 1, 3,
								entry[3] + 31);
			}
			else
			{
				ResourceGraphics.queueImage(imgId, entry[2] - regionWidth / 2, entry[3] + floatOffsets[1][entry[4]],
				36, (byte)0, entry[3] + 31);
			}
			entry[4]++;
			if(entry[4] >= floatOffsets[0].length)
			{
				// Stepping i back keeps the next entry from being skipped after the removal.
				floatingTexts.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Zero amounts are dropped. type picks the image: 0 damage, 1 healing, 2 a single image, 3
	 * criticals, kills and returned damage, 4 thorns.
	 */
	public void addFloatingText(int amount, int type, int screenX, int screenY)
	{
		if(amount == 0)
		{
			return;
		}

		floatingTexts.addElement(new int[]{amount, type, screenX, screenY, 0});
	}

	/**
	 * Zeroes selectedIndex, so a caller that needs a cursor value sets it after this call.
	 */
	public void setState(byte newState)
	{
		selectedIndex = 0;
		previousState = state;
		state = newState;
		stateFresh = true;
	}

	/**
	 * Draws the backdrop and the bottom bar; a finished battle stops there.
	 */
	private void drawHud()
	{
		drawBanner(bannerImageIds[GameMain.viewport.battleBgId]);

		ResourceGraphics.queueImage(11,
									MapView.camX,
									MapView.camY + MapView.screenH,
									36,
									(byte)0,
									620);
		ResourceGraphics.queueImage(11,
									MapView.camX + MapView.screenW / 2,
									MapView.camY + MapView.screenH,
									36,
									(byte)1,
									620);

		if (battleOver)
		{
			return;
		}
		// The auto label is shown on 3 of every 6 blink ticks.
		if(autoBattle && Player2.blinkTick % 6 < 3)
		{
			ResourceGraphics.queueTextOutline((byte)4, "自动", MapView.camX + 160, MapView.camY + 50, 33, 0, 16711680, 9999);
		}

		drawUnitsRow(MapView.camX, MapView.camY + MapView.screenH - 65);
	}

	/**
	 * Clears to colour 0 at layer 10, then draws the banner image at the camera origin.
	 */
	private void drawBanner(short bannerId)
	{
		game.fillScreen(0, 10);
		ResourceGraphics.queueImage(bannerId, MapView.camX, MapView.camY, 20, (byte)0, 10);
	}

	/**
	 * With MapView.compactMode set, the battlefield is hidden while a list or the shop covers the screen. Drawing
	 * STATE_RESULT also advances the reward phases.
	 */
	public void render()
	{
		int dialogX = (320 - 176) / 2;
		int dialogY = (240 - 204) / 2;
		drawFloatingTexts();

		// Floating texts are queued first, and the battlefield is drawn unless compact mode hides
		// it behind a list or the shop.
		if(!MapView.compactMode)
		{
			drawHud();

			for(int i = 0; i < enemyUnits.length; i++)
			{
				enemyUnits[i].render();
			}

			for(int i = 0; i < playerUnits.length; i++)
			{
				playerUnits[i].render();
			}
		}
		else
		{
			if(state != STATE_ITEM_LIST
			&& state != STATE_SKILL_LIST
			&& state != STATE_SHOP
			&& state != STATE_SHOP_QUANTITY)
			{
				drawHud();

				for(int i = 0; i < enemyUnits.length; i++)
				{
					enemyUnits[i].render();
				}

				for(int i = 0; i < playerUnits.length; i++)
				{
					playerUnits[i].render();
				}
			}
		}

		// Darkens the screen once the battle is over.
		if (battleOver)
		{
			game.fillScreen(0, 1);
		}

		switch (state)
		{
			case STATE_START:
				drawStartMessage();
				break;

			case STATE_MENU:
				drawActingUnit();
				break;

			case STATE_TARGET:
				switch (previousState)
				{
					case STATE_MENU:
					case STATE_ITEM_LIST:
					case STATE_SKILL_LIST:
						drawTargetSelection(actionType);
						break;
					default:
						break;
				}
				break;

			case STATE_ITEM_LIST:
				drawItemList(MapView.camX, MapView.camY, 800);
				break;

			case STATE_SKILL_LIST:
				game.fillScreen(0, 1);
				drawSkillPanel(playerUnits[currentUnitIndex], MapView.camX, MapView.camY, 800);
				break;

			case STATE_RESULT:
				updateResult();
				break;

			case STATE_SHOP:
				player.drawSellPage(MapView.camX, MapView.camY, player.archiveData, 800);
				break;

			case STATE_SHOP_QUANTITY:
				player.drawSellPage(MapView.camX, MapView.camY, player.archiveData, 800);
				player.buyInBulk(MapView.camX, MapView.camY, 810);
				break;

			case STATE_HELP_PANEL:
				drawHelpPanel();
				break;

			default:
				break;
		}
	}

	/**
	 * Default target: the actor's own index for types 0, 1, 2, 5 and 6, the first living enemy for
	 * types 3, 4 and 7 to 9, and 0 otherwise.
	 */
	private int chooseTargetIndex()
	{
		switch(actionType)
		{
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
			return currentUnitIndex;

			case 3:
			case 4:
			case 7:
			case 8:
			case 9:
			return findFirstLiving(true);

			default:
			return 0;
		}
	}

	/**
	 * Leaves targetSlot unchanged when selectedIndex is not a living enemy.
	 */
	void syncTargetSlot()
	{
		for (int i = 0; i < selectableTargets.length; ++i)
		{
			if (selectedIndex == selectableTargets[i])
			{
				targetSlot = (byte)i;
			}
		}
	}

	/**
	 * Returns 0 when no unit on the chosen side has HP above 0.
	 */
	private byte findFirstLiving(boolean isEnemies)
	{
		if (isEnemies)
		{
			for (int i = 0; i < enemyUnits.length; i++)
			{
				if (enemyUnits[i].hp > 0)
				{
					return (byte)i;
				}
			}
			return 0;
		}

		for (int i = 0; i < playerUnits.length; i++)
		{
			if (playerUnits[i].hp > 0)
			{
				return (byte)i;
			}
		}
		return 0;
	}

	/**
	 * currentSkill ends up as the GameMain.skills entry itself, so later writes to it, such as
	 * statusChance, change that skill.
	 */
	void loadSkill(int skillId) {
		currentSkill = null;
		currentSkill = new Skill(game);
		currentSkill = GameMain.skills[skillId];
		actionType = currentSkill.targetType;
	}

	/**
	 * currentItem ends up as the GameMain.items entry itself, and actionType becomes the item's
	 * target type.
	 */
	private void loadItem(byte itemId) {
		currentItem = null;
		currentItem = new Item(game);

		currentItem = GameMain.items[itemId];
		actionType = currentItem.targetType;
	}

	/**
	 * Next living enemy after targetSlot in selectableTargets, wrapping to the front. Example:
	 * living [0, 2, 4] with targetSlot 2 gives 0. Returns -1 for types other than 7 to 9 or when
	 * one enemy is left.
	 */
	private int secondTargetIndex(byte actionType) {
		if (actionType != 7 && actionType != 8 && actionType != 9) {
			return -1;
		}
		collectSelectableTargets();
		if (livingEnemies >= selectableTargets.length && livingEnemies != 1) {
			return selectableTargets[targetSlot + 1 >= livingEnemies ? 0
					: targetSlot + 1];
		}
		return -1;
	}

	/**
	 * Works out to (targetSlot + 2) modulo livingEnemies. With living [0, 2, 4]: slot 0 gives 4,
	 * slot 1 wraps to 0, and the last slot takes the branch below and gives 2. Needs more than 2
	 * living enemies.
	 */
	private int thirdTargetIndex(byte actionType) {
		if (actionType != 8 && actionType != 9) {
			return -1;
		}
		collectSelectableTargets();
		if (livingEnemies >= selectableTargets.length && livingEnemies > 2) {
			if (targetSlot == selectableTargets.length - 1) {
				return selectableTargets[(targetSlot + 2 >= livingEnemies ? 1
						: targetSlot + 2)];
			}
			return selectableTargets[targetSlot + 2 >= livingEnemies ? 0
					: targetSlot + 2];
		}
		return -1;
	}

	/**
	 * Relies on livingEnemies from the thirdTargetIndex call just before it. With exactly four
	 * living enemies it returns the one not already marked.
	 */
	private int fourthTargetIndex(byte actionType) {
		if (actionType == 9 && livingEnemies >= 4) {
			if (livingEnemies == 4) {
				for (int i = 0; i < enemyUnits.length; i++) {
					if ((enemyUnits[i].hp > 0)
							&& (i != selectedIndex && i != secondTarget && i != thirdTarget)) {
						return i;
					}
				}
				return -1;
			}

			// With five living enemies, a fixed table keyed on selectedIndex picks the fourth
			// mark; index 0 gives 3 when enemy 1 lives.
			switch (selectedIndex) {
			case 0:
				if (isValidTarget(actionType, 1)) {
					return 3;
				}
				return -1;
			case 1:
				if (isValidTarget(actionType, 2)) {
					return 4;
				}
				return -1;
			case 2:
				if (isValidTarget(actionType, 3)) {
					return 0;
				}
			case 3:
				if (isValidTarget(actionType, 4)) {
					return 1;
				}
			case 4:
				break;
			default:
				return -1;
			}

			if (isValidTarget(actionType, 0)) {
				return 2;
			}
			return -1;
		}

		return -1;
	}

	/**
	 * Same range and HP checks as canTarget, but group types 0, 2, 4 and 6 count as invalid here.
	 */
	private boolean isValidTarget(byte actionType, int index) {
		switch (actionType) {
		case 0:
		case 2:
		case 4:
		case 6:
			return false;
		case 1:
			if ((index < 0) || (index > playerUnits.length - 1)) {
				return false;
			}
			return playerUnits[index].hp > 0;
		case 3:
		case 7:
		case 8:
		case 9:
			if ((index < 0) || (index > enemyUnits.length - 1)) {
				return false;
			}
			return enemyUnits[index].hp > 0;
		case 5:
			if ((index < 0) || (index > playerUnits.length - 1)) {
				return false;
			}
			return playerUnits[index].hp <= 0;
		default:
			return false;
		}
	}

	/**
	 * Single-target types need an in-range index: a living ally for 1, a living enemy for 3 and 7
	 * to 9, a fallen ally for 5. Group types pass. The skill 48 check reads the skill cursor
	 * regardless of whether a skill or an item is being aimed.
	 */
	private boolean canTarget(byte actionType, int index) {
		if (playerUnits[currentUnitIndex].skillIds[player.skillCursor] == 48) {
			return false;
		}
		switch (actionType) {
		case 0:
		case 2:
		case 4:
		case 6:
			return true;
		case 1:
			if ((index < 0) || (index > playerUnits.length - 1)) {
				return false;
			}
			return playerUnits[index].hp > 0;
		case 3:
		case 7:
		case 8:
		case 9:
			if ((index < 0) || (index > enemyUnits.length - 1)) {
				return false;
			}
			return enemyUnits[index].hp > 0;
		case 5:
			if ((index < 0) || (index > playerUnits.length - 1)) {
				return false;
			}
			return playerUnits[index].hp <= 0;
		default:
			return false;
		}
	}

	/**
	 * Shows the selected enemy's name and an HP bar.
	 */
	private void drawEnemyHpBar() {
		ResourceGraphics.queueImage(61, MapView.camX + 57, MapView.camY, 20, (byte) 0, 9000);
		// The bar is hp * 65 / maxHp pixels wide: 120 of 200 HP gives 39.
		ResourceGraphics.queueImageRegion(161, MapView.camX + 128 + 57,
				MapView.camY + 12, 0, 4, enemyUnits[selectedIndex].hp * 65 / enemyUnits[selectedIndex].maxHp, 3, 20, (byte) 0, 9000);
		ResourceGraphics.queueText((byte) 4, enemyUnits[selectedIndex].name, MapView.camX + 35 + 70, MapView.camY
						+ 8, 20, 7208956, 9000);
	}

	/**
	 * Marks the actor and the current targets with the hint text for the target type.
	 */
	private void drawTargetSelection(int actionType) {
		drawActorCursor(playerUnits[currentUnitIndex].posX,
				playerUnits[currentUnitIndex].posY);

		// Recomputed every frame from the cursor, so the marks on screen are the values copied on
		// confirm.
		secondTarget = secondTargetIndex((byte) actionType);
		thirdTarget = thirdTargetIndex((byte) actionType);
		fourthTarget = fourthTargetIndex((byte) actionType);
		switch (actionType) {
		case 0:
			player.showHint(playerUnits[currentUnitIndex].name);
			drawTargetMarker(playerUnits[currentUnitIndex].posX - 30,
					playerUnits[currentUnitIndex].posY - 15, true);
			break;

		case 1:
		case 5:
			player.showHint(playerUnits[selectedIndex].name);
			drawTargetMarker(playerUnits[selectedIndex].posX - 30, playerUnits[selectedIndex].posY - 15, true);
			break;

		case 2:
			player.showHint("我方全体");
			for(int i = 0; i < playerUnits.length; i++)
			{
				if(playerUnits[i].hp > 0)
				{
					drawTargetMarker(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
				}
			}
			break;

		case 3:
		case 7:
		case 8:
		case 9:
			drawEnemyHpBar();
			drawTargetMarker(enemyUnits[selectedIndex].posX + 30,
					enemyUnits[selectedIndex].posY - 15, false);

			if(secondTarget != -1)
			{
				drawTargetMarker(enemyUnits[secondTarget].posX + 30, enemyUnits[secondTarget].posY - 15, false);
			}

			if(thirdTarget != -1)
			{
				int realThirdTarget = (thirdTarget > enemyUnits.length - 1) ? 0 : thirdTarget;
				drawTargetMarker(enemyUnits[realThirdTarget].posX + 30, enemyUnits[realThirdTarget].posY - 15, false);
			}

			if(fourthTarget != -1)
			{
				drawTargetMarker(enemyUnits[fourthTarget].posX + 30, enemyUnits[fourthTarget].posY - 15, false);
			}
			break;

		case 4:
			player.showHint("敌方全体");
			for(int i = 0; i < enemyUnits.length; i++)
			{
				if(enemyUnits[i].hp > 0)
				{
					drawTargetMarker(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
				}
			}
			break;

		case 6:
			player.showHint("全部");
			for(int i = 0; i < enemyUnits.length; i++)
			{
				if(enemyUnits[i].hp > 0)
				{
					drawTargetMarker(enemyUnits[i].posX + 30, enemyUnits[i].posY - 15, false);
				}
			}
			for(int i = 0; i < playerUnits.length; i++)
			{
				if(playerUnits[i].hp > 0)
				{
					drawTargetMarker(playerUnits[i].posX - 30, playerUnits[i].posY - 15, true);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds targetUnits from actionType and the picked indexes, taking sides from the actor. For
	 * a party actor, allies are playerUnits and opponents enemyUnits; for an enemy actor the two
	 * are swapped. Types 7 to 9 take as many extra targets as were found.
	 */
	void collectActingUnits(int actionType)
	{
		targetUnits = null;
		switch(actionType)
		{
			case 0:
			case 1:
			case 5:
				targetUnits = new Fighter[1];
				targetUnits[0] = currentUnitIndex < 10 ? playerUnits[pickedIndex] : enemyUnits[pickedIndex];
			break;

			case 2:
			{
				// Group types list the living units in order. invalidCount skips dead slots: with
				// party HP 0, 50, 30, i 0 skips index 0 and takes 1, then i 1 starts at 2 and
				// takes it.
				targetUnits = new Fighter[countLivingIn(currentUnitIndex < 10 ? playerUnits : enemyUnits)];
				byte invalidCount = 0;

				if(currentUnitIndex < 10)
				{
					for(int i = 0; i < targetUnits.length; i++)
					{
						for(int j = i + invalidCount; j < playerUnits.length; j++)
						{
							if(playerUnits[j].hp > 0)
							{
								targetUnits[i] = playerUnits[j];
								break;
							}
							invalidCount++;
						}
					}
				}
				else
				{
					for(int i = 0; i < targetUnits.length; i++)
					{
						for(int j = i + invalidCount; j < enemyUnits.length; j++)
						{
							if(enemyUnits[j].hp > 0)
							{
								targetUnits[i] = enemyUnits[j];
								break;
							}
							invalidCount++;
						}
					}
				}
			}
			break;

			case 3:
			targetUnits = new Fighter[1];
			targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
			break;

			case 4:
			{
				targetUnits = new Fighter[countLivingIn(currentUnitIndex < 10 ? enemyUnits : playerUnits)];
				byte invalidCount = 0;

				if(currentUnitIndex < 10)
				{
					for(int i = 0; i < targetUnits.length; i++)
					{
						for(int j = i + invalidCount; j < enemyUnits.length; j++)
						{
							if(enemyUnits[j].hp > 0)
							{
								targetUnits[i] = enemyUnits[j];
								break;
							}
							invalidCount++;
						}
					}
				}
				else
				{
					for(int i = 0; i < targetUnits.length; i++)
					{
						for(int j = i + invalidCount; j < playerUnits.length; j++)
						{
							if(playerUnits[j].hp > 0)
							{
								targetUnits[i] = playerUnits[j];
								break;
							}
							invalidCount++;
						}
					}
				}
			}
			break;

			case 6:
				// Type 6 lists every unit, party first, fallen ones included; prepareTargets then
				// decides which are hit.
				targetUnits = new Fighter[playerUnits.length + enemyUnits.length];
				for(int i = 0; i < playerUnits.length; i++)
				{
					targetUnits[i] = playerUnits[i];
				}
				for(int i = playerUnits.length; i < targetUnits.length; i++)
				{
					targetUnits[i] = enemyUnits[i - playerUnits.length];
				}
				break;

			case 7:
			{
				// The extra indexes are the -1 or index values snapshotted on confirm, so the list
				// is cut at the first missing one.
				if(secondIndex != -1)
				{
					targetUnits = new Fighter[2];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
					targetUnits[1] = currentUnitIndex < 10 ? enemyUnits[secondIndex] : playerUnits[secondIndex];
				}
				else
				{
					targetUnits = new Fighter[1];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
				}
			}
			break;

			case 8:
			{
				if(thirdIndex != -1)
				{
					targetUnits = new Fighter[3];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
					targetUnits[1] = currentUnitIndex < 10 ? enemyUnits[secondIndex] : playerUnits[secondIndex];
					targetUnits[2] = currentUnitIndex < 10 ? enemyUnits[thirdIndex] : playerUnits[thirdIndex];
				}
				else if(secondIndex != -1)
				{
					targetUnits = new Fighter[2];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
					targetUnits[1] = currentUnitIndex < 10 ? enemyUnits[secondIndex] : playerUnits[secondIndex];
				}
				else
				{
					targetUnits = new Fighter[1];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
				}
			}
			break;

			case 9:
			{
				if(fourthIndex != -1)
				{
					targetUnits = new Fighter[4];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
					targetUnits[1] = currentUnitIndex < 10 ? enemyUnits[secondIndex] : playerUnits[secondIndex];
					targetUnits[2] = currentUnitIndex < 5 ? enemyUnits[thirdIndex] : playerUnits[thirdIndex];
					targetUnits[3] = currentUnitIndex < 5 ? enemyUnits[fourthIndex] : playerUnits[fourthIndex];
				}
				else if(thirdIndex != -1)
				{
					targetUnits = new Fighter[3];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
					targetUnits[1] = currentUnitIndex < 10 ? enemyUnits[secondIndex] : playerUnits[secondIndex];
					targetUnits[2] = currentUnitIndex < 5 ? enemyUnits[thirdIndex] : playerUnits[thirdIndex];
				}
				else if(secondIndex != -1)
				{
					targetUnits = new Fighter[2];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
					targetUnits[1] = currentUnitIndex < 10 ? enemyUnits[secondIndex] : playerUnits[secondIndex];
				}
				else
				{
					targetUnits = new Fighter[1];
					targetUnits[0] = currentUnitIndex < 10 ? enemyUnits[pickedIndex] : playerUnits[pickedIndex];
				}
			}
			break;

			default:
			break;
		}
	}

	/**
	 * Counts units with HP above 0; group target arrays are sized by it.
	 */
	byte countLivingIn(Fighter units[])
	{
		byte counter = 0;

		for(int i = 0; i < units.length; i++)
		{
			if(units[i].hp > 0)
			{
				counter++;
			}
		}

		return counter;
	}

	private void drawStartMessage()
	{
		if (battleOver)
		{
			return;
		}
		player.showHint("战斗即将开始！");
	}

	/**
	 * While auto battle is on, this attack also fires from render, not only from updateBattle.
	 */
	private void drawActingUnit()
	{
		if (autoBattle)
		{
			autoAttack();
		}
		else
		{
			drawActorCursor(playerUnits[currentUnitIndex].posX,
					playerUnits[currentUnitIndex].posY);
			drawActionMenu(MapView.camX, MapView.camY);

			player.showHint(playerUnits[currentUnitIndex].name + "行动中");
		}
	}

	/**
	 * One info panel per party member, 86 pixels apart from x offset 38.
	 */
	private void drawUnitsRow(int offsetX, int offsetY) {
		for (int i = 0; i < playerUnits.length; i++) {
			player.drawUnitInfo(playerUnits[i],
					offsetX + 38 + i * 86,
					offsetY, i, 620);
		}
	}

	/**
	 * True outside STATE_START when index matches currentUnitIndex; actors at 11 and above return
	 * false.
	 */
	boolean isCurrentUnit(int index) {
		if (state != 0 && currentUnitIndex <= 10) {
			if (currentUnitIndex == index) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * The menu origin is fixed at 72, 18, from a 176 by 204 box on a 320 by 240 layout. The four
	 * labels are regions of image 12 in 30-pixel columns, and the selected one takes a different
	 * source row and height.
	 */
	private void drawActionMenu(int viewLeft, int viewTop) {
		int menuX = (320 - 176) / 2;
		int menuY = (240 - 204) / 2;

		ResourceGraphics.queueImage(6, viewLeft + menuX + 52, viewTop + menuY + 45, 20,
				(byte) 0, 620);

		// Slot 4, the centre of the cross, gets its own highlight image.
		if (selectedIndex == 4)
		{
			ResourceGraphics.queueImage(180, viewLeft + menuX + 65,
					viewTop + menuY + 113, 36, (byte) 0, 620);
		}

		player.drawIcon(viewLeft + menuX + 75 + (selectedIndex == 1 ? -43 : selectedIndex == 3 ? 46
						: selectedIndex == 4 ? 1 : 0), viewTop + menuY + 55 + (selectedIndex == 0 ? -41
						: selectedIndex == 2 ? 46 : selectedIndex == 4 ? -10 : 0),
				2, 620);

		ResourceGraphics.queueImage(179, viewLeft + menuX + 74, viewTop + menuY + 99,
				36, (byte) 0, 620);

		// Label positions follow the same cross as the key handler: 1 left, 3 right, 0 up and 2
		// down.
		for (int i = 0; i < 4; i++) {
			ResourceGraphics.queueImageRegion(12,
					viewLeft + menuX + 75 + (i == 1 ? -43 : i == 3 ? 46 : 0),
					viewTop + menuY + 95 + (i == 0 ? -41 : i == 2 ? 46 : 0),
					30 * i,
					i == selectedIndex ? 45 : 0, 30,
					i == selectedIndex ? 18 : 45, 36,
					(byte) 0, 620);
		}
	}

	/**
	 * Cycles frames 0, 1, 2, 1 on blinkTick so the cursor pulses.
	 */
	public void drawActorCursor(int screenX, int screenY) {
		byte spriteMap[] = { 0, 1, 2, 1 };
		ResourceGraphics.queueImageRegion(8, screenX - 19, screenY + 7, 0,
				spriteMap[Player2.blinkTick % spriteMap.length] * 14, 38,
				14, 36,
				(byte) 0, 31);
	}

	public void drawTargetMarker(int screenX, int screenY, boolean onLeft) {
		byte spriteMap[] = { 0, 1, 2, 1 };
		ResourceGraphics.queueImageRegion(7, screenX - 12, screenY + 6, 0,
				spriteMap[Player2.blinkTick % spriteMap.length] * 13, 23, 13, 36,
				onLeft ? (byte) 1 : (byte) 0, screenY + 30 + 16);
	}

	/**
	 * Sums over every enemy, fallen or not, in a short.
	 */
	private short totalExpGain() {
		short gained = 0;
		for (int i = 0; i < enemyUnits.length; i++) {
			gained += enemyUnits[i].experience;
		}
		return gained;
	}

	private short totalGoldGain() {
		short gained = 0;
		for (int i = 0; i < enemyUnits.length; i++) {
			gained += enemyUnits[i].goldDrop;
		}
		return gained;
	}

	/**
	 * True when no party member has HP above 0.
	 */
	private boolean playerTeamDown() {
		for (int i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i].hp > 0) {
				return false;
			}
		}
		return true;
	}

	private boolean enemyTeamDown() {
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].hp > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True once no living unit is left unacted, and turnCount rises as it returns true. Fallen
	 * units are ignored.
	 */
	private boolean endRoundIfDone() {
		for (int i = 0; i < playerUnits.length; i++) {
			if ((playerUnits[i].hasActed == false) && (playerUnits[i].hp > 0)) {
				return false;
			}
		}

		for (int i = 0; i < enemyUnits.length; i++) {
			if ((enemyUnits[i].hasActed == false) && (enemyUnits[i].hp > 0)) {
				return false;
			}
		}
		++turnCount;
		return true;
	}

	private void resetActedFlags() {
		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i].hasActed = false;
		}

		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].hasActed = false;
		}
	}

	/**
	 * Retries until a living enemy is drawn, so at least one must be alive.
	 */
	private byte randomLivingEnemy() {
		byte target = (byte) GameMain.randomUpTo(enemyUnits.length - 1);
		while (enemyUnits[target].hp <= 0) {
			target = (byte) GameMain.randomUpTo(enemyUnits.length - 1);
		}
		return target;
	}

	/**
	 * Targets from the enemy's side: type 0 is the acting enemy itself, type 1 a random living
	 * enemy, and type 3 a random living party member. The retry loops need a living candidate, and
	 * STATE_TURN_ORDER lets units act only while both sides have one.
	 */
	private byte pickActionTarget(byte actionType) {
		byte target = 0;
		switch (actionType) {
		case 0:
			target = (byte) (currentUnitIndex - 10);
			break;
		case 1:
			target = (byte) GameMain.randomUpTo(enemyUnits.length - 1);
			while (enemyUnits[target].hp <= 0) {
				target = (byte) GameMain.randomUpTo(enemyUnits.length - 1);
			}
			break;
		case 2:
		case 4:
		case 6:
			target = 0;
			break;
		case 3:
			target = (byte) GameMain.randomUpTo(playerUnits.length - 1);
			while (playerUnits[target].hp <= 0) {
				target = (byte) GameMain.randomUpTo(playerUnits.length - 1);
			}
			break;
		default:
			break;
		}
		return target;
	}

	/**
	 * Picks the highest initiative among living, unacted units. The strict comparison keeps the
	 * earlier unit on a tie, so the party beats enemies. Returns 0 if none qualify, and also
	 * resets the camera to 0, 0.
	 */
	public byte pickFastestUnit() {
		byte selectedUnitIndex = 0;
		int highestInit = -1;

		for (int i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i].hasActed == false && playerUnits[i].hp > 0) {
				// highestInit starts at -1, so an initiative of 0 still qualifies.
				if (getInitiative(playerUnits[i]) > highestInit) {
					highestInit = getInitiative(playerUnits[i]);
					selectedUnitIndex = (byte) i;
				}
			}
		}

		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].hasActed == false && enemyUnits[i].hp > 0) {
				if ((getInitiative(enemyUnits[i])) > highestInit) {
					highestInit = getInitiative(enemyUnits[i]);
					selectedUnitIndex = (byte) (i + 10);
				}
			}
		}

		MapView.setCamera(0, 0);

		return selectedUnitIndex;
	}

	/**
	 * Turn order uses initiative as stored, with no random part.
	 */
	private int getInitiative(Fighter unit) {
		return unit.initiative;
	}

	/**
	 * Loads the sprite, frame and adjust data for the given type. Type 0 is the normal form; any
	 * other type sets kind 3 and the fixed skill list. The party's own skill list is saved only
	 * while not yet transformed, so transforming twice keeps the original and reverting restores
	 * it. isTransformed marks the transformed state.
	 */
	void changeForm(int playerIndex, int formType) {

		Fighter unit = playerUnits[playerIndex];

		unit.spriteId = GameMain.findSpriteIndex("r" + formType);

		playerUnits[playerIndex].clipData = game.readClipData("/data/r" + formType + "_c.bin");

		playerUnits[playerIndex].frameData = game.readFrameData("/data/r" + formType + "_f.bin");

		// The adjustData row is chosen by playerIndex, so only that member's adjust data changes.
		FighterData.adjustData[playerIndex] = game.readClipData("/data/adjust"
				+ formType + ".bin");

		// The party's skill list is saved only before the first transformation.
		if (!isTransformed) {
			savedSkillIds = playerUnits[playerIndex].skillIds;
		}

		if (formType == 0) {
			playerUnits[playerIndex].skillIds = savedSkillIds;

			playerUnits[playerIndex].kind = 0;
			playerUnits[playerIndex].frameIndex = 0;

			playerUnits[playerIndex].setState((byte) 0);
			isTransformed = false;
		} else {
			playerUnits[playerIndex].kind = 3;

			playerUnits[playerIndex].skillIds = new byte[] { 13, 14, 82 };
			isTransformed = true;
		}
	}

	/**
	 * True when no enemy has status row 8 active; the skill 48 check in target selection needs it.
	 */
	boolean noEnemyTransformed() {
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i].status[8][0] != 0) {
				return false;
			}
		}

		return true;
	}

}
