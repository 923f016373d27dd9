/*
 * Ties the shared AudioActivity to one screen. The constructor passes the screen's title, track
 * arrays, row layout, playlist file name, asset path, manager class and action prefix. Each
 * manager hook forwards to a static member of Audio567740_PlaylistManager, so status, busy checks
 * and the current playlist stay with that screen's manager. The two track-info factories return
 * this screen's own callback and runnable, which write into the activity's trackInfo fields.
 */
package com.fentera.ringtonesmobilelegendnew;

/**
 * The screen "Ringtones 22": its tracks, its playlist manager and the helpers of its track-info flow.
 */
public class Audio567740 extends AudioActivity {

    public Audio567740() {
        // The action prefix is read from the manager class itself, so the filters and intents
        // AudioActivity builds by appending to it carry that manager's prefix.
        super(R.string.Audio567740_activity_title, R.array.Audio567740_track_files, R.array.Audio567740_track_titles,
              R.array.Audio567740_track_descriptions, R.array.Audio567740_track_types,
              R.layout.audio_list_row_audio567740, "Audio567740_playlist.json",
              "Audio567740/playlist_997695_495624_567740",
              Audio567740_PlaylistManager.class, Audio567740_PlaylistManager.getActionPrefix());
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio567740_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio567740_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio567740_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio567740_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio567740_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio567740_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio567740TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio567740TrackInfoRunnable(this, item);
    }
}
