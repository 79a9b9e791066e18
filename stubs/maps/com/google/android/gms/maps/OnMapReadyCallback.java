// A plain stand-in for Google Maps: Play services and map tiles are not available here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
