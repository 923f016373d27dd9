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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio566838Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen as the start screen does when its title is tapped. */
    static Intent openFromStartScreen(String title) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        while (!title.equals(list.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Gives the asset tone the tags that MediaMetadataRetriever reads. */
    static void tagAsset(Application app, String asset) throws Exception {
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            offset = fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tone = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "LP");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void opensFromTheStartScreenPlaysATapAndShowsTrackInfo() throws Exception {
        AudioService audioService = Host.serveAudioService(app);
        Audio566838 activity = Robolectric.buildActivity(Audio566838.class,
                openFromStartScreen("Ringtones 16")).setup().get();
        Host.runStartedServices(app, audioService);
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals("Tone 1", text(rows.getChildAt(0), android.R.id.text1));

        rows.getChildAt(1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        View screen = activity.getWindow().getDecorView();
        assertEquals("Tone 2", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));

        // Track info: the tags that $17 takes from the asset, and the track's description.
        tagAsset(app, "audio/Audio566838_tone1.wav");
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows.getChildAt(0).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
        activity.metadataTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Band", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("LP", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2001", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("A 440 Hz tone", text(info.getWindow().getDecorView(), R.id.description_text));
        assertNull(text(info.getWindow().getDecorView(), R.id.shoutcast_text));
    }
}
