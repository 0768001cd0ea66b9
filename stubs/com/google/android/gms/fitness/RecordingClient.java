// Stand-in for Google Fit (play-services-fitness): keeps which data types each account records (no sensors here).
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RecordingClient {
    /**
     * Subscriptions are only remembered; unlike the real client, nothing is ever recorded for
     * them.
     */
    private static final Map<GoogleSignInAccount, Set<DataType>> SUBSCRIPTIONS = new HashMap<>();

    private final GoogleSignInAccount account;

    RecordingClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> subscribe(DataType dataType) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.computeIfAbsent(account, a -> new HashSet<>()).add(dataType);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(DataType dataType) {
        synchronized (SUBSCRIPTIONS) {
            Set<DataType> types = SUBSCRIPTIONS.get(account);
            if (types != null) types.remove(dataType);
        }
        return Tasks.forResult(null);
    }
}
