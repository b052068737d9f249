/*
 * Runs playlist loading, expansion and saving on a background worker thread, one queued request at
 * a time, and reports each outcome as a local broadcast. Cancel requests take effect at once on
 * the main thread, through flags and the loader or expander that the worker is using. A successful
 * load or expand stores the playlist in a static field shared by every instance of the service,
 * and later expand and save requests read from it, so a load must come first. Each phase writes
 * its status to a volatile field and to shared preferences, so other components can read progress
 * through the static helpers without binding to the service. Loaded and expanded playlists are
 * also passed to AudioService.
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

public class Audio144577_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name, and also the name of the shared preferences file
     * that holds the status.
     */
    private static final String PACKAGE_NAME = "com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager";

    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra";

    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";

    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";

    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * Preferences key for the status, stored as the enum constant's name.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance. An IntentService stops once its
     * queue is empty, and later expand or save requests still need the playlist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. The same field holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value most recently written to preferences by setStatus. broadcastError reads it
     * to report the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request and read by the worker thread between steps.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist skip its freshness check, so an existing file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio144577_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio144577_PlaylistManager() {
        super("Audio144577_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled by setting its state field directly. The expander is cancelled in
     * every status, including SAVING.
     */
    @Override
    public void onDestroy() {
        // We can't abort during save
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Cancel is handled here because onStartCommand runs on the main thread as soon as the intent
     * arrives. onHandleIntent would only see it after all earlier queued work had finished. The
     * intent still goes to super, so it is queued and later ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast that carries the filename as given.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load and takes priority over its result. A
                    // loaded playlist is then dropped, even though loadPlaylist may already have
                    // passed it to AudioService.
                    if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The playlist is null here without a cancel or an exception reaching
                            // this method. The status set by loadPlaylist, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, tells receivers why.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so that a concurrent setLoadedPlaylist cannot change the
                // playlist partway through this request.
                final Playlist plToExpand = loadedPlaylist;
                if (plToExpand != null) {
                    final String plToExpandID = plToExpand.id;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    // Each id defaults to 0, which names no resource, so callers must supply all
                    // four array ids for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test here, and savePlaylist later
                    // reports it as ERROR_SAVING.
                    final boolean saveExpanded = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded;
                    // A cancel that arrived before expansion started ends the request at once,
                    // without creating an expander.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plToExpand.id);
                        return;
                    } else if (plToExpand != null) {
                        expanded = null;
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the loaded playlist's id and name and
                            // copies its author, website, description and language. expand then
                            // takes the four parallel string arrays.
                            expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descrResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = plToExpand.author;
                                expander.website = plToExpand.website;
                                expander.description = plToExpand.description;
                                expander.language = plToExpand.language;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    } else {
                        expanded = null;
                    }

                    // Cancellation during expand takes priority over any result it returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plToExpandID);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first. The broadcast then replaces
                            // loadedPlaylist with the expanded one, and only after that is it
                            // optionally saved, so the SAVED broadcast follows EXPANDED.
                            AudioService.onPlaylistExpanded(expanded);
                            broadcastPlaylistExpanded(expanded);

                            if (saveExpanded) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plToExpandID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently held statically. savePlaylist sets SAVING
                // again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist plToSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(plToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, it is handled in onStartCommand
            }
        }
    }

    /**
     * Age is measured from the moment loading started. For example, start 1,000,000 and
     * lastModifiedMillis 900,000 give an age of 100,000 ms, which is FRESH under the one-day
     * default. With maxAge 50,000 the same file is STALE and null is returned. A modification time
     * in the future gives a negative age and counts as stale unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.loadFile(this, filename);
                // If the loader was cancelled without failing, the status stays LOADING and null
                // is returned, and the caller detects the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = start - loader.lastModifiedMillis;
                    if (maxAge <= 0
                        || ((age >= 0) && (age <= maxAge))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
            && (filename != null)
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field means onDestroy sees the saving loader, and skips it only
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.saveFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The static playlist is set before the broadcast is sent, so a receiver calling
     * getLoadedPlaylist gets the new one. The intent itself carries only the filename and id.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus before calling this.
     * Filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio144577_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads from preferences, so it works from any context whether or not the service is running,
     * and returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * commit writes synchronously, so a readStatus on another thread sees the new value once this
     * returns. The value persists after the service stops, so a process killed mid-load leaves
     * LOADING stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks read the persisted status, not the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING)
               || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING)
               || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Receivers can match on this prefix to recognise this service's broadcast actions.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }
}
