/*
 * Exercises PermissionManager's static calls against an OverrideUnityActivity that Robolectric
 * builds fresh before each test. A permission request shows up as a started activity carrying the
 * system's request-permissions action, and answer() feeds the results back through the activity's
 * result path, as Android delivers them. Messages meant for Unity are read back from the "Unity"
 * log tag by unity(), which ScreenCaptureWithAudioTest also imports. Dialogs are found through
 * ShadowAlertDialog and clicked, and the main looper is then drained before anything is checked.
 */
package com.zennerel.unityandroidpermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private OverrideUnityActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the activity's onCreate has already run and
        // registered it before any test body starts.
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
    }

    /** What the Unity stand-in was given, one "gameObject.method(message)" a message. */
    static List<String> unity() {
        // Robolectric clears ShadowLog between tests, so the list holds only this test's messages,
        // in the order they were logged.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The permissions the waiting request asks for, answered as the system answers them. */
    private List<String> answer(int... results) {
        // Each call consumes one started activity, so two requests need two answers; with no
        // request waiting this fails with a NullPointerException.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Results are matched to names by position, so answer(GRANTED, DENIED) grants the first
        // name asked and denies the second.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        // The names are returned as the request carried them, so a test can check which
        // permissions were asked and in what order.
        return Arrays.asList(names);
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails here if the latest dialog was never shown or has already been dismissed; if no
        // dialog was ever created, the dialog is null and this throws.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs whatever the click posted to the main looper before the caller checks the dialog,
        // the log or the started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSettingsPageOpened() {
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The URI names this app's own package, so the page opened is this app's details page.
        assertEquals("package:com.zennerel.unityandroidpermission", settings.getDataString());
    }

    @Test
    public void launchMakesTheActivityCurrentAndBuildsTheRecorder() {
        // The Unity player's static slot and the plug-in's getter must both point at the very
        // instance Robolectric launched.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, OverrideUnityActivity.getActivity());
        // The recorder object exists right after launch, before any recording is asked for.
        assertTrue(activity.mScreenCaptureWithAudio != null);
    }

    @Test
    public void hasPermissionFollowsWhatIsHeld() {
        // A Robolectric application starts out holding no permissions, so the check stays false
        // until the grant.
        assertFalse(PermissionManager.hasPermission(MIC));
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        assertTrue(PermissionManager.hasPermission(MIC));
    }

    @Test
    public void requestPermissionReportsTheUsersAnswer() {
        PermissionManager.requestPermission(MIC, "Go");
        // A single-permission request carries exactly one name.
        assertEquals(Arrays.asList(MIC), answer(GRANTED));
        PermissionManager.requestPermission(MIC, "Go");
        answer(DENIED);
        // Each answer yields one message, named by its outcome and with an empty argument, in the
        // order the answers came.
        assertEquals(Arrays.asList("Go.OnPermit()", "Go.NotPermit()"), unity());
    }

    @Test
    public void requestPermissionAlreadyHeldAsksNothing() {
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        PermissionManager.requestPermission(MIC, "Go");
        // A permission already held starts no request activity and sends Unity nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void requestMultiplePermissionsAsksForTheStringsAndReportsToTheLastGameObject() {
        // This call records "Go" as the game object; RequestMultiplePermissions takes none, so its
        // messages go to "Go".
        PermissionManager.requestPermission(STORAGE, "Go");
        answer(GRANTED);
        PermissionManager.RequestMultiplePermissions(new Object[]{MIC, 7, STORAGE});
        // The first two names asked are MIC and STORAGE, so the Integer between them is passed
        // over.
        assertEquals(Arrays.asList(MIC, STORAGE), answer(GRANTED, GRANTED).subList(0, 2));
        PermissionManager.RequestMultiplePermissions(new Object[]{MIC, STORAGE});
        // One denial among the results is enough to make the report NotPermit.
        answer(GRANTED, DENIED);
        // Multiple-permission messages carry the same argument whether the answer was a grant or a
        // denial.
        assertEquals(Arrays.asList("Go.OnPermit()", "Go.OnPermit(All Permissions are granted!)",
                "Go.NotPermit(All Permissions are granted!)"), unity());
    }

    @Test
    public void requestMultiplePermissionsCancelledReportsNotPermit() {
        PermissionManager.requestPermission(STORAGE, "Go");
        // A request already waiting makes the system cancel the second one with empty arrays.
        PermissionManager.RequestMultiplePermissions(new Object[]{MIC});
        // Only the cancelled second request reports; the first stays waiting and unanswered, so it
        // adds nothing.
        assertEquals(Arrays.asList("Go.NotPermit(All Permissions are granted!)"), unity());
    }

    @Test
    public void requestMultiplePermissionsWithoutStringsAsksNothing() {
        PermissionManager.RequestMultiplePermissions(new Object[]{7});
        // With no String among the objects, no request activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void wasDeniedOnceIsTheRationaleFlag() {
        assertFalse(PermissionManager.wasDeniedOnce(MIC));
        // Robolectric's package manager holds the rationale flag per permission, and setting it is
        // enough to turn wasDeniedOnce true.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        assertTrue(PermissionManager.wasDeniedOnce(MIC));
    }

    @Test
    public void settingsDialogChangeSettingsOpensThisAppsPage() {
        PermissionManager.ShowDialogAndReDirectToSettings(STORAGE, "Go");
        // The positive button opens the settings page and sends Unity nothing.
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertSettingsPageOpened();
        assertTrue(unity().isEmpty());
    }

    @Test
    public void settingsDialogCancelTellsUnity() {
        PermissionManager.ShowDialogAndReDirectToSettings(STORAGE, "Go");
        AlertDialog dialog = shownDialog();
        // Back does not dismiss this dialog, so the user has to pick a button.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Cancel opens no page and sends exactly one message to the game object that was given.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("Go.OnDeniedPermissionByUser(Returning Data From Android!)"), unity());
    }

    @Test
    public void goToSettingsOpensThisAppsPage() {
        PermissionManager.goToSettings();
        assertSettingsPageOpened();
    }

    @Test
    public void nativeDialogSendsTheTappedButtonsTitle() {
        PermissionManager.BuildAndroidNativeDialogue("Go", "Title", "Message", true, "No", "Yes", "Later", "OnAnswer");
        // The neutral button's title, "Later", becomes the message sent to the named method.
        click(shownDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("Go.OnAnswer(Later)"), unity());
    }

    @Test
    public void nativeDialogLeavesOutButtonsWithEmptyTitles() {
        // The negative and neutral buttons get empty titles and stay hidden, since AlertDialog
        // shows a button only when it has text.
        PermissionManager.BuildAndroidNativeDialogue("Go", "Title", "Message", false, "", "Ok", "", "OnAnswer");
        AlertDialog dialog = shownDialog();
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }
}
