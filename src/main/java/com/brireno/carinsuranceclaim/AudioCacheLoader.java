/*
 * Loads a saved cache map on the service's worker thread and reports the outcome as a local
 * broadcast. The broadcast's action is BROADCAST_PREFIX plus the result word. A map that loads is
 * stored in AudioCacheService's registry before the broadcast goes out, so a receiver can fetch it
 * by file name. The destroyed flag is checked after the read, so a destroyed service reports
 * CANCELLED instead of publishing the map.
 */
package com.brireno.carinsuranceclaim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, registers the map under that name and reports LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED. MERGE_AND_DELETE is passed back unchanged.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.brireno.carinsuranceclaim.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.brireno.carinsuranceclaim.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.";
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            // A null intent sends no broadcast at all.
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                // A missing file surfaces as FileNotFoundException, which is caught before the
                // broader IOException so it gets its own result word.
                final AudioCacheMap map = AudioCacheMap.load(this, filename, null);
                if (this.destroyed) {
                    result = "CANCELLED";
                } else {
                    // The receiver picks the map up from the registry.
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent(AudioCacheLoader.BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        // The flag is echoed back so the receiver knows what to do with the map. A request with
        // the flag set gets true back; one without it gets false.
        broadcast.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }
}
