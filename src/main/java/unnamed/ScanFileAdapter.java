/*
 * Shows scanned media as rows of two kinds inside one layout. Folder entries show a title and a
 * media count, and file entries show a title whose colour depends on whether the file is selected.
 * setFiles keeps the list it is given and refreshes the view. HeaderRecyclerAdapter hands
 * bindDataViewHolder positions that already exclude any header. The holder sets up no click
 * handling of its own.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.model.Song;
import media.music.mp3player.musicplayer.model.SongFile;

public class ScanFileAdapter extends HeaderRecyclerAdapter {

    private MainActivity activity;
    private List<SongFile> files;

    public ScanFileAdapter(MainActivity activity) {
        this.activity = activity;
        // Starts empty, so getDataCount is 0 before setFiles is called.
        this.files = new ArrayList<>();
    }

    public void setFiles(List<SongFile> files) {
        // Keeps the caller's list itself, so later changes to that list appear only after another
        // notify call.
        this.files = files;
        notifyDataSetChanged();
    }


    public ScanViewHolder createScanViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.scan_file_item, parent, false);
        return new ScanViewHolder(view);
    }

    public void bindScanViewHolder(ScanViewHolder holder, int position) {
        SongFile file = files.get(position);
        if (file.isDirectory()) {
            // Each branch sets the visibility of both layouts, because a recycled holder may last
            // have shown the other kind of row.
            holder.folderLayout.setVisibility(View.VISIBLE);
            holder.mediaLayout.setVisibility(View.GONE);
            holder.parentPath.setText(file.getTitle());
            // For example, a count of 3 gives "3 " followed by the mediaFiles string, while counts
            // of 1 and 0 use mediaFile.
            holder.countText.setText(String.valueOf(file.getMediaCount()) + " "
                    + activity.getString(file.getMediaCount() > 1 ? R.string.mediaFiles : R.string.mediaFile));
        } else {
            // Reads the same entry as a Song to get its title and selection state.
            Song song = files.get(position);
            holder.folderLayout.setVisibility(View.GONE);
            holder.mediaLayout.setVisibility(View.VISIBLE);
            holder.fileName.setText(song.getTitle());
            // Selected files are shown in white and all others in gray; both branches set a colour
            // so that a recycled holder resets it.
            if (song.isSelected()) {
                holder.fileName.setTextColor(activity.getResources().getColor(R.color.white));
            } else {
                holder.fileName.setTextColor(activity.getResources().getColor(R.color.gray));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return createScanViewHolder(parent, viewType);
    }

    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindScanViewHolder((ScanViewHolder) holder, position);
    }

    @Override
    public int getDataCount() {
        return files.size();
    }

    @Override
    public int getDataItemViewType(int index) {
        return 0;
    }

    public class ScanViewHolder extends RecyclerView.ViewHolder {

        TextView parentPath;
        TextView countText;
        TextView fileName;
        RelativeLayout folderLayout;
        RelativeLayout mediaLayout;

        public ScanViewHolder(View itemView) {
            super(itemView);
            parentPath = (TextView) itemView.findViewById(R.id.item_parent_path);
            countText = (TextView) itemView.findViewById(R.id.item_count_file);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            folderLayout = (RelativeLayout) itemView.findViewById(R.id.layout_folder);
            mediaLayout = (RelativeLayout) itemView.findViewById(R.id.layout_media_file);
        }
    }

}
