package in.evvivia.nuvioive;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Button handler for WebView script dialogs. Kinds 0 and 1 confirm, and kind 2 and any other kind
 * cancel. The dialog is dismissed first, then the result is resolved so the waiting page script
 * returns.
 */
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
                x2.h_2.e("$result", jsResult);
                x2.h_2.e("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            case 1:
                x2.h_2.e("$result", jsResult);
                x2.h_2.e("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            case 2:
                x2.h_2.e("$result", jsResult);
                x2.h_2.e("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            default:
                // Kinds above 2 must be built with a JsPromptResult, or this cast fails.
                JsPromptResult jsPromptResult = (JsPromptResult) jsResult;
                x2.h_2.e("$result", jsPromptResult);
                x2.h_2.e("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsPromptResult.cancel();
                return;
        }
    }
}
