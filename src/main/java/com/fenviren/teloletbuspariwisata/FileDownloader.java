/*
 * Downloads one file per request from a source URI to a local path on the IntentService worker
 * thread and reports each stage through local broadcasts: downloading, progress, downloaded,
 * cancelled or error. onHandleIntent reads the request extras, calls downloadFile, and broadcasts
 * the outcome. downloadFile holds a Wi-Fi lock and hands FileFetcher a DownloadListener, which
 * turns progress callbacks into broadcasts and answers with the cancel flag. Cancel requests are
 * matched in onStartCommand on the main thread against the volatile sourceUri and timestamp of the
 * current download. Every broadcast carries the extras of the request that caused it.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Intent action to cancel a file download.
     *
     * A matching request marks this service as cancelled, signals the active download
     * listener to stop, broadcasts a cancellation and stops the service. Requests are matched
     * by the <strong>From URI</strong> of the file; a request without a From URI always matches.
     *
     * If no Timestamp is provided with the request or was 0 in the original download request,
     * it will not be checked and matches will be made based on the From URI alone. Otherwise the
     * timestamp of the cancellation request must not be older than the service timestamp.
     *
     * @see #EXTRA_FROM_URI
     * @see #EXTRA_TIMESTAMP
     */
    public static final String ACTION_CANCEL = "com.fenviren.teloletbuspariwisata.FileDownloader.action.CANCEL";

    /**
     * Intent extra to define the source of the file to be downloaded.
     *
     * This extra is <strong>always required.</strong>
     */
    public static final String EXTRA_FROM_URI = "com.fenviren.teloletbuspariwisata.extra.FROM_URI";

    /**
     * Intent extra to define the destination for the downloaded file.
     *
     * If this is an existing directory, a file name is guessed from the source URI.
     * This extra is <strong>always required.</strong>
     */
    public static final String EXTRA_TO_PATH = "com.fenviren.teloletbuspariwisata.extra.TO_PATH";

    /**
     * Intent extra to define whether the downloaded file should overwrite an existing file
     * of the same name in the destination directory.
     *
     * If this extra is omitted, it will be considered <code>true</code>.
     */
    public static final String EXTRA_OVERWRITE = "com.fenviren.teloletbuspariwisata.extra.OVERWRITE";

    /**
     * Request extra used only to match cancellations; when absent it is read as 0, which turns the
     * timestamp check off.
     */
    public static final String EXTRA_TIMESTAMP = "com.fenviren.teloletbuspariwisata.extra.TIMESTAMP";
    /**
     * Passed unchanged to FileFetcher along with the MIME type list below.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.fenviren.teloletbuspariwisata.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenviren.teloletbuspariwisata.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Result extras added to progress and error broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.fenviren.teloletbuspariwisata.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.fenviren.teloletbuspariwisata.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE";

    /**
     * Broadcast actions, sent only through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.ERROR";

    /**
     * Set in onCreate, so broadcasts must not be sent before the service is created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * These three are volatile because onStartCommand reads or writes them on the main thread
     * while onHandleIntent and the listener use them on the worker thread.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Listener of the download in progress; each call to downloadFile replaces it, so a cancel
     * reaches only the latest download.
     */
    DownloadListener listener;

    public FileDownloader() {

        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Raising both flags makes the listener's next onProgress return true to FileFetcher.
        cancelled = true;

        if (listener != null)
        {
            listener.cancelled = true;
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents were already acted on in onStartCommand, but super.onStartCommand still
        // queues them, so they are dropped here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // An absent overwrite extra counts as true.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null)
        {
            // A missing URL or target path will make downloading impossible
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a download cancelled midway reports cancelled even though
        // downloadFile returned a file.
        if (cancelled)
        {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null result means an error broadcast has already been sent. When overwrite is false
        // and the file exists, this broadcast reports the existing file.
        if (downloadedFile != null)
        {
            broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL))
            {
                String requestFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the check. With a service timestamp of 1000, a
                // request stamped 999 does not match, while 1000 or 0 does.
                boolean matchesTimestamp = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;

                // A null From URI cancels whatever is running. An empty one never matches.
                if (requestFromUri == null || (requestFromUri.length() > 0 && requestFromUri.equals(sourceUri) && matchesTimestamp))
                {
                    cancelled = true;

                    if (listener != null)
                    {
                        listener.cancelled = true;
                    }
                    // Uses the running download's URI, not the request's. The worker thread sends
                    // another cancelled broadcast once downloadFile returns.
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }

        // Runs for every intent, so cancel requests are queued too and later ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromURI, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if (fromURI == null || toPath == null)
        {
            return null;
        }

        File file = new File(toPath);

        if (file.isDirectory())
        {
            String fileName = URLUtil.guessFileName(fromURI, null, null);
            if (fileName == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // If overwrite not true, return matched file
        if (!overwrite && file.exists())
        {
            // Returns without downloading or sending a downloading broadcast.
            return file;
        }

        // Keep Wi-Fi awake while the download is running
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // Acquire the lock
            if (wifiLock != null) {
                // Without reference counting, the single release in finally fully undoes the
                // acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException uoe)
                {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    uoe.printStackTrace();
                }
            }

            broadcastDownloading(fromURI, file.getAbsolutePath(), intent);
    
            // A copy, so the listener's progress broadcasts keep their own extras.
            listener = new DownloadListener(fromURI, new Intent(intent));
            // Blocks the worker thread until FileFetcher finishes, stops on cancel, or throws.
            FileFetcher.download(fromURI, file, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e)
        {
            e.printStackTrace();
            // The exception message may be null, in which case the error broadcast carries no
            // text.
            broadcastError(fromURI, e.getMessage(), intent);
            return null;
        } finally
        {
            // Release the lock
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }

        // Also reached after a cancelled download; the caller tells the two apart with the
        // cancelled flag.
        return file;
    }

    /**
     * Bridges FileFetcher callbacks to progress broadcasts and carries the per-download cancel
     * flag.
     */
    private final class DownloadListener implements FileFetcher.Listener
    {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until FileFetcher calls setTotalBytes, and progress broadcasts report that 0
         * until then.
         */
        private long totalBytes;
        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long currentBytes)
        {
            if (!cancelled)
            {
                broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
            }
            // Returning true asks FileFetcher to stop. No progress broadcast is sent once
            // cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressStep()
        {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

    }

    /**
     * Each broadcast helper first copies the request's extras, then overwrites the keys it sets.
     * Here EXTRA_TO_PATH becomes the resolved absolute path, including a guessed file name.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
        {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The path is the final file, which may be a pre-existing file when overwriting was disabled.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
        {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Both byte counts are longs, so receivers must read them with getLongExtra.
     */
    private void broadcastProgress(String fromUri, long currentBytes, long totalBytes, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
        {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent from both threads, so receivers may see it twice for one cancellation.
     */
    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
        {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * fromUri can be null here when the request lacked it.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
        {
            broadcast.putExtras(intent);
        }

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

}
