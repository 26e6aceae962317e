/*
 * Bridges Android activity callbacks back to Unity, turning runtime permission results and the
 * screen-capture consent result into UnitySendMessage calls through PermissionManager. onCreate
 * builds the ScreenCaptureWithAudio helper and stores this activity in a static field that other
 * classes read through getActivity. Permission requests made by PermissionManager arrive in
 * onRequestPermissionsResult and are told apart by their request code. The consent screen launched
 * by ScreenCaptureWithAudio returns through onActivityResult, which hands the granted projection
 * to the helper and starts recording.
 */
package com.zennerel.unityandroidpermission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

/*
A minimal Android-native activity to start with!
Runtime Permission : Checked for Android API 6.0+
 */
public class OverrideUnityActivity extends UnityPlayerActivity {

    private static final String TAG = "MergeAndroidNative";
    /**
     * The code that the consent intent is launched with, so that its result is matched here.
     */
    private static final int REQUEST_CODE_CAPTURE_PERM = ScreenCaptureWithAudio.REQUEST_CODE;

    /**
     * Set in onCreate, so getActivity returns null until the activity has been created.
     */
    static Activity act;
    /**
     * Built once per onCreate, and its constructor also overwrites the helper's static activity,
     * recorder and projection manager; onActivityResult relies on it existing.
     */
    ScreenCaptureWithAudio mScreenCaptureWithAudio;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mScreenCaptureWithAudio = new ScreenCaptureWithAudio(this);

        act = this;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        switch (code) {
            case PermissionManager.PERMISSION_REQ_CODE_SINGLE: {
                // Only the first entry is checked, because this code is used only for
                // one-permission requests. An empty array, as when the request is cancelled,
                // reports NotPermit.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME, "OnPermit", "");
                } else {
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME, "NotPermit", "");
                }
                return;
            }
            case PermissionManager.PERMISSION_REQ_CODE_MULTIPLE: {

                Log.d(TAG, "PERMISSION_REQ_CODE_MULTIPLE");
                boolean allGranted = results.length > 0;

                // A single denial reports NotPermit, and so does an empty result array, as when the
                // request is cancelled.
                if (results.length > 0) {
                    for (int res : results) {
                        if (res == PackageManager.PERMISSION_DENIED) {
                            allGranted = false;
                            break;
                        }
                    }
                }
                if (allGranted) {
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME, "OnPermit", "All Permissions are granted!");
                } else {
                    PermissionManager.sendMessageToUnity(PermissionManager.GAME_OBJECT_NAME, "NotPermit", "All Permissions are granted!");
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult : " + requestCode);
        if (REQUEST_CODE_CAPTURE_PERM == requestCode) {

            if (resultCode == RESULT_OK) {
                // Unity hears "1" before recording begins; the recorder itself starts about one
                // second later, through startR.
                PermissionManager.sendMessageToUnity(ScreenCaptureWithAudio.GAME_OBJECT_NAME, ScreenCaptureWithAudio.CALLBACK_FUNCTION_NAME, "1");
                MediaProjectionManager mpm = mScreenCaptureWithAudio.getmProjectionManager();
                // The projection must be stored before startR is called, because the delayed start
                // builds the virtual display from it.
                mScreenCaptureWithAudio.setmMediaProjection(mpm.getMediaProjection(resultCode, data));
                mScreenCaptureWithAudio.startR();
            } else {
                Log.d(TAG, "Screen Cast Permission Denied");
                Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                PermissionManager.sendMessageToUnity(ScreenCaptureWithAudio.GAME_OBJECT_NAME, ScreenCaptureWithAudio.CALLBACK_FUNCTION_NAME, "0");
            }

        }
    }

    /**
     * Returns the activity stored by onCreate; ScreenCaptureWithAudio.GetRotationAngle reads the
     * window manager through it.
     */
    public static Activity getActivity() {
        return act;
    }
}
