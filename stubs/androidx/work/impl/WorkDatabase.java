// Stands in for WorkManager 1.0.0-alpha internals: the work database, its spec table and transactions.
package androidx.work.impl;

import androidx.work.impl.model.WorkSpecDao;

public abstract class WorkDatabase {

    public abstract WorkSpecDao workSpecDao();

    public abstract void beginTransaction();

    public abstract void setTransactionSuccessful();

    public abstract void endTransaction();
}
