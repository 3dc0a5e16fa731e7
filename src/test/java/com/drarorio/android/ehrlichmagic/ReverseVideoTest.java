/*
 * Drives the app's reverse-video screen under Robolectric, which supplies the cameras, camcorder
 * profile and permissions that a device would. Each test gets a started MainActivity from setUp
 * and opens the screen by tapping its item. It then checks control visibility, the state of the
 * screen's current MediaRecorder and the intents the screen starts. Tests that record grant CAMERA
 * and RECORD_AUDIO before opening; without them the screen asks for permissions, which the refusal
 * test relies on. After a camera opens, the looper is idled through idleThroughCamera, which
 * tolerates one known failure in Robolectric's camera2 shadow.
 */
package com.drarorio.android.ehrlichmagic;

import static com.drarorio.android.ehrlichmagic.AppDriver.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReverseVideoTest {
    private MainActivity activity;

    /**
     * The host's part: two cameras, the 480p profile, and an x86 device for FFmpeg's binary.
     */
    @Before
    public void setUp() {
        // Build.CPU_ABI is a static final field, so it is set by reflection, and before start so
        // that the activity reads x86 from its first run.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        activity = AppDriver.start();
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Two camera2 ids are registered; the single-camera test removes "1" to leave only "0".
        for (String id : new String[]{"0", "1"}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(cameraManager).addCamera(id, characteristics);
        }
        // The older android.hardware.Camera API gets a back-facing camera at index 0, next to the
        // camera2 entries.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, cameraInfo);
        // The 480p profile is registered for camera 0, the id of the back-facing camera above.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                10, 1, 2, 2, 30, 2000000, 640, 480, 3, 128000, 44100, 1));
    }

    /**
     * Taps the item and runs its transaction; the preview then gets a surface texture, which a
     * device's TextureView has and Robolectric's has not, before the opened camera uses it.
     */
    private PrivateReverseVideoView open() {
        item("Rückwärts-Video").performClick();
        // The click only queues the fragment transaction; running it here makes the new fragment
        // current and gives it a view before the preview is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        PrivateReverseVideoView view = (PrivateReverseVideoView) AppDriver.viewModel().getCurrentFragment();
        ((TextureView) view.getView().findViewById(R.id.cameraPreview)).setSurfaceTexture(new SurfaceTexture(0));
        idleThroughCamera();
        return view;
    }

    /**
     * Robolectric's camera2 path ends in the opened camera's callback: its createCaptureSession
     * posts to the handler it is given, and the view gives null, which a device takes as the
     * current thread's. The camera is open by then, so recording goes on without the preview
     * session.
     */
    private static void idleThroughCamera() {
        try {
            AppDriver.idle();
        } catch (NullPointerException e) {
            // Only a NullPointerException whose top frame is inside ShadowCameraDeviceImpl is
            // swallowed; any other one is rethrown so that it still fails the test.
            if (!e.getStackTrace()[0].getClassName().equals("org.robolectric.shadows.ShadowCameraDeviceImpl")) {
                throw e;
            }
            // The throw stops the idle part-way, so a second idle runs the tasks still queued
            // behind it.
            AppDriver.idle();
        }
    }

    private static ShadowMediaRecorder recorder(PrivateReverseVideoView view) {
        // The recorder is read from the view's private mediaRecorder field on every call. After
        // stop puts in a new recorder, this therefore reports the new one.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(view, "mediaRecorder"));
    }

    private void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private PrivateReverseVideoView recordAndStop() {
        grantCamera();
        PrivateReverseVideoView view = open();
        View root = view.getView();
        root.findViewById(R.id.recordVideoButton).performClick();
        // while recording, the timer re-posts itself at once, so the looper is not idled here
        assertEquals(View.VISIBLE, root.findViewById(R.id.videoRecordTime).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.stopVideo).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.recordVideo).getVisibility());
        // The recorder is already recording straight after the tap, with no idle in between.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(view).getState());

        root.findViewById(R.id.stopVideoButton).performClick();
        // Stop reopens the camera, so the looper is idled through the same camera path as on
        // opening.
        idleThroughCamera();
        return view;
    }

    @Test
    public void recordAndStopDriveRecorderAndControls() {
        PrivateReverseVideoView view = recordAndStop();
        View root = view.getView();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.cameraPreview).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.videoThumb).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.videoRecordTime).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.recordVideo).getVisibility());
        // After stop the reversed clip is not ready yet: play and share stay disabled while
        // progressBarBackward shows.
        assertFalse(root.findViewById(R.id.playBackwardVideoButton).isEnabled());
        assertFalse(root.findViewById(R.id.shareButton).isEnabled());
        assertEquals(View.VISIBLE, root.findViewById(R.id.progressBarBackward).getVisibility());
        // stop opened the camera again with a new recorder, prepared for the next clip
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder(view).getState());
        // The next clip is set to be written under the app's external Movies directory.
        assertTrue(recorder(view).getOutputPath().startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath()));

        // Tapping the thumbnail swaps in the video view and its controller; cancel swaps the
        // preview back.
        root.findViewById(R.id.videoThumb).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.videoController).getVisibility());
        root.findViewById(R.id.cancelButton).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.videoView).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.cameraPreview).getVisibility());
    }

    @Test
    public void refusedCameraSetsPermissionDeniedAndIsNotAskedAgain() {
        // Nothing is granted here, so opening the screen makes the activity request permissions
        // with request code 1.
        PrivateReverseVideoView view = open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Both requested permissions, camera and audio, are refused.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(view.permissionDenied);

        // Pausing and resuming runs the screen's lifecycle again. getLastRequestedPermission then
        // returning the same request object shows that no new request was made.
        AppDriver.controller.pause().resume();
        AppDriver.idle();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void shareAsVideoSendsTheReversedClip() {
        PrivateReverseVideoView view = recordAndStop();
        // FFmpeg can't run here, so the share button stays disabled; its listener is called as the
        // enabled button would call it
        view.getView().findViewById(R.id.shareButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", stream.getScheme());
        assertTrue(stream.getPath().startsWith(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath()));
        assertTrue(stream.getPath().endsWith(".mp4"));
        // The shared file is not the one the current recorder writes to, which after stop is the
        // next clip's path.
        assertNotEquals(recorder(view).getOutputPath(), stream.getPath());
    }

    @Test
    public void cameraOpensBeforeThePreviewHasASurfaceAndSwitchesWithOneCamera() {
        grantCamera();
        // With camera "1" removed, only one camera is left to switch between.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");
        // The item is tapped without open(), so the preview's TextureView never gets a surface
        // texture while the camera opens.
        item("Rückwärts-Video").performClick();
        AppDriver.idle();
        View root = AppDriver.viewModel().getCurrentFragment().getView();
        root.findViewById(R.id.switchCameraButton).performClick();
        AppDriver.idle();
        // Switching with a single camera is expected to leave the preview shown rather than fail.
        assertEquals(View.VISIBLE, root.findViewById(R.id.cameraPreview).getVisibility());
    }
}
