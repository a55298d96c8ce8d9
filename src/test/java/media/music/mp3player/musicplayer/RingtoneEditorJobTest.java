/*
 * Exercises the ringtone editor on generated sound files: a WAV is cut through
 * RingtoneEditActivity's start and end fields and its save dialog, an MP3 is parsed and cut
 * directly with SoundFile, and a non-audio file is refused. The cut's length is checked by
 * decoding the result again with SoundFile. The first test also destroys the activity and checks
 * that the main looper is left with no scheduled task.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import media.music.mp3player.musicplayer.activities.RingtoneEditActivity;
import unnamed.SoundFile;
import unnamed.TestMediaStore;
import unnamed.TestViews;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditorJobTest {
    private static final int RATE = 8000;

    /** A 16-bit mono PCM WAV of the given seconds of a tone. */
    static File wav(File file, int seconds) throws Exception {
        // Two bytes per 16-bit mono sample, so 10 seconds at 8000 Hz gives 160000 data bytes.
        int bytes = RATE * seconds * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian while WAV fields are little-endian, hence every
            // reverseBytes; the RIFF size counts the 36 header bytes after this field plus the
            // data.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format tag 1 (PCM) and one channel, then the sample rate, a byte rate of 16000 per
            // second, a block of 2 bytes and 16 bits per sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            out.writeInt(Integer.reverseBytes(RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (int i = 0; i < RATE * seconds; i++) {
                // A sine of 440 cycles per second at amplitude 8000, well inside the 16-bit range.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / RATE))));
            }
        }
        return file;
    }

    private static void type(EditText field, String text) {
        // In touch mode requestFocus succeeds only for a field focusable in touch mode; focusing
        // before setting the text mirrors a user typing into it.
        field.setFocusableInTouchMode(true);
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    @Test
    public void cutsTheSelectedPartOfAWavAndSavesItAsARingtone() throws Exception {
        TestMediaStore.install();
        File input = wav(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.wav"), 10);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(input.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(input.getPath()))
                .putExtra("song_name", "Tone").putExtra("artist_name", "Test").putExtra("album_id", 1L);
        ActivityController<RingtoneEditActivity> controller = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup();
        RingtoneEditActivity activity = controller.get();
        EditText start = activity.findViewById(R.id.starttext);
        EditText end = activity.findViewById(R.id.endtext);
        // The end field is filled once the file has been read; a value above 9 shows the whole
        // 10-second file was measured.
        TestViews.await(() -> end.getText().length() > 0 && Double.parseDouble(end.getText().toString()) > 9);
        assertTrue("the waveform spans the screen without ads", activity.findViewById(R.id.wave_background).getLayoutParams().width > 0);

        type(start, "2.00");
        type(end, "5.00");
        activity.findViewById(R.id.btn_save_preview).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving finishes asynchronously, so the test waits until the result intent carries the
        // saved file's path.
        TestViews.await(() -> shadowOf(activity).getResultIntent() != null && shadowOf(activity).getResultIntent().hasExtra("result"));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SoundFile cut = SoundFile.create(shadowOf(activity).getResultIntent().getStringExtra("result"), null);
        // Seconds are frames times samples per frame divided by the sample rate; the 2.00 to 5.00
        // selection should give 3, with 0.15 s allowed for rounding.
        double seconds = cut.getNumFrames() * (double) cut.getSamplesPerFrame() / cut.getSampleRate();
        assertEquals(3.0, seconds, 0.15);

        controller.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After destroy and a second of idling, no callback may remain queued on the main looper.
        assertEquals("no task keeps rescheduling itself", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void anMp3IsReadFrameByFrameAndItsCutKeepsWholeFrames() throws Exception {
        File mp3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.mp3");
        TestMediaStore.mp3(mp3);
        SoundFile sound = SoundFile.create(mp3.getPath(), null);
        // The asserted values describe MPEG-1 Layer III frames of 1152 samples at 44100 Hz and 128
        // kbit/s.
        assertEquals(100, sound.getNumFrames());
        assertEquals(44100, sound.getSampleRate());
        assertEquals(1152, sound.getSamplesPerFrame());
        assertEquals(128, sound.getBitrate());

        File cut = new File(mp3.getParent(), "cut.mp3");
        sound.writeSegment(cut, 10, 20);
        // The cut holds 20 frames of 417 bytes, matching 144 × 128000 ÷ 44100 ≈ 417.96 rounded
        // down for an unpadded frame, so only whole frames are copied.
        assertEquals(20 * 417, cut.length());
        assertEquals(20, SoundFile.create(cut.getPath(), null).getNumFrames());
    }

    @Test
    public void aFileOfAnotherKindIsRefusedWithItsExtension() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        assertTrue(text.createNewFile());
        RingtoneEditActivity activity = Robolectric.buildActivity(RingtoneEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(text.getPath())).putExtra("song_name", "Notes")).setup().get();
        TestViews.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The message is the localized bad-extension text followed by a space and the file's
        // extension.
        assertEquals(activity.getString(R.string.bad_extension_error) + " txt",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
