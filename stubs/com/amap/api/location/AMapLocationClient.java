package com.amap.api.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Stand-in for the location provider's client: hands on to the platform's LocationManager (GPS
 * provider, the option's interval), each fix delivered on the main thread with error code 0.
 */
public class AMapLocationClient {
    private final LocationManager manager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final LocationListener platformListener = location -> {
        if (listener != null) listener.onLocationChanged(new AMapLocation(location, 0));
    };

    public AMapLocationClient(Context context) throws Exception {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        // Only the option's interval is used here; the real client also honours its location mode.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0f, platformListener,
                Looper.getMainLooper());
    }

    public void stopLocation() {
        manager.removeUpdates(platformListener);
    }
}
