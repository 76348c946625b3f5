import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 4, 6, 7, 8: arcade rounds, the tutorial, the intro flight, cheats and test levels, played with the keys. */
public class PlayModesTest {
	/** Job 4: round 1 on level 27 is cleared by steering into the buildings, its time left turns into score, round 2
	 * plays level 28; when its time runs out the rank text and the score show and the score goes to the highscores. */
	@Test
	public void arcadeRoundsEndWithRankAndHighscore() throws Exception {
		final Phone phone = toMainMenu();
		phone.keys('8', '5');
		menu(phone, 13);
		soft(phone, 1, 7); // declines the tutorial
		phone.waitFor(() -> !(Boolean) phone.get("DCWind3D", "dialogShown"));
		phone.keys('5'); // Arcade
		phone.waitFor(() -> phone.num("GameScreen", "phase") == 5); // the story, first time only
		soft(phone, 0, 14);
		phone.waitFor(() -> phone.num("GameScreen", "phase") == 1 && (Boolean) phone.get("GameScreen", "flyoverActive"));
		assertEquals(27, phone.num("GameScreen", "currentLevel"));
		assertEquals(30, phone.num("GameScreen", "timeLeft"));
		phone.keys('5'); // skips the flyover
		phone.waitFor(() -> dialogText(phone) != null);
		assertTrue(dialogText(phone).contains(phone.call("Assets", "formatString", text(phone, 166), new String[] { "1" }).toString()));
		int multiplier = 1;
		while (!(Boolean) phone.get("Terrain", "finished")) {
			// Buildings are taken nearest first until Terrain reports the level finished. The
			// largest multiplier seen shows whether a combo happened.
			final Object building = nearest(phone, 0);
			steerTo(phone, xz(field(building, "position")), () -> (Boolean) field(building, "done"));
			multiplier = Math.max(multiplier, phone.num("WindScene", "multiplier"));
		}
		assertTrue("combo", multiplier >= 2);
		// The soft key below is meant for the tally, so the test waits until no message covers it.
		phone.waitFor(() -> (Boolean) phone.get("GameScreen", "tallying") && !(Boolean) phone.get("GameScreen", "messageVisible"));
		final int seconds = phone.num("GameScreen", "timeLeft"), score = phone.num("GameScreen", "score");
		soft(phone, 0, 1); // the whole time left at once
		phone.waitFor(() -> phone.num("GameScreen", "timeLeft") == 0);
		// Each second left is worth 50, less 50 for slack. For example, 12 s and a score of 3000
		// need at least 3550.
		assertTrue(phone.num("GameScreen", "score") >= score + seconds * 50 - 50);
		// The tally may stop once more after the time reaches 0 and need a second confirm.
		if ((Boolean) phone.get("GameScreen", "tallying")) {
			soft(phone, 0, 1);
		}
		phone.waitFor(() -> phone.num("GameScreen", "round") == 1 && phone.num("GameScreen", "phase") == 1);
		assertEquals(28, phone.num("GameScreen", "currentLevel"));
		phone.keys('5');
		phone.waitFor(() -> dialogText(phone) != null);
		soft(phone, 0, 1);
		// The value must be a Float, because timeLeft is set through reflection.
		phone.set("GameScreen", "timeLeft", 0.5f); // a shorter round
		phone.waitFor(() -> (Boolean) phone.get("GameScreen", "levelFinished"));
		final int total = phone.num("GameScreen", "score");
		int rank = 0;
		// rank is the first index whose rankScores entry is at least the total. For example,
		// limits of 1000 and 5000 and a total of 3000 give rank 1.
		while (total > ((int[]) phone.get("GameTables", "rankScores"))[rank]) {
			rank++;
		}
		// Arrays.toString of the dialog's two lines gives "[text, null]", so the second line is
		// expected to be empty.
		assertEquals(Arrays.toString(new String[] {
				phone.call("Assets", "formatString", text(phone, 163), new String[] { "" + total, text(phone, 138 + rank) }).toString(), null }),
				dialogText(phone));
		soft(phone, 0, 1);
		menu(phone, 2);
		// The records were cleared at the start, so the first int of "hs" is this run's total.
		assertEquals(total, new DataInputStream(new ByteArrayInputStream((byte[]) phone.call("Assets", "loadRecord", "hs"))).readInt());
	}

	/** Job 6: the mode menu offers the tutorial the first time; its five steps show their hints and end on their own
	 * goals (surviving, steering onto an object, growing, wrecking every building, capturing the cabin). */
	@Test
	public void tutorialStepsShowTheirHintsAndEnd() throws Exception {
		final Phone phone = toMainMenu();
		phone.keys('8', '5');
		menu(phone, 13);
		// The tutorial offer comes up only on the first visit to the mode menu.
		assertTrue((Boolean) phone.get("DCWind3D", "dialogShown"));
		soft(phone, 0, 2);
		closeDialog(phone, 18);
		assertEquals(7, phone.num("GameScreen", "currentLevel"));
		phone.set("GameScreen", "timeLeft", 0.5f); // instead of 9 s among the hunters
		closeDialog(phone, 19);
		closeDialog(phone, 20);
		phone.set("GameScreen", "firstHintTimer", 0.1f); // the hints come sooner
		closeDialog(phone, 21);
		final DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
		display.keyPressed('5'); // holding 5 turns the tornado the other way
		phone.set("GameScreen", "secondHintTimer", 0.5f);
		closeDialog(phone, 22);
		display.keyReleased('5');
		closeDialog(phone, 23);
		steerOnto(phone, 5);
		closeDialog(phone, 24);
		closeDialog(phone, 26);
		phone.set("WindScene", "windLevel", 14f); // one object grows it
		while (dialogText(phone) == null) {
			steerOnto(phone, 5); // grows the tornado
		}
		closeDialog(phone, 27);
		closeDialog(phone, 28);
		closeDialog(phone, 29);
		for (Object[] column : (Object[][]) phone.get("Terrain", "cells")) {
			for (Object cell : column) {
				for (Object enemy : (Vector<?>) field(cell, "enemies")) {
					// Setting damage to 0.2 below the threshold lets a short contact wreck the
					// building.
					enemy.getClass().getField("damage").set(enemy, (Float) field(enemy, "threshold") - 0.2f); // shorter wrecking
				}
			}
		}
		while (dialogText(phone) == null) {
			steerOnto(phone, 0);
		}
		closeDialog(phone, 30);
		closeDialog(phone, 32);
		phone.set("WindScene", "windLevel", 14f); // one object grows it
		while (dialogText(phone) == null) {
			steerOnto(phone, 5);
		}
		closeDialog(phone, 31);
		closeDialog(phone, 33);
		closeDialog(phone, 34);
		Object cabin = null;
		for (Object[] column : (Object[][]) phone.get("Terrain", "cells")) {
			for (Object cell : column) {
				for (Object enemy : (Vector<?>) field(cell, "enemies")) {
					// The cabin is the Enemy with subtype 0. If there are several, the last one
					// found is used.
					cabin = (Integer) field(enemy, "subtype") == 0 ? enemy : cabin;
				}
			}
		}
		final float[] beside = xz(field(cabin, "position"));
		beside[0] += 100; // circling close, not over it
		steerTo(phone, beside, () -> dialogText(phone) != null);
		// The capture ends with either text 35 or text 36.
		assertTrue(dialogText(phone).contains(text(phone, 35)) || dialogText(phone).contains(text(phone, 36)));
		soft(phone, 0, 1);
		menu(phone, 2);
	}

	/** Job 7: the first entry to play flies the intro, which ends by itself; Options -> Watch Intro [118] flies it
	 * again, and the skip command ends it. */
	@Test
	public void introFlightEndsByItselfAndOnSkip() throws Exception {
		final Phone phone = toIntroFlight();
		// Waiting past 1 s ensures the flight and its actor are in place.
		phone.waitFor(() -> (Float) phone.get("GameScreen", "introTime") > 1);
		assertEquals(0, phone.num("GameScreen", "currentLevel"));
		assertTrue(((Vector<?>) phone.get("Terrain", "critters")).contains(phone.get("GameScreen", "introActor")));
		phone.set("GameScreen", "introTime", 29f); // the last second of the 30 s flight
		menu(phone, 2);
		phone.keys('8', '8', '8', '5'); // Options
		menu(phone, 5);
		phone.keys('2', '5'); // its last item: Watch Intro
		// Waiting past 0.5 s ensures the skip command (14) is on the left soft key.
		phone.waitFor(() -> phone.num("GameScreen", "mode") == 4 && (Float) phone.get("GameScreen", "introTime") > 0.5f);
		soft(phone, 0, 14);
		menu(phone, 2);
		// A time below 29 shows that a new flight started, not the old one at its last second.
		assertTrue((Float) phone.get("GameScreen", "introTime") < 29);
	}

	/** Job 8: the key code typed in play turns cheats on; in a test level from the mode menu, '0' opens the cheat
	 * dialog (1 grow, 2 full size, 3 clear the level) and '#' adds time. */
	@Test
	public void cheatCodeOpensTestLevelsAndCheats() throws Exception {
		final Phone phone = toIntroFlight();
		phone.keys('9', '4', '6', '3', '9', '3', '2', '9'); // during the intro flight
		// Text 177 is the dialog that confirms the cheats.
		closeDialog(phone, 177);
		soft(phone, 0, 14);
		menu(phone, 2);
		phone.keys('8', '5');
		menu(phone, 13);
		soft(phone, 1, 7); // no tutorial
		phone.waitFor(() -> !(Boolean) phone.get("DCWind3D", "dialogShown"));
		phone.keys('2', '5'); // the last item: Test Level
		menu(phone, 15);
		phone.keys('8', '8', '5'); // Level 3
		phone.waitFor(() -> phone.num("GameScreen", "mode") == 3 && phone.num("GameScreen", "phase") == 1);
		// Level 3 of the list is currentLevel 2.
		assertEquals(2, phone.num("GameScreen", "currentLevel"));
		phone.keys('5'); // skips the flyover
		phone.waitFor(() -> !(Boolean) phone.get("GameScreen", "flyoverActive"));
		// '0' opens the cheat dialog and '1' grows the tornado to stage 1. '2' then gives stage 5.
		phone.keys('0', '1');
		phone.waitFor(() -> phone.num("WindScene", "stage") == 1);
		phone.keys('2');
		phone.waitFor(() -> phone.num("WindScene", "stage") == 5);
		closeDialog(phone, 179);
		final float time = (Float) phone.get("GameScreen", "timeLeft");
		phone.keys('#');
		// '#' must add more than 19 s. The slack covers the clock running meanwhile.
		phone.waitFor(() -> (Float) phone.get("GameScreen", "timeLeft") > time + 19);
		phone.keys('0', '3');
		closeDialog(phone, 179);
		assertTrue((Boolean) phone.get("Terrain", "finished"));
		// After '3' no building is left.
		assertEquals(null, nearest(phone, 0));
	}

	/** Waits for the game's dialog with that text and confirms it. */
	private static void closeDialog(Phone phone, int textId) throws Exception {
		final String text = text(phone, textId);
		phone.waitFor(() -> dialogText(phone) != null && dialogText(phone).contains(text));
		soft(phone, 0, 1);
		// This waits until the text is gone, so the next call cannot confirm the same dialog
		// twice.
		phone.waitFor(() -> dialogText(phone) == null || !dialogText(phone).contains(text));
	}

	/** Steers onto the nearest Enemy of the category until it is taken or wrecked, or a dialog comes up. */
	private static void steerOnto(Phone phone, int category) throws Exception {
		final Object target = nearest(phone, category);
		steerTo(phone, xz(field(target, "position")),
				() -> dialogText(phone) != null || (Boolean) field(target, "done") || (Float) field(target, "elapsed") > 0);
	}

	/** From the first start to the intro flight: language, message, sound. */
	static Phone toIntroFlight() throws Exception {
		final Phone phone = Phone.start();
		// Command 0 on the left soft key picks the highlighted language.
		soft(phone, 0, 0); // the language
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 7);
		phone.keys(Phone.RIGHT_SOFT); // the message
		soft(phone, 0, 2); // sound on
		phone.waitFor(() -> phone.num("GameScreen", "mode") == 4 && phone.num("GameScreen", "phase") == 1);
		return phone;
	}

	/** On to the main menu: the intro flight skipped. */
	static Phone toMainMenu() throws Exception {
		final Phone phone = toIntroFlight();
		soft(phone, 0, 14);
		menu(phone, 2);
		return phone;
	}

	/** Waits until the menu screen is shown, with its cursor and soft keys set. */
	private static void menu(Phone phone, int screen) throws Exception {
		phone.waitFor(() -> phone.screen() == screen && phone.num("DCWind3D", "nextScreen") == -1);
	}

	/** Presses the soft key (0 left, 1 right) once the game has put that command on it. */
	private static void soft(Phone phone, int slot, int command) throws Exception {
		// Pressing before the command is there would run the command the key held before.
		phone.waitFor(() -> ((int[]) phone.get("Assets", "softKeyCommands"))[slot] == command);
		phone.keys(slot == 0 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
	}

	/** A text of the current language. */
	private static String text(Phone phone, int id) throws Exception {
		// These are the game's texts keyed by id, read directly rather than through getString.
		return (String) ((Hashtable<?, ?>) phone.get("Assets", "texts")).get(id);
	}

	/** The texts of the game's dialog, or null when none is shown. */
	private static String dialogText(Phone phone) throws Exception {
		final Object dialog = phone.get("GameScreen", "dialog");
		if (dialog == null) {
			return null;
		}
		final java.lang.reflect.Field texts = dialog.getClass().getDeclaredField("texts");
		texts.setAccessible(true);
		return Arrays.toString((String[]) texts.get(dialog));
	}

	static Object field(Object object, String name) throws Exception {
		// getField sees only public fields, including inherited ones.
		return object.getClass().getField(name).get(object);
	}

	private static float[] xz(Object vector) throws Exception {
		return new float[] { (Float) field(vector, "x"), (Float) field(vector, "z") };
	}

	/** The Enemy of that category (0 buildings, 5 small objects) nearest to the tornado, not yet destroyed or taken. */
	private static Object nearest(Phone phone, int category) throws Exception {
		final float[] focus = xz(phone.get("WindScene", "focusPos"));
		Object nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (Object[] column : (Object[][]) phone.get("Terrain", "cells")) {
			for (Object cell : column) {
				for (Object enemy : (Vector<?>) field(cell, "enemies")) {
					final float[] at = xz(field(enemy, "position"));
					final double distance = Math.hypot(at[0] - focus[0], at[1] - focus[1]);
					// Enemies marked done are skipped. The method returns null when none of the
					// category is left.
					if ((Integer) field(enemy, "category") == category && !(Boolean) field(enemy, "done") && distance < nearestDistance) {
						nearest = enemy;
						nearestDistance = distance;
					}
				}
			}
		}
		return nearest;
	}

	/**
	 * Steers as a player: the tornado circles round a centre; holding 5 (or letting it go) turns it the other way,
	 * round a new centre on the far side of the tornado. The key changes when the new circle passes the target,
	 * or brings the centre nearer to it. Dialogs that come up on the way are closed.
	 */
	private static void steerTo(Phone phone, float[] to, Callable<Boolean> reached) throws Exception {
		final DisplayAccess display = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
		for (long end = System.currentTimeMillis() + 20000; !reached.call(); Thread.sleep(15)) {
			assertTrue("the tornado did not get there in time", System.currentTimeMillis() < end);
			if (phone.get("GameScreen", "dialog") != null) {
				// A dialog holds up play until it is confirmed, so steering waits for it.
				phone.keys(Phone.LEFT_SOFT);
				continue;
			}
			final float[] focus = xz(phone.get("WindScene", "focusPos")), centre = xz(phone.get("WindScene", "cameraPos"));
			final float radius = (Float) phone.get("WindScene", "cameraDistance");
			final double now = Math.hypot(to[0] - centre[0], to[1] - centre[1]);
			// The new centre is the old one reflected through the tornado, at 2*focus - centre.
			// With the centre at (0,0) and the focus at (100,0), it is (200,0). next is the
			// target's distance from that point.
			final double next = Math.hypot(to[0] - 2 * focus[0] + centre[0], to[1] - 2 * focus[1] + centre[1]);
			// The key switches only if the current circle misses the target by more than 20. Then
			// it switches when the new circle passes within 20 of the target, when the new centre
			// is nearer by more than 1.8 radii, or when the target is inside the current circle
			// and about a diameter from the new centre. For example, radius 100 and target (300,0)
			// give now 300 and next 100, so it switches.
			if (Math.abs(now - radius) > 20 && (Math.abs(next - radius) < 20 || next < now - 1.8 * radius
					|| now < radius - 20 && Math.abs(next - 2 * radius) < 20)) {
				if ((Boolean) phone.get("WindScene", "reversed")) {
					display.keyReleased('5');
				} else {
					display.keyPressed('5');
				}
				// This gives the turn time to take effect before the next check, so the key is not
				// flipped straight back.
				Thread.sleep(250);
			}
		}
	}
}
