/*
 * Drives ScreenCaptureWithAudio's static Unity calls on a simulated 360x780dp xxhdpi screen, which
 * is 1080x2340 pixels. A start call first needs the storage and microphone permissions, then
 * starts the screen-capture consent screen for a result. consent() answers that screen with a
 * projection token from ScreenCaptureConsent, and the recorder begins one second later on the main
 * looper. The recorder is the class's static mMediaRecorder, read by reflection, and the virtual
 * display is found by name among the display manager's displays. Messages to Unity are read
 * through PermissionManagerTest.unity().
 */
package com.zennerel.unityandroidpermission;

import static com.zennerel.unityandroidpermission.PermissionManagerTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import systemui.ScreenCaptureConsent;

/** On a 1080x2340 pixel screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class ScreenCaptureWithAudioTest {

    private OverrideUnityActivity activity;
    /**
     * Kept from the last consent so a test can check that stopping also stopped the projection
     * token.
     */
    private IMediaProjection token;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
    }

    private void grantBoth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    private static ShadowMediaRecorder recorder() {
        // Because the field is static, each call wraps whatever recorder the class holds at that
        // moment, across starts and stops within one test.
        return shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(ScreenCaptureWithAudio.class, "mMediaRecorder"));
    }

    private Display recordingDisplay() {
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
            // The class's virtual display goes by this name; a null result means none was created
            // or it has already been released.
            if (display.getName().equals("ScreenCaptureWithAudio")) {
                return display;
            }
        }
        return null;
    }

    /** Agrees on the consent screen that the last call started. */
    private void consent() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Confirms that the waiting activity is the consent screen, started with the class's own
        // request code.
        assertEquals(ScreenCaptureWithAudio.REQUEST_CODE, request.requestCode);
        // agree() also sets the compatibility rule on media projection callbacks to match the
        // app's target SDK, so it must run before the result is delivered.
        Intent data = ScreenCaptureConsent.agree(activity);
        // Read from the same binder the result carries, so the test holds the very token the class
        // will start and stop.
        token = IMediaProjection.Stub.asInterface(data.getIBinderExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** Consent given, the recorder once it has started a second later. */
    private ShadowMediaRecorder recording() {
        consent();
        // Advances the main-looper clock by the one-second delay, after which the recorder starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        return recorder();
    }

    private static String size(ShadowMediaRecorder recorder) {
        return recorder.getVideoWidth() + "x" + recorder.getVideoHeight();
    }

    @Test
    public void startRecordingWithoutPermissionsOpensSettingsTwoSecondsLater() {
        // Without the two permissions no consent screen is started; the settings page opens once
        // 2000 ms have passed, and not a millisecond sooner.
        ScreenCaptureWithAudio.StartRecordingFromUnity(true, 720, 30, "clip", "Go", "OnRecord");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void consentRefusedSends0AndRecordsNothing() {
        grantBoth();
        ScreenCaptureWithAudio.StartRecordingFromUnity(true, 720, 30, "clip", "Go", "OnRecord");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A refused consent comes back as RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Refusal reports 0 to the named method and shows a toast; even after the one-second wait,
        // the recorder is never started and no display is created.
        assertEquals(Arrays.asList("Go.OnRecord(0)"), unity());
        assertEquals("Screen Cast Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        assertNull(recordingDisplay());
    }

    @Test
    public void consentGivenSends1AndRecordsTheScreenASecondLater() {
        grantBoth();
        ScreenCaptureWithAudio.StartRecordingFromUnity(true, 720, 24, "clip", "Go", "OnRecord");
        consent();
        // The 1 is sent as soon as consent arrives, before the recorder starts.
        assertEquals(Arrays.asList("Go.OnRecord(1)"), unity());
        // At 999 ms the recorder is still initial and at 1000 ms it is recording, which pins the
        // delay to exactly one second.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);

        ShadowMediaRecorder recorder = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The clip is written under DCIM as the given name plus ".mp4".
        assertTrue(recorder.getOutputPath(), recorder.getOutputPath().endsWith("/DCIM/clip.mp4"));
        // The frame rate is the one passed in, here 24; audio comes from the microphone and video
        // from a surface.
        assertEquals(Arrays.asList(MediaRecorder.AudioSource.MIC, MediaRecorder.VideoSource.SURFACE,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, MediaRecorder.AudioEncoder.AMR_NB, 24),
                Arrays.asList(recorder.getAudioSource(), recorder.getVideoSource(), recorder.getOutputFormat(),
                        recorder.getVideoEncoder(), recorder.getAudioEncoder(), recorder.getVideoFrameRate()));
        // With the first argument true, both the display and the video take the screen's full
        // 1080x2340, even though 720 was asked for.
        assertEquals("1080x2340", recordingDisplay().getWidth() + "x" + recordingDisplay().getHeight());
        assertEquals("1080x2340", size(recorder));
    }

    @Test
    public void resolutionSnapsDownToAListedOneWithTheScreensAspectRatio() {
        grantBoth();
        // With false, the number sets the short side and the long side follows the screen's ratio
        // 2340/1080 = 13/6: 100 gives 144x312, 1000 gives 960x2080, and 2000 gives 1440x3120,
        // which is larger than the screen itself.
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 100, 30, "clip", "Go", "OnRecord");
        assertEquals("144x312", size(recording()));
        // Each recording is stopped before the next start.
        ScreenCaptureWithAudio.StopRecordingFromUnity();
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 1000, 30, "clip", "Go", "OnRecord");
        assertEquals("960x2080", size(recording()));
        ScreenCaptureWithAudio.StopRecordingFromUnity();
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 2000, 30, "clip", "Go", "OnRecord");
        assertEquals("1440x3120", size(recording()));
        ScreenCaptureWithAudio.StopRecordingFromUnity();
        // Turned a quarter turn, the screen is landscape, so 720 now sets the height and the width
        // is 720 × 13/6 = 1560.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ScreenCaptureWithAudio.StartRecordingFromUnity(false, 720, 30, "clip", "Go", "OnRecord");
        assertEquals("1560x720", size(recording()));
    }

    @Test
    public void withoutAFileNameTheClipIsNamedByTheTime() {
        grantBoth();
        // Both the overload without a file name and an empty name give a file named only by
        // digits.
        ScreenCaptureWithAudio.StartRecordingFromUnity(true, 720, 30, "Go", "OnRecord");
        assertTrue(recording().getOutputPath().matches(".*/DCIM/\\d+\\.mp4"));
        ScreenCaptureWithAudio.StopRecordingFromUnity();
        ScreenCaptureWithAudio.StartRecordingFromUnity(true, 720, 30, "", "Go", "OnRecord");
        assertTrue(recording().getOutputPath().matches(".*/DCIM/\\d+\\.mp4"));
    }

    @Test
    public void stopRecordingStopsEverythingAndAnnouncesTheFile() throws Exception {
        grantBoth();
        ScreenCaptureWithAudio.StartRecordingFromUnity(true, 720, 30, "clip", "Go", "OnRecord");
        String path = recording().getOutputPath();
        // Stopping resets the recorder to its initial state, releases the virtual display, stops
        // the projection token and broadcasts a media-scan request for the clip.
        ScreenCaptureWithAudio.StopRecordingFromUnity();

        assertEquals("Recording done, please check your video in Gallery!", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
        assertNull(recordingDisplay());
        assertFalse(token.isValid());
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The scan intent carries the clip's path as a file URI.
        assertEquals("file://" + path, scan.getDataString());
    }

    @Test
    public void getRotationAngleFollowsTheDisplay() {
        // The display's rotation constant is turned into degrees: ROTATION_0 gives 0 and
        // ROTATION_270 gives 270.
        assertEquals(0, ScreenCaptureWithAudio.GetRotationAngle());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(270, ScreenCaptureWithAudio.GetRotationAngle());
    }

    @Test
    public void showSupportedVideoSizesLogsTheBackCamerasProfiles() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, and both profiles are added under that id.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, profile(176, 144));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, profile(1280, 720));
        // Logs the profile count, then each width and height, with the low-quality profile first.
        ScreenCaptureWithAudio.ShowSupportedVideoSizes();
        assertEquals(Arrays.asList("Inside of ShowSupportedVideoSizes : listOfSizes.size = 2",
                "[w , h] = [176 , 144]", "[w , h] = [1280 , 720]"), logged());
    }

    private static CamcorderProfile profile(int width, int height) {
        // Only the width and height arguments are set; every other field is zero.
        return ShadowCamcorderProfile.createProfile(0, 0, 0, 0, 0, 0, width, height, 0, 0, 0, 0);
    }

    private static List<String> logged() {
        List<String> messages = ShadowLog.getLogsForTag("MergeAndroidNative").stream().map(log -> log.msg).collect(Collectors.toList());
        // Keeps only the last three messages on the tag, so earlier log lines don't matter; with
        // fewer than three, subList throws.
        return messages.subList(messages.size() - 3, messages.size());
    }

    @Test
    public void testOLogsEachValue() {
        // Each element is logged as its own message in string form, so the Double 2.5 comes out as
        // "2.5".
        ScreenCaptureWithAudio.test_o(new Object[]{"a", 1, 2.5});
        assertEquals(Arrays.asList("a", "1", "2.5"), logged());
    }
}
