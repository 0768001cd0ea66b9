/*
 * Hands out integer ids from two counters kept in private shared preferences, one for JobScheduler
 * ids and one for AlarmManager ids. Both public methods lock on the class itself, so two instances
 * in one process cannot read and bump a counter at the same time.
 */
package androidx.work.impl.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class IdGenerator {
    private SharedPreferences preferences;

    public IdGenerator(Context context) {
        preferences = context.getSharedPreferences("androidx.work.util.id", Context.MODE_PRIVATE);
    }

    public int nextJobSchedulerId(int minId, int maxId) {
        synchronized (IdGenerator.class) {
            int localId = this.getAndIncrementId("next_job_scheduler_id");
            int nextId = minId + 1;
            // Example with range 10 to 20: a stored 25 returns 10 and leaves 11 stored; a stored
            // 15 returns 15 and leaves 16 stored.
            if (localId < minId || localId > maxId) {
                // out of range: hand out the minimum and continue right after it
                this.putId("next_job_scheduler_id", nextId);
            } else {
                minId = localId;
            }
            
            return minId;
        }
    }

    public int nextAlarmManagerId() {
        synchronized (IdGenerator.class) {
            return this.getAndIncrementId("next_alarm_manager_id");
        }
    }

    private int getAndIncrementId(String s) {
        int id = preferences.getInt(s, 0);
        // At Integer.MAX_VALUE the counter wraps to 0 instead of overflowing to a negative value.
        putId(s, id != Integer.MAX_VALUE ? id + 1 : 0);
        return id;
    }

    private void putId(String s, int i) {
        preferences.edit().putInt(s, i).apply();
    }
}
