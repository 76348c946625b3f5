import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu screen (type 0: a list of selectable items, options among them), a page of wrapped
 * text (type 1) or a dialog. Styles: 0 a full-screen menu, 1 the main menu over the menu layers,
 * 2 a bare text box within its bounds, 4 a framed dialog within its bounds, 8 the start-up screens
 * (content centered). handleKey records a choice or a command, update returns it once.
 */
public final class BattleView {
	private static final int ENTRY = 0, TEXT = 1, ON_OFF = 2, CHOICE = 3;	// item kinds; -1 = empty slot
	private static final int BORDER = 3;

	private static TextStyle[] defaultStyles;
	private static Image cursor;
	private static final Hashtable cache = new Hashtable();				// wrapped texts

	public int selectedIndex;
	private int type;
	private int style;
	private int align;
	private int valign;
	private int x, y, width, height;
	private TextStyle[] styles;
	private int[] kinds;
	private String[] texts;
	private Image[] images;
	private Sprite[] sprites;
	private int[] codes;
	private int[] values;
	private int[] counts;
	private String[][] choices;
	private String title;
	private Image titleImage;
	private Sprite titleSprite;
	private int titleAlign;
	private final int[] commands = new int[2];								// command id per soft key, -1 = none
	private int scroll;
	private int contentHeight;
	private int areaHeight;
	private int[] result;

	/** type 0 a list, 1 a text page; mode 3 (a dialog) offers command 1 on the left soft key unless setCommand says otherwise. */
	public void init(int type, int count, int mode) {
		this.type = type;
		kinds = new int[count];
		texts = new String[count];
		images = new Image[count];
		sprites = new Sprite[count];
		codes = new int[count];
		values = new int[count];
		counts = new int[count];
		choices = new String[count][];
		for (int i = 0; i < count; i++) {
			// -1 marks an empty slot: zero height and never selected.
			kinds[i] = -1;
		}
		// This shares the default array as it is at init time; a later setDefaultStyles makes a
		// new array and leaves this view's styles as they are.
		styles = defaultStyles;
		// Lists default to centered items, text pages to left-aligned ones.
		align = type == 0 ? 1 : 0;
		commands[0] = mode == 3 ? 1 : -1;
		commands[1] = -1;
		// Every init resets the bounds to the full screen, so setBounds has to come after init.
		layout(Assets.screenWidth(), Assets.screenHeight());
	}

	public void setItem(int i, int kind, String text, Image[] itemImages, int code) {
		kinds[i] = kind;
		texts[i] = text;
		images[i] = itemImages == null ? null : itemImages[0];
		codes[i] = code;
	}

	public void setSpriteItem(int i, int kind, String text, Sprite sprite, int code) {
		setItem(i, kind, text, null, code);
		sprites[i] = sprite;
	}

	/** An on/off option: choosing it switches its value between 0 and count - 1. */
	public void setOption(int i, String text, Sprite sprite, int value, int count, int code) {
		setSpriteItem(i, ON_OFF, text, sprite, code);
		values[i] = value;
		counts[i] = count;
	}

	/** An option showing one of `itemChoices`; choosing it (or '4'/'6') cycles them. */
	public void setChoiceOption(int i, String text, Sprite sprite, String[] itemChoices, Image[] itemImages, int code) {
		setSpriteItem(i, CHOICE, text, sprite, code);
		choices[i] = itemChoices;
		counts[i] = itemChoices.length;
	}

	public int getOptionValue(int i) {
		return values[i];
	}

	public void setOptionValue(int i, int value) {
		values[i] = value;
	}

	public void setTitle(String text, Image image, int titleAlign) {
		title = text;
		titleImage = image;
		this.titleAlign = titleAlign;
	}

	public void setHeader(String text, Sprite sprite, int titleAlign) {
		title = text;
		titleSprite = sprite;
		this.titleAlign = titleAlign;
	}

	/** Puts command `id` on soft key `slot` (0 left, 1 right) when the view is refreshed. */
	public void setCommand(int id, int slot) {
		commands[slot] = id;
	}

	public void setStyle(int n) {
		style = n;
		// Start-up screens are centered; a later setAlignment still overrides this.
		if (n == 8) {
			align = 1;
		}
	}

	/** Styles of the items, of the selected item and of the title. */
	public void setStyles(TextStyle normal, TextStyle selected, TextStyle titleStyle) {
		styles = new TextStyle[] { normal, selected, titleStyle };
	}

	/** Horizontal (0 left, 1 center, 2 right) and vertical (0 top, 1 center) alignment of the content. */
	public void setAlignment(int horizontal, int vertical) {
		align = horizontal;
		valign = vertical;
	}

	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public void layout(int w, int h) {
		setBounds(0, 0, w, h);
	}

	/** Puts the cursor on item i, or on the next selectable item; scrolls back to the top. */
	public void setSelected(int i) {
		selectedIndex = i;
		scroll = 0;
		// Only lists skip unselectable items. With none selectable, move goes once round and
		// leaves the cursor on i.
		if (type == 0 && !selectable(i)) {
			move(1);
		}
	}

	/** Shows the soft keys with the view's commands on them. */
	public void refresh() {
		Assets.showSoftKeys();
		Assets.clearCommands();
		for (int slot = 0; slot < 2; slot++) {
			if (commands[slot] != -1) {
				Assets.addCommand(commands[slot], slot);
			}
		}
	}

	/** action 0 press, 2 repeat: '2'/'8' move or scroll, '4'/'6' change an option, '5' chooses; action 3: a command id. */
	public void handleKey(int key, int action) {
		if (action == 3) {
			// On a list, command 0 chooses the item under the cursor. Other command ids count only
			// when one of this view's soft keys holds them.
			if (type == 0 && key == 0) {
				choose();	// command 0 ("select") chooses the item under the cursor
			} else if (key == commands[0] || key == commands[1]) {
				result = new int[] { 0, key };
			}
			return;
		}
		// Releases (action 1) are ignored.
		if (action != 0 && action != 2) {
			return;
		}
		final int k = Assets.mapKey(key);
		if (type == 1) {
			if (k == '2' || k == '8') {
				final int line = styles[0].getHeight();
				// Scroll is kept in 0..contentHeight - areaHeight, e.g. content 200, area 150:
				// 0..50. When the content fits, it stays 0.
				scroll = Math.max(0, Math.min(scroll + (k == '2' ? -line : line), contentHeight - areaHeight));
			} else if (k == '5' && action == 0 && commands[0] != -1) {
				result = new int[] { 0, commands[0] };
			}
		} else if (k == '2' || k == '8') {
			move(k == '2' ? -1 : 1);
		} else if ((k == '4' || k == '6') && kinds[selectedIndex] >= ON_OFF) {
			change(k == '4' ? -1 : 1);
			result = new int[] { 1, codes[selectedIndex] };
		} else if (k == '5' && action == 0) {
			choose();
		}
	}

	/** {1, item code} when an item was chosen, {0, command id} for a command, else null. */
	public int[] update(int ms) {
		// Item sprites animate only on text pages.
		if (type == 1) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].update(ms);
				}
			}
		}
		// The result is handed out once and then cleared.
		final int[] r = result;
		result = null;
		return r;
	}

	private boolean selectable(int i) {
		return kinds[i] != -1 && kinds[i] != TEXT;
	}

	private void move(int step) {
		for (int n = 0; n < kinds.length; n++) {
			// Wraps round, e.g. with 5 items, -1 from item 0 lands on item 4.
			selectedIndex = (selectedIndex + step + kinds.length) % kinds.length;
			if (selectable(selectedIndex)) {
				return;
			}
		}
	}

	private void choose() {
		if (kinds[selectedIndex] >= ON_OFF) {
			change(1);
		}
		result = new int[] { 1, codes[selectedIndex] };
	}

	private void change(int step) {
		final int i = selectedIndex;
		if (kinds[i] == ON_OFF) {
			// An on/off option ignores the step and flips between 0 and count - 1.
			values[i] = values[i] == 0 ? counts[i] - 1 : 0;
		} else {
			// A choice cycles with wrap-around, e.g. count 3, value 0, step -1 gives 2.
			values[i] = (values[i] + step + counts[i]) % counts[i];
		}
	}

	private String label(int i) {
		return kinds[i] == CHOICE ? texts[i] + ": " + choices[i][values[i]] : texts[i];
	}

	/** The height of item i: a row of a list, or a block of a text page. */
	private int itemHeight(int i, int w) {
		if (kinds[i] == -1) {
			return 0;
		}
		final int imageHeight = images[i] == null ? 0 : images[i].getHeight();
		final int spriteHeight = sprites[i] == null ? 0 : sprites[i].getHeight();
		final int line = styles[0].getHeight();
		if (type == 0) {
			// A list row is as high as its tallest part (text line, image or sprite) plus 4.
			return Math.max(line, Math.max(imageHeight, spriteHeight)) + 4;
		}
		// A text block stacks the image, the sprite and the wrapped lines, plus 4.
		return imageHeight + spriteHeight + (texts[i] == null ? 0 : lines(texts[i], w).length * line) + 4;
	}

	private String[] lines(String text, int w) {
		// Keyed by width and text, e.g. "160:Hello", since the same text wraps differently at
		// another width.
		final String key = w + ":" + text;
		String[] lines = (String[]) cache.get(key);
		if (lines == null) {
			lines = wrapText(text, styles[0], w);
			cache.put(key, lines);
		}
		return lines;
	}

	/** The left edge of something `w` wide aligned within [left, left + area). */
	private static int left(int align, int left, int area, int w) {
		// E.g. centered (1), left 10, area 100, w 40: 10 + 30 = 40.
		return align == 0 ? left : align == 1 ? left + ((area - w) >> 1) : left + area - w;
	}

	public void paint(Graphics g) {
		int x = this.x;
		int w = width;
		int top = y;
		int bottom = y + height;
		if (style == 4) {
			drawPanel(g, x, y, w, height);
		} else if (style != 2) {
			drawGradient(g, x, y, w, height, style == 8 ? 0 : 0x101850, style == 8 ? 0 : 0x3868b0, 8);
			if (style == 1) {
				DCWind3D.logoSprite.draw(g, x + (w >> 1), y + (height >> 1));
				DCWind3D.fadeSprite.draw(g, x + (w >> 1), y + (height >> 1));
				DCWind3D.hintSprite.draw(g, x + (w >> 1), y + (height >> 1));
			}
			// Full-screen styles keep the soft-key bar area free; styles 2 and 4 use their bounds
			// as given.
			bottom -= Assets.commandBarHeight();
		}
		if (style == 4 || style == 2) {
			// Content stays inside the frame plus a 2-pixel gap.
			final int inset = BORDER + 2;
			x += inset;
			w -= inset << 1;
			top += inset;
			bottom -= inset;
		}
		// title or header
		if (titleSprite != null) {
			titleSprite.draw(g, left(titleAlign, x, w, titleSprite.getWidth()) + titleSprite.getAnchorX(), top + titleSprite.getAnchorY());
			top += titleSprite.getHeight();
		}
		if (titleImage != null) {
			g.drawImage(titleImage, left(titleAlign, x, w, titleImage.getWidth()), top, Graphics.TOP | Graphics.LEFT);
			top += titleImage.getHeight();
		}
		if (title != null) {
			styles[2].drawString(g, title, left(titleAlign, x, w, styles[2].stringWidth(title)), top + 2, Graphics.TOP | Graphics.LEFT);
			top += styles[2].getHeight() + 6;
		}
		// content: scrolled, centered when it is shorter than the area and centering is asked for
		int total = 0;
		int selectedTop = 0;
		for (int i = 0; i < kinds.length; i++) {
			if (i == selectedIndex) {
				selectedTop = total;
			}
			// Measured at w - 8, the same width paintBlock draws at (x + 4, w - 8), so measured
			// and drawn wrapping match.
			total += itemHeight(i, w - 8);
		}
		contentHeight = total;
		areaHeight = bottom - top;
		if (type == 0 && kinds.length > 0) {
			// Keeps the selected row fully visible: scroll is at most its top and at least its
			// bottom minus the area height.
			scroll = Math.min(scroll, selectedTop);
			scroll = Math.max(scroll, selectedTop + itemHeight(selectedIndex, w - 8) - areaHeight);
		}
		int itemTop = top - scroll;
		// Centering replaces scrolling only when all content fits.
		if (total < areaHeight && (valign == 1 || style == 8)) {
			itemTop = top + ((areaHeight - total) >> 1);
		}
		// The caller's clip is saved and restored after the items are clipped to the content area.
		final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, top, w, areaHeight);
		for (int i = 0; i < kinds.length; i++) {
			final int h = itemHeight(i, w - 8);
			if (h > 0) {
				if (type == 0) {
					paintRow(g, i, x, itemTop, w, h);
				} else {
					paintBlock(g, i, x + 4, itemTop, w - 8);
				}
			}
			itemTop += h;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void paintRow(Graphics g, int i, int x, int top, int w, int h) {
		final boolean selected = i == selectedIndex;
		final int center = top + (h >> 1);
		if (selected) {
			g.setColor(0x80b0ff);
			g.fillRect(x + 4, top + 1, w - 8, h - 2);
			g.setColor(0x204080);
			g.fillRect(x + 5, top + 2, w - 10, h - 4);
			if (cursor != null) {
				g.drawImage(cursor, x + 6, center, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		final Sprite sprite = sprites[i];
		if (sprite != null) {
			// frames: normal, selected; an on/off option's "on" frames follow its "off" frames
			sprite.setFrame((kinds[i] == ON_OFF && values[i] != 0 ? 2 : 0) + (selected ? 1 : 0));
			sprite.draw(g, left(1, x, w, sprite.getWidth()) + sprite.getAnchorX(), center - (sprite.getHeight() >> 1) + sprite.getAnchorY());
		}
		if (images[i] != null) {
			g.drawImage(images[i], x + (w >> 1), center, Graphics.VCENTER | Graphics.HCENTER);
		}
		final TextStyle s = styles[selected ? 1 : 0];
		final String text = label(i);
		// The check box is a line height minus 2 square. It and its 6-pixel gap count in the
		// width, so alignment places text and box together.
		final int box = kinds[i] == ON_OFF ? s.getHeight() - 2 : 0;
		final int textWidth = s.stringWidth(text) + (box > 0 ? box + 6 : 0);
		final int textX = left(align, x + 8, w - 16, textWidth);
		final int textY = center - (s.getHeight() >> 1);
		s.drawString(g, text, textX, textY, Graphics.TOP | Graphics.LEFT);
		if (box > 0) {
			// the on/off state as a check box
			final int boxX = textX + textWidth - box;
			g.setColor(0xffffff);
			g.drawRect(boxX, textY + 1, box, box);
			if (values[i] != 0) {
				g.fillRect(boxX + 2, textY + 3, box - 3, box - 3);
			}
		}
	}

	private void paintBlock(Graphics g, int i, int x, int top, int w) {
		if (images[i] != null) {
			g.drawImage(images[i], x + (w >> 1), top, Graphics.TOP | Graphics.HCENTER);
			top += images[i].getHeight();
		}
		final Sprite sprite = sprites[i];
		if (sprite != null) {
			sprite.draw(g, left(1, x, w, sprite.getWidth()) + sprite.getAnchorX(), top + sprite.getAnchorY());
			top += sprite.getHeight();
		}
		if (texts[i] != null) {
			final String[] lines = lines(texts[i], w);
			for (int n = 0; n < lines.length; n++) {
				styles[0].drawString(g, lines[n], left(align, x, w, styles[0].stringWidth(lines[n])), top, Graphics.TOP | Graphics.LEFT);
				top += styles[0].getHeight();
			}
		}
	}

	public static void setDefaultStyles(TextStyle normal, TextStyle selected, TextStyle titleStyle) {
		defaultStyles = new TextStyle[] { normal, selected, titleStyle };
	}

	/** The cursor drawn beside the selected item. */
	public static void setCursorFrames(Image frames) {
		cursor = frames;
	}

	/** Drops the wrapped texts (after a language change). */
	public static void clearCache() {
		cache.clear();
	}

	/** The width of the frame drawPanel draws. */
	public static int borderSize() {
		return BORDER;
	}

	/** A vertical gradient from `from` (top) to `to` (bottom) in `steps` bands. */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps) {
		// last = steps - 1 makes the final band exactly `to`; max(1, ...) avoids dividing by zero
		// when steps is 1.
		final int last = Math.max(1, steps - 1);
		for (int i = 0; i < steps; i++) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				final int a = from >> shift & 0xff;
				final int b = to >> shift & 0xff;
				// Each of the three channels is interpolated separately, e.g. from 0x101850 to
				// 0x3868b0 in 8 steps, band 7 has red 0x38.
				color |= (a + (b - a) * i / last) << shift;
			}
			// Band edges use integer division so bands cover h with no gaps, e.g. h 100, 8 steps:
			// tops 0, 12, 25, 37, ...
			final int bandTop = y + h * i / steps;
			g.setColor(color);
			g.fillRect(x, bandTop, w, y + h * (i + 1) / steps - bandTop);
		}
	}

	/** A filled panel with a frame borderSize() wide. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		drawGradient(g, x, y, w, h, 0x203878, 0x0c1430, 6);
		final int[] colors = { 0x000000, 0xffffff, 0x6080c0 };
		for (int i = 0; i < BORDER; i++) {
			g.setColor(colors[i]);
			// Three nested one-pixel rectangles, outermost first: black, white, blue.
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	/** Breaks the text into lines no wider than `width`, at spaces and at line breaks. */
	public static String[] wrapText(String text, TextStyle style, int width) {
		final Vector lines = new Vector();
		String line = "";
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			// A virtual '\n' after the last character flushes the final word and line.
			final char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == ' ' || c == '\n') {
				final String word = text.substring(start, i);
				final String joined = line.length() == 0 ? word : line + " " + word;
				// A word wider than `width` is never split; it goes on a line of its own.
				if (line.length() > 0 && style.stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				// An explicit break always ends the line, so "a\n\nb" gives an empty middle line.
				if (c == '\n') {
					lines.addElement(line);
					line = "";
				}
				start = i + 1;
			}
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
