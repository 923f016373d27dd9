package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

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
public class Audio567733Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio567733 activity;

    /** Serves the bound AudioService as the host does and opens the screen from the start screen. */
    @Before
    public void open() throws Exception {
        audioService = Host.serveAudioService(app);
        MainActivity start = Robolectric.setupActivity(MainActivity.class);
        shadowOf((ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(19);
        Intent intent = shadowOf(start).getNextStartedActivity();
        activity = Robolectric.buildActivity(Audio567733.class, intent).setup().get();
        Host.runStartedServices(app, audioService);
    }

    private View row(int position) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    /** Track info from the row's context menu, as a long press builds it. */
    private void showTrackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void playsATappedTrackAndShowsItsInfo() throws Exception {
        row(1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/Audio567733_tone2.wav")) {
            offset = fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tone = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        showTrackInfo(1);
        Dialog info = null;
        for (int i = 0; i < 500 && (info == null || !info.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            info = shadowOf(activity).getDialogById(2);
        }
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Tone 2", dialogText(info, R.id.title_text));
        assertEquals("Band", dialogText(info, R.id.artist_text));
        assertNull(dialogText(info, R.id.album_text));
        assertEquals("2001", dialogText(info, R.id.year_text));
        assertEquals("A 660 Hz tone", dialogText(info, R.id.description_text));
    }

    /** Unlike Audio554705, whose info dialog then opens with the row's own texts; its own message. */
    @Test
    public void anUnreadableAssetEndsTrackInfoWithAnError() {
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "gone.wav";
        showTrackInfo(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_getting_track_info_for_local_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    /** The current time blinks while paused only; it shows steadily while playing. */
    @Test
    public void theCurrentTimeBlinksWhilePaused() throws Exception {
        row(0).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(shownForTwoSeconds());
        activity.findViewById(R.id.pause).performClick();
        Host.runStartedServices(app, audioService);
        assertFalse(shownForTwoSeconds());
        activity.findViewById(R.id.play).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(shownForTwoSeconds());
    }

    private boolean shownForTwoSeconds() {
        boolean shown = true;
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown &= activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE;
        }
        return shown;
    }
}
