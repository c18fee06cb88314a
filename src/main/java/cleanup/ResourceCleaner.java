/*
 * Drops the cached AppPreferences instance, so the next getInstance call builds a new one.
 */
package cleanup;

import prefs.AppPreferences;

/**
 * 界面销毁时释放其持有的资源
 */
public class ResourceCleaner {
    public static void release() {
        AppPreferences.releaseInstance();
    }
}
