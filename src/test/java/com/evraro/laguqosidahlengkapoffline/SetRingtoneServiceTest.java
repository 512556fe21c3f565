/*
 * Runs SetRingtoneService on its own, without a screen. Each call builds the service with an
 * intent carrying an asset track, an empty folder and a sound type, runs handleIntent on the test
 * thread and then idles the main looper. setUp gives the device part and registers a receiver that
 * records, in order, the action of each result broadcast the service sends. The tests then check
 * the default sound URI, its bytes and its media store row, or the error, together with the
 * broadcasts and the latest toast.
 */
package com.evraro.laguqosidahlengkapoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a default sound, through the intent a screen's context menu sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** The device's part: storage mounted, settings writable, storage permission granted; the screen's receiver. */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The prefix is empty because the service's action constants are already full names.
        ScreenHost.listen(intent -> broadcasts.add(intent.getAction()), "", SetRingtoneService.ACTION_RINGTONE_SET,
                SetRingtoneService.ACTION_ERROR);
    }

    private void setSound(String uri, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The track's title, "Low tone", is what the toasts name.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Low tone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // getServiceInfo throws when the manifest does not declare the service, so the test fails
        // there.
        app.getPackageManager().getServiceInfo(new ComponentName(app, SetRingtoneService.class), 0); // declared
        // handleIntent runs the service's work on this thread, so it is finished when the call
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Idling the main looper delivers the broadcasts and shows the toast the service posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsEachDefaultSound() throws Exception {
        // The asset's own bytes, used to compare with what the content resolver serves back.
        byte[] track = read(app.getAssets().open("tone_low.wav"));
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Row i pairs types[i] with its expected folder and its media store flag column.
        String[][] folderAndFlag = { { Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE },
                { Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
                { Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM } };
        for (int i = 0; i < types.length; i++) {
            setSound("tone_low.wav", types[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(track, read(app.getContentResolver().openInputStream(sound)));
            // The sound's row must be in that type's folder and have that type's flag set to 1.
            try (Cursor row = app.getContentResolver().query(sound,
                    new String[] { MediaStore.MediaColumns.RELATIVE_PATH, folderAndFlag[i][1] }, null, null, null)) {
                row.moveToFirst();
                assertEquals(folderAndFlag[i][0], row.getString(0));
                assertEquals(1, row.getInt(1));
            }
        }
        // Three set broadcasts, one for each type, and no error.
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_RINGTONE_SET,
                SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
        assertEquals("Low tone is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    private static byte[] read(InputStream in) throws Exception {
        // try (in) closes the stream that was passed in, whichever source opened it.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anUnreadableTrackIsAnError() throws Exception {
        // missing.wav can't be read, so no notification sound is set, one error broadcast is sent
        // and a toast reports the failure.
        setSound("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), broadcasts);
        assertEquals("Unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
    }
}
