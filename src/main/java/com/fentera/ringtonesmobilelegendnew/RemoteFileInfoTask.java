package com.fentera.ringtonesmobilelegendnew;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote (not live) track's artist, album and year from its URL. execute takes the URL;
 * the callback gets the tags on the main thread, or null when they could not be read.
 */
public class RemoteFileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteFileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            AssetMetadataTask.close(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
