/*
 * Runs EffectPlayer's exchanges against a local service process and checks the status byte and
 * reply bytes for each kind. client sets the static Mid fields that EffectPlayer reads when it
 * builds a request, so each call changes which device and account the next exchange speaks for.
 * exchange blocks until the exchange thread ends, so status and input are final when a test reads
 * them. The one test runs in order: name checks first, then records requests from the registered
 * account.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.engine.playw.olympic.Mid;

/**
 * Runs EffectPlayer against the stand-in service (stubs/service/RecordService.java), started as a
 * child java process on a free loopback port. MicroEmulator's Connector opens http:// as it is.
 */
public class EffectPlayerTest {
	private static Process service;
	private static String serviceUrl;

	@BeforeClass
	public static void startService() throws Exception {
		service = Play.startService();
		// Mid.serviceUrl as it stands after the start, so client can set it back on every call.
		serviceUrl = Mid.serviceUrl;
	}

	@AfterClass
	public static void stopService() {
		service.destroy();
	}

	private static void client(String url, String device, String account) {
		Mid.serviceUrl = url;
		Mid.deviceCode = device;
		Mid.accountName = account;
		Mid.clientName = "game";
		Mid.clientVersion = "1.0";
	}

	/** Runs one exchange as registerName and fetchRecords do. */
	private static EffectPlayer exchange(int kind, byte[] bytes) throws Exception {
		EffectPlayer transfer = new EffectPlayer(kind, new ByteArrayOutputStream());
		Thread thread = new Thread(transfer);
		// Written before start, since run copies output into the request body on its own thread.
		transfer.output.write(bytes);
		thread.start();
		// Joined so status and input are read only after run has set them; a failed exchange
		// leaves status at -1.
		thread.join();
		return transfer;
	}

	/** The bytes GameCanvas.writeRequest writes. */
	private static byte[] request(int id, int points, int events) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(id);
		// prepareInfo must come first: writeInfo reads the array it fills, and run adds no info
		// for kind 0.
		EffectPlayer.prepareInfo();
		EffectPlayer.writeInfo(out);
		out.writeByte(5);
		out.write(Mid.toBytes(Mid.clientName));
		out.write(Mid.toBytes(Mid.clientVersion));
		out.writeInt(points);
		out.writeByte(events);
		return bytes.toByteArray();
	}

	@Test
	public void registersAndSendsPoints() throws Exception {
		client(serviceUrl, "042A1FF", "");
		// A records request from an account with no name is answered with 2.
		assertEquals(2, exchange(0, request(1, 0, 0)).status);
		assertEquals(5, exchange(2, "AB".getBytes("UTF-8")).status);
		assertEquals(0, exchange(2, "RUNNER".getBytes("UTF-8")).status);

		// The same device asking for a second name gets 4, with the name it already holds in the
		// reply.
		EffectPlayer transfer = exchange(2, "OTHER".getBytes("UTF-8"));
		assertEquals(4, transfer.status);
		assertEquals("RUNNER", Mid.readString(transfer.input));

		// Another device asking for a name that is taken gets 3, with a free name offered in the
		// reply.
		client(serviceUrl, "042B2FF", "");
		transfer = exchange(2, "RUNNER".getBytes("UTF-8"));
		assertEquals(3, transfer.status);
		assertEquals("RUNNER2", Mid.readString(transfer.input));

		client(serviceUrl, "042A1FF", "RUNNER");
		for (int list = 1; list <= 2; list++) {
			// The first request sends 120 points, as at the end of a tournament.
			transfer = exchange(0, request(list, list == 1 ? 120 : 0, list == 1 ? 4 : 0));
			assertEquals(0, transfer.status);
			// Read as readRecords reads it.
			DataInputStream in = new DataInputStream(transfer.input);
			assertEquals(1, in.readByte());
			assertEquals(1, in.readInt());
			assertEquals(1, in.readInt());
			assertEquals("RUNNER", Mid.readString(transfer.input));
			byte[] code = new byte[3];
			in.readFully(code);
			// Only the first three bytes of the device code come back.
			assertEquals("042", new String(code));
			assertEquals(120, in.readLong());
			assertEquals(1, in.readInt());
			// -1: nothing follows the single record.
			assertEquals(-1, in.read());
		}
	}
}
