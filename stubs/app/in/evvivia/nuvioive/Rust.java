package in.evvivia.nuvioive;

import android.util.Log;

/**
 * Stand-in for the app's native core (Rust, through JNI), which is not in these sources. It only
 * logs what the page sent through the ipc interface.
 */
public final class Rust {
    private Rust() {
    }

    public static void ipc(String webViewId, String url, String message) {
        Log.i("Rust", "ipc from " + webViewId + " at " + url + ": " + message);
    }
}
