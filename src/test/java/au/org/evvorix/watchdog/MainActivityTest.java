package au.org.evvorix.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheWebApp() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        assertEquals(BuildConfig.WATCHDOG_URL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(activity.getSupportActionBar().isShowing());
    }
}
