/*
 * Shows a playlist of audio tracks, drives a bound audio service that plays them, and mirrors the
 * service's state in a control panel with play and pause buttons, a seek bar, time texts and a
 * title line. The playlist comes from a playlist manager service, either loaded from a saved JSON
 * file or expanded from resource arrays. The manager reports back through local broadcasts that
 * PlaylistManagerReceiver handles and hands the result over in a static holder. Playback state,
 * position and title changes arrive as broadcasts in AudioServiceReceiver. onStart binds both
 * services and registers every receiver, and onStop undoes all of it. Shuffle and repeat modes
 * live in shared preferences and are pushed to both the local and the service playlist, and the
 * per-track context menu sets sounds, shares, manages cache downloads and opens a track info
 * dialog.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu callback for the playlist rows; refreshAdapter passes this instance to the
 * PlaylistAdapter three times for those roles.
 */
public class Audio144576 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Handles the audio service's broadcasts, which onStart registers with the local broadcast
     * manager and onStop unregisters.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is unbound or plays a playlist other
            // than this activity's, so another playlist's progress or state never reaches this
            // panel.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE");
                intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing or unknown name makes it throw instead of falling through the switch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being loaded: the title is taken from the service, the pause
                    // button is shown because the service is on this playlist, and the seek bar
                    // and current time go back to zero until the first position broadcast arrives.
                    case Preparing:
                        // Update current track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset progress and time strings
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again here before being
                            // reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it isn't already the "no track"
                        // placeholder, which keeps that placeholder visible after a stop;
                        // statusText always holds the last text passed to setTrackTitle.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlayerUi re-reads duration and position from the service and,
                        // because the service is playing, schedules progressRunnable to keep the
                        // seek bar moving.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // While paused the current-time text blinks; every other state calls
                        // stopBlinking, which leaves the view visible.
                        updatePlayPauseButtons(false);

                        // Start blinking now playing title
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Redraw playlist to update which track has a Pause/Stop action
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position is in the same units as the seek bar maximum, which updatePlayerUi sets
            // from getDuration, and it is formatted with the same TimeFormat; nothing happens
            // while seekBar is null between onStop and the next lookup.
            if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the placeholder. A text that arrives while the
                // service is stopped blanks the title instead, matching what the Stopped case
                // does, so a late broadcast cannot bring back a title after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // An error message replaces the title line; a broadcast without a message changes
            // nothing.
            if ("com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
            // No action is taken for either broadcast
            if ("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the results of the load, expand and save requests sent by loadPlaylist,
     * expandPlaylist and savePlaylist; the manager passes the playlist itself through
     * Audio144576_PlaylistManager.getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingCurrentPlaylist;
            String action = intent.getAction();
            if ("com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; it is also true when the service is bound but holds no
                // playlist at all.
                playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes saved in preferences override whatever the loaded playlist carried, so
                // the user's last shuffle and repeat choices survive a reload.
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio144576_PlaylistManager.getCurrentPlaylist();
                // A null holder means there is nothing to apply, and the activity keeps its
                // current playlist and adapter.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    // Runs after the field is assigned, so updateServicePlaylist sees the new
                    // playlist both as its argument and as this.playlist.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the loaded playlist back with the saved modes applied; savePlaylist
                    // puts it in the manager's static holder before starting the save.
                    savePlaylist();
                    // When the service was on the old version of this playlist, or had none, it is
                    // switched to the new instance and its start position reset to zero.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // A Paused broadcast that came while the playlists did not match was dropped
                    // by AudioServiceReceiver, so the blinking for a paused track is started here
                    // once the playlist is known.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Start blinking now playing title
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist manager service tried to load a saved playlist but was unable to load it so playlist
                // needs to be expanded instead
                expandPlaylist();
                return;
            }
            // Handled like a load with the saved modes reapplied, but without a save, since
            // expandPlaylist already asks the manager to save after expanding, and without a
            // player UI refresh.
            if ("com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio144576_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the refresh spinner even when no playlist came back, because the expansion
                // it tracks has ended either way.
                hideRefreshMenuItem();
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing but reported playlist saved
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name goes through valueOf, so it must name a PlaylistStatus
                    // constant; only a failed expansion ends the refresh spinner, since expansion
                    // is the one job showRefreshMenuItem tracks.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Ignore
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                    }
                }
            }
        }
    }

    // Checks the cache state of each playlist item against the files on disk and the player state
    final class TrackInfoLoadTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground and onPostExecute both dereference it
         * without a null check.
         */
        Audio144576 activity;

        @Override
        protected final Object doInBackground(Object[] items) {
            Playlist playlist = activity.playlist;
            boolean anyChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both connectivity preferences are read once per run, so a change made while the
                // task runs applies only to the next run.
                boolean playCachedFiles = ConnectivityHelper.canPlayCachedFiles();
                boolean alwaysClearQueue = ConnectivityHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean changed;
                    // When another playlist is playing, the empty item is used so that matchItem
                    // is false for every row and no row is marked as playing.
                    AudioItem nowPlayingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            changed = false;
                            String uri = item.uri;
                            boolean matchItem = item.isSameTrack(nowPlayingItem);
                            // If item is in cache then check to see that the local file it points to
                            // actually still exists and correct any discrepencies
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (playCachedFiles) {
                                        // A downloaded entry with no file name, or whose file no
                                        // longer exists under the cache path, loses its downloaded
                                        // flag; for example a fileName of "" clears the flag
                                        // without touching the disk.
                                        if (cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                                !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                            // The cache item file doesn't exist
                                            activity.audioCacheService.setDownloadedFlag(uri, false);
                                            changed = true;
                                        }
                                    } else {
                                        // Cache is disabled so force cache item to match so we don't
                                        // try to get the file it points to
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (playCachedFiles) {
                                        if (cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                                !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setDownloadedFlag(uri, true);
                                        }
                                    } else {
                                        // Cache is disabled so force cache item to match so we don't
                                        // try to get the file it points to
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Start downloading queued items when enabled
                                if (alwaysClearQueue && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.streamType.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // Check for items that are playing but don't match now playing track
                                    if (!playingThisPlaylist || !matchItem) {
                                        // Playlist is not playing or this item doesn't match the now playing track
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                                if (changed) {
                                    anyChanged = true;
                                }
                            }
                            // If this playlist is playing and this item matches the track
                            // that is now playing then make sure it is marked playing/paused
                            if (playingThisPlaylist && matchItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused
                                    continue;
                                }
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not bound
                    boolean changed;
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            changed = false;
                            String uri = item.uri;
                            // If item is in cache then check to see that the local file it points to
                            // actually still exists and correct any discrepencies
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean cacheFileExists = false;
                                // cacheFileExists stays false when cached playback is disabled or
                                // the file name is empty, so such entries lose their downloaded
                                // flag, the same result as in the bound branch.
                                if (cacheItem.downloaded) {
                                    if (playCachedFiles) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cacheFileExists = (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                        }
                                    }
                                    if (!cacheFileExists) {
                                        // The cache item file doesn't exist
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (playCachedFiles) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cacheFileExists = (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                                        }
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                if (changed) {
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Answers isParentReachable for this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView titleView;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private AudioCacheControl audioCacheControl;
    /**
     * Index of a track to start once the service is bound, or -1 for none; onCreate reads it from
     * the launch intent and both onServiceConnected and refreshAdapter consume it and reset it to
     * -1.
     */
    private int autoPlayTrackIndex;
    int appNameId;
    private int tintColor;
    private int accentColor;
    private Playlist playlist;
    /**
     * When set and no track index is pending, the first track is started once; onCreate starts it
     * at false.
     */
    private boolean pendingAutoPlay;
    private PlayerType playerType;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int lastRotationIndex;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set in onServiceConnected, serviceBinding when bindService is called; onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private int swatchColor;
    protected LinearLayoutManager layoutManager;
    private Toast toast;
    /**
     * Toggled on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkState;
    private final Handler handler;
    private BlinkRunnableHelper blinkTimer;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Whether the refresh action stays in the options menu; it is true only for expandable
     * playlists and is kept across recreation.
     */
    private boolean needsRefresh;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text given to setTrackTitle; the receivers compare it with the "no track" placeholder
     * and it is saved and restored with instance state.
     */
    private String statusText;
    /**
     * The context-menu choice (1 ringtone, 2 notification, 3 alarm) kept across the permission
     * prompts, with -1 meaning nothing pending; pendingTrackIndex holds the row and uses the same
     * sentinel.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * True while the track info dialog should be shown; onSaveInstanceState keeps it so onCreate
     * can restore it.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the track info text, read from the scroll view on save and applied again in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private Audio144576.TrackInfoLoadTask trackInfo;
    /**
     * The running metadata task for the track info dialog, cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    InfoLoadTask trackInfoLoader;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved and restored with instance state; differsFromLastBadUrl compares a stream URL against
     * it before metadata is fetched.
     */
    volatile String lastBadStatusUrl;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows it then.
     */
    private boolean refreshing;
    /**
     * Whether the playlist is built by the playlist manager, which enables loading, saving and
     * refreshing through that service.
     */
    private boolean playlistExpandable;

    /**
     * Sets the default field values and builds the anonymous callbacks (blink tick, both service
     * connections and the progress poll) before any lifecycle method can use them.
     */
    public Audio144576() {
        super();
        this.appNameId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.tintColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkState = false;
        // Created with the activity on the thread that constructs it, and used by the track info
        // code to post work to that thread.
        this.handler = new Handler();
        // Each tick shows the current-time view if blinkState was true and hides it otherwise,
        // then flips the flag, so consecutive ticks alternate; nothing happens until the view has
        // been looked up.
        this.blinkTimer = new BlinkRunnableHelper(new Runnable() {
            @Override
            public final void run() {
                if (Audio144576.this.currentTimeView != null) {
                    int visibility;
                    if (Audio144576.this.blinkState) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    Audio144576.this.currentTimeView.setVisibility(visibility);
                    Audio144576.this.blinkState = !Audio144576.this.blinkState;
                }
            }
        });
        this.lastRotationIndex = -1;
        this.autoPlayTrackIndex = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service comes from the binder's serviceReference, and every later use checks
                // audioService for null.
                Audio144576.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Audio144576.this.serviceBound = true;
                // Refreshes the panel first so it reflects what the service is already doing, then
                // restarts the blinking if the service is paused on this playlist.
                Audio144576.this.updatePlayerUi();
                if (Audio144576.this.audioService != null && Audio144576.this.isPlayingCurrentPlaylist() &&
                        Audio144576.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Start blinking now playing title
                    if (Audio144576.this.blinkTimer != null) {
                        Audio144576.this.blinkTimer.start();
                    }
                }
                if (Audio144576.this.playlist != null && Audio144576.this.audioService != null) {
                    Playlist servicePlaylist = Audio144576.this.audioService.getPlaylist();
                    // A service without a playlist, or with an empty one, is given this activity's
                    // playlist with start position zero and resume off, so it does not pick up an
                    // earlier position.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio144576.this.audioService.setPlaylist(Audio144576.this.playlist);
                        Audio144576.this.audioService.startPosition = 0;
                        Audio144576.this.audioService.setResumePlayback(false);
                    } else if (Audio144576.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio144576.this.playlist = servicePlaylist;
                        Audio144576.this.audioService.startPosition = 0;
                        Audio144576.this.audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio144576.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track index from the launch intent wins over the plain auto-play flag;
                    // both are consumed here so they fire only once.
                    if (Audio144576.this.autoPlayTrackIndex >= 0) {
                        // Start playing requested track
                        Audio144576.this.playTrack(Audio144576.this.autoPlayTrackIndex);
                        Audio144576.this.autoPlayTrackIndex = -1;
                        Audio144576.this.pendingAutoPlay = false;
                    } else if (Audio144576.this.pendingAutoPlay) {
                        Audio144576.this.playTrack(0);
                        Audio144576.this.pendingAutoPlay = false;
                    }
                }
                // The icons are redrawn from preferences after the service is bound.
                Audio144576.this.updateShuffleIcon(Audio144576.this.getSavedShuffleMode());
                Audio144576.this.updateRepeatIcon(Audio144576.this.getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio144576.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Marks the cache service bound, sets its current data file and preloads this
                // activity's cache file, in that order.
                Audio144576.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Audio144576.this.cacheBound = true;
                Audio144576.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio144576.this.audioCacheService.preload("Audio144576_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio144576.this.cacheBound = false;
                // Only the bound flag and the cache control are cleared here.
                Audio144576.this.audioCacheControl = null;
            }
        };
        // Polls the service once a second while it plays: it copies the position into the seek bar
        // and time text, shows 0:00 when the position is -1, and reposts itself only while
        // isPlaying is true, so a pause ends the loop until updatePlayerUi schedules it again.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio144576.this.audioService != null) {
                    if (Audio144576.this.seekBar != null) {
                        int position = Audio144576.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio144576.this.seekBar.setProgress(position);
                            Audio144576.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Audio144576.this.seekBar.setProgress(position);
                            Audio144576.this.setCurrentTimeText("0:00");
                        }
                        if (Audio144576.this.audioService.isPlaying()) {
                            Audio144576.this.seekBar.postDelayed(Audio144576.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Static accessors through which code outside this class resets the track info scroll offset,
     * item and loader; each returns the value it stored.
     */
    static int resetTrackInfoScroll(Audio144576 audio) { audio.trackInfoScrollY = 0; return 0; }
    static AudioItem clearTrackInfoItem(Audio144576 audio) { audio.trackInfoItem = null; return null; }
    static InfoLoadTask clearTrackInfoTask(Audio144576 audio) { audio.trackInfoLoader = null; return null; }
    /**
     * Forwards stream metadata to the private showTrackInfo.
     */
    static void showStreamInfo(Audio144576 audio, AudioItem item, StreamMetadata info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Builds the share and "listening to" text for one item: the title, followed by the non-empty
     * parts of album, artist and year in parentheses, followed by the URI when the item has a
     * shareable one. With title "T", no album, artist "R" and year "Y" it gives "T (R, Y)", and
     * with shareable URI "u" it gives "T (R, Y) u". Without a title only the URI is used, and when
     * nothing is left the result is "" rather than the wrapped string.
     */
    private String getNowPlayingText(AudioItem item) {
        String progress = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    progress = title + " (";
                    if (hasAlbum) {
                        progress += album;
                        if (hasArtist) {
                            progress = progress + ", " + artist;
                        }
                        if (hasYear) {
                            progress = progress + ", " + year;
                        }
                    } else if (hasArtist) {
                        progress += artist;
                        if (hasYear) {
                            progress = progress + ", " + year;
                        }
                    } else if (hasYear) {
                        progress += year;
                    }
                    progress = progress + ")";
                } else {
                    progress = title;
                }
                if (item.hasShareableUri()) {
                    // Append the item's URI
                    if (progress.length() > 0) {
                        progress = progress + " ";
                    }
                    progress += item.uri;
                }
            } else {
                // An item without a title falls back to its bare URI, and hasShareableUri is not
                // consulted on this path.
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    progress = item.uri;
                }
            }
        }
        return progress.length() > 0 ? this.getString(R.string.listening_to, progress) : "";
    }

    @Override
    public final void onPlaylistItemClicked(int index) {
        // Negative indexes are ignored, for example the value a row reports when it has no valid
        // position.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Encodes each choice as the group id of the menu item and the track index as its item id,
     * which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info is added only for an existing item, and the ringtone entry also needs
     * phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio144576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio144576.helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code requestWriteSettingsPermission uses for the system settings screen.
     * When the user returns with the permission granted and a choice still pending, the flow moves
     * on to the storage permission; without the permission the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 50) {
        }
        else if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
        }
        else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control panel buttons; play, pause and stop do nothing while the audio service
     * is unbound.
     */
    @Override
    public void onClick(View control) {
        Intent actionIntent;
        if (control != null) {
            int id = control.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first and asks it to play the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    actionIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                    this.startService(actionIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(actionIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(actionIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, the service steps to the previous track;
                // otherwise only the local highlighted index moves and the rows are redrawn,
                // without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(actionIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same as previous: the service advances when it plays this playlist, otherwise
                // only the local index moves, with MANUAL as the reason.
                if (this.isPlayingCurrentPlaylist()) {
                    actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(actionIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled based on the saved mode, not on the
                // playlist's field, and shows a toast for the new state.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getSavedRepeatMode();
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action chosen in
        // onCreateItemContextMenu; an index of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int menuItemId = item.getGroupId();
            if (menuItemId != 6) {
                Intent shareIntent = null;
                switch (menuItemId) {
                    // Setting a sound first needs the permission to write system settings; when it
                    // is present the flow goes on to the storage permission, otherwise the user is
                    // first asked to grant it in the system settings screen.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, index);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;

                    // Shares the item's text, or "listening to" with the app name when the item
                    // has no title or URI; missing playlist or item only shows an error toast.
                    case 4:
                        if (shareMenuEnabled) {
                            if (this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(index);
                                if (shareItem != null) {
                                    String text = this.getNowPlayingText(shareItem);
                                    if (text.length() == 0) {
                                        text = this.getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // Downloads the item to the cache and then plays it: the PendingIntent carries
                    // the track index, the playlist id, the manager's action prefix and a load
                    // intent so the service can reload this playlist when the download finishes.
                    // Separate request codes keep the two PendingIntents from being merged by the
                    // platform.
                    case 11:
                        // Download item to cache and auto-play it afterwards
                        if (this.playlist != null) {
                            AudioItem cacheItem = this.playlist.getItem(index);
                            if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.streamType.isLiveStream()) {
                                // Create PI to auto-play item after it is downloaded
                                int newRequestCode = RequestCodeGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = cacheItem.title;
                                Intent playItem = new Intent("com.fenviren.teloletbuspariwisata.audio.action.PLAY",
                                            null, this, AudioService.class);
                                playItem.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", index);
                                playItem.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playItem.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playItem.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio144576_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playItem.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", title);
                                }
                                Intent loadPlaylistIntent = Audio144576_PlaylistManager.createLoadIntent(this, "Audio144576_playlist.json");
                                playItem.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                                PendingIntent playItemPI = PendingIntent.getService(this, newRequestCode, playItem, 0);
                                // Without a PendingIntent nothing is downloaded and the user is
                                // told the service could not be started.
                                if (playItemPI == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly; otherwise the service
                                // is started with a DOWNLOAD intent carrying the same URI, the
                                // auto-play flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(cacheItem.uri, false, true, playItemPI);
                                }
                                else {
                                    Intent intent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT", playItemPI);
                                    this.startService(intent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;

                    case 12:
                        // Download item to cache without auto-play
                        if (this.playlist != null) {
                            AudioItem cacheItem = this.playlist.getItem(index);
                            // Downloads without auto-play, under the same cacheable and not-live
                            // conditions, either directly or through a DOWNLOAD intent.
                            if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.streamType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break;

                    case 13:
                        // Cancelling a download needs a bound cache service; without one nothing
                        // is cancelled.
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem cacheItem = this.playlist.getItem(index);
                            if (cacheItem != null) {
                                audioCacheService.cancelDownload(cacheItem.uri);
                                return true;
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // Play selected track
                        this.playTrack(index);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;

                    case 16:
                        // Pause the selected track (if it is playing)
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        break;

                    case 17:
                        // Stop the selected track (if it is playing or paused)
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        break;

                    case 18:
                        if (audioService != null && this.playlist != null) {
                            boolean success = false;
                            // For the current track the service also seeks to zero; for any other
                            // track only the stored cache progress is reset, which needs a bound
                            // cache service.
                            if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                // Track is the current one so reset it as well
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                                }
                                success = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                                success = true;
                            }
                            if (success) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    case 19:
                        if (this.playlist != null) {
                            AudioItem cacheItem = this.playlist.getItem(index);
                            if (cacheItem != null) {
                                // Deletes the cached file directly when the cache service is
                                // bound, otherwise through a DELETE intent to the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(cacheItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", cacheItem.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        // Unknown groups are passed to the superclass.
                        return super.onContextItemSelected(item);
                }
            }
            else {
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.streamType.isLiveStream();
                        // The chosen item is stored before showing the progress dialog, because
                        // onPrepareDialog reads trackInfoItem to start the matching metadata
                        // loader.
                        this.trackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
            }
            // Every known group lands here, so the menu event counts as handled even when its
            // action could not run.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The steps run in order: the control panel is inflated before its buttons are looked up, the
     * list gets its layout manager before refreshAdapter can set an adapter, and saved state is
     * read before the playlist request picks its maximum age.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Get broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup action bar
        this.setToolbarTitle(R.string.Audio144576_activity_title);

        // Set up music control panel
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the controls layout; setInflatedId(View.NO_ID) keeps the ids
            // of the inflated layout's own views.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View panel = stub.inflate();
            if (panel == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get recycler view widget
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; this line and several later methods dereference
        // recyclerView without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }

        // Parse saved state if available
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadStatusUrl = bundle.getString("LastBad7Html");
            // A saved item means the track info was still loading when the activity was torn down,
            // so the local flag treats it as showing.
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Get autoPlayTrackIndex from extras if available
        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // auto-play again.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // If PlaylistManager service has not already loaded playlist
        // then try to load it now otherwise expand it
        if (!Audio144576_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio144576_track_types,
                    R.array.Audio144576_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
                              86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio144576/playlist_607742_417767_144576";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio144576_track_files,
                        R.array.Audio144576_track_titles,
                        R.array.Audio144576_track_descriptions,
                        R.array.Audio144576_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.getPlaylist();
                this.refreshAdapter();
            }
        }
        else {
            // When the manager is already loading or expanding, its broadcast supplies the
            // playlist; only a fresh start recomputes expandability, and a running expansion
            // brings back the spinner.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio144576_track_types,
                        R.array.Audio144576_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio144576_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }

        // Set volume controls to adjust music
        // If user wants to adjust ringer volume then they can use the hard keys
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update any ads on this activity
        AdBanner.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Initialize last rotation to current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotationIndex = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            /*
             * Track Info dialog
             */
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog with OK or by cancelling clears the flag, so
                            // it is not restored after recreation.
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader, forgets the item and
                        // removes the dialog so the next request builds a new one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * The refresh action stays only when needsRefresh is set, and a spinner requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                showRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Update any ads on this activity
        AdBanner.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the service reference dropped before the activity is
        // destroyed.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // The share text comes from the service's now-playing text plus the current item's
                // shareable URI; without a loaded track it comes from the playlist's current item,
                // and as a last resort from the app name.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    AudioItem currentItem = null;
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        // Append the item's URI
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt from its sources.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle and repeat entries mark the event unhandled, so the superclass still
                // sees it and decides the return value.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, player state and current track each time the activity leaves
        // the foreground.
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId != 2) {
            if (dialogId == 3) {
                // Get metadata for audio_file
                AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        // Live stream: load its metadata unless the URL was the last bad one
                        if (differsFromLastBadUrl(item.uri)) {
                            trackInfoItem = item;
                            Audio144576StreamInfoCallback callback = new Audio144576StreamInfoCallback(this, item);
                            LoadMetadataTask metadataTask = new LoadMetadataTask(callback);
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Get track info from the file
                        trackInfoItem = item;
                        Audio144576FileInfoListener callback = new Audio144576FileInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoLoader = assetTask;
                            try {
                                String file = item.uri;
                                // Asset tracks are opened relative to the playlist's audio folder
                                // when it is set; folder "a" and URI "b.mp3" give "a/b.mp3", and
                                // an empty folder leaves the URI as is.
                                String folder = playlist != null ? playlist.audioFolder : null;
                                String filepath;
                                if (folder != null && !"".equals(folder)) {
                                    filepath = folder + "/" + file;
                                } else {
                                    filepath = file;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{
                                        this.getAssets().openFd(filepath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio144576ShowBasicInfo(this, item));
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            trackInfoLoader = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio144576ShowInfoError(this));
                    }
                }
            }
            return;
        }
        // Dialog 2 is only filled while showingTrackInfo is set and its view has been inflated by
        // onCreateDialog.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }

        // Title
        TextView textView = this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                textView.setText(this.trackInfoTitle);
            } else {
                textView.setText(this.getString(R.string.track_has_no_title));
            }
        }

        // Artist
        View header = this.trackInfoView.findViewById(R.id.artist_heading);
        View view = this.trackInfoView.findViewById(R.id.artist_line);
        textView = this.trackInfoView.findViewById(R.id.artist_text);
        // Each section (artist, album, year, stream statistics, description) shows its heading,
        // divider and text only when its field is non-empty, and hides all three otherwise.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Album
        header = this.trackInfoView.findViewById(R.id.album_heading);
        view = this.trackInfoView.findViewById(R.id.album_line);
        textView = this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Year
        header = this.trackInfoView.findViewById(R.id.year_heading);
        view = this.trackInfoView.findViewById(R.id.year_line);
        textView = this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Shoutcast stats
        header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        view = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Track description
        header = this.trackInfoView.findViewById(R.id.description_heading);
        view = this.trackInfoView.findViewById(R.id.description_line);
        textView = this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // Restore saved scroll position
                final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    // Need to wait for UI to finish updating before we can scroll view
                    scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes; any repeat mode other than
        // ALL_TRACKS or ONE_TRACK checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem menuItem2 = menu.findItem(R.id.repeat_mode);
        if (menuItem2 != null) {
            SubMenu subMenu2 = menuItem2.getSubMenu();
            if (subMenu2 != null) {
                int menuItemId2 = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        menuItemId2 = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId2 = R.id.repeat_mode_single;
                        break;
                }
                menuItem2 = subMenu2.findItem(menuItemId2);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        // Request codes 1 to 3 match the menu groups; they pass 1, 2 and 4, the values of
        // RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty result
        // array, as after a cancelled request, sets nothing, and the pending choice is cleared in
        // every case.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default:super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist the activity resyncs with the manager on restart: an expanded
        // status expands again and a saved status reloads with the one-day maximum age.
        if (this.playlistExpandable) {
            AdBanner.resetTimer();
            PlaylistStatus status = Audio144576_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        state.putString("LastBad7Html", this.lastBadStatusUrl);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the view at save time, so onCreate and onPrepareDialog
        // can restore it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.refreshing);
        state.putBoolean("NeedRefreshAction", this.needsRefresh);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the cache service on every start; onStop always unbinds it.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound through its START action only when no binding exists or is in
        // progress, which prevents a second bind.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.fenviren.teloletbuspariwisata.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields after unregistering, so no receiver is registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // The panel is refreshed right away; it shows the "no track" state until
        // onServiceConnected runs.
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unbindService(this.cacheConnection);
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio144576_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.trackInfo != null) {
            this.trackInfo.cancel(true);
            this.trackInfo = null;
        }
        // The player connection is unbound both when bound and while binding, and both flags are
        // cleared so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped and looked up again the next time they
        // are needed.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the panel background as it is; the text color is applied either
        // way.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout laytout = this.findViewById(R.id.music_controls);
            if (laytout != null) {
                laytout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A textColor of -1 takes the primary text color of the toolbar theme; the accent color starts
     * equal to the tint and becomes the theme's secondary text color when the theme attribute
     * resolves.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, themeId));
                this.tintColor = textColor;
            }
        } else {
            this.tintColor = textColor;
        }
        this.accentColor = this.tintColor;
        int themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(this, themeId), this.tintColor);
        }
        // Buttons and texts are tinted with tintColor, while the shuffle and repeat indicators get
        // accentColor, which updateShuffleIcon and updateRepeatIcon use for their "off" state.
        ImageView view = this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        view = this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; the list position is kept
     * separately in the activity's own getPreferences(Context.MODE_PRIVATE).
     */
    private SharedPreferences getPreferences() {
        return this.getSharedPreferences("com.fenviren.teloletbuspariwisata.AudioActivity", 0);
    }

    /**
     * Reads the stored mode name, defaulting to OFF; a stored name that matches no constant makes
     * valueOf throw. The fallback to the playlist, the service and then OFF only runs when no
     * preferences object was returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as getSavedRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean differsFromLastBadUrl(String url) {
        // A null URL counts as not different, so no metadata is fetched for it.
        return url != null && !url.equals(this.lastBadStatusUrl);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a local playlist exists and the service's playlist
        // is the same playlist.
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the new playlist to the audio service, keeping the current track if the service plays the same playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service still holds a different version of the playlist, the service's
                // playlist is left alone unless it is the same playlist. The current index is kept
                // if it still points at the service's current item; otherwise the item is searched
                // in the new playlist by item and then by URI. For example, a service at index -1
                // playing URI "u", found at 2 in the new playlist, sets index 2. The player state
                // is then copied over.
                if (!currentPlaylist.isIdentical(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex),
                                this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // A service with no playlist gets the new one directly, without index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Starts an asynchronous expansion: the expander's playlist is put in the manager's static
     * holder with the saved modes, the intent carries the resource array ids and the file name
     * with saving after expansion, and the spinner shows until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.action.EXPAND",
                                        null, this.getApplicationContext(),
                                        Audio144576_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio144576/playlist_607742_417767_144576";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio144576_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio144576_track_files);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio144576_track_titles);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio144576_track_descriptions);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio144576_track_types);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
                "Audio144576_playlist.json");
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenuItem();
    }

    private void refreshAdapter() {
        // Does nothing until onCreate has set recyclerView.
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners; later calls only swap
        // in the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio144576);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Update current playlist position to saved position (if any)
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row position savePlaylistState stored, or to the top when none was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Auto-play only happens with a bound service, and only when it is stopped or paused
            // on a different playlist. The requested index is cleared even when it was not played,
            // while the plain auto-play flag is cleared only when it was checked.
            if (this.autoPlayTrackIndex >= 0) {
                boolean wasPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !wasPlaying)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else if (this.pendingAutoPlay) {
                boolean wasPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !wasPlaying)) {
                    this.playTrack(0);
                }
            }
            else {
                return;
            }
            this.pendingAutoPlay = false;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved playlist file; maxAge is passed along in milliseconds
        // and the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.action.LOAD",
                                        null, this,
                                        Audio144576_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
                "Audio144576_playlist.json");
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Clears the loader and item at once, then on the handler removes the progress dialog and
     * fills the info fields. Real metadata adds the stream title to the track title and builds
     * status, listener, peak, maximum and bitrate lines, with a status of 0 shown as offline;
     * otherwise only title and description are filled. The dialog then opens with its scroll reset
     * to zero.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.trackInfoLoader = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity, so only that exact instance
                    // counts as missing metadata.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0 ?
                                (item.title + newline + newline + info.getStreamTitle()) :
                                item.title;
                        shoutcast =
                                Audio144576.this.getString(
                                        info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast +=
                                Audio144576.this.getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners);
                        shoutcast += newline;
                        shoutcast +=
                                Audio144576.this.getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        shoutcast += newline;
                        shoutcast +=
                                Audio144576.this.getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners);
                        shoutcast += newline;
                        shoutcast +=
                                Audio144576.this.getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio144576.this.differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    private void playTrack(int trackIndex) {
        AudioItem track;

        // Update current track index on main playlist
        // so PlaylistAdapter binding uses correct playing track
        if (this.playlist != null) {
            // The index is set before anything else so the adapter's rows highlight the chosen
            // track, even when the service is unbound and nothing plays.
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Find highlighted track in track collection
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        track = (adapter != null ?
                (AudioItem)adapter.getItem(trackIndex) : null);
        if (track != null) {
            if (this.audioService != null) {
                /*
                 * Change current playlist track to highlighted track
                 */
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setResumePlayback(false);

                // Start playing the current track
                Intent intent = new Intent(
                        this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                this.titleView = null;
                // When the service is not yet bound, the same play intent is used to bind it, and
                // onServiceConnected refreshes the panel; otherwise the panel is refreshed now.
                if (!serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    this.updatePlayerUi();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144576.PlaylistManager.action.SAVE",
                                        null, this, Audio144576_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
                "Audio144576_playlist.json");
        // The playlist must be in the manager's static holder before the save starts, because the
        // intent carries only the file name.
        Audio144576_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void savePlaylistState() {
        if (this.layoutManager == null) {
            return;
        }

        // Save current playlist position for later
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity moves
                // on.
                editor.commit();
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, stores it for
     * getSavedRepeatMode and shows the message when one is given; the menu paths pass null and get
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set audio service's repeat mode
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        // Save current repeat mode
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Display message if one was provided
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid item, a non-live item and,
     * for the ringtone type only, phone service, showing a toast at the first failure. Otherwise
     * SetRingtoneService is started with the item, the playlist's audio folder and the type, and
     * its result arrives as a local broadcast.
     */
    private void setRingtone(int trackIndex, int type) {
        // Verify that external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get selected item
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Do not allow ringtones to be set to streams
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If user is on non-phone device then do not allow setting
                    // ringtone but other types are OK
                    if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.audioFolder);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return this.getString(resId);
    }

    /**
     * Shuffles the local playlist, and the service's playlist only when there is no local playlist
     * or hasSameOrder says the orders differ, so the service list is not reshuffled to an order
     * other than the local one. The mode is then stored for getSavedShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Apply to playlist (if any)
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Apply mode to the audio service's playlist as well
        Playlist serviceList = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist != null ?
                        !serviceList.hasSameOrder(this.playlist) : true)) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);

        // Save current shuffle mode
        SharedPreferences prefs = this.getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Display message if one was provided
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener gets both buttons and tells them apart by the which value; dismissing
     * without a button goes to the cancel handler.
     */
    private void showConfirmDialog(final String message,
                                     final DialogInterface.OnClickListener handler,
                                     final DialogInterface.OnCancelListener cancelHandler) {
        // Create dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }

    /**
     * Reuses a single Toast, so quick repeated toggles replace its text instead of queueing
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Show message to user
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and pause only when active is true and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean active) {
        // Show/hide Play and Pause buttons
        boolean playing = (active && this.isPlayingCurrentPlaylist());
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a bound service playing this playlist, the panel is reset to the "no track" state
     * with a disabled seek bar. Otherwise the seek bar is enabled and, once a track is loaded, its
     * maximum, position, both times and the title are set and the progress poll starts while
     * playing.
     */
    private void updatePlayerUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean activeTrackIsSelectedSong =
                (this.audioService != null) && this.isPlayingCurrentPlaylist();
            if (!activeTrackIsSelectedSong) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                /*
                 * Update track info
                 */
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when no view is cached, no title was set or it
                    // is the placeholder, so an error text shown by the receiver is not replaced.
                    if (this.titleView == null || this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int progress = this.audioService.getCurrentPosition();
                    String timeString;
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        timeString = TimeFormat.format(progress);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    this.setCurrentTimeText(timeString);
                    progress = this.audioService.getDuration();
                    if (progress != -1) {
                        timeString = TimeFormat.format(progress);
                    }
                    else {
                        timeString = "0:00";
                    }
                    this.setTotalTimeText(timeString);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only when this playlist is the one
                // playing; the time text follows the thumb even when no seek happens.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser) {
                            if(audioService != null) {
                                if(isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(i);
                                }

                                // Update current track position
                                setCurrentTimeText(TimeFormat.format(i));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Posted on the seek bar with a 1000 ms delay from updatePlayerUi and from itself.
     */
    private Runnable progressRunnable;

    /**
     * Expands the refresh action view when the menu exists; otherwise it records the request so
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshing = false;
        }
        else {
            this.refreshing = true;
        }
    }

    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshing = false;
    }

    /**
     * Records the title in statusText even when the view can't be found, so the receivers and
     * instance state still see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(title);
        }
    }

    private void stopBlinking() {
        // The view is made visible after the timer stops so the blinking never ends with the time
        // hidden; nothing happens before the time view has been looked up.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shuffle on uses the tint color; sequential or any other mode resets the drawable and uses
     * the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = this.tintColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the tint color with their own drawables; OFF or any other mode
     * uses the plain repeat drawable with the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            Drawable drawable;
            switch (repeatMode) {
                case ONE_TRACK: {
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = this.tintColor;
                    break;
                }
                case ALL_TRACKS: {
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    int currentColor = ThemeHelper.resolveColor(this, R.attr.colorPrimary);
                    color = this.tintColor;
                    view.setColorFilter(currentColor);
                    break;
                }
                case OFF:
                default: {
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = this.accentColor;
                    break;
                }
            }
            view.setImageDrawable(drawable);
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the choice, then asks for external storage write permission, first through an
     * explanation dialog when the platform says one should be shown. The result arrives at
     * onRequestPermissionsResult under the same request code. With the permission already granted,
     * the sound is set right away and the pending choice cleared.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission (will be asynchronously handled by the system)
                                        ActivityCompat.requestPermissions(Audio144576.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission (will be asynchronously handled by the system)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode)
            {
                // Menu groups 1 to 3 map to RingtoneManager's ringtone, notification and alarm
                // types.
                case 1:
                    this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow modifying system settings before setting a sound
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen where this package can be allowed to
                                // modify settings; onActivityResult picks up request code 50 on
                                // return.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenviren.teloletbuspariwisata"));
                                Audio144576.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android M there is no separate settings permission, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasPhoneService() {
        boolean available = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a phone type of NONE counts as no phone; a missing TelephonyManager counts as
        // having one.
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }
        return available;
    }
}
