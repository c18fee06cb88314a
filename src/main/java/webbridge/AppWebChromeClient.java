package webbridge;

import android.webkit.WebChromeClient;

/**
 * 应用的 WebChromeClient：JS 弹窗等按系统默认处理
 */
public class AppWebChromeClient extends WebChromeClient {
}
