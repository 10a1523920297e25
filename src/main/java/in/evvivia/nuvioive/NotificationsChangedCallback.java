/*
 * Zero-argument callback that MainActivity installs as NuvioNotify.callback while resumed; each
 * call posts a DeferredTask(1, activity) to the activity's main handler, so that work runs on the
 * UI thread.
 */
package in.evvivia.nuvioive;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NotificationsChangedCallback extends Lambda implements Function0 {
    public final MainActivity activity;

    public NotificationsChangedCallback(MainActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        activity.mainHandler.post(new DeferredTask(1, activity));
        return Unit.INSTANCE;
    }
}
