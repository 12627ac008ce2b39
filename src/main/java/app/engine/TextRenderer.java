package app.engine;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a MIDP system font described by a font file (see load). Anchors are those of
 * Graphics, and VCENTER may be used with text too.
 */
public final class TextRenderer {

	/** Height of one line in pixels. */
	public int height;

	/** Pixels left between two lines of a text. */
	public int gap;

	private int face;

	private int size;

	private Font font;

	/**
	 * Each colour is 0xRRGGBB, in the order of the font file.
	 */
	private int[] colours;

	private int colour;

	private TextRenderer() {
	}

	/**
	 * Reads a font file: byte 0 is the MIDP face, byte 1 the style, byte 2 the size, byte 3 the
	 * gap between lines, and every 3 bytes after that one colour as R, G, B. Colour 0 is used until
	 * setColourIndex picks another.
	 */
	public static TextRenderer load(byte[] data) {
		TextRenderer renderer = new TextRenderer();
		renderer.face = data[0];
		renderer.size = data[2];
		renderer.gap = data[3];
		// Bytes left over after the last full colour are dropped. For example, 11 bytes give (11 -
		// 4) / 3 = 2 colours. A file of fewer than 7 bytes has no colour 0, and the next line
		// throws.
		renderer.colours = new int[(data.length - 4) / 3];
		for (int i = 0; i < renderer.colours.length; i++) {
			int at = 4 + i * 3;
			// Each byte is masked because Java bytes are signed; without the mask, 0xC8 would set
			// every higher bit.
			renderer.colours[i] = (data[at] & 0xFF) << 16 | (data[at + 1] & 0xFF) << 8 | data[at + 2] & 0xFF;
		}
		renderer.colour = renderer.colours[0];
		// This comes last because it needs face and size already set.
		renderer.setStyle(data[1]);
		return renderer;
	}

	/** Sets the MIDP style (Font.STYLE_PLAIN, STYLE_BOLD, ...) of the text drawn from now on. */
	public void setStyle(int style) {
		font = Font.getFont(face, style, size);
		height = font.getHeight();
	}

	/** Picks the colour of the text drawn from now on, by its index in the font file. */
	public void setColourIndex(int index) {
		colour = colours[index];
	}

	public int measure(char[] text) {
		return font.charsWidth(text, 0, text.length);
	}

	public void draw(Graphics g, String text, int x, int y, int anchor) {
		draw(g, text.toCharArray(), x, y, anchor);
	}

	public void draw(Graphics g, char[] text, int x, int y, int anchor) {
		// Graphics takes no VCENTER for text, so the line is moved up by half its height instead.
		if ((anchor & Graphics.VCENTER) != 0) {
			// With a height of 14, the top goes 7 pixels up.
			y -= height >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		g.setFont(font);
		g.setColor(colour);
		g.drawChars(text, 0, text.length, x, y, anchor);
	}

	public void draw(Graphics g, String text, int x, int y, int w, int h, int anchor) {
		draw(g, text.toCharArray(), x, y, w, h, anchor);
	}

	/**
	 * Wraps the text to the width w and places the block of lines in the box by the anchor: its
	 * horizontal part aligns each line, its vertical part (TOP, VCENTER or BOTTOM) the block.
	 */
	public void draw(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
		short[][] lines = wrap(text, w);
		// There are gaps only between lines: 3 lines of height 12 with a gap of 2 give 3 * 14 - 2
		// = 40.
		int blockHeight = lines.length * (height + gap) - gap;
		if ((anchor & Graphics.VCENTER) != 0) {
			// A block taller than h gives a negative offset, so it starts above y.
			y += (h - blockHeight) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - blockHeight;
		}
		drawPaged(g, text, lines, x, y, w, anchor, 0, lines.length);
	}

	/**
	 * Draws count lines of wrap's result from line first on, the first one with its top at y,
	 * each aligned in the width w from x by the horizontal part of the anchor.
	 */
	public void drawPaged(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor,
			int first, int count) {
		g.setFont(font);
		g.setColor(colour);
		int end = Math.min(first + count, lines.length);
		for (int i = first; i < end; i++) {
			int lineX = x;
			int space = w - font.charsWidth(text, lines[i][0], lines[i][1]);
			if ((anchor & Graphics.HCENTER) != 0) {
				lineX += space >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lineX += space;
			}
			// The horizontal part of the anchor is already in lineX, so each line is drawn from
			// its top left.
			g.drawChars(text, lines[i][0], lines[i][1], lineX, y, Graphics.LEFT | Graphics.TOP);
			y += height + gap;
		}
	}

	/**
	 * Splits the text into lines no wider than width, each as {first char, char count}. Lines
	 * break at '\n', else after the last space that fits (the space is dropped), else before the
	 * first char that does not fit; a line always keeps at least one char.
	 */
	public short[][] wrap(char[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		int space = -1;
		int i = 0;
		// The pass at i == text.length closes the last line. So an empty text gives one empty
		// line, and a trailing '\n' gives an empty last line.
		while (i <= text.length) {
			if (i == text.length || text[i] == '\n') {
				// Start and count are kept as short, which holds at most 32767.
				lines.addElement(new short[] { (short) start, (short) (i - start) });
				start = i + 1;
				space = -1;
			} else if (text[i] == ' ') {
				space = i;
			} else if (i > start && font.charsWidth(text, start, i - start + 1) > width) {
				// A space at the line's first char is not used as a break, so the line is never
				// left empty.
				int end = space > start ? space : i;
				lines.addElement(new short[] { (short) start, (short) (end - start) });
				start = space > start ? space + 1 : i;
				space = -1;
				// char i is measured again on the new line
				continue;
			}
			i++;
		}
		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}
}
