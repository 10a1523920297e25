package in.evvivia.nuvioive;

import android.view.View;
import android.webkit.WebView;

import c.w_2;

public final class MainActivity$onCreate$2 extends w_2 {
    public final MainActivity activity;

    public MainActivity$onCreate$2(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void a() {
        MainActivity mainActivity = this.activity;
        View decorView = mainActivity.getWindow().getDecorView();
        WebView webView = MainActivity.findWebView(decorView);
        if (webView == null) {
            // No page to ask: fall back to the default back handling.
            b(false);
            mainActivity.j().c();
            b(true);
            return;
        }
        // Without __nuvioBack the script yields false. The result goes to JsValueCallback.
        webView.evaluateJavascript("(window.__nuvioBack ? window.__nuvioBack() : false)", new JsValueCallback(this));
    }
}
