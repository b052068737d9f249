package com.fenviren.teloletbuspariwisata;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache map: a CacheItem for each track URI. The downloaded files lie in the cache
 * directory under their relative names; the map is stored in the app's files with java.io
 * serialization (read by AudioCacheLoader, written by AudioCacheSaver and AudioCacheUpdater).
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheControl.StatusListener statusListener;
    FileDeleteListener fileDeleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage());
        }
        return map;
    }

    void write(OutputStream out) throws IOException {
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeObject(new HashMap<String, CacheItem>(items));
        objectOut.flush();
    }

    /**
     * Copy the other map's items into this one (the other's win).
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        item.state = state;
        report(key, item);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        item.downloaded = downloaded;
        report(key, item);
    }

    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        item.progress = progress;
        report(key, item);
    }

    public void setRelativePath(String key, String relativePath) {
        CacheItem item = obtain(key);
        item.fileName = relativePath;
        report(key, item);
    }

    public boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Full path of an item's file; a key that is no item is taken as a name relative to the directory.
     */
    public String getFullPath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null && item.fileName != null) ? item.fileName : key;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(ConnectivityHelper.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name for the source URI, prefixed with its hash so that equal names from different
     * addresses do not meet.
     */
    public String makeRelativePath(String src) {
        return Integer.toHexString(src.hashCode()) + "_" + URLUtil.guessFileName(src, null, null);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void report(String key, CacheItem item) {
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    public interface FileDeleteListener {
        void onFileDeleted(String key, String fullPath, boolean deleted);
    }
}
