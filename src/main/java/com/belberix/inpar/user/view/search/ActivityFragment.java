/*
 * Shows a paged list of contents of item types "3|4" fetched by POST. It loads page one on
 * creation, replaces the list on pull-to-refresh and appends to it on load-more. onCreateView
 * inflates the layout, initView wires the swipe layout, list and adapter, and getData sends the
 * request. Its callback reads the "Rows" array into Contents objects and uses curState to choose
 * between clearing and appending. onRefresh and loadMore set page and curState before each getData
 * call, and tapping a row opens a detail screen chosen by the item type.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {
    View view;
    /**
     * Backing list handed to the adapter by reference. The callbacks clear or extend it in place,
     * so the adapter keeps seeing the same object and only needs notifyDataSetChanged.
     */
    private List<Contents> _contentsData = new ArrayList<Contents>();


    /* 控件 */
    SwipeRefreshLayout _swipeRefresh;
    /**
     * 列表View
     */
    PullUpLoadMoreListView _contentsListView;
    /**
     * 列表Adapter
     */
    private DailyAdapter _contentsAdapter;

    /* 状态：1 初始加载，2 刷新，3 加载更多 */

    private int curState = FinalData.LISTVIEW_ACTION_INIT;

    /**
     * One-based page number sent in the query string. loadMore increments it before a request, and
     * onError steps it back after a failed load-more, so the next attempt asks for the same page
     * again.
     */
    private int page = 1;

    /**
     * Also the end-of-data test: a reply with fewer rows than this turns paging off through
     * setOver(true).
     */
    private int pagesize = 10;//固定

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_homelist, container, false);
        // initView must run before getData, because the response callback uses _swipeRefresh,
        // _contentsListView and _contentsAdapter, which are set there.
        initView();
        getData();
        return view;
    }

    private void initView() {
        // Screen width in pixels, passed to the adapter when it is built below.
        int mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        _contentsListView = (PullUpLoadMoreListView) view.findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0,0);
        // The spinner is on for the initial load; onResponse or onError turns it off. While it
        // shows, loadMore refuses to start another page.
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        _contentsAdapter = new DailyAdapter(getActivity(), _contentsData,mScreenWidth);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The whole Contents object travels under "content", so Contents must be
                // Serializable.
                bundle.putSerializable("content", _contentsData.get(position));
                Intent intent;
                // Item type 3 opens VoteDetailActivtiy and any other type opens DetailActivity;
                // both receive the same "content" bundle.
                if (_contentsData.get(position).getItemType() == 3) {
                    intent = new Intent(getActivity(), VoteDetailActivtiy.class);
                } else {
                    intent = new Intent(getActivity(), DetailActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }


    /* POST HTTP请求 获取内容列表 */
    private void getData() {
        // Page and page size go in the URL query, while item types and user id go as form
        // parameters. The callback reads curState when the reply arrives, not when the request was
        // sent.
        OkHttpUtils
                .post().url(FinalData.GETCONTENTS+"?acccode="+ FinalData.Acccode+"&page="+page+"&pagesize="+pagesize)
                .addParams("ItemTypesString","3|4")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Any failure stops the spinner. Only a failed load-more also rolls back
                        // page and resets the list footer, since init and refresh start from page
                        // 1 and changed no paging state.
                        _swipeRefresh.setRefreshing(false);
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            page--;
                            _contentsListView.loadComplete();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Gson gson = new Gson();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("Rows");
                            List<Contents> list = new ArrayList<Contents>();
                            for(int i=0;i<jsonArray.length();i++) {
                                // Each row is taken back out as a JSON string and parsed by Gson
                                // into a Contents.
                                Contents contents = gson.fromJson(jsonArray.getString(i),Contents.class);
                                list.add(contents);
                            }
                            /* 向Adpater中加数据按状态 */
                            switch (curState) {
                                // Init and refresh share one branch that replaces the whole list
                                // with the new page.
                                case FinalData.LISTVIEW_ACTION_INIT:
                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    _contentsData.clear();
                                    _contentsData.addAll(list);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                // Load-more appends the page and calls loadComplete so the list
                                // footer can trigger the next load.
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (list != null) {
                                        _contentsData.addAll(list);
                                    }
                                    _swipeRefresh.setRefreshing(false);
                                    _contentsListView.loadComplete();
                                    break;
                            }
                            _contentsAdapter.notifyDataSetChanged();
                            // Example: with pagesize 10, a reply of 7 rows calls setOver(true) and
                            // stops further load-more, while a reply of 10 rows leaves paging on.
                            if (list == null || list.size() < pagesize) {
                                _contentsListView.setOver(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without a parsable "Rows" array is handled like a network
                            // error, so a failed load-more also rolls its page back.
                            onError(null, e, id);
                        }
                    }
                });
    }


    /**
     * 执行刷新
     */
    @Override
    public void onRefresh() {
        // Refresh restarts at page 1 and calls setOver(false), so load-more works again after an
        // earlier short page.
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOver(false);
        page = 1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    /**
     * 执行加载更多
     */
    @Override
    public void loadMore() {
        //如果主页正在刷新，直接取消掉加载更多
        if (!_swipeRefresh.isRefreshing()) {
            // Reached only when no request shows the spinner. Otherwise the footer is reset at
            // once and page stays unchanged.
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }
}
