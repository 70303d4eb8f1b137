/*
 * IntentService that turns the bytes AudioCacheSaver wrote back into an AudioCacheMap and
 * broadcasts the result within this package. The result intent starts with the LOADED action and
 * switches to ERROR on failure. Each request therefore sends exactly one broadcast, and it always
 * carries FILENAME.
 */
package com.brarovex.topbirdringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app file FILENAME and broadcasts LOADED with it
 * in AUDIO_CACHE, or ERROR; both with FILENAME. A file not yet written loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix for every action and extra name; it must match the saver and the receivers.
     */
    private static final String P = "com.brarovex.topbirdringtones.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        Intent result = new Intent(P + "AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        result.setPackage(getPackageName());
        result.putExtra(P + "extra.FILENAME", filename);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result.putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap());
        } else {
            Parcel parcel = Parcel.obtain();
            try {
                // The whole file is read into one array sized from the file length.
                byte[] bytes = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    in.readFully(bytes);
                } finally {
                    in.close();
                }
                // unmarshall leaves the read position at the end, so it is reset to 0 before the
                // map is read.
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                // If reading or parsing throws, this putExtra is skipped, so an ERROR broadcast
                // carries no map.
                result.putExtra(P + "extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            } catch (IOException | RuntimeException e) {
                // A file that cannot be read or is not a saved map.
                result.setAction(P + "AudioCacheLoader.broadcast.ERROR");
            } finally {
                // The Parcel goes back to the pool on success and on failure alike.
                parcel.recycle();
            }
        }
        sendBroadcast(result);
    }
}
