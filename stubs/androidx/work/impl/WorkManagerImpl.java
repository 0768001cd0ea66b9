// Stands in for WorkManager 1.0.0-alpha internals: gives the runnables their processor and database.
package androidx.work.impl;

public abstract class WorkManagerImpl {

    public abstract Processor getProcessor();

    public abstract WorkDatabase getWorkDatabase();
}
