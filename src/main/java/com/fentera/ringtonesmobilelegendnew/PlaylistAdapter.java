/*
 * Shows a Playlist in a RecyclerView. Each holder's listeners are attached once when the holder is
 * created, and they look up the row's position only when an event fires. setPlaylist swaps the
 * whole data set and redraws every row.
 */
package com.fentera.ringtonesmobilelegendnew;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row (title and description) per playlist item. A tap hands the row's position to the
 * click listener; a long press builds the row's context menu through the menu listener. The
 * playlist's current row is shown activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The layout given as rowLayoutId must hold TextViews with the ids android.R.id.text1 and
     * android.R.id.text2. Without them, title or description is null and binding fails.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null. getItemCount then returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** The item at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the titles and the activated current row follow the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that has moved reports where it is
                // now. It can be RecyclerView.NO_POSITION (-1) while a change is pending.
                // Playlist.getItem answers -1 with null.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);

        // A position with no item, such as one past the end of the list, shows empty text.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // When the playlist has no current track (-1), no row is activated.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
