package caldaza.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowActivity;

import app.webbridge.WebJsBridge;
import caldaza.app.activity.MainAct;

/** The page's side of a run: MainAct as the launcher starts it, its bridge, and what it calls on the page. */
public class TestPage {
    public static MainAct start() throws Exception {
        // MainAct is reached through the launcher path. The cast fails if the launch ends on
        // another activity.
        return (MainAct) AppStartTest.launch();
    }

    public static WebView webView(MainAct activity) {
        return activity.findViewById(R.id.webView);
    }

    public static WebJsBridge bridge(MainAct activity) {
        // The bridge is registered under the name "Android". Any other name gives no bridge here.
        return (WebJsBridge) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    public static String lastJs(MainAct activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** The user answers the permission request that the app just made with the given code. */
    public static void answerPermissions(MainAct activity, int requestCode, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // This fails if the app's last request used a different code.
        assertEquals(requestCode, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow before delivering the result keeps later permission checks in
        // line with the answer.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
    }
}
