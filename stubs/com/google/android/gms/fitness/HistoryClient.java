// Stand-in for Google Fit (play-services-fitness): each account's history holds the data sets inserted into it; reads sum them per bucket.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    /**
     * Inserted data lives only in this process's memory, keyed by account object and shared by
     * every client; the real client stores it in Google Fit, where it outlasts the process.
     */
    private static final Map<GoogleSignInAccount, List<DataPoint>> HISTORY = new HashMap<>();

    private final GoogleSignInAccount account;

    HistoryClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (HISTORY) {
            HISTORY.computeIfAbsent(account, a -> new ArrayList<>()).addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS), end = request.getEndTime(TimeUnit.MILLISECONDS);
        long step = request.getBucketDuration(TimeUnit.MILLISECONDS);
        List<Bucket> buckets = new ArrayList<>();
        List<DataSet> dataSets = new ArrayList<>();
        if (step > 0) {
            for (long t = start; t < end; t += step)
                buckets.add(new Bucket(t, Math.min(t + step, end), aggregate(request, t, Math.min(t + step, end))));
        } else {
            dataSets.addAll(aggregate(request, start, end));
        }
        return Tasks.forResult(new DataReadResponse(buckets, dataSets));
    }

    // One data set per aggregated source: a single point with each field summed over the points in [from, to).
    private List<DataSet> aggregate(DataReadRequest request, long from, long to) {
        List<DataSet> result = new ArrayList<>();
        for (int i = 0; i < request.getAggregatedDataSources().size(); i++) {
            DataSource source = request.getAggregatedDataSources().get(i);
            DataType outputType = request.getAggregatedDataTypes().get(i);
            DataSet set = DataSet.create(new DataSource.Builder().setDataType(outputType).setType(DataSource.TYPE_DERIVED).build());
            DataPoint sum = set.createDataPoint().setTimeInterval(from, to, TimeUnit.MILLISECONDS);
            boolean any = false;
            synchronized (HISTORY) {
                for (DataPoint p : HISTORY.getOrDefault(account, new ArrayList<>())) {
                    long t = p.getEndTime(TimeUnit.MILLISECONDS);
                    // Points match only by DataType identity and by end time within the bucket.
                    if (p.getDataType() != source.getDataType() || t < from || t >= to) continue;
                    any = true;
                    for (Field f : outputType.getFields()) sum.getValue(f).setInt(sum.getValue(f).asInt() + p.getValue(f).asInt());
                }
            }
            if (any) set.add(sum);
            result.add(set);
        }
        return result;
    }
}
