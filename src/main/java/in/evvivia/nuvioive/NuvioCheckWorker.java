package in.evvivia.nuvioive;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Background session check; the reason is read from the input data under "why". */
public final class NuvioCheckWorker extends Worker {
    public NuvioCheckWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    @NonNull
    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        Object value = getInputData().getKeyValueMap().get("why");
        // A missing or non-string "why" falls back to "periodic".
        String why = value instanceof String ? (String) value : null;
        // Holding NuvioCheck.lock keeps this check from overlapping other code that takes the same
        // lock.
        synchronized (NuvioCheck.INSTANCE.getLock()) {
            NuvioCheck.runCheck(context, why != null ? why : "periodic");
        }
        return Result.success();
    }
}
