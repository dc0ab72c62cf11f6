package io.belrelia.app;

import static io.belrelia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightTrackingTest {

    @Test
    public void framesOfASeededLightFillTheRingAndOpenItsContent() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        AppHarness.showPreview(activity);

        AppHarness.sendFrame(activity, 43690);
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
            AppHarness.sendFrame(activity, -1);
        }
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(0, activity.getProgress());
        assertEquals("", activity.scannedLight);
    }

    @Test
    public void cameraControlsReachTheCaptureRequest() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        AppHarness.showPreview(activity);
        belrelia.io.liphysdk.LightFlyCamera camera = org.robolectric.util.ReflectionHelpers.getField(activity, "lightFlyManager");

        camera.setIso(400);
        camera.setExposure(1000000);
        CaptureRequest request = ShadowRecordingSession.requests.get(ShadowRecordingSession.requests.size() - 1);
        assertEquals(Integer.valueOf(400), request.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(Long.valueOf(1000000), request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF), request.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(400f, camera.getIso(), 0);
        assertEquals(1000000f, camera.getExposure(), 0);
    }
}
