/*
 * Binds one audio list screen to its own resources and to Audio554709_PlaylistManager. The
 * constructor passes the title, the track file, title, description and type arrays, the row
 * layout, a playlist file name and path, and the manager class with its action prefix to
 * AudioActivity. The overrides forward to the manager or build this screen's track-info helpers.
 */
package com.fentera.ringtonesmobilelegendnew;

/**
 * The screen "Ringtones 3": its tracks, its playlist manager and the helpers of its track-info flow.
 */
public class Audio554709 extends AudioActivity {

    public Audio554709() {
        super(R.string.Audio554709_activity_title, R.array.Audio554709_track_files, R.array.Audio554709_track_titles,
              R.array.Audio554709_track_descriptions, R.array.Audio554709_track_types,
              R.layout.audio_list_row_audio554709, "Audio554709_playlist.json",
              "Audio554709/playlist_997695_495624_554709",
              Audio554709_PlaylistManager.class, Audio554709_PlaylistManager.getActionPrefix());
    }

    /**
     * Unlike the other screens, status is read through readStatus, and the playlist through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    @Override
    PlaylistStatus getManagerStatus() {
        return Audio554709_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio554709_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio554709_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio554709_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio554709_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio554709_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Each call builds a new helper bound to this screen and the given item.
     */
    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio554709TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio554709TrackInfoRunnable(this, item);
    }
}
