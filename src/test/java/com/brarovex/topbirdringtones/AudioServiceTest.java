/*
 * Drives the audio service the way the screens do, with start intents for play, pause, next,
 * previous and stop, plus direct calls on the instance taken from its binder, and checks both its
 * getters and the broadcasts it sends. setUp registers a receiver that turns every player
 * broadcast into a short string such as "STATE_CHANGED Playing" in the shared events list, then
 * binds the service and gives it a three-track playlist. send and play advance the main looper, so
 * the service's posted work and timed track ends run before events() drains the list for each
 * assertion.
 */
package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The player as the screens drive it: intents, the binder and the broadcasts they follow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Common start of every action and extra name; for example the state broadcast is PREFIX +
     * "broadcast.STATE_CHANGED" and its extra is PREFIX + "extra.STATE".
     */
    private static final String PREFIX = "com.brarovex.topbirdringtones.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread and emptied by events(), so each assertion sees
     * only what happened since the previous drain.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService audioService;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Called before the service or playlist exists, so it is in effect for every track opened
        // in the test.
        TrackDurations.register();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts the shared prefix off the action, e.g. PREFIX +
                // "broadcast.POSITION_CHANGED" becomes "POSITION_CHANGED".
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                // Each broadcast type carries at most one extra worth recording; a missing seek
                // position shows as -2, and TRACK_CHANGED has none, so it is logged by name alone.
                String value = name.equals("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE")
                        : name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT")
                        : name.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -2)
                        : name.equals("ERROR") ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE") : null;
                events.add(value == null ? name : name + " " + value);
            }
        }, filter);

        // The same START intent serves as both the creation and the bind intent, with PLAYER_TYPE
        // 0 in its extras.
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // create() runs onCreate only; commands arrive later through send, all on this same
        // controller.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(bind);
        // The binder hands back the running service instance, the way a bound screen reaches it.
        audioService = (AudioService) binder.serviceRef.get();
        // Three tracks from resources, which the tests expect to be Robin, Nightingale and
        // Blackbird at indexes 0, 1 and 2.
        playlist = build(R.array.Audio226288_track_files, R.array.Audio226288_track_titles,
                R.array.Audio226288_track_descriptions, R.array.Audio226288_track_types);
        audioService.setPlaylist(playlist);
    }

    private static Playlist build(int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio226288/playlist_706546_633959_226288";
        return builder.addTracks(RuntimeEnvironment.getApplication(), files, titles, descriptions, types).build();
    }

    /** Starts the service as a screen does; a trackIndex of null sends none. */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, audioService.getClass());
        if (trackIndex != null) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        // Delivers the intent through onStartCommand with a fresh start id, then idles the main
        // looper so the posted player work and its broadcasts finish before the caller checks
        // them.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets playback time pass. */
    private void play(long ms) {
        // Moves the scheduler clock forward by ms and runs everything due in that span, such as
        // the end-of-track handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts received since the last call. */
    private List<String> events() {
        // Flushes broadcasts still queued on the main looper before the list is copied and
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = new ArrayList<>(events);
        events.clear();
        return received;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        // The Play button with no current track (-1) plays the first.
        send(audioService.getPlayAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED Robin", "STATE_CHANGED Playing"), events());
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Robin", audioService.getNowPlayingText());
        assertEquals(1200, audioService.getDuration());
        play(500);
        assertEquals(500, audioService.getCurrentPosition());

        send(audioService.getPauseAction(), null);
        // Two seconds pass while paused; the position staying at 500 shows a paused track does not
        // advance.
        play(2000);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events());
        assertTrue(audioService.isPaused());
        assertEquals(500, audioService.getCurrentPosition());

        // Play on the paused track (the Play button sends the list's current index) resumes it.
        send(audioService.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        assertEquals(500, audioService.getCurrentPosition());

        // Called directly on the instance rather than by intent; it still broadcasts the new
        // position.
        audioService.seekTo(1000);
        assertEquals(Arrays.asList("POSITION_CHANGED 1000"), events());
        assertEquals(1000, audioService.getCurrentPosition());

        send(audioService.getStopAction(), null);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "
                + app.getString(R.string.no_track)), events());
        assertTrue(audioService.isStopped());
        assertFalse(audioService.hasTrack());
        // With no track, both position and duration report -1.
        assertEquals(-1, audioService.getCurrentPosition());
        assertEquals(-1, audioService.getDuration());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTrack() {
        send(audioService.getPlayAction(), 0);
        events();
        // Previous on the first track sends nothing, as index 0 has no earlier neighbour.
        send(audioService.getPreviousAction(), null);
        assertEquals(Arrays.asList(), events());
        send(audioService.getNextAction(), null);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED Nightingale", "STATE_CHANGED Playing"), events());
        assertEquals(1, playlist.getCurrentIndex());
        // Back from index 1 to 0, and still playing.
        send(audioService.getPreviousAction(), null);
        assertEquals("Robin", audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void endOfTrackMovesOnByRepeatMode() {
        // OFF: the next track, then a stop after the last one (Blackbird, 1 s).
        send(audioService.getPlayAction(), 1);
        // Nightingale is 1500 ms long: at 1499 ms it is still current, and one more ms moves to
        // Blackbird.
        play(1499);
        assertEquals("Nightingale", audioService.getNowPlayingText());
        play(1);
        assertEquals("Blackbird", audioService.getNowPlayingText());
        events();
        // Blackbird, the last track, ends after 1000 ms; playback stops while the index stays at
        // 2.
        play(1000);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "
                + app.getString(R.string.no_track)), events());
        assertEquals(2, playlist.getCurrentIndex());

        audioService.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track (index 2) wraps round to index 0.
        send(audioService.getPlayAction(), 2);
        play(1000);
        assertEquals("Robin", audioService.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());

        audioService.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events();
        // 1200 ms is Robin's duration, asserted in the first test; ONE_TRACK replays it with the
        // same four broadcasts as a fresh start and keeps index 0.
        play(1200);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED Robin", "STATE_CHANGED Playing"), events());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio226288/playlist_706546_633959_226288";
        // One asset track whose file is absent from the assets, so opening it fails.
        audioService.setPlaylist(builder.addTracks(new String[] { "missing.wav" },
                new String[] { "Missing" }, new String[] { "" }, new String[] { "ASSET" }).build());
        send(audioService.getPlayAction(), 0);
        // The stop and no-track broadcasts come before the error, whose message names the track's
        // title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "
                + app.getString(R.string.no_track), "ERROR Unable to play Missing"), events());
        assertTrue(audioService.isStopped());
    }
}
