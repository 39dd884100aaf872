// Stand-in for androidx.work's WorkManager: a small replacement written for this project.
// enqueue creates the worker (constructor (Context, WorkerParameters)) and runs doWork() on one
// background thread, right away and once; nothing is persisted or retried.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final Context appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // One per application (a process has one; a test run may make a new one per test).
        if (instance == null || instance.appContext != app) {
            instance = new WorkManager(app);
        }
        return instance;
    }

    public void enqueue(WorkRequest request) {
        final Class<? extends Worker> workerClass = request.getWorkerClass();
        executor.execute(() -> {
            try {
                Worker worker = workerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(appContext, new WorkerParameters());
                // The Result is dropped; androidx records it for the work.
                worker.doWork();
            } catch (Exception e) {
                Log.e(TAG, "Work " + workerClass.getName() + " failed", e);
            }
        });
    }
}
