/*
 * Checks the ringtone service against a MediaStore double. Each test registers the double and
 * listens on the local broadcast manager for the service's two answer actions. It then runs the
 * service's intent handling on a bundled track and reads the outcome from the double's rows, the
 * copied file and RingtoneManager's default. Answers are kept in arrival order, so the index
 * asserted picks which run answered.
 */
package com.fenviren.teloletbuspariwisata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.fenviren.teloletbuspariwisata.SetRingtoneService.";
    private static final String FOLDER = "Audio144573/playlist_607742_417767_144573";

    // MediaStore as it serves an app targeting SDK 28 (paths in _data); Robolectric's own
    // media provider only knows the scoped storage of newer targets
    public static class MediaStoreDouble extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<ContentValues>();
        /**
         * Count of inserts so far, used as the id of each new row: the first insert answers .../1,
         * the second .../2.
         */
        static int inserts;

        @Override
        public boolean onCreate() {
            rows.clear();
            inserts = 0;
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores the values as given; the returned uri appends the incremented count, so ids
            // start at 1 and never repeat within a test.
            rows.add(values);
            return ContentUris.withAppendedId(uri, ++inserts);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The result is rows before minus rows after, which is the number removed, or 0 when
            // nothing matched.
            int count = rows.size();
            // Walks backwards so removing index i does not shift rows still to be checked; only
            // the exact selection "_data=?" with an equal path removes a row, and any other
            // selection deletes nothing.
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (selection.equals(MediaStore.MediaColumns.DATA + "=?")
                        && selectionArgs[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.remove(i);
                }
            }
            return count - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // One fixed type is answered for every uri.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No lookups are served: every query gets a null cursor.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void listen() {
        // Registered under MediaStore's authority so the media content uris the service uses reach
        // the double.
        Robolectric.setupContentProvider(MediaStoreDouble.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    // as the screens start it for a bundled track of their playlist
    private void setAsRingtone(String file) {
        // Expands the file as an asset track under FOLDER, as a screen builds its playlist, so
        // item 0 and audioFolder carry what the service would get from a screen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = FOLDER;
        Playlist playlist = expander.expand(new String[] { file }, new String[] { "Tone" }, new String[] { "" },
                new String[] { "asset" }).getPlaylist();
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Calls the handler synchronously on the test thread instead of queuing the intent, so the
        // copy and the inserts are done when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The service answers through LocalBroadcastManager, which delivers on the main looper;
        // idling it hands the answers to the receiver before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheTrackOutAndMakesItTheDefaultRingtone() throws Exception {
        setAsRingtone("tone2.wav");
        // A second run with the same track: its answer is at index 1, and it must leave a single
        // row.
        setAsRingtone("tone2.wav");
        assertEquals(PREFIX + "RINGTONE_SET", answers.get(1));

        assertEquals("the older row of the same file is replaced", 1, MediaStoreDouble.rows.size());
        ContentValues row = MediaStoreDouble.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy's size must equal the bundled asset's, so the whole track was written out.
        assertEquals(context.getAssets().openFd(FOLDER + "/tone2.wav").getLength(), copy.length());
        // Id 2 is the second insert's, so the default points at the row of the latest run.
        assertEquals(Uri.parse("content://media/external/audio/media/2"),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void answersErrorForATrackItCannotCopy() {
        setAsRingtone("missing.wav");
        // The failed run answers ERROR first and leaves the default ringtone unset.
        assertEquals(PREFIX + "ERROR", answers.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
