import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Job 9: the highscore table, and how it orders scores. */
public class HighscoreTest {
	/** A score handed in as the arcade end does shows in the table, which a restart keeps. */
	@Test
	public void tableShowsTheScoreAndIsKeptAfterARestart() throws Exception {
		final Phone phone = MenuJobsTest.start();
		MenuJobsTest.toMainMenu(phone);
		phone.call("DCWind3D", "submitScore", 1200);
		MenuJobsTest.pick(phone, 2);
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 4);
		phone.paint();
		// Places the game has never filled read as 0, so one score gives 1200 followed by four
		// zeros.
		assertArrayEquals(new int[] { 1200, 0, 0, 0, 0 }, table(phone));
		phone.keys('5');
		MenuJobsTest.waitScreen(phone, 2);
		// restart() keeps the records, so the table still holds 1200 after the game loads again.
		assertArrayEquals(new int[] { 1200, 0, 0, 0, 0 }, table(phone.restart()));
	}

	/** Five places, best first; a score below all five displaces none; an equal score takes a place beside its twin. */
	@Test
	public void tableKeepsTheFiveBestInOrder() throws Exception {
		final Phone phone = MenuJobsTest.start();
		// Seven scores for five places: once sorted they are 600, 500, 400, 300, 200, so 150 and
		// 100 drop out.
		for (int score : new int[] { 300, 500, 100, 400, 200, 600, 150 }) {
			phone.call("DCWind3D", "submitScore", score);
		}
		assertArrayEquals(new int[] { 600, 500, 400, 300, 200 }, table(phone));
		phone.call("DCWind3D", "submitScore", 500);
		// The second 500 sits next to the first, and 200 drops off the end.
		assertArrayEquals(new int[] { 600, 500, 500, 400, 300 }, table(phone));
	}

	private static int[] table(Phone phone) throws Exception {
		// Only the first row of the screen's scores is compared.
		return ((int[][]) MenuJobsTest.field(phone.get("Assets", "highscoreScreen"), "scores"))[0];
	}
}
