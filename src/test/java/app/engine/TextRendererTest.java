/*
 * Builds a TextRenderer from a small byte table on a desktop device with no window. It checks that
 * wrap splits text into lines no wider than a given width and breaks at a newline. It also checks
 * that measure adds up, with empty text measuring 0.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

public class TextRendererTest {

	private static TextRenderer renderer;

	@BeforeClass
	public static void setUp() {
		// Font asks the current device for its font manager; this device answers with the
		// desktop one, with no emulator window. The monospace face makes widths add up by chars.
		final FontManager fonts = new J2SEFontManager();
		DeviceFactory.setDevice(new J2SEDevice() {
			public FontManager getFontManager() {
				return fonts;
			}
		});
		renderer = TextRenderer.load(new byte[] { 32, 0, 0, 1, 0, 0, 0 });
	}

	@Test
	public void wrapFitsTheWidthAndBreaksAtNewline() {
		char[] text = "one two three four five six\nseven".toCharArray();
		// The first line's own width is the limit, so four cannot join it and must start the next
		// line.
		int width = renderer.measure("one two three".toCharArray());
		// Each entry is a start offset and a length into text, as the check below reads them.
		short[][] lines = renderer.wrap(text, width);
		String[] expected = { "one two three", "four five six", "seven" };
		assertEquals(expected.length, lines.length);
		for (int i = 0; i < lines.length; i++) {
			assertEquals(expected[i], new String(text, lines[i][0], lines[i][1]));
			assertTrue(renderer.measure(expected[i].toCharArray()) <= width);
		}
	}

	@Test
	public void measureAddsTheWidthsOfTheParts() {
		int one = renderer.measure("ab".toCharArray());
		int two = renderer.measure("abab".toCharArray());
		assertTrue(one > 0);
		assertEquals(2 * one, two);
		// Empty text measures 0.
		assertEquals(0, renderer.measure(new char[0]));
	}
}
