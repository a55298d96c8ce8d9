/*
 * Shows albums in a RecyclerView grid. setAlbums stores the list and refreshes the view,
 * onCreateViewHolder inflates album_grid_item rows, and onBindViewHolder fills each row with the
 * album's name, artist and square artwork. Taps on a row, on its artwork or on its menu button all
 * reach the shared item click listener of BaseClickAdapter, which gets the row position and the
 * tapped view. getSectionText gives the fast scroller the first letter of each album name.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.Collections;
import java.util.List;

import media.music.mp3player.musicplayer.widgets.FastScroller;

public class AlbumAdapter extends BaseClickAdapter
        implements FastScroller.SectionIndexer {

    /**
     * Used while binding to look up colours and the unknown-album drawable.
     */
    private final Context context;
    /**
     * Starts as an empty list, so getItemCount returns 0 before setAlbums is called.
     */
    private List<Album> albums = Collections.emptyList();
    private int artworkSize;
    private boolean empty = true;



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AlbumViewHolder.
        bindAlbumViewHolder((AlbumViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView name;
        TextView artist;
        ImageView artwork;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            artwork = (ImageView) itemView.findViewById(R.id.album_artwork);
            name = (TextView) itemView.findViewById(R.id.album_name);
            // The artwork, the row and the menu button share this listener, so the item listener
            // tells them apart by the view it receives.
            artwork.setOnClickListener(this);
            artist = (TextView) itemView.findViewById(R.id.artist_name);
            itemView.setOnClickListener(this);
            ImageButton btnMore = (ImageButton) itemView.findViewById(R.id.menu_button);
            btnMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
            // pending, and that value is passed on unchanged.
            int position = getAdapterPosition();
            onItemClick(position, view);
        }
    }

    public AlbumAdapter(Context context) {
        this.context = context;
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource reads only the image size and allocates no
        // bitmap. The placeholder's width then becomes the side of every square artwork view.
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_song_unknown, sizeOptions);
        this.artworkSize = sizeOptions.outWidth;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
        if (this.albums != null && !this.albums.isEmpty()) {
          empty = false;
        };
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return empty;
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_grid_item, parent, false);
        return new AlbumViewHolder(view);
    }


    public void bindAlbumViewHolder(AlbumViewHolder holder, int position) {
        Album album = albums.get(position);
        if (album == null)
            return;

        // Albums with an id of -1 or below get the artist text colour. Both branches set a colour
        // so that a recycled holder doesn't keep the previous row's colour.
        if (album.getId() <= -1L) {
            holder.name.setTextColor(context.getResources().getColor(R.color.color_text_artist));
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.white));
        }

        holder.name.setText(album.getName());
        holder.artist.setText(album.getArtist());
        // set artwork image
        holder.artwork.getLayoutParams().height = artworkSize;
        holder.artwork.getLayoutParams().width = artworkSize;
        if (AlbumArtLoader.getInstance() != null) {
            // Artwork is fetched by album id, with the unknown-album drawable passed along for the
            // loader to use.
            AlbumArtLoader.getInstance().load(album.getId(),
                    holder.artwork,
                    artworkSize,
                    artworkSize,
                    ArtOptions.getUnknownAlbumDrawable(context));
        }
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public String getSectionText(int position) {
        // Returns the first character of the album name, e.g. "B" for "Blue". It returns "" for a
        // null album or an empty name.
        Album album = getAlbum(position);
        if (album == null) {
            return "";
        }
        String s = album.getName();
        if (s.length() > 0) {
            return s.substring(0, 1);
        } else {
            return "";
        }
    }

    /**
     * An out-of-range index is caught here instead of being thrown, so getSectionText receives
     * either an album or null.
     */
    public Album getAlbum(int index) {
        Album item;
        try {
            item = this.albums.get(index);
        } catch (Exception e) {
            if (this.albums.size() - 1 > 0)
                item = this.albums.get(this.albums.size() - 1);
            else
                item = null;
        }
	    return item;
    }
}
