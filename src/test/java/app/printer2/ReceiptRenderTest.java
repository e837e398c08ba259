/*
 * Each case builds a WebView with a fixed scale and content height, adds it to the activity
 * window, runs the render task with a PageLoadClient wrapping the activity's printer, and pumps
 * the main looper until the callback answers; the reply is flattened to "code message" or "success
 * value".
 */
package app.printer2;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.webkit.WebView;
import app.print.PageLoadClient;
import callback.ResultCallback;
import com.mobilepos.pro.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * PrintTask 3 on a page whose content height and scale are given (Robolectric's WebView has
 * neither): it refuses what cannot be printed and hands the rest to PrintTask 2.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRenderTest {
    @Test
    public void rendersOrRefusesThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Scale 0 fails as unrenderable, and an ordinary page reaches the printer step, which
        // fails because no USB device or accessory is attached.
        Object[][] cases = {
                {0f, 100, "RECEIPT_RENDER_ERROR Receipt content could not be rendered."},
                // At density 1 the capture is 302 px wide: 30000 rows print as 57219.
                {1f, 30000, "RECEIPT_RENDER_ERROR Receipt is too long to print in one job (57219 pixels)."},
                {1f, 100, "STAR_PRINTER_ERROR Device not found. (USB {devices=[], accessories=[]})"},
        };
        for (Object[] c : cases) {
            WebView web = new WebView(activity) {
                public float getScale() { return (Float) c[0]; }

                public int getContentHeight() { return (Integer) c[1]; }

                // Draws one fixed rectangle, so the capture has some content whatever the page
                // holds.
                public void draw(Canvas canvas) { canvas.drawRect(0, 0, 100, 20, new Paint()); }
            };
            ((ViewGroup) activity.getWindow().getDecorView()).addView(web);
            String[] reply = new String[1];
            ResultCallback callback = new ResultCallback() {
                public void onResult(Object value) { reply[0] = "success " + value; }

                public void error(String code, String message, Object details) { reply[0] = code + " " + message; }
            };
            new PrintTask(new PageLoadClient(activity.printer, callback), web, callback, 3).run();
            // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time
            // so the reply can be delivered.
            for (int i = 0; i < 500 && reply[0] == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertEquals(c[2], reply[0]);
            // The WebView is taken out of the window after every case, including refusals.
            assertNull(web.getParent());
        }
    }
}
