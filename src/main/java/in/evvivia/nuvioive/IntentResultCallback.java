package in.evvivia.nuvioive;

import android.content.Intent;
import android.webkit.ValueCallback;

/**
 * The page hook's answer to an opened intent. Any answer but true means the page was not ready, so
 * the intent is handed to the page again 500 ms later while attempt is below 20. As a Runnable it
 * is that retry, which handleIntent also posts while the WebView is missing.
 */
public final class IntentResultCallback implements ValueCallback<String>, Runnable {
    public final Intent intent;
    public final MainActivity activity;
    public final int attempt;

    public IntentResultCallback(Intent intent, MainActivity activity, int attempt) {
        this.intent = intent;
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (!"true".equals(value) && attempt < 20) {
            activity.mainHandler.postDelayed(this, 500L);
        }
    }

    @Override
    public final void run() {
        activity.handleIntent(intent, attempt + 1);
    }
}
