/*
 * Shows a web page under a title bar. start packs the URL and title into the intent extras "url"
 * and "title", and onCreate reads both back. It sets the title text and loads the URL into a
 * WebView with JavaScript and DOM storage enabled.
 */
package caldaza.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import base.BaseActivity;
import caldaza.app.R;
import webbridge.AppWebViewClient;

/**
 * 带标题栏的第三方网页
 */
public class ThirdTitleWebAct extends BaseActivity {

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, ThirdTitleWebAct.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_web);
        ((TextView) findViewById(R.id.thirdTitle)).setText(getIntent().getStringExtra("title"));
        // The title bar's back button only finishes this activity, which returns to the screen
        // that started it.
        findViewById(R.id.thirdBack).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.thirdWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
