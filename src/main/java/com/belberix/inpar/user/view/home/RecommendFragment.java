/*
 * Displays a paged, pull-to-refresh list of Contents items fetched by POST from the server and
 * rendered through ContentsAdapter. getData serves three cases through the shared curState and
 * page fields: onRefresh and update set page 1 with REFRESH, loadMore advances page with SCROLL,
 * and the response callback either replaces or appends rows. Each item opens a bottom popup
 * through more(), which records curposition. The popup's buttons then toggle favorite or follow
 * through server calls, or start a share. Sharing downloads the first image on a worker thread,
 * then posts message 1 to the handler, which builds the share from the item at curposition.
 */
package com.belberix.inpar.user.view.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.view.search.VoteDetailActivtiy;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * Receives pull-down refresh through onRefresh and scroll-to-bottom loading through loadMore from
 * the list widget.
 */
public class RecommendFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {
    PullUpLoadMoreListView _contentsListView;
    SwipeRefreshLayout _swipeRefresh;
    private ContentsAdapter _contentsAdapter;
    private List<Contents> _contentsData = new ArrayList<>();
    /**
     * Tells the response callback whether to replace the list (INIT or REFRESH) or append to it
     * (SCROLL). It must be set before getData is called.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;// 1,初始化;2,刷新;3,加载更多
    /**
     * This is the 1-based page number sent in the request. loadMore increments it, onError rolls
     * it back, and refresh resets it to 1.
     */
    private int page = 1;
    /**
     * Also the threshold for detecting the last page: a response with fewer rows than this marks
     * the list as finished.
     */
    private int pagesize = 10;
    View view;
    PopupWindow popupWindow;
    /**
     * The thumbnail produced by the share worker thread. When it is null, the share falls back to
     * the app logo.
     */
    Bitmap bitmap;
    /**
     * The platform chosen in the popup, stored by share() for the handler to use once the image
     * download finishes.
     */
    SHARE_MEDIA curplat;
    /**
     * The index of the item whose popup was opened last. The popup buttons, the share URL and the
     * share text all read it rather than taking a parameter.
     */
    int curposition = 0;
    /**
     * Processes on its looper's thread what the download thread posts, so the share action is
     * built and launched outside the worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String title = "易星秀";
                String desc;
                // The link carries the item's CYJ_Id, so whoever opens it reaches that item.
                String url = FinalData.SHARE+"?id="+_contentsData.get(curposition).getCYJ_Id()+"&type="+3+"&acccode=YOUR_ACCCODE";
                UMImage thumb = null;
                if(bitmap==null){
                    thumb = new UMImage(getActivity(), R.mipmap.yipailogo);
                }else {
                    thumb = new UMImage(getActivity(), bitmap);
                }
                // A missing or empty subject keeps the default title, and a missing or empty
                // detail falls back to the fixed description below.
                if(_contentsData.get(curposition).getSubject()!=null&& !"".equals(_contentsData.get(curposition).getSubject())){
                    title = _contentsData.get(curposition).getSubject();
                }
                if(_contentsData.get(curposition).getDetail()!=null&& !"".equals(_contentsData.get(curposition).getDetail())){
                    desc = _contentsData.get(curposition).getDetail();
                }else {
                    desc = "图片分享";
                }
                UMWeb web = new UMWeb(url);
                web.setTitle(title);//标题
                web.setThumb(thumb);  //缩略图
                web.setDescription(desc);//描述
                new ShareAction(getActivity()).setPlatform(curplat)
                        .withMedia(web)
                        .setCallback(shareListener)
                        .share();
            }
        }
    };

    /**
     * The popup is dismissed first for every button, and its dismiss listener restores the window
     * alpha. tv_cancel has no case, so a click on it only closes the popup.
     */
    private View.OnClickListener btnlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
            switch (v.getId()) {
                case R.id.favor:
                    // Toggles based on the item's current flag: an item already favorited is
                    // removed from favorites, and any other item is added.
                    if (_contentsData.get(curposition).isFavorite()) {
                        cancelFavor(curposition);
                    } else {
                        addFavor(curposition);
                    }
                    break;
                case R.id.qq:
                    share(SHARE_MEDIA.QQ);
                    break;
                case R.id.qzone:
                    share(SHARE_MEDIA.QZONE);
                    break;
                case R.id.wechat:
                    share(SHARE_MEDIA.WEIXIN);
                    break;
                case R.id.moment:
                    share(SHARE_MEDIA.WEIXIN_CIRCLE);
                    break;
                case R.id.weibo:
                    share(SHARE_MEDIA.SINA);
                    break;
                case R.id.follow:
                    if (_contentsData.get(curposition).isFollowed()) {
                        cancelFollow(curposition);
                    } else {
                        addFollow(curposition);
                    }
                    break;
            }
        }
    };

    /**
     * Each share callback only shows a toast; none of them changes list data.
     */
    private UMShareListener shareListener = new UMShareListener() {
        /**
         * @descrption 分享开始的回调
         * @param platform 平台类型
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Toast.makeText(getActivity().getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(getActivity().getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity().getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity().getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_homelist, container, false);
        initView();
        getData();
        return view;
    }

    private void initView() {
        // The screen width is passed to the adapter together with this fragment, so the adapter
        // can size items and call back into the fragment.
        int mScreenWidth = getActivity().getWindowManager()
                .getDefaultDisplay().getWidth();
        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        _contentsListView = (PullUpLoadMoreListView) view.findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        // The indicator is turned on for the first load started in onCreateView. onResponse and
        // onError turn it off for every state.
        _swipeRefresh.measure(0, 0);
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The adapter gets the same list instance that the callbacks clear and fill. _contentsData
        // is never reassigned, so notifyDataSetChanged is enough to refresh the rows.
        _contentsAdapter = new ContentsAdapter(getActivity(), _contentsData, mScreenWidth, this);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Ignores clicks when there is no data and on the row one past the data. For
                // example, with 10 items, position 10 (a trailing row such as a footer) opens
                // nothing.
                if (_contentsData.size() != 0 && _contentsData.size() != position) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("content", _contentsData.get(position));
                    Intent intent;
                    // Items of type 3 open the vote detail screen, and every other type opens the
                    // general detail screen. Both receive the item in a Bundle under "content".
                    if(_contentsData.get(position).getItemType()==3){
                        intent = new Intent(getActivity(), VoteDetailActivtiy.class);
                    }else {
                        intent = new Intent(getActivity(), DetailActivity.class);
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Paging is sent as query parameters. For example, page 2 with pagesize 10 asks for the
        // second block of ten rows. The user id goes in the form body, and the headers come from
        // ActivityUtil.
        OkHttpUtils.post().url(FinalData.GETCONTENTS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // On a failed load-more, page is stepped back so the next loadMore requests the
                // same page again. For example, if page 3 fails, page returns to 2 and the next
                // scroll asks for 3. Init and refresh failures leave the list as it was.
                _swipeRefresh.setRefreshing(false);
                if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                    page -= 1;
                    _contentsListView.loadComplete();
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                Gson gson = new Gson();
                try {
                    // The response is expected to have a "Rows" array. Each element is turned back
                    // into a JSON string and mapped to Contents by Gson. A malformed body throws
                    // JSONException, which is caught below.
                    JSONObject json = new JSONObject(response);
                    JSONArray array = json.getJSONArray("Rows");
                    List<Contents> datas = new ArrayList<Contents>();
                    for(int i=0;i<array.length();i++){
                        datas.add(gson.fromJson(array.getString(i),Contents.class));
                    }
                    switch (curState) {
                        // INIT and REFRESH both drop the old rows and keep only the first page
                        // just received.
                        case FinalData.LISTVIEW_ACTION_INIT:
                        case FinalData.LISTVIEW_ACTION_REFRESH:
                            _contentsData.clear();
                            _contentsData.addAll(datas);
                            _swipeRefresh.setRefreshing(false);
                            break;
                        // SCROLL appends the new page after the existing rows and releases the
                        // list's loading footer with loadComplete.
                        case FinalData.LISTVIEW_ACTION_SCROLL:
                            if (datas != null) {
                                _contentsData.addAll(datas);
                            }
                            _swipeRefresh.setRefreshing(false);
                            _contentsListView.loadComplete();
                            break;
                        default:
                            break;
                    }
                    _contentsAdapter.notifyDataSetChanged();
                    // A short page marks the end of the list. For example, 7 rows with pagesize 10
                    // sets over. A full page of 10 leaves it open, and a later empty page closes
                    // it. onRefresh and update clear the flag.
                    if(datas==null ||datas.size()<pagesize){
                        _contentsListView.setOver(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Restarts from page 1 and reopens loading. curState must be REFRESH before getData, so
        // the response replaces the rows instead of appending them.
        _swipeRefresh.setRefreshing(true);
        page = 1;
        _contentsListView.setOver(false);
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    @Override
    public void loadMore() {
        // Load-more is ignored while a refresh is running, so page and curState are not changed
        // under an active page-1 request. loadComplete still clears the footer's loading state.
        if (!_swipeRefresh.isRefreshing()) {
            page += 1;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }

    /**
     * 添加收藏
     *
     * @param position
     */
    public void addFavor(final int position) {
        // An empty user id is treated as not logged in, and the login screen is opened instead of
        // sending the request.
        if ("".equals(UserUtil.getUserId(getActivity()))) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            OkHttpUtils.post().url(FinalData.ADDFAVOR + "?acccode=" + FinalData.Acccode)
                    .addParams("UserId", UserUtil.getUserId(getActivity()))
                    .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                    .headers(ActivityUtil.getHeaders(getActivity()))
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                }

                @Override
                public void onResponse(String response, int id) {
                    Log.i(TAG, "onResponse: " + response);
                    try {
                        JSONObject object = new JSONObject(response);
                        // Only code "0" updates the item's flag locally. The server's "msg" is
                        // shown as a toast whatever the code is.
                        String code = object.optString("code", "");
                        if ("0".equals(code)) {
                            _contentsData.get(position).setFavorite(true);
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
     * 取消收藏
     *
     * @param position
     */
    public void cancelFavor(final int position) {
        // No login check is made here. The popup only offers to cancel when the item is already
        // marked as a favorite.
        OkHttpUtils.post().url(FinalData.CANCELFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        _contentsData.get(position).setFavorite(false);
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
     * 添加点赞关注
     *
     * @param position
     */
    public void addFollow(final int position) {
        if ("".equals(UserUtil.getUserId(getActivity()))) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            OkHttpUtils.post().url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode)
                    .addParams("UserId", UserUtil.getUserId(getActivity()))
                    .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                    .headers(ActivityUtil.getHeaders(getActivity()))
                    .build().execute(new StringCallback() {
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
                            // On success, the current user's avatar is appended to the item's
                            // follower avatars, so the adapter shows it at once without reloading.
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
     * 取消点赞关注
     *
     * @param position
     */
    public void cancelFollow(final int position) {
        OkHttpUtils.post().url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    if ("0".equals(code)) {
                        _contentsData.get(position).setFollowed(false);
                        // Removes only the first avatar that matches the current user's, then
                        // stops. The break also keeps the loop from continuing over indexes that
                        // shifted after the removal.
                        for(int i=0;i<_contentsData.get(position).getFollowerAvatars().size();i++){
                            if(UserUtil.getUserHead(getActivity()).equals(_contentsData.get(position).getFollowerAvatars().get(i))){
                                _contentsData.get(position).getFollowerAvatars().remove(i);
                                break;
                            }
                        }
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
     * Records the position in curposition before building the popup, because btnlistener and the
     * share handler read it later.
     */
    public void more(int position) {
        curposition = position;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_more, null);
        //设置按钮的点击事件
        if (_contentsData.get(position).isFavorite())
            ((ImageView) layout.findViewById(R.id.iv_favor)).setImageResource(R.drawable.collect_click);
        if (_contentsData.get(position).isFollowed())
            ((ImageView) layout.findViewById(R.id.iv_follow)).setImageResource(R.drawable.like_click);
        layout.findViewById(R.id.qq).setOnClickListener(btnlistener);
        layout.findViewById(R.id.qzone).setOnClickListener(btnlistener);
        layout.findViewById(R.id.wechat).setOnClickListener(btnlistener);
        layout.findViewById(R.id.moment).setOnClickListener(btnlistener);
        layout.findViewById(R.id.weibo).setOnClickListener(btnlistener);
        layout.findViewById(R.id.favor).setOnClickListener(btnlistener);
        layout.findViewById(R.id.follow).setOnClickListener(btnlistener);
        layout.findViewById(R.id.tv_cancel).setOnClickListener(btnlistener);

        //设置popupwindow的宽度是整个界面的宽度
        popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());//注意这儿，如果不设置，下面的setOutsideTouchable(true);语句不起作用
        popupWindow.setOutsideTouchable(true);//设置外部可点击
        popupWindow.setFocusable(true);
        popupWindow.setContentView(layout);

        // While the popup is open, the activity window is dimmed to alpha 0.3. The dismiss
        // listener below restores it to 1 whether the popup closes by button, by an outside touch
        // or by back.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.3f;
        getActivity().getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * 查看用户详请
     *
     * @param position
     */
    public void getUserDetail(int position) {
        // Opens the profile screen for the author of the item at position, passing the author's
        // user id and a fixed title.
        Bundle bundle = new Bundle();
        bundle.putString("userid", _contentsData.get(position).getUserId());
        bundle.putString("title","主页");
        Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The image download runs on a new thread, because Android does not allow network access on
     * the main thread. The thread then posts message 1 to the handler.
     */
    public void share(SHARE_MEDIA plat) {
        curplat = plat;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The bitmap field is written here and read by the handler after message 1 is
                // sent, so it is set before the share is built. An item without images shares
                // the app logo.
                bitmap = ActivityUtil.downloadFirstImage(_contentsData.get(curposition).getImageLinks());
                handler.sendEmptyMessage(1);

            }
        }).start();
    }
    /**
     * 更新数据
     */
    public void update(){
        _contentsListView.setSelection(0);
        _swipeRefresh.setRefreshing(true);
        page = 1;
        _contentsListView.setOver(false);
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }
}
