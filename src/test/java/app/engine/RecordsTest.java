/*
 * Runs one game against the local record service for the whole class: start launches the service
 * and the game, and stop ends the service. The first test registers a name through the keypad and
 * writes a saved championship at its last event. It plays that event out untouched, sends the
 * total, and then finds it in both online lists. The second test points the game at a closed port
 * and checks that the error is shown and the menus still work.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.engine.playw.olympic.Mid;

/**
 * The online records, played from the main menu against the service stand-in
 * (stubs/service/RecordService.java), started on a free loopback port of its own.
 */
public class RecordsTest {
	private static Process service;
	private static String serviceUrl;
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		service = Play.startService();
		serviceUrl = Mid.serviceUrl;
		canvas = Play.toMainMenu();
		// toMainMenu's start reads the .jad's address again, so the service's address is put back
		// after it.
		Mid.serviceUrl = serviceUrl;
	}

	@AfterClass
	public static void stop() {
		service.destroy();
	}

	/** Main menu, Online records, then the list of row 0 (Best scores) or 1 (My position). */
	private static void openList(int row) {
		Play.choose(2);
		// The overlay check waits for any message still open to close before a row is chosen.
		Play.await("the online records page", () -> canvas.pageId == 6 && canvas.overlay == null);
		Play.choose(row);
	}

	@Test
	public void aNameIsRegisteredThroughTheKeypadAndBothListsShowTheTournamentsPoints() throws Exception {
		openList(0);
		// With no name kept, a message in overlay mode 0 appears; its left soft key leads to the
		// name prompt, mode 3.
		Play.await("no name yet", () -> canvas.overlay != null && canvas.overlay.mode == 0);
		Play.press(Play.LEFT_SOFT);
		Play.await("the name prompt", () -> canvas.overlay != null && canvas.overlay.mode == 3);
		// One press a letter, each on another key: 5 J, 2 A, 6 M.
		Play.press('5');
		Play.press('2');
		Play.press('6');
		assertEquals("JAM", GameCanvas.textInput.text.toString());
		Play.press(Play.LEFT_SOFT);
		Play.await("the name registered", () -> Mid.accountName.equals("JAM") && canvas.overlay == null);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu", () -> canvas.pageId == 0);

		// A championship kept after three events; its last event is played to the end.
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(saved);
		// Saved record: stage 4 and difficulty 0 as shorts, then totals 1000, 1100, 1200 and 1300
		// as ints, the layout saveStats writes.
		out.writeShort(4);
		out.writeShort(0);
		for (int i = 0; i < 4; i++) {
			out.writeInt(1000 + 100 * i);
		}
		Mid.saveRecord(GameCanvas.recordStoreName, saved);
		// With a saved record present, row 0 twice now reaches page 1, where row 0 continues at
		// stage 4.
		Play.choose(0);
		Play.choose(0);
		Play.await("continue or new", () -> canvas.pageId == 1);
		Play.choose(0);
		Play.await("how to play the last event", () -> GameCanvas.screenState == 5 && canvas.overlay != null);
		assertEquals(4, GameCanvas.stage);
		Play.press(Play.FIRE);
		// Unplayed, the plates fly on to the last one, which takes about a minute.
		Play.await("the results", 120, () -> GameCanvas.screenState == 3 && GameCanvas.subState == 1);
		Play.press(Play.FIRE);
		Play.await("the standings", () -> GameCanvas.screenState == 3 && GameCanvas.subState == 4);
		// Index 3 is the player's athlete, and this total is what the service should then list.
		int points = GameCanvas.totalPoints[3];
		Play.press(Play.FIRE);
		Play.await("the last screen", () -> GameCanvas.screenState == 7 && GameCanvas.subState > 0);
		Play.press(Play.FIRE);
		Play.await("the offer to send the points", () -> canvas.overlay != null && canvas.overlay.mode == 1);
		Play.press(Play.LEFT_SOFT);
		Play.await("the best scores", () -> GameCanvas.screenState == 6);
		assertEquals(1, GameCanvas.recordRows.length);
		assertEquals("JAM", GameCanvas.recordRows[0].name);
		assertEquals(points, GameCanvas.recordRows[0].points);
		// The only row is JAM's, and its place equals the own place the game kept.
		assertEquals(GameCanvas.ownPlace, GameCanvas.recordRows[0].place);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu", () -> GameCanvas.screenState == 1 && canvas.pageId == 0);

		openList(1);
		Play.await("my position", () -> GameCanvas.screenState == 6);
		assertEquals("JAM", GameCanvas.recordRows[0].name);
		assertEquals(points, GameCanvas.recordRows[0].points);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the online records page", () -> GameCanvas.screenState == 1 && canvas.overlay == null);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu", () -> canvas.pageId == 0);
	}

	@Test
	public void withTheServiceStoppedTheErrorShowsAndTheMenuGoesOn() throws Exception {
		// A port bound and then closed gives an address with nothing left listening on it.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Mid.serviceUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/records";
		socket.close();
		try {
			openList(0);
			Play.await("the error", () -> canvas.overlay != null && canvas.overlay.mode == 1);
			// The message shown must start with Connection error.
			assertTrue(new String(canvas.overlay.message).startsWith("Connection error"));
			Play.press(Play.RIGHT_SOFT);
			Play.await("the online records page", () -> canvas.overlay == null && canvas.pageId == 6);
			Play.press(Play.RIGHT_SOFT);
			Play.await("the main menu", () -> canvas.pageId == 0);
			// Opening the play page and going back shows that the menus still answer after the
			// failure.
			Play.choose(0);
			Play.await("the play page", () -> canvas.pageId == 10);
			Play.press(Play.RIGHT_SOFT);
			Play.await("the main menu", () -> canvas.pageId == 0);
		} finally {
			// Restores the service's address so that tests run after this one reach the service
			// again.
			Mid.serviceUrl = serviceUrl;
		}
	}
}
