/*
 * A Robolectric shadow of the camera capture session. It appends every repeating request to the
 * static requests list, then lets the stock shadow handle it, so tests can inspect what was sent
 * to the camera.
 */
package io.belrelia.app;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the repeating requests that the tracker sends. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowRecordingSession extends ShadowCameraCaptureSessionImpl {

    /**
     * Copy-on-write, so a test can read it while another thread appends.
     */
    static final List<CaptureRequest> requests = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        requests.add(request);
        return super.setRepeatingRequest(request, callback, handler);
    }
}
