package com.fentera.ringtonesmobilelegendnew;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (7.html on the stream's server) and parses it into a
 * ShoutcastMetadata. execute takes the stream URL; the listener gets the result on the main thread,
 * null when the page could not be read or is not a status page.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** Receives the parsed status, or an error message with its code, for one item. */
    public interface ItemCallback {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        void onError(String errorMessage, int errorCode);
    }

    private static final int TIMEOUT_MS = 5000;
    /** A status page is a few hundred bytes; a stream URL that serves audio is read no further. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final TrackInfoTask.Listener listener;

    public MetadataFetchTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // Keeps the scheme, host and port and replaces the path and query with /7.html. A URL
            // without a port gives -1, which URL reads as the protocol's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Stream servers send the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Any status other than 200 means there is no status page, and the listener gets null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return ShoutcastMetadata.parse(readPage(connection.getInputStream()));
        }
        catch (IOException e) {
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
        listener.onTrackInfo(metadata);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size check runs before each read, so the page can pass the limit by up to one
            // buffer less a byte: at most 16384 + 4095 = 20479 bytes.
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
