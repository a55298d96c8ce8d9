/*
 * Builds an alert dialog with OK and Cancel buttons. Only OK calls the listener; Cancel or
 * dismissing the dialog closes it with no call.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks before something is deleted; the listener runs only on confirmation.
 */
public class DeleteConfirmDialog {
    public interface DeleteConfirmListener {
        void onConfirmed();
    }

    /**
     * Built once in the constructor, so every call to show reuses the same dialog.
     */
    private final AlertDialog dialog;

    public DeleteConfirmDialog(Context context, String title, String message, final DeleteConfirmListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The listener is called without a null check, so one must be given.
                        listener.onConfirmed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
