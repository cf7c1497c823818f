/*
 * Shows a pull-to-refresh list of content items with an image banner as its header, and handles
 * favouriting, following, opening profiles and sharing those items. getData sends one request for
 * the banner when on the first page and one for the page of list items. Its callbacks fill
 * _contentsData and the banner. onRefresh and loadMore change page and curState before calling
 * getData, and the content callback reads curState to decide whether to replace or append rows.
 * The public methods that take a position index into _contentsData. more() stores that index in
 * curposition, and the popup's buttons, share and the share handler all read it afterwards.
 */
package com.belberix.inpar.user.view.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bumptech.glide.Glide;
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
import com.belberix.inpar.user.view.home.ContentsAdapter;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.widget.PullUpLoadMoreListView;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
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
 * Implements both list callbacks so pull-to-refresh ends in onRefresh and reaching the bottom of
 * the list ends in loadMore, and both then run getData.
 */
public class HotFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {


    SwipeRefreshLayout _swipeRefresh;
    PullUpLoadMoreListView _contentsListView;
    Banner _banner;
    /**
     * Recreated by each more() call; the shared click listener dismisses whichever popup was shown
     * last.
     */
    PopupWindow popupWindow;
    private ContentsAdapter _contentsAdapter;
    /**
     * Backs the adapter and is its single data list: every index used by the favour, follow, share
     * and profile methods points into it, while list positions are shifted by one because of the
     * header.
     */
    private List<Contents> _contentsData = new ArrayList<>();
    View view;
    /**
     * Tells the content callback what the request in flight was for: the first load or a refresh
     * replaces the rows, and a scroll appends them.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * 1-based page number sent with each request; the first page also triggers a banner request.
     */
    private int page = 1;
    /**
     * Rows asked for per page; a reply shorter than this marks the list as finished.
     */
    private int pagesize = 10;
    /**
     * Item chosen in the last more() call; the popup buttons, share and the share handler all act
     * on it.
     */
    int curposition = 0;
    /**
     * Written by the download thread in share and read by the handler; null there means the logo
     * is used as the thumbnail.
     */
    Bitmap bitmap;
    /**
     * Platform chosen in the popup, kept so the handler knows where to share once the image
     * download returns.
     */
    SHARE_MEDIA curplat;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Kept in a field because more() anchors the popup to this root view.
        view = inflater.inflate(R.layout.fragment_hot, container, false);

        // Must run before getData, since the request callbacks use the banner, refresh layout and
        // adapter that initView creates.
        initView();

        getData();

        return view;
    }

    private void initView() {
        // Inflated with no parent and later added as list header, so it occupies list position 0
        // ahead of every data row.
        View head = LayoutInflater.from(getActivity()).inflate(R.layout.view_hot_head, null);
        //轮播图参数
        WindowManager wm = getActivity().getWindowManager();

        // The screen width sizes the banner and is also handed to the adapter.
        int mScreenWidth = wm.getDefaultDisplay()
                .getWidth();

        _banner = (Banner) head.findViewById(R.id.banner);

        // Banner height is half the width, so a 1080-pixel-wide screen gives a 1080 by 540 banner.
        _banner.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth, (int) (mScreenWidth * 0.5)));

        _banner.setIndicatorGravity(BannerConfig.RIGHT);

        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        _contentsListView = (PullUpLoadMoreListView) view.findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0, 0);
        // Shows the spinner for the initial load; the content request's callback clears it on both
        // success and error.
        _swipeRefresh.setRefreshing(true);
        // Header goes in before the adapter is set, so the list wraps the adapter with header
        // support.
        _contentsListView.addHeaderView(head);
        _contentsListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        _contentsAdapter = new ContentsAdapter(getActivity(), _contentsData, mScreenWidth, this);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the banner header and is ignored; position n maps to data row n -
                // 1, so tapping position 3 opens _contentsData item 2.
                if (position != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("content", _contentsData.get(position - 1));
                    Intent intent;
                    // Items of type 3 open the vote detail screen and all other types open the
                    // generic detail screen; the item travels as a Serializable under the key
                    // "content".
                    if (_contentsData.get(position - 1).getItemType() == 3) {
                        intent = new Intent(getActivity(), VoteDetailActivtiy.class);
                    } else {
                        intent = new Intent(getActivity(), DetailActivity.class);
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    private void getData() {
        // The banner is reloaded only with page 1, which covers the first load and every refresh,
        // never a scroll.
        if (page == 1) {
            OkHttpUtils.post()
                    .url(FinalData.GETHBANNER + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                    .addParams("UserId", UserUtil.getUserId(getActivity()))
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
                            Gson gson = new Gson();
                            try {
                                JSONObject jsonOject = new JSONObject(response);
                                // A reply without a "Rows" array throws JSONException, which is
                                // only logged, so the banner keeps whatever it showed before.
                                JSONArray temp = jsonOject.getJSONArray("Rows");
                                final List<Contents> list = new ArrayList<>();
                                for (int i = 0; i < temp.length(); i++) {
                                    list.add(gson.fromJson(temp.getString(i), Contents.class));
                                }
                                // Only the first main image of each row is used. Rows with no main
                                // image are dropped from list, so banner index i stays row i.
                                ArrayList<String> images = new ArrayList<>();
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getMainImageLinks().size() > 0) {
                                        images.add(list.get(i).getMainImageLinks().get(0));
                                    } else {
                                        // Decrementing i re-checks the slot the removal shifted
                                        // down: rows A (image), B (none), C (image) leave list as
                                        // A, C and images as A's and C's first links, so banner
                                        // click 1 opens C.
                                        list.remove(i--);
                                    }
                                }
                                _banner.setImageLoader(new GlideImageLoader());
                                _banner.setImages(images);
                                _banner.setOnBannerListener(new OnBannerListener() {
                                    @Override
                                    public void OnBannerClick(int position) {
                                        Bundle bundle = new Bundle();
                                        // Uses the filtered local list captured by this callback,
                                        // not _contentsData, so banner indexes match the images
                                        // given to setImages.
                                        bundle.putSerializable("content", list.get(position));
                                        Intent intent;
                                        if (list.get(position).getItemType() == 3) {
                                            intent = new Intent(getActivity(), VoteDetailActivtiy.class);
                                        } else {
                                            intent = new Intent(getActivity(), DetailActivity.class);
                                        }
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });
                                _banner.start();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        // Sent on every call, whatever the page; it asks for item types 3 and 4 for the current
        // page and user.
        OkHttpUtils.post()
                .url(FinalData.GETCONTENTS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("ItemTypesString", "3|4")
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed load still stops the spinner. For a scroll, page is stepped
                        // back so the next loadMore asks for the same page again, e.g. a failed
                        // page 2 resets page to 1 and a retry requests 2.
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
                            JSONObject jsonOject = new JSONObject(response);
                            JSONArray temp = jsonOject.getJSONArray("Rows");
                            List<Contents> list = new ArrayList<>();
                            for (int i = 0; i < temp.length(); i++) {
                                list.add(gson.fromJson(temp.getString(i), Contents.class));
                            }
                            // Init and refresh replace the whole list with this page; a scroll
                            // appends it after the rows already shown.
                            switch (curState) {
                                case FinalData.LISTVIEW_ACTION_INIT:
                                case FinalData.LISTVIEW_ACTION_REFRESH:
                                    // Clearing and refilling the same list object keeps the
                                    // adapter bound to it.
                                    _contentsData.clear();
                                    _contentsData.addAll(list);
                                    _swipeRefresh.setRefreshing(false);
                                    break;
                                case FinalData.LISTVIEW_ACTION_SCROLL:
                                    if (list != null)
                                        _contentsData.addAll(list);
                                    _swipeRefresh.setRefreshing(false);
                                    _contentsListView.loadComplete();
                                    break;
                                default:
                                    break;
                            }
                            _contentsAdapter.notifyDataSetChanged();
                            // A short page ends paging: with pagesize 10, a reply of 7 rows sets
                            // the list as over, and onRefresh is what clears it again.
                            if (list == null || list.size() < pagesize)
                                _contentsListView.setOver(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed is handled like a network failure, so
                            // the spinner stops and a scroll's page number is rolled back.
                            onError(null, e, id);
                        }
                    }
                });
    }

    /**
     * The banner calls displayImage for each entry given to setImages; each path here is an image
     * link string, which Glide loads into the banner's ImageView.
     */
    public class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            Glide.with(context).load(path).into(imageView);
        }
    }

    @Override
    public void onRefresh() {
        // Resets the over flag first so that loadMore can page again after the reload. It then
        // sets page 1 and REFRESH, so getData fetches the banner again and the reply replaces the
        // list.
        _contentsListView.setOver(false);
        _swipeRefresh.setRefreshing(true);
        page = 1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    @Override
    public void loadMore() {
        // While a refresh is running, a scroll would mix pages, so the request is skipped and only
        // loadComplete is called to release the list's loading state; page and curState stay as
        // they were.
        if (!_swipeRefresh.isRefreshing()) {
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }

    public void addFavor(final int position) {
        // An empty user id means no one is signed in, so the login screen opens and no request is
        // sent.
        if ("".equals(UserUtil.getUserId(getActivity()))) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            OkHttpUtils.post()
                    .url(FinalData.ADDFAVOR + "?acccode=" + FinalData.Acccode)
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
                                JSONObject jsonObject = new JSONObject(response);
                                String code = jsonObject.optString("code", "");
                                // Only code "0" counts as success and flips the local flag; the
                                // server's msg is toasted either way, and an empty string is shown
                                // if msg is absent.
                                if ("0".equals(code)) {
                                    _contentsData.get(position).setFavorite(true);
                                    _contentsAdapter.notifyDataSetChanged();
                                }
                                Toast.makeText(getActivity().getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity().getApplicationContext(), "收藏失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Unlike addFavor, there is no sign-in check here; the request is posted with whatever user id
     * is stored.
     */
    public void cancelFavor(final int position) {
        OkHttpUtils.post()
                .url(FinalData.CANCELFAVOR + "?acccode=" + FinalData.Acccode)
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
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code", "");
                            if ("0".equals(code)) {
                                _contentsData.get(position).setFavorite(false);
                                _contentsAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getActivity().getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "取消收藏失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void addFollow(final int position) {
        if ("".equals(UserUtil.getUserId(getActivity()))) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            OkHttpUtils.post()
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
                                JSONObject jsonObject = new JSONObject(response);
                                String code = jsonObject.optString("code", "");
                                if ("0".equals(code)) {
                                    _contentsData.get(position).setFollowed(true);
                                    // On success the signed-in user's avatar is added to the
                                    // item's follower avatars, so the adapter can show it right
                                    // away without a reload.
                                    _contentsData.get(position).getFollowerAvatars().add(UserUtil.getUserHead(getActivity()));
                                    _contentsAdapter.notifyDataSetChanged();
                                }
                                Toast.makeText(getActivity().getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity().getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        }
    }

    public void cancelFollow(final int position) {
        OkHttpUtils.post()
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
                            JSONObject jsonObject = new JSONObject(response);
                            String code = jsonObject.optString("code", "");
                            if ("0".equals(code)) {
                                _contentsData.get(position).setFollowed(false);
                                // Only the first avatar equal to the user's is removed: [x, me,
                                // me] becomes [x, me].
                                for (int i = 0; i < _contentsData.get(position).getFollowerAvatars().size(); i++) {
                                    if (UserUtil.getUserHead(getActivity()).equals(_contentsData.get(position).getFollowerAvatars().get(i))) {
                                        _contentsData.get(position).getFollowerAvatars().remove(i);
                                        break;
                                    }
                                }
                                _contentsAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getActivity().getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the fragment. The share started on the download thread is therefore built and
     * launched there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 1 is the only message handled, sent by share once the thumbnail download has
            // finished.
            if (msg.what == 1) {
                String title;
                // An item with a null or empty subject gets a fixed fallback title; the
                // description below falls back the same way.
                if (_contentsData.get(curposition).getSubject() != null && !"".equals(_contentsData.get(curposition).getSubject())) {
                    title = _contentsData.get(curposition).getSubject();
                } else {
                    title = "易星秀";
                }
                String content;
                if (_contentsData.get(curposition).getDetail() != null && !"".equals(_contentsData.get(curposition).getDetail())) {
                    content = _contentsData.get(curposition).getDetail();
                } else {
                    content = "图片分享";
                }
                // The shared link carries the item's id and type 3 as query parameters.
                String url = FinalData.SHARE + "?id=" + _contentsData.get(curposition).getCYJ_Id() + "&type=3&acccode=YOUR_ACCCODE";
                UMImage icon;
                // A null bitmap, from a failed download or an item with no image links, falls back
                // to the app logo as the thumbnail.
                if (bitmap == null) {
                    icon = new UMImage(getActivity(), R.mipmap.yipailogo);
                } else {
                    icon = new UMImage(getActivity(), bitmap);
                }
                UMWeb web = new UMWeb(url);
                web.setTitle(title);
                web.setThumb(icon);
                web.setDescription(content);
                // Sharing goes to the platform picked in the popup, and its progress is reported
                // through shareListener.
                new ShareAction(getActivity()).setPlatform(curplat).withMedia(web)
                        .setCallback(shareListener)
                        .share();
            }
        }
    };

    /**
     * The image is fetched on a plain background thread because downloadImageByUrl is a blocking
     * call. The item used is curposition, set by the last more() call, and only its first image
     * link is fetched; an item without image links shares the logo.
     */
    public void share(SHARE_MEDIA plat) {
        // Stored before the thread starts so the handler can read it when the download message
        // arrives.
        curplat = plat;
        new Thread(new Runnable() {
            @Override
            public void run() {
                bitmap = ActivityUtil.downloadFirstImage(_contentsData.get(curposition).getImageLinks());
                // Sent only after the assignment above, so the handler reads the bitmap fetched
                // for this share.
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Opens the poster's profile screen, passing the item's user id and a fixed title.
     */
    public void getUserDetail(final int position) {
        Bundle bundle = new Bundle();
        bundle.putString("userid", _contentsData.get(position).getUserId());
        bundle.putString("title", "主页");
        Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * curposition is set first because every button in this popup acts on it later, after more()
     * has returned.
     */
    public void more(int position) {
        curposition = position;
        LinearLayout inflate = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_more, null);
        // Filled icons show when the item is already favourited or followed, matching the toggle
        // that btnlistener performs.
        if (_contentsData.get(position).isFavorite()) {
            ImageView iv_favor = (ImageView) inflate.findViewById(R.id.iv_favor);
            iv_favor.setImageResource(R.drawable.collect_click);
        }
        if (_contentsData.get(position).isFollowed()) {
            ImageView iv_follow = (ImageView) inflate.findViewById(R.id.iv_follow);
            iv_follow.setImageResource(R.drawable.like_click);
        }
        // All eight buttons share one listener, which dispatches on the view id.
        inflate.findViewById(R.id.qq).setOnClickListener(btnlistener);
        inflate.findViewById(R.id.qzone).setOnClickListener(btnlistener);
        inflate.findViewById(R.id.wechat).setOnClickListener(btnlistener);
        inflate.findViewById(R.id.moment).setOnClickListener(btnlistener);
        inflate.findViewById(R.id.weibo).setOnClickListener(btnlistener);
        inflate.findViewById(R.id.favor).setOnClickListener(btnlistener);
        inflate.findViewById(R.id.follow).setOnClickListener(btnlistener);
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(btnlistener);
        popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside-touchable and focusable lets taps outside
        // the popup, or the back key, dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(inflate);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // The activity window is dimmed to 0.3 alpha while the popup is open, and the dismiss
        // listener restores it to 1.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.3f;
        getActivity().getWindow().setAttributes(lp);
        // Runs on every way the popup closes: a button, an outside tap or back.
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
     * Dismissing first also triggers the dismiss listener, so the window is undimmed before any
     * request or share begins.
     */
    private View.OnClickListener btnlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
            switch (v.getId()) {
                case R.id.favor:
                    // Favour and follow act as toggles: the item's current flag picks the cancel
                    // or the add request.
                    if (_contentsData.get(curposition).isFavorite()) {
                        cancelFavor(curposition);
                    } else {
                        addFavor(curposition);
                    }
                    break;
                case R.id.follow:
                    if (_contentsData.get(curposition).isFollowed()) {
                        cancelFollow(curposition);
                    } else {
                        addFollow(curposition);
                    }
                    break;
                // Each share button maps to one platform constant; the download and the share then
                // run through share and the handler.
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
                // The cancel button reaches here and needs nothing beyond the dismiss already
                // done.
                default:
                    break;
            }
        }
    };

    /**
     * Reports each stage of a share with a long toast shown through the application context.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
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
}
