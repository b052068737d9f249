/*
 * Runs on the IntentService worker thread. It finds the cache map for the given file name in three
 * steps: first the map AudioCacheService holds in memory, then the file read by AudioCacheLoader,
 * and failing both an empty map. It records the track under its key, writes the whole map back
 * through AudioCacheSaver.write, and broadcasts the result. Only an IOException from reading or
 * writing leads to ERROR.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a downloaded track (extra KEY, file PATH) in another cache map file
 * (extra AUDIO_CACHE_FILENAME), saves that file and answers with SAVED (KEY, PATH and the
 * AUTOPLAY extras) or ERROR (KEY). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "com.fenviren.teloletbuspariwisata.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.fenviren.teloletbuspariwisata.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fenviren.teloletbuspariwisata.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.fenviren.teloletbuspariwisata.extra.KEY";
    private static final String EXTRA_PATH = "com.fenviren.teloletbuspariwisata.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.fenviren.teloletbuspariwisata.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reuses the saver's notification and id, so only one cache notification shows while
        // either service runs.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast = new Intent(BROADCAST_SAVED);
        try {
            // The file is read only when no map for this name is registered in memory.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // An IOException other than FileNotFoundException skips the update and reaches
                    // the outer catch, which turns the broadcast into ERROR.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null); // no such file yet
                }
            }
            // Only the last path component is stored; for example, a path ending in
            // "/cache/song.mp3" is stored as "song.mp3".
            map.setRelativePath(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The full map is rewritten even when it came from memory, so the file matches what
            // was just set.
            AudioCacheSaver.write(this, filename, map);
            // PATH and the autoplay extras go on the broadcast only on success. The cast picks the
            // putExtra(String, Parcelable) overload for the generic getParcelableExtra result.
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            broadcast.setAction(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is put on both outcomes so a receiver can tell which track the answer is for.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
