/*
 * Sets up the app's screens: subclasses supply their layout and a set of flags through abstract
 * methods, and onCreate calls them in a fixed order. The layout is set first, so the toolbar
 * lookup that follows can find R.id.toolbar. The toolbar that is found is kept in a field, which
 * onPostCreate reads later to pass the toolbar's colours to onToolbarSwatchReady. A nested checker
 * matches the application theme's resource name against a word.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen: it sets the content view through the setContentView() hook, makes the
 * layout's toolbar the action bar, and hands the toolbar's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a context's theme is of a kind, by the theme's resource name.
     */
    static class ThemeChecker
    {
        boolean check(Context context, String kind)
        {
            // Reads the theme declared for the whole application, not the activity's own theme. A
            // value of 0 means no theme was declared, and the check then returns false without
            // looking up any resource.
            int themeId = context.getApplicationInfo().theme;

            // The test is a case-insensitive substring match, so a theme whose entry name contains
            // "Dark" matches the kind "dark".
            return (themeId != 0) && context.getResources().getResourceEntryName(themeId).toLowerCase().contains(kind.toLowerCase());
        }
    }

    /**
     * Stays null when the toolbar is disabled or the layout has no toolbar view; onPostCreate then
     * skips the colour callback.
     */
    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets this screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before the toolbar lookup below, because findViewById only sees views once the
        // content view is set.
        setContentView();

        if (isToolbarEnabled())
        {
            toolbar = findViewById(R.id.toolbar);

            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
    }

    /**
     * The swatch is handed on once the subclass has built its views in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null)
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), ThemeUtils.getTextColor(toolbar.getContext()));
    }

    /**
     * Called with the toolbar's background and text colours.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
    }

    protected void setToolbarTitle(int titleId)
    {
        // Falls back to the activity's own title when no support action bar was set, for example
        // when the toolbar is disabled.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleId);

        else setTitle(titleId);
    }

    /**
     * The caller has inflated its menu; this screen adds no items of its own, whatever
     * addCommonItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads that were held back may load.
     */
    public void onDelayedAdLoad()
    {
    }
}
