/*
 * Keeps a map of cached audio items keyed by URI, runs the downloading, loading, saving and
 * deleting of those items through separate worker services and tasks, and reports every outcome as
 * local broadcasts. Requests arrive as onStartCommand actions or as calls from bound clients; each
 * one starts a worker (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), and
 * four inner receivers handle that worker's broadcasts to update cacheMap, pendingDownloads and
 * activeDownloads. A static registry holds maps by cache filename, and startSave and
 * setCurrentFile register a map there before starting the saver or loader for that name. The
 * status callback stamps lastActivityTime on each status change, and saveIfChanged writes the map
 * only when that stamp is newer than the last confirmed save. saveIfChanged runs when the active
 * download count drops to zero and on destroy, while SAVE_CACHE requests a save on demand.
 */
package com.brireno.carinsuranceclaim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both started requests through onStartCommand and bound clients through the ServiceBinder
 * returned by onBind. Because onUnbind returns true, Android calls onRebind rather than onBind
 * when a client binds again while this instance is still alive.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile runs. download()
     * tags each request with it, and the downloader receiver compares that tag against this field
     * to decide whether a result belongs to the map in use.
     */
    String currentFilename = "";
    /**
     * Name of the private SharedPreferences file holding the not-found flags, one boolean per
     * cache filename under the key notfound_ followed by the filename.
     */
    private static final String SHARED_PREFS_TAG = "AudioCacheService";
    /**
     * Second listener that statusListener forwards every status change to, after its own
     * broadcast, whenever this field is non-null.
     */
    private CacheStatusListener.CacheStatusCallback statusCallback;
    /**
     * Local broadcast manager obtained in onCreate. Every event this service sends goes through it
     * and all four receivers are registered on it, so only components in this process see them;
     * nothing that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Filename of the save now in flight, or empty. startSave refuses a second save for the same
     * name, and the saver receiver ignores broadcasts for any other name and clears this field
     * when SAVED, CANCELLED or ERROR arrives for it.
     */
    private String savingFilename;
    /**
     * Filename of the load now in flight, or empty. startLoad skips a repeat request for the same
     * name, and the loader receiver clears it on a plain LOADED, on CANCELLED, or on a non-merge
     * failure for that name.
     */
    private String loadingFilename;
    /**
     * Timestamp of the last change to the cache map; compared with lastSaveTime to decide whether the map
     * needs to be saved
     */
    private long lastActivityTime;
    /**
     * Start time of the last save the saver confirmed; zero before any confirmed save, so the
     * first recorded activity already counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * When the save in flight was started; it becomes lastSaveTime once that save is done.
     */
    private long saveStartTime;
    /**
     * Registry of maps by cache filename, static so it outlives a single service instance.
     * putCacheMap creates it lazily as a ConcurrentHashMap, and until then getMap returns null for
     * every name. onDestroy does not remove registered maps; it only detaches this service's
     * listeners from the current one.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;
    /**
     * URIs with a download in progress. The set is created on first add and set back to null
     * whenever a removal empties it, so null and empty both mean nothing is pending; download()
     * turns a repeat request for a member into an early true.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and for
     * every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads counted as running. download() increments it before going foreground;
     * the end branches of the downloader and updater receivers decrement it for downloads they
     * count as this service's, clamp it at zero, and at zero save the map if changed and leave the
     * foreground state.
     */
    private int activeDownloads;
    /**
     * Filename to load once the save in flight ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoad and a LOADED for that name clear it so it is not loaded
     * twice.
     */
    private String pendingLoadFilename = "";
    /**
     * Turns removal results from the map into broadcasts: success sends DELETED with the key and
     * path, failure sends ERROR with a message naming the path. setCurrentFile and the merge
     * branch of the loader receiver attach it to each map they adopt.
     */
    private AudioCacheMap.RemovalListener mapRemovalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map in use for the current file. It starts without a status callback, which onCreate
     * attaches; setCurrentFile and a merge load replace it, and onDestroy sets it to null, which
     * is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapRemovalListener);

    /**
     * Attached as statusCallback to every map this service adopts. Each status change is stamped,
     * broadcast as STATUS_CHANGE with the state's enum name and the item key, and then passed on
     * to statusCallback.
     */
    private CacheStatusListener.CacheStatusCallback statusListener = new CacheStatusListener.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.State status) {
            // Stamping the time makes isChangedSinceSave true until a save that started after this
            // moment is confirmed, so the next saveIfChanged writes the new status.
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brireno.carinsuranceclaim.extra.STATUS", status.name());
            intent.putExtra("com.brireno.carinsuranceclaim.extra.FILE", key);
            AudioCacheService.this.broadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.statusCallback != null) {
                AudioCacheService.this.statusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registers a map under a filename, or removes that filename when the map is null. A null or
     * empty filename is ignored, so nothing is ever stored under an empty key.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMapsByName == null) {
                AudioCacheService.cacheMapsByName = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMapsByName != null) {
                if (map != null) {
                    AudioCacheService.cacheMapsByName.put(filename, map);
                } else {
                    AudioCacheService.cacheMapsByName.remove(filename);
                }
            }
        }
    }

    /**
     * True only when markNotFound has set the flag for this filename; an empty filename reads as
     * false without touching preferences. The filename must be non-null, since its length is read
     * first.
     */
    static boolean isMarkedNotFound(final Context context, final String filename) {
        boolean wasNotFound = false;
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.SHARED_PREFS_TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                wasNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return wasNotFound;
    }

    /**
     * Sets the not-found flag for a filename, and apply() writes it in the background. This is the
     * only writer of the flag in this class and it only writes true; null or empty names are
     * ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.SHARED_PREFS_TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Returns the map registered under the filename, or null when the name is null or empty, when
     * the registry has not been created yet, or when nothing is registered under it.
     */
    public static AudioCacheMap getMap(final String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMapsByName != null) {
            map = AudioCacheService.cacheMapsByName.get(filename);
        }
        return map;
    }

    /**
     * Compares millisecond timestamps. Example: a status change stamped at 5000 after a save that
     * started at 4000 gives 5000 > 4000, so the map counts as changed; had that save started at
     * 6000, the change would count as saved.
     */
    private boolean isChangedSinceSave() {
        return this.lastActivityTime > this.lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename only when it changed; with an empty
     * currentFilename startSave does nothing, so a service that never had a file set never saves.
     */
    private void saveIfChanged() {
        if (this.isChangedSinceSave()) {
            this.startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for a non-empty filename and non-null map unless a save of that same
     * name is already running. The map is registered under the filename first, and the intent
     * carries only the filename. ContextCompat.startForegroundService uses startForegroundService
     * on Android O and later, where the started service must call startForeground promptly.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            intent.putExtra("com.brireno.carinsuranceclaim.extra.FILENAME", filename);
            this.savingFilename = filename;
            // Recorded as the save starts, not when it ends, so status changes made while the save
            // runs carry later stamps and still count as unsaved after the SAVED broadcast copies
            // this value into lastSaveTime.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService, skipping a null or empty name or a name
     * already loading; the results come back through AudioCacheLoaderReceiver.
     */
    final void startLoad(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brireno.carinsuranceclaim.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            // A deferred load of this same name is now running, so the saver receiver must not
            // start it a second time.
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * Creates the builder on first use on the audio_cache channel that onCreate registers. Because
     * one builder is reused, values such as the content text and progress set for one download
     * remain until a later call overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Null-safe membership test: false for a null URI and while no download is pending.
     */
    final boolean isPendingDownload(final String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Adds a URI to the pending set, creating the set again if the last removal set it to null.
     * ArraySet keeps one entry per URI, so adding the same URI twice has no further effect.
     */
    private void addPendingDownload(final String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Entry for bound clients: downloads without overwrite, without autoplay and with no
     * PendingIntent.
     */
    public final boolean downloadItem(final String path) {
        return this.download(path, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; returns false with no map, a null or empty URI, or no network.
     * Example: a URI marked cached whose file was removed from disk passes through the cache check
     * and is downloaded again when connected.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean notifyWhenDone, final PendingIntent autoplayIntent) {
        if (this.isPendingDownload(fromUri)) {
            return true;
        }
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // With overwrite false, an item marked cached is reused only if its file still exists; it
        // is then set READY and ALREADY_IN_CACHE is broadcast with the URI and path, and no
        // download starts.
        if (!overwrite && this.cacheMap.isCached(fromUri)) {
            final String filepath = this.cacheMap.getPath(fromUri);
            if (new File(filepath).exists()) {
                this.cacheMap.setStatus(fromUri, CacheItem.State.READY);
                final Intent intent = new Intent();
                intent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", fromUri);
                intent.putExtra("com.brireno.carinsuranceclaim.extra.TO_PATH", filepath);
                this.broadcaster.sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkChecker.isConnected()) {
            // The item is set QUEUED and given a freshly generated filename before the intent is
            // built, so TO_PATH is read back from the map after setFilename has stored the new
            // name.
            this.cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
            // Creates the cache directory when missing; mkdirs simply returns false when the
            // directory already exists.
            new File(this.cacheMap.getDirectory()).mkdirs();
            final String filename = this.cacheMap.generateFilename(fromUri);
            this.cacheMap.setFilename(fromUri, filename);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", fromUri);
            intent.putExtra("com.brireno.carinsuranceclaim.extra.TO_PATH", this.cacheMap.getPath(fromUri));
            intent.putExtra("com.brireno.carinsuranceclaim.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY", notifyWhenDone);
            // Tags the request with the current cache filename; the downloader receiver later
            // compares it with currentFilename, and on a mismatch the finished result is also
            // handed to AudioCacheUpdater.
            intent.putExtra("com.brireno.carinsuranceclaim.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            intent.putExtra("com.brireno.carinsuranceclaim.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            intent.putExtra("com.brireno.carinsuranceclaim.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.brireno.carinsuranceclaim.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            final Notification notification = this.getNotificationBuilder().setContentText("").build();
            // The count rises before startForeground, and a receiver lowers it again when the
            // download finishes, is cancelled or fails.
            ++this.activeDownloads;
            // All downloads share one notification id, so each start replaces the same foreground
            // notification instead of adding another.
            this.startForeground(R.id.audio_download_notification, notification);
            this.startService(intent);
            // Marks the URI pending only after the downloader was started; until a receiver
            // removes it, further requests for the same URI return true at the top of this method.
            this.addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Switches the service to the map for a cache filename. If none is registered, a fresh map is
     * registered and a load started, and the loader's LOADED broadcast later calls this method
     * again with mergeExistingCache true. If one is registered, it takes over both listeners and,
     * when asked, absorbs the previous map's items before becoming cacheMap.
     */
    final void setCurrentFile(final String filename, final boolean mergeExistingCache) {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            // A new empty map gets the status callback here, because the field initializer and
            // onCreate only attach it to the first map.
            this.cacheMap = new AudioCacheMap(this.mapRemovalListener);
            this.cacheMap.statusCallback = this.statusListener;
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            this.startLoad(filename);
        } else {
            map.removalListener = this.mapRemovalListener;
            map.statusCallback = this.statusListener;
            if (mergeExistingCache && this.cacheMap != null && map != this.cacheMap) {
                map.merge(this.cacheMap);
            }
            this.cacheMap = map;
        }

        this.currentFilename = filename;
    }

    /**
     * Mark or unmark an item as cached in the current map.
     *
     * @param key The unique key for the item, usually a URI
     * @param val True to mark the item as cached, false to unmark it
     */
    public final void markItem(final String key, final boolean val) {
        // Does nothing once onDestroy has set cacheMap to null.
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, val);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.State newStatus) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, newStatus);
        }
    }

    public final void setItemProgress(final String key, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Delete a cached file
     *
     * @param filename Unique key for the item
     */
    public final boolean deleteItem(final String filename) {
        // Returns false without a network connection, without a map, for a null or empty key, or
        // when the item is not marked cached. Any item marked cached returns true, even when its
        // stored path is empty and nothing is deleted.
        if (this.cacheMap != null && filename != null && filename.length() > 0 && NetworkChecker.isConnected()) {
            if (this.cacheMap.isCached(filename)) {
                final String path = this.cacheMap.getPath(filename);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // The delete runs asynchronously, and the map changes only in the
                        // callback. A true return means the delete was started, not that it
                        // finished. The map is kept, because the service may be destroyed first.
                        final AudioCacheMap map = this.cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(final boolean result) {
                                if (result) {
                                    map.setCached(filename, false);
                                    map.setStatus(filename, CacheItem.State.READY);
                                    AudioCacheService.this.broadcastDeleted(filename, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorFor(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[]{path});
                    } else {
                        // The file is already gone, so the item is unmarked and set READY at once,
                        // without a DELETED broadcast.
                        this.cacheMap.setCached(filename, false);
                        this.cacheMap.setStatus(filename, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Without a map the result is CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(final String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * hasItem only asks whether the map holds the key, unlike isCached below, which asks whether
     * the item is marked as cached.
     */
    public final boolean isAvailable(final String key) {
        return this.cacheMap != null && this.cacheMap.hasItem(key);
    }

    public final boolean isCached(final String key) {
        return this.cacheMap != null && this.cacheMap.isCached(key);
    }

    /**
     * Empty string, not null, when there is no map.
     */
    public final String getItemPath(final String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    /**
     * Joins the filename onto the cache directory; without a map it falls back to
     * AudioCacheMap.EMPTY's directory, so a path is still returned after onDestroy.
     */
    final String getCacheFilePath(final String filename) {
        return new File((this.cacheMap != null ? this.cacheMap : AudioCacheMap.EMPTY).getDirectory(), filename).getPath();
    }

    /**
     * Order matters: NetworkChecker is initialised before any download checks connectivity, and
     * the broadcaster is obtained before receivers are registered on it. Each receiver is created
     * only while its field is null, so it is registered once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; the id audio_cache must match
        // the one getNotificationBuilder uses. Low importance with lights, vibration and badge
        // turned off keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is never kept as the live map; it is swapped for a real map before
        // the status callback is attached.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapRemovalListener);
        }

        this.cacheMap.statusCallback = this.statusListener;
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brireno.carinsuranceclaim.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brireno.carinsuranceclaim.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brireno.carinsuranceclaim.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.brireno.carinsuranceclaim.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brireno.carinsuranceclaim.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brireno.carinsuranceclaim.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brireno.carinsuranceclaim.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brireno.carinsuranceclaim.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, intentFilter);
                // A newly registered saver receiver starts with no save in flight, and the loader
                // receiver below does the same for loads.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brireno.carinsuranceclaim.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.brireno.carinsuranceclaim.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.brireno.carinsuranceclaim.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the intent action; START and SET_ITEM only keep the service started and
        // change nothing. The intent and its action must be non-null, since equals is called on
        // the action first. START_NOT_STICKY means the system does not restart the service after
        // killing it unless new intents are pending.
        final String action = intent.getAction();
        if (action.equals("com.brireno.carinsuranceclaim.AudioCache.action.START")) {

        } else if (action.equals("com.brireno.carinsuranceclaim.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
            // Without a FILENAME extra, SAVE_CACHE falls back to currentFilename; if both are
            // empty, startSave does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // With ONLY_IF_CHANGED true, the save is skipped when no status change happened since
            // the start of the last confirmed save.
            if (!intent.getBooleanExtra("com.brireno.carinsuranceclaim.extra.ONLY_IF_CHANGED", false) || this.isChangedSinceSave()) {
                this.saveToCache(filename);
            }
        } else if (action.equals("com.brireno.carinsuranceclaim.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
            // Same fallback as SAVE_CACHE; a name that is already loading is ignored by startLoad.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            this.startLoad(filename);
        } else if (action.equals("com.brireno.carinsuranceclaim.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.brireno.carinsuranceclaim.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one to one onto the parameters of download(); its boolean
            // result is discarded here.
            this.download(intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FROM_URI"),
                    intent.getBooleanExtra("com.brireno.carinsuranceclaim.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.brireno.carinsuranceclaim.AudioCache.action.DELETE")) {
            // DELETE reads the item key from the FROM_URI extra; the boolean result is discarded.
            this.deleteItem(intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no worker broadcast reaches the service while it is
     * torn down. The save must start before cacheMap is nulled, since startSave registers that map
     * for the saver. The listeners are then detached because the map stays in the static registry
     * and would otherwise keep calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // With the saver receiver already unregistered, this instance never receives the SAVED
        // broadcast for this save, so lastSaveTime is not updated for it.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.removalListener = null;
        }

        this.cacheMap = null;
        super.onDestroy();
    }

    final void saveToCache(final String filename) {
        this.startSave(filename, this.cacheMap);
    }

    /**
     * Announces that a cache file's map is ready; sent from both LOADED branches of the loader
     * receiver.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its source URI and file path, from the downloader
     * receiver or, for items stored into another map, from the updater receiver.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", fromUri);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no specific
     * item or message to report.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Error tied to one item, carrying the message and the item key in FILE.
     */
    final void broadcastErrorFor(final String file, final String error) {
        final Intent intent = new Intent();
        intent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.FILE", file);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Used both by the map's removal listener and by the delete task in deleteItem once a file is
     * gone.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", fromUri);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load for a cache filename.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brireno.carinsuranceclaim.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A URI is handled
     * when its request was tagged with currentFilename or when the current map already holds it,
     * and the end branches also balance activeDownloads and pendingDownloads. The action checks
     * are separate ifs, but an intent has a single action, so only one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or names another cache file, for example after
            // setCurrentFile switched files while the download was running.
            final boolean fromCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.brireno.carinsuranceclaim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.TO_PATH");
                        // A DOWNLOADING broadcast also marks the URI pending, which has no further
                        // effect for a URI already in the set, and the event is relayed with the
                        // URI and path.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(fromUri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.brireno.carinsuranceclaim.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.brireno.carinsuranceclaim.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.brireno.carinsuranceclaim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.TO_PATH");
                        // The item is marked cached and DOWNLOADED before autoplay, so whatever
                        // the PendingIntent starts finds it already cached. A cancelled
                        // PendingIntent is ignored.
                        AudioCacheService.this.cacheMap.setCached(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // stopAfter is computed before the removal below, because removing the URI
                        // makes isPendingDownload return false.
                        boolean stopAfter = fromCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted lower activeDownloads; when the
                        // count reaches zero the map is saved if changed and the foreground
                        // notification is removed.
                        if (stopAfter) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs independently of the branch above, so an item tagged with another cache
                    // file goes to AudioCacheUpdater even when the current map also holds it. The
                    // updater intent copies every extra of the downloader's broadcast and then
                    // sets the cache filename, KEY and PATH before being started as a foreground
                    // service.
                    if (!fromCurrentCache) {
                        final String toPath = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.TO_PATH");
                        // An item was downloaded into a different cache map. Store it in that map asynchronously
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    final Intent updaterIntent = new Intent("com.brireno.carinsuranceclaim.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.brireno.carinsuranceclaim.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updaterIntent.putExtra("com.brireno.carinsuranceclaim.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.brireno.carinsuranceclaim.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.brireno.carinsuranceclaim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        // Progress and total default to zero when missing, and setProgress takes
                        // ints, so the long byte counts are narrowed by the cast; values above
                        // Integer.MAX_VALUE keep only their low 32 bits.
                        final long progress = intent.getLongExtra("com.brireno.carinsuranceclaim.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra("com.brireno.carinsuranceclaim.extra.TOTAL_BYTES", 0L);
                        // Shows only the file name of TO_PATH. Example: /files/audio/a1.mp3 shows
                        // as a1.mp3; with no forward slash the last backslash is used, with
                        // neither the whole path is shown, and a missing path shows as empty text.
                        String contentText = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.TO_PATH");
                        if (contentText != null) {
                            int slashPos = contentText.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = contentText.lastIndexOf('\\');
                            }

                            if (slashPos >= 0) {
                                contentText = contentText.substring(slashPos + 1);
                            }
                        } else {
                            contentText = "";
                        }

                        final Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(contentText).setProgress((int) total, (int) progress, false).build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download is set CANCELLED; if it was tagged with the current file or is
            // still pending, its pending entry is removed and its count ends the same way as for a
            // finished download.
            if ("com.brireno.carinsuranceclaim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
                        if (fromCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A failed download is set ERROR and the downloader's message is relayed with the URI
            // in FILE, or the generic error is sent when the message is missing or empty; the
            // pending set and count are then settled as for a cancellation.
            if ("com.brireno.carinsuranceclaim.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
                        final String errorMessage = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errIntent = new Intent();
                            errIntent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.ERROR");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errIntent.putExtra("com.brireno.carinsuranceclaim.extra.ERROR_MESSAGE", errorMessage);
                            errIntent.putExtra("com.brireno.carinsuranceclaim.extra.FILE", fromUri);
                            AudioCacheService.this.broadcaster.sendBroadcast(errIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (fromCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on saver broadcasts whose filename matches savingFilename, so results of other
     * saves are dropped. Each outcome clears savingFilename and then starts any deferred load;
     * only SAVED moves lastSaveTime forward, so after a cancelled or failed save the map still
     * counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brireno.carinsuranceclaim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The start of the save becomes the save time. Activity stamped after it still
                    // counts as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.brireno.carinsuranceclaim.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.brireno.carinsuranceclaim.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }

            if ("com.brireno.carinsuranceclaim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
            if ("com.brireno.carinsuranceclaim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another cache file's map
     * into the current one and retires that file, while a plain load is accepted only for
     * currentFilename. Cancellations and failures are reported only for the name in
     * loadingFilename, and failures of merge loads are not reported.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.brireno.carinsuranceclaim.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge load of the current file itself is ignored, and nothing happens
                        // when the loaded name has no registered map.
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            final AudioCacheMap otherMap = AudioCacheService.getMap(filename);
                            if (otherMap != null) {
                                otherMap.removalListener = AudioCacheService.this.mapRemovalListener;
                                otherMap.statusCallback = AudioCacheService.this.statusListener;
                                // The current map's items are merged into the loaded map, which
                                // then replaces cacheMap and is registered under currentFilename,
                                // so the current file name now points at the combined map.
                                if (otherMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    otherMap.merge(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = otherMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; that file is deleted asynchronously and the
                                // result ignored.
                                final File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(final boolean result) {
                                        }
                                    }).execute(new String[]{cachePath});
                                }
                                // The retired file is flagged not found and its registry entry
                                // removed, so isMarkedNotFound reports it as gone and getMap no
                                // longer returns the combined map under the old name.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMapsByName != null) {
                                    AudioCacheService.cacheMapsByName.remove(filename);
                                }
                                // Stamping activity makes the combined map count as changed, so
                                // the next saveIfChanged writes it under currentFilename. This
                                // branch leaves loadingFilename as it was.
                                AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // setCurrentFile with merging adopts the map now registered under this
                        // name and folds in items gathered while the load ran; the stamp that
                        // follows marks the result for saving.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            if ("com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }

            // For a merge load a missing file is only flagged not found, with no error broadcast;
            // for a plain load of the name in flight it becomes a generic error.
            if ("com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.brireno.carinsuranceclaim.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

            if ("com.brireno.carinsuranceclaim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.brireno.carinsuranceclaim.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that AudioCacheUpdater stored into another cache map. SAVED fires the
     * autoplay PendingIntent when the broadcast asks for it and broadcasts DOWNLOADED for every
     * non-empty KEY, while CANCELLED and ERROR only settle bookkeeping. The pending set and
     * activeDownloads change only while the KEY is still pending, so a download already settled by
     * the downloader receiver is not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brireno.carinsuranceclaim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.brireno.carinsuranceclaim.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.brireno.carinsuranceclaim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.brireno.carinsuranceclaim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brireno.carinsuranceclaim.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
