/*
 * Drives AudioService under Robolectric by starting it with action intents, the way the screens
 * do, and checks its playback state, current track, foreground notification and local broadcasts.
 * setUp makes every data source report a one-second length with no preparation delay and records
 * each data source. It also registers a receiver that sorts state broadcasts and error broadcasts
 * into two lists. Each test hands the service a playlist, then sends actions through send, which
 * drains the main looper so queued prepare work has run before the assertions. Track completion is
 * reached only by moving the looper clock past TRACK_MS.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length given to every track; the completion tests advance the clock by TRACK_MS + 10, that
     * is 1010 ms, so that each track has surely ended.
     */
    private static final int TRACK_MS = 1000;
    private static final String SCREEN = "com.fenviren.teloletbuspariwisata.Audio144574";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order, so comparing the list as a string such as
     * "[Preparing, Playing]" checks the order too; tests clear it before checking a later step.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    /**
     * Grows by one entry each time the player asks for media info, newest last; the cache test
     * reads the last entry to learn which path was opened.
     */
    private final List<DataSource> dataSources = new ArrayList<DataSource>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaPlayer plays nothing under Robolectric: every data source is a one-second track
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                dataSources.add(dataSource);
                // The second argument is the preparation delay; with 0, preparing finishes as soon
                // as the looper is idled.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            }
        });
        IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata.broadcast.STATE_CHANGED");
        filter.addAction("com.fenviren.teloletbuspariwisata.broadcast.ERROR");
        // An intent that carries a category matches a filter only if the filter lists that
        // category, so DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts carrying a STATE extra go to states; every other broadcast on these
                // actions is recorded as an error message, which is null if no message extra is
                // present.
                if (intent.hasExtra("com.fenviren.teloletbuspariwisata.extra.STATE")) {
                    states.add(intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra("com.fenviren.teloletbuspariwisata.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        // create() only runs onCreate; each action reaches the service later through startCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    // as Audio144574 builds its playlist: three bundled tracks
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio144574/playlist_607742_417767_144574";
        // The owner class name lets the notification test expect SCREEN as the component that is
        // reopened.
        expander.ownerClassName = SCREEN;
        return expander.withResources(context, R.array.Audio144574_track_files, R.array.Audio144574_track_titles,
                R.array.Audio144574_track_descriptions, R.array.Audio144574_track_types).getPlaylist();
    }

    // as the screens do: hand over the playlist, then start the service with the action
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the TRACK_INDEX extra out, so pause, stop, next and previous
        // carry no index.
        if (trackIndex >= 0) {
            intent.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", trackIndex);
        }
        // Flags 0 and start id 1 on every call; the same controller and service instance receive
        // all the commands.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void idle() {
        // idle runs only the tasks that are due now, without moving the clock, so a zero-delay
        // prepare completes but a track's end at TRACK_MS does not fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist playing(int trackIndex) {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        // Starting at position 0 with resume off makes the service start the chosen track from its
        // beginning.
        service.startPosition = 0;
        service.setResumePlayback(false);
        send(service.getPlayAction(), trackIndex);
        return playlist;
    }

    @Test
    public void playsTheChosenAssetTrack() {
        Playlist playlist = playing(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("[Preparing, Playing]", states.toString());
        assertTrue(service.isTrackLoaded());
        assertEquals(TRACK_MS, service.getDuration());
        assertTrue(AudioItem.isSameTrack(playlist.getItem(1), service.getCurrentItem()));
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        // The playlist's playerState is checked together with the service state, so both report
        // Playing after the play action.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseResumesTheSameTrackAndStopUnloadsIt() {
        Playlist playlist = playing(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        // the play button sends the current index: the paused track goes on, it is not loaded again
        states.clear();
        // Sending the index of the track that is already paused resumes it: only Playing is
        // broadcast, with no second Preparing.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("[Playing]", states.toString());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        // After stop the track is unloaded, and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = playing(0);
        // At index 0 with repeat off, PREVIOUS keeps index 0 and playback goes on.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());        // repeat off: the first track again
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, PREVIOUS from the first track wraps to the last, and NEXT from the last
        // wraps back to index 0.
        send(service.getPreviousAction(), -1);
        int last = playlist.size() - 1;
        assertTrue(AudioItem.isSameTrack(playlist.getItem(last), service.getCurrentItem()));
        send(service.getNextAction(), -1);
        assertTrue(AudioItem.isSameTrack(playlist.getItem(0), service.getCurrentItem()));

        // shuffled, NEXT walks the play order: every track once, then (repeat off) a stop
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle starts from the track that is playing; the loop makes size - 1 NEXT steps (2
        // for three tracks), each of which must reach a uri not yet played.
        playlist.shuffle();
        List<String> played = new ArrayList<String>();
        played.add(service.getCurrentItem().uri);
        for (int i = 1; i < playlist.size(); i++) {
            send(service.getNextAction(), -1);
            assertTrue(service.isPlaying());
            assertFalse(played.contains(service.getCurrentItem().uri));
            played.add(service.getCurrentItem().uri);
        }
        // One more NEXT runs past the end of the shuffled order, and with repeat off the service
        // stops.
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        Playlist playlist = playing(0);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Advancing 1010 ms lets the 1000 ms track end; ONE_TRACK makes the completion replay
        // track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 10));
        assertTrue(service.isPlaying());
        assertTrue(AudioItem.isSameTrack(playlist.getItem(0), service.getCurrentItem()));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, completion moves from index 0 to index 1 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 10));
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        // the last track ends the list
        send(service.getPlayAction(), playlist.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 10));
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationReopensTheOwnerScreen() {
        playing(2);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);

        // The notification's PendingIntent holds the screen intent: its AutoPlayTrack equals the
        // index being played (2), and fromNotification is set.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("AutoPlayTrack", -1));
        assertTrue(intent.getBooleanExtra("fromNotification", false));

        send(service.getStopAction(), -1);
        // After stop, no foreground notification is recorded.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aPlayForAnAbsentPlaylistLoadsItThenPlays() {
        // as the download-and-play PendingIntent of the screens' context menu
        Playlist saved = screenPlaylist();
        Intent loadIntent = new Intent("com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.action.LOAD");
        loadIntent.setClassName(context, "com.fenviren.teloletbuspariwisata.Audio144574_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra("com.fenviren.teloletbuspariwisata.extra.TRACK_INDEX", 1);
        // The PLAYLIST_ID extra names a playlist that the service does not hold, so instead of
        // playing it stays stopped and fires the load PendingIntent. The next assertion sees that
        // PendingIntent as a started service.
        play.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_ID", saved.id);
        play.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_MANAGER_PREFIX",
                "com.fenviren.teloletbuspariwisata.Audio144574.PlaylistManager.");
        play.putExtra("com.fenviren.teloletbuspariwisata.extra.TITLE", saved.getItem(1).title);
        play.putExtra("com.fenviren.teloletbuspariwisata.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, loadIntent, 0));
        controller.withIntent(play).startCommand(0, 1);
        idle();

        assertTrue(service.isStopped());
        assertEquals(loadIntent.getAction(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getAction());

        // the manager hands the loaded playlist over on its own thread
        AudioService.onPlaylistLoaded(saved);
        idle();
        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist() == saved);
        assertTrue(AudioItem.isSameTrack(saved.getItem(1), service.getCurrentItem()));

        // reloaded later, the same playlist is taken with the place kept
        Playlist reloaded = screenPlaylist();
        // A second, equal playlist replaces the first one, and the current index 1 is carried over
        // to it while playback continues.
        AudioService.onPlaylistLoaded(reloaded);
        idle();
        assertTrue(service.getPlaylist() == reloaded);
        assertEquals(1, reloaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio144574/playlist_607742_417767_144574";
        // A single asset track whose file cannot be opened; the play action must end stopped with
        // exactly one error broadcast carrying the service's start-error string.
        Playlist playlist = expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"asset"}).getPlaylist();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        assertEquals(context.getString(R.string.error_unable_to_start_audio_service), errors.get(0));
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache() throws IOException {
        // as AudioCacheService keeps the screens' cache map once a download is done
        ConnectivityHelper.setContext(context);
        // The track is served from the cache file, so this address is never opened; the test
        // checks this by the recorded data source and by isStreaming being false.
        String uri = "http://127.0.0.1:9/track.mp3";     // never fetched
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        // The map marks the uri as downloaded under a relative path. An empty file is then created
        // at the resolved full path, so that the cached copy exists on disk.
        cacheMap.setRelativePath(uri, "track.mp3");
        cacheMap.setDownloaded(uri, true);
        File file = new File(cacheMap.getFullPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The cache map is kept statically under this name, so the finally block puts null back
        // and later tests do not see it.
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            service.setPlaylist(expander.expand(new String[] {uri}, new String[] {"Remote"},
                    new String[] {""}, new String[] {"url"}).getPlaylist());
            send(service.getPlayAction(), 0);

            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            // The last data source opened is the local file path, not the remote uri.
            assertEquals(DataSource.toDataSource(file.getAbsolutePath()), dataSources.get(dataSources.size() - 1));
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }
}
