/*
 * Checks the settings left by a first run through toMainMenu: English at language index 0, sound
 * off from the sound question's second row, and a main menu of seven rows.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.engine.playw.olympic.Mid;

public class StartTest {

	@Test
	public void firstRunAsksLanguageAndSoundThenShowsTheMainMenu() {
		GameCanvas canvas = Play.toMainMenu();
		assertEquals(0, Mid.langIndex);
		assertEquals(false, Mid.soundEnabled);
		assertEquals("lang_en.dat", "lang" + Mid.languageSuffixes[Mid.langIndex] + ".dat");
		assertEquals(7, canvas.currentPage.length);
	}
}
