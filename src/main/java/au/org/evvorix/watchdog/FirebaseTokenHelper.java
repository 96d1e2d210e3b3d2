/*
 * Fetches the Firebase instance ID and its messaging token asynchronously and passes both to the
 * web app as a firebaseTokenReady window event in the shared WebView. The completion listener
 * checks for success and then moves to the UI thread to run the script, whose payload comes from
 * firebaseTokenToJsonString. MainActivity calls retrieveFirebaseToken once, after the first app
 * page has finished loading.
 */
package au.org.evvorix.watchdog;

import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseTokenHelper {

    private static final String TAG = "FirebaseTokenHelper";
    private WebView webView;
    private MainActivity mainActivity;

    public FirebaseTokenHelper(WebView webView, MainActivity mainActivity) {
        this.webView = webView;
        this.mainActivity = mainActivity;
    }

    public void retrieveFirebaseToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull final Task<InstanceIdResult> task) {
                        // On failure only a log line is written; the page never receives the
                        // event.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // evaluateJavascript must run on the UI thread, so the script is posted
                        // through the activity.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // dispatch javascript event for the webapp
                                String javascript = "window.dispatchEvent(new CustomEvent('firebaseTokenReady', {detail:" + firebaseTokenToJsonString(task.getResult()) + "}))";
                                Log.w(TAG, "firebase script dispatched");
                                webView.evaluateJavascript(javascript, null);
                            }
                        });
                    }
                });

    }

    /**
     * Builds an object with token and instanceId fields. The string is spliced into the script as
     * an object literal, and an empty string is returned if JSONObject rejects a value.
     */
    private String firebaseTokenToJsonString(InstanceIdResult result) {
        try {
            JSONObject json = new JSONObject();
            json.put("token", result.getToken());
            json.put("instanceId", result.getId());

            return json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "Error parsing json: " + e.getMessage());
            return "";
        }
    }

}
