package com.fentera.ringtonesmobilelegendnew;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. So far only what the playlist managers need: they hand it a playlist
 * they loaded or expanded.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The instance that runs, if any. */
    private static volatile AudioService running;

    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /**
     * A running service that holds a playlist with the same id takes the given one, keeping its
     * current track and player state.
     */
    private static void replacePlaylist(Playlist newPlaylist) {
        AudioService service = running;
        Playlist old = service != null ? service.playlist : null;

        if (old != null && old.matches(newPlaylist) && newPlaylist != old) {
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(old.getCurrentItem()));
            newPlaylist.playerState = old.playerState;
            service.playlist = newPlaylist;
        }
    }
}
