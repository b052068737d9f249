/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService for playback and an AudioCacheService for
 * downloads. On create, the activity either builds the playlist directly from resource arrays or
 * asks Audio144575_PlaylistManager to load or expand it; the result comes back as a local
 * broadcast that PlaylistManagerReceiver turns into the current playlist and hands to the service.
 * Playback commands go to the service as started intents. Service state flows back through
 * AudioServiceReceiver broadcasts and a self-rescheduling progress runnable that update the seek
 * bar, time labels and title. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the activity's playlist and the service's playlist. Context menu actions run a
 * write-settings, then storage, permission chain that ends in SetRingtoneService, or start
 * background tasks whose results fill the track info dialog.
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
 * Registers itself as the click listener for every transport button and as the PlaylistAdapter's
 * row-click and context-menu listener, so all user input on this screen enters through onClick,
 * onPlaylistItemClicked, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio144575 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app name id has not been resolved yet; onCreate fills it from AppConfig, and
     * share captions use it as the fallback text.
     */
    int appNameId = -1;
    /**
     * Together with pendingTrackIndex, this carries a ringtone, notification or alarm request
     * across the permission dialogs and the system settings screen. -1 means nothing is pending,
     * and every success, denial or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so toggling shuffle or repeat quickly replaces
     * the shown text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next buttons and the time labels; applyThemeColors
     * overwrites this start value once the toolbar theme or a palette swatch supplies a color.
     */
    private int controlColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from controlColor.
     */
    private int indicatorColor = -536870913;

    /**
     * Set in serviceConnection.onServiceConnected and cleared in onDestroy; almost every playback
     * path checks it for null because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives. onStart checks both so a bind already in flight is not repeated, and onStop unbinds
     * if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Filled when cacheConnection connects. Cache actions use it directly when present and
     * otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Feature enables.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Current phase of the blinking time label; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcast;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. -1
     * means none. It is consumed once, by refreshPlaylistView or by onServiceConnected, whichever
     * first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether a service title may overwrite it.
     */
    private String statusText;

    /**
     * Root of the inflated track info dialog layout, kept so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by fillTrackInfo or by external info callbacks, saved in
     * onSaveInstanceState, restored in onCreate, and read by onPrepareDialog to populate dialog 2.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded for the progress dialog 3. It is parcelled across recreation
     * so the load can be restarted, and cleared when the info dialog is shown or the load is
     * cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running info-loading task, kept so that cancelling dialog 3 or destroying the activity
     * can cancel it.
     */
    InfoLoadTask currentTask;
    /**
     * A stream URL compared by differsFromLastBadUrl; when a live stream's URL equals it, no
     * metadata load is started. It is volatile because it is read and written across threads, and
     * it is saved under the key "LastBad7Html".
     */
    volatile String lastBadStatusUrl;

    /**
     * True when the track resources describe a playlist that needs expanding. Only such playlists
     * go through the manager's load, save and expand cycle in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Asks the service connection to start track 0 once connected; onCreate resets it to false,
     * and playback paths clear it after use.
     */
    private boolean playFirstOnConnect;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * The refresh action item, which exists only after onCreateOptionsMenu has run with
     * needsRefresh true; its expanded action view serves as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "show the refresh indicator when the menu item exists". It is set when an expansion
     * starts before the menu is built, and it survives recreation through the bundle.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept at all; it is true only for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog 2 is on screen; both of that dialog's dismiss paths clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * The receivers are non-null exactly while registered with LocalBroadcastManager, from onStart
     * to onStop; the null checks in onStart rely on this.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Time Labels
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Cached seek bar. onStop nulls it, and refreshPlayerUi looks it up again each time, so the
     * reference always matches the current layout.
     */
    private SeekBar seekBar;

    // Buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Blink Runnable
    private BlinkRunnableHelper blinker = new BlinkRunnableHelper(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily, so it can still be null before the first
            // setCurrentTime call.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress Runnable
    private Runnable progressRunnable = new Runnable() {
        // Polls the service for the playback position, moves the seek bar and time label, and
        // reposts itself every 1000 ms only while the service reports playing. It therefore stops
        // on its own after pause or stop and must be restarted by refreshPlayerUi.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // 0:00 instead of a formatted negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing is what ends the polling loop; without this
                    // check it would run for as long as the seek bar lives.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheControl audioCacheControl;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds the share text "title (artist, album, year)" from whichever parts are non-empty, then
     * appends the URI when it may be shared. For example, title "Song", artist "Ann", album "Best"
     * and no year give "Song (Ann, Best)". With no title, the URI alone is used. An empty result
     * returns "" rather than a bare listening_to sentence, so callers can fall back to the app
     * name.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                String caption = itemTitle;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the commas join only the present parts, so no empty fields or stray
                // separators appear.
                if (hasArtist || hasAlbum || hasYear) {
                    caption = caption + " (";
                    if (hasArtist) {
                        caption = caption + itemArtist;
                        if (hasAlbum) {
                            caption = caption + ", " + itemAlbum;
                        }
                        if (hasYear) {
                            caption = caption + ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            caption = caption + itemAlbum;
                            if (hasYear) {
                                caption = caption + ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                caption = caption + itemYear;
                            }
                        }
                    }
                    caption = caption + ")";
                }
                // The title is known to be non-empty here, so the caption is non-empty and a space
                // always separates it from the URI.
                if (audioItem.hasShareableUri()) {
                    if (caption.length() > 0) {
                        caption = caption + " ";
                    }
                    caption = caption + audioItem.uri;
                }
                description = caption;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // Wraps the description in the listening_to format string, which takes it as its single
        // argument.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display label: 1 gives ringtone, 2 notification sound and 4
     * alarm sound. Any other value throws IllegalArgumentException, so callers must pass the type
     * and not the request code (request code 3 corresponds to type 4).
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case 1:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case 2:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Asks the playlist manager service to expand the playlist described by the track resource
     * arrays. The unexpanded playlist is handed over through the static setLastPlaylist slot, and
     * the manager is told to save the result to Audio144575_playlist.json. The outcome returns as
     * a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio144575_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio144575/playlist_607742_417767_144575";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle and repeat come from preferences so the expanded playlist keeps the modes the
        // user last chose.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The playlist must be placed in the static slot before startService, because the manager
        // works on whatever setLastPlaylist last received.
        Audio144575_PlaylistManager.setLastPlaylist(expander.getPlaylist());
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144575_track_files);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144575_track_titles);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144575_track_descriptions);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144575_track_types);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144575_playlist.json");
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only records refreshAnimating, and
        // onCreateOptionsMenu starts the indicator later.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter once and later only swapping
     * its playlist. It then scrolls back to the "listIndex" saved by savePlaylistState and, when
     * the service is bound, handles a pending auto-play or play-first request. Without a
     * RecyclerView it does nothing at all.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio144575));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private preference file, separate from getPrefs, so
        // the scroll position is not shared with other screens.
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Because && binds tighter than ||, the test reads "stopped, or paused on another
            // playlist". A service paused on this same playlist is therefore left alone, so the
            // user's paused position survives, while a stopped service or one paused on a
            // different list starts the requested track.
            if (autoPlayTrack >= 0) {
                boolean isListSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isListSame) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the launch request fires at most once
                // and a later refresh does not restart playback.
                autoPlayTrack = -1;
            } else {
                // Returning here skips the final reset, so playFirstOnConnect stays as it is; it
                // is only cleared after a play decision has been made.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean isListSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isListSame) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Preferences shared under one fixed name, holding REPEAT_MODE and PLAYLIST_MODE, so the modes
     * persist across launches independently of this activity's own preference file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenviren.teloletbuspariwisata.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF, so the result is non-null whenever
     * preferences are available. The playlist, service and OFF fallbacks apply only if getPrefs
     * returns null. valueOf throws IllegalArgumentException if the stored string is not a
     * RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL. An unknown stored name likewise makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Records the list scroll position and, when a playlist exists, its player state and current
     * index, so refreshPlaylistView can scroll back after recreation or a refresh. It is called
     * from onPause and just before a manual refresh. commit writes synchronously, so the value is
     * stored before the activity goes away.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example when one tall row overflows the screen; 0 is stored instead so
            // scrollToPosition receives a valid index.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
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
     * True only when both the service and a playlist exist and the service is playing the same
     * playlist, by isSamePlaylist rather than by object identity. Most UI updates depend on this
     * so that another screen's playback does not drive this screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the indicator by expanding the refresh item's action view when the item exists.
     * Otherwise it sets refreshAnimating so onCreateOptionsMenu starts it once the menu is built.
     * The flag is false after an immediate start, so the menu callback does not start it again.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        refreshAnimating = startLater;
    }

    /**
     * Collapses the indicator if the item exists and always clears the pending flag, so a later
     * menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Sets the bar to 0 and the label to 0:00 after a stop, looking the bar up first if onStop or
     * recreation dropped the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the transport UI up to date with the service. When the service is playing this
     * playlist, it enables seeking, sets the bar's maximum to the track duration in the same units
     * as the position, restores position and time labels, and restarts progress polling if
     * playing. Otherwise it disables the bar, zeroes the labels and shows no_track. It looks the
     * seek bar up again on every call because onStop nulls it.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is applied only if no title is shown yet or
                    // the title is no_track, so a title set by a broadcast is not overwritten with
                    // possibly older text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String seekPositionString;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekPositionString = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        seekPositionString = "0:00";
                    }
                    setCurrentTime(seekPositionString);
                    int duration = audioService.getDuration();
                    // A duration of -1, meaning unknown (as with a live stream), shows 0:00
                    // instead of a negative time.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed afresh on every refresh. It reacts only to user drags:
                // the service seeks only when it is playing this playlist, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int seekPosition, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTime(TimeFormat.format(seekPosition));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returning here skips the reset branch below, which handles every case where this
                // playlist is not the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redraws the rows so no row keeps showing a playing or paused state after playback
            // moved elsewhere or ended.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to save the current playlist to Audio144575_playlist.json, passing it
     * through the static setLastPlaylist slot first. The manager answers with PLAYLIST_SAVED,
     * which PlaylistManagerReceiver deliberately ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.action.SAVE",
                null, this, Audio144575_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144575_playlist.json");
        Audio144575_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is forced visible after stopping, because the blink may have stopped while it was
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pushes the effective modes from preferences onto both indicator buttons; called after the
     * service connects and after a new playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onPlaylistItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144575_activity_title);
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
        // Parent activity class names come from a string array resource, so the up navigation
        // target is set in resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed through to the shared ParentChecker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the one requestWriteSettingsThenSet uses to open the write-settings
     * screen. Whether the grant happened is read from canWriteSettings rather than resultCode. On
     * success, the stored request moves on to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The chain continues only if both pending values survived; a cancel in between
                // would have reset them to -1.
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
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
     * Routes the transport and indicator buttons. Play hands this playlist to the service and
     * starts it at the playlist's current index. Pause and stop are forwarded only if the service
     * is bound. Previous and next go to the service when it is playing this playlist, and
     * otherwise only move the local playlist cursor. Shuffle toggles between two modes, and repeat
     * cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is set on the service before the play intent is sent, so the
                    // TRACK_INDEX extra indexes into this activity's list and not one the service
                    // held before.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is not playing this list, previous only moves the highlighted
                // row, so the user can pick a track without starting playback; the adapter is
                // redrawn to show the new current row.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each new state. Each setRepeatMode call persists the choice and
                // updates both playlists.
                switch (getRepeatMode()) {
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
     * The menu item id is the track position and the group id selects the action, as added in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            AudioItem audioItem;
            switch (groupId) {
                // Groups 1, 2 and 3 pass request codes 1, 2 and 3. setRingtone is later called
                // with types 1, 2 and 4 respectively. Without write-settings access, the chain
                // first goes through the system settings screen.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    return true;
                // Shares a plain-text description of the chosen track through a send chooser. If
                // the track has no describable fields, the app name fills the listening_to
                // sentence instead.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String caption = describeItem(audioItem);
                                if (caption.length() == 0) {
                                    caption = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, caption);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Stores the item and opens progress dialog 3. onPrepareDialog for id 3 then
                // starts the right info-loading task for this pendingItem.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.streamType.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Downloads a cacheable, non-live track and then plays it. A play intent for
                // AudioService carries the track index, playlist id, manager prefix, optional
                // title and a PendingIntent that reloads the saved playlist file. That play intent
                // is wrapped in a PendingIntent that the cache service fires once the download
                // completes.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                            PendingIntent autoplayIntent;
                            // Separate request codes from RequestCodeGenerator keep each
                            // PendingIntent distinct. The system matches PendingIntents by intent
                            // and request code, and with flags 0 a match would hand back an older
                            // one carrying stale extras.
                            int autoplayRequestCode = RequestCodeGenerator.next();
                            Playlist autoplayPlaylist = playlist;
                            String autoplayTitle = audioItem.title;
                            intent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", index);
                            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                            if (autoplayPlaylist != null) {
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID", autoplayPlaylist.id);
                            }
                            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio144575_PlaylistManager.getActionPrefix());
                            if (!(autoplayTitle == null || autoplayTitle.isEmpty())) {
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", autoplayTitle);
                            }
                            Intent loadIntent = Audio144575_PlaylistManager.createLoadIntent(this,
                                    "Audio144575_playlist.json");
                            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, intent, 0);
                            // If the system did not return a PendingIntent, no download is started
                            // and an error toast is shown instead.
                            if (autoplayIntent != null) {
                                // The bound service is called directly when available; otherwise
                                // the same request is sent as a DOWNLOAD intent to
                                // AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Same eligibility test as group 11, but the download is queued without any
                // playback afterwards.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; no intent fallback exists for this
                // action.
                case 13:
                    if (!(playlist == null || audioCacheService == null)) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop (group 17) act only when the chosen row is the service's current
                // track in this same playlist. Resume playback is disabled and the start position
                // zeroed, so a later play starts cleanly.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Rewinds a track. For the service's current track, it seeks the player to 0 and
                // clears the saved cache progress. For any other track, it only clears the saved
                // cache progress, which requires the cache service. The rows are redrawn only if
                // something was reset.
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        boolean positionReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Removes the cached copy of the track, through the bound service or through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen and obtains the playlist in one of three ways. It restores a playlist
     * saved by the manager, for expandable playlists while the manager is idle. It builds the
     * playlist straight from resources, for non-expandable ones. Or, if the manager is already
     * busy, it waits for the manager's broadcast. Service binding and receiver registration happen
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio144575_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with whatever id its layout gives it, instead of
            // renaming it to the stub's inflated id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list and its layout manager must exist before the playlist is set up, because
        // refreshPlaylistView attaches the adapter and scrolls through them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }
        boolean havePendingItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // havePendingItem is true when the info dialog was open or an info load was under way;
            // it then chooses a zero max age for the playlist load below.
            havePendingItem = showingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                havePendingItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreating the activity (for
        // example after rotation) does not auto-play the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON, and the
        // manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A fixed playlist is built
        // immediately from the four track resource arrays and shown right away.
        if (!Audio144575_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio144575_track_types, R.array.Audio144575_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Normally a saved file up to 86,400,000 ms old (24 hours) is accepted; with the
                // info dialog open or pending, 0 is passed instead.
                long maxAge = !showingTrackInfo && !havePendingItem ? 86400000L : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio144575/playlist_607742_417767_144575";
                expander = expander.withResources(this,
                        R.array.Audio144575_track_files, R.array.Audio144575_track_titles,
                        R.array.Audio144575_track_descriptions, R.array.Audio144575_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.getPlaylist();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its pending broadcast will deliver the playlist. The
            // flags are recomputed only on a fresh start, because a restored bundle already holds
            // them.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio144575_track_types, R.array.Audio144575_track_files);
            }
            if (Audio144575_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take colors from the toolbar theme, since no palette swatch
        // is known yet.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info dialog, whose content view is kept in
     * trackInfoView so onPrepareDialog can fill it on each show; both of its dismiss paths clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog shown while info loads;
     * cancelling it cancels the task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling only acts while a task is running. cancel(true) allows the
                        // background thread to be interrupted, and removeDialog discards the
                        // dialog so the next showDialog(3) builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share action is always shown in the bar, or removed when
     * sharing is disabled. The refresh item is kept only when needsRefresh is true, and a refresh
     * that started before the menu existed begins animating now. The result comes from the
     * superclass's three-argument overload.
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
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task and drops the service and pending item references. Unbinding
     * and receiver removal happen earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices. Repeat items count as handled only when a playlist exists.
     * Shuffle items set the mode but still report unhandled, so the superclass also sees them.
     * Every unhandled item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode newMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can return to
            // the same place when the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(newMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                newMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(newMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                newMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(newMode, null);
                    break;
                }
                handled = false;
                break;
            // Builds the share text. With a track loaded in the service, it uses the now-playing
            // text (unless it is no_track) plus a shareable URI. Otherwise it describes the
            // playlist's current item. If both give nothing, the app name is used.
            case R.id.share:
                String caption = "";
                if (audioService == null || !audioService.isTrackLoaded()) {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        caption = describeItem(playlist.getCurrentItem());
                    }
                } else {
                    String statusString = audioService.getNowPlayingText();
                    if (!(statusString == null || statusString.length() <= 0 || statusString.equals(getString(R.string.no_track)))) {
                        caption = getString(R.string.listening_to, statusString);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (caption.length() > 0) {
                            caption = caption + " ";
                        }
                        caption = caption + audioItem.uri;
                    }
                }
                if (caption.length() == 0) {
                    caption = getString(R.string.listening_to, AppConfig.getAppName(
                            this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, caption);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position on every pause and clears the configuration-change flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Fills a managed dialog just before it is shown. For id 2, each optional section (artist,
     * album, year, stream status, description) shows its heading, divider and text only when its
     * field is non-empty, and the title falls back to track_has_no_title. For id 3, it starts the
     * background load that will later replace the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are applied only while showingTrackInfo is set, so a dialog restored by
            // the framework after its OK button was pressed is not refilled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = trackInfoTitle;
                    }
                    titleTextView.setText(text);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                    // An empty description leaves nothing to scroll to, so the method ends here.
                    return;
                }
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog has laid out its
                        // content; an immediate scrollTo would have no height to move within. This
                        // restores trackInfoScrollY, saved in onSaveInstanceState.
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
            // Picks the loader by item kind. A live stream gets a LoadMetadataTask unless its URL
            // equals lastBadStatusUrl, in which case the dialog opens at once with empty metadata.
            // An asset is opened from the APK assets. Any other item is read by FileTrackInfoTask
            // from its URI. Each task is kept in currentTask so it can be cancelled.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.streamType.isLiveStream()) {
                    if (differsFromLastBadUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        Audio144575StreamInfoCallback metadataCallback = new Audio144575StreamInfoCallback(this, audioItem);
                        LoadMetadataTask task = new LoadMetadataTask(metadataCallback);
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                Audio144575FileInfoListener trackInfoCallback = new Audio144575FileInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                    currentTask = task;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // Asset names are relative to the playlist's audio folder when one is set;
                        // for example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3". An
                        // empty or null folder leaves the URI as it is.
                        if (!(folder == null || "".equals(folder))) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio144575ShowBasicInfo(this, audioItem));
                        }
                        return;
                    }
                }
                FileTrackInfoTask task = new FileTrackInfoTask(trackInfoCallback);
                currentTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to load, so an error is posted through the
            // handler to the activity.
            if (handler != null) {
                handler.post(new Audio144575ShowInfoError(this));
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show, so the checks follow changes made with the indicator buttons as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer. Request codes 1, 2 and 3 set the stored pending
     * track as ringtone (type 1), notification sound (type 2) or alarm (type 4). An empty
     * grantResults array, which Android returns when the request was interrupted, counts as a
     * denial. The pending request is cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. If the manager's status is EXPANDED, the
     * playlist is expanded again. If it is SAVED, the file is reloaded with a 24-hour max age.
     * Other statuses leave the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.resetTimer();
            PlaylistStatus status = Audio144575_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
     * Marks a configuration change in progress; the flag is cleared again by the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and refresh state under the keys onCreate reads back. The dialog's
     * scroll offset is read from the live view only while the dialog is showing; otherwise the
     * last stored trackInfoScrollY is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service on each start (onStop unbinds it). It binds AudioService with a
     * START intent unless a bind is already done or in flight. It registers the three local
     * receivers that are currently null, then refreshes the transport UI from whatever service
     * state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || serviceBinding)) {
            // The flag is raised before bindService so a second onStart, or a playTrack call, does
            // not issue a duplicate bind while the connection is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
            filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcast.registerReceiver(serviceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Reverses onStart. It unbinds both services, unregisters the receivers and cancels the cache
     * sync task. For an expandable playlist, it saves the playlist unless the manager is already
     * saving or expanding, which would race with that work. It drops the cached title and seek bar
     * views so they are looked up again, and collapses the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        // Saving is skipped while the manager is busy, so the activity's copy does not overwrite a
        // playlist being written or expanded.
        if (playlistExpandable && !Audio144575_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            localBroadcast.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 means none is available: the music controls keep their background, and
     * the text color is still passed on, where -1 makes applyThemeColors fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int swatchTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * False for a null URL, so a null never triggers a metadata load.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service maps that name to.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Fills the dialog fields for a stream. With real metadata (anything other than the
     * StreamMetadata.empty() instance), the title becomes the item title, a blank line, then the
     * stream title; "Radio" and "Song" give "Radio", a blank line, "Song". A five-line block lists
     * online or offline status, current and unique listeners, peak, max and bitrate. Artist, album
     * and year are always cleared, because stream metadata does not provide them.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? audioItem.title + newline + newline + metadata.getStreamTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the loading phase and shows dialog 2. The task and pending item are cleared at once.
     * The dialog work is posted to the handler, which is created with the activity on the main
     * thread, so this method can also be called from a background callback. Dialog 3 is removed
     * before dialog 2 is shown, and the scroll offset starts at 0.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    // Accessor for callbacks defined outside this file.
    static int resetTrackInfoScroll(Audio144575 audio) { audio.trackInfoScrollY = 0; return 0; }
    /**
     * Each accessor clears one field for outside callbacks and returns the cleared value.
     */
    static AudioItem clearTrackInfoItem(Audio144575 audio) { audio.pendingItem = null; return null; }
    static InfoLoadTask clearTrackInfoTask(Audio144575 audio) { audio.currentTask = null; return null; }
    static void showStreamInfo(Audio144575 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }

    /**
     * Makes the service use newPlaylist without losing the track it is on. If the service holds a
     * different list object that still counts as the same playlist, the service's current item is
     * found in the new list, first by its index, then by item, then by URI, and made current
     * there. If it counts as a different playlist, the method returns and the service is not
     * touched. The playback state is copied over in either kept case.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // track actually loaded; otherwise the loaded item is searched for, and -1
                    // results when nothing matches.
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list's range, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused Toast gets the new text and
     * is shown again.
     */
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
     * Stores the request and asks the user before opening the system write-settings screen for
     * this package. The screen is opened with request code 50, which onActivityResult recognizes.
     * Declining, any other button and cancelling all clear the pending request.
     */
    private void requestWriteSettingsThenSet(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenviren.teloletbuspariwisata"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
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

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, then persists it
     * under PLAYLIST_MODE. The service list is reshuffled only when it is not already in the same
     * order as this playlist. When both refer to the same list that was just shuffled, it is
     * therefore not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, updates the indicator and stores
     * the mode under REPEAT_MODE; a toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the dimmer indicator color; shuffle mode keeps the
     * current icon and tints it with the brighter control color to mark it as active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the
     * control color, while OFF uses the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause appears only if the caller reports playing and
     * the service is on this playlist, so playback of another list leaves the play button showing
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingNow = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingNow ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the control and indicator colors and tints every transport view. -1 means "use the
     * toolbar theme's primary text color", and if the theme attribute does not resolve,
     * controlColor keeps its previous value. The indicator color is the theme's secondary text
     * color, derived with controlColor as input, or controlColor itself when no theme resolves.
     */
    private void applyThemeColors(int primaryControlColor) {
        if (primaryControlColor == -1) {
            int themeResource = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                primaryControlColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this,
                        themeResource));
                controlColor = primaryControlColor;
            }
        } else {
            controlColor = primaryControlColor;
        }
        indicatorColor = controlColor;
        int themeResource = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            indicatorColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(
                    this, themeResource), controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    /**
     * Below API 23 there is no runtime write-settings check, so this is always true there; from
     * API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Second step of the ringtone chain, which needs external storage write permission. If the
     * permission is missing, it either shows the rationale dialog first or asks directly, using
     * the request code that onRequestPermissionsResult maps back to a type. If the permission is
     * already held, it sets the tone at once and clears the pending request.
     */
    private void requestStorageThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio144575.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request code 3 maps to ringtone type 4, the alarm type getRingtoneTypeName expects;
        // codes 1 and 2 keep their values.
        switch (requestCode) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts SetRingtoneService with the item, the playlist's audio folder and the ringtone type.
     * External storage must be mounted. Live streams are refused. The phone ringtone (type 1) also
     * needs telephony hardware, while notification and alarm sounds do not. Each failure is
     * reported with a toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    Intent intent;
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Otherwise any phone type other
     * than 0 (PHONE_TYPE_NONE) counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != 0;
    }

    /**
     * Builds a row's context menu, using the row position as every item id so
     * onContextItemSelected can look up the track. The groups are 6 for info (only when the item
     * exists), 1 for ringtone (only with telephony), 2 for notification, 3 for alarm and 4 for
     * share, each behind its enable flag. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The three text setters look up their view lazily and cache it. setTrackTitle also records
     * statusText even when no view is found, so the text still survives recreation.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Makes trackIndex current and, when the adapter holds an item there and the service is known,
     * gives the service this playlist and sends it a play intent for that index. If the service is
     * not yet bound, the same intent is used to bind, and onServiceConnected refreshes the UI;
     * otherwise the UI is refreshed at once. Without a service or an item, only the playlist's
     * index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (itemAdapter != null) {
            item = (AudioItem) itemAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Asks the manager to load Audio144575_playlist.json if it is no older than maxAgeMillis. The
     * answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist from resources instead.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.action.LOAD",
                null, this, Audio144575_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144575_playlist.json");
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Background reconciliation of the cache records for every playlist item against the files on
     * disk and the service's playback state. It reads everything through its activity field, which
     * has to be set before execute. The result is a Boolean telling onPostExecute whether rows
     * need redrawing, and the loops check isCancelled so onStop can end the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio144575 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean playCachedFiles = ConnectivityHelper.canPlayCachedFiles();
                boolean resumeQueued = ConnectivityHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against each item instead of the service's current item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as downloaded is unflagged if cached playback
                                // is not allowed or its file is gone, so the row stops offering
                                // the cached copy.
                                if (cacheItem.downloaded) {
                                    if (!(playCachedFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (playCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live are handed to the downloader again.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its mark alone.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flag and the DOWNLOADED
                    // state are reconciled with the files; continue skips rows that already agree,
                    // so they do not count as changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (playCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass was not cancelled and actually changed a record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, it takes the service from the binder, refreshes the controls and blinks the time
     * if this playlist is paused. If the service already holds this same playlist, the activity
     * adopts the service's object so both share one instance. If the service holds nothing, it is
     * given this playlist. A pending auto-play or play-first request is then served, and the mode
     * indicators are synced.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with zero items is treated like none, so an empty list left
                // from earlier is replaced by this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's instance means index moves made by the service
                        // show up in this list without copying.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag is cleared here; onStart binds again if needed.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is given the file names "audio_cache.dat" and
     * "Audio144575_cache.dat" through setCurrentFile and preload.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio144575_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheControl = null;
        }
    };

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
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
     * user's current shuffle and repeat modes, sync it into the service, and refresh the list and
     * indicators. LOADED also saves the playlist, refreshes the transport and may blink; EXPANDED
     * stops the refresh indicator. NOT_LOADED falls back to expanding. SAVED is ignored, and ERROR
     * stops the indicator only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist lastPlaylist;
            PlaylistStatus status;
            String action = intent.getAction();
            boolean havePlaylist = true;
            if ("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // havePlaylist becomes false when there is no service or the service holds a
                // different playlist, so playback of another list is not replaced; a service with
                // no playlist at all keeps it true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    havePlaylist = false;
                }
                // The modes are captured before the playlist field is replaced, because the new
                // playlist's own modes are overwritten with them.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                lastPlaylist = Audio144575_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back immediately, with the modes just
                    // applied.
                    savePlaylist();
                    if (havePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    havePlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                lastPlaylist = Audio144575_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (havePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.fenviren.teloletbuspariwisata.Audio144575.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException if the STATUS extra is not a
                        // PlaylistStatus constant name.
                        status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            default:
                                return;
                        }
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
     * Mirrors service broadcasts onto the controls, but only while the service is playing this
     * playlist; all other broadcasts are dropped at once. STATE_CHANGED updates buttons, blinking,
     * seek bar and title, then redraws the rows. POSITION_CHANGED moves the bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String stateName;
            if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE");
                intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for null
                // or unknown text.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a 0:00 position, so the
                        // controls react before audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, a real title is cleared to empty, while the no_track text
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi restarts the progress loop, which ended on its own while
                        // playback was not running.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and a real title is
                // showing, the new text is replaced with an empty string, so a stopped screen does
                // not show an old title again.
                if (stateName == null || stateName.length() == 0) {
                    stateName = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    stateName = "";
                }
                setTrackTitle(stateName);
                return;
            }
            // This test passes only for ERROR; TRACK_CHANGED and any other action leave the title
            // unchanged.
            if (!"com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action)) {
                stateName = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
                if (stateName != null) {
                    setTrackTitle(stateName);
                }
            }
        }
    }
}
