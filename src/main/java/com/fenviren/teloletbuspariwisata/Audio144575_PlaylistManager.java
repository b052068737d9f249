/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one queued intent at a time. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static status queries can read
 * it from other components. Results go out as local broadcasts, and the static s_lastPlaylist
 * hands playlists between jobs: a load or expand stores its result there, and a later expand or
 * save reads it. Cancel intents bypass the queue in onStartCommand and flag the running loader or
 * expander.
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

public class Audio144575_PlaylistManager extends IntentService
{
	/**
	 * Name of the SharedPreferences file that holds the status, and also the root of every action
	 * and broadcast name below.
	 */
	static final String PLAYLIST_MANAGER_PREFS = "com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager";
	static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_PREFS + ".";
	
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.PLAYLIST_ID";
	static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Shared by every service instance and by callers through the static accessors. Load and
	 * expand overwrite it before broadcasting, so receivers calling getLastPlaylist see the new
	 * playlist.
	 */
	private static Playlist s_lastPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. broadcastError reads this field, so callers set the status first.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader m_loader;
	
	private volatile Playlist.PlaylistExpander m_expander;
	
	/**
	 * Set only by a cancel intent. Checked after a load and before an expand starts.
	 */
	private volatile boolean m_cancelled;
	
	private LocalBroadcastManager m_broadcastManager;
	
	public Audio144575_PlaylistManager()
	{
		super("Audio144575_PlaylistManager");
	}
	
	/**
	 * Max age 0 disables the staleness check in loadPlaylist. Without this extra, onHandleIntent
	 * would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio144575_PlaylistManager.class);
		
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, missing file or stale data, with the cause left in
	 * m_status. A cancel without failure leaves the status at LOADING, and onHandleIntent then
	 * turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		m_loader = new Playlist.PlaylistLoader();
		
		if (m_loader != null)
		{
			try
			{
				// Taken before reading so the age is measured from the moment loading started.
				long timestamp = System.currentTimeMillis();
				
				m_loader.loadFile(this, fileName);
				
				if (m_loader.isCancelled() || m_loader.hasFailed())
				{
					/*
					 * Cancelled or failed, nothing to build
					 */
					if (m_loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Worked example: maxAgeMillis 86400000, timestamp 100000000,
					// lastModifiedMillis 10000000 gives an age of 90000000, which is over the
					// limit, so the result is STALE and null. A negative age means the file claims
					// a future time and is also treated as stale.
					long currAgeMillis = timestamp - m_loader.lastModifiedMillis;
					
					if (maxAgeMillis > 0 && (currAgeMillis < 0 || currAgeMillis > maxAgeMillis))
					{
						/*
						 * It's too old
						 */
					
						setStatus(PlaylistStatus.STALE);
					}
					else
					{				
						playlist = m_loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last status any instance wrote, even after the
	 * service has stopped. valueOf throws if the stored text is not a constant name. setStatus
	 * stores name(), which keeps that round trip valid.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				Audio144575_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		s_lastPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null name or an empty name skips the write and falls through to
	 * ERROR_SAVING. An IOException does the same after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean saved = false;
		
		if (playlist != null && fileName != null && ! "".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
					
			// Reuses m_loader, so onDestroy sees this save loader. It does not cancel it while the
			// status is SAVING.
			m_loader = new Playlist.PlaylistLoader(playlist);
			
			if (m_loader != null)
			{
				try
				{
					m_loader.saveFile(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
					m_broadcastManager.sendBroadcast(broadcastIntent);
					}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		
		if (! saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a receiver that calls getStatus after the following
	 * broadcast reads this value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		m_status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The playlist id is added only when known. Expand errors pass the id and a null file name,
	 * while load and save errors pass the file name.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, m_status.name());
		
		if (fileName != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		m_broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLastPlaylist()
	{
		return(s_lastPlaylist);
	}
	
	/**
	 * Like the two helpers below, this compares only the persisted status, not whether a job is
	 * actually running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean expanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean loading = false;
		PlaylistStatus status = getStatus(contextWrapper);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			loading = true;
		}
		
		return loading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean busy = false;
		PlaylistStatus status = getStatus(contextWrapper);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			busy = true;
		}
		
		return busy;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Skips cancelling the loader during a save, so a write in progress is not marked
		// cancelled.
		if (m_status != PlaylistStatus.SAVING)
		{
			if  (m_loader != null && (m_loader.isRunning() || m_loader.isPending()))
			{
				m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (m_expander != null && (m_expander.isRunning() || m_expander.isPending()))
		{
			m_expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Set before the file name is checked, so even a missing name passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (fileName != null && ! "".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation takes precedence over any loaded result, and the loaded
					// playlist is then discarded.
					if (m_cancelled ||
							(m_loader != null && m_loader.isCancelled()) ||
							(m_expander != null && m_expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							s_lastPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
									playlist.id);
							m_broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, m_status.name());
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
						m_broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever the last load or expand stored. With nothing stored,
				// it reports ERROR_EXPANDING with no id.
				Playlist playlistToExpand = s_lastPlaylist;
				
				if (playlistToExpand != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = playlistToExpand.id;
					// Resource ids default to 0 when the extra is absent and are passed unchecked
					// to getStringArray.
					int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					
					// A null name also passes this test, since "".equals(null) is false. The later
					// save then rejects it as ERROR_SAVING.
					if (! "".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra(
								PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (m_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							m_expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.name);
							
							if (m_expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies location and limits from the source playlist so the
								// expanded playlist keeps the same directory, file name, location
								// and item cap.
								m_expander.tracksDirectory = playlistToExpand.tracksDirectory;
								m_expander.fileName = playlistToExpand.fileName;
								m_expander.location = playlistToExpand.location;
								m_expander.maxItems = playlistToExpand.maxItems;
								
								expandedPlaylist = m_expander.expand(
									files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					// A cancel from onStartCommand during expand wins over the result, as in the
					// load branch.
					if (m_expander != null && m_expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							s_lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							m_broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast first and PLAYLIST_SAVED or an error after it.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				String fileName = null;
				// Set here and again inside savePlaylist. A null s_lastPlaylist still ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				
				savePlaylist(s_lastPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * Cancelling is handled in onStartCommand
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, while an earlier job may still be
		// running in onHandleIntent. Setting the flags here is what lets that job see the cancel.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			m_cancelled = true;
			
			if (m_loader != null)
			{
				m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (m_expander != null)
			{
				m_expander.cancel();
			}
			
			// stopSelf lets the service end after the queued work finishes, and onDestroy then
			// cancels anything still running or pending.
			stopSelf();
		}
		
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
		// it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
