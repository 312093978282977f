// Stand-in for com.google.android.gms.location.places.Place (old Places API, a server): a place
// found by the autocomplete stand-in.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}
