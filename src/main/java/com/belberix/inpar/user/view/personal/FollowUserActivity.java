/*
 * Lists the users the signed-in user follows, ten per page, with pull-down refresh and pull-up
 * loading, and opens a user's profile on tap. onCreate sets up the views and requests page 1.
 * onRefresh and loadMore set page and curState before calling getData, and the callback uses
 * curState to replace or extend _userData. _userData is the same object UserAdapter was built
 * with, so it is changed in place and the adapter is then notified.
 */
package com.belberix.inpar.user.view.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.user.FansUser;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUserActivity extends ActivityBase implements SwipeRefreshLayout.OnRefreshListener,
        PullUpLoadMoreListView.OnLoadMoreListener{
    public static final String TAG = FollowUserActivity.class.getSimpleName();

    /**
     * Rows shown, in server order. The adapter holds this very list, so it is cleared and refilled
     * but not reassigned.
     */
    private List<FansUser> _userData=new ArrayList<>();
    PullUpLoadMoreListView _userListView;
    SwipeRefreshLayout _swipeRefresh;
    private UserAdapter _userAdapter;
    private ImageView _backImage;

    private int curState=FinalData.LISTVIEW_ACTION_INIT; //1为初始，2为下拉，3为上拉
    private int page=1;
    /**
     * Page size sent to the server, and the row count below which the list is marked finished.
     */
    private int pagesize=10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followuser);
        initView();
        getData();
    }

    private void initView(){
        _swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        _userListView = (PullUpLoadMoreListView) findViewById(R.id.lv_user);

        //设置刷新
        _swipeRefresh.setOnRefreshListener(this);
        // Measuring first lets the spinner appear before the first layout pass. It is turned off
        // by the first handled response or failure.
        _swipeRefresh.measure(0, 0);
        _swipeRefresh.setRefreshing(true);

        //设置Listview
        _userListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        _userAdapter = new UserAdapter(this, _userData);

        _userListView.setAdapter(_userAdapter);
        _userListView.setOnLoadMoreListener(this);
        _userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped user's id and a fixed title go to PersonalInfoActivity as extras.
                Bundle bundle=new Bundle();
                bundle.putString("userid",_userData.get(position).getId());
                bundle.putString("title","关注");
                Intent intent=new Intent(FollowUserActivity.this,PersonalInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //返回按钮
        _backImage = (ImageView) findViewById(R.id.iv_back);
        _backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }




    /**
     * Posts the user id for page `page`. The callback stops the spinner on both outcomes. After a
     * failed pull-up it undoes page++, so the retry asks for the same page: if page 4 fails, page
     * drops to 3 and the next pull-up asks for 4 again.
     */
    private void getData(){
        OkHttpUtils
                .post()
                .url(FinalData.GETFOLLOWEDUSER+"?acccode="+FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
                .addParams("UserId", UserUtil.getUserId(this))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        _swipeRefresh.setRefreshing(false);
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            page--;
                            _userListView.loadComplete();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: "+response);
                        Gson gson = new Gson();
                        try {
                            JSONObject o = new JSONObject(response);

                            JSONArray array = o.getJSONArray("Rows");

                            List<FansUser> _userDataTemp = new ArrayList<FansUser>();

                            for (int i = 0; i < array.length(); i++) {
                                // Each row is turned back into a JSON string and parsed by Gson
                                // into a FansUser.
                                FansUser item = gson.fromJson(array.getString(i), FansUser.class);
                                _userDataTemp.add(item);

                            }

                            // Results replace the list on INIT and REFRESH and are appended on
                            // SCROLL. Any other curState value leaves the list as it is.
                            switch (curState) {
                                case FinalData.LISTVIEW_ACTION_INIT:
                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    _userData.clear();
                                    _userData.addAll(_userDataTemp);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (_userDataTemp != null)
                                        _userData.addAll(_userDataTemp);

                                    _swipeRefresh.setRefreshing(false);
                                    _userListView.loadComplete();
                                    break;
                                default:
                                    break;
                            }
                            // Notifies after every handled reply, once the shared list holds its
                            // final contents.
                            _userAdapter.notifyDataSetChanged();

                            // A reply with fewer than pagesize rows, for example 3 of 10, sets the
                            // over flag; onRefresh is the only place that clears it.
                            if (_userDataTemp == null || _userDataTemp.size() < pagesize) {
                                _userListView.setOver(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }



    /**
     * Going back to page 1 with REFRESH makes the reply replace the list rather than append to it.
     * setOver(false) lets pull-up loading resume.
     */
    @Override
    public void onRefresh() {
        _swipeRefresh.setRefreshing(true);
        _userListView.setOver(false);
        page=1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    /**
     * Apart from calling loadComplete, a pull-up is ignored while the spinner shows. That way the
     * first load or a refresh is not joined by a request that would change page and curState under
     * it.
     */
    @Override
    public void loadMore() {
        if (!_swipeRefresh.isRefreshing()) {
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _userListView.loadComplete();
        }
    }
}
