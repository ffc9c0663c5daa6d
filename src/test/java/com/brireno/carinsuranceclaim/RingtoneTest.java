/*
 * Tests picking a sound type from a track's context menu. The screen checks the write-settings and
 * storage permissions, then starts a service that broadcasts either RINGTONE_SET or ERROR. setUp
 * launches the screen with write-settings refused, waits for the five-row list, and starts
 * recording both broadcasts before any test makes a choice. answer() then waits for the next
 * recorded broadcast and checks it against the system default for that sound type. Tests that
 * expect the service to run grant both permissions first. The permission tests drive dialogs,
 * settings results and permission callbacks by hand, in the order the screen expects them.
 */
package com.brireno.carinsuranceclaim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Every broadcast action and extra shares this prefix; RINGTONE_SET, ERROR, ERROR_MESSAGE,
     * RINGTONE_URI and RINGTONE_TYPE are appended to it.
     */
    private static final String PREFIX = "com.brireno.carinsuranceclaim.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The exact text of the first dialog shown while write-settings is refused; answerDialog
     * compares it verbatim.
     */
    private static final String SETTINGS_REQUEST = "Setting the sound needs permission to change system settings.";
    /**
     * Served in place of the remote track's file; entry() compares the stored file byte for byte
     * against these bytes.
     */
    private static final byte[] REMOTE = "ID3 remote track bytes".getBytes();

    private AppHost host;
    private Audio532846 screen;
    private List<Intent> results;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        host.serveSamplePlaylist();
        // Storage must be mounted for a choice to reach the service; with read-only storage the
        // screen toasts instead, as the last test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings starts refused so the permission tests see the dialog; tests that need
        // the service call grantBoth first.
        writeSettings(false);
        screen = host.launch().get();
        // All five rows must be laid out before any test picks a row by its index.
        host.await("the expanded list", () -> ScreenTest.rows(screen).size() == 5);
        // Recording starts before any choice, so answer() can count what is already recorded and
        // take the first broadcast after that.
        results = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    /**
     * row is the child index in the list; the tests pair group 1 with a ringtone, 2 with a
     * notification sound and 3 with an alarm sound.
     */
    private void choose(int row, int group)
    {
        screen.onContextItemSelected(TrackMenus.item(screen, row, group));
    }

    /** The service's next broadcast; a RINGTONE_SET is checked against the default sound of its type. */
    private Intent answer(String action, int type)
    {
        // Counting before waiting makes the call wait for a broadcast newer than those seen: with
        // two already recorded, it waits for a third and returns results.get(2).
        int seen = results.size();
        host.await("the service's answer", () -> results.size() > seen);
        Intent result = results.get(seen);
        // The ERROR_MESSAGE extra serves as the assertion message, so an unexpected ERROR reports
        // the service's own text.
        assertEquals(result.getStringExtra(PREFIX + "ERROR_MESSAGE"), PREFIX + action, result.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The reported RINGTONE_URI must equal the current default of the type, and both must be
        // null when no default is set.
        assertEquals(result.getStringExtra(PREFIX + "RINGTONE_URI"), (uri != null) ? uri.toString() : null);
        return result;
    }

    /** The media store's entry of the default sound of type, with the bytes of its file. */
    private ContentValues entry(int type, byte[] bytes) throws Exception
    {
        // Resolving the default through the content resolver checks that it points at a media
        // store row whose content holds the expected bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null);
             InputStream in = host.app.getContentResolver().openInputStream(uri))
        {
            assertArrayEquals(bytes, in.readAllBytes());
            ContentValues values = new ContentValues();
            // A single-item URI yields one row; the cursor is moved onto it before all of its
            // columns are copied.
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, values);
            return values;
        }
    }

    /**
     * Checks the title, that RELATIVE_PATH is the folder plus a trailing slash, that the DATA file
     * lies directly in that folder of external storage, and that the type's flag column is 1.
     */
    private static void assertEntry(ContentValues entry, String title, String folder, String flag)
    {
        assertEquals(title, entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(folder + "/", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), new File(entry.getAsString(MediaStore.MediaColumns.DATA)).getParentFile());
        assertEquals(1, (int )entry.getAsInteger(flag));
    }

    private void writeSettings(boolean allowed)
    {
        // Write-settings is an app op, not a runtime permission, so it is toggled through
        // AppOpsManager for this app's uid and package; MODE_ERRORED counts as refused.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantBoth()
    {
        writeSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception
    {
        grantBoth();
        // Row 0 is the sample tone, whose sound ships in the app's assets.
        choose(0, 1);

        answer("RINGTONE_SET", RingtoneManager.TYPE_RINGTONE);
        byte[] tone;
        // The expected bytes come from that same asset, so the stored file must be an exact copy
        // of it.
        try (InputStream in = host.app.getAssets().open("Audio532846/tone.wav"))
        {
            tone = in.readAllBytes();
        }
        assertEntry(entry(RingtoneManager.TYPE_RINGTONE, tone), "Sample tone", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void aRemoteTrackBecomesTheNotificationAndAlarmSoundAndAMissingOneIsAnError() throws Exception
    {
        grantBoth();
        // Serving this path lets the remote track download; clearing it later makes the download
        // fail.
        host.served.put("/audio/remote-track.mp3", REMOTE);

        choose(1, 2);
        answer("RINGTONE_SET", RingtoneManager.TYPE_NOTIFICATION);
        assertEntry(entry(RingtoneManager.TYPE_NOTIFICATION, REMOTE), "Remote track", Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION);

        choose(1, 3);
        // The alarm answer also carries RINGTONE_TYPE, which must equal TYPE_ALARM; the fallback
        // of 0 would fail the check.
        assertEquals(RingtoneManager.TYPE_ALARM, answer("RINGTONE_SET", RingtoneManager.TYPE_ALARM).getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertEntry(entry(RingtoneManager.TYPE_ALARM, REMOTE), "Remote track", Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);

        // A failed download leaves no entry behind and the default as it was.
        host.served.clear();
        // With nothing served, the download gets a 404 and the error message gives the status and
        // the URL.
        choose(1, 1);
        assertEquals("HTTP 404: http://media.example.com/audio/remote-track.mp3",
                answer("ERROR", RingtoneManager.TYPE_RINGTONE).getStringExtra(PREFIX + "ERROR_MESSAGE"));
        // Only the notification and alarm entries from above remain; the failed ringtone added
        // none.
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
        {
            assertEquals(2, c.getCount());
        }
    }

    /** Answers the confirm dialog showing message with button. */
    private void answerDialog(String message, int button)
    {
        // A button of 0 cancels the dialog instead of clicking a button; settle lets the resulting
        // callbacks run.
        AlertDialog dialog = (AlertDialog )ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView )dialog.findViewById(android.R.id.message)).getText().toString());
        if (button == 0)
            dialog.cancel();
        else dialog.getButton(button).performClick();
        host.settle();
    }

    private void returnFromSettings()
    {
        host.settle();
        // Delivers a result with request code 50 straight to the screen, as a return from the
        // settings page would; settling on both sides lets pending work finish.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
    }

    @Test
    public void withoutWriteSettingsTheDialogAsksForItThenForStorage()
    {
        // Write-settings is still refused from setUp, so picking the alarm sound shows the
        // settings dialog first.
        choose(0, 3);
        answerDialog(SETTINGS_REQUEST, DialogInterface.BUTTON_POSITIVE);

        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.brireno.carinsuranceclaim", settings.getDataString());
        // The grant is set before the result arrives, so the screen finds it when it checks again.
        writeSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code follows the menu group: 3 here for the alarm, and 2 in the refusal test
        // for the notification.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Robolectric does not call back by itself, so the grant result is delivered by hand after
        // granting.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        answer("RINGTONE_SET", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void refusingEitherPermissionClearsThePendingAction()
    {
        // Each refusal is followed by a return from the settings screen with the grant, which
        // would go on with a pending action.
        choose(0, 2);
        // First refusal: the negative button on the settings dialog.
        answerDialog(SETTINGS_REQUEST, DialogInterface.BUTTON_NEGATIVE);
        writeSettings(true);
        returnFromSettings();
        // With no storage request after the return, the pending action must have been cleared.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        writeSettings(false);
        // Second refusal: returning from settings still without the grant clears the action, so
        // the later return with the grant requests nothing.
        choose(0, 2);
        returnFromSettings();
        writeSettings(true);
        returnFromSettings();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Write-settings is now allowed, so this choice goes straight to the storage request;
        // denying it is the third refusal.
        choose(0, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        returnFromSettings();
        // With a rationale due, the screen shows the storage explanation instead of requesting;
        // cancelling it is the fourth refusal.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, 2);
        answerDialog("Saving the track needs permission to write to storage.", 0);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        returnFromSettings();

        // The only storage request in the whole test is the one made in the third round.
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aLiveStreamNoPhoneAndNoStorageToastAndStartNothing()
    {
        grantBoth();
        choose(2, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Without a phone the menu has no ringtone item, and one picked before gets a toast.
        android.view.MenuItem ringtone = TrackMenus.item(screen, 0, 1);
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(TrackMenus.item(screen, 0, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());

        // Read-only storage counts as not available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, 3);
        assertEquals("Unable to set the alarm sound: storage is not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A notification sound needs no phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0, 2);
        // 2 is RingtoneManager.TYPE_NOTIFICATION; the phone type is still NONE here.
        assertEquals(2, shadowOf(host.app).peekNextStartedService().getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
    }
}
