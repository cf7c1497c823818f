/*
 * A fragment that lists exhibition content, with swipe-to-refresh and pull-up load-more. getData
 * posts to GETCONTENTS with ItemTypes 1, the page and the page size, logs the raw response, and
 * uses curState to decide whether the rows replace the list (on init or refresh) or are appended
 * to it (on scroll). onRefresh goes back to page 1 and loadMore moves to the next page. A failed
 * load-more moves the page back again. A short page calls setOver(true), and onRefresh clears
 * that.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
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

public class ExhibitionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener{
    public static final String TAG = ExhibitionFragment.class.getSimpleName();
    View view;

    PullUpLoadMoreListView _contentsListView;
    private ExhibitionAdapter _contentsAdapter;
    /**
     * The one list instance shared with ExhibitionAdapter. It is changed in place with clear and
     * addAll, so the adapter sees each change after notifyDataSetChanged.
     */
    private List<Contents> _contentsData = new ArrayList<>();
    SwipeRefreshLayout _swipeRefresh;
    /**
     * Marks what started the request in flight: INIT at creation, REFRESH from onRefresh and
     * SCROLL from loadMore. The response callbacks read it.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * The page number sent in the query. It starts at 1 and onRefresh resets it to 1.
     */
    private int page = 1;
    private int pagesize = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_exhibition, container, false);
        initView();
        getData();
        return view;
    }

    private void initView() {
        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        _contentsListView = (PullUpLoadMoreListView) view.findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0,0);
        // Shows the refresh spinner while the first load, started from onCreateView, is running.
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        _contentsAdapter = new ExhibitionAdapter(getActivity(),_contentsData);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle=new Bundle();
                // The row index maps straight to _contentsData.
                bundle.putSerializable("content",_contentsData.get(i));
                Intent intent=new Intent(getActivity(), DetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void getData(){
        OkHttpUtils.post()
                .url(FinalData.GETCONTENTS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("ItemTypes", "1")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The spinner is always stopped. Only a failed scroll rolls the page back
                        // and ends the load-more state, so a failed init or refresh leaves the
                        // current list unchanged.
                        _swipeRefresh.setRefreshing(false);
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            page--;
                            _contentsListView.loadComplete();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Each element of the Rows array is turned back into a JSON string and
                            // parsed into a Contents object with Gson.
                            JSONArray jsonArray = jsonObject.getJSONArray("Rows");
                            List<Contents> list = new ArrayList<Contents>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Contents contents = gson.fromJson(jsonArray.getString(i), Contents.class);
                                list.add(contents);
                            }
                            switch (curState) {
                                case FinalData.LISTVIEW_ACTION_INIT:
                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    // Init and refresh replace the whole list with the new page.
                                    _contentsData.clear();
                                    _contentsData.addAll(list);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (list != null){
                                        // Scroll appends the new page after the rows already
                                        // loaded.
                                        _contentsData.addAll(list);
                                    }
                                    _swipeRefresh.setRefreshing(false);
                                    _contentsListView.loadComplete();
                                    break;
                            }
                            _contentsAdapter.notifyDataSetChanged();
                            // With pagesize 10, a full page of 10 rows leaves loading open, while
                            // 4 rows calls setOver(true).
                            if (list != null && list.size() >= pagesize) {
                            }else{
                                _contentsListView.setOver(true);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Bad JSON is handled like a network error, which also rolls the page
                            // back for a scroll.
                            onError(null, e, id);
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        _swipeRefresh.setRefreshing(true);
        // Clears the over state first, so paging can start again from page 1.
        _contentsListView.setOver(false);
        page = 1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    @Override
    public void loadMore() {
        // While a refresh is running, no request is sent and loadComplete only ends the load-more
        // state.
        if (!_swipeRefresh.isRefreshing()) { //保证不在刷新重复加载
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }
}
