/*
 * Tests what MainActivity does when didTrackLight reports an identifier. The content is shown, the
 * device vibrates for 250 ms, each show and each tap writes a Parse log row, and a bookmark is
 * stored. A second scan refreshes that bookmark's time without adding a row, and the beacon 61680
 * shows but is not stored. After a pause and resume, the same light closes its content. With the
 * preview switch off, web content opens directly.
 */
package io.belrelia.app;

import static io.belrelia.app.AppHarness.contentButton;
import static io.belrelia.app.AppHarness.logCount;
import static io.belrelia.app.AppHarness.nextOpenedUrl;
import static io.belrelia.app.AppHarness.showing;
import static io.belrelia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import io.belrelia.realm.LocalBeacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LightContentTest {

    @Test
    public void aTrackedLightShowsItsContentLogsAndIsBookmarked() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        final int shows = logCount("43690");
        activity.didTrackLight("43690");
        // Content counts as ready once it shows and its loading image is gone.
        waitFor(() -> showing(activity) && activity.loadingImg.getVisibility() == View.GONE);
        assertNotNull(activity.previewImage.getDrawable());
        assertEquals(250, shadowOf(activity.vibrator).getMilliseconds());
        waitFor(() -> logCount("43690") == shows + 1);

        contentButton(activity, "Web").performClick();
        assertEquals("http://www.example.com", nextOpenedUrl(activity));
        contentButton(activity, "Menu").performClick();
        assertEquals("https://example.com/menu", nextOpenedUrl(activity));
        // Three rows above the baseline: one for the show and one for each of the two taps.
        waitFor(() -> logCount("43690") == shows + 3);
        // From here on, startActivity fails when no activity resolves the intent, so the app shows
        // "Content unavailable" instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        contentButton(activity, "Menu").performClick();
        assertEquals("Content unavailable", ShadowToast.getTextOfLatestToast());

        waitFor(() -> activity.localBeacons.size() == 1);
        LocalBeacon bookmark = activity.localBeacons.get(0);
        assertEquals("43690", bookmark.getIdentifier());
        assertEquals("Main Hall", bookmark.getLocation());
        // The two contents are the Web and Menu buttons used above.
        assertEquals(2, bookmark.getContents().size());
        assertNotNull(bookmark.getPreviewImage());
    }

    @Test
    public void aSecondScanKeepsOneBookmarkWithTheNewestTime() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        activity.didTrackLight("43690");
        waitFor(() -> activity.localBeacons.size() == 1);
        final long first = activity.localBeacons.get(0).getDateTime().getTime();
        activity.lightContent.dismiss();
        waitFor(() -> !showing(activity));
        activity.didTrackLight("43690");
        // The time must be strictly later, and the list must still hold one entry.
        waitFor(() -> activity.localBeacons.get(0).getDateTime().getTime() > first);
        assertEquals(1, activity.localBeacons.size());
    }

    @Test
    public void thePrivateBeaconShowsButIsNotBookmarked() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        // The content shows, but the only bookmark afterwards is 43690, so 61680 was never stored.
        activity.didTrackLight("61680");
        waitFor(() -> showing(activity));
        activity.lightContent.dismiss();
        waitFor(() -> !showing(activity));
        activity.didTrackLight("43690");
        waitFor(() -> activity.localBeacons.size() == 1);
        assertEquals("43690", activity.localBeacons.get(0).getIdentifier());
    }

    @Test
    public void theSameLightSeenAgainAfterReturningClosesItsContent() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        final MainActivity activity = controller.get();
        activity.didTrackLight("43690");
        waitFor(() -> showing(activity));
        // A second report while the content shows leaves it on screen.
        activity.didTrackLight("43690");
        waitFor(() -> true);
        assertTrue(showing(activity));

        // After the activity returns from a pause, the same light closes the content.
        controller.pause().resume();
        activity.didTrackLight("43690");
        waitFor(() -> !showing(activity));
    }

    @Test
    public void withThePreviewOffWebContentOpensDirectly() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        // The switch stores false under showImageKey.
        activity.showImgSwitch.performClick();
        assertFalse(activity.sharePrefs.getBoolean(activity.showImageKey, true));

        activity.didTrackLight("43690");
        waitFor(() -> activity.localBeacons.size() == 1);
        // Exactly one start, the web address, and no content dialog.
        assertEquals("http://www.example.com", nextOpenedUrl(activity));
        assertEquals(null, nextOpenedUrl(activity));
        assertFalse(showing(activity));
    }
}
