import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs DCWind3D in MicroEmulator without a window, with the README's JAD and screen size, and
 * plays it with the phone's keys. The game's classes live in the emulator's MIDlet class loader,
 * so their state is read through reflection; restart() loads them anew over the same records.
 */
final class Phone {
	/**
	 * These are the key codes the game reads as the left and right soft keys.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * There is one emulator for the whole JVM, shared by every test and read out of a Headless
	 * instance.
	 */
	private static Common emulator;
	final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Starts the game on a phone with no records. */
	static Phone start() throws Exception {
		if (emulator == null) {
			final Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			emulator = (Common) f.get(new Headless());
			emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "DCWind3D.jad",
					"--resizableDevice", "240", "320", "DCWind3D")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		} else {
			// A later start first destroys the MIDlet that is still running.
			stop();
		}
		// Records are deleted only here, so each test begins as a first start. restart() skips
		// this step.
		emulator.getRecordStoreManager().deleteStores();
		return launch();
	}

	/** Ends the game as the phone does and starts it again; the records stay. */
	Phone restart() throws Exception {
		stop();
		return launch();
	}

	private static void stop() throws Exception {
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
	}

	private static Phone launch() throws Exception {
		emulator.initMIDlet(true);
		final Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		// Game fields are read only once loadStep reaches 10, so reflection sees the loaded game.
		phone.waitFor(() -> phone.num("DCWind3D", "loadStep") >= 10);
		return phone;
	}

	/** Presses and releases each key, as the player does, a few frames apart. */
	Phone keys(int... codes) throws Exception {
		final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		for (int code : codes) {
			display.keyPressed(code);
			display.keyReleased(code);
			// The pause gives the game's loop time to handle each key before the next one arrives.
			Thread.sleep(150);
		}
		return this;
	}

	/** Waits up to 20 s for the condition. */
	void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is polled every 20 ms. The test fails once 20 s have passed.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game did not get there in time");
			}
		}
	}

	/** Draws a frame the way the phone does, into an image. */
	void paint() {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(Image.createImage(240, 320).getGraphics());
	}

	Class<?> type(String name) throws Exception {
		// Classes resolve through the loader of this Phone's MIDlet. After restart() only the
		// returned Phone sees the new classes.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	Object get(String cls, String field) throws Exception {
		final Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		// Only static fields can be read, because the instance passed is null.
		return f.get(null);
	}

	int num(String cls, String field) throws Exception {
		return ((Number) get(cls, field)).intValue();
	}

	void set(String cls, String field, Object value) throws Exception {
		final Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a static method of the game whose parameters are ints, booleans or strings. */
	Object call(String cls, String method, Object... args) throws Exception {
		// Private methods count too, and the first match by name and argument count wins. Boxed
		// ints are unboxed by invoke.
		for (Method m : type(cls).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(cls + "." + method);
	}

	/** The menu screen shown, or -1 outside the menus. */
	int screen() throws Exception {
		// Only state 0 is the menus. Every other state reads as -1.
		return num("DCWind3D", "currentState") == 0 ? num("DCWind3D", "currentScreen") : -1;
	}
}
