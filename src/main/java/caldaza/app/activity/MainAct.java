/*
 * Hosts the app's main WebView and serves as the native side of a JavaScript bridge. Page calls
 * arrive through WebJsBridge into onAction, which dispatches by function name to permission
 * requests, the camera, a file picker, QR scanning, dialing, call-state listening and a background
 * status service. Results go back to the page by evaluating javascript: URLs that call page
 * functions, with free-form strings escaped through JSONObject.quote. Most device features follow
 * the same order: show an explanatory snack bar, request a permission under a numbered code, then
 * let onRequestPermissionsResult switch on that code to start the feature and report the outcome.
 * onResume replays WX login and pay results that AppPreferences has marked as pending.
 */
package caldaza.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import base.BaseActivity;

import cn.jpush.android.api.JPushInterface;

import config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import caldaza.app.R;
import caldaza.app.service.AppStatusService;

import picker.PhotoPickerDialog;

import prefs.AppPreferences;

import server.ServerConfig;

import util.CacheUtil;
import util.FileUtil;
import util.ImageUtil;
import util.LogUtil;
import util.StringUtil;
import util.ToastUtil;

import webbridge.AppWebChromeClient;
import webbridge.AppWebViewClient;
import app.webbridge.WebJsBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
public class MainAct extends BaseActivity implements WebJsBridge.ActionCallback, PhotoPickerDialog.OnPickListener {
    private WebView webView;
    private WebJsBridge jsBridge;
    /**
     * Set by startCameraCapture before the camera opens, and read back in onActivityResult under
     * code 1000 to decode the photo and copy it to the gallery.
     */
    private File photoFile;
    private Uri photoUri;
    private LinearLayout snackLayout;
    private TextView snackBarTitle;
    private TextView snackBarMsg;
    /**
     * A non-null value means the status service has been started from here; startSocketService
     * uses it to avoid a second start, and stopSocketService clears it.
     */
    private Intent serviceIntent;
    /**
     * Stored before the permission request because callPhone runs later, from the asynchronous
     * permission callback, and can only read the number from this field.
     */
    String phoneNumber; //要拨打的电话号码
    /**
     * Static, so the double-press state is shared by every instance of this activity and survives
     * recreation.
     */
    private static boolean backPressedOnce = false; // 静态变量来跟踪是否已经有一次返回操作

    /**
     * Any message, whatever its what value, clears the pending-exit flag. handleBackPress posts
     * one a second after the first back press.
     */
    @SuppressLint("HandlerLeak")
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            backPressedOnce = false;
        }
    };

    /**
     * 显示SnackBar
     *
     * @param msg
     */
    private void showSnackBar(String title, String msg) {
        // Posted to the UI thread so that callers on other threads can use it; the views may only
        // be touched on the main thread.
        MainAct.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackLayout.setVisibility(View.VISIBLE);
                snackBarTitle.setText(title);
                snackBarMsg.setText(msg);
            }
        });
    }

    /**
     * 启动状态服务
     */
    private void startSocketService() {
        String token = AppPreferences.getInstance(this).getLoginToken();
        String buserUuid = AppPreferences.getInstance(this).getBuserUuid();
        // Both the login token and buser_uuid are required. If either is empty, a toast is shown
        // and no service is started.
        if (StringUtil.isEmpty(token) || StringUtil.isEmpty(buserUuid)) {
            ToastUtil.show(this, "用户token为空或buser_uuid为空");
            return;
        }
        // Guard against starting twice while a previous intent is still held.
        if (serviceIntent != null) return;
        serviceIntent = new Intent(getApplicationContext(), AppStatusService.class);
        serviceIntent.putExtra("token", token);
        serviceIntent.putExtra("buser_uuid", buserUuid);
        // Interval and timeout are put as long extras, so the service must read them with
        // getLongExtra.
        serviceIntent.putExtra("interval", 5000L);
        serviceIntent.putExtra("timeout", 30000L);
        serviceIntent.putExtra("location_uri", ServerConfig.statusCenterUrl);
        startService(serviceIntent);
    }

    /**
     * 停止状态服务
     */
    private void stopSocketService() {
        // The field is nulled after stopping so that a later startSocketService can build a fresh
        // intent.
        try {
            if (serviceIntent != null) {
                this.stopService(serviceIntent);
                serviceIntent = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 启动相机拍照
     */
    private void startCameraCapture() {
        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        String path = FileUtil.getPhotoDirPath(this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFile = new File(path, fileName);
        // The authority string must match the FileProvider declared for this app; the content URI
        // lets the camera app write into the private photo directory.
        photoUri = FileProvider.getUriForFile(this, "caldaza.app.provider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Code 1000 is handled in onActivityResult, which reads the captured image from photoUri.
        startActivityForResult(intent, 1000);
    }

    /**
     * 拨打电话
     */
    private void callPhone() {
        Intent intent = new Intent();
        // ACTION_DIAL opens the dialer with the number filled in; the user still has to press
        // call.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    /**
     * 申请相机权限
     */
    private void requestCameraPermission() {
        // The snack bar explanation only appears while the permission is denied. The request is
        // sent anyway, and its callback with code 1002 is what opens the camera, even when the
        // permission was already granted.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) == PackageManager.PERMISSION_DENIED) {
            showSnackBar("相机权限使用说明", "用于拍照上传送达凭证等场景");
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1002);
    }

    /**
     * 申请地理位置权限
     */
    private void requestLocationPermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_DENIED) {
            showSnackBar("定位权限使用说明", "用于就近派发、分发订单、跟踪用户实时位置等场景");
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.WRITE_SETTINGS);
        // Exact-alarm permissions are added only on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
            permissions.add(Manifest.permission.USE_EXACT_ALARM);
        }
        // Code 1003 leads to jsBridge.startLocation. Only the first result, coarse location,
        // decides success.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1003);
    }

    /**
     * 申请phone权限
     */
    private void requestCallPhonePermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)) == PackageManager.PERMISSION_DENIED) {
            showSnackBar("电话权限使用说明", "用于调用系统拨打电话，快速拨号");
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CALL_PHONE);
        // Code 1005 leads to callPhone, which uses the phoneNumber stored before this call.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1005);
    }

    /**
     * 申请电话状态权限，监听来电
     */
    private void requestPhoneStatePermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) == PackageManager.PERMISSION_DENIED) {
            showSnackBar("电话权限使用说明", "用于接收电话弹单等场景");
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.READ_CALL_LOG);
        // Code 1006 starts the call-state listener. Only READ_PHONE_STATE, the first entry, is
        // checked in the callback.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1006);
    }


    /**
     * 申请状态服务所需的定位权限
     */
    private void requestLocationForSocket() {
        // Asks for the same permission list as requestLocationPermission; only code 1004 differs,
        // and it starts the status service instead of location.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) == PackageManager.PERMISSION_DENIED) {
            showSnackBar("定位权限使用说明", "用于就近派发、分发订单、跟踪用户实时位置等场景");
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.WRITE_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
            permissions.add(Manifest.permission.USE_EXACT_ALARM);
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1004);
    }

    /**
     * 监听来电，响铃时把来电号码回传给H5
     */
    private void startPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A new listener is registered on each call, so every registered listener reports each
        // ringing call.
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // JSONObject.quote turns the number into an escaped, double-quoted JS string
                    // literal, so characters in it cannot break the script.
                    String js = "javascript:onReceivePhoneCall(" + JSONObject.quote(incomingNumber) + ")";
                    webView.evaluateJavascript(js, null);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * 提示清理缓存
     */
    private void showClearCacheDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(MainAct.this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage("清理缓存将会清理所有的用户信息，确定要清理吗？");
        normalDialog.setIcon(R.drawable.logo);
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // App cache is cleared first, then the WebView's own history, form data
                        // and cache, and finally the main page is reloaded from the server.
                        CacheUtil.clearAllCache(MainAct.this);
                        webView.clearHistory();
                        webView.clearFormData();
                        webView.clearCache(true);
                        webView.loadUrl(ServerConfig.mainUrl);
                    }
                });
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    // The empty listener just lets the dialog dismiss.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // 显示
        normalDialog.show();
    }

    private void handleBackPress() {
        // Two presses within one second exit. Example: press at 0 s shows the toast and schedules
        // a reset at 1 s; a press at 0.6 s exits; a press at 1.2 s only shows the toast again.
        if (!backPressedOnce) {
            // 第一次按返回键
            backPressedOnce = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // 设置1秒后取消退出状态
            exitHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            // 第二次按返回键，退出应用程序
            finish();
            // Ends the whole process after finishing the activity, so any state held in memory,
            // the static flag included, is discarded.
            System.exit(0);
        }
    }

    /**
     * 关闭SnackBar
     */
    private void hideSnackBar() {
        MainAct.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE hides the bar but keeps its layout space.
                snackLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * 初始化WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        TextView testTxt = findViewById(R.id.testTxt);
        testTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test label exits through the bridge's own exit action rather than calling
                // finish here.
                jsBridge.actionExitApp();
            }
        });
        snackLayout = findViewById(R.id.snackLayout);
        snackBarTitle = findViewById(R.id.snacl_bar_title);
        snackBarMsg = findViewById(R.id.snacl_bar_msg);
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        // 设置允许JS弹窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The page reaches jsBridge as window.Android.
        webView.addJavascriptInterface(jsBridge, "Android");
        //禁止使用缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //禁止混合内容，安全页面不加载不安全的子资源
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Network images load normally.
        webView.getSettings().setBlockNetworkImage(false);
        //允许访问文件
        webView.getSettings().setAllowFileAccess(true);
        // 设置WebViewClient类
        webView.setWebViewClient(new AppWebViewClient());
        // 设置WebChromeClient类
        webView.setWebChromeClient(new AppWebChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        //缩放
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        //缓存数据
        webView.getSettings().setDomStorageEnabled(true);
        //数据编码
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        //允许访问Content Provider
        webView.getSettings().setAllowContentAccess(true);
        //webView文字缩放固定为100%
        webView.getSettings().setTextZoom(100);
        // Every startup clears session and persistent cookies and the WebView cache and history,
        // so the page always starts without a prior web session.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        webView.clearCache(true);
        webView.clearHistory();
        // Purposes 1 and 2 both load the server main page; any other value loads the bundled asset
        // page.
        int appPurpose = AppConfig.appPurpose;
        if (appPurpose == 1) {
            webView.loadUrl(ServerConfig.mainUrl);
        } else if (appPurpose == 2) {
            webView.loadUrl(ServerConfig.mainUrl);
        } else {
            webView.loadUrl("file:///android_asset/javascript.html");
        }
    }

    /**
     * 打开相册
     */
    private void openAlbum() {
        String[] mimeTypes = {"image/*", "application/pdf"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // 表示能够处理文件的过滤
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // 打开文件的类型可以根据文件自己定义
        intent.setType("*/*");//打开所有类型的文件
        // 通过extra来过滤文件类型
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 1001);
    }

    //region JSBridge
    @Override
    public void onAction(String functionName, String data, String extra) {
        // Dispatch uses exact name matches; an unknown name does nothing.
        if (functionName.equals("actionClearWebViewCache")) {
            // The dialog must be built on the UI thread.
            MainAct.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showClearCacheDialog();
                }
            });
        } else if (functionName.equals("WXLoginResult")) {
            LogUtil.d("回传微信登录信息");
            // Empty data reports FAILED with a fixed message. Otherwise the raw data is passed,
            // quoted, as the second argument.
            if (StringUtil.isEmpty(data)) {
                String javaScript = "javascript:onWechatLoginResult('" + "FAILED" + "','" + "微信登录失败" + "')";
                webView.evaluateJavascript(javaScript, null);
            } else {
                String javaScript = "javascript:onWechatLoginResult('SUCCESS'," + JSONObject.quote(data) + ")";
                webView.evaluateJavascript(javaScript, null);
            }
        } else if (functionName.equals("WXPayResult")) {
            LogUtil.d("回传微信支付信息");
            // Only these two exact strings count as failure; any other value, null included, is
            // reported as SUCCESS.
            if ("支付失败".equals(data)) {
                String javascript = "javascript:onWechatPayResult('" + "FAILED" + "')";
                webView.evaluateJavascript(javascript, null);
            } else if ("支付取消".equals(data)) {
                String javascript = "javascript:onWechatPayResult('" + "FAILED" + "')";
                webView.evaluateJavascript(javascript, null);
            } else {
                String javascript = "javascript:onWechatPayResult('" + "SUCCESS" + "')";
                webView.evaluateJavascript(javascript, null);
            }
        } else if (functionName.equals("actionTakePictureOrOpenAlbum")) {
            // "1" goes to the camera, after the permission request; "2" opens the picker directly;
            // any other value shows the chooser dialog, whose choice returns through onPick.
            if (data.equals("1")) {
                requestCameraPermission();
            } else if (data.equals("2")) {
                openAlbum();
            } else {
                // 弹出拍照/相册选择
                PhotoPickerDialog.show(this, this, null);
            }
        } else if (functionName.equals("actionStartLocation")) {
            requestLocationPermission();
        } else if (functionName.equals("actionLoadThirdUrl")) {
            ThirdTitleWebAct.start(this, data, extra);
        } else if (functionName.equals("actionStartWebSocketClient")) {
            requestLocationForSocket();
        } else if (functionName.equals("actionStopWebSocketClient")) {
            stopSocketService();
        } else if (functionName.equals("actionPhoneCall")) {
            // The number must be stored before the request; see phoneNumber.
            phoneNumber = data;
            requestCallPhonePermission();
        } else if (functionName.equals("actionInitPhoneCallListener")) {
            requestPhoneStatePermission();
        } else if (functionName.equals("actionExitApp")) {
            // Finishes only this activity; unlike the back-press exit, it does not call
            // System.exit.
            finish();
        } else if (functionName.equals("actionScanQRCode")) {
            Intent intent = new Intent(this, ScanQRCodeActivity.class);
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            // Code 2000 is handled in onActivityResult, which sends the scan text to
            // actionScanQRCodeResult.
            startActivityForResult(intent, 2000);
        }
    }
    //endregion

    //region PhotoPickerDialog
    @Override
    public void onPick(int actionCode) {
        // 100 is album, 200 is camera and 300 is cancel; any other code is ignored.
        if (actionCode == 100) {
            //相册
            openAlbum();
        } else if (actionCode == 200) {
            //拍照
            requestCameraPermission();
        } else if (actionCode == 300) {
            //用户取消
            MainAct.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String javaScript = "javascript:onTakePictureOrOpenAlbumResult('" + "FAILED" + "','" + "用户取消拍照或选择照片" + "')";
                    webView.evaluateJavascript(javaScript, null);
                    ToastUtil.show(MainAct.this, "用户取消拍照或选择照片");
                }
            });
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                // The camera app has written the full image to photoUri, so it is decoded from
                // there rather than taken from the result intent.
                Bitmap bmp = ImageUtil.getBitmapFromUri(this, photoUri);
                // 将Bitmap转换为byte[]
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 80 before Base64, so the page receives the
                // recompressed bytes, not the original file.
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] byteArray = bos.toByteArray();
                // 将byte[]转换为Base64
                String base64String = new String(Base64.encode(byteArray, Base64.NO_WRAP));
                // Safe to recycle here because the bytes have already been copied out.
                bmp.recycle();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", "jpg");
                    jsonObject.put("data", base64String);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // The JSON text is quoted again, so the page receives a string that it must parse
                // as JSON to read type and data.
                String javaScript = "javascript:onTakePictureOrOpenAlbumResult('SUCCESS'," + JSONObject.quote(jsonObject.toString()) + ")";
                webView.evaluateJavascript(javaScript, null);
                ToastUtil.show(MainAct.this, "拍照成功");
                try {
                    // The gallery copy is made only after the page has been notified.
                    FileUtil.saveImageToGallery(this, photoFile);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            } else {
                String javaScript = "javascript:onTakePictureOrOpenAlbumResult('" + "FAILED" + "','" + "用户取消拍照" + "')";
                webView.evaluateJavascript(javaScript, null);
                ToastUtil.show(MainAct.this, "用户取消拍照");
            }
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // If the result is OK but the intent is null, nothing is sent to the page.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        String javaScript = "javascript:onTakePictureOrOpenAlbumResult('" + "FAILED" + "','" + "获取图片异常" + "')";
                        webView.evaluateJavascript(javaScript, null);
                        ToastUtil.show(MainAct.this, "获取图片异常");
                    } else {
                        Bitmap bitmap = ImageUtil.getBitmapFromUri(this, uri);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        String fileExtension = ImageUtil.getImageType(this, uri);
                        // Only a "png" type keeps PNG, which is lossless, so the quality value has
                        // no effect there. Every other type is re-encoded as JPEG while the type
                        // field still carries the reported extension.
                        if (fileExtension.equals("png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                        }
                        byte[] byteArray = bos.toByteArray();
                        // 将byte[]转换为Base64
                        String base64String = new String(Base64.encode(byteArray, Base64.NO_WRAP));
                        bitmap.recycle();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("type", fileExtension);
                            jsonObject.put("data", base64String);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        String javaScript = "javascript:onTakePictureOrOpenAlbumResult('SUCCESS'," + JSONObject.quote(jsonObject.toString()) + ")";
                        webView.evaluateJavascript(javaScript, null);
                        ToastUtil.show(MainAct.this, "选择照片成功");
                    }
                }
            } else {
                String javaScript = "javascript:onTakePictureOrOpenAlbumResult('" + "FAILED" + "','" + "用户取消选择照片" + "')";
                webView.evaluateJavascript(javaScript, null);
                ToastUtil.show(MainAct.this, "用户取消选择照片");
            }
        } else if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                // The scanned text goes through JSONObject.quote, so it arrives as a plain JS
                // string however it is punctuated.
                String scanResult = data.getStringExtra("SCAN_RESULT");
                // 扫码内容作为转义后的JS字符串传入
                String js = "javascript:actionScanQRCodeResult(" + JSONObject.quote(scanResult) + ")";
                webView.evaluateJavascript(js, null);
            } else {
                // A cancelled scan is reported as an empty string, not as an error.
                String js = "javascript:actionScanQRCodeResult('')";
                webView.evaluateJavascript(js, null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The WebView and bridge are created before initWebView because initWebView registers
        // jsBridge and wires the test label's click to it.
        webView = findViewById(R.id.webView);
        jsBridge = new WebJsBridge(this, webView);
        webView.addJavascriptInterface(jsBridge, "Android");
        // Without this callback, bridge calls from the page would never reach onAction.
        jsBridge.setCallback(this);
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the status service along with the activity so it does not keep running after the
        // activity is gone.
        stopSocketService();
        if (jsBridge != null) {
            jsBridge.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the web page history; the double-press exit only applies once there
            // is nothing to go back to.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                handleBackPress();
            }
            // Returning true consumes the key so the default back handling does not also finish
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, returns early, so the snack bar
        // stays shown and the page is not told.
        if (grantResults == null || grantResults.length == 0) return;
        String permissionName = "";
        String result = "DENIED";
        // The reported result reflects only the first permission in each request, for example
        // coarse location for the location codes.
        boolean check = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (check) {
            result = "GRANTED";
        }
        switch (requestCode) {
            //camera
            case 1002:
                permissionName = "camera";
                // The length check here is redundant after the early return; the other cases index
                // grantResults[0] directly.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("caget", "同意");
                    startCameraCapture();
                } else {
                    Log.e("caget", "拒绝");
                    ToastUtil.show(this, "App需要使用您的相机功能，请到系统设置中打开相机权限！");
                }
                break;
            //location
            case 1003:
                permissionName = "location";
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //同意申请
                    Log.e("caget", "同意");
                    jsBridge.startLocation();
                } else {
                    //拒绝
                    Log.e("caget", "拒绝");
                    ToastUtil.show(this, "App需要使用您的定位功能，请到系统设置中打开定位权限！");
                }
                break;
            //location for socket
            case 1004:
                permissionName = "location";
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //同意申请
                    Log.e("caget", "同意");
                    startSocketService();
                } else {
                    //拒绝
                    Log.e("caget", "拒绝");
                    ToastUtil.show(this, "App需要使用您的定位功能，请到系统设置中打开定位权限！");
                }
                break;
            case 1005:
                permissionName = "call";
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //同意
                    Log.e("caget", "同意");
                    callPhone();
                } else {
                    //拒绝
                    Log.e("caget", "拒绝");
                    ToastUtil.show(this, "App需要使用拨打电话功能，请到系统设置中打开权限！");
                }
                break;
            case 1006:
                permissionName = "phonestate";
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //同意
                    Log.e("caget", "同意");
                    startPhoneStateListener();
                } else {
                    //拒绝
                    Log.e("caget", "拒绝");
                    ToastUtil.show(this, "App需要使用监听电话呼入，请到系统设置中打开权限！");
                }
                break;
            // An unrecognised code leaves permissionName empty, but the page is still notified
            // below.
            default:
                break;
        }
        //关闭mini提示
        hideSnackBar();
        //回传给H5
        String js = "javascript:onReceivePermissionResult('" + permissionName + "','" + result + "')";
        webView.evaluateJavascript(js, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The push registration ID is saved only while a login token exists.
        if (!StringUtil.isEmpty(AppPreferences.getInstance(this).getLoginToken())) {
            String registrationId = JPushInterface.getRegistrationID(this);
            AppPreferences.getInstance(this).setRegistrationId(registrationId);
        }
        if (AppPreferences.getInstance(this).isWxLoginResultPending()) {
            // The pending flag is cleared before the replay so that the next resume does not
            // deliver the same result twice.
            AppPreferences.getInstance(this).setWxLoginResultPending(false);
            onAction("WXLoginResult", AppPreferences.getInstance(this).getWxLoginResult(), null);
        }
        if (AppPreferences.getInstance(this).isWxPayResultPending()) {
            AppPreferences.getInstance(this).setWxPayResultPending(false);
            // Replays through onAction, so the same FAILED/SUCCESS mapping applies to results
            // saved while this activity was in the background.
            onAction("WXPayResult", AppPreferences.getInstance(this).getWxPayResult(), null);
        }
    }
}
