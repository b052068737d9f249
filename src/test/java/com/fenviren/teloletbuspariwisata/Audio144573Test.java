/*
 * Robolectric tests that drive the Audio144573 screen and the AudioService it uses. open builds
 * and sets up the activity, calls Screens.settle, and only then stores controller and activity; a
 * later open replaces both without destroying the earlier one. player is fetched once per test, so
 * it persists across reopens, a recreate and a destroy. Tests act through taps, menu choices and
 * dialogs, then check the player, the views, and the actions listed in Screens.handled. One test
 * answers the status page from a local HTTP server; others install MediaStoreDouble as the
 * MediaStore provider.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// The template screen's own jobs; the jobs every audio screen shares are in AudioScreensTest.
@RunWith(RobolectricTestRunner.class)
public class Audio144573Test {

    /**
     * The application context supplies the expected strings and the permission and app-op shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio144573> controller;
    private Audio144573 activity;
    private AudioService player;

    @Before
    public void host() {
        // Runs before every test, so each test gets the service through Screens.service.
        Screens.bindServices();
        player = Screens.service(AudioService.class);
    }

    private void open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume. A null intent stands for a
        // plain launch.
        controller = Robolectric.buildActivity(Audio144573.class, intent).setup();
        Screens.settle();
        activity = controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int position) throws Exception {
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so only the
        // first rows are tapped.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        Screens.settle();
    }

    private void choose(int menuItem) throws Exception {
        // Calls onOptionsItemSelected with a bare item of that id, bypassing the toolbar menu.
        activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
        Screens.settle();
    }

    /**
     * Counts how many handled actions equal the player's play action. Comparing counts before and
     * after shows whether reopening started another play.
     */
    private int plays() {
        int count = 0;
        for (String action : Screens.handled) {
            count += player.getPlayAction().equals(action) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressInTheRefreshItem() throws Exception {
        open(null);
        int tracks = list().getAdapter().getItemCount();
        MenuItem refresh = menu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Checked before settling: the refresh item shows its progress view while the expansion is
        // still running.
        assertTrue(refresh.isActionViewExpanded());

        Screens.settle();
        // Two EXPAND actions in total, the one from opening plus the one from the refresh, after
        // which the progress view is collapsed.
        assertEquals(2, Screens.handled("EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(tracks, list().getAdapter().getItemCount());
    }

    @Test
    public void theControlsFollowThePlayerAndItsNotificationReopensTheScreen() throws Exception {
        open(null);
        tap(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Tone 2 is 30 s long, so the maximum is 30000 ms and the label reads TimeFormat's "0:30".
        assertEquals(30000, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        // Advances the main looper clock by 5 s. Progress moves once a second, so it has passed
        // 4000 but never gets ahead of the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int shown = seekBar.getProgress();      // moved once a second
        assertTrue(shown > 4000 && shown <= player.getCurrentPosition());
        assertEquals(TimeFormat.format(shown), text(R.id.time_current));

        // A D-pad right press moves the bar forward by its key step. sought is read before
        // settling, and because playback goes on, the player must then sit within 1000 ms after
        // it.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int sought = seekBar.getProgress();
        Screens.settle();
        assertTrue(sought > shown);
        assertTrue(player.getCurrentPosition() >= sought && player.getCurrentPosition() < sought + 1000);
        assertEquals(TimeFormat.format(sought), text(R.id.time_current));

        // the notification's screen keeps the track playing, or plays it once stopped
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio144573.class.getName(), reopen.getComponent().getClassName());
        int plays = plays();
        open(reopen);
        // An unchanged play count proves that reopening while playing didn't restart the track.
        assertEquals(plays, plays());
        assertTrue(player.isPlaying());

        choose(R.id.stop);
        assertTrue(player.isStopped());
        seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Stopping resets the bar to 0 and the label to "0:00".
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        open(reopen);
        assertTrue(player.isPlaying());
        // After a stop, the same intent plays the track that was current, Tone 2 from row 1.
        assertEquals("Tone 2", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAndApplied() throws Exception {
        open(null);
        tap(0);
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // A full teardown before reopening, so the checks below read kept settings rather than the
        // old activity's state.
        controller.pause().stop().destroy();
        open(null);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // Turning shuffle off, then each repeat option, shows that every choice reaches the
        // player.
        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void trackInfoOfAStreamShowsTheStatusFromItsServer() throws Exception {
        // One-element arrays let the anonymous handler read a page the test swaps later and bump a
        // counter the test reads.
        final String[] page = {"<html><body>12,1,40,100,9,128,Band - Song</body></html>"};
        final int[] fetched = {0};
        // Port 0 takes any free port, on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counts requests, so the test can later show a bad page isn't asked for again.
                fetched[0]++;
                byte[] body = page[0].getBytes("UTF-8");
                // The declared length is exactly the body's length in bytes.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            // The stream lives on the same server, whose status page is /7.html.
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            // Saved before open, so the screen lists exactly these two items: an asset tone and
            // the stream.
            Screens.savePlaylist("Audio144573", new String[] {"tone1.wav", stream}, new String[] {"Tone 1", "Radio"},
                    new String[] {"asset", "stream"});
            open(null);
            assertEquals(2, list().getAdapter().getItemCount());

            Screens.chooseFromTrackMenu(activity, 6, 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            View info = dialog.getWindow().getDecorView();
            assertTrue(Screens.shows(info, "Radio"));
            assertTrue(Screens.shows(info, "Band - Song"));
            assertTrue(Screens.shows(info, app.getString(R.string.metadata_status_online)));
            // The page's current and unique listener counts, 12 and 9, filled into the string.
            assertTrue(Screens.shows(info, app.getString(R.string.metadata_current_listeners, 12, 9)));
            dialog.dismiss();
            activity.removeDialog(2);       // Robolectric prepares a dialog only when it creates it

            // a bad page: the dialog without a status, and the page is not asked for again
            page[0] = "<html><body>Not a status page</body></html>";
            // The first pass fetches the bad page; the second must reuse the result without
            // fetching.
            for (int i = 0; i < 2; i++) {
                Screens.chooseFromTrackMenu(activity, 6, 1);
                dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                // With no usable status, its text view is hidden.
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.dismiss();
                activity.removeDialog(2);
            }
            // One request for the good page and one for the bad page, over three dialog openings.
            assertEquals(2, fetched[0]);
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    private void assertDefaultSound(int type, String file) {
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // The last row is the newest insert, and its DATA path must end in the expected folder and
        // file.
        assertTrue(SetRingtoneServiceTest.MediaStoreDouble.rows.get(SetRingtoneServiceTest.MediaStoreDouble.rows.size() - 1)
                .getAsString(MediaStore.MediaColumns.DATA).endsWith(file));
    }

    @Test
    public void setsTheTrackAsNotificationOrAlarmSoundOnceAllowed() throws Exception {
        // Registered under the MediaStore authority, so the service's delete and insert go to
        // MediaStoreDouble.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreDouble.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        Screens.chooseFromTrackMenu(activity, 2, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Once storage is mounted, the same choice writes Notifications/tone1.wav and sets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screens.chooseFromTrackMenu(activity, 2, 0);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "/Notifications/tone1.wav");

        // neither allowed yet: the screen has the settings opened, then asks for the storage
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-settings is refused through app ops, and storage permission was just denied.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Screens.chooseFromTrackMenu(activity, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        // The screen opened the write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // After allowing write-settings, returning the result makes the screen request storage
        // permission next.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage completes the request, and tone2.wav becomes the alarm sound.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Screens.settle();
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "/Alarms/tone2.wav");
    }

    @Test
    public void shareFromTheMenuNamesTheCurrentTrack() throws Exception {
        open(null);
        tap(2);
        choose(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Row 2 is Tone 3, whose title the shared text names.
        assertEquals(app.getString(R.string.listening_to, "Tone 3"), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Returns the view's colour filter; tests compare these with equals.
     */
    private Object filter(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void aRotationKeepsTheListTheTrackTheModesAndTheTrackInfo() throws Exception {
        open(null);
        int tracks = list().getAdapter().getItemCount();
        tap(1);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        Screens.chooseFromTrackMenu(activity, 6, 1);

        // Like a rotation: the activity is rebuilt from saved state while player keeps playing.
        activity = controller.recreate().get();
        Screens.settle();
        assertEquals(tracks, list().getAdapter().getItemCount());
        // The adapter marks the current row, row 1, as selected.
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertTrue(player.isPlaying());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // on: the play button's colour; one track: its own icon
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // Android shows the open dialog again from the saved state; Robolectric keeps no managed dialogs
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(activity, dialog.getOwnerActivity());
        assertTrue(Screens.shows(dialog.getWindow().getDecorView(), app.getResources()
                .getStringArray(R.array.Audio144573_track_descriptions)[1]));
    }
}
