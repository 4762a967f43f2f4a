/*
 * Reads the row count and each title from the Playlist it holds, and rebuilds nothing itself until
 * setPlaylist is called. Rows use the platform's one-line list layout. Each holder registers
 * itself as the row's click and context-menu listener and forwards the adapter position to the
 * listeners given at construction.
 */
package com.fenralor.Reynmen;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist}, one row a track, with the current track in bold. Taps and context menus
 * of the rows are handed to the listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * May be null, in which case getItemCount reports 0 and onBindViewHolder is never reached.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the tracks and which row is bold may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 holds a TextView with id text1, which TrackHolder looks up.
        return new TrackHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // title comes from findViewById, so the check skips binding if the layout has no text1
        // view.
        if (item != null && holder.title != null) {
            holder.title.setText(item.title);
            // A null typeface keeps the view's font family and changes only the style; rows must
            // be rebound when the current track changes for the bold to move.
            holder.title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * One row: the track's title.
     */
    public final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is
                // changing, and that value is passed on as is.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The index is the adapter position, the same one the click listener receives.
                menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
