/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent pass the incoming intent to the shared
 * IWXAPI from JKDApp, and the SDK calls back into onResp. onResp writes the outcome to
 * AppPreferences as a value plus a pending flag that marks a result as waiting, then finishes the
 * activity. Responses of other types are not stored but still finish it.
 */
package caldaza.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import caldaza.app.activity.JKDApp;
import prefs.AppPreferences;

/**
 * 微信回调：登录保存授权码（失败或取消为空），支付保存支付结果，均由 MainAct.onResume 回传给H5
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((JKDApp) getApplication()).getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest callback intent instead of the
        // one the reused instance was first created with.
        setIntent(intent);
        ((JKDApp) getApplication()).getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The response is cast to SendAuth.Resp only when errCode is ERR_OK, the one case
            // where its code is read.
            String code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : "";
            AppPreferences.getInstance(this).setWxLoginResult(code);
            AppPreferences.getInstance(this).setWxLoginResultPending(true);
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Any errCode other than ERR_OK or ERR_USER_CANCEL, for example ERR_COMM, keeps this
            // failure text.
            String result = "支付失败";
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                result = "支付成功";
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                result = "支付取消";
            }
            AppPreferences.getInstance(this).setWxPayResult(result);
            AppPreferences.getInstance(this).setWxPayResultPending(true);
        }
        finish();
    }
}
