package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService registered under the FILENAME extra to that file in
 * the app's files folder, then broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR, with the
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This must come first: a service started with startForegroundService has to call
        // startForeground soon, or the system stops it. Doing it before the write means a slow
        // write cannot miss that limit.
        startInForeground(this);

        String fileName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String action = "com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.SAVED";
        // No map is registered under this name, so nothing is written and ERROR is sent.
        if (map == null) {
            action = "com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.ERROR";
        }
        else {
            try {
                write(this, fileName, map);
            }
            catch (IOException | JSONException e) {
                action = "com.fentera.ringtonesmobilelegendnew.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes back so a listener can tell which save finished. A missing extra is sent
        // back as null.
        result.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes map as JSON to the file fileName in the app's files folder, replacing it whole.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is encoded before the file is opened, so a JSONException leaves the old file
        // untouched.
        byte[] data = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
            // finishWrite puts the new content in place of the old in one step.
            file.finishWrite(out);
        }
        catch (IOException e) {
            // failWrite drops the partial data and keeps the previous file. The rethrow makes the
            // caller report ERROR.
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Puts a service started with startForegroundService in the foreground, with a notification on
     * AudioCacheService's channel.
     */
    static void startInForeground(Service service) {
        // Notification.Builder with a channel id needs API 26 or later.
        Notification n = new Notification.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        // AudioCacheUpdater uses the same id, so both services show one notification slot.
        service.startForeground(R.id.audio_cache_notification, n);
    }
}
