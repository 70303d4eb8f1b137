/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras, picks the public folder for that type, copies
 * the track there through open, registers the copy in MediaStore and makes it the type's default.
 * The result action starts as ERROR and becomes RINGTONE_SET only after the insert returns a row.
 * So a thrown IOException or RuntimeException, or a null insert, still ends in exactly one
 * broadcast.
 */
package com.brarovex.topbirdringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared storage
 * folder for that type, adds it to MediaStore and makes it the default of that type. Broadcasts
 * RINGTONE_SET on success and ERROR on failure, within the app.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.brarovex.topbirdringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification, including a missing extra, is treated as a
        // ringtone, both for the folder and for the MediaStore flag.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The copy keeps the last path segment of the track's uri, so birds/robin.mp3 becomes
            // robin.mp3 in the chosen folder; an existing file of that name is overwritten.
            File file = new File(dir, new File(item.uri).getName());
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; with a non-empty
                // buffer it never returns 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            // A row left by an earlier copy to the same path would block the insert.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[] { file.getAbsolutePath() });
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file name's extension alone.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    URLConnection.guessContentTypeFromName(file.getName()));
            values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's package.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /** The bundled asset at folder/uri (uri alone without a folder), or the file at uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (!item.isAsset()) {
            return new FileInputStream(item.uri);
        }
        // A null or empty folder opens the asset at uri itself; otherwise folder and uri are
        // joined with a slash, so folder birds and uri robin.mp3 open birds/robin.mp3.
        return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
    }
}
