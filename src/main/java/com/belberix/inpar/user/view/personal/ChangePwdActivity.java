/*
 * Changes the signed-in user's password. onClick checks the three fields and the form of the new
 * password, then modifyPassword posts the old and new values with the user id from UserUtil, each
 * hashed with the same suffix. A "0" response closes the screen. Otherwise the server's message or
 * a failure toast is shown. The three patterns are compiled once in onCreate and reused on every
 * confirm.
 */
package com.belberix.inpar.user.view.personal;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ChangePwdActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = ChangePwdActivity.class.getSimpleName();
    private ImageView nav_back;
    private EditText oldpass, newpass, newpassagain;
    private TextView fix;
    /**
     * Rule1 allows only letters and digits, 6 to 18 of them. Rule2 is all digits and Rule3 is all
     * letters. A new password must match Rule1 and neither of the others, so it needs at least one
     * letter and one digit.
     */
    private Pattern p1, p2, p3;
    private Matcher matcher1, matcher2, matcher3;
    private String Rule1 = "[0-9a-zA-Z]{6,18}";
    private String Rule2 = "[0-9]{6,18}";
    private String Rule3 = "[a-zA-Z]{6,18}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepwd);
        p1 = Pattern.compile(Rule1);
        p2 = Pattern.compile(Rule2);
        p3 = Pattern.compile(Rule3);

        nav_back = (ImageView) findViewById(R.id.iv_back);
        oldpass = (EditText) findViewById(R.id.oldpass);
        newpass = (EditText) findViewById(R.id.newpass);
        newpassagain = (EditText) findViewById(R.id.newpassagain);
        fix = (TextView) findViewById(R.id.cp_complete);
        fix.setOnClickListener(this);
        nav_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.cp_complete:
                // replaceAll removes inner whitespace too, so "ab 12" becomes "ab12". The
                // confirmation field below is only trimmed, so an inner space there makes the
                // equality check fail.
                String old = oldpass.getText().toString().trim().replaceAll("\\s*", "");
                String newpassword = newpass.getText().toString().trim().replaceAll("\\s*", "");
                String newpasswordagain = newpassagain.getText().toString().trim();
                if (TextUtils.isEmpty(old)) {
                    Toast.makeText(getApplicationContext(), "请输入原密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(newpassword)) {
                    Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(newpasswordagain)) {
                    Toast.makeText(getApplicationContext(), "请确认新密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                matcher1 = p1.matcher(newpassword);
                matcher2 = p2.matcher(newpassword);
                matcher3 = p3.matcher(newpassword);
                // This upper bound of 16 is tighter than Rule1's 18. A 17-character password is
                // rejected here even though Rule1 would accept it.
                if (newpassword.length() < 6 || newpassword.length() > 16) {
                    Toast.makeText(getApplicationContext(),
                            "新密码必须为 6到16位的字符和数字组合", Toast.LENGTH_SHORT).show();
                    return;
                }

                // "abc123" passes all three tests. "123456" fails through Rule2, and "abc_12"
                // fails Rule1 because of the underscore.
                if (!matcher1.matches() || matcher2.matches() || matcher3.matches()) {
                    Toast.makeText(getApplicationContext(),
                            "新密码必须为 6到16位的字符和数字组合", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Compared against the whitespace-stripped new password, and only after the format
                // checks have passed.
                if (!newpasswordagain.equals(newpassword)) {
                    Toast.makeText(getApplicationContext(), "请确认新密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                modifyPassword(old, newpassword);
                break;
        }
    }

    /**
     * Both the old and the new password are hashed the same way before sending, presumably so they
     * compare with the value RegisterUser stored.
     */
    public void modifyPassword(String old, String newpasswords) {
        String oldPassword = CommonUtils.getMD5(old + "YOUR_PASSWORD_SALT");
        String password = CommonUtils.getMD5(newpasswords + "YOUR_PASSWORD_SALT");
        OkHttpUtils.post()
                .url(FinalData.MODIFYPASSWORD)
                .addParams("acccode", FinalData.Acccode)
                .addParams("id", UserUtil.getUserId(this))
                .addParams("oldPassword", oldPassword)
                .addParams("password", password)
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(getApplicationContext(), "修改密码失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                Toast.makeText(getApplicationContext(), "成功修改密码", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Unlike the register flow, a response that cannot be parsed also
                            // shows the failure toast.
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "修改密码失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }
}
