/*
 * Wraps an AlertDialog chooser in a callback that receives one code per showing. Item index 0 maps
 * to 100 and index 1 to 200. The Cancel button maps to 300, and so does a dismissal by the back
 * key or an outside tap, through the cancel listener.
 */
package picker;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * 拍照/相册选择框：100 相册，200 拍照，300 取消
 */
public class PhotoPickerDialog {
    public interface OnPickListener {
        void onPick(int actionCode);
    }

    /** 可从网页的JS线程调用，选择框在UI线程弹出 */
    public static void show(Activity activity, OnPickListener listener, String title) {
        // The dialog is built inside the posted runnable, so the Builder never touches views off
        // the UI thread.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(new String[]{"从相册选择", "拍照"}, (dialog, which) -> listener.onPick(which == 0 ? 100 : 200))
                .setNegativeButton("取消", (dialog, which) -> listener.onPick(300))
                .setOnCancelListener(dialog -> listener.onPick(300))
                .show());
    }
}
