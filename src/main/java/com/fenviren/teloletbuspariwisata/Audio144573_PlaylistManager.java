/*
 * A background IntentService that loads, expands and saves a playlist, one queued intent at a time
 * on its worker thread. Each step is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so the static helpers can poll progress through readStatus. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved, error) carrying filename, playlist id or
 * status extras. The loaded or expanded playlist is kept in a static field that EXPAND reads and
 * that callers reach through getCurrentPlaylist and setCurrentPlaylist. onStartCommand handles
 * cancellation on the main thread by setting a flag and cancelling the current loader and
 * expander, and onHandleIntent checks these after each long step.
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

public class Audio144573_PlaylistManager extends IntentService {
	// This allows us to remember that we are loading!
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These hold the most recent job so onStartCommand and onDestroy can cancel it from the main
	 * thread while onHandleIntent is still running it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Only ever set to true, so after one CANCEL every later LOAD and EXPAND on this service
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static, so it survives from one service instance to the next within the process.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * We are creating a constructor for our background service.
	 */
	public Audio144573_PlaylistManager() {

		super("Audio144573_PlaylistManager");
	}

	/**
	 * We are creating a new intent to store all the necessary data to load a new playlist in the Audio144573.
	 * 
	 * @param context
	 *            the interface to global information about an application environment
	 * @param playlistFile
	 *            the FILENAME of a playlist to load
	 * @return the build intent.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFile) {
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent would default to one day.
		final Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.action.LOAD", null, context,
				Audio144573_PlaylistManager.class);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Loads the playlist unless it is older than maxage (maxage <= 0 means any age).
	private Playlist loadPlaylist(final String playlistFile, final long maxage) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				loader.loadFile(this, playlistFile);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long modified = loader.lastModifiedMillis;
					final long age = now - modified;
					// A negative age, meaning a modification time after now, counts as stale
					// unless maxage <= 0. Example: maxage 86,400,000 and a file modified two days
					// ago gives an age of 172,800,000, so the status is STALE and null is
					// returned.
					if ((maxage <= 0) || (age >= 0 && age <= maxage)) {

						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// Bad input is reported as ERROR_SAVING; the filename extra may be null or empty in the
		// broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader field now holds a save job, which is why onDestroy skips cancelling it while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.saveFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent saved = new Intent();
				saved.setAction("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(saved);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so once setStatus returns, readStatus in any
				// component sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so every caller sets the status before
		// broadcasting.
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted value rather than the field, so they work without a
	 * reference to a running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless it is in the middle of saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String playlistFile = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");

				final long maxage = intent.getLongExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000); // 1 Day as milliseconds

				if ((playlistFile == null) || ("".equals(playlistFile))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(playlistFile, maxage);

				// Stop if loading or expanding was cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
					return;
				}

				if (loadedPlaylist != null) {

					if (loadedPlaylist != null) {

						final Intent loaded = new Intent();
						loaded.setAction("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);

						// The static field is set before the broadcast, so receivers can fetch the
						// playlist with getCurrentPlaylist.
						currentPlaylist = loadedPlaylist;

						loaded.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", playlistFile);
						loaded.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcaster.sendBroadcast(loaded);

					}
				} else {
					final Intent notLoaded = new Intent();
					notLoaded.setAction("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra carries whatever loadPlaylist set, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					notLoaded.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS", status.name());
					notLoaded.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", playlistFile);
					broadcaster.sendBroadcast(notLoaded);
				}

				return;
			}
			if ("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// partway through the expansion.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					final String currentPlaylistId = sourcePlaylist.id;

					// Each id names a string-array resource read below; the four arrays go to the
					// expander as they are.
					final int filesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String playlistFile = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean writePlaylist = (!"".equals(playlistFile))
							&& (intent.getBooleanExtra(
									"com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {

							final Resources resources = getResources();
							if (resources != null) {

								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

								if (expander != null) {

									final String[] sources = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(typesResId);

									expander.author = sourcePlaylist.author;
									expander.website = sourcePlaylist.website;
									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;

									// Expansion runs synchronously on the worker thread; a cancel
									// that arrives meanwhile is seen through expander.isCancelled
									// just below.
									expandedPlaylist = expander.expand(sources, titles, descriptions, trackTypes).getPlaylist();

								}
							}
						}
					}
					// Stop if expanding was cancelled.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before the PLAYLIST_EXPANDED broadcast and
						// before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent expanded = new Intent();
							expanded.setAction("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expanded.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(expanded);
						}

						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING, after the expanded broadcast has already gone out.
						if (writePlaylist) {

							// Save the expanded playlist if asked to
							savePlaylist(expandedPlaylist, playlistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if ("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.action.SAVE".equals(action)) {

				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist sourcePlaylist = currentPlaylist;
				final String playlistFile = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME");
				savePlaylist(sourcePlaylist, playlistFile);
				return;
			}
			if ("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the running job.
			if ("com.fenviren.teloletbuspariwisata.Audio144573.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // Always stop on cancel
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
