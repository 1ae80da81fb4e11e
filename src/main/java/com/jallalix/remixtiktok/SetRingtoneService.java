/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * sound type from the extras, rejects a missing track or a live stream, and names the target file
 * after the last path segment of the track's uri. It then describes the MediaStore row with
 * ContentValues that differ from Android Q on, opens the source, inserts the row, copies the bytes
 * into it and makes the new uri the default. Any IOException or RuntimeException on the way ends
 * in the ERROR reply instead.
 */
package com.jallalix.remixtiktok;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. Answers with a RINGTONE_SET or ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String AUDIO_ITEM = "com.jallalix.remixtiktok.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.jallalix.remixtiktok.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_TYPE";
    private static final String ERROR_MESSAGE = "com.jallalix.remixtiktok.SetRingtoneService.ERROR_MESSAGE";
    private static final String RINGTONE_SET_ACTION = "com.jallalix.remixtiktok.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR_ACTION = "com.jallalix.remixtiktok.SetRingtoneService.ERROR";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * ringtoneType is RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            if (item == null) {
                throw new IOException("No track given");
            }
            if (item.type.isLiveStream()) {
                throw new IOException("A live stream cannot be set as a sound");
            }
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
            // A uri ending in /mixes/song.mp3 gives song.mp3 in the chosen folder; a uri with no
            // path segment yields null, File then throws NullPointerException, and the catch
            // reports ERROR.
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore takes no _data and places the file in the folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(ringtoneType));
            } else {
                // Below Q the row points at an absolute path, so the folder has to exist before
                // the copy; the result of mkdirs is not checked, and a folder that is still
                // missing makes the later write fail.
                directory.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one flag is true for the three known types; any other type value sets none
            // of them, while the file still goes to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // The track is opened first, so one that cannot be read adds nothing to MediaStore.
            try (InputStream in = openTrack(item, folder)) {
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + file);
                }
                // This block closes the output stream before the uri is made the default, so the
                // whole file is written first.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            // Writes a system setting and throws SecurityException when the app lacks permission
            // to do so; the catch below turns that into an ERROR reply.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);

            reply = new Intent(RINGTONE_SET_ACTION);
            reply.putExtra(AUDIO_ITEM, item);
            reply.putExtra(RINGTONE_TYPE, ringtoneType);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(ERROR_ACTION);
            reply.putExtra(ERROR_MESSAGE, e.toString());
        }
        // Both replies carry CATEGORY_DEFAULT, so a receiver's IntentFilter has to list that
        // category as well: a filter matches only if it holds every category of the intent.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Any value other than notification or alarm, TYPE_ALL (7) included, maps to Ringtones.
     */
    private static String getDirectoryName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset is read from the playlist folder when one is set; anything else over HTTP.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "remix" and uri "a.mp3" the asset path is remix/a.mp3; a null or empty
            // folder leaves just a.mp3.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // getInputStream connects and throws IOException for an unreachable host, a timeout or an
        // HTTP error status; the 15 s limit applies to the connect and to each read separately.
        return connection.getInputStream();
    }
}
