import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The 商城 shop (state 99) and the SMS payment screen (state 100) with the billing stand-in,
 * which answers unpaid unless a test sets SmsService.paid. The tests share one phone: the first
 * one starts a New Game, each ends on the map.
 */
@RunWith(OnPhone.class)
public class SmsShopTest {
	private static void onMap() {
		if (!GameMain.gameStarted)
			Phone.newGame();
		Phone.waitForState(7);
		Phone.frames(2);
	}

	/** True once the screen draws the text (within 5 s). */
	private static boolean shows(String text) {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			for (int i = 0; i < ResourceGraphics.textItems.length; i++)
				if (text.equals(ResourceGraphics.textItems[i]))
					return true;
			Thread.yield();
		}
		return false;
	}

	/** Map F2 -> shop; 等级提高5级 (point 6) shows its price text in two pages; F1 sends, 发送失败, back in the shop with nothing granted; F2 leaves the screen, then the shop. */
	@Test
	public void failedPaymentGrantsNothingAndReturnsToTheShop() {
		onMap();
		Fighter lead = GameMain.fighters[GameMain.party[0]];
		int level = lead.level;
		Phone.press(Phone.F2);
		Phone.waitForState(99);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.F1);
		Phone.waitForState(100);
		Phone.frames(2);
		assertTrue(shows("\u70b9\u51fb\u201c\u786e\u5b9a\u201d,\u5168\u961f\u7b49\u7ea7")); // 点击“确定”,全队等级
		assertEquals(2, SmsPaymentScreen.m);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(1, SmsPaymentScreen.n);
		Phone.press(Phone.LEFT);
		assertEquals(0, SmsPaymentScreen.n);
		Phone.press(Phone.F1);
		assertTrue(shows("\u53d1\u9001\u5931\u8d25")); // 发送失败
		Phone.waitForState(99);
		assertEquals(1, SmsPaymentScreen.limitsOfPointCode[6]);
		assertEquals(level, lead.level);
		Phone.press(Phone.F1);
		Phone.waitForState(100);
		Phone.press(Phone.F2);
		Phone.waitForState(99);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
	}

	/** With the stand-in set to paid, 三倍历练 (point 2) is granted, its count (0) is saved in record 3, and the entry no longer opens the payment screen. */
	@Test
	public void paidPaymentGrantsThePointAndSavesItsCount() {
		onMap();
		sms.pay.core.SmsService.paid = true;
		try {
			Phone.press(Phone.F2);
			Phone.waitForState(99);
			Phone.press(Phone.F1);
			Phone.waitForState(100);
			Phone.press(Phone.F1);
			assertTrue(shows("\u53d1\u9001\u6210\u529f")); // 发送成功
			Phone.waitForState(99);
			assertEquals("\u4e09\u500d\u5386\u7ec3\u72b6\u6001\u5f00\u542f", Player2.messages[0]); // 三倍历练状态开启
			assertEquals(0, SmsPaymentScreen.limitsOfPointCode[2]);
			SmsPaymentScreen.limitsOfPointCode[2] = 1;
			Player2.instance.readSaveData();
			assertEquals(0, SmsPaymentScreen.limitsOfPointCode[2]);
			Phone.press(Phone.F1);
			assertEquals(99, Player2.screenState);
			Phone.press(Phone.F2);
			Phone.waitForState(7);
		} finally {
			sms.pay.core.SmsService.paid = false;
		}
	}

	/**
	 * Counts and return states: a repeatable point (等级提高5级, type 1) paid raises the party 5 levels
	 * and counts back to 1; 20000两 (point 8) opened from the map returns to the map on failure
	 * with no gold.
	 */
	@Test
	public void repeatablePointCountsAgainAndFailureReturnsToItsOpener() {
		onMap();
		Fighter lead = GameMain.fighters[GameMain.party[0]];
		int level = lead.level;
		sms.pay.core.SmsService.paid = true;
		try {
			Phone.press(Phone.F2);
			Phone.waitForState(99);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.F1);
			Phone.waitForState(100);
			Phone.press(Phone.F1);
			assertTrue(shows("\u53d1\u9001\u6210\u529f"));
			Phone.waitForState(99);
		} finally {
			sms.pay.core.SmsService.paid = false;
		}
		assertEquals(level + 5, lead.level);
		assertEquals(lead.maxHp, lead.hp);
		assertEquals(1, SmsPaymentScreen.limitsOfPointCode[6]);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
		int gold = GameMain.gold;
		SmsPaymentScreen.resumeSend(8);
		Phone.waitForState(100);
		Phone.press(Phone.F1);
		assertTrue(shows("\u53d1\u9001\u5931\u8d25"));
		Phone.waitForState(7);
		assertEquals(gold, GameMain.gold);
		assertEquals(1, SmsPaymentScreen.limitsOfPointCode[8]);
	}

	/** Key 0 (109) on the map: while 驾驭术 (point 7) is unbought, mounting is refused with a message. */
	@Test
	public void mountingStaysLockedWithoutPoint7() {
		onMap();
		Flags.values[33] = 1;
		try {
			Phone.press(109);
			assertEquals("\u8bf7\u5148\u5728\u5546\u57ce\u8d2d\u4e70\u3010\u9a7e\u9a6d\u672f\u3011", Player2.messages[0]); // 请先在商城购买【驾驭术】
			assertFalse(GameMain.collectMode);
		} finally {
			Flags.values[33] = 0;
		}
	}
}
