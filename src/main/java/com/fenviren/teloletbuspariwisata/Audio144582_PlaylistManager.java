/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper. The loaded or expanded playlist sits in a static field shared across service
 * instances: expand reads it, replaces it with the result, and save writes it out. Cancel requests
 * are handled on the main thread in onStartCommand, which flags the instance and marks the active
 * loader or expander so the running step ends with a cancelled status.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio144582_PlaylistManager extends IntentService {
	/**
	 * Request actions come first; the broadcast actions below share the same prefix, which
	 * getActionPrefix returns, while the extra keys use a prefix without the Audio144582 segment.
	 */
	private static final String ACTION_LOAD = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by every load and save, so the main thread cancels whichever loader ran most
	 * recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static so the playlist outlives this instance; an IntentService stops after its queue drains
	 * and a later request gets a new instance.
	 */
	static private Playlist currentPlaylist = null;
	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; load and expand handling check it, and it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audio144582_PlaylistManager() {
		super("Audio144582_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, overriding the 24-hour
	 * default that applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio144582_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
        return "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.";
    }

	/**
	 * Deserializes a saved playlist file into a Playlist.
	 * 
	 * @param filename name of the playlist file to read
	 * @param maxAgeMillis maximum accepted file age; zero or less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The clock is read before loading, and the age is measured from that moment. Example: a
		// file modified 10 hours earlier has age 36,000,000 ms, which is within 86,400,000, so the
		// status is FRESH. The age >= 0 check rejects a modification time later than now. A
		// cancelled loader that has not failed sets no status and returns null, leaving the caller
		// to detect the cancellation. A stale file also returns null.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.loadFile(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModifiedMillis;
				
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) { // a non-positive max age accepts a file of any age
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
						
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * valueOf throws on a stored string that does not name a constant; only setStatus writes this
	 * key, and it stores enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   	String prefsName = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio144582_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input counts as a save failure and is broadcast as an error rather than
	 * thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Wrapping the playlist in the loader field while the status is SAVING lets onDestroy see
		// the write and leave it uncancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.saveFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent saved = new Intent();
				saved.setAction(ACTION_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saved);
				
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns. Callers set
	 * the status before broadcasting because the broadcasts copy it into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

	   	String prefsName = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so setStatus must run first; either argument may be null and is then
	 * omitted.
	 */
	private void broadcastError(String filename, String id) {
		Intent error = new Intent(); 
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(error);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they still answer after the
	 * instance has been destroyed.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* ======== Service class methods ======== */
	
	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this LocalBroadcastManager and stays within the app's
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is left alone so that a write already in progress can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 86,400,000 milliseconds = 24 hours

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Catches a cancel from either path: the instance flag, or a loader or
					// expander marked cancelled by onStartCommand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				
					if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent(); 
							playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					}
					else {
						// The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or
						// LOADING if the loader stopped without reporting failure or cancellation.
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				}
				else {
					// A missing or empty filename is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// A local copy, so the source stays fixed even if setCurrentPlaylist replaces the
				// static field during expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String oldId = sourcePlaylist.id;
					// The four array resource IDs default to 0 and are passed to getStringArray as
					// they are, so callers must supply them all.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME); // the file to save the expanded playlist to
					// Saving after expansion needs both the flag and a non-empty filename.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // get after-expand-save flag
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source's id and name, takes the
							// remaining metadata from the source, and builds the new playlist from
							// the four parallel resource arrays.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;			
								expander.category = sourcePlaylist.category;
								expander.created = sourcePlaylist.created;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					// A cancel that arrives during expand() is reported against the source
					// playlist's id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist before the static field is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(ACTION_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						
						// When saving follows, the status moves from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the last load, expand or setCurrentPlaylist left in the
				// static field.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME); // get filename
				
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	} 
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) { // handle cancellation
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
}
