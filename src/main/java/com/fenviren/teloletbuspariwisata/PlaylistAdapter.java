/*
 * Shows a Playlist in a RecyclerView, one row per item, and reports row clicks and context-menu
 * requests back to the host. getItemCount and getItem read whatever playlist is current and treat
 * a null playlist as empty. onBindViewHolder marks the row at the playlist's current index and
 * hides an empty description. Each RowHolder turns a click or menu request into the row's adapter
 * position and passes it on to the matching listener, if there is one. setPlaylist replaces the
 * data and rebinds every row.
 */
package com.fenviren.teloletbuspariwisata;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// One row per playlist item; the current track's row is selected and its title bold.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist swaps it. Null is allowed and gives an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so all rows are rebound rather than reporting item-level
        // changes.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent lets the row layout's own layout params apply, and false leaves
        // attaching the row to the RecyclerView.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Not null-checked: rows are bound only for positions below getItemCount, which is 0 while
        // playlist is null.
        boolean current = playlist.isCurrentIndex(position);
        // Both states are set, so a row background that reacts to either selected or activated
        // marks the current track.
        holder.itemView.setSelected(current);
        holder.itemView.setActivated(current);
        holder.title.setText(item.title);
        // NORMAL has to be set explicitly, because a recycled holder may still be bold from the
        // row it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        // The text is set even when empty, so a recycled row never keeps the description of an
        // earlier item.
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // While the adapter is being updated, for example just after setPlaylist, the position
            // can be NO_POSITION; such a click is dropped instead of reporting -1.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onPlaylistItemClicked(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick, so no menu is built for a row that has no adapter position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
