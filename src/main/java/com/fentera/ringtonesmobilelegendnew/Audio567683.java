/*
 * Sets up one AudioActivity list screen by passing its string, array and layout resources, a
 * playlist file name, a path string and its playlist manager class to the superclass. The status,
 * expanding, loading, saving and playlist overrides delegate to static methods of
 * Audio567683_PlaylistManager. The two factory methods bind this screen and an item into
 * Audio567683TrackInfoCallback or Audio567683TrackInfoRunnable, which fill the track-info fields
 * and show dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

/**
 * The screen "Ringtones 18": its tracks, its playlist manager and the helpers of its track-info flow.
 */
public class Audio567683 extends AudioActivity {

    public Audio567683() {
        super(R.string.Audio567683_activity_title, R.array.Audio567683_track_files, R.array.Audio567683_track_titles,
              R.array.Audio567683_track_descriptions, R.array.Audio567683_track_types,
              R.layout.audio_list_row_audio567683, "Audio567683_playlist.json",
              "Audio567683/playlist_997695_495624_567683",
              Audio567683_PlaylistManager.class, Audio567683_PlaylistManager.getActionPrefix());
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio567683_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio567683_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio567683_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio567683_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The current playlist is read and written without passing this screen, unlike the status
        // checks above.
        return Audio567683_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio567683_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio567683TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio567683TrackInfoRunnable(this, item);
    }
}
