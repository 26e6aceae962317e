/*
 * Static permission and dialog helpers that Unity calls, with results sent back through
 * UnitySendMessage. Permission requests go through the current Unity activity with one of two
 * request codes, and OverrideUnityActivity reports the outcome to the GameObject named in
 * GAME_OBJECT_NAME. That name is one shared static written by requestPermission,
 * ShowDialogAndReDirectToSettings and BuildAndroidNativeDialogue, so each of these calls replaces
 * the target of any earlier one. Dialogs are built on the UI thread via runOnUiThread, and their
 * button presses are reported to Unity as well.
 */
package com.zennerel.unityandroidpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    private static final String TAG = "MergeAndroidNative";
    /**
     * Two distinct codes let onRequestPermissionsResult tell a one-permission request from a batch
     * request.
     */
    static final int PERMISSION_REQ_CODE_SINGLE = 2046291;
    static final int PERMISSION_REQ_CODE_MULTIPLE = 2046292;

    /**
     * Receiver of every message from this class and from OverrideUnityActivity's permission
     * callback. RequestMultiplePermissions does not set it, so batch results go to whatever name
     * an earlier call stored.
     */
    public static String GAME_OBJECT_NAME;

    //STEP - 1 Request for permission
    public static void requestPermission(String permissionStr, String go) {

        GAME_OBJECT_NAME = go;
        // When the permission is already held, no request is made and nothing is sent to Unity.
        if (!hasPermission(permissionStr)) {
            UnityPlayer.currentActivity.requestPermissions(new String[]{permissionStr},
                    PERMISSION_REQ_CODE_SINGLE);
        }
    }

    public static void RequestMultiplePermissions(Object[] permissionStr) {

        // Non-String entries are skipped and later strings move down, so the input {1, "a"} gives
        // perms = {"a", null}.
        String[] perms = new String[permissionStr.length];
        int index = 0;
        for (Object o : permissionStr) {
            if (o instanceof String) {
                perms[index++] = (String) o;
            }
        }

        //Check if Object array contains actual string permission or not?
        if (perms.length > 0 && perms[0] != null) {
            // Reached only when at least one entry was a String, because strings are packed from
            // index 0.
            UnityPlayer.currentActivity.requestPermissions(perms,
                    PERMISSION_REQ_CODE_MULTIPLE);
        }
    }

    //Check for permission
    public static boolean hasPermission(String permissionStr) {
        // Below Android 6.0 permissions are granted at install time, so this returns true without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Context context = UnityPlayer.currentActivity.getApplicationContext();

            if (context.checkCallingOrSelfPermission(permissionStr) ==
                    PackageManager.PERMISSION_GRANTED) {
                // you have permission go ahead
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the system's shouldShowRequestPermissionRationale answer, which is true after the
     * user has denied the permission while the prompt may still be shown again.
     */
    public static boolean wasDeniedOnce(String permissionStr) {
        // ask the system if the permission dialog should be shown to the user
        return UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissionStr);
    }


    //Showing dialogue -----------------------
    private void showDialogue() {

        // Instance method reached only through ShowDialogAndReDirectToSettings. The dialog is
        // built on the UI thread and is not cancelable, so one of its two buttons must close it.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setTitle("Storage access is required for recording games.").setMessage("To give permission tap on 'Change Settings' button").setCancelable(false).setPositiveButton("Change Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToSettings();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports to the GameObject stored by
                        // ShowDialogAndReDirectToSettings.
                        sendMessageToUnity(GAME_OBJECT_NAME, "OnDeniedPermissionByUser", "Returning Data From Android!");
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    public static void goToSettings() {
        String packageName = UnityPlayer.currentActivity.getPackageName();
        // Opens this app's details page in the system settings, addressed by a package: URI built
        // from the package name.
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts the settings screen as its own task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(i);
    }

    public static void ShowDialogAndReDirectToSettings(String permissionStr, String go) {

        GAME_OBJECT_NAME = go;
        PermissionManager pm = new PermissionManager();
        pm.showDialogue();
    }

    /**
     * Calls the named method on the named Unity GameObject, passing one string argument.
     */
    public static void sendMessageToUnity(String GameObjectName, String methodName, String message) {
        UnityPlayer.UnitySendMessage(GameObjectName, methodName, message);
    }

    /**
     * Shows an AlertDialog with up to three buttons. Each button is added only when its title is
     * non-empty, and pressing it sends that title to responseFunc, so Unity tells the buttons
     * apart by their text; for example, pbTitle "Yes" sends "Yes".
     */
    public static void BuildAndroidNativeDialogue(String go, final String title, final String msg, final boolean isCancelable, final String nbTitle, final String pbTitle, final String nubTitle, final String responseFunc) {
        GAME_OBJECT_NAME = go;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder adb = new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(isCancelable);

                if (!pbTitle.isEmpty()) {
                    adb.setPositiveButton(pbTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageToUnity(GAME_OBJECT_NAME, responseFunc, pbTitle);
                        }
                    });
                }

                if (!nbTitle.isEmpty()) {
                    adb.setNegativeButton(nbTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageToUnity(GAME_OBJECT_NAME, responseFunc, nbTitle);
                        }
                    });
                }

                if (!nubTitle.isEmpty()) {
                    adb.setNeutralButton(nubTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendMessageToUnity(GAME_OBJECT_NAME, responseFunc, nubTitle);
                        }
                    });
                }

                adb.show();
            }
        });
    }

}
