/*
 * Binds a Playlist to a RecyclerView. The count and the items come straight from the playlist
 * held, and each row is inflated from the layout resource given at construction. Tap and
 * context-menu listeners are attached once per view holder and read the holder's adapter position
 * only when the event arrives, so they keep working after rows move or are recycled. Binding marks
 * the playlist's current track by activating the row and setting its title bold. setPlaylist swaps
 * the source and redraws every row. The context and the playlist are protected, and the date and
 * status views are left unfilled here.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout the screen gives (row_title, row_description).
 * The current track's row is activated and its title bold. Taps and context menus go to the
 * screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /** Receives a tap on the row at position. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at position. */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the four views once per row. When the row layout lacks an id, findViewById leaves
     * that field null, and onBindViewHolder checks title and description for this.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /** Only in podcast rows; null in the others. */
        final TextView date;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            date = (TextView) itemView.findViewById(R.id.row_date);
            status = (TextView) itemView.findViewById(R.id.row_status);
        }
    }

    protected final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    protected Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist (or none). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is redrawn.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is no such track. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured when the holder is
                // created, because the holder is reused for other rows. NO_POSITION, given for a
                // row that is no longer bound, is dropped.
                final int position = holder.getAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final int position = holder.getAdapterPosition();
                // Same rule as for taps: the position is looked up now, and a row without a
                // position gets no menu items.
                if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                    contextMenuListener.populateContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        // The activated state and the typeface are set on every bind, so a recycled row that
        // showed the previous current track is reset.
        final boolean current = playlist != null && playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            final String title = item != null ? item.title : null;
            // A null or empty title, or a missing item, shows the track_has_no_title string
            // instead of a blank row.
            if (title != null && title.length() > 0) {
                holder.title.setText(title);
            } else {
                holder.title.setText(R.string.track_has_no_title);
            }
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        // A null or empty description hides the view, so the row shrinks to its title.
        if (holder.description != null) {
            setTextOrHide(holder.description, item != null ? item.description : null);
        }
    }

    /** Shows text in view, or hides the view when there is no text. */
    protected static void setTextOrHide(TextView view, CharSequence text) {
        if (text != null && text.length() > 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well, so a recycled row keeps no old text behind the hidden
            // view.
            view.setText(null);
            view.setVisibility(View.GONE);
        }
    }
}
