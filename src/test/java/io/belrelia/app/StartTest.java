package io.belrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import io.belrelia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void startShowsTheScreenAndFetchesTheBeacons() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();

        TextView title = activity.findViewById(R.id.txt_belrelia);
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
