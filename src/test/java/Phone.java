import java.util.function.IntConsumer;

/**
 * What a tester does with the phone: press keys (through the emulator's display, as its keypad
 * does) and wait for the game's frames. Used from tests that run on the phone (OnPhone).
 */
public final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5;
	/** The soft keys: F1 and F2 on the emulator's keyboard. */
	static final int F1 = -6, F2 = -7;
	/** The emulator display's keyPressed and keyReleased, handed in by OnPhone. */
	public static IntConsumer keyDown, keyUp;

	static void press(int key) {
		// as a user does, wait until the screen takes keys again (message overlay, key delay)
		long deadline = System.currentTimeMillis() + 5000;
		while ((Player2.messageOpen || Player2.keyDelay > 0 || Player2.keyLock > 0) && System.currentTimeMillis() < deadline)
			sleep(10);
		keyDown.accept(key);
		frames(2);
		keyUp.accept(key);
		frames(3);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** Holds a key down for the given number of frames (walking). */
	static void hold(int key, int frames) {
		keyDown.accept(key);
		frames(frames);
		keyUp.accept(key);
		frames(2);
	}

	/** Goes from wherever the start left the phone to the main menu (state 2). */
	static void mainMenu() {
		long deadline = System.currentTimeMillis() + 20000;
		while (Player2.screenState != 2 && Player2.screenState != 12 && System.currentTimeMillis() < deadline)
			sleep(10);
		if (Player2.screenState == 12)
			press(F1);
		waitForState(2);
	}

	/** Picks the main menu's entry (0 continue, 1 new game, 2 sound, 3 help, 4 about, 5 exit). */
	static void menuEntry(int entry) {
		mainMenu();
		while (Player2.animFrame != entry)
			press(DOWN);
		press(CENTRE);
	}

	/** New Game from the main menu, the intro skipped with F2, to the first map (state 7). */
	static void newGame() {
		if (Player2.screenState == 7)
			systemMenu(5); // from the map: back to the title first
		menuEntry(1);
		waitForState(0);
		press(F2);
		waitForState(7);
	}

	/** On the map: F1 opens the menu (state 32), its last tab the system menu (state 3), whose entry is then picked (0 quests .. 5 title). */
	static void systemMenu(int entry) {
		press(F1);
		waitForState(32);
		while (Player2.instance.systemMenuCursor != 5)
			press(RIGHT);
		press(CENTRE);
		waitForState(3);
		while (Player2.animFrame != entry)
			press(DOWN);
		press(CENTRE);
	}

	/** Walks the hero along the first map's road (tile row 10) to the given tile column. */
	static void walkTo(int column) {
		frames(10); // the map takes keys a few frames after it shows
		MovingSprite hero = GameMain.npcs[GameMain.activeNpc];
		int key = hero.posX < column * 16 ? RIGHT : LEFT;
		long deadline = System.currentTimeMillis() + 10000;
		keyDown.accept(key);
		// let go half a tile early: the hero finishes the step it is in
		while (Math.abs(hero.posX - column * 16) > 8 && System.currentTimeMillis() < deadline)
			frames(1);
		keyUp.accept(key);
		frames(10);
	}

	/**
	 * Talks to the person above the hero and presses on through the talk (10) and its messages
	 * (42) until neither has shown for a few frames (the script runs on the map between them).
	 */
	static void talkUp() {
		press(UP);
		press(CENTRE);
		for (int quiet = 0, i = 0; quiet < 5 && i < 60; i++) {
			if (Player2.screenState == 10 || Player2.screenState == 42) {
				press(CENTRE);
				quiet = 0;
			} else {
				frames(2);
				quiet++;
			}
		}
	}

	/** New Game, then the smith's gift (a socketed 铁剑 and two 生命石), back on the map. */
	static void smithsGift() {
		newGame();
		walkTo(18);
		talkUp();
		waitForState(35);
		press(F2);
		waitForState(7);
	}

	/** New Game, then the villager's 100 gold (column 6), back on the map. */
	static void villagersGold() {
		newGame();
		walkTo(6);
		talkUp();
	}

	/** Opens the map menu (F1, state 32) and enters its entry (0 status .. 2 bag, 3 craft, 4 seal, 5 system). */
	static void mapMenu(int entry) {
		press(F1);
		waitForState(32);
		while (GameMain.player.systemMenuCursor != entry)
			press(RIGHT);
		press(CENTRE);
	}

	/** Opens the bag (map menu entry 2) on a tab (0 equipment, 1 items, 2 materials), cursor on row 0 (state 25). */
	static void openBag(int tab) {
		mapMenu(2);
		waitForState(24);
		while (GameMain.player.bagTab != tab)
			press(RIGHT);
		press(DOWN);
		waitForState(25);
	}

	/** Waits until the game has painted the given number of frames. */
	static void frames(int count) {
		int end = Player2.blinkTick + count;
		long deadline = System.currentTimeMillis() + 200L * count + 2000;
		while (Player2.blinkTick < end && System.currentTimeMillis() < deadline)
			sleep(5);
	}

	/** Waits up to 20 s for the screen state, failing the test when it never comes. */
	static void waitForState(int state) {
		long deadline = System.currentTimeMillis() + 20000;
		while (Player2.screenState != state) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("screen state " + Player2.screenState + ", expected " + state);
			sleep(10);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
