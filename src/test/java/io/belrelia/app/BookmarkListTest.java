/*
 * Tests the bookmark dialog. Two scanned lights become two rows, newest first. A tap on a row
 * shows its content and logs the visits, and a tap on the older row opens a web address directly.
 * The tests also check an empty list and a LocalBeacon built straight from Parse objects.
 */
package io.belrelia.app;

import static io.belrelia.app.AppHarness.contentButton;
import static io.belrelia.app.AppHarness.logCount;
import static io.belrelia.app.AppHarness.nextOpenedUrl;
import static io.belrelia.app.AppHarness.showing;
import static io.belrelia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.belrelia.R;
import io.belrelia.realm.LocalBeacon;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {

    @Test
    public void bookmarksListNewestFirstAndATapShowsTheLocalContent() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        // Each tracked light adds one bookmark; waiting after each scan fixes the order of their
        // times.
        activity.didTrackLight("52428");
        waitFor(() -> activity.localBeacons.size() == 1);
        activity.didTrackLight("43690");
        waitFor(() -> activity.localBeacons.size() == 2);
        activity.lightContent.dismiss();
        waitFor(() -> !showing(activity));
        // Takes every queued started activity off the list, so later URL checks see only starts
        // made after this point.
        while (nextOpenedUrl(activity) != null) {
        }

        activity.bookmarkBtn.performClick();
        assertTrue(activity.bookmarkDialog.getHolderView().isShown());
        ListAdapter adapter = activity.bookmarkListView.getAdapter();
        assertEquals(2, adapter.getCount());
        final View row = adapter.getView(0, null, activity.bookmarkListView);
        // Row 0 is the newer bookmark, 43690, whose location is "Main Hall".
        assertEquals("Main Hall", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.secondLine)).getText().toString().isEmpty());
        // The icon is loaded in the background, so the test waits for it.
        waitFor(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);

        final int logs = logCount("43690");
        activity.bookmarkListView.performItemClick(row, 0, 0);
        waitFor(() -> showing(activity));
        contentButton(activity, "Menu").performClick();
        assertEquals("https://example.com/menu", nextOpenedUrl(activity));
        // Two more rows than the baseline: one for the shown content and one for the Menu tap.
        waitFor(() -> logCount("43690") == logs + 2);

        // Row 1 is the older bookmark, 52428; the tap opens its address with no content shown and
        // no row view passed in.
        activity.bookmarkListView.performItemClick(null, 1, 1);
        assertEquals("http://www.example.org", nextOpenedUrl(activity));
    }

    @Test
    public void anEmptyListShowsAndCloses() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        activity.bookmarkBtn.performClick();
        // An empty adapter still opens the dialog, and its close button hides it.
        assertEquals(0, activity.bookmarkListView.getAdapter().getCount());
        activity.btn_close_bookmark.performClick();
        waitFor(() -> !activity.bookmarkDialog.getHolderView().isShown());
    }

    @Test
    public void aBeaconBuiltFromParseObjectsHoldsItsContents() throws Exception {
        // Read straight from the back end: the private contents list and the first public content,
        // fetched if needed.
        ParseObject beacon = ParseQuery.getQuery("LightBeacon").whereEqualTo("identifier", "52428").getFirst();
        List<ParseObject> privateContents = beacon.getList("privateContents");
        ParseObject publicContent = beacon.<ParseObject>getList("publicContents").get(0).fetchIfNeeded();
        // The beacon's contents match its private contents in number.
        assertEquals(privateContents.size(), new LocalBeacon(beacon, publicContent, privateContents).getContents().size());
    }
}
