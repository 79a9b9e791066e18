// A plain stand-in for Google Maps: Play services and map tiles are not available here.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoom_controls = false;
    private boolean compass = true;
    private boolean all_gestures = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoom_controls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        all_gestures = enabled;
    }
}
