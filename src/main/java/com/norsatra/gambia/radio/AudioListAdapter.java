/*
 * RecyclerView adapter over a Playlist. It inflates the supplied row layout, fills each row's
 * title and description, and marks the playlist's current index as activated. Rows forward clicks
 * and context-menu creation to the listeners with their adapter position, and setPlaylist swaps
 * the data with a full refresh.
 */
package com.norsatra.gambia.radio;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The station screens' track list: one row per playlist item with its title and description, the current item
 * marked (activated). A click reports the row's position; a long press opens the screen's context menu for it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource for every row; it must contain R.id.row_title and R.id.row_description,
     * which RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is used because the new playlist may differ in size and current item.
        notifyDataSetChanged();
    }

    /** The item at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is simply empty.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The screens set a new adapter each time the list is attached again: one decoration is enough.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(recyclerView.getContext(), null,
                    LinearLayoutManager.VERTICAL));
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // This is only called for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The mark is set only at bind time, so a change of current index shows only after the
        // rows are rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * An inner, non-static class, so it reaches the adapter's listeners directly.
     */
    class RowHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerHolder,
            View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public boolean hasDivider() {
            // Every row asks SelectiveDividerItemDecoration for a divider.
            return true;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during an update, and the
            // listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule applies here; the listener adds the menu items for that row.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
