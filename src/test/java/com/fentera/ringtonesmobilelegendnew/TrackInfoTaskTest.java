package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private ShoutcastMetadata metadata;
    private TrackInfo info;
    private String errorMessage;
    private int errorCode;

    @Test
    public void readsTheStreamServersStatusPage() throws Exception {
        int port = freePort();
        StreamStatusServer server = new StreamStatusServer(port);
        server.listeners = 7;
        server.songTitle = "Intro, live";
        server.start();
        try {
            finish(new MetadataFetchTask(new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(ShoutcastMetadata result) {
                    metadata = result;
                }
            }), "http://127.0.0.1:" + port + "/;stream.mp3");
        }
        finally {
            server.stop();
        }
        assertEquals(7, metadata.currentListeners);
        assertEquals("Intro, live", metadata.getSongTitle());
    }

    @Test
    public void reportsWhyTheStatusCouldNotBeRead() throws Exception {
        // A plain web server has no status page: -3. One whose 7.html is another page: -1.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        web.start();
        try {
            finish(new MetadataFetchTask(itemCallback()), url);
            assertEquals(-3, errorCode);

            web.createContext("/7.html", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, page.length);
                    exchange.getResponseBody().write(page);
                    exchange.close();
                }
            });
            finish(new MetadataFetchTask(itemCallback()), url);
            assertEquals(-1, errorCode);
            assertEquals("<html><body>It works!</body></html>", errorMessage);
        }
        finally {
            web.stop(0);
        }

        // Nothing listens: -2, with the exception's message.
        finish(new MetadataFetchTask(itemCallback()), "http://127.0.0.1:" + freePort() + "/");
        assertEquals(-2, errorCode);
        assertTrue(errorMessage.contains("refused"));
    }

    @Test
    public void readsAnAssetsTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor asset = new AssetFileDescriptor(pfd, 0, 100);
        DataSource source = DataSource.toDataSource(pfd.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        finish(new AssetMetadataTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo result) {
                info = result;
            }
        }), asset);
        assertEquals("Artist", info.artist);
        assertNull(info.album);
        assertEquals("2017", info.year);
    }

    private MetadataFetchTask.ItemCallback itemCallback() {
        return new MetadataFetchTask.ItemCallback() {
            @Override
            public void onMetadataLoaded(ShoutcastMetadata result) {
                metadata = result;
            }

            @Override
            public void onError(String message, int code) {
                errorMessage = message;
                errorCode = code;
            }
        };
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the task and delivers its result, which AsyncTask posts to the main looper. */
    @SafeVarargs
    private static <P> void finish(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
