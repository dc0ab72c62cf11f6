/*
 * Robolectric tests of MainActivity's settings panel. One checks that clearing bookmarks first
 * asks for confirmation and removes them only on the positive answer. The other opens and closes
 * the settings and release-note dialogs in turn. Both launch the activity through AppHarness and
 * use its waitFor to poll for states that are reached asynchronously.
 */
package io.belrelia.app;

import static io.belrelia.app.AppHarness.showing;
import static io.belrelia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicks one of the latest AlertDialog's buttons, given as a DialogInterface BUTTON_ constant,
     * then idles the main looper so that work the click posted runs before the caller's
     * assertions.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearBookmarksAsksThenRemovesThemAll() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        // Tracking a light gives the test exactly one bookmark to clear. The light panel it opens
        // is dismissed, and the test waits until it is gone before opening settings.
        activity.didTrackLight("43690");
        waitFor(() -> activity.localBeacons.size() == 1);
        activity.lightContent.dismiss();
        waitFor(() -> !showing(activity));

        activity.btn_setting.performClick();
        activity.btn_clear_bookmark.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, activity.localBeacons.size());
        activity.btn_clear_bookmark.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.localBeacons.isEmpty());
        assertEquals("All Bookmarks has been removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releaseNoteAndSettingsOpenAndClose() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        activity.btn_setting.performClick();
        assertTrue(activity.settingDialog.getHolderView().isShown());
        activity.btn_go_releaseNote.performClick();
        assertTrue(activity.releaseNoteDialog.getHolderView().isShown());
        activity.btn_close_release.performClick();
        waitFor(() -> !activity.releaseNoteDialog.getHolderView().isShown());
        activity.btn_close_setting.performClick();
        waitFor(() -> !activity.settingDialog.getHolderView().isShown());
    }
}
