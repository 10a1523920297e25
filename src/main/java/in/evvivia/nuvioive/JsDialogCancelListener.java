/*
 * Cancel listener for JavaScript dialogs: every kind dismisses the dialog and cancels the held
 * result, so the page's waiting alert, confirm or prompt call returns. Kinds 0 and 1 behave the
 * same. Any other kind casts the result to JsPromptResult, so that kind must be built with a
 * prompt result or the cast throws.
 */
package in.evvivia.nuvioive;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        int currentKind = this.kind;
        JsResult jsResult = this.result;
        switch (currentKind) {
            case 0:
                Intrinsics.checkNotNullParameter(jsResult, "$result");
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                // The page's script stays blocked until the result is confirmed or cancelled, so
                // cancelling on back or outside touch is required.
                jsResult.cancel();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(jsResult, "$result");
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            default:
                JsPromptResult jsPromptResult = (JsPromptResult) jsResult;
                Intrinsics.checkNotNullParameter(jsPromptResult, "$result");
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                // Cancelling a prompt makes the page's prompt() return null.
                jsPromptResult.cancel();
                return;
        }
    }
}
