/*
 * Shows the current user's followed-content feed as a paged list with pull-to-refresh, pull-up
 * paging and a bottom popup for sharing and toggling favourite or follow on one item. getData
 * posts the request for the current page, and its callback merges the rows into _contentsData
 * according to curState; onRefresh, loadMore and update set curState and page before calling it.
 * Public methods that take a position act on the item at that index. more stores the index in
 * curposition, which the popup's click listener, share and the handler all read later. Sharing
 * downloads a thumbnail on a worker thread, then posts a message so the share action is built in
 * handler.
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

public class FollowFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PullUpLoadMoreListView.OnLoadMoreListener {

    public static final String TAG = FollowFragment.class.getSimpleName();

    SwipeRefreshLayout _swipeRefresh;
    PullUpLoadMoreListView _contentsListView;
    /**
     * Backing list handed to ContentsAdapter. It is only changed in place (clear, addAll, remove),
     * never reassigned, so the adapter keeps reading the same list object.
     */
    private List<Contents> _contentsData = new ArrayList<>();
    private ContentsAdapter _contentsAdapter;

    // 1: initial load, 2: pull-to-refresh, 3: load more
    private int curState = FinalData.LISTVIEW_ACTION_INIT;
    /**
     * One-based page index. loadMore increments it before requesting, and a failed scroll request
     * rolls it back.
     */
    private int page = 1;
    /**
     * A page with fewer rows than this marks the list as finished, so pull-up stops requesting
     * more.
     */
    private int pagesize = 20;

    /**
     * Rebuilt on every call to more, and dismissed by every button in it.
     */
    PopupWindow popupWindow;
    /**
     * Root of the inflated layout, kept because more later uses it as the anchor for the popup.
     */
    View view;
    /**
     * Index of the item the popup, favour and follow buttons, and share act on. It is set only in
     * more.
     */
    int curposition = 0;
    /**
     * Thumbnail written by the download thread in share and read by handler once message 1
     * arrives.
     */
    Bitmap bitmap;
    SHARE_MEDIA curplat;

    /**
     * Builds and launches the share on the handler's thread from values the worker thread left in
     * bitmap and curplat. Title and description fall back to fixed text when the item's subject or
     * detail is null or empty, and the thumbnail falls back to the app logo when no bitmap was
     * downloaded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String title = "易星秀";
                if (_contentsData.get(curposition).getSubject() != null && !"".equals(_contentsData.get(curposition).getSubject())) {
                    title = _contentsData.get(curposition).getSubject();
                }
                String content = "图片分享";
                if (_contentsData.get(curposition).getDetail() != null && !"".equals(_contentsData.get(curposition).getDetail())) {
                    content = _contentsData.get(curposition).getDetail();
                }
                // For an item whose CYJ_Id is "42", this yields FinalData.SHARE +
                // "?id=42&type=3&acccode=..." and the page at that link is what gets shared.
                String url = FinalData.SHARE + "?id=" + _contentsData.get(curposition).getCYJ_Id() + "&type=" + "3" + "&acccode=ACCCODE_PLACEHOLDER";

                UMImage image = null;
                if (bitmap == null) {
                    image = new UMImage(getActivity(), R.mipmap.yipailogo);
                }
                else {
                    image = new UMImage(getActivity(), bitmap);
                }

                UMWeb web = new UMWeb(url);
                web.setTitle(title);
                web.setThumb(image);
                web.setDescription(content);
                // The platform comes from curplat, set in share just before the thread started.
                // Progress and outcome are reported by the toasts in shareListener.
                new ShareAction(getActivity()).setPlatform(curplat).withMedia(web).setCallback(shareListener).share();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_homelist, container, false);
        initView();
        // First request, with curState still at its initial value and page 1, so the callback
        // replaces the list.
        getData();
        return view;
    }

    private void initView() {
        // Screen width is passed to the adapter for its own layout of items.
        int mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        _swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        _contentsListView = (PullUpLoadMoreListView) view.findViewById(R.id.lv_contents);

        _swipeRefresh.setOnRefreshListener(this);
        _swipeRefresh.measure(0, 0);
        // Refreshing stays true until the first page arrives or fails, which also makes
        // loadMore() ignore pull-ups until then.
        _swipeRefresh.setRefreshing(true);

        _contentsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The adapter receives this fragment as well as the shared list and the width.
        _contentsAdapter = new ContentsAdapter(getActivity(), _contentsData, mScreenWidth, this);
        _contentsListView.setAdapter(_contentsAdapter);
        _contentsListView.setOnLoadMoreListener(this);
        _contentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                // The whole item goes to the detail screen as a serializable "content" extra.
                bundle.putSerializable("content", _contentsData.get(i));
                Intent intent = null;
                // Items of type 3 open the vote detail screen; every other type opens the general
                // detail screen.
                if (_contentsData.get(i).getItemType() == 3) {
                    intent = new Intent(getActivity(), VoteDetailActivtiy.class);
                } else {
                    intent = new Intent(getActivity(), DetailActivity.class);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Requests page "page" of size "pagesize" for the current user, with paging in the query
     * string and userId in the POST body. The callback decides what to do with the rows by reading
     * curState, so callers must set curState and page before calling.
     */
    private void getData() {

        OkHttpUtils.post().url(FinalData.GETFOLLOWED + "?acccode=" + FinalData.Acccode + "&page=" + page + "&pagesize=" + pagesize)
                .addParams("userId", UserUtil.getUserId(getActivity()))
                .headers(ActivityUtil.getHeaders(getActivity())).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                // A failed request always stops the spinner. Only a failed scroll request undoes
                // its page increment, so the next pull-up asks for the same page again. For
                // example, if page 3 fails, page returns to 2 and the next loadMore requests 3
                // again.
                _swipeRefresh.setRefreshing(false);
                if (curState == FinalData.LISTVIEW_ACTION_SCROLL) {
                    page--;
                    _contentsListView.loadComplete();
                }
            }

            @Override
            public void onResponse(String result, int i) {
                Log.i(TAG, "onResponse: " + result);
                Gson gson = new Gson();

                try {
                    JSONObject object = new JSONObject(result);
                    // Each element of "Rows" is turned back into a JSON string and parsed
                    // separately into Contents. A body with no "Rows" throws JSONException, which
                    // is only printed, leaving the list as it was.
                    JSONArray array = object.getJSONArray("Rows");
                    List<Contents> responseData = new ArrayList<>();
                    for (int index = 0; index < array.length(); index++) {
                        responseData.add(gson.fromJson(array.getString(index), Contents.class));
                    }
                    switch (curState) {
                        // An initial load and a refresh both replace the list with page 1, so rows
                        // already loaded from later pages are dropped.
                        case FinalData.LISTVIEW_ACTION_INIT:
                        case FinalData.LISTVIEW_ACTION_REFRESH:
                            _contentsData.clear();
                            _contentsData.addAll(responseData);
                            _swipeRefresh.setRefreshing(false);
                            break;
                        // Scroll results are appended after the existing rows, and loadComplete
                        // resets the list's loading footer.
                        case FinalData.LISTVIEW_ACTION_SCROLL:
                            if (responseData != null) {
                                _contentsData.addAll(responseData);
                            }
                            _swipeRefresh.setRefreshing(false);
                            _contentsListView.loadComplete();
                            break;
                    }
                    _contentsAdapter.notifyDataSetChanged();

                    // With pagesize 20, a full page of 20 leaves paging open, while 7 rows sets
                    // the list as over. Only onRefresh and update clear that flag.
                    if (responseData == null || responseData.size() < pagesize) {
                        _contentsListView.setOver(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets to page 1 and reopens paging before the request, so a list that had reached its end
     * can page again after refreshing.
     */
    @Override
    public void onRefresh() {
        _swipeRefresh.setRefreshing(true);
        page = 1;
        _contentsListView.setOver(false);
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }

    @Override
    public void loadMore() {
        // Pull-ups are refused while a refresh or the initial load is running, so a scroll result
        // can't be merged into a list that is about to be replaced. loadComplete still resets the
        // footer.
        if (!_swipeRefresh.isRefreshing()) {
            page++;
            curState = FinalData.LISTVIEW_ACTION_SCROLL;
            getData();
        } else {
            _contentsListView.loadComplete();
        }
    }

    /**
     * Marks the item at position as a favourite on the server. Only code "0" updates the local
     * flag and redraws. The server's msg is toasted for any parseable reply, a parse failure shows
     * a fixed toast, and a network error shows nothing.
     */
    public void addFavor(final int position) {
        OkHttpUtils.post().url(FinalData.ADDFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity())).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.optString("code", "");
                    // optString turns a numeric 0 into "0" as well, so either form counts as
                    // success. A missing code yields "" and is treated as failure.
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

    /**
     * Mirror of addFavor: on code "0" it clears the favourite flag of the item at position.
     * Network errors are only logged.
     */
    public void cancelFavor(final int position) {
        OkHttpUtils.post().url(FinalData.CANCELFAVOR + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity())).build().execute(new StringCallback() {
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
     * Follows the item's author on the server. On code "0" it sets the followed flag and also
     * appends the current user's avatar URL to the item's follower avatar list before redrawing.
     */
    public void addFollow(final int position) {
        OkHttpUtils.post().url(FinalData.ADDFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity())).build().execute(new StringCallback() {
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
     * Unfollows on the server. Unlike the other toggles, success removes the item itself from the
     * feed, so every later item's position shifts down by one.
     */
    public void cancelFollow(final int position) {
        OkHttpUtils.post().url(FinalData.CANCELFOLLOW + "?acccode=" + FinalData.Acccode)
                .addParams("UserId", UserUtil.getUserId(getActivity()))
                .addParams("CYJ_Id", _contentsData.get(position).getCYJ_Id())
                .headers(ActivityUtil.getHeaders(getActivity())).build().execute(new StringCallback() {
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
                        _contentsData.remove(position);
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
     * Handles every button in the popup. Dismissing first triggers the dismiss listener, which
     * restores window alpha. Share buttons map to a platform, while favour and follow toggle
     * according to the current flags of the item at curposition. Any other id, including cancel,
     * only dismisses.
     */
    private View.OnClickListener btnlistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popupWindow.dismiss();
            switch (view.getId()) {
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
                case R.id.favor:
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
                default:
                    break;
            }
        }
    };

    /**
     * Opens the action popup for the item at position. Its icons reflect the item's current
     * favourite and follow state, and the activity window is dimmed to 0.3 alpha while it is
     * shown; the dismiss listener sets alpha back to 1.0.
     */
    public void more(int position) {
        curposition = position;
        LinearLayout root = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_more, null);
        if(_contentsData.get(position).isFavorite()) {
            ((ImageView) root.findViewById(R.id.iv_favor)).setImageResource(R.drawable.collect_click);
        }
        if(_contentsData.get(position).isFollowed()) {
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

        popupWindow = new PopupWindow();
        popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A background drawable, together with outside-touchable and focusable, lets a touch
        // outside or the back key dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(root);

        // The fragment's root view only supplies the window to attach to; gravity BOTTOM places
        // the popup at the bottom edge.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.3f;
        getActivity().getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Records the platform and downloads the thumbnail on a new thread, because Android disallows
     * network access on the main thread. The share itself is built later in handler.
     */
    public void share(SHARE_MEDIA plat) {
        curplat = plat;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the first image link is used; the result is stored in the shared bitmap
                // field before the message is sent. An item without images shares the logo.
                bitmap = ActivityUtil.downloadFirstImage(_contentsData.get(curposition).getImageLinks());
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Shows a toast at each stage of the share: start, success, failure and cancellation.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Toast.makeText(getActivity().getApplicationContext(), "分享中", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(getActivity().getApplicationContext(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(getActivity().getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(getActivity().getApplicationContext(), "取消了分享", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Opens the profile screen for the author of the item at position, passing the author's user
     * id and a fixed title.
     */
    public void getUserDetail(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("userid", _contentsData.get(position).getUserId());
        bundle.putString("title", "主页");
        Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Same reset as onRefresh, but it first scrolls the list to the top and can be called from
     * outside the fragment.
     */
    public void update() {
        _contentsListView.setSelection(0);
        _swipeRefresh.setRefreshing(true);
        page = 1;
        _contentsListView.setOver(false);
        curState = FinalData.LISTVIEW_ACTION_REFRESH;
        getData();
    }
}
