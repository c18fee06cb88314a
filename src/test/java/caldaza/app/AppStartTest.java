package caldaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import caldaza.app.activity.JKDApp;

/**
 * Starts the app as Android does: the manifest's launcher activity, with JKDApp as the application;
 * prints what it then shows. `mvn -B -q test -Dtest=AppStartTest` is the app's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** A fresh start of the app's process: no AppPreferences instance or FileProvider root is left from a run before. */
    static Activity launch() throws Exception {
        // The static AppPreferences instance would otherwise keep the context of an earlier run.
        cleanup.ResourceCleaner.release();
        // FileProvider caches its path roots in a static map. Clearing it makes roots resolve
        // against this run's files dir. The lookup depends on the private field name "sCache".
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Takes the launcher from the manifest instead of naming a class, so the test follows
        // manifest changes.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("caldaza.app");
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherShowsTheBundledPageWithTheBridge() throws Exception {
        Activity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        System.out.println(activity.getApplication().getClass().getName() + " started " + activity.getClass().getName()
                + "; page " + shadowOf(webView).getLastLoadedUrl() + "; bridge \"Android\" = " + bridge.getClass().getName());
        assertEquals(JKDApp.class, activity.getApplication().getClass());
        // With appPurpose 0 the bundled page loads, per AppConfig.
        assertEquals("file:///android_asset/javascript.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertNotNull(activity.findViewById(R.id.titleLayout));
        assertNotNull(activity.findViewById(R.id.snackLayout));
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("jsBridge");
        field.setAccessible(true);
        // The object exposed as "Android" must be the activity's own jsBridge instance.
        assertSame(field.get(activity), bridge);
    }
}
