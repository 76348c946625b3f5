/*
 * Shows help pages one at a time from static state that setPages fills. Each page's text is
 * wrapped to the screen width minus 16 px and drawn with 8 px margins under its title and optional
 * image. A counter such as "2/5" sits at the bottom. handleKey only sets a leave flag, which
 * update reports as 1 to the caller's loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The help pages: a title, an image and a text each; '4' and '6' turn the pages,
 * '5' turns to the next one and leaves after the last, a soft key leaves.
 */
public final class HelpScreen {
	private static String[] texts;
	private static String[] titles;
	private static Image[] images;
	private static String[] lines;
	private static int page;
	private static boolean left;

	public static void setPages(String[] pageTexts, String[] unused, String[] pageTitles, Image[] pageImages) {
		texts = pageTexts;
		titles = pageTitles;
		images = pageImages;
		left = false;
		showPage(0);
		// With no commands on the soft keys, Assets passes -6 and -7 here as plain presses, so the
		// check at the bottom of handleKey can catch them.
		Assets.clearCommands();
	}

	private static void showPage(int n) {
		page = n;
		lines = BattleView.wrapText(texts[page], DCWind3D.normalStyle, Assets.screenWidth() - 16);
	}

	/** Non-zero once the player has left the help. */
	public static int update(int time) {
		return left ? 1 : 0;
	}

	public static void handleKey(int key, int action) {
		if (action != 0) {
			return;
		}
		final int k = Assets.mapKey(key);
		if (k == Canvas.KEY_NUM4) {
			// '4' stops at page 0, and '6' stops at the last page without leaving.
			showPage(page == 0 ? 0 : page - 1);
		} else if (k == Canvas.KEY_NUM6 || k == Canvas.KEY_NUM5) {
			if (page < texts.length - 1) {
				showPage(page + 1);
			} else if (k == Canvas.KEY_NUM5) {
				left = true;
			}
		} else if (key == -6 || key == -7) {
			left = true;
		}
	}

	public static void paint(Graphics g) {
		final int w = Assets.screenWidth();
		final TextStyle style = DCWind3D.normalStyle;
		final int line = style.getHeight() + 2;
		int y = 6;
		DCWind3D.highlightStyle.drawString(g, titles[page], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
		y += line + 4;
		if (images[page] != null) {
			g.drawImage(images[page], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += images[page].getHeight() + 4;
		}
		for (int i = 0; i < lines.length; i++, y += line) {
			style.drawString(g, lines[i], 8, y, Graphics.LEFT | Graphics.TOP);
		}
		style.drawString(g, (page + 1) + "/" + texts.length, w >> 1, Assets.screenHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
	}
}
