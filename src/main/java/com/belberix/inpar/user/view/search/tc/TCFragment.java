/*
 * Lists topics in pages with pull-to-refresh and load-more, from the hot endpoint or the regular
 * one depending on the "isHot" argument. It follows the same protocol as the reply list: page and
 * curState are set before getData, and the callback replaces or appends rows based on curState.
 * While parsing, it splits the ";"-separated image and tag strings into lists, which
 * TCDetailActivity later uses for its header. Tapping a row passes that TCInfo to TCDetailActivity
 * under "tc".
 */
package com.belberix.inpar.user.view.search.tc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.tc.TCInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {
    public static final String TAG = TCFragment.class.getSimpleName();
    PullUpLoadMoreListView _contentsListView;
    SwipeRefreshLayout _swipeRefresh;
    private TCAdapter _contentsAdapter;
    /**
     * Shared by reference with TCAdapter, so it is changed only in place and followed by
     * notifyDataSetChanged.
     */
    private List<TCInfo> _contentsData = new ArrayList<>();
    private int curState = FinalData.LISTVIEW_ACTION_INIT;// 当前加载状态
    private int page = 1;// 页数（加载后++，刷新后置1）
    /**
     * Half the reply screen's page size; a reply with fewer than 10 rows ends load-more.
     */
    private int pagesize = 10;// 加载多少条
    View view;
    boolean isHot=false;
    String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        view = inflater.inflate(R.layout.fragment_homelist, container, false);
        // The fragment must be created with an arguments bundle. A bundle without "isHot" gives
        // false, which selects the regular endpoint.
        isHot = getArguments().getBoolean("isHot");
        if(isHot){
            url = FinalData.GETHOTTC;
        }else {
            url = FinalData.GETTC;
        }
        // url must be chosen before getData, because the request is built from it.
        initView();
        getData();
        return view;
    }

    private void initView() {
        _swipeRefresh = view.findViewById(R.id.swipe_refresh);
        _contentsListView = view.findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0, 0);
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        _contentsAdapter = new TCAdapter(getActivity(), _contentsData);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // No header view is added here, so i indexes _contentsData directly.
                Bundle bundle = new Bundle();
                bundle.putSerializable("tc", _contentsData.get(i));
                Intent intent = new Intent(getActivity(),TCDetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void getData() {
        // Unlike the reply request, only page and pagesize are sent; there is no user, topic or
        // sort field.
        OkHttpUtils.post().url(url + "?acccode=" + FinalData.Acccode+ "&page=" + page + "&pagesize=" + pagesize)
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                _swipeRefresh.setRefreshing(false);
                // A failed page is asked for again by the next load-more.
                if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                    // Example: a failed request for page 4 sets page back to 3, so the next
                    // load-more asks for 4 again.
                    page--;
                    _contentsListView.loadComplete();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponsetc: " + response);
                Gson gson = new Gson();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "Rows" throws JSONException, which skips the spinner and
                    // loadComplete calls below.
                    JSONArray re = jsonObject.getJSONArray("Rows");
                    List<TCInfo> list = new ArrayList<>();
                    for (int i = 0; i < re.length(); i++) {
                        TCInfo tc = gson.fromJson(re.getString(i), TCInfo.class);
                        if(!TextUtils.isEmpty(tc.getImgs())){
                            tc.setImgsList(Arrays.asList(tc.getImgs().split(";")));
                        }
                        if(!TextUtils.isEmpty(tc.getTags())){
                            // Example: "sports;news" becomes two tags, shown as separate items by
                            // TCTagsAdapter on the detail screen.
                            tc.setTagsList(Arrays.asList(tc.getTags().split(";")));
                        }
                        list.add(tc);
                    }
                    switch (curState) {
                        case FinalData.LISTVIEW_ACTION_INIT:
                        case FinalData.LISTVIEW_ACTION_REFRESH:
                            _contentsData.clear();
                            _contentsData.addAll(list);
                            _swipeRefresh.setRefreshing(false);
                            break;
                        case FinalData.LISTVIEW_ACTION_SCROLL:
                            if (list != null) {
                                _contentsData.addAll(list);
                            }
                            _swipeRefresh.setRefreshing(false);
                            _contentsListView.loadComplete();
                            break;
                    }
                    _contentsAdapter.notifyDataSetChanged();
                    // With pagesize 10, a reply of 4 rows marks the list as over. A full 10 rows
                    // leaves it open until a later page comes back short.
                    if (list==null||list.size() < pagesize) {
                        _contentsListView.setOver(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the over flag and restarts from page 1 in REFRESH mode, so the response replaces all
     * loaded topics.
     */
    @Override
    public void onRefresh() {
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOver(false);
        page = 1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    @Override
    public void loadMore() {
        if (!_swipeRefresh.isRefreshing()) {
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }
}
