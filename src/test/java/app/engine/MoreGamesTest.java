/*
 * Checks that choosing main-menu row 3 and confirming with the left soft key makes the MIDlet send
 * a request to the platform and then end. A dynamic proxy wraps the emulator host that
 * MIDletBridge holds. It records each platformRequest and notifyDestroyed call with its string
 * argument and forwards every call to the real host. The request's query value is then URL-decoded
 * and Base64-decoded, and compared byte by byte with a payload built here.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import app.engine.playw.olympic.Mid;

/** More games, a menu row of its own class, since it ends the MIDlet as the exit row does. */
public class MoreGamesTest {

	@Test
	public void moreGamesHandsTheServiceAddressWithItsDataToThePlatformAndEnds() throws Exception {
		Play.toMainMenu();
		// the host's calls that MIDlet.platformRequest and notifyDestroyed reach, seen on the way
		List<String> calls = new CopyOnWriteArrayList<>();
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Every call reaches the real host through invoke, so the game runs as before; only the
		// two method names are recorded.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest") || method.getName().equals("notifyDestroyed")) {
						// A first argument that is not a String leaves the bare method name, which
						// is the form the contains check below waits for.
						calls.add(method.getName() + (args[0] instanceof String ? " " + args[0] : ""));
					}
					return method.invoke(host, args);
				}));
		Play.choose(3);
		Play.awaitMessage("the question");
		Play.press(Play.LEFT_SOFT);
		Play.await("the end of the game loop", () -> !GameCanvas.running);
		// calls.get(0) below takes the first recorded call, so the platform request must come
		// before the MIDlet ends.
		Play.await("the MIDlet's end", () -> calls.contains("notifyDestroyed"));

		String prefix = "platformRequest " + Mid.serviceUrl + "?dat=";
		String request = calls.get(0);
		assertTrue(request, request.startsWith(prefix));
		// Device-Code 042A1FF: MIDlet id 42, phone id A1 FF
		assertEquals("042A1FF", Mid.deviceCode);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Expected payload: 42 as a two-byte big-endian short, the phone id bytes A1 and FF, then
		// 120 and 1, then 1001 as a four-byte int, ten bytes in all.
		out.writeShort(42);
		out.write(new byte[] { (byte) 0xA1, (byte) 0xFF, 120, 1 });
		out.writeInt(1001);
		// The value is URL-decoded first because Base64's plus, slash and equals signs can arrive
		// percent-encoded in a query.
		String data = URLDecoder.decode(request.substring(prefix.length()), "UTF-8");
		assertArrayEquals(bytes.toByteArray(), Base64.getDecoder().decode(data));
	}
}
