package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file named by the FILENAME extra from the app's files folder and registers the
 * map with AudioCacheService.putMap under that name. Then broadcasts
 * AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE
 * as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME");
        String action;
        try {
            // putMap runs only after the whole file has been read and parsed, so a failed read
            // never replaces a registered map.
            AudioCacheService.putMap(fileName, read(this, fileName));
            action = "com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e) {
            action = "com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.fentera.ringtonesmobilelegendnew.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FILENAME", fileName);
        // The loader does not act on MERGE_AND_DELETE. It passes it back to the receiver, as false
        // when absent.
        result.putExtra("com.fentera.ringtonesmobilelegendnew.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fentera.ringtonesmobilelegendnew.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads a map written by AudioCacheSaver.write.
     *
     * @throws FileNotFoundException if the file does not exist
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // AtomicFile reads the last completely written version. FileNotFoundException here means
        // no such file exists, and that is reported as FILE_NOT_FOUND rather than ERROR.
        byte[] data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        return AudioCacheMap.fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
    }
}
