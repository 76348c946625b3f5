import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** Job 5, the city career, and the city's rules: scores of placed buildings, milestones, ranks, the record. */
public class CareerTest {
	/** Story, city menus, a Cabin level, a capture, placing it, a restart, then a new career. */
	@Test
	public void careerCapturesABuildingPlacesItAndKeepsItUntilANewCareer() throws Exception {
		final Phone phone = cityOnFirstStart();
		command(phone, 4004); // Done looking around
		ok(phone);
		phone.keys('5'); // Build
		ok(phone);
		phone.keys('5'); // Homes
		ok(phone);
		phone.keys('5'); // Cabin: one of its levels
		// The skip command is only offered once the flyover is running.
		phone.waitFor(() -> (Boolean) phone.get("GameScreen", "flyoverActive"));
		command(phone, 14); // skips the flyover
		ok(phone);
		// grow the tornado to the Cabin's size and swing it around a Cabin; the capture is the game's own
		phone.set("WindScene", "windLevel", 20f);
		phone.waitFor(() -> phone.num("WindScene", "stage") >= 1);
		final Object cabin = building(phone, 0);
		// cameraPos is changed in place, so the game's own update sees the new x and z.
		final Object pivot = phone.get("WindScene", "cameraPos");
		set(pivot, "x", get(get(cabin, "position"), "x"));
		set(pivot, "z", get(get(cabin, "position"), "z"));
		phone.waitFor(() -> ((Vector<?>) phone.get("CityGame", "pendingBuildings")).size() == 1);
		// Zero time left ends the level and brings up the time's-up dialog.
		phone.set("GameScreen", "timeLeft", 0f);
		phone.waitFor(() -> !(Boolean) phone.get("GameScreen", "messageVisible") && phone.get("GameScreen", "dialog") != null);
		command(phone, 1); // time's up: back to the city
		phone.waitFor(() -> phone.num("GameScreen", "phase") == 1 && (Boolean) city(phone, "isActive"));
		assertEquals(1, phone.num("CityGame", "turn"));
		assertEquals("the captured building waits", 1, phone.num("CityGame", "state"));
		ok(phone);
		phone.keys('5'); // Place
		ok(phone);
		assertEquals("preview score", 10, phone.num("CityGame", "previewScore"));
		// cells is indexed [col][row], so this is column 0, row 1.
		final Object road = ((Object[][]) phone.get("Terrain", "cells"))[0][1];
		set(road, "tileType", 3); // its right-hand row is road
		phone.keys('8');
		command(phone, 4001); // Place, on the road
		set(road, "tileType", 0);
		phone.keys('2');
		// Waits until the cursor is back at x 10 or the state has changed, so a placement on the
		// blocked spot would show up.
		phone.waitFor(() -> phone.num("CityGame", "gridX") == 10 || phone.num("CityGame", "state") != 2);
		assertEquals("not placed on a blocked spot", 2, phone.num("CityGame", "state"));
		assertEquals(0, city(phone).size());
		phone.keys('5');
		phone.waitFor(() -> phone.num("CityGame", "score") == 10);
		ok(phone); // 10 points unlock the Barn
		assertEquals(4, phone.num("CityGame", "state"));
		phone.paint();
		phone.keys('5');
		ok(phone);
		assertFalse((Boolean) city(phone, "isLocked", 4));
		assertArrayEquals(new short[] { 0, 10, 10, 10, 0, 0, 0, 0 }, (short[]) city(phone).get(0));
		phone.paint();

		// The restart reads the saved career back.
		final Phone again = phone.restart();
		assertEquals(1, city(again).size());
		assertEquals(10, again.num("CityGame", "score"));
		assertTrue("the story is not told again", ((boolean[]) again.get("CityGame", "unlocked"))[25]);
		toMainMenu(again);
		again.keys('8', '5');
		again.waitFor(() -> again.screen() == 13);
		again.keys('8', '8', '8', '5'); // New Career
		again.waitFor(() -> again.screen() == 14);
		command(again, 2);
		again.waitFor(() -> again.screen() == 13);
		// After New Career is confirmed, a fresh start finds the record wiped.
		final Phone fresh = again.restart();
		assertEquals(0, city(fresh).size());
		assertEquals(0, fresh.num("CityGame", "bestScore"));
		assertFalse(((boolean[]) fresh.get("CityGame", "unlocked"))[25]);
	}

	/** A home's score: halved next to any building, raised by businesses and public buildings in reach, halved without power. */
	@Test
	public void placedBuildingsScoreByNeighboursInfluenceAndPower() throws Exception {
		final Phone phone = cityOnFirstStart();
		assertEquals(10, score(phone, 0, 10, 10));
		// Two cabins side by side each score half, 5 + 5.
		assertEquals("neighbours halve", 10, score(phone, 0, 10, 10, 0, 11, 10));
		assertEquals(20, score(phone, 0, 10, 10, 0, 12, 10));
		assertEquals("barn in reach", 14, score(phone, 0, 10, 10, 4, 12, 10));
		assertEquals("barn next door", 8, score(phone, 0, 10, 10, 4, 11, 10));
		assertEquals("barn out of reach", 10, score(phone, 0, 10, 10, 4, 16, 10));
		assertEquals("community hall, one public type", 16, score(phone, 0, 10, 10, 8, 12, 10));
		assertEquals("opera house: city-wide only", 11, score(phone, 0, 10, 10, 11, 14, 14));
		assertEquals("house without power", 10, score(phone, 1, 10, 10));
		assertEquals("house with power", 20, score(phone, 1, 10, 10, 14, 13, 10));
		city(phone, "removeBuilding", city(phone).lastElement());
		assertEquals("plant demolished", 10, score(phone));
		// a building placed over another replaces it
		assertEquals(0, score(phone, 0, 10, 10, 4, 10, 10));
		assertEquals(4, ((short[]) city(phone).get(0))[0]);
		assertEquals(1, city(phone).size());
		// outside the ground and the edge rows of road cells cannot be built on
		assertTrue((Boolean) city(phone, "isBlocked", 20, 5));
		assertTrue((Boolean) city(phone, "isBlocked", 5, 20));
		assertFalse((Boolean) city(phone, "isBlocked", 9, 5));
		final Object cell = ((Object[][]) phone.get("Terrain", "cells"))[0][0];
		set(cell, "tileType", 3);
		assertTrue((Boolean) city(phone, "isBlocked", 9, 5));
		assertFalse((Boolean) city(phone, "isBlocked", 8, 9));
		set(cell, "tileType", 0);
		// the record keeps a big building's full health
		score(phone, 12, 10, 10);
		city(phone, "save");
		// score() gave it buildingStats[12][0] as health; index 3 of the saved record must still
		// hold 175 after the restart.
		assertEquals(175, ((short[]) city(phone.restart()).get(0))[3]);
	}

	/** Milestones unlock types and trophies; every fourth turn the rank screen; ranks follow score per turn. */
	@Test
	public void milestonesUnlockAndEveryFourthTurnRanksTheCity() throws Exception {
		final Phone phone = cityOnFirstStart();
		assertFalse((Boolean) city(phone, "isLocked", 0));
		assertTrue((Boolean) city(phone, "isLocked", 4));
		score(phone, 0, 6, 10, 0, 10, 10, 0, 14, 10);
		city(phone, "refreshScore");
		ok(phone); // 10: the Barn
		phone.keys('5');
		ok(phone);
		ok(phone); // 30: the first trophy and more land
		phone.keys('5');
		phone.waitFor(() -> phone.num("CityGame", "state") == 0 && phone.num("GameScreen", "phase") == 1);
		assertEquals(30, phone.num("CityGame", "bestScore"));
		assertFalse((Boolean) city(phone, "isLocked", 4));
		assertTrue((Boolean) city(phone, "isLocked", 1));
		assertEquals(1, city(phone, "trophyLevel"));
		assertEquals(720, phone.num("CityGame", "visibleRadius"));

		// From turn 2, the first nextTurn stays in the city and the second opens the rank screen,
		// phase 6.
		phone.set("CityGame", "turn", 2);
		city(phone, "nextTurn");
		assertEquals(1, phone.num("GameScreen", "phase"));
		city(phone, "nextTurn");
		phone.waitFor(() -> phone.num("GameScreen", "phase") == 6);
		ok(phone);
		command(phone, 1); // the news, then the ranking
		phone.waitFor(() -> phone.num("GameScreen", "introStep") == 1);
		phone.paint();
		assertEquals(19, phone.num("CityGame", "rank"));
		command(phone, 1);
		phone.waitFor(() -> phone.num("GameScreen", "phase") == 1 && (Boolean) city(phone, "isActive"));
		assertEquals(4, phone.num("CityGame", "turn"));

		// Rank follows score per turn. 40 over 4 turns (10 a turn) lifts it to 18, the same 40
		// over 8 turns leaves it at 19, and 1200 over 4 reaches 0 and the final turn.
		assertEquals(19, rank(phone, 4, 39));
		assertEquals(18, rank(phone, 4, 40));
		assertEquals(19, rank(phone, 8, 40));
		assertEquals(1, rank(phone, 4, 1199));
		assertFalse((Boolean) phone.get("CityGame", "finalTurnReached"));
		assertEquals(0, rank(phone, 4, 1200));
		assertTrue((Boolean) phone.get("CityGame", "finalTurnReached"));
		city(phone, "reset"); // a new career starts at the bottom
		assertEquals(19, phone.num("CityGame", "rank"));
		assertEquals(19, phone.num("CityGame", "previousRank"));
	}

	private static Phone cityOnFirstStart() throws Exception {
		final Phone phone = Phone.start();
		phone.waitFor(() -> phone.num("DCWind3D", "nextScreen") == -1);
		phone.keys(Phone.LEFT_SOFT);
		toMainMenu(phone);
		phone.keys('8', '5');
		phone.waitFor(() -> phone.screen() == 13);
		command(phone, 7); // no tutorial
		phone.waitFor(() -> !(Boolean) phone.get("DCWind3D", "dialogShown"));
		phone.keys('8', '5'); // City Career
		phone.waitFor(() -> phone.num("GameScreen", "phase") == 5);
		phone.paint();
		command(phone, 14); // skips the story
		phone.waitFor(() -> phone.num("GameScreen", "phase") == 1 && (Boolean) city(phone, "isActive"));
		ok(phone);
		return phone;
	}

	/** From the message (or the language list just passed) to the main menu, past the intro flight. */
	private static void toMainMenu(Phone phone) throws Exception {
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 7);
		phone.keys(Phone.RIGHT_SOFT);
		phone.waitFor(() -> phone.screen() == 1);
		phone.keys(Phone.LEFT_SOFT);
		phone.waitFor(() -> phone.num("GameScreen", "mode") == 4 && phone.num("GameScreen", "phase") == 1);
		command(phone, 14);
		phone.waitFor(() -> phone.screen() == 2);
	}

	/** Closes the next dialog. */
	private static void ok(Phone phone) throws Exception {
		// Waiting for the dialog to close keeps the next key press from landing on it.
		phone.waitFor(() -> phone.get("GameScreen", "dialog") != null);
		command(phone, 1);
		phone.waitFor(() -> phone.get("GameScreen", "dialog") == null);
	}

	/** Presses the soft key that carries this command, once it does. */
	private static void command(Phone phone, int id) throws Exception {
		// The left key wins when both soft keys carry the id.
		phone.waitFor(() -> ((int[]) phone.get("Assets", "softKeyCommands"))[0] == id || ((int[]) phone.get("Assets", "softKeyCommands"))[1] == id);
		phone.keys(((int[]) phone.get("Assets", "softKeyCommands"))[0] == id ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
	}

	/** Calls a static method of CityGame through a method handle (reflection's generated accessors fail under the MIDlet class loader). */
	private static Object city(Phone phone, String method, Object... args) throws Exception {
		// Matches by name and argument count only, so the first such overload found is used.
		for (Method m : phone.type("CityGame").getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
				} catch (Throwable e) {
					throw new Exception(e);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	private static Vector<?> city(Phone phone) throws Exception {
		return (Vector<?>) phone.get("CityGame", "placedBuildings");
	}

	/** The city's score, as the game computes it; given buildings (type, x, y each), a new city of them at full health. */
	private static int score(Phone phone, int... buildings) throws Exception {
		// With no triples, the current city is scored as it stands.
		if (buildings.length > 0) {
			phone.set("CityGame", "placedBuildings", new Vector<Object>());
		}
		for (int i = 0; i < buildings.length; i += 3) {
			// Each building gets its type's first buildingStats value as health.
			final int health = ((int[][]) phone.get("GameTables", "buildingStats"))[buildings[i]][0];
			city(phone, "placeBuilding", (short) buildings[i], (short) health, (short) buildings[i + 1], (short) buildings[i + 2]);
		}
		return (Integer) city(phone, "computeScore", city(phone));
	}

	private static int rank(Phone phone, int turn, int score) throws Exception {
		phone.set("CityGame", "turn", turn);
		phone.set("CityGame", "score", score); // the shown score stays there
		// Score, target and shown score are set equal so updateRank sees a settled value.
		phone.set("CityGame", "targetScore", score);
		phone.set("CityGame", "shownScore", (float) score);
		city(phone, "updateRank");
		return phone.num("CityGame", "rank");
	}

	/** A building of this type not yet taken, on the level's ground. */
	private static Object building(Phone phone, int type) throws Exception {
		for (Object[] row : (Object[][]) phone.get("Terrain", "cells")) {
			for (Object cell : row) {
				for (Object enemy : (Vector<?>) get(cell, "enemies")) {
					if ((Integer) get(enemy, "category") == 0 && (Integer) get(enemy, "subtype") == type) {
						return enemy;
					}
				}
			}
		}
		throw new AssertionError("no building of type " + type);
	}

	private static Object get(Object target, String name) throws Exception {
		// getDeclaredField sees only the object's own class, not inherited fields.
		final Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		final Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
