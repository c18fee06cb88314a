/*
 * Checks that the page's saved login values, first-login flag and key-value entries come back
 * through the bridge, including from a new activity after the first one finishes, and that
 * version, brand and system details match the manifest and Build.
 */
package caldaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.webbridge.WebJsBridge;
import caldaza.app.activity.MainAct;
import prefs.AppPreferences;

/** The page's stored values and the device facts it asks for (jobs 2-5). */
@RunWith(RobolectricTestRunner.class)
public class StoredValuesTest {
    @Test
    public void loginValuesSurviveARestart() throws Exception {
        MainAct activity = TestPage.start();
        WebJsBridge page = TestPage.bridge(activity);
        page.actionSaveLoginAccount("courier01");
        page.actionSaveLoginToken("tok-1");
        page.actionSaveLoginPwd("secret");
        page.actionSaveLoginAccountState(true);
        page.actionSetBuserUUID("uuid-9");
        // Finishing the activity and releasing its bridge before starting a new one means the
        // values must come from storage, not from the old bridge.
        activity.finish();
        page.release();

        WebJsBridge again = TestPage.bridge(TestPage.start());
        assertEquals("courier01", again.actionGetLoginAccount());
        assertEquals("tok-1", again.actionGetLoginToken());
        assertEquals("secret", again.actionGetLoginPwd());
        assertTrue(again.actionGetLoginSaveAccountState());
        // The user id is read through AppPreferences rather than through the bridge.
        assertEquals("uuid-9", AppPreferences.getInstance(activity).getBuserUuid());
    }

    @Test
    public void firstLoginFlagTurnsOffOnlyOnZero() throws Exception {
        WebJsBridge page = TestPage.bridge(TestPage.start());
        assertEquals("1", page.actionGetFirstLoginState());
        page.actionUpdateFirstLoginState("0");
        assertEquals("0", page.actionGetFirstLoginState());
        // An empty value sets the flag back to "1", so only "0" is shown switching it off.
        page.actionUpdateFirstLoginState("");
        assertEquals("1", page.actionGetFirstLoginState());
    }

    @Test
    public void keyValueStoreGivesBackWhatWasSaved() throws Exception {
        WebJsBridge page = TestPage.bridge(TestPage.start());
        assertTrue(page.actionSaveDataToApp("cart", "{\"n\":2}"));
        assertEquals("{\"n\":2}", page.actionGetDataFromApp("cart"));
        // A key that was never saved gives null, not an empty string.
        assertNull(page.actionGetDataFromApp("missing"));
    }

    @Test
    public void deviceInfoComesFromTheManifestAndBuild() throws Exception {
        WebJsBridge page = TestPage.bridge(TestPage.start());
        // The version name and version code are joined by '&': "1.0.0" and 1 give "1.0.0&1".
        assertEquals("1.0.0&1", page.actiongetAppVersion());
        assertEquals(Build.BRAND, page.actionGetPhoneBrand());
        assertTrue(page.actionGetSystemInfo().contains(Build.VERSION.RELEASE));
    }
}
