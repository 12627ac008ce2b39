package app.engine.playw.olympic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.engine.GameCanvas;
import app.engine.SoundPlayer;

/**
 * The game's MIDlet. It reads the suite's properties and the kept settings, shows the canvas and
 * runs its loop on a thread of its own; when the loop ends the MIDlet ends.
 */
public final class Mid extends MIDlet {
	/** The running MIDlet, set by the first startApp. */
	public static Mid instance;

	// Properties of the suite (.jad or manifest), read by the first startApp.
	public static String version;

	public static String serviceUrl;

	/** Three decimal digits (the MIDlet id), then the phone id as hex pairs. */
	public static String deviceCode;

	public static String clientName;

	public static String clientVersion;

	public static boolean recordsEnabled;

	public static boolean extrasEnabled;

	public static boolean fullIntro;

	public static boolean hasSecondLogo;

	public static boolean splashImageEnabled;

	/** File suffix of each language: lang<suffix>.dat and highscores<suffix>.dat. */
	public static String[] languageSuffixes;

	/** Name of each language, as the language list shows it. */
	public static String[] languageNames;

	/** Title of the language list, one per language. */
	public static String[] languageTitles;

	public static int titleIndex = 0;

	/** Row 3 of GameCanvas.pageTable, the language list: one entry per language. */
	public static short[] languagePageEntries;

	// Settings kept in the record store "settings".
	public static boolean soundEnabled = false;

	public static int langIndex = 0;

	/** -1 until the intro has asked for a language once. */
	public static byte savedLanguage = -1;

	public static String accountName = "";

	public static String userName = "";

	private GameCanvas canvas;

	private boolean destroyed = false;

	public void startApp() {
		// canvas is null only on the first start. Later calls, after pauseApp, only show the
		// canvas again.
		if (canvas == null) {
			instance = this;
			version = getAppProperty("MIDlet-Version");
			serviceUrl = getAppProperty("Service-URL");
			deviceCode = getAppProperty("Device-Code");
			clientName = getAppProperty("Client-Name");
			clientVersion = getAppProperty("Client-Version");
			// Anything but exactly "true", including a missing property, gives false.
			recordsEnabled = "true".equals(getAppProperty("Records-Enabled"));
			extrasEnabled = "true".equals(getAppProperty("Extras-Enabled"));
			fullIntro = "true".equals(getAppProperty("Full-Intro"));
			hasSecondLogo = "true".equals(getAppProperty("Second-Logo"));
			splashImageEnabled = "true".equals(getAppProperty("Splash-Image"));
			// The language list is drawn from these, so each has a default.
			languageSuffixes = GameCanvas.split(property("Language-Files", "_en,_es"), ',');
			languageNames = GameCanvas.split(property("Language-Names", "English,Espa\u00f1ol"), ',');
			languageTitles = GameCanvas.split(property("Language-Titles", "Language,Idioma"), ',');
			languagePageEntries = new short[languageNames.length];
			for (int i = 0; i < languagePageEntries.length; i++) {
				languagePageEntries[i] = (short) i;
			}
			loadSettings();
			// The list title follows the language kept from the last run.
			titleIndex = langIndex;
			// pageTable takes languagePageEntries when the canvas is built, so it is set first.
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread() {
				public void run() {
					canvas.runLoop();
					// The loop ends when the game sets running to false (Exit, or the extras
					// address handed to the platform).
					if (!destroyed) {
						// destroyApp keeps the settings before the platform is told the MIDlet has
						// ended. The destroyed check stops this from running after the platform
						// has already called destroyApp.
						destroyApp(true);
						notifyDestroyed();
					}
				}
			}.start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void pauseApp() {
		pause();
	}

	public void destroyApp(boolean unconditional) {
		destroyed = true;
		// This ends the canvas loop, which lets the loop thread finish.
		GameCanvas.running = false;
		saveSettings();
	}

	private String property(String name, String fallback) {
		String value = getAppProperty(name);
		return value != null ? value : fallback;
	}

	/** The game is hidden or paused: the sounds stop and the settings are kept. */
	public static void pause() {
		if (SoundPlayer.instance != null) {
			SoundPlayer.instance.stopAll();
		}
		saveSettings();
	}

	/**
	 * The loop was held up for over 2 s (the phone suspended the game, or a long load): keys
	 * pressed meanwhile are dropped, so they are not replayed at once.
	 */
	public static void onStall() {
		GameCanvas.textInput.clearQueue();
	}

	/**
	 * Called after langIndex changes: the language list title follows it, and the choice is kept
	 * as savedLanguage, the language that the intro loads on the next run.
	 */
	public static void rememberLanguage() {
		titleIndex = langIndex;
		savedLanguage = (byte) langIndex;
		saveSettings();
	}

	/**
	 * Turns a key code into the char the game reads: the digits, '*' and '#' as themselves, '\0'
	 * fire, '\002' the left soft key (accept), '\001' the right soft key (back), '\003' to '\006'
	 * left, right, up, down, '\t' clear, and '\b' for any other key.
	 */
	public static char mapKeyCode(int keyCode) {
		// The MIDP key codes of the digits, '*' and '#' are those chars' own codes, so the cast
		// gives the char itself.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
			return (char) keyCode;
		}
		switch (keyCode) {
			case -5:
				return '\0';
			case -6:
				return '\002';
			case -7:
				return '\001';
			case -3:
				return '\003';
			case -4:
				return '\004';
			case -1:
				return '\005';
			case -2:
				return '\006';
			case -8:
				return '\t';
			default:
				return '\b';
		}
	}

	/**
	 * The field order is the order loadSettings reads: boolean, int, byte, then two UTF strings.
	 * Changing one means changing the other.
	 */
	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundEnabled);
			out.writeInt(langIndex);
			out.writeByte(savedLanguage);
			out.writeUTF(accountName);
			out.writeUTF(userName);
			saveRecord("settings", bytes);
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * With no store, the defaults stay. A record cut short keeps the fields read before the
	 * IOException.
	 */
	private static void loadSettings() {
		DataInputStream in = loadRecord("settings");
		if (in == null) {
			return;
		}
		try {
			soundEnabled = in.readBoolean();
			langIndex = in.readInt();
			savedLanguage = in.readByte();
			accountName = in.readUTF();
			userName = in.readUTF();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/** Keeps the bytes as the one record of the record store called name. */
	public static void saveRecord(String name, ByteArrayOutputStream data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] bytes = data.toByteArray();
			// The store only ever holds one record. RMS ids start at 1, so the first addRecord in
			// a new store gets id 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** The record kept under name, or null where there is none. */
	public static DataInputStream loadRecord(String name) {
		try {
			// false does not create the store; a missing store throws and is answered null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return bytes != null ? new DataInputStream(new ByteArrayInputStream(bytes)) : null;
		} catch (Exception ex) {
			return null;
		}
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
			// nothing kept under that name
		}
	}

	/** A string as the records exchange sends it: one length byte, then that many UTF-8 bytes. */
	public static byte[] toBytes(String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		byte[] result = new byte[bytes.length + 1];
		// Only the low 8 bits of the length are kept. A text reads back whole only within 255
		// UTF-8 bytes; for example, 300 bytes write a length of 44.
		result[0] = (byte) bytes.length;
		System.arraycopy(bytes, 0, result, 1, bytes.length);
		return result;
	}

	/** Reads a string written as toBytes writes it. */
	public static String readString(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// The length is read unsigned, so a byte of 200 means 200 bytes, not -56.
		byte[] bytes = new byte[data.readUnsignedByte()];
		data.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/** Base64 (RFC 4648, with '=' padding) of the bytes. */
	public static String encodeBytes(byte[] bytes) {
		String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuffer result = new StringBuffer();
		// Every 3 bytes become 4 chars, and a short last group is padded. For example, the one
		// byte 0x4D ('M') gives "TQ==".
		for (int i = 0; i < bytes.length; i += 3) {
			int n = (bytes[i] & 0xff) << 16;
			if (i + 1 < bytes.length) {
				n |= (bytes[i + 1] & 0xff) << 8;
			}
			if (i + 2 < bytes.length) {
				n |= bytes[i + 2] & 0xff;
			}
			result.append(digits.charAt(n >> 18 & 0x3f));
			result.append(digits.charAt(n >> 12 & 0x3f));
			result.append(i + 1 < bytes.length ? digits.charAt(n >> 6 & 0x3f) : '=');
			result.append(i + 2 < bytes.length ? digits.charAt(n & 0x3f) : '=');
		}
		return result.toString();
	}

	/**
	 * Percent-encodes text (as UTF-8) for a URL: letters, digits and "-_.~" stay, a space becomes
	 * '+' when spaceAsPlus, and every other byte becomes %XX.
	 */
	public static String toUrlText(String text, boolean spaceAsPlus) throws IOException {
		String hex = "0123456789ABCDEF";
		byte[] bytes = text.getBytes("UTF-8");
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			// Every byte of a multi-byte UTF-8 char is 0x80 or more, so it is escaped: 'ñ' gives
			// "%C3%B1".
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_'
					|| b == '.' || b == '~') {
				result.append((char) b);
			} else if (b == ' ' && spaceAsPlus) {
				result.append('+');
			} else {
				result.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0xf));
			}
		}
		return result.toString();
	}
}
