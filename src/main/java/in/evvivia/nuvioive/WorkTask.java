/*
 * Runnable whose kind picks one of three jobs. Kind 0 adds a calendar event once both calendar
 * permissions are held, asking for them first if needed. Kind 1 restores reminders after a
 * broadcast and then finishes the broadcast's PendingResult. Kind 2, set by the three-argument
 * constructor, loads a URL with extra HTTP headers into a RustWebView.
 */
package in.evvivia.nuvioive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class WorkTask implements Runnable {
    public final Object extra;
    public final int kind;
    public final Object owner;
    public final Object payload;

    /**
     * Kind is fixed at 2, which the default branch of run handles.
     */
    public WorkTask(RustWebView rustWebView, String url, Map additionalHttpHeaders) {
        this.kind = 2;
        this.owner = rustWebView;
        this.extra = url;
        this.payload = additionalHttpHeaders;
    }

    public WorkTask(Object owner, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                NuvioBridge nuvioBridge = (NuvioBridge) this.owner;
                JSONObject event = (JSONObject) this.payload;
                String callbackId = (String) this.extra;
                MainActivity mainActivity = nuvioBridge.activity;
                CalendarResultCallback calendarCallback = new CalendarResultCallback(nuvioBridge, callbackId);
                String[] permissions = {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
                // Both permissions are checked. If either is missing, the event and callback are
                // parked on the activity and both permissions are requested together. The calendar
                // result handler then adds the event or reports "denied".
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(mainActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                        // The field holds a single request, so a later request made while waiting
                        // replaces this one.
                        mainActivity.pendingCalendarRequest = new Pair(event, calendarCallback);
                        mainActivity.calendarPermissionLauncher.launch(permissions);
                        return;
                    }
                }
                mainActivity.addCalendarEvent(event, calendarCallback);
                return;
            case 1:
                Context context = (Context) this.owner;
                Intent intent = (Intent) this.payload;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.extra;
                try {
                    // Without a signed-in account nothing is rescheduled, but the broadcast is
                    // still finished.
                    if (NuvioSession.getAccount(context) != null) {
                        int restored = NuvioReminders.rescheduleAll(context);
                        NuvioCheck.schedulePeriodicCheck(context);
                        // The log line records the broadcast action and the count that
                        // rescheduleAll returned.
                        Log.i("NuvioNotify", "restored after " + intent.getAction() + ": " + restored + " lessons with reminders");
                    }
                } finally {
                    // Calling finish in finally releases the asynchronous broadcast even when
                    // rescheduling throws.
                    pendingResult.finish();
                }
                return;
            default:
                RustWebView rustWebView = (RustWebView) this.owner;
                String url = (String) this.extra;
                Map map = (Map) this.payload;
                Intrinsics.checkNotNullParameter(rustWebView, "this$0");
                Intrinsics.checkNotNullParameter(url, "$url");
                Intrinsics.checkNotNullParameter(map, "$additionalHttpHeaders");
                // The extra headers are sent only with this load.
                rustWebView.loadUrl(url, map);
                return;
        }
    }
}
