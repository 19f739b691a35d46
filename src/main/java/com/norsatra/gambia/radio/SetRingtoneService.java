/*
 * Runs once per intent on the IntentService worker thread: it reads the item, folder and type
 * extras, copies the audio, registers it and sets the default, and sends exactly one broadcast at
 * the end.
 */
package com.norsatra.gambia.radio;

import android.app.IntentService;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist folder, a file or a URL) into the shared Ringtones,
 * Notifications or Alarms folder, adds it to the MediaStore and makes it the default sound of that
 * RingtoneManager type. The outcome goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.norsatra.gambia.radio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so an exception at any step or a null insert result still broadcasts
        // ERROR.
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
            // Any type other than ringtone or notification gets the Alarms folder.
            String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The file name is the last segment of the item's URI, for example "songs/drum.mp3"
            // gives "drum.mp3", so a file with the same name in that folder is overwritten.
            File file = new File(Environment.getExternalStoragePublicDirectory(dir), Uri.parse(item.uri).getLastPathSegment());
            file.getParentFile().mkdirs();
            // Assets are opened relative to the given folder, remote items are streamed from their
            // URL, and any other item is read as a local path; try-with-resources closes both
            // streams even if the copy fails.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1)));
            // Exactly one of the three flags can be true, the one matching the requested type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Sent in every case and delivered only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
