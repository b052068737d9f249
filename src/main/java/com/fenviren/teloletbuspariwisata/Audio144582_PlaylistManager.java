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
	private static final String ACTION_LOAD = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_LOAD_ERROR = "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager lbm;
	private volatile Playlist.PlaylistLoader plfDeserializer;
	static private Playlist plSessionCopy = null;
	
	private volatile Playlist.PlaylistExpander plfExpander;
	private volatile boolean cancelled;
	
	public Audio144582_PlaylistManager() {
		super("Audio144582_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio144582_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
        return "com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.";
    }

	/**
	 * Deserializes a saved playlist file into a Playlist.
	 * 
	 * @param filename name of the playlist file to read
	 * @param maxAgeMillis maximum accepted file age; zero or less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlistCopy = null;

		plfDeserializer = new Playlist.PlaylistLoader();
		if (plfDeserializer != null) {
			try {
				long now = System.currentTimeMillis();
				
				plfDeserializer.loadFile(this, filename);
				
				if (!plfDeserializer.isCancelled() && !plfDeserializer.hasFailed()) {
					long age = now - plfDeserializer.lastModifiedMillis;
				
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) { // a non-positive max age accepts a file of any age
						playlistCopy = plfDeserializer.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlistCopy);
						
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (plfDeserializer.hasFailed()) {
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
		
		return playlistCopy;
	}
	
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
		Audio144582_PlaylistManager.plSessionCopy = playlist;
	}
	
	private void savePlaylist(Playlist playlistCopy, String input) {
		if (playlistCopy == null || input == null ||  "".equals(input)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(input, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		plfDeserializer = new Playlist.PlaylistLoader(playlistCopy);
		if (plfDeserializer != null) {
			try {
				plfDeserializer.saveFile(this, input);
				setStatus(PlaylistStatus.SAVED);

				Intent saved = new Intent();
				saved.setAction(ACTION_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, input);
				lbm.sendBroadcast(saved);
				
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(input, null);
			}
		}
	}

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

	private void broadcastError(String filename, String id) {
		Intent error = new Intent(); 
		error.setAction(ACTION_LOAD_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		lbm.sendBroadcast(error);
	}
	
	static Playlist getCurrentPlaylist() {
		return plSessionCopy;
	}
	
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
		lbm = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && plfDeserializer != null && (plfDeserializer.isPending() || plfDeserializer.isRunning())) {
			plfDeserializer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (plfExpander != null && (plfExpander.isPending() || plfExpander.isRunning())) {
			plfExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 86,400,000 milliseconds = 24 hours

				if (filename != null && !"".equals(filename)) {
					Playlist playlistCopy = loadPlaylist(filename, maxAge);
					
					if (cancelled || (plfDeserializer != null && plfDeserializer.isCancelled()) || (plfExpander != null && plfExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				
					if (playlistCopy != null) {
						if (playlistCopy != null) {
							Intent playlistLoaded = new Intent(); 
							playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							plSessionCopy = playlistCopy;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
							lbm.sendBroadcast(playlistLoaded);
						}
					}
					else {
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						lbm.sendBroadcast(playlistNotLoaded);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistCopy = null;
				Playlist playlistCopyExpanded = plSessionCopy;
				if (playlistCopyExpanded != null) {
					String oldId = playlistCopyExpanded.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME); // save expanded mix filename
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // get after-expand-save flag
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCopyExpanded.id);
						return;
					}
					else if (playlistCopyExpanded != null) {
						Resources resources = getResources();
						if (resources != null) {
							plfExpander = new Playlist.PlaylistExpander(playlistCopyExpanded.id, playlistCopyExpanded.name);
							
							if (plfExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								plfExpander.description = playlistCopyExpanded.description;
								plfExpander.author = playlistCopyExpanded.author;			
								plfExpander.category = playlistCopyExpanded.category;
								plfExpander.created = playlistCopyExpanded.created;
								
								playlistCopy = plfExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					if (plfExpander != null && plfExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}

					if (playlistCopy != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlistCopy);

						if (playlistCopy != null) {
							Intent expandedMixCreated = new Intent();
							expandedMixCreated.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedMixCreated.addCategory(Intent.CATEGORY_DEFAULT);
							plSessionCopy = playlistCopy;
							expandedMixCreated.putExtra(EXTRA_PLAYLIST_ID, playlistCopy.id);
							lbm.sendBroadcast(expandedMixCreated);
						}
						
						if (save) {
							savePlaylist(playlistCopy, filename);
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
				setStatus(PlaylistStatus.SAVING);

				Playlist playlistCopy = plSessionCopy;
				String input = intent.getStringExtra(EXTRA_FILENAME); // get filename
				
				savePlaylist(playlistCopy, input);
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
				if (plfDeserializer != null) {
					plfDeserializer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (plfExpander != null) {
					plfExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
