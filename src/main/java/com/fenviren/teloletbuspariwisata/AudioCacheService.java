/*
 * Keeps the audio cache map for the current cache file and hands loading, saving, downloading and
 * per-item updates to helper services through intents. Their results come back as local broadcasts
 * to four inner receivers, which update the map and re-broadcast the outcome. A static registry
 * keyed by filename holds the maps, and startSave puts a map there under its filename before
 * starting the saver. loadingFilename and savingFilename drop duplicate requests and stale
 * results, and lastChangeTime against lastSaveTime decides whether a save is due. pendingDownloads
 * and activeDownloads keep the service in the foreground until every download it started has
 * ended; onCreate registers the receivers and onDestroy unregisters them before a final save.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that keeps the audio cache map, has it loaded and saved by helper services
 * and tracks the downloads of cached files.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Intent actions that onStartCommand dispatches on; the START and SET_ITEM branches do nothing
     * beyond getting the service started.
     */
    public static final String ACTION_START = "com.fenviren.teloletbuspariwisata.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.fenviren.teloletbuspariwisata.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.fenviren.teloletbuspariwisata.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.fenviren.teloletbuspariwisata.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE";
    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager, each tagged with
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.fenviren.teloletbuspariwisata.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys shared by this service's own intents and those of the helper services.
     */
    public static final String EXTRA_FILENAME = "com.fenviren.teloletbuspariwisata.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.fenviren.teloletbuspariwisata.extra.FROM_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH = "com.fenviren.teloletbuspariwisata.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.fenviren.teloletbuspariwisata.extra.STATUS";
    public static final String EXTRA_MERGE_AND_DELETE = "com.fenviren.teloletbuspariwisata.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.fenviren.teloletbuspariwisata.extra.ONLY_IF_CHANGED";
    /**
     * Shared-preferences file that holds not-found flags, each stored under PREFS_NOTFOUND
     * followed by the cache filename; preload reads them to skip files.
     */
    public static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_NOTFOUND = "notfound_";
    /**
     * Created lazily by putCacheMap; a ConcurrentHashMap, so it may be read and written from other
     * threads.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Empty means no cache file has been chosen yet, which setCurrentFile treats as the case that
     * carries the current items over.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose load is in flight, or empty when idle; loadFile drops a second
     * request for the same name and the loader receiver accepts CANCELLED, FILE_NOT_FOUND and
     * ERROR results only when they name this file.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is in flight, or empty when idle; startSave skips a repeat and
     * the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Wall-clock milliseconds of the last status change or merge; hasChanged compares it to
     * lastSaveTime, so a change at 1000 after a save at 900 counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Stamped when the saver reports SAVED for the file in savingFilename.
     */
    private long lastSaveTime;

    // Receivers
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each receiver is non-null only while registered with broadcastManager.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Gets every status change after statusForwarder has broadcast it, when set.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * A file to load once no save is in flight; cleared when that load starts.
     */
    private String pendingFilename = "";
    /**
     * Sources with a download in flight; null rather than empty once the last one is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads started by downloadAudio that have not yet ended; reaching zero saves the
     * map and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Listener for file delete requests
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String src, String fullPath, boolean deleted) {
            if (deleted) broadcastDeleted(src, fullPath);
            else broadcastErrorMessage(src, getString(R.string.unable_to_delete_file, fullPath));
        }
    };

    /**
     * Current cache map
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);

    /**
     * Listener for status change
     */
    private AudioCacheControl.StatusListener statusForwarder = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String src, CacheItem.CacheState status) {
            // Without this stamp, saveCurrentCache and saves requested with ONLY_IF_CHANGED would
            // skip the change.
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction(BROADCAST_STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so receivers need CacheState.valueOf to get it
            // back.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra("com.fenviren.teloletbuspariwisata.extra.FILE", src);
            broadcastManager.sendBroadcast(i);

            if (statusListener != null) statusListener.onStatusChanged(src, status);
        }
    };

    /**
     * Stores the map under filename, or removes the entry when map is null; null or empty names
     * are ignored. For example putCacheMap("a", null) drops the entry for "a" if there is one.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry == null)
            return;
        if (cacheMap != null)
            cacheRegistry.put(filename, cacheMap);
        else cacheRegistry.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before the first put, or when no map is stored under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null)
            return null;
        return cacheRegistry.get(filename);
    }

    /**
     * Ask the updater to mark an item as downloaded in the given cache file
     */
    private static void sendSetDownloaded(AudioCacheService service, String cacheFilename, String src, String fullPath, Intent prevIntent) {
        if (cacheFilename == null || cacheFilename.isEmpty())
            return;
        if (src == null || src.isEmpty())
            return;
        if (fullPath == null || fullPath.isEmpty())
            return;
        Intent i = new Intent("com.fenviren.teloletbuspariwisata.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
        if (prevIntent != null) {
            // Copying the downloader's extras first carries the autoplay flag and intent over; the
            // three puts that follow then overwrite any keys with the same names.
            i.putExtras(prevIntent.getExtras());
        }
        i.putExtra("com.fenviren.teloletbuspariwisata.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        i.putExtra("com.fenviren.teloletbuspariwisata.extra.KEY", src);
        i.putExtra("com.fenviren.teloletbuspariwisata.extra.PATH", fullPath);
        // Started as a foreground service, so on Android O and later the updater must call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(service, i);
    }

    /**
     * Save the current cache map
     */
    private void saveCurrentCache() {
        if (!hasChanged()) return;
        startSave(currentFilename, cacheMap);
    }

    /**
     * Make a note not to try to merge this file anymore
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean(PREFS_NOTFOUND + filename, true);
        editor.apply();
    }

    /**
     * Saves whether or not anything changed; explicit save requests and setCurrentFile use this
     * path.
     */
    private void saveCache(String toSave) {
        startSave(toSave, cacheMap);
    }

    /**
     * Start the process of loading the map
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || (filename.equals(loadingFilename)))
            return;
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(i);
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Switch to a new file
     */
    private void switchTo(String filename, boolean forceReload) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            newMap = new AudioCacheMap(fileDeleteListener);
            cacheMap = newMap;
            cacheMap.statusListener = statusForwarder;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // copy/replace listener
            newMap.fileDeleteListener = fileDeleteListener;
            newMap.statusListener = statusForwarder;
            // The identity check keeps a map from being merged into itself when the registry
            // already holds the current map.
            if (forceReload && cacheMap != null && newMap != cacheMap) newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        // Set on both paths, after the map switch, so the broadcasts that follow are matched
        // against the new file.
        currentFilename = filename;
    }

    /**
     * Adds a pending download to the set
     */
    private void addPending(String src) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(src);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Gives ConnectivityHelper a context before downloadAudio calls isAvailable.
        ConnectivityHelper.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification must name an existing channel; this low-importance
        // channel hides the download notification on the lock screen and turns off badge, lights
        // and vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure items and statuses are written to a map owned by this service and not to the
        // shared AudioCacheMap.EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(fileDeleteListener);
        }
        cacheMap.statusListener = statusForwarder;
        // Each receiver is registered only if not already present, so the same instance never
        // registers one twice; the filter lists the downloader actions the receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenviren.teloletbuspariwisata.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenviren.teloletbuspariwisata.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSave is not blocked.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadFile is not blocked.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenviren.teloletbuspariwisata.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenviren.teloletbuspariwisata.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Without a filename the save falls back to the current file; if both are empty,
            // startSave ignores the request.
            String toSave = intent.getStringExtra(EXTRA_FILENAME);
            if ((toSave == null || toSave.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                toSave = currentFilename;
            }
            // Defaults to false, so a plain save request always writes.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged && !hasChanged()) {
                ;
            } else {
                saveCache(toSave);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback for loads; loadFile ignores a name that is still null or empty.
            String toLoad = intent.getStringExtra(EXTRA_FILENAME);
            if ((toLoad == null || toLoad.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                toLoad = currentFilename;
            }
            loadFile(toLoad);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String src = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Missing OVERWRITE and AUTOPLAY extras default to false.
            boolean overwrite = intent.getBooleanExtra("com.fenviren.teloletbuspariwisata.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT");
            downloadAudio(src, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String src = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(src);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so results of the final save below never reach this
     * instance. savingFilename is cleared before saveCurrentCache, so a save of the same file
     * still in flight does not block it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            // The current map stays in the static registry, so its listeners are detached to keep
            // later callbacks from reaching the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Check whether the current map has changed
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merge the loaded cache map of the specified filename with the current map and delete its file
     */
    private static boolean mergeAndDelete(AudioCacheService service, String mergeFile) {
        // Refusing the current file keeps the file in use from being deleted.
        if ((mergeFile == null) || (mergeFile.length() <= 0) || mergeFile.equals(service.currentFilename))
            return false;
        // look for the requested map in the registry
        AudioCacheMap srcMap = getCacheMap(mergeFile);
        if (srcMap != null) {
            if (srcMap != null) {
                srcMap.fileDeleteListener = service.fileDeleteListener;
                srcMap.statusListener = service.statusForwarder;
                if (srcMap != service.cacheMap && service.cacheMap != null) {
                    srcMap.mergeFrom(service.cacheMap);
                }
                service.cacheMap = srcMap;
                // Registering the merged map under the current name means the next save writes it
                // to the current file.
                putCacheMap(service.currentFilename, service.cacheMap);
            }
            // delete the merged map file
            File mergeFilePath = service.getFileStreamPath(mergeFile);
            String fullPath = mergeFilePath.getAbsolutePath();
            if (mergeFilePath.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                    }
                });
                deleteTask.execute(fullPath);
            }
            // don't try to merge this file again
            markNotFound(service, mergeFile);
            if (mergeFile != null && mergeFile.length() > 0 && cacheRegistry != null)
                cacheRegistry.remove(mergeFile);
            return true;
        }
        return false;
    }

    /**
     * Get the notification builder, constructing it if needed
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Remove a pending download
     */
    private void removePending(String src) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(src);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Start the process of saving the cache map
     */
    private void startSave(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0) || map == null || filename.equals(savingFilename))
            return;
        Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Registers the map under the name before starting the saver, so the registry holds it
        // when the saver runs.
        putCacheMap(filename, map);
        i.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Decrement the active downloads count
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // all downloads are done: save the current map and leave the foreground
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Extract the filename from path/to/filename.ext
     */
    private static String baseName(String fullPath) {
        if (fullPath != null) {
            int slashPos = fullPath.lastIndexOf('/');
            if (slashPos < 0) slashPos = fullPath.lastIndexOf('\\');
            if (slashPos >= 0) fullPath = fullPath.substring(slashPos + 1);
        } else {
            fullPath = "";
        }
        return fullPath;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message, used when no specific text
     * is known.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenviren.teloletbuspariwisata.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * These delegates do nothing once onDestroy has set cacheMap to null.
     */
    public final void setProgress(String src, int value) {
        if (cacheMap != null) cacheMap.setProgress(src, value);
    }

    public final void setStatus(String src, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(src, status);
    }

    final void broadcastDownloaded(String src, String fullPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, src);
        i.putExtra(EXTRA_TO_PATH, fullPath);
        broadcastManager.sendBroadcast(i);
    }

    public final void setDownloadedFlag(String src, boolean isDownloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(src, isDownloaded);
    }

    /**
     * Returns true when the source is already pending, already cached on disk, or a download was
     * started. It returns false for a missing map, an empty source or no connectivity. The pending
     * check comes first so a repeat request neither starts a second download nor raises
     * activeDownloads.
     */
    public final boolean downloadAudio(String src, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(src)) return true;
        if (cacheMap == null || src == null || src.length() <= 0) {
            return false;
        }
        // A cache hit needs both a map entry and the file on disk; an entry whose file is missing
        // falls through to a fresh download.
        if (!overwrite) {
            if (cacheMap.isInCache(src)) {
                String fullPath = cacheMap.getFullPath(src);
                if (new File(fullPath).exists()) {
                    cacheMap.setStatus(src, CacheItem.CacheState.READY);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ALREADY_IN_CACHE);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, src);
                    i.putExtra(EXTRA_TO_PATH, fullPath);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }
        }
        // The status becomes QUEUED and a relative path is stored before the downloader starts, so
        // getFullPath already returns the target path sent below.
        if (ConnectivityHelper.isAvailable()) {
            cacheMap.setStatus(src, CacheItem.CacheState.QUEUED);
            // Make sure the directory exists
            new File(cacheMap.getDirectory()).mkdirs();
            String relativePath = cacheMap.makeRelativePath(src);
            cacheMap.setRelativePath(src, relativePath);
            Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
            i.putExtra(EXTRA_FROM_URI, src);
            i.putExtra(EXTRA_TO_PATH, cacheMap.getFullPath(src));
            i.putExtra("com.fenviren.teloletbuspariwisata.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", autoplay);
            // The downloader's broadcasts carry this name back, and FileDownloaderReceiver
            // compares it with currentFilename to set fromCurrent.
            i.putExtra("com.fenviren.teloletbuspariwisata.extra.AUDIO_CACHE_FILENAME", currentFilename);
            i.putExtra("com.fenviren.teloletbuspariwisata.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                i.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets false here; the caller's overwrite flag only decides
            // whether the cache-hit shortcut above is skipped.
            i.putExtra("com.fenviren.teloletbuspariwisata.extra.OVERWRITE", false);
            ArrayList<String> excludeTypes = new ArrayList<String>();
            // Responses of type text/html are listed as unacceptable to the downloader.
            excludeTypes.add("text/html");
            i.putStringArrayListExtra("com.fenviren.teloletbuspariwisata.extra.UNACCEPTABLE_MIME_TYPES", excludeTypes);
            // activeDownloads is raised before going foreground, so each started download is
            // matched by one later decrementActive. Every download reuses the same notification id
            // and so updates a single notification.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(i);
            addPending(src);
            return true;
        }
        return false;
    }

    final void broadcastDeleted(String src, String fullPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, src);
        i.putExtra(EXTRA_TO_PATH, fullPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * For a file that is neither current nor flagged as not found, asks the loader to load it with
     * MERGE_AND_DELETE. The result goes to mergeAndDelete through AudioCacheLoaderReceiver, or
     * flags the file on FILE_NOT_FOUND. A null filename is not allowed, because length() is called
     * on it first.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            // Check whether the file was marked as not found
            boolean notFound = false;
            // Same check as the outer if, so it always holds here.
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean(PREFS_NOTFOUND + filename, false);
                }
            }
            // check whether the file is already being edited (so that we don't cancel changes)
            if (!notFound && !filename.equals(currentFilename)) {
                // merge+delete this map into the current map
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(i);
            }
        }
    }

    final void broadcastErrorMessage(String src, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra("com.fenviren.teloletbuspariwisata.extra.FILE", src);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Ignores an empty name or the current file. With a current file, that file's map is
     * registered and saved before switching without a merge. With no current file yet, the switch
     * merges, so items added before any file was chosen carry over. With a null map the switch
     * also happens without a merge.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0)
            return;
        if (cacheMap != null) {
            // check whether the file is already being edited
            if (filename.equals(currentFilename))
                return;
            if (currentFilename != null && currentFilename.length() > 0) {
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            } else {
                // no current file yet, carry the current items over
                switchTo(filename, true);
                return;
            }
        }
        switchTo(filename, false);
    }

    /**
     * Check whether a given file is pending download
     */
    final boolean isPending(String src) {
        // False for a null source or when no download is pending.
        return (pendingDownloads != null && src != null && pendingDownloads.contains(src));
    }

    public final boolean download(String src) {
        // No overwrite and no autoplay.
        return downloadAudio(src, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items; the outcome comes back as a downloader CANCELLED
     * broadcast, which sets the state and releases the active count.
     */
    public final void cancelDownload(String src) {
        if (cacheMap != null && src != null && src.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(src);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // ask the downloader to cancel
                Intent i = new Intent("com.fenviren.teloletbuspariwisata.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, src);
                i.putExtra("com.fenviren.teloletbuspariwisata.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.fenviren.teloletbuspariwisata.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Returns true when the source is in the cache, even if its path is empty, and false
     * otherwise. An existing file is deleted in the background, and the map changes and DELETED
     * broadcast wait for the callback. A missing file is marked as not downloaded and READY at
     * once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String src) {
        if (cacheMap != null && src != null && src.length() > 0) {
            if (cacheMap.isInCache(src)) {
                final String fullPath = cacheMap.getFullPath(src);
                if (fullPath != null && fullPath.length() > 0) {
                    // Start background job to delete the file
                    if (new File(fullPath).exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(src, false);
                                    cacheMap.setStatus(src, CacheItem.CacheState.READY);
                                    broadcastDeleted(src, fullPath);
                                } else {
                                    broadcastErrorMessage(src, getString(R.string.unable_to_delete_file, fullPath));
                                }
                            }
                        });
                        deleteTask.execute(fullPath);
                        return true;
                    } else {
                        cacheMap.setDownloaded(src, false);
                        cacheMap.setStatus(src, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String src) {
        // Returns CacheItem.empty() rather than null when there is no map.
        return (cacheMap != null) ? cacheMap.getItem(src) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return (cacheMap != null) && cacheMap.hasItem(key);
    }

    public final boolean isInCache(String src) {
        return (cacheMap != null && cacheMap.isInCache(src));
    }

    public final String getCachePath(String key) {
        // Returns "" when there is no map.
        return (cacheMap != null) ? cacheMap.getFullPath(key) : "";
    }

    /**
     * Tells listeners that a load, or a preload merge, of filename finished.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Tells listeners that a save or load of filename was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Handles saver results, but only for the name in savingFilename, so results of superseded
     * saves are dropped. Each of SAVED, CANCELLED and ERROR clears savingFilename and then starts
     * any load kept in pendingFilename, so such a load starts only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenviren.teloletbuspariwisata.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction(BROADCAST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    // clear the filename so a new save can start
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    // clear the filename so a new save can start
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * fromCurrent is true when the broadcast names the current cache file. Events for other files
     * are still applied when the current map holds the source, and finished downloads for other
     * files are also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.AUDIO_CACHE_FILENAME");
            boolean fromCurrent = (cacheFilename != null) && cacheFilename.equals(currentFilename);
            if ("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String src = intent.getStringExtra(EXTRA_FROM_URI);
                if (src != null && src.length() > 0) {
                    if (fromCurrent || cacheMap.hasItem(src)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(src, CacheItem.CacheState.DOWNLOADING);
                        // Adding again is harmless, because the pending collection is a set.
                        addPending(src);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_DOWNLOADING);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, src);
                        i.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String src = intent.getStringExtra(EXTRA_FROM_URI);
                if (src != null && src.length() > 0) {
                    if (fromCurrent || cacheMap.hasItem(src)) {
                        String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(src, true);
                        cacheMap.setStatus(src, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before removePending, which would otherwise make isPending
                        // false and skip the decrement.
                        boolean decrement = fromCurrent || isPending(src);
                        removePending(src);
                        broadcastDownloaded(src, fullPath);
                        if (decrement) decrementActive();
                    }
                    // the download belongs to another cache file, so have that file updated
                    if (!fromCurrent) {
                        String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                        sendSetDownloaded(AudioCacheService.this, cacheFilename, src, fullPath, intent);
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String src = intent.getStringExtra(EXTRA_FROM_URI);
                if (src != null && src.length() > 0) {
                    if (fromCurrent || cacheMap.hasItem(src)) {
                        // Byte counts are narrowed to int for the progress bar; the notification
                        // id matches the one passed to startForeground, so the foreground
                        // notification is the one updated.
                        long progressBytes = intent.getLongExtra("com.fenviren.teloletbuspariwisata.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.fenviren.teloletbuspariwisata.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String toPathRef = (toPath != null) ? baseName(toPath) : "";
                        Notification notification = getNotificationBuilder().setContentText(toPathRef)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String src = intent.getStringExtra(EXTRA_FROM_URI);
                if (src != null && src.length() > 0) {
                    if (fromCurrent || cacheMap.hasItem(src)) {
                        // The item is marked CANCELLED whenever this map holds it, but the active
                        // count drops only for current-file or pending downloads.
                        cacheMap.setStatus(src, CacheItem.CacheState.CANCELLED);
                        if (fromCurrent || isPending(src)) {
                            // Remove this pending download and decrement the active count
                            removePending(src);
                            decrementActive();
                        }
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.FileDownloader.broadcast.ERROR".equals(action)) {
                String src = intent.getStringExtra(EXTRA_FROM_URI);
                if (src != null && src.length() > 0) {
                    if (fromCurrent || cacheMap.hasItem(src)) {
                        cacheMap.setStatus(src, CacheItem.CacheState.ERROR);
                        // Broadcasts the downloader's message with the source when one is given;
                        // otherwise it sends the generic error.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage).putExtra("com.fenviren.teloletbuspariwisata.extra.FILE", src);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (fromCurrent || isPending(src)) {
                            // Remove this pending download and decrement the active count
                            removePending(src);
                            decrementActive();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED with the merge flag goes to mergeAndDelete. Without it, the
     * result is used only if the name is still current, so loads of a file the user has switched
     * away from are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // merge the loaded map with this service's current map
                        if (AudioCacheService.mergeAndDelete(AudioCacheService.this, filename)) {
                            // Marks the merged map as changed, so the next saveCurrentCache writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Use this map as the current one
                        switchTo(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A preloaded file that does not exist is flagged so preload never asks for it
                // again; a normal load of the current file reports an error instead.
                if (mergeAndDelete) {
                    // Any further preload requests should be ignored
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a preload merge are silent and do not flag the file, so a later
                // preload tries it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that belong to other cache files. SAVED runs the
     * autoplay intent and broadcasts DOWNLOADED, releasing the active count only if the source is
     * still pending. CANCELLED and ERROR only release pending sources and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenviren.teloletbuspariwisata.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String src = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.KEY");
                if (src != null && src.length() > 0) {
                    String fullPath = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.PATH");
                    // Check for autoplay intent
                    boolean autoplay = intent.getBooleanExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Downloads already counted off in FileDownloaderReceiver are no longer
                    // pending, so they are not decremented a second time.
                    if (isPending(src)) {
                        removePending(src);
                        broadcastDownloaded(src, fullPath);
                        decrementActive();
                    } else {
                        broadcastDownloaded(src, fullPath);
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String src = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.KEY");
                if (src != null && src.length() > 0 && isPending(src)) {
                    removePending(src);
                    decrementActive();
                }
            } else if ("com.fenviren.teloletbuspariwisata.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String src = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.KEY");
                if (src != null && src.length() > 0 && isPending(src)) {
                    removePending(src);
                    decrementActive();
                }
            }
        }
    }
}
