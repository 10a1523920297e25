package in.evvivia.nuvioive;

import android.webkit.ValueCallback;

public final class JsValueCallback implements ValueCallback {
    public final MainActivity$onCreate$2 owner;

    public JsValueCallback(MainActivity$onCreate$2 mainActivity$onCreate$2) {
        this.owner = mainActivity$onCreate$2;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        // Any script result other than the string "true" runs b(false), then j().c(), then
        // b(true), in that order.
        if (!x2.h_2.a((String) obj, "true")) {
            this.owner.b(false);
            this.owner.activity.j().c();
            this.owner.b(true);
        }
    }
}
