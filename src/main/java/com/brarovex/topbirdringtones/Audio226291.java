/*
 * Runs an Android screen that lists a playlist of audio tracks. It plays them through a bound
 * AudioService and lets a track be shared, cached, inspected, or set as ringtone, notification or
 * alarm sound. The list is built straight from resource arrays, or, when it is expandable, comes
 * from Audio226291_PlaylistManager: LOAD, EXPAND and SAVE service intents go out, and the results
 * come back as broadcasts to PlaylistManagerReceiver. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so broadcasts reach this
 * screen only between those calls. Playback commands go to the service as startService intents.
 * State, position and title changes come back as broadcasts that AudioServiceReceiver applies only
 * while the service holds a list matching m_playlist. Shuffle and repeat modes are stored in
 * shared preferences and applied to both the local list and the service's list.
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
import android.support.v4.content.ContextCompat;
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

import com.brarovex.topbirdringtones.AudioService.PlayerState;
import com.brarovex.topbirdringtones.Playlist.RepeatMode;
import com.brarovex.topbirdringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. refreshTrackList therefore passes this same instance to PlaylistAdapter
 * in all three listener roles.
 */
public class Audio226291 extends AndromoActivity
         implements View.OnClickListener, PlaylistAdapter.OnItemClickListener
       , PlaylistAdapter.OnItemContextMenuListener
{

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive (Context context, Intent intent)
      {
      }
   }

   /**
    * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive (Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.brarovex.topbirdringtones.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Applies the results of the LOAD and EXPAND requests sent to Audio226291_PlaylistManager. The
    * new list is not carried in the intent; it is read from the manager's static current playlist,
    * which loadPlaylistFile, savePlaylist and expandPlaylist also use.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive (Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // The playlist is loaded from saved data.
            boolean shouldResetAudioService =
                  !(m_audioService == null ||
                     (m_audioService.getPlaylist() != null &&
                       !m_audioService.getPlaylist().matches(m_playlist)));
            // shouldResetAudioService is computed above against the old m_playlist, before it is
            // replaced. It is true when a service is bound and holds either no list or one
            // matching the old list. Example: if the service is playing another screen's list,
            // matches is false, the flag is false, and that playback is left untouched.
            RepeatMode savedRepeat = getRepeatMode();
            ShuffleMode savedShuffle = getShuffleMode();
            // The modes were read from preferences first, so the user's saved shuffle and repeat
            // choices override whatever the loaded list carried. A null list leaves the screen on
            // its previous list.
            Playlist newPlaylist = Audio226291_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               m_playlist = newPlaylist;
               m_playlist.repeatMode = savedRepeat;
               m_playlist.shuffleMode = savedShuffle;
               // Carries the service's current selection into the new list when the service holds
               // a matching list, then gives the list to the service; a list from another screen
               // is left in place.
               updateServicePlaylist(m_playlist);
               refreshTrackList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // Publishes the merged list back through the manager's SAVE action, so the file on
               // disk holds the modes just applied.
               savePlaylist();
               // Only resets the service when it was idle or already on this list.
               if (shouldResetAudioService)
               {
                  // Pairs every setPlaylist with playerType 0, as each hand-over in this class
                  // does.
                  m_audioService.setPlaylist(m_playlist);
                  m_audioService.playerType = 0;
               }
               
               // updateSeekBar enables the bar and starts the one-second updater only when this
               // list is the service's and it is playing. A paused list also stops the blinker, so
               // the elapsed time stays steady.
               updateSeekBar();
               if (m_audioService != null && isPlayingThisPlaylist()
                     && m_audioService.getState() == PlayerState.Paused)
               {
                  if (m_indicatorBlinker != null)
                     m_indicatorBlinker.stop();
               }
            }
         }
         else if ("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // We couldn't load the saved playlist, so expand it to the full
            // default playlist.
            expandPlaylist();
         }
         else if ("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same reset rule as the LOADED branch, evaluated against the list this screen held
            // before the expansion arrives.
            boolean shouldResetAudioService =
                  !(m_audioService == null ||
                     (m_audioService.getPlaylist() != null &&
                       !m_audioService.getPlaylist().matches(m_playlist)));
                  
            // The playlist is newly-generated from the default.
            RepeatMode savedRepeat = getRepeatMode();
            ShuffleMode savedShuffle = getShuffleMode();
            Playlist newPlaylist = Audio226291_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               m_playlist = newPlaylist;
               m_playlist.repeatMode = savedRepeat;
               m_playlist.shuffleMode = savedShuffle;
               // No savePlaylist call follows in this branch: expandPlaylist already asked the
               // manager to save after expanding.
               updateServicePlaylist(m_playlist);
               refreshTrackList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (shouldResetAudioService)
               {
                  m_audioService.setPlaylist(m_playlist);
                  m_audioService.playerType = 0;
               }
            }
            // Closes the refresh indicator that expandPlaylist opened. It runs even when no new
            // list was published, so the indicator never stays open after an expansion finishes.
            hideRefreshAction();
         }
         else if ("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String field = "com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS";
            String statusName = intent.getStringExtra(field);
            if (statusName != null)
            {
               // valueOf needs the extra to be the exact name of a PlaylistStatus constant; a
               // missing extra skips the block.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               // Only ERROR_EXPANDING changes the screen, by closing the refresh indicator; every
               // other status is ignored here.
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Copies the service's broadcasts onto the controls. Any action without a branch below passes
    * through unchanged.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive (Context context, Intent intent)
      {
         String action = intent.getAction();
         // Drops every broadcast while the service is unbound or holds a list that does not match
         // m_playlist, so another screen's playback never changes these views.
         if (!isPlayingThisPlaylist())
            return;
         if ("com.brarovex.topbirdringtones.broadcast.STATE_CHANGED".equals(action))
         {
            String field = "com.brarovex.topbirdringtones.extra.STATE";
            String state = intent.getStringExtra(field);

            intent.getIntExtra ("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold a PlayerState constant name.
            PlayerState playerState = PlayerState.valueOf(state);
            switch (playerState)
            {
               // Preparing shows the pause button and resets the bar and elapsed time to 0:00
               // before any position arrives. The blinker starts here and in Stopped and Playing;
               // only Paused stops it.
               case Preparing:
                  if (m_audioService != null)
                     setTrackTitleText(m_audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  if (m_indicatorBlinker != null && m_currentTimeView != null)
                  {
                     m_indicatorBlinker.start();
                     m_currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (m_seekBar != null)
                     m_seekBar.setProgress(0);
                  setCurrentTimeText("0:00");

                  break;
               // onStop sets m_seekBar to null, so it is looked up again before being cleared.
               case Stopped:
                  if (m_seekBar == null)
                     m_seekBar = (SeekBar) findViewById(R.id.seekbar);
                  if (m_seekBar != null)
                     m_seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (m_indicatorBlinker != null && m_currentTimeView != null)
                  {
                     m_indicatorBlinker.start();
                     m_currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // On stop, the title is blanked unless it already shows the no-track text, so
                  // that placeholder survives a stop.
                  String no_track = 
                        getString(R.string.no_track);
                  if (statusText != null && !statusText.equals(no_track))
                     setTrackTitleText("");
                  break;
               // updateSeekBar reloads duration and position from the service and restarts the
               // one-second progress updater.
               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if (m_indicatorBlinker != null && m_currentTimeView != null)
                  {
                     m_indicatorBlinker.start();
                     m_currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (m_indicatorBlinker != null)
                     m_indicatorBlinker.stop();
                  // A tick may have just hidden the time.
                  if (m_currentTimeView != null)
                     m_currentTimeView.setVisibility(View.VISIBLE);
                  break;
               default:
                  break;
            }
            // m_recyclerView is set in onCreate, before onStart registers this receiver, so it is
            // not null here. Every row is redrawn after any state broadcast.
            RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.brarovex.topbirdringtones.broadcast.POSITION_CHANGED".equals(action))
         {
            String field = "com.brarovex.topbirdringtones.extra.SEEK_POSITION";
            if (m_seekBar != null)
            {
               // The position goes both to the seek bar, whose max updateSeekBar sets from the
               // service's duration, and through TimeFormatter for the label. A missing extra
               // gives 0.
               int seekPosition = intent.getIntExtra(field, 0);
               m_seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.brarovex.topbirdringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String field = "com.brarovex.topbirdringtones.extra.NOW_PLAYING_TEXT";
            String text = intent.getStringExtra(field);
            // Empty text becomes the no-track placeholder. A real title is blanked instead while
            // the service is stopped and the title is not already the placeholder, the same rule
            // the Stopped case uses. Example: stopped, showing "Robin", and "Wren" arrives: the
            // title becomes "".
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else
            {
               String noTrack = 
                     getString(R.string.no_track);
               if (m_audioService != null &&
                     m_audioService.getState() == PlayerState.Stopped &&
                     statusText != null && !statusText.equals(noTrack))
               {
                  text = "";
               }
            }
            setTrackTitleText(text);
         }
         else if ("com.brarovex.topbirdringtones.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title, and through setTrackTitleText it is also saved
            // as statusText; a null message leaves the title as it is.
            String field = "com.brarovex.topbirdringtones.extra.ERROR_MESSAGE";
            String message = intent.getStringExtra(field);
            if (message != null)
               setTrackTitleText(message);
         }
      }
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   @Override
   protected void onUserLeaveHint()
   {
   }
   /**
    * Supplies the audio_main layout whose views onCreate and the helper setters look up by id.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
    * plays that row.
    */
   @Override
   public final void onItemClick (int position)
   {
      if (position < 0)
         return;

      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the long-press menu for one row. Each item's id is the track index, so
    * onContextItemSelected knows which row it came from, and the group id selects the action: 6
    * info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    */
   @Override
   public final void onCreateItemContextMenu (ContextMenu contextMenu,
         int trackIndex)
   {
      // A null playlist or an index outside it produces an empty menu with no header.
      if (m_playlist == null || !m_playlist.isValidIndex(trackIndex))
         return;
      AudioItem item = m_playlist.getItem(trackIndex);
      // A null item still gets a header and the action entries, but no track-info entry.
      if (item != null)
      {
         contextMenu.setHeaderTitle(item.title);
         int groupId = 6; // track info
         contextMenu.add(groupId, trackIndex, Menu.NONE, 
               R.string.audio_context_menu_track_info);
      }
      else
         contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

      int groupId = 1; // ringtone
      // Ringtone is offered only when the device reports a phone type; notification, alarm and
      // share depend only on their flags, which all start true.
      if (m_ringtoneMenuEnabled && hasPhoneService())
         contextMenu.add(groupId, trackIndex, Menu.NONE, 
               R.string.audio_context_menu_ringtone);

      groupId = 2; // notification
      if (m_notificationMenuEnabled)
         contextMenu.add(groupId, trackIndex, Menu.NONE, 
            R.string.audio_context_menu_notification_sound);

      groupId = 3; // alarm
      if (m_alarmMenuEnabled)
         contextMenu.add(groupId, trackIndex, Menu.NONE, 
               R.string.audio_context_menu_alarm_sound);

      groupId = 4; // share
      if (m_shareMenuEnabled)
         contextMenu.add(groupId, trackIndex, Menu.NONE, 
            R.string.audio_context_menu_share);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio226291_activity_title);
   }
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the static ParentChecker shared by all instances of this class.
      return parentChecker.check(this, "material");
   }

   private static boolean firstRun = true;
   private static AndromoActivity.ParentChecker parentChecker =
         new AndromoActivity.ParentChecker();
   /**
    * Swatch color from onToolbarSwatchReady, applied as the background of the music controls
    * layout.
    */
   private int m_toolbarColor;
   /**
    * Last text given to setTrackTitleText. It is saved in instance state and restored to the title
    * in onCreate, and the Stopped and now-playing branches compare it with the no-track
    * placeholder.
    */
   private String statusText;
   /**
    * Set in onServiceConnected and cleared in onDestroy. Most commands check it for null, so taps
    * made before the bind completes are dropped.
    */
   private AudioService m_audioService;
   private AudioServiceReceiver m_audioReceiver;
   /**
    * Set by m_cacheConnection. While m_cacheService is null, the download and delete actions fall
    * back to startService intents sent to AudioCacheService.
    */
   private boolean m_cacheBound;
   private AudioCacheService m_cacheService;
   private SetRingtoneReceiver m_ringtoneReceiver;
   private PlaylistManagerReceiver m_playlistReceiver;
   /**
    * Cancelled and cleared in onStop; see CacheSyncTask for what a run changes.
    */
   private CacheSyncTask m_cacheSyncTask;
   /**
    * Content view of dialog 2, created in onCreateDialog. onPrepareDialog, updateTrackInfoViews
    * and onSaveInstanceState read its children.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the description in dialog 2. It is captured in onSaveInstanceState and
    * restored by a post after the dialog lays out.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched; it is saved as "GettingTrackInfo" so a recreated screen
    * can resume the fetch.
    */
   AudioItem trackInfoItem;
   /**
    * The running info loader. It is cancelled when dialog 3 is cancelled or the activity is
    * destroyed, and set to null when a result arrives.
    */
   MetadataTask trackInfoTask;
   /**
    * Compared with a stream uri in isNewErrorHtml; a match skips the metadata fetch. It is written
    * in the fetch listener's onError, and volatile makes that write visible to the UI thread.
    */
   volatile String lastErrorHtml;
   /**
    * True when the list comes from the playlist manager as a saved or expanded file; false when
    * onCreate builds it from resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or track-list refresh starts track 0 and then clears
    * the flag.
    */
   private boolean m_refreshPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean m_retainingConfig;
   protected RecyclerView m_recyclerView;
   protected LinearLayoutManager m_layoutManager;
   /**
    * The refresh menu item. It is null until the options menu is built, and stays null when the
    * refresh item is removed.
    */
   private MenuItem m_refreshItem;
   /**
    * Records a request to show refresh progress made while m_refreshItem did not yet exist;
    * onCreateOptionsMenu acts on it once the item is found.
    */
   private boolean m_startProgressWhenReady;
   /**
    * Keeps the refresh item in the options menu; it is set for expandable lists and saved across
    * recreation.
    */
   private boolean m_needRefreshAction;
   /**
    * True while dialog 2 is showing. Its OK button and cancel clear it, and it is saved so the
    * dialog's content survives recreation.
    */
   boolean showingTrackInfo;
   private Playlist m_playlist;
   private CacheSession m_cacheLoader;
   /**
    * These views are looked up lazily by id. onStop sets m_seekBar and m_trackTitleView to null,
    * so they are fetched again after a restart.
    */
   private SeekBar m_seekBar;
   private TextView m_currentTimeView;
   private TextView m_totalTimeView;
   private TextView m_trackTitleView;
   private ImageButton m_playButton;
   private ImageButton m_pauseButton;
   /**
    * -1 until onCreate fills in the default station index; the share actions use its name as
    * fallback text.
    */
   int stationIndex = -1;
   /**
    * A ringtone request waiting for a permission answer. Type is 1 ringtone, 2 notification or 3
    * alarm, matching the context-menu group ids and the permission request codes; -1 in either
    * field means nothing is pending.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType m_playerType = PlayerType.STREAM;
   /**
    * A single Toast reused by showToast, so a new message replaces the one on screen instead of
    * queuing behind it.
    */
   private Toast m_toast = null;
   /**
    * Defaults until applyColorTheme replaces them; active colors the main controls and inactive
    * colors the off state of the shuffle and repeat indicators.
    */
   private int m_activeColor = 0xDFFFFFFF;
   private int m_inactiveColor = 0xDFFFFFFF;
   /**
    * m_bindRequested is set as soon as bindService is called, and m_serviceBound once the
    * connection arrives. onStop unbinds if either is set, and onStart binds only when both are
    * clear, which prevents a second bind.
    */
   private boolean m_serviceBound = false;
   private boolean m_bindRequested = false;
   /**
    * These flags gate both the context-menu entries and their handlers; all start true.
    */
   private boolean m_ringtoneMenuEnabled = true;
   private boolean m_notificationMenuEnabled = true;
   private boolean m_alarmMenuEnabled = true;
   private boolean m_shareMenuEnabled = true;
   private boolean m_shareOptionVisible = true;
   /**
    * The visibility the blinker's next tick will apply to the elapsed-time view.
    */
   private boolean m_blinkVisible = false;
   /**
    * Created with the looper of the thread that builds the activity, so runnables posted from
    * loader callbacks run on the UI thread.
    */
   final private Handler m_handler = new Handler();
   /**
    * Display rotation recorded in onCreate; -1 until then or when no display is returned.
    */
   private int m_displayRotation = -1;

   /**
    * Connection for the audio service. Once connected, it reconciles the service's list with this
    * screen's list and refreshes the controls.
    */
   private ServiceConnection m_audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className,
         IBinder serviceBinder)
      {
         // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any other
         // binder type makes this cast throw.
         m_audioService =
               (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
         m_serviceBound = true;
         
         // Runs before the playlist reconciliation, so the bar reflects whatever the service is
         // already doing.
         updateSeekBar();
         if (m_audioService.getState() == PlayerState.Paused)
         {
            if (m_indicatorBlinker != null)
               m_indicatorBlinker.stop();
         }

         if (m_playlist != null && m_audioService != null)
         {
            Playlist currentPlaylist = 
                  m_audioService.getPlaylist();
            // A non-empty service list that matches this one is adopted, so both sides share one
            // instance with its selection and state. A non-empty list that does not match is left
            // alone. A null or empty service list is replaced with this screen's list without
            // autoplay.
            if (currentPlaylist != null && currentPlaylist.size() != 0)
            {
               if (m_playlist.matches(currentPlaylist))
               {
                  m_playlist = currentPlaylist;
                  m_audioService.playerType = 0;
                  m_audioService.setAutoPlay(false);
                  PlaylistAdapter adapter =
                        (PlaylistAdapter) m_recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(currentPlaylist);
               }
            }
            else
            {
               m_audioService.setPlaylist(m_playlist);
               m_audioService.playerType = 0;
               m_audioService.setAutoPlay(false);
            }
            
            // A pending refresh request starts playing the reloaded
            // playlist.
            if (m_refreshPending)
            {
               playTrack(0);
               m_refreshPending = false;
            }
         }
         // The indicators are redrawn from preferences, since the adopted service list may have
         // come with other modes.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected (ComponentName name)
      {
         // m_bindRequested stays set and m_audioService keeps its last reference; onStop still
         // unbinds because of that flag.
         m_serviceBound = false;
      }
   };

   private ServiceConnection m_cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className,
         IBinder serviceBinder)
      {
         m_cacheService =
               (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
         m_cacheBound = true;
         
         // Connects to the cache service and loads the cache file named here.
         m_cacheService.loadCache("Audio226291_cache.dat");
      }

      @Override
      public final void onServiceDisconnected (ComponentName name)
      {
         m_cacheBound = false;
         // The loader reference is dropped together with the bound flag.
         m_cacheLoader = null;
      }
   };

   /**
    * Each tick flips the elapsed-time view between visible and invisible, using m_blinkVisible as
    * the state to set next.
    */
   private BlinkTimer m_indicatorBlinker = new BlinkTimer(new Runnable()
      {
         @Override
         public final void run()
         {
            if (m_currentTimeView != null)
            {
               if (m_blinkVisible)
                  m_currentTimeView.setVisibility(View.VISIBLE);
               else
                  m_currentTimeView.setVisibility(View.INVISIBLE);
               m_blinkVisible = !m_blinkVisible;
            }
         }
      });

   /**
    * Reposts itself every 1000 ms only while the service reports playing, so the chain ends on its
    * own after a pause or stop; updateSeekBar starts it. A position of -1 sets the label to 0:00.
    */
   private Runnable progressUpdater = new Runnable() 
         {
            @Override
            public final void run()
            {
               if (m_audioService != null && m_seekBar != null)
               {
                  int position =
                        m_audioService.getCurrentPosition();
                  if (position != -1)
                  {
                     m_seekBar.setProgress(position);
                     setCurrentTimeText(
                           TimeFormatter.format(position));
                  }
                  else
                  {
                     m_seekBar.setProgress(position);
                     setCurrentTimeText("0:00");
                  }
                  if (m_audioService.isPlaying())
                     m_seekBar.postDelayed(Audio226291.this.progressUpdater, 1000L);
               }
            }
         };

   @Override
   public void onClick (View v)
   {
      if (v == null)
         return;

      int id = v.getId();
      if (id == R.id.play)
      {
         if (m_audioService != null)
         {
            // Play always hands this screen's list to the service.
            // It starts the selected track, or track 0 when there is no playlist.
            m_audioService.setPlaylist(m_playlist);
            m_audioService.playerType = 0;
            // An explicit intent to the service's own class, carrying its play action, so the
            // command goes through onStartCommand while the activity stays bound.
            Intent intent = new Intent(m_audioService.getPlayAction(), 
                  null, this, m_audioService.getClass());
            // Example: a list whose current index is 4 plays track 4; with no list, index 0 is
            // sent.
            int trackIndex = m_playlist != null ?
                  m_playlist.getCurrentIndex() : 0;
            intent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         // Pause and stop are sent whichever list the service holds; prev and next below check
         // first.
         if (m_audioService != null)
         {
            startService(new Intent(m_audioService.getPauseAction(),
                  null, this, m_audioService.getClass()));
         }
      }
      else if (id == R.id.stop)
      {
         if (m_audioService != null)
         {
            startService(new Intent(m_audioService.getStopAction(),
                  null, this, m_audioService.getClass()));
         }
      }
      else if (id == R.id.prev)
      {
         // When this list is the service's, the service moves to the previous track. Otherwise
         // only the local selection moves and the rows are redrawn; nothing starts playing.
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(m_audioService.getPreviousAction(),
                  null, this, m_audioService.getClass()));
         }
         else
         {
            if (m_playlist != null)
            {
               m_playlist.previous();
               RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, 
                     Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(m_audioService.getNextAction(), null,
                  this, m_audioService.getClass()));
         }
         else
         {
            if (m_playlist != null)
            {
               m_playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, 
                     Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Toggles between the two shuffle modes and shows a toast naming the new one.
         if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            setShuffleMode(ShuffleMode.SHUFFLE, 
                  getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(ShuffleMode.SEQUENTIAL, 
                  getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
         RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode)
         {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK, 
                   getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS, 
                   getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   @Override
   protected void onActivityResult (int requestCode, int resultCode, 
         Intent data)
   {
      // 50 is the request code requestWriteSettings passes when it opens the system write-settings
      // screen. Whether access was granted is read from canWriteSettings, not from resultCode.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            // Resumes the stored request, which still has to pass the storage-permission check in
            // requestRingtoneSet.
            if (pendingType != -1 && pendingIndex != -1)
               requestRingtoneSet(pendingType, pendingIndex);
         }
         else
         {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      // The superclass still receives every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public boolean onContextItemSelected (MenuItem item)
   {
      boolean selected = false;

      // The item id is the track index set in onCreateItemContextMenu; -1 marks items that did
      // not come from there.
      int position = item.getItemId();
      if (position != -1)
      {
         // The group id chooses the action, and for groups 1-3 it also becomes the pending type
         // and the permission request code.
         switch (item.getGroupId())
         {
            case 1: // ringtone
               if (m_ringtoneMenuEnabled)
               {
                  // With write-settings access, the request goes on to the storage-permission
                  // step. Without it, the user is first sent to the system settings screen, and
                  // onActivityResult resumes the request.
                  if (canWriteSettings())
                     requestRingtoneSet(1, position);
                  else
                     requestWriteSettings(1, position);
               }
               selected = true;
               break;
            case 2: // notification sound
               if (m_notificationMenuEnabled)
               {
                  if (canWriteSettings())
                     requestRingtoneSet(2, position);
                  else
                    requestWriteSettings(2, position);
               }
               selected = true;
               break;
            case 3: // alarm
               if (m_alarmMenuEnabled)
               {
                  if (canWriteSettings())
                     requestRingtoneSet(3, position);
                  else
                     requestWriteSettings(3, position);
               }
               selected = true;
               break;
            case 4: // share
               if (m_shareMenuEnabled)
               {
                  // Share sends plain text built from the row's item; a null list or item gives a
                  // toast and no chooser.
                  Intent sendIntent;
                  if (m_playlist != null)
                  {
                     AudioItem audioItem = m_playlist.getItem(position);
                     if (audioItem != null)
                     {
                        String text = buildNowPlayingText(audioItem);
                        // Empty text falls back to "listening to" with the station name.
                        String msg = text.length() == 0 ?
                              getString(R.string.listening_to,
                                 StationNames.getName(this, stationIndex)) :
                              text;
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                     }
                     else
                     {
                        Toast.makeText(this, 
                              R.string.error_could_not_get_selected_item, 
                              Toast.LENGTH_LONG).show();
                        sendIntent = null;
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
                     sendIntent = null;
                  }

                  if (sendIntent != null)
                     startActivity(sendIntent);
               }
               selected = true;
               break;
            case 6: // track info
               if (m_playlist != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     // Only records the item and opens dialog 3; onPrepareDialog for dialog 3
                     // starts the actual fetch.
                     trackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               selected = true;
               break;
            case 11: // Cache and Play
            {
               if (m_playlist != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  // Only cacheable items that are not live streams are downloaded; anything else
                  // is marked handled with no effect.
                  if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream())
                  {
                     String url = audioItem.uri;
                     // With the cache service bound, startDownload is called directly. Its third
                     // argument is true here and false in the Cache case, mirroring the AUTOPLAY
                     // extra sent on the intent path.
                     if (m_cacheService != null)
                        m_cacheService.startDownload(url, false, true);
                     else
                     {
                        Context appContext = getApplicationContext();
                        Intent intent = new Intent(
                              "com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD",
                              null, appContext, AudioCacheService.class);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", url);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", true);
                        startService(intent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               selected = true;
               break;
            }
            case 12: // Cache
            {
               if (m_playlist != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream())
                  {
                     String url = audioItem.uri;
                     if (m_cacheService != null)
                        m_cacheService.startDownload(url, false, false);
                     else
                     {
                        Context appContext = getApplicationContext();
                        Intent intent = new Intent(
                              "com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD",
                              null, appContext, AudioCacheService.class);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", url);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               selected = true;
               break;
            }
            case 13: // Uncache
            {
               // Uncache needs the bound cache service; it has no intent fallback.
               if (m_playlist != null && m_cacheService != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if (audioItem != null)
                     m_cacheService.cancelDownload(audioItem.uri);
               }
               selected = true;
               break;
            }
            // Play and stream take the same path here: both select the row and start it through
            // the service.
            case 14: // play
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               selected = true;
               break;
            case 15: // stream
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               selected = true;
               break;
            case 16: // pause
            {
               // Pause and stop act only when the service holds this list and the row is its
               // current track; otherwise the item is still reported as handled.
               if (m_audioService != null && m_playlist != null &&
                     m_playlist.matches(m_audioService.getPlaylist()) &&
                     m_playlist.isCurrentIndex(position))
               {
                  m_audioService.playerType = 0;
                  m_audioService.setAutoPlay(false);
                  startService(new Intent(m_audioService.getPauseAction(),
                        null, this, m_audioService.getClass()));
               }
               selected = true;
               break;
            }
            case 17: // stop
            {
               if (m_audioService != null && m_playlist != null &&
                     m_playlist.matches(m_audioService.getPlaylist()) &&
                     m_playlist.isCurrentIndex(position))
               {
                  m_audioService.playerType = 0;
                  m_audioService.setAutoPlay(false);
                  startService(new Intent(m_audioService.getStopAction(),
                        null, this, m_audioService.getClass()));
               }
               selected = true;
               break;
            }
            case 18: // reset pos
            {
               if (m_audioService != null && m_playlist != null)
               {
                  boolean changed; 
                  // Reset clears the stored progress. For the row now playing, the service also
                  // seeks to 0. For other rows only the cache's progress changes, which needs the
                  // cache service. Rows are redrawn only if something changed.
                  if (m_playlist.matches(m_audioService.getPlaylist()) &&
                      m_playlist.isCurrentIndex(position))
                  {
                     m_audioService.playerType = 0;
                     m_audioService.setAutoPlay(false);
                     m_audioService.seekTo(0);
                     if (m_cacheService != null)
                        m_cacheService.setProgress(
                              m_playlist.getUri(position), 0);
                     changed = true;
                  }
                  else if (m_cacheService != null)
                  {
                     m_cacheService.setProgress(
                           m_playlist.getUri(position), 0);
                     changed = true;
                  }
                  else
                     changed = false;
                  // Example: the cache service is unbound and the row is not current, so changed
                  // is false and nothing is redrawn.
                  if (changed)
                  {
                     RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
               selected = true;
               break;
            }
            case 19: // delete
            {
               if (m_playlist != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if (audioItem != null)
                  {
                     if (m_cacheService != null)
                     {
                        m_cacheService.deleteCachedFile(audioItem.uri);
                     }
                     else
                     {
                        String uri = audioItem.uri;
                        Context appContext = getApplicationContext();
                        Intent intent = new Intent(
                              "com.brarovex.topbirdringtones.AudioCache.action.DELETE",
                              null, appContext, AudioCacheService.class);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", uri);
                        startService(intent);
                     }
                  }
               }
               selected = true;
               break;
            }
            // Unknown groups go to the superclass, and its answer is returned unchanged.
            default:
               return super.onContextItemSelected(item);
         }
      }
      else
         selected = super.onContextItemSelected(item);

      return selected;
   }

   @Override
   public void onCreate (Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio226291_activity_title);

      // The stub is inflated with NO_ID, so the inflated root keeps the id declared in the
      // music_controls layout instead of taking a new one.
      ViewStub audio_controls = (ViewStub) findViewById(R.id.music_controls);
      if (audio_controls != null)
      {
         audio_controls.setLayoutResource(R.layout.music_controls);
         audio_controls.setInflatedId(View.NO_ID);
         if (null == audio_controls.inflate())
            audio_controls.setVisibility(View.GONE);
      }

      // Each control is optional; a missing view just gets no listener.
      if (m_playButton == null)
         m_playButton = (ImageButton) findViewById(R.id.play);
      if (m_playButton != null)
         m_playButton.setOnClickListener(this);
      if (m_pauseButton == null)
         m_pauseButton = (ImageButton) findViewById(R.id.pause);
      if (m_pauseButton != null)
         m_pauseButton.setOnClickListener(this);
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);
      
      // The recycler view is required: later methods dereference m_recyclerView without a null
      // check.
      m_recyclerView =  (RecyclerView) findViewById(R.id.recycler);
      m_recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      m_layoutManager = new LinearLayoutManager(this);
      m_recyclerView.setLayoutManager(m_layoutManager);

      if (stationIndex == -1)
         stationIndex = StationNames.getDefaultIndex(this);

      boolean forceRefresh;
      // Restores the track-info and refresh state from a recreation. forceRefresh is true when an
      // info fetch was in progress or dialog 2 was showing.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(
               "ShowingTrackInfo");
         boolean wasShowingTrackInfo = showingTrackInfo;
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem =
               (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         forceRefresh = trackInfoItem != null ? true : wasShowingTrackInfo;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString(
               "TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString(
               "TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The restored title is shown at once, before the service reconnects and broadcasts
         // again.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitleText(statusText);
         m_startProgressWhenReady =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         m_needRefreshAction =
            savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         forceRefresh = false;

      // Clears any refresh request, so neither the next connection nor the next list refresh
      // starts track 0 on its own.
      m_refreshPending = false;
      // A request already in flight at the manager is not repeated; its broadcast will deliver the
      // list. Only the refresh indicator is restored if an expansion is running.
      if (!Audio226291_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable =
               Playlist.isExpandable(this, 
                     R.array.Audio226291_track_types, 
                     R.array.Audio226291_track_files);
         if (playlistExpandable)
         {
            m_needRefreshAction = true;
            // Asks the manager for the saved list. A fresh start passes a maximum age of 86400000
            // ms, one day. Restoring with forceRefresh or an open dialog passes 0. A
            // PLAYLIST_NOT_LOADED answer makes the receiver expand the default list instead.
            loadPlaylistFile(!showingTrackInfo && !forceRefresh ? 86400000L : 0L);
         }
         else
         {
            Playlist.PlaylistBuilder builder = 
                  new Playlist.PlaylistBuilder(this);
            // Same id string expandPlaylist uses, so both paths build lists with the same id.
            builder.id = "Audio226291/playlist_706546_633959_226291";
            Playlist.PlaylistBuilder arrayBuilder = builder.addTracks(this, 
               R.array.Audio226291_track_files, 
               R.array.Audio226291_track_titles,
               R.array.Audio226291_track_descriptions,
               R.array.Audio226291_track_types);
            // The built list takes its modes from preferences, just as the receiver applies them
            // to managed lists.
            arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            arrayBuilder.shuffleMode = getShuffleMode();
            arrayBuilder.repeatMode = getRepeatMode();
            arrayBuilder.activityClassName = getClass().getName();
            m_playlist = arrayBuilder.build();
            refreshTrackList();
         }
      }
      else
      {
         // Without saved state, nothing restored playlistExpandable, so it is computed here, and
         // the refresh action follows it.
         if (savedInstanceState == null)
         {
            m_needRefreshAction = playlistExpandable =
                  Playlist.isExpandable(this, 
                        R.array.Audio226291_track_types, 
                        R.array.Audio226291_track_files);
         }
         if (Audio226291_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      int adLayoutId = R.id.contentAdLayout;
      LinearLayout adLayout = (LinearLayout) findViewById(adLayoutId);
      AdLoader.load(this, adLayout);

      Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         m_displayRotation = display.getRotation();

      // Before any swatch arrives, -1 selects colors derived from the toolbar theme.
      applyColorTheme(-1);
   }

   @Override
   protected Dialog onCreateDialog (int id)
   {
      Dialog dlg;
      switch (id)
      {
         // The track info dialog. Its OK button and cancel both clear showingTrackInfo, so the
         // dialog is not restored after recreation once it is dismissed.
         case 2: // track info
         {
            trackInfoView =
                  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(this)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public final void onClick (DialogInterface dialog, int whichButton)
                     {
                        showingTrackInfo = false;
                     }
                  })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel (DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
               .create();
            break;
         }
         // The progress dialog shown while track info is fetched. Cancelling it stops the loader
         // and removes the dialog, so the next request builds a new one.
         case 3: // getting track info
         {
            ProgressDialog pDialog = new ProgressDialog(this);
            dlg = pDialog;
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel (DialogInterface dialog)
                  {
                     // User canceled task by pressing Cancel or pressing BACK.
                     if (trackInfoTask != null)
                     {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                     }
                  }
               });
            break;
         }
         default:
            dlg = super.onCreateDialog(id);
            break;
      }
      return dlg;
   }

   /**
    * Share is forced to always show in the action bar, or is removed. The refresh item is kept
    * only for expandable lists, and any progress request made before the menu existed is applied
    * here.
    */
   @Override
   public boolean onCreateOptionsMenu (Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (m_shareOptionVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
         menu.removeItem(R.id.share);
      if (m_needRefreshAction)
      {
         m_refreshItem = menu.findItem(R.id.refresh);
         if (m_startProgressWhenReady)
            showRefreshAction();
      }
      else
      {
         m_refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      // This three-argument call goes to an overload supplied by the superclass.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Cancelling the loader stops its callback from posting a dialog onto a destroyed activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      // Only the reference is dropped; binding was already released in onStop.
      m_audioService = null;
      if (m_indicatorBlinker != null)
         m_indicatorBlinker.stop();
   }

   @Override
   public boolean onOptionsItemSelected (MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.share:
         {
            String text = "";
            // A service with a track shares its now-playing text plus the item's uri when it is a
            // web uri. Without one, the local current item is used. Example: title "Robin" with a
            // web uri gives the listening-to text, a space, then that uri.
            if (m_audioService != null && m_audioService.hasTrack())
            {
               String title = m_audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                     !title.equals(getString(R.string.no_track)))
               {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = m_audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasWebUri())
               {
                  if (text.length() > 0)
                     text += " ";
                  text += audioItem.uri;
               }
            }
            else if (m_playlist != null && m_playlist.getCurrentIndex() != -1)
            {
               text = buildNowPlayingText(m_playlist.getCurrentItem());
            }

            // Empty text falls back to the station name.
            String msg = text.length() == 0 ?
                  getString(R.string.listening_to, 
                     StationNames.getName(this, stationIndex)) :
                  text;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(sendIntent);

            handled = true;
            break;
         }
         case R.id.stop:
         {
            if (m_audioService != null)
            {
               startService(new Intent(m_audioService.getStopAction(),
                     null, this, m_audioService.getClass()));
            }
            handled = true;
            break;
         }
         // The list position is saved first, so the reloaded list can scroll back to it in
         // refreshTrackList.
         case R.id.refresh:
         {
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         // The shuffle cases leave handled false, so the superclass also sees these items and its
         // result is returned.
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
         // The repeat items count as handled only when a list exists.
         case R.id.repeat_mode_off:
            if (m_playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (m_playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (m_playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         // Always answers with the no-current-track toast.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 
                  Toast.LENGTH_LONG).show();
            handled = true;
            break;
         default:
            break;
      }

      if (!handled)
         return super.onOptionsItemSelected(item);
      return true;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Saves the first fully visible row and the list's player state for the next
      // refreshTrackList.
      saveListPosition();
      m_retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog (int id, Dialog dlg)
   {
      super.onPrepareDialog(id, dlg);
      // Runs on every show. For dialog 2 it fills the title and shows each optional section only
      // when its text is non-empty. For dialog 3 it starts the info fetch.
      if (id == 2)
      {
         // Fields are applied only while the dialog is meant to be showing and its view exists.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView title =
                  (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  title.setText(trackInfoTitle);
               else
                  title.setText(getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text =
                  (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section follows the same rule: heading, divider line and text are shown
            // together or hidden together.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && 
                  trackInfoDescription.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null)
               {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.
                        findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll runs after the new text is laid out; scrolling earlier
                     // would clamp to the old content height.
                     scrollView.post(new Runnable() 
                        { 
                           @Override
                           public final void run() 
                           { 
                              scrollView.scrollTo(0, trackInfoScrollY); 
                           } 
                        });
                  }
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Copied to a final local, since the listeners below run later, after trackInfoItem may
         // have changed.
         final AudioItem item = trackInfoItem;
         if (item != null)
         {
            // For live streams, Shoutcast metadata is fetched unless uri equals
            // lastErrorHtml, in which case the empty info is shown at once.
            if (item.type.isLiveStream())
            {
               // Example: uri equals lastErrorHtml, so the empty info is shown. A null uri also
               // counts as not new and takes the same path.
               if (isNewErrorHtml(item.uri))
               {
                  trackInfoItem = item;
                  MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                     {
                        @Override
                        public void onStreamInfo (ShoutcastInfo info)
                        {
                           showTrackInfo(item, info);
                        }

                        @Override
                        public void onError (String data, int code)
                        {
                           // A server without a status page is not asked again.
                           if (code == MetadataFetchTask.HTTP_ERROR ||
                                 code == MetadataFetchTask.NOT_STATUS_PAGE)
                              lastErrorHtml = data;
                        }
                     };
                  // The task is kept in trackInfoTask so that cancelling dialog 3 or destroying
                  // the activity can cancel it.
                  MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                  trackInfoTask = fetchTask;
                  fetchTask.execute(new String[] { item.uri });
               }
               else
               {
                  showTrackInfo(item, ShoutcastInfo.empty());
               }
            }
            else
            {
               trackInfoItem = item;
               // The callback may run off the UI thread, so it clears the task state at once and
               // posts the dialog swap to m_handler. A null info keeps the item's title and leaves
               // album, artist and year blank.
               TrackInfoCallback listener = new TrackInfoCallback()
                  {
                     @Override
                     public void onTrackInfo (final TrackInfo info)
                     {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (m_handler != null)
                        {
                           m_handler.post(new Runnable()
                              {
                                 @Override
                                 public final void run()
                                 {
                                    removeDialog(3);
                                    trackInfoTitle = info != null ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                 }
                              });
                        }
                     }
                  };
               if (item.isAsset())
               {
                  AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
                  trackInfoTask = assetLoader;
                  try
                  {
                     String fileName = item.uri;
                     String trackFolder = m_playlist.folder; 
                     // Example: folder "birds" and uri "robin.mp3" open "birds/robin.mp3"; an
                     // empty or null folder opens the uri alone.
                     String path = trackFolder != null && !"".equals(trackFolder) ?
                           trackFolder + "/" + fileName : fileName;
                     assetLoader.execute(
                           new AssetFileDescriptor[] { getAssets().openFd(path) });
                  }
                  catch (IOException e)
                  {
                     // A missing asset falls back to the playlist's own title and description,
                     // shown through the same empty-metadata path as a stream without status.
                     e.printStackTrace();
                     // Unable to get asset file. Fall back to showing
                     // track info from the playlist.
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (m_handler != null)
                     {
                        m_handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 showTrackInfo(item, ShoutcastInfo.empty());
                              }
                           });
                     }
                  }
               }
               else
               {
                  // Any item that is not an asset is read by LocalTrackInfoLoader from its uri.
                  LocalTrackInfoLoader localLoader = new LocalTrackInfoLoader(listener);
                  trackInfoTask = localLoader;
                  localLoader.execute(new String[] { item.uri });
               }
            }
         }
         else
         {
            // With no item, for instance after a restore that had none, dialog 3 is removed in a
            // posted runnable, after the current show call has returned.
            if (m_handler != null)
            {
               m_handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(3);
                     }
                  });
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu (Menu menu)
   {
      MenuItem item = 
         menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            ShuffleMode mode =
                  getShuffleMode();
            // Checks the submenu entry that matches the saved shuffle mode; the repeat mode below
            // is checked the same way.
            int id = mode == ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off :
                     R.id.shuffle_mode_on;
            MenuItem selectedItem = subMenu.findItem(id);
            if (selectedItem != null)
               selectedItem.setChecked(true);
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            RepeatMode mode = getRepeatMode();
            // Starts at OFF, so any mode without a case checks "off".
            int id = R.id.repeat_mode_off;
            switch (mode)
            {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
            }
            MenuItem selectedItem = subMenu.findItem(id);
            if (selectedItem != null)
               selectedItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult (int requestCode, String[] permissions,
         int[] grantResults)
   {
      // Codes 1-3 are the pendingType values passed to requestPermissions; a granted storage
      // permission finishes the set with the stored index.
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneOfType(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions,
                  grantResults);
            break;
      }
      // Pending state is cleared whatever the outcome, including codes handled by the superclass.
      pendingType = -1;
      pendingIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only managed lists are reloaded. An EXPANDED status expands the list again; a SAVED status
      // loads the file with the one-day maximum age; any other status does nothing.
      if (playlistExpandable)
      {
         AdLoader.reset();
         PlaylistStatus status = Audio226291_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylistFile(86400000L);
      }
   }

   @Override
   protected void onRestoreInstanceState (Bundle savedState)
   {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being recreated for a configuration change; onPause clears the
      // mark.
      m_retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState (Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // The keys mirror those read in onCreate; "GettingTrackInfo" is written only while a fetch
      // is in progress.
      if (trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      outState.putString("LastBad7Html", lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while dialog 2 is showing; otherwise the
      // last stored value is saved.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", m_needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      m_playerType = PodcastPreferences.getPlayerType(this);
      
      // Binds with an explicit START intent. BIND_AUTO_CREATE creates the service if it is not
      // running.
      if (!m_serviceBound && !m_bindRequested)
      {
         m_bindRequested = true;
         Intent intent =
               new Intent("com.brarovex.topbirdringtones.audio.action.START", null, this,
                     AudioService.class);
         intent.putExtra("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
         bindService(intent, m_audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when its field is null; onStop unregisters it
      // and sets the field to null.
      if (m_audioReceiver == null)
      {
         IntentFilter intentFilter =
               new IntentFilter("com.brarovex.topbirdringtones.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.brarovex.topbirdringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.brarovex.topbirdringtones.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.brarovex.topbirdringtones.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.brarovex.topbirdringtones.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         m_audioReceiver = new AudioServiceReceiver();
         if (m_audioReceiver != null)
            this.registerReceiver(m_audioReceiver, intentFilter);
      }

      if (m_ringtoneReceiver == null)
      {
         IntentFilter intentFilter =
               new IntentFilter("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.brarovex.topbirdringtones.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         m_ringtoneReceiver = new SetRingtoneReceiver();
         if (m_ringtoneReceiver != null)
            this.registerReceiver(m_ringtoneReceiver, intentFilter);
      }

      if (m_playlistReceiver == null)
      {
         IntentFilter intentFilter =
               new IntentFilter("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         m_playlistReceiver = new PlaylistManagerReceiver();
         if (m_playlistReceiver != null)
            this.registerReceiver(m_playlistReceiver, intentFilter);
      }

      // Brings the bar and buttons up to date, in case the service was already bound.
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Saves only managed lists, and only when the manager is not already saving or expanding, so
      // a request in progress is not overtaken.
      if (playlistExpandable && !Audio226291_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (m_cacheSyncTask != null)
      {
         m_cacheSyncTask.cancel(true);
         m_cacheSyncTask = null;
      }

      // A bind that is still waiting for its connection is released too, so that onStart binds
      // again.
      if (m_serviceBound || m_bindRequested)
      {
         unbindService(m_audioConnection);
         m_serviceBound = false;
         m_bindRequested = false;
      }

      if (m_audioReceiver != null)
      {
         unregisterReceiver(m_audioReceiver);
         m_audioReceiver = null;
      }

      if (m_ringtoneReceiver != null)
      {
         unregisterReceiver(m_ringtoneReceiver);
         m_ringtoneReceiver = null;
      }

      if (m_playlistReceiver != null)
      {
         unregisterReceiver(m_playlistReceiver);
         m_playlistReceiver = null;
      }

      // Cached views are dropped so they are looked up again after a restart.
      m_trackTitleView = null;
      m_seekBar = null;

      // Closes the refresh indicator; the menu will reopen it through m_startProgressWhenReady.
      hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady (int swatchColor, int iconBlendColor)
   {
      // A swatch of -1 keeps the existing background, but the icon colors are still reapplied.
      if (swatchColor != -1)
      {
         m_toolbarColor = swatchColor;
         LinearLayout controlsLayout = (LinearLayout) findViewById(
               R.id.music_controls);
         if (controlsLayout != null)
            controlsLayout.setBackgroundColor(m_toolbarColor);
      }
      applyColorTheme(iconBlendColor);
   }

   private void applyColorTheme(int iconBlendColor)
   {
      int toolbarThemeResId;
      // A blend color of -1 derives the active color as the contrast of the toolbar theme color;
      // any other value is used as given. A missing theme attribute leaves the previous color.
      if (iconBlendColor == -1)
      {
         toolbarThemeResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0)
         {
            m_activeColor = ThemeColors.getContrastColor(
                  ThemeColors.getThemeColor(this, toolbarThemeResId));
         }
      }
      else
         m_activeColor = iconBlendColor;
      // The inactive color starts equal to the active one and becomes a muted mix only when the
      // toolbar theme resolves.
      m_inactiveColor = m_activeColor;
      toolbarThemeResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
      {
         m_inactiveColor = ThemeColors.getMutedColor(
               ThemeColors.getThemeColor(this, toolbarThemeResId), m_activeColor);
      }
      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null)
      {
         playImage.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
      }
      playImage = (ImageView) findViewById(R.id.pause);
      if (playImage != null)
      {
         playImage.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(m_activeColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(m_activeColor);
      }
      playImage = (ImageView) findViewById(R.id.prev);
      if (playImage != null)
      {
         playImage.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
      }
      playImage = (ImageView) findViewById(R.id.next);
      if (playImage != null)
      {
         playImage.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
      }
      // The indicators start inactive; updateShuffleIcon and updateRepeatIcon switch them to
      // active for their on modes.
      playImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (playImage != null)
      {
         playImage.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      playImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (playImage != null)
      {
         playImage.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(m_activeColor);
      }
   }

   private String getTypeLabel(int type)
   {
      String label;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
         // Only the three RingtoneManager types are accepted; setRingtoneOfType's callers pass
         // only these.
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return label;
   }

   private void setRingtoneOfType(int trackIndex, int type)
   {
      AudioItem audioItem = null;
      // The checks run in order, and each failure shows its own toast: storage mounted, a list
      // exists, the index is valid, the item is not a live stream, and for ringtones only, the
      // device has a phone.
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state))
      {
         Toast.makeText(this, 
               getString(R.string.unable_to_set_no_external_storage, 
               getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
      else if (m_playlist == null)
      {
         Toast.makeText(this, 
               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
      {
         if (m_playlist.isValidIndex(trackIndex))
         {
            audioItem = m_playlist.getItem(trackIndex);
         }
         if (audioItem != null)
         {
            if (audioItem.type.isLiveStream())
            {
               Toast.makeText(this, 
                     getString(R.string.unable_to_set_live_stream,
                        getTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
            else
            {
               if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, 
                        R.string.unable_to_set_ringtone_on_wifi, 
                        Toast.LENGTH_LONG).show();
               }
               else
               {
                  // The item, its list folder and the type go to SetRingtoneService, which reports
                  // back with the broadcasts SetRingtoneReceiver listens for.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                  intent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.AUDIO_FOLDER",
                        m_playlist.folder);
                  intent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_TYPE",
                        type);
                  startService(intent);
               }
            }
         }
         else
         {
            Toast.makeText(this, 
                  R.string.error_could_not_get_selected_item, 
                  Toast.LENGTH_LONG).show();
         }
      }
   }

   /**
    * Stores the request first, so that onActivityResult can resume it after the system settings
    * screen returns.
    */
   private void requestWriteSettings(int type, int index)
   {
      pendingType = type;
      pendingIndex = index;
      showChoiceDialog(
            getString(R.string.write_settings_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                        // Opens the write-settings screen for this package with request code 50.
                        // Negative, cancel or any other button clears the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                           Intent intent = new Intent(
                                 Settings.ACTION_MANAGE_WRITE_SETTINGS);
                           intent.setData(Uri.parse(
                                 "package:com.brarovex.topbirdringtones"));
                           startActivityForResult(intent, 50);
                           break;
                        default:
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel (DialogInterface dialog)
                  {
                     pendingType = -1;
                     pendingIndex = -1;
                  }
               });
   }

   /**
    * One listener handles both buttons and tells them apart by the which argument.
    */
   private void showChoiceDialog (String msg, 
         DialogInterface.OnClickListener clickListener, 
         DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(msg)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when playing is true and the
    * service holds this list, so another screen's playback shows play here.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean thisIsPlaying =
            playing && isPlayingThisPlaylist();
      if (m_playButton == null)
         m_playButton = (ImageButton) findViewById(R.id.play);
      if (m_playButton != null)
      {
         if (thisIsPlaying)
            m_playButton.setVisibility(View.GONE);
         else
            m_playButton.setVisibility(View.VISIBLE);
      }
      if (m_pauseButton == null)
         m_pauseButton = (ImageButton) findViewById(R.id.pause);
      if (m_pauseButton != null)
      {
         if (thisIsPlaying)
            m_pauseButton.setVisibility(View.VISIBLE);
         else
            m_pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True for a non-null uri that differs from the last recorded error; a null uri is never new.
    */
   private boolean isNewErrorHtml (String newHtml)
   {
      return newHtml != null && !newHtml.equals(lastErrorHtml);
   }

   private void setTrackTitleText (String text)
   {
      // Stored even when the view is missing, so the text still reaches onSaveInstanceState.
      statusText = text;
      if (m_trackTitleView == null)
         m_trackTitleView = (TextView) findViewById(R.id.track_title);
      if (m_trackTitleView != null)
         m_trackTitleView.setText(text);
   }

   private void setTotalTimeText (String text)
   {
      if (m_totalTimeView == null)
         m_totalTimeView = (TextView) findViewById(R.id.time_total);
      if (m_totalTimeView != null)
         m_totalTimeView.setText(text);
   }

   private void setCurrentTimeText (String text)
   {
      if (m_currentTimeView == null)
         m_currentTimeView = (TextView) findViewById(R.id.time_current);
      if (m_currentTimeView != null)
         m_currentTimeView.setText(text);
   }

   /**
    * Before Android M (API 23), write-settings access is not a runtime grant, so it counts as
    * held.
    */
   private boolean canWriteSettings ()
   {
      boolean granted;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         granted = Settings.System.canWrite(this);
      else
         granted = true;
      return granted;
   }

   /**
    * Stores the request, then checks the storage permission. If it is missing, either a rationale
    * dialog or a direct request follows, and onRequestPermissionsResult finishes the job. If it is
    * held, the ringtone is set at once.
    */
   private void requestRingtoneSet(int requestCode, int index)
   {
      pendingType = requestCode;
      pendingIndex = index;
      if (ContextCompat.checkSelfPermission(this, 
            Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                  != 
            PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog leads to the same permission request on OK, and clears the pending
         // request on cancel.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showChoiceDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                        case DialogInterface.BUTTON_POSITIVE:
                           // The request code is the pendingType stored above, so the answer maps
                           // back to 1, 2 or 3.
                           ActivityCompat.requestPermissions(Audio226291.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                 pendingType);
                           break;
                        default:
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel (DialogInterface dialog)
                  {
                     pendingType = -1;
                     pendingIndex = -1;
                  }
               }
            );
         }
         else
         {
            ActivityCompat.requestPermissions (this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      }
      else
      {
         // Example: code 2 sets the notification sound for the index.
         switch (requestCode)
         {
            case 1:
               setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         // The toast is created once with empty text and reused; empty or null messages are
         // ignored.
         if (m_toast == null)
            m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (m_toast != null)
         {
            m_toast.setText(message);
            m_toast.show();
         }
      }
   }

   private void setShuffleMode(ShuffleMode shuffleMode, String msg)
   {
      if (m_playlist != null)
      {
         m_playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE)
         {
            m_playlist.shuffle();
         }
      }
      // The local list is shuffled first. The service's list is shuffled only when its order
      // differs from the local one, so a service list that is the same instance as m_playlist, or
      // already in the same order, is not reshuffled.
      Playlist playlist = m_audioService != null ?
            m_audioService.getPlaylist() : null;
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE)
         {
            if (m_playlist == null || !playlist.hasSameOrder(m_playlist))
               playlist.shuffle();
         }
      }
      updateShuffleIcon(shuffleMode);

      // commit writes synchronously, so getShuffleMode reads the new value right away.
      SharedPreferences sharedPreferences = getSharedPreferences(
            "com.brarovex.topbirdringtones.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor spe = sharedPreferences.edit();
         if (spe != null)
         {
            spe.putString("PLAYLIST_MODE", 
                  shuffleMode.name());
            spe.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   private void updateShuffleIcon(ShuffleMode shuffleMode)
   {
      ImageButton button =
            (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         // SEQUENTIAL restores the plain drawable in the inactive color; SHUFFLE only recolors the
         // current drawable to active.
         switch (shuffleMode)
         {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().
                       getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(m_inactiveColor, 
                     PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               button.setColorFilter(m_activeColor, 
                     PorterDuff.Mode.SRC_IN);
               break;
            default:
               button.setImageDrawable(getResources().
                       getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(m_inactiveColor, 
                     PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void setRepeatMode(
         RepeatMode repeatMode, String msg)
   {
      // The service gets the mode through its setter and the local list through its field, and the
      // choice is stored under REPEAT_MODE.
      if (m_audioService != null)
         m_audioService.setRepeatMode(repeatMode);
      if (m_playlist != null)
         m_playlist.repeatMode = repeatMode;
      updateRepeatIcon(repeatMode);

      SharedPreferences sharedPreferences = getSharedPreferences(
            "com.brarovex.topbirdringtones.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor spe = sharedPreferences.edit();
         if (spe != null)
         {
            spe.putString("REPEAT_MODE", 
                  repeatMode.name());
            spe.commit();
         }
      }

      if (msg != null && msg.length() > 0)
         showToast(msg);
   }

   private void updateRepeatIcon(RepeatMode repeatMode)
   {
      ImageView button =
            (ImageView) findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         switch (repeatMode)
         {
            case OFF:
               button.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(m_inactiveColor, 
                     PorterDuff.Mode.SRC_IN);
               break;
            // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable in
            // the active color, and OFF uses it in the inactive color.
            case ONE_TRACK:
               button.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_repeat_one_black_24dp));
               button.setColorFilter(m_activeColor, 
                     PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               button.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(ThemeColors.resolveColor(this, R.attr.colorPrimary));
               button.setColorFilter(m_activeColor, 
                     PorterDuff.Mode.SRC_IN);
               break;
            default:
               button.setImageDrawable(getResources().
                     getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(m_inactiveColor, 
                     PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private ShuffleMode getShuffleMode()
   {
      ShuffleMode shuffleMode = null;
      SharedPreferences sp = getSharedPreferences(
            "com.brarovex.topbirdringtones.AudioActivity", Context.MODE_PRIVATE);
      // The saved name wins, defaulting to SEQUENTIAL. valueOf requires a stored name that is a
      // ShuffleMode constant.
      if (sp != null)
         shuffleMode = ShuffleMode.valueOf(sp.
            getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

      // The list and service fallbacks are used only when no preferences object was returned.
      if (shuffleMode == null)
      {
         if (m_playlist != null)
            shuffleMode = m_playlist.shuffleMode;
         else if (m_audioService != null)
            shuffleMode = m_audioService.getShuffleMode();
         else
            shuffleMode = ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Reads the stored REPEAT_MODE name, defaulting to OFF, with the same fallback order as
    * getShuffleMode.
    */
   private RepeatMode getRepeatMode()
   {
      RepeatMode repeatMode = null;
      SharedPreferences sp = getSharedPreferences(
            "com.brarovex.topbirdringtones.AudioActivity", Context.MODE_PRIVATE);
      if (sp != null)
         repeatMode = RepeatMode.valueOf(sp.
               getString("REPEAT_MODE", RepeatMode.OFF.name()));

      if (repeatMode == null)
      {
         if (m_playlist != null)
            repeatMode = m_playlist.repeatMode;
         else if (m_audioService != null)
            repeatMode = m_audioService.getRepeatMode();
         else
            repeatMode = RepeatMode.OFF;
      }
      return repeatMode;
   }

   private String buildNowPlayingText (AudioItem audioItem)
   {
      String nowPlaying;
      if (audioItem != null)
      {
         nowPlaying = audioItem.title;
         if (nowPlaying != null && nowPlaying.length() > 0)
         {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Example: title "Robin", artist "A", no album, year "2001" gives "Robin (A, 2001)".
            // With only an album, the parentheses hold just the album.
            if (haveArtist || haveAlbum || haveYear)
            {
               nowPlaying += " (";
               if (haveArtist)
               {
                  nowPlaying += artist;
                  if (haveAlbum)
                  {
                     nowPlaying += ", ";
                     nowPlaying += album;
                  }
                  if (haveYear)
                  {
                     nowPlaying += ", ";
                     nowPlaying += year;
                  }
               }
               else if (haveAlbum)
               {
                  nowPlaying += album;
                  if (haveYear)
                  {
                     nowPlaying += ", ";
                     nowPlaying += year;
                  }
               }
               else if (haveYear)
                  nowPlaying += year;
               nowPlaying += ")";
            }
            // A web uri is appended after a space.
            if (audioItem.hasWebUri())
            {
               if (nowPlaying.length() > 0)
                  nowPlaying += " ";
               nowPlaying += audioItem.uri;
            }
         }
         else
         {
            // Without a title, the uri alone is used, or an empty string if there is none.
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0)
               nowPlaying = audioItem.uri;
            else
               nowPlaying = "";
         }
      }
      else
         nowPlaying = "";
      // The result is always wrapped in the listening-to string resource.
      return getString(R.string.listening_to, nowPlaying);
   }

   private void setTrackInfo (AudioItem audioItem, ShoutcastInfo info)
   {
      // empty() is compared by identity and marks failed metadata, which shows only the item's
      // own title.
      if (info != null && info != ShoutcastInfo.empty())
      {
         // Example: item "Radio" with song "Wren" gives "Radio", two line separators, then "Wren";
         // an empty song title keeps only "Radio".
         String newline = System.getProperty("line.separator");
         if (info.getSongTitle().length() > 0)
            trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
         else
            trackInfoTitle = audioItem.title;
         // Lists online or offline (any non-zero status reads as online), then the current and
         // unique listeners, peak, max and bitrate, one per line.
         trackInfoShoutcast = new StringBuilder()
               .append(info.status != 0 ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline)).append(newline)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(info.currentListeners),
                     Integer.valueOf(info.uniqueListeners))).append(newline)
               .append(getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(info.peakListeners))).append(newline)
               .append(getString(R.string.metadata_max_listeners,
                     Integer.valueOf(info.maxListeners))).append(newline)
               .append(getString(R.string.metadata_bitrate,
                     Integer.valueOf(info.bitrate)))
               .toString();
      }
      else
      {
         trackInfoTitle = audioItem.title;
         trackInfoShoutcast = "";
      }
      // Stream info has no artist, album or year, so those sections are hidden in dialog 2.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
   }

   void showTrackInfo (final AudioItem audioItem, final ShoutcastInfo info)
   {
      // Cleared at once, so a recreation after this point does not restart the fetch.
      trackInfoTask = null;
      trackInfoItem = null;
      if (m_handler != null)
      {
         // Posted so the dialog swap runs on the UI thread even when a loader calls from its
         // worker thread.
         m_handler.post(new Runnable()
            {
               @Override
               public final void run()
               {
                  removeDialog(3);
                  setTrackInfo(audioItem, info);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  isNewErrorHtml(audioItem.uri);
               }
            });
      }
   }

   /**
    * Ends the track info request: there is no task to save or cancel any more.
    */
   void clearTrackInfo()
   {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   /**
    * Puts the track info fields into dialog 2's views once the dialog exists, hiding the sections
    * whose field is empty, as onPrepareDialog does on each show.
    */
   void updateTrackInfoViews()
   {
      // Without the view, dialog 2 has never been created, so there is nothing to fill.
      if (trackInfoView == null)
         return;
      ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title));
      String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription };
      int[][] views = {
            { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
            { R.id.album_heading, R.id.album_line, R.id.album_text },
            { R.id.year_heading, R.id.year_line, R.id.year_text },
            { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
            { R.id.description_heading, R.id.description_line, R.id.description_text } };
      // texts[ii] pairs with the heading, line and text ids in views[ii]; index 2 of each row is
      // the TextView that receives the text.
      for (int ii = 0; ii < texts.length; ii++)
      {
         int visibility = texts[ii] != null && texts[ii].length() > 0 ? View.VISIBLE : View.GONE;
         for (int id : views[ii])
            trackInfoView.findViewById(id).setVisibility(visibility);
         ((TextView) trackInfoView.findViewById(views[ii][2])).setText(texts[ii]);
      }
   }

   /**
    * Readies dialog 2 to open at the top of its text; the fields are kept.
    */
   void prepareTrackInfo()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Hands a newly loaded or expanded playlist to the service without disturbing unrelated
    * playback. If the service holds a list that is neither m_playlist (callers assign the new list
    * to it first) nor a match for the new one, the service is left alone. Otherwise the selection
    * is carried over: the service's selected index is kept if it still points at the now-playing
    * item. If not, the now-playing item is looked up by indexOf, then by indexOfUri on its
    * uri. With no service playlist at all, the new list is handed over as is.
    */
   private void updateServicePlaylist (Playlist newServicePlaylist)
   {
      if (m_audioService != null && newServicePlaylist != null)
      {
         Playlist currentServicePlaylist =
               m_audioService.getPlaylist();
         if (currentServicePlaylist != null)
         {
            Playlist.init();
            if (!currentServicePlaylist.isSameInstance(m_playlist))
            {
               if (!currentServicePlaylist.matches(newServicePlaylist))
                  return;
               // Example: the service's index 3 holds the now-playing item, so 3 is kept. If index
               // 3 holds something else, the now-playing item is searched for in the new list,
               // first as an item and then by uri; -1 leaves the new list's own selection.
               int savedIndex = currentServicePlaylist
                     .getCurrentIndex();
               if (savedIndex == -1 || 
                   !AudioItem.areSame(currentServicePlaylist
                        .getItem(savedIndex), 
                        m_audioService.getCurrentItem()))
               {
                  // The selected items don't match. Try to find the
                  // currently playing item.
                  AudioItem nowPlayingItem = m_audioService.getCurrentItem();
                  if (nowPlayingItem != null)
                  {
                     savedIndex = newServicePlaylist.indexOf(nowPlayingItem);
                     if (savedIndex == -1)
                     {
                        savedIndex = 
                           newServicePlaylist.indexOfUri(nowPlayingItem.uri);
                     }
                  }
                  else
                     savedIndex = -1;
               }
               if (newServicePlaylist.isValidIndex(savedIndex))
                  newServicePlaylist.setCurrentIndex(savedIndex);
            }
            // The new list takes the service's current state, so rows show the right play marker.
            newServicePlaylist.playerState =
                m_audioService.getState();
         }
         // Reached for a null service list, the same instance, or a match. The early return above
         // skips this only for a different list from another screen.
         m_audioService.setPlaylist(newServicePlaylist);
         m_audioService.playerType = 0;
      }
   }

   private void refreshTrackList()
   {
      if (m_recyclerView != null)
      {
         // The first call creates the adapter; later calls only swap in the new list.
         if (m_recyclerView.getAdapter() == null)
         {
            m_recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                  m_playlist, R.layout.audio_list_row_audio226291));
         }
         else
         {
            PlaylistAdapter adapter =
                  (PlaylistAdapter) m_recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(m_playlist);
         }
         // Scrolls back to the row saved by saveListPosition, or to row 0.
         SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
         if (sp != null)
         {
            int index = sp.getInt("listIndex", 0);
            if (m_layoutManager != null)
               m_layoutManager.scrollToPosition(index);
         }
         // A pending refresh plays track 0 when the service is stopped, or paused on another list;
         // either way the flag is cleared.
         if (m_refreshPending && m_playlist != null && m_audioService != null)
         {
            boolean playingThis = m_playlist.matches(m_audioService.getPlaylist());
            if (m_audioService.isStopped() ||
                  m_audioService.isPaused() && !playingThis)
               playTrack(0);
            m_refreshPending = false;
         }
      }
   }

   private void playTrack(int trackIndex)
   {
      if (m_playlist != null)
      {
         // The local selection moves even when nothing can be played.
         m_playlist.setCurrentIndex(trackIndex);
      }

      // The item is read through the adapter; a missing adapter, a missing item or a missing
      // service stops here, after only the selection has changed.
      PlaylistAdapter adapter = 
            (PlaylistAdapter) m_recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ?
            adapter.getItem(trackIndex) : null;

      if (audioItem == null || m_audioService == null)
         return;

      m_audioService.setPlaylist(m_playlist);
      m_audioService.playerType = 0;
      m_audioService.setAutoPlay(false);
      
      Intent intent = new Intent(m_audioService.getPlayAction(), 
            null, this, m_audioService.getClass());
      intent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clearing the view makes updateSeekBar reload the title from the service.
      m_trackTitleView = null;
      // If the service is not bound yet, the play intent also binds, and onServiceConnected then
      // updates the controls.
      if (!m_serviceBound)
      {
         m_bindRequested = true;
         bindService(intent, m_audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         updateSeekBar();
      }
   }

   private void updateSeekBar()
   {
      m_seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (m_seekBar == null)
         return;
      // The bar is disabled unless the service holds this list.
      if (m_audioService == null || !isPlayingThisPlaylist())
      {
         m_seekBar.setEnabled(false);
         return;
      }
      m_seekBar.setEnabled(true);
      
      // The bar's max is the service's duration. Missing position or duration values of -1 show
      // 0:00, and the one-second updater starts only while playing.
      if (m_audioService.hasTrack())
      {
         m_seekBar.setMax(m_audioService.getDuration());
         if (m_trackTitleView == null)
            setTrackTitleText(m_audioService.getNowPlayingText());
         int position = m_audioService.getCurrentPosition();
         if (position != -1)
         {
            m_seekBar.setProgress(position);
            setCurrentTimeText(
                  TimeFormatter.format(position));
         }
         else
         {
            m_seekBar.setProgress(0);
            setCurrentTimeText("0:00");
         }
         int duration = m_audioService.getDuration();
         if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
         else
            setTotalTimeText("0:00");
         if (m_audioService.isPlaying())
            m_seekBar.postDelayed(progressUpdater, 1000L);
      }
      else
      {
         m_seekBar.setProgress(0);
      }

      // Only user drags seek, and only while this list is playing; the label follows the drag
      // either way.
      m_seekBar.setOnSeekBarChangeListener(
         new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, 
               boolean fromUser)
            {
               if (fromUser && m_audioService != null)
               {
                  if (isPlayingThisPlaylist())
                     m_audioService.seekTo(progress);
                  setCurrentTimeText(TimeFormatter.format(progress));
               }
            }
   
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }
   
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
         }
      );
      
      // m_audioService is non-null here, since the early return above handled null.
      updatePlayPauseButtons(m_audioService.isPlaying());
   }
   
   private boolean hasPhoneService()
   {
      boolean hasService = true;
      TelephonyManager tm = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // Without a TelephonyManager the device counts as having a phone; PHONE_TYPE_NONE means it
      // does not.
      if (tm != null)
         hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return hasService;
   }

   private void loadPlaylistFile(long expiry)
   {
      Intent intent = new Intent(
            "com.brarovex.topbirdringtones.Audio226291.PlaylistManager.action.LOAD",
            null, this, Audio226291_PlaylistManager.class);
      String filename = "Audio226291_playlist.json";
      // The manager loads this file if it is newer than the given age, answering through
      // PlaylistManagerReceiver.
      intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expiry);
      startService(intent);
   }

   /**
    * Opens the refresh item's action view, or, with no item yet, records the request for
    * onCreateOptionsMenu.
    */
   private void showRefreshAction()
   {
      if (m_refreshItem != null)
      {
         MenuItemCompat.expandActionView(m_refreshItem);
         m_startProgressWhenReady = false;
      }
      else
         m_startProgressWhenReady = true;
   }

   private void hideRefreshAction()
   {
      if (m_refreshItem != null)
      {
         MenuItemCompat.collapseActionView(m_refreshItem);
      }
      m_startProgressWhenReady = false;
   }

   private void savePlaylist()
   {
      Intent intent = new Intent(
            "com.brarovex.topbirdringtones.Audio226291.PlaylistManager.action.SAVE",
            null, this, Audio226291_PlaylistManager.class);
      String filename = "Audio226291_playlist.json";
      intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
      // The list is published to the manager's static slot before the SAVE request, since that is
      // where the manager reads it.
      Audio226291_PlaylistManager.setCurrentPlaylist(m_playlist);
      startService(intent);
   }

   /**
    * Uses matches, not identity, so a different instance with matching content also counts as this
    * list.
    */
   private boolean isPlayingThisPlaylist()
   {
      return m_audioService != null && m_playlist != null &&
            m_playlist.matches(m_audioService.getPlaylist());
   }

   private void expandPlaylist()
   {
      Intent intent = new Intent(
            "com.brarovex.topbirdringtones.Audio226291.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio226291_PlaylistManager.class);
      // Publishes an empty list carrying the id and modes; the manager fills it from the four
      // resource arrays passed below.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio226291/playlist_706546_633959_226291";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.activityClassName = getClass().getName();
      Audio226291_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio226291_track_files);
      intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Audio226291_track_titles);
      intent.putExtra(
            "com.brarovex.topbirdringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Audio226291_track_descriptions);
      intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio226291_track_types);
      String filename = "Audio226291_playlist.json";
      intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
      // Saves after expanding, which is why the EXPANDED branch of the receiver does not save
      // again.
      intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
      startService(intent);
      showRefreshAction();
   }
   
   private void saveListPosition()
   {
      if (m_layoutManager == null)
         return;
      // The first fully visible row is saved; NO_POSITION, for example on an empty list, stores 0.
      int index = m_layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
         index = 0;
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null)
      {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", index);
            // The player state and current track are stored alongside the scroll position whenever
            // a list exists.
            if (m_playlist != null)
            {
               editor.putString("playerState", 
                  m_playlist.playerState.name());
               editor.putInt("currentTrack",
                  m_playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * Reconciles cache entries with playback. Cached entries lose the flag unless caching is
    * on and the file exists. Queued remote, non-live items are fetched when auto-download is on.
    * PLAYING or STREAMING marks on any track not currently playing become STOPPED, and the playing
    * track gets STREAMING, PLAYING or PAUSED. Returns whether anything changed.
    */
   final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
   {
      /**
       * Must be assigned before execute, since doInBackground reads it without a check.
       */
      Audio226291 activity;
      
      @Override
      protected final Boolean doInBackground (Object... params)
      {
         boolean updated;
         // Without a list or a bound cache service there is nothing to sync, and the result is
         // false.
         if (activity.m_playlist != null && activity.m_cacheService != null)
         {
            boolean fileCheckEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoCacheEnabled();
            if (activity.m_audioService != null)
            {
               boolean playlistPlaying = 
                     activity.m_playlist.matches(activity.m_audioService.getPlaylist());
               // AudioItem.empty() stands in when another list is playing, so no row here counts
               // as playing.
               AudioItem playing = playlistPlaying ?
                     activity.m_audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.m_playlist.size();
               updated = false;
               for (int ii = 0; ii < count && !isCancelled(); ii++)
               {
                  AudioItem item = activity.m_playlist.getItem(ii);
                  if (item == null)
                     continue;
                  String uri = item.uri;
                  boolean thisIsPlaying = item.matches(playing);
                  if (activity.m_cacheService.contains(uri))
                  {
                     CacheItem cacheItem = 
                           activity.m_cacheService.getItem(uri);
                     // With file checks off, every cached entry loses its flag; with them on, only
                     // entries whose file is gone lose it.
                     if (cacheItem.cached && 
                        !(fileCheckEnabled && activity.audioFileExists(uri)))
                     {
                        activity.m_cacheService.setAvailable(uri, false);
                        updated = true;
                     }
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // A queued entry downloads only when auto-download is on and the item is
                     // cacheable and not live; playing marks on rows not now playing are reset to
                     // STOPPED.
                     if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isCacheable() && !item.type.isLiveStream())
                        {
                           activity.m_cacheService.startDownload(
                                 item.uri, false, false);
                        }
                     }
                     else if ((cacheState == CacheItem.CacheState.PLAYING ||
                              cacheState == CacheItem.CacheState.STREAMING) &&
                              (!playlistPlaying || !thisIsPlaying))
                     {
                        activity.m_cacheService.setState(uri,
                              CacheItem.CacheState.STOPPED);
                        updated = true;
                     }
                  }
                  // The playing row gets STREAMING or PLAYING while playing, or PAUSED while
                  // paused.
                  if (playlistPlaying && thisIsPlaying)
                  {
                     if (activity.m_audioService.isPlaying())
                     {
                        if (activity.m_audioService.isStreaming())
                        {
                           activity.m_cacheService.setState(uri,
                              CacheItem.CacheState.STREAMING);
                           updated = true;
                        }
                        else
                        {
                           activity.m_cacheService.setState(uri,
                              CacheItem.CacheState.PLAYING);
                           updated = true;
                        }
                     }
                     else if (activity.m_audioService.isPaused())
                     {
                        activity.m_cacheService.setState(uri,
                              CacheItem.CacheState.PAUSED);
                        updated = true;
                     }
                  }
               }
            }
            else
            {
               // Players are not active, so just clear the cached
               // flag of entries whose file is gone.
               int count = activity.m_playlist.size();
               updated = false;
               for (int ii = 0; ii < count && !isCancelled(); ii++)
               {
                  AudioItem item = activity.m_playlist.getItem(ii);
                  if (item == null)
                     continue;
                  String uri = item.uri;
                  // Without a bound audio service, only the missing-file check runs.
                  if (activity.m_cacheService.contains(uri) &&
                        activity.m_cacheService.getItem(uri).cached && 
                        !(fileCheckEnabled && activity.audioFileExists(uri)))
                  {
                     activity.m_cacheService.setAvailable(uri, false);
                     updated = true;
                  }
               }
            }
         }
         else
         {
            updated = false;
         }
         return new Boolean(updated);
      }
      
      @Override
      protected final void onPostExecute (Boolean result)
      {
         // Redraws the rows only when the run changed something and was not cancelled.
         if (!isCancelled() && result && activity.m_recyclerView != null)
         {
            RecyclerView.Adapter adapter = 
                  activity.m_recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }
   
   /**
    * True only for a non-empty uri whose cache path exists on disk; false whenever the cache
    * service is unbound.
    */
   private boolean audioFileExists (String uri)
   {
      return m_cacheService != null &&
            uri != null && uri.length() > 0 && 
          (new File(m_cacheService.getFilePath(uri))).exists();
   }
}
