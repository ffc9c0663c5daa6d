/*
 * Looks up a screen's title in the string resources by the screen's position in the activity class
 * list. It falls back to the app's label when no title is found, and it keeps no state.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;

final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * The title of entry index of activity_000_classes, the string "NAME_activity_title", or the
     * app's label when there is none.
     */
    static String getTitle(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        if ((index >= 0) && (index < classes.length))
        {
            // The resource is found by name at run time, so a missing string gives id 0 instead of
            // an exception. For example, entry X looks for the string X_activity_title.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());

            if (id != 0)
                return context.getString(id);
        }

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
