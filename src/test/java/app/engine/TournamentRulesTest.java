/*
 * Brings one game to the main menu, then sets GameCanvas's static fields directly and calls its
 * private methods by reflection. The first test jumps to the last event's results with chosen
 * results and totals. It then follows the standings and podium to the end of the tournament, where
 * the saved record is removed. The second test saves progress with saveStats and reads the bytes
 * back field by field. It then clears the fields and checks that loadStats restores them.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import app.engine.playw.olympic.Mid;

/** The rules the tournament rests on, played from the main menu of one running game. */
public class TournamentRulesTest {

	@BeforeClass
	public static void startGame() {
		Play.toMainMenu();
	}

	/**
	 * Looks up a declared, possibly private method of GameCanvas and invokes it with a null
	 * target, so only static methods can be called this way.
	 */
	private static Object call(String name, Class[] types, Object[] args) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	@Test
	public void placesGivePointsTheTotalsRankTheStandingsAndThePodiumShowsThePlayersPlace() throws Exception {
		// The last event, where the most hits win; the player is athlete 3.
		GameCanvas.practiceMode = false;
		GameCanvas.difficulty = 0;
		GameCanvas.stage = 4;
		GameCanvas.eventResults = new int[] { 5, 9, 2, 7 };
		GameCanvas.totalPoints = new int[] { 2000, 1400, 2300, 1900 };
		// changePage with 3 and 0 leads to screenState 3, subState 1, where points are given for
		// the results set above.
		call("changePage", new Class[] { byte.class, byte.class }, new Object[] { Byte.valueOf((byte) 3), Byte.valueOf((byte) 0) });
		Play.await("the event's results", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		// Results 9, 7, 5 and 2 rank athletes 1, 3, 0 and 2, and places one to four earn 1000,
		// 700, 500 and 350.
		assertArrayEquals(new int[] { 500, 1000, 350, 700 }, GameCanvas.eventPoints);

		Play.press(Play.FIRE);
		Play.await("the standings", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 4);
		// Totals gain the event points: 2000+500, 1400+1000, 2300+350, 1900+700. Ranking lists
		// athletes by total: 2650, 2600, 2500, 2400.
		assertArrayEquals(new int[] { 2500, 2400, 2650, 2600 }, GameCanvas.totalPoints);
		assertArrayEquals(new int[] { 2, 3, 0, 1 }, GameCanvas.ranking);

		Play.press(Play.FIRE);
		Play.await("the podium", () -> GameCanvas.screenState == 7 && GameCanvas.subState > 0);
		// The podium's line is text 65 + the player's place: second, silver.
		assertEquals(3, GameCanvas.ranking[1]);

		// The end of the tournament: the offer to send the score is declined, and the saved
		// tournament is gone.
		Play.press(Play.FIRE);
		Play.await("the offer to send the score", () -> Play.canvas.overlay != null);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu", () -> GameCanvas.screenState == 1 && GameCanvas.pageId == 0);
		// loadRecord gives null once the tournament's record is removed.
		assertNull(Mid.loadRecord(GameCanvas.recordStoreName));
	}

	@Test
	public void theSavedProgressReadsBackAsItWasWritten() throws Exception {
		GameCanvas.stage = 3;
		GameCanvas.difficulty = 2;
		GameCanvas.totalPoints = new int[] { 1000, 2050, 1700, 3000 };
		// saveStats writes stage and difficulty as shorts, then the four totals as ints, 20 bytes
		// with nothing after them.
		call("saveStats", new Class[0], new Object[0]);

		DataInputStream in = Mid.loadRecord(GameCanvas.recordStoreName);
		assertEquals(3, in.readShort());
		assertEquals(2, in.readShort());
		for (int i = 0; i < 4; i++) {
			assertEquals(new int[] { 1000, 2050, 1700, 3000 }[i], in.readInt());
		}
		assertEquals(-1, in.read());

		GameCanvas.stage = 1;
		GameCanvas.difficulty = 0;
		GameCanvas.totalPoints = new int[4];
		// loadStats returns true when a saved record was read back into the fields.
		assertTrue(((Boolean) call("loadStats", new Class[0], new Object[0])).booleanValue());
		assertEquals(3, GameCanvas.stage);
		assertEquals(2, GameCanvas.difficulty);
		assertArrayEquals(new int[] { 1000, 2050, 1700, 3000 }, GameCanvas.totalPoints);
	}
}
