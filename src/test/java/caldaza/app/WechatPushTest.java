/*
 * Drives WeChat login, pay, share and customer-service requests from the page, with the test
 * playing WeChat through a proxy IWXAPI placed in JKDApp's wxApi field that records each request
 * sent. Answers come back by building the SDK entry activities with a response bundle and reading
 * the JavaScript the main activity then evaluates. Each test gets a fresh MainAct and bridge, and
 * push registration is checked through the stored registration id.
 */
package caldaza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.webbridge.WebJsBridge;
import caldaza.app.activity.JKDApp;
import caldaza.app.activity.MainAct;
import caldaza.app.wxapi.WXEntryActivity;
import caldaza.app.wxapi.WXPayEntryActivity;
import prefs.AppPreferences;

/** WeChat requests and answers, and push registration, driven from the page; the test plays WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WechatPushTest {
    final List<BaseReq> sent = new ArrayList<>();
    ActivityController<MainAct> main;
    WebJsBridge page;

    @Before
    public void start() {
        cleanup.ResourceCleaner.release();
        main = Robolectric.buildActivity(MainAct.class).setup();
        page = TestPage.bridge(main.get());
    }

    void playWechat() throws Exception {
        Field field = JKDApp.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        // sendReq records the request; handleIntent rebuilds a response from the intent's extras
        // (PayResp for the pay entry activity, SendAuth.Resp otherwise) and hands it to the
        // handler's onResp. Every call answers true, so the app's checks see WeChat as present.
        field.set(main.get().getApplication(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, a) -> {
            if (m.getName().equals("sendReq")) sent.add((BaseReq) a[0]);
            if (m.getName().equals("handleIntent")) {
                Bundle e = ((Intent) a[0]).getExtras();
                ((IWXAPIEventHandler) a[1]).onResp(a[1] instanceof WXPayEntryActivity ? new PayResp(e) : new SendAuth.Resp(e));
            }
            return true;
        }));
    }

    @Test
    public void loginAsksInstallWithoutWechatElseSendsAuth() throws Exception {
        page.actionInitWXSDK();
        // Before the proxy is set, login only shows the install toast; with the proxy in place it
        // sends an auth request with scope snsapi_userinfo.
        page.actionWechatLogin();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        playWechat();
        page.actionWechatLogin();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
    }

    @Test
    public void payRequestFromJsonOrToastWhenEmpty() throws Exception {
        playWechat();
        // Empty pay info only shows a toast and sends nothing, which is why the full JSON leaves
        // exactly one request; its keys map field by field, packagevalue to packageValue.
        page.actionWechatPay("");
        assertEquals("支付信息为空", ShadowToast.getTextOfLatestToast());
        page.actionWechatPay("{\"appid\":\"wxA\",\"partnerid\":\"P\",\"prepayid\":\"wx1\",\"packagevalue\":\"Sign=WXPay\","
                + "\"noncestr\":\"N\",\"timestamp\":\"1700000000\",\"sign\":\"S\"}");
        PayReq r = (PayReq) sent.get(0);
        assertEquals(1, sent.size());
        assertEquals("wxA P wx1 Sign=WXPay N 1700000000 S",
                String.join(" ", r.appId, r.partnerId, r.prepayId, r.packageValue, r.nonceStr, r.timeStamp, r.sign));
    }

    @Test
    public void shareToFriendAndMomentsOrCancel() throws Exception {
        playWechat();
        // Friend, moments and cancel each close the sheet; only the first two send a request,
        // session scene first and then timeline, each with a non-empty thumbnail.
        for (int id : new int[]{R.id.friendLayout, R.id.circleLayout, R.id.share_cancel}) {
            page.actionShare("T", "D", "https://shop.example/a");
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(sheet.isShowing());
        }
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            SendMessageToWX.Req r = (SendMessageToWX.Req) sent.get(i);
            assertEquals(i == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, r.scene);
            assertEquals("T D https://shop.example/a", r.message.title + " " + r.message.description + " "
                    + ((WXWebpageObject) r.message.mediaObject).webpageUrl);
            assertTrue(r.message.thumbData.length > 0);
        }
    }

    @Test
    public void customerServiceRequest() throws Exception {
        playWechat();
        page.actionWakeUpWechatService("https://work.weixin.qq.com/kfid/k1", "ww1");
        WXOpenCustomerServiceChat.Req r = (WXOpenCustomerServiceChat.Req) sent.get(0);
        assertEquals("https://work.weixin.qq.com/kfid/k1 ww1", r.url + " " + r.corpId);
    }

    /**
     * The error code is set before the response goes into the bundle. Main is paused while the
     * entry activity runs, as if WeChat were in front, and that activity must finish at once;
     * after resume the last evaluated JavaScript is the page's answer.
     */
    String answer(Class<? extends Activity> entry, BaseResp resp, int errCode) {
        Bundle extras = new Bundle();
        resp.errCode = errCode;
        resp.toBundle(extras);
        main.pause();
        assertTrue(Robolectric.buildActivity(entry, new Intent().putExtras(extras)).setup().get().isFinishing());
        main.resume();
        return TestPage.lastJs(main.get());
    }

    @Test
    public void loginAndPayAnswersReachThePage() throws Exception {
        playWechat();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "C1";
        // A successful login passes the code double-quoted, and a cancelled one passes FAILED with
        // a message.
        assertEquals("javascript:onWechatLoginResult('SUCCESS',\"C1\")", answer(WXEntryActivity.class, auth, 0));
        assertEquals("javascript:onWechatLoginResult('FAILED','微信登录失败')",
                answer(WXEntryActivity.class, auth, BaseResp.ErrCode.ERR_USER_CANCEL));
        // Only error code 0 gives SUCCESS; both user cancel and ERR_COMM report FAILED.
        String[] pages = {"FAILED", "SUCCESS", "FAILED"};
        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, 0, BaseResp.ErrCode.ERR_COMM};
        for (int i = 0; i < 3; i++) {
            assertEquals("javascript:onWechatPayResult('" + pages[i] + "')",
                    answer(WXPayEntryActivity.class, new PayResp(), codes[i]));
        }
    }

    @Test
    public void pushRegistrationIdBeforeAndAfterInit() {
        AppPreferences prefs = AppPreferences.getInstance(main.get());
        // Before push init the id is empty; after the token is saved, init runs and the activity
        // goes through pause and resume, the stored id is non-empty and the bridge returns the
        // same id.
        assertEquals("", page.actionGetJiGuangRegistrationId());
        page.actionSaveLoginToken("token");
        page.actionInitJiguangPush();
        main.pause().resume();
        String id = prefs.getRegistrationId();
        assertFalse(id.isEmpty());
        assertEquals(id, page.actionGetJiGuangRegistrationId());
    }
}
