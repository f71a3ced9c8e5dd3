/*
 * Picks the most precise cached location fix from the enabled providers and returns it either as a
 * latitude/longitude pair or as an altitude. Reading the altitude also stores it in preferences
 * and sets the thermometer's boiling point from it, computed in native code. Both getters return
 * null when a location permission is missing or no fix is cached.
 */
package se.jalnobex.espressolog.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import java.util.List;

import se.jalnobex.espressolog.android.thermometer.Thermometer;

/** Helper class which reads the last known location and sets the boiling point of water
 *  on the thermometer from the altitude
 */

public class LocationHelper {
    private static final String TAG = LocationHelper.class.getSimpleName();

    private Context mContext;
    private PreferenceHelper mPreferenceHelper;
    private Thermometer mTempDevice;

    public LocationHelper(Context context) {
        mContext = context;
        mPreferenceHelper = new PreferenceHelper(mContext);
        mTempDevice = Thermometer.getInstance();
    }

    public Pair<Double, Double> getLocation() {
        Location location = getLastKnownLocation(mContext);

        if (location != null) {
            double x = location.getLatitude();
            double y = location.getLongitude();

            Log.i(TAG, "Lat, Lng = " + x + ", " + y);
            return new Pair<Double, Double>(Double.valueOf(x), Double.valueOf(y));
        }
        return null;
    }

    public Double getAltitude() {
        Location location = getLastKnownLocation(mContext);

        if (location != null) {
            // A fix without altitude is treated as 0 m.
            double altitude = 0.0f;
            if (location.hasAltitude()) {
                altitude = location.getAltitude();
            }
            // Stored as text with two decimals in the default locale, so the decimal separator may
            // be a comma.
            mPreferenceHelper.putString("pref_last_altitude", String.format("%.2f", altitude));
            float boilingPoint = NativeHelper.getBoilingPoint(altitude);

            Log.i(TAG, "Boiling point of Water = " + boilingPoint + "\u00b0C");

            mTempDevice.setBoilingPoint(boilingPoint);

            return altitude;
        }
        // Without a fix, neither the stored altitude nor the thermometer's boiling point is
        // changed.
        return null;
    }

    private Location getLastKnownLocation(Context context) {
        boolean hasFineLocation = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        Location bestResult = null;

        // Both fine and coarse permission must be granted. Otherwise no provider is queried and
        // null is returned.
        if (hasCoarseLocation && hasFineLocation) {
            LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = manager.getProviders(true);

            for(String provider : providers) {
                Location result = manager.getLastKnownLocation(provider);

                if (result == null) {
                    continue;
                }

                // A smaller accuracy value is a tighter radius, so a 5 m fix beats a 30 m one. On
                // a tie the earlier provider's fix is kept.
                if (bestResult == null || result.getAccuracy() < bestResult.getAccuracy()) {
                    bestResult = result;
                }
            }

        }
        return bestResult;
    }
}
