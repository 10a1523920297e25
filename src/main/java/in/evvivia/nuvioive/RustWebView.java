package in.evvivia.nuvioive;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

/** The app's web view, known to the native core by its id. */
public final class RustWebView extends WebView {
    public final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
    }

    public final String getWebViewId() {
        return webViewId;
    }

    /** Loads are posted, so any thread may ask for one; the web view loads on the main thread. */
    public final void loadUrlMainThread(String url) {
        post(new ShortcutTask(1, this, url));
    }

    public final void loadUrlMainThread(String url, Map<String, String> additionalHttpHeaders) {
        post(new WorkTask(this, url, additionalHttpHeaders));
    }
}
