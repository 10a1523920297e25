/*
 * Covers the page glue in MainActivity and its helpers: back presses that ask __nuvioBack, intent
 * extras turned into page hook calls with 500 ms retries, ipc messages passed to the native core,
 * the page's JS dialogs, and a few permission and logger helpers. Host exposes the page's last
 * evaluated script and its callback, and host.answer replies to that callback as the page would.
 */
package in.evvivia.nuvioive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import in.evvivia.nuvioive.host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    private final List<String> results = new ArrayList<>();
    /**
     * Records each answer as the result, plus the entered text for a prompt, so a confirmed prompt
     * reads as true followed by the text.
     */
    private final JsResult.ResultReceiver receiver = r -> results.add(r.getResult()
            + (r instanceof JsPromptResult ? " " + ((JsPromptResult) r).getStringResult() : ""));

    @Test
    public void backAsksThePageAndFinishesOnlyWhenItDoesNotHandleIt() {
        Host host = Host.launch();
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("(window.__nuvioBack ? window.__nuvioBack() : false)", host.page().getLastEvaluatedJavascript());
        host.answer("true");
        // true means the page handled back, so the activity stays; false lets it finish.
        assertFalse(host.activity.isFinishing());
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.answer("false");
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void intentsOpenThePageHooksAndRetryUntilHandled() {
        Host host = Host.launch(new Intent(Intent.ACTION_VIEW).putExtra("nuvio_target", "say \"hi\""));
        // The target is embedded as a quoted, escaped string, so its own quotes can't end the
        // literal.
        assertEquals("(window.__nuvioOpenTarget ? window.__nuvioOpenTarget(\"say \\\"hi\\\"\") : false)",
                host.page().getLastEvaluatedJavascript());
        host.answer("true");
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("NotificationId", 42));
        // A notification id goes in as a bare number.
        assertEquals("(window.__nuvioOpenNotification ? window.__nuvioOpenNotification(42) : false)",
                host.page().getLastEvaluatedJavascript());
        host.answer("true");
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("nuvio_shortcut", "lessons"));
        String shortcut = "(window.__nuvioOpenShortcut ? window.__nuvioOpenShortcut(\"lessons\") : false)";
        assertEquals(shortcut, host.page().getLastEvaluatedJavascript());
        ValueCallback<String> asked = host.page().getLastEvaluatedJavascriptCallback();
        host.answer("false");
        // 499 ms after a false answer no new call has been made. One more millisecond brings the
        // retry with a fresh callback.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertSame(asked, host.page().getLastEvaluatedJavascriptCallback());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(shortcut, host.page().getLastEvaluatedJavascript());
        assertNotSame(asked, host.page().getLastEvaluatedJavascriptCallback());
        // Once the page answers true, no more retries follow.
        assertEquals(0, reAsks(host, "true"));
    }

    @Test
    public void intentRules() {
        Host host = Host.launch();
        host.controller.newIntent(new Intent().putExtra("nuvio_target", "a")
                .putExtra("NotificationId", 0).putExtra("nuvio_shortcut", "s"));
        // With all three extras set, the target is the one opened.
        assertEquals("(window.__nuvioOpenTarget ? window.__nuvioOpenTarget(\"a\") : false)",
                host.page().getLastEvaluatedJavascript());
        // A page that keeps answering false is asked 20 more times and then left alone.
        assertEquals(20, reAsks(host, "false"));
        host.controller.newIntent(new Intent().putExtra("NotificationId", 0));
        // NotificationId 0 still counts as present.
        assertEquals("(window.__nuvioOpenNotification ? window.__nuvioOpenNotification(0) : false)",
                host.page().getLastEvaluatedJavascript());
        assertEquals(0, reAsks(host, "true"));
        ValueCallback<String> last = host.page().getLastEvaluatedJavascriptCallback();
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // An intent with none of the extras evaluates nothing, even a second later.
        assertSame(last, host.page().getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void ipcMessagesReachTheCoreWithTheViewIdAndPageUrl() {
        Host host = Host.launch();
        host.page().getWebViewClient().onPageStarted(host.webView, "https://localhost:8443/lessons", null);
        Ipc ipc = (Ipc) host.page().getJavascriptInterface("ipc");
        ipc.postMessage("{\"cmd\":\"ping\"}");
        ipc.postMessage(null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Rust");
        assertEquals(1, logs.size());
        // Only the non-null message is logged under the Rust tag, with the view id main and the
        // URL kept by onPageStarted.
        assertEquals("ipc from main at https://localhost:8443/lessons: {\"cmd\":\"ping\"}", logs.get(0).msg);
    }

    @Test
    public void pageDialogsReleaseTheScriptWithTheUsersAnswer() {
        Host host = Host.launch();
        WebChromeClient chrome = host.page().getWebChromeClient();
        assertTrue(chrome.onJsAlert(host.webView, "u", "Saved", new JsResult(receiver)));
        assertEquals("Saved", shadowOf(dialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        JsResult leave = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(host.webView, "u", "Leave?", leave));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(chrome.onJsPrompt(host.webView, "u", "Name?", "x", new JsPromptResult(receiver)));
        EditText edit = (EditText) shadowOf(dialog()).getView();
        // The prompt's field starts with the page's default value.
        assertEquals("x", edit.getText().toString());
        edit.setText("  Asha K \n");
        click(AlertDialog.BUTTON_POSITIVE);
        // Robolectric's JsResult records cancel() instead of answering the receiver.
        assertTrue(shadowOf(leave).wasCancelled());
        // The alert's OK and the prompt's OK each give true, and the prompt text arrives trimmed.
        assertEquals(List.of("true", "true Asha K"), results);
    }

    @Test
    public void helperRules() {
        Host host = Host.launch();
        assertTrue(PermissionHelper.isDeclared(host.app, Manifest.permission.POST_NOTIFICATIONS));
        // isDeclared reflects the manifest, not a grant: it is true here before anything was
        // granted.
        assertFalse(PermissionHelper.isDeclared(host.app, Manifest.permission.CAMERA));
        String[] both = {Manifest.permission.INTERNET, Manifest.permission.POST_NOTIFICATIONS};
        // allGranted needs every permission, so one missing permission makes it false.
        assertFalse(PermissionHelper.allGranted(host.app, both));
        host.grant(both);
        assertTrue(PermissionHelper.allGranted(host.app, both));
        // tags joins Tauri and any extra parts with slashes.
        assertEquals("Tauri", Logger.Companion.tags());
        assertEquals("Tauri/Android/14", Logger.Companion.tags("Android", "14"));
    }

    @Test
    public void everyOtherWayOutOfADialogCancels() {
        Host host = Host.launch();
        WebChromeClient chrome = host.page().getWebChromeClient();
        JsResult alert = new JsResult(receiver), confirm = new JsResult(receiver);
        JsPromptResult prompt = new JsPromptResult(receiver), prompt2 = new JsPromptResult(receiver);
        chrome.onJsAlert(host.webView, "u", "a", alert);
        dialog().cancel();
        chrome.onJsConfirm(host.webView, "u", "c", confirm);
        dialog().cancel();
        // A null default value is accepted.
        chrome.onJsPrompt(host.webView, "u", "p", null, prompt);
        click(AlertDialog.BUTTON_NEGATIVE);
        chrome.onJsPrompt(host.webView, "u", "p", null, prompt2);
        dialog().cancel();
        ShadowLooper.idleMainLooper();
        for (JsResult r : new JsResult[] {alert, confirm, prompt, prompt2}) assertTrue(shadowOf(r).wasCancelled());
        // None of these exits answers the receiver; each one ends in cancel.
        assertEquals(List.of(), results);
    }

    /** Answers the page until it is no longer asked again 500 ms later; returns how often it was. */
    private static int reAsks(Host host, String answer) {
        int n = 0;
        while (true) {
            ValueCallback<String> asked = host.page().getLastEvaluatedJavascriptCallback();
            host.answer(answer);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // After each answer the clock moves 500 ms, and an unchanged callback means no retry
            // was posted. The cap of 30 ends the loop if retries never stop. A page answering
            // false gives 20.
            if (asked == host.page().getLastEvaluatedJavascriptCallback() || ++n > 30) return n;
        }
    }

    /**
     * Runs posted work so the dialog is shown, then returns the newest dialog after checking it is
     * visible.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void click(int which) {
        AlertDialog d = dialog();
        // After the click the dialog must be dismissed, whichever button was pressed.
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
    }
}
