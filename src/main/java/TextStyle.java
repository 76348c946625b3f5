import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with a text color and a 1-pixel outline in a second color.
 */
public final class TextStyle {
	private final Font font;
	private final int color;
	private final int outlineColor;

	public TextStyle(Font font, int color, int outlineColor) {
		this.font = font;
		this.color = color;
		this.outlineColor = outlineColor;
	}

	/** Draws the text, anchored as Graphics.drawString, over its outline. */
	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(outlineColor);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (dx != 0 || dy != 0) {
					g.drawString(text, x + dx, y + dy, anchor);
				}
			}
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public int getHeight() {
		return font.getHeight();
	}
}
