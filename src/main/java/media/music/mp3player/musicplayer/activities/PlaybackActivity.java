/*
 * Drives the full-screen player: it mirrors the bound playback service's state in artwork, track
 * text, a seek arc, a seek bar and an on-screen queue, and sends user actions back to that service
 * through the static PlaybackServiceBinder.service reference. Work that needs the service waits
 * for onServiceConnected, which reads any incoming view intent, applies pending actions and then
 * refreshes the whole UI. After that, service callbacks such as onSongChanged,
 * onPlaybackStateChanged and onQueueChanged update only the affected parts. A handler posts a
 * one-second progress tick while playback runs. Opening or closing the queue swaps it with the
 * artwork and track info, using a circular reveal on API 21+ and an alpha fade below that.
 */
package media.music.mp3player.musicplayer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.custom.SeekArc;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.custom.dragrecyclerview.DragRecyclerView;
import media.music.mp3player.musicplayer.model.Song;

import unnamed.BackgroundUtils;
import unnamed.SleepTimerDialog;
import unnamed.SongListAdapter;
import unnamed.DragItemViewHolder;
import unnamed.SongRepository;
import unnamed.CreatePlaylistDialog;
import unnamed.PlaylistPickerDialog;
import unnamed.ScreenshotDialog;
import unnamed.AlbumArtLoader;
import unnamed.ArtOptions;
import unnamed.Playlist;
import unnamed.FavoritesFacade;
import unnamed.PlaybackServiceBinder;
import unnamed.ActivityNavigator;
import unnamed.WidgetUpdater;
import unnamed.AppConstants;
import unnamed.MusicUtils;
import unnamed.ErrorLogger;

@SuppressLint("NewApi")
public class PlaybackActivity extends BaseMusicActivity {
 
	/**
	 * Action that adsReceiver listens for through LocalBroadcastManager; it is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	public static String ACTION_UPDATE_ADS = "BROAD_CAST_RECEIVER_UPDATE_ADS";
	public static String EXTRA_IS_UPDATE = "EXTRACT_BROAD_CAST_RECEIVER_UPDATE_ADS_IS_UPDATE";

	protected Toolbar toolbar;
 
	private SeekBar seekBar;
	private DragRecyclerView queueView;
	private View queueLayout;
	private LinearLayout trackInfoLayout;
	private ImageView artworkView;

	AdView bottomAdView;

	private ImageView repeatButton;
	private ImageView screenShotButton;
	private ImageView shuffleButton;
 
	private SeekArc seekArc;
	private TextView currentTimeView;
	private TextView durationView;

	/**
	 * Last list object taken from the service; updateQueueAdapter compares it by reference to
	 * decide whether a new adapter is needed.
	 */
	private List<Song> queue;
	private QueueAdapter queueAdapter;
	/**
	 * Side of the square artwork in pixels, set to half the screen width in onCreate; it also
	 * sizes the seek arc and the time label padding.
	 */
	private int artworkSize;
	/**
	 * Set true only in onServiceConnected, so onResume skips intent handling and refreshing until
	 * the service has been connected at least once.
	 */
	private boolean serviceBound;
 
	private long mediumAnimDuration;
 
 	/**
 	 * Queue or song requests waiting for the service; applyPendingActions runs them on connection.
 	 */
 	private PendingActions pendingActions = new PendingActions();
	/**
	 * Set by toggleQueue and cleared by queueAnimatorListener once every started animation has
	 * ended, so taps during a show or hide animation are ignored.
	 */
	private boolean queueAnimating = false;

  
	/**
	 * Counts animations instead of clearing the flag on the first end event, so overlapping
	 * animations keep queueAnimating true until the last one finishes.
	 */
	private com.nineoldandroids.animation.Animator.AnimatorListener queueAnimatorListener =
			new com.nineoldandroids.animation.AnimatorListenerAdapter() {

		private int animationCount = 0;

		@Override
		public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
			this.animationCount--;
			if (animationCount == 0) {
				queueAnimating = false;
			}
		}

		@Override
		public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
			this.animationCount++;
		}
	};

	/**
	 * Created on the thread that builds the activity, so the posted progress ticks run on the UI
	 * thread and can touch views.
	 */
	private android.os.Handler handler = new android.os.Handler();

	/**
	 * Reposts itself every 1000 ms, so it runs until removeCallbacks is called (on stop, on back,
	 * when playback pauses, or while the user drags a seek control).
	 */
	private Runnable seekBarUpdater = new Runnable() {
		public void run() {
			updateProgress();
			handler.postDelayed(seekBarUpdater, 1000);
		}
	};

 
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// Echoes the dragged position in both time labels. Only user changes count while the
		// service is playing or paused, and a progress equal to the max is ignored.
		public void onProgressChanged(SeekBar sb, int progress,
				boolean fromUser) {
			if (fromUser && PlaybackServiceBinder.service != null
					&& (PlaybackServiceBinder.service.isPlaying() || PlaybackServiceBinder.service.isPaused())
					&& sb.getProgress() < sb.getMax()) {
				currentTimeView.setText(MusicUtils.formatDuration(progress));
				((TextView) findViewById(R.id.current_position))
						.setText(MusicUtils.formatDuration(progress));
			}
		}

		// Stops the periodic tick so it does not pull the thumb back while the finger is down.
		public void onStartTrackingTouch(SeekBar sb) {
			handler.removeCallbacks(seekBarUpdater);
		}

		// The seek is sent only while playing, and the arc is moved to match so both controls
		// agree. The tick restarts only in that case.
		public void onStopTrackingTouch(SeekBar sb) {
			if (PlaybackServiceBinder.service != null && PlaybackServiceBinder.service.isPlaying()) {
				PlaybackServiceBinder.service.seekTo(sb.getProgress());
				seekArc.setProgress(sb.getProgress());
				handler.post(seekBarUpdater);
			}
		}
	};

	/**
	 * Counterpart of seekBarChangeListener for the circular control; the two listeners keep each
	 * other's progress in step after a seek.
	 */
	private SeekArc.OnSeekArcChangeListener seekArcListener = new SeekArc.OnSeekArcChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekArc seekArc) {
			// Unlike the linear bar, this seeks when paused as well as when playing. It then
			// mirrors the value to the seek bar and restarts the tick without posting it twice.
			if (PlaybackServiceBinder.service != null
					&& (PlaybackServiceBinder.service.isPlaying() || PlaybackServiceBinder.service.isPaused())) {
				PlaybackServiceBinder.service.seekTo(seekArc.getProgress());
				seekBar.setProgress(seekArc.getProgress());
				startSeekBarUpdates();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekArc seekArc) {
			handler.removeCallbacks(seekBarUpdater);
		}

		@Override
		public void onProgressChanged(SeekArc seekArc, int progress,
				boolean fromUser) {
			if (fromUser && PlaybackServiceBinder.service != null
					&& (PlaybackServiceBinder.service.isPlaying() || PlaybackServiceBinder.service.isPaused())) {
				currentTimeView.setText(MusicUtils.formatDuration(seekArc
						.getProgress()));
				((TextView) findViewById(R.id.current_position))
						.setText(MusicUtils.formatDuration(progress));
			}
		}

	};

 
	/**
	 * Shared handler for every transport and extra button; it does nothing until the service is
	 * bound and has a current song, which the album, artist and favorite cases rely on.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (PlaybackServiceBinder.service == null || PlaybackServiceBinder.getCurrentSong() == null) {
				return;
			}
			switch (v.getId()) {
			case R.id.prev:
				// The true argument is passed straight to the service. Both progress controls and
				// both time labels are then reset to zero right away, without waiting for the next
				// tick.
				PlaybackServiceBinder.service.skipToPrevious(true);
				seekBar.setProgress(0);
				seekArc.setProgress(0);
				((TextView) findViewById(R.id.current_position))
						.setText(MusicUtils.formatDuration(0));
				currentTimeView.setText(MusicUtils.formatDuration(0));
				break;
			case R.id.next:
				PlaybackServiceBinder.service.skipToNext(true);
				seekBar.setProgress(0);
				seekArc.setProgress(0);
				((TextView) findViewById(R.id.current_position))
						.setText(MusicUtils.formatDuration(0));
				currentTimeView.setText(MusicUtils.formatDuration(0));
				break;
			case R.id.play_pause_toggle:
				PlaybackServiceBinder.service.togglePlayPause();
				break;
			case R.id.shuffle:
				// Reads the service's shuffle state and flips it, then uses the selected state of
				// the button to show the new value.
				boolean shuffling = PlaybackServiceBinder.service.isShuffling();
				PlaybackServiceBinder.service.setShuffle(!shuffling);
				shuffleButton.setSelected(!shuffling);
				break;
			case R.id.repeat:
				// The service chooses which repeat mode follows the current one; the button icon
				// is then redrawn from the mode the service reports.
				int mode = PlaybackServiceBinder.service.getNextRepeatMode();
				PlaybackServiceBinder.service.setRepeatMode(mode);
				updateRepeatButton();
				break;
			case R.id.song_album:
				// A return value of -1 means no album was found, and then nothing opens; otherwise
				// MainActivity is asked through extras to open that album's tab.
				long albumId = SongRepository.getInstance(PlaybackActivity.this)
						.getAlbumId(PlaybackServiceBinder.service.getCurrentSong().getId());
				if (albumId != -1) {
					Intent albumIntent = new Intent(PlaybackActivity.this,
							MainActivity.class);
					albumIntent.putExtra("open_tab", "open_album");
					albumIntent.putExtra(BaseColumns._ID, albumId);
					startActivity(albumIntent);
				}
				break;
			case R.id.song_artist:
				long artistId = SongRepository.getInstance(PlaybackActivity.this)
						.getArtistId(PlaybackServiceBinder.service.getCurrentSong().getId());
				if (artistId != -1) {
					Intent artistIntent = new Intent(PlaybackActivity.this,
							MainActivity.class);
					artistIntent.putExtra("open_tab", "open_artist");
					artistIntent.putExtra(BaseColumns._ID, artistId);
					startActivity(artistIntent);
				}
				break;
			case R.id.action_favorite:
				ImageButton btnFav = (ImageButton) v;
				Song currentSong = PlaybackServiceBinder.getCurrentSong();
				// Favorites are looked up by file path, and the icon is switched right away to
				// match the new state.
				String path = currentSong.getPath();
				if (FavoritesFacade.isFavorite(PlaybackActivity.this, path)) {
					FavoritesFacade.removeFavoriteByPath(PlaybackActivity.this, path);
					btnFav.setImageResource(R.drawable.ic_add_to_favorite_normal);
				} else {
					FavoritesFacade.addFavorite(PlaybackActivity.this, PlaybackServiceBinder.getCurrentSong());
					btnFav.setImageResource(R.drawable.ic_add_to_favorite_pressed);
				}
				break;

			case R.id.action_prev_5:
				if (PlaybackServiceBinder.service.isPlaying()) {					
					// Skip buttons only act while playing. The offset is in milliseconds, so 30 *
					// 1000 moves 30000 ms back from the current position.
					PlaybackServiceBinder.service.seekTo(PlaybackServiceBinder.service.getPosition() - 5 * 1000);
				}
				break;
			case R.id.action_prev_30:
				if (PlaybackServiceBinder.service.isPlaying()) {					
					PlaybackServiceBinder.service.seekTo(PlaybackServiceBinder.service.getPosition() - 30 * 1000);
				}
				break;
			case R.id.action_prev_60:
				if (PlaybackServiceBinder.service.isPlaying()) {					
					PlaybackServiceBinder.service.seekTo(PlaybackServiceBinder.service.getPosition() - 60 * 1000);
				}
				break;
			case R.id.action_next_5:
				if (PlaybackServiceBinder.service.isPlaying()) {					
					PlaybackServiceBinder.service.seekTo(PlaybackServiceBinder.service.getPosition() + 5 * 1000);
				}
				break;
			case R.id.action_next_30:
				if (PlaybackServiceBinder.service.isPlaying()) {					
					PlaybackServiceBinder.service.seekTo(PlaybackServiceBinder.service.getPosition() + 30 * 1000);
				}
				break;
			case R.id.action_next_60:
				if (PlaybackServiceBinder.service.isPlaying()) {					
					PlaybackServiceBinder.service.seekTo(PlaybackServiceBinder.service.getPosition() + 60 * 1000);
				}
				break;

			case R.id.action_volum:
				// ADJUST_SAME with FLAG_SHOW_UI leaves the music volume where it is and only
				// brings up the system volume panel.
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
				break;

			case R.id.action_take_screen_shot:
				// The root view's drawing cache is captured as a bitmap and handed to the share
				// dialog as a parcelable argument under "arg_screen_to_share".
				Bitmap bmScreenShot = captureScreen(screenShotButton);
				ScreenshotDialog dialog = new ScreenshotDialog();
				Bundle bundle = new Bundle();
				bundle.putParcelable("arg_screen_to_share",
						bmScreenShot);
				dialog.setArguments(bundle);
				dialog.show(getSupportFragmentManager(),
						"ScreenShot");
				break;

			default:
				break;
			}
		}
	};
 
	/**
	 * Removing first makes sure only one tick chain runs, even when this is called while a tick is
	 * already queued.
	 */
	private void startSeekBarUpdates() {
		handler.removeCallbacks(seekBarUpdater);
		handler.post(seekBarUpdater);
	}
 
	/**
	 * Returns the drawing cache of the whole window that v belongs to, not just v itself.
	 */
	public Bitmap captureScreen(View v) {
		View rootView = v.getRootView();
		rootView.setDrawingCacheEnabled(true);
		Bitmap bmp = rootView.getDrawingCache();
		return bmp;
	}

 
	private BroadcastReceiver adsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_playback);

		// For example, a 1080 px wide screen gives an artwork of 540 px and a seek arc of 648 px
		// (six fifths).
		artworkSize = (MusicUtils.getScreenWidth(this) * 1) / 2;

		BackgroundUtils.applyBackground(this, findViewById(R.id.main_layout));

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mediumAnimDuration = getResources().getInteger(
				android.R.integer.config_mediumAnimTime);

		queueLayout = findViewById(R.id.queue_layout);

		// Before API 21 the queue is revealed by an alpha fade, so it starts fully transparent
		// here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ViewHelper.setAlpha(queueLayout, 0f);
		}

		queueView = (DragRecyclerView) findViewById(R.id.queue_view);
		trackInfoLayout = (LinearLayout) findViewById(R.id.track_info);
		queueView
				.setLayoutManager(new WrapContentLinearLayoutManager(this));

		shuffleButton = (ImageView) findViewById(R.id.shuffle);
		repeatButton = (ImageView) findViewById(R.id.repeat);
		screenShotButton = (ImageView) findViewById(R.id.action_take_screen_shot);

		findViewById(R.id.prev).setOnClickListener(buttonClickListener);
		findViewById(R.id.next).setOnClickListener(buttonClickListener);
		findViewById(R.id.play_pause_toggle).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.shuffle).setOnClickListener(buttonClickListener);
		findViewById(R.id.repeat).setOnClickListener(buttonClickListener);
		findViewById(R.id.action_favorite).setOnClickListener(
				buttonClickListener);

		findViewById(R.id.action_prev_5).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.action_prev_30).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.action_prev_60).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.action_next_5).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.action_next_30).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.action_next_60).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.action_take_screen_shot).setOnClickListener(
				buttonClickListener);
		findViewById(R.id.action_volum).setOnClickListener(buttonClickListener);

		findViewById(R.id.song_artist).setOnClickListener(buttonClickListener);
		findViewById(R.id.song_album).setOnClickListener(buttonClickListener);
		findViewById(R.id.artwork).setOnClickListener(buttonClickListener);

		seekArc = (SeekArc) findViewById(R.id.seekArc);
		seekArc.setOnSeekArcChangeListener(seekArcListener);
		seekArc.setTouchInSide(false);
		seekArc.setProgressColor(getResources().getColor(
				R.color.color_text_song_select));

		// size artwork and seek arc
		ViewGroup.LayoutParams params = seekArc.getLayoutParams();
		// Making the arc a fifth larger than the artwork leaves a ring around it for the arc to
		// draw in.
		params.width = (artworkSize * 6) / 5;
		params.height = (artworkSize * 6) / 5;
		// Turned upside down, with a 260 degree sweep starting at 50 degrees, which leaves a 100
		// degree gap.
		seekArc.setRotation(180);
		seekArc.setStartAngle(50);
		seekArc.setSweepAngle(260);

		artworkView = (ImageView) findViewById(R.id.artwork);
		 
		durationView = (TextView) findViewById(R.id.tv_atwork_duration);
		currentTimeView = (TextView) findViewById(R.id.tv_atwork_currentTime);

		// Pushes the duration and current time labels down by the artwork height and in from the
		// sides by 20 px less than that, so they sit beside the lower part of the artwork.
		durationView.setPadding(artworkSize - 20, artworkSize, 0, 0);
		currentTimeView.setPadding(0, artworkSize, artworkSize - 20, 0);
 
		ViewGroup.LayoutParams artworkParams = artworkView.getLayoutParams();
		artworkParams.width = artworkSize;
		artworkParams.height = artworkSize;

		seekBar = (SeekBar) findViewById(R.id.seek_bar);

		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		// center the seek bar on the edge it sits on by using negative margins
		seekBar.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Below Jelly Bean the listener cannot be removed, so this flag is what keeps
					// the margins from being applied more than once.
					private boolean layoutDone = false;

					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public void onGlobalLayout() {

						if (layoutDone) {
							return;
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							seekBar.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBar
								.getLayoutParams();
						// 20 dp of side margin. The top and bottom margins are minus half the
						// measured height, so a 40 px tall bar gets -20 px and straddles the edge
						// of the view it is placed against.
						int margin = (int) MusicUtils.dpToPx(20, PlaybackActivity.this);

						params.setMargins(margin, -seekBar.getHeight() / 2,
								margin, -seekBar.getHeight() / 2);

						seekBar.setLayoutParams(params);
						layoutDone = true;
					}
				});

		// The matching unregister is in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(adsReceiver,
				new IntentFilter(ACTION_UPDATE_ADS));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(adsReceiver);
		
		try {
			// Clears the bound flag as the activity goes away.
			if (serviceBound) {
				serviceBound = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Hides the bottom banner view and starts an ad request; updateTrackInfo calls this on each
	 * song update when MusicUtils.enabled is set.
	 */
	private void loadBottomAd() {
		bottomAdView = (AdView) findViewById(R.id.adView_bottom);
		AdRequest.Builder builder = new AdRequest.Builder();

		bottomAdView.setVisibility(View.GONE);
		bottomAdView.loadAd(builder.build());
		bottomAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
	}

	@Override
	protected void onStop() {
 		super.onStop();
		try {
			// Stops the progress tick so it does not run while the activity is not visible;
			// onPlaybackStateChanged or a seek restarts it.
			handler.removeCallbacks(seekBarUpdater);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_playback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			return true;

		}
		case R.id.action_sleep_timer:
			showSleepTimer();
			return true;
		case R.id.action_equalizer:
			ActivityNavigator.openEqualizer(this);
			return true;
		case R.id.action_view_queue:
			toggleQueue();
			return true;

		case R.id.add_to_playlist:
			// The current song is read when the menu item is picked, so the picker adds whatever
			// is playing at that moment.
			if (PlaybackServiceBinder.service != null) {
				showPlaylistPicker(PlaybackServiceBinder.service.getCurrentSong());
			}
			return true;
		case R.id.action_default_ringtone:
			// Does nothing unless the permission check passes. The menu item is consumed either
			// way, and any exception from the service call is ignored.
			if (!MainActivity.canWriteSettings(PlaybackActivity.this)) {
				return true;
			}
			try {
				PlaybackServiceBinder.service.setAsDefaultRingtone();
			} catch (Exception ex) {

			}
			return true;

		case R.id.action_setting:
			ActivityNavigator.openPreferences(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Show or hide depends only on the queue's current visibility, and a second tap while an
	 * animation runs is dropped.
	 */
	private void toggleQueue() {
		if (queueAnimating)
			return;
		queueAnimating = true;

		if (queueLayout.getVisibility() != View.VISIBLE) {
			showQueue();
		} else {
			hideQueue();
		}
	}

	@SuppressLint("NewApi")
	private void showQueue() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The reveal grows from the center out to the half-diagonal. For example, a 600 x 800
			// layout gives cx 300, cy 400 and a final radius of 500.
			int cx = queueLayout.getWidth() / 2;
			int cy = queueLayout.getHeight() / 2;
			float finalRadius = (float) Math.hypot(cx, cy);
			Animator animator = ViewAnimationUtils.createCircularReveal(
					queueLayout, cx, cy, 0, finalRadius);

			// Circular reveal events are forwarded to queueAnimatorListener so that toggleQueue's
			// guard is released when the animation ends.
			animator.addListener(new AnimatorListenerAdapter() {
				public void onAnimationStart(Animator animation) {
					queueAnimatorListener.onAnimationStart(null);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					queueAnimatorListener.onAnimationEnd(null);
				}
			});

			// The view must be visible before the reveal starts, or nothing would be drawn during
			// the animation.
			queueLayout.setVisibility(View.VISIBLE);
			animator.start();
		} else {
			queueLayout.setVisibility(View.VISIBLE);
			// Fades from the zero alpha set in onCreate up to half opacity, with the system medium
			// animation duration.
			ViewPropertyAnimator.animate(queueLayout).setDuration(mediumAnimDuration)
					.alpha(0.5f).setListener(queueAnimatorListener).start();
		}
 
		// Clears both backgrounds so whatever lies behind shows through the queue. The artwork and
		// track info are hidden at once, while hiding waits for the animation to end.
		queueView.setBackgroundColor(0);
		queueLayout.setBackgroundColor(0);
		trackInfoLayout.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.layout_artwork).setVisibility(View.INVISIBLE);
 
	}

	private void hideQueue() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int cx = queueLayout.getWidth() / 2;
			int cy = queueLayout.getHeight() / 2;
			float initialRadius = (float) Math.hypot(cx, cy);
			// The reverse of showQueue: the radius shrinks from the half-diagonal to zero.
			Animator animator = ViewAnimationUtils.createCircularReveal(
					queueLayout, cx, cy, initialRadius, 0);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					queueAnimatorListener.onAnimationStart(null);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					queueAnimatorListener.onAnimationEnd(null);
					// Visibility is changed only when the animation ends, so the queue stays drawn
					// while it collapses and the artwork returns afterwards.
					queueLayout.setVisibility(View.INVISIBLE);
					trackInfoLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.layout_artwork).setVisibility(
							View.VISIBLE);
				}
			});

			animator.start();
		} else {
			ViewPropertyAnimator.animate(queueLayout)
					.alpha(0)
					.setListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
							queueAnimatorListener.onAnimationEnd(animation);
							// The fade path sets the queue to GONE, while the reveal path uses
							// INVISIBLE; either way the next toggle sees it as not visible and
							// shows it.
							queueLayout.setVisibility(View.GONE);
							trackInfoLayout.setVisibility(View.VISIBLE);
							findViewById(R.id.layout_artwork).setVisibility(
									View.VISIBLE);
						}

						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
							queueAnimatorListener.onAnimationStart(animation);
						}
					}).setDuration(mediumAnimDuration).start();
		}
	}
 
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Plays the song an ACTION_VIEW intent points to. The URI comes from the intent data, or from
	 * EXTRA_STREAM when the data is absent.
	 */
	private void handleViewIntent() {
		Uri uri = getIntent().getData();
		Bundle b = getIntent().getExtras();
		if (uri == null && b != null) {
			uri = (Uri) b.get(Intent.EXTRA_STREAM);
		}

		if (getIntent().getAction() == null
				|| !getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			return;
		}

		// A last segment such as "audio:123" gives "123", and one with no colon is used as is.
		// When the id finds nothing, a path match in the repository is tried, then a song built
		// straight from the file.
		if (uri != null && uri.getLastPathSegment() != null) {
			// the id follows the colon when the segment has one
			String songID = uri.getLastPathSegment().contains(":") ? uri.getLastPathSegment().split(":")[1]
					: uri.getLastPathSegment();
			Song song = SongRepository.getInstance(this)
					.getSongById(songID);

			if (song == null) {
				song = SongRepository.getInstance(this)
						.getSongByPathLike(uri.getPath());
				if (song == null) {
					song = MusicUtils.songFromFile(PlaybackServiceBinder.service, uri.getPath());
				}
			}
			if (song != null) {
				PlaybackServiceBinder.service.openSong(song, true);
			}
		}

		// Renaming the action means a later onResume or reconnection will not open the same song
		// again.
		getIntent().setAction("android.intent.action.MAIN");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Before the first connection, onServiceConnected does this work, so doing it here as well
		// is only needed on later resumes.
		if (serviceBound) {
			handleViewIntent();
			refreshPlayerUi();
		}
	}

	@Override
	public void onBackPressed() {
		// Stops the progress tick before the activity starts going away.
		handler.removeCallbacks(seekBarUpdater);
		super.onBackPressed();
	}

	/**
	 * Full resync with the service, run on connection and on resume: queue, track info, play
	 * button, progress, shuffle and repeat state, and home screen widgets.
	 */
	private void refreshPlayerUi() {
		if (PlaybackServiceBinder.service == null)
			return;

		Log.d("playlist", "hasplaylist "+ PlaybackServiceBinder.service.hasPlaylist());

		
		refreshQueue();
		updateTrackInfo();
		updatePlayPauseButton();
		// While playing, the one-second progress tick runs from here, as it does after a play-state
		// change.
		if (PlaybackServiceBinder.service.isPlaying()) {
			Log.d("updateAll()", "mHandler.post(mUpdateSeekBarRunnable)123");
			startSeekBarUpdates();
		}
		boolean shuffling = PlaybackServiceBinder.service.isShuffling();
		shuffleButton.setSelected(shuffling);
		updateRepeatButton();
		WidgetUpdater.updateWidgets(PlaybackServiceBinder.service);
	}

	private void refreshQueue() {
		updateQueueAdapter(null);
	}

	/**
	 * Needs a current song; it fills the text, artwork, duration and favorite icon, then
	 * highlights the current queue row.
	 */
	private void updateTrackInfo() {
		if (PlaybackServiceBinder.service == null || PlaybackServiceBinder.service.getCurrentSong() == null)
			return;
		String title = PlaybackServiceBinder.service.getTitle();
		String artist = PlaybackServiceBinder.service.getArtist();
		String album = PlaybackServiceBinder.service.getAlbum();

		if (title != null)
			((TextView) findViewById(R.id.song_title)).setText(title);
		// Artist and album are HTML-escaped before being wrapped in <u>, so markup characters in
		// tag text show as typed while the underline shows they can be tapped.
		if (artist != null)
			((TextView) findViewById(R.id.song_artist)).setText(Html
					.fromHtml("<u>" + TextUtils.htmlEncode(artist) + "</u>"));

		if (album != null)
			((TextView) findViewById(R.id.song_album)).setText(Html
					.fromHtml("<u>" + TextUtils.htmlEncode(album) + "</u>"));
		else
			((TextView) findViewById(R.id.song_album)).setText(Html
					.fromHtml("<u>" + getString(R.string.unknown_album) + "</u>"));

		// Loads the album art as an artworkSize square, with the unknown-album drawable as the
		// fallback.
		AlbumArtLoader.getInstance()
				.loadAlbumArt(PlaybackServiceBinder.service.getAlbumId(), artworkView,
						artworkSize,
						artworkSize,
						ArtOptions.getUnknownAlbumDrawable(this));

		try {
			if (MusicUtils.enabled) {
				loadBottomAd();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		int duration = PlaybackServiceBinder.service.getDuration();
		// A duration of -1 leaves the previous maximum and labels unchanged; otherwise both seek
		// controls use the track length in milliseconds as their range.
		if (duration != -1) {
			seekBar.setMax(duration);
			seekArc.setMax(duration);
			((TextView) findViewById(R.id.track_duration)).setText(MusicUtils
					.formatDuration(duration));
			durationView.setText(MusicUtils.formatDuration(duration));
			updateProgress();
		}

		// favorite button
		ImageButton btnFavorite = (ImageButton) findViewById(R.id.action_favorite);
		// The icon reflects whether the current song's path is stored as a favorite, matching the
		// toggle in the click handler.
		if (FavoritesFacade.isFavorite(this,
				PlaybackServiceBinder.service.getCurrentSong().getPath())) {
			btnFavorite.setImageResource(R.drawable.ic_add_to_favorite_pressed);
		} else {
			btnFavorite.setImageResource(R.drawable.ic_add_to_favorite_normal);
		}

		highlightQueueItem(PlaybackServiceBinder.service.getQueuePosition());
	}

	private void updatePlayPauseButton() {
		if (PlaybackServiceBinder.service == null)
			return;

		ImageView btnPause = (ImageView) findViewById(R.id.play_pause_toggle);
		if (PlaybackServiceBinder.service.isPlaying()) {
			btnPause.setImageResource(R.drawable.btn_pause_big);
		} else {
			btnPause.setImageResource(R.drawable.btn_play_big);
		}
	}

	private void updateRepeatButton() {
		// repeat modes: 20 none, 21 all, 22 one
		int repeatMode = PlaybackServiceBinder.service.getRepeatMode();
		if (repeatMode == 20) {
			repeatButton.setImageResource(R.drawable.btn_repeat);
		} else if (repeatMode == 21) {
			repeatButton.setImageResource(R.drawable.btn_repeat_all);
		} else if (repeatMode == 22) {
			repeatButton.setImageResource(R.drawable.btn_repeat_one);
		}
	}

	/**
	 * Refreshes the queue list. A new adapter is built only when the service hands back a
	 * different list object; an in-place change just triggers notifyDataSetChanged.
	 */
	private void updateQueueAdapter(String action) {

		if (PlaybackServiceBinder.service == null){
			
			return;
		}
		
		List<Song> newQueue = PlaybackServiceBinder.service.getQueue();
		if (newQueue != queue) {
			Log.d("eee", "testt");
			queue = newQueue;
			queueAdapter = new QueueAdapter(queue);

			queueView.setAdapter(queueAdapter);
			// Row reordering by drag is turned off on every newly built adapter.
			queueAdapter.setDragEnabled(false);

		}

		queueAdapter.notifyDataSetChanged();
		highlightQueueItem(PlaybackServiceBinder.service.getQueuePosition());
	}

	/**
	 * Reads the position from the service and clamps it to the duration. For example, 185000 ms
	 * against a 184500 ms track shows 184500.
	 */
	private void updateProgress() {
		if (PlaybackServiceBinder.service == null)
			return;
		int position = PlaybackServiceBinder.service.getPosition();

		if (position > PlaybackServiceBinder.service.getDuration()) {
			position = PlaybackServiceBinder.service.getDuration();
		}

		// Only the control that is on screen is updated: the linear bar while the queue is open,
		// the arc and its label otherwise.
		if (queueLayout.getVisibility() == View.VISIBLE) {
			seekBar.setProgress(position);
			((TextView) findViewById(R.id.current_position)).setText(MusicUtils
					.formatDuration(position));
		} else {
			seekArc.setProgress(position);
			currentTimeView.setText(MusicUtils.formatDuration(position));
		}
	}

	/**
	 * Moves the selection mark to position, and scrolls there only when the index lies inside the
	 * current queue.
	 */
	private void highlightQueueItem(int position) {
		if (PlaybackServiceBinder.service == null)
			return;

		queueAdapter.setSelectedPosition(position);
		if (position >= 0 && position < queue.size()) {
			queueView.scrollToPosition(position);
		}
	}

	private void showSleepTimer() {
		new SleepTimerDialog(this).show();
	}

	private void showPlaylistPicker(Song song) {
		PlaylistPickerDialog picker = PlaylistPickerDialog.newInstance();
		picker.setPlaylistPickerListener(new PlaylistPickerListener(song,
				picker));
		picker.show(getSupportFragmentManager(),
				"pick_playlist");
	}

	/**
	 * List adapter for the play queue. It keeps its own reference to the song list so setItems can
	 * swap it, and it tracks the one selected row.
	 */
	class QueueAdapter extends SongListAdapter {
		private int selectedPosition = -1;
		private List<Song> items;

		public QueueAdapter(List<Song> items) {
			super(items);
			this.items = items;
		}

		public void setItems(List<Song> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		/**
		 * A drag moves the row in the service's queue, so the playing song stays current there.
		 */
		@Override
		public void moveItem(int from, int to) {
			PlaybackServiceBinder.service.moveQueueItem(from, to);
			selectedPosition = PlaybackServiceBinder.service.getQueuePosition();
			notifyItemMoved(from, to);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.queue_item, parent, false);
			return new QueueViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			// Positions beyond the list or null songs leave the row unbound instead of throwing.
			if (items == null || position >= items.size())
				return;
			final QueueViewHolder viewHolder = (QueueViewHolder) holder;
			Song item = items.get(position);
			if (item == null) {
				return;
			}

			// The selected state follows selectedPosition, set through highlightQueueItem.
			if (position == selectedPosition) {
				viewHolder.itemView.setSelected(true);
			} else {
				viewHolder.itemView.setSelected(false);
			}

			// highlight the song that is currently playing
			if (PlaybackServiceBinder.service != null
					&& PlaybackServiceBinder.service.getCurrentSong() != null
					&& ((item.getId() <= -1 && item.getTitle().equals(
							PlaybackServiceBinder.service.getCurrentSong().getTitle())) || (item
							.getId() > -1
							&& PlaybackServiceBinder.service.getCurrentSong().getId() == item.getId()))
					&& PlaybackServiceBinder.service.hasPlaylist()) {

				// Reached when the row's song is the current one: rows with an id of -1 or below
				// are matched by title, others by id, and only while the service has a playlist.
				viewHolder.titleView.setTextColor(getResources().getColor(
						R.color.color_text_song_select));
				viewHolder.artistView.setTextColor(getResources().getColor(
						R.color.color_text_artist_select));

			} else {
				viewHolder.titleView.setTextColor(getResources().getColor(
						R.color.white));
				viewHolder.artistView.setTextColor(getResources().getColor(
						R.color.color_text_artist));
			}
 
			viewHolder.titleView.setText(item.getTitle());
			viewHolder.artistView.setText(item.getArtist());

			// Pressing the handle starts a drag through the RecyclerView's ItemTouchHelper.
			// Returning false lets the event keep going to other handlers.
			viewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = MotionEventCompat.getActionMasked(event);

					switch (action) {
					case MotionEvent.ACTION_DOWN:
						queueView.getItemTouchHelper().startDrag(viewHolder);
						break;
					}

					return false;
				}
			});
		}

		@Override
		public int getItemCount() {

			if (items == null) {
				return 0;
			}
			return items.size();
		}

		/**
		 * Redraws only the rows whose state changes: the old selection, if it is still in range,
		 * and the new one.
		 */
		public void setSelectedPosition(int position) {
			if (items == null) {
				return;
			}

			int prev = selectedPosition;
			selectedPosition = position;

			if (prev >= 0 && prev < items.size()) {
				notifyItemChanged(prev);
			}

			if (selectedPosition >= 0 && selectedPosition < queue.size()) {
				notifyItemChanged(selectedPosition);
			}
		}

		/**
		 * Throws for an index out of range when items is set; returns null only when there is no
		 * list.
		 */
		public Song getSongAt(int position) {
			return items != null ? items.get(position) : null;
		}
	}

	/**
	 * Row holder for the queue. Tapping the song info plays that row, and the delete button
	 * removes its song from the service queue.
	 */
	class QueueViewHolder extends DragItemViewHolder implements
			View.OnClickListener {
		TextView titleView;
		TextView artistView;
		ImageView dragHandle;
		View itemView;

		public QueueViewHolder(View itemView) {
			super(itemView);

			titleView = (TextView) itemView.findViewById(android.support.v4.R.id.title);
			artistView = (TextView) itemView.findViewById(R.id.artist);
			dragHandle = (ImageView) itemView.findViewById(R.id.img_drag_item);

			itemView.findViewById(R.id.song_info).setOnClickListener(this);
			itemView.findViewById(R.id.delete_button).setOnClickListener(this);
			this.itemView = itemView;
		}

		@Override
		public void onClick(View v) {
			if (PlaybackServiceBinder.service == null)
				return;

			// getAdapterPosition is negative when the row is no longer bound, and such taps are
			// ignored.
			int position = getAdapterPosition();
			if (position < 0 || position >= queueAdapter.getItemCount())
				return;
			switch (v.getId()) {
			case R.id.song_info:
				PlaybackServiceBinder.service.playQueueItem(position, true);
				break;
			case R.id.delete_button:
				Song song = queueAdapter.getSongAt(position);
				// Removal happens in the service. The adapter then takes the service's new queue,
				// and the activity closes once the queue is empty.
				PlaybackServiceBinder.service.removeFromQueue(song);

				if (queueAdapter.getItemCount() > 0) {
					queueAdapter.setItems(PlaybackServiceBinder.service.getQueue());
				}
				queueAdapter.notifyItemChanged(position);

				if (queueAdapter.getItemCount() == 0) {
					finish();
				}
				break;
			}
		}
	}

	/**
	 * Holds a queue and/or a song to hand to the service once it is connected; each is cleared
	 * after use so it is applied only once.
	 */
	class PendingActions {
		private boolean pendingAutoPlay;
		private int pendingPosition;
		private List<Song> pendingQueue;
		private Song pendingSong;

		private PendingActions() {
		}

		public void applyPendingActions() {
			if (PlaybackServiceBinder.service == null)
				return;
			// The queue is set before the single song is played, so when both are pending the song
			// request comes last.
			if (pendingQueue != null) {
				PlaybackServiceBinder.service.setQueue(pendingQueue, pendingPosition, pendingAutoPlay);
				pendingQueue = null;
			}

			if (pendingSong != null) {
				PlaybackServiceBinder.service.playSong(pendingSong);
				pendingSong = null;
			}
		}
	}

	/**
	 * Receives the picker's result: it adds the chosen song to the playlist, or opens the create
	 * dialog and then shows the picker again.
	 */
	private class PlaylistPickerListener implements
			PlaylistPickerDialog.PlaylistPickerListener {
		private Song song;
		private PlaylistPickerDialog dialog;

		public PlaylistPickerListener(Song song, PlaylistPickerDialog dialog) {
			this.song = song;
			this.dialog = dialog;
		}

		@Override
		public void onPlaylistPicked(Playlist playlist) {
			try {
				// Any exception while adding shows the failure toast instead of the success one.
				AppConstants.addSongToPlaylist(PlaybackActivity.this, playlist.getId(), song);
				Toast.makeText(PlaybackActivity.this,
						getString(R.string.add_to_playlist_success),
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(PlaybackActivity.this,
						getString(R.string.add_to_playlist_fail),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onNewPlaylistClicked() {
			CreatePlaylistDialog createDialog = CreatePlaylistDialog
					.newInstance(PlaybackActivity.this);
			createDialog
					.setPlaylistChangeListener(new PlaylistChangeListener());
			createDialog.show(getSupportFragmentManager(),
					"create_playlist");
		}

		private class PlaylistChangeListener implements
				CreatePlaylistDialog.PlaylistChangeListener {
			@Override
			public void onPlaylistCreated() {
				// Shows the same picker instance again once a playlist has been made, and
				// broadcasts the creation so other screens can refresh.
				dialog.show(getSupportFragmentManager(),
						"pick_playlist");
				sendBroadcast(new Intent(
						"com.music.mp3player.musicplayer.CREATE_PLAYLIST"));
			}
		}
	}

	@Override
	public void onPlaybackChanged() {
		// The view intent is handled first so a song opened from outside is current before the UI
		// refresh below. serviceBound is then set so that later resumes repeat the refresh.
		handleViewIntent();
		ErrorLogger.log("KIRA, PlaybackActivity onServiceConnected ");
		serviceBound = true;
		pendingActions.applyPendingActions();
		refreshPlayerUi();
		super.onPlaybackChanged();
	}

	@Override
	public void onPlaybackPaused() {
		super.onPlaybackPaused();
		serviceBound = false;
	}

	@Override
	public void onPlaybackStopped() {

		if (PlaybackServiceBinder.service == null || PlaybackServiceBinder.service.getCurrentSong() == null)
			return;

		updatePlayPauseButton();

		// Starts the one-second tick on play and stops it on pause, so the progress view moves
		// only during playback.
		if (PlaybackServiceBinder.service.isPlaying()) {
			startSeekBarUpdates();
		} else {
			handler.removeCallbacks(seekBarUpdater);
		}
	}

	@Override
	public void onPlaybackResumed() {
		// Song changes refresh the text and artwork and the play icon, but not the queue adapter;
		// queue callbacks do that.
		if (PlaybackServiceBinder.service == null || PlaybackServiceBinder.service.getCurrentSong() == null)
			return;

		updatePlayPauseButton();
		updateTrackInfo();
	}

	@Override
	public void onQueueChanged() {
		// All four queue callbacks run the same refresh; the action string passed in is not read.
		updateQueueAdapter("media.music.mp3player.musicplayer.QUEUE_CHANGED");
	}

	@Override
	public void onItemAdded() {
		updateQueueAdapter("media.music.mp3player.musicplayer.ITEM_ADDED");
	}

	@Override
	public void onPositionChanged() {
		updateQueueAdapter("media.music.mp3player.musicplayer.POSITION_CHANGED");
	}

	@Override
	public void onOrderChanged() {
		updateQueueAdapter("media.music.mp3player.musicplayer.ORDER_CHANGED");
	}

	@Override
	public void onStopAction() {
		// Closes the player when a stop leaves the service with no playlist.
		if (!PlaybackServiceBinder.service.hasPlaylist()) {
			finish();
		}
	}
}
