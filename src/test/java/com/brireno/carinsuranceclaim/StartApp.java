/*
 * Launches the app in its host, waits until at least one row shows, and prints the toolbar title,
 * the now-playing line with its times, the play or pause state, the seek bar's state and one line
 * per visible track. It checks nothing. Try-with-resources closes the host even if the launch or
 * the wait fails.
 */
package com.brireno.carinsuranceclaim;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows. The sample list's
 * playlist file is served from this machine (README). Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        try (AppHost host = new AppHost())
        {
            host.serveSamplePlaylist();

            Audio532846 screen = host.launch().get();

            // Any non-empty list ends the wait; the row count is not checked.
            host.await("the track list", () -> !ScreenTest.rows(screen).isEmpty());

            System.out.println("Title: " + ((Toolbar )screen.findViewById(R.id.toolbar)).getTitle());
            System.out.println("Now playing: " + ((TextView )screen.findViewById(R.id.track_title)).getText()
                    + "  [" + ((TextView )screen.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView )screen.findViewById(R.id.time_total)).getText() + "]  "
                    + ((screen.findViewById(R.id.play).getVisibility() == View.VISIBLE) ? "play" : "pause") + " button shown, seek bar "
                    + (screen.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));

            // rows reads only laid-out rows, so a long list prints just the visible tracks.
            for (String row : ScreenTest.rows(screen))
                System.out.println("Track: " + row);
        }
    }
}
