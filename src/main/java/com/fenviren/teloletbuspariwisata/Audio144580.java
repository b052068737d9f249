/*
 * Shows one audio playlist with transport controls and hands playback, downloads and playlist
 * storage to services. onCreate either builds the playlist straight from resource arrays or asks
 * Audio144580_PlaylistManager to load or expand it. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers, and onStop undoes each of these
 * steps. Broadcasts from the services and the manager then drive the seek bar, title, buttons and
 * list. The activity's playlist field and the service's playlist are kept as one shared instance
 * whenever they describe the same playlist. Ringtone actions first pass a write-settings check,
 * then a storage permission check, and then go to SetRingtoneService.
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
import android.graphics.drawable.Drawable;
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

public class Audio144580 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	private static boolean enabled = true;

	/**
	 * Each receiver is created and registered in onStart, then unregistered and set back to null
	 * in onStop. A null value therefore means the receiver is not registered, and onStart relies
	 * on that to avoid registering it twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate resolves it through AppConfig. The share actions use it to fall back
	 * to the app name when there is no track text.
	 */
	int appNameId = -1;

	/**
	 * Together these carry a ringtone request across permission dialogs and activity results.
	 * pendingRequestCode holds 1, 2 or 3 for ringtone, notification or alarm, pendingActionCode
	 * holds the track index, and -1 in either one means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingActionCode = -1;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheControl audioCacheControl;
	private CacheSyncTask cacheTask;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Placeholder colors used until applyToolbarTheme sets the toolbar's primary and secondary
	 * text colors. accentColor marks active controls and tintColor marks inactive indicators.
	 */
	private int accentColor = (int)0xDFFFFFFF;
	private int tintColor = (int)0xDFFFFFFF;
	private int toolbarColor;
	private boolean playlistExpandable;
	/**
	 * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item. refreshInProgress
	 * records a request to show refresh progress that arrived before the menu item existed, so the
	 * request is not lost.
	 */
	private boolean refreshNeeded;
	private boolean refreshInProgress;

	/**
	 * serviceBound becomes true only once the connection callback runs, while bindRequested is set
	 * as soon as bindService is called. Checking both stops onStart from binding twice and lets
	 * onStop unbind a connection that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	private boolean autoPlayPending;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;		// false to not have a share menu on the Audio toolbar

	private boolean activityPaused;

	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time label between visible and invisible, which makes the time
	 * blink while playback is paused. It is started on the Paused state, and stopBlinking halts it
	 * and leaves the label visible.
	 */
	private BlinkRunnableHelper blinker = new BlinkRunnableHelper(new Runnable() {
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
	 * Created when the activity is constructed, so posted runnables run on the UI thread. The
	 * track info callbacks rely on this to open dialogs.
	 */
	private final Handler handler = new Handler();
	
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	private int lastRotation = -1;											// display rotation at creation
	private Playlist playlist;												// reference to the playlist
	/**
	 * Taken from the "AutoPlayTrack" extra only on a fresh start, and -1 means none. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both a playlist and a service uses it
	 * once and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Mirrors the text last passed to setTrackTitle and is saved with the instance state. Several
	 * branches compare it with the no_track string to tell a placeholder from real text.
	 */
	private String statusText;

	private static String getAnalyticsEvent()
	{
		// Lower-casing "Audio" gives the event name "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Static helpers that each reset one track-info field on the given activity and return the
	 * cleared value. showStreamInfo forwards a metadata result to the private showTrackInfo.
	 */
	static int resetTrackInfoScroll(Audio144580 audio) { audio.trackInfoScrollY = 0; return 0; }
	static AudioItem clearTrackInfoItem(Audio144580 audio) { audio.pendingItem = null; return null; }
	static InfoLoadTask clearTrackInfoTask(Audio144580 audio) { audio.infoTask = null; return null; }
	static void showStreamInfo(Audio144580 audio, AudioItem item, StreamMetadata result)
	{
		audio.showTrackInfo(item, result);
	}

	/**
	 * Maps a RingtoneManager type to its display label for the error toasts. Any other value
	 * throws IllegalArgumentException, so callers must pass only the three ringtone types.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}		
		
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Step two of the ringtone flow, after write settings is allowed. With storage permission
	 * already granted it calls setAsRingtone at once, so requestCode 2 with index 5 becomes
	 * setAsRingtone(5, TYPE_NOTIFICATION). Without it, the system request uses the same code 1–3,
	 * and onRequestPermissionsResult finishes the job using the stored index.
	 */
	private void requestRingtonePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;		// 1 = ringtone, 2 = notification, 3 = alarm
		pendingActionCode = index;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the field instead of the parameter because this listener
								// runs later, after the dialog closes. It still sees the value
								// stored above unless the dialog has already cleared it.
								ActivityCompat.requestPermissions(Audio144580.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingActionCode = -1;
								break;
							}
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingActionCode = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// A code other than 1, 2 or 3 matches no case and does nothing, but the pending codes
			// are still cleared below.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingActionCode = -1;
		}
	}

	/**
	 * Every check that fails ends in a toast instead of an exception: storage mounted, playlist
	 * present, index valid, item not a live stream, and telephony for the phone ringtone type.
	 * When all pass, the item, the audio folder and the type go to SetRingtoneService as extras,
	 * and its outcome comes back as broadcasts to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (selectedItem != null)
				{
					if (!selectedItem.streamType.isLiveStream())
					{
						// A device with no phone radio can still set notification and alarm
						// sounds, but it is refused the phone ringtone.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
							ringtoneServiceIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneServiceIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							ringtoneServiceIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneServiceIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (album, artist, year)" and leaves out missing parts and the parentheses when
	 * none is present. For example, title "A", album "B" and year "2001" give "A (B, 2001)". A
	 * shareable URI is appended after a space. Without a title the URI alone is used. Empty text
	 * gives "" instead of a formatted listening_to string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		final String s = " ";
		String text = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String itemAlbum = item.album, itemArtist = item.artist, itemYear = item.year;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
					itemTitle = itemTitle + s + "(";
				if (hasAlbum)
				{
					itemTitle = itemTitle + itemAlbum;
					if (hasArtist)
						itemTitle = itemTitle + ", " + itemArtist;
					if (hasYear)
						itemTitle = itemTitle + ", " + itemYear;
				}
				else if (hasArtist)
				{
					itemTitle = itemTitle + itemArtist;
					if (hasYear)
						itemTitle = itemTitle + ", " + itemYear;
				}
				else if (hasYear)
				{
					itemTitle = itemTitle + itemYear;
				}
				if (hasAlbum || hasArtist || hasYear)
					itemTitle = itemTitle + ")";
				text = itemTitle;

				if (item.hasShareableUri())
				{
					if (text.length() > 0)
						text = text + s;
					text = text + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	// handles the track context menu
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu adds every entry with the track index as its item id and the
		// action as its group id. The id is therefore read as an index, and the group selects the
		// action below.
		int index = item.getItemId();		// track index

		if (index != -1)
		{
			boolean handled = true;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Track info only stores the item and shows progress dialog 3. The fetch itself
				// starts in onPrepareDialog for that dialog.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)		// safety check
						{
							selectedItem.streamType.isLiveStream();
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				case 4:
				{
					// Shares plain text through ACTION_SEND. If formatNowPlaying yields nothing,
					// the text falls back to "listening to" plus the app name.
					if (shareAllowed)
					{
						Intent intent = null;
						int errorId = 0;
	
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								String text = formatNowPlaying(selectedItem);
								if (text.length() == 0)
								{
									String appName = AppConfig.getAppName(this, appNameId);
									text = getString(R.string.listening_to, appName);
								}
	
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								errorId = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							errorId = R.string.error_no_playlist;
						}
	
						if (intent != null)
							startActivity(intent);
						else
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case 1:
				{
					// Ringtone, notification and alarm actions first pass the system
					// write-settings check. Only then does requestRingtonePermission check the
					// storage permission.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							requestRingtonePermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;
				}
				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestRingtonePermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;
				}
				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestRingtonePermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;
				}
				// Downloads the track and plays it when done. The finished download fires a
				// PendingIntent that sends PLAY to AudioService with this index, playlist id,
				// manager prefix, title and a nested PendingIntent that reloads the playlist from
				// its JSON file. Each PendingIntent gets a new request code because Android
				// matches PendingIntents without comparing extras. With a shared code, a second
				// track's request would reuse the first one's intent.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.streamType.isLiveStream())
						{
							// unique request code for the pending intent
							int autoPlayId = RequestCodeGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;
							Intent startPlayIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.PLAY", null,
								this, AudioService.class);
							startPlayIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", index);
							startPlayIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								startPlayIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID", currentPlaylist.id);
							startPlayIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
								Audio144580_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								startPlayIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", title);
							Intent loadIntent = Audio144580_PlaylistManager.createLoadIntent(this, "Audio144580_playlist.json");
							startPlayIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayId, startPlayIntent, 0);
							if (autoPlayIntent != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// request goes to AudioCacheService as a DOWNLOAD intent, which
								// starts the service if needed.
								if (cacheService != null)
								{
									cacheService.downloadAudio(selectedItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Same download path as above but without an autoplay intent, and AUTOPLAY is set
				// to false in the intent form.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.streamType.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs a bound cache service, so without one this action does
					// nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				case 19:
				{
					// Deletes the cached copy of the track, either through the bound service or
					// through a DELETE intent.
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(selectedItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrackAt(index);

					String s = getAnalyticsEvent();
					String what = getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause (16) and stop (17) act only when the service holds this playlist and
					// the chosen index is its current track. Another row's menu therefore cannot
					// pause unrelated playback.
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean canPlay = samePlaylist && playlist.isCurrentIndex(index);
						if (canPlay)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean canPlay = samePlaylist && playlist.isCurrentIndex(index);
						if (canPlay)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				case 18:
				{
					// Resets a track's saved progress to zero. For the track that is playing now,
					// the player also seeks to 0. For any other track, only the cache service's
					// stored progress is cleared, and that needs a bound cache service. The list
					// is redrawn only if something changed.
					if (audioService != null && playlist != null)
					{
						boolean updated = false;
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean shouldSetPosition = isCurrentPlaylist && playlist.isCurrentIndex(index);
						if (shouldSetPosition)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);

							// note: this is just changing the position in this item, not to track index given
							audioService.seekTo(0);
							if (cacheService != null)
							{	
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}
							updated = true;
						}
						else if (cacheService != null)
						{
							String uri = playlist.getItemUri(index);		// from correct playlist or not
							cacheService.setProgress(uri, 0);
							updated = true;
						}

						// update list to show progress
						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				default:
					handled = false;
			}
	
			if (!handled)
				handled = super.onContextItemSelected(item);
	
			return handled;
		}
		else
		{
			// An id of -1 carries no track index, so the item goes straight to the base class.
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the write-settings screen. If the grant was
		// made there, the pending ringtone request continues with the storage permission step.
		// Otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingActionCode != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingActionCode);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingActionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onPlaylistItemClicked(int index)
	{
		// Negative indices, such as a click that is not on a row, are ignored.
		if (index >= 0)
		{
			playTrackAt(index);

			String s = getAnalyticsEvent();
			String what = getActivityTitleForAnalytics();
		}
	}

	/**
	 * pendingItem is the track whose info is being fetched and is saved as a Parcelable across
	 * recreation. infoTask is the running fetch, which onDestroy and the progress dialog's cancel
	 * listener cancel.
	 */
	AudioItem pendingItem;
	InfoLoadTask infoTask;

	// choice of action menu on long click of an AudioItem
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		// show menu option for each possible action
		boolean ringtoneEnabled = ringtoneAllowed;

		// Builds the long-press menu only for a valid index. The track info entry appears only
		// when the item exists. The ringtone entry also needs telephony, while notification, alarm
		// and share depend only on their allow flags.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null)
			{
				contextMenu.setHeaderTitle(selectedItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}


			if (ringtoneEnabled && hasTelephony())
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a phone type of NONE returns
		// false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio144580_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBanner.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource instead of being fixed in code.
		final String[] sStatic = getResources().getStringArray(R.array.activity_000_classes);
		return sStatic;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return andromoHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true; 
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play gives the service this playlist first and then sends the play action for the
			// playlist's current index. With no playlist it uses index 0.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);				// playlist may be null, but that is handled
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String event = getAnalyticsEvent();
					String what = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, previous and next are sent to the
				// service. Otherwise only the local cursor moves and the list is redrawn so the
				// new current row shows, and no playback starts.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();

					// update list to show current track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

					// update list to show current track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode saves the choice and
				// shows it in a toast.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					mode = ShuffleMode.SHUFFLE;
					String text = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, text);
				}
				else
				{
					mode = ShuffleMode.SEQUENTIAL;
					String text = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, text);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				RepeatMode mode = getRepeatMode();

				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Any other value returns without
				// changing anything.
				switch (mode)
				{
					case OFF:			mode = RepeatMode.ONE_TRACK;		break;
					case ONE_TRACK:		mode = RepeatMode.ALL_TRACKS;		break;
					case ALL_TRACKS:	mode = RepeatMode.OFF;				break;
					default:			return;
				}

				switch (mode)
				{
					case OFF:
					{
						String text = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, text);
						break;
					}
					case ONE_TRACK:
					{
						String text = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, text);
						break;
					}
					case ALL_TRACKS:
					{
						String text = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, text);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is removed entirely when shareMenuVisible is false, and otherwise forced
		// into the toolbar with the share icon.
		if (!shareMenuVisible)							// disable if not needed
			menu.removeItem(R.id.share);				// menu item in toolbar
		else
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		// The refresh item exists only for expandable playlists. If showRefreshProgress was called
		// before the menu existed, refreshInProgress is still true and progress is shown now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio144580_activity_title);

		// The controls layout is inflated into the stub. NO_ID keeps the id the inflated root has
		// in its own layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View contentView = controlsStub.inflate();
			if (contentView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
		// The other controls only need their click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppConfig.getAppNameId(this);

		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			// Restores the track info dialog state. A saved pendingItem means a fetch was running,
			// so the info counts as pending, which affects the load age chosen below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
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

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch. After recreation the index has already been
		// used or dropped.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is neither loading nor expanding, an expandable playlist is loaded from
		// its saved file. Any other playlist is built directly from the resource arrays and shown
		// at once.
		if (!Audio144580_PlaylistManager.isLoadingOrExpanding(this))
		{
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio144580_track_types, R.array.Audio144580_track_files);
            if (playlistExpandable)
            {
				// 1000 × 60 × 60 × 24 = 86,400,000 ms. While track info is showing or pending, 0
				// is passed as the maximum age instead.
				long maxAgeMillis = 1000L * 60 * 60 * 24;	// 24 hours
				if (showingTrackInfo || trackInfoPending)
					maxAgeMillis = 0;

                refreshNeeded = true;
				loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio144580/playlist_607742_417767_144580";
                builder = builder.withResources(this, R.array.Audio144580_track_files,
						R.array.Audio144580_track_titles, R.array.Audio144580_track_descriptions,
							R.array.Audio144580_track_types);
                builder.expandMode = (Playlist.ExpandMode.AUTOMATIC);
                builder.shuffleMode = (getShuffleMode());
                builder.repeatMode = (getRepeatMode());
				builder.ownerClassName = getClass().getName();
                playlist = builder.getPlaylist();
                refreshPlaylistView();
            }
		}
		else
		{
            if (savedInstanceState == null)
			{
				// The manager is busy, so its result will arrive by broadcast. Expandability is
				// only recomputed on a fresh start, since after recreation the saved flag is used.
				// Progress is shown if an expansion is running.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio144580_track_types,
					R.array.Audio144580_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio144580_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarTheme to take the accent color from the toolbar theme.
		applyToolbarTheme(-1);		// use the toolbar theme's color
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react to the manager's status. EXPANDED starts a new
		// expansion, and SAVED reloads the file with the 24-hour age limit. Other states do
		// nothing here.
		if (playlistExpandable)
		{
			AdBanner.resetTimer();

			PlaylistStatus status = Audio144580_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 1000L * 60 * 60 * 24;	// 24 hours
				loadPlaylist(maxAgeMillis);
			}
		}
	}
	
	/**
	 * Asks the manager to load the playlist JSON file within the given age.
	 * PlaylistManagerReceiver receives PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, in which case it
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loaderIntent = new Intent("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.LOAD", null,
				this, Audio144580_PlaylistManager.class);
		loaderIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144580_playlist.json");
		loaderIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loaderIntent);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch so its callback finds no pending item, and drops the
		// service reference.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Saves the scroll position first so that refreshPlaylistView can restore it after
				// the expanded playlist arrives.
				savePlaylistState();

				expandPlaylist();

				String eventName = getAnalyticsEvent();
				String what = getActivityTitleForAnalytics();

				break;
			}
			case R.id.share:
			{
				String text = "";

				// look at audio service if there is a current track playing or paused
				if (audioService != null && audioService.isTrackLoaded())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
								&& !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri())
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = formatNowPlaying(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					String appName = AppConfig.getAppName(this, appNameId);
					text = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			}
			// The shuffle cases mark the item unhandled so that the base class also processes it.
			// The repeat cases count as handled only when a playlist exists.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			default:
				handled = false;
		}
				
		// Returns true unless the item was unhandled here and the base class also declines it.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		
		return true;
	}

	/**
	 * -1 means "derive from the theme": the toolbar theme's primary text color becomes the accent
	 * and its secondary text color the tint. The accent colors play, pause, previous, next, the
	 * title and both times. The tint colors the shuffle and repeat indicators, which the indicator
	 * updaters recolor with the accent when a mode is active.
	 */
	private void applyToolbarTheme(int accentColor)
	{
		// without a given color, take the accent color from the toolbar theme
		if (accentColor == -1)
		{
			int resourceId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
			// If the theme attribute does not resolve, the accent keeps its earlier value, which
			// starts as 0xDFFFFFFF.
			if (resourceId != 0)
			{
				accentColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, resourceId));
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		tintColor = this.accentColor;

		int resourceId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
		if (resourceId != 0)
		{
			this.tintColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(this, resourceId), this.accentColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(this.accentColor);

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(this.accentColor);

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(this.accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
	{
		// A background color of -1 leaves the controls background unchanged. The accent is still
		// applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlsBox = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsBox != null)
				controlsBox.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and playlist state to preferences each time the activity goes to
		// the background.
		savePlaylistState();
		activityPaused = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live dialog view just before saving, so the
			// restored dialog reopens at the same place.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!= null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The cache service is bound on every start and unbound in onStop. The audio service is
		// bound with a START action intent only when neither bound nor already requested.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Listens for the five AudioService broadcasts through the local broadcast manager, so
			// only broadcasts from within this process arrive.
			IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Runs before the connection exists, so the UI first shows the stopped state.
		// onServiceConnected calls it again once the service is available.
		updatePlayerState();
	}

	/**
	 * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so another screen's playback cannot change
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// ignore broadcast if for a different player
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE");

				intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);

				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						// Playing refreshes the full state, which also restarts the
						// once-per-second progress updates.
						updatePlayerState();

						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}
					case Stopped:
					{
						// Stopped resets the seek bar and time. The title is blanked unless it
						// already shows the no_track placeholder.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						
						break;
					}
					default:
						break;
				}

				// Redraws the list after every state change so the rows' playing indicators match
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormat.format(seekPosition);
					setCurrentTime(timeString);
				}
			}
			else if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped with real text
				// already shown, the title is blanked instead, matching the Stopped branch.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED".equals(action))
			{
				// list playing icon is updated in STATE_CHANGED notification
			}
			else if ("com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	// service connection to AudioService bound in onStart
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
			// The service is read from the binder's reference, which can be null, so every later
			// use checks it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            
            updatePlayerState();
            
            if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// An empty service receives this playlist. The same playlist makes the activity
				// adopt the service's instance, so the shuffle order it has applied stays in
				// place, and the adapter switches to it. A different playlist is left alone in
				// both places.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// service has no playlist at all
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// use the service's instance, which has any shuffling applied
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// An explicit autoplay index wins over autoPlayPending, which plays from index 0.
				// Both are cleared after use so a later reconnection does not replay.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
                    autoPlayPending = false;
				}
				else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

    };

	// service connection to AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Tells the cache service which file names to use and preload.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio144580_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Unbinding on disconnect is unnecessary, but the cache control reference is dropped.
			cacheBound = false;
			audioCacheControl = null;
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();
		unbindService(cacheConnection);

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)						// save playlist
		{
			if (!Audio144580_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null)						// cancel any active cache synchronization task
		{
			// true lets the task be interrupted while it runs. Its loop also checks isCancelled
			// after each item.
			cacheTask.cancel(true);					// true = interrupt while active
			cacheTask = null;
		}

		// unbind from the service
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
            serviceBound = false;
			bindRequested = false;
		}
		
        if (audioReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        // Dropped so that later calls look the views up again.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one, keeps the repeat and shuffle modes from preferences, takes over the service's current
	 * track and is handed to the service. A failed load falls back to expansion, and a failed
	 * expansion hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{			
				// retain playback/pause state of service player
				boolean wasPlaying = false;
				// Computed against the old playlist, before it is replaced. A service with no
				// playlist, or with the same one, counts as playing this list.
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					wasPlaying = true;
				}

				// retain play/repeat state
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio144580_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;				// restore each individually
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved again right away. The expanded branch below does
					// not save, because the expand request already asks the manager to save
					// afterwards.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerState();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// playlist could not be loaded
				expandPlaylist();
			}
			else if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// retain playback/pause state of service player
				boolean wasPlaying = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					wasPlaying = true;
				}

				// retain play/repeat state
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio144580_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;				// restore each individually
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra names a PlaylistStatus constant. Only an expansion error
					// needs UI work, namely stopping the refresh indicator.
					PlaylistStatus reason = PlaylistStatus.valueOf(status);
					switch (reason)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// when updating the playlist whilst playing, update the current track using index or name
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Moves the service's current track onto the new playlist before the service adopts it.
		// The service's own index is kept if it still points at the service's current item.
		// Otherwise the new list is searched by item and then by URI, and an invalid result leaves
		// the index unchanged. A service playing a different playlist is not touched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// Compares with the playlist field, which both callers set to newPlaylist just
				// before. When the service already holds that instance, the index carrying is
				// skipped.
				if (!servicePlaylist.isIdentical((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						// lookup current index by item
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The new playlist takes the service's playback state, so that savePlaylistState
				// stores the right state name.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// set same playlist instance as UI
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * With the refresh item present, progress is shown at once. Otherwise the request is kept in
	 * refreshInProgress for onCreateOptionsMenu to act on later.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}


	private void expandPlaylist()
	{
		// Seeds the manager with an empty-built playlist through setLoadedPlaylist, then starts
		// EXPAND with the resource array ids and the JSON file name. SAVE_AFTER_EXPANDING asks for
		// the result to be stored. Completion arrives as PLAYLIST_EXPANDED or as an ERROR carrying
		// ERROR_EXPANDING.
		Intent expanderIntent = new Intent("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio144580_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio144580/playlist_607742_417767_144580";
		builder.expandMode = (Playlist.ExpandMode.AUTOMATIC);
		builder.shuffleMode = (getShuffleMode());
		builder.repeatMode = (getRepeatMode());
		builder.ownerClassName = getClass().getName();
		Audio144580_PlaylistManager.setLoadedPlaylist(builder.getPlaylist());
		expanderIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144580_track_files);
		expanderIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144580_track_titles);
		expanderIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144580_track_descriptions);
		expanderIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144580_track_types);
		expanderIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144580_playlist.json");
		expanderIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);

		showRefreshProgress();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR".equals(action))
			{
			}
		}		
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * scrolls to the saved top row. If both playlist and service exist, a pending autoplay runs
	 * when the service is stopped or paused on another playlist, because && binds tighter than ||.
	 * Playback paused on this playlist is not restarted.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio144580);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// reposition to show saved topmost position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}

		if (playlist != null && audioService != null)
		{
		    if (autoPlayTrackIndex >= 0)
            {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
						|| audioService.isPaused() && !isSame)
                    playTrackAt(autoPlayTrackIndex);
                // The autoplay index is cleared even when playback was not started, so it applies
                // at most once.
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSame)
                    playTrackAt(0);
            }
            else
            {
                return;
            }

            autoPlayPending = false;
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service's playlist is the same playlist as this activity's. Many UI
		// updates use it to ignore playback belonging to another screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service is
	 * missing or on another playlist, everything shows a stopped state. Otherwise the bar's
	 * maximum is the duration, a position of -1 shows as 0:00, and progressRunnable is scheduled
	 * once per second while playing.
	 */
	private void updatePlayerState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

                stopBlinking();

				// update list to show stopped track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when none is shown or it shows
					// the placeholder, so an error message stays visible.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int progress = audioService.getCurrentPosition();
					String timeString;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						timeString = TimeFormat.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					int totalTime = audioService.getDuration();
					timeString = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
					setTotalTime(timeString);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L/*milliseconds*/);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only changes made by the user seek the player, and only when it plays this
				// playlist. Programmatic setProgress calls pass fromUser as false and cause no
				// seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// if change caused by user
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormat.format(progress));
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
		}
	}

	/**
	 * Updates the bar and the current time, then posts itself again after 1000 ms while the
	 * service is playing. Once playback pauses or stops the chain ends until updatePlayerState
	 * schedules it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{					
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						String timeString = TimeFormat.format(progress);
						setCurrentTime(timeString);
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					// call again
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L/*milliseconds*/);
				}
			}
		}
	};

	private void setCurrentTime(String s)
	{
		// The view is looked up lazily and cached, so calls made before the controls exist leave
		// the text unset without failing.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved state and the
		// placeholder checks still see the latest text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Moves the local cursor first, then takes the item from the adapter. Nothing plays without an
	 * adapter item or a service. The service gets this playlist, starts at position 0 without
	 * resuming and receives a play intent for the index. If it is not yet bound, the same intent
	 * is also used to bind.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);				// playlist may be null, but handled
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			// create and send the start intent for AudioService, which will be bound
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
			intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", index);
			startService(intent);

			// title view is looked up again on next update
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
            {
                updatePlayerState();
            }
        }
    }

	/**
	 * The playlist is not put in the intent. It is handed to the manager through setLoadedPlaylist
	 * before the SAVE action starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.fenviren.teloletbuspariwisata.Audio144580.PlaylistManager.action.SAVE",
				null, this, Audio144580_PlaylistManager.class);
		saveIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144580_playlist.json");
		Audio144580_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the top fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state and current index in this activity's own preferences. refreshPlaylistView reads
	 * listIndex back to restore the scroll.
	 */
	private void savePlaylistState()
	{
		// save index of the topmost visible position in the list
		if (layoutManager != null)
		{
			int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedIndex == -1)
				savedIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", savedIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file separate from getPreferences, holding REPEAT_MODE and
		// PLAYLIST_MODE.
		return getSharedPreferences("com.fenviren.teloletbuspariwisata.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved name, with OFF as the default, wins. The playlist, the service and finally OFF are
	 * consulted only when no preferences object is available.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultRepeatMode = RepeatMode.OFF.name();
			String repeatModeName = prefs.getString("REPEAT_MODE", defaultRepeatMode);
			repeatMode = RepeatMode.valueOf(repeatModeName);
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
	 * Picks the repeat icon and color: OFF uses the plain icon with the tint, ONE_TRACK the
	 * repeat-one icon with the accent, and ALL_TRACKS the plain icon with the accent. For these
	 * three modes the final SRC_IN filter uses the chosen color.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int drawableId, colorId;
			switch (mode)
			{
				case OFF:
					drawableId = R.drawable.ic_repeat_black_24dp;
					colorId = tintColor;
					break;
				case ONE_TRACK:
					drawableId = R.drawable.ic_repeat_one_black_24dp;
					colorId = accentColor;
					break;
				case ALL_TRACKS:
					drawableId = R.drawable.ic_repeat_black_24dp;
					colorId = accentColor;
					int drawableColor = ThemeHelper.resolveColor(Audio144580.this, R.attr.colorPrimary);
					imageView.setColorFilter(drawableColor);
					break;
				default:
				{
					drawableId = R.drawable.ic_repeat_black_24dp;
					colorId = tintColor;
					imageView.setImageDrawable(getResources().getDrawable(drawableId));
					imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			Drawable drawable = getResources().getDrawable(drawableId);
			imageView.setImageDrawable(drawable);
			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, shows it on the indicator, saves it
	 * under REPEAT_MODE, and shows the message only if one is given. The options menu passes null,
	 * so it shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// update service repeat mode, if any
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// update current playlist, if any
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// show any notification
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Reuses one Toast, so rapid taps replace its text instead of queuing more toasts. Empty or
	 * null text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
				DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which argument. The
		// cancel listener covers back-press dismissal.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private boolean canWriteSettings()
	{
		// From API 23 on, changing system settings needs a grant given in the Settings app. Older
		// versions always allow it.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}


	/**
	 * Stores the pending action, then explains the request. OK opens the system write-settings
	 * page for this package with request code 50, and onActivityResult resumes from there. Cancel
	 * or dismissal clears the pending codes.
	 */
	private void requestWriteSettingsPermission(int requestCode, int actionCode)
	{
		this.pendingRequestCode = requestCode;
		this.pendingActionCode = actionCode;

		String text = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenviren.teloletbuspariwisata"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingActionCode = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingActionCode = -1;
			}
		};

		showConfirmDialog(text, listener, cancelListener);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button appears only while playing this playlist, and exactly one of play or
		// pause is visible.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void stopBlinking()
	{
		// Stops only when the time view is known, since the blinker toggles that view.
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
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
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default. The playlist, then the service, then
	 * SEQUENTIAL are used only when no preferences object is available.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultPlaylistMode = ShuffleMode.SEQUENTIAL.name();
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", defaultPlaylistMode);
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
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
	 * Shuffles the local playlist, then shuffles the service's playlist only when its order
	 * differs from the local one. When both are the same instance, which onServiceConnected
	 * arranges, the list is shuffled once instead of twice. The mode is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				boolean shouldShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (shouldShuffle)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}	

		// show any notification
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SEQUENTIAL resets the icon and uses the tint. SHUFFLE keeps the current icon and only
	 * changes the filter to the accent.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		// update state of shuffle indicator
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int colorId;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = tintColor;
					break;
				case SHUFFLE:
					colorId = accentColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the saved shuffle and repeat modes, so that the
		// radio groups show the current state.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			// check the current playlist mode
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.shuffle_mode_off;
				ShuffleMode mode = getShuffleMode();
				id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			// check the current repeat mode
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id;
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:		id = R.id.repeat_mode_single;	break;
					case ALL_TRACKS:	id = R.id.repeat_mode_all;		break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1–3 match those used by requestRingtonePermission, and pendingActionCode
	 * supplies the track index. The pending codes are cleared after every result, whether granted,
	 * denied or passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingActionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingActionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingActionCode, RingtoneManager.TYPE_ALARM);
				}				
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingActionCode = -1;
	}

	/**
	 * Content of info dialog 2, saved and restored across recreation. showTrackInfo fills them and
	 * onPrepareDialog displays them.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Compared by differsFromLastBadUrl so that a live stream listed here skips the metadata fetch
	 * and gets an empty result. It is marked volatile for access from other threads.
	 */
	volatile String lastBadStatusUrl;
	private View trackInfoView;		// in the dialog

	// create track info dialogs
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 inflates the info view once, and both its button and a cancel clear
		// showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops the
		// fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(cancelListener)
						.create();
				break;
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = progress;				
				break;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	// update the track info dialog with the current data, or start fetching it
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each section is shown only when its text is non-empty. Otherwise its heading,
				// divider and text are hidden together. A missing title shows track_has_no_title
				// instead.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						textView.setText(text);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoShoutcast);
							descriptionText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}

					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// scroll to position saved during configuration change
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				// Runs each time progress dialog 3 is shown and starts the fetch that fits the
				// item. A live stream loads stream metadata unless its URI equals
				// lastBadStatusUrl. An asset is read through a file descriptor, and any other item
				// is read from its URI. With no pending item, an error runnable is posted.
				AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.streamType.isLiveStream())
					{
						String id2 = item.uri;
						if (differsFromLastBadUrl(id2))
						{
							pendingItem = item;

							Audio144580StreamInfoCallback callback = new Audio144580StreamInfoCallback(this, item);
							LoadMetadataTask downloader = new LoadMetadataTask(callback);
							infoTask = downloader;
							downloader.execute(new String[] { id2 });
						}
						else
						{
							// same address as the last failed fetch
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;

						Audio144580FileInfoListener callback = new Audio144580FileInfoListener(this, item);

						if (item.isAsset())
						{
							AssetTrackInfoTask fetcher = new AssetTrackInfoTask(callback);
							infoTask = fetcher;

							try
							{
								String uri = item.uri;
								String folder = playlist != null ? playlist.audioFolder : null;
								// A non-empty audio folder is prefixed, so folder "music" and URI
								// "a.mp3" open "music/a.mp3". If opening fails, the task is
								// dropped and basic info is shown instead.
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								AssetFileDescriptor fd = getAssets().openFd(uri);
								fetcher.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Audio144580ShowBasicInfo(this, item));
								}
							}
						}
						else
						{
							FileTrackInfoTask fetcher = new FileTrackInfoTask(callback);
							infoTask = fetcher;
							fetcher.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Audio144580ShowInfoError(this));
					}
				}
				break;
			}
		}
	}
			
	/**
	 * Clears the fetch state at once, then posts to the UI thread, which closes progress dialog 3,
	 * fills the fields and opens dialog 2. With real metadata, a non-empty stream title goes below
	 * the item title after two line separators. The status, listener counts and bitrate then fill
	 * the stream section. Otherwise only the title and description are set.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		infoTask = null;
		pendingItem = null;
		// displaying dialogs needs to be done in the main thread
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					// The comparison is by reference, so only the shared StreamMetadata.empty()
					// instance counts as "no metadata".
					if (result != null && result != StreamMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						String title = result.getStreamTitle();
						if (title.length() > 0)
						{
							title = item.title;
							title += lineSeparator + lineSeparator + result.getStreamTitle();
						}
						else
						{
							title = item.title;
						}

						trackInfoTitle = title;

						String html = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						html += getString(R.string.metadata_current_listeners, result.currentListeners,
								result.uniqueListeners) + lineSeparator;
						html += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
						html += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
						html += getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = html;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
					}

					showingTrackInfo = true;
					showDialog(2);

					String url = item.uri;
					differsFromLastBadUrl(url);
				}
			});
		}
	}

	private boolean differsFromLastBadUrl(String url)
	{
		// A null URL never counts as different, so a null stream URI skips the metadata fetch.
		return url != null && !url.equals(lastBadStatusUrl);
	}

	private boolean isCachedFileAvailable(String path)
	{
		// Needs a bound cache service and a non-empty path. The file is checked at the path the
		// cache service maps it to.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and both services
		 * through it. With a bound cache service, the loop sets each item's downloaded flag to
		 * match whether its file exists and cached playback is allowed. It also starts queued
		 * downloads when auto-download is on, marks stale playing or streaming items STOPPED, and
		 * gives the current track the player's status. Without an audio service only the
		 * downloaded flags are set.
		 */
		Audio144580 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				boolean playCachedFiles = ConnectivityHelper.canPlayCachedFiles();
				boolean downloadAllowed = ConnectivityHelper.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Off the current playlist, items are compared with AudioItem.empty() instead
					// of the service's track.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// A file marked downloaded loses the flag when cached playback
									// is not allowed or the file is gone.
									if (!(playCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// DOWNLOADED state without the flag is settled either way: the
									// flag is set when the file is usable, and otherwise the state
									// drops to NONE.
									if (playCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setDownloadedFlag(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.streamType.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// status and does not count as a change.
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (playCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.cacheService.setDownloadedFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (playCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setDownloadedFlag(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Reports whether any cache entry was changed, so that onPostExecute redraws the list
			// only when needed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Skipped when cancelled or unchanged, and also when the activity has no list view.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
