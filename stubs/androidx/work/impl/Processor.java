// Stands in for WorkManager 1.0.0-alpha internals: starts and stops the work of a spec id.
package androidx.work.impl;

public interface Processor {

    boolean startWork(String id, Extras.RuntimeExtras runtimeExtras);

    boolean stopWork(String id);
}
