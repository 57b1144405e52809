/*
 * Runs SetRingtoneService synchronously through Robolectric's IntentService controller with the
 * extras the players put, then checks the local broadcasts it sent and the default sound it left.
 * An asset track must be copied byte for byte into the public ringtones folder and become the
 * default ringtone as a content URI. A track whose URI has no file name must produce only an ERROR
 * broadcast and leave the alarm default unset.
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Starts SetRingtoneService with the extras the players put and reads what it set. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra key is this prefix plus a suffix, so it has to match the names the
     * service uses.
     */
    private static final String PREFIX = "com.ixlerel.dev354025.app687698.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order received; JUnit makes a new test object per test, so each test starts
     * with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Registers the receiver before starting the service, since the service does all its work
     * inside handleIntent and a broadcast sent before registration would be missed.
     */
    private void setSound(AudioItem item, String folder, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter lists the default category so that broadcasts carrying it still match; an
        // intent matches only if the filter holds all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create then handleIntent runs the service's work on the test thread, so its results
        // exist when setSound returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        // As the players send it: the track's asset path, and the playlist's folder (none).
        AudioItem track = new AudioItem("Audioplayer_1587436571_f8af4fb042/track_1.ogg", "Track One", "", AudioItem.Type.AUDIO);
        setSound(track, null, RingtoneManager.TYPE_RINGTONE);

        // Exactly one RINGTONE_SET and no ERROR.
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        // The copy is named after the asset path's last segment.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "track_1.ogg");
        try (InputStream asset = context.getAssets().open("Audioplayer_1587436571_f8af4fb042/track_1.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The default is set to a content URI rather than a file path.
        assertEquals("content", ringtone.getScheme());
    }

    @Test
    public void aTrackWithoutAFileNameIsAnError() {
        // The path ends in "/", so there is no file name to copy to.
        AudioItem track = new AudioItem("http://127.0.0.1:9/", "Remote", "", AudioItem.Type.AUDIO);
        setSound(track, "", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        // The failed request leaves the alarm default untouched, still null.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
