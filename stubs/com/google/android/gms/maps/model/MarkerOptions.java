// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps SDK).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    float alpha = 1.0f;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null");
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
