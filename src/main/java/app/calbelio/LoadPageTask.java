/*
 * Loads content into the WebView held in AppContext: kind 0 treats source as a URL, and any other
 * kind treats it as an HTML string. Both paths can first wake the screen through the activity
 * window, and both do nothing when no WebView is set.
 */
package app.calbelio;

import android.app.Activity;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;

public final class LoadPageTask implements Runnable {
    public final int kind;
    public final boolean wakeScreen;
    public final String source;

    /**
     * Arguments come in the order kind, source, wakeScreen. Run must execute on the WebView's own
     * thread, as WebView requires.
     */
    public LoadPageTask(int kind, String source, boolean wakeScreen) {
        this.kind = kind;
        this.wakeScreen = wakeScreen;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WebView webView = AppContext.webView;
                if (webView != null) {
                    // The flags are only added here. Nothing in this task clears them, so they
                    // stay on the window after the load.
                    if (this.wakeScreen) {
                        Activity activity = AppContext.activity;
                        if (activity != null) {
                            // Keep the screen on, show over the lock screen and turn the screen on.
                            activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON);
                        }
                    }
                    // Pages loaded by URL get no JavaScript bridge.
                    webView.removeJavascriptInterface("AndroidCalbeLio");
                    webView.loadUrl(this.source);
                }
                return;
            default:
                WebView webView2 = AppContext.webView;
                if (webView2 != null) {
                    if (this.wakeScreen) {
                        Activity activity2 = AppContext.activity;
                        if (activity2 != null) {
                            activity2.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON);
                        }
                    }
                    // The bridge is installed before the load, so it is already in place when this
                    // HTML runs.
                    DebugState.INSTANCE.installBridge(webView2);
                    // Relative links in the HTML resolve against the fixed base URL, and the
                    // history URL is null.
                    webView2.loadDataWithBaseURL("https://demoapp.example/", this.source, "text/html", "UTF-8", null);
                }
                return;
        }
    }
}
