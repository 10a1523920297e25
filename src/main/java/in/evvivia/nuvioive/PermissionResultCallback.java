/*
 * Activity-result callback whose kind picks the request it answers. Kind 0 takes a single granted
 * flag for the notification permission, and any other kind takes a map of calendar permission
 * results. Each branch reads the matching pending request stored on MainActivity and clears it
 * before answering, so a request is answered once. A result with nothing pending is ignored.
 */
package in.evvivia.nuvioive;

import java.util.Collection;
import java.util.Map;

import androidx.activity.result.ActivityResultCallback;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class PermissionResultCallback implements ActivityResultCallback {
    public final MainActivity activity;
    public final int kind;

    public PermissionResultCallback(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object object) {
        String result;
        switch (this.kind) {
            case 0:
                boolean isGranted = ((Boolean) object).booleanValue();
                MainActivity mainActivity = this.activity;
                Function1 notificationCallback = mainActivity.pendingNotificationCallback;
                if (notificationCallback != null) {
                    // The field is cleared before the callback runs, so a second result for the
                    // same request finds nothing to answer.
                    mainActivity.pendingNotificationCallback = null;
                    if (isGranted) {
                        // Notification channels are created only after the permission is granted.
                        NuvioNotify.createChannels(mainActivity);
                    }
                    if (isGranted) {
                        result = "granted";
                    } else {
                        result = "denied";
                    }
                    ((NotificationPermissionCallback) notificationCallback).invoke(result);
                    break;
                }
                break;
            default:
                Map map = (Map) object;
                Intrinsics.checkNotNullParameter(map, "granted");
                MainActivity mainActivity2 = this.activity;
                // The pending pair holds the event JSON and the callback that reports the outcome.
                Pair pendingCalendar = mainActivity2.pendingCalendarRequest;
                if (pendingCalendar != null) {
                    JSONObject event = (JSONObject) pendingCalendar.getFirst();
                    Function2 calendarCallback = (Function2) pendingCalendar.getSecond();
                    mainActivity2.pendingCalendarRequest = null;
                    Collection<Boolean> values = map.values();
                    boolean allGranted = true;
                    // An empty map counts as all granted. For {READ_CALENDAR: true,
                    // WRITE_CALENDAR: false}, allGranted becomes false and the callback gets
                    // (false, "denied").
                    if (values == null || !values.isEmpty()) {
                        for (Boolean granted : values) {
                            if (!granted.booleanValue()) {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    if (!allGranted) {
                        calendarCallback.invoke(Boolean.FALSE, "denied");
                        return;
                    }
                    // With every permission granted, the stored event is added and the same
                    // callback reports the result.
                    mainActivity2.addCalendarEvent(event, calendarCallback);
                }
                break;
        }
    }
}
