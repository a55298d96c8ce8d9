/*
 * Offers 5, 15, 30 or 60 minutes and schedules a stop through one main-thread Handler shared by
 * all instances. The static pending runnable is the single scheduled stop. Picking a time cancels
 * the earlier stop before posting the new one, and when the runnable runs it starts the service
 * with the stop action.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ohftsot.sicmu.playermusic.vplay.R;

import media.music.mp3player.musicplayer.PlaybackService;

/**
 * Stops playback after the chosen number of minutes.
 */
public class SleepTimerDialog {
    private static final int[] MINUTES = {5, 15, 30, 60};
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared across dialogs, so only the latest choice is pending at any time.
     */
    private static Runnable pending;
    private final AlertDialog dialog;

    public SleepTimerDialog(final Context context) {
        String[] labels = new String[MINUTES.length];
        for (int i = 0; i < MINUTES.length; i++) {
            labels[i] = context.getString(R.string.minutes, MINUTES[i]);
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.action_sleep_timer)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Picking 15 gives 15 * 60000 = 900000 ms, and the long multiplier keeps
                        // the product a long. The delayed runnable keeps the application context,
                        // not the dialog's context.
                        schedule(context.getApplicationContext(), MINUTES[which] * 60000L);
                    }
                })
                .create();
    }

    static void schedule(final Context context, long delayMillis) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, PlaybackService.class)
                        .setAction("media.music.mp3player.musicplayer.ACTION_STOP"));
            }
        };
        handler.postDelayed(pending, delayMillis);
    }

    public void show() {
        dialog.show();
    }
}
