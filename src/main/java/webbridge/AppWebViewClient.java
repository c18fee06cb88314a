package webbridge;

import android.webkit.WebViewClient;

/**
 * 应用的 WebViewClient：页面内的链接在应用的 WebView 中打开
 */
public class AppWebViewClient extends WebViewClient {
}
