package in.evvivia.nuvioive;

import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.fragment.app.FragmentActivity;

/**
 * The start: creates the RustWebView with its clients and the ipc interface, shows it, lets the
 * subclass add its own interfaces in onWebViewCreate, then loads the portal page.
 */
public abstract class TauriActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient webViewClient = new RustWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new RustWebChromeClient(this));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new Ipc(webView, webViewClient), "ipc");
        setContentView(webView);
        onWebViewCreate(webView);
        webView.loadUrlMainThread(getString(R.string.start_url));
    }

    /** Called once the web view is shown and before the page loads. */
    public void onWebViewCreate(RustWebView webView) {
    }
}
