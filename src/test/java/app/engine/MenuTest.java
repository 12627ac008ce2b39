package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.engine.playw.olympic.Mid;

/**
 * The main menu and its pages, played from one first run. Each test starts and ends on the main
 * menu; the exit test, last by name, ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	private static GameCanvas canvas;

	@BeforeClass
	public static void startAtTheMainMenu() {
		canvas = Play.toMainMenu();
	}

	@Test
	public void menuMovesUpAndDownIntoAPageAndBack() {
		// seven rows, fewer shown: moving down to the last row scrolls the list
		assertTrue(GameCanvas.visibleRowCount < canvas.currentPage.length);
		// Row 6 is Exit.
		Play.choose(6);
		Play.awaitMessage("the exit question");
		assertTrue(canvas.firstVisible > 0);
		assertEquals(6, canvas.lastVisible);
		// The right soft key is back, and it answers no to the exit question.
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu again", () -> canvas.overlay == null);
		Play.press(Play.DOWN);
		Play.press(Play.UP);
		assertEquals(0, canvas.selectedRow);
		Play.choose(1);
		// Row 1 leads to the options page, page 2.
		assertEquals(2, GameCanvas.pageId);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(0, GameCanvas.pageId);
		assertEquals(1, canvas.selectedRow);
	}

	@Test
	public void optionsLanguageReloadsTheTexts() {
		Play.choose(1);
		// Row 1 of the options page is the language list, page 3.
		Play.choose(1);
		assertEquals(3, GameCanvas.pageId);
		Play.choose(1);
		assertEquals(1, Mid.langIndex);
		// texts[13] is the options title in the language loaded.
		assertEquals("Opciones", GameCanvas.texts[13]);
		// back on the options page
		assertEquals(2, GameCanvas.pageId);
		Play.choose(1);
		Play.choose(0);
		assertEquals("Options", GameCanvas.texts[13]);
		Play.press(Play.RIGHT_SOFT);
	}

	@Test
	public void optionsSoundOnPlaysTheMenuMusicAndOffStopsIt() throws Exception {
		// MMAPI plays MIDI through Java Sound; the pom gives the tests ALSA's null device
		Play.choose(1);
		Play.choose(0);
		Play.choose(0);
		assertTrue(Mid.soundEnabled);
		assertEquals(Player.STARTED, menuMusic().getState());
		// the menu music lasts about 4 s, so it is still playing when it is turned off
		Play.choose(0);
		Play.choose(1);
		assertFalse(Mid.soundEnabled);
		// A stopped MMAPI player goes back to PREFETCHED.
		assertEquals(Player.PREFETCHED, menuMusic().getState());
		Play.press(Play.RIGHT_SOFT);
	}

	@Test
	public void helpAndAboutAreMessageScreensThatScroll() {
		Play.choose(4);
		Play.choose(0);
		Play.awaitMessage("how to play");
		assertTrue(canvas.overlay.scrollable);
		Play.press(Play.DOWN);
		assertTrue(canvas.overlay.scrollOffset > 0);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the help page again", () -> canvas.overlay == null);
		assertEquals(5, GameCanvas.pageId);
		Play.press(Play.RIGHT_SOFT);
		Play.choose(5);
		Play.awaitMessage("about");
		// The about text carries "V." followed by MIDlet-Version.
		assertTrue(new String(canvas.overlay.message).indexOf("V." + Mid.version) >= 0);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu again", () -> canvas.overlay == null);
		assertEquals(0, GameCanvas.pageId);
		Play.choose(0);
		Play.press(Play.RIGHT_SOFT);
	}

	@Test
	public void ruleBackRestoresEachPageOfTheStackWithItsRow() {
		Play.choose(4);
		// One page on the stack puts its top at 0; an empty stack is -1.
		assertEquals(0, canvas.pageStackTop);
		Play.press(Play.RIGHT_SOFT);
		// the first row shown and the row chosen come back from the packed byte
		assertEquals(4, canvas.selectedRow);
		assertEquals(1, canvas.firstVisible);
		Play.choose(1);
		Play.choose(1);
		assertEquals(1, canvas.pageStackTop);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(2, GameCanvas.pageId);
		assertEquals(1, canvas.selectedRow);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(0, GameCanvas.pageId);
		assertEquals(1, canvas.selectedRow);
		assertEquals(-1, canvas.pageStackTop);
		// on the first page back does nothing
		Play.press(Play.RIGHT_SOFT);
		assertEquals(0, GameCanvas.pageId);
	}

	@Test
	public void ruleBoardTransitionEndsInTheStagedState() throws Exception {
		// changePage((byte) 1, (byte) 2), as the end of a tournament calls it
		Method changePage = GameCanvas.class.getDeclaredMethod("changePage", byte.class, byte.class);
		changePage.setAccessible(true);
		long staged = System.currentTimeMillis();
		changePage.invoke(null, Byte.valueOf((byte) 1), Byte.valueOf((byte) 2));
		assertEquals(4, GameCanvas.screenState);
		Play.await("the end of the board", () -> GameCanvas.screenState != 4);
		// the last band waits 11 steps of 40 ms and grows for 17 more before the board is full
		assertTrue(System.currentTimeMillis() - staged >= 1000);
		assertEquals(1, GameCanvas.screenState);
		assertEquals(2, GameCanvas.subState);
		Play.await("the cleared board", () -> GameCanvas.subState == 0);
	}

	@Test
	public void whenExitIsConfirmedTheMidletEnds() {
		Play.choose(6);
		Play.awaitMessage("the exit question");
		Play.press(Play.RIGHT_SOFT);
		Play.await("the main menu again", () -> canvas.overlay == null);
		// Answering no leaves the loop running.
		assertTrue(GameCanvas.running);
		Play.choose(6);
		Play.awaitMessage("the exit question");
		// The left soft key accepts. The loop then ends, and with it the MIDlet.
		Play.press(Play.LEFT_SOFT);
		Play.await("the end of the game loop", () -> !GameCanvas.running);
	}

	private static Player menuMusic() throws Exception {
		Field players = SoundPlayer.class.getDeclaredField("players");
		players.setAccessible(true);
		// players is reached by reflection and indexed by sound id.
		Player player = ((Player[]) players.get(SoundPlayer.instance))[GameCanvas.menuMusicId];
		assertNotNull(player);
		return player;
	}
}
