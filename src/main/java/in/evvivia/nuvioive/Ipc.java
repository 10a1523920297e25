/*
 * Forwards each non-null string that page JavaScript posts through postMessage to Rust.ipc,
 * together with this WebView's id and the client's current url.
 */
package in.evvivia.nuvioive;

import android.webkit.JavascriptInterface;

public final class Ipc {

    public final RustWebView webView;

    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String str) {
        if (str != null) {
            Rust.ipc(this.webView.getWebViewId(), this.webViewClient.url, str);
        }
    }
}
