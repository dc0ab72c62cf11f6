/*
 * Shared test helpers that start MainActivity much as a person would: a fake 64x48 back camera,
 * the camera permission granted, no stored bookmarks, and the beacons fetched from the back end.
 * waitFor is how every test waits on the looper and on background work. Other helpers find content
 * buttons, count Parse log rows and read opened URLs. showPreview and sendFrame drive the real
 * camera path: the first opens the session, and the second writes a banded frame into
 * ShadowFrameImage and queues it on the camera's reader.
 */
package io.belrelia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;

import com.parse.ParseException;
import com.parse.ParseQuery;

import io.belrelia.realm.LocalBeacon;
import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as a person would, with a camera, and waits on the back end. */
final class AppHarness {

    /**
     * The only YUV size the fake camera offers, so openCamera picks it unless setResolution asks
     * for another.
     */
    static final int WIDTH = 64;
    static final int HEIGHT = 48;

    /** Idles the main looper, 50 ms of its clock at a time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 s wall-clock limit. Each pass advances the main looper's clock by 50 ms and then
        // sleeps 20 ms of real time, so the camera thread and network calls can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Registers camera "0" as back-facing with one YUV output size, which is enough for openCamera
     * to choose it.
     */
    static void addBackCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(WIDTH, HEIGHT)).build());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /** MainActivity started with the camera granted, no bookmarks, and its beacons fetched. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Every LocalBeacon is deleted, so bookmark counts start at zero in each test.
        realm.where(LocalBeacon.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // lightBeacons is null until the beacons have been fetched.
        waitFor(() -> activity.lightBeacons != null);
        return controller;
    }

    /** The button of the shown light content whose label is the given text. */
    static Button contentButton(MainActivity activity, String text) {
        ViewGroup content = activity.lightContent.getHolderView().findViewById(io.belrelia.R.id.lightContent);
        // The buttons sit in the last child of the content view.
        ViewGroup buttons = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(text)) {
                return (Button) buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    static boolean showing(MainActivity activity) {
        return activity.lightContent != null && activity.lightContent.getHolderView().isShown();
    }

    /**
     * A blocking count of "Log" rows with this identifier; tests read it before and after an
     * action and compare the two.
     */
    static int logCount(String identifier) {
        try {
            return ParseQuery.getQuery("Log").whereEqualTo("identifier", identifier).count();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The URL of the next activity that the app started, or null. */
    static String nextOpenedUrl(MainActivity activity) {
        // Each call takes one queued start off the list, so successive calls walk through the
        // starts in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** Does the host's part: the preview's texture becomes available, and the session starts. */
    static void showPreview(MainActivity activity) throws InterruptedException {
        // Cleared so the wait below sees only requests from this session.
        ShadowRecordingSession.requests.clear();
        TextureView view = activity.findViewById(io.belrelia.R.id.textureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // Invokes the listener that is registered on the view, as the host would when its texture
        // appears; this is what calls openCamera.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, WIDTH, HEIGHT);
        // The first repeating request comes only after the device has opened and the session is
        // configured.
        waitFor(() -> !ShadowRecordingSession.requests.isEmpty());
    }

    /** One frame of 16 bands, top band the most significant bit; bright bands are ones. */
    static void sendFrame(MainActivity activity, int code) {
        // HEIGHT/16 gives 3 rows per band. For 43690, binary 1010101010101010, rows 0 to 2 are
        // bright and rows 3 to 5 are dark; a negative code makes every row dark.
        byte[] frame = new byte[WIDTH * HEIGHT];
        for (int row = 0; row < HEIGHT; row++) {
            // row / 3 is the band index, and band b reads bit 15 - b.
            boolean one = code >= 0 && (code >> (15 - row / (HEIGHT / 16)) & 1) == 1;
            java.util.Arrays.fill(frame, row * WIDTH, (row + 1) * WIDTH, (byte) (one ? 220 : 20));
        }
        ShadowFrameImage.frame = frame;
        // The camera object is read through reflection from the activity's lightFlyManager field,
        // and the reader from its mImageReader field.
        Object camera = ReflectionHelpers.getField(activity, "lightFlyManager");
        Surface surface = ((android.media.ImageReader) ReflectionHelpers.getField(camera, "mImageReader")).getSurface();
        // Posting an empty canvas to the reader's surface queues an image, so the reader's
        // listener and trackFrame run on the camera thread.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }
}
