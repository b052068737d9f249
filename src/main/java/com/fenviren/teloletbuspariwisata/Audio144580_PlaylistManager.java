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
 * Audio144580_PlaylistManager is an IntentService that controls playlist loading, expanding and saving.
 * All of this work is performed on its worker thread.
 */
public class Audio144580_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager; // used to broadcast availability of playlists
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the current status of the playlist
    private volatile boolean cancelled; // set to true when a CANCEL intent has been received
    private volatile Playlist.PlaylistLoader playlistLoader; // used to load and save playlists
    private volatile Playlist.PlaylistExpander playlistExpander; // used to expand playlist
    private static Playlist loadedPlaylist; // the most recently loaded or expanded playlist
    
    /**
     * Creates an intent that asks this service to load a playlist
     * @param context the context from which the LOAD intent will be launched
     * @param filename the filename for the playlist to be loaded
     * @return the new Intent created
     */
    static Intent createLoadIntent(Context context, String filename) {   
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.LOAD", null,
                context, Audio144580_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
        
    /**
     * Loads a playlist from a file
     * @param filename filename of playlist to load
     * @param maxAgeInMillis the oldest playlist that can be loaded (in millisecs); if this value
     * is 0 ignore it, and load the playlist regardless of age
     * @return the loaded playlist, otherwise null if loading could not be performed
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        playlistLoader = new Playlist.PlaylistLoader(); // instantiate file loader in order to load playlist
        Playlist playlist = null;

        if (null != playlistLoader) {
            try {
                long currentMillis = System.currentTimeMillis(); // use current timestamp for use with playlist-age comparisons

                playlistLoader.loadFile(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // loading did not complete; a failure is a loading error (a cancel is reported by the caller)
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // check the age of the playlist to see if we should load it
                    long playlistAge = currentMillis - playlistLoader.lastModifiedMillis;
                    if ((maxAgeInMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeInMillis))) {
                        // don't load the stale playlist
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // sync the loaded playlist with the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Gets the current status of the playlist from shared preferences.
     * 
     * @param contextWrapper The context of the caller. Will not hold onto references
     *   to keep safe from Activity leaks.
     * @return The current status of the playlist.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistSharedPreferences = contextWrapper.getSharedPreferences(
                "com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager", MODE_PRIVATE);
        
        if (null != playlistSharedPreferences && playlistSharedPreferences.contains("STATUS")) {
            returnPlaylistStatus = PlaylistStatus.valueOf(playlistSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return returnPlaylistStatus;
    }
    
    public static String getActionPrefix() {
        return "com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.";
    }
    
    public Audio144580_PlaylistManager() {
        super("Audio144580_PlaylistManager"); // worker thread
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        // always call super.onCreate() first
        super.onCreate();
        
        // will need this in various places
        broadcastManager = LocalBroadcastManager.getInstance(this); 
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // tell the running workers to stop; threads are not interrupted,
        // the workers stop on their next pass
        if ((PlaylistStatus.SAVING != status) && (null != playlistLoader)) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        // always call super.onDestroy() last
        super.onDestroy();
    }
    
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     * Whenever an Intent connects to this service, it gets passed an intent
     * (LOAD, EXPAND, SAVE, CANCEL) which this procedure interprets.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // get the filename from the extras field; it will be needed by the rest of the load steps
                final String filename = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
                final long maxAgeInMillis = intent.getLongExtra(
                        "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // one day by default

                if (null == filename || "".equals(filename)) {
                    // nothing to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    if (cancelled || ((null != playlistLoader) && playlistLoader.isCancelled())
                            || ((null != playlistExpander) && playlistExpander.isCancelled())) {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // make a broadcast indicating that the playlist has been loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename); // use this to identify a specific set of playlist data
                        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID", playlist.id); // echo back to sender in case they need it
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // indicate that no playlist was loaded because this was an old playlist, or there was an error
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS", status.name()); // can elicit specific error status
                        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename); // echo back to sender in case they need it
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist filePlaylist = loadedPlaylist;

                if (null == filePlaylist) {
                    // there is no loaded playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    final String filePlaylistId = filePlaylist.id;
                    final int filesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", 0); // resource id of array of files
                    final int titlesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", 0); // resource id of array of file titles
                    final int descriptionsResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); // resource id of array of file descriptions
                    final int trackTypesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); // resource id of array of track types
                    final String filename = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false
                            : intent.getBooleanExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filePlaylistId);
                        return;
                    } else {
                        final Resources resources = getResources();

                        if (null != resources) {
                            // build the playlist from the resource arrays;
                            // the expanded playlist keeps the id of the playlist it's expanding
                            playlistExpander = new Playlist.PlaylistExpander(filePlaylist.id, filePlaylist.sourceUrl);

                            if (null != playlistExpander) {
                                final String[] arrayOfFiles = resources.getStringArray(filesResId);
                                final String[] arrayOfTitles = resources.getStringArray(titlesResId);
                                final String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] arrayOfTrackTypes = resources.getStringArray(trackTypesResId);

                                // set the other attributes of the expanded playlist
                                playlistExpander.name = filePlaylist.name;
                                playlistExpander.album = filePlaylist.album;
                                playlistExpander.author = filePlaylist.author;
                                playlistExpander.genre = filePlaylist.genre;
                                playlist =
                                    playlistExpander
                                            .expand(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes)
                                            .getPlaylist();
                            }
                        }
                    }

                    if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filePlaylistId);
                    } else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (null != playlist) {
                                // make a broadcast indicating that the playlist has been expanded:
                                // this allows the listener to get the expanded playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            if (saveAfterExpanding) {
                                // if we need to save the expanded playlist, then do that now
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, filePlaylistId);
                        }
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // get the filename from the extras field; it will be needed by the rest of the save steps
                final String filename = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.CANCEL".equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand()
            }            
        }
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     * A CANCEL intent stops whatever worker is presently running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.CANCEL".equals(action)) {                
                // stop working; and kill this service
                cancelled = true;

                // if the playlistLoader is around, tell it to stop
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                // if the playlistExpander is around, tell it to stop
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // stop the service
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves a playlist to a file
     * @param playlist the in-memory playlist to be saved
     * @param filename name of the file to store
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist); // instantiate file loader in
                                                            // order to save playlist
            
            if (null == playlistLoader) {
                // no loader to save with
            } else {
                // save the expanded playlist and send a notification
                try {
                    playlistLoader.saveFile(this, filename);
                    
                    // set the current playlist status
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast that the playlist was successfully saved
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();

                    // we'll record the error below
                }

                // error saving
                setStatus(PlaylistStatus.ERROR_SAVING);

                // broadcast that the playlist was not successfully saved
                broadcastError(filename, null);
            }
        }        
    }

    /**
     * Sets the current status of the playlist
     * @param newStatus The status to set the current playlist status to.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences playlistSharedPreferences = getSharedPreferences(
                "com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager", MODE_PRIVATE);
        
        if (null != playlistSharedPreferences) {
            SharedPreferences.Editor playlistEditor = playlistSharedPreferences.edit();
            
            if (null != playlistEditor) {
                playlistEditor.putString("STATUS", newStatus.name());
                playlistEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current playlist status.
     * @param filename the filename of the playlist queued up, if it exists. Can be null.
     * @param playlistId the id of the playlist queued up, if it exists. Can be null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS", status.name()); // may elicit specific error status
        if (null != filename) broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId) broadcastIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This returns the most recently loaded or expanded playlist.<br>
     * NOTE: this should only be called
     * after a playlist load or expand broadcast is received, otherwise the
     * playlist may be null or out-of-date.
     * @return the most recently loaded or expanded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Convenience method to check if playlist is expanding
     * @param contextWrapper the calling context
     * @return true if expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentPlaylistStatus = getStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == currentPlaylistStatus);
    }
    
    /**
     * Convenience method to check if playlist is loading or expanding
     * @param contextWrapper the calling context
     * @return true if loading or expanding, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentPlaylistStatus = getStatus(contextWrapper);
        return ((PlaylistStatus.LOADING == currentPlaylistStatus) || (PlaylistStatus.EXPANDING == currentPlaylistStatus));
    }
    
    /**
     * Convenience method to check if playlist is saving or expanding
     * @param contextWrapper the calling context
     * @return true if saving or expanding, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentPlaylistStatus = getStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == currentPlaylistStatus) || (PlaylistStatus.EXPANDING == currentPlaylistStatus));
    }
    
    /**
     * Sets the playlist held by this manager to the passed in playlist
     * @param playlist playlist to use as current playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
