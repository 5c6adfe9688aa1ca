import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class BattleTest {
	/** BattleScreen states: the command menu and the result screen. */
	static final int MENU = 2, RESULT = 11;

	/**
	 * Job: from a New Game the hero walks up to the waiting walker, fights with the first skill
	 * (普通攻击) until the enemy falls, takes the result screen (exp, gold, a level up) and is back
	 * on the map where he stood, the walker gone.
	 */
	@Test
	public void walkerBattleIsWonWithAttacks() {
		onMap();
		MovingSprite hero = GameMain.npcs[GameMain.activeNpc];
		Fighter fighter = GameMain.fighters[GameMain.party[0]];
		int gold = GameMain.gold, level = fighter.level, reward = fighter.expToNext;
		fighter.experience = reward - 1; // one short of the next level
		// the walker waits at (200,120): go right below it, then up until it comes
		for (int i = 0; i < 60 && hero.posX < 184; i++)
			Phone.hold(Phone.RIGHT, 4);
		for (int i = 0; i < 40 && Player2.screenState == 7; i++)
			Phone.hold(Phone.UP, 3);
		int x = hero.posX, y = hero.posY;
		settle();
		assertTrue(GameMain.inBattle);
		for (int round = 0; round < 20 && battle().state == MENU; round++)
			attack();
		assertEquals(RESULT, battle().state);
		Phone.frames(3);
		int exp = 0, coins = 0;
		for (int i = 0; i < battle().enemyUnits.length; i++) {
			exp += battle().enemyUnits[i].experience;
			coins += battle().enemyUnits[i].goldDrop;
		}
		assertTrue(exp > 0 && coins > 0);
		assertEquals(gold + coins, GameMain.gold);
		takeRewards();
		backOnMap();
		assertFalse(GameMain.inBattle);
		assertEquals(level + 1, fighter.level);
		assertEquals(exp - 1, fighter.experience); // reward - 1 + exp, less the reward the level took
		assertEquals(fighter.maxHp, fighter.hp);
		assertEquals(x, GameMain.npcs[GameMain.activeNpc].posX);
		assertEquals(y, GameMain.npcs[GameMain.activeNpc].posY);
		assertEquals(4, GameMain.instance.mapWalkers[0][3]);
	}

	/**
	 * prepareTargets: a physical hit is (attack - defence/4) * power% plus the attack bonus% and
	 * 0..3; a dodge tier (dodge/80) over 100 always dodges, but not a stunned target; the dead are
	 * never hit; a critical tier over 100 always crits for 140..160%; a non-physical skill is never
	 * dodged nor critical; a heal is power% of the target's max hp.
	 */
	@Test
	public void damageCriticalAndDodgeRules() {
		onMap();
		BattleScreen b = battle();
		Fighter a = unit(100, 0), t = unit(0, 40);
		b.targetUnits = new Fighter[] {t};
		b.loadSkill(0); // 普通攻击: physical, power 100
		b.prepareTargets(a);
		assertTrue(t.hit);
		assertFalse(a.critical);
		between(90, 93, t.damages[0]);
		a.status[5][1] = 50;
		b.prepareTargets(a);
		between(135, 138, t.damages[0]);
		a.status[5][1] = 0;
		t.dodgeRate = 8080;
		b.prepareTargets(a);
		assertFalse(t.hit);
		t.status[4][0] = 1;
		b.prepareTargets(a);
		assertTrue(t.hit);
		t.status[4][0] = 0;
		t.dodgeRate = 0;
		t.hp = 0;
		b.prepareTargets(a);
		assertFalse(t.hit);
		t.hp = t.maxHp;
		a.critRate = 8080;
		b.prepareTargets(a);
		assertTrue(a.critical);
		between(126, 147, t.damages[0]);
		t.dodgeRate = 8080;
		b.loadSkill(1); // 重击: attack formula, power 150
		b.prepareTargets(a);
		assertTrue(t.hit);
		assertFalse(a.critical);
		between(135, 138, t.damages[0]);
		b.loadSkill(8); // 疗伤: 30% of max hp
		b.prepareTargets(a);
		assertEquals(60, t.damages[0]);
	}

	/**
	 * Escape (right entry): refused in an unescapable battle; else it rolls 30%, a failure says so
	 * and passes the turn, a success leaves for the map with no exp or gold. The paid entry
	 * (centre, SMS point 4) opens the payment screen, and its refusal returns to the menu.
	 */
	@Test
	public void escapeAndThePaidEntryLeaveOrReturnToTheMenu() {
		fight(true, 0);
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.CENTRE);
		assertEquals("不能逃跑！", Player2.messages[0]);
		assertEquals(MENU, battle().state);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.CENTRE);
		assertEquals(100, Player2.screenState);
		Phone.press(Phone.F1);
		Phone.waitForState(19);
		assertFalse(SmsPaymentScreen.success);
		assertEquals(MENU, battle().state);
		win();

		fight(false, 0);
		Fighter fighter = battle().playerUnits[0];
		battle().enemyUnits[0].attack = 0;
		MovingSprite hero = GameMain.npcs[GameMain.activeNpc];
		int gold = GameMain.gold, exp = fighter.experience, x = hero.posX, y = hero.posY;
		for (int i = 0; i < 20 && Player2.screenState == 19; i++) {
			Phone.press(Phone.RIGHT, 2);
			Phone.press(Phone.CENTRE);
			settle();
			if (Player2.screenState == 19) {
				assertEquals("逃跑失败！", Player2.messages[0]);
				assertEquals(fighter.homeX, fighter.posX);
			}
		}
		assertEquals(gold, GameMain.gold);
		assertEquals(exp, fighter.experience);
		backOnMap();
		assertFalse(GameMain.inBattle);
		assertEquals(x, GameMain.npcs[GameMain.activeNpc].posX);
		assertEquals(y, GameMain.npcs[GameMain.activeNpc].posY);
	}

	/**
	 * Item entry (left): 药草 from the bag heals 50 capped at max hp and uses one up, and is
	 * refused (状态已满) at full hp without being used. A skill costing MP (重击, learnt as the
	 * script's changeSkill does) takes its cost when the target is confirmed.
	 */
	@Test
	public void itemsAndSkillsSpendTheirCost() {
		fight(false, 1);
		Fighter fighter = battle().playerUnits[0];
		GameMain.addToBag(new byte[] {2, 1, 0}, GameMain.itemBag); // two 药草, as the shop adds them
		int row = 0;
		while (GameMain.itemBag[row][1] != 1 || GameMain.itemBag[row][2] != 0)
			row++;
		int count = GameMain.itemBag[row][0];
		openHerb(row);
		Phone.press(Phone.CENTRE);
		assertEquals("状态已满", Player2.messages[0]);
		assertEquals(count, GameMain.itemBag[row][0]);
		Phone.press(Phone.F2, 2);
		assertEquals(MENU, battle().state);
		fighter.hp = fighter.maxHp - 30;
		openHerb(row);
		Phone.press(Phone.CENTRE);
		while (battle().state == 9)
			Phone.frames(1);
		assertEquals(fighter.maxHp, fighter.hp);
		assertEquals(count - 1, GameMain.itemBag[row][0]);
		settle();
		// aimed at an enemy, the item is checked against that enemy, not the member in its slot
		GameMain.addToBag(new byte[] {1, 1, 0}, GameMain.itemBag);
		GameMain.items[0].targetType = 3;
		battle().enemyUnits[0].hp = battle().enemyUnits[0].maxHp - 1;
		fighter.hp = fighter.maxHp;
		openHerb(row);
		Phone.press(Phone.CENTRE);
		GameMain.items[0].targetType = 1;
		assertEquals(count - 1, GameMain.itemBag[row][0]);
		settle();

		GameMain.learnSkill(GameMain.fighters[GameMain.party[0]], 1);
		Fighter foe = battle().enemyUnits[0];
		int mp = fighter.mp, hp = foe.hp;
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.CENTRE);
		assertEquals(mp - GameMain.skills[1].cost, fighter.mp);
		settle();
		assertTrue(foe.hp < hp);
		win();
	}

	/**
	 * Two living enemies: a three-target skill marks no third one (not the first again), and a
	 * status skill on all enemies (横扫, given poison) still reaches the second when the first resists.
	 */
	@Test
	public void multiTargetSkillsTakeEachLivingEnemyOnce() {
		onMap();
		GameMain.queueEnemy(0);
		fight(false, 0);
		Fighter first = battle().enemyUnits[0], second = battle().enemyUnits[1], hero = GameMain.fighters[GameMain.party[0]];
		first.hp = first.maxHp = second.hp = second.maxHp = 30000;
		first.attack = second.attack = 0;
		Phone.press(Phone.CENTRE, 2);
		battle().actionType = 8; // as a three-target skill
		Phone.frames(1);
		assertEquals(-1, BattleScreen.thirdTarget);
		battle().actionType = 3;
		Phone.press(Phone.CENTRE);
		settle();

		byte[] learnt = hero.skillIds;
		GameMain.learnSkill(hero, 5);
		Skill sweep = GameMain.skills[5];
		sweep.statusType = 2;
		sweep.power = 3;
		sweep.statusChance = 101;
		first.poisonResist = 8080;
		second.poisonResist = 0;
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.DOWN, 2); // the last skill: 横扫
		Phone.press(Phone.CENTRE, 2);
		settle();
		sweep.statusType = 0;
		sweep.power = 0;
		sweep.statusChance = 100;
		hero.skillIds = learnt;
		assertEquals(0, first.status[2][0]);
		assertTrue(second.status[2][0] > 0);
		win();
	}

	/** The transformed form (kind 3) steps one frame a tick: a hit (state 3) loops its six frames, the lunge (8) starts. */
	@Test
	public void transformedFormStepsOneFrameATick() {
		onMap();
		Fighter f = unit(0, 0);
		f.kind = 3;
		f.setState((byte) 3);
		for (int i = 0; i < 6; i++)
			f.updateHero();
		assertEquals(0, f.frameIndex);
		f.setState((byte) 8);
		f.updateHero();
		assertEquals(1, f.frameIndex);
	}

	/** A hit queues its effect (EffectManager.addEffect), and Player2's paint plays it out through drawEffects. */
	@Test
	public void aHitsEffectIsDrawnUntilItEnds() {
		fight(false, 0);
		battle().enemyUnits[0].hp = battle().enemyUnits[0].maxHp = 30000;
		Phone.press(Phone.CENTRE, 3);
		boolean queued = false;
		for (int i = 0; i < 300 && !queued; i++) {
			queued = !EffectManager.effects.isEmpty();
			Phone.frames(1);
		}
		assertTrue(queued);
		settle();
		for (int i = 0; i < 300 && !EffectManager.effects.isEmpty(); i++)
			Phone.frames(1);
		assertTrue(EffectManager.effects.isEmpty());
		win();
	}

	/** Every skill an enemy of fighter.dat lists ends its turn, so the menu comes back (fighter.md slip 9). */
	@Test
	public void everyEnemySkillEndsItsTurn() {
		fight(false, 0);
		Fighter foe = battle().enemyUnits[0];
		foe.hp = foe.maxHp = 30000;
		foe.aiType = 99; // always the first skill of its list
		Vector played = new Vector();
		for (int i = 0; i < FighterData.enemySkillLists.length; i++) {
			for (int j = 0; FighterData.enemySkillLists[i] != null && j < FighterData.enemySkillLists[i].length; j++) {
				Byte skill = Byte.valueOf(FighterData.enemySkillLists[i][j]);
				if (played.contains(skill))
					continue;
				played.addElement(skill);
				foe.skillIds = new byte[] {skill.byteValue()};
				GameMain.healAll();
				attack();
				assertEquals("after enemy skill " + skill, MENU, battle().state);
			}
		}
		win();
	}

	/**
	 * Defeat: a wiped party gets the revive screen (Player2 state 48); 12000 gold revives it full
	 * and halves the enemies; without the gold the payment screen opens, its refusal ends in the
	 * game-over screen, and a key returns to the main menu.
	 */
	@Test
	public void defeatRevivesForGoldOrEndsTheGame() {
		fight(false, 3);
		Fighter fighter = battle().playerUnits[0], foe = battle().enemyUnits[0];
		foe.hp = foe.maxHp = 30000;
		loseTheParty();
		int hp = foe.hp;
		GameMain.gold = 12007;
		Phone.press(Phone.F1);
		Phone.waitForState(19);
		assertEquals(7, GameMain.gold);
		assertEquals(fighter.maxHp, fighter.hp);
		assertEquals(hp - foe.maxHp / 2, foe.hp);
		settle();
		loseTheParty();
		Phone.press(Phone.F1);
		assertEquals(100, Player2.screenState);
		Phone.press(Phone.F1);
		Phone.waitForState(8);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(2);
	}

	static BattleScreen battle() {
		return GameMain.battle;
	}

	/** On the map: a New Game unless the map is up already (then the party is healed). */
	static void onMap() {
		if (Player2.screenState != 7) {
			Phone.menuEntry(1);
			Phone.waitForState(0);
			Phone.press(Phone.F2);
		}
		Phone.waitForState(7);
		GameMain.healAll();
	}

	/** A battle as a script's setBattle starts it (GameMain.startQueuedBattle), up to its menu. */
	static void fight(boolean noEscape, int enemy) {
		onMap();
		GameMain.queueEnemy(enemy);
		GameMain.startQueuedBattle(noEscape, false);
		settle();
		assertEquals(MENU, battle().state);
	}

	/** Menu entry 0 (skills), its first skill, the first living enemy. */
	static void attack() {
		Phone.press(Phone.CENTRE, 3);
		settle();
	}

	/** Attacks the enemies, left at 1 hp, until they fall; then the result screen and the map. */
	static void win() {
		for (int round = 0; round < 10 && battle().state == MENU; round++) {
			for (int i = 0; i < battle().enemyUnits.length; i++)
				battle().enemyUnits[i].hp = Math.min(1, battle().enemyUnits[i].hp);
			attack();
		}
		takeRewards();
		backOnMap();
	}

	/** Item entry (left of the centre), the cursor on the given bag row, then its target. */
	static void openHerb(int row) {
		Phone.press(Phone.LEFT, 2);
		Phone.press(Phone.CENTRE);
		for (int i = 0; GameMain.player.slotIndex[i] != row; i++)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.CENTRE);
	}

	/** Waits until the battle asks for a command, shows its result, or is left. */
	static void settle() {
		long deadline = System.currentTimeMillis() + 30000;
		while (Player2.screenState != 19 || battle().state != MENU && battle().state != RESULT) {
			if (Player2.screenState != 19 && Player2.screenState != 20 && Player2.screenState != 40)
				return;
			if (System.currentTimeMillis() > deadline)
				fail("battle stuck: Player2 " + Player2.screenState + ", battle " + battle().state + ", step " + BattleScreen.stepCounter);
			Phone.frames(1);
		}
	}

	/** Keys through the result screen until the battle is left. */
	static void takeRewards() {
		for (int i = 0; i < 40 && Player2.screenState == 19; i++) {
			Phone.frames(4);
			Phone.press(Phone.CENTRE);
		}
	}

	/** Waits for the map, stopping the 财神 board (state 60) when it comes after a battle. */
	static void backOnMap() {
		long deadline = System.currentTimeMillis() + 60000;
		while (Player2.screenState != 7) {
			if (System.currentTimeMillis() > deadline)
				fail("no map: Player2 " + Player2.screenState);
			if (Player2.screenState == 60)
				Phone.press(Phone.CENTRE);
			Phone.frames(5);
		}
	}

	/** The hero at 1 hp attacks until the enemy's reply fells him: the revive screen. */
	static void loseTheParty() {
		for (int i = 0; i < 10 && Player2.screenState == 19; i++) {
			battle().playerUnits[0].hp = 1;
			attack();
		}
		Phone.waitForState(48);
	}

	static Fighter unit(int attack, int defense) {
		Fighter f = new Fighter(GameMain.instance);
		f.attack = (short) attack;
		f.defense = (short) defense;
		f.hp = f.maxHp = 200;
		battle().clearStatus(f);
		return f;
	}

	static void between(int low, int high, int value) {
		assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
	}
}
