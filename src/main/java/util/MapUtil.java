/*
 * Builds an amapuri route-planning URI to the given destination and opens it in the package
 * GAODE_PACKAGE. If no activity can handle it, a toast asks the user to install the map app.
 */
package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 高德地图
 */
public class MapUtil {
    public static final String GAODE_PACKAGE = "com.autonavi.minimap";

    /**
     * 打开高德地图，规划到目的地的路线
     */
    public static void openGaodeMap(Context context, String startName, String destName, String longitude, String latitude) {
        // Names are URI-encoded, but latitude and longitude are inserted as given. The method
        // takes longitude before latitude, while the URI writes dlat before dlon.
        Uri uri = Uri.parse("amapuri://route/plan/?sourceApplication=" + Uri.encode(context.getPackageName())
                + "&sname=" + Uri.encode(startName) + "&dlat=" + latitude + "&dlon=" + longitude
                + "&dname=" + Uri.encode(destName) + "&dev=0&t=0");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(GAODE_PACKAGE);
        // FLAG_ACTIVITY_NEW_TASK lets this work when the Context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(context, "请先安装高德地图");
        }
    }
}
