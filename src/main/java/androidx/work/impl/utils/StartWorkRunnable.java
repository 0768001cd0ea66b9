/*
 * Runnable that makes one call to the WorkManagerImpl processor's startWork, passing the work spec
 * id and runtime extras given to its constructor.
 */
package androidx.work.impl.utils;

import androidx.work.impl.Extras;
import androidx.work.impl.WorkManagerImpl;

public class StartWorkRunnable implements Runnable {

    private WorkManagerImpl workManagerImpl;
    private String workSpecId;
    private Extras.RuntimeExtras runtimeExtras;

    public StartWorkRunnable(WorkManagerImpl workManagerImpl, String workSpecId, Extras.RuntimeExtras runtimeExtras) {
        this.workManagerImpl = workManagerImpl;
        this.workSpecId = workSpecId;
        this.runtimeExtras = runtimeExtras;
    }

    @Override
    public void run() {
        this.workManagerImpl.getProcessor().startWork(this.workSpecId, this.runtimeExtras);
    }
}
