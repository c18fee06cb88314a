/*
 * Robolectric tests that start MainAct through TestPage, call WebJsBridge actions as the page
 * would, and check the visible outcome. That outcome is a dialog, a toast, a started intent,
 * JavaScript sent back to the page, or the activity finishing. Each test starts its own activity.
 * Dialog and toast checks read the latest one from Robolectric's shadows, so each assertion
 * directly follows the action that produced it. Work posted to the main thread is run by idling
 * the main looper before checking.
 */
package caldaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.webbridge.WebJsBridge;
import caldaza.app.activity.MainAct;
import caldaza.app.activity.ThirdTitleWebAct;
import server.ServerConfig;

/** Dialogs, other pages, exit, phone, permissions, map and the back key (jobs 6-9, 12-14, 24, 26). */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    @Test
    public void alertShowsTitleMessageAndButtons() throws Exception {
        TestPage.bridge(TestPage.start()).actionShowAlert("提示标题", "提示内容");
        // The alert is expected as an AppCompat AlertDialog whose title and message are the two
        // bridge arguments, with fixed OK and Cancel labels.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提示标题", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("提示内容", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void clearCacheEmptiesCachesAndReloadsTheMainUrl() throws Exception {
        MainAct activity = TestPage.start();
        File cached = new File(activity.getCacheDir(), "page.cache");
        // A file placed in the cache directory lets the test see that clearing reaches the disk;
        // createNewFile returns false, failing the check, if the file was already there.
        assertTrue(cached.createNewFile());
        TestPage.bridge(activity).actionClearWebViewCache();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the confirm click posted to the main thread, so the file and reload
        // checks see its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        // After clearing, the WebView is expected to have reloaded ServerConfig.mainUrl.
        assertEquals(ServerConfig.mainUrl, shadowOf(TestPage.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void thirdPageShowsTitleLoadsUrlAndGoesBack() throws Exception {
        MainAct activity = TestPage.start();
        TestPage.bridge(activity).actionLoadThirdUrl("https://shop.example/item", "商品详情");
        // The started intent is only recorded under Robolectric. Building ThirdTitleWebAct from it
        // checks that its "url" and "title" extras are what onCreate reads.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ThirdTitleWebAct page = Robolectric.buildActivity(ThirdTitleWebAct.class, intent).setup().get();
        assertEquals("商品详情", ((TextView) page.findViewById(R.id.thirdTitle)).getText().toString());
        assertEquals("https://shop.example/item", shadowOf((WebView) page.findViewById(R.id.thirdWebView)).getLastLoadedUrl());
        page.findViewById(R.id.thirdBack).performClick();
        // The back view's listener calls finish(), which isFinishing then reports.
        assertTrue(page.isFinishing());
    }

    @Test
    public void exitFromThePageAndFromTheTitle() throws Exception {
        MainAct activity = TestPage.start();
        TestPage.bridge(activity).actionExitApp();
        assertTrue(activity.isFinishing());
        // A second activity checks the other exit path: a click on the view testTxt must also
        // finish it.
        MainAct second = TestPage.start();
        second.findViewById(R.id.testTxt).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void phoneCallAsksPermissionThenDialsOrToasts() throws Exception {
        MainAct activity = TestPage.start();
        WebJsBridge page = TestPage.bridge(activity);
        // Before the system permission request, the snack-bar layout with the phone-permission
        // title is expected to be visible.
        page.actionPhoneCall("13800000000");
        View snack = activity.findViewById(R.id.snackLayout);
        assertEquals(View.VISIBLE, snack.getVisibility());
        assertEquals("电话权限使用说明", ((TextView) activity.findViewById(R.id.snacl_bar_title)).getText().toString());
        // The test answers request code 1005 with a denial. It expects a toast with the settings
        // hint, DENIED sent to the page, and the snack bar hidden again.
        TestPage.answerPermissions(activity, 1005, false);
        assertEquals("App需要使用拨打电话功能，请到系统设置中打开权限！", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:onReceivePermissionResult('call','DENIED')", TestPage.lastJs(activity));
        assertEquals(View.INVISIBLE, snack.getVisibility());

        page.actionPhoneCall("13800000000");
        // Granting the same request code is expected to start ACTION_DIAL with a tel: URI for the
        // number and report GRANTED; ACTION_DIAL opens the dialer without placing the call.
        TestPage.answerPermissions(activity, 1005, true);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000000", dial.getDataString());
        assertEquals("javascript:onReceivePermissionResult('call','GRANTED')", TestPage.lastJs(activity));
    }

    @Test
    public void ringingNumberReachesThePage() throws Exception {
        MainAct activity = TestPage.start();
        TestPage.bridge(activity).actionInitPhoneCallListener();
        // The listener is expected to start only after request code 1006 is granted. The RINGING
        // state and number are then set on the shadow TelephonyManager.
        TestPage.answerPermissions(activity, 1006, true);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000000");
        // Idling lets the call-state callback run. The number must reach the page inside double
        // quotes in onReceivePhoneCall.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onReceivePhoneCall(\"13900000000\")", TestPage.lastJs(activity));
    }

    @Test
    public void mapOpensTheRouteOrToastsWithoutCoordinates() throws Exception {
        MainAct activity = TestPage.start();
        WebJsBridge page = TestPage.bridge(activity);
        // An empty latitude must only toast "经纬度数据异常". Because the next started intent must be the
        // map one, this call must start nothing.
        page.actionWakeUpGaodeMap("", "120.2");
        assertEquals("经纬度数据异常", ShadowToast.getTextOfLatestToast());
        // Arguments are latitude then longitude, and they are expected in the URI as
        // dlat=30.25&dlon=120.16, aimed at the map package.
        page.actionWakeUpGaodeMap("30.25", "120.16");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", map.getPackage());
        assertTrue(map.getDataString(), map.getDataString().contains("dlat=30.25&dlon=120.16"));
        // openGaodeMap is called from a separate thread, as a JavaScript bridge call would be. The
        // looper is then idled so that a dialog meant for the UI thread can show. The
        // not-installed message is expected there.
        Thread bridgeThread = new Thread(page::openGaodeMap);
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("高德地图未安装，请安装后重试。", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backGoesBackInThePageElseWarnsBeforeExit() throws Exception {
        MainAct activity = TestPage.start();
        WebView webView = TestPage.webView(activity);
        // Two history entries give the WebView exactly one step back.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/javascript.html");
        shadowOf(webView).pushEntryToHistory("https://m.example/orders");
        // The first back key must call goBack once and leave no further history.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(webView.canGoBack());
        // With no history left, back is expected to toast "再按一次退出程序" instead of finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Letting one second pass on the main looper checks that a single back press never
        // finishes the activity, even after pending delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
    }
}
