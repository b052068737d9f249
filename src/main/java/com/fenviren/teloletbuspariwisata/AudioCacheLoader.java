/*
 * Loads a stored cache map on IntentService's worker thread, one intent at a time. It hands the
 * map to AudioCacheService.putCacheMap, then sends a local broadcast naming the outcome.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file (extra FILENAME) into AudioCacheService's registry and answers with
 * LOADED, FILE_NOT_FOUND or ERROR, FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The broadcast starts out as LOADED, and a caught exception only changes its action. A
        // failure therefore still sends exactly one broadcast, carrying the same extras.
        Intent broadcast = new Intent(BROADCAST_LOADED);
        try {
            // When read throws, putCacheMap is never reached, so the registry gets nothing for
            // this file.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (IOException e) {
            broadcast.setAction(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is echoed back to the receiver and defaults to false when the request omitted
        // it.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map stored in the file (FileNotFoundException when there is none).
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent, before any stream
        // needs closing.
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        } finally {
            // The stream is closed even when deserialization throws.
            in.close();
        }
    }
}
