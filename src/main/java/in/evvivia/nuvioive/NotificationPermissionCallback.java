/*
 * Forwards a permission result string to the page through NuvioBridge.sendResult under the id it
 * was built with; ok is true only for exactly "granted", and the string itself is sent as the
 * message.
 */
package in.evvivia.nuvioive;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Passes the notification permission result back to the page. */
final class NotificationPermissionCallback extends Lambda implements Function1 {
    public final NuvioBridge bridge;
    public final String id;

    public NotificationPermissionCallback(NuvioBridge bridge, String id) {
        super(1);
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public final Object invoke(Object result) {
        String s = (String) result;
        bridge.sendResult(id, s.equals("granted"), s);
        return Unit.INSTANCE;
    }
}
