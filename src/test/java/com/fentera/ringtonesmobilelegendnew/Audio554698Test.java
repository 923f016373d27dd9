/*
 * Robolectric tests of the shared audio screen behaviour, driving Audio554698 as the start screen
 * opens it and checking its views, toasts, saved preferences and the AudioService state. Each
 * action helper runs the started services after the click or menu press, so work the screen handed
 * to them has happened before the assertions read its results. text() reports null for a hidden
 * view, which lets a test assert that a field is not shown.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** AudioActivity's jobs, through Audio554698 as the start screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio554698Test {

    /**
     * Group ids of the row context menu items used here; the group test below shows which groups a
     * row offers.
     */
    private static final int ALARM = 3, SHARE = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private AudioActivity screen;

    @Before
    public void open() throws Exception {
        // The service is set up before the screen opens, and the services the screen started are
        // run afterwards, so each test begins from a settled screen.
        audioService = Host.serveAudioService(app);
        screen = (Audio554698) Host.openFromStartScreen(R.string.Audio554698_activity_title);
        Host.runStartedServices(app, audioService);
    }

    private String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // A view that is not VISIBLE gives null rather than its text, so a hidden field and an
        // empty one can be told apart.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Without running the started services here, their effects would not be there when the
        // next assertion runs; menu and contextItem do the same.
        Host.runStartedServices(app, audioService);
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Host.runStartedServices(app, audioService);
    }

    private void contextItem(int position, int group) throws Exception {
        // Calls the handler directly with the row's item of that group, as choosing it from the
        // long-press menu would.
        screen.onContextItemSelected(Host.contextItem(screen, position, group));
        Host.runStartedServices(app, audioService);
    }

    private String sharedText() {
        // Takes the next started activity, so each share must be read once and in order, and it
        // must be an ACTION_SEND.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracksAndPlaysThemFromTheRowsAndTheControls() throws Exception {
        assertEquals("Ringtones 1", screen.getTitle().toString());
        // Its manager expands the list with the live stream; Refresh expands it again.
        menu(R.id.refresh);
        assertEquals("Tone 1", text(Host.row(screen, 0), android.R.id.text1));
        assertEquals("A live stream", text(Host.row(screen, 2), android.R.id.text2));
        // Three rows: two tones and the live stream, and no fourth.
        assertNull(Host.row(screen, 3));

        Host.row(screen, 1).performClick();
        // The tap asks the service to play; running the started services makes it play before the
        // checks.
        Host.runStartedServices(app, audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(R.id.track_title));
        // 0:05 is TimeFormat's m:ss form for any duration from 5000 to 5999 ms.
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(Host.row(screen, 1).isActivated());

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from the second track reaches the third, the live stream; previous comes back to
        // Tone 2.
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        // Stopping resets the current time label to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndShownAgain() throws Exception {
        // The preferences file named after AudioActivity, the same file the other screen's tests
        // read.
        SharedPreferences preferences = app.getSharedPreferences(
                "com.fentera.ringtonesmobilelegendnew.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        // One press moves repeat from off to repeating the current track.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // The menu then sets repeat to all tracks; the kept preference and the service must agree.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        // A second instance reads the kept modes, so its prepared menu and repeat icon match what
        // was set above.
        AudioActivity again = (AudioActivity) Host.openFromStartScreen(R.string.Audio554698_activity_title);
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) again.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheTracksOwnText() throws Exception {
        // Gives the first asset an artist tag for the info dialog to show.
        Host.tagAsset(app, "audio/Audio554698_tone1.wav", "Band");
        Dialog info = Host.trackInfo(screen, 0);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("A 440 Hz tone", text(info, R.id.description_text));

        // An asset that cannot be opened shows the track's own title and description.
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "gone.wav";
        info = Host.trackInfo(screen, 1);
        assertEquals("Tone 2", text(info, R.id.title_text));
        // No tags could be read, so the artist field is hidden.
        assertNull(text(info, R.id.artist_text));
        assertEquals("A 660 Hz tone", text(info, R.id.description_text));
    }

    @Test
    public void setsASoundAndSharesATrack() throws Exception {
        StringBuilder groups = new StringBuilder();
        // Builds a digit string, the group number when row 0 offers that group and 0 otherwise;
        // "123406" means group 5 is absent.
        for (int group = 1; group <= 6; group++) {
            groups.append(Host.contextItem(screen, 0, group) != null ? group : 0);
        }
        assertEquals("123406", groups.toString());

        // Storage mounted, write-settings allowed and the storage permission granted, so choosing
        // a sound goes straight to the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, ALARM);
        assertEquals("Tone 2 is set as alarm sound", ShadowToast.getTextOfLatestToast());
        // The alarm default now points at the row the service added.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        contextItem(2, SHARE);
        // A remote track shares its address after the title.
        assertEquals("Listening to Live stream http://127.0.0.1:8000/", sharedText());
        menu(R.id.share);
        // Share from the options menu with no track playing names the app.
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
    }
}
