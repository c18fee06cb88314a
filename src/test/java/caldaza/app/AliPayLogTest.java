/*
 * Robolectric tests that start MainAct through TestPage and call its WebJsBridge as the page
 * would. They check an Alipay payment without network, log lines written and read back, and log
 * uploads to an ObjectStorageServer on a local port. Results are read from the last JavaScript
 * sent or the last URL loaded, waiting through await where the work finishes on another thread.
 */
package caldaza.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import app.webbridge.WebJsBridge;
import caldaza.app.activity.MainAct;
import standin.ObjectStorageServer;

/** Alipay's answer and the app's log (write, read, upload) as the page drives them. */
@RunWith(RobolectricTestRunner.class)
public class AliPayLogTest {
    /**
     * Runs pending main-looper tasks every 50 ms until js returns text containing mark or 30 s
     * pass. It then returns the latest value either way, so a timeout shows up as an assertion
     * mismatch rather than an exception.
     */
    static String await(Supplier<String> js, String mark) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(getMainLooper()).idle();
            if (String.valueOf(js.get()).contains(mark)) break;
        }
        return js.get();
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is released when the socket closes. A
     * later connection to it is refused unless a server is started there.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void aliPayReachesThePageAsFailedOffline() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        MainAct a = TestPage.start();
        // With no reachable Alipay service the result is expected to reach the page as FAILED, the
        // value AliPayHelper sends for any status other than "9000".
        TestPage.bridge(a).actionAliPay("app_id=2021000000000000&biz_content={}&sign=x");
        assertEquals("javascript:onAliPayResult('FAILED')", await(() -> TestPage.lastJs(a), "onAliPayResult"));
    }

    @Test
    public void logLinesAreWrittenAndReadBackAndEmptyContentIsSkipped() throws Exception {
        WebJsBridge b = TestPage.bridge(TestPage.start());
        // Before any write the log reads as "", the value LogFileUtil returns for a missing file.
        assertEquals("", b.actionReadLogContentFromApp());
        b.actionWriteLogToApp("10:00:01", "登录成功");
        // The line with empty content is expected to be skipped; the read-back holds only the
        // first and third lines, each as "timer content\n".
        b.actionWriteLogToApp("10:00:02", "");
        b.actionWriteLogToApp("10:00:03", "order 42");
        assertEquals("10:00:01 登录成功\n10:00:03 order 42\n", b.actionReadLogContentFromApp());
    }

    @Test
    public void logUploadReachesTheStorageAndFailuresReachThePage() throws Exception {
        MainAct a = TestPage.start();
        WebJsBridge b = TestPage.bridge(a);
        Supplier<String> url = () -> shadowOf(TestPage.webView(a)).getLastLoadedUrl();
        // This upload runs before any log line exists, so it fails at once with "没有日志" and the
        // check needs no waiting.
        b.actionUploadRecentLogs("http://127.0.0.1:" + freePort(), "bucket", "id", "secret");
        assertEquals("javascript:onUploadLogResult(false, \"没有日志\")", url.get());
        b.actionWriteLogToApp("10:00:01", "upload me");
        int port = freePort();
        ObjectStorageServer server = new ObjectStorageServer(port);
        server.start();
        try {
            b.actionUploadRecentLogs("http://127.0.0.1:" + port, "bucket", "id", "secret");
            // The object name must be logs/caldaza.app_ followed by 8 digits, an underscore, 6
            // digits and .log. In the JavaScript string the slash appears escaped as \/.
            Matcher m = Pattern.compile("javascript:onUploadLogResult\\(true, \"logs\\\\/(caldaza\\.app_\\d{8}_\\d{6}\\.log)\"\\)")
                    .matcher(await(url, "(true"));
            assertTrue(url.get(), m.matches());
            // The server keeps each upload under /bucket/ plus the object name, and its body must
            // equal the single line written.
            assertEquals("10:00:01 upload me\n", new String(server.objects.get("/bucket/logs/" + m.group(1)), StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
        // After stop, a newly chosen free port refuses connections, so the client error is
        // expected to reach the page as a false result with a quoted message.
        b.actionUploadRecentLogs("http://127.0.0.1:" + freePort(), "bucket", "id", "secret");
        assertTrue(url.get(), await(url, "(false").startsWith("javascript:onUploadLogResult(false, \""));
    }
}
