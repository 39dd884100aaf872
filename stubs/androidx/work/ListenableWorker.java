// Stand-in for androidx.work's ListenableWorker: a small replacement written for this project;
// the base of Worker, holding the context and the Result type.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;

    /**
     * params is ignored here, unlike androidx, which keeps it.
     */
    public ListenableWorker(Context context, WorkerParameters params) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
    }

    public Context getApplicationContext() {
        return appContext;
    }

    /** The outcome of a unit of work. */
    public static final class Result {
        private Result() {
        }

        public static Result success() {
            return new Result();
        }
    }
}
