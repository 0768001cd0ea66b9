// Stand-in for Google Fit (play-services-fitness): where data points come from.
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private DataType dataType;
    /**
     * Defaults to TYPE_RAW, so build() accepts a source whose type was never set; Google Fit's
     * builder rejects that.
     */
    private int type;
    private String streamName = "";
    private String appPackageName;

    private DataSource() {}

    public DataType getDataType() { return dataType; }
    public int getType() { return type; }
    public String getStreamName() { return streamName; }
    public String getAppPackageName() { return appPackageName; }

    public static final class Builder {
        private final DataSource source = new DataSource();

        public Builder setDataType(DataType dataType) { source.dataType = dataType; return this; }
        public Builder setType(int type) { source.type = type; return this; }
        public Builder setStreamName(String streamName) { source.streamName = streamName; return this; }
        public Builder setAppPackageName(String packageName) { source.appPackageName = packageName; return this; }

        public DataSource build() {
            if (source.dataType == null) throw new IllegalStateException("data type not set");
            return source;
        }
    }
}
