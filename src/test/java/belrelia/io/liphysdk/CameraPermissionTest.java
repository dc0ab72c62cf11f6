/*
 * Robolectric tests of how the camera permission is asked for. Without a rationale, the activity
 * requests CAMERA at once. With one, it shows a dialog: the positive button requests the
 * permission and the negative button finishes the activity. For a fragment host, the dialog is
 * added to the fragment's child manager under "dialog", and the request leaves as an activity
 * started for result.
 */
package belrelia.io.liphysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import io.belrelia.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionTest {

    /**
     * The permission array each request is expected to carry.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * The rationale flag is set before the activity is built, because setup decides whether to
     * ask; idling the looper runs the work posted during setup.
     */
    private MainActivity launch(boolean rationale) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idles after the click so the dialog's button handler has run before the test asserts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutCameraTheActivityAsksForIt() {
        MainActivity activity = launch(false);
        // Robolectric grants nothing by default, so launching without a rationale makes a request
        // at once.
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void rationaleForAnActivityExplainsAndAsksAgainOrFinishes() {
        MainActivity activity = launch(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While the rationale dialog shows, nothing has been requested yet.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A fresh activity, so the negative button can be checked on its own.
        activity = launch(true);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleForAFragmentShowsInItsChildren() {
        MainActivity activity = launch(false);
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it has a host and a child manager before
        // tracking starts.
        activity.getFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        // Switched on only after launch, so the activity's own start-up request has already gone
        // out without a dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        LightFlyCamera.getCameraInstance(fragment).startTracking();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getChildFragmentManager().findFragmentByTag("dialog") != null);
        click(DialogInterface.BUTTON_POSITIVE);
        // A fragment's request shows up as an activity started for result with the platform's
        // permission action, so the test checks the intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
