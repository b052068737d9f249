/*
 * An Android activity that lists one playlist of audio tracks, with play, pause, previous, next,
 * shuffle and repeat controls above the list. It binds to AudioService for playback and to
 * AudioCacheService for downloads, and follows both through local broadcasts handled by its inner
 * receivers. The playlist is either built straight from resource arrays or loaded, expanded and
 * saved by the Audio144584_PlaylistManager service. Results come back as broadcasts and are passed
 * to the audio service through syncServicePlaylist. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the activity's and the service's playlist. Long-press actions
 * set a ringtone after two permission checks, share a track, or open a track-info dialog that
 * background tasks fill.
 */
package com.fenviren.teloletbuspariwisata;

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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter. Row taps therefore reach onPlaylistItemClicked, and
 * long-presses reach onCreateItemContextMenu.
 */
public class Audio144584 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean loggingEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether up-navigation to a parent activity
   * is possible under the "material" key.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  /// The primary toolbar color.
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
   * instance state, and compared with the no_track string to decide whether text from the service
   * may replace the title.
   */
  private String statusText;
  /**
   * Assigned from the binder in onServiceConnected and cleared in onDestroy. It stays null until
   * the first bind completes, so almost every playback path checks it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * When set, downloads, deletes and cache queries call it directly; when null, the context-menu
   * actions start AudioCacheService with an intent instead.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * Cancelled and set to null in onStop, so no sync outlives the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog for dialog 2. Its fields are filled in onPrepareDialog, and
   * its scroll view's offset is read in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info ScrollView. It is saved with the instance state and
   * restored by a posted scrollTo once the description text is set.
   */
  int trackInfoScrollY;
  /**
   * Title text for the info dialog; like the album, artist, year, stream-status and description
   * fields below, an empty or null value hides that section's heading, divider line and text view.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose information is being fetched for dialog 3. It is saved as a parcelable, so a
   * recreated activity knows a fetch was under way and reloads the playlist with a zero age limit.
   */
  AudioItem pendingItem;
  /**
   * Background task that is gathering track information. It is cancelled when the progress dialog
   * is cancelled or the activity is destroyed, and cleared when results are shown.
   */
  InfoLoadTask currentLoader;
  /// The last HTML used to populate the track link information.
  volatile String lastBadStatusUrl;
  /// Flags whether we should get a new playlist (if necessary) when the activity is restarted.
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshAdapter call starts the first track and then
   * clears it; onCreate resets it to false.
   */
  private boolean needsRefresh;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean activityRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /// The MenuItem for the refresh action.
  private MenuItem refreshMenuItem;
  /**
   * Records a progress request made before the refresh menu item existed, so onCreateOptionsMenu
   * can replay it; the value also survives in the instance state.
   */
  private boolean progressActive;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * found to be expandable.
   */
  private boolean refreshAction;
  /**
   * True while the info dialog (dialog 2) should be visible; cleared by its OK button or by
   * cancelling, and saved in the instance state.
   */
  boolean trackInfoShowing;
  /// The current playlist.
  private Playlist playlist;
  private AudioCacheControl audioCacheControl;
  /**
   * Looked up again on each refreshPlaybackUi and set to null in onStop, so position broadcasts
   * and the progress poll have nothing to update after the activity stops.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * Exactly one of the play and pause buttons is visible at a time; updatePlayPauseButtons chooses
   * which, looking both up lazily.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resolved once in onCreate and passed to AppConfig.getAppName for the share text used when no
   * track text is available.
   */
  int appNameId = -1;
  /**
   * Remember a ringtone request across the permission dialogs and the system settings screen; -1
   * means nothing is pending. The request code is 1, 2 or 3 (ringtone, notification, alarm), and
   * pendingRingtoneType holds the playlist position, not a ringtone type.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /// Recyclable toast.
  private Toast toast = null;
  /**
   * Starting tint values; updateControlColors overwrites the primary color whenever a color is
   * passed or the toolbar theme resolves, and derives the secondary one from it.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBindRequested stops onStart and playTrack from binding a second time while a bind is
   * pending. onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Switches for the menu entries; each is checked both when its entry is added to a menu and
   * again when the entry is selected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean progressBlinkOn = false;
  /**
   * Created when the activity is constructed, so runnables posted to it run on the main thread and
   * may touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
   * once, by whichever of onServiceConnected or refreshAdapter first finds both the playlist and
   * the service ready.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect the activity adopts the service's playlist when it is the same one, so the current
   * track and state carry over. Otherwise it hands its own playlist to the service. Then it
   * honours a pending auto-play or refresh request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries only a reference to the service; the null checks on audioService that
      // follow cover the case where it yields nothing.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Runs before the playlist merge, so the seek bar, times and title show whatever the service
      // is already playing.
      refreshPlaybackUi();
      isDebugEnabled();
      if (
          (audioService != null) &&
          isPlayingCurrentPlaylist() &&
          (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      )
      {
        // A paused track from this playlist is marked by the blinking current-time label.
        startBlink();
      }

      if ((playlist != null) && (audioService != null))
      {
        Playlist prevPlaylist = audioService.getPlaylist();
        // A service playlist that is missing or empty is replaced with the activity's. A non-empty
        // one is adopted only when isSamePlaylist matches, and is otherwise left in place.
        if ((prevPlaylist != null) && (prevPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(prevPlaylist))
          {
            // Adopting the service's instance keeps its current index and player state instead of
            // those of the freshly built copy, and the adapter is pointed at the same object.
            playlist = prevPlaylist;
            audioService.startPosition = 0;
            // isCacheEnabled returns false, so resuming from a saved position is switched off for
            // the service.
            audioService.setResumePlayback(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(prevPlaylist);
          }
        }
        else
        {
          // With no usable playlist in the service, the activity's playlist becomes the service's,
          // starting from position zero.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(isCacheEnabled());
        }
        isCacheEnabled();

        // A pending auto-play track takes priority over the refresh flag. Both are cleared, so at
        // most one start happens per connection.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsRefresh = false;
        }
        else if (needsRefresh)
        {
          playTrack(0);
          needsRefresh = false;
        }
      }

      // Runs even without a playlist; the indicators then fall back to the saved preferences.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared here; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // Points the cache service at its data file and preloads this activity's own cache file
      // before any download is requested.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Audio144584_cache.dat");
      isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // Drops the cache control together with the bound flag.
      audioCacheControl = null;
      isCacheEnabled();
    }
  };

  /// Toggles the current time view on and off while playback is paused.
  private BlinkRunnableHelper blinker = new BlinkRunnableHelper(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each run applies the current flag and then flips it, so successive runs alternate VISIBLE
      // and INVISIBLE; BlinkRunnableHelper decides when runs happen.
      if (currentTimeView != null)
      {
        if (progressBlinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        progressBlinkOn = !progressBlinkOn;
      }
    }
  });

  /**
   * Polls the service once a second while it plays, re-posting itself through the seek bar. It
   * stops scheduling itself once isPlaying is false or the seek bar is gone, and refreshPlaybackUi
   * starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null)
        return;

      if (seekBar != null)
      {
        int seekPosition = audioService.getCurrentPosition();
        // A position of -1 means none is known. The bar still receives -1, which a SeekBar clamps
        // to its minimum, and the label shows 0:00.
        if (seekPosition != -1)
        {
          seekBar.setProgress(seekPosition);
          setCurrentTime(formatTime(seekPosition));
        }
        else
        {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
        return;
      }
      isDebugEnabled();
    }
  };

  /**
   * Builds share text for one item: the title followed by any album, artist and year in
   * parentheses, then the URI when the item allows it. An untitled item falls back to its URI
   * alone. For example, title "Horn" with no album, artist "A" and year "2017" gives "Horn (A,
   * 2017)".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String result = "";
    if (item != null)
    {
      String name = item.title;
      if ((name != null) && (name.length() > 0))
      {
        boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
        boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
        boolean hasYear = ((item.year != null) && (item.year.length() > 0));

        // Parentheses are added only when at least one detail exists; the first present detail
        // opens the list and later ones follow after commas.
        if (hasAlbum || hasArtist || hasYear)
        {
          String details = name + " (";
          if (hasAlbum)
          {
            details += item.album;
            if (hasArtist)
              details += ", " + item.artist;
            if (hasYear)
              details += ", " + item.year;
          }
          else if (hasArtist)
          {
            details += item.artist;
            if (hasYear)
              details += ", " + item.year;
          }
          else if (hasYear)
          {
            details += item.year;
          }
          name = details + ")";
        }

        // When the item's URI may be shared, it is appended after a space.
        result = item.hasShareableUri() ? (name.length() > 0 ? name + " " : name) + item.uri : name;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          result = item.uri;
      }
    }

    // The text is wrapped in the listening_to string. An item with neither title nor URI gives an
    // empty string, so callers can substitute the app-name fallback.
    return result.length() > 0 ? getString(R.string.listening_to, result) : "";
  }

  /**
   * Second gate after canWriteSettings. It checks the external-storage write permission, shows a
   * rationale dialog when the platform recommends one, and requests the permission otherwise. Only
   * with the grant does it map request codes 1, 2, 3 to ringtone types 1, 2, 4. A permission
   * request answers in onRequestPermissionsResult with the same request code.
   */
  private void setRingtoneWithPermission(int requestCode, int position)
  {
    // Stored first, so both dialog callbacks and the permission result can find the request and
    // the position.
    pendingRequestCode = requestCode;
    pendingRingtoneType = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the stored request code, so onRequestPermissionsResult routes the answer
                  // to the same ringtone type.
                  ActivityCompat.requestPermissions(
                      Audio144584.this,
                      new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                      pendingRequestCode);
                  return;
                default:
                  // Declining, like cancelling below, drops the pending request.
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  return;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
          });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // Request code 3 maps to ringtone type 4 (alarm). Unknown codes do nothing, but the pending
    // state is still cleared afterwards.
    switch (requestCode)
    {
      case 1:
        setRingtone(position, 1);
        break;
      case 2:
        setRingtone(position, 2);
        break;
      case 3:
        setRingtone(position, 4);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as its
   * age limit. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver. Callers pass one day (86400000 ms), or 0 from onCreate when track
   * info is showing or pending.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.LOAD", null,
        this, Audio144584_PlaylistManager.class);
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
        "Audio144584_playlist.json");
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /// Fills the track info dialog fields from the item and its stream status.
  private void setTrackInfo(AudioItem item, StreamMetadata result)
  {
    String shoutcast;
    // Metadata counts only when it is non-null and is not the shared empty instance; otherwise
    // just the item title is used.
    if ((result != null) && (result != StreamMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // A non-empty stream title is placed under the item title after a blank line, for example
      // "Song", empty line, "Now On Air".
      trackInfoTitle = result.getStreamTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
          : item.title;
      // Lists online or offline status, current and unique listeners, peak, maximum and bitrate,
      // one per line; a status of 0 selects the offline string.
      shoutcast = new StringBuilder()
          .append(getString(result.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(result.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Both branches blank artist, album and year, so those sections stay hidden in the dialog;
    // only title, stream status and description can show.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Static hooks that let the callback classes reset this activity's info state; each returns the
   * value it just assigned.
   */
  static int resetTrackInfoScroll(Audio144584 audio) { audio.trackInfoScrollY = 0; return 0; }
  static AudioItem clearTrackInfoItem(Audio144584 audio) { audio.pendingItem = null; return null; }
  static InfoLoadTask clearTrackInfoTask(Audio144584 audio) { audio.currentLoader = null; return null; }
  /**
   * Entry point for callbacks: passes the fetched metadata on to showTrackInfo.
   */
  static void showStreamInfo(Audio144584 audio, AudioItem item, StreamMetadata result)
  {
    audio.showTrackInfo(item, result);
  }

  /**
   * Clears the loader state at once. It then posts to the handler the steps that swap the progress
   * dialog (3) for the info dialog (2), so the dialog work runs on the main thread no matter which
   * thread called.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata result)
  {
    currentLoader = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, result);
          // Resets the scroll so new info starts at the top instead of at a restored offset.
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          differsFromLastBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * Tints the shuffle button with the primary color while shuffling and with the secondary color
   * otherwise. The SHUFFLE case keeps whatever drawable the button already shows.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      int colorFilter;
      switch (mode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorFilter = secondaryColor;
          break;
        case SHUFFLE:
          colorFilter = primaryColor;
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /// Set the shuffle mode.
  ///
  /// @param shuffleMode the new shuffle mode.
  /// @param message the message to show; or null to not show a message.
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      // Shuffling reorders the activity's playlist right away; switching back to SEQUENTIAL only
      // changes the mode field here.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist prevPlaylist;
    if (audioService != null)
      prevPlaylist = audioService.getPlaylist();
    else
      prevPlaylist = null;
    if (prevPlaylist != null)
    {
      prevPlaylist.shuffleMode = shuffleMode;
      // The service's copy is shuffled only when there is no activity playlist or the two orders
      // differ; when the orders already match, it is left alone.
      if (
        (shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
        (playlist != null ? !prevPlaylist.hasSameOrder(playlist) : true)
      )
        prevPlaylist.shuffle();
    }

    updateShuffleIndicator(shuffleMode);

    // Stored under PLAYLIST_MODE as the enum name, which getSavedShuffleMode reads back with
    // valueOf. commit writes synchronously before the toast appears.
    SharedPreferences preferences = getModePreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /// Updates the indicator so the user knows the repeat mode.
  ///
  /// @param mode the repeat mode.
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      int colorFilter;
      switch (mode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorFilter = secondaryColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorFilter = primaryColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
          colorFilter = primaryColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /// Sets the repeat mode for the playlist.
  ///
  /// @param repeatMode the repeat mode.
  /// @param toastMessage the message for the Toast, or null to not show a Toast.
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    // The mode goes to the service first, then to the local playlist, then to the indicator and
    // the REPEAT_MODE preference, so every reader agrees once the toast shows.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences = getModePreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument (BUTTON_POSITIVE
   * or not). Back presses and outside taps go to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only while playing and while the service holds this activity's playlist; a
    // different playlist playing still shows play.
    boolean showPause = playing && isPlayingCurrentPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean shouldRefreshPlaybackUi()
  {
    return true;
  }

  /**
   * False when the cache service is absent or the name is null or empty. Otherwise the service
   * maps the name to a path and the filesystem is checked; CacheSyncTask calls this from its
   * background thread.
   */
  private boolean cacheFileExists(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  private boolean differsFromLastBadUrl(String url)
  {
    // A null URL counts as not different, so onPrepareDialog then shows empty stream info without
    // fetching.
    return (url != null) && (!url.equals(lastBadStatusUrl));
  }

  private static String formatTime(int position)
  {
    return TimeFormat.format(position);
  }

  /**
   * Used when the app may not write system settings. OK opens the system screen for this package
   * with request code 50, and onActivityResult re-checks the grant and resumes
   * setRingtoneWithPermission with the stored request. Any other button or a cancel drops the
   * request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = position;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.fenviren.teloletbuspariwisata"));
              startActivityForResult(intent, 50);
              return;
            }
            default:
            {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              return;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      });
  }

  /// Hands the newly loaded playlist to the audio service, keeping the current track.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new playlist; with a service that holds no playlist, the
    // new one is simply handed over.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist prevPlaylist = audioService.getPlaylist();
      if (prevPlaylist != null)
      {
        Playlist.ensureInitialized();
        // If the service already holds the activity's playlist object, the index is left as is.
        // Otherwise a playlist that is not the same one stops the sync, leaving the service
        // untouched, and a matching one has its current position carried over.
        if (!prevPlaylist.isIdentical(playlist))
        {
          if (!prevPlaylist.isSamePlaylist(newPlaylist))
            return;

          //Find the current item and use its index.
          int currentItemIndex = prevPlaylist.getCurrentIndex();
          // The service's index is trusted only if the item there is the track the service is
          // playing. Otherwise the playing item is searched in the new list by equality, then by
          // URI. Example: service at index 3 but playing a track that sits at 5 in the new list
          // gives index 5.
          if (
            (currentItemIndex == -1) ||
            (!AudioItem.isSameTrack(prevPlaylist.getItem(currentItemIndex), audioService.getCurrentItem()))
          )
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              currentItemIndex = newPlaylist.indexOf(item);
              if (currentItemIndex == -1)
                currentItemIndex = newPlaylist.indexOfUri(item.uri);
            }
            else
            {
              currentItemIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's own current index unchanged.
          if (newPlaylist.isValidIndex(currentItemIndex))
            newPlaylist.setCurrentIndex(currentItemIndex);
        }
        // Copies the playback state, so the list can show whether the service is playing or
        // paused.
        newPlaylist.playerState = audioService.getPlaybackState();
      }

      //Tell the player that the playlist values have changed.
      audioService.setPlaylist(newPlaylist);
      // Every hand-off of a playlist to the service in this activity resets startPosition to 0 as
      // well.
      audioService.startPosition = 0;
    }
  }

  /**
   * Reuses one Toast, so quick successive messages replace its text instead of queueing new
   * toasts.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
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

  private static boolean isDebugEnabled()
  {
    return false;
  }

  /**
   * -1 means no color was supplied. The primary color then comes from the toolbar theme's primary
   * text color, or keeps its previous value if the theme attribute does not resolve. The secondary
   * color is derived from the primary through the same theme and defaults to the primary. Mode
   * indicators take the secondary tint; buttons and times take the primary.
   */
  private void updateControlColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, themeId));
        primaryColor = color;
      }
    }
    else
    {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(this, themeId), primaryColor);

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(primaryColor);
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(primaryColor);
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(primaryColor);
  }

  /// Sets the given ringtone type from the playlist item.
  ///
  /// @param position the playlist item index.
  /// @param ringtoneType 1 for ringtone, 2 for notification, 4 for alarm.
  private void setRingtone(int position, int ringtoneType)
  {
    // External storage must be mounted; otherwise a toast names the affected sound type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem _entry = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (_entry != null)
        {
          // A live stream cannot become a sound, so it is refused with the sound type in the
          // message.
          if (_entry.streamType.isLiveStream())
          {
            //This is a live stream; show an error message.
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                1).show();
            return;
          }
          // Only the ringtone (type 1) needs telephony; notification and alarm sounds are allowed
          // on devices without it.
          if (!isPhoneSupported() && ringtoneType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The work is done by SetRingtoneService with the item, the playlist's audio folder and
          // the type; it reports back as a local broadcast caught by SetRingtoneReceiver.
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM", _entry);
          serviceIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
          serviceIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(serviceIntent);
          return;
        }
        //Show an error message.
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        1).show();
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private static boolean shouldUpdateNowPlaying()
  {
    return true;
  }

  /// Plays the specified track.
  ///
  /// @param position the track index.
  private void playTrack(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // With no adapter, no item or no service yet, only the highlighted index moves.
    if (((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi replace the title with the
      // service's now-playing text.
      titleView = null;

      // Without a bound service, the UI refresh waits for onServiceConnected; serviceBindRequested
      // stops onStart from binding again.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Returns false, so every path that consults it treats caching as off.
   */
  private static boolean isCacheEnabled()
  {
    return false;
  }

  /// Returns the name for analytics events.
  private static String getEventName()
  {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /// Gets the String name (e.g. "ringtone") for the type.
  ///
  /// @param type 1 for ringtone, 2 for notification, 4 for alarm.
  private String getRingtoneTypeName(int type)
  {
    int _dataType;
    switch (type)
    {
      case 1:
        _dataType = R.string.ringtone;
        break;
      case 2:
        _dataType = R.string.notification_sound;
        break;
      case 4:
        _dataType = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(_dataType);
  }

  private void setTrackTitle(String text)
  {
    // statusText is set even when no view is found, so later comparisons and the saved state still
    // see the text.
    statusText = text;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and the asset path,
   * save it to JSON afterwards, and report with PLAYLIST_EXPANDED. The builder's playlist, with
   * the saved modes, is published through setCurrentPlaylist before the service starts. The
   * refresh action then shows progress until hideRefreshAction.
   */
  private void startPlaylistExpand()
  {
    Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio144584_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio144584/playlist_607742_417767_144584";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio144584_PlaylistManager.setCurrentPlaylist(builder.getPlaylist());
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio144584_track_files);
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio144584_track_titles);
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio144584_track_descriptions);
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio144584_track_types);
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
        "Audio144584_playlist.json");
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on the first call, with this activity as item-click and context-menu
   * listener, and later just swaps in the current playlist. It restores the saved first visible
   * row. With playlist and service both ready, it may start the auto-play track or the first
   * track.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(
        this,
        this,
        this,
        playlist,
        R.layout.audio_list_row_audio144584));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences sharedPreferences = getPreferences(0);
    if (sharedPreferences != null)
    {
      // Retrieve the saved scroll position.
      int lastVisibleListItem = sharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(lastVisibleListItem);
    }

    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        // Playback starts only when the service is stopped, or paused on a different playlist, so
        // a paused track from this playlist is not restarted. The auto-play index is used up
        // either way.
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        // Without a pending refresh nothing more happens, and the flag is left untouched.
        if (!needsRefresh)
          return;
        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
          playTrack(0);
      }
      needsRefresh = false;
    }
  }

  private SharedPreferences getModePreferences()
  {
    // Modes live in a named preferences file shared by every activity using this name, unlike
    // getPreferences, which holds this activity's list position.
    return getSharedPreferences("com.fenviren.teloletbuspariwisata.AudioActivity", 0);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. Because the default is a valid name, mode can be
   * null only when the preferences object is null; then the playlist's mode, the service's mode or
   * OFF is used, in that order. A stored string that is no enum name makes valueOf throw.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode mode;

    SharedPreferences preferences = getModePreferences();
    if (preferences != null)
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      mode = null;

    if (mode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  /**
   * Same lookup as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default and
   * fallback.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode mode;

    SharedPreferences preferences = getModePreferences();
    if (preferences != null)
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      mode = null;

    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /// Saves the list position and the playback state.
  private void savePlaybackState()
  {
    // Nothing is saved without a layout manager. When no row is fully visible, -1 becomes 0, so
    // refreshAdapter scrolls to the top.
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;

      SharedPreferences sharedPreferences = getPreferences(0);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            // Player state and current index are stored only when a playlist exists; commit writes
            // synchronously, which matters because this runs from onPause.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // True only when this activity's playlist and the service's are the same playlist; other
    // screens' playback leaves this one's controls idle.
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Writing system settings needs a runtime grant only from API 23; earlier versions report
    // true.
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean isPhoneSupported()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Phone type 0 is PHONE_TYPE_NONE, a device without telephony; a missing manager is treated as
    // supported.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /// Show progress animation and hide refresh icon.
  private void showRefreshAction()
  {
    boolean startAnimation;
    // Expanding the item's action view shows progress in place of the refresh icon. When the item
    // does not exist yet, progressActive records the request for onCreateOptionsMenu.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startAnimation = false;
    }
    else
    {
      startAnimation = true;
    }
    // save progress state
    progressActive = startAnimation;
  }

  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /// Show refresh icon and stop progress animation.
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    progressActive = false;
  }

  /**
   * Central redraw. When the service plays this playlist, it enables seeking, takes the duration,
   * position and title from the service, and restarts the once-a-second poll while playing.
   * Otherwise it resets everything to the no-track state. Nothing happens when the layout has no
   * seek bar.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when no title view is cached, no status
          // text exists or the title reads no_track, so a title already set by a broadcast stays.
          if (
            (titleView == null) ||
            (statusText == null) ||
            statusText.equals(getString(R.string.no_track))
          )
            setTrackTitle(audioService.getNowPlayingText());

          int seekPosition = audioService.getCurrentPosition();
          String currentTime;
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            currentTime = TimeFormat.format(seekPosition);
          }
          else
          {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = audioService.getDuration();
          // An unknown duration of -1 shows 0:00, like the current time above.
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each refresh. Only drags by the user seek, and only while
        // this playlist is the service's; the label follows the drag in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && (audioService != null))
            {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Idle state: seeking disabled, both times zero, title no_track, blinking stopped, and every
      // row redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Publishes the current playlist through the manager's static holder first, then asks the
   * manager to write it to the JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.action.SAVE", null,
        this, Audio144584_PlaylistManager.class);
    intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
        "Audio144584_playlist.json");
    Audio144584_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlink()
  {
    if (blinker != null)
      blinker.start();
  }

  private void stopBlink()
  {
    // Skipped when the time view was never looked up; otherwise the blink stops with the time left
    // visible.
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    // Indicators show the saved preferences, not the playlist fields, because the preferences are
    // what onClick toggles.
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  @Override
  public final void onPlaylistItemClicked(int position)
  {
    // Negative positions are ignored; otherwise the tap plays the track through playTrack.
    if (position < 0)
      return;

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /// Creates a playlist item context menu.
  ///
  /// @param menu the menu object.
  /// @param position the 0-based list position.
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Each menu item's id is the row position and its group id the action (6 info, 1 ringtone, 2
    // notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid position
    // adds no items at all.
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem _entry = playlist.getItem(position);
      if (_entry != null)
      {
        menu.setHeaderTitle(_entry.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony, matching the check in setRingtone.
      if (ringtoneMenuEnabled && isPhoneSupported())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio144584_activity_title); }

  @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override protected boolean getHandleCustomWindowColor() { return false; }

  @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override protected boolean isDetailActivity() { return false; }

  @Override protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() { return true; }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the return from the system write-settings screen. With the grant, the stored
    // request resumes at the storage permission check; without it, the request is dropped. The
    // result is also passed to the superclass.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1)
          setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
      }
      else
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();
    if (id == R.id.play)
    {
      // Play hands the playlist to the service and starts it at the playlist's current index, or
      // at 0 when there is no playlist; it does nothing before the service is known.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // Previous and next drive the service when it plays this playlist. Otherwise they only move
      // the playlist's current index and redraw the list, and with no playlist they show an error
      // toast.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.moveToPrevious();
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
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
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
      // Toggles relative to the saved preference rather than the playlist field, so the button and
      // the options menu stay in step.
      if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles from off to one track, to all tracks, and back to off, with a toast naming
      // the new mode each time.
      Playlist.RepeatMode mode = getSavedRepeatMode();
      switch (mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the playlist position; -1 marks an item not built by
    // onCreateItemContextMenu, which goes to the superclass.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    // Group 6 stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
    // starts the right information task.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          audioItem.streamType.isLiveStream();
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    // Ringtone, notification and alarm first need the write-settings grant, then the storage
    // permission inside setRingtoneWithPermission.
    switch (groupId)
    {
      case 1:
        if (ringtoneMenuEnabled)
        {
          if (canWriteSettings())
            setRingtoneWithPermission(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;
      case 2:
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
            setRingtoneWithPermission(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;
      case 3:
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
            setRingtoneWithPermission(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;
      case 4:
        if (shareMenuEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              // An item that yields no text falls back to listening_to with the app name, so the
              // share always carries some text.
              String nowPlayingInfo = buildNowPlayingText(audioItem);
              String text = nowPlayingInfo.length() == 0
                  ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameId))
                  : nowPlayingInfo;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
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
          if (intent != null)
            startActivity(intent);
        }
        break;
      // Group 11 downloads the track and then plays it. The play intent, which carries a pending
      // intent that reloads the saved playlist, is wrapped in a PendingIntent and handed to the
      // cache service. Separate request codes from RequestCodeGenerator stop the two pending
      // intents from being merged with each other or with earlier ones.
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          // Items that are not cacheable, and live streams, are skipped without any message.
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.streamType.isLiveStream())
          {
            int requestCode = RequestCodeGenerator.next();
            Playlist tempPlaylist = playlist;
            String audioTitle = audioItem.title;
            Intent audioIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.PLAY",
                null, this, AudioService.class);
            audioIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", position);
            audioIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
            if (tempPlaylist != null)
              audioIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID", tempPlaylist.id);
            audioIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
                Audio144584_PlaylistManager.getActionPrefix());
            if ((audioTitle != null) && !audioTitle.isEmpty())
              audioIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", audioTitle);
            Intent loadServiceIntent = Audio144584_PlaylistManager.createLoadIntent(this, "Audio144584_playlist.json");
            audioIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodeGenerator.next(), loadServiceIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
            // With no pending intent, an error toast is shown and the download is not started.
            if (pendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            if (audioCacheService != null)
            {
              audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent cacheIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      // Group 12 downloads without playing, through the bound service when available or through a
      // DOWNLOAD intent with AUTOPLAY false.
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.streamType.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri);
              return true;
            }
            Intent cacheIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
            startService(cacheIntent);
          }
        }
        break;
      // Group 13 cancels a download, but only when the cache service is bound.
      case 13:
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause (16) and stop (17) act only when the chosen row is the current track of the playlist
      // the service is playing.
      case 16:
        if (
          (audioService != null) && (playlist != null) &&
          playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
        )
        {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (
          (audioService != null) && (playlist != null) &&
          playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
        )
        {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Group 18 restarts a track. The playing track seeks to 0 and its saved cache progress is
      // reset; any other track only loses its saved progress, which needs the cache service. The
      // list redraws only when something changed.
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getItemUri(position), 0);
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getItemUri(position), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Group 19 deletes the cached file through the bound service, or through a DELETE intent
      // when it is not bound.
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            Intent cacheIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
            startService(cacheIntent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up the controls, restores dialog and title state from the bundle, then obtains the
    // playlist. If the manager is idle, an expandable playlist is loaded asynchronously and any
    // other is built at once from resources. If the manager is busy, the receivers registered in
    // onStart deliver the result.
    super.onCreate(savedInstanceState);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio144584_activity_title);

    // The control bar comes from a stub inflated here; if inflation returns nothing, the stub is
    // hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1)
      appNameId = AppConfig.getAppNameId(this);

    // A restored pending item means an info fetch was interrupted, which, like a showing dialog,
    // makes the playlist load below pass a zero age limit.
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoShowing = trackInfoPending;
      lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
      // A restored status text is applied to the title at once, before any service connection.
      if (statusText != null)
        setTrackTitle(statusText);
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    // The auto-play track is read from the intent only on a fresh start, so recreation after a
    // rotation does not start it again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    needsRefresh = false;

    if (!Audio144584_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio144584_track_types,
          R.array.Audio144584_track_files);
      if (playlistExpandable)
      {
        refreshAction = true;
        // One day (86400000 ms) is the usual age limit; while track info is showing or pending, 0
        // is passed instead.
        loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio144584/playlist_607742_417767_144584";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio144584_track_files,
            R.array.Audio144584_track_titles,
            R.array.Audio144584_track_descriptions,
            R.array.Audio144584_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        // A non-expandable playlist is built synchronously with the saved modes, and the adapter
        // is filled at once.
        playlist = resourceBuilder.getPlaylist();
        refreshAdapter();
      }
    }
    else
    {
      // While the manager is busy, the expandable flag is recomputed only on a fresh start; a
      // recreated activity keeps its saved value.
      if (savedInstanceState == null)
        refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio144584_track_types,
            R.array.Audio144584_track_files);
      if (Audio144584_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
      displayRotation = defaultDisplay.getRotation();
    // -1 takes the primary color from the toolbar theme until onToolbarSwatchReady supplies
    // colors.
    updateControlColors(-1);
  }

  @Override protected Dialog onCreateDialog(int dialogId)
  {
    // Dialog 2 shows track info and dialog 3 a cancellable progress spinner while info loads. Both
    // are managed dialogs, so onPrepareDialog runs on every showDialog.
    switch (dialogId)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(
            android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                trackInfoShowing = false;
              }
            })
          .setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                trackInfoShowing = false;
              }
            })
          .create();
      case 3:
      {
        ProgressDialog infoDialog = new ProgressDialog(this);
        infoDialog.setMessage(getString(R.string.getting_track_info));
        infoDialog.setIndeterminate(true);
        infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling stops the task and removes the dialog, so the next showDialog(3) builds a
            // fresh one and starts a new fetch.
            if (currentLoader != null)
            {
              currentLoader.cancel(true);
              currentLoader = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return infoDialog;
      }
      default:
        return super.onCreateDialog(dialogId);
    }
  }

  /// Creates the options menu for the list.
  ///
  /// @param menu the Menu object.
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is pinned as an always-shown action with its icon, or removed when disabled.
    if (shareActionEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // The refresh item stays only when refreshAction is set; a progress request remembered earlier
    // is replayed now that the item exists.
    if (refreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive)
        showRefreshAction();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any running info task and drops the service reference; unbinding already happened in
    // onStop.
    if (currentLoader != null)
    {
      currentLoader.cancel(true);
      currentLoader = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /// Handles menu item clicks.
  ///
  /// @param item the item that was selected.
  ///
  /// @return true if handled; or false if not handled.
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        // goto_current_track shows only a toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Refresh saves the list position and state, then rebuilds the playlist from resources.
        savePlaybackState();
        startPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat items count as handled only with a playlist; otherwise they pass to the
        // superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        // Share prefers the service's now-playing text plus a shareable URI. Without a loaded
        // track it builds text from the playlist's current item. With neither, it falls back to
        // listening_to with the app name.
        String nowPlayingInfo = "";
        if ((audioService != null) && audioService.isTrackLoaded())
        {
          String title = audioService.getNowPlayingText();
          if (
              (title != null) &&
              (title.length() > 0) &&
              (!title.equals(getString(R.string.no_track)))
          )
            nowPlayingInfo = getString(R.string.listening_to, title);

          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.hasShareableUri())
          {
            if (nowPlayingInfo.length() > 0)
              nowPlayingInfo = nowPlayingInfo + " ";
            nowPlayingInfo = nowPlayingInfo + audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          nowPlayingInfo = buildNowPlayingText(playlist.getCurrentItem());
        }
        String text = nowPlayingInfo.length() == 0
            ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameId))
            : nowPlayingInfo;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        // Shuffle items apply the mode and still report unhandled, so the superclass also receives
        // them.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        // Stop always counts as handled, even before the service is known.
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override protected void onPause()
  {
    super.onPause();
    // Saves the list position after the superclass pause; activityRetained is reset for the next
    // configuration change.
    savePlaybackState();
    activityRetained = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    // For dialog 2, each section is filled from the matching info field, and its heading, divider
    // and text are hidden when the field is empty or null. For dialog 3, the matching background
    // task is started.
    if (dialogId == 2)
    {
      if (trackInfoShowing && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // A missing or empty title shows track_has_no_title instead.
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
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
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Restore the saved scroll position.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (dialogId == 3)
    {
      AudioItem audioItem = pendingItem;
      if (audioItem != null)
      {
        // A live stream gets its status from the stream server through LoadMetadataTask.
        if (audioItem.streamType.isLiveStream())
        {
          //This is a live stream, so get the stream status from the server.
          if (differsFromLastBadUrl(audioItem.uri))
          {
            pendingItem = audioItem;
            Audio144584StreamInfoCallback callback = new Audio144584StreamInfoCallback(this, audioItem);
            LoadMetadataTask shoutcastTask = new LoadMetadataTask(callback);
            currentLoader = shoutcastTask;
            shoutcastTask.execute(new String[] {audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, StreamMetadata.empty());
          return;
        }

        pendingItem = audioItem;
        Audio144584FileInfoListener callback = new Audio144584FileInfoListener(this, audioItem);
        // Asset items are read from the app's assets, prefixed by the playlist's audio folder when
        // one is set: folder "a" and URI "b.mp3" open "a/b.mp3".
        if (audioItem.isAsset())
        {
          //This is a file, so get whatever information we can from the file itself.
          AssetTrackInfoTask artworkTask = new AssetTrackInfoTask(callback);
          currentLoader = artworkTask;
          try
          {
            String uri = audioItem.uri;
            String folder = playlist != null ? playlist.audioFolder : null;
            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
            artworkTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            currentLoader = null;
            pendingItem = null;
            if (handler != null)
              handler.post(new Audio144584ShowBasicInfo(this, audioItem));
            return;
          }
        }
        // Items that are neither live streams nor assets are read by URI with FileTrackInfoTask.
        FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(callback);
        currentLoader = fileInfoTask;
        fileInfoTask.execute(new String[] {audioItem.uri});
        return;
      }
      // With no pending item, an error display is posted instead.
      if (handler != null)
        handler.post(new Audio144584ShowInfoError(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The submenu items matching the saved modes are checked each time the menu opens.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 map to ringtone types 1, 2 and 4, using the position stored in
    // pendingRingtoneType. A denial or an empty result does nothing. The pending state is cleared
    // in every case, including codes passed to the superclass.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRingtoneType, 1);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRingtoneType, 2);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRingtoneType, 4);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed. An EXPANDED status runs expansion again, SAVED
    // reloads the file if it is younger than one day, and any other status does nothing.
    if (playlistExpandable)
    {
      AdBanner.resetTimer();

      PlaylistStatus playlistStatus = Audio144584_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume()
  {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the activity as being carried through a configuration change; onPause clears the mark.
    activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override public void onSaveInstanceState(Bundle outState)
  {
    // The keys match those read in onCreate. The scroll offset is captured only while the info
    // dialog shows; otherwise the last stored offset is not written.
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadStatusUrl);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", refreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override protected void onStart()
  {
    // Binds the cache service on every start (undone in onStop) and binds the audio service with
    // the START action unless a bind exists or is pending. It registers the three local receivers
    // once each, then redraws the playback UI.
    super.onStart();
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent audioIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.START", null, this,
          AudioService.class);
      audioIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcast.registerReceiver(setRingtoneReceiver, ringtoneFilter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter playlistManagerFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcast.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
    }

    refreshPlaybackUi();
  }

  @Override protected void onStop()
  {
    super.onStop();
    // Undoes onStart: unbinds both services and unregisters the receivers. An expandable playlist
    // is saved unless the manager is already saving or expanding.
    unbindService(cacheServiceConnection);

    if (playlistExpandable && !Audio144584_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBindRequested)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again; the refresh progress is
    // hidden.
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background color of -1 leaves the control bar's background as it is; the foreground color,
    // including -1, goes to updateControlColors.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }
    updateControlColors(foregroundColor);
  }

  @Override protected void onUserLeaveHint()
  {
  }

  @Override protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's results. A loaded or expanded playlist replaces the activity's playlist
   * with the saved modes and is synced to the service. A missing saved playlist triggers
   * expansion. An expansion error hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // True when a service exists and holds either no playlist or the same playlist as the old
        // one; the new playlist is then also set on the service directly after syncing.
        boolean lockPlaylistPosition = true;
        if (
          (audioService == null) ||
          ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))
        )
          lockPlaylistPosition = false;

        Playlist.RepeatMode mode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();

        Playlist newPlaylist = Audio144584_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // The newly loaded playlist is saved straight back to the JSON file.
          savePlaylist();

          if (lockPlaylistPosition)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          shouldRefreshPlaybackUi();
          refreshPlaybackUi();
          isDebugEnabled();

          // Restores the paused blink, which a full refresh does not start.
          if (
              (audioService != null) &&
              isPlayingCurrentPlaylist() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          )
            startBlink();
          isCacheEnabled();
        }
        return;
      }

      if ("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so it is rebuilt from resources.
        startPlaylistExpand();
        return;
      }

      if ("com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean lockPlaylistPosition = true;
        if (
          (audioService == null) ||
          ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))
        )
          lockPlaylistPosition = false;

        Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
        Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();

        Playlist newPlaylist = Audio144584_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = savedRepeat;
          playlist.shuffleMode = savedShuffle;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();

          if (lockPlaylistPosition)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          isCacheEnabled();
        }

        // Progress is hidden even when no playlist was delivered.
        hideRefreshAction();
        return;
      }

      if (
        !"com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
        "com.fenviren.teloletbuspariwisata.Audio144584.PlaylistManager.broadcast.ERROR".equals(action)
      )
      {
        // For ERROR broadcasts, the STATUS extra names a PlaylistStatus; only ERROR_EXPANDING
        // hides the refresh progress.
        String playlistStatus = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
        if (playlistStatus != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheEnabled();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is playing this activity's playlist.
      if (!isPlayingCurrentPlaylist())
        return;

      if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action))
      {
        // Called when the audio player goes to a new state.
        String state = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE");
        intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(state))
        {
          // Preparing shows pause early, stops blinking and zeroes the time before the track is
          // loaded.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          // Stopped clears the title unless it already reads no_track.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlink();
            if (
              (statusText != null) &&
              (!statusText.equals(getString(R.string.no_track)))
            )
              setTrackTitle("");
            break;
          // Playing does a full refresh, which also restarts the progress poll.
          case Playing:
            shouldRefreshPlaybackUi();
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }

        // Each state change redraws the rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }

      if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // Position updates move the bar and label only while a seek bar is cached.
          int seekPosition = intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(formatTime(seekPosition));
          return;
        }
        isDebugEnabled();
        return;
      }

      if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        shouldUpdateNowPlaying();
        String nowPlayingText = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");

        // An empty or missing text becomes no_track. A non-empty text is replaced with an empty
        // title while the service is stopped, unless the title already reads no_track.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          //Don't change the track title while stopped.
          if (
            (audioService != null) &&
            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) &&
            (!statusText.equals(getString(R.string.no_track)))
          )
            nowPlayingText = "";
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }

        setTrackTitle(nowPlayingText);
        return;
      }

      // TRACK_CHANGED takes no step here; ERROR shows its message as the title when one is
      // present.
      if (
        !"com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED".equals(action) &&
        "com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action)
      )
      {
        // Called when an error occurs.
        String errorMessage = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  //This task syncs the cache information for all tracks in the playlist.
  final class CacheSyncTask extends AsyncTask
  {
    /// The activity that created the task.
    Audio144584 activity;

    /**
     * Compares cache records with files on disk and with playback. A downloaded flag without a
     * usable file is cleared. A DOWNLOADED state with a file becomes downloaded, and without one
     * becomes NONE. Queued items start downloading when auto-download is enabled. PLAYING and
     * STREAMING marks follow what the service is doing. activity must be assigned before execute.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist p = activity.playlist;
      boolean changed = false;
      if ((p != null) && (activity.audioCacheService != null))
      {
        boolean playCachedFiles = ConnectivityHelper.canPlayCachedFiles();
        boolean wifiConnected = ConnectivityHelper.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          // The current item is looked up only in the service's playlist; otherwise
          // AudioItem.empty() is what each row is compared with.
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);

              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // Example: the downloaded flag is set but cached playback is not allowed, so the
                  // flag is cleared even though the file exists.
                  if (!(playCachedFiles && activity.cacheFileExists(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setDownloadedFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (playCachedFiles && activity.cacheFileExists(cacheItem.fileName))
                    activity.audioCacheService.setDownloadedFlag(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // A queued item is downloaded only when auto-download is enabled and the item is
                // cacheable and not a live stream.
                if (wifiConnected && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if (item.isCacheable() && !item.streamType.isLiveStream())
                    activity.audioCacheService.download(item.uri);
                }
                else if (
                  ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                  (!isCurrentPlaylist || !isCurrentItem)
                )
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The service's current item gets STREAMING, PLAYING or PAUSED. When the service is
              // neither playing nor paused, that row is skipped and changed is left as it was.
              if (isCurrentPlaylist && isCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service, only the download flags and DOWNLOADED states are reconciled;
          // continue skips rows that already agree.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (playCachedFiles && activity.cacheFileExists(cacheItem.fileName))
                    continue;
                  activity.audioCacheService.setDownloadedFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (playCachedFiles && activity.cacheFileExists(cacheItem.fileName))
                    activity.audioCacheService.setDownloadedFlag(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object value)
    {
      Boolean changed = (Boolean) value;
      // The list is redrawn only when the task was not cancelled and something changed.
      if (!isCancelled() && changed && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
