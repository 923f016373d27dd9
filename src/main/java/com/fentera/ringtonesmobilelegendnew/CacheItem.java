package com.fentera.ringtonesmobilelegendnew;

/**
 * One entry of an AudioCacheMap: the local file of a track and where the track stands.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** Name of the local file inside the cache directory, "" before a name is given. */
    public String fileName = "";
    /** True while the local file holds the whole downloaded track. */
    public boolean cached;
    /**
     * A new item starts in NONE with no file and cached false.
     */
    public CacheState state = CacheState.NONE;
    /** Playback position in milliseconds. */
    public int progress;

    /**
     * Returns a new item with no file, not cached, in state NONE.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so a caller can change it without affecting other items.
        return new CacheItem();
    }
}
