package in.evvivia.nuvioive;

import android.webkit.ValueCallback;

import kotlin.jvm.internal.Intrinsics;

public final class JsValueCallback implements ValueCallback {
    public final MainActivity$onCreate$2 owner;

    public JsValueCallback(MainActivity$onCreate$2 mainActivity$onCreate$2) {
        this.owner = mainActivity$onCreate$2;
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
