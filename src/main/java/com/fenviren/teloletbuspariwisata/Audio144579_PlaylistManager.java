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
    private static Playlist currentPlaylist = null;
    private static final String prefsName = "com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, c, Audio144579_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist load(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist _plist = null;
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.loadFile(this, filename);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    long age = now - this.loader.lastModifiedMillis;
                    // A non-positive maximum age accepts the saved playlist regardless of its age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        _plist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(_plist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        _plist = null;
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return _plist;
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(prefsName, 0);
        if (sp == null || !sp.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(sp.getString("STATUS", status.name()));
    }

    public static String getActionPrefix() {
        return prefsName + ".";
    }

    static void setCurrentPlaylist(Playlist plist) {
        currentPlaylist = plist;
    }

    private void save(Playlist plist, String filename) {
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(plist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.saveFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BC_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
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

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(prefsName, 0);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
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

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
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
                long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = load(filename, maxAgeMillisecs);
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BC_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(BC_EXTRA_FILENAME, filename);
                        broadcast.putExtra(BC_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast2 = new Intent();
                    broadcast2.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast2.addCategory("android.intent.category.DEFAULT");
                    broadcast2.putExtra(BC_EXTRA_STATUS, this.status.name());
                    broadcast2.putExtra(BC_EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast2);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                int filesResID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename2 = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                boolean saveAfterExpanding = true;
                boolean z = !"".equals(filename2) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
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
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        // Carry over the values that expansion does not rebuild
                        playlistExpander.saveDate = unexpandedPlaylist.saveDate;
                        playlistExpander.timeOffset = unexpandedPlaylist.timeOffset;
                        playlistExpander.listenerCount = unexpandedPlaylist.listenerCount;
                        playlistExpander.duration = unexpandedPlaylist.duration;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast3 = new Intent();
                        broadcast3.setAction(BC_ACTION_PLAYLIST_EXPANDED);
                        broadcast3.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcast3.putExtra(BC_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast3);
                        if (!z) {
                            saveAfterExpanding = false;
                        }
                        if (saveAfterExpanding) {
                            save(expandedPlaylist, filename2);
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
                save(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
