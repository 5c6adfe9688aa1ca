import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class ExitTest {
	/** The main menu's exit entry shows its prompt for a moment, then ends the MIDlet. */
	@Test
	public void exitEntryEndsTheGame() throws InterruptedException {
		Phone.menuEntry(5);
		Phone.waitForState(17);
		long deadline = System.currentTimeMillis() + 5000;
		while (GameMIDlet.instance != null && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertNull(GameMIDlet.instance);
	}
}
