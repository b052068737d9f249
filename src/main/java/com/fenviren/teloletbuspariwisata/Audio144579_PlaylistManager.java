/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, one at a time. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll progress through the static is...() helpers.
 * Results go out as local broadcasts. A loaded or expanded playlist is also kept in the static
 * currentPlaylist, and a later expand or save request reads it from there. A CANCEL request is
 * acted on in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * after each step.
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

public class Audio144579_PlaylistManager extends IntentService
{
    /**
     * Every broadcast action and request action begins with getActionPrefix(); the extra keys do
     * not, because they lack the Audio144579 segment.
     */
    static final String BC_ACTION_ERROR = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.ERROR";
    static final String BC_ACTION_PLAYLIST_EXPANDED = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BC_ACTION_PLAYLIST_LOADED = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BC_ACTION_PLAYLIST_NOT_LOADED = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BC_ACTION_PLAYLIST_SAVED = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BC_EXTRA_FILENAME = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME";
    private static final String BC_EXTRA_PLAYLIST_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BC_EXTRA_STATUS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS";
    private static final String INTENT_ACTION_CANCEL = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.action.CANCEL";
    private static final String INTENT_ACTION_EXPAND = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_LOAD = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_SAVE = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.action.SAVE";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_FILENAME = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist/setCurrentPlaylist; expand and save requests read their input from it.
     */
    private static Playlist currentPlaylist = null;
    private static final String PREFS_NAME = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes or reads them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    /**
     * Passes a maximum age of 0, which load treats as accepting a saved file of any age; a load
     * intent without this extra would get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio144579_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever the playlist is not accepted. On a stale file, a missing file or an
     * I/O failure it also sets a matching status, and onHandleIntent copies that status into its
     * PLAYLIST_NOT_LOADED broadcast. A cancelled loader returns null and leaves the status at
     * LOADING.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.loader.loadFile(this, filename);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // Example: with a one-day limit of 86400000, a file modified 3600000 ms ago is
                    // FRESH. A negative age, meaning a modification time in the future, counts as
                    // STALE unless the limit is non-positive.
                    long age = now - this.loader.lastModifiedMillis;
                    // A non-positive maximum age accepts the saved playlist regardless of its age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports UNKNOWN until some setStatus call has stored a value; otherwise it converts the
     * stored enum name back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp == null || !sp.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(sp.getString("STATUS", status.name()));
    }

    /**
     * For example, this yields the PREFS_NAME value followed by a dot, which is the leading part
     * of every action string above.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends PLAYLIST_SAVED only after saveFile returns normally. A null playlist, a null or empty
     * filename, or an IOException all lead to ERROR_SAVING plus an error broadcast.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.saveFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BC_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(BC_EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is written synchronously and a readStatus call
     * made right afterward sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads this.status, so callers must call setStatus with the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BC_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(BC_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BC_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any ContextWrapper
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expansion is counted as well, because an expand request can end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio144579_PlaylistManager() {
        super("Audio144579_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write can finish; any other pending or
        // running loader is marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // When the extra is missing, the limit defaults to 86400000 ms (24 × 60 × 60 ×
                // 1000, one day).
                long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = load(filename, maxAgeMillisecs);
                // Cancellation takes priority: even when a playlist was loaded, it is dropped and
                // neither stored nor announced.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BC_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so a receiver that
                        // calls getCurrentPlaylist sees the new value.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(BC_EXTRA_FILENAME, filename);
                        broadcast.putExtra(BC_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one load set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell these cases apart.
                    broadcast.putExtra(BC_EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(BC_EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist an earlier load or setCurrentPlaylist left
                // in the static field.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                // Each resource ID defaults to 0 when its extra is absent, and that 0 is passed
                // straight to getStringArray.
                int filesResID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Only an empty filename disables saving here. A null filename with the flag set
                // still reaches save, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources res = null;
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if ((res = getResources()) != null) {
                    this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.stationId);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        // Carry over the values that expansion does not rebuild
                        this.expander.saveDate = unexpandedPlaylist.saveDate;
                        this.expander.timeOffset = unexpandedPlaylist.timeOffset;
                        this.expander.listenerCount = unexpandedPlaylist.listenerCount;
                        this.expander.duration = unexpandedPlaylist.duration;
                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
                // If getResources returned null, the expander stays null and expandedPlaylist
                // stays null, so the request ends with ERROR_EXPANDING rather than
                // CANCELLED_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BC_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(BC_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so receivers learn of the
                        // new playlist before it is written, and a save failure is reported
                        // separately.
                        if (saveAfterExpanding) {
                            save(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The filename may be null; save handles that case by reporting ERROR_SAVING.
                save(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can stop loaders and expanders while the worker is
        // still inside onHandleIntent. The cancelled flag stays set for the life of this service
        // instance, so later requests delivered to it also end as cancelled.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super, which queues it, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
