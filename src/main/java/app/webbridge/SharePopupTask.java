/*
 * Runnable that builds and shows a bottom-sheet share dialog for one page. It holds the bridge
 * plus the title, description and URL so that the click listeners it attaches can read them. It
 * must run on the UI thread, so the bridge posts it with runOnUiThread from its JavaScript entry
 * point.
 */
package app.webbridge;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import caldaza.app.R;

class SharePopupTask implements Runnable {
    final WebJsBridge bridge;
    final String title;
    final String description;
    final String url;

    SharePopupTask(WebJsBridge bridge, String title, String description, String url) {
        this.bridge = bridge;
        this.title = title;
        this.description = description;
        this.url = url;
    }

    @Override
    public void run() {
        // Inflate the share sheet view
        View popupView = LayoutInflater.from(bridge.context).inflate(R.layout.popup_share, null);
        // A new dialog is made on each run, so every share request gets its own sheet, with
        // listeners bound to that sheet.
        BottomSheetDialog dialog = new BottomSheetDialog(bridge.context);
        dialog.setContentView(popupView);

        // 点击取消
        TextView tvCancel = popupView.findViewById(R.id.share_cancel);
        tvCancel.setOnClickListener(new CancelClickListener(this, dialog));

        // 点击 分享给好友
        LinearLayout friendLayout = popupView.findViewById(R.id.friendLayout);
        friendLayout.setOnClickListener(new FriendClickListener(this, dialog));

        // 点击 分享到朋友圈
        LinearLayout circleLayout = popupView.findViewById(R.id.circleLayout);
        circleLayout.setOnClickListener(new CircleClickListener(this, dialog));
        dialog.show();

    }
}
