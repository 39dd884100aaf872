// Stand-in for androidx.core's JobIntentService: a small replacement written for this project.
// A plain Service: enqueueWork starts it with the work intent, each intent is handled by
// onHandleWork on one background thread, in order, and the service stops itself once the last
// queued intent is done.
package androidx.core.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {

    private ExecutorService worker;

    /** Starts the service class with the work; jobId is kept for the callers' sake only. */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        Intent intent = new Intent(work);
        intent.setComponent(new ComponentName(context, cls));
        context.startService(intent);
    }

    /** Runs on the service's background thread, once for each enqueued intent. */
    protected abstract void onHandleWork(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        worker.execute(() -> {
            try {
                onHandleWork(intent);
            } finally {
                // Stops only when startId is the latest start, i.e. when the queue is empty.
                stopSelf(startId);
            }
        });
        // START_NOT_STICKY drops queued intents if the process dies; androidx's pre-8 path returns
        // START_REDELIVER_INTENT.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
