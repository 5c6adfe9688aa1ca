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
		while ((Player2.gameOver || Player2.blockTimer > 0 || Player2.mode > 0) && System.currentTimeMillis() < deadline)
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
		menuEntry(1);
		waitForState(0);
		press(F2);
		waitForState(7);
	}

	/** On the map: F1 opens the menu (state 32), its last tab the system menu (state 3), whose entry is then picked (0 quests .. 5 title). */
	static void systemMenu(int entry) {
		press(F1);
		waitForState(32);
		while (Player2.instance.buyMode != 5)
			press(RIGHT);
		press(CENTRE);
		waitForState(3);
		while (Player2.animFrame != entry)
			press(DOWN);
		press(CENTRE);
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
