package in.evvivia.nuvioive;

import w2.p_2;

public final class MainActivity$unlock$prompt$1 extends d1.f {
    /**
     * This must be a NuvioBridge$unlock$1$1; any other type makes both overrides throw
     * ClassCastException.
     */
    public final p_2 callback;

    public MainActivity$unlock$prompt$1(p_2 callback) {
        super(0);
        this.callback = callback;
    }

    @Override
    public final void z(CharSequence message) {
        ((NuvioBridge$unlock$1$1) this.callback).g(Boolean.FALSE, message.toString());
    }

    @Override
    public final void A(q.p_2 result) {
        ((NuvioBridge$unlock$1$1) this.callback).g(Boolean.TRUE, "");
    }
}
