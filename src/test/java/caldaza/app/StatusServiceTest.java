/*
 * Tests the location service and AppStatusService's websocket link to a local StatusCenterServer,
 * which puts each event it sees into a line queue. startService binds a free port, starts the
 * server, points ServerConfig at it and drives the page through token, user id, client start and
 * permission 1004. It then builds the service from the intent that was started and reads the
 * handshake lines, so every test begins with the queue empty. fix moves the main looper forward
 * and simulates a GPS fix, which the services pick up.
 */
package caldaza.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.webbridge.WebJsBridge;
import caldaza.app.activity.MainAct;
import caldaza.app.service.AppStatusService;
import caldaza.app.service.LocationService;
import server.ServerConfig;
import standin.StatusCenterServer;

/** Location (actionStartLocation, getLocationData) and the status service against a stand-in status center. */
@RunWith(RobolectricTestRunner.class)
public class StatusServiceTest {
    /**
     * Once connected, the server reports the handshake with the app's User-Agent and the saved
     * token "tk" as its auth header.
     */
    static final String OPEN = "open User-Agent=JKD-APP-1.0.0 Jkdauth=tk";
    static final String FIX = "{\"latitude\":31.25,\"longitude\":121.5}";
    /**
     * Compared as exact text, spacing included; startService expects it twice on each connection.
     */
    static final String CONNECT = "{\"buser_uuid\": \"u1\", \"action\": \"connect_telphone_record\"}";
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = app.getSystemService(LocationManager.class);
    StatusCenterServer server;
    WebJsBridge page;
    int port;

    @After
    public void stopServer() throws Exception {
        // Only tests that called startServer have a server to stop.
        if (server != null) server.stop(1000);
    }

    void fix(double lat, double lng) {
        // Moving the clock forward five seconds, the asserted request interval, lets the next
        // simulated fix count as a new update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is stamped with the current elapsed realtime so it reads as fresh.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String next() throws Exception {
        // Waits up to 10 s and returns null on timeout, so a missing line fails an assertion
        // instead of blocking the test.
        return server.lines.poll(10, SECONDS);
    }

    void startServer() throws Exception {
        server = new StatusCenterServer(port);
        server.start();
        // The first line announces that the server is listening; waiting for it makes sure the
        // port is bound before the client connects.
        assertTrue(next().startsWith("listening"));
    }

    ServiceController<AppStatusService> startService() throws Exception {
        // Binding port 0 gets a free port, and the socket is closed right away so the server can
        // take that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        startServer();
        ServerConfig.statusCenterUrl = "ws://127.0.0.1:" + port;
        MainAct act = TestPage.start();
        page = TestPage.bridge(act);
        page.actionSaveLoginToken("tk");
        page.actionSetBuserUUID("u1");
        page.actionStartWebSocketClient("x");
        TestPage.answerPermissions(act, 1004, true);
        // Robolectric records a started service but does not run it, so the test builds
        // AppStatusService itself from the recorded intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AppStatusService.class.getName(), intent.getComponent().getClassName());
        ServiceController<AppStatusService> c = Robolectric.buildService(AppStatusService.class, intent).create().startCommand(0, 1);
        // The service must be in the foreground with notification id 1111.
        assertEquals(1111, shadowOf(c.get()).getLastForegroundNotificationId());
        // Connecting sends the handshake and then two identical connect messages; later reads
        // depend on all three being taken here.
        assertEquals(OPEN, next());
        assertEquals(CONNECT, next());
        assertEquals(CONNECT, next());
        return c;
    }

    @Test
    public void locationIsRecordedAndReadBackAsJson() throws Exception {
        MainAct act = TestPage.start();
        page = TestPage.bridge(act);
        // Before any fix the bridge returns the string "null", not an empty value.
        assertEquals("null", page.getLocationData());
        page.actionStartLocation();
        // Location needs permission code 1003; granting it starts LocationService.
        TestPage.answerPermissions(act, 1003, true);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), intent.getComponent().getClassName());
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        // The service asks the GPS provider for updates every 5000 ms.
        assertEquals(5000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        fix(31.25, 121.5);
        assertEquals(FIX, page.getLocationData());
        page.actionStopLocation();
        assertEquals(intent.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        c.destroy();
        // Destroying the service must remove every GPS request.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void pushesPlayTheirSounds() throws Exception {
        // Every data source gets a 100 ms duration and no preparation delay, so the players can
        // prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        AppStatusService service = startService().get();
        for (String[] c : new String[][] {{"new_order_prompt", "newOrderPlayer"},
                {"cancel_order_prompt", "cancelOrderPlayer"}, {"re_dispatch_order_prompt", "reDispatchPlayer"}}) {
            server.push(c[0]);
            Field f = AppStatusService.class.getDeclaredField(c[1]);
            f.setAccessible(true);
            ShadowMediaPlayer player = shadowOf((MediaPlayer) f.get(service));
            // The push arrives on the socket's thread, so the test polls up to 200 × 50 ms, ten
            // seconds, for the player to reach STARTED.
            for (int i = 0; i < 200 && player.getState() != ShadowMediaPlayer.State.STARTED; i++) Thread.sleep(50);
            assertEquals(c[0], ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }

    @Test
    public void withoutAnAddressTheServiceRunsWithoutTheSocket() throws Exception {
        Intent intent = new Intent(app, AppStatusService.class).putExtra("token", "tk").putExtra("buser_uuid", "u1");
        AppStatusService service = Robolectric.buildService(AppStatusService.class, intent).create().get();
        // onStartCommand runs on a daemon thread with a 20 s limit, so a start that blocks fails
        // the test instead of hanging it.
        FutureTask<Integer> start = new FutureTask<>(() -> service.onStartCommand(intent, 0, 1));
        Thread starter = new Thread(start);
        starter.setDaemon(true);
        starter.start();
        start.get(20, SECONDS);
        assertEquals(1111, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void fixesReachTheServerAndTheServiceReconnects() throws Exception {
        startService();
        fix(31.25, 121.5);
        // A fix goes to the server as push_worker_location with the token and coordinates, and is
        // also stored for getLocationData.
        assertEquals("{\"action\":\"push_worker_location\",\"token\":\"tk\",\"latitude\":31.25,\"longitude\":121.5}", next());
        assertEquals(FIX, page.getLocationData());
        server.stop(1000);
        Thread.sleep(500);
        // The server comes back on the same port after half a second; each round then moves time
        // forward, sends a fix and waits 500 ms, up to 20 rounds, until the service's new
        // handshake shows up.
        startServer();
        String open = null;
        for (int i = 0; i < 20 && open == null; i++) {
            fix(31.5, 121.75);
            open = server.lines.poll(500, MILLISECONDS);
        }
        assertEquals(OPEN, open);
        assertEquals(CONNECT, next());
    }

    @Test
    public void stopClosesTheSocketAndTaskRemovalSaysQuit() throws Exception {
        ServiceController<AppStatusService> c = startService();
        page.actionStopWebSocketClient();
        // Stopping the client from the page stops the service, and destroying it makes the server
        // see the socket close.
        assertEquals(c.getIntent().getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        c.destroy();
        assertTrue(next().startsWith("close "));
        // A service rebuilt from the same intent connects again with the same handshake.
        AppStatusService again = Robolectric.buildService(AppStatusService.class, c.getIntent()).create().startCommand(0, 1).get();
        assertEquals(OPEN, next());
        assertEquals(CONNECT, next());
        assertEquals(CONNECT, next());
        again.onTaskRemoved(null);
        // The quit message and the close can arrive in either order, so both lines are read and
        // checked with contains.
        String seen = next() + "\n" + next();
        assertTrue(seen, seen.contains("{\"buser_uuid\": \"u1\", \"action\": \"quit_telphone_record\"}") && seen.contains("close "));
    }
}
