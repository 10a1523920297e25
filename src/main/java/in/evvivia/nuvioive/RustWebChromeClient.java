/*
 * Answers the page's alert, confirm and prompt by building an AlertDialog on the stored activity
 * and returning true, so the WebView keeps the JsResult pending until a listener answers it.
 * Buttons use JsDialogClickListener or JsPromptClickListener, and cancelling uses
 * JsDialogCancelListener. Each listener gets an int code that chooses which answer it gives.
 */
package in.evvivia.nuvioive;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

/** Shows the page's alert, confirm and prompt as dialogs; every way out releases the script. */
public final class RustWebChromeClient extends WebChromeClient {
    public final Activity activity;

    public RustWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true after show() means the WebView shows no dialog of its own and waits on
        // result.
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        // The field starts with the page's default, and the OK listener reads it back when
        // clicked.
        EditText editText = new EditText(activity);
        editText.setText(defaultValue);
        new AlertDialog.Builder(activity).setMessage(message).setView(editText)
                .setPositiveButton(android.R.string.ok, new JsPromptClickListener(editText, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }
}
