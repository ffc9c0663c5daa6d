/*
 * Repeats an action on the main thread: posting runnable runs the action once, and while running
 * is true it reposts itself after interval milliseconds.
 */
package com.brireno.carinsuranceclaim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds on the main thread while running is true. The
 * caller posts runnable to start and removes it to stop.
 */
final class Blinker
{
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable action)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();

                // Checked after the action runs, so clearing running from inside the action stops
                // the next repost.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
