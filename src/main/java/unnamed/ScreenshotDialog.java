/*
 * DialogFragment that builds its dialog from the fragment arguments each time it is created. It
 * shows the bitmap stored under arg_screen_to_share in an image view, with share and cancel
 * buttons.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.ohftsot.sicmu.playermusic.vplay.R;

/**
 * Shows the player's screenshot (argument arg_screen_to_share) and offers to share it.
 */
public class ScreenshotDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The bitmap comes from the arguments rather than a field, so the dialog can be rebuilt
        // after the fragment is recreated.
        final Bitmap bitmap = getArguments().getParcelable("arg_screen_to_share");
        ImageView image = new ImageView(getActivity());
        image.setImageBitmap(bitmap);
        return new AlertDialog.Builder(getActivity())
                .setView(image)
                .setPositiveButton(R.string.navigation_item_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity is read when the button is clicked, passing the activity the
                        // fragment is attached to at that moment.
                        MusicUtils.shareBitmap(getActivity(), bitmap);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
