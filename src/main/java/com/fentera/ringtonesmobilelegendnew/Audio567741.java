/*
 * Ties the shared AudioActivity to one screen. The constructor passes its title, track arrays, row
 * layout, playlist file name, asset path, manager class and action prefix, and each manager hook
 * forwards to a static member of Audio567741_PlaylistManager. Its two track-info factories return
 * AudioTrackInfoCallback and AudioTrackInfoFallback, each given this activity and the item.
 */
package com.fentera.ringtonesmobilelegendnew;

/**
 * The screen "Ringtones 23": its tracks, its playlist manager and the helpers of its track-info flow.
 */
public class Audio567741 extends AudioActivity {

    public Audio567741() {
        super(R.string.Audio567741_activity_title, R.array.Audio567741_track_files, R.array.Audio567741_track_titles,
              R.array.Audio567741_track_descriptions, R.array.Audio567741_track_types,
              R.layout.audio_list_row_audio567741, "Audio567741_playlist.json",
              "Audio567741/playlist_997695_495624_567741",
              Audio567741_PlaylistManager.class, Audio567741_PlaylistManager.getActionPrefix());
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // Here the status comes through readStatus, where the sibling screens in this package call
        // getStatus.
        return Audio567741_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio567741_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio567741_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio567741_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio567741_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio567741_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        // These helpers take the activity and item in their constructors, the same way the
        // per-screen helpers do.
        return new AudioTrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new AudioTrackInfoFallback(this, item);
    }
}
