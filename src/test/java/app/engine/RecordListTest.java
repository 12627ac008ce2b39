/*
 * Starts the local record service once for the class. Over HTTP, in the game's byte format, it
 * posts two players' registrations and scores. It then opens both online lists from the main menu
 * and checks the rows the game read. In best scores ANA comes first and this phone's own place is
 * 2. In my position this phone's row comes first and its own place is 1.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.engine.playw.olympic.Mid;

/**
 * What readRecords reads from the service stand-in (stubs/service/RecordService.java): each
 * row's place, name, sender code and points in the service's order, and the asker's own place.
 */
public class RecordListTest {
	private static Process service;
	private static String serviceUrl;

	@BeforeClass
	public static void startService() throws Exception {
		service = Play.startService();
		// Keeps the address startService chose, because starting the game reads the .jad's address
		// again and it must be set back afterwards.
		serviceUrl = Mid.serviceUrl;
	}

	@AfterClass
	public static void stopService() {
		service.destroy();
	}

	private static void post(ByteArrayOutputStream body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		InputStream in = connection.getInputStream();
		// The service answers each post with a first byte of 0.
		assertEquals(0, in.read());
		in.close();
		// Reset empties the buffer so that player can write its second message through the same
		// stream.
		body.reset();
	}

	/** Registers name from device and sends points from it, as the game's client does. */
	private static void player(String device, String name, int points) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// First message, marked 2: the device code and an empty string through Mid.toBytes, then
		// the name's raw UTF-8 bytes up to the end of the body.
		out.writeByte(2);
		out.write(Mid.toBytes(device));
		out.write(Mid.toBytes(""));
		out.write(name.getBytes("UTF-8"));
		post(body);
		// Second message: bytes 0 and 1, device and name, 5, two more strings, the points as a
		// four-byte int and a closing 4.
		out.writeByte(0);
		out.writeByte(1);
		out.write(Mid.toBytes(device));
		out.write(Mid.toBytes(name));
		out.writeByte(5);
		out.write(Mid.toBytes("Game"));
		out.write(Mid.toBytes("1.0"));
		out.writeInt(points);
		out.writeByte(4);
		post(body);
	}

	private static void assertRow(int place, String name, long points, GameCanvas.Entity row) {
		assertEquals(place, row.place);
		assertEquals(name, row.name);
		// Both device codes used here begin with 042, and each row's code holds just that part.
		assertEquals("042", row.code);
		assertEquals(points, row.points);
	}

	@Test
	public void rowsComeInTheServicesOrderAndTheAskersOwnPlaceIsKept() throws Exception {
		GameCanvas canvas = Play.toMainMenu();
		// Set again after toMainMenu, whose start restored the .jad's address.
		Mid.serviceUrl = serviceUrl;
		player("042C3FF", "ANA", 3000);
		player(Mid.deviceCode, "JAM", 1200);
		// The name registered from this phone, as kept from an earlier run.
		Mid.accountName = "JAM";

		Play.choose(2);
		Play.await("the online records page", () -> canvas.pageId == 6);
		Play.choose(0);
		Play.await("the best scores", () -> GameCanvas.screenState == 6);
		assertEquals(2, GameCanvas.recordRows.length);
		assertRow(1, "ANA", 3000, GameCanvas.recordRows[0]);
		assertRow(2, "JAM", 1200, GameCanvas.recordRows[1]);
		// JAM's place in best scores, 2, is kept as the asker's own place.
		assertEquals(2, GameCanvas.ownPlace);
		Play.press(Play.RIGHT_SOFT);
		Play.await("the online records page", () -> GameCanvas.screenState == 1 && canvas.overlay == null);

		Play.choose(1);
		Play.await("my position", () -> GameCanvas.screenState == 6);
		assertEquals(2, GameCanvas.recordRows.length);
		// JAM, with 1200, is first here, ahead of ANA with 3000, so the rows keep the service's
		// order rather than being sorted by points.
		assertRow(1, "JAM", 1200, GameCanvas.recordRows[0]);
		assertRow(2, "ANA", 3000, GameCanvas.recordRows[1]);
		assertEquals(1, GameCanvas.ownPlace);
	}
}
