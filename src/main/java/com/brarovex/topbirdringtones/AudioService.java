package com.brarovex.topbirdringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * API skeleton of the player service; the AudioService issue fills in the behaviour.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The player type the binding screen asks for; the screens always set 0. */
    public int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public PlayerState getState() { return PlayerState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoPlay(boolean autoPlay) { }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean hasTrack() { return false; }
    public String getNowPlayingText() { return null; }
    public AudioItem getCurrentItem() { return null; }
    public void seekTo(int position) { }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return null; }
    public String getPauseAction() { return null; }
    public String getStopAction() { return null; }
    public String getPreviousAction() { return null; }
    public String getNextAction() { return null; }
}
