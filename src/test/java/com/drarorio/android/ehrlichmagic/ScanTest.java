/*
 * Drives the QR scanner screen under Robolectric. Each test opens the screen from the main grid's
 * Scanner item and builds ScanActivity from the intent that was started. The scanner view's camera
 * is read through reflection on the view's private fields. One test feeds in a built preview frame
 * that holds a QR code, then checks that the decoded text reaches the view model and that the
 * scanner finishes. The other test checks the camera permission request, and that the camera opens
 * only after the permission is granted. setUp must register a back camera before any scanner
 * starts.
 */
package com.drarorio.android.ehrlichmagic;

import static com.drarorio.android.ehrlichmagic.AppDriver.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The main activity, started fresh for each test. The intents it starts and the permissions it
     * requests are read from its shadow.
     */
    private MainActivity activity;

    /**
     * The host's part: a back camera.
     */
    @Before
    public void setUp() {
        activity = AppDriver.start();
        // ShadowCamera reports no cameras until one is added, so the scanner would find nothing to
        // open without camera 0 facing back.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, cameraInfo);
    }

    private ActivityController<ScanActivity> startScanner() {
        // Tapping the Scanner tile only records an intent. Robolectric launches nothing by itself,
        // so ScanActivity is built from that exact intent, and setup runs it through create, start
        // and resume.
        item("Scanner").performClick();
        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        AppDriver.idle();
        return scanner;
    }

    private static ZXingScannerView scannerView(ScanActivity scanActivity) {
        // The scanner view is expected as child 0 of the content frame, so it must be the view set
        // as the activity's content.
        return (ZXingScannerView) ((ViewGroup) scanActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Camera camera(ZXingScannerView scannerView) {
        // The library keeps its open camera in private fields. A null wrapper means no camera has
        // been opened yet, and then null is returned.
        Object cameraWrapper = ReflectionHelpers.getField(scannerView, "mCameraWrapper");
        return cameraWrapper == null ? null : ReflectionHelpers.getField(cameraWrapper, "mCamera");
    }

    /**
     * A preview frame in NV21 whose luminance shows the QR code of text in the scanner's framing
     * rectangle, where a user holds the code.
     */
    private static byte[] frame(String text, int width, int height, Rect rect) throws Exception {
        int side = Math.min(rect.width(), rect.height());
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // This is the NV21 size: a luminance plane of width*height bytes, then chroma at half
        // resolution. For example, 640x480 gives 460800 bytes, of which 307200 are luminance. Only
        // the luminance plane is written, and the chroma stays zero.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The code square is centred on the rectangle's centre. For example, a rect from
                // (100,100) to (300,200) gives side 100, centerX 200 and centerY 150. Then x=150
                // gives qrX=150-200+50=0, so the code covers x 150..249 and y 100..199.
                int qrX = x - rect.centerX() + side / 2;
                int qrY = y - rect.centerY() + side / 2;
                boolean dark = qrX >= 0 && qrY >= 0 && qrX < side && qrY < side && matrix.get(qrX, qrY);
                // Dark modules become 0 and light ones become 255. Everything outside the square
                // stays 255, which gives a white quiet zone around the code.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void qrCodeInPreviewGoesToViewModelAndScannerCloses() throws Exception {
        // The permission is granted before the scanner starts, so the scanner has no need to ask
        // for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanActivity> scanner = startScanner();
        ZXingScannerView scannerView = scannerView(scanner.get());
        // The camera may not be set yet when setup returns, so the test waits until the view holds
        // one.
        AppDriver.waitFor(() -> camera(scannerView) != null);
        AppDriver.idle();

        Camera camera = camera(scannerView);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built for the same framing rectangle that the view reads when decoding, so
        // the code lies where the decoder looks.
        Rect rect = scannerView.getFramingRectInPreview(size.width, size.height);
        // Hands the frame to the view the way the camera's preview callback would.
        scannerView.onPreviewFrame(frame("Zauberspruch 42", size.width, size.height, rect), camera);
        // Runs pending main-thread work, so the result has been handled before the checks.
        AppDriver.idle();
        assertEquals("Zauberspruch 42", AppDriver.viewModel().getScannerParameter());
        assertTrue(scanner.get().isFinishing());
    }

    @Test
    public void withoutPermissionMainActivityAsksAndCameraStartsOnceGranted() throws Exception {
        ActivityController<ScanActivity> scanner = startScanner();
        // The request is read from MainActivity's shadow, because the main activity asks for the
        // permission rather than the scanner.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // With no permission, no camera has been opened.
        assertNull(camera(scannerView(scanner.get())));
        // refused: the scanner resumes and asks no more
        scanner.pause().resume();
        // The same request object shows that resuming after the refusal made no new request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This resume happens with the permission now granted, which must lead the scanner to open
        // the camera.
        scanner.pause().resume();
        AppDriver.waitFor(() -> camera(scannerView(scanner.get())) != null);
        assertNotNull(camera(scannerView(scanner.get())));
    }
}
