/*
 * Shows contents of one item type in a two-column staggered grid, paged from either the plain or
 * the hot contents endpoint, and posts follow and unfollow requests for an item. onCreateView
 * reads the arguments, picks the URL, builds the views and requests page one. getData's callback
 * parses "Rows", fills X and Y from ImageSizes, and then clears or appends _contentsData according
 * to curState. The initial load, pull-to-refresh and scrolling to the bottom while moving down all
 * drive getData through the shared page, curState, isOver and spinner state. addFollow and
 * cancelFollow post to their endpoints and, on code "0", update the item's followed flag and
 * follower avatars in place before redrawing.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-column staggered grid of contents. The "item" argument selects the item type (default 10)
 * and "isHot" switches to the hot-contents endpoint. Paging stops once isOver is set.
 */
public class CosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Log tag for this screen.
     */
    public static final String TAG = CosFragment.class.getSimpleName();
    View view;
    RecyclerView _contentsListView;
    SwipeRefreshLayout _swipeRefresh;
    /**
     * List handed to the adapter and changed in place, so a redraw is enough after each change.
     */
    private List<Contents> _contentsData = new ArrayList<Contents>();
    private CossAdapter _contentsAdapter;
    /**
     * Read by the response callback to pick replace or append; it is set before each getData call.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    private int page = 1;
    private int pagesize = 10;
    /**
     * Sent as the "ItemTypes" form value.
     */
    int itemType;
    String url;
    /**
     * Set when a page returns fewer than pagesize rows. The scroll listener checks it before
     * loading, and onRefresh resets it.
     */
    boolean isOver = false;
    boolean isHot = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_cos, container, false);
        // The fragment must be created with an arguments Bundle: "item" defaults to 10 and a
        // missing "isHot" reads as false.
        itemType = getArguments().getInt("item", 10);
        isHot = getArguments().getBoolean("isHot");
        // isHot changes only the endpoint; the query and form parameters are the same for both.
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
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0,0);
        // The spinner is on for the first request, and while it shows, the scroll listener starts
        // no other load.
        _swipeRefresh.setRefreshing(true);
        int mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        _contentsListView = (RecyclerView) view.findViewById(R.id.v_list);
        _contentsListView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        // Column width is the screen width minus ActivityUtil.Dp2Px of 20, halved. For example, a
        // 1080 px screen with Dp2Px returning 60 gives (1080 - 60) / 2 = 510 px.
        _contentsAdapter = new CossAdapter(_contentsData, (mScreenWidth - ActivityUtil.Dp2Px(getActivity(), 20)) / 2, this);

        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // True when the latest scroll step moved down. An upward scroll that stops near the
            // bottom therefore does not load more.
            private boolean isSlidingToLast = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A staggered grid reports one last-visible position per span, and the largest
                    // is taken as the furthest item shown.
                    int[] lastVisiblePositions = manager.findLastVisibleItemPositions(new int[manager.getSpanCount()]);
                    // Example: with 20 items, a largest last-visible position of 18 or 19 while
                    // sliding down counts as reaching the end.
                    int lastVisiblePos = getMaxElem(lastVisiblePositions);
                    int totalItemCount = manager.getItemCount();
                    Log.i(TAG, "onScrollStateChanged: "+lastVisiblePos+" total"+totalItemCount);

                    // 判断是否滚动到底部
                    if (lastVisiblePos >= totalItemCount-2&&this.isSlidingToLast) {
                        Log.i(TAG, "onScrollStateChanged: end");
                        // No load while a request runs (its spinner shows) or once a short page
                        // has set isOver.
                        if (!_swipeRefresh.isRefreshing()&&!isOver) {
                            // The spinner is turned on before the request. It shows progress and
                            // blocks another scroll load until the callback turns it off.
                            _swipeRefresh.setRefreshing(true);
                            page++;
                            curState = FinalData.LISTVIEW_ACTION_SCROLL;
                            getData();
                        }
                    }

                }
            }


            private int getMaxElem(int[] arr) {
                int size = arr.length;
                // Starting from Integer.MIN_VALUE means an empty array returns that value, which
                // never reaches the end test.
                int maxVal = Integer.MIN_VALUE;
                for (int i = 0; i < size; i++) {
                    if (arr[i] > maxVal) maxVal = arr[i];
                }
                return maxVal;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //dx用来判断横向滑动方向，dy用来判断纵向滑动方向
                if(dy>0){
                    //大于0表示正在向下滚动
                    this.isSlidingToLast = true;
                }else{
                    //小于等于0 表示停止或向上滚动
                    this.isSlidingToLast = false;
                }
            }
        });
        _contentsAdapter.setOnItemClickListener(new CossAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle = new Bundle();
                // Every item here opens DetailActivity, with the Contents sent as "content".
                bundle.putSerializable("content", _contentsData.get(position));
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }


    /* POST HTTP请求 获取内容列表 */
    private void getData() {
        // Page and pagesize go in the URL, while item type and user id go as form parameters, for
        // the first page and every later one.
        OkHttpUtils.post().url(url + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("ItemTypes",itemType+"")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failure stops the spinner, which re-enables scroll loads. A failed
                        // load-more also steps page back, so the next scroll asks for the same
                        // page.
                        _swipeRefresh.setRefreshing(false);
                        if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                            page--;
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: "+response);
                        Gson gson = new Gson();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("Rows");
                            List<Contents> list = new ArrayList<Contents>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Contents contents = gson.fromJson(jsonArray.getString(i), Contents.class);
                                // ImageSizes is split on "*": for example, "800*1200" gives X
                                // "800" and Y "1200". Items without ImageSizes keep whatever X and
                                // Y Gson filled.
                                if(!TextUtils.isEmpty(contents.getImageSizes())) {
                                    contents.setX(contents.getImageSizes().split("\\*")[0]);
                                    contents.setY(contents.getImageSizes().split("\\*")[1]);
                                }
                                list.add(contents);
                            }
                            /* 向Adpater中加数据按状态 */
                            switch (curState) {
                                // Init and refresh replace the list with this page, while
                                // load-more appends it; both turn the spinner off.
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
                                    break;
                            }
                            _contentsAdapter.notifyDataSetChanged();
                            // A short page sets isOver, which blocks scroll-triggered loads until
                            // onRefresh clears it.
                            if (list == null || list.size() < pagesize) {
                                isOver = true;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without a parsable "Rows" array goes through the same path
                            // as a network failure.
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
        // Refresh restarts at page 1 with the spinner on, so no scroll load can start until this
        // reply arrives.
        _swipeRefresh.setRefreshing(true);
        page = 1;
        // Clearing isOver re-enables paging from page 1.
        isOver = false;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    /**
     * 加关注
     */

    public void addFollow(final int position) {
        // An empty user id opens LoginActivity and sends nothing. Otherwise UserId and the item's
        // CYJ_Id are posted to the follow endpoint.
        if ("".equals(UserUtil.getUserId(getActivity()))) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else
            OkHttpUtils.post().url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode)
                    .addParams("UserId", UserUtil.getUserId(getActivity()))
                    .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                    .headers(ActivityUtil.getHeaders(getActivity()))
                    .build()
                    .execute(new StringCallback() {
                        // A failed request leaves the item, the list and the screen unchanged.
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Log.i(TAG, "onResponse: "+response);
                            if (getActivity() == null) return; // the screen was left before the reply
                            try {
                                JSONObject object = new JSONObject(response);
                                String code = object.optString("code", "");
                                // Only code "0" changes local state: the item is marked followed,
                                // the current user's head is added to its follower avatars, and
                                // the list is redrawn. The server's "msg" is shown for every
                                // parsed reply, including error codes.
                                if ("0".equals(code)) {
                                    _contentsData.get(position).setFollowed(true);
                                    _contentsData.get(position).getFollowerAvatars().add(UserUtil.getUserHead(getActivity()));
                                    _contentsAdapter.notifyDataSetChanged();

                                }
                                Toast.makeText(getActivity().getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity().getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();

                            }
                        }
                    });
    }

    /**
     * 取消关注
     */
    public void cancelFollow(final int position) {
        // Posts the same UserId and CYJ_Id pair as addFollow, but to the cancel endpoint.
        OkHttpUtils.post().url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " +e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: "+response);
                        if (getActivity() == null) return; // the screen was left before the reply
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            // On code "0" the item is marked not followed and the current user's
                            // head is removed from its avatars before a redraw.
                            if ("0".equals(code)) {
                                _contentsData.get(position).setFollowed(false);
                                // Removes only the first avatar equal to the current user's head,
                                // then stops; later equal entries stay.
                                for(int i = 0;i<_contentsData.get(position).getFollowerAvatars().size();i++) {
                                    if(UserUtil.getUserHead(getActivity()).equals(_contentsData.get(position).getFollowerAvatars().get(i))) {
                                        _contentsData.get(position).getFollowerAvatars().remove(i);
                                        break;
                                    }
                                };
                                _contentsAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getActivity().getApplicationContext(), object.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                });
    }

    /**
     * Gives every item left, right and bottom space and gives item 0 top space as well. Items in
     * the left column after the first lose their right space, so the gap between columns is a
     * single space. Example with space 10: a left-column item gets left 10 and right 0, and a
     * right-column item gets 10 on both sides.
     */
    class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;
        /**
         * Reused across calls and reassigned for each item after the first.
         */
        private StaggeredGridLayoutManager.LayoutParams lp;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            if (position == 0) {
                outRect.top = space;
            } else {
                lp= (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                if(lp.getSpanIndex()==0) {
                    //左列
                    outRect.right=0;
                }
            }
        }
    }
}
