import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the first start leads through the language list, the message and the sound question to the menu. */
public class StartTest {
	@Test
	public void firstStartReachesTheMainMenu() throws Exception {
		final Phone phone = Phone.start();
		assertEquals(0, phone.screen());
		// the list's soft keys are set on the frame after loading
		phone.waitFor(() -> phone.num("DCWind3D", "nextScreen") == -1);
		phone.keys(Phone.LEFT_SOFT);
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 7);
		phone.keys(Phone.RIGHT_SOFT);
		// Screen 1 takes keys only once nextScreen is back to -1, as on the list.
		phone.waitFor(() -> phone.screen() == 1 && phone.num("DCWind3D", "nextScreen") == -1);
		phone.keys(Phone.LEFT_SOFT);
		// splash, then the intro flight on the first entry to play
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 2 && phone.num("GameScreen", "mode") == 4);
		phone.paint();
		phone.waitFor(() -> phone.num("GameScreen", "phase") == 1);
		// Once the intro flight reaches phase 1, left soft leaves it for screen 2, the main menu.
		phone.keys(Phone.LEFT_SOFT);
		phone.waitFor(() -> phone.screen() == 2);
		phone.paint();
	}
}
