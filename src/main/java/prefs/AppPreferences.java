/*
 * Stores app settings in the private SharedPreferences file "app_prefs" through one shared
 * instance. Arbitrary Serializable objects go as Base64 text into the separate file "app_data"
 * through the static saveData and getData. Typed getters fall back to "" for strings and to fixed
 * defaults for flags. Setters write with apply(). The WeChat login and pay entries each pair a
 * value with a pending flag, so WXEntryActivity can leave a result for a later reader.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 应用本地存储（SharedPreferences）
 */
public class AppPreferences {
    private static final String NAME = "app_prefs";
    private static final String DATA_NAME = "app_data";
    /**
     * Created by the first getInstance call and cleared by releaseInstance; the instance methods
     * all use it through sp.
     */
    private static AppPreferences instance;
    private final SharedPreferences sp;

    private AppPreferences(Context context) {
        this.sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling this at first use cannot create two instances. The
     * Context passed on the first call is the one that opens the file.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * 释放持有界面的实例，下次 getInstance 重新创建
     */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    private String getString(String key) {
        // A missing key reads as "", so callers cannot tell an unset value from a stored empty
        // string.
        return sp.getString(key, "");
    }

    private void putString(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after the write already sees the new value.
        sp.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public String getLoginAccount() { return getString("login_account"); }

    public void setLoginAccount(String account) { putString("login_account", account); }

    public String getLoginToken() { return getString("login_token"); }

    public void setLoginToken(String token) { putString("login_token", token); }

    public String getLoginPwd() { return getString("login_pwd"); }

    public void setLoginPwd(String pwd) { putString("login_pwd", pwd); }

    public boolean getSaveAccountState() { return sp.getBoolean("save_account_state", false); }

    public void setSaveAccountState(boolean state) { putBoolean("save_account_state", state); }

    /**
     * Defaults to true, so a fresh install counts as a first login until setFirstLoginState(false)
     * is called.
     */
    public boolean isFirstLogin() { return sp.getBoolean("first_login", true); }

    public void setFirstLoginState(boolean first) { putBoolean("first_login", first); }

    public String getBuserUuid() { return getString("buser_uuid"); }

    public void setBuserUUID(String uuid) { putString("buser_uuid", uuid); }

    public String getRegistrationId() { return getString("registration_id"); }

    public void setRegistrationId(String id) { putString("registration_id", id); }

    public String getWxLoginResult() { return getString("wx_login_result"); }

    public void setWxLoginResult(String code) { putString("wx_login_result", code); }

    public boolean isWxLoginResultPending() { return sp.getBoolean("wx_login_pending", false); }

    public void setWxLoginResultPending(boolean pending) { putBoolean("wx_login_pending", pending); }

    public String getWxPayResult() { return getString("wx_pay_result"); }

    public void setWxPayResult(String result) { putString("wx_pay_result", result); }

    public boolean isWxPayResultPending() { return sp.getBoolean("wx_pay_pending", false); }

    public void setWxPayResultPending(boolean pending) { putBoolean("wx_pay_pending", pending); }

    /**
     * 保存任意可序列化的对象
     */
    public static void saveData(Context context, Object data, String key) {
        try {
            // Each call serializes the object with Java serialization into memory and then stores
            // it as Base64 with NO_WRAP, so the saved text has no line breaks.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            // Closing the stream flushes the buffered serialization data before bytes are taken
            // from bos.
            oos.close();
            context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE).edit()
                    .putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // Any failure, for example an object that is not Serializable
            // (NotSerializableException), is rethrown as IllegalArgumentException naming the key.
            throw new IllegalArgumentException("无法保存数据: " + key, e);
        }
    }

    /**
     * 读取 saveData 保存的对象，不存在时返回 null
     */
    public static Object getData(Context context, String key) {
        String value = context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE).getString(key, null);
        if (value == null) return null;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            return ois.readObject();
        } catch (Exception e) {
            // Bad Base64 (an IllegalArgumentException from decode), a class that no longer matches
            // the stored bytes, or corrupt data also gives null, the same answer as a missing key.
            return null;
        }
    }
}
