/*
 * Plays the first event as practice at difficulty 2 twice in a row, passing through the play-again
 * question. It checks that practice mode, stage 1 and the difficulty stay set. It then answers the
 * question with the right soft key, which leads back to the main menu.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {

	/**
	 * From the main menu: Play, Practice, the event's row, the difficulty's row, past the how-to
	 * text, until the event is under way.
	 */
	static void practice(int event, int difficulty) {
		// Reads the canvas that Play kept at start, so the caller must already be at the main
		// menu, as toMainMenu leaves it.
		GameCanvas canvas = Play.canvas;
		Play.choose(0);
		Play.await("the play page", () -> canvas.pageId == 10);
		// Row 1 of the play page, page 10, leads to the event list, page 8; event and difficulty
		// are row indexes on the two lists.
		Play.choose(1);
		Play.await("the event list", () -> canvas.pageId == 8);
		Play.choose(event);
		Play.await("the difficulty list", () -> canvas.pageId == 9);
		Play.choose(difficulty);
		Play.await("how to play", () -> GameCanvas.screenState == 5 && canvas.overlay != null);
		Play.press(Play.FIRE);
		Play.await("the event under way", () -> GameCanvas.screenState == 2 && GameCanvas.subState == 3);
	}

	@Test
	public void aChosenEventAtAChosenDifficultyEndsInTheQuestionToPlayAgainOrQuit() {
		GameCanvas canvas = Play.toMainMenu();
		practice(0, 2);
		assertTrue(GameCanvas.practiceMode);
		assertEquals(1, GameCanvas.stage);
		assertEquals(2, GameCanvas.difficulty);

		// Played to its end: the results, then the question.
		RaceTest.hitEveryHurdle();
		Play.await("the results", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		Play.press(Play.FIRE);
		Play.await("play again?", () -> canvas.overlay != null);
		// FIRE on the question plays the same event again, while the right soft key, used at the
		// end, leaves it.
		Play.press(Play.FIRE);
		Play.await("the same event again", () -> GameCanvas.screenState == 2 && GameCanvas.subState == 3);
		assertEquals(1, GameCanvas.stage);
		assertEquals(2, GameCanvas.difficulty);

		RaceTest.hitEveryHurdle();
		Play.await("the results again", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		Play.press(Play.FIRE);
		Play.await("play again?", () -> canvas.overlay != null);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu", () -> GameCanvas.screenState == 1 && canvas.pageId == 0);
	}
}
