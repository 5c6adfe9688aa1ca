import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The first map (scene 0 of scene.dat): walking, the villager, the exit to scene 1 and its
 * companion, the rules under them. The tests share one phone: the first one starts a New Game.
 */
@RunWith(OnPhone.class)
public class MapTest {
	private static MovingSprite hero() {
		return GameMain.npcs[GameMain.activeNpc];
	}

	/** New Game the first time; then scene 0 again with the hero on his start tile (3,10). */
	private static void start() {
		if (!GameMain.gameStarted) {
			Phone.newGame();
		} else {
			GameMain.setTarget(48, 176, 1, true);
			GameMain.scheduleEvent(0);
			Phone.waitForState(7);
		}
		Phone.frames(2);
	}

	/** Presses a direction and waits until the hero stands on a tile of the map again (after a scene change too). */
	private static void step(int key) {
		Phone.press(key);
		long deadline = System.currentTimeMillis() + 5000;
		while ((Player2.screenState != 7 || !hero().atCell || hero().state != -1) && System.currentTimeMillis() < deadline)
			Phone.frames(1);
	}

	/** Walks with the key until the map changes to the given id (the exits). */
	private static void walkUntilMap(int key, int mapId) {
		for (int i = 0; i < 40 && GameMain.viewport.mapId != mapId; i++)
			step(key);
		Phone.waitForState(7);
		Phone.frames(2);
	}

	/** New Game: the hero walks under the arrows, the villager talks and gives 100 gold once, the shopkeeper opens his shop, the east exit leads to scene 1 and back. */
	@Test
	public void walkTalkAndExitToTheTownAndBack() {
		start();
		assertEquals(1, GameMain.viewport.mapId);
		assertEquals(48, hero().posX);
		assertEquals(176, hero().posY);
		step(Phone.RIGHT);
		step(Phone.RIGHT);
		step(Phone.RIGHT);
		assertEquals(96, hero().posX);
		// the villager stands above: the hero turns to him without moving, and centre talks
		step(Phone.UP);
		assertEquals(176, hero().posY);
		assertEquals(0, hero().facing);
		int gold = GameMain.gold;
		Phone.press(Phone.CENTRE);
		Phone.waitForState(10);
		assertEquals("\u6751\u6c11", Player2.titleText);
		for (int i = 0; i < 8 && Player2.screenState != 7; i++)
			Phone.press(Phone.CENTRE);
		Phone.waitForState(7);
		Phone.frames(3);
		assertEquals(gold + 100, GameMain.gold);
		assertEquals(1, Flags.values[1]);
		// a second talk gives nothing
		Phone.press(Phone.CENTRE);
		Phone.waitForState(10);
		for (int i = 0; i < 8 && Player2.screenState != 7; i++)
			Phone.press(Phone.CENTRE);
		Phone.waitForState(7);
		assertEquals(gold + 100, GameMain.gold);
		// the shopkeeper, four tiles on, opens the buy shop (state 37); F2 closes it
		for (int i = 0; i < 4; i++)
			step(Phone.RIGHT);
		step(Phone.UP);
		Phone.press(Phone.CENTRE);
		Phone.waitForState(37);
		Phone.press(Phone.F2);
		Phone.waitForState(7);
		// east along the road; the camera follows the hero
		for (int i = 0; i < 4; i++)
			step(Phone.RIGHT);
		assertEquals(224, hero().posX);
		assertEquals(hero().posX + 8 - 160, MapView.camX);
		walkUntilMap(Phone.RIGHT, 2);
		assertEquals(16, hero().posX);
		assertEquals(128, hero().posY);
		walkUntilMap(Phone.LEFT, 1);
		assertEquals(448, hero().posX);
		assertEquals(176, hero().posY);
		assertEquals(3, hero().facing);
	}

	/** Scene 1: 同伴一, above the west entrance, joins the party when talked to, once only (event 207), and opens the mount key (flag 33). */
	@Test
	public void companionInTheTownJoinsOnce() {
		start();
		walkUntilMap(Phone.RIGHT, 2);
		Phone.talkUp();
		assertArrayEquals(new byte[] {0, 1}, GameMain.party);
		assertEquals(1, Flags.values[33]);
		GameMain.party = new byte[] {0};
		Phone.talkUp();
		assertArrayEquals(new byte[] {0}, GameMain.party);
	}

	/** The west wall stops the hero; water, trees and the map's outside are not walkable; grass and road are. */
	@Test
	public void wallsAndWaterBlockTheHero() {
		start();
		step(Phone.LEFT);
		step(Phone.LEFT);
		assertEquals(16, hero().posX);
		step(Phone.LEFT);
		step(Phone.LEFT);
		assertEquals(16, hero().posX);
		assertEquals(176, hero().posY);
		assertEquals(3, hero().facing);
		MapView map = GameMain.viewport;
		assertFalse(map.isWalkable(4 * 16 + 8, 4 * 16 + 8)); // pond
		assertFalse(map.isWalkable(10 * 16 + 8, 4 * 16 + 8)); // tree
		assertFalse(map.isWalkable(-8, 100));
		assertFalse(map.isWalkable(100, 20 * 16 + 8));
		assertTrue(map.isWalkable(8 * 16 + 8, 12 * 16 + 8)); // grass
		assertTrue(map.isWalkable(5 * 16 + 8, 10 * 16 + 8)); // road
	}

	/** An area block fires only while the hero's point is inside its box (bottom-left x-1,y; height upward), and runs its commands. */
	@Test
	public void areaTriggerFiresOnlyInsideItsBox() {
		start();
		ScriptRunner box = new ScriptRunner();
		box.parseLine("id -1");
		box.parseLine("condition area,128,208,16,16");
		box.parseLine("1. set event[299],1");
		box.buildCommandTree();
		hero().place(128, 192, 2); // tile (8,11): above the box
		box.advance();
		hero().place(112, 208, 1); // tile (7,12): left of it
		box.advance();
		assertFalse(box.running);
		assertEquals(0, Flags.values[299]);
		hero().place(128, 208, 1); // tile (8,12): inside
		for (int i = 0; i < 5 && Flags.values[299] == 0; i++)
			box.advance();
		assertEquals(1, Flags.values[299]);
		Flags.values[299] = 0;
	}

	/** A negated first operand keeps its sign in set: ^5+3 stores -2. */
	@Test
	public void setKeepsANegatedFirstOperand() {
		start();
		ScriptRunner script = new ScriptRunner();
		script.parseLine("id -1");
		script.parseLine("condition null");
		script.parseLine("1. set event[299],^5+3");
		script.buildCommandTree();
		script.advance();
		assertEquals(-2, Flags.values[299]);
		Flags.values[299] = 0;
	}

	/** defaultDir picks the attrib row; a state with no action row of its own plays row 0's length. */
	@Test
	public void spriteRowsAndMissingActionRow() {
		start();
		MovingSprite sprite = new MovingSprite(GameMain.instance, 9);
		sprite.parseProperty("isMotion -1");
		sprite.parseProperty("speed 1");
		sprite.parseProperty("defaultDir 1");
		sprite.parseProperty("attrib 1,96,160,0,16,2^1,112,160,0,16,3");
		assertEquals(112, sprite.posX);
		sprite.reset();
		byte[][][] motions = FighterData.spriteMotions[1];
		byte[][] look = motions[12];
		motions[12] = null;
		try {
			sprite.setNextState(12);
			sprite.step();
			sprite.step();
			assertEquals(0, sprite.animFrame);
		} finally {
			motions[12] = look;
		}
	}

	/** The idle walker of b1.bin stays idle until the hero comes within 31 px, then chases and starts a battle. */
	@Test
	public void idleWalkerWakesAndStartsABattle() {
		start();
		short[] walker = GameMain.instance.mapWalkers[0];
		assertEquals(0, walker[3]);
		hero().place(192, 160, 0); // tile (12,9): 32 px below the walker's reach
		Phone.frames(5);
		assertEquals(0, walker[3]);
		Phone.press(Phone.UP);
		for (int i = 0; i < 100 && walker[3] != 3; i++)
			Phone.frames(1);
		assertEquals(3, walker[3]);
		for (int i = 0; i < 20 && Player2.screenState != 20 && Player2.screenState != 19; i++)
			Phone.frames(1);
		assertTrue(Player2.screenState == 20 || Player2.screenState == 19);
	}

	/** ScriptRunner's helpers on scene lines: split (empty pieces dropped, \r cut), indexed names, values of variables. */
	@Test
	public void sceneLineHelpers() {
		String[] lines = ScriptRunner.splitString("npc\r\nname \u6751\u6c11\r\n\r\nattrib 1,96,160,0,16,2\r\n", "\n");
		assertEquals(3, lines.length);
		assertEquals("attrib 1,96,160,0,16,2", lines[2]);
		String[] attrib = ScriptRunner.splitString("1, 96,,160", ",");
		assertEquals(3, attrib.length);
		assertEquals("160", attrib[2]);
		String[] indexed = ScriptRunner.splitIndexed("event[12]");
		assertEquals("event", indexed[0]);
		assertEquals("12", indexed[1]);
		Flags.values[12] = 7;
		assertEquals(7, ScriptRunner.parseInt("event[12]"));
		Flags.values[12] = 0;
		assertEquals(-1, ScriptRunner.parseInt("-1"));
		assertEquals(GameMain.gold, ScriptRunner.parseInt("money"));
	}
}
