package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwimmingTest {

	/**
	 * Indexed by the arrow's value, 0 to 3. (arrow + 1) % 4 gives a different arrow's key, so 3
	 * gives UP.
	 */
	static final int[] ARROW_KEYS = { Play.UP, Play.DOWN, Play.RIGHT, Play.LEFT };

	/** At the wall, once the three arrows are shown: presses them, wrong at the index given (or -1). */
	static void turn(int wrong) {
		// Record 22 is 7 at the wall.
		Play.await("the arrows", () -> GameCanvas.athleteState[22] == 7 && GameCanvas.turnArrowsTimer >= 0);
		Play.pause(40);
		for (int i = 0; i < 3; i++) {
			// The arrows are kept one every turnArrowStride entries.
			int arrow = GameCanvas.turnArrows[i * GameCanvas.turnArrowStride];
			Play.press(ARROW_KEYS[i == wrong ? (arrow + 1) % 4 : arrow]);
		}
	}

	/**
	 * Presses each mark's arrow key as the player's swimmer (record 18) reaches it, either way
	 * along the pool, until it is at the next wall or home; returns the state it ended in.
	 */
	static int swimToTheWall() {
		int done = -1, doneWay = 0;
		int[] a = GameCanvas.athleteState;
		while (GameCanvas.subState == 3 && a[22] != 7) {
			// The sign of the speed (record 21) gives the way along the pool: +1 or -1.
			int next = GameCanvas.nextMarks[3], way = a[21] > 0 ? 1 : -1;
			int[] track = GameCanvas.segments;
			// A mark already pressed may be pressed again going the other way, since the way back
			// passes it too.
			if (a[22] == 2 && next >= 0 && next < track.length - 2 && (next != done || way != doneWay)
					&& (a[18] - track[next]) * way >= -way * a[21]) {
				Play.press(track[next + 1] == 1 ? Play.LEFT : Play.RIGHT);
				done = next;
				doneWay = way;
			} else {
				Play.pause(2);
			}
		}
		return a[22];
	}

	@Test
	public void twoLapsWithEveryMarkAndTurnRightAreWonAndEndInTheResults() {
		Play.toMainMenu();
		PracticeTest.practice(1, 0);
		int turns = 0;
		// The loop ends when the swimmer stops anywhere but at a wall, which is home.
		while (swimToTheWall() == 7) {
			turn(-1);
			Play.await("the turn", () -> GameCanvas.athleteState[22] != 7);
			// Only a state of 9 or more after the arrows counts as a turn.
			if (GameCanvas.athleteState[22] >= 9) {
				turns++;
			}
		}
		Play.await("the results", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		assertEquals(3, turns);
		// the marks hit on the way left the swimmer faster than it started
		assertTrue(Math.abs(GameCanvas.athleteState[21]) > ScaledConstants.speedLimits[6]);
		assertEquals(3, GameCanvas.ranking[0]);
		assertEquals(1000, GameCanvas.eventPoints[3]);
	}
}
