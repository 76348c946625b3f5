import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** The rules of the tornado game: level reading and terrain heights (Terrain), growth (WindScene), hits (Enemy). */
public class TornadoRulesTest {
	/** Every level id 0-28 loads through the game's loading loop to the end of its map (the start point, read last,
	 * is the map's centre); ids past the last map wrap round to the first. */
	@Test
	public void everyLevelLoadsToTheEndOfItsMap() throws Exception {
		final Phone phone = PlayModesTest.toIntroFlight();
		int firstBuildings = -1;
		// The loop runs to 29, one past the last id, to check the wrap to map 0.
		for (int level = 0; level <= 29; level++) {
			final int map = level % 29;
			phone.set("GameScreen", "currentLevel", level); // what GameScreen.setLevel does; the game loop loads it
			phone.set("GameScreen", "loadStep", 0);
			phone.set("GameScreen", "phase", 0);
			phone.waitFor(() -> phone.num("GameScreen", "loadStep") == 7 && phone.num("GameScreen", "phase") == 1);
			assertEquals(map, phone.num("Terrain", "mapIndex"));
			// Level 26 is the city, with a 2-cell grid; every other level uses 4.
			final int grid = level == 26 ? 2 : 4;
			assertEquals(grid, phone.num("Terrain", "gridSize"));
			// The centre is grid * 400: 1600 on a 4 grid, 800 on the city's 2.
			assertEquals("level " + level, grid * 400, (Float) PlayModesTest.field(phone.get("Terrain", "playerPosition"), "x"), 0);
			assertEquals("level " + level, grid * 400, (Float) PlayModesTest.field(phone.get("Terrain", "playerPosition"), "z"), 0);
			int buildings = 0;
			for (Object[] column : (Object[][]) phone.get("Terrain", "cells")) {
				for (Object cell : column) {
					for (Object enemy : (Vector<?>) PlayModesTest.field(cell, "enemies")) {
						// Only category 0 counts as a building.
						buildings += (Integer) PlayModesTest.field(enemy, "category") == 0 ? 1 : 0;
					}
				}
			}
			assertEquals("level " + level, level == 26, buildings == 0); // the city ground is bare
			firstBuildings = level == 0 ? buildings : firstBuildings;
			// Id 29 loads map 0 again, so it must hold as many buildings as level 0.
			assertTrue(level < 29 || buildings == firstBuildings);
		}
	}

	/** Between two height samples the terrain eases in and out (half-cosine), along x and along z. */
	@Test
	public void heightEasesBetweenSamples() throws Exception {
		final Phone phone = PlayModesTest.toIntroFlight();
		final float[][] heights = (float[][]) phone.get("Terrain", "heights");
		final float cell = (Float) phone.get("Terrain", "worldSize") / (heights.length - 1);
		int i = 0;
		for (int c = 1; c < heights.length - 1; c++) {
			// Picks the steepest step along row z = 2, where easing and a straight line differ
			// most.
			i = Math.abs(heights[c + 1][2] - heights[c][2]) > Math.abs(heights[i + 1][2] - heights[i][2]) ? c : i;
		}
		final float low = heights[i][2], high = heights[i + 1][2];
		assertEquals(low, height(phone, i * cell, 2 * cell), 0.001);
		assertEquals((low + high) / 2, height(phone, (i + 0.5f) * cell, 2 * cell), 0.001);
		// A quarter of the way, the half-cosine gives (1 - cos 45°) / 2, about 0.146 of the rise,
		// not 0.25.
		assertEquals(low + (high - low) * (1 - Math.cos(Math.PI / 4)) / 2, height(phone, (i + 0.25f) * cell, 2 * cell), 0.001);
		// Halfway between rows 1 and 2, cos 90° = 0, so the height is the plain mean.
		assertEquals((heights[3][1] + heights[3][2]) / 2, height(phone, 3 * cell, 1.5f * cell), 0.001);
		assertEquals(heights[0][2], height(phone, -100, 2 * cell), 0.001); // outside the world: its edge
	}

	/** A point at the edge of the view, near the camera or far from it, is drawn at the edge of the 3D view
	 * (where the HUD puts labels and gauges over it). */
	@Test
	public void pointsAtTheEdgeOfTheViewProjectToTheEdgeOfTheScreen() throws Exception {
		final Phone phone = PlayModesTest.toMainMenu();
		// The camera sits at the origin, looks down -z, with +y up.
		phone.call("Scene3D", "placeCamera", 0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
		phone.call("Scene3D", "setFieldOfView", 90f);
		final float aspect = (Float) phone.get("Scene3D", "aspect");
		for (float depth : new float[] { 10, 1000 }) {
			// At 90°, tan 45° = 1, so x = depth * aspect and y = depth lie on the edges at any
			// depth.
			final float[] right = { depth * aspect, 0, -depth, 1 }, top = { 0, depth, -depth, 1 };
			phone.call("Scene3D", "projectPoint", right);
			phone.call("Scene3D", "projectPoint", top);
			// Within half a pixel: the right edge is viewportWidth, the top is viewportY.
			assertEquals("depth " + depth, phone.num("Scene3D", "viewportWidth"), right[0], 0.5);
			assertEquals("depth " + depth, phone.num("Scene3D", "viewportY"), top[1], 0.5);
		}
	}

	/** The tornado grows one size a frame while its distance reaches the next threshold, up to size 5, and shrinks
	 * one a frame while it is below the last one it passed, also when it drops past two at once. */
	@Test
	public void tornadoGrowsAndShrinksBetweenThresholds() throws Exception {
		final Phone phone = PlayModesTest.toMainMenu();
		final int[] thresholds = (int[]) phone.get("GameTables", "thresholds");
		phone.call("WindScene", "init", phone.get("Terrain", "playerPosition"));
		assertEquals(0, sizeAt(phone, thresholds[0] - 1));
		// Size n is reached exactly at thresholds[n - 1].
		assertEquals(1, sizeAt(phone, thresholds[0]));
		for (int size = 2; size <= 5; size++) {
			assertEquals(size, sizeAt(phone, 1000));
		}
		// The distance is clamped to the top threshold, so size 5 holds.
		assertEquals(5, sizeAt(phone, 1000));
		assertEquals(thresholds[5], (Float) phone.get("WindScene", "windLevel"), 0);
		// A distance just under thresholds[3] takes two frames to bring size 5 down to 3. It then
		// holds, since it is still above thresholds[2].
		assertEquals(4, sizeAt(phone, thresholds[3] - 1));
		assertEquals(3, sizeAt(phone, thresholds[3] - 1));
		assertEquals(3, sizeAt(phone, thresholds[3] - 1));
		for (int size = 2; size >= 0; size--) {
			assertEquals(size, sizeAt(phone, 0));
		}
		assertEquals(60, (Float) phone.get("WindScene", "targetDistance"), 0);
	}

	/** Arcade: a building takes damage only inside its box (8x faster than elsewhere) and breaks into 100 points
	 * times the combo, which then rises; a small object is taken within 70 for 50 points; bonus items fill the
	 * tornado or add time. Career and tutorial: circling close round the chosen type captures it, running over it
	 * damages it. */
	@Test
	public void buildingsBreakSmallObjectsAndBonusesAreTakenBuildingsAreCaptured() throws Exception {
		final Phone phone = PlayModesTest.toMainMenu();
		final Constructor<?> enemy = phone.type("Enemy").getConstructor(int.class, int.class, float.class, float.class, float.class, float.class);
		final Method hit = phone.type("Enemy").getMethod("checkHit", float.class, phone.type("Vec3"));
		phone.call("WindScene", "init", phone.get("Terrain", "playerPosition")); // size 0
		phone.set("GameScreen", "mode", 1);
		phone.set("GameScreen", "score", 0);
		final Object cabin = enemy.newInstance(0, 0, 1000f, 0f, 1000f, 0f), barn = enemy.newInstance(0, 4, 1000f, 0f, 1000f, 0f);
		// 45 off the centre is outside the box: no damage.
		assertFalse((Boolean) hit.invoke(cabin, 0.1f, point(phone, 1045, 1000))); // beside it (no capture in arcade)
		assertEquals(0, (Float) PlayModesTest.field(cabin, "damage"), 0);
		assertFalse((Boolean) hit.invoke(cabin, 0.1f, point(phone, 1030, 1000)));
		// 0.1 s * 0.6 * 8 = 0.48 inside the box.
		assertEquals(0.1f * 0.6f * 8, (Float) PlayModesTest.field(cabin, "damage"), 0.0001);
		assertFalse((Boolean) PlayModesTest.field(cabin, "done"));
		hit.invoke(cabin, 1f, point(phone, 1030, 1000));
		assertTrue((Boolean) PlayModesTest.field(cabin, "done"));
		assertEquals(100, phone.num("GameScreen", "score"));
		hit.invoke(barn, 1f, point(phone, 1000, 970));
		// The barn gives 100 * 2 = 200 at multiplier 2, which then rises to 3.
		assertEquals(300, phone.num("GameScreen", "score")); // the combo doubles it
		assertEquals(3, phone.num("WindScene", "multiplier"));
		final Object prop = enemy.newInstance(5, 18, 1000f, 0f, 1000f, 0f);
		// 80 away is beyond the 70 reach; 50 is within it, for 50 points.
		assertFalse((Boolean) hit.invoke(prop, 0.1f, point(phone, 1080, 1000)));
		assertTrue((Boolean) hit.invoke(prop, 0.1f, point(phone, 1050, 1000)));
		assertEquals(350, phone.num("GameScreen", "score"));
		final Object fullSize = enemy.newInstance(6, 1, 1000f, 0f, 1000f, 0f), time = enemy.newInstance(6, 4, 1000f, 0f, 1000f, 0f);
		assertTrue((Boolean) hit.invoke(fullSize, 0.1f, point(phone, 1000, 1000)));
		// The full-size bonus sets the distance to the top threshold.
		assertEquals(((int[]) phone.get("GameTables", "thresholds"))[5], (Float) phone.get("WindScene", "windLevel"), 0);
		final float timeLeft = (Float) phone.get("GameScreen", "timeLeft");
		assertTrue((Boolean) hit.invoke(time, 0.1f, point(phone, 1000, 1000)));
		assertEquals(timeLeft + 10, (Float) phone.get("GameScreen", "timeLeft"), 0.001);

		phone.set("GameScreen", "mode", 2);
		phone.set("CityGame", "chosenType", 0);
		assertEquals(1, sizeAt(phone, 20)); // cabins need size 1
		final Object captured = enemy.newInstance(0, 0, 1000f, 0f, 1000f, 0f), hurt = enemy.newInstance(0, 0, 1000f, 0f, 1000f, 0f);
		// 100 away is outside the damage box. One second fills the gauge to 0.4; two more pass 1
		// and capture it.
		assertFalse((Boolean) hit.invoke(captured, 1f, point(phone, 1100, 1000))); // the gauge fills (0.4 a second)
		assertTrue((Boolean) hit.invoke(captured, 2f, point(phone, 1100, 1000)));
		assertEquals(0, (Float) PlayModesTest.field(captured, "damage"), 0);
		assertFalse((Boolean) hit.invoke(hurt, 1f, point(phone, 1030, 1000)));
		// Running over it for one second gives 0.9 damage in career.
		assertEquals(0.9f, (Float) PlayModesTest.field(hurt, "damage"), 0.0001);
	}

	/** The tornado's size after one frame at that distance (WindScene.update, standing still). */
	private static int sizeAt(Phone phone, float distance) throws Exception {
		phone.set("WindScene", "windLevel", distance);
		// dt of 0.01 s; true is the standing-still case.
		phone.call("WindScene", "update", 0.01f, true);
		return phone.num("WindScene", "stage");
	}

	private static float height(Phone phone, float x, float z) throws Exception {
		return (Float) phone.call("Terrain", "heightAt", x, z);
	}

	private static Object point(Phone phone, float x, float z) throws Exception {
		return phone.type("Vec3").getConstructor(float.class, float.class, float.class).newInstance(x, 0f, z);
	}
}
