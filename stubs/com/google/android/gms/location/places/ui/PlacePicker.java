// Stand-in for Places (play-services-places): starts PlacePickerActivity and reads the Place from its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(PlacePickerActivity.EXTRA_LAT)) return null;
        CharSequence name = intent.getCharSequenceExtra(PlacePickerActivity.EXTRA_NAME);
        CharSequence address = intent.getCharSequenceExtra(PlacePickerActivity.EXTRA_ADDRESS);
        LatLng latLng = new LatLng(intent.getDoubleExtra(PlacePickerActivity.EXTRA_LAT, 0),
                intent.getDoubleExtra(PlacePickerActivity.EXTRA_LNG, 0));
        return new Place() {
            @Override public CharSequence getName() { return name; }
            @Override public CharSequence getAddress() { return address; }
            @Override public LatLng getLatLng() { return latLng; }
        };
    }

    public static class IntentBuilder {
        /**
         * Declares none of the checked Play services exceptions that the real build throws.
         */
        public Intent build(Activity activity) {
            return new Intent(activity, PlacePickerActivity.class);
        }
    }
}
