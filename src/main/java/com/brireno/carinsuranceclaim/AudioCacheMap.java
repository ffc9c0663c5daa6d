/*
 * Keeps the download state of audio items, keyed by URI, and persists it to an app-private binary
 * file. Writers take the map's monitor, so read-modify-write steps such as setStatus or merge do
 * not interleave. save and merge first copy entries under that lock and then work on the copies.
 * save also takes the class lock, so only one map writes a file at a time. load builds a fresh map
 * from a file, reading fields in the same order save writes them.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe map from an item key (its URI) to its CacheItem. Items are changed only under this
 * map's lock, and getItem returns a snapshot copy.
 */
public class AudioCacheMap {

    interface RemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    RemovalListener removalListener;
    CacheStatusListener.CacheStatusCallback statusCallback;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(final RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    boolean hasItem(final String key) {
        // A null key is reported as absent instead of being passed to ConcurrentHashMap, which
        // rejects null keys.
        return key != null && this.items.containsKey(key);
    }

    boolean isCached(final String key) {
        final CacheItem item = this.find(key);
        return item != null && item.cached;
    }

    CacheItem getItem(final String key) {
        final CacheItem item = this.find(key);
        if (item == null) {
            // An unknown or null key gives CacheItem.empty() rather than a lookup result.
            return CacheItem.empty();
        }
        // The copy is made under the lock, so all its fields come from one moment and not from
        // halfway through another thread's setter.
        synchronized (this) {
            return AudioCacheMap.copy(item);
        }
    }

    CacheItem.State getState(final String key) {
        final CacheItem item = this.find(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    String getPath(final String key) {
        final CacheItem item = this.find(key);
        final String filename = item != null ? item.filename : null;
        // For example, the filename "abc_x.mp3" gives the cache directory plus "/abc_x.mp3". No
        // item, or an empty name, gives "" rather than the bare directory.
        return filename != null && filename.length() > 0 ? this.getDirectory() + "/" + filename : "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.brireno.carinsuranceclaim/cache/audio").getPath();
    }

    /**
     * A name derived from the key alone, so the same URI always gets the same file. Example:
     * "http://host/a b.mp3" gives "<32 hex digits>_a_b.mp3".
     */
    String generateFilename(final String key) {
        // nameUUIDFromBytes builds a name-based (MD5) UUID, so the hash is the same across runs
        // and devices.
        final String hash = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString().replace("-", "");
        // Characters other than letters, digits, dot, underscore and dash become underscores,
        // which keeps the name usable as a file name. A URI ending in "/" yields "", so the name
        // is then the hash alone.
        final String name = AudioItem.getFileName(key).replaceAll("[^A-Za-z0-9._-]", "_");
        return name.length() > 0 ? hash + "_" + name : hash;
    }

    synchronized void setFilename(final String key, final String filename) {
        // obtain creates the entry when it is absent, so setting any field on a new key also adds
        // that key to the map.
        this.obtain(key).filename = filename;
    }

    synchronized void setCached(final String key, final boolean cached) {
        this.obtain(key).cached = cached;
    }

    synchronized void setProgress(final String key, final int progress) {
        this.obtain(key).progress = progress;
    }

    void setStatus(final String key, final CacheItem.State state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = this.obtain(key);
            // The state is compared before it is written, so the callback fires only on a real
            // change; setting DOWNLOADED twice notifies once.
            changed = item.state != state;
            item.state = state;
        }
        // The callback runs outside the lock.
        final CacheStatusListener.CacheStatusCallback callback = this.statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    /**
     * Puts the other map's entries into this one. On a conflict this map's entry stays only if it
     * is cached and the other's is not.
     */
    void merge(final AudioCacheMap other) {
        // Null and self-merge do nothing.
        if (other == null || other == this) {
            return;
        }
        final List<CacheItem> incoming;
        // The other map's lock is released before this map's lock is taken, so two maps merging
        // into each other never hold both locks at once.
        synchronized (other) {
            incoming = other.snapshot();
        }
        synchronized (this) {
            for (final CacheItem item : incoming) {
                final CacheItem existing = this.items.get(item.key);
                // Example: an existing cached item with an uncached incoming one keeps the
                // existing item. An existing uncached item takes the incoming one whatever its
                // flag. When both are cached, the incoming item wins.
                if (existing == null || !existing.cached || item.cached) {
                    this.items.put(item.key, item);
                }
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name: the entry count, then per entry its
     * key, file name ("" for none), cached flag, state name and progress.
     */
    void save(final Context context, final String filename) throws IOException {
        final List<CacheItem> list;
        synchronized (this) {
            list = this.snapshot();
        }
        // The saver and the updater may write the same file at once.
        synchronized (AudioCacheMap.class) {
            // MODE_PRIVATE replaces any earlier content. Try-with-resources closes the stream,
            // which flushes the buffer, even when a write fails.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(list.size());
                for (final CacheItem item : list) {
                    out.writeUTF(item.key);
                    // writeUTF cannot take null, so a missing file name is stored as "", and load
                    // turns it back into null.
                    out.writeUTF(item.filename != null ? item.filename : "");
                    out.writeBoolean(item.cached);
                    // The state is stored by its name, so reordering the State constants keeps old
                    // files readable. Renaming a constant makes valueOf in load throw
                    // IllegalArgumentException.
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
        }
    }

    /**
     * Reads the app's private file of that name. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(final Context context, final String filename, final RemovalListener removalListener) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(removalListener);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The count in the header drives the loop, so a file shorter than its count says ends
            // in EOFException, which is an IOException.
            final int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                final CacheItem item = new CacheItem();
                item.key = in.readUTF();
                final String name = in.readUTF();
                item.filename = name.length() > 0 ? name : null;
                item.cached = in.readBoolean();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                // If a key appears twice in the file, the last entry read is kept.
                map.items.put(item.key, item);
            }
        }
        return map;
    }

    private CacheItem find(final String key) {
        // ConcurrentHashMap.get throws on a null key, hence this guard.
        return key != null ? this.items.get(key) : null;
    }

    /**
     * Must be called holding this map's lock.
     */
    private CacheItem obtain(final String key) {
        // The check followed by put is not atomic on its own; the caller's lock makes it so.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * Copies of all entries. Must be called holding this map's lock.
     */
    private List<CacheItem> snapshot() {
        // Hands out copies, not the live items, so callers can use them after the lock is released
        // without racing the setters.
        final List<CacheItem> list = new ArrayList<>(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            list.add(AudioCacheMap.copy(entry.getValue()));
        }
        return list;
    }

    /**
     * A field-by-field copy: any field added to CacheItem must also be copied here, or snapshots
     * and saved files will lose it.
     */
    private static CacheItem copy(final CacheItem item) {
        final CacheItem result = new CacheItem();
        result.key = item.key;
        result.filename = item.filename;
        result.cached = item.cached;
        result.state = item.state;
        result.progress = item.progress;
        return result;
    }
}
