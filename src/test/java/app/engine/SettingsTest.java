package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import app.engine.playw.olympic.Mid;

public class SettingsTest {

	@Test
	public void languageAndSoundChosenAreThereAfterARestart() {
		// record stores in files of a folder of this run's own
		System.setProperty("user.home", new File("target/settings-" + System.currentTimeMillis()).getAbsolutePath());
		// "file" keeps the record stores past the MIDlet's end; "memory" would lose them.
		Play.start("file");
		Play.await("the intro's last screen", () -> GameCanvas.screenState == 8);
		Play.press('5');
		Play.await("the language list", () -> GameCanvas.screenState == 1 && GameCanvas.pageId == 3);
		// Language row 1 gives langIndex 1, whose texts are checked after the restart.
		Play.choose(1);
		Play.await("the sound question", () -> GameCanvas.pageId == 4);
		// Row 0 of the sound question turns the sound on.
		Play.choose(0);
		Play.await("the main menu", () -> GameCanvas.pageId == 0 && GameCanvas.subState != 2);
		// Row 6 is the exit row, which ends the MIDlet.
		Play.choose(6);
		Play.awaitMessage("the exit question");
		Play.press(Play.LEFT_SOFT);
		Play.await("the end of the game loop", () -> !GameCanvas.running);
		// The wait lets the MIDlet's end finish before the second start.
		Play.pause(500);

		// A second start in this JVM: the settings go back to the values the class starts with,
		// so only the record store can bring the chosen ones back.
		Mid.instance = null;
		Mid.soundEnabled = false;
		Mid.langIndex = 0;
		Mid.savedLanguage = -1;
		Play.start("file");
		Play.await("the intro's last screen", () -> GameCanvas.screenState == 8);
		assertEquals(1, Mid.langIndex);
		assertTrue(Mid.soundEnabled);
		assertEquals("Pulsa 5 para empezar", GameCanvas.texts[64]);
		// a later run asks for the sound only, then shows the main menu
		Play.press('5');
		Play.await("the sound question", () -> GameCanvas.screenState == 1 && GameCanvas.pageId == 4);
		Play.choose(1);
		Play.await("the main menu", () -> GameCanvas.pageId == 0 && GameCanvas.subState != 2);
		assertEquals("Opciones", GameCanvas.texts[13]);
	}
}
