/*
 * Sets a track as the default ringtone, notification or alarm sound from each screen's track
 * context menu, and checks the refusals and the write-settings grant flow. setUp fakes a device
 * with mounted storage, the storage permission and the write-settings grant, starts the screen and
 * collects the service's RINGTONE_SET and ERROR broadcasts in replies. A test picks a menu entry
 * through select, lets the work run with host.run(), then reads the result from RingtoneManager
 * and MediaStore through assertSoundIs. Refused requests are checked by their toast and by no
 * service having been started.
 */
package com.jallalix.remixtiktok;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sets a track as ringtone, notification sound or alarm from each screen's track context menu.
 * Context menu groups 1, 2 and 3 stand for sound types 1, 2 and 4. Robolectric's MediaStore
 * writes through a ParcelFileDescriptor, which needs java.io opened to it (surefire argLine).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Shared prefix of the service's broadcast actions and extras.
     */
    private static final String SERVICE = "com.jallalix.remixtiktok.SetRingtoneService.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    @Rule
    public final Host host = new Host();
    private final Class<? extends Activity> screenClass;
    private final List<Intent> replies = new ArrayList<Intent>();
    private Activity screen;

    public SetRingtoneTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        // The device: storage mounted with the public folders under it, storage permission
        // granted, write-settings granted.
        File storage = Host.app().getDir("storage", Context.MODE_PRIVATE);
        // Both the storage root and the public folders point into a private app directory, so the
        // public folders are created under it.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        setCanWrite(true);
        // The screen is built only after the device is set up.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // Every category an intent carries must be in the filter, so this lets replies that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachEntryMakesTheAssetTheDefaultSoundOfItsKind() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] assets = { "tone_a.mp3", "tone_b.mp3" };
        // group%2 picks both the row and the asset. Group 1 sets row 1's tone_b.mp3 as ringtone,
        // group 2 sets row 0's tone_a.mp3 as notification sound, and group 3 sets tone_b.mp3 as
        // alarm.
        for (int group = 1; group <= 3; group++) {
            assertTrue(select(group % 2, group));
            host.run();
            // The expected length is the byte count of the asset under the screen's folder, e.g.
            // "Audio584912/tone_b.mp3".
            assertSoundIs(types[group - 1], length(screen.getAssets().open(screenClass.getSimpleName() + "/" + assets[group % 2])));
        }
        // One reply per request, the last of them a success.
        assertEquals(3, replies.size());
        assertEquals(SERVICE + "RINGTONE_SET", replies.get(2).getAction());
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensTheSystemScreenAndTheGrantGoesOn() throws Exception {
        setCanWrite(false);
        assertTrue(select(1, 2));
        // Without the grant a confirm dialog shows first, and its positive button opens the system
        // write-settings screen for result code 50.
        clickConfirm(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals(50, started.requestCode);
        // Nothing is started while the grant is outstanding.
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        setCanWrite(true);
        // Returning with the grant carries on with the pending notification request for row 1's
        // tone_b.mp3.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        host.run();
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, length(screen.getAssets().open(screenClass.getSimpleName() + "/tone_b.mp3")));
    }

    @Test
    public void decliningOrReturningWithoutTheGrantClearsTheRequest() throws Exception {
        // A late settings result with the grant must find no request left to go on with.
        setCanWrite(false);
        assertTrue(select(0, 3));
        // Declining starts no settings screen, and a result with code 50 that arrives later still
        // starts nothing.
        clickConfirm(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        setCanWrite(true);
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        setCanWrite(false);
        assertTrue(select(0, 3));
        clickConfirm(AlertDialog.BUTTON_POSITIVE);
        // A cancelled return from the settings screen also clears the request, so the late OK
        // result below starts nothing.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        setCanWrite(true);
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        // No alarm was ever set by either attempt.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefused() {
        assertTrue(select(Host.position(screen, AudioItem.TrackType.LIVE_STREAM), 2));
        // The toast names the sound kind asked for, here the notification sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void withoutExternalStorageTheStorageToastShows() {
        // Storage goes unmounted after setUp, so the refusal happens when the entry is chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(select(0, 3));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void withoutAPhoneTheRingtoneEntryIsAbsentAndARequestIsRefused() {
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the menu has no group 1 entry.
        assertFalse(select(0, 1));
        // A hand-built group 1 item checks that the refusal does not depend on the entry being
        // hidden.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRemoteFileIsCopiedOverHttpAndACopyThatFailsGivesError() throws Exception {
        int episode = Host.position(screen, AudioItem.TrackType.REMOTE);
        assertTrue(select(episode, 2));
        host.run();
        // The expected size is that of the stub server's file with the same last path segment.
        String file = Uri.parse(Host.track(screen, episode).uri).getLastPathSegment();
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, new File("stubs/audio", file).length());

        // With the stub server down, the copy of the same episode as alarm fails.
        host.stopServer();
        assertTrue(select(episode, 3));
        host.run();
        Intent error = replies.get(replies.size() - 1);
        assertEquals(SERVICE + "ERROR", error.getAction());
        assertNotNull(error.getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // Nothing was added to MediaStore for the failed copy.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        // Dropping the trailing "/<id>" gives the collection the notification sound was added to.
        // One row there means the failed copy left no entry.
        Cursor rows = screen.getContentResolver().query(Uri.parse(set.toString().replaceFirst("/\\d+$", "")),
                null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    private static long length(InputStream in) throws Exception {
        long length = 0;
        // Counts bytes one read at a time until end of stream; the stream is closed here.
        while (in.read() != -1) {
            length++;
        }
        in.close();
        return length;
    }

    /**
     * Long-presses the row: builds the context menu the row builds and selects the entry of that
     * group. False when the menu has no such entry.
     */
    private boolean select(int position, int group) {
        Menu menu = Host.contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item of the wanted group is chosen.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return true;
            }
        }
        return false;
    }

    private void clickConfirm(int button) {
        // The confirm dialog is the most recent one shown; its button click is followed by idle so
        // the click's work runs before the test reads the result.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /**
     * The write-settings grant, as the system keeps it: the app-op Settings.System.canWrite reads.
     */
    private static void setCanWrite(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms that the mode change is what Settings.System.canWrite reads.
        assertEquals(allowed, Settings.System.canWrite(Host.app()));
    }

    /**
     * The default sound of the type is a MediaStore entry whose file, in the type's public folder,
     * holds the track's bytes.
     */
    private void assertSoundIs(int type, long length) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        assertNotNull(uri);
        Cursor cursor = screen.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        assertTrue(cursor.moveToFirst());
        File file = new File(cursor.getString(0));
        cursor.close();
        // Any type other than ringtone or notification maps to the alarms folder.
        String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertEquals(length, file.length());
    }
}
