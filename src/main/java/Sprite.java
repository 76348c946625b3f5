import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. Its data (/res/<id>: a short N, then N shorts) holds the frame count,
 * frame width and height, anchor x and y, frame duration in ms, then extra data from index 6.
 * The frames are blank transparent images of the frame size.
 */
public final class Sprite {
	private static final int[] START_IDS = { 65555, 131073, 131078, 131083, 131130 };	// logo, menu layers, cursor
	private static final Hashtable dataCache = new Hashtable();
	private static final Hashtable imageCache = new Hashtable();

	private final short[] data;
	private final boolean loop;
	private final Image image;
	private int frame;
	private int time;

	public Sprite(short[] data, boolean loop) {
		this.data = data;
		this.loop = loop;
		image = blankImage(data[1], data[2]);
	}

	/** Reads the data of the sprites the start-up screens use. */
	public static void loadAll() throws IOException {
		for (int i = 0; i < START_IDS.length; i++) {
			dataCache.put(new Integer(START_IDS[i]), read(START_IDS[i]));
		}
	}

	/** The data of sprite `id` (cached). */
	public static short[] loadData(int id) {
		final Integer key = new Integer(id);
		short[] data = (short[]) dataCache.get(key);
		if (data == null) {
			try {
				data = read(id);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
			dataCache.put(key, data);
		}
		return data;
	}

	/** Data for a sprite with one frame from each of the given sprites (size: the largest). */
	public static short[] getFrameSequence(int[] ids) {
		final short[] data = new short[6];
		System.arraycopy(loadData(ids[0]), 0, data, 0, 6);
		data[0] = (short) ids.length;
		for (int i = 1; i < ids.length; i++) {
			final short[] d = loadData(ids[i]);
			data[1] = (short) Math.max(data[1], d[1]);
			data[2] = (short) Math.max(data[2], d[2]);
		}
		return data;
	}

	/** Frames first .. first + count - 1 of sprite `id`, side by side in one image. */
	public static Image loadImage(int id, int first, int count) {
		final short[] data = loadData(id);
		return blankImage(data[1] * count, data[2]);
	}

	private static short[] read(int id) throws IOException {
		final DataInputStream in = Assets.openStream(id);
		if (in == null) {
			throw new IOException("missing sprite /res/" + id);
		}
		try {
			final short[] data = new short[in.readShort()];
			for (int i = 0; i < data.length; i++) {
				data[i] = in.readShort();
			}
			return data;
		} finally {
			in.close();
		}
	}

	private static Image blankImage(int w, int h) {
		w = Math.max(w, 1);
		h = Math.max(h, 1);
		final Integer key = new Integer(w << 16 | h);
		Image image = (Image) imageCache.get(key);
		if (image == null) {
			image = Image.createRGBImage(new int[w * h], w, h, true);
			imageCache.put(key, image);
		}
		return image;
	}

	/** Advances the animation by `ms` milliseconds; a non-looping one stops at its last frame. */
	public void update(int ms) {
		time += ms;
		while (data[5] > 0 && time >= data[5]) {
			time -= data[5];
			if (frame < data[0] - 1) {
				frame++;
			} else if (loop) {
				frame = 0;
			} else {
				return;
			}
		}
	}

	/** Draws the current frame with its anchor at (x, y). */
	public void draw(Graphics g, int x, int y) {
		g.drawImage(image, x - data[3], y - data[4], Graphics.TOP | Graphics.LEFT);
	}

	public void setFrame(int n) {
		frame = n;
		time = 0;
	}

	public int frameCount() {
		return data[0];
	}

	public boolean isFinished() {
		return !loop && frame >= data[0] - 1;
	}

	public int getWidth() {
		return data[1];
	}

	public int getHeight() {
		return data[2];
	}

	public int getAnchorX() {
		return data[3];
	}

	public int getAnchorY() {
		return data[4];
	}

	public short[] getData() {
		return data;
	}

	public int getDataOffset() {
		return 6;
	}
}
