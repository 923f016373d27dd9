/*
 * Robolectric tests of AudioCacheMap, the map from track address to cache entry. The first builds
 * a loaded map and an incoming one, merges them and checks which fields survive and which replaced
 * file gets deleted and reported to the listener. The second checks how file names are made from
 * addresses, kept distinct, and resolved to paths in the cache directory.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeKeepsDownloadsAndDeletesReplacedFiles() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The listener records each deletion as "key ok", so the result can be compared as one
        // string.
        AudioCacheMap loaded = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean ok) {
                deleted.add(key + " " + ok);
            }
        });
        loaded.setFileName("http://x/kept.mp3", "kept.mp3");
        loaded.setDownloaded("http://x/kept.mp3", true);
        loaded.setFileName("http://x/moved.mp3", "old.mp3");
        loaded.setDownloaded("http://x/moved.mp3", true);
        // getPath also takes a bare file name, so this is the real location the merge must delete.
        File old = new File(loaded.getPath("old.mp3"));
        old.getParentFile().mkdirs();
        // One byte is enough; the file only needs to exist so that its deletion can be seen.
        Files.write(old.toPath(), new byte[] {1});

        // No listener on the incoming map: only the loaded map's deletions are reported.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setState("http://x/kept.mp3", CacheItem.CacheState.PLAYING);
        current.setFileName("http://x/moved.mp3", "new.mp3");
        current.setDownloaded("http://x/moved.mp3", true);
        loaded.merge(current);

        // The incoming item wins, but one that never had a file keeps the loaded download.
        CacheItem kept = loaded.getItem("http://x/kept.mp3");
        assertEquals(CacheItem.CacheState.PLAYING, kept.state);
        assertTrue(kept.cached);
        assertEquals("kept.mp3", kept.fileName);

        // A downloaded file that the incoming item no longer names is deleted and reported.
        assertEquals("new.mp3", loaded.getItem("http://x/moved.mp3").fileName);
        // Deletion is reported asynchronously, so the loop idles the main looper up to 1000 times
        // at 10 ms, about 10 s, until the listener has run.
        for (int i = 0; i < 1000 && deleted.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[http://x/moved.mp3 true]", deleted.toString());
        assertFalse(old.exists());
    }

    @Test
    public void makesDistinctFileNamesAndResolvesThem() {
        AudioCacheMap map = new AudioCacheMap(null);
        // The made name is the address's last path segment without its query: "song.mp3".
        map.setFileName("http://a/tones/song.mp3?x=1", map.makeFileName("http://a/tones/song.mp3?x=1"));
        assertEquals("song.mp3", map.getItem("http://a/tones/song.mp3?x=1").fileName);
        // A different address with a name already in use gets "-2" before the extension.
        assertEquals("song-2.mp3", map.makeFileName("http://b/song.mp3"));
        // An address that already has an entry gets its own name back, not a new suffix.
        assertEquals("song.mp3", map.makeFileName("http://a/tones/song.mp3?x=1"));

        // getPath takes an address or the bare name of a cached file.
        assertEquals(map.getDirectory() + "/song.mp3", map.getPath("http://a/tones/song.mp3?x=1"));
        assertEquals(map.getDirectory() + "/song.mp3", map.getPath("song.mp3"));
        // An address with no entry resolves to the empty string.
        assertEquals("", map.getPath("http://c/unknown.mp3"));
    }
}
