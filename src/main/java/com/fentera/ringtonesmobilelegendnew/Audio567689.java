/*
 * Sets up one AudioActivity list screen by passing its string, array and layout resources, a
 * playlist file name, a path string and its playlist manager class to the superclass. The status
 * and playlist overrides delegate to static methods of Audio567689_PlaylistManager. The two
 * factory methods bind this screen and an item into Audio567689TrackInfoCallback or
 * Audio567689TrackInfoRunnable, which fill the track-info fields and show dialog 2.
 */
package com.fentera.ringtonesmobilelegendnew;

/**
 * The screen "Ringtones 19": its tracks, its playlist manager and the helpers of its track-info flow.
 */
public class Audio567689 extends AudioActivity {

    public Audio567689() {
        super(R.string.Audio567689_activity_title, R.array.Audio567689_track_files, R.array.Audio567689_track_titles,
              R.array.Audio567689_track_descriptions, R.array.Audio567689_track_types,
              R.layout.audio_list_row_audio567689, "Audio567689_playlist.json",
              "Audio567689/playlist_997695_495624_567689",
              Audio567689_PlaylistManager.class, Audio567689_PlaylistManager.getActionPrefix());
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio567689_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio567689_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio567689_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSavingOrExpanding() {
        return Audio567689_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The current playlist is read and written without passing this screen, unlike the status
        // checks above.
        return Audio567689_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio567689_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio567689TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio567689TrackInfoRunnable(this, item);
    }
}
