/*
 * Registers a new account in three steps: the user requests an SMS code for a phone number, enters
 * the code and a password, and the server checks the code before the account is created. onClick
 * validates input and starts the network calls. sendCode and CheckCode report their results by
 * posting message numbers to the shared Handler. The Handler shows toasts, redraws the resend
 * countdown, or calls RegisterUser once the code is verified. RegisterUser reads the phone and
 * password stored in fields at click time, so those fields must be set before CheckCode runs.
 */
package com.belberix.inpar.user.view.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.CommonUtils;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.view.ActivityBase;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * The whole input must match: an 11-digit string starting with 1, then one of 3, 4, 5, 7 or 8,
     * then nine digits. For example "13000000000" matches, while "16000000000" fails at the second
     * digit.
     */
    private final String RULE = "^1(3|5|7|8|4)\\d{9}";
    private EditText phone, checkCode, password;
    private TextView check;
    /**
     * Set by onClick and read later by Handler message 2. Registration therefore uses the values
     * from the most recent click on the register button.
     */
    private String phoneNumber, codeNumber, passwordNumber;
    /**
     * Seconds left before a new code may be requested. The worker thread decrements it, the
     * Handler reads it for the label, and message -8 resets it to 60.
     */
    private int time = 60;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    /**
     * Binds the input views and sends the resend, register and back clicks to this activity's
     * onClick.
     */
    public void init() {
        phone = (EditText) findViewById(R.id.regester_phone_number);
        checkCode = (EditText) findViewById(R.id.register_check_number);
        password = (EditText) findViewById(R.id.register_password);
        check = (TextView) findViewById(R.id.register_check_button);

        check.setOnClickListener(this);
        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.register_check_button:
                phoneNumber = phone.getText().toString().trim();
                // If the number is empty, a toast is shown here. If it is malformed,
                // checkPhoneNumber has already shown its own toast, so the case simply breaks.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (!checkPhoneNumber(phoneNumber)) {
                        break;
                    }
                    // sendtype 0 is the same value CheckCode sends later. The countdown below
                    // starts whatever the outcome of this request.
                    sendCode(phoneNumber, 0, hander);
                    // Disabling the label stops a second countdown thread from starting while one
                    // is running. Message -8 re-enables it.
                    check.setClickable(false);
                    check.setText("重新发送(" + time + ")");
                    // Each pass posts -9 so the Handler redraws the label on its own thread, then
                    // sleeps a second and decrements. Starting from 60, this posts 60 updates
                    // before time reaches 0, the loop ends, and -8 is posted.
                    new Thread(new Runnable() {
                        public void run() {
                            while (time > 0) {
                                hander.sendEmptyMessage(-9);
                                if (time <= 0) {
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // An interrupt is only printed. The loop goes on and still
                                    // decrements, so the countdown is not cut short.
                                    e.printStackTrace();
                                }
                                time--;
                            }
                            hander.sendEmptyMessage(-8);
                        }
                    }).start();
                } else {
                    Toast.makeText(getApplicationContext(), "手机号为空", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.register_button:
                // These overwrite the fields that Handler message 2 later passes to RegisterUser.
                phoneNumber = phone.getText().toString().trim();
                codeNumber = checkCode.getText().toString().trim();
                passwordNumber = password.getText().toString().trim();

                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (!checkPhoneNumber(phoneNumber)) {
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "手机号为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!TextUtils.isEmpty(passwordNumber)) {
                    // checkPassword is called once per test. A result of 1 is shown as a length
                    // message (6 to 18) and a result of 2 as a letters-and-digits message; any
                    // other result lets registration go ahead.
                    if (CommonUtils.checkPassword(passwordNumber) == 1) {
                        Toast.makeText(getApplicationContext(), "密码长度为6到18为", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (CommonUtils.checkPassword(passwordNumber) == 2) {
                        Toast.makeText(getApplicationContext(), "密码为数字和字母的组合", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The SMS code is not checked for emptiness here. The account is only created
                // after the server answers "0", which arrives as Handler message 2.
                CheckCode(phoneNumber, 0, codeNumber, hander);
                break;

        }
    }

    /**
     * Compiles RULE on every call. It shows its own toast on a mismatch, so callers only need to
     * stop.
     */
    public boolean checkPhoneNumber(String number) {
        Pattern p = Pattern.compile(RULE);
        Matcher m = p.matcher(number);
        if (!m.matches()) {
            Toast.makeText(getApplicationContext(), "请填写正确的手机号码", Toast.LENGTH_SHORT).show();
        }
        return m.matches();
    }

    /**
     * The phone number is sent as both phonenum and name. The password is sent as
     * CommonUtils.getMD5 of the password with a fixed suffix. ChangePwdActivity computes its
     * values with the same function and suffix.
     */
    public void RegisterUser(String phone, String password) {
        OkHttpUtils.post()
                .url(FinalData.Register)
                .addParams("acccode", FinalData.Acccode)
                .addParams("phonenum", phone)
                .addParams("name", phone)
                .addParams("password", CommonUtils.getMD5(password + "YOUR_PASSWORD_SALT"))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            // Code "0" closes the screen. Any other code shows the server's msg,
                            // or an empty toast if msg is absent. A body that is not JSON is only
                            // printed.
                            if ("0".equals(code)) {
                                Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * A network error or code "1" posts 1, and code "0" posts 0. Other codes and bodies that
     * cannot be parsed post nothing, so the user sees no toast.
     */
    public void sendCode(String phone, int sendtype, final Handler handler) {
        OkHttpUtils.post()
                .url(FinalData.SendCode)
                .addParams("acccode", FinalData.Acccode)
                .addParams("phonenum", phone)
                .addParams("sendtype", sendtype + "")
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                handler.sendEmptyMessage(0);
                            }
                            if ("1".equals(code)) {
                                handler.sendEmptyMessage(1);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Messages 0 and 1 report the SMS send, -9 and -8 drive the countdown, and 2 and 3 report the
     * code check. The Handler is built during activity construction on the main thread, so
     * handleMessage runs there and may touch views.
     */
    Handler hander = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), "短信已发送", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                Toast.makeText(getApplicationContext(), "短信发送失败", Toast.LENGTH_SHORT).show();
            } else if (msg.what == -9) {
                check.setText("重新发送(" + time + ")");
            } else if (msg.what == -8) {
                check.setText("获取验证码");
                check.setClickable(true);
                time = 60;
            } else if (msg.what == 2) {
                // Uses phoneNumber and passwordNumber as captured by the last register click, not
                // the current contents of the fields.
                RegisterUser(phoneNumber, passwordNumber);
            } else if (msg.what == 3) {
                Toast.makeText(getApplicationContext(), "验证码有误", Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Code "0" posts 2, which starts registration, and code "1" posts 3, which shows the
     * wrong-code toast. A network error shows a failure toast directly without going through the
     * Handler. Other codes do nothing.
     */
    public void CheckCode(String phone, int sendtype, String smscode, final Handler handler) {
        OkHttpUtils.post()
                .url(FinalData.CheckCode)
                .addParams("acccode", FinalData.Acccode)
                .addParams("phonenum", phone)
                .addParams("sendtype", sendtype + "")
                .addParams("smscode", smscode)
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                handler.sendEmptyMessage(2);
                            } if ("1".equals(code)) {
                                handler.sendEmptyMessage(3);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
