/*
 * IntentService that writes an AudioCacheMap in its Parcel byte form to a private app file and
 * reports the outcome within this package. AudioCacheLoader reads the same format back.
 */
package com.brarovex.topbirdringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME, as the bytes of its Parcel, and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.brarovex.topbirdringtones.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier file of this name.
            FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                // The raw Parcel bytes can only be read back with the same field order in
                // writeToParcel and the CREATOR.
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Only an IOException gives ERROR; the broadcast is sent in both cases.
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        // The action ends in SAVED or ERROR, and FILENAME lets receivers tell requests apart.
        Intent intentResult = new Intent(P + "AudioCacheSaver.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.setPackage(getPackageName());
        intentResult.putExtra(P + "extra.FILENAME", filename);
        sendBroadcast(intentResult);
    }
}
