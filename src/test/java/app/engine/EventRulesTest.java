/*
 * Each test starts a practice event with PracticeTest.practice, drives it with Play's key presses,
 * and reads GameCanvas's static arrays while the game loop runs. The race tests time a key against
 * the next marker and check the change in athleteState entry 21, read as the speed, and the state
 * in entry 22.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race and the swimming rest on, each played from the main menu as practice. */
public class EventRulesTest {

	@BeforeClass
	public static void start() {
		Play.toMainMenu();
	}

	@After
	public void backToTheMainMenu() {
		Play.backToMainMenu();
	}

	/** Waits until the player's athlete is at most one frame's run short of the next marker. */
	private static int[] atTheNextMarker() {
		int[] track = GameCanvas.segments;
		int next = GameCanvas.nextMarks[3];
		// Example: a marker at 500 and a speed of 20 end the wait once entry 18 reaches 480, so
		// the next frame brings the athlete to the marker.
		Play.await("the marker", () -> GameCanvas.athleteState[18] >= track[next] - GameCanvas.athleteState[21]);
		// The speed before the key, and the marker's second value, which picks the key to press.
		return new int[] { GameCanvas.athleteState[21], track[next + 1] };
	}

	@Test
	public void aHurdleHitOnTimeSpeedsTheAthlete() {
		PracticeTest.practice(0, 0);
		int[] speedAndKey = atTheNextMarker();
		// A marker value of 1 takes LEFT and any other takes RIGHT; the next test presses the
		// other key on purpose.
		Play.press(speedAndKey[1] == 1 ? Play.LEFT : Play.RIGHT);
		int gain = GameCanvas.athleteState[21] - speedAndKey[0];
		assertTrue("gain " + gain, gain >= ScaledConstants.RACE_BOOST_MIN && gain <= ScaledConstants.RACE_BOOST_MAX);
		assertEquals(2, GameCanvas.athleteState[22]);
	}

	@Test
	public void fiveAtTheStartSpeedsTheAthleteAndAWrongKeyAtAHurdleSlowsIt() {
		PracticeTest.practice(0, 0);
		int speed = GameCanvas.athleteState[21];
		Play.press('5');
		assertEquals(speed + ScaledConstants.START_BOOST, GameCanvas.athleteState[21]);
		int[] speedAndKey = atTheNextMarker();
		Play.press(speedAndKey[1] == 1 ? Play.RIGHT : Play.LEFT);
		assertEquals(speedAndKey[0] + ScaledConstants.RACE_SLOWDOWN_MIN, GameCanvas.athleteState[21]);
		assertEquals(4, GameCanvas.athleteState[22]);
	}

	@Test
	public void aTurnGivesTheBoostOnlyWhenEveryArrowIsRight() {
		PracticeTest.practice(1, 0);
		SwimmingTest.swimToTheWall();
		int speed = GameCanvas.athleteState[21];
		SwimmingTest.turn(-1);
		int boost = GameCanvas.athleteState[22];
		assertTrue("state " + boost, boost == 9 || boost == 10);
		// The turn keeps the speed's size but flips its sign.
		assertEquals(-speed, GameCanvas.athleteState[21]);

		SwimmingTest.swimToTheWall();
		SwimmingTest.turn(1);
		assertEquals(2, GameCanvas.athleteState[22]);
		assertEquals(15, GameCanvas.turnArrows[GameCanvas.turnArrowStride + 1]);
	}

	@Test
	public void theResultsRankTheTimesAndGiveThePointsByPlace() {
		PracticeTest.practice(0, 2);
		Play.await("the finish", () -> GameCanvas.subState == 6);
		// The player's time as it stood at the finish, checked against the results afterwards.
		int playerTime = GameCanvas.eventResults[3];
		Play.await("the results", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		assertEquals(playerTime, GameCanvas.eventResults[3]);
		for (int place = 0; place < 4; place++) {
			int athlete = GameCanvas.ranking[place];
			assertEquals(ScaledConstants.placePoints[place], GameCanvas.eventPoints[athlete]);
			if (place > 0) {
				// A lower or equal result ranks first, so the fastest time gets the first place's
				// points.
				assertTrue(GameCanvas.eventResults[GameCanvas.ranking[place - 1]] <= GameCanvas.eventResults[athlete]);
			}
		}
	}
}
