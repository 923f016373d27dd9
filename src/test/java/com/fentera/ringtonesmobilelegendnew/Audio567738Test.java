/*
 * Robolectric tests that open the Audio567738 screen by tapping its entry on the start screen,
 * with Host serving a bound AudioService and running by hand every service the screen starts. The
 * first test taps a row, checks the player's title and length, then picks Track info from a row's
 * context menu and reads the dialog once the background info task has finished. The second records
 * which actions the screen's playlist manager ran on open, on the options menu's Refresh and on a
 * second open, and checks that a new instance shows the saved list.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio567738Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null, not the text, whenever the view is not VISIBLE, so an assertNull on a field
     * means that field is hidden rather than empty.
     */
    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Reads the model object through the RecyclerView's PlaylistAdapter rather than the row view,
     * so tests can compare track identity across a rebuild.
     */
    private static AudioItem item(Audio567738 activity, int position) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The short names of the actions that the screen's playlist manager ran. */
    @Test
    public void opensFromTheStartScreenPlaysATapAndShowsTrackInfo() throws Exception {
        AudioService audioService = Host.serveAudioService(app);
        Audio567738 activity = (Audio567738) Host.openFromStartScreen(R.string.Audio567738_activity_title);
        // The screen's startService calls are only recorded, so the list is not built until Host
        // runs them here.
        Host.runStartedServices(app, audioService);
        assertEquals("Tone 1", text(Host.row(activity, 0), android.R.id.text1));

        // The tap starts an AudioService intent, which runStartedServices hands to the bound
        // service's onStartCommand before the assertions read the player.
        Host.row(activity, 1).performClick();
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(activity.getWindow().getDecorView(), R.id.track_title));
        // "0:05" follows from the 5000 ms length that serveAudioService gives every track: 5000 ms
        // is 5 s, shown as minutes:seconds.
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_total));

        // Track info: the tag that Audio567738TrackInfoCallback takes from the asset, and the track's description.
        Host.tagAsset(app, "audio/Audio567738_tone1.wav", "Band");
        // Group 6 is the Track info entry of row 0's context menu, the row showing Tone 1, whose
        // asset was tagged just above.
        activity.onContextItemSelected(Host.contextItem(activity, 0, 6));
        // Blocks until the info task finishes; get throws a TimeoutException after 10 s, which
        // fails the test.
        activity.infoTask.get(10, TimeUnit.SECONDS);
        // Idling the main looper delivers the task's result, which is what shows the dialog with
        // id 2.
        shadowOf(Looper.getMainLooper()).idle();
        View info = shadowOf(activity).getDialogById(2).getWindow().getDecorView();
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));
        // An asset track has no stream text, so that field must be hidden.
        assertNull(text(info, R.id.shoutcast_text));
    }

    /**
     * Its list holds a live stream, so its playlist manager builds the list at open. The options
     * menu's Refresh expands it again through the manager, which saves it; the Refresh item shows
     * its progress meanwhile. A new instance loads the saved list.
     */
    @Test
    public void refreshExpandsTheListAgainAndANewInstanceLoadsItsSavedCopy() throws Exception {
        AudioService audioService = Host.serveAudioService(app);
        Audio567738 activity = (Audio567738) Host.openFromStartScreen(R.string.Audio567738_activity_title);
        // managerActions keeps only the manager's intents and cuts each action after its last '.',
        // so the open ran LOAD and then EXPAND.
        assertEquals("[LOAD, EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio567738_PlaylistManager.class));
        AudioItem stream = item(activity, 2);
        assertEquals("Live stream", stream.title);

        // The item is looked up before the click so its action view can be checked while the
        // refresh is still pending, before the services run.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Expanded means the progress view shows; it collapses only after the manager's EXPAND has
        // run.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio567738_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
        // Same position, different object: the list was expanded afresh rather than kept.
        assertNotSame(stream, item(activity, 2));
        // The rebuilt list has no fourth row; getChildAt past the end returns null.
        assertNull(Host.row(activity, 3));
        assertEquals(PlaylistStatus.SAVED, Audio567738_PlaylistManager.getStatus(activity));

        // The first instance is still open, so its intents run together with the new one's in the
        // next batch.
        Audio567738 again = (Audio567738) Host.openFromStartScreen(R.string.Audio567738_activity_title);
        // Each open instance saves the loaded list again.
        assertEquals("[LOAD, SAVE, SAVE]", Host.managerActions(Host.runStartedServices(app, audioService), Audio567738_PlaylistManager.class));
        // Row 2 of the new instance shows the stream title from the loaded copy.
        assertEquals("Live stream", text(Host.row(again, 2), android.R.id.text1));
    }
}
