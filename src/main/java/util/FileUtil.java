/*
 * File helpers for the camera-photo folder under the app's internal files directory, and for
 * copying an image file into the system gallery.
 */
package util;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class FileUtil {
    /**
     * 拍照目录（FileProvider 的 photos 路径），不存在时创建
     */
    public static String getPhotoDirPath(Context context) {
        File dir = new File(context.getFilesDir(), "photos");
        // mkdirs returns false when the folder already exists, the normal case on repeat calls, so
        // its result is not used as an error signal.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 把图片文件插入系统相册
     */
    public static void saveImageToGallery(Context context, File file) throws FileNotFoundException {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
    }
}
