/*
 * Acts as the game's only MIDP canvas and bundles the static services around it. Paint and key
 * events go to GameLoop, but only while `enabled` is true. Paint then draws a two-slot soft-key
 * bar over the bottom of the frame. Keys -6 and -7 are turned into command ids, with action 3,
 * when a command occupies that slot. Texts come from "/text/languages.txt" and then from
 * "/text/<code>.txt". Images, sounds and other data come from "/res/<id>". Call init before
 * anything else, because most helpers dereference `canvas`.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas (keys, soft-key bar) and its static services:
 * texts, resources, records, sound, soft-key commands.
 */
public final class Assets extends Canvas {
	/**
	 * The single instance made by init; screenWidth, mapKey, readLines and openStream all go
	 * through it.
	 */
	private static Assets canvas;
	/**
	 * Starts false, so nothing is painted and no key reaches GameLoop until setEnabled or
	 * setCanvasShown turns it on.
	 */
	private static boolean enabled;
	private static boolean softKeysShown = true;
	private static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static int barColor = 0xffffff;
	private static final Hashtable commands = new Hashtable();	// command id -> {Integer textId, Image, Integer soft key}
	private static final int[] softKeyCommands = {-1, -1};				// command ids on the left and right soft keys
	private static String[][] languages;						// {name, code}
	private static int language;
	private static final Hashtable texts = new Hashtable();		// Integer id -> String
	private static final Hashtable images = new Hashtable();	// Integer id -> Image
	private static Player player;
	private static int soundOption;
	private static int musicOption;
	private static HighscoreScreen highscoreScreen;
	private static MessageScreen messageScreen;

	// Canvas

	public static void init(GameLoop midlet) {
		canvas = new Assets();
		// Full-screen mode drops the platform's command area, so the bar drawn in paint is the
		// only soft-key display.
		canvas.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	// false while another Displayable replaces the canvas, true brings the canvas back
	public static void setCanvasShown(boolean on) {
		enabled = on;
		if (on) {
			GameLoop.showScreen(canvas);
		}
	}

	public static void flush() {
		canvas.repaint();
		// serviceRepaints blocks until the pending paint has run, so flush returns with the frame
		// on screen.
		canvas.serviceRepaints();
	}

	public static int screenWidth() {
		return canvas.getWidth();
	}

	public static int screenHeight() {
		return canvas.getHeight();
	}

	public static int commandBarHeight() {
		// The label gets 2 px above and below it, so a 14 px font gives an 18 px bar.
		return barFont.getHeight() + 4;
	}

	public static void showSoftKeys() {
		softKeysShown = true;
	}

	public static void hideSoftKeys() {
		softKeysShown = false;
	}

	// colour of the soft-key labels
	public static void setColor(int color) {
		barColor = color;
	}

	protected void paint(Graphics g) {
		if (!enabled) {
			return;
		}
		GameLoop.getInstance().paint(g);
		if (!softKeysShown) {
			return;
		}
		final int w = getWidth();
		final int h = getHeight();
		final int bh = commandBarHeight();
		// This resets any clip GameLoop's paint left behind, so the bar at the bottom is never cut
		// off.
		g.setClip(0, 0, w, h);
		g.setColor(0x000000);
		g.fillRect(0, h - bh, w, bh);
		g.setFont(barFont);
		g.setColor(barColor);
		for (int slot = 0; slot < 2; slot++) {
			// An empty slot (-1) or an undefined id gives null here and is skipped.
			final Object[] c = (Object[]) commands.get(new Integer(softKeyCommands[slot]));
			if (c == null) {
				continue;
			}
			final String label = getString(((Integer) c[0]).intValue());
			final Image icon = (Image) c[1];
			final int iconWidth = icon == null ? 0 : icon.getWidth() + 2;
			// The left label starts at x = 2, and the right one is right-aligned with a 2 px
			// margin. For example, with w = 176, a 10 px icon (12 with its gap) and a 40 px label,
			// x = 176 - 2 - 12 - 40 = 122, so the label starts at 134 and ends at 174.
			int x = slot == 0 ? 2 : w - 2 - iconWidth - barFont.stringWidth(label);
			if (icon != null) {
				g.drawImage(icon, x, h - (bh >> 1), Graphics.LEFT | Graphics.VCENTER);
			}
			g.drawString(label, x + iconWidth, h - 2, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	protected void keyPressed(int key) {
		// Actions are 0 press, 1 release, 2 repeat and 3 command. A soft key that holds a command
		// sends the command id instead of the key code, but its release still sends the raw code
		// with action 1.
		final int slot = key == -6 ? 0 : key == -7 ? 1 : -1;
		if (slot != -1 && softKeyCommands[slot] != -1) {
			sendKey(softKeyCommands[slot], 3);
		} else {
			sendKey(key, 0);
		}
	}

	protected void keyReleased(int key) {
		sendKey(key, 1);
	}

	protected void keyRepeated(int key) {
		sendKey(key, 2);
	}

	private static void sendKey(int key, int action) {
		if (enabled) {
			GameLoop.getInstance().onKey(key, action);
		}
	}

	// Keys and commands

	// arrows and fire -> '2','4','5','6','8'; digits, '*' and '#' stay
	public static int mapKey(int key) {
		// Digits, '*' and '#' return before getGameAction, so they keep their meaning even where
		// the device maps them to game actions.
		if (key >= '0' && key <= '9' || key == '*' || key == '#') {
			return key;
		}
		// getGameAction throws IllegalArgumentException for an invalid key code; the key is then
		// returned unchanged.
		try {
			switch (canvas.getGameAction(key)) {
				case UP: return '2';
				case LEFT: return '4';
				case FIRE: return '5';
				case RIGHT: return '6';
				case DOWN: return '8';
			}
		} catch (Exception e) {
		}
		return key;
	}

	// the digit key stands for, or -1
	public static int actionFor(int key) {
		// For example, '7' gives 7 and '*' gives -1.
		return key >= '0' && key <= '9' ? key - '0' : -1;
	}

	// types 0 and 1 (select, ok) go on the left soft key, the others (back, exit, menu) on the right
	public static void defineCommand(int id, int textId, Image image, int type) {
		// The third element is the soft-key slot: types 0 and 1 give 0, any other type gives 1.
		commands.put(new Integer(id), new Object[]{new Integer(textId), image, new Integer(type < 2 ? 0 : 1)});
	}

	// puts a defined command on its soft key
	public static void addCommand(int id, int n) {
		// The id must have been defined first. A command added later to the same slot replaces the
		// earlier one there.
		softKeyCommands[((Integer) ((Object[]) commands.get(new Integer(id)))[2]).intValue()] = id;
	}

	public static void clearCommands() {
		softKeyCommands[0] = -1;
		softKeyCommands[1] = -1;
	}

	// Texts

	public static void loadAll() {
		// Each "code=name" line becomes {name, code}, split at the first '='. The language whose
		// code equals app property Feature-7 is chosen, and with several matches the last one
		// wins. With no match, `language` keeps its previous value, 0 at start.
		final Vector lines = readLines("/text/languages.txt");
		final String preset = getFeature(7);
		languages = new String[lines.size()][];
		for (int i = 0; i < languages.length; i++) {
			final String line = (String) lines.elementAt(i);
			final int eq = line.indexOf('=');
			languages[i] = new String[]{line.substring(eq + 1), line.substring(0, eq)};
			if (languages[i][1].equals(preset)) {
				language = i;
			}
		}
		setLanguage(language);
	}

	public static String[][] getLanguages() {
		return languages;
	}

	public static int getLanguage() {
		return language;
	}

	public static void setLanguage(int index) {
		language = index;
		changeLanguage(0, languages[index][1]);
	}

	// loads the texts (pack 0) of the language with this code
	public static void changeLanguage(int pack, String code) {
		// Clearing first makes ids absent from the new file return "" instead of the old
		// language's text.
		texts.clear();
		final Vector lines = readLines("/text/" + code + ".txt");
		for (int i = 0; i < lines.size(); i++) {
			final String line = (String) lines.elementAt(i);
			final int eq = line.indexOf('=');
			// A line is kept only if it has at least one character before '='. A literal
			// backslash-n in the value becomes a real line break.
			if (eq > 0) {
				texts.put(Integer.valueOf(line.substring(0, eq)), replace(line.substring(eq + 1), "\\n", "\n"));
			}
		}
	}

	public static String getString(int id) {
		final String s = (String) texts.get(new Integer(id));
		// A missing id gives "", so callers never receive null.
		return s == null ? "" : s;
	}

	// fills %0, %1 ... with args[0], args[1] ...
	public static String formatString(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			// For example, "Level %0 of %1" with {"3", "10"} becomes "Level 3 of 10".
			text = replace(text, "%" + i, args[i]);
		}
		return text;
	}

	private static String replace(String s, String from, String to) {
		final StringBuffer b = new StringBuffer();
		int start = 0;
		// Occurrences are found left to right without overlapping, and text after the last one is
		// appended at the end.
		for (int i; (i = s.indexOf(from, start)) != -1; start = i + from.length()) {
			b.append(s.substring(start, i)).append(to);
		}
		return b.append(s.substring(start)).toString();
	}

	// the non-empty lines of a UTF-8 resource
	private static Vector readLines(String path) {
		final Vector lines = new Vector();
		try {
			// A missing resource makes `in` null, and the resulting NullPointerException is
			// caught, so the caller gets an empty Vector.
			final InputStream in = canvas.getClass().getResourceAsStream(path);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			in.close();
			final String s = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			while (start < s.length()) {
				int end = s.indexOf('\n', start);
				if (end == -1) {
					end = s.length();
				}
				// Dropping a trailing '\r' makes CRLF files split the same way as LF files; empty
				// lines are skipped below.
				final String line = s.substring(start, end > start && s.charAt(end - 1) == '\r' ? end - 1 : end);
				if (line.length() > 0) {
					lines.addElement(line);
				}
				start = end + 1;
			}
		} catch (Exception e) {
		}
		return lines;
	}

	// Resources

	public static DataInputStream openStream(int id) {
		// The id is appended in decimal; the result is null when no such resource exists.
		final InputStream in = canvas.getClass().getResourceAsStream("/res/" + id);
		return in == null ? null : new DataInputStream(in);
	}

	public static Image getImage(int id) {
		final Integer key = new Integer(id);
		// Only successful loads are cached, so a failed id is retried on each call and yields
		// null.
		Image image = (Image) images.get(key);
		if (image == null) {
			final InputStream in = openStream(id);
			if (in != null) {
				try {
					image = Image.createImage(in);
					in.close();
					images.put(key, image);
				} catch (Exception e) {
				}
			}
		}
		return image;
	}

	public static void releaseResources() {
		images.clear();
	}

	// Records: record 1 of the record store `name`

	public static byte[] loadRecord(String name) {
		try {
			// With `false` the store is not created, so a missing store throws and this returns
			// null.
			final RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data) {
		try {
			final RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// In a new store the first added record gets id 1, and later saves overwrite id 1.
				// Any failure is swallowed, leaving the earlier data in place.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// Every record is written when it is saved, so nothing is held back for these two:
	// turning writes off after the player took the message link would lose later saves
	// when the platform keeps the MIDlet running.
	public static void setSaving(boolean on) {
	}

	public static void saveAll() {
	}

	// Sound

	public static void startSound(int id, int loops) {
		// The previous player is closed first, so at most one sound plays at a time.
		stopSound();
		if (soundOption == 0) {
			return;
		}
		try {
			// A missing resource makes openStream return null; createPlayer then throws, which is
			// caught, and nothing plays.
			player = Manager.createPlayer(openStream(id), "audio/x-wav");
			player.realize();
			final VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				// VolumeControl takes 0-100, so options 1-4 give 25, 50, 75 and 100.
				volume.setLevel(soundOption * 25);
			}
			player.setLoopCount(loops);
			player.start();
		} catch (Throwable t) {
		}
	}

	public static void stopSound() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable t) {
			}
			player = null;
		}
	}

	public static void pauseAll() {
		if (player != null) {
			try {
				// stop keeps the player open; only stopSound closes and drops it.
				player.stop();
			} catch (Throwable t) {
			}
		}
	}

	public static void releaseAll() {
		stopSound();
	}

	public static int getSoundOption() {
		return soundOption;
	}

	// 0 = off, else the volume step (1-4)
	public static void setSoundOption(int option) {
		soundOption = option;
		// Nonzero values only affect the next startSound; a sound already playing keeps its
		// volume.
		if (option == 0) {
			stopSound();
		}
	}

	public static int getMusicOption() {
		return musicOption;
	}

	public static void setMusicOption(int option) {
		musicOption = option;
	}

	// Misc

	public static String getFeature(int n) {
		// Reads the application property "Feature-<n>", which is null when absent.
		return GameLoop.getInstance().getAppProperty("Feature-" + n);
	}

	public static HighscoreScreen getHighscoreScreen() {
		// The screen is created on first use and reused afterwards, so the scores it loaded stay
		// in memory.
		if (highscoreScreen == null) {
			highscoreScreen = new HighscoreScreen();
		}
		return highscoreScreen;
	}

	public static MessageScreen getMessageScreen() {
		if (messageScreen == null) {
			messageScreen = new MessageScreen();
		}
		return messageScreen;
	}

	public static Assets getProfiler() {
		return canvas;
	}

	// frame profiler hook: no profiling in this build
	public void recordFrame(int ms) {
	}
}
