/*
 * Drives the audio cache end to end through an AppHost. The screen's row menus, the service's
 * intents and direct calls start downloads, cache hits, deletions, cancellations, and saves and
 * loads of the cache map. The test then checks the files on external storage, the maps saved to
 * disk and the player's data sources. start registers one local receiver: each cache broadcast
 * becomes its last name segment in events, and each FileDownloader progress broadcast becomes a
 * text taken from the shown notification. launch waits for the list and for the cache's first load
 * or error, then clears events, so each check sees only the broadcasts its own steps caused.
 */
package com.brireno.carinsuranceclaim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String PREFIX = "com.brireno.carinsuranceclaim.";
    private static final String REMOTE = "http://media.example.com/audio/remote-track.mp3";
    private static final String FIRST = "http://media.example.com/audio/first.mp3";
    /**
     * Body served for the remote track; the cached file must match it byte for byte, and its five
     * bytes give the final 5/5 progress.
     */
    private static final byte[] AUDIO = { 'I', 'D', '3', 4, 0 };

    private AppHost host;
    private ActivityController<Audio532846> controller;
    /**
     * Cache broadcast names in arrival order, filled by the receiver registered in start and
     * cleared by launch.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Latest download progress as "done/max text" read from the notification, overwritten by each
     * progress broadcast.
     */
    private String progress;
    /**
     * Every data source the shadow player was asked to open, in order; lastPlayed reads its end.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final List<DataSource> unplayable = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every open is recorded. A source listed in unplayable gets no media info, so the shadow
        // player can't open it; all others last 120000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return unplayable.contains(source) ? null : new ShadowMediaPlayer.MediaInfo(120000, 0);
        });
        start();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * A new host, as after a restart of the process, that records the cache's broadcasts, and for
     * a download's progress the notification the service shows.
     */
    private void start() throws Exception
    {
        // Each call builds a new host, so state held in the old one is gone while files on disk
        // remain.
        host = new AppHost();
        host.serveSamplePlaylist();
        events.clear();

        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");

        for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        // Android matches a broadcast only if the filter holds all of its categories, so this also
        // lets through broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the segment after the last dot, so "...AudioCache.broadcast.SAVED" becomes
                // "SAVED" and the progress action becomes "PROGRESS".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                Notification shown = notification();

                // Progress is read from the notification, not from the intent, and is skipped when
                // none is shown, so progress keeps the last value that was shown.
                if (!name.equals("PROGRESS"))
                    events.add(name);
                else if (shown != null)
                    progress = shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                            + " " + shown.extras.getCharSequence(Notification.EXTRA_TEXT);
            }
        }, filter);
    }

    private Audio532846 launch()
    {
        controller = host.launch();
        // Five rows plus a LOADED or ERROR broadcast mean the list is shown and the cache has
        // finished its first load, either way.
        host.await("the list and the cache", () -> (ScreenTest.rows(controller.get()).size() == 5)
                && (events.contains("LOADED") || events.contains("ERROR")));
        events.clear();
        return controller.get();
    }

    private AudioCacheService cache()
    {
        return host.service(AudioCacheService.class);
    }

    private AudioService audio()
    {
        return host.service(AudioService.class);
    }

    private Notification notification()
    {
        return shadowOf((NotificationManager )host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    /**
     * Chooses a row's action a frame later, when the list has laid out its rows again.
     */
    private void choose(int row, int action)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        controller.get().onContextItemSelected(TrackMenus.item(controller.get(), row, action));
    }

    private DataSource lastPlayed()
    {
        // Throws if nothing has been opened yet, so call it only after playback has started.
        return played.get(played.size() - 1);
    }

    private CacheItem.State state(String uri)
    {
        return cache().getItem(uri).state;
    }

    private void awaitEvent(String name)
    {
        host.await(name, () -> events.contains(name));
    }

    private Intent cacheIntent(String action, String extra, String value)
    {
        // Builds an explicit intent for AudioCacheService whose action and single extra carry the
        // package prefix, such as "...AudioCache.action.DOWNLOAD" with "...extra.FROM_URI".
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(PREFIX + "extra." + extra, value);
    }

    private static File cacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.brireno.carinsuranceclaim/cache/audio");
    }

    @Test
    public void aDownloadIsKeptAcrossARestartAnsweredFromTheCacheAndDeleted() throws Exception
    {
        host.served.put("/audio/remote-track.mp3", AUDIO);
        launch();

        choose(1, 12);
        awaitEvent("SAVED");

        File file = new File(cache().getItemPath(REMOTE));
        // The download broadcasts DOWNLOADING, then DOWNLOADED, and the map is saved after it, so
        // SAVED comes last.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), events);
        // "5/5" is all five bytes of AUDIO, and the notification's text is the file's name.
        assertEquals("5/5 " + file.getName(), progress);
        assertEquals(cacheDirectory(), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertNull(notification());

        // A new process reads the saved map when the screen binds the service.
        host.close();
        start();
        launch();
        host.await("the saved map", () -> cache().isCached(REMOTE));

        // The URL now answers 404, and the player can't open it; the cached file still plays.
        host.served.remove("/audio/remote-track.mp3");
        // The network copy and the player's access to the URL are both gone now, so only the
        // cached path can play.
        unplayable.add(DataSource.toDataSource(REMOTE));
        controller.get().onTrackSelected(1);
        host.await("playback", () -> audio().isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayed());

        events.clear();
        choose(1, 12);
        host.settle();
        // A second request for a cached file broadcasts only ALREADY_IN_CACHE, with no download
        // and no notification.
        assertEquals(List.of("ALREADY_IN_CACHE"), events);
        assertNull(notification());

        // The service may be destroyed while the file is deleted; the registered map still hears of it.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        choose(1, 19);
        cache().onDestroy();
        awaitEvent("DELETED");
        assertFalse(file.exists());
        assertFalse(map.isCached(REMOTE));
        // Deleting clears the cached flag but keeps the entry, in state READY.
        assertEquals(CacheItem.State.READY, map.getState(REMOTE));
    }

    @Test
    public void onlyRemoteFilesOfferDownloadsAndHtmlHttpErrorsOrOfflineStoreNothing()
    {
        // The first track's URL answers with an HTML page of type text/html instead of audio.
        host.serve("/audio/first.mp3", "<html>Not found</html>", "text/html");
        Audio532846 screen = launch();
        assertNull(TrackMenus.item(screen, 0, 12));
        assertNull(TrackMenus.item(screen, 2, 11));

        choose(3, 12);
        choose(4, 12);
        // Both fetches must end in ERROR before the file checks run.
        host.await("both failures", () -> (state(FIRST) == CacheItem.State.ERROR)
                && (state("http://media.example.com/audio/second.mp3") == CacheItem.State.ERROR));
        assertFalse(cache().isCached(FIRST));
        assertEquals(0, cacheDirectory().list().length);

        // With no active network the request starts no service, the state stays NONE and no
        // notification appears.
        shadowOf((ConnectivityManager )host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(1, 12);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(CacheItem.State.NONE, state(REMOTE));
        assertNull(notification());
    }

    @Test
    public void downloadAndPlayLoadsTheListAndPlaysTheSavedTrack()
    {
        host.served.put("/audio/remote-track.mp3", AUDIO);
        launch();
        // Waits until the list is saved, then clears the player's list, so the choice below has to
        // bring the list back.
        host.await("the saved list", () -> Audio532846_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        audio().setPlaylist(null);

        choose(1, 11);
        host.await("playback", () -> audio().isPlaying());

        assertEquals("Remote track", audio().getCurrentItem().title);
        assertTrue(cache().isCached(REMOTE));
        assertEquals(DataSource.toDataSource(cache().getItemPath(REMOTE)), lastPlayed());
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload()
    {
        // 8 << 20 is 8,388,608 bytes, so the first download is still running when it is cancelled,
        // while the remote track waits behind it.
        host.served.put("/audio/first.mp3", new byte[8 << 20]);
        host.served.put("/audio/remote-track.mp3", AUDIO);
        launch();

        choose(3, 12);
        choose(1, 12);
        choose(3, 13);
        choose(1, 13);
        host.await("both cancelled", () -> (state(FIRST) == CacheItem.State.CANCELLED) && (state(REMOTE) == CacheItem.State.CANCELLED));

        assertEquals(0, cacheDirectory().list().length);
        assertNull(notification());
    }

    @Test
    public void backToStartSeeksTheCurrentTrackAndResetsBookmarks()
    {
        Audio532846 screen = launch();
        // Row 1 is the remote track, so that is what plays; row 3 holds FIRST.
        screen.onTrackSelected(1);
        host.await("playback", () -> audio().isPlaying());
        audio().seekTo(30000);
        host.settle();
        cache().setItemProgress(FIRST, 5000);

        // On a row that isn't playing, the action only clears the saved progress, and the player
        // stays at 30000 ms, give or take 100.
        choose(3, 18);
        assertEquals(0, cache().getItem(FIRST).progress);
        assertEquals(30000, audio().getPosition(), 100);

        cache().setItemProgress(REMOTE, 5000);
        // On the playing row the same action also seeks the player back to 0; settle lets the seek
        // take effect first.
        choose(1, 18);
        host.settle();
        assertEquals(0, audio().getPosition(), 100);
        assertEquals(0, cache().getItem(REMOTE).progress);
    }

    @Test
    public void aBindClearsTheFlagOfAGoneFileAndMarksThePlayingRow()
    {
        host.served.put("/audio/remote-track.mp3", AUDIO);
        Audio532846 screen = launch();
        choose(1, 12);
        awaitEvent("DOWNLOADED");
        screen.onTrackSelected(3);
        host.await("playback", () -> audio().isPlaying());

        new File(cache().getItemPath(REMOTE)).delete();
        controller.stop();
        // Stopping the screen unbinds every service, so the start below binds again and its sync
        // runs.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.start();
        // The new bind finds the file gone and clears REMOTE's cached flag, and it marks the
        // playing FIRST row.
        host.await("the sync", () -> !cache().isCached(REMOTE) && (state(FIRST) == CacheItem.State.PLAYING));

        screen.onTrackSelected(4);
        host.await("playback", () -> audio().getCurrentItem().title.equals("Second listed"));
        controller.stop().start();
        host.await("the sync", () -> (state(FIRST) == CacheItem.State.STOPPED)
                && (state("http://media.example.com/audio/second.mp3") == CacheItem.State.PLAYING));
    }

    @Test
    public void anOldCacheFileIsMergedAndDeletedOnce() throws IOException
    {
        // Saves a map under the old name with one cached REMOTE entry and its audio file.
        saveMap("Audio532846_cache.dat", REMOTE);
        launch();
        host.await("the merge", () -> cache().isCached(REMOTE) && !host.app.getFileStreamPath("Audio532846_cache.dat").exists());

        // Once merged, the old name is not loaded again: a load queued behind it finds nothing.
        saveMap("Audio532846_cache.dat", FIRST);
        controller.stop().start();
        events.clear();
        host.app.startService(cacheIntent("LOAD_CACHE", "FILENAME", ""));
        awaitEvent("ERROR");
        // The old-name file written a second time is neither merged nor deleted.
        assertTrue(cache().isCached(REMOTE));
        assertFalse(cache().isAvailable(FIRST));
        assertTrue(host.app.getFileStreamPath("Audio532846_cache.dat").exists());
    }

    /**
     * A cache file with a downloaded, cached entry for uri, and its audio file.
     */
    private void saveMap(String filename, String uri) throws IOException
    {
        // A standalone map, not the service's, built only to be written to filename; the audio
        // file is written under the name generateFilename chose, so the entry points at a real
        // file.
        AudioCacheMap map = new AudioCacheMap(null);
        String name = map.generateFilename(uri);

        map.setFilename(uri, name);
        map.setCached(uri, true);
        map.setStatus(uri, CacheItem.State.DOWNLOADED);
        map.save(host.app, filename);
        cacheDirectory().mkdirs();
        Files.write(new File(cacheDirectory(), name).toPath(), AUDIO);
    }

    @Test
    public void theServiceActsOnTheIntentsOfOtherCode() throws Exception
    {
        host.served.put("/audio/remote-track.mp3", AUDIO);
        launch();
        // START with a null FILENAME, then a DOWNLOAD sent from outside the screen; it ends in a
        // save of the default map, which is read back from disk below.
        host.app.startService(cacheIntent("START", "FILENAME", null));
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", REMOTE));
        awaitEvent("SAVED");
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat", null).isCached(REMOTE));

        // Nothing changed since that save.
        cache().onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 0);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The change is stamped a clock tick after the save.
        Thread.sleep(2);
        events.clear();
        host.app.startService(cacheIntent("DELETE", "FROM_URI", REMOTE));
        awaitEvent("DELETED");
        // The DELETE counts as a change, so this save goes through and the file on disk no longer
        // lists REMOTE.
        host.app.startService(cacheIntent("SAVE_CACHE", "FILENAME", "").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        awaitEvent("SAVED");
        assertFalse(AudioCacheMap.load(host.app, "audio_cache.dat", null).isCached(REMOTE));

        host.app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
        awaitEvent("LOADED");
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException
    {
        host.served.put("/audio/remote-track.mp3", AUDIO);
        launch();
        String path = new File(cacheDirectory(), "remote.mp3").getPath();

        // FileDownloader is started directly with its own target path and a different cache file
        // name.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", REMOTE)
                .putExtra(PREFIX + "extra.TO_PATH", path).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat"));
        awaitEvent("DOWNLOADED");

        AudioCacheMap other = AudioCacheMap.load(host.app, "Other_cache.dat", null);
        assertTrue(other.isCached(REMOTE));
        assertEquals(path, other.getPath(REMOTE));
        assertEquals(CacheItem.State.DOWNLOADED, other.getState(REMOTE));
        // The download is recorded only in Other_cache.dat, and the service's own map doesn't list
        // it as available.
        assertFalse(cache().isAvailable(REMOTE));
    }
}
