/*
 * Tests the Auth0 bridge in MainActivity. Saved credentials are handed to the page once it
 * finishes loading. Links to the login host's authorize and logout paths are sent to Auth0's
 * AuthenticationActivity instead of loading in the WebView. The shadow WebView loads nothing
 * itself, so each test calls the WebViewClient by hand. WebAuthProvider.resume then plays the
 * browser's return, and the result is read from toasts and from the last evaluated JavaScript.
 * Credentials go through the same SharedPreferences storage the app uses, so what a test saves the
 * activity reads, and what the activity clears the test sees.
 */
package au.org.evvorix.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class Auth0HelperTest {

    /**
     * Extra in the AuthenticationActivity intent that holds the URI the SDK will open; followLink
     * reads it so tests can check the query.
     */
    private static final String AUTHORIZE_URI = "com.auth0.android.EXTRA_AUTHORIZE_URI";
    /**
     * The app is expected to use this exact address as redirect_uri on login and as returnTo on
     * logout.
     */
    private static final String CALLBACK = "grvtest://login.app.example/android/au.org.evvorix.watchdog/callback";

    private MainActivity activity;
    private WebView webView;

    // the same storage that the app's CredentialsManager uses
    private static CredentialsManager credentialsManager() {
        Application app = RuntimeEnvironment.getApplication();
        // Built fresh on every call, but over the app's own SharedPreferences, so it sees whatever
        // the activity saved or cleared.
        return new CredentialsManager(new AuthenticationAPIClient(new Auth0(app)), new SharedPreferencesStorage(app));
    }

    // saves credentials as the app's sign-in does; the id token is a JWT that Auth0 decodes
    private static Credentials saveCredentials() {
        // One hour ahead, so the saved credentials are still unexpired when the activity reads
        // them.
        Date expiresAt = new Date(System.currentTimeMillis() + 3_600_000);
        // exp is in seconds, not milliseconds: an expiry of 7,200,000 ms becomes 7200.
        String payload = "{\"sub\":\"user\",\"exp\":" + expiresAt.getTime() / 1000 + "}";
        // The payload is base64url-encoded without padding, as JWT parts are, so the SDK can read
        // sub and exp from the middle part.
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes()) + ".sig";
        // Argument order is id token, access token, type, refresh token, expiry, scope; the page
        // test checks each of these fields.
        Credentials credentials = new Credentials(idToken, "access-token", "Bearer", "refresh-token", expiresAt, "openid");
        credentialsManager().saveCredentials(credentials);
        return credentials;
    }

    /**
     * Robolectric's package manager has no browser, so this registers one that answers VIEW for
     * http and https links. That gives Auth0's web login an app to open the page in.
     */
    @Before
    public void installBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataScheme("http");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is registered first so the filter has a component to attach to.
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Starts a new activity each time. onPageFinished is called by hand with the start URL because
     * the shadow WebView never finishes a page on its own.
     */
    private void launchAndFinishFirstPage() {
        activity = AppHost.launch(AppHost.launcherIntent()).get();
        webView = activity.findViewById(R.id.web_view);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BuildConfig.WATCHDOG_URL);
    }

    private Uri followLink(String url) {
        // true means the app consumed the link, and the next started activity must be Auth0's
        // rather than a browser.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.auth0.android.provider.AuthenticationActivity", auth.getComponent().getClassName());
        return auth.getParcelableExtra(AUTHORIZE_URI);
    }

    @Test
    public void savedCredentialsAreHandedToThePage() throws JSONException {
        // The first launch, with nothing saved, proves that no script runs without credentials.
        // The second launch, after saving, must dispatch them.
        launchAndFinishFirstPage();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        Credentials saved = saveCredentials();
        launchAndFinishFirstPage();

        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.dispatchEvent(new CustomEvent('auth0Init', {detail:";
        assertTrue(script, script.startsWith(prefix));
        // Drops the prefix and the closing three characters "}))", which leaves just the JSON
        // detail object.
        JSONObject detail = new JSONObject(script.substring(prefix.length(), script.length() - 3));
        assertEquals("access-token", detail.getString("accessToken"));
        assertEquals("refresh-token", detail.getString("refreshToken"));
        assertEquals(saved.getIdToken(), detail.getString("idToken"));
        assertEquals("openid", detail.getString("scope"));
        assertEquals("Bearer", detail.getString("type"));
        // expiresIn is compared with the absolute expiry time in milliseconds, not with a
        // duration.
        assertEquals(saved.getExpiresAt().getTime(), detail.getLong("expiresIn"));
    }

    @Test
    public void authorizeLinkStartsLoginAndAClosedBrowserShowsAnError() {
        launchAndFinishFirstPage();
        // The page's own client_id query is ignored. The asserts below check the scope, audience
        // and redirect the app sets itself.
        Uri authorize = followLink("https://login.app.example/authorize?client_id=web");

        assertEquals("login.app.example", authorize.getHost());
        assertEquals("/authorize", authorize.getPath());
        assertEquals("openid profile email", authorize.getQueryParameter("scope"));
        assertEquals("https://api.app.example/", authorize.getQueryParameter("audience"));
        assertEquals(CALLBACK, authorize.getQueryParameter("redirect_uri"));

        // An empty intent plays a browser closed without a result. The app must answer with a
        // toast starting "Error: ".
        assertTrue(WebAuthProvider.resume(new Intent()));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }

    @Test
    public void logoutLinkClearsCredentialsAndItsReturnTellsThePage() {
        saveCredentials();
        launchAndFinishFirstPage();

        Uri logout = followLink("https://login.app.example/v2/logout");
        // Credentials are already gone once the link is followed, before the browser returns.
        assertFalse(credentialsManager().hasValidCredentials());
        assertEquals("/v2/logout", logout.getPath());
        assertEquals(CALLBACK, logout.getQueryParameter("returnTo"));

        // A return carrying the callback URI is a completed logout. It shows a success toast and
        // sends the page an auth0Logout event.
        assertTrue(WebAuthProvider.resume(new Intent().setData(Uri.parse(CALLBACK))));
        assertEquals("Log out - Success", ShadowToast.getTextOfLatestToast());
        assertEquals("window.dispatchEvent(new CustomEvent('auth0Logout'))", shadowOf(webView).getLastEvaluatedJavascript());

        // A second logout whose browser closes without the callback ends in the error toast, not
        // the success one.
        followLink("https://login.app.example/v2/logout");
        assertTrue(WebAuthProvider.resume(new Intent()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }
}
