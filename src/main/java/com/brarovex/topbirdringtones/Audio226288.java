/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and lets the user share a
 * track or set it as ringtone, notification or alarm sound. The playlist is either built at once
 * from resource arrays or, when those arrays need expanding, obtained from
 * Audio226288_PlaylistManager, whose broadcasts later install it in the adapter and hand it to the
 * service. onStart binds the player service and registers the broadcast receivers, and onStop
 * undoes both, so the receivers and the connection exist only between those calls. Commands go to
 * the service as intents, and its broadcasts move the seek bar, title, time labels and play/pause
 * buttons. Shuffle and repeat modes live in shared preferences and are read back each time they
 * are needed.
 */
package com.brarovex.topbirdringtones;

import android.Manifest;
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
 * The list callbacks let PlaylistAdapter report row taps and context-menu creation back here, and
 * onClick serves every transport and mode button inflated into the music controls.
 */
public class Audio226288 extends AndromoActivity implements View.OnClickListener, 
PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * One checker is shared by every instance of the activity; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = 
		new AndromoActivity.ParentChecker();

	/**
	 * Starts at a fixed ARGB value and keeps it if applyThemeColors finds no toolbar theme. It
	 * tints the transport buttons, the title and time texts, and the shuffle and repeat indicators
	 * when their mode is active.
	 */
	private int textColor = -536870913;
	private int toolbarColor;
	/**
	 * Tint for the indicators when their mode is off. applyThemeColors first copies textColor
	 * here, then mutes it against the toolbar theme colour when a toolbar theme exists.
	 */
	private int iconTint = -536870913;
	/**
	 * serviceStartRequested turns true when bindService is called and serviceBound once the
	 * connection arrives. onStart binds only when both are false and onStop unbinds when either is
	 * true, so a bind is never issued twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private String statusText;
	/**
	 * Read by onCreateItemContextMenu, which decides whether an entry is offered, and by
	 * onContextItemSelected, which decides whether a chosen entry acts.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * onCreateOptionsMenu either pins the share item to the action bar with its icon or removes it
	 * from the menu.
	 */
	private boolean shareInActionBar = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheServiceBound;

	private CacheSession cacheSession;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of the track-info dialog (id 2), inflated in onCreateDialog. onSaveInstanceState
	 * reads its scroll view, and onPrepareDialog and updateTrackInfoViews fill its rows.
	 */
	private View trackInfoView;
	/**
	 * The track-info texts and scroll offset survive recreation through onSaveInstanceState and
	 * onCreate. onPrepareDialog copies them into trackInfoView and hides each row whose text is
	 * null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. A non-null value after a
	 * restore counts as pending info, which makes onCreate load an expandable playlist with max
	 * age 0.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
	 * and cleared by showTrackInfo and clearTrackInfo.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Address that hasNewHtml compares against: a live stream whose URI equals it skips the
	 * metadata fetch. Saved and restored with the other instance state.
	 */
	volatile String lastPageHtml;

	private Playlist playlist;
	/**
	 * True when the resource track list needs the playlist manager to expand it. Loading, saving,
	 * refreshing and the refresh menu item then go through that service instead of a playlist
	 * built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * While true, onServiceConnected and setupAdapter start track 0 and then clear it, whichever
	 * of them runs with both a service and a playlist available.
	 */
	private boolean refreshPending;
	/**
	 * Turned true by onRetainCustomNonConfigurationInstance and reset in onPause, so it reflects
	 * only a retain that followed the latest pause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner once it has the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. Only expandable playlists set it, and it is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should show; its OK button and cancel listener reset it so a recreated
	 * activity does not show the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means nothing pending. The type (1 ringtone, 2 notification, 3 alarm, the same numbers as
	 * the context-menu groups) and the track index survive the settings round trip to
	 * onActivityResult, and the type doubles as the storage-permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so repeated mode changes update a single toast instead of
	 * creating one per message.
	 */
	private Toast toast = null;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	private boolean blinkOn = false;
	/**
	 * Each tick flips the current-time text between visible and invisible. It runs while the
	 * player is paused, and every path that stops it sets the text back to VISIBLE so it is not
	 * left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper; track-info callbacks use it to reach the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = 
				(ServiceBinder)service;
			// The service instance is taken from the binder's serviceRef and kept in audioService
			// until onDestroy clears it.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateProgressUi();

			// A player that is already paused on reconnect restarts the blinking that onStop
			// stopped.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// A service without tracks receives this activity's playlist. When the service already
			// holds a matching playlist, the activity adopts the service's instance instead, so
			// both share one current index and player state; a service playing some other playlist
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = 
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The indicators follow the modes stored in preferences, not the modes held by the
			// service.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = 
				(ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			// Once connected, the cache service loads its index from this file;
			// onServiceDisconnected drops the session.
			audioCacheService.loadCache("Audio226288_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Polls the service once a second and reschedules itself only while it reports playing, so a
	 * pause or stop ends the loop without removing the callback. A position of -1 means unknown:
	 * the bar gets -1 and the label shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition;
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	int stationIndex = -1;

	/**
	 * Yields "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio226288_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentResolver.check(this, 
			"material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onPause() {
		// Saves the list scroll position, player state and current track each time the activity
		// leaves the foreground.
		super.onPause();

		savePlaybackState();
		// Cleared here so that it becomes true again only if a configuration-change retain follows
		// this pause.
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from stopped with an expandable playlist: an EXPANDED status starts a fresh
		// expansion, and a SAVED status reloads the file if it is older than 86,400,000 ms (24 ×
		// 60 × 60 × 1000, one day). Other statuses change nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status =
				Audio226288_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// -1 means no swatch: the controls keep their background, but text and icons are still
		// recoloured from themeColor, where -1 again means derive from the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = 
				(LinearLayout)findViewById(
					R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio226288_activity_title);
		
		ViewStub musicControls = 
			(ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
			// rather than taking one from the stub.
			musicControls.setLayoutResource(
					R.layout.music_controls);
			musicControls.setInflatedId(
					View.NO_ID);
			View musicControlsInflated = musicControls.inflate();
			if (musicControlsInflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only while not cached; updatePlayPauseButtons uses the same lazy
		// lookup and may fill them later.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(
				R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(
				R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(
			R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(
			R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(
			R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		
		ImageButton repeat = (ImageButton)findViewById(
			R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		// The layout must contain this view; the calls below and playTrackAt use it without a null
		// check.
		recyclerView =
		    (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station index picks the station name used as fallback text when sharing.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// Reads back what onSaveInstanceState wrote. trackInfoPending is true when a fetch was in
		// flight or the info dialog was open, and either forces max age 0 for an expandable
		// playlist below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			lastPageHtml = savedInstanceState.getString(
				"LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			} else {
				trackInfoPending = showingTrackInfo;
			}

			trackInfoTitle = 
				savedInstanceState.getString(
						"TrackInfoTitle");
			trackInfoAlbum = 
					savedInstanceState.getString(
							"TrackInfoAlbum");
			trackInfoArtist = 
					savedInstanceState.getString(
							"TrackInfoArtist");
			trackInfoYear = 
					savedInstanceState.getString(
							"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = 
				savedInstanceState.getString(
						"TrackInfoDescription");
			trackInfoScrollY = 
					savedInstanceState.getInt(
							"TrackInfoScrollY", 0);

			// Puts the saved title back into the title view and statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Every new instance starts without a pending auto-play, whatever the saved state held.
		refreshPending = false;

		// With the manager idle, the playlist source is decided here. Expandable: the manager
		// loads the saved file, accepting one up to a day old, or with max age 0 when track info
		// was showing or pending. Not expandable: the playlist is built at once from the four
		// resource arrays, with the stored modes, and the adapter attached.
		if (!Audio226288_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio226288_track_types,
					R.array.Audio226288_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistIfStale(showingTrackInfo || trackInfoPending ? 
						0 : 86400000L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder =
						new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio226288/playlist_706546_633959_226288";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
						R.array.Audio226288_track_files,
						R.array.Audio226288_track_titles,
						R.array.Audio226288_track_descriptions,
						R.array.Audio226288_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio226288_track_types,
						R.array.Audio226288_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				}
			}

			if (Audio226288_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch colour.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (gettingTrackInfo != null) {
			bundle.putParcelable(
					"GettingTrackInfo", gettingTrackInfo);
		}
		bundle.putString("LastBad7Html",
				lastPageHtml);
		bundle.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is written only while dialog 2 is shown; otherwise the key is absent
		// and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(
				R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle",
				trackInfoTitle);
		bundle.putString("TrackInfoAlbum",
				trackInfoAlbum);
		bundle.putString("TrackInfoArtist",
				trackInfoArtist);
		bundle.putString("TrackInfoYear",
				trackInfoYear);
		bundle.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		bundle.putString("TrackInfoDescription",
				trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction",
				needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		bundle.putString("StatusText",
				statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 0 and goes to bindService, whose BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent playerIntent = new Intent(
					"com.brarovex.topbirdringtones.audio.action.START", 
					null, this, AudioService.class);
			playerIntent.putExtra(
					"com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.brarovex.topbirdringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.brarovex.topbirdringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.brarovex.topbirdringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.brarovex.topbirdringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.brarovex.topbirdringtones.broadcast.ERROR");
			intentFilter.addCategory(
				Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(
					audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setIntentFilter =
				new IntentFilter(
				"com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_SET");
			setIntentFilter.addAction(
					"com.brarovex.topbirdringtones.SetRingtoneService.ERROR");
			setIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(
					setRingtoneReceiver, setIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter =
				new IntentFilter(
						"com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction(
					"com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction(
					"com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction(
					"com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction(
					"com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(
						playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Catches up with whatever the service did while the activity was stopped; it does nothing
		// useful until the service is bound.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && 
				!Audio226288_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that is still waiting for its connection is released too, so that onStart binds
		// again.
		if (serviceBound || serviceStartRequested) {
			// A bind that is still waiting for its connection is released too, so that onStart
			// binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// onServiceConnected starts the blinking again while the player is paused.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With trackTitleView null, the next updateProgressUi rewrites the title from the service;
		// seekBar is looked up again there in any case.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Asks the manager to load the JSON file, with maxAge in milliseconds as an extra. The answer
	 * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into
	 * expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent(
			"com.brarovex.topbirdringtones.Audio226288.PlaylistManager.action.LOAD",
			null, 
			Audio226288.this, 
			Audio226288_PlaylistManager.class);
		intent.putExtra(
			"com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
			"Audio226288_playlist.json");
		intent.putExtra(
				"com.brarovex.topbirdringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A fetch still running is cancelled so it cannot report into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}		
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem shareItem = 
				menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks follow the modes stored in preferences. For repeat, a mode other than the
		// three listed checks the off entry.
		MenuItem shuffleItem = 
			menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = 
				shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checkMenuItem = 
					shuffleSubMenu.findItem(
						loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
									R.id.shuffle_mode_on);
				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem =
				menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = 
				repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = 
					loadRepeatMode();
				MenuItem checkMenuItem = 
					repeatSubMenu.findItem(
						repeatMode == Playlist.RepeatMode.OFF ? 
								R.id.repeat_mode_off : 
								repeatMode == Playlist.RepeatMode.ONE_TRACK ? 
										R.id.repeat_mode_single : 
										repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 
												R.id.repeat_mode_all : R.id.repeat_mode_off);
				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		// This item only shows a toast; it never scrolls the list.
		case R.id.goto_current_track:
			Toast.makeText(Audio226288.this, 
					getString(R.string.no_current_track), 
					Toast.LENGTH_LONG).show();

			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, 
						null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						null);
				consumed = true;
			}
			break;
		case R.id.stop:
			// Stop goes to the service as an intent even when the current track belongs to another
			// playlist.
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(), null, Audio226288.this, 
					audioService.getClass());
				startService(intent);
			}

			consumed = true;
			break;
		case R.id.share:
			{
				// Share text is chosen in order: the service's now-playing title (unless it is the
				// no-track text) plus the current item's web URI; else the activity playlist's
				// current item; else the station name. Each non-empty result is wrapped in the
				// listening_to string.
				String nowPlayingText = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					AudioItem currentItem = audioService.getCurrentItem();

					if (trackTitle != null && 
							trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
					}

					if (currentItem != null && currentItem.hasWebUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();

					if (currentIndex != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, 
						StationNames.getName(Audio226288.this, stationIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				consumed = true;
			}
			break;
		case R.id.refresh:
			// The scroll position and player state are stored before the expansion replaces the
			// playlist.
			savePlaybackState();

			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();

			consumed = true;
			break;
		}

		return consumed || super.onOptionsItemSelected(
			item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the track position and the group id the action, as set by
		// onCreateItemContextMenu; -1 goes straight to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem = null;
		switch (item.getGroupId()) {
		case 1:
			// ringtone
			if (ringtoneMenuEnabled) {
				// From Android 6 setting a sound needs WRITE_SETTINGS. Without it, the request is
				// parked in the pending fields and resumed by onActivityResult.
				if (canWriteSettings()) {
					handleStorageAction(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			handled = true;
			break;
		case 2:
			// notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					handleStorageAction(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			handled = true;
			break;
		case 3:
			// alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					handleStorageAction(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			handled = true;
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent intent = null;

				// Builds the share text for the chosen row; an unknown row or missing playlist
				// shows an error toast and starts nothing.
				if (playlist != null) {
					audioItem = 
						playlist.getItem(position);
					if (audioItem != null) {
						String nowPlayingText = 
								buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, 
								StationNames.getName(
									Audio226288.this, stationIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			handled = true;
			break;
		case 6:
			// track info
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();

					// Shows progress dialog 3; onPrepareDialog then starts the fetch for
					// gettingTrackInfo.
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			handled = true;
			break;
		case 11:
			// cache and play
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				// Live streams and items that cannot be cached are ignored. A bound cache service
				// downloads directly; otherwise a DOWNLOAD intent starts it with autoplay true.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent(
								"com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", 
							true);
						startService(intent);
					}

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}

			handled = true;
			break;
		case 12:
			// cache
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				// Same as cache and play, but with autoplay false both in the direct call and in
				// the intent.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, false);
					} else {
						Intent intent = new Intent(
								"com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", 
							false);
						startService(intent);
					}
				}
			}

			handled = true;
			break;
		case 13:
			// cancel caching
			if (playlist != null && 
					audioCacheService != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			handled = true;
			break;
		case 14:
			// start
			playTrackAt(position);

			buildEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case 15:
			// start
			playTrackAt(position);

			buildEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case 16:
			// pause
			if (audioService != null && 
					playlist != null) {
				// Pause, stop and reset act on the player only when the service holds this
				// playlist and the row is its current track.
				boolean isPlaylist = playlist.matches(
						audioService.getPlaylist());
				if (isPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), 
							null, Audio226288.this, 
							audioService.getClass());
					startService(intent);
				}
			}

			handled = true;
			break;
		case 17:
			// stop
			if (audioService != null && playlist != null) {
				boolean isPlaylist = 
					playlist.matches(audioService.getPlaylist());
				if (isPlaylist) {
					if (playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
							audioService.getStopAction(), null, 
							Audio226288.this, audioService.getClass());
						startService(intent);
					}
				}
			}

			handled = true;
			break;
		case 18:
			// reset playback position
			if (audioService != null && playlist != null) {
				boolean notifyChanged = false;
				boolean isPlaylist = 
					playlist.matches(audioService.getPlaylist());
				// For the current track, the player seeks to 0 and the stored progress is zeroed.
				// For any other row only the stored progress is zeroed, which needs the bound
				// cache service. The rows redraw whenever something changed.
				if (isPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					notifyChanged = true;
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					notifyChanged = true;
				}
				if (notifyChanged) {
					RecyclerView.Adapter adapter = 
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			handled = true;
			break;
		case 19:
			// delete cached file
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletes directly through the bound cache service, or sends a DELETE intent
					// that starts it.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.brarovex.topbirdringtones.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}

			handled = true;
			break;
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 shows the track info; its OK button and cancel both reset showingTrackInfo.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			break;
		// Dialog 3 is the indeterminate fetch spinner. Cancelling it stops the fetch and removes
		// the dialog, so the next showDialog(3) builds a fresh one.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(
				getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					{
						TextView titleText = (TextView)trackInfoView.findViewById(
							R.id.title_text);
						if (titleText != null) {
							// An empty title shows the placeholder text rather than a blank line.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleText.setText(trackInfoTitle);
							} else {
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

						// Each optional row shows its heading, divider and text only when the text
						// is non-empty; otherwise all three are GONE.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							{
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
							}
						} else {
							{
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
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							{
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
							}
						} else {
							{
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
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							{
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
							}
						} else {
							{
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
						}

						View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							{
								if (shoutcastHeading != null) {
									shoutcastHeading.setVisibility(
										View.VISIBLE);
								}
								if (shoutcastLine != null) {
									shoutcastLine.setVisibility(
										View.VISIBLE);
								}
								if (shoutcastText != null) {
									shoutcastText.setText(trackInfoShoutcast);
									shoutcastText.setVisibility(View.VISIBLE);
								}
							}
						} else {
							{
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
						}

						View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText =
							(TextView)trackInfoView.findViewById(
								R.id.description_text);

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
	
							    // The scroll is posted so it happens after layout, when the text
							    // height is known.
							    final ScrollView scrollView =
							    	(ScrollView)trackInfoView.findViewById(
									R.id.scrollview);
							    if (scrollView != null) {
							    	scrollView.post(new Runnable() {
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
			}
		} else if (id == 3) {
			AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream fetches metadata only when its URI differs from lastPageHtml.
					// Otherwise the dialog shows an empty ShoutcastInfo.
					if (hasNewHtml(audioItem.uri)) {
						gettingTrackInfo = audioItem;
						Audio226288TrackCallback listener = 
							new Audio226288TrackCallback(
								this, 
								audioItem);
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = audioItem;
					Audio226288TrackInfoListener listener = 
						new Audio226288TrackInfoListener(this, audioItem);
					// Asset paths are prefixed with the playlist folder when it is non-empty:
					// folder "sounds" and uri "wren.mp3" give "sounds/wren.mp3".
					if (audioItem.isAsset()) {
						AssetTrackInfoLoader assetLoader = 
							new AssetTrackInfoLoader(
								listener);
						trackInfoTask = assetLoader;

						try {
							String url = audioItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio226288FallbackRunnable(this, audioItem));
							}
						}
					} else {
						LocalTrackInfoLoader localLoader = new LocalTrackInfoLoader(listener);
						trackInfoTask = localLoader;
						localLoader.execute(new String[] { audioItem.uri });
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new Audio226288ErrorRunnable(this));
			}
		}
	}

	/**
	 * Formats title, then artist, album and year in brackets separated by commas, then a web URI.
	 * Title "Wren", album "Garden", no artist or year, no web URI gives "Wren (Garden)". Without a
	 * title the URI alone is used. The text is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			String trackArtist = audioItem.artist;
			String trackAlbum = audioItem.album;
			String trackYear = audioItem.year;

			if (trackTitle != null && trackTitle.length() > 0) {
				boolean needComma = false;
				boolean artistKnown = trackArtist != null && 
					trackArtist.length() > 0;
				boolean albumKnown = 
					trackAlbum != null && trackAlbum.length() > 0;
				boolean yearKnown = 
					trackYear != null && trackYear.length() > 0;
				text = trackTitle;
				if (artistKnown || albumKnown || yearKnown) {
					text += " (";
					if (artistKnown) {
						text += trackArtist;
						needComma = true;
					}
					if (albumKnown) {
						if (needComma) {
							text += ", ";
						}
						text += trackAlbum;
						needComma = true;
					}
					if (yearKnown) {
						if (needComma) {
							text += ", ";
						}
						text += trackYear;
					}
					text += ")";
				}
				if (audioItem.hasWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				String audioUri = audioItem.uri;
				if (audioUri != null && audioUri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);

		return text;
	}

	// True when the cached copy of the given track exists on storage.
	private boolean isCachedFileOnStorage(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Reconciles the cache service's entries with the playlist and the player off the UI thread.
	 * activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio226288 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean needsRefresh = false;

			// Runs only with both a playlist and a bound cache service; otherwise it returns
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteUnusedItems = CacheSettings.isCacheEnabled();
				boolean cacheTracksInPlaylist = CacheSettings.isAutoCacheEnabled();

				if (activity.audioService != null) {
					boolean isPlaylist = 
						activity.playlist.matches(
							activity.audioService.getPlaylist());
					// The current item counts only when the service holds this playlist; otherwise
					// an empty item is used that no track matches.
					AudioItem currentItem;
					if (isPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentItem);
							CacheItem cacheItem = null;
							// Only URIs the cache service already tracks are examined; other
							// tracks are left untouched.
							if (activity.audioCacheService.contains(cacheUri)) {
								cacheItem = activity.audioCacheService
									.getItem(cacheUri);
								if (cacheItem.cached) {
									boolean onStorage = false;
									// When isCacheEnabled() is false, onStorage stays false, so
									// the entry is marked not cached whatever is on disk.
									if (deleteUnusedItems) {
										onStorage = activity
											.isCachedFileOnStorage(cacheUri);
									}
									if (!onStorage) {
										activity.audioCacheService
											.setAvailable(cacheUri, false);
										needsRefresh = true;
									}
								}
								CacheItem.CacheState cacheState = 
									cacheItem.state;
								// With auto-caching on, a QUEUED entry starts downloading, unless
								// the item cannot be cached or is a live stream.
								if (cacheTracksInPlaylist && 
									cacheState == 
										CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && 
										!audioItem.type.isLiveStream()) {
										activity.audioCacheService
											.startDownload(
												audioItem.uri, 
												false, 
												false);
									}
								} else if ((cacheState == 
										CacheItem.CacheState.PLAYING || 
											cacheState == 
											CacheItem.CacheState.STREAMING) &&
											(!isPlaylist || !isCurrentTrack)) {
									activity.audioCacheService
										.setState(
											cacheUri, 
											CacheItem.CacheState.STOPPED);
									needsRefresh = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
											.setState(
												cacheUri, 
												CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									} else {
										activity.audioCacheService
											.setState(
												cacheUri, 
												CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
										.setState(
											cacheUri, 
											CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a player only the availability check runs.
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheUri = audioItem.uri;
							if (activity.audioCacheService.contains(cacheUri)) {
								CacheItem cacheItem = 
									activity.audioCacheService.getItem(cacheUri);
								if (cacheItem.cached) {
									boolean onStorage = false;
									if (deleteUnusedItems) {
										onStorage = activity
											.isCachedFileOnStorage(cacheUri);
									}
									if (!onStorage) {
										activity.audioCacheService
											.setAvailable(cacheUri, 
												false);
										needsRefresh = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean)result;

			// A cancelled task never touches the list; otherwise the rows redraw only if an entry
			// changed.
			if (!isCancelled()) {
				if (needsRefresh && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = 
						activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (isPlayingThisPlaylist()) {
				if ("com.brarovex.topbirdringtones.broadcast.STATE_CHANGED".equals(action)) {
					String state = 
						intent.getStringExtra(
							"com.brarovex.topbirdringtones.extra.STATE");
					intent.getIntExtra(
							"com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
					AudioService.PlayerState playerState = 
						AudioService.PlayerState.valueOf(state);
					switch (playerState) {
					// Preparing shows the title and the pause button, stops blinking, and resets
					// bar and time.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && 
							currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(
								View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						{
							updateProgressUi();

							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it is the no-track text.
						if (statusText != null) {
							String noTrackString = getString(R.string.no_track);
							if (!statusText.equals(noTrackString)) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
					}

					// Every state change redraws the rows, whose look follows the player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.brarovex.topbirdringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int currentPosition = intent.getIntExtra("com.brarovex.topbirdringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				} else if ("com.brarovex.topbirdringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText =
						intent.getStringExtra(
							"com.brarovex.topbirdringtones.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. A new non-empty text while the
					// player is stopped is replaced by "" unless the title shown is the no-track
					// string.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = 
							getString(R.string.no_track);
					} else if (audioService != null && 
						audioService.getState() == 
							AudioService.PlayerState.Stopped) {
						if (statusText != null) {
							String noTrackString = 
									getString(R.string.no_track);
							if (!statusText.equals(noTrackString)) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.brarovex.topbirdringtones.broadcast.TRACK_CHANGED".equals(action)
						&& "com.brarovex.topbirdringtones.broadcast.ERROR".equals(action)) {
					String errorMessage = 
						intent.getStringExtra(
							"com.brarovex.topbirdringtones.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.brarovex.topbirdringtones.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// playlist. True when the service has no playlist or holds a match.
				boolean isPlaylist = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The loaded playlist gets the stored modes in place of its own, then goes to the
				// service, the adapter and the indicators before being saved.
				Playlist newPlaylist = Audio226288_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					savePlaylist();

					if (isPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateProgressUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is expanded from the resource arrays.
				expandPlaylist();
			} else if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Like the loaded case, but without the save call; the expand intent already asks
				// the manager to save.
				boolean isPlaylist = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio226288_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					syncServicePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (isPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
					"com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = 
						PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					// Only a failed expansion stops the spinner; other error statuses leave the UI
					// as is.
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Keeps the service's current track and state when handing it a reloaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				// Callers have already set playlist to newPlaylist, so this tests whether the
				// service holds another instance. A non-matching service playlist means the
				// service keeps playing its own list untouched.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted when its item is the service's current item;
					// otherwise the current item is found in the new list by identity, then by
					// URI. Example: index 3 but the current track is at 5 in the new list gives 5.
					int uniqueTrackIndex = servicePlaylist.getCurrentIndex();
					if (uniqueTrackIndex == -1 || 
						!AudioItem.areSame(
							servicePlaylist.getItem(uniqueTrackIndex), 
							 audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							uniqueTrackIndex = newPlaylist.indexOf(audioItem);
							if (uniqueTrackIndex == -1) {
								uniqueTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							uniqueTrackIndex = -1;
						}
					}

					// An index of -1 leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(uniqueTrackIndex)) {
						newPlaylist.setCurrentIndex(uniqueTrackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int buttonId = v.getId();
			if (buttonId == R.id.play) {
				// Play hands the playlist to the service and starts at its current index, or 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), 
							null, 
							Audio226288.this, 
							audioService.getClass());
					intent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(), null, Audio226288.this, 
						audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(), null, Audio226288.this, 
						audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				// While the service plays this playlist it moves the track; otherwise only the
				// list's selection moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(), null, Audio226288.this, 
						audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(  this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(), null, Audio226288.this, 
						audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(  this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playlistMode = loadShuffleMode();

				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so position 0 is saved. setupAdapter reads
			// listIndex back to restore the scroll.
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (visibleIndex == -1) {
				visibleIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService == null ? 
			null : audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from the freshly
				// shuffled activity list, so a list already in that order is not shuffled again.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE, which loadShuffleMode reads back.
		SharedPreferences preferences = 
			getSharedPreferences("com.brarovex.topbirdringtones.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// The service, the activity playlist, the indicator and the REPEAT_MODE preference are all
		// updated so later reads agree.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = 
			getSharedPreferences("com.brarovex.topbirdringtones.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateProgressUi() {
		int seekPosition;

		// The seek bar is looked up again on every call, because onStop drops the cached
		// reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist; its maximum is the
			// duration, so progress and max share the service's units.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					seekPosition = 
						audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					seekPosition = audioService.getDuration();
					if (seekPosition != -1) {
						setTotalTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress loop, which ends itself when playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set on each call. Dragging seeks the player only while the
				// service holds this playlist, but the time label always follows.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText keeps the last title for instance state and for the no-track comparisons in
		// the receiver.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(
				R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and only takes the active colour.
			case SHUFFLE:
				indicatorButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorImage = 
			(ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			switch (repeatMode) {
			case OFF:
				indicatorImage.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorImage.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicatorImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorImage.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorImage.setColorFilter(
					ThemeColors.resolveColor(this, 
						R.attr.colorPrimary));
				indicatorImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorImage.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only when playing and the service holds
		// this playlist.
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(
				R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(
					View.GONE);
			} else {
				playButton.setVisibility(
					View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(
				R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(
					View.VISIBLE);
			} else {
				pauseButton.setVisibility(
					View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds a matching playlist, also while paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null)
			? playlist.matches(audioService.getPlaylist()) : false;
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(
				R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(
				R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids match the cases in onContextItemSelected and each item id is the row position.
		// The ringtone entry also needs a phone radio.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && isTelephonyAvailable()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * A playlist built without tracks, carrying the id, stored modes and activity class, is handed
	 * to the manager before the service starts. The resource array ids travel as extras, and the
	 * answer is PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.brarovex.topbirdringtones.Audio226288.PlaylistManager.action.EXPAND",
			null, Audio226288.this.getApplicationContext(),
			Audio226288_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder =
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio226288/playlist_706546_633959_226288";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.activityClassName = this.getClass().getName();
		Playlist playlist = playlistBuilder.build();
    	Audio226288_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(
			"com.brarovex.topbirdringtones.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio226288_track_files);
		intent.putExtra(
			"com.brarovex.topbirdringtones.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio226288_track_titles);
		intent.putExtra(
			"com.brarovex.topbirdringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio226288_track_descriptions);
		intent.putExtra(
			"com.brarovex.topbirdringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio226288_track_types);
		intent.putExtra(
			"com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
			"Audio226288_playlist.json");
		intent.putExtra(
			"com.brarovex.topbirdringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		startRefreshSpinner();
	}

	private void setupAdapter() {
		if (recyclerView != null) {
			// The adapter is created once; later playlists are swapped into it so the list keeps
			// its adapter.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio226288);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = 
					(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int visibleIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(visibleIndex);
				}
			}

			// A pending auto-play starts track 0 when the service is stopped, or paused on a
			// different playlist.
			if (refreshPending && playlist != null && audioService != null) {
				boolean isPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !isPlaylist) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void playTrackAt(int position) {
		AudioItem audioItem = null;

		if (playlist != null) {
			// The index is set on the playlist before the adapter is read, and the adapter
			// supplies the item that gates the play.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
			(PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = 
				adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), 
						null, 
						Audio226288.this, 
						audioService.getClass());
				// TRACK_INDEX picks the track; trackTitleView is nulled so updateProgressUi
				// rewrites the title.
				intent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				// Without a bound service, the same PLAY intent is also bound so the connection
				// arrives later.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, playerConnection, 
						BIND_AUTO_CREATE);
				} else {
					updateProgressUi();
				}
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = 
			getSharedPreferences("com.brarovex.topbirdringtones.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// A stored name wins, defaulting to OFF; the playlist and service fallbacks apply only
			// when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = 
			getSharedPreferences("com.brarovex.topbirdringtones.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// Same rules as loadRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	void showTrackInfo(
			final AudioItem currentItem, final ShoutcastInfo streamInfo) {
		// The fetch counts as finished at once, before the dialog work runs on the UI thread.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {				
				public void run() {
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference.
					if (streamInfo == null || streamInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = 
							System.getProperty("line.separator");
						// With stream info, the song is appended after a blank line: title "Wren"
						// and song "Dawn" give "Wren", an empty line, then "Dawn". The status
						// lines list online or offline, listeners, peak, maximum and bitrate.
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = currentItem.title +
							lineSeparator +
							lineSeparator + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = currentItem.title;
						}
						trackInfoShoutcast = 
						(streamInfo.status != 0 ?
								Audio226288.this.getString(R.string.metadata_status_online) :
									Audio226288.this.getString(R.string.metadata_status_offline)) + 
									lineSeparator +
									Audio226288.this.getString(R.string.metadata_current_listeners,
													streamInfo.currentListeners,
													streamInfo.uniqueListeners) +
									lineSeparator +
									Audio226288.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
									lineSeparator +
									Audio226288.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
									lineSeparator +
									Audio226288.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					// Artist, album and year are blanked, so dialog 2 hides those rows for this
					// result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = currentItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					Audio226288.this.showDialog(2);

					hasNewHtml(currentItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info fetch. The track info fields are left for the caller to fill.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Puts the track info fields into the views of dialog 2, once it has been created. As in
	 * onPrepareDialog, an empty field hides its heading, divider and text.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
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

	/**
	 * Unlike onPrepareDialog this has no null checks: all three ids must exist in trackInfoView.
	 * The text is set even when the row is hidden.
	 */
	private void updateTrackInfoRow(int headingId, int lineId, int textId, String value) {
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView)trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/**
	 * Readies dialog 2 for a new track: the scroll position restarts at 0. The fields are kept.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * False for a null address. True when no failed address was recorded or the address differs
	 * from lastPageHtml.
	 */
	private boolean hasNewHtml(String htmlAddress) {
		boolean newHtml = 
			htmlAddress != null && 
			(lastPageHtml == null || !htmlAddress.equals(lastPageHtml));

		return newHtml;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android 6 the permission is granted at install, so writing is assumed allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void requestWriteSettingsPermission(
			final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(
			R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse(
								"package:com.brarovex.topbirdringtones"));
						// Opens the system screen for this package with request code 50;
						// onActivityResult picks up the parked request.
						startActivityForResult(permissionIntent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The grant is checked through canWriteSettings rather than resultCode. Either way the
			// pending request ends here.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					handleStorageAction(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
		// The request code is the sound type (1, 2 or 3) that handleStorageAction passed; the
		// pending values are cleared whatever the outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && 
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && 
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && 
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(
			String permissionRationale, 
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons, telling them apart by which.
		new AlertDialog.Builder(this)
			.setMessage(permissionRationale)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void handleStorageAction(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(
			this, 
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog asks first and OK requests the permission
			// with the type as request code; otherwise it is requested at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio226288.this, 
									new String[] {
										 Manifest.permission.WRITE_EXTERNAL_STORAGE 
									},
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(
								DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(
					this, new String[] { 
						Manifest.permission.WRITE_EXTERNAL_STORAGE 
					 }, 
					type);
			}
		} else {
			// We have permission to write the file.
			switch (type) {
			case 1:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		// Requires mounted external storage. Live streams are refused, as is a ringtone on a
		// device without a phone radio; otherwise SetRingtoneService gets the item, folder and
		// type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio226288.this, 
							getString(R.string.unable_to_set_live_stream, 
								getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							Audio226288.this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = 
							new Intent(
								Audio226288.this,
								SetRingtoneService.class);
						setIntent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.AUDIO_ITEM", 
							audioItem);
						setIntent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						setIntent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_TYPE", 
							ringtoneType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(Audio226288.this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio226288.this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio226288.this, 
					getString(R.string.unable_to_set_no_external_storage, 
									getTypeLabel(ringtoneType)), 
									Toast.LENGTH_LONG).show();
		}
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager =
				(TelephonyManager)this.getSystemService(
					Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as available; only PHONE_TYPE_NONE counts as no
		// phone.
		return telephonyManager == null || 
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getTypeLabel(int type) {
		String label;
		// Only the three RingtoneManager types have labels; any other value throws.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + type);
		}

		return label;
	}

	private void startRefreshSpinner() {
		// Expanding the refresh item's action view shows progress; before the menu exists the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The intent carries only the file name. The playlist itself is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.brarovex.topbirdringtones.Audio226288.PlaylistManager.action.SAVE",
			null, Audio226288.this, Audio226288_PlaylistManager.class);
		intent.putExtra(
				"com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
				"Audio226288_playlist.json");
		Audio226288_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void applyThemeColors(int color) {
		// -1 derives the text colour as the contrast of the toolbar theme colour; a theme lookup
		// of 0 keeps the previous colour. Any other value is used as given.
		if (color == -1) {
			int themeRes = ThemeColors.getThemeResId(
					this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				textColor = ThemeColors.getContrastColor(
					ThemeColors.getThemeColor(this, themeRes));
			}
		} else {
			textColor = color;
		}
		iconTint = textColor;
		int themeRes = ThemeColors.getThemeResId(
				this, R.attr.toolbar_theme);
		// The indicator tint is textColor muted against the toolbar theme colour.
		if (themeRes != 0) {
			iconTint = 
				ThemeColors.getMutedColor(
					ThemeColors.getThemeColor(this, themeRes), textColor);
		}

		ImageView playButton = 
			(ImageView)findViewById(R.id.play);
		if (playButton != null) {		
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = 
			(ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {		
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView =
			(TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(textColor);
		}
		TextView timeCurrentView = 
		    (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(textColor);
		}
		ImageView prevButton = 
		    (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {		
			prevButton.setColorFilter(textColor, 
				PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = 
		    (ImageView)findViewById(R.id.next);
		if (nextButton != null) {		
			nextButton.setColorFilter(textColor, 
				PorterDuff.Mode.SRC_IN);
		}
		ImageView modeShuffle = 
		    (ImageView)findViewById(R.id.indicator_shuffle);
		if (modeShuffle != null) {		
			modeShuffle.setColorFilter(iconTint, 
				PorterDuff.Mode.SRC_IN);
		}
		ImageView modeRepeat = 
		    (ImageView)findViewById(R.id.indicator_repeat);
		if (modeRepeat != null) {		
			modeRepeat.setColorFilter(iconTint, 
				PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = 
		    (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(textColor);
		}
	}
}
