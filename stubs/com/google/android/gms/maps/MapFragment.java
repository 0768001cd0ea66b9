// Stand-in for Google Maps (play-services-maps): the framework fragment that holds a MapView.
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
