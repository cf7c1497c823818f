/*
 * Shows the current user's followers as a paged list with pull-to-refresh and pull-up load-more.
 * curState records why getData was called (initial load, refresh or scroll) and page holds the
 * page being requested. The response either replaces or appends to _userData, which the adapter
 * shares. A page shorter than pagesize marks the list as over, which ends load-more until
 * onRefresh clears it. Tapping a row opens PersonalInfoActivity for that user.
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

/**
 * 粉丝列表
 */
public class FansActivity extends ActivityBase implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {
    public static final String TAG = FansActivity.class.getSimpleName();
    SwipeRefreshLayout _swipeRefresh;
    PullUpLoadMoreListView _userListView;
    private UserAdapter _userAdapter;
    private List<FansUser> _userData = new ArrayList<>();
    private ImageView _backImage;
    /**
     * Starts as the initial-load state, so the first response replaces the empty list.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * One-based page number. loadMore raises it, onRefresh resets it to 1, and a failed scroll
     * load lowers it again.
     */
    private int page = 1;
    private int pagesize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fans);
        initView();
        getData();
    }

    private void initView() {
        _swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        _userListView = (PullUpLoadMoreListView) findViewById(R.id.lv_user);
        _swipeRefresh.setOnRefreshListener(this);
        // Measures the layout first so the refreshing indicator set on the next line can be shown
        // during the initial load.
        _swipeRefresh.measure(0, 0);
        _swipeRefresh.setRefreshing(true);
        _userListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The adapter holds _userData itself. The list is changed in place and then
        // notifyDataSetChanged is called, so the field must not be reassigned.
        _userAdapter = new UserAdapter(this, _userData);
        _userListView.setAdapter(_userAdapter);
        _userListView.setOnLoadMoreListener(this);
        _userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The tapped row's user id is passed in the "userid" extra, and the "title" extra
                // is set for this list.
                bundle.putString("userid", _userData.get(position).getId());
                bundle.putString("title", "粉丝");
                Intent intent = new Intent(FansActivity.this, PersonalInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        _backImage = (ImageView) findViewById(R.id.iv_back);
        _backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getData() {
        // page and pagesize go in the query string and UserId goes in the form body.
        OkHttpUtils.post()
                .url(FinalData.GETFANS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("UserId", UserUtil.getUserId(this))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        _swipeRefresh.setRefreshing(false);
                        // A failed scroll load undoes loadMore's increment, so the next pull asks
                        // for the same page again. A failed initial load or refresh only stops the
                        // spinner.
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            page--;
                            _userListView.loadComplete();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            // If the body has no "Rows" array, a JSONException is thrown and only
                            // printed, and the list is left unchanged.
                            JSONArray array = new JSONObject(response).getJSONArray("Rows");
                            List<FansUser> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                list.add(gson.fromJson(array.getString(i), FansUser.class));
                            }
                            // Initial load and refresh replace the data, while scroll appends. For
                            // example, with pagesize 10, page 2 returning 4 rows adds them after
                            // the first 10 and marks the list over.
                            switch (curState) {
                                case FinalData.LISTVIEW_ACTION_INIT:
                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    _userData.clear();
                                    _userData.addAll(list);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (list != null)
                                        _userData.addAll(list);
                                    _swipeRefresh.setRefreshing(false);
                                    _userListView.loadComplete();
                                    break;
                            }
                            _userAdapter.notifyDataSetChanged();
                            // A final page of exactly pagesize rows does not mark the list over.
                            // The next pull then fetches an empty page, and only that empty page
                            // sets it.
                            if (list == null || list.size() < pagesize) {
                                _userListView.setOver(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 and clearing the over flag lets load-more work again after a list
        // had ended.
        _swipeRefresh.setRefreshing(true);
        page = 1;
        _userListView.setOver(false);
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    @Override
    public void loadMore() {
        // A pull-up during a refresh is dropped so an append cannot mix with a replace.
        // loadComplete still releases the footer.
        if (!_swipeRefresh.isRefreshing()) {
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _userListView.loadComplete();
        }
    }
}
