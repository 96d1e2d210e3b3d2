/*
 * Hosts the web app in a full-screen WebView and connects it to native services. onCreate builds
 * the WebView, checks Firebase dynamic links and Facebook app links, then creates the Auth0 and
 * Firebase token helpers that push events into the page. The WebViewClient keeps navigation inside
 * the WebView only for whitelisted URL prefixes, turns Auth0 authorize and logout URLs into native
 * flows, and hands mailto, tel and every other URL to outside apps. After the first app page
 * loads, the client restores the stored login and sends the push token once per activity instance.
 */
package au.org.evvorix.watchdog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final String URL = BuildConfig.WATCHDOG_URL;
    /**
     * Prefixes are taken exactly as written in the comma-separated build setting; because matching
     * uses startsWith, a space after a comma would become part of the prefix.
     */
    private static final String[] WHITELISTED_URLS = BuildConfig.WATCHDOG_WHITELISTED_URLS.split(",");

    private Auth0Helper auth0Helper;
    private FirebaseTokenHelper firebaseTokenHelper;
    /**
     * Set after the first app page finishes, so later navigations within the app do not resend
     * auth0Init or the token.
     */
    private boolean runPageLoadSetup = false;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // hide action bar
        getSupportActionBar().hide();

        // Detect if the debuggable flag is set to true at runtime
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // only enable WebView debugging for debuggable builds
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Order matters: setupWebView assigns this.webview, which handleDeepLink's listener and
        // handleFacebookDeepLink read. The helpers are created last but are only used from WebView
        // callbacks that arrive after onCreate returns.
        setupWebView();
        handleDeepLink();

        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        handleFacebookDeepLink();

        this.auth0Helper = new Auth0Helper(this.webview, this);
        this.firebaseTokenHelper = new FirebaseTokenHelper(this.webview, this);
    }

    private void setupWebView() {
        WebView webview = findViewById(R.id.web_view);
        FrameLayout fullScreenLayout = findViewById(R.id.full_screen_layout);
        WebSettings webSettings = webview.getSettings();

        // allow videos to autoplay
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // DOM storage lets the web app keep local and session storage, and file access is turned
        // off for file URLs.
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Matches either the exact base URL or any whitelisted prefix; a finished page
                // outside these does not trigger the setup.
                if (url.equals(URL) || MainActivity.this.isWhitelistedUrl(url)) {
                    if (MainActivity.this.runPageLoadSetup) {
                        // only run these once
                        return;
                    }
                    Log.w(TAG, "Run page loaded setup");

                    MainActivity.this.auth0Helper.initAuth();
                    MainActivity.this.firebaseTokenHelper.retrieveFirebaseToken();

                    MainActivity.this.runPageLoadSetup = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto opens a mail app and tel opens the dialer without placing a call;
                // returning true stops the WebView from trying to load either.
                if (url.startsWith("mailto:")) {
                    MainActivity.this.startOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                if (url.startsWith("tel:")) {
                    MainActivity.this.startOutside(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    return true;
                }

                Uri uri = Uri.parse(url);
                Log.w(TAG, "Override URL loading:" + url + uri.getHost() + uri.getPath());
                // Any URL on the Auth0 domain is intercepted: /authorize starts the native login,
                // /v2/logout starts the native logout, and every other path on that host is
                // dropped without loading.
                if (getString(R.string.com_auth0_domain).equals(uri.getHost())) {
                    if (uri.getPath().equals("/authorize")) {
                        auth0Helper.login();
                    }

                    if (uri.getPath().equals("/v2/logout")) {
                        auth0Helper.logout();
                    }

                    return true;
                } else if (MainActivity.this.isWhitelistedUrl(url)) {
                    return false;
                }

                Log.w(TAG, "Redirected: " + url);

                // Anything else, such as a third-party https link, goes to whichever app handles
                // it, and the WebView stays on the current page.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                startOutside(intent);

                // do not load in app
                return true;
            }
        });
        webview.setWebChromeClient(new FullScreenVideoWebChromeClient(fullScreenLayout, webview, this));
        // Consuming long clicks and disabling them suppresses the WebView's default long-press
        // handling, such as text selection.
        webview.setOnLongClickListener(v -> true);
        webview.setLongClickable(false);
        webview.getSettings().setJavaScriptEnabled(true);

        // Turn off scroll bar glow/overscroll on Webview page
        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        String defaultUrl = URL;
        String url;

        if (getIntent().getExtras() != null) {
            // If launched from a deep link then load that instead of the default url
            String deepLink = (String) getIntent().getExtras().get("deeplink");
            Log.d(TAG, "deepLink: " + deepLink);
            if (deepLink != null) {
                Uri uri = Uri.parse(deepLink).normalizeScheme();
                // Check if it is an https url of the app, if so then try to load it
                if ("https".equals(uri.getScheme()) && isWhitelistedUrl(uri.toString())) {
                    // Valid deepLink found - use it
                    url = uri.toString();
                    Log.e(TAG, "Loading " + uri + " (raw deepLink value: " + deepLink + ")");
                } else {
                    Log.e(TAG, deepLink + " is not an https url of the app, not loading");
                    url = defaultUrl;
                }
            } else {
                url = defaultUrl;
            }
        } else {
            url = defaultUrl;
        }
        webview.loadUrl(url);

        // Assigned only after loading has started; code that runs before this line sees a null
        // webview.
        this.webview = webview;
        Log.i(TAG, "Loading - " + url);
    }

    /**
     * Plain prefix match: a URL passes if it starts with any entry, so an entry ending in a slash
     * admits every path and query below it.
     */
    private boolean isWhitelistedUrl(String url) {
        for(String item: WHITELISTED_URLS) {
            if (url.startsWith(item)) {
                return true;
            }
        }
        return false;
    }

    // a link that no installed app handles stays unopened
    private void startOutside(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler is logged and dropped, so the callers can still return true
            // without a crash.
            Log.w(TAG, "No app to open " + intent.getData(), e);
        }
    }

    @Override
    public void onBackPressed() {
        WebView webview = findViewById(R.id.web_view);
        // Back walks the WebView's history first and only leaves the activity when there is none
        // left.
        if(webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void handleDeepLink() {
        // retrieve dynamic links
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData == null) {
                            // not a deeplink - nothing to do
                            return;
                        }

                        // A null webview means setup has not run, so the link is dropped.
                        if (MainActivity.this.webview == null) {
                            return;
                        }

                        deepLink = pendingDynamicLinkData.getLink();
                        Log.w(TAG, "open deepLink" + deepLink);

                        // Only whitelisted links are loaded; others are logged and ignored.
                        if (MainActivity.this.webview != null && deepLink != null && isWhitelistedUrl(deepLink.toString())) {
                            MainActivity.this.webview.loadUrl(deepLink.toString());
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
    }


    private void handleFacebookDeepLink() {
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        // no deferred app link data is passed as null
                        Uri deepLink = appLinkData != null ? appLinkData.getTargetUri() : null;
                        // parse appLinkData and take the appropriate action.
                        Log.w(TAG, "processing facebook deeplink");

                        if (deepLink != null) {
                            Log.w(TAG, "open facebook deepLink" + deepLink);
                            // The handler is not assumed to be on the main thread, so loading is
                            // posted to the UI thread.
                            MainActivity.this.runOnUiThread(() -> MainActivity.this.webview.loadUrl(deepLink.toString()));
                        }
                    }
                }
        );

        // Separately from the deferred fetch, an app link carried by the launching intent is read
        // synchronously.
        AppLinkData applinkData = AppLinkData.createFromAlApplinkData(getIntent());

        if (applinkData == null) {
            Log.w(TAG, "App link data not found");
            return;
        }
        // The target must use the scheme fb followed by this app's Facebook app ID. Its host is
        // then appended to the base URL, so a target of fb<id>://events loads URL + "events".
        String facebookAppId = getString(R.string.facebook_app_id);
        Uri targetUri = applinkData.getTargetUri();

        // only accept app links using this app's Facebook scheme
        if (!targetUri.getScheme().equals("fb" + facebookAppId)) {
            Log.w(TAG, "Invalid scheme: " + targetUri.getScheme() + " - fb" + facebookAppId);
            return;
        }

        this.webview.loadUrl(URL + targetUri.getHost());
    }

}
