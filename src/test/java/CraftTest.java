import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Crafting (menu entry 3, needs flag 205) and sealing gems into sockets (entry 4, flag 206). On
 * the first map 药师 (tile column 14) teaches crafting, gives the 金疮药 recipe (item 63) and sells
 * materials; 铁匠 (18) teaches sealing and gives two 生命石 (item 32) and a 铁剑 with one socket.
 */
@RunWith(OnPhone.class)
public class CraftTest {
	/** Recipe learned from the bag, three 草根 bought, then 金疮药 = 草根 x3 crafted once. */
	@Test
	public void craftsFromALearnedRecipe() {
		Phone.villagersGold();
		Phone.walkTo(14);
		Phone.talkUp();
		Phone.waitForState(37);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.UP, 2);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(37);
		assertArrayEquals(new byte[] {3, 2, 1}, GameMain.materialBag[0]);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
		// items tab, row 0: the recipe, option 使用
		Phone.openBag(1);
		assertArrayEquals(new byte[] {1, 1, 63}, GameMain.itemBag[0]);
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(25);
		assertArrayEquals(new byte[] {0}, GameMain.learnedRecipesB);
		assertEquals(0, GameMain.itemBag[0][0]);
		Phone.press(Phone.F2);
		Phone.waitForState(32);
		while (GameMain.player.systemMenuCursor != 3)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(49);
		while (GameMain.player.recipeType != 1)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(54);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(55);
		assertEquals(1, GameMain.player.quantity);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(54);
		assertArrayEquals(new byte[] {1, 1, 1}, GameMain.itemBag[0]);
		assertEquals(0, GameMain.materialBag[0][0]);
		// nothing left to craft with
		Phone.press(Phone.CENTRE);
		assertEquals("\u6750\u6599\u4e0d\u8db3", Player2.messages[0]);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/**
	 * Seal screen: the sword's socket takes a 生命石 at level 1, a second 生命石 raises it to 2,
	 * and with no gem left the screen says so.
	 */
	@Test
	public void sealsGemsIntoTheSwordsSocket() {
		Phone.smithsGift();
		// the gift's socket may come with a gem; start it empty
		GameMain.equipBag[0][6] = 0;
		GameMain.equipBag[0][7] = 0;
		Phone.mapMenu(4);
		Phone.waitForState(50);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(56);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(57);
		for (int level = 1; level <= 2; level++) {
			Phone.press(Phone.CENTRE);
			Phone.waitForState(58);
			Phone.press(Phone.CENTRE);
			Phone.waitForState(59);
			Phone.press(Phone.CENTRE);
			Phone.waitForState(57);
			assertEquals(32, GameMain.equipBag[0][6]);
			assertEquals(level, GameMain.equipBag[0][7]);
			assertEquals(2 - level, GameMain.itemBag[0][0]);
		}
		Phone.press(Phone.CENTRE);
		assertEquals(57, Player2.screenState);
		assertEquals("\u6ca1\u6709\u9644\u5370\u9053\u5177\uff01", Player2.messages[0]);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/**
	 * maxCraftCount: whole crafts the first matching material row covers (金疮药 needs 草根 x3,
	 * 清心散 木材 x2), 0 with too few or none; a gold line after them (300 each) lowers it at most.
	 */
	@Test
	public void craftCountNeedsWholeSetsOfMaterials() {
		if (Player2.screenState != 7)
			Phone.mainMenu();
		byte[][] saved = GameMain.materialBag;
		GameMain.materialBag = new byte[GameMain.bagSize][3];
		GameMain.addToBag(new byte[] {7, 2, 1}, GameMain.materialBag);
		assertEquals(2, GameMain.maxCraftCount(0));
		byte[] needs = GameMain.formulas[0].ingredients;
		GameMain.formulas[0].ingredients = new byte[] {needs[0], needs[1], 99, 1};
		int gold = GameMain.gold;
		GameMain.gold = 3000;
		assertEquals(2, GameMain.maxCraftCount(0));
		GameMain.formulas[0].ingredients = needs;
		GameMain.gold = gold;
		assertEquals(0, GameMain.maxCraftCount(1));
		GameMain.instance.consumeFromBag(GameMain.materialBag, 0, 5, (byte) 0, false);
		assertEquals(0, GameMain.maxCraftCount(0));
		GameMain.materialBag = saved;
	}

	/**
	 * The seal screen lists only bag equipment with a socket (byte 6 not -1) and only gems
	 * (item effectType 8) as seals, each with its bag row.
	 */
	@Test
	public void sealListsHoldSocketedEquipmentAndGemsOnly() {
		if (Player2.screenState != 7)
			Phone.mainMenu();
		byte[][] equipment = GameMain.equipBag, items = GameMain.itemBag;
		GameMain.equipBag = new byte[GameMain.bagSize][12];
		GameMain.itemBag = new byte[GameMain.bagSize][3];
		GameMain.equipBag[0] = new byte[] {1, 0, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0};
		GameMain.equipBag[1] = new byte[] {1, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0};
		GameMain.itemBag[0] = new byte[] {3, 1, 0};
		GameMain.itemBag[1] = new byte[] {2, 1, 34};
		Player2 player = GameMain.player;
		player.rebuildCardIndex();
		assertArrayEquals(new byte[] {1}, player.candidateIds);
		player.rebuildStoneIndex();
		assertArrayEquals(new byte[] {1}, player.candidateIds);
		GameMain.itemBag[1] = new byte[] {2, 1, 45};
		player.rebuildStoneIndex();
		assertNull(player.candidates);
		GameMain.equipBag = equipment;
		GameMain.itemBag = items;
	}
}
