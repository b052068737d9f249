/*
 * An activity that lists a bundled audio playlist with play, pause, seek, previous and next
 * controls, and drives playback by sending intents to a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. On create it either builds the playlist straight
 * from resource arrays or asks the Audio144582_PlaylistManager service to load or expand a saved
 * JSON copy. The manager answers through local broadcasts handled by PlaylistManagerReceiver,
 * which replaces the playlist field, hands it to the audio service and redraws the list. Both
 * services are bound in onStart and unbound in onStop, so audioService and cacheService can be
 * null at almost any point and nearly every use checks them first. Shuffle and repeat modes
 * persist in shared preferences, and a per-track context menu sets ringtones after settings and
 * storage permission steps, shares text, shows a track info dialog or controls caching.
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
import com.fenviren.teloletbuspariwisata.CacheItem.CacheState;
import com.fenviren.teloletbuspariwisata.Playlist.AdvanceReason;
import com.fenviren.teloletbuspariwisata.Playlist.RepeatMode;
import com.fenviren.teloletbuspariwisata.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio144582 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable passes it this
	 * activity and the string "material".
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once from
	 * AppConfig, and the share actions pass it back to AppConfig.getAppName as the fallback text.
	 */
	int appNameId = -1;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These two remember which sound action (1 ringtone, 2 notification, 3 alarm) and which track
	 * a permission flow belongs to, because the answer arrives later in onRequestPermissionsResult
	 * or onActivityResult; -1 in either means no flow is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; updateControls
	 * and the receivers compare it with the no_track string to decide whether the title may be
	 * replaced, and it is saved in instance state.
	 */
	private String statusText;

	/**
	 * Whether track info dialog 2 is meant to be on screen, and its scroll offset; both are saved
	 * in onSaveInstanceState so a recreated activity can refill the dialog and scroll it back.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog; onPrepareDialog hides the heading, divider and text of any
	 * row whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details dialog 3 is fetching and the loader doing it; both are dropped when
	 * the result is shown, when the progress dialog is cancelled, or in onDestroy.
	 */
	AudioItem pendingItem;
	InfoLoadTask infoTask;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast so quick repeated messages replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Starting tints only; onCreate calls applyThemeColors, which overwrites accentColor when the
	 * toolbar theme resolves and always recomputes indicatorColor.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop, serviceBinding from
	 * the bindService call until onStop; onStart and playTrack test them so the audio service is
	 * not bound twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * startProgressWhenReady records a refresh animation asked for before the options menu
	 * existed, and onCreateOptionsMenu starts it; needRefreshAction decides whether that menu
	 * keeps its refresh item at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when the track resource arrays describe a playlist that the manager service must load
	 * or expand; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean pendingReload;
	private boolean retainingInstance;

	/**
	 * Each flag gates both whether onCreateItemContextMenu adds the matching entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped by the blink runnable on every run so the current-time label alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper; showTrackInfo and
	 * onPrepareDialog use it to touch dialogs from loader callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the first
	 * service connection or refreshList that can use it plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Playback connection: once the service is bound it reconciles the activity's playlist with
	 * the one the service already holds, then consumes any pending auto-play request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is this app's ServiceBinder holding a reference to the service; get() can
			// yield null, which is why every step below checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateControls();

			// On reconnecting to a service that is paused on this same playlist, the blinking time
			// display is restarted so the paused state is shown again.
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// Compare the new list with what the audio service is using
				Playlist newList = audioService.getPlaylist();
				// A service with no tracks simply takes the activity's list, starting at position
				// 0 and without resuming an earlier position.
				if (newList == null || newList.size() == 0) {
					// There is no playlist yet
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(newList)) {
					playlist = newList;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newList);
					}
				}
				// An explicit auto-play index wins over a pending reload; both are cleared here so
				// a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingReload = false;
				} else if (pendingReload) {
					// Reload
					playTrack(0);
					pendingReload = false;
				}
			}

			// Indicators are drawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference, and onDestroy is
			// where it is set to null.
			serviceBound = false;
		}
	};

	/**
	 * Background pass that reconciles the cache service's per-track records with cache files on
	 * disk and with what the audio service is doing; its result is a Boolean telling onPostExecute
	 * whether the list needs redrawing. It reads the playlist, cacheService and audioService
	 * fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Walks every playlist index; with the audio service bound it also corrects playing and
		 * streaming states, without it only the cached-file checks run.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean didSomething = false;
			if (playlist != null && cacheService != null) {
				// When cached files may not be played, every downloaded record is treated as
				// missing its file, so the checks below clear downloaded flags.
				boolean playCachedFiles = ConnectivityHelper.canPlayCachedFiles();
				boolean canDownload = ConnectivityHelper.isAutoDownloadEnabled();
				if (audioService != null) {
					// Update currently downloading and cached
					boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playingCurrentList
							? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						// Checked before each item so the cancel(true) issued in onStop ends the
						// loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String fromUri = listItem.uri;
							boolean isCurrentItem = listItem.isSameTrack(currentItem);
							// Two repairs: a record flagged downloaded whose file is gone loses
							// the flag; a record in the DOWNLOADED state but not flagged gets the
							// flag if the file exists, otherwise it falls back to NONE. For
							// example, a DOWNLOADED record with an empty fileName ends up as NONE.
							if (cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean hasFile = playCachedFiles
											&& cacheFileExists(cacheItem.fileName);
									if (!hasFile) {
										cacheService.setDownloadedFlag(fromUri, false);
										didSomething = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasFile = playCachedFiles
											&& cacheFileExists(cacheItem.fileName);
									if (hasFile) {
										cacheService.setDownloadedFlag(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheState.NONE);
									}
									didSomething = true;
								}
								CacheState state = cacheItem.state;
								// Queued records are only started when auto download is enabled
								// and the track is cacheable and not a live stream.
								if (canDownload && state == CacheState.QUEUED) {
									if (listItem.isCacheable()
											&& !listItem.streamType.isLiveStream()) {
										cacheService.download(listItem.uri);
									}
								} else if (state == CacheState.PLAYING
										|| state == CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING is stale unless
									// the service plays this list and this is its current track;
									// stale ones become STOPPED.
									boolean reset = !playingCurrentList;
									if (!reset) {
										reset = !isCurrentItem;
									}
									if (reset) {
										cacheService.setStatus(fromUri, CacheState.STOPPED);
										didSomething = true;
									}
								}
							}
							// The current track's record is then set from the service's live
							// state: STREAMING or PLAYING while playing, PAUSED while paused; any
							// other state leaves the record untouched.
							if (playingCurrentList) {
								if (isCurrentItem) {
									CacheState state = null;
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											state = CacheState.STREAMING;
										} else {
											state = CacheState.PLAYING;
										}
									} else if (audioService.isPaused()) {
										state = CacheState.PAUSED;
									}
									if (state != null) {
										cacheService.setStatus(fromUri, state);
										didSomething = true;
									}
								}
							}
						}
					}
				} else {
					// Update just cached
					int playlistSize = playlist.size();
					// Same downloaded-file checks as above, without any playback state to compare.
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String fromUri = listItem.uri;
							if (cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean hasFile = playCachedFiles && cacheFileExists(cacheItem.fileName);
									if (!hasFile) {
										cacheService.setDownloadedFlag(fromUri, false);
										didSomething = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasFile = playCachedFiles && cacheFileExists(cacheItem.fileName);
									if (hasFile) {
										cacheService.setDownloadedFlag(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheState.NONE);
									}
									didSomething = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cs = cacheService;
			}
			// Boxed so the untyped AsyncTask can pass it to onPostExecute.
			return new Boolean(didSomething);
		}

		/**
		 * Runs on the main thread; the whole list is redrawn only when the pass changed something
		 * and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean anyChanges = (Boolean) result;
			if (!isCancelled() && anyChanges && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Runnable behind the paused-time blink; since blinkOn starts false, the first run hides the
	 * current-time label and the next one shows it. resetBlink stops it and leaves the label
	 * visible.
	 */
	private BlinkRunnableHelper blinker = new BlinkRunnableHelper(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds the share text for one item. Title "A" with artist "B" and year "2" but no album
	 * gives "A (B, 2)"; a shareable URI is appended after a space; with no title the URI alone is
	 * used. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = "";
					details += title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
					title = details;
				}
				// The URI is added after the title only when the item reports a shareable URI.
				boolean isRemote = item.hasShareableUri();
				if (isRemote) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				// Without a title the URI is used whether or not it is shareable, and a null or
				// empty URI leaves the text empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// Returns an empty string, not an empty listening_to sentence, so callers can substitute
		// the app name.
		return nowPlayingText.length() > 0 ? Audio144582.this.getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Second step of a sound action: checks external storage write permission and sets the sound
	 * at once if it is granted. Otherwise it shows a rationale dialog or asks directly, using the
	 * request code as the permission request code so onRequestPermissionsResult can match 1, 2 or
	 * 3.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Pending values are stored before the check because the permission answer arrives
		// asynchronously.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The field is used here because the dialog answer comes later; it
								// still holds this call's request code unless another flow has
								// started meanwhile.
								ActivityCompat.requestPermissions(Audio144582.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
			// Returning here leaves the pending values set for onRequestPermissionsResult, which
			// reads pendingTrackIndex.
			return;
		}
		// Maps request codes to the type values that setRingtone and getSoundTypeName accept: 1 to
		// 1, 2 to 2 and 3 to 4; any other code leaves 0 and nothing is set.
		int type = 0;
		switch (requestCode) {
			case 1:
				type = 1;
				break;
			case 2:
				type = 2;
				break;
			case 3:
				type = 4;
				break;
		}
		if (type != 0) {
			setRingtone(trackIndex, type);
		}
		// Cleared on the direct path too, so a stale index cannot leak into a later flow.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load this activity's JSON playlist, passing the
	 * caller's maximum age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeInMillisecs) {
		Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.LOAD", null,
				Audio144582.this, Audio144582_PlaylistManager.class);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144582_playlist.json");
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}

	/**
	 * Package-level static accessors that reset or show track info state on a given activity; each
	 * reset method returns the value it stored.
	 */
	static int resetTrackInfoScroll(Audio144582 audio) { audio.trackInfoScrollY = 0; return 0; }
	static AudioItem clearTrackInfoItem(Audio144582 audio) { audio.pendingItem = null; return null; }
	static InfoLoadTask clearTrackInfoTask(Audio144582 audio) { audio.infoTask = null; return null; }
	static void showStreamInfo(Audio144582 audio, AudioItem item, StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * Called when track details are ready: the pending task and item are dropped at once, and the
	 * dialog work is posted to the main thread, where it closes progress dialog 3, fills the
	 * fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String separator = System.getProperty("line.separator");

					String shoutcastInfo;
					// StreamMetadata.empty() is compared by identity and means no metadata
					// arrived, so only the item's own title is shown.
					if (result != null && result != StreamMetadata.empty()) {
						// With a stream title "X", the dialog title becomes the item title, two
						// line separators, then "X".
						String songTitle = result.getStreamTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + separator + separator + songTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status selects the online text, followed by current and unique
						// listeners, peak, maximum and bitrate, each on its own line.
						shoutcastInfo = getString(result.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					// Artist, album and year are cleared because this path only has stream data,
					// so those rows are hidden in the dialog.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle tints the current icon with the accent color; sequential restores the shuffle
	 * drawable and the dimmer indicator color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's list and the list the service is playing, persists
	 * it, and optionally shows a toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's list is only reshuffled when its order differs from the activity list's
		// new order, so a list already matching it is not shuffled twice.
		Playlist streamingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (streamingPlaylist != null) {
			streamingPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !streamingPlaylist.hasSameOrder(playlist)) {
					streamingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf in getShuffleMode; commit writes
				// synchronously before the method returns.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass a null message and change silently, while the indicator button
		// passes text and shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat-all and repeat-one use the accent tint with their own icons; off and any unknown mode
	 * use the plain repeat icon with the indicator tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeHelper.resolveColor(Audio144582.this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through its setter and the activity's list through its field;
	 * the value is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside taps, where neither button fires.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio144582.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Pause shows only when the service is playing and is playing this activity's playlist;
	 * otherwise play shows, so exactly one of the two is visible once both views are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio144582_activity_title);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the path
	 * comes from the service and the disk is checked.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True for a non-null URL other than the last one recorded as bad; a null URL always gives
	 * false.
	 */
	private boolean differsFromLastBadUrl(String url) {
		return url != null && !url.equals(lastBadStatusUrl);
	}

	/**
	 * First step on API 23 and later when system settings cannot be written: the user is sent to
	 * the system write-settings screen with request code 50, and onActivityResult resumes the
	 * flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI opens the settings page for this app directly rather
						// than the full app list.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenviren.teloletbuspariwisata"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the new list to the service, keeping the service's current track where the new list has it
	private void syncServicePlaylist(Playlist newList) {
		// The new list is only handed over when the service already has a list; a service without
		// one is left unchanged.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.ensureInitialized();
				// If the service is not holding the activity's current list, it must at least be
				// the same playlist as the new one, or the new list is not handed over.
				if (!oldList.isIdentical((Object) playlist)) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}
					// The old list's index is trusted only if it points at the service's current
					// track; otherwise the track is looked up in the new list by item, then by
					// URI. A track at index 3 in the old list and at 5 in the new one leaves the
					// new list's current index at 5.
					int trackIndex = oldList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(oldList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 from a failed lookup is rejected here, so the new list keeps
					// its own current index.
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied whenever the service has a list, whichever branch
				// ran above.
				newList.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Passing -1 selects automatic mode, where the accent becomes the primary text color of the
	 * toolbar theme; if that theme attribute does not resolve, the previous accent is kept. The
	 * indicator color is the theme's secondary text color for that accent, or the accent itself.
	 */
	private void applyThemeColors(int newAccentColor) {
		if (newAccentColor == -1) {
			// Automatic mode
			int toolbarThemeResId = ThemeHelper.resolveResourceId(Audio144582.this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				newAccentColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(Audio144582.this, toolbarThemeResId));
				accentColor = newAccentColor;
			}
		} else {
			// Explicit color
			accentColor = newAccentColor;
		}

		// Controls use the accent, while the shuffle and repeat indicators use the dimmer
		// indicator color; updateShuffleIndicator and updateRepeatIndicator switch to the accent
		// when a mode is on.
		indicatorColor = accentColor;
		int toolbarThemeResId = ThemeHelper.resolveResourceId(Audio144582.this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			indicatorColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(Audio144582.this, toolbarThemeResId),
					accentColor);
		}

		// Apply colors where needed
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * Sets a track as a system sound by starting SetRingtoneService with the item, the playlist's
	 * audio folder and the type (1 ringtone, 2 notification, 4 alarm). It needs mounted external
	 * storage, a playlist, a valid index and a track that is not a live stream; each failure shows
	 * its own toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.streamType.isLiveStream()) {
						Toast.makeText(Audio144582.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Phone ringtones are refused on devices that report no phone radio;
						// notification and alarm sounds still go ahead.
						if (!hasPhoneService()) {
							if (ringtoneType == 1) {
								Toast.makeText(Audio144582.this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
								return;
							}
						}
						Intent intent = new Intent(Audio144582.this, SetRingtoneService.class);
						intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio144582.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio144582.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * View references are found lazily and cleared in onStop so they are looked up again after the
	 * activity restarts.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The seek bar is looked up afresh on every updateControls call.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private MenuItem refreshItem;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheControl audioCacheControl;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	/**
	 * Last stream URL recorded as bad; differsFromLastBadUrl compares against it, and it is saved
	 * in instance state under the "LastBad7Html" key.
	 */
	volatile String lastBadStatusUrl;

	/**
	 * Cache connection: as soon as it binds, the service gets its current data file and this
	 * activity's cache file is preloaded.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Audio144582_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheControl = null;
		}
	};

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only 1, 2 and 4, the values requestSoundPermission produces; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = "";
		switch (type) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The time and title setters find their view on first use and quietly do nothing while it is
	 * missing.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is stored before the view lookup so the text survives even without a title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Candidate parent activity classes come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background of -1 means none was found and the controls keep their color; the accent,
	 * including -1, goes to applyThemeColors, where -1 selects automatic mode.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchAccentColor) {
		if (swatchBackgroundColor != -1) {
			swatchColor = swatchBackgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(swatchAccentColor);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the track resource arrays and save the
	 * result; the answer arrives as PLAYLIST_EXPANDED, which stops the refresh animation started
	 * here.
	 */
	private void expandPlaylist() {
		// Load entries
		Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio144582_PlaylistManager.class);
		// The expander gets the same path and modes as the non-expandable branch of onCreate but
		// no resource arrays; its playlist is published to the manager before the EXPAND intent
		// carries the array ids.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Audio144582.this);
		pe.path = "Audio144582/playlist_607742_417767_144582";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = Audio144582.this.getClass().getName();

		Audio144582_PlaylistManager.setCurrentPlaylist(pe.getPlaylist());
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144582_track_files);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144582_track_titles);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144582_track_descriptions);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144582_track_types);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144582_playlist.json");
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Installs or updates the list adapter, restores the scroll position saved by savePreferences,
	 * then consumes any auto-play or reload request. Playback is only started when the service is
	 * stopped, or paused on a different list, so a track already playing is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio144582.this, this, Audio144582.this, playlist, R.layout.audio_list_row_audio144582));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The per-activity preferences hold the list position, while getPrefs holds the modes.
		SharedPreferences settings = Audio144582.this.getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingReload = false;
			} else if (pendingReload) {
				boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentList)) {
					playTrack(0);
				}
				pendingReload = false;
			}
		}
	}

	/**
	 * Named preferences holding the shuffle and repeat modes, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenviren.teloletbuspariwisata.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to OFF; valueOf throws on a name that is not a RepeatMode
	 * constant. The fallback chain is only reached when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same scheme as getRepeatMode, keyed PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current index;
	 * nothing is saved before the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top of the list is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = Audio144582.this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both services and lists exist and the service's list is the same playlist as
	 * the activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 apps could write system settings without asking, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(Audio144582.this) : true;
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE is treated as no
	 * phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) Audio144582.this.getSystemService(
				Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// Without a refresh item yet, the animation starts once the options menu is created
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared as well, so recreating the menu does not start the animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar and time once and reschedules itself 1000 ms later only while the
	 * service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the service has no position, and the time label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets up the controls for the current state. When the service plays this playlist the seek
	 * bar's maximum is the track duration, the times are filled in and the progress loop starts;
	 * otherwise everything is disabled and reset to "no track".
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is only replaced when nothing, or the no_track text, is showing,
					// so an error or status message set by a broadcast stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(Audio144582.this.getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed on every call; setting it again replaces the previous
				// one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by the update loop and by broadcasts
						// has fromUser false and would otherwise seek the track back onto itself.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// This branch also clears the blink and redraws the list so no row keeps showing a
				// playing state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager service to write this playlist to its JSON file; the list is published
	 * through the static setter first because the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.action.SAVE", null,
				Audio144582.this, Audio144582_PlaylistManager.class);
		intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144582_playlist.json");
		Audio144582_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stopping the blink mid-cycle could leave the label hidden, so it is made visible afterwards.
	 */
	private void resetBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onPlaylistItemClicked(int position) {
		if (position < 0) {
			return;
		}

		Audio144582.this.playTrack(position);

		String eventName = Audio144582.getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Makes the given position current and starts playing it; nothing is sent unless the adapter
	 * returns an item and the service is bound.
	 */
	private void playTrack(int position) {
		if (Audio144582.this.playlist != null) {
			Audio144582.this.playlist.setCurrentIndex(position);
		}
		// The item is taken from the adapter, so the position must be valid for the adapter's
		// list.
		PlaylistAdapter adapter = (PlaylistAdapter) Audio144582.this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && Audio144582.this.audioService != null) {
			Audio144582.this.audioService.setPlaylist(Audio144582.this.playlist);
			Audio144582.this.audioService.startPosition = 0;
			Audio144582.this.audioService.setResumePlayback(false);
			Intent intent = new Intent(Audio144582.this.audioService.getPlayAction(), null,
					Audio144582.this, Audio144582.this.audioService.getClass());
			intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			Audio144582.this.trackTitleView = null;
			// When the service is not bound yet, the play intent is also used to bind, and
			// onServiceConnected updates the controls.
			if (!Audio144582.this.serviceBound) {
				Audio144582.this.serviceBinding = true;
				Audio144582.this.bindService(intent, Audio144582.this.playbackConnection, BIND_AUTO_CREATE);
			} else {
				Audio144582.this.updateControls();
			}
		}
	}

	/**
	 * Builds the per-track menu; each entry's item id is the track position and its group id is
	 * the action code that onContextItemSelected switches on (6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share).
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (Audio144582.this.playlist != null && Audio144582.this.playlist.isValidIndex(position)) {
			AudioItem item = Audio144582.this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setRingtone.
			if (Audio144582.this.ringtoneEnabled && Audio144582.this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (Audio144582.this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (Audio144582.this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (Audio144582.this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id giving the track position. Cases that break out
	 * of the switch still report the item as handled; only unknown groups and an id of -1 go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			Intent intent;
			String message;
			int group = item.getGroupId();
			switch (group) {
				case 1:
					if (Audio144582.this.ringtoneEnabled) {
						if (Audio144582.this.canWriteSettings()) {
							// The group number becomes the request code, which
							// requestSoundPermission maps to a sound type.
							Audio144582.this.requestSoundPermission(1, position);
						} else {
							Audio144582.this.requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2: {
					if (Audio144582.this.notificationEnabled) {
						if (Audio144582.this.canWriteSettings()) {
							Audio144582.this.requestSoundPermission(2, position);
						} else {
							Audio144582.this.requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (Audio144582.this.alarmEnabled) {
						if (Audio144582.this.canWriteSettings()) {
							Audio144582.this.requestSoundPermission(3, position);
						} else {
							Audio144582.this.requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				}
				case 4: {
					if (Audio144582.this.shareEnabled) {
						intent = null;
						if (Audio144582.this.playlist != null) {
							AudioItem audioItem = Audio144582.this.playlist.getItem(position);
							if (audioItem != null) {
								// An item with neither title nor URI gives empty text, so the app
								// name is shared instead.
								message = buildNowPlayingText(audioItem);
								if (message.length() == 0) {
									message = Audio144582.this.getString(R.string.listening_to,
											AppConfig.getAppName(Audio144582.this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(Audio144582.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio144582.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
				// starts the loader.
				case 6:
					if (Audio144582.this.playlist != null) {
						AudioItem item2 = Audio144582.this.playlist.getItem(position);
						if (item2 != null) {
							item2.streamType.isLiveStream();
							pendingItem = item2;
							Audio144582.this.showDialog(3);
						}
					}
					return true;
				// Downloads a cacheable, non-live track and starts it once it is cached: a PLAY
				// intent for AudioService carries the index, player type, playlist id, manager
				// prefix, optional title and a pending intent that reloads the playlist JSON.
				case 11:
					if (Audio144582.this.playlist != null) {
						AudioItem item2 = Audio144582.this.playlist.getItem(position);
						if (item2 != null && item2.isCacheable() && !item2.streamType.isLiveStream()) {
							// Download and autostart
							int requestCode = RequestCodeGenerator.next();
							Playlist currentList = Audio144582.this.playlist;
							String title = item2.title;
							Intent playIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.PLAY",
									null, Audio144582.this, AudioService.class);
							playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
							if (currentList != null) {
								playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID", currentList.id);
							}
							playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
									Audio144582_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", title);
							}
							// Each pending intent gets its own request code from
							// RequestCodeGenerator, so neither is matched to an earlier pending
							// intent built from a similar intent.
							intent = Audio144582_PlaylistManager.createLoadIntent(Audio144582.this, "Audio144582_playlist.json");
							playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio144582.this, RequestCodeGenerator.next(), intent, 0));
							PendingIntent urgentAutoplayIntent = PendingIntent.getService(Audio144582.this,
									requestCode, playIntent, 0);
							// Without a bound cache service the same request goes to
							// AudioCacheService as a DOWNLOAD intent with the autoplay flag and
							// pending intent.
							if (urgentAutoplayIntent != null) {
								if (cacheService != null) {
									cacheService.downloadAudio(item2.uri, false, true, urgentAutoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null,
											Audio144582.this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT",
											urgentAutoplayIntent);
									Audio144582.this.startService(downloadIntent);
								}
								String eventName = Audio144582.getEventName();
								String activityTitle = getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(Audio144582.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 14:
				case 15: {
					playTrack(position);
					String eventName = Audio144582.getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					return true;
				}
				// Plain download without autoplay, again through the bound service or, without it,
				// a DOWNLOAD intent.
				case 12:
					if (Audio144582.this.playlist != null) {
						AudioItem playlistItem = Audio144582.this.playlist.getItem(position);
						if (playlistItem != null && playlistItem.isCacheable()) {
							if (!playlistItem.streamType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(playlistItem.uri);
								} else {
									Intent downloadIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", playlistItem.uri);
									downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
								return true;
							}
						}
					}
					break;
				// Resets a track's saved progress to 0. If it is the current track of the playing
				// list, the service also seeks to the start and will not resume; the list is
				// redrawn only when something changed.
				case 18: {
					if (Audio144582.this.audioService != null && Audio144582.this.playlist != null) {
						boolean changed = false;
						// Pause and stop below use the same test: the service must be playing this
						// playlist and the position must be its current index.
						boolean isCurrentTrack = Audio144582.this.playlist.isSamePlaylist(Audio144582.this.audioService.getPlaylist())
								&& Audio144582.this.playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							Audio144582.this.audioService.startPosition = 0;
							Audio144582.this.audioService.setResumePlayback(false);
							Audio144582.this.audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(Audio144582.this.playlist.getItemUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(Audio144582.this.playlist.getItemUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = Audio144582.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// Pause and stop act only on the current track of the playing list and clear the
				// resume position first.
				case 16: {
					if (Audio144582.this.audioService != null && Audio144582.this.playlist != null) {
						boolean isCurrentTrack = Audio144582.this.playlist.isSamePlaylist(Audio144582.this.audioService.getPlaylist()) && Audio144582.this.playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							Audio144582.this.audioService.startPosition = 0;
							Audio144582.this.audioService.setResumePlayback(false);
							intent = new Intent(Audio144582.this.audioService.getPauseAction(), null,
									Audio144582.this, Audio144582.this.audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				case 17: {
					if (Audio144582.this.audioService != null && Audio144582.this.playlist != null) {
						boolean isCurrentTrack = Audio144582.this.playlist.isSamePlaylist(Audio144582.this.audioService.getPlaylist()) && Audio144582.this.playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							Audio144582.this.audioService.startPosition = 0;
							Audio144582.this.audioService.setResumePlayback(false);
							intent = new Intent(Audio144582.this.audioService.getStopAction(), null,
									Audio144582.this, Audio144582.this.audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				}
				// Deletes the cached copy through the bound service, or with a DELETE intent when
				// the service is not bound.
				case 19:
					if (Audio144582.this.playlist != null) {
						AudioItem listItem = Audio144582.this.playlist.getItem(position);
						if (listItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(listItem.uri);
							} else {
								Intent in = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								in.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", listItem.uri);
								startService(in);
							}
							return true;
						}
					}
					break;
				// Cancelling a download needs the bound cache service; there is no intent path for
				// it.
				case 13:
					if (Audio144582.this.playlist != null && cacheService != null) {
						AudioItem listItem = Audio144582.this.playlist.getItem(position);
						if (listItem != null) {
							cacheService.cancelDownload(listItem.uri);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
	 * permission now exists the pending sound action continues with the storage permission step,
	 * otherwise the pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the controls and list, restores saved state, then either starts loading the playlist
	 * through the manager service or builds it directly from resources.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(Audio144582.this);

		setToolbarTitle(R.string.Audio144582_activity_title);

		// NO_ID as the inflated id leaves the inflated root with the id from its own layout.
		ViewStub musicControlsStub = (ViewStub) Audio144582.this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list uses a vertical linear layout; its position is restored later in refreshList.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio144582.this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppConfig.getAppNameId(Audio144582.this);
		}

		// trackInfoPending becomes true when a dialog was open or details were being fetched at
		// save time, which makes the playlist load below ask for a maximum age of 0 instead of a
		// day.
		boolean trackInfoPending;
		Bundle previous = icicle;
		if (previous != null) {
			trackInfoPending = previous.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			lastBadStatusUrl = previous.getString("LastBad7Html");
			pendingItem = (AudioItem) previous.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = previous.getString("TrackInfoTitle");
			trackInfoAlbum = previous.getString("TrackInfoAlbum");
			trackInfoArtist = previous.getString("TrackInfoArtist");
			trackInfoYear = previous.getString("TrackInfoYear");
			trackInfoShoutcast = previous.getString("TrackInfoShoutcast");
			trackInfoDescription = previous.getString("TrackInfoDescription");
			trackInfoScrollY = previous.getInt("TrackInfoScrollY", 0);
			statusText = previous.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = previous.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = previous.getBoolean("NeedRefreshAction");
			playlistExpandable = previous.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent passedIntent = getIntent();
		// Only a fresh launch reads the auto-play extra, so recreation after rotation does not
		// start the track again.
		if (passedIntent != null && icicle == null) {
			autoPlayTrack = passedIntent.getIntExtra("AutoPlayTrack", -1);
			passedIntent.getBooleanExtra("fromNotification", false);
		}
		pendingReload = false;
		// When the manager service is neither loading nor expanding, the playlist is decided here;
		// when it is busy, only flags and the refresh animation are restored and the result comes
		// later by broadcast.
		if (!Audio144582_PlaylistManager.isLoadingOrExpanding(Audio144582.this)) {
			playlistExpandable = Playlist.isExpandable(Audio144582.this,
					R.array.Audio144582_track_types,
					R.array.Audio144582_track_files);
			if (playlistExpandable) {
				// Load entries
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 is one day, 86,400,000 ms.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending
						? 1000 * 60 * 60 * 24 : 0);
			} else {
				// Load entries
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Audio144582.this);
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once, with no manager round trip.
				pe.path = "Audio144582/playlist_607742_417767_144582";
				pe = pe.withResources(Audio144582.this,
						R.array.Audio144582_track_files,
						R.array.Audio144582_track_titles,
						R.array.Audio144582_track_descriptions,
						R.array.Audio144582_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = Audio144582.this.getClass().getName();
				playlist = pe.getPlaylist();
				refreshList();
			}
		} else {
			// After recreation these flags come from the saved bundle instead, so they are only
			// computed on a fresh start.
			if (previous == null) {
				playlistExpandable = Playlist.isExpandable(Audio144582.this,
						R.array.Audio144582_track_types,
						R.array.Audio144582_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio144582_PlaylistManager.isExpanding(Audio144582.this)) {
				// Set animated refresh icon
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust music volume while this activity is in front.
		Audio144582.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.loadBanner(Audio144582.this, adLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 selects automatic accent colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * fields and scroll view.
	 */
	private View trackInfoView = null;
	private int swatchColor;

	/**
	 * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate loading dialog.
	 * They are created once per id here and filled or started in onPrepareDialog each time they
	 * are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater = null;
		switch (id) {
			case 2:
				inflater = LayoutInflater.from(Audio144582.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Audio144582.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag so a recreated activity does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3: {
				ProgressDialog loadDialog = new ProgressDialog(Audio144582.this);
				loadDialog.setMessage(getString(R.string.getting_track_info));
				loadDialog.setIndeterminate(true);
				loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the loading dialog stops the running loader and removes the
						// dialog so the next request builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return loadDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2 it copies the stored fields into the view; for dialog 3 it starts the loader
	 * for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Artist, album, year, stream info and description each have a heading, divider
				// and text that are shown together, or all hidden when the value is empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (field != null) {
						field.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View label = trackInfoView.findViewById(R.id.artist_heading);
					View view = trackInfoView.findViewById(R.id.artist_line);
					field = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoArtist);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}
					label = trackInfoView.findViewById(R.id.album_heading);
					view = trackInfoView.findViewById(R.id.album_line);
					field = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoAlbum);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}
					label = trackInfoView.findViewById(R.id.year_heading);
					view = trackInfoView.findViewById(R.id.year_line);
					field = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoYear);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}
					label = trackInfoView.findViewById(R.id.shoutcast_heading);
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoShoutcast);
							field.setVisibility(View.VISIBLE);
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}
					label = trackInfoView.findViewById(R.id.description_heading);
					view = trackInfoView.findViewById(R.id.description_line);
					field = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (label != null) {
							label.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (field != null) {
							field.setText(trackInfoDescription);
							field.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scrollView2 = scrollView;
								// Posted so the saved scroll offset is applied after the dialog
								// has laid out its text.
								scrollView2.post(new Runnable() {
									@Override
									public final void run() {
										scrollView2.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (label != null) {
							label.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (field != null) {
							field.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Picks the loader: a live stream fetches stream metadata unless its URL is the last
			// known bad one, an asset is read through an AssetFileDescriptor, and any other item
			// is read by URI. Each loader reports to a callback that eventually shows dialog 2.
			case 3: {
				final AudioItem finalItem = pendingItem;
				if (finalItem != null) {
					if (finalItem.streamType.isLiveStream()) {
						if (differsFromLastBadUrl(finalItem.uri)) {
							pendingItem = finalItem;
							Audio144582StreamInfoCallback callback = new Audio144582StreamInfoCallback(Audio144582.this, finalItem);
							LoadMetadataTask downloader = new LoadMetadataTask(callback);
							infoTask = downloader;
							downloader.execute(new String[] { finalItem.uri });
						} else {
							showTrackInfo(finalItem, StreamMetadata.empty());
						}
					} else {
						Audio144582.this.pendingItem = finalItem;
						Audio144582FileInfoListener callback = new Audio144582FileInfoListener(Audio144582.this, finalItem);
						// Asset paths are prefixed with the playlist's audio folder when it is
						// set; for example folder "a" and URI "b.mp3" open "a/b.mp3".
						if (finalItem.isAsset()) {
							AssetTrackInfoTask artworkTask = new AssetTrackInfoTask(callback);
							infoTask = artworkTask;
							try {
								String temp = finalItem.uri;
								String folder = playlist != null ? playlist.audioFolder : null;
								if (folder != null && !"".equals(folder)) {
									temp = folder + "/" + temp;
								}
								artworkTask.execute(new AssetFileDescriptor[] { Audio144582.this.getAssets().openFd(temp) });
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								Audio144582.this.pendingItem = null;
								if (handler != null) {
									handler.post(new Audio144582ShowBasicInfo(Audio144582.this, finalItem));
								}
							}
						} else {
							FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(callback);
							infoTask = fileInfoTask;
							fileInfoTask.execute(new String[] { finalItem.uri });
						}
					}
				} else if (handler != null) {
					// With no pending item an error runnable is posted instead.
					handler.post(new Audio144582ShowInfoError(Audio144582.this));
				}
				break;
			}
		}
	}

	/**
	 * Keeps the share item only when enabled, and keeps the refresh item only for expandable
	 * playlists; refreshItem is remembered so the animation can be started once the menu exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.loadBanner(Audio144582.this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions; items left unhandled, including both shuffle choices, are passed to
	 * the superclass, whose answer becomes the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(Audio144582.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The list position is saved before expanding so refreshList can scroll back to it.
			case R.id.refresh:
				handled = true;
				savePreferences();
				expandPlaylist();
				String eventName = Audio144582.getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			// Share text prefers the service's now-playing text plus a shareable URI, then the
			// playlist's current item, and finally the app name.
			case R.id.share:
				handled = true;
				String nowPlayingText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null) {
						if (trackInfo.hasShareableUri()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += trackInfo.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(Audio144582.this, appNameId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							Audio144582.this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The list position and current track are saved every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				// Set checkbox state
				MenuItem item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				// Set checkbox state
				RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 set types 1, 2 and 4 for the remembered track when the first result
	 * is granted; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, 1);
					}
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, 2);
					}
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtone(pendingTrackIndex, 4);
					}
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared for every request code, including those handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
	 * SAVED status reloads a file up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.resetTimer();
			PlaylistStatus listStatus = Audio144582_PlaylistManager.readStatus(Audio144582.this);
			if (listStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (listStatus == PlaylistStatus.SAVED) {
				// Reload the playlist
				loadPlaylistFile(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the scroll offset is read from the live dialog
	 * view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		if (pendingItem != null) {
			saveState.putParcelable("GettingTrackInfo", pendingItem);
		}
		saveState.putString("LastBad7Html", lastBadStatusUrl);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);
		saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers, then draws the controls; until
	 * the connection arrives, updateControls finds no service and shows the disabled state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to AudioService
		if (!serviceBound && !serviceBinding) {
			// The START action and player type 0 go with the bind intent.
			serviceBinding = true;
			Intent startIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.START",
					null,
					Audio144582.this,
					AudioService.class);
			startIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
			filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Releases everything onStart acquired: both service bindings, the three receivers, the sync
	 * task and cached views, and saves an expandable playlist unless the manager is already saving
	 * or expanding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(cacheConnection);
		if (playlistExpandable) {
			if (!Audio144582_PlaylistManager.isSavingOrExpanding(Audio144582.this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind service when activity is no longer visible
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands the activity's list to the service and starts its current index, or 0 without a
	 * list. Previous and next go to the service when it plays this list; otherwise they only move
	 * the list's selection and redraw it.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							Audio144582.this, audioService.getClass());
					playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", playlist != null
							? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					String eventName = Audio144582.getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null,
							Audio144582.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null,
							Audio144582.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null,
							Audio144582.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio144582.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null,
							Audio144582.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio144582.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Receives the audio service's local broadcasts and ignores all of them unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action)) {
					String extra = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE");
					intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
					// The state arrives as an enum name; valueOf throws on a name that is not a
					// PlaybackState constant, and on a missing extra.
					switch (PlaybackState.valueOf(extra)) {
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							resetBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							resetBlink();
							// A stopped service blanks the title unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// Change UI
							updatePlayPauseButtons(true);
							resetBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar follows the position the service reports and the time label is
					// reformatted to match.
					if (seekBar != null) {
						// Progress update
						int seekPosition = intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
				} else if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						// While stopped, the title is cleared unless it already shows "no track"
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action)) {
					// Error messages replace the track title.
					String message = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces the activity's
	 * playlist, a missing saved file triggers an expansion, and an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// list; a service with no list counts as playing this one.
				boolean playingCurrentList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				// The manager's list takes the stored modes so the saved file and the service
				// agree with the preferences.
				Playlist pl = Audio144582_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Refresh the UI and save the playlist with the current app settings
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after loading writes the current shuffle and repeat settings
					// into the JSON file.
					savePlaylistFile();
					// A service that was playing the old list switches to the new instance,
					// starting from position 0.
					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == PlaybackState.Paused) {
								if (blinker != null) blinker.start();
							}
						}
					}
				}
			} else if ("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand and save the playlist
				Audio144582.this.expandPlaylist();
			} else if ("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as after loading, without saving or updating the controls,
				// since the manager was asked to save after expanding.
				boolean playingCurrentList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio144582_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Refresh the UI
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops even when the manager returned no list.
				stopRefreshAnimation();
			} else if ("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenviren.teloletbuspariwisata.Audio144582.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error ends the refresh animation; loading and saving errors
				// change nothing here.
				String st = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
				if (st != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(st);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
}
