/*
 * Lets a signed-in user bind a phone number by reusing the register layout with its title and main
 * button relabelled. The user first requests an SMS code, then submits phone, code and a password.
 * onClick validates the fields and calls sendCode or BindPhone, which post form requests and
 * report back through toasts or through the hander field. A background thread counts time down
 * once per second and posts messages to hander, which updates the send button on the main thread
 * and re-enables it when the count ends. sendCode and CheckCode take any Handler and signal their
 * results as message codes.
 */
package com.belberix.inpar.user.view.personal;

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
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机界面
 */

public class PhoneActivity extends ActivityBase implements View.OnClickListener{
    private EditText phone,checkCode,password;

    private String phoneNumber,codeNumber,passwordNumber;

    /**
     * Used with matches(), so the whole input must fit: 11 digits made of a 1, then 3, 4, 5, 7 or
     * 8, then nine digits. For example 13812345678 passes, while 12812345678 and the ten-digit
     * 1381234567 fail.
     */
    private final String RULE = "^1(3|5|7|8|4)\\d{9}";
    private TextView check;//发送验证码

    /**
     * Seconds left in the resend countdown; the countdown thread lowers it and hander sets it back
     * to 60 when the countdown ends.
     */
    private int time = 60;
    public static final String TAG = PhoneActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }

    /**
     * 控件初始化
     */
    public void init(){
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.phone));
        phone = (EditText)findViewById(R.id.regester_phone_number);
        checkCode = (EditText)findViewById(R.id.register_check_number);
        password = (EditText)findViewById(R.id.register_password);

        check = (TextView)findViewById(R.id.register_check_button);
        check.setOnClickListener(this);
        ((TextView)findViewById(R.id.register_button)).setText(getString(R.string.bind));

        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    /**
     * Codes 0 and 1 come from sendCode for an SMS sent or failed, -9 refreshes the countdown label
     * and -8 ends the countdown. The handler is created with the activity on the main thread, so
     * these view updates run there even when the worker thread posts them.
     */
    private Handler hander = new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                Toast.makeText(PhoneActivity.this.getApplicationContext(),"短信已发送",Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                Toast.makeText(PhoneActivity.this.getApplicationContext(),"短信发送失败",Toast.LENGTH_SHORT).show();
            } else if(msg.what == -9){
                check.setText("重新发送(" + time + ")");
            } else if(msg.what == -8){
                check.setText("获取验证码");
                check.setClickable(true);
                // Restored so the next press starts again from 60 seconds.
                time = 60;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.register_button:
                // All three fields are trimmed before they are validated and submitted.
                phoneNumber = phone.getText().toString().trim();
                codeNumber = checkCode.getText().toString().trim();
                passwordNumber = password.getText().toString().trim();
                if (!TextUtils.isEmpty(phoneNumber)){
                    // checkPhoneNumber has already shown its own toast on a mismatch, so this only
                    // leaves the switch.
                    if (!checkPhoneNumber(phoneNumber)){
                        break;
                    }
                        if (!TextUtils.isEmpty(passwordNumber)){
                            // A result of 1 is reported as a length error (6 to 18 characters) and
                            // 2 as lacking a mix of digits and letters; any other value lets the
                            // bind go ahead. The check runs a second time when the first result is
                            // not 1.
                            if (CommonUtils.checkPassword(passwordNumber) == 1){
                                Toast.makeText(getApplicationContext(),"密码长度为6到18为",Toast.LENGTH_SHORT).show();
                            } else if (CommonUtils.checkPassword(passwordNumber) == 2){
                                Toast.makeText(getApplicationContext(),"密码为数字和字母的组合",Toast.LENGTH_SHORT).show();
                            } else {
                                BindPhone(phoneNumber,passwordNumber,codeNumber);
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),"密码不能为空",Toast.LENGTH_SHORT).show();
                        }
                }else{
                    Toast.makeText(getApplicationContext(),"手机号为空",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.register_check_button:
                phoneNumber = phone.getText().toString().trim();
                if (!TextUtils.isEmpty(phoneNumber)){
                    if (!checkPhoneNumber(phoneNumber)){
                        break;
                    }
                    //发送短信验证码
                    sendCode(phoneNumber,0,hander);
                    // Stays unclickable for the whole countdown; only the -8 message makes it
                    // clickable again.
                    check.setClickable(false);//按钮不可点
                    check.setText("重新发送(" + time + ")");
                    new Thread(new Runnable() {
                        public void run() {
                            // Counts from the current time down to 1, posting -9 on each pass.
                            // With time at 60 that gives 60 label updates over about 60 seconds,
                            // then -8 is posted once the loop ends.
                            for (; time > 0; time--) {
                                hander.sendEmptyMessage(-9);
                                if (time <= 0) {
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            hander.sendEmptyMessage(-8);
                        }
                    }).start();
                }else{
                    Toast.makeText(getApplicationContext(),"手机号为空",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断输入的手机号是否正确
     * @param number - 手机号
     * @return 是否正确
     */
    public boolean checkPhoneNumber(String number){
        // The toast is shown here on a mismatch, so callers only need the boolean.
        Pattern pattern = Pattern.compile(RULE);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()){
            Toast.makeText(getApplicationContext(),"请填写正确的手机号码",Toast.LENGTH_SHORT).show();
        }
        return matcher.matches();
    }


    //绑定手机号码
    public void BindPhone(String phone,String password,String codeNumber){
        // Sends the phone, the code, the stored user id and an MD5 of the password with a fixed
        // salt appended, rather than the typed password itself.
        OkHttpUtils.post().url(FinalData.BINDPHONE)
                .addParams("acccode", FinalData.Acccode)
                .addParams("req.PhoneNumber",phone)
                .addParams("req.Code",codeNumber)
                .addParams("req.UserId", UserUtil.getUserId(this))
                .addParams("req.Password", CommonUtils.getMD5(password + "YOUR_PASSWORD_SALT"))
                .headers(ActivityUtil.getHeaders(this))
                .build().
                execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG,"onError: " + e.getMessage());
                        Toast.makeText(getApplicationContext(),"绑定失败",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG,"onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code","");
                            // Code "0" means the phone is bound: show a toast and close the
                            // screen. Any other code shows the server's msg, or an empty toast if
                            // it has none. A body that is not JSON is only printed.
                            if ("0".equals(code)){
                                Toast.makeText(getApplicationContext(),"绑定成功",Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(),object.optString("msg",""),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });


    }

    /**
     * 发送验证码
     */
    public void sendCode(String phone,int sendtype,final Handler handler){
        // sendtype goes out as text, and this screen passes 0. A network error is reported as
        // message 1.
        OkHttpUtils.post().url(FinalData.SendCode)
                .addParams("acccode", FinalData.Acccode)
                .addParams("phonenum",phone)
                .addParams("sendtype",sendtype+"")
                .headers(ActivityUtil.getHeaders(this))
                .build().
                execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        handler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG,"onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // Only codes "0" and "1" post a message; any other code, or a body
                            // that fails to parse, shows nothing to the user.
                            if ("0".equals(object.optString("code",""))){
                               handler.sendEmptyMessage(0);
                            }
                            if ("1".equals(object.optString("code",""))){
                                handler.sendEmptyMessage(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });


    }

    //校验验证码
    public void CheckCode(String phone,int sendtype,String smscode,final Handler handler){
        // Same request as sendCode plus smscode. Code "0" is reported to the given handler as 2
        // and "1" as 3, while network errors post nothing.
        OkHttpUtils.post().url(FinalData.CheckCode)
                .addParams("acccode", FinalData.Acccode)
                .addParams("phonenum",phone)
                .addParams("sendtype",sendtype+"")
                .addParams("smscode",smscode)
                .headers(ActivityUtil.getHeaders(this))
                .build().
                execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG,"onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            if ("0".equals(object.optString("code",""))){
                                handler.sendEmptyMessage(2);
                            }
                            if ("1".equals(object.optString("code",""))){
                                handler.sendEmptyMessage(3);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });


    }

}
