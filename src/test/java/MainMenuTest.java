import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class MainMenuTest {
	/** Sound entry: left and right change the volume in steps of 20 within 0..100; F2 goes back. */
	@Test
	public void soundSettingsChangeTheVolume() {
		Phone.menuEntry(2);
		Phone.waitForState(4);
		int volume = MusicPlayer.volume;
		Phone.press(Phone.LEFT);
		assertEquals(Math.max(0, volume - 20), MusicPlayer.volume);
		Phone.press(Phone.RIGHT, 6);
		assertEquals(100, MusicPlayer.volume);
		Phone.press(Phone.F2);
		Phone.waitForState(2);
	}

	/** Help entry: its pages turn with right and stop at the last one. */
	@Test
	public void helpPagesTurn() {
		Phone.menuEntry(3);
		Phone.waitForState(5);
		Phone.frames(2);
		assertTrue(Player2.pageCount > 1);
		Phone.press(Phone.RIGHT, Player2.pageCount + 1);
		assertEquals(Player2.pageCount - 1, Player2.animFrame);
		Phone.press(Phone.F2);
		Phone.waitForState(2);
	}

	/** Continue with no save: the slot screen answers that there is no record and stays. */
	@Test
	public void continueWithoutASaveSaysSo() {
		Phone.menuEntry(0);
		Phone.waitForState(43);
		Phone.press(Phone.CENTRE);
		Phone.frames(3);
		assertEquals(43, Player2.screenState);
		assertEquals("\u6ca1\u6709\u8bb0\u5f55", Player2.messages[0]);
		Phone.press(Phone.F2);
		Phone.waitForState(2);
	}

	/** F2 on the main menu lists the other games; right walks the list and wraps. */
	@Test
	public void moreGamesListWraps() {
		Phone.mainMenu();
		Phone.press(Phone.F2);
		Phone.waitForState(115);
		int games = Player2.instance.gameNames.length;
		Phone.press(Phone.RIGHT, games);
		assertEquals(0, Player2.animFrame);
		Phone.press(Phone.F2);
		Phone.waitForState(2);
	}
}
