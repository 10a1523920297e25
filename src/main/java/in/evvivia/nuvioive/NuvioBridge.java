/*
 * Exposes the methods the page in the WebView calls from JavaScript: signing a session in and out,
 * reporting and changing notification settings, storing lessons and quiet hours, and starting
 * permission, unlock, shortcut and calendar flows. These calls arrive on a WebView background
 * thread, not the UI thread, so anything that touches the activity or views is posted to the
 * main-thread handler, while storage calls run directly. Page input arrives as JSON strings, and
 * input that fails to parse or pass a check is dropped without reply, except in addToCalendar.
 * Asynchronous outcomes return to the page through sendResult, keyed by the id the page supplied.
 */
package in.evvivia.nuvioive;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;

import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the page can call through the WebView's JavaScript interface.
 * Results of asynchronous calls go back to the page through
 * {@code window.__nuvioNative(id, ok, message)}.
 */
public final class NuvioBridge {

    public final MainActivity activity;
    public final WebView webView;
    /**
     * Bound to the main looper, so every step posted here runs on the UI thread.
     */
    public final Handler handler;

    public NuvioBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.handler = new Handler(Looper.getMainLooper());
    }

    // ---------- Session (called by the web app) ----------

    @JavascriptInterface
    public void setSession(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            return;
        }
        // Trailing slashes are stripped, so an origin given with or without them is saved,
        // compared and allow-checked in the same form.
        String origin = StringsKt.trimEnd(o.optString("origin"), new char[]{'/'});
        String token = o.optString("token");
        String userId = o.optString("userId");
        String timezone = o.optString("timezone");
        String role = o.optString("role");

        NuvioAccount account = new NuvioAccount(origin, token, userId, timezone, role);
        // The account is built before the check but saved only when token and userId are non-empty
        // and the origin passes NuvioCheck.isAllowedOrigin; otherwise the call does nothing and
        // any saved session stays as it was.
        if (token.length() == 0 || userId.length() == 0 || !NuvioCheck.isAllowedOrigin(origin)) return;

        // Holding NuvioState.LOCK makes the compare, clear and save one step for other code that
        // takes the lock. Signing in again as the same user on the same origin keeps existing
        // alarms and state and only overwrites the saved account.
        synchronized (NuvioState.LOCK) {
            NuvioAccount stored = NuvioSession.getAccount(activity.getApplicationContext());
            if (stored != null && (!stored.userId.equals(userId) || !Objects.equals(stored.origin, origin))) {
                // Another account or another server: drop the previous
                // account's reminders and stored state.
                NuvioReminders.cancelAllAlarms(activity.getApplicationContext());
                NuvioState.clear(activity.getApplicationContext());
            } else if (stored == null) {
                // No saved account: clear whatever state is left over.
                NuvioState.clear(activity.getApplicationContext());
            }
            NuvioSession.INSTANCE.save(activity.getApplicationContext(), account);
        }

        // Checks are scheduled only after the account is saved, outside the lock, with "signed in"
        // as the reason for the immediate one.
        NuvioCheck.schedulePeriodicCheck(activity.getApplicationContext());
        NuvioCheck.scheduleCheckNow(activity.getApplicationContext(), "signed in");
    }

    @JavascriptInterface
    public void endSession() {
        NuvioCheck.clearSession(activity.getApplicationContext());
    }

    @JavascriptInterface
    public String notificationState() throws JSONException {
        Context app = activity.getApplicationContext();
        boolean exact;
        // Before API 31 there is no exact-alarm permission, so exact is reported as true; from 31
        // on it follows AlarmManager.canScheduleExactAlarms, and is false if the service is
        // missing.
        if (Build.VERSION.SDK_INT < 31) {
            exact = true;
        } else {
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            exact = alarms != null && alarms.canScheduleExactAlarms();
        }
        JSONArray channels = new JSONArray();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            if (nm != null) {
                // Channels are created first, so a fresh install reports all four instead of an
                // empty list.
                NuvioNotify.createChannels(app);
                for (String id : NuvioNotify.channelIds) {
                    NotificationChannel channel = nm.getNotificationChannel(id);
                    if (channel == null) continue;
                    Uri sound = channel.getSound();
                    // The chime is matched before the defaults; any sound that is neither the
                    // chime nor one of the two default-notification URIs counts as custom.
                    String soundKind;
                    if (sound == null) {
                        soundKind = "silent";
                    } else if (sound.equals(NuvioNotify.chimeUri(app))) {
                        soundKind = "chime";
                    } else if (!sound.equals(Settings.System.DEFAULT_NOTIFICATION_URI)
                            && !sound.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))) {
                        soundKind = "custom";
                    } else {
                        soundKind = "default";
                    }
                    // IMPORTANCE_NONE means the channel is blocked.
                    channels.put(new JSONObject()
                            .put("id", id)
                            .put("on", channel.getImportance() != NotificationManager.IMPORTANCE_NONE)
                            .put("sound", soundKind)
                            .put("vibrate", channel.shouldVibrate()));
                }
            }
        }
        // For example
        // {"permission":…,"exact":true,"channels":[{"id":"classes_v2","on":true,"sound":"chime","vibrate":true},…]};
        // below API 26 channels is an empty array.
        JSONObject result = new JSONObject()
                .put("permission", activity.notificationPermissionState())
                .put("exact", exact)
                .put("channels", channels);
        return result.toString();
    }

    @JavascriptInterface
    public void setLessons(String scope, String json) {
        // An empty scope is allowed; anything else must name a child.
        if (scope.length() > 0 && !Pattern.matches("child:[0-9a-f-]{36}", scope)) return;
        JSONArray lessons;
        try {
            lessons = new JSONArray(json);
        } catch (Exception e) {
            return;
        }
        // Lessons are stored only while an account is saved, and that account's role goes to
        // NuvioReminders.replaceScope with the scope.
        NuvioAccount account = NuvioSession.getAccount(activity.getApplicationContext());
        if (account != null) {
            NuvioReminders.replaceScope(
                activity.getApplicationContext(),
                scope,
                lessons,
                account.role
            );
        }
    }

    @JavascriptInterface
    public void checkNow() {
        NuvioAccount account = NuvioSession.getAccount(activity.getApplicationContext());
        // Does nothing when signed out; otherwise asks for an immediate check with the reason "app
        // open".
        if (account != null) {
            NuvioCheck.scheduleCheckNow(activity.getApplicationContext(), "app open");
        }
    }

    @JavascriptInterface
    public void setQuietHours(String json) throws JSONException {
        JSONObject quiet;
        try {
            quiet = new JSONObject(json);
        } catch (Exception e) {
            return;
        }
        if (NuvioSession.getAccount(activity.getApplicationContext()) != null) {
            // The stored object is rebuilt with fixed keys and defaults: a missing on becomes
            // false, from becomes 21:00, to becomes 07:00 and timezone becomes empty.
            // NuvioNotify.inQuietHours reads the same keys. Times are not validated here; one that
            // fails to parse makes inQuietHours report not quiet.
            NuvioState.writeQuiet(activity.getApplicationContext(),
                new JSONObject()
                    .put("on", quiet.optBoolean("on"))
                    .put("from", quiet.optString("from", "21:00"))
                    .put("to", quiet.optString("to", "07:00"))
                    .put("timezone", quiet.optString("timezone")));
        }
    }

    @JavascriptInterface
    public void requestNotifications(String id) {
        // The request runs later on the main thread; this method returns before it does.
        handler.post(new BridgeTask(this, id, 0));
    }

    @JavascriptInterface
    public void openNotificationSettings(String channel) {
        // An empty channel passes through to activity.openNotificationSettings; a non-empty one
        // must be one of the four current ids, so legacy or unknown ids are ignored.
        if (!channel.isEmpty() && !NuvioNotify.channelIds.contains(channel)) return;
        handler.post(() -> activity.openNotificationSettings(channel));
    }

    @JavascriptInterface
    public void openExactAlarmSettings() {
        handler.post(new DeferredTask(2, this));
    }

    // Returns "off" when notifications are blocked, "quiet" when shown during
    // quiet hours, else "shown".
    @JavascriptInterface
    public String testNotification() {
        // Quiet hours are read first and passed to show, which then posts the test silently;
        // blocked notifications still return "off", even during quiet hours.
        boolean quiet = NuvioNotify.inQuietHours(activity.getApplicationContext(), System.currentTimeMillis());
        // The test goes to the classes_v2 channel so it plays that channel's sound, and its target
        // passes NuvioNotify.targetPattern.
        if (!NuvioNotify.show(activity.getApplicationContext(),
                new NuvioNotify.Item("test", "This is a test notification",
                        "Class reminders sound like this on this phone.", "classes_v2", "settings/notifications"),
                quiet)) {
            return "off";
        }
        if (quiet) {
            return "quiet";
        }
        return "shown";
    }

    // ---------- Shortcuts ----------

    @JavascriptInterface
    public void setShortcuts(String json) {
        JSONArray shortcuts;
        try {
            shortcuts = new JSONArray(json);
        } catch (Exception e) {
            return;
        }
        // The JSON is parsed on the calling thread and only the parsed array is handed to the
        // main-thread task; bad JSON posts nothing.
        handler.post(new ShortcutTask(0, this, shortcuts));
    }

    // ---------- Biometric app lock ----------

    // Whether a biometric or the device credential can be used to unlock.
    @JavascriptInterface
    public String unlockState() {
        // BIOMETRIC_WEAK together with DEVICE_CREDENTIAL lets a PIN, pattern or password count.
        // Success maps to "ok", nothing enrolled maps to "not_enrolled", and every other status
        // maps to "none".
        int status = BiometricManager.from(activity).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            if (status != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                return "none";
            }
            return "not_enrolled";
        }
        return "ok";
    }

    @JavascriptInterface
    public void unlock(String id, String title, String subtitle) {
        // title and subtitle go unchanged to the prompt task on the main thread.
        handler.post(new BiometricPromptTask(this, title, subtitle, id));
    }

    // ---------- Calendar ----------

    @JavascriptInterface
    public void addToCalendar(String id, String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            // Bad JSON is reported at once as ok false with "bad_event", so the page still gets a
            // result for its id although no task is posted.
            sendResult(id, false, "bad_event");
            return;
        }
        handler.post(new WorkTask(this, o, id, 0));
    }

    // ---------- Plumbing ----------

    public void sendResult(String id, boolean ok, String message) {
        // JSONObject.quote writes id and message as escaped, double-quoted JavaScript string
        // literals, and ok prints as true or false. For example, id "a1", ok true and message
        // "done" give window.__nuvioNative && window.__nuvioNative("a1", true, "done"). The &&
        // guard makes the script do nothing when the page has not defined the function.
        String script = "window.__nuvioNative && window.__nuvioNative("
            + JSONObject.quote(id) + ", " + ok + ", " + JSONObject.quote(message) + ")";
        // evaluateJavascript has to run on the UI thread, so the script is posted even when
        // sendResult is already called there; its result is ignored.
        handler.post(() -> webView.evaluateJavascript(script, null));
    }
}
