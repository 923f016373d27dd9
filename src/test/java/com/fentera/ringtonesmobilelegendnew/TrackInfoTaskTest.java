/*
 * Checks that MetadataFetchTask hands null to its TrackInfoTask.Listener whenever no status can be
 * read: from a web server without a 7.html, from one whose 7.html is an ordinary page, and from a
 * port where nothing listens. assertFetchedNothing() resets the two fields, runs the task and
 * waits for its background result, then idles the main looper so the listener callback queued
 * there has run before the asserts.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private boolean called;
    private ShoutcastMetadata metadata;

    @Test
    public void aStatusThatCannotBeReadReachesTheListenerAsNull() throws Exception {
        // A plain web server has no status page; then its 7.html is another page.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 asks the system for a free port, and getAddress reports the one chosen.
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        web.start();
        try {
            // No context is registered yet, so every path gets the server's 404.
            assertFetchedNothing(url);
            web.createContext("/7.html", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
                    // The declared length matches the bytes written, so the exchange completes
                    // normally.
                    exchange.sendResponseHeaders(200, page.length);
                    exchange.getResponseBody().write(page);
                    exchange.close();
                }
            });
            assertFetchedNothing(url);
        }
        finally {
            web.stop(0);
        }

        // Nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed when the block ends, leaving a port that was just free and now
            // has no listener.
            url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        assertFetchedNothing(url);
    }

    private void assertFetchedNothing(String url) throws Exception {
        called = false;
        // Set to a non-null value first, so the null assertion proves the listener replaced it.
        metadata = ShoutcastMetadata.empty();
        // get() blocks only until the background work ends; the listener callback is still queued
        // on the main looper, hence the idle below.
        new MetadataFetchTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(ShoutcastMetadata result) {
                called = true;
                metadata = result;
            }
        }).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(called);
        assertNull(metadata);
    }
}
