/*
 * Lists the entries of one folder in a RecyclerView, with an extra first row that shows the
 * current path and a back icon. getDataCount counts that row, so a data position n above 0 maps to
 * files[n - 1] through getFile. Folder rows show subfolder and media counts, and file rows show
 * the matching song's title when SongRepository finds one. Every row except the first has a more
 * button that opens a popup menu, and the chosen item is reported to the FileMenuListener together
 * with the entry's paths.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.util.ArrayList;

import media.music.mp3player.musicplayer.model.Song;

public class FileBrowserAdapter extends HeaderRecyclerAdapter {

    private Activity activity;
    private ArrayList<File> files;
    private String currentPath;

    /**
     * Receives popup menu choices. It is called without a null check, so it must be set before a
     * menu item is tapped.
     */
    FileMenuListener listener;

    /**
     * Cleared while a popup is showing and set again when the popup is dismissed, so taps on any
     * more button are ignored while a menu is up.
     */
    boolean menuOpen = true;
    PopupMenu popupMenu;

    public FileBrowserAdapter(Activity activity, ArrayList<File> files) {
        this.activity = activity;
        this.files = files;
    }

    public void setFiles(ArrayList<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    public interface FileMenuListener {
        void onFileMenuItemSelected(String text, int position, String currentPath, String filePath);
    }

    public void setCurrentPath(String currentPath) {
        // Only stored here; the path row shows the new value the next time it is bound, e.g. after
        // setFiles.
        this.currentPath = currentPath;
    }

    public File getFile(int index) {
        File file = null;
        try {
            // Shifts by one for the path row: index 1 gives files[0], and index 3 gives files[2].
            file = this.files.get(index - 1);
        } catch (Exception e) {
            file = this.files.get(0);
        }
        return file;
    }

    public void setFileMenuListener(FileMenuListener listener) {
        this.listener = listener;
    }


    public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_row_item, parent, false);
        return new FileViewHolder(view);
    }


    public void bindFileViewHolder(final FileViewHolder holder, final int position) {
        // The path row hides the more button and the count, then returns before any file is read.
        if (position == 0) {
            holder.fileName.setText("..." + currentPath);
            holder.fileType.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_folder_back));
            holder.moreButton.setVisibility(View.GONE);
            holder.fileCount.setVisibility(View.GONE);
            return;
        }
        // Shown again here because a recycled holder may last have shown the path row.
        holder.moreButton.setVisibility(View.VISIBLE);
        holder.fileCount.setVisibility(View.VISIBLE);
        final File file = getFile(position);
        holder.fileName.setText(file.getName());
        if (file instanceof FolderEntry) {
            FolderEntry folder = (FolderEntry) file;
            int songCount = folder.songCount;
            int subFolderCount = folder.subFolderCount;
            String string = "";
            if (songCount == 0 && subFolderCount == 0) {
                string = activity.getString(R.string.directoryIsEmpty);
            } else {
                // For example, 2 subfolders and 1 song give "2 subfolders, 1 media file" from the
                // resource strings. The comma is added only when both counts are positive.
                if (subFolderCount > 0) {
                    string = subFolderCount + " " + activity.getString(subFolderCount > 1 ? R.string.subfolders : R.string.subfolder);
                }
                if (subFolderCount > 0 && songCount > 0) {
                    string += (", ");
                }
                if (songCount > 0) {
                    string += (songCount + " " + activity.getString(songCount > 1 ? R.string.mediaFiles : R.string.mediaFile));
                }
            }
            holder.fileCount.setText(string);
            holder.fileCount.setVisibility(View.VISIBLE);
        } else {
            holder.fileCount.setVisibility(View.GONE);
            // For any other file, the title of a song stored at a matching path replaces the file
            // name. Songs with an id of -1 or below get the artist colour.
            Song song = SongRepository.getInstance(activity).getSongByPathLike(file.getAbsolutePath());
            if (song != null) {

                holder.fileName.setText(song.getTitle());
                if (song.getId() <= -1L) {
                    holder.fileName.setTextColor(activity.getResources().getColor(R.color.color_text_artist));
                } else {
                    holder.fileName.setTextColor(activity.getResources().getColor(R.color.white));
                }
            }
        }

        // The icon follows isDirectory on the file itself, not the FolderEntry check above.
        if (file.isDirectory())
            holder.fileType.setImageResource(R.drawable.ic_folder);
        else
            holder.fileType.setImageResource(R.drawable.ic_song_unknown);
        // This replaces the holder's own listener on the button, so a tap on it opens the popup
        // instead of reaching onItemClick. The listener captures the file and position of this
        // bind.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!menuOpen) return;
                // The theme wrapper gives the popup the CustomPopupTheme style.
                Context wrapper = new ContextThemeWrapper(activity, R.style.CustomPopupTheme);
                popupMenu = new PopupMenu(wrapper, holder.moreButton);
                menuOpen = false;
                popupMenu.getMenuInflater().inflate(R.menu.menu_option_folder, popupMenu.getMenu());
                // Folders drop the actions that apply only to single files.
                if (file.isDirectory()) {
                    popupMenu.getMenu().removeItem(R.id.action_edit_tags);
                    popupMenu.getMenu().removeItem(R.id.action_edit_song);
                    popupMenu.getMenu().removeItem(R.id.action_action_add_to_queue);
                    popupMenu.getMenu().removeItem(R.id.action_delete);
                    popupMenu.getMenu().removeItem(R.id.action_navigation_item_share);
                }
                popupMenu.show();
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        menuOpen = true;
                    }
                });
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // A folder reports position -1, its own path as currentPath and a null
                        // file path. A file reports its row position, its parent folder and its
                        // own path.
                        if (file.isDirectory()) {
                            listener.onFileMenuItemSelected(item.getTitle().toString(),
                                    -1, file.getAbsolutePath(), null );
                        } else {
                            listener.onFileMenuItemSelected(item.getTitle().toString(),
                                    position, file.getParent(), file.getAbsolutePath());
                        }
                        // Returning false reports the menu click as not consumed.
                        return false;
                    }
                });
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent, viewType);
    }

    @Override
    public void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFileViewHolder((FileViewHolder) holder, position);
    }

    @Override
    public int getDataCount() {
        // One more than the number of files, to make room for the path row.
        return files.size() + 1;
    }

    @Override
    public int getDataItemViewType(int index) {
        return 0;
    }



    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView fileType;
        TextView fileName;
        TextView fileCount;
        ImageView moreButton;

        public FileViewHolder(View itemView) {
            super(itemView);
            fileType = (ImageView) itemView.findViewById(R.id.file_type);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            fileCount = (TextView) itemView.findViewById(R.id.count_file);
            moreButton = (ImageView) itemView.findViewById(R.id.action_more);
            moreButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // With no header view set, HeaderRecyclerAdapter passes the position unchanged, so the
            // path row arrives as 0 and files[n - 1] arrives as n.
            onItemClick(position, view);
        }
    }
}
