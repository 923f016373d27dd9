/*
 * Runs each request on the IntentService worker thread, one intent at a time: onHandleIntent reads
 * the track, asset folder and sound type from extras keyed with PREFIX, refuses a missing item or
 * a live stream, and otherwise has addToMediaStore copy the audio into the type's public folder
 * and register it. The content address it returns becomes the default for that type. Each path
 * ends in a finish call, which sends a local broadcast and posts a toast to the main thread.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset from the
 * given folder, a remote file by address) into shared storage, adds it to the media store and
 * sets it with RingtoneManager. Broadcasts RINGTONE_SET or ERROR and shows the result as a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the extra keys and the broadcast actions; senders and receivers must build
     * the same strings, e.g. the action PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.";

    public SetRingtoneService() {
        // The name labels the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone; typeName is the label used in every message below,
        // e.g. TYPE_ALARM picks the alarm_sound string.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);

        if (item == null) {
            finish("ERROR", getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // A live stream has no file to copy, so it is refused before any storage work.
        if (item.source.isLiveStream()) {
            finish("ERROR", getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        try {
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish("RINGTONE_SET", getString(R.string.sound_is_set, item.title, typeName));
        }
        catch (IOException | RuntimeException e) {
            finish("ERROR", getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /** Copies the track into the type's shared folder and returns its media store address. */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The public folder for the type, e.g. TYPE_ALARM gives DIRECTORY_ALARMS; before Q it is
        // part of a file path, from Q on it is stored as RELATIVE_PATH.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // An asset's uri is its file name inside the folder; for a remote address whose path ends
        // in /sounds/tone.mp3 the name is tone.mp3.
        String name = item.isAsset() ? item.uri : Uri.parse(item.uri).getLastPathSegment();
        // The extension decides the MIME type, e.g. tone.mp3 gives audio/mpeg; a name with no
        // known extension gives null and the column is then left out.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For each standard type exactly one of the three flags is true; IS_MUSIC false keeps the
        // row out of music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Opened before the version branch so both branches read the same stream; the finally
        // below closes it on every path, while copy closes each output stream.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try {
            // Before Q the app writes the file itself and passes its path in DATA; from Q on the
            // media store creates the file from RELATIVE_PATH and the app writes through the
            // returned uri.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // IS_PENDING 1 keeps the row hidden from other apps while the bytes are copied in.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert becomes an IOException so it ends in the ERROR path.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try {
                copy(in, resolver.openOutputStream(uri));
            }
            catch (IOException e) {
                // Deletes the pending row so a failed copy leaves no entry, then rethrows to reach
                // the ERROR path.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Cleared so the update writes only IS_PENDING and not the other columns again.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in chunks of up to 8192 bytes until read returns -1; read may fill less than
            // the buffer, so only n bytes are written each time.
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            // The output is closed even when a read or write fails; the input stays the caller's
            // to close.
            out.close();
        }
    }

    /** Broadcasts RINGTONE_SET or ERROR and shows the message. */
    private void finish(String broadcast, final String message) {
        // A local broadcast reaches only this app's receivers; since the intent carries
        // CATEGORY_DEFAULT, a receiver's filter must list that category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + broadcast).addCategory(Intent.CATEGORY_DEFAULT));
        // The toast is posted to the main looper so it is made on the UI thread, not on the worker
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
