package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio566450Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio566450 activity;

    /** Serves the bound AudioService as the host does and opens the screen from the start screen. */
    @Before
    public void launch() throws Exception {
        audioService = Host.serveAudioService(app);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        while (!activityTitle().equals(list.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        Intent open = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(Audio566450.class, open).setup().get();
        Host.runStartedServices(app, audioService);
    }

    private String activityTitle() {
        return app.getString(R.string.Audio566450_activity_title);
    }

    private View row(int position) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensPlaysATappedTrackAndShowsItsInfo() throws Exception {
        assertEquals(activityTitle(), activity.getTitle().toString());
        row(1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        // Track info: the asset's tags, read through the screen's own track-info callback.
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/Audio566450_tone1.wav")) {
            offset = fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        contextItem(0, 6);
        activity.metadataTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", dialogText(info, R.id.title_text));
        assertEquals("Band", dialogText(info, R.id.artist_text));
        assertEquals("A 440 Hz tone", dialogText(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsThatItCannotBeDescribed() throws Exception {
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        item.uri = "missing.wav";
        contextItem(1, 6);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(activity.getString(R.string.track_has_no_title), dialogText(info, R.id.title_text));
        assertEquals("Cannot get a description of missing.wav", dialogText(info, R.id.description_text));
    }
}
