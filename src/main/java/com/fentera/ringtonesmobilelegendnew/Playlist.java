package com.fentera.ringtonesmobilelegendnew;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of a screen, the current track and how the player moves through them.
 * Item indexes are list positions; shuffling changes only the play order that next and
 * previous follow.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CreateMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The key the screen gives its playlist, e.g. "Audio554705/playlist_...". */
    public String id;
    /** The class name of the screen that owns the playlist. */
    public String name;
    public String description;
    public String author;
    public String category;
    public String image;
    /** Asset folder of the ASSET tracks: their asset path is folder + "/" + uri. */
    public String folder = "audio";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * order holds every index of items exactly once. add keeps both lists the same length, which
     * indexAt and shuffle rely on.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; any other value is a valid index into items.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private void add(AudioItem item) {
        // The new item's index is the size before the add: with 3 items the fourth gets index 3
        // and goes to the end of the play order.
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // equals is called on the item's uri, so a null argument matches no item.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of an item in play order. SEQUENTIAL ignores order, so a shuffled list plays in
     * list order again, and going back to SHUFFLE resumes the last shuffled order.
     */
    private int playPosition(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * The inverse of playPosition: the item index at a play-order position.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK is played again.
     * At the end of the list ALL_TRACKS and a MANUAL move start over; an ended last track under
     * OFF leaves no current track.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        }
        else if (currentIndex == -1) {
            // With no current track the first track in play order is taken, whatever the reason or
            // the repeat mode.
            currentIndex = indexAt(0);
        }
        else if (repeatMode != RepeatMode.ONE_TRACK || reason == AdvanceReason.MANUAL) {
            // Example, SEQUENTIAL with 3 items and current index 2: position is 3, past the end,
            // so a MANUAL move or ALL_TRACKS goes to index 0 and an AUTOMATIC move under OFF goes
            // to -1.
            int position = playPosition(currentIndex) + 1;

            if (position < items.size()) {
                currentIndex = indexAt(position);
            }
            else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
                currentIndex = indexAt(0);
            }
            else {
                currentIndex = -1;
            }
        }
    }

    /** Moves to the previous track in play order; from the first (or none) to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // No current track counts as position 0, so previous then wraps to the last track.
        int position = currentIndex == -1 ? 0 : playPosition(currentIndex);
        // Example, SEQUENTIAL with 3 items: index 0 goes to 2, and index 2 goes to 1.
        currentIndex = indexAt(position > 0 ? position - 1 : items.size() - 1);
    }

    /** New random play order that starts with the current track. */
    public void shuffle() {
        // Only the play order changes. Item indexes, currentIndex and shuffleMode stay as they
        // are, and order is used only under SHUFFLE.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf selects remove(Object), which removes the value currentIndex;
            // remove(int) would drop the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            // With the current track first, next walks through every other track before the order
            // ends.
            order.add(0, currentIndex);
        }
    }

    /** The very same playlist object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** A playlist with the same id (the same screen's list, maybe another copy). */
    public boolean matches(Playlist other) {
        // Playlists with a null id never match, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares play order, each playlist under its own shuffle mode, so the same tracks in
        // different orders do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < items.size(); position++) {
            if (!items.get(indexAt(position)).isSameTrack(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a screen's arrays hold a track that is not an asset (a remote file or a live
     * stream): such a list is built by the screen's playlist manager and kept as a JSON file.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        // Only positions that have both a type and a file are checked; extra entries in the longer
        // array are ignored.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);

        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types);
     * build can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /** Becomes the playlist's id. */
        public String path;
        /** Becomes the playlist's name. */
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String image;
        public CreateMode createMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<String[]> tracks = new ArrayList<String[]>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context owner) {
            ownerClassName = owner.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            path = id;
            ownerClassName = name;
        }

        /** Adds the tracks of the screen's resource arrays. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** One track per file; a missing title or description is empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                // trackTypes needs at least as many entries as files. Titles and descriptions may
                // be shorter.
                tracks.add(new String[]{files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", trackTypes[i]});
            }
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // state is volatile and checked before, during and after the loop. A cancel from
            // another thread stops the build at the next track, and a cancel that lands after the
            // last track still returns null.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist(path, ownerClassName);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            for (String[] track : tracks) {
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return null;
                }
                playlist.add(new AudioItem(track[0], track[1], track[2], AudioItem.TrackType.fromName(track[3])));
            }
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        /** A cancelled expander builds nothing more and reports isCancelled, even once done. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isFinished() {
            return state == PlaylistLoader.LoaderState.DONE;
        }
    }

    /**
     * Writes a playlist as JSON to a file in the app's files folder and reads it back with the
     * file's modification time. A read stops early once state is set to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the file read or written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, bad content sets FAILED. */
        public void load(Context context, String filename) throws IOException {
            // A cancel before load starts leaves the file unread and state CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            try {
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    // Taken before reading, so it is the file's time when it was opened.
                    timestamp = file.lastModified();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        data.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                // A cancel during the read skips parsing: playlist is not replaced, state stays
                // CANCELLED, and getPlaylist returns null.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                playlist = fromJson(new JSONObject(data.toString("UTF-8")));
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                // Bad content does not throw; callers see it only through hasFailed.
                state = LoaderState.FAILED;
            }
            catch (IOException e) {
                // IO errors, a missing file among them, set FAILED and still reach the caller.
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read by load, or null if none was read. */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        /** Writes the playlist given to the constructor; not stopped by a cancel. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            try {
                // The JSON is built before the file is opened, so a JSONException leaves the old
                // file as it was. Opening the FileOutputStream then truncates the file.
                byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                }
                finally {
                    out.close();
                }
                // Read after close, so it reflects this write.
                timestamp = file.lastModified();
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so that callers of save handle a single exception type.
                throw new IOException(e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // Items are written in list order. No play order, repeat or shuffle mode, or player
            // state is stored, so a playlist read back has the defaults and plays SEQUENTIAL.
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            // put with a null value leaves the key out, and optString reads a missing key back as
            // null.
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("image", playlist.image);
            json.put("folder", playlist.folder);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.source.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // id, folder, items and every track field are required: a missing one throws
            // JSONException and load sets FAILED. The other top-level fields may be absent and
            // become null.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.image = json.optString("image", null);
            playlist.folder = json.getString("folder");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.getString("artist");
                item.album = track.getString("album");
                item.year = track.getString("year");
                playlist.add(item);
            }
            return playlist;
        }
    }
}
