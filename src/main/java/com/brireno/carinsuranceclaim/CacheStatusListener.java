/*
 * Declares the callback through which a cache entry reports its new state for a key.
 */
package com.brireno.carinsuranceclaim;

public interface CacheStatusListener {

    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
