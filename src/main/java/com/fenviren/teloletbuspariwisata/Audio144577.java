/*
 * Screen that lists a bundled audio playlist and drives playback through a bound AudioService,
 * with an AudioCacheService for downloads and saved progress. onCreate builds the playlist in one
 * of two ways. A plain list comes straight from resource arrays; an expandable one goes
 * asynchronously through Audio144577_PlaylistManager, whose broadcasts later replace the playlist
 * field. onStart binds both services and registers local broadcast receivers, and onStop undoes
 * both. Player broadcasts update the seek bar, times, title and play/pause buttons. Shuffle and
 * repeat modes live in shared preferences and are copied to both the local and the service
 * playlist. Each row's context menu offers playback, caching, ringtone-style settings after a
 * permission flow, sharing and a track-info dialog filled by background tasks.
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

import java.io.File;
import java.io.IOException;

/**
 * The same activity instance serves as the click listener for the music control buttons and as
 * both adapter callbacks. refreshList passes this activity to the PlaylistAdapter for all three
 * roles.
 */
public class Audio144577 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One shared checker for every instance. isParentReachable uses it to decide whether the
     * toolbar shows an up arrow.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppConfig.getAppNameId. It only feeds the share
     * fallback text through AppConfig.getAppName, which uses the application label for ids of 0 or
     * less.
     */
    int appNameId = -1;

    // background color of the music controls
    private int toolbarColor;

    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list. On service connection it can also be swapped for the service's own object, so
     * that both share one current selection.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop, so a sync run never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resource arrays need expansion by the playlist manager. It decides
     * between loading a saved list and building one directly, and it gates saving in onStop and
     * reloading in onRestart. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;

    private AudioCacheControl audioCacheControl;
    /**
     * Set when the binder connects and cleared in onDestroy. It can still be null when clicks and
     * broadcasts arrive, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Looked up lazily and cached. updatePlayPauseButtons shows only one of the play and pause
     * buttons at a time, using GONE for the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached by setTrackTitle. onStop and playTrack set it back to null, so the next setTrackTitle
     * looks the view up again. updatePlayerControls also treats null as a reason to reload the
     * title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView;

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;		// playlist refresh menu item
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;		// true if progress wanted when
                                            // action item added to menu

    private PlayerType playerType = PlayerType.STREAM;

    private boolean activityPaused;

    /**
     * autoPlayPending asks for track 0 once both the service and the list are ready. autoPlayTrack
     * holds an index from the launching intent's AutoPlayTrack extra, -1 meaning none, and takes
     * precedence over the pending flag wherever both are checked.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    // for the little text toasts that notify you when you do something
    private Toast toast = null;

    /**
     * Tracks the cache service binding. The disconnect callback clears it together with
     * audioCacheControl.
     */
    private boolean cacheServiceBound;
    /**
     * Runs when AudioService binds. It refreshes the controls, restarts the blink if playback is
     * paused on this list, reconciles the two playlists and finally performs any pending
     * auto-play. Auto-play has to wait until here because playTrack does nothing without a
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder holding a reference to the service. get() can
            // yield null, which is why audioService is checked again below.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // make sure playback position and duration show, etc.
            updatePlayerControls();

            // A track paused on this list makes the current-time label blink. This is the same cue
            // the receiver starts on a Paused broadcast, applied here so it also shows after the
            // screen is recreated.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // There are three cases. If the service has no tracks, it takes this list from the
            // start. If it holds the same list, this activity adopts the service's object and
            // shows it in the adapter, so the current selection carries over. Otherwise the
            // service keeps its own, different list untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // activity has playlist but service does not, set it up
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // keep the service's instance so the selection is kept
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific index wins over the generic pending flag. Both are reset afterwards,
                // so auto-play runs once even if the service reconnects later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redraws both indicators from the stored modes once the service is available, because
            // the early draw in onCreate ran without it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // Gives the freshly bound cache service the two file names this screen uses, before
            // any cache lookups from the list or the context menu.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio144577_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // audioCacheControl is dropped together with the binding. Menu actions then fall back
            // to sending intents to AudioCacheService.
            audioCacheControl = null;
        }
    };

    private View trackInfoView;			// custom layout for track info
    /**
     * Vertical scroll of the track-info text. onSaveInstanceState saves it, onPrepareDialog
     * reapplies it through a posted scrollTo, and it is reset to 0 for each newly shown item.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by the track-info dialog. They are filled by the info listeners, by
     * ShowBasicInfo or by fillTrackInfo, and round-tripped through the saved instance state. A
     * null or empty value hides its heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;		// awaiting results from trackInfoTask
    /**
     * The running metadata task. It is kept so that cancelling progress dialog 3, or onDestroy,
     * can stop it, and it is cleared as soon as results are shown.
     */
    InfoLoadTask trackInfoTask;
    /**
     * The last stream URL whose metadata request failed with BAD_RESULT or BAD_PAGE.
     * differsFromLastBadUrl then skips a new request for that URL and shows empty metadata at
     * once. It is volatile, so a write from another thread is seen here, and it is saved under the
     * key LastBad7Html.
     */
    volatile String lastBadStatusUrl;
    /**
     * True while the track-info dialog should be up. Its OK button and cancel clear it, and it is
     * saved across recreation. In onCreate it also drops the one-day age limit when loading the
     * playlist.
     */
    boolean showingTrackInfo;

    // toolbar and music controls
    private int primaryColor = 0xdfffffff;
    /**
     * Both colours start as a partly transparent white, with 0xdf as alpha, until
     * applyToolbarColors replaces them with theme text colours. secondaryColor tints the inactive
     * shuffle and repeat icons.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet. Together with
     * serviceBound it prevents a second bind in onStart and tells onStop whether it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // menu options
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    // current item
    private String statusText;

    // request codes and pending stuff for when we need to check for
    // permission to write settings before trying to do ringtone stuff
    static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * pendingRequestCode keeps the ringtone request code (1, 2 or 3) and pendingPermissionType the
     * playlist position while the user is sent to a permission screen. -1 in both means that
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    // if current time is blinking or not
    private boolean blinkVisible = false;

    /**
     * Main-thread handler. It posts the dialog swap in showTrackInfo and the ShowBasicInfo and
     * ShowInfoError runnables, so they run after onPrepareDialog returns instead of inside it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible. It is started while
     * playback is paused on this list and stopped through hideBlink, which also leaves the label
     * visible.
     */
    private BlinkRunnableHelper blinkHandler = new BlinkRunnableHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio144577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activity class names from resources. The base class tries them in order,
     * and the first one that loads decides both the up arrow and where the up button navigates.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base class posts this with -1, -1 after onCreate, so only the theme colours are applied.
     * A real colour would also paint the music controls bar.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusTextColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(statusTextColor);
    }

    /**
     * The up arrow shows only when one of the parent class names resolves to a class in this
     * build.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on return from the system write-settings screen. If writing is now allowed, the saved
     * ringtone request continues with the storage permission step. Otherwise the pending request
     * is dropped so a later result cannot act on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                        requestRingtonePermission(pendingRequestCode,
                                pendingPermissionType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id. Each playback command goes to AudioService
     * as a startService intent carrying the service's own action string, rather than as a direct
     * method call.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service, resets startPosition to 0 and sends the
                // selected index. The index is 0 when there is no playlist, and player type 0 is
                // always sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX",
                            playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this list, prev and next only move the local
                // selection and redraw the rows, so nothing starts playing. With no playlist at
                // all, a toast reports it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press switches it back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, ONE_TRACK
                // moves to ALL_TRACKS and shows the repeating-all-songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Each context menu item carries the row position as its item id and the action as its group
     * id. onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4, and the remaining groups are
     * handled here as well. Every listed group returns true, even when its condition fails; only
     * an item id of -1 or an unknown group reaches the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // -1 is not a row position, so such items go to the base class untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Group 16 pauses and group 17 stops, but only when the chosen row is the service's
            // current track on this same playlist. For any other row nothing happens.
            // startPosition and resume are reset first, so a later play starts from the beginning.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlayingThisPlaylist = playlist.isCurrentIndex(itemId);
                    }

                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlayingThisPlaylist = playlist.isCurrentIndex(itemId);
                    }

                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 18 rewinds. For the row that is playing, it resets the service and seeks it to
            // 0. For any row it also clears the cached progress when the cache service is bound.
            // The rows are redrawn only if one of these changes happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlayingThisPlaylist = playlist.isCurrentIndex(itemId);
                    }

                    boolean changed = false;
                    if (isPlayingThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            // Groups 1, 3 and 2 ask to use the row as ringtone, alarm or notification sound, with
            // request codes 1, 3 and 2. Without write-settings access, the user first passes a
            // confirm dialog that leads to the system settings screen.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            // Group 4 shares the row as plain text. describeItem returns an empty string for an
            // item with neither title nor URI, and the app-name text is shared in that case.
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareItem = describeItem(audioItem);
                            if (shareItem.length() == 0) {
                                shareItem = getString(R.string.listening_to,
                                        AppConfig.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareItem);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 6 stores the row and opens progress dialog 3. Its onPrepareDialog reads
            // pendingTrackInfoItem and starts the matching metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.streamType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 19 removes the cached file, either directly through the bound cache service or
            // through a DELETE intent that starts the service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it afterwards through a
            // PendingIntent. The play intent carries the index, the playlist id, the manager's
            // action prefix, an optional title and a second PendingIntent that reloads the saved
            // playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.streamType.isLiveStream()) {
                        // the play intent is fired by the cache service once
                        // the download completes
                        int requestCode = RequestCodeGenerator.next();
                        // Fresh request codes from RequestCodeGenerator keep each PendingIntent
                        // apart from earlier ones that match under Intent.filterEquals. With flags
                        // 0, such a match would be returned with its old extras.
                        Playlist aPlaylist = playlist;
                        String aTitle = audioItem.title;

                        Intent playIntent = new Intent(
                                "com.fenviren.teloletbuspariwisata.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE",
                                0);

                        if (aPlaylist != null) {
                            playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID",
                                    aPlaylist.id);
                        }
                        playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio144577_PlaylistManager.getActionPrefix());

                        if (aTitle != null && !aTitle.isEmpty()) {
                            playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", aTitle);
                        }

                        // pending intent that loads the playlist from storage
                        Intent loadIntent = Audio144577_PlaylistManager.createLoadIntent(this,
                                "Audio144577_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent
                                .getService(this, RequestCodeGenerator.next(),
                                        loadIntent, 0);
                        playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // Without a PendingIntent the user sees a toast, and the item still counts
                        // as handled.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Group 12 only downloads. Through the intent path it sends AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.streamType.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service; without it nothing is
            // cancelled and the item still counts as handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group that breaks out of the switch ends here, so even a skipped action
        // reports the item as consumed.
        return true;
    }

    /**
     * The base class has already set the layout and toolbar when this runs. It inflates the music
     * controls, wires the buttons and the list, and restores dialog and title state. It then
     * either requests a playlist load or builds the list at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // toolbar
        setToolbarTitle(R.string.Audio144577_activity_title);

        // The controls stub is inflated once here. With the inflated id set to NO_ID, the inflated
        // root keeps the id from its own layout.
        ViewStub viewStub = ((ViewStub)findViewById(R.id.music_controls));
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so audio_main must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        // activity state
        boolean downloadTrackInfo = false;
        // Restores the fields written by onSaveInstanceState. A saved pending item means a fetch
        // was in progress; the dialog's onPrepareDialog restarts it, and the playlist load below
        // then drops its age limit.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                downloadTrackInfo = true;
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

            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play from the intent applies only on a fresh start, so recreating the screen after
        // rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // playlist
        if (!Audio144577_PlaylistManager.isLoadingOrExpanding(this)) {
            // This branch runs when the manager is neither loading nor expanding. An expandable
            // list is then requested from storage, while a plain one is built directly.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio144577_track_types,
                    R.array.Audio144577_track_files);

            if (playlistExpandable) {
                // Expandable lists show the refresh item. The age limit is 86400000 ms, that is 24
                // × 60 × 60 × 1000. 0 is passed instead while track info is shown or being
                // fetched.
                needRefreshAction = true;
                // reload the saved playlist if it is less than a day old
                loadPlaylist(!showingTrackInfo && !downloadTrackInfo ?
                        86400000L : 0L);
            } else {
                // A plain list is built synchronously from the files, titles, descriptions and
                // types arrays. It uses the stored shuffle and repeat modes and this class's name
                // as owner, then goes straight to the adapter.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio144577/playlist_607742_417767_144577";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio144577_track_files,
                        R.array.Audio144577_track_titles,
                        R.array.Audio144577_track_descriptions,
                        R.array.Audio144577_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.getPlaylist();
                refreshList();
            }
        } else {
            // The manager is busy, so the list arrives later through PlaylistManagerReceiver. A
            // fresh start only works out the refresh flags, and a running expansion shows the
            // refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio144577_track_types,
                        R.array.Audio144577_track_files);
            }

            if (Audio144577_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // set stream to the one used by music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad
        LinearLayout layout = (LinearLayout)findViewById(R.id
                .contentAdLayout);
        // The banner is requested here and again in onDelayedAdLoad, which the base class posts
        // after onCreate.
        AdBanner.loadBanner(this, layout);

        Display display = ((WindowManager)getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog built around the audio_track_info layout, kept in
     * trackInfoView for onPrepareDialog. Dialog 3 is the indeterminate fetching dialog. Both are
     * managed dialogs, so removeDialog(3) makes the next showDialog(3) build a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = builder.
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Both ways of dismissing the dialog clear
                                        // showingTrackInfo, so a recreated screen does not reopen
                                        // it.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                return dialog;
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(
                        R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and forgets the
                        // item. removeDialog is called only when a task was running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the action bar with its icon. The refresh item exists only for
     * expandable lists, and a refresh progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareMenuItem) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
            }
        }
        if (!needRefreshAction) {
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds one row's menu with the position as item id; an invalid position gets an empty menu.
     * The info entry appears only when the item exists, and the ringtone entry only on devices
     * with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasCellularRadio()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.loadBanner(this, layout);
    }

    /**
     * Stops any metadata task and drops references. The services themselves are unbound earlier,
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        // clean up
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * processed records whether this method handled the item; otherwise the base class decides,
     * and it handles the up button. The shuffle items leave processed false, so their return value
     * comes from the base class even though the mode has already changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            // goto_current_track only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist. Without one nothing changes and the base class
                // gets the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // Refresh first saves the scroll position and selection, then asks the manager to
            // rebuild the list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // The share text prefers the service's now-playing text, followed by the current
            // item's URI when it can be shared. For example, title T and URI u give the
            // listening_to text for T, a space and u. The no_track placeholder is never shared.
            // Without a loaded track the selected row is described instead, and an empty result
            // falls back to the app name.
            case R.id.share:
                String shareActionText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareActionText = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareActionText.length() > 0) {
                            shareActionText = shareActionText +" ";
                        }
                        shareActionText = shareActionText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareActionText = describeItem(
                            playlist.getCurrentItem());
                }
                if (shareActionText.length() == 0) {
                    shareActionText = getString(R.string.listening_to,
                            AppConfig.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareActionText);
                startActivity(intent);
                processed = true;
                break;
            default:
                break;
        }
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list scroll position, player state and current track each time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save list position (and some other state)
        savePlaylistState();

        activityPaused = false;
    }

    /**
     * Runs before each showDialog. For dialog 2 it copies the stored strings into the track-info
     * views. For dialog 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // Each section below follows one pattern: a non-empty value shows its heading,
                // divider line and text, while null or empty hides all three with GONE so no gap
                // remains.
                TextView textView = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text, so the title row
                    // never stays blank.
                    textView.setText(trackInfoTitle != null &&
                            trackInfoTitle.length() > 0?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the ScrollView knows how tall its content is.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream fetches stream metadata with LoadMetadataTask unless its URL failed
            // last time; in that case empty metadata is shown at once. A file reads its tags from
            // an asset or a file path. Each path stores its task, so cancelling dialog 3 can reach
            // it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    if (differsFromLastBadUrl(item.uri)) {
                        pendingTrackInfoItem = item;

                        // fetch stream metadata
                        Audio144577StreamInfoCallback listener =
                                new Audio144577StreamInfoCallback(this, item);
                        LoadMetadataTask downloader =
                                new LoadMetadataTask(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});

                        // The metadata task's callback continues from here, so no dialog swap
                        // happens now.
                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                } else {
                    pendingTrackInfoItem = item;

                    // file
                    Audio144577FileInfoListener listener =
                            new Audio144577FileInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask artworkTask = new AssetTrackInfoTask(
                                listener);
                        trackInfoTask = artworkTask;

                        // read metadata from the bundled asset
                        try {
                            // Asset paths are relative to the playlist's audio folder when it has
                            // one. For example, folder a and file b.mp3 give a/b.mp3.
                            String file = item.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            artworkTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, pending state is cleared and the
                            // basic title-and-description dialog is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio144577ShowBasicInfo(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(
                                listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel cleared it, the error runnable
                // is posted; it removes dialog 3 and shows a toast.
                if (handler != null) {
                    handler.post(new Audio144577ShowInfoError(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // make sure right item is checked based on saved state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // make sure repeat mode is right too
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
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
     * Handles the result of the storage permission request. pendingPermissionType holds the row
     * position here, and both pending values are cleared afterwards for every request code, the
     * unknown ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        // request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (requestCode)
        {
            case 1: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * stored status. EXPANDED starts a new expansion and SAVED loads the saved file with the
     * one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.resetTimer();

            PlaylistStatus status = Audio144577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live
     * ScrollView only while the dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service on every start and registers the three local receivers that onStop
     * unregisters; the null checks keep each receiver registered only once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);
        // The START action is bound only when neither a binding nor a pending bind exists. Player
        // type 0 is always sent, whatever playerType holds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // The controls are refreshed before binding completes, so they show the stopped state
        // until the service connects and refreshes them again.
        updatePlayerControls();
    }

    /**
     * Mirrors onStart. It unbinds both services and cancels cache syncing. It also unregisters the
     * receivers and drops cached views that the next start looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheServiceConnection);

        // An expandable playlist is saved only while the manager is neither saving nor expanding,
        // so a save here cannot overlap a running one.
        if (playlistExpandable) {
            if (!Audio144577_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // clean up receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base onCreate calls this before it looks for the toolbar, so the toolbar and controls
     * stub are found in audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as -1, are ignored before any playback starts.
     */
    @Override
    public void onPlaylistItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // music controls colors
    private void applyToolbarColors(int statusTextColor) {
        // -1 means no colour was given: the toolbar theme's primary text colour is used. If the
        // theme attribute cannot be resolved, the previous primaryColor stays.
        if (statusTextColor == -1) {
            int themeId = ThemeHelper.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                statusTextColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, themeId));
                primaryColor = statusTextColor;
            }
        } else {
            primaryColor = statusTextColor;
        }

        // secondaryColor starts equal to primaryColor and becomes the theme's secondary text
        // colour when the theme resolves. It tints the inactive shuffle and repeat indicators.
        secondaryColor = primaryColor;
        {
            int themeId = ThemeHelper.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                secondaryColor = ThemeHelper.getSecondaryTextColor(
                        ThemeHelper.createThemedContext(this, themeId), primaryColor);
            }
        }

        // The play, pause, prev and next icons are tinted with SRC_IN, so each keeps its shape and
        // takes the new colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode
                    .SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode
                    .SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode
                    .SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode
                    .SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The stored PLAYLIST_MODE name decides the mode, with SEQUENTIAL when nothing is stored.
     * valueOf throws for a name that matches no constant instead of returning null, so the
     * playlist and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // if no saved state then try playlist
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it and shows a
     * toast when text is given. Turning shuffle on always shuffles the local list. The service
     * list is shuffled only when it does not already have the same order as the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the playlist field; this.playlist below is the activity's list.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());

                // apply changes
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor. SHUFFLE keeps the current icon and
     * tints it with primaryColor, marking it as active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works like getShuffleMode with the REPEAT_MODE key and OFF as the default. The playlist and
     * service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // if no saved state then try playlist
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode instead of a
     * field on its playlist. The local list, the icon and the stored preference then follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());

                // apply changes
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor. The final setColorFilter decides the tint
     * that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeHelper.resolveColor(this,
                                    R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows only when playing is true and the service plays this list. For example, playing
     * true for another screen's list still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause =
                playing && isPlayingCurrentPlaylist()? true : false;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M) on; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the request, then on OK opens the system write-settings screen for this package,
     * and onActivityResult continues from there. The negative button, any other button or a cancel
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemIndex;
        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" +
                                "com.fenviren.teloletbuspariwisata"));
                        startActivityForResult(intent,
                                REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step after write-settings access. It asks for WRITE_EXTERNAL_STORAGE, first
     * explaining why when the system asks for a rationale. When the permission is already granted
     * it calls setAsRingtone at once and clears the pending values.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the request code set on
                                        // entry, so onRequestPermissionsResult maps the answer to
                                        // the right sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio144577.this,
                                                new String[]
                                        {
                                            Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE
                                        },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        } else {
            // request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Before starting SetRingtoneService, it checks for mounted external storage, a valid row, a
     * non-live item and, for type 1, a phone radio; each failure shows a toast instead. The
     * service receives the item, the playlist's audio folder and the type, and its broadcasts go
     * to SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string
                                                .unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCellularRadio() &&
                            type == 1) {
                        Toast.makeText(this,
                                R.string.
                                    unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    intent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this,
                    getString(R.string
                                    .unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
     * callers must pass one of these.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: "+ type);
    }

    /**
     * Builds the share text: the title, then any artist, album and year in parentheses separated
     * by commas, then the URI when it can be shared, all inside the listening_to text. For
     * example, title S, artist A, album B and no year give S (A, B). Without a title only the URI
     * is used, and an item with neither gives an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    result = title +" (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", "+ album;
                        }
                        if (hasYear) {
                            result += ", "+ year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", "+ year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Reuses one Toast, so a new message replaces the visible one instead of waiting behind it.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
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
     * Brings the seek bar, times, title and buttons in line with the service. With no service, or
     * with the service playing another list, it shows 0:00, the no_track title and play, stops the
     * blink and redraws the rows.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                hideBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // The seek bar range is the service's duration. A position or duration of -1 shows as
            // 0:00.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached, no text
                // is set or the text is the no_track placeholder. Other text, such as an error
                // message from the receiver, is kept.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(
                                getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration != -1?
                        TimeFormat.format(duration) : "0:00");

                // While playing, progressRunnable takes over and updates the bar once a second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only user drags seek, and only while the service
            // plays this list; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // handle seek bar changes
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {}
                    }
            );

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // It stops posting itself when playback stops, or once onStop has cleared the seek
            // bar. A position of -1 is passed to the bar as it is, with the label showing 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    String timeString;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeString = TimeFormat.format(currentPos);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // handle audio service events
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every event is ignored unless the service plays this screen's playlist, so
            // broadcasts for another list never touch these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra(
                            "com.fenviren.teloletbuspariwisata.extra.STATE");
                    intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped clears the position and blanks the title unless it is already
                        // the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            hideBlink();

                            if (statusText != null
                                    && !statusText.equals(getString(R
                                    .string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // indicate that we're loading with pause button
                            updatePlayPauseButtons(true);
                            hideBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlayerControls();

                            updatePlayPauseButtons(true);
                            hideBlink();
                            break;
                        }
                        // Paused keeps the play button and starts the blink on the current-time
                        // label.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(
                        action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra(
                            "com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text is blanked while
                    // the service is stopped and a real title is showing.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED".equals(
                        action)) {
                } else if ("com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // save list position and playback state
    private void savePlaylistState() {
        // A result of -1 from findFirstCompletelyVisibleItemPosition, for example when no row is
        // fully visible, is stored as 0. The values go to this activity's own preferences,
        // separate from the file returned by getPrefs.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context
                    .MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // apply changes
                    ed.commit();
                }
            }
        }
    }

    /**
     * The service counts as playing this list when both exist and isSamePlaylist agrees, in any
     * playback state. Most control updates check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, scrolls to the saved list
     * index and then runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio144577));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // when it is paused on a different list. A list that is playing, or paused on this
                // list, is left alone.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                // Without a pending auto-play, the flag reset below is skipped.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes, under a fixed name, so the modes
     * carry over between instances of this screen.
     */
    private SharedPreferences getPrefs() {
        String name = "com.fenviren.teloletbuspariwisata.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The playlist goes to the manager through its static setter rather than in the intent, and
     * SAVE is then requested for the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.action.SAVE", null,
                this, Audio144577_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
                "Audio144577_playlist.json");
        Audio144577_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The age limit in milliseconds goes to the manager together with the file name.
     * PlaylistManagerReceiver handles the resulting LOADED broadcast, and NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.action.LOAD", null,
                this, Audio144577_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
                "Audio144577_playlist.json");
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise
     * progressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Gives the manager an expander-built playlist, then asks it to expand the resource arrays and
     * save the result to the JSON file. The refresh progress stays until PLAYLIST_EXPANDED or an
     * expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio144577_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio144577/playlist_607742_417767_144577";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio144577_PlaylistManager.setLoadedPlaylist(playlistExpander.getPlaylist());
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio144577_track_files);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio144577_track_titles);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio144577_track_descriptions);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio144577_track_types);
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME",
                "Audio144577_playlist.json");
        intent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Selects the row, and when the adapter has an item there and the service is bound, hands over
     * the playlist and starts PLAY with that index. The selection changes even when nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null? (AudioItem)adapter.getItem(position)
                : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", position);

            startService(intent);

            // Cleared so that the next title update looks the view up again and
            // updatePlayerControls reloads the title from the service.
            trackTitleView = null;

            // make sure we're still bound so we are notified when the state
            // changes
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    // hands the loaded playlist to the audio service, keeping the current
    // track selected when the service is playing the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds this activity's playlist object, the index search
                // is skipped; if it holds a different list, nothing changes. For the same list,
                // the service's current index is kept when it still points at the service's
                // current item. Otherwise that item is looked up in the new list, first as an
                // object and then by URI.
                if (!servicePlaylist.isIdentical((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, service index 3 whose item no longer matches the current item,
                    // found at 5 in the new list by URI, selects 5. Neither search finding it
                    // leaves -1, and no index is set.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False when the cache service is missing or the name is empty; otherwise it checks the file
     * at the path the cache service gives.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // keeps the cache item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio144577 activity;

        /**
         * Walks every playlist item that has a cache entry until cancelled. An entry flagged as
         * downloaded loses the flag when cached playback is off or its file is gone. A DOWNLOADED
         * entry without the flag gains it, or falls back to NONE. With a service present it also
         * starts QUEUED downloads when auto-download is on and stops PLAYING or STREAMING entries
         * that are not the current item. It also sets the current item's state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity
                    .audioCacheService != null) {
                boolean playCachedFiles =
                        ConnectivityHelper.canPlayCachedFiles();
                boolean downloadMedia =
                        ConnectivityHelper.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentEqualsService =
                            activity.playlist.isSamePlaylist(activity
                                    .audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row matches it.
                    AudioItem currentItem = currentEqualsService ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int itemIndex;
                    int itemCount = activity.playlist.size();

                    for (itemIndex = 0;
                         itemIndex < itemCount &&
                                 !isCancelled(); itemIndex++) {
                        AudioItem audioItem =
                                activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean currentEqualsItem =
                                    audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService
                                    .hasItem(fileUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService
                                                .getItem(fileUri);
                                if (cacheItem.downloaded) {
                                    boolean hasDownloadedFile = playCachedFiles
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (!hasDownloadedFile) {
                                        activity.audioCacheService
                                                .setDownloadedFlag(fileUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState
                                                .DOWNLOADED) {
                                    boolean hasDownloadedFile = playCachedFiles
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (hasDownloadedFile) {
                                        activity.audioCacheService
                                                .setDownloadedFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(fileUri,
                                                        CacheItem
                                                                .CacheState
                                                                .NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState
                                        cacheState = cacheItem
                                        .state;

                                if (downloadMedia && cacheState == CacheItem.CacheState
                                        .QUEUED) {
                                    // start queued download
                                    if (audioItem.isCacheable() &&
                                            !audioItem.streamType.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState
                                        .PLAYING ||
                                        cacheState == CacheItem.CacheState
                                                .STREAMING) &&
                                        (!currentEqualsService ||
                                                !currentEqualsItem)) {
                                    activity.audioCacheService
                                            .setStatus(fileUri,
                                                    CacheItem.CacheState
                                                            .STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            if (currentEqualsService && currentEqualsItem) {
                                // audio service owns player state, audio cache
                                // service owns cache state
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService
                                        .isPaused()) {
                                    cacheState =
                                            CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused: the current item's entry is left
                                    // as it is.
                                    continue;
                                }

                                activity.audioCacheService.setStatus(
                                        fileUri, cacheState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and state are checked. continue
                    // skips entries that need no change, so cacheChanged is set only when
                    // something was written.
                    int itemIndex;
                    int itemCount = activity.playlist.size();
                    for (itemIndex = 0; itemIndex < itemCount &&
                            !isCancelled(); itemIndex++) {
                        AudioItem audioItem =
                                activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (activity.audioCacheService
                                    .hasItem(fileUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService
                                                .getItem(fileUri);
                                if (cacheItem.downloaded) {
                                    boolean hasDownloadedFile = playCachedFiles &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (hasDownloadedFile) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setDownloadedFlag(fileUri, false);
                                } else {
                                    if (cacheItem.state !=
                                            CacheItem.CacheState
                                                    .DOWNLOADED) {
                                        continue;
                                    }
                                    boolean hasDownloadedFile = playCachedFiles &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (hasDownloadedFile) {
                                        activity.audioCacheService
                                                .setDownloadedFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            if (!isCancelled() && cacheChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Needs the time view to have been looked up already; otherwise neither the blink nor the
     * visibility is touched.
     */
    private void hideBlink() {
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static helpers that let other classes in the package reset these fields; the values they
     * return are constants.
     */
    static int resetTrackInfoScroll(Audio144577 audio) { audio.trackInfoScrollY = 0; return 0; }
    static AudioItem clearTrackInfoItem(Audio144577 audio) { audio.pendingTrackInfoItem = null; return null; }
    static InfoLoadTask clearTrackInfoTask(Audio144577 audio) { audio.trackInfoTask = null; return null; }
    /**
     * Routes stream metadata results into showTrackInfo.
     */
    static void showStreamInfo(Audio144577 audio, AudioItem item, StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Clears the task and pending item at once. It then posts a step to the main thread that swaps
     * progress dialog 3 for dialog 2, filled from the item and the metadata with the scroll reset.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * For real metadata, the title is the item title, two line separators and the stream title
     * when that is non-empty. The stream text lists online status, listeners, peak, maximum and
     * bitrate, one per line, and a status of 0 reads as offline. Null or empty metadata keeps only
     * the item title. The tag fields are always blanked and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata result) {
        String customText;
        if (result != null &&
                result != StreamMetadata.empty()) {
            String x = System.getProperty("line.separator");

            // title
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title +x+x+ result
                        .getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // shoutcast info
            customText = getString(result.status ==
                            0 ?
                            R.string
                                    .metadata_status_offline :
                            R.string.metadata_status_online) +x+
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) +x+
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) +x+
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) +x+
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = item.title;
            customText = "";
        }

        // reset track info variables
        trackInfoShoutcast = customText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Null URIs count as not differing, so no fetch starts for them and empty metadata is shown.
     */
    private boolean differsFromLastBadUrl(String uri) {
        return uri != null && !uri.equals(lastBadStatusUrl);
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it reaches onSaveInstanceState and
     * the later comparisons with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Handles the manager's broadcasts for this screen. LOADED and EXPANDED replace the playlist
     * with the manager's loaded one and apply the stored modes. NOT_LOADED starts an expansion,
     * and an expanding error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Decided before the playlist field is replaced: the service is updated when it
                // has no list, or when it holds the list shown until now.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio144577_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again right away. An expanded one is not saved here,
                    // since the EXPAND request already asked the manager to save after expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();
                    // A track paused on the new list starts the blink, as on service connection.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHandler != null) {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                expandPlaylist();
            } else if ("com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                        Audio144577_PlaylistManager
                                .getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.fenviren.teloletbuspariwisata.Audio144577.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
