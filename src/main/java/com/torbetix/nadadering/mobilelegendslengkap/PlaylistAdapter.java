/*
 * Adapts a Playlist to a RecyclerView, reading tracks from it by index at bind time. Each row's
 * click and context-menu listeners are wired once, when its holder is made, and look up the
 * holder's current position when they fire, so a recycled row reports its present index.
 * setPlaylist swaps the source and redraws every row.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout, which holds the TextViews R.id.title and
 * R.id.description. The current track's row is activated. A tap is passed on as onItemClick and a
 * long press builds the row's context menu through onCreateItemContextMenu, both with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Finds the two TextViews once per row view, so binding doesn't search the layout again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list; setPlaylist replaces it and tells the view to
     * redraw.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        // Turns an index outside the playlist, such as NO_POSITION (-1) from a row being removed,
        // into null rather than an exception.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not bind time, so it stays right after rows
                // shift; during a pending update it can be NO_POSITION (-1), which is passed on as
                // is.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The long press uses the same lookup, so the screen builds the menu for the row's
                // current index.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Reads straight from the playlist, so a change to it shows only after the adapter is
        // notified.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows rebind only when notified, so the highlight moves to a new current track only after
        // a notify.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
