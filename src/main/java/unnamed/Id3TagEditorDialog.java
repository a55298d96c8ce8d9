/*
 * Lets the user edit a song's title, artist, album, track number and genre. newInstance packs the
 * song's fields into the argument bundle, onCreate rebuilds a Song from it, and onCreateDialog
 * fills the fields and wires the buttons. OK checks that title, artist and album are not blank,
 * dismisses, and hands the text to SongTagWriter.updateSongTags on an AsyncTask. The numeric
 * result then picks between a broadcast plus listener call and one of several toasts.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.util.HashMap;

import media.music.mp3player.musicplayer.model.Song;

public class Id3TagEditorDialog extends DialogFragment {

    /**
     * Rebuilt from the arguments in onCreate, so it survives recreation. The listener is a plain
     * field and does not.
     */
    private Song song;

    private EditText titleField, artistField, albumField, trackNumberField, genreField;
    private TagsEditedListener listener;
    /**
     * Kept from onAttach because the result handler runs after the dialog has been dismissed, and
     * it needs a context for the broadcast and the toasts.
     */
    private Activity activity;

    public static Id3TagEditorDialog newInstance(Song song) {
        Id3TagEditorDialog dialogFragment = new Id3TagEditorDialog();
        Bundle args = new Bundle();
        args.putLong("id", song.getId());
        args.putString("title", song.getTitle());
        args.putString("artist", song.getArtist());
        args.putString("album", song.getAlbum());
        args.putLong("album_id", song.getAlbumId());
        args.putInt("track_number", song.getTrackNumber());
        args.putString("data", song.getPath());
        // The year is stored under the key "is_music". onCreate must read the same keys back, so
        // any key renamed here must be renamed there too.
        args.putInt("is_music", song.getYear());
        dialogFragment.setArguments(args);
        return dialogFragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are present whenever the dialog was made through newInstance.
        if (args != null) {
            long id = args.getLong("id");
            String title = args.getString("title");
            String artist = args.getString("artist");
            String album = args.getString("album");
            String data = args.getString("data");
            long album_id = args.getLong("album_id");
            int track_number = args.getInt("track_number");
            int is_music = args.getInt("is_music");
            song = new Song(id, title, artist, album, album_id, track_number, 0L, data, true, is_music);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The genre is not in the arguments, so it is looked up by song id each time the dialog is
        // built.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        //CAN read genre name of song
        song.setGenre(SongTagWriter.getGenreNameForSong(getActivity(), song.getId()));
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_id3_tag_editor_dialog, null);
        dialogBuilder.setView(dialogView);

        titleField = (EditText) dialogView.findViewById(android.support.v4.R.id.title);
        artistField = (EditText) dialogView.findViewById(R.id.artist);
        albumField = (EditText) dialogView.findViewById(R.id.album);
        trackNumberField = (EditText) dialogView.findViewById(R.id.track_number);
        genreField = (EditText) dialogView.findViewById(R.id.genre);
        TextView fileName = (TextView) dialogView.findViewById(R.id.file_name);

        titleField.setText(song.getTitle());
        artistField.setText(song.getArtist());
        albumField.setText(song.getAlbum());
        // The track number is shown as its decimal text, so a song without one shows "0".
        trackNumberField.setText(String.valueOf(song.getTrackNumber()));
        genreField.setText(song.getGenre());

        // Only the last path segment is shown, for example "/sdcard/Music/a.mp3" shows "a.mp3".
        if (song.getPath() != null) {
            fileName.setText(new File(song.getPath()).getName());
        }

        // Ids of -1 or below make the cannot-edit message visible and disable all five fields.
        if (song.getId() <= -1) {
            //CANNOT WRITE AUDIO FILE
            dialogView.findViewById(R.id.tv_message_cannot_edit).setVisibility(View.VISIBLE);
            titleField.setEnabled(false);
            artistField.setEnabled(false);
            albumField.setEnabled(false);
            trackNumberField.setEnabled(false);
            genreField.setEnabled(false);
        }
        dialogView.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialogView.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateFields returns true when a required field is blank. The click then stops
                // here, and the dialog stays open with the error shown.
                if (validateFields(getActivity())) return;
                dismiss();
                // The activity is captured before the task starts, so saveTags receives the same
                // context even though the work runs later on a background thread.
                final Activity context = getActivity();
                new AsyncTask<Object, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Object... params) {
                        // Any exception while saving becomes 126, so it produces the same
                        // not-supported toast as a 126 result from SongTagWriter.
                        try {
                            return saveTags(context);
                        } catch (Exception ignored) {
                        }
                        return 126;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        handleSaveResult(integer);
                    }

                    // Maps the result code to feedback. 125 sends the EDIT_TAGS broadcast with the
                    // song id and notifies the listener; 126 shows the not-supported toast; 120
                    // shows the genre toast; any other code shows the failure toast.
                    void handleSaveResult(Integer integer) {
                        super.onPostExecute(integer);
                        // 125 is the success code; the broadcast is always sent, and the
                        // listener is called when one is set.
                        if (integer == 125) {
                            Intent intent = new Intent("com.music.mp3player.musicplayer.EDIT_TAGS");
                            intent.putExtra("song_id", song.getId());
                            activity.sendBroadcast(intent);
                            if (listener != null) {
                                // A listener failure is caught and reported with the failure
                                // toast, even though the tags were already written.
                                try {
                                    listener.onTagsEdited();
                                } catch (Exception ignored) {
                                    ignored.printStackTrace();
                                    try {
                                        Toast.makeText(activity, activity.getString(R.string.tags_edition_failed), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (integer == 126) {
                            Toast.makeText(activity, activity.getString(R.string.not_support_change), Toast.LENGTH_SHORT).show();
                        } else if (integer == 120) {
                            Toast.makeText(activity, activity.getString(R.string.not_support_change_genre), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.tags_edition_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        return dialog;
    }

    /**
     * Sends the raw, untrimmed text of all five fields under the keys title, artist, album, track
     * and genre. The track number goes as text and is not parsed here, and the code from
     * updateSongTags is returned unchanged.
     */
    private int saveTags(Context context) {
        HashMap<String, String> args = new HashMap<>();
        args.put("title", titleField.getText().toString());
        args.put("artist", artistField.getText().toString());
        args.put("album", albumField.getText().toString());
        args.put("track", trackNumberField.getText().toString());
        args.put("genre", genreField.getText().toString());
        return SongTagWriter.updateSongTags(context, song, args);
    }

    /**
     * Checks title, then artist, then album, so only the first blank field gets an error. Track
     * number and genre may be left empty.
     */
    private boolean validateFields(Context context) {
        if (titleField.getText().toString().trim().equals("")) {
            titleField.setError(context.getString(R.string.title_edit_tag_empty));
            return true;
        }

        if (artistField.getText().toString().trim().equals("")) {
            artistField.setError(context.getString(R.string.artist_edit_tag_empty));
            return true;
        }

        if (albumField.getText().toString().trim().equals("")) {
            albumField.setError(context.getString(R.string.album_edit_tag_empty));
            return true;
        }
        return false;
    }

    public void setTagsEditedListener(TagsEditedListener listener) {
        this.listener = listener;
    }


    public interface TagsEditedListener {
        void onTagsEdited();
    }
}
