// Stand-in for activity recognition (play-services-location): a detection carried in an intent extra (any key).
package com.google.android.gms.location;

import android.content.Intent;
import java.io.Serializable;

public class ActivityRecognitionResult implements Serializable {
    private final DetectedActivity mostProbableActivity;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    /**
     * Takes the first extra, under any key, that holds a result; the real class reads one fixed
     * extra key and uses Parcelable, not Serializable.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null || intent.getExtras() == null) return null;
        for (String key : intent.getExtras().keySet())
            if (intent.getExtras().get(key) instanceof ActivityRecognitionResult)
                return (ActivityRecognitionResult) intent.getExtras().get(key);
        return null;
    }

    public DetectedActivity getMostProbableActivity() { return mostProbableActivity; }
    public long getTime() { return time; }
    public long getElapsedRealtimeMillis() { return elapsedRealtimeMillis; }
}
