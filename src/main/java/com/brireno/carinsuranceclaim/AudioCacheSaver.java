/*
 * Saves one registered cache map to disk inside a foreground service and announces the result by
 * local broadcast. onStartCommand enters the foreground before the intent is queued. The worker
 * thread then looks up the map by file name in AudioCacheService, writes it, broadcasts
 * BROADCAST_PREFIX plus the result, and leaves the foreground. A file name with no registered map
 * gives ERROR without touching the file.
 */
package com.brireno.carinsuranceclaim;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and reports
 * SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;
    private static final String EXTRA_FILENAME = "com.brireno.carinsuranceclaim.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.brireno.carinsuranceclaim.AudioCacheSaver.broadcast.";
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs for every start request, before the intent waits in the worker's queue.
        AudioCacheSaver.startInForeground(this, AudioCacheSaver.NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A service started with startForegroundService must show its notification at once.
     */
    static void startInForeground(final Service service, final int notificationId) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // The same id is used on every start, so repeated requests update one notification rather
        // than adding more.
        service.startForeground(notificationId, notification);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME) : null;
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                // The flag is read after the write, so a service destroyed during the write still
                // leaves the file written but reports CANCELLED.
                result = this.destroyed ? "CANCELLED" : "SAVED";
            } catch (IOException ex) {
                // The result stays ERROR.
            }
        }
        final Intent broadcast = new Intent(AudioCacheSaver.BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification.
        this.stopForeground(true);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }
}
