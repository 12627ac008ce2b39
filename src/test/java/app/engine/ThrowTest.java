package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Event 3, the throw, played as practice from the main menu. */
public class ThrowTest {

	@BeforeClass
	public static void start() {
		Play.toMainMenu();
	}

	/** From the results, through the question to play again, back to the main menu. */
	@After
	public void backToTheMainMenu() {
		Play.press(Play.FIRE);
		Play.await("play again?", () -> Play.canvas.overlay != null);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu", () -> GameCanvas.screenState == 1 && Play.canvas.pageId == 0);
	}

	/**
	 * One attempt: the arrow of each mark of the run-up as the athlete (record 0) reaches it, then
	 * 5 once the power bar is past half, until the javelin is away.
	 */
	static void throwOnce() {
		// Up to 60 s, since the previous attempt plays out first.
		Play.await("the attempt under way", 60, () -> GameCanvas.screenState == 2 && GameCanvas.subState == 3);
		int done = -1;
		// A time limit, so a stuck attempt ends the loop and the waits after it fail instead.
		long end = System.currentTimeMillis() + 60000;
		while (GameCanvas.screenState == 2 && GameCanvas.subState == 3 && System.currentTimeMillis() < end) {
			int next = GameCanvas.nextMarks[0];
			int[] track = GameCanvas.segments;
			// powerLocked stops the 5 from being pressed again once the power is set.
			if (GameCanvas.throwPower > 462 && !GameCanvas.powerLocked) {
				Play.press('5');
			} else if (next != done && next < track.length - 6
					&& GameCanvas.athleteState[0] >= track[next] - GameCanvas.athleteState[3]) {
				Play.press(track[next + 1] == 1 ? Play.LEFT : Play.RIGHT);
				done = next;
			} else {
				Play.pause(2);
			}
		}
	}

	@Test
	public void threeAttemptsAreThrownAndTheResultsShowTheLongest() {
		PracticeTest.practice(2, 0);
		int[] thrown = GameCanvas.attemptDistances;
		for (int attempt = 0; attempt < 3; attempt++) {
			throwOnce();
		}
		Play.await("the results", 60, () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		assertTrue(thrown[0] > 0 && thrown[1] > 0 && thrown[2] > 0);
		// eventResults[3] is the player's result: the longest of the three.
		assertEquals(Math.max(thrown[0], Math.max(thrown[1], thrown[2])), GameCanvas.eventResults[3]);
	}

	@Test
	public void theLongestAttemptCountsNotTheLast() {
		PracticeTest.practice(2, 0);
		int[] thrown = GameCanvas.attemptDistances;
		int[] distances = { 30000, 50000, 20000 };
		for (int attempt = 0; attempt < 3; attempt++) {
			throwOnce();
			// The distance is fixed while the javelin is in the air, before it lands.
			Play.await("the javelin in the air", () -> GameCanvas.subState == 9);
			GameCanvas.throwDistance = distances[attempt];
		}
		Play.await("the results", 60, () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		assertArrayEquals(distances, thrown);
		// The middle attempt, 50000, counts, not the last one, 20000.
		assertEquals(50000, GameCanvas.eventResults[3]);
	}
}
