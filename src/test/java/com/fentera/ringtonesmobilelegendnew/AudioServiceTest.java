/*
 * Robolectric tests of AudioService's playback driven by start intents. startService registers a
 * receiver that records every state, text, track and error broadcast, builds the service through a
 * controller, binds it and gives it a playlist; send then delivers one command intent and idles
 * the main looper. The first test plays a two-asset playlist through play, pause, resume,
 * previous, track end under both repeat modes and stop; the second checks that a source failing to
 * open gives only an error broadcast.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Broadcast actions and extra keys share these prefixes; the receiver strips the action prefix
     * before recording.
     */
    private static final String BROADCAST = "com.fentera.ringtonesmobilelegendnew.broadcast.";
    private static final String EXTRA = "com.fentera.ringtonesmobilelegendnew.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "ACTION" or "ACTION:extra". */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Kept so that send delivers every command to the same service instance.
     */
    private ServiceController<AudioService> controller;

    /**
     * The receiver is registered before the service is created, so broadcasts from the first
     * command are not missed.
     */
    private AudioService startService(Playlist playlist) {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(BROADCAST.length());
                // The extra read depends on the action: STATE for STATE_CHANGED, ERROR_MESSAGE for
                // ERROR, NOW_PLAYING_TEXT otherwise; TRACK_CHANGED carries none, so it is recorded
                // bare.
                String extra = intent.getStringExtra(EXTRA + (action.equals("STATE_CHANGED") ? "STATE"
                        : action.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
                broadcasts.add(extra != null ? action + ":" + extra : action);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.fentera.ringtonesmobilelegendnew.audio.action.START")).create();
        AudioService service = controller.get();
        assertTrue(service.onBind(null) instanceof ServiceBinder);
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * Commands that name no track pass -1 as TRACK_INDEX.
     */
    private void send(String action, int trackIndex) {
        controller.withIntent(new Intent("com.fentera.ringtonesmobilelegendnew.audio.action." + action)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a duration for the asset's descriptor so ShadowMediaPlayer can prepare it and
     * report that length.
     */
    private void addAsset(String path, int durationMs) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        fd.close();
    }

    @Test
    public void playsAnAssetPlaylistAndMovesThroughIt() throws IOException {
        addAsset("audio/Audio554705_tone1.wav", 1000);
        addAsset("audio/Audio554705_tone2.wav", 2000);
        // Four parallel arrays, one entry per track; both tracks are of type "asset".
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist", "Test").addTracks(
                new String[]{"Audio554705_tone1.wav", "Audio554705_tone2.wav"}, new String[]{"One", "Two"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        AudioService service = startService(playlist);

        send("PLAY", 0);
        // The order matters: the track and its text change before the player goes through
        // Preparing to Playing.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:One, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]",
                broadcasts.toString());
        assertTrue(service.isPlaying());
        // 1000 ms is the length registered for tone1.
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        send("PLAY", 0);                // the paused track resumes
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("One", service.getNowPlayingText());

        send("PREVIOUS", -1);           // from the first track to the last
        assertEquals("Two", service.getCurrentItem().title);
        // 2100 ms passes the 2000 ms length of track Two, so its completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The last track ended under repeat OFF: playback stops.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // With no track loaded the position reads -1.
        assertEquals(-1, service.getPosition());

        // Under ALL_TRACKS, track Two (index 1) ending wraps to the first track.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isActive());

        send("STOP", -1);
        // The stopped state is also written to the playlist itself.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertNull(service.getCurrentItem());
    }

    @Test
    public void reportsAnErrorWhenTheSourceFails() {
        String address = "http://127.0.0.1:9/missing.mp3";
        // setDataSource for this address throws the IOException, so the track can never be
        // prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(address), new IOException("unreachable"));
        AudioService service = startService(new Playlist.PlaylistExpander("Test/playlist", "Test").addTracks(
                new String[]{address}, new String[]{"Remote"}, new String[]{""}, new String[]{"file"}).build());

        send("PLAY", 0);
        // Only the error broadcast arrives, carrying the "unable to find the track" message; no
        // track or state change is sent.
        assertEquals("[ERROR:" + app.getString(R.string.unable_to_find_the_track) + "]", broadcasts.toString());
        assertFalse(service.hasTrack());
    }
}
