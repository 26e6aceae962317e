/*
 * Records the screen and the microphone into an MP4 file, driven by static calls from Unity.
 * StartRecordingFromUnity stores the settings in static fields, checks the storage and audio
 * permissions, and launches the system screen-capture consent screen.
 * OverrideUnityActivity.onActivityResult then passes in the granted MediaProjection and calls
 * startR, which waits one second, prepares the MediaRecorder and mirrors the display onto its
 * input surface. StopRecordingFromUnity stops the recorder, releases the virtual display and
 * projection, and asks the media scanner to index the file. All state is static and shared, so the
 * constructor must run before any static entry point.
 */
package com.zennerel.unityandroidpermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ScreenCaptureWithAudio {

    private static final String TAG = "MergeAndroidNative";
    /**
     * The consent screen's request code. OverrideUnityActivity.onActivityResult matches its result
     * by it.
     */
    public static final int REQUEST_CODE = 1234;
    /**
     * Set only by the constructor; the static entry points dereference it.
     */
    private static Activity activity;
    /**
     * Full output path, built by setOutputFilePath during initRecorder and read again by stopR for
     * the media scan.
     */
    private static String mFullFilePath;
    private static MediaProjectionManager mProjectionManager;
    private static VirtualDisplay mVirtualDisplay;
    private static MediaRecorder mMediaRecorder;
    private static MediaProjection mMediaProjection;
    private static int mScreenDensity;
    /**
     * Evaluated once, at class load: the external storage root followed by /DCIM/.
     */
    private static final String DIRECTORY_PATH = Environment.getExternalStorageDirectory() + "/DCIM/";

    private static int FRAME_RATE = 30; //fps
    private static int mRotationAngle = 0;
    /**
     * Holds the width requested by StartRecordingFromUnity until setVideoSize replaces it with the
     * final frame width; setVideoSize also sets DISPLAY_HEIGHT.
     */
    private static int DISPLAY_WIDTH = 720;
    private static int DISPLAY_HEIGHT = 1280;
    private static String mVideoFileName;
    /**
     * Must stay in ascending order, because checkAndValidateResolution treats index 0 as the
     * lowest and walks down from the last entry.
     */
    private static final ArrayList<Integer> RESOLUTIONS = new ArrayList<>();
    /**
     * Receiver and method for the consent result, which OverrideUnityActivity reports as "1" or
     * "0".
     */
    public static String GAME_OBJECT_NAME;
    public static String CALLBACK_FUNCTION_NAME;

    /**
     * When true, setVideoSize uses the screen's pixel size and ignores the requested width.
     */
    private static boolean mIsSameResolutionAsDevice = true;

    static {
        RESOLUTIONS.add(144);
        RESOLUTIONS.add(480);
        RESOLUTIONS.add(720);
        RESOLUTIONS.add(960);
        RESOLUTIONS.add(1080);
        RESOLUTIONS.add(1440);
    }

    /**
     * Overwrites the shared statics on each call, so the latest activity's recorder and projection
     * manager are the ones used.
     */
    ScreenCaptureWithAudio(Activity act) {
        activity = act;
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) activity.getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
    }

    public void setmMediaProjection(MediaProjection mp) {
        mMediaProjection = mp;
    }

    public MediaProjectionManager getmProjectionManager() {
        return mProjectionManager;
    }

    /**
     * Delays the start by 1000 ms on handler h, which belongs to the thread that created this
     * object. setmMediaProjection must already have run.
     */
    public void startR() {
        Log.d(TAG, "startR: Handler!");
        h.postDelayed(startRecordingRunnable, 1000);
    }

    /**
     * stop, then reset, returns the recorder to its initial state so that initRecorder can
     * configure it again for the next recording. The file is broadcast only after the display and
     * projection are released.
     */
    public static void stopR() {
        Log.d(TAG, "stopR : mMediaRecorder = " + mMediaRecorder);
        mMediaRecorder.stop();
        mMediaRecorder.reset();
        Log.d(TAG, "Stopping Recording");
        stopScreenSharing();
        broadCastToMediaScanner(activity.getApplicationContext(), new File(mFullFilePath));
    }

    private static void shareScreen() {
        // The virtual display renders into the recorder's input surface, which exists only after
        // prepare, so this must follow initRecorder.
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    private static VirtualDisplay createVirtualDisplay() {
        // AUTO_MIRROR copies the default display's content at DISPLAY_WIDTH × DISPLAY_HEIGHT and
        // at the screen's density.
        return mMediaProjection.createVirtualDisplay(ScreenCaptureWithAudio.class.getSimpleName(),
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: sources, then output format,
     * then file, size, encoders and rates, and prepare last. Returns false, after a reset, if an
     * IOException is thrown.
     */
    private static boolean initRecorder() {
        try {
            int rotationAngle = GetRotationAngle();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            setOutputFilePath();
            mMediaRecorder.setOutputFile(mFullFilePath);
            final float aspectRatio = getDeviceAspectRatio();
            // DISPLAY_WIDTH is still the width requested by Unity here; setVideoSize overwrites
            // both dimensions before they reach the recorder.
            setVideoSize(DISPLAY_WIDTH, aspectRatio);
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // That is 6 Mbit/s for video and 8 kbit/s for audio.
            mMediaRecorder.setVideoEncodingBitRate(6*1000*1000);
            mMediaRecorder.setAudioEncodingBitRate(8*1000);
            mMediaRecorder.setVideoFrameRate(FRAME_RATE);
            // The frames already come in the screen's orientation (setVideoSize swaps the sides at
            // 90 and 270), so the video needs no rotation hint.
            mMediaRecorder.setOrientationHint(0);
            Log.d(TAG, "initRecorder: RotationAngle = " + rotationAngle + " aspectRatio = " + aspectRatio + " Width = " + DISPLAY_WIDTH + " height = " + DISPLAY_HEIGHT);
            mMediaRecorder.prepare();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            // Back to idle, so that a later start can configure the recorder again.
            mMediaRecorder.reset();
            return false;
        }
    }

    /**
     * Example: the file name "clip" gives the DCIM path followed by "clip.mp4". The directory is
     * created first if it is absent.
     */
    private static void setOutputFilePath() {

        mFullFilePath = DIRECTORY_PATH;

        // Let's first make sure that the path exists
        // before actually starting to do the read/write operations.
        if (!dirExists(mFullFilePath)) {
            File directory = new File(mFullFilePath);
            directory.mkdirs();
        }
        mFullFilePath += mVideoFileName + ".mp4";
    }

    /**
     * Example with a 1080×1920 screen (aspectRatio ≈ 1.78) and a requested width of 1000: the
     * width snaps to 960, giving 960×1706 at 0 or 180 degrees and 1706×960 at 90 or 270, with the
     * product truncated to int. In device-resolution mode the snapped width goes unused.
     */
    private static void setVideoSize(int width, float aspectRatio) {
        width = checkAndValidateResolution(width);
        int rotationAngle = GetRotationAngle();

        Log.d(TAG, "setVideoSize: RotationAngle = " + rotationAngle);

        if (mIsSameResolutionAsDevice) {
            DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
            DISPLAY_WIDTH = metrics.widthPixels;
            DISPLAY_HEIGHT = metrics.heightPixels;
        } else {
            switch (rotationAngle) {
                case 0:
                case 180:
                    DISPLAY_WIDTH = width;
                    DISPLAY_HEIGHT = (int) (width * aspectRatio);
                    break;
                case 90:
                case 270:
                    DISPLAY_WIDTH = (int) (width * aspectRatio);
                    DISPLAY_HEIGHT = width;
                    break;
                default:
                    break;
            }
        }
        Log.d(TAG, "setVideoSize: RotationAngle = " + rotationAngle + " Width = " + DISPLAY_WIDTH + " height = " + DISPLAY_HEIGHT);
    }

    /**
     * Returns the largest entry of RESOLUTIONS that is not above width, or the smallest entry when
     * width is at or below it. For 1000 the loop walks 1440, 1080, 960 and returns 960; 100
     * returns 144; 2000 returns 1440.
     */
    private static int checkAndValidateResolution(int width) {

        int higherResIndex = RESOLUTIONS.size() - 1;
        int lower_res = RESOLUTIONS.get(0);
        int tempRes = 0;

        if (width <= lower_res) {
            tempRes = lower_res;
        } else {
            tempRes = RESOLUTIONS.get(higherResIndex);
            while (tempRes > width) {
                if (higherResIndex > 0) {
                    --higherResIndex;
                    tempRes = RESOLUTIONS.get(higherResIndex);
                } else break;
            }
        }
        return tempRes;
    }

    /**
     * True only when the path exists and is a directory; a regular file at that path counts as
     * missing.
     */
    public static boolean dirExists(String dir_path) {
        boolean ret = false;
        File dir = new File(dir_path);
        if (dir.exists() && dir.isDirectory()) {
            ret = true;
        }
        return ret;
    }

    /**
     * The projection is stopped only when a virtual display was created.
     */
    private static void stopScreenSharing() {
        Log.d(TAG, "stopScreenSharing : mVirtualDisplay = " + mVirtualDisplay);
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            destroyMediaProjection();
        }
    }

    /**
     * Nulling the field makes repeated calls do nothing beyond logging.
     */
    static void destroyMediaProjection() {
        Log.d(TAG, "destroyMediaProjection : mMediaProjection = " + mMediaProjection);
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.d(TAG, "MediaProjection Stopped");
    }

    /**
     * Asks the media scanner to index the file through a file URI, so that media apps can list it.
     */
    public static void broadCastToMediaScanner(Context context, File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Created with the constructing thread's Looper; startR posts the runnable below to it.
     */
    Handler h = new Handler();

    Runnable startRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "startRecordingRunnable: Starting actual recording!");
            // Clears any other pending postings of this runnable, so several startR calls within
            // the delay lead to a single start.
            h.removeCallbacks(startRecordingRunnable);
            // Recording starts only on a prepared recorder.
            if (initRecorder()) {
                shareScreen();
            }
        }
    };

    /**
     * Stores the capture settings, then launches the consent screen only if both the storage and
     * the audio permissions are held. Otherwise it opens the app's settings page after 2000 ms and
     * reports nothing to Unity. An empty file_name becomes the current time in milliseconds. new
     * Handler() needs a Looper on the calling thread.
     */
    public static void StartRecordingFromUnity(boolean isRecordDeviceResolution, int resolution, int frame_rate,
                                               String file_name, String go_name, String call_back_function) {
        GAME_OBJECT_NAME = go_name;
        CALLBACK_FUNCTION_NAME = call_back_function;
        FRAME_RATE = frame_rate;
        mIsSameResolutionAsDevice = isRecordDeviceResolution;
        mVideoFileName = file_name.isEmpty() ? "" + System.currentTimeMillis() : file_name;

        //Override resolution
        DISPLAY_WIDTH = resolution;
        Log.d(TAG, "StartRecordingFromUnity: fileName = " + file_name + " resolution = " + DISPLAY_WIDTH);
        boolean writePerm = PermissionManager.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean recordaudioPerm = PermissionManager.hasPermission(Manifest.permission.RECORD_AUDIO);

        if (recordaudioPerm && writePerm) {
            Log.d(TAG, "StartRecordingFromUnity: Start Recording Permission Intent!");
            // The manager is fetched again from the activity before the consent intent is built.
            mProjectionManager = (MediaProjectionManager) activity.getSystemService
                    (Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = mProjectionManager.createScreenCaptureIntent();
            // The result comes back to the activity's onActivityResult under REQUEST_CODE.
            activity.startActivityForResult(permissionIntent, REQUEST_CODE);
        } else {
            Log.d(TAG,"We need you to give us all the permission! Going to Settings...");
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermissionManager.goToSettings();
                }
            }, 2000);
        }
    }

    /**
     * Uses the current time in milliseconds as the file name.
     */
    public static void StartRecordingFromUnity(boolean isRecordDeviceResolution, int resolution, int frame_rate,
                                               String go_name, String call_back_function) {

        mVideoFileName = "" + System.currentTimeMillis();
        StartRecordingFromUnity(isRecordDeviceResolution, resolution, frame_rate, mVideoFileName, go_name, call_back_function);
    }


    /**
     * Shows a completion toast, then stops the recording and finalizes the file through stopR.
     */
    public static void StopRecordingFromUnity() {
        Toast.makeText(activity, "Recording done, please check your video in Gallery!", Toast.LENGTH_LONG).show();
        Log.d(TAG, "StopRecordingFromUnity");
        stopR();
    }

    /**
     * Maps Surface.ROTATION_* to 0, 90, 180 or 270 degrees; any other value is returned unchanged.
     * Reads through OverrideUnityActivity.getActivity, so that activity must already have been
     * created.
     */
    public static int GetRotationAngle() {

        WindowManager wm = (WindowManager) OverrideUnityActivity.getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        int angle = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                angle = 0;
                break;
            case Surface.ROTATION_90:
                angle = 90;
                break;
            case Surface.ROTATION_180:
                angle = 180;
                break;
            case Surface.ROTATION_270:
                angle = 270;
                break;
            default:
                angle = rotation;
                break;
        }

        return angle;
    }

    /**
     * Divides the long side by the short side, so the result is at least 1 in either orientation;
     * 1080×1920 and 1920×1080 both give about 1.78.
     */
    private static float getDeviceAspectRatio() {

        DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        float screen_width = metrics.widthPixels;
        float screen_height = metrics.heightPixels;
        float aspectRatio = 0;
        if (screen_width > screen_height) {
            aspectRatio = screen_width / screen_height;
        } else {
            aspectRatio = screen_height / screen_width;
        }
        return aspectRatio;
    }


    /**
     * Width and height pair used only to list camcorder profile sizes.
     */
    private static class Point {
        public int width;
        public int height;

        Point(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public String toString() {
            return "[w , h] = [" + width + " , " + height + "]";
        }
    }

    /**
     * Logs the count and then each size from getSupportedVideoSizes; nothing is returned.
     */
    public static void ShowSupportedVideoSizes() {
        ArrayList<Point> listOfSizes = getSupportedVideoSizes();

        Log.d(TAG, "Inside of ShowSupportedVideoSizes : listOfSizes.size = " + listOfSizes.size());

        for (Point size : listOfSizes) {
            Log.d(TAG, size.toString());
        }
    }

    /**
     * QUALITY_LOW is always added. The 480p, 720p, 1080p and 2160p sizes are added in that order,
     * each only where hasProfile reports it.
     */
    public static ArrayList<Point> getSupportedVideoSizes() {

        ArrayList<Point> listOfSizes = new ArrayList<>();

        CamcorderProfile cp;

        // These are camera recording profiles, not screen sizes.
        cp = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            cp = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            cp = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            cp = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));
        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P)) {
            cp = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
            listOfSizes.add(new Point(cp.videoFrameWidth, cp.videoFrameHeight));
        }
        return listOfSizes;
    }

    /**
     * Logs each element's toString; a null element throws NullPointerException.
     */
    public static void test_o(Object[] params)
    {
        for (Object o :  params)
        {
            Log.d(TAG, o.toString());
        }
    }
}
