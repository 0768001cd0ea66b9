/*
 * Inside one database transaction, moves the work spec back to ENQUEUED if it is RUNNING, then
 * asks the processor to stop it and logs whether the processor reported a stop.
 */
package androidx.work.impl.utils;

import android.util.Log;

import androidx.work.State;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;

public class StopWorkRunnable implements Runnable {

    private WorkManagerImpl workManagerImpl;
    private String workSpecId;

    public StopWorkRunnable(WorkManagerImpl workManagerImpl, String workSpecId) {
        this.workManagerImpl = workManagerImpl;
        this.workSpecId = workSpecId;
    }

    @Override
    public void run() {
        WorkDatabase database = this.workManagerImpl.getWorkDatabase();
        WorkSpecDao workSpecDao = database.workSpecDao();
        database.beginTransaction();

        try {
            State state = workSpecDao.getState(this.workSpecId);
            // Only RUNNING is reset; a spec in any other state keeps it.
            if (state == State.RUNNING) {
                workSpecDao.setState(State.ENQUEUED, this.workSpecId);
            }

            boolean stopped = this.workManagerImpl.getProcessor().stopWork(this.workSpecId);
            Log.d("StopWorkRunnable", String.format("StopWorkRunnable for %s; Processor.stopWork = %s", this.workSpecId, stopped));
            // Reached only if nothing above threw; otherwise endTransaction in the finally block
            // ends the transaction without this mark, and the state change is not kept.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }
}
