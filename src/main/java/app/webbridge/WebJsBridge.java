/*
 * Exposes app features to the page script of one WebView through @JavascriptInterface methods.
 * Some answer at once from AppPreferences, device helpers or push registration. Others forward an
 * action name and up to two strings to the host's ActionCallback, and they do nothing while no
 * callback is set. WeChat login, share, pay and customer-service requests go through the IWXAPI
 * that JKDApp holds. The WebView calls these methods off the main thread, so dialogs, the share
 * sheet and calls back into the page are posted with runOnUiThread. Location runs as a started
 * service tracked by one Intent field.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

import cleanup.ResourceCleaner;
import caldaza.app.R;
import caldaza.app.activity.JKDApp;
import caldaza.app.service.LocationService;
import model.LocationData;
import pay.AliPayHelper;
import prefs.AppPreferences;
import util.DeviceUtil;
import util.ImageUtil;
import util.LogFileUtil;
import util.LogUploader;
import util.LogUtil;
import util.MapUtil;
import util.StringUtil;
import util.ToastUtil;

public class WebJsBridge {

    /**
     * Must be an Activity for every method that casts it to post work to the UI thread or to build
     * the pay helper; the share sheet and dialogs are also created against it.
     */
    Context context;

    //callback
    private ActionCallback callback;

    /**
     * Implemented by the host for actions the bridge cannot perform itself; action is the
     * JavaScript method name, and data and extra carry its arguments or null.
     */
    public interface ActionCallback {
        void onAction(String action, String data, String extra);
    }

    /**
     * Created lazily by startLocation and reused; null means this bridge holds no running location
     * service, which lets stopLocation skip the stop.
     */
    private Intent locationIntent;
    //WebView实例和应用实例
    private WebView webView;
    private JKDApp app;

    //构造函数
    public WebJsBridge(Context context, WebView webView) {
        this.context = context;
        // Throws ClassCastException at construction if the application object is not a JKDApp,
        // which supplies the WeChat API and the SDK setup methods.
        this.app = (JKDApp) context.getApplicationContext();
        this.webView = webView;
    }

    //分享网页到微信，scene为1时分享给好友，否则分享到朋友圈
    final void shareWebpage(String title, String description, String url, int scene) {

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;

        // The thumbnail is the bundled share logo, decoded and re-encoded as JPEG at full quality
        // on every share.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share_logo);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] thumb = baos.toByteArray();

        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = description;
        msg.thumbData = thumb;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Only scene 1 selects a chat session; any other value, such as the 2 sent by the timeline
        // listener, posts to the timeline.
        if (scene == 1) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        // The current time in milliseconds serves as the request's transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // The boolean returned by sendReq is not checked here, so a failed send gives the page no
        // feedback.
        app.getWxApi().sendReq(req);

    }

    /**
     * Shows a plain alert whose two buttons both just dismiss it; callers must already be on the
     * UI thread, which actionShowAlert and openGaodeMap arrange.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // 设置Title的图标
        builder.setIcon(R.mipmap.ic_launcher);
        // 设置Title的内容
        builder.setTitle(title);
        // 设置Content来显示一个信息
        builder.setMessage(message);
        // 设置一个PositiveButton
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @JavascriptInterface
    public String actionGetLoginAccount() {
        LogUtil.d("actionGetLoginAccount");
        // The getters return the AppPreferences value unchanged, and each of them and each
        // matching setter fetches the singleton for this context on every call.
        return AppPreferences.getInstance(context).getLoginAccount();
    }

    @JavascriptInterface
    public String actionGetLoginToken() {
        LogUtil.d("actionGetLoginToken");
        return AppPreferences.getInstance(context).getLoginToken();
    }

    @JavascriptInterface
    public String actionGetLoginPwd() {
        LogUtil.d("actionGetLoginPwd");
        return AppPreferences.getInstance(context).getLoginPwd();
    }

    @JavascriptInterface
    public boolean actionGetLoginSaveAccountState() {
        LogUtil.d("actionGetLoginSaveAccountState");
        return AppPreferences.getInstance(context).getSaveAccountState();
    }

    @JavascriptInterface
    public void actionSaveLoginAccount(String account) {
        LogUtil.d("actionSaveLoginAccount account = " + account);
        // The setters pass the page's value straight to AppPreferences without checks, unlike
        // actionSetBuserUUID, which skips empty IDs.
        AppPreferences.getInstance(context).setLoginAccount(account);
    }

    @JavascriptInterface
    public void actionSaveLoginToken(String token) {
        LogUtil.d("actionSaveLoginToken");
        AppPreferences.getInstance(context).setLoginToken(token);
    }

    @JavascriptInterface
    public void actionSaveLoginPwd(String pwd) {
        LogUtil.d("actionSaveLoginPwd");
        AppPreferences.getInstance(context).setLoginPwd(pwd);
    }

    @JavascriptInterface
    public void actionSaveLoginAccountState(boolean state) {
        LogUtil.d("actionSaveLoginAccountState state = " + state);
        AppPreferences.getInstance(context).setSaveAccountState(state);
    }

    @JavascriptInterface
    public void actionWechatLogin() {
        LogUtil.d("actionWechatLogin");
        // Without WeChat installed the user gets a toast and no auth request is sent.
        if (!app.isWxInstalled()) {
            ToastUtil.show(context, "请先安装微信");
            return;
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // Asks for the snsapi_userinfo scope with a fixed state string; the reply is not
            // handled in this method.
            req.scope = "snsapi_userinfo";
            req.state = "Moke";
            app.getWxApi().sendReq(req);
        }
    }

    @JavascriptInterface
    public void actionClearWebViewCache() {
        LogUtil.d("actionClearWebViewCache");
        // Forwarded with no data; the host decides how the cache is cleared.
        if (callback != null) {
            callback.onAction("actionClearWebViewCache", null, null);
        }
    }

    @JavascriptInterface
    public void actionUpdateFirstLoginState(String state) {
        LogUtil.d("actionUpdateFirstLoginState state = " + state);
        // Only the exact string "0" clears the first-login flag; null, empty or any other value,
        // e.g. "false", sets it to true.
        if (!StringUtil.isEmpty(state) && state.equals("0")) {
            AppPreferences.getInstance(context).setFirstLoginState(false);
        } else {
            AppPreferences.getInstance(context).setFirstLoginState(true);
        }
    }

    @JavascriptInterface
    public String actionGetFirstLoginState() {
        LogUtil.d("actionGetFirstLoginState");
        // Reports the flag as "1" or "0", the same string form that actionUpdateFirstLoginState
        // reads.
        if (AppPreferences.getInstance(context).isFirstLogin()) {
            return "1";
        }
        return "0";
    }

    @JavascriptInterface
    public void actionLoadThirdUrl(String url, String title) {
        LogUtil.d("actionLoadThirdUrl");
        if (callback != null) {
            // The url goes in the data slot and the title in the extra slot of the callback.
            callback.onAction("actionLoadThirdUrl", url, title);
        }
    }

    @JavascriptInterface
    public void actionExitApp() {
        LogUtil.d("actionExitApp");
        if (callback != null) {
            callback.onAction("actionExitApp", null, null);
        }
    }

    @JavascriptInterface
    public void actionSetBuserUUID(String uuid) {
        LogUtil.d("actionSetBuserUUID");
        // Null or empty IDs are ignored, so the stored value is kept rather than cleared.
        if (!StringUtil.isEmpty(uuid)) {
            AppPreferences.getInstance(context).setBuserUUID(uuid);
        }
    }

    @JavascriptInterface
    public void actionShowAlert(String title, String message) {
        LogUtil.d("actionShowAlert");
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(title, message);
            }
        });

    }

    @JavascriptInterface
    public String actionGetPhoneBrand() {
        LogUtil.d("actionGetPhoneBrand");
        return DeviceUtil.getPhoneBrand();
    }

    @JavascriptInterface
    public void actionStartLocation() {
        LogUtil.d("actionStartLocation");
        if (callback != null) {
            callback.onAction("actionStartLocation", null, null);
        }
    }

    @JavascriptInterface
    public void actionStopLocation() {
        LogUtil.d("actionStopLocation");
        // Unlike actionStartLocation, stopping is done here directly rather than through the
        // callback.
        stopLocation();
    }

    /**
     * Stops any location service started through startLocation, then calls
     * ResourceCleaner.release; it is not exposed to JavaScript.
     */
    public void release() {
        stopLocation();
        if (locationIntent != null) {
            stopLocation();
            locationIntent = null;
        }
        ResourceCleaner.release();
    }

    @JavascriptInterface
    public String actionGetSystemInfo() {
        LogUtil.d("actionGetSystemInfo");
        return DeviceUtil.getSystemInfo();
    }

    @JavascriptInterface
    public String actionGetDataFromApp(String key) {
        LogUtil.d("actionGetDataFromApp key = " + key);
        // The cast assumes the value stored under key is a String or null; any other stored type
        // throws ClassCastException back into the page call.
        return (String) AppPreferences.getData(context, key);
    }

    @JavascriptInterface
    public String actiongetAppVersion() {
        LogUtil.d("actiongetAppVersion");
        // Joins the version name and code with an ampersand, e.g. name 2.1.0 and code 21 give
        // "2.1.0&21".
        return DeviceUtil.getVersionName(context) + "&" + DeviceUtil.getVersionCode(context);
    }

    @JavascriptInterface
    public String actionGetJiGuangRegistrationId() {
        LogUtil.d("actionGetJiGuangRegistrationId");
        // Prefers the live ID from JPush and caches it; when JPush returns null or empty, the last
        // cached ID is returned instead.
        String registrationId = JPushInterface.getRegistrationID(context);
        if (!StringUtil.isEmpty(registrationId)) {
            AppPreferences.getInstance(context).setRegistrationId(registrationId);
        } else {
            registrationId = AppPreferences.getInstance(context).getRegistrationId();
        }
        return registrationId;
    }

    @JavascriptInterface
    public void actionInitJiguangPush() {
        LogUtil.d("actionInitJiguangPush");
        app.initJPush();
    }

    @JavascriptInterface
    public void actionInitWXSDK() {
        LogUtil.d("actionInitWXSDK");
        app.initWxSdk();
    }

    @JavascriptInterface
    public void actionScanQRCode() {
        if (callback != null) {
            callback.onAction("actionScanQRCode", null, null);
        }
    }

    @JavascriptInterface
    public boolean actionSaveDataToApp(String key, String data) {
        LogUtil.d("actionSaveDataToApp key = " + key + "    value = " + data);
        boolean result;
        try {
            // The argument order is data before key, the reverse of this method's own parameters;
            // false is returned only when saveData throws.
            AppPreferences.saveData(context, data, key);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @JavascriptInterface
    public void actionShare(String title, String content, String url) {
        // SharePopupTask builds the share sheet on the UI thread, and content becomes the share
        // description.
        LogUtil.d("actionShare title = " + title + "   content = " + content + "   url = " + url);
        ((Activity) context).runOnUiThread(new SharePopupTask(this, title, content, url));
    }

    @JavascriptInterface
    public void actionInitPhoneCallListener() {
        LogUtil.d("actionInitPhoneCallListener");
        if (callback != null) {
            callback.onAction("actionInitPhoneCallListener", null, null);
        }
    }

    @JavascriptInterface
    public void actionPhoneCall(String phone) {
        LogUtil.d("actionPhoneCall");
        if (callback != null) {
            callback.onAction("actionPhoneCall", phone, null);
        }
    }

    @JavascriptInterface
    public void actionTakePictureOrOpenAlbum(int type) {
        LogUtil.d("actionTakePictureOrOpenAlbum type = " + type);

        if (callback != null) {
            // The type is passed as its decimal string, e.g. 1 becomes "1", because the callback
            // carries only strings.
            callback.onAction("actionTakePictureOrOpenAlbum", type + "", null);
        }
    }

    @JavascriptInterface
    public String actionSavePicture(String picBase64Str) {
        LogUtil.d("actionSavePicture url = " + picBase64Str);
        String ret;
        Bitmap bitmap = null;
        // The bitmap stays null for empty input, for text that Base64 rejects (caught below) or
        // for bytes that do not decode as an image, and each case ends in the FAILED branch.
        if (!StringUtil.isEmpty(picBase64Str)) {
            try {
                byte[] bytes = Base64.decode(picBase64Str, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                // 不是合法的Base64，按图片数据异常处理
            }
        }
        if (bitmap != null) {
            ImageUtil.saveToGallery(context, bitmap);
            // The bitmap is recycled as soon as saveToGallery returns, so that call must finish
            // using it before returning.
            bitmap.recycle();
            ToastUtil.show(context, "图片保存成功");
            // The page gets "SUCCESS" or "FAILED", and the user sees a toast either way.
            ret = "SUCCESS";
        } else {
            ToastUtil.show(context, "图片数据异常");
            ret = "FAILED";
        }
        return ret;
    }

    @JavascriptInterface
    public void actionAliPay(String orderInfo) {
        LogUtil.d("actionAliPay orderInfo = " + orderInfo);
        if (webView != null) {
            // A new helper is made per call with the Activity and WebView; without a WebView the
            // order is dropped with no feedback.
            new AliPayHelper((Activity) context, webView).pay(orderInfo);
        }
    }

    @JavascriptInterface
    public void actionWechatPay(String wechatPayInfo) {
        LogUtil.d("actionWechatPay wechatPayInfo = " + wechatPayInfo);
        if (StringUtil.isEmpty(wechatPayInfo)) {
            ToastUtil.show(context, "支付信息为空");
            return;
        } else {
            LogUtil.d("actionWechatPay");
            // Expects a JSON object with the lowercase keys appid, partnerid, prepayid,
            // packagevalue, noncestr, timestamp and sign. Each value must be a JSON string, since
            // a number fails the String cast. A missing key leaves that field null, and malformed
            // JSON makes parseObject throw.
            com.alibaba.fastjson.JSONObject map = JSON.parseObject(wechatPayInfo);
            String appId = (String) map.get("appid");
            String partnerId = (String) map.get("partnerid");
            String prepayId = (String) map.get("prepayid");
            String packageValue = (String) map.get("packagevalue");
            String nonceStr = (String) map.get("noncestr");
            String timeStamp = (String) map.get("timestamp");
            String sign = (String) map.get("sign");
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = partnerId;
            request.prepayId = prepayId;
            request.packageValue = packageValue;
            request.nonceStr = nonceStr;
            request.timeStamp = timeStamp;
            request.sign = sign;
            // The send result is only logged; the payment outcome is not handled in this class.
            boolean result = app.getWxApi().sendReq(request);
            LogUtil.e("api.sendReq result:  = " + (result ? "true" : "false"));
        }
    }

    @JavascriptInterface
    public String getLocationData() {
        LogUtil.d("getLocationData");
        // The value stored under "GPS" must be a LocationData or null, and Gson turns null into
        // the text "null".
        LocationData location = (LocationData) AppPreferences.getData(context, "GPS");

        return new Gson().toJson(location);
    }

    @JavascriptInterface
    public void actionWakeUpWechatService(String url, String corpId) {
        LogUtil.d("actionWakeUpWechatService");
        // No installation check is made here, unlike actionWechatLogin.
        IWXAPI api = app.getWxApi();
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = corpId; // 企业ID
        req.url = url; // 客服URL
        api.sendReq(req);
    }

    @JavascriptInterface
    public void actionWakeUpGaodeMap(String latitude, String longitude) {
        LogUtil.d("actionWakeUpGaodeMap");
        // Both coordinates must be non-empty; they are passed on as strings, longitude before
        // latitude, with empty strings for the other two arguments.
        if (StringUtil.isEmpty(latitude) || StringUtil.isEmpty(longitude)) {
            ToastUtil.show(context, "经纬度数据异常");
        } else {
            MapUtil.openGaodeMap(context, "", "", longitude, latitude);
        }
    }

    @JavascriptInterface
    public void actionStartWebSocketClient(String cmd) {
        LogUtil.d("actionStartWebSocketClient");
        if (callback != null) {
            // cmd is forwarded unchanged in the data slot.
            callback.onAction("actionStartWebSocketClient", cmd, null);
        }
    }

    @JavascriptInterface
    public void actionStopWebSocketClient() {
        LogUtil.d("actionStopWebSocketClient");
        if (callback != null) {
            callback.onAction("actionStopWebSocketClient", null, null);
        }
    }

    /**
     * 写入日志，内容为空时不写入
     *
     * @param timer      传给日志写入的第一个参数
     * @param logContent 日志内容
     */
    @JavascriptInterface
    public void actionWriteLogToApp(String timer, String logContent) {
        if (!StringUtil.isEmpty(logContent)) {
            LogFileUtil.writeLog(context, timer, logContent);
        }
    }

    @JavascriptInterface
    public String actionReadLogContentFromApp() {
        return LogFileUtil.readLogs(context);
    }

    @JavascriptInterface
    public void openGaodeMap() {
        try {
            // 获取高德地图的启动 Intent
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(MapUtil.GAODE_PACKAGE);
            if (intent != null) {
                // 启动应用
                context.startActivity(intent);
            } else {
                // 如果未安装高德地图，提示用户安装
                ((Activity) context).runOnUiThread(() -> showDialog("提示", "高德地图未安装，请安装后重试。"));
            }
        } catch (Exception e) {
            // Any exception, such as a failed start, is logged and then shown in a dialog posted
            // to the UI thread.
            LogUtil.e("打开高德地图失败: " + e.getMessage());
            ((Activity) context).runOnUiThread(() -> showDialog("错误", "打开高德地图失败，请稍后重试。"));
        }
    }

    @JavascriptInterface
    public void actionUploadRecentLogs(String endpoint, String bucketName,
                                        String accessKeyId, String secretKey) {
        // Results return to the page through loadUrl calling its global onUploadLogResult(success,
        // message); loadUrl must run on the UI thread, so each path posts a Runnable and skips the
        // call while the WebView field is null.
        try {
            LogUploader uploader = new LogUploader();
            uploader.upload(context, endpoint, bucketName, accessKeyId, secretKey,
                    new LogUploader.UploadCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (WebJsBridge.this.webView != null) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // toJsString quotes and escapes the text so that quotes or
                                        // line breaks in it cannot break the javascript: URL.
                                        WebJsBridge.this.webView.loadUrl("javascript:onUploadLogResult(true, " + toJsString(result) + ")");
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            if (WebJsBridge.this.webView != null) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WebJsBridge.this.webView.loadUrl("javascript:onUploadLogResult(false, " + toJsString(error) + ")");
                                    }
                                });
                            }
                        }
                    });
        } catch (Exception e) {
            // An exception thrown while starting the upload is reported to the page in the same
            // way as a failed upload, with success false.
            LogUtil.e("调用上传日志失败: " + e.getMessage());
            if (this.webView != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebJsBridge.this.webView.loadUrl("javascript:onUploadLogResult(false, " + toJsString("调用上传日志失败: " + e.getMessage()) + ")");
                    }
                });
            }
        }
    }

    // 转成带引号并已转义的JS字符串字面量，null按"null"处理
    private static String toJsString(String value) {
        // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and
        // control characters; for example, a line break becomes backslash n.
        return JSONObject.quote(String.valueOf(value));
    }

    public void startLocation() {
        Log.e("caget", "startLocation");
        // Reuses the stored intent when present, but startService is called every time; starting a
        // service that is already running delivers the new start to it and does not create a
        // second instance.
        if (locationIntent == null) {
            locationIntent = new Intent(context, LocationService.class);
        }
        context.startService(locationIntent);
    }

    public void stopLocation() {
        Log.e("caget", "stopLocation");
        // Stops only when this bridge holds an intent, then drops it so that the next
        // startLocation builds a new one.
        if (locationIntent != null) {
            context.stopService(locationIntent);
            locationIntent = null;
        }
    }

    public void setCallback(ActionCallback callback) {
        // May be replaced at any time; until a callback is set, every forwarding action does
        // nothing.
        this.callback = callback;
    }
}
