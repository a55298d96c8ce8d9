/*
 * Lists playlists through HeaderRecyclerAdapter, in one of two layouts chosen by mode. In mode 2,
 * data row 0 is a create-playlist row and getPlaylist shifts the later rows down by one. In mode
 * 1, rows map straight to the list, and holders get dialog colours and no more button.
 * setPlaylists stores the list, updates the empty flag and refreshes the view. Taps on a row and
 * on its more button both reach the item click listener with the adapter position.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.Collections;
import java.util.List;

public class PlaylistAdapter extends HeaderRecyclerAdapter {

    private Activity activity;
    private List<Playlist> playlists;
    private boolean empty = true;

    // 1: shown in the add-to dialog, 2: shown with a "create playlist" row first
    private int mode;

    public PlaylistAdapter(Activity activity, int mode) {
        // Starts as an empty list, so getDataCount is 0 in mode 1 and 1 in other modes before any
        // list is set.
        this.playlists = Collections.emptyList();
        this.activity = activity;
        this.mode = mode;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
        // Recomputed on every call, so a later null or empty list sets the flag back to true.
        empty = this.playlists == null || this.playlists.isEmpty();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return empty;
    }

    public Playlist getPlaylist(int index) {
        // For example, in mode 2 with three playlists, index 2 returns playlists[1]. Index 0 has
        // no playlist in mode 2 and must not be passed.
        if (mode == 2) {
            return playlists.get(index - 1);
        } else {
            return playlists.get(index);
        }
    }


    public void bindPlaylistViewHolder(PlaylistViewHolder holder, final int position) {
        // The create row hides the menu button and returns; other rows reset the icon and button
        // because holders are recycled, keeping the dialog's icon and hidden button in mode 1.
        if (position == 0 && mode == 2) {
            holder.name.setText(activity.getString(R.string.create_playlist));
            holder.icon.setImageResource(R.drawable.ic_add_song);
            holder.moreButton.setVisibility(View.GONE);
            return;
        } else {
            holder.icon.setImageResource(mode == 1 ? R.drawable.ic_playlist_add_to : R.drawable.ic_playlist);
        }
        final Playlist playlist = getPlaylist(position);
        holder.name.setText(playlist.getTitle());
        holder.moreButton.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
        // The recent-played playlist hides the more button whatever the mode.
        if (playlist.getId() == AppConstants.RECENT_PLAYED_ID) {
            holder.moreButton.setVisibility(View.GONE);
        }
    }


    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_browser_item, parent, false);
        return new PlaylistViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }

    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylistViewHolder((PlaylistViewHolder) holder, position);
    }

    @Override
    public int getDataCount() {
        // Mode 1 counts only the playlists; other modes add one for the create row, so 3 playlists
        // give 4 rows.
        return mode == 1 ? playlists.size() : playlists.size() + 1;
    }

    @Override
    public int getDataItemViewType(int index) {
        return 0;
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        ImageView icon;
		private final LinearLayout adsContainer;
        private ImageView moreButton;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            // This icon id comes from the support library's R class, not from the app's own.
            icon = (ImageView) itemView.findViewById(android.support.v4.R.id.icon);
            adsContainer = (LinearLayout) itemView.findViewById(R.id.ln_ads);
            moreButton = (ImageView) itemView.findViewById(R.id.action_more);
            // The more button and the row share this listener, so the item listener tells them
            // apart by the view it receives.
            moreButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            // Mode 1 styling is applied once, when the holder is created; each bind resets only
            // the icon and the more button.
            if (mode == 1) {
                moreButton.setVisibility(View.GONE);
                name.setTextColor(activity.getResources().getColor(R.color.black_gray));
                ImageView v = (ImageView) itemView.findViewById(android.support.v4.R.id.icon);
                View line = itemView.findViewById(R.id.line);
                v.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_playlist_add_to));
                line.setBackgroundColor(activity.getResources().getColor(R.color.line_popup));
            }
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // HeaderRecyclerAdapter subtracts one from the position only when a header view is
            // set. Without one, the create row in mode 2 arrives as 0.
            onItemClick(position, view);
        }
    }
}
