/*
 * Binds a playlist to a RecyclerView, one title row per track, and hands taps and context menu
 * requests back to two listeners as adapter positions. setPlaylist swaps the playlist and redraws
 * every row. The current track is found by asking the playlist for each position while it is
 * bound, so the highlight follows the playlist's index at bind time.
 */
package com.welvaren.lagurepvblikoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title; the current track is bold and highlighted. A tap selects
 * the track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * An ARGB colour with full alpha for the current row; the other rows get 0, a fully
     * transparent background.
     */
    private static final int CURRENT_ROW_COLOR = 0xFFFFE082;

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    /**
     * A null playlist shows an empty list.
     */
    Playlist playlist;

    public TrackListAdapter(final Context context, final OnTrackClickListener clickListener,
                            final OnTrackContextListener contextListener, final Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size and in its current
        // index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set, so onBindViewHolder never reads a null playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        // A missing item still gets an empty title, so a recycled holder does not keep another
        // track's text.
        holder.title.setText((item != null) ? item.title : "");
        // Typeface and background are set on every bind, which clears the bold and highlight a
        // recycled holder kept from an earlier current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.track_row_title);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition gives the row's position at tap time, which is
            // RecyclerView.NO_POSITION (-1) during a pending update; the listener receives it as
            // is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is filled by the listener for the row's current adapter position.
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
