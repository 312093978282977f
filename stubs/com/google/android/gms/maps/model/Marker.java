// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK): a marker kept in the
// stand-in map's memory.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final float alpha;
    private BitmapDescriptor icon;

    /**
     * Markers are built straight from the options here; in the Maps SDK, GoogleMap.addMarker
     * creates them and draws them on the map.
     */
    public Marker(MarkerOptions options) {
        if (options.position == null) throw new IllegalArgumentException("Position is required");
        this.position = options.position;
        this.title = options.title;
        this.alpha = options.alpha;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + ", alpha=" + alpha + ", icon=" + icon + "}";
    }
}
