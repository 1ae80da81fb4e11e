/*
 * Turns a Playlist into RecyclerView rows: getItemCount and onBindViewHolder read whichever
 * playlist the adapter holds now, and setPlaylist swaps it and redraws every row. Each holder is
 * inflated once from rowLayoutRes and gets its click and context-menu listeners when it is
 * created. Those listeners look up the row's position only when the event fires, so a recycled
 * holder reports the row it shows now. A null playlist is allowed and shows as an empty list.
 */
package com.jallalix.remixtiktok;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the given row layout, which holds the TextViews row_title and
 * row_description. The current track's row is activated and tinted. A click reports the row's
 * position; a long press opens a context menu that the ContextMenuListener fills, and the chosen
 * item goes to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the holder's adapter position, which RecyclerView gives as NO_POSITION (-1) while
     * the row is being removed or the data has just been replaced; it is passed on unchanged.
     */
    public interface ItemClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    // a light grey that shows on light and dark rows alike
    private static final int CURRENT_TRACK_COLOR = 0x33888888;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Must contain TextViews with ids row_title and row_description; otherwise the holder's fields
     * are null and binding throws NullPointerException.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Marks all rows changed, since the new playlist may differ in length and order from the
        // old one.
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
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Needs no null check: with no playlist getItemCount is 0, so RecyclerView binds no rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            // Set back to VISIBLE on every bind because holders are recycled; a holder that last
            // showed a track without a description would otherwise stay hidden.
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Both states are set for the same reason: a recycled holder keeps the tint and activation
        // of the row it showed before.
        holder.itemView.setBackgroundColor(current ? CURRENT_TRACK_COLOR : Color.TRANSPARENT);
    }

    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    clickListener.onTrackClick(getAdapterPosition());
                }
            });
            row.setLongClickable(true);
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
