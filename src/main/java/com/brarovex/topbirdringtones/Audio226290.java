/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and lets the
 * user set a track as ringtone, notification or alarm sound, share it or view its details. The
 * playlist comes straight from resource arrays or, when Playlist.isExpandable says so, from
 * Audio226290_PlaylistManager through LOAD, EXPAND and SAVE intents whose results return as
 * broadcasts to PlaylistManagerReceiver. Player state flows back the same way:
 * AudioServiceReceiver updates the title, seek bar, play/pause buttons and blinking clock. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so the receivers live only between those two calls. Shuffle and repeat modes are kept in a
 * shared preferences file and pushed to both the local playlist and the service's.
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

import java.io.File;
import java.io.IOException;

public class Audio226290 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener  {

    /*================================================================
     Private members
    ================================================================*/
    int stationIndex = -1;
    /**
     * -1 means no request is pending. pendingRequestCode holds one of the Constants.SET_* codes,
     * and pendingTrackIndex holds the playlist position of the track.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showMessage and then reused, so a new message replaces the text of the
     * toast on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next and the title and time texts; applyThemeColors overwrites
     * this starting value from the toolbar theme or the swatch colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat buttons when their mode is off; applyThemeColors derives it
     * as a muted form of the toolbar theme colour against activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True once playerConnection.onServiceConnected has run; false again after
     * onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before the connection arrives, so onStart does not
     * bind a second time; onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context
     * menu; onContextItemSelected checks them again, so a selected entry does nothing while its
     * flag is false.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareOption = true;
    /**
     * Phase of the blink cycle: each blinkTimer tick shows the clock view when true, hides it when
     * false, then flips the flag.
     */
    private boolean blinkOn = false;

    /**
     * Built during activity construction, so it posts to the main thread's looper; showTrackInfo
     * and the loading-dialog error paths post through it so dialog work runs after the current
     * call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by every instance; isParentReachable delegates to it with this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /*================================================================
     Inner classes
    ================================================================*/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isCurrentPlaylistPlaying()) {
                if("com.brarovex.topbirdringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("com.brarovex.topbirdringtones.extra.STATE");
                    intent.getIntExtra("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of an AudioService.PlayerState constant;
                    // Enum.valueOf throws on a null or unknown name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
                    switch(state) {
                        // A new track is loading: the title comes from the service, and the bar
                        // and clock go back to zero before playback starts.
                        case Preparing:
                            if(audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar rereads duration and position from the service and
                            // starts progressUpdater's one-second polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        case Paused:
                            // Passing false shows the play button and hides pause.
                            updatePlayPauseButtons(false);
                            // Stopping the blink leaves the clock steadily visible while paused.
                            stopBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            // Blanks the title after a stop; if the title already reads the
                            // no-track text it is left as it is.
                            if(statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every row is redrawn so each shows its track's new play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.brarovex.topbirdringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // The position uses the units of getDuration, which updateSeekBar set as
                        // the bar's max, and the same value is formatted for the clock.
                        int position = intent.getIntExtra("com.brarovex.topbirdringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if("com.brarovex.topbirdringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.brarovex.topbirdringtones.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track placeholder. Non-empty text
                    // arriving while the service is stopped is blanked unless the title already
                    // reads the placeholder: stopped with title "Song" gives "", while stopped
                    // with the placeholder showing keeps the incoming text.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if(audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if("com.brarovex.topbirdringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.brarovex.topbirdringtones.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if(errorMessage != null) {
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
            if(!"com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brarovex.topbirdringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the outcome of the LOAD and EXPAND requests sent to Audio226290_PlaylistManager by
     * installing the manager's current playlist as this screen's list. PLAYLIST_SAVED is in the
     * filter but has no branch, so a finished save changes nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap. Since && binds tighter than ||, the flag is false when
                // there is no service or when the service holds a playlist that differs from the
                // old local one; a service with no playlist at all counts as sharing it.
                boolean playlistIsServicePlaylist = true;
                if(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(Audio226290.this.playlist)) {
                    playlistIsServicePlaylist = false;
                }
                // Modes are read before the swap and written onto the new list, so the stored
                // preferences win over whatever modes the loaded list carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlist = Audio226290_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio226290.this.playlist = playlist;
                    Audio226290.this.playlist.repeatMode = savedRepeatMode;
                    Audio226290.this.playlist.shuffleMode = savedShuffleMode;
                    // mergePlaylist moves the service's current position onto the loaded list and
                    // hands the list to the service.
                    mergePlaylist(Audio226290.this.playlist);
                    refreshList();
                    refreshIndicators();
                    // Writes the freshly loaded list back through the manager, which also sets it
                    // as the manager's current playlist again.
                    savePlaylist();
                    // A service that was on the old list is pointed at the new one as well.
                    if(playlistIsServicePlaylist) {
                        audioService.setPlaylist(Audio226290.this.playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // A paused track shows a steady clock, so a blink started by an earlier
                    // broadcast is stopped.
                    if(audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        stopBlinking();
                    }
                }
            }
            else if("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loaded, so one is built by expansion; its result comes back
                // here as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, without savePlaylist here because expandPlaylist
                // already asked the manager to save after expanding.
                boolean playlistIsServicePlaylist = true;
                if(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(Audio226290.this.playlist)) {
                    playlistIsServicePlaylist = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlist = Audio226290_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio226290.this.playlist = playlist;
                    Audio226290.this.playlist.repeatMode = savedRepeatMode;
                    Audio226290.this.playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(Audio226290.this.playlist);
                    refreshList();
                    refreshIndicators();
                    if (playlistIsServicePlaylist) {
                        audioService.setPlaylist(Audio226290.this.playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh spinner is collapsed whether or not the manager had a playlist.
                hideRefreshMenuItem();
            }
            else if("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs handling: it stops the refresh spinner that expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Plays the tapped row through playTrack; a negative index is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if(index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row: each entry's group id is a ContextMenuTypes action
     * and its item id is the row index, which onContextItemSelected reads back. An invalid index
     * gives an empty menu; a null item gets a generic header and no track-info entry, but the
     * other actions remain.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        ContextMenuTypes.TRACK_INFO,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only on devices with a phone radio, the same check
            // setItemAs repeats before starting the service.
            if(showRingtoneAction && hasCellularRadio()) {
                menu.add(
                        ContextMenuTypes.SET_RINGTONE,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if(showNotificationAction) {
                menu.add(
                        ContextMenuTypes.SET_NOTIFICATION,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmAction) {
                menu.add(
                        ContextMenuTypes.SET_ALARM,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if(showShareAction) {
                menu.add(
                        ContextMenuTypes.SHARE,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio226290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only the write-settings screen is handled. Its resultCode is not used; the grant is read
     * again with canWriteSettings. If granted and a request is parked, the flow moves on to the
     * storage-permission step with the saved code and row; otherwise the parked request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case Constants.REQUEST_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches the music-control buttons. Play, pause and stop reach the service as start
     * intents built from its own action strings and class, so they go through startService even
     * while the activity is bound.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // The service is pointed at this playlist first, so pressing play always plays
                    // this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Playback starts from the playlist's current index, or from 0 when there is
                    // no playlist.
                    if(playlist != null) {
                        intent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    }
                    else {
                        intent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.brarovex.topbirdringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                if(isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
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

    /**
     * Runs a long-press action for the row whose index is the item id. Every known group sets
     * handled, even when its show flag is off, so super sees only unknown groups or an item id of
     * -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int position = menuItem.getItemId();
        if(position != -1) {
            switch(menuItem.getGroupId()) {
                // Setting a sound needs WRITE_SETTINGS first (requestWriteSettingsPermission,
                // answered in onActivityResult) and storage permission second
                // (checkStoragePermission); the action code and row travel between these steps in
                // pendingRequestCode and pendingTrackIndex.
                case ContextMenuTypes.SET_RINGTONE:
                    handled = true;
                    if(showRingtoneAction) {
                        if(canWriteSettings()) {
                            checkStoragePermission(Constants.SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(Constants.SET_RINGTONE, position);
                        }
                    }
                    break;
                case ContextMenuTypes.SET_NOTIFICATION:
                    handled = true;
                    if(showNotificationAction) {
                        if(canWriteSettings()) {
                            checkStoragePermission(Constants.SET_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(Constants.SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case ContextMenuTypes.SET_ALARM:
                    handled = true;
                    if(showAlarmAction) {
                        if(canWriteSettings()) {
                            checkStoragePermission(Constants.SET_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(Constants.SET_ALARM, position);
                        }
                    }
                    break;
                case ContextMenuTypes.SHARE:
                    handled = true;
                    if(showShareAction) {
                        // Shares the row's listening text as plain text through an ACTION_SEND
                        // intent; a missing playlist or item shows an error toast and sends
                        // nothing.
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if(item != null) {
                                String listeningText = getListeningText(item);
                                if(listeningText.length() == 0) {
                                    // Fail safe in case of bad configuration
                                    listeningText = getString(R.string.listening_to,
                                            StationNames.getName(
                                                    Audio226290.this, stationIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case ContextMenuTypes.TRACK_INFO:
                    // Parks the item and shows the loading dialog; onPrepareDialog for that dialog
                    // chooses the loader and fetches the details, ending in showTrackInfo.
                    handled = true;
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            boolean isLiveStream = item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(Constants.DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                case ContextMenuTypes.PLAY:
                    handled = true;
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ContextMenuTypes.PLAY_CACHED:
                    handled = true;
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ContextMenuTypes.PAUSE:
                    handled = true;
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track, so long-pressing another row leaves playback alone.
                    // Autoplay is switched off first.
                    if(audioService != null && playlist != null) {
                        if(playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ContextMenuTypes.STOP:
                    handled = true;
                    if(audioService != null && playlist != null) {
                        if(playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ContextMenuTypes.RESET_POSITION:
                    handled = true;
                    if(audioService != null && playlist != null) {
                        // For the service's current track the player seeks to 0 and the cached
                        // progress is reset; for any other row only the cached progress is reset,
                        // which needs the bound cache service. The list redraws only when
                        // something changed.
                        boolean anythingChanged = false;

                        if(playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            anythingChanged = true;

                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                        else if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            anythingChanged = true;
                        }
                        if(anythingChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ContextMenuTypes.DOWNLOAD_PLAY:
                    handled = true;
                    // Only cacheable, non-live items are downloaded. With the cache service bound
                    // it is called directly; otherwise a DOWNLOAD intent starts it. The third
                    // startDownload argument matches the AUTOPLAY extra: true here, false for
                    // plain DOWNLOAD.
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.startDownload(item.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", item.uri);
                                intent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case ContextMenuTypes.DOWNLOAD:
                    handled = true;
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.startDownload(item.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", item.uri);
                                intent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case ContextMenuTypes.CANCEL_DOWNLOAD:
                    handled = true;
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback.
                    if(playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case ContextMenuTypes.DELETE_DOWNLOAD:
                    handled = true;
                    // Deletes the cached file directly through the bound cache service, or through
                    // a DELETE intent when it is not bound.
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.brarovex.topbirdringtones.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
        }
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, then sources the
     * playlist. Restoration comes before sourcing because showingTrackInfo and the restored
     * pending item decide how old a saved playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio226290_activity_title);

        // Inflate the Music Controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Setting NO_ID as the inflated id makes the inflated root keep the id it has in
        // R.layout.music_controls; a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are null on first creation; each control present in the layout gets
        // this activity as click listener, and missing ones are skipped.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        // recyclerView must exist in R.layout.audio_main, since it is used here without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks a station that has not been chosen yet; the default index comes from
        // StationNames.
        if(stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Set when a track-info request was in flight at save time, which is when
        // onSaveInstanceState wrote pendingTrackItem.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // The activity is being re-initialized
            showingTrackInfo = savedInstanceState.getBoolean(Constants.STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(Constants.STATE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(Constants.STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(Constants.STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Constants.STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Constants.STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Constants.STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Constants.STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Constants.STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Constants.STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(Constants.STATE_STATUS_TEXT);
            // The restored title is shown at once; setTrackTitle also stores it in statusText
            // again.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending =
                    savedInstanceState.getBoolean(Constants.STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(Constants.STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Constants.STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Starts false here; refreshList and onServiceConnected play track 0 only when it is true.
        needsRefresh = false;

        // A manager job that is still loading or expanding is not started again; its broadcast
        // will deliver the playlist.
        if(Audio226290_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is recomputed only on a fresh start; after recreation it came from the
            // saved state.
            if(savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio226290_track_types,
                                R.array.Audio226290_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if(Audio226290_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        else {
            // With no job running, an expandable playlist is loaded from its saved file subject to
            // a max age, and any other playlist is built directly from the track resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226290_track_types,
                    R.array.Audio226290_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // While the track-info dialog is open or loading, the max age passed is 0 instead
                // of 86400000 ms (24 hours).
                long staleToleranceMillis =
                        !showingTrackInfo && !gettingTrackInfo ?
                                Constants.STALE_PLAYLIST_TOLERANCE_MILLISECONDS : 0L;
                loadPlaylistIfStale(staleToleranceMillis);
            }
            else {
                // A fixed playlist is built from the parallel files, titles, descriptions and
                // types arrays, given the stored modes and this activity's class name, and shown
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = Constants.PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio226290_track_files,
                        R.array.Audio226290_track_titles,
                        R.array.Audio226290_track_descriptions,
                        R.array.Audio226290_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            // The current display rotation is recorded; displayRotation keeps -1 if no display is
            // returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colours from the toolbar theme;
        // onToolbarSwatchReady calls it again with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The track-info dialog's content view is kept in
     * trackInfoView so onPrepareDialog can fill it on each show; closing it by OK or cancel clears
     * showingTrackInfo so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case Constants.DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlgInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case Constants.DIALOG_LOADING_TRACK_INFO:
                // The loading dialog is indeterminate; cancelling it cancels the running loader,
                // drops the pending item and removes the dialog, so the next showDialog builds and
                // prepares a fresh one.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(Constants.DIALOG_LOADING_TRACK_INFO);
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
     * Inflates the options menu and drops share or refresh when not wanted. The refresh item is
     * kept in refreshMenuItem so showRefreshMenuItem and hideRefreshMenuItem can expand or
     * collapse its action view; a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressStartPending) {
                showRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished track-info loader and drops the service reference; the binding itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopBlinking();
    }

    /**
     * Handles the options menu; items that set handled stop here, the rest also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                // The share text prefers the service's now-playing text: the listening_to string
                // filled with the title, followed by a space and the item uri when the item has a
                // web uri. Next comes the local current item's text, and last the station name.
                String listeningText = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningText =
                                getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.hasWebUri()) {
                        if(listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += item.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    listeningText = getListeningText(item);
                }
                if(listeningText.length() == 0) {
                    // Fail safe in case of bad configuration
                    listeningText = getString(R.string.listening_to,
                            StationNames.getName(
                                    Audio226290.this, stationIndex));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Stop is sent to the service even when it plays another screen's playlist; the item
            // counts as handled either way.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves list position and player state, then asks the manager for a fresh expansion;
            // the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground, so
     * refreshList can scroll back to the same row. retainingInstance is reset here and set again
     * by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it fills trackInfoView from
     * the trackInfo fields; for the loading dialog it starts the loader that fits the pending
     * item, or gives up with a toast when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == Constants.DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider line and text together when
                // empty, so a track with only a title shows a single section. Album, year, status
                // and description below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if(albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if(yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the new text is not laid out yet; scrolling
                        // now would be limited by the old content height.
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == Constants.DIALOG_LOADING_TRACK_INFO) {
            // pendingTrackItem was set by the TRACK_INFO menu action or restored from the saved
            // state in onCreate.
            if(pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams get a metadata fetch only when isDifferentFromLast allows it; that
                // is false for a null uri as well as for a uri equal to lastBadHtml, and then the
                // item's own details are shown without fetching.
                if(item.type.isLiveStream()) {
                    // If the same page has already failed, give up.
                    // Otherwise set up the loading task
                    if(isDifferentFromLast(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.ResultListener listener =
                                new MetadataFetchTask.ResultListener() {
                                    @Override
                                    public void onStreamInfo(ShoutcastInfo info) {
                                        // After an error this is ShoutcastInfo.empty(), and the
                                        // dialog holds only the item's own title and description.
                                        showTrackInfo(item, info);
                                    }
                                    @Override
                                    public void onError(String data, int code) {
                                        if((code == MetadataFetchTask.NOT_STATUS_PAGE ||
                                                code == MetadataFetchTask.HTTP_ERROR) && data != null) {
                                            // The stream's address is kept, and saved with the
                                            // instance state.
                                            lastBadHtml = data;
                                        }
                                    }
                                };
                        // The loader is kept in trackInfoLoader so cancelling the dialog or
                        // destroying the activity can stop it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoLoader = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(
                                item,
                                ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    // The asset and local loaders report through this callback; the TrackInfo
                    // argument is not used, so the dialog shows the item's own title and
                    // description.
                    TrackInfoCallback listener =
                            new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    if(item.isAsset()) {
                        AssetTrackInfoLoader assetTrackInfoLoader =
                                new AssetTrackInfoLoader(listener);
                        trackInfoLoader = assetTrackInfoLoader;
                        try {
                            // A non-empty folder is prefixed with a slash: folder "birds" and uri
                            // "wren.mp3" give "birds/wren.mp3".
                            String assetPath = item.uri;
                            // Prepend the folder, if any
                            String folder = playlist.folder;
                            if(folder != null && !"".equals(folder)) {
                                folder += "/";
                                assetPath =
                                        folder + assetPath;
                            }
                            // AssetManager.openFd works only on assets stored uncompressed; its
                            // IOException path shows the item's own details instead.
                            AssetFileDescriptor descr =
                                    getAssets().openFd(assetPath);
                            assetTrackInfoLoader.execute(new AssetFileDescriptor[]{descr});
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                // Posted so the loading dialog is removed after the current
                                // prepare call has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Constants.DIALOG_LOADING_TRACK_INFO);
                                        showTrackInfo(
                                                item,
                                                ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is read from its uri by LocalTrackInfoLoader.
                        LocalTrackInfoLoader localTrackInfoLoader =
                                new LocalTrackInfoLoader(listener);
                        trackInfoLoader = localTrackInfoLoader;
                        localTrackInfoLoader.execute(new String[]{item.uri});
                    }
                }
            }
            else if(handler != null) {
                // With nothing pending, the loading dialog is removed on the next loop turn and an
                // error toast is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Constants.DIALOG_LOADING_TRACK_INFO);
                        Toast.makeText(
                                Audio226290.this,
                                R.string.error_could_not_retrieve_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; for example
     * SEQUENTIAL checks shuffle_mode_off and ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemID = R.id.shuffle_mode_on;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemID = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(itemID);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemID = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemID);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step started by checkStoragePermission: a grant runs
     * setItemAs for the parked row with the matching RingtoneManager type, and a denial does
     * nothing. The parked request is cleared afterwards in every branch, including codes passed on
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // checkStoragePermission passes the Constants.SET_* codes to requestPermissions, so
            // they come back here as the request code.
            // Here pendingTrackIndex holds the playlist position of the chosen track, not a
            // ringtone type.
            case Constants.SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case Constants.SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case Constants.SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only for expandable playlists: an already expanded list is expanded again, and a saved one
     * is reloaded if it is older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio226290_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(Constants.STALE_PLAYLIST_TOLERANCE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the instance is kept across a configuration change; the flag is cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu flags that onCreate reads back. The info dialog's scroll
     * offset is read from the live view only while it is showing; otherwise no offset is written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a load is pending, so onCreate's gettingTrackInfo is true only in
        // that case.
        if(pendingTrackItem != null) {
            outState.putParcelable(Constants.STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(Constants.STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(Constants.STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(Constants.STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(Constants.STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Constants.STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Constants.STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Constants.STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(Constants.STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Constants.STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(Constants.STATE_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(Constants.STATE_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(Constants.STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(Constants.STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService, with BIND_AUTO_CREATE creating it if needed, unless a bind is pending
     * or done, and registers each of the three receivers once. updateSeekBar can run before the
     * connection arrives; it then disables the bar, and onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent(
                    "com.brarovex.topbirdringtones.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.brarovex.topbirdringtones.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brarovex.topbirdringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.brarovex.topbirdringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brarovex.topbirdringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.brarovex.topbirdringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.brarovex.topbirdringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brarovex.topbirdringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache cleanup task, unbinds and unregisters. trackTitleView and
     * seekBar are dropped so the helpers look them up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!Audio226290_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        // A bind that is still waiting for its connection is released too, so that onStart binds
        // again.
        if(serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    /**
     * A background colour of -1 means the swatch gave none, so the controls keep their colour;
     * titleTextColor goes to applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if(backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Finds the view on first use and ignores the call when the layout has none; setTotalTimeText
     * below works the same way.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean isCached(String uri) {
        if(cacheService != null && uri != null && uri.length() > 0) {
            return new File(cacheService.getFilePath(uri)).exists();
        }
        return false;
    }

    private void setTrackTitle(String title) {
        // Save this in a member variable so
        // it can be restored when done.
        statusText = title;
        // The view is looked up lazily because onStop and playTrack drop it; statusText is updated
        // even when the view is missing.
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Of play and pause, pause shows only when updateScreen is true and the service is on this
     * playlist; otherwise play shows. For example updatePlayPauseButtons(false) always shows play.
     */
    private void updatePlayPauseButtons(boolean updateScreen) {
        boolean playing = updateScreen && isCurrentPlaylistPlaying();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or for one equal to lastBadHtml, the value stored after a failed
     * live-stream fetch.
     */
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step for a sound setting when this app may not write system settings, which
     * canWriteSettings reports only on API 23 and later. The request is parked in the pending
     * fields; OK opens the system screen for this package, whose return arrives in
     * onActivityResult as REQUEST_WRITE_SETTINGS, while Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brarovex.topbirdringtones"));
                                startActivityForResult(intent, Constants.REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, a phone radio exists; the first failure shows
     * a toast. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setItemAs(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem audioItem = null;
                boolean valid = playlist.isValidIndex(position);
                if (valid) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if(!hasCellularRadio() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brarovex.topbirdringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Second step. With WRITE_EXTERNAL_STORAGE already granted, setItemAs runs at once and the
     * parked request is cleared. Otherwise the permission is requested with the Constants.SET_*
     * code as request code, after an explanation dialog when the system asks for one, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission
                // again if the user agrees.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when OK is pressed, not when
                                        // the dialog was built.
                                        ActivityCompat.requestPermissions(Audio226290.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (pendingRequestCode) {
                case Constants.SET_RINGTONE:
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Constants.SET_NOTIFICATION:
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Constants.SET_ALARM:
                    setItemAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called from loader callbacks and error paths. The loader and pending item are cleared at
     * once, so a state save before the post runs records no pending request; the dialog swap
     * itself runs on the handler's thread, with the scroll reset to the top for new info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Constants.DIALOG_LOADING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Constants.DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info request, as showTrackInfo does.
     */
    void clearTrackInfo() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /**
     * Puts the track info fields into dialog 2 while it shows; onPrepareDialog fills it.
     */
    void updateTrackInfoViews() {
        if(showingTrackInfo) {
            showDialog(Constants.DIALOG_TRACK_INFO);
        }
    }

    /**
     * Readies dialog 2 for new track info, which starts scrolled to the top. The fields stay.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields; artist, album and year are always blanked, so their rows hide. The
     * test compares references, so only the object returned by ShoutcastInfo.empty() counts as no
     * info. With info, the song title goes below the item title after a blank line: title "Radio"
     * and song "Tune" give "Radio", blank line, "Tune".
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        if(info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status shows as online and zero as offline, followed by one line each for
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate,info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoDescription = item.description;
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu exists;
     * otherwise sets progressStartPending so onCreateOptionsMenu starts it later.
     */
    private void showRefreshMenuItem() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu existed will not
     * start afterwards.
     */
    private void hideRefreshMenuItem() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null) {
            int phoneType = manager.getPhoneType();
            if(phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Below API 23 this returns true without calling Settings.System.canWrite, which that API
     * level introduced.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Starts an expansion in Audio226290_PlaylistManager. The manager's current playlist is first
     * set to an empty list carrying this list's id, modes and activity class; the track arrays
     * travel as resource ids, with the filename and a request to save afterwards. The result
     * returns as PLAYLIST_EXPANDED or ERROR while the spinner runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brarovex.topbirdringtones.Audio226290.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio226290_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = Constants.PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio226290_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(
                "com.brarovex.topbirdringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio226290_track_files);
        intent.putExtra(
                "com.brarovex.topbirdringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio226290_track_titles);
        intent.putExtra(
                "com.brarovex.topbirdringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio226290_track_descriptions);
        intent.putExtra(
                "com.brarovex.topbirdringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio226290_track_types);
        intent.putExtra(
                "com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds. The outcome comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.brarovex.topbirdringtones.Audio226290.PlaylistManager.action.LOAD",
                null,
                this,
                Audio226290_PlaylistManager.class);
        intent.putExtra(
                "com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.brarovex.topbirdringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * This list is set as the manager's current playlist before the SAVE intent is sent with the
     * filename as its only extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brarovex.topbirdringtones.Audio226290.PlaylistManager.action.SAVE",
                null,
                this,
                Audio226290_PlaylistManager.class);
        intent.putExtra(
                "com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio226290_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(intent);
    }

    /**
     * Writes the first fully visible row (0 when none is), the playlist's player state name and
     * its current index to this activity's own preferences, which are separate from the
     * PREFERENCES_FILENAME file holding the modes; commit writes synchronously.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(
                            Constants.PLAYLIST_LIST_INDEX,
                            listIndex);
                    if (playlist != null) {
                        editor.putString(
                                Constants.PLAYLIST_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(Constants.PLAYLIST_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState, 0 if none. With needsRefresh set, track 0 starts when
     * the service is stopped, or paused on another list.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio226290));
            }
            else {
                PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt(
                        Constants.PLAYLIST_LIST_INDEX, 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(needsRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether or not anything is
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the bar up again on each call, as onStop drops it, and enables it only for this
     * playlist. The max is the service's duration and a position of -1 shows as 0; while playing,
     * progressUpdater polls every 1000 ms. The listener seeks only on user drags while the service
     * is still on this list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause then shows only when the service is playing and on this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads the mode name from the PREFERENCES_FILENAME file, defaulting to OFF; valueOf throws if
     * the stored name is not a RepeatMode. The playlist, service and OFF fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                Constants.PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    Constants.PLAYLIST_REPEAT_MODE,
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

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                Constants.PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    Constants.PLAYLIST_SHUFFLE_MODE,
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

    /**
     * Makes the index current, reads that row through the adapter and, when the service is known,
     * points it at this list and sends a play intent for that index. trackTitleView is dropped so
     * the next title update finds it again. An unbound service is bound with the same intent; a
     * bound one refreshes the seek bar.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.brarovex.topbirdringtones.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Starts only once the clock view has been found, which setCurrentTimeText does lazily.
     */
    private void startBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        // The view is made visible again, as a tick may have just hidden it.
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a loaded playlist to the service while keeping its place. If the service's list is the
     * local instance, only the player state is copied. If it is another list that does not match
     * the loaded one, nothing changes. Otherwise the index comes from the service's list when it
     * still points at the service's current item, else the loaded list is searched by item, then
     * by uri: an item moved from row 3 to row 5 gives 5. Invalid indexes are not applied.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        if(audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if(!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int loadIndex = servicePlaylist.getCurrentIndex();
                    if (loadIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(loadIndex),
                                    audioService.getCurrentItem())) {
                        // Find what should be loaded
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            int currentIndex =
                                    loadedPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex =
                                        loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                            loadIndex = currentIndex;
                        }
                        else {
                            loadIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(loadIndex)) {
                        loadedPlaylist.setCurrentIndex(loadIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Sets the mode on the local list, shuffling it for SHUFFLE, then on the service's list, which
     * is reshuffled only when hasSameOrder reports it differs from the local list. The mode name
     * is saved to the PREFERENCES_FILENAME file, and the toast shown when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(
                Constants.PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(
                        Constants.PLAYLIST_SHUFFLE_MODE,
                        shuffleMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator and saves the
     * name; unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(
                Constants.PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(
                        Constants.PLAYLIST_REPEAT_MODE,
                        repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showMessage(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE keeps the current icon and
     * tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if(button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeColors.resolveColor(
                            this,
                            R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showMessage(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*================================================================
     Private variables
    ================================================================*/
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receivers exist only between onStart and onStop; null means unregistered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; callers check it for
     * null because the connection arrives some time after onStart.
     */
    private AudioService audioService;
    private View trackInfoView;
    /**
     * Whether the playlist comes from the manager rather than fixed arrays; decided in onCreate
     * and kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item; null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before refreshMenuItem existed.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * Scroll offset of the info dialog's description, restored when the dialog is prepared; the
     * fields below hold the dialog's text and are saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are loading; non-null while the loading dialog is due or shown.
     */
    AudioItem pendingTrackItem;
    /**
     * Running loader, cancelled when the loading dialog is cancelled or the activity is destroyed.
     */
    MetadataTask trackInfoLoader;
    /**
     * Value kept from a failed live-stream fetch; isDifferentFromLast compares a stream uri
     * against it to avoid fetching again. Saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; onCreate uses it to choose the max age for a saved
     * playlist.
     */
    boolean showingTrackInfo;
    /**
     * The list shown; onServiceConnected may replace it with the service's matching instance and
     * PlaylistManagerReceiver with a loaded one.
     */
    private Playlist playlist;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept across recreation and compared against the no-track
     * text by the Stopped handling.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Name of the saved playlist file passed to the manager's LOAD, EXPAND and SAVE intents.
     */
    private final String
            PLAYLIST_FILENAME = "Audio226290_playlist.json";

    /**
     * With -1 the active colour is the contrast colour of the toolbar theme colour; any other
     * value is used as is. If the theme does not resolve, activeColor keeps its previous value.
     */
    private void applyThemeColors(
            int controlColor) {
        if(controlColor == -1) {
            int theme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeColors.getContrastColor(ThemeColors.getThemeColor(this, theme));
            }
        }
        else {
            activeColor = controlColor;
        }
        // The inactive colour starts equal to the active one and becomes its muted form only when
        // the toolbar theme resolves; shuffle and repeat get it, every other control the active
        // colour.
        inactiveColor = activeColor;
        int textTheme = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            inactiveColor =
                    ThemeColors.getMutedColor(ThemeColors.getThemeColor(
                            this, textTheme),
                            activeColor);
        }
        ImageView playButtonDrawable = (ImageView)findViewById(R.id.play);
        if(playButtonDrawable != null) {
            playButtonDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonDrawable = (ImageView)findViewById(R.id.pause);
        if(pauseButtonDrawable != null) {
            pauseButtonDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButtonDrawable = (ImageView)findViewById(R.id.prev);
        if(prevButtonDrawable != null) {
            prevButtonDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonDrawable = (ImageView)findViewById(R.id.next);
        if(nextButtonDrawable != null) {
            nextButtonDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffButtonDrawable = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffButtonDrawable != null) {
            shuffButtonDrawable.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonDrawable = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButtonDrawable != null) {
            repeatButtonDrawable.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if(timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Context-menu group ids: the group names the action and the item id carries the row index.
     */
    private class ContextMenuTypes {
        final static int SET_RINGTONE = 1;
        final static int SET_NOTIFICATION = 2;
        final static int SET_ALARM = 3;
        final static int SHARE = 4;
        final static int TRACK_INFO = 6;
        final static int DOWNLOAD_PLAY = 11;
        final static int DOWNLOAD = 12;
        final static int CANCEL_DOWNLOAD = 13;
        final static int PLAY = 14;
        final static int PLAY_CACHED = 15;
        final static int PAUSE = 16;
        final static int STOP = 17;
        final static int RESET_POSITION = 18;
        final static int DELETE_DOWNLOAD = 19;

    }

    /**
     * Bundle keys, dialog ids, request codes and preference keys. The dialog ids share values with
     * SET_NOTIFICATION and SET_ALARM, but the two sets go to different calls, showDialog versus
     * permission requests.
     */
    private class Constants {
        final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
        final static String STATE_LAST_BAD7_HTML = "LastBad7Html";
        final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
        final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
        final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
        final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
        final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
        final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        final static String STATE_NEED_REFRESH_ACTION =
                "NeedRefreshAction";
        final static String STATE_STATUS_TEXT = "StatusText";
        final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        final static int DIALOG_TRACK_INFO = 2;
        /**
         * The SET_* codes are also the permission request codes that onRequestPermissionsResult
         * switches on.
         */
        final static int SET_RINGTONE = 1;
        final static int DIALOG_LOADING_TRACK_INFO = 3;
        final static int SET_NOTIFICATION = 2;
        final static int SET_ALARM = 3;
        /**
         * Request code for the write-settings screen, matched in onActivityResult.
         */
        final static int REQUEST_WRITE_SETTINGS = 50;
        final static String PLAYLIST_KEY =
                "Audio226290/playlist_706546_633959_226290";

        /**
         * Keys in the activity's own preferences, written by savePlaybackState and read by
         * refreshList.
         */
        private final static String PLAYLIST_LIST_INDEX = "listIndex";
        private final static String PLAYLIST_PLAYER_STATE = "playerState";
        private final static String PLAYLIST_CURRENT_TRACK = "currentTrack";
        /**
         * Keys in the PREFERENCES_FILENAME file holding the shuffle and repeat mode names.
         */
        private final static String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
        private final static String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
        /**
         * 24 × 60 × 60 × 1000 = 86400000 ms, one day: the max age for a saved playlist in onCreate
         * and onRestart.
         */
        private final static long STALE_PLAYLIST_TOLERANCE_MILLISECONDS = 86400000L;

        final static String PREFERENCES_FILENAME = "com.brarovex.topbirdringtones.AudioActivity";
    }

    /**
     * Connection for AudioService. On connect it records the service and decides whose playlist
     * wins: a service with no or an empty list gets this one, a matching one is adopted so both
     * share one object and its current index, and a different non-empty list is left alone.
     * Disconnect only clears serviceBound; audioService stays set.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    updateSeekBar();
                    if(audioService.getState() == AudioService.PlayerState.Paused) {
                        stopBlinking();
                    }
                    if(playlist != null && audioService != null) {
                        Playlist playlist = audioService.getPlaylist();
                        if (playlist == null || playlist.size() == 0) {
                            audioService.setPlaylist(Audio226290.this.playlist);
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                        } else {
                            if (Audio226290.this.playlist.matches(playlist)) {
                                Audio226290.this.playlist = playlist;
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(playlist);
                                }
                            }
                        }
                        if(needsRefresh) {
                            playTrack(0);
                            needsRefresh = false;
                        }
                    }
                    refreshIndicators();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    serviceBound = false;
                }
            };

    protected RecyclerView recyclerView;

    /**
     * Connection for AudioCacheService; on connect it loads the cache index from CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName componentName,
                        IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;
                    cacheService.loadCache(CACHE_FILENAME);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    cacheServiceBound = false;
                    loadTask = null;
                }
            };

    private CacheSession loadTask;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private final static String CACHE_FILENAME =
            "Audio226290_cache.dat";

    /**
     * Each tick shows or hides the clock in turn; startBlinking and stopBlinking start and stop
     * the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if(currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Polls the service's position once a second while it plays and stops reposting once it pauses
     * or stops; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Formats share text: the title, then whichever of artist, album and year exist in parentheses
     * separated by commas, then a space and the uri for web items, all passed to the listening_to
     * string. Title "Wren", artist "A" and album "B" give "Wren (A, B)". Without a title only the
     * uri, or an empty string, is used.
     */
    private String getListeningText(AudioItem item) {
        String listeningText;
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                listeningText = title;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if(hasArtist) {
                        listeningText += artist;
                        if(hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if(hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        listeningText += album;
                        if(hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                if(item.hasWebUri()) {
                    if(listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
            else {
                String link = item.uri;
                if(link != null && link.length() > 0) {
                    listeningText = item.uri;
                }
                else {
                    listeningText = "";
                }
            }
        }
        else {
            listeningText = "";
        }
        return getString(R.string.listening_to, listeningText);
    }

    // Cleans up cached items and synchronizes their states with the player
    final class CacheCleanupTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified;
            if(playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoCacheEnabled();
                if(audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // For another playlist, each row is compared against an empty item instead of
                    // the player's current one.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    modified = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if(cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Remove stale items unless caching is enabled and the file is present
                                if(cacheItem.cached && !(cacheEnabled && isCached(uri))) {
                                    cacheService.setAvailable(uri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isCurrent)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player leaves it as set above.
                            if(samePlaylist && isCurrent) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if(audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    modified = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(cacheService.contains(uri) &&
                                    cacheService.getItem(uri).cached &&
                                    !(cacheEnabled && isCached(uri))) {
                                cacheService.setAvailable(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else {
                modified = false;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if(!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
