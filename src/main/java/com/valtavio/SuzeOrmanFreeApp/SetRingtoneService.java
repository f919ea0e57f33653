/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * its asset folder and the sound type. saveSound then picks the folder with directoryFor, opens
 * the source with openSource, copies it with copy and enters it through insert. The returned
 * content URI becomes the system default. Each request ends in exactly one local broadcast,
 * success or error, told apart by action.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound. The track's file (from
 * the app's assets, local storage or its URL) is copied into external storage's Ringtones,
 * Notifications or Alarms folder, entered in the MediaStore and made the default for its type.
 * Broadcasts RINGTONE_SET when done and ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.valtavio.SuzeOrmanFreeApp.SetRingtoneService.";

    /** The AudioItem to use (Parcelable). */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, for a bundled item. */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (1, 2, 4). */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to ringtone, and directoryFor also files any value other than
        // notification or alarm under Ringtones.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            Uri ringtoneUri = saveSound(item, folder, type);
            // Runs only when saveSound returned normally, so a failed copy or insert never changes
            // the system default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        } catch (SecurityException e) {
            // Writing the system setting needs the WRITE_SETTINGS permission.
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(action);
        // With this category set, only receivers whose filters also list CATEGORY_DEFAULT match,
        // since every category on an intent must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the item's file into the public folder for the type, under the last segment of its
     * URI (the title when the URI has none), enters it in the MediaStore as a sound of that type
     * and returns its content URI.
     */
    @SuppressWarnings("deprecation")
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryFor(type);
        // E.g. an item URI ending in /tracks/show.mp3 gives the name show.mp3; a URI with no path
        // segments falls back to the title, which then also drives the MIME guess.
        String segment = Uri.parse(item.uri).getLastPathSegment();
        String name = segment != null ? segment : item.title;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the name's extension, and an unknown or missing extension
        // yields null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For types 1, 2 and 4 exactly one flag is true; any other type sets all three false even
        // though the file goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore places the file itself, in the folder named by the relative path,
            // and hands out a stream to write it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Here the row is inserted before any bytes exist, so insert's null check comes first
            // and copy writes through the row's own output stream.
            Uri uri = insert(values);
            copy(openSource(item, folder), getContentResolver().openOutputStream(uri));
            return uri;
        }

        // Before Q the file is written straight to its path, and the row is inserted last so DATA
        // and SIZE describe the finished file.
        File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
        if (!publicDirectory.isDirectory() && !publicDirectory.mkdirs()) {
            throw new IOException("Could not create " + publicDirectory);
        }
        File file = new File(publicDirectory, name);
        copy(openSource(item, folder), new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return insert(values);
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI from the resolver becomes an IOException, so onHandleIntent reports it as
        // ERROR.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values.get(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // The source depends on the item's kind: an asset path, a local file path taken from the
        // URI, or otherwise the URL read over the network.
        if (item.isAsset()) {
            // Assets live under the playlist's folder when one is set.
            String filename = item.uri;
            if (folder != null && !"".equals(folder)) {
                // E.g. folder "shows" and uri "a.mp3" open the asset "shows/a.mp3"; a null or
                // empty folder opens "a.mp3".
                filename = folder + "/" + item.uri;
            }
            return getAssets().open(filename);
        } else if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        return new URL(item.uri).openStream();
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed first so its buffered bytes are flushed; the nested finally still
            // closes in when that close throws.
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }
}
