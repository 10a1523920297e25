/*
 * Hosts the app's WebView and connects Android services to the page. Launch and new intents become
 * calls to the page's window.__nuvioOpen* hooks, back presses go through PageBackCallback, and a
 * NuvioBridge is exposed to page scripts. Calendar events are inserted into a writable calendar
 * with an alert reminder, and notification settings screens and permission state are provided. The
 * main-thread handler is shared by intent retries and NotificationsChangedCallback, which is
 * installed only between onResume and onPause.
 */
package in.evvivia.nuvioive;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class MainActivity extends TauriActivity {

    /**
     * Bound to the main looper, so retried intents and notification-change work run on the UI
     * thread, where the WebView must be used.
     */
    public final Handler mainHandler;

    public final ActivityResultLauncher<String> notificationPermissionLauncher;

    public final ActivityResultLauncher<String[]> calendarPermissionLauncher;

    public Pair pendingCalendarRequest;

    public Function1 pendingNotificationCallback;

    public static final int INITIAL_ATTEMPT = 0;

    public MainActivity() {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        this.mainHandler = handler;
        // Both launchers are registered in the constructor because AndroidX only allows
        // registerForActivityResult before the activity is started.
        ActivityResultLauncher<String> notificationLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PermissionResultCallback(this, 0));
        this.notificationPermissionLauncher = notificationLauncher;
        ActivityResultLauncher<String[]> calendarLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultCallback(this, 1));
        this.calendarPermissionLauncher = calendarLauncher;
    }

    /** Depth-first search for the first WebView in the given view tree. */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            // Each child's subtree is searched fully before the next child, so the first WebView
            // in pre-order wins; a null from a child just means keep scanning.
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                WebView webView = findWebView(child);
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }

    /**
     * Builds one script from the first present extra among nuvio_target, NotificationId and
     * nuvio_shortcut; a null intent or one with none of them does nothing. For target "home" the
     * script is (window.__nuvioOpenTarget ? window.__nuvioOpenTarget("home") : false), and for
     * notification id 7 the same form calls __nuvioOpenNotification(7). The ternary makes the
     * script evaluate to false instead of throwing when the page has not defined the hook.
     */
    public final void handleIntent(Intent intent, int attempt) {
        if (intent != null) {
            String target = intent.getStringExtra("nuvio_target");
            // Integer.MIN_VALUE marks a missing id, so an intent carrying exactly that value is
            // treated as having no notification id.
            int notificationId = intent.getIntExtra("NotificationId", Integer.MIN_VALUE);
            String shortcut = intent.getStringExtra("nuvio_shortcut");

            String argument;
            StringBuilder sb;
            if (target != null) {
                sb = new StringBuilder();
                sb.append("(window.__nuvioOpenTarget ? window.__nuvioOpenTarget(");
                // JSONObject.quote adds double quotes and escapes quotes, backslashes and control
                // characters, giving a valid JavaScript string literal.
                argument = JSONObject.quote(target);
            } else if (notificationId != Integer.MIN_VALUE) {
                sb = new StringBuilder();
                sb.append("(window.__nuvioOpenNotification ? window.__nuvioOpenNotification(");
                argument = String.valueOf(notificationId);
            } else {
                if (shortcut != null) {
                    sb = new StringBuilder();
                    sb.append("(window.__nuvioOpenShortcut ? window.__nuvioOpenShortcut(");
                    argument = JSONObject.quote(shortcut);
                } else {
                    return;
                }
            }
            sb.append(argument);
            sb.append(") : false)");
            String script = sb.toString();
            View decorView = getWindow().getDecorView();
            WebView webView = findWebView(decorView);
            if (webView == null) {
                // The WebView may not be attached yet; retry a limited number of times.
                if (attempt < 20) {
                    // Each retry waits 500 ms and gets the same attempt value; once attempt is 20
                    // or more the intent is dropped.
                    Runnable retry = new IntentResultCallback(intent, this, attempt);
                    Handler handler = this.mainHandler;
                    handler.postDelayed(retry, 500L);
                }
                return;
            }
            webView.evaluateJavascript(script, new IntentResultCallback(intent, this, attempt));
        }
    }

    /**
     * Before API 26, which has no channels, opens the app details page. On 26 and up it opens the
     * app's notification page when channelId is empty or notifications are off app-wide, and
     * otherwise that channel's page. channelId must be non-null on API 26 and up.
     */
    public final void openNotificationSettings(String channelId) {
        NuvioNotify.createChannels(this);
        Intent intent;
        if (Build.VERSION.SDK_INT < 26) {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
        } else if (!(channelId.length() != 0) || !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        } else {
            intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", getPackageName()).putExtra("android.provider.extra.CHANNEL_ID", channelId);
        }
        // If the chosen screen can't be opened, for example when no activity handles the action,
        // the app details page is opened instead; an exception there is not caught.
        try {
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
        }
    }

    /** Returns the primary writable calendar, else the first writable one, or null. */
    public final Long findCalendarId() throws IOException {
        String[] projection = {"_id", "isPrimary"};
        ContentResolver contentResolver = getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // Only visible calendars at access level 500 or more, the contributor level in
        // CalendarContract, can take new events.
        Cursor cursor = contentResolver.query(uri, projection, "visible = 1 AND calendar_access_level >= 500", null, null);
        if (cursor != null) {
            Long calendarId;
            try {
                Long primaryId = null;
                Long firstId = null;
                // Reads rows until the first primary one. Rows (3, not primary), (5, primary)
                // return 5; rows (3, 0), (4, 0) return 3; no rows return null.
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    if (firstId == null) {
                        firstId = Long.valueOf(id);
                    }
                    if (cursor.getInt(1) == 1) {
                        primaryId = Long.valueOf(id);
                        break;
                    }
                }
                calendarId = primaryId != null ? primaryId : firstId;
            } catch (Throwable e) {
                // Closes the cursor without losing the original exception, then rethrows it.
                CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            cursor.close();
            return calendarId;
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        View contentView = findViewById(android.R.id.content);
        // Needed because EdgeToEdge.enable lets content draw behind the status and navigation
        // bars.
        OnApplyWindowInsetsListener insetsListener = (view, insets) -> {
            // Keeps the content off the system bars: the view is padded by their insets.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        };
        ViewCompat.setOnApplyWindowInsetsListener(contentView, insetsListener);
        PageBackCallback backCallback = new PageBackCallback(this);
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // The WebView may not exist this early, and handleIntent's retries cover that.
        handleIntent(getIntent(), 0);
        Context applicationContext = getApplicationContext();
        new Thread(new DeferredTask(0, applicationContext)).start();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent() calls see this intent instead of the one that launched the
        // activity.
        setIntent(intent);
        handleIntent(intent, 0);
    }

    @Override
    public final void onPause() {
        // Cleared before pausing so NuvioNotify changes are not forwarded while in the background;
        // onResume installs a fresh callback.
        NuvioNotify.callback = null;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        NuvioNotify.callback = new NotificationsChangedCallback(this);
    }

    @Override
    public final void onWebViewCreate(RustWebView webView) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Page scripts reach the bridge as window.NuvioAndroid.
        webView.addJavascriptInterface(new NuvioBridge(this, webView), "NuvioAndroid");
    }

    /**
     * Reads title (cut to 120 chars), description (cut to 500), start and end (required epoch
     * milliseconds) and remind (minutes, default 10). It reports (true, event id) on success,
     * (false, "no_calendar") when findCalendarId finds none, and (false, "failed") when the insert
     * returns null, the id can't be parsed, or anything throws, including a missing start or end.
     */
    public final void addCalendarEvent(JSONObject event, Function2 callback) {
        Integer one = 1;
        try {
            Long calendarId = findCalendarId();
            if (calendarId != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("calendar_id", calendarId);
                String title = event.optString("title");
                contentValues.put("title", StringsKt.take(title, 120));
                String description = event.optString("description");
                contentValues.put("description", StringsKt.take(description, 500));
                contentValues.put("dtstart", Long.valueOf(event.getLong("start")));
                contentValues.put("dtend", Long.valueOf(event.getLong("end")));
                contentValues.put("eventTimezone", TimeZone.getDefault().getID());
                contentValues.put("hasAlarm", one);
                Uri eventUri = getContentResolver().insert(CalendarContract.Events.CONTENT_URI, contentValues);
                if (eventUri == null) {
                    callback.invoke(Boolean.FALSE, "failed");
                    return;
                }
                // The new event's URI ends in its row id, so .../events/42 gives 42.
                String lastPathSegment = eventUri.getLastPathSegment();
                Long eventId = lastPathSegment == null ? null : StringsKt.toLongOrNull(lastPathSegment);
                if (eventId == null) {
                    callback.invoke(Boolean.FALSE, "failed");
                    return;
                }
                long id = eventId.longValue();
                ContentResolver contentResolver = getContentResolver();
                Uri uri = CalendarContract.Reminders.CONTENT_URI;
                ContentValues reminderValues = new ContentValues();
                reminderValues.put("event_id", eventId);
                // remind defaults to 10 minutes.
                reminderValues.put("minutes", Integer.valueOf(event.optInt("remind", 10)));
                reminderValues.put("method", CalendarContract.Reminders.METHOD_ALERT);
                // The reminder insert's result is not checked, so success is reported once the
                // event row exists.
                contentResolver.insert(uri, reminderValues);
                callback.invoke(Boolean.TRUE, String.valueOf(id));
                return;
            }
            callback.invoke(Boolean.FALSE, "no_calendar");
        } catch (Exception e) {
            callback.invoke(Boolean.FALSE, "failed");
        }
    }

    /**
     * Below API 33, disabled notifications always give "blocked". The "asked" flag is read from
     * the nuvio_notify_ui preferences and is not written here.
     */
    public final String notificationPermissionState() {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return "granted";
        }
        // Still promptable until asked once, or while a rationale may be shown.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                && (!getSharedPreferences("nuvio_notify_ui", Context.MODE_PRIVATE).getBoolean("asked", false)
                || shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"))) {
            return "prompt";
        }
        return "blocked";
    }

    public static final class Companion {
    }
}
