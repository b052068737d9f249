/*
 * Runs an audio playlist screen that lists tracks from resource arrays and steers a bound
 * AudioService with start intents for play, pause, stop, previous and next. Local broadcasts flow
 * back: AudioServiceReceiver turns playback state into seek bar, time, title and button updates,
 * and PlaylistManagerReceiver installs playlists that Audio144579_PlaylistManager loads or
 * expands. The playlist field is shared with the service, and syncServicePlaylist and the service
 * connection decide which Playlist object both sides hold. onStart binds both services and
 * registers the receivers, and onStop undoes each step. Context-menu actions set sounds after
 * permission grants, share text, show track info or drive AudioCacheService.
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
 * Listener roles: onClick serves the control buttons wired in onCreate, onPlaylistItemClicked
 * plays a tapped row, and onCreateItemContextMenu builds the per-row menu whose groups
 * onContextItemSelected dispatches on. Most state lives in the instance fields declared near the
 * end of the class.
 */
public class Audio144579 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance and survives recreation;
     * isParentReachable is its only caller here.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker(); // to check if parent activity is reachable
    /**
     * Set by onToolbarSwatchReady when it delivers a palette color other than -1, and painted on
     * the music controls background there; it keeps its default of 0 until then.
     */
    private int toolbarColor;

    // Local broadcast manager and broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart registers a new
     * receiver only when the field is null, and onStop unregisters it and sets it back to null, so
     * a start after a stop registers again instead of doubling up.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // async task to sync playlist items with cache
    private CacheSyncTask cacheSyncTask;

    // extras for start intents
    private static final String EXTRA_TRACK_INDEX = "com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX";
    /**
     * Every play or start intent built in this class sends 0 under this key.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE";
    /**
     * Unlike the other two keys, this one carries no package prefix; onCreate reads it from the
     * launching intent only on a fresh launch.
     */
    private static final String EXTRA_AUTO_PLAY = "fromNotification";

    // request codes for ringtone writing permission
    private static final int REQUEST_CODE_RINGTONE = 1;
    /**
     * Each request code pairs with one RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
     * setRingtoneWithPermission and onRequestPermissionsResult both switch on this mapping, and
     * pendingRequestCode carries the code across the write-settings and permission round trips.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    // request code for write settings permission activity
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while metadata loads: onPrepareDialog for this ID launches the loader
     * task, and showTrackInfo removes this dialog before showing DIALOG_TRACK_INFO. Both IDs go
     * through the managed-dialog calls showDialog and removeDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // BroadcastReceiver to watch for playback-related broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each local broadcast matching the filter onStart builds. The
         * views it touches can be null when the controls layout did not inflate or after onStop
         * cleared them, hence the null checks around seekBar and statusText.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react when the service is playing this activity's playlist
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf needs the extra to name a PlaybackState constant exactly; a missing
                // extra or an unknown name throws instead of reaching the default branch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing already shows the pause button and resets progress to 0:00, and
                    // the title is pulled from the service directly rather than waiting for a text
                    // broadcast.
                    case Preparing:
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
                        // Stopped resets the seek bar, shows the play button and stops the
                        // paused-time blinking, which could otherwise leave the time label
                        // invisible.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // clear track title if nothing is playing
                        if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false)
                        {
                            // A title that already reads the no_track placeholder is left as is;
                            // any other text, such as the last track's title, is blanked.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls rereads duration and position from the service and posts
                        // progressUpdater, which then advances the seek bar every 1000 ms while
                        // isPlaying stays true.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused keeps the position on screen but blinks the current-time label
                        // until the next Preparing, Playing or Stopped state calls stopBlinking.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the playlist's
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied as seek bar progress against the maximum
                    // updateControls set from getDuration; a missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT");
                // A null or empty text turns into the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // the service reports the last text after playback stopped; clear it then
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false)
                    {
                        // Example: after a stop the service reports its last title; with the
                        // service in Stopped state and a title other than the placeholder on
                        // screen, the text becomes empty instead.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED".equals(action)) {
                // not handled
            }
            else if ("com.fenviren.teloletbuspariwisata.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // A null message leaves the current title in place.
                    setTrackTitle(errorMsg);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set successfully
            }
            else if ("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR".equals(action)) {
                // error setting ringtone
            }

        }
    }

    /**
     * LOADED and EXPANDED both take the static current playlist from Audio144579_PlaylistManager,
     * reapply the saved repeat and shuffle modes and hand it to the service; NOT_LOADED falls back
     * to expanding, and an expand error only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Mark whether the service should take over the loaded playlist
                boolean shouldPlay = true;
                // Computed against the old playlist before it is replaced: shouldPlay is false
                // when no service is bound or the service holds a playlist that is not the same as
                // this activity's, and stays true when the service has none or the same one.
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     audioService.getPlaylist().isSamePlaylist(playlist) == false))
                {
                    shouldPlay = false;
                }

                // preserve repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The saved modes override whatever values the loaded playlist carried, keeping
                // the user's last choice from preferences.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the loaded playlist from the playlist manager
                Playlist loadedPlaylist = Audio144579_PlaylistManager.getCurrentPlaylist();

                // Make sure a playlist was loaded
                if (loadedPlaylist != null) {
                    // The field must point at the loaded object before syncServicePlaylist runs,
                    // since that method's identity check compares the service playlist against
                    // this field.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Only the LOADED path saves right away; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (shouldPlay) {
                        // shouldPlay can only be true with a bound service, so audioService is
                        // non-null here; syncServicePlaylist above may already have made the same
                        // setPlaylist call.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Restarts the paused-time blink when the newly installed playlist is the one
                    // the service holds in Paused state.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the tracks are expanded from resources instead;
                // expandPlaylist also starts the refresh spinner that PLAYLIST_EXPANDED later
                // stops.
                expandPlaylist();
            }
            else if ("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mark whether the service should take over the expanded playlist
                boolean shouldPlay = true;
                // Same rule as the LOADED branch, compared against the playlist held before the
                // expanded one replaces it.
                if (audioService == null ||
                    (audioService.getPlaylist() != null &&
                     audioService.getPlaylist().isSamePlaylist(playlist) == false))
                {
                    shouldPlay = false;
                }

                // preserve repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get the loaded playlist from the playlist manager
                Playlist loadedPlaylist = Audio144579_PlaylistManager.getCurrentPlaylist();

                // Make sure a playlist was loaded
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // No savePlaylist call follows here, since expandPlaylist sent
                    // SAVE_AFTER_EXPANDING as true.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Whether or not the playlist loaded properly, the refresh cycle is over
                stopRefreshProgress();
            }
            else if ("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing
            }
            else if ("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Load the status code from the intent
                String statusStr =
                    intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS");
                // A missing status extra is ignored; a present one must name a PlaylistStatus
                // constant or valueOf throws.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    // Perform the handler for the status code
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand failure clears the spinner, since expanding is what
                            // starts it; save and load errors leave the UI unchanged.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Builds the "listening to" text for sharing a track
    private String buildTrackDescription(AudioItem audioItem)
    {
        // Builds the share caption as the title, then an optional parenthesized list of artist,
        // album and year, then the URI when hasShareableUri allows it. Example: title Intro,
        // artist Band, no album, year Y gives Intro (Band, Y); with no title but a URI, the URI
        // alone is used.
        String trackDescription = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                trackDescription = audioItem.title;
                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and commas go only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackDescription += album;
                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        }
                        else {
                            // hasYear must be true if we're in here
                            trackDescription += year;
                        }
                    }
                    trackDescription += ")";
                }
                // The space before the URI is added only when text already precedes it.
                if (audioItem.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // Without a title the URI stands in; with neither, the description stays empty.
                trackDescription = audioItem.uri;
            }
        }

        // An empty description returns an empty string rather than a bare listening_to text,
        // letting callers substitute the app name.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Storage gate before setting a sound, reached after canWriteSettings passed: it needs
     * WRITE_EXTERNAL_STORAGE. With the grant it calls setAsSound at once; without it, it asks for
     * the permission, possibly after a rationale dialog, and leaves the request code and track
     * index in fields for onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestId, int index)
    {
        // Save parameters in class fields so they can be retrieved later when
        // requesting the permission, if necessary
        pendingRequestCode = requestId;
        // pendingRingtoneType receives the track index here, which onRequestPermissionsResult
        // later passes on as setAsSound's itemIndex.
        pendingRingtoneType = index;

        // Check if we can write to the external storage
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Possibly show a dialog explaining why we need to write to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog defers the system request until the user taps OK; any other
                // button or a cancel drops the pending request.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request uses pendingRequestCode as read when the button
                                    // is tapped; the result comes back to
                                    // onRequestPermissionsResult under that code.
                                    ActivityCompat.requestPermissions(Audio144579.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            }
            else {
                // Without a rationale the system dialog appears directly, tagged with requestId so
                // the result handler knows which sound type to set.
                ActivityCompat.requestPermissions(Audio144579.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestId);
            }
            // Returning here keeps pendingRequestCode and pendingRingtoneType set, because the
            // grant result arrives later and needs both.
            return;
        }

        // We have permission to write to the external storage
        switch (requestId) {
            // Each request code maps to its RingtoneManager type; an unknown code sets nothing.
            case REQUEST_CODE_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // We've started the request, so clear params
        pendingRequestCode = -1;
        // setAsSound only starts a service or shows a toast, so the request is already handed off
        // and the pending fields can be reset.
        pendingRingtoneType = -1;
    }

    @Override
    public void onPlaylistItemClicked(int index)
    {
        // ignore invalid indexes
        if (index < 0) {
            // Negative values such as RecyclerView.NO_POSITION, which is -1, are dropped before
            // touching the playlist.
            return;
        }

        // play selected track
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's ID is the track index and its group number picks the action, which
     * onContextItemSelected decodes; the group numbers used here (1 to 4 and 6) must match the
     * cases there. The track info entry appears only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // make sure we have a playlist and that it has the current index
        if (playlist == null || playlist.isValidIndex(index) == false) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        // set the context menu header title
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(Menu.NONE + 6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a telephony radio, as
        // isPhoneAvailable reports it.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(Menu.NONE + 1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(Menu.NONE + 2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(Menu.NONE + 3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(Menu.NONE + 4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The analytics name comes from the activity title resource; the type is the fixed string
     * Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio144579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names are read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The write-settings screen returns no grant result, so canWriteSettings is checked again.
     * When it now passes and a request is pending, the flow moves on to the storage permission
     * step with the saved request code and track index; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle result of write settings permission activity. There's no
        // dialog result here, so check whether settings can be written now.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Proceed to the storage permission check
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored; buttons are matched by ID, so any view sharing one of these IDs
        // triggers the same action.
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the service this playlist, resets its start position to 0 and starts playback
        // at the playlist's current index, or 0 when there is no playlist. Nothing happens while
        // the service is unbound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                    (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop go to the service whichever playlist it holds; they do nothing while
            // it is unbound.
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, previous goes through the service; otherwise
            // only the local selection moves back and rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // just move to previous item on the selected playlist
                if (playlist != null) {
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
        }
        else if (id == R.id.next) {
            // Same split as previous, with the local move tagged AdvanceReason.MANUAL.
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // just move to next item on the selected playlist
                if (playlist != null) {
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
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved preference, not the playlist field, so it flips whatever
            // was last persisted: SEQUENTIAL becomes SHUFFLE, anything else becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle order: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and
            // announced with a toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // Rotate through the repeat modes
            switch (repeatMode) {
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

    /**
     * Item IDs carry the track index set in onCreateItemContextMenu; -1 marks an item from
     * elsewhere, which goes to super. The group ID then picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();    // this is stored as index in playlist
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean handled = false;
        switch (groupId) {
            // Groups 1 to 3 set a sound: with write-settings access they go straight to the
            // storage permission step; otherwise the rationale dialog sends the user to the system
            // settings screen first and onActivityResult resumes the flow.
            case Menu.NONE + 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    }
                    else {
                        showWriteSettingsRationale(REQUEST_CODE_RINGTONE, trackIndex);
                    }
                }
                break;
            case Menu.NONE + 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
                    }
                    else {
                        showWriteSettingsRationale(REQUEST_CODE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case Menu.NONE + 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_ALARM, trackIndex);
                    }
                    else {
                        showWriteSettingsRationale(REQUEST_CODE_ALARM, trackIndex);
                    }
                }
                break;
            // Share builds a caption from the item, falling back to the app name; a missing
            // playlist or item shows a toast and sends nothing, and the method still returns true.
            case Menu.NONE + 4:
                if (shareEnabled) {
                    Intent intent = null;

                    // make sure we have a playlist and that it has the current index
                    String caption;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            caption = buildTrackDescription(audioItem);
                            if (caption.length() == 0) {
                                caption = getString(R.string.listening_to,
                                    AppConfig.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, caption);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info stores the item for onPrepareDialog, which starts the metadata lookup
            // when the progress dialog is shown.
            case Menu.NONE + 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.streamType.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Cache play works only for cacheable, non-live items. It builds a pending play intent
            // for the service, carrying the track index, playlist ID, manager prefix, optional
            // title and a pending load intent, and gives it to the cache service as the autoplay
            // intent of the download.
            case Menu.NONE + 11:    // play cached item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && audioItem.streamType.isLiveStream() == false) {
                            // Get unique ID for pending intent
                            int pendingIntentId = RequestCodeGenerator.next();
                            Playlist audioServicePlaylist = playlist;
                            String title = audioItem.title;

                            // Create play intent
                            Intent playIntent = new Intent("com.fenviren.teloletbuspariwisata.audio.action.PLAY", null,
                                this, AudioService.class);

                            // Add play intent extras
                            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (audioServicePlaylist != null) {
                                playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID",
                                    audioServicePlaylist.id);
                            }
                            playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio144579_PlaylistManager.getActionPrefix());
                            if (title != null && title.isEmpty() == false) {
                                playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", title);
                            }

                            // Set load intent
                            Intent loadIntent = Audio144579_PlaylistManager.createLoadIntent(this, "Audio144579_playlist.json");
                            // The load intent is built by the playlist manager for the same JSON
                            // file this activity saves to, and, like the play intent, gets its own
                            // request code from RequestCodeGenerator so it is not matched with an
                            // earlier PendingIntent.
                            playIntent.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            // Package play intent in a pending intent
                            PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this,
                                pendingIntentId,
                                playIntent,
                                0
                            );

                            // With the cache service bound the request is a direct call; otherwise
                            // a DOWNLOAD start intent carries the URI, autoplay true and the
                            // pending play intent.
                            if (pendingPlayIntent != null) {
                                // Send pending intent to cache service
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingPlayIntent
                                    );
                                }
                                else {
                                    Intent downloadIntent =
                                        new Intent(
                                            "com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                        );
                                    downloadIntent.putExtra(
                                        "com.fenviren.teloletbuspariwisata.extra.FROM_URI",
                                        audioItem.uri
                                    );
                                    downloadIntent.putExtra(
                                        "com.fenviren.teloletbuspariwisata.extra.AUTOPLAY",
                                        true
                                    );
                                    downloadIntent.putExtra(
                                        "com.fenviren.teloletbuspariwisata.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent
                                    );
                                    startService(downloadIntent);
                                }
                                // handled is set only after a pending intent was handed over; a
                                // null pending intent shows a toast instead.
                                handled = true;
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download mirrors cache play without autoplay: a direct call when bound, else a
            // DOWNLOAD intent with autoplay false.
            case Menu.NONE + 12:    // download cached item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && audioItem.streamType.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent =
                                    new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.fenviren.teloletbuspariwisata.extra.FROM_URI",
                                    audioItem.uri
                                );
                                downloadIntent.putExtra(
                                    "com.fenviren.teloletbuspariwisata.extra.AUTOPLAY",
                                    false
                                );
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // This group calls cancelDownload for the item's URI, and only while the cache service
            // is bound; unlike its neighbours it has no start-intent fallback.
            case Menu.NONE + 13:    // add to cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track and count as handled.
            case Menu.NONE + 14:    // play track
            case Menu.NONE + 15:
                playTrack(trackIndex);
                handled = true;
                break;
            case Menu.NONE + 16:    // pause track
                // Pause and stop act only when the chosen row is the service's current track in
                // the same playlist; the start position is reset and resume turned off first.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent serviceIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case Menu.NONE + 17:    // stop track
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    Intent serviceIntent =
                        new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case Menu.NONE + 18:    // rewind cached item
                // Rewind: for the track the service is on, it seeks to 0 and resets cached
                // progress; for any other track it only resets cached progress, which needs the
                // bound cache service.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        updated = true;
                    }

                    // Update UI here instead of waiting for a cache broadcast
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case Menu.NONE + 19:    // delete cached item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Delete calls the bound cache service directly or falls back to a
                            // DELETE start intent carrying the URI.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent =
                                new Intent("com.fenviren.teloletbuspariwisata.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.fenviren.teloletbuspariwisata.extra.FROM_URI",
                                audioItem.uri
                            );
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Groups not listed go to super; every listed group returns true even when its
                // guards let nothing happen.
                return super.onContextItemSelected(item);
        }

        if (handled) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Wires the controls, restores dialog and refresh state, and then either builds the playlist
     * at once or waits for the playlist manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio144579_activity_title);

        // Resolve the music controls ViewStub and display it
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls ViewStub is inflated once here; NO_ID makes the inflated root keep the ID
        // from its own layout, and a null inflation result hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Cache some references to views from the inflated ViewStub layout
        if (playButton == null) {
            // Play and pause keep field references because updatePlayPauseButtons toggles their
            // visibility often; the other buttons only need their listener.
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
        ImageButton iBtn = (ImageButton) findViewById(R.id.prev);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }
        iBtn = (ImageButton) findViewById(R.id.next);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }

        // Playlist icons for repeat and shuffle mode
        iBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }
        iBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // Set the LayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get theme color
        if (appNameId == -1) {
            // appNameId starts at -1 and is resolved once; the share caption fallback passes it to
            // AppConfig.getAppName.
            appNameId = AppConfig.getAppNameId(this);
        }

        // Restore instance state
        boolean restoringState = false;
        // Restores what onSaveInstanceState wrote under the same keys; a key renamed on one side
        // must be renamed on the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringState records that a track info lookup was in flight, which later makes the
            // playlist load use a max age of 0.
            if (pendingTrackInfoItem != null) {
                restoringState = true;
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
                // Shows the saved title at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            // refreshInProgress may be true while the menu does not exist yet; onCreateOptionsMenu
            // starts the spinner from it.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh launch; after recreation savedInstanceState is non-null
        // and the autoplay request is not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);
        }

        // Always start with autoPlayPending = false
        autoPlayPending = false;

        // Initialize the playlist
        if (Audio144579_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Runs only when the playlist manager is idle. An expandable playlist is loaded from
            // its saved JSON file through the manager and arrives by broadcast; otherwise it is
            // built here from resource arrays and shown at once.
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio144579_track_types,
                    R.array.Audio144579_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;       // enable button
                // only accept a saved playlist younger than 24h, unless restoring the track info dialog
                long maxAgeMilliseconds =
                    ((showingTrackInfo == false && restoringState == false) ?
                        (60 * 60 * 24 * 1000L) : 0L);
                // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; 0 is passed instead when the track
                // info dialog was showing or being fetched.
                loadPlaylistWithMaxAge(maxAgeMilliseconds);
            }
            else {
                // create playlist the standard way
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio144579/playlist_607742_417767_144579";

                // The tracks expander takes the files, titles, descriptions and types arrays, the
                // saved modes and this class name as owner, and then produces the playlist
                // synchronously.
                Playlist.PlaylistExpander tracksExpander = expander.withResources(
                    this,
                    R.array.Audio144579_track_files,
                    R.array.Audio144579_track_titles,
                    R.array.Audio144579_track_descriptions,
                    R.array.Audio144579_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getSavedShuffleMode();
                tracksExpander.repeatMode = getSavedRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.getPlaylist();

                // populate UI
                refreshList();
            }
        }
        else {
            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // launch recomputes the flags, because a restore already read them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio144579_track_types,
                        R.array.Audio144579_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu may not exist yet, in which case startRefreshProgress only sets
            // refreshInProgress for onCreateOptionsMenu to act on.
            if (Audio144579_PlaylistManager.isExpanding(this)) {
                // start progress on refresh action
                startRefreshProgress();
            }
        }

        // Set the hardware volume controls to control music streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create Banner Ad
        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation keeps its default of -1 when no display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply toolbar coloring from theme
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // DIALOG_TRACK_INFO keeps its inflated view in trackInfoView, so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll position.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Get layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);

                // Get custom layout
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Get in-app dialog builder
                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this);

                // set title, custom layout, and buttons
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Both OK and cancel clear showingTrackInfo, which onPrepareDialog and
                            // onSaveInstanceState check before touching the view.
                            showingTrackInfo = false;
                        }
                    }
                );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                // Create and return the in-app dialog
                return builder.create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader task and removes the dialog so
                // the next request builds a fresh one; with no task running, cancel leaves the
                // fields untouched.
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel the task
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                return dialog;
        }
        // Unknown IDs go to the base activity.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem settingsMenu = menu.findItem(R.id.share);
            if (settingsMenu != null) {
                settingsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (settingsMenu != null) {
                    settingsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    settingsMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a refresh requested
        // before the menu existed starts its spinner now. Without it, refreshMenuItem is null and
        // the spinner methods only track the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout when delayed ad loading fires.
        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancel the track info task if it is still running
        if (trackInfoTask != null) {
            // The running track info task is cancelled so its callback does not show a dialog on a
            // destroyed activity; the service reference is dropped since onStop already unbound
            // it.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList scrolls back to it
                // when the new playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String caption = "";
                String trackDescription;
                AudioItem audioItem;

                // With a track loaded in the service, the caption uses the service's now-playing
                // text and its current item's URI, whatever playlist it plays; otherwise it
                // describes this playlist's current item.
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Take the track description from the now playing text
                    trackDescription = audioService.getNowPlayingText();
                    if (trackDescription != null && trackDescription.length() > 0 &&
                        trackDescription.equals(getString(R.string.no_track)) == false)
                    {
                        caption = getString(R.string.listening_to, trackDescription);
                    }

                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (caption.length() > 0) {
                            caption += " ";
                        }
                        caption += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    caption = buildTrackDescription(audioItem);
                }

                // An empty caption falls back to listening_to with the app name.
                if (caption.length() == 0) {
                    caption = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, caption);
                startActivity(intent);

                handled = true;
                break;
            // This item only shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so super also receives them after the mode is
            // set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one nothing is set and super receives the
                // item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled == false) {
            return (super.onOptionsItemSelected(item));
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        // savePlaylistState writes the list position and player state to the activity's
        // preferences each time the screen is paused.
        super.onPause();

        // Save the list position and player state
        savePlaylistState();

        // retainingInstance goes back to false here and is set to true only in
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Android calls this each time a managed dialog is shown, so both branches redo their work
        // on every showDialog.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is true and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tView;
                View hView;
                View lView;

                // Title Text
                tView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tView.setText(trackInfoTitle);
                    }
                    else {
                        tView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist (Text View)
                hView = trackInfoView.findViewById(R.id.artist_heading);
                lView = trackInfoView.findViewById(R.id.artist_line);
                tView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text together, or
                // hides all three when the value is empty; fillTrackInfo leaves artist, album and
                // year empty, so those sections stay hidden for its results.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hView != null) {
                        hView.setVisibility(View.VISIBLE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.VISIBLE);
                    }
                    if (tView != null) {
                        tView.setText(trackInfoArtist);
                        tView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (hView != null) {
                        hView.setVisibility(View.GONE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.GONE);
                    }
                    if (tView != null) {
                        tView.setVisibility(View.GONE);
                    }
                }

                // Album (Text View)
                hView = trackInfoView.findViewById(R.id.album_heading);
                lView = trackInfoView.findViewById(R.id.album_line);
                tView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hView != null) {
                        hView.setVisibility(View.VISIBLE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.VISIBLE);
                    }
                    if (tView != null) {
                        tView.setText(trackInfoAlbum);
                        tView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (hView != null) {
                        hView.setVisibility(View.GONE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.GONE);
                    }
                    if (tView != null) {
                        tView.setVisibility(View.GONE);
                    }
                }

                // Year (Text View)
                hView = trackInfoView.findViewById(R.id.year_heading);
                lView = trackInfoView.findViewById(R.id.year_line);
                tView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hView != null) {
                        hView.setVisibility(View.VISIBLE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.VISIBLE);
                    }
                    if (tView != null) {
                        tView.setText(trackInfoYear);
                        tView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (hView != null) {
                        hView.setVisibility(View.GONE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.GONE);
                    }
                    if (tView != null) {
                        tView.setVisibility(View.GONE);
                    }
                }

                // ShoutCast Information (Text View)
                hView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lView = trackInfoView.findViewById(R.id.shoutcast_line);
                tView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section shows the status, listener and bitrate lines fillTrackInfo built
                // from stream metadata; it stays hidden when no metadata was available.
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0)
                {
                    if (hView != null) {
                        hView.setVisibility(View.VISIBLE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.VISIBLE);
                    }
                    if (tView != null) {
                        tView.setText(trackInfoShoutcast);
                        tView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (hView != null) {
                        hView.setVisibility(View.GONE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.GONE);
                    }
                    if (tView != null) {
                        tView.setVisibility(View.GONE);
                    }
                }

                // Description (Text View)
                hView = trackInfoView.findViewById(R.id.description_heading);
                lView = trackInfoView.findViewById(R.id.description_line);
                tView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (hView != null) {
                        hView.setVisibility(View.VISIBLE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.VISIBLE);
                    }
                    if (tView != null) {
                        tView.setText(trackInfoDescription);
                        tView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll restore is posted so it runs after the dialog lays out the
                        // new text; trackInfoScrollY is 0 for a fresh dialog and the saved offset
                        // after recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (hView != null) {
                        hView.setVisibility(View.GONE);
                    }
                    if (lView != null) {
                        lView.setVisibility(View.GONE);
                    }
                    if (tView != null) {
                        tView.setVisibility(View.GONE);
                    }
                }
            }

        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams query stream metadata in a LoadMetadataTask, unless the URI is null
                // or equals lastBadStatusUrl, in which case the dialog shows at once with empty
                // metadata.
                if (audioItem.streamType.isLiveStream()) {
                    if (differsFromLastBadUrl(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Audio144579StreamInfoCallback streamInfoReceiver = new Audio144579StreamInfoCallback(this, audioItem);

                        // Launch task to get stream metadata
                        LoadMetadataTask task = new LoadMetadataTask(streamInfoReceiver);
                        // trackInfoTask is kept so cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;
                // Files and assets go through a file info listener instead; assets are opened by
                // path, and other URIs go to FileTrackInfoTask as strings.
                Audio144579FileInfoListener fileInfoReceiver = new Audio144579FileInfoListener(this, audioItem);

                // Launch task to get artist and album metadata
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(fileInfoReceiver);
                    trackInfoTask = task;
                    try {
                        String audioChild = audioItem.uri;
                        String audioFolder = playlist != null ? playlist.audioFolder : null;
                        // The asset path joins a non-empty audio folder and the URI with a slash:
                        // folder tracks and URI song.mp3 give tracks/song.mp3; a null or empty
                        // folder uses the URI alone.
                        String assetPath = (audioFolder != null && "".equals(audioFolder) == false) ?
                            audioFolder + "/" + audioChild : audioChild;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened clears the task and item and falls back
                        // to basic info, posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio144579ShowBasicInfo(this, audioItem));
                        }
                        return;
                    }
                }

                FileTrackInfoTask task = new FileTrackInfoTask(fileInfoReceiver);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // no item to query
            if (handler != null) {
                // With no pending item an error runnable is posted to the handler instead.
                handler.post(new Audio144579ShowInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu items from the saved preferences each time the menu is prepared, so the
     * checks follow toggles made with the indicator buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set initial shuffle mode
        MenuItem shuffleModeTopMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeTopMenu != null) {
            SubMenu subMenu = shuffleModeTopMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                int menuItemId;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set initial repeat mode
        MenuItem repeatModeTopMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeTopMenu != null) {
            SubMenu subMenu = repeatModeTopMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                int menuItemId;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each sound request succeeds only with a non-empty result whose first entry is granted;
        // pendingRingtoneType then supplies the track index.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes go to super, and the pending fields below are cleared for those codes as
            // well.
            default:
                // Callback not handled by this method, pass to super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset permission request params
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // if the playlist is expandable, refresh it if needed
        if (playlistExpandable) {
            // For expandable playlists the ad timer is reset and the manager's last status picks
            // the refresh: EXPANDED expands again, SAVED reloads with the one-day max age, and any
            // other status does nothing.
            AdBanner.resetTimer();
            PlaylistStatus playlistStatus = Audio144579_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(60 * 60 * 24 * 1000L);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets retainingInstance, which onPause clears again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so a null read in onCreate means no
        // lookup was in flight.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Capture dialog ScrollView state while dialog still exists
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset has to be read here while the dialog view still exists; after
            // recreation onPrepareDialog posts it back.
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save filled fields of track info dialog so they're available
        // if the dialog has to be recreated due to a screen rotation
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshInProgress is true only when a spinner was requested before the menu existed, so
        // that pending request is what survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The cache service is bound on every start and unbound unconditionally in onStop, keeping
        // the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Load preferred playback type value
        playbackType = PodcastPreferences.getPlayerType(this);

        // See if service is already bound to this instance; if not, start and bind to it
        if (serviceBound == false && serviceBindRequested == false) {
            // serviceBindRequested blocks a second bind while the first has not connected yet;
            // onStop unbinds if either flag is set.
            serviceBindRequested = true;
            Intent startIntent =
                new Intent("com.fenviren.teloletbuspariwisata.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A new receiver object is created here each time, since an
        // unregistered receiver is dropped in onStop.
        if (audioServiceReceiver == null) {
            // The filter lists the five service actions AudioServiceReceiver handles; a new action
            // has to be added both here and in onReceive.
            IntentFilter audioServiceFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenviren.teloletbuspariwisata.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter audioPlaylistFilter = new IntentFilter("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioPlaylistFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioPlaylistFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioPlaylistFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioPlaylistFilter.addAction("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.broadcast.ERROR");
            audioPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audioPlaylistFilter);
            }
        }

        // Update play/pause button visibility and other UI elements
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unbinding the cache service mirrors the bind in onStart.
        unbindService(cacheServiceConnection);

        // Save an expandable playlist unless the playlist manager is still busy with it
        if (playlistExpandable && Audio144579_PlaylistManager.isSavingOrExpanding(this) == false) {
            // An expandable playlist is saved on each stop, unless the manager is already saving
            // or expanding.
            savePlaylist();
        }

        // Cancel pending async tasks, so they don't hold references to activity
        if (cacheSyncTask != null) {
            // The sync task is cancelled so its loops, which check isCancelled between items, stop
            // early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Whether bound or still binding, the connection is released and both flags reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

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
        // Dropping seekBar also ends the progressUpdater loop, which reposts itself only while
        // seekBar is non-null; both views are looked up again when next needed.
        seekBar = null;

        // Clear properties that indicate that a refresh is in progress
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int tintColor)
    {
        // Apply palette color directly to music control background
        if (paletteColor != -1) {
            // -1 means no palette color; the tint is applied to the icons either way.
            toolbarColor = paletteColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(tintColor);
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

    // Entry point for the track info receivers, which live in their own files
    static int resetTrackInfoScroll(Audio144579 activity) { activity.trackInfoScrollY = 0; return 0; }
    /**
     * These helpers return a constant so callers can use them in expressions; each only clears or
     * resets one field of the given activity.
     */
    static AudioItem clearTrackInfoItem(Audio144579 activity) { activity.pendingTrackInfoItem = null; return null; }
    static InfoLoadTask clearTrackInfoTask(Audio144579 activity) { activity.trackInfoTask = null; return null; }
    /**
     * Routes a stream metadata result into showTrackInfo, which posts the dialog work to the
     * handler.
     */
    static void showStreamInfo(Audio144579 activity, AudioItem item, StreamMetadata itemResult)
    {
        activity.showTrackInfo(item, itemResult);
    }

    //----------------------------------
    // Private Methods
    //----------------------------------
    private static String getEventName()
    {
        // Returns the string audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs()
    {
        // A separate private file holds the repeat and shuffle modes, while getPreferences holds
        // the list position and player state.
        return getSharedPreferences("com.fenviren.teloletbuspariwisata.AudioActivity", MODE_PRIVATE);
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types setAsSound uses have labels; any other type
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Reads REPEAT_MODE with OFF as default; the stored name must match a RepeatMode constant
        // exactly or valueOf throws. The playlist, service and OFF fallbacks below apply only when
        // no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Same scheme as getSavedRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
    {
        // The manager loads Audio144579_playlist.json subject to the max age and answers through
        // broadcasts that PlaylistManagerReceiver handles.
        Intent serviceIntent = new Intent("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.action.LOAD", null,
            this, Audio144579_PlaylistManager.class);
        serviceIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144579_playlist.json");
        serviceIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    private void refreshList()
    {
        // return if the list isn't set up yet
        if (recyclerView == null) {
            // Called before the RecyclerView exists, this does nothing.
            return;
        }

        // Create a new adapter for the RecyclerView if needed
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as click and context-menu listener;
            // later calls only swap in the current playlist.
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio144579));
        }
        else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        // Move the list to the last saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the listIndex that savePlaylistState stored, or 0 when none is stored.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        if (playlist != null && audioService != null) {
            // A pending autoPlayTrack plays only when the service is stopped, or paused on another
            // playlist, and the request is consumed either way. Example: autoPlayTrack 3 while the
            // service is paused on this playlist becomes -1 without playing.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without autoPlayPending nothing else happens; with it, track 0 plays under the
                // same stopped-or-paused-elsewhere rule.
                if (autoPlayPending == false) {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingPlaylist == false)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void expandPlaylist()
    {
        // The manager's current playlist is set to a fresh expander result first; the service then
        // expands it from the four resource arrays and saves it to the JSON file because
        // SAVE_AFTER_EXPANDING is true.
        Intent serviceIntent = new Intent("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio144579_PlaylistManager.class);

        // Build the expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio144579/playlist_607742_417767_144579";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio144579_PlaylistManager.setCurrentPlaylist(expander.getPlaylist());
        serviceIntent.putExtra(
            "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio144579_track_files);
        serviceIntent.putExtra(
            "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio144579_track_titles);
        serviceIntent.putExtra(
            "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio144579_track_descriptions);
        serviceIntent.putExtra(
            "com.fenviren.teloletbuspariwisata.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio144579_track_types);
        serviceIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144579_playlist.json");
        serviceIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner starts now and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        startRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.fenviren.teloletbuspariwisata.Audio144579.PlaylistManager.action.SAVE", null, this,
            Audio144579_PlaylistManager.class);
        serviceIntent.putExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.FILENAME", "Audio144579_playlist.json");

        // Hand the playlist to the manager, which saves it
        Audio144579_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager receives the playlist through its static current-playlist slot, so the
        // playlist field at the moment of this call is what it gets.
        startService(serviceIntent);
    }

    private void setAsSound(int itemIndex, int ringtoneType)
    {
        // Setting a sound requires mounted external storage, a valid index, a non-live item and,
        // for the ringtone type, a phone radio; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the selected track
            AudioItem ringtoneItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    ringtoneItem = playlist.getItem(itemIndex);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.streamType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isPhoneAvailable() == false &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start a background service to set the ringtone
                    Intent setRingtoneIntent =
                        new Intent(this, SetRingtoneService.class);
                    // The service gets the item, the playlist's audio folder and the type; its
                    // result comes back as a local broadcast that SetRingtoneReceiver listens for.
                    setRingtoneIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                    setRingtoneIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    setRingtoneIntent.putExtra("com.fenviren.teloletbuspariwisata.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylistState()
    {
        // Save the first visible list position and the player state
        if (layoutManager != null) {
            // The first completely visible row is saved; NO_POSITION, when no row is fully
            // visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // Player state and current index are stored next to the list position, all
                        // under getPreferences rather than getPrefs.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread.
                    prefsEditor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeStr)
    {
        // The view is looked up lazily, so calls before the controls exist do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference, then shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String changedToMsg)
    {
        // Make sure service and local playlist agree about repeat mode value
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save as last repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Show changedTo message, if supplied
        if (changedToMsg != null && changedToMsg.length() > 0) {
            showToast(changedToMsg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String changedToMsg)
    {
        Playlist loadedPlaylist = playlist;
        if (loadedPlaylist != null) {
            // Switching to SHUFFLE reshuffles the local playlist on every call; switching to
            // SEQUENTIAL only sets the mode.
            loadedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                loadedPlaylist.shuffle();
            }
        }
        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }

        // The service may hold a different Playlist object than this activity
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports a difference; when the service holds this very object, the
            // shuffle above already applied to it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (loadedPlaylist == null || curPlaylist.hasSameOrder(loadedPlaylist) == false))
            {
                curPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save as last shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Show changedTo message if supplied
        if (changedToMsg != null && changedToMsg.length() > 0) {
            showToast(changedToMsg);
        }
    }

    private void setTotalTimeText(String totalTimeStr)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    private void setTrackTitle(String newTitle)
    {
        // statusText mirrors the title even when the view is missing; it is saved across
        // recreation and compared against the no_track placeholder elsewhere.
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata itemResult)
    {
        String shoutcastInfo;
        // The check against StreamMetadata.empty() compares references, so only the object empty()
        // returns is treated as no metadata.
        if (itemResult != null && itemResult != StreamMetadata.empty()) {
            String separatorLine = System.getProperty("line.separator");
            // With a stream title, two line separators put it below the item title: item Radio and
            // stream title Song give Radio, a blank line, then Song.
            trackInfoTitle =
                (itemResult.getStreamTitle().length() > 0 ?
                    item.title + separatorLine + separatorLine + itemResult.getStreamTitle() :
                    item.title);
            // A status of 0 reads offline and any other value online; the listener, peak, max and
            // bitrate lines follow, one per line.
            shoutcastInfo = new StringBuilder()
                .append(getString(itemResult.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)).append(separatorLine)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(itemResult.currentListeners), Integer.valueOf(itemResult.uniqueListeners))).append(separatorLine)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(itemResult.peakListeners))).append(separatorLine)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(itemResult.maxListeners))).append(separatorLine)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(itemResult.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata itemResult)
    {
        // The task and pending item are cleared at once on the calling thread, while the dialog
        // work is posted to the handler created with the activity.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // position resets to the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, itemResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    private boolean differsFromLastBadUrl(String url)
    {
        // False for a null URL or one equal to lastBadStatusUrl; a null lastBadStatusUrl makes
        // every non-null URL differ.
        return (url != null && url.equals(lastBadStatusUrl) == false);
    }

    private boolean isCachedFilePresent(String path)
    {
        // Needs the bound cache service and a non-empty path; the path is mapped to a cache path
        // before checking that the file exists.
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getCachePath(path)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without a bound service or a loaded playlist. If the service holds no
        // playlist, the loaded one is simply handed over; a service playlist that is not the same
        // playlist returns early and leaves the service untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds the very object this field points to, the index is
                // already shared and the index repair is skipped.
                if (servicePlaylist.isIdentical((Object) playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(loadedPlaylist) == false) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched in the loaded playlist
                    // by item, then by URI. Example: index 2 but current item found at 4 in the
                    // loaded list gives 4.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 or any other invalid index leaves the loaded playlist's index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes over the service's playback state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service then holds the loaded object itself, with its start position reset to 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startRefreshProgress()
    {
        // With the refresh item present its action view is expanded and no flag is kept; without
        // it, refreshInProgress records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, which also drops a pending start.
        refreshInProgress = false;
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        // blinker toggles the time label through the Runnable it was built with; start and stop
        // are the only calls made on it here.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Nothing happens until currentTimeView has been looked up; after that the label is forced
        // visible because a blink may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void updateControls()
    {
        // seekBar is looked up again on every call, which also restores it after onStop cleared
        // it; without a seek bar nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is absent or plays another playlist, the controls reset to 0:00, the
        // placeholder title and the play button, and the list is redrawn.
        if (audioService == null || isPlayingCurrentPlaylist() == false) {
            // we're not playing the current playlist, reset the controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
            // The seek bar maximum is the service's duration; a position or duration of -1 shows
            // as 0:00.
            seekBar.setMax(audioService.getDuration());

            // Set track title text, if it is still default
            if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                // A title still at the placeholder, or not yet shown, is replaced by the service's
                // now-playing text.
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            String currentString;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentString = TimeFormat.format(currentPosition);
            }
            else {
                seekBar.setProgress(0);
                currentString = "0:00";
            }
            setCurrentTimeText(currentString);

            int duration = audioService.getDuration();
            String durationString;
            if (duration != -1) {
                durationString = TimeFormat.format(duration);
            }
            else {
                durationString = "0:00";
            }
            setTotalTimeText(durationString);
            if (audioService.isPlaying()) {
                // progressUpdater is posted on the seek bar one second later and keeps reposting
                // itself while playing.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Set the SeekBar change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, and only when the service plays this playlist; the time
                // label follows the drag either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    // Set the new current time
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Update the Play/Pause buttons to match the playback status
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service that is on another playlist counts as not playing here, so this screen
        // shows the play button.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        // Hide play button if playback is currently running
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // When both buttons exist, exactly one of play and pause is visible after this method.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button only while playing
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //---------------------------------
    // Inner Classes
    //---------------------------------
    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands over the service through serviceReference; the null checks below
            // cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            // Blink the time if the service is paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Update the active playlist
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // A null or empty service playlist counts as none, and then this playlist is sent
                // to the service.
                boolean serviceHasNoPlaylist =
                    (playlistFromService == null || playlistFromService.size() == 0);
                if (serviceHasNoPlaylist == false) {
                    // For the same playlist the activity adopts the service's object, so index and
                    // state changes made by the service show up here too; a different playlist in
                    // the service is left alone.
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        // use the service's copy of the same playlist
                        playlist = playlistFromService;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Update the adapter
                        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(playlistFromService);
                        }
                    }
                }
                else {
                    // service does not have a playlist, send it this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // See if auto-playback of a playlist item was requested
                if (autoPlayTrack >= 0) {
                    // Autoplay waits for the connection because playTrack needs a service
                    // reference; autoPlayTrack wins over autoPlayPending, which plays track 0.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update toggle states
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // On connect the cache service is pointed at audio_cache.dat and told to preload
            // Audio144579_cache.dat.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio144579_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Disconnect clears the bound flag and audioCacheControl.
            cacheServiceBound = false;
            audioCacheControl = null;
        }
    };

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and only tints it with the primary color; the
            // other modes reset the shuffle drawable in the secondary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses its own drawable; ALL_TRACKS shares the plain repeat drawable with
            // OFF and differs only by the primary tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void playTrack(int trackIndex)
    {
        // set the current track and play it
        if (playlist != null) {
            // The playlist's current index is set first, so the selection moves even when no
            // service is bound.
            playlist.setCurrentIndex(trackIndex);
        }

        // See if the targeted track can play
        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist; playback needs both an item
        // at that index and a service reference.
        AudioItem item = (plAdapter != null ? (AudioItem) plAdapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            // The play intent carries only the track index, without the player type extra the play
            // button sends.
            startService(intent);

            // Reset cached title TextView; it gets updated by service broadcasts
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // updateControls then runs from onServiceConnected.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private boolean isPhoneAvailable()
    {
        // Devices without telephony can't use a ringtone
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // A missing TelephonyManager counts as available; otherwise PHONE_TYPE_NONE marks a
            // device without a radio.
            phoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneAvailable;
    }

    /**
     * Uses isSamePlaylist rather than identity, so a separate object describing the same playlist
     * counts as current.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Whether the service is playing this activity's playlist
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused; each call replaces its text and shows it
            // again.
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
     * Play, pause, prev, next and the title and time texts get the primary color, while the
     * shuffle and repeat indicators get the secondary one. The toolbarColor parameter shadows the
     * field of the same name.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        // -1 means: take the icon color from the toolbar theme
        if (toolbarColor == -1) {
            int iconStyleRes = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (iconStyleRes != 0) {
                primaryIconColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.createThemedContext(this, iconStyleRes));
            }
        }
        else {
            primaryIconColor = toolbarColor;
        }
        // With no toolbar_theme attribute, the secondary color ends up equal to the primary.
        secondaryIconColor = primaryIconColor;

        int iconStyleRes = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconStyleRes != 0) {
            secondaryIconColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.createThemedContext(this, iconStyleRes), primaryIconColor);
        }

        // Color the music control buttons
        ImageView miscIcon = (ImageView) findViewById(R.id.play);
        if (miscIcon != null) {
            miscIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        miscIcon = (ImageView) findViewById(R.id.pause);
        if (miscIcon != null) {
            miscIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView miscTextView = (TextView) findViewById(R.id.track_title);
        if (miscTextView != null) {
            miscTextView.setTextColor(primaryIconColor);
        }
        miscTextView = (TextView) findViewById(R.id.time_current);
        if (miscTextView != null) {
            miscTextView.setTextColor(primaryIconColor);
        }
        miscIcon = (ImageView) findViewById(R.id.prev);
        if (miscIcon != null) {
            miscIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        miscIcon = (ImageView) findViewById(R.id.next);
        if (miscIcon != null) {
            miscIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        miscIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (miscIcon != null) {
            // The indicators get the secondary tint here; updateShuffleIndicator and
            // updateRepeatIndicator later retint them by mode.
            miscIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        miscIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (miscIcon != null) {
            miscIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        miscTextView = (TextView) findViewById(R.id.time_total);
        if (miscTextView != null) {
            miscTextView.setTextColor(primaryIconColor);
        }
    }

    private boolean canWriteSettings()
    {
        // Writing system settings needs a runtime grant from Android M on
        boolean canWrite = true;
        // Before Android M there is no runtime grant for this, so writing settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request code and track index like setRingtoneWithPermission, then explains why
     * write-settings access is needed. OK opens the system screen for this package with
     * REQUEST_CODE_WRITE_SETTINGS and onActivityResult resumes from the stored fields; cancel or
     * dismissal clears them.
     */
    private void showWriteSettingsRationale(final int requestId, final int index)
    {
        // Save parameters in class fields so they can be retrieved later
        // when the activity returns
        pendingRequestCode = requestId;
        pendingRingtoneType = index;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch the write settings permission activity
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenviren.teloletbuspariwisata"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    private void showPermissionDialog(String dialogMessage,
                                      DialogInterface.OnClickListener actionListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener serves both buttons; callers tell them apart by the which argument.
        builder.setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, actionListener)
            .setNegativeButton(android.R.string.cancel, actionListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Syncs the cache state of the playlist items with the cache service
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground and onPostExecute read everything through this reference, so it has to be
         * assigned before execute.
         */
        Audio144579 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reconciles the cache record of each playlist item with the files on disk and the
            // service's playback state on a background thread, and returns whether any record
            // changed so onPostExecute can redraw the list.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // playCachedFiles and networkAvailable come from ConnectivityHelper; the second is
                // taken from isAutoDownloadEnabled.
                boolean playCachedFiles = ConnectivityHelper.canPlayCachedFiles();
                boolean networkAvailable = ConnectivityHelper.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() serves as the
                    // current item so no row matches it.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Downloaded-flag repair: a flagged item loses the flag when
                                // cached files may not play or its file is gone; an unflagged
                                // DOWNLOADED record gains the flag if its file exists, or drops to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(playCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (playCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when auto-download is on and the
                                // item is cacheable and not live; PLAYING or STREAMING records
                                // that are not the service's current track become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and untouched otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag repair runs; nothing is queued or
                    // marked as playing.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (playCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or status was changed, since the
                                // unchanged cases continue earlier.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed into a Boolean, which onPostExecute casts back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //---------------------------------
    // Private Member Variables
    //---------------------------------
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaylistState and refreshList to read and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * After onServiceConnected or syncServicePlaylist this may be the same object the service
     * holds, so changes to its index or modes reach the service too.
     */
    private Playlist playlist;
    /**
     * Cleared in the cache service disconnect callback.
     */
    private AudioCacheControl audioCacheControl;
    /**
     * Set in onCreateOptionsMenu when the refresh item is kept, null otherwise; the spinner
     * methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Pending spinner request: true only while a refresh is running and the refresh item does not
     * exist yet.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;

    // Member variables for the various widgets
    private String statusText;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Cleared in onStop and found again by updateControls or resetSeekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Audio Service Member Variables
    private AudioService audioService;
    /**
     * Set when the cache connection connects; the cache menu groups call it directly when non-null
     * and fall back to start intents otherwise.
     */
    private AudioCacheService audioCacheService;
    /**
     * Replaced by the saved player type preference in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private boolean cacheServiceBound;
    /**
     * Decides whether the playlist comes from the playlist manager; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; refreshList and onServiceConnected play track 0 when it is set.
     */
    private boolean autoPlayPending;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; gates the dialog filling and scroll
     * capture.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate resolves it.
     */
    int appNameId = -1;

    // Toast messages and icon colors
    private Toast toast = null;
    /**
     * Starting value kept until applyToolbarTheme, called from onCreate and onToolbarSwatchReady,
     * replaces it.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested marks a bind that
     * was issued and may not have connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Flags for optional menu items
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context-menu entries and their handling; all start true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action stays in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Holds which phase the next blink shows.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so work posted to it runs on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    // Toggles the current time view while playback is paused
    private BlinkRunnableHelper blinker = new BlinkRunnableHelper(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time label between visible and invisible, and does nothing until
            // currentTimeView has been looked up.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the service position to the seek bar and time label and reschedules
            // itself one second later while the service is playing; a missing service or seek bar
            // ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Member variables for track info dialog
    int trackInfoScrollY;
    /**
     * Text fields for the info dialog, filled by fillTrackInfo and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a lookup in flight can be
     * detected after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, cancelled from the progress dialog and from onDestroy.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Compared with each live stream URL before querying; volatile makes a write from another
     * thread visible to that check.
     */
    volatile String lastBadStatusUrl;

    // Member variables for SetRingtoneService launches and user prompts
    private int pendingRequestCode = -1;
    /**
     * -1 in both pending fields means no sound request is waiting.
     */
    private int pendingRingtoneType = -1;

    // Track to play automatically when the activity starts
    private int autoPlayTrack = -1;

}
