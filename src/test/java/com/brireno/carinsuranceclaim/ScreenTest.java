/*
 * Tests the player screen together with the playback service. Taps, buttons and menu items on the
 * screen must reach the service, and the service's state must show in the title, the play and
 * pause buttons, the seek bar and the time fields. The media player shadow reports every source as
 * two minutes long except the live stream, so a test can end a track by idling the main looper
 * past 120000 ms. Every step that triggers work is followed by settle or await, so asynchronous
 * updates land before the assertions run. rows() is static because the other screen tests read
 * titles through it.
 */
package com.brireno.carinsuranceclaim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private AppHost host;
    private Audio532846 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        host.serveSamplePlaylist();
        // Every track lasts two minutes, but the live stream can't be played.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource("http://radio.example.com:8000/stream")) ? null : new ShadowMediaPlayer.MediaInfo(120000, 0));
        screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits on the adapter's count rather than on laid-out rows, which here would also reach
        // five.
        host.await("the expanded list", () -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 5));
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * Reads only the children currently laid out, so a list taller than the window yields just the
     * visible titles; the goto test relies on this.
     */
    static List<String> rows(Audio532846 screen)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();

        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView )list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());

        return titles;
    }

    private List<String> rows()
    {
        return rows(screen);
    }

    private String text(int id)
    {
        return ((TextView )screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    /**
     * row is a child index among the visible rows, not an adapter position; the call returns once
     * the service reports playing.
     */
    private void tapRow(int row)
    {
        ((RecyclerView )screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.await("playback", () -> service().isPlaying());
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void advance(long milliseconds)
    {
        // Idling the main looper for the given time fires delayed work such as the per-second
        // position tick and the track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        host.settle();
    }

    @Test
    public void opensWithTitleNoTrackControlsAndOneRowPerTrack()
    {
        assertEquals("Audio", ((Toolbar )screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:00", text(R.id.time_current));
        // One row per playlist item, in playlist order.
        assertEquals(List.of("Sample tone", "Remote track", "Live radio", "First listed", "Second listed"), rows());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow()
    {
        tapRow(1);

        assertEquals("Remote track", service().getCurrentItem().title);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(120000, ((SeekBar )screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        // The position moves each second while playing.
        advance(3500);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, ((SeekBar )screen.findViewById(R.id.seekbar)).getProgress(), 100);
    }

    @Test
    public void playPauseStopPreviousAndNextGoThroughTheService()
    {
        // With no track chosen yet, play starts the first item.
        click(R.id.play);
        host.await("playback", () -> service().isPlaying());
        assertEquals("Sample tone", service().getCurrentItem().title);

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));

        // The current time blinks while paused.
        boolean before = shown(R.id.time_current);
        // Only the change in visibility after 500 ms is asserted, not its direction.
        advance(500);
        assertTrue(before != shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        host.await("the next track", () -> service().isPlaying());
        assertEquals("Remote track", text(R.id.track_title));

        click(R.id.prev);
        host.await("the previous track", () -> service().isPlaying());
        assertEquals("Sample tone", service().getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void previousAndNextMoveOnlyTheListWhenTheServiceHoldsAnother()
    {
        // Gives the service an empty playlist built from the screen, so the screen's list no
        // longer matches what the service holds.
        service().setPlaylist(new Playlist.Builder(screen).build());

        // Two presses move the list from index 0 to 2 while the service stays stopped.
        click(R.id.next);
        click(R.id.next);

        assertTrue(service().isStopped());
        assertEquals(2, ((AudioListAdapter )((RecyclerView )screen.findViewById(R.id.recycler)).getAdapter()).playlist.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        tapRow(1);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser set, as a drag would; 30000 ms shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();

        assertEquals(30000, service().getPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleSetTheModesAndDecideWhatFollowsATrack()
    {
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The chosen repeat mode is stored in the activity's preferences.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.brireno.carinsuranceclaim.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        tapRow(3);
        // 121000 ms passes the end of the two-minute track by one second; under ONE_TRACK the same
        // track plays again.
        advance(121000);
        host.await("the track again", () -> service().isPlaying());
        assertEquals("First listed", service().getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Row 4 is the last track, so under repeat-all its end wraps round to the first.
        tapRow(4);
        advance(121000);
        host.await("the first track", () -> service().isPlaying());
        assertEquals("Sample tone", service().getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        host.settle();
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        // The shuffled list holds all five items.
        assertEquals(5, service().getPlaylist().shuffledItems.size());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.brireno.carinsuranceclaim.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void aTrackThatEndsWithRepeatOffStopsAtTheEndOfTheList()
    {
        // With repeat off, the end of the last track leaves the service stopped.
        tapRow(4);
        advance(121000);

        assertTrue(service().isStopped());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRowsDescription()
    {
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        // Sharing the now-playing track sends its title followed by its source URL.
        assertEquals("Listening to Remote track http://media.example.com/audio/remote-track.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 of a row's menu shares that row; for the asset-backed sample tone only the title
        // is sent.
        screen.onContextItemSelected(TrackMenus.item(screen, 0, 4));
        sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sample tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void gotoCurrentTrackBringsThePlayingRowOnScreenOrToastsWithNone()
    {
        // With nothing played, the item only toasts.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Two rows fit: the last track is played, then the list goes back to the top.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(4);
        host.settle();
        // After scrolling to the end, the last visible child is the last track.
        tapRow(list.getChildCount() - 1);
        list.scrollToPosition(0);
        host.settle();
        assertEquals(List.of("Sample tone", "Remote track"), rows());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        host.settle();

        assertTrue(rows().contains("Second listed"));
        // Only the first use toasted; the second scrolled the playing row into view instead.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aFailedTrackShowsTheErrorAsTitle()
    {
        ((RecyclerView )screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // settle is used rather than await for playback, since playback never starts.
        host.settle();

        assertEquals("Unable to play Live radio", text(R.id.track_title));
        assertTrue(service().isStopped());
    }
}
