package app.engine;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import app.engine.playw.olympic.Mid;

/**
 * Starts the game from Mid in MicroEmulator's headless host, as a phone would, and plays it with
 * key codes: the game runs in real time on its own thread, and each wait polls what it shows.
 * Each test class gets a JVM of its own (see the pom), so every class starts from a first run.
 */
final class Play {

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
		Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, Mid.class.getName(),
				"--propertiesjad", "target/game.jad" });
		await("the canvas", () -> Mid.instance != null && Display.getDisplay(Mid.instance).getCurrent() != null);
		canvas = (GameCanvas) Display.getDisplay(Mid.instance).getCurrent();
		return canvas;
	}

	/** A first run: the intro, the language list, the sound question, then the main menu. */
	static GameCanvas toMainMenu() {
		start();
		await("the intro's last screen", () -> GameCanvas.screenState == 8);
		press('5');
		await("the language list", () -> GameCanvas.screenState == 1 && canvas.inputMode == 3);
		press(FIRE);
		await("the sound question", () -> canvas.inputMode == 4);
		press(DOWN);
		press(FIRE);
		await("the main menu", () -> canvas.inputMode == 0 && GameCanvas.subState != 2);
		return canvas;
	}

	/** Moves the selection to row index of the current page and selects it. */
	static void choose(int row) {
		for (int tries = 0; canvas.comboCount != row; tries++) {
			if (tries == 20) {
				fail("row " + row + " cannot be selected (page " + canvas.inputMode + ")");
			}
			press(canvas.comboCount < row ? DOWN : UP);
		}
		press(FIRE);
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		pause(60);
		canvas.keyReleased(keyCode);
		pause(100);
	}

	static void await(String what, Shown shown) {
		await(what, 30, shown);
	}

	/** As await(what, shown), waiting up to the seconds given (an event played out takes longer). */
	static void await(String what, int seconds, Shown shown) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!shown.now()) {
			if (System.currentTimeMillis() > end) {
				fail("never shown: " + what + " (screenState " + GameCanvas.screenState + ", subState "
						+ GameCanvas.subState + ")");
			}
			pause(20);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
