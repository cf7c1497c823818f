/*
 * Shows one user's published works in a pull-to-refresh list that fetches 20 rows per page from
 * the server, and lets the viewer favour, follow or share a row through a bottom popup menu.
 * getData builds its request from the page, pagesize and curState fields; onRefresh and loadMore
 * set those fields before calling it, and the response callback reads curState to decide whether
 * to replace or append rows. The activity passes itself to ContentsAdapter, and its public methods
 * take a row index into the shared _contentsData list. more stores that index in curposition,
 * which the menu listener, the share thread and the handler all read later, so a menu has to be
 * opened before any of its actions run.
 */
package com.belberix.inpar.user.view.personal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.home.ContentsAdapter;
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
 * 发表作品列表
 */
public class PublishListActivity extends ActivityBase implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {
    /**
     * Log tag used by every response and error log line in this screen.
     */
    public static final String TAG = PublishListActivity.class.getSimpleName();
    SwipeRefreshLayout _swipeRefresh;
    PullUpLoadMoreListView _contentsListView;
    private ContentsAdapter _contentsAdapter;
    /**
     * Backing rows for the list. The same list object is handed to the adapter, and the code only
     * ever changes it in place (clear, addAll, element setters) and then calls
     * notifyDataSetChanged.
     */
    private List<Contents> _contentsData = new ArrayList<>();
    /**
     * Which kind of fetch is in flight. It starts as INIT for the first load; onRefresh switches
     * it to REFRESH and loadMore to SCROLL, and nothing sets it back to INIT.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * One-based page number sent with each fetch. A refresh resets it to 1, and loadMore
     * increments it before fetching, so the third scroll-triggered load asks for page 4.
     */
    private int page = 1;
    private int pagesize = 20;
    PopupWindow popupWindow;
    /**
     * Thumbnail for the current share. The download thread writes it and the handler reads it on
     * the main thread; it stays null when no image could be fetched.
     */
    Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view must be set up before getData runs, because the response callback touches
        // _swipeRefresh, _contentsListView and _contentsAdapter.
        setContentView(R.layout.activity_publishlist);
        initView();
        getData();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The screen width is passed to the adapter at construction and is not updated afterwards.
        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        _swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        _contentsListView = (PullUpLoadMoreListView) findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        // The refresh layout is measured before setRefreshing(true), so the spinner is already
        // showing while the first page loads.
        _swipeRefresh.measure(0, 0);
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The adapter receives the activity itself as its last argument, which gives row views
        // access to the public favour, follow and more methods.
        _contentsAdapter = new ContentsAdapter(this, _contentsData, mScreenWidth, PublishListActivity.this);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The clicked Contents is passed whole as a Serializable extra under the key
                // "content". Position indexes _contentsData directly, so the list must not have
                // header rows that shift the indices.
                bundle.putSerializable("content", _contentsData.get(position));
                Intent intent = new Intent(PublishListActivity.this, DetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Posts one page request for the user whose id came in the launching Intent under "userid",
     * sending the current viewer's id alongside it. The Intent must carry extras, or getExtras()
     * returns null here. Page and pagesize go in the query string and are read when the request is
     * built, so callers change them before calling this method.
     */
    private void getData() {
        OkHttpUtils
                .post()
                .url(FinalData.GETMYCONTENTS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("UserId", getIntent().getExtras().getString("userid"))
                .addParams("UserId2", UserUtil.getUserId(this))
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure the spinner is always stopped. Only a scroll load rolls page
                        // back, so a later loadMore asks for the same page again; e.g. a failed
                        // page 3 leaves page at 2.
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
                            // Rows are read from the "Rows" array and each element is parsed by
                            // Gson into a Contents. A missing "Rows" key or malformed JSON goes to
                            // the catch block, which leaves the list, the spinner and the footer
                            // unchanged.
                            JSONArray jsonArray = new JSONObject(response).getJSONArray("Rows");
                            List<Contents> resultList = new ArrayList<Contents>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                resultList.add(gson.fromJson(jsonArray.getString(i), Contents.class));
                            }
                            switch (curState) {
                                // INIT has no break and falls through into REFRESH, so the first
                                // load and a pull-to-refresh both replace the whole list.
                                case FinalData.LISTVIEW_ACTION_INIT:

                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    _contentsData.clear();
                                    _contentsData.addAll(resultList);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                // A scroll load appends the new page after the rows already shown
                                // and releases the load-more footer, so the next scroll to the
                                // bottom can trigger another load.
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (resultList != null)
                                        _contentsData.addAll(resultList);
                                    _swipeRefresh.setRefreshing(false);
                                    _contentsListView.loadComplete();
                                    break;

                                default:
                                    break;
                            }
                            _contentsAdapter.notifyDataSetChanged();
                            // A short page marks the end of the data, which stops further
                            // load-more calls. With pagesize 20, a reply of 13 rows sets the list
                            // over; a reply of exactly 20 does not, so one more request is made
                            // and ends it if that request returns fewer rows.
                            if (resultList == null || resultList.size() < pagesize) {
                                _contentsListView.setOver(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });
    }

    /**
     * Pull-to-refresh handler. It clears the end-of-data flag set by an earlier short page, so
     * load-more works again after refreshing.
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
        // Load-more is ignored while a refresh is running, so a SCROLL state cannot overwrite
        // REFRESH mid-flight. The else branch still calls loadComplete so the footer does not stay
        // stuck in its loading state.
        if (!_swipeRefresh.isRefreshing()) {
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }

    /**
     * Marks the row's item as a favourite for the current user. The position is captured when the
     * request is sent and used again when the reply arrives, so it indexes whatever _contentsData
     * holds at that time.
     */
    public void addFavor(final int position) {
        OkHttpUtils
                .post()
                .url(FinalData.ADDFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject result = new JSONObject(response);
                            // Code "0" means success; only then is the local flag changed and the
                            // list redrawn. The server's msg is shown in a toast whatever the code
                            // is, and a reply that cannot be parsed shows a fixed failure toast
                            // instead.
                            String code = result.optString("code", "");
                            if ("0".equals(code)) {
                                _contentsData.get(position).setFavorite(true);
                                _contentsAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getApplicationContext(), result.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Reverse of addFavor: the same request shape is sent to the cancel endpoint, and the flag is
     * cleared on code "0".
     */
    public void cancelFavor(final int position) {
        OkHttpUtils
                .post()
                .url(FinalData.CANCELFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject result = new JSONObject(response);
                            String code = result.optString("code", "");
                            if ("0".equals(code)) {
                                _contentsData.get(position).setFavorite(false);
                                _contentsAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getApplicationContext(), result.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "取消收藏失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Follows the row's item. On success the current user's avatar is appended to the row's
     * follower avatars, so the adapter can show it right away without refetching.
     */
    public void addFollow(final int position) {
        OkHttpUtils
                .post()
                .url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject result = new JSONObject(response);
                            String code = result.optString("code", "");
                            if ("0".equals(code)) {
                                _contentsData.get(position).setFollowed(true);
                                _contentsData.get(position).getFollowerAvatars().add(UserUtil.getUserHead(PublishListActivity.this));
                                _contentsAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getApplicationContext(), result.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Unfollows the row's item. It keeps the local follower avatars in step with addFollow.
     */
    public void cancelFollow(final int position) {
        OkHttpUtils
                .post()
                .url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(this))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(this))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, "Exception: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "onResponse: " + response);
                        try {
                            JSONObject result = new JSONObject(response);
                            String code = result.optString("code", "");
                            if ("0".equals(code)) {
                                _contentsData.get(position).setFollowed(false);
                                // Only the first avatar equal to the current user's head is
                                // removed, matching the single entry addFollow appends; if none
                                // matches, the list is left as it is.
                                for (int i = 0; i < _contentsData.get(position).getFollowerAvatars().size(); i++) {
                                    if (UserUtil.getUserHead(PublishListActivity.this).equals(_contentsData.get(position).getFollowerAvatars().get(i))) {
                                        _contentsData.get(position).getFollowerAvatars().remove(i);
                                        break;
                                    }
                                }
                                _contentsAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getApplicationContext(), result.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Row index that the open menu refers to. more sets it, and btnlistener, share and the handler
     * all read it afterwards.
     */
    int curposition = 0;

    /**
     * Opens the bottom action menu for one row. The favour and follow icons are switched to their
     * active images when the row is already favoured or followed, and every button shares
     * btnlistener, which reads the row from curposition.
     */
    public void more(final int position) {
        curposition = position;
        LinearLayout menuView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_more, null);
        if (_contentsData.get(position).isFavorite()) {
            ((ImageView) menuView.findViewById(R.id.iv_favor)).setImageResource(R.drawable.collect_click);
        }
        if (_contentsData.get(position).isFollowed()) {
            ((ImageView) menuView.findViewById(R.id.iv_follow)).setImageResource(R.drawable.like_click);
        }
        menuView.findViewById(R.id.qq).setOnClickListener(btnlistener);
        menuView.findViewById(R.id.qzone).setOnClickListener(btnlistener);
        menuView.findViewById(R.id.wechat).setOnClickListener(btnlistener);
        menuView.findViewById(R.id.moment).setOnClickListener(btnlistener);
        menuView.findViewById(R.id.weibo).setOnClickListener(btnlistener);
        menuView.findViewById(R.id.favor).setOnClickListener(btnlistener);
        menuView.findViewById(R.id.follow).setOnClickListener(btnlistener);
        menuView.findViewById(R.id.tv_cancel).setOnClickListener(btnlistener);
        popupWindow = new PopupWindow();
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The popup is given a background so that, together with setOutsideTouchable and
        // setFocusable, a touch outside it or the back key can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(menuView);
        popupWindow.showAtLocation((View) findViewById(R.id.ly_personal), Gravity.BOTTOM, 0, 0);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The activity window is dimmed to 30% opacity while the menu is open. The dismiss
        // listener restores full opacity, so every path that closes the popup also undims the
        // screen.
        params.alpha = 0.3f;
        getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
    }

    SHARE_MEDIA curplat;

    /**
     * Single click handler for all menu buttons. The popup is dismissed first, which also restores
     * the window alpha. The cancel button has no case, so it only closes the menu.
     */
    private View.OnClickListener btnlistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupWindow.dismiss();
            switch (view.getId()) {
                case R.id.favor:
                    // Favour and follow each act as a toggle, choosing add or cancel from the
                    // row's current local flag.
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
     * The first image link of the current row is downloaded off the main thread; a row without
     * image links shares the app logo. The result goes into the bitmap field, and message 1 hands
     * control to the handler for the share itself.
     */
    public void share(SHARE_MEDIA plat) {
        // The platform is kept in a field because the handler, not this method, starts the share
        // once the thumbnail is ready.
        curplat = plat;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread reads curposition when it runs, so it uses whatever row the menu set
                // last, and its result is handed over only through the bitmap field.
                bitmap = ActivityUtil.downloadFirstImage(_contentsData.get(curposition).getImageLinks());
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * A Handler with no explicit Looper binds to the thread that creates it; as a field
     * initialiser it is created with the activity on the main thread, so handleMessage can call UI
     * and share APIs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String title = "易星秀";
                String content = "图片分享";
                // The share link carries the row's id plus a fixed type and acccode in its query
                // string.
                String url = FinalData.SHARE + "?id=" + _contentsData.get(curposition).getCYJ_Id() + "&type=3&acccode=ACCCODE_PLACEHOLDER";
                UMImage image;
                // The row's subject replaces the default title only when it is non-null and
                // non-empty; the detail text likewise replaces the default description.
                if (_contentsData.get(curposition).getSubject() != null && !"".equals(_contentsData.get(curposition).getSubject())) {
                    title = _contentsData.get(curposition).getSubject();
                }
                if (_contentsData.get(curposition).getDetail() != null && !"".equals(_contentsData.get(curposition).getDetail())) {
                    content = _contentsData.get(curposition).getDetail();
                }
                // A null bitmap, from a failed download or a row with no image links, falls back
                // to the app logo as the thumbnail.
                if (bitmap == null) {
                    image = new UMImage(PublishListActivity.this, R.mipmap.yipailogo);
                } else {
                    image = new UMImage(PublishListActivity.this, bitmap);//bitmap文件
                }
                UMWeb web = new UMWeb(url);
                web.setTitle(title);//标题
                web.setThumb(image);  //缩略图
                web.setDescription(content);//描述

                // The share runs as a web link with title, thumbnail and description, and its
                // outcome is reported through shareListener.
                new ShareAction(PublishListActivity.this).setPlatform(curplat)
                        .withMedia(web)
                        .setCallback(shareListener).share();
            }
        }
    };

    /**
     * Reports each stage of a share to the user as a long toast: start, success, error and
     * cancellation.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Toast.makeText(getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
        }
    };
}
