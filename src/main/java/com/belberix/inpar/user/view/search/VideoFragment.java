/*
 * Shows a pull-to-refresh list of content items, fetched page by page from one of two server
 * endpoints chosen by the isHot argument, and opens a detail screen when a row is tapped.
 * onCreateView builds the views and sends the first request. onRefresh restarts at page 1, and the
 * AutoLoadListener callback asks for the next page; both go through getData. Its response callback
 * either replaces or extends the list shared with VideoAdapter, depending on curState. The swipe
 * spinner doubles as a busy flag, and isOver stops paging after a short page. On each start the
 * hosting activity receives this fragment as its selected one, and all videos are released on
 * pause.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.widget.AutoLoadListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = VideoFragment.class.getSimpleName();
    View view;
    SwipeRefreshLayout _swipeRefresh;
    ListView _contentsListView;
    /**
     * Shared with VideoAdapter by reference. It is only changed in place (clear/addAll), and
     * notifyDataSetChanged follows, so the adapter always reads the current rows.
     */
    private List<Contents> _contentsData = new ArrayList<>();
    private VideoAdapter _contentsAdapter;

    /**
     * Decides how getData merges a response: INIT and REFRESH replace the rows, SCROLL appends
     * them. It stays SCROLL after the first load-more until the next refresh.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * 1-based page number sent with each request. Load-more increments it, refresh resets it to 1,
     * and a failed load-more rolls it back by one.
     */
    private int page = 1;
    private int pagesize = 10;

    /**
     * Set once in onCreateView from the isHot argument. getData appends the query string to it.
     */
    String url;

    protected BackHandlerInterface backHandlerInterface;
    boolean isHot = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video, container, false);
        // Requires the fragment to be created with an arguments Bundle. A missing "isHot" key
        // reads as false and selects the normal endpoint.
        isHot = getArguments().getBoolean("isHot");
        if (isHot) {
            url = FinalData.GETHOTCONTENTS;
        } else {
            url = FinalData.GETCONTENTS;
        }
        // initView must run before getData, because the response callbacks use _swipeRefresh and
        // _contentsAdapter.
        initView();
        getData();
        // A host that does not implement BackHandlerInterface makes onCreateView throw
        // ClassCastException. The cast is kept because onStart reports this fragment to the host.
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (BackHandlerInterface) getActivity();
        }
        return view;
    }

    private AbsListView.OnScrollListener onScrollListener;
    private JCVideoPlayerStandard currPlayer;
    private int firstVisible, visibleCount;

    private void initView() {
        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        _contentsListView = (ListView) view.findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0, 0);
        // Turning the spinner on for the first load also blocks load-more until that response
        // arrives, because the auto-load callback checks isRefreshing.
        _swipeRefresh.setRefreshing(true);
        //下拉没有弹框效果
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        _contentsAdapter = new VideoAdapter(getActivity(), _contentsData);
        _contentsListView.setAdapter(_contentsAdapter);
        // callBack is an instance field initialised when the fragment is constructed, so it is
        // already set here.
        AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
        _contentsListView.setOnScrollListener(autoLoadListener);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                // The list has no header row, so the click position indexes _contentsData
                // directly.
                bundle.putSerializable("content", _contentsData.get(i));
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void getData() {
        // page and pagesize travel in the query string, while ItemTypes and UserId are sent as
        // form parameters with the app's request headers.
        OkHttpUtils.post().url(url + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("ItemTypes", "8")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Clears the spinner so both refresh and load-more can be retried.
                        _swipeRefresh.setRefreshing(false);
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            // Undoes the increment made before a load-more. For example, a failed
                            // request for page 3 returns page to 2, so the next scroll asks for
                            // page 3 again.
                            page--;
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        Gson gson = new Gson();
                        try {
                            // The body must be a JSON object with a "Rows" array. Each element is
                            // turned back into a JSON string and parsed by Gson into a Contents.
                            JSONArray array = new JSONObject(response).getJSONArray("Rows");
                            List<Contents> contentsList = new ArrayList<Contents>();
                            for (int i = 0; i < array.length(); i++) {
                                contentsList.add(gson.fromJson(array.getString(i), Contents.class));
                            }
                            switch (curState) {
                                case FinalData.LISTVIEW_ACTION_INIT:
                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    _contentsData.clear();
                                    _contentsData.addAll(contentsList);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (contentsList != null) {
                                        _contentsData.addAll(contentsList);
                                    }
                                    _swipeRefresh.setRefreshing(false);
                                    break;

                            }
                            _contentsAdapter.notifyDataSetChanged();
                            // A short page means there is nothing more to load. For example, 7
                            // rows with pagesize 10 sets isOver, which stops further load-more until
                            // a refresh.
                            if (contentsList == null || contentsList.size() < pagesize) {
                                isOver = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed body takes the error path, stopping the spinner and
                            // rolling back a load-more page.
                            onError(null, e, id);
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Sets the spinner even when the refresh comes from code rather than a pull gesture, so
        // load-more stays blocked until this request answers.
        _swipeRefresh.setRefreshing(true);
        // Clearing isOver and resetting page lets paging start over. This is the only place isOver
        // becomes false again.
        isOver = false;
        page = 1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {
        @Override
        public void execute() {
            // Ignore scroll triggers while a request shown by the spinner is running or after the
            // last page. page is advanced before the request; a load-more turns the spinner on too.
            if (!_swipeRefresh.isRefreshing() && !isOver) {
                _swipeRefresh.setRefreshing(true);
                page++;
                curState = FinalData.LISTVIEW_ACTION_SCROLL;
                getData();
            }
        }
    };
    /**
     * Set when a page returns fewer rows than pagesize. While true, the auto-load callback does
     * nothing.
     */
    boolean isOver = false;

    private void autoPlayVideo(AbsListView view) {

        for (int i = 0; i < visibleCount; i++) {

            if (view != null && view.getChildAt(i) != null && view.getChildAt(i).findViewById(R.id.player_list_video) != null) {
                //找到要自动播放视频的控件
                currPlayer = (JCVideoPlayerStandard) view.getChildAt(i).findViewById(R.id.player_list_video);
                Rect rect = new Rect();
                currPlayer.getLocalVisibleRect(rect);
                int videoheight = currPlayer.getHeight();
                if (rect.top == 0 && rect.bottom == videoheight) {
                    // only start a player that is idle (0) or in error state (7)
                    if (currPlayer.currentState == 0 || currPlayer.currentState == 7) {
                        currPlayer.startButton.performClick();
                    }
                    return;
                }
            }
        }

        JCVideoPlayer.releaseAllVideos();
    }

    public boolean onBackPressed() {
        // Delegates to the player library's back handling and returns its result to the caller.
        return JCVideoPlayer.backPress();
    }

    /**
     * The host is told about this fragment in onStart, so the activity can route back presses to
     * onBackPressed.
     */
    public interface BackHandlerInterface {
        void setSelectedFragment(VideoFragment backHandledFragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Mark this fragment as the selected Fragment.
        backHandlerInterface.setSelectedFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and releases player instances whenever the fragment leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }
}
