/*
 * Copies a coordinate into a serializable LocationData and stores it with AppPreferences.saveData
 * under the given key, replacing any earlier value.
 */
package geo;

import android.content.Context;

import coords.Coordinate;
import model.LocationData;
import prefs.AppPreferences;

/**
 * 记录最近一次定位
 */
public class LocationRecorder {
    public static void record(Context context, Coordinate coordinate, String key) {
        AppPreferences.saveData(context, new LocationData(coordinate.getLatitude(), coordinate.getLongitude()), key);
    }
}
