/*
 * Tests MainActivity as launched through AppHost. It checks the start URL and WebView settings,
 * and which launch extras may replace the first URL: a plain deeplink, a Firebase dynamic link and
 * a Facebook app link. It also checks how links go to other apps, that setup runs once on the
 * first app page, and how back is handled. Results are read from the shadow WebView's last loaded
 * URL or evaluated script, or from ShadowLog. Firebase and Facebook lookups answer from background
 * threads, so awaitLog polls the logs and idles the main looper until the expected message shows
 * up.
 */
package au.org.evvorix.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String START = BuildConfig.WATCHDOG_URL;

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * Launches a new activity on every call, so one test can compare several launches.
     */
    private static String loaded(Intent intent) {
        return shadowOf(webView(AppHost.launch(intent).get())).getLastLoadedUrl();
    }

    private static boolean logged(String tag, String message) {
        // A prefix match, so messages with detail appended after the expected text still count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(message));
    }

    // waits for an SDK's background work to call back on the main thread
    private static void awaitLog(String tag, String message) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds. Idling the main looper each round runs
        // callbacks the SDK has posted there.
        for (int i = 0; i < 200 && !logged(tag, message); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting after the loop makes a timeout fail with the awaited message.
        assertTrue(message, logged(tag, message));
    }

    @Test
    public void launchLoadsTheWebApp() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebView webView = webView(activity);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        // The action bar is expected to be hidden so the web app fills the screen.
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void deepLinkExtraLoadsOnlyHttpsUrlsOfTheApp() {
        String link = "https://links.example/report/7";
        assertEquals(link, loaded(AppHost.launcherIntent().putExtra("deeplink", link)));
        // A rejected link leaves the start URL loaded; plain http is refused even on the app's own
        // host.
        assertEquals(START, loaded(AppHost.launcherIntent().putExtra("deeplink", "http://app.example/report/7")));
        assertEquals(START, loaded(AppHost.launcherIntent().putExtra("deeplink", "https://other.example/")));
    }

    @Test
    public void linksOpenOutsideUnlessListed() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@app.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:help@app.example"), mail.getData());

        // tel links open the dialler with ACTION_DIAL rather than ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123456789"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0123456789"), dial.getData());

        // false lets the WebView load this host itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://links.example/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://other.example/page"), outside.getData());

        // with no app for a scheme the link stays unopened and the app runs on
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@app.example"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123456789"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
    }

    @Test
    public void firstAppPageRunsSetupOnceAndPushTokenFailureSendsNoEvent() throws InterruptedException {
        WebView webView = webView(AppHost.launch(AppHost.launcherIntent()).get());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A page outside the app does not trigger setup.
        client.onPageFinished(webView, "https://other.example/");
        assertFalse(logged("MainActivity", "Run page loaded setup"));

        client.onPageFinished(webView, START);
        // A second app page after the start page must not run setup again; the count stays at one.
        client.onPageFinished(webView, "https://links.example/next");
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.equals("Run page loaded setup")).count());

        // no Play services here: the instance id request fails and the page gets no token
        awaitLog("FirebaseTokenHelper", "getInstanceId failed");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static String loadedFromDynamicLink(String link) throws InterruptedException {
        // Clearing the logs first makes awaitLog wait for this launch's message, not one left by
        // an earlier launch.
        ShadowLog.clear();
        Intent intent = AppHost.launcherIntent();
        // The link under test is the deep link field of the serialized data, stored under the key
        // the Dynamic Links SDK reads.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://watchdog.page.link/x",
                        link, 0, 1L, new Bundle(), null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        WebView webView = webView(AppHost.launch(intent).get());

        awaitLog("MainActivity", "open deepLink");
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void firebaseDynamicLinkLoadsOnlyLinksOfTheApp() throws InterruptedException {
        assertEquals("https://app.example/offer", loadedFromDynamicLink("https://app.example/offer"));
        assertEquals(START, loadedFromDynamicLink("https://other.example/offer"));
    }

    @Test
    public void facebookAppLinkLoadsOnlyTheAppsScheme() throws InterruptedException {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "fb1234567890://reports");
        // For the accepted scheme the path is appended to the start URL: "reports" gives START +
        // "reports".
        assertEquals(START + "reports", loaded(AppHost.launcherIntent().putExtra("al_applink_data", appLink)));

        // Any other scheme is refused and logged as invalid.
        appLink.putString("target_url", "fb999://reports");
        WebView webView = webView(AppHost.launch(AppHost.launcherIntent().putExtra("al_applink_data", appLink)).get());
        assertTrue(logged("MainActivity", "Invalid scheme"));

        // Facebook's server can't be had: the deferred link comes back empty and loads nothing
        awaitLog("MainActivity", "processing facebook deeplink");
        // Neither the refused link nor the empty deferred one changed the start URL.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        // With history, back calls goBack once and the activity stays. Without history, back
        // finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
