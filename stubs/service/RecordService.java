/*
 * A STAND-IN for the game's online records server, for trying the game on this machine. It is not
 * that server and holds nothing of it: it speaks the protocol as the game's client code
 * (app.engine.EffectPlayer and GameCanvas.writeRequest / readRecords / handleStatus) defines it,
 * and keeps everything in memory until it stops.
 *
 * Start (Java 17, single-file source program, binds 127.0.0.1 only):
 *     java stubs/service/RecordService.java 8642
 * and give the suite's .jad "Service-URL: http://127.0.0.1:8642/records" (any path is answered).
 *
 * Protocol: one HTTP POST per exchange, body and reply are binary. A "str" is one length byte
 * then that many UTF-8 bytes (Mid.toBytes / Mid.readString). Ints and longs are big-endian.
 *   body    byte kind, then
 *     kind 0 records:  byte list (1 best points, 2 latest points), info, byte 5 (format),
 *                      str clientName, str clientVersion, int points, byte events (0: no points)
 *     kind 1 play:     info, int time, int mode, int event, int value
 *     kind 2 register: info, then the rest of the body is the name (UTF-8)
 *   info    str deviceCode (3 digits of the MIDlet id, then the phone id in hex), str accountName
 *   reply   byte status, then
 *     0  kind 0: byte count; if count > 0: int the place of the asker's own row (0: none),
 *               then count times int place, str name, 3 bytes code (MIDlet id of the
 *               sender), long points, int account number of the name (the client skips
 *               it).  kinds 1 and 2: nothing.
 *     1  the format byte is not 5: this service does not serve that client
 *     2  kind 0: accountName is not a name registered from this device
 *     3  kind 2: the name is in use; str a free name to offer instead
 *     4  kind 2: this device has a name already; str that name
 *     5  kind 2: the name is refused: it must be 3 to 14 of the characters the keypad gives
 *               (A-Z, \u00d1, 0-9, '*', '#'; the client's prompt asks for 3 to 14)
 *     6  byte error code: 1 unknown kind, 2 unknown list, 3 the body could not be read
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordService {
	static final int MAX_ROWS = 20;
	static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00d10123456789*#";

	static final class Account {
		int number;
		String name;
		String device;
	}

	static final class Score {
		Account account;
		String code;
		long points;
	}

	final Map<String, Account> byName = new HashMap<>();
	final Map<String, Account> byDevice = new HashMap<>();
	final List<Score> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		RecordService service = new RecordService();
		// No executor: exchanges are answered one at a time, so the maps need no locking.
		server.createContext("/", service::handle);
		server.start();
		System.out.println("Stand-in records service on http://127.0.0.1:" + port + "/");
	}

	void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		try {
			reply = answer(exchange.getRequestBody().readAllBytes());
		} catch (IOException ex) {
			reply = new byte[] {6, 3};
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	byte[] answer(byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int kind = in.readByte();
		switch (kind) {
			case 0: {
				int list = in.readByte();
				String device = readString(in);
				String accountName = readString(in);
				if (in.readByte() != 5) {
					out.writeByte(1);
					break;
				}
				readString(in); // clientName
				readString(in); // clientVersion
				int points = in.readInt();
				int events = in.readByte();
				Account account = byName.get(accountName.toUpperCase());
				if (account == null || !account.device.equals(device)) {
					out.writeByte(2);
					break;
				}
				if (list != 1 && list != 2) {
					out.writeByte(6);
					out.writeByte(2);
					break;
				}
				if (events != 0) {
					Score score = new Score();
					score.account = account;
					score.code = (device + "   ").substring(0, 3);
					score.points = points;
					scores.add(score);
					System.out.println(account.name + " sent " + points + " points (" + events + " events)");
				}
				List<Score> rows = list == 1 ? bestOfEach() : latest();
				out.writeByte(0);
				out.writeByte(rows.size());
				if (rows.size() > 0) {
					int own = 0;
					for (int i = rows.size() - 1; i >= 0; i--) {
						if (rows.get(i).account == account) own = i + 1;
					}
					out.writeInt(own);
					for (int i = 0; i < rows.size(); i++) {
						Score score = rows.get(i);
						out.writeInt(i + 1);
						writeString(out, score.account.name);
						out.write(score.code.getBytes(StandardCharsets.US_ASCII));
						out.writeLong(score.points);
						out.writeInt(score.account.number);
					}
				}
				break;
			}
			case 1: {
				String device = readString(in);
				String accountName = readString(in);
				int time = in.readInt();
				int mode = in.readInt();
				int event = in.readInt();
				int value = in.readInt();
				System.out.println("play report from " + device + " (" + accountName + "): time " + time
						+ ", mode " + mode + ", event " + event + ", value " + value);
				out.writeByte(0);
				break;
			}
			case 2: {
				String device = readString(in);
				readString(in); // accountName
				String name = new String(in.readAllBytes(), StandardCharsets.UTF_8).toUpperCase();
				Account own = byDevice.get(device);
				if (own != null) {
					out.writeByte(4);
					writeString(out, own.name);
				} else if (!allowed(name)) {
					out.writeByte(5);
				} else if (byName.containsKey(name)) {
					out.writeByte(3);
					writeString(out, freeName(name));
				} else {
					Account account = new Account();
					account.number = byName.size() + 1;
					account.name = name;
					account.device = device;
					byName.put(name, account);
					byDevice.put(device, account);
					System.out.println("registered " + name + " for " + device);
					out.writeByte(0);
				}
				break;
			}
			default:
				out.writeByte(6);
				out.writeByte(1);
		}
		return bytes.toByteArray();
	}

	static boolean allowed(String name) {
		if (name.length() < 3 || name.length() > 14) return false;
		for (int i = 0; i < name.length(); i++) {
			if (NAME_CHARS.indexOf(name.charAt(i)) < 0) return false;
		}
		return true;
	}

	/** The name with the smallest number from 2 on after it that is free, cut to fit 14 characters. */
	String freeName(String name) {
		for (int n = 2; ; n++) {
			String suffix = String.valueOf(n);
			String candidate = name.substring(0, Math.min(name.length(), 14 - suffix.length())) + suffix;
			if (!byName.containsKey(candidate)) return candidate;
		}
	}

	/** List 1: each name's best points, highest first (on a tie, the name that sent points first). */
	List<Score> bestOfEach() {
		List<Score> best = new ArrayList<>();
		for (Score score : scores) {
			int found = -1;
			for (int i = 0; i < best.size(); i++) {
				if (best.get(i).account == score.account) found = i;
			}
			if (found < 0) best.add(score);
			else if (score.points > best.get(found).points) best.set(found, score);
		}
		best.sort((a, b) -> Long.compare(b.points, a.points));
		return best.subList(0, Math.min(MAX_ROWS, best.size()));
	}

	/** List 2: the points sent last, newest first. */
	List<Score> latest() {
		List<Score> rows = new ArrayList<>();
		for (int i = scores.size() - 1; i >= 0 && rows.size() < MAX_ROWS; i--) {
			rows.add(scores.get(i));
		}
		return rows;
	}

	static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readUnsignedByte()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeString(DataOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeByte(bytes.length);
		out.write(bytes);
	}
}
