package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio561200Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio561200 activity;

    /** Serves the bound AudioService as the host does; the start screen's row opens the screen. */
    @Before
    public void launch() throws Exception {
        audioService = Host.serveAudioService(app);
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(Arrays.asList(app.getResources().getStringArray(R.array.screen_classes))
                .indexOf(Audio561200.class.getName()));
        activity = Robolectric.buildActivity(Audio561200.class, shadowOf(start).getNextStartedActivity()).setup().get();
        Host.runStartedServices(app, audioService);
    }

    private View row(int position) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Track info from the row's context menu. */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
    }

    private void awaitTrackInfo() throws Exception {
        activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromTheStartScreenPlaysATappedTrackAndShowsItsInfo() throws Exception {
        assertEquals("Ringtones 11", activity.getTitle().toString());
        row(1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertTrue(row(1).isActivated());

        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/Audio561200_tone1.wav")) {
            offset = fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        awaitTrackInfo();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /** Unlike Audio554705, whose dialog then shows the row's own texts, a track that cannot be opened shows its address as the title. */
    @Test
    public void trackInfoOfATrackThatCannotBeOpenedShowsItsAddress() throws Exception {
        item(0).uri = "missing.wav";
        trackInfo(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("missing.wav", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
