package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the location provider's fix: a platform Location with the provider's error code
 * (0 for a fix).
 */
public class AMapLocation extends Location {
    private final int errorCode;

    public AMapLocation(Location location, int errorCode) {
        super(location);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
