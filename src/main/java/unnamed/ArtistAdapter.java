/*
 * Shows artists as a list. setArtists stores the list, updates the empty flag and refreshes the
 * view. Each bound row shows the artist's name, an album count and artwork loaded by name. Row
 * taps go through BaseClickAdapter to the item click listener with the adapter position.
 * getSectionText gives the fast scroller the first letter of each artist's name.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.Collections;
import java.util.List;

import media.music.mp3player.musicplayer.widgets.FastScroller;

public class ArtistAdapter extends BaseClickAdapter
        implements FastScroller.SectionIndexer {

    /**
     * Starts as an empty list, so getItemCount returns 0 before setArtists is called.
     */
    private List<Artist> artists = Collections.emptyList();
    private final int artworkWidth;
    private final int artworkHeight;
    private final Context context;
    /**
     * Starts true and follows each list that is set: true for an empty or null one.
     */
    boolean empty = true;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ArtistViewHolder.
        bindArtistViewHolder((ArtistViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArtistViewHolder(parent, viewType);
    }

    class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView name;
        TextView albumCount;
        ImageView artwork;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.artist_name);
            albumCount = (TextView) itemView.findViewById(R.id.album_count);
            artwork = (ImageView) itemView.findViewById(R.id.artist_image);
            // Only the whole row listens for taps; the name, count and image views have no
            // listeners of their own.
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The position can be RecyclerView.NO_POSITION (-1) while an update is pending.
            onItemClick(position, view);
        }
    }

    public ArtistAdapter(Context context) {

        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        // A bounds-only decode of ic_artist_unknown gives its size without allocating a bitmap.
        // Both size fields take the width, so the artwork area is square.
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_artist_unknown, sizeOptions);
        this.artworkWidth = sizeOptions.outWidth;
        this.artworkHeight = sizeOptions.outWidth;
        this.context = context;
    }


    public ArtistViewHolder createArtistViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.artist_list_item, parent, false);
        return new ArtistViewHolder(view);
    }


    public void bindArtistViewHolder(ArtistViewHolder holder, int position) {
        Artist artist = artists.get(position);

        // Artists with an id of -1 or below get the artist text colour. Both branches set a colour
        // so that a recycled holder resets it.
        if (artist.getId() <= -1L) {
            holder.name.setTextColor(context.getResources().getColor(R.color.color_text_artist));
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.white));
        }

        int albumCount = artist.getAlbumCount();

        holder.name.setText(artist.getName());
        // Builds text such as "3 albums" or "1 album". A count of 0 also takes the singular
        // string, because only counts above 1 use the plural.
        holder.albumCount.setText(albumCount
                + " "
                + context.getResources().getString(albumCount > 1 ? R.string.albums : R.string.album));
        // The artwork view is forced to the placeholder's width on both sides.
        holder.artwork.getLayoutParams().width = artworkWidth;
        holder.artwork.getLayoutParams().height = artworkWidth;
        // Artist artwork is looked up by name rather than id, at the size measured in the
        // constructor.
        ArtistArtLoader.getInstance().load(artist.getName(),
                holder.artwork,
                artworkWidth,
                artworkHeight,
                ArtistDrawables.getUnknownArtistDrawableAlt(context));
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    public void setArtists(List<Artist> artists) {
        this.artists = artists;
        empty = this.artists == null || this.artists.isEmpty();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public String getSectionText(int position) {
        // Returns the first character of the artist's name. It returns "" when getArtist gives
        // null or the name is empty.
        Artist artist = getArtist(position);
        if (artist == null) {
            return "";
        }
        String s = artist.getName();
        if (s.length() > 0) {
            return s.substring(0, 1);
        } else {
            return "";
        }

    }
    /**
     * When the index is out of range, this prints the stack trace and returns null, which
     * getSectionText turns into "".
     */
    public Artist getArtist(int index) {
        Artist item = null;
        try {
            item = this.artists.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }
}
