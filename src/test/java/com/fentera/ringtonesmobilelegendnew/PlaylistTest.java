/*
 * Tests Playlist navigation, shuffling and JSON persistence on the three-track playlist from
 * threeTracks(), with two asset tracks and one stream. The first test expects next() to depend on
 * both the repeat mode and whether the advance is AUTOMATIC or MANUAL; the second expects a
 * shuffled order that starts at the current track and plays each track once; the third saves and
 * reloads through PlaylistLoader and expects a malformed file to fail and a missing one to throw.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Parallel arrays per index: file or URL, title, description, track type; index 2 is the
     * stream.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("Test/playlist", "Test").addTracks(
                new String[]{"a.wav", "b.wav", "http://127.0.0.1:8000/"},
                new String[]{"A", "B", "Live"}, new String[]{"a", "b", "live"},
                new String[]{"asset", "asset", "stream"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();

        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());   // OFF: the list ends
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());    // a manual move starts over
        // From index 0, previous() is expected to wrap to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK keeps an automatic advance on the same track, while a manual next still moves
        // on.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0 on an automatic advance, where OFF gave -1.
        playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceAfterTheCurrentOne() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffled after making index 1 current, so the shuffled order is expected to begin with
        // that track.
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        int[] order = new int[3];
        // Three automatic advances are expected to visit three distinct tracks, and with repeat
        // OFF the fourth position is -1.
        for (int i = 0; i < 3; i++) {
            order[i] = playlist.getCurrentIndex();
            played.add(order[i]);
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        }
        assertEquals(1, order[0]);
        assertEquals(3, played.size());
        assertEquals(-1, playlist.getCurrentIndex());
        // previous() follows the shuffled order, so from the third track played it returns to the
        // second, whatever their indices.
        playlist.setCurrentIndex(order[2]);
        playlist.previous();
        assertEquals(order[1], playlist.getCurrentIndex());
    }

    @Test
    public void playlistSurvivesTheJsonFileAndBadFilesFail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.description = "Tones";
        new Playlist.PlaylistLoader(playlist).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist copy = loader.getPlaylist(app);
        // The loader's timestamp is expected to be the file's last-modified time in the files
        // folder.
        assertEquals(new File(app.getFilesDir(), "round.json").lastModified(), loader.timestamp);
        assertEquals("Test/playlist", copy.id);
        assertEquals("Test", copy.name);
        assertEquals("Tones", copy.description);
        assertEquals(3, copy.size());
        // The reloaded tracks must come back in the same order.
        assertTrue(copy.hasSameOrder(playlist));
        assertEquals("Live", copy.getItem(2).title);
        assertTrue(copy.getItem(2).source.isLiveStream());
        assertTrue(copy.getItem(0).isAsset());

        FileWriter writer = new FileWriter(new File(app.getFilesDir(), "bad.json"));
        writer.write("{not json");
        writer.close();
        loader = new Playlist.PlaylistLoader();
        // A malformed file does not throw from load; the failure shows through hasFailed(),
        // whereas a missing file throws FileNotFoundException.
        loader.load(app, "bad.json");
        assertTrue(loader.hasFailed());
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
    }
}
