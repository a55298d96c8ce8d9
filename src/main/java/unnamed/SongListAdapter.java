/*
 * Backs a RecyclerView with a list of songs, drawn as data rows by the header adapter it extends,
 * which asks for the data count, view type, holder creation and binding. All rows share one view
 * type and show title and artist. A tap on the row or on its more button goes to onItemClick with
 * the holder's adapter position. Drag and swipe are stored flags that callers read.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import media.music.mp3player.musicplayer.model.Song;

/**
 * Lists songs under an optional header row; rows can be reordered when drag is enabled.
 */
public class SongListAdapter extends HeaderRecyclerAdapter<RecyclerView.ViewHolder> {
    /**
     * The adapter keeps this list object: the one-list constructor stores the caller's list, the
     * other constructor a fresh empty one, and setSongs and moveItem change it in place.
     */
    private List<Song> songs;
    private boolean dragEnabled;
    private boolean swipeEnabled;

    public SongListAdapter(List<Song> songs) {
        this.songs = songs;
    }

    /**
     * The flag the list screens pass is not the header switch: the header follows setHeaderView
     * and setHeaderEnabled.
     */
    public SongListAdapter(Context context, boolean flag) {
        // Both the context and the flag are ignored, and the adapter starts empty.
        this(new ArrayList<Song>());
    }

    /**
     * Refills the adapter's own list, so a subclass that handed it the same list sees the change.
     */
    public void setSongs(List<Song> songs) {
        this.songs.clear();
        this.songs.addAll(songs);
        notifyDataSetChanged();
    }

    public void replaceSongs(List songs) {
        setSongs(songs);
    }

    public List<Song> getSongs() {
        return songs;
    }

    public Song getItem(int position) {
        // Out-of-range positions give null, including -1, which getAdapterPosition returns for a
        // holder that is no longer bound.
        return position >= 0 && position < songs.size() ? songs.get(position) : null;
    }

    public boolean isEmpty() {
        return songs.isEmpty();
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void moveItem(int from, int to) {
        // Swaps two entries; for the one-step moves of a drag, a swap and a move give the same
        // order.
        Collections.swap(songs, from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public int getDataCount() {
        return songs.size();
    }

    @Override
    public int getDataItemViewType(int index) {
        // One row type for every song.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false);
        return new SongRowHolder(view);
    }

    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder holder, int index) {
        SongRowHolder vh = (SongRowHolder) holder;
        Song song = songs.get(index);
        vh.title.setText(song.getTitle());
        vh.artist.setText(song.getArtist());
    }

    class SongRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView artist;

        SongRowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            artist = (TextView) view.findViewById(R.id.artist);
            view.findViewById(R.id.item_view).setOnClickListener(this);
            view.findViewById(R.id.action_more).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Both clickable views forward here, and v tells the row apart from the more button.
            onItemClick(getAdapterPosition(), v);
        }
    }
}
