/*
 * Reads images from content URIs in two ways: a full decode to a Bitmap, and a decode of the
 * header only to tell PNG from other types. It also inserts a Bitmap into the system gallery.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public class ImageUtil {
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtil.e("读取图片失败: " + e.getMessage());
            // An error opening or reading the stream is logged and gives null; decodeStream itself
            // also returns null for data it cannot decode.
            return null;
        }
    }

    /**
     * 图片类型：PNG 为 "png"，其他为 "jpg"
     */
    public static String getImageType(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read, which fills outMimeType without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            LogUtil.e("读取图片类型失败: " + e.getMessage());
        }
        // If reading failed, outMimeType stays null and the answer falls back to "jpg", as it does
        // for any non-PNG type such as GIF or WebP.
        return "image/png".equals(options.outMimeType) ? "png" : "jpg";
    }

    /**
     * 把图片插入系统相册
     */
    public static String saveToGallery(Context context, Bitmap bitmap) {
        // The title is "IMG_" plus the current time in milliseconds; the returned string is the
        // inserted image's URI, or null if the insert fails.
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "IMG_" + System.currentTimeMillis(), null);
    }
}
