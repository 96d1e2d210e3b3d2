/*
 * Lets HTML5 video in the WebView go full screen. When the page asks for a custom view, the
 * WebView is hidden and the player view is placed in a separate container layout; onHideCustomView
 * reverses this. customView and customViewCallback hold the single active player between the two
 * calls. While a player is shown the activity follows the sensor's rotation, and on hide it
 * returns to portrait.
 */
package au.org.evvorix.watchdog;

import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

class FullScreenVideoWebChromeClient extends WebChromeClient {

    private FrameLayout containerLayout;
    private WebView webView;
    private MainActivity mainActivity;
    private View videoProgressView;
    private View customView;
    private CustomViewCallback customViewCallback;

    public FullScreenVideoWebChromeClient(FrameLayout containerLayout, WebView webView, MainActivity mainActivity) {
        this.containerLayout = containerLayout;
        this.webView = webView;
        this.mainActivity = mainActivity;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one player at a time: a second request is refused by telling its callback straight
        // away that it is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // add video player layout to the main layout
        customView = view;
        webView.setVisibility(View.GONE);
        containerLayout.setVisibility(View.VISIBLE);
        containerLayout.addView(view);

        // let the video follow the device rotation
        this.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Log.w("Screen", "Screen orientation: " + ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        customViewCallback = callback;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated on first use and cached, so later buffering reuses the same view.
        if (videoProgressView == null) {
            // Create a new Loading view programmatically.
            LayoutInflater inflater = LayoutInflater.from(this.mainActivity);
            videoProgressView = inflater.inflate(R.layout.video_progress, null);
        }
        return videoProgressView;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // Portrait is restored before the null check, so it applies even when no player was shown.
        this.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        if (customView == null) {
            return;
        }

        webView.setVisibility(View.VISIBLE);
        containerLayout.setVisibility(View.GONE);

        // Hide the custom view.
        customView.setVisibility(View.GONE);

        // Remove the custom view from its container.
        containerLayout.removeView(customView);
        // The callback saved at show time is notified, and customView is cleared so the guard in
        // onShowCustomView accepts the next request.
        customViewCallback.onCustomViewHidden();

        customView = null;
    }
}
