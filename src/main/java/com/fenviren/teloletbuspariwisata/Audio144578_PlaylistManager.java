/*
 * Runs playlist work on an IntentService's background worker. Each intent's action picks one job:
 * load a playlist from a file, expand the current playlist from string-array resources, or save it
 * to a file. Every step records a status in a volatile field and in private shared preferences, so
 * other components can poll it through the static helpers without binding. Results go out as local
 * broadcasts that carry the filename, the playlist id or the failing status. The loaded or
 * expanded playlist is kept in a static field that all callers share, and a cancel intent handled
 * on the main thread flags the loader and expander the worker may be using.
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

public class Audio144578_PlaylistManager extends IntentService {

	private static final String EXTRA_PREFIX = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra";

	private static final String PREFS_NAME = "com.fenviren.teloletbuspariwisata.Audio144578.PlaylistManager";

	private static final String ACTION_PREFIX = "com.fenviren.teloletbuspariwisata.Audio144578.PlaylistManager.action";

	private static final String BROADCAST_PREFIX = "com.fenviren.teloletbuspariwisata.Audio144578.PlaylistManager.broadcast";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	private static final String ACTION_LOAD = "com.fenviren.teloletbuspariwisata.Audio144578.PlaylistManager.action.LOAD";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "."
			+ "PLAYLIST_NOT_LOADED";

	private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

	private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";

	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

	private static final String ERROR = BROADCAST_PREFIX + ".ERROR";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	public Audio144578_PlaylistManager() {
		super("Audio144578_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Builds a load request for the given file. Its max age of zero turns off the staleness check
	 * in loadPlaylist, so an old saved file is still accepted, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio144578_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Holds the last status written by setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status;

	private volatile boolean cancelled;

	/**
	 * Replaced by the worker for each load or save, and read from the main thread by
	 * onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Created for each expand request; a cancel intent calls cancel on it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Shared by every instance and caller. A successful load or expand replaces it, and expand and
	 * save both work from it.
	 */
	private static Playlist currentPlaylist;

	{
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the loaded playlist, or null after setting a status that says why: STALE, NOT_FOUND
	 * or ERROR_LOADING. A cancelled loader leaves the status unchanged. The start time is taken
	 * before reading, so the file's age is measured from when the request began.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.loadFile(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a positive maximum age rejects playlists saved too long ago (or in the future)
					if (maxAge > 0L) {
						// With maxAge 86400000 and a file modified 90000000 ms before start, age
						// is greater than maxAge and the result is STALE. A modification time
						// later than start gives a negative age, which is rejected too.
						long age = start - loader.lastModifiedMillis;
						if (age < 0L || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told here, before onHandleIntent publishes the playlist
					// to currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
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
	 * Returns UNKNOWN when setStatus has stored nothing yet. valueOf throws if the stored string
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	/**
	 * Reports ERROR_SAVING with an error broadcast when the playlist or filename is missing or the
	 * write throws. On success it broadcasts PLAYLIST_SAVED with the filename. SAVING is set
	 * before writing so that onDestroy leaves this loader alone.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.saveFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Persists the name synchronously with commit, so a readStatus call made after this returns
	 * already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the failing status first. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, so any component can check progress without a
	 * reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent sends broadcasts through it, and onHandleIntent runs
		// only after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is not cancelled, so a write is not cut off. Otherwise a pending or
		// running load is marked cancelled, and any active expander is cancelled.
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

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns because a cancel can arrive on the main
				// thread while the file is read. A cancel reports CANCELLED_LOADING and drops the
				// result, even when a playlist was loaded.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion rebuilds the current playlist from four parallel string-array
				// resources whose ids arrive as extras. It keeps the current playlist's id, name,
				// author, dates and description.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing filename gives null, which
					// savePlaylist rejects with ERROR_SAVING when saving was requested.
					boolean save = "".equals(filename) ? false : intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources = null;
					if (cancelled) {
						// reported here, and nothing gets expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						resources = getResources();
					}
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistId,
								current.name);
						if (expander != null) {
							// Resource ids that are missing from the intent default to 0, and
							// getStringArray throws Resources.NotFoundException for an id that
							// does not exist.
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] types = resources.getStringArray(typesId);
							expander.author = current.author;
							expander.created = current.created;
							expander.description = current.description;
							expander.modified = current.modified;
							playlist = expander.expand(files, titles, descriptions, types).getPlaylist();
						}
					}
					// A cancel that arrives during expansion discards the result, even if expand
					// finished.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// The audio service gets the expanded playlist before it replaces
						// currentPlaylist and is broadcast. Any requested save happens after the
						// broadcast, so a failed save does not undo the expansion.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at the moment this request is processed,
				// which may be from a load or an expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// NOP...
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
}
