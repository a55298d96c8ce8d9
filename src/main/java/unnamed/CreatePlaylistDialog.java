/*
 * Shows a dialog that asks for a playlist name and either creates a playlist or renames an
 * existing one through AppConstants, then notifies an optional listener. setRenameTarget switches
 * it into rename mode before the dialog is built. The rename target survives recreation through
 * the saved-state bundle, but the listener does not. Names are trimmed and checked against
 * PlaylistStore before anything is written.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;

public class CreatePlaylistDialog extends DialogFragment {

    /**
     * Called with onPlaylistCreated after both a successful create and a successful rename. It is
     * not saved, so a dialog recreated by the framework notifies nobody.
     */
    private PlaylistChangeListener listener;
    private boolean renaming = false;
    private Playlist playlist;


    public static CreatePlaylistDialog newInstance(Object ids) {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        return dialog;
    }

    /**
     * Must be called before onCreateDialog runs, since the title, prefilled name and OK behaviour
     * are all chosen there; the target is kept in the saved state.
     */
    public void setRenameTarget(boolean shouldRename, Playlist playlist) {
        renaming = shouldRename;
        this.playlist = playlist;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new ArrayList<>();
        // A dialog recreated by the framework, for example on rotation, keeps its rename target.
        if (savedInstanceState != null && savedInstanceState.containsKey("playlist_id")) {
            renaming = savedInstanceState.getBoolean("renaming");
            // Only the id and title are restored, which is all the rename path and validateName
            // use.
            playlist = new Playlist(savedInstanceState.getLong("playlist_id"), savedInstanceState.getString("playlist_title"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no playlist nothing is written, so a recreated create-mode dialog skips the restore
        // branch in onCreate and keeps renaming at its default of false.
        if (playlist != null) {
            outState.putBoolean("renaming", renaming);
            outState.putLong("playlist_id", playlist.getId());
            outState.putString("playlist_title", playlist.getTitle());
        }
    }

    /**
     * Commits with commitAllowingStateLoss, so showing after the activity has saved its state does
     * not throw. An IllegalStateException from the transaction is swallowed, and the dialog is
     * then simply not shown.
     */
    @Override
    public void show(final FragmentManager mgr, final String tag) {
        try {
            final FragmentTransaction transaction = mgr.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (final IllegalStateException e) {

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflating against a throwaway LinearLayout with attachToRoot false applies the layout
        // root's layout parameters without attaching the view to any parent.
        final View dialogLayout = inflater.inflate(R.layout.create_playlist_dialog,
                new LinearLayout(getActivity()), false);

        final EditText nameField = (EditText) dialogLayout.findViewById(R.id.playlist_name);
        // Both a rename flag and a target are required. Otherwise the layout keeps its default
        // title and an empty name field.
        if (renaming && playlist != null) {
            TextView mTextView = (TextView) dialogLayout.findViewById(R.id.tv_title);
            mTextView.setText(getActivity().getString(R.string.rename_playlist));
            nameField.setText(this.playlist.getTitle());
            nameField.requestFocus(View.FOCUS_UP);
        }
        // Setup the AlertDialog
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .create();

        // Set on click listeners for the dialog buttons
        dialogLayout.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty result means validateName rejected the name and already set an error on
                // the field, so the dialog stays open for another try.
                String playlistName = validateName(nameField);
                if (!playlistName.equals("")) {
                    if (renaming) {
                        AppConstants.renamePlaylist(getActivity(), playlistName, playlist);
                        if (listener != null) {
                            listener.onPlaylistCreated();
                        }
                    } else {
                        AppConstants.createPlaylist(getActivity(), playlistName);
                        if (listener != null) {
                            listener.onPlaylistCreated();
                        }
                    }
                    // Reached only with an accepted name, so an invalid entry never closes the
                    // dialog.
                    dialog.dismiss();
                }
            }
        });
        dialogLayout.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public void setPlaylistChangeListener(PlaylistChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Trims first, then rejects an empty name, then accepts an unchanged name while renaming, then
     * rejects a name already in PlaylistStore. Example: renaming "Road" with " Road " typed trims
     * to "Road", which equals the title, so it is accepted without the existence check that would
     * otherwise find the playlist itself.
     */
    private String validateName(EditText nameField) {
        String playlistName = nameField.getText().toString().trim();
        if (playlistName.equals("")) {
            nameField.setError(nameField.getContext().getString(R.string.playlistNameEmpty));
            return "";
        } else if (renaming && playlist != null && playlistName.equals(playlist.getTitle())) {
            return playlistName;
        } else if (PlaylistStore.getInstance(getActivity()).playlistExists(playlistName)) {
            nameField.setError(nameField.getContext().getString(R.string.playlistNameExist));
            return "";
        }
        return playlistName;
    }

    public interface PlaylistChangeListener {
        void onPlaylistCreated();
    }

}
