/*
 * Shows a user's profile: a header with profile fields, counts and a follow button sits above a
 * paged, pull-to-refresh list of that user's posts, and each post has a popup of actions. onCreate
 * reads an optional "userid" extra to decide isMe. It then calls initView to build the header and
 * list, getInfo to fill the header, and getData to load page one. onRefresh and loadMore set page
 * and curState before calling getData, whose callback uses curState to either replace or extend
 * _contentsData, the list the adapter shows. more(position) stores curposition and opens a popup
 * whose listener favors, follows, deletes or shares that post.
 */
package com.belberix.inpar.user.view.personal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import android.widget.TextView;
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
import com.belberix.inpar.user.bean.user.UserInfo;
import com.belberix.inpar.user.util.ActivityUtil;
import com.belberix.inpar.user.util.FinalData;
import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.ActivityBase;
import com.belberix.inpar.user.view.DetailActivity;
import com.belberix.inpar.user.view.home.ContentsAdapter;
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

/**
 * 个人中心页
 */
public class PersonalInfoActivity extends ActivityBase implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener, View.OnClickListener {
    /**
     * Log tag for the request and response traces written by every network callback below.
     */
    public static final String TAG = PersonalInfoActivity.class.getSimpleName();
    // SwipeRefresh
    SwipeRefreshLayout _swipeRefresh;
    // ListView
    PullUpLoadMoreListView _contentsListView;


    // Bar
    private TextView _nameText;
    private TextView _idText;
    private TextView _cityText;
    private TextView _genderText;
    private TextView _favorText;//喜欢
    private TextView _followText;//关注
    private TextView _fansText;//粉丝
    private ImageView _headImage;
    private ImageView _genderImage;
    /**
     * Stays null when the intent has no "userid" extra; isMe then stays true and every request
     * uses the signed-in user's id instead.
     */
    private String curUserId;//当前用户id
    private TextView _favorUserText;//关注
    /**
     * Whether the signed-in user follows the shown user. getInfo sets it from the reply,
     * addUserFollow and cancelUserFollow change it after a "0" code, and onClick reads it to pick
     * which of those two to call.
     */
    private boolean isFollowed;//关注
    private UserInfo info;
    /**
     * True unless a non-empty userid extra differs from the stored id. It picks the request
     * parameters, shows the follow button and delete option, allows header navigation, and decides
     * whether getInfo saves the user locally.
     */
    private boolean isMe = true;

    // Data
    private ContentsAdapter _contentsAdapter;
    /**
     * Shared with the adapter, so every change here must be followed by notifyDataSetChanged. List
     * row N maps to index N-1 here because the header takes row 0.
     */
    private List<Contents> _contentsData = new ArrayList<>();
    /**
     * INIT for the first load, REFRESH after a pull, SCROLL after a load-more; getData's callbacks
     * read it to choose between replacing and appending.
     */
    private int curState = FinalData.LISTVIEW_ACTION_INIT;//刷新  下载更多
    /**
     * One-based page number sent in the query. loadMore raises it before the request and a failed
     * load-more lowers it again: with page 2 loaded, loadMore asks for 3, and an error sets it
     * back to 2 so the next attempt asks for 3 again.
     */
    private int page = 1;
    /**
     * A reply with fewer rows than this marks the list as having no more pages.
     */
    private int pagesize = 20;
    /**
     * Index into _contentsData of the post whose popup was opened last; the popup actions and the
     * share handler all read it.
     */
    int curposition = 0;
    /**
     * Written by share's worker thread before it posts the message; when it is null the handler
     * shares the app logo as the thumbnail.
     */
    Bitmap bitmap;
    /**
     * Built on the main thread as an activity field, so handleMessage runs there and can start the
     * share UI after share's worker thread finishes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1 is the only message share sends.
            if (msg.what == 1) {
                String title = "易星秀";
                // A null or empty subject keeps the default title, and a null or empty detail
                // keeps the default description below.
                if (_contentsData.get(curposition).getSubject() != null && !"".equals(_contentsData.get(curposition).getSubject())) {
                    title = _contentsData.get(curposition).getSubject();
                }
                String detail = "图片分享";
                if (_contentsData.get(curposition).getDetail() != null && !"".equals(_contentsData.get(curposition).getDetail())) {
                    detail = _contentsData.get(curposition).getDetail();
                }
                // The shared web link points at the share page with the post's id and type=3 in
                // its query.
                String url = FinalData.SHARE + "?id=" + _contentsData.get(curposition).getCYJ_Id() + "&type=3&acccode=ACCCODE_PLACEHOLDER";
                UMImage image = null;
                if (bitmap == null) {
                    image = new UMImage(PersonalInfoActivity.this, R.mipmap.yipailogo);
                } else {
                    image = new UMImage(PersonalInfoActivity.this, bitmap);
                }
                UMWeb web = new UMWeb(url);
                web.setTitle(title);//标题
                web.setThumb(image);  //缩略图
                web.setDescription(detail);//描述
                // curplat was set by share before its thread started, so the platform matches the
                // button that was tapped.
                new ShareAction(PersonalInfoActivity.this).setPlatform(curplat)
                        .withMedia(web)
                        .setCallback(shareListener)
                        .share();
            }
        }
    };
    /**
     * Replaced on every call to more, so btnlistener always dismisses the popup that is showing.
     */
    PopupWindow popupWindow;
    /**
     * Handles every button in the post popup; each action works on _contentsData[curposition].
     */
    private View.OnClickListener btnlistener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Dismissing first fires the dismiss listener, which restores the window alpha before
            // any action runs. tv_cancel has no case below, so tapping it only dismisses.
            popupWindow.dismiss();
            switch (view.getId()) {
                case R.id.favor:
                    // The current flag picks the opposite call: a favorited post is unfavorited
                    // and an unfavorited one is favorited. The follow case works the same way.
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
                case R.id.ly_delete:
                    deletecontent(curposition);
                    break;
            }
        }
    };
    /**
     * 要分享的平台
     */
    SHARE_MEDIA curplat;
    /**
     * Shows a long toast for each stage of a share: started, succeeded, failed or cancelled.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            Toast.makeText(getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalinfo);
        // Without the extra, curUserId stays null and the page shows the signed-in user.
        if (getIntent().hasExtra("userid")) {
            curUserId = getIntent().getExtras().getString("userid");
        }
        Log.i(TAG, "onCreate: " + curUserId);
        // A null or empty id, or one equal to the stored id, leaves isMe true.
        if (!TextUtils.isEmpty(curUserId)) {
            if(!curUserId.equals(UserUtil.getUserId(this))){
                isMe = false;
            }
        }
        // initView must run before getInfo and getData because their callbacks write into the
        // views it creates.
        initView();
        getInfo();
        getData();
    }

    /**
     * 初始化UI
     */
    private void initView() {
        // The screen width is handed to the adapter along with this activity.
        @SuppressWarnings("deprecation")
        int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Inflated without a parent and added as the list's header below, so the profile scrolls
        // together with the posts.
        View head = LayoutInflater.from(this).inflate(R.layout.view_personal_head, null);
        _nameText = (TextView) head.findViewById(R.id.tv_name);
        _idText = (TextView) head.findViewById(R.id.tv_username);
        _favorText = (TextView) head.findViewById(R.id.tv_favor);
        _followText = (TextView) head.findViewById(R.id.tv_follow);
        _fansText = (TextView) head.findViewById(R.id.tv_fans);
        _headImage = (ImageView) head.findViewById(R.id.iv_head);
        _cityText = (TextView) head.findViewById(R.id.tv_city);
        _genderText = (TextView) head.findViewById(R.id.tv_gender);
        _genderImage = (ImageView) head.findViewById(R.id.iv_gender);
        _favorUserText = (TextView) head.findViewById(R.id.userfavor);
        head.findViewById(R.id.ll_fans).setOnClickListener(this);
        head.findViewById(R.id.ll_follow).setOnClickListener(this);
        head.findViewById(R.id.ll_favor).setOnClickListener(this);
        // The follow-user button is shown only on another user's profile, but its click listener
        // is attached in both cases.
        if(!isMe){
            _favorUserText.setVisibility(View.VISIBLE);
        }
        _favorUserText.setOnClickListener(this);
        ImageView backImage = (ImageView) head.findViewById(R.id.iv_back);
        backImage.setOnClickListener(this);
        // SwipeRefresh
        _swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);

        // ListView
        _contentsListView = (PullUpLoadMoreListView) findViewById(R.id.lv_contents);
        _swipeRefresh.setOnRefreshListener(this);
        // The layout is measured and set refreshing so the spinner shows while the first page
        // loads; getData's callbacks turn it off.
        _swipeRefresh.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The header is added before setAdapter, which older ListView versions require, and from
        // then on row 0 is the header.
        _contentsListView.addHeaderView(head);
        _contentsAdapter = new ContentsAdapter(this, _contentsData, mScreenWidth, this);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 第0项为头部视图
                if (position != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("content", _contentsData.get(position - 1));
                    Intent intent = new Intent(PersonalInfoActivity.this, DetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    private void getInfo() {
        // On your own profile, UserId is the signed-in id and appUserId is empty. On someone
        // else's, UserId is the shown user and appUserId is the viewer, so the reply's isFollowed
        // can describe the viewer.
        OkHttpUtils.post().url(FinalData.GETUSERINFO + "?acccode=" + FinalData.Acccode).addParams("UserId", isMe?UserUtil.getUserId(this):curUserId).addParams("appUserId",isMe?"":UserUtil.getUserId(this)).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    Gson gson = new Gson();
                    JSONObject object = new JSONObject(response);
                    // Missing counts show as "0".
                    _favorText.setText(object.optString("NumberOfFavorites", "0"));
                    _followText.setText(object.optString("NumberOfFollows", "0"));
                    _fansText.setText(object.optString("NumberOfFans", "0"));
                    // optBoolean gives false when the key is missing, so the button then offers to
                    // follow.
                    isFollowed = object.optBoolean("isFollowed");
                    if(isFollowed){
                        _favorUserText.setText(getString(R.string.hasfavor));
                    }else{
                        _favorUserText.setText(getString(R.string.addfavor));
                    }
                    // The User field is read as a JSON string and parsed with Gson. optString
                    // gives "" when it is missing, and Gson returns null for empty input, which
                    // the check below catches.
                    info = gson.fromJson(object.optString("User"), UserInfo.class);
                    // A reply without a User, e.g. an error reply, leaves the page's user as it is.
                    if (info == null) {
                        return;
                    }
                    if (!TextUtils.isEmpty(info.getCity())) {
                        _cityText.setText(info.getCity());
                    }
                    if (!TextUtils.isEmpty(info.getGender())) {
                        _genderText.setText(info.getGender());
                        // Only "男" gets the male icon; any other non-empty gender gets the other
                        // icon. An empty gender leaves both the text and the icon unchanged.
                        if ("男".equals(info.getGender())) {
                            _genderImage.setImageResource(R.drawable.man);
                        } else {
                            _genderImage.setImageResource(R.drawable.women);
                        }
                    }
                    // A missing nickname or signature shows a fixed placeholder text instead.
                    if (!TextUtils.isEmpty(info.getNickname())) {
                        _nameText.setText(info.getNickname());
                    } else {
                        _nameText.setText("暂无昵称");
                    }
                    if (!TextUtils.isEmpty(info.getSignature())) {
                        _idText.setText(info.getSignature());
                    } else {
                        _idText.setText("暂无简介");
                    }
                    if (!TextUtils.isEmpty(info.getHeaderImg())) {
                        Glide.with(PersonalInfoActivity.this).load(info.getHeaderImg()).into(_headImage);
                    }
                    // Only your own profile is saved, so viewing someone else never overwrites the
                    // stored user.
                    if(isMe){//保存当前用户信息
                        UserUtil.saveUserInfo(PersonalInfoActivity.this, info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 从网络获取数据
     */
    private void getData() {
        // The page and size go in the query string. UserId and UserId2 follow the same
        // own-versus-other pattern as getInfo.
        OkHttpUtils.post().url(FinalData.GETMYCONTENTS + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize).addParams("UserId", isMe?UserUtil.getUserId(this):curUserId).addParams("UserId2", isMe?"":UserUtil.getUserId(this)).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Every error stops the spinner. Only a load-more also undoes its page increment
                // and releases the list's loading footer.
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
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("Rows");
                    List<Contents> list = new ArrayList<Contents>();
                    for (int i = 0; i < array.length(); i++) {
                        // Each row is turned back into a JSON string and parsed into a Contents by
                        // Gson.
                        list.add(gson.fromJson(array.getString(i), Contents.class));
                    }
                    switch (curState) {
                        // The first load and a pull-to-refresh both replace the whole list with
                        // page one.
                        case FinalData.LISTVIEW_ACTION_INIT://刷新 下载更多
                        case FinalData.LISTVIEW_ACTION_REFRESH:
                            _contentsData.clear();
                            _contentsData.addAll(list);
                            _swipeRefresh.setRefreshing(false);
                            break;
                        // A load-more appends the new page after the posts already shown.
                        case FinalData.LISTVIEW_ACTION_SCROLL:
                            if (list != null) {
                                _contentsData.addAll(list);
                            }
                            _swipeRefresh.setRefreshing(false);
                            _contentsListView.loadComplete();
                            break;
                    }
                    _contentsAdapter.notifyDataSetChanged();
                    // With pagesize 20, a full page of 20 rows keeps load-more enabled, while 7
                    // rows, or an empty page, sets over so no further pages are requested until
                    // onRefresh clears it.
                    if (list == null || list.size() < pagesize) {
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
        // A refresh starts again from page 1 and re-enables load-more, which an earlier short page
        // may have turned off.
        _swipeRefresh.setRefreshing(true);
        _contentsListView.setOver(false);
        page = 1;
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    @Override
    public void loadMore() {
        // A load-more that arrives while a refresh is running is dropped and its footer released,
        // so appending a later page cannot mix with replacing page one.
        if (!_swipeRefresh.isRefreshing()) {
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }

    /**
     * The position is captured as final, so the callback updates the post that was tapped, found
     * again by its index in _contentsData.
     */
    public void addFavor(final int position) {
        OkHttpUtils.post().url(FinalData.ADDFAVOR + "?acccode=" + FinalData.Acccode).addParams("UserId", UserUtil.getUserId(this)).addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id()).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code", "");
                    // A code of "0" means success and updates the post's flag locally. The
                    // server's msg is toasted either way, and a reply that is not JSON shows a
                    // fixed failure toast.
                    if ("0".equals(code)) {
                        _contentsData.get(position).setFavorite(true);
                        _contentsAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    /**
     * Mirrors addFavor: on a "0" code it clears the post's favorite flag and refreshes the list.
     */
    public void cancelFavor(final int position) {
        OkHttpUtils.post().url(FinalData.CANCELFAVOR + "?acccode=" + FinalData.Acccode).addParams("UserId", UserUtil.getUserId(this)).addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id()).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code", "");
                    if ("0".equals(code)) {
                        _contentsData.get(position).setFavorite(false);
                        _contentsAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * On success it also appends the viewer's avatar to the post's follower avatars, so the
     * adapter shows it without reloading.
     */
    public void addFollow(final int position) {
        OkHttpUtils.post().url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode).addParams("UserId", UserUtil.getUserId(this)).addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id()).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code", "");
                    if ("0".equals(code)) {
                        _contentsData.get(position).setFollowed(true);
                        _contentsData.get(position).getFollowerAvatars().add(UserUtil.getUserHead(PersonalInfoActivity.this));
                        _contentsAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public void cancelFollow(final int position) {
        OkHttpUtils.post().url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode).addParams("UserId", UserUtil.getUserId(this)).addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id()).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code", "");
                    if ("0".equals(code)) {
                        _contentsData.get(position).setFollowed(false);
                        // Only the first avatar equal to the viewer's is removed, undoing the
                        // single entry addFollow appended.
                        for (int i = 0; i < _contentsData.get(position).getFollowerAvatars().size(); i++) {
                            if (UserUtil.getUserHead(PersonalInfoActivity.this).equals(_contentsData.get(position).getFollowerAvatars().get(i))) {
                                _contentsData.get(position).getFollowerAvatars().remove(i);
                                break;
                            }
                        }
                        _contentsAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * On a "0" code the post is removed from _contentsData and the list redraws one row shorter.
     */
    public void deletecontent(final int position) {
        OkHttpUtils.post().url(FinalData.DELETECONTENT + "?acccode=" + FinalData.Acccode).addParams("UserId", UserUtil.getUserId(this)).addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id()).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code", "");
                    if ("0".equals(code)) {
                        _contentsData.remove(position);
                        _contentsAdapter.notifyDataSetChanged();
                    }
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Records which post the popup belongs to and builds a new popup each time it is called.
     */
    public void more(int position) {
        curposition = position;

        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_more_personal, null);
        // The favor and follow icons show each post's current state, so the same buttons read as
        // "undo" when the flag is already set.
        if (_contentsData.get(position).isFavorite()) {
            ((ImageView) root.findViewById(R.id.iv_favor)).setImageResource(R.drawable.collect_click);
        }
        if (_contentsData.get(position).isFollowed()) {
            ((ImageView) root.findViewById(R.id.iv_follow)).setImageResource(R.drawable.like_click);
        }
        root.findViewById(R.id.qq).setOnClickListener(btnlistener);
        root.findViewById(R.id.qzone).setOnClickListener(btnlistener);
        root.findViewById(R.id.wechat).setOnClickListener(btnlistener);
        root.findViewById(R.id.moment).setOnClickListener(btnlistener);
        root.findViewById(R.id.weibo).setOnClickListener(btnlistener);
        root.findViewById(R.id.favor).setOnClickListener(btnlistener);
        root.findViewById(R.id.follow).setOnClickListener(btnlistener);
        root.findViewById(R.id.tv_cancel).setOnClickListener(btnlistener);
        // The delete option is shown only on your own profile.
        if (isMe) {
            root.findViewById(R.id.ly_delete).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.ly_delete).setVisibility(View.GONE);
        }
        root.findViewById(R.id.ly_delete).setOnClickListener(btnlistener);
        // popupWindow
        popupWindow = new PopupWindow();
        popupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);// 设置弹出窗口的宽
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置弹出窗口的高
        // A background drawable is set because older Android versions only dismiss a PopupWindow
        // on an outside touch or Back when it has one.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(root);// 设置弹出窗口的显示界面
        // The popup is anchored to the bottom of the page root and fills its width.
        popupWindow.showAtLocation((View) findViewById(R.id.ly_personal), Gravity.BOTTOM, 0, 0);
        // 设置背景半透明
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window is dimmed to 0.3 while the popup is open; the dismiss listener sets it back
        // to 1.
        lp.alpha = 0.3f;
        getWindow().setAttributes(lp);
        // 关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Stores the platform for the handler and fetches the thumbnail off the main thread.
     */
    public void share(SHARE_MEDIA plat) {
        curplat = plat;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a worker thread because downloading an image on the main thread is
                // not allowed. The message is then posted to the handler, so the share UI is built
                // back on the main thread. The item's first image link is used; without one the
                // logo is shared.
                bitmap = ActivityUtil.downloadFirstImage(_contentsData.get(curposition).getImageLinks());
                // Posting to the handler moves the rest of the share back to the main thread,
                // after bitmap has been assigned.
                handler.sendEmptyMessage(1);
            }
        }).start();

    }

    /**
     * Follows the shown user: item.UserId is the viewer and item.FollowUserId is curUserId. On
     * success it flips the button text and isFollowed without reloading getInfo.
     */
    public void addUserFollow() {
        OkHttpUtils.post().url(FinalData.ADDUSERFOLLOW + "?acccode=" + FinalData.Acccode).addParams("item.UserId", UserUtil.getUserId(this)).addParams("item.FollowUserId", curUserId).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code", "");
                    if ("0".equals(code)) {
                        _favorUserText.setText(getString(R.string.hasfavor));
                        isFollowed = true;
                    }
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Undoes addUserFollow with the same two ids and, on a "0" code, resets the button text and
     * isFollowed.
     */
    public void cancelUserFollow() {
        OkHttpUtils.post().url(FinalData.CANCELUSERFOLLOW + "?acccode=" + FinalData.Acccode).addParams("item.UserId", UserUtil.getUserId(this)).addParams("item.FollowUserId", curUserId).headers(ActivityUtil.getHeaders(this)).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.optString("code", "");
                    if ("0".equals(code)) {
                        _favorUserText.setText(getString(R.string.addfavor));
                        isFollowed = false;
                    }
                    Toast.makeText(getApplicationContext(), jsonObject.optString("msg", ""), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.userfavor:
                // An empty stored user id sends the viewer to the login screen instead of
                // following or unfollowing.
                if("".equals(UserUtil.getUserId(this))){
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                if(isFollowed){
                    cancelUserFollow();
                }else{
                    addUserFollow();
                }
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_fans:
                // The fans, follows and favorites counts open their lists only on your own
                // profile; on another user's profile these taps do nothing.
                if (isMe) {
                    Intent intent = new Intent(this, FansActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.ll_follow:
                if (isMe) {
                    Intent intent = new Intent(this, FollowUserActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.ll_favor:
                if (isMe) {
                    Intent intent = new Intent(this, FavorActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
}
