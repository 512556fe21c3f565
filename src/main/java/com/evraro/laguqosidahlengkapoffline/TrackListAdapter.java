/*
 * Adapts a Playlist to RecyclerView rows. The playlist supplies both the item count and each row's
 * track; setPlaylist swaps it, and a null playlist counts as an empty list. Each ViewHolder
 * inflates the row layout given at construction and finds its views once. It is its row's click
 * and context-menu listener, and passes the holder's current position to the screen's listeners.
 * Binding reads the playlist's player state for every row, but only the current index's row shows
 * the status icon.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A screen's track list: each row shows a track's title and description, and the current track's row its play
 * state. A tap plays the row's track; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /** The position may be RecyclerView.NO_POSITION. */
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Made once per inflated row and reused as RecyclerView rebinds that row to other positions,
     * so it keeps views, never a position.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (ImageView) row.findViewById(R.id.row_status);
            // Set once per row rather than on each bind: the position is read when the event
            // fires, so a recycled row reports its present track.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View row) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Stays null until a playlist is handed in; getItem and getItemCount then act as if the list
     * were empty.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params suit it.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    /**
     * The current track's row shows the player's state: play, lit while it plays or prepares, else pause or
     * (stopped) play unlit.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every row's icon gets the same state. Paused gives the pause icon, unlit; Playing or
        // Preparing gives play, lit; any other state gives play, unlit.
        AudioService.PlaybackState state = playlist.playerState;
        holder.status.setImageResource((state == AudioService.PlaybackState.Paused)
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        holder.status.setActivated((state == AudioService.PlaybackState.Playing)
                || (state == AudioService.PlaybackState.Preparing));
        // INVISIBLE rather than GONE keeps the icon's space, so the titles stay aligned. Each bind
        // resets this, so a recycled row that was current loses its icon.
        holder.status.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
