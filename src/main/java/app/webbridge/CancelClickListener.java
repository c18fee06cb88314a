/*
 * Click handler for the share sheet's cancel item: it only dismisses the bottom-sheet dialog it
 * was built with and shares nothing.
 */
package app.webbridge;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

class CancelClickListener implements View.OnClickListener {
    final SharePopupTask task;
    final BottomSheetDialog dialog;

    CancelClickListener(SharePopupTask task, BottomSheetDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
