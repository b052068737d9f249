/*
 * An IntentService that handles each intent on its worker thread. It looks up the in-memory map
 * that AudioCacheService holds for the given file name, serializes it into the app's private file
 * of that name through write, and reports the outcome with a local broadcast. AudioCacheUpdater
 * reuses both the notification and write.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.Notification;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map AudioCacheService registered under the extra FILENAME to that file and
 * answers with SAVED or ERROR, FILENAME echoed. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.fenviren.teloletbuspariwisata.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.fenviren.teloletbuspariwisata.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes foreground in onCreate, before any intent is handled. It uses the same
        // notification id as AudioCacheUpdater, so the two services share one notification slot.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The broadcast starts out as SAVED and switches its action only when the write throws
        // IOException.
        Intent broadcast = new Intent(BROADCAST_SAVED);
        try {
            write(this, filename, AudioCacheService.getCacheMap(filename));
        } catch (IOException e) {
            broadcast.setAction(BROADCAST_ERROR);
        }
        // Every category on an intent must appear in a receiver's filter, so listeners must add
        // CATEGORY_DEFAULT to theirs.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification of the foreground services that write cache map files.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        // The finally block closes the stream even when serialization throws, and the exception
        // still reaches the caller.
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }
}
