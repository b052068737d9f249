package com.fenviren.teloletbuspariwisata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Fetches a live stream's SHOUTcast status page (7.html on the stream's server) and parses its
// body: currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
public class LoadMetadataTask extends InfoLoadTask<String, StreamMetadata> {

    // Called on the UI thread. After an error, onItemLoaded follows with StreamMetadata.empty().
    public interface Callback {
        void onItemLoaded(StreamMetadata result);

        // cause -1: no status page there, -2: the server could not be reached, -3: bad values
        void onLoadError(String url, int cause);
    }

    static final int BAD_PAGE = -1;
    static final int NOT_FETCHED = -2;
    static final int BAD_RESULT = -3;
    private static final int MAX_PAGE_BYTES = 16384;    // a server that streams instead is cut off

    private final Callback callback;
    private String url;
    private int errorCause;

    public LoadMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            URL stream = new URL(url);
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCause = NOT_FETCHED;
            return null;
        }
        String lower = page != null ? page.toLowerCase(Locale.US) : "";
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start == -1 || end == -1) {
            errorCause = BAD_PAGE;
            return null;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            errorCause = BAD_PAGE;
            return null;
        }
        try {
            return new StreamMetadata(parse(fields[0]), parse(fields[1]), parse(fields[2]),
                    parse(fields[3]), parse(fields[4]), parse(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            errorCause = BAD_RESULT;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result == null) {
            callback.onLoadError(url, errorCause);
            result = StreamMetadata.empty();
        }
        callback.onItemLoaded(result);
    }

    private static int parse(String field) {
        return Integer.parseInt(field.trim());
    }

    // the page, null if the server answers without it
    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        try {
            // SHOUTcast serves the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;    // no status page there
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
