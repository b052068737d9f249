/*
 * Shows a list of audio tracks and controls their playback, download caching, ringtone use and
 * sharing. Playback goes through a bound AudioService, and download state through a bound
 * AudioCacheService. Loading, expanding and saving the playlist are requested from
 * Audio144574_PlaylistManager by service intents, and the results come back as local broadcasts.
 * onStart binds both services and registers the receivers, and onStop undoes all of that. The
 * service callbacks, the broadcast receivers and the user's clicks all work on the shared playlist
 * and audioService fields and then refresh the seek bar, title, buttons and list. Shuffle and
 * repeat modes are kept in shared preferences, and the pending permission fields carry one
 * ringtone request across the permission dialogs.
 */
package com.fenviren.teloletbuspariwisata;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenviren.teloletbuspariwisata.AudioService.PlaybackState;
import com.fenviren.teloletbuspariwisata.Playlist.RepeatMode;
import com.fenviren.teloletbuspariwisata.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the music control buttons itself. The PlaylistAdapter reports row taps and
 * context menu requests here through the two listener interfaces.
 */
public class Audio144574 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for the managed dialogs: one shows the fetched track details, the other is the
	 * progress dialog shown while they are fetched. onCreateDialog builds each dialog, and
	 * onPrepareDialog fills or starts it every time it is shown.
	 */
	static final int SHOW_TRACK_INFO = 2;
	static final int GETTING_TRACK_INFO = 3;
	/**
	 * Name of the playlist file that the playlist manager is given in every load, expand and save
	 * request, and in the load intent attached to play-after-download requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio144574_playlist.json";
	/**
	 * Keys in this activity's private preferences, written by savePlaylistState. Only the list
	 * scroll index is read back, by refreshPlaylistView.
	 */
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYLIST = "playerState";
	private static final String STATE_TRACK = "currentTrack";
	/**
	 * Text placed between the title part and the shareable URI in buildNowPlayingText.
	 */
	private static final String TITLE_SEPARATOR = " ";
	/**
	 * Initial color for the primary and secondary control tints, used until applyThemeColors or
	 * onToolbarSwatchReady replaces it.
	 */
	private static final int DEFAULT_COLOR = 0xdfffffff;
	private static boolean enabledByDefault = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;			// set to true when bound to audio cache service.
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState saves it from the live
	 * view, and onPrepareDialog restores it after the description text has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog. setTrackInfo fills them and onCreate restores them,
	 * and an empty or null text hides its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. A non-null value means a GETTING_TRACK_INFO request
	 * is still open, so it is saved as a parcelable and makes onCreate treat track info as in
	 * progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background task that fetches track details. It is cancelled when the progress dialog is
	 * cancelled and in onDestroy, and cleared when showTrackInfo runs.
	 */
	InfoLoadTask trackInfoTask;
	/**
	 * Compared by differsFromLastBadUrl: a live stream whose URL equals this value skips the
	 * metadata fetch and shows only basic info. It is volatile, so a write from a worker thread is
	 * seen by the UI thread.
	 */
	volatile String lastBadStatusUrl;
	/**
	 * True when the track resources need expanding through the playlist manager. It makes
	 * onRestart reload or re-expand the playlist and onStop save it, and it is kept across
	 * recreation in the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no auto-play track is waiting, the next time the service is attached or the
	 * playlist is refreshed, track 0 is started. Both paths clear it once it has been acted on.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem is only set while the menu has a refresh item. refreshProgressOn records
	 * that the refresh indicator should start as soon as that item exists. refreshNeeded decides
	 * whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressOn;
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open. It is cleared by the dialog's OK and cancel
	 * handlers and saved across recreation, so the dialog contents can be rebuilt.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheControl audioCacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource id has not been looked up yet. onCreate resolves it once for
	 * the share text fallback.
	 */
	int appNameId = -1;
	/**
	 * A ringtone request that is waiting for a permission answer. The type is 1 for ringtone, 2
	 * for notification sound or 3 for alarm, and the track is a playlist position. -1 in either
	 * field means no request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = DEFAULT_COLOR;
	private int secondaryColor = DEFAULT_COLOR;
	private boolean serviceBound = false;		// set to true when bound to player service.
	private boolean bindRequested = false;		// set to true when service bind request sent.
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Flips on each blinker tick, so the current-time text alternates between shown and hidden
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the UI thread.
	 * Background info callbacks use it to update dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	private int autoPlayTrack = -1;			// sent via Intent extra
	
	/**
	 * When the player service attaches, the service and the activity are reconciled on one
	 * playlist. Any pending auto-play track or pending refresh is then started, and the control
	 * icons are brought up to date.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object, so after this the activity
			// calls AudioService methods directly instead of sending intents.
			ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// If audio is paused, make sure the time indicator is blinking.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// A service with no tracks takes this activity's playlist from the start, with no
			// resume of an earlier position.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// service playlist state is empty
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				else
				{
					// Same playlist - use the service's playlist state and
					// tell the adapter to refresh its playlist.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// When both sides hold the same playlist, the service's instance is
						// adopted so that the current index and play state shown match what is
						// playing. The adapter is pointed at that instance too.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track asked for through the launching intent wins over pendingRefresh. Either
				// one is consumed here so it does not start twice.
				if (autoPlayTrack >= 0)
				{
					playTrack(Audio144574.this.autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else
				{
					// If we were waiting for the service, let's go ahead
					// and make it play something!
					if (pendingRefresh)
					{
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}

			// Icons are refreshed here because the mode getters can fall back to the service's
			// modes once it is attached.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// bindRequested is left as it is, so onStart does not issue a second bind while this
			// binding is still held.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service attaches, it is told which cache data file is current and asked to
	 * preload the activity's own cache file. cacheBound and cacheService then let the context menu
	 * call it directly instead of through intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			String cacheFilename = "Audio144574_cache.dat";
			cacheService.preload(cacheFilename);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The cache control object depends on the attached cache service, so it is dropped
			// with it.
			audioCacheControl = null;
		}
	};

	/**
	 * Each tick toggles the current-time text between visible and invisible. It is started when
	 * playback is paused and halted through stopBlinking.
	 */
	private BlinkRunnableHelper blinker = new BlinkRunnableHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
			
	/**
	 * Copies the player position into the seek bar and time text, then reposts itself once a
	 * second for as long as the service reports playing. It stops by itself after pause or stop,
	 * and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int msec = audioService.getCurrentPosition();
					// -1 means no position is available. The seek bar is still given that value,
					// which ProgressBar clamps to 0, and the text is reset.
					if (msec != -1)
					{
						seekBar.setProgress(msec);
						setCurrentTimeText(TimeFormat.format(msec));
					}
					else
					{
						seekBar.setProgress(msec);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * These static helpers let code outside this class reset private fields or call private
	 * methods. Each clear helper returns the value it stored, so it can be used inside an
	 * expression.
	 */
	static int clearAutoPlayTrack(Audio144574 audio)
	{
		audio.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearPendingRefresh(Audio144574 audio)
	{
		audio.pendingRefresh = false;
		return false;
	}

	static AudioCacheControl clearAudioCacheControl(Audio144574 audio)
	{
		audio.audioCacheControl = null;
		return null;
	}

	static void setTrackInfo(Audio144574 audio, AudioItem item, StreamMetadata result)
	{
		audio.setTrackInfo(item, result);
	}

	static boolean access$2800()
	{
		return true;
	}

	/**
	 * Delegates to the instance check, which needs a bound cache service and a non-empty path.
	 */
	static boolean cachedFileExists(Audio144574 audio, String path)
	{
		return audio.cachedFileExists(path);
	}

	static String formatTime(int msec)
	{
		return TimeFormat.format(msec);
	}

	/**
	 * Delegates to showTrackInfo, which clears the request fields at once and does its UI work
	 * through handler, so it can be called from a worker thread's callback.
	 */
	static void showStreamInfo(Audio144574 audio, AudioItem item, StreamMetadata result)
	{
		audio.showTrackInfo(item, result);
	}

	/**
	 * Delegates to the instance method that aligns the loaded playlist with what the player
	 * service is playing.
	 */
	static void syncServicePlaylist(Audio144574 audio, Playlist loadedPlaylist)
	{
		audio.syncServicePlaylist(loadedPlaylist);
	}

	static boolean access$3600()
	{
		return false;
	}

	static boolean access$4000()
	{
		return true;
	}

	static boolean access$4400()
	{
		return false;
	}

	static int clearPendingPermissionRequest(Audio144574 audio)
	{
		audio.pendingPermissionRequest = -1;
		return -1;
	}

	static int clearPendingPermissionTrack(Audio144574 audio)
	{
		audio.pendingPermissionTrack = -1;
		return -1;
	}

	/**
	 * Sets the info dialog scroll back to the top and returns the stored 0.
	 */
	static int resetTrackInfoScroll(Audio144574 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Audio144574 audio)
	{
		audio.pendingTrackItem = null;
		return null;
	}

	static InfoLoadTask clearTrackInfoTask(Audio144574 audio)
	{
		audio.trackInfoTask = null;
		return null;
	}

	/**
	 * Looks the seek bar up again because onStop clears the field. Then the seek bar and time text
	 * are set back to zero.
	 */
	static void resetSeekBar(Audio144574 audio)
	{
		if (audio.seekBar == null)
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		if (audio.seekBar != null)
			audio.seekBar.setProgress(0);
		audio.setCurrentTimeText("0:00");
	}

	/**
	 * Starts the paused-state blink of the time text, if the blinker exists.
	 */
	static void startBlink(Audio144574 audio)
	{
		if (audio.blinker != null)
			audio.blinker.start();
	}

	/**
	 * Recolors and redraws the shuffle and repeat icons from the current modes.
	 */
	static void updateModeIcons(Audio144574 audio)
	{
		audio.updateShuffleIcon(audio.getShuffleMode());
		audio.updateRepeatIcon(audio.getRepeatMode());
	}
	
	/**
	 * Runs on a background thread and brings the cache service's per-track download and play
	 * states in line with the files on disk and the player. It returns whether any state changed,
	 * and onPostExecute then redraws the list on the UI thread. It reads everything through its
	 * activity field, which must point at this activity before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio144574 activity;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object test)
		{
			final Boolean listChanged = (Boolean) test;
			// onStop cancels the task, so a late result after that does not touch the adapter.
			if (!isCancelled() && listChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			// If the playlist changed, at least one track is different.
			boolean listChanged = false;

			// If either playlist or cache is null, there is nothing to do.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)	// then cache service is null
				{
					AudioCacheService service = activity.cacheService;
				}
			}
			else
			{
				// Sync changes in downloaded state and play state:
				// _ If a file is marked downloaded but it's not present in cache, unmark it.
				// _ If a track's state is PLAYING or STREAMING but it's not current,
				//   change its state to STOPPED.
				// _ If this track is current, update its state as follows:
				//	 _ if player is playing, state is PLAYING or STREAMING (depending on type)
				//	 _ if player is paused, state is PAUSED
				//	 _ otherwise, leave state alone
				boolean playCachedFiles = ConnectivityHelper.canPlayCachedFiles();
				boolean autoDownload = ConnectivityHelper.isAutoDownloadEnabled();

				// trackMatch is true only when the service holds this playlist. Otherwise current
				// is tested against the empty item, so no row counts as the playing one.
				boolean trackMatch = false;
				if (activity.audioService != null)
				{
					trackMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = trackMatch ? activity.audioService.getCurrentItem() :
							AudioItem.empty();

					// Scan the playlist for tracks needing sync.
					int count = activity.playlist.size();
					// The loop also ends early once the task has been cancelled, leaving the rest
					// of the list unchecked.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							boolean current = item.isSameTrack(playingItem);

							// check download state
							if (activity.cacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								// First case: the flag says downloaded but the file is gone, or
								// cached play is off, so the flag is cleared. For example, an item
								// flagged downloaded whose cache file was deleted gets its flag
								// turned off and the list marked changed.
								if (cacheItem.downloaded)
								{
									if (!playCachedFiles || !activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setDownloadedFlag(filename, false);
										listChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!playCachedFiles || !activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.cacheService.setDownloadedFlag(filename, true);
									}
									listChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, a queued track is downloaded here, but
								// only if it can be cached and is not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.streamType.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										 state == CacheItem.CacheState.STREAMING)
								{
									// Not the current track of the playing playlist: mark stopped.
									if (!trackMatch || !current)
									{
										activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}
							// Update the state of the current track.
							if (trackMatch && current)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState state =
										activity.audioService.isStreaming()
												? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus(filename, state);
									listChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(filename,
																	CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// No player: only sync the downloaded state.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String filename = item.uri;
						// check download state
						if (activity.cacheService.hasItem(filename))
						{
							CacheItem cacheItem = activity.cacheService.getItem(filename);
							if (cacheItem.downloaded)
							{
								if (!playCachedFiles || !activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setDownloadedFlag(filename, false);
									listChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (!playCachedFiles || !activity.cachedFileExists(cacheItem.fileName))
									activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
								else
									activity.cacheService.setDownloadedFlag(filename, true);
								listChanged = true;
							}
						}
					}
				}
			}
			
			// AsyncTask passes its result as an Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(listChanged);
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Listens on the local broadcast manager for the player's state, position, track, now-playing
	 * text and error broadcasts, as registered in onStart. It updates the controls only while the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts unless the service is playing this playlist.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must hold the name of a PlaybackState constant. Enum.valueOf
				// throws on a null or unknown name.
				String value = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE");
				intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(value))
				{
					// Preparing: shows the new title and the pause button, stops any blink and
					// resets the position to zero before the new track starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:	// reset seek bar
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear title unless it is the "no track" text.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Playing: refreshPlaybackUi reloads duration, position and title and starts
					// progressUpdater again, because that runnable stopped reposting itself when
					// playback paused.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blink that marks the time text
					// as paused.
					case Paused:
						updatePlayPauseButtons(false);
						// Set time indicator to be blinking.
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}
				// After any state change the list is redrawn, so each row's play-state marker
				// follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(
						"com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String track = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is shown as the "no track" string. A non-empty text is
				// blanked while the player is stopped, unless the title already shows "no track".
				if (track == null || track.length() == 0)
					track = getString(R.string.no_track);
				else if (audioService != null && 
						 audioService.getPlaybackState() == PlaybackState.Stopped)
				{
					// While stopped, blank the text unless the status is the "no track" text.
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						track = "";
				}
				
				setTrackTitle(track);
			}
			else if ("com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra(
					"com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
				if (errorMsg != null)
					setTrackTitle(errorMsg);
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one and is aligned with the service, a failed load starts an expansion, and an expansion
	 * error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service is synced if it has no playlist or it is playing this one.
				boolean playlistSynced = audioService != null &&
										 (audioService.getPlaylist() == null ||
										 audioService.getPlaylist().isSamePlaylist(playlist));
						
				// The modes are read before the playlist is replaced, so the new playlist inherits
				// what the user currently has, including the getters' fallback to the old
				// playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio144574_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The loaded playlist is aligned with the service's current track before the
					// list shows it, then handed back to the manager to be saved.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToService();

					// playlistSynced was worked out against the playlist shown before this
					// broadcast. Only a service that had no playlist, or had that same one, is
					// switched to the new instance.
					if (playlistSynced)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Redraws the controls for the new playlist and restarts the paused blink if
					// the service is paused on it.
					refreshPlaybackUi();
					// If audio is paused, make sure the time indicator is blinking.
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist could not be loaded; expand it instead.
				expandPlaylist();
			}
			else if ("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a completed load, except that nothing is saved here, since the
				// expand request already asked the manager to save afterwards. The refresh
				// indicator is hidden whether or not a playlist arrived.
				boolean playlistSynced = audioService != null &&
										 (audioService.getPlaylist() == null ||
										 audioService.getPlaylist().isSamePlaylist(playlist));
					
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio144574_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
										
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistSynced)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshIndicator();
			}
			else if ("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant, or valueOf throws. Only an
				// expansion error needs the refresh indicator hidden.
				String statusText = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Sets a ringtone, notification or alarm sound from a track once the storage write permission
	 * is held. If the permission is missing, the request type and track are kept in the pending
	 * fields, and the type doubles as the permission request code that onRequestPermissionsResult
	 * maps back. The fields are cleared when the request ends here or is declined.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; if they agree, request the permission.
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								// The request code is the pending type, so
								// onRequestPermissionsResult knows which sound to set. Returning
								// keeps the pending fields for that callback.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio144574.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									break;
							}
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				// Returns with the request still pending; the dialog's buttons or cancel decide
				// what happens next.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					listener, cancelListener);
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
				return;		// type and position significant until user responds
			}
		}
		else
		{
			// Permission was already held; go ahead and set ringtone.
			switch (type)
			{
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
		}

		// Reached only when the permission was already held and the sound has been handed on, so
		// nothing is left pending.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;		// reset
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
				"com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.action.LOAD",
				null, this, Audio144574_PlaylistManager.class);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info dialog texts from a track and its stream metadata. With metadata, a non-empty
	 * stream title goes under the track title after two line breaks, for example "Horn" and "Song"
	 * give "Horn", a blank line, then "Song". The listener counts and bitrate form the stream
	 * section, and artist, album and year are blanked so their sections are hidden.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata result)
	{
		String shoutcastText;
		// This compares references, so only the exact object returned by empty() counts as no
		// metadata. Status 0 is shown as offline, and any other value as online.
		if (result != null && result != StreamMetadata.empty())
		{
			String lineEnd = System.getProperty("line.separator");
			trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + lineEnd + lineEnd +
					result.getStreamTitle() :
					          item.title;
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineEnd +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
					lineEnd +
					getString(R.string.metadata_peak_listeners, result.peakListeners) +
					lineEnd +
					getString(R.string.metadata_max_listeners, result.maxListeners) +
					lineEnd +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Called when the info fetch finishes. It clears the request fields at once, then on the UI
	 * thread swaps the progress dialog for the info dialog, scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		trackInfoTask = null;		// info is no longer being loaded
		pendingTrackItem = null;
		// Post to the UI thread to remove the "getting track info" dialog and display the info.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					differsFromLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * A negative position means the tap did not map to a row. Otherwise the tapped track is played
	 * through playTrack.
	 */
	@Override
	public final void onPlaylistItemClicked(int position)
	{
		if (position < 0)
			return;		// invalid position

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item carries the track position as its item id and the action as its group id (6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back.
	 * The ringtone entry appears only on devices with a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem albumTrack = playlist.getItem(position);
			if (albumTrack != null)
			{
				menu.setHeaderTitle(albumTrack.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (allowRingtone && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (allowNotificationSound)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarmSound)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio144574_activity_title);
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If access was granted, the saved request moves on to the
	 * storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// return from Write Settings permission page
			if (canWriteSettings())
			{
				// permission granted, set the ringtone with the pending request data
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop go to the player service as
	 * intents. Previous and next either go to the service or only move the local selection.
	 * Shuffle and repeat change the modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		int id = v.getId();
		// Play hands the service this activity's playlist, then asks it to play the playlist's
		// current index, or index 0 with no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				Intent intent;
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
									
				intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);

				// Pass player type to audio service.
				intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
									   	   audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent= new Intent(audioService.getStopAction(),
										  	  null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next move the player only when the service holds this playlist.
			// Otherwise only the local selection moves and the list is redrawn, and nothing starts
			// playing.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
										   null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(),
										   null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
				playlist.moveToNext(reason);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode currentMode = getRepeatMode();
			// Cycle around off->single->all->off.
			switch(currentMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs the context menu action named by the group id on the track whose position is the item
	 * id; item id -1 is not a track row. Example for the sound items: notification sound on API 23
	 * or later without settings access shows a dialog, then the settings screen, and
	 * onActivityResult with code 50 resumes as setRingtoneWithPermission(2, position).
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);
		
		int opcode = item.getGroupId();
		switch (opcode)
		{
			case 1:		// Set Ringtone
				if (allowRingtone)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, id);
					else
						requestWriteSettingsPermission(1, id);
				}
				break;
			case 2:		// Set Notification Sound
				if (allowNotificationSound)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, id);
					else
						requestWriteSettingsPermission(2, id);
				}
				break;
			case 3:		// Set Alarm Sound
				if (allowAlarmSound)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, id);
					else
						requestWriteSettingsPermission(3, id);
				}
				break;
			// Share sends the built now-playing text. If the item has no title and no URI, that
			// text is empty and the app-name sentence is used instead.
			case 4:		// Share
				if (allowShare)
				{
					Intent shareIntent = null;
					String shareText;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0)
							{
								// shareText was blank; try again with appname.
								String appName = AppConfig.getAppName(this, appNameId);
								shareText = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Track info only stores the item and shows the progress dialog. onPrepareDialog then
			// starts the fetch for pendingTrackItem.
			case 6:		// Track Info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						audioItem.streamType.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads a cacheable, non-live track and plays it when the download finishes. The
			// play request travels as a PendingIntent that the cache service fires, together with
			// a PendingIntent that can reload the playlist first.
			case 11:
			{	// Play track
				if (playlist == null)
					break;
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null && playItem.isCacheable() && !playItem.streamType.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code from RequestCodeGenerator.
					// Otherwise a later PendingIntent for the same service component would match
					// this one and replace its extras.
					int actionToDispatch = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = playItem.title;
					Intent playIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.PLAY", null,
												   this, AudioService.class);
					playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", id);
					// Pass player type to audio service.
					playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null)
						playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID", currentPlaylist.id);
						
					playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
										Audio144574_PlaylistManager.getActionPrefix());
									
					if (trackTitle != null && !trackTitle.isEmpty())
						playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", trackTitle);
					
					// Pending intent that loads the playlist if needed.
					Intent playlistLoadIntent = Audio144574_PlaylistManager.createLoadIntent(
							this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));
		
					PendingIntent playServiceIntent = PendingIntent.getService(this,
						actionToDispatch, playIntent, 0);
					if (playServiceIntent != null)
					{
						// A bound cache service is called directly. Otherwise the same download is
						// started through an intent carrying the URI, the autoplay flag and the
						// play PendingIntent.
						if (cacheService != null)
							cacheService.downloadAudio(playItem.uri, false, true,
													   playServiceIntent);
						else
						{
							// Not bound to the cache service; ask it through an intent.
							Intent downloadIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
															   null, getApplicationContext(),
															   AudioCacheService.class);
							downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", playItem.uri);
							downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT", playServiceIntent);
							startService(downloadIntent);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									   Toast.LENGTH_LONG).show();
						// Returns before the analytics calls, since no playback was set up.
						return true;
					}
				
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			// Downloads the track into the cache without playing it, directly or through an
			// intent, and only for cacheable, non-live tracks.
			case 12:
			{	// Cache track
				if (playlist == null)
					break;
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null && playItem.isCacheable() && !playItem.streamType.isLiveStream())
				{
					if (cacheService != null)
						cacheService.download(playItem.uri);
					else
					{
						Intent downloadIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
														   null, getApplicationContext(),
														   AudioCacheService.class);
						downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", playItem.uri);
						downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			}
			// A download can only be cancelled through the bound cache service; without it this
			// does nothing.
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem playItem = playlist.getItem(id);
					if (playItem != null)
						cacheService.cancelDownload(playItem.uri);
				}
				break;
			}
			case 14: // FALL THROUGH
			case 15:
			{	// Select and play track
				playTrack(id);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds. Any other row is ignored.
			case 16:
			{	// Pause track
				// If player is playing the current track, get it to pause.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent intent = new Intent(audioService.getPauseAction(),
											   null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{	// Stop track
				// If player is playing the current track, get it to stop.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					Intent stopIntent= new Intent(audioService.getStopAction(),
							  	  						  null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// Mark as stopped rewinds the player to 0 when this is the track the service has
			// current, and resets the stored progress for the track whenever the cache service is
			// bound. The list is redrawn only if something was reset.
			case 18:
			{	// Mark as Stopped
				if (audioService != null && playlist != null)
				{
					boolean updateUi = false;
					// If player is playing the current track, rewind it.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(id), 0);
						updateUi = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(id), 0);
						updateUi = true;
					}
					if (updateUi)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Removes the track's cached file, directly or through a delete intent when the cache
			// service is not bound.
			case 19:
			{	// Clear from cache
				if (playlist == null)
					break;
				AudioItem playItem = playlist.getItem(id);
				if (playItem != null)
				{
					if (cacheService != null)
						cacheService.deleteCachedFile(playItem.uri);
					else
					{
						Intent deleteIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE",
														 null, getApplicationContext(),
														 AudioCacheService.class);
						deleteIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", playItem.uri);
						startService(deleteIntent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Sets up the controls and list, restores dialog and refresh state from a saved bundle, and
	 * reads any auto-play track from the launching intent. It then either asks the playlist
	 * manager for the playlist or builds it straight from resources. A playlist the manager is
	 * already loading or expanding arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio144574_activity_title);

		// The stub inflates the controls layout, and NO_ID lets the inflated view keep the id from
		// its own layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);			
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
		}
				
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain the list: this reference is used without null checks from here
		// on, for example in playTrack and the receivers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1)
			appNameId = AppConfig.getAppNameId(this);

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// A saved pending item means the info fetch was interrupted, so it counts as getting
			// track info even if the dialog flag was false.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;		// nothing yet

		// If the playlist manager is expanding or loading, the playlist will be
		// loaded later, and then displayed at that time.
		if (!Audio144574_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio144574_track_types,
				R.array.Audio144574_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Load daily, or force a load while track info is shown or fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
							 24*60*60*1000 : 0);
			}
			else
			{
				// Playlist isn't expandable - just go ahead and use what it is.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The non-expandable playlist is built right away from the track resource arrays,
				// with the user's modes and this class name as owner.
				expander.path = "Audio144574/playlist_607742_417767_144574";
				
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
							   R.array.Audio144574_track_files,
							   R.array.Audio144574_track_titles,
							   R.array.Audio144574_track_descriptions,
							   R.array.Audio144574_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.getPlaylist();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the flags are only computed on a fresh start; after
			// recreation they come from the bundle. An expansion in progress keeps the refresh
			// indicator on.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio144574_track_types,
					R.array.Audio144574_track_files);

			if (Audio144574_PlaylistManager.isExpanding(this))
				showRefreshIndicator();
		}
			
		// Makes the hardware volume keys control the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Set initial color scheme
		applyThemeColors(-1);
	}
	
	/**
	 * The Activity creates each managed dialog once per id and calls onPrepareDialog every time it
	 * is shown, so only fixed parts are built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case SHOW_TRACK_INFO:
			{	// dialog showing the retrieved metadata of the track
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			// Cancelling the progress dialog stops a fetch in progress and forgets the pending
			// item.
			case GETTING_TRACK_INFO:
			{
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel the lookup in progress.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;	// clear reference to previous request task
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				dialog = trackInfoDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * The share item stays as an action with its icon unless sharing is turned off. The refresh
	 * item is kept only when the playlist can be refreshed, and is remembered so the refresh
	 * indicator can expand it. A start that was asked for before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressOn)
				showRefreshIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Stops any info fetch still running and drops the pending item and the service reference
	 * before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;	// clear reference to previous request task
		}
		pendingTrackItem = null;

		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Handles share, mode changes, stop and refresh. Items marked not handled are also passed to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Share text is built from the service's now-playing text, unless it is empty or
				// the "no track" string, plus the current item's shareable URI after a space.
				// Without a loaded track, the local current item is used. If the result is still
				// empty, it becomes the "listening to" sentence with the app name.
				String text = "";
				String nowPlayingText;
				
				if (audioService != null && audioService.isTrackLoaded())
				{
					nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0)
					{
						if (!nowPlayingText.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.hasShareableUri())
					{
						if (text.length() > 0)
							text += " ";	// insert a space before data item
						text += nowPlayingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					// Fall back to the app name.
					String appName = AppConfig.getAppName(this, appNameId);
					text = getString(R.string.listening_to, appName);
				}
				String shareText = text;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			// The shuffle choices change the mode with no toast and then also go to the
			// superclass. The repeat choices do nothing without a playlist.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent= new Intent(audioService.getStopAction(),
															  null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case R.id.refresh:
			{
				// Refresh saves the list position first, then asks the manager to rebuild the
				// playlist. The result comes back as PLAYLIST_EXPANDED.
				savePlaylistState();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			default:
				handled = false;
		} 
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}

	/**
	 * Saves the list scroll position and the playlist's current index and player state each time
	 * the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each text goes into its section, and a null or empty text hides that
	 * section's heading, rule and text. For the progress dialog, this starts the fetch that fits
	 * the pending item, and the result comes back through showTrackInfo or a posted info runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);

		if (id == SHOW_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title:
				TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null)
				{
					trackTitle.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
									   getString(R.string.track_has_no_title) :
									   trackInfoTitle);
				}
				
				// Artist:
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);	
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				// Album:
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);	
						albumText.setVisibility(View.VISIBLE);
					}
				}
				
				// Year:
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);	
						yearText.setVisibility(View.VISIBLE);
					}
				}
				
				// set shoutcast metadata
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				
				// Description:
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Scroll to the saved offset after the text has been set; posted so
						// it runs after the new text is laid out.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							scrollview.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO)
		{
			final AudioItem actionItem = pendingTrackItem;			
			if (actionItem != null)
			{
				// A live stream gets a metadata fetch unless its URL is the one that failed last
				// time. In that case the dialog shows at once with empty metadata.
				if (actionItem.streamType.isLiveStream())
				{
					// If URL is different from previous one that showed an error, try
					// again; otherwise, just show the track info.
					if (differsFromLastBadUrl(actionItem.uri))
					{
						pendingTrackItem = actionItem;
						Audio144574StreamInfoCallback callback = new Audio144574StreamInfoCallback(this, actionItem);
						LoadMetadataTask downloader = new LoadMetadataTask(callback);
						trackInfoTask = downloader;
						downloader.execute(new String[] { actionItem.uri });
					}
					else
					{
						showTrackInfo(actionItem, StreamMetadata.empty());
					}
					return;
				}

				pendingTrackItem = actionItem;
				Audio144574FileInfoListener callback = new Audio144574FileInfoListener(this, actionItem);
				if (actionItem.isAsset())
				{	// Files in the assets folder
					AssetTrackInfoTask artworkTask = new AssetTrackInfoTask(callback);
					trackInfoTask = artworkTask;
					try
					{
						String fileToLoad = actionItem.uri;
						String musicFolder = playlist != null ? playlist.audioFolder : null;
						if (musicFolder != null && !"".equals(musicFolder))
							fileToLoad = musicFolder + "/" + fileToLoad;
						artworkTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileToLoad) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
							handler.post(new Audio144574ShowBasicInfo(this, actionItem));
					}
				}
				else
				{
					// Any other track is read from its URI by a file info task.
					FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(callback);
					trackInfoTask = fileInfoTask;
					fileInfoTask.execute(new String[] { actionItem.uri });
				}
			}
			else
			{
				if (handler != null)
					handler.post(new Audio144574ShowInfoError(this));
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				int subMenuItemId = mode == ShuffleMode.SEQUENTIAL ?
									R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(subMenuItemId);
				if (shuffleModeSubMenuItem != null)
					shuffleModeSubMenuItem.setChecked(true);
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int subMenuItemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;		// already set to R.id.repeat_mode_off
				}
				MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(subMenuItemId);
				if (repeatModeSubMenuItem != null)
					repeatModeSubMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions. A grant sets
	 * that sound for the pending track, and a denial does nothing. Both pending fields are cleared
	 * after any answer, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, set the ringtone
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, set the notification sound
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
				
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted, set the alarm sound
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
	 	pendingPermissionRequest = -1;		// permission request has been evaluated
		pendingPermissionTrack = -1;		// reset both request params
	}

	/**
	 * When an expandable playlist's saved status is EXPANDED, the playlist is expanded again. When
	 * it is SAVED, it is reloaded if no more than a day old. Any other status leaves it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdBanner.resetTimer();

			PlaylistStatus status = Audio144574_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24*60*60*1000);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Records that the instance is being kept through a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the fields that onCreate reads back under the same keys. The info dialog scroll is
	 * read from the live view only while that dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadStatusUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollviewChild = trackInfoView.findViewById(R.id.scrollview);
			if (scrollviewChild != null)
			{
				trackInfoScrollY = scrollviewChild.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the cache service on every start, because onStop unbinds it. The player service is
	 * bound only when no binding exists or is pending. Each receiver is registered only if onStop
	 * has cleared it, so none is registered twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if not bound or binding already.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The player is bound with its START action intent and player type 0, and
			// BIND_AUTO_CREATE creates the service if needed.
			Intent intent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.START", 
									   null, this, AudioService.class);
			// Pass player type to audio service.
			intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
			filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)				
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)				
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)				
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// This shows the playing state of the playlist.
		refreshPlaybackUi();
	}
	
	/**
	 * Undoes onStart: it unbinds both services and unregisters the receivers. An expandable
	 * playlist is saved unless the manager is already saving or expanding it, and a running cache
	 * sync is cancelled.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		unbindService(cacheConnection);

		if (playlistExpandable && !Audio144574_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToService();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// These views are looked up again on next use, and clearing the title view also makes
		// refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	/**
	 * A background color of -1 means none was found, so only the control tints are updated.
	 * Otherwise the controls bar takes the toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBgndColor, int titleTextColor)
	{
		if (titleBgndColor != -1)
		{
			toolbarColor = titleBgndColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleTextColor);	
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Creates the list adapter the first time and afterwards only swaps its playlist. It then
	 * restores the saved scroll position. When the service is attached, it starts a waiting track:
	 * for example, auto-play track 3 plays if the player is stopped, or paused on another
	 * playlist, but not if it is playing. The auto-play request is cleared either way.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio144574));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listScroll = prefs.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listScroll);
		}
		
		// Start a pending track if the player is stopped, or paused on another playlist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && newPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingRefresh)
			{
				boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && newPlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing is pending, so there is no flag to clear.
				return;
			}
			pendingRefresh = false;
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, with the playlist's
	 * player state and current index. commit writes synchronously, before onPause returns.
	 */
	private void savePlaylistState()
	{
		if (layoutManager == null)
			return;
			
		int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listPosition == RecyclerView.NO_POSITION)
			listPosition = 0;
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(STATE_LIST_INDEX, listPosition);

				if (playlist != null)
				{
					editor.putString(STATE_PLAYLIST, playlist.playerState.name());
					editor.putInt(STATE_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Preferences shared by name with any other screen that uses the same name; they hold the
	 * shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences()
	{
		String prefsName = getPackageName() + ".AudioActivity";
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * With preferences available, the result is the stored mode name, or SEQUENTIAL when none is
	 * stored. valueOf throws on a stored name that is not a ShuffleMode constant. The playlist,
	 * service and default fallbacks apply only when there are no preferences.
	 */
	private ShuffleMode getShuffleMode()
	{
		// Get playlist mode from preferences, if present; that takes precedence. If
		// not, try the playlist's mode; if no playlist, try the audio service's; if
		// no audio service, return default.
		ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String storedMode = prefs.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(storedMode);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Same lookup as the shuffle mode, with OFF as the default stored name.
	 */
	private RepeatMode getRepeatMode()
	{
		// Get repeat mode from preferences, if present; that takes precedence. If
		// not, try the playlist's mode; if no playlist, try the audio service's; if
		// no audio service, return default.
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			String storedMode = prefs.getString("REPEAT_MODE",
				RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(storedMode);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * True when the service holds this playlist, whether it is playing, paused or stopped. Most UI
	 * updates are gated on this.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The manager is given a playlist with the user's modes and this owner class as
	 * its starting point. The result arrives as PLAYLIST_EXPANDED, and the refresh indicator runs
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio144574_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio144574/playlist_607742_417767_144574";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio144574_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
		expandIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144574_track_files);
		expandIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144574_track_titles);
		expandIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144574_track_descriptions);
		expandIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144574_track_types);
		expandIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);

		// Visual feedback on this action
		showRefreshIndicator();
	}
	
	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * current playlist, so it must be set before the service starts.
	 */
	private void savePlaylistToService()
	{
		Intent saveIntent = new Intent(
			"com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.action.SAVE", null, this,
			Audio144574_PlaylistManager.class);
		saveIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	
		Audio144574_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Points the service at a freshly loaded playlist without losing its place. If the service's
	 * playlist is the same playlist but not an identical copy, the loaded copy's current index is
	 * moved to the service's playing item, found by item and then by URI. Example: the service
	 * plays item X, and X sits at position 6 of the loaded copy, so index 6 becomes current.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// At both call sites the playlist field already refers to loadedPlaylist. A
				// service playing a different playlist is left alone.
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;

					// Find the service's current track in the loaded playlist.
					int serviceTrack = servicePlaylist.getCurrentIndex();
					if (serviceTrack == -1 ||
						!AudioItem.isSameTrack(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem()))
					{
						AudioItem servicePlayerItem = audioService.getCurrentItem();
						if (servicePlayerItem != null)
						{
							serviceTrack = loadedPlaylist.indexOf(servicePlayerItem);
							if (serviceTrack == -1)
								serviceTrack = loadedPlaylist.indexOfUri(servicePlayerItem.uri);
						}
						else
							serviceTrack = -1;
					}
					if (loadedPlaylist.isValidIndex(serviceTrack))
						loadedPlaylist.setCurrentIndex(serviceTrack);
				}
				// The loaded copy takes the player's state, so rows and controls show the actual
				// play state.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Sets the shuffle mode on the local playlist and, if present, on the service's playlist, then
	 * saves it and updates the icon. The service's playlist is reshuffled only if its order
	 * differs from the local one; when both are the same object, the local shuffle has already
	 * done it.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = audioService != null ?
								   audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null ||
					!(servicePlaylist.hasSameOrder(playlist)))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * Pushes the repeat mode to the service and the playlist, saves it and updates the icon. A
	 * non-empty message is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * Selects the position in the playlist and, when the adapter has that item and the service is
	 * attached, gives the service this playlist and asks it to play the position. If the service
	 * is not yet bound, the same intent is used to bind it; otherwise the controls are refreshed
	 * at once.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(position);
		
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(),
									   null, this, audioService.getClass());
									   
			intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", position);
			
			startService(intent);
			// Forget current title; next update will need to change the title.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Looks the seek bar up again on every call. While the service holds this playlist, the seek
	 * bar takes the track duration as its maximum and the current position, and dragging it seeks.
	 * Otherwise everything is reset and the title shows "no track".
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
	
					// The title is only replaced when it has not been shown yet or shows "no
					// track", so an error or stream title set by a broadcast stays.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					int msec = audioService.getCurrentPosition();
					String currentTime = "0:00";
					if (msec != -1)
					{
						seekBar.setProgress(msec);
						currentTime = TimeFormat.format(msec);
					}
					else
						seekBar.setProgress(0);
					setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					String totalTime = duration != -1 ? TimeFormat.format(duration) :
						"0:00";
					setTotalTimeText(totalTime);
					
					// Starts the once-a-second progress loop; progressUpdater stops reposting
					// itself once playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh. Only touch changes seek, and only
				// while the service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromTouch)
					{
						if (fromTouch && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
			
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The pause button shows only when playing was asked for and the service holds this playlist;
	 * in every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean forPlaying)
	{
		boolean isPlaying = forPlaying && isCurrentPlaylistPlaying();
		
		// Play Button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ?
				View.GONE : View.VISIBLE);

		// Pause Button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ?
				View.VISIBLE : View.GONE);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the file exists at the
	 * cache service's path for it.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 &&
			   new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * A null url never counts as different, so no fetch is started for it.
	 */
	private boolean differsFromLastBadUrl(String url)
	{
		// A non-null url that differs from the last one that failed.
		return (url != null && !url.equals(lastBadStatusUrl));
	}

	/**
	 * Whether this app may change system settings, which setting a sound needs. Before API 23
	 * there is no such check, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean permissionGranted = true;
		// This permission is only required on API 23+.
		if (Build.VERSION.SDK_INT >= 23)
			permissionGranted = Settings.System.canWrite(this);
		
		return permissionGranted;
	}
	
	/**
	 * Keeps the request in the pending fields and asks the user to allow settings changes. OK
	 * opens the system page for this package with request code 50, and the request then continues
	 * in onActivityResult; cancelling clears it.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionTrack = position;
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Show permission screen for this permission
							Intent permissionIntent = new Intent();
							permissionIntent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(permissionIntent, 50);
							return;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							break;
					}
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			};
			
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			listener, cancelListener);

	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the button code it is passed.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
			
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * A device counts as having telephony when it reports a phone type or has no telephony
	 * manager.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (telephonyManager != null)
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}
	
	/**
	 * SHUFFLE keeps the current drawable and only tints it with the primary color. SEQUENTIAL and
	 * any other mode get the plain shuffle icon in the secondary color.
	 */
	private void updateShuffleIcon(ShuffleMode mode)
	{
		int color;
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE:
				{
					color = primaryColor;
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Each mode picks its drawable, and the final SRC_IN tint replaces any earlier filter.
	 * ALL_TRACKS therefore ends up with the primary color, like ONE_TRACK, while OFF uses the
	 * secondary color.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		int color;
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch(mode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Reuses one Toast, so a new mode message replaces the previous one instead of queuing behind
	 * it.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Works out the primary tint from the given title color, or from the toolbar theme's primary
	 * text color when given -1; with no toolbar theme the primary color is left as it is. The
	 * secondary tint comes from the theme's secondary text color. Both tints are then applied to
	 * the buttons, times and title, with the mode icons in the secondary tint.
	 */
	private void applyThemeColors(int titleFgndColor)
	{
		if (titleFgndColor == -1)
		{
			// Use the foreground color of the Toolbar theme, if one is available.
			int themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				titleFgndColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, themeId));
				primaryColor = titleFgndColor;
			}
		}
		else
		{
			primaryColor = titleFgndColor;
		}
		
		secondaryColor = primaryColor;
		int themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(this, themeId), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackText = (TextView) findViewById(R.id.track_title);
		if (trackText != null)
			trackText.setTextColor(primaryColor);
		
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(primaryColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeRemainingText = (TextView) findViewById(R.id.time_total);
		if (timeRemainingText != null)
			timeRemainingText.setTextColor(primaryColor);
	}
	
	/**
	 * Builds the "listening to" sentence for a track: the title, then in brackets whichever of
	 * album, artist and year are set, then the shareable URI. Example: title "Horn" with only
	 * artist "Crew" gives "Horn (Crew)". A track with no title uses its URI, and a track with
	 * neither gives an empty string, which callers replace with the app name.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String playingText = "";
		if (audioItem != null)
		{
			String title = "";
			String album = "";
			String artist = "";
			String track = null;
			
			title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				album = audioItem.album;
				artist = audioItem.artist;
				track = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasTrack = track != null && track.length() > 0;
				if (hasAlbum || hasArtist || hasTrack)
				{  
					playingText = title + " (";
					if (hasAlbum)
					{
						playingText += album;
						if (hasArtist)
							playingText += ", " + artist;
						if (hasTrack)
							playingText += ", " + track;
					}
					else if (hasArtist)
					{
						playingText += artist;
						if (hasTrack)
							playingText += ", " + track;
					}
					else
						playingText += track;
					playingText += ")";
				}
				else
					playingText = title;
				
				if (audioItem.hasShareableUri())
				{
					if (playingText.length() > 0)
						playingText += TITLE_SEPARATOR;
					playingText += audioItem.uri;
				}
			}
			else
			{
				// No title: fall back to the URL/file.
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					playingText = url;
				else
					playingText = "";
			}
		}

		return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
	}

	/**
	 * Looks the total time view up once and reuses it.
	 */
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Looks the current time view up once and reuses it. The blinker and stopBlinking work on the
	 * same view.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * The blink stops only once the time view has been looked up, and the text is left visible
	 * afterwards.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);					
		}		
	}
	
	/**
	 * statusText is stored even when no title view is found. It is saved across recreation and
	 * checked elsewhere against the "no track" string.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	/**
	 * Checks that external storage is mounted, that the position holds a track, that the track is
	 * not a live stream, and that a ringtone is only set on a device with telephony. Each failure
	 * shows a toast. If all pass, SetRingtoneService gets the item, the audio folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int position, int type)
	{
		boolean trySetRingtone = false;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					if (audioItem.streamType.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
						trySetRingtone = true;
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
			
		if (trySetRingtone)
		{
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM", 
				playlist.getItem(position));
			intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER", 
				playlist.audioFolder);

			// Type must be one of the defined RingtoneManager types, e.g.,
			// RingtoneManager.TYPE_RINGTONE.
			intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE", 
				type);

			startService(intent);
		}
	}
	
	/**
	 * Only the three RingtoneManager types have names; any other type throws. The callers here
	 * pass only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceId = -1;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resourceId);
	}
	
	/**
	 * Called when an expansion starts or is already running, and when the menu is built with a
	 * start still pending.
	 */
	private void showRefreshIndicator()
	{
		// If the refresh menu item has been created, start animating it;
		// otherwise, set progress flag indicating that it needs to be
		// turned on when the menu is created.
		boolean needsBegin = false;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		else
			needsBegin = true;
		refreshProgressOn = needsBegin;
	}

	/**
	 * Collapses the refresh item if it exists, and clears the pending start so a menu built later
	 * does not turn the indicator back on.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressOn = false;
	}
}
