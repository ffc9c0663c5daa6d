/*
 * A mutable record for one cache key: file name, cached flag, state and progress. Every field
 * starts at its default, with state NONE, so EMPTY reads as an uncached item with no file.
 */
package com.brireno.carinsuranceclaim;

/**
 * One entry of an AudioCacheMap: the cached file name, whether it is cached, its state and the
 * download progress.
 */
public class CacheItem {

    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this same instance, so any change to it shows up for all missing
     * keys.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String key;
    String filename;
    boolean cached;
    State state = State.NONE;
    int progress;

    /**
     * A shared item returned for missing keys; it must not be modified.
     */
    static CacheItem empty() {
        return CacheItem.EMPTY;
    }
}
