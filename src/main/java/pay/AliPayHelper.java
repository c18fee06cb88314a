/*
 * Runs Alipay's blocking payV2 call on a new thread so the caller never waits. The result is
 * passed back to the page only after switching to the activity's UI thread, which
 * evaluateJavascript needs.
 */
package pay;

import android.app.Activity;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import util.LogUtil;

/**
 * 支付宝支付，结果通过 onAliPayResult 回传给H5
 */
public class AliPayHelper {
    private final Activity activity;
    private final WebView webView;

    public AliPayHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void pay(String orderInfo) {
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            LogUtil.d("支付宝支付结果: " + result);
            // Only resultStatus "9000" gives SUCCESS; any other status, or a missing one, gives
            // FAILED.
            String status = "9000".equals(result.get("resultStatus")) ? "SUCCESS" : "FAILED";
            activity.runOnUiThread(() -> webView.evaluateJavascript("javascript:onAliPayResult('" + status + "')", null));
        }).start();
    }
}
