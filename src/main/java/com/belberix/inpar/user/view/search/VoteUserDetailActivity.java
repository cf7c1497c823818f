/*
 * Shows one contest entry passed in the launching Intent and lets the user vote for it. onCreate
 * reads the serialized VoteDetail, then initView fills in the title, the vote count and the image
 * list from it. Taps go through onClick, which either closes the screen or calls vote(). A
 * successful vote is shown by bumping the count in the same VoteDetail object and redrawing the
 * label; the entry is not reloaded.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.VoteDetail;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.ImageAdapter;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 参赛人
 */

public class VoteUserDetailActivity extends ActivityBase implements View.OnClickListener {

    public static final String TAG = VoteUserDetailActivity.class.getSimpleName();

    /**
     * The entry shown by this screen. It must be read from the intent before initView runs, and it
     * is updated in place after a successful vote.
     */
    VoteDetail vote;

    /**
     * The label holding the vote count, kept as a field so the network callback can refresh it.
     */
    TextView _votenumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voteuserdetail);
        // Requires the launching Intent to carry extras with a serializable VoteDetail under
        // "vote". getExtras() returns null when the Intent has no extras.
        vote = (VoteDetail) getIntent().getExtras().getSerializable("vote");
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title)).setText(vote.getContentNumber() + " " + (vote.getTitle() == null ? "" : vote.getTitle()));
        _votenumber = ((TextView) findViewById(R.id.number));
        _votenumber.setText("当前票数：" + vote.getNumberOfVotes());
        findViewById(R.id.iv_back).setOnClickListener(this);

        findViewById(R.id.vote).setOnClickListener(this);

        ListView lv_img = findViewById(R.id.lv_img);
        lv_img.setAdapter(new ImageAdapter(this, vote.getImgList()));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.vote:
                vote();
                break;
        }
    }

    public void vote() {
        // An empty stored user id is treated as logged out, so the user is sent to the login
        // screen instead of voting.
        if ("".equals(UserUtil.getUserId(this))) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // Posts the user id and the entry id. The reply is read as JSON, where a "code" of "0"
            // means the vote counted and "msg" is text shown to the user.
            OkHttpUtils
                    .post()
                    .url(FinalData.VOTE + "?acccode=" + FinalData.Acccode)
                    .addParams("UserId", UserUtil.getUserId(this))
                    .addParams("contentId", vote.getId())
                    .headers(ActivityUtil.getHeaders(this))
                    .build()
                    .execute(new StringCallback() {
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
                                    // The count is raised locally rather than read back from the
                                    // server, so after one success a count of 41 shows as 42.
                                    vote.setNumberOfVotes(vote.getNumberOfVotes() + 1);
                                    _votenumber.setText("当前票数：" + vote.getNumberOfVotes());
                                }
                                // The server message is shown whether or not the vote was
                                // accepted.
                                Toast.makeText(getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that is not JSON gets a fixed failure toast instead of
                                // the server message.
                                Toast.makeText(getApplicationContext(), "投票失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }

    }
}
