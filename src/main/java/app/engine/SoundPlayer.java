/*
 * Holds up to 24 MMAPI players, indexed in load order, and starts or stops them by index through a
 * shared instance. loadSound maps a file extension to a content type, reads the bytes through
 * ResourceLoader, realizes and prefetches a player, and stores it in the next slot. playerUpdate
 * stops and rewinds any player that reaches end of media. The constructor reads the platform's
 * content types and records which of four audio types appear.
 */
package app.engine;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    public static SoundPlayer instance;
    private Player[] players;
    private boolean active;
    /**
     * The last slot handed out, starting at -1; each successful player creation increments it.
     */
    private byte lastIndex;
    private boolean[] typeSupported;
    private String[] contentTypes;

    public SoundPlayer() {
        this.typeSupported = new boolean[]{false, false, false, false};
        this.contentTypes = Manager.getSupportedContentTypes(null);
        this.lastIndex = -1;
        this.players = new Player[24];
        this.active = true;
        this.initSupportedTypes();
    }

    public static final SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * Returns the new slot index, or -1 when the type is unknown, the player cannot be made or all
     * 24 slots are taken.
     */
    public final byte loadSound(String path) {
        byte index = -1;
        if (path != null) {
            final String contentType;
            // A file loads if its extension maps to a type and Manager makes a player for it;
            // otherwise -1 is returned. The list of supported types is not asked here: the host's
            // MMAPI (MicroEmulator) lists none, though it plays audio/midi.
            if ((contentType = mimeTypeOf(path)) != null) {
                final Player player;
                if ((player = createPlayer(path, contentType)) != null) {
                    ++this.lastIndex;
                    // Past 24 loads the index still grows but the player is closed and -1 is
                    // returned.
                    if (this.lastIndex < 24) {
                        this.players[this.lastIndex] = player;
                        // One loop count plays the sound once per start.
                        this.players[this.lastIndex].setLoopCount(1);
                        index = this.lastIndex;
                    } else {
                        player.close();
                    }
                }
            }
        }
        return index;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                player.stop();
                player.setMediaTime(0L);
            } catch (Exception ex) {
            }
        }
    }

    private boolean isSupportedType(String type) {
        for (int i = 0, length = this.contentTypes.length; i < length; ++i) {
            if (type.equals(this.contentTypes[i])) {
                return true;
            }
        }
        return false;
    }

    private static String mimeTypeOf(String path) {
        // The path must contain a '.', otherwise substring(-1) throws. The extension is
        // lowercased, so "hit.WAV" maps to "audio/wav".
        final String extension = path.substring(path.lastIndexOf('.')).toLowerCase();
        if (extension.equals(".mid")) {
            return "audio/midi";
        }
        if (extension.equals(".wav")) {
            return "audio/wav";
        }
        if (extension.equals(".amr")) {
            return "audio/amr";
        }
        if (extension.equals(".mp3")) {
            return "audio/mp3";
        }
        if (extension.equals(".mp4")) {
            return "audio/mp4";
        }
        return null;
    }

    private void initSupportedTypes() {
        // Slots 0 to 3 stand for MIDI, WAV, MP3 and AMR in that order.
        for (int i = 0; i < 4; ++i) {
            String mimeType = null;
            switch (i) {
                case 0: {
                    mimeType = "audio/midi";
                    break;
                }
                case 1: {
                    mimeType = "audio/wav";
                    break;
                }
                case 2: {
                    mimeType = "audio/mp3";
                    break;
                }
                default: {
                    mimeType = "audio/amr";
                    break;
                }
            }
            this.typeSupported[i] = this.isSupportedType(mimeType);
        }
    }

    private static Player createPlayer(String path, String type) {
        Player player = null;
        try {
            final byte[] data = ResourceLoader.getInstance().readResource(path);
            (player = Manager.createPlayer(new ByteArrayInputStream(data), type)).realize();
            player.prefetch();
        } catch (Exception e) {
            if (player != null) {
                player.close();
                player = null;
            }
        }
        return player;
    }

    public final void play(int index) {
        this.active = true;
        // Empty slots hold null, which startPlayer skips.
        if (this.active && index >= 0 && index <= 24) {
            this.startPlayer(this.players[index]);
        }
    }

    // brings the player to the prefetched state before starting it from the beginning
    private void startPlayer(Player player) {
        if (player != null) {
            try {
                // A STARTED or CLOSED player matches no case, so a sound already playing is not
                // restarted. Exceptions are swallowed.
                switch (player.getState()) {
                    // Each branch moves one step, then calls again until it can start.
                    case Player.UNREALIZED: {
                        player.realize();
                        player.prefetch();
                        this.startPlayer(player);
                        break;
                    }
                    case Player.REALIZED: {
                        player.prefetch();
                        this.startPlayer(player);
                        break;
                    }
                    case Player.PREFETCHED: {
                        player.setMediaTime(0L);
                        player.start();
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void stop(int index) {
        if (index >= 0 && index <= 24) {
            stopPlayer(this.players[index]);
        }
    }

    /**
     * Rewinding after the stop makes the next play start from the beginning.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            // A stop that fails is not retried.
            while (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                    player.setMediaTime(0L);
                } catch (Exception ex) {
                    break;
                }
            }
        }
    }

    /**
     * Goes over all 24 slots; null slots are skipped inside stopPlayer.
     */
    public final void stopAll() {
        for (int i = 0; i < 24; ++i) {
            stopPlayer(this.players[i]);
        }
    }
}
