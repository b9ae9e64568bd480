package im.delight.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Stand-in for Android-SimpleLocation (stubs/; the library is not served): the latitude and
 * longitude of the LocationManager's last known location, 0 when there is none.
 */
public class SimpleLocation {
    private Location posizione;

    public SimpleLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getProviders(true)) {
            posizione = lm.getLastKnownLocation(provider);
            if (posizione != null)
                break;
        }
    }

    public double getLatitude() {
        return posizione == null ? 0 : posizione.getLatitude();
    }

    public double getLongitude() {
        return posizione == null ? 0 : posizione.getLongitude();
    }
}
