package server;

/**
 * 服务地址，均可用系统属性设置
 */
public class ServerConfig {
    /**
     * H5 应用地址（caldaza.mainUrl）
     */
    public static String mainUrl = System.getProperty("caldaza.mainUrl", "file:///android_asset/javascript.html");
    /**
     * 状态中心长连接地址（caldaza.statusCenterUrl）
     */
    public static String statusCenterUrl = System.getProperty("caldaza.statusCenterUrl", "wss://status-center.example/wbs/center");
}
