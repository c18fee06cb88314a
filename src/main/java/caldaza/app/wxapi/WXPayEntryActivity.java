package caldaza.app.wxapi;

/**
 * 微信支付回调：与 WXEntryActivity 一样处理微信的回应（支付结果）
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
