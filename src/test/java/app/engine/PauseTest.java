/*
 * Starts a race as practice and pauses it with the right soft key, which shows page 7. The
 * athlete's position in record 18 does not change for half a second, and row 0 resumes in the same
 * state.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.engine.playw.olympic.Mid;

public class PauseTest {

	@Test
	public void theSoftKeyInAnEventPausesItWithResumeSoundAndQuit() {
		GameCanvas canvas = Play.toMainMenu();
		Play.choose(0);
		Play.choose(0);
		Play.await("the difficulty list", () -> canvas.pageId == 9);
		Play.choose(0);
		Play.await("how to play", () -> GameCanvas.screenState == 5 && canvas.overlay != null);
		Play.press(Play.FIRE);
		Play.await("the race under way", () -> GameCanvas.screenState == 2 && GameCanvas.subState == 3);

		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, GameCanvas.screenState);
		assertEquals(7, canvas.pageId);
		int position = GameCanvas.athleteState[18];
		Play.pause(500);
		assertEquals(position, GameCanvas.athleteState[18]);
		Play.choose(0);
		assertEquals(2, GameCanvas.screenState);
		assertEquals(3, GameCanvas.subState);

		Play.press(Play.RIGHT_SOFT);
		// Row 1 opens the sound question, page 4; its row 0 turns sound on and returns to the
		// pause page.
		Play.choose(1);
		assertEquals(4, canvas.pageId);
		Play.choose(0);
		assertTrue(Mid.soundEnabled);
		assertEquals(7, canvas.pageId);

		// Row 2 quits to the main menu, which again has seven rows.
		Play.choose(2);
		Play.await("the main menu", () -> GameCanvas.screenState == 1 && canvas.pageId == 0);
		assertEquals(7, canvas.currentPage.length);
	}
}
