/*
 * Logs a user in by phone. onClick checks that both trimmed fields are filled and calls login,
 * which posts the phone number and the processed password. A "0" code stores the user and token
 * and then chains getMallInfo, and every outcome of that request ends in loginFinish. Any other
 * outcome of login closes the dialog and leaves the screen open for another try. The ActivityBase
 * progress dialog stays up across both requests.
 */
package com.belberix.inpar.user.view.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.belberix.inpar.user.MyApplication;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.user.UserInfo;
import com.belberix.inpar.user.bean.user.UserMallInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.CommonUtils;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录. Phone and password login, WeChat login (finished by WXEntryActivity, which closes this
 * screen through MyApplication.destoryActivity("LoginActivity")), and a way to register.
 * A successful phone login saves the user, token and mall account, then finishes with RESULT_OK.
 */
public class LoginActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = LoginActivity.class.getSimpleName();
    private EditText phone, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        MyApplication.addActivity(this, "LoginActivity");
        init();
    }

    /**
     * Binds the two input fields and routes all four clickable views to onClick, which tells them
     * apart by id.
     */
    public void init() {
        phone = (EditText) findViewById(R.id.login_phone_number);
        password = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.ll_wechat).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.ll_wechat:
                // Returns before sending anything when WeChat is missing. The WeChat path opens no
                // progress dialog here.
                if (!MyApplication.mWxApi.isWXAppInstalled()) {
                    Toast.makeText(getApplicationContext(), "未安装微信", Toast.LENGTH_SHORT).show();
                    return;
                }
                SendAuth.Req req = new SendAuth.Req();
                // The state value travels with the authorization request and comes back with its
                // response.
                req.scope = "snsapi_userinfo";
                req.state = "login";
                MyApplication.mWxApi.sendReq(req);
                break;
            case R.id.login_button:
                // Both fields are trimmed, so input made only of spaces counts as empty and is
                // rejected below.
                String phoneNumber = phone.getText().toString().trim();
                String passwordNumber = password.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    Toast.makeText(getApplicationContext(), "手机号为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(passwordNumber)) {
                    Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                login(phoneNumber, passwordNumber);
                break;
        }
    }

    public void login(String phone, String password) {
        // The dialog opened here stays up across both requests. Every path of this request and of
        // getMallInfo closes it.
        showProgress(this, "登录中");
        OkHttpUtils.post()
                .url(FinalData.Login)
                .addParams("acccode", FinalData.Acccode)
                .addParams("phonenum", phone)
                .addParams("password", CommonUtils.getMD5(password + "YOUR_PASSWORD_SALT"))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a transport failure the dialog is closed, so the user can try again.
                        closeProgress();
                        Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse");
                        Gson gson = new Gson();
                        try {
                            JSONObject object = new JSONObject(response);
                            // A missing code becomes "", which fails the "0" check like any error
                            // code and leads to the server's msg toast.
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                String target = object.optString("target", "");
                                String token = object.optString("token", "");
                                // target holds the user object as JSON text, which Gson turns into
                                // a UserInfo.
                                UserInfo user = gson.fromJson(target, UserInfo.class);
                                UserUtil.saveUserInfo(getBaseContext(), user);
                                UserUtil.saveToken(getBaseContext(), token);
                                // Fetched after the token is saved, since the request carries it
                                // in its headers.
                                getMallInfo(getBaseContext());
                                // Returns without closing the dialog, because both getMallInfo
                                // callbacks end in loginFinish, which closes it.
                                return;
                            }
                            Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            // A body that is not JSON lands here and is reported as a failed
                            // login, the same as a network error.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                        }
                        // Reached for a non-zero code and for unparsable bodies, leaving the user
                        // on this screen to retry.
                        closeProgress();
                    }
                });
    }

    /**
     * This is the second request of a phone login. It sends only acccode and headers built after
     * the token was saved. Its outcome never blocks the login: an error, a non-zero code and a bad
     * body all end in loginFinish.
     */
    private void getMallInfo(final Context context) {
        OkHttpUtils.post()
                .url(FinalData.MALL_Login)
                .addParams("acccode", FinalData.Acccode)
                .headers(ActivityUtil.getHeaders(context))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The app login itself succeeded, so the screen still closes.
                        loginFinish();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse");
                        Gson gson = new Gson();
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                // The mall account is read from expansion, not target, and is
                                // saved only for code "0".
                                String mallinfo = object.optString("expansion", "");
                                UserMallInfo usermall = gson.fromJson(mallinfo, UserMallInfo.class);
                                UserUtil.saveMallInfo(context, usermall);
                            } else {
                                // A failed mall lookup is shown to the user, but the login still
                                // completes below.
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        loginFinish();
                    }
                });
    }

    /**
     * RESULT_OK is the only result this screen sets; the back button finishes without setting one.
     */
    private void loginFinish() {
        closeProgress();
        Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
