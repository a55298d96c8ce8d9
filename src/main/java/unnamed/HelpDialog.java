package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.ohftsot.sicmu.playermusic.vplay.R;

/**
 * Explains the cut editor. Shown by itself on the first launches, or when asked for with the
 * guide button; only an asked-for one closes on a touch outside it.
 */
public class HelpDialog {
    private final AlertDialog dialog;

    public HelpDialog(Activity activity, boolean asked) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.help_cut_file_title)
                .setMessage(R.string.help_cut_file_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setCanceledOnTouchOutside(asked);
    }

    public void show() {
        dialog.show();
    }
}
