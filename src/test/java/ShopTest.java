import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Buying from the first map's shops and selling through the bag. The people on the road: 村民
 * (tile column 6, 100 gold once), 店主 (10, items), 铁匠 (18, equipment). Shops charge
 * price * 10 / 100; selling pays the same for items and a tenth of that for equipment.
 */
@RunWith(OnPhone.class)
public class ShopTest {
	/** Three 药草 (price 20) from the shopkeeper's quantity dialog: 2 gold each, one stack of 3. */
	@Test
	public void buysInBulkFromTheShopkeeper() {
		Phone.villagersGold();
		assertEquals(100, GameMain.gold);
		Phone.walkTo(10);
		Phone.talkUp();
		Phone.waitForState(37);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(38);
		Phone.press(Phone.UP, 2);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(37);
		assertEquals(94, GameMain.gold);
		assertArrayEquals(new byte[] {3, 1, 0}, GameMain.itemBag[0]);
		assertEquals(0, GameMain.itemBag[1][0]);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/** One 布衣 (price 150) from the smith: 15 gold, one 12-byte row with rolled bonuses and sockets. */
	@Test
	public void buysOnePieceOfEquipmentFromTheSmith() {
		Phone.villagersGold();
		Phone.walkTo(18);
		Phone.talkUp();
		Phone.waitForState(35);
		// row 0 is the smith's gift (a 铁剑)
		assertEquals(0, GameMain.equipBag[0][2]);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(36);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(35);
		assertEquals(85, GameMain.gold);
		byte[] row = GameMain.equipBag[1];
		assertEquals(1, row[0]);
		assertEquals(1, row[2]);
		assertTrue(Math.abs(row[3]) <= GameMain.equipments[1].atkRange && Math.abs(row[4]) <= GameMain.equipments[1].critRange);
		assertEquals(0, GameMain.equipBag[2][0]);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/**
	 * Bag, option 出售 (26 -> confirm 33): the smith's 铁剑 (price 200) pays 200 / 10 * 10 / 100 = 2,
	 * the stack of two 生命石 (price 100) pays 2 * 10; each sold row leaves the bag.
	 */
	@Test
	public void sellsEquipmentAndAStackThroughTheBag() {
		Phone.smithsGift();
		assertEquals(0, GameMain.gold);
		// equipment tab, row 0: options back / sell
		Phone.openBag(0);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(26);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(33);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(25);
		assertEquals(2, GameMain.gold);
		assertEquals(0, GameMain.equipBag[0][0]);
		// items tab, row 0
		Phone.press(Phone.UP);
		Phone.waitForState(24);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameMain.player.bagTab);
		assertArrayEquals(new byte[] {2, 1, 32}, GameMain.itemBag[0]);
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(33);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(25);
		assertEquals(22, GameMain.gold);
		assertEquals(0, GameMain.itemBag[0][0]);
		Phone.press(Phone.F2);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/**
	 * A purchase beyond the gold opens SMS point 8; backing out of it returns to the shop list
	 * with nothing charged. A full item bag refuses the purchase before any gold is taken.
	 */
	@Test
	public void refusedPurchasesChargeNothing() {
		Phone.newGame();
		Phone.walkTo(10);
		Phone.talkUp();
		Phone.waitForState(37);
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(100);
		Phone.press(Phone.F2);
		Phone.waitForState(37);
		assertEquals(0, GameMain.itemBag[0][0]);

		for (int i = 0; i < GameMain.bagSize; i++)
			GameMain.itemBag[i] = new byte[] {99, 1, 10};
		GameMain.gold = 1000;
		Phone.press(Phone.CENTRE);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(37);
		assertEquals("\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86", Player2.messages[0]);
		assertEquals(1000, GameMain.gold);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}
}
