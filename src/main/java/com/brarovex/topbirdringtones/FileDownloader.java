/*
 * An IntentService that works through download intents one at a time on its worker thread. For
 * each one it checks the HTTP status and content type, broadcasts DOWNLOADING, copies the body
 * into the target file and then broadcasts the outcome. Cancel requests arrive through
 * onStartCommand on the main thread and reach the worker through the volatile cancelledUri, which
 * the copy loop checks after every read. Every result broadcast is limited to this app's package
 * and carries FROM_URI and TO_PATH, so receivers can match it to its request.
 */
package com.brarovex.topbirdringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and broadcasts DOWNLOADING,
 * then DOWNLOADED (with the request's AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE). A failed
 * or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String P = "com.brarovex.topbirdringtones.";

    /** FROM_URI of the last CANCEL; the running download of that URI stops at its next read. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, at once, since onHandleIntent would only see it after the download it
     * stops. Its intent is still queued (and skipped there) so the service stops when all is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(P + "extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action is skipped, which includes the CANCEL that onStartCommand
        // already took. A download request must therefore carry no action at all.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
        String toPath = intent.getStringExtra(P + "extra.TO_PATH");
        // Clears the mark left by an earlier CANCEL so that a stale cancel for the same URI does
        // not stop this new download.
        cancelledUri = null;
        File file = new File(toPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String acceptHeader = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                int code = connection.getResponseCode();
                // Any final status other than 200 is reported as ERROR with the code and reason,
                // for example "404 Not Found", and no file is opened.
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError(fromUri, toPath, code + " " + connection.getResponseMessage());
                    return;
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lower-cased and without its parameters:
                // "Text/HTML; charset=UTF-8" becomes "text/html" before the list lookup.
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                    sendError(fromUri, toPath, contentType);
                    return;
                }
                sendBroadcast(result("DOWNLOADING", fromUri, toPath));
                // From Android 11 only the system creates the app's folder on external storage, the
                // one AudioCacheMap.getCachePath() names; asking for it creates it.
                getExternalCacheDir();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        // The cancel check runs after each read, so a cancel takes hold at the
                        // next chunk of up to 8192 bytes. The partial file is closed and deleted
                        // before CANCELLED is sent.
                        if (fromUri.equals(cancelledUri)) {
                            out.close();
                            file.delete();
                            sendBroadcast(result("CANCELLED", fromUri, toPath));
                            return;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            file.delete();
            sendError(fromUri, toPath, e.toString());
            return;
        }
        // Reached only when the copy hit end of stream. AUTOPLAY is copied over from the request
        // and defaults to false.
        sendBroadcast(result("DOWNLOADED", fromUri, toPath)
                .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false)));
    }

    private void sendError(String fromUri, String toPath, String message) {
        // The message starts with the URI, then a colon and the detail, so a receiver can show it
        // without looking up FROM_URI.
        sendBroadcast(result("ERROR", fromUri, toPath).putExtra(P + "extra.ERROR_MESSAGE", fromUri + ": " + message));
    }

    private Intent result(String name, String fromUri, String toPath) {
        // The action is P + "FileDownloader.broadcast." + name, so receivers must filter on that
        // exact string with CATEGORY_DEFAULT. setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(P + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        intent.putExtra(P + "extra.TO_PATH", toPath);
        return intent;
    }
}
