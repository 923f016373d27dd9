/*
 * Ties the shared AudioActivity to one screen. The constructor passes its title, track arrays, row
 * layout, playlist file name, asset path, manager class and action prefix, and each manager hook
 * forwards to a static member of Audio567742_PlaylistManager. The two track-info factories return
 * this screen's own callback and runnable, which fill the activity's trackInfo fields.
 */
package com.fentera.ringtonesmobilelegendnew;

/**
 * The screen "Ringtones 24": its tracks, its playlist manager and the helpers of its track-info flow.
 */
public class Audio567742 extends AudioActivity {

    public Audio567742() {
        super(R.string.Audio567742_activity_title, R.array.Audio567742_track_files, R.array.Audio567742_track_titles,
              R.array.Audio567742_track_descriptions, R.array.Audio567742_track_types,
              R.layout.audio_list_row_audio567742, "Audio567742_playlist.json",
              "Audio567742/playlist_997695_495624_567742",
              Audio567742_PlaylistManager.class, Audio567742_PlaylistManager.getActionPrefix());
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio567742_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio567742_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio567742_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio567742_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // This manager exposes its playlist as getLoadedPlaylist and setLoadedPlaylist;
        // AudioActivity reads it after LOADED and EXPANDED broadcasts and writes it before
        // expanding or saving.
        return Audio567742_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio567742_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio567742TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio567742TrackInfoRunnable(this, item);
    }
}
