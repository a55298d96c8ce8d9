/*
 * Builds a save dialog from the save_name_dialog layout: a name field filled with originalName and
 * a spinner over the cut_file_types array, with ringtone preselected. Only Save hands the caller's
 * Message on; Cancel closes without sending anything.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ohftsot.sicmu.playermusic.vplay.R;

/**
 * Asks for the name and kind of a cut file. Save sends the response with obj the name and arg1
 * the kind: 0 music, 1 alarm, 2 notification, 3 ringtone.
 */
public class SaveNameDialog {
    /**
     * Spinner position of ringtone; it matches only while cut_file_types keeps the order music,
     * alarm, notification, ringtone.
     */
    private static final int RINGTONE = 3;

    private final AlertDialog dialog;

    public SaveNameDialog(Context context, Resources resources, String originalName, final Message response) {
        View view = LayoutInflater.from(context).inflate(R.layout.save_name_dialog, null);
        final EditText nameText = (EditText) view.findViewById(R.id.filename);
        final Spinner typeSpinner = (Spinner) view.findViewById(R.id.ringtone_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                resources.getStringArray(R.array.cut_file_types));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setSelection(RINGTONE);
        nameText.setText(originalName);
        dialog = new AlertDialog.Builder(context)
                .setTitle(resources.getString(R.string.save_as))
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // obj receives the field's Editable text, a CharSequence, so a receiver
                        // that wants a String must call toString on it.
                        response.obj = nameText.getText();
                        // The spinner position is the kind code, 0 to 3 as listed above.
                        response.arg1 = typeSpinner.getSelectedItemPosition();
                        // Sends the Message to its target Handler, which reads obj and arg1 there.
                        response.sendToTarget();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
