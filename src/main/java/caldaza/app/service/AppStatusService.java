/*
 * Runs a background service that keeps one WebSocket connection to a server, pushes the device's
 * location over it, and plays alert sounds when the server pushes order prompts. onStartCommand
 * reads a token, a socket address, a uuid and location timing from the start intent. On a new
 * token it calls connectSocket and then startLocating, then puts the service in the foreground
 * with the notification built in onCreate. Fixes arrive in handleLocation, which records them and
 * sends them on the socket, while server messages arrive in onMessage, which picks one of three
 * MediaPlayer instances by message type. The stopping flag, set in onDestroy, tells onClose
 * whether to reconnect or give up.
 */
package caldaza.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.opensdk.utils.Log;

import coords.Coordinate;

import geo.LocationRecorder;

import java.net.URI;
import java.util.Map;

import caldaza.app.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class AppStatusService extends Service
{
    /**
     * Players for the three prompt sounds: created in onCreate, created again lazily in onMessage
     * after an error or release, and released in onDestroy.
     */
    private MediaPlayer newOrderPlayer;
    private MediaPlayer cancelOrderPlayer;
    private MediaPlayer reDispatchPlayer;
    private NotificationManager notificationManager;
    /**
     * Non-null once startLocating has run; onStartCommand checks it so a later token does not set
     * up the socket and location a second time.
     */
    private AMapLocationClient locationClient;
    /**
     * The one connection used by connectSocket, handleLocation, sendJson and onTaskRemoved; while
     * it is null, connectSocket builds a new client.
     */
    private WebSocketClient socketClient;
    /**
     * Set only in onDestroy; onClose reads it to choose between reconnecting and closing for good.
     */
    private boolean stopping;
    /**
     * Token from the latest start intent. A change starts setup in onStartCommand, the value goes
     * into every location message, and null makes handleLocation stop locating.
     */
    private String token;
    /**
     * Kept so onTaskRemoved can send the quit message with the same uuid the connect messages
     * used.
     */
    private String buserUuid;
    private Notification notification;

    //连接到长连接
    private void connectSocket(String uri, final String uuid)
    {
        // With no client yet, builds one, adds the handshake headers and connects blocking. With
        // an existing client, it only reconnects when that client is closing or closed, and does
        // nothing while it is open or still connecting.
        if (socketClient == null) {
            try {
                Log.d("JKDMSG", "socket连接地址" + uri);
                // The anonymous client captures uuid, so every connect message, including those
                // sent on reconnect from onClose, carries the uuid of the first call.
                socketClient = new WebSocketClient(new URI(uri)) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {//连上就发送连接消息
                        Log.d("JKDMSG", "连上socket了!");
                        // Registers this connection under uuid; the same text is sent again after
                        // each connect or reconnect below.
                        socketClient.send("{\"buser_uuid\": \"" + uuid + "\", \"action\": \"connect_telphone_record\"}");
                    }

                    @Override
                    public void onError(Exception ex) {
                    }

                    @Override
                    public void onMessage(String data) {
                        Log.d("JKDMSG", "收到了一个socket消息: " + data);
                        // The data field is turned to its string form and parsed again, so it can
                        // arrive either as a nested object or as a JSON string.
                        Map<String, Object> rmap = JSON.parseObject(data);
                        // Any code other than 200 drops the message without playing a sound.
                        if((Integer)rmap.get("code") != 200)return;
                        Map<String, Object> pushMap = JSON.parseObject(rmap.get("data").toString());
                        String type = (String) pushMap.get("type");
                        // Types with no case here fall out of the switch and are ignored.
                        switch (type) {
                            case "new_order_prompt":
                                // Lazily creates the player again when onDestroy has released it
                                // and set it to null.
                                if (newOrderPlayer == null) {
                                    newOrderPlayer = MediaPlayer.create(getApplicationContext(), R.raw.prompt);
                                }
                                // If a player errors, the listener releases it and swaps in a fresh instance for
                                // the next prompt. Returning false lets the framework also call
                                // the completion listener.
                                newOrderPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                                {
                                    @Override
                                    public boolean onError(MediaPlayer player, int what, int extra)
                                    {
                                        player.release();
                                        newOrderPlayer = MediaPlayer.create(getApplicationContext(), R.raw.prompt);
                                        return false;
                                    }
                                });
                                try {
                                // A prompt that is already playing is not restarted, so a burst of
                                // messages plays the sound once rather than overlapping.
                                if (!newOrderPlayer.isPlaying()) {
                                    newOrderPlayer.start();
                                }
                                }
                                catch (Exception e)
                                {
                                    // A player in an illegal state throws on start; it is released and a
                                    // new instance is created and played once. A second failure propagates out
                                    // of onMessage.
                                    newOrderPlayer.release();
                                    newOrderPlayer = MediaPlayer.create(getApplicationContext(), R.raw.prompt);
                                    if (!newOrderPlayer.isPlaying()) {
                                        newOrderPlayer.start();
                                    }
                                }
                                break;
                            case "cancel_order_prompt":
                                // Same lazy creation, error-listener swap and single retry as the
                                // new-order branch, using the cancel sound.
                                if (cancelOrderPlayer == null) {
                                    cancelOrderPlayer = MediaPlayer.create(getApplicationContext(), R.raw.order_cancel);
                                }
                                cancelOrderPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                                {
                                    @Override
                                    public boolean onError(MediaPlayer player, int what, int extra)
                                    {
                                        player.release();
                                        cancelOrderPlayer = MediaPlayer.create(getApplicationContext(), R.raw.order_cancel);
                                        return false;
                                    }
                                });
                                try {
                                if (!cancelOrderPlayer.isPlaying()) {
                                    cancelOrderPlayer.start();
                                }
                                }
                                catch (Exception e)
                                {
                                    cancelOrderPlayer.release();
                                    cancelOrderPlayer = MediaPlayer.create(getApplicationContext(), R.raw.order_cancel);
                                    if (!cancelOrderPlayer.isPlaying()) {
                                        cancelOrderPlayer.start();
                                    }
                                }
                                break;
                            case "re_dispatch_order_prompt":
                                // Same handling as the other prompt branches, using the
                                // re-dispatch sound.
                                if (reDispatchPlayer == null) {
                                    reDispatchPlayer = MediaPlayer.create(getApplicationContext(), R.raw.order_re_dispatch);
                                }
                                reDispatchPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                                {
                                    @Override
                                    public boolean onError(MediaPlayer player, int what, int extra)
                                    {
                                        player.release();
                                        reDispatchPlayer = MediaPlayer.create(getApplicationContext(), R.raw.order_re_dispatch);
                                        return false;
                                    }
                                });
                                try {
                                if (!reDispatchPlayer.isPlaying()) {
                                    reDispatchPlayer.start();
                                }
                                }
                                catch (Exception e)
                                {
                                    reDispatchPlayer.release();
                                    reDispatchPlayer = MediaPlayer.create(getApplicationContext(), R.raw.order_re_dispatch);
                                    if (!reDispatchPlayer.isPlaying()) {
                                        reDispatchPlayer.start();
                                    }
                                }
                                break;
                            case "update_app":
                                // Only looks up and logs the installed versionCode; nothing is
                                // downloaded or installed here.
                                PackageManager packageManager = getPackageManager();
                                PackageInfo packageInfo = null;
                                try {
                                    packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                Log.d("JKDMSG", "current_version = " + packageInfo.versionCode);
                                return;
                        }
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        // When stopping is false, the client reconnects in place and sends the
                        // connect message again; any failure during this is swallowed.
                        if (!stopping) {
                            try {
                                Log.d("JKDMSG", "尝试重连socket!");
                                socketClient.reconnectBlocking();
                                socketClient.send("{\"buser_uuid\": \"" + uuid + "\", \"action\": \"connect_telphone_record\"}");
                            } catch (Exception e) {
                            }
                        } else {
                            Log.d("JKDMSG", "退出socket连接!");
                            socketClient.close();
                        }
                    }
                };
                // A new client starts in this state, so the headers are added before the handshake
                // that connectBlocking performs.
                if (socketClient.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                    PackageManager packageManager = getPackageManager();
                    String appVersionName = "unknown";
                    try {
                        // versionName falls back to "unknown" when the package lookup fails, so
                        // the User-Agent header is still sent.
                        appVersionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    socketClient.addHeader("User-Agent", "JKD-APP-" + appVersionName);
                    // The token goes out only as a handshake header here, so a later token change
                    // in onStartCommand does not reach this header.
                    socketClient.addHeader("Jkdauth", token);
                    // If the connection does not open, the send below throws and control passes to
                    // the catch.
                    socketClient.connectBlocking();
                    socketClient.send("{\"buser_uuid\": \"" + uuid + "\", \"action\": \"connect_telphone_record\"}");
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                // A missing or malformed address fails the same way on every try, so it is not retried.
                if (socketClient == null) {
                    return;
                }
                try {
                    // Waits 3 s and then calls itself. Because socketClient is now set, that call
                    // takes the reconnect branch instead of building another client.
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
                connectSocket(uri, uuid);
            }
        } else {
            // Clients that are open or still connecting are left alone, so repeated calls do not
            // start a second connection.
            if (socketClient.getReadyState().equals(ReadyState.CLOSING) || socketClient.getReadyState().equals(ReadyState.CLOSED)) {
                try {
                    socketClient.reconnectBlocking();
                    socketClient.send("{\"buser_uuid\": \"" + uuid + "\", \"action\": \"connect_telphone_record\"}");
                } catch (Exception e) {
                }
            }
        }
    }

    //开始定位
    private void startLocating(long interval, long timeout) throws Exception
    {
        // Only the first call configures and starts the client; later calls return without
        // applying new interval or timeout values.
        if (locationClient == null) {
            // This constructor can throw, which is why the method declares Exception;
            // onStartCommand rethrows it as unchecked.
            locationClient = new AMapLocationClient(getApplicationContext());
            //设置定位参数
            AMapLocationClientOption mOption = new AMapLocationClientOption();
            mOption.setNeedAddress(false);
            //设置定位间隔
            mOption.setInterval(interval);
            mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mOption.setNeedAddress(true);
            mOption.setMockEnable(false);
            mOption.setHttpTimeOut(timeout);
            //设置定位参数
            locationClient.setLocationOption(mOption);
            // 定位监听

            locationClient.setLocationListener(this::handleLocation);
            // Fixes are delivered to handleLocation at each interval until stopLocation is called
            // in handleLocation or onDestroy.
            locationClient.startLocation();
        }
    }

    private void sendJson(JSONObject json)
    {
        // Reads socketClient when the sending thread runs, so it uses whichever client the field
        // holds at that moment.
        socketClient.send(json.toString());
    }

    private void handleLocation(AMapLocation location)
    {

        // A null token stops further fixes, but the current fix still goes through the checks
        // below.
        if (token == null) {
            locationClient.stopLocation();
        }
        if (socketClient != null) {
            try {
                if (socketClient.isOpen()) {
                    // Only fixes with error code 0 are recorded and pushed.
                    if (location.getErrorCode() == 0) {
                        double latitude = location.getLatitude();//获取纬度
                        double longitude = location.getLongitude();//获取经度
                        Coordinate latLng = new Coordinate();
                        latLng.setLatitude(latitude);
                        latLng.setLongitude(longitude);
                        // Fixes are recorded locally only on this open-socket path, so fixes that
                        // arrive while disconnected are neither recorded nor sent.
                        LocationRecorder.record(getApplicationContext(), latLng, "GPS");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "push_worker_location");
                        jsonObject.put("token", token);
                        jsonObject.put("latitude", latitude);
                        jsonObject.put("longitude", longitude);
                        // Sending runs on its own daemon thread rather than inside the location
                        // callback.
                        Thread thread = new Thread(() -> sendJson(jsonObject));
                        thread.setDaemon(true);
                        thread.start();
                    }
                } else {
                    //socket当前不能发送数据
                    if (socketClient.getReadyState().equals(ReadyState.CLOSING) || socketClient.getReadyState().equals(ReadyState.CLOSED)) {
                        // The reconnect blocks the location callback until it finishes. No connect
                        // message is sent here because onOpen sends one when the connection opens.
                        socketClient.reconnectBlocking();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding returns a plain Binder with no methods, so a client can bind but gets no
        // interface to the service.
        return new Binder();
    }

    @Override
    public void onCreate()
    {
        Toast.makeText(getApplicationContext(),getString(R.string.app_name)+"正在后台运行，退出登录可以退出后台运行",Toast.LENGTH_LONG).show();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id here must match the id passed to Notification.Builder below, or the
        // notification would have no channel.
        NotificationChannel notificationChannel = new NotificationChannel("后台监听", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent updateIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the app's launch activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, updateIntent, PendingIntent.FLAG_IMMUTABLE);

        // Built once here, but shown only when onStartCommand calls startForeground.
        notification = new Notification.Builder(getApplicationContext(), "后台监听")
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(getString(R.string.app_name) + "正在运行")
                .setContentText("退出登录可退出后台运行")
                .setContentIntent(pendingIntent)
                .build();
        //初始化声音
        newOrderPlayer = MediaPlayer.create(getApplicationContext(), R.raw.prompt);
        cancelOrderPlayer = MediaPlayer.create(getApplicationContext(), R.raw.order_cancel);
        reDispatchPlayer = MediaPlayer.create(getApplicationContext(), R.raw.order_re_dispatch);
    }

    @Override
    public void onDestroy()
    {
        // The players are released and set to null, so a later socket message creates new ones
        // instead of using released instances.
        if (cancelOrderPlayer != null) {
            cancelOrderPlayer.release();
            cancelOrderPlayer = null;
        }
        if (newOrderPlayer != null) {
            newOrderPlayer.release();
            newOrderPlayer = null;
        }
        if (reDispatchPlayer != null) {
            reDispatchPlayer.release();
            reDispatchPlayer = null;
        }
        if (locationClient != null) {
            // stopping must be true before socketClient.close() below so that onClose takes the
            // closing branch instead of reconnecting; it is set only when locating had started.
            stopping = true;
            locationClient.stopLocation();
            locationClient = null;
        }
        if (socketClient != null) {
            socketClient.close();
            // Setting the field to null makes a later connectSocket build a new client.
            socketClient = null;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent comes from a sticky restart after the process was killed. With no token to
        // reuse, the service stops and asks not to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String token = intent.getStringExtra("token");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (token != null) {
            // Repeating the same token does nothing, so extra start calls neither rebuild the
            // socket nor call startForeground again.
            if (!token.equals(this.token)) {
                this.token = token;
                // The socket and location are set up only for the first token; a later new token
                // just replaces this.token, which the next location message carries.
                if (locationClient == null) {
                    String uri = intent.getStringExtra("location_uri");
                    String uuid = intent.getStringExtra("buser_uuid");
                    buserUuid = uuid;
                    // Missing extras default both interval and timeout to 0.
                    long interval = intent.getLongExtra("interval", 0);
                    long timeout = intent.getLongExtra("timeout", 0);
                    connectSocket(uri, uuid);
                    try {
                        startLocating(interval, timeout);
                    } catch (Exception e) {
                        // If creating the location client fails, the exception is rethrown
                        // unchecked and startForeground is not reached.
                        throw new RuntimeException(e);
                    }
                }
                startForeground(1111, notification);
            }
        } else {
            // An intent without a token stops the service, and onDestroy then releases its
            // resources.
            stopSelf();
        }
        // START_STICKY asks the system to restart the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.d("JKDMSG", "onTaskRemoved");
        Log.d("JKDMSG",socketClient!=null?"socket not close":"socket closed");
        try{
            if(socketClient!=null) {
                // Tells the server that this uuid has left, using the uuid saved in
                // onStartCommand, before closing the connection.
                socketClient.send("{\"buser_uuid\": \"" + buserUuid + "\", \"action\": \"quit_telphone_record\"}");
                socketClient.close();
                socketClient=null;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onTaskRemoved(rootIntent);
    }

}
