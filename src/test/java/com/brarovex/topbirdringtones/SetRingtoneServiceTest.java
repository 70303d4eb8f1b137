/*
 * Runs SetRingtoneService's handler directly against a fake MediaStore audio table registered
 * under MediaStore.AUTHORITY. Each test checks the file copied to external storage, the inserted
 * row, the system default for the sound type, and the broadcast that reports the outcome. setAs
 * builds the extras a screen sends, named with the service's class-name prefix. lastBroadcast
 * requires that broadcast to be limited to this package and to carry the default category.
 * ScreenDriver.assertSoundSet reads MediaTable's rows as well.
 */
package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extras and broadcast actions alike are the service's full class name plus a dot, followed by
     * a short name.
     */
    private static final String PREFIX = "com.brarovex.topbirdringtones.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaTable media;

    /**
     * MediaStore's audio table as far as the service uses it; a path is unique, as on a device.
     * (Robolectric's RingtoneManager only writes the setting, so getType is never asked.)
     */
    public static class MediaTable extends ContentProvider {
        /**
         * Row i has id i + 1. A deleted row becomes null instead of being removed, so the ids of
         * later rows do not shift.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            for (ContentValues row : rows) {
                // An insert whose DATA path is already held by a live row returns null and adds
                // nothing; null rows are skipped.
                if (row != null && row.getAsString(MediaStore.MediaColumns.DATA).equals(values.getAsString(MediaStore.MediaColumns.DATA))) {
                    return null;
                }
            }
            rows.add(values);
            // Ids come from the list size after adding, so the first row gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            // The service must delete by an exact DATA match; any other selection fails the test.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            int deleted = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    rows.set(i, null);
                    deleted++;
                }
            }
            return deleted;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registered before every test, so each one starts with an empty table.
        media = Robolectric.setupContentProvider(MediaTable.class, MediaStore.AUTHORITY);
    }

    /** Starts the service with the intent a screen sends for the Audio226288 track. */
    private void setAs(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Robin", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio226288");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work runs on the test thread and has finished
        // when setAs returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked; earlier ones stay in the list.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName(), last.getPackage());
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    @Test
    public void eachTypeCopiesTheTrackAndMakesItTheDefault() throws Exception {
        byte[] track;
        // The expected bytes come straight from the bundled asset, so the copy is compared byte
        // for byte.
        try (InputStream in = app.getAssets().open("Audio226288/robin.wav")) {
            track = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_RINGTONES};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.Audio.AudioColumns.IS_RINGTONE};
        // The last round sets the same track again, which replaces its row.
        for (int i = 0; i < types.length; i++) {
            // Round i expects row i with id i + 1. In round 3 the path matches round 0's, so the
            // service deletes row 0, which becomes null, and inserts row 3 with id 4.
            setAs("robin.wav", types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "robin.wav");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            ContentValues row = media.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Robin", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(flags[i]));
            // A device's RingtoneManager ignores a Uri whose type is not audio.
            assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        assertNull(media.rows.get(0));
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesTheDefault() {
        // A known alarm value is set first, so the test can see it survive the failed request.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/external/audio/media/7");
        setAs("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", lastBroadcast());
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // A track that cannot be opened adds no row at all.
        assertTrue(media.rows.isEmpty());
    }
}
