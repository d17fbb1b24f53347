package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play services' FusedLocationProviderApi. On a device the fused provider lives in
 * the Play services app; here it answers from Android's LocationManager.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * The newest last-known fix among the LocationManager's providers (GPS, network, fused, ...),
     * or null when none has one. The caller must hold a location permission.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : lm.getAllProviders()) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }
}
