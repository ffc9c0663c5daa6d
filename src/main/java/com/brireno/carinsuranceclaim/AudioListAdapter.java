/*
 * Binds a Playlist to a RecyclerView of track rows and routes row events back to the screen
 * through two listeners. The playlist is held by reference: setPlaylist swaps it and redraws every
 * row, while changes made inside the same playlist show only when the owner asks for a refresh.
 * Every item in a row's context menu has the row position as its id and an action code as its
 * group id. This lets the screen's menu handler read both from the chosen item.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title and description, the current track marked. A tap selects the track;
 * a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder>
{
    public interface OnTrackSelectedListener
    {
        void onTrackSelected(int index);
    }

    public interface OnCreateTrackMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * The screen's cache and playback actions: group id = action code of
     * Audio532846.onContextItemSelected, item id = row.
     */
    private static final int[][] TRACK_ACTIONS = {
            { 14, R.string.audio_context_menu_play }, { 16, R.string.audio_context_menu_pause },
            { 17, R.string.audio_context_menu_stop }, { 18, R.string.audio_context_menu_back_to_start } };

    /**
     * Added only for cacheable tracks, using the same group and id scheme as TRACK_ACTIONS.
     */
    private static final int[][] CACHE_ACTIONS = {
            { 11, R.string.audio_context_menu_download_and_play }, { 12, R.string.audio_context_menu_download },
            { 13, R.string.audio_context_menu_cancel_download }, { 19, R.string.audio_context_menu_delete_from_cache } };

    /**
     * Package-visible and not final, so it can be replaced directly; setPlaylist is the path that
     * also refreshes the rows.
     */
    Playlist playlist;
    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnCreateTrackMenuListener createTrackMenuListener;

    public AudioListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                            OnCreateTrackMenuListener createTrackMenuListener, Playlist playlist)
    {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.createTrackMenuListener = createTrackMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows an empty list. onBindViewHolder is then never called, so it does
        // not check for null.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it. A null
        // or "" description hides it either way.
        holder.description.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);
        // Set on every bind, so a recycled row that was the current track loses the mark.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);

            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed,
            // and the listener receives that value as it is.
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        /**
         * Cache actions are offered for tracks that can be cached, then the screen adds its own.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // With no playlist the item is null, so only the playback actions are added.
            AudioItem item = (playlist != null) ? playlist.getItem(position) : null;

            for (int[] action : TRACK_ACTIONS)
                menu.add(action[0], position, 0, action[1]);

            if ((item != null) && item.isCacheable())
                for (int[] action : CACHE_ACTIONS)
                    menu.add(action[0], position, 0, action[1]);

            // Called last, so items the screen adds appear after the built-in ones.
            createTrackMenuListener.onCreateTrackMenu(menu, position);
        }
    }
}
