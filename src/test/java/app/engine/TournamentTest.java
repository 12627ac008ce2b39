package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import app.engine.playw.olympic.Mid;

public class TournamentTest {

	@Test
	public void eachEventEndsInResultsAndStandingsIsSavedAndContinuedAndANewOneAsksFirst() throws IOException {
		GameCanvas canvas = Play.toMainMenu();
		Play.choose(0);
		Play.choose(0);
		Play.await("the difficulty list", () -> canvas.pageId == 9);
		Play.choose(1);
		Play.await("how to play the race", () -> GameCanvas.screenState == 5 && canvas.overlay != null);
		assertEquals(1, GameCanvas.stage);
		assertEquals(1, GameCanvas.difficulty);
		Play.press(Play.FIRE);

		// The race runs to its end on its own; the results give each place its points.
		Play.await("the race under way", () -> GameCanvas.screenState == 2 && GameCanvas.subState == 3);
		// Either condition ends the wait, so it also ends if the race screen is left before
		// subState 6 is seen.
		Play.await("the race's end", () -> GameCanvas.screenState != 2 || GameCanvas.subState == 6);
		Play.await("the race's results", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		// Taken before the standings, so the next check shows the totals after one event equal its
		// points.
		int[] points = GameCanvas.eventPoints;
		Play.press(Play.FIRE);
		Play.await("the standings", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 4);
		assertArrayEquals(points, GameCanvas.totalPoints);

		// The next event: the progress is saved.
		Play.press(Play.FIRE);
		Play.await("how to swim", () -> GameCanvas.screenState == 5 && canvas.overlay != null);
		// The record holds stage and difficulty as shorts, then the four totals as ints, in that
		// order.
		DataInputStream saved = Mid.loadRecord(GameCanvas.recordStoreName);
		assertEquals(2, saved.readShort());
		assertEquals(1, saved.readShort());
		for (int i = 0; i < 4; i++) {
			assertEquals(points[i], saved.readInt());
		}

		// Quit from the swimming (once the player swims, field 4 of athlete 3 at 2) to the main menu.
		Play.press(Play.FIRE);
		Play.await("the swimming under way", () -> GameCanvas.screenState == 2 && GameCanvas.subState == 3
				&& GameCanvas.athleteState[22] == 2);
		Play.press(Play.RIGHT_SOFT);
		// The soft key acts at once, so the page is checked without waiting.
		assertEquals(7, canvas.pageId);
		Play.choose(2);
		Play.await("the main menu", () -> GameCanvas.screenState == 1 && canvas.pageId == 0);

		// A new tournament over the saved one asks first; declined, the list stays.
		Play.choose(0);
		Play.choose(0);
		Play.await("continue or new", () -> canvas.pageId == 1);
		Play.choose(1);
		Play.await("the question", () -> canvas.overlay != null);
		Play.press(Play.RIGHT_SOFT);
		Play.await("continue or new again", () -> canvas.overlay == null);
		assertEquals(1, canvas.pageId);

		// Continue takes the progress from the record, as on a later run of the game.
		GameCanvas.stage = 1;
		GameCanvas.difficulty = 0;
		GameCanvas.totalPoints = new int[4];
		Play.choose(0);
		Play.await("how to swim again", () -> GameCanvas.screenState == 5 && canvas.overlay != null);
		assertEquals(2, GameCanvas.stage);
		assertEquals(1, GameCanvas.difficulty);
		assertArrayEquals(points, GameCanvas.totalPoints);
	}
}
