/*
 * Drives GameCanvas's shared multi-tap input directly: three presses of 7 settle on R, and two
 * presses of 8 on U. After a wait of 1.1 seconds, another 8 starts a new letter, T, instead of
 * cycling U.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game's keypad text entry, with its key table (GameCanvas.textInput). */
public class MultiTapInputTest {

	@Test
	public void pressesOfOneKeyCycleItsLettersAndAnotherKeyOrAPauseStartsTheNext() throws Exception {
		MultiTapInput input = GameCanvas.textInput;
		input.setTextMode(true, 14);
		input.keyPressed('7');
		input.keyPressed('7');
		input.keyPressed('7');
		assertEquals("R", input.text.toString());
		input.keyPressed('8');
		input.keyPressed('8');
		assertEquals("RU", input.text.toString());
		Thread.sleep(1100);
		input.keyPressed('8');
		assertEquals("RUT", input.text.toString());
	}
}
