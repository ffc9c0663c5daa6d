/*
 * Fills a new context menu builder from one row of the screen's recycler, as a long press would,
 * and item searches that menu by group id, building the menu again on each call.
 */
package com.brireno.carinsuranceclaim;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

/**
 * Builds a track row's context menu as a long press would, so tests pick its items.
 */
final class TrackMenus
{
    private TrackMenus()
    {
    }

    /**
     * The row is an index among the recycler's attached child views, not an adapter position.
     */
    static ContextMenuBuilder menu(Audio532846 screen, int row)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);

        ((RecyclerView )screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);

        return menu;
    }

    /**
     * The item of action groupId in row's menu, or null when the menu lacks it.
     */
    static MenuItem item(Audio532846 screen, int row, int groupId)
    {
        ContextMenuBuilder menu = menu(screen, row);

        // The first item with a matching group id wins.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == groupId)
                return menu.getItem(i);

        return null;
    }
}
