/*
 * Shows a paged grid of products loaded from the server; the "isHot" argument picks between the
 * hot and regular endpoints. getData posts the page number, the page size, ItemTypes 5 and the
 * user id. curState decides whether the reply replaces the list (first load or pull-to-refresh) or
 * appends to it (load-more). AutoLoadListener calls back on scroll to fetch the next page, and
 * onRefresh restarts from page 1. The swipe spinner also works as a busy flag that blocks
 * overlapping load-more requests. Tapping an item opens ProductDetailActivity with that product.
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
import android.widget.GridView;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.widget.AutoLoadListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = CosFragment.class.getSimpleName();

    private ProductHomeAdapter _contentsAdapter;
    /**
     * The adapter gets this same list instance, so changing it and then calling
     * notifyDataSetChanged redraws the grid.
     */
    private List<Contents> _contentsData = new ArrayList<>();
    /**
     * Starts as INIT, so the first reply replaces the (empty) list.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;

    /**
     * 1-based page sent in the query; incremented before a load-more and decremented again if that
     * request fails.
     */
    private int page = 1;
    private int pagesize = 10;
    /**
     * Set once a short page arrives; only onRefresh clears it.
     */
    boolean isOver = false;
    boolean isHot = false;
    SwipeRefreshLayout _swipeRefresh;

    GridView _contentsListView;

    View view;

    String url;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_product, container, false);
        // The fragment must be created with arguments; a missing "isHot" reads as false and
        // selects the regular endpoint.
        isHot = getArguments().getBoolean("isHot");
        if (isHot) {
            url = FinalData.GETHOTCONTENTS;
        } else {
            url = FinalData.GETCONTENTS;
        }

        initView();
        getData();

        return view;
    }

    private void initView() {
        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

        _contentsListView = (GridView) view.findViewById(R.id.gv_product);

        _swipeRefresh.setOnRefreshListener(this);

        _swipeRefresh.measure(0, 0);
        // The spinner is on during the first load, which also stops the scroll callback from
        // starting a load-more meanwhile.
        _swipeRefresh.setRefreshing(true);

        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        _contentsAdapter = new ProductHomeAdapter(getActivity(), _contentsData);

        _contentsListView.setAdapter(_contentsAdapter);

        AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);

        _contentsListView.setOnScrollListener(autoLoadListener);


        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Bundle bundle = new Bundle();

                // Position i indexes _contentsData directly, because the adapter draws from this
                // same list.
                bundle.putSerializable("content", _contentsData.get(i));

                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);

                intent.putExtras(bundle);

                startActivity(intent);


            }
        });
    }

    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

        @Override
        public void execute() {

            // Skipped while the spinner is on or after the last page has arrived, so scrolling
            // cannot fire overlapping or useless requests. A load-more turns the spinner on too.
            if (!_swipeRefresh.isRefreshing() && !isOver) {
                _swipeRefresh.setRefreshing(true);
                page++;
                curState = FinalData.LISTVIEW_ACTION_SCROLL;
                getData();
            }
        }


    };

    private void getData() {

        OkHttpUtils.post().url(url + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("ItemTypes", "5")
                .addParams("UserId", (UserUtil.getUserId(getActivity())))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Turns the spinner off so loads can start again. For a failed load-more, page is
                // rolled back, so if page 3 fails, page returns to 2 and the next scroll asks for
                // 3 again.
                _swipeRefresh.setRefreshing(false);
                if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                    page--;
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                Gson gson = null;

                gson = new Gson();
                try {
                    JSONObject result = new JSONObject(response);

                     // A reply without a "Rows" array throws JSONException, which leaves the list
                     // and the end flag unchanged and is handled as an error.
                     JSONArray jsContents = result.getJSONArray("Rows");
                    List<Contents> arrayNews = new ArrayList<Contents>();
                    for (int i = 0; i < jsContents.length(); i++) {

                        arrayNews.add(gson.fromJson(jsContents.getString(i), Contents.class));

                    }

                        // INIT has no break and falls into REFRESH, so both clear the list before
                        // adding the new rows.
                        switch (curState) {
                            case FinalData.LISTVIEW_ACTION_INIT:

                            case FinalData.LISTVIEW_ACTION_REFRESH:
                                //刷新 清空数据 加载最新的数据
                                _contentsData.clear();
                                _contentsData.addAll(arrayNews);
                                _swipeRefresh.setRefreshing(false);
                                break;
                            case FinalData.LISTVIEW_ACTION_SCROLL:
                                //加载 加载更新的数据
                                if (arrayNews != null)
                                    _contentsData.addAll(arrayNews);
                                _swipeRefresh.setRefreshing(false);
                                break;

                        }
                    _contentsAdapter.notifyDataSetChanged();

                    // A short page ends the list. For example, 7 rows with pagesize 10 sets isOver.
                    if (arrayNews == null ||arrayNews.size() <  pagesize)
                        isOver = true;


                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures reuse the error path: the spinner turns off and a failed
                    // load-more page is rolled back.
                    onError(null, e, id);
                }


            }
        });
    }



    /**
     * Back to page 1 with the end flag cleared; the REFRESH state makes the reply replace the list
     * instead of appending to it.
     */
    @Override
    public void onRefresh() {
        _swipeRefresh.setRefreshing(true);
        page = 1;
        isOver = false;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }
}
