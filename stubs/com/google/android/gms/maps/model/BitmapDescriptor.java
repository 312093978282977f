// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK): the image
// of a marker, either a drawable resource or a default pin of a given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "BitmapDescriptor{resource=" + resourceId + "}"
                : "BitmapDescriptor{hue=" + hue + "}";
    }
}
