/*
 * A two-argument function that forwards an unlock outcome to the page through
 * NuvioBridge.sendResult, casting its arguments to Boolean and String and reusing the id given at
 * construction.
 */
package in.evvivia.nuvioive;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/** Passes the outcome of an unlock attempt back to the page. */
final class UnlockResultCallback extends Lambda implements Function2 {
    public final NuvioBridge bridge;
    public final String id;

    public UnlockResultCallback(NuvioBridge bridge, String id) {
        super(2);
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public final Object invoke(Object ok, Object message) {
        bridge.sendResult(id, (Boolean) ok, (String) message);
        return Unit.INSTANCE;
    }
}
