/*
 * A Runnable whose kind picks one of three deferred jobs on the object it holds. Kind 0 prepares
 * notifications at start-up for a Context. Kind 1 tells the page in the activity's WebView that
 * notification settings changed. Any other kind opens the exact-alarm settings screen for this
 * package.
 */
package in.evvivia.nuvioive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.target;
                try {
                    Intrinsics.checkNotNull(context);
                    NuvioNotify.createChannels(context);
                    // Reminders and the periodic check are scheduled only when a signed-in account
                    // exists; channels are created in every case.
                    if (NuvioSession.getAccount(context) != null) {
                        NuvioReminders.rescheduleAll(context);
                        NuvioCheck.schedulePeriodicCheck(context);
                    }
                } catch (Exception exception) {
                    // Any failure during start-up is logged by its class name only, and the
                    // message is not logged, so the run never throws from this branch.
                    Log.w("NuvioNotify", "start-up: ".concat(exception.getClass().getSimpleName()));
                }
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) this.target;
                View decorView = mainActivity.getWindow().getDecorView();
                Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
                // If no WebView is found under the decor view, nothing happens.
                WebView webView = MainActivity.findWebView(decorView);
                if (webView != null) {
                    // The && guard makes the script do nothing when the page has not defined the
                    // hook.
                    webView.evaluateJavascript("window.__nuvioNotificationsChanged && window.__nuvioNotificationsChanged()", null);
                    return;
                }
                return;
            default:
                NuvioBridge nuvioBridge = (NuvioBridge) this.target;
                Intrinsics.checkNotNullParameter(nuvioBridge, "this$0");
                Context activityContext = nuvioBridge.activity;
                // Below API 31 this branch does nothing.
                if (Build.VERSION.SDK_INT >= 31) {
                    // Fall back to the app details screen when the exact alarm screen can't be opened.
                    try {
                        activityContext.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                Uri.parse("package:" + activityContext.getPackageName())));
                    } catch (Exception exception) {
                        // If this fallback also throws, the exception leaves run.
                        activityContext.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + activityContext.getPackageName())));
                    }
                }
                return;
        }
    }
}
