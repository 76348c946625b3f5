import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The message from the app properties (Message-Title, Message-Text, optional Message-Link):
 * shown at start and from its main-menu item.
 */
public final class MessageScreen {
	private final String title;
	private final String text;
	private final String link;
	private String[] lines;
	private int result;

	public MessageScreen() {
		title = GameLoop.getInstance().getAppProperty("Message-Title");
		text = GameLoop.getInstance().getAppProperty("Message-Text");
		link = GameLoop.getInstance().getAppProperty("Message-Link");
	}

	/** True when there is a message to show; readies it. */
	public boolean prepare(int kind) {
		// Without Message-Text there is neither a screen nor a menu item.
		if (text == null) {
			return false;
		}
		lines = BattleView.wrapText(text, DCWind3D.normalStyle, Assets.screenWidth() - 16);
		result = 0;
		Assets.clearCommands();
		return true;
	}

	/** The title of the menu item, or null without a message. */
	public String getTitle() {
		return text == null ? null : title;
	}

	/** 0 while shown, 3 when closed, 4 when the player took the link. */
	public int update(int time) {
		return result;
	}

	public void handleKey(int key, int action) {
		// Only presses count.
		if (action != 0) {
			return;
		}
		// With a link, the left soft key or '5' opens it (4). Any other key closes (3), as does
		// every key when there is no link. The raw -6 arrives because prepare cleared the soft-key
		// commands.
		if (link != null && (key == -6 || Assets.mapKey(key) == Canvas.KEY_NUM5)) {
			GameLoop.launchUrl(link);
			result = 4;
		} else {
			result = 3;
		}
	}

	public void paint(Graphics g) {
		final int w = Assets.screenWidth();
		final int h = Assets.screenHeight();
		BattleView.drawGradient(g, 0, 0, w, h, 0x203060, 0x000000, 16);
		final TextStyle style = DCWind3D.normalStyle;
		final int line = style.getHeight() + 2;
		int y = 8;
		if (title != null) {
			DCWind3D.highlightStyle.drawString(g, title, w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += line * 2;
		}
		for (int i = 0; i < lines.length; i++, y += line) {
			style.drawString(g, lines[i], 8, y, Graphics.LEFT | Graphics.TOP);
		}
		if (link != null) {
			style.drawString(g, link, w >> 1, y + line, Graphics.HCENTER | Graphics.TOP);
			// The left label is shown only when there is a link to take; the right one always.
			style.drawString(g, Assets.getString(243), 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
		}
		style.drawString(g, Assets.getString(246), w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}
}
