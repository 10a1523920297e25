package in.evvivia.nuvioive;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the URL of the page being shown; Ipc hands it to the native core with each message. */
public final class RustWebViewClient extends WebViewClient {
    public volatile String url;

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.url = url;
        super.onPageStarted(view, url, favicon);
    }
}
