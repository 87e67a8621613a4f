package app.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: track i is the MIDI file named names[i] with ".mid" under /a, played in a loop
 * over MMAPI. A track that is missing or cannot play leaves silence.
 */
public final class GameMenu {

    private final String[] names;
    private Player player;
    private int track = -1;
    private int volume = 100;

    public GameMenu(String[] names) {
        this.names = names;
    }

    // Starts the track unless it is already playing.
    public void ensurePlaying(int id) {
        // A stopped or failed track is restarted even when its id matches.
        if (id != track || 0 == count()) {
            play(id);
        }
    }

    // Starts the track from its beginning, at the current volume.
    public void play(int id) {
        // The previous player is closed first, so at most one exists.
        clear();
        try {
            track = id;
            player = Manager.createPlayer(Main.openResource("/" + names[id] + ".mid"), "audio/midi");
            player.realize();
            // -1 loops the track without end.
            player.setLoopCount(-1);
            // The stored volume is applied before start so the track never plays at a stale level.
            setVolume(volume);
            player.start();
        } catch (Exception ignore) {
        }
    }

    public void stop() {
        try {
            // With no player the exception is absorbed.
            player.stop();
        } catch (Exception ignore) {
        }
    }

    public void setVolume(int percent) {
        // The volume is stored even with no player, so the next track uses it.
        volume = percent;
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(percent);
        } catch (Exception ignore) {
        }
    }

    // 1 while a track plays, else 0.
    public int count() {
        return null != player && Player.STARTED == player.getState() ? 1 : 0;
    }

    public void clear() {
        try {
            player.close();
        } catch (Exception ignore) {
        }
        player = null;
        // Resetting the track makes ensurePlaying start again.
        track = -1;
    }
}
