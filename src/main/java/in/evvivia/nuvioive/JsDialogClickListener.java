/*
 * Click listener for JavaScript dialog buttons: kinds 0 and 1 dismiss and confirm, kind 2
 * dismisses and cancels, and any other kind casts the result to JsPromptResult and cancels it.
 * That last kind must be built with a prompt result, or the cast throws when the button is
 * pressed.
 */
package in.evvivia.nuvioive;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int kind) {
        this.kind = kind;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int currentKind = this.kind;
        JsResult jsResult = this.result;
        switch (currentKind) {
            case 0:
                Intrinsics.checkNotNullParameter(jsResult, "$result");
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                // Confirming makes an alert return and a confirm() return true.
                jsResult.confirm();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(jsResult, "$result");
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(jsResult, "$result");
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                // Cancelling makes the page's confirm() return false.
                jsResult.cancel();
                return;
            default:
                JsPromptResult jsPromptResult = (JsPromptResult) jsResult;
                Intrinsics.checkNotNullParameter(jsPromptResult, "$result");
                Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
                dialogInterface.dismiss();
                // Cancelling a prompt makes the page's prompt() return null instead of any typed
                // text.
                jsPromptResult.cancel();
                return;
        }
    }
}
