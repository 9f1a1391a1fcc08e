package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's RecyclerView, one row per track in the row layout the
 * screen names: the title, the description, and a mark on the current track while it plays or is
 * paused. A tap goes to the click listener; a long press opens a context menu the menu listener
 * fills, whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackRow> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist in the same adapter. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackRow onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackRow(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackRow row, int position) {
        AudioItem item = getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
            case Playing:
            case Preparing:
                mark = R.string.playlist_row_playing;
                break;
            case Paused:
                mark = R.string.playlist_row_paused;
                break;
            default:
                break;
            }
        }
        if (mark != 0) {
            row.state.setText(mark);
            row.state.setVisibility(View.VISIBLE);
        } else {
            row.state.setVisibility(View.GONE);
        }
    }

    /** One row: a tap selects the track, a long press builds its context menu. */
    class TrackRow extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        TrackRow(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            state = view.findViewById(R.id.track_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
