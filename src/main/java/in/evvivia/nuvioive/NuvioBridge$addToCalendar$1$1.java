package in.evvivia.nuvioive;

import w2.p_2;

/** Passes the outcome of adding a calendar event back to the page. */
final class NuvioBridge$addToCalendar$1$1 extends x2.i_2 implements p_2 {
    public final NuvioBridge bridge;
    public final String id;

    public NuvioBridge$addToCalendar$1$1(NuvioBridge bridge, String id) {
        super(2);
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public final Object g(Object ok, Object message) {
        // The activity's ok and message are passed back to the page under this call's id.
        bridge.sendResult(id, (Boolean) ok, (String) message);
        return k2.g_2.a;
    }
}
