package config;

/**
 * 应用配置
 */
public class AppConfig {
    /**
     * 页面来源：1、2 加载 ServerConfig.mainUrl，其他值加载内置页面 javascript.html
     */
    public static int appPurpose = 0;
    /**
     * 微信开放平台的 AppID（系统属性 caldaza.wxAppId）
     */
    public static String wxAppId = System.getProperty("caldaza.wxAppId", "wx0000000000000000");
}
