// Stand-in for Google Fit (play-services-fitness): the aggregated data sets of one time bucket.
package com.google.android.gms.fitness.data;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class Bucket {
    private final long startMillis, endMillis;
    private final List<DataSet> dataSets;

    /** Made by HistoryClient.readData. */
    public Bucket(long startMillis, long endMillis, List<DataSet> dataSets) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataSets = dataSets;
    }

    public long getStartTime(TimeUnit timeUnit) { return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit timeUnit) { return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS); }
    public List<DataSet> getDataSets() { return dataSets; }
}
