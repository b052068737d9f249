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

public class Audio144576_PlaylistManager extends IntentService {

	/**
	 * An agent for expanding playlists.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * A store for loading and saving playlists.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * The currently loaded/expanded playlist object
	 **/
	private static Playlist currentPlaylist = null;

	/** Set to true to interrupt the current operation */
	private volatile boolean cancelled;

	/** The current playlist loading status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns an intent for loading the playlist with the specified filename.
	 * Does not actually load the playlist, but if used with startService, will
	 * have the playlist loaded in the background.
	 * 
	 * @param context
	 *            the context calling this method
	 * @param filename
	 *            the filename of the playlist to load
	 * @return the intent to start loading the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio144576_PlaylistManager.getActionPrefix() + "action.LOAD",
				null, context, Audio144576_PlaylistManager.class);
		intent.putExtra(
				"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	
	/**
	 * Loads a playlist by the specified filename if a copy of the playlist
	 * exists and was last modified less time ago than the specified maximum
	 * age. Also sets the status of the playlist manager.
	 * 
	 * @param filename
	 *            the filename of the playlist to load
	 * @param maxAgeMillisecs
	 *            if greater than 0, the maximum last modified age the file must
	 *            have in order to be loaded
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistStore.loadFile(this, filename);

				// Stop here if the loader was cancelled or stopped
				if (this.playlistStore.isCancelled()
						|| this.playlistStore.hasFailed()) {
					if (this.playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long lastModified = this.playlistStore.lastModifiedMillis;
				long age = now - lastModified;

				// Don't load if the file is too old
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;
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
	 * Returns the last playlist loading status stored in the preferences.
	 * 
	 * @param context
	 *            the context to get the status preference
	 * 
	 * @return the current playlist loading status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences preferences = context
				.getSharedPreferences(
						Audio144576_PlaylistManager.getActionPrefix()
								.substring(
										0,
										Audio144576_PlaylistManager.getActionPrefix()
												.lastIndexOf(".")), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.";
	}

	/**
	 * Sets a reference to the specified playlist.
	 * 
	 * @param playlist
	 *            a reference to the specified playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the provided playlist. Also notifies any observers
	 * when complete, and sets the status of the playlist manager.
	 * 
	 * @param playlist
	 *            the playlist to save to the specified filename
	 * @param filename
	 *            the filename to save the playlist by
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);

			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.saveFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(Audio144576_PlaylistManager
						.getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
						filename);
				this.broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the playlist loading process. The new status is
	 * available via <code>readStatus</code> as long as it is called within the
	 * same <code>Context</code>.
	 * 
	 * @param status
	 *            the status to set
	 * 
	 * @see #readStatus
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		android.content.SharedPreferences preferences = getSharedPreferences(
				Audio144576_PlaylistManager.getActionPrefix().substring(0,
						Audio144576_PlaylistManager.getActionPrefix()
								.lastIndexOf(".")), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a reference to the current <code>Playlist</code> object.
	 * 
	 * @return a reference to the current <code>Playlist</code> object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates if this playlist manager is expanding a playlist.
	 * 
	 * @param context
	 *            the context to get the status preference
	 * 
	 * @return true if this playlist manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if this playlist manager is loading or expanding a playlist.
	 * 
	 * @param context
	 *            the context to get the status preference
	 * 
	 * @return true if this playlist manager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if this playlist manager is currently busy saving or expanding
	 * playlists.
	 * 
	 * @param context
	 *            the context to get the status preference
	 * 
	 * @return true if this playlist manager is currently busy saving or
	 *         expanding playlists
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any unfinished loading or expanding of playlists
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && this.playlistStore != null
				&& (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.playlistExpander != null
				&& (this.playlistExpander.isPending() || this.playlistExpander
						.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	public Audio144576_PlaylistManager() {
		super("Audio144576_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");

				long maxAgeMillisecs = intent
						.getLongExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS",
								1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					if (cancelled
							|| (this.playlistStore != null && this.playlistStore
									.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
									filename);
							i.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
								filename);
						this.broadcastManager.sendBroadcast(i);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				int filesResId = intent.getIntExtra(
						"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String playlistFilename = intent.getStringExtra(
						"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
				boolean shouldSave = !"".equals(playlistFilename)
						&& intent.getBooleanExtra(
								"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						this.playlistExpander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);
						if (this.playlistExpander != null) {
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							this.playlistExpander.description = playlist.description;
							this.playlistExpander.location = playlist.location;
							this.playlistExpander.author = playlist.author;
							this.playlistExpander.imageUrl = playlist.imageUrl;

							expanded = this.playlistExpander.expand(files,
									titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}

				if (this.playlistExpander != null && this.playlistExpander
						.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						i.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID",
								expanded.id);
						this.broadcastManager.sendBroadcast(i);
					}

					if (shouldSave) {
						savePlaylist(expanded, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do; cancelling is handled in onStartCommand
				return;
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;

			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
