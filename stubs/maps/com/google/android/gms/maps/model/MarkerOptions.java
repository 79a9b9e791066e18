// A plain stand-in for Google Maps: Play services and map tiles are not available here.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchor_u = 0.5f;
    private float anchor_v = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchor_u = u;
        anchor_v = v;
        return this;
    }
}
