package app.engine;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import app.engine.playw.olympic.Mid;

/**
 * Starts the game from Mid in MicroEmulator's headless host, as a phone would, and plays it with
 * key codes: the game runs in real time on its own thread, and each wait polls what it shows.
 * Each test class gets a JVM of its own (see the pom), so every class starts from a first run.
 */
final class Play {

	/**
	 * Key codes as the canvas gets them: negative for the soft, fire and arrow keys. Digit keys
	 * are passed as their chars, as in press('5').
	 */
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameCanvas canvas;

	interface Shown {
		boolean now();
	}

	private Play() {
	}

	/** Starts the MIDlet with the suite's .jad and waits for its canvas. */
	static GameCanvas start() {
		return start("memory");
	}

	/**
	 * As start(), with record stores of the kind given: "memory" (lost when the MIDlet ends) or
	 * "file" (kept in .microemulator under the user.home property).
	 */
	static GameCanvas start(String rms) {
		System.setProperty("java.awt.headless", "true");
		// The system class loader makes the GameCanvas and Mid statics the tests read and set the
		// running game's own.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, Mid.class.getName(),
				"--propertiesjad", "target/game.jad" });
		// The MIDlet and its canvas are set up on the emulator's thread, so both are polled for.
		await("the canvas", () -> Mid.instance != null && Display.getDisplay(Mid.instance).getCurrent() != null);
		canvas = (GameCanvas) Display.getDisplay(Mid.instance).getCurrent();
		return canvas;
	}

	/** A first run: the intro, the language list, the sound question, then the main menu. */
	static GameCanvas toMainMenu() {
		start();
		await("the intro's last screen", () -> GameCanvas.screenState == 8);
		press('5');
		await("the language list", () -> GameCanvas.screenState == 1 && canvas.pageId == 3);
		press(FIRE);
		await("the sound question", () -> canvas.pageId == 4);
		// DOWN then FIRE answers the sound question with its second row, which leaves the sound
		// off.
		press(DOWN);
		press(FIRE);
		await("the main menu", () -> canvas.pageId == 0 && GameCanvas.subState != 2);
		return canvas;
	}

	/**
	 * Starts the service stand-in (stubs/service/RecordService.java) on a free loopback port and
	 * points Mid.serviceUrl at it; Mid.startApp reads the .jad's address again.
	 */
	static Process startService() throws Exception {
		// Port 0 asks for a free port; the socket is closed at once so the service can bind that
		// port itself.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		File source = new File(System.getProperty("basedir", "."), "stubs/service/RecordService.java");
		// The java launcher runs the single source file directly, with no compile step.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", source.getPath(),
				String.valueOf(port)).inheritIO().start();
		// The service is ready once its port takes a connection.
		await("the service", () -> {
			try {
				new Socket("127.0.0.1", port).close();
				return true;
			} catch (Exception ex) {
				return false;
			}
		});
		Mid.serviceUrl = "http://127.0.0.1:" + port + "/records";
		return service;
	}

	/**
	 * From an event played as practice back to the main menu: from the results through the
	 * question, or from the event through the pause menu (swimming pauses only while swimming).
	 */
	static void backToMainMenu() {
		if (GameCanvas.screenState == 3) {
			press(FIRE);
			await("play again?", () -> canvas.overlay != null);
			press(RIGHT_SOFT);
		} else {
			// In stage 2 the pause key is taken only while record 22 is 2; in the other stages it
			// is taken at once.
			await("a moment to pause", () -> GameCanvas.stage != 2 || GameCanvas.athleteState[22] == 2);
			press(RIGHT_SOFT);
			choose(2);
		}
		await("the main menu", () -> GameCanvas.screenState == 1 && canvas.pageId == 0);
	}

	/** Moves the selection to row index of the current page and selects it. */
	static void choose(int row) {
		// One row per press, at most 20, so a row the page lacks fails the test instead of
		// looping.
		for (int tries = 0; canvas.selectedRow != row; tries++) {
			if (tries == 20) {
				fail("row " + row + " cannot be selected (page " + canvas.pageId + ")");
			}
			press(canvas.selectedRow < row ? DOWN : UP);
		}
		press(FIRE);
	}

	/** Waits for a message screen, and for its loop, which drops the keys pressed before it. */
	static void awaitMessage(String what) {
		await(what, () -> canvas.overlay != null);
		// The 200 ms let the message's loop start, so the next press is not dropped.
		pause(200);
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		// The key is held 60 ms and followed by 100 ms, so the game loop, on its own thread, can
		// see the press and the release.
		pause(60);
		canvas.keyReleased(keyCode);
		pause(100);
	}

	static void await(String what, Shown shown) {
		await(what, 30, shown);
	}

	/** As await(what, shown), waiting up to the seconds given (an event played out takes longer). */
	static void await(String what, int seconds, Shown shown) {
		// The seconds are multiplied as a long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!shown.now()) {
			if (System.currentTimeMillis() > end) {
				fail("never shown: " + what + " (screenState " + GameCanvas.screenState + ", subState "
						+ GameCanvas.subState + ")");
			}
			// Polls every 20 ms.
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
