/*
 * Empties the internal and external cache directories by deleting their contents depth first; the
 * two directories themselves are kept.
 */
package util;

import android.content.Context;

import java.io.File;

/**
 * 清理应用缓存目录（内部与外部）
 */
public class CacheUtil {
    public static void clearAllCache(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static void deleteChildren(File dir) {
        // A null directory, for example when external storage is unavailable, or a plain file that
        // lists as null ends the recursion.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            deleteChildren(file);
            file.delete();
        }
    }
}
