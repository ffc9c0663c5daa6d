/*
 * Static lookups in the app's default shared preferences; the private constructor keeps the class
 * from being instantiated.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The player type kept under "PLAYER_TYPE" in the app's default preferences, STREAM when none.
     */
    static PlayerType getPlayerType(Context context)
    {
        // The file name is the package name plus "_preferences", the name PreferenceManager uses
        // for an app's default shared preferences.
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());

        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
