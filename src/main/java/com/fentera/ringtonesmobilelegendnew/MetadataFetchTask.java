package com.fentera.ringtonesmobilelegendnew;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (7.html on the stream's server) and parses it into a
 * ShoutcastMetadata. execute takes the stream URL; the result reaches the listener or item
 * callback on the main thread.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** Receives the parsed status, or an error with its code, for one item. */
    public interface ItemCallback {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        /**
         * errorCode -1: the page could not be parsed (message: the page text); -2: the
         * connection or read failed (message: the exception's message); -3: the server answered
         * with another HTTP status than 200 (message: the page text, or the status line when
         * there is none).
         */
        void onError(String errorMessage, int errorCode);
    }

    private static final int TIMEOUT_MS = 5000;
    /** A status page is a few hundred bytes; a stream URL that serves audio is read no further. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final TrackInfoTask.Listener listener;
    private final ItemCallback itemCallback;
    private String errorMessage;
    private int errorCode;

    public MetadataFetchTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
        this.itemCallback = null;
    }

    public MetadataFetchTask(ItemCallback itemCallback) {
        this.listener = null;
        this.itemCallback = itemCallback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Stream servers send the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String page = in != null ? readPage(in) : "";

            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                errorMessage = page.length() > 0 ? page : status + " " + connection.getResponseMessage();
                return null;
            }
            ShoutcastMetadata metadata = ShoutcastMetadata.parse(page);
            if (metadata == null) {
                errorCode = -1;
                errorMessage = page;
            }
            return metadata;
        }
        catch (IOException e) {
            errorCode = -2;
            errorMessage = e.getMessage();
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (listener != null) {
            listener.onTrackInfo(metadata);
        }
        if (itemCallback != null) {
            if (metadata != null) {
                itemCallback.onMetadataLoaded(metadata);
            }
            else {
                itemCallback.onError(errorMessage, errorCode);
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }
}
