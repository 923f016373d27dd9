package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio554716Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio554716 activity;

    /** Serves the bound AudioService as the host does, starts the screen as the start screen does. */
    @Before
    public void launch() throws Exception {
        audioService = Host.serveAudioService(app);
        activity = Robolectric.buildActivity(Audio554716.class, new Intent(app, Audio554716.class)).setup().get();
        Host.runStartedServices(app, audioService);
    }

    private View row(int position) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Picks the row's context menu item Track info, as a long press offers it. */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        activity.onContextItemSelected(info);
    }

    @Test
    public void listsItsTracksPlaysATappedOneAndShowsATracksTags() throws Exception {
        assertEquals("Tone 1", text(row(0), android.R.id.text1));
        assertEquals("A 660 Hz tone", text(row(1), android.R.id.text2));
        assertNull(row(2));

        row(1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_total));

        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/Audio554716_tone1.wav")) {
            offset = fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tone1 = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        trackInfo(0);
        activity.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertNull(text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2001", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("A 440 Hz tone", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    /** Unlike Audio554705, which then shows the title and description alone, this screen says it failed. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedSaysSo() throws Exception {
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "gone.wav";
        trackInfo(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
