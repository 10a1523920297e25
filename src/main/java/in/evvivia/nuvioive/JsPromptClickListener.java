/*
 * Positive-button handler for a JavaScript prompt dialog: it dismisses the dialog, trims the typed
 * text at both ends and confirms the prompt with that text.
 */
package in.evvivia.nuvioive;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptClickListener implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final JsPromptResult promptResult;

    public JsPromptClickListener(EditText editText, JsPromptResult jsPromptResult) {
        this.editText = editText;
        this.promptResult = jsPromptResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        dialogInterface.dismiss();
        String text = this.editText.getText().toString();
        // Trim leading and trailing whitespace and control characters.
        int end = text.length() - 1;
        int start = 0;
        boolean startFound = false;
        // Start moves right past blank characters (any char at or below space), then end moves
        // left. For "  hi\n", start stops at 2 and end stops at 3, giving "hi".
        while (start <= end) {
            char c = text.charAt(!startFound ? start : end);
            boolean blank = c <= ' ';
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                    continue;
                }
                start++;
                continue;
            }
            if (!blank) {
                break;
            }
            end--;
        }
        // Empty or all-blank input leaves start one past end, so an empty string is confirmed, not
        // null.
        String trimmed = text.subSequence(start, end + 1).toString();
        this.promptResult.confirm(trimmed);
    }
}
