/*
 * Runs a game on its own thread as a MIDlet base class. startApp starts the thread once; the loop
 * loads assets and fires lifecycle event 2 on its first pass, and handles a resume by firing event
 * 1. Each later pass averages the frame time, records it with the profiler, calls the subclass
 * update, flushes assets and sleeps 1 ms. pauseApp saves, pauses and fires event 0; destroyApp
 * releases assets and ends the loop, and event 3 is fired on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameLoop extends MIDlet implements Runnable {
	public boolean finished;
	private long lastTimeMillis;
	private int frameIndex;
	/**
	 * A ring of the last eight raw elapsed times; frameTimeSum holds their sum with each value
	 * capped at 500.
	 */
	private int[] frameTimes;
	private int frameTimeSum;
	private boolean initialized;
	private boolean destroying;
	private boolean paused;
	private boolean resumeRequested;
	private static GameLoop instance;

	public GameLoop() {
		instance = this;
		Assets.init(this);
		Assets.setEnabled(true);
	}

	public static GameLoop getInstance() {
		return instance;
	}

	public final void run() {
		while (true) {
			// Any exception is swallowed and skips the rest of that pass, including the sleep, and
			// the loop carries on.
			try {
				if (!initialized) {
					frameTimes = new int[8];
					resetFrameTimes();
					Assets.loadAll();
					onLifecycleEvent(2);
					initialized = true;
				} else if (resumeRequested) {
					onLifecycleEvent(1);
					paused = false;
					resumeRequested = false;
					Assets.flush();
				}

				if (!paused && !finished) {
					int frameTime = computeFrameTime();
					// skipRender suppresses the profiler record for exactly one pass and is then
					// cleared.
					if (!skipRender) {
						Assets.getProfiler().recordFrame(getLastFrameTime());
					}
					skipRender = false;
					update(frameTime);
					Assets.flush();
				}

				Thread.sleep(1L);
			} catch (Exception e) {
			}

			if (finished) {
				// After a conditional destroy, the loop itself releases assets, fires event 3 and
				// calls notifyDestroyed. After an unconditional destroy, destroyApp has already
				// done this, and the loop just exits.
				if (finished && !destroying) {
					Assets.pauseAll();
					Assets.releaseAll();
					onLifecycleEvent(3);
					notifyDestroyed();
				}
				break;
			}
		}

		return;
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		Assets.pauseAll();
		Assets.releaseAll();
		destroying = unconditional;
		finished = true;
		// Joining waits for run to see finished and leave its loop before returning.
		if (unconditional) {
			onLifecycleEvent(3);

			try {
				if (gameThread != null) {
					gameThread.join();
					gameThread = null;
				}
			} catch (Exception e) {
			}
		}
	}

	public final void pauseApp() {
		if (!paused) {
			Assets.saveAll();
			Assets.pauseAll();
			onLifecycleEvent(0);
			paused = true;
		}
	}

	public final void startApp() throws MIDletStateChangeException {
		if (initialized) {
			// Resetting the clock keeps the paused interval out of the next frame time; the resume
			// itself is handled on the game thread.
			lastTimeMillis = System.currentTimeMillis();
			resumeRequested = true;
			return;
		}

		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	// Abstract methods
	public abstract void paint(Graphics g);
	public abstract void update(int deltaTime);
	public abstract void onKey(int key, int action);
	public abstract void onLifecycleEvent(int event);
	public abstract String[][] getHighscoreTables();
	public abstract String getString(int id);

	public static BattleView createView() {
		return new BattleView();
	}

	public final void resetFrameTimes() {
		lastTimeMillis = System.currentTimeMillis();
		frameIndex = 0;
		for (int i = 0; i < 8; i++) {
			frameTimes[i] = 40; // Reset to target frame time
		}
		frameTimeSum = 320; // 40 * 8
	}

	// Average of the last eight frame times, each capped at 500 ms
	public final int computeFrameTime() {
		long currentTimeMillis = System.currentTimeMillis();
		int elapsed = (int) (currentTimeMillis - lastTimeMillis);
		lastTimeMillis = currentTimeMillis;

		// The capped old value is swapped for the capped new one. Starting from eight 40s, a 900
		// ms frame gives 320 - 40 + 500 = 780, and 780 >> 3 = 97.
		frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
		frameTimeSum += Math.min(elapsed, 500);
		frameTimes[frameIndex] = elapsed;
		// The & 7 wrap requires exactly eight slots.
		frameIndex = frameIndex + 1 & 7;

		return frameTimeSum >> 3;
	}

	public final int getLastFrameTime() {
		// Returns the raw, uncapped elapsed time of the most recent frame.
		int idx = frameIndex - 1;
		if (idx < 0) {
			idx = 7;
		}
		return frameTimes[idx];
	}

	public static void showScreen(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	public static boolean launchUrl(String url) {
		boolean ok = true;
		try {
			// In MIDP, platformRequest returns true when the MIDlet must exit before the request
			// can be served, so the app then shuts down; false is returned only when an exception
			// occurs.
			if (instance.platformRequest(url)) {
				instance.destroyApp(false);
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	// Skips the profiler record for the next frame
	public static void skipFrameRecord() {
		skipRender = true;
	}

	// Static fields
	private static Thread gameThread;
	private static boolean skipRender;
}
