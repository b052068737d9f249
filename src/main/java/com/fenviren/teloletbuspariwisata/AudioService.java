/*
 * Playback service that uses one MediaPlayer per track. onStartCommand dispatches the actions.
 * load builds a player for the current playlist item from a bundled asset, a downloaded copy or
 * the network URI, then prepares it asynchronously, and the player listeners move the state on.
 * setState mirrors each state into the playlist, raises or drops the foreground notification and
 * broadcasts the change. A PLAY for a playlist the service does not hold is parked in the pending
 * fields until a manager hands the list over through the static callbacks, which are posted onto
 * the main thread. The service stops itself once it is Stopped and nothing is pending.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Plays the current track of a playlist. The screens bind to it (action START) to read its
// state, send it the actions below with startService and follow it through local broadcasts.
public class AudioService extends Service {

    /**
     * Preparing lasts from load until onPrepared; only Playing and Preparing keep the service in
     * the foreground.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The action getters return these strings so that bound screens can build their own intents.
     */
    private static final String ACTION_PLAY = "com.fenviren.teloletbuspariwisata.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fenviren.teloletbuspariwisata.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fenviren.teloletbuspariwisata.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.fenviren.teloletbuspariwisata.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.fenviren.teloletbuspariwisata.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fenviren.teloletbuspariwisata.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.fenviren.teloletbuspariwisata.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.fenviren.teloletbuspariwisata.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fenviren.teloletbuspariwisata.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.fenviren.teloletbuspariwisata.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE";

    /**
     * newBroadcast adds CATEGORY_DEFAULT to every one of these broadcasts.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.fenviren.teloletbuspariwisata.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.fenviren.teloletbuspariwisata.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fenviren.teloletbuspariwisata.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.fenviren.teloletbuspariwisata.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * The same id is used in every startForeground call, so each state change replaces the one
     * notification, and stopForeground(true) removes it.
     */
    private static final int NOTIFICATION_ID = 1;

    // the service while it runs, for the PlaylistManagers' calls
    private static volatile AudioService runningService;

    // ms offset at which the next track loaded starts
    public int startPosition;

    /**
     * Bound to the main looper, so playlists handed over from managers' threads are applied on the
     * thread where the player and the state are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Keeps the value from the last intent that carried the extra, and is echoed in each state
     * broadcast.
     */
    private int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;           // the player holds the track: duration and position valid
    private AudioItem currentItem;      // the track in the player (kept after a stop)
    private String ownerClassName;      // the screen of the playlist the track came from
    private String nowPlayingText;
    private boolean streaming;          // the track comes over the network
    /**
     * Offset applied in onPrepared; load sets it to either stoppedPosition or startPosition.
     */
    private int seekOnPrepared;
    /**
     * Starts out false, so by default a reloaded track begins at startPosition.
     */
    private boolean resumePlayback;
    private int stoppedPosition;        // where the current track was stopped

    // a PLAY for a playlist the service does not hold waits for its manager to load it
    private String pendingPlaylistId;
    /**
     * The index and title of the waiting PLAY, replayed when its playlist arrives.
     */
    private int pendingTrackIndex;
    private String pendingTitle;
    /**
     * Registered only while waiting, and only when the PLAY named a manager prefix.
     */
    private BroadcastReceiver managerReceiver;

    // A PlaylistManager has loaded the playlist with this id (called on its thread).
    public static void onPlaylistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    // A PlaylistManager has expanded the playlist with this id (called on its thread).
    public static void onPlaylistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    /**
     * runningService is read once and checked again inside the posted runnable. A playlist that
     * arrives after the service was destroyed, or after it was replaced by a new instance, is
     * dropped. Null playlists are ignored.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (runningService == service) {
                        service.takePlaylistOnMainThread(newPlaylist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points here, so a newer instance is never unset by
        // an older one.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26 on; older versions use the builder's
        // channel id without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing and still returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so an intent without the extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // Each action ends any wait first, so a newer command cancels a parked PLAY. A
                // playlist that arrives later then only replaces the held list if it is the same
                // playlist.
                endWait();
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                endWait();
                pause();
            } else if (ACTION_STOP.equals(action)) {
                endWait();
                // The position is readable only while prepared. It is saved so that a later load
                // of the same track can resume there when resumePlayback is set.
                if (prepared) {
                    stoppedPosition = player.getCurrentPosition();
                }
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                endWait();
                if (playlist != null) {
                    // moveToPrevious changes only the playlist; playCurrentOrStop then reloads or
                    // stops.
                    playlist.moveToPrevious();
                    playCurrentOrStop();
                }
            } else if (ACTION_NEXT.equals(action)) {
                endWait();
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    playCurrentOrStop();
                }
            }
        }
        // Not sticky: after being killed the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The wait and the player are released before super.onDestroy, and the notification is
        // removed.
        if (runningService == this) {
            runningService = null;
        }
        endWait();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // false: a track loaded again starts at startPosition, not where it was stopped
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /**
     * Ignored until the player is prepared. The POSITION_CHANGED broadcast carries the requested
     * ms, not a value read back from the player.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public int getDuration() {
        // -1 marks "no track loaded", because the MediaPlayer getters are only valid after
        // preparation.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    private void onPlay(Intent intent) {
        // With no index extra the value is -1, which play treats as invalid and replaces with the
        // current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only a PLAY that names a playlist other than the held one waits; a PLAY without an id
        // plays the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // a later PLAY (e.g. once a download is done) for a playlist the service lost or
            // never had: its manager loads it and hands it over through onPlaylistLoaded
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The wait is recorded before the load is requested, so that the id can be matched
            // when the manager hands the playlist over.
            waitForPlaylist(playlistId, index, title,
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait at once, with the same error as a
                // manager's PLAYLIST_NOT_LOADED broadcast.
                onPlaylistNotLoaded();
            }
            return;
        }
        play(index, title);
    }

    // plays the track at index (or the current one), resumes it if paused
    private void play(int index, String title) {
        // An empty or missing playlist plays nothing; the service only stops if it is also Stopped
        // and not waiting.
        if (playlist == null || playlist.size() == 0) {
            stopSelfIfIdle();
            return;
        }
        // Example: a PLAY with index 2 and title "B" against the list [A, B, C]. Item 2 is "C", so
        // the scan picks index 1. If no title matches, the index is left as it was.
        if (title != null && playlist.isValidIndex(index) && !title.equals(playlist.getItem(index).title)) {
            // the list changed since the PLAY was made: look the track up by its title
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the current one, or to 0 when the current index is
            // negative. For example, -1 and a current index of -1 give 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // The same track, while Playing or Preparing, is not reloaded. A Paused one resumes in its
        // player without seeking.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        load(item);
    }

    // after a move in the playlist: its current track, or a stop past its end
    private void playCurrentOrStop() {
        // A null current item after a move means the playlist ran past its end, so playback stops.
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            load(item);
        } else {
            stop();
        }
    }

    private void load(AudioItem item) {
        // Example: with resumePlayback set and the same track stopped at 42000 ms, the seek goes
        // to 42000; in every other case it goes to startPosition. Both positions are then zeroed
        // so each is applied only once.
        seekOnPrepared = resumePlayback && AudioItem.isSameTrack(item, currentItem) ? stoppedPosition : startPosition;
        startPosition = 0;
        stoppedPosition = 0;
        // The previous player is released before the new one is made, and prepared is reset to
        // false.
        releasePlayer();

        currentItem = item;
        // Remembered for the notification's tap target, which stays valid even if the playlist is
        // later replaced.
        ownerClassName = playlist.ownerClassName;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title
                : getString(R.string.track_has_no_title);
        // Assets never stream. A remote track plays from its downloaded copy when one is found;
        // otherwise its URI goes over the network.
        String cachedPath = item.isAsset() ? null : getCachedPath(item.uri);
        streaming = !item.isAsset() && cachedPath == null;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                // The asset path joins the playlist folder and the item's uri; for example, folder
                // "sounds" and uri "a.mp3" give "sounds/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor after setDataSource returns, so it
                    // is closed right away.
                    fd.close();
                }
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
        } catch (IOException e) {
            // currentItem and the now-playing text are already set, so they keep naming the failed
            // track after the stop.
            fail();
            return;
        }

        // Track and text broadcasts go out before the Preparing state, so listeners have the new
        // title when the state arrives.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
        setState(PlaybackState.Preparing);
        // Returns at once; preparedListener or errorListener carries on from here.
        player.prepareAsync();
    }

    // the downloaded copy of a remote track (the screens download to the cache map audio_cache.dat), if any
    private String getCachedPath(String uri) {
        // Only the map for this file name is consulted, and only if AudioCacheService holds it in
        // memory.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isInCache(uri) && ConnectivityHelper.canPlayCachedFiles()) {
            String path = cacheMap.getFullPath(uri);
            // An entry whose file has been removed falls back to streaming instead of failing.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before seeking, so the getters report valid values from here on.
            prepared = true;
            // The seek happens before start so playback begins at the offset, not at 0.
            if (seekOnPrepared > 0) {
                mp.seekTo(seekOnPrepared);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist == null) {
                stop();
            } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                mp.seekTo(0);
                mp.start();
            } else {
                // Past the last track, playCurrentOrStop stops the service.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                playCurrentOrStop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error handled; returning false would make MediaPlayer call
            // the completion listener as well.
            fail();
            return true;
        }
    };

    private void pause() {
        // A player still preparing cannot be paused, so pause stops it instead.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            stop();
        }
    }

    private void stop() {
        // Stopping releases the player but keeps currentItem, which lets load recognise the same
        // track for resuming.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelfIfIdle();
    }

    // the track cannot be played
    private void fail() {
        stop();
        broadcastError(getString(R.string.error_unable_to_start_audio_service));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void stopSelfIfIdle() {
        // A parked PLAY keeps the service alive while its playlist loads.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrors the state into the playlist so that code reading the playlist sees the player's
        // state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The service is foreground only while Preparing or Playing; Paused and Stopped drop
        // foreground and remove the notification.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    // tapped, it reopens the playlist's screen, which then shows (or plays) the current track
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // A content intent is set only when a track has been loaded. AutoPlayTrack carries the
        // current index, or -1 without a playlist. FLAG_UPDATE_CURRENT replaces the extras of the
        // existing pending intent with request code 0.
        if (ownerClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, ownerClassName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("AutoPlayTrack", playlist != null ? playlist.getCurrentIndex() : -1);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix) {
        // Only one wait exists at a time: a new one overwrites the pending fields.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPlaylistNotLoaded();
                }
            };
            // For example, a prefix "x." listens for "x.broadcast.PLAYLIST_NOT_LOADED".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
    }

    /**
     * Can be called when nothing is pending; it only unregisters a receiver that is actually
     * registered.
     */
    private void endWait() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void onPlaylistNotLoaded() {
        endWait();
        broadcastError(getString(R.string.error_no_playlist));
        stopSelfIfIdle();
    }

    private void takePlaylistOnMainThread(Playlist newPlaylist) {
        // The awaited playlist is taken and its parked PLAY runs. Any other playlist is taken only
        // if it is the same playlist as the held one.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            playlist = newPlaylist;
            endWait();
            play(pendingTrackIndex, pendingTitle);
        } else if (newPlaylist.isSamePlaylist(playlist)) {
            // keep the place: the same track, the same modes
            AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
            int index = newPlaylist.indexOf(item);
            if (index == -1 && item != null) {
                // If the item itself is not found, the track is looked up again by its uri.
                index = newPlaylist.indexOfUri(item.uri);
            }
            newPlaylist.setCurrentIndex(index);
            newPlaylist.shuffleMode = playlist.shuffleMode;
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }
}
