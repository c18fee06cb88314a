/*
 * Click handler that closes the share sheet, then shares the task's title, description and URL
 * with scene 2, which shareWebpage turns into a timeline share because it is not 1.
 */
package app.webbridge;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

class CircleClickListener implements View.OnClickListener {
    final SharePopupTask task;
    final BottomSheetDialog dialog;

    CircleClickListener(SharePopupTask task, BottomSheetDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
        task.bridge.shareWebpage(task.title, task.description, task.url, 2);
    }
}
