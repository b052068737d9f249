/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action
 * string: LOAD reads a file through a Playlist.PlaylistLoader with an optional staleness check,
 * EXPAND builds a fuller playlist from four string-array resources through a
 * Playlist.PlaylistExpander, and SAVE writes the current playlist back to a file. Each step
 * records its progress both in the status field and in shared preferences, so the static helpers
 * can query it from other components. The loaded or expanded playlist lives in a static field that
 * EXPAND and SAVE read. Cancellation arrives through onStartCommand, which runs on the main thread
 * and flags the loader or expander that is working at that moment.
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

public class Audio144584_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps it equal to the value persisted in preferences, and broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance; it is replaced only after a successful load
     * or expand, and EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Loader for the current load or save, replaced at the start of each one and kept in a field
     * so onStartCommand and onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander for the current EXPAND, kept in a field for the same cross-thread cancellation as
     * store.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand; checked after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;


    /**
     * @return the prefix portion of all playlist manager action strings.
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast string in this class starts with this prefix, while extra
        // keys use a shorter one.
        return "com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.";
    }





    public Audio144584_PlaylistManager() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("Audio144584_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here rather than at field initialisation because it needs the service context;
        // every broadcast below goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }



    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
                // With no extra, the limit is 86400000 ms, that is 24 hours; createLoadIntent
                // passes 0, which turns the staleness check off.
                final long maxAgeMillis = intent.getLongExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name never reaches the loader; the ERROR broadcast then carries
                // no FILENAME extra when the name was null.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Bail out if the playlist manager was cancelled
                if (cancelled || ((store != null) && store.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // The result is dropped even if a playlist was read, so currentPlaylist keeps
                    // its old value, although loadPlaylist has already notified AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist only here means a failed load leaves the
                        // previous playlist available to EXPAND and SAVE.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;  // Successfully loaded the playlist
                }
                else
                {
                    final Intent broadcastIntent = new Intent();
                    // A null result carries whatever status loadPlaylist left, for example STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell the reasons apart.
                    broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;  // Couldn't load the playlist
                }
            }
            else if ("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs an earlier LOAD or setCurrentPlaylist; without one it reports
                // ERROR_EXPANDING with neither filename nor id.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // All four ids default to 0, which is not a valid resource, so callers must supply
                // each of them before getStringArray runs.
                final int filesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty name; a null name still reads the flag,
                // and savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));


                // Report if the playlist manager was cancelled


                final Playlist expandedPlaylist;
                if (cancelled)
                {
                    // The cancel flag is tested before any resources are read, so a CANCEL that
                    // arrived during the load stops the expansion before it starts.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                }
                else if (playlist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before expanding, so a CANCEL or onDestroy on the
                        // main thread can stop it part way through.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] filesArray = res.getStringArray(filesResId);
                            final String[] titlesArray = res.getStringArray(titlesResId);
                            final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                            // Metadata is copied from the loaded playlist so the expanded one
                            // keeps its author, image, description and category; expand itself
                            // fills in the tracks.
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }


                // Bail out if the playlist manager was cancelled
                if ((expander != null) && expander.isCancelled())
                {
                    // The expander can be cancelled while expand runs; the result is then
                    // discarded, and the id captured earlier identifies the playlist in the error.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist here means a later SAVE writes the expanded
                        // version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }


                    if (save) {
                        // The save comes after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR, and the status
                        // moves EXPANDED, SAVING, SAVED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
                // With no current playlist or no filename this ends in ERROR_SAVING and an ERROR
                // broadcast.
                savePlaylist(playlist, filename);
            } else if ("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }



    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.CANCEL".equals(action))
            {

                // This runs on the main thread while the worker may still be inside loadFile or
                // expand, so the flags set here reach the running operation.
                cancelled = true;

                if (store != null)
                {
                    // The loader is stopped by setting its state directly, the expander through
                    // its cancel method.
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to the superclass below and so reaches
                // onHandleIntent, which ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Read status from shared preferences.
     * @return status from shared preferences, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name and key as setStatus; being static, it lets any ContextWrapper, such as
        // an Activity, read the status without binding to the service.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Set status in shared preferences
     * @param status status to set
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first so broadcasts sent right after use the new name; commit writes
        // synchronously, so a readStatus that follows sees the new value.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * These read the persisted status, which keeps its last value after the service stops.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }





















    /**
     * Creates an intent that makes this service load the playlist from the given file.
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent naming this class, so only this service handles it.
        final Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.LOAD", null, context, Audio144584_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // don't check for staleness and just load.
        return intent;
    }


    /**
     * Load a playlist from the specified file, unless it is older than MAX_AGE_MILLISECS.
     * @param filename the file to load the playlist from.
     * @param maxAgeMillis the maximum age, in milliseconds, of the file before it's considered stale
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null)
        {
            try
            {
                // The time is taken before the read, so the read itself does not add to the file's
                // age.
                final long now = System.currentTimeMillis();
                store.loadFile(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long age = now - store.lastModifiedMillis;
                    // Example with the 24-hour default: a file modified 25 hours ago has age
                    // 90000000, above 86400000, so it is STALE and null is returned; a
                    // modification time in the future gives a negative age and is also stale; a
                    // limit of 0 or less skips the check.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before the caller checks for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to give NOT_FOUND its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Write playlist to file
     * @param playlist playlist to write
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, a null name or an empty name all fall through to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // A new loader that wraps the playlist replaces store, and onDestroy leaves it alone
            // while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null)
            {
                try
                {
                    store.saveFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returning skips the error path; an IOException from saveFile falls through
                    // to it.
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }





    @Override
    public void onDestroy()
    {
        final Playlist.PlaylistLoader currentStore = store;
        // The loader is cancelled only when no save is under way, so a write in progress is left
        // to finish.
        if ((status != PlaylistStatus.SAVING) && (currentStore != null) && (currentStore.isPending() || currentStore.isRunning()))
        {
            currentStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }





    /**
     * The FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must allow
     * for either one being missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Lets other code supply a playlist, so EXPAND or SAVE can run without a LOAD first.
     */
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
}
