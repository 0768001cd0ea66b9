// Stands in for WorkManager 1.0.0-alpha internals: reads and sets the state of a work spec.
package androidx.work.impl.model;

import androidx.work.State;

public interface WorkSpecDao {

    State getState(String id);

    void setState(State state, String id);
}
