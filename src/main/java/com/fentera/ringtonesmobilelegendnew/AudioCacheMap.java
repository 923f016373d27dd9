package com.fentera.ringtonesmobilelegendnew;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the address of each track. The methods may be called
 * from the helper services' threads as well as from the main thread; the callbacks are called
 * outside the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told when merge has deleted, or failed to delete, a local file that no item names any more.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** Shared placeholder for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheHelper.StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * @return the folder of the downloaded files: the app's own folder on the external storage,
     * which the app may write without a permission
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return the item for key, or a new empty item when there is none
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The fallback item is not put into the map, so changes made to it are not kept here.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    /**
     * @param key the address of a track, or the bare name of a local file
     * @return the local path for the track's file, the path of the named file in the cache
     * directory, or "" for an address that has no file name yet
     */
    public synchronized String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null && item.fileName.length() > 0) {
            return getDirectory() + "/" + item.fileName;
        }
        // A key without '/' is taken to be a bare file name and resolves even when the map has no
        // item for it.
        if (key.indexOf('/') < 0) {
            return getDirectory() + "/" + key;
        }
        return "";
    }

    /**
     * Makes a local file name from the last part of the address, with characters other than
     * letters, digits, '.', '-' and '_' replaced by '_'. A name that another item already uses gets
     * a number: "song.mp3", "song-2.mp3", ...
     */
    public synchronized String makeFileName(String key) {
        String name = key;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps a name from being empty (an address ending in '/') or hidden: ".mp3" becomes
        // "audio.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }

        int dot = name.lastIndexOf('.');
        // "a.b.mp3" splits into base "a.b" and extension ".mp3". A name without a dot gets numbers
        // at its end: "song-2".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Names are compared ignoring case, so an existing "Song.mp3" also blocks "song.mp3". The
        // key's own item is skipped, so asking again for the same key can return its current name.
        for (int n = 2; isNameTaken(candidate, key); n++) {
            candidate = base + "-" + n + ext;
        }
        return candidate;
    }

    /**
     * The caller must hold this map's lock.
     */
    private boolean isNameTaken(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equalsIgnoreCase(fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName != null ? fileName : "";
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Sets the downloaded flag. A change is reported to statusCallback with the item's state.
     */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.cached == downloaded) {
                return;
            }
            item.cached = downloaded;
            state = item.state;
        }
        // Called outside the lock, so a callback may call back into this map or block without
        // holding it.
        notifyStatus(key, state);
    }

    /**
     * Sets the state. A change is reported to statusCallback.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        notifyStatus(key, state);
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // The field is read once, so a concurrent change to null between the check and the call
        // cannot cause a NullPointerException.
        CacheHelper.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    /**
     * The caller must hold the lock. The setters create an item for an unknown key instead of
     * failing.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in the items of other, which win over the items of this map, with two exceptions: an
     * incoming item without a file name keeps the file and downloaded flag of this map's item, and
     * a downloaded file of this map that the incoming item replaces by another file is deleted and
     * reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> incoming;
        // Copy other's entries under its lock only, and take this lock afterwards, so both locks
        // are never held at once. Two maps merging into each other at the same time cannot
        // deadlock.
        synchronized (other) {
            incoming = new HashMap<>(other.items);
        }

        final List<String[]> orphans = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem ours = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (ours != null && ours.fileName.length() > 0) {
                    if (theirs.fileName.length() == 0) {
                        theirs.fileName = ours.fileName;
                        theirs.cached = ours.cached;
                    }
                    else if (ours.cached && !ours.fileName.equals(theirs.fileName)) {
                        // An orphan is recorded only when our file was downloaded and the incoming
                        // item names a different file. The deletion happens after the lock is
                        // released.
                        orphans.add(new String[] {entry.getKey(), getDirectory() + "/" + ours.fileName});
                    }
                }
                items.put(entry.getKey(), theirs);
            }
        }

        for (final String[] orphan : orphans) {
            // A file that is already gone gets no task and no listener call.
            if (new File(orphan[1]).exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        // The field is read when the task finishes, so a listener set after merge
                        // was called still hears of it.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(orphan[0], orphan[1], success);
                        }
                    }
                });
                task.execute(orphan[1]);
            }
        }
    }

    /**
     * @return the items as {"items": {key: {"fileName", "cached", "state", "progress"}}}
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject all = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject o = new JSONObject();
            o.put("fileName", item.fileName);
            o.put("cached", item.cached);
            // The state is stored by enum name. Renaming a constant makes fromJson throw
            // IllegalArgumentException for files that hold the old name.
            o.put("state", item.state.name());
            o.put("progress", item.progress);
            all.put(entry.getKey(), o);
        }
        return new JSONObject().put("items", all);
    }

    /**
     * Reads a map written by toJson. The new map has no listeners.
     */
    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject all = json.getJSONObject("items");
        // Any missing or mistyped field throws, and the partly filled map is dropped.
        for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = all.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = o.getString("fileName");
            item.cached = o.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
