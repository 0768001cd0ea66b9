// Stand-in for Google Fit (play-services-fitness): an aggregated history read over a time range.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {
    private final List<DataSource> sources = new ArrayList<>();
    private final List<DataType> outputTypes = new ArrayList<>();
    private long startMillis, endMillis, bucketMillis;

    private DataReadRequest() {}

    public List<DataSource> getAggregatedDataSources() { return sources; }
    public List<DataType> getAggregatedDataTypes() { return outputTypes; }
    public long getStartTime(TimeUnit timeUnit) { return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit timeUnit) { return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS); }
    public long getBucketDuration(TimeUnit timeUnit) { return timeUnit.convert(bucketMillis, TimeUnit.MILLISECONDS); }

    public static class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder aggregate(DataSource dataSource, DataType outputDataType) {
            request.sources.add(dataSource);
            request.outputTypes.add(outputDataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            request.bucketMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            request.startMillis = timeUnit.toMillis(start);
            request.endMillis = timeUnit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            // Only the time range is checked, and an equal start and end passes; Google Fit's
            // builder also needs the end after the start and at least one source or type to read.
            if (request.startMillis <= 0 || request.endMillis < request.startMillis)
                throw new IllegalStateException("invalid time range");
            return request;
        }
    }
}
