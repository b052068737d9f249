/*
 * Drives a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService. onCreate obtains the playlist in one of two ways: it builds it straight from
 * resource arrays, or it has Audio144581_PlaylistManager load or expand a JSON copy and waits for
 * its local broadcast. onStart binds the audio and cache services and registers receivers; the
 * service connection and PlaylistManagerReceiver then reconcile the activity's playlist with the
 * service's and run any pending autoplay. Context menus set a track as a ringtone, notification or
 * alarm sound after permission steps, share it, show its info dialog, or manage its cached
 * download. onStop undoes every binding and registration, so onStart can repeat them.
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

public class Audio144581 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the app name, used only for the fallback share text. -1 means not yet
     * resolved; onCreate fills it once from AppConfig.
     */
    int appNameId = -1;
    private int toolbarColor;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingTrackPosition, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which playlist index are waiting on a permission dialog or the system settings
     * screen. -1 means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences; the intents built here still pass player
     * type 0 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so a quick run of shuffle or repeat toggles
     * replaces the text on screen instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Starting tints only; applyThemeColors replaces both. accentColor tints the active controls,
     * and indicatorColor tints shuffle and repeat when they are off.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar, so
     * they are found again after the activity restarts.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBindRequested turns true as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStart checks both so it never binds twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * All of these flags start true and gate the matching context-menu entries and their handlers
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggles the current-time label while playback is paused; timeBlinkVisible holds the
     * visibility the next tick will apply.
     */
    private BlinkRunnableHelper timeBlinker;
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that builds the activity. Track-info work posts to it so that dialog
     * calls run on that thread even when a background loader reports the result.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the AudioService once bindService connects. It refreshes the UI and reconciles the
     * service's playlist with the activity's, then runs any autoplay request queued in onCreate.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference holder rather than the service itself, and get() can
            // return null; every later use of audioService is guarded for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and title reflect whatever
            // the service was already doing when the activity reattached.
            updatePlaybackUi();
            // The blink starts only when the paused service holds this activity's playlist; a
            // pause on another playlist leaves the time label steady.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Three cases. If the service has no tracks, it receives this playlist. If it already
            // plays the same playlist, the activity adopts the service's instance so its current
            // index and shuffle order match what is heard. If it plays a different playlist, it is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Handing over the playlist with startPosition 0 and resume off means a later play
                // command starts the chosen track from its beginning.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio144581.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (Audio144581.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio144581.this.playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit index from the launching intent wins over the generic pending flag.
                // Both are cleared afterwards, so a reconnect after rotation does not restart
                // playback.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the saved preferences rather than from the service,
            // because the preferences are what setShuffleMode and setRepeatMode persist.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // code that checks audioService alone can still reach it.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service that tracks downloaded copies of tracks. On connection it selects
     * the shared cache data file and preloads this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio144581_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheControl = null;
        }
    };
    /**
     * Keeps the seek bar and elapsed time moving. It reschedules itself every 1000 ms only while
     * the service reports playing, so a pause stops the loop, and updatePlaybackUi starts it
     * again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position. The bar receives -1 as
                    // it is, but the label shows "0:00" instead of formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The playlist this screen shows. It is replaced wholesale by the service's instance, by the
     * playlist manager's result, or by the resource-built playlist in onCreate, never edited item
     * by item here.
     */
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int displayRotation = -1;
    private CacheStateTask cacheStateTask;
    private AudioCacheControl audioCacheControl;
    /**
     * Index from the "AutoPlayTrack" extra, read only on a fresh launch (no saved state). -1 means
     * none; it is consumed by the first service connection or playlist refresh that can act on it.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2). onPrepareDialog reads these fields, and
     * onSaveInstanceState/onCreate carry them across recreation so a rotated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored from and saved under the "LastBad7Html" key. When a live stream's URL equals it,
     * the metadata fetch is skipped and empty metadata is shown. volatile because background
     * callbacks may read it.
     */
    volatile String lastBadStatusUrl;
    boolean showingTrackInfo;
    /**
     * A track-info load in flight and the item it is for. The item is parcelled on save, so
     * onCreate can tell that a load was under way when the activity was torn down.
     */
    InfoLoadTask pendingTrackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * True when the resource track arrays mark the playlist as expandable; only then are the JSON
     * load, save and refresh paths used.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu item existed, so onCreateOptionsMenu
     * can start it later. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShowing;
    /**
     * Whether the refresh menu entry is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean refreshAvailable;

    /**
     * The blink runnable toggles visibility on each tick: with timeBlinkVisible false the label
     * becomes INVISIBLE and the flag flips to true, so the next tick makes it VISIBLE again.
     * stopTimeBlink forces it visible at the end.
     */
    public Audio144581() {
        timeBlinker = new BlinkRunnableHelper(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (timeBlinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // The flip happens after the visibility is applied, so each tick applies the
                    // state the previous tick prepared.
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
    }

    /**
     * Static helpers that let separate callback classes reset or fill this activity's track-info
     * state. The reset helpers return the constant they store, 0 or null.
     */
    static int resetTrackInfoScroll(Audio144581 audio) { audio.trackInfoScrollY = 0; return 0; }
    static AudioItem clearTrackInfoItem(Audio144581 audio) { audio.pendingTrackInfoItem = null; return null; }
    static InfoLoadTask clearTrackInfoTask(Audio144581 audio) { audio.pendingTrackInfoTask = null; return null; }
    static void showStreamInfo(Audio144581 audio, AudioItem item, StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Returns false when the cache service is not bound or the path is null or empty. Otherwise
     * the cache service turns the path into a full cache path, and the result is whether that file
     * exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Builds the "listening to" text used for sharing. A titled item gives title plus a bracketed
     * list of whichever of artist, album and year are present, then a shareable URI if the item
     * has one; an untitled item falls back to its URI alone. If nothing is found, the empty string
     * is returned unwrapped so callers can apply their own fallback.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String description = audioItem.title;
            // Untitled items skip all metadata and the shareable-URI check; the raw uri becomes
            // the whole description, or stays "" when it is empty too.
            if (description == null || description.length() <= 0) {
                description = audioItem.uri;
                result = (description == null || description.length() <= 0) ? result : audioItem.uri;
            } else {
                boolean hasArtist;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                boolean hasAlbum;
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                boolean hasYear;
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // Joins the present parts with ", " inside one pair of brackets. For title "Song",
                // artist "Band" and album "Live" this gives "Song (Band, Live)"; with only an
                // album it gives "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                // The URI is appended after a single space, so the example above becomes "Song
                // (Band, Live) " followed by the item's uri.
                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
                result = description;
            }
        }
        // Only a non-empty result is wrapped in the listening_to format string.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Second permission step for setting a sound, after write-settings access is confirmed. It
     * records the pending request and checks WRITE_EXTERNAL_STORAGE. If access is missing, it
     * shows a rationale dialog or requests the permission directly, using the request type as the
     * request code so onRequestPermissionsResult can map the answer back.
     */
    private void setAsSoundWithPermission(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingTrackPosition = position;
        // The pending fields are written before the check, so the asynchronous dialog and
        // permission callbacks can read them after this method returns.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says an explanation is due,
            // which is typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio144581.this.pendingRequestType = -1;
                                Audio144581.this.pendingTrackPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestType as the request code; it still
                                // holds 1, 2 or 3 from when this method was entered.
                                ActivityCompat.requestPermissions(Audio144581.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio144581.this.pendingRequestType);
                                return;
                            default:
                                Audio144581.this.pendingRequestType = -1;
                                Audio144581.this.pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio144581.this.pendingRequestType = -1;
                        Audio144581.this.pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // Returns without clearing the pending fields, because onRequestPermissionsResult
            // needs the position and clears them itself.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Menu group 3 (alarm) maps to ringtone type 4.
        switch (requestType) {
            case 1:
                startSetRingtoneService(position, 1);
                break;
            case 2:
                startSetRingtoneService(position, 2);
                break;
            case 3:
                startSetRingtoneService(position, 4);
                break;
            default:
                break;
        }
        // Reached only with the permission already granted, so the pending request is finished
        // here.
        this.pendingRequestType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum cache
     * age in milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.action.LOAD", null, this, Audio144581_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144581_playlist.json");
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata, then swaps the
     * progress dialog (3) for the info dialog (2), whose onPrepareDialog reads those fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata itemResult) {
        // The pending task and item are cleared at once, so a cancel of the progress dialog after
        // this point no longer tries to cancel a task that has finished.
        this.pendingTrackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            // All dialog work is posted to the handler because this method can be reached from a
            // background loader's callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String customText = "";
                    // StreamMetadata.empty() is compared by identity, so only the shared empty
                    // instance counts as "no metadata" and yields the bare title.
                    if (itemResult == null || itemResult == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (itemResult.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + itemResult.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Server statistics are used only for live streams: a nonzero status reads
                        // as online, followed by lines for current/unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        String serverInfo = itemResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        serverInfo = serverInfo + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(itemResult.currentListeners), Integer.valueOf(itemResult.uniqueListeners)});
                        serverInfo = serverInfo + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(itemResult.peakListeners)});
                        serverInfo = serverInfo + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(itemResult.maxListeners)});
                        customText = serverInfo + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(itemResult.bitrate)});
                    }
                    trackInfoShoutcast = customText;
                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Any dialog id 2 already created is reused by showDialog, and onPrepareDialog
                    // refreshes its contents each time it is shown.
                    showDialog(2);
                    differsFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both a bound service and a new playlist exist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service without a playlist skips the index mapping below and simply receives the
            // new playlist.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds the activity's current instance, only the playback
                // state is copied. Otherwise the service must hold the same logical playlist, or
                // the method returns without touching the service.
                if (!servicePlaylist.isIdentical((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefers the service's own current index, but only while that slot still
                    // holds the item the service is actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise it finds the playing item in the new list, first by item and then
                    // by uri. If the playing item moved from slot 3 to slot 5 after an expansion,
                    // index becomes 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets list rows draw the right playing or
                // paused marker without waiting for a broadcast.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // The service always ends up with the new instance and a start position of 0 whenever
            // both objects exist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Tints the shuffle button: the accent colour when shuffling, the indicator colour with the
     * plain drawable otherwise. A missing button is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                // The SHUFFLE case keeps whatever drawable is already set and changes only the
                // tint.
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, redraws the
     * indicator, persists the mode under "PLAYLIST_MODE", and shows the toast text when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // The activity's playlist is reshuffled on every switch to SHUFFLE, not only the first
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        // The service's copy is reshuffled only if its order now differs from the activity's. When
        // both are the same instance, that instance was just shuffled above and must not be
        // shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit() writes synchronously, so getSavedShuffleMode sees the new value right away in
        // onClick and onPrepareOptionsMenu.
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Picks the repeat icon and tint: the repeat-one drawable for ONE_TRACK, the accent colour for
     * ONE_TRACK and ALL_TRACKS, and the indicator colour when repeat is off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, persists
     * the mode under "REPEAT_MODE", and toasts when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button constant. Back-button or
     * outside-touch dismissal reaches the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this screen's playlist, so playback of some other playlist leaves the play
     * button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        // showPause is an int used as a boolean: 1 means show pause, 0 means show play.
        if (!playing || !isPlayingCurrentPlaylist()) {
            showPause = 0;
        } else {
            showPause = 1;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null url and for the URL last recorded as bad; true otherwise.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(this.lastBadStatusUrl);
    }

    /**
     * First permission step for setting a sound. It records the request, then offers to open the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * handles.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio144581.this.pendingRequestType = -1;
                        Audio144581.this.pendingTrackPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenviren.teloletbuspariwisata"));
                        // Request code 50 is what onActivityResult matches to resume the flow.
                        Audio144581.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio144581.this.pendingRequestType = -1;
                        Audio144581.this.pendingTrackPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio144581.this.pendingRequestType = -1;
                Audio144581.this.pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is shown with the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created with empty text once, then reused through setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Recolours the player controls. An argument of -1 takes the accent from the toolbar theme's
     * primary text colour, and any other value is used directly. The indicator colour is the
     * theme's secondary text colour, with the accent passed as its fallback.
     */
    private void applyThemeColors(int color) {
        int themeResource;
        // If the theme attribute resolves to 0, accentColor keeps its previous value.
        if (color == -1) {
            themeResource = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                accentColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, themeResource));
            }
        } else {
            accentColor = color;
        }
        // indicatorColor starts equal to the accent, so it stays the accent when no toolbar theme
        // resolves.
        indicatorColor = accentColor;
        themeResource = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            indicatorColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(this, themeResource), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track, or explains with a long toast why it cannot. It
     * needs mounted external storage, an existing playlist and a valid index, a track that is not
     * a live stream, and a telephony-capable device when ringtoneType is 1.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // Compared with the literal "mounted", the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(externalStorageState)) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot be stored as a sound file, so they are rejected before
                    // any intent is built.
                    if (audioItem.streamType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist's audio folder travels with the item so the service can
                        // locate the track's file.
                        intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the current-time view lazily and sets its text when the view exists.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Plays one playlist index. It moves the local current index, hands the whole playlist to the
     * service, and sends a play command carrying the index, then refreshes or binds.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The local index moves even when the adapter or service is missing below and nothing
            // is sent.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is read through the adapter, which holds the same playlist; an index the
        // adapter cannot resolve stops the method before anything is sent.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            // startPosition 0 and resume off make the service start the track from its beginning
            // rather than from a remembered position.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            if (this.trackTitleView != null) {
                this.trackTitleView = null;
            }
            // When not yet bound, binding with the same play intent lets onServiceConnected
            // refresh the UI once the service is ready.
            if (this.serviceBound) {
                updatePlaybackUi();
            } else {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so the alarm's request code 3 must be turned
     * into 4 before it gets here.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation through
     * the "StatusText" key.
     */
    private void setTrackTitle(String title) {
        // Also compared elsewhere against the no_track string to tell whether a real title is
        // showing.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It publishes an
     * empty descriptor as the manager's current playlist, then sends the resource ids, the target
     * JSON filename and a save-after-expanding flag.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio144581_PlaylistManager.class);
        // The descriptor carries the saved shuffle and repeat modes and this class's name, so the
        // expanded playlist comes back already configured.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio144581/playlist_607742_417767_144581";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio144581_PlaylistManager.setCurrentPlaylist(builder.getPlaylist());
        // The four parallel resource arrays list each track's file, title, description and type.
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144581_track_files);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144581_track_titles);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144581_track_descriptions);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144581_track_types);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144581_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, restores the saved scroll position, and runs any
     * pending autoplay. Autoplay fires only when the service is stopped, or paused on a different
     * playlist, so it never interrupts something already playing.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist, so the layout
            // manager keeps its state.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio144581));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // "listIndex" is the first fully visible row saved by savePlaybackState, defaulting to
            // 0.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            // Autoplay waits for both a playlist and a bound service; if either is missing, the
            // request stays queued for the service connection or the next refresh.
            if (this.playlist != null && this.audioService != null) {
                boolean sameAs;
                if (this.autoPlayTrackIndex >= 0) {
                    sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // With an explicit index, it plays only if the service is stopped, or paused
                    // on another playlist.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    // The explicit index is consumed even when playback was not started, so it
                    // never fires later.
                    this.autoPlayTrackIndex = -1;
                } else if (!this.autoPlayPending) {
                    // No autoplay request means nothing more to do.
                    return;
                } else {
                    sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                        playTrack(0);
                    }
                }
                // Both autoplay branches end here, so the pending flag fires at most once.
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * All instances of this screen share one preferences file for the saved shuffle and repeat
     * modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenviren.teloletbuspariwisata.AudioActivity", 0);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf never yields null, so the fallback
     * chain below runs only when no preferences object is returned; a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (appPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL and stored
     * under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (appPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, and when a playlist exists its player state and current
     * index, to the activity's own preferences. Nothing is saved while the layout manager is null.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible; 0 is stored then.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * logical playlist. Nearly every UI update and control path checks this before trusting the
     * service's state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * On API 23 and later this checks the runtime WRITE_SETTINGS grant; earlier versions always
     * allow writing settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; it returns false only when the phone
     * type is 0 (PHONE_TYPE_NONE).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu exists.
     * Otherwise it sets refreshProgressShowing so onCreateOptionsMenu starts the progress later;
     * once shown, the flag is false.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // startWhenReady is true only when there was no menu item to show the progress on.
        this.refreshProgressShowing = startWhenReady;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressShowing = false;
    }

    /**
     * Rebuilds the whole playback area from the service. When the service does not hold this
     * screen's playlist, everything resets to the no-track state. Otherwise it syncs the seek
     * range, position, times and title, restarts the position updater while playing, and attaches
     * the seek listener.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // This reset path also stops the blink and redraws the list, so no row keeps a stale
            // playing marker.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            String currentTimeText;
            // The seek bar is enabled even before a track is loaded; it just sits at 0 until one
            // is.
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                String totalTimeText;
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text is taken only when no real title is showing, so a
                // title already set from a broadcast is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTimeText = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);
                position = this.audioService.getDuration();
                // A duration of -1 means unknown and shows as "0:00".
                if (position != -1) {
                    totalTimeText = TimeFormat.format(position);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTime(totalTimeText);
                // Starts the one-second updater loop; it stops on its own when playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces any earlier one on each call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. Seeking reaches the service only when it plays this
                    // playlist, but the time label follows the thumb either way.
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
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the manager's current one, then asks the manager service
     * to write it to the JSON file. Publishing must come first, because the service reads it from
     * there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.action.SAVE", null, this, Audio144581_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144581_playlist.json");
        // Static hand-off: the manager reads this shared reference instead of receiving the
        // playlist inside the intent.
        Audio144581_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the time label visible, so a stop in mid-blink never leaves it
     * hidden. It does nothing until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.timeCurrentView != null) {
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row click plays that index.
     */
    @Override
    public final void onPlaylistItemClicked(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Every entry uses the playlist position as its item id, so
     * onContextItemSelected knows which track was chosen. The group id picks the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the item exists; a null item gets the generic
                // header and still the other entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in
            // startSetRingtoneService.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144581_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the "material" tag to the shared parent checker.
     */
    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (code 50). If writing is now allowed and a
     * request is still recorded, it continues to the storage-permission step; if not, it drops the
     * request. Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending fields must be set; a request already cleared by a dialog cancel is
                // not resumed.
                if (!(this.pendingRequestType == -1 || this.pendingTrackPosition == -1)) {
                    setAsSoundWithPermission(this.pendingRequestType, this.pendingTrackPosition);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Prev and next drive the service only when it plays this
     * playlist; otherwise they just move the local selection and redraw the list. Shuffle toggles
     * the saved mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 with no playlist, after
                    // handing the activity's playlist to the service.
                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Uses the service's previous action only when it holds this playlist;
                // isPlayingCurrentPlaylist guarantees audioService is non-null here.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // Without playback, only the highlighted row moves; nothing starts playing.
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the playlist, so it agrees with the
                // indicator.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle example: with OFF saved, one tap sets ONE_TRACK, the next ALL_TRACKS, and
                // the third returns to OFF.
                switch (getSavedRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the item id as the playlist index. Groups 1
     * to 4 come from onCreateItemContextMenu. Groups 11 to 19 act on caching and playback of one
     * track, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it goes straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 records the item and opens progress dialog 3; onPrepareDialog starts the
            // actual info load.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.streamType.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (groupId) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Sound requests go through write-settings access first, then storage
                        // permission in setAsSoundWithPermission.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, itemId);
                        } else {
                            setAsSoundWithPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, itemId);
                        } else {
                            setAsSoundWithPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, itemId);
                        } else {
                            setAsSoundWithPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildTrackDescription(audioItem);
                                // An empty description (no title and no uri) falls back to
                                // "listening to" plus the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Group 11 downloads a cacheable, non-live track and plays it when done.
                        // The PLAY intent is wrapped in a PendingIntent, and it carries a second
                        // PendingIntent that reloads this playlist's JSON so the service can
                        // rebuild the playlist.
                        case 11:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodeGenerator, so the play and load intents do not
                                    // replace each other.
                                    int requestCode = RequestCodeGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX", Audio144581_PlaylistManager.getActionPrefix());
                                    if (!(title == null || title.isEmpty())) {
                                        playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio144581_PlaylistManager.createLoadIntent(this, "Audio144581_playlist.json");
                                    // The load intent carries the same JSON filename that
                                    // startPlaylistLoad and savePlaylist use.
                                    playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    // If no PendingIntent comes back, the user is told the audio
                                    // service could not be started and nothing is downloaded.
                                    if (pendingIntent == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    // With the cache service bound it is called directly;
                                    // otherwise a DOWNLOAD intent starts the service with the same
                                    // uri and autoplay data.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", true);
                                        intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                            return true;
                        // Group 12 downloads without autoplay, under the same cacheable, non-live
                        // rule.
                        case 12:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;
                        case 13:
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            return true;
                        // Groups 14 and 15 both just play the chosen index.
                        case 14:
                        case 15:
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        // Groups 16 and 17 pause or stop only when the chosen row is the current
                        // track of the playlist the service plays; a request for any other row is
                        // silently ignored.
                        case 16:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResumePlayback(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            return true;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResumePlayback(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            return true;
                        // Group 18 resets saved playback progress. For the current track it also
                        // seeks the service to 0; for other tracks only the cached progress is
                        // reset, which needs the cache service.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean progressReset = false;
                                // Resetting resume and start position first keeps the service from
                                // jumping back to the old position after the seek.
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setResumePlayback(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                    }
                                    progressReset = true;
                                } else if (this.audioCacheService != null) {
                                    // The cache's progress for this uri is reset to 0 without
                                    // touching the service.
                                    this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                    progressReset = true;
                                }
                                if (progressReset) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        // Group 19 deletes the cached file, directly or through a DELETE intent
                        // when the cache service is not bound.
                        case 19:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(audioItem.uri);
                                    } else {
                                        intent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;
                        // Unknown groups go to the superclass.
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
            // Groups 1 to 4 always report the pick as handled, even when the action was skipped.
            return true;
        }
        // Reached only for item id -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the controls, wires listeners and the list, restores saved
     * state, queues autoplay, then chooses where the playlist comes from and applies theme
     * colours. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoPending = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio144581_activity_title);
        // The controls live in a ViewStub that must be inflated before any of their views can be
        // found below.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // setInflatedId(NO_ID) keeps the inflated layout's own id; if inflation yields
            // nothing, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameId is resolved once and reused for share fallbacks.
        if (this.appNameId == -1) {
            this.appNameId = AppConfig.getAppNameId(this);
        }
        // Restores the state written by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            // "LastBad7Html" is the key under which the last bad status URL is saved.
            this.lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means a track-info load was cut off by recreation, so it
            // counts as track info pending.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The three refresh flags are restored so the menu looks the same after rotation.
            this.refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch; a recreated activity must not restart a track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false here, so only an explicit "AutoPlayTrack" index can
        // trigger autoplay from this method.
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist;
        // the activity only restores the refresh flags and, when expanding, shows the progress.
        if (Audio144581_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144581_track_types, R.array.Audio144581_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            if (Audio144581_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Expandable playlists are loaded from JSON through the manager; other playlists are
            // built synchronously from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio144581_track_types, R.array.Audio144581_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // The maximum age is 0 when a track-info dialog is showing or pending, and
                // 86400000 ms (24 hours) otherwise.
                long maxAgeMillis = (this.showingTrackInfo || trackInfoPending) ? 0L : 86400000L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // The resource path builds the playlist at once with the saved modes and fills the
                // list right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio144581/playlist_607742_417767_144581";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio144581_track_files, R.array.Audio144581_track_titles, R.array.Audio144581_track_descriptions, R.array.Audio144581_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.getPlaylist();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may recolour later.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info alert and 3 the indeterminate "getting
     * info" progress shown while a loader runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Dismissing with OK or cancelling clears showingTrackInfo, so a later
                        // recreation does not reopen the dialog.
                        Audio144581.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio144581.this.showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog cancels the running loader and forgets the item, so
            // no info dialog appears afterwards.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The cleanup runs only while a task exists; once showTrackInfo has
                        // cleared it, a cancel does nothing here.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu: shows share as an always-visible action with an icon or removes it,
     * and keeps the refresh item only when a refresh is available, starting any deferred refresh
     * progress now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuVisible is true here, so the share item is always kept.
        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is reset to null when refresh is unavailable, so showRefreshProgress
        // falls back to the deferred flag.
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Completes a progress request made before the menu existed.
            if (this.refreshProgressShowing) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info loader and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTrackInfoTask != null) {
            this.pendingTrackInfoTask.cancel(true);
            this.pendingTrackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        // Callbacks running after this point see audioService as null and skip their service
        // calls.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu items. Items that set processed do not reach the superclass; all others
     * are passed to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh so the list can return to it
                // when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items are handled only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            // Share prefers the service's now-playing text and the current item's shareable uri;
            // otherwise it describes the playlist's current item, and as a last resort uses
            // "listening to" plus the app name.
            case R.id.share: {
                String shareText = "";
                // This branch does not check isPlayingCurrentPlaylist, so it can share a track
                // from another playlist the service is playing.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (!(currentTitle == null || currentTitle.length() <= 0 || currentTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Reached only when no track is loaded in the service and the playlist has a
                    // current index.
                    shareText = buildTrackDescription(this.playlist.getCurrentItem());
                }
                // An empty share text is replaced by "listening to" plus the app name, so the send
                // intent always carries text.
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // Stop is sent only with a service, but the item counts as handled either way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        if (processed) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves scroll and playback state each time the screen leaves the foreground, and ends the
     * retaining window.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it shows. For dialog 2, each info section (heading,
     * divider line, text) is hidden when its value is empty. For dialog 3, it picks the loader for
     * the pending item and starts it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info view exists only after onCreateDialog has run for id 2.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    textView.setText(title);
                }
                // The artist, album, year, server-info and description sections follow the same
                // rule: all three views are GONE for a null or empty value, and VISIBLE with the
                // text set otherwise.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                // The server-info section holds the stream statistics assembled in showTrackInfo;
                // it stays hidden for non-stream tracks.
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // Returning early here skips the scroll restore, since there is no description
                    // to scroll.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is restored inside post() so it runs after the dialog's
                        // layout pass; before layout, scrollTo has no content to move within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the info load. The item was stored by the context-menu handler or
            // restored from the saved state.
            AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get a metadata fetch from their URL. A URL equal to the last bad
                // one skips the fetch and shows empty metadata straight away.
                if (audioItem.streamType.isLiveStream()) {
                    // The task is kept in pendingTrackInfoTask so cancelling the progress dialog
                    // or destroying the activity can cancel it.
                    if (differsFromLastBadUrl(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        Audio144581StreamInfoCallback listener = new Audio144581StreamInfoCallback(this, audioItem);
                        LoadMetadataTask downloader = new LoadMetadataTask(listener);
                        this.pendingTrackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // showTrackInfo posts its work, so the progress dialog is removed on the next
                    // handler turn.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                Audio144581FileInfoListener listener = new Audio144581FileInfoListener(this, audioItem);
                // Bundled assets are read through an AssetFileDescriptor; other tracks are read
                // from their uri with FileTrackInfoTask.
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask artworkTask = new AssetTrackInfoTask(listener);
                    this.pendingTrackInfoTask = artworkTask;
                    try {
                        String file = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // A non-empty audio folder is prefixed: folder "sounds" with uri "a.mp3"
                        // opens "sounds/a.mp3".
                        if (!(folder == null || "".equals(folder))) {
                            file = folder + "/" + file;
                        }
                        artworkTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTrackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio144581ShowBasicInfo(this, audioItem));
                        }
                        return;
                    }
                }
                // Non-asset, non-stream tracks are inspected through their uri on a background
                // task.
                FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(listener);
                this.pendingTrackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, an error display is posted instead of starting a load.
            if (handler != null) {
                handler.post(new Audio144581ShowInfoError(this));
            }
        }
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes before the menu opens,
     * so the menu agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any saved mode other than SEQUENTIAL checks the "on" item.
                item = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                // Any saved repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage-permission answer. The request codes equal the sound types 1 to 3, and a
     * grant starts the service with alarm code 3 turned into ringtone type 4. An empty or denied
     * result does nothing, and any result clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The same 3-to-4 mapping as in setAsSoundWithPermission, so getSoundTypeName
                    // receives a value it accepts.
                    startSetRingtoneService(this.pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every code, including ones passed to the superclass.
        this.pendingRequestType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * When the activity returns from the stopped state, an expandable playlist is reloaded
     * according to the manager's last status: expanded means expand again, saved means load the
     * JSON with a one-day maximum age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built from resources in onCreate and need no reload.
        if (this.playlistExpandable) {
            AdBanner.resetTimer();
            PlaylistStatus readStatus = Audio144581_PlaylistManager.readStatus(this);
            // readStatus reports the last stored result of the playlist manager.
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, the same age limit onCreate uses.
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration-change instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, refresh flags and title under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when present, so onCreate reads null otherwise.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise the last
        // stored trackInfoScrollY is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressShowing);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the cache service on every start, binds the audio service unless already bound or
     * requested, registers the three local receivers, and refreshes the UI. Each step is paired
     * with teardown in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the matching unbind is in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds without a play request; playback starts only from play commands
        // or autoplay.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields, so each start registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the current state immediately, before the service connection or any broadcast
        // arrives.
        updatePlaybackUi();
    }

    /**
     * Tears down everything onStart set up, and saves an expandable playlist unless the manager is
     * already saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds unconditionally because onStart binds the cache service on every start.
        unbindService(cacheServiceConnection);
        // Skipping the save while the manager works keeps two writes of the JSON file from
        // overlapping.
        if (this.playlistExpandable && !Audio144581_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // The unbind also runs when binding was only requested, since bindService was called in
        // that case too.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Receivers are unregistered and nulled so no broadcast updates views while the screen is
        // stopped.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Applies colours taken from the toolbar swatch. A primary colour of -1 leaves the controls'
     * background alone, and a status text colour of -1 makes applyThemeColors fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusTextColor) {
        // -1 is the "no colour" value for the primary swatch.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing -1 on to applyThemeColors selects the theme-derived accent.
        applyThemeColors(statusTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the player UI from the audio service's local broadcasts. Each broadcast is ignored
     * unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs on every broadcast, so events from another playlist never change this
            // screen.
            if (isPlayingCurrentPlaylist()) {
                String stringExtra;
                if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action)) {
                    stringExtra = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE");
                    intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // missing or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows the pause button early and zeroes the time, so the
                        // controls respond before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and time and blanks a real title; the no-track
                        // text is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Blanks the title only when a real title is showing; a null title or
                            // the no-track text stays as it is.
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing runs the full refresh, which also restarts the one-second
                        // position updater.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // Paused keeps the last position and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the list so the row markers follow it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek extra defaults to 0 when absent.
                    if (seekBar != null) {
                        int intExtra = intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra);
                        setCurrentTime(TimeFormat.format(intExtra));
                    }
                } else if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The now-playing text becomes no_track when empty.
                    stringExtra = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");
                    // An empty text always shows the no-track string.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = getString(R.string.no_track);
                    } else if ((audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        // While stopped with a real title showing, the text is blanked instead,
                        // matching the Stopped state handling.
                        stringExtra = "";
                    }
                    setTrackTitle(stringExtra);
                } else if ("com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    stringExtra = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setTrackTitle(stringExtra);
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

    /**
     * Background reconciliation of the cache records for every track with the files on disk and
     * with what the service is doing. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheStateTask extends AsyncTask {
        Audio144581 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Everything is read through the activity field, which must be set before execute().
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both connectivity rules are read once per run: whether cached files may be
                // played, and whether queued items may auto-download.
                boolean playCachedFiles = ConnectivityHelper.canPlayCachedFiles();
                boolean isAutoDownloadEnabled = ConnectivityHelper.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean sameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in as the current item, so no
                    // row matches and each row's playing state is cleared.
                    AudioItem current = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // isCancelled is checked on each iteration, so the cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            // matches marks the row that is the service's current track.
                            boolean matches = audioItem.isSameTrack(current);
                            if (this.activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(fileUri);
                                // A record flagged as downloaded loses the flag when cached
                                // playback is not allowed or its file is missing.
                                if (item.downloaded) {
                                    if (!(playCachedFiles && this.activity.isCachedFilePresent(item.fileName))) {
                                        this.activity.audioCacheService.setDownloadedFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag gets the flag when its
                                    // file is present and playable, and otherwise drops back to
                                    // NONE.
                                    if (playCachedFiles && this.activity.isCachedFilePresent(item.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(fileUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched before these updates.
                                CacheItem.CacheState itemState = item.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the track is cacheable and not live.
                                if (isAutoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record always mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (sameAs && matches) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // record is left as it is.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(fileUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded-file checks run; playing states are
                    // not touched.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(fileUri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(fileUri);
                                // A downloaded record whose file is still playable is skipped;
                                // otherwise its flag is cleared.
                                if (item.downloaded) {
                                    if (playCachedFiles && this.activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloadedFlag(fileUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playCachedFiles && this.activity.isCachedFilePresent(item.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(fileUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is unboxed in onPostExecute to decide whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            // No redraw after cancellation, or when nothing changed, or when the list is gone.
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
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
     * Takes the playlist manager's results. A loaded or expanded playlist replaces the activity's,
     * keeps the saved shuffle and repeat modes, and is reconciled with the service. "Not loaded"
     * starts an expansion from resources, and an expanding error only hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // attachToService decides whether the service receives the new instance directly after
            // syncServicePlaylist.
            boolean attachToService = true;
            if ("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared against the activity's old playlist before it is replaced: attach only
                // when a service exists and it has no playlist or the same one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The manager shares its result through a static reference rather than the
                // broadcast extras.
                Playlist currentPlaylist = Audio144581_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The saved preferences override any modes stored in the JSON.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Syncing first carries the service's current track over to the new instance
                    // before the list is drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    // attachToService being true implies audioService was non-null at the check
                    // above.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // The time starts blinking when the service holds this playlist in the paused
                    // state.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                return;
            }
            // Nothing saved yet, so the playlist is rebuilt from the resource arrays.
            if ("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, but without an extra save, since the expansion was asked to
            // save, and with the refresh progress hidden.
            if ("com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio144581_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The list, indicators and service are updated as in the load case.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager supplied no playlist.
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts are examined further; the STATUS extra tells which step
            // failed.
            if (!"com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenviren.teloletbuspariwisata.Audio144581.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error needs a UI change: the refresh progress is
                        // hidden. Save and load errors change nothing.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
