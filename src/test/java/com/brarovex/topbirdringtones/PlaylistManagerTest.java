/*
 * Exercises the per-screen playlist managers by handing their job intents straight to
 * onHandleIntent and reading the broadcasts the application has sent since a recorded count. Each
 * manager's list is reached through static methods (setCurrentPlaylist/getCurrentPlaylist or
 * setLoadedPlaylist/getLoadedPlaylist), and its status through getStatus or readStatus; the tests
 * set that state, run a job and compare it afterwards. SAVE writes the held list to a file in app
 * storage, LOAD reads it back subject to a maximum age, EXPAND fills a seed list from resource
 * arrays, and CANCEL, sent through onStartCommand, makes the following jobs give up.
 */
package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The playlist managers' jobs, each started by the intent a screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.brarovex.topbirdringtones.";
    /**
     * Prefix of every extra key; e.g. the file name travels as EXTRA + "FILENAME".
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent job(String screen, String action) {
        // Action names carry the screen, e.g. job("Audio226288", "SAVE") gives PREFIX +
        // "Audio226288.PlaylistManager.action.SAVE".
        return new Intent(PREFIX + screen + ".PlaylistManager.action." + action);
    }

    private static Intent load(String screen, String file, long maxAge) {
        // A maxAge of 0 means no limit, as the stale-file test shows.
        return job(screen, "LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The broadcasts sent since the given count, checked to be the screen's, by their last word. */
    private String sentSince(int count, String screen) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        StringBuilder events = new StringBuilder();
        // The shadow keeps every broadcast sent during the test, so only those after index count
        // are read; callers record sentCount() before the job.
        for (Intent intent : sent.subList(count, sent.size())) {
            String action = intent.getAction();
            // Fails, naming the action, if any broadcast since count belongs to another screen's
            // manager.
            assertTrue(action, action.startsWith(PREFIX + screen + ".PlaylistManager.broadcast."));
            // Keeps the word after the last dot and joins them with single spaces, e.g.
            // "PLAYLIST_EXPANDED PLAYLIST_SAVED".
            events.append(events.length() == 0 ? "" : " ").append(action.substring(action.lastIndexOf('.') + 1));
        }
        return events.toString();
    }

    private Intent lastSent() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast, whose STATUS extra the tests read after a failed job.
        return sent.get(sent.size() - 1);
    }

    private int sentCount() {
        return shadowOf(app).getBroadcastIntents().size();
    }

    /** The screen's list as it builds it when no manager is needed. */
    private Playlist screenList(String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(5) drops the first five characters, so "Audio226288" gives
        // "Audio226288/playlist_706546_633959_226288", the id AudioServiceTest also uses.
        builder.id = screen + "/playlist_706546_633959_" + screen.substring(5);
        return builder.addTracks(app, files, titles, descriptions, types).build();
    }

    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            // Each pair must pass areSame and also have equal artist fields, so a lost artist
            // fails the round trip.
            assertTrue(AudioItem.areSame(expected.getItem(i), actual.getItem(i)));
            assertEquals(expected.getItem(i).artist, actual.getItem(i).artist);
        }
    }

    @Test
    public void loadGivesAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        Audio226288_PlaylistManager manager =
                Robolectric.buildService(Audio226288_PlaylistManager.class).create().get();
        Playlist saved = screenList("Audio226288", R.array.Audio226288_track_files,
                R.array.Audio226288_track_titles, R.array.Audio226288_track_descriptions,
                R.array.Audio226288_track_types);
        Audio226288_PlaylistManager.setCurrentPlaylist(saved);
        // Writes the list to list.json, which every load below reads.
        manager.onHandleIntent(job("Audio226288", "SAVE").putExtra(EXTRA + "FILENAME", "list.json"));

        // Clearing the held list first means the loaded one can only come from the file.
        Audio226288_PlaylistManager.setCurrentPlaylist(null);
        int count = sentCount();
        manager.onHandleIntent(load("Audio226288", "list.json", ONE_DAY));
        assertEquals("PLAYLIST_LOADED", sentSince(count, "Audio226288"));
        assertSameTracks(saved, Audio226288_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audio226288_PlaylistManager.getStatus(app));

        // Two days old: stale for a one-day limit, good when the limit is 0 (none).
        JSONObject file = new JSONObject(new String(
                new FileInputStream(app.getFileStreamPath("list.json")).readAllBytes(), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 172800000 ms, two days.
        file.put("timestamp", System.currentTimeMillis() - 2 * ONE_DAY);
        // Mode 0 is MODE_PRIVATE, which replaces the file's old contents.
        try (FileOutputStream out = app.openFileOutput("list.json", 0)) {
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        }
        Audio226288_PlaylistManager.setCurrentPlaylist(null);
        count = sentCount();
        manager.onHandleIntent(load("Audio226288", "list.json", ONE_DAY));
        // Older than the one-day limit: refused, reported as STALE, and the held list stays null.
        assertEquals("PLAYLIST_NOT_LOADED", sentSince(count, "Audio226288"));
        assertEquals("STALE", lastSent().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio226288_PlaylistManager.getCurrentPlaylist());
        // The same file loads when maxAge is 0.
        manager.onHandleIntent(load("Audio226288", "list.json", 0));
        assertSameTracks(saved, Audio226288_PlaylistManager.getCurrentPlaylist());

        count = sentCount();
        // A file never written gives NOT_FOUND, in both the broadcast and the stored status.
        manager.onHandleIntent(load("Audio226288", "none.json", ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED", sentSince(count, "Audio226288"));
        assertEquals("NOT_FOUND", lastSent().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio226288_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandReadsThePlaylistEntryAndSavesTheTracks() throws Exception {
        Audio226293_PlaylistManager manager =
                Robolectric.buildService(Audio226293_PlaylistManager.class).create().get();
        // The seed the screen hands over: its id, no tracks.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = "Audio226293/playlist_706546_633959_226293";
        // The seed carries only the id; EXPAND fills in the tracks.
        Audio226293_PlaylistManager.setLoadedPlaylist(seed.build());
        int count = sentCount();
        // Resource ids for the track arrays plus a file name; SAVE_AFTER_EXPANDING makes the job
        // save once expanded, hence the two broadcasts in that order.
        manager.onHandleIntent(job("Audio226293", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio226293_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio226293_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio226293_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio226293_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio226293_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", sentSince(count, "Audio226293"));
        assertEquals(PlaylistStatus.SAVED, Audio226293_PlaylistManager.readStatus(app));
        Playlist expanded = Audio226293_PlaylistManager.getLoadedPlaylist();
        assertEquals(seed.id, expanded.id);
        // The folder equals the id's part before the slash, as in the save test too.
        assertEquals("Audio226293", expanded.folder);
        String[] titles = {"Woodpecker", "Cuckoo", "Owl"};
        String[] files = {"woodpecker.wav", "cuckoo.wav", "owl.wav"};
        assertEquals(titles.length, expanded.size());
        for (int i = 0; i < titles.length; i++) {
            AudioItem item = expanded.getItem(i);
            assertEquals(titles[i], item.title);
            assertEquals(files[i], item.uri);
            assertTrue(item.isAsset());
            // Opening each asset at folder/uri throws IOException if the file is not packaged,
            // failing the test.
            app.getAssets().open(expanded.folder + "/" + item.uri).close();
        }

        // Reloading the file the expansion saved gives the same tracks back.
        manager.onHandleIntent(load("Audio226293", "Audio226293_playlist.json", ONE_DAY));
        assertSameTracks(expanded, Audio226293_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void saveThenLoadGivesTheSameListBack() {
        Audio226291_PlaylistManager manager =
                Robolectric.buildService(Audio226291_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio226291/list", "Water");
        builder.creator = "creator";
        builder.info = "info";
        builder.annotation = "annotation";
        builder.location = "location";
        // One asset track and one web track, so both track types go through the round trip.
        Playlist saved = builder.addTracks(new String[] {"duck.wav", "https://example.org/loon.mp3"},
                new String[] {"Duck", "Loon"}, new String[] {"Quack", "Wail"},
                new String[] {"ASSET", "WEB"}).build();
        // Set on the built list, so the round trip also covers artist.
        saved.getItem(1).artist = "A loon";
        Audio226291_PlaylistManager.setCurrentPlaylist(saved);
        int count = sentCount();
        manager.onHandleIntent(job("Audio226291", "SAVE").putExtra(EXTRA + "FILENAME", "water.json"));
        assertEquals("PLAYLIST_SAVED", sentSince(count, "Audio226291"));

        Audio226291_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load("Audio226291", "water.json", 0));
        Playlist loaded = Audio226291_PlaylistManager.getCurrentPlaylist();
        assertSameTracks(saved, loaded);
        // Every list field comes back, and folder is the part of the id before the slash.
        assertEquals("Audio226291/list Water creator info annotation location Audio226291",
                String.join(" ", loaded.id, loaded.title, loaded.creator, loaded.info,
                        loaded.annotation, loaded.location, loaded.folder));
    }

    @Test
    public void cancelStopsTheJobsThatFollow() {
        Audio226290_PlaylistManager manager =
                Robolectric.buildService(Audio226290_PlaylistManager.class).create().get();
        Playlist seed = new Playlist.PlaylistBuilder("Audio226290/list", null).build();
        Audio226290_PlaylistManager.setCurrentPlaylist(seed);
        // CANCEL goes through onStartCommand, not onHandleIntent, and stays in effect for both
        // jobs that follow.
        manager.onStartCommand(job("Audio226290", "CANCEL"), 0, 1);

        int count = sentCount();
        manager.onHandleIntent(job("Audio226290", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio226290_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio226290_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio226290_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio226290_track_types));
        // The cancelled expansion reports CANCELLED_EXPANDING, once.
        assertEquals("ERROR", sentSince(count, "Audio226290"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The first broadcast after count is that ERROR, and its STATUS names which job was
        // cancelled.
        assertEquals("CANCELLED_EXPANDING", sent.get(count).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio226290_PlaylistManager.getStatus(app));
        // The held list is still the seed instance, so the cancelled expansion put nothing in its
        // place.
        assertTrue(seed.isSameInstance(Audio226290_PlaylistManager.getCurrentPlaylist()));

        // A later LOAD is cancelled too, even with maxAge 0 and a file name never saved.
        manager.onHandleIntent(load("Audio226290", "any.json", 0));
        assertEquals("CANCELLED_LOADING", lastSent().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio226290_PlaylistManager.getStatus(app));
    }
}
