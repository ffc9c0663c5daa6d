/*
 * Reads colours and resource ids from a context's theme, falling back to black, 0 or a caller's
 * colour when the theme does not supply them.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    static int getAttrColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        // With resolveRefs true a reference is followed to its final value; an unresolved
        // attribute gives black.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    /**
     * The resource that the theme gives attr, or 0.
     */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId)
    {
        // The wrapper applies themeResId on top of the given context's theme, so lookups through
        // it see the overlaid attributes.
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context)
    {
        ColorStateList colors = getTextColors(context);

        return (colors != null) ? colors.getDefaultColor() : Color.BLACK;
    }

    /**
     * The theme's primary text colour for a disabled view, or fallback.
     */
    static int getDisabledTextColor(Context context, int fallback)
    {
        ColorStateList colors = getTextColors(context);

        // A negative attribute in a state set means "not in that state", so this asks for the
        // colour used when the view is disabled; no matching entry yields fallback.
        return (colors != null) ? colors.getColorForState(new int[] { -android.R.attr.state_enabled }, fallback) : fallback;
    }

    private static ColorStateList getTextColors(Context context)
    {
        // Reads textColorPrimary from the context's theme; getColorStateList returns null when the
        // theme does not define it, which the callers turn into a fallback.
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });

        try
        {
            return array.getColorStateList(0);
        }
        finally
        {
            // Recycled in finally so the array is returned to its pool even when reading the
            // colour throws.
            array.recycle();
        }
    }
}
