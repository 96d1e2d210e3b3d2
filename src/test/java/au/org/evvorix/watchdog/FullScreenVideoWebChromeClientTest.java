/*
 * Drives the activity's WebChromeClient through a full-screen video's life: show, a refused second
 * show, the loading view, and hide. Each step checks which of the WebView and the full-screen
 * container is visible, what the container holds, the requested orientation, and which hide
 * callback fired.
 */
package au.org.evvorix.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoWebChromeClientTest {

    @Test
    public void videoGoesFullScreenAndBack() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebView webView = activity.findViewById(R.id.web_view);
        FrameLayout fullScreen = activity.findViewById(R.id.full_screen_layout);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // Each counter counts the onCustomViewHidden calls of one show request's callback;
        // incrementAndGet serves as the callback.
        AtomicInteger firstHidden = new AtomicInteger();
        AtomicInteger secondHidden = new AtomicInteger();
        View video = new View(activity);

        client.onShowCustomView(video, firstHidden::incrementAndGet);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertSame(video, fullScreen.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // A show while a video is already up is refused. Its callback fires at once, and the
        // container keeps only the first video.
        client.onShowCustomView(new View(activity), secondHidden::incrementAndGet);
        assertEquals(1, secondHidden.get());
        assertEquals(1, fullScreen.getChildCount());

        View progress = client.getVideoLoadingProgressView();
        assertTrue(progress instanceof ProgressBar);
        // Both calls give the same instance, so the progress view is made once and reused.
        assertSame(progress, client.getVideoLoadingProgressView());

        client.onHideCustomView();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertEquals(0, fullScreen.getChildCount());
        // Hiding moves the orientation from SENSOR, set while the video played, to USER_PORTRAIT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        // The first callback fires once, on hide. The refused second show did not trigger it.
        assertEquals(1, firstHidden.get());
    }
}
