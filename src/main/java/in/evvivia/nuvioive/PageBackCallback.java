/*
 * Sends each back press to the page by evaluating window.__nuvioBack in the first WebView found
 * and handing the result to JsValueCallback. With no WebView it falls back to the dispatcher's
 * other handling.
 */
package in.evvivia.nuvioive;

import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

public final class PageBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public PageBackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity mainActivity = this.activity;
        View decorView = mainActivity.getWindow().getDecorView();
        WebView webView = MainActivity.findWebView(decorView);
        if (webView == null) {
            // No page to ask: fall back to the default back handling.
            setEnabled(false);
            mainActivity.getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
            return;
        }
        webView.evaluateJavascript("(window.__nuvioBack ? window.__nuvioBack() : false)", new JsValueCallback(this));
    }
}
