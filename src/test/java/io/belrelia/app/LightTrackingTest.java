/*
 * Drives the real camera path: AppHarness frames pass through LightFlyCamera2.trackFrame to the
 * tracker, and the results reach MainActivity. Three frames of the same code raise the progress to
 * 33, then 66, then show the content. Dark frames leave the progress at zero. The tests also check
 * that ISO and exposure reach the capture request, that a new resolution applies after a restart,
 * and that a disconnect is shown as a toast.
 */
package io.belrelia.app;

import static io.belrelia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;

import belrelia.io.liphysdk.LightFlyCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LightTrackingTest {

    @Test
    public void framesOfASeededLightFillTheRingAndOpenItsContent() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        AppHarness.showPreview(activity);

        AppHarness.sendFrame(activity, 43690);
        // 33 and 66 match status 1 and 2 of 3 in updateProgress: 1*100/3 and 2*100/3.
        waitFor(() -> activity.getProgress() == 33);
        AppHarness.sendFrame(activity, 43690);
        waitFor(() -> activity.getProgress() == 66);
        AppHarness.sendFrame(activity, 43690);
        waitFor(() -> AppHarness.showing(activity));
        assertEquals("43690", activity.scannedLight);
    }

    @Test
    public void framesWithNoLightDoNothing() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        AppHarness.showPreview(activity);
        for (int i = 0; i < 3; i++) {
            // -1 makes every band dark, so the frames hold no code.
            AppHarness.sendFrame(activity, -1);
        }
        // Real time for the camera thread to process the frames before progress is checked.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(0, activity.getProgress());
        assertEquals("", activity.scannedLight);
    }

    @Test
    public void cameraControlsReachTheCaptureRequest() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        AppHarness.showPreview(activity);
        LightFlyCamera camera = ReflectionHelpers.getField(activity, "lightFlyManager");

        // Each setter sends a new request, so the last one recorded carries both values with auto
        // exposure off.
        camera.setIso(400);
        camera.setExposure(1000000);
        CaptureRequest request = ShadowRecordingSession.requests.get(ShadowRecordingSession.requests.size() - 1);
        assertEquals(Integer.valueOf(400), request.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(Long.valueOf(1000000), request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF), request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(400f, camera.getIso(), 0);
        assertEquals(1000000f, camera.getExposure(), 0);

        // Only stored; the pause, stop, start and resume cycle reopens the camera at 32x16. ISO
        // 400 is still applied, because the value stays in the camera object.
        camera.setResolution(32, 16);
        ShadowRecordingSession.requests.clear();
        controller.pause().stop().start().resume();
        waitFor(() -> !ShadowRecordingSession.requests.isEmpty());
        ImageReader reader = ReflectionHelpers.getField(camera, "mImageReader");
        assertEquals(32, reader.getWidth());
        assertEquals(16, reader.getHeight());
        assertEquals(Integer.valueOf(400), ShadowRecordingSession.requests.get(0).get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void aCameraDisconnectIsToldToTheUser() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        AppHarness.showPreview(activity);
        // The shadow's disconnect reaches onDisconnected, which shows the toast.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        waitFor(() -> "Camera disconnected".equals(ShadowToast.getTextOfLatestToast()));
    }
}
