import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 2, 3, 10, 11, 12, 14, 15 and 16 played from the main menu, and the menu rules they rest on. */
public class MenuJobsTest {
	/** Gives the phone a speaker even where the machine has no sound device, so that players start. */
	@BeforeClass
	public static void installSpeaker() throws Exception {
		final File dir = Files.createTempDirectory("speaker").toFile();
		// This service file is how javax.sound finds SilentSpeaker as a MixerProvider.
		final File services = new File(dir, "META-INF/services/" + MixerProvider.class.getName());
		services.getParentFile().mkdirs();
		Files.write(services.toPath(), SilentSpeaker.class.getName().getBytes("UTF-8"));
		// javax.sound looks for mixers through the context class loader, which the game's thread inherits
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, Thread.currentThread().getContextClassLoader()));
		// The value has the form "provider class#mixer name", so the game's clips come from the
		// "silent" mixer of SilentSpeaker.
		System.setProperty(Clip.class.getName(), SilentSpeaker.class.getName() + "#silent");
	}

	/** Job 2: the first start's list previews a language as the cursor moves; Options -> Language switches all texts and a restart keeps it. */
	@Test
	public void languagesPreviewSwitchAndAreKeptAfterARestart() throws Exception {
		final Phone phone = start();
		phone.keys('8');
		// The first '8' moves to German and previews it at once. The second key moves back to
		// English.
		assertEquals("Spielen", text(phone, 3));
		phone.keys('2');
		assertEquals("Play", text(phone, 3));
		toMainMenu(phone);
		pick(phone, 3);
		waitScreen(phone, 5);
		// In Options the cursor starts on item 4. Two '8' presses reach item 8, the language item,
		// which opens the list on screen 6.
		phone.keys('8', '8', '5');
		waitScreen(phone, 6);
		// The second entry, German, matches what the first start's list showed after one '8'.
		phone.keys('8', '5');
		waitScreen(phone, 5);
		assertEquals("Sprache", label(phone, 5, 8));
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 2);
		assertEquals("Spielen", label(phone, 2, 1));
		final Phone again = phone.restart();
		// The language list is state 0 and the message is state 7.
		assertEquals("no language list once chosen", 7, again.num("DCWind3D", "currentState"));
		assertEquals("Spielen", text(again, 3));
	}

	/** Job 3: sound and camera options are kept after a restart; the options replay the intro. */
	@Test
	public void optionsAreKeptAfterARestartAndReplayTheIntro() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		pick(phone, 3);
		waitScreen(phone, 5);
		// '5' on item 4 turns the sound off. '8' moves to item 7, and '6' sets the camera to 1.
		phone.keys('5', '8', '6');
		assertEquals(0, phone.num("Assets", "soundOption"));
		assertEquals(1, phone.num("GameScreen", "cameraMode"));
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 2);
		final Phone again = phone.restart();
		assertEquals(0, again.num("Assets", "soundOption"));
		assertEquals(1, again.num("GameScreen", "cameraMode"));
		toMainMenu(again);
		pick(again, 3);
		waitScreen(again, 5);
		assertEquals(1, call(screen(again, 5), "getOptionValue", 7));
		// '2' wraps from the top item 4 to the last item 9, whose '5' replays the intro.
		again.keys('2', '5');
		skipIntro(again);
	}

	/** Job 10: four help pages with their titles; '5' on the last one leaves. */
	@Test
	public void helpTurnsFourPages() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		pick(phone, 5);
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 5);
		for (int page = 0; page < 4; page++) {
			assertEquals(page, phone.num("HelpScreen", "page"));
			// The fourth page's title is text 256, not 226.
			assertEquals(text(phone, new int[] { 223, 224, 225, 256 }[page]), ((String[]) phone.get("HelpScreen", "titles"))[page]);
			phone.paint();
			phone.keys('6');
		}
		// The fourth '6' keeps the help on page 3.
		assertEquals(3, phone.num("HelpScreen", "page"));
		phone.keys('5');
		waitScreen(phone, 2);
	}

	/** Job 11: How to Play opens its three pages and back; About shows its page. */
	@Test
	public void instructionsPagesAndAbout() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		pick(phone, 4);
		for (int page = 0; page < 3; page++) {
			waitScreen(phone, 8);
			pick(phone, page);
			// The How to Play pages for items 0, 1 and 2 are screens 10, 11 and 12.
			waitScreen(phone, 10 + page);
			phone.paint();
			phone.keys(Phone.RIGHT_SOFT);
		}
		waitScreen(phone, 8);
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 2);
		pick(phone, 7);
		waitScreen(phone, 9);
		phone.paint();
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 2);
	}

	/** Job 12: the message's menu item shows it; taking its link goes back to the menu with the game still running. */
	@Test
	public void messageShowsAndItsLinkIsTaken() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		assertEquals("News", label(phone, 2, 0));
		pick(phone, 0);
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 7);
		phone.paint();
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 2);
		pick(phone, 0);
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 7);
		phone.keys(Phone.LEFT_SOFT);
		waitScreen(phone, 2);
		// Taking the link leaves this MIDlet running as the emulator's current one.
		assertEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** Job 14: pausing in a game silences it and resumes in the in-game menu; continue restores the music; quit leads to the main menu. */
	@Test
	public void pauseResumesInTheInGameMenu() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		pick(phone, 1);
		waitScreen(phone, 13);
		// The right soft key turns down the tutorial, and '5' picks the first mode. Phase 5 is the
		// story.
		phone.keys(Phone.RIGHT_SOFT, '5');
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 2 && phone.num("GameScreen", "phase") == 5);
		assertTrue("story music", playing(phone));
		pauseAndResume(phone);
		waitScreen(phone, 4);
		assertFalse(playing(phone));
		phone.paint();
		phone.keys('5');
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 2);
		assertTrue("level music", playing(phone));
		pauseAndResume(phone);
		waitScreen(phone, 4);
		// The right soft key asks to quit on screen 16, and the right soft key there goes back to
		// screen 4. The left soft key confirms and goes to the main menu.
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 16);
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 4);
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 16);
		phone.keys(Phone.LEFT_SOFT);
		waitScreen(phone, 2);
	}

	/** Job 15: Exit asks first; "No" stays, "Yes" ends the MIDlet. */
	@Test
	public void exitEndsTheMidletAfterConfirming() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 3);
		// The right soft key is "No" and returns to screen 2. The left soft key is "Yes".
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 2);
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 3);
		phone.keys(Phone.LEFT_SOFT);
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	/** Job 16: the menu music plays with sound on; with the sound option off no track starts, not even the option's own sound. */
	@Test
	public void soundOptionOffKeepsEveryTrackSilent() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		assertTrue("menu music", playing(phone));
		pick(phone, 3);
		waitScreen(phone, 5);
		// Pressing '5' three times turns the sound off, on (playing the option's sound), then off
		// again, so the story that follows must stay silent.
		phone.keys('5');
		assertFalse(playing(phone));
		phone.keys('5');
		assertTrue("the option's sound", playing(phone));
		phone.keys('5', Phone.RIGHT_SOFT);
		waitScreen(phone, 2);
		pick(phone, 1);
		waitScreen(phone, 13);
		phone.keys(Phone.RIGHT_SOFT, '5');
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 2 && phone.num("GameScreen", "phase") == 5);
		assertFalse("story music", playing(phone));
	}

	/** The cursor skips empty slots and wraps at both ends (the options menu holds items 4, 7, 8, 9 of 10). */
	@Test
	public void menuCursorSkipsEmptySlotsAndWraps() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		pick(phone, 3);
		waitScreen(phone, 5);
		final Object options = screen(phone, 5);
		// Starting on 4, each '8' goes 7, 8, 9 and wraps to 4. The fifth press lands on 7. Then
		// '2', '2' goes to 4 and wraps to 9.
		final int[] expected = { 4, 7, 8, 9, 4 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], field(options, "selectedIndex"));
			phone.keys('8');
		}
		phone.keys('2', '2');
		assertEquals(9, field(options, "selectedIndex"));
	}

	/** An on/off option flips between 0 and its top value by '5', '4' or '6'; a choice cycles both ways. */
	@Test
	public void onOffAndChoiceOptionsChange() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		pick(phone, 3);
		waitScreen(phone, 5);
		final Object options = screen(phone, 5);
		assertEquals(3, call(options, "getOptionValue", 4));
		// Pressing '6', '4', '5' on the sound item gives 0, then 4, then 0.
		phone.keys('6');
		assertEquals(0, call(options, "getOptionValue", 4));
		phone.keys('4');
		assertEquals(4, call(options, "getOptionValue", 4));
		phone.keys('5');
		assertEquals(0, call(options, "getOptionValue", 4));
		// Camera modes 0 to 2 wrap. '4' takes the default 0 back to 2. '6' takes 2 on to 0, and
		// '5' steps on to 1.
		phone.keys('8', '4');
		assertEquals(2, phone.num("GameScreen", "cameraMode"));
		phone.keys('6', '5');
		assertEquals(1, phone.num("GameScreen", "cameraMode"));
	}

	/** A command comes back as {0, id}, an item as {1, code}: code 5 opens the options, command 5 is "back". */
	@Test
	public void commandsAndItemsKeepTheirMeaning() throws Exception {
		final Phone phone = start();
		toMainMenu(phone);
		// Three '8' presses reach item 3, and the left soft key chooses it like '5'.
		phone.keys('8', '8', '8', Phone.LEFT_SOFT);
		waitScreen(phone, 5);
		phone.keys(Phone.LEFT_SOFT);
		assertEquals("the left soft key chose the sound item", 0, phone.num("Assets", "soundOption"));
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 2);
	}

	/** A mixer whose clips play nothing but know whether they run. */
	public static final class SilentSpeaker extends MixerProvider {
		/**
		 * The class is anonymous because the Mixer.Info constructor is protected.
		 */
		private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "a silent speaker", "1") {
		};

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] { INFO };
		}

		public Mixer getMixer(Mixer.Info info) {
			// This is one running flag per mixer. start and loop set it, and stop and close clear
			// it, so isRunning tells whether music is playing.
			final boolean[] running = { false };
			final Clip clip = line(Clip.class, (proxy, method, args) -> {
				if (method.getName().matches("start|loop|stop|close")) {
					running[0] = method.getName().matches("start|loop");
				}
				return method.getName().equals("isRunning") ? running[0] : nothing(method);
			});
			// getLine returns the same clip for every Line.Info, and isLineSupported answers true
			// for every line.
			return line(Mixer.class, (proxy, method, args) -> method.getName().equals("getLine") ? clip
					: method.getName().equals("isLineSupported") ? (Object) true : method.getName().equals("getMixerInfo") ? INFO : nothing(method));
		}

		private static <T> T line(Class<T> type, InvocationHandler handler) {
			return type.cast(Proxy.newProxyInstance(SilentSpeaker.class.getClassLoader(), new Class<?>[] { type }, handler));
		}

		private static Object nothing(Method method) {
			final Class<?> r = method.getReturnType();
			// A primitive return needs its default value (0, false, '\0'). Returning null there
			// would fail when the proxy unboxes it. Void and objects get null.
			return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
		}
	}

	// helpers (also used by HighscoreTest and SmsTest)

	/** Starts the game on a phone with no records; the language list is ready for keys. */
	static Phone start() throws Exception {
		final Phone phone = Phone.start();
		// When nextScreen is -1, no screen change is pending and the language list takes keys.
		phone.waitFor(() -> phone.num("DCWind3D", "nextScreen") == -1);
		return phone;
	}

	/** From the language list (first start) or the message through the sound question ("Yes") and the intro to the main menu. */
	static void toMainMenu(Phone phone) throws Exception {
		// State 0 on the first start is the language list, and '5' picks the highlighted language.
		// Later starts go straight to the message (state 7).
		if (phone.num("DCWind3D", "currentState") == 0) {
			phone.keys('5');
		}
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 7);
		// The right soft key leaves the message. Screen 1 is the sound question, and the left soft
		// key answers "Yes".
		phone.keys(Phone.RIGHT_SOFT);
		waitScreen(phone, 1);
		phone.keys(Phone.LEFT_SOFT);
		skipIntro(phone);
	}

	static void skipIntro(Phone phone) throws Exception {
		// Mode 4, phase 1 is the intro flight, and the left soft key skips it.
		phone.waitFor(() -> phone.num("DCWind3D", "currentState") == 2 && phone.num("GameScreen", "mode") == 4 && phone.num("GameScreen", "phase") == 1);
		phone.keys(Phone.LEFT_SOFT);
		waitScreen(phone, 2);
	}

	/** Waits until menu screen n is shown with its soft keys. */
	static void waitScreen(Phone phone, int n) throws Exception {
		// Both conditions are needed: screen() changes before the soft keys are set, and a key
		// pressed in between could reach the old screen.
		phone.waitFor(() -> phone.screen() == n && phone.num("DCWind3D", "nextScreen") == -1);
	}

	/** Moves the cursor from the top down to item i and chooses it. */
	static void pick(Phone phone, int i) throws Exception {
		// This assumes the cursor starts on item 0 and that no empty slots lie above item i.
		for (int n = 0; n < i; n++) {
			phone.keys('8');
		}
		phone.keys('5');
	}

	static void pauseAndResume(Phone phone) throws Exception {
		final MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		// The pause and resume happen back to back, as the phone does when it suspends the MIDlet.
		access.pauseApp();
		access.startApp();
	}

	/** Whether the game's player is playing on the speaker. */
	static boolean playing(Phone phone) throws Exception {
		final Object player = phone.get("Assets", "player");
		// Before any player exists, the game counts as silent. The clip is one from SilentSpeaker.
		return player != null && ((Clip) field(player, "clip")).isRunning();
	}

	static String text(Phone phone, int id) throws Exception {
		return (String) phone.call("Assets", "getString", id);
	}

	static Object screen(Phone phone, int n) throws Exception {
		return ((Object[]) phone.get("DCWind3D", "screens"))[n];
	}

	static String label(Phone phone, int screen, int item) throws Exception {
		return ((String[]) field(screen(phone, screen), "texts"))[item];
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not on its
		// superclasses.
		final Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object call(Object o, String method, Object... args) throws Exception {
		// Only public methods are searched, and the first match by name and argument count wins.
		// Ints are passed boxed.
		for (java.lang.reflect.Method m : o.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(method);
	}
}
