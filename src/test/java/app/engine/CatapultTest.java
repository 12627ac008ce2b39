package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Event 4, the catapult shooting at vases, played as practice from the main menu. */
public class CatapultTest {

	@BeforeClass
	public static void start() {
		Play.toMainMenu();
	}

	@After
	public void backToTheMainMenu() {
		Play.backToMainMenu();
	}

	/**
	 * Shoots as soon as a vase is in the sight and the catapult is ready; otherwise aims (2 up, 8
	 * down) at the path of the vase in flight that is nearest the sight but not past it.
	 */
	static void aimOrShoot() {
		// There are 5 ints per vase. [0] is how far it has flown, [1] its path, and [4] its state:
		// 1 in flight, 2 broken.
		int[] vases = GameCanvas.vases;
		int target = -1;
		for (int i = 0; i < vases.length; i += 5) {
			// The vase picked is the one with the largest [0] still short of the sight at 10000 +
			// cursorSwing.
			if (vases[i + 4] == 1 && vases[i] < 10000 + GameCanvas.cursorSwing && (target < 0 || vases[i] > vases[target])) {
				target = i;
			}
		}
		if (GameCanvas.vaseUnderCursor && GameCanvas.shotTimer == -1) {
			Play.press('5');
		} else if (target >= 0 && vases[target + 1] * 5 > GameCanvas.cursorPath) {
			Play.press(Play.DOWN);
		} else if (target >= 0 && vases[target + 1] * 5 < GameCanvas.cursorPath) {
			Play.press(Play.UP);
		} else {
			Play.pause(2);
		}
	}

	@Test
	public void theVasesShotAreCountedAtMostOnceEachAndEndInTheResults() {
		PracticeTest.practice(3, 0);
		// A two-minute limit, so a stuck event fails at the await below instead of looping
		// forever.
		long end = System.currentTimeMillis() + 120000;
		while (GameCanvas.screenState == 2 && GameCanvas.subState == 3 && System.currentTimeMillis() < end) {
			aimOrShoot();
		}
		Play.await("the results", 30, () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		int hits = GameCanvas.eventResults[3];
		assertTrue("hits " + hits, hits > 0 && hits <= ScaledConstants.vaseCounts[0]);
	}

	@Test
	public void theLastVaseFliesBeforeTheResults() {
		int count = ScaledConstants.vaseCounts[0];
		// vaseCounts is static and shared with other tests, so it is restored in finally.
		ScaledConstants.vaseCounts[0] = 1;
		try {
			PracticeTest.practice(3, 0);
			// These are the state ints ([4]) of the first six vases.
			Play.await("the vase in flight, or the results", () -> GameCanvas.subState != 3
					|| GameCanvas.vases[4] + GameCanvas.vases[9] + GameCanvas.vases[14]
					+ GameCanvas.vases[19] + GameCanvas.vases[24] + GameCanvas.vases[29] > 0);
			// Still in the event means the single vase flew before the results came.
			assertEquals(3, GameCanvas.subState);
		} finally {
			ScaledConstants.vaseCounts[0] = count;
		}
	}

	@Test
	public void aShotCountsOnlyWithAVaseInTheSight() {
		PracticeTest.practice(3, 0);
		// The first vases are still far from the sight.
		Play.press('5');
		Play.await("the catapult ready again", () -> GameCanvas.shotTimer == -1);
		// A shot with no vase in the sight counts nothing.
		assertEquals(0, GameCanvas.eventResults[3]);

		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.eventResults[3] == 0 && System.currentTimeMillis() < end) {
			aimOrShoot();
		}
		assertEquals(1, GameCanvas.eventResults[3]);
		// The vase hit breaks.
		assertEquals(2, GameCanvas.vases[GameCanvas.cursorVase + 4]);
	}
}
