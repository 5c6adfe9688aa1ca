import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Saving and loading from the map's system menu and Continue on the main menu (record store
 * "sg_tmq": slot s in record s + 1, the charge points in record 3). The tests share one phone;
 * each starts a New Game and ends on the map.
 */
@RunWith(OnPhone.class)
public class SaveLoadTest {
	private static void startOver() {
		if (Player2.screenState == 7)
			Phone.systemMenu(5);
		Phone.newGame();
		Phone.frames(5);
	}

	private static MovingSprite hero() {
		return GameMain.npcs[GameMain.activeNpc];
	}

	/** Walks one tile and waits until the hero stands on a tile again. */
	private static void step(int key) {
		Phone.press(key);
		long deadline = System.currentTimeMillis() + 5000;
		while ((!hero().atCell || hero().state != -1) && System.currentTimeMillis() < deadline)
			Phone.frames(1);
	}

	private static void back(int state) {
		Phone.press(Phone.F2);
		Phone.waitForState(state);
	}

	/** System menu -> save screen -> the slot -> centre; waits for the save to finish and goes back to the map. */
	private static void save(int slot) {
		Phone.systemMenu(1);
		Phone.waitForState(11);
		while (Player2.instance.saveSlot != slot)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		long deadline = System.currentTimeMillis() + 10000;
		while (Player2.instance.savePending && System.currentTimeMillis() < deadline)
			Phone.frames(1);
		assertFalse(Player2.instance.savePending);
		back(3);
		back(32);
		back(7);
	}

	/** Picks the slot on the load screen (state 43) and waits for the loaded scene. */
	private static void load(int slot) {
		Phone.waitForState(43);
		while (Player2.instance.saveSlot != slot)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(7);
		Phone.frames(5);
	}

	private static byte[][] copy(byte[][] rows) {
		byte[][] copy = new byte[rows.length][];
		for (int i = 0; i < rows.length; i++)
			copy[i] = (byte[]) rows[i].clone();
		return copy;
	}

	/** Save on the map, change hero, gold, bag, flags, party and a fighter; load the slot: all of it comes back, the fighter's stats recomputed from his level and gear. */
	@Test
	public void saveOnTheMapThenLoadBringsItAllBack() {
		startOver();
		Fighter fighter = GameMain.fighters[0];
		Flags.values[0] = 1; // past the opening: scene loads no longer heal the party
		Flags.values[42] = 7;
		GameMain.gold = 1234;
		GameMain.party = new byte[] {0, 2};
		GameMain.equipBag[0] = new byte[] {1, 0, 5, 1, 0, 0, -1, 0, -1, 0, -1, 0};
		GameMain.itemBag[0] = new byte[] {3, 1, 0};
		GameMain.materialBag[0] = new byte[] {2, 2, 1};
		// level 10 with 铁剑 worn, a 生命石 (maxHp) in its first socket
		fighter.level = 10;
		fighter.equipRows[0] = new byte[] {1, 0, 0, 3, 0, 0, 32, 2, -1, 0, -1, 0};
		fighter.recalculateStats();
		fighter.hp = 50;
		fighter.mp = 20;
		fighter.experience = 123;
		int maxHp = fighter.maxHp, attack = fighter.attack;
		step(Phone.RIGHT);
		step(Phone.DOWN);
		int x = hero().posX, y = hero().posY, facing = hero().facing;
		byte[] flags = (byte[]) Flags.values.clone();
		byte[][] skillBag = copy(GameMain.equipBag), recipeBag = copy(GameMain.itemBag), materialBag = copy(GameMain.materialBag);
		save(0);

		GameMain.gold = 0;
		Flags.values[42] = 0;
		GameMain.party = new byte[] {0};
		GameMain.equipBag[0] = new byte[12];
		GameMain.itemBag[0] = new byte[3];
		GameMain.materialBag[0] = new byte[3];
		fighter.level = 1;
		fighter.equipRows[0] = new byte[12];
		fighter.recalculateStats();
		fighter.hp = 1;
		fighter.mp = 1;
		fighter.experience = 0;
		step(Phone.UP);
		step(Phone.LEFT);

		Phone.systemMenu(2);
		load(0);
		assertEquals(x, hero().posX);
		assertEquals(y, hero().posY);
		assertEquals(facing, hero().facing);
		assertEquals(1, GameMain.viewport.mapId);
		assertEquals(1234, GameMain.gold);
		assertArrayEquals(flags, Flags.values);
		assertArrayEquals(new byte[] {0, 2}, GameMain.party);
		assertArrayEquals(skillBag, GameMain.equipBag);
		assertArrayEquals(recipeBag, GameMain.itemBag);
		assertArrayEquals(materialBag, GameMain.materialBag);
		assertEquals(10, fighter.level);
		assertEquals(50, fighter.hp);
		assertEquals(20, fighter.mp);
		assertEquals(123, fighter.experience);
		assertEquals(maxHp, fighter.maxHp);
		assertEquals(attack, fighter.attack);
	}

	/** Saved in scene 1, back to the title, Continue brings scene 1 back; back to the title again, New Game starts afresh in scene 0. */
	@Test
	public void continueRestoresTheSceneAndNewGameStartsAfresh() {
		startOver();
		GameMain.setTarget(16, 128, 1, true);
		GameMain.scheduleEvent(1);
		Phone.waitForState(7);
		Phone.frames(5);
		step(Phone.RIGHT);
		int x = hero().posX, y = hero().posY;
		GameMain.gold = 99;
		save(1);
		Phone.systemMenu(5);
		Phone.menuEntry(0);
		load(1);
		assertEquals(2, GameMain.viewport.mapId);
		assertEquals(1, GameMain.pendingEvent);
		assertEquals(x, hero().posX);
		assertEquals(y, hero().posY);
		assertEquals(99, GameMain.gold);

		Phone.systemMenu(5);
		Phone.newGame();
		Phone.frames(5);
		assertEquals(1, GameMain.viewport.mapId);
		assertEquals(48, hero().posX);
		assertEquals(176, hero().posY);
		assertEquals(0, GameMain.gold);
		assertArrayEquals(new byte[] {0}, GameMain.party);
		assertArrayEquals(new byte[300], Flags.values);
	}

	/** A slot never saved (its 4-byte placeholder) loads nothing: the message, and the game as it was. A record whose day is 0 starts a new game instead (loadRecord's branch). */
	@Test
	public void anEmptySlotLoadsNothing() throws Exception {
		startOver();
		writeRecord(2, new byte[] {0, 0, 0, 0});
		GameMain.gold = 77;
		step(Phone.RIGHT);
		int x = hero().posX;
		Phone.systemMenu(2);
		Phone.waitForState(43);
		while (Player2.instance.saveSlot != 1)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.CENTRE);
		assertEquals(43, Player2.screenState);
		assertEquals("\u6ca1\u6709\u8bb0\u5f55", Player2.messages[0]);
		assertEquals(77, GameMain.gold);
		assertEquals(x, hero().posX);

		writeRecord(2, new byte[] {0, 0, 0, 0, 0});
		GameMain.party = new byte[] {0, 1};
		assertFalse(Player2.instance.loadRecord(1, true));
		assertEquals(0, GameMain.gold);
		assertArrayEquals(new byte[] {0}, GameMain.party);
		back(3);
		back(32);
		back(7);
	}

	private static void writeRecord(int id, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore("sg_tmq", true);
		store.setRecord(id, data, 0, data.length);
		store.closeRecordStore();
	}

	/** The level cap is 30 until charge point 1 is paid (limitsOfPointCode[1] == 0), then 60; the paid state is kept in record 3 and read back at start. */
	@Test
	public void levelCapFollowsChargePointOne() {
		startOver();
		byte[] limits = SmsPaymentScreen.limitsOfPointCode;
		limits[1] = 1;
		Phone.frames(2);
		assertEquals(30, Fighter.DEFAULT_HEIGHT);
		limits[1] = 0;
		Player2.writeSaveData();
		limits[1] = 1;
		Player2.instance.readSaveData();
		assertEquals(0, limits[1]);
		Phone.frames(2);
		assertEquals(60, Fighter.DEFAULT_HEIGHT);
		limits[1] = 1;
		Player2.writeSaveData();
		Phone.frames(2);
		assertEquals(30, Fighter.DEFAULT_HEIGHT);
	}
}
