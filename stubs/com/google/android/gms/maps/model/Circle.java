// Stand-in for com.google.android.gms.maps.model.Circle (Google Maps SDK): a circle kept in the
// stand-in map's memory.
package com.google.android.gms.maps.model;

/**
 * Centre and radius are fixed here, while the library's circle can move and resize through
 * setCenter and setRadius.
 */
public final class Circle {
    private final LatLng center;
    private final double radius;
    private int strokeColor;
    private int fillColor;

    public Circle(CircleOptions options) {
        if (options.center == null) throw new IllegalArgumentException("center must not be null.");
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }
}
