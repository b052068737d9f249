/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records each
 * phase as a PlaylistStatus in private shared preferences and reports outcomes through local
 * broadcasts. Callers start it with an intent whose action picks the work, and onHandleIntent
 * dispatches to load, an inline expansion step, or save. A static current playlist links the
 * phases: a successful load or expansion replaces it, and expand and save read it. Cancel intents
 * arrive through onStartCommand on the main thread, which sets a volatile flag and marks the
 * loader and expander cancelled; onHandleIntent checks these after the work.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio144574_PlaylistManager extends IntentService {

    private static final String SERVICE_NAME = "Audio144574.PlaylistManager";
    private static final String ACTION_PREFIX
            = "com.fenviren.teloletbuspariwisata." + SERVICE_NAME;
    /**
     * ACTION_PREFIX also names the shared preferences file, so changing SERVICE_NAME or the prefix
     * means status stored under the old name is no longer read.
     */
    private static final String PREFERENCES = ACTION_PREFIX;

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    /**
     * These public actions are sent through LocalBroadcastManager, so only receivers registered
     * with it in this process get them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before widening. It
     * is the default age limit when an ACTION_LOAD intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Senders and receivers must build extra keys from this prefix, which differs from
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";

    /**
     * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy
     * read or change them on the main thread while onHandleIntent writes them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance. Expand and save read it, and a successful
     * load or expansion replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only in onStartCommand by a cancel intent. onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio144574_PlaylistManager() {
        super("Audio144574_PlaylistManager");
    }

    /**
     * Return an Intent to load a playlist in the service
     *
     * @param filename the file name of the playlist
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age is set to 0L, so loads started through this intent skip the staleness check.
        // Without the extra, onHandleIntent would apply the one-day default.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio144574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a full playlist
     *
     * @param filename               the file name of the playlist
     * @param maxAgeMillisec         the maximum age (in milliseconds) to detect stale
     *                               playlists. If 0, no checking for stale playlists will
     *                               be done.
     * @return the playlist, or null if the playlist could not be loaded
     */
    private Playlist load(String filename, long maxAgeMillisec) {
        // Outcome is written to the status: FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled
        // loader that has not failed sets none of these and returns null, leaving LOADING for
        // onHandleIntent to replace.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loadFile, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.loadFile(this,
                        filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with maxAgeMillisec 86,400,000: a file modified 25 hours before
                    // gives age 90,000,000, which is over the limit and yields STALE and null. A
                    // modification time after now gives a negative age, which is also treated as
                    // stale.
                    long age = now - loader.lastModifiedMillis;
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return (null);
                    }
                    // now load the actual playlist:
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * read status from private shared preferences.
     *
     * @param cw the calling activity or service (used for
     *           getSharedPreferences())
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Returns UNKNOWN when nothing is stored yet. Stored values are enum constant names, and
        // valueOf throws IllegalArgumentException for any other string, so renaming a constant
        // affects status saved earlier.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // get status from SharedPreferences
        SharedPreferences sp
                = cw.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    /**
     * returns the action prefix used to create the broadcast actions.
     *
     * @return String with the action prefix
     */
    static public String getActionPrefix() {
        // The trailing dot makes the result a prefix of every action and broadcast name built
        // here, for example ACTION_PREFIX + ".broadcast.ERROR".
        return (ACTION_PREFIX + ".");
    }

    /**
     * register the playlist as "current",
     * i.e. the playlist that is used when the service receives an
     * ACTION_EXPAND intent.
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * save a playlist via the service
     *
     * @param playlist the playlist to save
     * @param filename the filename to save to
     */
    private void save(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving replaces the shared loader field, so a cancel intent arriving now marks this
            // save loader as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return; // should never happen
            try {
                loader.saveFile(this,
                        filename);
                // save complete
                setStatus(PlaylistStatus.SAVED);

                // notify listeners via a broadcast intent
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid input or after an IOException. The error broadcast carries
        // ERROR_SAVING because the status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * store the current status of this service in shared preferences
     * so that it can be read with readStatus()
     *
     * @param status the status to store in shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences are written, because broadcastError and the
        // NOT_LOADED broadcast read this.status. commit writes synchronously, so readStatus in
        // another component sees the new value once this returns.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the status just before calling this.
     * The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistid) {
        // notify listeners via a broadcast intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * return the "current" playlist, i.e. the playlist whose
     * expansion is triggered by the service when receiving an
     * ACTION_EXPAND intent.
     *
     * @return the "current" playlist
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * ContextWrapper can poll progress without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so the broadcast manager is set before any
        // send.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while no save is in progress, so a running save is not
        // flagged on destruction.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel a currently running expander:
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxAgeMillisec;
        Playlist playlist;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0 here; the one-day default applies only to
                // intents built elsewhere.
                maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    playlist = load(filename, maxAgeMillisec);

                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is discarded with CANCELLED_LOADING and no LOADED broadcast. The
                    // expander field persists between intents in the same instance, so an earlier
                    // cancelled expansion also leads here.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // notify listeners via a broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            Audio144574_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // notify listeners via a broadcast intent
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by load.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand a playlist
                // retrieve parameters from intent:
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Missing resource id extras default to 0, which Resources rejects with a
                    // NotFoundException when the arrays are read.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test because "".equals(null) is
                    // false. save then rejects it, giving ERROR_SAVING after EXPANDED.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    // A cancel that arrived earlier is caught before any expander is created. The
                    // error broadcast carries the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        // first: load playlist arrays from resource files:
                        Resources res = getResources();
                        if (res != null) {
                            // second: expand playlist
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                // copy some characteristics:
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander is built from id and name only, so the other
                                // metadata is copied across to keep it in the expanded playlist.
                                expander.author = current.author;
                                expander.location = current.location;
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                // expand it
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // playlist has been expanded, let the AudioService know
                        AudioService.onPlaylistExpanded(playlist);
                        // notify listeners via a broadcast intent
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio144574_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast. It leaves the stored
                            // status at SAVED or ERROR_SAVING, not EXPANDED.
                            save(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save the current playlist to file
                // retrieve parameters from intent:
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment. If none is set, save reports
                // ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filename);
            }
        }
    }

    /**
     * support cancel intents that will stop load, save, or expand
     * actions
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents are acted on here on the main thread rather than waiting in the worker
        // queue, so they can reach work already running in onHandleIntent. super still queues the
        // intent, but onHandleIntent has no branch for ACTION_CANCEL and does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After marking the work cancelled, the service asks to be stopped, which leads to
            // onDestroy.
            stopSelf();
        }
        return (super.onStartCommand(intent, flags, startId));
    }
}
