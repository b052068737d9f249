/*
 * Background task that reads media tags from a bundled asset into a TrackInfo and hands the
 * result, or null on failure, to a TrackInfoListener in onPostExecute on the UI thread. The caller
 * opens the AssetFileDescriptor and passes it to execute; the task closes it.
 */
package com.fenviren.teloletbuspariwisata;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads a bundled track's tags.
public class AssetTrackInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read. The task owns it from here on and closes it in the
        // finally block, so the caller must not reuse it.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release and close run on success and on failure alike. Each IOException is only
            // logged, so a failing release still lets the descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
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
