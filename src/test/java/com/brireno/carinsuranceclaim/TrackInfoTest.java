/*
 * Tests the Track info dialog opened from a row's context menu. A lookup runs as screen.infoTask
 * while a progress dialog shows, then an AlertDialog lists the title, artist, album, year, stream
 * status and description, hiding fields with nothing to show. Tags come from the
 * metadata-retriever shadow keyed by data source, and stream status comes from a page the host
 * serves, so tests register both before picking the item. tagTone can hold the lookup at a gate,
 * which lets tests cancel it or recreate the activity while it waits. tearDown resets DataSource
 * so a transform set in one test does not reach the next.
 */
package com.brireno.carinsuranceclaim;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private static final String REMOTE = "http://media.example.com/audio/remote-track.mp3";
    /**
     * The status field expected for the page served in
     * streamStatusPageGivesSongTitleAndStatusLines.
     */
    private static final String STATUS = "Online\nListeners: 12 of 100\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps";

    private AppHost host;
    private ActivityController<Audio532846> controller;
    private Audio532846 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        host.serveSamplePlaylist();
    }

    @After
    public void tearDown()
    {
        // Clears the static file-descriptor transform that tagTone installs, so it cannot hold or
        // change lookups in later tests.
        DataSource.reset();
        host.close();
    }

    private void launch(int rows)
    {
        controller = host.launch();
        screen = controller.get();
        // The expected row count is 5 for the sample playlist and 2 for the saved one.
        host.await("the list", () -> ScreenTest.rows(screen).size() == rows);
    }

    /** Picks "Track info" (group 6) in the row's context menu. */
    private void select(int row)
    {
        screen.onContextItemSelected(TrackMenus.item(screen, row, 6));
    }

    private Dialog trackInfo(int row)
    {
        select(row);

        return shownTrackInfo();
    }

    private Dialog shownTrackInfo()
    {
        host.await("the track info", () -> (ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing());

        return ShadowDialog.getLatestDialog();
    }

    private void close(Dialog dialog)
    {
        ((AlertDialog )dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /**
     * Tags the sample tone, told apart from other descriptors by its offset in the apk; its
     * lookup waits in setDataSource until gate opens or the lookup is interrupted.
     */
    private void tagTone(CountDownLatch gate, String artist) throws IOException
    {
        // The asset's start offset tells the tone's descriptor apart; its tags are registered
        // under the key "asset@" plus that offset.
        AssetFileDescriptor tone = screen.getAssets().openFd("Audio532846/tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + tone.getStartOffset()), METADATA_KEY_ARTIST, artist);
        // Only the offset is needed, so the descriptor is closed at once; the transform later
        // rebuilds the same key from the offset it is given.
        tone.close();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try
            {
                // The transform runs inside setDataSource on the lookup's thread, so waiting here
                // holds the lookup; a latch of 0 passes at once, and after 10 s the wait ends
                // anyway.
                gate.await(10, TimeUnit.SECONDS);
                return "asset@" + offset;
            }
            catch (InterruptedException e)
            {
                // This key has no tags, so an interrupted lookup finds none.
                return "interrupted";
            }
        });
    }

    /**
     * A field's text when its heading, line and text show, null when all three are hidden.
     */
    private static String field(Dialog dialog, String name)
    {
        Context context = dialog.getContext();
        TextView text = dialog.findViewById(context.getResources().getIdentifier(name + "_text", "id", context.getPackageName()));

        // The title is never hidden, so its text is returned without a visibility check.
        if (name.equals("title"))
            return text.getText().toString();

        int shown = 0;

        for (String part : new String[] { "_text", "_heading", "_line" })
            if (dialog.findViewById(context.getResources().getIdentifier(name + part, "id", context.getPackageName())).getVisibility() == View.VISIBLE)
                shown++;

        // The count must be 0 or 3; 1 or 2 means the heading, line and text disagree.
        if (shown % 3 != 0)
            throw new AssertionError(name + " is partly shown");

        return (shown == 3) ? text.getText().toString() : null;
    }

    private static void assertFields(Dialog dialog, String... expected)
    {
        // The order that the expected values passed to assertFields must follow.
        String[] names = { "title", "artist", "album", "year", "shoutcast", "description" };

        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], expected[i], field(dialog, names[i]));
    }

    @Test
    public void fileAndAssetTagsFillTheirRowsAndEmptyRowsHide() throws Exception
    {
        launch(5);
        // The tags are registered under the remote URL with an empty header map, and only that
        // exact key returns them.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUMARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "First Album");
        // Only the year, 2008, is expected from this date.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_DATE, "20080215T000000.000Z");

        Dialog dialog = trackInfo(1);
        assertFields(dialog, "Remote track", "The Band", "First Album", "2008", null, "A track fetched over HTTP");
        close(dialog);

        // A latch of 0 lets the lookup pass the gate without waiting.
        tagTone(new CountDownLatch(0), "Tone Maker");
        assertFields(trackInfo(0), "Sample tone", "Tone Maker", null, null, null, "A short tone that ships with the app");
    }

    @Test
    public void streamStatusPageGivesSongTitleAndStatusLines()
    {
        // The song follows the title after a blank line; one level of escaping is undone, so
        // &amp;lt; shows as &lt;.
        host.serve("/7.html", "<html><body>12,1,30,100,25,128,Song, Part &amp;lt;2&amp;gt;</body></html>", "text/html");
        launch(5);

        assertFields(trackInfo(2), "Live radio\n\nSong, Part &lt;2&gt;", null, null, null, STATUS, "A live stream");
    }

    @Test
    public void streamWhosePageCantBeReadIsNotAskedAgain()
    {
        launch(5);
        Dialog dialog = trackInfo(2);
        assertFields(dialog, "Live radio", null, null, null, null, "A live stream");
        close(dialog);

        // A readable page served after the first failed read still shows no status, because the
        // stream's page is not asked for again.
        host.serve("/7.html", "<body>12,1,30,100,25,128,Song</body>", "text/html");
        assertFields(trackInfo(2), "Live radio", null, null, null, null, "A live stream");
    }

    @Test
    public void itemWithNothingToReadShowsTitleAndDescriptionAndAnAssetThatCantBeOpenedToasts() throws Exception
    {
        Playlist.Builder saved = new Playlist.Builder(host.app);
        saved.name = "Audio532846/saved";
        // The first track has an empty path of type file; the second is an asset that does not
        // ship with the app.
        saved.setTracks(new String[] { "", "missing.wav" }, new String[] { "Silence", "Missing" },
                new String[] { "Nothing to read", "Not shipped" }, new String[] { "file", "asset" });

        // A saved playlist in the app's files replaces the sample at launch, which therefore shows
        // two rows.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio532846_playlist.json", Context.MODE_PRIVATE)))
        {
            new Playlist.Storage(saved.build()).write(out);
        }

        launch(2);
        assertFields(trackInfo(0), "Silence", null, null, null, null, "Nothing to read");

        // For the missing asset the progress dialog closes, no info dialog follows, and a toast
        // reports the failure.
        select(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        launch(5);
        tagTone(new CountDownLatch(1), "Tone Maker");

        select(0);
        // The task is taken before cancelling, so the wait below watches this lookup and not a
        // later one.
        AsyncTask<?, ?, ?> lookup = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // The gate never opens, so the lookup is still held when the progress dialog is cancelled;
        // it must finish without showing the info dialog.
        progress.cancel();
        host.await("the lookup's end", () -> lookup.getStatus() == AsyncTask.Status.FINISHED);

        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLookupUnderWayAndTheDialogWithItsFieldsSurviveRotations() throws Exception
    {
        launch(5);
        CountDownLatch gate = new CountDownLatch(1);
        tagTone(gate, "Tone Maker");
        select(0);

        // Recreating the activity while the lookup is held, then opening the gate, must still show
        // the info dialog.
        controller.recreate();
        gate.countDown();
        assertFields(shownTrackInfo(), "Sample tone", "Tone Maker", null, null, null, "A short tone that ships with the app");

        // A second rotation with the dialog open must show it again, owned by the newest activity
        // and with the same fields.
        controller.recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertFields(dialog, "Sample tone", "Tone Maker", null, null, null, "A short tone that ships with the app");
    }
}
