/*
 * Checks MainActivity's first screen for a signed-out user: the styled title, the point-at text,
 * the Login button, the progress ring and the camera view. It then checks that the beacon list,
 * loaded asynchronously, arrives with three entries.
 */
package io.belrelia.app;

import static io.belrelia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseUser;

import io.belrelia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheScreenAndFetchesTheBeacons() throws Exception {
        // Logging out first puts the activity in the signed-out state that the Login label
        // assertion expects.
        ParseUser.logOut();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView title = activity.findViewById(R.id.txt_belrelia);
        // Only spans overlapping the first five characters are counted. Two colour spans are
        // expected there, the first in the yellow colour.
        ForegroundColorSpan[] spans = ((Spanned) title.getText()).getSpans(0, 5, ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(activity.getResources().getColor(R.color.belrelia_yellow), spans[0].getForegroundColor());
        assertTrue(((TextView) activity.findViewById(R.id.txt_pointAt)).getText().toString().endsWith("Belrelia"));
        assertEquals("Login", ((Button) activity.findViewById(R.id.btn_login_belrelia)).getText().toString());
        assertNotNull(activity.findViewById(R.id.circle_progress_normal));
        assertNotNull(activity.findViewById(R.id.textureView));

        waitFor(() -> activity.lightBeacons != null);
        assertEquals(3, activity.lightBeacons.size());
    }
}
