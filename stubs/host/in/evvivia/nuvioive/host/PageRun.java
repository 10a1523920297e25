// The run: starts the portal stand-in and the app under the host, then plays a page's steps from a
// text file (-Dpage=..., default stubs/page.txt) and prints what the app did after each one.
// mvn -q test -Dtest=PageRun [-Dpage=stubs/page.txt]
package in.evvivia.nuvioive.host;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.work.WorkInfo;

import in.evvivia.nuvioive.Ipc;
import in.evvivia.nuvioive.NuvioAccount;
import in.evvivia.nuvioive.NuvioBridge;
import in.evvivia.nuvioive.NuvioSession;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageRun {
    private final SimpleDateFormat time = new SimpleDateFormat("EEE d MMM HH:mm", Locale.UK);
    private Host host;
    private String answer;
    private String lastScript;
    private ValueCallback<String> lastCallback;
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private String alarms = "";
    private String shortcuts = "";
    private String work = "";
    private final Map<Uri, Integer> calendarRows = new HashMap<>();
    private int logs;
    private ShadowActivity.PermissionsRequest asked;
    private BiometricPrompt prompt;
    private AlertDialog dialog;
    private String dialogKind;
    private JsResult dialogResult;
    private boolean confirmed;

    @Test
    public void run() throws Exception {
        time.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        File page = new File(System.getProperty("page", "stubs/page.txt"));
        PortalServer.trust(Host.PORTAL_KEYS, Host.PORTAL_PASSWORD);
        host = Host.launch();
        PortalServer portal = PortalServer.start(8443, new File("stubs/portal.json"),
                Host.PORTAL_KEYS, Host.PORTAL_PASSWORD);
        try {
            say("started at " + time.format(ShadowSystem.currentTimeMillis()) + ", page "
                    + host.page().getLastLoadedUrl() + ", portal stand-in on https://localhost:8443");
            report();
            for (String line : Files.readAllLines(page.toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("\n> " + line);
                answer = "true";
                int arrow = line.lastIndexOf(" => ");
                if (arrow > 0) {
                    answer = line.substring(arrow + 4).trim();
                    line = line.substring(0, arrow).trim();
                }
                step(line);
                report();
            }
        } finally {
            portal.stop();
        }
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "intent": {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (words[1].equals("NotificationId")) intent.putExtra(words[1], Integer.parseInt(words[2]));
                else intent.putExtra(words[1], words[2]);
                host.controller.newIntent(intent);
                drain();
                if (!answer.equals("true")) {
                    say("0.5 s later:");
                    // A retry the app posts 500 ms ahead runs here only because the main looper's
                    // clock is moved on by hand; on a phone that delay passes by itself.
                    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                }
                return;
            }
            case "back":
                host.activity.getOnBackPressedDispatcher().onBackPressed();
                drain();
                say("activity " + (host.activity.isFinishing() ? "finishing" : "stays"));
                return;
            case "work":
                say("WorkManager ran " + host.runWork() + " queued check(s)");
                return;
            case "alarms":
                for (ShadowAlarmManager.ScheduledAlarm fired; (fired = host.fireNextAlarm()) != null; ) {
                    say("clock at " + time.format(ShadowSystem.currentTimeMillis()) + ", alarm " + describe(fired));
                    report();
                }
                return;
            case "boot":
                say("the phone restarts: every alarm is gone");
                host.boot();
                return;
            case "deny":
                host.answerPermissionRequest();
                return;
            case "biometric":
                if (words[1].equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user");
                return;
            case "ipc":
                ((Ipc) host.page().getJavascriptInterface("ipc")).postMessage(line.substring(3).trim());
                return;
            case "alert":
            case "confirm":
            case "prompt": {
                // The web engine hands the page's dialog to the app's chrome client.
                String text = line.substring(words[0].length()).trim();
                WebChromeClient chrome = host.page().getWebChromeClient();
                String url = host.page().getLastLoadedUrl();
                dialogKind = words[0];
                confirmed = false;
                JsResult.ResultReceiver receiver = r -> confirmed = r.getResult();
                if (dialogKind.equals("prompt")) {
                    String value = words[words.length - 1];
                    text = text.substring(0, text.length() - value.length()).trim();
                    chrome.onJsPrompt(host.webView, url, text, value, (JsPromptResult) (dialogResult = new JsPromptResult(receiver)));
                } else if (dialogKind.equals("confirm")) {
                    chrome.onJsConfirm(host.webView, url, text, dialogResult = new JsResult(receiver));
                } else {
                    chrome.onJsAlert(host.webView, url, text, dialogResult = new JsResult(receiver));
                }
                return;
            }
            case "dialog": {
                if (words[1].equals("ok")) {
                    String typed = line.replaceFirst("^dialog\\s+ok\\s*", "");
                    if (!typed.isEmpty()) ((EditText) shadowOf(dialog).getView()).setText(typed);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                } else if (words[1].equals("cancel")) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    dialog.onBackPressed();
                }
                drain();
                boolean cancelled = shadowOf(dialogResult).wasCancelled();
                say("the page's " + dialogKind + " returns " + (!cancelled && !confirmed ? "nothing yet, it still waits"
                        : dialogKind.equals("alert") ? "undefined"
                        : dialogKind.equals("confirm") ? String.valueOf(!cancelled)
                        : cancelled ? "null" : JSONObject.quote(((JsPromptResult) dialogResult).getStringResult())));
                return;
            }
            case "load": {
                // The native core asks the web view for a page; the engine then loads it.
                String rest = line.substring(line.indexOf(words[1]) + words[1].length()).trim();
                if (rest.isEmpty()) {
                    host.webView.loadUrlMainThread(words[1]);
                } else {
                    Map<String, String> headers = new HashMap<>();
                    JSONObject o = new JSONObject(rest);
                    for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        headers.put(key, o.getString(key));
                    }
                    host.webView.loadUrlMainThread(words[1], headers);
                }
                drain();
                host.pageLoads();
                Map<String, String> sent = host.page().getLastAdditionalHttpHeaders();
                say("the web view loads " + host.page().getLastLoadedUrl() + " with "
                        + (sent == null || sent.isEmpty() ? "no headers" : "headers " + sent));
                return;
            }
            case "grant":
                if (words[1].equals("android.permission.SCHEDULE_EXACT_ALARM")) {
                    // Exact-alarm access is turned on in ShadowAlarmManager, not granted through a
                    // permission request, as on Android the user allows it in system settings and
                    // no runtime prompt answers it.
                    ShadowAlarmManager.setCanScheduleExactAlarms(true);
                } else {
                    host.grant(Arrays.copyOfRange(words, 1, words.length));
                }
                return;
            default:
                call(words[0], line.substring(words[0].length()).trim());
        }
    }

    /** A bridge call as the page makes it: string arguments, written as JSON values. */
    private void call(String name, String rest) throws Exception {
        List<String> args = new ArrayList<>();
        JSONTokener tokens = new JSONTokener(rest);
        while (tokens.more()) {
            Object value = tokens.nextValue();
            args.add(value instanceof String ? (String) value : value.toString());
        }
        Method method = null;
        for (Method m : NuvioBridge.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) method = m;
        }
        if (method == null) {
            say("no NuvioAndroid." + name + " with " + args.size() + " argument(s)");
            return;
        }
        NuvioAccount before = NuvioSession.getAccount(host.app);
        try {
            Object result = method.invoke(host.bridge, args.toArray());
            if (method.getReturnType() != void.class) say("returns " + result);
        } catch (InvocationTargetException e) {
            say("throws " + e.getCause());
        }
        NuvioAccount after = NuvioSession.getAccount(host.app);
        if (name.equals("setSession") && (after == null || after.equals(before))) {
            say("nothing stored");
        } else if (after == null ? before != null : !after.equals(before)) {
            say(after == null ? "session: none" : "session stored encrypted: " + after.userId
                    + " (" + after.role + ") at " + after.origin);
        }
    }

    /** Runs the main thread's work one task at a time, so every script sent to the page shows. */
    private void drain() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            String script = host.page().getLastEvaluatedJavascript();
            ValueCallback<String> callback = host.page().getLastEvaluatedJavascriptCallback();
            if (script != null && (script != lastScript || callback != lastCallback)) {
                lastScript = script;
                lastCallback = callback;
                say("page runs: " + script + (callback == null ? "" : "  -> page answers " + answer));
                // Every script's callback gets the step's fixed answer ("true", or the text after
                // " => "), whatever the script is; a real WebView hands back the script's own
                // result, JSON-encoded.
                if (callback != null) callback.onReceiveValue(answer);
                continue;
            }
            if (main.isIdle()) return;
            main.runOneTask();
        }
    }

    /** What changed since the last step: scripts, system prompts, notifications, alarms, and so on. */
    private void report() throws Exception {
        drain();
        ShadowActivity.PermissionsRequest request = host.pendingPermissionRequest();
        if (request != null && request != asked) {
            asked = request;
            say("the system asks the user for " + String.join(", ", request.requestedPermissions));
        }
        BiometricPrompt shownPrompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (shownPrompt != null && shownPrompt != prompt) {
            prompt = shownPrompt;
            say("the app shows the unlock prompt: " + shownPrompt.getTitle() + " | " + shownPrompt.getSubtitle());
        }
        AlertDialog shownDialog = ShadowAlertDialog.getLatestAlertDialog();
        if (shownDialog != null && shownDialog != dialog && shownDialog.isShowing()) {
            dialog = shownDialog;
            View field = shadowOf(shownDialog).getView();
            StringBuilder buttons = new StringBuilder();
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = shownDialog.getButton(which);
                if (button.getVisibility() == View.VISIBLE) buttons.append(" [").append(button.getText()).append(']');
            }
            say("dialog shown: " + shadowOf(shownDialog).getMessage()
                    + (field instanceof EditText ? " field \"" + ((EditText) field).getText() + '"' : "") + buttons);
        }
        for (Intent screen; (screen = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            // The system's permission screen is the prompt reported above.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(screen.getAction())) continue;
            StringBuilder extras = new StringBuilder();
            if (screen.getExtras() != null) {
                for (String key : new TreeSet<>(screen.getExtras().keySet())) {
                    extras.append(' ').append(key).append('=').append(screen.getExtras().get(key));
                }
            }
            say("the app opens a screen: " + screen.getAction() + (screen.getData() == null ? "" : " " + screen.getData()) + extras);
        }
        List<ShadowLog.LogItem> log = ShadowLog.getLogs();
        for (; logs < log.size(); logs++) {
            ShadowLog.LogItem item = log.get(logs);
            if (item.tag.equals("NuvioNotify") || item.tag.equals("Rust")) say("log: " + item.msg);
        }
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!shown.add(n)) continue;
            say("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.getGroupAlertBehavior() == Notification.GROUP_ALERT_SUMMARY ? " (silent)" : ""));
        }
        StringBuilder set = new StringBuilder();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(host.alarms().getScheduledAlarms());
        scheduled.sort((a, b) -> Long.compare(a.getTriggerAtMs(), b.getTriggerAtMs()));
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) set.append("\n    ").append(describe(alarm));
        if (!set.toString().equals(alarms)) {
            alarms = set.toString();
            say("alarms set: " + scheduled.size() + alarms);
        }
        StringBuilder sc = new StringBuilder();
        for (ShortcutInfo info : host.app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            sc.append(" ").append(info.getId()).append(" \"").append(info.getShortLabel()).append('"');
        }
        if (!sc.toString().equals(shortcuts)) say("shortcuts:" + (shortcuts = sc.toString()));
        StringBuilder queued = new StringBuilder();
        for (String name : new String[] {"nuvio-check-now", "nuvio-check"}) {
            for (WorkInfo info : host.work(name)) queued.append(" ").append(name).append(" ").append(info.getState());
        }
        if (!queued.toString().equals(work)) say("work:" + ((work = queued.toString()).isEmpty() ? " none" : work));
        rows(CalendarContract.Events.CONTENT_URI, "calendar event");
        rows(CalendarContract.Reminders.CONTENT_URI, "calendar reminder");
    }

    /** Prints the rows added to a calendar table since the last look. */
    private void rows(Uri uri, String what) {
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            int seen = calendarRows.getOrDefault(uri, 0);
            for (int i = seen; c.moveToPosition(i); i++) {
                StringBuilder row = new StringBuilder();
                for (int col = 0; col < c.getColumnCount(); col++) {
                    row.append(' ').append(c.getColumnName(col)).append('=').append(c.getString(col));
                }
                say(what + ":" + row);
            }
            calendarRows.put(uri, c.getCount());
        }
    }

    private String describe(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        return time.format(alarm.getTriggerAtMs()) + " lesson " + intent.getStringExtra("lesson")
                + ", " + intent.getIntExtra("before", 0) + " min before";
    }

    private static void say(String text) {
        System.out.println("  " + text);
    }
}
