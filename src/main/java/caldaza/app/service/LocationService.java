/*
 * Service that, once created, asks the AMap location client for a high-accuracy fix every 5000 ms.
 * It hands each fix to handleLocation, and the stored value under "GPS" is replaced by each newer
 * good fix. onDestroy stops the client, and binding returns null, so the service can only be
 * started, not bound.
 */
package caldaza.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import coords.Coordinate;
import geo.LocationRecorder;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import util.LogUtil;

/**
 * 定位服务：每次定位成功记录在 "GPS" 下
 */
public class LocationService extends Service {
    private AMapLocationClient locationClient;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setInterval(5000L);
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(option);
            locationClient.setLocationListener(this::handleLocation);
            locationClient.startLocation();
        } catch (Exception e) {
            // Any failure while building or configuring the client is only logged; the service
            // keeps running without updates and locationClient may stay null, which onDestroy
            // checks before stopping.
            LogUtil.e("启动定位失败: " + e.getMessage());
        }
    }

    private void handleLocation(AMapLocation location) {
        // A non-zero error code marks a failed fix; it is dropped, so the last good position stays
        // stored.
        if (location.getErrorCode() != 0) return;
        Coordinate coordinate = new Coordinate();
        coordinate.setLatitude(location.getLatitude());
        coordinate.setLongitude(location.getLongitude());
        LocationRecorder.record(getApplicationContext(), coordinate, "GPS");
    }

    @Override
    public void onDestroy() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
