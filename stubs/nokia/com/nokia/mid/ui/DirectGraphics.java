/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It holds only
 * what SpriteSheet calls: drawPixels of 16-bit ARGB 4444 pixels, plain or flipped horizontally,
 * drawn for real through MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;

	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws a width x height block of pixels from offset, scanlength pixels a row, at x, y. Only
	 * format 4444 is known; with transparency, a pixel whose alpha is 0 is not drawn.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		if (format != TYPE_USHORT_4444_ARGB) {
			throw new IllegalArgumentException("format " + format);
		}
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col] & 0xFFFF;
				int a = (p >> 12) & 0xF;
				if (!transparency) {
					a = 0xF;
				}
				// This stub ignores every manipulation but FLIP_HORIZONTAL; the Nokia API also
				// flips vertically and rotates.
				int dest = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				argb[row * width + dest] = (a * 0x11) << 24 | ((p >> 8) & 0xF) * 0x11 << 16
						| ((p >> 4) & 0xF) * 0x11 << 8 | (p & 0xF) * 0x11;
			}
		}
		// As an image, the pixels keep their alpha and follow the clip and the translation.
		graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.LEFT | Graphics.TOP);
	}
}
