// Stand-in for Google Fit (play-services-fitness): values of one data type over a time interval.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final Value[] values;
    private long startNanos, endNanos;

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        values = new Value[dataSource.getDataType().getFields().size()];
        for (int i = 0; i < values.length; i++) values[i] = new Value();
    }

    public static DataPoint create(DataSource dataSource) {
        return new DataPoint(dataSource);
    }

    public DataSource getDataSource() { return dataSource; }
    public DataType getDataType() { return dataSource.getDataType(); }

    /**
     * A field that is not in the data type makes indexOf give -1, so this throws
     * ArrayIndexOutOfBoundsException, where Google Fit throws IllegalArgumentException.
     */
    public Value getValue(Field field) {
        return values[getDataType().getFields().indexOf(field)];
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        startNanos = timeUnit.toNanos(startTime);
        endNanos = timeUnit.toNanos(endTime);
        return this;
    }

    public long getStartTime(TimeUnit timeUnit) { return timeUnit.convert(startNanos, TimeUnit.NANOSECONDS); }
    public long getEndTime(TimeUnit timeUnit) { return timeUnit.convert(endNanos, TimeUnit.NANOSECONDS); }
}
