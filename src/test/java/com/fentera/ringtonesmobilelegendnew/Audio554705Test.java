/*
 * Robolectric tests of the Audio554705 screen started as the launcher starts it: rows and playback
 * controls, the seek bar, shuffle and repeat with their saved preferences, the track info dialog
 * for an asset and for a live stream, the permission steps before SetRingtoneService sets a sound,
 * and sharing. Action helpers run the started services afterwards, so what the screen asked of
 * AudioService and the other services has happened before the assertions. Context menu items are
 * found by group id in a menu built as a long press builds it, and idling the main looper delivers
 * posted work such as dialog clicks, toasts and task results.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio554705Test {

    /**
     * Group ids of the row context menu items; the order "61234" checked in the first test shows
     * INFO comes first.
     */
    private static final int INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService;
    private Audio554705 activity;

    /** Serves the bound AudioService as the host does, starts the screen as the launcher does. */
    @Before
    public void launch() throws Exception {
        audioService = Host.serveAudioService(app);
        // setup() takes the screen through create, start, resume and visible; the services it
        // started are then run.
        activity = Robolectric.buildActivity(Audio554705.class, new Intent(app, Audio554705.class)).setup().get();
        runStartedServices();
    }

    private void runStartedServices() throws Exception {
        Host.runStartedServices(app, audioService);
    }

    private View row(int position) {
        // Rows are read from the first child of the recycler, so a position past the last row
        // gives null.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        runStartedServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        runStartedServices();
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // A fresh menu on each call, filled by the row's own createContextMenu as on a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private void contextItem(int position, int group) throws Exception {
        activity.onContextItemSelected(groupItem(contextMenu(position), group));
        runStartedServices();
    }

    /** Presses a button of the dialog on top. */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the posted click handling, so the button's effect is done on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the screen's track-info task and delivers its result. */
    private void awaitTrackInfo() throws Exception {
        // Waits up to 10 seconds for the task's background work, then idles the main looper so its
        // result is delivered and the dialog shows.
        activity.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view gives null, so a test can assert that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsItsTracksAndATapPlaysOne() throws Exception {
        assertEquals("Tone 1", ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("A 660 Hz tone", ((TextView) row(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Live stream", ((TextView) row(2).findViewById(android.R.id.text1)).getText().toString());
        // Exactly three rows: two tones and the live stream.
        assertNull(row(3));
        // Nothing has been chosen yet, so the title reads No track.
        assertEquals("No track", text(R.id.track_title));
        ContextMenuBuilder menu = contextMenu(0);
        assertEquals("Tone 1", menu.getHeaderTitle().toString());
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            groups.append(menu.getItem(i).getGroupId());
        }
        // Group ids in menu order: info, then ringtone, notification, alarm and share.
        assertEquals("61234", groups.toString());

        row(1).performClick();
        runStartedServices();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // The playing row is marked activated.
        assertTrue(row(1).isActivated());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Advancing the main looper by 2000 ms lets the screen's position updates run; the bar
        // reaches at least 1000 and the label shows 0:01, i.e. 1000 to 1999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        // A user-made change to 4000 seeks the service, which then reports a position from 4000 to
        // 4999 ms, shown as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, audioService.getPosition() / 1000);
        assertEquals("0:04", text(R.id.time_current));
    }

    /** Refresh expands the list again through the screen's manager, with the item's progress meanwhile. */
    @Test
    public void refreshExpandsTheListAgainThroughItsManager() throws Exception {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the manager works, the refresh item shows its expanded action view as progress.
        assertTrue(refresh.isActionViewExpanded());
        // Running the services yields the manager's actions, here a single EXPAND, after which the
        // item collapses.
        assertEquals("[EXPAND]", Host.managerActions(Host.runStartedServices(app, audioService), Audio554705_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
        // The list is saved again and still holds the live stream row.
        assertEquals(PlaylistStatus.SAVED, Audio554705_PlaylistManager.getStatus(activity));
        assertEquals("Live stream", ((TextView) row(2).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void playPauseStopNextAndPreviousFromTheControls() throws Exception {
        // Play with nothing chosen starts the first track and swaps the play button for pause.
        click(R.id.play);
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService.isPlaying());

        // Previous from the first track goes to the last, next from the last to the first.
        click(R.id.prev);
        assertEquals("Live stream", text(R.id.track_title));
        // The live stream plays as a stream, not a file.
        assertTrue(audioService.isStreaming());
        click(R.id.next);
        assertEquals("Tone 1", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));

        // Stop clears the title, resets the time and shows play again.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // An empty now-playing text reads "No track".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.fentera.ringtonesmobilelegendnew.broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
        // Idling delivers the broadcast to the screen's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheControlsAndTheMenuAreKeptAndShown() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences(
                "com.fentera.ringtonesmobilelegendnew.AudioActivity", 0);
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // The shuffle icon's filter while off, the reference for the later checks.
        ColorFilter off = shuffle.getColorFilter();

        // Shuffle on tints the icon with the active color, off with the inactive one.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        // Menu off sets SEQUENTIAL and restores the off tint; shuffle is turned on again so the
        // reopened screen below shows it on.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);

        // Repeat cycles off, current song, all songs, off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        // The third press wraps back to OFF.
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));

        // The menu jumps straight to repeating one track, which keeps ONE_TRACK and shows the
        // single-repeat icon.
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Preparing the menu checks the items that match the current modes.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // The screen opened again shows the kept modes.
        Audio554705 again = Robolectric.buildActivity(Audio554705.class, new Intent(app, Audio554705.class)).setup().get();
        ImageView againRepeat = (ImageView) again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(againRepeat.getDrawable()).getCreatedFromResId());
        // The reopened screen's shuffle tint equals the on tint above.
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/Audio554705_tone1.wav")) {
            // The asset's start offset inside the package file is what identifies it to the shadow
            // retriever.
            offset = fd.getStartOffset();
        }
        // Turns each file descriptor source into a key of its offset, so tags can be attached to
        // this asset before the screen opens it.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tone1 = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "LP");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Choosing info on row 0 starts the tag task.
        activity.onContextItemSelected(groupItem(contextMenu(0), INFO));
        // Dialog 3 while the tags load (Robolectric's removeDialog only forgets it), then dialog 2.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        awaitTrackInfo();
        // The progress dialog is gone once the task has delivered.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone 1", dialogText(info, R.id.title_text));
        assertEquals("Band", dialogText(info, R.id.artist_text));
        assertEquals("LP", dialogText(info, R.id.album_text));
        assertEquals("2001", dialogText(info, R.id.year_text));
        assertEquals("A 440 Hz tone", dialogText(info, R.id.description_text));
        // An asset has no stream status, so that field is hidden.
        assertNull(dialogText(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        StreamStatusServer server = new StreamStatusServer();
        // The test sets only the listener count and the song title; the other numbers checked
        // below come from the server itself.
        server.listeners = 3;
        server.songTitle = "Intro";
        server.start();
        try {
            activity.onContextItemSelected(groupItem(contextMenu(2), INFO));
            awaitTrackInfo();
        }
        finally {
            // Stopped in finally so the server ends even when the wait fails.
            server.stop();
        }
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        // The expected texts use the platform line separator.
        String nl = System.getProperty("line.separator");
        // Title, a blank line, then the song the server reports.
        assertEquals("Live stream" + nl + nl + "Intro", dialogText(info, R.id.title_text));
        // The status fields in order: online state, listeners with the unique count, peak, max and
        // bitrate.
        assertEquals("Stream is online" + nl + "Listeners: 3 (1 unique)" + nl + "Peak listeners: 1" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(info, R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(info, R.id.description_text));
        assertNull(dialogText(info, R.id.artist_text));
    }

    @Test
    public void setsASoundAfterTheWriteSettingsAndStoragePermissions() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings refused, so choosing a sound asks for it first.
        setCanWrite(false);

        // Write-settings first: the dialog's OK opens the system screen for this app.
        contextItem(0, RINGTONE);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The request code the screen starts the settings screen with; the onActivityResult calls
        // in the next test pass the same code.
        assertEquals(50, settings.requestCode);

        // Back with the grant, the storage permission is asked for, then the sound is set.
        setCanWrite(true);
        // The result goes through onActivityResult; with canWrite now true the flow continues to
        // the storage permission, requested under the menu group's id.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RINGTONE, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the grant hands the request to SetRingtoneService, which the next line runs.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runStartedServices();
        assertEquals("Tone 1 is set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The first insert is the service's media store row; RELATIVE_PATH is only set from Q on,
        // so this shows that branch ran.
        ContentValues added = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(added.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Environment.DIRECTORY_RINGTONES, added.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // Both granted: straight to the service.
        contextItem(1, ALARM);
        // With both permissions held, no dialog appears before the toast.
        assertEquals("Tone 2 is set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionFlowBranches() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Cancelling the write-settings dialog drops the request: a later return asks nothing.
        setCanWrite(false);
        contextItem(0, NOTIFICATION);
        press(DialogInterface.BUTTON_NEGATIVE);
        setCanWrite(true);
        // Returning after the dialog was cancelled asks for no storage permission, because the
        // pending choice was dropped.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Returning from the settings screen without the grant drops it as well.
        setCanWrite(false);
        contextItem(0, NOTIFICATION);
        press(DialogInterface.BUTTON_POSITIVE);
        // The first return without the grant drops the request; the second, with canWrite now
        // true, finds nothing left to continue.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With a rationale due, the storage request is explained first; a refusal sets nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(1, NOTIFICATION);
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(explain).getMessage());
        // OK on the explanation makes the real request, under the NOTIFICATION group id.
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NOTIFICATION, request.requestCode);
        // A denied result leads to no service work, so no default notification sound exists.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        runStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Granted: a live stream refuses; a ringtone needs telephony (no menu item, no setting).
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(2, ALARM);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Built while the device still has a phone type, so this menu keeps a RINGTONE item for
        // the call below.
        ContextMenuBuilder menu = contextMenu(0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, a new menu has no RINGTONE item, yet the older item still reaches the
        // handler, which refuses with a toast and sets nothing.
        assertNull(groupItem(contextMenu(0), RINGTONE));
        activity.onContextItemSelected(groupItem(menu, RINGTONE));
        runStartedServices();
        assertEquals("This device has no phone to set a ringtone on", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Without storage nothing can be saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the screen refuses before any permission step.
        contextItem(0, NOTIFICATION);
        assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowOrTheCurrentTrackAndGoesToTheCurrentTrack() throws Exception {
        // A row: its title, with artist, album and year when known, and the address of a remote track.
        contextItem(0, SHARE);
        assertEquals("Listening to Tone 1", sharedText());
        contextItem(2, SHARE);
        assertEquals("Listening to Live stream http://127.0.0.1:8000/", sharedText());
        // Tags set on the adapter's item appear in parentheses after the title: the artist, or the
        // album when the artist is empty, then the year.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        item.artist = "Band";
        item.year = "2001";
        contextItem(1, SHARE);
        assertEquals("Listening to Tone 2 (Band, 2001)", sharedText());
        item.artist = "";
        item.album = "LP";
        contextItem(1, SHARE);
        assertEquals("Listening to Tone 2 (LP, 2001)", sharedText());

        // The options menu: the app when nothing is chosen, else the track playing.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        assertEquals("Listening to " + activity.getString(R.string.app_name), sharedText());
        // Once the live stream plays, the menu share names it with its address.
        row(2).performClick();
        runStartedServices();
        menu(R.id.share);
        assertEquals("Listening to Live stream http://127.0.0.1:8000/", sharedText());
    }

    private MenuItem groupItem(ContextMenuBuilder menu, int group) {
        // Returns the first item of the group, or null when the menu has none; the ringtone check
        // above relies on that null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void setCanWrite(boolean canWrite) {
        // MODE_ERRORED makes Settings.System.canWrite false for this app and MODE_ALLOWED makes it
        // true; the assertion confirms the screen will read the new value.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(canWrite, Settings.System.canWrite(activity));
    }
}
