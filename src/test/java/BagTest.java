import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The bag on the map (menu entry 2: tabs equipment, items, materials), equipping from the status
 * screen (entry 1), and the bag and equipment rules under them. Goods come from the first map's
 * people: 村民 (column 6, gold), 店主 (10, items), 铁匠 (18, a 铁剑 with one socket).
 */
@RunWith(OnPhone.class)
public class BagTest {
	/** Items tab, option 使用 on a hurt hero: 药草 heals 50; on a full hero it is refused and kept. */
	@Test
	public void healsAHurtHeroWithAHerb() {
		Phone.villagersGold();
		Phone.walkTo(10);
		Phone.talkUp();
		Phone.waitForState(37);
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(37);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
		Fighter hero = GameMain.fighters[GameMain.party[0]];
		hero.hp = hero.maxHp - 50;
		Phone.openBag(1);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(26);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(28);
		Phone.press(Phone.CENTRE);
		assertEquals(hero.maxHp, hero.hp);
		assertArrayEquals(new byte[] {1, 1, 0}, GameMain.itemBag[0]);
		Phone.press(Phone.CENTRE);
		assertEquals("\u8be5\u4eba\u7269\u72b6\u6001\u5df2\u6ee1", Player2.messages[0]);
		assertEquals(1, GameMain.itemBag[0][0]);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/**
	 * Status screen, weapon slot: equipping the smith's 铁剑 moves its row out of the bag and adds
	 * its attack (10 plus the row's roll); taking it off puts the row back and the attack with it.
	 */
	@Test
	public void equipsAndUnequipsTheSmithsSword() {
		Phone.smithsGift();
		Fighter hero = GameMain.fighters[GameMain.party[0]];
		GameMain.equipBag[0][6] = 0; // no gem in the socket: the attack then comes from the sword alone
		byte[] sword = (byte[]) GameMain.equipBag[0].clone();
		int attack = hero.attack;
		Phone.mapMenu(1);
		Phone.waitForState(30);
		assertEquals(0, GameMain.player.equipSlot);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(52);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(53);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(30);
		assertArrayEquals(sword, hero.equipRows[0]);
		assertEquals(0, GameMain.equipBag[0][0]);
		assertEquals(attack + GameMain.equipments[0].atkBonus + sword[3], hero.attack);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(52);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(30);
		assertArrayEquals(sword, GameMain.equipBag[0]);
		assertEquals(0, hero.equipRows[0][0]);
		assertEquals(attack, hero.attack);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/** Items tab, options 查看 and 使用 on the shop's 重击秘籍 (item 45, hero 0): the hero learns skill 1, the book is used up. */
	@Test
	public void learnsASkillFromABook() {
		Phone.villagersGold();
		Phone.walkTo(10);
		Phone.talkUp();
		Phone.waitForState(37);
		Phone.press(Phone.RIGHT, 7);
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(37);
		assertEquals(50, GameMain.gold);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
		assertArrayEquals(new byte[] {1, 1, 45}, GameMain.itemBag[0]);
		Phone.openBag(1);
		// option 查看 lists the book's skill group, skills 1..4, each description below all lines above it:
		// with three lines for skill 1 and one for each other, the last line is the sixth
		GameMain.skills[1].description = "aaaaaaaaaaaaaaabbbbbbbbbbbbbbbccc";
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(62);
		Phone.frames(2);
		int top = Short.MAX_VALUE, bottom = Short.MIN_VALUE;
		for (int i = 0; i < ResourceGraphics.posY.length; i++)
			if (ResourceGraphics.itemType[i] == 4 && ResourceGraphics.posX[i] == MapView.camX + 23 && ResourceGraphics.drawColor[i] == 0xFFFFC5) {
				top = Math.min(top, ResourceGraphics.posY[i]);
				bottom = Math.max(bottom, ResourceGraphics.posY[i]);
			}
		assertEquals(5 * 20, bottom - top);
		Phone.press(Phone.F2);
		Phone.waitForState(25);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(26);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(25);
		byte[] skills = GameMain.fighters[0].skillIds;
		assertEquals(1, skills[skills.length - 1]);
		assertEquals(0, GameMain.itemBag[0][0]);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/**
	 * addToBag stacks items up to 99 and spills the rest into the next row, copies equipment
	 * rows whole, and ignores everything once no row is free (hasBagSpace false).
	 * consumeFromBag lowers a row, and removes it once it reaches 0, moving the rows below up.
	 * removeFromBag does the same to the first row of a kind that holds the count, and only to it.
	 */
	@Test
	public void bagRowsStackSpillAndStayPacked() {
		if (Player2.screenState != 7)
			Phone.mainMenu();
		byte[][] bag = new byte[GameMain.bagSize][3];
		GameMain.addToBag(new byte[] {95, 1, 0}, bag);
		GameMain.addToBag(new byte[] {9, 1, 0}, bag);
		GameMain.addToBag(new byte[] {2, 1, 5}, bag);
		assertArrayEquals(new byte[] {99, 1, 0}, bag[0]);
		assertArrayEquals(new byte[] {5, 1, 0}, bag[1]);
		assertArrayEquals(new byte[] {2, 1, 5}, bag[2]);
		GameMain.removeFromBag(0, 4, bag);
		assertArrayEquals(new byte[] {95, 5}, new byte[] {bag[0][0], bag[1][0]});

		GameMain.instance.consumeFromBag(bag, 1, 2, (byte) 0, false);
		assertArrayEquals(new byte[] {3, 1, 0}, bag[1]);
		GameMain.instance.consumeFromBag(bag, 1, 3, (byte) 0, false);
		assertArrayEquals(new byte[] {2, 1, 5}, bag[1]);
		assertEquals(0, bag[2][0]);
		GameMain.removeFromBag(5, 1, bag);
		assertArrayEquals(new byte[] {1, 1, 5}, bag[1]);

		byte[][] equipment = new byte[GameMain.bagSize][12];
		byte[] sword = {1, 0, 0, 2, -1, 0, 0, 0, -1, 0, -1, 0};
		GameMain.addToBag(sword, equipment);
		GameMain.addToBag(sword, equipment);
		assertArrayEquals(sword, equipment[1]);

		for (int i = 0; i < bag.length; i++)
			bag[i] = new byte[] {1, 2, 3};
		assertFalse(GameMain.instance.hasBagSpace(bag));
		GameMain.addToBag(new byte[] {1, 2, 3}, bag);
		assertEquals(1, bag[0][0]);
		bag[bag.length - 1][0] = 0;
		assertTrue(GameMain.instance.hasBagSpace(bag));
		bag[bag.length - 1] = new byte[] {1, 2, 4};
		GameMain.removeFromBag(3, 1, bag);
		assertArrayEquals(new byte[] {1, 2, 4}, bag[bag.length - 2]);
		assertEquals(0, bag[bag.length - 1][0]);
	}

	/**
	 * recalculateStats adds an equipped row by its kind: 布衣 (kind 4) gives defence atkBonus + roll
	 * and max hp critBonus + roll, and a 生命石 of level 2 in its socket 2 * 20 more max hp.
	 */
	@Test
	public void equipmentAndGemsRaiseTheStatsTheirKindNames() {
		if (Player2.screenState != 7)
			Phone.mainMenu();
		Fighter hero = GameMain.fighters[0];
		byte[] saved = hero.equipRows[2];
		hero.equipRows[2] = new byte[12];
		hero.recalculateStats();
		int defense = hero.defense, maxHp = hero.maxHp, attack = hero.attack;
		hero.equipRows[2] = new byte[] {1, 0, 1, 2, -3, 0, 32, 2, -1, 0, -1, 0};
		hero.recalculateStats();
		assertEquals(defense + 5 + 2, hero.defense);
		assertEquals(maxHp + 20 - 3 + 2 * 20, hero.maxHp);
		assertEquals(attack, hero.attack);
		hero.equipRows[2] = saved;
		hero.recalculateStats();
	}
}
