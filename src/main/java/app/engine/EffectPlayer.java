package app.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.engine.playw.olympic.Mid;

/**
 * The client of the game's online service, despite its name. One instance is one exchange, run
 * on a thread of its own: it posts a kind byte and the bytes written to output to Mid.serviceUrl,
 * then keeps the reply's first byte as status and the rest of the reply as input.
 * Kinds: 0 records exchange (output holds what writeRequest wrote), 1 play report (see play),
 * 2 name registration (output holds the name's bytes). For kinds 1 and 2 the client's info goes
 * between the kind byte and output; writeRequest puts it in output itself for kind 0.
 */
public final class EffectPlayer implements Runnable {
	/**
	 * Shared by every exchange: prepareInfo replaces it for all of them, and writeInfo throws a
	 * NullPointerException until prepareInfo has run once.
	 */
	private static String[] info;

	private int kind;
	public ByteArrayOutputStream output;
	public ByteArrayInputStream input;
	public HttpConnection connection;
	/** 0 done, 1 to 6 as the service answers, -1 when no reply came. */
	public int status = -1;

	public EffectPlayer(int kind, ByteArrayOutputStream output) {
		this.kind = kind;
		this.output = output;
	}

	/** Takes the client's info as it stands now: the device code and the registered name. */
	public static void prepareInfo() {
		info = new String[] {Mid.deviceCode, Mid.accountName};
	}

	/**
	 * Each string goes as Mid.toBytes writes it: one length byte, then its UTF-8 bytes.
	 */
	public static void writeInfo(DataOutputStream out) throws IOException {
		for (int i = 0; i < info.length; i++) {
			out.write(Mid.toBytes(info[i]));
		}
	}

	/** Reports a play time and an event code to the service on a thread of its own; the reply is not read. */
	public static void play(int time, int mode, int event, int value) {
		try {
			// Output gets four ints, 16 bytes, which run sends after the kind byte and the info.
			EffectPlayer report = new EffectPlayer(1, new ByteArrayOutputStream());
			DataOutputStream out = new DataOutputStream(report.output);
			out.writeInt(time);
			out.writeInt(mode);
			out.writeInt(event);
			out.writeInt(value);
			new Thread(report).start();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void run() {
		InputStream in = null;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			out.writeByte(kind);
			if (kind != 0) {
				// Read on this thread at send time, so a name registered after the exchange was
				// built still goes out.
				prepareInfo();
				writeInfo(out);
			}
			out.write(output.toByteArray());

			connection = (HttpConnection) Connector.open(Mid.serviceUrl);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream request = connection.openOutputStream();
			request.write(body.toByteArray());
			request.close();

			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				in = connection.openInputStream();
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int count;
				// Stops at the end of the stream (-1), and also at a read that returns 0 bytes.
				while ((count = in.read(buffer)) > 0) {
					reply.write(buffer, 0, count);
				}
				byte[] bytes = reply.toByteArray();
				// An empty reply leaves status at -1 and input null.
				if (bytes.length > 0) {
					// Input skips the status byte: a reply of 5 bytes gives status bytes[0] and 4
					// bytes of input. The byte is signed, so a first byte above 127 gives a
					// negative status.
					input = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
					status = bytes[0];
				}
			}
		} catch (Exception ex) {
			// No reply: status stays -1, which handleStatus answers with its failure message.
			ex.printStackTrace();
		}
		try {
			if (in != null) in.close();
			// Nobody closes a play report's connection but itself.
			if (kind == 1 && connection != null) connection.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
