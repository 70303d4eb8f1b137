/*
 * Service holding at most one MediaPlayer, driven by start intents and by calls from bound
 * screens. play chooses an index and either resumes the same track or calls playCurrentItem.
 * playCurrentItem rebuilds the player, sets its source and prepares it asynchronously.
 * PlayerListener then starts playback, moves through the Playlist on completion, or fails. Every
 * state change is mirrored into playlist.playerState and broadcast. Stopping releases the player
 * and calls stopSelf.
 */
package com.brarovex.topbirdringtones;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player behind the four playlist screens. It plays the tracks of the playlist a screen hands
 * it with MediaPlayer: a bundled track from the playlist's asset folder, a file or a web address by
 * its uri. The screens bind it, start it with the play, pause, stop, previous and next actions and
 * follow it through broadcasts sent within the app (category DEFAULT): STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Stopped has no player.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.brarovex.topbirdringtones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /**
     * The player type the screens ask for (always 0): set by them or by the PLAYER_TYPE extra of the
     * bind and play intents; STATE_CHANGED carries it.
     */
    public int playerType;

    /**
     * One listener receives the callbacks of every player created.
     */
    private final PlayerListener listener = new PlayerListener();
    private MediaPlayer player;
    /** Whether player is prepared: its position and duration are known. */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Null until a screen calls setPlaylist; until then play, previous and next do nothing.
     */
    private Playlist playlist;
    /** The track in the player, null when stopped. */
    private AudioItem currentItem;

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the current type when the intent has no extra.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because START_NOT_STICKY is returned below, the system does not restart the service with
        // a null intent.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing works only from Playing. A pause while Preparing is ignored, and playback
            // still starts once prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist moves its index and returns whether there is a track to go to; only
            // then is the track opened.
            if (playlist != null && playlist.previous()) {
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrentItem();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the native player so it does not outlive the service.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the track at index, or the playlist's current track when index is not one (-1), or the
     * first. The paused track resumes; the track already playing goes on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, with index -1 and current index 3, track 3 plays; with no valid current
        // index either, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // A null item leaves the index and the state unchanged.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same track while Preparing or Playing does not restart.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playCurrentItem();
    }

    /** Opens the playlist's current track from its start; Playing follows when it is prepared. */
    private void playCurrentItem() {
        // Released first so that only one MediaPlayer exists at a time; this also clears prepared.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnSeekCompleteListener(listener);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset uris are relative to the playlist's folder. For example, folder birds and
                // uri owl.mp3 open birds/owl.mp3; a null or empty folder means the asset root.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer takes its own reference during setDataSource, so closing the
                    // descriptor afterwards is allowed.
                    descriptor.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // fail reads currentItem.title, which was set above.
            fail();
            return;
        }
        // TRACK_CHANGED goes out before Preparing, so receivers learn the new track first.
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        sendNowPlayingText();
        // Asynchronous, so a web source does not block the main thread; onPrepared continues from
        // here.
        player.prepareAsync();
    }

    /** Stops with an ERROR naming the track that could not be played. */
    private void fail() {
        // The message is built before stop clears currentItem.
        String message = getString(R.string.unable_to_play, currentItem.title);
        stop();
        sendBroadcast(broadcastIntent("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        sendNowPlayingText();
        // This ends the started state; the service lives on while screens are still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so hasTrack stays false.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that screens reading the playlist see the same state as the service.
            playlist.playerState = newState;
        }
        sendBroadcast(broadcastIntent("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendNowPlayingText() {
        sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnSeekCompleteListener {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // prepared is set before start, so position and duration are available once Playing is
            // broadcast.
            prepared = true;
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }

        /** Moves on by the playlist's repeat mode, or stops after the last track. */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // AUTOMATIC lets the playlist apply its repeat mode; false means there is no next
            // track.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
                playCurrentItem();
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            // Reports the position actually reached, which can differ from the one requested.
            sendBroadcast(broadcastIntent("POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", mediaPlayer.getCurrentPosition()));
        }
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play from; it takes the player's state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes the service's current state, not the state it carried.
            playlist.playerState = state;
        }
    }

    /**
     * The screens clear it whenever they hand over a list or pause, stop or rewind: a track starts
     * from its beginning. This player keeps no saved positions, so there is nothing to resume.
     */
    public void setAutoPlay(boolean autoPlay) {
    }

    /** In ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        // An unprepared player has no valid position, hence -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track is played from a web address. */
    public boolean isStreaming() {
        // True while Preparing too, since currentItem is set before prepare.
        return currentItem != null && currentItem.hasWebUri();
    }

    /** A track is prepared in the player. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /** The current track's title, or no_track when none is in the player. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Seeks the prepared track to position (ms); POSITION_CHANGED tells where it got. */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored without a playlist; getRepeatMode then answers OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens build their start intents from these names, keeping them in step with
     * onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
