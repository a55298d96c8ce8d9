/*
 * Lets the user enter, list, rename, delete and play network audio streams by URL, and mark them
 * as favourites. Streams come from a StreamStore and are copied into the streams list, which the
 * inner StreamAdapter draws. The favourites menu item swaps that list for the store's favourite
 * subset. Adding or tapping a stream sets the static currentUrl and calls startPlayback. That
 * method builds a new MediaPlayer and prepares it asynchronously behind a buffering dialog; once
 * prepared, it starts playback and a 500 ms progress loop on handler. stopPlayback runs from
 * onStop and before each new start, cancelling that loop and releasing the player; onResume
 * restarts playback whenever currentUrl is non-empty.
 */
package media.music.mp3player.musicplayer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import media.music.mp3player.musicplayer.activities.BaseActivity;

import unnamed.BackgroundUtils;
import unnamed.ErrorLogger;
import unnamed.MusicUtils;
import unnamed.SongMetadata;
import unnamed.StreamStore;

public class PlayUrlActivity extends BaseActivity {

    ListView streamList;
    ImageView addStreamButton;
    StreamAdapter adapter;
    /**
     * Static, so it outlives a single instance of this activity; onResume replays it whenever it
     * is non-empty.
     */
    private static String currentUrl = "";
    private ImageView playPauseToggle;
    private SeekBar seekBar;
    private ImageButton favouriteButton;
    private TextView currentPositionView;
    private TextView durationView;
    private MediaPlayer mediaPlayer;
    private StreamStore streamStore;
    private RelativeLayout bannerLayout;
    private ProgressDialog bufferingDialog;
    /**
     * Backing list for the adapter. It is replaced as a whole when switching between all and
     * favourite streams or after a rename, and it is appended to or removed from directly by
     * addStream and the delete button.
     */
    private ArrayList<SongMetadata> streams = new ArrayList();
    /**
     * Runs the progress updater on the main thread; stopPlayback clears every callback posted to
     * it.
     */
    private Handler handler = new Handler();
    /**
     * True while only favourites are listed; it decides which store query reloads streams and
     * whether delete removes a stream or only clears its favourite flag.
     */
    private boolean showFavorites = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_url);
        BackgroundUtils.applyBackground(this, findViewById(R.id.play_url_layout));
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        playPauseToggle = (ImageView) findViewById(R.id.play_pause_toggle);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // Stays disabled and only displays position, which the progress updater sets.
        seekBar.setEnabled(false);
        currentPositionView = (TextView) findViewById(R.id.current_position);
        durationView = (TextView) findViewById(R.id.track_duration);
        favouriteButton = (ImageButton) findViewById(R.id.add_to_favourites);
        streamList = (ListView) findViewById(R.id.list_stream);
        addStreamButton = (ImageView) findViewById(R.id.add_new_stream);
        bannerLayout = (RelativeLayout) findViewById(R.id.ll_banner_bottom);

        streamStore = new StreamStore(this);
        streams = streamStore.getStreams();
        adapter = new StreamAdapter();
        streamList.setAdapter(adapter);
        // Both stay disabled until onPrepared, because the toggle handler dereferences
        // mediaPlayer, which is null until startPlayback runs.
        playPauseToggle.setEnabled(false);
        favouriteButton.setEnabled(false);
        updateFavouriteState();
        playPauseToggle.setImageResource(R.drawable.btn_play_big);
        playPauseToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects a prepared player; the button is enabled in onPrepared and disabled
                // again by the error listener.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseToggle.setImageResource(R.drawable.btn_play_big);
                } else {
                    mediaPlayer.start();
                    playPauseToggle.setImageResource(R.drawable.btn_pause_big);
                }
            }
        });
        addStreamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddStreamDialog();
            }
        });
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag for the current URL, then re-reads it so the button's
                // selected state matches the store.
                streamStore.setFavourite(currentUrl, !streamStore.isFavourite(currentUrl));
                updateFavouriteState();
            }
        });
        // Opens the add dialog on every creation, so the user is asked for a URL before picking
        // from the list.
        showAddStreamDialog();
        loadBanner();
    }

    private void showBufferingDialog() {
        // Created lazily and reused; the prepared and error listeners null it after dismissing, so
        // the next buffering builds a new dialog.
        if (bufferingDialog == null) {
            bufferingDialog = new ProgressDialog(this);
            bufferingDialog.setCanceledOnTouchOutside(false);
            bufferingDialog.setMessage("Buffering...");
        }
        bufferingDialog.show();
    }

    private void startPlayback() {
        if (mediaPlayer != null) {
            // Releases any previous player and cancels its progress loop, so the old stream stops
            // before the new one is built.
            stopPlayback();
        }
        // Refreshes the favourite button for the new currentUrl before buffering starts.
        updateFavouriteState();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        showBufferingDialog();
        try {
            // Shows the play icon while buffering; onPrepared switches it to pause.
            playPauseToggle.setImageResource(R.drawable.btn_play_big);
            mediaPlayer.setDataSource(currentUrl);
            // Returns at once; the outcome arrives through the prepared or error listener attached
            // below.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            ErrorLogger.log(e);
        } catch (SecurityException e) {
            ErrorLogger.log(e);
        } catch (IllegalStateException e) {
            ErrorLogger.log(e);
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (bufferingDialog != null && bufferingDialog.isShowing()) {
                    bufferingDialog.dismiss();
                    bufferingDialog = null;
                }
                mediaPlayer.start();
                int duration = mediaPlayer.getDuration();
                // A non-positive duration, as an endless stream can report, hides the total label
                // and leaves the seek bar maximum unchanged. For example, 185000 ms sets the
                // maximum to 185000 and shows the formatted length.
                if (duration > 0) {
                    durationView.setVisibility(View.VISIBLE);
                    seekBar.setMax(duration);
                    durationView.setText(MusicUtils.formatDuration(duration));
                } else {
                    durationView.setVisibility(View.GONE);
                }
                // Reposts itself every 500 ms until stopPlayback removes it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update when the field is null, as stopPlayback leaves it after
                        // releasing the player.
                        if (mediaPlayer != null) {
                            int pos = mediaPlayer.getCurrentPosition();
                            seekBar.setProgress(pos);
                            currentPositionView.setText(MusicUtils.formatDuration(pos));
                        }
                        // Reposting through handler is what lets stopPlayback cancel the loop with
                        // removeCallbacksAndMessages.
                        handler.postDelayed(this, 500);
                    }
                });
                playPauseToggle.setEnabled(true);
                favouriteButton.setEnabled(true);
                playPauseToggle.setImageResource(R.drawable.btn_pause_big);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (bufferingDialog != null && bufferingDialog.isShowing()) {
                    bufferingDialog.dismiss();
                    bufferingDialog = null;
                }
                playPauseToggle.setEnabled(false);
                favouriteButton.setEnabled(false);
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // its completion callback; no completion listener is set here.
                return false;
            }
        });
    }

    /**
     * stop() is called before release(). Nulling the field is what startPlayback and the progress
     * updater check; the updater itself is removed, and the next prepare posts it again.
     */
    private void stopPlayback() {
        // A null token removes every callback and message on handler, not just the progress loop.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing on stop drops the network stream while hidden; onResume rebuilds it from
        // currentUrl.
        stopPlayback();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stream_play, menu);
        // Each tap flips between all streams and favourites and swaps the list object the adapter
        // reads from.
        menu.findItem(R.id.action_show_favorites).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showFavorites = !showFavorites;
                if (showFavorites) {
                    streams = streamStore.getFavouriteStreams();
                } else {
                    streams = streamStore.getStreams();
                }
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The in-memory list and the store are updated separately, then the rows are redrawn.
     */
    private void addStream(SongMetadata stream) {
        streams.add(stream);
        streamStore.addStream(stream);
        adapter.notifyDataSetChanged();
    }

    private void showAddStreamDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_new_stream);
        final EditText url = (EditText) dialog.findViewById(R.id.edt_stream);
        final EditText name = (EditText) dialog.findViewById(R.id.edt_stream_name);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        // Upper-cases the localized cancel label using the default locale.
        cancel.setText(getString(R.string.cancel).toUpperCase());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView add = (TextView) dialog.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInvalidUrl(url)) {
                    url.setError(getString(R.string.invalid_url));
                } else {
                    // Must be set before startPlayback, which plays whatever currentUrl holds.
                    currentUrl = url.getText().toString();
                    // An empty name falls back to the unknown-stream string; whitespace-only text
                    // is kept as entered.
                    String streamName = name.getText().toString().length() == 0 ? getString(R.string.unknown_stream) : name.getText().toString();
                    // The URL is passed first and the name second; the adapter later reads them
                    // back through getArtist and getAlbum.
                    SongMetadata stream = new SongMetadata(currentUrl, streamName);
                    addStream(stream);
                    startPlayback();
                    // Highlights the entry just appended at the last index, for example index 4
                    // when the list now holds 5 streams.
                    adapter.setSelectedPosition(streams.size() - 1);
                    streamList.setSelection(streams.size() - 1);
                    dialog.dismiss();
                }

            }
        });
        dialog.show();
    }

    /**
     * Returns true when the whole text does not match Patterns.WEB_URL, or when it is blank.
     */
    private boolean isInvalidUrl(EditText editText) {
        Pattern pattern = Patterns.WEB_URL;
        if (!pattern.matcher(editText.getText().toString()).matches()) {
            return true;
        }
        // This blank test runs only after the pattern has matched.
        return editText.getText().toString().trim().length() <= 0;
    }

    private void showEditStreamDialog(final SongMetadata stream) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_edit_stream);
        dialog.setTitle(getString(R.string.edit_stream));
        TextView streamUrl = (TextView) dialog.findViewById(R.id.stream_url);
        final EditText streamName = (EditText) dialog.findViewById(R.id.edt_stream_name);
        // The URL is shown read-only; only the name field can be edited.
        streamUrl.setText(stream.getArtist());
        streamName.setText(stream.getAlbum());
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button renameButton = (Button) dialog.findViewById(R.id.rename);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new object keeps the original URL and favourite flag and changes only the name.
                // The list shown is then reloaded from the store instead of being edited in place.
                String newName = streamName.getText().toString().length() == 0 ? getString(R.string.unknown_stream) : streamName.getText().toString();
                SongMetadata newStream = new SongMetadata(stream.getArtist(), newName);
                // A track number of 1 or 0 carries the favourite flag into updateStream.
                newStream.setTrackNumber(streamStore.isFavourite(stream.getArtist()) ? 1 : 0);
                streamStore.updateStream(newStream);
                streams = showFavorites ? streamStore.getFavouriteStreams() : streamStore.getStreams();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void updateFavouriteState() {
        // Reads the store each time, so the button reflects changes made by the favourite toggle
        // and by deletes.
        boolean isFav = streamStore.isFavourite(currentUrl);
        favouriteButton.setSelected(isFav);
    }

    public class StreamAdapter extends BaseAdapter {
        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;

        @Override
        public Object getItem(int position) {
            return getStreamAt(position);
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0, and stable ids are not declared.
            return 0;
        }

        @Override
        public int getCount() {
            return streams.size();
        }

        public SongMetadata getStreamAt(int position) {
            return (SongMetadata) streams.get(position);
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reads the outer streams field, so after notifyDataSetChanged the rows follow
            // whichever list object that field currently holds.
            final SongMetadata stream = streams.get(position);
            // Inflates a new row on every call and ignores convertView, which the ViewHolder lint
            // suppression above permits.
            convertView = getLayoutInflater().inflate(R.layout.stream_list_item, parent, false);
            TextView streamUrl = (TextView) convertView.findViewById(R.id.stream_url);
            TextView streamName = (TextView) convertView.findViewById(R.id.stream_name);
            ImageView deleteButton = (ImageView) convertView.findViewById(R.id.delete_button);
            streamUrl.setText(stream.getArtist());
            streamName.setText(stream.getAlbum());
            // Only the selected row gets highlight colours; the others keep the layout defaults,
            // since each row is freshly inflated.
            if (this.selectedPosition == position) {
                streamUrl.setTextColor(getResources().getColor(R.color.color_text_song_select));
                streamName.setTextColor(getResources().getColor(R.color.color_text_artist_select));
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row restarts its URL even if it is already playing, because
                    // startPlayback rebuilds the player every time.
                    currentUrl = stream.getArtist();
                    startPlayback();
                    setSelectedPosition(position);
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showEditStreamDialog(stream);
                    return true;
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In favourites mode only the favourite flag is cleared, so the stream stays
                    // in the full list; otherwise it is deleted from the store.
                    streams.remove(stream);
                    if (showFavorites) {
                        streamStore.setFavourite(stream.getArtist(), false);
                    } else {
                        streamStore.removeStream(stream);
                    }
                    adapter.notifyDataSetChanged();
                    // Refreshes the button in case the removed or unfavourited stream is the one
                    // currently set.
                    updateFavouriteState();
                }
            });
            return convertView;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            // Redraws all rows so the previous highlight is cleared.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        if (playPauseToggle != null) {
            // Resets the icon; onPrepared switches it to pause once the restarted stream is ready.
            playPauseToggle.setImageResource(R.drawable.btn_play_big);
        }
        // Empty until the user adds or picks a stream; after that, each resume restarts playback
        // of that URL.
        if (!currentUrl.equals("")) {
            startPlayback();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void loadBanner() {
        // Shows the banner identified by the banner_id string inside the bottom layout.
        showBanner(bannerLayout, getString(R.string.banner_id));
    }
}
