package com.fentera.ringtonesmobilelegendnew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles AudioCacheUpdater.action.SET_DOWNLOADED: marks the item KEY as downloaded to PATH in the
 * cache file AUDIO_CACHE_FILENAME, which need not be the current one, and writes that file. The map
 * is taken from AudioCacheService's registry when it is there, else read from the file (a missing
 * file starts a new map). Then broadcasts AudioCacheUpdater.broadcast.SAVED, or ERROR, with all the
 * extras received.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This comes first for the same reason as in AudioCacheSaver: a foreground-started service
        // must call startForeground early.
        AudioCacheSaver.startInForeground(this);

        String fileName = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.KEY");
        String path = intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.PATH");
        // ERROR is the default. Only a finished write turns it into SAVED, so a wrong action or a
        // missing extra also reports ERROR.
        String action = "com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.broadcast.ERROR";

        // An empty file name is refused. KEY and PATH only have to be non-null.
        if ("com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        // Only a missing file starts an empty map. Any other read failure reports
                        // ERROR and leaves the file as it is.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the last path part is stored; for example, "/data/x/a.mp3" gives "a.mp3".
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                action = "com.fentera.ringtonesmobilelegendnew.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException | JSONException e) {
                // reported as ERROR below
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied back, so a listener can match the reply by KEY and PATH.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
