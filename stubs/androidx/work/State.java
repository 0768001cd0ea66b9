// Stands in for WorkManager 1.0.0-alpha internals: the states of a work spec that StopWorkRunnable reads and sets.
package androidx.work;

public enum State {
    ENQUEUED,
    RUNNING
}
