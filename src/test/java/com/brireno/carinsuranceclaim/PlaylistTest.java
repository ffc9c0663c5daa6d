/*
 * Checks the playlist life cycle through an AppHost that serves the sample list. A first start
 * expands the list and saves it to FILE, and a saved list younger than a day is shown as it is.
 * Older lists, refreshes and failed fetches lead to a new expansion and drive its spinner.
 * saveList writes a one-track list the way Playlist.Storage does and back-dates it, launchAndAwait
 * waits for an exact set of rows, and status reads what the manager last recorded.
 */
package com.brireno.carinsuranceclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static final String FILE = "Audio532846_playlist.json";
    /**
     * The rows the sample list expands to, in order; index 3, First listed, is the track that the
     * waiting play request asks for below.
     */
    private static final List<String> EXPANDED = List.of("Sample tone", "Remote track", "Live radio", "First listed", "Second listed");

    private AppHost host;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        host.serveSamplePlaylist();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private PlaylistStatus status()
    {
        return Audio532846_PlaylistManager.readStatus(host.app);
    }

    private File file()
    {
        return host.app.getFileStreamPath(FILE);
    }

    /**
     * A saved list of one track, written as the manager writes it, then dated ageMillis back.
     */
    private void saveList(String title, long ageMillis) throws IOException
    {
        Playlist.Builder builder = new Playlist.Builder(host.app);

        // The same playlist id that the play request below names.
        builder.name = "Audio532846/playlist_973810_781143_532846";
        builder.setTracks(new String[] { "http://media.example.com/audio/saved.mp3" }, new String[] { title },
                new String[] { "" }, new String[] { "file" });

        Playlist.Storage storage = new Playlist.Storage(builder.build());

        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE)))
        {
            storage.write(out);
        }

        String json = new String(java.nio.file.Files.readAllBytes(file().toPath()), "UTF-8");
        // Moves the stored timestamp back by ageMillis; this needs the JSON to hold "timestamp":
        // followed directly by the value, or the file keeps its fresh time.
        json = json.replace("\"timestamp\":" + storage.timestamp, "\"timestamp\":" + (storage.timestamp - ageMillis));
        java.nio.file.Files.write(file().toPath(), json.getBytes("UTF-8"));
    }

    private Audio532846 launchAndAwait(List<String> rows)
    {
        Audio532846 screen = host.launch().get();

        // Waits for the rows to equal the list exactly and in order, not just to contain it.
        host.await("rows " + rows, () -> ScreenTest.rows(screen).equals(rows));

        return screen;
    }

    private MenuItem refreshItem(Audio532846 screen)
    {
        // While a refresh runs, this item's action view is expanded, which is how the spinner is
        // checked below.
        return ((Toolbar )screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void aFirstStartExpandsTheListShowsItAndSavesIt()
    {
        assertTrue(Playlist.isExpandable(host.app));

        launchAndAwait(EXPANDED);
        host.await("the saved list", () -> status() == PlaylistStatus.SAVED);

        assertTrue(file().exists());
    }

    @Test
    public void aListSavedWithinADayIsShownAsItIs() throws IOException
    {
        // 3600000 ms is one hour, well inside a day, so the saved list is used.
        saveList("Saved track", 3600000L);

        Audio532846 screen = launchAndAwait(List.of("Saved track"));

        // The loaded list is written back, and nothing is expanded.
        host.await("the list written back", () -> status() == PlaylistStatus.SAVED);
        assertEquals(List.of("Saved track"), ScreenTest.rows(screen));
    }

    @Test
    public void aListOlderThanADayIsExpandedAgain() throws IOException
    {
        // 25 x 3600000 ms is 90,000,000 ms, more than the 86,400,000 ms in a day, so the list is
        // expanded again.
        saveList("Old track", 25 * 3600000L);

        launchAndAwait(EXPANDED);
    }

    @Test
    public void refreshShowsTheSpinnerAndTheReexpandedList()
    {
        Audio532846 screen = launchAndAwait(EXPANDED);
        // A newly served playlist file whose one entry, third.mp3, replaces the last two rows once
        // the list is expanded again.
        host.serve("/audio/more-tracks.m3u", "third.mp3\n", "audio/x-mpegurl");

        screen.onOptionsItemSelected(refreshItem(screen));
        // The spinner shows as soon as refresh is chosen, before the new list arrives.
        assertTrue(refreshItem(screen).isActionViewExpanded());

        host.await("the new list", () -> ScreenTest.rows(screen).equals(List.of("Sample tone", "Remote track", "Live radio", "third.mp3")));
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void anEntryThatCannotBeFetchedStopsTheSpinnerWithErrorExpanding()
    {
        // With nothing served, the expansion can fetch no entry.
        host.served.clear();
        Audio532846 screen = host.launch().get();

        host.await("the expansion error to stop the spinner", () ->
                (status() == PlaylistStatus.ERROR_EXPANDING) && !refreshItem(screen).isActionViewExpanded());
        assertTrue(ScreenTest.rows(screen).isEmpty());

        // Without a list, next only says so.
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayRequestWaitingForTheListPlaysOnceTheListIsExpandedAgain()
    {
        launchAndAwait(EXPANDED);
        host.await("the saved list", () -> status() == PlaylistStatus.SAVED);
        // The list's file can now be neither read nor saved, so the waiting request plays the
        // list that the expansion hands on.
        assertTrue(file().delete() && file().mkdir());

        AudioService service = host.service(AudioService.class);
        String extra = "com.brireno.carinsuranceclaim.extra.";

        // Clears the service's list so that the request has to wait for one.
        service.setPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // Asks for track 3 of the named list, First listed, and hands over a PendingIntent that
        // would load FILE.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 3)
                .putExtra(extra + "PLAYLIST_ID", "Audio532846/playlist_973810_781143_532846")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio532846_PlaylistManager.createLoadIntent(host.app, FILE), 0)));

        host.await("the waiting track", service::isPlaying);
        assertEquals("First listed", service.getCurrentItem().title);
    }

    @Test
    public void onStopSavesTheList() throws IOException
    {
        saveList("Saved track", 3600000L);
        ActivityController<Audio532846> controller = host.launch();
        host.await("the saved list", () -> ScreenTest.rows(controller.get()).equals(List.of("Saved track")));
        // File time before the stop; the save must leave a later time.
        long before = file().lastModified();

        controller.pause().stop();
        host.await("a new save", () -> (status() == PlaylistStatus.SAVED) && (file().lastModified() > before));
    }

    @Test
    public void theManagerReportsUnreadableFilesAndCancelledExpansions() throws IOException
    {
        // Records the manager's PLAYLIST_NOT_LOADED and ERROR broadcasts in arrival order.
        List<Intent> broadcasts = host.record(Audio532846_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                Audio532846_PlaylistManager.getActionPrefix() + "broadcast.ERROR");

        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE))
        {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        host.app.startService(Audio532846_PlaylistManager.createLoadIntent(host.app, FILE));
        host.await("the load's answer", () -> broadcasts.size() == 1);
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.STATUS"));

        // An empty list is set as current, then CANCEL and EXPAND are sent in that order.
        Audio532846_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        host.app.startService(new Intent(Audio532846_PlaylistManager.getActionPrefix() + "action.CANCEL", null, host.app, Audio532846_PlaylistManager.class));
        host.app.startService(new Intent(Audio532846_PlaylistManager.getActionPrefix() + "action.EXPAND", null, host.app, Audio532846_PlaylistManager.class));
        host.await("the cancelled expansion", () -> broadcasts.size() >= 2);
        // settle lets any later broadcast arrive, so a count of 2 shows the pair got exactly one
        // answer.
        host.settle();
        assertEquals(2, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra("com.brireno.carinsuranceclaim.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
