/*
 * Runs SetRingtoneService on an asset track that does not exist and checks the failure path:
 * exactly one ERROR broadcast, an unchanged default alarm sound, and a toast naming the alarm
 * sound. setSound() registers a local receiver for the service's two result actions, sends the
 * item, an audio folder and the sound type as extras keyed by the service's prefix, handles the
 * intent on the test thread and idles the main looper so broadcasts and toasts arrive before the
 * asserts.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.fentera.ringtonesmobilelegendnew.SetRingtoneService.";

    /**
     * JUnit creates a new instance per test, so each test gets its own list and the application of
     * its own environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();

    private void setSound(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after PREFIX, so a result reads "ERROR" or "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent synchronously; the idle call after it delivers the
        // broadcasts and any toast posted to the main thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsAnErrorForATrackItCannotRead() {
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR]", broadcasts.toString());
        // Null means no alarm sound is stored, so the failed attempt left the setting untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The toast names the type that was passed in, TYPE_ALARM.
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
