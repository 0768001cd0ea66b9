// Stand-in for fused location (play-services-location): the locations in an update intent, as android.location.LocationManager puts them there.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private static final String KEY_LOCATIONS = "locations"; // LocationManager.KEY_LOCATIONS, API 31+

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * Checks LocationManager's extra; the real class checks its own fused-location result extra.
     */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        Parcelable[] batch = intent.getParcelableArrayExtra(KEY_LOCATIONS);
        List<Location> list = new ArrayList<>();
        if (batch != null) for (Parcelable p : batch) list.add((Location) p);
        else list.add(intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
        return new LocationResult(Collections.unmodifiableList(list));
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
