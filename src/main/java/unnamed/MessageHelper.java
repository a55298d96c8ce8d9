package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells the user that a list is empty.
 */
public class MessageHelper {
    public static void showEmptyNotice(Context context, int title, int message, int option) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(option, null).show();
    }
}
