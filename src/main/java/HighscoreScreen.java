/*
 * Keeps the five best scores of each table, with the count of tables taken from GameLoop. The
 * scores are stored as one flat run of ints, table by table, in record 1 of store "hs". The
 * constructor reads that record back. submitScores inserts new scores and rewrites the whole
 * record. A missing or short record leaves the unread entries at 0. reset picks the table that
 * paint shows, and any press or command sets the flag that update returns as 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The highscore tables: the best scores of each table that GameLoop.getHighscoreTables() names,
 * best first, kept in the record "hs".
 */
public final class HighscoreScreen {
	private static final int SIZE = 5;
	private int[][] scores;
	private int table;
	private boolean left;

	public HighscoreScreen() {
		scores = new int[GameLoop.getInstance().getHighscoreTables().length][SIZE];
		final byte[] saved = Assets.loadRecord("hs");
		if (saved != null) {
			try {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
				for (int t = 0; t < scores.length; t++) {
					for (int i = 0; i < SIZE; i++) {
						scores[t][i] = in.readInt();
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	/** Puts each score into its place in the table and saves the tables. */
	public void submitScores(int table, int[] newScores, String[] names) {
		if (table < 0) {
			return;
		}
		final int[] best = scores[table];
		for (int s = 0; s < newScores.length; s++) {
			int i = SIZE;
			// Scores shift down until the slot above holds an equal or greater score. For example,
			// adding 35 to [50,40,30,20,10] gives [50,40,35,30,20]. A tie goes below the existing
			// score, and a score not above the last entry ends with i == SIZE and is dropped.
			while (i > 0 && best[i - 1] < newScores[s]) {
				if (i < SIZE) {
					best[i] = best[i - 1];
				}
				i--;
			}
			if (i < SIZE) {
				best[i] = newScores[s];
			}
		}
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(stream);
		try {
			for (int t = 0; t < scores.length; t++) {
				for (int i = 0; i < SIZE; i++) {
					out.writeInt(scores[t][i]);
				}
			}
		} catch (Exception ignore) {
		}
		Assets.saveRecord("hs", stream.toByteArray());
	}

	public void reset(int table) {
		this.table = table;
		left = false;
		Assets.clearCommands();
	}

	/** Returns 1 once the player has left the table. */
	public int update(int time) {
		return left ? 1 : 0;
	}

	public void handleKey(int key, int action) {
		if (action == 0 || action == 3) {
			left = true;
		}
	}

	public void paint(Graphics g) {
		final int w = Assets.screenWidth();
		final int h = Assets.screenHeight();
		BattleView.drawGradient(g, 0, 0, w, h, 0x203060, 0x000000, 16);
		final TextStyle style = DCWind3D.normalStyle;
		final int line = style.getHeight() + 4;
		// This centres a block of SIZE + 2 lines. The title sits on the first line, and since each
		// row is drawn one line below the advanced y, the rows fill lines three to seven.
		int y = h / 2 - line * (SIZE + 2) / 2;
		DCWind3D.highlightStyle.drawString(g, GameLoop.getInstance().getHighscoreTables()[table][0], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < SIZE; i++) {
			y += line;
			style.drawString(g, (i + 1) + ".", w / 4, y + line, Graphics.LEFT | Graphics.TOP);
			style.drawString(g, "" + scores[table][i], w * 3 / 4, y + line, Graphics.RIGHT | Graphics.TOP);
		}
	}
}
