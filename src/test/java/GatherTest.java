import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Gathering on the first map: two spots on the grass below the road, tiles (1,11) and (2,11)
 * (/data/yaoc_1.bin). Facing a spot, centre runs the counter (state 45) and gives one material
 * of the scene's enemyLevel list (0..3); the spot is then taken.
 */
@RunWith(OnPhone.class)
public class GatherTest {
	private static MovingSprite hero() {
		return GameMain.npcs[GameMain.activeNpc];
	}

	/** Waits until the map takes the gather key again (hero on a tile, standing). */
	private static void ready() {
		for (int i = 0; i < 100 && (Player2.screenState != 7 || !hero().atCell || hero().state != -1); i++)
			Phone.frames(1);
	}

	/** Presses centre until the message (state 42) has slid out and the map is back. */
	private static void closeMessage() {
		for (int i = 0; i < 8 && Player2.screenState != 7; i++)
			Phone.press(Phone.CENTRE);
		Phone.waitForState(7);
	}

	/** New Game, a tile west along the road, down to the spot: the counter runs, a material goes to the bag, the spot is taken and gives nothing more. */
	@Test
	public void gathersTheSpotBelowTheRoad() {
		Phone.newGame();
		Phone.walkTo(2);
		Phone.press(Phone.DOWN); // the spot blocks the way: the hero only turns to it
		ready();
		assertEquals(32, hero().posX);
		assertEquals(176, hero().posY);
		assertEquals(2, hero().facing);
		Phone.press(Phone.CENTRE);
		assertEquals(45, Player2.screenState);
		Phone.waitForState(42);
		byte material = GameMain.materialBag[0][2];
		assertTrue(material >= 0 && material <= 3);
		assertArrayEquals(new byte[] {1, 2, material}, GameMain.materialBag[0]);
		assertEquals("\u5f97\u5230" + GameMain.rawItems[material].name + "X1", Player2.messages[0]);
		assertEquals(1, MapView.yaoLayer[1][3]);
		assertEquals(0, MapView.yaoLayer[0][3]);
		closeMessage();
		ready();
		Phone.press(Phone.CENTRE);
		Phone.frames(5);
		assertEquals(7, Player2.screenState);
		assertEquals(1, GameMain.materialBag[0][0]);
		assertEquals(0, GameMain.materialBag[1][0]);
		assertEquals(32, hero().posX);
		assertEquals(176, hero().posY);
	}

	/**
	 * A spot is found only one tile straight in front of the hero and while untaken; an untaken
	 * spot blocks the hero, a taken one does not. On map 5 spots below 8 wait for flag 203.
	 */
	@Test
	public void onlyAnUntakenSpotInFrontIsFound() {
		if (!GameMain.gameStarted)
			Phone.newGame();
		MapView map = GameMain.viewport;
		map.loadYaoData(); // both spots untaken
		hero().place(32, 176, 2); // above spot 1, facing down
		assertEquals(1, map.findNearestYao());
		hero().place(48, 192, 3); // right of it, facing left
		assertEquals(1, map.findNearestYao());
		hero().place(32, 208, 0); // below it, facing up
		assertEquals(1, map.findNearestYao());
		hero().place(16, 176, 2); // above spot 0
		assertEquals(0, map.findNearestYao());
		hero().place(32, 176, 1); // next to it, facing away
		assertEquals(-1, map.findNearestYao());
		hero().place(32, 160, 2); // two tiles up
		assertEquals(-1, map.findNearestYao());
		hero().place(48, 176, 2); // diagonal
		assertEquals(-1, map.findNearestYao());
		assertFalse(hero().canMoveTo(32, 191));
		MapView.yaoLayer[1][3] = 1;
		hero().place(32, 176, 2);
		assertEquals(-1, map.findNearestYao());
		assertTrue(hero().canMoveTo(32, 191));

		// map 5, flag 203 still 0: spot 0 only shows the tip
		hero().place(16, 176, 2);
		ready();
		map.mapId = 5;
		Phone.press(Phone.CENTRE);
		map.mapId = 1;
		assertEquals(42, Player2.screenState);
		assertEquals("\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u91c7\u96c6\uff01", Player2.messages[0]);
		assertEquals(0, MapView.yaoLayer[0][3]);
		closeMessage();
	}
}
