/*
 * Lets the user mark a start and end on the waveform of an audio file, preview the result, and
 * write it to a new file registered in the media store. onCreate takes a file path from the intent
 * data, or the word "record" to launch a recorder first. loadAudioFile then runs two threads at
 * once: one prepares the MediaPlayer, the other decodes the file into a SoundFile. Their results
 * come back to the UI thread through the shared DismissHandler. All positions (startPos, endPos,
 * maxPos, offset) are waveform pixels at the current zoom and are converted to seconds,
 * milliseconds or frames only when needed. redraw keeps the markers, scroll position and playback
 * cursor in step. Saving runs from the name dialog to saveRingtone, then SaveThread, then
 * onSaveFinished.
 */
package media.music.mp3player.musicplayer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Locale;

import media.music.mp3player.musicplayer.cutfile.MarkerView;
import media.music.mp3player.musicplayer.cutfile.WaveformView;

import unnamed.BackgroundUtils;
import unnamed.SoundFile;
import unnamed.SaveNameDialog;
import unnamed.HelpDialog;
import unnamed.PlaybackState;
import unnamed.LaunchTracker;
import unnamed.AudioFileInfo;
import unnamed.MusicUtils;

/**
 * Receives drag, key and focus events from the two MarkerViews and touch, fling and draw events
 * from the WaveformView. Each callback updates the shared pixel fields and then calls redraw.
 */
public class RingtoneEditActivity extends Activity implements MarkerView.MarkerListener, WaveformView.WaveformListener {

    Context appContext;
    private WaveformView waveform;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private TextView startText;
    private TextView endText;
    private TextView audioNameText;
    private TextView previewSizeText;
    private TextView previewTimerText;
    private ImageView waveBackground;
    private NativeExpressAdView adView;
    private ImageView ffwdButton;
    private ImageView rewindButton;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView backButton;
    private LinearLayout trimButton;
    private SeekBar previewSeekBar;
    private LinearLayout middleButton;
    private ImageView savePreviewButton;
    private ImageView guideButton;
    private ImageView startBackButton;
    private ImageView startAheadButton;
    private ImageView endBackButton;
    private ImageView endAheadButton;
    private ImageView previewPlayButton;
    private ImageView playButton;
    private ImageView stopButton;
    private MediaPlayer mediaPlayer;
    private ProgressDialog progressDialog;
    private SoundFile soundFile;
    private File audioFile;
    private String outputPath;
    private String artistName;
    private String songTitle;
    private String fileExtension;
    private String tempFilePath;
    private Uri tempUri;
    /**
     * Set while a marker is moved with keys and cleared on key up or focus change; while it is
     * set, onWaveformDraw does not keep redrawing just to ease the scroll toward offsetGoal.
     */
    private boolean markerDragging;
    /**
     * True between touch start and touch end on the waveform or a marker; while set, redraw
     * neither applies fling nor eases the scroll, and setScrollOffset ignores new goals.
     */
    private boolean touching;
    /**
     * Value of arg1 from the save-name dialog's reply; onSaveFinished maps 3 to ringtone, 2 to
     * notification, 1 to alarm and 0 to music.
     */
    private int outputType;
    /**
     * Cleared by every initViews call so that the next redraw sets the absolute layout params of
     * the background and the waveform exactly once.
     */
    private boolean layoutReady;
    /**
     * 0 keeps only the selection, 1 removes it (keeps 0..start and end..max), 2 writes 0..end
     * followed by start..max, so the selection appears twice.
     */
    private int editMode;
    /**
     * Last positions written into the time fields; -1 forces RefreshTask to rewrite them, as after
     * a layout rebuild or a new decode.
     */
    private int lastEndShown;
    private int lastStartShown;
    private boolean startMarkerShown;
    private boolean endMarkerShown;
    /**
     * True while decoding; cancelling the progress dialog clears it, DecodeProgressListener
     * returns it to the decoder, and DecodeThread finishes the activity instead of showing the
     * waveform when it is false.
     */
    private boolean loading;
    private boolean playing;
    /**
     * Scroll speed taken from a fling, with its sign flipped; each redraw moves offset by a
     * thirtieth of it and lowers it by 80 until it reaches zero.
     */
    private int flingVelocity;
    /**
     * True when the current playback was started by the preview button; it decides which button
     * shows the pause icon and whether playbackState gets an offset.
     */
    private boolean previewMode = false;

    private PlaybackState playbackState;
    /**
     * Set by pausePlayback so that the next togglePlayback resumes the player instead of preparing
     * the file again.
     */
    private boolean paused = false;
    private int blinkInterval = 300;
    private Handler blinkHandler = new Handler();
    private Handler progressHandler = new Handler();
    private InterstitialAd interstitialAd;
    private long lastProgressTime;
    /**
     * Kept in a field so that initViews can put the format line back after the views are rebuilt
     * on a configuration change.
     */
    private String infoText = "";
    /**
     * The intent data as a string: a file path, or "record". After a recording it is replaced by
     * the recorded file's path.
     */
    private String inputData;
    private int startPos;
    private int endPos;
    private int maxPos;
    /**
     * offset is the pixel at the left edge of the visible waveform; offsetGoal is where it should
     * end up, and redraw moves offset toward it step by step.
     */
    private int offset;
    private int offsetGoal;
    /**
     * playbackStart and playbackEnd are milliseconds in the whole file; playbackOffset is the file
     * time at which the player's data source begins, so player position plus playbackOffset gives
     * file time.
     */
    private int playbackStart;
    private int playbackEnd;
    private int playbackOffset;
    private float density;
    private int startDragOffset;
    private int endDragOffset;
    private int screenWidth;
    private int screenHeight;
    private float touchX;
    private int offsetAtTouch;
    private long touchDownTime;
    private DismissHandler handler;
    private TextView infoView;

    /**
     * Flashes the play button while playback is paused by toggling its visibility every
     * blinkInterval ms; it reposts itself until setBlinking(1) removes it.
     */
    private Runnable blinkTask = new Runnable() {
        public void run() {
            if (playButton.isShown()) {
                playButton.setVisibility(View.INVISIBLE);
                blinkHandler.postDelayed(blinkTask, blinkInterval);
            } else {
                playButton.setVisibility(View.VISIBLE);
                blinkHandler.postDelayed(blinkTask, blinkInterval);
            }
        }
    };


    /**
     * Moves the start back by a hundredth of a second, clamped at 0, e.g. "12.34" becomes 12.33.
     * Commas are replaced by dots because String.format uses the default locale, which may write a
     * comma that Double.parseDouble rejects. If the field cannot be parsed, it is refilled from
     * startPos.
     */
    View.OnClickListener startBackListener = new View.OnClickListener() {
        public void onClick(View sender) {
            try {
                double time = Double.parseDouble(startText.getText().toString());
                time -= 0.01;
                if (time < 0) time = 0;
                startPos = waveform.timeToPixels(time);
                startText.setText(String.format("%.2f", time).replace(",", "."));
                updateTimeDisplay();
                redraw();
            } catch (Exception e) {
                refreshStartText();
            }
        }
    };

    /**
     * Moves the end back by a hundredth of a second, but leaves everything unchanged if that would
     * put it before the value in the start field. A parse failure in either field refills the end
     * field from endPos.
     */
    View.OnClickListener endBackListener = new View.OnClickListener() {
        public void onClick(View sender) {
            try {
                double time = Double.parseDouble(endText.getText().toString());
                time -= 0.01;
                if (time < 0) time = 0;
                if (time < Double.parseDouble(startText.getText().toString().trim())) return;
                endPos = waveform.timeToPixels(time);
                endText.setText(String.format("%.2f", time).replace(",", "."));
                updateTimeDisplay();
                redraw();
            } catch (Exception e) {
                refreshEndText();
            }
        }
    };

    /**
     * Moves the start ahead by a hundredth of a second unless that passes the value in the end
     * field. The end marker stays where it is.
     */
    View.OnClickListener startAheadListener = new View.OnClickListener() {
        public void onClick(View sender) {
            try {
                double time = Double.parseDouble(startText.getText().toString());
                time += 0.01;
                if (time < 0) time = 0;
                if (time > Double.parseDouble(endText.getText().toString().trim())) return;
                startPos = waveform.timeToPixels(time);
                startText.setText(String.format("%.2f", time).replace(",", "."));
                updateTimeDisplay();
                redraw();
            } catch (Exception e) {
                refreshStartText();
            }
        }
    };

    /**
     * Moves the end ahead by a hundredth of a second unless its pixel position would pass maxPos,
     * the end of the file.
     */
    View.OnClickListener endAheadListener = new View.OnClickListener() {
        public void onClick(View sender) {
            try {
                double time = Double.parseDouble(endText.getText().toString());
                time += 0.01;
                if (time < 0) time = 0;
                if (maxPos < waveform.timeToPixels(time)) return;
                endPos = waveform.timeToPixels(time);
                endText.setText(String.format("%.2f", time).replace(",", "."));
                updateTimeDisplay();
                redraw();
            } catch (Exception e) {
                refreshEndText();
            }
        }
    };

    private Runnable progressTask = new Runnable() {
        public void run() {
            updatePlaybackProgress();
        }
    };

    private Runnable refreshTask = new RefreshTask();
    /**
     * Only the field that has focus is read, so text that RefreshTask writes into an unfocused
     * field never feeds back into the markers.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            if (startText.hasFocus()) {
                try {
                    // A start typed past the end marker is pinned to endPos. Text that does not
                    // parse yet, such as "12." while typing, is ignored and leaves the marker
                    // where it is.
                    int pos = waveform.timeToPixels(Double.parseDouble(startText.getText().toString()));
                    if (pos > endPos) {
                        startPos = endPos;
                    } else {
                        startPos = pos;
                    }
                    redraw();
                } catch (NumberFormatException e) {
                }
            }
            if (endText.hasFocus()) {
                try {
                    // The typed end is clamped into [startPos, maxPos]. For example, with startPos
                    // 300 and maxPos 2000, a value mapping to 2500 becomes 2000 and one mapping to
                    // 100 becomes 300.
                    if (maxPos < waveform.timeToPixels(Double.parseDouble(endText.getText().toString()))) {
                        endPos = maxPos;
                    } else if (startPos > waveform.timeToPixels(Double.parseDouble(endText.getText().toString()))) {
                        endPos = startPos;
                    } else
                        endPos = waveform.timeToPixels(Double.parseDouble(endText.getText().toString()));
                    redraw();
                } catch (NumberFormatException e) {
                }
            }
            updateTimeDisplay();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };
    private int viewWidth;
    private int markerTopOffset;
    private int markerBottomOffset;

    /**
     * formatTime returns an empty string until the waveform is ready; lastStartShown is still
     * updated, so a later change of startPos is needed before RefreshTask writes the field again.
     */
    private void refreshStartText() {
        startText.setText(formatTime(startPos));
        lastStartShown = startPos;
    }

    private void refreshEndText() {
        endText.setText(formatTime(endPos));
        lastEndShown = endPos;
    }

    /**
     * Requires intent data and a "song_name" extra (read in initViews). The handler and
     * playbackState must exist before initViews and the first redraw, which use them.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        tempFilePath = null;
        tempUri = null;
        mediaPlayer = null;
        playing = false;
        layoutReady = false;

        inputData = getIntent().getData().toString();

        soundFile = null;
        markerDragging = false;
        editMode = 0;

        // Recording is requested with code 1; onActivityResult loads the recorded file, so
        // loadAudioFile is skipped below for this case.
        if (inputData.equals("record")) {
            try {
                startActivityForResult(new Intent("android.provider.MediaStore.RECORD_SOUND"), 1);
            } catch (Exception e) {
                showErrorDialogRes(e, R.string.record_error);
            }
        }
        handler = new DismissHandler(this);
        playbackState = new PlaybackState();
        initViews();
        appContext = this;
        // Starts the 200 ms RefreshTask loop that copies marker positions into the time fields.
        handler.postDelayed(refreshTask, 200);

        if (!inputData.equals("record")) {
            loadAudioFile();
        }
        updateTimeDisplay();

        // Shows the help dialog on its own only while LaunchTracker reports not rated and fewer
        // than 3 launches.
        if (!LaunchTracker.isRated(this) && LaunchTracker.launchCount(this) < 3) {
            (new HelpDialog(this, false)).show();
        }
        // The interstitial is requested up front so that it may be loaded by the time a save
        // finishes. Closing it completes the save by returning the output path under "result" and
        // finishing.
        if (MusicUtils.enabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_fullads_id_save_cut));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Intent intent = new Intent();
                    intent.putExtra("result", outputPath);
                    setResult(Activity.RESULT_OK, intent);
                    Toast.makeText(appContext, R.string.save_success_message, Toast.LENGTH_SHORT).show();
                    closeActivity();
                }
            });
        }

    }

    @Override
    public void onPause() {
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundUtils.applyBackground(this, findViewById(R.id.layout_editor));
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Dismisses the dialog before the window goes away, and releases the player.
     */
    @Override
    public void onDestroy() {
        dismissProgressDialog();
        Log.i("RingtoneMaker", "EditActivity OnDestroy");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        // The self-rescheduling refresh, progress and blink tasks end with the screen.
        handler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        blinkHandler.removeCallbacksAndMessages(null);
        // tempFilePath is set only after a recording; both the file and its media store row are
        // removed. A failure is reported in a dialog.
        if (tempFilePath != null) {
            try {
                File file = new File(tempFilePath);
                boolean deleted = file.delete();
                if (!deleted) {
                    showErrorDialogRes(new Exception(), R.string.delete_tmp_error);
                }
                getContentResolver().delete(tempUri, null, null);
            } catch (Exception e) {
                showErrorDialogRes(e, R.string.delete_tmp_error);
            }
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Only messages without a callback reach handleMessage, so sendEmptyMessage(0) dismisses the
     * progress dialog while Runnables posted to the same handler just run. The weak reference
     * keeps queued messages from holding the activity.
     */
    static class DismissHandler extends Handler {

        private final WeakReference<RingtoneEditActivity> activityRef;

        public DismissHandler(RingtoneEditActivity activity) {
            this.activityRef = new WeakReference<RingtoneEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RingtoneEditActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.dismissProgressDialog();
            }
        }
    }

    /**
     * Skips the dismiss once the activity is destroyed, since its window is gone by then.
     */
    private void dismissProgressDialog() {
        if (isDestroyed()) return;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Code 2 simply closes the editor. Code 1 is the recorder: a cancelled or empty result
     * finishes, otherwise the recording's media store path becomes the input and is loaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 2) {
            closeActivity();
        } else if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                finish();
                return;
            }
            if (intent == null) {
                finish();
                return;
            }
            tempUri = intent.getData();
            tempFilePath = getPathFromUri(tempUri);
            inputData = tempFilePath;
            loadAudioFile();
        }
    }

    /**
     * Rebuilds the whole layout for the new configuration. startPos and endPos survive in fields,
     * but the zoom level is restored 500 ms later by ZoomRestoreTask, after the new waveform view
     * exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int saveZoomLevel = waveform.getZoomLevel();
        super.onConfigurationChanged(newConfig);

        layoutReady = false;
        initViews();
        updateZoomButtons();
        handler.postDelayed(new ZoomRestoreTask(saveZoomLevel), 500);
    }

    /**
     * Space plays from the start marker, the same as a tap, or stops if already playing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                playbackState.setOffsetEnabled(false);
                setBlinking(1);
                playFromPosition(startPos);
                return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    class CancelListener
            implements DialogInterface.OnCancelListener {

        public void onCancel(DialogInterface dialog) {
            loading = false;
        }
    }

    /**
     * 1 stops the blinking and leaves the play button visible; any other value starts the blink
     * loop.
     */
    private void setBlinking(int status) {
        if (status == 1) {
            blinkHandler.removeCallbacks(blinkTask);
            playButton.setVisibility(View.VISIBLE);
        } else {
            blinkHandler.postDelayed(blinkTask, blinkInterval);
        }
    }

    /**
     * The length of the result is computed in pixels before conversion. Mode 0 uses the selection,
     * mode 1 the file minus the selection, mode 2 the file plus the selection. If pixels convert
     * to seconds in proportion, a 60 s file with 10–25 s selected shows 15:00, 45:00 and 75:00.
     * The text is left alone during playback.
     */
    private void updateTimeDisplay() {
        String timerText = "00:00";
        switch (editMode) {
            case 0:
                timerText = formatTime(endPos - startPos);
                break;
            case 1:
                timerText = formatTime(maxPos - (endPos - startPos));
                break;
            case 2:
                timerText = formatTime(maxPos + (endPos - startPos));
                break;
        }

        if (!playing) {
            previewSizeText.setText(timerText.replace(".", ":"));
        }
    }

    /**
     * Sets the window title to "title - artist" when an artist is known. It opens a cancelable
     * progress dialog and starts the player and decoder threads together; neither waits for the
     * other.
     */
    private void loadAudioFile() {
        audioFile = new File(inputData);
        fileExtension = getFileExtension(audioFile);

        AudioFileInfo fileInfo = new AudioFileInfo(this, inputData);

        songTitle = fileInfo.title;
        artistName = fileInfo.artist;
        String title = songTitle;

        if (artistName != null && artistName.length() > 0) {
            title += " - " + artistName;
        }
        this.setTitle(title);


        lastProgressTime = System.currentTimeMillis();
        loading = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show();

        DecodeProgressListener progressListener = new DecodeProgressListener();
        PlayerInitThread PlayerInitThread = new PlayerInitThread();
        PlayerInitThread.start();

        DecodeThread DecodeThread = new DecodeThread(progressListener);

        DecodeThread.start();
    }

    /**
     * Updates the dialog at most every 100 ms, scaling the fraction to the dialog's max (with the
     * default max of 100, 0.37 becomes 37). It returns loading, so after a cancel the decoder is
     * told false.
     */
    class DecodeProgressListener implements SoundFile.ProgressCallback {

        public boolean onProgress(double fractionComplete) {
            long now = System.currentTimeMillis();
            if (now - lastProgressTime > 100) {
                progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                lastProgressTime = now;
            }
            return loading;
        }
    }

    class RefreshTask implements Runnable {
        public void run() {

            // Every 200 ms, copies marker positions into the time fields unless the user is typing
            // in that field. lastStartShown and lastEndShown prevent rewriting unchanged text. The
            // task reschedules itself until onDestroy removes it.
            if (endPos != lastEndShown && !endText.hasFocus()) {
                refreshEndText();
            }
            if (startPos != lastStartShown && !startText.hasFocus()) {
                refreshStartText();
            }
            handler.postDelayed(refreshTask, 200);
        }
    }

    /**
     * Each redraw invalidates the waveform, which draws again and calls back here. The loop keeps
     * running while the scroll is still easing (and no key drag is active), while playing, or
     * while a fling is still moving.
     */
    @Override
    public void onWaveformDraw() {
        viewWidth = waveform.getMeasuredWidth();
        if (offsetGoal != offset && !markerDragging) {
            redraw();
        } else if (playing) {
            redraw();
        } else if (flingVelocity != 0) {
            redraw();
        }
    }

    /**
     * Records the touch point and the offset at that moment and stops any fling, so moves are
     * measured from a fixed start.
     */
    @Override
    public void onWaveformTouchStart(float x) {
        touching = true;
        touchX = x;
        offsetAtTouch = offset;
        flingVelocity = 0;
        touchDownTime = System.currentTimeMillis();
    }

    /**
     * Dragging left scrolls forward: touched at x 200 with offset 500, a finger at x 150 gives
     * offset 550, clamped to [0, maxPos].
     */
    @Override
    public void onWaveformTouchMove(float x) {
        offset = clampFrame((int) (offsetAtTouch + (touchX - x)));
        redraw();
    }

    /**
     * Setting offsetGoal to offset stops the easing from pulling the view back after a drag. Only
     * a touch shorter than 300 ms counts as a tap.
     */
    @Override
    public void onWaveformTouchEnd() {
        touching = false;
        offsetGoal = offset;
        long elapsedMsec = System.currentTimeMillis() - touchDownTime;
        // A short tap seeks (while playing) or starts playback at the tapped position
        if (elapsedMsec < 300) {
            if (playing) {
                // The tapped pixel becomes file milliseconds, and the seek subtracts
                // playbackOffset because the player's source may start mid-file: with a source
                // starting at 10000 ms, a tap at 12500 ms seeks to 2500. A tap outside the playing
                // range stops playback.
                int seekMsec = waveform.pixelsToMillis((int) (touchX + offset));
                if (seekMsec >= playbackStart &&
                        seekMsec < playbackEnd) {
                    mediaPlayer.seekTo(seekMsec - playbackOffset);
                } else {
                    stopPlayback();
                }
            } else {
                playbackState.setOffsetEnabled(false);
                setBlinking(1);
                playFromPosition((int) (touchX + offset));
            }
        }
    }

    /**
     * The sign is flipped so that a swipe to the left scrolls forward; redraw then applies and
     * slows the fling.
     */
    @Override
    public void onWaveformFling(float velocity) {
        touching = false;
        offsetGoal = offset;
        flingVelocity = (int) (-velocity);
        redraw();
    }

    /**
     * Both positions are saved so that moves can be applied as deltas from the drag start. The
     * keyboard is hidden so that a time field does not stay in edit mode during the drag.
     */
    @Override
    public void onMarkerTouchStart(MarkerView marker, float x) {
        touching = true;
        touchX = x;
        startDragOffset = startPos;
        endDragOffset = endPos;
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(marker.getWindowToken(), 0);
    }

    /**
     * Dragging the start marker shifts both ends by the same delta, so the selection keeps its
     * length until one end is clamped. The end marker moves alone and cannot go below the start:
     * with start 400 and end 600, a drag of -300 leaves the end at 400.
     */
    @Override
    public void onMarkerTouchMove(MarkerView marker, float x) {
        float delta = x - touchX;
        if (marker == startMarker) {
            startPos = clampFrame((int) (startDragOffset + delta));
            endPos = clampFrame((int) (endDragOffset + delta));
        } else {
            endPos = clampFrame((int) (endDragOffset + delta));
            if (endPos < startPos)
                endPos = startPos;
        }
        redraw();
    }

    @Override
    public void onMarkerTouchEnd(MarkerView marker) {
        touching = false;
        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    /**
     * Only sets the scroll goal to centre the marker; the redraw 100 ms later starts the easing
     * toward it.
     */
    @Override
    public void onMarkerFocusChanged(MarkerView marker) {
        markerDragging = false;
        if (marker == startMarker) {
            setScrollToStart();
        } else {
            setScrollToEnd();
        }
        handler.postDelayed(new UpdateProgressTask(), 100);
    }

    class UpdateProgressTask implements Runnable {
        public void run() {
            redraw();
        }
    }

    /**
     * Adds keyCode, as passed by MarkerView, to the position. Moving the start carries the end by
     * the same amount, and both are capped at maxPos.
     */
    @Override
    public void onMarkerRight(MarkerView marker, int keyCode) {
        markerDragging = true;
        if (marker == startMarker) {
            int saveStart = startPos;
            startPos += keyCode;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            endPos += (startPos - saveStart);
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            endPos += keyCode;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToEndMarker();
        }
        redraw();
    }

    @Override
    public void onMarkerKeyUp() {
        markerDragging = false;
        redraw();
    }

    /**
     * Moving the start left carries the end with it, by the amount the start actually moved after
     * clamping. When the end sits on the start, moving the end left pushes both together.
     */
    @Override
    public void onMarkerLeft(MarkerView marker, int keyCode) {
        markerDragging = true;
        if (marker == startMarker) {
            int saveStart = startPos;
            startPos = clampFrame(startPos - keyCode);
            endPos = clampFrame(endPos - (saveStart - startPos));
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            if (endPos == startPos) {
                startPos = clampFrame(startPos - keyCode);
                endPos = startPos;
            } else {
                endPos = clampFrame(endPos - keyCode);
            }
            scrollToEndMarker();
        }
        redraw();
    }

    /**
     * Receives the screen height in dp, not a density, and hides the ad row at 479 dp or less.
     */
    private void updateAdVisibility(float density) {
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.layout_ads);
        adsLayout.setVisibility(View.VISIBLE);
        if (density <= 479)
            adsLayout.setVisibility(View.GONE);
    }

    /**
     * Runs in onCreate and on every configuration change. It inflates the layout again and rewires
     * every listener, resets maxPos and the shown-position fields, and reattaches the decoded
     * SoundFile when one exists, so the waveform survives a rotation.
     */
    private void initViews() {
        setContentView(R.layout.editor);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        if (MusicUtils.enabled) {
            float dpHeight = metrics.heightPixels / metrics.density;
            updateAdVisibility(dpHeight);
        }
        int margin = screenHeight;
        markerTopOffset = (int) (10 * density);
        markerBottomOffset = (int) (10 * density);

        startText = (TextView) findViewById(R.id.starttext);
        startText.addTextChangedListener(textWatcher);
        endText = (TextView) findViewById(R.id.endtext);
        endText.addTextChangedListener(textWatcher);
        playButton = (ImageView) findViewById(R.id.play);
        playButton.setOnClickListener(playListener);
        findViewById(R.id.layout_play).setOnClickListener(playListener);
        stopButton = (ImageView) findViewById(R.id.stop);
        stopButton.setOnClickListener(stopListener);
        previewPlayButton = (ImageView) findViewById(R.id.play_preview);
        previewPlayButton.setOnClickListener(previewListener);
        previewSizeText = (TextView) findViewById(R.id.time_size_preview);
        previewTimerText = (TextView) findViewById(R.id.timer_current_preview);

        rewindButton = (ImageView) findViewById(R.id.rew);
        rewindButton.setOnClickListener(rewindListener);
        ffwdButton = (ImageView) findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(ffwdListener);

        zoomInButton = (ImageView) findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(zoomInListener);
        zoomInButton.bringToFront();

        zoomOutButton = (ImageView) findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(zoomOutListener);
        zoomOutButton.bringToFront();

        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(backListener);

        trimButton = (LinearLayout) findViewById(R.id.btn_trim);
        trimButton.setOnClickListener(trimListener);

        previewSeekBar = (SeekBar) findViewById(R.id.seekbar_preview);
        previewSeekBar.setOnTouchListener(touchListener);
        previewSeekBar.setOnSeekBarChangeListener(seekBarListener);

        middleButton = (LinearLayout) findViewById(R.id.btn_middle);
        middleButton.setOnClickListener(middleListener);
        guideButton = (ImageView) findViewById(R.id.btn_guide);
        guideButton.setOnClickListener(guideListener);

        savePreviewButton = (ImageView) findViewById(R.id.btn_save_preview);
        savePreviewButton.setOnClickListener(saveListener);

        startBackButton = (ImageView) findViewById(R.id.start_time_back);
        startBackButton.setOnClickListener(startBackListener);
        startAheadButton = (ImageView) findViewById(R.id.start_time_ahead);
        startAheadButton.setOnClickListener(startAheadListener);
        endBackButton = (ImageView) findViewById(R.id.end_time_back);
        endBackButton.setOnClickListener(endBackListener);
        endAheadButton = (ImageView) findViewById(R.id.end_time_ahead);
        endAheadButton.setOnClickListener(endAheadListener);
        waveBackground = (ImageView) findViewById(R.id.wave_background);
        updatePlayIcons();

        waveform = (WaveformView) findViewById(R.id.waveform);
        waveform.setListener(this);

        infoView = (TextView) findViewById(android.support.v4.R.id.info);
        infoView.setText(infoText);

        maxPos = 0;
        lastStartShown = -1;
        lastEndShown = -1;

        // On the first call the decode has not finished, so maxPos stays 0 until onAudioLoaded.
        if (soundFile != null) {
            waveform.setSoundFile(soundFile);
            waveform.setDensity(density);
            maxPos = waveform.getMaxPos();
        }

        startMarker = (MarkerView) findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(255F);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerShown = true;

        endMarker = (MarkerView) findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(255F);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerShown = true;
        audioNameText = (TextView) findViewById(R.id.audio_name);
        String audioName = getIntent().getExtras().getString("song_name");
        audioNameText.setText(audioName);
        redraw();
    }

    /**
     * Saving needs text in both time fields; otherwise a toast is shown and nothing else happens.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if(startText.getText().toString().trim().equals("")) {
                Toast.makeText(RingtoneEditActivity.this, getString(R.string.start_time_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            if(endText.getText().toString().trim().equals("")) {
                Toast.makeText(RingtoneEditActivity.this, getString(R.string.end_time_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            showSaveNameDialog();
        }
    };

    private View.OnClickListener guideListener = new View.OnClickListener() {
        public void onClick(View sender) {
            (new HelpDialog(RingtoneEditActivity.this, true)).show();
        }
    };

    /**
     * Returning true consumes the touch, so the preview seek bar cannot be dragged while
     * playbackState is not active.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return !playbackState.isActive();
        }
    };

    /**
     * Only user drags seek. Mode 0 seeks directly. Modes 1 and 2 ask playbackState which region
     * the progress falls in and may switch the player to another segment first. playing is cleared
     * before each playSegment call because that method stops playback instead of starting it when
     * playing is true.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                int region = playbackState.regionOf(progress);
                switch (editMode) {
                    case 0:
                        mediaPlayer.seekTo(progress);
                        break;

                    case 1:
                        if (region == 0) {

                            playbackState.setSuspended(false);
                            playing = false;
                            playbackState.setLooping(true);
                            playSegment(playbackState.isLooping(), 0, 0, startPos);
                            // When the source starts mid-file, the seek bar value is converted
                            // back to source time by subtracting the offset.
                            if (playbackState.hasOffset()) {
                                mediaPlayer.seekTo(progress - playbackState.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        } else if (region == 1) {
                            if (playbackState.hasOffset()) {
                                mediaPlayer.seekTo(progress - playbackState.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        } else if (region == 2) {
                            playbackState.setSuspended(true);
                            playing = false;
                            playbackState.setLooping(false);
                            // Region 2 of mode 1 plays only from the end marker to the file end,
                            // without looping into another part.
                            playSegment(playbackState.isLooping(), 0, endPos, maxPos);
                            if (playbackState.hasOffset()) {
                                mediaPlayer.seekTo(progress - playbackState.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        }
                        break;

                    case 2:
                        if (region == 0) {

                            playbackState.setSuspended(false);
                            playing = false;
                            playbackState.setLooping(true);
                            // Mode 2 counterpart: region 0 plays 0..endPos and then continues, and
                            // region 2 below plays startPos..maxPos once.
                            playSegmentAfterStart(playbackState.isLooping(), 0, 0, endPos);
                            if (playbackState.hasOffset()) {
                                mediaPlayer.seekTo(progress - playbackState.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        } else if (region == 1) {
                            if (playbackState.hasOffset()) {
                                mediaPlayer.seekTo(progress - playbackState.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        } else if (region == 2) {
                            playbackState.setSuspended(true);
                            playing = false;
                            playbackState.setLooping(false);
                            playSegmentAfterStart(playbackState.isLooping(), 0, startPos, maxPos);
                            if (playbackState.hasOffset()) {
                                mediaPlayer.seekTo(progress - playbackState.getOffset());
                            } else {
                                mediaPlayer.seekTo(progress);
                            }
                        }
                        break;
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Switching mode stops any playback, since the segments being previewed depend on the mode,
     * and recolours the waveform for the new mode.
     */
    private View.OnClickListener trimListener = new View.OnClickListener() {
        public void onClick(View sender) {
            editMode = 0;
            updateModeButtons();
            updateTimeDisplay();
            stopPlayback();
            waveform.setColorMask(editMode);
        }
    };

    private View.OnClickListener middleListener = new View.OnClickListener() {
        public void onClick(View sender) {
            editMode = 1;
            updateModeButtons();
            updateTimeDisplay();
            stopPlayback();
            waveform.setColorMask(editMode);
        }
    };

    /**
     * A preview that is still playing is stopped first, so that togglePlayback then plays the
     * whole file instead of pausing the preview.
     */
    private View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (playing && previewMode) {
                stopPlayback();
            }
            previewMode = false;
            togglePlayback();
        }
    };

    private View.OnClickListener stopListener = new View.OnClickListener() {
        public void onClick(View sender) {
            stopPlayback();
        }
    };

    /**
     * Preview plays what the saved file would contain. Any non-preview playback is stopped first
     * so that it is not merely paused.
     */
    private View.OnClickListener previewListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if(startText.getText().toString().trim().equals("")) {
                Toast.makeText(RingtoneEditActivity.this, getString(R.string.start_time_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            if(endText.getText().toString().trim().equals("")) {
                Toast.makeText(RingtoneEditActivity.this, getString(R.string.end_time_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            playButton.setImageResource(R.drawable.btn_play_cut_file);
            setBlinking(1);
            updateTimeDisplay();
            if (playing && !previewMode) {
                stopPlayback();
            }
            previewMode = true;

            switch (editMode) {
                case 0:
                    playFromPosition(startPos);
                    break;

                case 1:
                    // The seek bar max is the result length in ms: with a 60000 ms file and
                    // 10000–25000 ms selected, 60000 - 15000 = 45000. Playback goes 0..startPos
                    // and then, on completion, endPos..maxPos.
                    int startTime = waveform.pixelsToMillis(maxPos) - (waveform.pixelsToMillis(endPos) - waveform.pixelsToMillis(startPos));
                    playbackState.setStartPos(waveform.pixelsToMillis(startPos));
                    playbackState.setLooping(true);
                    playSegment(playbackState.isLooping(), startTime, 0, startPos);
                    break;

                case 2:
                    // For mode 2 the same numbers give 60000 + 15000 = 75000. Playback goes
                    // 0..endPos and then startPos..maxPos.
                    int minTime = waveform.pixelsToMillis(maxPos) + (waveform.pixelsToMillis(endPos) - waveform.pixelsToMillis(startPos));

                    playbackState.setStartPos(waveform.pixelsToMillis(endPos));
                    playbackState.setLooping(true);
                    playSegmentAfterStart(playbackState.isLooping(), minTime, 0, endPos);
                    break;

                default:
                    playFromPosition(startPos);
                    break;
            }
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View sender) {
            finish();
        }
    };

    /**
     * After zooming, the waveform holds the positions rescaled to the new pixel scale, so all
     * pixel fields are read back from it and the scroll goal is reset to avoid easing.
     */
    private View.OnClickListener zoomInListener = new View.OnClickListener() {
        public void onClick(View sender) {
            waveform.zoomIn();
            startPos = waveform.getStart();
            endPos = waveform.getEnd();
            maxPos = waveform.getMaxPos();
            offset = waveform.getOffset();
            offsetGoal = offset;
            updateZoomButtons();
            redraw();
        }
    };

    private View.OnClickListener zoomOutListener = new View.OnClickListener() {
        public void onClick(View sender) {
            waveform.zoomOut();
            startPos = waveform.getStart();
            endPos = waveform.getEnd();
            maxPos = waveform.getMaxPos();
            offset = waveform.getOffset();
            offsetGoal = offset;
            updateZoomButtons();
            redraw();
        }
    };

    /**
     * While playing, it jumps 5 s back in player time, clamped at 0. Otherwise it focuses the
     * start marker, which scrolls the view to it.
     */
    private View.OnClickListener rewindListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (playing) {
                int newPos = mediaPlayer.getCurrentPosition() - 5000;
                if (newPos < 0) newPos = 0;
                mediaPlayer.seekTo(newPos);
            } else {
                startMarker.requestFocus();
                onMarkerFocusChanged(startMarker);
            }
        }
    };

    /**
     * While playing, it jumps 5 s ahead, capped at the file length in ms. Otherwise it focuses and
     * scrolls to the end marker.
     */
    private View.OnClickListener ffwdListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (playing) {
                int newPos = mediaPlayer.getCurrentPosition() + 5000;
                if (newPos > waveform.pixelsToMillis(maxPos))
                    newPos = waveform.pixelsToMillis(maxPos);
                mediaPlayer.seekTo(newPos);
            } else {
                endMarker.requestFocus();
                onMarkerFocusChanged(endMarker);
            }
        }
    };

    /**
     * The player is prepared off the UI thread and stored in the field only after prepare
     * succeeds, so mediaPlayer stays null, and play actions do nothing, until then.
     */
    class PlayerInitThread extends Thread {
        public void run() {
            System.out.println("Seek test done, creating media player.");
            try {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(audioFile.getAbsolutePath());
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                mediaPlayer = player;
            } catch (final java.io.IOException e) {
                // Read errors are shown on the UI thread in a dialog whose OK button finishes the
                // activity.
                handler.post(new PlayerErrorTask(e));
            }
        }

        class PlayerErrorTask implements Runnable {
            final IOException exception;

            PlayerErrorTask(IOException exception) {
                this.exception = exception;
            }

            public void run() {
                showSaveError("ReadError", getResources().getText(R.string.read_error), exception);
            }
        }
    }

    /**
     * Runs the decode. Every outcome sends message 0 first so that DismissHandler closes the
     * progress dialog, and then posts the follow-up work to the UI thread.
     */
    class DecodeThread extends Thread {
        final SoundFile.ProgressCallback progressListener;

        DecodeThread(SoundFile.ProgressCallback progressListener) {
            this.progressListener = progressListener;
        }

        public void run() {
            try {
                soundFile = SoundFile.create(audioFile.getAbsolutePath(), progressListener);
                if (soundFile == null) {
                    handler.sendEmptyMessage(0);
                    // A null result means the format was not decoded. The message names the part
                    // after the last dot: "song.xyz" gives "xyz", and "song" gives the
                    // no-extension text.
                    String[] parts = audioFile.getName().toLowerCase(Locale.getDefault()).split("\\.");
                    String errorMessage;
                    if (parts.length < 2) {
                        errorMessage = getResources().getString(R.string.no_extension_error);
                    } else {
                        errorMessage = getResources().getString(R.string.bad_extension_error) + " " + parts[parts.length - 1];
                    }
                    handler.post(new UnsupportedExtensionTask(errorMessage));
                    return;
                }
                handler.sendEmptyMessage(0);
                // A cancelled load (loading false) finishes the activity instead of showing the
                // waveform.
                if (loading) handler.post(new OnDecodedTask());
                else finish();
            } catch (final Exception e) {
                handler.sendEmptyMessage(0);
                handler.post(new ReadErrorTask(e));
            }
        }

        class OnDecodedTask implements Runnable {
            public void run() {
                onAudioLoaded();
            }
        }

        class ReadErrorTask implements Runnable {
            final Exception e;

            ReadErrorTask(Exception e) {
                this.e = e;
            }

            public void run() {
                showSaveError("ReadError", getResources().getText(R.string.read_error), e);
            }
        }

        class UnsupportedExtensionTask implements Runnable {
            final String errorMessage;

            UnsupportedExtensionTask(String errorMessage) {
                this.errorMessage = errorMessage;
            }

            public void run() {
                showSaveError("UnsupportedExtension", errorMessage, new Exception());
            }
        }
    }

    /**
     * Starts with the view scrolled to 0 and the selection at 0–15 s, cut back to the file end for
     * shorter files. It then shows the format, sample rate, bitrate and length line.
     */
    private void onAudioLoaded() {
        waveform.setSoundFile(soundFile);
        waveform.setDensity(density);
        maxPos = waveform.getMaxPos();
        lastStartShown = -1;
        lastEndShown = -1;
        touching = false;
        offset = 0;
        offsetGoal = 0;
        flingVelocity = 0;
        initSelectionRange();
        if (endPos > maxPos) endPos = maxPos;

        infoText = soundFile.getFormat() + ", " + soundFile.getSampleRate() + " Hz, " + soundFile.getBitrate() + " kbps, " + formatTime(
                maxPos) + " " + getResources().getString(R.string.time_seconds);
        infoView.setText(infoText);

        redraw();
    }

    /**
     * Called from UI callbacks and several tasks; it is the single place where playback following,
     * scrolling and marker layout are applied. Empty time fields are refilled first, so a cleared
     * field does not stay blank.
     */
    private synchronized void redraw() {

        if (startText.getText().toString().trim().equals("")) {
            refreshStartText();
        }
        if (endText.getText().toString().trim().equals("")) {
            refreshEndText();
        }

        if (mediaPlayer != null && playing) {
            // Player position plus playbackOffset gives file time. The cursor is drawn there and
            // the view is asked to centre on it. Non-looping playback stops once it passes
            // playbackEnd; looping segments rely on their completion listener instead.
            int now = mediaPlayer.getCurrentPosition() + playbackOffset;
            int frames = waveform.timeToPixels(now);
            waveform.setPlayback(frames);
            setScrollOffset(frames - (viewWidth / 2));
            if (now >= playbackEnd && !playbackState.isLooping()) {
                stopPlayback();
            }
        }

        if (!touching) {
            if (flingVelocity != 0) {
                // Fling decay example: velocity 1000 moves offset by 33 and leaves 920, then 30
                // and 840, and so on. Hitting either end of the file stops the fling at once.
                offset += flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }

                if (offset + (viewWidth / 2) > maxPos) {
                    offset = maxPos - (viewWidth / 2);
                    flingVelocity = 0;
                }
                if (offset < 0) {
                    offset = 0;
                    flingVelocity = 0;
                }
                offsetGoal = offset;
            } else {
                // Eases toward the goal: a gap of 250 moves 25, then 22, and so on; gaps of 10 or
                // less move one pixel per redraw.
                int delta = offsetGoal - offset;

                if (delta > 10)
                    delta = delta / 10;
                else if (delta > 0)
                    delta = 1;
                else if (delta < -10)
                    delta = delta / 10;
                else if (delta < 0)
                    delta = -1;
                else
                    delta = 0;

                offset += delta;
            }
        }

        waveform.setParameters(startPos, endPos, offset);
        waveform.invalidate();

        // Each marker is centred on its position minus the scroll offset. A marker entirely off
        // the left edge is made transparent and parked at x 0; it is shown again through a posted
        // task once it returns.
        int startX = startPos - offset - startMarker.getWidth() / 2;
        if (startMarker.getWidth() + startX < 0) {
            if (startMarkerShown) {
                startMarker.setAlpha(0F);
                startMarkerShown = false;
            }
            startX = 0;
        } else {
            if (!startMarkerShown) {
                handler.postDelayed(new ShowStartMarkerTask(), 0);
            }
        }

        int endX = endPos - offset - endMarker.getWidth() / 2;
        if (endMarker.getWidth() + endX < 0) {
            if (endMarkerShown) {
                endMarker.setAlpha(0F);
                endMarkerShown = false;
            }

            endX = 0;
        } else {
            if (!endMarkerShown) {
                handler.postDelayed(new ShowEndMarkerTask(), 0);
            }
        }

        if (!layoutReady) {
            waveBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            waveform.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            layoutReady = true;
        }

        startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, startX, markerTopOffset));

        // The end marker sits at the bottom of the waveform and the start marker at the top, each
        // inset by 10 dp.
        endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, endX, waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomOffset));
    }

    /**
     * While playing, only the button of the active kind shows pause. When stopped, both show play.
     */
    private void updatePlayIcons() {
        if (playing) {
            if (previewMode)
                previewPlayButton.setImageResource(R.drawable.ic_pause_preview);
            else
                playButton.setImageResource(R.drawable.btn_pause_cut_file);
        } else {
            previewPlayButton.setImageResource(R.drawable.ic_play_preview);
            playButton.setImageResource(R.drawable.btn_play_cut_file);
        }
    }

    private void initSelectionRange() {
        startPos = waveform.timeToPixels(0.0);
        endPos = waveform.timeToPixels(15.0);
    }

    /**
     * Keeps a pixel position in [0, maxPos]; with maxPos 0 before decoding, every value becomes 0.
     */
    private int clampFrame(int frame) {
        if (frame < 0) return 0;
        if (frame > maxPos) return maxPos;
        return frame;
    }

    /**
     * scrollTo variants redraw at once; setScrollTo variants only set the goal and leave the
     * redraw to the caller.
     */
    private void scrollToStartMarker() {
        int frame = startPos;
        scrollTo(frame - (viewWidth / 2));
    }

    private void setScrollToStart() {
        int frame = startPos;
        setScrollOffset(frame - (viewWidth / 2));
    }

    private void scrollToEndMarker() {
        int frame = endPos;
        scrollTo(frame - (viewWidth / 2));
    }

    private void setScrollToEnd() {
        int frame = endPos;
        setScrollOffset(frame - (viewWidth / 2));
    }

    private void scrollTo(int frame) {
        setScrollOffset(frame);
        redraw();
    }

    /**
     * Ignored while a finger is down. The goal is clamped so that the file end lands at most at
     * the centre: with maxPos 1000 and a view 400 wide, the largest goal is 800.
     */
    private void setScrollOffset(int newOffset) {
        if (!touching) {
            offsetGoal = newOffset;
            if (offsetGoal + (viewWidth / 2) > maxPos) {
                offsetGoal = maxPos - (viewWidth / 2);
            }
            if (offsetGoal < 0) offsetGoal = 0;
        }
    }

    /**
     * Converts a pixel position or length to seconds text, or "" before the waveform is ready.
     */
    private String formatTime(int pixels) {
        if (waveform != null && waveform.isReady()) {
            return formatSeconds(waveform.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }

    /**
     * Rounds to hundredths with a carry: 3.456 gives 46 hundredths, so "3.46"; 3.996 rounds to
     * 100, carries to "4.00"; 2.05 pads to "2.05".
     */
    private String formatSeconds(double time) {
        int seconds = (int) time;
        int decimal = (int) (100.0 * (time - seconds) + 0.5);
        if (decimal >= 100) {
            seconds++;
            decimal -= 100;
            if (decimal < 10) decimal *= 10;
        }
        if (decimal < 10)
            return seconds + ".0" + decimal;
        else
            return seconds + "." + decimal;
    }

    /**
     * Pauses rather than stops, so the player can still be reset and reused. It resets the seek
     * bar, timer, playbackState and cursor. Clearing paused makes the next togglePlayback start
     * from the beginning again.
     */
    private synchronized void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        previewSeekBar.setProgress(0);
        previewTimerText.setText("00:00");
        playbackState.setStartPos(0);
        playbackState.setSuspended(false);
        playbackState.setOffsetEnabled(false);
        waveform.setPlayback(-1);
        playing = false;
        paused = false;
        updatePlayIcons();
        redraw();
        setBlinking(1);
    }

    /**
     * Leaves paused set so that togglePlayback resumes from the same point. The blinking play
     * button marks the paused state.
     */
    private synchronized void pausePlayback(boolean cancel) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        paused = true;
        playing = false;
        setBlinking(0);
    }

    /**
     * Pauses when playing and resumes when paused; otherwise it prepares the whole file from its
     * start, with playbackOffset 0. The marker times are set as the playback range so that taps
     * inside the selection seek and taps outside stop.
     */
    private synchronized void togglePlayback() {
        if (playing) {
            pausePlayback(true);
        } else if (mediaPlayer != null) {
            if (paused) {
                mediaPlayer.start();
                playing = true;
                redraw();
                updatePlayIcons();
                setBlinking(1);
            } else {
                try {
                    playbackOffset = 0;
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    previewSeekBar.setMax(mediaPlayer.getDuration());
                    mediaPlayer.start();
                    playing = true;
                    mediaPlayer.setOnCompletionListener(
                            new MediaPlayer.OnCompletionListener() {
                                public synchronized void onCompletion(MediaPlayer mp) {
                                    stopPlayback();
                                }
                            });
                    redraw();
                    updatePlayIcons();

                    playbackEnd = waveform.pixelsToMillis(endPos);
                    playbackStart = waveform.pixelsToMillis(startPos);
                } catch (Exception e) {
                    showErrorDialogRes(e, R.string.play_error);
                }
            }
        }
    }

    /**
     * Acts as a toggle: it stops when already playing. The end depends on where pos lies: before
     * the start marker it plays up to the start, past the end marker up to the file end, inside
     * the selection up to the end marker.
     */
    private synchronized void playFromPosition(int pos) {
        if (playing) {
            stopPlayback();
        } else if (mediaPlayer != null) {
            try {

                playbackStart = waveform.pixelsToMillis(pos);
                if (pos < startPos) {
                    playbackEnd = waveform.pixelsToMillis(startPos);
                } else if (pos > endPos) {
                    playbackEnd = waveform.pixelsToMillis(maxPos);
                } else {
                    playbackEnd = waveform.pixelsToMillis(endPos);
                }
                playbackOffset = 0;

                // Byte offsets come from SoundFile for the frames at those times. If either is
                // negative, the player keeps the source it was last prepared with and is just
                // seeked to playbackStart.
                int startFrame = waveform.secondsToFrames(0.001 * playbackStart);
                int endFrame = waveform.secondsToFrames(0.001 * playbackEnd);
                int startByte = soundFile.toByteOffset(startFrame);
                int endByte = soundFile.toByteOffset(endFrame);

                if (startByte >= 0 && endByte >= 0) {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The player is given only the byte range, so its time 0 is playbackStart,
                        // which becomes playbackOffset. Closing the stream right away is allowed
                        // because MediaPlayer holds its own reference to the descriptor.
                        FileInputStream subsetInputStream = new FileInputStream(audioFile.getAbsolutePath());
                        mediaPlayer.setDataSource(
                                subsetInputStream.getFD(), startByte,
                                endByte - startByte);
                        subsetInputStream.close();
                        mediaPlayer.prepare();
                        playbackOffset = playbackStart;
                        if (previewMode) {
                            playbackState.setOffsetEnabled(true);
                        }
                        previewSeekBar.setMax(mediaPlayer.getDuration());
                        updatePlaybackProgress();
                    } catch (Exception e) {
                        System.out.println("Exception trying to play file subset");
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playbackOffset = 0;
                        previewSeekBar.setMax(mediaPlayer.getDuration());
                        updatePlaybackProgress();
                    }
                }
                playing = true;
                if (playbackOffset == 0)
                    mediaPlayer.seekTo(playbackStart);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(
                        new MediaPlayer.OnCompletionListener() {
                            public synchronized void onCompletion(MediaPlayer mp) {
                                stopPlayback();
                            }
                        });
                redraw();
                updatePlayIcons();
            } catch (Exception e) {
                showErrorDialogRes(e, R.string.play_error);
            }
        }
    }

    // Previews the audio without the selection: plays [start, end], and when looping
    // continues from the end marker to the end of the file.
    private synchronized void playSegment(boolean isLooping, int minTime, int start, int end) {
        if (playing) {
            stopPlayback();
        } else if (mediaPlayer != null) {
            try {
                // With the start marker at 0, the first part (0..startPos) is empty, so playback
                // goes straight to the end..max part without looping.
                if (isLooping && start == startPos) {
                    playing = false;
                    playSegment(false, minTime, endPos, maxPos);
                    return;
                }

                playbackStart = waveform.pixelsToMillis(start);
                playbackEnd = waveform.pixelsToMillis(end);
                playbackOffset = 0;

                int startFrame = waveform.secondsToFrames(0.001 * playbackStart);
                int endFrame = waveform.secondsToFrames(0.001 * playbackEnd);
                int startByte = soundFile.toByteOffset(startFrame);
                int endByte = soundFile.toByteOffset(endFrame);

                if (startByte >= 0 && endByte >= 0) {
                    try {
                        // A new MediaPlayer is created for each segment, replacing the one from
                        // PlayerInitThread.
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream subsetInputStream = new FileInputStream(audioFile.getAbsolutePath());
                        mediaPlayer.setDataSource(
                                subsetInputStream.getFD(), startByte,
                                endByte - startByte);
                        subsetInputStream.close();
                        mediaPlayer.prepare();

                        if (previewMode) {
                            playbackState.setOffsetEnabled(true);
                        }
                        playbackOffset = playbackStart;
                        // Only the first call passes a positive minTime, so the seek bar keeps the
                        // full preview length across both parts.
                        if (minTime > 0) previewSeekBar.setMax(minTime);
                        updatePlaybackProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Exception trying to play file subset");
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playbackOffset = 0;
                    }
                }
                playing = true;
                if (playbackOffset == 0)
                    mediaPlayer.seekTo(playbackStart);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(
                        new MediaPlayer.OnCompletionListener() {
                            public synchronized void onCompletion(MediaPlayer mp) {
                                // After the first part, playing is cleared so that playSegment
                                // starts the second, non-looping part, end..max, instead of
                                // treating the call as a stop.
                                if (isLooping) {
                                    playbackState.setSuspended(true);
                                    playing = false;
                                    playbackState.setLooping(false);
                                    playSegment(playbackState.isLooping(), 0, endPos, maxPos);
                                } else
                                    stopPlayback();
                            }
                        });
                redraw();
                updatePlayIcons();
            } catch (Exception e) {
                showErrorDialogRes(e, R.string.play_error);
            }
        }
    }

    // Previews the audio with the selection repeated: plays [start, end], and when looping
    // continues from the start marker to the end of the file.
    private synchronized void playSegmentAfterStart(boolean isLooping, int minTime, int start, int end) {
        if (playing) {
            stopPlayback();
        } else if (mediaPlayer != null) {
            try {
                // With an empty selection there is nothing to repeat, so the whole file plays
                // once.
                if (isLooping && endPos == startPos) {
                    playing = false;
                    playSegmentAfterStart(false, minTime, 0, maxPos);
                    return;
                }

                playbackStart = waveform.pixelsToMillis(start);
                playbackEnd = waveform.pixelsToMillis(end);
                playbackOffset = 0;

                int startFrame = waveform.secondsToFrames(0.001 * playbackStart);
                int endFrame = waveform.secondsToFrames(0.001 * playbackEnd);
                int startByte = soundFile.toByteOffset(startFrame);
                int endByte = soundFile.toByteOffset(endFrame);

                if (startByte >= 0 && endByte >= 0) {
                    try {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setLooping(false);
                        FileInputStream subsetInputStream = new FileInputStream(audioFile.getAbsolutePath());
                        mediaPlayer.setDataSource(
                                subsetInputStream.getFD(), startByte,
                                endByte - startByte);
                        subsetInputStream.close();
                        mediaPlayer.prepare();

                        if (previewMode) {
                            playbackState.setOffsetEnabled(true);
                        }
                        playbackOffset = playbackStart;
                        if (minTime > 0) previewSeekBar.setMax(minTime);
                        updatePlaybackProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Exception trying to play file subset");
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playbackOffset = 0;
                    }
                }
                playing = true;
                if (playbackOffset == 0)
                    mediaPlayer.seekTo(playbackStart);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(
                        new MediaPlayer.OnCompletionListener() {
                            // After the first part, the repeated part from the start marker to the
                            // file end plays once.
                            public synchronized void onCompletion(MediaPlayer mp) {
                                if (isLooping) {
                                    playbackState.setSuspended(true);
                                    playing = false;
                                    playbackState.setLooping(false);
                                    playSegmentAfterStart(playbackState.isLooping(), 0, startPos, maxPos);
                                } else
                                    stopPlayback();
                            }
                        });
                redraw();
                updatePlayIcons();
            } catch (Exception e) {
                showErrorDialogRes(e, R.string.play_error);
            }
        }
    }

    /**
     * A null exception gives the success title and leaves the result alone; a non-null one sets
     * RESULT_CANCELED. Either way, OK finishes the activity and the dialog cannot be cancelled.
     */
    private void showErrorDialog(Exception e, CharSequence message) {
        CharSequence title;
        if (e != null) {
            title = getResources().getText(R.string.alert_title_failure);
            setResult(Activity.RESULT_CANCELED, new Intent());
        } else {
            title = getResources().getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void showErrorDialogRes(Exception e, int messageResourceId) {
        showErrorDialog(e, getResources().getText(messageResourceId));
    }

    /**
     * Creates the output directory and tries name, name_1 … name_99 in turn, returning the first
     * path that cannot be opened for reading. It returns null for a blank name or when all 100
     * paths open.
     */
    private String makeUniqueOutputPath(CharSequence rawTitle, String extension) {
        String dirPath = getCutFileDirectory(this);
        new File(dirPath).mkdirs();
        String sanitizedName = MusicUtils.removeSpaces(rawTitle.toString());
        if (MusicUtils.isBlank(sanitizedName))
            return null;
        for (int i = 0; i < 100; i++) {
            String path;
            if (i > 0) {
                path = dirPath + "/" + sanitizedName + "_" + i + extension;
            } else {
                path = dirPath + "/" + sanitizedName + extension;
            }
            try {
                RandomAccessFile f = new RandomAccessFile(new File(path), "r");
            } catch (Exception e) {
                return path;
            }
        }
        return null;
    }

    /**
     * Works in seconds: the start is pulled down to the end if it passed it, then each mode's
     * frame ranges and a whole-second duration are computed. For mode 0, 10.2–25.0 s gives
     * (int)(14.8 + 0.5) = 15.
     */
    private void saveRingtone(final CharSequence title) {
        String outPath = makeUniqueOutputPath(title, fileExtension);
        if (outPath == null) {
            showErrorDialogRes(new Exception(), R.string.no_unique_filename);
            return;
        }
        outputPath = outPath;
        double startTime = waveform.pixelsToSeconds(startPos);
        double endTime = waveform.pixelsToSeconds(endPos);
        if (startTime > endTime)
            startTime = endTime;

        int saveStartFrame, saveEndFrame;
        int saveSecondStartFrame, saveSecondEndFrame;
        int duration;

        switch (editMode) {
            case 0:
                saveStartFrame = waveform.secondsToFrames(startTime);
                saveEndFrame = waveform.secondsToFrames(endTime);
                duration = (int) (endTime - startTime + 0.5);
                saveSecondStartFrame = 0;
                saveSecondEndFrame = 0;
                break;
            case 1: {
                // Keep [0, start] and [end, max]
                double maxTime = waveform.pixelsToSeconds(maxPos);
                saveStartFrame = waveform.secondsToFrames(0.0);
                saveEndFrame = waveform.secondsToFrames(startTime);
                saveSecondStartFrame = waveform.secondsToFrames(endTime);
                saveSecondEndFrame = waveform.secondsToFrames(maxTime);
                // Whole-second length of what is kept, truncated: a 60.9 s file minus 15 s gives
                // 45.
                duration = (int) (maxTime - (endTime - startTime));
                break;
            }
            case 2: {
                // Write [0, end] followed by [start, max]
                double maxTime = waveform.pixelsToSeconds(maxPos);
                saveStartFrame = waveform.secondsToFrames(0.0);
                saveEndFrame = waveform.secondsToFrames(endTime);
                saveSecondStartFrame = waveform.secondsToFrames(startTime);
                saveSecondEndFrame = waveform.secondsToFrames(maxTime);
                duration = (int) (maxTime + (endTime - startTime));
                break;
            }
            default:
                saveStartFrame = 0;
                saveEndFrame = 0;
                saveSecondStartFrame = 0;
                saveSecondEndFrame = 0;
                duration = 0;
                break;
        }

        // A non-cancelable spinner covers the save; SaveThread dismisses it through message 0.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        SaveThread SaveThread = new SaveThread(editMode, outPath, saveStartFrame, saveEndFrame, saveSecondStartFrame, saveSecondEndFrame, title, duration);
        SaveThread.start();
    }

    /**
     * Holds copies of the frame ranges, path, title and duration so that the write does not depend
     * on fields that change while it runs.
     */
    class SaveThread extends Thread {
        final String outputPath;
        final int startOffset;
        final int endOffset;
        final CharSequence title;
        final int durationMs;
        final int secondStart;
        final int secondEnd;
        final int mode;

        SaveThread(int mode, String outputPath, int frameOffset, int endOffset, int secondOffset, int secondEnd, CharSequence newTitle, int durationMs) {
            this.outputPath = outputPath;
            this.startOffset = frameOffset;
            this.endOffset = endOffset;
            this.title = newTitle;
            this.durationMs = durationMs;
            this.secondStart = secondOffset;
            this.secondEnd = secondEnd;
            this.mode = mode;
        }

        public void run() {
            File outFile = new File(outputPath);
            try {
                switch (mode) {
                    case 0:
                        // The write methods take a start frame and a frame count, so each range is
                        // passed as a start and an end minus start.
                        soundFile.writeSegment(outFile, startOffset, endOffset - startOffset);
                        break;

                    case 1:
                        soundFile.writeSegmentWithSecond(outFile, startOffset, endOffset - startOffset, secondStart, secondEnd - secondStart);
                        break;

                    case 2:
                        soundFile.writeSegmentReversed(outFile, startOffset, endOffset - startOffset, secondStart, secondEnd - secondStart);
                        break;
                }

                SoundFile.ProgressCallback progressListener = new SoundFile.ProgressCallback() {
                    public boolean onProgress(double fractionComplete) {
                        return true;
                    }
                };
                // The written file is decoded again with a callback that never cancels. An
                // exception here is reported like a write failure.
                SoundFile.create(outputPath, progressListener);

                handler.sendEmptyMessage(0);
                handler.post(new FinishSaveTask(outFile));
            } catch (final Exception e) {
                handler.sendEmptyMessage(0);
                CharSequence errorMessage;
                Exception error;
                // Only an exception message exactly matching the disk-full text gets the no-space
                // message.
                if ("No space left on device".equals(e.getMessage())) {
                    errorMessage = getResources().getText(R.string.no_space_error);
                    error = null;
                } else {
                    errorMessage = getResources().getText(R.string.write_error);
                    error = e;
                }
                handler.post(new SaveErrorTask(errorMessage, error));
            }
        }

        class SaveErrorTask implements Runnable {
            final CharSequence message;
            final Exception error;

            SaveErrorTask(CharSequence message, Exception error) {
                this.message = message;
                this.error = error;
            }

            public void run() {
                showSaveError("WriteError", message, error);
            }
        }

        class FinishSaveTask implements Runnable {
            final File file;

            FinishSaveTask(File file) {
                this.file = file;
            }

            public void run() {
                try {
                    onSaveFinished(title, outputPath, file, durationMs);
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    /**
     * Outputs of 512 bytes or less are deleted and reported as too small. Otherwise the file is
     * added to the media store with the artist and album from the intent extras, the duration in
     * ms, and type flags from outputType.
     */
    private void onSaveFinished(CharSequence title, String outputPath, File outFile, int duration) {
        if (outFile.length() <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        long fileSize = outFile.length();
        String mimeType;

        mimeType = "audio/mpeg";
        String artistName = getIntent().getExtras().getString("artist_name");
        long albumId = getIntent().getExtras().getLong("album_id");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outputPath);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artistName);
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.Audio.Media.DURATION, duration * 1000);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, outputType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, outputType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, outputType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, outputType == 0);

        // The row is inserted for the path's content URI, and on success the same values are
        // written again to any row with that path.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outputPath), values);
        if (uri != null) {
            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[]{outputPath});
        }
        // Either completion path below later calls setResult again with the path under "result",
        // which replaces this one.
        setResult(Activity.RESULT_OK, new Intent().setData(uri));

        // Counts successful saves in this activity's private preferences.
        SharedPreferences preferences = getPreferences(0);
        int successCount = preferences.getInt("success_count", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("success_count", successCount + 1);
        editor.commit();
        // With a loaded interstitial the ad's close listener finishes the save; otherwise the
        // broadcast, result, toast and finish happen here.
        if (MusicUtils.enabled && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            sendBroadcast(new Intent("com.music.mp3player.musicplayer.CUT_FILE"));
            Intent intent = new Intent();
            intent.putExtra("result", this.outputPath);
            setResult(Activity.RESULT_OK, intent);
            Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
            closeActivity();
        }
    }

    /**
     * Always uses the failure title; OK finishes the activity.
     */
    private void showSaveError(CharSequence title, CharSequence message, Exception exception) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                )
                .setCancelable(false)
                .show();
    }

    /**
     * Playback is stopped and the keyboard forced open. The dialog is seeded with the input file
     * name minus its extension and replies through the Message: obj is the title, arg1 the output
     * type.
     */
    private void showSaveNameDialog() {
        if (playing) {
            stopPlayback();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        SaveNameDialog dialog = new SaveNameDialog(this,
                getResources(),
                audioFile.getName().substring(0, audioFile.getName().lastIndexOf(".")),
                Message.obtain(new Handler() {
                    public void handleMessage(Message response) {
                        CharSequence title = (CharSequence) response.obj;
                        outputType = response.arg1;
                        saveRingtone(title);
                    }
                }));
        dialog.show();
    }

    private void updateZoomButtons() {
        zoomInButton.setEnabled(waveform.canZoomIn());
        zoomOutButton.setEnabled(waveform.canZoomOut());
    }

    /**
     * Returns the extension with its dot, e.g. ".mp3" for "song.mp3", or ".null" if the file is
     * missing or has no dot. The value is reused as the output file's extension.
     */
    private String getFileExtension(File originalFile) {
        if (originalFile.exists() && originalFile.getName() != null &&
                originalFile.getName().contains(".")) {
            return originalFile.getName().substring(
                    originalFile.getName().lastIndexOf("."));
        } else {
            return ".null";
        }
    }


    /**
     * Reads the DATA column of the first row for the URI, or returns null when there are no rows.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, "", null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        String path = cursor.getString(dataIndex);
        cursor.close();
        return path;
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Moves the preview seek bar and timer only while the player runs and playbackState is active.
     * The offset is added so that the bar shows time in the file or preview, not in the player's
     * source.
     */
    private void updatePlaybackProgress() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying() && playbackState.isActive()) {

                int position = 0;
                if (playbackState.hasOffset()) {
                    position = mediaPlayer.getCurrentPosition() + playbackState.getOffset();
                    previewSeekBar.setProgress(position);
                } else {
                    position = mediaPlayer.getCurrentPosition();
                    previewSeekBar.setProgress(position);
                }
                // position / 1000 is integer division, so the text shows whole seconds: 7450 ms
                // gives "7.00" and, padded, "07.00" (or "07:00" where the locale writes a comma).
                String progressText = String.format("%.2f", Double.valueOf(position / 1000));
                try {
                    progressText = progressText.replace(",", ":");
                } catch (NullPointerException e) {
                }
                if (progressText.length() <= 4) {
                    progressText = "0" + progressText;
                }
                previewTimerText.setText(progressText);
            }
        }
        // Reschedules itself every 100 ms, whether or not anything is playing, until onDestroy.
        progressHandler.postDelayed(progressTask, 100);

    }

    /**
     * Clears both highlights, then marks the button for the current mode; mode 2 highlights the
     * trim button.
     */
    private void updateModeButtons() {
        trimButton.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        middleButton.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));

        switch (editMode) {
                case 0:
                    trimButton.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_kind_editor));
                    break;

                case 1:
                    middleButton.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_kind_editor));
                    break;

                default:
                    trimButton.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.bg_kind_editor));
                    break;
        }
    }

    /**
     * Uses the "location_cut_file" preference when set, otherwise the external storage root plus
     * the configured file_path string.
     */
    public static String getCutFileDirectory(Context context) {
        String defaultPath = Environment.getExternalStorageDirectory().toString();
        String path = context.getResources().getString(R.string.file_path);
        SharedPreferences sharedPreferences = context.getSharedPreferences("cutfile_preference", Context.MODE_PRIVATE);
        return sharedPreferences.getString("location_cut_file", defaultPath + "/" + path);
    }

    @Override
    public void onMarkerEnter(MarkerView marker) {
    }

    @Override
    public void onMarkerDraw() {
    }

    /**
     * Posted by redraw when a marker scrolls back into view, and makes it visible again.
     */
    class ShowStartMarkerTask implements Runnable {
        public void run() {
            startMarkerShown = true;
            startMarker.setAlpha(255F);
        }
    }

    class ShowEndMarkerTask implements Runnable {
        public void run() {
            endMarkerShown = true;
            endMarker.setAlpha(255F);
        }
    }

    /**
     * Runs after the rebuilt layout exists: it focuses the start marker to scroll to it, then
     * restores the zoom level and density on the new waveform and redraws.
     */
    class ZoomRestoreTask implements Runnable {
        final int zoomLevel;
        ZoomRestoreTask(int zoomLevel) {
            this.zoomLevel = zoomLevel;
        }
        public void run() {
            startMarker.requestFocus();
            onMarkerFocusChanged(startMarker);
            waveform.setZoomLevel(zoomLevel);
            waveform.setDensity(density);
            redraw();
        }
    }
}
