/*
 * Robolectric tests of AudioCacheService and the helper services it starts: downloading through
 * FileDownloader from a local HTTP server, saving through AudioCacheSaver and loading through
 * AudioCacheLoader, deleting a cached file, and recording a download for another cache file
 * through AudioCacheUpdater. Robolectric only records started services, so each test pulls the
 * recorded intent with nextStarted and runs that service itself, then polls with the main looper
 * until the state it expects appears. startCacheService must run first in each test, since it
 * makes the file current and runs the loader.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's network: Robolectric's active network, given internet access. */
    @Before
    public void connectNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the network that getActiveNetwork returns, so queries
        // on that network report internet access.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        // Filling with (byte) i gives a repeating 0..255 pattern across 50000 bytes, so a
        // truncated or reordered copy fails the byte comparison.
        final byte[] audio = new byte[50000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, read back when building the base address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Paths ending in .html get an HTML body typed text/html; every other path gets
                // the audio bytes typed audio/mpeg.
                boolean page = exchange.getRequestURI().getPath().endsWith(".html");
                byte[] body = page ? "<html></html>".getBytes("UTF-8") : audio;
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // The exact body length is sent, so the client knows where the body ends.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            final AudioCacheService service = startCacheService("download_cache.dat");

            final String url = base + "tones/My%20Song.mp3";
            // download only queues the work; the transfer happens when runDownloader runs the
            // FileDownloader intent it recorded.
            assertTrue(service.download(url));
            runDownloader(url);
            awaitState(service, url, CacheItem.CacheState.DOWNLOADED);
            assertTrue(service.isDownloaded(url));
            assertArrayEquals(audio, Files.readAllBytes(new File(service.getPath(url)).toPath()));
            // The escaped name "My%20Song.mp3" is stored with '%' turned into '_':
            // "My_20Song.mp3".
            assertEquals("My_20Song.mp3", service.getItem(url).fileName);

            // An HTML answer (an error page) is not kept as audio.
            final String page = base + "missing.html";
            assertTrue(service.download(page));
            runDownloader(page);
            awaitState(service, page, CacheItem.CacheState.ERROR);
            assertFalse(service.isDownloaded(page));
            // getPath still yields a path for the page, but no file was left there.
            assertFalse(new File(service.getPath(page)).exists());
        }
        finally {
            // In finally so the server stops even when an assertion fails; 0 means no delay.
            server.stop(0);
        }
    }

    @Test
    public void savesAndLoadsTheCacheMap() throws Exception {
        AudioCacheService service = startCacheService("saved_cache.dat");
        service.currentMap.setFileName("http://x/a.mp3", "a.mp3");
        service.setFlag("http://x/a.mp3", true);
        service.setState("http://x/a.mp3", CacheItem.CacheState.PAUSED);
        // The progress set here, 4200, is what the reloaded item must report.
        service.setProgress2("http://x/a.mp3", 4200);

        Intent save = new Intent("com.fentera.ringtonesmobilelegendnew.AudioCache.action.SAVE_CACHE");
        save.putExtra("com.fentera.ringtonesmobilelegendnew.extra.ONLY_IF_CHANGED", true);
        // SAVE_CACHE with ONLY_IF_CHANGED set; the state changes above are what make a save
        // happen.
        service.onStartCommand(save, 0, 2);
        // The service hands the writing to AudioCacheSaver; its recorded intent is run here
        // synchronously, so the file exists right after.
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent();
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

        // A fresh service, with nothing in memory, reads the file back.
        AudioCacheService.putMap("saved_cache.dat", null);
        AudioCacheService other = startCacheService("saved_cache.dat");
        CacheItem item = other.getItem("http://x/a.mp3");
        assertTrue(item.cached);
        assertEquals("a.mp3", item.fileName);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(4200, item.progress);
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        // Each test uses its own cache file name, so saved state from one test is not read by
        // another.
        final AudioCacheService service = startCacheService("delete_cache.dat");
        final String url = "http://x/b.mp3";
        service.currentMap.setFileName(url, "b.mp3");
        service.setFlag(url, true);
        // Resolves the path through the name set above, then creates a three-byte file there.
        final File file = new File(service.getPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        // The return value only says the delete was accepted; the file goes later, hence the
        // polling.
        assertTrue(service.deleteCached(url));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !service.isDownloaded(url);
            }
        });
        assertFalse(file.exists());
        // After deletion the entry stays in the map, back in READY state.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void marksADownloadForAnotherCacheFileInThatFile() throws Exception {
        // The current file is current_cache.dat while the broadcast names other_cache.dat, so the
        // update must go to the other file.
        startCacheService("current_cache.dat");
        Intent done = new Intent("com.fentera.ringtonesmobilelegendnew.FileDownloader.broadcast.DOWNLOADED");
        done.putExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI", "http://x/c.mp3");
        done.putExtra("com.fentera.ringtonesmobilelegendnew.extra.TO_PATH", "/cache/c.mp3");
        done.putExtra("com.fentera.ringtonesmobilelegendnew.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        // Idling delivers the local broadcast, which is what starts AudioCacheUpdater.
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildIntentService(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class)).create().handleIntent();
        // Reads the other file straight from disk, bypassing the service's current map.
        CacheItem item = AudioCacheLoader.read(app, "other_cache.dat").getItem("http://x/c.mp3");
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The stored name is the last segment of TO_PATH "/cache/c.mp3".
        assertEquals("c.mp3", item.fileName);
    }

    /** Creates the service, makes fileName current and runs the loader that this starts. */
    private AudioCacheService startCacheService(String fileName) {
        // Building the service does not yet load anything; setCurrentFile starts the loader.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile(fileName);
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        // Delivers the loader's result to the service before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Checks that the next recorded FileDownloader intent is for this address, then runs it.
     */
    private void runDownloader(String url) {
        Intent intent = nextStarted(FileDownloader.class);
        assertEquals(url, intent.getStringExtra("com.fentera.ringtonesmobilelegendnew.extra.FROM_URI"));
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /**
     * Intents for other classes are consumed and dropped on the way; null when none of this class
     * is left.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static void awaitState(final AudioCacheService service, final String url, final CacheItem.CacheState state)
            throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getItem(url).state == state;
            }
        });
    }

    /** Lets the main looper deliver broadcasts and task results until done, for at most 10 s. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds of idling plus 10 ms sleep, about 10 s, for work finishing off the
        // main thread.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final check, so a timeout fails with an assertion rather than passing silently.
        assertTrue(done.call());
    }
}
