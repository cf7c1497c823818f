/*
 * Receives callbacks from the WeChat SDK and turns a successful authorization into an app login.
 * onResp takes the one-time auth code and passes it to weixinlogin, which posts it to the login
 * endpoint. When the reply has code "0", weixinlogin stores the user info and token, then calls
 * getMallInfo, which stores the mall account and closes LoginActivity. The activity finishes
 * straight after onResp, and both requests finish later in their OkHttp callbacks. Network errors
 * are ignored, and a non-zero server code only shows the server's msg as a toast.
 */
package com.belberix.inpar.user.wxapi;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.umeng.weixin.callback.WXCallbackActivity;
import com.belberix.inpar.user.MyApplication;
import com.belberix.inpar.user.bean.user.UserInfo;
import com.belberix.inpar.user.bean.user.UserMallInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends WXCallbackActivity implements IWXAPIEventHandler {

    public static final String TAG = WXEntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent parses the intent that WeChat delivered and calls onReq or onResp on this
        // handler.
        MyApplication.mWxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "onReq: " + baseReq.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onReq: " + resp.errCode + resp.errStr);
        // Only authorization responses are handled; any other response type, and any auth error or
        // cancel, falls through to finish.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:

                        // A COMMAND_SENDAUTH response is a SendAuth.Resp, whose code is exchanged
                        // by the server for the user's login.
                        String code = ((SendAuth.Resp) resp).code;
                        Log.i(TAG, "onResp: auth code received");
                        weixinlogin(code);


                        break;
                    default:
                        break;
                }
                break;
        }
        // Runs for every response, before either network reply arrives, so the callbacks rely on
        // getBaseContext and getApplicationContext rather than on the activity staying open.
        finish();
    }

    public void weixinlogin(String code) {
        OkHttpUtils
                .post()
                .url(FinalData.WECHAT_Login)
                .addParams("acccode", FinalData.Acccode)
                .addParams("req.code", code)
                .headers(ActivityUtil.getHeaders(getBaseContext()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        Log.i(TAG, "onResponse");

                        Gson gson = new Gson();

                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            // Only the string "0" means success. A missing code becomes "" and
                            // takes the error branch, which toasts msg, or an empty text when msg
                            // is absent too.
                            if ("0".equals(code)) {

                                String target = object.optString("target", "");
                                String token = object.optString("token", "");

                                // target holds the user object as a JSON string, which Gson parses
                                // into UserInfo.
                                UserInfo user = gson.fromJson(target, UserInfo.class);

                                UserUtil.saveUserInfo(getBaseContext(), user);
                                UserUtil.saveToken(getBaseContext(), token);

                                // Chained here so the mall request is made only after a successful
                                // login has been saved.
                                getMallInfo(getBaseContext());

                            } else {
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only logged, with no message to
                            // the user.
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void getMallInfo(final Context context) {

        OkHttpUtils
                .post()
                .url(FinalData.MALL_Login)
                .addParams("acccode", FinalData.Acccode)
                .headers(ActivityUtil.getHeaders(context))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                    }

                    @Override
                    public void onResponse(String response, int i) {
                        Log.i(TAG, "onResponse");

                        Gson gson = new Gson();
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {

                                // The mall account details arrive as a JSON string in the
                                // expansion field.
                                String mallinfo = object.optString("expansion", "");

                                UserMallInfo usermall = gson.fromJson(mallinfo, UserMallInfo.class);
                                UserUtil.saveMallInfo(context, usermall);

                            } else {
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after every parsed or unparsed reply, including a failed one,
                        // but not after onError.
                        MyApplication.destoryActivity("LoginActivity");
                    }
                });
    }
}
