package app.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceTest {

	/**
	 * Presses each hurdle's arrow key as the player's athlete (record 18) reaches it, and 5 when
	 * the dip is offered, until the athlete is over the line.
	 */
	static void hitEveryHurdle() {
		// The index of the last hurdle pressed, so each hurdle is pressed once.
		int done = -1;
		while (GameCanvas.subState == 3) {
			int next = GameCanvas.nextMarks[3];
			int[] track = GameCanvas.segments;
			// The dip is pressed for as soon as it is offered.
			if (GameCanvas.dipState == 1) {
				Play.press('5');
			} else if (next != done && next < track.length - 2
					&& GameCanvas.athleteState[18] >= track[next] - GameCanvas.athleteState[21]) {
				// A 1 after the hurdle's place means LEFT; any other value means RIGHT.
				Play.press(track[next + 1] == 1 ? Play.LEFT : Play.RIGHT);
				done = next;
			} else {
				Play.pause(2);
			}
		}
	}

	@Test
	public void aRaceWithEveryHurdleHitIsWonAndEndsInTheResults() {
		Play.toMainMenu();
		PracticeTest.practice(0, 0);
		Play.press('5');
		hitEveryHurdle();
		Play.await("the results", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		// Athlete 3 is the player, so the player ranks first with 1000 points.
		assertEquals(3, GameCanvas.ranking[0]);
		assertEquals(1000, GameCanvas.eventPoints[3]);
	}
}
