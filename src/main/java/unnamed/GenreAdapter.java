/*
 * Shows genre names in a list. setGenres stores the list, sets the empty flag and refreshes the
 * view, and each row shows one genre's name. Row taps go to the BaseClickAdapter item listener
 * with the adapter position. getSectionText gives the fast scroller the first letter of each name.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.Collections;
import java.util.List;

import media.music.mp3player.musicplayer.widgets.FastScroller;

public class GenreAdapter extends BaseClickAdapter
        implements FastScroller.SectionIndexer{

    /**
     * Starts as an empty list, so getItemCount returns 0 before setGenres is called.
     */
    private List<Genre> genres = Collections.emptyList();
    boolean empty = true;
    Context context;

    public GenreAdapter(Context context) {
        this.context = context;
    }


    public void setGenres(List<Genre> genres) {
        this.genres = genres;
        // Recomputed on every call, so a later null or empty list sets the flag back to true.
        empty = this.genres == null || this.genres.isEmpty();
        notifyDataSetChanged();
    }


    public boolean isEmpty() {
        return empty;
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    public Genre getGenre(int index) {
        // Has no bounds handling; an out-of-range index throws from the list.
        return genres.get(index);
    }

    public void bindGenreViewHolder(GenreViewHolder holder, int position) {
        Genre genre = genres.get(position);
        holder.name.setText(genre.getName());

    }



    public GenreViewHolder createGenreViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.genre_list_item, parent, false);
        return new GenreViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates GenreViewHolder.
        bindGenreViewHolder((GenreViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGenreViewHolder(parent, viewType);
    }

    class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView name;
		private final LinearLayout adsContainer;

        public GenreViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            adsContainer = (LinearLayout) itemView.findViewById(R.id.ln_ads);
            // Only the whole row listens for taps.
            itemView.setOnClickListener(this);

        }


        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            onItemClick(position, view);
        }
    }


    @Override
    public String getSectionText(int position) {
        try {
            String s = genres.get(position).getName();
            // An empty name skips the substring and falls through to the final "".
            if (s.length() > 0)
                return s.substring(0, 1);
        } catch (Exception e) {
            // On any exception, such as an out-of-range position, this uses the last genre's
            // initial when the list has more than one entry, and otherwise returns "".
            if (this.genres.size() - 1 > 0) {
                String s = this.genres.get(this.genres.size() - 1).getName();
                if (s.length() > 0)
                    return s.substring(0, 1);
            }
        }
        return "";
    }
}
