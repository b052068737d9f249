/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread and hands the TrackInfo,
 * or null when the source cannot be read, to the listener on the UI thread.
 */
package com.fenviren.teloletbuspariwisata;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a track given by a file path or a URL.
public class FileTrackInfoTask extends InfoLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public FileTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isWebUri(uri)) {
                // Web URIs go through the overload that takes request headers, here an empty map;
                // anything else is opened as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Any failure to open or read the source reaches the listener as null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
