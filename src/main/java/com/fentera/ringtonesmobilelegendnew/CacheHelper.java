package com.fentera.ringtonesmobilelegendnew;

/**
 * Implemented by the service that keeps the cache of downloaded tracks.
 */
public interface CacheHelper {

    /**
     * Told when the state of a cache item changes.
     */
    interface StatusCallback {
        /**
         * Called with the item's key and the state it has just entered.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
