// Stand-in for androidx.work's WorkRequest: a small replacement written for this project;
// names the worker class WorkManager is to run.
package androidx.work;

public abstract class WorkRequest {
    private final Class<? extends Worker> workerClass;

    WorkRequest(Class<? extends Worker> workerClass) {
        this.workerClass = workerClass;
    }

    Class<? extends Worker> getWorkerClass() {
        return workerClass;
    }
}
