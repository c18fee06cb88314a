/*
 * Immutable latitude and longitude snapshot stored through Java serialization by
 * AppPreferences.saveData. The fixed serialVersionUID keeps stored bytes compatible.
 */
package model;

import java.io.Serializable;

/**
 * 一次定位的经纬度
 */
public class LocationData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double latitude;
    private final double longitude;

    public LocationData(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
