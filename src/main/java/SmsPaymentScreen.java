/*
 * Runs a confirmation dialog for paid features that are charged by text message. The constructor
 * loads the pay points from /payPoint.txt into parallel static arrays, and otherDlgTimes selects
 * one slot in them. drawScreen runs each frame: it pages the prompt and, once the left soft key
 * sets isShow, steps the pNewDlg counter. At step 5 it starts a send thread and blocks on
 * GameMIDlet.instance.lock until run notifies it. At step 40 a successful send lowers the slot's
 * remaining-message count and grants the feature when it reaches zero; a failure, or the right
 * soft key, goes through receivePointFailed instead.
 */
import javax.microedition.lcdui.Graphics;
import sms.pay.core.SmsService;

/**
 * SMS payment confirmation screen.
 */
public class SmsPaymentScreen implements Runnable {
	/**
	 * Selects the send path: 0 and 1 create and use SmsService, and 0 also fills the message
	 * fields from it in payForward; any other value uses waitForSend, where run sends nothing and
	 * success keeps its last value. In readPoint, 3 starts every slot with no messages left.
	 */
	static int msgPrefix = 0;
	static String serverNum = "83";
	static String userNum = "137";
	static String msg_Z600 = "Z600";
	static String payPrice;
	static String msg_xi;
	static String msg_ji;
	static String msg_misroad;
	static String channelId;
	static String pointNum;
	static String seqNum;
	static String msg_report;
	static String msg_zhishu = "";
	static String msg_beizhu;
	static String hintText = "";
	private String message = "show me the money";
	static int payStep = 0;
	String sendReport = "";
	SmsService sms;
	/**
	 * Result of the last send; drawScreen shows it from step 20 and applies it at step 40. Starts
	 * true.
	 */
	static boolean success = true;
	/**
	 * False while a send thread is pending; run sets it true when done, and drawScreen holds at
	 * step 6 until then.
	 */
	public static boolean forSend = true;
	private Thread t = null;
	static byte[] pointCode;
	/**
	 * Messages still to send per slot. It starts at money / priceOfSingle, so money 6 at price 2
	 * gives 3, and one is subtracted for each successful send.
	 */
	static byte[] limitsOfPointCode;
	static String[] sTitle;
	static String[] messageOfPoint;
	static String[] messageOfConsume;
	static byte[] money;
	static byte[] priceOfSingle;
	static String[] pointNameOfPoint;
	static String[] remarkOfPoint;
	static byte[] type;
	static boolean len;
	/**
	 * When true, the confirm key works only on the prompt's last page.
	 */
	static boolean isHintFirst;
	/**
	 * Index of the active slot in all the per-point arrays.
	 */
	private static int otherDlgTimes;
	public static final byte EXIT = 0;
	public static final byte SET_PASSIVE = 1;
	public static final byte USE_BANGSHEN = 2;
	public static final byte BUY_FOMU = 3;
	public static final byte GET_HUIFU_SKILL = 4;
	public static final byte GET_LIEHUO_SKILL = 5;
	public static final byte ENABLE_FENGDUN = 6;
	public static final byte ADD_POINT = 7;
	int curPageFirstLine = 0;
	String[] s;
	String msgRem;
	/**
	 * Frame counter of the sending dialog, cleared by reset.
	 */
	private static int pNewDlg;
	static boolean isShow;
	/**
	 * m is the page count of the current prompt and n the page shown.
	 */
	static int m;
	static int n;
	int allmsg;
	public static final byte CASE_EXIT = 0;
	public static final byte CASE_YZZX_UNLOCK = 1;
	public static final byte CASE_ASSASSIN_LEVELUP = 2;
	public static final byte CASE_MONEY = 3;
	public static final byte CASE_SKILL_HUIFU = 4;
	public static final byte CASE_SKILL_LIEHUO = 5;
	public static final byte CASE_PASSIVE_SKILL_11 = 6;
	public static final byte CASE_FENGDUN_SKILL = 7;
	public static final byte CASE_ALL = 8;
	public static final byte CASE_PASSIVE_SKILL_22 = 10;
	public static final byte CASE_PASSIVE_SKILL_33 = 11;
	public static final byte CASE_PASSIVE_SKILL_44 = 12;
	public static final byte CASE_PASSIVE_SKILL_DIAOBAO = 13;
	public static final byte CASE_YIN_GUIZI = 14;
	public static final byte CASE_INN_DIANKA = 20;
	public static final byte CASE_INN_DIANKA_11 = 21;
	public static final byte CASE_INN_DIANKA_22 = 22;
	public static final byte CASE_INN_DIANKA_25_2 = 23;
	public static final byte CASE_REALIZE_GOLD = 24;
	public static final byte CASE_POINT_EXIT = 30;
	public static final byte CASE_POINT_FENGDUN_SKILL = 31;
	public static final byte CASE_JINGXUN_SKILL = 32;
	public static final byte CASE_POINT_CHONG = 33;
	public static final byte CASE_POINT_FACAI = 34;
	public static final byte CASE_POINT_SHENDUN = 35;
	public static final byte CASE_POINT_SHENMI = 36;
	public static final byte CASE_POINT_SHANXUN = 37;
	public static final byte CASE_POINT_JUMP = 38;
	public static final byte CASE_POINT_GIFT = 39;
	public static final byte CASE_POINT_ITEM = 40;
	public static final byte CASE_POINT_GRADE_S = 41;
	public static final byte CASE_POINT_GRADE_A = 42;
	public static final byte CASE_POINT_GRADE_B = 43;
	public static final byte CASE_POINT_GRADE_C = 44;
	public static final byte CASE_POINT_GRADE_D = 45;
	public static final byte CASE_POINT_FAIRY = 46;
	public static final byte CASE_POINT_SKILL = 47;
	public static final byte CASE_POINT_CAINENG = 48;
	public static final byte CASE_POINT_BIGIMG = 49;
	public static final byte CASE_POINT_ALL = 50;
	public static final byte CASE_POINT_YZZX = 51;
	public static final byte CASE_POINT_YS = 52;
	public static final byte CASE_POINT_LIEHUO = 53;
	public static final byte CASE_POINT_LONG = 54;
	public static final byte CASE_POINT_HUIFU = 55;
	public static final byte CASE_POINT_PASSIVE_OTHER = 56;
	public static final byte CASE_POINT_GUANSHI = 57;
	public static final byte CASE_POINT_GRADE = 58;
	public static final byte CASE_POINT_DELIVER_OVER = 59;
	public static final byte CASE_SHOP_EXIT = 60;
	public static final byte CASE_SHOP_REVIVE_ALL = 61;
	public static final byte CASE_SHOP_BIGIMG = 62;
	public static final byte CASE_SHOP_UNLOCK = 63;
	public static final byte CASE_SHOP_BIGIMG_45 = 64;
	public static final byte CASE_PACK_EXIT = 70;
	public static final byte CASE_PACK_MOSHUANG = 71;
	public static final byte CASE_PACK_GETQIFU = 72;
	public static final byte CASE_PACK_GETBIGIMG = 73;
	public static final byte CASE_PACK_H = 74;
	public static final byte CASE_PARTY_EXIT = 80;
	public static final byte CASE_PARTY_PKOK = 81;
	public static final byte CASE_PARTY_PK2 = 82;
	public static final byte CASE_PARTY_PK3 = 83;
	public static final byte CASE_PARTY_PLAYMUSIC = 84;
	public static final byte CASE_PARTY_PLAYYY24 = 85;
	public static final byte CASE_PARTY_AUTOPK = 86;
	public static final byte CASE_PARTY_GETPLAYERITEM = 87;
	public static final byte CASE_PARTY_RECRUIT = 88;
	public static final byte CASE_PARTY_RECEIVE = 89;
	public static final int FIRST_PURCHASE = 0;
	public static final int REPEAT_PURCHASE = 1;
	public static final int RETRY_PURCHASE = 2;
	public static final int GET_PHONE_NUM = 3;
	public static final int PAY_SUCCESS = 4;
	public static final int PAY_FAIL = 5;
	public static final int PRE_CHECK_1 = 6;
	public static final int PRE_CHECK_2 = 7;
	public static final int PRE_CHECK_3 = 8;
	public static final int PRE_CHECK_4 = 9;
	/**
	 * Lines per page and characters per line for Player2.splitText.
	 */
	private int lineOfPage = 11;
	private int totalCharOfLine = 11;

	/**
	 * The arrays are built here through readPoint, so the static selectPoint, hasRemaining and
	 * resumeSend need an instance to exist first.
	 */
	public SmsPaymentScreen() {
		if (msgPrefix == 0 || msgPrefix == 1) {
			sms = new SmsService(GameMIDlet.instance);
		}
		isPaySMSSendingSMS();
	}

	/**
	 * Starting the thread while holding the lock means run cannot reach notifyAll before this
	 * thread is waiting, so the wait is always woken. A ClassNotFoundException from the messaging
	 * probe is only printed.
	 */
	public void startSend(int id) {
		payForward();
		forSend = false;
		try {
			Class.forName("javax.wireless.messaging.Message");
		} catch (Exception e) {
			e.printStackTrace();
		}
		t = new Thread(this);
		try {
			synchronized (GameMIDlet.instance.lock) {
				t.start();
				GameMIDlet.instance.lock.wait();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void isPaySMSSendingSMS() {
		try {
			Class.forName("javax.wireless.messaging.Message");
		} catch (Exception e) {
			e.printStackTrace();
		}
		readPoint();
	}

	/**
	 * Builds the outgoing text for the active slot. Codes 4 and 9 share channel "10", and 5 and 7
	 * share "17"; any code outside 0 to 9 leaves channelId as it was.
	 */
	public void payForward() {
		payStep = 2;
		switch (pointCode[otherDlgTimes]) {
			case EXIT:
				channelId = "01";
				break;
			case SET_PASSIVE:
				channelId = "11";
				break;
			case USE_BANGSHEN:
				channelId = "13";
				break;
			case BUY_FOMU:
				channelId = "14";
				break;
			case GET_HUIFU_SKILL:
			case 9:
				channelId = "10";
				break;
			case GET_LIEHUO_SKILL:
				channelId = "17";
				break;
			case ENABLE_FENGDUN:
				channelId = "15";
				break;
			case ADD_POINT:
				channelId = "17";
				break;
			case 8:
				channelId = "06";
				break;
		}
		if (msgPrefix == 0) {
			// payStep 2 is passed in here, and the returned pair gives the price and report
			// fields.
			String[] gsm_msg = sms.getPriceAndReport(payStep);
			payPrice = gsm_msg[0];
			msg_report = gsm_msg[1];
			msg_xi = sms.getXi();
			msg_ji = sms.getJi();
			msg_misroad = sms.getMisroad();
			msg_beizhu = sms.getBeizhu();
			msg_zhishu = sms.getZhishu();
			serverNum = "83";
		} else if (msgPrefix == 1) {
		}
		// Pads the code to two digits: code 7 gives "07", code 12 gives "12".
		if (pointCode[otherDlgTimes] < 10) {
			pointNum = "0".concat(Integer.toString(pointCode[otherDlgTimes]));
		} else {
			pointNum = Integer.toString(pointCode[otherDlgTimes]);
		}
		sendReport = msg_report;
		// Space-separated fields in a fixed order, with msg_Z600 both fourth and last.
		message = new StringBuffer().append(payPrice).append(" ").append(serverNum).append(" ").append(userNum).append(" ")
				.append(msg_Z600).append(" ").append(msg_xi).append(" ").append(msg_ji).append(" ").append(msg_misroad).append(" ").append(msg_beizhu)
				.append(" ").append(msg_zhishu).append(" ").append(channelId).append(" ").append(pointNum).append(" ").append(msg_Z600).toString();
	}

	public void run() {
		// Runs once per started thread, because forSend is set true at the end of the first pass.
		while (!forSend) {
			isReady();
			// the billing service's answer decides whether the point is granted
			if (msgPrefix == 0 || msgPrefix == 1) {
				success = sms.send(message);
			}
			try {
				synchronized (GameMIDlet.instance.lock) {
					// Wakes the thread waiting in startSend or waitForSend.
					GameMIDlet.instance.lock.notifyAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			forSend = true;
		}
	}

	private boolean isReady() {
		return true;
	}

	/**
	 * The file's first two lines are key=value flags, and each later line is one pay point split
	 * on '#': price per message, name, remark, code, total amount, type, feature text and title.
	 * Byte.parseByte limits each number to -128..127.
	 */
	private void readPoint() {
		String[] num = ScriptRunner.splitString(ResourceGraphics.readFile("/payPoint.txt"), "\n");
		String[] tmp0 = ScriptRunner.splitString(num[0], "=");
		String[] tmp1 = ScriptRunner.splitString(num[1], "=");
		isHintFirst = tmp0[1].equals("true");
		len = tmp1[1].equals("true");
		int length = num.length - 2;
		System.out.println(new StringBuffer().append("len::").append(length).toString());
		limitsOfPointCode = new byte[length];
		priceOfSingle = new byte[length];
		pointNameOfPoint = new String[length];
		remarkOfPoint = new String[length];
		pointCode = new byte[length];
		money = new byte[length];
		type = new byte[length];
		messageOfPoint = new String[length];
		messageOfConsume = new String[length];
		sTitle = new String[length];
		for (int i = 0; i < length; i++) {
			s = ScriptRunner.splitString(num[i + 2], "#");
			priceOfSingle[i] = Byte.parseByte(s[0]);
			pointNameOfPoint[i] = s[1];
			remarkOfPoint[i] = s[2];
			pointCode[i] = Byte.parseByte(s[3]);
			this.money[i] = Byte.parseByte(s[4]);
			type[i] = Byte.parseByte(s[5]);
			messageOfPoint[i] = s[6];
			if (msgPrefix == 3) {
				limitsOfPointCode[i] = 0;
			} else {
				// Integer division, so money 7 at price 2 gives 3; a price of 0 throws
				// ArithmeticException.
				limitsOfPointCode[i] = (byte) (this.money[i] / priceOfSingle[i]);
			}
			msgRem = new StringBuffer().append("共需").append(this.money[i]).append("元,需发送").append((this.money[i] / priceOfSingle[i]))
					.append("条短信,").append(priceOfSingle[i]).append("元/条（不含通信费）.").toString();

			sTitle[i] = s[7];
			if (len) {
				messageOfConsume[i] = new StringBuffer().append("您选择[").append(messageOfPoint[i]).append("]功能,").append(msgRem)
						.append(s[7]).append("是否发送?").toString();
			} else {
				// For more than one message it adds "(第k条)", with k = count - remaining + 1. At
				// load remaining equals count, so k is 1.
				messageOfConsume[i] = new StringBuffer().append("点击“确定”,").append(s[7]).append(msgRem)
						.append(((this.money[i] / priceOfSingle[i]) > 1 ? new StringBuffer().append("(第").append(((this.money[i] / priceOfSingle[i])
								- limitsOfPointCode[i] + 1)).append("条)").toString() : ""))
						.append("是否发送?").toString();
			}
		}
	}

	/**
	 * -1 keeps the current slot and only resets the dialog, which is how a partly paid point asks
	 * for its next message. Any other id sets Player2 state 100 and switches slots.
	 */
	public static void selectPoint(int nextPointId) {
		if (nextPointId != -1) {
			Player2.setState((byte) 100);
			otherDlgTimes = nextPointId;
		}
		reset();
	}

	/**
	 * True while the remaining count still equals the full count, that is, before any message for
	 * the slot has been sent.
	 */
	private boolean isFullyPaid() {
		return limitsOfPointCode[otherDlgTimes] == (money[otherDlgTimes] / priceOfSingle[otherDlgTimes]);
	}

	private static void reset() {
		isShow = false;
		m = 0;
		n = 0;
		pNewDlg = 0;
	}

	private void waitForSend() {
		forSend = false;
		t = new Thread(this);
		try {
			synchronized (GameMIDlet.instance.lock) {
				t.start();
				GameMIDlet.instance.lock.wait();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void drawScreen(Graphics g, int x, int y) {
		ResourceGraphics.queueRoundRect((byte) 1, x, y, 320, 240, true, 20, 0, 1);
		String hint = messageOfConsume[otherDlgTimes];
		// After a partial payment, the prompt is rebuilt with the current message number: count 3
		// and remaining 2 give "(第2条)".
		if ((!isFullyPaid())) {
			int count = money[otherDlgTimes] / priceOfSingle[otherDlgTimes];
			hint = new StringBuffer().append("点击“确定”,").append(sTitle[otherDlgTimes]).append("共需").append(money[otherDlgTimes]).append("元,需发送")
					.append(count).append("条短信,").append(priceOfSingle[otherDlgTimes]).append("元/条（不含通信费）.").append("(第")
					.append((count - limitsOfPointCode[otherDlgTimes] + 1)).append("条)").append("是否发送?").toString();
		}
		String[] s = Player2.splitText(hint, totalCharOfLine);
		// Ceiling division: 23 lines at 11 per page gives 22/11 + 1 = 3 pages. An empty split
		// gives -1/11 = 0, so 1 page.
		m = ((s.length - 1) / lineOfPage) + 1;
		// Wraps an out-of-range page back into range: n 3 with m 3 becomes 0, and n -1 becomes 2.
		if (n >= m || n < 0) {
			n = (n + m) % m;
		}
		int startIndex = n * lineOfPage;
		for (int i = 0; i < lineOfPage && i + startIndex < s.length; i++) {
			ResourceGraphics.queueText((byte) 4, s[i + startIndex], x + (320 / 2), y + 10 + i * 19, 17, 0xfff8a9, 10);
		}

		// The arrows appear only where paging is possible, and their color alternates with
		// Player2.blinkTick.
		if (n != 0) {
			ResourceGraphics.queueText((byte) 4, "<<", x + (320 / 2) - 1, y + 240 - 1, 40, (Player2.blinkTick % 3 == 0 ? 0xffffff : 0xff0000),
					10);
		}
		if (n != m - 1) {
			ResourceGraphics.queueText((byte) 4, ">>", x + (320 / 2) + 1, y + 240 - 1, 36, (Player2.blinkTick % 3 == 0 ? 0xffffff : 0xff0000),
					10);
		}
		if (isShow) {
			ResourceGraphics.queueRoundRect((byte) 1, x + (320 / 2) - 60, y + (240 / 2) - 10, 124, 28, true, 20, 0, 1150);
			ResourceGraphics.queueRoundRect((byte) 1, x + (320 / 2) - 60 + 1, y + (240 / 2) - 10 + 1, 122, 26, true, 20, 0x6EB0FF, 1150);
			ResourceGraphics.queueRoundRect((byte) 1, x + (320 / 2) - 60 + 2, y + (240 / 2) - 10 + 2, 120, 24, true, 20, 0, 1150);
			// Steps 0 to 4 only count frames. Step 5 sends, blocking this draw call until the
			// thread notifies. Step 6 holds until forSend is true, and the count then runs on to
			// 40.
			if (pNewDlg == 5) {
				if (msgPrefix != 0 && msgPrefix != 1) {
					// Paths other than 0 and 1 start the thread without building a message through
					// payForward.
					waitForSend();
				} else {
					startSend((int) pointCode[otherDlgTimes]);
				}
				pNewDlg += 1;
			} else if (pNewDlg == 6) {
				if (forSend) {
					pNewDlg += 1;
				}
			} else {
				pNewDlg += 1;
			}
			if (pNewDlg < 20) {
				ResourceGraphics.queueText((byte) 4, new StringBuffer().append("请稍候").toString(), x + (320 / 2), y + (240 / 2)
						- 10 + 2, 17, 0xffffff, 1200);
			} else {
				ResourceGraphics.queueText((byte) 4, new StringBuffer().append(success ? "发送成功" : "发送失败").toString(), x + (320 / 2),
						y + (240 / 2) - 10 + 2, 17, 0xffffff, 1200);
			}
			if (pNewDlg >= 40) {
				if (success) {
					// At zero the feature is granted. Otherwise the same slot is reopened, and the
					// user confirms the next message on a fresh prompt.
					limitsOfPointCode[otherDlgTimes]--;

					if (limitsOfPointCode[otherDlgTimes] == 0) {
						receivePoint();
					} else {
						selectPoint(-1);
						pNewDlg = 0;
					}

					// The save runs after every success, and any exception it throws is dropped.
					try {
						Player2.writeSaveData();
					} catch (Exception e) {
					}
				} else {
					receivePointFailed();
				}
				// Clears isShow, which closes the dialog and lets handleKey accept keys again.
				reset();
			}
		}
		// Mirrors the check in handleKey, so the confirm label shows only when confirming would
		// work. Both labels are placed from the camera, not from x and y.
		if (!isHintFirst || n == (m - 1)) {
			ResourceGraphics.queueText((byte) 4, "确定", (MapView.camX + 2), (MapView.camY + 240 - 2), (32 | 4), 0xfff8a9, 500);
		}
		ResourceGraphics.queueText((byte) 4, "返回", (MapView.camX + 320 - 2),
				(MapView.camY + 240 - 2), (32 | 8), 0xfff8a9, 500);

	}

	public void handleKey(int keyCode) {
		// Keys are ignored while a send is in progress, so a send cannot be started twice or
		// cancelled partway.
		if (isShow) {
			return;
		}
		int act = keyCode;
		switch (act) {
			// right soft key
			case -7:
				receivePointFailed();
				break;
			// left soft key
			case -6:
				if (isHintFirst && (n != m - 1)) {
					return;
				}
				isShow = true;
				break;
			// next page
			case -4:
			case 104:
				// Paging by key stops at the first and last page rather than wrapping.
				if (n < (m - 1)) {
					n++;
				}
				break;
			// previous page
			case -3:
			case 102:
				if (n > 0) {
					n--;
				}
				break;
			default:
				break;

		}
	}

	/**
	 * After a grant, a nonzero type refills the slot so the point can be bought again; type 0
	 * stays at zero, and hasRemaining then reports false.
	 */
	private void refreshCount() {
		if (type[otherDlgTimes] != 0) {
			limitsOfPointCode[otherDlgTimes] = (byte) (money[otherDlgTimes]
					/ priceOfSingle[otherDlgTimes]);
		}
	}

	static boolean hasRemaining(int paySlot) {
		return limitsOfPointCode[paySlot] > 0;
	}

	/**
	 * Linear search that returns the first slot whose code matches, or -1 after logging the miss.
	 */
	byte findPointIndex(int target) {
		for (int i = 0; i < pointCode.length; i++) {
			if (pointCode[i] == target) {
				return (byte) i;
			}
		}
		System.out.println(new StringBuffer().append("找不到： ").append(target)
				.append("收费点").toString());
		return -1;
	}

	/**
	 * Grants the feature by point code, then saves and refills the slot through refreshCount.
	 */
	private void receivePoint() {
		switch (pointCode[otherDlgTimes]) {
			case EXIT:
				applyAction((byte) 7);
				break;
			case SET_PASSIVE:
				// the level cap this point opens (GameMain keeps it from limitsOfPointCode[1])
				Fighter.DEFAULT_HEIGHT = 60;
				if (Player2.returnState == 19) {
					applyAction((byte) 14);
				} else {
					Player2.showMessage(new String[] { new StringBuffer().append("等级上限开放").toString() });
					applyAction((byte) 99);
				}
				break;
			case USE_BANGSHEN:
				Player2.showMessage(new String[] { "三倍历练状态开启" });
				applyAction((byte) 99);
				break;
			case BUY_FOMU:
				Player2.showMessage(new String[] { "三倍金钱状态开启" });
				applyAction((byte) 99);
				break;
			case GET_HUIFU_SKILL: {
				// Adds 8000 gold, then rebuilds the battle turn state through the battle calls
				// before the state change.
				GameMain.gold += 8000;
				GameMain.battle.loadSkill(83);
				GameMain.battle.collectActingUnits(GameMain.battle.actionType);
				GameMain.battle.prepareTargets(GameMain.battle.playerUnits[GameMain.battle.currentUnitIndex]);
				GameMain.battle.setState((byte) 5);
				applyAction((byte) 19);
				BattleScreen.stepCounter = 0;
				break;
			}
			case GET_LIEHUO_SKILL: {
				Player2.showMessage(new String[] { "当前角色所有技能", "已升至满级!" });
				GameMain.player.loadGroupData();
				applyAction((byte) 29);
				break;
			}
			case ENABLE_FENGDUN: {
				Player2.showMessage(new String[] { "等级提高5级", "请尽快保存游戏" });
				// Raises each party member by 5 levels, capped at Fighter.DEFAULT_HEIGHT: 58
				// becomes 63, then 60 once case 1 has set the cap. Stats are recalculated before
				// hp and mp are refilled, so the refill uses the new maxima.
				for (int i = 0; i < GameMain.party.length; i++) {
					GameMain.fighters[GameMain.party[i]].level += 5;
					if (GameMain.fighters[GameMain.party[i]].level >= Fighter.DEFAULT_HEIGHT) {
						GameMain.fighters[GameMain.party[i]].level = (short) Fighter.DEFAULT_HEIGHT;
					}
					GameMain.fighters[GameMain.party[i]].recalculateStats();
					GameMain.fighters[GameMain.party[i]].hp = GameMain.fighters[GameMain.party[i]].maxHp;
					GameMain.fighters[GameMain.party[i]].mp = GameMain.fighters[GameMain.party[i]].maxMp;
				}
				applyAction((byte) 99);
				break;
			}
			case ADD_POINT: {
				Player2.showMessage(new String[] { new StringBuffer().append("您获得一个新功能").toString(), new StringBuffer().append("[驾驭术]").toString(),
						new StringBuffer().append("0号键开启/取消").toString() });
				applyAction((byte) 7);
				break;
			}
			case 8: {
				GameMain.gold += 20000;
				Player2.showMessage(new String[] { new StringBuffer().append("获得20000两").toString(), new StringBuffer().append("请尽快保存游戏").toString() });
				if (Player2.returnState != 48) {
					Player2.setState(Player2.returnState);
				} else {
					applyAction((byte) 48);
				}
				break;
			}
			case 9: {
				Player2.showMessage(new String[] { new StringBuffer().append("【龙飞岁月】开启").toString() });
				Flags.values[119] = 1;
				applyAction((byte) 19);
				break;
			}
			default:
				break;

		}
		Player2.writeSaveData();
		refreshCount();

	}

	/**
	 * Picks the game state to go back to for a declined or failed payment. Codes without their own
	 * case, such as 2, 3, 6 and 7, go to state 99.
	 */
	private void receivePointFailed() {
		switch (pointCode[otherDlgTimes]) {
			case EXIT: {
				GameMain.setTarget(16, 112, 1, true);
				GameMain.scheduleEvent(9);
				Flags.values[6] = 0;
				break;
			}
			case SET_PASSIVE: {
				if (Player2.returnState == 19) {
					applyAction((byte) 14);
				} else {
					applyAction((byte) 99);
				}
				break;
			}
			case GET_HUIFU_SKILL: {
				GameMain.battle.setState((byte) 2);
				applyAction((byte) 19);
				break;
			}
			case GET_LIEHUO_SKILL: {
				applyAction((byte) 29);
				break;
			}
			case 8: {
				if (Player2.returnState == 48) {
					applyAction((byte) 14);
				} else {
					applyAction(Player2.returnState);
				}
				break;
			}
			case 9: {
				applyAction((byte) 19);
				break;
			}
			default:
				applyAction((byte) 99);
				break;
		}
	}

	/**
	 * Reopens a slot only if messages remain for it.
	 */
	public static void resumeSend(int i) {
		if (limitsOfPointCode[i] != 0) {
			selectPoint(i);
		}
	}

	void applyAction(byte type) {
		Player2.setState(type);
	}
}
