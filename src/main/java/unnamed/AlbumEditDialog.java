/*
 * Shows a dialog for editing an album's title, artist and year and for choosing a new cover image,
 * then passes the edited values to a registered listener. newInstance packs the album's fields
 * into the arguments, onCreate rebuilds an Album from them, and onCreateDialog fills the inputs
 * from that Album, so the dialog has to be created through newInstance. Tapping the cover action
 * starts a system image picker, and onActivityResult turns the chosen image into a file path in
 * coverPath and previews it. On OK, validateInput decides whether the listener is called with
 * coverPath and the trimmed text fields.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AlbumEditDialog extends DialogFragment {

    /**
     * Stores the album as plain values in the argument bundle rather than keeping the object, so
     * they are still there if the framework recreates the fragment; the keys must match the ones
     * read back in onCreate.
     */
    public static AlbumEditDialog newInstance(Album album) {
        AlbumEditDialog dialog = new AlbumEditDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("id", album.getId());
        bundle.putString("name", album.getName());
        bundle.putString("artist", album.getArtist());
        bundle.putInt("year", album.getYear());
        bundle.putInt("track_count", album.getTrackCount());
        dialog.setArguments(bundle);
        return dialog;
    }

    private EditText titleInput;
    private EditText artistInput;
    private EditText yearInput;
    private ImageView coverView;
    private Album album;

    private Activity activity;
    private AlbumEditListener listener;
    private String coverPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so the listener receives an empty path when no cover was picked.
        coverPath = "";
        Bundle bundle = getArguments();
        // album is only built from arguments, and onCreateDialog reads album without a null check,
        // so a dialog made without arguments cannot build its view.
        if (bundle != null) {
            long id = bundle.getLong("id");
            String name = bundle.getString("name");
            String artist = bundle.getString("artist");
            int year = bundle.getInt("year");
            int trackCount = bundle.getInt("track_count");
            album = new Album(id, name, artist, year, trackCount);
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Adds the fragment with a commit that allows state loss instead of the default show; if
        // the manager still throws IllegalStateException the dialog is simply not shown.
        try {
            // Make the call allowing state loss
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    private int coverSize;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The cover preview is square: this one pixel size is used as both width and height when
        // loading the stored art and when scaling a picked bitmap.
        coverSize = activity.getResources().getDimensionPixelSize(R.dimen.art_size);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //noinspection ConstantConditions we know an activity already
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_album_editor_dialog, null);
        builder.setView(view);

        // The title field is looked up with the support library's R id, unlike the other fields,
        // which use the app's own R.
        titleInput = (EditText) view.findViewById(android.support.v4.R.id.title);
        artistInput = (EditText) view.findViewById(R.id.artist);
        yearInput = (EditText) view.findViewById(R.id.year);
        coverView = (ImageView) view.findViewById(R.id.img_cover_review);

        titleInput.setText(album.getName());
        artistInput.setText(album.getArtist());
        // The year is shown as its decimal text, so a year of 0 appears as "0" rather than an
        // empty field.
        yearInput.setText(String.valueOf(album.getYear()));

        // Ids of -1 or lower mark albums that cannot be edited: the inputs are disabled, a message
        // is shown and the cover action gets no click listener; the OK handler also skips the
        // listener for these ids.
        if (album.getId() <= -1) {
            view.findViewById(R.id.tv_message_cannot_edit).setVisibility(View.VISIBLE);
            titleInput.setEnabled(false);
            artistInput.setEnabled(false);
            yearInput.setEnabled(false);
        } else {
            view.findViewById(R.id.action_edit_cover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pickPhoto = new Intent();
                    pickPhoto.setType("image/*");
                    pickPhoto.setAction(Intent.ACTION_PICK);
                    startActivityForResult(Intent.createChooser(pickPhoto, activity.getString(R.string.select_picture)), pickImageRequest);
                }
            });
        }

        // Shows the album's current cover at coverSize by coverSize, passing the unknown-album
        // drawable to the loader as the fallback image.
        AlbumArtLoader.getInstance().loadAlbumArt(album.getId(), coverView, coverSize, coverSize, ArtOptions.getUnknownAlbumDrawable(activity));

        view.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput returns true when a field is rejected; the dialog then stays open
                // with the error shown on that field.
                if (validateInput()) return;
                // The listener fires only for editable albums (id above -1); dismiss runs either
                // way, so OK on a disabled album just closes the dialog.
                if (listener != null && titleInput != null && artistInput != null && yearInput != null &&
                        album.getId() > -1) {
                    listener.onAlbumEdited(album, coverPath, titleInput.getText().toString().trim(),
                            artistInput.getText().toString().trim(), yearInput.getText().toString().trim());
                }
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Request code passed with the picker intent.
     */
    private final int pickImageRequest = 1234;

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves coverPath and the preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri selectedImage = data.getData();
            if (selectedImage == null) {
                return;
            }
            // Picker URIs can end in a typed segment such as "image:42", where the part after the
            // colon is the media id, giving "42"; a plain last segment such as "42" is used as it
            // is.
            String id;
            if (data.getData().getLastPathSegment().contains(":")) {
                id = data.getData().getLastPathSegment().split(":")[1];
            } else {
                id = data.getData().getLastPathSegment();
            }
            // First looks the id up in the MediaStore images table for its DATA column, the file
            // path; if no row matches, resolveImagePath queries the picked URI itself.
            final String[] imageColumns = {MediaStore.Images.Media.DATA};
            try {
                Uri uri = getImageStoreUri();
                String selection = "_id=?";
                Cursor imageCursor = activity.getContentResolver()
                        .query(uri, imageColumns,
                                selection, new String[]{id}, null);

                if (imageCursor != null && imageCursor.moveToFirst()) {
                    int imageColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    coverPath = imageCursor.getString(imageColumnIndex);
                    imageCursor.close();
                } else {
                    if (imageCursor != null) imageCursor.close();
                    coverPath = resolveImagePath(activity, selectedImage);
                }
            } catch (Exception e) {
                return;
            }

            try {
                // Decodes the full picked image and scales it to a coverSize square without
                // filtering; if decoding fails, the error is printed and the old preview stays
                // while coverPath already holds the new path.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), selectedImage);
                if (bitmap != null) {
                    coverView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, coverSize, coverSize, false));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Queries the picked content URI directly for the DATA column and returns the first row's
     * value; exceptions propagate to the catch in onActivityResult.
     */
    private String resolveImagePath(Activity activity, Uri data) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(data, proj, null, null, null);
        cursor.moveToFirst();
        String imagePath = cursor.getString(cursor.getColumnIndex(proj[0]));
        if (cursor != null) {
            cursor.close();
        }
        return imagePath;
    }

    /**
     * Uses the internal images table when external storage is not mounted, otherwise the external
     * one.
     */
    private Uri getImageStoreUri() {
        Uri imageStore;
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            imageStore = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        } else {
            imageStore = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return imageStore;
    }

    /**
     * Checks run in order and stop at the first rejected field: empty title, a changed title that
     * matches an existing album, empty artist, empty year. Returns true on rejection and false
     * when all pass; the year is only checked for being non-empty. Leaving the title unchanged
     * skips the duplicate check.
     */
    private boolean validateInput() {
        String title = titleInput.getText().toString().trim();
        if (title.equals("")) {
            titleInput.setError(getActivity().getString(R.string.title_edit_tag_empty));
            return true;
        }
        if (!title.equals(album.getName())) {
            if (AlbumQuery.forArtist(getActivity(), "").hasAlbum(title)) {
                titleInput.setError(getActivity().getString(R.string.name_is_exist));
                return true;
            }
        }
        String artist = artistInput.getText().toString().trim();
        if (artist.equals("")) {
            artistInput.setError(getActivity().getString(R.string.artist_edit_tag_empty));
            return true;
        }
        String year = yearInput.getText().toString().trim();
        if (year.equals("")) {
            yearInput.setError(getActivity().getString(R.string.year_edit_tag_empty));
            return true;
        }
        return false;
    }

    /**
     * Must be set before OK is pressed, otherwise the edits are dropped when the dialog closes.
     */
    public void setListener(AlbumEditListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the album as it was, the picked cover path ("" when none) and the trimmed title,
     * artist and year text, called only for albums with id above -1.
     */
    public interface AlbumEditListener {
        void onAlbumEdited(Album original, String path, String title, String artist, String year);
    }
}
