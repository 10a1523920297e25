package in.evvivia.nuvioive;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/** Passes the outcome of adding a calendar event back to the page. */
final class CalendarResultCallback extends Lambda implements Function2 {
    public final NuvioBridge bridge;
    public final String id;

    public CalendarResultCallback(NuvioBridge bridge, String id) {
        super(2);
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public final Object invoke(Object ok, Object message) {
        // The activity's ok and message are passed back to the page under this call's id.
        bridge.sendResult(id, (Boolean) ok, (String) message);
        return Unit.INSTANCE;
    }
}
