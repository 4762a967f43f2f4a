/*
 * Drives the context menu of Audio551456's track rows and checks how a track becomes the default
 * ringtone, notification sound or alarm. Each test calls open first, which builds a Host, sets the
 * write-settings app-op and the storage permission, registers a receiver for SetRingtoneService's
 * broadcasts, and builds the activity. choose picks a row and a menu group. clickOk, openSettings
 * and answerPermission then play the user's part in the permission dialogs. Results are read from
 * the collected broadcasts, RingtoneManager's default URI and its MediaStore row, toasts and
 * started services. A local HttpServer on port 8765 serves the web track and is stopped after each
 * test.
 */
package com.fenralor.Reynmen;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification sound or alarm from its context menu (groups 1, 2, 3). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The success action; together with BROADCAST_ERROR it is one of the two actions the
     * receiver's filter accepts.
     */
    private static final String RINGTONE_SET = SetRingtoneService.BROADCAST_RINGTONE_SET;
    /**
     * The body serve sends for every request, whatever the status; the alarm test expects the
     * stored alarm sound to hold exactly these bytes.
     */
    private static final byte[] WEB_TRACK = "ID3 web track".getBytes();

    /**
     * The receiver registered in open appends each action here in arrival order; comparing against
     * List.of(x) therefore also asserts that exactly one broadcast came.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private Audio551456 activity;
    private HttpServer server;

    /**
     * Stops at once with no delay, so port 8765 is free for the next test's serve instead of
     * making it retry.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneEntrySetsTheTrackAsDefaultRingtone() throws Exception {
        // Row 0 with group 1 is the ringtone entry; the sound check compares the stored bytes with
        // the asset and requires IS_RINGTONE set under "Ringtones".
        open(true, true);
        choose(0, 1);
        assertEquals(List.of(RINGTONE_SET), answer());
        assertArrayEquals(asset("track1.wav"),
                sound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones"));
    }

    @Test
    public void withoutWriteSettingsTheDialogOpensSettingsAndTheFlowGoesOnWithPermission() throws Exception {
        open(false, true);
        choose(1, 2);
        ShadowActivity.IntentForResult settings = openSettings();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
        // A cancelled result while the app-op is still errored must start no service.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.app).peekNextStartedService());

        choose(1, 2);
        settings = openSettings();
        // The op is allowed before the result arrives, and the result code is still
        // RESULT_CANCELED; the flow going on shows the outcome follows the permission now held,
        // not the result code.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(RINGTONE_SET), answer());
        assertArrayEquals(asset("track2.wav"), sound(RingtoneManager.TYPE_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications"));
    }

    @Test
    public void withoutStoragePermissionItIsRequestedAndGrantedSetsTheSound() throws Exception {
        open(true, false);
        serve(200);
        choose(2, 1);
        // In both rounds the expected request code equals the chosen group: group 1 gives request
        // 1, and group 3 gives request 3.
        answerPermission(1, false);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // With a rationale wanted, the app first shows the file-save dialog, and only its OK leads
        // to the request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, 3);
        clickOk(R.string.file_save_permission_request);
        // Granted before the answer is delivered, so any check the app makes afterwards also sees
        // the permission.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerPermission(3, true);
        assertEquals(List.of(RINGTONE_SET), answer());
        assertArrayEquals(WEB_TRACK,
                sound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms"));
    }

    @Test
    public void refusalsAndAFailedCopy() throws Exception {
        open(true, true);
        // Row 3 is the live stream; the toast text embeds the label of the sound kind that was
        // asked for.
        choose(3, 2);
        assertRefused(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)));

        // Taken while the phone type is still a phone, so it can be selected after the menu has
        // stopped offering it.
        MenuItem ringtone = item(0, 1);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(0, 1));
        // The stale entry is still handled, and it is refused by the Wi-Fi check rather than by
        // the menu.
        assertTrue(activity.onContextItemSelected(ringtone));
        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 3);
        assertRefused(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)));
        // Restored so that the 404 step below fails on the download and not on storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        serve(404);
        choose(2, 2);
        // The earlier refusals sent no broadcast, so the error is the only entry; the notification
        // default stays unset.
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), answer());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private void open(boolean canWrite, boolean storage) {
        host = new Host();
        setCanWrite(canWrite);
        if (storage) {
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // CATEGORY_DEFAULT is added because an intent matches a filter only when every category it
        // carries is in the filter.
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the activity is built, so no broadcast sent during setup is lost.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        activity = Robolectric.buildActivity(Audio551456.class).setup().get();
        host.settle();
    }

    private void setCanWrite(boolean allowed) {
        // Sets or clears WRITE_SETTINGS for this uid and package, using MODE_ERRORED for a
        // refusal; the second test calls this mid-flow.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The entry of the group in the context menu of the track's row, null if the menu has none. */
    private MenuItem item(int track, int group) {
        // The menu is built as the row itself builds it on a long press. The first item with the
        // group id wins, and null comes back when the row offers none, as it does for ringtones on
        // a phone type of none.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(track).createContextMenu(menu);
        for (int n = 0; n < menu.size(); n++) {
            if (menu.getItem(n).getGroupId() == group) {
                return menu.getItem(n);
            }
        }
        return null;
    }

    private void choose(int track, int group) {
        // A null item from item() is passed on unchanged.
        assertTrue(activity.onContextItemSelected(item(track, group)));
    }

    private void clickOk(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matching the message ensures the expected dialog is the newest one before its positive
        // button is pressed.
        assertEquals(activity.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the caller checks for started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult openSettings() {
        clickOk(R.string.write_settings_permission_request);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Checks the request for the storage permission and answers it as the permission screen does. */
    private void answerPermission(int requestCode, boolean granted) {
        // The runtime permission request shows up as an activity started for result, carrying the
        // names extra.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, names);
        // Answers the way the system permission screen does: RESULT_OK even on a denial, with
        // parallel arrays of names and grant results.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /** The broadcasts of SetRingtoneService once it has answered. */
    private List<String> answer() {
        // The receiver runs on the main looper, so broadcasts appear only while the host settles;
        // the list must be non-empty before the limit runs out.
        assertTrue(host.settleUntil(() -> !broadcasts.isEmpty(), 10000));
        return broadcasts;
    }

    /** The bytes of the type's default sound, checked to be that kind of sound in that shared folder. */
    private byte[] sound(int type, String flag, String folder) throws Exception {
        // Null here means the type never got a default.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        ContentResolver resolver = host.app.getContentResolver();
        // Projects the type's flag column and RELATIVE_PATH. The row must exist, the flag must be
        // 1, and the folder must match exactly.
        try (Cursor row = resolver.query(uri, new String[] {flag, MediaStore.MediaColumns.RELATIVE_PATH},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(folder, row.getString(1));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open("Audio551456/playlist_993836_683406_551456/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Serves the web track at localhost:8765 with the status (waits while another test holds the port). */
    private void serve(int status) throws Exception {
        // Retries binding every 200 ms until the port is free. The bind at tries 101 is the first
        // whose failure is rethrown, after 101 sleeps of about 20 seconds in all.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            } catch (BindException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Every path gets the chosen status with WEB_TRACK as the body, so a 404 still carries
        // bytes.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, WEB_TRACK.length);
            exchange.getResponseBody().write(WEB_TRACK);
            exchange.close();
        });
        server.start();
    }
}
