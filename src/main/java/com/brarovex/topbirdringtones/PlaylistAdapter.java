/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist, which may be
 * null; a null playlist shows no rows. onBindViewHolder fills a row's title and description and
 * bolds the row the playlist reports as current. Each holder gets its tap and context-menu
 * listeners once, in onCreateViewHolder, and they forward the holder's position to the two
 * listener interfaces. setPlaylist swaps the data and redraws every row, so it also refreshes
 * which row is bold.
 */
package com.brarovex.topbirdringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), the current track's title in
 * bold. A tap on a row goes to OnItemClickListener; a long press opens the row's context menu,
 * which OnItemContextMenuListener fills and whose items reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain R.id.row_title and
     * R.id.row_description, which RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows because the new playlist may differ in length, order and current track;
        // no finer change events are computed.
        notifyDataSetChanged();
    }

    /** The item at position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        // The position is read at tap time rather than captured here, because RecyclerView reuses
        // this holder for other positions and moves rows when the data changes.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Registering this listener makes a long press build the row's context menu; the chosen
        // item then goes to the activity, not to this adapter.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // The typeface is set both ways because a recycled row may still be bold from the track it
        // showed before.
        holder.title.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}
