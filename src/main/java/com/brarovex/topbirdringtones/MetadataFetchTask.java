/*
 * Turns a stream address into its server's /7.html address on a background thread, fetches that
 * page and parses its comma-separated status line into a ShoutcastInfo. Every failure stores an
 * error code and data in two fields and returns the shared ShoutcastInfo.empty(). onPostExecute
 * recognises that instance by identity and calls onError before onStreamInfo. The two fields are
 * written on the worker thread and read in onPostExecute, which AsyncTask runs only after
 * doInBackground has finished.
 */
package com.brarovex.topbirdringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page (7.html at the stream's scheme://host:port) and
 * reports its fields on the UI thread. A failed fetch reports onError, then
 * onStreamInfo(ShoutcastInfo.empty()).
 */
public class MetadataFetchTask extends MetadataTask<String, ShoutcastInfo> {

    /** The page that came back is not a status page; the data is the stream's address. */
    static final int NOT_STATUS_PAGE = -1;
    /** No connection or no answer; the data is the message. */
    static final int NO_CONNECTION = -2;
    /** The server answered with an HTTP error; the data is the stream's address. */
    static final int HTTP_ERROR = -3;

    public interface ResultListener {
        void onStreamInfo(ShoutcastInfo info);

        void onError(String data, int code);
    }

    private final ResultListener listener;
    private String errorData;
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // Keeps the scheme, host and port but drops the path and query, so a stream at port
            // 8000 under /stream asks for /7.html on port 8000. When no port is given, getPort is
            // -1 and the scheme's default port is used.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                // Shoutcast servers answer the status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Only codes of 400 and above count as HTTP errors; any other code goes on to read
                // the body.
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    return fail(HTTP_ERROR, uris[0]);
                }
                String page = read(connection.getInputStream());
                ShoutcastInfo info = parse(page);
                // A body that does not give seven fields, the first six of them numbers, counts as
                // NOT_STATUS_PAGE.
                return info != null ? info : fail(NOT_STATUS_PAGE, uris[0]);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(NO_CONNECTION, e.toString());
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The check is by identity, so only the instance that fail returned is treated as an
        // error.
        if (info == ShoutcastInfo.empty()) {
            listener.onError(errorData, errorCode);
        }
        listener.onStreamInfo(info);
    }

    private ShoutcastInfo fail(int code, String data) {
        errorCode = code;
        errorData = data;
        return ShoutcastInfo.empty();
    }

    /**
     * The status page's text is CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE, where the song title may hold commas; null for another page.
     */
    private static ShoutcastInfo parse(String page) {
        // Strips every tag, then splits into at most 7 parts so the title keeps its commas. For
        // example, "<body>3,1,10,100,2,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than 7 parts, such as a plain HTML page with no commas, means this is another
        // page.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the server declared.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
