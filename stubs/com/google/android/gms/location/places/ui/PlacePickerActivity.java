// Stand-in for Places (play-services-places): the picker screen; a tap on its map picks that point, named by the Geocoder's first address line.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PlacePickerActivity extends Activity {
    static final String EXTRA_NAME = "place_name", EXTRA_ADDRESS = "place_address", EXTRA_LAT = "place_lat", EXTRA_LNG = "place_lng";

    /** The result this screen returns for a picked point; a test may hand it to onActivityResult. */
    public static Intent resultIntent(CharSequence name, CharSequence address, LatLng latLng) {
        return new Intent().putExtra(EXTRA_NAME, name).putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_LAT, latLng.latitude).putExtra(EXTRA_LNG, latLng.longitude);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapView mapView = new MapView(this);
        setContentView(mapView);
        mapView.getMapAsync(map -> map.setOnMapClickListener(point -> {
            String address = point.latitude + ", " + point.longitude;
            try {
                List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocation(point.latitude, point.longitude, 1);
                if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) address = found.get(0).getAddressLine(0);
            } catch (IOException ignored) {
            }
            setResult(RESULT_OK, resultIntent(address, address, point));
            finish();
        }));
    }
}
