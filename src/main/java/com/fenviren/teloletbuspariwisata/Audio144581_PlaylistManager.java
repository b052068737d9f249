/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in memory and in
 * shared preferences, so other components can check progress through the static readStatus helpers
 * without a reference to the service. A load reads a file through Playlist.PlaylistLoader, rejects
 * it if it is too old, and publishes it as the static current playlist. An expand builds a new
 * playlist from four string-array resources on top of that current playlist and can then save it,
 * and a save writes the current playlist to a file. A cancel is acted on in onStartCommand on the
 * main thread, so it can stop a job that is already running on the worker thread.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144581_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the last status, so it outlives this service instance and can be
     * read from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager";

    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Shared by the action and broadcast names below; the extra keys use a shorter prefix, so this
     * prefix does not match them.
     */
    public static String getActionPrefix() {
        return "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.";
    }

    /**
     * These three are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist stays available after the service stops, for as long as the process
     * lives, and so later expand or save requests can reuse it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio144581_PlaylistManager() {
        super(Audio144581_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio144581_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for every failure and sets the status that explains why: NOT_FOUND,
     * ERROR_LOADING or STALE. It sets FRESH only when a playlist is actually returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader == null)
            return playlist;

        try {
            // The time is taken before the load, so the age is measured from when the request
            // began rather than from when the file finished reading.
            long now = System.currentTimeMillis();
            loader.loadFile(this, filename);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            // Example: with the default max age of 86,400,000 ms and a file modified 90,000,000 ms
            // ago, the age exceeds the limit and the result is STALE. A negative age, meaning a
            // modification time in the future, is also treated as STALE.
            long age = now - loader.lastModifiedMillis;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts it, so the
            // audio side has it by the time receivers react.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException ex) {
            // Do not log exception here
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a name in the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an error broadcast,
     * with no file touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist being written; onDestroy
        // reads the same field, and its SAVING check keeps it from cancelling this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.saveFile(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Broadcast playlist saved
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public static final String ACTION_LOAD = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_EXPAND = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_PLAYLIST_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_SAVE = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.action.CANCEL";
    public static final String EXTRA_STATUS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS";

    /**
     * Package-level access to the shared playlist that load and expand replace and that save
     * writes.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The in-memory field is set first because broadcastError reads it; commit() writes
     * synchronously, so a status queried right afterwards already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // Save in shared prefs and in memory variable
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString(SHARED_PREF_STATUS, status.name());
        editor.commit();
    }


    /**
     * These checks read the stored status, so they reflect the last step any instance reached,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        switch (readStatus(contextWrapper)) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        switch (readStatus(contextWrapper)) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends the current status name, so every caller sets the error status before calling this.
     * Null filename or id values are simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper depends on it and IntentService calls
        // onCreate before it delivers any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way, so a save in
        // progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before any checks, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is 24 hours, i.e. 86,400,000 ms; createLoadIntent
            // always sends 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // A cancel that arrives during the load wins over its result, even if a playlist was
            // read; the playlist is then not published and an error is broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                if (playlist != null) {
                    // Broadcast playlist loading completion
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success, so a failed load leaves the
                    // previous one in place.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else {
                // Broadcast that no playlist was loaded
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Includes the status set by loadPlaylist, so receivers can tell a missing file
                // from a stale or unreadable one.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            // An expand always starts from the playlist that an earlier load or setCurrentPlaylist
            // left in the shared field.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = playlist.id;

            // The caller must supply all four array resource IDs. The extras default to 0, and 0
            // is never a valid resource ID for getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename still passes this test ("".equals(null) is false), so with the flag
            // set, savePlaylist runs and reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {

                Resources resources = this.getResources();
                if (resources != null) {

                    // The id and name go into the constructor, and the other metadata is copied
                    // below, so the expanded playlist keeps the source playlist's details.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] fileArray = resources.getStringArray(filesResId);
                        String[] titleArray = resources.getStringArray(titlesResId);
                        String[] descriptionArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                        expander.description = playlist.description;
                        expander.tracksDirectory = playlist.tracksDirectory;
                        expander.imageUrl = playlist.imageUrl;
                        expander.extra = playlist.extra;

                        expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray)
                                .getPlaylist();

                    }
                }
            }

            // A cancel from onStartCommand during expand() takes precedence over any result that
            // expand produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // On success the status becomes EXPANDED, and AudioService is notified before the
                // broadcast goes out and before the shared playlist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Broadcast playlist expansion completion
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving happens after the expanded broadcast, so the status then moves on through
                // SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    // Save expanded playlist
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the shared field holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
            return;
        }
        // Nothing more to do here, because onStartCommand has already acted on the cancel before
        // this queued intent reached the worker.
        if (ACTION_CANCEL.equals(action)) {
            // See onStartCommand
            return;
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
     * behind the job already in the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel any pending or current operation
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is seen by the checks in onHandleIntent, while the loader state and
            // expander.cancel() reach the objects doing the work.
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // The superclass still queues the cancel intent, and it reaches the no-op branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
