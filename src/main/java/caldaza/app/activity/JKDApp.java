/*
 * Application subclass that builds the WeChat API object from AppConfig.wxAppId on first use and
 * offers a JPush start call. Because getWxApi creates the object when it is still null, callers
 * such as WXEntryActivity need not call initWxSdk first.
 */
package caldaza.app.activity;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.jpush.android.api.JPushInterface;
import config.AppConfig;

/**
 * 应用入口：微信 SDK 与推送
 */
public class JKDApp extends Application {
    private IWXAPI wxApi;

    /**
     * 创建微信 API 并注册本应用
     */
    public void initWxSdk() {
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId, true);
        wxApi.registerApp(AppConfig.wxAppId);
    }

    public IWXAPI getWxApi() {
        if (wxApi == null) {
            initWxSdk();
        }
        return wxApi;
    }

    public boolean isWxInstalled() {
        return getWxApi().isWXAppInstalled();
    }

    public void initJPush() {
        JPushInterface.init(this);
    }
}
