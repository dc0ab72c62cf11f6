/*
 * Runs the back camera through Camera2 and passes the luma of each frame to performTracking, with
 * every camera callback running on one background thread. startTrackingImpl starts that thread,
 * then calls openCamera at once if the preview texture exists, or later from the texture listener.
 * openCamera sizes an ImageReader and opens the device. onOpened builds a preview request aimed at
 * both the preview surface and the reader, and onConfigured sends it as the repeating request. The
 * ISO and exposure setters store their value and resend the request, while a new resolution waits
 * for the next open. stopTracking releases the session, device, reader and thread so that tracking
 * can start again.
 */
package belrelia.io.liphysdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The light tracker on the Camera2 API. Frames from the back camera go, as their Y plane, to the
 * tracker library's performTracking; the camera's callbacks run on a background thread.
 */
public class LightFlyCamera2 extends LightFlyCamera {

    /**
     * Non-null while tracking runs, so a second start returns early; stopTracking clears it so
     * that a later start can create a new thread.
     */
    private HandlerThread mBackgroundThread;
    /**
     * Every device, session and image callback is posted here; it is null before start and after
     * stop, and openCamera checks for that.
     */
    private Handler mBackgroundHandler;
    private CameraDevice mCameraDevice;
    /**
     * Set in onConfigured; until then updateRepeatingRequest only keeps the stored values.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Kept between calls so updateRepeatingRequest can change keys and build again; a key set on
     * it stays set for later builds.
     */
    private CaptureRequest.Builder mRequestBuilder;
    private ImageReader mImageReader;
    private Surface mPreviewSurface;
    /**
     * Chosen in openCamera and used for both the reader and the preview buffer, so the two streams
     * match.
     */
    private Size mSize;

    // Zero means the camera's own choice: the size it offers first, automatic exposure.
    private int mWidth;
    /**
     * Read only when mWidth is above zero.
     */
    private int mHeight;
    /**
     * Zero or less leaves the sensor sensitivity as the preview template sets it.
     */
    private float mIso;
    /**
     * Passed to SENSOR_EXPOSURE_TIME, which is in nanoseconds, so 1000000 means 1 ms.
     */
    private float mExposure;

    public LightFlyCamera2(Fragment fragment) {
        mFragment = fragment;
    }

    public LightFlyCamera2(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void startTrackingImpl() {
        // Already started: a second call must not create a second thread or reopen the camera.
        if (mBackgroundThread != null) {
            return;
        }
        // The thread must be started before getLooper can return its looper.
        mBackgroundThread = new HandlerThread("LightFlyCamera2");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        // If the texture already exists there is no availability event to wait for, so the camera
        // opens now; otherwise opening waits for the listener.
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true tells the TextureView to release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    private void openCamera() {
        // The texture can become available after stopTracking has run; with no handler, nothing is
        // opened.
        if (mBackgroundHandler == null) {
            return;
        }
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first back-facing id in list order wins; front cameras and those with no facing
            // value are skipped.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // setResolution(32, 16) gives 32x16, and otherwise the first YUV size offered is
                // used, for example 64x48 from a camera that offers only that size. The requested
                // size is not checked against the offered sizes.
                mSize = mWidth > 0 ? new Size(mWidth, mHeight) : map.getOutputSizes(ImageFormat.YUV_420_888)[0];
                // The reader holds at most two images; trackFrame takes the latest one and closes
                // it so that slots free up.
                mImageReader = ImageReader.newInstance(mSize.getWidth(), mSize.getHeight(), ImageFormat.YUV_420_888, 2);
                mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        trackFrame(reader);
                    }
                }, mBackgroundHandler);
                // The JSON holds model, width and height, for example
                // {"model":…,"width":64,"height":48}. JSONException from put is caught below.
                setDevicePram(new JSONObject().put("model", model)
                        .put("width", mSize.getWidth()).put("height", mSize.getHeight()).toString());
                // The result arrives on mStateCallback through the background handler; the return
                // stops the search at this camera.
                manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
                return;
            }
            // Reached only when no camera reports LENS_FACING_BACK.
            showToast("No back camera found");
        } catch (CameraAccessException | SecurityException | JSONException e) {
            showToast("Camera unavailable: " + e.getMessage());
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Must be stored first, because createCaptureSession reads mCameraDevice.
            mCameraDevice = camera;
            createCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
            showToast("Camera disconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
            showToast("Camera error " + error);
        }
    };

    private void createCaptureSession() {
        try {
            // Non-null here, since openCamera only runs once the texture is available; its buffer
            // size is set to the capture size so the preview matches the frames.
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mSize.getWidth(), mSize.getHeight());
            mPreviewSurface = new Surface(texture);
            // Both surfaces are request targets and are also listed as session outputs; a target
            // that is not among the session outputs would be rejected when the request is
            // submitted.
            mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mRequestBuilder.addTarget(mPreviewSurface);
            mRequestBuilder.addTarget(mImageReader.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Stored before the request is sent, because updateRepeatingRequest
                            // returns early while the session is null.
                            mCaptureSession = session;
                            updateRepeatingRequest();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            showToast("Camera configuration failed");
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            showToast("Camera unavailable: " + e.getMessage());
        }
    }

    /** Sends the request again with the ISO and exposure in force, manual once either is set. */
    private synchronized void updateRepeatingRequest() {
        // Values set before configuration are not lost: onConfigured calls this method again, so
        // they apply then.
        if (mCaptureSession == null) {
            return;
        }
        // Auto exposure is switched off if either value is set. Because the builder is reused,
        // setting both back to zero does not remove the keys already set.
        if (mIso > 0 || mExposure > 0) {
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        }
        if (mIso > 0) {
            // The cast truncates the value, so 400.7 becomes 400.
            mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, (int) mIso);
        }
        if (mExposure > 0) {
            mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) mExposure);
        }
        try {
            // A new repeating request replaces the previous one. The method is synchronized with
            // stopTracking, so the session is not closed while the request is sent.
            mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            showToast("Camera unavailable: " + e.getMessage());
        }
    }

    /** The Y plane, row by row without the row stride's padding, goes to the tracker library. */
    private void trackFrame(ImageReader reader) {
        // acquireLatestImage drops older queued images, so slow tracking skips frames instead of
        // falling behind; it returns null when no image is queued.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // One byte per pixel of luma, so a 64x48 frame needs 3072 bytes.
        byte[] data = new byte[width * height];
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // The row stride can exceed the width, so rows are copied one at a time. Row r is read
        // from r*stride and written at r*width; with a stride of 80 and a width of 64, row 2 is
        // read from 160 and written at 128.
        for (int row = 0; row < height; row++) {
            buffer.position(row * plane.getRowStride());
            buffer.get(data, row * width, width);
        }
        // The image is closed before tracking runs, so its reader slot is free for the next frame;
        // the data has already been copied into data.
        image.close();
        // Runs on the background thread; a null or empty result means no light, and the callback
        // is skipped.
        String light = performTracking(width, height, data, mPreviewSurface);
        if (light != null && !light.isEmpty() && lightTrackedCallback != null) {
            lightTrackedCallback.didTrackLight(light);
        }
    }

    @Override
    public synchronized void stopTracking() {
        // Release goes from session to device to reader to thread. synchronized keeps
        // updateRepeatingRequest from using a session in the middle of closing.
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mBackgroundThread != null) {
            // quitSafely lets queued callbacks finish first. A null handler makes a late
            // openCamera return, and a null thread lets startTrackingImpl start again.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    @Override
    public float getIso() {
        return mIso;
    }

    @Override
    public void setIso(float iso) {
        // Applies at once when a session exists, or else at the next onConfigured; the value is
        // kept across a stop and a new start.
        mIso = iso;
        updateRepeatingRequest();
    }

    @Override
    public void setExposure(float duration) {
        mExposure = duration;
        updateRepeatingRequest();
    }

    @Override
    public float getExposure() {
        return mExposure;
    }

    /** Takes effect from the next start of tracking. */
    @Override
    public void setResolution(int width, int height) {
        // Read only by openCamera, so a running session keeps its size; a width of zero falls back
        // to the first offered size.
        mWidth = width;
        mHeight = height;
    }

    /** Called by the tracker library for each agreeing frame; the ring goes from the last step to this one. */
    @Override
    public void updateProgress(final int status, final int total) {
        // With status 1 of total 3 the ring goes from 0 to 33, and with status 2 from 33 to 66,
        // using integer division. The callback is posted to the UI thread of the context's
        // activity.
        final Activity activity = getContext();
        if (activity == null || stepCallBack == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepCallBack.updateProgress((status - 1) * 100 / total, status * 100 / total);
            }
        });
    }
}
