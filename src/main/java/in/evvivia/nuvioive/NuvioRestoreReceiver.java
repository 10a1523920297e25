/*
 * Receives a broadcast and moves its handling off the main thread. goAsync keeps the broadcast
 * open after onReceive returns, and a WorkTask given the context, intent and pending result runs
 * on a new thread.
 */
package in.evvivia.nuvioive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NuvioRestoreReceiver extends BroadcastReceiver {

    public static final int INITIAL = 0;

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context ctx, Intent intent) {
        BroadcastReceiver.PendingResult pendingResult = goAsync();
        // Runs the work on a background thread.
        new Thread(new WorkTask(ctx, intent, pendingResult, 1)).start();
    }
}
