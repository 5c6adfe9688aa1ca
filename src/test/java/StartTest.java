import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(OnPhone.class)
public class StartTest {
	/** Splash screens, the sound prompt, loading, then the main menu with the data tables loaded. */
	@Test
	public void startsThroughTheSoundPromptToTheMainMenu() {
		Phone.waitForState(12);
		Phone.press(Phone.F1);
		Phone.waitForState(2);
		assertNotNull(GameMain.items);
	}
}
