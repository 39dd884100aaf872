// Stand-in for androidx.work's Worker: a small replacement written for this project;
// WorkManager calls doWork() on its background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    public Worker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public abstract Result doWork();
}
