/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the extras. copyOut streams the source into the public folder for
 * that type. register then swaps the file's MediaStore row and returns its content URI, and that
 * URI becomes the default sound. Every outcome ends in exactly one local broadcast.
 */
package com.fenviren.teloletbuspariwisata;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track out to the shared Ringtones / Notifications / Alarms folder, registers it with
// MediaStore and makes it the default sound of its type; answers with RINGTONE_SET or ERROR.
public class SetRingtoneService extends IntentService {

    /**
     * The class-name prefix keeps these extra keys and action names apart from other intents'
     * keys.
     */
    private static final String PREFIX = "com.fenviren.teloletbuspariwisata.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * These two actions are the only broadcasts the service sends.
     */
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing item or uri, or any exception below, is reported as
        // failure.
        String action = ERROR;
        if (item != null && item.uri != null) {
            try {
                File file = copyOut(item, folder, type);
                // The default is set to the MediaStore content URI that register returns, not to
                // the file path, so register has to succeed first.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
                action = RINGTONE_SET;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace(); // e.g. no permission to write the settings
            }
        }
        // Sent on every path, so a screen waiting for the result always gets one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copyOut(AudioItem item, String folder, int type) throws IOException {
        String name = item.uri;
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        // A uri ending in '/' leaves an empty name, so a fixed name is used instead.
        if (name.length() == 0) {
            name = "ringtone";
        }
        // Alarm and notification types get their own folders; any other type value goes to
        // Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_RINGTONES);
        // mkdirs runs only when the folder is missing; if it can't be created, the request fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A file already there with the same name is truncated and overwritten.
        File file = new File(directory, name);

        InputStream in;
        // There are three sources: an asset, under the folder when one is given, a web URL, or a
        // local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (AudioItem.isWebUri(item.uri)) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // The nested finally blocks close the output and then the input, even when a read or write
        // throws. The input is also closed if opening the output fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // read can return fewer bytes than the buffer holds, so only count bytes are
                // written; -1 marks the end.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    // a MediaStore row for the file (an older row for the same path is replaced)
    private Uri register(File file, AudioItem item, int type) throws IOException {
        // The absolute path is the DATA value used both to delete the old row and to insert the
        // new one.
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // With an empty or missing title, the file name is shown instead.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // At most one flag is true, the one matching the type; any other type value leaves all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Matched by exact path; deleting zero rows is normal the first time.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(table, values);
        // A null insert becomes an IOException, so onHandleIntent reports ERROR.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }
}
