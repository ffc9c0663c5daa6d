/*
 * Marks one downloaded item in a cache file, including a file whose map is not loaded yet. It
 * prefers the map registered in AudioCacheService, otherwise loads the file, and otherwise starts
 * an empty map when the file does not exist. After updating the item it saves the file and
 * registers the map, so later lookups by that name see the change. Like the saver, it runs in the
 * foreground for each request. Actions other than SET_DOWNLOADED are ignored and send no
 * broadcast.
 */
package com.brireno.carinsuranceclaim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file in that file: the item KEY gets the file name
 * of PATH and is marked cached and DOWNLOADED. Every broadcast carries the incoming extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;
    private static final String ACTION_SET_DOWNLOADED = "com.brireno.carinsuranceclaim.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.brireno.carinsuranceclaim.AudioCacheUpdater.broadcast.";
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.startInForeground(this, AudioCacheUpdater.NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null && AudioCacheUpdater.ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.KEY");
            final String path = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.PATH");
            String result;
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename, null);
                    } catch (FileNotFoundException ex) {
                        // A missing file is not an error here: the first download recorded for
                        // that file starts a new map.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the last path segment is kept, because getPath rebuilds the full path from
                // the cache directory. For example, ".../cache/audio/abc_x.mp3" stores
                // "abc_x.mp3".
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.State.DOWNLOADED);
                map.save(this, filename);
                // Reached only after save succeeds; an IOException from load or save skips
                // registering and reports ERROR.
                AudioCacheService.putCacheMap(filename, map);
                result = this.destroyed ? "CANCELLED" : "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
            final Intent broadcast = new Intent(AudioCacheUpdater.BROADCAST_PREFIX + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying the request's extras lets the receiver see which file, key and path the
            // result belongs to.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Runs for ignored actions too, so every request ends the foreground state that its
        // onStartCommand entered.
        this.stopForeground(true);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }
}
