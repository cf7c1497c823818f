/*
 * Edits the user's profile signature. It reuses the nickname layout, fills the field from the
 * "brief" extra, and on confirm posts the text as "signature" with the user id. A "0" response
 * returns the new text in the result intent, saves it through UserUtil and finishes. The server's
 * message is toasted for every response that parses.
 */
package com.belberix.inpar.user.view.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑简介
 */
public class EditBriefActivity extends ActivityBase implements View.OnClickListener {
    public static final String TAG = EditBriefActivity.class.getSimpleName();
    private EditText _etBrief;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The nickname layout is shared; initView replaces the title, and its et_name field holds
        // the brief.
        setContentView(R.layout.activity_edit_nick_name);
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title)).setText("编辑简介");
        _etBrief = (EditText) findViewById(R.id.et_name);
        // If the extra is absent, setText receives null and the field starts empty.
        _etBrief.setText(getIntent().getStringExtra("brief"));
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any click is handled, including back.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_confirm:
                // Only a truly empty field is rejected. Whitespace-only text is sent because it is
                // not trimmed.
                if (TextUtils.isEmpty(_etBrief.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "请输入简介", Toast.LENGTH_SHORT).show();
                    return;
                }
                OkHttpUtils.post()
                        .url(FinalData.MODIFBRIEF)
                        .addParams("acccode", FinalData.Acccode)
                        .addParams("id", UserUtil.getUserId(this))
                        .addParams("signature", _etBrief.getText().toString())
                        .headers(ActivityUtil.getHeaders(this))
                        .build()
                        .execute(new StringCallback() {
                            // Network errors are ignored, so the user gets no feedback and the
                            // screen stays open.
                            @Override
                            public void onError(Call call, Exception e, int id) {

                            }

                            @Override
                            public void onResponse(String response, int id) {
                                Log.i(TAG, "onResponse: " + response);
                                try {
                                    JSONObject object = new JSONObject(response);
                                    String code = object.optString("code", "");
                                    if ("0".equals(code)) {
                                        // Returning the starting intent with an updated "brief"
                                        // extra lets the caller read the new text from the result
                                        // data.
                                        Intent intent = getIntent();
                                        intent.putExtra("brief", _etBrief.getText().toString());
                                        setResult(RESULT_OK, intent);
                                        UserUtil.saveBrief(EditBriefActivity.this, _etBrief.getText().toString());
                                        finish();
                                    }
                                    // This runs after finish on success as well, so the server's
                                    // msg is shown in both cases, or an empty toast if msg is
                                    // missing.
                                    Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                break;
        }
    }
}
