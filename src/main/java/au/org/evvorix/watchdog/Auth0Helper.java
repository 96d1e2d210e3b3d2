/*
 * Bridges Auth0 sign-in for the hosted web app. login and logout run the library's browser flow
 * and, on success, show a toast and dispatch a window CustomEvent into the WebView. login also
 * stores the credentials through a CredentialsManager backed by shared preferences. initAuth reads
 * those stored credentials back and replays them to the page as an auth0Init event. All events
 * that carry credentials use the JSON built by credentialsToJsonString, and login and logout
 * callbacks are moved onto the UI thread before they touch the WebView or show toasts.
 */
package au.org.evvorix.watchdog;

import android.app.Dialog;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.auth0.android.Auth0;
import com.auth0.android.Auth0Exception;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.VoidCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

// Helper class for dealing with Auth0 login
public class Auth0Helper {

    private static final String TAG = "Auth0Helper";

    private MainActivity mainActivity;
    private WebView webView;
    /**
     * Client settings read from the activity's resources; the same instance drives the browser
     * flows and the credentials manager's API client.
     */
    private Auth0 auth0;
    /**
     * Holds the stored session: written on login success, cleared at the start of logout, read by
     * initAuth.
     */
    private CredentialsManager credentialsManager;

    public Auth0Helper(WebView webView, MainActivity mainActivity) {
        this.webView = webView;
        this.mainActivity = mainActivity;

        this.auth0 = new Auth0(mainActivity);
        this.auth0.setOIDCConformant(true);

        // credentials will be saved in shared preferences
        SharedPreferencesStorage sharedPreferencesStorage =
                new SharedPreferencesStorage(mainActivity);
        AuthenticationAPIClient apiClient = new AuthenticationAPIClient(this.auth0);
        this.credentialsManager =
                new CredentialsManager(apiClient, sharedPreferencesStorage);
    }

    public void logout() {
        // Stored credentials are cleared first and unconditionally, so the app forgets the session
        // even if the browser logout below fails.
        this.credentialsManager.clearCredentials();
        // The scheme must match the one used in login and the callback scheme registered for the
        // app, or the browser cannot return here.
        WebAuthProvider.logout(this.auth0)
                .withScheme("grvtest")
                .start(this.mainActivity, new VoidCallback() {
                    @Override
                    public void onSuccess(Void payload) {
                        // The library callback is not assumed to be on the main thread; Toast and
                        // evaluateJavascript are run on the UI thread.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mainActivity, "Log out - Success",
                                        Toast.LENGTH_SHORT).show();

                                String javascript = "window.dispatchEvent(new CustomEvent('auth0Logout'))";
                                webView.evaluateJavascript(javascript, null);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Auth0Exception error) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a toast is shown and the page gets no event, although local
                                // credentials were already removed above.
                                Toast.makeText(mainActivity, "Error: " + error.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    public void login() {
        // The scopes ask for an ID token with profile and email claims, and the audience asks for
        // an access token for the web app's API; both are handed to the page in the event detail.
        WebAuthProvider.login(this.auth0)
                .withScope("openid profile email")
                .withScheme("grvtest")
                .withAudience("https://api.app.example/")
                .start(this.mainActivity, new AuthCallback() {
                    @Override
                    public void onFailure(@NonNull final Dialog dialog) {
                        // Show error Dialog to user
                        Log.w(TAG, "Login failure");
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final AuthenticationException exception) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mainActivity, "Error: " + exception.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final Credentials credentials) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Credentials are saved before the event is dispatched, so a later
                                // initAuth finds them even if the page does nothing with the
                                // event.
                                Toast.makeText(mainActivity, "Log In - Success",
                                        Toast.LENGTH_SHORT).show();

                                // save credentials for later
                                credentialsManager.saveCredentials(credentials);

                                // dispatch javascript event for the webapp
                                String javascript = "window.dispatchEvent(new CustomEvent('auth0Login', {detail:" + Auth0Helper.this.credentialsToJsonString(credentials) + "}))";
                                Log.w(TAG, "login script dispatched");
                                // The JSON is spliced in as an object literal, so the page
                                // receives event.detail already parsed, for example
                                // event.detail.accessToken.
                                webView.evaluateJavascript(javascript, null);
                            }
                        });
                    }
                });
    }

    /**
     * Serialises credentials to a JSON object string with accessToken, refreshToken, idToken,
     * scope, type and expiresIn; every caller pastes the result into a script as an object
     * literal. Returns an empty string if JSONObject rejects a value.
     */
    private String credentialsToJsonString(Credentials credentials) {
        try {
            JSONObject json = new JSONObject();
            json.put("accessToken", credentials.getAccessToken());
            json.put("refreshToken", credentials.getRefreshToken());
            json.put("idToken", credentials.getIdToken());
            json.put("scope", credentials.getScope());
            json.put("type", credentials.getType());
            // expiresIn holds Date.getTime of getExpiresAt, the absolute expiry in epoch
            // milliseconds and not a remaining duration; a token expiring in an hour gives the
            // current epoch milliseconds plus 3,600,000.
            json.put("expiresIn", credentials.getExpiresAt().getTime());

            return json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "Error parsing json: " + e.getMessage());
            return "";
        }
    }

    public void initAuth() {
        // A local check only; when nothing valid is stored, no auth0Init event is sent at all.
        if (!this.credentialsManager.hasValidCredentials()) {
            // user not logged in
            return;
        }

        // load credentials from storage
        this.credentialsManager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
            @Override
            public void onSuccess(Credentials result) {
                // Same payload shape as auth0Login, under a separate event name so the page can
                // tell a restored session from a fresh login.
                String javascript = "window.dispatchEvent(new CustomEvent('auth0Init', {detail:" + credentialsToJsonString(result) + "}))";
                Log.w(TAG, "Init script dispatched");
                webView.evaluateJavascript(javascript, null);
            }

            @Override
            public void onFailure(CredentialsManagerException error) {
                // The failure is only logged and the page receives no event.
                Log.w(TAG, "Error loading credentials");
            }
        });
    }
}
