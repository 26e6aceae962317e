package com.zennerel.unityandroidpermission;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import systemui.ScreenCaptureConsent;

/**
 * The start: Android launches the plug-in's activity, then this does a Unity script's part and no
 * more, calling the plug-in's static methods, and prints what Unity receives.
 * Run it with: mvn -q test -Dtest=UnityScriptExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {

    private int shown;

    @Test
    public void run() {
        OverrideUnityActivity activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
        String mic = Manifest.permission.RECORD_AUDIO;

        System.out.println("hasPermission(RECORD_AUDIO) = " + PermissionManager.hasPermission(mic));

        PermissionManager.requestPermission(mic, "PermissionHandler");
        // The user allows it: the system grants it and answers through the activity's result path.
        shadowOf(activity.getApplication()).grantPermissions(mic);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{mic})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        printWhatUnityReceived("requestPermission(RECORD_AUDIO), allowed");

        PermissionManager.BuildAndroidNativeDialogue("DialogHandler", "Save clip", "Keep this clip?", true, "No", "Yes", "", "OnDialogAnswer");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        printWhatUnityReceived("BuildAndroidNativeDialogue, Yes tapped");

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenCaptureWithAudio.StartRecordingFromUnity(true, 720, 30, "gameplay", "Recorder", "OnRecordingStarted");
        // The user agrees on the consent screen (the stand-in in stubs/); recording starts a second later.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, ScreenCaptureConsent.agree(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        printWhatUnityReceived("StartRecordingFromUnity, consent given");

        ScreenCaptureWithAudio.StopRecordingFromUnity();
        System.out.println("StopRecordingFromUnity: media scanner told of "
                + shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData().getPath());
    }

    private void printWhatUnityReceived(String step) {
        System.out.println(step);
        List<ShadowLog.LogItem> received = ShadowLog.getLogsForTag("Unity");
        for (; shown < received.size(); shown++) {
            System.out.println("  Unity receives " + received.get(shown).msg);
        }
    }
}
