/*
 * A Robolectric shadow that replaces the native plane creation of ImageReader's images. It builds
 * every frame's planes from the bytes a test last put in the static frame field.
 */
package io.belrelia.app;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

/** Gives the camera's images the Y bytes that a test chose, as the planes of each frame. */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {

    static volatile byte[] frame;

    @RealObject Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        // SurfacePlane is an inner class, so its constructor takes the enclosing image first.
        Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        constructor.setAccessible(true);
        Object planes = Array.newInstance(planeClass, numPlanes);
        for (int i = 0; i < numPlanes; i++) {
            // Plane 0 gets a copy of frame with the full image width as row stride. Each later
            // plane gets a zeroed buffer a quarter its length with half that stride. For example,
            // a 640-byte frame gives 160-byte planes.
            byte[] bytes = i == 0 ? frame.clone() : new byte[frame.length / 4];
            Array.set(planes, i, constructor.newInstance(image, image.getWidth() / (i == 0 ? 1 : 2), 1, ByteBuffer.wrap(bytes)));
        }
        return planes;
    }
}
