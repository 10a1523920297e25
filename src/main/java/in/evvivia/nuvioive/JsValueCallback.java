package in.evvivia.nuvioive;

import android.webkit.ValueCallback;

import kotlin.jvm.internal.Intrinsics;

public final class JsValueCallback implements ValueCallback {
    public final PageBackCallback owner;

    public JsValueCallback(PageBackCallback backCallback) {
        this.owner = backCallback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        // Any script result other than the string "true" disables this callback, runs the default
        // back handling, then enables it again, in that order.
        if (!Intrinsics.areEqual((String) obj, "true")) {
            this.owner.setEnabled(false);
            this.owner.activity.getOnBackPressedDispatcher().onBackPressed();
            this.owner.setEnabled(true);
        }
    }
}
