/*
 * Runs the jobs every audio screen shares once per screen, with the parameterized runner making
 * one test instance per screen class name. Each test binds the app's services through Screens,
 * opens the screen activity by class name, and calls Screens.settle between steps. It then drives
 * the screen with taps, menu picks, lifecycle steps and recreation. Results are read from the
 * bound AudioService player, the AudioCacheService, local broadcasts, toasts and dialogs, and the
 * job counts that Screens.handled returns.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The jobs every audio screen shares, run on each screen as the app joins it.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * The name pattern puts the screen's class name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Eleven screens, Audio144573 through Audio144584, with 83 not in the list.
        for (String number : new String[] {"73", "74", "75", "76", "77", "78", "79", "80", "81", "82", "84"}) {
            screens.add(new Object[] {"Audio1445" + number});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * The bound AudioService that the screens hand playback to; tests read playing, paused,
     * stopped and the current playlist from it.
     */
    private AudioService player;

    public AudioScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        Screens.bindServices();
        // Services are bound before the screen opens, and the player is fetched from Screens once
        // for the whole test.
        player = Screens.service(AudioService.class);
        controller = start();
        activity = controller.get();
    }

    private ActivityController<? extends Activity> start() throws Exception {
        // Resolves the screen class in this test's package, such as
        // com.fenviren.teloletbuspariwisata.Audio144573, and runs it through setup, which creates,
        // starts and resumes it.
        ActivityController<? extends Activity> started = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
        Screens.settle();
        return started;
    }

    private String[] titles() {
        // Looks the array up by a name built from the screen, such as Audio144573_track_titles, so
        // each screen is checked against its own titles.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        // Works only for a row that is laid out, since findViewHolderForAdapterPosition returns
        // null otherwise.
        RecyclerView list = list();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Screens.settle();
    }

    @Test
    public void opensWithItsTracksExpandedSavedAndLoadedByItsPlaylistManager() throws Exception {
        String[] titles = titles();
        // the last entry is an M3U playlist of two more tracks
        assertEquals(titles.length + 1, list().getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(0));
        // First open gives one LOAD and one EXPAND, and the bound cache service has the shared
        // file as its current file.
        assertEquals(1, Screens.handled("LOAD"));
        assertEquals(1, Screens.handled("EXPAND"));
        assertEquals("bound, the cache service keeps the shared cache file", "audio_cache.dat",
                ReflectionHelpers.getField(Screens.service(AudioCacheService.class), "currentFilename"));

        // Pausing and stopping the screen saves its playlist at least once.
        controller.pause().stop();
        Screens.settle();
        assertTrue(Screens.handled("SAVE") > 0);

        // Reopening raises LOAD to 2 while EXPAND stays at 1, with the same row count.
        activity = start().get();
        assertEquals("the saved playlist is fresh: loaded, not expanded again", 2, Screens.handled("LOAD"));
        assertEquals(1, Screens.handled("EXPAND"));
        assertEquals(titles.length + 1, list().getAdapter().getItemCount());
    }

    @Test
    public void aSavedFileThatIsNoPlaylistIsReportedAsALoadErrorAndExpandedAnew() throws Exception {
        controller.pause().stop();
        Screens.settle();
        // Overwrites the saved playlist with HTML while the screen is stopped, so the next open
        // finds a file that does not parse as a playlist.
        OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE);
        out.write("<html>".getBytes("UTF-8"));
        out.close();
        // The action is built from the screen name, so only this screen's PLAYLIST_NOT_LOADED
        // broadcasts are recorded.
        IntentFilter filter = new IntentFilter("com.fenviren.teloletbuspariwisata." + screen
                + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<String> statuses = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.fenviren.teloletbuspariwisata.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        activity = start().get();
        // Exactly one ERROR_LOADING status arrives, and the list still shows every expanded row.
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses);
        assertEquals(titles().length + 1, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshedAndLeftWhilePlayingThePlayerTakesTheExpandedPlaylist() throws Exception {
        controller.pause().stop();
        Screens.settle();
        // A two-track playlist of bundled tones replaces the saved one, so tapping row 0 gives the
        // player a list of 2.
        Screens.savePlaylist(screen, new String[] {"tone1.wav", "tone2.wav"}, new String[] {"Tone", "Tone"},
                new String[] {"asset", "asset"});
        controller = start();
        activity = controller.get();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.settle();
        assertEquals(2, player.getPlaylist().size());

        // the screen is left before the expansion ends: only the player hears of it
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        controller.pause().stop();
        Screens.settle();
        // Once settled, the player holds the full expanded list, the titles plus one.
        assertEquals(titles().length + 1, player.getPlaylist().size());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsPauseAndStep() throws Exception {
        // Row 1 is tapped so next and prev both have a neighbour: next goes to row 2, and prev
        // returns to row 1.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        Screens.settle();
        assertTrue(player.isPlaying());
        assertEquals(rowTitle(1), player.getCurrentItem().title);

        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.next);
        assertEquals(rowTitle(2), player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(rowTitle(1), player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchTheModesWithAToast() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.settle();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle turns on with its toast; repeat only has to leave OFF, whichever mode it moves
        // to.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertFalse(Playlist.RepeatMode.OFF == player.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTracksTitle() throws Exception {
        Screens.chooseFromTrackMenu(activity, 6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog from this menu pick must be showing the first title.
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(Screens.shows(dialog.getWindow().getDecorView(), titles()[0]));

        // the progress dialog restored with no track pending: nothing to show
        dialog.dismiss();
        activity.showDialog(3);
        Screens.settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationWhileTrackInfoIsReadShowsItWithThePlaylistStillLoading() throws Exception {
        // the track's tags are still being read when the screen turns
        final CountDownLatch reading = new CountDownLatch(1);
        // A task waiting on the latch occupies AsyncTask's serial executor, so work queued behind
        // it, the tag reading included, cannot run until the latch is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    reading.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            RoboMenuItem info = new RoboMenuItem(0);
            info.setGroupId(6);
            // The same group and item as the track info test, chosen through onContextItemSelected
            // directly.
            activity.onContextItemSelected(info);
            activity = controller.recreate().get();
            // Android shows the progress dialog again from the saved state, before the playlist is loaded again
            activity.showDialog(3);
        } finally {
            // Placed in finally so the executor is freed even when the recreation throws.
            reading.countDown();
        }
        // Settling after the release lets the reading finish, and the restored dialog then shows
        // the first title.
        Screens.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Screens.shows(dialog.getWindow().getDecorView(), titles()[0]));
    }

    @Test
    public void aRotationDoesNotPlayTheAutoplayTrackAgain() throws Exception {
        // A fresh screen started with AutoPlayTrack 1 plays row 1 at once.
        controller = Robolectric.buildActivity(activity.getClass(),
                new Intent(app, activity.getClass()).putExtra("AutoPlayTrack", 1)).setup();
        Screens.settle();
        activity = controller.get();
        assertTrue(player.isPlaying());
        assertEquals(rowTitle(1), player.getCurrentItem().title);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Screens.settle();
        assertTrue(player.isStopped());

        // After the user's stop, recreation must not start row 1 again.
        activity = controller.recreate().get();
        Screens.settle();
        assertTrue("stopped by the user, not played again", player.isStopped());
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        // MediaStore is served by the double from SetRingtoneServiceTest, external storage is
        // mounted and both permissions are granted, so the ringtone can be written.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreDouble.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.chooseFromTrackMenu(activity, 1, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsATextNamingTheTrack() throws Exception {
        Screens.chooseFromTrackMenu(activity, 4, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The share may come wrapped in a chooser, in which case the inner intent is taken from
        // EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[0]));
    }

    @Test
    public void downloadFromTheTrackMenuCachesTheTrackPlaysItFromTheCacheAndDeleteRemovesIt() throws Exception {
        // Every request gets a 3000-byte zero body typed audio/mpeg, whatever its path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 3000);
                exchange.getResponseBody().write(new byte[3000]);
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            // Row 0 is a bundled tone and row 1 the remote URL, so the screen shows exactly 2
            // rows.
            Screens.savePlaylist(screen, new String[] {"tone1.wav", url}, new String[] {"Tone", "Remote"},
                    new String[] {"asset", "url"});
            activity = start().get();
            assertEquals(2, list().getAdapter().getItemCount());

            // the player lost the list (as when another screen's took its place): the intent has it loaded
            ReflectionHelpers.setField(player, "playlist", null);
            Screens.chooseFromTrackMenu(activity, 11, 1);
            // LOAD reaches 3: one from open, one from the reopen above, and one because the intent
            // found the player's list gone.
            assertEquals(3, Screens.handled("LOAD"));
            AudioCacheService cache = Screens.service(AudioCacheService.class);
            assertTrue(cache.getItem(url).downloaded);
            // The cached file holds the 3000 bytes served.
            assertEquals(3000, new File(cache.getCachePath(url)).length());
            // the autoplay intent: the service took the screen's playlist and plays its track from the file
            assertTrue(player.isPlaying());
            // For Audio144573, substring(5) is 144573, so the expected id is
            // Audio144573/playlist_607742_417767_144573.
            assertEquals(screen + "/playlist_607742_417767_" + screen.substring(5), player.getPlaylist().id);
            assertEquals(url, player.getCurrentItem().uri);
            // The track plays from the cached file rather than streaming.
            assertFalse(player.isStreaming());

            // the same menu's delete removes the cached file
            String cached = cache.getCachePath(url);
            // Another entry of the same track menu, on row 1, deletes the file and clears the
            // downloaded flag.
            Screens.chooseFromTrackMenu(activity, 19, 1);
            assertFalse(new File(cached).exists());
            assertFalse(cache.getItem(url).downloaded);
        } finally {
            // Stopped in finally so the server is closed even when an assertion fails.
            server.stop(0);
        }
    }
}
