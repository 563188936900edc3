package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's sound: whether music is on, and the one player that sounds. */
public final class Settings {
    public static boolean musicOn;
    public static Player player;

    /** Plays a .mid or .wav resource loopCount times (-1: for ever), in place of what plays. */
    public void play(String path, int loopCount) {
        // Only one player may exist, so the old one is stopped and closed before a new one is
        // made.
        this.stop();
        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(path), path.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            ResourceLoader.logError(e);
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            // a tune that played to its end has closed its player already
            if (player.getState() != Player.CLOSED) {
                player.stop();
                player.close();
            }
        } catch (Exception e) {
            ResourceLoader.logError(e);
        }
        // Cleared even when closing threw, so a second stop returns at once and play always starts
        // from nothing.
        player = null;
    }
}
