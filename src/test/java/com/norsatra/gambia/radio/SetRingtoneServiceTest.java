/*
 * Runs SetRingtoneService on an asset track and collects the local broadcasts it sends. On success
 * the asset is copied into the public notifications folder, recorded as a MediaStore insert
 * flagged as a notification, and made the default notification sound. A missing asset must send
 * only the error broadcast and leave the default unset.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService started as the station screens start it, with an asset track and type 2 (notification). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra names and broadcast actions.
     */
    private static final String PREFIX = "com.norsatra.gambia.radio.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the service on an asset of src/test/assets/test_playlist; returns the broadcasts it sent. */
    private List<String> setNotificationSound(String asset) {
        // The app (target SDK 28) adds files to the MediaStore by path, as legacy storage does; Robolectric's
        // fake MediaStore is the scoped one, so it is left out and the resolver records the insert instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The receiver records actions in arrival order, so the tests can check that exactly one
        // broadcast of the expected kind was sent.
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Tone", null, AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "test_playlist");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called directly on the test thread after create, so the service's work
        // is finished when this line returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the looper is
        // idled before the collected list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        assertEquals(Collections.singletonList(PREFIX + "RINGTONE_SET"), setNotificationSound("tone.mp3"));
        ShadowContentResolver.InsertStatement insert =
                shadowOf(context.getContentResolver()).getInsertStatements().get(0);
        // The DATA column of the first insert gives the path where the service wrote the copy.
        File file = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.mp3"), file);
        // The copy must hold the asset's bytes unchanged; the test asset's content is the text
        // "tone".
        assertEquals("tone", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // The default notification URI must be the inserted row's URI with id 1 appended.
        assertEquals(ContentUris.withAppendedId(insert.getUri(), 1),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingAssetSendsError() {
        assertEquals(Collections.singletonList(PREFIX + "ERROR"), setNotificationSound("missing.mp3"));
        // On failure the default notification sound stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
