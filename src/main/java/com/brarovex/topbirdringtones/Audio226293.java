/*
 * Runs an Android screen that lists audio tracks, plays them through a bound AudioService, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, cache it or view
 * its details. The playlist is either built here from resource arrays or produced by
 * Audio226293_PlaylistManager, whose broadcasts PlaylistManagerReceiver applies to the playlist
 * field, the adapter and the service. Player state reaches the controls through
 * AudioServiceReceiver broadcasts and through progressUpdater polling, which drive the seek bar,
 * the time labels and the play/pause buttons. onStart binds the player and registers three
 * receivers, and onStop undoes both, so serviceBound and serviceBindPending must stay paired.
 * Setting a sound passes a write-settings check, then a storage permission check, with
 * pendingRequestCode and pendingTrackIndex carrying the request across dialogs and callbacks.
 */
package com.brarovex.topbirdringtones;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar buttons and as the item-click and
 * context-menu listener for PlaylistAdapter; refreshAdapter passes this instance to the adapter
 * constructor for those roles. The playlist, audioService and view fields are shared by every
 * callback below, and most uses null-check them because services and views become available at
 * different points of the lifecycle.
 */
public class Audio226293 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it the activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/* Strings */

	private String statusText;

	/**
	 * -1 means no station chosen yet, and onCreate then asks StationNames for the default index.
	 * The index is used only to name the station in share text when no track label can be built.
	 */
	int stationIndex = -1;

	/* Services */
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private boolean cacheServiceBound; // true while the cache service is bound
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop; its doInBackground checks isCancelled between tracks, so a
	 * cancel ends the pass early.
	 */
	private CacheSyncTask cacheSyncTask;

    /* Info window */
	private View trackInfoView; // info window
	int trackInfoScrollY; // track info scroller position
	String trackInfoTitle; // track info title
	String trackInfoAlbum; // track info album
	String trackInfoArtist; // track info artist
	String trackInfoYear; // track info year
	String trackInfoShoutcast; // track info shoutcast data
	String trackInfoDescription; // track info description
	AudioItem pendingTrackItem; // track item to get info for
	MetadataTask trackInfoTask; // track info task
	/**
	 * isNewHtml compares a live stream URI with this value, so the status page of that stream is
	 * not fetched again and the info dialog opens with empty stream data. It is set from the fetch
	 * task's error callback and survives recreation under the key "LastBad7Html".
	 */
	volatile String lastHtml; // last stream whose status page failed
	boolean showingTrackInfo; // track info is showing

	/* Playlist */
	private boolean playlistExpandable; // playlist can be expanded
	/**
	 * Cleared in onCreate and consumed by onServiceConnected and refreshAdapter, which start track
	 * 0 (refreshAdapter only when the service is stopped, or paused on another list) and reset the
	 * flag.
	 */
	private boolean refreshPending; // start playing once the service and playlist are ready
	private boolean retainingInstance; // instance is being retained across a configuration change
	private Playlist playlist; // playlist shown by this activity

	protected RecyclerView playlistView; // recycler view
	protected LinearLayoutManager layoutManager; // layout manager

	private MenuItem refreshMenuItem; // 'refresh' button when loading playlist
	/**
	 * Set by showRefreshButton when the refresh menu item does not exist yet; onCreateOptionsMenu
	 * starts the progress once the item is found. It is saved with the instance state so the
	 * progress reappears after recreation.
	 */
	private boolean startProgressWhenReady; // show progress when the action item is ready
	private boolean needRefreshAction; // true if playlist is initially expandable

	/* Ringtone */
	private int pendingRequestCode = -1; // pending operation to perform after permission request
	/**
	 * The pair records a sound-setting request while permission dialogs and the settings screen
	 * are in between. Codes 1, 2 and 3 are the context-menu groups for ringtone, notification and
	 * alarm and are also sent as the permission request code; -1 in either field means nothing is
	 * pending.
	 */
	private int pendingTrackIndex = -1; // index of pending operation after permission request

	// Audio state
	private boolean serviceBound = false;
	/**
	 * Set to true as soon as bindService is called. onStart checks it together with serviceBound
	 * to avoid a second bind before onServiceConnected, and onStop unbinds when either flag is set
	 * and then clears both.
	 */
	private boolean serviceBindPending = false;

	/**
	 * Cached lookup of the title view. playTrack and onStop set it to null; updateSeekBar treats
	 * null as a sign that the title must be refreshed from the service, and setTrackTitle looks
	 * the view up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * onStart overwrites this default with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private CacheSession cachePendingTask;

    private boolean ringtoneMenuEnabled = true; // true if context menu should show 'set ringtone'
	private boolean notificationMenuEnabled = true; // true if context menu should show 'set notification sound'
	private boolean alarmMenuEnabled = true; // true if context menu should show 'set alarm sound'
	private boolean shareMenuEnabled = true; // true if context menu should show 'share'

	private boolean shareActionEnabled = true; // true if toolbar action should show 'share'

	/**
	 * One Toast is created lazily by showToast and reused, with only its text changed for each
	 * message.
	 */
	private Toast toast = null;

	private int activeColor = 0xDFFFFFFF; // active indicator color
	private int inactiveColor = 0xDFFFFFFF; // inactive indicator color
	/**
	 * Set from onToolbarSwatchReady and painted as the background of the music control bar.
	 */
	private int toolbarColor; //activity toolbar color

	/**
	 * Toggled on each blinker tick. It starts false, so the first tick hides the current time and
	 * the second shows it again.
	 */
	private boolean timeVisible = false; // blink state of the current time
	/**
	 * Created during field initialisation, so it posts to the looper of the thread that builds the
	 * activity. showTrackInfo and onPrepareDialog use it to run dialog work after the current
	 * callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 when no display is returned.
	 */
	private int lastRotation = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio226293_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Lowercases the type name and adds a suffix, so "Audio" becomes "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Receives the player service broadcasts registered in onStart. Every action is ignored unless
	 * isPlayingThisPlaylist holds, so a different playlist playing in the same service leaves
	 * these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.brarovex.topbirdringtones.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.brarovex.topbirdringtones.extra.STATE");
					intent.getIntExtra("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
					// The extra must hold the exact name of a PlayerState constant; Enum.valueOf
					// throws for a null or unknown name.
					AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);

					switch (newState) {
						// Blinking is stopped and the time forced visible, because stopping
						// between ticks could otherwise leave the label hidden.
						case Playing:
							updateSeekBar();
							updateControlButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// A new track is loading: the title is taken from the service, and the bar
						// and the clock are reset to zero before any position arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Paused:
							// While paused only the buttons change and the current time starts
							// blinking; the bar stays at the position where playback stopped.
							updateControlButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						case Stopped:
							// The field is looked up again because onStop sets it to null.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updateControlButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared unless it already shows the no_track text, so
							// that message stays visible after a stop.
							if (statusText != null && !statusText.equals(
									getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					// Rows are redrawn after every state change so the adapter can show the new
					// player state; playlistView is expected to be set by onCreate.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.brarovex.topbirdringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The same position value drives the bar and the formatted clock, just as
						// progressUpdater does when it polls.
						int position = intent.getIntExtra("com.brarovex.topbirdringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.brarovex.topbirdringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// New song information text is available
					String nowPlaying = intent.getStringExtra("com.brarovex.topbirdringtones.extra.NOW_PLAYING_TEXT");

					// Missing or empty text becomes the no_track string. Otherwise, when the
					// service is already stopped and the title does not show no_track, the title
					// is blanked, so a text broadcast arriving after a stop does not bring the old
					// title back.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() ==
								AudioService.PlayerState.Stopped && statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.brarovex.topbirdringtones.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes need no handling here
				} else if ("com.brarovex.topbirdringtones.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title; an error broadcast without a
					// message changes nothing.
					String errorMessage = intent.getStringExtra("com.brarovex.topbirdringtones.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else
				if ("com.brarovex.topbirdringtones.SetRingtoneService.ERROR".equals(action)) {
				}
		}
	}

	/**
	 * Applies results from Audio226293_PlaylistManager. The lists travel through the manager's
	 * static loaded-playlist slot rather than the intent, so each branch reads getLoadedPlaylist
	 * after the broadcast arrives.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap below. It is true when the service has no list or is on
				// the old one; after the assignment, the old list would no longer be available for
				// this comparison.
				boolean playing = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// The modes are read from preferences before the swap, so the loaded list takes
				// the user's current shuffle and repeat settings instead of the ones it was stored
				// with.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// A null slot means there is nothing to apply, and the whole update is skipped.
				Playlist pendingList = Audio226293_PlaylistManager.getLoadedPlaylist();
				if (pendingList != null) {
					playlist = pendingList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// applyPlaylistToService runs before the adapter refresh, so the service's
					// current track is already selected in the new list when the rows are drawn.
					applyPlaylistToService(playlist);
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The merged list is written back through a SAVE request, which also puts it
					// into the manager's slot.
					savePlaylist();

					// The new list is pushed only when the service had no list or was on the old
					// one, so playback of an unrelated list is not replaced.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();

					// A paused player restarts the blinking current time; updateSeekBar does not
					// start it.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list could be loaded, so the list is rebuilt through an EXPAND request.
				expandPlaylist();
			} else if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as for a loaded list, except that no save is requested here because
				// expandPlaylist already asks the manager to save after expanding. The refresh
				// progress is hidden afterwards even when no list was delivered.
				boolean playing = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist pendingList = Audio226293_PlaylistManager.getLoadedPlaylist();
				if (pendingList != null) {
					playlist = pendingList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					applyPlaylistToService(playlist);
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Stop the animation
				hideRefreshButton();
			} else if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do once saved
			} else if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the exact name of a PlaylistStatus constant, or valueOf
				// throws; a missing extra skips the switch.
				String resultString = intent.getStringExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS");
				if (resultString != null) {
					PlaylistStatus result = PlaylistStatus.valueOf(resultString);
					switch (result) {
						// Only an expansion error ends the refresh progress; other statuses leave
						// it running.
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Connection for the cache service. Once connected it loads the cache from the file
	 * Audio226293_cache.dat; on disconnect it clears the bound flag and drops the pending cache
	 * session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef holds the service; any other
			// binder type fails this cast.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.loadCache("Audio226293_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cachePendingTask = null;
		}
	};

	/**
	 * Connection for the player service, bound from onStart and from playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same cast rule as the cache connection: the binder must be a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			// Update the display if we're in preparing state
			if (audioService != null) {
				// Once the service is known, the controls can show its real position, and a paused
				// player restarts the blinking time.
				updateSeekBar();

				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Reconciles the two lists. A non-empty service list that matches replaces the
			// activity's own, so both refer to one object and the rows show the service's current
			// track. A non-empty list that does not match is left alone, and the activity keeps
			// its own list. A null or empty service list receives the activity's list, with
			// autoplay off.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						// Get the adapter that's showing the playlist
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist, so push the activity's to it
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				// A start that had to wait for both the list and the service now plays the first
				// track.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Update the shuffle and repeat indicator to match the one we're using
			updateShuffleIndicator(getShuffleMode());
			// The indicators are set from the stored preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * Runnable driven by BlinkTimer that flips the current time between visible and invisible to
	 * mark a paused player. It is started on Paused and stopped, with the view forced visible, on
	 * Playing, Preparing and Stopped, and in onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Synchronize the cache state with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be set before execute; with a null activity, doInBackground skips all work and
		 * reports no change. The background pass reads the activity's playlist, audioService and
		 * cacheService fields directly.
		 */
		Audio226293 activity;

		@Override
		protected Object doInBackground(Object... args) {
			boolean update = false;
			if (activity != null && activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change takes effect on the next sync.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoCacheEnabled();

				if (activity.audioService != null) {
					// playing means the service is on this list. Otherwise each track is compared
					// with AudioItem.empty() and, because playing is false, the state updates at
					// the end of the loop are skipped.
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int total = activity.playlist.size();
					// isCancelled is checked on each pass, so a cancel from onStop ends the loop
					// between tracks.
					for (int i = 0; i < total && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isPlayingTrack = track.matches(playingTrack);
							if (activity.cacheService.contains(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// Mark the item as not downloaded unless its local file is usable
								if (item.cached && !(cacheEnabled && activity.hasLocalFile(uri))) {
									// For example, an entry marked cached while caching is
									// disabled is marked unavailable even if its file still
									// exists; with caching on, it is marked only when the file at
									// getFilePath is gone.
									activity.cacheService.setAvailable(uri, false);
									update = true;
								}
								CacheItem.CacheState state = item.state;
								// With automatic caching on, a queued entry starts a background
								// download, but only for cacheable tracks that are not live
								// streams.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.cacheService.startDownload(track.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) &&
										(!playing || !isPlayingTrack)) {
									// A PLAYING or STREAMING state left on a track that the
									// service is no longer on is reset to STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
							// The service's current track takes its state from the player, whether
							// or not it has a cache entry: STREAMING or PLAYING while playing,
							// PAUSED while paused. A stopped player sets nothing.
							if (playing && isPlayingTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										update = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										update = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the availability check runs, and playback
					// states are left as they are.
					int total = activity.playlist.size();
					for (int i = 0; i < total && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).cached
									&& !(cacheEnabled && activity.hasLocalFile(uri))) {
								activity.cacheService.setAvailable(uri, false);
								update = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether any cache entry changed.
			return new Boolean(update);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean update = (Boolean) result;
			if (!isCancelled()) {
				if (update && activity != null && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * A null or empty URI, or an unbound cache service, counts as no local file. Otherwise the
	 * path comes from the cache service and the file must exist on disk.
	 */
	private boolean hasLocalFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Builds the controls, restores saved state, then chooses where the playlist comes from: a
	 * manager that is still busy, the manager's saved or expanded list, or a list built here from
	 * resource arrays. Colors are applied last, from the theme, until onToolbarSwatchReady
	 * supplies others.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio226293_activity_title);

		// The control bar is inflated from the music_controls layout into the stub;
		// setInflatedId(View.NO_ID) keeps whatever id the layout itself gives its root.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updateControlButtons switches their
		// visibility; the other buttons only get this activity as click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Use a linear layout manager
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler: several methods call playlistView.getAdapter()
		// without a null check.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;
		// These keys match the ones written in onSaveInstanceState; an absent key yields null,
		// false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A request in progress, or an info dialog that was open, counts as getting track
			// info; that flag later sets the playlist load age to zero.
			gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring statusText re-applies the last shown title, including an error message or
			// the no_track text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// No pending auto-play carries over into a new instance; only onServiceConnected and
		// refreshAdapter act on this flag.
		refreshPending = false;

		// While the manager is loading or expanding, its broadcast brings the list later, and
		// expandability is worked out only on a fresh start; after a restore, the saved flags are
		// kept. If the manager is still expanding, for example after a restart, the progress is
		// shown again.
		if (Audio226293_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager's list takes priority
			if (savedInstanceState == null) {
				// Check if the supporting JSON resources are available
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio226293_track_types,
						R.array.Audio226293_track_files);
				// The refresh action is offered only for an expandable list. After a restore, both
				// flags keep their saved values instead.
				needRefreshAction = playlistExpandable;
			}
			// In onCreate the menu has usually not been built yet, so showRefreshButton records
			// the progress for onCreateOptionsMenu to start.
			if (Audio226293_PlaylistManager.isExpanding(this)) {
				// An operation is pending, possibly after being restarted
				showRefreshButton();
			}
		} else {
			// The manager is not busy...
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio226293_track_types,
					R.array.Audio226293_track_files);
			// An expandable list is loaded from the saved JSON file by the manager. The age limit
			// is 86400000 ms, which is 24 hours, or 0 when a track info request or dialog was
			// restored; the result arrives in PlaylistManagerReceiver.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistAfter(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Supporting JSON resources don't exist, so use the built-in basic playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id, so both ways of building the list give it one
				// identity.
				builder.id = "Audio226293/playlist_706546_633959_226293";
				// addTracks reads files, titles, descriptions and types from four parallel
				// resource arrays and returns the builder that takes the remaining settings.
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audio226293_track_files,
						R.array.Audio226293_track_titles,
						R.array.Audio226293_track_descriptions,
						R.array.Audio226293_track_types);

				// Set playback modes to last saved values or defaults...
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The stored modes are applied here, so the built-in list opens with the user's
				// last shuffle and repeat choice.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();

				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				// The first call creates the adapter; later calls only swap its list.
				refreshAdapter();
			}
		}

		// Allow use of +/- device buttons to control volume when audio isn't playing, etc.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show banner ad at bottom of the layout
		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the starting rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// A null display leaves lastRotation at -1.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so the colors are derived from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts. Callers pass TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM; any other value throws IllegalArgumentException.
	 */
	@SuppressWarnings("deprecation")
	private String getTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Creates the two managed dialogs: 2 shows track info from the trackInfo fields, and 3 is the
	 * indeterminate progress shown while that info is fetched. onPrepareDialog fills them each
	 * time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// trackInfoView is replaced whenever dialog 2 is created; onPrepareDialog,
				// onSaveInstanceState and updateTrackInfoViews read this view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing by button or by cancel clears the flag, so the dialog is
								// not saved as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progress;
				dialog = progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress stops the fetch and removes the dialog, so its
						// next use is created afresh; without a task the dialog simply closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Handles the control bar buttons. Play and pause go through the service; prev and next go
	 * through the service only while it is on this list; shuffle and repeat step to the next mode
	 * and show a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play pushes this activity's list first, so pressing play switches the
					// service to this playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					// Start the service playing the selected track
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// With no playlist the start index is 0; otherwise the list's current
					// selection is sent.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Start the service pausing the current track
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Start the service stopping the current track
					Intent playIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.prev) {
				// While the service is on this list it skips tracks itself. Otherwise only the
				// activity's selection moves and the rows are redrawn; no playback starts.
				if (isPlayingThisPlaylist()) {
					// Start the service skipping to the previous track
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				} else {
					// Select the previous track
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Start the service skipping to the next track
					Intent playIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				} else {
					// Select the next track
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle has two states: SEQUENTIAL switches to SHUFFLE, and any other mode
				// switches back to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF;
				// setRepeatMode stores and announces each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs every time a managed dialog is shown. For 2 it copies the track info fields into the
	 * view while showingTrackInfo is set; for 3 it starts fetching info for pendingTrackItem,
	 * choosing the path by the track's type.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each field has a heading, a divider line and a text. An empty or null value hides all
		// three, and an empty title shows the track_has_no_title text instead.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied only in this branch, when a
							// description is shown.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, so the scroll happens after the dialog has laid out its
								// content; scrolling before layout would have no content height to
								// move through.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// The item is captured in a final local for the callbacks, which may run after
			// pendingTrackItem has changed.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// For live streams the status page is fetched, unless this URI is the one that
				// failed last time; in that case the info opens at once with empty stream data.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
							@Override
							public void onStreamInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String data, int code) {
								// A server without a status page is not asked again.
								if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_STATUS_PAGE) {
									lastHtml = data;
								}
							}
						});
						// Stored so that the progress dialog's cancel and onDestroy can cancel it.
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Other tracks go through a tag loader. Its callback passes only the item on,
					// and showTrackInfo fills the dialog from the item and clears artist, album
					// and year.
					pendingTrackItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					};

					if (item.isAsset()) {
						AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
						trackInfoTask = loader;
						try {
							// Asset paths are joined with the playlist folder when one is set:
							// folder "f" and URI "t.mp3" open "f/t.mp3". A null or empty folder
							// uses the URI alone.
							String fileAssetPath = item.uri;
							String assetFolder = playlist.folder;
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileAssetPath = assetFolder + "/" + fileAssetPath;
							}
							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileAssetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the request ends here and the dialog
							// still shows what the item holds. The call is posted so it runs after
							// this prepare call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Show what is known about the track
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						// Non-asset tracks are read from their URI by the local loader.
						LocalTrackInfoLoader loader = new LocalTrackInfoLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item there is nothing to fetch, so the progress is removed; the removal
				// is posted so it follows the show that triggered this call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Nothing to show
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false; // Audio226293 is a top-level activity
	}

	/**
	 * Checks the submenu entry for each stored mode, read from preferences, before the menu is
	 * shown. Any shuffle mode other than SEQUENTIAL checks the "on" entry; an unexpected repeat
	 * mode falls to the default and checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		{
			// Check the current shuffle mode
			MenuItem item = menu.findItem(R.id.shuffle_mode);
			if (item != null) {
				SubMenu submenu = item.getSubMenu();
				if (submenu != null) {
					Playlist.ShuffleMode mode = getShuffleMode();
					int modeItem = R.id.shuffle_mode_off;
					if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
						modeItem = R.id.shuffle_mode_on;
					}
					MenuItem submenuItem = submenu.findItem(modeItem);
					if (submenuItem != null) {
						submenuItem.setChecked(true);
					}
				}
			}
		}
		{
			// Check the current repeat mode
			MenuItem item = menu.findItem(R.id.repeat_mode);
			if (item != null) {
				SubMenu submenu = item.getSubMenu();
				if (submenu != null) {
					Playlist.RepeatMode mode = getRepeatMode();
					int modeItem;
					switch (mode) {
						default:
						case OFF:
							modeItem = R.id.repeat_mode_off;
							break;
						case ONE_TRACK:
							modeItem = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							modeItem = R.id.repeat_mode_all;
							break;
					}
					MenuItem submenuItem = submenu.findItem(modeItem);
					if (submenuItem != null) {
						submenuItem.setChecked(true);
					}
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Keeps the share action on the toolbar when enabled, or removes it. The refresh item is kept
     * only for an expandable list, and a progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Handles the options menu. Share builds its text from the service's track, then from the
	 * playlist selection, then from the station name; refresh saves the scroll position and
	 * expands the list again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				String trackLabel = "";
				// With a loaded track, the label is listening_to with the now-playing text,
				// followed by the track URI when it is a web URI, separated by a space; either
				// part may be missing.
				if (audioService != null && audioService.hasTrack()) {
					// Track is loaded, so include its info in the message
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasWebUri()) {
						if (trackLabel.length() > 0) {
							trackLabel = trackLabel + " ";
						}
						trackLabel = trackLabel + currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Check the playlist
					AudioItem currentTrack = playlist.getCurrentItem();
					// Without a track in the service, the playlist selection is labelled by
					// buildTrackLabel.
					trackLabel = buildTrackLabel(currentTrack);
				}
				// When neither source gives any text, the station name for stationIndex is used.
				if (trackLabel.length() == 0) {
					trackLabel = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// Preferences are saved before expanding, so the list position and current track
				// are stored before the list is replaced.
				savePreferences();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle items leave handled false, so the menu item is also passed to super.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Start the service stopping the current track
					Intent playIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Handles the context menu. The item id carries the track index given to menu.add, and the
     * group id selects the action: 1 to 3 set a sound, 4 shares, 6 shows info, and 11 to 19 cache,
     * cancel, play, pause, stop, restart or delete. Any listed group counts as handled even when
     * its checks fail; an unknown group goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first and storage permission second.
                        // Without write-settings access the request is recorded and resumed from
                        // onActivityResult after the settings screen closes.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // The shared text comes from buildTrackLabel, with the station name as
                            // fallback when the label is empty.
                            AudioItem shareTrack = playlist.getItem(trackIndex);
                            if (shareTrack != null) {
                                String trackLabel = buildTrackLabel(shareTrack);
                                if (trackLabel.length() == 0) {
                                    trackLabel =
                                            getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the fetch.
                        AudioItem infoTrack = playlist.getItem(trackIndex);
                        if (infoTrack != null) {
                            infoTrack.type.isLiveStream();
                            pendingTrackItem = infoTrack;
                            showDialog(3); // progress used for retrieval...
                        }
                    }
                    break;
                case 11:
                    // Cache for Playing
                    if (playlist != null) {
                        AudioItem cacheTrack = playlist.getItem(trackIndex);
                        if (cacheTrack != null) {
                            // Only cacheable tracks that are not live streams are downloaded. A
                            // bound cache service is called directly; otherwise a DOWNLOAD intent
                            // starts the service. The third argument is true here and false in
                            // group 12, matching the AUTOPLAY extra of the intent path.
                            if (cacheTrack.isCacheable() && !cacheTrack.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(cacheTrack.uri, false,
                                            true);
                                } else {
                                    Intent downloadIntent = new Intent("com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI",
                                            cacheTrack.uri);
                                    downloadIntent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    // Cache in Background
                    if (playlist != null) {
                        AudioItem cacheTrack = playlist.getItem(trackIndex);
                        if (cacheTrack != null) {
                            if (cacheTrack.isCacheable() && !cacheTrack.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(cacheTrack.uri, false,
                                            false);
                                } else {
                                    Intent downloadIntent = new Intent("com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI",
                                            cacheTrack.uri);
                                    downloadIntent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent path, so without
                    // the service nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheTrack = playlist.getItem(trackIndex);
                        if (cacheTrack != null) {
                            cacheService.cancelDownload(cacheTrack.uri);
                        }
                    }
                    break;
                case 14:
                    // Play Recording
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play Station
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the service is on this list and the chosen track is its
                    // current one; any other track is ignored. Group 17 applies the same rule to
                    // stop.
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistIsBeingUsed = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistIsBeingUsed && playlist.isCurrentIndex(
                                trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            // Start the service pausing the current track
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistIsBeingUsed = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistIsBeingUsed && playlist.isCurrentIndex(
                                trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 18:
                    // Startover
                    if (audioService != null && playlist != null) {
                        // On the current track, playback seeks to 0 and the cached progress is
                        // reset. On another track only the cached progress is reset, which needs a
                        // bound cache service. Rows are redrawn when either happened.
                        boolean refresh = false;
                        boolean servicePlaylistIsBeingUsed = playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistIsBeingUsed && playlist.isCurrentIndex(
                                trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete Local File
                    if (playlist != null) {
                        // The cached file is deleted through the bound service, or through a
                        // DELETE intent when the service is not bound.
                        AudioItem deleteTrack = playlist.getItem(trackIndex);
                        if (deleteTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteTrack.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.brarovex.topbirdringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI",
                                        deleteTrack.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by every listed group, whatever its own checks decided.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

	/**
	 * Builds a track's context menu with the track index as item id and the action as group id. An
	 * invalid index adds nothing; a null item keeps the generic title and gets no info entry; the
	 * ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null) {
				menu.setHeaderTitle(currentTrack.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Second step of setting a sound. The request is recorded first so the permission result can
	 * resume it. If storage permission is already granted, the sound is set at once and the record
	 * cleared; otherwise the permission is requested, after an explanation dialog when the
	 * platform asks for one, with the recorded code as the request code.
	 */
	private void requestStoragePermissionThenSet(int pendingRequestCode, int trackIndex) {
		// Make note of the original request in case permission is needed
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = trackIndex;
		// Check if permission is needed yet
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio226293.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// It's needed, so check if we should explain why first
			if ((ActivityCompat.shouldShowRequestPermissionRationale(Audio226293.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The stored code is sent as the request code so the result can
									// be matched to the ringtone type.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio226293.this, new String[]
														{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio226293.this.pendingRequestCode);
										break;
									// Every path other than the positive button drops the pending
									// operation.
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancelled
										Audio226293.this.pendingRequestCode = -1;
										Audio226293.this.pendingTrackIndex = -1;
										break;
									default:
										// Cancelled
										Audio226293.this.pendingRequestCode = -1;
										Audio226293.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelled
								Audio226293.this.pendingRequestCode = -1;
								Audio226293.this.pendingTrackIndex = -1;
							}
						});
			} else {
				// Request the permission
				ActivityCompat.requestPermissions(Audio226293.this, new String[]
						{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);
			}
		} else {
			// It isn't needed, so set the ringtone right away
			switch (pendingRequestCode) {
				// Codes map to types: 1 ringtone, 2 notification, 3 alarm; any other code sets
				// nothing.
				case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	@SuppressWarnings("deprecation")
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		// Setting a sound needs mounted external storage, a playlist, a valid index, a track that
		// is not a live stream and, for ringtones, telephony. Each failed check shows a toast and
		// nothing is started.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(Audio226293.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem ringtoneTrack = null;
				if (playlist.isValidIndex(trackIndex)) {
					ringtoneTrack = playlist.getItem(trackIndex);
				}
				if (ringtoneTrack != null) {
					if (ringtoneTrack.type.isLiveStream()) {
						Toast.makeText(Audio226293.this,
								getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio226293.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Start service for setting ringtone
							Intent serviceIntent = new Intent(Audio226293.this, SetRingtoneService.class);
							// SetRingtoneService receives the track, the playlist folder and the
							// type; its result broadcasts reach SetRingtoneReceiver.
							serviceIntent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.AUDIO_ITEM",
									ringtoneTrack);
							serviceIntent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(Audio226293.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio226293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Finishes the storage permission request: codes 1 to 3 set the matching sound for the pending
	 * track when the first result is granted. The pending request is cleared after every result,
	 * including denials and codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and the JSON file. A list
	 * built without tracks, carrying the id, source, modes and class name, goes into the manager's
	 * slot first, and SAVE_AFTER_EXPANDING asks the manager to save the result. The refresh
	 * progress runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		// Explicitly request that the playlist expand itself (hence service start)...
		Intent intent = new Intent("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio226293_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio226293/playlist_706546_633959_226293";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio226293_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio226293_track_files);
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio226293_track_titles);
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio226293_track_descriptions);
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio226293_track_types);
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
				"Audio226293_playlist.json");
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}

	/**
	 * Selects trackIndex and starts the service on it. The track must be found through the adapter
	 * and the service must be bound, or only the selection changes; playlistView must already be
	 * set.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem selectedTrack = null;
		if (adapter != null) {
			selectedTrack = adapter.getItem(trackIndex);
		}
		if (selectedTrack != null && audioService != null) {
			// The list is pushed before the play intent, so the service plays trackIndex of this
			// list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes updateSeekBar take the title from the service
			// again.
			trackTitleView = null;
			// If no connection exists yet, the play intent is also used to bind, and the controls
			// are then updated from onServiceConnected.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/* Activity lifecycle events */

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is kept across a configuration change; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending info fetch is cancelled here as well as from the progress dialog's cancel.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Polls the service for the position and reposts itself every 1000 ms while the service is
	 * playing; once playback stops, the chain ends. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks up the seek bar again and syncs it with the service. It is enabled only while the
	 * service is on this list: max and total time come from the duration, the position from
	 * getCurrentPosition with -1 shown as 0:00, and polling starts if playing. A service without a
	 * track leaves the bar enabled at 0.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int seekDuration = audioService.getDuration();
					if (seekDuration != -1) {
						setTotalTime(TimeFormatter.format(seekDuration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Reinstalled on each call. Only user drags seek, and only while the service is
				// still on this list; the clock follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateControlButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shared check for the receivers and controls: the service must be bound, a list must exist,
	 * and the service's list must match it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A true argument is turned to false when the service is on another list, so pause shows only
	 * for this playlist's playback. When both buttons exist, exactly one of them is visible.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Saves what onCreate reads back. The scroll offset is written only while dialog 2 is showing
	 * and its scroll view exists; otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		if (pendingTrackItem != null) {
			saveInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		saveInstanceState.putString("LastBad7Html", lastHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save whether progress should be displayed when the ActionBar is ready
		saveInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		saveInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position, player state and current track are stored on each pause when a layout
		// manager exists.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only for an expandable list: a manager left in the EXPANDED state expands again, and a
		// SAVED one reloads the file with the 86400000 ms age limit; other statuses do nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus managerResult = Audio226293_PlaylistManager.readStatus(this);
			if (managerResult == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (managerResult == PlaylistStatus.SAVED) {
				loadPlaylistAfter(86400000L);
			}
		}
	}

	/**
	 * Undoes onStart and saves. The list is saved unless the manager is already saving or
	 * expanding; then the sync task is cancelled, the player unbound, blinking stopped, the
	 * registered receivers unregistered and the cached views dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio226293_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that is still waiting for its connection is released too, so that onStart binds
		// again.
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		// onServiceConnected starts the blinking again while the player is paused.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release references
		trackTitleView = null;
		// These views are looked up again when they are next needed.
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * Binds the player service unless a bind exists or is pending, registers each receiver that is
	 * not registered yet, and syncs the seek bar. With the service not yet connected, the bar
	 * stays disabled until onServiceConnected runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent playerIntent = new Intent("com.brarovex.topbirdringtones.audio.action.START", null, this,
					AudioService.class);
			// The bind intent carries the START action and player type 0, the same type the play
			// button sends.
			playerIntent.putExtra("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Create an IntentFilter to use in the BroadcastReceiver
			IntentFilter intentFilter =
					new IntentFilter("com.brarovex.topbirdringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brarovex.topbirdringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brarovex.topbirdringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brarovex.topbirdringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brarovex.topbirdringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.brarovex.topbirdringtones.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, for the scroll restore in
	 * refreshAdapter, plus the player state and the current index. commit writes synchronously.
	 * Nothing is stored without a layout manager.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The list is put into the manager's slot before the SAVE intent is sent, and the intent names
	 * Audio226293_playlist.json as the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.action.SAVE", null,
				this, Audio226293_PlaylistManager.class);
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
				"Audio226293_playlist.json");
		Audio226293_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved JSON file; delay is passed as MAX_AGE_MILLISECS, the age
	 * limit for the saved copy.
	 */
	private void loadPlaylistAfter(long delay) {
		Intent intent = new Intent("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.action.LOAD", null,
				this, Audio226293_PlaylistManager.class);
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
				"Audio226293_playlist.json");
		intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
		startService(intent);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color. An unexpected mode is drawn
	 * as OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				default:
				case OFF:
					Drawable repeatDrawable = getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(repeatDrawable);
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					Drawable repeatOneDrawable = getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(repeatOneDrawable);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					Drawable repeatAllDrawable = getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(repeatAllDrawable);
					repeatIndicator.setColorFilter(ThemeColors.resolveColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its list, then scrolls to the
	 * stored listIndex. If a start is pending and the service is stopped, or paused on another
	 * list, track 0 starts.
	 */
	private void refreshAdapter() {
		// Pass the playlist to the adapter...
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				// Create the adapter the first time...
				playlistView.setAdapter(
						new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio226293));
			} else {
				// update the adapter playlist
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int track = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(track);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean playing = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The activity's list is reshuffled every time SHUFFLE is chosen, even when it is already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when its order differs from the activity's.
				// When both fields hold the same object, the shuffle above has already applied,
				// and a second shuffle would change the order again.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The mode is stored in the shared AudioActivity preferences, which getShuffleMode reads
		// first.
		SharedPreferences prefs = getSharedPreferences("com.brarovex.topbirdringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service's repeat mode changes even when it is playing another list.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.brarovex.topbirdringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Preferences win: with a preferences object, valueOf either returns a mode or throws on
		// an unknown name, so the playlist, service and OFF fallbacks run only when
		// getSharedPreferences returns null.
		SharedPreferences prefs = getSharedPreferences("com.brarovex.topbirdringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// Same order as getRepeatMode: the stored PLAYLIST_MODE wins, and the fallbacks end in
		// SEQUENTIAL.
		SharedPreferences prefs = getSharedPreferences("com.brarovex.topbirdringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SEQUENTIAL resets the icon and dims it; SHUFFLE only changes the tint and keeps the
			// current drawable. An unexpected mode is drawn as SEQUENTIAL.
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					Drawable shuffleDrawable = getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(shuffleDrawable);
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		// Looked up on first use and cached; a layout without this view simply ignores the text.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Null or empty messages show nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text as listening_to with the title and its details. Title "T", album "A", no
	 * artist and year "Y" give "T (A, Y)"; artist "R" alone gives "T (R)". A web URI is appended
	 * after a space. An untitled track uses its URI, and a null track, or one with neither title
	 * nor URI, gives listening_to with an empty string.
	 */
	private String buildTrackLabel(AudioItem track) {
		String title = "";
		if (track != null) {
			title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else {
						if (hasArtist) {
							title = title + artist;
							if (hasYear) {
								title = title + ", " + year;
							}
						} else {
							if (hasYear) {
								title = title + year;
							}
						}
					}
					title = title + ")";
				}
				if (track.hasWebUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + track.uri;
				}
			} else if ((title = track.uri) != null && title.length() > 0) {
				title = track.uri;
			} else {
				title = "";
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	public void onItemClick(int selectedTrack) {
		// Negative positions are ignored; any other position starts playback at once.
		if (selectedTrack >= 0) {
			playTrack(selectedTrack);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

    /**
     * Before VERSION_CODES.M there is no such access to ask for, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * First step when write-settings access is missing. The request is recorded, and the OK button
     * opens the system screen for this package with request code 50, from which onActivityResult
     * resumes. Cancel or dismissal clears the record.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Make note of the original request in case permission is needed
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent openSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.brarovex.topbirdringtones");
                                openSettingsIntent.setData(uri);
                                startActivityForResult(openSettingsIntent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

	/**
	 * One listener serves both buttons and tells them apart by which; dismissing the dialog calls
	 * the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog alertDlg = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		alertDlg.show();
	}

	/**
	 * Code 50 returns from the write-settings screen. If access is now granted and a request is
	 * recorded, it continues with the storage step; otherwise the record is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Check write settings permission
			if (canWriteSettings()) {
				// Resume if needed
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Cancelled
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Pushes a new list to the service while keeping its current track. Callers assign the new
	 * list to playlist first, so the instance check compares against it. A service list that is
	 * neither that instance nor a match keeps playing, and nothing is pushed.
	 */
	private void applyPlaylistToService(Playlist playlistToUse) {
		if (audioService != null && playlistToUse != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.matches(playlistToUse)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int selection = servicePlaylist.getCurrentIndex();
					// The service's own index is kept while the item there is still the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// with indexOf and then by URI; a track at 3 that moved to 5 selects 5, and
					// one that is not found leaves the selection unchanged.
					if (selection == -1 || !AudioItem.areSame(servicePlaylist.getItem(selection),
							audioService.getCurrentItem())) {
						AudioItem currentServiceTrack = audioService.getCurrentItem();
						if (currentServiceTrack != null) {
							selection = playlistToUse.indexOf(currentServiceTrack);
							if (selection == -1) {
								selection = playlistToUse.indexOfUri(currentServiceTrack.uri);
							}
						} else {
							selection = -1;
						}
					}
					if (playlistToUse.isValidIndex(selection)) {
						playlistToUse.setCurrentIndex(selection);
					}
				}
				// The new list takes the service's player state before it is handed over.
				playlistToUse.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlistToUse);
			audioService.playerType = 0;
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText keeps the shown title for onSaveInstanceState and for the Stopped checks in
		// the receiver.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Called from the fetch callbacks and from the error paths. It ends the request at once and
	 * posts the dialog work to the handler: the progress closes, the fields are rebuilt from the
	 * item and any stream status, artist, album and year are cleared, and dialog 2 opens.
	 */
	void showTrackInfo(final AudioItem infoTrack, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		// Display the additional information
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Stream data counts as absent when it is null or is the shared empty
					// instance; the comparison is by identity.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						// Shoutcast data is unavailable
						trackInfoTitle = infoTrack.title;
						trackInfoShoutcast = "";
					} else { // shoutcast data is valid
						String line = System.getProperty("line.separator");
						// Item title "A" and song title "S" give "A", two line separators, then
						// "S".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = infoTrack.title + line + line + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = infoTrack.title;
						}
						// Status lines, one per line: online when status is non-zero and offline
						// otherwise, then current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (shoutcastInfo.status != 0 ?
								getString(R.string.metadata_status_online)
								:
								getString(R.string.metadata_status_offline)) + line + getString(
								R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners),
								Integer.valueOf(shoutcastInfo.uniqueListeners)) + line + getString(
								R.string.metadata_peak_listeners,
								Integer.valueOf(shoutcastInfo.peakListeners)) + line + getString(
								R.string.metadata_max_listeners,
								Integer.valueOf(shoutcastInfo.maxListeners)) + line + getString(
								R.string.metadata_bitrate,
								Integer.valueOf(shoutcastInfo.bitrate));
					}
					trackInfoYear = "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoDescription = infoTrack.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(infoTrack.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info request: the task and the pending item are dropped.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Puts the track info fields into the views of dialog 2, once it has been created. As in
	 * onPrepareDialog, an empty field hides its heading, divider and text.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			// Unlike onPrepareDialog, this path has no null checks, so the layout of dialog 2 must
			// contain every id used here.
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title));
			updateTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
					trackInfoArtist);
			updateTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text,
					trackInfoAlbum);
			updateTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text,
					trackInfoYear);
			updateTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
					trackInfoShoutcast);
			updateTrackInfoRow(R.id.description_heading, R.id.description_line,
					R.id.description_text, trackInfoDescription);
		}
	}

	private void updateTrackInfoRow(int headingId, int lineId, int textId, String value) {
		// Null or empty hides the heading, the line and the text together; the text is replaced
		// even when the row is hidden.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/**
	 * Readies dialog 2 to open at its top; the track info fields are kept.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewHtml(String uri) {
		// A null URI is never new; any other URI is new unless it equals the last failed one.
		return uri != null && !uri.equals(lastHtml);
	}

	private void showRefreshButton() {
		// With the menu item, the action view is expanded and the request cleared; without it, the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false; // now in progress
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			// The flag is cleared even without a menu item, so a remembered start is dropped as
			// well.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false; // now done or stopped
	}

	/**
	 * A swatch of -1 means none; otherwise the control bar takes the toolbar color. The colors are
	 * then recomputed from statusBarTintColor, where -1 also leads to the theme-derived path.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusBarTintColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(statusBarTintColor);
	}

	/**
	 * Active is the contrast color of the toolbar theme when themeColor is -1, or themeColor
	 * itself. Inactive is a muted mix of the theme color and active, or equal to active when no
	 * toolbar theme resolves. Play, pause, prev, next and the time texts take active; shuffle and
	 * repeat take inactive until their indicators are updated.
	 */
	private void applyColorTheme(int themeColor) {
		if (themeColor == -1) {
			// Derive the active color from the toolbar theme
			int toolbarTheme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeColors.getContrastColor(ThemeColors.getThemeColor(this, toolbarTheme));
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeColors.getMutedColor(ThemeColors.getThemeColor(this, toolbarTheme),
					activeColor);
		}
		{
			// Show active and inactive colors
			ImageView playView = (ImageView) findViewById(R.id.play);
			if (playView != null) {
				playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView pauseView = (ImageView) findViewById(R.id.pause);
			if (pauseView != null) {
				pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			// A local is used here, so the cached trackTitleView field is left unchanged.
			TextView trackTitleView = (TextView) findViewById(R.id.track_title);
			if (trackTitleView != null) {
				trackTitleView.setTextColor(activeColor);
			}
		}
		{
			TextView currentTimeView = (TextView) findViewById(R.id.time_current);
			if (currentTimeView != null) {
				currentTimeView.setTextColor(activeColor);
			}
		}
		{
			ImageView prevView = (ImageView) findViewById(R.id.prev);
			if (prevView != null) {
				prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView nextView = (ImageView) findViewById(R.id.next);
			if (nextView != null) {
				nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
			if (shuffleView != null) {
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
			if (repeatView != null) {
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView totalTimeView = (TextView) findViewById(R.id.time_total);
			if (totalTimeView != null) {
				totalTimeView.setTextColor(activeColor);
			}
		}
	}
}
