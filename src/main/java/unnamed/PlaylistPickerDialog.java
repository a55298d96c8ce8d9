/*
 * Shows the stored playlists in a RecyclerView together with a new-playlist button. onCreateDialog
 * builds the adapter, wires both click handlers and fills the list from PlaylistStore before the
 * dialog is returned. Picking a row reports that playlist and dismisses; the button dismisses and
 * reports a request for a new playlist. Both reports go to a listener set through
 * setPlaylistPickerListener.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;

public class PlaylistPickerDialog extends DialogFragment {

    private RecyclerView recyclerView;
    /**
     * Created anew in every onCreateDialog call. itemClickListener reads playlists from it by
     * position, so it must be set before any row can be tapped.
     */
    private PlaylistAdapter adapter;
    private PlaylistPickerListener listener;

    public static PlaylistPickerDialog newInstance() {
        PlaylistPickerDialog fragment = new PlaylistPickerDialog();
        return fragment;
    }

    /**
     * Like the item handler, this one dismisses even when no listener is set, for example after
     * the dialog was recreated.
     */
    private View.OnClickListener newPlaylistClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks the view id, so this handler acts only when attached to the new_playlist
            // button.
            if (v.getId() == R.id.new_playlist) {
                dismiss();
                if (listener != null) {
                    listener.onNewPlaylistClicked();
                }
            }
        }
    };

    /**
     * Maps the tapped position to a playlist through the adapter. The listener is called before
     * dismiss here, whereas the new-playlist handler dismisses first.
     */
    private BaseClickAdapter.OnItemClickListener itemClickListener = new BaseClickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position, View itemView) {
            Playlist playlist = adapter.getPlaylist(position);
            if (listener != null) {
                listener.onPlaylistPicked(playlist);
            }
            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = null;
        // Passing getTheme() builds the dialog with this fragment's theme.
        alertDialogBuilder = new AlertDialog.Builder(getActivity(), getTheme());
        adapter = new PlaylistAdapter(getActivity(), 1);
        adapter.setOnItemClickListener(itemClickListener);

        TextView title = new TextView(getActivity());
        title.setText(getString(R.string.choose_playlist));
        title.setTypeface(null, Typeface.BOLD);
        title.setBackgroundColor(Color.WHITE);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View playlistLayout = inflater.inflate(R.layout.fragment_playlist_picker, null);
        recyclerView = (RecyclerView) playlistLayout.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        ((Button) playlistLayout.findViewById(R.id.new_playlist)).setOnClickListener(newPlaylistClickListener);
        alertDialogBuilder.setView(playlistLayout);

        // Runs after the adapter is attached to the RecyclerView, and loads on the main thread
        // while the dialog is being built.
        loadPlaylists();
        return alertDialogBuilder.create();
    }

    /**
     * Copies the store's result into a new list before handing it to the adapter.
     */
    private void loadPlaylists() {
        List<Playlist> playlists = new ArrayList<>();
        playlists.addAll(PlaylistStore.getInstance(getActivity()).getPlaylists(-1));
        adapter.setPlaylists(playlists);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Not kept in saved state, so a recreated dialog has no listener, and both click handlers then
     * only dismiss.
     */
    public void setPlaylistPickerListener(PlaylistPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public interface PlaylistPickerListener {
        void onNewPlaylistClicked();

        void onPlaylistPicked(Playlist playlist);
    }

}
