package in.evvivia.nuvioive;

final class MainActivity$onResume$1 extends x2.i_2 implements w2.a_2 {
    public final MainActivity activity;

    public MainActivity$onResume$1(MainActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object a() {
        MainActivity activity = this.activity;
        // Posting to mainHandler runs DeferredTask on the main thread, whatever thread calls this.
        activity.mainHandler.post(new DeferredTask(1, activity));
        return k2.g_2.a;
    }
}
