/*
 * Binds one audio list screen to its own resources and playlist manager. The constructor hands
 * AudioActivity the title, the track file, title, description and type arrays, the row layout, a
 * playlist file name and path, and the manager class with its action prefix. Each override
 * forwards a status, playlist or helper request to Audio554698_PlaylistManager or to this screen's
 * own track-info classes.
 */
package com.fentera.ringtonesmobilelegendnew;

/**
 * The screen "Ringtones 1": its tracks, its playlist manager and the helpers of its track-info flow.
 */
public class Audio554698 extends AudioActivity {

    public Audio554698() {
        // The four R.array ids go in the order files, titles, descriptions, types; all are ints,
        // so a swap would still compile.
        super(R.string.Audio554698_activity_title, R.array.Audio554698_track_files, R.array.Audio554698_track_titles,
              R.array.Audio554698_track_descriptions, R.array.Audio554698_track_types,
              R.layout.audio_list_row_audio554698, "Audio554698_playlist.json",
              "Audio554698/playlist_997695_495624_554698",
              Audio554698_PlaylistManager.class, Audio554698_PlaylistManager.getActionPrefix());
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio554698_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio554698_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio554698_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio554698_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The playlist getter and setter are static calls that take no context, so the playlist is
     * held with the manager class, not with this screen instance.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio554698_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio554698_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio554698TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio554698TrackInfoRunnable(this, item);
    }
}
