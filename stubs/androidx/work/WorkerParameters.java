// Stand-in for androidx.work's WorkerParameters: a small replacement written for this project;
// WorkManager hands one to each worker it creates. Nothing in the app reads it.
package androidx.work;

/**
 * Empty, unlike WorkManager's, which carries the work id and input data.
 */
public final class WorkerParameters {

    WorkerParameters() {
    }
}
