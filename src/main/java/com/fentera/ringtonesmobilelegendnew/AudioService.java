package com.fentera.ringtonesmobilelegendnew;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service, bound by the screens and started with the play, pause, stop, next and
 * previous actions. It plays the playlist it is given with a MediaPlayer (ASSET tracks from the
 * playlist's asset folder, the others by address), moves on at the end of a track under the
 * playlist's repeat and shuffle modes, and reports through local broadcasts. A playback
 * notification shows while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel as the STATE extra through name(), so renaming a constant changes what
     * receivers get.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.fentera.ringtonesmobilelegendnew.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fentera.ringtonesmobilelegendnew.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fentera.ringtonesmobilelegendnew.audio.action.STOP";
    private static final String ACTION_NEXT = "com.fentera.ringtonesmobilelegendnew.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.fentera.ringtonesmobilelegendnew.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.fentera.ringtonesmobilelegendnew.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fentera.ringtonesmobilelegendnew.extra.PLAYER_TYPE";

    private static final String NOTIFICATION_CHANNEL = "audio_manager_notification_channel";
    private static final int NOTIFICATION_ID = 1;

    /** The instance that runs, if any. */
    private static volatile AudioService running;

    /**
     * This is volatile because replacePlaylist can swap it from whichever thread reports a loaded
     * playlist.
     */
    private volatile Playlist playlist;

    /** The track played when a play request names no valid track. */
    public int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private MediaPlayer player;
    /** The track loaded into the player; null when stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * This is kept for the case where there is no playlist. getRepeatMode prefers the playlist's
     * own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    /**
     * This is the type from the last PLAY request, repeated in every STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        // This is cleared before the player goes, so replacePlaylist no longer reaches a dying
        // service.
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a request with no action.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // The type is 0 and the index is -1 when the extra is missing.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL tells the playlist the user asked for the move, unlike AUTOMATIC at the
                // end of a track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        // The service is not restarted after the system kills it, so playback does not resume by
        // itself.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service plays from this playlist from now on; the track that plays goes on. With
     * auto-play on, an idle service starts the playlist's current track (or startIndex).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes over the service's state at once, so it reports what is
            // actually playing.
            playlist.playerState = state;
            // Auto-play starts only from Stopped; Preparing, Playing and Paused are left alone.
            if (autoPlay && !isActive() && !isPaused()) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    /** Whether a playlist handed over starts playing by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track loaded into the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The loaded track's title, or "" when there is none. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Preparing or playing. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    /** Whether the loaded track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLiveStream();
    }

    /** Playback position in milliseconds, -1 when nothing is playing or paused. */
    public int getPosition() {
        // This relies on a player being loaded whenever the state is Playing or Paused.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, -1 when nothing is playing or paused. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPlaying() || isPaused()) {
            player.seekTo(ms);
            // The position sent is the one requested; the player may land a little off it.
            broadcast(new Intent("com.fentera.ringtonesmobilelegendnew.broadcast.POSITION_CHANGED")
                    .putExtra("com.fentera.ringtonesmobilelegendnew.extra.SEEK_POSITION", ms));
        }
    }

    /**
     * Plays the playlist's track at the index. The paused track resumes when it is asked for again
     * or when no valid index is given; no valid index otherwise plays startIndex.
     */
    private void play(int index) {
        if (playlist == null) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // Pause is only reached from Playing, so currentItem is set here. For example, while track
        // 2 is paused, play(2) or play(-1) resumes it, and play(3) loads track 3.
        if (isPaused() && (!playlist.isValidIndex(index) || currentItem.isSameTrack(playlist.getItem(index)))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An invalid index falls back to startIndex, which is not checked here.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : startIndex);
        playCurrent();
    }

    /** Loads the playlist's current track and prepares it; no current track stops. */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();

        // The old player is released even when there is no next track, so nothing keeps playing.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        // This is set before the broadcasts below so getNowPlayingText gives the new title.
        currentItem = item;
        player = new MediaPlayer();
        // Audio attributes must be set before prepare.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The path is built as folder + "/" + uri; for example, "tones" and "a.mp3" give
                // "tones/a.mp3". openFd only opens assets stored uncompressed and throws
                // otherwise.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd);
                }
                finally {
                    // The descriptor may be closed once setDataSource returns; the player keeps
                    // its own copy.
                    fd.close();
                }
            }
            else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            error(getString(R.string.unable_to_find_the_track));
            // error() has already stopped the service, so a failed load sends ERROR but no
            // TRACK_CHANGED.
            return;
        }
        broadcast(new Intent("com.fentera.ringtonesmobilelegendnew.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.fentera.ringtonesmobilelegendnew.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // The state stays Preparing until onPrepared starts playback.
        setState(PlaybackState.Preparing);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            // Only a playing track pauses; a request during Preparing is ignored.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // STATE_CHANGED is sent only on a real change, but stopSelf always runs. While clients
        // stay bound, the service lives on.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The track ended: the playlist moves on under its modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes. If no track follows,
        // playCurrent stops.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.unable_to_find_the_track));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    private void error(String message) {
        // The service stops first, so listeners already see Stopped when the ERROR arrives.
        stop();
        broadcast(new Intent("com.fentera.ringtonesmobilelegendnew.broadcast.ERROR")
                .putExtra("com.fentera.ringtonesmobilelegendnew.extra.ERROR_MESSAGE", message));
    }

    /** Sets the state on the service and its playlist, shows or drops the notification, reports it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Preparing keeps the notification as it was, so moving between tracks does not flash it.
        // Paused and Stopped remove it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else if (newState != PlaybackState.Preparing) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        broadcast(new Intent("com.fentera.ringtonesmobilelegendnew.broadcast.STATE_CHANGED")
                .putExtra("com.fentera.ringtonesmobilelegendnew.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Creating a channel that already exists only updates its name, so no second channel is
        // made.
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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

        // The same object is skipped. A playlist that does not match is ignored, even when the
        // service holds one.
        if (old != null && old.matches(newPlaylist) && newPlaylist != old) {
            // The current track keeps its place by identity in the new list, whatever index it had
            // before.
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(old.getCurrentItem()));
            newPlaylist.playerState = old.playerState;
            // Only the playlist is swapped; the loaded track goes on playing undisturbed.
            service.playlist = newPlaylist;
        }
    }
}
