/*
 * Shows a paged feed of content items that is fetched by POST, with swipe-to-refresh and
 * pull-up-to-load-more. The fields page and curState decide which page is requested and whether a
 * reply replaces or extends _contentsData. That list is the same object the SquareAdapter draws
 * from, so each change is followed by notifyDataSetChanged. The fragment hands itself to the
 * adapter and exposes addFollow, cancelFollow and share, which change one item by its position.
 * share downloads an image on a worker thread, then hands off through message 1 to the handler,
 * which builds the share panel.
 */
package com.belberix.inpar.user.view.search;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.belberix.inpar.user.R;
import com.belberix.inpar.user.bean.home.Contents;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//广场
public class SquareFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {

    /**
     * Tag for the Log calls in the follow requests.
     */
    public static final String TAG = SquareFragment.class.getSimpleName();
    /**
     * Shared by reference with _contentsAdapter, which is built in initView, so clearing or adding
     * here changes what the list shows once notified.
     */
    private List<Contents> _contentsData = new ArrayList<>();
    private SquareAdapter _contentsAdapter;
    /**
     * Read in getData's reply: INIT and REFRESH replace the list, SCROLL appends to it. It starts
     * at INIT so that the first load replaces the list.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * One-based; loadMore raises it before requesting and a failed scroll load lowers it again.
     * For example, a failed request for page 3 sets it back to 2, so the next loadMore asks for 3
     * again.
     */
    private int page = 1;//当前页码
    /**
     * Also the end-of-data test: a reply with 7 rows, fewer than 10, marks the list as over.
     */
    private int pagesize = 10;
    SwipeRefreshLayout _swipeRefresh;//刷新
    PullUpLoadMoreListView _contentsListView;
    View view;
    /**
     * Written by the worker thread in share and read by the handler; null makes the handler use
     * the app logo.
     */
    Bitmap bitmap;
    /**
     * Index of the item being shared, set by share before the download and read by the handler.
     */
    int curposition=0;
    /**
     * Message 1 is the only case. It builds the share content for the item at curposition from the
     * bitmap that share just fetched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String title;
                    if(_contentsData.get(curposition).getSubject()==null||"".equals(_contentsData.get(curposition).getSubject())){
                        title="易星秀";
                    }else {
                        title=_contentsData.get(curposition).getSubject();
                    }
                    String content;
                    if(_contentsData.get(curposition).getDetail()==null||"".equals(_contentsData.get(curposition).getDetail())){
                        content="图片分享";
                    }else {
                        content=_contentsData.get(curposition).getDetail();
                    }
                    // The share link carries the item's CYJ_Id and type=3 as query parameters.
                    String url=FinalData.SHARE + "?id="+_contentsData.get(curposition).getCYJ_Id()+"&type=3"+"&acccode=YOUR_ACCCODE";
                    UMImage image;
                    if(bitmap==null){
                        image = new UMImage(getActivity(), R.mipmap.yipailogo);
                    }else {
                        image = new UMImage(getActivity(), bitmap);
                    }
                    UMWeb web = new UMWeb(url);
                    web.setTitle(title);
                    web.setThumb(image);
                    web.setDescription(content );
                    // Opens a panel offering five platforms, and shareListener reports each
                    // outcome.
                    new ShareAction(getActivity())
                            .withText(content).withMedia(image).withMedia(web)
                            .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(shareListener)
                            .open();
                    break;
            }
        }
    };
    /**
     * Shows a long toast for the start, success, failure and cancel of a share.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA shareMedia) {
            Toast.makeText(getActivity().getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(getActivity().getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity().getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity().getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before getData, because the reply callbacks use _swipeRefresh,
        // _contentsListView and _contentsAdapter, which initView creates.
        view = inflater.inflate(R.layout.fragment_homelist, container, false);
        initView();
        getData();
        return view;
    }

    private void initView() {
        // The screen width is passed to the adapter.
        int mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        _contentsListView = (PullUpLoadMoreListView) view.findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        //显示进度条
        _swipeRefresh.measure(0, 0);
        // The spinner stays on until getData's callback clears it, and loadMore checks
        // isRefreshing, so no page-2 request starts while the first load is pending.
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        _contentsAdapter = new SquareAdapter(getActivity(), _contentsData, mScreenWidth, this);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        // Opens DetailActivity with the tapped item at index i of _contentsData.
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                // Contents is passed as a Serializable extra, so it must implement Serializable.
                bundle.putSerializable("content", _contentsData.get(i));
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends page and pagesize in the query and ItemTypes=2 and UserId as form parameters. The
     * reply must be a JSON object whose "Rows" array holds objects that Gson maps to Contents.
     */
    private void getData() {
        OkHttpUtils
                .post()
                .url(FinalData.GETCONTENTS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)//广场列表
                .addParams("ItemTypes", "2")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // For INIT and REFRESH the list is left as it was; only a scroll load
                        // undoes page++ and releases the load-more footer.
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
                            JSONArray array = new JSONObject(response).getJSONArray("Rows");
                            List<Contents> list = new ArrayList<Contents>();
                            for (int i = 0; i < array.length(); i++) {
                                list.add(gson.fromJson(array.getString(i), Contents.class));
                            }
                            switch (curState) {
                                //刷新頁面
                                case FinalData.LISTVIEW_ACTION_INIT:
                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    // Replaces the whole list, so a refresh drops everything
                                    // loaded by earlier scrolls.
                                    _contentsData.clear();
                                    _contentsData.addAll(list);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                //上拉加载
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (list != null) {
                                        _contentsData.addAll(list);
                                    }
                                    _swipeRefresh.setRefreshing(false);
                                    _contentsListView.loadComplete();
                                    break;
                                default:
                                    break;
                            }
                            _contentsAdapter.notifyDataSetChanged();
                            // Fewer rows than pagesize means no more pages, so setOver(true) stops
                            // further load-more calls until onRefresh calls setOver(false).
                            if (list == null || list.size() < pagesize) {
                                _contentsListView.setOver(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reuses the error path so a bad reply gets the same rollback as a
                            // network failure; the call argument is not read there.
                            onError(null, e, id);
                        }
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Restarts from page 1 in REFRESH mode, so the reply replaces the list and a list marked
        // over can load more again.
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOver(false);
        page = 1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        //请求页面
        getData();
    }

    @Override
    public void loadMore() {
        // 若新的内容正在加载，则不重复进行加载
        if (_swipeRefresh.isRefreshing()) {
            // Releases the footer without changing page, so a later scroll can trigger loading
            // again.
            _contentsListView.loadComplete();
            return;
        }
        // Raised before the request; onError lowers it if the request fails.
        page++;
        curState = FinalData.LISTVIEW_ACTION_SCROLL;
        getData();
    }

    /**
     * 添加
     * 关注
     */
    public void addFollow(final int position) {
        // An empty user id means no one is logged in, so the login screen opens and no request is
        // sent.
        if ("".equals(UserUtil.getUserId(getActivity()))) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            OkHttpUtils
                    .post()
                    .url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode)
                    .addParams("UserId", UserUtil.getUserId(getActivity()))
                    .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                    .headers(ActivityUtil.getHeaders(getActivity()))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Log.i(TAG, "onResponse: " + response);
                            if (getActivity() == null) return; // the screen was left before the reply
                            try {
                                JSONObject object = new JSONObject(response);
                                String code = object.optString("code", "");
                                // A code of "0" means success. The item is marked followed and the
                                // current user's avatar is appended to its follower avatars, so
                                // the row updates without a reload; the server's msg is shown in
                                // every parsed case.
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
    }

    /**
     * 取消
     * 关注
     */
    public void cancelFollow(final int position) {
        // Unlike addFollow, this method has no login check and always sends the request.
        OkHttpUtils
                .post()
                .url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        if (getActivity() == null) return; // the screen was left before the reply
                        try {
                            JSONObject object = new JSONObject(response);
                            String code = object.optString("code", "");
                            if ("0".equals(code)) {
                                _contentsData.get(position).setFollowed(false);
                                // Removes only the first avatar equal to the current user's head,
                                // then stops; for example, [a, b, a] with the user a becomes [b,
                                // a].
                                for (int i = 0; i < _contentsData.get(position).getFollowerAvatars().size(); i++) {
                                    if (UserUtil.getUserHead(getActivity()).equals(_contentsData.get(position).getFollowerAvatars().get(i))) {
                                        _contentsData.get(position).getFollowerAvatars().remove(i);
                                        break;
                                    }
                                }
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
     * Uses the item's first image link; an item without one shares the logo.
     */
    public void share(final int position) {
        // curposition is set before the thread starts so that the handler shares the same item.
        curposition=position;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download runs off the main thread. Its result is stored in bitmap before
                // message 1 is sent, and the handler then reads it.
                bitmap=ActivityUtil.downloadFirstImage(_contentsData.get(position).getImageLinks());
                handler.sendEmptyMessage(1);
            }
        }).start();
    }
}
